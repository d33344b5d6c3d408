// Stand-in for Google Mobile Ads (not served here): only what page1 calls, showing no real ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
