// Stand-in for Google Mobile Ads (an ad service, not served): the interstitial's events.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}

    public void onAdLeftApplication() {}
}
