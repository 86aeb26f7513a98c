/*
 * Stand-in for the StartApp SDK's entry point: the ad service is not rebuilt here.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    /**
     * Empty; the SDK's init starts the service.
     */
    public static void init(Context context, String developerId, String appId, boolean returnAds) {
    }
}
