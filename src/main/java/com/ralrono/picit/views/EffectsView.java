/*
 * Shows a bitmap through a GPUImageView with a selectable filter and lets a horizontal drag change
 * the filter's strength. start builds the GPU view for a bitmap, setFilter and requestRender need
 * it to exist, and stop either renders the filtered bitmap or discards it and drops all state.
 * While an adjustable filter is set, every touch is taken here and turned into 10-pixel steps,
 * with a toast naming the filter and its value.
 */
package com.ralrono.picit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ralrono.picit.Filters;
import com.ralrono.picit.MainActivity;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class EffectsView extends FrameLayout {

    private Filters.Filter mFilter;
    private GPUImageView mGPUImage;
    private Bitmap mBmp;
    /**
     * Raw x at which the last whole step was counted.
     */
    private float mLastX;

    public EffectsView(Context context) {
        this(context, null);
    }

    public EffectsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Without an adjustable filter the event is refused without reaching the child views.
        if (mFilter != null && mFilter.canAdjust()) {
            // Example: a down at 100 sets mLastX to 100; a move to 137 adds 3 steps and moves
            // mLastX to 130; a move to 145 then adds 1 and moves it to 140. Leftward drags give
            // negative steps.
            float x = event.getRawX() - mLastX;
            // Only whole steps are taken; the rest of a move counts toward the next event.
            mLastX = event.getAction() == MotionEvent.ACTION_DOWN ? event.getRawX() : mLastX + (int) (x / 10) * 10;

            if (mFilter != null && event.getAction() != MotionEvent.ACTION_DOWN) {
                mFilter.adjust(mFilter.getCurrent() + (int) (x / 10));
            }

            requestRender();

            // The toast label is the filter's class name with a leading underscore removed.
            String name = mFilter.getClass().getSimpleName();
            if (name.startsWith("_")) {
                name = name.substring(1);
            }

            MainActivity.fromContext(getContext()).makeToast(name + ": " + mFilter.getCurrent() + "%");

            return true;
        } else {
            return false;
        }
    }

    public void start(Bitmap bmp) {
        mBmp = bmp;

        mGPUImage = new GPUImageView(getContext());
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // Index 0 places the GPU view beneath any other children.
        addView(mGPUImage, 0, lp);

        // The ratio follows the bitmap so the image keeps its proportions.
        mGPUImage.setRatio((float) bmp.getWidth() / bmp.getHeight());
        mGPUImage.setImage(bmp);
        mGPUImage.requestRender();
    }

    /**
     * Returns null when not started or when save is false; either way the GPU image is released
     * and the view goes back to its unstarted state.
     */
    public Bitmap stop(boolean save) {
        Bitmap bmp = null;
        if (mGPUImage != null) {
            if (save) {
                // The filtered copy is rendered from the stored source bitmap.
                bmp = mGPUImage.getGPUImage().getBitmapWithFilterApplied(mBmp);
            }

            mGPUImage.getGPUImage().deleteImage();
            removeView(mGPUImage);
            mGPUImage = null;
            mBmp = null;
            mFilter = null;
        }
        return bmp;
    }

    public void setFilter(Filters.Filter filter) {
        mFilter = filter;
        mGPUImage.setFilter(filter.getFilter());
        mGPUImage.requestRender();
    }

    public void requestRender() {
        mGPUImage.requestRender();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.active = mGPUImage != null;
        // The bitmap and the filter stay out of the parcel: they come back only when the state
        // is restored in the same process, as on rotation.
        ss.bmp = mBmp;
        ss.filter = mFilter;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // With a bitmap still held, the view restarts and reapplies the filter; otherwise it is
        // torn down, which does nothing if it never started.
        if (ss.active && ss.bmp != null) {
            start(ss.bmp);
            if (ss.filter != null)
                setFilter(ss.filter);
        } else {
            stop(false);
        }
    }

    static class SavedState extends BaseSavedState {
        private boolean active;
        private Bitmap bmp;
        private Filters.Filter filter;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Only the active flag is parceled, as 1 or 0.
            active = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(active ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
