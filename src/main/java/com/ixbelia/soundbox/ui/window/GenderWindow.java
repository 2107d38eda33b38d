/*
 * Lets the user pick a gender with two radio buttons that are pre-checked from the stored user
 * profile, and reports the choice as an int through a callback set by setOnCallback. A tap on
 * either button reports 1 for man or 2 for woman and then closes the popup, so each showing yields
 * at most one choice.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;

/**
 * 选择性别
 */
public class GenderWindow extends PopupWindow implements View.OnClickListener {

    private RadioButton rbMan, rbWoman;
    private View v;
    private GenderCallback back;

    public GenderWindow(Context context) {
        super(context);
        v = LayoutInflater.from(context).inflate(R.layout.window_gender, null);
        rbMan = v.findViewById(R.id.rb_man);
        rbWoman = v.findViewById(R.id.rb_woman);
        rbMan.setOnClickListener(this);
        rbWoman.setOnClickListener(this);

        // Stored sex codes map 1 to man and 2 to woman; any other value, such as 0, leaves both
        // buttons unchecked.
        int sex = IHTUserMng.getInstance().getmUsetsex();
        rbMan.setChecked(sex == 1);
        rbWoman.setChecked(sex == 2);

        setContentView(v);
        setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);

        setFocusable(true);

        setOutsideTouchable(true);
        setSplitTouchEnabled(true);
        setAnimationStyle(R.style.popupwindow_style);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
    }


    public void setOnCallback(GenderCallback back) {
        this.back = back;
    }

    @Override
    public void onClick(View v) {
        // Without a callback the click still dismisses the popup, and the choice is dropped.
        if (back != null) {
            switch (v.getId()) {
                case R.id.rb_man:
                    back.OnCallback(1);
                    break;
                case R.id.rb_woman:
                    back.OnCallback(2);
                    break;
            }
        }
        dismiss();
    }

    public interface GenderCallback {
        void OnCallback(int sex);
    }
}
