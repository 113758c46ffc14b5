/*
 * Holds the state and logic shared by camera backends: callbacks, the preview TextureView,
 * rotation and mirror settings, requested preview and picture sizes, and a list of supported
 * sizes. Overloaded switchCamera, switchCameraIndex, switchResolution and switchResolutionIndex
 * calls narrow down to their fullest forms, which subclasses implement. Snapshots are copied from
 * the TextureView, turned and flipped with the stored settings, and optionally saved to a file.
 * The size list, RenderScript and YUV converter are static, so all instances share them; each
 * constructor rebuilds the converter, and releaseAll() clears all three for every instance.
 */
package com.camera.abs;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.text.TextUtils;
import android.view.TextureView;

import com.camera.entity.CameraResolution;
import com.camera.impl.CameraCallback;
import com.camera.impl.ICamera;
import com.camera.impl.TakeCallback;
import com.camera.tools.CameraBitmapUtils;
import com.camera.tools.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsCamera implements ICamera {
    protected int mCurrentCameraID;
    protected int mTakeCode = 0;
    protected CameraCallback mCameraCallback;
    protected TakeCallback mTakeCallback;
    protected boolean isPreviewing = false;
    protected TextureView mTextureView;
    /**
     * Tracks whether the view is currently flipped; mirror() toggles it and takePicture() uses it
     * to flip the copied bitmap the same way.
     */
    protected boolean isMirror = false;
    protected float mRotateDegrees = 0;
    protected boolean setMaxPicture = false;
    protected int maxWidth,maxHeight;
    /**
     * Static and shared by every instance; setSize() reads it as ordered from the narrowest size
     * at index 0 to the widest at the end.
     */
    protected static List<CameraResolution> mPreviewList = new ArrayList<>();


    protected CameraResolution mPreviewSize;
    protected int mPreviewIndex = -1;
    protected CameraResolution mPictureSize;
    protected int mPictureIndex = -1;
    /**
     * Static and shared, so each new instance replaces what an earlier one set, and releaseAll()
     * on any instance nulls them for all.
     */
    protected static RenderScript mRenderScript;
    protected static ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;


    public AbsCamera(Context context,
                     CameraResolution previewSize, int previewIndex,
                     CameraResolution pictureSize, int pictureIndex,
                     boolean setMaxPicture,
                     int rotateDegrees,boolean mirror,
                     CameraCallback cameraCallback,
                     TakeCallback takeCallback) {
        this.mCameraCallback = cameraCallback;
        this.mTakeCallback = takeCallback;
        this.setMaxPicture = setMaxPicture;
        // A null size becomes 0x0 instead of staying null, so matchSize() has an object to copy
        // into; a 0x0 size given to setSize() picks the widest entry.
        if (previewSize != null) {
            this.mPreviewSize = previewSize;
        } else {
            this.mPreviewSize = new CameraResolution(0, 0);
        }
        this.mPreviewIndex = previewIndex;
        if (pictureSize != null) {
            this.mPictureSize = pictureSize;
        } else {
            this.mPictureSize = new CameraResolution(0, 0);
        }
        this.mPictureIndex = pictureIndex;
        mRotateDegrees = rotateDegrees;
        isMirror = mirror;
        // releaseAll() sets the shared list to null, so a camera built afterwards recreates it
        // here.
        if (mPreviewList == null) {
            mPreviewList = new ArrayList<>();
        }
        mRenderScript = RenderScript.create(context);
        // Element.U8_4 makes the converter output four unsigned 8-bit channels per pixel.
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRenderScript, Element.U8_4(mRenderScript));
    }
    @Override
    public void setCameraCallback(CameraCallback cameraCallback) {
        this.mCameraCallback = cameraCallback;
    }

    @Override
    public void setTakeCallback(TakeCallback takeCallback) {
        this.mTakeCallback = takeCallback;
    }

    @Override
    public void rotateDegree(float degree) {
        // The angle is stored even when no view is attached, so takePicture() still turns the
        // bitmap by it later.
        mRotateDegrees = degree;
        if(mTextureView != null){
            mTextureView.setRotation(degree);
        }
    }

    @Override
    public void mirror() {
        if(mTextureView != null){
            // A scaleX of -1 flips the view horizontally and 1 restores it; the flag changes only
            // while a view exists, so a call with no view has no effect.
            if(isMirror){
                mTextureView.setScaleX(1);
            }else{
                mTextureView.setScaleX(-1);
            }
            isMirror = !isMirror;
        }
    }

    @Override
    public void switchCamera(int camera_index) {
        // Width and height 0 request no particular size: the chain goes through (i, 0, 0, false)
        // and ends in the four-argument switchCamera with 0x0 for both preview and picture and
        // mirroring off.
        switchCamera(camera_index, 0, 0);
    }

    @Override
    public void switchCamera(int camera_index, int width, int height) {
        switchCamera(camera_index, width, height, false);
    }

    @Override
    public void switchCamera(int camera_index, CameraResolution previewSize, CameraResolution pictureSize) {
        switchCamera(camera_index, previewSize, pictureSize, false);
    }

    @Override
    public void switchCameraIndex(int camera_index, int resolution_index) {
        // One index serves as both the preview and picture index; for example (1, 3) becomes
        // switchCameraIndex(1, 3, 3).
        switchCameraIndex(camera_index, resolution_index, resolution_index);
    }

    @Override
    public void switchResolutionIndex(int resolutionIndex) {
        switchResolutionIndex(resolutionIndex, resolutionIndex);
    }

    @Override
    public void switchCamera(int camera_index, int width, int height, boolean mirror) {
        // Two separate objects are made so preview and picture do not share one instance, since
        // setSize() edits its argument in place.
        switchCamera(camera_index, new CameraResolution(width, height), new CameraResolution(width, height), mirror);
    }
    @Override
    public void switchResolution(int width,int height){
        switchResolution(new CameraResolution(width, height), new CameraResolution(width, height));
    }

    /**
     * Take Camera bitmap by Current TextureView Preview
     */
    @Override
    public Bitmap takePicture(String savePath) {
        if(mTextureView == null){
            return null;
        }
        Bitmap  bitmap = mTextureView.getBitmap();
        // The copy is turned by mRotateDegrees and flipped when isMirror is set, the same values
        // rotateDegree() and mirror() apply to the view.
        Bitmap bmp = CameraBitmapUtils.rotateBitmap(bitmap,mRotateDegrees,isMirror);
        // Saving is skipped for a null or empty path; a failed save is only logged, and the bitmap
        // is returned either way.
        if(!TextUtils.isEmpty(savePath) && bmp != null){
            boolean saved = CameraBitmapUtils.saveBmpToFile(bmp,savePath);
            if(saved) {
                LogUtils.d("Save Camera Picture success");
            }else{
                LogUtils.e("Save Camera Picture failure");
            }
        }
        return bmp;
    }

    /**
     * Take Camera bitmap by Current TextureView Preview
     */
    @Override
    public Bitmap takePicture() {
        return takePicture(null);
    }

    @Override
    public void takePhoto() {
        // 0 matches the default value of mTakeCode.
        takePhoto(0);
    }



    /**
     * Copies the values into the existing objects instead of replacing them, so any other holder
     * of mPreviewSize or mPictureSize sees the new size; only a null field takes the argument
     * itself.
     */
    protected void matchSize(CameraResolution previewSize, CameraResolution pictureSize) {
        if (mPreviewSize == null) {
            this.mPreviewSize = previewSize;
        } else {
            this.mPreviewSize.width = previewSize.width;
            this.mPreviewSize.height = previewSize.height;
        }
        if (mPictureSize == null) {
            this.mPictureSize = pictureSize;
        } else {
            this.mPictureSize.width = pictureSize.width;
            this.mPictureSize.height = pictureSize.height;
        }
    }

    /**
     * Snaps the given size in place to an entry of mPreviewList. Below the narrowest width it
     * takes the first entry, above the widest it takes the last, and a zero or negative dimension
     * also takes the last. Otherwise it walks down from the end and stops at an exact match or at
     * the first entry narrower than requested. Example with 640x480, 1280x720 and 1920x1080: a
     * request of 1000x600 becomes 640x480.
     */
    protected void setSize(CameraResolution cam) {
        if (cam == null) {
            return;
        }
        LogUtils.d("Size = " + cam.toString());
        int width = 0;
        int height = 0;
        boolean has = false;
        //先根据遍历找到相同的
        int resolutionLength = mPreviewList.size();
        if (cam.width > 0 && cam.height > 0) {
            if (cam.width < mPreviewList.get(0).width) {
                cam.width = mPreviewList.get(0).width;
                cam.height = mPreviewList.get(0).height;
            } else if (cam.width > mPreviewList.get(resolutionLength - 1).width) {
                cam.width = mPreviewList.get(resolutionLength - 1).width;
                cam.height = mPreviewList.get(resolutionLength - 1).height;
            } else {
                //比较Resolution 找到小于且接近的conform
                for (int i = mPreviewList.size() - 1; i >= 0; i--) {
                    CameraResolution resSize = mPreviewList.get(i);
                    width = resSize.width;
                    height = resSize.height;
                    // Only a match on both sides counts: a request of 1280x960 passes 1280x720,
                    // because its width is not smaller, and settles on 640x480.
                    if (width == cam.width && height == cam.height) {
                        has = true;
                        break;
                    } else if (width < cam.width) {
                        break;
                    }
                }

                // Without a match, width and height hold the last entry the loop read, normally
                // the first one narrower than the request.
                if (!has) {
                    cam.width = width;
                    cam.height = height;
                }
            }
        } else {
            cam.width = mPreviewList.get(resolutionLength - 1).width;
            cam.height = mPreviewList.get(resolutionLength - 1).height;
        }
        LogUtils.d("Size = " + cam.toString());
    }


    @Override
    public void releaseAll() {
        mCameraCallback = null;
        mTextureView = null;
        // These fields are static, so clearing them affects every instance; yuvToBitmap and
        // yuvToJPG then pass null objects until a new instance is constructed.
        mRenderScript = null;
        yuvToRgbIntrinsic = null;
        if (mPreviewList != null) {
            mPreviewList.clear();
        }
        mPreviewList = null;
    }

    /**
     * Uses the shared RenderScript and converter that the most recent constructor created.
     */
    public Bitmap yuvToBitmap(byte[] yuvByte, int width, int height) {
        return CameraBitmapUtils.yuvToBitmap(yuvByte, width, height, mRenderScript, yuvToRgbIntrinsic);
    }

    /**
     * Static, so it can be called without an instance, but it still depends on some constructor
     * having set the shared converter.
     */
    public static byte[] yuvToJPG(byte[] yuvByte, int width, int height) {
        return CameraBitmapUtils.yuvToJPG(yuvByte, width, height, mRenderScript, yuvToRgbIntrinsic);
    }

    public static byte[] yuvToJPG(byte[] yuvByte, int width, int height, int quality) {
        return CameraBitmapUtils.yuvToJPG(yuvByte, width, height, mRenderScript, yuvToRgbIntrinsic, quality);
    }

    /**
     * Returns the shared list itself rather than a copy, so changes made by a caller affect
     * setSize(); after releaseAll() the result is null.
     */
    public static List<CameraResolution> getPreviewSizes() {
        return mPreviewList;
    }
}
