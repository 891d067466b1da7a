/*
 * Holds the raw bytes of one command APDU and hands them out only as copies, so an instance cannot
 * change after it is made.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** A command APDU (ISO 7816-4): the 4 header bytes CLA INS P1 P2, then the body (Lc, data, Le). */
public final class ApduCommand {
    private final byte[] bytes;

    private ApduCommand(byte[] bytes) {
        // Only the length is checked: four bytes alone, a bare header, is accepted, and the body
        // is never parsed.
        if (bytes == null || bytes.length < 4) {
            throw new IllegalArgumentException("a command APDU has at least its 4 header bytes");
        }
        this.bytes = bytes.clone();
    }

    public static ApduCommand parse(byte[] bytes) {
        return new ApduCommand(bytes);
    }

    public static ApduCommand parseHexString(String hex) {
        return new ApduCommand(HexUtils.toBytes(hex));
    }

    public byte[] getHeader() {
        // Copies the first four bytes, e.g. 00A40400 followed by a body gives 00 A4 04 00.
        return Arrays.copyOf(bytes, 4);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }
}
