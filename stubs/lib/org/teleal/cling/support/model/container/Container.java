// Stand-in for Cling 1.x org.teleal.cling.support.model.container.Container (a DIDL container with live lists of
// child containers and items).
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

public class Container extends DIDLObject {

    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container");

    protected Integer childCount;
    protected boolean searchable;
    protected final List<Container> containers = new ArrayList<Container>();
    protected final List<Item> items = new ArrayList<Item>();

    public Container() {
        this(CLASS);
    }

    protected Container(DIDLObject.Class clazz) {
        super(clazz);
    }

    public Integer getChildCount() {
        return childCount;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public void addContainer(Container container) {
        containers.add(container);
    }

    public List<Item> getItems() {
        return items;
    }

    public void addItem(Item item) {
        items.add(item);
    }
}
