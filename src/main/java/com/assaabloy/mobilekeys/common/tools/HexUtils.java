package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.encoders.Hex;

/** Hex text of bytes and back (BouncyCastle's codec; whitespace in the text is skipped). */
public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return data == null ? "" : Hex.toHexString(data);
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex);
    }
}
