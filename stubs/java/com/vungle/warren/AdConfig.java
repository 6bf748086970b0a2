// Stand-in for the Vungle SDK (an ad service, not served): how an ad plays.
package com.vungle.warren;

public class AdConfig {

    // the placeholder ad plays no sound
    public void setMuted(boolean muted) {
    }
}
