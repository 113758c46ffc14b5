/*
 * Receives camera events: open, each preview frame as bytes plus Bitmap and size, preview stop,
 * close.
 */
package com.camera.impl;

import android.graphics.Bitmap;

public interface CameraCallback {
    void onOpenedCamera();

    void onPreviewFrame(byte[] data, Bitmap bitmap, int width, int height);

    void onStopPreview();

    void onClosedCamera();
}
