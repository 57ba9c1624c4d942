package com.ralrono.picit.stubs;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * STAND-IN for the GPU renderer under Robolectric, which has no OpenGL ES: GPUImage is told that
 * GLES 2 is there, and a render hands back the image unfiltered, as a new bitmap.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {

    @RealObject
    private GPUImage mRealImage;

    @Implementation
    protected boolean supportsOpenGLES2(Context context) {
        return true;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied((Bitmap) ReflectionHelpers.getField(mRealImage, "mCurrentBitmap"));
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
