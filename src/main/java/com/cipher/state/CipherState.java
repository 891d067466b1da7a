package com.cipher.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class CipherState {
    public int position;
    public char firstChar;
    public char secondChar;
    public int firstColumn;
    public int secondColumn;
    public int firstRow;
    public int secondRow;
}
