/*
 * Declares the ringtone UPnP service for Cling: set, read or delete ringtones by URI and type, and
 * list them in pages. Single-output actions send their returned String as Result. getRingtoneList
 * returns a RingtoneResult whose inherited getters fill Result, NumberReturned and TotalMatches.
 * Each body here answers with an empty string or null.
 */
package com.priravel.truedroid.support;

import com.priravel.truedroid.server.TrueDroidUPnPService;
import com.priravel.truedroid.support.model.RingtoneResult;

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
 * Ringtones. RingtoneType is a RingtoneManager type (1 ringtone, 2 notification, 4 alarm) as ui4.
 */
@UpnpService(serviceId = @UpnpServiceId("X_SM_RingtoneService"), serviceType = @UpnpServiceType(value = "X_SM_RingtoneService", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_RingtoneUri", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_RingtoneType", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Index", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Count", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string")
        }
)
public class AbstractRingtoneService extends TrueDroidUPnPService {

    // Pairs a URI string with a ui4 RingtoneType. The type arrives as UnsignedIntegerFourBytes, so
    // getValue().intValue() yields the int form, for example 2 for a notification sound.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String setRingtone(@UpnpInputArgument(name = "RingtoneUri", stateVariable = "A_ARG_TYPE_RingtoneUri") String ringtoneUri,
                              @UpnpInputArgument(name = "RingtoneType", stateVariable = "A_ARG_TYPE_RingtoneType") UnsignedIntegerFourBytes ringtoneType,
                              RemoteClientInfo info) throws ActionException { return "";}

    // Takes only RingtoneType and no URI, so the Result string answers for that one type.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getRingtone(@UpnpInputArgument(name = "RingtoneType", stateVariable = "A_ARG_TYPE_RingtoneType") UnsignedIntegerFourBytes ringtoneType,
                              RemoteClientInfo info) throws ActionException { return "";}

    // Addresses the ringtone by URI alone, with no RingtoneType, through the same
    // A_ARG_TYPE_RingtoneUri variable that setRingtone uses.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteRingtone(@UpnpInputArgument(name = "RingtoneUri", stateVariable = "A_ARG_TYPE_RingtoneUri") String ringtoneUri,
                                 RemoteClientInfo info) throws ActionException { return "";}

    // Has no RingtoneType input, so a caller cannot ask for a single type through this action.
    // Paging uses the ui4 A_ARG_TYPE_Index and A_ARG_TYPE_Count variables.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public RingtoneResult getRingtoneList(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                          @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                          RemoteClientInfo info) throws ActionException { return null;}
}
