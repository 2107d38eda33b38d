/*
 * Each setWord call replaces the shown letter and restarts a one-second countdown on a Handler;
 * when the countdown runs out, the popup dismisses itself. The caller shows the popup; this class
 * only hides it.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

/**
 * The big letter shown in the middle of the singer list while its A-Z index is used. It takes no
 * touches (the finger stays on the index) and goes away by itself a second after the last letter.
 */
public class WordWindow extends PopupWindow {
	private static final long SHOW_TIME = 1000;

	private TextView tvWord;
	/**
	 * Created on the constructing thread, so that thread needs a Looper, and mHide later runs
	 * there.
	 */
	private Handler mHandler = new Handler();
	private Runnable mHide = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public WordWindow(Activity context) {
		super(context);
		tvWord = (TextView) LayoutInflater.from(context).inflate(R.layout.singer_toast, null);
		setContentView(tvWord);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setTouchable(false);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setWord(String word) {
		tvWord.setText(word);
		// The pending hide is dropped first, so rapid letters keep the popup up until 1000 ms
		// after the last one.
		mHandler.removeCallbacks(mHide);
		mHandler.postDelayed(mHide, SHOW_TIME);
	}
}
