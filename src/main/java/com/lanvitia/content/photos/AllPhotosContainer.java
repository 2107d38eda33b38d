/*
 * A UPnP container of photos under PhotosContainer; its items are MediaStorePhoto entries kept in
 * the inherited item list. The constructor takes its id from MediaStoreContent.ID.appendRandom and
 * records it in the parent's shared content before setting it. It marks the container read-only
 * and not searchable. Lookup and removal both walk the list in order, so their cost grows with the
 * number of photos.
 */
package com.lanvitia.content.photos;

import com.lanvitia.content.MediaStoreContent;

import java.util.Iterator;
import java.util.List;

import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Every photo from the media store, the only child of PhotosContainer. Its id is recorded in the shared content as the
 * id for all images.
 */
public class AllPhotosContainer extends Container {

	public AllPhotosContainer(PhotosContainer parent) {
		super();
		MediaStoreContent content = parent.getContent();
		String containerId = MediaStoreContent.ID.appendRandom(parent);
		content.setAllImageID(containerId);
		setId(containerId);
		setParentID(parent.getId());
		setTitle("");
		setCreator("System");
		setClazz(MediaStoreContent.CLASS_CONTAINER);
		setRestricted(true);
		setSearchable(false);
		setWriteStatus(WriteStatus.NOT_WRITABLE);
	}

	/**
	 * Linear scan that matches on the media store id. Returns null when no photo has that id.
	 */
	public MediaStorePhoto getItem(long mediaStoreId) {
		for (Item item : getItems()) {
			if (item instanceof MediaStorePhoto
					&& ((MediaStorePhoto) item).getMediaStoreId() == mediaStoreId) {
				return (MediaStorePhoto) item;
			}
		}
		return null;
	}

	/**
	 * mediaStoreId is the photo's own media store id, the key getItem finds it by.
	 */
	public void addItem(long mediaStoreId, MediaStorePhoto photo) {
		addItem(photo);
	}

	/**
	 * Removes every photo whose media store id is not in the list, also from the folder cache. Returns true if
	 * anything was removed.
	 */
	public boolean removeItemsNotIn(List<Long> identifiers) {
		boolean removed = false;
		Iterator<Item> it = getItems().iterator();
		while (it.hasNext()) {
			MediaStorePhoto photo = (MediaStorePhoto) it.next();
			// contains on a List<Long> autoboxes the id, compares by equals and scans the whole
			// list each time. Checking n photos against m ids therefore costs about n times m
			// comparisons.
			if (!identifiers.contains(photo.getMediaStoreId())) {
				// Removing through the iterator keeps the walk valid while the list shrinks.
				it.remove();
				PhotosFolderCache.getInstance().remove(photo);
				removed = true;
			}
		}
		return removed;
	}
}
