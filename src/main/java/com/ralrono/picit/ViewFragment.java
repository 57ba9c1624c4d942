/*
 * Shows one stored photo chosen with a slider and runs crop, rotate, text and effects editing on
 * it, driven by menu item clicks. onMenuItemClick picks a mode and calls setMode, which ends the
 * current mode's view, takes back its edited bitmap through setPhoto and starts the next view on
 * mBmp. setPhoto always marks the photo modified; while modified, quick capture is turned off and
 * slider touches need a confirmation. Slider callbacks load a new photo and clear that flag, and
 * menu changes slide the slider, duration label and menu button out of the way or back. Flags and
 * mode go into the saved bundle, while the bitmap lives on in the retained instance.
 */
package com.ralrono.picit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrono.picit.camera.Photos;
import com.ralrono.picit.dialogs.EditDialog;
import com.ralrono.picit.dialogs.ShareIntentDialog;
import com.ralrono.picit.views.CroppableImageView;
import com.ralrono.picit.views.EffectsView;
import com.ralrono.picit.views.MenuView;
import com.ralrono.picit.views.RotateImageView;
import com.ralrono.picit.views.SliderView;
import com.ralrono.picit.views.TextImageView;

/**
 * Registered in onCreateView as the slider's listener and as the activity's menu-change listener.
 */
public class ViewFragment extends Fragment implements SliderView.OnSliderChangeListener, MenuView.onMenuChangeListener {

    private SliderView mSlider;

    private View mMenuBtn;

    private View mSwitch;

    private TextView mDuration;

    private CroppableImageView mCropImage;

    private EffectsView mEffectsImage;

    private ImageView mImage;

    private TextImageView mTextImage;

    private RotateImageView mRotateImage;

    /**
     * The current photo as last set by setPhoto; rotate and effects modes start from it, crop
     * receives it when saving, and share draws text onto it.
     */
    private Bitmap mBmp;

    /**
     * Shared photo list; the slider is given the same instance, so times from the slider are
     * looked up here.
     */
    private Photos mPhotos = Photos.getInstance();

    /**
     * Changed only through setModified, except when it is read back from the bundle; while true,
     * the slider touch handler consumes touches.
     */
    private boolean mModified;

    /**
     * The quick-capture setting as it was when editing began, written back when the flag is
     * cleared.
     */
    private boolean mRestoreQuickCapture = false;

    /**
     * Acts only on a real change, so the earlier quick-capture value is saved once per edit
     * session and a second call can't overwrite it with false. Example: QuickCapture true,
     * setModified(true) saves true and disables it, a repeat call does nothing, and
     * setModified(false) enables it again. The activity's menu is refreshed with null only while
     * attached.
     */
    public void setModified(boolean modified) {
        if (mModified != modified) {
            if (modified) {
                mRestoreQuickCapture = Prefs.get().QuickCapture;
                Prefs.get().setQuickCaptureEnabled(false);
            } else {
                Prefs.get().setQuickCaptureEnabled(mRestoreQuickCapture);
            }

            if (getActivity() != null)
                ((MainActivity) getActivity()).setMenu(null);

            mModified = modified;
        }
    }

    /**
     * Which view currently owns the photo; View means plain display in mImage.
     */
    enum Mode {
        View,
        Crop,
        Rotate,
        Text,
        GPUImage
    }

    private Mode mCurrentMode = Mode.View;

    private void setMode(Mode mode) {
        setMode(mode, true);
    }

