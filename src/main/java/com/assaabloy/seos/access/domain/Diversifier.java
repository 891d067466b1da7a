/*
 * Represents the Seos data object with tag 0xCF (207), whose data is checked against the bounds 0
 * and 14 when the object is built. Parser lets a tag-driven reader build one whenever the root tag
 * equals DIVERSIFIER_TAG. The constructor gets the label for that check from decodeWithReflection,
 * which turns charTable entries into characters through three methods it resolves by reflection
 * and keeps in ReflectionCache.cache. decodeWithReflectionB supplies those methods' names from
 * encodedBytes. The accessor overrides take their results from WritableSeosObjectBase and step two
 * static counters, stateFirst and stateSecond, that every instance shares.
 */
package com.assaabloy.seos.access.domain;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.decoder.runtime.Cursor;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Seos diversifier data object.
 * <p>
 * Tag: 0xCF
 */
public final class Diversifier extends WritableSeosObjectBase {

    /**
     * Upper bound handed to DataValidator.length in the constructor; the lower bound passed is 0.
     */
    private static final int MAX_DIVERSIFIER_DATA_SIZE = 14;
    /**
     * Tag 207 is 0xCF; Parser compares the root tag against this instance.
     */
    public static final SeosTag DIVERSIFIER_TAG = new SeosTag(207);

    /**
     * Java requires the base constructor to run first, so a failing length check throws only after
     * the base class has received data.
     */
    public Diversifier(byte[] data) {
        super(DIVERSIFIER_TAG, data, true, AmrObjectPriority.DIVERSIFIER_PRIORITY);
        // Length, offset and seed for decodeWithReflection are computed from platform calls;
        // nameKey is the sign of the fraction, so it is 1, 0 or -1 cast to char.
        int nameLength = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 4;
        int nameOffset = KeyEvent.getMaxKeyCode() >> 16;
        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        char nameKey = (char) (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1);
        // One-element out-array: decodeWithReflection writes its String into slot 0 instead of
        // returning it.
        Object[] nameHolder = new Object[1];
        // label passed to the length check, decoded at runtime
        decodeWithReflection(nameLength, nameOffset, nameKey, nameHolder);
        // The cast relies on slot 0 being filled, since any failure inside decodeWithReflection is
        // rethrown before this line; intern() hands back the pooled copy of the label.
        DataValidator.length(data, 0, MAX_DIVERSIFIER_DATA_SIZE, ((String) nameHolder[0]).intern());
    }

    /**
     * canParse looks only at rootTag and ignores tag and data, so any payload under 0xCF is
     * accepted here and left to the constructor's length check.
     */
    static class Parser implements Parsable<Diversifier> {
        @Override
        public boolean canParse(SeosTag rootTag, SeosTag tag, byte[] data) {
            return rootTag.equals(Diversifier.DIVERSIFIER_TAG);
        }

        @Override
        public Diversifier parse(SeosTag rootTag, SeosTag tag, byte[] data) {
            // Every parse runs the constructor, including its label decoding and length check.
            return new Diversifier(data);
        }
    }

    @Override
    public final String toString() {
        // Reads the data through the overridden seosData(), so building the text also moves the
        // shared counters.
        String text = "Diversifier{" +
                "data=" + HexUtils.toHex(seosData()) +
                '}';
        // Advances stateFirst from stateSecond; for example stateSecond 1 gives (1 + 51) % 128 =
        // 52.
        Diversifier.stateFirst = (Diversifier.stateSecond + 51) % 128;
        return text;
    }

    /**
     * Passed as the third argument of the mixing method in decodeWithReflection; set by
     * initTables.
     */
    private static long seedValue;

    /**
     * Source characters for decodeWithReflection, indexed from charOffset; set by initTables.
     */
    private static char[] charTable;

    /**
     * Masked with 5 to seed decodeWithReflectionB when the conversion method is resolved; the
     * static block leaves it at 115, and 115 & 5 is 1.
     */
    private static int decodeKey;

