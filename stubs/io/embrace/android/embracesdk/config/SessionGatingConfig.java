/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk.config;

import java.util.Set;

/**
 * The session components to keep and the events that send a session in full. Gating is on when
 * either set has an entry.
 */
public final class SessionGatingConfig {

    private final Set<String> components;
    private final Set<String> fullSessionEvents;

    public SessionGatingConfig(Set<String> components, Set<String> fullSessionEvents) {
        this.components = components;
        this.fullSessionEvents = fullSessionEvents;
    }

    public Set<String> getComponents() {
        return components;
    }

    public Set<String> getFullSessionEvents() {
        return fullSessionEvents;
    }

    public boolean isGatingFeatureEnabled() {
        return components != null && !components.isEmpty()
                || fullSessionEvents != null && !fullSessionEvents.isEmpty();
    }
}
