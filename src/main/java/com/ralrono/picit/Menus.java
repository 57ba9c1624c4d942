package com.ralrono.picit;

import android.graphics.Typeface;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a container to save the entire navigation structure for
 * PicIt
 */
public class Menus {

    // reference to the menu for viewmode
    private static Menu mViewMenu;

    // reference to the menu for camera mode
    private static Menu mCameraMenu;

    /**
     * Get the main menu instance for viewmode
     */
    public static Menu getMenuForViewMode() {
        return mViewMenu;
    }

    /**
     * Get the main menu instance for cameramode
     */
    public static Menu getMenuForCameraMode() {
        return mCameraMenu;
    }

    // build both root menus once, camera mode first
    static {
        // Both getters return these fields, so every caller shares one menu tree per mode. The
        // tree is built once, when the class is first used.
        mCameraMenu = _getMenuForCameraMode();
        mViewMenu = _getMenuForViewMode();
    }

    // internal method to create the root menu for view mode
    private static Menu _getMenuForViewMode() {
        // prepare actions for correction

        final AcceptableItem rotate = new AcceptableItem(ID.Rotate);
        final AcceptableItem brightness = new AcceptableItem(ID.FilterBrightness);
        final AcceptableItem contrast = new AcceptableItem(ID.FilterContrast);
        final AcceptableItem warmth = new AcceptableItem(ID.FilterWarmth);
        final AcceptableItem saturation = new AcceptableItem(ID.FilterSaturation);

        // Menu items start active by default. The correction actions are switched off before the
        // menu is built.
        rotate.setActive(false);
        brightness.setActive(false);
        contrast.setActive(false);
        warmth.setActive(false);
        saturation.setActive(false);

        final Menu correction = new Menu(ID.CorrectionMenu, false,
                rotate, brightness, contrast, warmth, saturation);

        correction.switchWithOrientation = true;

        // prepare actions for the filters
        final AcceptableItem sepia = new AcceptableItem(ID.FilterSepia);
        final AcceptableItem grayscale = new AcceptableItem(ID.FilterSW);
        final AcceptableItem lomo = new AcceptableItem(ID.FilterExpo);
        final AcceptableItem vignette = new AcceptableItem(ID.FilterVignette);
        final AcceptableItem old = new AcceptableItem(ID.Filter80s);
        final AcceptableItem filter1 = new AcceptableItem(ID.FilterPop);
        final AcceptableItem filter2 = new AcceptableItem(ID.FilterPolar);
        final AcceptableItem filter3 = new AcceptableItem(ID.FilterJungle);

        sepia.setActive(false);
        grayscale.setActive(false);
        lomo.setActive(false);
        vignette.setActive(false);
        old.setActive(false);
        filter1.setActive(false);
        filter2.setActive(false);
        filter3.setActive(false);

        final Menu filters = new Menu(ID.FiltersMenu, false, vignette,
                sepia, grayscale, lomo, old, filter1, filter2
                , filter3);

        filters.switchWithOrientation = true;

        // prepare actions for the fonts
        final Menu fonts = new AutomaticMenu(ID.FontsMenu, false);
        fonts.switchWithOrientation = true;
        try {
            String[] files = App.getApp().getAssets().list("fonts");

            // The Menu constructor has already added Back, so font entries come after it. Each
            // name is cut at the first dot, so "Foo.ttf" becomes "Foo" and "a.b.ttf" becomes "a".
            // A file without a dot makes substring throw, and the IOException catch does not
            // handle that.
            for ( String file : files) {
                final FontItem item = new FontItem(file.substring(0, file.indexOf(".")));
                fonts.subItems.add(item);
            }

        } catch (IOException e) {
            // If listing the assets fails, the fonts menu holds only its Back item.
            e.printStackTrace();
        }

        // prepare actions for editing
        final Menu edit = new Menu(ID.EditMenu, true, correction, filters, fonts);

        final CropMenu crop = new CropMenu();
        crop.switchWithOrientation = true;
        // The landscape twin is a separate menu object, so the flag must be set on it too.
        crop.switched.switchWithOrientation = true;

        final Item record = new Item(ID.Record);

        final Item share = new Item(ID.Share);

        final Item quickcapture = new Item(ID.QuickCapture);

        share.setActive(false);

        // finally set the main menu
        return new Menu(ID.Main, true, edit, crop, record, share, quickcapture);

    }

