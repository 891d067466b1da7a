package com.assaabloy.seos.access.domain;

import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.decoder.support.IndexHolder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * OTP value
 */
public class OtpValue implements SeosObject {
    private static byte[] scrambleKey = null;
    private static int scrambleSeed = 0;
    // Counters driving the branch checks inside the string decoder
    private static int stepA = 0;
    private static int stepB = 1;
    private static final int EIGHT_BITS_FILTER = 255;
    private static final int EXPECTED_MAC_LENGTH = 20;
    private static final int FOUR_LOWER_BITS_FILTER = 15;
    private final byte[] raw;
    private final OtpFormat format;
    // Counters driving the branch checks inside the public accessors
    private static int flowIndex = 0;
    private static int flowOther = 1;
    private static char[] charTable = null;

    static {
        OtpValue.initScrambleKey();
        initCharTable();
        flowOther = (flowIndex + 123) % 128;
    }

    /**
     * OTP value from the Seos contained in the value nested tag
     */
    static final SeosTag OTP_VALUE_NESTED_TAG = new SeosTag(0x8F);

    OtpValue(byte[] raw) {
        this.raw = ArrayUtils.copy(raw);
        if (raw.length == EXPECTED_MAC_LENGTH) {
            this.format = OtpFormat.rawHash();
        } else {
            this.format = OtpFormat.formatted(raw.length);
        }
    }

    /**
     * Returns the format of this OTP value
     */
    public OtpFormat format() {
        int counter = flowOther;
        int next = counter + 35;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        OtpFormat value = format;
        counter += 117;
        flowIndex = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
        return value;
    }

