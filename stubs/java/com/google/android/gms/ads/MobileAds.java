/*
 * Stand-in for the ad SDK's MobileAds (the SDK is not served here): keeps the app id it is
 * initialised with and logs it. It serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    static String _appId;

    public static void initialize(Context context, String appId) {
        _appId = appId;
        Log.i("MobileAds", "Initialised with " + appId);
    }
}
