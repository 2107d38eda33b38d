/*
 * Inflates a four-button action bar for a favourited song and sends each button's click to the one
 * listener given, which tells them apart by view id. The popup spans the full width and sizes its
 * height to the content, and it is made neither focusable nor given a background here.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

public class FavorSongWindow extends PopupWindow {

    private Button btnFavor, btnAdd, btnPlay, btnDownload;

    public FavorSongWindow(Context context, View.OnClickListener listener) {
        View v = LayoutInflater.from(context).inflate(R.layout.favor_song_window, null);
        btnFavor = v.findViewById(R.id.btn_cancle_favor);
        btnAdd = v.findViewById(R.id.btn_add_song_list);
        btnPlay = v.findViewById(R.id.btn_play);
        btnDownload = v.findViewById(R.id.btn_download);

        setContentView(v);
        setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        btnFavor.setOnClickListener(listener);
        btnAdd.setOnClickListener(listener);
        btnPlay.setOnClickListener(listener);
        btnDownload.setOnClickListener(listener);

        this.setAnimationStyle(R.style.popupwindow_style);
    }

    /**
     * Only toggles the selected state; clicks on play still reach the listener either way.
     */
    public void setPlayEnable(boolean isEnable){
        btnPlay.setSelected(isEnable);
    }
}
