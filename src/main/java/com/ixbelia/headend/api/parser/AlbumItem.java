/*
 * An immutable holder of one title, created by MusicParser.parseAlbumData and read back through
 * getTitle.
 */
package com.ixbelia.headend.api.parser;

/**
 * One song-list tag of /get/gedantag, shown in its tag group.
 */
public class AlbumItem {
    private String title;

    public AlbumItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
