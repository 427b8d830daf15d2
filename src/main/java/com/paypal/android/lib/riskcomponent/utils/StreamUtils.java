package com.paypal.android.lib.riskcomponent.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small stream helpers shared by the risk-component clients.
 */
public final class StreamUtils {

    /**
     * No instances; only the static helper is used.
     */
    private StreamUtils() {
    }

    /**
     * Closes the given stream, doing nothing for null and ignoring an IOException on close.
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is allowed so a finally block can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing can be done about a failed close; the result has been read or abandoned.
        }
    }
}
