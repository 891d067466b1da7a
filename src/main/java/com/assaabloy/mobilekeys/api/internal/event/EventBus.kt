/*
 * Delivers event objects, on the application's main thread, to receivers registered for the
 * event's exact class. Static register and unregister calls update a shared map from class to
 * receiver set, and every access is guarded by locking on that map. post, called on the singleton
 * from getInstance, wraps the event and queues a message only when some receiver is registered for
 * its class; the main-thread handler then passes it to deliver, which looks the receivers up again
 * and calls each one. Log messages come from decode, which needs the companion's tables and seed
 * set first and uses methods resolved through ReflectionCache and cached by integer key.
 */
package com.assaabloy.mobilekeys.api.internal.event

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.runtime.state.Cursor2
import java.lang.reflect.Method

/**
 * Built only through getInstance, which passes the application context; the constructor uses it
 * only to reach the main looper.
 */
class EventBus private constructor(context: Context) {
    /**
     * Carries the posted event inside a Message; post sets payload right after construction and
     * deliver reads it back, expecting it non-null.
     */
    internal class EventWrapper {
        var payload: Any? = null
    }

    private val handler: Handler

    init {
        // Bound to the main looper, so handleMessage, and with it every onEvent call, runs on the
        // main thread whatever thread called post.
        handler = object : Handler(context.mainLooper) {
            override fun handleMessage(msg: Message) {
                // If every receiver unregistered between post and handling, deliver returns false
                // and the message falls through to the base Handler behavior.
                if (!deliver(
                        msg.obj as EventWrapper
                    )
                ) {
                    super.handleMessage(msg)
                }
            }
        }
    }

    /**
     * Receivers are matched by the event's runtime class only, so one registered for a supertype
     * or interface receives nothing. This check and the lookup in deliver run at different times,
     * so delivery follows the registrations current when the main thread handles the message.
     */
    fun post(event: Any) {
        synchronized(subscribers) {
            val subIt: MutableSet<EventReceiver>? = subscribers[event.javaClass]
            if (subIt != null) {
                val bundle =
                    EventWrapper()
                bundle.payload = event
                val msg: Message = handler.obtainMessage(0, bundle)
                handler.sendMessage(msg)
            }
        }
    }

