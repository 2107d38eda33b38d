/*
 * Shows a full-screen tip overlay that closes itself on the first tap anywhere on its content, so
 * the caller supplies no listener.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

public class FirstTipWindow extends PopupWindow {


    public FirstTipWindow(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.window_first_tip, null);

        // The listener sits on the root view rather than on one button, so any tap on the overlay
        // dismisses it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(v);
        setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        setHeight(ActionBar.LayoutParams.MATCH_PARENT);
    }
}
