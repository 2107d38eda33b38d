/*
 * Four text items report to the caller's one listener. tvFavor and tvDownload are kept as fields
 * so setFavor and setHideDownload can change them after building.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

/**
 * Bottom sheet for one radio station or track: tv_play, tv_favor, tv_download and tv_share report
 * to the caller's listener, which dismisses the sheet. A tap outside closes it.
 */
public class PlayOrFavorWindow extends SheetWindow {

	/**
	 * Only these three are changed later. Play and share need no field once wired.
	 */
	private TextView tvTitle, tvFavor, tvDownload;

	public PlayOrFavorWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.window_play_or_favor, null);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvFavor = (TextView) v.findViewById(R.id.tv_favor);
		tvDownload = (TextView) v.findViewById(R.id.tv_download);
		v.findViewById(R.id.tv_play).setOnClickListener(itemsOnClick);
		// All four items share one listener, which tells them apart by the clicked view.
		v.findViewById(R.id.tv_share).setOnClickListener(itemsOnClick);
		tvFavor.setOnClickListener(itemsOnClick);
		tvDownload.setOnClickListener(itemsOnClick);

		setSheet(v);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	/** The one favour item removes when the item is a favourite, else adds. */
	public void setFavor(boolean isFavor) {
		tvFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
	}

	/** Live radio can't be downloaded: its callers hide the item. */
	public void setHideDownload(boolean hide) {
		tvDownload.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
}
