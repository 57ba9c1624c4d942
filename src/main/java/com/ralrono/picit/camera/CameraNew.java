/*
 * The constructor picks a camera id and starts a handler thread, and every camera2 callback and
 * every frame arrives on that thread. Opening happens in steps: open picks the stream size and
 * creates the ImageReader, onOpened calls startSession, and onConfigured applies the settings and
 * starts the repeating request. All settings share one request builder, mRequest. setFlash,
 * onFocusAreaChange, zoomTo and trigger change it and send it again, and each does nothing while
 * the builder is null, that is, before a session exists or after close. Only the flash wish
 * outlives a close: it is kept in mFlash and applied again on the next onConfigured.
 */
package com.ralrono.picit.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralrono.picit.App;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera on the camera2 API. It opens when the preview surface is created and closes when it
 * is destroyed; each frame comes through an ImageReader, is packed as NV21 and goes to Photos.
 */
@TargetApi(21)
public class CameraNew extends CameraBase implements ImageReader.OnImageAvailableListener {
    /**
     * Handed out by the system in the constructor, and used for both listing cameras and opening
     * one.
     */
    private CameraManager mManager;
    private String mCameraId;
    /**
     * The chosen camera's characteristics, read for output sizes, the active sensor area and the
     * maximum digital zoom.
     */
    private CameraCharacteristics mChars;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    /**
     * Null while no session exists; the setters use it as their open check.
     */
    private CaptureRequest.Builder mRequest;
    private ImageReader mReader;
    private SurfaceView mPreview;
    private Size mSize;
    /**
     * Runs on the "camera" HandlerThread, so device, session, capture and image callbacks never
     * run on the main thread.
     */
    private Handler mHandler;
    private boolean mFront;
    /**
     * Outlives close, so a flash asked for before or between sessions is applied when the next one
     * is configured.
     */
    private boolean mFlash = false;
    /**
     * The current zoom factor, kept between 1 and the camera's maximum by zoomTo.
     */
    private float mZoom = 1;
    private int mRotation;
    private FocusListener mFocusListener;

    private Photos mPhotos = Photos.getInstance();
    private Context mContext;

