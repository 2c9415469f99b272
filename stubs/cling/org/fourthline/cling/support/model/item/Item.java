// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model.item;

import java.util.Arrays;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

public class Item extends DIDLObject {

    protected Item(DIDLObject.Class clazz) {
        super(clazz);
    }

    public Item(Item other) {
        super(other);
    }

    public Item(String id, String parentID, String title, String creator, DIDLObject.Class clazz, Res... resources) {
        super(id, parentID, title, creator, clazz);
        getResources().addAll(Arrays.asList(resources));
    }
}
