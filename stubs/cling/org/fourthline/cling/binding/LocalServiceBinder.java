// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.binding;

import org.fourthline.cling.model.meta.LocalService;

public interface LocalServiceBinder {
    <T> LocalService<T> read(Class<T> clazz);
}