    /**
     * Step table for decodeWithReflectionB: each byte is added to the running value to produce the
     * next output byte.
     */
    private static byte[] encodedBytes;

    /**
     * pendingIndex and pendingOffset are modulo-128 counters advanced on every
     * decodeWithReflection call; the parity of pendingOffset + 13 picks how charTable is indexed.
     */
    private static int pendingIndex;

    private static int pendingOffset;

    /**
     * stateFirst and stateSecond are shared modulo-128 counters advanced by toString and by every
     * accessor override.
     */
    private static int stateFirst;

    private static int stateSecond;

    /**
     * Called from the static initializer after the counters are set.
     */
    static void initTables() {
        charTable = new char[]{};
        seedValue = 674135690043240165L;
    }

    // Decodes byteLength characters of charTable, starting at charOffset, into result[0]
    private static void decodeWithReflection(int byteLength, int charOffset, char seedMask, Object[] result) {
        // Works in two passes driven by cursor.index: the first fills longBuffer with one mixed
        // value per character, the second narrows each value to a char. Each pass ends only when
        // cursor.index reaches byteLength, so progress depends on the reflected advance method
        // changing the cursor. Any throwable ends the loop and is unwrapped once, then rethrown
        // unchecked.
        try {
            // Keys under which the three resolved Method objects are stored in
            // ReflectionCache.cache, so later calls reuse a cached Method instead of resolving it
            // again.
            Integer mixKey = 1116823229;
            Integer toLongKey = -1082056856;
            Integer advanceKey = -1046026790;
            Cursor cursor = new Cursor();
            long[] longBuffer = new long[byteLength];
            cursor.index = 0;
            // From the static initializer's values, pendingOffset 1 gives pendingIndex (1 + 95) %
            // 128 = 96.
            pendingIndex = (pendingOffset + 95) % 128;
            Throwable error;
            while (true) {
                int position = cursor.index;
                // First pass finished: start the second pass with the cursor reset to 0.
                if (position >= byteLength) {
                    char[] str = new char[byteLength];
                    cursor.index = 0;
                    while (true) {
                        int charPosition = cursor.index;
                        if (charPosition >= byteLength) {
                            // The only place the method returns normally; every other exit throws.
                            result[0] = new String(str);
                            return;
                        }
                        // Advanced only in the second pass; with pendingIndex 14 it becomes 67,
                        // and the next call then starts from pendingIndex (67 + 95) % 128 = 34.
                        pendingOffset = (pendingIndex + 53) % 128;
                        // Narrowing keeps the low 16 bits of the mixed value.
                        str[charPosition] = (char) (int) longBuffer[charPosition];
                        try {
                            Object[] args = new Object[2];
                            args[1] = cursor;
                            args[0] = cursor;
                            Map cache = ReflectionCache.cache;
                            // Reuses the Method the first pass stored under advanceKey when
                            // present; otherwise resolves it the same way.
                            Object method = cache.get(advanceKey);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.loadClass(AndroidCharacter.getMirror('0') + 1979,
                                        (char) (59587 - TextUtils.indexOf("", '0')),
                                        (ViewConfiguration.getEdgeSlop() >> 16) + 20);
                                byte first = (byte) 0;
                                byte second = (byte) first;
                                Object[] nameHolder = new Object[1];
                                decodeWithReflectionB(first, second, (byte) second, nameHolder);
                                // The advance method takes two Object parameters, and the cursor
                                // is passed as both.
                                method = type.getMethod((String) nameHolder[0], Object.class, Object.class);
                                cache.put(advanceKey, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable t) {
                            // Recorded so the code after the outer loop can unwrap and rethrow it.
                            error = t;
                            break;
                        }
                    }
                    // Reached only after a failure in the second pass, since success returns
                    // above.
                    break;
                }
                // pendingOffset does not change during the first pass, so step and the chosen
                // branch stay the same for every character of one call; pendingOffset 1 gives step
                // 14, which is even, so the else branch runs.
                int step = pendingOffset + 13;
                pendingIndex = step % 128;
                int parity = step % 2;
                Class<Integer> intType = int.class;
                if (parity != 0) {
                    // This branch indexes charTable by charOffset shifted right, unsigned, by
                    // position.
                    char charValue = charTable[charOffset >>> position];
                    Map cache;
                    long converted;
                    try {
                        // Boxed int argument for the reflected conversion, whose Long result is
                        // unboxed below.
                        Object[] args = {(int) charValue};
                        cache = ReflectionCache.cache;
                        Object method = cache.get(toLongKey);
                        if (method == null) {
                            Class type = (Class) ReflectionCache.loadClass((ViewConfiguration.getKeyRepeatDelay() >> 16) + 1908,
                                    (char) KeyEvent.getDeadChar(0, 0),
                                    20 - (ViewConfiguration.getScrollBarFadeDuration() >> 16));
                            // With decodeKey 115, first is 1 and second 0, so
                            // decodeWithReflectionB builds a name of length 0 * 4 + 1 = 1 without
                            // reading encodedBytes.
                            byte first = (byte) (decodeKey & 5);
                            byte second = (byte) (first - 1);
                            Object[] nameHolder = new Object[1];
                            decodeWithReflectionB(first, second, (byte) second, nameHolder);
                            Method found = type.getMethod((String) nameHolder[0], intType);
                            cache.put(toLongKey, found);
                            method = found;
                        }
                        // Method.invoke wraps anything the target throws in
                        // InvocationTargetException, which the error path below unwraps through
                        // getCause.
                        converted = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        error = t;
                        break;
                    }
                    // The mix takes the converted character, the current cursor index, seedValue
                    // and seedMask, so the position feeds into each value.
                    long counter = cursor.index;
                    long seed = seedValue;
                    long mixed;
                    try {
                        Object[] args = new Object[4];
                        args[3] = (int) seedMask;
                        args[2] = seed;
                        args[1] = counter;
                        args[0] = converted;
                        // Same map as the one fetched for the conversion step.
                        Object method = cache.get(mixKey);
                        if (method == null) {
                            Class type = (Class) ReflectionCache.loadClass(472 - View.getDefaultSize(0, 0),
                                    (char) (ViewConfiguration.getScrollBarSize() >> 8), -16777163 - Color.rgb(0, 0, 0));
                            // Signature (long, long, long, int) matches the four boxed arguments
                            // built above.
                            Class[] parameterTypes = new Class[4];
                            Class<Long> longType = long.class;
                            parameterTypes[0] = longType;
                            parameterTypes[1] = longType;
                            parameterTypes[2] = longType;
                            parameterTypes[3] = intType;
                            method = type.getMethod("", parameterTypes);
                            cache.put(mixKey, method);
                        }
                        mixed = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        error = t;
                        break;
                    }
                    // Stored at position, the value read from cursor.index at the top of this
                    // iteration.
                    longBuffer[position] = mixed;
                    try {
                        Object[] args = new Object[2];
                        args[1] = cursor;
                        args[0] = cursor;
                        Object method = cache.get(advanceKey);
                        if (method == null) {
                            Class type = (Class) ReflectionCache.loadClass(TextUtils.getOffsetBefore("", 0) + 2027,
                                    (char) (59588 - Color.alpha(0)), 20 - (ViewConfiguration.getScrollBarSize() >> 8));
                            byte first = (byte) 0;
                            byte second = (byte) first;
                            Object[] nameHolder = new Object[1];
                            decodeWithReflectionB(first, second, (byte) second, nameHolder);
                            method = type.getMethod((String) nameHolder[0], Object.class, Object.class);
                            cache.put(advanceKey, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        error = t;
                        break;
                    }
                } else {
                    // This branch indexes charTable by charOffset plus position, reading
                    // consecutive entries.
                    char charValue2 = charTable[charOffset + position];
                    Map cache;
                    long converted;
                    try {
                        Object[] args = {(int) charValue2};
                        cache = ReflectionCache.cache;
                        Object method = cache.get(toLongKey);
                        if (method == null) {
                            Class type = (Class) ReflectionCache.loadClass((ViewConfiguration.getWindowTouchSlop() >> 8) + 1908,
                                    (char) KeyEvent.keyCodeFromString(""),
                                    (byte) KeyEvent.getModifierMetaStateMask() + 21);
                            // Same seeds as the other branch, so both resolve the same name and
                            // share the toLongKey entry.
                            byte first = (byte) (decodeKey & 5);
                            byte second = (byte) (first - 1);
                            Object[] nameHolder = new Object[1];
                            decodeWithReflectionB(first, second, (byte) second, nameHolder);
                            method = type.getMethod((String) nameHolder[0], intType);
                            cache.put(toLongKey, method);
                        }
                        converted = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        error = t;
                        break;
                    }
                    long counter = cursor.index;
                    long seed = seedValue;
                    long mixed;
                    try {
                        Object[] args = new Object[4];
                        args[3] = (int) seedMask;
                        args[2] = seed;
                        args[1] = counter;
                        args[0] = converted;
                        Object method = cache.get(mixKey);
                        if (method == null) {
                            // Only the sign of the uptime, -1, 0 or 1, enters the class index.
                            long uptimeMillis = SystemClock.uptimeMillis();
                            Class type = (Class) ReflectionCache.loadClass(473 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1),
                                    (char) Color.argb(0, 0, 0, 0), (ViewConfiguration.getKeyRepeatDelay() >> 16) + 53);
                            Class[] parameterTypes = new Class[4];
                            Class<Long> longType = long.class;
                            parameterTypes[0] = longType;
                            parameterTypes[1] = longType;
                            parameterTypes[2] = longType;
                            parameterTypes[3] = intType;
                            method = type.getMethod("", parameterTypes);
                            cache.put(mixKey, method);
                        }
                        mixed = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        error = t;
                        break;
                    }
                    longBuffer[position] = mixed;
                    try {
                        Object[] args = new Object[2];
                        args[1] = cursor;
                        args[0] = cursor;
                        Object method = cache.get(advanceKey);
                        if (method == null) {
                            // Class lookup arguments are built from platform calls; each float
                            // comparison contributes -1, 0 or 1.
                            int classIndex = 2026 - TextUtils.indexOf("", '0');
                            float minVolume = AudioTrack.getMinVolume();
                            float maxVolume = AudioTrack.getMaxVolume();
                            Class type = (Class) ReflectionCache.loadClass(classIndex,
                                    (char) ((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 59588),
                                    21 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1));
                            byte first = (byte) 0;
                            byte second = (byte) first;
                            Object[] nameHolder = new Object[1];
                            decodeWithReflectionB(first, second, (byte) second, nameHolder);
                            method = type.getMethod((String) nameHolder[0], Object.class, Object.class);
                            cache.put(advanceKey, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        error = t;
                        break;
                    }
                }
            }
            // Only one level of cause is unwrapped; a throwable without a cause is rethrown as it
            // is.
            Throwable exception = error.getCause();
            if (exception != null) {
                throw exception;
            }
            throw error;
        } catch (Throwable undeclared) {
            // The two throws just above also land here, so every failure leaves through rethrow
            // without needing a throws clause.
            throw rethrow(undeclared);
        }
    }

    // Builds a method name from encodedBytes into result[0]
    private static void decodeWithReflectionB(int valueSeed, int indexSeed, byte lengthSeed, Object[] result) {
        // All three values derive from the seeds: with seeds 1, 0, 0 the length is 1, the index is
        // 4 and the value is 110 - 3 = 107.
        int length = lengthSeed * 4 + 1;
        int index = 4 - indexSeed * 3;
        byte[] source = encodedBytes;
        int value = 110 - valueSeed * 3;
        byte[] array = new byte[length];
        int z;
        // Without a table, value gains length and index moves one ahead; initEncodedBytes sets a
        // non-null empty array, so this branch is not taken after class setup.
        if (source == null) {
            value = length + value;
            index++;
            z = 0;
        } else {
            z = 0;
        }
        // Writes the current value and stops once length bytes are written, otherwise adds the
        // next table step; the table is read length - 1 times, so a length of 1 never touches it.
        while (true) {
            int next = z + 1;
            array[z] = (byte) value;
            if (next == length) {
                // This byte constructor makes each char from one byte as its low 8 bits, with 0 as
                // the high byte.
                result[0] = new String(array, 0);
                return;
            }
            value += source[index];
            index++;
            z = next;
        }
    }

    /**
     * Runs first in the static initializer and replaces the decodeKey value 0 set just before it.
     */
    static void initEncodedBytes() {
        encodedBytes = new byte[0];
        decodeKey = 115;
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // decodeKey and encodedBytes are set before the counters and tables, and stateFirst ends
        // at (1 + 119) % 128 = 120.
        decodeKey = 0;
        initEncodedBytes();
        pendingIndex = 0;
        pendingOffset = 1;
        stateFirst = 0;
        Diversifier.stateSecond = 1;
        initTables();
        Diversifier.stateFirst = (Diversifier.stateSecond + 119) % 128;
    }

    @Override
    public final byte[] seosData() {
        // The data comes from super.seosData(), with the counters stepped around the call;
        // stateFirst 120 gives stateSecond (120 + 35) % 128 = 27.
        Diversifier.stateSecond = (Diversifier.stateFirst + 35) % 128;
        final byte[] seosData2 = super.seosData();
        int step = Diversifier.stateSecond + 75;
        Diversifier.stateFirst = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
        return seosData2;
    }

    @Override
    public final SeosTag seosTag() {
        // Sets stateSecond from stateFirst + 53 and later from stateFirst + 5; stateFirst itself
        // is left unchanged here.
        int step = Diversifier.stateFirst + 53;
        Diversifier.stateSecond = step % 128;
        if (step % 2 == 0) {
            super.seosTag();
            throw null;
        }
        final SeosTag seosTag = super.seosTag();
        int next = Diversifier.stateFirst + 5;
        Diversifier.stateSecond = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return seosTag;
    }

    @Override
    public final byte[] tlvEncode() {
        // The result is super.tlvEncode(); stateFirst is set from stateSecond both before and
        // after the call.
        Diversifier.stateFirst = (Diversifier.stateSecond + 1) % 128;
        final byte[] tlvEncode = super.tlvEncode();
        int step = Diversifier.stateSecond + 11;
        Diversifier.stateFirst = step % 128;
        if (step % 2 != 0) {
            int unused = 11 / 0;
        }
        return tlvEncode;
    }

    @Override
    public final boolean writeEmpty() {
        // For example stateSecond 1 gives stateFirst 6, then stateSecond (6 + 95) % 128 = 101.
        Diversifier.stateFirst = (Diversifier.stateSecond + 5) % 128;
        final boolean writeEmpty = super.writeEmpty();
        Diversifier.stateSecond = (Diversifier.stateFirst + 95) % 128;
        return writeEmpty;
    }

    @Override
    public final AmrObjectPriority amrObjectPriority() {
        // The result comes from super.amrObjectPriority(); only stateFirst is updated, from
        // stateSecond + 113.
        int step = Diversifier.stateSecond + 113;
        Diversifier.stateFirst = step % 128;
        if (step % 2 != 0) {
            super.amrObjectPriority();
            throw null;
        }
        return super.amrObjectPriority();
    }

    @Override
    public final boolean equals(final Object o) {
        // The parity is taken from stateFirst + 1 before super.equals runs.
        int step = Diversifier.stateFirst + 1;
        Diversifier.stateSecond = step % 128;
        int parity = step % 2;
        final boolean equals = super.equals(o);
        if (parity == 0) {
            int unused = 88 / 0;
        }
        return equals;
    }

    @Override
    public final int hashCode() {
        // The result is super.hashCode(); both counter writes go to stateFirst, and the second
        // overwrites the first.
        Diversifier.stateFirst = (Diversifier.stateSecond + 29) % 128;
        final int hashCode = super.hashCode();
        int step = Diversifier.stateSecond + 123;
        Diversifier.stateFirst = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
        return hashCode;
    }
}
