// The start of the app on the Robolectric Android host: stands in for the device that runs the app
// (its system services, broadcasts, camera frames, screen and the user's taps). Run it alone with
//   mvn -q test -Dtest=AppHost -Dapphost.commands=FILE_OR_FIFO [-Dapphost.seed=DIR] [-Dapphost.seconds=N]
// and give it one command per line (see command(); "quit" stops it).
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.app.TrueDroidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.HostCamera.class)
public class AppHost {
    private static final Uri SMS_URI = Uri.parse("content://sms");

    private final BlockingQueue<String> mCommands = new LinkedBlockingQueue<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    // The app's sent texts waiting for their result: the sent intent and the row recorded for it.
    private final Map<PendingIntent, Uri> mSends = new LinkedHashMap<>();
    private final Set<SurfaceHolder.Callback> mSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private Application mApp;
    private int mStartId;

    // ShadowCamera keeps no list of open cameras; the host needs it to feed preview frames.
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        public static final List<Camera> sOpened = new CopyOnWriteArrayList<Camera>();

        @Implementation
        protected static Camera open(int cameraId) {
            Camera camera = ShadowCamera.open(cameraId);
            sOpened.add(camera);
            return camera;
        }

        /**
         * Always opens camera 0, whereas Android's Camera.open() without an id opens the first
         * back-facing camera and gives null when the device has none.
         */
        @Implementation
        protected static Camera open() {
            return open(0);
        }
    }

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Map<String, SqliteProvider> providers = Host.install();
        String seed = System.getProperty("apphost.seed");
        for (Map.Entry<String, SqliteProvider> e : providers.entrySet()) {
            File file = new File(seed == null ? "" : seed, e.getKey() + ".sql");
            if (seed != null && file.isFile()) {
                e.getValue().exec(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                print("seeded " + e.getKey() + " from " + file);
            }
        }
        File settings = new File(seed == null ? "" : seed, "settings");
        if (seed != null && settings.isFile()) {
            for (String line : Files.readAllLines(settings.toPath(), StandardCharsets.UTF_8)) {
                String[] pair = line.split("=", 2);
                if (pair.length == 2) {
                    Settings.Global.putString(mApp.getContentResolver(), pair[0].trim(), pair[1].trim());
                }
            }
            print("settings from " + settings);
        }
        if (System.getProperty("apphost.commands") != null) {
            readCommands(System.getProperty("apphost.commands"));
        }
        startService(new Intent(mApp, TrueDroidService.class));
        launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        print("description: http://127.0.0.1:4320/upnp/dev/"
                + ((TrueDroidAppImpl) mApp).getConfiguration().getServerUDN() + "/desc");

        long seconds = Long.getLong("apphost.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        long last = System.nanoTime();
        long read = last;
        while (System.currentTimeMillis() < end) {
            long now = System.nanoTime();
            try {
                if (now - read > 1000000000L) {
                    Host.readMachine();
                    read = now;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                hostTurn();
            } catch (Throwable t) {
                print("uncaught on the main thread: " + Log.getStackTraceString(t));
            }
            last = now;
            String line = mCommands.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            if (line.trim().equals("quit")) {
                break;
            }
            print("> " + line);
            try {
                print(command(line.trim().split("\\s+", 2)));
            } catch (Throwable t) {
                print("failed: " + t);
            }
        }
        ((TrueDroidAppImpl) mApp).forceFullyExit();
        hostTurn();
        print("stopped");
    }

    private static void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    private void readCommands(final String path) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // A FIFO or a growing file: at its end, wait for more lines.
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            Thread.sleep(100);
                        } else {
                            mCommands.add(line);
                        }
                    }
                } catch (Exception e) {
                    print("commands: " + e);
                }
            }
        }, "apphost-commands");
        reader.setDaemon(true);
        reader.start();
    }

    // What the system does between commands: start and stop what the app asked for, retire finished
    // activities, create the surfaces of the screen on top, record the texts the app sends.
    private void hostTurn() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                print("service stopped: " + simpleName(intent));
            }
        }
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            launch(intent);
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == mActivities.size() - 1;
                mActivities.remove(i);
                if (top) {
                    controller.pause();
                }
                controller.stop().destroy();
                View decor = controller.get().getWindow().getDecorView();
                if (WindowManagerGlobal.getInstance().getWindowViews().contains(decor)) {
                    controller.get().getWindowManager().removeViewImmediate(decor);
                }
                print("activity finished: " + controller.get().getClass().getSimpleName());
                if (top && !mActivities.isEmpty()) {
                    mActivities.get(mActivities.size() - 1).resume();
                }
            }
        }
        if (!mActivities.isEmpty()) {
            createSurfaces(topActivity().getWindow().getDecorView());
        }
        // Only the last sendTextMessage call since the previous turn is seen here. Earlier texts
        // sent within the same turn, and texts sent with sendMultipartTextMessage, are not
        // recorded, while Android sends each of them.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent != null) {
            sms.clearLastSentTextMessageParams();
            ContentValues values = new ContentValues();
            values.put("address", sent.getDestinationAddress());
            values.put("body", sent.getText());
            values.put("date", System.currentTimeMillis());
            values.put("read", 1);
            values.put("seen", 1);
            values.put("type", 4);
            mSends.put(sent.getSentIntent(), mApp.getContentResolver().insert(SMS_URI, values));
            print("app sent a text to " + sent.getDestinationAddress() + ": " + sent.getText());
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = mServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                print("no such service: " + intent);
                return;
            }
            mServices.put(name, service);
            print("service started: " + simpleName(intent));
        }
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void launch(Intent intent) {
        Class<? extends Activity> cls = null;
        try {
            if (intent.getComponent() != null && mApp.getPackageName().equals(intent.getComponent().getPackageName())) {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        // Implicit intents, and intents naming another package, are only printed here, whereas
        // Android resolves them to a matching component of any installed app.
        if (cls == null) {
            print("started outside the app: " + intent.toUri(0));
            return;
        }
        // Only FLAG_ACTIVITY_REORDER_TO_FRONT is acted on here. Android also applies the
        // activity's launch mode and flags such as FLAG_ACTIVITY_CLEAR_TOP or
        // FLAG_ACTIVITY_SINGLE_TOP, which are ignored here, so every other start adds a new
        // instance on top.
        boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        if (!mActivities.isEmpty()) {
            if (reorder && topActivity().getClass() == cls) {
                return;
            }
            mActivities.get(mActivities.size() - 1).pause();
        }
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (reorder && controller.get().getClass() == cls) {
                mActivities.remove(controller);
                mActivities.add(controller);
                controller.newIntent(intent).resume();
                print("activity to front: " + cls.getSimpleName());
                return;
            }
        }
        mActivities.add(Robolectric.buildActivity(cls, intent).setup());
        print("activity started: " + cls.getSimpleName());
    }

    private static String simpleName(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private Activity topActivity() {
        return mActivities.get(mActivities.size() - 1).get();
    }

    // Windows on screen, bottom first: the top full-screen window and what is shown over it. A dialog that an
    // activity showed before its own window came (in onCreate) stays over that window.
    private static List<View> windows() {
        List<View> windows = new ArrayList<View>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() == View.VISIBLE && root.getWindowVisibility() == View.VISIBLE) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if (params.width == ViewGroup.LayoutParams.MATCH_PARENT
                        && params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    windows.removeIf(below -> params.token == null
                            || ((WindowManager.LayoutParams) below.getLayoutParams()).token != params.token);
                    windows.add(0, root);
                } else {
                    windows.add(root);
                }
            }
        }
        return windows;
    }

    private static View topWindow() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new IllegalStateException("nothing on screen");
        }
        return windows.get(windows.size() - 1);
    }

    private static Dialog dialogOf(View window) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView() == window) {
                return dialog;
            }
        }
        return null;
    }

    private int id(String name) {
        int id = name.startsWith("android:")
                ? mApp.getResources().getIdentifier(name.substring(8), "id", "android")
                : mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    private String command(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        String[] args = arg.split("\\s+", 2);
        switch (words[0]) {
            case "battery": {
                // This broadcast carries only level, scale, status and plugged. Android's battery
                // broadcast also holds extras such as health, present, voltage and temperature,
                // which read as missing here.
                Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
                boolean charging = "charging".equals(args.length > 1 ? args[1] : "");
                intent.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(args[0]));
                intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
                intent.putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
                intent.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
                mApp.sendStickyBroadcast(intent);
                return "battery " + args[0] + "%" + (charging ? ", charging" : "");
            }
            case "sms":
                return receiveSms(args[0], args[1]);
            case "sms-sent": {
                // ok (RESULT_OK) or an SmsManager error code
                int code = arg.isEmpty() || arg.equals("ok") ? Activity.RESULT_OK : Integer.parseInt(arg);
                int count = mSends.size();
                for (Map.Entry<PendingIntent, Uri> send : mSends.entrySet()) {
                    ContentValues values = new ContentValues();
                    values.put("type", code == Activity.RESULT_OK ? 2 : 5);
                    mApp.getContentResolver().update(send.getValue(), values, null, null);
                    // Only the sent intent is fired. A delivery intent the app passed to
                    // sendTextMessage is never sent, while Android fires it when the network
                    // reports delivery.
                    send.getKey().send(mApp, code, null);
                }
                mSends.clear();
                return "send result " + code + " given to " + count + " text(s)";
            }
            case "call": {
                int state = args[0].equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
                        : args[0].equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK
                        : TelephonyManager.CALL_STATE_IDLE;
                String number = args.length > 1 ? args[1] : "";
                TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
                shadowOf(telephony).setCallState(state, number);
                return "call state " + args[0] + " " + number;
            }
            case "package": {
                // added <name> [apk file], or removed <name>
                boolean added = args[0].equals("added");
                String[] names = args[1].split("\\s+", 2);
                if (added) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = names[0];
                    info.versionName = "1.0";
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = names[0];
                    if (names.length > 1) {
                        info.applicationInfo.sourceDir = new File(names[1]).getAbsolutePath();
                    }
                    shadowOf(mApp.getPackageManager()).installPackage(info);
                    // A bitmap icon, as phones of the app's SDK level give; one colour a package.
                    Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                    icon.eraseColor(0xff000000 | names[0].hashCode());
                    shadowOf(mApp.getPackageManager()).setUnbadgedApplicationIcon(names[0],
                            new BitmapDrawable(mApp.getResources(), icon));
                } else {
                    shadowOf(mApp.getPackageManager()).removePackage(names[0]);
                }
                // Unlike Android's package broadcasts, this one carries no EXTRA_UID or
                // EXTRA_REPLACING extra.
                mApp.sendBroadcast(new Intent(added ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED,
                        Uri.fromParts("package", names[0], null)));
                return "package " + args[1] + " " + args[0];
            }
            case "network": {
                // wifi, mobile or none
                boolean none = args[0].equals("none");
                int type = args[0].equals("mobile") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
                NetworkInfo info = ShadowNetworkInfo.newInstance(
                        none ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED, type, 0,
                        !none, none ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
                shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(none ? null : info);
                Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
                intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, none);
                mApp.sendBroadcast(intent);
                return "network " + args[0];
            }
            case "locale": {
                Locale locale = Locale.forLanguageTag(args[0]);
                Locale.setDefault(locale);
                RuntimeEnvironment.setQualifiers("+" + locale.getLanguage()
                        + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
                mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
                return "locale " + locale;
            }
            case "rotate": {
                // The device turns: portrait and landscape swap, and the top activity gets the change
                // (onConfigurationChanged where its manifest entry handles it, else it is recreated).
                boolean landscape = mApp.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
                mActivities.get(mActivities.size() - 1).configurationChange();
                return "rotated to " + (landscape ? "portrait" : "landscape");
            }
            case "click": {
                View view = topWindow().findViewById(id(arg));
                if (view == null || !view.isShown()) {
                    return "no " + arg + " on the screen on top";
                }
                // performClick runs the click handling directly, so no touch events reach an
                // OnTouchListener or onTouchEvent, as they would for a tap on a device.
                view.performClick();
                return "clicked " + arg + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
            }
            case "menu": {
                Activity activity = topActivity();
                Menu menu = new RoboMenu(activity);
                activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
                activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
                MenuItem item = menu.findItem(id(arg));
                if (item == null || !item.isVisible() || !item.isEnabled()) {
                    return "no menu item " + arg;
                }
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return "menu " + arg + " \"" + item.getTitle() + "\"";
            }
            case "dialog": {
                // AlertDialog buttons, or the accept screen's add/remove
                String[] names = arg.equals("positive") ? new String[] {"android:button1", "add"}
                        : new String[] {"android:button2", "remove"};
                for (String name : names) {
                    View button = topWindow().findViewById(id(name));
                    if (button != null && button.isShown()) {
                        button.performClick();
                        return "dialog " + arg + ": \"" + ((TextView) button).getText() + "\"";
                    }
                }
                return "no " + arg + " button on the screen on top";
            }
            case "back": {
                // Back is delivered by calling onBackPressed directly rather than through a BACK
                // key event, so overrides of onKeyDown, onKeyUp or dispatchKeyEvent are skipped
                // here.
                Dialog dialog = dialogOf(topWindow());
                if (dialog != null) {
                    dialog.onBackPressed();
                    return "back on dialog";
                }
                topActivity().onBackPressed();
                return "back on " + topActivity().getClass().getSimpleName();
            }
            case "qr":
            case "frame":
                return feedFrame(words[0].equals("qr")
                        ? new QRCodeWriter().encode(arg, BarcodeFormat.QR_CODE, 0, 0) : null);
            case "dump":
                return dump();
            case "shot":
                return shot(new File(arg));
            default:
                return "unknown command " + words[0];
        }
    }

    private String receiveSms(String from, String text) {
        // The system stores the message in the inbox, then broadcasts its PDUs.
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", text);
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("type", 1);
        mApp.getContentResolver().insert(SMS_URI, values);
        List<byte[]> pdus = new ArrayList<byte[]>();
        // Each 70-character slice becomes a separate PDU without a concatenation header, while the
        // parts of a multipart text on a real network each carry a user data header that ties them
        // together.
        for (int i = 0; i < text.length(); i += 70) {
            pdus.add(deliverPdu(from, text.substring(i, Math.min(text.length(), i + 70))));
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus.toArray());
        intent.putExtra("format", "3gpp");
        mApp.sendBroadcast(intent);
        return "text from " + from + " delivered in " + pdus.size() + " PDU(s)";
    }

    // A 3GPP SMS-DELIVER PDU (no SMSC address, UCS-2 text).
    public static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(0);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0);
        pdu.write(0x08);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            pdu.write((value % 10) << 4 | value / 10);
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    // Gives each open camera with a running preview one NV21 frame: a QR code, or a plain gradient.
    private String feedFrame(BitMatrix code) {
        int fed = 0;
        for (Camera camera : HostCamera.sOpened) {
            ShadowCamera shadow = shadowOf(camera);
            if (shadow.isReleased()) {
                HostCamera.sOpened.remove(camera);
                continue;
            }
            if (!shadow.isPreviewing()) {
                continue;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            int scale = code == null ? 1 : Math.max(1, Math.min(size.width, size.height) / 2 / code.getWidth());
            int left = code == null ? 0 : (size.width - code.getWidth() * scale) / 2;
            int top = code == null ? 0 : (size.height - code.getHeight() * scale) / 2;
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    int cx = (x - left) / scale;
                    int cy = (y - top) / scale;
                    boolean black = code != null && x >= left && y >= top && cx < code.getWidth()
                            && cy < code.getHeight() && code.get(cx, cy);
                    frame[y * size.width + x] = (byte) (code == null
                            ? 16 + 200 * (x + y) / (size.width + size.height) : black ? 16 : 235);
                }
            }
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            // Frames arrive only when a qr or frame command is given, whereas a running camera
            // preview on a device delivers frames continuously.
            shadow.invokePreviewCallback(frame);
            fed++;
        }
        return (code == null ? "plain frame" : "QR frame") + " fed to " + fed + " camera preview(s)";
    }

    private void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback
                    : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                if (mSurfaces.add(callback)) {
                    // Only surfaceCreated is called, once per callback. Android follows it with
                    // surfaceChanged and calls surfaceDestroyed when the surface goes away, and
                    // neither happens here.
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String dump() {
        StringBuilder out = new StringBuilder();
        for (View window : windows()) {
            Dialog dialog = dialogOf(window);
            Object owner = dialog;
            for (ActivityController<? extends Activity> controller : mActivities) {
                if (controller.get().getWindow().getDecorView() == window) {
                    owner = controller.get();
                }
            }
            out.append("[").append(owner == null ? "window" : owner.getClass().getSimpleName()).append("]\n");
            texts(window, out);
        }
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.append("[notification]\n");
            if (notification.contentView != null) {
                texts(notification.contentView.apply(mApp, null), out);
            }
        }
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        out.append("[wake lock ").append(lock != null && lock.isHeld() ? "held" : "not held").append("]");
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ");
            if (view.getId() > 0x00ffffff) {
                out.append(mApp.getResources().getResourceEntryName(view.getId())).append(": ");
            }
            out.append(((TextView) view).getText().toString().replace("\n", "\\n"));
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            }
            out.append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // Draws the windows on screen, bottom first, smaller ones centred over a dimmed background.
    private String shot(File file) throws Exception {
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        int height = mApp.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate(Math.max(0, (width - window.getWidth()) / 2),
                    Math.max(0, (height - window.getHeight()) / 2));
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "screen (" + width + "x" + height + ") written to " + file;
    }
}
