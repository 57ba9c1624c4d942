/*
 * Keeps the app's stored settings as one shared snapshot, built lazily by get() from the default
 * shared preferences. The values are read into final fields only when a snapshot is created. Each
 * setter writes one key synchronously with commit() and then drops the cached instance. The next
 * get() therefore builds a new snapshot holding the new value.
 */
package com.ralrono.picit;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

public class Prefs {

    private SharedPreferences.Editor mEditor;

    private Handler mHandler = new Handler();

    private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(App.getApp());

    private static Prefs mInstance;

    public final boolean QuickCapture;

    public final boolean ShowIntro;

    public final boolean ShowGrid;

    public final boolean isFull;

    public final int OnBoarding;

    /**
     * Missing keys fall back to these defaults, so a fresh install shows the intro and has every
     * flag off with onboarding at 0.
     */
    private Prefs() {
        // Fill variables from the stored preferences
        QuickCapture = mPrefs.getBoolean("quickcapture", false);
        ShowIntro = mPrefs.getBoolean("showIntro", true);
        ShowGrid = mPrefs.getBoolean("showGrid", false);
        isFull = mPrefs.getBoolean("purchased", false);
        OnBoarding = mPrefs.getInt("onboarding", 0);
    }

    public static Prefs get() {
        if (mInstance == null) {
            mInstance = new Prefs();
        }
        return mInstance;
    }

    /**
     * Holders of an old Prefs reference keep stale values after this call; only a new get() sees
     * the update.
     */
    public void setOnBoarding(
            int aNewValue) {
        mPrefs.edit().putInt("onboarding", aNewValue).commit();
        // Clearing the cache is what makes the committed value visible, because the fields are
        // final and cannot be refreshed in place.
        mInstance = null;
    }

    public void setQuickCaptureEnabled(
            final boolean aNewValue) {
        mPrefs.edit().putBoolean("quickcapture", aNewValue).commit();
        mInstance = null;
    }

    public void setShowIntroEnabled(
            final boolean aNewValue) {
        mPrefs.edit().putBoolean("showIntro", aNewValue).commit();
        mInstance = null;
    }

    public void setShowGrid(
            final boolean aNewValue) {
        mPrefs.edit().putBoolean("showGrid", aNewValue).commit();
        mInstance = null;
    }

    public void setIsFull(
            final boolean aNewValue) {
        mPrefs.edit().putBoolean("purchased", aNewValue).commit();
        mInstance = null;
    }
}