    CameraNew(Context context, boolean isFront) {
        mContext = context;
        mFront = isFront;
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Each instance starts its own thread for its callbacks.
        HandlerThread thread = new HandlerThread("camera");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        try {
            // The first camera of the asked facing, else the first one listed.
            for (String id : mManager.getCameraIdList()) {
                CameraCharacteristics chars = mManager.getCameraCharacteristics(id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                // A camera with no LENS_FACING value never matches; for a match, "is it front"
                // must equal isFront.
                boolean match = facing != null && (facing == CameraCharacteristics.LENS_FACING_FRONT) == isFront;
                // The first id is taken as a fallback and is replaced by the first match. Example:
                // ids "0" (back) and "1" (front) with isFront true: "0" is taken, then "1" matches
                // and the loop stops.
                if (mCameraId == null || match) {
                    mCameraId = id;
                    mChars = chars;
                }
                if (match)
                    break;
            }
        } catch (CameraAccessException e) {
            // If listing fails before any id is taken, mCameraId stays null and open returns
            // early.
            e.printStackTrace();
        }
    }

    @Override public void setPreviewContainer(ViewGroup previewContainer) {
        // A new SurfaceView is made on each call, and the camera follows its surface's lifetime
        // through the callback below.
        mPreview = new SurfaceView(mContext);
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                open();
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                close();
            }
        });
        previewContainer.addView(mPreview);
    }

    /**
     * The largest YUV size up to 1920 wide whose ratio is within 0.2 of the screen's, as the
     * legacy camera picks its preview size.
     */
    private Size getPreferedSize() {
        int w = App.getDisplayMetrics().widthPixels;
        int h = App.getDisplayMetrics().heightPixels;
        // max over min makes the ratio independent of orientation: a 1080x1920 screen gives 1.777.
        float aspect = (float) Math.max(w, h) / Math.min(w, h);
        Size size = null;
        for (Size s : mChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888)) {
            // On that screen, 1920x1080 (ratio 1.777) fits, while 640x480 (ratio 1.333, which is
            // 0.44 off) does not.
            boolean aspectOk = Math.abs(aspect - (float) s.getWidth() / s.getHeight()) < 0.2 && s.getWidth() <= 1920;
            // The first listed size is taken whatever its ratio, so when no size fits, the result
            // is the first size the camera lists.
            if (size == null || aspectOk && s.getWidth() * s.getHeight() > size.getWidth() * size.getHeight())
                size = s;
        }
        return size;
    }

    @SuppressLint("MissingPermission")
    private void open() {
        if (mCameraId == null)
            return;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // The same preview orientation as the legacy camera: portrait (ROTATION_0) gives 90.
        mRotation = (450 - 90 * wm.getDefaultDisplay().getRotation()) % 360;
        mSize = getPreferedSize();
        // This gives the preview buffer one of the sizes the camera offers for YUV output,
        // matching the reader.
        mPreview.getHolder().setFixedSize(mSize.getWidth(), mSize.getHeight());
        // At most 4 images can be held at once; each one has to be closed in onImageAvailable
        // before the reader can reuse it.
        mReader = ImageReader.newInstance(mSize.getWidth(), mSize.getHeight(), ImageFormat.YUV_420_888, 4);
        mReader.setOnImageAvailableListener(this, mHandler);
        try {
            // Opening is asynchronous: the result comes through this callback on mHandler, and the
            // session is started only there.
            mManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) {
                    mCamera = camera;
                    startSession();
                }

                // Both a disconnect and an error release everything; nothing here opens the camera
                // again.
                @Override public void onDisconnected(CameraDevice camera) {
                    close();
                }

                @Override public void onError(CameraDevice camera, int error) {
                    close();
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startSession() {
        try {
            Surface preview = mPreview.getHolder().getSurface();
            mRequest = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Both surfaces are targets, so each repeated frame goes to the screen and to the
            // reader.
            mRequest.addTarget(preview);
            mRequest.addTarget(mReader.getSurface());
            mRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // The session has to be created with every surface that the request targets.
            mCamera.createCaptureSession(Arrays.asList(preview, mReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    // Applies a flash request stored before the camera opened, and starts the
                    // preview.
                    setFlash(mFlash);
                    // The point (0, 0) is the centre of the sensor, so focus and metering start on
                    // a box in the middle.
                    onFocusAreaChange(0, 0);
                }

                // When configuring fails, mSession stays null, so update and trigger do nothing.
                @Override public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling mRequest turns off setFlash, focus and zoom until a new session builds the request
     * again.
     */
    private void close() {
        if (mSession != null)
            mSession.close();
        if (mCamera != null)
            mCamera.close();
        if (mReader != null)
            mReader.close();
        mSession = null;
        mCamera = null;
        mReader = null;
        mRequest = null;
    }

    /**
     * Sends the current settings as the repeating request; the callback reports a finished
     * autofocus to its listener.
     */
    private void update() {
        if (mSession == null)
            return;
        try {
            // Each call replaces the previous repeating request with a snapshot of the builder, so
            // every later change needs another call.
            mSession.setRepeatingRequest(mRequest.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                    // Read once into a local and cleared before the call, so each autoFocus
                    // reports at most one locked result.
                    FocusListener listener = mFocusListener;
                    if (listener != null && state != null && (state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                        mFocusListener = null;
                        listener.onAutoFocus(state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                    }
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one request with the given autofocus trigger, then goes back to the idle trigger.
     */
    private void trigger(int afTrigger) {
        if (mSession == null)
            return;
        try {
            // The trigger is sent in a single capture, and the builder is reset to IDLE, so later
            // repeating requests do not fire it again.
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
            mSession.capture(mRequest.build(), null, mHandler);
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override public int getRotation() {
        return mRotation;
    }

    /**
     * Valid only after open has set mSize.
     */
    @Override public int getWidth() {
        return mSize.getWidth();
    }

    @Override public int getHeight() {
        return mSize.getHeight();
    }

    @Override public boolean isFront() {
        return mFront;
    }

    @Override public void setFlash(boolean on) {
        // Stored first, so a call made while no session exists is still applied in onConfigured.
        mFlash = on;
        if (mRequest == null)
            return;
        // Torch mode keeps the light on through every frame, not just as a flash.
        mRequest.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        update();
    }

    /**
     * x and y in -1..1 map onto the sensor's active area with a box of 15% of its size around the
     * point; a box crossing the edge leaves the regions unchanged, as with the legacy camera.
     */
    @Override public void onFocusAreaChange(float x, float y) {
        if (mRequest == null)
            return;
        Rect area = mChars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Example on a 4000x3000 area at the origin with x = 0.5 and y = 0: cx = 2000 + 0.5 * 2000
        // = 3000 and cy = 1500.
        int cx = (int) (area.centerX() + x * area.width() / 2);
        int cy = (int) (area.centerY() + y * area.height() / 2);
        // 15 / 200 is half of 15%, giving half-sizes of 300 and 225 here, so the box is (2700,
        // 1275, 3300, 1725).
        int bw = area.width() * 15 / 200;
        int bh = area.height() * 15 / 200;
        Rect box = new Rect(cx - bw, cy - bh, cx + bw, cy + bh);
        if (area.contains(box)) {
            // Focus and exposure get the same box, at weight 500.
            MeteringRectangle[] regions = {new MeteringRectangle(box, 500)};
            mRequest.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            mRequest.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            update();
        }
    }

    private void zoomTo(float zoom) {
        if (mRequest == null)
            return;
        // Example: zoomOut at 1.0 asks for 0.9, which is clamped back to 1, and zoomIn steps stop
        // at the maximum.
        mZoom = Math.max(1, Math.min(zoom, mChars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)));
        Rect area = mChars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // At zoom 2 on a 4000x3000 area, dx = 1000 and dy = 750, so the crop is (1000, 750, 3000,
        // 2250), the centre half.
        int dx = (int) (area.width() * (1 - 1 / mZoom) / 2);
        int dy = (int) (area.height() * (1 - 1 / mZoom) / 2);
        mRequest.set(CaptureRequest.SCALER_CROP_REGION, new Rect(dx, dy, area.width() - dx, area.height() - dy));
        update();
    }

    @Override public void zoomIn() {
        zoomTo(mZoom + 0.1f);
    }

    @Override public void zoomOut() {
        zoomTo(mZoom - 0.1f);
    }

    @Override public void autoFocus(FocusListener focusListener) {
        // Set before the trigger so the capture callback in update can find it; if no session
        // exists, it stays set with no focus run.
        mFocusListener = focusListener;
        trigger(CaptureRequest.CONTROL_AF_TRIGGER_START);
    }

    @Override public void cancelAutoFocus() {
        mFocusListener = null;
        trigger(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    }

    @Override public void onImageAvailable(ImageReader reader) {
        // Takes the newest image and discards any older ones still queued.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        // Frames arriving while more than 3 are pending are dropped.
        if (mPhotos.getPending() <= 3) {
            mPhotos.add(toNV21(image), System.currentTimeMillis(), isFront(), image.getWidth(), image.getHeight(), getRotation());
        }
        // Closing returns the buffer to the reader; without it, the reader stops after 4 images.
        image.close();
    }

    /**
     * Packs a YUV_420_888 image as NV21: the Y rows, then V and U interleaved at half resolution.
     */
    private static ByteBuffer toNV21(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // A 640x480 frame gives 307200 Y bytes plus 153600 VU bytes, 460800 in all.
        byte[] out = new byte[w * h * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < h; row++) {
            // The row stride can be wider than the image, so only w bytes are copied from each row
            // and the padding is skipped.
            y.position(row * planes[0].getRowStride());
            y.get(out, row * w, w);
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // Plane 1's strides are used for both chroma planes.
        int rowStride = planes[1].getRowStride();
        int pixelStride = planes[1].getPixelStride();
        int o = w * h;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                // Example with a pixel stride of 2 and a row stride of 640: row 1, column 3 reads
                // index 640 + 6 = 646.
                int i = row * rowStride + col * pixelStride;
                // V comes before U in NV21.
                out[o++] = v.get(i);
                out[o++] = u.get(i);
            }
        }
        return ByteBuffer.wrap(out);
    }

    /**
     * Opening and closing follow the surface callbacks, so there is nothing to do on the
     * activity's lifecycle.
     */
    @Override public void onResume() {
    }

    @Override public void onPause() {
    }
}
