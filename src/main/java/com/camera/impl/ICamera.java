package com.camera.impl;

import android.graphics.Bitmap;
import android.view.TextureView;

import com.camera.entity.CameraResolution;

import java.util.List;

/**
 * Camera control; the switchCamera overloads differ only in how the size is given: as a
 * CameraResolution, as a width and height, or as an index.
 */
public interface ICamera {
    void takePhoto(int previewDegree);
    void takePhoto();
    Bitmap takePicture(String path);
    Bitmap takePicture();

    List<CameraResolution> getCameraResolutionList();

    void rotateDegree(float degree);
    void mirror();

    void setTakeCallback(TakeCallback callback);
    void setCameraCallback(CameraCallback callback);

    /**
     * cid selects the camera, and preview frames are shown in the given TextureView.
     */
    void doStartPreview(int cid, TextureView mPreviewView);
    void doStopPreview();

    void switchCamera(int CID_FRONT);
    void switchCamera(int CID_FRONT, CameraResolution previewResolution, CameraResolution pictureResolution);
    void switchCameraIndex(int cid, int resolutionIndex);
    void switchCamera(int CID_FRONT, int raw_pic_width, int raw_pic_height);
    void switchCameraIndex(int cid, int previewResolutionIndex, int pictureResolutionIndex);
    void switchCamera(int cid, int vWidth, int vHeight, boolean mirror);
    void switchCamera(int CID_BACK, CameraResolution previewResolution, CameraResolution pictureResolution, boolean mirror);
    /**
     * Preview and picture sizes are passed separately, so they can differ.
     */
    void switchResolution(CameraResolution previewResolution, CameraResolution pictureResolution);

    void switchResolution(int previewWidth, int height);
    void switchResolutionIndex(int previewResolutionIndex, int pictureResolutionIndex);
    void switchResolutionIndex(int previewResolutionIndex);

    String[] getCameraIDList();
    void releaseAll();
    void doStopCamera();
}
