/*
 * The four action buttons report to the caller's one listener; setTitle and setFavor fill the
 * sheet's heading and favour label before it is shown.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

/**
 * "More" sheet for one recommended item or song list: btn_play, btn_favor, btn_download and
 * btn_share report to the caller's listener, which dismisses the sheet; cancel closes it here.
 */
public class ContentMoreWindow extends SheetWindow {

	private TextView tvTitle;
	private Button btnFavor;

	public ContentMoreWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.window_content_more, null);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		btnFavor = (Button) v.findViewById(R.id.btn_favor);
		btnFavor.setOnClickListener(itemsOnClick);
		v.findViewById(R.id.btn_play).setOnClickListener(itemsOnClick);
		v.findViewById(R.id.btn_download).setOnClickListener(itemsOnClick);
		v.findViewById(R.id.btn_share).setOnClickListener(itemsOnClick);
		dismissOn(v.findViewById(R.id.btn_cancel));

		setSheet(v);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setFavor(boolean isFavor) {
		// The one favour button removes when the item is already a favourite and adds otherwise.
		btnFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
	}
}
