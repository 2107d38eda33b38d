/*
 * Wraps one MediaStore video row as a UPnP Movie item. The constructor reads the cursor columns by
 * position in PROJECTION order and fills the item's id, parent, title, size, MIME type, file path
 * and duration. It then attaches a single HTTP resource whose URL the URLBuilder produces whenever
 * it is read. The getters expose the MediaStore id, content URI and file data to the container
 * that owns the item.
 */
package com.lanvitia.content.videos;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video;

import com.lanvitia.content.MediaStoreItem;
import com.lanvitia.content.URLBuilder;

import org.seamless.util.MimeType;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Movie;

/**
 * Representation of a UPnP Video that is simultaneously an Android MediaStore Video.
 */
public class MediaStoreVideo extends Movie implements MediaStoreItem {
    /**
     * Column order is fixed because the constructor and VideosContainer.checkCursor read by index:
     * 0 id, 1 title, 2 display name, 3 size, 4 MIME type, 5 data, 6 duration. Reordering this
     * array changes what they read.
     */
    public final static String[] PROJECTION = new String[]{
            Video.Media._ID,
            Video.Media.TITLE,
            Video.Media.DISPLAY_NAME,
            Video.Media.SIZE,
            Video.Media.MIME_TYPE,
            Video.Media.DATA,
            Video.Media.DURATION
            
    };

    private long mediaStoreId;
    private Uri mediaStoreUri;
    private String mediaData;
    private String mediaDuration;
    private long sizeInBytes;
    private MimeType mimeType;

    public MediaStoreVideo(Cursor cursor, Uri mediaStoreUri, String parentID, final String videoID, final URLBuilder urlBuilder
    		) {
    	
        this.mediaStoreId = cursor.getLong(0);
        this.mediaStoreUri = mediaStoreUri;
        setId(videoID);
        setParentID(parentID);
        setCreator("System");

        if (!cursor.isNull(2)) {
            setTitle(cursor.getString(2)); // Prefer the DISPLAY_NAME if not null
        } else {
            setTitle(cursor.getString(1));
        }

        sizeInBytes = cursor.getLong(3);

        if (cursor.getString(4) != null)
            mimeType = MimeType.valueOf(cursor.getString(4));
        mediaData = cursor.getString(5);
        // Duration arrives as milliseconds in text form and is stored as HH:MM:SS, the form passed
        // to the resource below.
        mediaDuration=toTimeStr(cursor.getString(6));

        // The resource URL is not stored; getValue asks the URLBuilder each time it is read,
        // passing this item.
        Res res = new Res() {
            @Override
            public String getValue() {
                return urlBuilder.getURL(MediaStoreVideo.this);
            }
        };
        // Protocol info is built from the MIME type, e.g. video/mp4 gives
        // "http-get:*:video/mp4:*".
        res.setProtocolInfo(
                new ProtocolInfo(
                        "http-get:*:" + mimeType.toString() + ":*"
                )
        );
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
    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + getMediaStoreUri();
    }

	@Override
	public String getMetaData() {
		
		return null;
	}
	
    // Converts a duration in milliseconds to HH:MM:SS; returns the input unchanged if it cannot be parsed
    private String toTimeStr(String time){
      	String retTime=time;
      	try{
      	// Integer division drops the sub-second part, e.g. "125000" gives 125 s and then 00:02:05.
      	// A null or non-numeric input throws, the exception is swallowed, and the original string,
      	// possibly null, is returned.
      	int second=(int)(Long.parseLong(time)/1000);
      

			retTime=String.format("%02d:%02d:%02d", second/3600,(second%3600)/60,second%60);
	   	}catch(Exception e){}
      
      	return retTime;	
      	
      	
      }
}
