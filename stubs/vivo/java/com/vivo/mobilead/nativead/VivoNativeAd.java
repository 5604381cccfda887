// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.mobilead.nativead;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.ad.model.AdError;
import com.vivo.ad.nativead.NativeAdListener;
import com.vivo.ad.nativead.NativeResponse;

import java.util.ArrayList;
import java.util.List;

public class VivoNativeAd {
    private final String codeId;
    private final NativeAdListener listener;

    public VivoNativeAd(Activity activity, NativeAdParams params, NativeAdListener listener) {
        this.codeId = params.codeId;
        this.listener = listener;
    }

    /** Posts onADLoaded with one response, or onNoAD for an empty position id. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(codeId)) {
                    listener.onNoAD(new AdError(402, "empty position id"));
                } else {
                    List<NativeResponse> list = new ArrayList<>();
                    list.add(new NativeResponse(codeId));
                    listener.onADLoaded(list);
                }
            }
        });
    }
}
