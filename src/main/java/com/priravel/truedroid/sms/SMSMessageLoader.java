package com.priravel.truedroid.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import com.priravel.truedroid.action.SmsReceiver;
import com.priravel.truedroid.action.TrueDroidResourceContentObserver;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.ContactQuickInfo;
import com.priravel.truedroid.server.TrueDroidParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SMSMessageLoader {
	static final String TAG = "SMSMessageLoader";
	private static final boolean DBG = false;

	/**
	 * Thread list queried with ALL_THREADS_PROJECTION; fillFromCursor(SMSConversation) reads only
	 * column 0, the thread id, from these rows.
	 */
	private static final Uri sAllThreadsUri = Uri.parse("content://sms/conversations").buildUpon().appendQueryParameter("simple", "true").build();

    private static final String[] ALL_THREADS_PROJECTION = {
		"thread_id",
		"msg_count",
        "snippet"
    };
	public static final Uri THREADS_CONTENT_URI = Uri.parse(
		"content://sms/conversations");
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");

	/* SMS projection order */
    private static final int SMS_ID					= 0;
    private static final int SMS_THREAD_ID			= 1;
    private static final int SMS_ADDRESS			= 2;
    private static final int SMS_PERSON 			= 3;
    private static final int SMS_DATE				= 4;
    private static final int SMS_PROTOCOL			= 5;
    private static final int SMS_READ				= 6;
    private static final int SMS_STATUS				= 7;
    private static final int SMS_TYPE				= 8;
    private static final int SMS_SUBJECT			= 9;
    private static final int SMS_BODY				= 10;
    private static final int SMS_SEEN				= 11;

    /**
     * Column order must match the SMS_* index constants above, because fillFromCursor(SMSMessage)
     * reads by those indexes; reordering one without the other silently reads the wrong columns.
     */
    private static final String[] SMS_PROJECTION = { "_id", "thread_id",
        "address", "person", "date", "protocol", "read",
        "status", "type", "subject", "body", "seen"
    };

    /* Thread projection order */
    private static final int THREAD_ID				= 0;
    private static final int THREAD_MSG_COUNT			= 1;
    private static final int THREAD_SNIPPET			= 2;

    private static final int STATUS_NONE			= -1;
    private static final int STATUS_COMPLETE		= 0;
    private static final int STATUS_PENDING			= 32;
    private static final int STATUS_FAILED			= 64;

    /**
     * Type 3 is MESSAGE_TYPE_DRAFT and status 32 is STATUS_PENDING, so every message read, count
     * and newest-message lookup that uses this skips drafts and pending sends.
     */
    private static final String DRAFT_MESSAGE_SELECTION = "type <> 3 AND status <> 32";
    /**
     * The first form counts only unread inbox rows (type 1); the second matches unread rows of any
     * type and is used only as a second pass in markConversationAsRead.
     */
    private static final String UNREAD_SELECTION = "(type = 1 AND read=0)";
    private static final String UNREAD_SELECTION2 = "(read=0)";
    
	private TrueDroidAppImpl mApplication;
	private ContentResolver mContentResolver;
	/**
	 * Guarded by synchronizing on the map itself. Values are either the same SMSConversation
	 * object handed to a caller, or the EMPTY sentinel for a thread with no readable message.
	 */
	private Map<Long, SMSConversation> mSMSConversionCache;
	/**
	 * Static and built lazily by buildReadContentValues, so it is shared by every instance and
	 * holds the single pair read=1.
	 */
	private static ContentValues sReadContentValues;
	private static final String SORT_ORDER = "date DESC";
	/**
	 * The limit clause rides inside the sort string, so with date DESC the query yields only the
	 * newest matching row.
	 */
	private static final String SORT_ORDER_LIMIT = "date DESC limit 1";
	/**
	 * Counting projection: the provider returns one row whose column 0 holds the count.
	 */
	private static final String COUNTS[] = {"COUNT(*)"};
	
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_DRAFT = 3;
	public static final int MESSAGE_TYPE_FAILED = 5;
	public static final int MESSAGE_TYPE_QUEUED = 6;
	public static final int MESSAGE_TYPE_ALL = 0;
	public static final int MESSAGE_TYPE_OUTBOX = 4;

	private static final String SMS_ADDRESS_WHERE_CLAUSE = "address = ? AND body = ?";
	private static final String SMS_ADDRESS_WHERE_CLAUSE2 = "address = ?";

	/**
	 * Entries are added in send order, one per message part, and the list is guarded by
	 * synchronizing on it in sendMessage and handleMessageSent.
	 */
	private ArrayList<PendingSMSMessage> mPendingSentMessage;

	/**
	 * One sent part: recipient, part text and the stored row found for it, which may be null when
	 * no row was found.
	 */
	private static class PendingSMSMessage {
		String mAddress;
		String mMessage;
		SMSMessage mMsgInDB;
	}

	private final boolean mNeedFilterZeroThreadId;

	public SMSMessageLoader(Context context) {
		// On HTC devices fillFromCursor(SMSConversation) skips threads whose id is 0.
		mNeedFilterZeroThreadId = "HTC".equalsIgnoreCase(Build.MANUFACTURER);
		
		// The application context must be a TrueDroidAppImpl or this cast throws
		// ClassCastException.
		mApplication = (TrueDroidAppImpl)(context.getApplicationContext());

		mContentResolver = mApplication.getContentResolver();
		mSMSConversionCache = new HashMap<Long, SMSConversation>();
		mPendingSentMessage = new ArrayList<PendingSMSMessage> ();
	}

	/**
	 * Polls the provider for the newest row whose address and body both match exactly, with no
	 * type filter. With an 800 ms sleep inside a 3500 ms window, queries run at about 0, 0.8, 1.6,
	 * 2.4 and 3.2 s, so at most five tries plus query time. If none matches, the fallback returns
	 * the newest row from that address whatever its body, which may be another message. Returns
	 * null if neither finds a row.
	 */
	public SMSMessage findMessageInInbox(String sender_address, String sms_message) {
		final long MAX_SLEEP_WAIT = 3500;
		final long SLEEP_INTERVAL = 800;
		
		String[] args = { sender_address, sms_message };
		
		SMSMessage sms_message_object = null;
		
		long startTime = System.currentTimeMillis();
		// Wait for the SMS to arrive.
		while ((System.currentTimeMillis() - startTime) < MAX_SLEEP_WAIT) {
			Cursor cursor = mContentResolver.query(SMS_CONTENT_URI,
					SMS_PROJECTION, SMS_ADDRESS_WHERE_CLAUSE, args, SORT_ORDER_LIMIT);
			// The cursor is closed before the break because the loop is left here.
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					sms_message_object = new SMSMessage();
					fillFromCursor(sms_message_object, cursor);
				}
				
				cursor.close();
				break;
			}
			if (cursor != null)
				cursor.close();
			
			try {
				Thread.sleep(SLEEP_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (sms_message_object == null) {
			Cursor cursor = mContentResolver.query(SMS_CONTENT_URI,
				SMS_PROJECTION, SMS_ADDRESS_WHERE_CLAUSE2, new String[] { sender_address }, SORT_ORDER_LIMIT);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					sms_message_object = new SMSMessage();
					fillFromCursor(sms_message_object, cursor);
				}
			}
			
			if (cursor != null)
				cursor.close();
		}
		return sms_message_object;
	}

	/**
	 * Inserts a row with the given type and returns the Uri from insert, which getSMSMessage then
	 * reads back.
	 */
	private Uri storeMessage(int msgType, String sender_address, String sms_message) {
		ContentValues values = new ContentValues();
		values.put("address", sender_address);
		values.put("body", sms_message);
        // Mark the message as seen so that the message does not show up
        // as a new message.
		values.put("seen", 1);

		values.put("type", msgType);
		return mContentResolver.insert(SMS_CONTENT_URI, values);
	}

	private Uri storeMessageIntoSentBox(String sender_address, String sms_message) {
		return storeMessage(MESSAGE_TYPE_SENT, sender_address, sms_message);
	}
	
	// Move the message with the given message id into the failed box.
	// This is used in case of message sending failure.
	private void moveMessageIntoFailedBox(SMSMessage msg) {
		// Only the type column changes; the row keeps its id, address and body.
		Uri uri = ContentUris.withAppendedId(SMSMessageLoader.SMS_CONTENT_URI, msg.mId);
		ContentValues values = new ContentValues();
		values.put("type", MESSAGE_TYPE_FAILED);
		mContentResolver.update(uri, values, null, null);
	}

	/**
	 * Removes the first pending entry whose recipient and text equal the arguments, so two
	 * identical parts to one recipient are matched in send order. recipient and msg must be
	 * non-null, because equals is called on them. Returns the stored row, marked failed when
	 * errorCode is not RESULT_OK, or null when nothing matches or the stored row was never found.
	 */
	public SMSMessage handleMessageSent(int errorCode, String recipient, String msg) {
		synchronized (mPendingSentMessage) {
			for (int i = 0; i < mPendingSentMessage.size(); i++) {
				PendingSMSMessage pendingMessage = mPendingSentMessage.get(i);
				if (!(recipient.equals(pendingMessage.mAddress) &&
					msg.equals(pendingMessage.mMessage))) {
					continue;
				}
				// Removing inside the loop is harmless because the method returns in this same
				// iteration.
				mPendingSentMessage.remove(i);

				if (i != 0) {
					Log.w(TAG, "msg sent event out of order???(" + recipient + ", " + msg + ")");
				}

				// Both the in-memory object and the provider row are changed, so a caller holding
				// the returned object sees the failed type too.
				if (errorCode != Activity.RESULT_OK) {
					Log.e(TAG, "Failed to send msg : (" + recipient + ", " + msg + ") code " + errorCode);
					if (pendingMessage.mMsgInDB != null) {
						pendingMessage.mMsgInDB.mType = MESSAGE_TYPE_FAILED;
						moveMessageIntoFailedBox(pendingMessage.mMsgInDB);
					}
				}

				TrueDroidResourceContentObserver.resetSMSLastModifyTime();

				return pendingMessage.mMsgInDB;
			}
		}
		return null;
	}

	/**
	 * Sends each part with a sent PendingIntent built from the recipient and that part, the values
	 * handleMessageSent later compares. The lock is held for the whole loop, sleeps and polling
	 * included, so a concurrent handleMessageSent waits until each entry has been added. On KitKat
	 * and later every part costs one second of sleep plus up to about 3.5 s of polling. The
	 * returned list holds only the parts whose row was found, so it can be shorter than the number
	 * of parts.
	 */
	public ArrayList<SMSMessage> sendMessage(String recipientAddress, String message) {
		SmsManager smsManager = SmsManager.getDefault();

		ArrayList<String> msgList = smsManager.divideMessage(message);

		ArrayList<SMSMessage> result = new ArrayList<SMSMessage>();
		synchronized (mPendingSentMessage) {
			for (String msg : msgList) {
				PendingIntent pendingIntent = SmsReceiver.createSentIntent(mApplication, recipientAddress, msg);
				smsManager.sendTextMessage(recipientAddress, null, msg, pendingIntent, null);

				SMSMessage insertedMsg;
				// From KitKat on, the code sleeps and then looks up the stored row by address and
				// text; on earlier versions it inserts the sent row itself.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					insertedMsg = findMessageInInbox(recipientAddress, msg);
				} else {
					Uri insertedUri = storeMessageIntoSentBox(recipientAddress, msg);
					insertedMsg = getSMSMessage(insertedUri);
				}

				TrueDroidResourceContentObserver.resetSMSLastModifyTime();

				PendingSMSMessage pendingMsg = new PendingSMSMessage();
				pendingMsg.mAddress = recipientAddress;
				pendingMsg.mMessage = msg;
				pendingMsg.mMsgInDB = insertedMsg;
				// Added even when insertedMsg is null, so the later sent callback still finds and
				// removes this entry.
				mPendingSentMessage.add(pendingMsg);

				if (insertedMsg != null) {
					result.add(insertedMsg);
				} else {
					Log.e(TAG, "failed to find SMS in database for: " + msg);
				}
			}
		}
		return result;
	}

	public void deleteMessage(long messageId) {
		Uri uri = ContentUris.withAppendedId(SMS_CONTENT_URI, messageId);
		mContentResolver.delete(uri, null, null);
		TrueDroidResourceContentObserver.resetSMSLastModifyTime();
	}

	/**
	 * For "5, 9,12" the arguments become "5", "9", "12" and the selection "_id IN (?,?,?)"; null
	 * or empty input deletes nothing.
	 */
	public void deleteMessages(String ids) {
		if (ids != null && ids.length() > 0) {
			String[] args = splitIds(ids);
			mContentResolver.delete(SMS_CONTENT_URI, "_id IN (" + placeholders(args.length) + ")", args);
			TrueDroidResourceContentObserver.resetSMSLastModifyTime();
		}
	}


	public void deleteConversation(long threadId) {
		Uri uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);
		mContentResolver.delete(uri, null, null);
		TrueDroidResourceContentObserver.resetSMSLastModifyTime();
	}

	/**
	 * Same splitting as deleteMessages, matched against thread_id on the conversations URI.
	 */
	public void deleteConversations(String ids) {
		if (ids != null && ids.length() > 0) {
			String[] args = splitIds(ids);
			mContentResolver.delete(THREADS_CONTENT_URI, "thread_id IN (" + placeholders(args.length) + ")", args);
			TrueDroidResourceContentObserver.resetSMSLastModifyTime();
		}
	}

	// Splits a comma-separated id list into selection arguments.
	private static String[] splitIds(String ids) {
		// String.split drops trailing empty pieces, so "4,7," yields two ids.
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	// Builds "?,?,..." with one placeholder per argument.
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	private void buildReadContentValues() {
		if (sReadContentValues == null) {
			sReadContentValues = new ContentValues(1);
			sReadContentValues.put("read", 1);
		}
	}
	
	/**
	 * Works in up to three passes: first unread inbox rows of the thread are set read; if
	 * getUnreadMessageCount, which counts only unread inbox rows, is still above zero, every
	 * unread row of the thread is set read; if still above zero, the MMS provider is updated
	 * through markConversationAsRead2.
	 */
	public void markConversationAsRead(long threadId) {
		Uri uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);
		buildReadContentValues();
		
		int result = mContentResolver.update(uri, sReadContentValues, UNREAD_SELECTION, null);
		Log.d(TAG, "markConversationAsRead with result: " + result);
		if (getUnreadMessageCount(threadId) > 0) {
			uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);
			buildReadContentValues();
			result = mContentResolver.update(uri, sReadContentValues, UNREAD_SELECTION2, null);
			Log.d(TAG, "markConversationAsRead with result2: " + result);
		} else {
			Log.d(TAG, "markConversationAsRead successfully one time");
		}
		
		if (getUnreadMessageCount(threadId) > 0) {
			markConversationAsRead2(threadId);
		} else {
			Log.d(TAG, "markConversationAsRead successfully second time");
		}
	}
	
	/**
	 * Relies on sReadContentValues having been built by an earlier buildReadContentValues call.
	 * Returns true whenever update does not throw, even if no row changed, and false on any
	 * exception.
	 */
	public boolean markConversationAsRead2(long threadId) {
		String selection = "thread_id = ?";
		String[] args = { threadId + "" };
		try {
			mContentResolver.update(Uri.parse("content://mms"), sReadContentValues, selection, args);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * threadId 0 counts unread inbox rows across the whole SMS table rather than one thread.
	 * Returns 0 when the query gives no cursor or no row.
	 */
	public long getUnreadMessageCount(long threadId) {
		long ret = 0;
		Uri uri;
		if (threadId == 0) {
			uri = SMS_CONTENT_URI;
		} else {
			uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);
		}

		Cursor cursor = mContentResolver.query(uri, COUNTS, UNREAD_SELECTION, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Newest non-draft, non-pending row at the given Uri, or null; sendMessage uses it to read
	 * back a row it just inserted.
	 */
	public SMSMessage getSMSMessage(Uri uri) {
		Cursor c = mContentResolver.query(uri, SMS_PROJECTION, DRAFT_MESSAGE_SELECTION, null, SORT_ORDER_LIMIT);

		SMSMessage result = null;
		if (c != null) {
			if (c.moveToFirst()) {
				result = new SMSMessage();
				fillFromCursor(result, c);
			}
			c.close();
		}
		return result;
	}

	/**
	 * Returns the newest, not the oldest, non-draft and non-pending message of the thread, because
	 * the sort is date DESC limit 1.
	 */
	public SMSMessage getFirstSMSMessage(long threadId) {
		Uri uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);
		Cursor c = mContentResolver.query(uri, SMS_PROJECTION, DRAFT_MESSAGE_SELECTION, null, SORT_ORDER_LIMIT);

		SMSMessage result = null;
		if (c != null) {
			if (c.moveToFirst()) {
				result = new SMSMessage();
				fillFromCursor(result, c);
			}
			c.close();
		}
		return result;
	}
	
	private SMSMessage getMessageWithAddress(Uri uri) {
		SMSMessage msg = null;
		Cursor cursor = mContentResolver.query(uri, SMS_PROJECTION, DRAFT_MESSAGE_SELECTION, null, null);
		if (cursor != null) {
			msg = new SMSMessage();
			cursor.moveToFirst();
			
			while (true) {
				fillFromCursor(msg, cursor);
				if (cursor.isAfterLast()) {
					break;
				}
				cursor.moveToNext();
				
				if (msg.mAddress != null && msg.mAddress.length() != 0)
					break;
			}
			cursor.close();
		}
		return msg;
	}

	public void clearCache() {
		synchronized (mSMSConversionCache) {
			mSMSConversionCache.clear();
		}
	}
	
	// return true if the conversation is inserted into the conv list, otherwise false.
	private boolean fillFromCursor(SMSConversation conv, Cursor c) {
		
		// Column 0 is thread_id in ALL_THREADS_PROJECTION; the msg_count and snippet columns are
		// never read, and both values come from separate queries that skip drafts and pending
		// rows.
		conv.mThreadId = c.getLong(0);
		
		if (mNeedFilterZeroThreadId && conv.mThreadId == 0)
			return false;
		
		synchronized (mSMSConversionCache) {
			SMSConversation cachedConv = mSMSConversionCache.get(conv.mThreadId);
			if (cachedConv != null) {
				if (cachedConv == SMSConversation.EMPTY)
					return false;
					
				// Cached counts, snippet and date are reused unchanged until clearCache, while the
				// person id is looked up again each time from the cached address.
				conv.mMessageCount = cachedConv.mMessageCount;
				conv.mUnreadMessageCount = cachedConv.mUnreadMessageCount;
				conv.mSnippet = cachedConv.mSnippet;
				conv.mAddress = cachedConv.mAddress;
				conv.mDate = cachedConv.mDate;
				
				ContactQuickInfo contact = mApplication.getMediaServer().getContactQuickInfoLoader().lookupNumber(conv.mAddress);
				if (contact != null && contact != ContactQuickInfo.EMPTY) {
					conv.mPersonId = contact.mId;
				}
				return true;
			}
		}
		
		// A thread whose only rows are drafts or pending sends has no such message and is cached
		// as EMPTY, so later lists skip it without querying.
		SMSMessage msg = getFirstSMSMessage(conv.mThreadId);
		if (msg == null) {
			synchronized (mSMSConversionCache) {
				mSMSConversionCache.put(conv.mThreadId, SMSConversation.EMPTY);
			}
			return false;
		}

		conv.mMessageCount = getMessagesCount(conv.mThreadId);
		conv.mUnreadMessageCount = (int)getUnreadMessageCount(conv.mThreadId);

		conv.mPersonId = msg.mPersonId;
		conv.mSnippet = msg.mBody;
		conv.mAddress = msg.mAddress;
		conv.mDate = msg.mDate;

		ContactQuickInfo contact = mApplication.getMediaServer().getContactQuickInfoLoader().lookupNumber(conv.mAddress);
		// The message's own person id wins when nonzero; the contact lookup only fills a zero.
		if (contact != null && contact != ContactQuickInfo.EMPTY && conv.mPersonId == 0) {
			conv.mPersonId = contact.mId;
		}

		synchronized (mSMSConversionCache) {
			// The caller's own object becomes the cache entry, so later edits to it by that caller
			// show up in cache hits. The lock is not held while loading, so two threads can load
			// the same thread and the later put wins.
			mSMSConversionCache.put(conv.mThreadId, conv);
		}

		return true;
	}

	/**
	 * A cached EMPTY counts as a miss and the thread is queried again. A real hit returns the
	 * shared cached object with its person id refreshed. A thread that fillFromCursor leaves out
	 * gives null.
	 */
	public SMSConversation getConversationById(long threadId) {
		String selection = "thread_id = ?";
		String[] selectionArgs = { threadId + "" };

		Cursor c = null;
		SMSConversation result = null;

		synchronized (mSMSConversionCache) {
			result = mSMSConversionCache.get(threadId);
			if (result != null && result != SMSConversation.EMPTY) {
				ContactQuickInfo contact = mApplication.getMediaServer().getContactQuickInfoLoader().lookupNumber(result.mAddress);
				if (contact != null && contact != ContactQuickInfo.EMPTY) {
					result.mPersonId = contact.mId;
				}
				return result;
			}
		}

		result = null;
		// The same thread list query as getConversations, narrowed to one thread_id.
		c = mContentResolver.query(sAllThreadsUri, ALL_THREADS_PROJECTION, selection, selectionArgs, SORT_ORDER);

		if (c != null) {
			if (c.moveToFirst()) {
				result = new SMSConversation();
				if (fillFromCursor(result, c)) {
					// The unread count is taken again after the fill and the object is put into
					// the cache again under the same key.
					result.mUnreadMessageCount = (int) getUnreadMessageCount(result.mThreadId);
					synchronized (mSMSConversionCache) {
						mSMSConversionCache.put(result.mThreadId, result);
					}
				} else {
					result = null;
				}
			}

			c.close();
		}

		return result;
	}

    /**
     * Despite the offset parameter the list always starts at the first thread; reading stops once
     * the list holds offset + limit conversations, so a caller must skip the first offset entries.
     * For offset 20 and limit 10 it stops at 30 valid conversations. Skipped threads do not count
     * toward that total, and limit 0 or less reads every thread.
     */
    public ArrayList<SMSConversation> getConversations(long offset, long limit) {
		ArrayList<SMSConversation> list = new ArrayList<SMSConversation>();

		final String selection = null;
		final String[] selectionArgs = null;
		Cursor cursor = mContentResolver.query(sAllThreadsUri, ALL_THREADS_PROJECTION, selection, selectionArgs, SORT_ORDER);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SMSConversation conv = new SMSConversation();
					boolean info_available = fillFromCursor(conv, cursor);
					if (info_available) {
						list.add(conv);
					} else {
						Log.v(TAG, "The conversation is invalid.");
					}
				} while ((!(limit > 0 && offset + limit <= list.size())) && cursor.moveToNext());
			}
			cursor.close();
		}

		return list;
    }

    public int getConversationCount() {
    	int result = 0;

    	final String selection = null;
		final String[] selectionArgs = null;
		Cursor cursor = mContentResolver.query(sAllThreadsUri, ALL_THREADS_PROJECTION, selection, selectionArgs, SORT_ORDER);
		if (cursor != null) {
			// Raw row count of the thread list, which includes threads getConversations skips,
			// such as EMPTY ones or thread 0 on HTC, so it can exceed that list's size.
			result = cursor.getCount();
			cursor.close();
		}

		return result;
    }

    private void fillFromCursor(SMSMessage msg, Cursor c) {
		// Protocol and status columns are fetched but not read. mRead is true only for read equal
		// to 1, and mSent holds the seen column.
		msg.mId = c.getLong(SMS_ID);
		msg.mThreadId = c.getLong(SMS_THREAD_ID);
		msg.mAddress = c.getString(SMS_ADDRESS);
		msg.mPersonId = c.getLong(SMS_PERSON);
		msg.mDate = c.getLong(SMS_DATE);
		msg.mRead = c.getInt(SMS_READ) == 1;
		msg.mType = c.getInt(SMS_TYPE);
		// Subject and body pass through replaceInvalidXMLCharacters before they are stored on the
		// message.
		msg.mSubject = TrueDroidParser.replaceInvalidXMLCharacters(c.getString(SMS_SUBJECT));
		msg.mBody = TrueDroidParser.replaceInvalidXMLCharacters(c.getString(SMS_BODY));
		msg.mSent = c.getInt(SMS_SEEN) == 1;
    }

    /**
     * Messages come newest first. With limit above zero, LIMIT and OFFSET are appended to the sort
     * string: offset 40 and limit 20 give "date DESC LIMIT 20 OFFSET 40", the 41st to 60th newest
     * rows. With limit 0 or less the offset is ignored and every row is returned.
     */
    public ArrayList<SMSMessage> getMessages(long threadId, long offset, long limit) {
		ArrayList<SMSMessage> list = new ArrayList<SMSMessage>();

		Uri uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);

		Cursor c;
		if (limit > 0) {
			c = mContentResolver.query(uri, SMS_PROJECTION, DRAFT_MESSAGE_SELECTION, null, SORT_ORDER + " LIMIT " + limit + " OFFSET " + offset);
		} else {
			c = mContentResolver.query(uri, SMS_PROJECTION, DRAFT_MESSAGE_SELECTION, null, SORT_ORDER);
		}

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					SMSMessage msg = new SMSMessage();
					fillFromCursor(msg, c);	

					list.add(msg);

				} while (c.moveToNext());
			}

			c.close();
		}

		return list;
    }

	public int getMessagesCount(long threadId) {
		int result = 0;
		// Thread ids of zero or below return 0 without a query.
		if (threadId <= 0) {
			return result;
		}
		Uri uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, threadId);
		// Counts the thread's rows with drafts and pending sends left out, the same rows
		// getMessages returns.
		Cursor cursor = mContentResolver.query(uri, COUNTS, DRAFT_MESSAGE_SELECTION, null, SORT_ORDER);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		}
		
		return result;
	}
}
