/*
 * Each check throws IllegalArgumentException naming the argument when it fails, and every bound is
 * inclusive.
 */
package com.assaabloy.seos.access.internal.util;

/** Argument checks; the name tells which argument was wrong. */
public final class DataValidator {
    private DataValidator() {
    }

    public static void length(byte[] data, int min, int max, String name) {
        // A null array fails like a wrong length; e.g. min 8 and max 16 accept 8 through 16 bytes.
        if (data == null || data.length < min || data.length > max) {
            throw new IllegalArgumentException(name + " must be " + min + " to " + max + " bytes");
        }
    }

    public static void length(byte[] data, int expected, String name) {
        // An exact length is the range with both ends equal.
        length(data, expected, expected, name);
    }

    public static void notNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }

    public static void between(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
        }
    }
}
