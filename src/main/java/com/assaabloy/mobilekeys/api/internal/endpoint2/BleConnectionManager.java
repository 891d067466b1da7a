/*
 * Builds the sorted map of endpoint properties sent with an endpoint request, from configuration
 * values, a push id, device facts, endpoint facts and secure-element ids. buildProperties unpacks
 * the request, and buildEndpointProperties fills one TreeMap through a fixed chain of put helpers,
 * with the configuration step routed through dispatch. Some values are string constants recovered
 * at run time by decodeString. It is a 16-round block cipher whose key transform, round function
 * and per-block advance are methods resolved once by reflection and cached in
 * ReflectionCache.methods. Static counters shared across the class are stepped modulo 128 by many
 * of the methods.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.protection.cipher.BlockCipher;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public final class BleConnectionManager {
    /**
     * Byte table read by buildMethodName. initTable replaces it with an empty array.
     */
    private static byte[] table = null;
    /**
     * Seed source for the name of the block-advance method: decodeString passes tableOffset - 1 as
     * all three seeds of buildMethodName.
     */
    private static int tableOffset;
    /**
     * Key words for decodeString. Each entry goes through the reflected transform before use, and
     * the array length fixes the key length.
     */
    private static int[] intData;
    /**
     * Counters stepped only inside decodeString.
     */
    private static int cursorA;
    private static int cursorB;
    /**
     * Each write sets one counter to the other plus an odd constant, modulo 128, so values stay in
     * 0..127 and their parity alternates from step to step.
     */
    private static int nextState;
    private static int state;

    static {
        tableOffset = 0;
        // Runs during class initialization, so table, tableOffset and intData are set before any
        // static method can read them.
        initTable();
        cursorA = 0;
        cursorB = 1;
        nextState = 0;
        state = 1;
        initData();
        // The results of these two platform calls are discarded.
        ImageFormat.getBitsPerPixel(0);
        TextUtils.lastIndexOf("", '0', 0, 0);
        // nextState is 0 here, so state ends class initialization at (0 + 33) % 128 = 33.
        int i = nextState + 33;
        state = i % 128;
        if (i % 2 == 0) {
            int i3 = 61 / 0;
        }
    }

    /**
     * The three int arguments are ignored. objArr must hold an ApiConfiguration at index 0 and a
     * Map at index 1, otherwise the casts throw ClassCastException.
     */
    public static Object dispatch(Object[] objArr, int i, int i2, int i3) {
        return putConfigurationValues(objArr);
    }

    private static Object putConfigurationValues(Object[] objArr) {
        ApiConfiguration apiConfiguration = (ApiConfiguration) objArr[0];
        Map map = (Map) objArr[1];
        nextState = (state + 87) % 128;
        // The value from applicationDescription is the one stored under the APPLICATION_VERSION
        // key.
        map.put(EndpointApiProperty.APPLICATION_VERSION, apiConfiguration.applicationDescription());
        map.put(EndpointApiProperty.APPLICATION_ID, apiConfiguration.applicationId());
        map.put(EndpointApiProperty.APP_ID_FOR_NOTIFICATION, apiConfiguration.appIdForNotification());
        int i = state + 107;
        nextState = i % 128;
        if (i % 2 != 0) {
            int i6 = 29 / 0;
        }
        return null;
    }

    /**
     * The request's endpoint info, device info and configuration are passed on unchanged, together
     * with the varargs properties.
     */
    public static Map<EndpointApiProperty, String> buildProperties(EndpointRequest endpointRequest, ApplicationProperty... applicationPropertyArr) {
        int i = state + 21;
        nextState = i % 128;
        if (i % 2 != 0) {
            BleConnectionManager.buildEndpointProperties(endpointRequest.endpointInfo, endpointRequest.deviceInfo, endpointRequest.configuration, applicationPropertyArr);
            throw null;
        }
        return BleConnectionManager.buildEndpointProperties(endpointRequest.endpointInfo, endpointRequest.deviceInfo, endpointRequest.configuration, applicationPropertyArr);
    }

    public static Map<EndpointApiProperty, String> buildEndpointProperties(EndpointInfo endpointInfo, DeviceInfo deviceInfo, ApiConfiguration apiConfiguration, ApplicationProperty[] applicationPropertyArr) {
        // The array layout matches what putConfigurationValues reads: configuration first, target
        // map second.
        Object[] objArr2 = new Object[2];
        objArr2[0] = apiConfiguration;
        // A TreeMap keeps keys in their natural order and rejects null keys, but it accepts the
        // null value that putSecureElementIds stores.
        TreeMap<EndpointApiProperty, String> treeMap = new TreeMap<>();
        objArr2[1] = treeMap;
        dispatch(objArr2, -941667609, 941667609, (int) System.currentTimeMillis());
        // Every helper writes distinct keys, so this order decides only which failure surfaces
        // first, not the map's contents.
        putPushId(applicationPropertyArr, treeMap);
        putDeviceInfo(deviceInfo, treeMap);
        putEndpointInfo(endpointInfo, treeMap);
        // Runs whatever the inputs are, unlike the device and endpoint steps, which add nothing
        // when their argument is null.
        putSecureElementIds(treeMap);
        int i = state + 17;
        nextState = i % 128;
        if (i % 2 != 0) {
            throw null;
        }
        return treeMap;
    }

    // Decrypts the packed string in data with the block cipher and stores it in out[0].
    private static void decodeString(int[] data, int length, Object[] out) {
        try {
            // Cache keys into ReflectionCache.methods, one for each reflected step: block advance,
            // round function and word transform.
            Integer advanceKey = -1262417949;
            Integer roundKey = -1767166647;
            Integer transformKey = 463610232;
            // Holds the two 32-bit halves of the current block and blockIndex, the position of the
            // block in data counted in ints.
            BlockCipher blockCipher = new BlockCipher();
            char[] block = new char[4];
            // Two chars for each input int. For example, 2 ints give a 4-char buffer.
            char[] decoded = new char[data.length * 2];
            int[] keySource = intData;
            Class<Integer> intType = int.class;
            Throwable failure;
            decode: {
                // First pass: every intData word is run through the reflected transform, and the
                // resulting array's length sets keyLength.
                if (keySource != null) {
                    int keyLength = keySource.length;
                    int[] transformed = new int[keyLength];
                    int index = 0;
                    while (index < keyLength) {
                        int value = keySource[index];
                        int result;
                        try {
                            Object[] args = {value};
                            Map methods = ReflectionCache.methods;
                            Object method = methods.get(transformKey);
                            // The method is looked up once and cached under transformKey, so later
                            // words and later calls skip class loading.
                            if (method == null) {
                                float scrollFriction = ViewConfiguration.getScrollFriction();
                                method = ((Class) ReflectionCache.loadClass(923
                                        - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                        (char) View.resolveSize(0, 0), View.resolveSizeAndState(0, 0, 0) + 17))
                                        .getMethod("", intType);
                                methods.put(transformKey, method);
                            }
                            // A static invoke. Any exception thrown inside arrives wrapped in
                            // InvocationTargetException and is unwrapped further down.
                            result = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            // Leaves the whole decode block with failure set, jumping straight to
                            // the rethrow code.
                            break decode;
                        }
                        transformed[index] = result;
                        index++;
                        cursorA = (cursorB + 77) % 128;
                    }
                    keySource = transformed;
                }
                int keyLength = keySource.length;
                int[] key = new int[keyLength];
                // Second pass over the same intData. Its transformed words are what actually get
                // copied into key.
                int[] keyData = intData;
                if (keyData != null) {
                    int i1 = cursorB + 65;
                    cursorA = i1 % 128;
                    int dataLength;
                    int index;
                    int[] transformed;
                    if (i1 % 2 != 0) {
                        dataLength = keyData.length;
                        transformed = new int[dataLength];
                        index = 1;
                    } else {
                        dataLength = keyData.length;
                        transformed = new int[dataLength];
                        index = 0;
                    }
                    for (; index < dataLength; index++) {
                        cursorA = (cursorB + 117) % 128;
                        int value = keyData[index];
                        int result;
                        try {
                            Object[] args = {value};
                            Map methods = ReflectionCache.methods;
                            Object method = methods.get(transformKey);
                            if (method == null) {
                                method = ((Class) ReflectionCache.loadClass(922 - View.getDefaultSize(0, 0),
                                        (char) TextUtils.getTrimmedLength(""), 17 - TextUtils.getCapsMode("", 0, 0)))
                                        .getMethod("", intType);
                                methods.put(transformKey, method);
                            }
                            result = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                        transformed[index] = result;
                    }
                    keyData = transformed;
                }
                // Copies keyLength words. Both passes read the same intData, so the two lengths
                // agree.
                System.arraycopy(keyData, 0, key, 0, keyLength);
                // blockIndex counts input ints consumed and starts from the first word.
                blockCipher.blockIndex = 0;
                blocks: while (true) {
                    int current = blockCipher.blockIndex;
                    // Each block reads two ints, data[current] and data[current + 1].
                    if (current < data.length) {
                        int word = data[current];
                        // Each int is split into 16-bit halves and recombined just below. For
                        // example, 0x12345678 gives 0x1234 and 0x5678, and (0x1234 << 16) + 0x5678
                        // gives the same word back, so left = data[i] and right = data[i+1].
                        char high = block[0] = (char) (word >> 16);
                        char low = block[1] = (char) word;
                        char nextHigh = block[2] = (char) (data[current + 1] >> 16);
                        current++;
                        char nextLow = block[3] = (char) data[current];
                        blockCipher.left = (high << 16) + low;
                        blockCipher.right = (nextHigh << 16) + nextLow;
                        // expandKey is applied to the key both before and after each block's
                        // rounds.
                        BlockCipher.expandKey(key);
                        int round = 0;
                        // Each round XORs left with key[round], substitutes it, passes it to the
                        // reflected round function, then moves right into left and puts the result
                        // into right.
                        while (round < 16) {
                            int i13 = cursorA + 31;
                            cursorB = i13 % 128;
                            if (i13 % 2 == 0) {
                                int substituted = BlockCipher.substitute(blockCipher.left ^= key[round]);
                                int result;
                                try {
                                    Object[] args = new Object[4];
                                    args[3] = blockCipher;
                                    args[2] = blockCipher;
                                    // The argument order (cipher, substituted value, cipher,
                                    // cipher) matches the looked-up signature (Object, int,
                                    // Object, Object).
                                    args[1] = substituted;
                                    args[0] = blockCipher;
                                    Map methods = ReflectionCache.methods;
                                    Object method = methods.get(roundKey);
                                    if (method == null) {
                                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                                        method = ((Class) ReflectionCache.loadClass(182
                                                - (currentThreadTimeMillis < -1L ? -1
                                                : currentThreadTimeMillis == -1L ? 0 : 1),
                                                (char) (18064 - KeyEvent.keyCodeFromString("")),
                                                53 - KeyEvent.normalizeMetaState(0)))
                                                .getMethod("", Object.class, intType, Object.class, Object.class);
                                        methods.put(roundKey, method);
                                    }
                                    result = (Integer) ((Method) method).invoke(null, args);
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break blocks;
                                }
                                blockCipher.left = blockCipher.right;
                                blockCipher.right = result;
                                round += 127;
                                continue;
                            }
                            int substituted = BlockCipher.substitute(blockCipher.left ^= key[round]);
                            int result;
                            try {
                                Object[] args = new Object[4];
                                args[3] = blockCipher;
                                args[2] = blockCipher;
                                args[1] = substituted;
                                args[0] = blockCipher;
                                Map methods = ReflectionCache.methods;
                                Object method = methods.get(roundKey);
                                if (method == null) {
                                    method = ((Class) ReflectionCache.loadClass(181
                                            - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                                            (char) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 18064),
                                            53 - TextUtils.getTrimmedLength("")))
                                            .getMethod("", Object.class, intType, Object.class, Object.class);
                                    methods.put(roundKey, method);
                                }
                                result = (Integer) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break blocks;
                            }
                            blockCipher.left = blockCipher.right;
                            blockCipher.right = result;
                            round++;
                        }
                        // The last round's swap is undone here. Then right is XORed with key[16]
                        // and left with key[17], so the key needs at least 18 words.
                        int previousLeft = blockCipher.left;
                        int newLeft = blockCipher.left = blockCipher.right;
                        blockCipher.right = previousLeft;
                        int newRight = previousLeft ^ key[16];
                        blockCipher.right = newRight;
                        int finalLeft = newLeft ^ key[17];
                        blockCipher.left = finalLeft;
                        // Output order is left high, left low, right high, right low, mirroring
                        // how the input halves were read.
                        block[0] = (char) (finalLeft >>> 16);
                        block[1] = (char) finalLeft;
                        block[2] = (char) (newRight >>> 16);
                        block[3] = (char) newRight;
                        BlockCipher.expandKey(key);
                        int position = blockCipher.blockIndex;
                        // Chars land at 2 * blockIndex. For example, a block starting at int 2
                        // fills decoded[4..7].
                        decoded[position * 2] = block[0];
                        decoded[position * 2 + 1] = block[1];
                        decoded[position * 2 + 2] = block[2];
                        decoded[position * 2 + 3] = block[3];
                        try {
                            Object[] args = new Object[2];
                            args[1] = blockCipher;
                            args[0] = blockCipher;
                            Map methods = ReflectionCache.methods;
                            Object method = methods.get(advanceKey);
                            if (method == null) {
                                // On first use, the owning class comes from
                                // ReflectionCache.loadClass and the method name from
                                // buildMethodName. Both are cached under advanceKey.
                                int classId = 1761 - (ViewConfiguration.getPressedStateDuration() >> 16);
                                char classSeed = (char) (ExpandableListView.getPackedPositionChild(0L) + 1);
                                float minVolume = AudioTrack.getMinVolume();
                                Class owner = (Class) ReflectionCache.loadClass(classId, classSeed,
                                        (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 19);
                                byte first = (byte) (tableOffset - 1);
                                byte second = (byte) first;
                                Object[] name = new Object[1];
                                buildMethodName(first, second, (byte) second, name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class);
                                methods.put(advanceKey, method);
                            }
                            ((Method) method).invoke(null, args);
                            continue;
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break;
                        }
                    }
                    // Only the first length chars are kept. For example, 2 input ints decode to 4
                    // chars, and length 1 keeps just the first.
                    out[0] = new String(decoded, 0, length);
                    return;
                }
            }
            // Unwraps an InvocationTargetException so the caller sees the exception raised inside
            // the invoked method rather than the reflection wrapper.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // Goes through rethrow so checked throwables pass out without a throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Produces lengthSeed * 3 + 1 bytes. The first byte is 117 - 3 * valueSeed, and each later
     * byte adds table[index] to the previous one, with index starting at offsetSeed * 2 + 4 and
     * rising by one each step.
     */
    private static void buildMethodName(byte lengthSeed, int offsetSeed, int valueSeed, Object[] out) {
        byte[] source = table;
        int value = 117 - valueSeed * 3;
        int last = lengthSeed * 3;
        int index = offsetSeed * 2 + 4;
        // For example, lengthSeed 2 gives last = 6 and a 7-byte name.
        byte[] result = new byte[last + 1];
        int position = -1;
        // With no table, the start value is shifted up by last and reading begins one entry later.
        if (source == null) {
            value += last;
            index++;
        }
        while (true) {
            position++;
            result[position] = (byte) value;
            if (position == last) {
                // The String(byte[], hibyte) constructor maps each byte b to the char (hibyte <<
                // 8) | (b & 0xff). Here that is 0..255.
                out[0] = new String(result, 0);
                return;
            }
            // A running sum. Casting it to byte wraps values outside -128..127.
            value += source[index];
            index++;
        }
    }

    static void initTable() {
        // Sets tableOffset to 1, so decodeString's name seeds become 0.
        table = new byte[]{};
        tableOffset = 1;
    }

    private static void putDeviceInfo(DeviceInfo deviceInfo, Map<EndpointApiProperty, String> map) {
        int i = nextState + 103;
        state = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        // A null deviceInfo adds no keys at all.
        if (deviceInfo != null) {
            map.put(EndpointApiProperty.OS_VERSION, deviceInfo.getOsVersion());
            map.put(EndpointApiProperty.PUSH_PROVIDER, deviceInfo.getPushProvider());
            // Boolean capabilities are stored as the strings "true" or "false".
            map.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(deviceInfo.isBleSupported()));
            map.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(deviceInfo.isHceEnabled()));
            // Stored as "false" whatever the device reports.
            map.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(false));
            map.put(EndpointApiProperty.OPEN_MOBILE_API, deviceInfo.getOpenMobileApi());
            map.put(EndpointApiProperty.DEVICE_MANUFACTURER, deviceInfo.getDeviceManufacturer());
            map.put(EndpointApiProperty.DEVICE_MODEL, deviceInfo.getDeviceModel());
            map.put(EndpointApiProperty.SIM_OPERATOR, deviceInfo.getCarrierName());
            map.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(deviceInfo.isRooted()));
            map.put(EndpointApiProperty.MOBILE_SDK_VERSION, deviceInfo.getMobileSdkVersion());
            map.put(EndpointApiProperty.ACCESS_TOKEN, deviceInfo.getToken());
        }
        int i2 = nextState + 65;
        state = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
    }

    private static void putPushId(ApplicationProperty[] applicationPropertyArr, Map<EndpointApiProperty, String> map) {
        int i = state + 41;
        nextState = i % 128;
        int parity = i % 2;
        int index = 0;
        if (parity != 0) {
            int i3 = 7 / 0;
            // A null array adds no PUSH_ID key.
            if (applicationPropertyArr == null) {
                return;
            }
        } else if (applicationPropertyArr == null) {
            return;
        }
        int length = applicationPropertyArr.length;
        // With several PUSH_ID entries, the last one wins. A null element throws
        // NullPointerException at key().
        for (; index < length; index++) {
            state = (nextState + 91) % 128;
            ApplicationProperty applicationProperty = applicationPropertyArr[index];
            // Identity comparison of the key against the PUSH_ID constant.
            if (applicationProperty.key() == ApplicationProperty.Key.PUSH_ID) {
                map.put(EndpointApiProperty.PUSH_ID, applicationProperty.value());
            }
        }
    }

    private static void putSecureElementIds(Map<EndpointApiProperty, String> map) {
        state = (nextState + 11) % 128;
        EndpointApiProperty endpointApiProperty = EndpointApiProperty.SECURE_ELEMENT_TYPE;
        int[] iArr = {};
        // getDoubleTapTimeout() >> 16 is 0 for any timeout under 65536 ms, which makes the decoded
        // length 8.
        int length = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 8;
        Object[] objArr = new Object[1];
        decodeString(iArr, length, objArr);
        // intern returns the canonical pooled instance of the decoded string.
        map.put(endpointApiProperty, ((String) objArr[0]).intern());
        // Stores the key with a null value, so the key is present in the map rather than absent.
        map.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, null);
        EndpointApiProperty endpointApiProperty2 = EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID;
        int[] iArr2 = {};
        // With measure spec 0 (UNSPECIFIED mode), getDefaultSize returns the size argument, 0, so
        // the length is 11.
        int length2 = 11 - View.getDefaultSize(0, 0);
        Object[] objArr2 = new Object[1];
        decodeString(iArr2, length2, objArr2);
        map.put(endpointApiProperty2, ((String) objArr2[0]).intern());
        nextState = (state + 51) % 128;
    }

    private static void putEndpointInfo(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> map) {
        int current = state;
        nextState = (current + 19) % 128;
        // A null endpointInfo adds no keys.
        if (endpointInfo != null) {
            current += 11;
            nextState = current % 128;
            // Algorithm ids are stored as decimal strings.
            map.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            map.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            map.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            map.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            // The username is included only while the endpoint is not personalized.
            if (!endpointInfo.isPersonalized()) {
                map.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            if (endpointInfo.getSeosId() != null) {
                String seosId = endpointInfo.getSeosId();
                int[] iArr = {-91935414, 321255906};
                // getMaxKeyCode() >> 16 is 0 for any maximum key code below 65536, so the decoded
                // constant is one char long.
                int length = (KeyEvent.getMaxKeyCode() >> 16) + 1;
                Object[] objArr = new Object[1];
                decodeString(iArr, length, objArr);
                // ENDPOINT_ID is added only when the id differs from that decoded constant.
                if (!seosId.equals(((String) objArr[0]).intern())) {
                    map.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getSeosId());
                }
            }
        }
    }

    static void initData() {
        // An empty key source, so the key length taken in decodeString is zero.
        intData = new int[]{};
    }

    private static void putConfiguration(ApiConfiguration apiConfiguration, Map<EndpointApiProperty, String> map) {
        // Same call as the first step of buildEndpointProperties. The three int arguments are
        // ignored.
        dispatch(new Object[]{apiConfiguration, map}, -941667609, 941667609, (int) System.currentTimeMillis());
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown unchanged, even a
     * checked one. The method never returns, and its return type lets callers write throw
     * rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
