/*
 * Reads three integer settings (a timeout and two limits) from the host app's manifest meta-data
 * and exposes them through one shared instance. obtain lazily builds that instance through
 * loadConfig, which hands the meta-data Bundle to the private constructor. The constructor looks
 * up each value under a key produced at runtime by decodeString, which reads characters from
 * cipherData through three helper methods that are looked up reflectively and kept in
 * ReflectionCache.cache. decodeName produces the names of those helper methods from nameData.
 */
package com.assaabloy.mobilekeys.api.analytics.metadata

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.runtime.Cursor2
import java.lang.reflect.Method
import kotlin.math.sign

class MetaConfig private constructor(bundle: Bundle?) {
    /**
     * Defaults that stay in force when there is no Bundle or when it lacks a key, since getInt
     * falls back to the current field value.
     */
    private var timeoutMs: Int = 60000
    /**
     * These two defaults also act as ceilings: the check in init rejects larger configured values.
     */
    private var sizeLimit: Int = 80
    private var countLimit: Int = 40

    init {
        bundle?.let {
            timeoutMs = bundle.getInt(
                decodeString(
                    68 + Color.green(0),
                    ViewConfiguration.getTouchSlop() shr 8,
                    ((ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                ).intern(),
                timeoutMs,
            )
            // Decoding the key, then interning it, happens afresh on every construction; the
            // result is used only as a Bundle lookup key.
            sizeLimit = bundle.getInt(
                decodeString(
                    65 + (ViewConfiguration.getEdgeSlop() shr 16),
                    68 - (android.os.Process.myTid() shr 22),
                    (-16764975 - Color.rgb(0, 0, 0)).toChar(),
                ).intern(),
                sizeLimit,
            )
            countLimit = bundle.getInt(
                decodeString(
                    66 - View.MeasureSpec.makeMeasureSpec(0, 0),
                    133 + (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                    (View.MeasureSpec.getMode(0)).toChar(),
                ).intern(),
                countLimit,
            )
            // Meta-data may lower sizeLimit or countLimit but not raise them; for example, a
            // configured size of 100 throws here. Zero or negative values pass, and timeoutMs has
            // no bound.
            if (sizeLimit > 80 || countLimit > 40) {
                throw RuntimeException(
                    decodeString(
                        47 - android.os.Process.getGidForName(""),
                        198 + ViewConfiguration.getGlobalActionKeyTimeout().sign,
                        (36309 - TextUtils.getOffsetAfter("", 0)).toChar(),
                    ).intern(),
                )
            }
        }
    }

    companion object {

        private const val EXPAND_KEY = -1082056856
        private const val MIX_KEY = 1116823229
        private const val ADVANCE_KEY = -1046026790

        /**
         * Guarded by the lock taken in obtain; it is written only there.
         */
        private var instance: MetaConfig? = null

        private var nameData: ByteArray? = byteArrayOf()
        private var cipherData: CharArray = charArrayOf()
        private var cipherKey: Long = 5883159369525254095L

        @JvmStatic
        fun obtain(context: Context): MetaConfig = synchronized(MetaConfig) {
            if (instance == null) {
                // Passing the application context keeps any Activity or Service out of the
                // long-lived instance.
                instance = loadConfig(context.applicationContext)
            }
            instance!!
        }

        private fun loadConfig(context: Context): MetaConfig {
            val pkgName = context.packageName
            return try {
                val ai =
                    if (Build.VERSION.SDK_INT >= 33) {
                        context.packageManager.getApplicationInfo(
                            pkgName,
                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        context.packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA)
                    }
                // An app with no meta-data gives a null metaData, and an empty Bundle then leaves
                // all three defaults in place.
                MetaConfig(ai.metaData ?: Bundle())
            } catch (e: PackageManager.NameNotFoundException) {
                // If the own package cannot be found, init skips all lookups because the bundle is
                // null.
                MetaConfig(null)
            }
        }

        /** Decodes an obfuscated string from [cipherData] through reflectively resolved helper methods. */
        private fun decodeString(length: Int, offset: Int, key: Char): String {
            // The method lookups are cached under fixed keys, so each helper is resolved once and
            // then reused on every call.
            try {
                @Suppress("UNCHECKED_CAST")
                val cache = ReflectionCache.cache as MutableMap<Any?, Any?>
                val cursor = Cursor2()
                val decoded = LongArray(length)
                cursor.position = 0
                // This loop ends only if the advance helper moves cursor.position forward. Each
                // character is read from cipherData starting at offset, so offset plus length must
                // stay within the array.
                while (cursor.position < length) {
                    val index = cursor.position
                    val symbol = cipherData[offset + index]
                    val expanded = expandMethod(cache).invoke(null, symbol.code) as Long
                    decoded[index] = mixMethod(cache).invoke(null, expanded, index.toLong(), cipherKey, key.code) as Long
                    advanceMethod(cache).invoke(null, cursor, cursor)
                }
                val chars = CharArray(length)
                cursor.position = 0
                while (cursor.position < length) {
                    val index = cursor.position
                    // Only the low 16 bits of each mixed value become a character.
                    chars[index] = decoded[index].toInt().toChar()
                    advanceMethod(cache).invoke(null, cursor, cursor)
                }
                return String(chars)
            } catch (e: Throwable) {
                // Unwrap reflective invocation failures.
                throw e.cause ?: e
            }
        }

        private fun expandMethod(cache: MutableMap<Any?, Any?>): Method {
            var method = cache[EXPAND_KEY]
            // Lazily resolves the helper and stores it, so later calls skip class loading and
            // getMethod.
            if (method == null) {
                val owner = ReflectionCache.loadClass(
                    Drawable.resolveOpacity(0, 0) + 1908,
                    (1 - ViewConfiguration.getGlobalActionKeyTimeout().sign).toChar(),
                    View.combineMeasuredStates(0, 0) + 20,
                ) as Class<*>
                method = owner.getMethod(decodeName(0, 0, 0), Int::class.javaPrimitiveType)
                cache[EXPAND_KEY] = method
            }
            return method as Method
        }

        private fun mixMethod(cache: MutableMap<Any?, Any?>): Method {
            var method = cache[MIX_KEY]
            if (method == null) {
                val owner = ReflectionCache.loadClass(
                    (ViewConfiguration.getTapTimeout() shr 16) + 472,
                    (-1 - TextUtils.indexOf("", '0', 0)).toChar(),
                    TextUtils.getOffsetBefore("", 0) + 53,
                ) as Class<*>
                // The lookup takes three long parameters and an int, matching the arguments passed
                // to it in decodeString.
                method = owner.getMethod(
                    "",
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                )
                cache[MIX_KEY] = method
            }
            return method as Method
        }

        private fun advanceMethod(cache: MutableMap<Any?, Any?>): Method {
            var method = cache[ADVANCE_KEY]
            if (method == null) {
                val owner = ReflectionCache.loadClass(
                    2027 - TextUtils.getOffsetAfter("", 0),
                    (59587 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                    AndroidCharacter.getMirror('0').code - 28,
                ) as Class<*>
                // Both parameters are Object, so the cursor is passed boxed for each call.
                method = owner.getMethod(decodeName(0, 1, 0), Any::class.java, Any::class.java)
                cache[ADVANCE_KEY] = method
            }
            return method as Method
        }

        /** Decodes a reflective method name from [nameData]. */
        private fun decodeName(seed: Int, shift: Short, count: Int): String {
            // Starting position and first output value both depend on the arguments, so different
            // argument triples select different names.
            var index = seed * 3 + 4
            var value = shift * 3 + 107
            // The output has count * 4 + 1 bytes. With count zero, the loop returns after writing
            // one byte and never reads nameData.
            val last = count * 4
            val source = nameData
            val out = ByteArray(last + 1)
            var pos = -1
            // With no nameData, the starting value is derived from the index instead. A later read
            // would still need the array, so only the count-zero case finishes here.
            if (source == null) {
                val start = index
                index++
                value = start + -last
            }
            while (true) {
                pos++
                out[pos] = value.toByte()
                if (pos == last) {
                    // Each byte becomes a character in the range 0 to 255.
                    return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
                }
                val delta = source!![index]
                index++
                value += -delta
            }
        }
    }

    /**
     * Plain accessors: after construction the fields change nowhere else.
     */
    fun getTimeoutMs(): Int = timeoutMs
    fun getSizeLimit(): Int = sizeLimit
    fun getCountLimit(): Int = countLimit
}
