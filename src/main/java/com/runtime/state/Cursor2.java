package com.runtime.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class Cursor2 {
    public int position;
}
