// Stand-in for Google Mobile Ads (not served here): only what page1 calls, showing no real ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A blank banner. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing, whereas the SDK's loadAd fetches and shows a banner in the view.
     */
    public void loadAd(AdRequest request) {
    }
}
