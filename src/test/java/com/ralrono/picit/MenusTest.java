/*
 * Checks the shape of the menu trees that Menus builds and how the menu view answers taps. The
 * first two tests walk the static trees directly. The last two drive the app through
 * PicItTestCase's click, which taps an item's on-screen button and idles the main looper.
 */
package com.ralrono.picit;

import android.view.View;

import com.ralrono.picit.views.TextImageView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Menus' and MenuView's rules: Back items, crop twins, clicks outside an open menu. */
public class MenusTest extends PicItTestCase {

    /**
     * Collects the ids of a menu's direct sub-items in order, for comparison with an expected
     * list.
     */
    private static List<Menus.ID> ids(Menus.Menu menu) {
        List<Menus.ID> ids = new ArrayList<>();
        for (Menus.MenuItem item : menu.subItems)
            ids.add(item.id);
        return ids;
    }

    /** Every menu but the root holds one inactive Back. */
    private static void checkBack(Menus.Menu menu) {
        // Recurses depth first, and font items are left out of the parent check.
        for (Menus.MenuItem item : menu.subItems) {
            if (!(item instanceof Menus.FontItem))
                assertSame(menu, item.parent);
            if (item instanceof Menus.Menu)
                checkBack((Menus.Menu) item);
        }
        int backs = 0;
        for (Menus.MenuItem item : menu.subItems)
            if (item.id == Menus.ID.Back) {
                backs++;
                assertFalse(item.getActive());
            }
        assertEquals(menu.id == Menus.ID.Main ? 0 : 1, backs);
    }

    @Test
    public void everyMenuButTheRootHasBackAndAcceptableItemsOfferAcceptCancel() {
        checkBack(Menus.getMenuForViewMode());
        checkBack(Menus.getMenuForCameraMode());
        // The view menu's first item is a menu whose first item is the correction menu; that
        // menu's first sub-item offers Accept, Cancel and Back.
        Menus.Menu correction = (Menus.Menu) ((Menus.Menu) Menus.getMenuForViewMode().subItems.get(0)).subItems.get(0);
        assertEquals(Arrays.asList(Menus.ID.Accept, Menus.ID.Cancel, Menus.ID.Back), ids((Menus.Menu) correction.subItems.get(0)));
    }

    @Test
    public void cropMenusComeAsTwinsUnderTheViewMenu() {
        Menus.CropMenu crop = (Menus.CropMenu) Menus.getMenuForViewMode().subItems.get(1);
        // The twins point at each other and share parent and id; the twin is the one shown on top
        // and swapped with orientation.
        assertSame(crop, crop.switched.switched);
        assertSame(Menus.getMenuForViewMode(), crop.switched.parent);
        assertEquals(Menus.ID.CropMenu, crop.switched.id);
        assertTrue(crop.switched.showAsTop && crop.switched.switchWithOrientation);
        assertEquals(Arrays.asList(Menus.ID.CropSwitch, Menus.ID.CropOwn, Menus.ID.Crop16to9, Menus.ID.Crop4to3, Menus.ID.Crop7to5,
                Menus.ID.Crop6to4, Menus.ID.Crop1to1, Menus.ID.Back), ids(crop.switched));
    }

    @Test
    public void aClickOutsideAnOpenAcceptCancelMenuCancelsItFirst() throws Exception {
        // pausedWithFrames starts the app, feeds two camera frames and pauses on the view screen.
        pausedWithFrames(2);
        click(Menus.ID.CropMenu);
        click(Menus.ID.Crop1to1);
        // Back then closes the crop view, and the menu ends at the root.
        click(Menus.ID.Back);
        assertEquals(View.GONE, activity.findViewById(R.id.cropView).getVisibility());
        assertEquals(Menus.ID.Main, menuView().getMenu().id);
        // a crop switch inside an open crop is no click outside
        click(Menus.ID.CropMenu);
        click(Menus.ID.Crop3to4);
        // The switch turns the open 3:4 crop's menu into its 4:3 twin and leaves the crop view
        // showing.
        click(Menus.ID.CropSwitch);
        assertEquals(Menus.ID.Crop4to3, menuView().getMenu().id);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cropView).getVisibility());
    }

    @Test
    public void aClickOutsideTheOpenFontsMenuClosesItFirst() throws Exception {
        // unlocked ends in the edit menu, where fonts and corrections sit side by side.
        unlocked();
        click(Menus.ID.FontsMenu);
        TextImageView text = (TextImageView) activity.findViewById(R.id.textView);
        assertTrue(text.isActive());
        // Tapping another menu while fonts are open deactivates the text view, then opens the
        // tapped menu.
        click(Menus.ID.CorrectionMenu);
        assertFalse(text.isActive());
        assertEquals(Menus.ID.CorrectionMenu, menuView().getMenu().id);
    }
}
