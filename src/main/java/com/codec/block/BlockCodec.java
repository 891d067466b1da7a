package com.codec.block;

/** The install step of the hidden codec applet: its work stands for hidden code. */
public final class BlockCodec {
    private BlockCodec() {
    }

    public static void write(byte[] buffer, short offset) {
        throw new UnsupportedOperationException("the codec applet is hidden: hidden strings are not decoded");
    }
}
