/*
 * Plays the app's side for the tests. It builds a Robolectric Activity showing a TextureView,
 * grants CAMERA, registers fake cameras for both APIs, and records the library's camera and photo
 * callbacks into thread-safe lists. Tests call start or showSurface to hand the view a
 * SurfaceTexture and fire the listener the library installed, then awaitOpened blocks on a
 * semaphore that onOpenedCamera releases. Because onOpenedCamera may run on a Looper thread or a
 * plain thread, it records which one called it. awaitOpened then idles that looper or joins that
 * thread, so the work after the callback is done before a test checks.
 */
package com.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.camera.adapter.CameraAdapter;
import com.camera.impl.TakeCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's side on Robolectric: an Activity showing a TextureView, cameras set up through the
 * camera shadows, the view's surface brought up as Android would, and the camera's events
 * recorded.
 */
public class CameraHost extends CameraAdapter implements TakeCallback {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** What the camera draws on the view; Robolectric draws nothing, so a test may set it. */
    public Bitmap shown;
    /**
     * getBitmap is overridden so a test decides what a capture of the view returns; while shown is
     * null the real view answers.
     */
    public final TextureView view = new TextureView(activity) {
        @Override
        public Bitmap getBitmap() {
            return shown != null ? shown : super.getBitmap();
        }
    };
    /**
     * These lists are copy-on-write because callbacks add to them on camera threads while the test
     * thread reads them.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<Integer> photoCodes = new CopyOnWriteArrayList<>();
    public final List<int[]> frames = new CopyOnWriteArrayList<>();
    /**
     * The semaphore starts with no permits. Each onOpenedCamera adds one and each awaitOpened
     * takes one, so every start or switch needs exactly one await; an extra permit would let a
     * later await return early.
     */
    private final Semaphore opened = new Semaphore(0);
    /** The thread that reported onOpenedCamera. */
    volatile Thread openThread;
    /**
     * Null when the opening thread has no Looper; awaitOpened then joins openThread instead.
     */
    private volatile Looper openLooper;

    public CameraHost() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.setContentView(view);
    }

    /** A Camera1 camera offering only the given preview sizes, each as {width, height}. */
    public static void addCamera1(int id, int[]... sizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // facing is taken from the id, so with Camera.CameraInfo's constants camera 0 faces back
        // and camera 1 faces front.
        info.facing = id;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to reach a parameters shadow holding the sizes, and it is
        // released again so the library can open it later.
        Camera camera = Camera.open(id);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        // Starts the supported list fresh, so only the sizes added below are offered.
        parameters.initSupportedPreviewSizes();
        for (int[] size : sizes) {
            parameters.addSupportedPreviewSize(size[0], size[1]);
        }
        camera.release();
    }

    /** A camera2 camera whose SurfaceTexture output sizes are the given ones. */
    public void addCamera2(String id, int[]... sizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int[] size : sizes) {
            map.addOutputSize(new Size(size[0], size[1]));
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Registering the characteristics puts id into the camera ID list; camera2 reads the
        // output sizes from the stream configuration map.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    public JYCamera.Builder builder(int cameraType) {
        // Registers this host for both callbacks, so events, frames and photo codes land in its
        // lists.
        return new JYCamera.Builder(activity).setCameraType(cameraType).setCameraCallback(this).setTakeCallback(this);
    }

    public void start(JYCamera camera, int cameraId) throws InterruptedException {
        camera.doStartPreview(cameraId, view);
        // doStartPreview runs first so that the library's surface listener is in place before
        // showSurface fires it.
        showSurface();
    }

    /** Brings the view's surface up and lays the view out, as Android would; waits for the camera. */
    public void showSurface() throws InterruptedException {
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // The listener is called by hand with a 640x480 size, as Android would call it once the
        // surface is ready.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        view.layout(0, 0, 640, 480);
        awaitOpened();
    }

    /** The Camera1 device that the library opened; Robolectric offers no other handle to it. */
    public static Camera device(JYCamera camera) {
        // Reaches the private mCamera field inside JYCamera's mCameraManager field by reflection;
        // renaming either field breaks every caller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mCameraManager"), "mCamera");
    }

    /** Waits for onOpenedCamera, then for the thread that called it to finish starting the preview. */
    public void awaitOpened() throws InterruptedException {
        // The wait is bounded at five seconds, and the failure message carries the events so far
        // to show how far the camera got.
        if (!opened.tryAcquire(5, TimeUnit.SECONDS)) {
            throw new AssertionError("camera not opened; events " + events);
        }
        if (openLooper != null) {
            // Running what is queued on the camera's looper finishes the work posted after the
            // callback.
            shadowOf(openLooper).idle();
        } else {
            // A plain thread is waited on for up to five seconds; the join does not fail if the
            // thread is still alive.
            openThread.join(5000);
        }
    }

    @Override
    public void onOpenedCamera() {
        events.add("opened");
        openThread = Thread.currentThread();
        // Recorded before the release so that awaitOpened sees this call's values; myLooper is
        // null when the calling thread has no Looper.
        openLooper = Looper.myLooper();
        opened.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Bitmap bitmap, int width, int height) {
        // Stores the data length, the bitmap size and the reported size as one array that tests
        // compare whole.
        frames.add(new int[]{data.length, bitmap.getWidth(), bitmap.getHeight(), width, height});
    }

    @Override
    public void onStopPreview() {
        events.add("stopped");
    }

    @Override
    public void onClosedCamera() {
        events.add("closed");
    }

    @Override
    public void onPictureTaken(byte[] data, Bitmap bitmap, int code) {
        photoCodes.add(code);
    }
}
