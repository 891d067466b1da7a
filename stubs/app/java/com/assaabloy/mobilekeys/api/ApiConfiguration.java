/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

/** Who the app is; sent to the credential server with each endpoint setup. */
public class ApiConfiguration {
    final String applicationId;
    final String applicationDescription;

    private ApiConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        applicationDescription = builder.applicationDescription;
    }

    public String applicationId() {
        return applicationId;
    }

    public String applicationDescription() {
        return applicationDescription;
    }

    /** The id the app's notifications are sent under: the application id (engine only). */
    public String appIdForNotification() {
        return applicationId;
    }

    public static class Builder {
        private String applicationId;
        private String applicationDescription;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
