package com.ralrono.picit.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * STAND-IN for the device's camera frame encoder under Robolectric, whose YuvImage writes
 * nothing: the NV21 frame inside the given rectangle is turned into pixels and written as a JPEG
 * at the given quality.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage mRealImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] data = mRealImage.getYuvData();
        int w = mRealImage.getWidth();
        int h = mRealImage.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        int i = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // NV21: a full Y plane, then V and U interleaved for each 2x2 block.
                int luma = data[y * w + x] & 0xff;
                int vu = w * h + (y / 2) * w + (x & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                argb[i++] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bmp = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
