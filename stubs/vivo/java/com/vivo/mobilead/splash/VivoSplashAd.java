// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vivo.ad.model.AdError;
import com.vivo.ad.splash.SplashAdListener;

public class VivoSplashAd {

    /**
     * Fetches at once: posts onADPresent (showing a plain view in the activity), then onADDismissed
     * after the fetch timeout in ms; for an empty position id posts onNoAD instead.
     */
    public VivoSplashAd(final Activity activity, final SplashAdListener listener, final SplashAdParams params) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(params.posId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoAD(new AdError(402, "empty position id"));
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView view = new TextView(activity);
                view.setText("vivo splash ad " + params.posId);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                activity.setContentView(view);
                listener.onADPresent();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onADDismissed();
            }
        }, params.fetchTimeout);
    }
}
