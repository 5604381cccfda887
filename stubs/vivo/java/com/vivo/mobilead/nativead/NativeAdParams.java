// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.nativead;

public class NativeAdParams {
    final String codeId;

    NativeAdParams(String codeId) {
        this.codeId = codeId;
    }

    public static class Builder {
        private final String codeId;

        public Builder(String codeId) {
            this.codeId = codeId;
        }

        public NativeAdParams build() {
            return new NativeAdParams(codeId);
        }
    }
}
