// Stand-in for the vivo ad SDK (not the real SDK): only what this project calls.
package com.vivo.ad.video;

/** An opaque handle; it does nothing. */
public class ActivityBridge {
}
