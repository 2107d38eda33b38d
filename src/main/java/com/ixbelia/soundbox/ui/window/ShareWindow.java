/*
 * setShareContent fills the poster and title and stores the link. Tapping share closes the sheet,
 * then starts a chooser over the ACTION_SEND intent built by getShareIntent. Cancel only closes
 * it.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

import org.xutils.x;

/**
 * Share sheet: shows the item's poster and title; "Share" hands its title and link to the apps of
 * the phone through an ACTION_SEND chooser, then closes the sheet.
 */
public class ShareWindow extends SheetWindow {

	private Activity mActivity;
	private ImageView ivPoster;
	private TextView tvTitle;
	private String mUrl, mTitle;

	public ShareWindow(Activity context) {
		super(context);
		mActivity = context;
		View v = LayoutInflater.from(context).inflate(R.layout.window_share, null);
		ivPoster = (ImageView) v.findViewById(R.id.iv_poster);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		v.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet is dismissed first, so it isn't left behind the chooser.
				dismiss();
				mActivity.startActivity(Intent.createChooser(getShareIntent(),
						mActivity.getString(R.string.win_share_with)));
			}
		});
		dismissOn(v.findViewById(R.id.btn_cancel));

		setSheet(v);
	}

	/**
	 * url: the link to share (a play URL, a page or an image; some callers pass the title again);
	 * title: the item's name; imageUrl: its poster; shareType: 1 text/page or 5 music, which a plain
	 * text share carries alike.
	 */
	public void setShareContent(String url, String title, String imageUrl, int shareType) {
		// The title and url are kept for getShareIntent, which reads them when share is tapped.
		mUrl = url;
		mTitle = title;
		tvTitle.setText(title);
		// With no image address, the poster shows the built-in no-picture image instead.
		if (TextUtils.isEmpty(imageUrl)) {
			ivPoster.setImageResource(R.drawable.icon_no_pic);
		} else {
			x.image().bind(ivPoster, imageUrl);
		}
	}

	/** text/plain with the title as subject and "title\nurl" as text (the url alone once if equal). */
	Intent getShareIntent() {
		String text = mTitle == null ? "" : mTitle;
		if (!TextUtils.isEmpty(mUrl) && !mUrl.equals(mTitle)) {
			// Title "Song" and url "U" give "Song\nU"; a null title gives "U"; an empty url or one
			// equal to the title gives the title alone.
			text = text.length() == 0 ? mUrl : text + "\n" + mUrl;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The subject is the raw title and may be null.
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, text);
		return send;
	}
}
