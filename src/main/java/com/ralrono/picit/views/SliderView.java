/*
 * Draws a strip of square thumbnails sampling a photo timeline, with a red marker under the
 * finger; dragging picks a photo and passes its full bitmap to a listener. mStart..mEnd is the
 * slice of the timeline (0 to 1, turned into times by getTimeByPercent) that the strip shows, and
 * mCurrent is the finger's fraction of the view width. After a two-second hold, CheckZoom pans at
 * the edges or zooms in through animateTo. An ObjectAnimator then drives setAnimationProgress from
 * 1 to 0 while onDraw slides the new tiles in, and at 0 the target window becomes the shown one.
 * Lifting the finger resets the window to the whole timeline. A loader thread reads bitmaps and
 * calls the listener back on the UI thread.
 */
package com.ralrono.picit.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.ralrono.picit.App;
import com.ralrono.picit.camera.Photos;

public class SliderView extends View
{
    public interface OnSliderChangeListener
    {
        public void onPhotoChanged(long time, Bitmap bmp);
    }

    /**
     * Red fill for the finger marker; onDraw also passes it when drawing thumbnails.
     */
    private Paint                   mPaint             = new Paint();
    /**
     * mStart..mEnd is the visible window as fractions of the whole timeline, 0..1 at rest;
     * mCurrent is a fraction of the view width, not of the timeline.
     */
    private float                   mStart, mEnd = 1.0f, mCurrent;

    /**
     * Loader thread, guarded by this object's lock; null when none is running.
     */
    private Thread                  mThread;
    /**
     * Set while a finger is down and cleared on ACTION_UP or ACTION_CANCEL; CheckZoom acts only
     * while it is set.
     */
    private boolean                 mPressed           = false;

    private OnSliderChangeListener  mListener;
    /**
     * Time last reported through setTime; a touch starts loading only when the time under the
     * finger differs from it.
     */
    private long                    mCurrentTime       = 0;

    private Photos                  mPhotos;

    private Rect                    mSrcRect           = new Rect();
    private Rect                    mDstRect           = new Rect();

    private CheckZoom               mCheckZoom         = new CheckZoom();

    /**
     * Window being animated to. onDraw draws its tiles while mAnimationProgress is nonzero, and
     * setAnimationProgress(0) makes it the shown window.
     */
    private float                   mTargetStart, mTargetEnd;
    private float                   mAnimationProgress;
    private ObjectAnimator          mAnim;
    /**
     * Written and read by successive loader threads; volatile, so a restarted thread sees the
     * value left by the previous one.
     */
    private volatile long           mLastTime;

