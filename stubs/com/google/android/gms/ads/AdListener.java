// Stand-in for the ads SDK's banner listener (com.google.android.gms.ads): the two callbacks the
// app overrides, doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
