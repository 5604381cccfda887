// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.ad.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class VideoAdResponse {
    private final VideoAdListener listener;

    public VideoAdResponse(VideoAdListener listener) {
        this.listener = listener;
    }

    /** "Plays" the video: posts onVideoStart, onVideoCompletion, onVideoCloseAfterComplete. */
    public void playVideoAD(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoStart();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCompletion();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCloseAfterComplete();
            }
        });
    }
}
