/*
 * Checks Boarding's restore rule and time guard and Prefs' defaults and caching on the activity
 * from start(). Boarding is built after Prefs.get().OnBoarding is set, and the tests check which
 * step it then restores.
 */
package com.ralrono.picit.views;

import android.widget.TextView;

import com.ralrono.picit.PicItTestCase;
import com.ralrono.picit.Prefs;
import com.ralrono.picit.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Boarding's and Prefs' rules: restored steps, the 2 s guard, cached values. */
public class BoardingPrefsTest extends PicItTestCase {

    @Test
    public void onlySteps1To4AreRestored() {
        start();
        Prefs.get().setOnBoarding(3);
        Boarding boarding = new Boarding(activity);
        // Step 3 restores a view whose text mentions QuickCapture; step 5 restores no child views.
        assertTrue(((TextView) boarding.findViewById(R.id.textView)).getText().toString().contains("QuickCapture"));
        Prefs.get().setOnBoarding(5);
        assertEquals(0, new Boarding(activity).getChildCount());
    }

    @Test
    public void aStepWithin2sOfTheLastIsDroppedButStep0Passes() {
        start();
        Boarding boarding = new Boarding(activity);
        boarding.showBoarding(2);
        // Step 3 comes right after step 2, within 2 s, so the stored step stays 2.
        boarding.showBoarding(3);
        assertEquals(2, Prefs.get().OnBoarding);
        // Step 0 is exempt from the guard: it is stored, and the shown views are removed.
        boarding.showBoarding(0);
        assertEquals(0, Prefs.get().OnBoarding);
        assertEquals(0, boarding.getChildCount());
    }

    @Test
    public void prefsStartWithTheIntroAndAHeldInstanceKeepsItsValues() {
        Prefs held = Prefs.get();
        assertTrue(held.ShowIntro);
        assertFalse(held.QuickCapture || held.ShowGrid || held.isFull);
        assertEquals(0, held.OnBoarding);
        // setShowGrid leaves the held instance's field unchanged, while a fresh Prefs.get() sees
        // the new value.
        held.setShowGrid(true);
        assertFalse(held.ShowGrid);
        assertTrue(Prefs.get().ShowGrid);
    }
}
