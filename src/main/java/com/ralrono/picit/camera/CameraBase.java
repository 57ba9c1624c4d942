/*
 * Keeps one process-wide camera object, chosen once by get between two implementations by a
 * platform-API check. The facing passed to get matters only when no instance exists, so a
 * different camera requires reset first. Subclasses supply preview, zoom, focus, flash, size and
 * rotation queries, and the resume and pause hooks through the abstract methods.
 */
package com.ralrono.picit.camera;

import android.os.Build;
import android.view.ViewGroup;

import com.ralrono.picit.App;

public abstract class CameraBase {

    public interface FocusListener {
        public void onAutoFocus(boolean success);
    }

    /**
     * Shared instance; null until the first get and again after reset.
     */
    private static CameraBase mInstance = null;

    /**
     * Builds the instance only on the first call; later calls return it unchanged whatever isFront
     * is.
     */
    public static CameraBase get(boolean isFront) {
        if (mInstance == null) {
            if (usingNewApi()) {
                mInstance = new CameraNew(App.getApp(), isFront);
            } else {
                mInstance = new CameraLegacy(App.getApp(), isFront);
            }
        }
        return mInstance;
    }

    // The new camera API is currently never selected
    private static boolean usingNewApi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return false;
    }

    public abstract void setPreviewContainer(ViewGroup previewContainer);

    public abstract int getRotation();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean isFront();

    public abstract void setFlash(boolean on);

    public abstract void onFocusAreaChange(float x, float y);

    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void autoFocus(FocusListener focusListener);

    public abstract void cancelAutoFocus();

    /**
     * Pauses the shared instance and clears it so the next get builds a fresh camera with the
     * requested facing.
     */
    public void reset() {
        mInstance.onPause();
        mInstance = null;
    }

    public abstract void onResume();

    public abstract void onPause();

}
