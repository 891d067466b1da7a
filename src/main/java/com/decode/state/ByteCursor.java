package com.decode.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class ByteCursor {
    public int index;
    public int length;
}
