package com.decoder.runtime;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class Cursor {
    public int index;
}
