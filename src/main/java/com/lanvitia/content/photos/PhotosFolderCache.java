/*
 * Groups photos into folders keyed by media-store bucket id, shared through one lazily created
 * instance. A map gives lookup by bucket id, while a parallel list holds the same folder objects
 * for getFolderList and sort. put and clear change both structures together.
 */
package com.lanvitia.content.photos;

import com.lanvitia.content.PictureFolderInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotosFolderCache {

	private static PhotosFolderCache mInstance = null;
	private List<PictureFolderInfo> mPictureFolders = new ArrayList<PictureFolderInfo>();
	private Map<String, PictureFolderInfo> mPictureFolderMap = new HashMap<String, PictureFolderInfo>();

	private PhotosFolderCache() {
	};

	public static PhotosFolderCache getInstance() {
		if (mInstance == null) {
			mInstance = new PhotosFolderCache();
		}
		return mInstance;
	}

	public void clear() {
		mPictureFolderMap.clear();
		mPictureFolders.clear();
	}

	public List<PictureFolderInfo> getFolderList() {
		// The live list is returned, so callers see later puts and sorts.
		return mPictureFolders;
	}

	public void remove(MediaStorePhoto photo) {
		if (photo != null) {
			String bucketID = photo.getBucketID();
			PictureFolderInfo pi = mPictureFolderMap.get(bucketID);
			if (pi != null) {
				// Only the photo is removed; its folder stays in the cache even when it is left
				// empty.
				pi.mMediaList.remove(photo);
			}
		}
	}

	public void put(MediaStorePhoto photo, boolean insertfirst) {
		if (photo != null) {
			String bucketID = photo.getBucketID();
			PictureFolderInfo pi = mPictureFolderMap.get(bucketID);
			if (pi != null) {
				pi.addMediaInfo(photo, insertfirst);
			} else {
				// A new folder is named after the photo's album, which MediaStorePhoto fills from
				// the bucket display name.
				String folderName = photo.getAlbum();
				pi = new PictureFolderInfo();
				pi.setFolderName(folderName);
				pi.setBucketID(bucketID);
				pi.addMediaInfo(photo, insertfirst);
				mPictureFolderMap.put(bucketID, pi);
				mPictureFolders.add(pi);
			}
		}
	}

	public void sort() {
		if (mPictureFolders.size() > 0) {
			FolderComparator comparator = new FolderComparator();
			Collections.sort(mPictureFolders, comparator);
		}
	}

	private class FolderComparator implements Comparator<PictureFolderInfo> {

		@Override
		public int compare(PictureFolderInfo lhs, PictureFolderInfo rhs) {
			// String.compareTo orders by char code, so "Camera" sorts before "camera" and "Zoo"
			// before "apple".
			return lhs.mFolderName.compareTo(rhs.mFolderName);
		}

	}
}
