// Stand-in for Cling 1.x org.teleal.cling.support.model.item.MusicTrack (item class
// object.item.audioItem.musicTrack).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class MusicTrack extends Item {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.musicTrack");

    public MusicTrack() {
        super(CLASS);
    }
}
