// Stand-in for the Vungle SDK (an ad service, not served).
package com.vungle.warren;

public interface LoadAdCallback {

    void onAdLoad(String placementId);

    void onError(String placementId, Throwable reason);
}
