/*
 * Checks the camera's rules through CameraBase.get(false) and the Robolectric Camera returned by
 * createSurface. Private members findBestFPSRange, mParams, mPending, mInstance and mThis are
 * reached by reflection, so renaming them breaks these tests. Each test calls start() first so
 * that the camera exists before it is inspected.
 */
package com.ralrono.picit.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import com.ralrono.picit.Menus;
import com.ralrono.picit.PicItTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** CameraLegacy's rules: preview size, FPS range, focus box, zoom bounds, early flash, pending limit. */
public class CameraLegacyTest extends PicItTestCase {

    @Test
    public void previewSizeIsTheLargestNearTheScreenRatioElseTheFirst() {
        start();
        // With the default screen qualifiers the chosen preview width is 640.
        assertEquals(640, createSurface().getParameters().getPreviewSize().width);
        controller.destroy();
        // The singleton and the application reference are reset so that the next start builds a
        // fresh camera for the new screen.
        ReflectionHelpers.setStaticField(CameraBase.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.ralrono.picit.App.class, "mThis", RuntimeEnvironment.getApplication());
        RuntimeEnvironment.setQualifiers("w320dp-h700dp");
        // mMetrics is cleared so that the application does not keep display metrics from the old
        // qualifiers.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "mMetrics", null);
        start();
        // On a narrow, tall screen a 320-wide preview is expected instead.
        assertEquals(320, createSurface().getParameters().getPreviewSize().width);
    }

    @Test
    public void bestFpsRangeHasTheLargestSumTiesToTheEarlier() {
        start();
        Camera.Parameters params = createSurface().getParameters();
        // Sums: 37000, 45000, 45000 and 20000; the tie between the second and third ranges goes to
        // the earlier one, (15000, 30000).
        params.set("preview-fps-range-values", "(7000,30000),(15000,30000),(30000,15000),(10000,10000)");
        int[] best = ReflectionHelpers.callInstanceMethod(CameraBase.get(false), "findBestFPSRange",
                ClassParameter.from(Camera.Parameters.class, params));
        assertArrayEquals(new int[]{15000, 30000}, best);
    }

    @Test
    public void aFocusBoxCrossingTheEdgeLeavesTheAreas() {
        start();
        Camera camera = createSurface();
        CameraBase.get(false).onFocusAreaChange(0.5f, -0.5f);
        // A touch at (0.5, -0.5) gives a 300-wide box centred at (500, -500) in the camera's area
        // coordinates.
        assertEquals(new Rect(350, -650, 650, -350), camera.getParameters().getFocusAreas().get(0).rect);
        CameraBase.get(false).onFocusAreaChange(0.9f, 0);
        // At x 0.9 a box of the same size would pass the edge, so the earlier area is expected to
        // stay unchanged.
        assertEquals(new Rect(350, -650, 650, -350), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void zoomStaysWithinItsBoundsAndNeedsSupport() {
        start();
        Camera camera = createSurface();
        CameraBase cameraBase = CameraBase.get(false);
        cameraBase.zoomIn();
        // Without zoom support, zoomIn has no effect.
        assertEquals(0, camera.getParameters().getZoom());
        Camera.Parameters params = ReflectionHelpers.getField(cameraBase, "mParams");
        // Zoom support is turned on in the cached parameters: three steps in stop at max-zoom 2,
        // and three steps out stop at 0.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        for (int i = 0; i < 3; i++)
            cameraBase.zoomIn();
        assertEquals(2, camera.getParameters().getZoom());
        for (int i = 0; i < 3; i++)
            cameraBase.zoomOut();
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void flashAskedBeforeTheCameraOpensIsApplied() {
        start();
        // Flash is clicked before createSurface, yet the opened camera must come up in torch mode.
        click(Menus.ID.Flash);
        assertEquals("torch", createSurface().getParameters().getFlashMode());
    }

    @Test
    public void framesAreDroppedWhileMoreThanThreeWait() throws Exception {
        start();
        Camera camera = createSurface();
        Photos photos = Photos.getInstance();
        AtomicInteger pending = ReflectionHelpers.getField(photos, "mPending");
        // With 4 pending, the frame is dropped and the count stays 4; at 3 it is accepted and one
        // frame is stored.
        pending.set(4);
        shadowOf(camera).invokePreviewCallback(frame(640, 480, 0));
        assertEquals(4, photos.getPending());
        pending.set(3);
        shadowOf(camera).invokePreviewCallback(frame(640, 480, 0));
        waitFor(() -> photos.size() == 1);
    }
}
