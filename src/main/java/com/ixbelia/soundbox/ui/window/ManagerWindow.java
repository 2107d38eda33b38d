/*
 * Shows a delete-and-play bar whose two clicks go to the given listener. The caller can block play
 * clicks, or switch the play button's selected look, independently of each other.
 */
package com.ixbelia.soundbox.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

public class ManagerWindow extends PopupWindow {

    private View mMenuView;
    private Button btnDetele, btnPlay;

    public ManagerWindow(Context context, View.OnClickListener listener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.manager_window, null);
        btnDetele = mMenuView.findViewById(R.id.btn_delete);
        btnPlay = mMenuView.findViewById(R.id.btn_play);
        btnDetele.setOnClickListener(listener);
        btnPlay.setOnClickListener(listener);
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.popupwindow_style);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_null));
    }

    /**
     * false stops the button from handling clicks, so the listener no longer sees play; the
     * selected state is unaffected.
     */
    public void setPlayClickable(boolean isClickable) {
        btnPlay.setClickable(isClickable);
    }

    /**
     * Only the selected state changes, which drawables may style differently; clicks still go
     * through unless setPlayClickable(false) was called.
     */
    public void setPlayEnable(boolean isEnable) {
        btnPlay.setSelected(isEnable);
    }

}
