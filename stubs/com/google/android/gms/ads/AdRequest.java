/*
 * Stand-in for Google's ad SDK (an ad service, not rebuilt here): an ad request with nothing in
 * it. No network.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The device id is ignored here, whereas the SDK's builder records it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
