// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.ad.video.ActivityBridge;
import com.vivo.ad.video.VideoAdListener;
import com.vivo.ad.video.VideoAdResponse;

public class VivoVideoAd {
    private final String codeId;
    private final VideoAdListener listener;
    private final ActivityBridge activityBridge = new ActivityBridge();

    public VivoVideoAd(Activity activity, VideoAdParams params, VideoAdListener listener) {
        this.codeId = params.codeId;
        this.listener = listener;
    }

    /** Posts onAdLoad with a response, or onAdFailed for an empty position id. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(codeId)) {
                    listener.onAdFailed("empty position id");
                } else {
                    listener.onAdLoad(new VideoAdResponse(listener));
                }
            }
        });
    }

    public ActivityBridge getActivityBridge() {
        return activityBridge;
    }
}
