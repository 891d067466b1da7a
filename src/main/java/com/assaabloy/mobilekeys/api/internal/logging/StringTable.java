/*
 * Builds a five-entry SparseArray of interned strings, keyed 0 to 4, once during class
 * initialization and hands that same array out through getStrings. The entries come from an
 * anonymous SparseArray subclass whose instance initializer calls its private decode once per key
 * with a computed offset and appends the result. decode maps a character table through one
 * reflectively found method and gets a shift value from a second. It then turns input codes into
 * characters by table lookup minus that shift. Reflected Method objects are kept in
 * ReflectionCache.methodCache under fixed integer keys, so a key already in the cache skips the
 * class and name lookup.
 */
package com.assaabloy.mobilekeys.api.internal.logging;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.decoder.state.ByteCursor;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A wrapper for a {@link SparseArray} with {@link String}s that are decoded at runtime.
 */
public final class StringTable {
    /**
     * cursorA and cursorB are static counters rewritten by getStrings; each update takes the other
     * counter plus a constant modulo 128, so both stay within 0 to 127.
     */
    private static int cursorA = 1;
    @NotNull
    public static final StringTable INSTANCE;
    @NotNull
    private static final SparseArray<String> strings;
    private static int cursorB;

    static {
        // Steps run in source order: init() first, then INSTANCE, then strings. strings is
        // assigned only after the anonymous subclass's instance initializer has decoded and
        // appended all five entries.
        init();
        android.os.Process.getGidForName("");
        ViewConfiguration.getWindowTouchSlop();
        ViewConfiguration.getScrollFriction();
        INSTANCE = new StringTable();
        // The initial capacity of 5 matches the five keys appended below, and they are appended in
        // ascending order 0 to 4, which is the case SparseArray.append handles by adding at the
        // end.
        strings = new SparseArray<String>(5) {
            // nameBytes is the source that decodeName subtracts from byte by byte; initNameBytes
            // fills it and also sets nameSeed.
            private static byte[] nameBytes = null;
            private static int nameSeed;
            private static int counterA;
            private static int counterB;
            // decodeBytes is checked first in decode and its loop returns, so the chars path and
            // the int-code path run only when the flags before them are false.
            private static boolean decodeChars;
            private static boolean decodeBytes;
            private static char[] alphabet;
            private static int salt;

            static {
                nameSeed = 0;
                initNameBytes();
                counterA = 0;
                counterB = 1;
                decodeChars = true;
                decodeBytes = true;
                alphabet = new char[]{};
                salt = 2069600887;
            }

            {
                int offset0 = 127 - TextUtils.indexOf("", "", 0, 0);
                Object[] entry0 = new Object[1];
                decode(null, null, offset0, "", entry0);
                // decode returns nothing, so each entry comes back through a one-slot Object
                // array; the string is interned and appended under its fixed key.
                append(0, ((String) entry0[0]).intern());
                double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                // The sign of the degrees value adds -1, 0 or 1, so offset1 lies in 126 to 128;
                // offset3 and offset4 use the same sign pattern around 128, giving 127 to 129.
                int offset1 = (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 127;
                Object[] entry1 = new Object[1];
                decode(null, null, offset1, "", entry1);
                append(1, ((String) entry1[0]).intern());
                int offset2 = TextUtils.getCapsMode("", 0, 0) + 127;
                Object[] entry2 = new Object[1];
                decode(null, null, offset2, "", entry2);
                append(2, ((String) entry2[0]).intern());
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                int offset3 = 128 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
                Object[] entry3 = new Object[1];
                decode(null, null, offset3, "", entry3);
                append(3, ((String) entry3[0]).intern());
                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                int offset4 = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 128;
                Object[] entry4 = new Object[1];
                decode(null, null, offset4, "", entry4);
                append(4, ((String) entry4[0]).intern());
            }

            /**
             * Decodes the given codes through the character table and stores the result in result[0].
             */
            private static void decode(int[] codes, String chars, int offset, String bytes, Object[] result) {
                // These Integer keys name the cache slots for the table-mapping method, the shift
                // method and the cursor-advance method; every call with the same key reuses the
                // Method once it is cached.
                Integer shiftKey = -2058747952;
                Integer charKey = 1955049735;
                Integer advanceKey = -397210164;
                int counter = counterA + 51;
                counterB = counter % 128;
                if (counter % 2 == 0) {
                    throw null;
                }
                // ISO-8859-1 turns each char from 0 to 255 into exactly one byte with the same low
                // eight bits, so code values keep their size before they index the table.
                byte[] byteCodes = bytes != null ? bytes.getBytes(StandardCharsets.ISO_8859_1) : null;
                char[] charCodes = chars != null ? chars.toCharArray() : null;
                ByteCursor cursor = new ByteCursor();
                char[] table = alphabet;
                Class<Integer> intType = int.class;
                Throwable failure;
                // The labeled block sends every reflective failure to the single rethrow path
                // after it, while each successful path returns from inside the block.
                decoding: {
                    if (table != null) {
                        int length = table.length;
                        char[] mapped = new char[length];
                        // Each table char is passed as an int to a reflected static method, and
                        // its Character result is stored in a new array, so the alphabet field
                        // itself is not modified.
                        for (int i = 0; i < length; i++) {
                            char c = table[i];
                            char charValue;
                            try {
                                Object[] args = {(int) c};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(charKey);
                                // On a cache miss the class comes from ReflectionCache.loadClass
                                // with three computed arguments and the method name from
                                // decodeName; the Method with one int parameter is then cached
                                // under charKey.
                                if (method == null) {
                                    int classId = 2185 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                                    char classKey = (char) (847 - TextUtils.getOffsetAfter("", 0));
                                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    Class target = (Class) ReflectionCache.loadClass(classId, classKey,
                                            20 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1));
                                    byte nameKey = 0;
                                    byte nameLength = nameKey;
                                    Class[] parameterTypes = new Class[1];
                                    parameterTypes[0] = intType;
                                    Object[] name = new Object[1];
                                    decodeName(nameKey, nameLength, nameLength, name);
                                    method = target.getMethod((String) name[0], parameterTypes);
                                    cache.put(charKey, method);
                                }
                                // A null receiver means the reflected method must be static; a
                                // result that is not a Character fails the cast, and that error is
                                // caught below like any other.
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable t) {
                                failure = t;
                                break decoding;
                            }
                            mapped[i] = charValue;
                        }
                        counterA = (counterB + 121) % 128;
                        table = mapped;
                    }
                    // The shift is obtained once per decode call from salt and subtracted from
                    // every output character.
                    int seed = salt;
                    int shift;
                    try {
                        Object[] args = {seed};
                        Map cache = ReflectionCache.methodCache;
                        Object method = cache.get(shiftKey);
                        if (method == null) {
                            int classId = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 939;
                            char classKey = (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                            float maxVolume = AudioTrack.getMaxVolume();
                            method = ((Class) ReflectionCache.loadClass(classId, classKey,
                                    (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 16))
                                    .getMethod("", intType);
                            cache.put(shiftKey, method);
                        }
                        shift = (Integer) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        failure = t;
                        break decoding;
                    }
                    if (decodeBytes) {
                        // cursor.limit is set to the input length and index reset to 0, so the
                        // loop covers each input position.
                        char[] out = new char[cursor.limit = byteCodes.length];
                        cursor.index = 0;
                        while (true) {
                            int index = cursor.index;
                            int limit = cursor.limit;
                            if (index >= limit) {
                                // At the limit the decoded chars become the result and decode
                                // returns, so the later paths are not reached.
                                String decoded = new String(out);
                                counterB = (counterA + 117) % 128;
                                result[0] = decoded;
                                return;
                            }
                            // With limit decremented, byteCodes[limit - index] reads the input
                            // from the end: for three codes, index 0 reads element 2 and index 2
                            // reads element 0. Java bytes are signed, so values 128 to 255 are
                            // negative when offset is added.
                            limit--;
                            out[index] = (char) (table[byteCodes[limit - index] + offset] - shift);
                            try {
                                // Both arguments are the same cursor. This loop never changes
                                // cursor.index itself, so it moves forward only through the
                                // reflected advance call.
                                Object[] args = new Object[2];
                                args[1] = cursor;
                                args[0] = cursor;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(advanceKey);
                                if (method == null) {
                                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    int classId = 1634 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                                    char classKey = (char) (1134 - KeyEvent.normalizeMetaState(0));
                                    float maxVolume = AudioTrack.getMaxVolume();
                                    Class target = (Class) ReflectionCache.loadClass(classId, classKey,
                                            (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                                    // nameKey takes the low three bits of nameSeed, giving 0 to 7,
                                    // and nameLength is one less, giving -1 to 6.
                                    byte nameKey = (byte) (nameSeed & 7);
                                    byte nameLength = (byte) (nameKey - 1);
                                    Object[] name = new Object[1];
                                    decodeName(nameKey, nameLength, nameLength, name);
                                    method = target.getMethod((String) name[0], Object.class, Object.class);
                                    cache.put(advanceKey, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable t) {
                                failure = t;
                                break decoding;
                            }
                        }
                    }
                    if (decodeChars) {
                        counterA = (counterB + 103) % 128;
                        char[] out = new char[cursor.limit = charCodes.length];
                        cursor.index = 0;
                        while (true) {
                            int index = cursor.index;
                            int limit = cursor.limit;
                            if (index >= limit) {
                                result[0] = new String(out);
                                return;
                            }
                            limit--;
                            // Char codes index the table at code minus offset, the opposite sign
                            // from the byte path, and are likewise read in reverse.
                            out[index] = (char) (table[charCodes[limit - index] - offset] - shift);
                            try {
                                Object[] args = new Object[2];
                                args[1] = cursor;
                                args[0] = cursor;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(advanceKey);
                                if (method == null) {
                                    // This cache-miss branch builds its class arguments from
                                    // different platform calls but stores under the same
                                    // advanceKey, so whichever path fills the slot first decides
                                    // the Method both paths use.
                                    Class target = (Class) ReflectionCache.loadClass(
                                            1633 - (byte) KeyEvent.getModifierMetaStateMask(),
                                            (char) (1134 - (ViewConfiguration.getScrollBarSize() >> 8)),
                                            18 - ImageFormat.getBitsPerPixel(0));
                                    byte nameKey = (byte) (nameSeed & 7);
                                    byte nameLength = (byte) (nameKey - 1);
                                    Object[] name = new Object[1];
                                    decodeName(nameKey, nameLength, nameLength, name);
                                    method = target.getMethod((String) name[0], Object.class, Object.class);
                                    cache.put(advanceKey, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable t) {
                                failure = t;
                                break decoding;
                            }
                        }
                    }
                    // The int-code path moves cursor.index inline instead of by reflection, and
                    // builds the string once the loop ends.
                    char[] out = new char[cursor.limit = codes.length];
                    cursor.index = 0;
                    while (true) {
                        int index = cursor.index;
                        int limit = cursor.limit;
                        if (index >= limit) {
                            break;
                        }
                        limit--;
                        out[index] = (char) (table[codes[limit - index] - offset] - shift);
                        index++;
                        cursor.index = index;
                    }
                    result[0] = new String(out);
                    return;
                }
                // Method.invoke wraps exceptions from the target in InvocationTargetException, so
                // the cause is rethrown when present to surface the original exception; otherwise
                // the caught failure itself is thrown.
                Throwable cause = failure.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(failure);
            }

            /**
             * Builds a method name from the name bytes and stores it in result[0].
             */
            private static void decodeName(byte key, int start, short length, Object[] result) {
                // value starts at key times 5 plus 98 and end is three times length, and the
                // output holds end + 1 bytes; for example, length 2 gives end 6 and seven bytes.
                int value = key * 5 + 98;
                int end = length * 3;
                byte[] source = nameBytes;
                // Reading starts at start * 3 + 4 in nameBytes and moves forward one byte for each
                // output byte after the first.
                int position = start * 3 + 4;
                byte[] out = new byte[end + 1];
                int i = -1;
                if (source == null) {
                    position++;
                    value = -value + end;
                    i = -1;
                }
                // Each later byte is the previous value minus the next source byte, a running
                // difference; with length 0, end is 0, so the loop stores one byte and returns
                // without reading source.
                while (true) {
                    i++;
                    out[i] = (byte) value;
                    if (i == end) {
                        // The String(byte[], int) constructor with high byte 0 maps each byte to
                        // the char with the same low eight bits, so negative bytes become chars
                        // 128 to 255.
                        result[0] = new String(out, 0);
                        return;
                    }
                    byte next = source[position];
                    position++;
                    value = -next + value;
                }
            }

            // Runs from the static initializer before the instance initializer calls decode, so
            // nameBytes and nameSeed are set before any decodeName call.
            static void initNameBytes() {
                nameBytes = new byte[]{};
                nameSeed = 89;
            }
        };
        int sum = cursorA + 119;
        cursorB = sum % 128;
        if (sum % 2 != 0) {
            throw null;
        }
    }

    /**
     * Private, so only this class creates instances; INSTANCE is the one made in the static block.
     */
    private StringTable() {
    }

    @NotNull
    public static SparseArray<String> getStrings() {
        // Returns the shared array itself, so changes a caller makes are seen by every later
        // caller; the counter updates do not affect the result.
        int next = cursorA = (cursorB + 47) % 128;
        SparseArray<String> sparseArray = strings;
        cursorB = (next + 45) % 128;
        return sparseArray;
    }

    /**
     * Empty hook, called first in the static initializer.
     */
    static void init() {
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure leaves the cast to T unchecked, so any Throwable, checked ones included, escapes
        // without a throws clause. The RuntimeException return type lets callers write throw
        // rethrow(x).
        throw (T) thrown;
    }
}
