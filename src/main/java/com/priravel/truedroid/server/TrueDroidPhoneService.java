/*
 * Carries out a UPnP service's phone actions (cling action types) through Android telephony and
 * the call log provider. Each action passes the caller's RemoteClientInfo to checkClientAccess
 * before doing any work. Calls are placed with intents, while ending and answering go through the
 * ITelephony interface, which is reached by reflection. Call log reads share one private overload:
 * it fetches a page of Call objects, counts all matches, fills in contact names and avatar URLs
 * from the shared ContactQuickInfoLoader, and serializes the result with TrueDroidParser into a
 * CallLogResult. Ending a call or deleting log rows is followed by
 * TrueDroidResourceContentObserver.resetCallLogLastModifyTime.
 */
package com.priravel.truedroid.server;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.priravel.truedroid.action.MyPhoneStateListener;
import com.priravel.truedroid.action.TrueDroidResourceContentObserver;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.ContactQuickInfo;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.phone.Call;
import com.priravel.truedroid.phone.PhoneState;
import com.priravel.truedroid.support.AbstractPhoneService;
import com.priravel.truedroid.support.model.CallLogResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public class TrueDroidPhoneService extends AbstractPhoneService
{
	private static final Logger logger = Logger.getLogger(TrueDroidPhoneService.class.getName());

	/** The call log sort order description */
	private static final String CALLLOG_SORT_ORDER = CallLog.Calls.DEFAULT_SORT_ORDER;

	/** Length of a week interval in ms */
	private static final long NEW_SECTION_TIME_WINDOW = TimeUnit.DAYS.toMillis(7);

	/**
	 * The columns loaded for each Call; getPhoneCallLog looks them up by name, so their order here
	 * does not matter to it.
	 */
	private static final String[] CALLLOG_PROJECTION = new String[] { CallLog.Calls._ID, // 0

	CallLog.Calls.NUMBER, // 1
	CallLog.Calls.TYPE, // 2
	CallLog.Calls.DURATION, // 3
	CallLog.Calls.DATE, // 4
	CallLog.Calls.NEW, // 5
	};

	/**
	 * The constructor casts the application context to TrueDroidAppImpl, so this class only works
	 * inside that application; its media server supplies the contact loader and avatar URLs.
	 */
	private TrueDroidAppImpl mApplication = null;

	private TelephonyManager mTelephonyMgr = null;

	private ContactQuickInfoLoader mContactQuickInfoLoader = null;

	public TrueDroidPhoneService(Context ctx)
	{
		this.mApplication = (TrueDroidAppImpl) ctx.getApplicationContext();
		this.mTelephonyMgr = (TelephonyManager) this.mApplication.getSystemService(Context.TELEPHONY_SERVICE);
		this.mContactQuickInfoLoader = this.mApplication.getMediaServer().getContactQuickInfoLoader();
	}

	/**
	 * getITelephony is a non-public method of TelephonyManager, so it is found on the manager's
	 * runtime class and made accessible before invoking. Any reflection failure is rethrown as
	 * IllegalStateException.
	 */
	private ITelephony getTelephonyService()
	{
		try
		{
			Class<?> c = Class.forName(mTelephonyMgr.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			return (ITelephony) m.invoke(mTelephonyMgr); // 获取ITelephony
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ACTION_CALL places the call directly, while ACTION_VIEW only opens the dialer with the
	 * number; the result is false when startActivity throws.
	 */
	private boolean doDial(final String number, final boolean makeTheCall)
	{
		boolean started = false;
		try
		{
			final Intent intent = new Intent(makeTheCall ? Intent.ACTION_CALL : Intent.ACTION_VIEW, Uri.parse("tel:" + number));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mApplication.startActivity(intent);
			started = true;
		}
		catch (Exception e)
		{
		}
		return started;
	}

	@Override
	public String startPhoneCall(String phoneNumber, RemoteClientInfo remoteClientInfo) throws ActionException
	{
		checkClientAccess(remoteClientInfo);

		// Dialing requires a present TelephonyManager, a SIM in SIM_STATE_READY and airplane mode
		// off; any failed check gives the same "sim card is not ready" error.
		TelephonyManager manager = (TelephonyManager) this.mApplication.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
		{
			throw new IllegalStateException("sim card is not ready");
		}

		// airplane mode
		if (manager.getSimState() != TelephonyManager.SIM_STATE_READY || isAirplaneModeOn(mApplication))
		{
			throw new IllegalStateException("sim card is not ready");
		}

		if (!doDial(phoneNumber, true))
		{
			throw new IllegalStateException("the call could not be started");
		}

		return "";
	}

	@Override
	public String stopPhoneCall(RemoteClientInfo remoteClientInfo) throws ActionException
	{
		checkClientAccess(remoteClientInfo);

		ITelephony ts = getTelephonyService();
		// Ending a call adds a call log entry, so the observer's recorded modification time for
		// the call log is reset afterwards.
		ts.endCall();
		TrueDroidResourceContentObserver.resetCallLogLastModifyTime();
		return "";
	}

	/**
	 * Sends a key-down then a key-up MEDIA_BUTTON broadcast for KEYCODE_HEADSETHOOK, which
	 * together make one full press; both are ordered broadcasts delivered only to receivers
	 * holding CALL_PRIVILEGED.
	 */
	private void answerPhoneHeadsethook()
	{
		// Simulate a press of the headset button to pick up the call
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		mApplication.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		mApplication.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}

	private void answerPhoneAidl() throws Exception
	{
		ITelephony ts = getTelephonyService();
		// The ringer is silenced before the call is answered.
		ts.silenceRinger(); // 先静音
		ts.answerRingingCall(); // 接电话
	}

	@Override
	public String answerIncomingCall(RemoteClientInfo remoteClientInfo) throws ActionException
	{
		checkClientAccess(remoteClientInfo);

		// The ITelephony route is tried first; any Throwable, including a reflection failure from
		// getTelephonyService, is logged and the headset-button broadcast is used instead.
		try
		{
			answerPhoneAidl();
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "", t);
			answerPhoneHeadsethook();
		}

		return "";
	}

	@Override
	public String rejectIncomingCall(RemoteClientInfo remoteClientInfo) throws ActionException
	{
		checkClientAccess(remoteClientInfo);

		ITelephony ts = getTelephonyService();
		ts.endCall();
		TrueDroidResourceContentObserver.resetCallLogLastModifyTime();

		return "";

	}

	@Override
	public String getPhoneState(RemoteClientInfo remoteClientInfo) throws ActionException
	{
		String s = "";

		try
		{
			checkClientAccess(remoteClientInfo);
			PhoneState phoneState = MyPhoneStateListener.getPhoneState();
			// The listener may not have recorded a state yet; that case is reported as idle.
			if (phoneState == null)
			{
				phoneState = new PhoneState();
				phoneState.mPhoneState = TelephonyManager.CALL_STATE_IDLE;
			}

			s = new TrueDroidParser().generatePhoneState(phoneState);
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "", t);
			throw actionFailure(t);
		}

		return s;
	}

	/**
	 * An empty or null selection limits rows to types 1, 2, 3 and 5. With count > 0, paging is
	 * appended to the sort clause; for count 20 and offset 40 it becomes "date DESC LIMIT 20
	 * OFFSET 40". With count 0, all matching rows are returned.
	 */
	private ArrayList<Call> getPhoneCallLog(String selection, long offset, long count, String[] selectionArgs)
	{
		ArrayList<Call> res = new ArrayList<Call>();

		ContentResolver resolver = mApplication.getContentResolver();

		if (selection == null || selection.length() == 0)
		{
			selection = "type IN (1,2,3, 5) ";
		}

		Cursor c = null;
		if (count > 0)
		{
			c = resolver.query(CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + count + " OFFSET " + offset);
		}
		else
		{
			c = resolver.query(CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
		}

		if (c != null)
		{
			logger.severe("getPhoneCallLog return count: " + c.getCount() + "  start: " + offset + "  count: " + count);

			for (boolean hasData = c.moveToFirst(); hasData; hasData = c.moveToNext())
			{
				Call call = new Call();
				call.mId = c.getString(c.getColumnIndex(CallLog.Calls._ID));
				call.mAddress = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
				call.mDuration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
				call.mDate = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
				call.mType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
				call.mIsNew = c.getInt(c.getColumnIndex(CallLog.Calls.NEW)) == 1;

				// type 5 is reported as incoming
				if (call.mType == CallLog.Calls.INCOMING_TYPE || call.mType == CallLog.Calls.OUTGOING_TYPE || call.mType == CallLog.Calls.MISSED_TYPE || call.mType == 5)
				{
					if (call.mType == 5)
					{
						call.mType = CallLog.Calls.INCOMING_TYPE;
					}
					res.add(call);
				}
			}
			c.close();
			logger.severe("getPhoneCallLog return count at end: " + res.size());

		}

		return res;

	}

	/**
	 * Counts every match with no paging, giving the total that clients use to page through the
	 * log. Only a null selection gets the default type filter.
	 */
	private int getPhoneCallLogCount(String selection, String[] selectionArgs)
	{
		int count = 0;

		ContentResolver resolver = mApplication.getContentResolver();

		Cursor c = null;

		if (selection == null)
		{
			String where = "(1,2,3,5)";
			c = resolver.query(CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION, CallLog.Calls.TYPE + " IN " + where, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		}
		else
		{
			c = resolver.query(CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
		}

		if (c != null)
		{
			count = c.getCount();
			c.close();
		}

		return count;
	}

	/**
	 * Paging values come in as unsigned 32-bit values and are read as longs. The page and the
	 * total run as two separate queries with the same selection and arguments.
	 */
	private CallLogResult getPhoneCallLog(UnsignedIntegerFourBytes firstResult, UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo,
			String selection, String[] selectionArgs) throws ActionException
	{
		CallLogResult result = null;

		try
		{
			checkClientAccess(remoteClientInfo);

			long start = firstResult.getValue();
			long count = maxResults.getValue();

			List<Call> calls = getPhoneCallLog(selection, start, count, selectionArgs);
			long totalMatches = getPhoneCallLogCount(selection, selectionArgs);

			for (Call call : calls)
			{
				try
				{
					// A failed lookup for one call is logged, and that call is still returned
					// without contact details.
					ContactQuickInfo contact = this.mContactQuickInfoLoader.lookupNumber(call.mAddress);
					if (contact != null && contact != ContactQuickInfo.EMPTY)
					{
						call.mDisplayName = contact.mName;
						// A positive photo id means the contact has a photo, so an avatar URL is
						// built for this client.
						if (contact.mPhotoId > 0)
						{
							call.mAvatarUri = Uri.parse(this.mApplication.getMediaServer().getAvatarURL(remoteClientInfo, contact.mPhotoId));
						}
						call.mContactId = "" + contact.mId;
					}
				}
				catch (Exception e)
				{
					logger.severe(e + " get avatar error.");
				}
			}

			logger.severe("getPhoneCallLog start to generate the string");
			String r = new TrueDroidParser().generateCallLogs(calls);
			logger.severe("getPhoneCallLog end to generate the string: " + r);
			// Holds the serialized page, the number of calls in it and the total number of
			// matches.
			result = new CallLogResult(r, calls.size(), totalMatches);

		}
		catch (Exception e)
		{
			logger.severe("" + e);
			throw actionFailure(e);
		}

		return result;
	}

	@Override
	public CallLogResult getPhoneCallLog(UnsignedIntegerFourBytes firstResult, UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo)
			throws ActionException
	{
		return getPhoneCallLog(firstResult, maxResults, remoteClientInfo, null, null);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public CallLogResult getMissingPhoneCallLog(UnsignedIntegerFourBytes firstResult, UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo)
			throws ActionException
	{
		String selection = null;
		String[] selectionArgs = null;
		// Missed calls here mean type 3 and new = 1; from ICE_CREAM_SANDWICH on they must also
		// have is_read = 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			selection = "is_read IS NOT NULL AND is_read = ? " + "AND new = ? AND type = ? ";
			selectionArgs = new String[] { "0", "1", "3" };
		}
		else
		{
			selection = "new = ? AND type = ? ";
			selectionArgs = new String[] { "1", "3" };
		}
		return getPhoneCallLog(firstResult, maxResults, remoteClientInfo, selection, selectionArgs);
	}

	@Override
	public String deleteCallLog(String Id, RemoteClientInfo remoteClientInfo) throws ActionException
	{
		try
		{

			checkClientAccess(remoteClientInfo);

			ContentResolver resolver = mApplication.getContentResolver();

			// The id is bound as a parameter, and the number of deleted rows is returned as a
			// string.
			int ret = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[] { Id });

			TrueDroidResourceContentObserver.resetCallLogLastModifyTime();

			return ret + "";
		}
		catch (Exception e)
		{
			logger.severe("" + e);
			throw actionFailure(e);
		}
	}

	@Override
	public String deleteCallLogs(String inIds, RemoteClientInfo remoteClientInfo) throws ActionException
	{
		checkClientAccess(remoteClientInfo);

		// Example: "12, 15,20" becomes the ids 12, 15 and 20 and the clause _id IN (?,?,?). A null
		// or empty string deletes nothing and skips the reset.
		if (null != inIds && inIds.length() != 0)
		{
			ContentResolver resolver = mApplication.getContentResolver();
			// bind each comma-separated id as a parameter
			String[] ids = inIds.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = ids[i].trim();
				placeholders.append(i == 0 ? "?" : ",?");
			}
			resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " IN (" + placeholders + ")", ids);
			TrueDroidResourceContentObserver.resetCallLogLastModifyTime();
		}

		return "";
	}

	@Override
	public CallLogResult refreshCallLog(String Id, RemoteClientInfo remoteClientInfo) throws ActionException
	{
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(Id))
		{
			selection = CallLog.Calls._ID + " = ? ";
			selectionArgs = new String[] { Id };
		}
		// maxResults 0 means no LIMIT, so with an empty Id the whole default-filtered log is
		// returned, and with an Id only that row.
		return getPhoneCallLog(new UnsignedIntegerFourBytes(0), new UnsignedIntegerFourBytes(0), remoteClientInfo, selection, selectionArgs);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public String markCallLogAsRead(String Id, RemoteClientInfo remoteClientInfo) throws ActionException
	{

		try
		{
			checkClientAccess(remoteClientInfo);

			ContentValues cv = new ContentValues(2);
			ContentResolver resolver = this.mApplication.getContentResolver();
			String selection = null;
			String[] selectionArgs = null;
			// With an Id, only that row is updated, and only if its type is 3 or 5; without one,
			// every row of type 3 is marked.
			if (!TextUtils.isEmpty(Id))
			{
				selection = CallLog.Calls._ID + " = ? " + "AND (" + CallLog.Calls.TYPE + " = ? OR type= 5)";
				selectionArgs = new String[] { Id, "3" };
			}
			else
			{
				selection = CallLog.Calls.TYPE + " = ?";
				selectionArgs = new String[] { "3" };
			}
			// The IS_READ column exists only from ICE_CREAM_SANDWICH on; older releases clear only
			// NEW.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				cv.put(CallLog.Calls.IS_READ, 1);
				cv.put(CallLog.Calls.NEW, 0);
			}
			else
			{
				cv.put(CallLog.Calls.NEW, 0);
			}
			int count = resolver.update(CallLog.Calls.CONTENT_URI, cv, selection, selectionArgs);

			logger.severe("update call logs : " + count);

			// After the update, the system's missed-call notification is cleared through
			// ITelephony.
			ITelephony ts = getTelephonyService();
			if (ts != null)
			{
				ts.cancelMissedCallsNotification();
			}
		}
		catch (Exception e)
		{
			logger.severe("" + e);
			throw actionFailure(e);
		}

		return "";
	}

	// accurate for API below 17
	public static boolean isAirplaneModeOn(Context context)
	{
		// Below API 17 the setting is read from Settings.System; the key string is the same in
		// both tables, and a missing value counts as off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

		return isAirplaneModeOnAbovePlatform17(context);
	}

	// accurate for API level 17 and above, but not for below 17
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean isAirplaneModeOnAbovePlatform17(Context context)
	{
		// From API 17 on, the airplane mode setting lives in Settings.Global, and a missing value
		// counts as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

}
