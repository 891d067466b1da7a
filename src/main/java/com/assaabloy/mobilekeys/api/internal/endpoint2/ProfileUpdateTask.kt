/*
 * Pushes the device's endpoint properties to the server, but only when they have changed since the
 * last accepted upload. execute builds a property map from the request context, derives a checksum
 * with PropertyEncoder and compares it with the one stored in the device info. On a mismatch it
 * sends the map as JSON in a PUT with the device token. Accepted statuses store the new checksum
 * and, for personalized endpoints, a timestamp; other statuses and HttpException become failed
 * TransactionResults for the callback. The companion sets up shared state once and supplies
 * helpers that find methods by reflection through a shared cache.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.endpoint.ApiClient
import com.assaabloy.mobilekeys.api.internal.endpoint.HttpException
import com.assaabloy.mobilekeys.api.internal.endpoint.HttpResponse
import com.assaabloy.mobilekeys.api.internal.retry.Outcome
import com.assaabloy.mobilekeys.api.internal.retry.Startable
import com.assaabloy.mobilekeys.api.internal.retry.TransactionResult
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.endpoint2.BleConnectionManager as EndpointProperties
import com.assaabloy.mobilekeys.common.util.encoding.PropertyEncoder
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties
import com.decoder.state.LongDecodeState
import com.google.gson.Gson
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.zip.Adler32

internal class ProfileUpdateTask(
    private val apiClient: ApiClient,
    private val callback : MobileKeysCallback,
    private val context : EndpointRequest,
    private vararg val properties : ApplicationProperty
) : Startable
{
  override fun execute(): Outcome {
    val epProperties : Map<EndpointApiProperty, String> =
        EndpointProperties.buildEndpointProperties(
            context.endpointInfo,
            context.deviceInfo,
            context.configuration,
            properties
        )

    // This uses PropertyEncoder, not the companion checksum function, so the stored value and this
    // comparison must keep the same encoder and mode or every run will upload again.
    val checksum = PropertyEncoder.encode(epProperties, PropertyEncoder.EncodingMode.STANDARD)

    // Equal checksums skip the request and fall through to a success result, so an unchanged
    // property set costs no network call.
    if (checksum != context.deviceInfo.readPropertiesChecksum()) {
      try {
        val jsonString = Gson().toJson(UpdateProperties().withProperties(epProperties))

        val response: HttpResponse = apiClient.performRequestWithContent(
            buildDownloadUrl(),
            jsonString,
            ApiClient.HttpMethod.PUT,
            context.deviceInfo.getToken()
        )

        // The four listed 2xx codes have empty branches so control goes on to store the checksum;
        // any other status, such as 400 or 500, returns an INTERNAL_ERROR result whose message
        // carries the status code and response body.
        when (response.statusCode) {
          HttpURLConnection.HTTP_OK -> { }
          HttpURLConnection.HTTP_CREATED -> { }
          HttpURLConnection.HTTP_ACCEPTED -> { }
          HttpURLConnection.HTTP_NO_CONTENT -> { }
          else -> {
            return TransactionResult(
                callback,
                ApiException(InternalErrorCode.INTERNAL_ERROR,
                    decode("", Color.blue(0) + 52489).intern() + response.statusCode
                        + decode("", 10243 - (android.os.Process.myPid() shr 22)).intern() + response.body)
            )
          }
        }

        // Saved only after an accepted response, so a rejected or failed upload keeps the old
        // checksum and the next run sends the properties again.
        context.deviceInfo.savePropertiesChecksum(checksum)

        if ( context.endpointInfo.isPersonalized() ){
          // Stores the current time in milliseconds under the endpoint's seos id.
          context.deviceInfo.writeLongValue( context.endpointInfo.getSeosId(), System.currentTimeMillis() )
        }
      } catch (e: HttpException) {
        // Only HttpException is caught here; other exceptions from building the JSON or sending
        // the request leave execute uncaught.
        return fail(e)
      }
    }

    return TransactionResult(callback)
  }

  private fun buildDownloadUrl(): String {
    // Combines the endpoint's direct download URL with its seos id through
    // StringDecoder.formatPair.
    return StringDecoder.formatPair(context.endpointInfo.getDirectDownloadURL(),  context.endpointInfo.getSeosId())
  }

  private fun fail(e: Throwable): Outcome {
    // Logs the message, which may be null, and wraps the original exception so its cause reaches
    // the callback.
    logger.warn(e.message)
    return TransactionResult(callback, ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e))
  }

companion object {
    /**
     * Integer slots in ReflectionCache.methodCache; each is filled on first lookup and reused
     * afterwards.
     */
    private const val LOGGER_FACTORY_KEY = -697036319
    private const val TRANSFORM_KEY = -810763621
    private const val ADVANCE_KEY = -276662121

    private var nameBytes: ByteArray? = null
    private var nameSeed = 0
    private var cipherKey = 0L
    private lateinit var logger: Log4KeysLogger

    init
    {
        // Runs before the key and logger are set because methodName and decode read this state.
        initNameTable()
        cipherKey = initializeCompanionKey()
        // The logger comes from a reflectively resolved factory called with this class; a failure
        // rethrows its cause, which aborts companion initialization.
        logger = try {
          val cache = ReflectionCache.methodCache
          var factory = cache[LOGGER_FACTORY_KEY]
          if (factory == null) {
            factory = (ReflectionCache.resolveClass(752 - View.MeasureSpec.getSize(0),
                Drawable.resolveOpacity(0, 0).toChar(), 43 - TextUtils.indexOf("", "")) as Class<*>)
                .getMethod("", Class::class.java)
            cache[LOGGER_FACTORY_KEY] = factory
          }
          (factory as Method).invoke(null, ProfileUpdateTask::class.java) as Log4KeysLogger
        } catch (th: Throwable) {
          throw th.cause ?: th
        }
    }

    private fun initNameTable()
    {
        nameBytes = byteArrayOf()
        nameSeed = 166
    }

    private fun initializeCompanionKey() : Long
    {
        return 4808673948995951412L
    }

    /** Builds the name of a reflectively called method from the name table. */
    private fun methodName(seed: Byte, length: Int, offset: Short): String {
      var position = offset + 4
      val table = nameBytes
      // With length 0 the size is 1, so the loop returns after writing the first byte and never
      // reads the table.
      val size = length * 2 + 1
      var value = seed * 4 + 102
      val bytes = ByteArray(size)
      // A null table shifts the starting value by the position.
      if (table == null) {
        value += position
      }
      var index = 0
      while (true) {
        val next = index + 1
        bytes[index] = value.toByte()
        if (next == size) {
          // each byte becomes the char with the same unsigned code
          return String(bytes, Charsets.ISO_8859_1)
        }
        position++
        value += table!![position]
        index = next
      }
    }

    /** Decodes an obfuscated string literal with the given key. */
    private fun decode(encoded: String, key: Int): String {
      val chars = encoded.toCharArray()
      val state = LongDecodeState()
      state.key = key
      val values = LongArray(chars.size)
      state.index = 0
      // The loop ends only because the advance call moves state.index forward; nothing else in
      // this method changes it.
      while (state.index < chars.size) {
        val position = state.index
        val value = try {
          val cache = ReflectionCache.methodCache
          var transform = cache[TRANSFORM_KEY]
          if (transform == null) {
            val owner = ReflectionCache.resolveClass(1008 - TextUtils.indexOf("", ""),
                (62732 - AndroidCharacter.getMirror('0').code).toChar(),
                Color.argb(0, 0, 0, 0) + 18) as Class<*>
            transform = owner.getMethod(methodName(0, 0, -1), Int::class.java, Any::class.java, Any::class.java)
            cache[TRANSFORM_KEY] = transform
          }
          (transform as Method).invoke(null, chars[position].code, state, state) as Long
        } catch (th: Throwable) {
          // Reflection wraps thrown exceptions, so the cause is rethrown to surface the real
          // failure.
          throw th.cause ?: th
        }
        // Each result is masked with cipherKey combined with a fixed constant, so decode depends
        // on the companion init having set cipherKey.
        values[position] = value xor (cipherKey xor 0xfaa7149655534266uL.toLong())
        try {
          val cache = ReflectionCache.methodCache
          var advance = cache[ADVANCE_KEY]
          if (advance == null) {
            val owner = ReflectionCache.resolveClass(1078 - ExpandableListView.getPackedPositionGroup(0L),
                (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                19 - Drawable.resolveOpacity(0, 0)) as Class<*>
            advance = owner.getMethod(methodName(1, 0, -1), Any::class.java, Any::class.java)
            cache[ADVANCE_KEY] = advance
          }
          (advance as Method).invoke(null, state, state)
        } catch (th: Throwable) {
          throw th.cause ?: th
        }
      }
      val result = CharArray(chars.size)
      // Reset because the first pass left the index at the end of the input.
      state.index = 0
      while (state.index < chars.size) {
        val position = state.index
        // Converting through Int to Char keeps only the low 16 bits of each masked value.
        result[position] = values[position].toInt().toChar()
        try {
          val cache = ReflectionCache.methodCache
          var advance = cache[ADVANCE_KEY]
          if (advance == null) {
            val owner = ReflectionCache.resolveClass(ExpandableListView.getPackedPositionChild(0L) + 1079,
                (Color.rgb(0, 0, 0) + 16777216).toChar(),
                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 19) as Class<*>
            advance = owner.getMethod(methodName(1, 0, -1), Any::class.java, Any::class.java)
            cache[ADVANCE_KEY] = advance
          }
          (advance as Method).invoke(null, state, state)
        } catch (th: Throwable) {
          throw th.cause ?: th
        }
      }
      return String(result)
    }

    @JvmStatic
    fun checksum(epProperties : Map<EndpointApiProperty, String>) : Long {
        // Feeds each non-empty value into Adler32 in the map's iteration order, so the same
        // entries in another order can give a different result. Empty values add nothing, and an
        // empty map returns Adler32's initial value of 1.
        val checksum = Adler32()
        for (value in epProperties.values) {
            if (value == null || value.isEmpty() ){
                continue
            }
            checksum.update(value.toByteArray(Charset.forName(decode("", 13182 - KeyEvent.getModifierMetaStateMask().toByte()).intern())))
        }
        return checksum.value
    }

  }
}
