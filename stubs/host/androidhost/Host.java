// Stands in for the Android system around the app: registers the host's stand-ins (content providers,
// telephony, a back and a front camera, a media player that plays any sound, mounted external storage,
// storage and memory figures read off this machine) under Robolectric, for AppHost and the tests.
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        readMachine();
        return providers;
    }

    // StatFs for the data folder, external storage, the public folders and every other path (the longest
    // registered prefix wins), and the memory info, as this machine has them now.
    public static void readMachine() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        registerStats(Environment.getDataDirectory(), app.getDataDir());
        registerStats(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory());
        registerStats(Environment.getExternalStoragePublicDirectory(null),
                Environment.getExternalStoragePublicDirectory(null));
        registerStats(new File("/"), new File("/"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemTotal:")) {
                memory.totalMem = Long.parseLong(fields[1]) * 1024;
            } else if (fields[0].equals("MemAvailable:")) {
                memory.availMem = Long.parseLong(fields[1]) * 1024;
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private static void registerStats(File path, File folder) {
        ShadowStatFs.registerStats(path, (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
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
