/*
 * Lets the user straighten a bitmap by dragging sideways, then renders the straightened crop as a
 * new bitmap. start stores the bitmap, resets the angle and shows the view. Touches turn
 * horizontal travel into degrees through setRotation, and each change redraws a preview: the image
 * is fitted to the view, rotated, enlarged until no empty corners show, and overlaid with a thirds
 * grid. stop hides the view and redraws that crop at the bitmap's own resolution. onDraw and stop
 * both use getRotationZoomFactor, so the preview and the result match. The bitmap, angle, rotating
 * flag and visibility survive state saves.
 */
package com.ralrono.picit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrono.picit.App;
import com.ralrono.picit.MainActivity;

public class RotateImageView extends View
{

    /**
     * Angle in degrees used by onDraw and stop; setRotation stores any value as given, and
     * getRotation folds it into 0..360.
     */
    private float    mRotation;
    private boolean  mRotating;
    /**
     * Source bitmap from start; stop reads it without a null check, so start must come first.
     */
    private Bitmap   mBmp;

    public RotateImageView(Context context)
    {
        this(context, null);
    }

    public RotateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public boolean started()
    {
        return mRotating;
    }

    /**
     * Renders at the bitmap's own pixel size, shrunk by the zoom factor, so a 200x100 bitmap at 90
     * degrees gives 100x50. The source is drawn centered on a canvas rotated about its middle, so
     * only the rotated image's interior lands in the output.
     */
    public Bitmap stop()
    {
        mRotating = false;
        setVisibility(View.GONE);
        int w = mBmp.getWidth();
        int h = mBmp.getHeight();
        double f = getRotationZoomFactor(w, h, mRotation);
        Bitmap result = Bitmap.createBitmap((int) (w * f),
                (int) (h * f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.rotate(mRotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.drawBitmap(mBmp, (canvas.getWidth() - mBmp.getWidth()) / 2,
                (canvas.getHeight() - mBmp.getHeight()) / 2, null);
        return result;
    }

    /**
     * Each session starts unrotated; requestLayout and invalidate make the newly visible view
     * measure and draw with the new bitmap.
     */
    public void start(Bitmap bmp)
    {
        mRotation = 0;
        setVisibility(View.VISIBLE);
        mRotating = true;
        mBmp = bmp;
        requestLayout();
        invalidate();
    }

    /**
     * Normalizes the field itself, not just the returned value, so later drawing also sees the
     * folded angle; -30 becomes 330, and 360 stays 360.
     */
    @Override
    public float getRotation()
    {
        while (mRotation < 0)
        {
            mRotation += 360;
        }
        while (mRotation > 360)
        {
            mRotation -= 360;
        }
        return mRotation;
    }

    @Override
    public void setRotation(float rot)
    {
        mRotation = rot;
        invalidate();
    }

    /**
     * Draws in three frames: the bitmap fitted inside the view and clipped to that rectangle, then
     * enlarged by 1/f so the rotated image covers the rectangle, then the grid in the plain fitted
     * frame.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mBmp != null)
        {
            int w = canvas.getWidth(), h = canvas.getHeight();
            int bw = mBmp.getWidth(), bh = mBmp.getHeight();
            float scaleX = (float) w / bw, scaleY = (float) h / bh;
            float scale = Math.min(scaleX, scaleY);
            // Fitted size: a 2000x1000 bitmap in a 1000x800 view gives scale 0.5 and 1000x500,
            // centered with 150 px above and below.
            int nw = (int) (bw * scale), nh = (int) (bh * scale);
            canvas.clipRect(w / 2 - nw / 2, h / 2 - nh / 2, w / 2 + nw / 2, h
                    / 2 + nh / 2);
            canvas.translate(w / 2 - nw / 2, h / 2 - nh / 2);
            w = nw;
            h = nh;

            // f depends on the fitted rectangle's aspect ratio, which matches the bitmap's up to
            // int rounding, so the preview crop agrees with what stop produces.
            double f = getRotationZoomFactor(w, h, mRotation);
            canvas.scale(1 / (float) f * scale, 1 / (float) f * scale, w / 2, h / 2);

            // Rotates the bitmap about its own center, then moves that center onto the fitted
            // rectangle's center, the same point the scale above pivots on.
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotation, mBmp.getWidth() / 2,
                    mBmp.getHeight() / 2);
            matrix.postTranslate((w - mBmp.getWidth()) / 2,
                    (h - mBmp.getHeight()) / 2);
            canvas.drawBitmap(mBmp, matrix, null);

            // This rotation, the inverse scale and the opposite rotation below cancel out, because
            // a uniform scale commutes with a rotation about the same point; the grid ends up in
            // the fitted rectangle's frame.
            canvas.rotate(mRotation, w / 2, h / 2);
            Paint p = new Paint();
            p.setStrokeWidth(App.dipToPx(1));
            p.setColor(Color.WHITE);

            // grid lines stay axis-aligned over the rotated image
            canvas.scale((float) f / scale, (float) f / scale, w / 2, h / 2);
            canvas.rotate(-mRotation, w / 2, h / 2);
            // Lines run from -w to 2w or from -h to 2h so they cross the whole rectangle; the clip
            // set above trims them.
            canvas.drawLine(w / 3, -h, w / 3, h * 2, p);
            canvas.drawLine(2 * w / 3, -h, 2 * w / 3, h * 2, p);
            canvas.drawLine(-w, h / 3, w * 2, h / 3, p);
            canvas.drawLine(-w, 2 * h / 3, w * 2, 2 * h / 3, p);

        }
    }

    /**
     * Returns the factor by which a w x h image must shrink so that a rectangle with the same
     * aspect ratio fits inside it after rotating. Angles fold into 0..90 by symmetry: 135, 225 and
     * 315 all become 45. Input is expected in 0..360.
     */
    private static double getRotationZoomFactor(int w, int h, double rotation)
    {

        if (rotation > 90 && rotation <= 180)
        {
            rotation = 90 - (rotation - 90);
        }
        else if (rotation > 180 && rotation <= 270)
        {
            rotation = rotation - 180;
        }
        else if (rotation > 270)
        {
            rotation = 90 - (rotation - 270);
        }
        double rot = Math.toRadians(rotation);
        // h1 and h2 are two candidate crop heights, and the smaller one wins. At 0 degrees both
        // equal h, giving 1. With w=200 and h=100 at 90 degrees, h1=50 and h2=200, giving 0.5.
        double h1 = (h * h) / (w * Math.sin(rot) + h * Math.cos(rot));
        double h2 = (h * w) / (w * Math.cos(rot) + h * Math.sin(rot));
        double nh = Math.min(h1, h2);
        return (nh / h);
    }

    private float mLastX;

    /**
     * Consumes every touch here, so onTouchEvent is never reached. Each pixel of horizontal travel
     * turns the image by 1/20 degree, so a 200 px drag to the right adds 10. ACTION_DOWN only
     * records X, so the first move is measured from the touch point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        float move = event.getRawX() - mLastX;
        mLastX = event.getRawX();
        if (event.getAction() != MotionEvent.ACTION_DOWN)
        {
            setRotation(getRotation() + move / 20);
        }
        // Shows the angle rounded to one decimal on every event, including the first touch.
        MainActivity.fromContext(getContext()).makeToast("Rotation: "
                + Math.round(getRotation() * 10.0) / 10.0 + "\u00b0");
        return true;
    }

    @Override
   public Parcelable onSaveInstanceState() {
       Parcelable superState = super.onSaveInstanceState();
       SavedState ss = new SavedState(superState);

       // The bitmap stays out of the parcel: it comes back only when the state is restored in the
       // same process, as on rotation.
       ss.bmp = mBmp;
       ss.rotating = mRotating;
       ss.rotation = mRotation;
       ss.visibility = getVisibility();
       return ss;
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) {
       if(!(state instanceof SavedState)) {
           super.onRestoreInstanceState(state);
           return;
       }

       SavedState ss = (SavedState)state;
       super.onRestoreInstanceState(ss.getSuperState());

       // bmp is null when the state was rebuilt from a parcel, because the Parcel constructor
       // never sets it.
       mBmp = ss.bmp;
       mRotating = ss.rotating;
       mRotation = ss.rotation;
       setVisibility(ss.visibility);
   }

   /**
    * Parcel layout is rotating as 0 or 1, then rotation, then visibility; the Parcel constructor
    * must read fields in the same order that writeToParcel writes them.
    */
   static class SavedState extends BaseSavedState {
       private Bitmap bmp;
       private boolean rotating;
       private float rotation;
       private int visibility;

       SavedState(Parcelable superState) {
           super(superState);
       }

       private SavedState(Parcel in) {
           super(in);
           rotating = in.readInt() == 1;
           rotation = in.readFloat();
           visibility = in.readInt();
       }

       @Override
       public void writeToParcel(Parcel out, int flags) {
           super.writeToParcel(out, flags);
           out.writeInt(rotating ? 1 : 0);
           out.writeFloat(rotation);
           out.writeInt(visibility);
       }



       public static final Parcelable.Creator<SavedState> CREATOR
               = new Parcelable.Creator<SavedState>() {
           @Override
           public SavedState createFromParcel(Parcel in) {
               return new SavedState(in);
           }

           @Override
           public SavedState[] newArray(int size) {
               return new SavedState[size];
           }
       };
   }
}
