/*
 * Stand-in for Google Mobile Ads' AdView. play-services-ads is not available to this build and
 * no ad service is rebuilt: this view only shows a plain placeholder bar and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A light grey bar, at least 50dp high, with "Ad" in its centre.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(117, 117, 117));
        setBackgroundColor(Color.rgb(224, 224, 224));
        setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()));
    }

    /**
     * Loads nothing: there is no ad service behind this stand-in.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
