/*
 * Wraps a Transport so that callers can send Seos APDUs to secure-element applets, and refuses
 * every command until an initialization sequence has set the instance's initialized flag. transmit
 * and clearFileSystem both enter dispatchCall, which routes on the sum of two integer arguments.
 * One route is executeCommand, which sends a single command. The other selects the main applet,
 * clears and re-initializes the file system, then resets the transport. initializeFileSystem
 * writes constant data to the file-system applet, opens a SecureChannel on it and runs three
 * reflective check stages whose results are cached with timestamps in static fields; passing
 * results let it write a key payload to the main applet and compute initialized. Messages for the
 * uninitialized case come from decodeString, and the static counters stateIndex, nextStateIndex,
 * branchState and branchCounter are shared by all instances and advanced modulo 128 on most calls.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.codec.block.BlockCodec;
import com.decode.state.DecodeState;

import app.crypto.core.AidValue;
import channel.BlockWriter;
import channel.CommandBytes;
import channel.DefaultTransport;
import channel.Transport;
import session.FileSystemApplet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Package-private and final. Each instance owns one Transport and one CtsCipher callback, both
 * fixed at construction. Its initialized flag starts false (the Java default) and is assigned in
 * exactly one place, the arithmetic in the second check stage of initializeFileSystem. Until that
 * assignment yields true, fetchResult, executeCommand, openFileSystemApplet and the clear path of
 * dispatchCall all throw SecureElementException instead of reaching the transport. All counters
 * and decoding tables are static, so every instance in the process shares them, and concurrent
 * callers update them without any synchronization.
 */
final class CommandIdResolver {

    /**
     * Byte table read by decodeAppletName when it builds field and method names longer than one
     * character. Its length is also used directly as a name base in the second and third check
     * stages of initializeFileSystem. initKeyA assigns it once during static initialization.
     */
    private static byte[] keyBytesA;
    private static int keyOffsetA;
    /**
     * Byte table read by decodeMethodName. Element 3 minus 1 is the base that decodeString passes
     * to decodeMethodName when it resolves the two-int length and index helper, so that helper's
     * name depends on this array.
     */
    private static byte[] keyBytesB;
    private static int keyOffsetB;
    /**
     * Passed unchanged as the third argument of the reflective decorate helper in decodeString,
     * which supplies the first character of every decoded string.
     */
    private static int stateSeed;
    /**
     * Mixed into decodeString's table lookups and start positions. Wherever it is XORed with the
     * 64-bit constant, the int is first promoted to long, and the later int cast keeps only the
     * low 32 bits of the result.
     */
    private static int keySeed;
    /**
     * Second argument to the length helper in decodeString. On the table path it is also XORed,
     * narrowed and added to the table-derived length.
     */
    private static int keyOffset;
    /**
     * Read by decodeString only when byteTable is null at the point of the length read or the
     * character loop. initTables does not assign it.
     */
    private static short[] shortTable;
    /**
     * Read by decodeString on both the length path and the character loop. initTables sets it
     * once, and no method here writes it again.
     */
    private static byte[] byteTable;
    /**
     * branchState and branchCounter form a pair of counters private to decodeString. Each update
     * stores (other + constant) % 128, and both start non-negative (0 and 1), so both always stay
     * within 0..127.
     */
    private static int branchState;
    private static int branchCounter;
    /**
     * stateIndex and nextStateIndex are the counter pair that the instance methods and the block
     * writers advance. They use the same (other + constant) % 128 rule, so they also stay within
     * 0..127.
     */
    private static int stateIndex;
    private static int nextStateIndex;
    /**
     * AID of the main Seos applet. fetchResult selects it, and initializeFileSystem writes the key
     * payload to it through writeShortBlock.
     */
    private static final AidValue appletAid;
    /**
     * AID of the Seos file-system applet. It is the target of the first write in
     * initializeFileSystem, which uses writeByteBlock.
     */
    private static final AidValue fileSystemAid;
    /**
     * BlockWriter handed to Transport.writeToApplet for the main applet. It forwards each block to
     * applyCodecBlock and therefore to BlockCodec.write.
     */
    private static final BlockWriter<byte[], Short, Byte> writeShortBlock;
    /**
     * BlockWriter handed to Transport.writeToApplet for the file-system applet. It forwards each
     * block to applyChannelBlock and therefore to SecureChannel.load.
     */
    private static final BlockWriter<byte[], Short, Byte> writeByteBlock;
    /**
     * Instance gate for all transport traffic other than initialization itself. It is read by
     * fetchResult, isInitialized, executeCommand, openFileSystemApplet and the clear path.
     */
    private boolean initialized;
    private final Transport transport;
    /**
     * Passed to SecureChannel.dispatch, together with the key material, while initializeFileSystem
     * opens the secure channel. No other method here reads it.
     */
    private final CtsCipher callback;

    static {
        // Order matters: both key tables and the decodeString seeds must be in place before
        // anything can call a decode helper. The counters are seeded to 0 and 1 here, and at the
        // end of the block stateIndex becomes (1 + 57) % 128 = 58.
        initKeyB();
        branchState = 0;
        branchCounter = 1;
        initKeyA();
        stateIndex = 0;
        nextStateIndex = 1;
        initTables();
        // The return values of these platform calls are discarded. Only the call side effects, if
        // any, happen at class load.
        ViewConfiguration.getFadingEdgeLength();
        KeyEvent.getModifierMetaStateMask();
        KeyEvent.getDeadChar(0, 0);
        PointF.length(0.0F, 0.0F);
        TextUtils.indexOf("", "", 0, 0);
        // Each AidValue spans its whole constant array from offset 0. The length is cast to byte,
        // so an AID array longer than 127 bytes would produce a negative length.
        appletAid = new AidValue(SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);
        fileSystemAid = new AidValue(SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length);
        // Binds the BlockWriter interface to the two static helpers. The size argument is accepted
        // to match the interface, but neither helper reads it, and the Short offset is unboxed
        // inside the helper.
        writeShortBlock = (buffer, offset, size) -> applyCodecBlock(buffer, offset, size);
        writeByteBlock = (buffer, offset, size) -> applyChannelBlock(buffer, offset, size);
        stateIndex = (nextStateIndex + 57) % 128;
    }

    /**
     * Production constructor. It pairs the callback with a new DefaultTransport through the
     * private constructor, so each resolver gets its own transport instance.
     */
    CommandIdResolver(CtsCipher callback) {
        this(new DefaultTransport(), callback);
    }

    /**
     * Writes the buffer through BlockCodec.write starting at the unboxed offset and sets
     * nextStateIndex to (stateIndex + 123) % 128. It is reached only through writeShortBlock,
     * which initializeFileSystem uses once the first check stage has passed.
     */
    private static void applyCodecBlock(byte[] buffer, Short offset, Byte size) {
        int i = stateIndex + 123;
        nextStateIndex = i % 128;
        int parity = i % 2;
        BlockCodec.write(buffer, offset.shortValue());
        if (parity == 0) {
            throw null;
        }
    }

    // Routes to the clear/initialize path or to executeCommand depending on the selector values.
    public static Object dispatchCall(Object[] args, int selector, int check, int hash) {
        // Checked bit by bit over all eight combinations of selector, check and hash bits, the
        // mixed bitwise expression below contributes selector_bit + check_bit at every position,
        // so the whole test reduces to selector + check != 1 and hash drops out. transmit passes
        // -1923823047 and 1923823048, which sum to 1, so it skips the block and reaches
        // executeCommand. clearFileSystem passes 1105673033 and -1105673033, which sum to 0, so it
        // enters the clear path.
        int notHash = ~hash;
        int notSelector = ~selector;
        if (selector * 522 + check * -520 + (~(notHash | check) | selector) * -1042 + (check | hash) * 521
                + (~(selector | notHash | check) | (~(hash | notSelector) | ~(~check | notSelector))) * 521 != 1) {
            // On the clear path, args holds only the resolver; no command is read from it.
            CommandIdResolver resolver = (CommandIdResolver) args[0];
            nextStateIndex = (stateIndex + 11) % 128;
            // Only an initialized resolver may be cleared. Otherwise the method falls through to
            // build a message with decodeString and throws SecureElementException.
            if (resolver.initialized) {
                // Selects the main applet before the file-system commands are sent; fetchResult
                // re-checks initialized itself. The select response is discarded.
                resolver.fetchResult();
                // Both nested calls use the transmit selector pair, so each command goes through
                // executeCommand. The clear command is sent first, then the initialize command
                // carrying the ConstantBytes data, which repopulates the file system. Neither
                // ApduResult's status is read here, so a failing status does not stop the
                // sequence.
                ApduResult result1 = (ApduResult) dispatchCall(new Object[]{resolver, SeosApduFactory.clearFileSystemCommand()},
                        -1923823047, 1923823048, System.identityHashCode(resolver));
                ApduResult result2 = (ApduResult) dispatchCall(new Object[]{resolver,
                        SeosApduFactory.initializeFileSystemCommand(ConstantBytes.getInstance().getData())}, -1923823047, 1923823048,
                        System.identityHashCode(resolver));
                // Resets the transport only after both commands have been sent, then advances the
                // counter and returns null, which callers of this path ignore.
                resolver.transport.reset();
                nextStateIndex = (stateIndex + 49) % 128;
                return null;
            }
            // Uninitialized case. The six decodeString arguments are each a constant combined with
            // a platform call result. The decoded string is interned and used as the exception
            // message.
            int seed = -507039428 - Drawable.resolveOpacity(0, 0);
            int length = View.MeasureSpec.getSize(0) - 32;
            byte mask = (byte) (KeyEvent.getMaxKeyCode() >> 16);
            double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            short shift = (short) (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1);
            float complexToFloat = TypedValue.complexToFloat(0);
            int offset = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 254507210;
            Object[] out = new Object[1];
            decodeString(seed, length, mask, shift, offset, out);
            String message = ((String) out[0]).intern();
            throw new SecureElementException(message);
        }
        // Transmit path: args must be {resolver, command}, as transmit builds it.
        return executeCommand(args);
    }

