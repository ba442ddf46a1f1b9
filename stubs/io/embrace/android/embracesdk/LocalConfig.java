/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

import java.util.Set;

/**
 * The SDK's local configuration. Its session sets start the gating, which is on when either has an
 * entry.
 */
public final class LocalConfig {

    private final Configurations configurations;

    public LocalConfig(Configurations configurations) {
        this.configurations = configurations;
    }

    public Configurations getConfigurations() {
        return configurations;
    }

    public static final class Configurations {

        private final SessionConfig sessionConfig;

        public Configurations(SessionConfig sessionConfig) {
            this.sessionConfig = sessionConfig;
        }

        public SessionConfig getSessionConfig() {
            return sessionConfig;
        }
    }

    public static final class SessionConfig {

        private final Set<String> sessionComponents;
        private final Set<String> fullSessionEvents;

        public SessionConfig(Set<String> sessionComponents, Set<String> fullSessionEvents) {
            this.sessionComponents = sessionComponents;
            this.fullSessionEvents = fullSessionEvents;
        }

        public Set<String> getSessionComponents() {
            return sessionComponents;
        }

        public Set<String> getFullSessionEvents() {
            return fullSessionEvents;
        }
    }
}
