/*
 * Holds byte constants that are built once in the static initializer, each from hex text produced
 * by decode and then kept either as a ConstantBytes instance or as one of the static key arrays.
 * decode reads the shared charTable loaded by initCharTable and maps each char through a static
 * method found by reflection and cached in ReflectionCache.methodCache. It can then combine,
 * rotate, reverse and un-bias the chars before building a String. buildString supplies the
 * reflected method names from seedBytes, so init$0 must run before the first decode. The accessors
 * return the instance data or the static keys, and each one also steps the shared counters flagA
 * and flagB.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.runtime.support.IndexHolder;
import crypto.CipherUtil;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;

final class ConstantBytes {
    /**
     * Source of the per-character steps read by buildString; it is set in init$0 before any decode
     * call needs it.
     */
    private static byte[] seedBytes = null;
    private static int seedOffset;

    // Counters stepped by every accessor; odd values lead to the throwing paths.
    private static int flagA = 0;
    private static int flagB = 1;
    // Counters stepped while decoding strings.
    private static int decodeFlagA;
    private static int decodeFlagB;
    /**
     * Filled with 522 chars by initCharTable and only read by decode. While it is still null,
     * decode skips its mapping pass.
     */
    private static char[] charTable;

    /**
     * Returns the instance built in the static initializer; the arithmetic only updates flagA and
     * decides whether to throw. Example: flagB 1 gives next 22, which is even, so there is no
     * throw; counter then becomes 14, also even, and the instance is returned.
     */
    public static ConstantBytes getInstance() {
        int counter = flagB;
        int next = counter + 21;
        flagA = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        ConstantBytes result = instance;
        counter += 13;
        flagA = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
        return result;
    }

    /**
     * Assigned once in the constructor and read only through getData, which getKey(false) also
     * uses.
     */
    private final byte[] data;
    private ConstantBytes(byte[] bytes) {
        data = ArrayUtils.copy(bytes);
    }

    /**
     * Passes data through ArrayUtils.copy and throws when flagA + 43 is even. Example: flagB 1
     * gives flagA 16 and temp2 59, which is odd, so flagB becomes 59 and the result is returned.
     */
    final byte[] getData() {
        flagA = (flagB + 15) % 128;
        byte[] result = ArrayUtils.copy(data);
        int temp2 = flagA + 43;
        flagB = temp2 % 128;
        if (temp2 % 2 == 0) {
            throw null;
        }
        return result;
    }

    /**
     * Static, so it needs no instance. Example: flagB 1 gives flagA 46 and then flagB 67.
     */
    static byte[] getKeyB() {
        flagA = (flagB + 45) % 128;
        byte[] result = ArrayUtils.copy(keyB);
        flagB = (flagA + 21) % 128;
        return result;
    }

    /**
     * With yes true, returns the keyD field as is, without the ArrayUtils.copy call that getKeyB
     * uses. With yes false, hands keyA and getData() to CipherUtil.combine, so it can throw
     * through getData's parity check.
     */
    final byte[] getKey(boolean yes) {
        if (yes) {
            flagB = (flagA + 3) % 128;
            byte[] result = keyD;
            flagA = (flagB + 43) % 128;
            return result;
        }
        return CipherUtil.combine(keyA, getData());
    }

    /**
     * Used in getKey(false) and as the first input to deriveKey for keyD, so the static
     * initializer must assign it before keyD.
     */
    private static final byte[] keyA;
    private static final byte[] keyD;
    private static final byte[] keyB;

    /**
     * Third ConstantBytes created in the static initializer; the first two are built and then
     * discarded.
     */
    private static final ConstantBytes instance;

    static {
        // Must run first, because every decode call that misses the method cache calls
        // buildString, which reads seedBytes.
        init$0();

        // Resets all four counters to 0 and 1 after init$0, before any accessor or decode call
        // steps them.
        decodeFlagA = 0;
        decodeFlagB = 1;
        flagA = 0;
        flagB = 1;

        // decode reads charTable, so the table has to be loaded before the first decode call.
        initCharTable();
        // Each decode writes its String into decoded[0], so a fresh one-slot array is made before
        // every call.
        Object[] decoded = new Object[1];
        // flag true makes decode reverse its output; the non-null input string turns on the
        // pairwise combine pass.
        decode(true, new int[] {}, "", decoded);
        new ConstantBytes(HexUtils.toBytes(((String) decoded[0]).intern()));
        decoded = new Object[1];
        // A null input skips the combine pass, so only the table slice, rotation, reversal and
        // bias steps apply.
        decode(true, new int[] {}, null, decoded);
        new ConstantBytes(HexUtils.toBytes(((String) decoded[0]).intern()));
        decoded = new Object[1];
        decode(false, new int[] {}, "", decoded);
        instance = new ConstantBytes(HexUtils.toBytes(((String) decoded[0]).intern()));
        decoded = new Object[1];
        decode(false, new int[] {}, "", decoded);
        keyA = HexUtils.toBytes(((String) decoded[0]).intern());
        // The short 8000 becomes two bytes through shortToByteArray and is passed as deriveKey's
        // second argument.
        byte[] iterationBytes = ByteUtils.shortToByteArray((short) 8000);
        decoded = new Object[1];
        decode(false, new int[] {}, "", decoded);
        keyD = CipherUtil.deriveKey(keyA, iterationBytes, HexUtils.toBytes(((String) decoded[0]).intern()));
        decoded = new Object[1];
        decode(false, new int[] {}, "", decoded);
        // The decoded hex bytes are combined with the two-byte form of the short 32.
        keyB = CipherUtil.combine(HexUtils.toBytes(((String) decoded[0]).intern()),
                                 ByteUtils.shortToByteArray((short) 32));
        // One last counter step once every constant is assigned.
        flagA = (flagB + 77) % 128;
    }

    /**
     * Views the string's bytes as chars, two bytes per char, and reads 522 of them. CharBuffer.get
     * throws BufferUnderflowException when fewer are available, and any Throwable leaves through
     * rethrow.
     */
    static void initCharTable() {
        try {
            char[] out = new char[522];
            ByteBuffer.wrap("".getBytes("")).asCharBuffer().get(out, 0, 522);
            charTable = out;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes a slice of the character table into initOut[0]; intArr holds offset, length, bias and rotation.
    private static void decode(boolean flag, int[] intArr, String input, Object[] initOut) {
        try {
            // Keys into ReflectionCache.methodCache, so each reflected Method is resolved once and
            // then reused across calls.
            Integer advanceMethodKey = -1065176232;
            Integer secondCombineKey = -1102400338;
            Integer firstCombineKey = 313208980;
            Integer mapMethodKey = -960256294;
            byte[] inputBytes = input != null ? input.getBytes("") : null;
            IndexHolder idx = new IndexHolder();
            int pos = 0;
            // intArr needs at least four elements; a shorter array throws
            // ArrayIndexOutOfBoundsException here.
            int offset = intArr[0];
            int length = intArr[1];
            int bias = intArr[2];
            int posBias = intArr[3];
            char[] out = charTable;
            Class<Integer> intType = int.class;
            Throwable failure;
            decoding: {
                if (out != null) {
                    int outLen = out.length;
                    char[] converted = new char[outLen];
                    while (pos < outLen) {
                        // The parity of decodeFlagB + 125 picks which of two equivalent lookup
                        // branches handles the char.
                        int nextFlag = decodeFlagB + 125;
                        decodeFlagA = nextFlag % 128;
                        if (nextFlag % 2 != 0) {
                            char raw = out[pos];
                            char mapped;
                            try {
                                Object[] args = {(int) raw};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(mapMethodKey);
                                // On a cache miss the class comes from
                                // ReflectionCache.resolveClass, and buildString supplies the
                                // method name before the Method is cached.
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.resolveClass(2165
                                            - (android.os.Process.myTid() >> 22),
                                            (char) (View.combineMeasuredStates(0, 0) + 43230),
                                            ExpandableListView.getPackedPositionGroup(0L) + 20);
                                    byte b = (byte) 0;
                                    byte b1 = b;
                                    Object[] nameOut = new Object[1];
                                    buildString(b, b1, (byte) (b1 + 3), nameOut);
                                    method = type.getMethod((String) nameOut[0], intType);
                                    cache.put(mapMethodKey, method);
                                }
                                // Invokes the static method with the char as an int and expects a
                                // Character back. Any exception is saved as failure and leaves the
                                // labeled block.
                                mapped = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e1) {
                                failure = e1;
                                break decoding;
                            }
                            converted[pos] = mapped;
                            pos = 0;
                            continue;
                        }
                        char raw = out[pos];
                        char mapped;
                        try {
                            Object[] args = {(int) raw};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(mapMethodKey);
                            if (method == null) {
                                int classId = 2164 - ImageFormat.getBitsPerPixel(0);
                                char classKey = (char) (43230 - KeyEvent.normalizeMetaState(0));
                                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                Class type = (Class) ReflectionCache.resolveClass(classId, classKey,
                                        21 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1));
                                byte b = (byte) 0;
                                byte b1 = b;
                                Object[] nameOut = new Object[1];
                                buildString(b, b1, (byte) (b1 + 3), nameOut);
                                method = type.getMethod((String) nameOut[0], intType);
                                cache.put(mapMethodKey, method);
                            }
                            mapped = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e1) {
                            failure = e1;
                            break decoding;
                        }
                        converted[pos] = mapped;
                        pos++;
                    }
                    out = converted;
                }
                // Takes chars offset to offset + length - 1 of the mapped table; arraycopy throws
                // if that range runs past the table.
                char[] base = new char[length];
                System.arraycopy(out, offset, base, 0, length);
                out = base;
                // Combine pass: each char is joined with the previous output char through one of
                // two reflected methods, chosen by whether inputBytes at that index is 1.
                // inputBytes must be at least length long.
                if (inputBytes != null) {
                    int nextFlag = decodeFlagA + 61;
                    decodeFlagB = nextFlag % 128;
                    char[] processed;
                    // The parity of decodeFlagA + 61 sets the starting index to 0 or 1.
                    if (nextFlag % 2 == 0) {
                        processed = new char[length];
                        idx.index = 1;
                    } else {
                        processed = new char[length];
                        idx.index = 0;
                    }
                    // Starts at zero, so the first char is combined with '\0'.
                    char last = '\0';
                    while (true) {
                        int cur = idx.index;
                        if (cur >= length) {
                            out = processed;
                            break;
                        }
                        if (inputBytes[cur] == 1) {
                            char current = out[cur];
                            char combined;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) last;
                                args[0] = (int) current;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(firstCombineKey);
                                if (method == null) {
                                    int classId = View.resolveSize(0, 0) + 472;
                                    char classKey = (char) (-1 - TextUtils.lastIndexOf("", '0', 0, 0));
                                    float zero = PointF.length(0.0F, 0.0F);
                                    method = ((Class) ReflectionCache.resolveClass(classId, classKey,
                                            (zero > 0.0F ? 1 : zero == 0.0F ? 0 : -1) + 53)).getMethod("", intType, intType);
                                    cache.put(firstCombineKey, method);
                                }
                                combined = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e2) {
                                failure = e2;
                                break decoding;
                            }
                            processed[cur] = combined;
                        } else {
                            char current = out[cur];
                            char combined;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) last;
                                args[0] = (int) current;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(secondCombineKey);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.resolveClass(android.os.Process.getGidForName("")
                                            + 1155, (char) (View.resolveSize(0, 0) + 20922),
                                            (ViewConfiguration.getJumpTapTimeout() >> 16) + 19);
                                    byte b = (byte) 0;
                                    byte b1 = b;
                                    Object[] nameOut = new Object[1];
                                    buildString(b, b1, (byte) b1, nameOut);
                                    method = type.getMethod((String) nameOut[0], intType, intType);
                                    cache.put(secondCombineKey, method);
                                }
                                combined = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e2) {
                                failure = e2;
                                break decoding;
                            }
                            processed[cur] = combined;
                        }
                        // Feeds the char just written into the next step as its previous value.
                        last = processed[idx.index];
                        // Advances idx.index through a reflected helper.
                        try {
                            Object[] args = new Object[2];
                            args[1] = idx;
                            args[0] = idx;
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(advanceMethodKey);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.resolveClass(1908
                                        - Color.argb(0, 0, 0, 0), (char) ExpandableListView.getPackedPositionType(0L),
                                        20 - View.combineMeasuredStates(0, 0));
                                byte b = (byte) 0;
                                byte b1 = b;
                                Object[] nameOut = new Object[1];
                                buildString(b, b1, (byte) (b1 + 2), nameOut);
                                method = type.getMethod((String) nameOut[0], Object.class, Object.class);
                                cache.put(advanceMethodKey, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e2) {
                            failure = e2;
                            break decoding;
                        }
                    }
                }
                // Rotates left by posBias. Example: length 5, posBias 2 and chars abcde give split
                // 3, ab goes to slots 3 to 4 and cde to slots 0 to 2, so the result is cdeab.
                if (posBias > 0) {
                    char[] tmp = new char[length];
                    System.arraycopy(out, 0, tmp, 0, length);
                    int split = length - posBias;
                    System.arraycopy(tmp, 0, out, split, posBias);
                    System.arraycopy(tmp, posBias, out, 0, split);
                }

                // Reverses the slice into a new array; for example abc becomes cba.
                if (flag) {
                    char[] reversed = new char[length];
                    idx.index = 0;
                    while (true) {
                        int cur = idx.index;
                        if (cur >= length) {
                            break;
                        }
                        reversed[cur] = out[length - cur - 1];
                        cur++;
                        idx.index = cur;
                        decodeFlagB = (decodeFlagA + 77) % 128;
                    }
                    out = reversed;
                }

                // Subtracts intArr[2] from every char; for example, bias 3 turns d into a.
                if (bias > 0) {
                    idx.index = 0;
                    while (true) {
                        int cur = idx.index;
                        if (cur >= length) {
                            break;
                        }
                        int nextFlag = decodeFlagB + 109;
                        decodeFlagA = nextFlag % 128;
                        // The odd branch halves the index instead of advancing it, so parity
                        // decides how the loop walks the array.
                        if (nextFlag % 2 != 0) {
                            out[cur] -= intArr[2];
                            cur >>>= 1;
                        } else {
                            out[cur] -= intArr[2];
                            cur++;
                        }
                        idx.index = cur;
                    }
                }
                // On success the result goes into initOut[0], and the method returns before the
                // error handling below.
                initOut[0] = new String(out);
                return;
            }
            // Method.invoke wraps errors raised inside the target in InvocationTargetException, so
            // the cause is thrown when present to expose the underlying error.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // Lets checked throwables leave a method that declares none.
            throw rethrow(undeclared);
        }
    }

    /**
     * Sets the seed state that buildString reads; it must run before decode.
     */
    static void init$0() {
        seedBytes = new byte[]{};
        seedOffset = 40;
    }

    // Builds a reflected member name from the seed bytes.
    private static void buildString(short k, short iv, int n, Object[] out) {
        // s starts at 72 - n, and each later byte subtracts seed[seedIndex]. The buffer holds k *
        // 3 + 1 bytes. Every shown caller passes k = 0, so it writes one byte and returns: 69 for
        // n = 3, 70 for n = 2 and 72 for n = 0.
        int s = 72 - n;
        int seedIndex = iv * 2 + 4;
        byte[] seed = seedBytes;
        int last = k * 3;
        byte[] workBuf = new byte[last + 1];
        int idx = 0;
        // A null seed shifts the start value down by last and skips one seed slot.
        if (seed == null) {
            s += -last;
            seedIndex++;
        }

        while (true) {
            workBuf[idx] = (byte) s;

            if (idx == last) {
                // The String(byte[], int) constructor with high byte 0 turns each byte into a char
                // whose upper eight bits are zero.
                out[0] = new String(workBuf, 0);
                return;
            }
            ++idx;
            s += -seed[seedIndex];
            seedIndex++;
        }
    }

    /**
     * The unchecked cast lets the compiler infer T as RuntimeException, so a checked Throwable is
     * thrown without a throws clause. Callers write throw rethrow(e) so the compiler sees the path
     * end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
