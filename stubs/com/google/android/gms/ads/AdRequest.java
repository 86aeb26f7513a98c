/*
 * Stand-in for the AdMob SDK's AdRequest: the ad service is not rebuilt here, and no ad ever loads.
 * Only the members that the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {
        /**
         * Ignores the id; the SDK records test devices.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
