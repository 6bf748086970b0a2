/*
 * Tests s3eAbsGoogleMobileAds as MainActivity creates it, reading its native callbacks through
 * Host.calls. Before setup, a load sends nothing and a show reports a failure. After a setup that
 * lists this device's id, the test expects one loaded callback per ad however often a load is
 * asked, and an open and close, or the rewarded sequence, on show. A second show fails. Setup also
 * empties the ad cache folder.
 */
package com.lornevo.extensions.s3eAbsGoogleMobileAds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.amazoninapp.Host;
import com.amazoninapp.MainActivity;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class s3eAbsGoogleMobileAdsTest {

    private MainActivity activity;
    private s3eAbsGoogleMobileAds ads;

    @Before
    public void start() {
        activity = Host.start().get();
        ads = s3eAbsGoogleMobileAds.m_Activity;
    }

    // the id under which Google's ads know this device
    private String thisDevice() {
        // A missing ANDROID_ID is hashed as an empty string rather than passed on as null.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return s3eAbsSystem.instance.md5Hash(androidId == null ? "" : androidId).toUpperCase();
    }

    @Test
    public void setupEmptiesTheAdCache() throws Exception {
        // Builds a nested cache, with a subfolder and two files, to show that setup clears every
        // level.
        File cache = new File(activity.getExternalFilesDir(null), "al");
        assertTrue(new File(cache, "creatives").mkdirs());
        assertTrue(new File(cache, "creatives/ad.html").createNewFile());
        assertTrue(new File(cache, "index").createNewFile());

        ads.s3eAbsGoogleMobileAdsSetup(new String[0], 0);
        // The folder itself must survive while its contents go.
        assertTrue(cache.isDirectory());
        assertEquals(0, cache.list().length);
    }

    @Test
    public void interstitialLoadsOnceAndShows() {
        ads.s3eAbsGoogleMobileAdsLoadAd("unit");
        // Before setup a load sends no callback.
        assertEquals(Collections.emptyList(), Host.calls());

        ads.s3eAbsGoogleMobileAdsSetup(new String[] { thisDevice() }, 1);
        ads.s3eAbsGoogleMobileAdsLoadAd("unit");
        // The second load of the same unit is expected to add no callback.
        ads.s3eAbsGoogleMobileAdsLoadAd("unit");
        assertEquals(Collections.singletonList("native_AD_LOADED_CALLBACK"), Host.calls());

        ads.s3eAbsGoogleMobileShowInterstitialAd();
        assertEquals(Arrays.asList("native_AD_OPENED_CALLBACK", "native_AD_CLOSED_CALLBACK"), Host.calls());
        // With the interstitial used up, a second show reports the failure-to-show callback.
        ads.s3eAbsGoogleMobileShowInterstitialAd();
        assertEquals(Collections.singletonList("native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK"), Host.calls());
    }

    @Test
    public void interstitialForAnotherDeviceFailsAndMayLoadAgain() {
        // With another id listed ahead of this device's, each load is expected to fail, and a
        // failure leaves the next load free to be tried and fail again.
        ads.s3eAbsGoogleMobileAdsSetup(new String[] { "0123456789ABCDEF0123456789ABCDEF", thisDevice() }, 1);
        ads.s3eAbsGoogleMobileAdsLoadAd("unit");
        assertEquals(Collections.singletonList("native_AD_FAILED_TO_LOAD_CALLBACK"), Host.calls());
        ads.s3eAbsGoogleMobileAdsLoadAd("unit");
        assertEquals(Collections.singletonList("native_AD_FAILED_TO_LOAD_CALLBACK"), Host.calls());
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() {
        ads.s3eAbsGoogleMobileLoadRewardedVideoAd("video");
        assertEquals(Collections.emptyList(), Host.calls());
        // Showing with nothing loaded fails at once.
        ads.s3eAbsGoogleMobileShowRewardedVideoAd();
        assertEquals(Collections.singletonList("native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK"), Host.calls());

        ads.s3eAbsGoogleMobileAdsSetup(new String[] { thisDevice() }, 1);
        ads.s3eAbsGoogleMobileLoadRewardedVideoAd("video");
        assertEquals(Collections.singletonList("native_REWARDED_VIDEO_AD_LOADED_CALLBACK"), Host.calls());
        ads.s3eAbsGoogleMobileShowRewardedVideoAd();
        assertEquals(Arrays.asList("native_REWARDED_VIDEO_AD_OPENED_CALLBACK", "native_REWARDED_VIDEO_STARTED_CALLBACK",
                "native_REWARDED_CALLBACK", "native_REWARDED_VIDEO_AD_CLOSED_CALLBACK"), Host.calls());
        ads.s3eAbsGoogleMobileShowRewardedVideoAd();
        assertEquals(Collections.singletonList("native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK"), Host.calls());
    }
}
