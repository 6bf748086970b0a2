// Stand-in for Google Mobile Ads (an ad service, not served): what a rewarded video gave.
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
