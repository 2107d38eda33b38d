/*
 * Single callback fired when a watched media category changes.
 */
package com.lanvitia.content;

public interface MediaStoreChangeListener {
	public void onMediaStoreChanged();
}
