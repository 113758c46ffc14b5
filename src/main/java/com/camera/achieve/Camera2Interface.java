/*
 * Drives a camera through the camera2 API: it opens a device by numeric id, shows its preview on a
 * TextureView, passes YUV preview frames to a CameraCallback and passes JPEG stills to a
 * TakeCallback. doStartPreview picks sizes in configCamera and opens the device on a background
 * HandlerThread. DeviceStateCallback.onOpened then builds a capture session over three surfaces
 * (the TextureView, a YUV reader and a JPEG reader), and the session callback starts the repeating
 * preview request. takePhoto pauses that request for one still capture and restarts it when the
 * capture completes. doStopPreview and the device error callbacks tear down device, surface,
 * readers and thread through _cameraClose, while the semaphore makes each open wait for the
 * outcome of the previous one.
 */
package com.camera.achieve;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.camera.abs.AbsCamera;
import com.camera.entity.CameraResolution;
import com.camera.impl.CameraCallback;
import com.camera.impl.TakeCallback;
import com.camera.tools.CameraBitmapUtils;
import com.camera.tools.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The size fields, resolution list, indices, mirror flag and callbacks used here are inherited
 * from AbsCamera; this class fills the sizes and the list from camera2 queries.
 */
public class Camera2Interface extends AbsCamera {

    private CameraManager mCameraManager;//摄像头管理器
    private CameraDevice mCameraDevice;//获取到的摄像头
    private CaptureRequest.Builder mPreviewBuilder;//预览的请求
    private CaptureRequest.Builder mCaptureBuilder;//预览Capture
    private CameraCaptureSession mCameraCaptureSession;//预览时的会话
    private HandlerThread mBackgroundThread;//运行Camera的子线程
    private Handler mBackgroundHandler;//子线程Handler
    /**
     * Built anew for each session in createCameraCaptureSession at the preview size, holding up to
     * 3 YUV images, and closed in _closeReader.
     */
    private ImageReader mImageReader;//ImageReader
    /**
     * JPEG reader at the picture size, holding up to 2 images; takePhoto's still request is its
     * only producer.
     */
    private ImageReader mCaptureReader;//CaptureImageReader
    private Surface mSurface;//TextureView的Surface
    /**
     * Each listener is built only while its callback is set; when it is null the matching reader
     * gets no listener.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener;
    private ImageReader.OnImageAvailableListener onTakePhotoAvailableListener;

    /**
     * One permit. doStartPreview takes it before openCamera, and the first DeviceStateCallback of
     * that open gives it back, so a new open waits until the previous open has reported its
     * outcome.
     */
    private Semaphore mCameraOpenCloseLock;//打开摄像头的信号量，保证只打开一个摄像头

    public Camera2Interface(Context context,
                            CameraResolution previewSize, int previewIndex,
                            CameraResolution pictureSize, int pictureIndex, boolean setMaxPicture,
                            int rotateDegrees, boolean mirror,
                            CameraCallback cameraCallback, TakeCallback takeCallback) {
        super(context, previewSize, previewIndex,
                pictureSize, pictureIndex, setMaxPicture,
                rotateDegrees, mirror, cameraCallback, takeCallback);
        mCameraOpenCloseLock = new Semaphore(1);
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Only the callbacks passed now get listeners here; setCameraCallback and setTakeCallback
        // build or drop them later.
        if (null != cameraCallback) {
            initImageAvailable();
        }
        if (null != takeCallback) {
            initTakePhotoAvailable();
        }

        mDeviceStateCallback = new DeviceStateCallback();
    }

