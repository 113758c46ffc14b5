/*
 * Runs the legacy android.hardware.Camera API behind the AbsCamera contract. It opens a camera on
 * a background thread, sets preview and picture sizes, passes NV21 preview frames to a callback as
 * bytes and a bitmap, and takes JPEG photos. doStartPreview is the central entry point. With no
 * camera it starts the opening thread, which retries Camera.open and then calls doStartPreview
 * again to apply sizes, bind the TextureView, register buffered frames and start preview. The
 * switch methods reset the index and max flags, stop preview, release the camera and restart
 * through doStartPreview, so every change reopens the device.
 */
package com.camera.achieve;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.TextureView;

import com.camera.abs.AbsCamera;
import com.camera.entity.CameraResolution;
import com.camera.impl.CameraCallback;
import com.camera.impl.TakeCallback;
import com.camera.tools.CameraBitmapUtils;
import com.camera.tools.LogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraInterface extends AbsCamera {
    /**
     * Null until the opening thread's Camera.open succeeds, and set back to null by doStopCamera,
     * so most methods check it before use.
     */
    private Camera mCamera;
    /**
     * Number of frame buffers queued with the camera; frames arrive only while a queued buffer is
     * free.
     */
    private final int iCaptureBuffers = 3;
    private OpenCamera mOpenCamera;
    /**
     * Kept so operationCamera can tell whether an opening thread is still running.
     */
    private Thread mOpenThread;
    /**
     * Set before takePicture, and cleared when the picture arrives or when preview or the camera
     * stops.
     */
    private boolean isTakingPhoto = false;

    public CameraInterface(Context context, CameraResolution previewSize, int previewIndex, CameraResolution pictureSize, int pictureIndex, boolean setMaxPicture, int rotateDegrees, boolean isFrontMirror, CameraCallback cameraCallback, TakeCallback takeCallback) {
        super(context, previewSize, previewIndex, pictureSize, pictureIndex, setMaxPicture, rotateDegrees, isFrontMirror, cameraCallback, takeCallback);

        mOpenCamera = new OpenCamera();
    }

    @Override
    public void setCameraCallback(CameraCallback cameraCallback) {
        // Sets up or clears frame delivery on a camera that is already open; with no camera yet,
        // doStartPreview queues the buffers when it starts preview.
        super.setCameraCallback(cameraCallback);
        if (cameraCallback != null && mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size iPreviewSize = params.getPreviewSize();
            // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes
            // per buffer.
            int iCaptureSize = iPreviewSize.width * iPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < iCaptureBuffers; i++) {
                mCamera.addCallbackBuffer(new byte[iCaptureSize]);
            }
            mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    if (mCameraCallback != null && bytes.length != 0) {
                        int iWidth = iPreviewSize.width;
                        int iHeight = iPreviewSize.height;
                        mCameraCallback.onPreviewFrame(bytes, CameraBitmapUtils.yuvToBitmap(bytes, iWidth, iHeight, mRenderScript, yuvToRgbIntrinsic), iWidth, iHeight);
                    }
                    // Returns the buffer to the camera for refilling; without this the three
                    // buffers are used up and frames stop arriving.
                    mCamera.addCallbackBuffer(bytes);
                }
            });
        } else if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
        }
    }

    @Override
    public void doStartPreview(final int cameraID, TextureView textureView) {
        LogUtils.d("startPreview: " + isPreviewing);

        if (textureView == null) {
            LogUtils.e("textureView is null ");
            return;
        }
        // Stored so the switch methods and the opening thread can restart preview on the same
        // view.
        mTextureView = textureView;

        // Rotation and mirroring are applied on every call, even when preview is already running.
        mTextureView.setRotation(mRotateDegrees);
        mTextureView.setScaleX(isMirror ? -1 : 1);
        if (isPreviewing) {
            return;
        }

        // The opening thread reads this id when it calls Camera.open.
        mCurrentCameraID = cameraID;
        if (mCamera == null) {
            // Only starts the opening thread; that thread calls this method again once the camera
            // is open.
            operationCamera();
        } else {
            // Fills mPreviewList from the camera's supported sizes the first time after an open;
            // later calls return the cached list.
            getCameraResolutionList();

            LogUtils.d("setParameters start");
            // Returns null when there is no camera or no sizes; setPictureFormat then throws, the
            // catch below logs it, and the camera keeps its current parameters.
            final Camera.Parameters parameters = _switchResolution(mPreviewSize, mPictureSize);
            try {
                parameters.setPictureFormat(ImageFormat.JPEG);
                mCamera.setParameters(parameters);
                LogUtils.d("setParameters end");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // An IOException here is only logged, and preview is still started below.
                mCamera.setPreviewTexture(textureView.getSurfaceTexture());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            if (mCameraCallback != null) {
                Camera.Parameters params = mCamera.getParameters();
                Camera.Size iPreviewSize = params.getPreviewSize();
                int iCaptureSize = iPreviewSize.width * iPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                for (int i = 0; i < iCaptureBuffers; i++) {
                    mCamera.addCallbackBuffer(new byte[iCaptureSize]);
                }
                mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        if (mCameraCallback != null && bytes.length != 0) {
                            // Frame sizes come from the camera's own parameters, which keep their
                            // old sizes when setParameters is refused, not from mPreviewSize.
                            int iWidth = iPreviewSize.width;
                            int iHeight = iPreviewSize.height;
                            mCameraCallback.onPreviewFrame(bytes, CameraBitmapUtils.yuvToBitmap(bytes, iWidth, iHeight, mRenderScript, yuvToRgbIntrinsic), iWidth, iHeight);
                        }
                        mCamera.addCallbackBuffer(bytes);
                    }
                });
            }
            mCamera.startPreview();
            if (mCameraCallback != null) {
                // Fires every time preview starts here, including after each switch, because every
                // switch releases and reopens the camera.
                mCameraCallback.onOpenedCamera();
            }
            // Makes later calls return at the isPreviewing check until doStopPreview clears it.
            isPreviewing = true;
        }
    }

    @Override
    public void doStopPreview() {
        LogUtils.d("doStopPreview");
        if (null != mCamera) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            isPreviewing = false;
            // Stopping the preview drops a photo being taken, so its callback never comes.
            isTakingPhoto = false;
        }

        if (mCameraCallback != null) {
            // Reported even when there is no camera to stop.
            mCameraCallback.onStopPreview();
        }
    }

    @Override
    public void doStopCamera() {
        LogUtils.d("doStopCamera");
        if (null != mCamera) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            // A null camera makes the next doStartPreview reopen it through the background thread.
            mCamera = null;
            isTakingPhoto = false;
        }

        if (mCameraCallback != null) {
            mCameraCallback.onClosedCamera();
        }
    }

    @Override
    public void takePhoto(int code) {
        // A call while a photo is still being taken is dropped, so that photo keeps its code.
        if (isTakingPhoto) {
            return;
        }
        // Stored before the camera check, so a call with no camera or preview replaces the code
        // without taking a picture.
        mTakeCode = code;
        if (null == mCamera || !isPreviewing) {
            return;
        }
        isTakingPhoto = true;
        // 拍照
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            // 拍照后的回调
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                isTakingPhoto = false;
                if (null != data) {
                    if (mTakeCallback != null) {
                        // The JPEG bytes are decoded into a bitmap, and the listener gets the
                        // bytes, the bitmap and the code passed to takePhoto.
                        mTakeCallback.onPictureTaken(data, BitmapFactory.decodeByteArray(data, 0, data.length), mTakeCode);
                    }
                    // Reset only when picture data arrived.
                    mTakeCode = 0;
                }
                if (mCamera != null) {
                    // Preview stops after takePicture, so it is restarted here; isPreviewing stays
                    // true the whole time.
                    mCamera.startPreview();
                }
            }
        });
    }

    @Override
    public String[] getCameraIDList() {
        String[] cameraIDList;
        int iCameraNumber = Camera.getNumberOfCameras();
        cameraIDList = new String[iCameraNumber];
        for (int i = 0; i < iCameraNumber; i++) {
            cameraIDList[i] = String.valueOf(i);
        }
        return cameraIDList;
    }

    @Override
    public List<CameraResolution> getCameraResolutionList() {
        LogUtils.d("getCameraResolutionList");
        if (mCamera == null || !mPreviewList.isEmpty()) {
            return mPreviewList;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> resolutionList = parameters.getSupportedPreviewSizes();
        Collections.sort(resolutionList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Sorts ascending by area: for 640x480 against 1280x720, 307200 - 921600 is
                // negative, so 640x480 comes first.
                return lhs.width * lhs.height - rhs.width * rhs.height;
            }
        });

        for (Camera.Size resolution : resolutionList) {
            // Because the test is strictly greater and the list is ascending by area, the
            // smallest-area size of the widest width is kept as the maximum.
            if (resolution.width > maxWidth) {
                maxWidth = resolution.width;
                maxHeight = resolution.height;
            }
            LogUtils.i("camera resolution [ width : %d , height : %d]", resolution.width, resolution.height);
            mPreviewList.add(new CameraResolution(resolution.width, resolution.height));
        }
        return mPreviewList;
    }

    @Override
    public void switchCamera(int cameraID, CameraResolution preview, CameraResolution picture, boolean mirror) {
        LogUtils.d("switchCamera");
        // An index of -1 makes _switchResolution pick sizes from the given resolutions instead of
        // list positions.
        mPreviewIndex = -1;
        mPictureIndex = -1;
        setMaxPicture = false;
        // Another camera has its own supported sizes, so the cache is emptied and refilled after
        // the reopen.
        mPreviewList.clear();
        doStopPreview();
        doStopCamera();
        matchSize(preview, picture);
        if (mirror) {
            mirror();
        }
        doStartPreview(cameraID, mTextureView);
    }

    @Override
    public void switchCameraIndex(int cameraID, int previewIndex, int pictureIndex) {
        LogUtils.d("switchCamera");

        mPreviewIndex = previewIndex;
        mPictureIndex = pictureIndex;
        setMaxPicture = false;
        mPreviewList.clear();

        doStopPreview();
        doStopCamera();
        doStartPreview(cameraID, mTextureView);
    }

    @Override
    public void switchResolution(CameraResolution preview, CameraResolution picture) {
        LogUtils.d("switchResolution");
        mPreviewIndex = -1;
        mPictureIndex = -1;
        setMaxPicture = false;
        _switchResolution(preview, picture);
        doStopPreview();
        doStopCamera();
        doStartPreview(mCurrentCameraID, mTextureView);
    }

    @Override
    public void switchResolutionIndex(int previewIndex, int pictureIndex) {
        LogUtils.d("switchResolution");
        mPreviewIndex = previewIndex;
        mPictureIndex = pictureIndex;
        setMaxPicture = false;
        doStopPreview();
        doStopCamera();
        doStartPreview(mCurrentCameraID, mTextureView);
    }

    /**
     * Returns null when there is no camera or no sizes. Otherwise it fills mPreviewSize and
     * mPictureSize from list indices, given resolutions or the widest size, then writes the
     * argument sizes into fresh camera parameters.
     */
    private Camera.Parameters _switchResolution(CameraResolution preview, CameraResolution pictureSize) {
        getCameraResolutionList();

        Camera.Parameters parameters = null;
        LogUtils.i("Preview = " + preview.toString());
        LogUtils.i("PreviewIndex = " + mPreviewIndex);
        LogUtils.i("Picture = " + pictureSize.toString());
        LogUtils.i("PictureIndex = " + mPictureIndex);
        LogUtils.i("setMaxPicture = " + setMaxPicture);

        if (null == mCamera || mPreviewList.isEmpty()) {
            return parameters;
        }

        if (mPreviewIndex == -1) {
            setSize(preview);
        } else {
            if (mPreviewIndex >= mPreviewList.size()) {
                // With five sizes and an index of 7, the index becomes 4.
                mPreviewIndex = mPreviewList.size() - 1;
            }
            mPreviewSize.width = mPreviewList.get(mPreviewIndex).width;
            mPreviewSize.height = mPreviewList.get(mPreviewIndex).height;
        }

        if (setMaxPicture) {
            // The picture size comes from the widest preview size, not from the camera's supported
            // picture sizes.
            mPictureSize.width = maxWidth;
            mPictureSize.height = maxHeight;
        } else if (mPictureIndex == -1) {
            setSize(pictureSize);
        } else {
            // The picture index is also looked up in the preview size list.
            if (mPictureIndex >= mPreviewList.size()) {
                mPictureIndex = mPreviewList.size() - 1;
            }
            mPictureSize.width = mPreviewList.get(mPictureIndex).width;
            mPictureSize.height = mPreviewList.get(mPictureIndex).height;
        }

        LogUtils.d("previewSize = %s", preview.toString());
        LogUtils.d("pictureSize = %s", pictureSize.toString());
        try {
            parameters = mCamera.getParameters();
            // Uses the argument objects; doStartPreview passes mPreviewSize and mPictureSize, the
            // same objects filled above.
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPreviewSize(preview.width, preview.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        matchSize(preview, pictureSize);
        LogUtils.d("Preview = " + preview.toString());
        LogUtils.d("PreviewIndex = " + mPreviewIndex);
        LogUtils.i("Picture = " + pictureSize.toString());
        LogUtils.d("PictureIndex = " + mPictureIndex);
        LogUtils.d("setMaxPicture = " + setMaxPicture);

        return parameters;
    }

    @Override
    public void releaseAll() {
        super.releaseAll();
        // With the runnable gone, a later open starts a thread with no task, so the camera is not
        // reopened after this.
        mOpenCamera = null;
    }
    /**
     * Task run by the opening thread.
     */
    private class OpenCamera implements Runnable {

        @Override
        public void run() {
            doOpenCamera();
        }
    }
    /**
     * Runs on the opening thread, sleeping before every attempt including the first. After the
     * loop it calls doStartPreview on this thread, so preview setup and onOpenedCamera then run
     * off the calling thread.
     */
    private void doOpenCamera() {
        // Retry opening the camera up to five times, 50 ms apart
        int doTime = 0;
        do {
            try {
                Thread.sleep(50);
                mCamera = Camera.open(mCurrentCameraID);
            } catch (Exception e) {
                // Camera.open throws while the camera is busy or fails to open; it is tried again.
                e.printStackTrace();
            }
            LogUtils.d("Camera.Open Camera = " + mCamera + " | id = " + mCurrentCameraID + " | doTime = " + doTime);
            doTime++;
        } while (mCamera == null && doTime < 5);

        doStartPreview(mCurrentCameraID, mTextureView);
    }
    private void operationCamera() {
        // A call while a thread is still opening the camera starts no other, so that thread's own
        // call after five failed attempts ends the tries.
        if (mOpenThread != null && mOpenThread.isAlive()) {
            return;
        }
        // Each open uses a new Thread around the same OpenCamera task.
        mOpenThread = new Thread(mOpenCamera);
        mOpenThread.start();
    }
}
