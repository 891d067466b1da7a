package com.cipher.runtime;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class CharState {
    public int index;
    public char current;
    public int rotation;
}
