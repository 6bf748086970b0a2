// Stand-in for Google Mobile Ads' AdMob adapter (an ad service, not served): names the network
// whose extras bundle a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
