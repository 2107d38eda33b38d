// Stand-in for Cling 1.x org.teleal.cling.support.model.item.Item (a DIDL item, class object.item; the album and date that
// MusicTrack and Photo carry are kept here for both).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class Item extends DIDLObject {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item");

    public Item() {
        this(CLASS);
    }

    protected Item(DIDLObject.Class clazz) {
        super(clazz);
    }

    public String getAlbum() {
        return getProperty("upnp:album");
    }

    /**
     * Like setDate, returns void; Cling's MusicTrack and Photo setters return the object itself.
     */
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