    /**
     * Stops the current mode, then starts the requested one. save decides whether crop and rotate
     * results are kept; the effects view is given save itself and any non-null bitmap it returns
     * is kept.
     */
    private void setMode(Mode mode, boolean save) {
        // && binds tighter than ||, so this reads as (not View and saving) or Text; leaving Text
        // marks the photo modified even on cancel.
        if (mCurrentMode != Mode.View && save || mCurrentMode == Mode.Text)
            setModified(true);
        // Guards the switch, which would throw on a null enum, for instance if the bundle gave
        // back no mode.
        if (mCurrentMode != null) {
            switch (mCurrentMode) {
                case Crop:
                    // The crop view gets the photo only when saving, and its result is stored only
                    // then.
                    Bitmap bmp = mCropImage.stop(save ? mBmp : null);

                    if (save)
                        setPhoto(bmp);
                    break;
                case Rotate:
                    bmp = mRotateImage.stop();
                    if (save)
                        setPhoto(bmp);
                    break;
                case Text:
                    mTextImage.stop();
                    break;
                case GPUImage:
                    bmp = mEffectsImage.stop(save);
                    if (bmp != null)
                        setPhoto(bmp);
                    break;
                // Leaving View hides mImage; Crop, Text and View show it again below, while Rotate
                // and effects draw in their own views.
                case View:
                    mImage.setVisibility(View.GONE);
                    break;
            }
        }
        switch (mode) {
            case Crop:
                mImage.setVisibility(View.VISIBLE);
                mCropImage.start();
                break;
            case Rotate:
                mRotateImage.start(mBmp);
                break;
            case Text:
                mImage.setVisibility(View.VISIBLE);
                mTextImage.start();
                break;
            case GPUImage:
                mEffectsImage.start(mBmp);
                break;
            case View:
                mImage.setVisibility(View.VISIBLE);
        }

        mCurrentMode = mode;
    }

    /**
     * Builds a bitmap through a rotation matrix with filtering on; share passes an angle of 0, so
     * the size stays unchanged.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo is kept in this instance across a rotation, not in the saved state's parcel.
        setRetainInstance(true);
    }

    /**
     * Binds the views and wires the slider, then either restores state after recreation or loads a
     * first photo, and shows the splash when there are none.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view, container, false);

        mRotateImage = (RotateImageView) view.findViewById(R.id.rotateView);
        mTextImage = (TextImageView) view.findViewById(R.id.textView);
        mImage = (ImageView) view.findViewById(R.id.image);
        mCropImage = (CroppableImageView) view.findViewById(R.id.cropView);
        mEffectsImage = (EffectsView) view.findViewById(R.id.effectsView);
        mSlider = (SliderView) view.findViewById(R.id.slider);
        mMenuBtn = view.findViewById(R.id.menuPort);

        mDuration = (TextView) view.findViewById(R.id.duration);
        // Placeholder until onPhotoChanged sets the real captured time.
        mDuration.setText("00:00");


        mSlider.setOnSliderChangeListener(this);
        mSlider.setPhotos(mPhotos);

        // While the photo has unsaved edits, ask before letting the slider move to another photo
        mSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Coordinates are kept so the dialog's callback can replay a tap at the same point
                // later.
                final float x = event.getX(), y = event.getY();
                // Every touch is consumed while modified, but the dialog opens only on
                // ACTION_DOWN, giving one prompt per gesture.
                if (mModified) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Clearing the flag first lets the replayed events pass
                                    // through this listener with false, so the slider handles them
                                    // as a plain tap.
                                    setModified(false);
                                    mSlider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                                    event.setAction(MotionEvent.ACTION_UP);
                                    mSlider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                                    break;
                            }
                        }
                    };

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Both buttons share the listener, but only the positive one is handled;
                        // no just closes the dialog and keeps the edits.
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.dialogRevert).setPositiveButton(R.string.yes, dialogClickListener)
                                .setNegativeButton(R.string.no, dialogClickListener).show();
                    }
                    return true;
                }


                return false;
            }
        });

        // Recreation path: the new ImageView gets the bitmap this instance still holds, and flags
        // and mode come back under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mImage.setImageBitmap(mBmp);
            mModified = savedInstanceState.getBoolean("modified");
            mRestoreQuickCapture = savedInstanceState.getBoolean("restoreQC");
            mCurrentMode = (Mode) savedInstanceState.getSerializable("currentMode");
            // As setMode left it: rotate and effects show the photo in their own views.
            if (mCurrentMode == Mode.Rotate || mCurrentMode == Mode.GPUImage)
                mImage.setVisibility(View.GONE);
        } else if (mPhotos.size() != 0)
            mSlider.post(new Runnable() {
                @Override
                public void run() {
                    // setPhoto marks the photo modified, so the flag is cleared right after, since
                    // a freshly loaded photo has no edits.
                    setPhoto(mPhotos.getBitmap(mPhotos.getTimeAt(1)));

                    setModified(false);
                }
            });

        if (mPhotos.size() == 0)
            view.findViewById(R.id.splash).setVisibility(View.VISIBLE);

        ((MainActivity) getActivity()).setMenuChangeListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These keys must match the ones read back in onCreateView.
        out.putBoolean("modified", mModified);
        out.putBoolean("restoreQC", mRestoreQuickCapture);
        out.putSerializable("currentMode", mCurrentMode);
    }

    /**
     * Draws the text overlay onto the current photo and hands it, with the slider's current time,
     * to the share dialog.
     */
    public void share() {
        Bitmap b = mTextImage.getBitmapWithText(mBmp);
        b = rotateBitmap(b, 0);
        ShareIntentDialog.newInstance(b, mSlider.getCurrentTime()).show(getActivity().getFragmentManager(), "share");
    }

