// Stand-in for Cling 1.x org.teleal.cling.support.model.item.Item (a DIDL item, class object.item).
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
}
