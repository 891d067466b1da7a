/*
 * Sends HTTP requests through one OkHttp client and turns each reply into an HttpResponse.
 * performRequest and performRequestWithHeaders pack their arguments into an array for the
 * companion's dispatch, which runs executeRequest. From there logRequest writes a redacted line,
 * buildHttpRequest builds a Call from headers, body and credentials, the Call runs synchronously,
 * and handleResponse reads the body, logs it through logResponse and raises HttpException on 503.
 * Header names, log messages, the charset and a default media type are made at run time by
 * decryptChars and decryptString. The companion's counters and key fields are static, so all
 * instances share them.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint

import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.endpoint.ApiClient.HttpMethod
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.decoder.state.CharDecodeState
import com.decoder.state.Cursor2
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import org.bouncycastle.util.encoders.Base64
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.lang.reflect.Method

/**
 * Constructor timeouts are in milliseconds. A null environments list turns certificate pinning
 * off, while a non-null list pins each environment's host to its public key.
 */
class ApiHttpClient(
    environments: List<Environment>? = null,
    connectionTimeout: Int = 6000,
    readTimeout: Int = 15000,
    writeTimeout: Int = 5000,
) : ApiClient {

    /**
     * Resolved once in init through a reflected static method and used by logRequest,
     * buildHttpRequest, logResponse and executeRequest's failure path.
     */
    private val logger: Log4KeysLogger
    /**
     * The same instance is handed to the OkHttp builder, so cookies set by one response are sent
     * with later requests to the same host from this client.
     */
    private val cookieJar: MemoryCookieJar
    /**
     * Built once at the end of init and reused for every Call. Connection pooling and the pinning
     * set here therefore apply to all requests made by this instance.
     */
    private val client: OkHttpClient

    init {
        // Key under which the reflected logger factory is stored in ReflectionCache.methodCache,
        // so the class and method lookup runs only the first time any instance is built.
        val loggerKey = -697036319
        val resolvedLogger: Log4KeysLogger
        try {
            val args = arrayOf<Any?>(ApiHttpClient::class.java)
            val cache = ReflectionCache.methodCache
            var method = cache.get(loggerKey)
            // Only on a cache miss is the class resolved and its method fetched. The result is put
            // back under loggerKey so later instances skip this work.
            if (method == null) {
                val classId = (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 752
                val scrollFriction = ViewConfiguration.getScrollFriction()
                method = (ReflectionCache.resolveClass(classId,
                    ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                    43 - View.MeasureSpec.makeMeasureSpec(0, 0)) as Class<*>).getMethod("", Class::class.java)
                cache.put(loggerKey, method)
            }
            // The method is static, so it is invoked with a null receiver and ApiHttpClient's
            // Class as the single argument. Its return value is cast to Log4KeysLogger.
            resolvedLogger = (method as Method).invoke(null, *args) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps failures of the invoked method in InvocationTargetException.
            // Rethrowing the cause lets the caller see the method's own exception, and the wrapper
            // itself is rethrown only when it has no cause.
            throw e.cause ?: e
        }
        logger = resolvedLogger
        cookieJar = MemoryCookieJar()

        // A copy of OkHttp's MODERN_TLS spec. Because it becomes the only entry in
        // connectionSpecs, OkHttp refuses plain http URLs for this client.
        val options = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
        val unit = TimeUnit.MILLISECONDS
        // Redirects, including redirects between http and https, are followed automatically.
        // Failed connections are retried by OkHttp before any error reaches executeRequest.
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectionTimeout.toLong(), unit)
            .readTimeout(readTimeout.toLong(), unit)
            .writeTimeout(writeTimeout.toLong(), unit)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .cookieJar(cookieJar)

        // Replaces OkHttp's default list, which also contains a cleartext spec, with the single
        // TLS spec above.
        builder.connectionSpecs(listOf(options))

        // Configure certificate pinning for the given environments
        if (environments != null) {
            val pinnerBuilder = CertificatePinner.Builder()
            for (environment in environments) {
                // CertificatePinner.add takes a host pattern and pins in OkHttp's pin format. A
                // malformed pin makes add throw, so building this client fails instead of later
                // requests.
                pinnerBuilder.add(environment.host(), environment.publicKey())
            }

            // An empty environments list still installs a pinner, but one with no pins, which
            // checks nothing.
            builder.certificatePinner(pinnerBuilder.build())
        }

        client = builder.build()
    }

    /**
     * The two trailing numbers sum to 1, which is the case dispatch sends to executeRequest. The
     * third argument does not affect that choice. The array order must match the indexes
     * executeRequest reads.
     */
    override fun performRequest(
        url: String,
        contentType: String,
        content: String?,
        method: HttpMethod,
        authorization: String?,
        httpHeaders: Map<String, String>
    ): HttpResponse {
        return dispatch(arrayOf<Any?>(this, url, contentType, content, method, authorization, httpHeaders),
            -232540874, 232540875, System.identityHashCode(this)) as HttpResponse
    }

    /**
     * Same path as performRequest, but the content type is produced by decryptString and not by
     * the caller. The content slot stays null, so buildHttpRequest never attaches a body.
     */
    override fun performRequestWithHeaders(
        url: String,
        method: HttpMethod,
        authorization: String?,
        httpHeaders: Map<String, String>
    ): HttpResponse {
        stateIndexA = (stateIndexB + 61) % 128
        val length = TextUtils.indexOf("", "") + 16
        val args = arrayOfNulls<Any>(7)
        args[0] = this
        args[1] = url
        val out = arrayOfNulls<Any>(1)
        decryptString("", length, out)
        args[2] = (out[0] as String).intern()
        args[3] = null
        args[4] = method
        args[5] = authorization
        args[6] = httpHeaders
        // Uses the same selector pair as performRequest, so dispatch runs executeRequest with this
        // array.
        val response = dispatch(args, -232540874, 232540875, System.identityHashCode(this)) as HttpResponse
        val counter = stateIndexA + 101
        stateIndexB = counter % 128
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
        return response
    }

    override fun deferRequest(url: String, method: HttpMethod): () -> HttpResponse {
        // Nothing is sent here. The lambda captures url and method and issues the request, with no
        // authorization, only each time the caller invokes it.
        val request: () -> HttpResponse = { performRequestWithoutContent(url, method, null) }
        val counter = stateIndexB + 27
        stateIndexA = counter % 128
        if (counter % 2 != 0) {
            val unused = 4 / 0
        }
        return request
    }

    /**
     * Both branches decode a content type and forward to performRequestWithoutHeaders with null
     * content. They differ only in the length passed to decryptString, and the branch is chosen by
     * the parity of the shared counter.
     */
    fun performRequestWithoutContent(url: String, method: HttpMethod, authorization: String?): HttpResponse {
        val counter = stateIndexA + 77
        stateIndexB = counter % 128
        val response: HttpResponse
        if (counter % 2 == 0) {
            val length = 113 ushr TextUtils.lastIndexOf("", 'O', 1)
            val out = arrayOfNulls<Any>(1)
            decryptString("", length, out)
            response = performRequestWithoutHeaders(url, (out[0] as String).intern(), null, method, authorization)
        } else {
            val length = 15 - TextUtils.lastIndexOf("", '0', 0)
            val out = arrayOfNulls<Any>(1)
            decryptString("", length, out)
            response = performRequestWithoutHeaders(url, (out[0] as String).intern(), null, method, authorization)
        }
        val nextCounter = stateIndexB + 111
        stateIndexA = nextCounter % 128
        if (nextCounter % 2 != 0) {
            throw NullPointerException()
        }
        return response
    }

    /**
     * As in performRequestWithoutContent, the parity of the shared counter picks one of two
     * decryptString lengths for the content type. The caller's content and authorization are
     * forwarded unchanged to performRequestWithoutHeaders.
     */
    override fun performRequestWithContent(
        url: String,
        content: String?,
        method: HttpMethod,
        authorization: String?
    ): HttpResponse {
        val counter = stateIndexB + 55
        stateIndexA = counter % 128
        if (counter % 2 != 0) {
            val length = TextUtils.lastIndexOf("", 'z', 0, 0) + 127
            val out = arrayOfNulls<Any>(1)
            decryptString("", length, out)
            return performRequestWithoutHeaders(url, (out[0] as String).intern(), content, method, authorization)
        }
        val length = TextUtils.lastIndexOf("", '0', 0, 0) + 17
        val out = arrayOfNulls<Any>(1)
        decryptString("", length, out)
        return performRequestWithoutHeaders(url, (out[0] as String).intern(), content, method, authorization)
    }

    /**
     * Writes one debug line per request before it is sent. The method name, URL and a redacted
     * copy of the body are passed as arguments to a message produced by decryptString.
     */
    private fun logRequest(url: String, content: String?, method: HttpMethod) {
        stateIndexB = (stateIndexA + 11) % 128
        val length = 31 - (ViewConfiguration.getTapTimeout() shr 16)
        val out = arrayOfNulls<Any>(1)
        decryptString("", length, out)
        // redactContent returns null when a body mentioning credential keys cannot be parsed as a
        // JSON object, so such bodies are logged as null rather than in full.
        logger.debug((out[0] as String).intern(), method.name, url, redactContent(content))
        stateIndexB = (stateIndexA + 51) % 128
    }

    /**
     * Assembles a Call without running it. Two content-type-valued headers come first, then the
     * caller's extra headers, then the verb and body, and last one credential header.
     */
    private fun buildHttpRequest(
        method: HttpMethod,
        httpUrl: URL,
        contentType: String,
        content: String?,
        authorization: String?,
        httpHeaders: Map<String, String>
    ): Call {
        val urlBuilder = Request.Builder().url(httpUrl)
        val firstHeaderLength = (ViewConfiguration.getTouchSlop() shr 8) + 12
        val firstHeaderOffset = ViewConfiguration.getScrollBarFadeDuration() shr 16
        val firstHeaderKey = (55721 - KeyEvent.getDeadChar(0, 0)).toChar()
        val firstHeaderOut = arrayOfNulls<Any>(1)
        decryptChars(firstHeaderLength, firstHeaderOffset, firstHeaderKey, firstHeaderOut)
        // Both fixed headers get contentType as their value. Their names come from decryptChars
        // and decryptString.
        val headerBuilder = urlBuilder.addHeader((firstHeaderOut[0] as String).intern(), contentType)
        val secondHeaderLength = 6 - (android.os.Process.myTid() shr 22)
        val secondHeaderOut = arrayOfNulls<Any>(1)
        decryptString("", secondHeaderLength, secondHeaderOut)
        val requestBuilder = headerBuilder.addHeader((secondHeaderOut[0] as String).intern(), contentType)
        val empty = httpHeaders.isEmpty()
        var body: RequestBody? = null
        if (!empty) {
            stateIndexB = (stateIndexA + 31) % 128
            // OkHttp's addHeader appends, so a caller header whose name matches one already added
            // produces two values instead of replacing it.
            val iterator = httpHeaders.entries.iterator()
            while (iterator.hasNext()) {
                val counter = stateIndexA + 97
                stateIndexB = counter % 128
                if (counter % 2 == 0) {
                    val entry = iterator.next()
                    requestBuilder.addHeader(entry.key, entry.value)
                    throw NullPointerException()
                }
                val entry = iterator.next()
                requestBuilder.addHeader(entry.key, entry.value)
            }
        }
        // A GET never gets a body, even when content is supplied.
        if (method != HttpMethod.GET) {
            var counter = (stateIndexA + 29) % 128
            stateIndexB = counter
            // Null content leaves body null, which OkHttp's method() rejects for verbs that
            // require a body such as POST or PUT. The resulting IllegalArgumentException is
            // wrapped by executeRequest.
            if (content != null) {
                counter += 93
                stateIndexA = counter % 128
                if (content.length > 0) {
                    stateIndexA = (stateIndexB + 13) % 128
                    val defaultTypeLength = 15 - TextUtils.indexOf("", '0')
                    val defaultTypeOut = arrayOfNulls<Any>(1)
                    decryptString("", defaultTypeLength, defaultTypeOut)
                    // When contentType equals the decoded default, the companion's mediaType,
                    // parsed once at class load, is reused instead of parsing contentType again.
                    if (contentType == (defaultTypeOut[0] as String).intern()) {
                        body = with(RequestBody.Companion) { content.toRequestBody(mediaType) }
                        stateIndexB = (stateIndexA + 79) % 128
                    } else {
                        // toMediaTypeOrNull returns null for a string it cannot parse. The body is
                        // then sent without a Content-Type taken from it.
                        body = with(RequestBody.Companion) { content.toRequestBody(with(MediaType.Companion) { contentType.toMediaTypeOrNull() }) }
                    }
                } else {
                    // Empty content still gets a body, of zero bytes, typed from contentType.
                    body = with(RequestBody.Companion) { content.toRequestBody(with(MediaType.Companion) { contentType.toMediaTypeOrNull() }) }
                }
            }
        }
        // The enum constant's name is used as the HTTP verb.
        requestBuilder.method(method.name, body)
        // An explicit authorization takes precedence. URL user info is used only when
        // authorization is null and the caller passed no extra headers.
        if (authorization != null) {
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val messageLength = (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1) + 28
            val messageOffset = (KeyEvent.getMaxKeyCode() shr 16) + 12
            val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val messageKey = (24154
                    - (if (convertQuartSecToDecDegrees > 0.0) 1 else if (convertQuartSecToDecDegrees == 0.0) 0 else -1)).toChar()
            val messageOut = arrayOfNulls<Any>(1)
            decryptChars(messageLength, messageOffset, messageKey, messageOut)
            // Logs a fixed message that does not include the authorization value itself.
            logger.debug((messageOut[0] as String).intern())
            val headerLength = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 13
            val headerOffset = 41 - TextUtils.getOffsetBefore("", 0)
            val headerKey = ((ViewConfiguration.getPressedStateDuration() shr 16) + 37176).toChar()
            val headerOut = arrayOfNulls<Any>(1)
            decryptChars(headerLength, headerOffset, headerKey, headerOut)
            requestBuilder.addHeader((headerOut[0] as String).intern(), authorization)
        } else if (httpUrl.userInfo != null && httpHeaders.isEmpty()) {
            val messageLength = 30 - TextUtils.indexOf("", "", 0)
            val messageOffset = (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 54
            val messageKey = (Color.alpha(0) + 31857).toChar()
            val messageOut = arrayOfNulls<Any>(1)
            decryptChars(messageLength, messageOffset, messageKey, messageOut)
            logger.debug((messageOut[0] as String).intern())
            // For example, user info "u:p" becomes bytes 0x75 0x3A 0x70, which Base64 encodes to
            // "dTpw", and that string is appended after the decoded prefix.
            val userInfo = httpUrl.userInfo
            val userInfoCharset = charset
            val bytes = userInfo.toByteArray(userInfoCharset)
            val encoded = Base64.encode(bytes)
            val headerLength = KeyEvent.keyCodeFromString("") + 13
            val headerOffset = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 41
            val headerKey = ((android.os.Process.myPid() shr 22) + 37176).toChar()
            val headerOut = arrayOfNulls<Any>(1)
            decryptChars(headerLength, headerOffset, headerKey, headerOut)
            val headerName = (headerOut[0] as String).intern()
            val valueBuilder = StringBuilder()
            val prefixLength = 6 - View.resolveSize(0, 0)
            val prefixOffset = 84 - Color.argb(0, 0, 0, 0)
            val prefixKey = View.MeasureSpec.makeMeasureSpec(0, 0).toChar()
            val prefixOut = arrayOfNulls<Any>(1)
            decryptChars(prefixLength, prefixOffset, prefixKey, prefixOut)
            val prefixed = valueBuilder.append((prefixOut[0] as String).intern())
            // Bouncy Castle's Base64.encode returns bytes. They are turned back into text with the
            // same companion charset used to encode the user info.
            requestBuilder.addHeader(headerName, prefixed.append(String(encoded, userInfoCharset)).toString())
        }
        val request = requestBuilder.build()
        // newCall only creates the Call. executeRequest runs it with execute(), which blocks the
        // calling thread until the response or a failure arrives.
        return client.newCall(request)
    }

    /**
     * Reads the status and body, logs them, and returns them as an HttpResponse for every status
     * except 503. A 503 is logged and then thrown as an HttpException.
     */
    private fun handleResponse(response: Response, httpUrl: URL): HttpResponse {
        stateIndexA = (stateIndexB + 35) % 128
        val code = response.code
        val responseBody = response.body
        val content: String?
        if (responseBody != null) {
            // string() reads the whole body into memory and closes it, so the body can be read
            // only this once.
            content = responseBody.string()
            stateIndexA = (stateIndexB + 87) % 128
        } else {
            content = null
        }
        // Logging happens before the 503 check, so unavailable responses are recorded too.
        logResponse(httpUrl, code, content)
        if (code != 503) {
            return HttpResponse(code, content)
        }
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val length = 22 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
        val offset = 90 - KeyEvent.normalizeMetaState(0)
        val complexToFloat = TypedValue.complexToFloat(0)
        val key = (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1).toChar()
        val out = arrayOfNulls<Any>(1)
        decryptChars(length, offset, key, out)
        val message = (out[0] as String).intern()
        throw HttpException(message)
    }

    /**
     * Logs the response, dropping the body when it contains a marker string from decryptChars.
     * Statuses 200, 201, 202 and 204 go to debug, and any other status goes to warn.
     */
    private fun logResponse(url: URL, code: Int, body: String?) {
        var content = body
        if (content != null) {
            val length = (ViewConfiguration.getTapTimeout() shr 16) + 9
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val offset = (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 110
            val key = (ViewConfiguration.getJumpTapTimeout() shr 16).toChar()
            val out = arrayOfNulls<Any>(1)
            decryptChars(length, offset, key, out)
            // If the body contains the marker it is set to null, so it never reaches the log.
            if (!content.contains((out[0] as String).intern())) {
                val counter = stateIndexA + 85
                stateIndexB = counter % 128
                if (counter % 2 == 0) {
                    throw NullPointerException()
                }
            } else {
                content = null
            }
        } else {
            content = null
        }
        // Example: 204 fails the 200 and 201 checks but passes the 202-or-204 check and falls
        // through to the debug line. 404 fails all four and is logged at warn.
        if (code != 200) {
            var counter = (stateIndexB + 43) % 128
            stateIndexA = counter
            if (code != 201) {
                counter += 45
                stateIndexB = counter % 128
                if (code != 202 && code != 204) {
                    val length = TextUtils.getCapsMode("", 0, 0) + 78
                    val offset = 119 - ExpandableListView.getPackedPositionChild(0L)
                    val key = View.combineMeasuredStates(0, 0).toChar()
                    val out = arrayOfNulls<Any>(1)
                    decryptChars(length, offset, key, out)
                    // Warn arguments are the URL, the status and the possibly nulled body. The
                    // early return skips the debug line below.
                    logger.warn((out[0] as String).intern(), url.toString(), code, content)
                    return
                }
            }
        }
        stateIndexB = (stateIndexA + 13) % 128
        val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val length = (if (convertQuartSecToDecDegrees > 0.0) 1 else if (convertQuartSecToDecDegrees == 0.0) 0 else -1) + 39
        val out = arrayOfNulls<Any>(1)
        decryptString("", length, out)
        // Debug arguments put the status before the URL, the reverse of the warn call above.
        logger.debug((out[0] as String).intern(), code, url.toString(), content)
    }

    /**
     * Keeps cookies in memory only, keyed by exact host name. Nothing persists across instances or
     * process restarts.
     */
    class MemoryCookieJar internal constructor() : CookieJar {
        private val cookies = HashMap<String, List<Cookie>>()

        /**
         * Returns every cookie stored for the host, with no filtering by path, secure flag or
         * expiry. An unknown host yields a new empty list.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> = this.cookies[url.host]
            ?: arrayListOf()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each response replaces the host's whole list, so a response carrying no cookies
            // clears what was stored for that host.
            this.cookies[url.host] = cookies
        }
    }

    /**
     * Static state shared by every ApiHttpClient. The stateIndex and stateCounter fields are
     * rewritten as (value + constant) % 128 on most calls, so they stay between 0 and 127.
     */
    companion object {
        /**
         * Byte source read by decodeLookupName and by decryptString when building reflected method
         * names. It is set by initCipherBytes.
         */
        private var cipherBytes: ByteArray? = null
        private var cipherOffset: Int = 0
        private var keyCharF: Char = '\u0000'
        private var keyCharG: Char = '\u0000'
        private var keyCharH: Char = '\u0000'
        /**
         * Per-position source chars for decryptChars. Each char is mapped to a long by a reflected
         * lookup before decoding.
         */
        private var keyTable: CharArray? = null
        private var keyCharJ: Char = '\u0000'
        /**
         * Seed passed with every char to decryptChars' reflected decode method.
         */
        private var keyLong: Long = 0
        private var stateCounterA: Int = 0
        private var stateCounterB: Int = 0
        private var stateIndexA: Int = 0
        private var stateIndexB: Int = 0
        /**
         * Charset used to turn URL user info into bytes for the Base64 credential header and to
         * turn the encoded bytes back into text.
         */
        private val charset: Charset
        /**
         * Media type reused by buildHttpRequest when contentType equals the decoded default. It is
         * null if the decoded text does not parse.
         */
        private val mediaType: MediaType?

        init {
            // Order matters: the cipher bytes and keys must be set before the decryptChars and
            // decryptString calls below, which read keyTable, keyLong and the key chars.
            initCipherBytes()
            stateCounterA = 0
            stateCounterB = 1
            stateIndexA = 0
            stateIndexB = 1
            initKeys()
            ViewConfiguration.getScrollBarSize()
            val charsetLength = (ViewConfiguration.getWindowTouchSlop() shr 8) + 5
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val charsetOffset = 199 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)
            val charsetKey = (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar()
            val charsetOut = arrayOfNulls<Any>(1)
            decryptChars(charsetLength, charsetOffset, charsetKey, charsetOut)
            // Charset.forName throws for an unknown name. Here that would fail class
            // initialization, making ApiHttpClient unusable in this process.
            charset = Charset.forName((charsetOut[0] as String).intern())
            val mediaTypes = MediaType.Companion
            val mediaTypeLength = View.resolveSize(0, 0) + 31
            val mediaTypeOut = arrayOfNulls<Any>(1)
            decryptString("", mediaTypeLength, mediaTypeOut)
            mediaType = with(mediaTypes) { (mediaTypeOut[0] as String).intern().toMediaTypeOrNull() }
            stateIndexA = (stateIndexB + 53) % 128
        }

        // Runs the request for one selector pair, strips credential keys for the other
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, third: Int): Any? {
            // The arithmetic-and-bitwise expression always equals first + second, whatever third
            // is. It was checked for each bit combination and holds because the terms are linear.
            // Example: -232540874 + 232540875 = 1 runs executeRequest, while 1845194212 +
            // -1845194212 = 0 runs removeSensitiveKeys.
            val notSecond = second.inv()
            if (first * -167 + second * -167 + ((first.inv() or notSecond).inv() or (notSecond or third).inv()) * 336
                + ((second or first).inv() or (first or third).inv()) * -168
                + ((first or third.inv()).inv() or notSecond) * 168 != 1) {
                return removeSensitiveKeys(args)
            }
            return executeRequest(args)
        }

        /**
         * Unpacks the array in the order built by performRequest: client, URL, content type,
         * content, method, authorization and headers. A mismatched order fails here with a
         * ClassCastException.
         */
        private fun executeRequest(args: Array<Any?>): Any? {
            val apiClient = args[0] as ApiHttpClient
            val url = args[1] as String
            val contentType = args[2] as String
            val content = args[3] as String?
            val method = args[4] as HttpMethod
            val authorization = args[5] as String?
            @Suppress("UNCHECKED_CAST")
            val httpHeaders = args[6] as Map<String, String>
            // The request is logged before the URL is parsed, so malformed URLs still get a
            // request line.
            apiClient.logRequest(url, content, method)
            val response: HttpResponse
            try {
                // java.net.URL throws MalformedURLException for an unparsable string. That is
                // caught below like any network failure.
                val httpUrl = URL(url)
                response = apiClient.handleResponse(
                    apiClient.buildHttpRequest(method, httpUrl, contentType, content, authorization, httpHeaders)
                        .execute(), httpUrl)
            } catch (e: Exception) {
                // Any Exception from URL parsing, request building, execution or response handling
                // is logged at warn and rethrown as an HttpException carrying the original message
                // and cause.
                val logger = apiClient.logger
                val length = (ViewConfiguration.getScrollDefaultDelay() shr 16) + 39
                val out = arrayOfNulls<Any>(1)
                decryptString("", length, out)
                logger.warn((out[0] as String).intern(), e)
                throw HttpException(e.message, e)
            }
            val counter = stateIndexB + 7
            stateIndexA = counter % 128
            if (counter % 2 != 0) {
                throw NullPointerException()
            }
            return response
        }

        private fun removeSensitiveKeys(args: Array<Any?>): Any? {
            // Removes the access token and push id properties from the given object in place. A
            // null object is left alone, and the result is null, so callers rely only on the side
            // effect.
            val json = args[0] as JsonObject?
            var counter = stateIndexA
            stateIndexB = (counter + 123) % 128
            if (json != null) {
                json.remove(EndpointApiProperty.ACCESS_TOKEN.toString())
                json.remove(EndpointApiProperty.PUSH_ID.toString())
                return null
            }
            counter += 3
            stateIndexB = counter % 128
            if (counter % 2 == 0) {
                val unused = 65 / 0
            }
            return null
        }

        private fun redactCredentials(body: JsonObject?) {
            dispatch(arrayOf<Any?>(body), 1845194212, -1845194212, System.currentTimeMillis().toInt())
        }

        // Returns the content with credential keys removed from its nested object, or null if it can't be parsed
        private fun redactContent(content: String?): String? {
            // The key check ignores case, but the removal in removeSensitiveKeys matches exact
            // names. Bodies that mention neither key are returned unchanged without parsing.
            if (content != null) {
                stateIndexB = (stateIndexA + 99) % 128
                val hasAccessToken = content.contains(EndpointApiProperty.ACCESS_TOKEN.toString(), true)
                if (!content.contains(EndpointApiProperty.PUSH_ID.toString(), true)) {
                    val counter = stateIndexA + 61
                    stateIndexB = counter % 128
                    if (counter % 2 == 0) {
                        throw NullPointerException()
                    }
                    if (!hasAccessToken) {
                        return content
                    }
                }
                try {
                    // Gson parses the whole body. asJsonObject throws for arrays or primitives,
                    // and any such exception makes this method return null.
                    val json = Gson().fromJson(content, JsonElement::class.java).asJsonObject
                    val length = TextUtils.indexOf("", "", 0, 0) + 10
                    val out = arrayOfNulls<Any>(1)
                    decryptString("", length, out)
                    // Only this one nested property is redacted. Credential keys at the top level
                    // or deeper elsewhere stay in the output.
                    val element = json.get((out[0] as String).intern())
                    val nested: JsonObject?
                    if (element == null) {
                        nested = null
                    } else {
                        stateIndexA = (stateIndexB + 51) % 128
                        // If the property exists but is not an object, asJsonObject throws and the
                        // whole redaction returns null.
                        nested = element.asJsonObject
                        stateIndexA = (stateIndexB + 29) % 128
                    }
                    // Selectors summing to 0 route to removeSensitiveKeys, which edits nested in
                    // place. nested is still part of json, so the toString below shows the
                    // removal.
                    dispatch(arrayOf<Any?>(nested), 1845194212, -1845194212, System.currentTimeMillis().toInt())
                    return json.toString()
                } catch (e: Exception) {
                    return null
                }
            }
            return content
        }

        // Decodes a string from the key table, one char per position
        private fun decryptChars(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            // Cache keys in ReflectionCache.methodCache for the decode, lookup and cursor-advance
            // methods. Each is resolved by reflection once and reused on every later call.
            val decodeKey = 1116823229
            val lookupKey = -1082056856
            val advanceKey = -1046026790
            val cursor = Cursor2()
            // First pass fills one long per output position, and the second pass narrows each to a
            // char.
            val values = LongArray(length)
            cursor.position = 0
            while (true) {
                val index = cursor.position
                if (index >= length) {
                    val chars = CharArray(length)
                    cursor.position = 0
                    while (true) {
                        val charIndex = cursor.position
                        if (charIndex >= length) {
                            val str = String(chars)
                            stateCounterB = (stateCounterA + 123) % 128
                            out[0] = str
                            return
                        }
                        // toInt().toChar() keeps only the low 16 bits of each decoded long.
                        chars[charIndex] = values[charIndex].toInt().toChar()
                        try {
                            val args = arrayOf<Any?>(cursor, cursor)
                            val cache = ReflectionCache.methodCache
                            var method = cache.get(advanceKey)
                            if (method == null) {
                                val classId = View.combineMeasuredStates(0, 0) + 2027
                                val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                                val advanceClass = ReflectionCache.resolveClass(classId,
                                    (59589
                                            - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)).toChar(),
                                    (ViewConfiguration.getPressedStateDuration() shr 16) + 20) as Class<*>
                                val zero: Byte = 0
                                val zeroOffset: Byte = zero
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeLookupName(zero, zeroOffset.toInt(), (zeroOffset.toInt() or 0xe).toByte(), nameOut)
                                method = advanceClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                                cache.put(advanceKey, method)
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                }
                // The parity of the shared counter chooses how the table index is formed: offset
                // ushr index when even, offset + index when odd. Both paths then run the same
                // lookup, decode and cursor advance.
                val counter = stateCounterA + 109
                stateCounterB = counter % 128
                val parity = counter % 2
                val longType = Long::class.javaPrimitiveType
                val intType = Int::class.javaPrimitiveType
                if (parity == 0) {
                    val tableChar = keyTable!![offset ushr index]
                    val tableValue = try {
                        val args = arrayOf<Any?>(tableChar.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(lookupKey)
                        if (method == null) {
                            val lookupClass = ReflectionCache.resolveClass(TextUtils.indexOf("", "", 0,
                                0) + 1908, (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                20 - View.getDefaultSize(0, 0)) as Class<*>
                            val zero: Byte = 0
                            val zeroOffset: Byte = zero
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeLookupName(zero, zeroOffset.toInt(), (zeroOffset.toInt() or 0xd).toByte(), nameOut)
                            method = lookupClass.getMethod(nameOut[0] as String, intType)
                            cache.put(lookupKey, method)
                        }
                        (method as Method).invoke(null, *args) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The cursor's current position is passed as the position input, so the same
                    // table char decodes differently at different positions.
                    val position = cursor.position.toLong()
                    val seed = keyLong
                    val decoded = try {
                        val args = arrayOf<Any?>(tableValue, position, seed, key.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(decodeKey)
                        if (method == null) {
                            method = (ReflectionCache.resolveClass((ViewConfiguration.getWindowTouchSlop()
                                    shr 8) + 472, (-16777216 - Color.rgb(0, 0, 0)).toChar(),
                                53 - (ViewConfiguration.getPressedStateDuration() shr 16)) as Class<*>)
                                .getMethod("", longType, longType, longType, intType)
                            cache.put(decodeKey, method)
                        }
                        (method as Method).invoke(null, *args) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Advancing the cursor through the reflected method is what moves the loop
                    // forward. If that call did not change position, the loop would not end.
                    values[index] = decoded
                    try {
                        val args = arrayOf<Any?>(cursor, cursor)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(advanceKey)
                        if (method == null) {
                            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                            val classId = 2028 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)
                            val classKey = (59588 - Gravity.getAbsoluteGravity(0, 0)).toChar()
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val advanceClass = ReflectionCache.resolveClass(classId, classKey,
                                21 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)) as Class<*>
                            val zero: Byte = 0
                            val zeroOffset: Byte = zero
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeLookupName(zero, zeroOffset.toInt(), (zeroOffset.toInt() or 0xe).toByte(), nameOut)
                            method = advanceClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache.put(advanceKey, method)
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                } else {
                    val tableChar = keyTable!![offset + index]
                    val tableValue = try {
                        val args = arrayOf<Any?>(tableChar.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(lookupKey)
                        if (method == null) {
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val lookupClass = ReflectionCache.resolveClass(1909
                                    - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1),
                                (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                TextUtils.getOffsetAfter("", 0) + 20) as Class<*>
                            val zero: Byte = 0
                            val zeroOffset: Byte = zero
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeLookupName(zero, zeroOffset.toInt(), (zeroOffset.toInt() or 0xd).toByte(), nameOut)
                            method = lookupClass.getMethod(nameOut[0] as String, intType)
                            cache.put(lookupKey, method)
                        }
                        (method as Method).invoke(null, *args) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val position = cursor.position.toLong()
                    val seed = keyLong
                    val decoded = try {
                        val args = arrayOf<Any?>(tableValue, position, seed, key.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(decodeKey)
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(472
                                    - TextUtils.indexOf("", "", 0, 0), Color.blue(0).toChar(),
                                TextUtils.lastIndexOf("", '0', 0) + 54) as Class<*>).getMethod("", longType, longType, longType, intType)
                            cache.put(decodeKey, method)
                        }
                        (method as Method).invoke(null, *args) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    values[index] = decoded
                    try {
                        val args = arrayOf<Any?>(cursor, cursor)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(advanceKey)
                        if (method == null) {
                            val advanceClass = ReflectionCache.resolveClass(View.MeasureSpec.makeMeasureSpec(0,
                                0) + 2027, (59588 - TextUtils.indexOf("", "", 0)).toChar(),
                                20 - (ViewConfiguration.getWindowTouchSlop() shr 8)) as Class<*>
                            val zero: Byte = 0
                            val zeroOffset: Byte = zero
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeLookupName(zero, zeroOffset.toInt(), (zeroOffset.toInt() or 0xe).toByte(), nameOut)
                            method = advanceClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache.put(advanceKey, method)
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
        }

        // Decodes a string two chars at a time in 16 rounds
        private fun decryptString(encoded: String?, length: Int, out: Array<Any?>) {
            // Cache keys for the cursor-advance and round methods, shared by every call through
            // ReflectionCache.methodCache.
            val advanceKey = -1488822954
            val roundKey = -327420348
            val source: Any?
            if (encoded != null) {
                val counter = stateCounterB + 29
                stateCounterA = counter % 128
                if (counter % 2 != 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                source = encoded.toCharArray()
            } else {
                source = encoded
            }
            val input = source as CharArray
            val state = CharDecodeState()
            val output = CharArray(input.size)
            state.position = 0
            val block = CharArray(2)
            // Input is consumed two chars per step, so input[position + 1] must exist, which
            // requires an even input length.
            while (state.position < input.size) {
                val position = state.position
                block[0] = input[position]
                block[1] = input[position + 1]
                stateCounterA = (stateCounterB + 53) % 128
                // Each pair runs 16 rounds. sum starts at 58224 and drops by 40503 after every
                // round, and each round updates the right char and then the left char.
                var sum = 58224
                var round = 0
                val intType = Int::class.javaPrimitiveType
                while (round < 16) {
                    val right = block[1]
                    val left = block[0]
                    // toInt().toChar() keeps only the low 16 bits of the xor, so only those bits
                    // of the long constant affect the result.
                    val mixed = (left.code + sum) xor ((left.code shl 4)
                            + (keyCharG.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shifted = left.code ushr 5
                    val keyF = keyCharF
                    val newRight = try {
                        val args = arrayOf<Any?>(right.code, mixed, shifted, keyF.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(roundKey)
                        if (method == null) {
                            val classId = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 2126
                            val maxVolume = AudioTrack.getMaxVolume()
                            val roundClass = ReflectionCache.resolveClass(classId,
                                ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toChar(),
                                (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19) as Class<*>
                            val zero: Byte = 0
                            val first: Byte = cipherBytes!![1]
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeLookupName(zero, zero.toInt(), first, nameOut)
                            method = roundClass.getMethod(nameOut[0] as String, intType, intType, intType, intType)
                            cache.put(roundKey, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The new right char is stored before the left char is computed, because the
                    // second half of the round mixes in newRight.
                    block[1] = newRight
                    val oldLeft = block[0]
                    val mixedRight = ((keyCharJ.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code
                            + (newRight.code shl 4)) xor (newRight.code + sum)
                    val shiftedRight = newRight.code ushr 5
                    val keyH = keyCharH
                    val newLeft = try {
                        val args = arrayOf<Any?>(oldLeft.code, mixedRight, shiftedRight, keyH.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(roundKey)
                        if (method == null) {
                            val roundClass = ReflectionCache.resolveClass(2126
                                    - TextUtils.indexOf("", ""),
                                ExpandableListView.getPackedPositionGroup(0L).toChar(),
                                19 - (ViewConfiguration.getFadingEdgeLength() shr 16)) as Class<*>
                            val zero: Byte = 0
                            val first: Byte = cipherBytes!![1]
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeLookupName(zero, zero.toInt(), first, nameOut)
                            method = roundClass.getMethod(nameOut[0] as String, intType, intType, intType, intType)
                            cache.put(roundKey, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = newLeft
                    sum -= 40503
                    round++
                }
                val target = state.position
                // Both chars of the finished pair go back to the same position they were read
                // from, before the state is advanced by the reflected call.
                output[target] = block[0]
                output[target + 1] = block[1]
                try {
                    val args = arrayOf<Any?>(state, state)
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(advanceKey)
                    if (method == null) {
                        val advanceClass = ReflectionCache.resolveClass(1908
                                - (ViewConfiguration.getScrollBarSize() shr 8), Color.red(0).toChar(),
                            TextUtils.getTrimmedLength("") + 20) as Class<*>
                        val zero: Byte = 0
                        val zeroOffset: Byte = zero
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeLookupName(zero, zeroOffset.toInt(), zeroOffset, nameOut)
                        method = advanceClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(advanceKey, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Output is truncated to length, so trailing decoded chars beyond it are dropped.
            out[0] = String(output, 0, length)
        }

        // Builds a method name from cipherBytes
        private fun decodeLookupName(lengthSeed: Byte, offset: Int, first: Byte, out: Array<Any?>) {
            // The first char code is first * 3 + 68. Each later code subtracts the next byte of
            // cipherBytes from the previous value, reading from offset * 4 + 4 onward.
            var value = first * 3 + 68
            var index = offset * 4 + 4
            val bytes = cipherBytes
            // Every call shown passes lengthSeed 0, giving size 1. The loop then writes one byte
            // and returns before it reads cipherBytes at all.
            val size = 1 - lengthSeed * 3
            val result = ByteArray(size)
            var position: Int
            // When cipherBytes is null, the start index moves up by one and the first value
            // becomes size minus first * 3 + 68.
            if (bytes == null) {
                index++
                value = -value + size
                position = 0
            } else {
                position = 0
            }
            while (true) {
                val next = position + 1
                // toByte() keeps the low 8 bits of value, and the masking below reads that byte
                // back as 0 to 255.
                result[position] = value.toByte()
                if (next == size) {
                    // each byte becomes one char with a zero high byte
                    out[0] = String(CharArray(result.size) { (result[it].toInt() and 0xff).toChar() })
                    return
                }
                val step = bytes!![index]
                index++
                value = -step + value
                position = next
            }
        }

        /**
         * Must run before initKeys and before any decode call in the companion init, since
         * decodeLookupName and decryptString read cipherBytes.
         */
        private fun initCipherBytes() {
            cipherBytes = byteArrayOf()
            cipherOffset = 136
        }

        /**
         * Sets the key chars, table and seed read by decryptChars and decryptString. The companion
         * init calls it before decoding the charset and media type.
         */
        private fun initKeys() {
            keyCharH = '\u54b5'
            keyCharJ = '\u5234'
            keyCharG = '\ub7bd'
            keyCharF = '\ud98f'
            keyTable = charArrayOf()
            keyLong = 3615252093020860135L
        }
    }
}
