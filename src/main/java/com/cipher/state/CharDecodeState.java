package com.cipher.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class CharDecodeState {
    public int index;
}
