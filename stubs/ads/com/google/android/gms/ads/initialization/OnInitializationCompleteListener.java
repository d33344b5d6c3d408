// Stand-in for Google Mobile Ads (not served here): only what page1 calls, showing no real ad.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
