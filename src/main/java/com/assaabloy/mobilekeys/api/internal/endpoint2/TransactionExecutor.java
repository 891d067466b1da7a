/*
 * Runs a server transaction as a chain of HTTP exchanges: a subclass opens the first request, and
 * each response with status 200, 201, 202 or 204 and a non-empty body is turned by the subclass
 * into the next request, sent through the same client. When a response has no body, or any other
 * status arrives, the subclass finishes the session. Then either cleanup runs and a success result
 * is returned, or the status becomes an ApiException. Static fields hold counters and keys shared
 * by every instance, updated on each pass and read by the string decoder that builds error
 * messages. Progress events reach the callback only when it implements the progress interface.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.endpoint.ApiClient;
import com.assaabloy.mobilekeys.api.internal.endpoint.HttpException;
import com.assaabloy.mobilekeys.api.internal.endpoint.HttpResponse;
import com.assaabloy.mobilekeys.api.internal.retry.Outcome;
import com.assaabloy.mobilekeys.api.internal.retry.Startable;
import com.assaabloy.mobilekeys.api.internal.retry.TransactionResult;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import com.stringcipher.runtime.CipherState;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Executor for running synchronous execution of a transaction.
 */
public abstract class TransactionExecutor implements Startable {

    /**
     * Byte source that decodeChunk sums over to build reflective method names; initDataBytes sets
     * it to an empty array.
     */
    private static byte[] dataBytes = null;
    /**
     * Only its low two bits are read, to pick the decodeChunk layer when the advance helper is
     * first resolved.
     */
    private static int dataSeed;
    /**
     * Counters kept in the range 0 to 127 by the modulo steps in decryptString, notifyProgress and
     * execute.
     */
    private static int cursorA;
    private static int cursorB;
    private static int flowState;
    private static int flowStep;
    /**
     * xorKey, salt and longKey are each XORed with the same 64-bit constant and folded into every
     * character decryptString produces.
     */
    private static char xorKey;
    private static int salt;
    private static long longKey;

    /**
     * Used for the subclass's first request and for every follow-up request built from a response
     * body.
     */
    private final ApiClient client;

    /**
     * Handed to every TransactionResult, success or failure, and also the target of progress
     * events.
     */
    private final MobileKeysCallback callback;

    static {
        dataSeed = 0;
        // initDataBytes sets dataSeed to 53, replacing the zero assigned just before; 53 & 3 is 1,
        // so the advance lookup later uses layer 1 and stack 0.
        initDataBytes();
        cursorA = 0;
        cursorB = 1;
        flowState = 0;
        flowStep = 1;
        xorKey = '\ue119';
        salt = 1218131483;
        longKey = -6887075729790607079L;
    }

