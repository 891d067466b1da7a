/*
 * Stores a single pending command, made of a url, a body and an HTTP method, as three strings in a
 * shared-preferences file and exposes it through the java.util.Queue interface. offer writes the
 * three strings only while the queue reports empty, peek and iterator read them back through
 * readFirst, poll goes through getPreferences into removeHead, which reads the command and then
 * deletes its url and body entries, and clear wipes the file. The preferences file name and every
 * key are built at run time by decodeString from the static character table, using helper methods
 * that are resolved by reflection and cached. The static counters branchCounter and branchState
 * are shared by every instance and are updated by most methods.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.decoding.support.Cursor2;

import java.lang.reflect.Method;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * PreferenceQueue is a queue implementation that uses shared preferences
 * as a storage.
 */
public final class PreferenceQueue
        extends AbstractQueue
        implements Queue {

    /**
     * Byte source read by decodeName; assigned by initNameBytes from the static initializer.
     */
    private static byte[] nameBytes = null;
    private static int nameSeed = 0;
    /**
     * Passed to the reflective mix helper for every character that decodeString produces; assigned
     * in initTable.
     */
    private static long decodeKey;
    /**
     * Encoded characters that decodeString reads at index start + position.
     */
    private static char[] table;
    /**
     * The four counters are always reassigned as (value + constant) % 128, which keeps them in
     * 0..127, and their parity chooses between branches in several methods.
     */
    private static int decodeCounter;
    private static int decodeState;
    private static int branchCounter;
    private static int branchState;
    /**
     * Used only to open the shared preferences; no file access happens until a queue method needs
     * it.
     */
    private final Context context;

    static {
        // initNameBytes and initTable run first because decodeName and decodeString read the
        // arrays and key they set.
        initNameBytes();
        decodeCounter = 0;
        decodeState = 1;
        branchCounter = 0;
        branchState = 1;
        initTable();
        // Framework calls whose results are discarded.
        AudioTrack.getMinVolume();
        Drawable.resolveOpacity(0, 0);
        TypedValue.complexToFloat(0);
        PointF.length(0.0F, 0.0F);
        SystemClock.uptimeMillis();
        View.getDefaultSize(0, 0);
        SystemClock.uptimeMillis();
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        View.getDefaultSize(0, 0);
        ExpandableListView.getPackedPositionChild(0L);
        ViewConfiguration.getPressedStateDuration();
        View.MeasureSpec.getMode(0);
        // branchState is still 1 here, so check is 1 + 89 = 90, which is even: no exception is
        // thrown and branchCounter becomes 90.
        int check = branchState + 89;
        branchCounter = check % 128;
        if (check % 2 != 0) {
            throw null;
        }
    }

    /**
     * Keeps the context only; the preferences are opened afresh on every access.
     */
    public PreferenceQueue(final Context context) {
        this.context = context;
    }

    /**
     * Opens the shared preferences or, for other selector values, removes the
     * head entry of the queue given as the first argument.
     */
    public static Object getPreferences(Object[] args, int selector, int offset, int salt) {
        // The four partial terms feed a condition that depends only on selector and offset, not on
        // salt.
        int notOffset = ~offset;
        int notSelectorOrSalt = ~(selector | salt);
        int notSelector = ~selector;
        int mixed = ~(notSelector | offset);
        // Checked one bit at a time, the weighted sum equals selector + offset. For example,
        // 125558130 + (-125558129) = 1 opens the preferences, while poll passes 1161489986 +
        // (-1161489986) = 0 and is routed to removeHead.
        if (selector * -813 + offset * 408 + (~(notOffset | selector) | notSelectorOrSalt) * -814
                + (~(notOffset | ~salt) | mixed | notSelectorOrSalt) * 407
                + (~(notSelector | salt) | mixed | ~(offset | salt)) * 407 != 1) {
            return removeHead(args);
        }
        // args[0] has to be a PreferenceQueue; any other object makes this cast throw
        // ClassCastException.
        PreferenceQueue preferenceQueue = (PreferenceQueue) args[0];
        int check = branchState + 81;
        branchCounter = check % 128;
        int parity = check % 2;
        Context queueContext = preferenceQueue.context;
        SharedPreferences sharedPreferences;
        // The parity of branchState + 81 chooses between two decodings of the file name: the even
        // branch opens it with mode 0 (Context.MODE_PRIVATE), and the odd branch passes mode 1.
        if (parity != 0) {
            int nameLength = ExpandableListView.getPackedPositionType(0L) * 2;
            int nameStart = TextUtils.getOffsetBefore("", 0) * 74;
            char nameSeedChar = (char) (40880 % ExpandableListView.getPackedPositionGroup(1L));
            Object[] name = new Object[1];
            decodeString(nameLength, nameStart, nameSeedChar, name);
            sharedPreferences = queueContext.getSharedPreferences(((String) name[0]).intern(), 1);
        } else {
            int nameLength = 3 - ExpandableListView.getPackedPositionType(0L);
            int nameStart = TextUtils.getOffsetBefore("", 0) + 79;
            char nameSeedChar = (char) (ExpandableListView.getPackedPositionGroup(0L) + 40880);
            Object[] name = new Object[1];
            decodeString(nameLength, nameStart, nameSeedChar, name);
            sharedPreferences = queueContext.getSharedPreferences(((String) name[0]).intern(), 0);
        }
        // Advances the shared counter before the preferences are returned to the caller.
        branchState = (branchCounter + 117) % 128;
        return sharedPreferences;
    }

    private SharedPreferences openPreferences() {
        // Passes the selector and offset pair that sums to 1, so getPreferences returns the
        // SharedPreferences instead of removing the head.
        return (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129, System.identityHashCode(this));
    }

    /**
     * Returns false without writing when a command is already stored, writes all three fields in
     * one commit otherwise, and rejects null with an IllegalArgumentException whose message is
     * decoded.
     */
    private boolean putEntry(final PendingCommand command) {
        branchState = (branchCounter + 99) % 128;
        if (command != null) {
            // isEmpty comes from AbstractCollection and asks size(), which only checks whether the
            // url key is set.
            if (!isEmpty()) {
                branchState = (branchCounter + 47) % 128;
                return false;
            }
            SharedPreferences.Editor editor = ((SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                    -125558129, System.identityHashCode(this))).edit();
            int urlKeyLength = (ViewConfiguration.getJumpTapTimeout() >> 16) + 16;
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            int urlKeyStart = fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1;
            char urlKeySeed = (char) (ViewConfiguration.getScrollBarSize() >> 8);
            Object[] urlKey = new Object[1];
            decodeString(urlKeyLength, urlKeyStart, urlKeySeed, urlKey);
            // The editor calls are chained, so nothing reaches the file until the single commit
            // writes url, body and method together.
            SharedPreferences.Editor withUrl = editor.putString(((String) urlKey[0]).intern(), command.url);
            int bodyKeyLength = 12 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
            int bodyKeyStart = 48 - View.MeasureSpec.getSize(0);
            char bodyKeySeed = (char) (ViewConfiguration.getPressedStateDuration() >> 16);
            Object[] bodyKey = new Object[1];
            decodeString(bodyKeyLength, bodyKeyStart, bodyKeySeed, bodyKey);
            SharedPreferences.Editor withBody = withUrl.putString(((String) bodyKey[0]).intern(), command.body);
            int methodKeyLength = (KeyEvent.getMaxKeyCode() >> 16) + 19;
            int methodKeyStart = (ViewConfiguration.getJumpTapTimeout() >> 16) + 60;
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            char methodKeySeed = (char) ((degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1)
                    + 10143);
            Object[] methodKey = new Object[1];
            decodeString(methodKeyLength, methodKeyStart, methodKeySeed, methodKey);
            // readFirst parses this text with HttpMethod.valueOf, so the stored value has to match
            // an enum constant name. commit writes synchronously.
            withBody.putString(((String) methodKey[0]).intern(), command.method.toString()).commit();
            return true;
        }
        // Reached only for a null command; the decoded text becomes the exception message.
        int messageLength = 32 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        long uptime = SystemClock.uptimeMillis();
        int messageStart = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 15;
        long elapsed = SystemClock.elapsedRealtime();
        char messageSeed = (char) ((elapsed < 0L ? -1 : elapsed == 0L ? 0 : 1) - 1);
        Object[] message = new Object[1];
        decodeString(messageLength, messageStart, messageSeed, message);
        String text = ((String) message[0]).intern();
        throw new IllegalArgumentException(text);
    }

    /**
     * Sets the character table and the key that decodeString uses; the static initializer calls it
     * before any decoding.
     */
    static void initTable() {
        table = new char[]{};
        decodeKey = -752186151706873198L;
    }

    private static Object removeHead(Object[] args) {
        // Called with poll's argument array, so args[0] is the queue being polled.
        PreferenceQueue preferenceQueue = (PreferenceQueue) args[0];
        branchState = (branchCounter + 5) % 128;
        // The result is null when no url is stored, and in that case nothing is removed.
        PendingCommand result = preferenceQueue.removeFirst();
        int check = branchState + 85;
        branchCounter = check % 128;
        if (check % 2 != 0) {
            int fail = 8 / 0;
        }
        return result;
    }

    /**
     * Decodes a string from the character table, using reflectively resolved
     * helpers, and stores it in out[0].
     */
    private static void decodeString(int length, int start, char seed, Object[] out) {
        // Works in two passes: the first turns each table[start + i] into a long through the
        // reflective lookup and mix helpers, and the second narrows each long to a char and builds
        // the string. The reflective advance helper, not the loops, moves cursor.index forward.
        try {
            Integer mixKey = 1116823229;
            Integer lookupKey = -1082056856;
            Integer advanceKey = -1046026790;
            Cursor2 cursor = new Cursor2();
            // A length of 0 skips both loop bodies and yields an empty string, subject to the
            // parity check at the end.
            long[] values = new long[length];
            cursor.index = 0;
            Throwable failure;
            // Any throwable raised inside the loops is stored in failure and breaks out, which
            // leads to the rethrow after the outer loop.
            while (true) {
                int position = cursor.index;
                // Loop termination depends on the advance call changing cursor.index, since
                // neither loop increments it.
                if (position >= length) {
                    char[] chars = new char[length];
                    cursor.index = 0;
                    decodeCounter = (decodeState + 25) % 128;
                    while (true) {
                        int charIndex = cursor.index;
                        if (charIndex >= length) {
                            String decoded = new String(chars);
                            int check = decodeCounter + 37;
                            decodeState = check % 128;
                            if (check % 2 == 0) {
                                throw null;
                            }
                            out[0] = decoded;
                            return;
                        }
                        // The cast keeps only the low 16 bits of the mixed value.
                        chars[charIndex] = (char) (int) values[charIndex];
                        try {
                            Object[] advanceArgs = new Object[2];
                            advanceArgs[1] = cursor;
                            advanceArgs[0] = cursor;
                            // Methods are cached in ReflectionCache.methods under fixed Integer
                            // keys, so each one is resolved once and then reused.
                            Map methods = ReflectionCache.methods;
                            Object advance = methods.get(advanceKey);
                            if (advance == null) {
                                Class owner = (Class) ReflectionCache.resolveClass(TextUtils.indexOf("",
                                        '0') + 2028, (char) (59588 - (ViewConfiguration.getLongPressTimeout() >> 16)),
                                        (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 20);
                                byte zero = (byte) 0;
                                byte same = zero;
                                Object[] name = new Object[1];
                                decodeName(zero, same, (byte) same, name);
                                advance = owner.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(advanceKey, advance);
                            }
                            ((Method) advance).invoke(null, advanceArgs);
                        } catch (Throwable thrown) {
                            // Leaving the inner loop here skips the rebuild of the string and goes
                            // straight to the rethrow.
                            failure = thrown;
                            break;
                        }
                    }
                    break;
                }
                // start + length must not exceed table.length, otherwise the
                // ArrayIndexOutOfBoundsException reaches the outer catch and is rethrown.
                char encoded = table[start + position];
                Object[] lookupArgs;
                Map methods;
                Object lookup;
                try {
                    lookupArgs = new Object[]{(int) encoded};
                    methods = ReflectionCache.methods;
                    lookup = methods.get(lookupKey);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                Class<Integer> intType = int.class;
                Long converted;
                try {
                    if (lookup == null) {
                        Class owner = (Class) ReflectionCache.resolveClass(KeyEvent.keyCodeFromString("")
                                + 1908, (char) (KeyEvent.getMaxKeyCode() >> 16), 20 - Color.red(0));
                        byte zero = (byte) 0;
                        byte one = (byte) (zero + 1);
                        Object[] name = new Object[1];
                        decodeName(zero, one, (byte) (one - 1), name);
                        lookup = owner.getMethod((String) name[0], intType);
                        methods.put(lookupKey, lookup);
                    }
                    // The lookup helper takes an int and is expected to return a Long; any other
                    // return type fails the cast and is caught as a failure.
                    converted = (Long) ((Method) lookup).invoke(null, lookupArgs);
                    converted.longValue();
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                long index = cursor.index;
                long key = decodeKey;
                long value;
                try {
                    Object[] mixArgs = new Object[4];
                    // The mix helper receives the converted character, the current position,
                    // decodeKey and the seed as an int, in that order.
                    mixArgs[3] = (int) seed;
                    mixArgs[2] = key;
                    mixArgs[1] = index;
                    mixArgs[0] = converted;
                    Object mix = methods.get(mixKey);
                    if (mix == null) {
                        float complexToFloat = TypedValue.complexToFloat(0);
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        Class owner = (Class) ReflectionCache.resolveClass(472
                                - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                (char) (1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)),
                                (ViewConfiguration.getJumpTapTimeout() >> 16) + 53);
                        Class[] parameterTypes = new Class[4];
                        Class<Long> longType = long.class;
                        parameterTypes[0] = longType;
                        parameterTypes[1] = longType;
                        parameterTypes[2] = longType;
                        parameterTypes[3] = intType;
                        mix = owner.getMethod("", parameterTypes);
                        methods.put(mixKey, mix);
                    }
                    value = (Long) ((Method) mix).invoke(null, mixArgs);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                // Stores the mixed value before the advance call, so values[position] is filled
                // before the cursor moves on.
                values[position] = value;
                try {
                    Object[] advanceArgs = new Object[2];
                    advanceArgs[1] = cursor;
                    advanceArgs[0] = cursor;
                    Object advance = methods.get(advanceKey);
                    if (advance == null) {
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        Class owner = (Class) ReflectionCache.resolveClass(2028
                                - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1),
                                (char) (Color.rgb(0, 0, 0) + 16836804), (ViewConfiguration.getEdgeSlop() >> 16) + 20);
                        byte zero = (byte) 0;
                        byte same = zero;
                        Object[] name = new Object[1];
                        decodeName(zero, same, (byte) same, name);
                        advance = owner.getMethod((String) name[0], Object.class, Object.class);
                        methods.put(advanceKey, advance);
                    }
                    ((Method) advance).invoke(null, advanceArgs);
                    // Advancing succeeded, so the loop goes on to the next position; the break
                    // below is reached only after a failure.
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Method.invoke wraps exceptions in InvocationTargetException, so the cause is
            // rethrown when it exists, otherwise the failure itself.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // propagate lets checked throwables leave a method that declares none.
            throw propagate(undeclared);
        }
    }

    /**
     * Builds a method name from the name bytes and stores it in out[0].
     */
    private static void decodeName(short count, int offset, int shift, Object[] out) {
        // Produces count * 3 + 1 bytes: the first is the starting value, and each later byte is
        // the previous one minus bytes[position], with position starting one past 3 - shift * 4.
        // With count 0 the loop writes only the starting value and returns a one-character string
        // without reading bytes.
        byte[] bytes = nameBytes;
        int current = 110 - offset * 3;
        int length = count * 3 + 1;
        int position = 3 - shift * 4;
        byte[] result = new byte[length];
        int written;
        if (bytes == null) {
            current = -current + position;
            written = 0;
        } else {
            written = 0;
        }
        while (true) {
            position++;
            int next = written + 1;
            result[written] = (byte) current;
            if (next == length) {
                // The hibyte constructor maps each byte b to the char (0 << 8) | (b & 0xff), so
                // bytes stay in 0..255.
                out[0] = new String(result, 0);
                return;
            }
            current = -bytes[position] + current;
            written = next;
        }
    }

    /**
     * Sets the bytes that decodeName reads; it runs from the static initializer before any name is
     * decoded.
     */
    static void initNameBytes() {
        nameBytes = new byte[]{};
        nameSeed = 56;
    }

    @Override
    public final void clear() {
        int check = branchState + 69;
        branchCounter = check % 128;
        // Both branches commit an empty editor with clear(), which removes every entry in the
        // file, including a stored command.
        if (check % 2 != 0) {
            ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129, System.identityHashCode(this)))
                    .edit().clear().commit();
            throw null;
        }
        ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129, System.identityHashCode(this)))
                .edit().clear().commit();
    }

    @Override
    public final Iterator<PendingCommand> iterator() {
        // The list holds either one element from readFirst or nothing. Arrays.asList and
        // EMPTY_LIST are fixed-size lists, so remove() on the returned iterator throws
        // UnsupportedOperationException.
        int check = branchCounter + 91;
        branchState = check % 128;
        List list;
        if (check % 2 == 0) {
            boolean empty = isEmpty();
            int fail = 66 / 0;
            if (!empty) {
                list = Arrays.asList(new PendingCommand[]{readFirst()});
            } else {
                branchState = (branchCounter + 23) % 128;
                list = Collections.EMPTY_LIST;
            }
        } else if (!isEmpty()) {
            list = Arrays.asList(new PendingCommand[]{readFirst()});
        } else {
            branchState = (branchCounter + 23) % 128;
            list = Collections.EMPTY_LIST;
        }
        return list.iterator();
    }

    @Override
    public final boolean offer(Object e) {
        branchCounter = (branchState + 73) % 128;
        // Any object that is not a PendingCommand throws ClassCastException here; the result is
        // false while a command is already stored.
        boolean added = putEntry((PendingCommand) e);
        branchCounter = (branchState + 123) % 128;
        return added;
    }

    @Override
    public final Object peek() {
        branchState = (branchCounter + 61) % 128;
        // Reads the stored command without removing it, or returns null when no url is stored.
        PendingCommand result = readFirst();
        int check = branchCounter + 125;
        branchState = check % 128;
        if (check % 2 == 0) {
            throw null;
        }
        return result;
    }

    @Override
    public final Object poll() {
        // Selector plus offset is 0, not 1, so getPreferences goes to removeHead and returns the
        // removed command or null.
        return getPreferences(new Object[]{this}, 1161489986, -1161489986, System.identityHashCode(this));
    }

    @Override
    public final int size() {
        // The count is decided only by the url key; the body and method keys are not read.
        SharedPreferences prefs = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this));
        int urlKeyLength = 15 - MotionEvent.axisFromString("");
        int urlKeyStart = ViewConfiguration.getWindowTouchSlop() >> 8;
        long elapsed = SystemClock.elapsedRealtime();
        char urlKeySeed = (char) (1 - (elapsed < 0L ? -1 : elapsed == 0L ? 0 : 1));
        Object[] urlKey = new Object[1];
        decodeString(urlKeyLength, urlKeyStart, urlKeySeed, urlKey);
        // A missing url value is the empty case.
        if (prefs.getString(((String) urlKey[0]).intern(), null) == null) {
            int check = branchState + 125;
            branchCounter = check % 128;
            if (check % 2 != 0) {
                return 1;
            }
            return 0;
        }
        int check = branchCounter + 107;
        branchState = check % 128;
        if (check % 2 == 0) {
            throw null;
        }
        return 1;
    }

    private PendingCommand readFirst() {
        // Reopens the preferences before each of the three reads and decodes each key separately.
        branchCounter = (branchState + 13) % 128;
        SharedPreferences prefs = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this));
        int urlKeyLength = (android.os.Process.myTid() >> 22) + 16;
        int urlKeyStart = -1 - TextUtils.lastIndexOf("", '0', 0, 0);
        char urlKeySeed = (char) (ViewConfiguration.getKeyRepeatDelay() >> 16);
        Object[] urlKey = new Object[1];
        decodeString(urlKeyLength, urlKeyStart, urlKeySeed, urlKey);
        final String url = prefs.getString(((String) urlKey[0]).intern(), null);

        prefs = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this));
        int bodyKeyLength = 12 - ExpandableListView.getPackedPositionGroup(0L);
        long packedGroup = ExpandableListView.getPackedPositionForGroup(0);
        int bodyKeyStart = (packedGroup < 0L ? -1 : packedGroup == 0L ? 0 : 1) + 48;
        char bodyKeySeed = (char) (ImageFormat.getBitsPerPixel(0) + 1);
        Object[] bodyKey = new Object[1];
        decodeString(bodyKeyLength, bodyKeyStart, bodyKeySeed, bodyKey);
        final String body = prefs.getString(((String) bodyKey[0]).intern(), null);

        prefs = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this));
        int methodKeyLength = 19 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
        int methodKeyStart = Color.argb(0, 0, 0, 0) + 60;
        long packedGroupAgain = ExpandableListView.getPackedPositionForGroup(0);
        char methodKeySeed = (char) (10143 - (packedGroupAgain < 0L ? -1 : packedGroupAgain == 0L ? 0 : 1));
        Object[] methodKey = new Object[1];
        decodeString(methodKeyLength, methodKeyStart, methodKeySeed, methodKey);
        final String method = prefs.getString(((String) methodKey[0]).intern(), null);

        // Only the url decides whether a command exists; body may be null. Enum.valueOf throws
        // NullPointerException for a null method name and IllegalArgumentException for an unknown
        // one.
        if (url != null) {
            PendingCommand command = new PendingCommand(body, url, ApiClient.HttpMethod.valueOf(method));
            int check = branchState + 91;
            branchCounter = check % 128;
            if (check % 2 != 0) {
                int fail = 69 / 0;
            }
            return command;
        }
        return null;
    }

    private PendingCommand removeFirst() {
        branchState = (branchCounter + 19) % 128;
        // Reads the command before deleting it, so the caller gets the values that were stored.
        final PendingCommand result = readFirst();

        // Only the url and body keys are removed. The method entry is ignored by readFirst while
        // no url is set, and the next putEntry overwrites it.
        if (result != null) {
            SharedPreferences.Editor editor = ((SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                    -125558129, System.identityHashCode(this))).edit();
            int urlKeyLength = ImageFormat.getBitsPerPixel(0) + 17;
            int urlKeyStart = TextUtils.indexOf("", "");
            char urlKeySeed = (char) KeyEvent.keyCodeFromString("");
            Object[] urlKey = new Object[1];
            decodeString(urlKeyLength, urlKeyStart, urlKeySeed, urlKey);
            SharedPreferences.Editor withoutUrl = editor.remove(((String) urlKey[0]).intern());
            int bodyKeyLength = Color.blue(0) + 12;
            int bodyKeyStart = (ViewConfiguration.getWindowTouchSlop() >> 8) + 48;
            char bodyKeySeed = (char) (ViewConfiguration.getJumpTapTimeout() >> 16);
            Object[] bodyKey = new Object[1];
            decodeString(bodyKeyLength, bodyKeyStart, bodyKeySeed, bodyKey);
            withoutUrl.remove(((String) bodyKey[0]).intern()).commit();
        }

        branchCounter = (branchState + 9) % 128;
        return result;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
        // After erasure the cast is to Throwable, so checked exceptions are rethrown without a
        // throws clause. The RuntimeException return type lets callers write throw propagate(t).
        throw (T) throwable;
    }
}
