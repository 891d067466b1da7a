/*
 * Wraps the Seos HOTP object in one of two modes: a locally built object whose data is an 8-byte
 * counter followed by a shared secret, meant for writing, or a 20-byte HMAC read back from Seos,
 * from which format derives a numeric one-time password. The two constructors fix the mode, and
 * format and writeEmpty each refuse the mode they cannot serve. The nested Parser builds the
 * read-back form whenever the outer tag is HOTP_TAG. The static helpers below rebuild text at run
 * time from the class tables, filled in the static initializer, through reflective methods cached
 * in ReflectionCache.methods; asString uses that text to left-pad the password.
 */
package com.assaabloy.seos.access.domain;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.decoding.state.IndexHolder;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/**
 * Representation of the AMR HOTP object.
 */
public final class SeosHotp extends WritableSeosObjectBase {
    
    /**
     * Set once by each constructor and never changed, so the mode records how the instance was
     * created.
     */
    private Mode mode;

    /**
     * Only used through bit masks in decodeText: 27 & 7 gives the base 3 and 27 & 5 gives the base
     * 1 passed to buildName.
     */
    private static final int magicSeed = 27;

    private static final int BYTES_IN_LONG = 8;
    private static final int SHARED_SECRET_MIN_LENGTH = 1;
    private static final int SHARED_SECRET_MAX_LENGTH = 64;
    private static final int EIGHT_BITS_FILTER = 0xff;
    private static final int FOUR_LOWER_BITS_FILTER = 0xf;
    private static final int EXPECTED_MAC_LENGTH = 20;
    /**
     * Tag shared by both constructors and the only thing Parser.canParse checks.
     */
    public static final SeosTag HOTP_TAG = new SeosTag(57159);

