package com.assaabloy.seos.access;

/** Which applet instance a session selects. */
public final class Select {
    private final boolean emptySeos;

    private Select(boolean emptySeos) {
        this.emptySeos = emptySeos;
    }

    /** The applet as it is before it has been set up (personalized). */
    public static Select selectEmptySeos() {
        return new Select(true);
    }

    public boolean isEmptySeos() {
        return emptySeos;
    }
}
