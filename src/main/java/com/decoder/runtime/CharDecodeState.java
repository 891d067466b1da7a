package com.decoder.runtime;

/**
 * State that a hidden-string decoder of the engine passes between its steps. A plain holder; the
 * key preparation is the hidden work and is not written (hidden strings are not decoded).
 */
public final class CharDecodeState {
    public int index;
    public int offset;

    public static char[] prepare(long key, char[] data, int length) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