    // internal method to create the root menu for camera mode
    private static Menu _getMenuForCameraMode() {
        // prepare actions
        final Item flash = new Item(ID.Flash);

        final Item grid = new Item(ID.Grid);

        final Item record = new Item(ID.Pause);

        final Item front = new Item(ID.FrontCam);

        final Item quickcapture = new Item(ID.QuickCapture);

        flash.setActive(false);
        front.setActive(false);

        // finally set the main menu
        return new Menu(ID.Main, true, flash, grid, record, front, quickcapture);
    }

    /**
     * List of symbolic constants
     */

    public enum ID {
        Accept(R.drawable.ic_action_accept),
        Cancel(R.drawable.ic_action_cancel),
        Back(R.drawable.ic_arrow_back_white_24dp),

        FilterBrightness(R.drawable.ic_correct_brightness),
        FilterContrast(R.drawable.ic_correct_contrast),
        FilterWarmth(R.drawable.ic_correct_warmth),
        FilterSaturation(R.drawable.ic_correct_saturation),

        CorrectionMenu(R.drawable.ic_correct),

        FilterSepia,
        FilterSW,
        FilterExpo,
        Filter80s,
        FilterPop,
        FilterPolar,
        FilterJungle,
        FilterVignette,

        Font,

        FiltersMenu(R.drawable.ic_correct_filter),
        FontsMenu(R.drawable.ic_correct_text),
        EditMenu(R.drawable.ic_edit),

        CropSwitch(R.drawable.ic_size_switch),

        Crop9to16(R.drawable.ic_size_9to16),
        Crop3to4(R.drawable.ic_size_3to4),
        Crop5to7(R.drawable.ic_size_5to7),
        Crop4to6(R.drawable.ic_size_4to6),

        Crop16to9(R.drawable.ic_size_16to9),
        Crop4to3(R.drawable.ic_size_4to3),
        Crop7to5(R.drawable.ic_size_7to5),
        Crop6to4(R.drawable.ic_size_6to4),

        CropOwn(R.drawable.ic_size_own),
        Crop1to1(R.drawable.ic_size_1to1),

        // Actions

        CropMenu(R.drawable.ic_cut),
        Record(R.drawable.ic_record),
        Share(R.drawable.ic_share),
        QuickCapture(R.drawable.ic_quickcapture),

        Main,
        FrontCam(R.drawable.ic_frontcam),
        Grid(R.drawable.ic_grid),
        Flash(R.drawable.ic_flash),
        Pause(R.drawable.ic_record_pause),
        Rotate(R.drawable.ic_correct_rotate);

        /**
         * Entries declared without a resource keep this default. The field initializer runs before
         * the constructor body, so a resource passed to the constructor replaces it.
         */
        public int res = R.drawable.ic_edit;

        // set the assigned resource
        ID(
                int aRes) {
            res = aRes;
        }

        // normal constructor
        ID() {
        }
    }

    /**
     * List of menu classes
     */

    /**
     * Basic object for every menu entry
     */
    public static class MenuItem implements Serializable {
        public ID id;
        public Menu parent;
        private boolean active = true;

        /**
         * Toggle the activation status of the item
         */
        public void toggle() {
            setActive(!getActive());
        }

        /**
         * Set the new activation status of the item
         */
        public void setActive(boolean a) {
            // id must be set before this call, because switching on a null enum throws
            // NullPointerException. QuickCapture and Grid are persisted through Prefs and never
            // touch the active field.
            switch (id) {
                case QuickCapture:
                    Prefs.get().setQuickCaptureEnabled(a);
                    break;
                case Grid:
                    Prefs.get().setShowGrid(a);
                    break;
                default:
                    active = a;
                    break;
            }
        }

