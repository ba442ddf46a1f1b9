/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

public final class EmbraceEvent {

    private EmbraceEvent() {
    }

    public enum Type {
        START,
        INFO_LOG,
        WARNING_LOG,
        ERROR_LOG,
        CRASH
    }
}
