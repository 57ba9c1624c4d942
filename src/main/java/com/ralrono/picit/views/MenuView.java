/*
 * Shows a menu bar of icons along the bottom edge, or along the right edge when the view's tag is
 * "landscape", in two rows. The row at the edge holds the main menu and the row beside it holds
 * the open submenu, each inside a scroll view, with a separate back icon in one corner. setMenu
 * only stores the requested menu and posts a runnable. That runnable compares the Menu objects
 * kept as tags on the two rows with the new menu, plays a matching transition, and then rebuilds
 * both rows from the menu tree. Taps climb or descend that tree or are handed by reflection to an
 * onMenuItemClick method, starting with the Context. Filter previews and font buttons are drawn
 * into cached bitmaps, and the filter previews are rendered ahead on a background thread.
 */
package com.ralrono.picit.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralrono.picit.App;
import com.ralrono.picit.Filters.Expo;
import com.ralrono.picit.Filters.Filter;
import com.ralrono.picit.Filters.GrayScale;
import com.ralrono.picit.Filters.Jungle;
import com.ralrono.picit.Filters.Polar;
import com.ralrono.picit.Filters.Pop;
import com.ralrono.picit.Filters.Sepia;
import com.ralrono.picit.Filters.Vignette;
import com.ralrono.picit.Filters._80s;
import com.ralrono.picit.Menus;
import com.ralrono.picit.Menus.AcceptableItem;
import com.ralrono.picit.Menus.AutomaticMenu;
import com.ralrono.picit.Menus.FontItem;
import com.ralrono.picit.Menus.ID;
import com.ralrono.picit.Menus.Menu;
import com.ralrono.picit.Menus.MenuItem;
import com.ralrono.picit.Prefs;
import com.ralrono.picit.R;
import com.ralrono.picit.classes.AnimationEndListener;

