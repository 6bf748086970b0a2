// Stand-in for Google Mobile Ads (an ad service, not served): a placeholder interstitial. Its events
// are posted to the main thread, as the SDK's are.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private final Context mContext;
    private AdListener mListener = new AdListener() {};
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    // the placeholder ad is the same for every unit
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * This stub ignores the ad unit id, unlike the SDK, which throws on loadAd where none was set.
     */
    public void loadAd(AdRequest request) {
        final boolean fill = request.isTestDevice(mContext);
        post(() -> {
            if (fill) {
                mLoaded = true;
                mListener.onAdLoaded();
            } else {
                mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    // opens the placeholder ad, then closes it
    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        post(() -> {
            mListener.onAdOpened();
            mListener.onAdClosed();
        });
    }
}
