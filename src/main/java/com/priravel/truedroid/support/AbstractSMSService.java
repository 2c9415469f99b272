/*
 * Declares the X_SM_SMSService UPnP service, version 1, for sending, deleting, counting and
 * listing text messages and conversations through Cling's annotation binding. Eight non-evented
 * state variables type the arguments; ui4 values map to UnsignedIntegerFourBytes and the rest are
 * strings. Single-item actions take a ui4 ThreadId or MessageId, and batch actions take every ID
 * in one string. The two paged queries take StartingIndex and RequestedCount and return an object
 * whose getters fill three output arguments. In this class each method returns an empty string,
 * zero or null without further work.
 */
package com.priravel.truedroid.support;

import com.priravel.truedroid.server.TrueDroidUPnPService;
import com.priravel.truedroid.support.model.SMSConversationResult;
import com.priravel.truedroid.support.model.SMSMessageResult;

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
 * ui4 is the UPnP unsigned 32-bit type, ranging from 0 to 4294967295, which is beyond Java int.
 * That is why ThreadId, MessageId, Index and Count parameters are UnsignedIntegerFourBytes rather
 * than int.
 */
@UpnpService(serviceId = @UpnpServiceId("X_SM_SMSService"), serviceType = @UpnpServiceType(value = "X_SM_SMSService", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_TextMessage", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Address", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_ThreadId", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_MessageId", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_MessageIds", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Index", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Count", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string")

        }
)
public class AbstractSMSService extends TrueDroidUPnPService {

    // Address and TextMessage are both plain strings with no length or format limit declared at
    // the UPnP level.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String sendMessage(@UpnpInputArgument(name = "Address", stateVariable = "A_ARG_TYPE_Address") String address,
                              @UpnpInputArgument(name = "TextMessage", stateVariable = "A_ARG_TYPE_TextMessage") String smsMsg,
                              RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = { @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteMessage(@UpnpInputArgument(name = "MessageId", stateVariable = "A_ARG_TYPE_MessageId") UnsignedIntegerFourBytes msgId,
                                RemoteClientInfo info) throws ActionException { return "";}

    // UPnP arguments carry only scalar values, so batch deletion receives all IDs in one string
    // through A_ARG_TYPE_MessageIds; these annotations do not fix a separator format.
    @UpnpAction(out = {@UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteMessages(@UpnpInputArgument(name = "MessageIds", stateVariable = "A_ARG_TYPE_MessageIds") String ids,
                                 RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteConversation(@UpnpInputArgument(name = "ThreadId", stateVariable = "A_ARG_TYPE_ThreadId") UnsignedIntegerFourBytes threadId,
                                     RemoteClientInfo info) throws ActionException { return "";}

    // The ThreadIds input reuses A_ARG_TYPE_MessageIds, so thread and message ID lists share one
    // string type, and changing that variable affects both deleteMessages and deleteConversations.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteConversations(@UpnpInputArgument(name = "ThreadIds", stateVariable = "A_ARG_TYPE_MessageIds") String ids,
                                      RemoteClientInfo info) throws ActionException { return "";}

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String markConversationAsRead(@UpnpInputArgument(name = "ThreadId", stateVariable = "A_ARG_TYPE_ThreadId") UnsignedIntegerFourBytes threadId,
                                     RemoteClientInfo info) throws ActionException { return "";}

    // The count goes out through the ui4 A_ARG_TYPE_Count, so the return type is
    // UnsignedIntegerFourBytes; new UnsignedIntegerFourBytes(0L) gives a count of zero.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Count")
    })
    public UnsignedIntegerFourBytes getUnreadMessageCount(RemoteClientInfo info) throws ActionException { return new UnsignedIntegerFourBytes(0L);}

    // Unlike the paged actions, this action takes one ThreadId with no StartingIndex or
    // RequestedCount and answers with a single string Result.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getConversationById(@UpnpInputArgument(name = "ThreadId", stateVariable = "A_ARG_TYPE_ThreadId") UnsignedIntegerFourBytes threadId,
                                          RemoteClientInfo info) throws ActionException { return null;}

    // With several output arguments, Cling calls the named getter on the returned object for each
    // one: getResult for Result, getCount for NumberReturned and getTotalMatches for TotalMatches.
    // SMSConversationResult must keep all three getters, and both counts are typed ui4 through
    // A_ARG_TYPE_Count.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public SMSConversationResult getConversation(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                                 @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                                 RemoteClientInfo info) throws ActionException { return null;}

    // getMessage adds a ThreadId input in front of the same StartingIndex and RequestedCount pair
    // that getConversation uses. SMSMessageResult must provide the same three getters that these
    // output arguments name.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public SMSMessageResult getMessage(@UpnpInputArgument(name = "ThreadId", stateVariable = "A_ARG_TYPE_ThreadId") UnsignedIntegerFourBytes threadId,
                                 @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                 @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                 RemoteClientInfo info) throws ActionException { return null;}

}
