/*
 * Splits one answer APDU into its data and its status word, copying on the way in and out so the
 * stored bytes cannot change.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** An answer APDU: its data and the status word in its last two bytes. */
public final class ApduResult {
    private final byte[] bytes;

    public ApduResult(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("an answer APDU has at least its 2 status bytes");
        }
        this.bytes = bytes.clone();
    }

    public byte[] getData() {
        // Returns everything but the last two bytes, so a bare status such as 9000 gives an empty
        // array.
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public StatusWord getStatusWord() {
        // Returns the last two bytes, e.g. an answer ending in 6A82 gives the status word 6A82.
        return StatusWord.parse(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }
}
