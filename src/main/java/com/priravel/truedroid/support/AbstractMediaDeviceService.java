/*
 * Declares the X_SM_MediaDevice UPnP service, version 1, through Cling binding annotations. Three
 * non-evented string state variables type the arguments, and the actions cover reading device
 * information and registering or unregistering a device by ID. In this class each method returns
 * an empty string as Result, and RemoteClientInfo is supplied by Cling for the caller rather than
 * sent in the request.
 */
package com.priravel.truedroid.support;

import com.priravel.truedroid.server.TrueDroidUPnPService;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.binding.annotations.UpnpOutputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;

@UpnpService(serviceId = @UpnpServiceId("X_SM_MediaDevice"), serviceType = @UpnpServiceType(value = "X_SM_MediaDevice", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_DeviceID", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_DeviceInformation", sendEvents = false, datatype = "string")

        }
)
public class AbstractMediaDeviceService extends TrueDroidUPnPService {

    // This action has no inputs, and its information comes back as a plain string Result, not
    // through a structured type.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getDeviceInformation(RemoteClientInfo info)throws ActionException { return "";}

    // registerDevice and unregisterDevice share the DeviceID input typed by A_ARG_TYPE_DeviceID.
    // Both accept any string the client sends, including an empty one, because no format is
    // declared at the UPnP level.
    @UpnpAction(out = {@UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String registerDevice(@UpnpInputArgument(name = "DeviceID", stateVariable = "A_ARG_TYPE_DeviceID")
                            String deviceID, RemoteClientInfo remoteClientInfo) throws ActionException { return "";}

    @UpnpAction(out = {@UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String unregisterDevice(@UpnpInputArgument(name = "DeviceID", stateVariable = "A_ARG_TYPE_DeviceID")
                              String deviceID, RemoteClientInfo remoteClientInfo) throws ActionException { return "";}

}
