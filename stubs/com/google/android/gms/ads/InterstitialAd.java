// Stand-in for the ads SDK: it never has an ad, so every load fails and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignores the ID, which the SDK keeps for later loads.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(3); // no fill
        }
    }

    /** Never: there is no ad. */
    public boolean isLoaded() {
        return false;
    }

    /** Never: each load fails at once. */
    public boolean isLoading() {
        return false;
    }

    /** There is no ad to show. */
    public void show() {
    }
}
