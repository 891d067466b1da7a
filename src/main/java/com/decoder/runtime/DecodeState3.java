package com.decoder.runtime;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class DecodeState3 {
    public int index;
    public int counter;
    public char current;
    public char previous;
}
