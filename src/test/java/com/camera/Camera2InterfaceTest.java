/*
 * Robolectric tests that drive JYCamera through camera2, with two cameras registered in the
 * CameraManager shadow. They check view rotation and mirroring, the sorted size lists, switching
 * camera and size, and the order of the opened, stopped and closed callbacks. Every switch stops
 * and reopens the camera, so awaitOpened has to follow each one before the next call. The second
 * test fires the shadow's disconnect and checks that the camera thread ends and a new start opens
 * again.
 */
package com.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.camera.abs.AbsCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of JYCamera on camera2, the default; Robolectric's readers give no frames or photos. */
@RunWith(RobolectricTestRunner.class)
public class Camera2InterfaceTest {
    private final CameraHost host = new CameraHost();

    @Before
    public void addCameras() {
        host.addCamera2("0", new int[]{1280, 720}, new int[]{640, 480}, new int[]{1920, 1080});
        host.addCamera2("1", new int[]{800, 600}, new int[]{320, 240});
    }

    @Test
    public void startSwitchAndStopThroughCamera2() throws Exception {
        JYCamera camera = host.builder(CameraConstant.CAMERA_2).setCameraPreviewSize(1000, 700)
                .setCameraRotation(270).mirror().build();
        assertArrayEquals(new String[]{"0", "1"}, camera.getCameraIDList());
        host.start(camera, 0);

        assertEquals(270f, host.view.getRotation(), 0);
        assertEquals(-1f, host.view.getScaleX(), 0);
        // Listed smallest first, although camera 0 registered 1280x720 first.
        assertEquals("[640x480, 1280x720, 1920x1080]", camera.getCameraResolutionList().toString());

        camera.switchCamera(1, 800, 600);
        host.awaitOpened();
        // getPreviewSizes is static on AbsCamera and follows whichever camera is open now, here
        // camera 1.
        assertEquals("[320x240, 800x600]", AbsCamera.getPreviewSizes().toString());
        camera.switchResolutionIndex(0);
        host.awaitOpened();
        camera.switchCameraIndex(0, 2);
        host.awaitOpened();
        assertEquals("[640x480, 1280x720, 1920x1080]", AbsCamera.getPreviewSizes().toString());

        camera.doStopPreview();
        camera.doStopCamera();
        // The start gives opened, and each of the three switches adds a stopped then opened pair.
        // The final stop adds stopped, and closing adds closed.
        assertEquals(Arrays.asList("opened", "stopped", "opened", "stopped", "opened", "stopped", "opened",
                "stopped", "closed"), host.events);
        camera.releaseAll();
        // releaseAll also drops the ID list, which then comes back as an empty array.
        assertEquals(0, camera.getCameraIDList().length);
    }

    @Test
    public void aDisconnectedCameraClosesOnItsOwnThreadAndStartsAgain() throws Exception {
        JYCamera camera = host.builder(CameraConstant.CAMERA_2).build();
        host.start(camera, 0);

        shadowOf((CameraManager) host.activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        // Joining the thread that reported onOpenedCamera shows it finishes after the disconnect
        // instead of staying alive.
        host.openThread.join(5000);
        assertFalse("the camera thread ends", host.openThread.isAlive());
        camera.doStopPreview();
        camera.doStartPreview(0, host.view);
        host.awaitOpened();
        // Exactly one stopped falls between the two opens across both the disconnect and the
        // explicit stop.
        assertEquals(Arrays.asList("opened", "stopped", "opened"), host.events);
    }
}
