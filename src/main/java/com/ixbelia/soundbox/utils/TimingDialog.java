/*
 * Wraps a Dialog holding a 24-hour TimePicker and two buttons that both report to the caller's
 * click listener. The caller shows it, reads the chosen time through getHours and getMinute when a
 * button fires, then dismisses it.
 */
package com.ixbelia.soundbox.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.ixbelia.soundbox.ui.R;

public class TimingDialog {

    private Context context;
    private Dialog mDialog;
    private TimePicker picker;
    private int hourOfDay;
    private int minute;
    private Button btnTimingOn;
    private Button btnTimingOff;

    public TimingDialog(Context context, View.OnClickListener listener) {
        this.context = context;
        mDialog = new Dialog(context, R.style.draw_dialog);
        mDialog.setContentView(R.layout.timing_dialog);
        picker = (TimePicker) mDialog.findViewById(R.id.tp);
        // In 24-hour view the hour runs from 0 to 23, so getHours needs no AM/PM handling.
        picker.setIs24HourView(true);
        btnTimingOn = (Button) mDialog.findViewById(R.id.btn_timing_on);
        btnTimingOff = (Button) mDialog.findViewById(R.id.btn_timing_off);
        btnTimingOn.setOnClickListener(listener);
        btnTimingOff.setOnClickListener(listener);
        picker.setOnTimeChangedListener(onTimeChangedListener);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Reads the picker directly rather than the hourOfDay field kept by the change listener.
     */
    public int getHours() {
        return picker.getCurrentHour();
    }

    public int getMinute() {
        return picker.getCurrentMinute();
    }

    private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            Log.i("123", "onTimeChanged");
            // Records the latest picked time in the fields. TimingDialog.this is needed because
            // the parameters share the fields' names.
            TimingDialog.this.hourOfDay=hourOfDay;
            TimingDialog.this.minute=minute;
        }
    };

}
