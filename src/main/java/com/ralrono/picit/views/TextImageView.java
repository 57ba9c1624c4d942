/*
 * Draws a list of movable, rotatable text labels over an image and lets the user edit them by
 * touch while the view is active. Each Text stores its position in units where the view's centre
 * is 0 and its edges are ±1, its size relative to the canvas width, and its rotation in degrees.
 * Because of this, draw can render the same layout on screen or onto a bitmap of any size through
 * getBitmapWithText. onTouchEvent turns taps into selection, deletion through the cancel icon, or
 * an edit dialog; one-finger drags into moves; and two-finger gestures into rotation and scaling.
 * It relies on the cancel icon position that the last draw stored. setTypeface adds a label when
 * none is selected, and the saved state keeps the list with the selection stored as an index.
 */
package com.ralrono.picit.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrono.picit.App;
import com.ralrono.picit.Menus;
import com.ralrono.picit.R;
import com.ralrono.picit.dialogs.TitleDialog;

import java.io.Serializable;
import java.util.ArrayList;

public class TextImageView extends View {
    /**
     * A single label: x and y run from -1 to 1 across the view with 0 at its centre, size is
     * multiplied by a hundredth of the canvas width, and rot is in degrees. Serializable so the
     * list can be written into the saved state's parcel.
     */
    public static class Text implements Serializable {
        public String text;
        public int color;
        Menus.FontItem tf;
        float x;
        float y;
        float size = 15f;
        float rot;

        Text(String text, float x, float y, float rot, int color, Menus.FontItem tf) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.rot = rot;
            this.color = color;
            this.tf = tf;
        }

        /**
         * Builds an unrotated hit box in the same units from a rough glyph estimate: height is
         * size/50 and each character is 0.7 of that wide. With size 15 and "Text", h is 0.3 and w
         * is 0.84, giving left x-0.42, right x+0.42, top y-0.3 and bottom y+0.15, so the box
         * reaches further above the point than below it, matching text drawn on its baseline.
         */
        public RotatedRect getRect() {
            float h = size / 50f;
            float w = h * 0.7f * text.length();
            return new RotatedRect(x - w / 2, y - h, w / 2 + x, h / 2 + y);
        }

        class RotatedRect extends RectF {
            public RotatedRect(float left, float top, float right, float bottom) {
                super(left, top, right, bottom);
            }

            private float mWidth, mHeight;

            /**
             * Must be called before contains, which divides by mWidth/mHeight; left at zero, that
             * ratio is NaN and no point matches.
             */
            public void setWH(int width, int height) {
                mWidth = width;
                mHeight = height;
            }

