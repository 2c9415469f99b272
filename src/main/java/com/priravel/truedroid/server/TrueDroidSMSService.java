/*
 * Answers remote requests about text messages: sending, deleting, marking read, counting unread,
 * and fetching conversations and messages. Each action calls checkClientAccess and hands the work
 * to the SMS message loader; actions that return data then fill each conversation or message with
 * the matching contact's name, avatar URL and number from the contact quick info loader before
 * TrueDroidParser turns it into a string. Both loaders are taken from the application's media
 * server and shared by every action. All actions but getUnreadMessageCount log failures and
 * rethrow them through actionFailure.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.priravel.truedroid.contacts.ContactQuickInfo;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.sms.SMSConversation;
import com.priravel.truedroid.sms.SMSMessage;
import com.priravel.truedroid.sms.SMSMessageLoader;
import com.priravel.truedroid.support.AbstractSMSService;
import com.priravel.truedroid.support.model.SMSConversationResult;
import com.priravel.truedroid.support.model.SMSMessageResult;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public class TrueDroidSMSService extends AbstractSMSService {
	private static final Logger logger = Logger.getLogger(TrueDroidSMSService.class.getSimpleName());
	
	/**
	 * Resolves an address to a contact for every action that returns conversations or messages.
	 */
	private ContactQuickInfoLoader mContactQuickInfoLoader = mApplication.getMediaServer().getContactQuickInfoLoader();
	private SMSMessageLoader mMessageLoader = mApplication.getMediaServer().getMessageLoader();

	public TrueDroidSMSService(Context context) {
	}

	@Override
	public String sendMessage(String address, String textMessage,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		String s = "";

		try {
			checkClientAccess(remoteClientInfo);

			// The loader sends the text and returns the resulting messages, which are decorated
			// with contact data below and returned serialized.
			List<SMSMessage> messages = mMessageLoader.sendMessage(address, textMessage);

			for (SMSMessage msg : messages) {
				if (msg.mAddress != null) {
					// The lookup uses the raw address; a null result or ContactQuickInfo.EMPTY
					// means no match and leaves the message as it is. The avatar URL is built only
					// for a positive photo id, and the address is replaced by the contact's stored
					// number only when that is non-empty.
					ContactQuickInfo contact = mContactQuickInfoLoader.lookupNumber(msg.mAddress);
					if (contact != null && contact != ContactQuickInfo.EMPTY) {
						msg.mDisplayName = contact.mName;

						if (contact.mPhotoId > 0) {
							msg.mAvatarUri = Uri.parse(mApplication.getMediaServer()
									.getAvatarURL(remoteClientInfo, contact.mPhotoId));
						}
						if (!TextUtils.isEmpty(contact.mNumber)) {
							msg.mAddress = contact.mNumber;
						}
					}
				}
			}

			s = new TrueDroidParser().generateMessages(messages);
		} catch (Throwable t) {
			Log.e("sendMessage", "", t);
			throw actionFailure(t);
		}
		return s;
	}

	@Override
	public String deleteMessage(UnsignedIntegerFourBytes messageId,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		try {
			checkClientAccess(remoteClientInfo);
			mMessageLoader.deleteMessage(messageId.getValue());
		} catch (Throwable t) {
			Log.e("deleteMessage", "", t);
			throw actionFailure(t);
		}
		
		return "";
	}

	@Override
	public String deleteMessages(String messageIds, RemoteClientInfo remoteClientInfo)
			throws ActionException {

		try {
			checkClientAccess(remoteClientInfo);
			// The id string is passed to the loader unchanged.
			mMessageLoader.deleteMessages(messageIds);
		} catch (Throwable t) {
			Log.e("deleteMessage", "", t);
			throw actionFailure(t);
		}
		
		return "";
	}

	@Override
	public String deleteConversation(UnsignedIntegerFourBytes threadId,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		try {
			checkClientAccess(remoteClientInfo);
			// The unsigned thread id is passed to the loader as its long value.
			mMessageLoader.deleteConversation(threadId.getValue());
		} catch (Throwable t) {
			Log.e("deleteConversation", "", t);
			throw actionFailure(t);
		}
		return "";
	}
	
	@Override
	public String deleteConversations(String threadIds,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		try {
			checkClientAccess(remoteClientInfo);
			mMessageLoader.deleteConversations(threadIds);
		} catch (Throwable t) {
			Log.e("deleteConversation", "", t);
			throw actionFailure(t);
		}
		return "";
	}

	@Override
	public String markConversationAsRead(UnsignedIntegerFourBytes threadId,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		try {
			checkClientAccess(remoteClientInfo);
			mMessageLoader.markConversationAsRead(threadId.getValue());
		} catch (Throwable t) {
			Log.e("markConversationAsRead", "", t);
			throw actionFailure(t);
		}
		return "";
	}

	@Override
	public UnsignedIntegerFourBytes getUnreadMessageCount(
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		checkClientAccess(remoteClientInfo);

		UnsignedIntegerFourBytes count = null;
		try {
			long n = mMessageLoader.getUnreadMessageCount(0L);
			count = new UnsignedIntegerFourBytes(n);
			
		} catch (Throwable t) {
			// Failures here are not rethrown: the caller gets a count of zero instead.
			Log.e("getUnreadMessageCount", "", t);
			count = new UnsignedIntegerFourBytes(0L);
		}
		return count;
	}
	
	@Override
	public String getConversationById(UnsignedIntegerFourBytes threadId,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		try {
			checkClientAccess(remoteClientInfo);

			// A null conversation makes this method return null.
			SMSConversation conversation = mMessageLoader.getConversationById(threadId.getValue());
			if (conversation != null) {
				if (conversation.mAddress != null) {
					// Same contact decoration as in sendMessage, applied to the single
					// conversation before it is serialized.
					ContactQuickInfo contact = mContactQuickInfoLoader.lookupNumber(conversation.mAddress);
					if (contact != null && contact != ContactQuickInfo.EMPTY) {
						conversation.mDisplayName = contact.mName;

						if (contact.mPhotoId > 0) {
							conversation.mAvatarUri = Uri.parse(mApplication.getMediaServer()
									.getAvatarURL(remoteClientInfo, contact.mPhotoId));
						}
						if (!TextUtils.isEmpty(contact.mNumber)) {
							conversation.mAddress = contact.mNumber;
						}
					}
				}
				return new TrueDroidParser().generateConversation(conversation);
			}
			
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return null;
	}

	@Override
	public SMSConversationResult getConversation(UnsignedIntegerFourBytes firstResult,
			UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		
		SMSConversationResult result = null;
		try {
			checkClientAccess(remoteClientInfo);

			long start = firstResult.getValue();
			long count = maxResults.getValue();
			
			// The loader is asked for this range, and the returned list is then paged again below.
			// totalMatches counts only the rows the loader returned and bounds the page; the answer's
			// TotalMatches counts every thread.
			List<SMSConversation> conversations = mMessageLoader.getConversations(start, count);
			long totalMatches = conversations.size();

			// Paging matches the ringtone list: with start and count zero everything is kept, a
			// start past the end gives an empty page, and a zero or overlong count is cut to the
			// remainder. For example, start 0 and count 3 with three rows returned keeps all
			// three.
			if (start > 0 || count > 0) {
				if (start >= totalMatches) {
					conversations = new ArrayList<SMSConversation>();
				} else {
					if (count + start > totalMatches || count == 0) {
						count = totalMatches - start;
					}
					conversations = conversations.subList((int) start, (int) (start + count));
				}
			}
			
			for (SMSConversation conv : conversations) {
				if (conv.mAddress != null) {
					
					// Same contact decoration as in sendMessage; the conversation objects in the
					// page are changed in place.
					ContactQuickInfo contact = mContactQuickInfoLoader.lookupNumber(conv.mAddress);

					if (contact != null && contact != ContactQuickInfo.EMPTY) {

						conv.mDisplayName = contact.mName;

						if (contact.mPhotoId > 0) {
							conv.mAvatarUri = Uri.parse(mApplication.getMediaServer()
									.getAvatarURL(remoteClientInfo, contact.mPhotoId));
						}
						if (!TextUtils.isEmpty(contact.mNumber)) {
							conv.mAddress = contact.mNumber;
						}
					}
				}
			}
			
			String r = new TrueDroidParser().generateConversations(conversations);
			// The page size comes from the paged list, while the total comes from the loader's
			// count of all conversations.
			result = new SMSConversationResult(r, conversations.size(), mMessageLoader.getConversationCount());
			
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return result;
	}

	@Override
	public SMSMessageResult getMessage(UnsignedIntegerFourBytes threadId,
			UnsignedIntegerFourBytes firstResult, UnsignedIntegerFourBytes maxResults,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		SMSMessageResult result = null;
		try {
			checkClientAccess(remoteClientInfo);

			long start = firstResult.getValue();
			long count = maxResults.getValue();
			
			// The loader does the paging itself; totalMatches is the thread's full message count,
			// so a page of 20 from a thread of 150 reports 20 and 150.
			List<SMSMessage> messages = mMessageLoader.getMessages(threadId.getValue(), start, count);
			long totalMatches = mMessageLoader.getMessagesCount(threadId.getValue());

			for (SMSMessage msg : messages) {
				if (msg.mAddress != null) {
					// Same contact decoration as in sendMessage.
					ContactQuickInfo contact = mContactQuickInfoLoader.lookupNumber(msg.mAddress);

					if (contact != null && contact != ContactQuickInfo.EMPTY) {

						msg.mDisplayName = contact.mName;

						if (contact.mPhotoId > 0) {
							msg.mAvatarUri = Uri.parse(mApplication.getMediaServer()
									.getAvatarURL(remoteClientInfo, contact.mPhotoId));
						}
						if (!TextUtils.isEmpty(contact.mNumber)) {
							msg.mAddress = contact.mNumber;
						}
					}
				}
			}

			String r = new TrueDroidParser().generateMessages(messages);
			result = new SMSMessageResult(r, messages.size(), totalMatches);
			
		} catch (Throwable t) {
			// The failure goes both to the Android log with its stack trace and to the java.util
			// logger.
			Log.e("getMessage", "", t);
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return result;
	}

}
