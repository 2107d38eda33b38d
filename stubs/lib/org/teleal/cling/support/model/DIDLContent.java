// Stand-in for Cling 1.x org.teleal.cling.support.model.DIDLContent (the top-level containers and items of a
// DIDL-Lite document; live lists).
package org.teleal.cling.support.model;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

public class DIDLContent {

    protected final List<Container> containers = new ArrayList<Container>();
    protected final List<Item> items = new ArrayList<Item>();

    public void addContainer(Container container) {
        containers.add(container);
    }

    public List<Container> getContainers() {
        return containers;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public List<Item> getItems() {
        return items;
    }

    public long getCount() {
        return containers.size() + items.size();
    }
}
