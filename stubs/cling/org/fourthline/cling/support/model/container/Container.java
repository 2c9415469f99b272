// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

public class Container extends DIDLObject {

    private final Integer mChildCount;

    public Container(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
                     Integer childCount) {
        super(id, parentID, title, creator, clazz);
        mChildCount = childCount;
    }

    public Integer getChildCount() {
        return mChildCount;
    }
}
