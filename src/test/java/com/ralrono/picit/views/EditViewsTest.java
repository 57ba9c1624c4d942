/*
 * Tests CroppableImageView, RotateImageView and TextImageView on their own, either by adding them
 * to the activity's content or by calling them directly. The crop checks use bitmaps whose pixels
 * encode their own coordinates, so one pixel of the output, compared with the source, shows which
 * region was cut. TextImageView's private stickRotation and mSelected are reached by reflection.
 */
package com.ralrono.picit.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.ralrono.picit.Menus;
import com.ralrono.picit.PicItTestCase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The edit views' rules: the crop rectangle and its cut, the rotation crop, text snapping and selection. */
public class EditViewsTest extends PicItTestCase {

    /** The view on the activity's window, w x h. */
    private <T extends View> T laidOut(T view, int w, int h) {
        activity.addContentView(view, new android.widget.FrameLayout.LayoutParams(w, h));
        // Idling lets layout run, so the view has its size before it is used.
        idle(10);
        return view;
    }

    /** A bitmap whose pixels tell where they stand. */
    private static Bitmap positions(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bmp.setPixel(x, y, Color.rgb(x % 256, y % 256, (x / 256) * 16 + y / 256));
        return bmp;
    }

    @Test
    public void cropKeepsItsAspectAndAcceptCutsTheMatchingRegion() {
        start();
        CroppableImageView crop = laidOut(new CroppableImageView(activity), 300, 400);
        // The argument is height over width, so 1.5 makes a rectangle 2 wide by 3 high.
        crop.setSize(1.5f);
        idle(10);
        Bitmap src = positions(600, 1000);
        Bitmap out = crop.stop(src);
        // the smaller bitmap/view ratio, 2, maps the rectangle (100, 133) 100 x 150, a third of
        // the width wide
        assertEquals(1.5f, (float) out.getHeight() / out.getWidth(), 0.02f);
        // The rectangle's top-left corner, (100, 133), doubles to (200, 266) in the bitmap, which
        // must be the output's first pixel.
        assertEquals(200, out.getWidth(), 1);
        assertEquals(src.getPixel(200, 266), out.getPixel(0, 0));
        // A null bitmap gives null.
        assertNull(crop.stop(null));
    }

    @Test
    public void cropRectangleStaysBetweenATenthAndTheWholeView() {
        start();
        CroppableImageView crop = laidOut(new CroppableImageView(activity), 300, 400);
        crop.setSize(-1);
        idle(10);
        // pinched far in: a tenth of the width at least
        touch2(crop, MotionEvent.ACTION_POINTER_DOWN, 50, 200, 250, 200);
        touch2(crop, MotionEvent.ACTION_MOVE, 140, 200, 160, 200);
        touch(crop, MotionEvent.ACTION_UP, 150, 200);
        // A tenth of the 300-wide view is 30, which doubles to 60 in the 600-wide bitmap.
        assertEquals(60, crop.stop(positions(600, 800)).getWidth(), 1);
        // the right edge dragged past the view: the whole width
        crop.setSize(-1);
        idle(10);
        touch(crop, MotionEvent.ACTION_DOWN, 200, 200);
        touch(crop, MotionEvent.ACTION_MOVE, 199, 200);
        touch(crop, MotionEvent.ACTION_MOVE, 1000, 200);
        touch(crop, MotionEvent.ACTION_UP, 1000, 200);
        // The whole 300 px width maps to all 600 bitmap pixels.
        assertEquals(600, crop.stop(positions(600, 800)).getWidth());
    }

    @Test
    public void rotationCropIsTheLargestUprightRectangleInsideTheTurnedImage() {
        start();
        RotateImageView rotate = new RotateImageView(activity);
        float[] angles = {0, 45, 90, 135, 180, 270};
        // For a 200 x 100 image: 200 wide upright or at a half turn, 100 at quarter turns, 94 at
        // 45 and 135; the height is always half the width.
        int[] widths = {200, 94, 100, 94, 200, 100};
        for (int i = 0; i < angles.length; i++) {
            rotate.start(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
            rotate.setRotation(angles[i]);
            Bitmap out = rotate.stop();
            assertEquals("at " + angles[i], widths[i], out.getWidth());
            assertEquals(widths[i] / 2, out.getHeight());
        }
    }

    @Test
    public void textTurnsSnapToQuarterTurnsWithin15Degrees() {
        // Angles within 15 degrees of a quarter turn snap to it: -10 gives 360, 100 gives 90 and
        // 265 gives 270, while 47 and 200 stay.
        float[][] cases = {{-10, 360}, {100, 90}, {47, 47}, {200, 200}, {265, 270}};
        for (float[] c : cases)
            assertEquals(c[1], (float) ReflectionHelpers.callStaticMethod(TextImageView.class, "stickRotation",
                    ClassParameter.from(float.class, c[0])), 0.001f);
    }

    @Test
    public void aTapSelectsTextAnEmptyTapClearsAndASecondTapEdits() {
        start();
        TextImageView text = laidOut(new TextImageView(activity), 300, 400);
        text.start();
        text.setTypeface(new Menus.FontItem("DejaVuSans"));
        // A tap near the corner hits no text, so nothing is selected; a tap at the centre selects
        // the text.
        tap(text, 20, 380);
        assertNull(ReflectionHelpers.getField(text, "mSelected"));
        tap(text, 150, 200);
        assertNotNull(ReflectionHelpers.getField(text, "mSelected"));
        idle(10);
        assertNull(activity.getFragmentManager().findFragmentByTag("titleDialog"));
        // A second tap on the selected text opens the dialog tagged titleDialog.
        tap(text, 150, 200);
        idle(10);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("titleDialog"));
        // inactive, the view takes no touches
        text.stop();
        assertTrue(!text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 200, 0)));
    }
}
