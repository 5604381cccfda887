package com.obnorex.merge;

/**
 * What the game hears of a message ad; the agents here call none of it.
 */
public interface MessageCallback {
}
