/*
 * Builds the action menu for one play-history entry. The favour, share, play, download,
 * add-to-list and delete buttons all feed the caller's listener, which tells them apart by view
 * id, while cancel and taps above the panel close the popup here. The setters only change text;
 * what each action does is left to the listener.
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

public class HistoryEditWindow extends PopupWindow {

	private View mMenuView;
	private Button btn_cancel, btnAddFavor, btnShare, btnPlay, btnDnld, btnAdd;
	private TextView tvTitle;

	public HistoryEditWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.history_single_edit_dailog, null);

		tvTitle = (TextView) mMenuView.findViewById(R.id.tv_title);
		btnAddFavor = (Button) mMenuView.findViewById(R.id.btn_add_favor);
		btnShare = (Button) mMenuView.findViewById(R.id.btn_share);
		btnPlay = (Button) mMenuView.findViewById(R.id.btn_play);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		btnDnld = (Button) mMenuView.findViewById(R.id.btn_download);
		btnAdd = (Button) mMenuView.findViewById(R.id.btn_add2songlist);
		// The delete button is kept only as a local, since nothing after construction changes it.
		Button btnDelete = (Button) mMenuView.findViewById(R.id.btn_delete);
		// Cancel is handled here and never reaches itemsOnClick.
		btn_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
		btnAddFavor.setOnClickListener(itemsOnClick);
		btnPlay.setOnClickListener(itemsOnClick);
		btnPlay.setOnClickListener(itemsOnClick);
		btnShare.setOnClickListener(itemsOnClick);
		btnDnld.setOnClickListener(itemsOnClick);
		btnDelete.setOnClickListener(itemsOnClick);
		btnAdd.setOnClickListener(itemsOnClick);
		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.popupwindow_style);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// Closes the popup when a finger lifts above pop_layout's top edge. For example, with top
		// 300 a release at y 120 dismisses and one at y 450 does not. Every touch that reaches the
		// root view is consumed.
		mMenuView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	public void setTitle(String title) {
		// A null title leaves the previous text in place rather than clearing it.
		if (title != null) {
			tvTitle.setText(title);
		}
	}

	/**
	 * true labels the button cancel-favour and false add-favour.
	 */
	public void setFavorEnable(boolean isFavor) {
		if (isFavor) {
			btnAddFavor.setText(R.string.cancel_favor);
		} else {
			btnAddFavor.setText(R.string.add_favor);
		}

	}
}