import java.lang.reflect.Method;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class MenuView extends RelativeLayout implements View.OnClickListener {
    /**
     * Row at the screen edge holding the main menu's items; its tag is the Menu it last showed, or
     * null before the first build.
     */
    private LinearLayout mMenu1;
    /**
     * Row beside row 1 holding the submenu's items; its tag is that submenu, or null while the row
     * is hidden.
     */
    private LinearLayout mMenu2;
    /**
     * Menu last passed to setMenu: either a top-level menu, or a submenu whose parent fills row 1.
     */
    private Menus.Menu mMenu;
    /**
     * 56dp in pixels, e.g. 168 px at density 3.0; the thickness of each row and the side of every
     * generated button bitmap.
     */
    private int mHeight;
    /**
     * When set, only the item with this id is drawn fully opaque and the others at half alpha,
     * overriding the normal dimming rules.
     */
    private ID mHighlight;
    private onMenuChangeListener mListener;
    /**
     * Font button bitmaps keyed by font name; created on first use.
     */
    private HashMap<String, Bitmap> mFontButtonCache;
    /**
     * Filter preview bitmaps keyed by the ID's enum name; filled both by the startup thread and on
     * the UI thread.
     */
    private HashMap<String, Bitmap> mPreviewCache;
    private ImageView mBack;
    private Paint mPaint = new Paint();
    private boolean mPortrait = true;
    /**
     * Item that onBackKey clicks: the Back item of row 1 or the Cancel item of row 2, whichever
     * was built last, since initMenu2 runs after initMenu1.
     */
    private MenuItem mOnBack;
    /**
     * Snapshot of row 1 that dispatchDraw paints while row 1 is rebuilt and slides in; null at all
     * other times.
     */
    private Bitmap mAnimationCache;
    /**
     * Source image for every filter preview, decoded once and then reused.
     */
    private Bitmap mPreviewImg;

    public MenuView(Context context) {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.BLACK);
        // Any tag other than "landscape", including no tag, gives the portrait layout; the choice
        // is fixed for the view's lifetime.
        mPortrait = !"landscape".equals(getTag());


        mMenu1 = new LinearLayout(context);
        mMenu2 = new LinearLayout(context);

        mMenu1.setOrientation(mPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mMenu2.setOrientation(mPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        mBack = new ImageView(context);
        mBack.setImageResource(ID.Back.res);
        mBack.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The back icon starts collapsed and only appears during the transition into a deeper
        // menu; resetAnimation collapses it again.
        mBack.setScaleY(0);

        mHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        final LayoutParams param = new LayoutParams(mHeight, mHeight);
        param.addRule(ALIGN_PARENT_RIGHT, TRUE);
        // The back icon sits in the right-hand corner at the bottom in portrait and at the top in
        // landscape, the end where the rows begin.
        param.addRule(mPortrait ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP, TRUE);
        addView(mBack, param);


        // The scroll containers let a row that is longer than the screen scroll along the bar.
        ViewGroup menuScroll1 = mPortrait ? new HorizontalScrollView(context) : new ScrollView(context);
        ViewGroup menuScroll2 = mPortrait ? new HorizontalScrollView(context) : new ScrollView(context);


        if (mPortrait) {
            menuScroll1.setHorizontalScrollBarEnabled(false);
            menuScroll2.setHorizontalScrollBarEnabled(false);
        } else {
            menuScroll1.setVerticalScrollBarEnabled(false);
            menuScroll2.setVerticalScrollBarEnabled(false);
        }

        // Each row wraps its content along the scroll axis and is exactly mHeight across it.
        menuScroll2.addView(mMenu2, new ViewGroup.LayoutParams(mPortrait ? LayoutParams.WRAP_CONTENT : mHeight, mPortrait ? mHeight : LayoutParams.WRAP_CONTENT));
        menuScroll1.addView(mMenu1, new ViewGroup.LayoutParams(mPortrait ? LayoutParams.WRAP_CONTENT : mHeight, mPortrait ? mHeight : LayoutParams.WRAP_CONTENT));
        LayoutParams param1 = new LayoutParams(mPortrait ? LayoutParams.MATCH_PARENT : mHeight, mPortrait ? mHeight : LayoutParams.MATCH_PARENT);
        LayoutParams param2 = new LayoutParams(mPortrait ? LayoutParams.MATCH_PARENT : mHeight, mPortrait ? mHeight : LayoutParams.MATCH_PARENT);
        // RelativeLayout rules refer to views by id, so the first scroll view gets a random id in
        // 1000 to 10998 that the second one is placed against.
        menuScroll1.setId((int) (Math.random() * 9999 + 1000));
        // Row 1 hugs the bottom edge (portrait) or right edge (landscape), and row 2 sits above it
        // or to its left.
        param1.addRule(mPortrait ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_RIGHT, TRUE);
        param2.addRule(mPortrait ? ABOVE : LEFT_OF, menuScroll1.getId());
        addView(menuScroll1, param1);
        addView(menuScroll2, param2);

        // Renders every preview ahead of time. The thread starts after mHeight is set, because the
        // bitmaps are sized from it. getFilterBitmap is synchronized, so a UI-thread request waits
        // for any preview being drawn here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getFilterBitmap(ID.FilterPop);
                getFilterBitmap(ID.FilterPolar);
                getFilterBitmap(ID.FilterJungle);
                getFilterBitmap(ID.FilterSW);
                getFilterBitmap(ID.FilterExpo);
                getFilterBitmap(ID.FilterSepia);
                getFilterBitmap(ID.FilterVignette);
                getFilterBitmap(ID.Filter80s);
            }
        }).start();

    }

    /**
     * Rebuilds the current rows with the new highlight; with no menu set yet, setMenu(null) does
     * nothing.
     */
    public void setHightlight(ID id) {
        mHighlight = id;
        setMenu(mMenu);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (mPortrait) {
            mPaint.setAlpha(178);
            canvas.drawRect(0, getHeight() / 2, getWidth(), getHeight(), mPaint);
            mPaint.setAlpha(127);
            if (mMenu2.getVisibility() == VISIBLE || mAnimationCache != null) {
                canvas.drawRect(0, 0, getWidth(), getHeight() / 2, mPaint);
            }
            if (mAnimationCache != null) canvas.drawBitmap(mAnimationCache, 0, 0, null);
        } else {
            mPaint.setAlpha(178);
            canvas.drawRect(getWidth() / 2, 0, getWidth(), getHeight(), mPaint);
            mPaint.setAlpha(127);
            if (mMenu2.getVisibility() == VISIBLE || mAnimationCache != null) {
                canvas.drawRect(0, 0, getWidth() / 2, getHeight(), mPaint);
            }
            if (mAnimationCache != null) canvas.drawBitmap(mAnimationCache, 0, 0, null);

        }
        // Children are drawn last so the icons appear over the bands and the snapshot.
        super.dispatchDraw(canvas);
    }

    /**
     * Rebuilds both rows from mMenu, for example to update item alpha after a click.
     */
    private void refresh() {
        setMenu(mMenu);
    }

    /**
     * A newly set listener is told the current menu at once, so it does not have to wait for the
     * next change.
     */
    public void setMenuChangeListener(onMenuChangeListener listener) {
        mListener = listener;
        if (mMenu != null && mListener != null) {
            mListener.onMenuChanged(mMenu);
        }
    }

    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Passing null re-shows the current menu. Otherwise the menu is stored and applied on the next
     * loop pass, so several calls in one frame end in one rebuild for the last menu.
     */
    public void setMenu(Menu menu) {
        if (menu == null) {
            // refresh
            if (mMenu != null)
                setMenu(mMenu);
        } else {
            mMenu = menu;
            post(mSetMenu);
        }
    }

    /**
     * Applies mMenu by choosing a transition from how the new menu relates to the menus tagged on
     * the rows. Each branch ends with both rows rebuilt through initMenu1 and initMenu2 and the
     * view's transforms reset.
     */
    private Runnable mSetMenu = new Runnable() {

        @Override
        public void run() {
            // Removes any further queued copies of this runnable, so repeated setMenu calls before
            // it runs apply mMenu only once.
            removeCallbacks(this);
            if (mListener != null) mListener.onMenuChanged(mMenu);
            final Menu mainMenu;
            final Menu subMenu;
            // A showAsTop menu fills row 1 and leaves row 2 empty. Any other menu shows its parent
            // in row 1 and itself in row 2, so it must have a parent.
            if (mMenu.showAsTop) {
                mainMenu = mMenu;
                subMenu = null;
            } else {
                mainMenu = mMenu.parent;
                subMenu = mMenu;
            }

            // Final step shared by several branches: clear the animation transforms, then rebuild
            // both rows.
            AnimationEndListener animList = new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetAnimation();
                    initMenu1(mainMenu, subMenu);
                    initMenu2(mainMenu, subMenu);
                }
            };

            // First build, when row 1 has never been filled: no animation.
            if (mMenu1.getTag() == null) {
                animList.onAnimationEnd(null);
            } else if (mMenu2.getTag() == mainMenu) {
                AnimationEndListener listener = new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        resetAnimation();
                        initMenu1(mainMenu, subMenu);
                        initMenu2(mainMenu, subMenu);
                    }
                };
                if (mPortrait) {
                    animate().yBy(getHeight() / 2).setListener(listener);
                } else {
                    animate().xBy(getWidth() / 2).setListener(listener);
                }
            } else if (mMenu1.getTag() == mainMenu.parent) {
                if (mPortrait) {
                    boolean cropMenu = mainMenu.id == ID.CropMenu;

                    // Crop menus keep the back icon at the left (initMenu1 also puts their Back
                    // item first); other menus put it at 80% of the width, and the row-1 icons
                    // gather just left of it at 78%.
                    mBack.setX(cropMenu ? 0 : getWidth() * .8f);
                    for (int i = 0; i < mMenu1.getChildCount(); i++) {
                        final int index = i;
                        final View child = mMenu1.getChildAt(i);
                        // Each icon moves to the gathering point, halves in size and turns 90°
                        // over 400 ms. It then turns 180° more, shrinks to nothing and runs
                        // animList. The first icon's end also spins the back icon in from -180° at
                        // full scale.
                        child.animate().x(cropMenu ? 0 : getWidth() * .78f).scaleY(.5f).scaleX(.5f).rotationBy(90f).setDuration(400).setListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (index == 0) {
                                    mBack.setRotation(-180);
                                    mBack.animate().rotationBy(180).scaleY(1).scaleX(1).setDuration(400);
                                }
                                child.animate().rotationBy(180).scaleY(0).scaleX(0).setDuration(400).setListener(animList);
                            }
                        });
                    }
                    // The submenu row shrinks away quickly, in 100 ms, while the main icons
                    // gather.
                    mMenu2.animate().scaleX(0).scaleY(0).setDuration(100);
                } else {
                    // In landscape the icons gather at a y of height / (items * 5), in integer
                    // pixels; e.g. a height of 1000 with 5 items gives 1000 / 25 = 40.
                    mBack.setY(getHeight() / (mainMenu.subItems.size() * 5));
                    for (int i = 0; i < mMenu1.getChildCount(); i++) {
                        final int index = i;
                        final View child = mMenu1.getChildAt(i);
                        child.animate().y(getHeight() / (mainMenu.subItems.size() * 5)).scaleY(.5f).scaleX(.5f).rotationBy(90f).setDuration(400).setListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (index == 0) {
                                    mBack.setRotation(-180);
                                    mBack.animate().rotationBy(180).scaleY(1).scaleX(1).setDuration(400);
                                }
                                child.animate().rotationBy(180).scaleY(0).scaleX(0).setDuration(400).setListener(animList);
                            }
                        });
                    }

                }
            } else if (mMenu1.getTag() != null && mainMenu == ((Menu) mMenu1.getTag()).parent && mMenu2.getTag() == null) {

                for (int i = 0; i < mainMenu.subItems.size(); i++) {
                    final int index = i;
                    final ImageView img = new ImageView(getContext());
                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    img.setImageResource(mainMenu.subItems.get(i).id.res);
                    img.setScaleY(0);
                    img.setScaleX(0);
                    img.setAlpha(0.5f);
                    // The temporary icon borrows the back icon's layout params, so it starts in
                    // the same corner.
                    addView(img, mBack.getLayoutParams());
                    img.bringToFront();


                    ViewPropertyAnimator anim;

                    if (mPortrait) {
                        img.setX(mBack.getX());
                        // Portrait slot x is width * i / n + width / 50; e.g. width 1000 and 4
                        // items put item 2 at 500 + 20 = 520. Row 1 slides away from the side the
                        // back icon is on.
                        anim = img.animate().setDuration(1000).rotationBy(360f).x(getWidth() * i / mainMenu.subItems.size() + getWidth() / 50).scaleY(1).scaleX(1);
                        mMenu1.animate().scaleX(0).translationX((0 - mMenu1.getWidth()) * (mBack.getX() < getWidth() / 2 ? -1 : 1)).setDuration(1000);
                    } else {
                        // Landscape slots run in reverse, (n - 1 - i) / n of the height, so the
                        // first item lands at the bottom, matching the reversed order initMenu1
                        // gives landscape rows.
                        anim = img.animate().setDuration(1000).rotationBy(360f).y(getHeight() * (mainMenu.subItems.size() - 1 - i) / mainMenu.subItems.size() + getHeight() / 50).scaleY(1).scaleX(1);
                        mMenu1.animate().scaleY(0).translationY(mMenu1.getHeight()).setDuration(1000);
                    }
                    anim.setListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // All icons share the same one-second duration and start in order, so
                            // the rows are rebuilt when the last icon's animation ends; every
                            // temporary icon removes itself.
                            if (index == mainMenu.subItems.size() - 1) {
                                resetAnimation();
                                initMenu1(mainMenu, subMenu);
                                initMenu2(mainMenu, subMenu);
                            }
                            removeView(img);
                        }
                    });
                }
            } else if (mMenu1.getTag() != null && mainMenu == ((Menu) mMenu1.getTag()).parent) {
                mMenu1.buildDrawingCache();
                mAnimationCache = mMenu1.getDrawingCache();
                initMenu1(mainMenu, subMenu);
                mMenu2.removeAllViews();


                if (mPortrait) {
                    // Shifts the bar out by one row before animating it back, so the new row 1
                    // slides in from outside the view.
                    setY(getY() + mMenu1.getHeight());
                    animate().yBy(-mMenu1.getHeight()).setDuration(500).setListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((View) mMenu2.getParent()).setVisibility(VISIBLE);
                            initMenu2(mainMenu, subMenu);
                            // The snapshot is dropped and the view invalidated so dispatchDraw
                            // stops painting it.
                            mAnimationCache = null;
                            invalidate();
                            mMenu1.destroyDrawingCache();
                        }
                    });
                } else {
                    setX(getX() + mMenu1.getWidth());
                    animate().xBy(-mMenu1.getWidth()).setDuration(500).setListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((View) mMenu2.getParent()).setVisibility(VISIBLE);
                            initMenu2(mainMenu, subMenu);
                            mAnimationCache = null;
                            invalidate();
                            mMenu1.destroyDrawingCache();
                        }
                    });
                }


            } else {
                animList.onAnimationEnd(null);
            }
        }
    };

    /**
     * Clears the transforms left by the transitions on the bar and on both rows. Children need no
     * reset because initMenu1 and initMenu2 replace them. The back icon is collapsed again.
     */
    private void resetAnimation() {
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1);
        setScaleY(1);
        setRotation(0);

        mMenu1.setTranslationX(0);
        mMenu1.setTranslationY(0);
        mMenu1.setScaleX(1);
        mMenu1.setScaleY(1);
        mMenu1.setRotation(0);

        mMenu2.setTranslationX(0);
        mMenu2.setTranslationY(0);
        mMenu2.setScaleX(1);
        mMenu2.setScaleY(1);
        mMenu2.setRotation(0);

        mBack.setScaleY(0);
    }

    /**
     * Refills row 1 with one button per item of the given menu, scrolled back to its start. Along
     * the row each button is max(mHeight, shorter screen side / item count) long; e.g. 1080 px
     * over 6 items gives 180, while 10 items give 108, so mHeight is used and the row scrolls.
     */
    private void initMenu1(Menu menu, Menu subMenu) {
        mOnBack = null;
        if (mPortrait) {
            ((HorizontalScrollView) mMenu1.getParent()).setScrollX(0);
        } else {
            ((ScrollView) mMenu1.getParent()).setScrollY(0);
        }
        DisplayMetrics dm = App.getDisplayMetrics();
        int size = Math.min(dm.widthPixels, dm.heightPixels);
        mMenu1.removeAllViews();
        for (MenuItem item : menu.subItems) {
            final ImageView img = new ImageView(getContext());
            // Items of the filters menu show rendered previews instead of their icon resource;
            // this reads item.parent, so every item here needs a parent.
            if (item.parent.id == ID.FiltersMenu && item.id != ID.Back) {
                img.setImageBitmap(getFilterBitmap(item.id));
            } else {
                img.setImageResource(item.id.res);
            }
            if (item.id == ID.Back)
                mOnBack = item;
            img.setTag(item);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setOnClickListener(this);
            // Items other than the open submenu are dimmed when inactive or when they are menus
            // themselves, so the open submenu stands out.
            if (item != subMenu && (!item.getActive() || item instanceof Menu))
                img.setAlpha(0.5f);
            // A highlight overrides that dimming for every item except Record.
            if (mHighlight != null && item.id != ID.Record) {
                img.setAlpha(mHighlight == item.id ? 1 : 0.5f);
            }
            // In landscape, items are appended top-down only for menus that switch with
            // orientation, and never for Back. All other landscape items are inserted at index 0,
            // which reverses their order so the first item ends at the bottom.
            if (!mPortrait && menu.switchWithOrientation && ID.Back != item.id) {
                mMenu1.addView(img, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(mHeight, size / menu.subItems.size())));
            } else if (!mPortrait) {
                mMenu1.addView(img, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(mHeight, size / menu.subItems.size())));
            } else if (menu.id == ID.CropMenu && item.id == ID.Back) {
                mMenu1.addView(img, 0, new LinearLayout.LayoutParams(Math.max(mHeight, size / menu.subItems.size()), LayoutParams.MATCH_PARENT));
            } else {
                mMenu1.addView(img, new LinearLayout.LayoutParams(Math.max(mHeight, size / menu.subItems.size()), LayoutParams.MATCH_PARENT));
            }
        }
        mMenu1.setTag(menu);
    }

    /**
     * Refills row 2 with the submenu's items, or hides the row when there is none. Null and Back
     * entries are skipped, and every button starts at half alpha unless it is the highlight.
     */
    private void initMenu2(final Menu menu, final Menu subMenu) {
        if (mPortrait) {
            ((HorizontalScrollView) mMenu2.getParent()).setScrollX(0);
        } else {
            ((ScrollView) mMenu2.getParent()).setScrollY(0);
        }
        DisplayMetrics dm = App.getDisplayMetrics();
        int size = Math.min(dm.widthPixels, dm.heightPixels);
        mMenu2.removeAllViews();
        if (subMenu != null) {
            mMenu2.setVisibility(VISIBLE);
            for (MenuItem item : subMenu.subItems) {
                if (item == null || item.id == ID.Back)
                    continue;
                final ImageView img = new ImageView(getContext());
                img.setAlpha(0.5f);
                if (mHighlight != null) {
                    img.setAlpha(mHighlight == item.id ? 1 : 0.5f);
                }
                if (item.parent != null && item.parent.id == ID.FiltersMenu && item.id != ID.Back) {
                    img.setImageBitmap(getFilterBitmap(item.id));
                } else if (item instanceof FontItem) {
                    img.setImageBitmap(getFontButtonBitmap((FontItem) item));
                } else {
                    img.setImageResource(item.id.res);
                }
                // A Cancel item here replaces row 1's Back item as the target of onBackKey.
                if (item.id == ID.Cancel)
                    mOnBack = item;
                img.setTag(item);
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.setOnClickListener(this);
                if (!mPortrait && subMenu.switchWithOrientation) {
                    // The length is shared over item count minus one, e.g. 1080 px over 5 entries
                    // gives 270 per button.
                    mMenu2.addView(img, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(mHeight, size / (subMenu.subItems.size() - 1))));
                } else if (!mPortrait) {
                    mMenu2.addView(img, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(mHeight, size / (subMenu.subItems.size() - 1))));
                } else {
                    mMenu2.addView(img, new LinearLayout.LayoutParams(Math.max(mHeight, size / (subMenu.subItems.size() - 1)), LayoutParams.MATCH_PARENT));
                }
            }
        } else {
            mMenu2.setVisibility(GONE);
        }
        mMenu2.setTag(subMenu);

    }

    /**
     * Returns a button for a font: "Aa" in that font at half the button height, with the font's
     * name below it in the default typeface. The result is cached by name, so a second font with
     * the same name gets the first one's bitmap.
     */
    private Bitmap getFontButtonBitmap(FontItem fontItem) {
        if (mFontButtonCache == null)
            mFontButtonCache = new HashMap<>();
        else if (mFontButtonCache.containsKey(fontItem.name))
            return mFontButtonCache.get(fontItem.name);
        Bitmap bmp = Bitmap.createBitmap(mHeight, mHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint textPaint = new Paint();
        textPaint.setTypeface(fontItem.getTypeface());
        textPaint.setTextSize(mHeight / 2);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        c.drawText("Aa", mHeight / 2, mHeight * 0.6f, textPaint);
        textPaint.setTextSize(mHeight / 5);
        textPaint.setTypeface(Typeface.DEFAULT);
        String name = fontItem.name;
        // shorten the label until it fits, ending it with "..."
        while (textPaint.measureText(name) > mHeight * 0.9) {
            if (name.endsWith("..."))
                name = name.substring(0, name.length() - 3);
            name = name.substring(0, name.length() - 1);
            name += "...";
        }
        c.drawText(name, mHeight / 2, (float) (mHeight * 0.9), textPaint);
        mFontButtonCache.put(fontItem.name, bmp);
        return bmp;
    }

    /**
     * Returns a preview button for a filter id: the preview image with that filter applied, drawn
     * above the filter's name, cached by enum name. Synchronized because the startup thread and
     * the UI thread both fill the cache.
     */
    private synchronized Bitmap getFilterBitmap(ID id) {
        if (mPreviewCache == null)
            mPreviewCache = new HashMap<>();
        if (mPreviewCache.containsKey(id.name())) return mPreviewCache.get(id.name());
        if (mPreviewImg == null) mPreviewImg = BitmapFactory.decodeResource(getResources(), R.drawable.effects_preview);
        GPUImage image = new GPUImage(getContext());
        image.setImage(mPreviewImg);
        Filter filter = null;
        switch (id) {
            case FilterSepia:
                filter = new Sepia();
                break;
            case FilterSW:
                filter = new GrayScale();
                break;
            case FilterExpo:
                filter = new Expo();
                break;
            case Filter80s:
                filter = new _80s();
                break;
            case FilterPop:
                filter = new Pop();
                break;
            case FilterPolar:
                filter = new Polar();
                break;
            case FilterJungle:
                filter = new Jungle();
                break;
            case FilterVignette:
                filter = new Vignette();
                break;
        }
        // Adjustable filters are shown at strength 100.
        if (filter.canAdjust())
            filter.adjust(100);

        image.setFilter(filter.getFilter());
        Bitmap bmp = Bitmap.createBitmap(mHeight, mHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint textPaint = new Paint();
        textPaint.setTextSize(mHeight / 2);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        // The filtered image is scaled into the box from (h/5, h/10) to (8h/10, 7h/10); with h =
        // 168 that is 33,16 to 134,117, leaving room for the label below.
        c.drawBitmap(image.getBitmapWithFilterApplied(), null, new Rect(mHeight / 5, mHeight / 10, mHeight * 8 / 10, mHeight * 7 / 10), null);
        textPaint.setTextSize(mHeight / 5);
        textPaint.setTypeface(Typeface.DEFAULT);
        // The label is the enum name without its "Filter" prefix, e.g. FilterSepia gives "Sepia"
        // and FilterSW gives "SW".
        String name = id.name().substring("Filter".length());
        // shorten the label until it fits, ending it with "..."
        while (textPaint.measureText(name) > mHeight * 0.9) {
            if (name.endsWith("..."))
                name = name.substring(0, name.length() - 3);
            name = name.substring(0, name.length() - 1);
            name += "...";
        }
        c.drawText(name, mHeight / 2, (float) (mHeight * 0.9), textPaint);
        mPreviewCache.put(id.name(), bmp);
        return mPreviewCache.get(id.name());
    }


    @Override
    public void onClick(View v) {
        MenuItem menuItem = (MenuItem) v.getTag();
        onClick(menuItem);
    }

    /**
     * Handles a tap or onBackKey on an item: it first leaves special menus the tap is outside of,
     * then lets the onMenuItemClick chain act on the item, and finally either opens or closes a
     * menu or rebuilds the rows.
     */
    public void onClick(MenuItem menuItem) {

        Object obj;

        // While the intro is showing, every item tap is ignored.
        if (Prefs.get().ShowIntro) return;

        // Tapping outside an acceptable menu first clicks that menu's entry at index 1; CropSwitch
        // and Accept are exempt from this.
        if (mMenu instanceof AcceptableItem && !mMenu.subItems.contains(menuItem) && menuItem.id != ID.CropSwitch && menuItem.id != ID.Accept) {
            onClick(mMenu.subItems.get(1));
        }
        // Tapping outside an automatic menu first clicks the menu itself. With no handler claiming
        // that click, its id equals mMenu's, so the menu closes to its parent before the tapped
        // item is handled.
        if (mMenu instanceof AutomaticMenu && !(menuItem == mMenu || menuItem.parent == mMenu || menuItem instanceof FontItem)) {
            onClick(mMenu);
        }

        // A Back item's parent is the menu it sits in, so this shows that menu's parent.
        if (menuItem.id == ID.Back) {
            setMenu(menuItem.parent.parent);
        } else {
            // pass the click along the chain of onMenuItemClick handlers until one returns a Boolean
            obj = getContext();
            // Calls the object's public onMenuItemClick(MenuItem), starting with the Context. A
            // non-Boolean result is asked the same way. The chain ends at a Boolean, or at null
            // when the method is missing, throws, returns null or is void.
            while (obj != null && !(obj instanceof Boolean)) {
                try {
                    Method m = obj.getClass().getMethod("onMenuItemClick", MenuItem.class);
                    obj = m.invoke(obj, menuItem);
                } catch (Exception e) {
                    obj = null;
                }
            }
            // A menu item opens its menu unless a handler returned true. Tapping the menu already
            // shown closes it to its parent.
            if (menuItem instanceof Menu && (obj == null || !((boolean) obj))) {
                if (menuItem.id != mMenu.id) {
                    setMenu(((Menu) menuItem));
                } else {
                    setMenu(menuItem.parent);
                }
            } else {
                // Non-menu items, and menus a handler claimed, only rebuild the rows, so active
                // states and alpha are refreshed.
                refresh();
            }
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public interface onMenuChangeListener {
        void onMenuChanged(Menus.Menu menu);
    }

    /**
     * Carries the menu, row size, highlight and both bitmap caches across a view state save.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private Menu menu;
        private int height;
        private ID highlight;
        private HashMap<String, Bitmap> fontButtonCache;
        private HashMap<String, Bitmap> previewCache;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the order writeToParcel writes them. The cached bitmaps stay out
         * of the parcel; they come back only when the state is restored in the same process, as on
         * rotation, and are drawn again otherwise.
         */
        private SavedState(Parcel in) {
            super(in);
            menu = (Menu) in.readSerializable();

            height = in.readInt();
            highlight = (ID) in.readSerializable();
            fontButtonCache = new HashMap<>();
            previewCache = new HashMap<>();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // writeSerializable stores the whole object graph reachable from the menu, so a
            // restored menu is a new copy rather than the saved instance.
            out.writeSerializable(menu);
            out.writeInt(height);
            out.writeSerializable(highlight);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.menu = mMenu;
        ss.height = mHeight;
        ss.highlight = mHighlight;
        ss.fontButtonCache = mFontButtonCache;
        ss.previewCache = mPreviewCache;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not written by this class goes to the superclass untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mMenu = ss.menu;
        mHeight = ss.height;
        mHighlight = ss.highlight;
        mFontButtonCache = ss.fontButtonCache;
        mPreviewCache = ss.previewCache;
        // Rebuilds the rows for the restored menu; nothing is shown if no menu was saved.
        refresh();
    }

    /**
     * Returns false when no Back or Cancel item is on display. Otherwise it clicks that item
     * through the normal tap path, intro check included, and reports the key as handled.
     */
    public boolean onBackKey() {
        if (mOnBack == null)
            return false;
        onClick(mOnBack);
        return true;
    }

}
