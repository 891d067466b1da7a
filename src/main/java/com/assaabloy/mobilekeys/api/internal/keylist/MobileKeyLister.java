/*
 * Lists the mobile keys stored on a secure element. It opens an admin session through the session
 * manager, runs a list-ADF command, and wraps each returned OID and metadata pair in a MobileKey.
 * The public methods getMobileKeys and listMobileKeys both go through loadMobileKeys, which passes
 * the session and a boolean flag through dispatch to executeListAdf, then converts the map with
 * toMobileKeys and closes the session. Message strings for result checks and failures are rebuilt
 * at run time by decryptString, which calls helper methods found by reflection and cached in
 * ReflectionCache.methodCache. Several static counters are advanced modulo 128 on each call and
 * are shared by every instance.
 */
package com.assaabloy.mobilekeys.api.internal.keylist;

import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.reader.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;
import com.decoder.state.CharState;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class MobileKeyLister {
    /**
     * Byte table read by decodeString; the static initializer fills it through initEncodedData.
     */
    private static byte[] encodedBytes = null;
    private static int encodedSeed = 0;
    /**
     * rotationSlot and callSlot are advanced inside decryptString. rotationIndex and callIndex are
     * advanced by the listing methods. Each is stored as a sum modulo 128, so it stays in 0..127.
     */
    private static int rotationSlot;
    private static int callSlot;
    private static int rotationIndex;
    private static int callIndex;
    /**
     * Passed as the second int argument to the per-character transform method that decryptString
     * looks up by reflection.
     */
    private static int charKey;
    private final SeosSessionManager sessionManager;

    static {
        // This block runs after the field initializers, so the table set here is not reset to null
        // by the declaration above.
        initEncodedData();
        rotationSlot = 0;
        callSlot = 1;
        rotationIndex = 0;
        callIndex = 1;
        charKey = 1656209843;
    }

    public MobileKeyLister(SeosSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * tag, tagComplement and time are ignored. Only args is forwarded, and the metadata map comes
     * back typed as Object.
     */
    public static Object dispatch(Object[] args, int tag, int tagComplement, int time) {
        return executeListAdf(args);
    }

    /**
     * Iterates in the map's own order and creates one MobileKey per entry, so an empty map yields
     * an empty list.
     */
    private static List<MobileKey> toMobileKeys(Map<Oid, Metadata> metadataByOid) {
        List<MobileKey> keys = new LinkedList<>();
        Iterator<Map.Entry<Oid, Metadata>> iterator = metadataByOid.entrySet().iterator();
        rotationIndex = (callIndex + 101) % 128;
        while (iterator.hasNext()) {
            Map.Entry<Oid, Metadata> entry = iterator.next();
            keys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return keys;
    }

    // args[0] is the open session, args[1] the second flag for the list-ADF command.
    private static Object executeListAdf(Object[] args) {
        // These casts run before the try block. A wrong type, or a null flag being unboxed,
        // therefore propagates as a raw runtime exception rather than an ApiException.
        Session session = (Session) args[0];
        boolean listFlag = (Boolean) args[1];
        rotationIndex = (callIndex + 45) % 128;
        Map metadata;
        try {
            // The first argument is fixed to true, and listFlag from the caller becomes the
            // second.
            CommandResult result = session.execute(Commands.listAdf(true, listFlag));
            // The three values are computed from platform calls and passed to decryptString, which
            // produces the message handed to ResultChecker.verify. The response data is read only
            // after verification returns normally.
            int charOffset = 165 - (ViewConfiguration.getWindowTouchSlop() >> 8);
            int rotation = 6 - (KeyEvent.getMaxKeyCode() >> 16);
            int length = 9 - ExpandableListView.getPackedPositionType(0L);
            Object[] decoded = new Object[1];
            decryptString(false, charOffset, rotation, length, "", decoded);
            ResultChecker.verify(result, ((String) decoded[0]).intern());
            metadata = (Map) result.responseData();
        } catch (SeosException seosException) {
            int charOffset = 152 - ExpandableListView.getPackedPositionChild(0L);
            int rotation = (ViewConfiguration.getPressedStateDuration() >> 16) + 16;
            int length = 18 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
            Object[] decoded = new Object[1];
            decryptString(true, charOffset, rotation, length,
                    "",
                    decoded);
            String message = ((String) decoded[0]).intern();
            throw new SecureElementException(message, seosException);
        } catch (Exception exception) {
            InternalErrorCode code = InternalErrorCode.UNKNOWN_ERROR;
            throw new ApiException(code, exception);
        }
        int next = rotationIndex + 5;
        callIndex = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return metadata;
    }

    // Builds a short string from the encoded byte table into result[0].
    private static void decodeString(byte lengthSeed, byte valueSeed, byte indexSeed, Object[] result) {
        // Each seed is scaled and offset, and the output holds 1 - 3 * lengthSeed bytes, so
        // lengthSeed must be zero or negative. For example, lengthSeed -1 gives 4 bytes and last
        // 3.
        int index = 4 - indexSeed * 2;
        int value = valueSeed * 3 + 66;
        byte[] source = encodedBytes;
        int scaled = lengthSeed * 3;
        byte[] output = new byte[1 - scaled];
        int last = 0 - scaled;
        int position;
        // Without a table, the starting value is recomputed as index minus value, and reading
        // begins one slot later.
        if (source == null) {
            value = index + -value;
            index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            // Each byte written after the first is the previous value minus the next table byte.
            // The loop stops right after writing the byte at position last.
            output[position] = (byte) value;
            if (position == last) {
                // The deprecated String(byte[], int) constructor uses 0 as each char's high byte,
                // so every byte becomes one char in the range 0..255.
                result[0] = new String(output, 0);
                return;
            }
            position++;
            value += -source[index];
            index++;
        }
    }

    // Decodes an obfuscated string into result[0], using reflectively resolved helpers.
    private static void decryptString(boolean reverse, int charOffset, int rotation, int length, String encoded, Object[] result) {
        // Each position gets charOffset plus the input char, then the reflective transform (cached
        // under transformKey) replaces it with its Character result. Afterwards the advance method
        // (cached under advanceKey) is invoked with the state twice. The loop never changes
        // state.index itself and relies on that call to move it forward.
        try {
            Integer transformKey = -858023218;
            Integer advanceKey = -1912469676;
            int slot = (callSlot + 45) % 128;
            rotationSlot = slot;
            Object source;
            // A non-null encoded string is copied into a char array, and the counter advances a
            // second time.
            if (encoded != null) {
                slot += 17;
                callSlot = slot % 128;
                source = encoded.toCharArray();
            } else {
                source = encoded;
            }
            char[] input = (char[]) source;
            CharState state = new CharState();
            char[] output = new char[length];
            state.index = 0;
            Throwable failure;
            decoding: while (true) {
                int position = state.index;
                if (position >= length) {
                    // Rotates the output left by rotation places. For example, length 5 and
                    // rotation 2 turn abcde into cdeab. A rotation larger than length makes
                    // arraycopy throw.
                    if (rotation > 0) {
                        state.shift = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(output, 0, copy, 0, length);
                        int shift = state.shift;
                        System.arraycopy(copy, 0, output, length - shift, shift);
                        int tailStart = state.shift;
                        System.arraycopy(copy, tailStart, output, 0, length - tailStart);
                    }
                    // Builds a reversed copy. On the branch taken when callSlot + 113 is even,
                    // index target reads length - target - 1, so length 3 turns abc into cba. Both
                    // branches call the advance method to move state.index.
                    if (reverse) {
                        char[] reversed = new char[length];
                        state.index = 0;
                        while (true) {
                            int target = state.index;
                            if (target >= length) {
                                output = reversed;
                                break;
                            }
                            int step = callSlot + 113;
                            rotationSlot = step % 128;
                            if (step % 2 != 0) {
                                reversed[target] = output[length >>> target];
                                try {
                                    Object[] stateArgs = new Object[2];
                                    stateArgs[1] = state;
                                    stateArgs[0] = state;
                                    // On a cache miss, the class is resolved through
                                    // ReflectionCache.resolveClass and the method name is rebuilt
                                    // with decodeString. The Method is then stored under
                                    // advanceKey, so later calls skip the lookup.
                                    Map cache = ReflectionCache.methodCache;
                                    Object method = cache.get(advanceKey);
                                    if (method == null) {
                                        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                        Class targetClass = (Class) ReflectionCache.resolveClass(1907
                                                - (packedPositionForChild < 0L ? -1
                                                : packedPositionForChild == 0L ? 0 : 1),
                                                (char) TextUtils.getOffsetBefore("", 0),
                                                View.resolveSizeAndState(0, 0, 0) + 20);
                                        byte seed = (byte) 0;
                                        byte seedCopy = (byte) seed;
                                        Object[] methodName = new Object[1];
                                        decodeString(seed, seedCopy, (byte) seedCopy, methodName);
                                        method = targetClass.getMethod((String) methodName[0], Object.class, Object.class);
                                        cache.put(advanceKey, method);
                                    }
                                    ((Method) method).invoke(null, stateArgs);
                                } catch (Throwable thrown) {
                                    // Records the throwable and leaves the outer loop, which leads
                                    // to the rethrow logic after it.
                                    failure = thrown;
                                    break decoding;
                                }
                            } else {
                                reversed[target] = output[length - target - 1];
                                try {
                                    Object[] stateArgs = new Object[2];
                                    stateArgs[1] = state;
                                    stateArgs[0] = state;
                                    Map cache = ReflectionCache.methodCache;
                                    Object method = cache.get(advanceKey);
                                    if (method == null) {
                                        Class targetClass = (Class) ReflectionCache.resolveClass(TextUtils.getOffsetBefore("",
                                                0) + 1908, (char) TextUtils.getOffsetAfter("", 0),
                                                20 - TextUtils.getOffsetAfter("", 0));
                                        byte seed = (byte) 0;
                                        byte seedCopy = (byte) seed;
                                        Object[] methodName = new Object[1];
                                        decodeString(seed, seedCopy, (byte) seedCopy, methodName);
                                        method = targetClass.getMethod((String) methodName[0], Object.class, Object.class);
                                        cache.put(advanceKey, method);
                                    }
                                    ((Method) method).invoke(null, stateArgs);
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break decoding;
                                }
                            }
                        }
                    }
                    result[0] = new String(output);
                    return;
                }
                // state.current keeps the raw input char, while output briefly holds the shifted
                // value before the transform overwrites it.
                char shifted = output[position] = (char) (charOffset + (state.current = input[position]));
                int key = charKey;
                Map cache;
                char charValue;
                try {
                    Object[] charArgs = new Object[2];
                    charArgs[1] = key;
                    charArgs[0] = (int) shifted;
                    cache = ReflectionCache.methodCache;
                    Object method = cache.get(transformKey);
                    if (method == null) {
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        int classIndex = (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 2623;
                        char classKey = (char) (31791 - TextUtils.lastIndexOf("", '0', 0, 0));
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        Class targetClass = (Class) ReflectionCache.resolveClass(classIndex, classKey,
                                (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 17);
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        method = targetClass.getMethod("", parameterTypes);
                        cache.put(transformKey, method);
                    }
                    // The invoked method must return a Character, or the cast throws and the
                    // exception is handled as a failure.
                    charValue = (Character) ((Method) method).invoke(null, charArgs);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                output[position] = charValue;
                try {
                    Object[] stateArgs = new Object[2];
                    stateArgs[1] = state;
                    stateArgs[0] = state;
                    Object method = cache.get(advanceKey);
                    if (method == null) {
                        Class targetClass = (Class) ReflectionCache.resolveClass(AndroidCharacter.getMirror('0')
                                + 1860, (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 1),
                                (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 20);
                        byte seed = (byte) 0;
                        byte seedCopy = (byte) seed;
                        Object[] methodName = new Object[1];
                        decodeString(seed, seedCopy, (byte) seedCopy, methodName);
                        method = targetClass.getMethod((String) methodName[0], Object.class, Object.class);
                        cache.put(advanceKey, method);
                    }
                    ((Method) method).invoke(null, stateArgs);
                    // Normal path: go on to the next position only after the advance call
                    // succeeds.
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Method.invoke wraps a target's exception in InvocationTargetException, so the
            // underlying cause is rethrown when one exists.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // Lets checked throwables leave the method without being declared.
            throw rethrow(undeclared);
        }
    }

    /**
     * Runs from the static initializer; encodedSeed is not read anywhere in this class.
     */
    static void initEncodedData() {
        encodedBytes = new byte[]{};
        encodedSeed = 19;
    }

    /**
     * The flag passed on depends on the parity of rotationIndex + 31, so it varies with the shared
     * counter state left by earlier calls.
     */
    public final List<MobileKey> getMobileKeys() {
        int next = rotationIndex + 31;
        callIndex = next % 128;
        return loadMobileKeys(next % 2 != 0);
    }

    /**
     * The parity of callIndex + 85 selects one of two branches, and both open an admin session and
     * list the keys. The session is closed on every exit that had opened one. If establishSession
     * itself throws, session is still null and nothing is closed.
     */
    private List<MobileKey> loadMobileKeys(boolean listFlag) {
        int next = callIndex + 85;
        rotationIndex = next % 128;
        int parity = next % 2;
        Session session = null;
        List<MobileKey> keys;
        listing: {
            List<MobileKey> evenKeys;
            try {
                if (parity != 0) {
                    Object[] args = new Object[2];
                    session = sessionManager.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
                    args[0] = session;
                    args[1] = listFlag;
                    keys = toMobileKeys((Map) dispatch(args, 1122244611, -1122244611, (int) System.currentTimeMillis()));
                    break listing;
                }
                Object[] args = new Object[2];
                session = sessionManager.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
                args[0] = session;
                args[1] = listFlag;
                evenKeys = toMobileKeys((Map) dispatch(args, 1122244611, -1122244611, (int) System.currentTimeMillis()));
            } catch (Throwable e) {
                // Closes the session before rethrowing the original throwable unchanged.
                if (session != null) {
                    session.close();
                    rotationIndex = (callIndex + 123) % 128;
                }
                throw e;
            }
            // Even-parity path: close the session after the keys are built, then return them.
            session.close();
            return evenKeys;
        }
        session.close();
        int unreachable = 52 / 0;
        return keys;
    }

    /**
     * Always passes false as the list flag. The counters are advanced both before and after the
     * load.
     */
    public final List<MobileKey> listMobileKeys() {
        callIndex = (rotationIndex + 97) % 128;
        List<MobileKey> keys = loadMobileKeys(false);
        rotationIndex = (callIndex + 67) % 128;
        return keys;
    }

    /**
     * Same dispatch as loadMobileKeys, but the flag is boxed explicitly and the caller keeps
     * ownership of the session.
     */
    private static Map<Oid, Metadata> queryMetadata(Session session, boolean listFlag) {
        return (Map) dispatch(new Object[]{session, Boolean.valueOf(listFlag)}, 1122244611, -1122244611,
                (int) System.currentTimeMillis());
    }

    /**
     * Erasure of T turns the cast into a no-op, so any throwable is rethrown as is. The
     * RuntimeException return type lets callers write throw rethrow(t) to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
