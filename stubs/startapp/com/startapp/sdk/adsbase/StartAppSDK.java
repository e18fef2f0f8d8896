/*
 * Stand-in for the StartApp SDK (not served here): only what the app calls. An ad loads at once, and
 * a shown rewarded ad plays through: adDisplayed, the video listener's onVideoCompleted, then adHidden.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void init(Context context, String appId, boolean returnAds) {}
}
