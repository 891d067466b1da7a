/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

/** Options of an endpoint setup (the app sets none). */
public class EndpointSetupConfiguration {
    private EndpointSetupConfiguration() {
    }

    public static class Builder {
        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
