package com.obnorex.merge;

/**
 * What the game hears of an interstitial it asked for.
 */
public interface InterstitialCallback {
    void onAdShow();

    void onFail(String reason);

    void onAdClicked();

    void onAdClosed();
}
