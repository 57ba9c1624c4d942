/*
 * Draws a movable, resizable crop frame over whatever lies beneath this view and cuts the framed
 * area out of a bitmap. start shows the view and places a fresh CropRect, touch events drag its
 * body or edges or pinch-zoom it, and dispatchDraw shades the area outside it and draws a thirds
 * grid with corner marks. The inner CropRect keeps its geometry in width units and reruns fix
 * after changes to keep the minimum size, the aspect lock in mAspect and the view bounds; stop
 * maps the frame to bitmap pixels and hides the view.
 */
package com.ralrono.picit.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrono.picit.App;

import java.io.Serializable;

@SuppressLint("ClickableViewAccessibility")
public class CroppableImageView extends View {

    private Paint mPaint;
    private CropRect mRect = new CropRect();
    /**
     * One density-independent pixel in screen pixels, scaling stroke widths and corner-mark
     * lengths; stays 1 in the layout editor.
     */
    private float mDip = 1;
    private float mLastX;
    private float mLastY;
    private float mDist;
    /**
     * Height-to-width ratio the frame is locked to; fix applies the lock only while it is above
     * zero.
     */
    private float mAspect = 1;
    /**
     * Gesture chosen for the current touch sequence; null until the first move after a finger goes
     * down.
     */
    private Mode mMode;

    public CroppableImageView(Context context) {
        this(context, null);
    }

    public CroppableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();

