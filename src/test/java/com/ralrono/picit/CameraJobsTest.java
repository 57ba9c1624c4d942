/*
 * Robolectric tests for the camera screen running on the legacy camera, whose shadow Camera is
 * returned by createSurface. They check the start-up views and menu, frames saved by Photos as
 * JPEGs, the flash and grid toggles, switching facing, tap focus with a retry and refocus on
 * motion, and pinch zoom. Settings are checked on the Camera's parameters, and the overlay's focus
 * colour is read through reflection.
 */
package com.ralrono.picit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrono.picit.camera.CameraBase;
import com.ralrono.picit.camera.CameraLegacy;
import com.ralrono.picit.camera.Photos;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen's jobs: start, capture, flash, grid, facing, focus, zoom. */
public class CameraJobsTest extends PicItTestCase {

    @Test
    public void startsInCameraModeWithPreviewOverlayLabelAndMenu() {
        // a display taller than the app's window, as with a status bar
        Context app = RuntimeEnvironment.getApplication();
        int window = app.getResources().getDisplayMetrics().heightPixels;
        // The display is made 100 pixels taller than the window, as with a status bar.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRealHeight(window + 100);
        start();
        assertTrue(screen() instanceof CameraFragment);
        assertTrue(preview() instanceof CameraLegacy.CameraSurfaceView);
        assertTrue(activity.findViewById(R.id.focusOverlay) instanceof CameraFragment.FocusOverlay);
        assertNotNull(((TextView) activity.findViewById(R.id.duration)).getCompoundDrawables()[0]);
        // The camera menu lists its items in this order.
        assertEquals(Arrays.asList(Menus.ID.Flash, Menus.ID.Grid, Menus.ID.Pause, Menus.ID.FrontCam, Menus.ID.QuickCapture), menuIds());
        // the app reads the full display; the resources keep the window's metrics
        assertEquals(window + 100, App.getDisplayMetrics().heightPixels);
        assertEquals(window, activity.getResources().getDisplayMetrics().heightPixels);
    }

    @Test
    public void framesAreSavedAsJpegsWithOrientationAndThumbnailAndTheLabelCounts() throws Exception {
        start();
        createSurface();
        // 30 frames give 30 photos, each saved under pics/ in the external cache directory and
        // named by its time.
        feedFrames(30, 40);
        Photos photos = Photos.getInstance();
        assertEquals(30, photos.size());
        long last = photos.getTimeAt(29);
        File jpeg = new File(activity.getExternalCacheDir(), "pics/" + last + ".jpg");
        assertTrue(jpeg.exists());
        // The frames carry a rotation of 90, which is written into the JPEG as its EXIF
        // orientation.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(jpeg.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // the 640x480 frame comes back upright, and its thumbnail is small
        Bitmap full = photos.getBitmap(last);
        // The 640x480 frame comes back rotated to 480 wide and 640 high.
        assertEquals(480, full.getWidth());
        assertEquals(640, full.getHeight());
        assertTrue(photos.getThumb(last).getWidth() <= 100);

        TextView label = (TextView) activity.findViewById(R.id.duration);
        // After 1.5 s the recording label shows between 1 and 9 seconds.
        idle(1500);
        assertTrue(label.getText().toString(), label.getText().toString().matches("00:0[1-9]"));
        // the dot blinks
        Drawable dot = label.getCompoundDrawables()[0];
        idle(500);
        // The blinking dot either appears or disappears within 500 ms.
        assertNotEquals(dot == null, label.getCompoundDrawables()[0] == null);
    }

    @Test
    public void flashTogglesTheTorchWithAToastAlsoAcrossAReopen() {
        start();
        // asked before the camera opens
        click(Menus.ID.Flash);
        assertEquals("Flash on", ShadowToast.getTextOfLatestToast());
        Camera camera = createSurface();
        assertEquals("torch", camera.getParameters().getFlashMode());
        click(Menus.ID.Flash);
        assertEquals("Flash off", ShadowToast.getTextOfLatestToast());
        assertEquals("off", camera.getParameters().getFlashMode());
        // Home and back: the surface goes and the camera opens again
        ((SurfaceHolder.Callback) preview()).surfaceDestroyed(preview().getHolder());
        assertEquals("off", createSurface().getParameters().getFlashMode());
    }

