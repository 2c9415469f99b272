/*
 * Robolectric tests of the main activity's pages and dialogs as the session changes. The Wi-Fi,
 * connected and standby pages are told apart by which views exist and by their button texts.
 * Sessions are real GET /session requests through AppTestSupport, whose status line and streamed
 * lines show how the server reacted. Covered are the foreground notification, exit ending the
 * session and stopping the service, the about and upgrade menus, the connection hint, disconnect
 * and pairing removal across rotations, and the accept dialog answering a session opened without
 * allow_visit.
 */
package com.priravel.truedroid.app;

import static com.priravel.truedroid.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priravel.pconnect.R;
import com.priravel.truedroid.AppTestSupport.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidMainActivityTest {

    @After
    public void tearDown() {
        // Runs after every test, including the one that never starts the service, so the next test
        // starts from a fresh app.
        shutdown();
    }

    private static TrueDroidMainActivity launch() {
        // setup() runs create, start and resume, so the activity is on screen when returned.
        return Robolectric.buildActivity(TrueDroidMainActivity.class).setup().get();
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the shown page's button, which tells the pages apart. */
    private static String button(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void rotate(ActivityController<TrueDroidMainActivity> c) throws Exception {
        // A copy of the current configuration with only the orientation changed, so the change
        // forces a rebuild of the activity.
        Configuration landscape = new Configuration(c.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
        // Both the connected and the standby page have a run_silent view, so this wait fits either
        // page after the rebuild.
        waitFor(() -> c.get().findViewById(R.id.run_silent) != null);
    }

    @Test
    public void launchShowsWifiPageAndExitStartsFresh() throws Exception {
        TrueDroidService service = startService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Before any connection, the foreground notification uses the disconnected icon and the
        // service_running text.
        assertEquals(R.drawable.ic_disconnect_state_icon, n.icon);
        TextView text = n.contentView.apply(app(), null).findViewById(R.id.text);
        assertEquals(app().getString(R.string.service_running), text.getText().toString());

        Session s = session(true);
        assertEquals(200, s.code());
        TrueDroidMainActivity a = launch();
        // Launching the activity must also start the service.
        assertEquals(TrueDroidService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.really_quit), shadowOf(quit).getMessage().toString());
        ok(quit);
        assertTrue(a.isFinishing());
        // Confirming exit ends the session: the server closes the stream, so next() returns null.
        assertNull(s.next());
        assertEquals(TrueDroidService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // After the exit the next launch is a first launch again: the sleep policy is checked.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        // With the sleep policy at its default, this launch must open the Wi-Fi page and a
        // sleep-policy dialog whose box starts ticked.
        a = launch();
        assertTrue(a.findViewById(R.id.barcode_scan_or_disconnect).isShown());
        AlertDialog sleep = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) sleep.findViewById(R.id.checkbox)).isChecked());
        ok(sleep);
        // OK with the box ticked stores checked as 1.
        assertEquals(1, a.getSharedPreferences("setting_preference", 0).getInt("checked", 0));
    }

    @Test
    public void aboutOpensLicencesAndUpgradeOpensMarket() throws Exception {
        TrueDroidMainActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("V" + AppUtils.getInstance().getAppVersion().versionName,
                ((TextView) about.findViewById(R.id.about_appversion)).getText().toString());
        TextView license = about.findViewById(R.id.about_license);
        // Exactly one underline span marks the licence text as a link.
        assertEquals(1, ((Spanned) license.getText()).getSpans(0, license.length(), UnderlineSpan.class).length);
        license.performClick();
        // Clicking the licence closes the about dialog and opens an alert whose text mentions
        // ZXing.
        assertFalse(about.isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ZXing"));

        shadowOf(a).clickMenuItem(R.id.menu_upgrade);
        // Upgrade must open the store page for this package through a VIEW intent.
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.priravel.pconnect", market.getDataString());
    }

    @Test
    public void connectedAndStandbyPagesFollowTheSession() throws Exception {
        startService();
        // The activity is already showing when the session opens, so it has to switch to the
        // connected page by itself.
        ActivityController<TrueDroidMainActivity> c = Robolectric.buildActivity(TrueDroidMainActivity.class).setup();
        Session s = session(true);
        assertEquals(200, s.code());
        waitFor(() -> c.get().findViewById(R.id.run_silent) != null);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.connection_notfication),
                ((TextView) hint.findViewById(R.id.status_content)).getText().toString());
        // The connection hint appears once the session is up, with its box ticked.
        assertTrue(((CheckBox) hint.findViewById(R.id.checkbox)).isChecked());
        ok(hint);
        // OK with the box ticked stores connectionchecked as 1; the reconnect below then expects
        // no hint.
        assertEquals(1, app().getSharedPreferences("setting_preference", 0).getInt("connectionchecked", 0));
        rotate(c);
        assertEquals(app().getString(R.string.run_silent), button(c.get(), R.id.run_silent));
        // After the rotation the hint must not come back.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Disconnect, confirmed: the session ends and the standby page shows, also after a rotation.
        click(c.get(), R.id.disconnect);
        // Disconnect pushes an event of type 102 down the session stream before the confirmation
        // is answered.
        assertTrue(s.next().contains("<EventType>102</EventType>"));
        AlertDialog disconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.standby_dialog), shadowOf(disconnect).getMessage().toString());
        ok(disconnect);
        // Once the standby dialog is confirmed, the server closes the stream.
        assertNull(s.next());
        waitFor(() -> button(c.get(), R.id.run_silent).equals(app().getString(R.string.setup_wifi)));
        rotate(c);
        // After rotating on the standby page, the second button must read remove_pairing.
        assertEquals(app().getString(R.string.remove_pairing), button(c.get(), R.id.disconnect));

        // Removing the pairing goes back to the Wi-Fi page.
        click(c.get(), R.id.disconnect);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> c.get().findViewById(R.id.barcode_scan_or_disconnect) != null);
        // Removing the pairing must clear allow_visit, read with a default of true so a missing
        // value fails.
        assertFalse(app().getSharedPreferences("visit_setting", 0).getBoolean("allow_visit", true));

        // Connected again, without the hint; run in background finishes the activity.
        Session again = session(true);
        assertEquals(200, again.code());
        waitFor(() -> c.get().findViewById(R.id.run_silent) != null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(c.get(), R.id.run_silent);
        // Run in background must finish the activity.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void acceptDialogAnswersTheWaitingSession() throws Exception {
        startService();
        launch();
        // The remove button is tried first, then add; each round opens a session without
        // allow_visit, which must start DialogActivity.
        for (int button : new int[] {R.id.remove, R.id.add}) {
            Session s = session(false);
            Intent[] asked = new Intent[1];
            // Started activities are polled until the DialogActivity intent appears; any other
            // intent is skipped.
            waitFor(() -> {
                Intent i = shadowOf(app()).getNextStartedActivity();
                if (i != null && i.getComponent().getClassName().equals(DialogActivity.class.getName())) {
                    asked[0] = i;
                }
                return asked[0] != null;
            });
            DialogActivity d = Robolectric.buildActivity(DialogActivity.class, asked[0]).setup().get();
            // The dialog text names the peer asking to connect, here the loopback address.
            assertEquals(app().getString(R.string.communicationString, "127.0.0.1"), button(d, R.id.text));
            click(d, button);
            assertTrue(d.isFinishing());
            // Remove answers the waiting request with 403, add with 200.
            assertEquals(button == R.id.add ? 200 : 403, s.code());
        }
        waitFor(() -> "127.0.0.1".equals(app().getMediaServer().getSesionControl().getSessionPeerAddress()));
    }
}
