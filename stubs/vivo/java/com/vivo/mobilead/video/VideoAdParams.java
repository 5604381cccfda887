// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.video;

public class VideoAdParams {
    final String codeId;

    VideoAdParams(String codeId) {
        this.codeId = codeId;
    }

    public static class Builder {
        private final String codeId;

        public Builder(String codeId) {
            this.codeId = codeId;
        }

        public VideoAdParams build() {
            return new VideoAdParams(codeId);
        }
    }
}
