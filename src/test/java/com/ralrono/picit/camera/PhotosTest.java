/*
 * Exercises the Photos singleton directly. Frames are added with a capture time, facing, size and
 * rotation. The tests read back duration, captured time, times by index and by percent, FPS, and
 * the EXIF orientation of the JPEG at pics/<time>.jpg in the external cache. Adding works in the
 * background, so the add helper waits for the size to grow before adding the next frame, which
 * keeps the frames in order.
 */
package com.ralrono.picit.camera;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.ralrono.picit.PicItTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Photos' rules: duration and captured time, the 60 s window, time by percent, FPS, EXIF. */
public class PhotosTest extends PicItTestCase {

    private Photos photos;
    private long now;

    @Before
    public void photos() {
        photos = Photos.getInstance();
        // Set 50 s back, so a frame at now + 60500 is only about 10 s ahead of the clock.
        now = System.currentTimeMillis() - 50000;
    }

    /** Frames at the given offsets from now, taken one after the other. */
    private void add(boolean front, int rotation, long... offsets) throws InterruptedException {
        for (long offset : offsets) {
            // The expected size is taken before the add, so the wait ends once this frame is
            // stored.
            int kept = photos.size() + 1;
            photos.add(frame(64, 48, (int) offset), now + offset, front, 64, 48, rotation);
            waitFor(() -> photos.size() >= kept);
        }
    }

    @Test
    public void durationAndCapturedTimeLeaveOutPausesOf2sOrMore() throws Exception {
        // The gaps are 100, 3900 and 100; the 3900 ms pause is left out, so the duration is 200,
        // +4000 has captured time 100, and +4100 has 200.
        add(false, 90, 0, 100, 4000, 4100);
        assertEquals(200, photos.getDuration());
        assertEquals(100, photos.getCapturedTimeOf(now + 4000));
        assertEquals(200, photos.getCapturedTimeOf(now + 4100));
        // A time that matches no frame is expected to give the full duration.
        assertEquals(200, photos.getCapturedTimeOf(12345));
    }

    @Test
    public void keepsTheLastMinuteOnly() throws Exception {
        add(false, 90, 0, 1000);
        File first = new File(path(now));
        assertTrue(first.exists());
        // +60500 is more than 60 s after the frame at +0, so that frame's file is deleted and the
        // frames at +1000 and +60500 remain.
        photos.add(frame(64, 48, 0), now + 60500, false, 64, 48, 90);
        waitFor(() -> photos.getTimeAt(0) == now + 1000 && !first.exists());
        assertEquals(2, photos.size());
        assertEquals(now + 60500, photos.getTimeAt(1));
        // a frame that waited longer than a minute is dropped
        photos.add(frame(64, 48, 0), System.currentTimeMillis() - 61000, false, 64, 48, 90);
        // Half a second lets the background add finish before checking that the frame was not
        // kept.
        Thread.sleep(500);
        assertEquals(2, photos.size());
    }

    @Test
    public void aSmallFrameThatFinishesFirstIsStillListedAfterTheLargeOneBeforeIt() throws Exception {
        // The large frame is added first and takes longer to process; the list must still be in
        // capture-time order.
        photos.add(frame(2000, 1500, 0), now, false, 2000, 1500, 90);
        photos.add(frame(16, 12, 0), now + 10, false, 16, 12, 90);
        waitFor(() -> photos.size() == 2);
        assertEquals(now, photos.getTimeAt(0));
        assertEquals(now + 10, photos.getTimeAt(1));
        assertEquals(10, photos.getDuration());
    }

    @Test
    public void timeByPercentStaysOnTheFrames() throws Exception {
        // With no frames, time by percent returns 0.
        assertEquals(0, photos.getTimeByPercent(0.5f));
        add(false, 90, 0, 10, 20, 30, 40);
        assertEquals(now, photos.getTimeByPercent(-0.2f));
        // Five frames at 0 to 40: 0.5 lands on index 2, +20, and values below 0 clamp to the first
        // frame.
        assertEquals(now + 20, photos.getTimeByPercent(0.5f));
        assertEquals(now + 40, photos.getTimeByPercent(1f));
        // a finger past the slider's end gets the last frame
        assertEquals(now + 40, photos.getTimeByPercent(1.3f));
        // An index past the end, 9 of 5, is expected to give the first frame's time.
        assertEquals(now, photos.getTimeAt(9));
    }

    @Test
    public void fpsNeeds15FramesAndMeasuresTheLastTen() throws Exception {
        // Fourteen frames 50 ms apart give no FPS yet; the fifteenth gives 20, the rate for frames
        // 50 ms apart.
        for (int i = 0; i < 14; i++)
            add(false, 90, i * 50L);
        assertEquals(0, photos.getFPS());
        add(false, 90, 14 * 50L);
        assertEquals(20, photos.getFPS());
    }

    @Test
    public void exifOrientationFollowsRotationAndFacing() throws Exception {
        // Back-facing 180 maps to ROTATE_180; front-facing 90 maps to ROTATE_270, and 450 behaves
        // as 90.
        add(false, 180, 0);
        add(true, 90, 10);
        add(true, 450, 20);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, orientation(now));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(now + 10));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(now + 20));
        // A 64 x 48 frame marked with a quarter turn comes back 48 wide and 64 high.
        Bitmap upright = photos.getBitmap(now + 10);
        assertEquals(48, upright.getWidth());
        assertEquals(64, upright.getHeight());
    }

    /**
     * The path where each frame's JPEG is read back, keyed by its capture time.
     */
    private static String path(long time) {
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "pics/" + time + ".jpg").getPath();
    }

    private int orientation(long time) throws Exception {
        return new ExifInterface(path(time)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }
}
