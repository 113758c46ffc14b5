/*
 * CameraCallback whose four methods all do nothing, so a listener can override only the events it
 * needs.
 */
package com.camera.adapter;

import android.graphics.Bitmap;

import com.camera.impl.CameraCallback;

public class CameraAdapter implements CameraCallback {
    public void onPreviewFrame(byte[] data, Bitmap bitmap, int width, int height) {
    }

    public void onOpenedCamera() {
    }

    public void onStopPreview() {
    }

    public void onClosedCamera() {
    }
}
