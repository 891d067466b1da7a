package channel;

/** The bytes of an APDU sent to or answered by an applet. */
public final class CommandBytes {
    private final byte[] bytes;

    public CommandBytes(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
