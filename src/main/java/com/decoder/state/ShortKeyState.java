package com.decoder.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class ShortKeyState {
    public int sourceIndex;
    public int count;
    public char current;
    public char previous;
}
