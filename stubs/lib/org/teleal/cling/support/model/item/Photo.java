// Stand-in for Cling 1.x org.teleal.cling.support.model.item.Photo (item class object.item.imageItem.photo).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class Photo extends Item {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.imageItem.photo");

    public Photo() {
        super(CLASS);
    }
}