    /**
     * Returns the OTP digits as a string.
     *
     * @throws IllegalStateException if the content type is different from OtpFormat.Type.DIGITS
     */
    public String formatted() {
        flowOther = (flowIndex + 121) % 128;
        if (this.format.type() != OtpFormat.Type.DIGITS) {
            throw new IllegalStateException("Value from Seos is not correctly formatted, OtpFormat: " + this.format);
        }

        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < raw.length) {
            int next = flowIndex + 31;
            flowOther = next % 128;
            if (next % 2 == 0) {
                b.append(raw[i]);
                i += 107;
                continue;
            }
            b.append(raw[i]);
            i++;
        }
        return b.toString();
    }

    /**
     * Returns the otp raw type in form of a byte array.
     *
     * @throws IllegalStateException if the content type is different from OtpFormat.Type.RAW.
     */
    public byte[] raw() {
        int next = flowOther + 121;
        flowIndex = next % 128;
        boolean isRaw;
        if (next % 2 != 0) {
            OtpFormat.Type type = format.type();
            int trap = 95 / 0;
            isRaw = type == OtpFormat.Type.RAW;
        } else {
            isRaw = format.type() == OtpFormat.Type.RAW;
        }
        if (!isRaw) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + this.format);
        }
        byte[] rawValue = ArrayUtils.copy(this.raw);
        int check = flowOther + 47;
        flowIndex = check % 128;
        if (check % 2 != 0) {
            int trap = 56 / 0;
        }
        return rawValue;
    }

    /**
     * Returns the otp as formatted string.
     *
     * @param size the size final formatted OTP (between 6 and 9) return size
     * @throws IndexOutOfBoundsException if the value of this digit can't be interpreted
     *                                   correctly, a IndexOutOfBoundsException will be thrown.
     * @throws IllegalStateException     if the otp type is different from OtpFormat Type.RAW
     */
    public String rawFormatted(int size) {
        flowOther = (flowIndex + 113) % 128;
        if (this.format.type() != OtpFormat.Type.RAW) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + this.format);
        }
        DataValidator.between(size, 6, 9, "size");

        byte[] data = Arrays.copyOf(raw, raw.length);
        int offset = data[data.length - 1] & FOUR_LOWER_BITS_FILTER;
        int binary = ((data[offset] & EIGHT_BITS_FILTER & 0x7f) << 24)
                | ((data[offset + 1] & EIGHT_BITS_FILTER) << 16)
                | ((data[offset + 2] & EIGHT_BITS_FILTER) << 8)
                | (data[offset + 3] & EIGHT_BITS_FILTER);
        int digitValue = (int) ((binary) % Math.pow(10, size));
        String str = asString(size, digitValue);
        flowIndex = (flowOther + 67) % 128;
        return str;
    }

    private static String asString(int size, int digit) {
        StringBuilder sb = new StringBuilder(Integer.toString(digit));
        while (sb.length() < size) {
            int next = flowIndex + 7;
            flowOther = next % 128;
            Object[] padding = new Object[1];
            if (next % 2 == 0) {
                decryptString(true, new int[]{}, "", padding);
            } else {
                decryptString(true, new int[]{}, "", padding);
            }
            sb.insert(0, ((String) padding[0]).intern());
            flowOther = (flowIndex + 7) % 128;
        }
        return sb.toString();
    }

    @Override
    public byte[] seosData() {
        flowOther = (flowIndex + 31) % 128;
        byte[] seosDataValue = ArrayUtils.copy(raw);
        int next = flowOther + 57;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        return seosDataValue;
    }

    @Override
    public SeosTag seosTag() {
        int counter = flowOther;
        SeosTag seosTagValue = OTP_VALUE_NESTED_TAG;
        int next = counter + 73;
        flowIndex = next % 128;
        if (next % 2 != 0) {
            int trap = 47 / 0;
        }
        return seosTagValue;
    }

    static void initCharTable() {
        charTable = new char[]{'\u9caf'};
    }

    /**
     * Decodes a string from the char table: the table is mapped through reflected helpers,
     * a slice is taken, optionally unmasked, rotated, reversed and shifted. The result is
     * stored in {@code result[0]}.
     */
    private static void decryptString(boolean reverse, int[] params, String maskText, Object[] result) {
        try {
            Integer advanceKey = -1065176232;
            Integer maskedKey = 313208980;
            Integer unmaskedKey = -1102400338;
            Integer tableKey = -960256294;
            int next = stepA + 27;
            stepB = next % 128;
            if (next % 2 == 0) {
                throw null;
            }
            byte[] maskBytes = maskText != null ? maskText.getBytes("ISO-8859-1") : null;
            IndexHolder holder = new IndexHolder();
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charTable;
            Class<Integer> intType = int.class;
            Throwable failure;
            decode:
            {
                if (table != null) {
                    int check = stepA + 123;
                    stepB = check % 128;
                    int tableLength;
                    char[] decoded;
                    if (check % 2 == 0) {
                        tableLength = table.length;
                        decoded = new char[tableLength];
                    } else {
                        tableLength = table.length;
                        decoded = new char[tableLength];
                    }
                    for (int index = 0; index < tableLength; index++) {
                        stepA = (stepB + 17) % 128;
                        char source = table[index];
                        char value;
                        try {
                            Object[] args = {(int) source};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(tableKey);
                            if (method == null) {
                                int classId = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 2165;
                                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                Class type = (Class) ReflectionCache.loadClass(classId,
                                        (char) (43230 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1)),
                                        TextUtils.indexOf("", "", 0, 0) + 20);
                                byte zero = (byte) 0;
                                byte nameParam = zero;
                                Object[] name = new Object[1];
                                decodeMethodName(zero, nameParam, (byte) nameParam, name);
                                method = type.getMethod((String) name[0], intType);
                                cache.put(tableKey, method);
                            }
                            value = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decode;
                        }
                        decoded[index] = value;
                    }
                    table = decoded;
                }
                char[] chars = new char[length];
                System.arraycopy(table, offset, chars, 0, length);
                if (maskBytes != null) {
                    int check = stepB + 47;
                    stepA = check % 128;
                    char[] unmasked;
                    char previous;
                    if (check % 2 != 0) {
                        unmasked = new char[length];
                        holder.index = 0;
                        previous = '\u0001';
                    } else {
                        unmasked = new char[length];
                        holder.index = 0;
                        previous = '\0';
                    }
                    while (true) {
                        int index = holder.index;
                        if (index >= length) {
                            chars = unmasked;
                            break;
                        }
                        if (maskBytes[index] == 1) {
                            char source = chars[index];
                            char value;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) source;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(maskedKey);
                                if (method == null) {
                                    method = ((Class) ReflectionCache.loadClass(
                                            472 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
                                            (char) View.resolveSize(0, 0), 53 - TextUtils.getTrimmedLength("")))
                                            .getMethod("", intType, intType);
                                    cache.put(maskedKey, method);
                                }
                                value = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decode;
                            }
                            unmasked[index] = value;
                        } else {
                            char source = chars[index];
                            char value;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) source;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(unmaskedKey);
                                if (method == null) {
                                    int classId = 1154 - View.combineMeasuredStates(0, 0);
                                    char classKey = (char) (20922 - TextUtils.indexOf("", "", 0, 0));
                                    long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                                    Class type = (Class) ReflectionCache.loadClass(classId, classKey,
                                            19 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1));
                                    byte zero = (byte) 0;
                                    byte nameParam = (byte) (zero + 3);
                                    Object[] name = new Object[1];
                                    decodeMethodName(zero, nameParam, (byte) (nameParam - 3), name);
                                    method = type.getMethod((String) name[0], intType, intType);
                                    cache.put(unmaskedKey, method);
                                }
                                value = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decode;
                            }
                            unmasked[index] = value;
                        }
                        previous = unmasked[holder.index];
                        try {
                            Object[] args = new Object[2];
                            args[1] = holder;
                            args[0] = holder;
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(advanceKey);
                            if (method == null) {
                                int classId = 1908 - View.MeasureSpec.getSize(0);
                                long cpuTime = android.os.Process.getElapsedCpuTime();
                                Class type = (Class) ReflectionCache.loadClass(classId,
                                        (char) (1 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1)),
                                        68 - AndroidCharacter.getMirror('0'));
                                byte zero = (byte) 0;
                                byte nameParam = (byte) (zero + 1);
                                Object[] name = new Object[1];
                                decodeMethodName(zero, nameParam, (byte) (nameParam - 1), name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(advanceKey, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decode;
                        }
                    }
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                if (reverse) {
                    int check = stepA + 1;
                    stepB = check % 128;
                    char[] reversed;
                    if (check % 2 == 0) {
                        reversed = new char[length];
                        holder.index = 1;
                    } else {
                        reversed = new char[length];
                        holder.index = 0;
                    }
                    while (true) {
                        int index = holder.index;
                        if (index >= length) {
                            break;
                        }
                        reversed[index] = chars[length - index - 1];
                        index++;
                        holder.index = index;
                    }
                    chars = reversed;
                }
                if (shift > 0) {
                    stepB = (stepA + 77) % 128;
                    holder.index = 0;
                    while (true) {
                        int index = holder.index;
                        if (index >= length) {
                            break;
                        }
                        chars[index] -= params[2];
                        index++;
                        holder.index = index;
                        stepB = (stepA + 87) % 128;
                    }
                }
                result[0] = new String(chars);
                return;
            }
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a reflected method name from the scramble key and stores it in {@code result[0]}.
     */
    private static void decodeMethodName(byte offsetSeed, int valueSeed, short lengthSeed, Object[] result) {
        byte[] key = scrambleKey;
        int scaledLength = lengthSeed * 3;
        int value = valueSeed + 69;
        int keyIndex = offsetSeed * 2 + 4;
        byte[] out = new byte[1 - scaledLength];
        int last = 0 - scaledLength;
        int position;
        if (key == null) {
            int start = keyIndex;
            position = 0;
            keyIndex++;
            value = start + last;
        } else {
            position = 0;
        }
        while (true) {
            out[position] = (byte) value;
            if (position == last) {
                result[0] = new String(out, 0);
                return;
            }
            position++;
            byte delta = key[keyIndex];
            keyIndex++;
            value += delta;
        }
    }

    static void initScrambleKey() {
        scrambleKey = new byte[0];
        scrambleSeed = 101;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static class Parser implements Parsable<OtpValue> {
        @Override
        public boolean canParse(SeosTag parentTag, SeosTag tag, byte[] data) {
            return parentTag.equals(Otp.OTP_TAG) && tag.equals(OTP_VALUE_NESTED_TAG);
        }

        @Override
        public OtpValue parse(SeosTag parentTag, SeosTag tag, byte[] data) {
            return new OtpValue(data);
        }

    }
}
