/*
 * Checks how the Filters classes turn a 0..100 setting into GPUImage filter parameters. Each test
 * builds a filter and calls adjust, then reads getCurrent or the private fields of getFilter()
 * through ReflectionHelpers.
 */
package com.ralrono.picit;

import android.graphics.PointF;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

import static org.junit.Assert.assertEquals;

/** Filters' rules: the 0..100 clamp, each parameter range, the tone curve file format. */
public class FiltersTest extends PicItTestCase {

    /**
     * Reads a private float field of a GPUImage filter; the generic getField result unboxes to
     * float.
     */
    private static float field(Object filter, String name) {
        return ReflectionHelpers.getField(filter, name);
    }

    @Test
    public void percentagesAreClampedTo0To100() {
        Filters.Filter brightness = new Filters.Brightness();
        assertEquals(75, brightness.getCurrent());
        // Input is clamped before it is mapped: 150 is stored as 100, which maps to the top of the
        // brightness range, 0.75.
        brightness.adjust(150);
        assertEquals(100, brightness.getCurrent());
        assertEquals(0.75f, field(brightness.getFilter(), "mBrightness"), 0.001f);
        // -20 becomes 0, the bottom of the range, -0.75.
        brightness.adjust(-20);
        assertEquals(0, brightness.getCurrent());
        assertEquals(-0.75f, field(brightness.getFilter(), "mBrightness"), 0.001f);
    }

    @Test
    public void eachFilterMapsThePercentageOntoItsRange() {
        Filters.Filter brightness = new Filters.Brightness();
        // Linear over -0.75..0.75, so 75 gives -0.75 + 1.5 * 0.75 = 0.375. GrayScale runs the
        // other way: 0 keeps saturation 1 and 100 removes it.
        brightness.adjust(75);
        assertEquals(0.375f, field(brightness.getFilter(), "mBrightness"), 0.001f);
        Filters.Filter gray = new Filters.GrayScale();
        gray.adjust(100);
        assertEquals(0f, field(gray.getFilter(), "mSaturation"), 0.001f);
        gray.adjust(0);
        assertEquals(1f, field(gray.getFilter(), "mSaturation"), 0.001f);
        Filters.Filter contrast = new Filters.Contrast();
        contrast.adjust(50);
        assertEquals(1.25f, field(contrast.getFilter(), "mContrast"), 0.001f);
        Filters.Filter vignette = new Filters.Vignette();
        vignette.adjust(100);
        assertEquals(0f, field(vignette.getFilter(), "mVignetteStart"), 0.001f);
        assertEquals(0.5f, field(vignette.getFilter(), "mVignetteEnd"), 0.001f);
    }

    @Test
    public void toneCurvesComeFromTheRawFilesBlendedByIntensity() {
        // A new filter sits at intensity 0, and the tone curve is the first filter of its group.
        Filters.Filter pop = new Filters.Pop();
        Object tone = ((GPUImageFilterGroup) pop.getFilter()).getFilters().get(0);
        // built at intensity 0: the curve is the identity
        for (PointF p : (PointF[]) ReflectionHelpers.getField(tone, "mRgbCompositeControlPoints"))
            assertEquals(p.x, p.y, 0.0001f);
        // At 100 the points are the full curve's: five composite points, the second at (64, 60) on
        // a 0..255 scale.
        pop.adjust(100);
        PointF[] composite = ReflectionHelpers.getField(tone, "mRgbCompositeControlPoints");
        assertEquals(5, composite.length);
        assertEquals(64 / 255f, composite[1].x, 0.0001f);
        assertEquals(60 / 255f, composite[1].y, 0.0001f);
        PointF[] red = ReflectionHelpers.getField(tone, "mRedControlPoints");
        assertEquals(136 / 255f, red[1].y, 0.0001f);
        // At 50 each y lies halfway between the curve and the identity, e.g. (150 + 128) / 2 / 255
        // for the third composite point.
        pop.adjust(50);
        composite = ReflectionHelpers.getField(tone, "mRgbCompositeControlPoints");
        assertEquals((150 / 255f + 128 / 255f) / 2, composite[2].y, 0.0001f);
        PointF[] blue = ReflectionHelpers.getField(tone, "mBlueControlPoints");
        assertEquals(2, blue.length);
    }
}
