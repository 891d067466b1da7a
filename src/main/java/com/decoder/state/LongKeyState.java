package com.decoder.state;

/**
 * State that a hidden-string decoder of the engine passes between its steps. A plain holder; the
 * key preparation is the hidden work and is not written (hidden strings are not decoded).
 */
public final class LongKeyState {
    public int index;
    public int position;

    public static char[] prepare(long key, char[] data, int length) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