    /**
     * Feeds the buffer to SecureChannel.load at the unboxed offset, advancing nextStateIndex
     * before the call and stateIndex after it. It is reached only through writeByteBlock during
     * the first write in initializeFileSystem.
     */
    private static void applyChannelBlock(byte[] buffer, Short offset, Byte size) {
        nextStateIndex = (stateIndex + 113) % 128;
        SecureChannel.load(buffer, offset.shortValue());
        int i = nextStateIndex + 47;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            throw null;
        }
    }

    /**
     * Seeds the three integers that decodeString reads and assigns byteTable. The static
     * initializer calls it once, after initKeyB and initKeyA.
     */
    static void initTables() {
        stateSeed = 1356385899;
        keyOffset = 1323303259;
        keySeed = -1103853873;
        byteTable = new byte[]{};
    }

    /**
     * Assigns the table and offset for decodeAppletName. It is called once from the static
     * initializer.
     */
    static void initKeyA() {
        keyBytesA = new byte[]{};
        keyOffsetA = 180;
    }

    /**
     * Assigns the table and offset for decodeMethodName. It is the first call in the static
     * initializer.
     */
    static void initKeyB() {
        keyBytesB = new byte[]{};
        keyOffsetB = 218;
    }

    // Decodes an obfuscated string and stores it in out[0].
    private static void decodeString(int seed, int lengthKey, byte mask, short shift, int start, Object[] out) {
        // Builds the string in three steps. First, a reflective length helper turns (lengthKey,
        // keyOffset) into a length. Next, a reflective decorate helper appends the first
        // character, using DecodeState. Finally, a loop derives each further character from the
        // previous one. Any failure in the reflective steps is captured in error, control leaves
        // block l1, and the throwable is rethrown with its cause unwrapped.
        try {
            // Keys into ReflectionCache.cache. Each reflective Method is looked up on the first
            // call and stored under its key, so later calls skip class loading and name decoding.
            Integer decorateKey = 466111261;
            Integer byteMethodKey = -1635358463;
            Integer lengthMethodKey = -64891814;
            // DecodeState carries position, count, previous and current between the decorate
            // helper and the character loop that follows it.
            DecodeState state = new DecodeState();
            // The builder is passed to the decorate helper and then appended to locally, so both
            // contribute to one result string.
            StringBuilder builder = new StringBuilder();
            int offset = keyOffset;
            Throwable error;
            l1: {
                Object[] lengthArgs;
                Map cache;
                Object lengthMethod;
                try {
                    lengthArgs = new Object[2];
                    lengthArgs[1] = offset;
                    lengthArgs[0] = lengthKey;
                    cache = ReflectionCache.cache;
                    // lengthMethodKey is shared with the index lookup further down. Whichever step
                    // runs first fills the entry, and the other reuses the same static method
                    // taking two ints.
                    lengthMethod = cache.get(lengthMethodKey);
                } catch (Throwable thrown) {
                    error = thrown;
                    break l1;
                }
                Class<Integer> intType = int.class;
                int length;
                try {
                    if (lengthMethod == null) {
                        int classIndex = (ViewConfiguration.getEdgeSlop() >> 16) + 2047;
                        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                        // The holder class comes from ReflectionCache.loadClass. The method name
                        // comes from decodeMethodName, whose base is keyBytesB[3] - 1 and whose
                        // count is one less than that base.
                        Class holder = (Class) ReflectionCache.loadClass(classIndex,
                                (char) (64426
                                - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)),
                                (ViewConfiguration.getTapTimeout() >> 16) + 19);
                        byte base = (byte) (keyBytesB[3] - 1);
                        byte count = (byte) (base - 1);
                        Object[] name = new Object[1];
                        decodeMethodName(base, count, (byte) count, name);
                        lengthMethod = holder.getMethod((String) name[0], intType, intType);
                        cache.put(lengthMethodKey, lengthMethod);
                    }
                    // Invoked statically with a null receiver. The Integer result is unboxed into
                    // length, which the rest of the method treats as the character count.
                    length = (Integer) ((Method) lengthMethod).invoke(null, lengthArgs);
                } catch (Throwable thrown) {
                    error = thrown;
                    break l1;
                }
                int fromTable;
                // A length of exactly -1 selects the table-driven path, which replaces it with a
                // value read from byteTable or shortTable. Any other value is used as returned.
                if (length == -1) {
                    fromTable = 1;
                } else {
                    fromTable = 0;
                }
                if (fromTable != 0) {
                    int branch = branchCounter + 73;
                    branchState = branch % 128;
                    if (branch % 2 != 0) {
                        throw null;
                    }
                    // Builds a transformed copy of byteTable through the reflective byte helper,
                    // leaving byteTable itself untouched. The copy is used only for the null test
                    // that follows.
                    byte[] table = byteTable;
                    if (table != null) {
                        int tableLength = table.length;
                        byte[] decoded = new byte[tableLength];
                        int index = 0;
                        while (index < tableLength) {
                            int step = branchCounter + 55;
                            branchState = step % 128;
                            if (step % 2 != 0) {
                                byte value = table[index];
                                byte byteValue;
                                try {
                                    Object[] byteArgs = {(int) value};
                                    Map byteCache = ReflectionCache.cache;
                                    Object byteMethod = byteCache.get(byteMethodKey);
                                    if (byteMethod == null) {
                                        Class holder = (Class) ReflectionCache.loadClass(1389
                                                - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                                                (char) (TextUtils.indexOf("", '0', 0, 0) + 1),
                                                24 - TextUtils.indexOf("", ""));
                                        byte base = (byte) 0;
                                        byte count = (byte) base;
                                        Object[] name = new Object[1];
                                        decodeMethodName(base, count, (byte) count, name);
                                        byteMethod = holder.getMethod((String) name[0], intType);
                                        byteCache.put(byteMethodKey, byteMethod);
                                    }
                                    byteValue = (Byte) ((Method) byteMethod).invoke(null, byteArgs);
                                } catch (Throwable thrown) {
                                    error = thrown;
                                    break l1;
                                }
                                decoded[index] = byteValue;
                            } else {
                                byte value = table[index];
                                byte byteValue;
                                try {
                                    Object[] byteArgs = {(int) value};
                                    Map byteCache = ReflectionCache.cache;
                                    Object byteMethod = byteCache.get(byteMethodKey);
                                    if (byteMethod == null) {
                                        Class holder = (Class) ReflectionCache.loadClass(1388
                                                - TextUtils.indexOf("", '0', 0, 0),
                                                (char) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                                                24 - (android.os.Process.myTid() >> 22));
                                        byte base = (byte) 0;
                                        byte count = (byte) base;
                                        Object[] name = new Object[1];
                                        decodeMethodName(base, count, (byte) count, name);
                                        byteMethod = holder.getMethod((String) name[0], intType);
                                        byteCache.put(byteMethodKey, byteMethod);
                                    }
                                    byteValue = (Byte) ((Method) byteMethod).invoke(null, byteArgs);
                                } catch (Throwable thrown) {
                                    error = thrown;
                                    break l1;
                                }
                                decoded[index] = byteValue;
                                index++;
                            }
                        }
                        table = decoded;
                    }
                    // Non-null table: the index helper maps (start, keySeed) to a position in
                    // byteTable, and that entry determines the length.
                    if (table != null) {
                        branchCounter = (branchState + 71) % 128;
                        byte[] rawTable = byteTable;
                        int seedIndex = keySeed;
                        int tableIndex;
                        try {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = seedIndex;
                            indexArgs[0] = start;
                            Map indexCache = ReflectionCache.cache;
                            Object indexMethod = indexCache.get(lengthMethodKey);
                            if (indexMethod == null) {
                                Class holder = (Class) ReflectionCache.loadClass(KeyEvent.keyCodeFromString("")
                                        + 2047, (char) (64427 - (KeyEvent.getMaxKeyCode() >> 16)),
                                        (ViewConfiguration.getJumpTapTimeout() >> 16) + 19);
                                byte base = (byte) (keyBytesB[3] - 1);
                                byte count = (byte) (base - 1);
                                Object[] name = new Object[1];
                                decodeMethodName(base, count, (byte) count, name);
                                indexMethod = holder.getMethod((String) name[0], intType, intType);
                                indexCache.put(lengthMethodKey, indexMethod);
                            }
                            tableIndex = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        } catch (Throwable thrown) {
                            error = thrown;
                            break l1;
                        }
                        // Each XOR promotes its int or byte operand to long, and the int cast
                        // keeps the low 32 bits. The byte cast on the table term keeps only its
                        // low 8 bits, so the new length is a signed byte value plus the low 32
                        // bits of keyOffset XOR the constant.
                        length = (byte) ((byte) (int) (rawTable[tableIndex] ^ 0xfdcebb714ee0016eL)
                                + (int) (keyOffset ^ 0xfdcebb714ee0016eL));
                    } else {
                        // Null byteTable: the length comes from shortTable at index start plus the
                        // masked keySeed, narrowed to short, plus the same keyOffset term.
                        length = (short) ((short) (int) (shortTable[start + (int) (keySeed ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (keyOffset ^ 0xfdcebb714ee0016eL));
                    }
                }
                // A zero or negative length skips decoding entirely, so out[0] receives an empty
                // string.
                if (length > 0) {
                    int branch = branchState + 115;
                    int counter = branch % 128;
                    branchCounter = counter;
                    int position;
                    int adjust;
                    // The parity of the incremented counter selects one of two start-position
                    // formulas. Both add a keySeed-derived term. When the length came from a table
                    // (fromTable != 0), adjust adds 1 to the position.
                    if (branch % 2 == 0) {
                        position = (start * length >> 5) + (int) (keySeed - -157982841582386834L);
                        if (fromTable == 0) {
                            adjust = 0;
                        } else {
                            counter += 19;
                            branchState = counter % 128;
                            adjust = 1;
                        }
                    } else {
                        position = start + length - 2 + (int) (keySeed ^ 0xfdcebb714ee0016eL);
                        if (fromTable == 0) {
                            adjust = 0;
                        } else {
                            counter += 19;
                            branchState = counter % 128;
                            adjust = 1;
                        }
                    }
                    // The start position is stored in the state so that the decorate helper and
                    // the character loop read the same starting point.
                    state.position = position + adjust;
                    int seedValue = stateSeed;
                    Object appended;
                    try {
                        // Arguments are (state, seed, stateSeed, builder). The returned object is
                        // cast to StringBuilder and receives state.current, the character the
                        // helper left in the state.
                        Object[] decorateArgs = new Object[4];
                        decorateArgs[3] = builder;
                        decorateArgs[2] = seedValue;
                        decorateArgs[1] = seed;
                        decorateArgs[0] = state;
                        Map decorateCache = ReflectionCache.cache;
                        Object decorateMethod = decorateCache.get(decorateKey);
                        if (decorateMethod == null) {
                            int classIndex = TextUtils.getCapsMode("", 0, 0) + 2535;
                            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                            decorateMethod = ((Class) ReflectionCache.loadClass(classIndex,
                                    (char) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 10578),
                                    TextUtils.lastIndexOf("", '0', 0) + 20))
                                    .getMethod("", Object.class, intType, intType, Object.class);
                            decorateCache.put(decorateKey, decorateMethod);
                        }
                        appended = ((Method) decorateMethod).invoke(null, decorateArgs);
                    } catch (Throwable thrown) {
                        error = thrown;
                        break l1;
                    }
                    ((StringBuilder) appended).append(state.current);
                    // previous now holds the first character and seeds the recurrence in the loop.
                    state.previous = state.current;
                    // A transformed copy of byteTable is built only to test it for null. The loop
                    // below reads byteTable directly and applies the XOR itself for each entry.
                    byte[] rawTable = byteTable;
                    if (rawTable != null) {
                        int tableLength = rawTable.length;
                        byte[] decoded = new byte[tableLength];
                        for (int index = 0; index < tableLength; index++) {
                            decoded[index] = (byte) (int) (rawTable[index] ^ 0xfdcebb714ee0016eL);
                        }
                        rawTable = decoded;
                    }
                    int useBytes;
                    if (rawTable != null) {
                        branchCounter = (branchState + 103) % 128;
                        useBytes = 1;
                    } else {
                        useBytes = 0;
                    }
                    // count starts at 1 because one character is already in the builder, so the
                    // loop appends length - 1 more. For example, a length of 3 runs with count 1
                    // and 2 and yields three characters in total.
                    state.count = 1;
                    while (state.count < length) {
                        if (useBytes != 0) {
                            // The table is walked backwards from state.position, decrementing
                            // after each read. Each character is previous + ((entry + shift) XOR
                            // mask), truncated to a 16-bit char. For example, previous 100, entry
                            // 5, shift 0 and mask 0 give 105.
                            byte value = (byte) (int) (byteTable[state.position--] ^ 0xfdcebb714ee0016eL);
                            state.current = (char) (state.previous + ((byte) (value + shift) ^ mask));
                        } else {
                            // Same recurrence over shortTable, with the entry narrowed to short
                            // before shift and mask are applied.
                            short value = (short) (int) (shortTable[state.position--] ^ 0xfdcebb714ee0016eL);
                            state.current = (char) (state.previous + ((short) (value + shift) ^ mask));
                        }
                        builder.append(state.current);
                        state.previous = state.current;
                        state.count++;
                    }
                }
                // The finished string is delivered through out[0] rather than a return value.
                // Every caller reads out[0] and interns it.
                String result = builder.toString();
                int branch = branchState + 15;
                branchCounter = branch % 128;
                if (branch % 2 == 0) {
                    int trap = 44 / 0;
                    out[0] = result;
                    return;
                }
                out[0] = result;
                return;
            }
            // Reflective invocations wrap a thrown exception in InvocationTargetException.
            // Rethrowing getCause surfaces the original failure, and the wrapper itself is thrown
            // only when it has no cause.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable undeclared) {
            // rethrow lets checked throwables escape a method that declares none, without wrapping
            // them.
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds a string of count * 3 + 1 characters. The first character is 104 - base. Each further
     * character subtracts keyBytesA at an index that starts at start + 5 and rises by one per
     * character. With count 0, which several callers in initializeFileSystem pass, the string is
     * one character fixed by base and keyBytesA is never read.
     */
    private static void decodeAppletName(short base, byte start, int count, Object[] out) {
        int index = start + 4;
        byte[] key = keyBytesA;
        int value = 104 - base;
        int last = count * 3;
        byte[] chars = new byte[last + 1];
        int position = -1;
        // With a null key, the first value becomes index - last instead of being derived from
        // base.
        if (key == null) {
            value = index + -last;
        }
        while (true) {
            index++;
            position++;
            chars[position] = (byte) value;
            if (position == last) {
                // String(bytes, hibyte) with hibyte 0 maps each byte to a char whose high byte is
                // 0, so every character falls in 0..255.
                out[0] = new String(chars, 0);
                return;
            }
            value += -key[index];
        }
    }

    /**
     * Builds a string of count * 2 + 1 characters. The first is 120 - 2 * base, and each further
     * character subtracts keyBytesB[index], with index starting at start * 4 + 4 and rising by one
     * per character.
     */
    private static void decodeMethodName(int base, int count, byte start, Object[] out) {
        int value = 120 - base * 2;
        int index = start * 4 + 4;
        int last = count * 2;
        byte[] key = keyBytesB;
        byte[] chars = new byte[last + 1];
        int position;
        // With a null key, the starting value becomes index - value and index advances once before
        // the loop.
        if (key == null) {
            value = -value + index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            chars[position] = (byte) value;
            if (position == last) {
                out[0] = new String(chars, 0);
                return;
            }
            position++;
            byte next = key[index];
            index++;
            value = -next + value;
        }
    }

    /**
     * Lets any Transport be supplied. The package-private constructor uses it with a
     * DefaultTransport.
     */
    private CommandIdResolver(Transport transport, CtsCipher callback) {
        this.transport = transport;
        this.callback = callback;
    }

    /**
     * Selects the main applet over the transport and wraps the raw response bytes in an ApduResult
     * without checking them. It requires initialized; otherwise it throws SecureElementException
     * with a decoded message. dispatchCall's clear path also calls it first.
     */
    final ApduResult fetchResult() {
        nextStateIndex = (stateIndex + 107) % 128;
        if (initialized) {
            byte[] response = transport.select(appletAid).getBytes();
            ApduResult result = new ApduResult(response);
            int i = stateIndex + 117;
            nextStateIndex = i % 128;
            if (i % 2 == 0) {
                throw null;
            }
            return result;
        }
        // Uninitialized case: builds the decodeString arguments from platform calls and constants
        // and throws the interned result as the message.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int seed = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 507039429;
        int length = -33 - ExpandableListView.getPackedPositionChild(0L);
        byte mask = (byte) (ViewConfiguration.getPressedStateDuration() >> 16);
        short shift = (short) (Color.rgb(0, 0, 0) + 16777216);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        int offset = 254507211 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
        Object[] out = new Object[1];
        decodeString(seed, length, mask, shift, offset, out);
        String message = ((String) out[0]).intern();
        throw new SecureElementException(message);
    }

    /**
     * Returns the flag without side effects on the transport. It only advances nextStateIndex to
     * (stateIndex + 59) % 128.
     */
    final boolean isInitialized() {
        int i = stateIndex + 59;
        nextStateIndex = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        return initialized;
    }

    /**
     * Opens the file-system applet and returns it typed as FileSystemApplet. It requires
     * initialized, so it is usable only after initializeFileSystem has set the flag.
     */
    final FileSystemApplet openFileSystemApplet() {
        int i = stateIndex + 35;
        nextStateIndex = i % 128;
        l1: {
            if (i % 2 == 0) {
                boolean ready = this.initialized;
                int trap = 68 / 0;
                if (!ready) {
                    break l1;
                }
            } else if (!this.initialized) {
                break l1;
            }
            // A new AidValue is created on every call rather than reusing fileSystemAid. The
            // applet returned by openApplet is cast to FileSystemApplet, so for this AID the
            // transport must return that type.
            AidValue aid = transport.createAid(SeosConstants.getSeosFileSystemAppletAid(),
                    (byte) SeosConstants.getSeosFileSystemAppletAid().length);
            FileSystemApplet applet = (FileSystemApplet) transport.openApplet(aid);
            int next = stateIndex + 51;
            nextStateIndex = next % 128;
            if (next % 2 == 0) {
                int trap = 8 / 0;
            }
            return applet;
        }
        // Uninitialized case, with the same message-building pattern as fetchResult and
        // dispatchCall.
        int seed = -507039429 - MotionEvent.axisFromString("");
        int length = Color.alpha(0) - 32;
        byte mask = (byte) TextUtils.getOffsetAfter("", 0);
        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
        short shift = (short) ((currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) - 1);
        float complexToFloat = TypedValue.complexToFloat(0);
        int offset = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 254507210;
        Object[] out = new Object[1];
        decodeString(seed, length, mask, shift, offset, out);
        String message = ((String) out[0]).intern();
        throw new SecureElementException(message);
    }

    // Installs the file system data, opens the secure channel and runs the integrity checks that set the initialized flag.
    final void initializeFileSystem(ConstantBytes key, KeyMaterial keyMaterial) {
        // Runs in a fixed order: write to the file-system applet, open the secure channel, derive
        // the payload, pass check stage 1, write the payload to the main applet, compute
        // initialized, then pass check stages 2 and 3. A failure anywhere throws and leaves the
        // later steps undone. Because the payload write and the flag assignment happen between
        // stages, a failure in stage 2 or 3 can still leave initialized true.
        try {
            // intMethodKey caches a static method taking two ints and returning an Integer index.
            // arrayMethodKey caches a static method taking an Object[] and an int. Every stage
            // uses the pair to pick one element out of a result array.
            Integer arrayMethodKey = 1817752003;
            Integer intMethodKey = 299110162;
            // timeClassName and timeMethodName name a static no-argument method returning Long.
            // Every "now" reading below invokes it, so all three stages measure their windows
            // against one clock.
            int timeClassSeed = (KeyEvent.getMaxKeyCode() >> 16) - 507039396;
            int timeClassLength = (ViewConfiguration.getFadingEdgeLength() >> 16) - 31;
            Integer zero = 0;
            byte timeClassMask = (byte) View.getDefaultSize(0, 0);
            short timeClassShift = (short) View.combineMeasuredStates(0, 0);
            int timeClassOffset = 254507103 - TextUtils.getOffsetBefore("", 0);
            Object[] timeClassOut = new Object[1];
            decodeString(timeClassSeed, timeClassLength, timeClassMask, timeClassShift, timeClassOffset, timeClassOut);
            String timeClassName = ((String) timeClassOut[0]).intern();
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            int timeMethodSeed = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 507039393;
            int timeMethodLength = -38 - (ViewConfiguration.getEdgeSlop() >> 16);
            byte timeMethodMask = (byte) Color.green(0);
            long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
            short timeMethodShift = (short) (-1 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1));
            int timeMethodOffset = 254507124 - (ViewConfiguration.getFadingEdgeLength() >> 16);
            Object[] timeMethodOut = new Object[1];
            decodeString(timeMethodSeed, timeMethodLength, timeMethodMask, timeMethodShift, timeMethodOffset, timeMethodOut);
            String timeMethodName = ((String) timeMethodOut[0]).intern();
            // Step 1: writes the ConstantBytes data to the file-system applet through
            // writeByteBlock, so each block goes to SecureChannel.load. This is the same data that
            // dispatchCall's clear path later sends in the initialize command.
            transport.writeToApplet(fileSystemAid, writeByteBlock, ConstantBytes.getInstance().getData(),
                    (byte) ConstantBytes.getInstance().getData().length);
            Object[] channelArgs = new Object[3];
            AidValue fileSystemAidValue = transport.createAid(SeosConstants.getSeosFileSystemAppletAid(),
                    (byte) SeosConstants.getSeosFileSystemAppletAid().length);
            // Step 2: opens the file-system applet, casts it to SecureChannel and passes the
            // channel, keyMaterial and callback to SecureChannel.dispatch along with a selector
            // pair and the channel's identity hash.
            SecureChannel channel = (SecureChannel) (channelArgs[0] = (SecureChannel) transport.openApplet(fileSystemAidValue));
            channelArgs[1] = keyMaterial;
            channelArgs[2] = callback;
            SecureChannel.dispatch(channelArgs, -630573238, 630573238, System.identityHashCode(channel));
            // Step 3: the payload written later to the main applet is key.getKey applied to the
            // Boolean that KeyMaterial.checkKeys returns for keyMaterial.
            byte[] payload = key.getKey((Boolean) KeyMaterial.checkKeys(new Object[]{keyMaterial}, 1306393338, -1306393337,
                    System.identityHashCode(keyMaterial)));
            // Block l1 collects exceptions raised while reading the first stage's stored timestamp
            // or its clock. Breaking out of l1 ends in a bare RuntimeException at the bottom of
            // the method, so that cause is not propagated.
            l1: {
                byte stampBase;
                byte nameStart;
                byte nameLength;
                long storedStamp;
                Exception error;
                try {
                    int classIndex = 1078 - View.resolveSizeAndState(0, 0, 0);
                    char classKey = (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 1);
                    float minVolume = AudioTrack.getMinVolume();
                    Class holder = (Class) ReflectionCache.loadClass(classIndex, classKey,
                            19 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1));
                    // nameStart -1 and nameLength 0 give decodeAppletName a count of 0, so every
                    // name built with this pair is a single character fixed by its base. Stage 1
                    // uses base 6 for its stamp field.
                    stampBase = (byte) 6;
                    nameStart = (byte) -1;
                    nameLength = (byte) (nameStart + 1);
                    Object[] fieldName = new Object[1];
                    decodeAppletName(stampBase, nameStart, nameLength, fieldName);
                    // A stored value of -1 means no cached result. Any other value is the clock
                    // reading saved when the result was last computed.
                    storedStamp = holder.getField((String) fieldName[0]).getLong(null);
                } catch (Exception thrown) {
                    error = thrown;
                    break l1;
                }
                Class<Integer> intType = int.class;
                Throwable failure;
                l2: {
                    Object[] firstResult;
                    l3: {
                        // Stage 1 reuses the cached result while deadline >= now, that is for 1921
                        // clock units after it was stored. For example, a stamp of 10000 is reused
                        // up to now = 11921 and recomputed at 11922.
                        if (storedStamp != -1L) {
                            long deadline = storedStamp + 1921L;
                            long now;
                            try {
                                now = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
                                        .invoke(null, null)).longValue();
                            } catch (Exception thrown) {
                                error = thrown;
                                break l1;
                            }
                            if (deadline >= now) {
                                int branch = nextStateIndex + 21;
                                stateIndex = branch % 128;
                                Object cachedResult;
                                if (branch % 2 != 0) {
                                    // Cache hit: reads the stored Object from a static field, gets
                                    // an index from the int helper called with (1172384863, 0),
                                    // then fetches that element through the array helper. The two
                                    // parity branches differ only in how they compute the loader
                                    // arguments.
                                    Class holder = (Class) ReflectionCache.loadClass(Color.rgb(0, 0, 0)
                                            + 16778294, (char) KeyEvent.keyCodeFromString(""),
                                            (ViewConfiguration.getTapTimeout() >> 16) + 19);
                                    byte fieldBase = (byte) (keyBytesA[0] - 1);
                                    Object[] fieldName = new Object[1];
                                    decodeAppletName(fieldBase, nameStart, nameLength, fieldName);
                                    Object stored = holder.getField((String) fieldName[0]).get(null);
                                    try {
                                        Object[] indexArgs = new Object[2];
                                        indexArgs[1] = zero;
                                        indexArgs[0] = 1172384863;
                                        Map cache = ReflectionCache.cache;
                                        Object indexMethod = cache.get(intMethodKey);
                                        if (indexMethod == null) {
                                            int classIndex = 1078 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                                            char classKey = (char) (android.os.Process.myTid() >> 22);
                                            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                            Class indexHolder = (Class) ReflectionCache.loadClass(classIndex, classKey,
                                                    (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1)
                                                    + 19);
                                            byte base = (byte) 3;
                                            byte start = (byte) (base - 4);
                                            Object[] methodName = new Object[1];
                                            decodeAppletName(base, start, (byte) (start + 1), methodName);
                                            indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                                            cache.put(intMethodKey, indexMethod);
                                        }
                                        Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                        index.intValue();
                                        Object[] arrayArgs = new Object[2];
                                        arrayArgs[1] = index;
                                        arrayArgs[0] = stored;
                                        Object arrayMethod = cache.get(arrayMethodKey);
                                        if (arrayMethod == null) {
                                            arrayMethod = ((Class) ReflectionCache.loadClass(View.MeasureSpec.makeMeasureSpec(0,
                                                    0) + 2572,
                                                    (char) (20603 - (ViewConfiguration.getKeyRepeatTimeout() >> 16)),
                                                    View.MeasureSpec.getSize(0) + 18))
                                                    .getMethod("", Object[].class, intType);
                                            cache.put(arrayMethodKey, arrayMethod);
                                        }
                                        cachedResult = ((Method) arrayMethod).invoke(null, arrayArgs);
                                    } catch (Throwable thrown) {
                                        failure = thrown;
                                        break l2;
                                    }
                                } else {
                                    int classIndex = 1078 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
                                    long childPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                                    Class holder = (Class) ReflectionCache.loadClass(classIndex,
                                            (char) (-1 - (childPosition < 0L ? -1
                                            : childPosition == 0L ? 0 : 1)), Color.rgb(0, 0, 0) + 16777235);
                                    byte fieldBase = (byte) (keyBytesA[0] - 1);
                                    Object[] fieldName = new Object[1];
                                    decodeAppletName(fieldBase, nameStart, nameLength, fieldName);
                                    Object stored = holder.getField((String) fieldName[0]).get(null);
                                    try {
                                        Object[] indexArgs = new Object[2];
                                        indexArgs[1] = zero;
                                        indexArgs[0] = 1172384863;
                                        Map cache = ReflectionCache.cache;
                                        Object indexMethod = cache.get(intMethodKey);
                                        if (indexMethod == null) {
                                            float scrollFriction = ViewConfiguration.getScrollFriction();
                                            Class indexHolder = (Class) ReflectionCache.loadClass(1079
                                                    - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                                    (char) (ViewConfiguration.getFadingEdgeLength() >> 16),
                                                    Drawable.resolveOpacity(0, 0) + 19);
                                            byte base = (byte) 3;
                                            byte start = (byte) (base - 4);
                                            Object[] methodName = new Object[1];
                                            decodeAppletName(base, start, (byte) (start + 1), methodName);
                                            indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                                            cache.put(intMethodKey, indexMethod);
                                        }
                                        Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                        index.intValue();
                                        Object[] arrayArgs = new Object[2];
                                        arrayArgs[1] = index;
                                        arrayArgs[0] = stored;
                                        Object arrayMethod = cache.get(arrayMethodKey);
                                        if (arrayMethod == null) {
                                            int arrayClassIndex = TextUtils.lastIndexOf("", '0', 0, 0) + 2573;
                                            char arrayClassKey = (char) (20603 - Color.alpha(0));
                                            long elapsedRealtime = SystemClock.elapsedRealtime();
                                            arrayMethod = ((Class) ReflectionCache.loadClass(arrayClassIndex, arrayClassKey,
                                                    19 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)))
                                                    .getMethod("", Object[].class, intType);
                                            cache.put(arrayMethodKey, arrayMethod);
                                        }
                                        cachedResult = ((Method) arrayMethod).invoke(null, arrayArgs);
                                    } catch (Throwable thrown) {
                                        failure = thrown;
                                        break l2;
                                    }
                                }
                                try {
                                    // The fetched element must itself be an Object[]. A
                                    // ClassCastException here is caught into failure and rethrown
                                    // by the code after block l2.
                                    firstResult = (Object[]) cachedResult;
                                    break l3;
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break l2;
                                }
                            }
                        }
                        // Cache miss or expired stamp: recomputes the result. It obtains a Context
                        // from a static no-argument method on a decoded class, then an int hash of
                        // this resolver from a decoded static method taking Object.
                        int contextClassSeed = -507039396 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                        int contextClassLength = -27 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
                        byte contextClassMask = (byte) (KeyEvent.getMaxKeyCode() >> 16);
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        short contextClassShift = (short) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1);
                        int contextClassOffset = 254507138 - (ViewConfiguration.getTapTimeout() >> 16);
                        Object[] contextClassOut = new Object[1];
                        decodeString(contextClassSeed, contextClassLength, contextClassMask, contextClassShift,
                                contextClassOffset, contextClassOut);
                        Class<?> contextClass = Class.forName(((String) contextClassOut[0]).intern());
                        int contextMethodSeed = (KeyEvent.getMaxKeyCode() >> 16) - 507039394;
                        int contextMethodLength = ExpandableListView.getPackedPositionChild(0L) - 34;
                        byte contextMethodMask = (byte) TextUtils.getTrimmedLength("");
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        short contextMethodShift = (short) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 1);
                        float maxVolume = AudioTrack.getMaxVolume();
                        int contextMethodOffset = 254507164 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
                        Object[] contextMethodOut = new Object[1];
                        decodeString(contextMethodSeed, contextMethodLength, contextMethodMask, contextMethodShift,
                                contextMethodOffset, contextMethodOut);
                        Context context = (Context) contextClass.getMethod(((String) contextMethodOut[0]).intern(), null)
                                .invoke(null, null);
                        // The application Context replaces the returned one when available. A null
                        // Context is still passed to the check method.
                        if (context != null) {
                            nextStateIndex = (stateIndex + 113) % 128;
                            context = context.getApplicationContext();
                        }
                        int hashClassSeed = -507039387 - TextUtils.indexOf("", "", 0, 0);
                        long childPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                        int hashClassLength = -38 - (childPosition < 0L ? -1 : childPosition == 0L ? 0 : 1);
                        byte hashClassMask = (byte) (android.os.Process.myPid() >> 22);
                        float pointLength = PointF.length(0.0F, 0.0F);
                        short hashClassShift = (short) (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1);
                        int hashClassOffset = 254507179 - TextUtils.lastIndexOf("", '0', 0);
                        Object[] hashClassOut = new Object[1];
                        decodeString(hashClassSeed, hashClassLength, hashClassMask, hashClassShift, hashClassOffset,
                                hashClassOut);
                        Class<?> hashClass = Class.forName(((String) hashClassOut[0]).intern());
                        int hashMethodSeed = -507039388 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        int hashMethodLength = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) - 37;
                        byte hashMethodMask = (byte) TextUtils.indexOf("", "");
                        short hashMethodShift = (short) (-1 - TextUtils.indexOf("", '0'));
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        int hashMethodOffset = (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)
                                + 254507194;
                        Object[] hashMethodOut = new Object[1];
                        decodeString(hashMethodSeed, hashMethodLength, hashMethodMask, hashMethodShift, hashMethodOffset,
                                hashMethodOut);
                        int hash = ((Integer) hashClass.getMethod(((String) hashMethodOut[0]).intern(), Object.class)
                                .invoke(null, this)).intValue();
                        l4: {
                            try {
                                // Check arguments are (context, hash, 1172384863). The same
                                // constant is the index-helper argument on the cache-hit path,
                                // which ties both paths to stage 1.
                                Object[] checkArgs = new Object[3];
                                checkArgs[2] = 1172384863;
                                checkArgs[1] = hash;
                                checkArgs[0] = context;
                                Map cache = ReflectionCache.cache;
                                Object checkMethod = cache.get(-200742672);
                                if (checkMethod == null) {
                                    Class checkHolder = (Class) ReflectionCache.loadClass(1078
                                            - ExpandableListView.getPackedPositionGroup(0L),
                                            (char) Gravity.getAbsoluteGravity(0, 0),
                                            (ViewConfiguration.getKeyRepeatDelay() >> 16) + 19);
                                    Object[] methodName = new Object[1];
                                    decodeAppletName((byte) 5, nameStart, nameLength, methodName);
                                    checkMethod = checkHolder.getMethod((String) methodName[0], Context.class, intType, intType);
                                    cache.put(-200742672, checkMethod);
                                }
                                firstResult = (Object[]) ((Method) checkMethod).invoke(null, checkArgs);
                                // With no Context, the fresh result is used for this call but is
                                // not stored, and no new timestamp is written, so the next call
                                // recomputes.
                                if (context == null) {
                                    break l4;
                                }
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break l2;
                            }
                            int classIndex = (ViewConfiguration.getEdgeSlop() >> 16) + 1078;
                            float originLength = PointF.length(0.0F, 0.0F);
                            Class resultHolder = (Class) ReflectionCache.loadClass(classIndex,
                                    (char) (originLength > 0.0F ? 1 : originLength == 0.0F ? 0 : -1),
                                    19 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
                            byte fieldBase = (byte) (keyBytesA[0] - 1);
                            Object[] fieldName = new Object[1];
                            decodeAppletName(fieldBase, nameStart, nameLength, fieldName);
                            // Stores the fresh result, then the current clock value, in static
                            // fields. The stamp is what later marks the stored result as fresh.
                            resultHolder.getField((String) fieldName[0]).set(null, firstResult);
                            long now;
                            try {
                                now = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
                                        .invoke(null, null)).longValue();
                            } catch (Exception thrown) {
                                // A clock failure at this point becomes a RuntimeException without
                                // a cause.
                                throw new RuntimeException();
                            }
                            Long stamp = now;
                            int stampClassIndex = ExpandableListView.getPackedPositionChild(0L) + 1079;
                            float zeroLength = PointF.length(0.0F, 0.0F);
                            Class stampHolder = (Class) ReflectionCache.loadClass(stampClassIndex,
                                    (char) (zeroLength > 0.0F ? 1 : zeroLength == 0.0F ? 0 : -1),
                                    ImageFormat.getBitsPerPixel(0) + 20);
                            Object[] stampName = new Object[1];
                            decodeAppletName(stampBase, nameStart, nameLength, stampName);
                            stampHolder.getField((String) stampName[0]).set(null, stamp);
                            stateIndex = (nextStateIndex + 1) % 128;
                        }
                    }
                    // Each result array holds int[] entries. Element 0 and element 1 must agree at
                    // index 0, or a RuntimeException carrying the actual value stops
                    // initialization before the payload is written.
                    int expected = ((int[]) firstResult[1])[0];
                    int actual = ((int[]) firstResult[0])[0];
                    if (actual != expected) {
                        throw new RuntimeException(String.valueOf(actual));
                    }
                    // The parity of the counter decides which value feeds the int helper. One
                    // branch uses element 1 of firstResult[3] with argument 1; the other uses
                    // element 0 with argument 0. The selected element of firstResult becomes
                    // secondResult.
                    int branch = nextStateIndex + 1;
                    stateIndex = branch % 128;
                    Object secondObject;
                    if (branch % 2 != 0) {
                        int selector = ((int[]) firstResult[3])[1];
                        try {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 1;
                            indexArgs[0] = selector;
                            Map cache = ReflectionCache.cache;
                            Object indexMethod = cache.get(intMethodKey);
                            if (indexMethod == null) {
                                Class indexHolder = (Class) ReflectionCache.loadClass(AndroidCharacter.getMirror('0')
                                        + 1030, (char) (ViewConfiguration.getTapTimeout() >> 16), 19 - Color.red(0));
                                byte base = (byte) 3;
                                byte start = (byte) (base - 4);
                                Object[] methodName = new Object[1];
                                decodeAppletName(base, start, (byte) (start + 1), methodName);
                                indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                                cache.put(intMethodKey, indexMethod);
                            }
                            Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            index.intValue();
                            Object[] arrayArgs = new Object[2];
                            arrayArgs[1] = index;
                            arrayArgs[0] = firstResult;
                            Object arrayMethod = cache.get(arrayMethodKey);
                            if (arrayMethod == null) {
                                arrayMethod = ((Class) ReflectionCache.loadClass(Drawable.resolveOpacity(0, 0)
                                        + 2572, (char) (TextUtils.lastIndexOf("", '0') + 20604),
                                        18 - (ViewConfiguration.getJumpTapTimeout() >> 16)))
                                        .getMethod("", Object[].class, intType);
                                cache.put(arrayMethodKey, arrayMethod);
                            }
                            secondObject = ((Method) arrayMethod).invoke(null, arrayArgs);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break l2;
                        }
                    } else {
                        int selector = ((int[]) firstResult[3])[0];
                        try {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = zero;
                            indexArgs[0] = selector;
                            Map cache = ReflectionCache.cache;
                            Object indexMethod = cache.get(intMethodKey);
                            if (indexMethod == null) {
                                Class indexHolder = (Class) ReflectionCache.loadClass(View.MeasureSpec.getSize(0)
                                        + 1078, (char) (Color.rgb(0, 0, 0) + 16777216),
                                        19 - (android.os.Process.myPid() >> 22));
                                byte base = (byte) 3;
                                byte start = (byte) (base - 4);
                                Object[] methodName = new Object[1];
                                decodeAppletName(base, start, (byte) (start + 1), methodName);
                                indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                                cache.put(intMethodKey, indexMethod);
                            }
                            Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            index.intValue();
                            Object[] arrayArgs = new Object[2];
                            arrayArgs[1] = index;
                            arrayArgs[0] = firstResult;
                            Object arrayMethod = cache.get(arrayMethodKey);
                            if (arrayMethod == null) {
                                arrayMethod = ((Class) ReflectionCache.loadClass(2571
                                        - TextUtils.lastIndexOf("", '0', 0), (char) (Color.alpha(0) + 20603),
                                        18 - Drawable.resolveOpacity(0, 0))).getMethod("", Object[].class, intType);
                                cache.put(arrayMethodKey, arrayMethod);
                            }
                            secondObject = ((Method) arrayMethod).invoke(null, arrayArgs);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break l2;
                        }
                    }
                    Object[] secondResult;
                    try {
                        secondResult = (Object[]) secondObject;
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break l2;
                    }
                    // Step 4: only once stage 1 has passed is the payload from step 3 written to
                    // the main applet through writeShortBlock, so it goes through
                    // BlockCodec.write.
                    transport.writeToApplet(appletAid, writeShortBlock, payload, (byte) payload.length);
                    // initialized depends only on secondResult[3][0], called f below. All of the
                    // arithmetic is on int values and wraps modulo 2^32.
                    int flagSeed = ((int[]) secondResult[3])[0];
                    int square = flagSeed * flagSeed;
                    int scaled = -(1444335108 * flagSeed);
                    // Uses (a ^ b) + ((a & b) << 1) = a + b and -~(-z) - 1 = -z, so sum = f*f -
                    // 1444335108*f - 2029680202*f.
                    int sum = (square ^ scaled) + ((square & scaled) << 1) - ~-(flagSeed * 2029680202) - 1;
                    // Same addition identity, so mixed = sum + 0x122561f1.
                    int mixed = (sum ^ 0x122561f1) + ((0x122561f1 & sum) << 1);
                    int high16 = mixed >> 16;
                    // 0xfffe0001 equals ~0x1fffe, and (x & n) + (x | n) = x + n, so this is
                    // (high16 - 131071) / 65536. The next line adds 1 by the same identity.
                    int quotient16 = ((~0x1fffe & high16) + (high16 | 0xfffe0001)) / 65536;
                    int incremented16 = (quotient16 ^ 1) + ((quotient16 & 1) << 1);
                    int high25 = mixed >> 25;
                    // Likewise, with 0xffffff01 equal to ~0xfe, this is (high25 - 255) / 128.
                    int quotient25 = ((high25 & ~0xfe) + (high25 | 0xffffff01)) / 128;
                    // 2(a | b) - (a ^ b) = a + b on both sides, so negated = -((quotient25 + 1) ^
                    // (mixed + incremented16)).
                    int negated = -(((quotient25 | 1) << 1) - (quotient25 ^ 1) ^ ((mixed | incremented16) << 1) - (incremented16 ^ mixed));
                    // (n & 3) + (n | 3) = n + 3.
                    int masked = (negated & 3) + (negated | 3);
                    int high22 = ((masked >> 22) - 2047) / 1024;
                    // Same identity with 1, so this is high22 + 1.
                    int incremented22 = (high22 ^ 1) + ((high22 & 1) << 1);
                    // (a & 1) + (a | 1) = a + 1, so the divisor is (-(incremented22 + 1) & masked)
                    // * 951, and 2853 is 3 * 951. The flag is the low bit of the integer quotient.
                    initialized = (2853 / ((-((incremented22 & 1) + (incremented22 | 1)) & masked) * 951) & 1) != 0;
                    Object[] thirdResult;
                    // Stage 2 repeats the cache pattern with constant 1380742855 and a stamp field
                    // named from base 5. It reuses a fresh cached result, or recomputes from this
                    // resolver's hash alone, without a Context.
                    l5: {
                        byte checkBase;
                        l6: {
                            l7: {
                                long savedStamp;
                                Exception stampError;
                                try {
                                    Class stampHolder = (Class) ReflectionCache.loadClass((KeyEvent.getMaxKeyCode()
                                            >> 16) + 1078, (char) View.resolveSizeAndState(0, 0, 0),
                                            (ViewConfiguration.getScrollDefaultDelay() >> 16) + 19);
                                    checkBase = (byte) 5;
                                    Object[] stampName = new Object[1];
                                    decodeAppletName(checkBase, nameStart, nameLength, stampName);
                                    savedStamp = stampHolder.getField((String) stampName[0]).getLong(null);
                                    // -1 means nothing is cached, so the result is recomputed.
                                    if (savedStamp == -1L) {
                                        break l6;
                                    }
                                } catch (Exception thrown) {
                                    stampError = thrown;
                                    break l7;
                                }
                                // Freshness test for stage 2. On one counter parity, savedStamp +
                                // 1973 < now forces a recompute, a window similar to stage 1's.
                                int stampBranch = stateIndex + 19;
                                nextStateIndex = stampBranch % 128;
                                int parity = stampBranch % 2;
                                try {
                                    if (parity == 0) {
                                        if ((savedStamp & 0x7b5L) < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
                                                .invoke(null, null)).longValue()) {
                                            break l6;
                                        }
                                    } else if (savedStamp + 1973L < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
                                            .invoke(null, null)).longValue()) {
                                        break l6;
                                    }
                                } catch (Exception thrown) {
                                    stampError = thrown;
                                    break l7;
                                }
                                // Cache hit: the stored Object is read from the field whose
                                // single-character name comes from base 0.
                                Class holder = (Class) ReflectionCache.loadClass(1078
                                        - TextUtils.indexOf("", ""),
                                        (char) (ExpandableListView.getPackedPositionChild(0L) + 1),
                                        19 - TextUtils.indexOf("", "", 0));
                                byte fieldBase = (byte) 0;
                                byte fieldStart = (byte) (fieldBase - 1);
                                Object[] fieldName = new Object[1];
                                decodeAppletName(fieldBase, fieldStart, (byte) (fieldStart + 1), fieldName);
                                Object stored = holder.getField((String) fieldName[0]).get(null);
                                try {
                                    Object[] indexArgs = new Object[2];
                                    indexArgs[1] = zero;
                                    // Index argument 1380742855 pairs this lookup with the stage 2
                                    // check method.
                                    indexArgs[0] = 1380742855;
                                    Map cache = ReflectionCache.cache;
                                    Object indexMethod = cache.get(intMethodKey);
                                    if (indexMethod == null) {
                                        int classIndex = View.MeasureSpec.makeMeasureSpec(0, 0) + 1078;
                                        float pointLength = PointF.length(0.0F, 0.0F);
                                        Class indexHolder = (Class) ReflectionCache.loadClass(classIndex,
                                                (char) (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1),
                                                TextUtils.lastIndexOf("", '0') + 20);
                                        byte base = (byte) 3;
                                        byte start = (byte) (base - 4);
                                        Object[] methodName = new Object[1];
                                        decodeAppletName(base, start, (byte) (start + 1), methodName);
                                        indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                                        cache.put(intMethodKey, indexMethod);
                                    }
                                    Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                    index.intValue();
                                    Object[] arrayArgs = new Object[2];
                                    arrayArgs[1] = index;
                                    arrayArgs[0] = stored;
                                    Object arrayMethod = cache.get(arrayMethodKey);
                                    if (arrayMethod == null) {
                                        arrayMethod = ((Class) ReflectionCache.loadClass(TextUtils.indexOf("",
                                                "", 0) + 2572, (char) (TextUtils.indexOf("", "", 0) + 20603),
                                                MotionEvent.axisFromString("") + 19)).getMethod("", Object[].class, intType);
                                        cache.put(arrayMethodKey, arrayMethod);
                                    }
                                    thirdResult = (Object[]) ((Method) arrayMethod).invoke(null, arrayArgs);
                                    break l5;
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break l2;
                                }
                            }
                            // Exceptions while reading the stage 2 stamp or clock end here as a
                            // RuntimeException without a cause.
                            throw new RuntimeException();
                        }
                        long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        int hashClassSeed = (actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1)
                                - 507039388;
                        int hashClassLength = TextUtils.indexOf("", '0', 0, 0) - 36;
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        byte hashClassMask = (byte) (1 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
                        short hashClassShift = (short) ExpandableListView.getPackedPositionGroup(0L);
                        int hashClassOffset = KeyEvent.normalizeMetaState(0) + 254507180;
                        Object[] hashClassOut = new Object[1];
                        decodeString(hashClassSeed, hashClassLength, hashClassMask, hashClassShift, hashClassOffset,
                                hashClassOut);
                        Class<?> hashClass = Class.forName(((String) hashClassOut[0]).intern());
                        int hashMethodSeed = -507039388 - Color.argb(0, 0, 0, 0);
                        int hashMethodLength = -37 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                        byte hashMethodMask = (byte) Color.green(0);
                        short hashMethodShift = (short) (TextUtils.lastIndexOf("", '0', 0, 0) + 1);
                        int hashMethodOffset = (ViewConfiguration.getScrollDefaultDelay() >> 16) + 254507195;
                        Object[] hashMethodOut = new Object[1];
                        decodeString(hashMethodSeed, hashMethodLength, hashMethodMask, hashMethodShift, hashMethodOffset,
                                hashMethodOut);
                        int hash = ((Integer) hashClass.getMethod(((String) hashMethodOut[0]).intern(), Object.class)
                                .invoke(null, this)).intValue();
                        try {
                            Object[] checkArgs = new Object[2];
                            // Stage 2 check arguments are (hash, 1380742855), with no Context
                            // argument.
                            checkArgs[1] = 1380742855;
                            checkArgs[0] = hash;
                            Map cache = ReflectionCache.cache;
                            Object checkMethod = cache.get(-588393519);
                            if (checkMethod == null) {
                                Class checkHolder = (Class) ReflectionCache.loadClass(1078
                                        - (ViewConfiguration.getKeyRepeatDelay() >> 16),
                                        (char) ((byte) KeyEvent.getModifierMetaStateMask() + 1),
                                        KeyEvent.normalizeMetaState(0) + 19);
                                // The method name uses keyBytesA.length as base and start = base -
                                // 5, which gives a count of keyBytesA.length - 4, so unlike the
                                // one-character names this one reads keyBytesA.
                                byte base = (byte) keyBytesA.length;
                                byte start = (byte) (base - 5);
                                Object[] methodName = new Object[1];
                                decodeAppletName(base, start, (byte) (start + 1), methodName);
                                checkMethod = checkHolder.getMethod((String) methodName[0], intType, intType);
                                cache.put(-588393519, checkMethod);
                            }
                            thirdResult = (Object[]) ((Method) checkMethod).invoke(null, checkArgs);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break l2;
                        }
                        int classIndex = (android.os.Process.myPid() >> 22) + 1078;
                        char classKey = (char) (-1 - TextUtils.indexOf("", '0'));
                        float maxVolume = AudioTrack.getMaxVolume();
                        Class resultHolder = (Class) ReflectionCache.loadClass(classIndex, classKey,
                                (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                        byte fieldBase = (byte) 0;
                        byte fieldStart = (byte) (fieldBase - 1);
                        Object[] fieldName = new Object[1];
                        decodeAppletName(fieldBase, fieldStart, (byte) (fieldStart + 1), fieldName);
                        // Stores the fresh result, then the timestamp under the same base-5 name
                        // that was read above.
                        resultHolder.getField((String) fieldName[0]).set(null, thirdResult);
                        long now;
                        try {
                            now = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
                                    .longValue();
                        } catch (Exception thrown) {
                            throw new RuntimeException();
                        }
                        Long stamp = now;
                        Class stampHolder = (Class) ReflectionCache.loadClass(1078
                                - (android.os.Process.myTid() >> 22), (char) TextUtils.getOffsetBefore("", 0),
                                (ViewConfiguration.getDoubleTapTimeout() >> 16) + 19);
                        Object[] stampName = new Object[1];
                        decodeAppletName(checkBase, nameStart, nameLength, stampName);
                        stampHolder.getField((String) stampName[0]).set(null, stamp);
                    }
                    // Stage 2 requires the same element 0 / element 1 agreement. A mismatch throws
                    // and stops the method.
                    int expectedThird = ((int[]) thirdResult[1])[0];
                    if (((int[]) thirdResult[0])[0] != expectedThird) {
                        new ArrayList<>().add((String) thirdResult[2]);
                        throw null;
                    }
                    // Element 0 of thirdResult[3] feeds the int helper. The selected element is
                    // fetched, but its value is not kept.
                    int selector = ((int[]) thirdResult[3])[0];
                    Map cache;
                    try {
                        Object[] indexArgs = new Object[2];
                        indexArgs[1] = zero;
                        indexArgs[0] = selector;
                        cache = ReflectionCache.cache;
                        Object indexMethod = cache.get(intMethodKey);
                        if (indexMethod == null) {
                            int classIndex = (android.os.Process.myTid() >> 22) + 1078;
                            char classKey = (char) (ViewConfiguration.getKeyRepeatTimeout() >> 16);
                            long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                            Class indexHolder = (Class) ReflectionCache.loadClass(classIndex, classKey,
                                    (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 18);
                            byte base = (byte) 3;
                            byte start = (byte) (base - 4);
                            Object[] methodName = new Object[1];
                            decodeAppletName(base, start, (byte) (start + 1), methodName);
                            indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                            cache.put(intMethodKey, indexMethod);
                        }
                        Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        index.intValue();
                        Object[] arrayArgs = new Object[2];
                        arrayArgs[1] = index;
                        arrayArgs[0] = thirdResult;
                        Object arrayMethod = cache.get(arrayMethodKey);
                        if (arrayMethod == null) {
                            int arrayClassIndex = 2572 - ExpandableListView.getPackedPositionType(0L);
                            char arrayClassKey = (char) (TextUtils.indexOf("", "", 0) + 20603);
                            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                            arrayMethod = ((Class) ReflectionCache.loadClass(arrayClassIndex, arrayClassKey,
                                    19 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)))
                                    .getMethod("", Object[].class, intType);
                            cache.put(arrayMethodKey, arrayMethod);
                        }
                        ((Method) arrayMethod).invoke(null, arrayArgs);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break l2;
                    }
                    Object[] fourthResult;
                    // Stage 3 uses constant 1612399259, a window of 2044 units and a
                    // Context-plus-hash check like stage 1. Its stamp field name is derived from
                    // keyBytesA.length.
                    l8: {
                        byte[] keyBytes;
                        l9: {
                            try {
                                long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                Class stampHolder = (Class) ReflectionCache.loadClass(1079
                                        - (actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1),
                                        (char) (TextUtils.lastIndexOf("", '0') + 1),
                                        18 - ImageFormat.getBitsPerPixel(0));
                                keyBytes = keyBytesA;
                                byte base = (byte) keyBytes.length;
                                byte start = (byte) (base - 5);
                                Object[] stampName = new Object[1];
                                decodeAppletName(base, start, (byte) (start + 1), stampName);
                                long savedStamp = stampHolder.getField((String) stampName[0]).getLong(null);
                                // A stamp of -1, or one older than 2044 units (savedStamp + 2044 <
                                // now), sends control to the recompute block after l9.
                                if (savedStamp == -1L) {
                                    break l9;
                                }
                                if (savedStamp + 2044L < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
                                        .invoke(null, null)).longValue()) {
                                    break l9;
                                }
                            } catch (Exception thrown) {
                                // Any failure while reading the stage 3 stamp or clock becomes a
                                // RuntimeException without a cause.
                                throw new RuntimeException();
                            }
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                            Class holder = (Class) ReflectionCache.loadClass((elapsedRealtime < 0L ? -1
                                    : elapsedRealtime == 0L ? 0 : 1) + 1077,
                                    (char) (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
                                    18 - TextUtils.indexOf("", '0', 0, 0));
                            byte base = (byte) 3;
                            byte start = (byte) (base - 4);
                            byte count = (byte) (start + 1);
                            Object[] fieldName = new Object[1];
                            decodeAppletName(base, start, count, fieldName);
                            // Cache hit: the stored Object comes from the base-3 field, the same
                            // field that the recompute path writes below.
                            Object stored = holder.getField((String) fieldName[0]).get(null);
                            try {
                                Object[] indexArgs = new Object[2];
                                indexArgs[1] = zero;
                                indexArgs[0] = 1612399259;
                                Object indexMethod = cache.get(intMethodKey);
                                if (indexMethod == null) {
                                    long uptimeMillis = SystemClock.uptimeMillis();
                                    Class indexHolder = (Class) ReflectionCache.loadClass(1079
                                            - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1),
                                            (char) View.resolveSize(0, 0), (android.os.Process.myPid() >> 22) + 19);
                                    Object[] methodName = new Object[1];
                                    decodeAppletName(base, start, count, methodName);
                                    indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                                    cache.put(intMethodKey, indexMethod);
                                }
                                Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                index.intValue();
                                Object[] arrayArgs = new Object[2];
                                arrayArgs[1] = index;
                                arrayArgs[0] = stored;
                                Object arrayMethod = cache.get(arrayMethodKey);
                                if (arrayMethod == null) {
                                    int arrayClassIndex = Gravity.getAbsoluteGravity(0, 0) + 2572;
                                    long realtime = SystemClock.elapsedRealtime();
                                    arrayMethod = ((Class) ReflectionCache.loadClass(arrayClassIndex,
                                            (char) (20604
                                            - (realtime < 0L ? -1 : realtime == 0L ? 0 : 1)),
                                            TextUtils.indexOf("", "", 0) + 18)).getMethod("", Object[].class, intType);
                                    cache.put(arrayMethodKey, arrayMethod);
                                }
                                fourthResult = (Object[]) ((Method) arrayMethod).invoke(null, arrayArgs);
                                break l8;
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break l2;
                            }
                        }
                        // Recompute path: obtains a fresh Context and a hash of this resolver in
                        // the same way as stage 1.
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        int contextClassSeed = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 507039397;
                        int contextClassLength = Gravity.getAbsoluteGravity(0, 0) - 27;
                        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                        byte contextClassMask = (byte) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1);
                        short contextClassShift = (short) (ViewConfiguration.getLongPressTimeout() >> 16);
                        int contextClassOffset = TextUtils.indexOf("", '0', 0, 0) + 254507139;
                        Object[] contextClassOut = new Object[1];
                        decodeString(contextClassSeed, contextClassLength, contextClassMask, contextClassShift,
                                contextClassOffset, contextClassOut);
                        Class<?> contextClass = Class.forName(((String) contextClassOut[0]).intern());
                        int contextMethodSeed = -507039395 - TextUtils.indexOf("", '0');
                        int contextMethodLength = -36 - TextUtils.lastIndexOf("", '0', 0);
                        byte contextMethodMask = (byte) View.combineMeasuredStates(0, 0);
                        short contextMethodShift = (short) Drawable.resolveOpacity(0, 0);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        int contextMethodOffset = 254507164 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
                        Object[] contextMethodOut = new Object[1];
                        decodeString(contextMethodSeed, contextMethodLength, contextMethodMask, contextMethodShift,
                                contextMethodOffset, contextMethodOut);
                        Context context = (Context) contextClass.getMethod(((String) contextMethodOut[0]).intern(), null)
                                .invoke(null, null);
                        if (context != null) {
                            context = context.getApplicationContext();
                        }
                        int hashClassSeed = (android.os.Process.myTid() >> 22) - 507039387;
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        int hashClassLength = -36 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
                        long childPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                        byte hashClassMask = (byte) ((childPosition < 0L ? -1 : childPosition == 0L ? 0 : 1)
                                + 1);
                        short hashClassShift = (short) (-1 - ExpandableListView.getPackedPositionChild(0L));
                        long cpuTime = android.os.Process.getElapsedCpuTime();
                        int hashClassOffset = (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1) + 254507179;
                        Object[] hashClassOut = new Object[1];
                        decodeString(hashClassSeed, hashClassLength, hashClassMask, hashClassShift, hashClassOffset,
                                hashClassOut);
                        Class<?> hashClass = Class.forName(((String) hashClassOut[0]).intern());
                        int hashMethodSeed = -507039388 - Gravity.getAbsoluteGravity(0, 0);
                        int hashMethodLength = KeyEvent.normalizeMetaState(0) - 37;
                        byte hashMethodMask = (byte) (TextUtils.indexOf("", '0') + 1);
                        short hashMethodShift = (short) (ViewConfiguration.getFadingEdgeLength() >> 16);
                        int hashMethodOffset = View.MeasureSpec.makeMeasureSpec(0, 0) + 254507195;
                        Object[] hashMethodOut = new Object[1];
                        decodeString(hashMethodSeed, hashMethodLength, hashMethodMask, hashMethodShift, hashMethodOffset,
                                hashMethodOut);
                        int hash = ((Integer) hashClass.getMethod(((String) hashMethodOut[0]).intern(), Object.class)
                                .invoke(null, this)).intValue();
                        try {
                            Object[] checkArgs = new Object[3];
                            // Check arguments are (context, hash, 1612399259), cached under key
                            // 1850241326.
                            checkArgs[2] = 1612399259;
                            checkArgs[1] = hash;
                            checkArgs[0] = context;
                            Object checkMethod = cache.get(1850241326);
                            if (checkMethod == null) {
                                int classIndex = (ViewConfiguration.getFadingEdgeLength() >> 16) + 1078;
                                float maxVolume = AudioTrack.getMaxVolume();
                                Class checkHolder = (Class) ReflectionCache.loadClass(classIndex,
                                        (char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)),
                                        19 - Color.green(0));
                                byte base = (byte) 3;
                                byte start = (byte) (base - 4);
                                Object[] methodName = new Object[1];
                                decodeAppletName(base, start, (byte) (start + 1), methodName);
                                checkMethod = checkHolder.getMethod((String) methodName[0], Context.class, intType, intType);
                                cache.put(1850241326, checkMethod);
                            }
                            fourthResult = (Object[]) ((Method) checkMethod).invoke(null, checkArgs);
                            // Without a Context, the fresh stage 3 result is used but neither it
                            // nor a timestamp is stored.
                            if (context == null) {
                                break l8;
                            }
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break l2;
                        }
                        int classIndex = TextUtils.lastIndexOf("", '0', 0) + 1079;
                        char classKey = (char) Gravity.getAbsoluteGravity(0, 0);
                        float pointLength = PointF.length(0.0F, 0.0F);
                        Class resultHolder = (Class) ReflectionCache.loadClass(classIndex, classKey,
                                19 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1));
                        byte base = (byte) 3;
                        byte start = (byte) (base - 4);
                        Object[] fieldName = new Object[1];
                        decodeAppletName(base, start, (byte) (start + 1), fieldName);
                        // Stores the result in the base-3 field, then the timestamp under the
                        // keyBytesA.length-based name.
                        resultHolder.getField((String) fieldName[0]).set(null, fourthResult);
                        long now;
                        try {
                            now = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
                                    .longValue();
                        } catch (Exception thrown) {
                            throw new RuntimeException();
                        }
                        Long stamp = now;
                        int stampClassIndex = 1078 - KeyEvent.keyCodeFromString("");
                        char stampClassKey = (char) (ViewConfiguration.getWindowTouchSlop() >> 8);
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        Class stampHolder = (Class) ReflectionCache.loadClass(stampClassIndex, stampClassKey,
                                (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 18);
                        byte lengthBase = (byte) keyBytes.length;
                        byte lengthStart = (byte) (lengthBase - 5);
                        Object[] stampName = new Object[1];
                        decodeAppletName(lengthBase, lengthStart, (byte) (lengthStart + 1), stampName);
                        stampHolder.getField((String) stampName[0]).set(null, stamp);
                    }
                    // Same agreement rule as stage 1. A mismatch throws a RuntimeException
                    // carrying the actual value.
                    int expectedFourth = ((int[]) fourthResult[1])[0];
                    int actualFourth = ((int[]) fourthResult[0])[0];
                    if (actualFourth != expectedFourth) {
                        throw new RuntimeException(String.valueOf(actualFourth));
                    }
                    // Final selector lookup. Its result is discarded and the method returns
                    // normally, leaving initialized as computed after stage 1.
                    int finalSelector = ((int[]) fourthResult[3])[0];
                    try {
                        Object[] indexArgs = new Object[2];
                        indexArgs[1] = zero;
                        indexArgs[0] = finalSelector;
                        Object indexMethod = cache.get(intMethodKey);
                        if (indexMethod == null) {
                            Class indexHolder = (Class) ReflectionCache.loadClass((ViewConfiguration.getDoubleTapTimeout()
                                    >> 16) + 1078, (char) (-1 - ExpandableListView.getPackedPositionChild(0L)),
                                    TextUtils.indexOf("", '0', 0, 0) + 20);
                            byte base = (byte) 3;
                            byte start = (byte) (base - 4);
                            Object[] methodName = new Object[1];
                            decodeAppletName(base, start, (byte) (start + 1), methodName);
                            indexMethod = indexHolder.getMethod((String) methodName[0], intType, intType);
                            cache.put(intMethodKey, indexMethod);
                        }
                        Integer index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        index.intValue();
                        Object[] arrayArgs = new Object[2];
                        arrayArgs[1] = index;
                        arrayArgs[0] = fourthResult;
                        Object arrayMethod = cache.get(arrayMethodKey);
                        if (arrayMethod == null) {
                            int arrayClassIndex = (byte) KeyEvent.getModifierMetaStateMask() + 2573;
                            long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                            arrayMethod = ((Class) ReflectionCache.loadClass(arrayClassIndex,
                                    (char) ((actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1)
                                    + 20602), TextUtils.getOffsetBefore("", 0) + 18)).getMethod("", Object[].class, intType);
                            cache.put(arrayMethodKey, arrayMethod);
                        }
                        ((Method) arrayMethod).invoke(null, arrayArgs);
                        return;
                    } catch (Throwable thrown) {
                        failure = thrown;
                    }
                }
                // As in decodeString, unwraps reflective wrappers so that callers see the original
                // exception.
                Throwable cause = failure.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw failure;
            }
            // Reached only when reading the first stage's stamp or clock fails inside block l1.
            throw new RuntimeException();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Forwards the mode byte to the transport unchanged, advancing nextStateIndex to (stateIndex +
     * 51) % 128. No initialized check is made, so the mode can be set before initialization.
     */
    final void setMode(byte mode) {
        int i = stateIndex + 51;
        nextStateIndex = i % 128;
        if (i % 2 == 0) {
            transport.setMode(mode);
            int trap = 19 / 0;
            return;
        }
        transport.setMode(mode);
    }

    /**
     * The selector and check sum to 0, so dispatchCall takes the clear path: select, clear,
     * re-initialize from ConstantBytes, then reset. It throws SecureElementException if the
     * resolver is not initialized.
     */
    final void clearFileSystem() {
        dispatchCall(new Object[]{this}, 1105673033, -1105673033, System.identityHashCode(this));
    }

    /**
     * Resets the transport with no initialized check and updates both counters around the call.
     */
    final void reset() {
        stateIndex = (nextStateIndex + 69) % 128;
        transport.reset();
        nextStateIndex = (stateIndex + 59) % 128;
    }

    /**
     * args must be {resolver, command}. It is reached only from dispatchCall when selector + check
     * equals 1.
     */
    private static Object executeCommand(Object[] args) {
        CommandIdResolver resolver = (CommandIdResolver) args[0];
        ApduCommand command = (ApduCommand) args[1];
        int i = stateIndex + 99;
        nextStateIndex = i % 128;
        if (i % 2 == 0) {
            boolean ready = resolver.initialized;
            throw null;
        }
        // Serializes the command, wraps the bytes in CommandBytes for Transport.transmit and wraps
        // the raw response in an ApduResult. No status word is checked here, so callers must
        // inspect the result themselves.
        if (resolver.initialized) {
            Transport channel = resolver.transport;
            byte[] bytes = command.toBytes();
            byte[] response = channel.transmit(new CommandBytes(bytes)).getBytes();
            ApduResult result = new ApduResult(response);
            stateIndex = (nextStateIndex + 87) % 128;
            return result;
        }
        // Uninitialized case: throws SecureElementException with a decoded, interned message.
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        int seed = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) - 507039428;
        int length = -32 - TextUtils.indexOf("", "", 0);
        byte mask = (byte) (-1 - TextUtils.lastIndexOf("", '0'));
        short shift = (short) (-1 - TextUtils.lastIndexOf("", '0'));
        int offset = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 254507210;
        Object[] out = new Object[1];
        decodeString(seed, length, mask, shift, offset, out);
        String message = ((String) out[0]).intern();
        throw new SecureElementException(message);
    }

    /**
     * Selector -1923823047 plus check 1923823048 equals 1, so dispatchCall sends this command
     * through executeCommand. The identity hash passed as the last argument does not affect the
     * routing.
     */
    final ApduResult transmit(ApduCommand command) {
        return (ApduResult) dispatchCall(new Object[]{this, command}, -1923823047, 1923823048, System.identityHashCode(this));
    }

    /**
     * Generic rethrow: the unchecked cast to T is erased at runtime, so any Throwable, checked or
     * not, propagates unchanged. The RuntimeException return type lets callers write throw
     * rethrow(x), and that return never actually happens.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
