/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk.logging;

import android.util.Log;

public final class InternalEmbraceLogger {

    private static final String TAG = "Embrace";

    public void logDebug(String message) {
        Log.d(TAG, message);
    }
}
