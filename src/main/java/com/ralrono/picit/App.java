/*
 * Keeps the process-wide Application instance in a static field set in onCreate, so static helpers
 * can reach resources without a Context. getDisplayMetrics builds a copy of the resource metrics
 * on its first call, replaces its width and height with the full physical display size, and caches
 * it. dipToPx converts density-independent units through that cache. Crash reporting starts right
 * after the instance is stored; it sends four fields and is announced by a toast.
 */
package com.ralrono.picit;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

// @formatter:off
@ReportsCrashes(
    customReportContent = {ReportField.ANDROID_VERSION, ReportField.APP_VERSION_NAME, ReportField.PHONE_MODEL, ReportField.STACK_TRACE},
    mailTo = "crash-reports@mail.example",
    mode = ReportingInteractionMode.TOAST,
    resToastText = R.string.crashed)
// @formatter:on
public class App extends Application {
    // Set in onCreate and cleared in onTerminate. getApp and the static helpers read it, so they
    // need the Application to have been created first.
    private static App mThis;
    private DisplayMetrics mMetrics;

    public static App getApp() {
        return mThis;
    }

    @SuppressLint("NewApi")
    public static DisplayMetrics getDisplayMetrics() {
        // Built on first use and then reused, so later display changes do not update it.
        if (mThis.mMetrics == null) {
            // A copy, so the full display size does not overwrite the resources' own metrics.
            mThis.mMetrics = new DisplayMetrics();
            mThis.mMetrics.setTo(mThis.getResources().getDisplayMetrics());
            WindowManager wm = (WindowManager) mThis.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // API 17 and later report the real size including system bars. Older releases are
            // queried through raw-size methods found by reflection; if that fails, the copy keeps
            // the resource size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                display.getRealMetrics(mThis.mMetrics);
            else {
                try {
                    Method getRawW = Display.class.getMethod("getRawWidth");
                    Method getRawH = Display.class.getMethod("getRawHeight");
                    mThis.mMetrics.widthPixels = (Integer) getRawW.invoke(display);
                    mThis.mMetrics.heightPixels = (Integer) getRawH.invoke(display);
                } catch (IllegalArgumentException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return mThis.mMetrics;
    }

    // Example: at density 3.0, dipToPx(2) returns 6 pixels. The first call also builds the metrics
    // cache.
    public static float dipToPx(float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
        ACRA.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mThis = null;
    }
}
