/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

/**
 * The message that carries one event to the backend.
 */
public final class EventMessage {

    private final Event event;

    public EventMessage(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public static Builder newBuilder(EventMessage message) {
        return new Builder(message);
    }

    public static final class Builder {

        private Event event;

        private Builder(EventMessage message) {
            this.event = message.event;
        }

        public Builder withEvent(Event event) {
            this.event = event;
            return this;
        }

        public EventMessage build() {
            return new EventMessage(event);
        }
    }
}
