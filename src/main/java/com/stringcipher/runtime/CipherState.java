package com.stringcipher.runtime;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class CipherState {
    public int index;
    public char current;
}
