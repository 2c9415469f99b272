/*
 * Exposes the device's contacts, contact groups and accounts as UPnP service actions. The
 * constructor takes the group and contact loaders from the application's media server once. Apart
 * from getContactByAccount, each action checks the caller's access and delegates to a loader;
 * reads serialize the outcome with TrueDroidParser and set avatar URIs from the media server on
 * contacts whose photo id is positive. Group edits, contact deletes and setContactAvatarData let
 * loader errors propagate as thrown, while the list and lookup actions, addContact and
 * updateContact log any Throwable and rethrow it through actionFailure.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.net.Uri;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.Account;
import com.priravel.truedroid.contacts.Contact;
import com.priravel.truedroid.contacts.ContactGroup;
import com.priravel.truedroid.contacts.ContactGroupLoader;
import com.priravel.truedroid.contacts.ContactLoader;
import com.priravel.truedroid.support.AbstractContactService;
import com.priravel.truedroid.support.model.AccountResult;
import com.priravel.truedroid.support.model.ContactGroupResult;
import com.priravel.truedroid.support.model.ContactResult;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public class TrueDroidContactService extends AbstractContactService {

	private static final Logger logger = Logger
			.getLogger(TrueDroidContactService.class.getName());

	/**
	 * Kept beyond construction because avatar URLs are built from its media server on each
	 * request.
	 */
	private final TrueDroidAppImpl mApplication;

	private ContactGroupLoader mContactGroupLoader;

	private ContactLoader mContactLoader;
	
	public TrueDroidContactService(Context context) {
		super();
		// The application context must be a TrueDroidAppImpl or this cast throws
		// ClassCastException, and getMediaServer() must return non-null here since both loaders
		// are fetched now.
		mApplication = (TrueDroidAppImpl) context.getApplicationContext();
		mContactGroupLoader = mApplication
				.getMediaServer().getContactGroupLoader();
		mContactLoader = mApplication
				.getMediaServer().getContactLoader();
	}

	@Override
	public String addGroup(String groupName, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		checkClientAccess(remoteClientInfo);

		mContactGroupLoader.addGroup(groupName);
		return "";
	}

	@Override
	public String deleteGroup(UnsignedIntegerFourBytes groupId,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		checkClientAccess(remoteClientInfo);
		mContactGroupLoader.deleteGroup(groupId.getValue());
		return "";
	}

	@Override
	public String updateGroup(UnsignedIntegerFourBytes groupId,
			String groupName, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		checkClientAccess(remoteClientInfo);
		mContactGroupLoader.updateGroup(groupId.getValue(), groupName);
		return "";
	}

	@Override
	public ContactGroupResult getContactGroup(UnsignedIntegerFourBytes firstResult, UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo) throws ActionException {
		ContactGroupResult result = null;
		try {

			checkClientAccess(remoteClientInfo);

			long start = firstResult.getValue();
			long count = maxResults.getValue();

			List<ContactGroup> groups = mContactGroupLoader
					.getAllContactGroup();
			long totalMatches = groups.size();
			// Paging applies only when start or count is non-zero, so 0 and 0 return every group,
			// and a count of 0 then means up to the end. With 10 groups, start 8 and count 5: 13
			// exceeds 10, count becomes 2 and subList(8, 10) is returned; a start of 10 or more
			// gives an empty list.
			if (start > 0 || count > 0) {
				if (start >= totalMatches) {
					groups = new ArrayList<ContactGroup>();
				} else {
					if (count + start > totalMatches || count == 0) {
						count = totalMatches - start;
					}
					groups = groups.subList((int) start, (int) (start + count));
				}
			}

			String r = new TrueDroidParser().generateContactGroupList(groups);
			// Carries the serialized page, its size and the group total before paging.
			result = new ContactGroupResult(r, groups.size(), totalMatches);
		} catch (Throwable t) {
			// Only the throwable's text is logged, with no stack trace, before it is rethrown
			// through actionFailure.
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return result;
	}

	/**
	 * Logs and swallows any loader failure, returning null so the public addContact can treat null
	 * as nothing added.
	 */
	private Contact addContact(Contact contact) {
		Contact resultContact = null;
		try {
			resultContact = mContactLoader.addContact(contact);
		} catch (Throwable t) {
			logger.log(Level.WARNING, "", t);
		}
		return resultContact;
	}

	/**
	 * Gives the 1-based index of the contact among all general contacts, compared by mId, or -1
	 * when the contact is null or not listed; a match on the third entry gives 3. Each call
	 * fetches the full list from the loader.
	 */
	private int getContactPosition(Contact contact) {
		int pos = 1;
		boolean isFound = false;
		if (contact != null) {
			List<Contact> contacts = mContactLoader.getAllGeneralContact();
			for (Contact c : contacts) {
				if (c.mId == contact.mId) {
					isFound = true;
					break;
				}
				pos++;
			}
		}
		if (!isFound) {
			pos = -1;
		}
		return pos;
	}

	@Override
	public ContactResult addContact(String contact, RemoteClientInfo remoteClientInfo)
			throws ActionException {

		try {
			checkClientAccess(remoteClientInfo);
			
			TrueDroidParser parser = new TrueDroidParser();

			// The request string is parsed into a Contact by TrueDroidParser before the loader
			// adds it.
			Contact c = parser.buildContact(contact);
			Contact resultContact = addContact(c);
			// Computed before the null check; for a null result it is -1 and goes unused.
			int position = getContactPosition(resultContact);
			if (resultContact != null) {
				// One contact returned out of one match, along with its position in the general
				// list.
				return new ContactResult(parser.generateContact(resultContact), 1, 1, position);
			}

		} catch (Throwable t) {
			logger.log(Level.WARNING, "", t);
			throw actionFailure(t);
		}
		// Reached when the loader returned nothing, so the client receives a null result instead
		// of a failure.
		return null;
	}

	@Override
	public String deleteContact(String lookupKey, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		checkClientAccess(remoteClientInfo);
		mContactLoader.deleteContact(lookupKey);
		return "";
	}

	@Override
	public String deleteContacts(String lookupKeys,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		checkClientAccess(remoteClientInfo);
		mContactLoader.deleteContacts(lookupKeys);
		return "";
	}

	@Override
	public int updateContact(String oldContact, String newContact, RemoteClientInfo remoteClientInfo)
			throws ActionException {

		int position = -1;
		try {

			checkClientAccess(remoteClientInfo);
			Contact oc = new TrueDroidParser().buildContact(oldContact);
			// Old and new contacts are parsed separately; the position is then looked up with the
			// newly parsed contact's mId, giving -1 if it is not in the general list.
			Contact nc = new TrueDroidParser().buildContact(newContact);
			mContactLoader.updateContact(oc, nc);
			position = getContactPosition(nc);

		} catch (Throwable t) {
			logger.log(Level.WARNING, "", t);
			throw actionFailure(t);
		}
		return position;

	}

	@Override
	public String setContactAvatarData(UnsignedIntegerFourBytes contactId, byte[] avatarData,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		checkClientAccess(remoteClientInfo);
		// A negative photo id yields an empty string; zero or above becomes an avatar URL built
		// for this client.
		long photoId = mContactLoader.setContactAvatarData(contactId.getValue(), avatarData);
		return photoId >= 0 ?
				mApplication.getMediaServer().getAvatarURL(remoteClientInfo, photoId) : "";
	}


	@Override
	public String getContactByContactId(UnsignedIntegerFourBytes contactId, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		String contactXml = "";

		try {
			checkClientAccess(remoteClientInfo);
			
			Contact contact = mContactLoader.getContactById(
					contactId.getValue(), true);
			// An id with no contact returns an empty string rather than failing.
			if (contact != null) {
				// Only a positive photo id gets an avatar URI for this client; otherwise
				// mAvatarUri stays as the loader set it.
				if (contact.mPhotoId > 0) {
					contact.mAvatarUri = Uri.parse(mApplication
							.getMediaServer()
							.getAvatarURL(remoteClientInfo, contact.mPhotoId));
				}
				contactXml = new TrueDroidParser().generateContact(contact);
			}
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return contactXml;
	}

	

	@Override
	public String getContactByPhoneNumber(String phoneNumber, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		String contactXml = "";

		try {
			checkClientAccess(remoteClientInfo);
			
			Contact contact = mContactLoader.getContactByPhoneNumber(phoneNumber,
					true);
			// Same shape as getContactByContactId, but looked up by phone number.
			if (contact != null) {
				if (contact.mPhotoId > 0) {
					contact.mAvatarUri = Uri.parse(mApplication
							.getMediaServer()
							.getAvatarURL(remoteClientInfo, contact.mPhotoId));
				}
				contactXml = new TrueDroidParser().generateContact(contact);
			}
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return contactXml;
	}

	@Override
	public String getContactByLookupKey(String lookupKey, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		String contactXml = "";

		try {
			checkClientAccess(remoteClientInfo);
			
			Contact contact = mContactLoader.getContactByLookupKey(lookupKey,
					true);
			if (contact != null) {
				if (contact.mPhotoId > 0) {
					contact.mAvatarUri = Uri.parse(mApplication
							.getMediaServer()
							.getAvatarURL(remoteClientInfo, contact.mPhotoId));
				}
				contactXml = new TrueDroidParser().generateContact(contact);
			}
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return contactXml;
	}

	@Override
	public ContactResult getContactByAccount(String account, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		return null;
	}

	@Override
	public ContactResult getContactByGroup(UnsignedIntegerFourBytes groupId,
			UnsignedIntegerFourBytes firstResult,
			UnsignedIntegerFourBytes maxResults, int contactLoadDetails,
			RemoteClientInfo remoteClientInfo) throws ActionException {

		ContactResult result = null;

		try {
			
			checkClientAccess(remoteClientInfo);

			long start = firstResult.getValue();
			long count = maxResults.getValue();

			// Without a group (id 0) the total is the count of all contacts.
			long totalMatches = mContactLoader.getAllContactCount();
			if (groupId.getValue() > 0) {
				// The group's own member count; listing the groups refreshes the lookup cache.
				mContactGroupLoader.getAllContactGroup();
				ContactGroup group = mContactGroupLoader.lookupGroup(groupId.getValue());
				// A group missing after the refresh reports zero total matches.
				totalMatches = group != null ? group.mContactCount : 0;
			}
			// Paging is passed to the loader here rather than done with subList; only
			// contactLoadDetails equal to 1 passes true.
			List<Contact> contacts = mContactLoader.getAllContact(
					groupId.getValue(), 
					start,
					count, contactLoadDetails == 1);
			for (Contact contact : contacts) {
				if (contact.mPhotoId > 0) {
					contact.mAvatarUri = Uri.parse(mApplication
							.getMediaServer()
							.getAvatarURL(remoteClientInfo, contact.mPhotoId));
				}
			}
			String r = new TrueDroidParser().generateContactList(contacts);
			// List results report position 0.
			result = new ContactResult(r, contacts.size(), totalMatches, 0);
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return result;
	}

	/**
	 * The annotations bind the index and count to the StartingIndex and RequestedCount arguments
	 * with their Index and Count state variables.
	 */
	@Override
	public AccountResult getContactAccount(@UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index")
			UnsignedIntegerFourBytes firstResult, @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count")
			UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo) throws ActionException {
		AccountResult result = null;
		try {
			
			checkClientAccess(remoteClientInfo);
			
			long start = firstResult.getValue();
			long count = maxResults.getValue();
			
			List<Account> accounts = mContactGroupLoader
					.getAllAccounts();
			long totalMatches = accounts.size();
			// Same paging as getContactGroup: start 3 and count 0 over 5 accounts returns the
			// entries at indexes 3 and 4, with total 5.
			if (start > 0 || count > 0) {
				if (start >= totalMatches) {
					accounts = new ArrayList<Account>();
				} else {
					if (count + start > totalMatches || count == 0) {
						count = totalMatches - start;
					}
					accounts = accounts.subList((int) start, (int) (start + count));
				}
			}

			String r = new TrueDroidParser().generateAccountList(accounts);
			result = new AccountResult(r, accounts.size(), totalMatches);
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return result;
	}

	
}
