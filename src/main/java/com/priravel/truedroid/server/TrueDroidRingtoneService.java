/*
 * Exposes the device's ringtone settings to remote clients: it reads and writes the default sound
 * of a given type through RingtoneManager's static calls, and lists every sound the manager's
 * cursor finds, paged by first result and max results. Each public action calls checkClientAccess
 * first, and data is serialized by TrueDroidParser into the string handed back.
 */
package com.priravel.truedroid.server;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.ringtone.RingtoneInfo;
import com.priravel.truedroid.support.AbstractRingtoneService;
import com.priravel.truedroid.support.model.RingtoneResult;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public class TrueDroidRingtoneService extends AbstractRingtoneService {

	private static final Logger logger = Logger.getLogger(TrueDroidRingtoneService.class.getName());
	
	private TrueDroidAppImpl mApplication;
	private RingtoneManager mRM;
	
	public TrueDroidRingtoneService(Context ctx) {
		// The application context must be a TrueDroidAppImpl, or this cast throws
		// ClassCastException.
		mApplication = (TrueDroidAppImpl)ctx.getApplicationContext();

		mRM = new RingtoneManager(mApplication);
		// TYPE_ALL makes the listing cursor cover ringtone, notification and alarm sounds
		// together.
		mRM.setType(RingtoneManager.TYPE_ALL);
	}

	@Override
	public String setRingtone(String ringtoneUri, UnsignedIntegerFourBytes ringtoneType,
			RemoteClientInfo remoteClientInfo) throws ActionException {

		try {
			checkClientAccess(remoteClientInfo);

			Uri uri = Uri.parse(ringtoneUri);
			// The unsigned value is narrowed to int and used as a RingtoneManager type constant
			// such as TYPE_RINGTONE or TYPE_ALARM; an empty string is returned on success.
			int type = ringtoneType.getValue().intValue();
			RingtoneManager.setActualDefaultRingtoneUri(mApplication, type, uri);

		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return "";
	}

	@Override
	public String getRingtone(UnsignedIntegerFourBytes ringtoneType,
			RemoteClientInfo remoteClientInfo) throws ActionException {
		
		checkClientAccess(remoteClientInfo);

		String s = null;
		// Unlike setRingtone, failures here are logged and not rethrown, so the caller gets null;
		// a null default URI, for one, throws at ringtoneUri.toString() and ends this way.
		try {
			int type = ringtoneType.getValue().intValue();
			Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mApplication, type);
			Ringtone ringtone = RingtoneManager.getRingtone(mApplication, ringtoneUri);
			
			RingtoneInfo r = new RingtoneInfo();
			r.mTitle = ringtone.getTitle(mApplication);
			r.mRingtoneUri = ringtoneUri.toString();
			
			s = new TrueDroidParser().generateRingtone(r);
		} catch (Throwable t) {
			logger.severe("" + t);
		}
		return s;
	}

	@Override
	public String deleteRingtone(String ringtoneUri,
			RemoteClientInfo remoteClientInfo) throws ActionException {

		checkClientAccess(remoteClientInfo);

		// Deleting is not supported; only the client access is checked.
		return "";
	}

	/**
	 * Walks the cursor from first to last row; a null or empty cursor gives an empty list.
	 */
	private ArrayList<RingtoneInfo> getRingtoneList() {
		ArrayList<RingtoneInfo> ringtones = new ArrayList<RingtoneInfo>();
		
		Cursor c = mRM.getCursor();
		if (c != null && c.moveToFirst()) {
			do {
				RingtoneInfo info = new RingtoneInfo();
				info.mTitle = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				info.mRingtoneUri = ContentUris.withAppendedId(Uri.parse(c
						.getString(RingtoneManager.URI_COLUMN_INDEX)), c
						.getLong(RingtoneManager.ID_COLUMN_INDEX)).toString();
				
				ringtones.add(info);
			} while (c.moveToNext());
		}
		return ringtones;
	}
	
	@Override
	public RingtoneResult getRingtoneList(UnsignedIntegerFourBytes firstResult,
			UnsignedIntegerFourBytes maxResults, RemoteClientInfo remoteClientInfo)
			throws ActionException {
		
		RingtoneResult result = null;
		try {
			checkClientAccess(remoteClientInfo);

			long start = firstResult.getValue();
			long count = maxResults.getValue();
			
			List<RingtoneInfo> ringtones = getRingtoneList();
			long totalMatches = ringtones.size();

			// With start and count both zero the whole list is kept. Otherwise a start past the
			// end gives an empty page, and a count of zero or one running past the end is cut to
			// the remainder: with 5 sounds, start 2 and count 0 give items 2 to 4, and start 4 and
			// count 3 give only item 4.
			if (start > 0 || count > 0) {
				if (start >= totalMatches) {
					ringtones = new ArrayList<RingtoneInfo>();
				} else {
					if (count + start > totalMatches || count == 0) {
						count = totalMatches - start;
					}
					ringtones = ringtones.subList((int) start, (int) (start + count));
				}
			}
			
			String r = new TrueDroidParser().generateRingtones(ringtones);
			// The result carries the page size and the full count before paging.
			result = new RingtoneResult(r, ringtones.size(), totalMatches);
			
		} catch (Throwable t) {
			logger.severe("" + t);
			throw actionFailure(t);
		}
		return result;
	}
}
