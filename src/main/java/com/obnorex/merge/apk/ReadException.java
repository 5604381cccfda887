package com.obnorex.merge.apk;

/**
 * An APK whose zip end record or signing block cannot be read as its format says.
 */
public final class ReadException extends Exception {
    public ReadException(String message) {
        super(message);
    }
}
