package com.decoder.support;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class IndexHolder {
    public int index;
}
