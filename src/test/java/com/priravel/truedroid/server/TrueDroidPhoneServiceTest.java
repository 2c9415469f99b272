/*
 * Robolectric tests of X_SM_PhoneService: placing, answering, rejecting and ending calls, refusing
 * calls without a SIM or in airplane mode, and listing, refreshing, marking and deleting call-log
 * entries. setUp starts the service, adds Alice at 5550101, keeps the telephony shadow to drive
 * call states, and keeps the accepted session whose stream carries phone-state events. Call-log
 * rows are inserted directly and their ids follow insertion order. Listings run newest date first,
 * which the expected pages and ids depend on.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static com.priravel.truedroid.server.PhoneTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidhost.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidPhoneServiceTest {
    private static final String PHONE = "X_SM_PhoneService";

    private Session mSession;
    /**
     * Setting its call state is how the tests simulate ringing and idle phones.
     */
    private ShadowTelephonyManager mTelephony;

    @Before
    public void setUp() throws Exception {
        Host.install();
        startService();
        addContact("Alice", "5550101");
        mTelephony = shadowOf(app().getSystemService(TelephonyManager.class));
        mSession = session(true);
        assertEquals(200, mSession.code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    /**
     * Every row lasts 65 seconds. isRead may be null to leave is_read unset, which matters for the
     * missed-call rule.
     */
    private static void addCall(String number, int type, long date, int isNew, Integer isRead) {
        insert(CallLog.Calls.CONTENT_URI, "number", number, "type", type, "date", date, "duration", 65, "new", isNew,
                "is_read", isRead);
    }

    // Ids by date: 1 incoming (Alice), 2 missed and unread, 3 rejected, 4 missed without is_read,
    // 5 voicemail, 6 missed but not new.
    private static void addCalls() {
        addCall("5550101", CallLog.Calls.INCOMING_TYPE, 600, 0, 1);
        addCall("5550202", CallLog.Calls.MISSED_TYPE, 500, 1, 0);
        addCall("5550303", 5, 400, 1, 0);
        addCall("5550404", CallLog.Calls.MISSED_TYPE, 300, 1, null);
        addCall("5550505", CallLog.Calls.VOICEMAIL_TYPE, 200, 1, 0);
        addCall("5550606", CallLog.Calls.MISSED_TYPE, 100, 0, 0);
    }

    @Test
    public void callsAreStartedAnsweredRejectedAndStopped() throws Exception {
        call(PHONE, "StartPhoneCall", "<PhoneNumber>5550101</PhoneNumber>");
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        mTelephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        // The ringing event names the caller by the contact name found from the number.
        String ringing = event(mSession, 300);
        assertTrue(ringing, ringing.contains("<PhoneState>1<") && ringing.contains("<DisplayName>Alice<"));
        assertTrue(out(call(PHONE, "GetPhoneState", ""), "Result").contains("<PhoneState>1<"));
        call(PHONE, "AnswerIncomingCall", "");
        // In these events PhoneState 1 is ringing, 2 is off hook and 0 is idle.
        assertTrue(event(mSession, 300).contains("<PhoneState>2<"));
        call(PHONE, "StopPhoneCall", "");
        assertTrue(event(mSession, 300).contains("<PhoneState>0<"));

        mTelephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550202");
        event(mSession, 300);
        call(PHONE, "RejectIncomingCall", "");
        assertTrue(event(mSession, 300).contains("<PhoneState>0<"));
        // Rejecting must also leave the telephony state idle, not only report idle in the event.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, app().getSystemService(TelephonyManager.class).getCallState());
    }

    // Without the session answering is refused, and the headset fallback is not taken either.
    @Test
    public void answerWithoutTheSessionIsRefused() throws Exception {
        mTelephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        app().getMediaServer().getSesionControl().closeSession(4004, "test");
        assertEquals("801", out(call(PHONE, "AnswerIncomingCall", ""), "errorCode"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .noneMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
    }

    @Test
    public void callsAreRefusedWithoutSimOrInAirplaneMode() throws Exception {
        mTelephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // A missing SIM and airplane mode both make StartPhoneCall fail with status 500, and
        // neither starts a dialer.
        assertEquals(500, call(PHONE, "StartPhoneCall", "<PhoneNumber>5550101</PhoneNumber>").code());
        mTelephony.setSimState(TelephonyManager.SIM_STATE_READY);
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(500, call(PHONE, "StartPhoneCall", "<PhoneNumber>5550101</PhoneNumber>").code());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void callLogIsListedRefreshedMarkedAndDeleted() throws Exception {
        addCalls();
        Resp all = call(PHONE, "GetPhoneCallLog", page(0, 0));
        // Six rows are stored but the voicemail row is left out, so both the list and the total
        // are 5.
        assertEquals("5/5", counts(all));
        assertTrue(out(all, "Result").contains("<DisplayName>Alice<"));
        Resp second = call(PHONE, "GetPhoneCallLog", page(1, 2));
        assertEquals("2/5", counts(second));
        // Newest first, offset 1 with count 2 gives ids 2 and 3.
        assertTrue(out(second, "Result").contains("5550202") && out(second, "Result").contains("5550303"));
        // Only id 2 is missed, new and explicitly unread, and refreshing it alone also gives 1/1.
        assertEquals("1/1", counts(call(PHONE, "GetMissingPhoneCallLog", page(0, 0))));
        assertEquals("1/1", counts(call(PHONE, "RefreshCallLog", "<Id>2</Id>")));

        call(PHONE, "MarkCallLogAsRead", "<Id>2</Id>");
        assertEquals("0/0", counts(call(PHONE, "GetMissingPhoneCallLog", page(0, 0))));
        assertEquals("1", out(call(PHONE, "DeleteCallLog", "<Id>1</Id>"), "Result"));
        // After ids 1, 2 and 3 are deleted, rows 4, 5 and 6 remain; the voicemail row drops out of
        // the list, leaving 2.
        call(PHONE, "DeleteCallLogs", "<Ids>2, 3</Ids>");
        assertEquals("2/2", counts(call(PHONE, "GetPhoneCallLog", page(0, 0))));
    }

    // Rejected calls (type 5) read as incoming, voicemail is left out; missed means type 3, new and
    // is_read set to 0; a page past the end is empty.
    @Test
    public void callLogRules() throws Exception {
        addCalls();
        String rejected = out(call(PHONE, "RefreshCallLog", "<Id>3</Id>"), "Result");
        assertTrue(rejected, rejected.contains("<Type>1</Type>"));
        // the total counts the row the list leaves out
        assertEquals("0/1", counts(call(PHONE, "RefreshCallLog", "<Id>5</Id>")));
        String missed = out(call(PHONE, "GetMissingPhoneCallLog", page(0, 0)), "Result");
        // Id 4 lacks is_read and id 6 is not new, so only 5550202 qualifies.
        assertTrue(missed, missed.contains("5550202") && !missed.contains("5550404") && !missed.contains("5550606"));
        // Offset 5 equals the list size, so the page is empty while the total stays 5.
        assertEquals("0/5", counts(call(PHONE, "GetPhoneCallLog", page(5, 3))));
    }
}
