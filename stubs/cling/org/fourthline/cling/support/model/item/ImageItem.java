// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class ImageItem extends Item {

    public static final Class CLASS = new Class("object.item.imageItem");

    public ImageItem() {
        super(CLASS);
    }

    public ImageItem(Item other) {
        super(other);
    }

    public ImageItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, CLASS, resources);
    }
}
