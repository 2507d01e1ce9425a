// Stand-in for the ads SDK: no ad service is reached from this build.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was closed. */
    public void a() {
    }

    /** An ad loaded. */
    public void d() {
    }
}