    /**
     * With no photos every item returns true and nothing else happens. Font items set the typeface
     * first and still go through the switch by id. Share, CropSwitch, FontsMenu, Cancel, Accept
     * and an unpurchased EditMenu return true; Rotate, a newly started filter and the remaining
     * ids return false.
     */
    public Object onMenuItemClick(Menus.MenuItem item) {
        if (Photos.getInstance().size() == 0)
            return true;

        if (item instanceof Menus.FontItem)
            mTextImage.setTypeface((Menus.FontItem) item);

        Filters.Filter f = null;
        switch (item.id) {
            case Share:
                share();
                return true;
            case CropSwitch:
                MenuView menuView = ((MainActivity) getActivity()).getMenuView();

                Menus.CropMenu currentMenu = (Menus.CropMenu) item.parent;
                Menus.CropMenu switchedMenu = currentMenu.switched;

                // While the crop menu itself shows, swap to its switched twin; otherwise one of
                // its sub-menus is open, so the item at the same index in the twin is clicked.
                // Both menus must list sub-items in the same order.
                if (menuView.getMenu().id == Menus.ID.CropMenu)
                    menuView.setMenu(switchedMenu);
                else {
                    int i = currentMenu.subItems.indexOf(menuView.getMenu());
                    menuView.onClick(switchedMenu.subItems.get(i));
                }

                return true;
            // Crop mode is entered only when not already in it, so picking another ratio keeps the
            // crop session. Each case passes the name's second number over its first, e.g.
            // Crop9to16 gives 16/9 ≈ 1.78 and Crop4to3 gives 0.75; Crop1to1 passes 1 and CropOwn
            // passes -1.
            case Crop9to16:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(16.f / 9.f);
                break;
            case Crop16to9:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(9.f / 16.f);
                break;
            case Crop3to4:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(4.f / 3.f);
                break;
            case Crop4to3:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(3.f / 4.f);
                break;
            case Crop5to7:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(7.f / 5.f);
                break;
            case Crop7to5:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(5.f / 7.f);
                break;
            case Crop4to6:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(6.f / 4.f);
                break;
            case Crop6to4:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(4.f / 6.f);
                break;
            case Crop1to1:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(1);
                break;
            case CropOwn:
                if (mCurrentMode != Mode.Crop)
                    setMode(Mode.Crop);
                mCropImage.setSize(-1);
                break;
            // Filter cases fall through; only the first matching case creates the filter
            case FilterSW:
                f = new Filters.GrayScale();
            case FilterExpo:
                if (f == null)
                    f = new Filters.Expo();
            // Example: FilterSepia enters here with f null, makes a Sepia, and the later null
            // checks skip it, reaching the shared code with f set.
            case FilterSepia:
                if (f == null)
                    f = new Filters.Sepia();
            case FilterVignette:
                if (f == null)
                    f = new Filters.Vignette();
            case FilterBrightness:
                if (f == null)
                    f = new Filters.Brightness();
            case FilterContrast:
                if (f == null)
                    f = new Filters.Contrast();
            case FilterSaturation:
                if (f == null)
                    f = new Filters.Saturation();
            case Filter80s:
                if (f == null)
                    f = new Filters._80s();
            case FilterWarmth:
                if (f == null)
                    f = new Filters.Warmth();
            case FilterPop:
                if (f == null)
                    f = new Filters.Pop();
            case FilterPolar:
                if (f == null)
                    f = new Filters.Polar();
            case FilterJungle:
                if (f == null)
                    f = new Filters.Jungle();

                // Only an inactive item starts effects mode, applies the filter's current value
                // and sends a down and up at 0,0 to the effects view; clicking an active filter
                // again just breaks and returns false.
                if (!item.getActive()) {
                    item.setActive(true);
                    setMode(Mode.GPUImage);
                    f.adjust(f.getCurrent());
                    mEffectsImage.setFilter(f);
                    mEffectsImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    mEffectsImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                    return false;
                }
                break;
            case Rotate:
                // Rotate mode starts only if the rotate view isn't already running; false is
                // returned either way.
                if (!mRotateImage.started()) {
                    item.setActive(true);
                    setMode(Mode.Rotate);
                }
                return false;
            case FontsMenu:
                // Toggles text mode: entering shows this font menu, leaving goes back to View and
                // shows the parent menu.
                if (!mTextImage.isActive()) {
                    item.setActive(true);
                    setMode(Mode.Text);
                    ((MainActivity) getActivity()).setMenu((Menus.Menu) item);
                } else {
                    setMode(Mode.View);
                    ((MainActivity) getActivity()).setMenu(item.parent);
                }
                return true;
            case Cancel:
                // Leaves without saving, so crop and rotate results are dropped, and the menu
                // moves up two levels.
                item.setActive(false);
                item.parent.setActive(false);
                setMode(Mode.View, false);
                ((MainActivity) getActivity()).setMenu(item.parent.parent);
                return true;
            case Accept:
                item.parent.setActive(false);
                // Saving path: the current mode's result is kept through setPhoto before returning
                // to View.
                setMode(Mode.View, true);
                ((MainActivity) getActivity()).setMenu(item.parent.parent);
                return true;
            case EditMenu:
                // Without a purchase the drawing cache is enabled and the edit dialog shown; with
                // one the item falls through to return false.
                if (!InAppPurchase.hasPurchased()) {
                    mImage.setDrawingCacheEnabled(true);
                    EditDialog.newInstance().show(getActivity().getFragmentManager(),"");
                    return true;
                }
        }

        return false;
    }

