/*
 * Stand-in for the StartApp SDK's ads: the ad service is not rebuilt here, and no ad ever shows.
 */
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {
    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    /**
     * Empty, where the SDK shows a splash ad.
     */
    public static void showSplash(Activity activity, Bundle savedInstanceState) {
    }

    public static void showAd(Context context) {
    }
}
