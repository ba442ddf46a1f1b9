/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

import java.util.Map;

/**
 * One event of a session, such as a log or a crash.
 */
public final class Event {

    private final EmbraceEvent.Type type;
    private final Map<String, Object> customProperties;

    public Event(EmbraceEvent.Type type, Map<String, Object> customProperties) {
        this.type = type;
        this.customProperties = customProperties;
    }

    public EmbraceEvent.Type getType() {
        return type;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public static Builder newBuilder(Event event) {
        return new Builder(event);
    }

    public static final class Builder {

        private final EmbraceEvent.Type type;
        private Map<String, Object> customProperties;

        private Builder(Event event) {
            this.type = event.type;
            this.customProperties = event.customProperties;
        }

        public Builder withCustomProperties(Map<String, Object> customProperties) {
            this.customProperties = customProperties;
            return this;
        }

        public Event build() {
            return new Event(type, customProperties);
        }
    }
}
