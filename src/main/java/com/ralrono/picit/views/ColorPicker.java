/*
 * Splits the view's width into equal cells, one per entry of COLORS, and frames the cell whose
 * colour equals mColor. A touch turns its x into a cell index, picks that colour and runs the
 * listener, which can read the new colour through getColor.
 */
package com.ralrono.picit.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of colours drawn across the view. A touch picks the colour under the finger and runs the
 * listener.
 */
public class ColorPicker extends View {

    /**
     * The order of the array is the left-to-right order of the cells.
     */
    private static final int[] COLORS = {Color.WHITE, Color.LTGRAY, Color.BLACK, Color.RED, 0xFFFF9800,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    private Paint mPaint = new Paint();
    /**
     * A colour that is not in COLORS gets no frame.
     */
    private int mColor = Color.RED;
    private Runnable mListener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Runnable listener) {
        mListener = listener;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = (float) getWidth() / COLORS.length;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < COLORS.length; i++) {
            mPaint.setColor(COLORS[i]);
            canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), mPaint);
            // the chosen colour gets a frame
            if (COLORS[i] == mColor) {
                // The frame is drawn over the filled cell, then the style goes back to FILL for
                // the next cells.
                mPaint.setColor(Color.DKGRAY);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(getHeight() / 8f);
                canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), mPaint);
                mPaint.setStyle(Paint.Style.FILL);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example with a width of 1000: x = 250 gives 250 * 10 / 1000 = 2, BLACK; x = 1000 gives
        // 10, which is clamped to 9.
        int i = (int) (event.getX() * COLORS.length / getWidth());
        setColor(COLORS[Math.max(0, Math.min(COLORS.length - 1, i))]);
        if (mListener != null)
            mListener.run();
        // Every touch action, including moves and the lift, picks a colour and runs the listener,
        // so one drag can run it many times.
        return true;
    }
}
