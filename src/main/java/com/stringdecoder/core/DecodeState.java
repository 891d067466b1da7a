package com.stringdecoder.core;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class DecodeState {
    public int index;
    public char current;
}
