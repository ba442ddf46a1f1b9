/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

/**
 * The message that carries a whole session to the backend.
 */
public final class SessionMessage {

    private final Session session;
    private final Breadcrumbs breadcrumbs;

    public SessionMessage(Session session, Breadcrumbs breadcrumbs) {
        this.session = session;
        this.breadcrumbs = breadcrumbs;
    }

    public Session getSession() {
        return session;
    }

    public Breadcrumbs getBreadcrumbs() {
        return breadcrumbs;
    }

    public static Builder newBuilder(SessionMessage message) {
        return new Builder(message);
    }

    public static final class Builder {

        private final Session session;
        private Breadcrumbs breadcrumbs;

        private Builder(SessionMessage message) {
            this.session = message.session;
            this.breadcrumbs = message.breadcrumbs;
        }

        public Builder withBreadcrumbs(Breadcrumbs breadcrumbs) {
            this.breadcrumbs = breadcrumbs;
            return this;
        }

        public SessionMessage build() {
            return new SessionMessage(session, breadcrumbs);
        }
    }
}
