package com.guard.cipher;

/**
 * State of the block cipher that hides strings in the engine's decoders: the block being worked
 * on and its position. A plain holder; the key schedule and round function are the hidden work and
 * are not written (hidden strings are not decoded).
 */
public final class BlockCipher {
    public int index;
    public int left;
    public int right;

    public static int mix(int value) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }

    public static void reverseKeys(int[] keys) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
