// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/** The objects of one DIDL-Lite document; containers are written before items. */
public class DIDLContent {

    private final List<Container> mContainers = new ArrayList<Container>();
    private final List<Item> mItems = new ArrayList<Item>();

    public void addContainer(Container container) {
        mContainers.add(container);
    }

    public List<Container> getContainers() {
        return mContainers;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public List<Item> getItems() {
        return mItems;
    }
}
