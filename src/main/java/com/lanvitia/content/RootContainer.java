/*
 * Builds the top of a content directory tree: a read-only, non-searchable root with ID 0 and
 * parent -1 that holds audio, video and photo containers. The typed getters rely on the
 * constructor's insertion order and cast positions 0, 1 and 2.
 */
package com.lanvitia.content;

import com.lanvitia.content.audios.AudiosContainer;
import com.lanvitia.content.photos.PhotosContainer;
import com.lanvitia.content.videos.VideosContainer;

import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;

public class RootContainer extends Container {

    protected final MediaStoreContent content;

    public RootContainer(MediaStoreContent content) {
        this.content = content;

        setId("0");
        setParentID("-1");
        setTitle("Root");
        setCreator("System");
        setClazz(MediaStoreContent.CLASS_CONTAINER);
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);

        // Declared count matches the three addContainer calls below, so a change to one needs a
        // change to the other.
        final int childCount = 3;
        setChildCount(childCount);

        // This order fixes the indices that the typed getters below cast.
        addContainer(new AudiosContainer(this));
        addContainer(new VideosContainer(this));
        addContainer(new PhotosContainer(this));
    }

    public MediaStoreContent getContent() {
        return content;
    }

    public AudiosContainer getAudiosContainer() {
        return (AudiosContainer) getContainers().get(0);
    }

    public VideosContainer getVideosContainer() {
        return (VideosContainer) getContainers().get(1);
    }

    public PhotosContainer getPhotosContainer() {
        return (PhotosContainer) getContainers().get(2);
    }

}
