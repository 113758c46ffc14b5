/*
 * Static helpers that turn camera frames into bitmaps and files. NV21 bytes go through a
 * caller-supplied RenderScript YUV-to-RGB intrinsic into an ARGB bitmap, which can then be
 * compressed to JPEG. Camera2 YUV_420_888 images are first flattened into NV21 by copying each
 * plane with its own strides. Bitmaps can be turned and flipped to match a View and written to
 * disk as JPEG. Nothing is kept between calls.
 */
package com.camera.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Bitmap and frame conversions shared by both camera implementations.
 */
public class CameraBitmapUtils {
    /**
     * Full JPEG quality, used by saveBmpToFile and by the five-argument yuvToJPG.
     */
    private static final int DEFAULT_QUALITY = 100;

    /**
     * Returns a new bitmap as a View shows it: flipped horizontally first when mirror is set (View
     * applies scaleX before rotation), then turned clockwise by degrees.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees, boolean mirror) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (mirror) {
            // The flip is posted before the rotation, so it acts in the bitmap's own axes as in a
            // View. For example, a 1-row red-then-blue bitmap mirrored and turned 90 degrees comes
            // out 1x2 with blue on top.
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(degrees);
        // The result takes the bounds of the transformed image, so 90 or 270 degrees swaps width
        // and height; filter true smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap to path as a JPEG; false when it could not be written.
     */
    public static boolean saveBmpToFile(Bitmap bitmap, String path) {
        // The stream is closed on both paths. A path whose directory does not exist fails in the
        // constructor and lands in the catch, giving false.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_QUALITY, out);
        } catch (IOException e) {
            LogUtils.e(e.toString());
            return false;
        }
    }

    /**
     * Converts an NV21 frame to an ARGB_8888 bitmap of the frame's size with the given intrinsic.
     */
    public static Bitmap yuvToBitmap(byte[] nv21, int width, int height, RenderScript renderScript, ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic) {
        // The input is one flat byte run the length of the whole NV21 buffer, width*height*3/2
        // bytes. The output is a width x height RGBA grid, so one cell fills one bitmap pixel.
        Type yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(nv21.length).create();
        Allocation in = Allocation.createTyped(renderScript, yuvType, Allocation.USAGE_SCRIPT);
        Type rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height).create();
        Allocation out = Allocation.createTyped(renderScript, rgbaType, Allocation.USAGE_SCRIPT);
        in.copyFrom(nv21);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyTo(bitmap);
        // Both allocations are destroyed on each call, so every frame builds them anew and none
        // outlive it.
        in.destroy();
        out.destroy();
        return bitmap;
    }

    /**
     * Delegates with DEFAULT_QUALITY, 100.
     */
    public static byte[] yuvToJPG(byte[] nv21, int width, int height, RenderScript renderScript, ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic) {
        return yuvToJPG(nv21, width, height, renderScript, yuvToRgbIntrinsic, DEFAULT_QUALITY);
    }

    /**
     * The frame's bitmap as JPEG bytes.
     */
    public static byte[] yuvToJPG(byte[] nv21, int width, int height, RenderScript renderScript, ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvToBitmap(nv21, width, height, renderScript, yuvToRgbIntrinsic).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Copies a YUV_420_888 image into NV21 bytes (the full Y plane, then V and U interleaved),
     * honouring each plane's row and pixel stride.
     */
    public static byte[] getYUVDataFromImage(Image image, int width, int height) {
        Image.Plane[] planes = image.getPlanes();
        // NV21 holds a full Y plane plus quarter-size V and U planes. A 4x2 frame gives 8 + 2 + 2
        // = 12 bytes. Width and height are expected to be even so the halves cover every chroma
        // sample.
        byte[] data = new byte[width * height * 3 / 2];
        // Y samples are written one after another with step 1. The returned offset is
        // width*height, where the chroma bytes begin.
        int offset = copyPlane(planes[0], width, height, data, 0, 1);
        // NV21 stores V before U for each chroma pixel.
        copyPlane(planes[2], width / 2, height / 2, data, offset, 2);
        // U fills the byte after each V, so the chroma region reads V,U,V,U. In YUV_420_888,
        // planes[1] is U and planes[2] is V.
        copyPlane(planes[1], width / 2, height / 2, data, offset + 1, 2);
        return data;
    }

    /**
     * Copies a plane's width x height samples into data from offset, step bytes apart; returns the
     * offset after the last sample.
     */
    private static int copyPlane(Image.Plane plane, int width, int height, byte[] data, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Reads by absolute index from the buffer's current position, so the position is
                // never moved. Jumping a whole rowStride per row skips any row padding. For
                // example, rowStride 6 and pixelStride 1 read indices 0-3 for row 0 and 6-9 for
                // row 1.
                data[offset] = buffer.get(buffer.position() + row * rowStride + col * pixelStride);
                offset += step;
            }
        }
        return offset;
    }
}
