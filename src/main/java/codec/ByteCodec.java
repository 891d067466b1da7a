/*
 * Reads and writes BER-TLV headers in byte arrays. A tag is one byte, or two when the low five
 * bits of the first byte are all set. A length is either one short-form byte below 0x80 or a 0x8n
 * byte followed by n length bytes. Malformed input raises ISOException 0x6A80. The static counters
 * state and phase are updated mod 128 on most paths, and their parity picks between alternative
 * branches, so readShort, readVarint, writeRecord and dispatch can give different results
 * depending on earlier calls. dispatch reaches xorCopy and readFrame, which take their arguments
 * packed into an Object array.
 */
package codec;

import javacard.framework.ISOException;

/**
 * BER-TLV helpers over byte arrays: reading tags and lengths, computing header
 * and element sizes, writing a tag with its length, and an XOR copy.
 * The {@code state}/{@code phase} counters only feed the opaque checks below.
 */
public final class ByteCodec {

    /**
     * Shared by every method; it starts at 0 and is kept in 0..127 after each update.
     */
    private static int state;
    /**
     * Second parity source; it starts at 1 and is also reduced mod 128.
     */
    private static int phase = 1;

    /** Reads a one- or two-byte tag at {@code pos}. */
    public static short readShort(byte[] data, short pos) {
        // With state 0, uPhase is 101, which is odd, so the 0xFF branch below runs; an even uPhase
        // selects the other mask test instead.
        int uState = ByteCodec.state;
        int uPhase = uState + 0x65;
        int next = uPhase % 128;
        ByteCodec.phase = next;
        short tag;
        if (uPhase % 2 == 0) {
            tag = (short) (data[pos] & 0x41FD);
            if ((tag & 0xD) != 99) {
                ByteCodec.state = (next + 65) % 128;
                return tag;
            }
        } else {
            // In this branch a first byte such as 0x6F has low bits 0x0F, so it is returned as the
            // one-byte tag 0x006F.
            tag = (short) (data[pos] & 0xFF);
            if ((tag & 0x1F) != 0x1F) {
                ByteCodec.state = (next + 65) % 128;
                return tag;
            }
        }
        // two-byte tag
        short combined = (short) (((short) data[pos] << 8) + ((short) data[pos + 1] & 0xFF));
        ByteCodec.state = (ByteCodec.phase + 0x3B) % 128;
        return combined;
    }

