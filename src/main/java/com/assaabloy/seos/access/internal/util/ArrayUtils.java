package com.assaabloy.seos.access.internal.util;

/** Copies of arrays (null stays null). */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