    /**
     * Package-private, so only subclasses in this package can create executors.
     */
    TransactionExecutor(ApiClient client, MobileKeysCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    static void initDataBytes() {
        dataBytes = new byte[]{};
        dataSeed = 53;
    }

    // Decodes an obfuscated string and stores the result in out[0].
    private static void decryptString(String seedText, String keyText, int shift, char mask, String cipherText, Object[] out) {
        // Copies the key and seed characters into working buffers that form the cipher state, then
        // walks the cipher text one character at a time. For each position it calls four static
        // helpers found by reflection, and the output is the helper-updated state character XORed
        // with the cipher character and three derived keys. The finished string goes to out[0],
        // and any failure is rethrown unchecked.
        try {
            Integer swapMethodKey = -201115866;
            Integer advanceMethodKey = -1527941699;
            Integer secondIndexMethodKey = -1684721868;
            Integer firstIndexMethodKey = 386230242;
            Object cipherSource;
            if (cipherText != null) {
                cipherSource = cipherText.toCharArray();
                cursorA = (cursorB + 13) % 128;
            } else {
                cipherSource = cipherText;
            }
            char[] cipherChars = (char[]) cipherSource;
            Object keySource;
            if (keyText != null) {
                int step = cursorA + 111;
                cursorB = step % 128;
                if (step % 2 == 0) {
                    keyText.toCharArray();
                    throw null;
                }
                keySource = keyText.toCharArray();
            } else {
                keySource = keyText;
            }
            char[] keyChars = (char[]) keySource;
            char[] seedChars = (char[]) (seedText != null ? seedText.toCharArray() : seedText);
            CipherState state = new CipherState();
            // keyBuffer and seedBuffer are rewritten while the loop runs, so each output character
            // depends on all earlier ones.
            int keyLength = keyChars.length;
            char[] keyBuffer = new char[keyLength];
            int seedLength = seedChars.length;
            char[] seedBuffer = new char[seedLength];
            System.arraycopy(keyChars, 0, keyBuffer, 0, keyLength);
            System.arraycopy(seedChars, 0, seedBuffer, 0, seedLength);
            // The mask and shift arguments alter the state before the first character, so the same
            // texts decode differently for different arguments.
            keyBuffer[0] ^= mask;
            seedBuffer[2] += (char) shift;
            int length = cipherChars.length;
            char[] result = new char[length];
            state.index = 0;
            // state.index is both the output position and helper input; it advances only after
            // result[index] is written.
            while (state.index < length) {
                cursorA = (cursorB + 51) % 128;
                try {
                    Object[] firstIndexArgs = {state};
                    // Each helper is resolved once per integer key and then reused from the shared
                    // cache, so later calls skip the class loading path.
                    Map cache = ReflectionCache.methodCache;
                    Object firstIndexMethod = cache.get(firstIndexMethodKey);
                    if (firstIndexMethod == null) {
                        // The class id, mask and count passed to loadClass are computed from
                        // platform calls at run time rather than written as literals.
                        int classId = TextUtils.indexOf("", "", 0) + 2126;
                        float minVolume = AudioTrack.getMinVolume();
                        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                        Class holder = (Class) ReflectionCache.loadClass(classId,
                                (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 19);
                        byte layer = (byte) 0;
                        byte stack = (byte) layer;
                        Object[] name = new Object[1];
                        decodeChunk(layer, stack, (byte) stack, name);
                        // This helper takes the state object alone and returns an int used as an
                        // index into seedBuffer.
                        firstIndexMethod = holder.getMethod((String) name[0], Object.class);
                        cache.put(firstIndexMethodKey, firstIndexMethod);
                    }
                    int firstIndex = (Integer) ((Method) firstIndexMethod).invoke(null, firstIndexArgs);
                    Object[] secondIndexArgs = {state};
                    Object secondIndexMethod = cache.get(secondIndexMethodKey);
                    if (secondIndexMethod == null) {
                        secondIndexMethod = ((Class) ReflectionCache.loadClass(MotionEvent.axisFromString("")
                                + 974, (char) (36902 - (ViewConfiguration.getPressedStateDuration() >> 16)),
                                ExpandableListView.getPackedPositionChild(0L) + 17)).getMethod("", Object.class);
                        cache.put(secondIndexMethodKey, secondIndexMethod);
                    }
                    int secondIndex = (Integer) ((Method) secondIndexMethod).invoke(null, secondIndexArgs);
                    // The key character is chosen by index modulo 4; for index 5 it reads
                    // keyBuffer[1]. It is multiplied by 32718.
                    int keyProduct = keyBuffer[state.index % 4] * 32718;
                    char seedChar = seedBuffer[firstIndex];
                    Object[] advanceArgs = new Object[3];
                    advanceArgs[2] = (int) seedChar;
                    advanceArgs[1] = keyProduct;
                    advanceArgs[0] = state;
                    Object advanceMethod = cache.get(advanceMethodKey);
                    Class<Integer> intType = int.class;
                    if (advanceMethod == null) {
                        Class holder = (Class) ReflectionCache.loadClass((ViewConfiguration.getFadingEdgeLength()
                                >> 16) + 1726, (char) (838 - View.combineMeasuredStates(0, 0)),
                                17 - View.MeasureSpec.makeMeasureSpec(0, 0));
                        byte layer = (byte) (dataSeed & 3);
                        byte stack = (byte) (layer - 1);
                        Object[] name = new Object[1];
                        decodeChunk(layer, stack, (byte) stack, name);
                        // The advance helper receives the state, the key product and the seed
                        // character; it returns nothing and works by changing the state.
                        advanceMethod = holder.getMethod((String) name[0], Object.class, intType, intType);
                        cache.put(advanceMethodKey, advanceMethod);
                    }
                    ((Method) advanceMethod).invoke(null, advanceArgs);
                    // The swap helper combines the key character at secondIndex with the seed
                    // character at firstIndex, and its char result replaces
                    // seedBuffer[secondIndex].
                    int swapProduct = keyBuffer[secondIndex] * 32718;
                    char swapChar = seedBuffer[firstIndex];
                    Object[] swapArgs = new Object[2];
                    swapArgs[1] = (int) swapChar;
                    swapArgs[0] = swapProduct;
                    Object swapMethod = cache.get(swapMethodKey);
                    if (swapMethod == null) {
                        int classId = View.MeasureSpec.makeMeasureSpec(0, 0) + 905;
                        char classMask = (char) (25708 - ExpandableListView.getPackedPositionType(0L));
                        long uptimeMillis = SystemClock.uptimeMillis();
                        swapMethod = ((Class) ReflectionCache.loadClass(classId, classMask,
                                (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 16)).getMethod("", intType, intType);
                        cache.put(swapMethodKey, swapMethod);
                    }
                    char swapped = (Character) ((Method) swapMethod).invoke(null, swapArgs);
                    seedBuffer[secondIndex] = swapped;
                    // After the advance call, state.current is both written back into the key
                    // buffer and used as the keystream character.
                    char current = keyBuffer[secondIndex] = state.current;
                    int index = state.index;
                    // The long XOR result is narrowed to char, so only its low 16 bits reach the
                    // output.
                    result[index] = (char) (int) (current ^ cipherChars[index] ^ (longKey ^ 0xa06c311cf09de119L)
                            ^ (int) (salt ^ 0xa06c311cf09de119L)
                            ^ (char) (int) (xorKey ^ 0xa06c311cf09de119L));
                    state.index = index + 1;
                } catch (Throwable failure) {
                    // Reflective calls wrap helper failures in InvocationTargetException;
                    // rethrowing the cause lets callers see the original exception.
                    Throwable cause = failure.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw failure;
                }
            }
            out[0] = new String(result);
        } catch (Throwable thrown) {
            // sneakyThrow lets checked throwables leave a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Builds a short string from dataBytes, used as a reflective method name.
    private static void decodeChunk(short layer, byte stack, int dist, Object[] chunk) {
        // Builds 1 - 3*dist bytes as a running sum: the first byte is layer*4+104, and each later
        // byte adds source[startIndex] with startIndex starting at stack*2+4. With layer, stack
        // and dist all 0, the array has one byte, 104, and no source byte is read.
        int startIndex = stack * 2 + 4;
        int endIndex = layer * 4 + 104;
        byte[] source = dataBytes;
        int span = dist * 3;
        // dist 0 gives one byte and dist -1 gives four.
        byte[] temp = new byte[1 - span];
        int lastIndex = 0 - span;
        int index = 0;
        // With no source array, the first byte becomes lastIndex + startIndex instead of
        // layer*4+104.
        if (source == null) {
            endIndex = lastIndex + startIndex;
            startIndex++;
        }
        while (true) {
            temp[index] = (byte) endIndex;
            int next = index + 1;
            if (index == lastIndex) {
                // The high-byte constructor maps each byte to one char with high byte 0, so
                // negative bytes become chars 128 to 255.
                chunk[0] = new String(temp, 0);
                return;
            }
            endIndex += source[startIndex];
            startIndex++;
            index = next;
        }
    }

    /**
     * Delivers an event only when the callback also implements MobileKeysProgressCallback;
     * otherwise it only advances the static counters.
     */
    final void notifyProgress(ProgressType type) {
        int step = flowState + 47;
        flowStep = step % 128;
        if (step % 2 == 0) {
            boolean isProgressCallback = callback instanceof MobileKeysProgressCallback;
            int trap = 92 / 0;
            if (!isProgressCallback) {
                flowState = (flowStep + 73) % 128;
                return;
            }
        } else if (!(callback instanceof MobileKeysProgressCallback)) {
            flowState = (flowStep + 73) % 128;
            return;
        }
        MobileKeysProgressCallback progressCallback = (MobileKeysProgressCallback) callback;
        // The event is delivered synchronously on the thread that is running the transaction.
        progressCallback.handleMobileKeysTransactionProgress(new ProgressEvent(type));
        flowState = (flowStep + 73) % 128;
    }

    /**
     * Sends the first request; the status and body of its response drive the loop in execute.
     */
    protected abstract HttpResponse openConnection(ApiClient client) throws HttpException, TransactionException;

    /**
     * Called only for a success status with a non-empty body; the returned parameters become the
     * next request.
     */
    protected abstract RequestParams parseRequest(String responseBody) throws TransactionException;

    /**
     * Called once after the exchange loop ends and before the final status check, whether or not
     * that status is a success.
     */
    protected abstract void completeSession() throws TransactionException;

    /**
     * Runs only on the success path, never after an error status or an exception.
     */
    protected abstract void cleanup();

    @Override
    public final Outcome execute() {
        // Example: a 200 response with a body leads to parseRequest and a new request; a later 204
        // with an empty body ends the loop, completeSession runs, the check passes, cleanup runs
        // and a plain result returns. A 404 instead ends the loop and yields an error result.
        try {
            HttpResponse response = openConnection(client);
            while (true) {
                int status = response.statusCode;
                boolean success = status == HttpURLConnection.HTTP_OK;
                if (!success) {
                    int step = (flowStep + 65) % 128;
                    flowState = step;
                    if (status == HttpURLConnection.HTTP_CREATED) {
                        success = true;
                    } else {
                        step += 43;
                        flowStep = step % 128;
                        success = status == HttpURLConnection.HTTP_ACCEPTED
                                || status == HttpURLConnection.HTTP_NO_CONTENT;
                    }
                }
                if (success) {
                    int state = flowState;
                    int step = state + 21;
                    flowStep = step % 128;
                    if (step % 2 == 0) {
                        throw null;
                    }
                    String body = response.body;
                    if (body != null) {
                        state += 33;
                        flowStep = state % 128;
                        if (!body.isEmpty()) {
                            flowState = (flowStep + 111) % 128;
                            // The parsed method and url are passed together with HttpMethod.POST
                            // and the body; the returned response is tested again on the next
                            // pass.
                            RequestParams req = parseRequest(response.body);
                            response = client.performRequestWithContent(req.url, req.method,
                                    ApiClient.HttpMethod.POST, req.body);
                            continue;
                        }
                    }
                    flowStep = (flowState + 95) % 128;
                }

                completeSession();
                status = response.statusCode;
                // A status outside the accepted set becomes an ApiException whose code comes from
                // the status.
                if (status != HttpURLConnection.HTTP_OK) {
                    int step = flowStep + 13;
                    flowState = step % 128;
                    boolean odd = step % 2 != 0;
                    if ((odd ? status != 20015 : status != HttpURLConnection.HTTP_CREATED)
                            && status != HttpURLConnection.HTTP_ACCEPTED
                            && status != HttpURLConnection.HTTP_NO_CONTENT) {
                        InternalErrorCode code = InternalErrorCode.fromStatusCode(response.statusCode);
                        StringBuilder message = new StringBuilder();
                        int prefixShift = -1 - (byte) KeyEvent.getModifierMetaStateMask();
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        char prefixMask = (char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 33457);
                        Object[] prefix = new Object[1];
                        // The message prefix and separator are produced at run time by
                        // decryptString and interned.
                        decryptString("\0\0\0\0", "", prefixShift, prefixMask,
                                "",
                                prefix);
                        // The message has the form prefix, numeric status, separator, then the raw
                        // response body, which may be null.
                        message.append(((String) prefix[0]).intern()).append(response.statusCode);
                        int separatorShift = ViewConfiguration.getMaximumFlingVelocity() >> 16;
                        char separatorMask = (char) (android.os.Process.getThreadPriority(0) + 20 >> 6);
                        Object[] separator = new Object[1];
                        decryptString("\0\0\0\0", "", separatorShift, separatorMask,
                                "", separator);
                        message.append(((String) separator[0]).intern()).append(response.body);

                        return new TransactionResult(
                            callback,
                            new ApiException(code, message.toString()));
                    }
                }

                cleanup();
                return new TransactionResult(callback);
            }

        } catch (HttpException e) {
            // Network failures map to SERVER_COMMUNICATION_FAILED with the original exception as
            // cause; completeSession and cleanup are skipped.
            return new TransactionResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (TransactionException te) {
            // The code is always INTERNAL_ERROR, because that field has a fixed initializer.
            return new TransactionResult(callback, new ApiException(te.errorCode, te));
        }
    }

    /**
     * The generic cast is erased, so the original throwable is thrown unchanged; the
     * RuntimeException return type lets callers write throw sneakyThrow(x) to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Checked exception thrown by the subclass hooks; execute turns it into an error result
     * instead of letting it escape.
     */
    static final class TransactionException extends Exception {

        /**
         * Every instance carries the same code, whatever its message.
         */
        final InternalErrorCode errorCode = InternalErrorCode.INTERNAL_ERROR;

        TransactionException(String message) {
            super(message);
        }
    }

    /** The server's uninstall runs on: the transaction ends before its answer. */
    static final class AsyncPendingException extends RuntimeException {

        /**
         * Unchecked and not caught by execute, so it reaches whoever called execute.
         */
        AsyncPendingException(String message) {
            super(message);
        }
    }

    /**
     * Immutable holder returned by parseRequest, describing the next request to send.
     */
    static final class RequestParams {

        final String body;

        final String method;

        final String url;

        /**
         * Arguments come in the order method, url, body, which differs from the field order;
         * callers must pass them in this order.
         */
        RequestParams(String method, String url, String body) {
            this.body = body;
            this.method = method;
            this.url = url;
        }
    }
}
