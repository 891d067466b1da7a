package com.decoder.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class CharState {
    public int index;
    public int position;
    public int offset;
    public int shift;
    public int rotation;
    public char current;
}
