/*
 * Adds setFavor as a second name for setIsFavor.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.View.OnClickListener;

/**
 * The per-song sheet of the song-list screens (play, download, favourite, share, add to song list):
 * FavorSingleEditWindow under the name and with the setFavor its callers use.
 */
public class FavorSingerDetailWindow extends FavorSingleEditWindow {

	public FavorSingerDetailWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, itemsOnClick);
	}

	public void setFavor(boolean isFavor) {
		// Passes the flag straight to the inherited setter.
		setIsFavor(isFavor);
	}
}
