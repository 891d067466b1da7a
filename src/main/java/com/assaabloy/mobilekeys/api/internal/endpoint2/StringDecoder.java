/*
 * Builds formatted strings by decoding a template, a separator and sometimes a prefix through
 * decryptChars, then passing them to String.format with the caller's strings. decryptChars decodes
 * a slice of the shared charTable in stages: per-character table decoding, optional chained
 * unmasking, left rotation, reversal and a subtractive shift. The per-character helpers are Method
 * objects found by reflection and stored in ReflectionCache.methodCache, so each is looked up only
 * on its first cache miss. decodeKeyString derives the helper method names from keyBytes. Two
 * counter pairs, seedA/seedB for the formatting methods and phaseA/phaseB for decryptChars, are
 * updated modulo 128 and pick branches by parity.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.decoder.support.IndexHolder;

import java.lang.reflect.Method;
import java.util.Map;

/** Formats messages from templates that are decrypted at runtime. */
final class StringDecoder {
    static {
        // Static blocks run in textual order, so keyBytes and the phase counters are set before
        // the second block fills charTable and the seed counters.
        initKeyBytes();
        phaseA = 0;
        phaseB = 1;
    }

    /**
     * None of the fields below has an initializer; adding one would reset, during class
     * initialization, a value the first static block has already set.
     */
    private static int keyOffset;

    /**
     * Source bytes read by decodeKeyString; set to an empty array by initKeyBytes.
     */
    private static byte[] keyBytes;

    /**
     * phaseA and phaseB are counters kept in 0..127, advanced only inside decryptChars.
     */
    private static int phaseB;

    private static int phaseA;

    /**
     * seedA and seedB are counters kept in 0..127 by the formatting methods; the parity of the sum
     * each method computes picks its branch.
     */
    private static int seedA;

    private static int seedB;

    /**
     * Encoded source characters that decryptChars decodes and slices by start and length.
     */
    private static char[] charTable;

    /**
     * Joins first and second around a decoded separator using a decoded template; the branch is
     * chosen by the parity of seedB + 85, and the odd branch decodes the template reversed and
     * passes a four-slot array whose last slot stays null.
     */
    static String formatPair(String first, String second) {
        String formatted;
        // With seedB at its initial 51, step is 136, seedA becomes 8 and, since 136 is even, the
        // else branch runs.
        int step = seedB + 85;
        seedA = step % 128;
        if (step % 2 != 0) {
            int[] templateParams = {};
            Object[] templateHolder = new Object[1];
            decryptChars(true, templateParams,
                    "",
                    templateHolder);
            String template = ((String) templateHolder[0]).intern();
            Object[] formatArgs = new Object[4];
            formatArgs[0] = first;
            int[] separatorParams = {};
            Object[] separatorHolder = new Object[1];
            decryptChars(false, separatorParams, "",
                    separatorHolder);
            formatArgs[1] = ((String) separatorHolder[0]).intern();
            formatArgs[2] = second;
            formatted = String.format(template, formatArgs);
        } else {
            int[] templateParams = {};
            Object[] templateHolder = new Object[1];
            decryptChars(false, templateParams, "",
                    templateHolder);
            String template = ((String) templateHolder[0]).intern();
            int[] separatorParams = {};
            Object[] formatArgs = new Object[3];
            formatArgs[0] = first;
            Object[] separatorHolder = new Object[1];
            decryptChars(false, separatorParams, "",
                    separatorHolder);
            formatArgs[1] = ((String) separatorHolder[0]).intern();
            formatArgs[2] = second;
            formatted = String.format(template, formatArgs);
        }
        // A second counter update after formatting; with seedB still 51 this gives 124, which is
        // even, so the method returns normally.
        step = seedB + 73;
        seedA = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
        return formatted;
    }

