/*
 * Declares the installed-apps UPnP service for Cling. The state variables fix the argument
 * datatypes, and each @UpnpAction method is exposed as a remote action. Single-result actions send
 * their returned String as Result. getAppInfo returns an AppInfoResult whose inherited getters
 * fill Result, NumberReturned and TotalMatches. Each body here answers with an empty string or
 * null.
 */
package com.priravel.truedroid.support;

import com.priravel.truedroid.server.TrueDroidUPnPService;
import com.priravel.truedroid.support.model.AppInfoResult;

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
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Installed apps: list them paged, start their install or uninstall, name the upload folder.
 */
@UpnpService(serviceId = @UpnpServiceId("X_SM_PhoneAppService"), serviceType = @UpnpServiceType(value = "X_SM_PhoneAppService", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_PackageName", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_ApkPath", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Index", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Count", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string")
        }
)
public class AbstractPhoneAppService extends TrueDroidUPnPService {

    // Takes the package name as a plain string. Result is the only output, so the outcome reaches
    // the caller solely through that string.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String uninstall(@UpnpInputArgument(name = "PackageName", stateVariable = "A_ARG_TYPE_PackageName") String packageName,
                            RemoteClientInfo info) throws ActionException { return "";}

    // ApkPath carries a path string, not file bytes, so the package data itself never travels
    // through this action.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String install(@UpnpInputArgument(name = "ApkPath", stateVariable = "A_ARG_TYPE_ApkPath") String apkPath,
                          RemoteClientInfo info) throws ActionException { return "";}

    // StartingIndex and RequestedCount are ui4 and arrive as UnsignedIntegerFourBytes; call
    // getValue() to read them as long. NumberReturned and TotalMatches both bind to
    // A_ARG_TYPE_Count.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public AppInfoResult getAppInfo(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes startingIndex,
                                    @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes requestedCount,
                                    RemoteClientInfo info) throws ActionException { return null;}

    // The only parameter is RemoteClientInfo, which Cling fills in itself, so the action takes no
    // arguments on the wire. Because @UpnpAction sets no name, the method name as written becomes
    // the remote action name.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getUplaodInstalltionFileFolder(RemoteClientInfo info) throws ActionException { return "";}
}
