// Stand-in for Google Mobile Ads (an ad service, not served). No ad network is reachable here: a
// request fills only where it names this device as a test device.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> mTestDevices;

    private AdRequest(Builder builder) {
        mTestDevices = new HashSet<>(builder.mTestDevices);
    }

    public boolean isTestDevice(Context context) {
        return mTestDevices.contains(deviceId(context));
    }

    // the upper-case MD5 hex of the device's ANDROID_ID ("" where it is unset)
    static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((androidId == null ? "" : androidId).getBytes());
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Set<String> mTestDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        // the placeholder ad has no network to hand the extras to
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // This stub drops the extras, unlike Google Mobile Ads, which passes them to the named
            // adapter.
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
