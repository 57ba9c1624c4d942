/*
 * Drives the pro editing features through the UI. pausedWithFrames gives the view screen, and
 * unlocked also restores a pro purchase and opens the edit menu. From there click taps menu
 * buttons and drag, touch and touch2 feed gestures. Results are read from toasts, the shown
 * bitmap, dialogs and private view fields through ReflectionHelpers, and recreate checks what
 * survives a rotation.
 */
package com.ralrono.picit;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralrono.picit.views.ColorPicker;
import com.ralrono.picit.views.TextImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pro jobs behind the purchase check: unlock, rotate, corrections, filters, text. */
public class ProJobsTest extends PicItTestCase {

    /**
     * freshApp marks the purchase as not owned, so neither button unlocks: getPro closes the
     * dialog, restorePro finds nothing, and the menu stays at the root.
     */
    @Test
    public void editWithoutAPurchaseStaysLocked() throws Exception {
        pausedWithFrames(2);
        editAndPress(R.id.getPro);
        assertNull(proDialog());
        assertFalse(Prefs.get().isFull);
        editAndPress(R.id.restorePro);
        assertFalse(Prefs.get().isFull);
        assertEquals(Menus.ID.Main, menuView().getMenu().id);
    }

    @Test
    public void rotateDragsTheAngleAndAcceptKeepsTheUprightCrop() throws Exception {
        unlocked();
        // Once unlocked, the edit menu offers the three pro menus and Back.
        assertEquals(Arrays.asList(Menus.ID.CorrectionMenu, Menus.ID.FiltersMenu, Menus.ID.FontsMenu, Menus.ID.Back), menuIds());
        click(Menus.ID.CorrectionMenu);
        Bitmap before = shown();
        click(Menus.ID.Rotate);
        View rotate = activity.findViewById(R.id.rotateView);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        // the thirds lines stand at the thirds of the fitted frame
        Bitmap drawn = Bitmap.createBitmap(rotate.getWidth(), rotate.getHeight(), Bitmap.Config.ARGB_8888);
        rotate.draw(new Canvas(drawn));
        float scale = Math.min((float) rotate.getWidth() / before.getWidth(), (float) rotate.getHeight() / before.getHeight());
        int fitted = (int) (before.getWidth() * scale), left = rotate.getWidth() / 2 - fitted / 2;
        for (int third = 1; third <= 2; third++) {
            int x = left + third * fitted / 3;
            long line = 0, beside = 0;
            // Over the middle third of the height, the red of the two columns at the line must
            // beat twice the column 4 px to its left by more than 1000 in total.
            for (int y = rotate.getHeight() / 3; y < rotate.getHeight() * 2 / 3; y++) {
                line += Color.red(drawn.getPixel(x - 1, y)) + Color.red(drawn.getPixel(x, y));
                beside += 2 * Color.red(drawn.getPixel(x - 4, y));
            }
            assertTrue(line > beside + 1000);
        }
        // A 200 px drag to the right turns the frame by 10 degrees.
        drag(rotate, 100, 100, 300, 100);
        assertEquals("Rotation: 10.0\u00b0", ShadowToast.getTextOfLatestToast());
        click(Menus.ID.Accept);
        Bitmap rotated = shown();
        // Accept crops the turned frame to an upright rectangle, narrower than before but of the
        // same aspect ratio within 0.01.
        assertTrue(rotated.getWidth() < before.getWidth());
        assertEquals((float) before.getWidth() / before.getHeight(), (float) rotated.getWidth() / rotated.getHeight(), 0.01f);
    }

    @Test
    public void anOpenEditSavesASmallStateAndRotationKeepsIt() throws Exception {
        unlocked();
        click(Menus.ID.CorrectionMenu);
        click(Menus.ID.Rotate);
        // the frame and the menu's drawn buttons stay out of the parcel
        assertTrue(savedStateBytes() < 20000);
        // After recreate the rotate view is back and holds its bitmap again, while the plain image
        // stays hidden.
        recreate();
        View rotate = activity.findViewById(R.id.rotateView);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        assertNotNull(ReflectionHelpers.getField(rotate, "mBmp"));
        assertEquals(View.GONE, activity.findViewById(R.id.image).getVisibility());

        // Cancel leaves rotate for the correction menu, where brightness is opened next.
        click(Menus.ID.Cancel);
        click(Menus.ID.FilterBrightness);
        // so does the open filter
        assertTrue(savedStateBytes() < 20000);
        recreate();
        // The recreated effects view holds one child, and a 100 px drag to the left still reaches
        // the brightness filter.
        ViewGroup effects = (ViewGroup) activity.findViewById(R.id.effectsView);
        assertEquals(1, effects.getChildCount());
        drag(effects, 300, 100, 200, 100);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Brightness: "));
    }

