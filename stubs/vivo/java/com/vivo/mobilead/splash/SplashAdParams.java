// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.splash;

public class SplashAdParams {
    final String posId;
    final int fetchTimeout;

    SplashAdParams(String posId, int fetchTimeout) {
        this.posId = posId;
        this.fetchTimeout = fetchTimeout;
    }

    /** Title, description and orientation are accepted and ignored. */
    public static class Builder {
        private final String posId;
        private int fetchTimeout;

        public Builder(String posId) {
            this.posId = posId;
        }

        public Builder setFetchTimeout(int fetchTimeout) {
            this.fetchTimeout = fetchTimeout;
            return this;
        }

        public Builder setAppTitle(String title) {
            return this;
        }

        public Builder setAppDesc(String desc) {
            return this;
        }

        public Builder setSplashOrientation(int orientation) {
            return this;
        }

        public SplashAdParams build() {
            return new SplashAdParams(posId, fetchTimeout);
        }
    }
}
