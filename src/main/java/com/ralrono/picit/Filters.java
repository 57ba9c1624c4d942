/*
 * Wraps GPUImage filters as effects whose strength is a percentage from 0 to 100. Each Filter
 * subclass owns its GPU filter objects and maps the clamped percentage onto their parameters
 * through the linear range helpers. getFilter returns either that filter or a group of them. The
 * tone-curve effects reread their points from a raw text resource on every adjustment, blending
 * them toward the identity curve by the strength. Groups reuse the member filters, so later
 * adjustments reach groups already returned.
 */
package com.ralrono.picit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class Filters {

    /**
     * Reads a text resource of curve lines: lines starting with # are skipped, and each other line
     * holds space-separated x y pairs from 0 to 255. The first such line sets the composite curve,
     * then red, green and blue; further lines are counted but ignored. A read error ends parsing
     * and keeps curves already set.
     */
    private static void setCurvesFromResource(GPUImageToneCurveFilter tone, int id, float intensity) {
        InputStream inputStream = App.getApp().getResources().openRawResource(id);
        InputStreamReader inputreader = new InputStreamReader(inputStream);

        try (BufferedReader buffreader = new BufferedReader(inputreader)) {
            int color = 0;
            while (true) {
                String line = buffreader.readLine();

                if (line == null)
                    break;

                if (!line.startsWith("#")) {
                    String[] parts = line.split(" ");

                    List<PointF> points = new ArrayList<>();
                    for (int i = 0; i < parts.length; i += 2) {
                        int x = Integer.parseInt(parts[i]);
                        int y = Integer.parseInt(parts[i + 1]);
                        // Negative pairs are dropped. Each y is blended toward the identity y = x
                        // by intensity: pair 128 200 at 0.5 gives (0.502, 0.643). At intensity 0
                        // the curve is the identity.
                        if (x >= 0 && y >= 0)
                            points.add(new PointF(x / 255f, (y / 255f) * intensity + (x / 255f) * (1f - intensity)));
                    }

                    switch (color) {
                        case 0:
                            tone.setRgbCompositeControlPoints(points.toArray(new PointF[points.size()]));
                            break;
                        case 1:
                            tone.setRedControlPoints(points.toArray(new PointF[points.size()]));
                            break;
                        case 2:
                            tone.setGreenControlPoints(points.toArray(new PointF[points.size()]));
                            break;
                        case 3:
                            tone.setBlueControlPoints(points.toArray(new PointF[points.size()]));
                            break;
                    }
                    ++color;
                }
            }
        } catch (IOException e) {
        }
    }

    public static abstract class Filter implements Serializable {
        /**
         * Last applied strength in percent. Constructors only record a start value; the GPU filter
         * keeps its own initial settings until adjust is called.
         */
        private int current;

        private Filter(int startPercent) {
            current = startPercent;
        }

        private Filter() {
            current = 100;
        }

        /**
         * Linear map of 0..100 onto start..end, where start may exceed end for reversed effects.
         * Example: range(75, -0.75f, 0.75f) is 0.375.
         */
        float range(int percentage, float start, float end) {
            return (end - start) * percentage / 100.0f + start;
        }

        /**
         * Integer version whose division truncates: range(33, 0, 10) gives 3.
         */
        int range(int percentage, int start, int end) {
            return (end - start) * percentage / 100 + start;
        }

        public int getCurrent() {
            return current;
        }

        /**
         * Clamped before being stored, so -5 acts as 0 and 130 as 100.
         */
        public void adjust(int percentage) {
            if (percentage < 0)
                percentage = 0;
            if (percentage > 100)
                percentage = 100;
            current = percentage;
            adjustFilter(percentage);
        }

        /**
         * Receives an already clamped 0..100 value.
         */
        public abstract void adjustFilter(int percentage);

        public abstract boolean canAdjust();

        public abstract GPUImageFilter getFilter();
    }

    public static class Brightness extends Filter {
        private GPUImageBrightnessFilter filter = new GPUImageBrightnessFilter();

        /**
         * Starts at 75 percent, which maps to brightness 0.375 once applied.
         */
        public Brightness() {
            super(75);
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Maps -0.75 to 0.75, so 50% gives 0.
            filter.setBrightness(range(percentage, -0.75f, 0.75f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Contrast extends Filter {
        private GPUImageContrastFilter filter = new GPUImageContrastFilter(1.0f);

        public Contrast() {
            super();
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // 0% gives 0.5 and 100% gives 2.0; the unchanged 1.0 lies near 33%.
            filter.setContrast(range(percentage, 0.5f, 2.0f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Warmth extends Filter {
        private GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();

        public Warmth() {
            super();
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Temperature rises 60 per percent from 2000, so 50% gives 5000.
            filter.setTemperature(range(percentage, 2000.0f, 8000.0f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Saturation extends Filter {
        private GPUImageSaturationFilter filter = new GPUImageSaturationFilter();

        public Saturation() {
            super();
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // 50% gives 1.0, the unchanged saturation; 0% removes all color.
            filter.setSaturation(range(percentage, 0.0f, 2.0f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Sepia extends Filter {
        private GPUImageSepiaFilter filter = new GPUImageSepiaFilter();

        public Sepia() {
            super();
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Linear 0 to 1, so 50% is half-strength sepia.
            filter.setIntensity(range(percentage, 0.0f, 1.0f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class GrayScale extends Filter {
        private GPUImageSaturationFilter filter = new GPUImageSaturationFilter(0);

        public GrayScale() {
            super(100);
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Reversed range: 100% maps to saturation 0, matching the value the filter is built
            // with; 0% gives 1.0.
            filter.setSaturation(range(percentage, 1.0f, 0.0f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Vignette extends Filter {
        private GPUImageVignetteFilter filter;

        public Vignette() {
            super();
            PointF centerPoint = new PointF();
            centerPoint.x = 0.5f;
            centerPoint.y = 0.5f;
            filter = new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 1f);
        }

        @Override
        public GPUImageFilter getFilter() {
            return filter;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Both edges move inward as strength grows: 0% spans 0.5 to 1.0, and 100% spans 0.0 to
            // 0.5.
            filter.setVignetteStart(range(percentage, 0.5f, 0.0f));
            filter.setVignetteEnd(range(percentage, 1.0f, 0.5f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Expo extends Filter {
        private GPUImageToneCurveFilter tone = new GPUImageToneCurveFilter();
        private GPUImageGaussianBlurFilter blur = new GPUImageGaussianBlurFilter();
        private GPUImageContrastFilter contrast = new GPUImageContrastFilter(1.2f);
        private GPUImageHighlightShadowFilter shadows = new GPUImageHighlightShadowFilter();

        public Expo() {
            super(100);
            // Intensity 0 loads the identity curve until adjust blends in the resource points.
            setCurvesFromResource(tone, R.raw.lomo, 0);

            blur.setBlurSize(0.5f);
        }

        @Override
        public GPUImageFilter getFilter() {
            // A new group on each call, chaining contrast, tone curve, blur and highlight/shadow
            // in that order around the same member filters.
            GPUImageFilterGroup group = new GPUImageFilterGroup();
            group.addFilter(contrast);
            group.addFilter(tone);
            group.addFilter(blur);
            group.addFilter(shadows);
            return group;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Rereads the curve resource at the new strength. Blur size is percentage/200, so 100%
            // gives 0.5.
            setCurvesFromResource(tone, R.raw.lomo, percentage / 100f);
            blur.setBlurSize(percentage / 200f);
            contrast.setContrast(range(percentage, 1.0f, 2.0f));
            shadows.setHighlights(range(percentage, 0.0f, 1.0f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class _80s extends Filter {

        /**
         * Holds the group built by the latest getFilter call.
         */
        private GPUImageFilterGroup group;
        private GPUImageAlphaBlendFilter overlay = new GPUImageAlphaBlendFilter();
        private GPUImageSepiaFilter sepia = new GPUImageSepiaFilter();
        private Bitmap bmp = null;
        private GPUImageVignetteFilter vignette;

        public _80s() {
            super(100);
            // The bitmap is decoded once here and blended over the image by the alpha blend
            // filter.
            bmp = BitmapFactory.decodeResource(App.getApp().getResources(), R.drawable.overlay_old);
            overlay.setBitmap(bmp);
            PointF centerPoint = new PointF();
            centerPoint.x = 0.5f;
            centerPoint.y = 0.5f;
            vignette = new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
        }

        @Override
        public GPUImageFilter getFilter() {
            group = new GPUImageFilterGroup();
            group.addFilter(overlay);
            group.addFilter(vignette);
            group.addFilter(sepia);
            return group;
        }

        @Override
        public void adjustFilter(int percentage) {
            overlay.setMix(range(percentage, 0.0f, 0.5f));
            sepia.setIntensity(range(percentage, 0.6f, 1.0f));
            // Only the vignette start moves, from 0.75 to 0.5; its end stays at the 0.75 given at
            // construction. Overlay mix rises to 0.5, and sepia from 0.6 to 1.0.
            vignette.setVignetteStart(range(percentage, 0.75f, 0.5f));
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Pop extends Filter {
        private GPUImageToneCurveFilter tone = new GPUImageToneCurveFilter();

        public Pop() {
            super(100);
            // Built at intensity 0, an identity curve, until adjust blends in the resource points.
            setCurvesFromResource(tone, R.raw.filter1, 0f);
        }

        @Override
        public GPUImageFilter getFilter() {
            GPUImageFilterGroup group = new GPUImageFilterGroup();
            group.addFilter(tone);
            return group;
        }

        @Override
        public void adjustFilter(int percentage) {
            // Reopens and reparses the resource on every call; strength sets how far the points
            // lie from the identity line.
            setCurvesFromResource(tone, R.raw.filter1, percentage / 100f);
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Polar extends Filter {
        private GPUImageToneCurveFilter tone = new GPUImageToneCurveFilter();

        public Polar() {
            super(100);
            // Only the curve resource differs from Pop; it starts as the identity.
            setCurvesFromResource(tone, R.raw.filter2, 0f);
        }

        @Override
        public GPUImageFilter getFilter() {
            GPUImageFilterGroup group = new GPUImageFilterGroup();
            group.addFilter(tone);
            return group;
        }

        @Override
        public void adjustFilter(int percentage) {
            setCurvesFromResource(tone, R.raw.filter2, percentage / 100f);
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }

    public static class Jungle extends Filter {
        private GPUImageToneCurveFilter tone = new GPUImageToneCurveFilter();

        public Jungle() {
            super(100);
            // Only the curve resource differs from Pop; it starts as the identity.
            setCurvesFromResource(tone, R.raw.filter3, 0f);
        }

        @Override
        public GPUImageFilter getFilter() {
            GPUImageFilterGroup group = new GPUImageFilterGroup();
            group.addFilter(tone);
            return group;
        }

        @Override
        public void adjustFilter(int percentage) {
            setCurvesFromResource(tone, R.raw.filter3, percentage / 100f);
        }

        @Override
        public boolean canAdjust() {
            return true;
        }
    }
}
