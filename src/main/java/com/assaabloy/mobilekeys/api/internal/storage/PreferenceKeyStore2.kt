/*
 * Keeps the salt for SecureDataStore in shared preferences as a hex string under a key name
 * produced by decode. readOrCreateSalt returns the stored bytes when present. Otherwise it
 * generates new bytes, writes them synchronously, and returns them only if the write commits.
 * decode runs a per-character loop over a DecodeState whose index, current value and table slots
 * are updated through methods resolved by reflection and cached in ReflectionCache.methods.
 * methodName builds some of those method names from NAME_TABLE.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils
import com.decoder.state.DecodeState
import java.lang.reflect.Method

class PreferenceKeyStore2(context: Context, private val preferences: SharedPreferences) :
    SecureDataStore(context) {

    /**
     * commit is used instead of apply because its boolean result is needed to detect a failed
     * write before the salt is returned.
     */
    @SuppressLint("ApplySharedPref")
    override fun readOrCreateSalt(): ByteArray {
        val existingKey = preferences.getString(decode("", "", 165319509, '\u0000', "").intern(), null)

        // Once stored, the same salt is returned on every later call, converted from hex back to
        // bytes.
        if (existingKey != null) {
            return HexUtils.toBytes(existingKey)
        }

        val generatedKey = generateRandomBytes()

        val editor = preferences.edit()
        // The key name is decoded with the same arguments as for the read, so the read and the
        // write use one name. If commit fails, the new bytes are never returned, so no caller gets
        // a salt that was not persisted.
        if (!editor.putString(decode("", "", 165319509, '\u0000', "").intern(), HexUtils.toHex(generatedKey)).commit()) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED)
        }

        return generatedKey
    }

    private companion object {
        private const val KEY_CHAR = '\ue119'
        private const val KEY_INT = -258088679
        private const val KEY_LONG = -7743883713541041349L
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        // Table from which the names of the reflectively called methods are built
        private val NAME_TABLE = byteArrayOf()

        /**
         * Allocates 1 - lengthOffset * 4 bytes starting at start * 4 + 104. With lengthOffset 0
         * the size is 1 and the loop returns before reading NAME_TABLE: start 0 gives byte 104 and
         * start 1 gives 108.
         */
        private fun methodName(start: Int, tableOffset: Byte, lengthOffset: Int): String {
            var tableIndex = tableOffset * 4 + 4
            val lengthDelta = lengthOffset * 4
            var value = start * 4 + 104
            val bytes = ByteArray(1 - lengthDelta)
            val last = 0 - lengthDelta
            var position = 0
            while (true) {
                bytes[position] = value.toByte()
                if (position == last) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                value += NAME_TABLE[tableIndex]
                tableIndex++
                position++
            }
        }

        // Decodes an obfuscated string with the help of reflectively resolved methods
        private fun decode(table: String, seed: String, shift: Int, mask: Char, encoded: String): String {
            val encodedChars = encoded.toCharArray()
            val seedChars = seed.toCharArray()
            val tableChars = table.toCharArray()
            // Requires seed to have at least one char and table at least three; the loop below
            // reads seed indices up to 3.
            seedChars[0] = (seedChars[0].code xor mask.code).toChar()
            tableChars[2] = tableChars[2] + shift.toChar().code
            // Output has exactly as many chars as encoded, one per loop pass.
            val output = CharArray(encodedChars.size)
            val state = DecodeState()
            @Suppress("UNCHECKED_CAST")
            val cache = ReflectionCache.methods as MutableMap<Any, Any>
            val intType = Int::class.javaPrimitiveType
            state.index = 0
            while (state.index < encodedChars.size) {
                try {
                    var firstIndexMethod = cache[386230242] as Method?
                    if (firstIndexMethod == null) {
                        firstIndexMethod = (ReflectionCache.loadClass(2126, '\u0000', 19) as Class<*>)
                            .getMethod(methodName(0, 0, 0), Any::class.java)
                        cache[386230242] = firstIndexMethod
                    }
                    // firstIndex picks the table char fed into this step, and secondIndex picks
                    // the seed and table slots overwritten afterwards.
                    val firstIndex = firstIndexMethod.invoke(null, state) as Int

                    var secondIndexMethod = cache[-1684721868] as Method?
                    if (secondIndexMethod == null) {
                        secondIndexMethod = (ReflectionCache.loadClass(973, 36902.toChar(), 16) as Class<*>)
                            .getMethod("", Any::class.java)
                        cache[-1684721868] = secondIndexMethod
                    }
                    val secondIndex = secondIndexMethod.invoke(null, state) as Int

                    val seedValue = seedChars[state.index % 4].code * 32718
                    val tableValue = tableChars[firstIndex]
                    var stepMethod = cache[-1527941699] as Method?
                    if (stepMethod == null) {
                        stepMethod = (ReflectionCache.loadClass(1726, 838.toChar(), 17) as Class<*>)
                            .getMethod(methodName(1, 0, 0), Any::class.java, intType, intType)
                        cache[-1527941699] = stepMethod
                    }
                    // Updates the state from the scaled seed char and the table char;
                    // state.current is read only after this call.
                    stepMethod.invoke(null, state, seedValue, tableValue.code)

                    val mixedSeed = seedChars[secondIndex].code * 32718
                    val mixedTable = tableChars[firstIndex]
                    var mixMethod = cache[-201115866] as Method?
                    if (mixMethod == null) {
                        mixMethod = (ReflectionCache.loadClass(905, 25708.toChar(), 17) as Class<*>)
                            .getMethod("", intType, intType)
                        cache[-201115866] = mixMethod
                    }
                    // Overwrites a table slot, so later passes see the modified table; the order
                    // of these calls decides every later output char.
                    tableChars[secondIndex] = mixMethod.invoke(null, mixedSeed, mixedTable.code) as Char

                    val current = state.current
                    // Feeds the current value back into the seed so it affects later passes.
                    seedChars[secondIndex] = current
                    val index = state.index
                    // The key part of this expression is the same on every pass. The xor is done
                    // in Long, then truncated to Int and then Char, so only the low 16 bits
                    // remain.
                    output[index] = (current.code.toLong() xor encodedChars[index].code.toLong() xor
                        (KEY_LONG xor KEY_MASK) xor (KEY_INT.toLong() xor KEY_MASK).toInt().toLong() xor
                        (KEY_CHAR.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                    // Unlike the loop in ConnectionFactory, the index is advanced here directly.
                    state.index = index + 1
                } catch (throwable: Throwable) {
                    throw throwable.cause ?: throwable
                }
            }
            return String(output)
        }
    }
}
