/*
 * Stand-in for the Embrace SDK, which no registry serves: only the members that the session gating
 * service calls.
 */
package io.embrace.android.embracesdk;

import java.util.Collections;
import java.util.List;

/**
 * The breadcrumbs of a session, one list per kind. A kind left out of the builder is empty.
 */
public final class Breadcrumbs {

    private final List<String> customBreadcrumbs;
    private final List<String> viewBreadcrumbs;
    private final List<String> fragmentBreadcrumbs;
    private final List<String> tapBreadcrumbs;
    private final List<String> webViewBreadcrumbs;

    private Breadcrumbs(Builder builder) {
        this.customBreadcrumbs = builder.customBreadcrumbs;
        this.viewBreadcrumbs = builder.viewBreadcrumbs;
        this.fragmentBreadcrumbs = builder.fragmentBreadcrumbs;
        this.tapBreadcrumbs = builder.tapBreadcrumbs;
        this.webViewBreadcrumbs = builder.webViewBreadcrumbs;
    }

    public List<String> getCustomBreadcrumbs() {
        return customBreadcrumbs;
    }

    public List<String> getViewBreadcrumbs() {
        return viewBreadcrumbs;
    }

    public List<String> getFragmentBreadcrumbs() {
        return fragmentBreadcrumbs;
    }

    public List<String> getTapBreadcrumbs() {
        return tapBreadcrumbs;
    }

    public List<String> getWebViewBreadcrumbs() {
        return webViewBreadcrumbs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<String> customBreadcrumbs = Collections.emptyList();
        private List<String> viewBreadcrumbs = Collections.emptyList();
        private List<String> fragmentBreadcrumbs = Collections.emptyList();
        private List<String> tapBreadcrumbs = Collections.emptyList();
        private List<String> webViewBreadcrumbs = Collections.emptyList();

        private Builder() {
        }

        public Builder withCustomBreadcrumbs(List<String> breadcrumbs) {
            this.customBreadcrumbs = breadcrumbs;
            return this;
        }

        public Builder withViewBreadcrumbs(List<String> breadcrumbs) {
            this.viewBreadcrumbs = breadcrumbs;
            return this;
        }

        public Builder withFragmentBreadcrumbs(List<String> breadcrumbs) {
            this.fragmentBreadcrumbs = breadcrumbs;
            return this;
        }

        public Builder withTapBreadcrumbs(List<String> breadcrumbs) {
            this.tapBreadcrumbs = breadcrumbs;
            return this;
        }

        public Builder withWebViewBreadcrumbs(List<String> breadcrumbs) {
            this.webViewBreadcrumbs = breadcrumbs;
            return this;
        }

        public Breadcrumbs build() {
            return new Breadcrumbs(this);
        }
    }
}
