package com.priravel.truedroid.app;

import static com.priravel.truedroid.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidMainActivityTest {

    @org.junit.Before public void dbg() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @After
    public void tearDown() {
        shutdown();
    }

    private static TrueDroidMainActivity launch() {
        return Robolectric.buildActivity(TrueDroidMainActivity.class).setup().get();
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsWifiPageAndExitStartsFresh() throws Exception {
        TrueDroidService service = startService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_disconnect_state_icon, n.icon);
        TextView text = n.contentView.apply(app(), null).findViewById(R.id.text);
        assertEquals(app().getString(R.string.service_running), text.getText().toString());

        Session s = session(true);
        assertEquals(200, s.code());
        TrueDroidMainActivity a = launch();
        assertEquals(TrueDroidService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.really_quit), shadowOf(quit).getMessage());
        ok(quit);
        assertTrue(a.isFinishing());
        assertNull(s.next());
        assertEquals(TrueDroidService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // After the exit the next launch is a first launch again: the sleep policy is checked.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        a = launch();
        assertTrue(a.findViewById(R.id.barcode_scan_or_disconnect).isShown());
        AlertDialog sleep = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) sleep.findViewById(R.id.checkbox)).isChecked());
        ok(sleep);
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
        assertEquals(1, ((Spanned) license.getText()).getSpans(0, license.length(), UnderlineSpan.class).length);
        license.performClick();
        assertFalse(about.isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ZXing"));

        shadowOf(a).clickMenuItem(R.id.menu_upgrade);
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.priravel.pconnect", market.getDataString());
    }
}
