// Part of the engagement SDK's small working replacement (not served): the options it starts with.
package com.iterable.iterableapi;

/**
 * Builds a fixed set of options by copying the builder's fields once, in build.
 */
public class IterableConfig {
    public final int logLevel;
    public final IterableCustomActionHandler customActionHandler;
    public final IterableUrlHandler urlHandler;
    public final String pushIntegrationName;
    public final boolean autoPushRegistration;
    public final boolean checkForDeferredDeeplink;
    public final double inAppDisplayInterval;

    private IterableConfig(Builder builder) {
        logLevel = builder.logLevel;
        customActionHandler = builder.customActionHandler;
        urlHandler = builder.urlHandler;
        pushIntegrationName = builder.pushIntegrationName;
        autoPushRegistration = builder.autoPushRegistration;
        checkForDeferredDeeplink = builder.checkForDeferredDeeplink;
        inAppDisplayInterval = builder.inAppDisplayInterval;
    }

    public static class Builder {
        /**
         * Defaults to 0 in this stub, unlike the real builder, which starts at Log.ERROR.
         */
        private int logLevel;
        private IterableCustomActionHandler customActionHandler;
        private IterableUrlHandler urlHandler;
        private String pushIntegrationName;
        private boolean autoPushRegistration = true;
        private boolean checkForDeferredDeeplink;
        private double inAppDisplayInterval = 30.0;

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setCustomActionHandler(IterableCustomActionHandler customActionHandler) {
            this.customActionHandler = customActionHandler;
            return this;
        }

        public Builder setUrlHandler(IterableUrlHandler urlHandler) {
            this.urlHandler = urlHandler;
            return this;
        }

        public Builder setPushIntegrationName(String pushIntegrationName) {
            this.pushIntegrationName = pushIntegrationName;
            return this;
        }

        public Builder setAutoPushRegistration(boolean autoPushRegistration) {
            this.autoPushRegistration = autoPushRegistration;
            return this;
        }

        public Builder setCheckForDeferredDeeplink(boolean checkForDeferredDeeplink) {
            this.checkForDeferredDeeplink = checkForDeferredDeeplink;
            return this;
        }

        public Builder setInAppDisplayInterval(double inAppDisplayInterval) {
            this.inAppDisplayInterval = inAppDisplayInterval;
            return this;
        }

        public IterableConfig build() {
            return new IterableConfig(this);
        }
    }
}
