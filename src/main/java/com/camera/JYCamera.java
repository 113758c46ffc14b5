/*
 * Wraps one camera backend behind the ICamera interface. The nested Builder collects settings, and
 * build() passes them to the private constructor, which creates the backend. Every public method
 * then forwards to that backend; when no backend is held, a call does nothing or returns null, or
 * an empty array for camera IDs. Starting preview depends on the TextureView: the camera
 * permission is checked, a surface listener is installed if none exists, and preview starts either
 * at once or when the surface becomes available.
 */
package com.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.camera.abs.AbsCamera;
import com.camera.achieve.Camera2Interface;
import com.camera.achieve.CameraInterface;
import com.camera.entity.CameraResolution;
import com.camera.impl.CameraCallback;
import com.camera.impl.ICamera;
import com.camera.impl.TakeCallback;
import com.camera.tools.LogUtils;
import com.camera.tools.PermissionTools;

import java.lang.ref.SoftReference;
import java.util.List;

public class JYCamera implements ICamera {

    /**
     * Set once in the constructor and never reassigned here, so every call reaches the same
     * backend for the life of this object.
     */
    private AbsCamera mCameraManager;

    private JYCamera(Context context, @CameraConstant.CameraType int cameraType,
                     CameraResolution previewSize, int previewIndex,
                     CameraResolution pictureSize, int pictureIndex,
                     boolean setMaxPicture,int rotation, boolean mirror,
                     CameraCallback cameraCallback,
                     TakeCallback takeCallback) {
        // CAMERA_1 selects CameraInterface; any other value, including CAMERA_2 or an unknown
        // number such as 5, falls to Camera2Interface. All remaining arguments are passed through
        // unchanged and in the same order.
        switch (cameraType) {
            case CameraConstant.CAMERA_1:
                mCameraManager = new CameraInterface(context, previewSize,previewIndex,pictureSize,pictureIndex,setMaxPicture, rotation, mirror, cameraCallback, takeCallback);
                break;
            default:
                mCameraManager = new Camera2Interface(context, previewSize,previewIndex,pictureSize,pictureIndex,setMaxPicture, rotation, mirror, cameraCallback, takeCallback);
                break;
        }
    }


