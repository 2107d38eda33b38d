/*
 * Holds the media items of one picture folder together with its bucket ID and display name. Items
 * can be added at either end. The folder path is taken from the first item, which must be a
 * MediaStorePhoto, and an empty folder gives an empty path.
 */
package com.lanvitia.content;

import com.lanvitia.content.photos.MediaStorePhoto;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.item.Item;

public class PictureFolderInfo {
    public String mFolderName = null;
    public String mBucketID = null;
    public ArrayList<Item> mMediaList = new ArrayList<>();

    public PictureFolderInfo() {
        mFolderName = null;
        mBucketID = null;
        mMediaList = new ArrayList<>();
    }

    public void setFolderName(String folder_name) {
        mFolderName = folder_name;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setBucketID(String bucket_id) {
        mBucketID = bucket_id;
    }

    public String getBucketID() {
        return mBucketID;
    }

    public void clearMediaInfoList() {
        mMediaList.clear();
    }

    public List<Item> getMediaList() {
        return mMediaList;
    }

    /**
     * Inserting at the head also changes which item getPath and isDCIMFolder read.
     */
    public void addMediaInfo(Item media_info, boolean toHead) {
        if (toHead)
            mMediaList.add(0, media_info);
        else
            mMediaList.add(media_info);
    }

    /**
     * Replaces an existing slot, so the index must be below getMediaCount().
     */
    public void setMediaInfo(int index, Item media_info) {
        mMediaList.set(index, media_info);
    }

    public Item getMediaInfo(int i) {
        return mMediaList.get(i);
    }

    public int getMediaCount() {
        return mMediaList.size();
    }

    public String getPath() {
        return mMediaList.size() > 0 ? ((MediaStorePhoto) mMediaList.get(0)).getMediaData() : "";
    }

    /**
     * Substring match on the first item's path, so DCIM appearing anywhere in the path counts.
     */
    public boolean isDCIMFolder() {
        return getPath().contains("DCIM");
    }
}
