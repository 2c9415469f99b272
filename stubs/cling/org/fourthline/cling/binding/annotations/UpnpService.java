// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpnpService {
    UpnpServiceId serviceId();

    UpnpServiceType serviceType();
}
