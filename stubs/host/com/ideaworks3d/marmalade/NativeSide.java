// Stand-in for the Marmalade engine's native side (a host program, not rebuilt; no native library is
// built): Robolectric shadows that receive the extensions' native callbacks. Each call is printed on
// one line with its arguments and kept in order in CALLS.
package com.ideaworks3d.marmalade;

import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader;
import com.lornevo.extensions.s3eAbsGoogleMobileAds.s3eAbsGoogleMobileAds;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;
import com.lornevo.extensions.s3eNotifications.s3eNotifications;
import com.lornevo.extensions.s3eVungle.s3eVungle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeSide {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Unlike the engine side it stands for, nothing is done with a callback beyond recording it.
     * The name and arguments are joined by single spaces, so call("s3eVungleCompleteCallback", 3,
     * false) adds the line "s3eVungleCompleteCallback 3 false".
     */
    static void call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        System.out.println("native: " + line);
        CALLS.add(line.toString());
    }

    @Implements(s3eAbsSystem.class)
    public static class AbsSystem {
        @Implementation
        public static void s3eAbsSystemEventCallback(int eventType, String eventData) {
            call("s3eAbsSystemEventCallback", eventType, eventData);
        }
    }

    @Implements(s3eNotifications.class)
    public static class Notifications {
        @Implementation
        public void s3eNotificationsAppWasLaunchedWithCallback(String eventData) {
            call("s3eNotificationsAppWasLaunchedWithCallback", eventData);
        }
    }

    @Implements(s3eVungle.class)
    public static class Vungle {
        @Implementation
        public void s3eVungleCompleteCallback(int eventId, boolean isRewarded) {
            call("s3eVungleCompleteCallback", eventId, isRewarded);
        }
    }

    @Implements(s3eGoogleAPKDownloader.class)
    public static class APKDownloader {
        @Implementation
        protected static void native_onDownloadCompleteCallback(String fileName) {
            call("native_onDownloadCompleteCallback", fileName);
        }

        @Implementation
        protected static void native_onDownloadUpdate(float progress) {
            call("native_onDownloadUpdate", progress);
        }

        @Implementation
        protected static void native_onResponseCallback(int result) {
            call("native_onResponseCallback", result);
        }
    }

    @Implements(s3eAbsGoogleMobileAds.class)
    public static class GoogleMobileAds {
        @Implementation
        public static void native_REWARDED_CALLBACK() { call("native_REWARDED_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_STARTED_CALLBACK() { call("native_REWARDED_VIDEO_STARTED_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK() { call("native_REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_AD_CLOSED_CALLBACK() { call("native_REWARDED_VIDEO_AD_CLOSED_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_AD_OPENED_CALLBACK() { call("native_REWARDED_VIDEO_AD_OPENED_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_AD_LOADED_CALLBACK() { call("native_REWARDED_VIDEO_AD_LOADED_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK() { call("native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK"); }

        @Implementation
        public static void native_AD_LOADED_CALLBACK() { call("native_AD_LOADED_CALLBACK"); }

        @Implementation
        public static void native_AD_OPENED_CALLBACK() { call("native_AD_OPENED_CALLBACK"); }

        @Implementation
        public static void native_AD_FAILED_TO_LOAD_CALLBACK() { call("native_AD_FAILED_TO_LOAD_CALLBACK"); }

        @Implementation
        public static void native_AD_CLOSED_CALLBACK() { call("native_AD_CLOSED_CALLBACK"); }

        @Implementation
        public static void native_AD_LEFT_APPLICATION_CALLBACK() { call("native_AD_LEFT_APPLICATION_CALLBACK"); }

        @Implementation
        public static void native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK() { call("native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK"); }
    }
}