    /**
     * Measures what saveInstanceState would hand to the system: the Bundle is flattened into a
     * Parcel and its size is read before the Parcel is recycled.
     */
    private int savedStateBytes() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        int bytes = parcel.dataSize();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void correctionsAdjustWithAToastAcceptAppliesCancelDrops() throws Exception {
        unlocked();
        click(Menus.ID.CorrectionMenu);
        View effects = activity.findViewById(R.id.effectsView);
        Menus.ID[] corrections = {Menus.ID.FilterBrightness, Menus.ID.FilterContrast, Menus.ID.FilterWarmth, Menus.ID.FilterSaturation};
        String[] names = {"Brightness: 85%", "Contrast: 100%", "Warmth: 100%", "Saturation: 100%"};
        // 100 px to the right raises brightness to 85%, and Cancel leaves the very same shown
        // bitmap in place.
        for (int i = 0; i < corrections.length; i++) {
            Bitmap before = shown();
            click(corrections[i]);
            drag(effects, 100, 100, 200, 100);
            assertEquals(names[i], ShadowToast.getTextOfLatestToast());
            click(Menus.ID.Cancel);
            assertSame(before, shown());
        }
        Bitmap before = shown();
        click(Menus.ID.FilterBrightness);
        // 200 px to the left gives 55%. Together with 85% after +100 px, this puts the start at 75
        // and one point at 10 px, so Cancel dropped the earlier 85%.
        drag(effects, 300, 100, 100, 100);
        assertEquals("Brightness: 55%", ShadowToast.getTextOfLatestToast());
        // a slow drag of 4 px a move counts its whole length, either way
        touch(effects, MotionEvent.ACTION_DOWN, 100, 100);
        // Ten moves of 4 px add 40 px, or 4 points, to reach 59%; the ten moves back to 100 return
        // to 55%.
        for (int x = 104; x <= 140; x += 4)
            touch(effects, MotionEvent.ACTION_MOVE, x, 100);
        assertEquals("Brightness: 59%", ShadowToast.getTextOfLatestToast());
        for (int x = 136; x >= 100; x -= 4)
            touch(effects, MotionEvent.ACTION_MOVE, x, 100);
        touch(effects, MotionEvent.ACTION_UP, 100, 100);
        assertEquals("Brightness: 55%", ShadowToast.getTextOfLatestToast());
        // Accept swaps in a new bitmap and returns to the correction menu.
        click(Menus.ID.Accept);
        assertNotSame(before, shown());
        assertEquals(Menus.ID.CorrectionMenu, menuView().getMenu().id);
    }

    @Test
    public void filtersShowPreviewsAdjustAndApply() throws Exception {
        unlocked();
        click(Menus.ID.FiltersMenu);
        List<Menus.ID> filters = Arrays.asList(Menus.ID.FilterVignette, Menus.ID.FilterSepia, Menus.ID.FilterSW, Menus.ID.FilterExpo,
                Menus.ID.Filter80s, Menus.ID.FilterPop, Menus.ID.FilterPolar, Menus.ID.FilterJungle);
        // The set must hold eight different bitmaps, one preview for each filter button.
        Set<Bitmap> previews = new HashSet<>();
        for (ImageView button : menuButtons())
            if (filters.contains(((Menus.MenuItem) button.getTag()).id))
                previews.add(((BitmapDrawable) button.getDrawable()).getBitmap());
        assertEquals(8, previews.size());

        View effects = activity.findViewById(R.id.effectsView);
        String[] names = {"Vignette", "Sepia", "GrayScale", "Expo", "80s", "Pop", "Polar", "Jungle"};
        // Each filter reads 90% after the same 100 px drag to the left.
        for (int i = 0; i < filters.size(); i++) {
            click(filters.get(i));
            drag(effects, 300, 100, 200, 100);
            assertEquals(names[i] + ": 90%", ShadowToast.getTextOfLatestToast());
            click(Menus.ID.Cancel);
        }
        Bitmap before = shown();
        // Accept without any drag still changes the shown bitmap.
        click(Menus.ID.FilterPop);
        click(Menus.ID.Accept);
        assertNotSame(before, shown());
    }

