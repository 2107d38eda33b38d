/*
 * Shows a DatePicker sheet and reports the date once, on tv_sure, through the DateCallback set
 * beforehand. The sheet then closes, with or without a callback.
 */
package com.ixbelia.soundbox.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

/**
 * 选择日期: a date picker sheet; confirming hands the date on with the month counted from 1.
 */
public class DatePickWindow extends SheetWindow implements View.OnClickListener {

    private DatePicker dpDate;
    private TextView tvTitle;
    private DateCallback back;

    public DatePickWindow(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.window_date_pick, null);
        dpDate = (DatePicker) v.findViewById(R.id.dp_date);
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        v.findViewById(R.id.tv_sure).setOnClickListener(this);

        setSheet(v);
        setOutsideTouchable(true);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setOnDateCallback(DateCallback back) {
        this.back = back;
    }

    @Override
    public void onClick(View v) {
        if (back != null) {
            // DatePicker counts months from 0, so March arrives as 2 and is passed on as 3.
            back.onDateChanged(dpDate.getYear(), dpDate.getMonth() + 1, dpDate.getDayOfMonth());
        }
        dismiss();
    }

    public interface DateCallback {
        /**
         * monthOfYear runs 1 to 12.
         */
        void onDateChanged(int year, int monthOfYear, int dayOfMonth);
    }
}
