/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

/**
 * Serves the remote configuration and tells its listeners when it changes.
 */
public interface ConfigService {

    void addListener(ConfigListener listener);
}
