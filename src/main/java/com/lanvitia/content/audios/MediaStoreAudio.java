/*
 * Represents one media-store audio row as a UPnP music track. The constructor reads the cursor by
 * position in PROJECTION order and fills in title, album, date, size, MIME type, file path and
 * duration. It attaches one HTTP resource, whose URL the supplied URLBuilder produces each time
 * the resource is read.
 */
package com.lanvitia.content.audios;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.lanvitia.content.MediaStoreItem;
import com.lanvitia.content.URLBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.seamless.util.MimeType;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.MusicTrack;

public class MediaStoreAudio extends MusicTrack implements MediaStoreItem {

	/**
	 * Order matters: the constructor and AudiosContainer read columns by index, with 0 the id, 6
	 * the MIME type, 7 the file path and 8 the duration.
	 */
	public static final String[] PROJECTION = {
		BaseColumns._ID, 
		MediaColumns.DATE_ADDED,
		MediaStore.Audio.AudioColumns.ALBUM,
		MediaStore.Audio.AudioColumns.TITLE,
		MediaStore.Audio.AudioColumns.DISPLAY_NAME,
		MediaColumns.SIZE, 
		MediaColumns.MIME_TYPE,
		MediaStore.Audio.AudioColumns.DATA,
		MediaStore.Audio.AudioColumns.DURATION
	};

	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private long mediaStoreId;
	private Uri mediaStoreUri;
	private long sizeInBytes;
	private MimeType mimeType;
	private String mediaData;
	private String mediaDuration;

	public MediaStoreAudio(Cursor cursor, Uri mediaStoreUri, String parentId,
			String id, final URLBuilder urlBuilder) {

		mediaStoreId = cursor.getLong(0);
		this.mediaStoreUri = mediaStoreUri;

		setId(id);
		setParentID(parentId);
		setCreator("System");
		
		if (!cursor.isNull(1)){
			// DATE_ADDED holds seconds, hence the multiplication to milliseconds; the result is
			// formatted as a yyyy-MM-dd day.
			setDate(dateFormat.format(new Date(cursor.getLong(1) * 1000)));
		}

		if (!cursor.isNull(2))
			setAlbum(cursor.getString(2));
		
		// The title prefers the display name, then the track title, and falls back to an empty
		// string when both are null.
		String displayName = "";
		if (!cursor.isNull(4))
			displayName = cursor.getString(4);
		else {
			if (!cursor.isNull(3)) {
				displayName = cursor.getString(3);
			}
		}
		
		setTitle(displayName);
		sizeInBytes = cursor.getLong(5);
		if (cursor.getString(6) != null) {
			mimeType = MimeType.valueOf(cursor.getString(6));
		}
		
		mediaData = cursor.getString(7);
		mediaDuration = toTimeStr(cursor.getString(8));
		

		// getValue is overridden so the URL is asked from the builder each time the resource is
		// read, rather than fixed at construction.
		Res res = new Res() {
			@Override
			public String getValue() {
				return urlBuilder.getURL(MediaStoreAudio.this);
			}
		};
		res.setProtocolInfo(new ProtocolInfo("http-get:*:" + mimeType.toString() + ":*"));
		res.setSize(sizeInBytes);
		res.setDuration(mediaDuration);
		
		addResource(res);
	}

	public long getMediaStoreId() {
		return mediaStoreId;
	}

	public Uri getMediaStoreUri() {
		return mediaStoreUri;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public MimeType getMimeType() {
		return mimeType;
	}
	
	public String getMediaData() {
		return mediaData;
	}

	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + getMediaStoreUri();
	}

	@Override
	public String getMetaData() {
		return null;
	}
	
	// Formats a duration in milliseconds as HH:MM:SS; other input is returned unchanged
	private String toTimeStr(String dur){
	
		try {
			// For example 3723456 ms becomes 3723 s and "01:02:03"; hours are not capped at 24, so
			// 90000 s gives "25:00:00".
			int timeInSecs = (int)(Long.parseLong(dur)/1000);
			return String.format("%02d:%02d:%02d", timeInSecs / 3600, timeInSecs % 3600 / 60,
					timeInSecs % 60);
		} catch (Exception e) {
			return dur;
		}
	}
}
