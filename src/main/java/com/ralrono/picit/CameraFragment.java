/*
 * Shows the camera preview with a touch overlay, an elapsed-time label and movement-triggered
 * refocus. onCreateView takes front or back from the arguments and gives the preview container to
 * the CameraBase. It also wires the FocusOverlay back to this fragment, so taps end in focus().
 * onResume and onPause start and stop the camera together with a linear acceleration listener,
 * whose strong readings also call focus(). focus() and its autofocus callback share mTryFocus as a
 * retry budget, while the overlay color shows a pending or finished result.
 */
package com.ralrono.picit;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrono.picit.camera.CameraBase;
import com.ralrono.picit.camera.Photos;

public class CameraFragment extends Fragment implements SensorEventListener {
    private Photos mPhotos = Photos.getInstance();
    private CameraBase mCameraBase;
    private TextView mDuration;
    private boolean mIsFront;
    /**
     * Off: the label shows only elapsed time and hides near one minute. On: it adds the frame rate
     * and is never hidden.
     */
    private static boolean SHOW_FPS = false;
    private FocusOverlay mFocusOverlay;
    /**
     * Retry budget shared by focus() and its callback. Each failure decrements it, and another
     * attempt runs while it is still 0 or more.
     */
    private int mTryFocus = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);

        if (getArguments() != null)
            mIsFront = getArguments().getBoolean("front", false);

        ViewGroup previewCont = (ViewGroup) v.findViewById(R.id.preview_cont);
        // The returned camera may differ from the one requested, so mIsFront is re-read from it
        // before the camera toggle uses it.
        mCameraBase = CameraBase.get(mIsFront);
        mIsFront = mCameraBase.isFront();

        mCameraBase.setPreviewContainer(previewCont);

        mFocusOverlay = (FocusOverlay) v.findViewById(R.id.focusOverlay);
        mFocusOverlay.setCameraBase(mCameraBase);
        mFocusOverlay.setOnFocusAreaChangeListener(this);

        mDuration = (TextView) v.findViewById(R.id.duration);
        // Polls every 500 ms until a photo exists, then redraws on whole seconds: at 12300 ms it
        // shows 0:12 and reschedules in 700 ms. Without FPS the label hides once duration + 2000
        // reaches 60000 (e.g. at 58000 ms), and rescheduling stops.
        mDuration.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both label runnables end with the fragment's view.
                if (getView() == null)
                    return;
                if (mPhotos.size() == 0)
                    mDuration.postDelayed(this, 500);
                else {
                    long duration = mPhotos.getDuration();
                    if (!SHOW_FPS && duration + 2000 >= 60000)
                        mDuration.setVisibility(View.GONE);
                    else {
                        if (SHOW_FPS)
                            mDuration.setText(DateUtils.formatElapsedTime(duration / 1000) + " " + mPhotos.getFPS() + " FPS");
                        else
                            mDuration.setText(DateUtils.formatElapsedTime(duration / 1000));
                        mDuration.postDelayed(this, 1000 - duration % 1000);
                    }
                }
            }
        }, 500);

        // Blinks the left icon every 500 ms. One run moves the drawable into the view tag and
        // clears it; the next puts it back from the tag.
        mDuration.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null)
                    return;
                if (mDuration.getCompoundDrawables()[0] == null) {
                    mDuration.setCompoundDrawables((Drawable) mDuration.getTag(), null, null, null);
                } else {
                    mDuration.setTag(mDuration.getCompoundDrawables()[0]);
                    mDuration.setCompoundDrawables(null, null, null, null);
                }
                mDuration.postDelayed(this, 500);
            }
        }, 500);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCameraBase.onResume();
        SensorManager sensors = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCameraBase.onPause();
        ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    /**
     * Grey marks a pending autofocus. The callback turns the frame green or red and clears it one
     * second later.
     */
    private void focus() {
        mFocusOverlay.setColor(0xFFA0A0A0);
        mCameraBase.autoFocus(new CameraBase.FocusListener() {
            @Override
            public void onAutoFocus(final boolean success) {

                mFocusOverlay.setColor(success ? Color.GREEN : Color.RED);
                // Trace from a movement (budget 2): failures leave 1, 0, then -1, so at most three
                // attempts. From a tap after a success (budget 1), at most two. A success resets
                // the budget to 1.
                if (success)
                    mTryFocus = 1;
                else
                    mTryFocus--;
                mFocusOverlay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFocusOverlay.setColor(Color.TRANSPARENT);
                        if (mTryFocus >= 0 && !success)
                            focus();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Returns a boxed true for handled items and false for any other id.
     */
    public Object onMenuItemClick(Menus.MenuItem item) {
        switch (item.id) {
            case FrontCam:
                // The camera is reset now, but startCamera is posted to run after this click
                // returns. mIsFront still holds the old side here, so the toast and the active
                // state name the new side.
                mCameraBase.reset();
                mDuration.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).startCamera(!mIsFront);
                    }
                });
                ((MainActivity) getActivity()).makeToast(mIsFront ? R.string.back_camera : R.string.front_camera);
                item.setActive(!mIsFront);
                return true;
            case Grid:
                item.toggle();
                // Only redraws; onDraw reads the grid setting from Prefs on every pass.
                mFocusOverlay.postInvalidate();
                return true;
            case Flash:
                item.toggle();
                mCameraBase.setFlash(item.getActive());
                ((MainActivity) getActivity()).makeToast(item.getActive() ? R.string.flash_on : R.string.flash_off);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Takes the largest absolute axis reading. Above 0.5 the phone counts as moved, and
        // refocus starts with a budget of three attempts.
        float max = Math.max(Math.max(Math.abs(sensorEvent.values[0]), Math.abs(sensorEvent.values[1])), Math.abs(sensorEvent.values[2]));
        if (max > 0.5f) {
            mTryFocus = 2;
            focus();
            Log.e("", "sensorFocus " + sensorEvent.accuracy + " " + max);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Transparent view over the preview that turns taps into focus areas and two-finger spreads
     * into zoom steps. It draws the focus frame and an optional thirds grid. Focus coordinates are
     * kept relative to the view center.
     */
    public static class FocusOverlay extends View {
        private float mFocusX, mFocusY;
        private float mDist;
        private Paint mPaint = new Paint();
        private CameraFragment mListener;
        private CameraBase mCameraBase;
        private int mColor = Color.TRANSPARENT;

        public FocusOverlay(Context context) {
            this(context, null);
        }

        public FocusOverlay(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public FocusOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setCameraBase(CameraBase cameraBase) {
            mCameraBase = cameraBase;
        }

        public void onFocus(float x, float y) {
            mFocusX = x;
            mFocusY = y;
            // Offsets are scaled by half the view size to about -1..1: the vertical offset goes
            // first, the negated horizontal second. In a 1080-wide view, a tap 270 px right of
            // center gives -0.5 as the second value.
            mCameraBase.onFocusAreaChange(mFocusY / (getHeight() / 2), -mFocusX / (getWidth() / 2));
            mListener.focus();

            invalidate();
        }

        public void setOnFocusAreaChangeListener(CameraFragment listener) {
            mListener = listener;
        }

        public void setColor(int color) {
            mColor = color;
            postInvalidate();
        }

        private void handleZoom(MotionEvent event) {
            float newDist = getFingerSpacing(event);
            // One zoom step per move in the spread's direction; unchanged spacing does nothing.
            // mDist is updated each time, so steps follow the change since the previous event.
            if (newDist > mDist)
                mCameraBase.zoomIn();
            else if (newDist < mDist)
                mCameraBase.zoomOut();
            mDist = newDist;
        }

        private float getFingerSpacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            // A second finger down records the starting spacing. Moves with several fingers cancel
            // any running autofocus, then zoom.
            if (e.getPointerCount() > 1) {
                if (action == MotionEvent.ACTION_POINTER_DOWN)
                    mDist = getFingerSpacing(e);
                else if (action == MotionEvent.ACTION_MOVE) {
                    mCameraBase.cancelAutoFocus();
                    handleZoom(e);
                }
            } else {
                float x = e.getX() - getWidth() / 2;
                float y = e.getY() - getHeight() / 2;
                // A single-finger lift focuses at that point. Returning true keeps the rest of the
                // gesture coming to this view.
                if (action == MotionEvent.ACTION_UP)
                    onFocus(x, y);
            }
            return true;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!isInEditMode()) {
                mPaint.setStyle(Paint.Style.STROKE);
                if (mColor != Color.TRANSPARENT) {
                    mPaint.setColor(mColor);
                    mPaint.setStrokeWidth(App.dipToPx(2));
                    // The frame is a square of side 2w around the focus point, with w a tenth of
                    // the shorter side (1080x1920 gives w = 108). The canvas moves to the center
                    // because the point is center-relative, and moves back before the grid.
                    int w = Math.min(canvas.getWidth(), canvas.getHeight()) / 10;
                    canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
                    canvas.drawLine(mFocusX - w, mFocusY - w, w + mFocusX, mFocusY - w, mPaint);
                    canvas.drawLine(mFocusX - w, w + mFocusY, w + mFocusX, mFocusY + w, mPaint);
                    canvas.drawLine(mFocusX - w, w + mFocusY, mFocusX - w, mFocusY - w, mPaint);
                    canvas.drawLine(w + mFocusX, w + mFocusY, w + mFocusX, mFocusY - w, mPaint);
                    canvas.translate(-canvas.getWidth() / 2, -canvas.getHeight() / 2);
                }
                if (Prefs.get().ShowGrid) {
                    mPaint.setStrokeWidth(App.dipToPx(1));
                    mPaint.setColor(Color.WHITE);
                    float w = canvas.getWidth();
                    float h = canvas.getHeight();
                    // Two vertical and two horizontal lines at thirds of the width and height.
                    canvas.drawLine(w / 3, 0, w / 3, h, mPaint);
                    canvas.drawLine(w * 2 / 3, 0, w * 2 / 3, h, mPaint);
                    canvas.drawLine(0, h / 3, w, h / 3, mPaint);
                    canvas.drawLine(0, h * 2 / 3, w, h * 2 / 3, mPaint);
                }
            }
        }
    }
}
