package com.assaabloy.seos.access.internal.util;

import org.bouncycastle.util.encoders.Hex;

/** Hex text of bytes and back (whitespace in the text is skipped). */
public final class HexUtils {
    private HexUtils() {
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex.replaceAll("\\s", ""));
    }

    public static String toHex(byte[] data) {
        return data == null ? "" : Hex.toHexString(data).toUpperCase();
    }
}
