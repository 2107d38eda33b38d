/*
 * Builds a popup menu for one favourited song. The constructor inflates the layout once, looks up
 * the title and six buttons, and sends every button click to the single listener the caller passes
 * in, which has to tell the buttons apart by view id. The caller then changes what is shown
 * through the setters, before or while the popup is up: the title text, the play button's selected
 * state, and whether the favour button reads as cancel or add.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

public class FavorSingleEditWindow extends PopupWindow {

	private View mMenuView;
	private Button btn_cancel, btnCancleFavor, btnShare, btnDownload, btnPlay, btnAdd2songList;
	private TextView tvTitle;

	public FavorSingleEditWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.favor_single_edit_dialog, null);

		tvTitle = (TextView) mMenuView.findViewById(R.id.tv_title);
		btnCancleFavor = (Button) mMenuView.findViewById(R.id.btn_cancle_favor);
		btnShare = (Button) mMenuView.findViewById(R.id.btn_share);
		btnDownload = (Button) mMenuView.findViewById(R.id.btn_download);
		btnAdd2songList = (Button) mMenuView.findViewById(R.id.btn_add2songlist);
		btnPlay = (Button) mMenuView.findViewById(R.id.btn_play);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// The cancel button also goes to itemsOnClick, so closing the popup on cancel is up to
		// that listener; nothing in this class dismisses on it.
		btn_cancel.setOnClickListener(itemsOnClick);
		btnCancleFavor.setOnClickListener(itemsOnClick);
		btnDownload.setOnClickListener(itemsOnClick);
		btnShare.setOnClickListener(itemsOnClick);
		btnAdd2songList.setOnClickListener(itemsOnClick);
		btnPlay.setOnClickListener(itemsOnClick);


		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.popupwindow_style);
		ColorDrawable dw = new ColorDrawable(0xe5e5e5);
		this.setBackgroundDrawable(dw);
		// Returning true consumes every touch that reaches the root view itself, so taps on empty
		// parts of the panel go no further; the buttons still get their own clicks first.
		mMenuView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}
	
	public void setPlayEnable(boolean isEnable){
		btnPlay.setSelected(isEnable);
	}
	
	/**
	 * true shows the cancel-favour label and false the add-favour label; the same button and view
	 * id serve both actions.
	 */
	public void setIsFavor(boolean isFavor){
		if (isFavor) {
			btnCancleFavor.setText(R.string.cancel_favor);
		} else {
			btnCancleFavor.setText(R.string.add_favor);
		}
	}

}