    /**
     * Selector {@code op + opOffset}: 1 runs {@link #xorCopy}, 2 runs {@link #readFrame},
     * anything else tells whether the tag in {@code params[0]} is constructed.
     */
    public static Object dispatch(Object[] params, int op, int opOffset, int opDecoy) {
        // The two arguments are summed, so different op and opOffset pairs can select the same
        // case.
        int scrambled = op + opOffset;
        switch (scrambled) {
            case 1:  return xorCopy(params);
            case 2:  return readFrame(params);
        }
        short flags = (Short) params[0];
        int uPhase = (ByteCodec.phase + 89) % 128;
        ByteCodec.state = uPhase;
        int mask;
        // A two-byte tag such as 0x7F21 is tested with 0x2000, the 0x20 bit of its first byte;
        // one-byte tags use mask 110 or 32 depending on parity.
        if ((flags & ~0xFF) == 0) {
            int step = uPhase + 41;
            ByteCodec.phase = step % 128;
            mask = step % 2 == 0 ? 110 : 32;
        } else {
            ByteCodec.phase = (uPhase + 0x11) % 128;
            mask = 0x2000;
        }
        // Even when a mask bit is set, the parity of step decides between TRUE and FALSE.
        if ((flags & mask) != 0) {
            int step = uPhase + 0x37;
            ByteCodec.phase = step % 128;
            if (step % 2 == 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        ByteCodec.state = (ByteCodec.phase + 0x49) % 128;
        return Boolean.FALSE;
    }

    /** Returns the size of the tag and length header at {@code p}. */
    public static short readVarint(byte[] data, short p) {
        int uState = ByteCodec.phase + 91;
        ByteCodec.state = uState % 128;
        short k;
        int tagSize;
        tag: {
            // Odd uState tests the first byte against mask 0x4A and leaves k at p; even uState
            // uses the standard low-five-bits test and moves k to p + 1.
            if (uState % 2 != 0) {
                k = p;
                if ((data[p] & 0x4A) != 64) {
                    tagSize = 1;
                    break tag;
                }
            } else {
                k = (short) (p + 1);
                if ((data[p] & 0x1F) != 0x1F) {
                    tagSize = 1;
                    break tag;
                }
            }
            short next = (short) (k + 1);
            // A set top bit would announce a third tag byte, which is rejected, so tags are at
            // most two bytes.
            if (data[k] < 0) {
                throw new ISOException((short) 0x6A80);
            }
            k = next;
            tagSize = 2;
        }
        byte lengthByte = data[k];
        // Short form adds one length byte, for example tag 0x6F with length 0x10 gives 2.
        if (lengthByte >= 0) {
            ByteCodec.state = (ByteCodec.phase + 0x4F) % 128;
            short size = (short) (tagSize + 1);
            int check = ByteCodec.phase + 1;
            ByteCodec.state = check % 128;
            if (check % 2 != 0) {
                throw null;
            }
            return size;
        }
        // Long form also counts the following length bytes, for example 0x9F36 0x82 gives 2 + 1 +
        // 2 = 5.
        short size = (short) (tagSize + 1 + (lengthByte & 0x7F));
        int check = ByteCodec.phase + 107;
        ByteCodec.state = check % 128;
        if (check % 2 != 0) {
            throw null;
        }
        return size;
    }

    /** Reads the length that follows the tag at {@code pos}; -1 for the indefinite form. */
    public static short readToken(byte[] data, short pos) {
        ByteCodec.state = (ByteCodec.phase + 0x35) % 128;
        short p = (short) (pos + 1);
        // Parity decides whether p advances past the second tag byte before the length is read.
        if ((data[pos] & 0x1F) == 0x1F) {
            int uPhase = ByteCodec.phase + 0x15;
            ByteCodec.state = uPhase % 128;
            short next = uPhase % 2 != 0 ? p : (short) (p + 1);
            if (data[p] < 0) {
                throw new ISOException((short) 0x6A80);
            }
            p = next;
        }
        short q = (short) (p + 1);
        short rc = (short) data[p];
        // A short-form length is returned directly, for example 0x1A gives 26.
        if (rc >= 0) {
            return rc;
        }
        int n = (short) (rc & 0x7F);
        // The form 0x81 0xC8 returns the unsigned value 200.
        if (n == 1) {
            ByteCodec.state = (ByteCodec.phase + 0x63) % 128;
            return (short) (data[q] & 0xFF);
        }
        // 0x80, the indefinite form, is reported as -1 rather than rejected.
        if (n == 0) {
            int c = ByteCodec.state + 91;
            ByteCodec.phase = c % 128;
            if (c % 2 == 0) {
                int trap = 65 / 0;
            }
            return -1;
        }
        // More than four length bytes cannot fit a short and are refused.
        if (n > 4) {
            throw new ISOException((short) 0x6A80);
        }
        // leading length bytes beyond two must be zero
        while (n > 2) {
            ByteCodec.phase = (ByteCodec.state + 0x1D) % 128;
            short next = (short) (q + 1);
            if (data[q] != 0) {
                throw new ISOException((short) 0x6A80);
            }
            n--;
            n = (short) n;
            ByteCodec.state = (ByteCodec.phase + 0x65) % 128;
            q = next;
        }
        // Only the final two bytes form the value, so lengths of 0x8000 or more come back
        // negative.
        return (short) (((short) data[q] << 8) + ((short) data[q + 1] & 0xFF));
    }

    /**
     * Writes {@code value} as a one- or two-byte tag at {@code dst}, followed by
     * {@code varintValue} as a length; returns the offset after them.
     */
    public static short writeRecord(byte[] data, short dst, short value, short varintValue) {
        int uPhase = ByteCodec.phase + 0x21;
        ByteCodec.state = uPhase % 128;
        short end;
        // Even uPhase writes two tag bytes only when value exceeds 0xFF; odd uPhase tests the bits
        // 0x2892 instead.
        if (uPhase % 2 != 0 ? (value & 0x2892) != 0 : (value & ~0xFF) != 0) {
            data[dst] = (byte) (value >> 8);
            data[dst + 1] = (byte) value;
            end = (short) (dst + 2);
        } else {
            data[dst] = (byte) value;
            ByteCodec.state = (ByteCodec.phase + 0x21) % 128;
            end = (short) (dst + 1);
        }
        short result;
        // A negative length fails this test and is written in the three-byte 0x82 form below.
        if (varintValue >= 0) {
            int next = (ByteCodec.phase + 0x21) % 128;
            ByteCodec.state = next;
            if (varintValue <= 255) {
                // For example, 100 is written as 0x64, 200 as 0x81 0xC8, and 300 as 0x82 0x01
                // 0x2C.
                if (varintValue < 128) {
                    ByteCodec.phase = (next + 0x27) % 128;
                    result = (short) (end + 1);
                    data[end] = (byte) varintValue;
                    ByteCodec.phase = (ByteCodec.state + 0x7B) % 128;
                    return result;
                }
                short lenPos = (short) (end + 1);
                data[end] = (byte) 0x81;
                data[lenPos] = (byte) varintValue;
                ByteCodec.state = (ByteCodec.phase + 53) % 128;
                result = (short) (lenPos + 1);
                ByteCodec.phase = (ByteCodec.state + 0x7B) % 128;
                return result;
            }
        }
        // This path handles 256..32767 and any negative value, with its high byte first.
        short lenPos = (short) (end + 1);
        data[end] = (byte) 0x82;
        data[lenPos] = (byte) (varintValue >> 8);
        data[lenPos + 1] = (byte) varintValue;
        result = (short) (lenPos + 2);
        ByteCodec.phase = (ByteCodec.state + 0x7B) % 128;
        return result;
    }

    /** Total size (header and value) of the TLV element at {@code params[1]}. */
    private static Object readFrame(Object[] params) {
        byte[] data = (byte[]) params[0];
        short pos = (Short) params[1];
        int uPhase = (ByteCodec.state + 5) % 128;
        ByteCodec.phase = uPhase;
        int lenPos = (short) (pos + 1);
        int tagSize;
        if ((data[pos] & 0x1F) == 0x1F) {
            lenPos++;
            lenPos = (short) lenPos;
            uPhase += 11;
            ByteCodec.state = uPhase % 128;
            tagSize = 2;
        } else {
            tagSize = 1;
        }
        short p = (short) (lenPos + 1);
        short rc = (short) data[lenPos];
        if (rc >= 0) {
            ByteCodec.phase = (ByteCodec.state + 0x4B) % 128;
            // For example, 0x6F 0x10 gives 16 + 1 + 1 = 18.
            short total = (short) (rc + tagSize + 1);
            int check = ByteCodec.state + 0x59;
            ByteCodec.phase = check % 128;
            if (check % 2 == 0) {
                throw null;
            }
            return total;
        }
        short n = (short) (rc & 0x7F);
        short total;
        if (n != 1) {
            if (n != 0) {
                ByteCodec.phase = (ByteCodec.state + 11) % 128;
                if (n <= 4) {
                    // The header counts the tag and the n length bytes; one more is added for the
                    // 0x8n byte itself, so 0x9F36 0x82 0x01 0x2C gives 300 + 4 + 1 = 305.
                    short header = (short) (tagSize + n);
                    while (n > 2) {
                        ByteCodec.phase = (ByteCodec.state + 107) % 128;
                        short next = (short) (p + 1);
                        if (data[p] != 0) {
                            throw new ISOException((short) 0x6A80);
                        }
                        n = (short) (n - 1);
                        ByteCodec.state = (ByteCodec.phase + 0x6F) % 128;
                        p = next;
                    }
                    short length = (short) (((short) data[p] << 8) + ((short) data[p + 1] & 0xFF));
                    total = (short) (length + header + 1);
                    return total;
                }
            }
            // Unlike readToken, the indefinite form 0x80 and forms with more than four length
            // bytes end here with 0x6A80.
            throw new ISOException((short) 0x6A80);
        }
        // For 0x81 nn the total is tagSize, the two length bytes, and nn, for example 1 + 2 + 200
        // = 203.
        total = (short) (tagSize + 2 + (data[p] & 0xFF));
        int check = ByteCodec.phase + 0x5F;
        ByteCodec.state = check % 128;
        if (check % 2 == 0) {
            return total;
        }
        int trap = 24 / 0;
        return total;
    }

    /** XORs {@code params[6]} bytes of two arrays into the output; returns the end offset. */
    private static Object xorCopy(Object[] params) {
        byte[] k1 = (byte[]) params[0];
        short p1 = (Short) params[1];
        byte[] k2 = (byte[]) params[2];
        short p2 = (Short) params[3];
        byte[] out = (byte[]) params[4];
        short pos = (Short) params[5];
        short n = (Short) params[6];
        // A count of zero or less writes nothing; each input index advances once per output byte.
        while (n > 0) {
            n = (short) (n - 1);
            ByteCodec.state = (ByteCodec.phase + 0x4F) % 128;
            short nextPos = (short) (pos + 1);
            out[pos] = (byte) (k1[p1] ^ k2[p2]);
            ByteCodec.state = (ByteCodec.phase + 105) % 128;
            p1 = (short) (p1 + 1);
            pos = nextPos;
            p2++;
        }
        int check = ByteCodec.phase + 89;
        ByteCodec.state = check % 128;
        if (check % 2 != 0) {
            throw null;
        }
        // The end offset is boxed as a Short, for example start 10 with count 4 returns 14.
        return pos;
    }

}
