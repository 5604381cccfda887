/*
 * Keeps one static ActivityBridge: the setter replaces it, and the getter returns the last value,
 * or null if never set.
 */
package com.obnorex.merge.agent.vivo;

import com.vivo.ad.video.ActivityBridge;

public class ActivityBridgeHolder {
    private static ActivityBridge mActivityBridge;

    public static void setActivityBridge(ActivityBridge activityBridge) {
        mActivityBridge = activityBridge;
    }

    public static ActivityBridge getActivityBridge() {
        return mActivityBridge;
    }
}
