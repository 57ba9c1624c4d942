/*
 * Checks SliderView's zoom window, held in the private fractions mStart and mEnd of the whole
 * timeline, by sending touches and advancing the main looper. Holding still for 3 s narrows the
 * window to 0.4 around the finger. Holding near an edge shifts it by 0.1 per hold. Lifting the
 * finger restores 0 to 1 without changing the chosen time.
 */
package com.ralrono.picit.views;

import android.view.MotionEvent;

import com.ralrono.picit.PicItTestCase;
import com.ralrono.picit.R;
import com.ralrono.picit.camera.Photos;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/** SliderView's rules: a touch maps into the window; holding zooms, holding at an edge pans. */
public class SliderViewTest extends PicItTestCase {

    private static float field(SliderView slider, String name) {
        // Reads a private float field by name through reflection.
        return ReflectionHelpers.getField(slider, name);
    }

    @Test
    public void holdingZoomsAroundTheFingerAndAtAnEdgePansThenReleaseResets() throws Exception {
        pausedWithFrames(11);
        SliderView slider = (SliderView) activity.findViewById(R.id.slider);
        Photos photos = Photos.getInstance();
        float w = slider.getWidth();
        touch(slider, MotionEvent.ACTION_DOWN, w * 0.25f, 10);
        touch(slider, MotionEvent.ACTION_MOVE, w * 0.25f, 10);
        assertEquals(photos.getTimeByPercent(0.25f), slider.getCurrentTime());
        idle(3000);
        // After 3 s the window is 0.4 wide, and the finger at 0.25 of the width still sits on 0.15
        // + 0.25 × 0.4 = 0.25 of the timeline.
        assertEquals(0.15f, field(slider, "mStart"), 0.001f);
        assertEquals(0.55f, field(slider, "mEnd"), 0.001f);
        // the time under the finger stays
        assertEquals(photos.getTimeByPercent(0.25f), slider.getCurrentTime());
        touch(slider, MotionEvent.ACTION_MOVE, w * 0.97f, 10);
        idle(3000);
        // Held at 0.97 of the width, the finger shifts the window 0.1 to the right.
        assertEquals(0.25f, field(slider, "mStart"), 0.001f);
        assertEquals(0.65f, field(slider, "mEnd"), 0.001f);
        long time = slider.getCurrentTime();
        touch(slider, MotionEvent.ACTION_UP, w * 0.97f, 10);
        // Release resets the window at once, while the time picked at the edge is kept.
        assertEquals(0f, field(slider, "mStart"), 0.001f);
        assertEquals(1f, field(slider, "mEnd"), 0.001f);
        assertEquals(time, slider.getCurrentTime());
        idle(1000);
    }

    @Test
    public void panningAtAnEdgeStopsThereAndKeepsTheWindowsWidth() throws Exception {
        pausedWithFrames(3);
        SliderView slider = (SliderView) activity.findViewById(R.id.slider);
        touch(slider, MotionEvent.ACTION_DOWN, 2, 10);
        idle(3000);
        // Holding at the left edge with the full window neither narrows nor moves it.
        assertEquals(0f, field(slider, "mStart"), 0.001f);
        assertEquals(1f, field(slider, "mEnd"), 0.001f);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.25f, 10);
        idle(3000);
        for (int hold = 0; hold < 3; hold++) {
            touch(slider, MotionEvent.ACTION_MOVE, 2, 10);
            idle(3000);
        }
        // Three holds at the left edge pan back to 0 and stop there, and the width stays 0.4.
        assertEquals(0f, field(slider, "mStart"), 0.001f);
        assertEquals(0.4f, field(slider, "mEnd"), 0.001f);
        touch(slider, MotionEvent.ACTION_UP, 2, 10);
        idle(1000);
    }
}
