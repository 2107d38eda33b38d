/*
 * Represents one media-store image row as a UPnP photo item. The constructor reads the cursor in
 * PROJECTION order and attaches one HTTP resource whose URL the URLBuilder supplies when it is
 * read. checkSize can later fill in a missing size from the file on disk and copy it into that
 * resource. getMetaData serializes the item to DIDL-Lite XML with its restricted attribute
 * rewritten. The bucket id read from the last column is the key PhotosFolderCache uses to group
 * photos.
 */
package com.lanvitia.content.photos;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.lanvitia.content.MediaStoreItem;
import com.lanvitia.content.URLBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.seamless.util.MimeType;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Photo;

public class MediaStorePhoto extends Photo implements MediaStoreItem {

	/**
	 * Indexes used below: 0 id, 1 date added, 2 bucket display name, 3 title, 4 display name, 5
	 * size, 6 MIME type, 7 file path, 8 bucket id.
	 */
	public static final String[] PROJECTION = {
		BaseColumns._ID, 
		MediaColumns.DATE_ADDED,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.DISPLAY_NAME,
		MediaColumns.SIZE, 
		MediaColumns.MIME_TYPE,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.BUCKET_ID
	};
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private long mediaStoreId;
	private Uri mediaStoreUri;
	private long sizeInBytes;
	private MimeType mimeType;
	private String mediaData;
	private String bucketID;

	final String METADATA_DEMO = 
			"<DIDL-Lite " +
					"xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
					"xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
					"xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" +
					"<item id=\"%s\" parentID=\"%s\" restricted=\"0\" dlna:dlnaManaged=\"4\">" +
						"<dc:title>%s</dc:title>" +
						"<upnp:class>object.item.imageItem</upnp:class>" +
						"<dc:date>2011-07-26T16:52:00</dc:date>" +
						"<res protocolInfo=\"http-get:*:image/png:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000\" size=\"1591067\" dlna:resumeUpload=\"0\">" +
							"%s" +
						"</res>" +
						"</item>" +
						"</DIDL-Lite>";
	
	final String METADATA_DEMO_test = 
			"<DIDL-Lite " +
					"xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
					"xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
					"xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" +
					"<item id=\"%s\" parentID=\"%s\" restricted=\"0\">" +
						"<dc:title>%s</dc:title>" +
						"<upnp:class>object.item.imageItem</upnp:class>" +
						"<dc:date>2011-07-26T16:52:00</dc:date>" +
						"<res protocolInfo=\"http-get:*:image/png:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000\" size=\"1591067\" dlna:resumeUpload=\"0\">" +
							"%s" +
						"</res>" +
						"</item>" +
						"</DIDL-Lite>";
	
	public MediaStorePhoto(Cursor cursor, Uri mediaStoreUri, String parentId,
			String id, final URLBuilder urlBuilder) {

		mediaStoreId = cursor.getLong(0);
		this.mediaStoreUri = mediaStoreUri;

		setId(id);
		setParentID(parentId);
		setCreator("System");
		
		
		if (!cursor.isNull(1)){
			// DATE_ADDED holds seconds, so it is scaled to milliseconds before being formatted as
			// yyyy-MM-dd.
			setDate(dateFormat.format(new Date(cursor.getLong(1) * 1000)));
		}

		// The bucket display name serves as the album, and PhotosFolderCache uses it as the folder
		// name.
		if (!cursor.isNull(2))
			setAlbum(cursor.getString(2));
		
		// The display name wins; otherwise the title column is used, even when it is null.
		if (!cursor.isNull(4))
			setTitle(cursor.getString(4));
		else setTitle(cursor.getString(3));
		
		sizeInBytes = cursor.getLong(5);
		if (cursor.getString(6) != null) {
			mimeType = MimeType.valueOf(cursor.getString(6));
		}
		mediaData = cursor.getString(7);
		bucketID = cursor.getString(8);
		
		// Overriding getValue makes the URL come from the builder each time the resource is read.
		Res res = new Res() {
			@Override
			public String getValue() {
				return urlBuilder.getURL(MediaStorePhoto.this);
			}
		};
		res.setProtocolInfo(new ProtocolInfo("http-get:*:"	+ mimeType.toString() + ":*"));
		res.setSize(sizeInBytes);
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
	
	public String getBucketID() {
		return bucketID;
	}
	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + getMediaStoreUri();
	}

	// Reads the size from the file when the media store reported none
	public long checkSize() {
		if (sizeInBytes <= 0) {
			if (mediaData == null) {
				return sizeInBytes;
			}
			// For example, a stored size of 0 with a 2048-byte file gives 2048, which is also
			// written into the first resource; if the file is missing, the stored value is
			// returned unchanged.
			File f = new File(mediaData);
			if (f.exists()) {
				sizeInBytes = f.length();
			}
			// The resource is touched only when a positive size was found and at least one
			// resource exists.
			if (sizeInBytes > 0 && getResources().size() > 0) {
				Res res = getResources().get(0);
				res.setSize(sizeInBytes);
				
			}
		}
		return sizeInBytes;

	}

	@Override
	public String getMetaData() {
		
		String ret = null;
		
		try {
			DIDLParser parser = new DIDLParser();
			// The item is wrapped alone in a DIDL document, so the parser emits just this photo.
			DIDLContent didl = new DIDLContent();
			didl.addItem(this);
			String metaData = parser.generate(didl);
			// The generated XML then has its restricted attribute value replaced before being
			// returned.
			ret = toArrisMetaData(metaData);
			Log.d("test", "metaData : " + ret);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during generation yields the literal "NO METADATA" instead of an
			// exception reaching the caller.
			ret = "NO METADATA";
		}
		
		return ret;
	}
	
	// Rewrites the restricted attribute as "0"
	private String toArrisMetaData(String meta) {
		// Both boolean spellings are replaced; output without a restricted attribute is returned
		// as is.
		if(meta.contains("restricted=")) {
			meta = meta.replace("restricted=\"true\"", "restricted=\"0\"");
			meta = meta.replace("restricted=\"false\"", "restricted=\"0\"");
		}
		return meta;
	}

}
