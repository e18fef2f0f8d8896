/*
 * Stand-in for the StartApp SDK (not served here): only what the app calls. An ad loads at once, and
 * a shown rewarded ad plays through: adDisplayed, the video listener's onVideoCompleted, then adHidden.
 */
package com.startapp.sdk.adsbase;

public interface VideoListener {
    void onVideoCompleted();
}
