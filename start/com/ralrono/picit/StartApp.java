/*
 * Launches the app's launcher activity under Robolectric, plays the device's part and reports what
 * results. It takes the activity class from the package manager's launch intent, builds it with
 * setup, and creates and sizes the preview surface through the fake holder's callbacks. It then
 * feeds 30 generated NV21 frames through the shadow camera's preview callback, spaced in both real
 * and looper time. After a bounded wait for Photos, it prints the menu, the elapsed label and the
 * frame count, and writes the drawn window to a PNG.
 */
package com.ralrono.picit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrono.picit.camera.CameraBase;
import com.ralrono.picit.camera.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts PicIt under Robolectric, which stands in for the Android device: it does the host's part
 * only. The launcher activity is found through the manifest, the camera preview's surface is
 * created, a few NV21 frames come through the camera's preview callback, and what the screen then
 * shows is printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name from the launch intent is loaded and checked to be an Activity, so no
        // activity class is named in this code.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        // Looper time is advanced so that work posted during setup runs before the surface is
        // created.
        idle(Duration.ofMillis(100));

        // The device creates the preview's surface and gives it its size.
        SurfaceView preview = (SurfaceView) ((ViewGroup) window.findViewById(R.id.preview_cont)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Looping over a copy keeps the loop working if a callback changes the holder's list; each
        // callback gets created and then changed with the preview's current size.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
        }

        // The device's camera delivers frames, a moving gradient, about 30 a second.
        CameraBase camera = CameraBase.get(false);
        // The Camera itself is read from the private field mCamera so that its shadow can deliver
        // frames.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        int w = camera.getWidth(), h = camera.getHeight();
        for (int frame = 0; frame < 30; frame++) {
            // NV21 has a full-size luma plane followed by interleaved chroma at a quarter size, so
            // the buffer is w*h*3/2; for example, 640 x 480 gives 460800 bytes.
            byte[] nv21 = new byte[w * h * 3 / 2];
            for (int i = 0; i < w * h; i++)
                nv21[i] = (byte) ((i % w + frame * 8) % 256);
            // Every chroma pair gets the same two values, so the whole picture shares one tint.
            for (int i = w * h; i < nv21.length; i += 2) {
                nv21[i] = (byte) 200;
                nv21[i + 1] = (byte) 90;
            }
            shadowOf(device).invokePreviewCallback(nv21);
            // At least 40 ms pass between frames in both the real clock and the looper clock.
            Thread.sleep(40);
            idle(Duration.ofMillis(40));
        }
        Photos photos = Photos.getInstance();
        // Waits at most 500 × 10 ms for 30 frames and a thumbnail of the thirtieth, and goes on
        // afterwards even if they are not ready.
        for (int i = 0; i < 500 && (photos.size() < 30 || photos.getThumb(photos.getTimeAt(29)) == null); i++)
            Thread.sleep(10);
        // A further 1.5 s of looper time lets the screen catch up with the stored frames.
        idle(Duration.ofMillis(1500));

        List<String> items = new ArrayList<>();
        menuItems(window.findViewById(R.id.menu), items);
        System.out.println("PicIt started: " + activity.getClass().getName());
        System.out.println("Menu: " + String.join(", ", items));
        System.out.println("Elapsed: " + ((TextView) window.findViewById(R.id.duration)).getText());
        System.out.println("Frames kept: " + photos.size());

        // The decor view is drawn into a bitmap of its own size; the quality 100 passed below is
        // ignored for PNG.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(picture));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
    }

    /** The items of the menu buttons on screen. */
    private static void menuItems(View v, List<String> items) {
        // Collects the ids of ImageViews tagged with a Menus.MenuItem, depth first in child order.
        if (v instanceof ImageView && v.getTag() instanceof Menus.MenuItem)
            items.add(((Menus.MenuItem) v.getTag()).id.name());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                menuItems(((ViewGroup) v).getChildAt(i), items);
    }

    private static void idle(Duration duration) {
        // Runs the main looper's queued and delayed tasks that fall within the given span of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
