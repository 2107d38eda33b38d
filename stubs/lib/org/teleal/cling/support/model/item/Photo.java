// Stand-in for Cling 1.x org.teleal.cling.support.model.item.Photo (item class object.item.imageItem.photo, with
// album and date).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class Photo extends Item {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.imageItem.photo");

    public Photo() {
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
