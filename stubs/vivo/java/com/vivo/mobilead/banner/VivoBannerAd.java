// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

public class VivoBannerAd {
    private final Activity activity;
    private final String codeId;
    private final IAdListener listener;

    public VivoBannerAd(Activity activity, BannerAdParams params, IAdListener listener) {
        this.activity = activity;
        this.codeId = params.codeId;
        this.listener = listener;
    }

    /**
     * Returns a plain view of the ad and posts onAdReady then onAdShow; for an empty position id
     * returns null and posts onAdFailed.
     */
    public View getAdView() {
        Handler handler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(codeId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed(new VivoAdError(402, "empty position id"));
                }
            });
            return null;
        }
        TextView view = new TextView(activity);
        view.setText("vivo banner ad " + codeId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReady();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
        return view;
    }

    /** Reports onAdClosed synchronously. */
    public void destroy() {
        listener.onAdClosed();
    }
}
