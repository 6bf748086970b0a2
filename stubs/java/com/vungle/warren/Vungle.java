// Stand-in for the Vungle SDK (an ad service, not served). No ad server is reachable here: init
// succeeds for a non-empty app id, a load after init loads a placeholder ad for the placement, and a
// loaded ad plays through once. Callbacks are posted to the main thread, as the SDK's are.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Vungle {


    private static boolean sInitialized = false;
    private static final Set<String> sLoaded = new HashSet<>();

    public static void init(String appId, Context context, final InitCallback callback) {
        sInitialized = appId != null && !appId.isEmpty();
        if (sInitialized) {
            post(callback::onSuccess);
        } else {
            post(() -> callback.onError(new IllegalArgumentException("empty app id")));
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static boolean canPlayAd(String placementId) {
        return sLoaded.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        if (!sInitialized) {
            post(() -> callback.onError(placementId, new IllegalStateException("Vungle is not initialized")));
            return;
        }
        // This stub loads any placement id, unlike the SDK, which fails a load for a placement not
        // set up for the app.
        sLoaded.add(placementId);
        post(() -> callback.onAdLoad(placementId));
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (!sLoaded.remove(placementId)) {
            post(() -> callback.onError(placementId, new IllegalStateException("no ad loaded for " + placementId)));
            return;
        }
        post(() -> {
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, false);
        });
    }
}
