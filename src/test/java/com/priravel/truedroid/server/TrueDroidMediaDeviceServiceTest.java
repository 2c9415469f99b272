/*
 * Robolectric tests of the X_SM_MediaDevice actions and of the /deviceutil space query, run
 * against a live service. Each test starts from setUp, which fixes the external storage
 * statistics, starts the service and opens an accepted session before any call. Each test ends
 * with shutdown in tearDown. The expected sizes below come from the block counts registered in
 * setUp.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static com.priravel.truedroid.server.PhoneTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidhost.Host;

import com.priravel.truedroid.action.BatteryReceiver;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidMediaDeviceServiceTest {
    private static final String DEVICE = "X_SM_MediaDevice";

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Registers 1000 total, 300 free and 250 available blocks. The device reports total size
        // as 1000 × BLOCK_SIZE and available size as 250 × BLOCK_SIZE, so the available count, not
        // the free one, is what callers see.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        startService();
        assertEquals(200, session(true).code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    @Test
    public void deviceInformationReportsModelBatteryAndMedia() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app().sendStickyBroadcast(battery);
        // The sticky broadcast reaches BatteryReceiver asynchronously. Waiting on its static level
        // keeps the device-information call from reading a stale value.
        waitFor(() -> BatteryReceiver.mBatteryLevel == 42);
        // One audio row of 3000 bytes makes the expected MusicTotalCount 1 and MusicTotalSize
        // 3000.
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Song", "_size", 3000, "_data", "/sdcard/song.mp3");

        String info = out(call(DEVICE, "GetDeviceInformation", ""), "Result");
        for (String part : new String[] {"<DeviceModel>" + Build.MODEL + "<", "<OSName>Android<",
                "<BatteryLevel>42<", "<BatteryCharging>true<", "<MusicTotalCount>1<", "<MusicTotalSize>3000<"}) {
            assertTrue(info, info.contains(part));
        }
        assertTrue(info, info.contains("<ExternalTotalSize>" + 1000L * ShadowStatFs.BLOCK_SIZE + "<")
                && info.contains("<ExternalAvailableSize>" + 250L * ShadowStatFs.BLOCK_SIZE + "<"));
        // Registering and unregistering a device each answer with an empty Result.
        assertEquals("", out(call(DEVICE, "RegisterDevice", "<DeviceID>desk</DeviceID>"), "Result"));
        assertEquals("", out(call(DEVICE, "UnregisterDevice", "<DeviceID>desk</DeviceID>"), "Result"));
    }

    @Test
    public void availableSpaceIsThatOfTheStorageHoldingTheFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        Resp space = http("GET", "/deviceutil?action=getAvailableSpace&path=" + folder, null);
        assertEquals(200, space.code());
        // The folder lies on the registered storage, so its space equals the 250 available blocks.
        assertEquals(String.valueOf(250L * ShadowStatFs.BLOCK_SIZE), space.body());
        // once the storage is gone there is no space, whatever an earlier request found
        assertTrue(folder.delete() && folder.getParentFile().delete());
        assertEquals("0", http("GET", "/deviceutil?action=getAvailableSpace&path=" + folder, null).body());
    }
}