    /**
     * Every call marks the photo modified; callers that load an unedited photo clear the flag
     * straight after.
     */
    private void setPhoto(Bitmap bmp) {
        mBmp = bmp;
        mImage.setImageBitmap(bmp);
        setModified(true);
    }

    @Override
    public void onPhotoChanged(long time, final Bitmap bmp) {
        // Skipped while detached.
        if (getActivity() == null)
            return;
        // Captured time is in milliseconds and formatted as elapsed seconds, e.g. 75000 ms shows
        // 01:15.
        mDuration.setText(DateUtils.formatElapsedTime(mPhotos.getCapturedTimeOf(mSlider.getCurrentTime()) / 1000));

        // A null bitmap only updates the label and slider time; otherwise the photo is replaced,
        // the flag cleared, the view-mode menu shown and the text overlay reset.
        if (bmp != null) {
            setPhoto(bmp);

            setModified(false);
            ((MainActivity) getActivity()).setMenu(Menus.getMenuForViewMode());

            mTextImage.reset();
        }

        mSlider.setTime(time);
    }

    @Override
    public void onMenuChanged(Menus.Menu newMenu) {
        // A top-level menu, one with no parent, moves the three views back to where they were.
        if (newMenu.parent == null) {
            mSlider.animate().translationY(0).setDuration(300);
            mDuration.animate().translationY(0).setDuration(300);
            mMenuBtn.animate().translationY(0).setDuration(300);
        } else
            mSlider.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so height and orientation are read on a later UI pass. Example with a
                    // slider height of 100: portrait moves the slider to -100 and the label and
                    // button to -200; landscape moves the slider to +100 and the label and button
                    // to -100, each over 300 ms.
                    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    mSlider.animate().translationY((isPortrait ? -1 : 1) * mSlider.getHeight()).setDuration(300);
                    mDuration.animate().translationY((isPortrait ? 2 : 1) * -mSlider.getHeight()).setDuration(300);
                    mMenuBtn.animate().translationY((!isPortrait ? 1 : 2) * -mSlider.getHeight()).setDuration(300);
                }
            });
    }
}
