/*
 * Robolectric tests of JYCamera on the legacy Camera API. They cover starting with chosen preview
 * and picture sizes, rotation and mirror; retrying a busy camera; snapping size requests to
 * offered sizes; switching cameras; routing preview frames and photo codes; capturing the view as
 * a turned, flipped JPEG; stopping and releasing; and asking for permission. Most tests use the
 * stock camera shadow, while some swap in PhoneCamera to refuse opens, refuse parameters or hold
 * back photos. Each test stores its camera in the camera field, which the @After method releases.
 */
package com.camera;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.camera.abs.AbsCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of JYCamera on android.hardware.Camera (CAMERA_1). */
@RunWith(RobolectricTestRunner.class)
public class CameraInterfaceTest {
    private final CameraHost host = new CameraHost();
    private JYCamera camera;

    /**
     * The camera as a phone has it: refused while another app holds it, and each photo arrives
     * later. When a test sets refusesParameters, it hands out copies of its parameters and refuses
     * them all.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The number of coming open calls that throw before one succeeds. It drops on every call,
         * so it goes below zero afterwards.
         */
        static volatile int busy;
        static volatile int tries;
        /**
         * When set, getParameters hands out detached copies and setParameters throws, so the
         * device keeps the parameters it already has.
         */
        static boolean refusesParameters;
        /**
         * The jpeg callback of the photo in progress; while it is non-null, another takePicture
         * throws.
         */
        static Camera.PictureCallback photo;
        /**
         * The Camera this shadow belongs to, needed to construct a Parameters bound to it.
         */
        @RealObject private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            tries++;
            // The test comes before the decrement. With busy 1, the first call sees 1 and throws,
            // and the second sees 0 and opens.
            if (busy-- > 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (!refusesParameters) {
                return parameters;
            }
            // Parameters has no public constructor, so reflection builds one for this camera.
            // Copying every value through flatten and unflatten means edits to the copy never
            // reach the device's own parameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ClassParameter.from(Camera.class, camera));
            copy.unflatten(parameters.flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (refusesParameters) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Refuses a second picture until the first has been delivered.
            if (photo != null) {
                throw new RuntimeException("takePicture failed");
            }
            photo = jpeg;
        }

        static void deliverPhoto() {
            Camera.PictureCallback jpeg = photo;
            // photo is cleared before calling back, so a photo asked for from inside the callback
            // does not throw.
            photo = null;
            // The library's jpeg callback receives an empty byte array and a null camera.
            jpeg.onPictureTaken(new byte[0], null);
        }
    }

    @Before
    public void addCameras() {
        // Static shadow state survives from one test to the next, so it is reset before each test.
        PhoneCamera.busy = 0;
        PhoneCamera.refusesParameters = false;
        PhoneCamera.photo = null;
        CameraHost.addCamera1(0, new int[]{1280, 720}, new int[]{640, 480}, new int[]{1920, 1080});
        CameraHost.addCamera1(1, new int[]{800, 600}, new int[]{320, 240});
    }

    @After
    public void release() {
        camera.releaseAll();
    }

    /**
     * The Camera1 device behind camera, reached through CameraHost.device.
     */
    private Camera device() {
        return CameraHost.device(camera);
    }

