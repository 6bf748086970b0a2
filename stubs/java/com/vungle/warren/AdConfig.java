// Stand-in for the Vungle SDK (an ad service, not served): how an ad plays.
package com.vungle.warren;

public class AdConfig {

    private boolean mMuted = false;

    public void setMuted(boolean muted) {
        mMuted = muted;
    }
}
