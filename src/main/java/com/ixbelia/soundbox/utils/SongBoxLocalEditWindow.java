/*
 * Builds an action popup for a local song with a settable title, delete and play buttons whose
 * clicks go to the caller's listener, and a cancel button that just closes the popup. The popup
 * closes itself when a touch is released above the pop_layout panel, or, through the outside-touch
 * setting, outside the window. setTitle can relabel it at any time after construction.
 */
package com.ixbelia.soundbox.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

public class SongBoxLocalEditWindow extends PopupWindow {


    private View mMenuView;
    private Button btnDelete;
    private Button btnPlay;
    private TextView tvTitle;
    private Button btn_cancel;

    public SongBoxLocalEditWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        //获取自定义布局文件song_box_local_edit_dialog.xml的视图
        mMenuView = inflater.inflate(R.layout.song_box_local_edit_dialog, null);
        tvTitle = (TextView) mMenuView.findViewById(R.id.tv_title);
        btnDelete = (Button) mMenuView.findViewById(R.id.btn_delete);
        btnPlay = (Button) mMenuView.findViewById(R.id.btn_play);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
        /**
         * 取消按钮
         */
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //销毁弹出框
                dismiss();
            }
        });
        //设置按钮监听
        btnDelete.setOnClickListener(itemsOnClick);
        // Delete and play share one listener, so the caller must tell them apart from the View it
        // receives.
        btnPlay.setOnClickListener(itemsOnClick);

        //设置弹出窗体的View
        this.setContentView(mMenuView);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可获取焦点
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.popupwindow_style);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            // Only ACTION_UP is tested, and the touch y, relative to mMenuView, is compared with
            // the panel's top edge. With the top at 400, releasing at y=120 dismisses the popup,
            // while releasing at y=500 keeps it open.
            public boolean onTouch(View v, MotionEvent event) {
                int top = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                // Returning true for every event, ACTION_DOWN included, is what lets this listener
                // receive the later ACTION_UP at all.
                return true;
            }
        });
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

}
