/*
 * Bridges a native engine to the Google Mobile Ads SDK for interstitial and rewarded-video ads,
 * and reports each ad event back through static native methods. The caller must run setup first:
 * it clears a cache folder and builds one shared AdRequest, which every later load reuses. Load
 * and show requests are posted to the UI thread. There, busy flags stop overlapping loads until a
 * listener callback clears them. The activity pause and resume hooks are passed on to the
 * rewarded-video object once it exists.
 */
package com.lornevo.extensions.s3eAbsGoogleMobileAds;

import android.os.Bundle;
import android.util.Log;

import com.lornevo.utils.Cleaner;
import com.lornevo.viewer.ActivityListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

public class s3eAbsGoogleMobileAds extends ActivityListener {
    private static final String LOG_TAG = "s3eAbsGoogleMobileAds";
    /**
     * Static handle to the most recently created listener, set in onActivityCreate. The ad methods
     * below post to LoaderActivity.m_Activity instead.
     */
    public static s3eAbsGoogleMobileAds m_Activity = null;

    private InterstitialAd mInterstitialAd = null;
    private RewardedVideoAd mRewardedVideoAd = null;
    private AdRequest mAdRequest = null;
    /**
     * Load requests are ignored until setup has set this, because both load paths need mAdRequest
     * to be built.
     */
    private boolean mSetupDone = false;
    /**
     * True from the start of an interstitial load until the listener reports a failed load, a
     * close or a left-application event. While it is set, new interstitial load requests are
     * dropped.
     */
    private boolean mIsAdActivity = false;
    /**
     * Set when a rewarded load starts. Cleared only by the loaded or failed-to-load callbacks.
     */
    private boolean mIsRewardedVideoLoading = false;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onActivityCreate");
        m_Activity = this;
    }

    @Override
    public void onActivityStart() {
        Log.d(LOG_TAG, "onActivityStart");
    }

    @Override
    public void onActivityPause() {
        Log.d(LOG_TAG, "onActivityPause");
        // Null until the first rewarded load creates the object, so the lifecycle calls are
        // skipped before then.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause();
        }
    }

    @Override
    public void onActivityResume() {
        Log.d(LOG_TAG, "onActivityResume");
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume();
        }
    }

    @Override
    public void onActivityWillDestroy() {
        Log.d(LOG_TAG, "onActivityWillDestroy");
    }

    @Override
    public void onActivityStop() {
        Log.d(LOG_TAG, "onActivityStop");
    }

    /**
     * Recursively cleans the "al" folder under the app's external files directory, using the
     * Cleaner helper.
     */
    public void clearAdMobCache() {
        String path = LoaderAPI.getActivity().getExternalFilesDir(null) + "/al/";
        Log.i(LOG_TAG, "External dir path: " + path);
        Log.i(LOG_TAG, "Start recursive cleaning...");
        Cleaner cleaner = new Cleaner();
        cleaner.recursiveCleaning(path);
    }

    /**
     * Runs on the caller's thread, not the UI thread. Calling it again rebuilds and replaces the
     * shared request. deviceNum must not exceed deviceArray.length, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public void s3eAbsGoogleMobileAdsSetup(String[] deviceArray, int deviceNum) {
        Log.i(LOG_TAG,"Google AdMob cache cleaning");
        clearAdMobCache();
        Log.d(LOG_TAG,"s3eAbsGoogleMobileAdsSetup start");

        AdRequest.Builder builder = new AdRequest.Builder();
        // This fixed id is always registered, in addition to any ids the caller passes in.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        // Only the first deviceNum entries are read. A deviceNum of zero adds only the fixed id
        // above.
        for(int i = 0; i < deviceNum; ++i) {
            Log.d(LOG_TAG,"test device id: " + deviceArray[i]);
            builder.addTestDevice(deviceArray[i]);
        }

        // A "_noRefresh" flag set to true is attached as network extras for the AdMob adapter, so
        // it is part of every request built here.
        Bundle bundle = new Bundle();
        bundle.putBoolean("_noRefresh", true);
        builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        mAdRequest = builder.build();
        Log.d(LOG_TAG,"s3eAbsGoogleMobileAdsSetup done");
        // Set last, so the flag is only true once mAdRequest is fully built.
        mSetupDone = true;
    }

    /**
     * Returns at once. The load itself happens later on the UI thread, and its outcome arrives
     * only through the native callbacks.
     */
    public void s3eAbsGoogleMobileAdsLoadAd(final String unitId) {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s3eAbsGoogleMobileAdsLoadAdOnOSThread(unitId);
            }
        });
    }

    private void s3eAbsGoogleMobileAdsLoadAdOnOSThread(final String unitId) {
        Log.d(LOG_TAG,"s3eAbsGoogleMobileAdsLoadAd: unitId = "+ unitId);

        if(mSetupDone == false)
        {
            return;
        }

        // Each accepted request builds a new InterstitialAd with a new listener, replacing the
        // previous object.
        if(mIsAdActivity == false)
        {
            mIsAdActivity = true;
            mInterstitialAd = new InterstitialAd(LoaderAPI.getActivity());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(LOG_TAG,"onAdLoaded");
                    native_AD_LOADED_CALLBACK();
                }
                @Override
                public void onAdOpened() {
                    Log.d(LOG_TAG,"onAdOpened");
                    native_AD_OPENED_CALLBACK();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(LOG_TAG,"onAdFailedToLoad: errorCode = " + errorCode);
                    native_AD_FAILED_TO_LOAD_CALLBACK();
                    // Clearing the busy flag on a failed load lets the next load request go
                    // through.
                    mIsAdActivity = false;
                }
                @Override
                public void onAdClosed() {
                    Log.d(LOG_TAG,"onAdClosed");
                    native_AD_CLOSED_CALLBACK();
                    // After a close, a new interstitial must be loaded before the next show can
                    // succeed.
                    mIsAdActivity = false;
                }
                @Override
                public void onAdLeftApplication() {
                    Log.d(LOG_TAG,"onAdLeftApplication");
                    native_AD_LEFT_APPLICATION_CALLBACK();
                    mIsAdActivity = false;
                }
            });
            mInterstitialAd.setAdUnitId(unitId);
            // Uses the shared request built by setup, so the test device ids and extras apply here
            // too.
            mInterstitialAd.loadAd(mAdRequest);
        }
    }

    public void s3eAbsGoogleMobileLoadRewardedVideoAd(final String unitId) {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s3eAbsGoogleMobileLoadRewardedVideoAdOnOSThread(unitId);
            }
        });
    }

    private void s3eAbsGoogleMobileLoadRewardedVideoAdOnOSThread(final String unitId) {
        // As with the interstitial, a load before setup is dropped silently.
        if(mSetupDone == false)
        {
            return;
        }

        // A second request while a load is in flight is ignored, including one with a different
        // unitId.
        if(mIsRewardedVideoLoading == false) {
            Log.d(LOG_TAG,"s3eAbsGoogleMobileLoadRewardedVideoAd: try to load");
            mIsRewardedVideoLoading = true;
            // The object is fetched again and gets a new listener on each accepted load. This is
            // the reference used by the pause, resume and show paths.
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(LoaderAPI.getActivity());
            // Reads mAdRequest, which setup has built by now.
            if (mAdRequest.isTestDevice(LoaderAPI.getActivity())) {
                Log.d(LOG_TAG,"isTestDevice true");
            } else {
                Log.d(LOG_TAG,"isTestDevice false");
            }
            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                @Override
                public void onRewarded(RewardItem reward) {
                    Log.d(LOG_TAG, "onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
                    s3eAbsGoogleMobileAds.native_REWARDED_CALLBACK();
                }
                @Override
                public void onRewardedVideoAdLeftApplication() {
                    Log.d(LOG_TAG, "onRewardedVideoAdLeftApplication");
                    s3eAbsGoogleMobileAds.native_REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK();
                }
                @Override
                public void onRewardedVideoAdClosed() {
                    Log.d(LOG_TAG, "onRewardedVideoAdClosed");
                    s3eAbsGoogleMobileAds.native_REWARDED_VIDEO_AD_CLOSED_CALLBACK();
                }
                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // The flag is cleared before the native callback runs, so native code can
                    // request another load from inside the callback.
                    mIsRewardedVideoLoading = false;
                    Log.d(LOG_TAG, "onRewardedVideoAdFailedToLoad: errorCode = " + errorCode);
                    s3eAbsGoogleMobileAds.native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK();
                }
                @Override
                public void onRewardedVideoAdLoaded() {
                    // Cleared here too, so a later load request is accepted while this ad is still
                    // ready to show.
                    mIsRewardedVideoLoading = false;
                    Log.d(LOG_TAG, "onRewardedVideoAdLoaded");
                    s3eAbsGoogleMobileAds.native_REWARDED_VIDEO_AD_LOADED_CALLBACK();
                }
                @Override
                public void onRewardedVideoAdOpened() {
                    Log.d(LOG_TAG, "onRewardedVideoAdOpened");
                    s3eAbsGoogleMobileAds.native_REWARDED_VIDEO_AD_OPENED_CALLBACK();
                }
                @Override
                public void onRewardedVideoStarted() {
                    Log.d(LOG_TAG, "onRewardedVideoStarted");
                    s3eAbsGoogleMobileAds.native_REWARDED_VIDEO_STARTED_CALLBACK();
                }
            });

            // Unlike the interstitial, the unit id is passed with each load call, not stored on
            // the ad object.
            mRewardedVideoAd.loadAd(unitId, mAdRequest);
            Log.d(LOG_TAG,"s3eAbsGoogleMobileLoadRewardedVideoAd: should load");
        }
    }

    public void s3eAbsGoogleMobileShowRewardedVideoAd() {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s3eAbsGoogleMobileShowRewardedVideoAdOnOsThread();
            }
        });
    }

    private void s3eAbsGoogleMobileShowRewardedVideoAdOnOsThread() {
        // Whether or not an ad is shown, the native side always gets a signal: show leads to the
        // listener's opened event, otherwise the failed-to-show callback fires.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else {
            Log.d(LOG_TAG,"s3eAbsGoogleMobileShowRewardedVideoAd: video is no loaded.");
            native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK();
        }
    }

    /**
     * Posts the show to the UI thread, where the interstitial's loaded state is checked.
     */
    public void s3eAbsGoogleMobileShowInterstitialAd() {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s3eAbsGoogleMobileShowInterstitialAdOnOsThread();
            }
        });
    }

    private void s3eAbsGoogleMobileShowInterstitialAdOnOsThread() {
        // Null means no interstitial load has been accepted yet. A loaded check that fails means
        // the load is still running or has failed.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d(LOG_TAG,"s3eAbsGoogleMobileShowRewardedVideoAd: interstitial is no loaded.");
            // The interstitial reports this case through the same failed-to-show native callback
            // as rewarded video.
            native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK();
        }
    }

    /**
     * These static native methods are bound through JNI to the native library at run time. The
     * listeners above invoke them on the thread that delivers the SDK callbacks.
     */
    public native static void native_REWARDED_CALLBACK();

    public native static void native_REWARDED_VIDEO_STARTED_CALLBACK();
    public native static void native_REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK();
    public native static void native_REWARDED_VIDEO_AD_CLOSED_CALLBACK();
    public native static void native_REWARDED_VIDEO_AD_OPENED_CALLBACK();
    public native static void native_REWARDED_VIDEO_AD_LOADED_CALLBACK();
    public native static void native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK();
    public native static void native_AD_LOADED_CALLBACK();
    public native static void native_AD_OPENED_CALLBACK();
    public native static void native_AD_FAILED_TO_LOAD_CALLBACK();
    public native static void native_AD_CLOSED_CALLBACK();
    public native static void native_AD_LEFT_APPLICATION_CALLBACK();
    public native static void native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK();
}