    @Override
    public void doStartPreview(final int cameraId, final TextureView textureView) {
        // If the permission check fails the call returns silently: no listener is installed and
        // preview never starts.
        if (PermissionTools.checkPermission(textureView.getContext(), Manifest.permission.CAMERA)) {
            if (mCameraManager != null) {
                // A listener that is already set is kept and not replaced, so in that case only
                // the isAvailable() branch below can start preview from this call.
                if (textureView.getSurfaceTextureListener() == null) {
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface,  int width,  int height) {
                            LogUtils.d("onSurfaceTextureAvailable");
                            // This runs later in the framework callback, where a thrown exception
                            // would not reach the caller of doStartPreview, so it is caught and
                            // only printed.
                            try {
                                mCameraManager.doStartPreview(cameraId, textureView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            LogUtils.d("onSurfaceTextureSizeChanged");
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            LogUtils.d("onSurfaceTextureDestroyed");
                            // Returning false tells TextureView not to release the SurfaceTexture
                            // itself once this callback returns.
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        }
                    });
                }
                // A surface that is already up gets no availability callback, so preview starts
                // here. If the surface is not ready yet, this call does nothing more; the installed
                // listener must start preview later.
                if (textureView.isAvailable()) {
                    mCameraManager.doStartPreview(cameraId, textureView);
                }
            }
        }
    }

    @Override
    public void doStopPreview() {
        if (mCameraManager != null) {
            mCameraManager.doStopPreview();
        }
    }

    @Override
    public void doStopCamera() {
        if (mCameraManager != null) {
            mCameraManager.doStopCamera();
        }
    }
    @Override
    public void setCameraCallback(CameraCallback cameraCallback) {
        if (mCameraManager != null) {
            mCameraManager.setCameraCallback(cameraCallback);
        }
    }

    @Override
    public void setTakeCallback(TakeCallback takeCallback) {
        if (mCameraManager != null) {
            mCameraManager.setTakeCallback(takeCallback);
        }
    }

    @Override
    public void rotateDegree(float degree) {
        if (mCameraManager != null) {
            mCameraManager.rotateDegree(degree);
        }
    }

    @Override
    public void mirror() {
        if (mCameraManager != null) {
            mCameraManager.mirror();
        }
    }

    /**
     * Take Camera bitmap by Current TextureView Preview
     */
    @Override
    public Bitmap takePicture(String savePath) {
        if (mCameraManager != null) {
            return mCameraManager.takePicture(savePath);
        }
        // With no backend there is no frame to copy, so null is returned.
        return null;
    }

    /**
     * Take Camera bitmap by Current TextureView Preview
     */
    @Override
    public Bitmap takePicture() {
        // A null save path means the bitmap is only returned; in AbsCamera's version an empty or
        // null path skips saving.
        return takePicture(null);
    }

    @Override
    public void takePhoto() {
        if (mCameraManager != null) {
            mCameraManager.takePhoto();
        }
    }

    @Override
    public void takePhoto(int takeCode) {
        if (mCameraManager != null) {
            mCameraManager.takePhoto(takeCode);
        }
    }

    @Override
    public String[] getCameraIDList() {
        if (mCameraManager != null) {
            return mCameraManager.getCameraIDList();
        }
        // An empty array, unlike the null from getCameraResolutionList, lets callers loop over the
        // result without a null check.
        return new String[0];
    }


    @Override
    public List<CameraResolution> getCameraResolutionList() {
        if (mCameraManager != null) {
            return mCameraManager.getCameraResolutionList();
        }
        // Null rather than an empty list when no backend is held, so callers must check before
        // iterating.
        return null;
    }

    /**
     * The shorter switch overloads are filled in with defaults by AbsCamera before reaching the
     * backend's fullest form, unless the backend overrides them.
     */
    @Override
    public void switchCamera(int camera_index) {
        if (mCameraManager != null) {
            mCameraManager.switchCamera(camera_index);
        }
    }

    @Override
    public void switchCamera(int camera_index, int width, int height) {
        if (mCameraManager != null) {
            mCameraManager.switchCamera(camera_index, width, height);
        }
    }

    @Override
    public void switchCamera(int camera_index, CameraResolution previewSize, CameraResolution pictureSize) {
        if (mCameraManager != null) {
            mCameraManager.switchCamera(camera_index, previewSize, pictureSize);
        }
    }

    @Override
    public void switchCamera(int camera_index, int width, int height, boolean mirror) {
        if (mCameraManager != null) {
            mCameraManager.switchCamera(camera_index, width, height, mirror);
        }
    }

    @Override
    public void switchCamera(int camera_index, CameraResolution previewSize, CameraResolution pictureSize, boolean mirror) {
        if (mCameraManager != null) {
            mCameraManager.switchCamera(camera_index, previewSize, pictureSize, mirror);
        }
    }

    @Override
    public void switchCameraIndex(int camera_index, int resolution_index) {
        if (mCameraManager != null) {
            mCameraManager.switchCameraIndex(camera_index, resolution_index);
        }
    }

    @Override
    public void switchCameraIndex(int camera_index, int previewIndex, int pictureIndex) {
        if (mCameraManager != null) {
            mCameraManager.switchCameraIndex(camera_index, previewIndex, pictureIndex);
        }
    }

    @Override
    public void switchResolution(int width, int height) {
        if (mCameraManager != null) {
            mCameraManager.switchResolution(width, height);
        }
    }

    @Override
    public void switchResolution(CameraResolution previewSize, CameraResolution pictureSize) {
        if (mCameraManager != null) {
            mCameraManager.switchResolution(previewSize, pictureSize);
        }
    }

    @Override
    public void switchResolutionIndex(int resolutionIndex) {
        if (mCameraManager != null) {
            mCameraManager.switchResolutionIndex(resolutionIndex);
        }
    }

    @Override
    public void switchResolutionIndex(int previewIndex, int pictureIndex) {
        if (mCameraManager != null) {
            mCameraManager.switchResolutionIndex(previewIndex, pictureIndex);
        }
    }

    @Override
    public void releaseAll() {
        if (mCameraManager != null) {
            mCameraManager.releaseAll();
        }
    }


    /**
     * Collects camera settings through chained setters and turns them into a JYCamera in build().
     * Sizes left at 0 become null resolutions in build(), and indexes left at -1 are passed
     * through as they are.
     */
    public static class Builder {

        /**
         * Held softly so the builder does not keep the Context alive; if the reference is cleared
         * before build(), build() returns null.
         */
        private SoftReference<Context> mContextReference;
        private int mPreviewWidth, mPreviewHeight;
        /**
         * -1 marks an index that was never set; build() passes it to the backend unchanged.
         */
        private int mPreviewIndex = -1;
        private int mPictureWidth, mPictureHeight;
        private int mPictureIndex = -1;
        private CameraCallback mCameraCallback;
        private TakeCallback mTakeCallback;
        private boolean setMaxPicture;
        private int mRotation = 0;
        /**
         * The Camera2-based backend is used when setCameraType is never called.
         */
        private int mCameraType = CameraConstant.CAMERA_2;
        private boolean mMirror = false;

        public Builder(Context context) {
            this.mContextReference = new SoftReference<>(context);
        }

        /**
         * Set Camera Type
         */
        public Builder setCameraType(@CameraConstant.CameraType int cameraType) {
            LogUtils.i("setCameraType => " + cameraType);
            // Any int is accepted here; the constructor treats every value other than CAMERA_1 as
            // a request for the Camera2-based backend.
            this.mCameraType = cameraType;
            return this;
        }

        /**
         * Set Preview Camera data Callback
         */
        public Builder setCameraCallback(CameraCallback cameraCallback) {
            this.mCameraCallback = cameraCallback;
            return this;
        }

        /**
         * Set Take picture Callback
         */
        public Builder setTakeCallback(TakeCallback takeCallback) {
            this.mTakeCallback = takeCallback;
            return this;
        }

        /**
         * Set rotate camera degrees
         */
        public Builder setCameraRotation(int degree) {
            // Stored as an int here, while rotateDegree on the built camera takes a float; the
            // backend keeps it as its starting rotation for the view and for snapshots.
            this.mRotation = degree;
            return this;
        }

        /**
         * Set Camera View Mirror,Like Front Camera show.
         */
        public Builder mirror() {
            // Only turns mirroring on; to turn it off again, call mirror() on the built camera,
            // which toggles the flag.
            mMirror = true;
            return this;
        }

        /**
         * set Camera Preview Resolution
         */
        public Builder setCameraPreviewSize(int width, int height) {
            LogUtils.i("setCameraPreviewSize => [" + width + "x" + height + "]");
            // Both values must be non-zero for build() to use them; a 0 in either leaves the
            // preview size unset.
            this.mPreviewWidth = width;
            this.mPreviewHeight = height;
            return this;
        }

        /**
         * set Camera Preview Resolution Index
         */
        public Builder setCameraPreviewIndex(int index) {
            LogUtils.i("setCameraPreviewIndex => [" + index +"]");
            this.mPreviewIndex = index;
            return this;
        }

        /**
         * set Camera Picture Resolution
         */
        public Builder setCameraPictureSize(int width, int height) {
            LogUtils.i("setCameraPictureSize => [" + width + "x" + height + "]");
            // Like the preview size, both values must be non-zero, otherwise build() passes a null
            // picture resolution.
            this.mPictureWidth = width;
            this.mPictureHeight = height;
            return this;
        }

        /**
         * set Camera Picture Resolution Index
         */
        public Builder setCameraPictureIndex(int index) {
            LogUtils.i("setCameraPictureIndex => [" + index + "]");
            this.mPictureIndex = index;
            return this;
        }

        public Builder setMaxPictureSize() {
            // Only records the flag; the backend receives it and stores it in its setMaxPicture
            // field.
            this.setMaxPicture = true;
            return this;
        }

        public JYCamera build() {
            LogUtils.i("build Camera");
            // Returns null when the soft reference has been cleared, so callers must check the
            // result before using it.
            if (mContextReference != null && mContextReference.get() != null) {
                CameraResolution previewResolution = null;
                // Example: setCameraPreviewSize(1280, 0) leaves previewResolution null, because
                // both sides must be non-zero; AbsCamera's constructor then replaces the null with
                // a 0x0 resolution.
                if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                    previewResolution = new CameraResolution(mPreviewWidth, mPreviewHeight);
                }
                CameraResolution pictureResolution = null;
                if (mPictureWidth != 0 && mPictureHeight != 0) {
                    pictureResolution = new CameraResolution(mPictureWidth, mPictureHeight);
                }
                return new JYCamera(mContextReference.get(), this.mCameraType,
                        previewResolution, this.mPreviewIndex,
                        pictureResolution, this.mPictureIndex,
                        this.setMaxPicture, this.mRotation, this.mMirror,
                        this.mCameraCallback, this.mTakeCallback);
            }
            return null;
        }
    }
}
