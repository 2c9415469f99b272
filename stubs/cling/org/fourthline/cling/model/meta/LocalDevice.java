// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.UDADeviceType;

import java.util.HashSet;
import java.util.Set;

public class LocalDevice extends Device {

    private final LocalService[] mServices;

    public LocalDevice(DeviceIdentity identity, UDADeviceType type, DeviceDetails details, Icon[] icons,
                       LocalService[] services) throws ValidationException {
        super(identity, type, details, icons);
        // Service ids name the SCPD and control URLs, so two services cannot share one.
        Set<String> ids = new HashSet<String>();
        for (LocalService service : services) {
            if (!ids.add(service.getServiceIdNamespace() + "/" + service.getServiceId())) {
                throw new ValidationException("Duplicate service id " + service.getServiceId());
            }
        }
        mServices = services;
    }

    public LocalService[] getServices() {
        return mServices;
    }
}
