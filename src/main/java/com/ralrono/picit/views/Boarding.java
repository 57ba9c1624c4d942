/*
 * Shows a numbered onboarding step by inflating one of four layouts into this container, each
 * pairing a GIF from the app assets, loaded through Glide, with HTML-formatted text. The current
 * step lives in Prefs.OnBoarding: the constructor resumes a stored step from 1 to 4, and
 * showBoarding stores each accepted step before drawing it. Step 4 offers buttons to replay from
 * step 1 or to finish with step 5, which clears the container and lies outside the range the
 * constructor resumes.
 */
package com.ralrono.picit.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrono.picit.Prefs;
import com.ralrono.picit.R;

public class Boarding extends RelativeLayout {

    /**
     * Time of the last accepted showBoarding call, used to ignore calls that arrive within two
     * seconds of it.
     */
    private long mLastTime;

    public Boarding(Context context) {
        this(context, null);
    }

    public Boarding(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Boarding(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (Prefs.get().OnBoarding > 0 && Prefs.get().OnBoarding < 5 && !isInEditMode()) {
            showBoarding(Prefs.get().OnBoarding);
        }
    }

    public void showBoarding(int nr) {
        // Step 0 bypasses the two-second guard; any other step arriving, for example, 1500 ms
        // after the last accepted one is dropped, leaving both Prefs and the views unchanged.
        if (System.currentTimeMillis() - mLastTime >= 2000 || nr == 0) {
            Prefs.get().setOnBoarding(nr);
            mLastTime = System.currentTimeMillis();

            // Old step layouts are removed first so only one step is inflated at a time; a step
            // with no case, such as 5, leaves the container empty.
            removeAllViews();

            String assetPath = "file:///android_asset/onboarding/";
            switch (nr) {
                case 1:
                    inflate(getContext(), R.layout.boarding_1, this);

                    Glide.with(getContext()).load(assetPath + "onboarding-quickcapture.gif").into((ImageView) findViewById(R.id.imageView));
                    ((TextView) findViewById(R.id.textView)).setText(Html.fromHtml(getResources().getString(R.string.onboarding1)));
                    break;
                case 2:
                    inflate(getContext(), R.layout.boarding_2, this);

                    Glide.with(getContext()).load(assetPath + "onboarding-quickcapture_reverse.gif").into((ImageView) findViewById(R.id.imageView));
                    ((TextView) findViewById(R.id.textView)).setText(Html.fromHtml(getResources().getString(R.string.onboarding2)));
                    break;
                case 3:
                    inflate(getContext(), R.layout.boarding_3, this);

                    Glide.with(getContext()).load(assetPath + "onboarding-quickcapture.gif").into((ImageView) findViewById(R.id.imageView));
                    ((TextView) findViewById(R.id.textView)).setText(Html.fromHtml(getResources().getString(R.string.onboarding3)));
                    break;
                case 4:
                    inflate(getContext(), R.layout.boarding_4, this);

                    findViewById(R.id.repeat).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Step 1 is stored here as well because the showBoarding call that
                            // follows is ignored if it comes within two seconds of this step
                            // appearing.
                            Prefs.get().setOnBoarding(1);
                            showBoarding(1);
                        }
                    });
                    findViewById(R.id.finish).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBoarding(5);
                        }
                    });
                    break;
            }
        }
    }
}