    @Test
    public void gridDrawsThirdsAndIsKept() {
        start();
        View overlay = activity.findViewById(R.id.focusOverlay);
        click(Menus.ID.Grid);
        assertTrue(Prefs.get().ShowGrid);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // OR-ing in full alpha ignores opacity, so a white line at one third of the width passes
        // whatever its transparency.
        assertEquals(Color.WHITE | 0xff000000, drawn.getPixel(overlay.getWidth() / 3, overlay.getHeight() / 2) | 0xff000000);
        // The middle of the overlay has no line.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2));
        click(Menus.ID.Grid);
        assertFalse(Prefs.get().ShowGrid);
    }

    @Test
    public void frontCamRestartsTheCameraScreenWithTheOtherFacing() {
        start();
        createSurface();
        click(Menus.ID.FrontCam);
        assertEquals("Front camera", ShadowToast.getTextOfLatestToast());
        // FrontCam restarts the camera screen with "front" set, and the new camera opens as id 1
        // and reports itself as front.
        assertTrue(((CameraFragment) screen()).getArguments().getBoolean("front"));
        createSurface();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(CameraBase.get(false).isFront());
        click(Menus.ID.FrontCam);
        assertEquals("Back camera", ShadowToast.getTextOfLatestToast());
        assertFalse(CameraBase.get(true).isFront());
    }

    @Test
    public void tapFocusesThereShowsTheResultAndRetriesAndMovingRefocuses() {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
        start();
        Camera camera = createSurface();
        View overlay = activity.findViewById(R.id.focusOverlay);
        // A tap at three quarters of the width and half the height sets a focus area centred on
        // (0, -500) with a half-size of 150, so the tap's horizontal offset shows up in the second
        // coordinate.
        tap(overlay, overlay.getWidth() * 3 / 4f, overlay.getHeight() / 2f);
        assertEquals(new android.graphics.Rect(-150, -650, 150, -350), camera.getParameters().getFocusAreas().get(0).rect);
        // The overlay is grey while focusing, turns red on a failure, and goes green after the one
        // retry succeeds.
        assertEquals(0xFFA0A0A0, (int) ReflectionHelpers.getField(overlay, "mColor"));
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(Color.RED, (int) ReflectionHelpers.getField(overlay, "mColor"));
        idle(1000);
        // one retry after a failure
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Color.GREEN, (int) ReflectionHelpers.getField(overlay, "mColor"));

        // the phone moves: a refocus, also when only the third axis moves
        idle(1000);
        // A linear acceleration of 0.8 on the third axis alone asks for a new focus and turns the
        // overlay grey again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion)
                .setValues(new float[]{0, 0, 0.8f}).setTimestamp(1).build());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(0xFFA0A0A0, (int) ReflectionHelpers.getField(overlay, "mColor"));
    }

    @Test
    public void pinchZoomsOneStepPerMove() {
        start();
        Camera camera = createSurface();
        // The test reaches the camera's parameters through reflection and marks zoom as supported,
        // with a maximum of 5.
        Camera.Parameters params = ReflectionHelpers.getField(CameraBase.get(false), "mParams");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "5");
        View overlay = activity.findViewById(R.id.focusOverlay);
        // the second finger's down carries its pointer index
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start 100 apart. Spreads of 120 and then 200 reach zoom 2, and narrowing to
        // 180 drops it to 1, one step per move.
        touch2(overlay, secondDown, 100, 200, 200, 200);
        touch2(overlay, MotionEvent.ACTION_MOVE, 90, 200, 210, 200);
        touch2(overlay, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        assertEquals(2, camera.getParameters().getZoom());
        touch2(overlay, MotionEvent.ACTION_MOVE, 60, 200, 240, 200);
        assertEquals(1, camera.getParameters().getZoom());
        // a new pinch measures from its own start
        touch2(overlay, secondDown, 100, 200, 200, 200);
        touch2(overlay, MotionEvent.ACTION_MOVE, 90, 200, 210, 200);
        assertEquals(2, camera.getParameters().getZoom());
    }
}