    private String previewSize() {
        // Read back from the device, so this shows the size that was actually set rather than the
        // one asked for.
        Camera.Size size = device().getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    private String pictureSize() {
        Camera.Size size = device().getParameters().getPictureSize();
        return size.width + "x" + size.height;
    }

    @Test
    public void startPreviewOpensCameraWithChosenSizesRotationAndMirror() throws Exception {
        // 1000x700 is not offered; the expected 640x480 is the largest offered size that fits
        // within it.
        camera = host.builder(CameraConstant.CAMERA_1).setCameraPreviewSize(1000, 700)
                .setMaxPictureSize().setCameraRotation(90).mirror().build();
        host.start(camera, 0);

        assertEquals(Arrays.asList("opened"), host.events);
        assertEquals("640x480", previewSize());
        // setMaxPictureSize gives the largest size, 1920x1080, separate from the 640x480 preview.
        assertEquals("1920x1080", pictureSize());
        assertEquals(90f, host.view.getRotation(), 0);
        assertEquals(-1f, host.view.getScaleX(), 0);
        assertArrayEquals(new String[]{"0", "1"}, camera.getCameraIDList());
        assertEquals("[640x480, 1280x720, 1920x1080]", camera.getCameraResolutionList().toString());
        // Listed smallest first, although 1280x720 was added first.
        assertEquals("[640x480, 1280x720, 1920x1080]", AbsCamera.getPreviewSizes().toString());
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void startOnAShownViewTriesABusyCameraFiveTimesOnOneThread() throws Exception {
        camera = host.builder(CameraConstant.CAMERA_1).build();
        // The view already has a surface, so doStartPreview opens the camera at once without
        // showSurface.
        host.view.setSurfaceTexture(new SurfaceTexture(0));
        PhoneCamera.tries = 0;
        PhoneCamera.busy = 5;
        camera.doStartPreview(0, host.view);
        // A fixed wait is used because no callback comes when every try fails. Five busy answers
        // use up all five tries, and nothing is reported.
        Thread.sleep(1000);
        assertEquals("a camera busy five times is left", 5, PhoneCamera.tries);
        assertTrue(host.events.isEmpty());

        PhoneCamera.tries = 0;
        PhoneCamera.busy = 1;
        camera.doStartPreview(0, host.view);
        // Asked twice in a row, the camera still opens once. There are two tries in all, the first
        // refused and the second succeeding, and a single opened event.
        camera.doStartPreview(0, host.view);
        host.awaitOpened();
        // Gives any second opener time to run before the tries are counted.
        Thread.sleep(100);
        assertEquals("one thread opens it on its second try", 2, PhoneCamera.tries);
        assertEquals(Arrays.asList("opened"), host.events);
    }

    @Test
    public void sizeRequestsSnapToSupportedSizesOnTheSameCamera() throws Exception {
        camera = host.builder(CameraConstant.CAMERA_1).build();
        host.start(camera, 0);
        // Without a requested size, the largest offered size is used.
        assertEquals("no size asks for the largest", "1920x1080", previewSize());

        // A request below every size gets the smallest, one above every size gets the largest, and
        // an exact match gets itself.
        int[][] requests = {{100, 100}, {4000, 3000}, {1280, 720}};
        String[] chosen = {"640x480", "1920x1080", "1280x720"};
        for (int i = 0; i < requests.length; i++) {
            camera.switchResolution(requests[i][0], requests[i][1]);
            host.awaitOpened();
            assertEquals(chosen[i], previewSize());
        }
        // Index 9 is past the three sizes, so it falls back to the largest instead of failing.
        camera.switchResolutionIndex(9);
        host.awaitOpened();
        assertEquals("an index past the end takes the largest", "1920x1080", previewSize());
        // Every switch above reopened camera 0, never the other camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchCameraOpensTheOtherCameraAtTheAskedSize() throws Exception {
        // Index 0 picks the first, smallest entry of the sorted list, 640x480.
        camera = host.builder(CameraConstant.CAMERA_1).setCameraPreviewIndex(0).build();
        host.start(camera, 0);
        assertEquals("640x480", previewSize());

        camera.switchCamera(1, 800, 600);
        host.awaitOpened();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("800x600", previewSize());
        assertEquals("[320x240, 800x600]", camera.getCameraResolutionList().toString());

        // Index 1 of camera 0's list [640x480, 1280x720, 1920x1080] is 1280x720, and here the
        // picture size comes out equal to it.
        camera.switchCameraIndex(0, 1);
        host.awaitOpened();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("1280x720", previewSize());
        assertEquals("1280x720", pictureSize());
    }

    @Test
    public void framesReachTheCurrentCallbackOnly() throws Exception {
        camera = host.builder(CameraConstant.CAMERA_1).setCameraPreviewSize(640, 480).build();
        host.start(camera, 0);
        ShadowCamera shadow = Shadow.extract(device());
        // NV21 needs width*height*3/2 bytes: 460800 for 640x480.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];

        shadow.invokePreviewCallback(nv21);
        // Data length, bitmap width and height, then the reported width and height.
        assertArrayEquals(new int[]{nv21.length, 640, 480, 640, 480}, host.frames.get(0));

        CameraHost other = new CameraHost();
        // The replacement callback gets the next frame. After null, the third frame goes to no one
        // and nothing fails.
        camera.setCameraCallback(other);
        shadow.invokePreviewCallback(nv21);
        camera.setCameraCallback(null);
        shadow.invokePreviewCallback(nv21);
        assertEquals(1, host.frames.size());
        assertEquals(1, other.frames.size());
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void framesHaveTheCameraSizeWhenItRefusesTheParameters() throws Exception {
        // Set before build, so the requested 1280x720 never takes and the device stays at 640x480.
        PhoneCamera.refusesParameters = true;
        camera = host.builder(CameraConstant.CAMERA_1).setCameraPreviewSize(1280, 720).build();
        host.start(camera, 0);
        assertEquals("640x480", previewSize());
        ShadowCamera shadow = Shadow.extract(device());
        byte[] nv21 = new byte[640 * 480 * 3 / 2];

        // The first frame goes to the callback given at build, the second to the one set again.
        // Both must carry the device's 640x480 rather than the requested size.
        shadow.invokePreviewCallback(nv21);
        camera.setCameraCallback(host);
        shadow.invokePreviewCallback(nv21);
        int[] frame = {nv21.length, 640, 480, 640, 480};
        assertArrayEquals(frame, host.frames.get(0));
        assertArrayEquals(frame, host.frames.get(1));
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void takePhotoHandsItsCodeToThatPhotoOnly() throws Exception {
        camera = host.builder(CameraConstant.CAMERA_1).build();
        host.start(camera, 0);

        // Code 8 arrives while photo 7 is in progress and is dropped, so the first delivery
        // carries 7; takePhoto without a code reports 0.
        camera.takePhoto(7);
        camera.takePhoto(8);
        PhoneCamera.deliverPhoto();
        camera.takePhoto();
        PhoneCamera.deliverPhoto();
        assertEquals("a photo asked for while one is taken is dropped", Arrays.asList(7, 0), host.photoCodes);
    }

    @Test
    public void takePictureRotatesAndMirrorsAsTheViewAndSavesJpeg() throws Exception {
        camera = host.builder(CameraConstant.CAMERA_1).build();
        host.start(camera, 0);
        // A 2x1 bitmap, red then blue, becomes what the view's getBitmap returns.
        host.shown = Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888);

        camera.rotateDegree(90);
        camera.mirror();
        assertEquals(90f, host.view.getRotation(), 0);
        assertEquals(-1f, host.view.getScaleX(), 0);
        File file = new File(host.activity.getCacheDir(), "shot.jpg");
        // Turned as the view is: flipped, then rotated 90 degrees, giving 1x2 with blue on top.
        Bitmap picture = camera.takePicture(file.getPath());

        assertEquals(1, picture.getWidth());
        assertEquals(2, picture.getHeight());
        assertEquals(Color.BLUE, picture.getPixel(0, 0));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decoding only the bounds confirms the saved file is a JPEG of the turned 1x2 size.
        byte[] saved = Files.readAllBytes(file.toPath());
        BitmapFactory.decodeByteArray(saved, 0, saved.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(2, options.outHeight);

        // A second mirror toggles scaleX back to 1, and without the flip red ends up on top.
        camera.mirror();
        assertEquals(1f, host.view.getScaleX(), 0);
        assertEquals(Color.RED, camera.takePicture().getPixel(0, 0));
        // A write failure does not keep takePicture from returning the bitmap.
        assertEquals("an unwritable path still gives the bitmap", 2,
                camera.takePicture("/no/such/dir/shot.jpg").getHeight());
    }

    @Test
    public void stopReportsAndReleaseDropsCallbacksAndSizes() throws Exception {
        camera = host.builder(CameraConstant.CAMERA_1).build();
        host.start(camera, 0);
        ShadowCamera shadow = Shadow.extract(device());

        camera.doStopPreview();
        assertFalse(shadow.isPreviewing());
        camera.doStopCamera();
        // doStopCamera releases the device, which the shadow reports.
        assertTrue(shadow.isReleased());
        assertEquals(Arrays.asList("opened", "stopped", "closed"), host.events);

        camera.releaseAll();
        // releaseAll clears the static size list, so getPreviewSizes returns null.
        assertNull(AbsCamera.getPreviewSizes());
        // The callbacks are gone after releaseAll, so this stop adds no event.
        camera.doStopPreview();
        assertEquals(3, host.events.size());
    }

    @Test
    public void withoutCameraPermissionNothingOpensAndTheActivityIsAsked() {
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        camera = host.builder(CameraConstant.CAMERA_1).build();

        camera.doStartPreview(0, host.view);

        // Without the permission no surface listener is installed, so the camera never opens, and
        // the activity is asked for CAMERA instead.
        assertNull(host.view.getSurfaceTextureListener());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }
}