            // Rotates the point back by the text's rotation (aspect-corrected) before testing
            @Override
            public boolean contains(float X, float Y) {
                float cx = left + width() / 2;
                float cy = top + height() / 2;
                float vx = X - cx;
                // Divides by the width/height aspect so that a rotation in normalised units
                // matches the rotation seen on the non-square screen, and scales back after it.
                float vy = (Y - cy) / (mWidth / mHeight);
                float len = (float) Math.sqrt(vx * vx + vy * vy);
                // atan2 takes x first here, so the angle is measured from the y axis, which is why
                // sin rebuilds X and cos rebuilds Y below.
                float a = (float) Math.atan2(vx, vy);
                // Adding the text's rotation turns the point into the box's unrotated frame, so
                // the plain RectF test can be used.
                a += Math.toRadians(rot);
                float sin = (float) Math.sin(a);
                float cos = (float) Math.cos(a);
                X = len * sin;
                Y = len * cos * (mWidth / mHeight);
                X += cx;
                Y += cy;
                return super.contains(X, Y);
            }
        }
    }

    /**
     * Redraws whichever instance was constructed last, because each constructor overwrites it;
     * lets other code trigger invalidate after changing a Text.
     */
    public static Runnable sCallback;
    private ArrayList<Text> mTexts = new ArrayList<>();
    private Paint mTextPaint = new Paint();
    private Paint mSelectPaint = new Paint();
    private Text mSelected = null;
    /**
     * mX and mY hold the last single-finger position in normalised units. mDist and mAngle hold
     * the finger spacing in pixels and the angle in radians from the previous two-finger event.
     * mCancelX and mCancelY hold the cancel icon's centre in view pixels as last drawn, or -1 when
     * it was not drawn.
     */
    private float mX, mY, mDist, mCancelX, mCancelY;
    private double mAngle;
    private Menus.FontItem mTypeface = null;
    private Drawable mCancel;
    /**
     * Gates all touch handling and the selection frame.
     */
    private boolean mActive = false;
    /**
     * Stays true from ACTION_DOWN until the finger moves more than 0.1 units or a second finger
     * lands; only then does ACTION_UP count as a tap.
     */
    private boolean mIsClick = true;

    public boolean containsText() {
        return !mTexts.isEmpty();
    }

    public TextImageView(Context context) {
        this(context, null);
    }

    public TextImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Centre alignment makes drawText at 0 put the text's middle on its x point, which the hit
        // box and selection frame assume.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mCancel = context.getResources().getDrawable(R.drawable.ic_action_cancel);
        sCallback = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
    }

    /**
     * Applies the font to the selected text. With nothing selected, it first adds a red "Text"
     * label at the centre and selects it, so picking a font is also how a new label is created.
     */
    public void setTypeface(Menus.FontItem tf) {
        mTypeface = tf;
        if (mSelected == null) {
            mSelected = new Text("Text", 0, 0, 0, Color.RED, mTypeface);
            mTexts.add(mSelected);
        }
        mSelected.tf = tf;
        invalidate();
    }

    public boolean isActive() {
        return mActive;
    }

    public void start() {
        mActive = true;
        invalidate();
    }

    /**
     * Drops every label and the selection, but unlike stop it leaves mActive unchanged.
     */
    public void reset() {
        mTexts.clear();
        mSelected = null;
        invalidate();
    }

    public void stop() {
        mActive = false;
        mSelected = null;
        invalidate();
    }

    /**
     * Positions and sizes are relative to the canvas, so draw lays the labels out to the bitmap's
     * own size, matching the on-screen layout. If the view is active with a selection, the frame
     * and cancel icon are drawn into the result as well.
     */
    public Bitmap getBitmapWithText(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(bmp, 0, 0, mTextPaint);
        draw(canvas);
        return targetBitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        // Reset so that when no selected text is drawn, the tap test does not use a stale icon
        // position.
        mCancelX = -1;
        mCancelY = -1;
        // Moves the origin to the centre. Each text translates and rotates from there and undoes
        // both at the end of its loop turn, and the last line undoes the centring, so the canvas
        // is left as it came.
        canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
        for (Text text : mTexts) {
            mTextPaint.setColor(text.color);
            if (text.tf != null) {
                mTextPaint.setTypeface(text.tf.getTypeface());
            }
            // getWidth()/100 is integer division done before the multiply: on a 1080 pixel canvas,
            // a size of 15 gives 10 * 15 = 150 pixels.
            mTextPaint.setTextSize(canvas.getWidth() / 100 * text.size);
            // Draws the snapped angle, so within 15 degrees of a right angle the label shows
            // square while the stored rot still follows the fingers.
            float rot = stickRotation(text.rot);
            float tX = text.x * (canvas.getWidth() / 2);
            float tY = text.y * (canvas.getHeight() / 2);
            canvas.translate(tX, tY);
            canvas.rotate(rot, 0, 0);
            canvas.drawText(text.text, 0, 0, mTextPaint);
            if (mSelected == text && mActive) {
                float w = mTextPaint.measureText(text.text, 0, text.text.length());
                float h = mTextPaint.getTextSize();
                // Offset a shifts the frame up by a third of the text size, because drawText's y
                // is the baseline and glyphs lie mostly above it. With a text size of 150, a is 50
                // and the scaled height is 225, so the frame spans -162.5 to 62.5.
                float a = h / 3f;
                w *= 1.5f;
                h *= 1.5f;
                canvas.drawRect(-w / 2, -h / 2 - a, w / 2, h / 2 - a, mSelectPaint);
                mTextPaint.setColor(Color.RED);
                final int MARGIN = 60;
                // The icon radius is the largest of a sixtieth of either display side and the
                // label's size value; on a 1080 by 1920 display with size 15, that is max(32, 18,
                // 15) = 32 pixels.
                float s = Math.max(Math.max(
                        App.getDisplayMetrics().heightPixels / MARGIN,
                        App.getDisplayMetrics().widthPixels / MARGIN),
                        mSelected.size);
                canvas.drawCircle(w / 2, -h / 2 - a, s, mTextPaint);
                mTextPaint.setTypeface(Typeface.DEFAULT);
                mTextPaint.setTextSize(w / 10f);
                mTextPaint.setColor(Color.WHITE);
                mCancel.setBounds((int) (w / 2 - s), (int) (-h / 2 - a - s), (int) (w / 2 + s),
                        (int) (-h / 2 - a + s));
                mCancel.draw(canvas);
                // remember where the cancel button ended up in view coordinates
                float[] dst = new float[2];
                // Point mapping applies the canvas steps in reverse: rotate about the text origin,
                // then shift by the centre and the text offset. This gives the icon's centre in
                // view pixels, ready to compare with raw touch coordinates.
                Matrix m = new Matrix();
                m.postRotate(rot);
                m.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
                m.postTranslate(tX, tY);
                m.mapPoints(dst, new float[]{w / 2, -h / 2 - a});
                mCancelX = dst[0];
                mCancelY = dst[1];
            }
            canvas.rotate(-rot, 0, 0);
            canvas.translate(-tX, -tY);
        }
        canvas.translate(-canvas.getWidth() / 2, -canvas.getHeight() / 2);
    }

    /**
     * Adds 360 until the angle is not negative, then snaps anything within 15 degrees of 0, 90,
     * 180, 270 or 360 onto it; other angles pass unchanged. For example, -10 becomes 350 and then
     * 360, 100 becomes 90, and 50 stays 50.
     */
    private static float stickRotation(float rot) {
        while (rot < 0) {
            rot += 360;
        }
        final int SNAP = 15;
        if (Math.abs(rot - 0) < SNAP) {
            rot = 0;
        } else if (Math.abs(rot - 90) < SNAP) {
            rot = 90;
        } else if (Math.abs(rot - 180) < SNAP) {
            rot = 180;
        } else if (Math.abs(rot - 270) < SNAP) {
            rot = 270;
        } else if (Math.abs(rot - 360) < SNAP) {
            rot = 360;
        }
        return rot;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = true;
        if (!mActive) {
            res = false;
        } else {
            // Converts the touch into Text units: on a 1080 pixel wide view, a touch at x 810
            // gives (810 - 540) / 540 = 0.5.
            float x = (ev.getX() - getWidth() / 2) / (getWidth() / 2);
            float y = (ev.getY() - getHeight() / 2) / (getHeight() / 2);
            if (ev.getPointerCount() > 1) {
                mIsClick = false;
                if (mSelected == null) {
                    res = false;
                } else {
                    float dist = getFingerSpacing(ev);
                    double angle = getAngleBetween(ev);
                    // Only ACTION_MOVE applies changes; other actions, such as a second finger
                    // going down, just record the baseline stored below. If the spacing grows from
                    // 200 to 300 pixels, size 15 becomes 22.5, clamped to the range 5 to 80.
                    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        mSelected.rot += Math.toDegrees(mAngle - angle);
                        mSelected.size *= (dist / mDist);
                        mSelected.size = Math.max(mSelected.size, 5f);
                        mSelected.size = Math.min(mSelected.size, 80f);
                        invalidate();
                    }
                    // Stored on every multi-pointer event, so each move applies only the change
                    // since the previous event.
                    mDist = dist;
                    mAngle = angle;
                }
            } else {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsClick = true;
                        mX = x;
                        mY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mSelected != null) {
                            // Snaps the stored angle when the finger lifts, so the kept value
                            // matches what draw showed.
                            mSelected.rot = stickRotation(mSelected.rot);
                        }
                        if (mIsClick) {
                            final int MARGIN = 15;
                            // Tap tolerance around the icon centre is a fifteenth of the longer
                            // display side, for example max(1920, 1080) / 15 = 128 pixels,
                            // compared against raw pixel coordinates.
                            float s = Math.max(App.getDisplayMetrics().heightPixels / MARGIN,
                                    App.getDisplayMetrics().widthPixels / MARGIN);
                            if (Math.abs(ev.getX() - mCancelX) < s
                                    && Math.abs(ev.getY() - mCancelY) < s) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // mSelected is read when Yes is pressed, not when
                                                // the dialog opened.
                                                mTexts.remove(mSelected);
                                                mSelected = null;
                                                invalidate();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                };
                                new AlertDialog.Builder(getContext()).setMessage(R.string.deleteQuest)
                                        .setPositiveButton(R.string.yes, dialogClickListener)
                                        .setNegativeButton(R.string.no, dialogClickListener).show();
                                // Returns before the hit test, so the same tap does not also
                                // change the selection.
                                return true;
                            }
                            Text sel = null;
                            // The hit test runs in list order and stops at the first match, while
                            // draw paints later texts on top.
                            for (Text text : mTexts) {
                                Text.RotatedRect r = text.getRect();
                                r.setWH(getWidth(), getHeight());
                                if (r.contains(x, y)) {
                                    sel = text;
                                    break;
                                }
                            }
                            // Tapping the already selected text opens the edit dialog for its text
                            // and colour; tapping empty space leaves sel null and clears the
                            // selection.
                            if (sel == mSelected && sel != null) {
                                TitleDialog.newInstance(mSelected, mSelected.text, mSelected.color)
                                        .show(((Activity) getContext()).getFragmentManager(), "titleDialog");
                            }
                            mSelected = sel;
                            invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // More than 0.1 units of travel on either axis from the recorded point
                        // ends the tap.
                        if (!(Math.abs(mX - x) <= .1 && Math.abs(mY - y) <= .1)) {
                            mIsClick = false;
                        }
                        if (mSelected != null && !mIsClick) {
                            float dx = Math.abs(x - mSelected.x);
                            float dy = Math.abs(y - mSelected.y);
                            // Moves only while the finger is within 0.3 units of the text's centre
                            // on both axes, so a drag that starts far from the selection does not
                            // pull it.
                            if (dx <= .3f && dy <= .3f) {
                                mSelected.x -= mX - x;
                                mSelected.y -= mY - y;
                                invalidate();
                            }
                            // mX and mY advance only while a selection is dragged; otherwise they
                            // keep the ACTION_DOWN point for the tap check above.
                            mX = x;
                            mY = y;
                        }
                        break;
                }
            }
        }
        return res;
    }

    /**
     * Distance in pixels between the first two pointers; onTouchEvent calls it only with two or
     * more pointers down.
     */
    private float getFingerSpacing(MotionEvent event) {
        float res;
        if (event.getPointerCount() == 1) {
            res = mDist;
        } else {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            res = (float) Math.sqrt(x * x + y * y);
        }
        return res;
    }

    private double getAngleBetween(MotionEvent event) {
        double res;
        if (event.getPointerCount() == 1) {
            res = mDist;
        } else {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            // Passing the x difference first gives the pointers' direction in radians measured
            // from the y axis, the same convention RotatedRect.contains uses.
            res = Math.atan2(x, y);
        }
        return res;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Hands over the live list; it is flattened when the framework calls writeToParcel.
        ss.texts = mTexts;
        ss.selected = mSelected;
        ss.typeface = mTypeface;
        ss.active = mActive;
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
        // The restored selection is an element of the restored list, so the identity check in draw
        // still finds it.
        mTexts = ss.texts;
        mSelected = ss.selected;
        mTypeface = ss.typeface;
        mActive = ss.active;
    }

    /**
     * The constructor must read in the same order writeToParcel writes: super state, list,
     * selected index, typeface, active flag.
     */
    static class SavedState extends BaseSavedState {
        private ArrayList<Text> texts = new ArrayList<>();
        private Text selected = null;
        private Menus.FontItem typeface = null;
        private boolean active = false;

        private SavedState(Parcel in) {
            super(in);
            // Text is Serializable, so writeList stored each item that way, and the items come
            // back here as new objects.
            texts = in.readArrayList(Text.class.getClassLoader());
            // The selection is kept as its place in the list, so it stays one of the texts.
            int index = in.readInt();
            selected = index < 0 ? null : texts.get(index);
            typeface = (Menus.FontItem) in.readSerializable();
            active = in.readInt() == 1;
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeList(texts);
            // indexOf gives -1 for a null or unlisted selection, which is read back as no
            // selection.
            out.writeInt(texts.indexOf(selected));
            out.writeSerializable(typeface);
            out.writeInt(active ? 1 : 0);
        }

        /**
         * The framework uses this to rebuild the state from a parcel through the private
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
