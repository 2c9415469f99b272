// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.contentdirectory;

import java.util.List;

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
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.CreateObjectResult;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * The UPnP ContentDirectory:1 service. The wire actions turn their arguments into the Java
 * types of browse, search, createObject and destroyObject, which the subclass implements.
 */
@UpnpService(serviceId = @UpnpServiceId("ContentDirectory"), serviceType = @UpnpServiceType(value = "ContentDirectory", version = 1))
@UpnpStateVariables({
        @UpnpStateVariable(name = "SearchCapabilities", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "SortCapabilities", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_ObjectID", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_Result", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_SearchCriteria", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_BrowseFlag", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_Filter", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_SortCriteria", sendEvents = false, datatype = "string"),
        @UpnpStateVariable(name = "A_ARG_TYPE_Index", sendEvents = false, datatype = "ui4"),
        @UpnpStateVariable(name = "A_ARG_TYPE_Count", sendEvents = false, datatype = "ui4"),
        @UpnpStateVariable(name = "A_ARG_TYPE_UpdateID", sendEvents = false, datatype = "ui4")
})
public abstract class AbstractContentDirectoryService {

    /** The app's session rule; the content directory asks it through checkClientAccess. */
    public interface ClientAccessCheck {
        void checkClientAccess(RemoteClientInfo info) throws ActionException;
    }

    // Cling's AbstractContentDirectoryService has no such hook. The ClientAccessCheck, its static
    // setter and checkClientAccess exist only in this stub. The check is static, so the one that
    // is installed serves every instance.
    private static ClientAccessCheck sClientAccessCheck;

    private final String mSearchCapabilities;
    private final String mSortCapabilities;

    protected AbstractContentDirectoryService(List<String> searchCapabilities, List<String> sortCapabilities) {
        mSearchCapabilities = String.join(",", searchCapabilities);
        mSortCapabilities = String.join(",", sortCapabilities);
    }

    public static void setClientAccessCheck(ClientAccessCheck check) {
        sClientAccessCheck = check;
    }

    /** Throws unless the installed ClientAccessCheck lets the caller in; none installed lets no one in. */
    protected void checkClientAccess(RemoteClientInfo info) throws ActionException {
        // If no check is installed, every call to checkClientAccess fails with ACTION_FAILED.
        if (sClientAccessCheck == null) {
            throw new ActionException(ErrorCode.ACTION_FAILED, "No client access check installed");
        }
        sClientAccessCheck.checkClientAccess(info);
    }

    // Cling's service also has a GetSystemUpdateID action and an evented SystemUpdateID state
    // variable; this stub has neither.
    @UpnpAction(out = @UpnpOutputArgument(name = "SearchCaps", stateVariable = "SearchCapabilities"))
    public String getSearchCapabilities() {
        return mSearchCapabilities;
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "SortCaps", stateVariable = "SortCapabilities"))
    public String getSortCapabilities() {
        return mSortCapabilities;
    }

    @UpnpAction(name = "Browse", out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "UpdateID", stateVariable = "A_ARG_TYPE_UpdateID", getterName = "getContainerUpdateID")
    })
    public BrowseResult browse(@UpnpInputArgument(name = "ObjectID", stateVariable = "A_ARG_TYPE_ObjectID") String objectId,
                               @UpnpInputArgument(name = "BrowseFlag", stateVariable = "A_ARG_TYPE_BrowseFlag") String browseFlag,
                               @UpnpInputArgument(name = "Filter", stateVariable = "A_ARG_TYPE_Filter") String filter,
                               @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                               @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                               @UpnpInputArgument(name = "SortCriteria", stateVariable = "A_ARG_TYPE_SortCriteria") String orderBy,
                               RemoteClientInfo remoteClientInfo) throws ActionException {
        // Cling's wire browse passes an unknown flag on as null and turns a bad SortCriteria into
        // a ContentDirectoryException. This stub throws ARGUMENT_VALUE_INVALID for the flag and
        // does not catch anything from SortCriterion.valueOf.
        BrowseFlag flag = BrowseFlag.valueOrNullOf(browseFlag);
        if (flag == null) {
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "BrowseFlag " + browseFlag);
        }
        return browse(objectId, flag, filter, firstResult.getValue(), maxResults.getValue(),
                SortCriterion.valueOf(orderBy), remoteClientInfo);
    }

    /** A maxResults of 0 asks for all results from firstResult on. */
    public abstract BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                        long maxResults, SortCriterion[] orderby, RemoteClientInfo remoteClientInfo)
            throws ContentDirectoryException;

    @UpnpAction(name = "Search", out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "UpdateID", stateVariable = "A_ARG_TYPE_UpdateID", getterName = "getContainerUpdateID")
    })
    public BrowseResult search(@UpnpInputArgument(name = "ContainerID", stateVariable = "A_ARG_TYPE_ObjectID") String containerId,
                               @UpnpInputArgument(name = "SearchCriteria", stateVariable = "A_ARG_TYPE_SearchCriteria") String searchCriteria,
                               @UpnpInputArgument(name = "Filter", stateVariable = "A_ARG_TYPE_Filter") String filter,
                               @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes firstResult,
                               @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes maxResults,
                               @UpnpInputArgument(name = "SortCriteria", stateVariable = "A_ARG_TYPE_SortCriteria") String orderBy,
                               RemoteClientInfo remoteClientInfo) throws ActionException {
        return search(containerId, searchCriteria, filter, firstResult.getValue(), maxResults.getValue(),
                SortCriterion.valueOf(orderBy), remoteClientInfo);
    }

    public abstract BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
                                        long maxResults, SortCriterion[] orderBy, RemoteClientInfo remoteClientInfo)
            throws ContentDirectoryException;

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "ObjectID", stateVariable = "A_ARG_TYPE_ObjectID", getterName = "getObjectID"),
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult")
    })
    public abstract CreateObjectResult createObject(
            @UpnpInputArgument(name = "ContainerID", stateVariable = "A_ARG_TYPE_ObjectID") String containerId,
            @UpnpInputArgument(name = "Elements", stateVariable = "A_ARG_TYPE_Result") String elements,
            RemoteClientInfo remoteClientInfo) throws ContentDirectoryException;

    @UpnpAction
    public abstract void destroyObject(@UpnpInputArgument(name = "ObjectID", stateVariable = "A_ARG_TYPE_ObjectID") String objectId,
                                       RemoteClientInfo remoteClientInfo) throws ContentDirectoryException;
}
