// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.ad.nativead;

import android.util.Log;
import android.view.View;

/** One native ad: an app ad (type 2, APP status 0) with texts from the position id, no images. */
public class NativeResponse {
    private final String posId;

    public NativeResponse(String posId) {
        this.posId = posId;
    }

    public int getAdType() {
        return 2;
    }

    public int getAPPStatus() {
        return 0;
    }

    public String getTitle() {
        return "vivo ad " + posId;
    }

    public String getDesc() {
        return "native ad for position " + posId;
    }

    public String getIconUrl() {
        return "";
    }

    public String getImgUrl() {
        return "";
    }

    public void onExposured(View view) {
        Log.d("VivoStub", "native exposure " + posId);
    }

    public void onClicked(View view) {
        Log.d("VivoStub", "native click " + posId);
    }
}
