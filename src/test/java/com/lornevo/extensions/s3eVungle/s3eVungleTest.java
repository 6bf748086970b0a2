/*
 * Drives the shared Vungle instance and checks the s3eVungleCompleteCallback lines it sends to the
 * native side, read through Host.calls(). Each assertion expects only the calls made since the
 * previous read.
 */
package com.lornevo.extensions.s3eVungle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazoninapp.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class s3eVungleTest {

    private s3eVungle vungle;

    @Before
    public void start() {
        Host.start();
        vungle = s3eVungle.sInstance;
    }

    @Test
    public void configureInitialisesTheSdk() {
        vungle.s3eVungleConfigure("app", new String[0]);
        assertEquals(Collections.singletonList("s3eVungleCompleteCallback 0 true"), Host.calls());
        vungle.s3eVungleConfigure("app", new String[] { "INTERS_1", "REWARD_1" });
        assertEquals(Collections.singletonList("s3eVungleCompleteCallback 1 true"), Host.calls());
        // An empty app id still gives the same callback as configuring with no placements.
        vungle.s3eVungleConfigure("", new String[] { "INTERS_1" });
        assertEquals(Collections.singletonList("s3eVungleCompleteCallback 0 true"), Host.calls());
    }

    @Test
    public void loadReportsAvailability() {
        vungle.s3eVungleConfigure("app", new String[] { "INTERS_1", "REWARD_1" });
        Host.calls();
        vungle.s3eVungleLoadInterstitial();
        assertEquals(Collections.singletonList("s3eVungleCompleteCallback 3 false"), Host.calls());

        // The configure callbacks are read and dropped, so only the load's callback is compared;
        // its second argument is true for the rewarded load and false for the interstitial one.
        vungle.s3eVungleConfigure("", new String[] { "INTERS_2", "REWARD_2" });
        Host.calls();
        vungle.s3eVungleLoadRewarded();
        assertEquals(Collections.singletonList("s3eVungleCompleteCallback 2 true"), Host.calls());
    }

    @Test
    public void playShowsALoadedAdOnce() {
        // Before any configure or load, play gives one callback; after a load, it gives two, in
        // this order.
        vungle.s3eVunglePlayInterstitial();
        assertEquals(Collections.singletonList("s3eVungleCompleteCallback 4 false"), Host.calls());

        vungle.s3eVungleConfigure("app", new String[] { "INTERS_3" });
        vungle.s3eVungleLoadInterstitial();
        Host.calls();
        vungle.s3eVunglePlayInterstitial();
        assertEquals(Arrays.asList("s3eVungleCompleteCallback 5 false", "s3eVungleCompleteCallback 7 false"), Host.calls());
    }

    @Test
    public void placementsBeginningWithIntersAreInterstitial() {
        assertFalse(vungle.checkZone("INTERS_MAIN"));
        assertTrue(vungle.checkZone("REWARD_MAIN"));
        // INTER lacks the S of the prefix, so it is treated like REWARD_MAIN.
        assertTrue(vungle.checkZone("INTER"));
    }
}
