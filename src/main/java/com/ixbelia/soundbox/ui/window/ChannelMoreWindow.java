/*
 * A bottom sheet whose three action buttons share the caller's one listener. The listener can tell
 * them apart by the clicked view; cancel is wired to dismissOn.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixbelia.soundbox.ui.R;

/**
 * "More" sheet for one channel preset: change its content (btn_select), show it (btn_show) or
 * delete it (btn_delete) go to the caller's listener; cancel closes it here.
 */
public class ChannelMoreWindow extends SheetWindow {

	public ChannelMoreWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.window_channel_more, null);
		// The caller's listener does its own dismissing, if any; only cancel closes the sheet
		// here.
		v.findViewById(R.id.btn_select).setOnClickListener(itemsOnClick);
		v.findViewById(R.id.btn_show).setOnClickListener(itemsOnClick);
		v.findViewById(R.id.btn_delete).setOnClickListener(itemsOnClick);
		dismissOn(v.findViewById(R.id.btn_cancel));

		setSheet(v);
	}
}
