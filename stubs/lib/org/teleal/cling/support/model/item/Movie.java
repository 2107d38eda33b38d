// Stand-in for Cling 1.x org.teleal.cling.support.model.item.Movie (item class object.item.videoItem.movie).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class Movie extends Item {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.videoItem.movie");

    public Movie() {
        super(CLASS);
    }
}