    /**
     * Produces one string whose characters are bytes built by repeated subtraction from a running
     * seed; the deprecated String(byte[], int) constructor with hibyte 0 maps each byte to a char
     * in 0..255.
     */
    private static void decodeKeyString(int keyIndex, short arrayLen, short offset, Object[] outputHolder) {
        // Start position in keyBytes; offset 0 starts reading at index 4.
        int idx = 4 - (offset * 4);
        // Output length is always odd: arrayLen 0 gives one byte, arrayLen 2 gives five.
        int len = (arrayLen * 2) + 1;
        int seed = keyIndex + 69;
        byte[] bytes = keyBytes;
        byte[] result = new byte[len];

        // Only when keyBytes is null is the seed recomputed from the start index, and the index
        // moves one place forward.
        if (bytes == null) {
            seed = idx - seed;
            idx++;
        }

        // The first byte is the seed itself, and keyBytes is read only between later bytes, so
        // arrayLen 0 gives a one-character string without reading keyBytes.
        for (int i = 0; ; i++) {
            result[i] = (byte)seed;
            if (i + 1 == len) break;
            seed -= bytes[idx];
            idx++;
        }

        // Each byte becomes a char with a zero high byte, so negative bytes map to 128..255.
        outputHolder[0] = new String(result, 0);
    }

    /**
     * Called from the first static block; reassigning keyBytes changes every helper name
     * decodeKeyString derives afterwards.
     */
    static void initKeyBytes() {
        keyBytes = new byte[]{};
        keyOffset = 148;
    }

    /**
     * Called from the second static block; decryptChars reads charTable on every call, so the
     * table must be set before any formatting method runs.
     */
    static void initCharTable() {
        charTable = new char[]{};
    }

    static {
        // seedB ends at (0 + 51) % 128 = 51, the starting point used in the formatting methods'
        // worked examples.
        initCharTable();
        seedA = 0;
        seedB = 1;
        seedB = (seedA + 51) % 128;
    }

    /**
     * Unpacks two strings from args, formats them with a decoded template and separator, and
     * appends an optional suffix; key1, key2 and key3 are accepted but not read in this body.
     */
    public static Object dispatchFormat(Object[] args, int key1, int key2, int key3) {
        String arg0 = (String) args[0];
        String arg1 = (String) args[1];
        // The parity of seedB + 105 picks the branch; with seedB at 51, step is 156, seedA becomes
        // 28 and the else branch runs.
        int step = seedB + 105;
        seedA = step % 128;
        // Slot that receives the optional suffix
        int suffixIndex = 2;
        String template;
        Object[] allArgs;
        if (step % 2 != 0) {
            int[] templateParams = {};
            Object[] templateHolder = new Object[1];
            decryptChars(false, templateParams, "",
                    templateHolder);
            String str = ((String) templateHolder[0]).intern();
            Object[] objTmp = new Object[4];
            objTmp[0] = arg0;
            int[] separatorParams = {};
            Object[] separatorHolder = new Object[1];
            decryptChars(false, separatorParams, "",
                    separatorHolder);
            objTmp[0] = ((String) separatorHolder[0]).intern();
            suffixIndex = 3;
            template = str;
            allArgs = objTmp;
        } else {
            int[] templateParams = {};
            Object[] templateHolder = new Object[1];
            decryptChars(false, templateParams, "",
                    templateHolder);
            template = ((String) templateHolder[0]).intern();
            Object[] objTmp2 = new Object[3];
            objTmp2[0] = arg0;
            int[] separatorParams = {};
            Object[] separatorHolder = new Object[1];
            decryptChars(false, separatorParams, "",
                    separatorHolder);
            String str = ((String) separatorHolder[0]).intern();
            allArgs = objTmp2;
            allArgs[1] = str;
        }
        // A null second argument leaves the suffix slot as an empty string, so the template always
        // gets a value for it.
        if (arg1 == null) {
            seedB = (seedA + 117) % 128;
            allArgs[suffixIndex] = "";
        } else {
            StringBuilder builder = new StringBuilder();
            int[] prefixParams = {};
            Object[] prefixHolder = new Object[1];
            // A null mask source skips the unmasking stage of decryptChars, and true reverses the
            // decoded prefix.
            decryptChars(true, prefixParams, null, prefixHolder);
            String str = ((String) prefixHolder[0]).intern();
            allArgs[suffixIndex] = builder.append(str).append(arg1).toString();
        }
        // In the three-slot branch, template arguments are arg0, separator, suffix; in the
        // four-slot branch the suffix goes to index 3.
        String result = String.format(template, allArgs);
        seedA = (seedB + 27) % 128;
        return result;
    }

