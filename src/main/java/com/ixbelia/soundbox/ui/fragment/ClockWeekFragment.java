/*
 * Shows seven day check boxes under a repeat title. Tapping the confirm text reads the boxes into
 * a flag array and navigates back.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

public class ClockWeekFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvSure;
    private CheckBox cbWeek1;
    private CheckBox cbWeek2;
    private CheckBox cbWeek3;
    private CheckBox cbWeek4;
    private CheckBox cbWeek5;
    private CheckBox cbWeek6;
    private CheckBox cbWeek7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false lets the fragment machinery attach the view itself
        // while still using the container's layout params.
        return inflater.inflate(R.layout.fragment_clock_week, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(view, MODE_TEXT_SURE, R.string.repeation);

        tvSure = (TextView) view.findViewById(R.id.tv_sure);
        cbWeek1 = (CheckBox) view.findViewById(R.id.cb_week_1);
        cbWeek2 = (CheckBox) view.findViewById(R.id.cb_week_2);
        cbWeek3 = (CheckBox) view.findViewById(R.id.cb_week_3);
        cbWeek4 = (CheckBox) view.findViewById(R.id.cb_week_4);
        cbWeek5 = (CheckBox) view.findViewById(R.id.cb_week_5);
        cbWeek6 = (CheckBox) view.findViewById(R.id.cb_week_6);
        cbWeek7 = (CheckBox) view.findViewById(R.id.cb_week_7);

        // Only the confirm text gets a listener; the check boxes simply keep their own checked
        // state until it is read.
        tvSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sure:
                back();
                break;
        }
    }

    private void back() {
        // Holds one flag per day: 1 means checked, 0 means unchecked. cbWeek7 is stored at index 0
        // and cbWeek1 to cbWeek6 at indices 1 to 6; for example, checking only boxes 1 and 7 gives
        // {1,1,0,0,0,0,0}.
        int[] weeks = new int[7];
        weeks[1] = cbWeek1.isChecked() ? 1 : 0;
        weeks[2] = cbWeek2.isChecked() ? 1 : 0;
        weeks[3] = cbWeek3.isChecked() ? 1 : 0;
        weeks[4] = cbWeek4.isChecked() ? 1 : 0;
        weeks[5] = cbWeek5.isChecked() ? 1 : 0;
        weeks[6] = cbWeek6.isChecked() ? 1 : 0;
        weeks[0] = cbWeek7.isChecked() ? 1 : 0;
        getContext().onBackPressed();
    }

}
