/*
 * Hosts the app's screens as fragments in R.id.container and drives them from the menu.
 * startCamera puts a new CameraFragment there with the camera menu, and the Pause item swaps in a
 * ViewFragment with the view menu. onMenuItemClick handles Pause, Record and QuickCapture itself
 * and returns the showing fragment for any other item, so the caller can pass the click on to it.
 * Purchase calls go to InAppPurchase, and the back key is offered to the menu view before the
 * activity gets it.
 */
package com.ralrono.picit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralrono.picit.stubs.FullScreenAd;
import com.ralrono.picit.views.Boarding;
import com.ralrono.picit.views.MenuView;

/**
 * Hosts the camera and view screens, the menu and the onboarding, and hands menu clicks on to the
 * screen that is showing.
 */
public class MainActivity extends Activity {

    private MenuView mMenuView;

    private Toast mToast;

    /**
     * The cast only works when the context is this activity itself; any other context throws
     * ClassCastException.
     */
    public static MainActivity fromContext(Context context) {
        return (MainActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMenuView = (MenuView) findViewById(R.id.menu);

        // While the intro shows, menu clicks are ignored; a tap on the onboarding ends it and
        // moves on to the next step.
        final Boarding boarding = (Boarding) findViewById(R.id.boarding);
        // ShowIntro is cleared on the first tap below, so later launches skip this call.
        if (Prefs.get().ShowIntro)
            boarding.showBoarding(1);
        boarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.get().setShowIntroEnabled(false);
                int step = Prefs.get().OnBoarding;
                // Only steps 1 to 3 move on: step 3 shows step 4, while step 0 or 4 leaves the
                // onboarding as it is.
                if (step >= 1 && step <= 3)
                    boarding.showBoarding(step + 1);
            }
        });

        // On recreation the FragmentManager brings back the screen and the MenuView its menu.
        if (savedInstanceState == null)
            startCamera(false);
    }

    /**
     * onRestart runs only after onStop, so the first launch never gets here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // QuickCapture: back in the foreground on the view screen, capture again at once.
        if (Prefs.get().QuickCapture && getScreen() instanceof ViewFragment)
            startCamera(false);
    }

    /**
     * Null until the first transaction into the container has run.
     */
    private Fragment getScreen() {
        return getFragmentManager().findFragmentById(R.id.container);
    }

    public void startCamera(boolean front) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        // Kept in the fragment's arguments, which the FragmentManager restores with the fragment
        // on recreation.
        args.putBoolean("front", front);
        fragment.setArguments(args);
        // commit only schedules the swap, so getScreen may still return the old fragment right
        // after this call.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        setMenu(Menus.getMenuForCameraMode());
    }

    /**
     * Returns true when the click was handled here; otherwise it returns the showing fragment,
     * which may be null.
     */
    public Object onMenuItemClick(Menus.MenuItem item) {
        switch (item.id) {
            case Pause:
                getFragmentManager().beginTransaction().replace(R.id.container, new ViewFragment()).commit();
                setMenu(Menus.getMenuForViewMode());
                return true;
            case Record:
                startCamera(false);
                return true;
            case QuickCapture:
                item.toggle();
                return true;
            default:
                return getScreen();
        }
    }

    public void setMenu(Menus.Menu menu) {
        mMenuView.setMenu(menu);
    }

    public MenuView getMenuView() {
        return mMenuView;
    }

    public void setMenuChangeListener(MenuView.onMenuChangeListener listener) {
        mMenuView.setMenuChangeListener(listener);
    }

    public void makeToast(int res) {
        makeToast(getString(res));
    }

    public void makeToast(String text) {
        // A single Toast is reused, so a new message replaces the showing text instead of queueing
        // behind it.
        if (mToast == null)
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        else
            mToast.setText(text);
        mToast.show();
    }

    public void buyPro() {
        InAppPurchase.buy();
    }

    public void restorePro() {
        InAppPurchase.restore();
    }

    /**
     * hasPurchased reads isFull from Prefs, which buy and restore set from the billing answer.
     */
    public void showFullScreenAd() {
        if (!InAppPurchase.hasPurchased())
            FullScreenAd.show(this);
    }

    @Override
    public void onBackPressed() {
        // onBackKey returning true means the menu used the key; otherwise the default back
        // behaviour runs.
        if (!getMenuView().onBackKey())
            super.onBackPressed();
    }
}
