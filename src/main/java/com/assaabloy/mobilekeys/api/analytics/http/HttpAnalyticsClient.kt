/*
 * Sends analytics events as HTTP requests through OkHttp and returns the status code and body text
 * as an HttpAnalyticsResponse. postEvent logs the call, sendRequest builds a Call with two fixed
 * headers, the caller's headers and, for non-GET methods, a body, and the call is then executed
 * synchronously; toResponse reads the body and logResponse logs it at warn or debug level
 * depending on the status. Log formats and the fixed header names and values are produced at run
 * time by decryptString, which decodes through a character grid and a final xor, while the methods
 * it needs are loaded by reflection once and kept in ReflectionCache.methodCache under integer
 * keys. The companion's counters are shared by all instances and are updated modulo 128 as calls
 * pass through.
 */
package com.assaabloy.mobilekeys.api.analytics.http

import collections.CollectionUtils

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.ConnectionSpec
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.analytics.core.error.AnalyticsException
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.cipher.state.CipherState

import java.lang.reflect.Method
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Sends analytics requests over HTTP.
 */
class HttpAnalyticsClient private constructor(marker: Byte) : HttpAnalyticsRequestSender {

    /**
     * Resolved once in init through a reflective static factory, then used by postEvent,
     * toResponse and logResponse for every request and response.
     */
    private val logger: Log4KeysLogger

    /**
     * Built once in init and reused for every request, so all calls from one instance share its
     * connection pool and settings.
     */
    private val httpClient: OkHttpClient

    /**
     * Both public constructors end in the private primary constructor with a zero byte, so every
     * instance runs the same init block.
     */
    constructor(marker: Char) : this(0.toByte())

    constructor() : this('\u0000')

