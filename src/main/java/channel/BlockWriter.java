package channel;

/** Writes a block of data (as an applet's install data: array, offset, length). */
@FunctionalInterface
public interface BlockWriter<A, B, C> {
    void write(A data, B offset, C length);
}
