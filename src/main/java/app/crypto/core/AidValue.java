package app.crypto.core;

import java.util.Arrays;

/** An application identifier (AID): length bytes of the given array from the offset. */
public final class AidValue {
    private final byte[] bytes;

    public AidValue(byte[] source, short offset, byte length) {
        this.bytes = Arrays.copyOfRange(source, offset, offset + length);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AidValue && Arrays.equals(bytes, ((AidValue) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
