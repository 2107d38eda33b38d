/*
 * Inflates the play-or-delete layout into a full-width popup with the shared popup animation style
 * and a translucent black fill. No listeners are attached, so whoever holds the window handles any
 * interaction with its content.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

public class PlayOrDeleteWindow extends PopupWindow {

    private View v;

    public PlayOrDeleteWindow(Context context) {
        super(context);
        v = LayoutInflater.from(context).inflate(R.layout.window_play_or_delete, null);

        setContentView(v);
        setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.popupwindow_style);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
    }
}
