/*
 * Inflates window_singer_manager once, in the constructor. All four buttons go to one
 * caller-supplied listener, which tells them apart by view id. References to play and add are kept
 * so the list screen can toggle those two as the selection changes.
 */
package com.ixbelia.soundbox.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

/**
 * Action bar of a song list's manage (multi-select) mode: btn_play, btn_favor, btn_add and
 * btn_download report to the caller's listener. It takes no focus and has no background, so the
 * list under it keeps taking taps while songs are ticked; the caller dismisses it on leaving the mode.
 */
public class SingerManagerWindow extends PopupWindow {

	/**
	 * Held so setPlayEnable and setBtnAddHide can change these buttons after construction; favor
	 * and download need no later changes.
	 */
	private View btnPlay, btnAdd;

	public SingerManagerWindow(Context context, OnClickListener listener) {
		super(context);
		// Inflated without a parent, so the root's own layout params are dropped and the width and
		// height set below decide the size.
		View v = LayoutInflater.from(context).inflate(R.layout.window_singer_manager, null);
		btnPlay = v.findViewById(R.id.btn_play);
		btnAdd = v.findViewById(R.id.btn_add);
		btnPlay.setOnClickListener(listener);
		btnAdd.setOnClickListener(listener);
		v.findViewById(R.id.btn_favor).setOnClickListener(listener);
		v.findViewById(R.id.btn_download).setOnClickListener(listener);

		setContentView(v);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.popupwindow_style);
	}

	/** Play is offered only while at least one song is ticked. */
	public void setPlayEnable(boolean isEnable) {
		btnPlay.setEnabled(isEnable);
	}

	/** Talking-book tracks can't go into a song list: their screens hide "add". */
	public void setBtnAddHide(boolean hide) {
		btnAdd.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
}