    companion object {
        private var nameTable: ByteArray? = null

        private lateinit var encodedChars: CharArray

        /**
         * Set in the init block below, which runs after these initializers, so this 0L does not
         * overwrite it.
         */
        private var decodeSeed: Long = 0L

        private val logger: Log4KeysLogger

        /**
         * The tables and seed are filled before any other use, since register, unregister and
         * deliver all call decode.
         */
        init {
            initNameTable()
            initEncodedChars()
            val loggerKey: Int = -697036319
            // The logger factory method is looked up reflectively and cached.
            logger = try {
                val args = arrayOf<Any?>(EventBus::class.java)
                val cache = ReflectionCache.cache
                var method = cache[loggerKey]
                // On a cache miss the method is resolved once and stored under loggerKey, so later
                // lookups reuse it.
                if (method == null) {
                    method = (ReflectionCache.resolveClass(
                        752 - View.combineMeasuredStates(0, 0),
                        TextUtils.indexOf("", "", 0, 0).toChar(),
                        43 - Color.red(0)
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[loggerKey] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // Rethrows the cause when there is one, so a failure inside the invoked method
                // surfaces as its own exception rather than the reflective wrapper.
                throw e.cause ?: e
            }
        }

        private val lock = Any()

        private var instance: EventBus? = null

        /**
         * register never stores a null set and unregister removes sets once they are empty, so a
         * present key means at least one receiver.
         */
        private val subscribers: MutableMap<Class<*>, MutableSet<EventReceiver>?> = HashMap<Class<*>, MutableSet<EventReceiver>?>()

        @JvmStatic
        fun getInstance(context: Context): EventBus {
            synchronized(lock) {
                if (instance == null) {
                    instance = EventBus(context.applicationContext)
                }
                return instance!!
            }
        }

        @JvmStatic
        fun register(
            subscriber: EventReceiver,
            eventType: Class<*>
        ) {
            synchronized(subscribers) {
                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                // With a positive zoom controls timeout the sign term is 1, giving a 22-character
                // message; argb of all zeros is 0, so reading starts at the table's first entry.
                val length = (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 21
                val offset = Color.argb(0, 0, 0, 0)
                // For any touch slop below 256 the shift yields 0, so the key character is 0.
                val key = (ViewConfiguration.getTouchSlop() shr 8).toChar()
                val message = arrayOfNulls<Any>(1)
                decode(length, offset, key, message)
                logger.debug((message[0] as String).intern(), subscriber)
                var eventSubs: MutableSet<EventReceiver>? =
                    subscribers[eventType]
                if (eventSubs == null) {
                    eventSubs = HashSet<EventReceiver>()
                    subscribers[eventType] = eventSubs
                }
                eventSubs.add(subscriber)
            }
        }

        @JvmStatic
        fun unregister(
            subscriber: EventReceiver,
            eventClass: Class<*>
        ) {
            synchronized(subscribers) {
                val length = 23 - TextUtils.lastIndexOf("", '0', 0)
                val offset = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 22
                val key = (android.os.Process.myPid() shr 22).toChar()
                val message = arrayOfNulls<Any>(1)
                decode(length, offset, key, message)
                logger.debug((message[0] as String).intern(), subscriber)
                val eventSubs: MutableSet<EventReceiver>? =
                    subscribers[eventClass]
                if (eventSubs != null) {
                    eventSubs.remove(subscriber)
                    if (eventSubs.isEmpty()) {
                        subscribers.remove(eventClass)
                    }
                }
            }
        }

        /**
         * Returns true only if at least one receiver was called, which tells handleMessage whether
         * the message was consumed.
         */
        private fun deliver(bundle: EventWrapper): Boolean {
            var delivered: Boolean = false

            synchronized(subscribers) {
                val subs: MutableSet<EventReceiver>? = subscribers[bundle.payload!!.javaClass]
                if (subs != null && !subs.isEmpty()) {
                    // Iterates over a copy, so a receiver that registers or unregisters from
                    // inside onEvent on this thread changes the live set without breaking the
                    // loop.
                    val iterator = ArrayList(subs).iterator()

                    val length = 35 - Color.green(0)
                    val scrollFriction = ViewConfiguration.getScrollFriction()
                    // A positive scroll friction gives 47 - 1 = 46; AudioTrack.getMaxVolume
                    // returns 1.0, so the key below is 1 - 1 = 0.
                    val offset = 47 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
                    val maxVolume = AudioTrack.getMaxVolume()
                    val key = (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar()
                    val message = arrayOfNulls<Any>(1)
                    decode(length, offset, key, message)
                    // The second value logged is the size of the whole map, that is the number of
                    // event classes with receivers, not the count being called.
                    logger.trace(
                        (message[0] as String).intern(),
                        bundle.payload!!.javaClass.simpleName, subscribers.size)

                    // onEvent runs while the subscribers lock is held, so register or unregister
                    // from another thread waits until every receiver has returned.
                    while (iterator.hasNext()) {
                        val subscriber = iterator.next()
                        subscriber.onEvent(bundle.payload)
                        delivered = true
                    }
                }
            }
            return delivered
        }

        private fun initNameTable() {
            // decodeName reads this table only when asked for a name longer than one byte.
            nameTable = byteArrayOf()
        }

        private fun initEncodedChars() {
            encodedChars = charArrayOf()
            decodeSeed = -1487532502540407307L
        }

        // Builds a string from the encoded character table, transforming each
        // character through reflectively resolved helper methods.
        private fun decode(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            val mixKey: Int = 1116823229
            val charKey: Int = -1082056856
            val advanceKey: Int = -1046026790
            val cursor = Cursor2()
            // Works in two passes: the first computes one long per output character, the second
            // turns those longs into characters.
            val values = LongArray(length)
            cursor.position = 0
            // Nothing in this loop body changes cursor.position except the reflective call at its
            // end, so the loop relies on that call to move the cursor forward.
            while (cursor.position < length) {
                val index = cursor.position
                // Reads encodedChars from offset through offset + length - 1, so the table must
                // hold that many entries past offset.
                val encoded = encodedChars[offset + index]
                val cache = ReflectionCache.cache
                val charValue: Long = try {
                    var method = cache[charKey]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            1907 - TextUtils.lastIndexOf("", '0', 0, 0),
                            Color.blue(0).toChar(),
                            19 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>
                        val nameStart: Byte = 0
                        val nameSeed: Byte = nameStart
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameStart.toShort(), nameSeed, nameSeed.toShort(), name)
                        // Resolved only on the first miss and cached under charKey, so later
                        // characters and later decode calls skip the lookup.
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[charKey] = method
                    }
                    (method as Method).invoke(null, encoded.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val position = cursor.position.toLong()
                // Combines the character's value with its position, decodeSeed and the key
                // character into the value kept for that slot.
                val mixed: Long = try {
                    var method = cache[mixKey]
                    if (method == null) {
                        val classId = TextUtils.indexOf("", "") + 472
                        val classKey = (TextUtils.indexOf("", '0', 0, 0) + 1).toChar()
                        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.resolveClass(
                            classId,
                            classKey,
                            54 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)
                        ) as Class<*>
                        val longType = Long::class.javaPrimitiveType
                        method = owner.getMethod("", longType, longType, longType, Int::class.javaPrimitiveType)
                        cache[mixKey] = method
                    }
                    (method as Method).invoke(null, charValue, position, decodeSeed, key.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                values[index] = mixed
                try {
                    var method = cache[advanceKey]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            2026 - KeyEvent.getModifierMetaStateMask().toByte(),
                            (Color.red(0) + 59588).toChar(),
                            TextUtils.lastIndexOf("", '0', 0) + 21
                        ) as Class<*>
                        val nameStart: Byte = 0
                        val nameSeed: Byte = (nameStart + 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        // A length seed of 0 makes decodeName return a one-character name.
                        decodeName(nameStart.toShort(), nameSeed, (nameSeed - 1).toByte().toShort(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[advanceKey] = method
                    }
                    (method as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            val chars = CharArray(length)
            cursor.position = 0
            while (cursor.position < length) {
                val index = cursor.position
                // Only the low 16 bits of each computed value survive the conversion to a
                // character.
                chars[index] = values[index].toInt().toChar()
                try {
                    val cache = ReflectionCache.cache
                    var method = cache[advanceKey]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            2027 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            (59588 - TextUtils.indexOf("", "")).toChar(),
                            20 - Drawable.resolveOpacity(0, 0)
                        ) as Class<*>
                        val nameStart: Byte = 0
                        val nameSeed: Byte = (nameStart + 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameStart.toShort(), nameSeed, (nameSeed - 1).toByte().toShort(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[advanceKey] = method
                    }
                    (method as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The result is returned through the one-element array, matching how the callers read
            // message[0].
            out[0] = String(chars)
        }

        // Builds a short method name from the name table.
        private fun decodeName(start: Short, seed: Byte, lengthSeed: Short, out: Array<Any?>) {
            // The output holds 1 - 4 * lengthSeed bytes, so lengthSeed must be 0 or negative. With
            // lengthSeed 0, scaledLength and last are 0, so the loop stores the single byte seed *
            // 3 + 107 and returns before reading the table.
            val scaledLength = lengthSeed * 4
            var current = seed * 3 + 107
            val table = nameTable
            var tableIndex = start * 3 + 4
            val bytes = ByteArray(1 - scaledLength)
            val last = 0 - scaledLength
            var index: Int
            // With no table, current is shifted by the starting index and the index moves one past
            // it.
            if (table == null) {
                index = 0
                current = tableIndex++ + current
            } else {
                index = 0
            }
            while (true) {
                bytes[index] = current.toByte()
                if (index == last) {
                    // Builds the string with a high byte of 0, so each byte becomes one character
                    // in the range 0 to 255.
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                index++
                val step = table!![tableIndex]
                tableIndex++
                current += step
            }
        }
    }
}
