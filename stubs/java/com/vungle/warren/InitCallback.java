// Stand-in for the Vungle SDK (an ad service, not served).
package com.vungle.warren;

public interface InitCallback {

    void onSuccess();

    void onError(Throwable exception);

    void onAutoCacheAdAvailable(String placementId);
}
