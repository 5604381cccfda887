// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.banner;

public class BannerAdParams {
    final String codeId;

    BannerAdParams(String codeId) {
        this.codeId = codeId;
    }

    public static class Builder {
        private final String codeId;

        public Builder(String codeId) {
            this.codeId = codeId;
        }

        /** Accepted and ignored: the stand-in never refreshes. */
        public Builder setRefreshIntervalSeconds(int seconds) {
            return this;
        }

        public BannerAdParams build() {
            return new BannerAdParams(codeId);
        }
    }
}
