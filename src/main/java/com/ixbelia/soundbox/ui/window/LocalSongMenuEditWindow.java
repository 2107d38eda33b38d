/*
 * Builds the action menu for a user song list. The item passed in is stored in a static field;
 * edit opens EditSongListActivity; cancel and taps above the panel dismiss; and favour, delete,
 * play and share go to the caller's listener. The setters adjust the title, the favour label and
 * whether the extra button row is shown.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.EditSongListActivity;

public class LocalSongMenuEditWindow extends PopupWindow {

	/**
	 * Because this field is static, it is shared across instances and holds the item of the most
	 * recently built window. It keeps that item after the window is dismissed.
	 */
	public static UserSongMenuItem item;
	private View mMenuView;
	private Button btn_cancel, btnDelete, btnPlay;
	private Button btnShare, btn_edit;
	private LinearLayout llyout;
	private TextView tvTitle;
	private final Button btnAddFavor;

	public LocalSongMenuEditWindow(Activity context, UserSongMenuItem item,
			OnClickListener itemsOnClick) {
		super(context);
		LocalSongMenuEditWindow.item = item;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.local_song_edit_dialog, null);

		tvTitle = (TextView) mMenuView.findViewById(R.id.tv_title);
		btnDelete = (Button) mMenuView.findViewById(R.id.btn_delete);
		btnPlay = (Button) mMenuView.findViewById(R.id.btn_play);
		btnShare = (Button) mMenuView.findViewById(R.id.btn_share);

		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

		llyout = (LinearLayout) mMenuView.findViewById(R.id.llayout);
		btnAddFavor = (Button) mMenuView.findViewById(R.id.btn_add);
		btn_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});

		btn_edit = (Button) mMenuView.findViewById(R.id.btn_edit_menu_info);
		btn_edit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The intent carries no extras, so the item is reachable only through the static
				// field.
				context.startActivity(new Intent(context, EditSongListActivity.class));
				dismiss();
			}
		});

		btnAddFavor.setOnClickListener(itemsOnClick);
		btnDelete.setOnClickListener(itemsOnClick);
		btnPlay.setOnClickListener(itemsOnClick);
		btnShare.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setAnimationStyle(R.style.popupwindow_style);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// A finger lift above pop_layout's top edge dismisses the popup; for example, with top 280
		// a release at y 100 closes it. Touches on the root view are always consumed.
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

	/**
	 * The same button serves both actions and only its text changes, so the listener sees the
	 * btn_add id either way.
	 */
	public void setFavor(boolean isFavor) {
		btnAddFavor.setText(isFavor ? R.string.cancel_favor
				: R.string.add_favor);
	}

	public void setShowOtherButton(boolean show) {
		// GONE rather than INVISIBLE, so the hidden row takes no space and the panel shrinks.
		llyout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}
}
