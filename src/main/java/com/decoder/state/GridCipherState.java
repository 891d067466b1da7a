package com.decoder.state;

/** State that a hidden-string decoder of the engine passes between its steps: a plain holder. */
public final class GridCipherState {
    public int position;
    public char first;
    public char second;
    public int firstColumn;
    public int secondColumn;
    public int firstRow;
    public int secondRow;
}
