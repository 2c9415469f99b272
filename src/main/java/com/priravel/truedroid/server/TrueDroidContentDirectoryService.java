/*
 * Implements the UPnP ContentDirectory actions through DLNAResource. Browse and search each check
 * the caller's access, build a fresh DLNAResource for that client, run one query, release the
 * resource and serialize the returned DIDL content with Cling's DIDLParser into a BrowseResult
 * carrying the resource's count and total. Destroy deletes a comma-separated list of object ids
 * with a single resource. Exceptions other than a ContentDirectoryException thrown by destroy
 * become CANNOT_PROCESS errors.
 */
package com.priravel.truedroid.server;

import android.content.Context;

import com.priravel.truedroid.app.TrueDroidAppImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.CreateObjectResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

public class TrueDroidContentDirectoryService extends
		AbstractContentDirectoryService {

	private static final Logger log = Logger
			.getLogger(TrueDroidContentDirectoryService.class.getName());

	
	/**
	 * Advertised through the superclass constructor: searching on upnp:class and dc:title, sorting
	 * only on dc:title.
	 */
	private static final List<String> SearchCapabilities = new ArrayList<String>();

	private static final List<String> SortCapabilities = new ArrayList<String>();
	static {
		SearchCapabilities.add("upnp:class");
		SearchCapabilities.add("dc:title");
		SortCapabilities.add("dc:title");
	}

	private TrueDroidAppImpl mApplication;

	public TrueDroidContentDirectoryService(Context context) {
		super(SearchCapabilities, SortCapabilities);
		// The application context must be a TrueDroidAppImpl, or this cast throws
		// ClassCastException.
		mApplication = (TrueDroidAppImpl) context.getApplicationContext();
	}

	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag,
			String filter, long firstResult, long maxResults,
			SortCriterion[] orderby, RemoteClientInfo remoteClientInfo)
			throws ContentDirectoryException {
		try {

			log.fine("Browsing id: " + objectID);

			checkClientAccess(remoteClientInfo);

			DLNAResource resource = new DLNAResource(mApplication,
					remoteClientInfo);
			DIDLContent resultdidl;
			try {
				// True is passed only for DIRECT_CHILDREN, false for metadata browsing; the long
				// paging values are cast to int, so values beyond Integer.MAX_VALUE wrap.
				resource.query(objectID, browseFlag == BrowseFlag.DIRECT_CHILDREN, (int) firstResult,
						(int) maxResults);

				resultdidl = resource.getDIDLContent(0, filter);
			} finally {
				// Released in finally so the resource is freed even when query or getDIDLContent
				// throws; getCount and getTotalCount are still read after release.
				resource.releaseResource();
			}
			BrowseResult result;
			if (resultdidl == null) {
				// A null DIDL result becomes an empty result string with zero returned and zero
				// total matches.
				result = new BrowseResult("", 0, 0);
			} else {

				DIDLParser parser = new DIDLParser();
				result = new BrowseResult(parser.generate(resultdidl),
						resource.getCount(), resource.getTotalCount());
			}

			return result;

		} catch (Exception ex) {
			// Any exception in the block, access check included, surfaces as CANNOT_PROCESS
			// carrying the exception text.
			throw new ContentDirectoryException(
					ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}

	}

	@Override
	public BrowseResult search(String containerId, String searchCriteria,
			String filter, long firstResult, long maxResults,
			SortCriterion[] orderBy, RemoteClientInfo remoteClientInfo)
			throws ContentDirectoryException {

		try {
			log.fine("search id: " + containerId);

			checkClientAccess(remoteClientInfo);

			DLNAResource resource = new DLNAResource(mApplication,
					remoteClientInfo);
			DIDLContent resultdidl;
			try {
				// Same query, release and wrap pattern as browse, with the search criteria string
				// passed through as received.
				resultdidl = resource.searchByName(containerId,
						searchCriteria, 0, filter, (int) firstResult,
						(int) maxResults);
			} finally {
				resource.releaseResource();
			}
			BrowseResult result;
			if (resultdidl == null) {
				result = new BrowseResult("", 0, 0);
			} else {
				DIDLParser parser = new DIDLParser();
				result = new BrowseResult(parser.generate(resultdidl),
						resource.getCount(), resource.getTotalCount());
			}

			return result;

		} catch (Exception ex) {
			throw new ContentDirectoryException(
					ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}

	@Override
	public CreateObjectResult createObject(String containerId, String elements,
			RemoteClientInfo remoteClientInfo) throws ContentDirectoryException {
		try {
			log.fine("container id: " + containerId);
			log.fine("elements: " + elements);

			checkClientAccess(remoteClientInfo);
			
			return null;

		} catch (Exception ex) {
			throw new ContentDirectoryException(
					ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}

	@Override
	public void destroyObject(String objectId, RemoteClientInfo remoteClientInfo)
			throws ContentDirectoryException {
		try {
			checkClientAccess(remoteClientInfo);
			
			boolean ret = false;
			DLNAResource resource = new DLNAResource(mApplication, remoteClientInfo);
			// Ids are split on commas, so "12,15" gives two ids, each queried without child
			// listing and then deleted.
			String ids[] = objectId.split(",");
			
			for (String id : ids) {
				resource.query(id, false, 0, 0);
				// ret becomes true if any single delete succeeds, so a batch with one deletable id
				// does not raise NO_SUCH_OBJECT.
				ret |= resource.deleteObject(id, null);
			}
			resource.releaseResource();
			
			// NO_SUCH_OBJECT is thrown only when no id was deleted.
			if (!ret) {
				throw new ContentDirectoryException(
						ContentDirectoryErrorCode.NO_SUCH_OBJECT, "");			
			}
		} catch (ContentDirectoryException ex) {
			// Rethrown unchanged so the NO_SUCH_OBJECT code is not rewrapped as CANNOT_PROCESS by
			// the catch below.
			throw ex;
		} catch (Exception ex) {
			throw new ContentDirectoryException(
					ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}

}