    public SliderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);
    }

    public SliderView(Context context)
    {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Draws c square tiles of side h, each a thumbnail of the photo at the middle of its slice of
     * the window. For w=1000 and h=100, round(10.5) gives 11 tiles, the last partly off screen;
     * with window 0..1, tile 0 shows the time at 0.5/11.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mPhotos != null && mPhotos.size() != 0)
        {

            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int c = Math.round(w / (float) (h) + 0.5f);
            float span = (mEnd - mStart);
            for (int i = 0; i < c; i++)
            {
                Bitmap bmp = mPhotos.getThumb(mPhotos.getTimeByPercent(mStart
                        + span * (i + 0.5f) / c));
                if (bmp != null)
                {
                    int cx = bmp.getWidth() / 2;
                    int cy = bmp.getHeight() / 2;
                    // Largest centered square of the thumbnail, so each tile keeps the thumbnail's
                    // proportions.
                    int min = Math.min(cx, cy);
                    mSrcRect.set(cx - min, cy - min, cx + min, cy + min);
                    mDstRect.set(h * i, 0, h * (i + 1), h);

                    canvas.drawBitmap(bmp, mSrcRect, mDstRect, mPaint);
                }
            }
            // While animating, the target window's tiles are drawn over the old ones. Each tile
            // moves from a start offset at progress 1 to its final place at progress 0. An equal
            // span means a pan, and a smaller span means a zoom in.
            boolean zoomin = false, swipe = false;
            if (mAnimationProgress != 0.0f)
            {

                if ((mTargetEnd - mTargetStart) < (mEnd - mStart))
                {
                    zoomin = true;
                }
                if ((mTargetEnd - mTargetStart) == (mEnd - mStart))
                {
                    swipe = true;
                }

                span = (mTargetEnd - mTargetStart);
                for (int i = 0; i < c; i++)
                {
                    Bitmap bmp = mPhotos.getThumb(mPhotos.getTimeByPercent(mTargetStart
                            + span * (i + 0.5f) / c));
                    if (bmp != null)
                    {

                        int cx = bmp.getWidth() / 2;
                        int cy = bmp.getHeight() / 2;
                        int min = Math.min(cx, cy);
                        mSrcRect.set(cx - min, cy - min, cx + min, cy + min);
                        int from = 0;
                        int should = h * i;
                        // A pan to an earlier window brings each tile in from one tile to its
                        // left; a pan the other way brings it in from one tile to its right.
                        if (swipe)
                        {
                            if (mStart > mTargetStart)
                            {
                                from = should - h;
                            }
                            else
                            {
                                from = should + h;
                            }
                        }
                        else if (zoomin)
                        {
                            // A zoom in spreads every tile out from a point centered on the
                            // marker.
                            from = (int) (mCurrent * w - h / 2);
                        }
                        else if (mCurrent > (float) i / (c - 1))
                        {
                            from = -h;
                        }
                        else if (mCurrent < (float) i / (c - 1))
                        {
                            from = w + h;
                        }
                        // Linear blend: at progress 0.25, a tile whose place is 300 and whose
                        // start is 700 sits at 300*0.75 + 700*0.25 = 400.
                        mDstRect.set(
                                (int) (should * (1.0f - mAnimationProgress) + from
                                        * mAnimationProgress),
                                0,
                                (int) (should * (1.0f - mAnimationProgress) + from
                                        * mAnimationProgress) + h,
                                h);
                        canvas.drawBitmap(bmp, mSrcRect, mDstRect, mPaint);
                    }
                }
            }

            // The marker is 2r wide and centered on the finger's fraction of the width.
            int r = (int) App.dipToPx(3);
            canvas.drawRect(w * mCurrent - r, 0, r + w * mCurrent, h, mPaint);
        }
    }

    /**
     * Setter for the animator's "animationProgress" property, which ObjectAnimator finds by this
     * name. When progress reaches 0, the target window is copied into the shown window and the
     * targets are zeroed.
     */
    public void setAnimationProgress(float prog)
    {
        mAnimationProgress = prog;
        if (prog == 0.0f)
        {
            mStart = mTargetStart;
            mEnd = mTargetEnd;
            mTargetStart = 0;
            mTargetEnd = 0;
        }
        invalidate();
    }

    /**
     * Runs 2 s after the last touch event while pressed. Holding near an edge pans the window by
     * 0.1 toward that edge. Holding within 0.05 of position, where it was posted, zooms in.
     */
    private class CheckZoom implements Runnable
    {

        float position;

        @Override
        public void run()
        {
            // Clears any copies still queued, because onTouchEvent posts a new copy on each small
            // move without removing the earlier ones.
            removeCallbacks(mCheckZoom);
            if (mPressed)
            {
                if (mCurrent < 0.05)
                {
                    animateTo(mStart - 0.1f, mEnd - 0.1f);
                }
                else if (mCurrent > 0.95)
                {
                    animateTo(mStart + 0.1f, mEnd + 0.1f);
                }
                else if (Math.abs(mCurrent - position) < 0.05)
                {
                    zoom();
                }
            }
        }
    }

    /**
     * Starts an 800 ms animation of progress from 1 to 0 toward the given window. On API levels
     * that support it, autoCancel stops any running animator on the same property when this one
     * starts.
     */
    private void animateTo(float start, float end)
    {
        // A pan at an edge stops there and keeps the window's width.
        float width = end - start;
        // With width 0.4, a start of -0.1 clamps to 0..0.4, and a start of 0.7 clamps to 0.6..1.0.
        start = Math.min(Math.max(0, start), 1 - width);
        end = start + width;
        mTargetStart = start;
        mTargetEnd = end;
        mAnim = ObjectAnimator.ofFloat(this, "animationProgress", 1.0f, 0.0f);
        mAnim.setDuration(800);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            mAnim.setAutoCancel(true);
        }
        mAnim.start();
    }

    /**
     * Zooms only from the full window, so zooms never nest. The new window is 40% as wide and
     * splits around the finger in proportion to its place, keeping the time under it fixed: a
     * finger at 0.25 gives 0.15..0.55, and 0.15 + 0.25*0.4 is still 0.25.
     */
    private void zoom()
    {
        if (mStart != 0.0f || mEnd != 1.0f)
        {
            return;
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        animateTo(mCurrent - ((mEnd - mStart) * 0.4f) * (mCurrent), mCurrent
                + ((mEnd - mStart) * 0.4f) * (1.0f - mCurrent));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // With no photos, or a view squashed to zero height by scaleY, touches are not consumed
        // and pass on.
        if (mPhotos == null || mPhotos.size() == 0 || getScaleY() == 0)
        {
            return false;
        }
        // An end of 0, as left by setAnimationProgress(0) when no target is set, would make an
        // empty window, so the end is set back to 1.
        if (mEnd == 0.0f)
        {
            mEnd = 1;
        }

        // Can fall outside 0..1 when the finger drags past the view's edges.
        mCurrent = (event.getX()) / getWidth();
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Converts the finger's place in the zoomed window into a timeline fraction, so the
            // marker stays on the same photo once the window resets to 0..1.
            mCurrent = getCurrent();
            mStart = 0;
            mTargetStart = 0;
            mEnd = 1;
            mTargetEnd = 1;
            mAnimationProgress = 0;
            invalidate();
            mPressed = false;
        }
        else
        {
            mPressed = true;
            // Only a move of more than 0.1 of the width cancels the pending check. Smaller moves
            // keep it, so jitter does not keep pushing the 2 s check back.
            if (Math.abs(mCurrent - mCheckZoom.position) > 0.1)
            {
                removeCallbacks(mCheckZoom);
            }
            postDelayed(mCheckZoom, 2000);
            mCheckZoom.position = mCurrent;
        }

        // Loading starts only when a listener is set and the time under the finger differs from
        // the one last given to setTime.
        long ct = getCurrentTime();
        if (mListener != null && mCurrentTime != ct)
        {
            startThread();
        }

        return true;
    }

    /**
     * At most one loader thread runs at a time. It keeps loading until the last loaded time
     * matches the current touch time, so fast drags skip intermediate photos. Full bitmaps are
     * read off the UI thread and handed to the listener on it.
     */
    private synchronized void startThread()
    {
        if (mThread == null)
        {
            mThread = new Thread(new Runnable()
            {

                @Override
                public void run()
                {

                    while (getCurrentTime() != mLastTime)
                    {
                        // The time is read once into ct, so the bitmap loaded on this thread and
                        // the time passed to the listener always match.
                        final long ct = getCurrentTime();
                        final Bitmap bmp = mPhotos.getBitmap(ct);
                        // Recorded here, so the loop stops once the photo under the finger is
                        // loaded; the UI thread only hands it on.
                        mLastTime = ct;

                        post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mListener.onPhotoChanged(ct, bmp);
                            }
                        });

                    }
                    // Cleared under the same lock that startThread holds, so a concurrent call
                    // either sees this thread and returns, or sees null and starts a new one.
                    synchronized (SliderView.this)
                    {
                        mThread = null;
                    }
                    // A touch that came after the last check found the thread still running.
                    if (getCurrentTime() != mLastTime)
                    {
                        startThread();
                    }
                }
            });
            mThread.start();
        }
    }

    public void setPhotos(Photos photos)
    {
        mPhotos = photos;

    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * Timeline fraction under the finger: with window 0.2..0.6 and the finger at 0.5, the result
     * is 0.4.
     */
    private float getCurrent()
    {
        return mStart + mCurrent * (mEnd - mStart);
    }

    /**
     * Needs setPhotos first; it is also called from the loader thread.
     */
    public long getCurrentTime()
    {
        return mPhotos.getTimeByPercent(getCurrent());
    }

    /**
     * Unlike invalidate, postInvalidate may be called off the UI thread.
     */
    public void setTime(long time)
    {
        mCurrentTime = time;
        postInvalidate();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.current = mCurrent;
        ss.start = mStart;
        ss.end = mEnd;
        ss.currenttime = mCurrentTime;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mCurrent = ss.current;
        mStart = ss.start;
        mEnd = ss.end;
        mCurrentTime = ss.currenttime;
        // Targets are set equal to the restored window, so a later setAnimationProgress(0) keeps
        // that window instead of zeroing it.
        mTargetStart = mStart;
        mTargetEnd = mEnd;
    }

    /**
     * Parcel layout is current, start, end, then currenttime; the Parcel constructor must read
     * fields in the same order that writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState
    {
        private float current, start, end;
        private long  currenttime = 0;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            current = in.readFloat();
            start = in.readFloat();
            end = in.readFloat();
            currenttime = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeFloat(current);
            out.writeFloat(start);
            out.writeFloat(end);
            out.writeLong(currenttime);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
                                                                   {
                                                                       @Override
                                                                       public SavedState createFromParcel(Parcel in)
                                                                       {
                                                                           return new SavedState(
                                                                                   in);
                                                                       }

                                                                       @Override
                                                                       public SavedState[] newArray(int size)
                                                                       {
                                                                           return new SavedState[size];
                                                                       }
                                                                   };
    }

}
