/*
 * Builds and keeps a music-album container of audio tracks read from the Android media store.
 * update queries the given content URI and turns each usable row into a MediaStoreAudio. It
 * rebuilds entries whose URI changed, then drops entries whose store id no longer appears, through
 * removeItemsNotIn. New and changed items have their URI and file path recorded in the shared
 * MediaStoreContent. Listeners are told through MediaStoreChangeListenerManager only when a later
 * update adds or removes tracks, not when an empty container is filled for the first time.
 */
package com.lanvitia.content.audios;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvitia.content.MediaStoreChangeListenerManager;
import com.lanvitia.content.MediaStoreContent;
import com.lanvitia.content.MediaStoreFilter;
import com.lanvitia.content.RootContainer;
import com.lanvitia.content.URLBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.MusicAlbum;
import org.teleal.cling.support.model.item.Item;

public class AudiosContainer extends MusicAlbum {

	final private static Logger log = Logger.getLogger(AudiosContainer.class
			.getName());
	protected final MediaStoreContent content;

	public AudiosContainer(RootContainer root) {
		super();
		this.content = root.getContent();
		String containerId = MediaStoreContent.ID.appendRandom(root);
		// The generated id is recorded in the shared content before the container adopts it as its
		// own id.
		content.setAllAudioID(containerId);
		this.setId(containerId);
		this.setParentID(root.getId());
		this.setTitle("");
		this.setCreator("System");
		this.setClazz(MediaStoreContent.CLASS_CONTAINER);
		this.setRestricted(true);
		this.setSearchable(false);
		this.setWriteStatus(WriteStatus.NOT_WRITABLE);
	}

	protected URLBuilder getUrlBuilder() {
		return content.getUrlBuilder();
	}

	/**
	 * Scans the children in order and returns null when no MediaStoreAudio has the given store id,
	 * which update treats as a new track.
	 */
	public MediaStoreAudio getItem(long mediaStoreId) {
		MediaStoreAudio item = null;
		for (Item audioItem : getItems()) {
			if (audioItem instanceof MediaStoreAudio) {
				MediaStoreAudio audio = (MediaStoreAudio) audioItem;
				if (audio.getMediaStoreId() == mediaStoreId) {
					item = audio;
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Removes every child whose store id is absent from identifiers and reports whether anything
	 * was removed. With an empty list every child is removed. Each child is cast to
	 * MediaStoreAudio, so the children are expected to be of that type.
	 */
	public boolean removeItemsNotIn(List<Long> identifiers) {
		Iterator<Item> it = getItems().iterator();
		boolean hasDeletedAudio = false;
		while (it.hasNext()) {
			boolean isExist = false;
			MediaStoreAudio audio = (MediaStoreAudio) it.next();
			for (long existID : identifiers) {
				if (audio.getMediaStoreId() == existID) {
					isExist = true;
				}
			}
			if (!isExist) {
				it.remove();
				hasDeletedAudio = true;
			}
		}
		return hasDeletedAudio;
	}

	/**
	 * Column indexes follow MediaStoreAudio.PROJECTION: a row with a zero id, no MIME type (index
	 * 6) or no file path (index 7) is rejected.
	 */
	private boolean checkCursor(Cursor cursor) {
		if (cursor.getLong(0) == 0 || cursor.getString(6) == null
				|| cursor.getString(7) == null) {
			return false;
		}else {
			return true;
		}
	}

	public void update(ContentResolver contentResolver, Uri uri) {
		Log.d("test", "Audio Querying content: " + uri);
		Cursor cursor = contentResolver.query(uri, MediaStoreAudio.PROJECTION, null,
				null, MediaStore.Audio.AudioColumns.DATE_MODIFIED);
		if (cursor != null) {
			if (cursor == null || cursor.moveToFirst()) {
				boolean isFirst = false;
				// An empty container marks the first fill, which suppresses the change
				// notification at the end.
				if (getItems().size() == 0) {
					isFirst = true;
				}

				boolean hasNewAudio = false;
				List<Long> identifiers = new ArrayList<Long>();
				do {
					// A rejected row adds no id to identifiers, so a track already listed is
					// removed when its row later fails the check.
					if (checkCursor(cursor)) {
						try {
							Long audioId = cursor.getLong(0);
							Uri itemUri = ContentUris.withAppendedId(uri, audioId);
							String dataPath = cursor.getString(7);
							// The filter result is not used; every audio file is listed
							MediaStoreFilter.audioFilter(dataPath);
							// The id is recorded before any item is built, so an exception further
							// down still keeps an existing track from being removed.
							identifiers.add(cursor.getLong(0));
							MediaStoreAudio audio = getItem(audioId);
							if (audio == null) {
								// The item id is the decimal hash of the item URI string, so the
								// same URI always yields the same id; a hash of -42 gives "-42".
								String letterId = "" + itemUri.toString().hashCode();
								addItem(new MediaStoreAudio(cursor, itemUri,
										getId(), letterId, getUrlBuilder()));
								if (itemUri != null) {
									content.saveMediaUri(itemUri.toString(), letterId);
								}
								if (dataPath != null) {
									content.saveMediaData(dataPath,
											itemUri.toString());
								}
								hasNewAudio = true;
							} else {
								// An existing track is rebuilt only when its URI changed, and it
								// keeps its list position, id and parent.
								if (itemUri != null && !itemUri.equals(audio.getMediaStoreUri())) {
									getItems().set(
											getItems().indexOf(audio),
											new MediaStoreAudio(cursor,
													itemUri, audio.getParentID(),
													audio.getId(), getUrlBuilder()));
									if (itemUri != null) {
										content.saveMediaUri(itemUri.toString(),
												audio.getId());
									}
									if (dataPath != null) {
										content.saveMediaData(dataPath,
												itemUri.toString());
									}
								}
							}
						} catch (Exception e) {
							Log.d("test", "Updated Photos error:" + e.getMessage());
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
				// Removals count as a change too, so deleting a track also triggers the
				// notification.
				hasNewAudio |= removeItemsNotIn(identifiers);
				setChildCount(getItems().size());
				Log.d("test", "Total audios after create/update/delete: " + getChildCount());
				if (!isFirst && hasNewAudio) {
					MediaStoreChangeListenerManager.getInstance()
							.notifyAudioMediaStoreChanged();

				}
			}
			cursor.close();
		}
	}
}
