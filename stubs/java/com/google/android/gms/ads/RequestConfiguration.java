package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for the AdMob SDK's RequestConfiguration (the ad service is not rebuilt). */
public class RequestConfiguration {

    public static class Builder {
        /**
         * Ignores the ids, unlike AdMob, which keeps them.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
