package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;
import java.util.TreeMap;

/** The endpoint's properties sent to the server (JSON). */
public final class UpdateProperties {
    private Map<EndpointApiProperty, String> properties = new TreeMap<>();

    public UpdateProperties withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}