    /**
     *
     * @param counter the HOTP counter, must not be negative
     * @param sharedSecret HOTP shared secret, 1 to 64 bytes
     */
    public SeosHotp(long counter, byte[] sharedSecret) {
        // encodeData runs before the base constructor, so a bad counter or secret fails before any
        // object exists.
        super(HOTP_TAG, encodeData(counter, sharedSecret), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        mode = Mode.PUT;
    }

    /**
     * Interpret the return from seos
     * @param data data from seos
     */
    SeosHotp(byte[] data) {
        // The base class gets the bytes before validation; the length check then guards format,
        // whose truncation reads up to index 18 of this array.
        super(HOTP_TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        DataValidator.length(data, EXPECTED_MAC_LENGTH, "Seos HOTP HMAC");
        mode = Mode.GET;
    }

    enum Mode {
        /**
         * Data is filled by Seos to public user
         */
        GET,
        /**
         * Data is filled by public user
         */
        PUT
    }

    /**
     * Calculate the current OTP considering the last HMAC returned from seos.
     * @param digits how many digits you want
     * @return the current OTP
     */
    public final String format(int digits) {
        // A PUT instance holds counter and secret rather than an HMAC, so truncating it would give
        // a meaningless number.
        if(mode == Mode.PUT) {
            throw new IllegalStateException("Hash not initialized, SeosHotp needs to be read from Seos to contain a valid OTP");
        }

        // Truncation works on a copy taken from seosData(). With 20 bytes the offset from the low
        // nibble of the last byte is at most 15, so bytes offset to offset+3 stay in range.
        byte[] hmac = Arrays.copyOf(seosData(), seosData().length);
        // HOTP decode.
        // 1) Derive a positive integer Sbits from the HMAC by dynamic truncation
        int offset = hmac[hmac.length-1] & FOUR_LOWER_BITS_FILTER;
        // Masking the first byte with 0x7f clears the sign bit, so Sbits is always non-negative.
        // For example, with offset 10 and bytes 0x81 0x02 0x03 0x04 the result is 0x01020304,
        // which is 16909060.
        int Sbits = (
                (hmac[offset] & 0x7f) << 24
                | (hmac[offset + 1] & EIGHT_BITS_FILTER) << 16
                | (hmac[offset + 2] & EIGHT_BITS_FILTER) << 8
                | (hmac[offset + 3] & EIGHT_BITS_FILTER)
        );
        // 2) Reduce to the requested number of digits
        int hotp = (int) (Sbits % Math.pow(10, digits));
        // The modulus is a double, so for digits 6 a Sbits of 123456789 gives 456789. For digits 0
        // the result is 0. From 10 digits up, Sbits is below the modulus and comes through
        // unreduced. asString then pads the result to the requested width.
        return asString(digits, hotp);
    }

    @Override
    public final boolean writeEmpty() {
        // A GET instance carries an HMAC, not the counter and secret the write needs, so writing
        // it is rejected.
        if(mode == Mode.GET) {
            throw new IllegalStateException("SeosHotp not correctly initialized. You can't write a SeosHotp read from Seos, counter and shared secret required");
        }
        return super.writeEmpty();
    }

    /**
     * Delegates unchanged; final keeps the base priority, RESERVED_TAGS_PRIORITY from the
     * constructors, for every instance.
     */
    @Override
    public final AmrObjectPriority amrObjectPriority() {
        return super.amrObjectPriority();
    }

    static class Parser implements Parsable<SeosHotp> {

        @Override
        public boolean canParse(SeosTag outerTag, SeosTag innerTag, byte[] bytes) {
            // Only the outer tag decides; the inner tag and the bytes are not inspected here.
            return outerTag.equals(HOTP_TAG);
        }

        @Override
        public SeosHotp parse(SeosTag outerTag, SeosTag innerTag, byte[] bytes) {
            // Always yields a GET-mode instance, so parsed objects can be formatted but not
            // written.
            return new SeosHotp(bytes);
        }
    }

    /**
     * The secret length is checked before the counter, so when both are invalid the secret error
     * is the one reported.
     */
    private static byte[] encodeData(long counter, byte[] sharedSecret) {
        DataValidator.length(sharedSecret, SHARED_SECRET_MIN_LENGTH, SHARED_SECRET_MAX_LENGTH, "sharedSecret");
        DataValidator.notNegative(counter, "counter");
        // ByteBuffer writes big-endian by default: counter 5 with a 20-byte secret gives 28 bytes,
        // seven zero bytes, then 0x05, then the secret.
        ByteBuffer buffer = ByteBuffer.allocate(BYTES_IN_LONG + sharedSecret.length);
        buffer.putLong(counter);
        buffer.put(sharedSecret);
        return buffer.array();
    }

    /**
     * Starts from the decimal form of value and prepends padding text until the length is at least
     * length; a value already that long is returned unchanged.
     */
    static String asString(int length, int value) {
        StringBuilder builder = new StringBuilder(Integer.toString(value));

        while(builder.length() < length) {
            Object[] padding = new Object[1];
            // The padding text comes back in padding[0] from decodeText and is interned before
            // insertion.
            decodeText(true, new int[]{}, "", padding);
            builder.insert(0, ((String) padding[0]).intern());
        }

        return builder.toString();
    }

    /**
     * Called from the static initializer so byteTable is set before buildName can run.
     */
    static void initMagicData() {
        byteTable = new byte[]{};
    }

    private static byte[] byteTable;

    // Builds a reflective method name from the byte table.
    private static void buildName(short base, short lengthSeed, int indexSeed, Object[] result) {
        // tableIndex, length and the starting value come from the seeds. With lengthSeed 0, as in
        // all three calls in decodeText, length is 1, and base 0 gives a single byte of 69.
        int tableIndex = 4 - indexSeed * 3;
        byte[] table = byteTable;
        int length = 1 - lengthSeed * 2;
        int value = base + 69;
        byte[] name = new byte[length];
        int position = 0;
        // With no table, the start value becomes length minus tableIndex and reading starts one
        // entry later.
        if (table == null) {
            value = length + -tableIndex;
            tableIndex++;
        }
        // Each later byte is the previous byte minus the current table entry, so a one-byte name
        // returns before the table is read.
        while (true) {
            int next = position + 1;
            name[position] = (byte) value;
            if (next == length) {
                // The hibyte constructor widens each byte to a char with a zero high byte.
                result[0] = new String(name, 0);
                return;
            }
            value += -table[tableIndex];
            tableIndex++;
            position = next;
        }
    }


    private static char[] charTable;

    /**
     * Run from the static initializer so charTable is in place before decodeText reads it.
     */
    static void initCharTable() {
        charTable = new char[]{'\u9c91'};
    }

    // Decodes an obfuscated string from the char table; the result is stored in result[0].
    private static void decodeText(boolean reverse, int[] params, String mask, Object[] result) {
        try {
            // These four keys index ReflectionCache.methods, so each reflective method is looked
            // up once and reused on later calls.
            Integer stepKey = -1065176232;
            Integer plainKey = -1102400338;
            Integer tableKey = -960256294;
            Integer maskedKey = 313208980;
            byte[] maskBytes;
            if (mask != null) {
                maskBytes = mask.getBytes("ISO-8859-1");
            } else {
                maskBytes = null;
            }
            IndexHolder indexHolder = new IndexHolder();
            // params holds offset, length, shift and rotation in that order and must have at least
            // four entries.
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charTable;
            Throwable failure;
            decode: {
                // Every char of the whole table is first mapped through a single-argument
                // reflective method before the slice is taken.
                if (table != null) {
                    int tableLength = table.length;
                    char[] mapped = new char[tableLength];
                    int position = 0;
                    while (position < tableLength) {
                        char source = table[position];
                        char value;
                        try {
                            Object[] args = {(int) source};
                            Map methods = ReflectionCache.methods;
                            Object method = methods.get(tableKey);
                            // On a cache miss the class comes from ReflectionCache.loadClass and
                            // the method name from buildName, and the resolved Method is stored
                            // for the next call.
                            if (method == null) {
                                int classId = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 2165;
                                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                                Class type = (Class) ReflectionCache.loadClass(classId,
                                        (char) (43231
                                        - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                                        (ViewConfiguration.getWindowTouchSlop() >> 8) + 20);
                                byte base = (byte) 0;
                                byte lengthSeed = (byte) base;
                                Object[] name = new Object[1];
                                buildName(base, lengthSeed, (byte) lengthSeed, name);
                                method = type.getMethod((String) name[0], int.class);
                                methods.put(tableKey, method);
                            }
                            value = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            // Any reflective failure leaves the labelled block, skipping the
                            // remaining steps and going to the unwrapping code below.
                            break decode;
                        }
                        mapped[position] = value;
                        position++;
                    }
                    table = mapped;
                }
                char[] chars = new char[length];
                // Takes length chars starting at offset; the range must lie inside the mapped
                // table.
                System.arraycopy(table, offset, chars, 0, length);
                // With a mask, each output char is computed from the current char and the previous
                // output char, which chains every position to the one before it.
                if (maskBytes != null) {
                    char[] combined = new char[length];
                    indexHolder.index = 0;
                    char previous = '\0';
                    while (true) {
                        int index = indexHolder.index;
                        if (index >= length) {
                            chars = combined;
                            break;
                        }
                        // A mask byte of 1 selects the method cached under maskedKey; any other
                        // value selects the one under plainKey.
                        if (maskBytes[index] == 1) {
                            char current = chars[index];
                            char value;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Map methods = ReflectionCache.methods;
                                Object method = methods.get(maskedKey);
                                if (method == null) {
                                    int classId = ExpandableListView.getPackedPositionChild(0L) + 473;
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    method = ((Class) ReflectionCache.loadClass(classId,
                                            (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                            Color.argb(0, 0, 0, 0) + 53)).getMethod("", int.class, int.class);
                                    methods.put(maskedKey, method);
                                }
                                value = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decode;
                            }
                            combined[index] = value;
                        } else {
                            char current = chars[index];
                            char value;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Map methods = ReflectionCache.methods;
                                Object method = methods.get(plainKey);
                                if (method == null) {
                                    int classId = 1154 - Color.argb(0, 0, 0, 0);
                                    char classKey = (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 20922);
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    Class type = (Class) ReflectionCache.loadClass(classId, classKey,
                                            (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 19);
                                    byte base = (byte) (magicSeed & 7);
                                    byte lengthSeed = (byte) (base - 3);
                                    Object[] name = new Object[1];
                                    buildName(base, lengthSeed, (byte) lengthSeed, name);
                                    method = type.getMethod((String) name[0], int.class, int.class);
                                    methods.put(plainKey, method);
                                }
                                value = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decode;
                            }
                            combined[index] = value;
                        }
                        // previous is read after the current slot is written, so the next position
                        // combines with this output.
                        previous = combined[indexHolder.index];
                        // indexHolder.index is advanced only by this reflective call, so the loop
                        // ends only when that call moves it to length or beyond.
                        try {
                            Object[] args = new Object[2];
                            args[1] = indexHolder;
                            args[0] = indexHolder;
                            Map methods = ReflectionCache.methods;
                            Object method = methods.get(stepKey);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.loadClass(1908 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                                        (char) Gravity.getAbsoluteGravity(0, 0), 20 - (KeyEvent.getMaxKeyCode() >> 16));
                                byte base = (byte) (magicSeed & 5);
                                byte lengthSeed = (byte) (base - 1);
                                Object[] name = new Object[1];
                                buildName(base, lengthSeed, (byte) lengthSeed, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(stepKey, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decode;
                        }
                    }
                }
                // Rotates left by rotation: for length 5, rotation 2 and "abcde", split is 3, "ab"
                // moves to positions 3 and 4, and the result is "cdeab".
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                // Reversal runs after rotation, so the two steps are not interchangeable.
                if (reverse) {
                    char[] reversed = new char[length];
                    indexHolder.index = 0;
                    while (true) {
                        int index = indexHolder.index;
                        if (index >= length) {
                            break;
                        }
                        reversed[index] = chars[length - index - 1];
                        index++;
                        indexHolder.index = index;
                    }
                    chars = reversed;
                }
                // Subtracts params[2] from every char; only positive shifts are applied.
                if (shift > 0) {
                    indexHolder.index = 0;
                    while (true) {
                        int index = indexHolder.index;
                        if (index >= length) {
                            break;
                        }
                        chars[index] -= params[2];
                        index++;
                        indexHolder.index = index;
                    }
                }
                result[0] = new String(chars);
                return;
            }
            // A Method.invoke failure wraps the real exception, so its cause is thrown when
            // present; other failures are thrown as they are.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // rethrow lets checked throwables leave a method that declares none, unchanged and
            // unwrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast is unchecked and erased.
     * The declared return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Both tables must be set at class load, before any call to asString can reach decodeText
        // or buildName.
        initMagicData();
        initCharTable();
    }


    /**
     * Compares the specified object with this {@code SeosHotp} for equality.
     *
     * @param obj the object to be compared for equality with this {@code SeosHotp}
     * @return {@code true} if the specified object is equal to this {@code SeosHotp}
     */
    @Override
    public final boolean equals(Object obj) {
        // Equality, hashing and the string form all delegate to the base class; final keeps one
        // rule for every SeosHotp.
        return super.equals(obj);
    }

    /**
     * Returns the hash code value for this {@code SeosHotp}.
     *
     * @return the hash code value for this {@code SeosHotp}
     */
    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Returns a string representation of this {@code SeosHotp}.
     *
     * @return a string representation of this {@code SeosHotp}
     */
    @Override
    public final String toString() {
        return super.toString();
    }

    /**
     * Gets the {@code SeosTag} for this {@code SeosHotp} object.
     *
     * @return seosTag the {@code SeosTag} for this {@code SeosHotp} object
     */
    @Override
    public final SeosTag seosTag() {
        return super.seosTag();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] seosData() {
        // In GET mode this is the HMAC that format truncates; in PUT mode it is the encoded
        // counter and secret.
        return super.seosData();
    }

    /**
     * Returns the TLV encoding of the SEOS Object.
     *
     * @return encoded SEOS Object in TLV (tag, length, value) format
     */
    @Override
    public final byte[] tlvEncode() {
        // Encodes with HOTP_TAG and whichever payload the mode supplied.
        return super.tlvEncode();
    }
}
