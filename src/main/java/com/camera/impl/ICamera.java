/*
 * Declares camera control: photo capture, resolution listing, rotation and mirroring, listener
 * registration, TextureView preview start and stop, and camera or resolution switching.
 */
package com.camera.impl;

import android.graphics.Bitmap;
import android.view.TextureView;

import com.camera.entity.CameraResolution;

import java.util.List;

public interface ICamera {
    /**
     * takeCode has the same type as the int passed to TakeCallback.onPictureTaken.
     */
    void takePhoto(int takeCode);
    void takePhoto();
    /**
     * Unlike takePhoto, these overloads hand a Bitmap straight back to the caller.
     */
    Bitmap takePicture(String path);
    Bitmap takePicture();

    List<CameraResolution> getCameraResolutionList();

    void rotateDegree(float degree);
    void mirror();

    void setTakeCallback(TakeCallback callback);
    void setCameraCallback(CameraCallback callback);

    /**
     * cameraID selects the camera, and preview frames are shown in the given TextureView.
     */
    void doStartPreview(int cameraID, TextureView textureView);
    void doStopPreview();

    void switchCamera(int cameraID);
    void switchCamera(int cameraID, CameraResolution previewResolution, CameraResolution pictureResolution);
    /**
     * Index overloads pick a resolution by int position rather than by a CameraResolution or a
     * width and height.
     */
    void switchCameraIndex(int cameraID, int resolutionIndex);
    void switchCamera(int cameraID, int width, int height);
    void switchCameraIndex(int cameraID, int previewResolutionIndex, int pictureResolutionIndex);
    /**
     * The boolean sets mirroring at switch time, alongside the separate mirror() call.
     */
    void switchCamera(int cameraID, int width, int height, boolean mirror);
    void switchCamera(int cameraID, CameraResolution previewResolution, CameraResolution pictureResolution, boolean mirror);
    void switchResolution(CameraResolution previewResolution, CameraResolution pictureResolution);

    void switchResolution(int width, int height);
    void switchResolutionIndex(int previewResolutionIndex, int pictureResolutionIndex);
    void switchResolutionIndex(int previewResolutionIndex);

    String[] getCameraIDList();
    /**
     * releaseAll and doStopCamera are separate from doStopPreview, so stopping the preview is a
     * distinct step from stopping the camera.
     */
    void releaseAll();
    void doStopCamera();
}
