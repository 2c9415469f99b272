/*
 * Robolectric tests of the QR-code linking screen. A shadow camera feeds it synthetic NV21 preview
 * frames whose QR codes list host:port pairs separated by '#'. The activity is expected to try
 * them in order, send the device description URL to the first host that accepts, vibrate, store
 * that visits are allowed and finish. When no host accepts, a dialog stops the preview until OK; a
 * restored dialog state also keeps the preview stopped until dismissed, and a camera that cannot
 * be opened shows an error whose OK finishes the activity.
 */
package com.priravel.truedroid.app;

import static com.priravel.truedroid.AppTestSupport.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priravel.pconnect.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkActivityTest.Cameras.class)
public class LinkActivityTest {

    /** Keeps the camera LinkActivity opens; with sNone set there is no camera to open. */
    @Implements(Camera.class)
    public static class Cameras extends ShadowCamera {
        /**
         * The most recent camera handed out, so tests can drive its preview callback; null when
         * sNone was set.
         */
        static Camera sLast;
        /**
         * Reset in setUp so only the test that sets it sees no camera.
         */
        static boolean sNone;

        @Implementation
        protected static Camera open() {
            // Delegates to the stock shadow for camera 0 so the returned camera keeps preview
            // state the tests can inspect.
            sLast = sNone ? null : ShadowCamera.open(0);
            return sLast;
        }
    }

    @Before
    public void setUp() {
        Cameras.sNone = false;
        // Every media source reports a 100 ms duration and no preparation delay, so any
        // MediaPlayer the activity uses prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static LinkActivity scan() {
        // setup() runs create, start and resume before the surface is faked.
        return surface(Robolectric.buildActivity(LinkActivity.class).setup().get());
    }

    private static LinkActivity surface(LinkActivity a) {
        SurfaceView view = a.findViewById(R.id.preview_view);
        // The callbacks are copied first, since a callback may change the holder's callback list
        // while it is being walked.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
        return a;
    }

    /** An NV21 preview frame (640x480, the camera's preview size) showing the QR code. */
    private static byte[] frame(String text) throws Exception {
        // A 320x320 code placed at offset (160, 80) sits centred in the 640x480 frame: (640 - 320)
        // / 2 = 160 and (480 - 320) / 2 = 80.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
        // NV21 holds a full luma plane plus a quarter-size interleaved chroma plane: 640 * 480 * 3
        // / 2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 235 is the top of video-range luma, so the background reads as white; the chroma bytes
        // get it too but only luma matters for decoding.
        Arrays.fill(frame, (byte) 235);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules get luma 16, video-range black, written only into the Y plane
                    // at the centring offset.
                    frame[(y + 80) * 640 + x + 160] = 16;
                }
            }
        }
        return frame;
    }

    /**
     * Idling after the click runs the queued main looper work, so the click's effects can be
     * asserted straight away.
     */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodeSendsDescriptionUrlToFirstHostThatAccepts() throws Exception {
        int refused;
        // The socket is closed at once, so nothing is expected to listen on this port and
        // connections to it fail.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = gone.getLocalPort();
        }
        // A live listener standing in for the desktop side; its backlog of one is enough for the
        // single expected connection.
        try (ServerSocket desktop = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LinkActivity a = scan();
            ShadowCamera camera = shadowOf(Cameras.sLast);
            assertTrue(camera.isPreviewing());

            // No host accepts: the failure dialog (the no-network text when offline); OK scans again.
            for (int message : new int[] {R.string.link_failed_message, R.string.no_network}) {
                if (message == R.string.no_network) {
                    // Clearing the active network makes the second round show the no-network text
                    // instead of the plain failure text.
                    shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                }
                // Only the refusing host is listed, so no host accepts.
                camera.invokePreviewCallback(frame("127.0.0.1:" + refused));
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(a.getString(message), shadowOf(failed).getMessage().toString());
                // The preview stops while the failure dialog is up and must restart after OK.
                assertFalse(camera.isPreviewing());
                ok(failed);
                assertTrue(camera.isPreviewing());
            }

            // accept gives up after 20 s, so the reader thread fails instead of hanging if nothing
            // connects.
            desktop.setSoTimeout(20000);
            CompletableFuture<String> sent = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = desktop.accept()) {
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    // The message is a 4-byte big-endian length from readInt followed by that many
                    // UTF-8 bytes.
                    byte[] url = new byte[in.readInt()];
                    in.readFully(url);
                    // A further read must hit end of stream; any extra byte turns the result into
                    // a marker that fails the comparison.
                    return in.read() == -1 ? new String(url, UTF_8) : "more than one message";
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The first host refuses, so the URL has to reach the second, the desktop listener.
            camera.invokePreviewCallback(frame("127.0.0.1:" + refused + "#127.0.0.1:" + desktop.getLocalPort()));
            waitFor(sent::isDone);
            assertEquals("http://127.0.0.1:4320/upnp/dev/" + app().getConfiguration().getServerUDN() + "/desc", sent.get());
            // A 200 ms vibration is expected once the link succeeds.
            assertEquals(200, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            waitFor(a::isFinishing);
            // After a successful link the allow_visit flag must be stored as true.
            assertTrue(app().getSharedPreferences(Constants.VISIT_SETTING_HREF, 0).getBoolean(Constants.ALLOW_VISIT, false));
        }
    }

    @Test
    public void scanningGoesOnAfterRestoredFailureDialogAndPause() {
        // alertShown true makes the restored activity bring back the failure dialog.
        Bundle saved = new Bundle();
        saved.putBoolean("alertShown", true);
        ActivityController<LinkActivity> c = Robolectric.buildActivity(LinkActivity.class).setup(saved);
        surface(c.get());
        // With the restored dialog up, the preview must not run yet.
        assertFalse(shadowOf(Cameras.sLast).isPreviewing());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // After OK, a pause and resume must leave the camera previewing again.
        c.pause().resume();
        assertTrue(shadowOf(Cameras.sLast).isPreviewing());
    }

    @Test
    public void unopenableCameraShowsErrorAndFinishes() throws Exception {
        // open() now returns null, so the activity gets no camera.
        Cameras.sNone = true;
        LinkActivity a = scan();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_camera_framework_bug), shadowOf(error).getMessage().toString());
        ok(error);
        // Dismissing the camera error must finish the activity.
        assertTrue(a.isFinishing());
    }
}
