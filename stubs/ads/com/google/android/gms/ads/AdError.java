// Stand-in for Google Mobile Ads (not served here): only what page1 calls, showing no real ad.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
