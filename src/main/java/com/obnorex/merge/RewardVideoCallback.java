package com.obnorex.merge;

/**
 * What the game hears of a reward video it asked for.
 */
public interface RewardVideoCallback {
    void onAdShow();

    void onVideoComplete();

    void onReward(String positionName, String rewardName, int rewardAmount);

    void onAdClose();

    void onVideoError(int code, String msg);
}
