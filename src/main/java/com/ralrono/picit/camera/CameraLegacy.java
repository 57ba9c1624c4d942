/*
 * Drives the legacy android.hardware.Camera API, with camera life tied to the nested SurfaceView
 * rather than to onResume and onPause, which do nothing. surfaceCreated opens the camera and
 * configures mParams; surfaceChanged starts the preview and sizes the view to the container;
 * surfaceDestroyed stops and releases it. Every preview frame arrives in onPreviewFrame and is
 * queued in Photos with its timestamp, facing, size and rotation. mCamera and mParams are set only
 * by surfaceCreated, so zoom, focus-area and cancel calls rely on the surface having been created
 * first.
 */
package com.ralrono.picit.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralrono.picit.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraLegacy extends CameraBase implements Camera.PreviewCallback {
    /**
     * Camera index passed to Camera.open: 1 when built for the front camera, otherwise 0; isFront
     * reads it back.
     */
    private int mCameraId = 0;
    private Camera mCamera;
    /**
     * One parameters object that the setters change in place and push with setParameters, so
     * earlier settings travel with each later push.
     */
    private Camera.Parameters mParams;
    private CameraSurfaceView mPreview;
    /**
     * Preview size read back in surfaceCreated's sibling surfaceChanged; getWidth and getHeight
     * need it set first.
     */
    private Camera.Size mSize;
    /**
     * Display orientation in degrees derived from the screen rotation in surfaceCreated and
     * reported with each frame.
     */
    private int mRotation;
    private boolean mFlash = false;

    private Photos mPhotos = Photos.getInstance();
    private Context mContext;

    CameraLegacy(Context context, boolean isFront) {
        super();
        mContext = context;
        mCameraId = isFront ? 1 : 0;
    }

    @Override public void setPreviewContainer(ViewGroup previewContainer) {
        mPreview = new CameraSurfaceView(mContext);
        previewContainer.addView(mPreview);
    }

    @Override public int getRotation() {
        return mRotation;
    }

    /**
     * Every request is stored and applied again in surfaceCreated, so it outlives a closed camera.
     * Torch mode keeps the light on during preview.
     */
    @Override public void setFlash(boolean on) {
        mFlash = on;
        if (mCamera == null) {
            return;
        }
        mParams.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(mParams);
    }

    /**
     * Starts from the first supported size, then takes any larger-area size whose aspect lies
     * within 0.2 of the screen's. For a 1080x1920 screen (aspect 1.78) and sizes 640x480,
     * 1280x720, 1920x1080, the result is 1920x1080. If no size matches, the first one is kept; an
     * empty list gives null.
     */
    private Camera.Size getPreferedSize() {
        List<Camera.Size> sizes = mParams.getSupportedPreviewSizes();

        Camera.Size size = null;
        int w = App.getDisplayMetrics().widthPixels;
        int h = App.getDisplayMetrics().heightPixels;

        float aspect = (float) Math.max(w, h) / Math.min(w, h);

        for (Camera.Size s : sizes) {
            if (size == null) {
                size = s;
            }
            float sizeAspect = (float) s.width / s.height;

            boolean betterRes = s.width * s.height > size.width * size.height;
            boolean aspectOk = Math.abs(aspect - sizeAspect) < 0.2;

            if (betterRes && aspectOk) {
                size = s;
            }
        }

        return size;
    }

    /**
     * Chooses the range with the greatest min+max sum, in frames per second times 1000:
     * [7000,30000] (37000) beats [15000,15000] (30000). Starting from {0,0}, any listed range
     * wins; an empty list returns {0,0}.
     */
    private int[] findBestFPSRange(Camera.Parameters camParams) {
        int[] bestRange = new int[2];
        for (int[] range : camParams.getSupportedPreviewFpsRange()) {
            if (bestRange[0] + bestRange[1] < range[0] + range[1]) {
                bestRange = range;
            }
        }

        // Fixed range for the Nexus 5 back camera
        if (Build.MODEL.contains("Nexus 5") && mCameraId == 0) {
            bestRange = new int[]{7000, 30000};
        }

        return bestRange;
    }

    /**
     * Scales x and y by 1000 into the camera's -1000..1000 area space and centres a 300x300 box of
     * weight 500 there. At x=0.9 the box's right edge is 1050, outside the bounds, so the request
     * is dropped and earlier areas remain.
     */
    @Override public void onFocusAreaChange(float x, float y) {
        Rect targetFocusRect;
        float fx = x * 1000;
        float fy = y * 1000;

        int width = 150;
        int height = 150;

        targetFocusRect = new Rect((int) (fx - width), (int) (fy - height), (int) (fx + width),
                                   (int) (fy + height));
        Camera.Area focusArea = new Camera.Area(targetFocusRect, 500);

        final Rect meteringRect = new Rect(-1000, -1000, 1000, 1000);
        if (meteringRect.contains(targetFocusRect)) {
            List<Camera.Area> listFocus = new ArrayList<Camera.Area>();
            listFocus.add(focusArea);

            // Focus and metering areas are set only when the camera reports support for at least
            // one area of that kind.
            if (mParams.getMaxNumFocusAreas() > 0) {
                mParams.setFocusAreas(listFocus);
            }
            if (mParams.getMaxNumMeteringAreas() > 0) {
                mParams.setMeteringAreas(listFocus);
            }
            mCamera.setParameters(mParams);
        }
    }

    /**
     * Steps one zoom level and stops at the maximum; parameters are pushed even when already at
     * the limit.
     */
    @Override public void zoomIn() {
        if (!mParams.isZoomSupported()) return;

        int maxZoom = mParams.getMaxZoom();
        int zoomLevel = mParams.getZoom();
        if (zoomLevel < maxZoom) {
            zoomLevel++;
        }

        mParams.setZoom(zoomLevel);
        mCamera.setParameters(mParams);
    }

    /**
     * Steps one zoom level down and stops at zero.
     */
    @Override public void zoomOut() {
        if (!mParams.isZoomSupported()) return;

        int zoomLevel = mParams.getZoom();
        if (zoomLevel > 0) {
            zoomLevel--;
        }

        mParams.setZoom(zoomLevel);
        mCamera.setParameters(mParams);
    }

    /**
     * Forwards the camera's focus result to the listener; calls made with no open camera are
     * ignored, and exceptions from starting the focus are swallowed.
     */
    @Override public void autoFocus(final FocusListener focusListener) {
        if (mCamera != null) {
            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override public void onAutoFocus(boolean success, Camera camera) {
                        focusListener.onAutoFocus(success);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    @Override public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    @Override public boolean isFront() {
        return mCameraId == 1;
    }

    @Override public int getWidth() {
        return mSize.width;
    }

    @Override public int getHeight() {
        return mSize.height;
    }

    /**
     * Frames arrive only after setPreviewCallback in surfaceCreated; they are dropped while more
     * than three are pending, so at most four wait in Photos.
     */
    @Override public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (mPhotos.getPending() <= 3) {
            mPhotos.add(bytes, System.currentTimeMillis(), isFront(), getWidth(), getHeight(), getRotation());
        }
    }

    @Override public void onResume() {
    }

    @Override public void onPause() {
    }

    /**
     * Preview surface whose holder callbacks open, size and release the camera.
     */
    public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;

        public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            mHolder = getHolder();
            // Registers this view for surface events, which drive the whole camera lifecycle.
            mHolder.addCallback(this);

            setDrawingCacheEnabled(true);
        }

        public CameraSurfaceView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CameraSurfaceView(Context context) {
            this(context, null);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                try {
                    // On failure a toast shows the message and mCamera stays null, so
                    // surfaceChanged and surfaceDestroyed skip their work.
                    mCamera = Camera.open(mCameraId);
                } catch (Exception e) {
                    Toast.makeText(App.getApp(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                mCamera.setDisplayOrientation(90);
                mParams = mCamera.getParameters();

                mParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

                WindowManager wm = (WindowManager) App.getApp().getSystemService(Context.WINDOW_SERVICE);
                int rotation = wm.getDefaultDisplay().getRotation();
                // Maps screen rotation to preview orientation: the natural position ROTATION_0
                // gives 90, ROTATION_90 gives 0.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        mRotation = 90;
                        break;
                    case Surface.ROTATION_90:
                        mRotation = 0;
                        break;
                    case Surface.ROTATION_180:
                        mRotation = 270;
                        break;
                    case Surface.ROTATION_270:
                        mRotation = 180;
                        break;
                }
                mCamera.setDisplayOrientation(mRotation);

                Camera.Size size = getPreferedSize();
                mParams.setPreviewSize(size.width, size.height);
                int[] range = findBestFPSRange(mParams);
                mParams.setPreviewFpsRange(range[0], range[1]);

                // Focus mode preference order is auto, continuous picture, continuous video, then
                // infinity; none matching leaves the default.
                if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                }

                // Applies the stored flash request. It must come before
                // setParameters so the mode is sent with the rest.
                if (mFlash) {
                    setFlash(true);
                }

                mCamera.setParameters(mParams);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.setPreviewCallback(CameraLegacy.this);

                // Centres the initial focus and metering box at (-150,-150,150,150).
                onFocusAreaChange(0, 0);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mCamera != null) {
                mCamera.startPreview();

                mSize = mCamera.getParameters().getPreviewSize();
                int w = ((View) mPreview.getParent()).getWidth();
                int h = ((View) mPreview.getParent()).getHeight();
                // In portrait, the preview's width and height are swapped to match the container.
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                // Scales the preview to the container: at 1080x1700 portrait with a 1920x1080
                // preview, scaleW is 1.0 and scaleH 0.885. Their difference is under 0.2, so the
                // larger factor fills the container, giving 1080x1920 and overflowing its height;
                // a difference of 0.2 or more takes the smaller factor and fits inside.
                double scaleW = (double) w / (isLandscape ? mSize.width : mSize.height);
                double scaleH = (double) h / (isLandscape ? mSize.height : mSize.width);

                double mult = 1;
                if (Math.abs(scaleH - scaleW) < 0.2)
                    mult = Math.max(scaleH, scaleW);
                else
                    mult = Math.min(scaleH, scaleW);

                FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) mPreview.getLayoutParams();
                l.width = (int) ((isLandscape ? mSize.width : mSize.height) * mult);
                l.height = (int) ((isLandscape ? mSize.height : mSize.width) * mult);
                mPreview.setLayoutParams(l);
            }
        }

        /**
         * Clears the frame callback before stopping, then releases and nulls mCamera so setFlash
         * and autoFocus see no camera; mParams keeps its last values.
         */
        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
