// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.interstitial;

public class InterstitialAdParams {
    final String codeId;

    InterstitialAdParams(String codeId) {
        this.codeId = codeId;
    }

    public static class Builder {
        private final String codeId;

        public Builder(String codeId) {
            this.codeId = codeId;
        }

        public InterstitialAdParams build() {
            return new InterstitialAdParams(codeId);
        }
    }
}
