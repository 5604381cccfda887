// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

public class VivoInterstitialAd {
    private final Activity activity;
    private final String codeId;
    private final IAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public VivoInterstitialAd(Activity activity, InterstitialAdParams params, IAdListener listener) {
        this.activity = activity;
        this.codeId = params.codeId;
        this.listener = listener;
    }

    /** Posts onAdReady, or onAdFailed for an empty position id. */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(codeId)) {
                    listener.onAdFailed(new VivoAdError(402, "empty position id"));
                } else {
                    listener.onAdReady();
                }
            }
        });
    }

    /** Shows a plain dialog; a tap reports onAdClick, closing it reports onAdClosed. */
    public void showAd() {
        TextView view = new TextView(activity);
        view.setText("vivo interstitial ad " + codeId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onAdClosed();
            }
        });
        dialog.show();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
    }
}