    private void initImageAvailable() {
        onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                // acquireLatestImage hands back the newest frame and drops older queued ones, so a
                // slow consumer skips frames instead of filling the queue; it returns null when
                // nothing new is ready.
                Image image = reader.acquireLatestImage();
                if (image == null) return;
                int format = image.getFormat();
                // Frames in any other format are not converted and are only closed at the end.
                if (format == ImageFormat.YUV_420_888) {
                    int previewWidth = image.getWidth();
                    int previewHeight = image.getHeight();
                    if (previewWidth != 0 && previewHeight != 0) {
                        try {
                            // The byte array from getYUVDataFromImage is passed raw and also as
                            // the Bitmap that yuvToBitmap builds from it with the inherited
                            // mRenderScript and yuvToRgbIntrinsic.
                            byte[] data = CameraBitmapUtils.getYUVDataFromImage(image, previewWidth, previewHeight);
                            if (mCameraCallback != null) {
                                mCameraCallback.onPreviewFrame(data, CameraBitmapUtils.yuvToBitmap(data, previewWidth, previewHeight, mRenderScript, yuvToRgbIntrinsic), previewWidth, previewHeight);
                            }
                        } catch (Exception e) {
                            image.close();
                            LogUtils.e(e.toString());
                        }
                    }
                }
                // Closing gives the buffer back to the reader; once all 3 images are held without
                // being closed, further acquires fail and frames stop.
                image.close();

            }

        };
    }

    private void initTakePhotoAvailable() {
        onTakePhotoAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                Image image = reader.acquireLatestImage();

                if (image == null) {
                    return;
                }
                // With no picture size there is nothing to deliver, but the image is still closed
                // so the 2-image queue does not fill.
                if (mPictureSize == null) {
                    image.close();
                    return;
                }

                int format = image.getFormat();
                //platform通路流出的照片格式JPEG
                if (format == ImageFormat.JPEG) {
                    // A JPEG Image holds the compressed bytes in its first plane, which is read
                    // whole.
                    Image.Plane[] planes = image.getPlanes();
                    if (planes.length > 0) {
                        // 数据处理部分
                        ByteBuffer byteBuffer = planes[0].getBuffer();
                        // remaining() sizes the array to the encoded length, so the copy takes
                        // exactly the JPEG bytes.
                        byte[] pictureDatas = new byte[byteBuffer.remaining()];
                        byteBuffer.get(pictureDatas);
                        // Closed before the callback runs, since the bytes are already copied and
                        // the callback may take a while.
                        image.close();
                        //同步回传
                        if (mTakeCallback != null) {
                            // decodeByteArray returns null if the bytes do not decode, so the
                            // callback can receive a null Bitmap next to valid data; mTakeCode is
                            // the value set by takePhoto.
                            mTakeCallback.onPictureTaken(pictureDatas, BitmapFactory.decodeByteArray(pictureDatas, 0, pictureDatas.length), mTakeCode);
                        }
                        // Reset after delivery, so a code passed to takePhoto is reported with one
                        // picture only.
                        mTakeCode = 0;
                    } else {
                        image.close();
                    }

                } else {
                    image.close();
                }


            }
        };
    }

    private DeviceStateCallback mDeviceStateCallback;


    /**
     * Runs on the background thread, because doStartPreview passes mBackgroundHandler to
     * openCamera.
     */
    private class DeviceStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // 当相机打开之后，该函数被调用 camera为当前打开的相机
            LogUtils.d("camera was opened.");
            // Released first, so a doStopPreview or reopen blocked in acquire can go on even if
            // session creation fails below.
            mCameraOpenCloseLock.release();   // 解除获取
            mCameraDevice = camera;          // 保存当前打开的相机
            try {
                // Only requests the session; frames start later in onConfigured, so onOpenedCamera
                // is reported before the first preview frame.
                createCameraCaptureSession();    // 创建这个相机会话
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // No session means no preview, so the camera is not reported as opened.
                return;
            }
            if (null != mCameraCallback) {
                mCameraCallback.onOpenedCamera();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            LogUtils.d("camera disconnected.");
            // onOpened already gave the permit back for the device it holds.
            if (mCameraDevice != camera) {
                mCameraOpenCloseLock.release();
            }
            // Storing the device lets _cameraClose close it even when it came from an open that
            // never reached onOpened; _cameraClose also stops this callback's own thread, where
            // the join is skipped.
            mCameraDevice = camera;
            _cameraClose();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LogUtils.e("Camera Error " + error);
            if (mCameraDevice != camera) {
                mCameraOpenCloseLock.release();
            }
            // Handled the same way as a disconnect: permit returned if still held, then full
            // teardown.
            mCameraDevice = camera;
            _cameraClose();
        }

    }


    /**
     * Needs mCameraDevice from onOpened, mTextureView from doStartPreview, and mPreviewSize and
     * mPictureSize already chosen by configCamera.
     */
    private void createCameraCaptureSession() throws CameraAccessException {

        LogUtils.d("createCameraCaptureSession");
        mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        SurfaceTexture localSurfaceTexture = mTextureView.getSurfaceTexture();
        if (localSurfaceTexture != null) {
            // The SurfaceTexture buffer size decides the size the camera writes into the view, so
            // preview frames match the chosen preview size instead of the view's size.
            localSurfaceTexture.setDefaultBufferSize(mPreviewSize.width, mPreviewSize.height);
        }
        mSurface = new Surface(localSurfaceTexture);

        // The YUV reader uses the preview size too, so both targets of the one repeating preview
        // request share a resolution.
        mImageReader = ImageReader.newInstance(mPreviewSize.width, mPreviewSize.height, ImageFormat.YUV_420_888, 3);
        if (mCameraCallback != null) {
            mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
        }
        mCaptureReader = ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.JPEG, 2);
        if (mTakeCallback != null) {
            mCaptureReader.setOnImageAvailableListener(onTakePhotoAvailableListener, null);
        }


        // Each preview frame goes both to the screen and to the YUV reader; the JPEG reader is
        // left out here and only takePhoto's request targets it.
        mPreviewBuilder.addTarget(mSurface);
        mPreviewBuilder.addTarget(mImageReader.getSurface());

        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(mSurface);
        surfaces.add(mImageReader.getSurface());
        surfaces.add(mCaptureReader.getSurface());
        // Every surface a later request targets must be listed when the session is created, which
        // is why the JPEG reader is included though preview never uses it.
        mCameraDevice.createCaptureSession(surfaces, mSessionPreviewStateCallback, mBackgroundHandler);

    }


    private CameraCaptureSession.StateCallback mSessionPreviewStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // If the device was closed before configuration finished, the new session is not used.
            if (null == mCameraDevice) {
                LogUtils.e("Camera was opened!");
                return;
            }

            LogUtils.d("onConfigured");
            mCameraCaptureSession = session;
            try {
                // Continuous-picture autofocus and auto-flash exposure go on the shared preview
                // builder, so they still hold when takePhoto restarts preview with it.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                mCameraCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                // Set only once the repeating request is accepted; from then on doStartPreview
                // returns early until doStopPreview clears it.
                isPreviewing = true;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // Failure is only logged: isPreviewing stays false and the device stays open.
            LogUtils.e("open preview failure！！！");
        }

    };


    @Override
    @SuppressLint("MissingPermission")
    public void doStartPreview(int cameraID, TextureView textureView) {

        // isPreviewing is set only in onConfigured, so a second call during an open still in
        // progress is not caught here but waits on the semaphore below.
        if (isPreviewing) {
            LogUtils.d("isPreviewing return doStartPreview");
            return;
        }

        try {
            // Blocks until the previous open has reported through DeviceStateCallback, or until
            // doStopPreview hands the permit back.
            mCameraOpenCloseLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            mCameraOpenCloseLock.release();
        }
        // Started before openCamera because its handler receives both the device and the session
        // callbacks.
        startBackgroundThread();
        // camera2 takes the camera id as a string, for example 1 becomes "1".
        mCurrentCameraID = cameraID;
        mTextureView = textureView;
        if (mTextureView != null) {
            // Rotation and mirroring change only how the view draws; the YUV frames and JPEG bytes
            // given to callbacks are not transformed. A scaleX of -1 flips the view horizontally.
            mTextureView.setRotation(mRotateDegrees);
            mTextureView.setScaleX(isMirror ? -1 : 1);
        }

        // Must follow setting mCurrentCameraID, since it reads that camera's sizes, and precede
        // openCamera, since the session is built with the sizes it picks.
        configCamera();

        try {
            // Returns at once; the outcome arrives in mDeviceStateCallback on the background
            // thread.
            mCameraManager.openCamera(String.valueOf(mCurrentCameraID), mDeviceStateCallback, mBackgroundHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.d(ex.getMessage());
        }
    }

    /**
     * An index of -1 means the size already in the field is passed to setSize; any other index
     * selects from the area-sorted list, clamped to its last entry. With 10 sizes and index 15,
     * entry 9, the largest area, is used.
     */
    private void configCamera() {
        LogUtils.d("configCamera");
        LogUtils.i("Preview = " + mPreviewSize.toString());
        LogUtils.i("PreviewIndex = " + mPreviewIndex);
        LogUtils.i("Picture = " + mPictureSize.toString());
        LogUtils.i("PictureIndex = " + mPictureIndex);
        LogUtils.i("setMaxPicture = " + setMaxPicture);
        // Fills mPreviewList and maxWidth and maxHeight if the list is still empty.
        getCameraResolutionList();
        if (mPreviewIndex == -1) {
            setSize(mPreviewSize);
        } else {
            if (mPreviewIndex >= mPreviewList.size())
                mPreviewIndex = mPreviewList.size() - 1;
            mPreviewSize.width = mPreviewList.get(mPreviewIndex).width;
            mPreviewSize.height = mPreviewList.get(mPreviewIndex).height;
        }

        if (setMaxPicture) {
            // maxWidth and maxHeight come from getCameraResolutionList and describe the widest
            // listed size.
            mPictureSize.width = maxWidth;
            mPictureSize.height = maxHeight;
        } else {
            if (mPictureIndex == -1) {
                setSize(mPictureSize);
            } else {
                // Picture indices select from the same list of SurfaceTexture output sizes as
                // preview indices.
                if (mPictureIndex >= mPreviewList.size())
                    mPictureIndex = mPreviewList.size() - 1;
                mPictureSize.width = mPreviewList.get(mPictureIndex).width;
                mPictureSize.height = mPreviewList.get(mPictureIndex).height;
            }

        }
    }

    /**
     * Swaps the listener on a live reader as well, so a new callback takes effect without
     * restarting preview; null detaches it.
     */
    @Override
    public void setCameraCallback(CameraCallback cameraCallback) {
        super.setCameraCallback(cameraCallback);
        if (cameraCallback != null) {
            initImageAvailable();
            if (null != mImageReader)
                mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
        } else {
            if (null != mImageReader)
                mImageReader.setOnImageAvailableListener(null, null);
            onImageAvailableListener = null;
        }
    }

    /**
     * Same as setCameraCallback, for the JPEG reader and the photo listener.
     */
    @Override
    public void setTakeCallback(TakeCallback takeCallback) {
        super.setTakeCallback(takeCallback);
        if (takeCallback != null) {
            initTakePhotoAvailable();
            if (null != mCaptureReader)
                mCaptureReader.setOnImageAvailableListener(onTakePhotoAvailableListener, null);
        } else {
            if (null != mCaptureReader)
                mCaptureReader.setOnImageAvailableListener(null, null);
            onTakePhotoAvailableListener = null;
        }
    }


    @Override
    public void doStopPreview() {

        LogUtils.d("doStopPreview");
        try {
            // Taking the permit makes a stop wait while an open is still pending, so it does not
            // race a device not yet stored.
            mCameraOpenCloseLock.acquire();
            if (null != mCameraDevice) {
                if (null != mCameraCaptureSession) {
                    // Repeating requests stop before the device closes, and the session reference
                    // is dropped so takePhoto cannot reuse it.
                    mCameraCaptureSession.stopRepeating();
                    mCameraCaptureSession = null;
                }
                _cameraClose();
            }
        } catch (InterruptedException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // Done in finally so the permit comes back and a later doStartPreview is not blocked
            // even when stopping threw.
            mCameraOpenCloseLock.release();
            isPreviewing = false;
        }

        if (null != mCameraCallback)
            mCameraCallback.onStopPreview();

    }

    /**
     * Only notifies; the device itself is closed through doStopPreview.
     */
    @Override
    public void doStopCamera() {
        LogUtils.d("doStopCamera");
        if (null != mCameraCallback)
            mCameraCallback.onClosedCamera();
    }

    @Override
    public void takePhoto(int takeImageCode) {
        // Stored before the device check, and cleared only by the photo listener after it delivers
        // a picture.
        this.mTakeCode = takeImageCode;
        try {

            if (null == mCameraDevice) {
                return;
            }
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the JPEG reader is targeted, so the still frame reaches neither the screen nor
            // the YUV callback.
            captureBuilder.addTarget(mCaptureReader.getSurface());
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtils.d("capture completed");
                    try {
                        // Restarts preview with the same builder once the still is done; the JPEG
                        // bytes arrive separately through the photo listener.
                        mCameraCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

            };

            // Pausing preview first keeps the still request from being interleaved with repeating
            // preview requests.
            mCameraCaptureSession.stopRepeating();
            mCameraCaptureSession.capture(captureBuilder.build(), captureCallback, mBackgroundHandler);
            LogUtils.d("capture end");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String[] getCameraIDList() {
        LogUtils.d("getCameraIDList");
        // Returns an empty array after releaseAll has dropped the manager, and when the query
        // fails.
        if (mCameraManager == null) return new String[0];
        try {
            return mCameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    @Override
    public List<CameraResolution> getCameraResolutionList() {

        LogUtils.d("getCameraResolutionList");
        // Results are cached: a non-empty list is returned as is, so callers that change camera
        // clear mPreviewList first to force a new query.
        if (null == mCameraManager || !mPreviewList.isEmpty()) {
            return mPreviewList;
        }
        mPreviewList.clear();

        CameraCharacteristics cameraCharacteristics = null;
        try {
            cameraCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCurrentCameraID));
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return mPreviewList;
        }
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Sizes the camera can write into a SurfaceTexture, which is the kind of target the
        // preview uses.
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (null != sizes)
            for (Size size : sizes) {
                // Only the width is compared, and the height comes from the same size, so the
                // stored maximum is a real output size; among equal widths the first one seen is
                // kept. For 1440x1080 and 1920x1080, 1920x1080 is kept.
                if (size.getWidth() > maxWidth) {
                    maxWidth = size.getWidth();
                    maxHeight = size.getHeight();
                }
                LogUtils.i("camera resolution [ " + size.toString() + " ]");
                mPreviewList.add(new CameraResolution(size.getWidth(), size.getHeight()));
            }


        // Sorted by pixel area, smallest first, so 640x480 (307200) comes before 1280x720 (921600)
        // and a higher index means a larger size.
        Collections.sort(mPreviewList, new Comparator<CameraResolution>() {
            @Override
            public int compare(CameraResolution o1, CameraResolution o2) {
                return o1.width * o1.height - o2.width * o2.height;
            }
        });

        return mPreviewList;
    }

    @Override
    public void switchCamera(int cameraID, CameraResolution previewResolution, CameraResolution pictureResolution,boolean mirror) {
        LogUtils.d("switchCamera");
        // Indices set to -1 make configCamera use setSize on the resolutions that matchSize
        // applies.
        mPreviewIndex = -1;
        mPictureIndex = -1;
        setMaxPicture = false;
        // Cleared before the restart so getCameraResolutionList queries the new camera instead of
        // returning the old list.
        mPreviewList.clear();
        doStopPreview();
        matchSize(previewResolution, pictureResolution);
        if(mirror)
            mirror();
        doStartPreview(cameraID, mTextureView);
    }

    @Override
    public void switchCameraIndex(int cameraID, int previewResolutionIndex, int pictureResolutionIndex) {
        LogUtils.d("switchCamera");
        // These indices apply to the new camera's list, which is cleared here and re-read and
        // sorted in configCamera.
        mPreviewIndex = previewResolutionIndex;
        mPictureIndex = pictureResolutionIndex;
        setMaxPicture = false;
        mPreviewList.clear();
        doStopPreview();
        doStartPreview(cameraID, mTextureView);
    }

    @Override
    public void switchResolution(CameraResolution previewResolution, CameraResolution pictureResolution) {
        mPreviewIndex = -1;
        mPictureIndex = -1;
        setMaxPicture = false;
        LogUtils.d("switchResolution");
        // The list is kept because the camera is unchanged; this only makes sure it is filled
        // before setSize runs.
        getCameraResolutionList();
        setSize(previewResolution);
        setSize(pictureResolution);
        matchSize(previewResolution, pictureResolution);
        doStopPreview();
        doStartPreview(mCurrentCameraID, mTextureView);
    }

    @Override
    public void switchResolutionIndex(int previewResolutionIndex, int pictureResolutionIndex) {
        LogUtils.d("switchResolution");
        // The list is not cleared, so the indices select from the cached list of the current
        // camera.
        mPreviewIndex = previewResolutionIndex;
        mPictureIndex = pictureResolutionIndex;
        setMaxPicture = false;
        doStopPreview();
        doStartPreview(mCurrentCameraID, mTextureView);
    }

    /**
     * The check on mImageReader alone stands for both readers, which createCameraCaptureSession
     * creates one after the other.
     */
    private void _closeReader() {
        if (null != mImageReader) {
            if (null != mPreviewBuilder)
                mPreviewBuilder.removeTarget(mImageReader.getSurface());
            if (null != mCaptureBuilder)
                mCaptureBuilder.removeTarget(mCaptureReader.getSurface());
            // Listeners are detached before close so no frame callback runs on a closed reader.
            mCaptureReader.setOnImageAvailableListener(null, null);
            mCaptureReader.close();
            mCaptureReader = null;
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * The order is device first, then its surface and readers, then thread. The device stops
     * producing frames before their targets and the handler go away.
     */
    private void _cameraClose() {
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mSurface) {
            mSurface.release();
            mSurface = null;
        }
        _closeReader();
        stopBackgroundThread();
    }

    /**
     * 开启子线程
     */
    private void startBackgroundThread() {

        // Reuses a running thread; both fields are null again only after stopBackgroundThread
        // finishes its join.
        if (mBackgroundThread == null || mBackgroundHandler == null) {
            LogUtils.i("startBackgroundThread");
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }

    }


    /**
     * 停止子线程
     */
    private void stopBackgroundThread() {

        LogUtils.d("stopBackgroundThread");
        if (mBackgroundThread != null) {
            // quitSafely lets already-queued messages run, and join waits for them. The fields are
            // cleared only if the join completes. On the thread itself, from a device callback,
            // there is nothing to wait for.
            mBackgroundThread.quitSafely();
            try {
                if (Thread.currentThread() != mBackgroundThread)
                    mBackgroundThread.join();
                // Cleared so the next startBackgroundThread creates a fresh thread, since a quit
                // HandlerThread cannot be started again.
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放所有资源
     */
    @Override
    public void releaseAll() {
        // Drops references only; the device, session and readers are closed through doStopPreview.
        // Without the manager, getCameraIDList returns an empty array.
        super.releaseAll();
        mPreviewBuilder = null;
        mCaptureBuilder = null;
        mCameraManager = null;
        mPreviewSize = null;
        mDeviceStateCallback = null;
        onImageAvailableListener = null;
        onTakePhotoAvailableListener = null;
    }

}
