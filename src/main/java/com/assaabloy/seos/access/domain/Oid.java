/*
 * Wraps object identifier bytes so they compare and hash by content and print as uppercase hex.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** The object identifier of an application (a key) in the applet. */
public final class Oid {
    private final byte[] value;

    public Oid(byte[] value) {
        // The clone keeps later changes to the caller's array out; a null array throws here.
        this.value = value.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oid && Arrays.equals(value, ((Oid) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return HexUtils.toHex(value);
    }
}
