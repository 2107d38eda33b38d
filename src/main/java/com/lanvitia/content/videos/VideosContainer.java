/*
 * Keeps a container of MediaStoreVideo items in step with the device's MediaStore videos. The
 * constructor takes the shared MediaStoreContent from the root container, gives itself a random
 * child ID and registers that ID with the content. update runs the query and adds or refreshes an
 * item for each row that passes checkCursor and the video filter, recording URI and path mappings
 * with the content. It then drops items whose ids no longer appear and may fire a change
 * notification.
 */
package com.lanvitia.content.videos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video;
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
import org.teleal.cling.support.model.container.MovieGenre;
import org.teleal.cling.support.model.item.Item;

public class VideosContainer extends MovieGenre {
    final private static Logger log = Logger.getLogger(VideosContainer.class.getName());

    final protected MediaStoreContent content;

    public VideosContainer(RootContainer parent) {
        content = parent.getContent();
        String videos_id = MediaStoreContent.ID.appendRandom(parent);
        content.setAllVideoID(videos_id);
        setId(videos_id);
        setParentID(parent.getId());
        setTitle("");
        setCreator("System");
        setClazz(MediaStoreContent.CLASS_CONTAINER);
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);
    }

    protected URLBuilder getUrlBuilder() {
        return content.getUrlBuilder();
    }

    /**
     * Linear scan by MediaStore id; a null result is what update treats as a newly seen video.
     */
    public MediaStoreVideo getItem(long mediaStoreId) {
        for (Item item : getItems()) {
            if (!(item instanceof MediaStoreVideo))
                continue;
            MediaStoreVideo mediaStoreVideo = (MediaStoreVideo) item;
            if (mediaStoreVideo.getMediaStoreId() == mediaStoreId)
                return mediaStoreVideo;
        }
        return null;
    }

    /**
     * Removes each item whose MediaStore id is absent from the list and reports whether anything
     * was removed. For example, items with ids 3 and 7 and a list [7] remove 3 and return true; an
     * empty list removes every item.
     */
    public boolean removeItemsNotIn(List<Long> mediaStoreIdentifiers) {
        boolean removed = false;
        Iterator<Item> it = getItems().iterator();
        while (it.hasNext()) {
            MediaStoreVideo mpi = (MediaStoreVideo) it.next();
            boolean deleteVideo = true;
            for (long mediaStoreId : mediaStoreIdentifiers) {
                if (mpi.getMediaStoreId() == mediaStoreId) {
                    deleteVideo = false;
                }
            }
            if (deleteVideo) {
            	it.remove();
                removed = true;
            }
        }
        return removed;
    }
    
    /**
     * Rejects rows with id 0 or with a null MIME type or data path; the MIME type has to be
     * present because MediaStoreVideo builds its protocol info from it.
     */
    private boolean checkCursor(Cursor cursor){
    	return ((cursor.getLong(0)!=0)&&(cursor.getString(4)!=null)&&(cursor.getString(5)!=null));
    }

    public void update(ContentResolver contentResolver, Uri baseUri) {
    	Log.d("test","Video Querying content: " + baseUri);
        // Rows come back ordered by DATE_MODIFIED. A null cursor or an empty result returns early
        // and leaves the existing items untouched.
        Cursor cursor = contentResolver.query(baseUri, MediaStoreVideo.PROJECTION, null, null, Video.Media.DATE_MODIFIED);
        if (cursor == null)
            return;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // Measured before any change, so the initial population of an empty container never
        // triggers the change notification.
        boolean firstRun = getItems().size() == 0;
        boolean changed = false;
        List<Long> mediaStoreIdentifiers = new ArrayList<Long>();
        do {
          // Inside a do-while, continue jumps to moveToNext, so a rejected row is skipped rather
          // than ending the loop. Its id is not recorded, so a matching item is removed
          // afterwards.
          if(!checkCursor(cursor)) continue;
          try{
	            Long mediaStoreId = cursor.getLong(0);
	            Uri mediaStoreUri = ContentUris.withAppendedId(baseUri, mediaStoreId);
	            String f=cursor.getString(5);
	            if (MediaStoreFilter.videoFilter(f)) {
	                // Only rows passing the filter are recorded, so items for files the filter now
	                // rejects are dropped by removeItemsNotIn.
	                mediaStoreIdentifiers.add(cursor.getLong(0));

	                MediaStoreVideo mpi = getItem(mediaStoreId);
	                if (mpi == null) {
	                	String newID=MediaStoreContent.ID.appendRandom(this);
	                    addItem(new MediaStoreVideo(cursor, mediaStoreUri, getId(), newID, getUrlBuilder()));
	                    if(mediaStoreUri!=null)
	                    	content.saveMediaUri(mediaStoreUri.toString(), newID);
	                    if(f!=null){
	                    	content.saveMediaData(f,mediaStoreUri.toString());
	                    }

	                    changed = true;
	                } else if (mediaStoreUri != null && !mediaStoreUri.equals(mpi.getMediaStoreUri())) {
	                     // A known id whose content URI changed is rebuilt in place with the old
	                     // item ID and parent ID, so clients keep the same object ID; this path
	                     // does not set changed.
	                     getItems().set(
	                        getItems().indexOf(mpi),
	                        new MediaStoreVideo(cursor, mediaStoreUri, mpi.getParentID(), mpi.getId(), getUrlBuilder())
	                    );
	                    if(mediaStoreUri!=null)
	                    	content.saveMediaUri(mediaStoreUri.toString(), mpi.getId());
	                    if(f!=null){
	                    	content.saveMediaData(f,mediaStoreUri.toString());
	                    }

	                }
	            }
        	}catch (Exception ex) {Log.d("test","Updated Videos error:"+ex.getMessage()); }
        } while (cursor.moveToNext());
        cursor.close();

        // A removal counts as a change; the child count is refreshed on every update that reaches
        // this point.
        changed |= removeItemsNotIn(mediaStoreIdentifiers);
        setChildCount(getItems().size());
        Log.d("test","Total videos after create/update/delete: " + getChildCount());

      if (!firstRun && changed) {
        MediaStoreChangeListenerManager.getInstance().notifyVideoMediaStoreChanged();
      }
    }
}
