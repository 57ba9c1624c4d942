/*
 * Drives the activity through its paused view screen under Robolectric, using PicItTestCase's
 * shared activity field and its helpers such as pausedWithFrames, click, menuIds and shown. Each
 * test builds its own state: it puts frames in Photos and pauses, then works the menu, slider,
 * crop view, dialogs or back key. It then checks what follows: the shown bitmap, view visibility,
 * menu ids, toasts, started intents and files on external storage. Frames are checked against the
 * Photos singleton: the expected frame is whatever getTimeByPercent gives for the touched fraction
 * of the slider's width.
 */
package com.ralrono.picit;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrono.picit.camera.Photos;
import com.ralrono.picit.views.SliderView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The view screen's jobs: pause, timeline, record, crop, unsaved edits, share, back key. */
public class ViewJobsTest extends PicItTestCase {

    @Test
    public void pauseShowsTheFrameTimelineLabelAndViewMenu() throws Exception {
        pausedWithFrames(4);
        // After pausing, the shown bitmap is expected to match the frame at index 1 of the four,
        // not the first or last; sameAs compares pixels, not identity.
        assertTrue(shown().sameAs(Photos.getInstance().getBitmap(Photos.getInstance().getTimeAt(1))));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slider).getVisibility());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        // assertEquals on lists compares element by element, so reordering the view menu also
        // fails this check.
        assertEquals(Arrays.asList(Menus.ID.EditMenu, Menus.ID.CropMenu, Menus.ID.Record, Menus.ID.Share, Menus.ID.QuickCapture), menuIds());
    }

    @Test
    public void pauseWithoutFramesShowsTheSplashAndIgnoresTheSlider() {
        start();
        click(Menus.ID.Pause);
        assertTrue(screen() instanceof ViewFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        View slider = activity.findViewById(R.id.slider);
        // A false return means nothing consumed the down event, so with no frames the slider is
        // expected to ignore touches.
        assertFalse(slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // the menus stay shut with nothing to edit
        click(Menus.ID.CropMenu);
        // CropMenu is clicked, yet the menu id stays Main, which shows that the submenu did not
        // open.
        assertEquals(Menus.ID.Main, menuView().getMenu().id);
    }

    @Test
    public void touchingTheTimelineLoadsThatFrameAndItsCapturedTime() throws Exception {
        pausedWithFrames(6);
        SliderView slider = (SliderView) activity.findViewById(R.id.slider);
        Photos photos = Photos.getInstance();
        // The expected time is read before the tap, from the same fraction, 0.8, that the tap uses
        // on the slider's width.
        long time = photos.getTimeByPercent(0.8f);
        tap(slider, slider.getWidth() * 0.8f, 10);
        // the loader stops once it has loaded that frame, before the UI thread takes it
        waitFor(() -> ReflectionHelpers.getField(slider, "mThread") == null);
        // Drains the main looper in 10 ms steps until both the slider's current time and the shown
        // pixels match the frame at 0.8.
        waitFor(() -> {
            idle(10);
            return slider.getCurrentTime() == time && shown().sameAs(photos.getBitmap(time));
        });
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void recordGoesBackToCapturing() throws Exception {
        pausedWithFrames(3);
        click(Menus.ID.Record);
        assertTrue(screen() instanceof CameraFragment);
        // Back on the camera screen, the camera menu is expected in exactly this order.
        assertEquals(Arrays.asList(Menus.ID.Flash, Menus.ID.Grid, Menus.ID.Pause, Menus.ID.FrontCam, Menus.ID.QuickCapture), menuIds());
        createSurface();
        // The 3 paused frames plus the 2 fed here give the 5 asserted below, so resuming keeps the
        // earlier frames.
        feedFrames(2, 20);
        assertEquals(5, Photos.getInstance().size());
    }

    @Test
    public void cropPresetsAndTwinsCropTheFrameOnAcceptAndNotOnCancel() throws Exception {
        pausedWithFrames(2);
        View slider = activity.findViewById(R.id.slider);
        click(Menus.ID.CropMenu);
        assertEquals(Arrays.asList(Menus.ID.Back, Menus.ID.CropSwitch, Menus.ID.CropOwn, Menus.ID.Crop9to16, Menus.ID.Crop3to4,
                Menus.ID.Crop5to7, Menus.ID.Crop4to6, Menus.ID.Crop1to1), menuIds());
        // in a submenu the timeline stands one row up, however many steps it took
        assertEquals(-slider.getHeight(), slider.getTranslationY(), 0.5f);
        // CropSwitch swaps the portrait presets for landscape ones, and 1:1 stays last.
        click(Menus.ID.CropSwitch);
        assertEquals(Arrays.asList(Menus.ID.Back, Menus.ID.CropSwitch, Menus.ID.CropOwn, Menus.ID.Crop16to9, Menus.ID.Crop4to3,
                Menus.ID.Crop7to5, Menus.ID.Crop6to4, Menus.ID.Crop1to1), menuIds());

        Bitmap before = shown();
        click(Menus.ID.Crop16to9);
        View crop = activity.findViewById(R.id.cropView);
        assertEquals(View.VISIBLE, crop.getVisibility());
        click(Menus.ID.Cancel);
        assertEquals(View.GONE, crop.getVisibility());
        // assertSame checks identity: Cancel must leave the very same bitmap object shown, not
        // just equal pixels.
        assertSame(before, shown());
        assertEquals(-slider.getHeight(), slider.getTranslationY(), 0.5f);

        click(Menus.ID.Crop16to9);
        // The drag moves the rectangle 20 right and 30 down from the centre, so the accepted cut
        // is not the default place.
        drag(crop, crop.getWidth() / 2f, crop.getHeight() / 2f, crop.getWidth() / 2f + 20, crop.getHeight() / 2f + 30);
        click(Menus.ID.Accept);
        Bitmap cropped = shown();
        assertNotSame(before, cropped);
        // For 16:9 the cropped height over width must be about 0.5625, within 0.02.
        assertEquals(9f / 16f, (float) cropped.getHeight() / cropped.getWidth(), 0.02f);
        assertTrue(cropped.getWidth() < before.getWidth());
    }

    @Test
    public void touchingTheSliderWithPendingEditsAsksToRevert() throws Exception {
        // frames evenly apart, so the replayed touch's place tells its frame
        pausedWithFrames(4, 300);
        click(Menus.ID.CropMenu);
        click(Menus.ID.Crop1to1);
        click(Menus.ID.Accept);
        Bitmap edited = shown();
        SliderView slider = (SliderView) activity.findViewById(R.id.slider);
        // Only ACTION_DOWN at 0.9 of the width is sent; the edited frame makes the screen ask
        // before it changes frames.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.9f, 10);
        idle(100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your edits are not saved. Revert them?", shadowOf(ask).getMessage().toString());
        View yes = ask.getButton(AlertDialog.BUTTON_POSITIVE);
        int[] at = new int[2];
        yes.getLocationInWindow(at);
        // Yes is tapped at the button's centre, taken from getLocationInWindow on the dialog's
        // decor view, so the click goes through real touch dispatch.
        tap(ask.getWindow().getDecorView(), at[0] + yes.getWidth() / 2f, at[1] + yes.getHeight() / 2f);
        idle(100);
        long time = Photos.getInstance().getTimeByPercent(0.9f);
        waitFor(() -> {
            idle(10);
            // Both a new bitmap object and pixels equal to the frame at 0.9 are needed: the edit
            // is reverted and the touch is then honoured.
            return shown() != edited && shown().sameAs(Photos.getInstance().getBitmap(time));
        });
    }

    @Test
    public void shareSavesToTheGalleryOrHandsTheJpegToAnApp() throws Exception {
        // A receiving app is registered for ACTION_SEND with image/jpeg before the screen starts,
        // so the share grid can list it after the gallery entry.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "org.example.messenger";
        app.activityInfo.packageName = "org.example.messenger";
        app.activityInfo.name = "org.example.messenger.Send";
        app.nonLocalizedLabel = "Messenger";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app);
        pausedWithFrames(2);
        // The current time is kept because the expected file name below is built from it.
        long time = ((SliderView) activity.findViewById(R.id.slider)).getCurrentTime();

        click(Menus.ID.Share);
        // the ad shows first, then the share dialog
        assertNotNull(findText(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), "Ad"));
        GridView grid = shareGrid();
        // Two entries: the gallery save and the one registered app.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Save to gallery", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textView)).getText().toString());
        assertEquals("Messenger", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.textView)).getText().toString());

        grid.performItemClick(null, 0, 0);
        idle(100);
        // The expected file is DCIM/PicIt/ plus the frame time formatted as yyyy-MM-dd HH.mm.ss;
        // for example, a frame taken at 14:05:09 gives a name ending in 14.05.09.jpg.
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PicIt"),
                DateFormat.format("yyyy-MM-dd HH.mm.ss", new Date(time)) + ".jpg");
        assertTrue(saved.exists());
        // The first broadcast sent after saving carries the saved file's URI as its data.
        assertEquals(Uri.fromFile(saved), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());

        click(Menus.ID.Share);
        // Item 1 is the registered app; its ACTION_SEND intent must name that activity and carry
        // the same saved file as EXTRA_STREAM.
        shareGrid().performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("org.example.messenger.Send", started.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved), started.getParcelableExtra(Intent.EXTRA_STREAM));

        // a frame that cannot be written is neither scanned nor shared
        assertTrue(saved.delete() && saved.mkdir());
        // The broadcast count is taken here so that the check below can show no new one was sent.
        int scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        click(Menus.ID.Share);
        shareGrid().performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(scans, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertEquals("The photo could not be saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search of the view tree in child order for a TextView whose text equals the
     * given string; returns the first match, or null.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private GridView shareGrid() {
        // The share dialog is found by its fragment tag, share; the assertion fails early if Share
        // did not open it.
        DialogFragment share = (DialogFragment) activity.getFragmentManager().findFragmentByTag("share");
        assertNotNull(share);
        return (GridView) share.getDialog().findViewById(R.id.gridView);
    }

    @Test
    public void backGoesUpAMenuCancelsAnEditOrLeaves() throws Exception {
        pausedWithFrames(2);
        click(Menus.ID.CropMenu);
        // 3000 ms of looper time after each back press lets posted work finish before the menu is
        // checked.
        activity.onBackPressed();
        idle(3000);
        assertEquals(Menus.ID.Main, menuView().getMenu().id);
        click(Menus.ID.CropMenu);
        click(Menus.ID.Crop1to1);
        activity.onBackPressed();
        idle(3000);
        // With a crop open, back closes the crop view but stays in the crop menu rather than going
        // to Main.
        assertEquals(View.GONE, activity.findViewById(R.id.cropView).getVisibility());
        assertEquals(Menus.ID.CropMenu, menuView().getMenu().id);
        activity.onBackPressed();
        idle(3000);
        // From the main menu the first back does not finish the activity; the second does at once,
        // with no idle in between.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
