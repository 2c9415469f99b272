/*
 * Robolectric tests of the /session servlet. They cover how a desktop's session opens after the
 * user answers a DialogActivity and closes by user choice or a lost client. They also cover how
 * device events reach the open stream, and how heartbeats and requests from other addresses are
 * handled. setUp only starts the service. session(false) waits on the user's answer, session(true)
 * is accepted without asking, and each Session reads the stream one event line at a time. The main
 * activity's connection and standby fragments, the LockUtils wake lock and the notification
 * reflect the connection state.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import com.priravel.pconnect.R;
import com.priravel.truedroid.AppTestSupport.Session;
import com.priravel.truedroid.app.DialogActivity;
import com.priravel.truedroid.app.LockUtils;
import com.priravel.truedroid.app.TrueDroidMainActivity;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidSessionServletTest {
    /**
     * A raw HTTP/1.0 request, sent from a second source address to see how another desktop is
     * turned away.
     */
    private static final String GET = "GET /session HTTP/1.0\r\n\r\n";

    @Before
    public void setUp() {
        startService();
    }

    @After
    public void tearDown() {
        shutdown();
    }

    private static void assertLine(String line, String... parts) {
        for (String part : parts) {
            assertTrue(line, line.contains(part));
        }
    }

    private static boolean shows(TrueDroidMainActivity main, String page) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(page);
        // A fragment counts as shown only while it is added and not detached.
        return f != null && f.isAdded() && !f.isDetached();
    }

    /** LockUtils keeps one static wake lock, made by whichever test needed it first. */
    private static boolean locked() {
        // Read by reflection from the private field. A held lock means a session is keeping the
        // device awake.
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(LockUtils.class, "mWakeLock");
        return lock != null && lock.isHeld();
    }

    /** The DialogActivity that asks about 127.0.0.1. */
    private static DialogActivity asked() throws Exception {
        Intent[] started = new Intent[1];
        // Loops until the next started activity is a DialogActivity, skipping others. The array
        // lets the lambda keep the intent it matched.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(DialogActivity.class.getName()));
        assertEquals("127.0.0.1", started[0].getStringExtra("ip"));
        // The dialog is built from the started intent so its buttons act on the pending request.
        return Robolectric.buildActivity(DialogActivity.class, started[0]).setup().get();
    }

    private static void answer(int button) throws Exception {
        asked().findViewById(button).performClick();
    }

    @Test
    public void openAsksTheUserThenDisconnectOrLossCloses() throws Exception {
        TrueDroidMainActivity main = Robolectric.buildActivity(TrueDroidMainActivity.class).setup().get();
        Session refused = session(false);
        answer(R.id.remove);
        // Remove refuses the pending desktop with 403, and add then accepts the next one with 200.
        assertEquals(403, refused.code());
        Session s = session(false);
        answer(R.id.add);
        assertEquals(200, s.code());
        waitFor(() -> shows(main, "connection") && locked());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertEquals(R.drawable.ic_connect_state_icon, shadowOf(nm).getNotification(4321).icon);

        main.getSupportFragmentManager().findFragmentByTag("connection").getView()
                .findViewById(R.id.disconnect).performClick();
        // The disconnect button first sends event 102 to the desktop and then asks for
        // confirmation; after confirming, the stream ends.
        assertLine(s.next(), "<EventType>102</EventType>");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(s.next());
        waitFor(() -> shows(main, "standby") && !locked());

        // A client that goes away is noticed at the next write.
        s = session(true);
        assertEquals(200, s.code());
        waitFor(() -> shows(main, "connection"));
        s.socket.close();
        ISessionControl control = app().getMediaServer().getSesionControl();
        // Only a write fails on a closed socket, so an empty event is sent repeatedly until the
        // peer address clears.
        waitFor(() -> {
            control.sendSessionEvent(new SessionEvent());
            return control.getSessionPeerAddress() == null;
        });
        waitFor(() -> shows(main, "standby"));
    }

    @Test
    public void backOnTheAcceptScreenRefusesAndTheNextDesktopIsAsked() throws Exception {
        Robolectric.buildActivity(TrueDroidMainActivity.class).setup();
        Session refused = session(false);
        // Back on the dialog refuses the request like remove does, and a fresh request is asked
        // about again rather than refused.
        asked().onBackPressed();
        assertEquals(403, refused.code());
        Session s = session(false);
        answer(R.id.add);
        assertEquals(200, s.code());
    }

    @Test
    public void eventsReachTheStreamOneLineEach() throws Exception {
        Session s = session(true);
        assertEquals(200, s.code());
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        // The battery broadcast arrives as event 400 with the level and charging flag.
        assertLine(s.next(), "<EventType>400</EventType>", "<BatteryLevel>42</BatteryLevel>",
                "<BatteryCharging>true</BatteryCharging>");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertLine(s.next(), "<EventType>500</EventType>", "<PackageName>com.example.game</PackageName>");
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The contacts change is reported only after main-looper time passes, here 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertLine(s.next(), "<EventType>600</EventType>");
    }

    @Test
    public void heartbeatIsEchoedAndOnlyThePeerMayPost() throws Exception {
        Session s = session(true);
        assertEquals(200, s.code());
        String beat = "<Event><EventType>100</EventType><EventData><HeartbeatId>77</HeartbeatId>"
                + "<HeartbeatTime>1</HeartbeatTime></EventData></Event>";
        assertEquals(200, http("POST", "/session", beat).code());
        String echo = s.next();
        assertLine(echo, "<EventType>101</EventType>", "<HeartbeatId>77</HeartbeatId>");
        // The echo keeps the HeartbeatId and drops the HeartbeatTime.
        assertFalse(echo, echo.contains("<HeartbeatTime>1</HeartbeatTime>"));

        String post = "POST /session HTTP/1.0\r\nContent-Length: " + beat.length() + "\r\n\r\n" + beat;
        assertEquals(403, new Session("127.0.0.2", post).code());
        assertEquals(409, new Session("127.0.0.2", GET).code());
    }

    @Test
    public void changesWithoutSessionAreKeptForDelayedEvent() throws Exception {
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With no session open, the contacts change is kept and handed out once by /delayedevent,
        // then cleared.
        assertEquals("600", http("GET", "/delayedevent", null).body());
        assertEquals("", http("GET", "/delayedevent", null).body());
    }
}
