/*
 * Reads endpoint information from a secure element over a session. getEndpointInfo opens a session
 * through the session manager, retrying with a second parameter set when the first is refused, and
 * hands it to readEndpointInfo. readEndpointInfo fetches the endpoint parameters and an
 * environment record and combines them with device details into a PersonalizedEndpointInfo.
 * resolveEnvironment checks the record's environment code against the environment given to the
 * constructor and maps that code to an Environment. Error messages are built at run time by
 * decodeString from static tables and keys, using reflective helper methods cached in
 * ReflectionCache.methods, and several static counters shared by all instances are updated along
 * the way.
 */
package com.assaabloy.mobilekeys.api.internal.keylist;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.EnvironmentRecord;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.PersonalizedEndpointInfo;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.endpoint2.EnvironmentRegistry;
import com.assaabloy.mobilekeys.api.internal.reader.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.decoder.state.DecodeState3;

import java.lang.reflect.Method;
import java.util.Map;

public final class EndpointInfoLoader {
    /**
     * Byte source read by decodeName; each output character after the first subtracts the next
     * entry of this array from a running value.
     */
    private static byte[] nameData = null;
    /**
     * Set to 0 and then overwritten by initNameData in the static block; decodeString masks it to
     * derive arguments for decodeName.
     */
    private static int nameKey;
    /**
     * Read by decodeString instead of byteTable when the byte branch has no table to work with.
     */
    private static short[] shortTable;
    /**
     * decodeStep, decodeToggle, branchSeed and branchState are counters reduced modulo 128 at
     * every assignment, so they stay in 0..127; the parity of sums built from them picks branches
     * in resolveEnvironment, decodeString and getEndpointInfo.
     */
    private static int decodeStep;
    private static int decodeToggle;
    private static int branchSeed;
    private static int branchState;
    /**
     * decodeSalt, decodeKey and decodeOffset are fixed keys fed into decodeString's reflective
     * calls and index arithmetic, so changing them alters the decoded messages.
     */
    private static int decodeSalt;
    private static int decodeKey;
    private static int decodeOffset;
    /**
     * Table of encoded characters that decodeString walks downward from a computed start index.
     */
    private static byte[] byteTable;
    private final SeosSessionManager sessionManager;
    private final DeviceInfo deviceInfo;
    /**
     * Environment supplied by the caller; it may be null, in which case resolveEnvironment skips
     * the mismatch check and applies its own code check instead.
     */
    private final Environment environment;

    static {
        // Order matters: initNameData runs after nameKey is zeroed, so nameKey ends at the value
        // initNameData assigns.
        nameKey = 0;
        initNameData();
        decodeStep = 0;
        decodeToggle = 1;
        branchSeed = 0;
        branchState = 1;
        decodeSalt = -1295876407;
        decodeKey = 1323303213;
        decodeOffset = 1176043099;
        byteTable = new byte[]{};
    }

    public EndpointInfoLoader(SeosSessionManager sessionManager, DeviceInfo deviceInfo, Environment environment) {
        this.sessionManager = sessionManager;
        this.deviceInfo = deviceInfo;
        this.environment = environment;
    }

