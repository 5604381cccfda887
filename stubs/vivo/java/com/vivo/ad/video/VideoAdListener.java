// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.ad.video;

public interface VideoAdListener {
    void onNetError(String msg);

    void onRequestLimit();

    void onAdLoad(VideoAdResponse response);

    void onFrequency();

    void onAdFailed(String msg);

    void onVideoStart();

    void onVideoCompletion();

    void onVideoClose(int code);

    void onVideoCloseAfterComplete();

    void onVideoError(String msg);
}
