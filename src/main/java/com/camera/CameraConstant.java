/*
 * Defines the int codes that choose between the two camera backends and the two image formats,
 * each with a source-only annotation for tagging int parameters.
 */
package com.camera;

import android.graphics.ImageFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraConstant {
    public static final int CAMERA_1 = 0;
    public static final int CAMERA_2 = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraType {
    }


    public static final int YUV = ImageFormat.YUV_420_888;
    public static final int JPEG = ImageFormat.JPEG;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Format {
    }
}
