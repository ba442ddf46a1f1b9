/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

public interface ConfigListener {

    void onConfigChange(Config previousConfig, Config newConfig);
}
