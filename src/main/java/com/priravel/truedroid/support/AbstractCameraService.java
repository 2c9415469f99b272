/*
 * Declares the X_SM_CameraService UPnP service, version 1, which Cling builds from the class
 * annotations and annotated methods. Three non-evented state variables, typed int, boolean and
 * string, give every action argument its UPnP data type. Each action method takes a
 * RemoteClientInfo that Cling fills with the calling client's details, and in this class each
 * method returns an empty string, false or 0 without doing other work.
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

/**
 * With sendEvents set to false, these A_ARG_TYPE variables are never sent as event notifications;
 * they only type action arguments. Renaming one means updating every argument that names it in
 * stateVariable.
 */
@UpnpService(serviceId = @UpnpServiceId("X_SM_CameraService"), serviceType = @UpnpServiceType(value = "X_SM_CameraService", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_ZoomLevel", sendEvents = false, datatype = "int"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Boolean", sendEvents = false, datatype = "boolean"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string")
        }
)


public class AbstractCameraService extends TrueDroidUPnPService {

    // The camera actions up to setCameraZoomLevel take no input arguments. RemoteClientInfo is
    // injected by Cling rather than read from the request, and the single Result output is typed
    // string through A_ARG_TYPE_Result.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String startCamera(RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String stopCamera(RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String switchCamera(RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String takePicture(RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = { @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String rotateCameraDisplayOrientation(RemoteClientInfo info) throws ActionException { return "";}

    // ZoomLevel is the only input in this service; it is typed by the int-typed
    // A_ARG_TYPE_ZoomLevel and reaches the method as a Java int.
    @UpnpAction(out = { @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String setCameraZoomLevel(@UpnpInputArgument(name = "ZoomLevel", stateVariable = "A_ARG_TYPE_ZoomLevel") int zoomLevel,
                                     RemoteClientInfo info) throws ActionException { return "";}

    // This output argument sets no stateVariable attribute and takes its name from the boolean
    // state variable, so callers read the answer under A_ARG_TYPE_Boolean rather than Result.
    @UpnpAction(out = { @UpnpOutputArgument(name = "A_ARG_TYPE_Boolean")
    })
    public boolean isFrontCamera(RemoteClientInfo info) throws ActionException { return false;}

    // The camera count goes out under the name of A_ARG_TYPE_ZoomLevel, the only int variable
    // declared. Changing that variable's datatype would also change this output's type.
    @UpnpAction(out = { @UpnpOutputArgument(name = "A_ARG_TYPE_ZoomLevel")
    })
    public int getTotalCameraNumber(RemoteClientInfo info) throws ActionException { return 0;}

    // The folder and latest-picture queries both return their answer as one string Result.
    @UpnpAction(out = { @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getDefaultCameraFolder(RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = { @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getLatestCapturedPicture(RemoteClientInfo info) throws ActionException { return "";}

}
