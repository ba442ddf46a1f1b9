/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

import java.util.Set;

/**
 * The SDK's remote configuration.
 */
public final class Config {

    private final Set<String> sessionComponents;
    private final Set<String> fullSessionComponents;

    public Config(Set<String> sessionComponents, Set<String> fullSessionComponents) {
        this.sessionComponents = sessionComponents;
        this.fullSessionComponents = fullSessionComponents;
    }

    public Set<String> getSessionComponents() {
        return sessionComponents;
    }

    public Set<String> getFullSessionComponents() {
        return fullSessionComponents;
    }
}
