/*
 * Stand-in for the ad SDK's MobileAds (the SDK is not served here): logs the app id it is
 * initialised with. It serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "Initialised with " + appId);
    }
}
