// Stand-in for Google Mobile Ads (an ad service, not served): the one rewarded video of the app.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    private static RewardedVideo sRewardedVideo = null;

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (sRewardedVideo == null) {
            sRewardedVideo = new RewardedVideo();
        }
        sRewardedVideo.mContext = context.getApplicationContext();
        return sRewardedVideo;
    }

    private static class RewardedVideo implements RewardedVideoAd {
        private Context mContext;
        private RewardedVideoAdListener mListener;
        private boolean mLoaded = false;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            final boolean fill = request.isTestDevice(mContext);
            InterstitialAd.post(() -> {
                if (fill) {
                    mLoaded = true;
                    mListener.onRewardedVideoAdLoaded();
                } else {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return mLoaded;
        }

        // opens the placeholder video, plays it through, rewards and closes it
        @Override
        public void show() {
            if (!mLoaded)
                return;
            mLoaded = false;
            InterstitialAd.post(() -> {
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                // The real SDK hands over the reward type and amount set for the ad unit, while
                // this stub always gives type "reward" and amount 1.
                mListener.onRewarded(new RewardItem() {
                    @Override public String getType() { return "reward"; }
                    @Override public int getAmount() { return 1; }
                });
                mListener.onRewardedVideoAdClosed();
            });
        }

        // the placeholder video plays through within show(), so there is nothing to pause
        @Override
        public void pause() {}

        @Override
        public void resume() {}
    }
}
