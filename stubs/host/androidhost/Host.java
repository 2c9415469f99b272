// Stands in for the Android system around the app: registers the host's stand-ins (content providers,
// telephony, a back and a front camera, a media player that plays any sound) under Robolectric, for
// AppHost and the tests.
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Host {

    // Returns the providers by authority ("sms" and "mms-sms" name the same one).
    public static Map<String, SqliteProvider> install() throws Exception {
        // Robolectric makes the manifest's receivers before the app's onCreate; Android makes them after it.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receiver.context.unregisterReceiver(receiver.broadcastReceiver);
            receiver.context.registerReceiver(receiver.broadcastReceiver.getClass().newInstance(),
                    receiver.intentFilter, receiver.broadcastPermission, receiver.scheduler);
        }
        Map<String, SqliteProvider> providers = new LinkedHashMap<String, SqliteProvider>();
        register(providers, new ContactsProvider(), "com.android.contacts");
        register(providers, new SmsProvider(), "sms", "mms-sms");
        register(providers, new CallLogProvider(), "call_log");
        register(providers, new MediaProvider(), "media");
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        TelephonyStandIn.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return providers;
    }

    private static void register(Map<String, SqliteProvider> providers, SqliteProvider provider,
            String... authorities) {
        ContentProviderController.of(provider).create(String.join(";", authorities));
        for (String authority : authorities) {
            providers.put(authority, provider);
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
