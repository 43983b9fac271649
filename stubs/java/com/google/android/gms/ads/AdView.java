/*
 * Stand-in for the ad SDK's AdView (the SDK is not served here): a grey banner that reads "Ad"
 * and logs the requests it is given. It fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFDDDDDD);
        setTextColor(0xFF333333);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "Ad requested");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
