/*
 * Declares the phone UPnP service for Cling. It has call-control actions with no inputs besides
 * the caller info, and call-log actions that page through entries or act on them by string id.
 * Single-output actions send their returned String as Result. The three log listings return a
 * CallLogResult whose inherited getters fill Result, NumberReturned and TotalMatches. Each body
 * here answers with an empty string or null.
 */
package com.priravel.truedroid.support;

import com.priravel.truedroid.server.TrueDroidUPnPService;
import com.priravel.truedroid.support.model.CallLogResult;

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
 * Calls and the call log. Call log ids travel as strings; an id list is one comma-separated string.
 */
@UpnpService(serviceId = @UpnpServiceId("X_SM_PhoneService"), serviceType = @UpnpServiceType(value = "X_SM_PhoneService", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_PhoneNumber", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Id", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Ids", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Index", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Count", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string")
        }
)
public class AbstractPhoneService extends TrueDroidUPnPService {

    // The number is passed as a plain string, and this declaration applies no format check. Result
    // alone carries the outcome back to the caller.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String startPhoneCall(@UpnpInputArgument(name = "PhoneNumber", stateVariable = "A_ARG_TYPE_PhoneNumber") String phoneNumber,
                                 RemoteClientInfo info) throws ActionException { return "";}

    // The only parameter is RemoteClientInfo, which Cling fills from the request, so clients
    // invoke the action with no arguments.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String stopPhoneCall(RemoteClientInfo info) throws ActionException { return "";}

    // Another action with no arguments. The supplied client info lets the method see which remote
    // client made the request.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String answerIncomingCall(RemoteClientInfo info) throws ActionException { return "";}

    // Also takes no wire arguments. Result is the only channel through which the outcome reaches
    // the caller.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String rejectIncomingCall(RemoteClientInfo info) throws ActionException { return "";}

    // Every state variable of this service has sendEvents false, so nothing is evented. A client
    // learns the phone state only by calling this action and reading the Result string.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getPhoneState(RemoteClientInfo info) throws ActionException { return "";}

    // Paged as getConversation of the SMS service: Result, NumberReturned and TotalMatches.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public CallLogResult getPhoneCallLog(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                         @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                         RemoteClientInfo info) throws ActionException { return null;}

    // Uses the same paging inputs and output bindings as getPhoneCallLog, on the same state
    // variables. A datatype change to A_ARG_TYPE_Index or A_ARG_TYPE_Count therefore alters both
    // actions.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public CallLogResult getMissingPhoneCallLog(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                                @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                                RemoteClientInfo info) throws ActionException { return null;}

    // Takes a single string Id instead of a page window, yet still returns the three paged outputs
    // through the getters of CallLogResult.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public CallLogResult refreshCallLog(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_Id") String id,
                                        RemoteClientInfo info) throws ActionException { return null;}

    // Takes one id as a string and answers with Result only; deleteCallLogs is the form for
    // several ids.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteCallLog(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_Id") String id,
                                RemoteClientInfo info) throws ActionException { return "";}

    // Ids is its own state variable, separate from Id even though both are strings, so the batch
    // form keeps a distinct argument type in the service description.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteCallLogs(@UpnpInputArgument(name = "Ids", stateVariable = "A_ARG_TYPE_Ids") String ids,
                                 RemoteClientInfo info) throws ActionException { return "";}

    // Shares the single-Id variable with deleteCallLog and refreshCallLog, and answers only with
    // Result.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String markCallLogAsRead(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_Id") String id,
                                    RemoteClientInfo info) throws ActionException { return "";}
}
