/*
 * Runnable walk-through of a full session on the legacy Camera API under Robolectric. It registers
 * two cameras and starts the preview at a requested size on a TextureView. It then prints the
 * camera IDs, the sizes and the size the device got, asks for a photo, and captures a snapshot to
 * a file. Finally it stops the preview, closes the camera and releases everything. The host
 * subclass prints the photo, stop and close callbacks instead of recording them, and nothing is
 * asserted.
 */
package com.camera.example;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.camera.CameraConstant;
import com.camera.CameraHost;
import com.camera.JYCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * An app using the library, played on Robolectric: `mvn -q test -Dtest=CameraExample`. The
 * default test run leaves it out. CameraHost does the host's part: the Activity with its
 * TextureView, the CAMERA permission, the cameras of Robolectric's camera shadow, and the view's
 * surface coming up.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void run() throws Exception {
        CameraHost.addCamera1(0, new int[]{640, 480}, new int[]{1280, 720}, new int[]{1920, 1080});
        CameraHost.addCamera1(1, new int[]{320, 240}, new int[]{800, 600});
        // Because onStopPreview and onClosedCamera are overridden, those events are printed and
        // never added to the events list.
        CameraHost app = new CameraHost() {
            @Override
            public void onPictureTaken(byte[] data, Bitmap bitmap, int code) {
                System.out.println("photo: " + data.length + " bytes, bitmap " + bitmap + ", code " + code);
            }

            @Override
            public void onStopPreview() {
                System.out.println("event: preview stopped");
            }

            @Override
            public void onClosedCamera() {
                System.out.println("event: camera closed");
            }
        };

        JYCamera camera = new JYCamera.Builder(app.activity)
                .setCameraType(CameraConstant.CAMERA_1)
                .setCameraPreviewSize(1280, 720)
                .setCameraCallback(app)
                .setTakeCallback(app)
                .build();
        camera.doStartPreview(0, app.view);
        // The start takes effect only once the surface comes up; showSurface also waits for the
        // camera to open.
        app.showSurface();

        System.out.println("camera ids: " + Arrays.toString(camera.getCameraIDList()));
        System.out.println("resolutions: " + camera.getCameraResolutionList());
        Camera.Size size = CameraHost.device(camera).getParameters().getPreviewSize();
        System.out.println("preview size given to the camera: " + size.width + "x" + size.height);

        // Code 7 is handed back with this photo through onPictureTaken.
        camera.takePhoto(7);

        File file = new File(app.activity.getCacheDir(), "snapshot.jpg");
        // shown is left unset, so the capture comes from TextureView's own getBitmap.
        Bitmap snapshot = camera.takePicture(file.getPath());
        System.out.println("snapshot: " + snapshot.getWidth() + "x" + snapshot.getHeight()
                + ", saved to " + file + " (" + file.length() + " bytes)");

        // The preview is stopped first, then the camera is closed, then releaseAll drops the
        // callbacks and sizes.
        camera.doStopPreview();
        camera.doStopCamera();
        camera.releaseAll();
    }
}
