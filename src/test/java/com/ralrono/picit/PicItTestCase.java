package com.ralrono.picit;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrono.picit.camera.CameraBase;
import com.ralrono.picit.camera.Photos;
import com.ralrono.picit.stubs.BillingService;
import com.ralrono.picit.views.MenuView;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do and plays the device's part: the preview surface, camera frames
 * and touches. The app's singletons outlive a test in Robolectric's sandbox, so each test starts
 * them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PicItTestCase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshApp() {
        ReflectionHelpers.setStaticField(Prefs.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Photos.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CameraBase.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Menus.class, "mCameraMenu", ReflectionHelpers.callStaticMethod(Menus.class, "_getMenuForCameraMode"));
        ReflectionHelpers.setStaticField(Menus.class, "mViewMenu", ReflectionHelpers.callStaticMethod(Menus.class, "_getMenuForViewMode"));
        BillingService.setOwnedForTest(InAppPurchase.PRO, false);
        // a half-hour zone, where a duration read as a clock time is off
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
    }

    /**
     * The app's own threads finish their work before the sandbox is torn down: the frame
     * executors, the slider's loader and the menu's filter previews.
     */
    @After
    public void settle() throws Exception {
        Photos photos = ReflectionHelpers.getStaticField(Photos.class, "mInstance");
        if (photos != null) {
            for (String executor : new String[]{"mYuvExecutor", "mIOExecutor"}) {
                ExecutorService service = ReflectionHelpers.getField(photos, executor);
                service.shutdown();
                service.awaitTermination(20, TimeUnit.SECONDS);
            }
        }
        if (activity != null) {
            View slider = activity.findViewById(R.id.slider);
            if (slider != null)
                frameLoaded(slider);
            waitFor(() -> {
                java.util.Map<?, ?> previews = ReflectionHelpers.getField(menuView(), "mPreviewCache");
                return previews != null && previews.size() == 8;
            });
        }
        // a crash after the test no longer goes to this test's ACRA
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void releaseAcra() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
        ReflectionHelpers.setStaticField(ACRA.class, "configProxy", null);
    }

    /** Starts from the launcher with the intro already seen. */
    protected MainActivity start() {
        Prefs.get().setShowIntroEnabled(false);
        return launch();
    }

    protected MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(100);
        return activity;
    }

    /** Waits until the timeline's loader thread ends and the frames it posted are handed over. */
    protected static void frameLoaded(View slider) throws InterruptedException {
        waitFor(() -> {
            idle(10);
            return ReflectionHelpers.getField(slider, "mThread") == null;
        });
        idle(10);
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected Object screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected SurfaceView preview() {
        return (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview_cont)).getChildAt(0);
    }

    /** The device creates the camera preview's surface; returns the camera it opened. */
    protected Camera createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 320, 470);
        }
        return camera();
    }

    protected static Camera camera() {
        return ReflectionHelpers.getField(CameraBase.get(false), "mCamera");
    }

    /** The camera delivers frames gapMs apart; waits until Photos keeps them. */
    protected static void feedFrames(int count, long gapMs) throws InterruptedException {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int kept = Photos.getInstance().size() + count;
        for (int i = 0; i < count; i++) {
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, i));
            waitFor(() -> Photos.getInstance().getPending() == 0);
            Thread.sleep(gapMs);
        }
        waitFor(() -> Photos.getInstance().size() >= kept);
    }

    /** An NV21 frame: a grey ramp that moves with n, no colour. */
    protected static byte[] frame(int w, int h, int n) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++)
            nv21[i] = (byte) ((i % w + n * 16) % 256);
        for (int i = w * h; i < nv21.length; i++)
            nv21[i] = (byte) 128;
        return nv21;
    }

    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** The menu buttons on screen, in their order. */
    protected List<ImageView> menuButtons() {
        List<ImageView> buttons = new ArrayList<>();
        collect(activity.findViewById(R.id.menu), buttons);
        return buttons;
    }

    private static void collect(View v, List<ImageView> out) {
        if (v instanceof ImageView && v.getTag() instanceof Menus.MenuItem && v.getParent() instanceof View
                && ((View) v.getParent()).getVisibility() == View.VISIBLE)
            out.add((ImageView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected List<Menus.ID> menuIds() {
        List<Menus.ID> ids = new ArrayList<>();
        for (ImageView button : menuButtons())
            ids.add(((Menus.MenuItem) button.getTag()).id);
        return ids;
    }

    /** Taps the menu button of the item and lets the menu settle. */
    protected void click(Menus.ID id) {
        for (ImageView button : menuButtons()) {
            if (((Menus.MenuItem) button.getTag()).id == id) {
                button.performClick();
                idle(3000);
                return;
            }
        }
        throw new AssertionError(id + " is not on screen: " + menuIds());
    }

    protected MenuView menuView() {
        return (MenuView) activity.findViewById(R.id.menu);
    }

    protected static void touch(View v, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    protected static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** A two-finger event; the pointers stand at (x0, y0) and (x1, y1). */
    protected static void touch2(View v, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The frame the view screen shows. */
    protected Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    protected DialogFragment proDialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
    }

    /** Edit opens the pro dialog; the answer comes from its button. */
    protected void editAndPress(int button) {
        click(Menus.ID.EditMenu);
        proDialog().getDialog().findViewById(button).performClick();
        idle(100);
    }

    /** Recreates the activity, as on rotation, and lets its screens settle. */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle(3000);
    }

    /** The view screen with the pro upgrade restored from a purchase the store holds. */
    protected void unlocked() throws Exception {
        BillingService.setOwnedForTest(InAppPurchase.PRO, true);
        pausedWithFrames(2);
        editAndPress(R.id.restorePro);
        click(Menus.ID.EditMenu);
    }

    /** Starts, captures frames and pauses: the view screen with its frames. */
    protected ViewFragment pausedWithFrames(int count) throws InterruptedException {
        return pausedWithFrames(count, 20);
    }

    protected ViewFragment pausedWithFrames(int count, long gapMs) throws InterruptedException {
        start();
        createSurface();
        feedFrames(count, gapMs);
        click(Menus.ID.Pause);
        return (ViewFragment) screen();
    }
}
