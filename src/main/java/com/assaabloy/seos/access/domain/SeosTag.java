package com.assaabloy.seos.access.domain;

/** The tag number of a Seos data object. */
public final class SeosTag {
    private final int value;

    public SeosTag(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeosTag && ((SeosTag) other).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toHexString(value);
    }
}
