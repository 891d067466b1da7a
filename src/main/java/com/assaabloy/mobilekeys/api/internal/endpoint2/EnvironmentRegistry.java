/*
 * Keeps a fixed, ordered list of Environment values and looks environments up by numeric code,
 * invitation code, URL or display name. The list holds the inherited PROD and INTEGRATION values
 * plus four instances built here with codes 6, 1, 2 and 3. The static initializer makes the
 * strings for those four by calling decodeString or decryptString, whose arguments come from
 * Android framework calls, and then freezes the list. fromInvitationCode goes through
 * dispatchResolve and resolveEnvironment, which turn an invitation code into a number with
 * InvitationCode.environmentFromCode and pass it to fromCode. checkEnvironment and verifyEndpoint
 * compare an environment's code with an invitation code or a personalized endpoint and throw
 * ApiException(UNKNOWN_INVITATION_CODE) when they differ.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.PersonalizedEndpointInfo;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.decoder.runtime.DecodeState2;
import com.decoder.runtime.DecodeState3;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class EnvironmentRegistry extends Environment {

    /**
     * Search order for every finder, set once in the static initializer as an unmodifiable list:
     * PROD, INTEGRATION, then the instances with codes 6, 1, 2 and 3. The finders scan the whole
     * list and keep the last match, so for duplicate codes, URLs or names the later entry wins.
     */
    public static final List<Environment> environments;

    /**
     * Each of these four fields is set once in the static initializer, and the digit in its name
     * equals the code passed to its constructor.
     */
    private static final EnvironmentRegistry environment1;
    private static final EnvironmentRegistry environment6;
    private static final EnvironmentRegistry environment2;
    private static final EnvironmentRegistry environment3;

    // Control-flow counters used by the obfuscated branches
    private static int decodeFlowA;
    /**
     * The decode counters are changed only inside decryptString and decodeString, while the
     * flowSeed pair is changed by the public lookup methods.
     */
    private static int decodeFlowB;
    /**
     * All four counters start at 0 or 1 and are only reassigned as (non-negative sum) % 128, so
     * they stay within 0..127. For example, with flowSeedB at 1, verifyCode sets flowSeedA to (1 +
     * 35) % 128 = 36. In several methods the parity of such a sum picks the branch.
     */
    private static int flowSeedA;
    private static int flowSeedB;

    /**
     * Returns normally only when code equals env.code(); any other value, including a code that
     * belongs to a different listed environment, is reported as an unknown invitation code.
     */
    private static void verifyCode(int code, Environment env) {
        flowSeedA = (flowSeedB + 35) % 128;
        if (code != env.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
        flowSeedB = (flowSeedA + 41) % 128;
    }

    /**
     * Hands the four values to Environment unchanged and in the same order; the static initializer
     * calls it with two strings, then the numeric code, then a third string.
     */
    private EnvironmentRegistry(String name, String url, int code, String label) {
        super(name, url, code, label);
    }

    /**
     * args[0] must be a String, because the cast fails on any other type. The method turns the
     * invitation code into its numeric environment code and resolves that code through fromCode.
     */
    private static Object resolveEnvironment(Object[] args) {
        String code = (String) args[0];
        // The sum decides the branch below before it is reduced: an odd sum returns the result at
        // once.
        int counter = flowSeedA + 123;
        flowSeedB = counter % 128;
        try {
            if (counter % 2 != 0) {
                return fromCode(InvitationCode.environmentFromCode(code));
            }
            Environment ret = fromCode(InvitationCode.environmentFromCode(code));
            // always throws ArithmeticException on this path
            int unused = 82 / 0;
            return ret;
        } catch (IllegalArgumentException e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    /**
     * Only args is used; selector, check and timestamp have no effect on the result.
     */
    public static Object dispatchResolve(Object[] args, int selector, int check, int timestamp) {
        return resolveEnvironment(args);
    }

    /**
     * Converts the invitation code to a number and checks it against env through verifyCode.
     * Unlike resolveEnvironment, it catches no IllegalArgumentException here, so whatever
     * environmentFromCode throws reaches the caller.
     */
    public static void checkEnvironment(Environment env, String code) {
        flowSeedA = (flowSeedB + 67) % 128;
        verifyCode(InvitationCode.environmentFromCode(code), env);
        int counter = flowSeedB + 49;
        flowSeedA = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
    }

    public static Environment fromInvitationCode(String code) {
        // The code is wrapped in a one-element array because resolveEnvironment reads it as
        // args[0]. The other three arguments, including the current time, are ignored by
        // dispatchResolve.
        return (Environment) dispatchResolve(new Object[] {code}, -222823714, 222823714, (int) System.currentTimeMillis());
    }

    /**
     * Returns the listed environment with the given code or throws IllegalArgumentException. Code
     * 4 and negative codes are rejected first. The upper limit depends on counter parity: 75 when
     * the sum is even, otherwise 15. For example, with flowSeedB at 1 the first sum is 34; for
     * code 2 the next sum is 34 + 55 = 89, which is odd, so the limit is 15 and 2 passes on to the
     * list search.
     */
    public static Environment fromCode(int code) {
        int counter = (flowSeedB + 33) % 128;
        flowSeedA = counter;
        if (code != 4) {
            if (code >= 0) {
                counter += 55;
                flowSeedB = counter % 128;
                if (counter % 2 == 0 ? code <= 75 : code <= 15) {
                    Environment ret = null;
                    // Scans the whole list without stopping, so when codes repeat the last
                    // matching entry is returned.
                    for (Environment env : environments) {
                        flowSeedA = (flowSeedB + 111) % 128;
                        if (env.code() == code)
                            ret = env;
                    }
                    if (ret != null) return ret;
                    // No listed environment has this code in range: the message is a decoded text
                    // followed by the numeric code.
                    StringBuilder builder = new StringBuilder();
                    int seed = -1683600709 - AndroidCharacter.getMirror('0');
                    int lengthKey = 14 - (ViewConfiguration.getEdgeSlop() >> 16);
                    byte xorKey = (byte) (62 - Color.red(0));
                    short addKey = (short) (108 - ExpandableListView.getPackedPositionType(0L));
                    int offset = (ViewConfiguration.getLongPressTimeout() >> 16) + 800478565;
                    Object[] out = new Object[1];
                    decodeString(seed, lengthKey, xorKey, addKey, offset, out);
                    String message = builder.append(((String) out[0]).intern()).append(code).toString();
                    throw new IllegalArgumentException(message);
                }
            }
            // Reached for negative codes and for codes above the parity-chosen limit; the message
            // text comes from decryptString.
            int absoluteGravity = Gravity.getAbsoluteGravity(0, 0);
            Object[] out = new Object[1];
            decryptString("", absoluteGravity, out);
            throw new IllegalArgumentException(((String) out[0]).intern());
        }
        // Code 4 always ends here with its own exception message.
        int argb = Color.argb(0, 0, 0, 0);
        Object[] out = new Object[1];
        decryptString("", argb, out);
        throw new IllegalArgumentException(((String) out[0]).intern());
    }

    /**
     * Returns Environment.NONE when no entry's URL equals url. Otherwise it returns the last
     * matching entry, since the loop never breaks.
     */
    public static Environment findByUrl(String url) {
        Environment ret = Environment.NONE;
        flowSeedA = (flowSeedB + 21) % 128;
        for (Environment env : environments) {
            int counter = flowSeedB + 125;
            flowSeedA = counter % 128;
            if (counter % 2 != 0) {
                env.url().equals(url);
                throw null;
            }
            // String.equals is called on the environment's URL, so a null argument simply never
            // matches.
            if (env.url().equals(url)) {
                flowSeedB = (flowSeedA + 23) % 128;
                ret = env;
            }
            flowSeedB = (flowSeedA + 21) % 128;
        }
        return ret;
    }

    /**
     * Works like findByUrl, but compares displayName() and has no parity branch: it returns NONE
     * when nothing matches and the last match otherwise.
     */
    public static Environment findByDisplayName(String name) {
        flowSeedB = (flowSeedA + 7) % 128;
        Environment ret = Environment.NONE;
        for (Environment env : environments) {
            flowSeedA = (flowSeedB + 45) % 128;
            if (env.displayName().equals(name)) {
                flowSeedB = (flowSeedA + 105) % 128;
                ret = env;
            }
        }
        return ret;
    }

    /**
     * Endpoints that are not personalized pass without a check. A personalized endpoint must carry
     * the same environment code as env, or an ApiException is thrown.
     */
    public static void verifyEndpoint(Environment env, EndpointInfo eid) {
        int counter = flowSeedB + 63;
        flowSeedA = counter % 128;
        if (counter % 2 != 0) {
            eid.isPersonalized();
            throw null;
        }
        if (eid.isPersonalized()) {
            // The cast relies on isPersonalized() being true only for PersonalizedEndpointInfo
            // objects; any other type would fail with ClassCastException here.
            PersonalizedEndpointInfo eid2 = (PersonalizedEndpointInfo) eid;
            if (eid2.environmentCode != env.code()) throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
        flowSeedA = (flowSeedB + 13) % 128;
    }

    static {
        // initKeyBytes and initConstants must run before the first decodeString or decryptString
        // call, because both read keyBytes, the seed fields and dataBytes. The fields declared
        // after this block have no initializers, so the values set here are not overwritten.
        initKeyBytes();
        decodeFlowA = 0;
        decodeFlowB = 1;
        flowSeedA = 0;
        flowSeedB = 1;
        initConstants();
        long threadTime = SystemClock.currentThreadTimeMillis();
        // Each decode argument is a fixed constant shifted by the result of a framework call. The
        // nested ternary maps a long to -1, 0 or 1, the same way Long.signum would.
        int seed1 = (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) - 1683600732;
        int lengthKey1 = 47 - TextUtils.getOffsetAfter("", 0);
        byte xorKey1 = (byte) (-28 - Color.blue(0));
        short addKey1 = (short) (109 - (ViewConfiguration.getPressedStateDuration() >> 16));
        long packedChild1 = ExpandableListView.getPackedPositionForChild(0, 0);
        int offset1 = 800478597 + (packedChild1 < 0L ? -1 : packedChild1 == 0L ? 0 : 1);
        Object[] out1 = new Object[1];
        decodeString(seed1, lengthKey1, xorKey1, addKey1, offset1, out1);
        String text1 = ((String) out1[0]).intern();
        int seed2 = View.resolveSize(0, 0) - 1683600767;
        int lengthKey2 = -14 - View.MeasureSpec.makeMeasureSpec(0, 0);
        byte xorKey2 = (byte) (TextUtils.getTrimmedLength("") - 32);
        short addKey2 = (short) (-55 - (ViewConfiguration.getWindowTouchSlop() >> 8));
        int offset2 = 800478660 - View.combineMeasuredStates(0, 0);
        Object[] out2 = new Object[1];
        decodeString(seed2, lengthKey2, xorKey2, addKey2, offset2, out2);
        String text2 = ((String) out2[0]).intern();
        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        int seed3 = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) - 1683600720;
        int lengthKey3 = 33 - Gravity.getAbsoluteGravity(0, 0);
        byte xorKey3 = (byte) (-103 - TextUtils.lastIndexOf("", '0'));
        short addKey3 = (short) (KeyEvent.keyCodeFromString("") - 106);
        int offset3 = 800478662 - TextUtils.lastIndexOf("", '0');
        Object[] out3 = new Object[1];
        decodeString(seed3, lengthKey3, xorKey3, addKey3, offset3, out3);
        // The first instance gets code 1 and three strings from consecutive decodeString calls;
        // the order of the calls decides which string fills which constructor slot.
        environment1 = new EnvironmentRegistry(text1, text2, 1, ((String) out3[0]).intern());
        int seed4 = Gravity.getAbsoluteGravity(0, 0) - 1683600731;
        int lengthKey4 = android.os.Process.getGidForName("") + 48;
        byte xorKey4 = (byte) (View.MeasureSpec.getMode(0) + 127);
        short addKey4 = (short) (TextUtils.lastIndexOf("", '0') - 56);
        int offset4 = 800478713 - TextUtils.getOffsetBefore("", 0);
        Object[] out4 = new Object[1];
        decodeString(seed4, lengthKey4, xorKey4, addKey4, offset4, out4);
        String text4 = ((String) out4[0]).intern();
        int resolveOpacity = Drawable.resolveOpacity(0, 0);
        Object[] out5 = new Object[1];
        // Here the second string comes from decryptString rather than decodeString, with an empty
        // input string and the framework result as its extra argument.
        decryptString("", resolveOpacity, out5);
        String text5 = ((String) out5[0]).intern();
        double decDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int seed6 = (decDegrees > 0.0 ? 1 : decDegrees == 0.0 ? 0 : -1) - 1683600720;
        int lengthKey6 = 33 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        byte xorKey6 = (byte) (-102 - Drawable.resolveOpacity(0, 0));
        short addKey6 = (short) (-106 - TextUtils.getCapsMode("", 0, 0));
        int offset6 = 800478663 - TextUtils.indexOf("", "", 0, 0);
        Object[] out6 = new Object[1];
        decodeString(seed6, lengthKey6, xorKey6, addKey6, offset6, out6);
        // The second instance gets code 2; decodeString and decryptString calls are interleaved to
        // produce its strings.
        environment2 = new EnvironmentRegistry(text4, text5, 2, ((String) out6[0]).intern());
        int indexOf = TextUtils.indexOf("", "");
        Object[] out7 = new Object[1];
        decryptString("", indexOf, out7);
        String text7 = ((String) out7[0]).intern();
        int seed8 = -1683600768 - TextUtils.indexOf("", '0', 0);
        long actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int lengthKey8 = -14 - (actionKeyTimeout < 0L ? -1 : actionKeyTimeout == 0L ? 0 : 1);
        byte xorKey8 = (byte) (-86 - (ViewConfiguration.getWindowTouchSlop() >> 8));
        short addKey8 = (short) (Color.rgb(0, 0, 0) + 16777138);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        int offset8 = 800478778 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
        Object[] out8 = new Object[1];
        decodeString(seed8, lengthKey8, xorKey8, addKey8, offset8, out8);
        String text8 = ((String) out8[0]).intern();
        int seed9 = -1683600721 - TextUtils.lastIndexOf("", '0');
        int lengthKey9 = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 33;
        byte xorKey9 = (byte) (-102 - View.MeasureSpec.getMode(0));
        short addKey9 = (short) (-106 - View.resolveSizeAndState(0, 0, 0));
        int offset9 = 800478663 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
        Object[] out9 = new Object[1];
        decodeString(seed9, lengthKey9, xorKey9, addKey9, offset9, out9);
        // The third instance gets code 3, again built from one decryptString result and two
        // decodeString results.
        environment3 = new EnvironmentRegistry(text7, text8, 3, ((String) out9[0]).intern());
        int seed10 = -1683600731 - (ViewConfiguration.getJumpTapTimeout() >> 16);
        float pointLength = PointF.length(0.0F, 0.0F);
        int lengthKey10 = (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1) + 43;
        byte xorKey10 = (byte) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 83);
        short addKey10 = (short) (-111 - TextUtils.indexOf("", '0'));
        int offset10 = 800478779 - Drawable.resolveOpacity(0, 0);
        Object[] out10 = new Object[1];
        decodeString(seed10, lengthKey10, xorKey10, addKey10, offset10, out10);
        String text10 = ((String) out10[0]).intern();
        int seed11 = -1683600770 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
        int lengthKey11 = (android.os.Process.myTid() >> 22) - 8;
        byte xorKey11 = (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 16);
        short addKey11 = (short) (TextUtils.getTrimmedLength("") + 41);
        int offset11 = 800478839 - KeyEvent.normalizeMetaState(0);
        Object[] out11 = new Object[1];
        decodeString(seed11, lengthKey11, xorKey11, addKey11, offset11, out11);
        String text11 = ((String) out11[0]).intern();
        int seed12 = -1683600720 - TextUtils.getOffsetBefore("", 0);
        int lengthKey12 = (ViewConfiguration.getJumpTapTimeout() >> 16) + 33;
        byte xorKey12 = (byte) (Color.argb(0, 0, 0, 0) - 102);
        short addKey12 = (short) ((ViewConfiguration.getEdgeSlop() >> 16) - 106);
        int offset12 = (ViewConfiguration.getWindowTouchSlop() >> 8) + 800478663;
        Object[] out12 = new Object[1];
        decodeString(seed12, lengthKey12, xorKey12, addKey12, offset12, out12);
        // The instance with code 6 is built last but comes first among the new entries in the
        // list, which affects the last-match rule in the finders.
        environment6 = new EnvironmentRegistry(text10, text11, 6, ((String) out12[0]).intern());
        // Arrays.asList is fixed-size and unmodifiableList blocks writes, so callers cannot add,
        // remove or replace environments at run time.
        environments = Collections.unmodifiableList(Arrays.asList(Environment.PROD, Environment.INTEGRATION, environment6, environment1, environment2, environment3));
        flowSeedA = (flowSeedB + 109) % 128;
    }

    /**
     * Read by buildKeyString and by each reflective method lookup, where keyBytes[0] supplies the
     * base and start values.
     */
    private static byte[] keyBytes;
    private static int keyOffset;

    /**
     * Called first in the static initializer, so keyBytes is set before any decode call reads it.
     */
    static void initKeyBytes() {
        keyBytes = new byte[] {};
        keyOffset = 29;
    }

    /**
     * Builds a string of 1 - 4 * count characters. The first character is 120 - base, and each
     * later character adds the next keyBytes entry, starting at start + 5, to the one before it.
     * For example, count = -1 gives length 5 and reads keyBytes[start + 5] through keyBytes[start
     * + 8].
     */
    private static void buildKeyString(int base, short start, byte count, Object[] out) {
        int index = start + 4;
        int length = 1 - count*4;
        byte[] buf = new byte[length];
        int x = 0;
        int value = 120 - base;
        if (keyBytes == null) {
            value += index;
        }
        // The byte is stored before the length check, so the loop writes exactly length bytes and
        // reads keyBytes only length - 1 times.
        while (true) {
            index++;
            buf[x++] = (byte) value;
            if (x == length) break;
            value = value + keyBytes[index];
        }
        // The String(byte[], int hibyte) constructor with hibyte 0 turns each byte into a
        // character in 0..255.
        out[0] = new String(buf, 0);
    }

    // Decodes an obfuscated string through reflectively resolved helpers and stores it in out[0].
    private static void decryptString(String str, int old, Object[] out) {
        try {
            // Keys into ReflectionCache.cache for the two Method objects; each is resolved once
            // and reused on later calls and later characters.
            Integer advanceKey = -1186416078;
            Integer charKey = -1549887684;
            char[] data;
            // A null input passes null on to DecodeState2.decode in place of a character array.
            if (str != null) {
                int counter = decodeFlowA + 37;
                decodeFlowB = counter % 128;
                if (counter % 2 == 0) {
                    str.toCharArray();
                    throw null;
                }
                data = str.toCharArray();
            } else {
                data = null;
            }

            DecodeState2 state = new DecodeState2();

            // The first four characters of the result act as a repeating key: from index 4 on,
            // each character is XORed with the one at position % 4 before it is transformed.
            char[] decrypted = DecodeState2.decode(seedLong ^ 0xedac819e3fe01fd9L, data, old);

            // Starting at 4 keeps the key characters out of the transform; they are also left out
            // of the final string.
            state.position = 4;

            // The loop never changes state.position itself; the advance method invoked at the end
            // of each pass must move it, or the loop would not end.
            while (state.position < decrypted.length)
            {
                int position = state.position;
                int previous = state.lastOffset = position - 4;
                long mixed = decrypted[position] ^ decrypted[position % 4];
                long previousLong = previous;
                long currentSeed = seedLong;
                try {
                    Map cache = ReflectionCache.cache;
                    Object charMethod = cache.get(charKey);
                    // On first use, the method is found by its resolved holder class, a name from
                    // buildKeyString and a (long, long, long) signature, then cached.
                    if (charMethod == null) {
                        Class holder = (Class) ReflectionCache.resolveClass((ViewConfiguration.getWindowTouchSlop() >> 8) + 1597,
                                (char) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 30774),
                                19 - TextUtils.getCapsMode("", 0, 0));
                        byte first = (byte) keyBytes[0];
                        byte negated = (byte) -first;
                        Object[] nameOut = new Object[1];
                        buildKeyString(first, negated, (byte) (negated + 1), nameOut);
                        Class<Long> longType = long.class;
                        charMethod = holder.getMethod((String) nameOut[0], longType, longType, longType);
                        cache.put(charKey, charMethod);
                    }
                    // The static method receives the XOR-mixed character, the index relative to
                    // the key and seedLong, and its result replaces the character in place.
                    char charValue = (Character) ((Method) charMethod).invoke(null, mixed, previousLong, currentSeed);
                    decrypted[position] = charValue;
                    Object advanceMethod = cache.get(advanceKey);
                    if (advanceMethod == null) {
                        Class holder = (Class) ReflectionCache.resolveClass(1596 - TextUtils.indexOf("", '0', 0, 0),
                                (char) (30774 - (ViewConfiguration.getWindowTouchSlop() >> 8)),
                                (ViewConfiguration.getLongPressTimeout() >> 16) + 19);
                        byte negated = (byte) -keyBytes[0];
                        Object[] nameOut = new Object[1];
                        buildKeyString((byte) 55, negated, (byte) (negated + 1), nameOut);
                        // This second method takes the state object as both arguments; it is the
                        // step that moves the state forward between characters.
                        advanceMethod = holder.getMethod((String) nameOut[0], Object.class, Object.class);
                        cache.put(advanceKey, advanceMethod);
                    }
                    ((Method) advanceMethod).invoke(null, state, state);
                } catch (Throwable t) {
                    // Method.invoke wraps the callee's exceptions in InvocationTargetException, so
                    // the cause is rethrown to surface the original failure.
                    Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                }
                decodeFlowA = (decodeFlowB + 19) % 128;
            }

            // Drops the four key characters and keeps the rest as the decoded text.
            out[0] = new String(decrypted, 4, decrypted.length - 4);
        } catch (Throwable undeclared) {
            // rethrow lets checked exceptions pass through a method that declares none.
            throw rethrow(undeclared);
        }
    }

    // Decodes an obfuscated string from the data tables and stores it in out[0].
    private static void decodeString(int seed, int lengthKey, byte xorKey, short addKey, int offset, Object[] out) {
        try {
            // Cache keys for the three reflective helpers; the index helper is shared with the
            // table branch below under the same key.
            Integer appendKey = 466111261;
            Integer byteKey = -1635358463;
            Integer indexKey = -64891814;
            DecodeState3 state = new DecodeState3();
            StringBuilder builder = new StringBuilder();
            // The seed is read once here for the length call; the later table branch reads seedA
            // and seedC fresh.
            int currentSeedA = seedA;
            try {
                Class<Integer> intType = int.class;
                Map cache = ReflectionCache.cache;
                Object indexMethod = cache.get(indexKey);
                if (indexMethod == null) {
                    int classId = (ViewConfiguration.getTapTimeout() >> 16) + 2047;
                    char classKey = (char) (64427 - TextUtils.getTrimmedLength(""));
                    float minVolume = AudioTrack.getMinVolume();
                    Class holder = (Class) ReflectionCache.resolveClass(classId, classKey,
                            19 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1));
                    byte first = keyBytes[0];
                    byte negated = (byte) -first;
                    Object[] nameOut = new Object[1];
                    buildKeyString((byte) (first + 1), negated, (byte) (negated + 1), nameOut);
                    indexMethod = holder.getMethod((String) nameOut[0], intType, intType);
                    cache.put(indexKey, indexMethod);
                }
                // The index helper maps lengthKey and the seed to the number of characters; -1
                // means the length must instead be read from the data tables.
                int length = (Integer) ((Method) indexMethod).invoke(null, lengthKey, currentSeedA);
                int useTable;
                if (length == -1) {
                    decodeFlowB = (decodeFlowA + 45) % 128;
                    useTable = 1;
                } else {
                    useTable = 0;
                }
                if (useTable != 0) {
                    // The byte helper maps a copy of dataBytes one entry at a time; dataBytes
                    // itself is left unchanged.
                    byte[] table = dataBytes;
                    if (table != null) {
                        int tableLength = table.length;
                        byte[] mapped = new byte[tableLength];
                        for (int index = 0; index < tableLength; index++) {
                            byte value = table[index];
                            Map byteCache = ReflectionCache.cache;
                            Object byteMethod = byteCache.get(byteKey);
                            if (byteMethod == null) {
                                Class holder = (Class) ReflectionCache.resolveClass(1388 - TextUtils.indexOf("", '0'),
                                        (char) (android.os.Process.getGidForName("") + 1),
                                        (KeyEvent.getMaxKeyCode() >> 16) + 24);
                                byte first = keyBytes[0];
                                byte negated = (byte) -first;
                                Object[] nameOut = new Object[1];
                                buildKeyString((byte) (first - 1), negated, (byte) (negated + 1), nameOut);
                                byteMethod = holder.getMethod((String) nameOut[0], intType);
                                byteCache.put(byteKey, byteMethod);
                            }
                            mapped[index] = (Byte) ((Method) byteMethod).invoke(null, (int) value);
                        }
                        table = mapped;
                    }
                    // With byte data present, the length is read from the original dataBytes at an
                    // index given by the index helper. Otherwise it comes from dataShorts at
                    // offset plus a seed-derived shift.
                    if (table != null) {
                        byte[] original = dataBytes;
                        int currentSeedC = seedC;
                        Map indexCache = ReflectionCache.cache;
                        Object tableIndexMethod = indexCache.get(indexKey);
                        if (tableIndexMethod == null) {
                            int classId = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 2047;
                            char classKey = (char) (View.MeasureSpec.getSize(0) + 64427);
                            long packedChild = ExpandableListView.getPackedPositionForChild(0, 0);
                            Class holder = (Class) ReflectionCache.resolveClass(classId, classKey,
                                    18 - (packedChild < 0L ? -1 : packedChild == 0L ? 0 : 1));
                            byte first = keyBytes[0];
                            byte negated = (byte) -first;
                            Object[] nameOut = new Object[1];
                            buildKeyString((byte) (first + 1), negated, (byte) (negated + 1), nameOut);
                            tableIndexMethod = holder.getMethod((String) nameOut[0], intType, intType);
                            indexCache.put(indexKey, tableIndexMethod);
                        }
                        int tableIndex = (Integer) ((Method) tableIndexMethod).invoke(null, offset, currentSeedC);
                        // Both XOR terms are narrowed to a byte, so only their low eight bits
                        // affect the length.
                        length = (byte) ((byte) (int) (original[tableIndex] ^ 0xfdcebb714ee0016eL)
                                + (int) (seedA ^ 0xfdcebb714ee0016eL));
                    } else {
                        length = (short) ((short) (int) (dataShorts[offset + (int) (seedC ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (seedA ^ 0xfdcebb714ee0016eL));
                    }
                }
                // A length of zero or less skips decoding, and out[0] becomes an empty string.
                if (length > 0) {
                    int counter = decodeFlowB + 27;
                    int counterMod = counter % 128;
                    decodeFlowA = counterMod;
                    int start;
                    if (counter % 2 != 0) {
                        start = (offset >> length >>> 2) / (int) (seedC + -157982841582386834L);
                    } else {
                        start = offset + length - 2 + (int) (seedC ^ 0xfdcebb714ee0016eL);
                    }
                    int adjust;
                    // When the length came from the tables, the read position starts one entry
                    // later, so the entry holding the length is not read as a character.
                    if (useTable == 0) {
                        adjust = 0;
                    } else {
                        counterMod += 53;
                        decodeFlowB = counterMod % 128;
                        adjust = 1;
                    }
                    // Characters are read backward from this index, since each read below
                    // decrements it.
                    state.index = start + adjust;
                    int currentSeedB = seedB;
                    Map appendCache = ReflectionCache.cache;
                    Object appendMethod = appendCache.get(appendKey);
                    if (appendMethod == null) {
                        appendMethod = ((Class) ReflectionCache.resolveClass(2535 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                                (char) (TextUtils.indexOf("", '0') + 10580), 18 - TextUtils.indexOf("", '0', 0, 0)))
                                .getMethod("", Object.class, intType, intType, Object.class);
                        appendCache.put(appendKey, appendMethod);
                    }
                    // The append helper produces the first character in state.current and returns
                    // the builder, so character 0 is added here and the loop adds the rest.
                    Object appended = ((Method) appendMethod).invoke(null, state, seed, currentSeedB, builder);
                    ((StringBuilder) appended).append(state.current);
                    state.previous = state.current;
                    byte[] xorTable = dataBytes;
                    if (xorTable != null) {
                        int tableLength = xorTable.length;
                        byte[] mapped = new byte[tableLength];
                        decodeFlowA = (decodeFlowB + 71) % 128;
                        for (int index = 0; index < tableLength; index++) {
                            decodeFlowB = (decodeFlowA + 111) % 128;
                            mapped[index] = (byte) (int) (xorTable[index] ^ 0xfdcebb714ee0016eL);
                        }
                        xorTable = mapped;
                    }
                    int position;
                    int fromTable;
                    // Byte entries are used only when dataBytes exists and the counter sum is
                    // even; in every other case the loop reads dataShorts.
                    if (xorTable != null) {
                        int flow = decodeFlowB + 59;
                        decodeFlowA = flow % 128;
                        if (flow % 2 == 0) {
                            position = 1;
                            fromTable = 1;
                        } else {
                            position = 1;
                            fromTable = 0;
                        }
                    } else {
                        position = 1;
                        fromTable = 0;
                    }
                    // Adds characters 1 to length - 1, each equal to the previous character plus
                    // ((encoded + addKey) ^ xorKey). For example, previous 65, encoded 3, addKey 2
                    // and xorKey 1 give 65 + (5 ^ 1) = 69.
                    while (true) {
                        state.counter = position;
                        if (state.counter >= length) {
                            break;
                        }
                        if (fromTable != 0) {
                            byte encoded = (byte) (int) (dataBytes[state.index--] ^ 0xfdcebb714ee0016eL);
                            state.current = (char) (state.previous + ((byte) (encoded + addKey) ^ xorKey));
                        } else {
                            short encoded = (short) (int) (dataShorts[state.index--] ^ 0xfdcebb714ee0016eL);
                            state.current = (char) (state.previous + ((short) (encoded + addKey) ^ xorKey));
                        }
                        builder.append(state.current);
                        state.previous = state.current;
                        position = state.counter + 1;
                    }
                }
                out[0] = builder.toString();
            } catch (Throwable t) {
                // As in decryptString, the cause of a reflective failure is rethrown in place of
                // its InvocationTargetException wrapper.
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Sets the seeds and byte data that both decode methods read; the static initializer calls it
     * before the first decode.
     */
    static void initConstants() {
        seedLong = 5532225877727060789L;
        seedB = 716813485;
        seedA = 1323303292;
        seedC = -1633047563;
        dataBytes = new byte[] {};
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * seedLong is read only by decryptString. seedA, seedB and seedC are read by decodeString, and
     * seedA and seedC are also used in its table branch.
     */
    private static long seedLong;
    private static int seedA, seedB, seedC;
    private static byte[] dataBytes;
    private static short[] dataShorts;
}
