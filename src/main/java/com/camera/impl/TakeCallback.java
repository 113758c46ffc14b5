/*
 * Receives a captured picture as bytes and Bitmap, with its take code.
 */
package com.camera.impl;

import android.graphics.Bitmap;

public interface TakeCallback {
    void onPictureTaken(byte[] data, Bitmap bitmap, int takeCode);
}
