/*
 * Robolectric tests of the X_SM_PhoneAppService actions and the /phoneapp servlet, which list
 * installed packages, serve their icons and APK files, take uploaded APKs and start install and
 * uninstall activities. setUp starts the service and installs a fake system package whose source
 * file holds NOTES_APK, then opens an accepted session. The tests read that package's listing and
 * fetch its files over plain HTTP. They check the intents the service starts through the
 * application shadow. The last test closes the session first and expects each action it calls to
 * be refused.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static com.priravel.truedroid.server.PhoneTestSupport.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import androidhost.Host;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrueDroidPhoneAppServiceTest {
    private static final String APPS = "X_SM_PhoneAppService";
    /**
     * These are 15 bytes, which is the AppSize the listing must report for the notes package.
     */
    private static final byte[] NOTES_APK = "notes apk bytes".getBytes(UTF_8);

    @Before
    public void setUp() throws Exception {
        Host.install();
        startService();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // FLAG_SYSTEM is what makes the listing report IsSystem true for this package.
        notes.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        notes.applicationInfo.sourceDir = File.createTempFile("notes", ".apk").getPath();
        Files.write(new File(notes.applicationInfo.sourceDir).toPath(), NOTES_APK);
        shadowOf(app().getPackageManager()).installPackage(notes);
        assertEquals(200, session(true).code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    private static HttpURLConnection open(String path) throws Exception {
        // Raw connections are used instead of call so the test can read content types, status
        // codes and byte bodies directly.
        return (HttpURLConnection) new URL("http://127.0.0.1:4320" + path).openConnection();
    }

    // A POST of file bytes named in a base64 CONTENT-DISPOSITION, as the desktop uploads an APK.
    private static int post(String name, byte[] bytes) throws Exception {
        HttpURLConnection c = open("/phoneapp");
        c.setDoOutput(true);
        c.setRequestProperty("CONTENT-DISPOSITION",
                Base64.encodeToString(("attachment; filename=\"" + name + "\"").getBytes(UTF_8), Base64.NO_WRAP));
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        return c.getResponseCode();
    }

    @Test
    public void appsArePagedWithNameVersionSizeAndUrls() throws Exception {
        Resp all = call(APPS, "GetAppInfo", page(0, 0));
        String apps = out(all, "Result");
        // Splitting on the opening tag gives one more piece than there are AppInfo elements, hence
        // the minus one. n counts whatever packages the device holds, not just the notes one.
        int n = apps.split("<AppInfo>").length - 1;
        assertEquals(n + "/" + n, counts(all));
        // Cutting from the notes entry keeps the following checks on that package. The ampersands
        // appear escaped because the URLs sit inside XML.
        String notes = apps.substring(apps.indexOf("<PackageName>com.example.notes<"));
        assertTrue(notes, notes.contains("<VersionName>2.1<") && notes.contains("<AppSize>15<")
                && notes.contains("<IsSystem>true<")
                && notes.contains("/phoneapp/?type=icon&amp;package_name=com.example.notes<")
                && notes.contains("/phoneapp/?type=apk&amp;package_name=com.example.notes<"));
        // Offset n − 1 leaves one package, so a count of 5 still returns 1 while the total stays
        // n.
        assertEquals("1/" + n, counts(call(APPS, "GetAppInfo", page(n - 1, 5))));
    }

    @Test
    public void servletGivesIconsAndApks() throws Exception {
        HttpURLConnection icon = open("/phoneapp/?type=icon&package_name=" + app().getPackageName());
        assertEquals("image/png", icon.getContentType());
        // A PNG file starts with one signature byte followed by the letters PNG, so bytes 1 to 3
        // identify the format.
        assertEquals("PNG", new String(icon.getInputStream().readAllBytes(), 1, 3, UTF_8));
        Bitmap square = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        BitmapDrawable layer = new BitmapDrawable(app().getResources(), square);
        shadowOf(app().getPackageManager()).setUnbadgedApplicationIcon("com.example.notes",
                new AdaptiveIconDrawable(layer, layer));
        icon = open("/phoneapp/?type=icon&package_name=com.example.notes");
        assertEquals("PNG", new String(icon.getInputStream().readAllBytes(), 1, 3, UTF_8));
        assertArrayEquals(NOTES_APK,
                open("/phoneapp/?type=apk&package_name=com.example.notes").getInputStream().readAllBytes());
        // An unknown type gets 400, while a known type for an unknown package gets 404.
        assertEquals(400, open("/phoneapp/?type=text&package_name=com.example.notes").getResponseCode());
        assertEquals(404, open("/phoneapp/?type=apk&package_name=com.example.none").getResponseCode());
    }

    @Test
    public void uploadedApkIsStoredAndInstalledOtherFilesRefused() throws Exception {
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        // A real APK is read from the path in the test configuration resource, so the upload
        // carries a valid package file.
        byte[] apk = Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
        assertEquals(200, post("pconnect.apk", apk));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        File stored = new File(install.getData().getPath());
        // The stored file must land in the folder that GetUplaodInstalltionFileFolder reports, and
        // must match the upload byte for byte.
        assertEquals(out(call(APPS, "GetUplaodInstalltionFileFolder", ""), "Result"), stored.getParent());
        assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));

        // A name without the .apk ending is refused with 406.
        assertEquals(406, post("notes.txt", "not an apk".getBytes(UTF_8)));
    }

    @Test
    public void uninstallAndInstallStartTheirIntentsAndTheUploadFolderExists() throws Exception {
        call(APPS, "Uninstall", "<PackageName>com.example.notes</PackageName>");
        Intent uninstall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());

        String folder = out(call(APPS, "GetUplaodInstalltionFileFolder", ""), "Result");
        assertTrue(folder, folder.endsWith("/MetroLink") && new File(folder).isDirectory());
        // The ApkPath is relative: MetroLink/notes.apk resolves to notes.apk inside the reported
        // folder, as the file URI below shows.
        call(APPS, "Install", "<ApkPath>MetroLink/notes.apk</ApkPath>");
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("file://" + folder + "/notes.apk", install.getDataString());
    }

    @Test
    public void actionsWithoutTheSessionAreRefused() throws Exception {
        app().getMediaServer().getSesionControl().closeSession(4004, "test");
        assertEquals("801", out(call(APPS, "Uninstall", "<PackageName>com.example.notes</PackageName>"), "errorCode"));
        assertEquals("801", out(call(APPS, "Install", "<ApkPath>MetroLink/notes.apk</ApkPath>"), "errorCode"));
        assertEquals("801", out(call(APPS, "GetAppInfo", page(0, 0)), "errorCode"));
        // None of the refused calls may have started an uninstall or install activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
