// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.connectionmanager;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpOutputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;
import org.fourthline.cling.support.model.ProtocolInfo;

/** The UPnP ConnectionManager:1 service of a media server: it only sources, so its sink list is empty. */
@UpnpService(serviceId = @UpnpServiceId("ConnectionManager"), serviceType = @UpnpServiceType(value = "ConnectionManager", version = 1))
@UpnpStateVariables({
        @UpnpStateVariable(name = "SourceProtocolInfo", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "SinkProtocolInfo", sendEvents = false, datatype = "string")
})
public class ConnectionManagerService {

    private final String mSourceProtocolInfo;

    public ConnectionManagerService(ProtocolInfo... sourceProtocolInfo) {
        StringBuilder csv = new StringBuilder();
        for (ProtocolInfo info : sourceProtocolInfo) {
            csv.append(csv.length() == 0 ? "" : ",").append(info);
        }
        mSourceProtocolInfo = csv.toString();
    }

    /** The outputs are read off this service's own getters. */
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Source", stateVariable = "SourceProtocolInfo", getterName = "getSourceProtocolInfo"),
            @UpnpOutputArgument(name = "Sink", stateVariable = "SinkProtocolInfo", getterName = "getSinkProtocolInfo")
    })
    public ConnectionManagerService getProtocolInfo() {
        // GetProtocolInfo is this stub's only action; Cling's ConnectionManagerService also
        // answers GetCurrentConnectionIDs and GetCurrentConnectionInfo.
        return this;
    }

    public String getSourceProtocolInfo() {
        return mSourceProtocolInfo;
    }

    public String getSinkProtocolInfo() {
        return "";
    }
}
