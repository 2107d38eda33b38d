/*
 * Shows a single full-width button whose label the caller sets through setTitle and whose click
 * goes to the given listener, over a translucent black fill.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

public class FavorWindow extends PopupWindow {

    private Button btnFavor;

    public FavorWindow(Context context, View.OnClickListener listener) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.favor_window, null);
        btnFavor = v.findViewById(R.id.btn_favor);
        btnFavor.setOnClickListener(listener);

        setContentView(v);
        setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.popupwindow_style);
        // 0xb0000000 is ARGB black with alpha 0xb0, which is 176 of 255, or about 69% opaque.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
    }

    public void setTitle(String title){
        btnFavor.setText(title);
    }
}
