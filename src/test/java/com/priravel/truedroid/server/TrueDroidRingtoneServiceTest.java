/*
 * Robolectric tests of X_SM_RingtoneService: listing, setting and reading back ringtones, and
 * refusing changes without a session. setUp inserts three internal sounds, flagged as ringtone,
 * notification and alarm. It keeps the ringtone's URI, then opens an accepted session.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static com.priravel.truedroid.server.PhoneTestSupport.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.provider.MediaStore;

import androidhost.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidRingtoneServiceTest {
    private static final String RINGTONES = "X_SM_RingtoneService";

    private Uri mBell;

    @Before
    public void setUp() throws Exception {
        Host.install();
        startService();
        Uri sounds = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        // The URI returned by the insert is what the service must echo as RingtoneUri.
        mBell = insert(sounds, "title", "Bell", "is_ringtone", 1, "mime_type", "audio/ogg", "_data", "/system/bell.ogg");
        insert(sounds, "title", "Chime", "is_notification", 1, "mime_type", "audio/ogg", "_data", "/system/chime.ogg");
        insert(sounds, "title", "Wake", "is_alarm", 1, "mime_type", "audio/ogg", "_data", "/system/wake.ogg");
        assertEquals(200, session(true).code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    @Test
    public void ringtonesAreListedPagedSetAndReadBack() throws Exception {
        Resp all = call(RINGTONES, "GetRingtoneList", page(0, 0));
        // Sounds with any of the three flags are listed, so the list holds 3.
        assertEquals("3/3", counts(all));
        assertTrue(out(all, "Result").contains("<RingtoneUri>" + mBell + "<"));
        // Offset 2 leaves one sound, so count 5 returns 1. Offset 3 is at the end and returns
        // none, even with count 0.
        assertEquals("1/3", counts(call(RINGTONES, "GetRingtoneList", page(2, 5))));
        assertEquals("0/3", counts(call(RINGTONES, "GetRingtoneList", page(3, 0))));

        // Type 1 is written and then read with the same type, and the answer must carry Bell's
        // title and URI.
        call(RINGTONES, "SetRingtone", "<RingtoneUri>" + mBell + "</RingtoneUri><RingtoneType>1</RingtoneType>");
        String ringtone = out(call(RINGTONES, "GetRingtone", "<RingtoneType>1</RingtoneType>"), "Result");
        assertTrue(ringtone, ringtone.contains("<Title>Bell<") && ringtone.contains(mBell + "<"));
    }

    // Deleting only checks the caller: the sound stays, and without a session the answer is a fault.
    @Test
    public void deleteRingtoneOnlyChecksAccess() throws Exception {
        assertEquals(200, call(RINGTONES, "DeleteRingtone", "<RingtoneUri>" + mBell + "</RingtoneUri>").code());
        assertEquals("3/3", counts(call(RINGTONES, "GetRingtoneList", page(0, 0))));
        app().getMediaServer().getSesionControl().closeSession(4004, "test");
        Resp refused = call(RINGTONES, "DeleteRingtone", "<RingtoneUri>" + mBell + "</RingtoneUri>");
        assertEquals(500, refused.code());
        assertEquals("801", out(refused, "errorCode"));
    }

    @Test
    public void setRingtoneWithoutTheSessionIsRefused() throws Exception {
        app().getMediaServer().getSesionControl().closeSession(4004, "test");
        Resp refused = call(RINGTONES, "SetRingtone", "<RingtoneUri>" + mBell + "</RingtoneUri><RingtoneType>1</RingtoneType>");
        // Without the session, setting a ringtone answers with error code 801.
        assertEquals("801", out(refused, "errorCode"));
    }
}
