/*
 * Tests the camera service under Robolectric with a shadow camera, driving it through SOAP actions
 * and reading JPEG frames from the stream URL on port 4320. Each test starts the service and opens
 * a session in setUp, and shuts everything down afterwards. Preview frames are pushed by hand
 * through the shadow's preview callback before the stream is read. The cases cover opening and
 * switching cameras, zoom, rotation, taking a picture, and releasing the camera when the camera is
 * stopped or the session is closed.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static com.priravel.truedroid.server.ContentDirectoryTest.fetch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import androidhost.AppHost;
import androidhost.Host;

import com.priravel.truedroid.app.TrueDroidMainActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.HostCamera.class)
public class TrueDroidCameraServiceTest {
    private static final String CAM = "urn:schemas-upnp-org:service:X_SM_CameraService:1";

    @Before
    public void setUp() throws Exception {
        Host.install();
        startService();
        // setUp fails unless the session opens with HTTP 200.
        assertEquals(200, session(true).code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    private static Resp cam(String action, String args) throws Exception {
        Resp r = soap("upnp-org", "X_SM_CameraService", CAM, action, args);
        // The response body is the assertion message, so a failing action shows its fault text.
        assertEquals(r.body(), 200, r.code());
        return r;
    }

    private static Camera camera() {
        // The shadow records every camera that is opened; taking the last entry means that after
        // SwitchCamera this returns the newly opened front camera.
        List<Camera> opened = AppHost.HostCamera.sOpened;
        return opened.get(opened.size() - 1);
    }

    // One plain grey 640x480 NV21 frame, as the preview delivers it.
    private static void frame() {
        // NV21 stores a full-size luma plane plus interleaved chroma at a quarter of the size, so
        // 640*480*3/2 = 460800 bytes, all zero.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    }

    private static Bitmap stream() throws Exception {
        // The trailing $ is part of the path, as StartCamera returns it. decodeByteArray yields
        // null for a body that is not an image, so a later getWidth would throw.
        byte[] jpeg = fetch(4320, "GET", "/camera/getStream$", null).body();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void startStreamsTheBackCameraAndSwitchesToTheFront() throws Exception {
        // Until StartCamera has run, the stream answers 400.
        assertEquals(400, fetch(4320, "GET", "/camera/getStream$", null).code());
        assertTrue(cam("StartCamera", "").body().contains("/camera/getStream$"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        frame();
        // Without rotation, the streamed JPEG keeps the 640-pixel width of the frame.
        assertEquals(640, stream().getWidth());

        // ">2<" matches a text node holding 2, the number of cameras the shadow reports.
        assertTrue(cam("GetTotalCameraNumber", "").body().contains(">2<"));
        cam("SwitchCamera", "");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cam("IsFrontCamera", "").body().contains(">1<"));
    }

    @Test
    public void zoomRotateAndTakePicture() throws Exception {
        cam("StartCamera", "");
        Camera.Parameters parameters = camera().getParameters();
        // Zoom support and a maximum of 10 are set on the opened camera's parameters before
        // SetCameraZoomLevel, so level 5 falls within a declared range.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        cam("SetCameraZoomLevel", "<ZoomLevel>5</ZoomLevel>");
        assertEquals(5, camera().getParameters().getZoom());
        // One rotation turns the orientation to 90; the same value reaches both the display
        // orientation and the "rotation" parameter.
        assertTrue(cam("RotateCameraDisplayOrientation", "").body().contains(">90<"));
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertEquals("90", camera().getParameters().get("rotation"));

        frame();
        // After the 90-degree rotation the streamed frame is turned: its width is 480, the frame's
        // height.
        assertEquals(480, stream().getWidth());
        // The (?s) flag lets .* cross line breaks, so the replacement keeps only the text of
        // Result, the path of the saved picture.
        String path = cam("TakePicture", "").body().replaceAll("(?s).*<Result>(.*)</Result>.*", "$1");
        assertTrue(path, cam("GetLatestCapturedPicture", "").body().contains(path));
        assertTrue(cam("GetDefaultCameraFolder", "").body().contains(new File(path).getParent()));
        // The saved picture is rotated as well: its height of 640 is the frame's original width.
        assertEquals(640, BitmapFactory.decodeFile(path).getHeight());
    }

    @Test
    public void stopAndSessionCloseReleaseTheCamera() throws Exception {
        cam("StartCamera", "");
        frame();
        cam("StopCamera", "");
        assertTrue(shadowOf(camera()).isReleased());
        assertEquals(400, fetch(4320, "GET", "/camera/getStream$", null).code());

        // With the main activity set up, the release after closeSession is awaited with waitFor;
        // the next test checks it at once without the activity.
        Robolectric.buildActivity(TrueDroidMainActivity.class).setup();
        cam("StartCamera", "");
        app().getMediaServer().getSesionControl().closeSession(4000, "done");
        waitFor(() -> shadowOf(camera()).isReleased());
    }

    @Test
    public void sessionCloseReleasesTheCameraWithoutTheMainScreen() throws Exception {
        cam("StartCamera", "");
        frame();
        app().getMediaServer().getSesionControl().closeSession(4001, "gone");
        // Without the main screen, the camera is already released when closeSession returns, and
        // the stream answers 400 again.
        assertTrue(shadowOf(camera()).isReleased());
        assertEquals(400, fetch(4320, "GET", "/camera/getStream$", null).code());
    }
}
