/*
 * Base for the app's bottom sheets. A subclass inflates its layout and wires its buttons, then
 * passes the root view to setSheet, which applies the shared size, focus, animation and backdrop.
 * dismissOn turns any view into a close button.
 */
package com.ixbelia.soundbox.ui.window;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.ui.R;

/**
 * A bottom sheet: its content full width, sliding in (popupwindow_style) over a dimmed screen;
 * focusable, so Back or a tap outside closes it.
 */
public class SheetWindow extends PopupWindow {

	public SheetWindow(Context context) {
		super(context);
	}

	/** Makes v the sheet's content. */
	protected void setSheet(View v) {
		setContentView(v);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focus lets the Back key reach the popup. The background drawable set below also gives
		// the window a background, which the outside-tap close relies on.
		setFocusable(true);
		setAnimationStyle(R.style.popupwindow_style);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	/** A tap on button closes the sheet. */
	protected void dismissOn(View button) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