    /**
     * Same layout as formatPair's even branch, with first, separator and second; the counter
     * updates differ.
     */
    static String formatJoined(String first, String second) {
        seedB = (seedA + 85) % 128;
        Object[] templateHolder = new Object[1];
        int[] templateParams = {};
        decryptChars(false, templateParams,
                "",
                templateHolder);
        String template = ((String) templateHolder[0]).intern(); // string

        Object[] formatArgs = new Object[3];
        formatArgs[0] = first; // first arg
        Object[] separatorHolder = new Object[1];
        int[] separatorParams = {};
        decryptChars(false, separatorParams,
                "",
                separatorHolder);
        String separator = ((String) separatorHolder[0]).intern(); // string
        formatArgs[1] = separator;
        formatArgs[2] = second; // third arg
        Object[] result = formatArgs;
        String formatted = String.format(template, result);
        // The throw happens only when seedA + 89 is even; with seedA 28, step is 117, which is
        // odd, so the result is returned.
        int step = seedA + 89;
        seedB = step % 128;
        if (step % 2 == 0) {
            throw null;
        }
        return formatted;
    }

    /**
     * params holds start, length, shift and rotation in indexes 0 to 3; the decoded string is
     * written to outputHolder[0], and any failure is rethrown as-is, preferring its cause.
     */
    private static void decryptChars(boolean reverse, int[] params, String maskSource, Object[] outputHolder) {
        try {
            // Keys of the reflectively resolved helper methods in the shared cache
            Integer advanceKey = -1065176232;
            Integer unmaskedCharKey = -1102400338;
            Integer maskedCharKey = 313208980;
            Integer tableCharKey = -960256294;
            // Each call moves phaseA forward, so the branch in the table loop depends on how many
            // decodes came before.
            phaseA = (phaseB + 119) % 128;
            byte[] mask = maskSource != null ? maskSource.getBytes("") : null;
            IndexHolder holder = new IndexHolder();
            // The slice [start, start + length) of the decoded table must lie inside it, or the
            // copy below throws IndexOutOfBoundsException.
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charTable;
            Class<Integer> intType = int.class;
            Throwable failure;
            // Every helper failure breaks out of this labeled block to the rethrow code after it,
            // so no partial result is stored in outputHolder.
            decode:
            {
                // Decode the shared character table one character at a time
                if (table != null) {
                    int tableLength = table.length;
                    char[] decodedTable = new char[tableLength];
                    phaseB = (phaseA + 89) % 128;
                    int position = 0;
                    while (position < tableLength) {
                        int step = phaseB + 69;
                        phaseA = step % 128;
                        if (step % 2 != 0) {
                            char encoded = table[position];
                            char decoded;
                            try {
                                Object[] invokeArgs = {(int) encoded};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(tableCharKey);
                                // The helper is resolved once and cached under tableCharKey; later
                                // characters and later calls reuse the same Method.
                                if (method == null) {
                                    int classId = 2164 - TextUtils.lastIndexOf("", '0', 0);
                                    float scrollFriction = ViewConfiguration.getScrollFriction();
                                    Class decoderClass = (Class) ReflectionCache.loadClass(classId,
                                            (char) (43231
                                            - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)),
                                            (ViewConfiguration.getEdgeSlop() >> 16) + 20);
                                    byte keyIndex = (byte) 0;
                                    byte keyLength = keyIndex;
                                    Object[] nameHolder = new Object[1];
                                    decodeKeyString(keyIndex, keyLength, keyLength, nameHolder);
                                    method = decoderClass.getMethod((String) nameHolder[0], intType);
                                    cache.put(tableCharKey, method);
                                }
                                // Static helper invoked with a null receiver; it maps one encoded
                                // char, passed as an int, to its decoded Character.
                                decoded = (Character) ((Method) method).invoke(null, invokeArgs);
                            } catch (Throwable thrown) {
                                // An InvocationTargetException from invoke carries the helper's
                                // own exception as its cause, which the code after the label
                                // unwraps.
                                failure = thrown;
                                break decode;
                            }
                            decodedTable[position] = decoded;
                            position %= 1;
                        } else {
                            char encoded = table[position];
                            char decoded;
                            try {
                                Object[] invokeArgs = {(int) encoded};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(tableCharKey);
                                if (method == null) {
                                    float scrollFriction = ViewConfiguration.getScrollFriction();
                                    Class decoderClass = (Class) ReflectionCache.loadClass(2166
                                            - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                            (char) (ImageFormat.getBitsPerPixel(0) + 43231),
                                            -16777196 - Color.rgb(0, 0, 0));
                                    byte keyIndex = (byte) 0;
                                    byte keyLength = keyIndex;
                                    Object[] nameHolder = new Object[1];
                                    decodeKeyString(keyIndex, keyLength, keyLength, nameHolder);
                                    method = decoderClass.getMethod((String) nameHolder[0], intType);
                                    cache.put(tableCharKey, method);
                                }
                                decoded = (Character) ((Method) method).invoke(null, invokeArgs);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            decodedTable[position] = decoded;
                            position++;
                        }
                    }
                    table = decodedTable;
                }
                // The decoded table is sliced before unmasking, so the later stages work only on
                // length characters.
                char[] output = new char[length];
                System.arraycopy(table, start, output, 0, length);
                // Unmask the characters, each one chained to the previous result
                if (mask != null) {
                    phaseA = (phaseB + 119) % 128;
                    char[] unmasked = new char[length];
                    holder.index = 0;
                    char previous = '\0';
                    while (true) {
                        // holder.index is the loop position and is advanced only by the reflective
                        // advance helper below, not by this loop.
                        int current = holder.index;
                        if (current >= length) {
                            output = unmasked;
                            break;
                        }
                        // A mask byte of 1 picks the maskedCharKey helper and any other value
                        // picks the unmaskedCharKey helper; mask must be at least length bytes
                        // long.
                        if (mask[current] == 1) {
                            char encoded = output[current];
                            char decoded;
                            try {
                                Object[] invokeArgs = new Object[2];
                                // Each character is decoded together with the previously decoded
                                // character, starting from '\0', so a change at one position
                                // affects every later position.
                                invokeArgs[1] = (int) previous;
                                invokeArgs[0] = (int) encoded;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(maskedCharKey);
                                if (method == null) {
                                    int classId = 472 - (ViewConfiguration.getScrollBarSize() >> 8);
                                    float minVolume = AudioTrack.getMinVolume();
                                    method = ((Class) ReflectionCache.loadClass(classId,
                                            (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                            52 - TextUtils.indexOf("", '0', 0))).getMethod("", intType, intType);
                                    cache.put(maskedCharKey, method);
                                }
                                decoded = (Character) ((Method) method).invoke(null, invokeArgs);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            unmasked[current] = decoded;
                        } else {
                            char encoded = output[current];
                            char decoded;
                            try {
                                Object[] invokeArgs = new Object[2];
                                invokeArgs[1] = (int) previous;
                                invokeArgs[0] = (int) encoded;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(unmaskedCharKey);
                                if (method == null) {
                                    Class decoderClass = (Class) ReflectionCache.loadClass(View.resolveSizeAndState(0,
                                            0, 0) + 1154, (char) (Color.argb(0, 0, 0, 0) + 20922),
                                            View.resolveSize(0, 0) + 19);
                                    byte keyIndex = (byte) 3;
                                    byte keyLength = (byte) (keyIndex - 3);
                                    Object[] nameHolder = new Object[1];
                                    decodeKeyString(keyIndex, keyLength, keyLength, nameHolder);
                                    method = decoderClass.getMethod((String) nameHolder[0], intType, intType);
                                    cache.put(unmaskedCharKey, method);
                                }
                                decoded = (Character) ((Method) method).invoke(null, invokeArgs);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            unmasked[current] = decoded;
                        }
                        // The chain value is taken from the just-written unmasked slot before the
                        // index moves.
                        previous = unmasked[holder.index];
                        // Advance the shared index through the resolved helper
                        try {
                            Object[] invokeArgs = new Object[2];
                            invokeArgs[1] = holder;
                            invokeArgs[0] = holder;
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(advanceKey);
                            if (method == null) {
                                Class counterClass = (Class) ReflectionCache.loadClass(1956
                                        - AndroidCharacter.getMirror('0'),
                                        (char) (-1 - ExpandableListView.getPackedPositionChild(0L)),
                                        Color.rgb(0, 0, 0) + 16777236);
                                byte keyIndex = (byte) 1;
                                byte keyLength = (byte) (keyIndex - 1);
                                Object[] nameHolder = new Object[1];
                                decodeKeyString(keyIndex, keyLength, keyLength, nameHolder);
                                method = counterClass.getMethod((String) nameHolder[0], Object.class, Object.class);
                                cache.put(advanceKey, method);
                            }
                            ((Method) method).invoke(null, invokeArgs);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                    }
                }
                // Rotate left by the given amount
                if (rotation > 0) {
                    // Rotates left by rotation: for length 5 and rotation 2, split is 3 and abcde
                    // becomes cdeab; rotation must not exceed length.
                    char[] copy = new char[length];
                    System.arraycopy(output, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, output, split, rotation);
                    System.arraycopy(copy, rotation, output, 0, split);
                }
                // Reversal runs after rotation, so swapping these two stages changes the result
                // whenever rotation is nonzero.
                if (reverse) {
                    char[] reversed = new char[length];
                    holder.index = 0;
                    while (true) {
                        int current = holder.index;
                        if (current >= length) {
                            break;
                        }
                        // Mirrors the index: with length 4, position 0 takes output[3] and
                        // position 3 takes output[0].
                        reversed[current] = output[length - current - 1];
                        current++;
                        holder.index = current;
                    }
                    output = reversed;
                }
                // Subtracts params[2] from every char, wrapping modulo 65536 because char is
                // unsigned; with shift 3, d becomes a.
                if (shift > 0) {
                    holder.index = 0;
                    while (true) {
                        int current = holder.index;
                        if (current >= length) {
                            break;
                        }
                        output[current] -= params[2];
                        current++;
                        holder.index = current;
                    }
                }
                // Stored through the holder array because the method returns void; callers cast
                // outputHolder[0] to String and intern it.
                outputHolder[0] = new String(output);
                return;
            }
            // Unwraps one level, so a helper's own exception reaches the caller instead of the
            // reflection wrapper.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // rethrow never returns, so throw here only satisfies the compiler; the original
            // throwable, checked or not, leaves decryptChars unchanged.
            throw rethrow(undeclared);
        }
    }

    /**
     * Wraps both strings into the argument array dispatchFormat expects; the current time is
     * truncated to an int for the last key.
     */
    public static String formatWithTimestamp(String s, String s2) {
        return (String) dispatchFormat(new Object[]{s, s2}, 667134428, -667134428, (int) System.currentTimeMillis());
    }

    /**
     * Formats a single value with a decoded template; the parity of seedA + 103 decides whether
     * the separator is decoded reversed and how many argument slots the template gets.
     */
    static String formatOne(String value) {
        Object[] formatArgs;
        String template;
        // With seedA 28, step is 131, seedB becomes 3 and the odd else branch runs: template
        // arguments are value, then separator.
        int step = seedA + 103;
        seedB = step % 128;
        if (step % 2 == 0) {
            int[] templateParams = {};
            Object[] templateHolder = new Object[1];
            decryptChars(true, templateParams,
                    "",
                    templateHolder);
            String decodedTemplate = ((String) templateHolder[0]).intern();
            Object[] args = new Object[3];
            args[0] = value;
            int[] separatorParams = {};
            Object[] separatorHolder = new Object[1];
            decryptChars(true, separatorParams, "",
                    separatorHolder);
            args[0] = ((String) separatorHolder[0]).intern();
            template = decodedTemplate;
            formatArgs = args;
        } else {
            int[] templateParams = {};
            Object[] templateHolder = new Object[1];
            decryptChars(true, templateParams, "",
                    templateHolder);
            String decodedTemplate = ((String) templateHolder[0]).intern();
            int[] separatorParams = {};
            Object[] args = new Object[2];
            args[0] = value;
            Object[] separatorHolder = new Object[1];
            decryptChars(false, separatorParams, "",
                    separatorHolder);
            args[1] = ((String) separatorHolder[0]).intern();
            template = decodedTemplate;
            formatArgs = args;
        }
        String formatted = String.format(template, formatArgs);
        return formatted;
    }

    static String formatWithSuffix(String first, String second) {
        // Same three-argument layout as formatJoined, but the template is decoded with reverse set
        // to true.
        seedB = (seedA + 65) % 128;
        Object[] templateHolder = new Object[1];
        int[] templateParams = {};
        decryptChars(true, templateParams,
                "",
                templateHolder);
        String template = ((String) templateHolder[0]).intern();
        int[] separatorParams = {};
        Object[] formatArgs = new Object[3];
        formatArgs[0] = first;
        Object[] separatorHolder = new Object[1];
        decryptChars(false, separatorParams, "",
                separatorHolder);
        formatArgs[1] = ((String) separatorHolder[0]).intern();
        formatArgs[2] = second;

        String formatted = String.format(template, formatArgs);
        // Only the counter is updated after formatting; this method has no parity check and always
        // returns the formatted string.
        seedA = (seedB + 107) % 128;
        return formatted;
    }

    /**
     * Four template arguments: first, separator, second and a suffix that is empty when extra is
     * null.
     */
    static String formatWithOptionalSuffix(String first, String second, String extra) {
        seedA = (seedB + 45) % 128;
        Object[] templateHolder = new Object[1];
        int[] templateParams = {};
        // A null mask source means the template is decoded without the unmasking stage and then
        // reversed.
        decryptChars(true, templateParams, null,
                templateHolder);
        String template = ((String) templateHolder[0]).intern();
        Object[] separatorHolder = new Object[1];
        int[] separatorParams = {};
        decryptChars(false, separatorParams,
                "",
                separatorHolder);
        String separator = ((String) separatorHolder[0]).intern();
        String suffix;
        // The suffix is a decoded prefix followed by extra, so the prefix appears only when extra
        // is present.
        if (extra != null) {
            StringBuilder builder = new StringBuilder();
            int[] prefixParams = {};
            Object[] prefixHolder = new Object[1];
            decryptChars(true, prefixParams, null, prefixHolder);
            suffix = builder.append(((String) prefixHolder[0]).intern()).append(extra).toString();
        } else {
            suffix = "";
        }

        // The varargs call builds a four-element array; the template must consume four arguments
        // in this order.
        String formatted = String.format(template, first, separator, second, suffix);
        int step = seedA + 101;
        seedB = step % 128;
        if (step % 2 == 0) {
            int trap = 44 / 0;
        }
        return formatted;
    }

    // Throws a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast never fails at runtime and the throwable
        // propagates with its original type, while the RuntimeException return type lets callers
        // write throw rethrow(x).
        throw (T) thrown;
    }
}
