/*
 * Stand-in for the StartApp SDK (not served here): only what the app calls. An ad loads at once, and
 * a shown rewarded ad plays through: adDisplayed, the video listener's onVideoCompleted, then adHidden.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { REWARDED_VIDEO }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;
    private VideoListener videoListener;

    public StartAppAd(Context context) {}

    public static void disableAutoInterstitial() {}

    public void loadAd(AdMode mode, AdEventListener listener) {
        main.post(() -> {
            ready = true;
            listener.onReceiveAd(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean showAd(AdDisplayListener listener) {
        if (!ready) return false;
        ready = false;
        main.post(() -> {
            listener.adDisplayed(this);
            if (videoListener != null) videoListener.onVideoCompleted();
            listener.adHidden(this);
        });
        return true;
    }

    public void close() {
        ready = false;
    }
}
