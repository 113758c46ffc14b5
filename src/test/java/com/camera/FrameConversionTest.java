/*
 * Tests the frame conversions. An NV21 buffer passed through the camera's RenderScript helpers
 * gives a bitmap and JPEGs of the frame size, at the default and at a lower quality. A YUV_420_888
 * image with padded rows and interleaved chroma flattens to NV21. The image and its planes are
 * built by hand so every stride is exact.
 */
package com.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;

import com.camera.abs.AbsCamera;
import com.camera.achieve.CameraInterface;
import com.camera.tools.CameraBitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** NV21 frames to bitmaps and JPEGs, and camera2's YUV images to NV21. */
@RunWith(RobolectricTestRunner.class)
public class FrameConversionTest {

    @Test
    public void nv21ConvertsToBitmapAndJpegOfTheFrameSize() {
        // An instance is needed because yuvToBitmap is called on the camera, while yuvToJPG is
        // static; the other constructor arguments are null, -1 or false.
        AbsCamera camera = new CameraInterface(new CameraHost().activity, null, -1, null, -1, false, 0, false, null, null);
        // A 4x2 NV21 frame takes 8 Y bytes plus 4 chroma bytes, 12 in all; only the length matters
        // here.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];

        Bitmap bitmap = camera.yuvToBitmap(nv21, 4, 2);
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        for (byte[] jpeg : new byte[][]{AbsCamera.yuvToJPG(nv21, 4, 2), AbsCamera.yuvToJPG(nv21, 4, 2, 50)}) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(4, options.outWidth);
            assertEquals(2, options.outHeight);
        }
    }

    @Test
    public void yuvImageWithRowPaddingAndInterleavedChromaGivesNv21() {
        // A 4x2 image: Y rows padded to 6 bytes; V and U share one buffer, 2 bytes apart.
        ByteBuffer y = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0});
        byte[] chroma = {30, 20, 31, 21};
        // U, planes[1], is a slice starting one byte into the shared array, so with pixel stride 2
        // it reads 20 and 21, while V, planes[2], reads 30 and 31. Each chroma plane has one row
        // of two samples, so its rowStride of 6 is never used.
        final Image.Plane[] planes = {plane(y, 6, 1), plane(ByteBuffer.wrap(chroma, 1, 3).slice(), 6, 2),
                plane(ByteBuffer.wrap(chroma), 6, 2)};
        Image image = new Image() {
            public int getFormat() { return CameraConstant.YUV; }
            public int getWidth() { return 4; }
            public int getHeight() { return 2; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };

        // Y rows 1-4 and 5-8 come out with the padding dropped, followed by the V,U pairs 30,20
        // and 31,21.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21},
                CameraBitmapUtils.getYUVDataFromImage(image, 4, 2));
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
