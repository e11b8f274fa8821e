package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for a Google Mobile Ads interstitial: there is no ad service here, so loading
 * is done at once and showing the ad only logs it.
 */
public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd() {
        loaded = true;
    }

    public void show() {
        if (loaded) {
            Log.i("InterstitialAd", "interstitial ad shown");
        }
    }
}
