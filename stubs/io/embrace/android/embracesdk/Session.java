/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

import java.util.List;

public final class Session {

    private final List<String> errorLogIds;

    public Session(List<String> errorLogIds) {
        this.errorLogIds = errorLogIds;
    }

    public List<String> getErrorLogIds() {
        return errorLogIds;
    }
}