        if (!isInEditMode()) {
            mDip = App.dipToPx(1);
        }
    }

    private boolean isCropping() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Example: a 900x1200 view with mAspect 1 gets x 300, y 400, and height 400, which also sets
     * width 400; setWidth then sets width 300 and fix makes height 300, giving a 300x300 frame at
     * (300, 400). The width call must come last for the width to decide the size.
     */
    public void start() {
        setVisibility(View.VISIBLE);
        mRect = new CropRect();
        mRect.setX(getWidth() / 3);
        mRect.setY(getHeight() / 3);
        mRect.setHeight(getHeight() / 3);
        mRect.setWidth(getWidth() / 3);
        mRect.fix();
    }

    public Bitmap stop(Bitmap bmp) {
        setVisibility(View.GONE);
        Bitmap bitmap = null;
        if (bmp != null) {
            // The smaller scale factor maps view pixels to bitmap pixels: a 1800x2400 bitmap under
            // a 900x1200 view gives 2, so a 300x300 frame at (300, 400) becomes a 600x600 crop at
            // (600, 800).
            float bitmapRatioX = (float) bmp.getWidth() / this.getWidth();
            float bitmapRatioY = (float) bmp.getHeight() / this.getHeight();
            float bitmapRatio = Math.min(bitmapRatioX, bitmapRatioY);

            int l = (int) (mRect.getX() * bitmapRatio);
            int t = (int) (mRect.getY() * bitmapRatio);
            int w = (int) (mRect.getWidth() * bitmapRatio);
            int h = (int) (mRect.getHeight() * bitmapRatio);

            bitmap = Bitmap.createBitmap(bmp, l, t, w, h);
        }

        return bitmap;
    }

    public void setSize(final float aspect) {
        // Queued with post so start reads getWidth and getHeight when the runnable runs rather
        // than at the moment of the call.
        post(new Runnable() {
            @Override
            public void run() {
                mAspect = aspect;
                start();
                invalidate();
            }
        });
    }

    public void switchCrop() {
        // Inverting the ratio turns the frame between portrait and landscape, for example 0.75 to
        // about 1.33, and start rebuilds it at the default place.
        mAspect = 1 / mAspect;
        start();
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Alpha 102 of 255 shades about 40 percent; the four rectangles cover above, below, left
        // and right of the frame without overlapping.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setAlpha(102);

        canvas.drawRect(0, 0, canvas.getWidth(), mRect.getY(), mPaint);
        canvas.drawRect(0, mRect.getBottom(), canvas.getWidth(), canvas.getHeight(), mPaint);
        canvas.drawRect(0, mRect.getY(), mRect.getX(), mRect.getBottom(), mPaint);
        canvas.drawRect(mRect.getRight(), mRect.getY(), canvas.getWidth(), mRect.getBottom(), mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDip);
        canvas.drawRect(mRect.getX(), mRect.getY(), mRect.getRight(), mRect.getBottom(), mPaint);

        canvas.drawLine(mRect.getX(), mRect.getY() + mRect.getHeight() / 3, mRect.getRight(), mRect.getY() + mRect.getHeight() / 3, mPaint);
        canvas.drawLine(mRect.getX(), mRect.getY() + 2 * mRect.getHeight() / 3, mRect.getRight(), mRect.getY() + 2 * mRect.getHeight() / 3, mPaint);
        canvas.drawLine(mRect.getX() + mRect.getWidth() / 3, mRect.getY(), mRect.getX() + mRect.getWidth() / 3, mRect.getBottom(), mPaint);
        canvas.drawLine(mRect.getX() + 2 * mRect.getWidth() / 3, mRect.getY(), mRect.getX() + 2 * mRect.getWidth() / 3, mRect.getBottom(), mPaint);

        // Corner marks use a double stroke and run 14 dp from each corner along both edges.
        mPaint.setStrokeWidth(2 * mDip);
        canvas.drawLine(mRect.getX(), mRect.getY(), mRect.getX() + 14 * mDip, mRect.getY(), mPaint);
        canvas.drawLine(mRect.getRight(), mRect.getY(), mRect.getRight() - 14 * mDip, mRect.getY(), mPaint);
        canvas.drawLine(mRect.getX(), mRect.getBottom(), mRect.getX() + 14 * mDip, mRect.getBottom(), mPaint);
        canvas.drawLine(mRect.getRight(), mRect.getBottom(), mRect.getRight() - 14 * mDip, mRect.getBottom(), mPaint);
        canvas.drawLine(mRect.getX(), mRect.getY(), mRect.getX(), mRect.getY() + 14 * mDip, mPaint);
        canvas.drawLine(mRect.getRight(), mRect.getY(), mRect.getRight(), mRect.getY() + 14 * mDip, mPaint);
        canvas.drawLine(mRect.getX(), mRect.getBottom(), mRect.getX(), mRect.getBottom() - 14 * mDip, mPaint);
        canvas.drawLine(mRect.getRight(), mRect.getBottom(), mRect.getRight(), mRect.getBottom() - 14 * mDip, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Pinch mode starts with a second finger and persists, even with one finger left, until an
        // ACTION_UP with a single pointer.
        if (e.getPointerCount() > 1 || mMode == Mode.Zoom) {
            mMode = Mode.Zoom;

            float newDist = getFingerSpacing(e);
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // Relative change in finger spacing: going from 200 to 220 px gives p = 0.1, so
                // zoomBy grows the frame by 10 percent about its centre, but only while the grown
                // frame stays smaller than the view.
                float p = newDist / mDist - 1;
                float deltaY = mRect.getHeight() * p / 2;
                float deltaX = mRect.getWidth() * p / 2;


                if (mRect.getWidth() + 2 * deltaX < getWidth() && mRect.getHeight() + 2 * deltaY < getHeight() && Math.abs(p) < 100) {
                    mRect.zoomBy(p);
                }
            } else if (e.getAction() == MotionEvent.ACTION_UP && e.getPointerCount() == 1) {
                mMode = null;
            }

            // Stored on every zoom event so the next move measures against the latest spacing; the
            // event that adds the second finger only sets it.
            mDist = newDist;

            invalidate();

            return true;
        }

        float x = e.getX();
        float y = e.getY();

        float deltaX = 0;
        float deltaY = 0;

        // Edge grab margin of one twentieth of the view width, computed in integers, so a 900 px
        // view gives 45 px.
        float thres = getWidth() / 20;

        // Touches inside the frame inset by the margin move it; touches within two margins of an
        // edge resize from that edge, tried in the order left, right, top, bottom.
        RectF dragRect = new RectF(mRect.getX() + thres, mRect.getY() + thres, mRect.getRight() - thres, mRect.getBottom() - thres);
        // ACTION_DOWN only clears the mode and records the position; the mode picked on the first
        // move is kept for the rest of the sequence.
        if (e.getAction() != MotionEvent.ACTION_DOWN) {
            if (mMode == Mode.Move || dragRect.contains(x, y) && mMode == null) {
                mMode = Mode.Move;

                deltaX = x - mLastX;
                deltaY = y - mLastY;

                mRect.setX(mRect.getX() + deltaX);
                mRect.setY(mRect.getY() + deltaY);
            } else if (mMode == Mode.Left || mMode == null && mRect.contains(x + thres, y) && Math.abs(mRect.getX() - x) < thres * 2) {
                mMode = Mode.Left;

                // Moving x and shrinking width by the same delta keeps the right edge in place
                // while the left edge follows the finger, before fix clamps the result.
                mRect.setX(mRect.getX() + (x - mLastX));
                mRect.setWidth(mRect.getWidth() - (x - mLastX));
            } else if (mMode == Mode.Right || mMode == null && mRect.contains(x - thres, y) && Math.abs(mRect.getRight() - x) < thres * 2) {
                mMode = Mode.Right;
                mRect.setWidth(mRect.getWidth() + (x - mLastX));
            } else if (mMode == Mode.Top || mMode == null && mRect.contains(x, y + thres) && Math.abs(mRect.getY() - y) < thres * 2) {
                mMode = Mode.Top;
                mRect.setY(mRect.getY() + (y - mLastY));
                mRect.setHeight(mRect.getHeight() - (y - mLastY));
            } else if (mMode == Mode.Bottom || mMode == null && mRect.contains(x, y - thres) && Math.abs(mRect.getBottom() - y) < thres * 2) {
                mMode = Mode.Bottom;
                mRect.setHeight(mRect.getHeight() + (y - mLastY));
            }
        } else {
            mMode = null;
        }

        mLastX = x;
        mLastY = y;

        invalidate();

        return true;
    }

    private float getFingerSpacing(MotionEvent event) {
        // With one pointer the last spacing is returned, so p becomes 0 and the frame is not
        // zoomed.
        if (event.getPointerCount() == 1) {
            return mDist;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    enum Mode {
        Move,
        Left,
        Right,
        Top,
        Bottom,
        Zoom
    }

    // Coordinates and sizes are stored as fractions of the view width.
    public class CropRect implements Serializable {
        /**
         * Height and y are also divided by the view width, so the stored height-to-width ratio
         * equals the on-screen one and mAspect applies to it directly.
         */
        float width;
        float height;
        float x;
        float y;

        CropRect() {
            init();
        }

        private float getVirtualWidth() {
            return 1;
        }

        /**
         * Height of the view in width units: a 900x1200 view gives about 1.333.
         */
        private float getVirtualHeight() {
            return getRealHeight() / getRealWidth();
        }

        private float getRealWidth() {
            return CroppableImageView.this.getWidth();
        }

        private float getRealHeight() {
            return CroppableImageView.this.getHeight();
        }

        /**
         * Height is left at zero here; fix raises it to the minimum and then to width times
         * mAspect.
         */
        private void init() {
            float w = getVirtualWidth();
            float h = getVirtualHeight();
            width = w / 2;
            x = w / 3;
            y = h / 3;

            fix();
        }

        void fix() {
            // Order matters: minimum sizes come first, then the aspect lock, then caps to the
            // view, then position clamps, and last a width cut that restores the ratio if a cap
            // broke it.
            if (width < getVirtualWidth() / 10) {
                width = getVirtualWidth() / 10;
            }
            if (height < getVirtualHeight() / 10) {
                height = getVirtualHeight() / 10;
            }
            if (mAspect > 0) {
                this.height = this.width * mAspect;
            }
            if (width > getVirtualWidth()) {
                width = getVirtualWidth();
            }
            if (height > getVirtualHeight()) {
                height = getVirtualHeight();
            }
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            if (x + width > getVirtualWidth()) {
                x = getVirtualWidth() - width;
            }
            if (y + height > getVirtualHeight()) {
                y = getVirtualHeight() - height;
            }
            // Example: aspect 2, width 0.9 and a view 1.333 high give height 1.8, capped to 1.333;
            // since 0.9 * 2 exceeds 1.333, width becomes 0.667 so height is again twice the width.
            if (mAspect > 0 && width * mAspect > getVirtualHeight()) {
                width = height / mAspect;
            }
        }

        void zoomBy(float by) {
            // Scaling about the centre keeps the frame centred under the pinch; fix may then shift
            // or shrink it to stay in the view.
            float cx = x + width / 2;
            float cy = y + height / 2;

            width = width * (1 + by);
            height = height * (1 + by);

            x = cx - width / 2;
            y = cy - height / 2;

            fix();
        }

        float getX() {
            return x * getRealWidth();
        }

        void setX(float x) {
            this.x = x / getRealWidth();
            fix();
        }

        float getY() {
            return y * getRealWidth();
        }

        void setY(float y) {
            this.y = y / getRealWidth();
            fix();
        }

        /**
         * fix runs before reading so the height reflects the current aspect lock.
         */
        float getHeight() {
            fix();
            return height * getRealWidth();
        }

        void setHeight(float height) {
            this.height = height / getRealWidth();
            // With the aspect lock on, the height decides the width here, while inside fix the
            // width decides the height.
            if (mAspect > 0) {
                this.width = this.height / mAspect;
            }
            fix();
        }

        float getWidth() {
            return width * getRealWidth();
        }

        void setWidth(float width) {
            this.width = width / getRealWidth();
            fix();
        }

        float getBottom() {
            return (y + height) * getRealWidth();
        }

        float getRight() {
            return (x + width) * getRealWidth();
        }

        /**
         * Screen coordinates are converted to width units first so they compare with the stored
         * fractions.
         */
        boolean contains(float x, float y) {
            x = x / getRealWidth();
            y = y / getRealWidth();
            return x >= this.x && y >= this.y && x <= this.x + width && y <= this.y + height;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        // Stored as fractions, so the frame keeps its relative place if the view size changes
        // before restore.
        ss.rectX = mRect.x;
        ss.rectY = mRect.y;
        ss.rectW = mRect.width;
        ss.rectH = mRect.height;
        ss.aspect = mAspect;
        ss.mode = mMode;
        ss.visibility = getVisibility();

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

        mRect.x = ss.rectX;
        mRect.y = ss.rectY;
        mRect.width = ss.rectW;
        mRect.height = ss.rectH;
        mAspect = ss.aspect;
        mMode = ss.mode;
        setVisibility(ss.visibility);

        // fix clamps the restored frame against the current view size and aspect.
        mRect.fix();
    }

    static class SavedState extends BaseSavedState {
        private float rectX;
        private float rectY;
        private float rectW;
        private float rectH;
        private float aspect;
        private Mode mode;
        private int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the same order writeToParcel writes them.
            rectX = in.readFloat();
            rectY = in.readFloat();
            rectW = in.readFloat();
            rectH = in.readFloat();
            aspect = in.readFloat();
            mode = (Mode) in.readSerializable();
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(rectX);
            out.writeFloat(rectY);
            out.writeFloat(rectW);
            out.writeFloat(rectH);
            out.writeFloat(aspect);
            out.writeSerializable(mode);
            out.writeInt(visibility);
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
