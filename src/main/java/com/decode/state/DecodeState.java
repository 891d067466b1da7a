package com.decode.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class DecodeState {
    public int position;
    public int count;
    public char current;
    public char previous;
}
