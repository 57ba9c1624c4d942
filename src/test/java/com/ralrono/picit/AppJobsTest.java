/*
 * Robolectric tests that drive MainActivity through the shared helpers for launching, clicking,
 * idling and lifecycle control, then check Prefs, views, dialogs and toasts. They cover
 * QuickCapture across an edit and a restart, the onboarding steps across a relaunch, the landscape
 * layout after recreation, and the crash report. Prefs values are read straight after the clicks
 * to check what the app stored.
 */
package com.ralrono.picit;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrono.picit.views.Boarding;
import com.ralrono.picit.views.SliderView;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own jobs: QuickCapture, onboarding, landscape and recreation, crash report. */
public class AppJobsTest extends PicItTestCase {

    @Test
    public void quickCaptureIsKeptHeldOffWhileEditingAndCapturesOnReturn() throws Exception {
        // QuickCapture is set true by its menu item, and accepting a 1:1 crop turns it off.
        pausedWithFrames(3);
        click(Menus.ID.QuickCapture);
        assertTrue(Prefs.get().QuickCapture);
        click(Menus.ID.CropMenu);
        click(Menus.ID.Crop1to1);
        click(Menus.ID.Accept);
        assertFalse(Prefs.get().QuickCapture);
        SliderView slider = (SliderView) activity.findViewById(R.id.slider);
        // A touch on the timeline opens a dialog, and confirming it turns QuickCapture back on.
        touch(slider, MotionEvent.ACTION_DOWN, 10, 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(Prefs.get().QuickCapture);

        // restart() runs onRestart on the view screen, where QuickCapture starts the camera screen
        // again.
        controller.pause().stop();
        controller.restart().start().resume();
        idle(3000);
        assertTrue(screen() instanceof CameraFragment);
    }

    @Test
    public void onboardingShowsItsStepsAndComesBackUnfinished() {
        // The first launch shows step 1, whose text mentions that the app always records.
        launch();
        Boarding boarding = (Boarding) activity.findViewById(R.id.boarding);
        assertTrue(((TextView) boarding.findViewById(R.id.textView)).getText().toString().contains("always records"));
        // menu clicks are ignored until the intro is tapped
        click(Menus.ID.Pause);
        assertTrue(screen() instanceof CameraFragment);
        boarding.performClick();
        // The first tap on the intro clears ShowIntro and keeps the step at 1; the next tap moves
        // on to step 2.
        assertFalse(Prefs.get().ShowIntro);
        assertEquals(1, Prefs.get().OnBoarding);
        ReflectionHelpers.setField(boarding, "mLastTime", 0L);
        boarding.performClick();
        assertEquals(2, Prefs.get().OnBoarding);
        assertTrue(((TextView) boarding.findViewById(R.id.textView)).getText().toString().contains("timeline"));

        // a restart brings the unfinished step back
        controller.pause().stop().destroy();
        launch();
        boarding = (Boarding) activity.findViewById(R.id.boarding);
        assertTrue(((TextView) boarding.findViewById(R.id.textView)).getText().toString().contains("timeline"));
        ReflectionHelpers.setField(boarding, "mLastTime", 0L);
        boarding.performClick();
        assertTrue(((TextView) boarding.findViewById(R.id.textView)).getText().toString().contains("QuickCapture"));
        ReflectionHelpers.setField(boarding, "mLastTime", 0L);
        boarding.performClick();
        assertEquals(4, Prefs.get().OnBoarding);
        ReflectionHelpers.setField(boarding, "mLastTime", 0L);
        // The repeat button goes back to step 1; three taps then reach step 4.
        boarding.findViewById(R.id.repeat).performClick();
        assertEquals(1, Prefs.get().OnBoarding);
        assertTrue(((TextView) boarding.findViewById(R.id.textView)).getText().toString().contains("always records"));
        for (int step = 2; step <= 4; step++) {
            ReflectionHelpers.setField(boarding, "mLastTime", 0L);
            boarding.performClick();
        }
        ReflectionHelpers.setField(boarding, "mLastTime", 0L);
        // The finish button removes the onboarding's views and stores step 5, which the activity's
        // listener no longer advances.
        boarding.findViewById(R.id.finish).performClick();
        assertEquals(0, boarding.getChildCount());
        assertEquals(5, Prefs.get().OnBoarding);
    }

    @Test
    public void landscapeStandsTheMenuInColumnsAndRotationKeepsTheScreens() throws Exception {
        pausedWithFrames(3, 600);
        View slider = activity.findViewById(R.id.slider);
        // A tap at the last pixel of the timeline loads that frame, and the duration label reads
        // 00:01.
        tap(slider, slider.getWidth() - 1, 10);
        frameLoaded(slider);
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        click(Menus.ID.CropMenu);
        click(Menus.ID.Crop1to1);
        // The qualifier change and recreate imitate a rotation while a crop is being edited.
        RuntimeEnvironment.setQualifiers("+land");
        recreate();
        // The landscape menu has the tag "landscape" and stacks each row's buttons vertically.
        assertEquals("landscape", activity.findViewById(R.id.menu).getTag());
        LinearLayout firstRow = (LinearLayout) ((ViewGroup) menuButtons().get(0).getParent());
        assertEquals(LinearLayout.VERTICAL, firstRow.getOrientation());
        // The view screen, the open crop, its Accept item, the image and the duration all survive
        // the recreation.
        assertTrue(screen() instanceof ViewFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cropView).getVisibility());
        assertTrue(menuIds().contains(Menus.ID.Accept));
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        click(Menus.ID.Accept);
        assertEquals(View.GONE, activity.findViewById(R.id.cropView).getVisibility());
        // the timeline's right end is not under the menu column: a tap there asks to revert
        slider = activity.findViewById(R.id.slider);
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        // The tap goes through the decor view, using window coordinates at 95% of the timeline's
        // width, so it would hit the menu column if that column covered the spot.
        tap(activity.getWindow().getDecorView(), at[0] + slider.getWidth() * 0.95f, at[1] + slider.getHeight() / 2f);
        assertTrue(screen() instanceof ViewFragment);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aCrashShowsTheToastAndMailsTheReport() throws Exception {
        start();
        // ACRA reports the exception without ending the app; waitFor then polls, idling 10 ms each
        // round, until an activity start is queued.
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"), false);
        waitFor(() -> {
            idle(10);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The report goes out as an ACTION_SENDTO intent, and its text contains the exception
        // message.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("crash-reports@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("crash"));
        // The crashed toast can show up after the mail intent, so it is waited for too.
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.crashed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
