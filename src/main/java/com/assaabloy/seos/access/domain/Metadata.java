package com.assaabloy.seos.access.domain;

/** What the applet keeps with an application (a key): its label. */
public final class Metadata {
    private final String label;

    public Metadata(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
