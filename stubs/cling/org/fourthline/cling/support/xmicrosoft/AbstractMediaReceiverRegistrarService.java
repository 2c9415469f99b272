// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.xmicrosoft;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.binding.annotations.UpnpOutputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;

/** Microsoft's X_MS_MediaReceiverRegistrar:1, which Windows media players ask before browsing. */
@UpnpService(serviceId = @UpnpServiceId(value = "X_MS_MediaReceiverRegistrar", namespace = "microsoft.com"),
        serviceType = @UpnpServiceType(value = "X_MS_MediaReceiverRegistrar", version = 1, namespace = "microsoft.com"))
@UpnpStateVariables({
        // Only the four action-argument types are declared in this stub; Cling's class also keeps
        // evented update-ID state variables, which are absent here.
        @UpnpStateVariable(name = "A_ARG_TYPE_DeviceID", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "int"),
        @UpnpStateVariable(name = "A_ARG_TYPE_RegistrationReqMsg", sendEvents = false, datatype = "bin.base64"),
        @UpnpStateVariable(name = "A_ARG_TYPE_RegistrationRespMsg", sendEvents = false, datatype = "bin.base64")
})
public abstract class AbstractMediaReceiverRegistrarService {

    /** Every device is authorized (1). */
    @UpnpAction(out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result"))
    public int isAuthorized(@UpnpInputArgument(name = "DeviceID", stateVariable = "A_ARG_TYPE_DeviceID") String deviceId) {
        return 1;
    }

    /** Every device is validated (1). */
    @UpnpAction(out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result"))
    public int isValidated(@UpnpInputArgument(name = "DeviceID", stateVariable = "A_ARG_TYPE_DeviceID") String deviceId) {
        return 1;
    }

    // This stub leaves registerDevice abstract, so every subclass must answer it; in Cling's class
    // it is concrete and returns an empty byte array.
    @UpnpAction(out = @UpnpOutputArgument(name = "RegistrationRespMsg", stateVariable = "A_ARG_TYPE_RegistrationRespMsg"))
    public abstract byte[] registerDevice(
            @UpnpInputArgument(name = "RegistrationReqMsg", stateVariable = "A_ARG_TYPE_RegistrationReqMsg") byte[] registrationReqMsg);
}