    @Test
    public void textIsAddedMovedTurnedRetitledDrawnIntoTheShareAndDeleted() throws Exception {
        unlocked();
        click(Menus.ID.FontsMenu);
        List<String> fonts = new ArrayList<>();
        for (ImageView button : menuButtons())
            if (button.getTag() instanceof Menus.FontItem)
                fonts.add(((Menus.FontItem) button.getTag()).name);
        // The fonts menu lists one button per font, and Font then adds a red text reading Text.
        assertEquals(Arrays.asList("DejaVuSans", "DejaVuSerif"), fonts);
        click(Menus.ID.Font);
        TextImageView textView = (TextImageView) activity.findViewById(R.id.textView);
        List<TextImageView.Text> texts = ReflectionHelpers.getField(textView, "mTexts");
        TextImageView.Text text = texts.get(0);
        assertEquals("Text", text.text);
        assertEquals(Color.RED, text.color);

        float cx = textView.getWidth() / 2f, cy = textView.getHeight() / 2f;
        // A 16 px drag moves the text's x by 0.1.
        drag(textView, cx, cy, cx + 16, cy);
        assertEquals(0.1f, (float) ReflectionHelpers.getField(text, "x"), 0.01f);
        cx += 16;
        touch(textView, MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The second finger goes down with pointer index 1 packed into the action. The fingers,
        // 100 px apart, spread to about 204 px at a tilt, so the size nears 30 and the angle
        // leaves 0.
        touch2(textView, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 50, cy, cx + 50, cy);
        touch2(textView, MotionEvent.ACTION_MOVE, cx - 100, cy + 20, cx + 100, cy - 20);
        assertEquals(30f, (float) ReflectionHelpers.getField(text, "size"), 1f);
        assertNotEquals(0f, (float) ReflectionHelpers.getField(text, "rot"), 0.1f);
        // lifting the fingers of a pinch is no tap
        touch2(textView, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 100, cy + 20, cx + 100, cy - 20);
        touch(textView, MotionEvent.ACTION_UP, cx - 100, cy + 20);
        idle(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("titleDialog"));
        assertSame(text, ReflectionHelpers.getField(textView, "mSelected"));

        // tapping the selected text opens the title dialog
        tap(textView, cx, cy);
        idle(100);
        DialogFragment title = (DialogFragment) activity.getFragmentManager().findFragmentByTag("titleDialog");
        ((EditText) title.getDialog().findViewById(R.id.editText)).setText("Hi");
        // The picker is tapped near its top at 85% of its width, which picks blue; the text takes
        // the new title and colour before the dialog is dismissed.
        ColorPicker picker = (ColorPicker) title.getDialog().findViewById(R.id.colorpicker);
        tap(picker, picker.getWidth() * 0.85f, 5);
        assertEquals("Hi", text.text);
        assertEquals(Color.BLUE, text.color);
        title.dismiss();
        idle(100);

        // the text is drawn into what is shared
        click(Menus.ID.FontsMenu);
        click(Menus.ID.Back);
        // the texts are an edit: the timeline asks before it drops them
        touch(activity.findViewById(R.id.slider), MotionEvent.ACTION_DOWN, 10, 10);
        AlertDialog revert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your edits are not saved. Revert them?", shadowOf(revert).getMessage().toString());
        // The negative button keeps the texts, so they are still there when Share builds its
        // bitmap.
        revert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(Menus.ID.Share);
        // Blue shows only in the bitmap handed to the share dialog as its bmp argument, never in
        // the frame on screen.
        Bitmap shared = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("share")).getArguments().getParcelable("bmp");
        assertTrue(countBlue(shared) > 20);
        assertEquals(0, countBlue(Bitmap.createBitmap(shown())));
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("share")).dismiss();
        idle(100);

        // its cancel mark deletes it after a yes
        click(Menus.ID.EditMenu);
        click(Menus.ID.FontsMenu);
        tap(textView, cx, cy);
        // The view is drawn once into a throwaway bitmap, so the cancel mark's place is known
        // before it is read.
        textView.draw(new Canvas(Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888)));
        float mx = ReflectionHelpers.getField(textView, "mCancelX");
        float my = ReflectionHelpers.getField(textView, "mCancelY");
        // it is found where the view has it, also when the view stands below a status bar
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // After offsetLocation each event's local y equals mCancelY, while its raw y stays 48
            // px lower.
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, mx, my + 48, 0);
            event.offsetLocation(0, -48);
            textView.dispatchTouchEvent(event);
        }
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Yes removes the text from the very list read at the start.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(texts.isEmpty());
    }

    /**
     * Counts strongly blue pixels (blue above 200, red and green below 80) on every second row and
     * column, a quarter of the pixels.
     */
    private static int countBlue(Bitmap bmp) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y += 2)
            for (int x = 0; x < bmp.getWidth(); x += 2) {
                int c = bmp.getPixel(x, y);
                if (Color.blue(c) > 200 && Color.red(c) < 80 && Color.green(c) < 80)
                    n++;
            }
        return n;
    }
}
