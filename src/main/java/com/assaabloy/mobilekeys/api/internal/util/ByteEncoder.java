package com.assaabloy.mobilekeys.api.internal.util;

import org.bouncycastle.util.encoders.Base64;

import java.nio.ByteBuffer;

/**
 * Splits stored bytes into chunks that fit a preference value and joins them again; a chunk list is
 * kept as text of Base64 chunks separated by commas.
 */
public final class ByteEncoder {
    private static final int CHUNK_SIZE = 1024;

    private ByteEncoder() {
    }

    public static byte[][] toChunks(byte[] data) {
        int count = Math.max(1, (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        byte[][] chunks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int from = i * CHUNK_SIZE;
            int to = Math.min(data.length, from + CHUNK_SIZE);
            chunks[i] = java.util.Arrays.copyOfRange(data, from, to);
        }
        return chunks;
    }

    public static byte[] fromChunks(byte[][] chunks) {
        int length = 0;
        for (byte[] chunk : chunks) {
            length += chunk.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] chunk : chunks) {
            buffer.put(chunk);
        }
        return buffer.array();
    }

    /** args[0]: the chunks (byte[][]); the text of them, or null for none. */
    public static Object encode(Object[] args, int selector, int check, int timestamp) {
        byte[][] chunks = (byte[][]) args[0];
        if (chunks == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte[] chunk : chunks) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(Base64.toBase64String(chunk));
        }
        return text.toString();
    }
}