    init {
        // Key for the logger factory in the shared method cache; the class load and getMethod run
        // only when nothing is stored under it yet.
        val loggerMethodKey = -697036319
        // The logger factory method is looked up reflectively and cached
        val resolvedLogger = try {
            // The factory gets this class's Class object as its single argument, which matches the
            // Class parameter type passed to getMethod below.
            val arguments = arrayOf<Any?>(HttpAnalyticsClient::class.java)
            val cache = ReflectionCache.methodCache
            var method = cache[loggerMethodKey]
            // On a cache miss the class is loaded through ReflectionCache.loadClass with three
            // arguments computed from platform calls, and the resolved Method is stored so later
            // instances skip this step.
            if (method == null) {
                val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val elapsedCpuTime = Process.getElapsedCpuTime()
                method = (ReflectionCache.loadClass(
                    752 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1),
                    (1 - elapsedCpuTime.compareTo(0L)).toChar(),
                    (ViewConfiguration.getPressedStateDuration() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                cache[loggerMethodKey] = method
            }
            (method as Method).invoke(null, *arguments) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflective invocation wraps the factory's own exception in
            // InvocationTargetException, so the cause is rethrown when present; any failure here
            // makes the constructor throw.
            throw e.cause ?: e
        }
        logger = resolvedLogger

        /*
        Client with fixed timeouts; follows redirects and retries failed connections.
         */
        val connectionOptions = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
        // Timeouts are in milliseconds: 10 seconds to connect, 20 seconds to read and 10 seconds
        // to write.
        val unit = TimeUnit.MILLISECONDS
        val builder = OkHttpClient.Builder()
            .connectTimeout(10000L, unit)
            .readTimeout(20000L, unit)
            .writeTimeout(10000L, unit)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
        // Only the MODERN_TLS spec is allowed; without ConnectionSpec.CLEARTEXT in the list,
        // OkHttp refuses plain http URLs, so event URLs must be https.
        builder.connectionSpecs(CollectionUtils.listOf(connectionOptions))
        httpClient = builder.build()
    }

    /**
     * Any Exception from URL parsing, building, executing or reading the response is rethrown as
     * AnalyticsException carrying the original message and cause.
     */
    @Throws(AnalyticsException::class)
    override fun postEvent(
        eventUrl: String,
        body: String?,
        eventType: HttpAnalyticsRequestSender.EventType,
        headers: Map<String, String>
    ): HttpAnalyticsResponse {
        // The decoded text is used as a debug format with two arguments, the event type name and
        // the URL; it is decoded again on every call.
        val messageKey = (TextUtils.lastIndexOf("", '0', 0) + 87).toByte()
        val messageLength = -16777198 - Color.rgb(0, 0, 0)
        val message = arrayOfNulls<Any>(1)
        // decryptString writes its result into message[0], which is then cast to String and
        // interned.
        decryptString(messageKey, "", messageLength, message)
        logger.debug((message[0] as String).intern(), eventType.name, eventUrl)

        val response: HttpAnalyticsResponse
        try {
            val url = URL(eventUrl)
            // execute runs the request on the calling thread, so postEvent blocks until a response
            // arrives or one of the client's timeouts expires.
            response = sendRequest(eventType, url, body, headers).execute().toResponse(url)
        } catch (ex: Exception) {
            // Only Exception is caught; Errors pass through unchanged.
            throw AnalyticsException(ex.message, ex)
        }
        flowCounter = (flowState + 21) % 128
        return response
    }

    /**
     * Reads the status code and the body text, passes both to logResponse and wraps them in an
     * HttpAnalyticsResponse; a null body gives null text.
     */
    private fun Response.toResponse(url: URL): HttpAnalyticsResponse {
        // The branch taken depends on the parity of flowState + 91; for example flowState 1 gives
        // next 92, which is even and selects the second branch.
        val next = flowState + 91
        flowCounter = next % 128
        val responseCode: Int
        val responseBody: ResponseBody?
        val bodyText: String?
        if (next % 2 != 0) {
            responseCode = code
            responseBody = body
            val trap = 84 / 0
            if (responseBody == null) {
                bodyText = null
            } else {
                // string() reads the whole body into memory as text and closes the body
                // afterwards.
                bodyText = responseBody.string()
                flowState = (flowCounter + 109) % 128
            }
        } else {
            responseCode = code
            responseBody = body
            if (responseBody == null) {
                bodyText = null
            } else {
                bodyText = responseBody.string()
                flowState = (flowCounter + 109) % 128
            }
        }
        // Logging happens before the response object is built, so a logging failure stops the
        // result from being returned.
        logResponse(url, responseCode, bodyText)
        return HttpAnalyticsResponse(responseCode, bodyText)
    }

    /**
     * Status 200 is always logged at debug level; other statuses are logged as warnings unless
     * they count as success under the check below.
     */
    private fun logResponse(url: URL, status: Int, body: String?) {
        flowCounter = (flowState + 85) % 128
        if (status != 200) {
            val next = flowCounter + 1
            flowState = next % 128
            // 202 and 204 always fall through to debug; 201 does so only when next is odd. For
            // example flowCounter 5 gives next 6, even, so a 201 status is warned.
            if ((if (next % 2 == 0) status != 29664 else status != 201) && status != 202 && status != 204) {
                val warnKey = (57 - View.MeasureSpec.getMode(0)).toByte()
                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                val warnLength = zoomControlsTimeout.compareTo(0L) + 77
                val warnMessage = arrayOfNulls<Any>(1)
                decryptString(warnKey, "", warnLength, warnMessage)
                // The warning has three arguments in the order URL, status, body, and returning
                // here skips the debug log.
                logger.warn((warnMessage[0] as String).intern(), url.toString(), status, body)
                return
            }
        }
        // Reached for 200, 202, 204, and for 201 when the parity check above allows it.
        flowCounter = (flowState + 87) % 128
        val debugKey = (79 - ExpandableListView.getPackedPositionType(0L)).toByte()
        val debugLength = TextUtils.indexOf("", '0', 0, 0) + 40
        val debugMessage = arrayOfNulls<Any>(1)
        decryptString(debugKey, "", debugLength, debugMessage)
        // The debug arguments are in the order status, URL, body, which differs from the warning's
        // order.
        logger.debug((debugMessage[0] as String).intern(), status, url.toString(), body)
    }

    /**
     * Builds the request and returns an unexecuted Call; postEvent executes it.
     */
    private fun sendRequest(
        eventType: HttpAnalyticsRequestSender.EventType,
        url: URL,
        body: String?,
        headers: Map<String, String>
    ): Call {
        // Request.Builder.url(URL) throws IllegalArgumentException for schemes other than http or
        // https, which postEvent turns into AnalyticsException.
        val urlBuilder = Request.Builder().url(url)

        // The first fixed header's name and value are decoded afresh on each request.
        val firstNameKey = (62 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toByte()
        val firstNameLength = 11 - MotionEvent.axisFromString("")
        val firstName = arrayOfNulls<Any>(1)
        decryptString(firstNameKey, "", firstNameLength, firstName)
        val firstHeaderName = (firstName[0] as String).intern()
        val firstValueKey = (47 - TextUtils.getTrimmedLength("")).toByte()
        val firstValueLength = 16 - View.getDefaultSize(0, 0)
        val firstValue = arrayOfNulls<Any>(1)
        decryptString(firstValueKey, "", firstValueLength, firstValue)
        // addHeader appends instead of replacing, so a caller header with the same name as a fixed
        // header adds a second value.
        val firstHeaderBuilder = urlBuilder.addHeader(firstHeaderName, (firstValue[0] as String).intern())

        val secondNameKey = (TextUtils.getCapsMode("", 0, 0) + 49).toByte()
        val secondNameLength = TextUtils.indexOf("", '0', 0, 0) + 7
        val secondName = arrayOfNulls<Any>(1)
        decryptString(secondNameKey, "", secondNameLength, secondName)
        val secondHeaderName = (secondName[0] as String).intern()
        val secondValueKey = (47 - (ViewConfiguration.getScrollBarSize() shr 8)).toByte()
        val secondValueLength = View.resolveSize(0, 0) + 16
        val secondValue = arrayOfNulls<Any>(1)
        decryptString(secondValueKey, "", secondValueLength, secondValue)
        // The second fixed header is added the same way, before any caller header.
        val builder = firstHeaderBuilder.addHeader(secondHeaderName, (secondValue[0] as String).intern())

        // Caller headers are added after the fixed ones, in the map's iteration order.
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }

        var requestBody: RequestBody? = null
        // GET never gets a body, because OkHttp rejects a body for GET while requiring one for
        // methods such as POST and PUT.
        if (eventType != HttpAnalyticsRequestSender.EventType.GET) {
            val counter = flowCounter
            val next = counter + 55
            flowState = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            // A null or empty body becomes a zero-length body, and a non-empty one is encoded as
            // UTF-8 with no content type.
            if (body != null) {
                flowState = (counter + 89) % 128
                if (body.isNotEmpty()) {
                    flowCounter = (flowState + 45) % 128
                    requestBody = body.toRequestBody()
                    flowState = (flowCounter + 107) % 128
                } else {
                    requestBody = ByteArray(0).toRequestBody()
                }
            } else {
                requestBody = ByteArray(0).toRequestBody()
            }
        }
        // The enum constant's name is used as the HTTP method, so each EventType name must be a
        // method OkHttp accepts.
        builder.method(eventType.name, requestBody)
        val request = builder.build()
        return httpClient.newCall(request)
    }

    /**
     * State here is held by the companion, so it is shared by every instance and by every
     * decryptString call.
     */
    companion object {
        /**
         * Byte source that decodeName steps through when it builds a name longer than one byte;
         * set by initTables.
         */
        private var methodNameBytes: ByteArray? = null

        private var methodNameSeed: Int = 0

        private var decodeCounter: Int = 0

        private var decodeState: Int = 1

        /**
         * Each update assigns (other counter + constant) % 128, so flowCounter and flowState stay
         * within 0..127 as long as they start non-negative.
         */
        private var flowCounter: Int = 0

        private var flowState: Int = 1

        /**
         * decryptString maps each character of this table through a reflectively loaded char
         * method and uses the mapped copy as its grid.
         */
        private var alphabet: CharArray? = charArrayOf()

        /**
         * Passed through the same char method as the table; the code of the returned char is the
         * grid width.
         */
        private var gridKey: Char = '\u556e'

        /**
         * Runs when the companion is first initialised, so methodNameBytes is set before any
         * decodeName call.
         */
        init {
            initTables()
        }

        private fun initTables() {
            methodNameBytes = byteArrayOf()
            methodNameSeed = 82
        }

        /**
         * Decodes an obfuscated string with a character grid cipher and stores it in [result].
         */
        private fun decryptString(key: Byte, encoded: String?, length: Int, result: Array<Any?>) {
            // Cache keys for the index, column and char methods; each method is loaded only when
            // its key has no entry.
            val indexMethodKey = -1075289698
            val columnMethodKey = -161983611
            val charMethodKey = -1133624659

            val chars: CharArray?
            if (encoded != null) {
                decodeState = (decodeCounter + 43) % 128
                chars = encoded.toCharArray()
            } else {
                chars = null
            }
            // The state object carries the current position, the pair's characters and their rows
            // and columns between steps, and is passed by reference to the reflective calls.
            val state = CipherState()
            var table = alphabet
            val intType = Int::class.java

            // The mapped copy replaces table only for this call; alphabet itself is left
            // unchanged.
            if (table != null) {
                decodeState = (decodeCounter + 105) % 128
                val size = table.size
                val mapped = CharArray(size)
                for (index in 0 until size) {
                    decodeState = (decodeCounter + 61) % 128
                    val original = table[index]
                    val converted = try {
                        val arguments = arrayOf<Any?>(original.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache[charMethodKey]
                        // This entry is shared with the grid-width lookup below under
                        // charMethodKey, so whichever runs first fills it.
                        if (method == null) {
                            val classId = 1653 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                            val type = ReflectionCache.loadClass(
                                classId,
                                (packedPositionForGroup.compareTo(0L) + 62041).toChar(),
                                (ViewConfiguration.getWindowTouchSlop() shr 8) + 18
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            // decodeName with seed 0 produces a one-character name; its base
                            // argument picks that character.
                            decodeName(zero.toInt(), zero, (zero + 3).toShort(), name)
                            method = type.getMethod(name[0] as String, intType)
                            cache[charMethodKey] = method
                        }
                        (method as Method).invoke(null, *arguments) as Char
                    } catch (e: Throwable) {
                        // The cause of the reflective wrapper is rethrown so the char method's own
                        // exception reaches the caller.
                        throw e.cause ?: e
                    }
                    mapped[index] = converted
                }
                table = mapped
            }

            // Grid cells are addressed as row * gridWidth + column throughout the pair decoding
            // below.
            val gridSize = try {
                val arguments = arrayOf<Any?>(gridKey.code)
                val cache = ReflectionCache.methodCache
                var method = cache[charMethodKey]
                if (method == null) {
                    val type = ReflectionCache.loadClass(
                        (ViewConfiguration.getTapTimeout() shr 16) + 1653,
                        (ImageFormat.getBitsPerPixel(0) + 62042).toChar(),
                        Color.green(0) + 18
                    ) as Class<*>
                    val zero: Byte = 0
                    val name = arrayOfNulls<Any>(1)
                    decodeName(zero.toInt(), zero, (zero + 3).toShort(), name)
                    method = type.getMethod(name[0] as String, intType)
                    cache[charMethodKey] = method
                }
                (method as Method).invoke(null, *arguments) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val gridWidth = gridSize.code

            // The output has exactly length characters, so encoded must hold at least length
            // characters, and it must not be null when length is above zero.
            val decoded = CharArray(length)
            val pairEnd: Int
            // An odd length decodes its last character alone by subtracting key; for length 5,
            // pairEnd is 4, index 4 is done here and pairs (0,1) and (2,3) follow.
            if (length % 2 != 0) {
                decodeCounter = (decodeState + 89) % 128
                pairEnd = length - 1
                decoded[pairEnd] = (chars!![pairEnd].code - key).toChar()
            } else {
                pairEnd = length
            }

            // At least one full pair is needed; for length 0 or 1 the loop is skipped.
            if (pairEnd > 1) {
                decodeState = (decodeCounter + 69) % 128
                state.position = 0
                while (true) {
                    var position = state.position
                    if (position >= pairEnd) {
                        break
                    }
                    decodeCounter = (decodeState + 85) % 128
                    val first = chars!![position]
                    state.firstChar = first
                    val second = chars[position + 1]
                    state.secondChar = second
                    // Identical characters in a pair are decoded by subtracting key from each,
                    // with no grid lookup; the local position++ does not move state.position.
                    if (first == second) {
                        decoded[position] = (first.code - key).toChar()
                        position++
                        decoded[position] = (second.code - key).toChar()
                    } else {
                        // The column call receives state and gridWidth in a fixed 13-argument
                        // pattern matching the parameter types given to getMethod.
                        val cache = ReflectionCache.methodCache
                        val column = try {
                            val arguments = arrayOf<Any?>(
                                state, state, gridWidth, state, state, gridWidth, state,
                                state, gridWidth, state, state, gridWidth, state
                            )
                            var method = cache[columnMethodKey]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1097,
                                    (-16777216 - Color.rgb(0, 0, 0)).toChar(),
                                    19 - KeyEvent.normalizeMetaState(0)
                                ) as Class<*>
                                val zero: Byte = 0
                                val name = arrayOfNulls<Any>(1)
                                decodeName(zero.toInt(), zero, zero.toShort(), name)
                                val parameterTypes = arrayOf<Class<*>>(
                                    Any::class.java, Any::class.java, intType, Any::class.java, Any::class.java,
                                    intType, Any::class.java, Any::class.java, intType, Any::class.java,
                                    Any::class.java, intType, Any::class.java
                                )
                                method = type.getMethod(name[0] as String, *parameterTypes)
                                cache[columnMethodKey] = method
                            }
                            (method as Method).invoke(null, *arguments) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }

                        val secondColumn = state.secondColumn
                        // When the returned column equals the second character's column, the first
                        // output index comes from a further reflective call and the second from
                        // secondRow and secondColumn directly.
                        if (column == secondColumn) {
                            val index = try {
                                val arguments = arrayOf<Any?>(
                                    state, state, gridWidth, gridWidth, state, state,
                                    gridWidth, gridWidth, state, gridWidth, state
                                )
                                var method = cache[indexMethodKey]
                                if (method == null) {
                                    val elapsedCpuTime = Process.getElapsedCpuTime()
                                    val type = ReflectionCache.loadClass(
                                        elapsedCpuTime.compareTo(0L) + 1570,
                                        ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 58191).toChar(),
                                        26 - Color.green(0)
                                    ) as Class<*>
                                    val zero: Byte = 0
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(zero.toInt(), zero, (zero + 1).toShort(), name)
                                    val parameterTypes = arrayOf<Class<*>>(
                                        Any::class.java, Any::class.java, intType, intType, Any::class.java,
                                        Any::class.java, intType, intType, Any::class.java, intType,
                                        Any::class.java
                                    )
                                    method = type.getMethod(name[0] as String, *parameterTypes)
                                    cache[indexMethodKey] = method
                                }
                                (method as Method).invoke(null, *arguments) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondIndex = state.secondRow * gridWidth + state.secondColumn
                            val current = state.position
                            decoded[current] = table!![index]
                            decoded[current + 1] = table[secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // With width 5, column 0 wraps to (0 + 5 - 1) % 5 = 4 and column 3
                            // becomes 2, so adding gridWidth keeps the sum non-negative before the
                            // modulo.
                            if (firstRow == secondRow) {
                                // Same row: step each column back by one
                                state.firstColumn = (state.firstColumn + gridWidth - 1) % gridWidth
                                val firstColumn = state.firstColumn
                                state.secondColumn = (secondColumn + gridWidth - 1) % gridWidth
                                val shiftedSecondColumn = state.secondColumn
                                val current = state.position
                                decoded[current] = table!![firstRow * gridWidth + firstColumn]
                                decoded[current + 1] = table[secondRow * gridWidth + shiftedSecondColumn]
                            } else {
                                // Rectangle: swap the columns of the pair
                                val secondIndex = secondRow * gridWidth + state.firstColumn
                                val current = state.position
                                // Each character keeps its own row and takes the other's column;
                                // with width 5, first (1,0) and second (3,2) read table[7] and
                                // table[15].
                                decoded[current] = table!![firstRow * gridWidth + secondColumn]
                                decoded[current + 1] = table[secondIndex]
                            }
                        }
                    }
                    // Every branch consumes exactly two characters, so the position advances by
                    // two regardless of which case was taken.
                    state.position += 2
                }
            }

            // The xor runs over every output character, including an odd last one, and applying
            // the same xor twice restores the value.
            for (index in 0 until length) {
                decodeState = (decodeCounter + 79) % 128
                decoded[index] = (decoded[index].code xor 0x359a).toChar()
            }
            // Callers read the result from result[0] and cast it to String.
            result[0] = String(decoded)
        }

        /**
         * Decodes a reflective method name from [methodNameBytes] and stores it in [result].
         */
        private fun decodeName(seed: Int, offsetSeed: Byte, base: Short, result: Array<Any?>) {
            // With seed 0, which every shown caller passes, the array holds one byte, last is 0,
            // and the loop stores 115 - base and returns at once, so the source bytes are never
            // read.
            var offset = 3 - offsetSeed * 3
            val source = methodNameBytes
            val scaled = seed * 3
            var current = 115 - base
            val bytes = ByteArray(1 - scaled)
            val last = 0 - scaled
            var index: Int
            // When source is null the starting value comes from offset and last instead of base.
            if (source == null) {
                index = 0
                current = offset + -last
            } else {
                index = 0
            }
            while (true) {
                bytes[index] = current.toByte()
                if (index == last) {
                    // Each byte becomes one character with a zero high byte
                    result[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                offset++
                index++
                current += -source!![offset]
            }
        }
    }
}
