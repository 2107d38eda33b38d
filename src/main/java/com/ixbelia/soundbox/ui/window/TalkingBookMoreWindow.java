/*
 * Inflates the more sheet, sends the share button to the caller and closes itself on cancel. The
 * title view is kept so the caller can set the text with setTitle after construction, before or
 * while the sheet is showing.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

/**
 * "More" sheet for one talking-book album: btn_share reports to the caller's listener, which
 * dismisses the sheet; cancel closes it here.
 */
public class TalkingBookMoreWindow extends SheetWindow {

	private TextView tvTitle;

	public TalkingBookMoreWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.window_talking_book_more, null);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		v.findViewById(R.id.btn_share).setOnClickListener(itemsOnClick);
		dismissOn(v.findViewById(R.id.btn_cancel));

		setSheet(v);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}
}
