// Stand-in for Cling 1.x org.teleal.cling.support.model.container.MusicAlbum (container class
// object.container.album.musicAlbum).
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;

public class MusicAlbum extends Container {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.album.musicAlbum");

    public MusicAlbum() {
        super(CLASS);
    }
}
