// Stand-in for Cling 1.x org.teleal.cling.support.model.item.MusicTrack (item class
// object.item.audioItem.musicTrack, with album and date).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class MusicTrack extends Item {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.musicTrack");

    public MusicTrack() {
        super(CLASS);
    }

    public String getAlbum() {
        return getProperty("upnp:album");
    }

    public void setAlbum(String album) {
        setProperty("upnp:album", album);
    }

    public String getDate() {
        return getProperty("dc:date");
    }

    public void setDate(String date) {
        setProperty("dc:date", date);
    }
}
