/*
 * Turns Seos commands received from the endpoint as JSON into acknowledgement requests.
 * parseRequest deserializes a SeosCommand and, for POLL, waits and acknowledges; otherwise it runs
 * the command's APDUs through the SeosSessionManager as one offline batch and returns their hex
 * responses. An UNINSTALL command also calls the session manager's uninstall, sets
 * uninstallPending, and may end the request early with an AsyncPendingException; completeSession
 * later reports the finished uninstall to DeviceInfo. Message text and reflective method names are
 * rebuilt at run time from static tables by decodeString and methodName, with resolved Methods
 * kept in ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.seos.CommandBatch;
import com.assaabloy.mobilekeys.api.internal.seos.OfflineScriptResult;
import com.assaabloy.mobilekeys.api.internal.reader.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.endpoint.ApiClient;
import com.assaabloy.mobilekeys.api.internal.endpoint.HttpResponse;
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo;
import com.assaabloy.mobilekeys.api.internal.statistics.IssueStatistics;
import com.assaabloy.mobilekeys.api.internal.statistics.RevokeStatistics;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;
import com.assaabloy.mobilekeys.api.internal.statistics.UpdateStatistics;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.decoder.state.Cursor2;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SeosCommandHandler extends TransactionExecutor {
    /**
     * Byte table that methodName walks to build reflective method names; the static initializer
     * sets it through initMethodNameBytes.
     */
    private static byte[] methodNameBytes = null;
    /**
     * Character table that decodeString reads, starting at its offset argument.
     */
    private static char[] encryptedChars;
    /**
     * Fixed value passed to the mixing method for every character decodeString produces.
     */
    private static long cipherKey;

    /**
     * Set by parseRequest when an UNINSTALL command is handled, whatever the uninstall result, and
     * cleared by completeSession after it notifies DeviceInfo.
     */
    private boolean uninstallPending = false;
    /**
     * keyId and serviceId both feed lookupCommandId; serviceId is also the key under which cleanup
     * stores a timestamp.
     */
    private String keyId;
    private String serviceId;
    private final DeviceInfo deviceInfo;
    private final SeosSessionManager sessionManager;
    private final StatisticsRecorder statisticsRecorder;

    static {
        // Runs once at class load, before decodeString or methodName can read the tables.
        initMethodNameBytes();
        encryptedChars = new char[]{};
        cipherKey = 9019506124410524044L;
    }

    static void initMethodNameBytes() {
        methodNameBytes = new byte[]{};
    }

    protected SeosCommandHandler(String keyId, String serviceId, DeviceInfo deviceInfo, ApiClient client,
            SeosSessionManager sessionManager, MobileKeysCallback callback, StatisticsRecorder statisticsRecorder) {
        super(client, callback);
        this.keyId = keyId;
        this.serviceId = serviceId;
        this.deviceInfo = deviceInfo;
        this.sessionManager = sessionManager;
        this.statisticsRecorder = statisticsRecorder;
    }

    /**
     * Forwards to recordCompletion; args[0] must be the SeosCommandHandler to act on, or the cast
     * there throws ClassCastException.
     */
    public static Object invokeCleanup(Object[] args, int key1, int key2, int hash) {
        return recordCompletion(args);
    }

    private static Object recordCompletion(Object[] args) {
        SeosCommandHandler handler = (SeosCommandHandler) args[0];
        // Stores the current wall-clock time in milliseconds against this handler's service id.
        handler.deviceInfo.writeLongValue(handler.serviceId, System.currentTimeMillis());
        return null;
    }

    private static void pause(long millis) {
        // An interrupt ends the wait early and the caller carries on as if the time had passed; a
        // negative value makes Thread.sleep throw IllegalArgumentException.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            return;
        }
    }

    // Decodes a string from the encrypted character table using reflectively resolved helpers.
    private static void decodeString(int length, int offset, char key, Object[] out) {
        try {
            Cursor2 cursor = new Cursor2();
            // The first pass fills decoded with one long per output character, reading
            // encryptedChars[offset + position]. For example, parseRequest's call with length 22
            // and offset 0 reads the first 22 entries.
            long[] decoded = new long[length];
            cursor.index = 0;
            while (cursor.index < length) {
                int position = cursor.index;
                char encrypted = encryptedChars[offset + position];
                Map cache = ReflectionCache.cache;
                // Each reflective Method is looked up in the shared ReflectionCache under a fixed
                // integer key and resolved only on a miss, so later characters and later calls
                // reuse it.
                Object toLong = cache.get(-1082056856);
                if (toLong == null) {
                    Class decoderClass = (Class) ReflectionCache.resolveClass(1908, (char) 0, 20);
                    Object[] name = new Object[1];
                    methodName((byte) 0, (byte) 0, (byte) 0, name);
                    toLong = decoderClass.getMethod((String) name[0], int.class);
                    cache.put(-1082056856, toLong);
                }
                long value = (Long) ((Method) toLong).invoke(null, (int) encrypted);

                Object mix = cache.get(1116823229);
                if (mix == null) {
                    Class cipherClass = (Class) ReflectionCache.resolveClass(472, (char) 0, 53);
                    mix = cipherClass.getMethod("", long.class, long.class, long.class, int.class);
                    cache.put(1116823229, mix);
                }
                // The mix takes the converted value, the character's position, cipherKey and the
                // caller's key, so one table entry can yield different output at different
                // positions or keys.
                decoded[position] = (Long) ((Method) mix).invoke(null, value, (long) cursor.index, cipherKey,
                        (int) key);

                // Nothing else in the loop changes cursor.index, so the loop ends only because
                // this invoked method advances it.
                Object next = cache.get(-1046026790);
                if (next == null) {
                    Class cursorClass = (Class) ReflectionCache.resolveClass(2027, (char) 59588, 20);
                    Object[] name = new Object[1];
                    methodName((byte) 0, (byte) 0, (byte) 1, name);
                    next = cursorClass.getMethod((String) name[0], Object.class, Object.class);
                    cache.put(-1046026790, next);
                }
                ((Method) next).invoke(null, cursor, cursor);
            }

            // The second pass narrows each long to a char, keeping its low 16 bits, and steps the
            // cursor with the same cached method.
            char[] chars = new char[length];
            cursor.index = 0;
            while (cursor.index < length) {
                chars[cursor.index] = (char) decoded[cursor.index];
                Map cache = ReflectionCache.cache;
                Object next = cache.get(-1046026790);
                if (next == null) {
                    Class cursorClass = (Class) ReflectionCache.resolveClass(2027, (char) 59588, 20);
                    Object[] name = new Object[1];
                    methodName((byte) 0, (byte) 0, (byte) 1, name);
                    next = cursorClass.getMethod((String) name[0], Object.class, Object.class);
                    cache.put(-1046026790, next);
                }
                ((Method) next).invoke(null, cursor, cursor);
            }
            out[0] = new String(chars);
        } catch (Throwable thrown) {
            // Method.invoke wraps failures of the called method in InvocationTargetException, so
            // the cause is rethrown when present; otherwise the reflection failure itself is
            // rethrown.
            Throwable cause = thrown.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(thrown);
        }
    }

    // Builds a reflective method name from the method name byte table.
    private static void methodName(short indexSeed, short lengthSeed, short valueSeed, Object[] out) {
        int index = indexSeed * 3 + 4;
        byte[] source = methodNameBytes;
        int lengthOffset = lengthSeed * 4;
        int value = valueSeed * 3 + 107;
        // Both callers pass lengthSeed 0, which gives a one-byte result with last at 0, so the
        // loop writes value once and returns before reading source.
        byte[] result = new byte[1 - lengthOffset];
        int last = 0 - lengthOffset;
        int position = -1;
        if (source == null) {
            value = value - index;
            index++;
        }
        while (true) {
            position++;
            result[position] = (byte) value;
            if (position == last) {
                // The String(byte[], int hibyte) constructor builds each char from one byte as its
                // low half and hibyte as its high half.
                out[0] = new String(result, 0);
                return;
            }
            byte next = source[index];
            index++;
            value = value - next;
        }
    }

    @Override
    protected final TransactionExecutor.RequestParams parseRequest(String json) {
        try {
            // A parse failure or a missing field surfaces through the catch below.
            SeosCommand command = new Gson().fromJson(json, SeosCommand.class);
            // Progress is reported before any command work, POLL included.
            notifyProgress(ProgressType.fromCommandType(command.getSeosCommandType()));
            String commandId = lookupCommandId(command.getCommandId());
            if (command.getSeosCommandType() == SeosCommandType.POLL) {
                // POLL sends no APDUs: after waiting the server's poll interval it acknowledges OK
                // with an empty response list and skips the session manager and statistics.
                pause(command.getPollIntervalMillis());
                SeosAcknowledgement acknowledgement = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK)
                        .withResponseApdus(Collections.EMPTY_LIST);
                String body = new Gson().toJson(acknowledgement);
                String token = getToken();
                return new TransactionExecutor.RequestParams(body, commandId, token);
            }
            // Each hex APDU is parsed in list order into one batch for a single offline script, so
            // one malformed string stops the whole command before anything runs.
            List<String> snmpApdus = command.getSnmpApdus();
            CommandBatch commandBatch = new CommandBatch();
            for (String apdu : snmpApdus) {
                ApduCommand parsed = ApduCommand.parseHexString(apdu);
                commandBatch.commands.add(parsed);
            }
            OfflineScriptResult scriptResult = sessionManager.executeOfflineScript(commandBatch);
            SeosAcknowledgement acknowledgement = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK);
            List<String> responses = new ArrayList<>();
            Iterator<ApduResult> iterator = scriptResult.responseApdus.iterator();
            while (iterator.hasNext()) {
                responses.add(iterator.next().toHexString());
            }
            SeosAcknowledgement response = acknowledgement.withResponseApdus(responses);
            if (command.getSeosCommandType() == SeosCommandType.UNINSTALL) {
                // Set before the uninstall call, so completeSession reports the uninstall even
                // when the call fails or finishes asynchronously.
                uninstallPending = true;
                // The body given to uninstall is serialized with status OK; a later FAILED status
                // changes only the body returned below.
                String body = new Gson().toJson(response);
                SecureElementConnection.UninstallResult uninstallResult =
                        sessionManager.uninstall(new AsynchronousUninstallParameters(commandId, body));
                if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                    Object[] message = new Object[1];
                    // The pending exception's message is rebuilt from 22 table characters. It
                    // passes through the catch below unchanged and skips statistics.
                    decodeString(22, 0, (char) 0, message);
                    throw new TransactionExecutor.AsyncPendingException(((String) message[0]).intern());
                }
                if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                    // Any result other than OK or ASYNCHRONOUS marks the acknowledgement FAILED,
                    // but it is still sent.
                    response.setCommandStatus(CommandStatus.FAILED);
                }
            }
            // Reached only after the APDUs have run and, for UNINSTALL, after a synchronous
            // uninstall result.
            recordStatistics(command.getSeosCommandType());
            String body = new Gson().toJson(response);
            String token = getToken();
            return new TransactionExecutor.RequestParams(body, commandId, token);
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave this method without being wrapped.
            throw rethrow(thrown);
        }
    }

    protected final String getServiceId() {
        return this.serviceId;
    }

    protected final String getToken() {
        // Read from DeviceInfo on every request, so each acknowledgement carries the token current
        // at that moment.
        return deviceInfo.getToken();
    }

    protected final String getKeyId() {
        return this.keyId;
    }

    private void recordStatistics(SeosCommandType commandType) {
        // ISSUE, REVOKE and UPDATE each record a new statistics object, and UNINSTALL flushes the
        // recorder; any other type records nothing.
        switch (commandType) {
            case ISSUE:
                statisticsRecorder.record(new IssueStatistics());
                return;
            case REVOKE:
                statisticsRecorder.record(new RevokeStatistics());
                return;
            case UPDATE:
                statisticsRecorder.record(new UpdateStatistics());
                return;
            case UNINSTALL:
                statisticsRecorder.flush();
                return;
            default:
                return;
        }
    }

    private String lookupCommandId(String serverCommandId) {
        // The returned id becomes the command id of the request and of the uninstall parameters.
        return StringDecoder.formatWithOptionalSuffix(keyId, serviceId, serverCommandId);
    }

    @Override
    protected final void cleanup() {
        // Passes this handler in an array so recordCompletion can write its timestamp.
        invokeCleanup(new Object[]{this}, -94045521, 94045521, System.identityHashCode(this));
    }

    @Override
    protected final void completeSession() {
        if (uninstallPending) {
            deviceInfo.onUninstallCompleted();
            // Reset after notifying so a later completion on the same handler does not report the
            // uninstall twice.
            uninstallPending = false;
        }
    }

    @Override
    protected abstract HttpResponse openConnection(ApiClient client);

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
