/*
 * Declares the contact UPnP service for the Cling annotation binder. The state variables fix each
 * argument's wire datatype, and each @UpnpAction method becomes a remote action whose name Cling
 * derives from the method name, so renaming a method renames the action. Single-output actions
 * send their returned String as Result. Paged and positioned actions return a ContactGroupResult
 * or ContactResult, and Cling calls the named getters on it to fill Result, NumberReturned,
 * TotalMatches and Position. The RemoteClientInfo parameter is no wire argument; Cling supplies it
 * with details of the calling client. Each action body here answers with an empty string, null or
 * -1.
 */
package com.priravel.truedroid.support;

import com.priravel.truedroid.server.TrueDroidUPnPService;
import com.priravel.truedroid.support.model.AccountResult;
import com.priravel.truedroid.support.model.ContactGroupResult;
import com.priravel.truedroid.support.model.ContactResult;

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
 * Contacts and groups travel as TrueDroidParser XML strings; ids, indexes and counts are ui4, the
 * avatar is bin.base64 and positions are i4 (-1 for not found).
 */
@UpnpService(serviceId = @UpnpServiceId("X_SM_ContactService"), serviceType = @UpnpServiceType(value = "X_SM_ContactService", version = 1))
@UpnpStateVariables(
        value = {
            @UpnpStateVariable(name = "A_ARG_TYPE_GroupName", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_GroupId", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Contact", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_ContactId", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_LookupKey", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_LookupKeys", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_PhoneNumber", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Account", sendEvents = false, datatype = "string"),
            @UpnpStateVariable(name = "A_ARG_TYPE_AvatarData", sendEvents = false, datatype = "bin.base64"),
            @UpnpStateVariable(name = "A_ARG_TYPE_LoadDetails", sendEvents = false, datatype = "i4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Position", sendEvents = false, datatype = "i4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Index", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Count", sendEvents = false, datatype = "ui4"),
            @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string")
        }
)
public class AbstractContactService extends TrueDroidUPnPService {

    // GroupName arrives as a plain string. Result is the only output and has no getterName, so the
    // returned String is sent as it stands.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String addGroup(@UpnpInputArgument(name = "GroupName", stateVariable = "A_ARG_TYPE_GroupName") String groupName,
                           RemoteClientInfo info) throws ActionException { return "";}

    // GroupId is ui4, so Cling hands it over as UnsignedIntegerFourBytes, and a value that does
    // not fit ui4 fails conversion before this method is called. Use getValue() to read it as a
    // long.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteGroup(@UpnpInputArgument(name = "GroupId", stateVariable = "A_ARG_TYPE_GroupId") UnsignedIntegerFourBytes groupId,
                              RemoteClientInfo info) throws ActionException { return "";}

    // The wire inputs are GroupId then GroupName, in the declared order. Both reuse the state
    // variables of addGroup and deleteGroup, so changing a datatype in the list above changes all
    // three actions at once.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String updateGroup(@UpnpInputArgument(name = "GroupId", stateVariable = "A_ARG_TYPE_GroupId") UnsignedIntegerFourBytes groupId,
                              @UpnpInputArgument(name = "GroupName", stateVariable = "A_ARG_TYPE_GroupName") String groupName,
                              RemoteClientInfo info) throws ActionException { return "";}

    // StartingIndex and RequestedCount frame the page. Cling fills the three outputs by calling
    // getResult, getCount and getTotalMatches on the returned object, so any returned type must
    // keep those getter names. NumberReturned and TotalMatches both bind to A_ARG_TYPE_Count and
    // are therefore both ui4.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public ContactGroupResult getContactGroup(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                              @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                              RemoteClientInfo info) throws ActionException { return null;}

    // Returns AccountResult, a subtype of ContactGroupResult, so its three outputs are filled by
    // the inherited getters. The paging inputs and the output bindings are the same as in
    // getContactGroup.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches")
    })
    public AccountResult getContactAccount(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                           @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                           RemoteClientInfo info) throws ActionException { return null;}

    // Position is the new contact's 1-based place among all contacts sorted by display name.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "Position", stateVariable = "A_ARG_TYPE_Position", getterName = "getPosition")
    })
    public ContactResult addContact(@UpnpInputArgument(name = "Contact", stateVariable = "A_ARG_TYPE_Contact") String contact,
                                    RemoteClientInfo info) throws ActionException { return null;}

    // Addresses a contact by its LookupKey string, not by the ui4 ContactId that the avatar and
    // by-id actions take.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteContact(@UpnpInputArgument(name = "LookupKey", stateVariable = "A_ARG_TYPE_LookupKey") String lookupKey,
                                RemoteClientInfo info) throws ActionException { return "";}

    // LookupKeys is one string state variable, so a batch of keys travels packed into a single
    // argument. This declaration does not fix how the keys are separated.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String deleteContacts(@UpnpInputArgument(name = "LookupKeys", stateVariable = "A_ARG_TYPE_LookupKeys") String lookupKeys,
                                 RemoteClientInfo info) throws ActionException { return "";}

    // Result binds to A_ARG_TYPE_Position, an i4, not to A_ARG_TYPE_Result, which is why the
    // method returns int. OldContact and NewContact share A_ARG_TYPE_Contact, so both carry the
    // same contact string format.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Position")
    })
    public int updateContact(@UpnpInputArgument(name = "OldContact", stateVariable = "A_ARG_TYPE_Contact") String oldContact,
                             @UpnpInputArgument(name = "NewContact", stateVariable = "A_ARG_TYPE_Contact") String newContact,
                             RemoteClientInfo info) throws ActionException { return -1;}

    // Empty data removes the avatar; the result is the photo URL, or "" when there is none.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String setContactAvatarData(@UpnpInputArgument(name = "ContactId", stateVariable = "A_ARG_TYPE_ContactId") UnsignedIntegerFourBytes contactId,
                                       @UpnpInputArgument(name = "AvatarData", stateVariable = "A_ARG_TYPE_AvatarData") byte[] avatarData,
                                       RemoteClientInfo info) throws ActionException { return "";}

    // Takes the ui4 ContactId and answers with a single Result string, without the paging or
    // Position outputs.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getContactByContactId(@UpnpInputArgument(name = "ContactId", stateVariable = "A_ARG_TYPE_ContactId") UnsignedIntegerFourBytes contactId,
                                        RemoteClientInfo info) throws ActionException { return "";}

    // PhoneNumber is declared as a string, so the number reaches the method exactly as the client
    // sent it, with no conversion by the binder.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getContactByPhoneNumber(@UpnpInputArgument(name = "PhoneNumber", stateVariable = "A_ARG_TYPE_PhoneNumber") String phoneNumber,
                                          RemoteClientInfo info) throws ActionException { return "";}

    // Single-string lookup like getContactByContactId, but keyed by LookupKey.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result")
    })
    public String getContactByLookupKey(@UpnpInputArgument(name = "LookupKey", stateVariable = "A_ARG_TYPE_LookupKey") String lookupKey,
                                        RemoteClientInfo info) throws ActionException { return "";}

    // Takes no StartingIndex or RequestedCount, so the caller cannot ask for a page window. It
    // still returns the four ContactResult outputs, Position included, through the named getters.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "Position", stateVariable = "A_ARG_TYPE_Position", getterName = "getPosition")
    })
    public ContactResult getContactByAccount(@UpnpInputArgument(name = "Account", stateVariable = "A_ARG_TYPE_Account") String account,
                                             RemoteClientInfo info) throws ActionException { return null;}

    // ContactLoadDetails 1 loads every data kind; any other value loads groups (and, for one
    // group, phones) only. A GroupId of 0 lists all contacts.
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "Position", stateVariable = "A_ARG_TYPE_Position", getterName = "getPosition")
    })
    public ContactResult getContactByGroup(@UpnpInputArgument(name = "GroupId", stateVariable = "A_ARG_TYPE_GroupId") UnsignedIntegerFourBytes groupId,
                                           @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                                           @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                                           @UpnpInputArgument(name = "ContactLoadDetails", stateVariable = "A_ARG_TYPE_LoadDetails") int contactLoadDetails,
                                           RemoteClientInfo info) throws ActionException { return null;}
}
