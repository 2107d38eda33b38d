/*
 * Declares the six album fields it reads from JSON. The small and large cover URLs are parsed and
 * serialized but have no getter here.
 */
package com.ixbelia.ximalaya.api.parser;

/**
 * Album record.
 */
public class XmlyAlbumInfo extends XmlyRecord {

    public XmlyAlbumInfo() {
        super("id", "album_title", "album_intro", "cover_url_small", "cover_url_middle", "cover_url_large");
    }

    public String getID() { return get("id"); }
    public String getName() { return get("album_title"); }
    public String getAlbumIntro() { return get("album_intro"); }
    public String getMiddleCoverUrl() { return get("cover_url_middle"); }
}
