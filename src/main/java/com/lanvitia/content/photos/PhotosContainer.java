/*
 * Builds the photo branch of the content tree: a container holding a single AllPhotosContainer
 * that lists every image. update queries the media store newest first and skips rows that fail
 * checkCursor or MediaStoreFilter.photoFilter. It adds new photos to the child container and to
 * PhotosFolderCache, and rebuilds photos whose URI changed. Whether this is the first load comes
 * from the shared folder cache: while that cache is empty, lookups and removals are skipped and no
 * change notification is sent.
 */
package com.lanvitia.content.photos;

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
import java.util.List;
import java.util.logging.Logger;

import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;

public class PhotosContainer extends Container {

	final private static Logger log = Logger.getLogger(PhotosContainer.class
			.getName());
	protected final MediaStoreContent content;

	public PhotosContainer(RootContainer root) {

		super();
		this.content = root.getContent();
		String containerId = MediaStoreContent.ID.appendRandom(root);

		setId(containerId);
		setParentID(root.getId());
		setTitle("\u037c\u01ac");
		setCreator("System");
		setClazz(MediaStoreContent.CLASS_CONTAINER);
		setRestricted(true);
		setSearchable(false);
		setWriteStatus(WriteStatus.NOT_WRITABLE);
		// The child count is 1 because the only child is the AllPhotosContainer added next, which
		// getAllPhotosContainer expects at index 0.
		setChildCount(1);

		addContainer(new AllPhotosContainer(this));
	}

	public MediaStoreContent getContent() {
		return content;
	}

	protected URLBuilder getUrlBuilder() {
		return content.getUrlBuilder();
	}

	public AllPhotosContainer getAllPhotosContainer() {
		return (AllPhotosContainer) getContainers().get(0);
	}

	private boolean checkCursor(Cursor cursor) {

		// A row with a zero id, no MIME type (index 6) or no file path (index 7) is rejected, with
		// indexes following MediaStorePhoto.PROJECTION.
		if (cursor.getLong(0) == 0 || cursor.getString(6) == null
				|| cursor.getString(7) == null) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Update Photo
	 */
	public void update(ContentResolver contentResolver, Uri uri) {

		boolean isFirst = false;
		// An empty shared folder cache marks the first load; PhotosFolderCache.clear makes the
		// next update count as a first load again.
		if (PhotosFolderCache.getInstance().getFolderList().size() == 0) {
			isFirst = true;
		}
		boolean hasNewImage = false;

		Cursor cursor = contentResolver.query(uri, MediaStorePhoto.PROJECTION, null,
				null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
		if (cursor != null) {
			if (cursor == null || cursor.moveToFirst()) {
				AllPhotosContainer allPhotoContainer = getAllPhotosContainer();
				List<Long> identifiers = new ArrayList<Long>();
				do {
					boolean check = checkCursor(cursor);
					if (!check) {
						Log.d("test", "=====>check error,can't show");
						// Inside a do-while, continue jumps to the moveToNext condition, so the
						// loop still advances past the rejected row.
						continue;
					}
					try {
						String dataPath = cursor.getString(7);
						if (MediaStoreFilter.photoFilter(dataPath)) {
							Long imageID = cursor.getLong(0);
							Uri itemUri = ContentUris.withAppendedId(uri, imageID);
							String itemUriString = itemUri.toString();
							MediaStorePhoto photo = null;
							// On a first load every passing row is treated as new, so the lookup
							// and the id collection are both skipped.
							if (!isFirst) {
								photo = allPhotoContainer.getItem(imageID);
								identifiers.add(cursor.getLong(0));
							}
							if (photo == null) {
								String letterId = MediaStoreContent.ID.appendRandom(allPhotoContainer);
								photo = new MediaStorePhoto(cursor, itemUri,
										allPhotoContainer.getId(), letterId,
										getUrlBuilder());
								allPhotoContainer.addItem(imageID, photo);
								content.saveMediaUri(itemUriString, letterId);
								content.saveMediaData(dataPath, itemUriString);
								PhotosFolderCache.getInstance().put(photo,
										!isFirst);
								hasNewImage = true;
							} else {
								if (itemUri != null
										&& !itemUri.equals(photo
												.getMediaStoreUri())) {
									// The rebuilt photo keeps its position, id and parent in the
									// child container.
									allPhotoContainer.getItems()
									.set(allPhotoContainer.getItems().indexOf(photo),
											new MediaStorePhoto(cursor, itemUri,
													photo.getParentID(),
													photo.getId(), getUrlBuilder()));
									if (itemUri != null) {
										content.saveMediaUri(itemUri.toString(), photo.getId());
									}
									if (dataPath != null) {
										content.saveMediaData(dataPath, itemUri.toString());
									}
								}
							}
						}
					} catch (Exception e) {
						Log.d("test", "Updated Photos error:" + e.getMessage());
					}
				} while (cursor.moveToNext());

				if (!isFirst) {
					// Skipped rows add no id, so photos whose rows now fail the checks or the
					// filter are removed here.
					hasNewImage |= allPhotoContainer.removeItemsNotIn(identifiers);
				}

				allPhotoContainer.setChildCount(allPhotoContainer.getItems()
						.size());
				// Folders are re-sorted by name after every update, including the first.
				PhotosFolderCache.getInstance().sort();
				if (!isFirst && hasNewImage) {
					MediaStoreChangeListenerManager.getInstance()
							.notifyImageMediaStoreChanged();
				}

			}
			cursor.close();
		}
	}

}