        /**
         * Get current activation status
         */
        public boolean getActive() {
            // Each call gets a fresh Prefs snapshot, since every Prefs setter drops the cached
            // instance.
            switch (id) {
                case QuickCapture:
                    return Prefs.get().QuickCapture;
                case Grid:
                    return Prefs.get().ShowGrid;
                default:
                    return active;
            }
        }

        public void setParent(final Menu parent) {
            this.parent = parent;
        }
    }

    /**
     * Each menu is a wrapper to its items
     */
    public static class Menu extends MenuItem {
        public List<MenuItem> subItems = new ArrayList<MenuItem>();
        public boolean switchWithOrientation = false;
        public boolean showAsTop;

        public Menu(ID id, boolean showAsTop, MenuItem... aArray) {
            this.id = id;
            this.showAsTop = showAsTop;
            for (MenuItem item : aArray) {
                subItems.add(item);
                item.setParent(this);
            }

            // Every menu except the root gets an inactive Back entry after its own items. An
            // AcceptableItem therefore holds Accept, Cancel and Back.
            if (id != ID.Main) {
                final Item back = new Item(ID.Back);
                back.setActive(false);
                back.setParent(this);
                this.subItems.add(back);
            }
        }
    }

    /**
     * Automatic menu is a convinient copy of the menu to be able to add
     * subitems automatically without having to provide them to the constructor
     * Also it uses the use of inheritance to easily define a custom list of menus
     */
    public static class AutomaticMenu extends Menu {
        public AutomaticMenu(ID id, boolean showAsTop, MenuItem... array) {
            super(id, showAsTop, array);
        }
    }

    /**
     * Normal item that can be clicked
     */
    public static class Item extends MenuItem {

        // constructor with properties
        public Item(ID id) {
            this.id = id;
        }

    }

    /**
     * Menu that provides accept and cancel automatically
     */
    public static class AcceptableItem extends Menu {
        // constructor
        public AcceptableItem(ID id) {
            super(id, false, new Item(ID.Accept), new Item(ID.Cancel));
        }
    }

    /**
     * A crop menu comes as a pair that points at each other through switched. The no-argument
     * constructor builds the portrait set (9:16, 3:4, 5:7, 4:6) and a landscape twin (16:9, 4:3,
     * 7:5, 6:4). The custom and 1:1 entries are the same in both.
     */
    public static class CropMenu extends Menu {
        CropMenu switched;

        public CropMenu() {
            this(true);
            showAsTop = true;
            // This runs after this(true) returns, so switched is still null while that call builds
            // the items.
            switched = new CropMenu(false);
            switched.switched = this;
            switched.id = id;
            switched.showAsTop = true;
        }

        public CropMenu(boolean switchAxis) {
            // constructor
            super(ID.CropMenu, false, new Item(ID.CropSwitch),
                    new AcceptableItem(ID.CropOwn),
                    new AcceptableItem(switchAxis ? ID.Crop9to16 : ID.Crop16to9),
                    new AcceptableItem(switchAxis ? ID.Crop3to4 : ID.Crop4to3),
                    new AcceptableItem(switchAxis ? ID.Crop5to7 : ID.Crop7to5),
                    new AcceptableItem(switchAxis ? ID.Crop4to6 : ID.Crop6to4),
                    new AcceptableItem(ID.Crop1to1));
        }

        /**
         * switched is read here, so only a pair built by the no-argument constructor may be given
         * a parent. The null check ends the mutual call: the twin's setParent finds this menu
         * already parented and stops.
         */
        @Override
        public void setParent(final Menu parent) {
            super.setParent(parent);
            if (switched.parent == null) {
                switched.setParent(parent);
            }
        }
    }

    /**
     * Font Item is a more specialized type of Item that provides a font
     */
    public static class FontItem extends Item {

        /**
         * The name of the font
         */
        public String name;

        /**
         * Constructor
         */
        public FontItem(String aName) {
            super(ID.Font);
            name = aName;
        }

        /**
         * Returns the typeface for the provided font
         */
        public Typeface getTypeface() {
            // The name must be the part before the dot, as cut when the fonts menu is built. Only
            // .ttf files resolve this way.
            return Typeface.createFromAsset(App.getApp().getAssets(), "fonts/" + name + ".ttf");
        }
    }
}