    /**
     * Maps the record's environment code to an Environment and rejects records that disagree with
     * the configured one. Example: configured code 2 and record code 5 throws; configured code 4
     * and record code 4 returns the configured instance; configured code 2 and record code 2 asks
     * EnvironmentRegistry for code 2.
     */
    private Environment resolveEnvironment(EnvironmentRecord record) {
        int code = record.environmentCode();
        Environment configured = this.environment;
        // A mismatch is fatal: the ApiException carries ENDPOINT_ERROR and a message produced by
        // decodeString from the five arguments computed below.
        if (configured != null && configured.code() != code) {
            InternalErrorCode errorCode = InternalErrorCode.ENDPOINT_ERROR;
            // Each argument is a constant adjusted by the sign or a shifted value of a platform
            // call, and decodeString's output depends on all five.
            float length = PointF.length(0.0F, 0.0F);
            int seed = 64848034 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            int lengthCode = -69 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
            byte mask = (byte) (ViewConfiguration.getTapTimeout() >> 16);
            short shift = (short) (TextUtils.getCapsMode("", 0, 0) - 51);
            int offset = -150535918 - Color.alpha(0);
            Object[] out = new Object[1];
            decodeString(seed, lengthCode, mask, shift, offset, out);
            String message = ((String) out[0]).intern();
            throw new ApiException(errorCode, message);
        }
        Environment current = this.environment;
        // With no configured environment one code is refused here; whether that is 3 or 4 depends
        // on the parity of branchSeed + 5, and branchState is updated from the same sum.
        if (current == null) {
            int step = branchSeed + 5;
            branchState = step % 128;
            if (step % 2 == 0 ? code == 3 : code == 4) {
                InternalErrorCode errorCode = InternalErrorCode.ENDPOINT_ERROR;
                int seed = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 64848034;
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                int lengthCode = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) - 69;
                byte mask = (byte) ExpandableListView.getPackedPositionType(0L);
                short shift = (short) (-111 - (ViewConfiguration.getLongPressTimeout() >> 16));
                int offset = -150535826 - View.resolveSizeAndState(0, 0, 0);
                Object[] out = new Object[1];
                decodeString(seed, lengthCode, mask, shift, offset, out);
                String message = ((String) out[0]).intern();
                throw new ApiException(errorCode, message);
            }
        }
        // For code 4 the environment field is returned as it is, instead of going through a
        // registry lookup.
        if (code == 4) {
            int step = branchState + 113;
            branchSeed = step % 128;
            if (step % 2 != 0) {
                int trap = 62 / 0;
            }
            return current;
        }
        // Other codes go to EnvironmentRegistry.fromCode; any configured environment has already
        // been shown to carry the same code, because a mismatch throws above.
        return EnvironmentRegistry.fromCode(record.environmentCode());
    }

    /**
     * Resets the name table and its key; called from the static initializer before any decodeName
     * use.
     */
    static void initNameData() {
        nameData = new byte[]{};
        nameKey = 147;
    }

    /**
     * Decodes an obfuscated string literal and stores it in {@code out[0]}.
     */
    private static void decodeString(int seed, int lengthCode, byte mask, short shift, int offset, Object[] out) {
        // Any Throwable from the reflective steps is captured into failure and the labeled block
        // is left; the code after the block rethrows its cause when present, or the failure
        // itself.
        try {
            // These three Integer values are keys into ReflectionCache.methods, not data; each one
            // indexes a cached helper Method, so the class loading and name building below run
            // only on a cache miss.
            Integer appendKey = 466111261;
            Integer byteKey = -1635358463;
            Integer intKey = -64891814;
            DecodeState3 state = new DecodeState3();
            StringBuilder builder = new StringBuilder();
            int key = decodeKey;
            Throwable failure;
            decode: {
                Object[] intArgs;
                Map cache;
                Object method;
                try {
                    // The first helper takes (lengthCode, decodeKey) and returns the character
                    // count; a result of -1 means the count must be read from a table instead.
                    intArgs = new Object[2];
                    intArgs[1] = key;
                    intArgs[0] = lengthCode;
                    cache = ReflectionCache.methods;
                    method = cache.get(intKey);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break decode;
                }
                Class<Integer> intType = int.class;
                int count;
                try {
                    // Cache miss: loads the helper's class through ReflectionCache.loadClass,
                    // builds its method name with decodeName, resolves a method taking two ints
                    // and stores it under intKey for later calls.
                    if (method == null) {
                        int classId = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 2047;
                        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                        Class type = (Class) ReflectionCache.loadClass(classId,
                                (char) (64427
                                - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1)),
                                (ViewConfiguration.getDoubleTapTimeout() >> 16) + 19);
                        byte zero = (byte) 0;
                        byte zeroCopy = (byte) zero;
                        Object[] name = new Object[1];
                        decodeName(zero, zeroCopy, (byte) zeroCopy, name);
                        method = type.getMethod((String) name[0], intType, intType);
                        cache.put(intKey, method);
                    }
                    // invoke is given a null target, so the resolved helper has to be static.
                    count = (Integer) ((Method) method).invoke(null, intArgs);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break decode;
                }
                int flag;
                // flag records whether the count comes from a table; it is also added into
                // state.index below, which moves the start index by one.
                if (count == -1) {
                    decodeStep = ((decodeToggle = (decodeStep + 53) % 128) + 117) % 128;
                    flag = 1;
                } else {
                    flag = 0;
                }
                if (flag != 0) {
                    // Each table byte goes through the one-argument helper cached under byteKey
                    // into a new array, so the static table is left unchanged.
                    byte[] bytes = EndpointInfoLoader.byteTable;
                    if (bytes != null) {
                        decodeStep = (decodeToggle + 9) % 128;
                        int length = bytes.length;
                        byte[] decoded = new byte[length];
                        for (int index = 0; index < length; index++) {
                            byte value = bytes[index];
                            byte byteValue;
                            try {
                                Object[] byteArgs = {(int) value};
                                Map byteCache = ReflectionCache.methods;
                                Object byteMethod = byteCache.get(byteKey);
                                if (byteMethod == null) {
                                    Class type = (Class) ReflectionCache.loadClass(1389
                                            - KeyEvent.keyCodeFromString(""), (char) TextUtils.getTrimmedLength(""),
                                            (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 24);
                                    byte first = (byte) (nameKey & 5);
                                    byte second = (byte) (first - 1);
                                    Object[] name = new Object[1];
                                    decodeName(first, second, (byte) second, name);
                                    byteMethod = type.getMethod((String) name[0], intType);
                                    byteCache.put(byteKey, byteMethod);
                                }
                                byteValue = (Byte) ((Method) byteMethod).invoke(null, byteArgs);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            decoded[index] = byteValue;
                        }
                        bytes = decoded;
                    }
                    // The table index comes from the int helper applied to (offset, decodeOffset);
                    // the count is then the table byte plus the mixed decodeKey, truncated to a
                    // byte so it falls in -128..127.
                    if (bytes != null) {
                        byte[] table = EndpointInfoLoader.byteTable;
                        int offsetKey = decodeOffset;
                        int tableIndex;
                        try {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = offsetKey;
                            indexArgs[0] = offset;
                            Map indexCache = ReflectionCache.methods;
                            Object indexMethod = indexCache.get(intKey);
                            if (indexMethod == null) {
                                int classId = TextUtils.indexOf("", "", 0) + 2047;
                                char classKey = (char) (64427 - Color.argb(0, 0, 0, 0));
                                long uptimeMillis = SystemClock.uptimeMillis();
                                Class type = (Class) ReflectionCache.loadClass(classId, classKey,
                                        (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 18);
                                byte zero = (byte) 0;
                                byte zeroCopy = (byte) zero;
                                Object[] name = new Object[1];
                                decodeName(zero, zeroCopy, (byte) zeroCopy, name);
                                indexMethod = type.getMethod((String) name[0], intType, intType);
                                indexCache.put(intKey, indexMethod);
                            }
                            tableIndex = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                        // Only the low bits of the long constant survive the narrowing casts to
                        // int and byte.
                        count = (byte) ((byte) (int) (table[tableIndex] ^ 0xfdcebb714ee0016eL)
                                + (int) (decodeKey ^ 0xfdcebb714ee0016eL));
                    } else {
                        // Short-table path: the index is offset plus the mixed decodeOffset, and
                        // the count is truncated to a short.
                        count = (short) ((short) (int) (EndpointInfoLoader.shortTable[offset
                                + (int) (decodeOffset ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (decodeKey ^ 0xfdcebb714ee0016eL));
                    }
                }
                // A count of zero or less skips all character building and yields an empty string.
                if (count > 0) {
                    decodeToggle = (decodeStep + 19) % 128;
                    // Start index for the downward walk. For example, offset 10, count 5, flag 1
                    // and a mixed decodeOffset of 0 give 10 + 5 - 2 + 0 + 1 = 14.
                    state.index = offset + count - 2 + (int) (decodeOffset ^ 0xfdcebb714ee0016eL) + flag;
                    int salt = EndpointInfoLoader.decodeSalt;
                    Object appended;
                    try {
                        // The append helper receives (state, seed, decodeSalt, builder); its
                        // return value is cast to StringBuilder, and the first character appended
                        // is whatever state.current holds after the call.
                        Object[] appendArgs = new Object[4];
                        appendArgs[3] = builder;
                        appendArgs[2] = salt;
                        appendArgs[1] = seed;
                        appendArgs[0] = state;
                        Map appendCache = ReflectionCache.methods;
                        Object appendMethod = appendCache.get(appendKey);
                        if (appendMethod == null) {
                            appendMethod = ((Class) ReflectionCache.loadClass(2535
                                    - TextUtils.getOffsetAfter("", 0), (char) (TextUtils.indexOf("", '0') + 10580),
                                    19 - TextUtils.indexOf("", ""))).getMethod("", Object.class, intType, intType,
                                    Object.class);
                            appendCache.put(appendKey, appendMethod);
                        }
                        appended = ((Method) appendMethod).invoke(null, appendArgs);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break decode;
                    }
                    ((StringBuilder) appended).append(state.current);
                    state.previous = state.current;
                    // A masked copy of byteTable is made here, but afterwards only whether it is
                    // null matters, because the loop reads byteTable directly.
                    byte[] bytes = EndpointInfoLoader.byteTable;
                    if (bytes != null) {
                        int length = bytes.length;
                        byte[] decoded = new byte[length];
                        int index = 0;
                        while (index < length) {
                            decoded[index] = (byte) (int) (bytes[index] ^ 0xfdcebb714ee0016eL);
                            index++;
                            decodeStep = (decodeToggle + 25) % 128;
                        }
                        bytes = decoded;
                    }
                    int useBytes = bytes != null ? 1 : 0;
                    // Characters 2..count are built as deltas: in the additive branches each new
                    // char is the previous one plus ((tableValue + shift) ^ mask), with the index
                    // stepping down. Example: previous 'A' (65), table value 3, shift 0 and mask 0
                    // give 68, which is 'D'.
                    state.position = 1;
                    while (state.position < count) {
                        if (useBytes != 0) {
                            int step = decodeStep + 67;
                            decodeToggle = step % 128;
                            int next;
                            if (step % 2 == 0) {
                                byte[] table = EndpointInfoLoader.byteTable;
                                int currentIndex = state.index;
                                state.index = currentIndex % 0;
                                byte value = (byte) (int) (table[currentIndex] & 0xfdcebb714ee0016eL);
                                next = state.previous / ((byte) (value - shift) ^ mask);
                            } else {
                                byte value = (byte) (int) (EndpointInfoLoader.byteTable[state.index--]
                                        ^ 0xfdcebb714ee0016eL);
                                next = state.previous + ((byte) (value + shift) ^ mask);
                            }
                            state.current = (char) next;
                        } else {
                            short value = (short) (int) (EndpointInfoLoader.shortTable[state.index--]
                                    ^ 0xfdcebb714ee0016eL);
                            state.current = (char) (state.previous + ((short) (value + shift) ^ mask));
                        }
                        builder.append(state.current);
                        state.previous = state.current;
                        state.position++;
                    }
                }
                // The result comes back through out[0], and every caller interns it.
                out[0] = builder.toString();
                return;
            }
            // Method.invoke wraps a helper's exception, so its cause is preferred in order to
            // surface the helper's own exception type.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // sneakyThrow lets checked throwables escape without a throws clause, so callers see
            // the original exception type.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Builds a string of count*4 + 1 characters: the first is seed*2 + 118, and each later one
     * subtracts the next nameData entry, starting at index start*3 + 4. For count 2 that gives 9
     * characters, reading nameData[start*3+4] through nameData[start*3+11].
     */
    private static void decodeName(byte seed, int start, int count, Object[] out) {
        int position = start * 3 + 4;
        byte[] data = nameData;
        int last = count * 4;
        int value = seed * 2 + 118;
        byte[] chars = new byte[last + 1];
        int index;
        if (data == null) {
            index = 0;
            value += -last;
            position++;
        } else {
            index = 0;
        }
        while (true) {
            chars[index] = (byte) value;
            if (index == last) {
                // The String(byte[], int) constructor uses its second argument as the high byte of
                // every char, so with 0 each char equals its byte taken as 0..255.
                out[0] = new String(chars, 0);
                return;
            }
            index++;
            value += -data[position];
            position++;
        }
    }

    /**
     * Opens a session, reads the endpoint info through it and closes it whether reading succeeds
     * or fails.
     */
    public final EndpointInfo getEndpointInfo() {
        int step = branchSeed + 15;
        branchState = step % 128;
        int parity = step % 2;
        Session session = null;
        EndpointInfo info;
        try {
            open: {
                Session opened;
                try {
                    if (false) {
                        throw (SessionException) null;
                    }
                    // Both branches request the administrative session parameters; the parity of
                    // branchSeed + 15 chooses between them, and branchState is updated from the
                    // same sum.
                    if (parity != 0) {
                        session = this.sessionManager.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
                        break open;
                    }
                    opened = this.sessionManager.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
                } catch (SessionException e) {
                    session = this.sessionManager.establishSession(new SessionParameters.Builder()
                            .setSelection(Select.selectEmptySeos())
                            .setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
                    break open;
                }
                session = opened;
                throw null;
            }
            info = readEndpointInfo(session);
        } catch (Throwable e) {
            // session is null when no session was established, so there is nothing to close; the
            // original exception is rethrown unchanged.
            if (session != null) {
                session.close();
                branchSeed = (branchState + 99) % 128;
            }
            throw e;
        }
        // Closing only after readEndpointInfo returns keeps the session open while its responses
        // and selection result are read.
        session.close();
        return info;
    }

    /**
     * Runs two read commands in order and checks each result with ResultChecker before continuing,
     * then builds a PersonalizedEndpointInfo or throws.
     */
    private EndpointInfo readEndpointInfo(Session session) {
        branchSeed = (branchState + 37) % 128;
        // The endpoint-parameters result is checked at once, but its data is examined only at the
        // end, after the environment record has been handled.
        CommandResult result = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        float complexToFloat = TypedValue.complexToFloat(0);
        int seed = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 64848032;
        int lengthCode = -68 - (ViewConfiguration.getJumpTapTimeout() >> 16);
        byte mask = (byte) Gravity.getAbsoluteGravity(0, 0);
        short shift = (short) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) - 44);
        int offset = -150535989 - (ViewConfiguration.getScrollBarSize() >> 8);
        Object[] out = new Object[1];
        decodeString(seed, lengthCode, mask, shift, offset, out);
        ResultChecker.checkSuccess(result, ((String) out[0]).intern());
        // The second command fetches the data object tagged EnvironmentRecord.OBJECT_TAG.
        CommandResult recordResult = session.execute(
                Commands.getSeosObject(SeosObjects.dataObject(EnvironmentRecord.OBJECT_TAG)));
        int recordSeed = View.MeasureSpec.makeMeasureSpec(0, 0) + 64848032;
        int recordLengthCode = -69 - ExpandableListView.getPackedPositionChild(0L);
        byte recordMask = (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16);
        short recordShift = (short) (-59 - TextUtils.getTrimmedLength(""));
        int recordOffset = -150535972 - (ViewConfiguration.getWindowTouchSlop() >> 8);
        Object[] recordOut = new Object[1];
        decodeString(recordSeed, recordLengthCode, recordMask, recordShift, recordOffset, recordOut);
        ResultChecker.checkSuccess(recordResult, ((String) recordOut[0]).intern());
        EnvironmentRecord record;
        Environment resolved;
        // A record without response data is treated as EMPTY with no environment; otherwise
        // resolveEnvironment may throw ApiException before the endpoint parameters are looked at.
        if (recordResult.hasResponseData()) {
            branchSeed = (branchState + 15) % 128;
            record = EnvironmentRecord.parse(((DataObject) recordResult.responseData()).seosData());
            resolved = resolveEnvironment(record);
        } else {
            record = EnvironmentRecord.EMPTY;
            resolved = null;
        }
        // The result combines the record, the resolved environment, the endpoint parameters, the
        // session's selection result and the device details.
        if (result.hasResponseData()) {
            return new PersonalizedEndpointInfo(record, resolved, (EndpointParameters) result.responseData(),
                    session.selectionResult(), deviceInfo.getDeviceDetails(), deviceInfo);
        }
        // Missing endpoint parameters end in a SecureElementException whose text comes from
        // decodeString.
        int errorSeed = 64848041 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
        float length = PointF.length(0.0F, 0.0F);
        int errorLengthCode = -68 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);
        byte errorMask = (byte) (ViewConfiguration.getMaximumFlingVelocity() >> 16);
        short errorShift = (short) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 76);
        int errorOffset = -150535957 - (ViewConfiguration.getTouchSlop() >> 8);
        Object[] errorOut = new Object[1];
        decodeString(errorSeed, errorLengthCode, errorMask, errorShift, errorOffset, errorOut);
        String message = ((String) errorOut[0]).intern();
        throw new SecureElementException(message);
    }

    /**
     * The cast to T is unchecked and erased at run time, so the throwable is thrown as it is; the
     * RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy the
     * compiler's flow checks.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
