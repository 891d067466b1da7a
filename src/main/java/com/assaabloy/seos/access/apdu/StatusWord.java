/*
 * Holds the two status bytes, SW1 then SW2, compares them by value and prints them as four
 * upper-case hex digits.
 */
package com.assaabloy.seos.access.apdu;

import java.util.Arrays;

/** The two status bytes that end an answer APDU; 9000 is success. */
public final class StatusWord {
    private final byte[] bytes;

    /**
     * Only the low eight bits of each int are kept, so 0x190 is stored as 0x90.
     */
    public StatusWord(int sw1, int sw2) {
        this.bytes = new byte[]{(byte) sw1, (byte) sw2};
    }

    public static StatusWord parse(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            throw new IllegalArgumentException("a status word is 2 bytes");
        }
        return new StatusWord(bytes[0], bytes[1]);
    }

    public boolean isSuccess() {
        // The cast is needed because bytes are signed: 0x90 is -112 as a byte, so comparing it
        // with the int 144 would never match.
        return bytes[0] == (byte) 0x90 && bytes[1] == 0x00;
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        // Masking with 0xff stops a negative byte from printing as FFFFFF90; the bytes 0x90 and
        // 0x00 print as 9000.
        return String.format("%02X%02X", bytes[0] & 0xff, bytes[1] & 0xff);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StatusWord && Arrays.equals(bytes, ((StatusWord) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
