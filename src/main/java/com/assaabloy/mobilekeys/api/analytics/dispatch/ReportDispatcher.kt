/*
 * Runs analytics work on background coroutines and logs any uncaught failure from them. Three
 * scopes share one dispatcher and one exception handler, and each has its own SupervisorJob, so a
 * failing task does not cancel its siblings. scheduleIndexed and scheduleTask skip a new request
 * while their previous job is still active, while post launches every action it gets. On failure,
 * the handler finds its logger and message helpers through reflective methods cached in
 * ReflectionCache.methods, then rebuilds the message from packed tables and logs the exception
 * with it.
 */
package com.assaabloy.mobilekeys.api.analytics.dispatch

import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.DecodeState3
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tasks.Action
import tasks.ReflectiveCall
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.lang.reflect.Method

/**
 * The private constructor takes the dispatcher, and both public constructors end up passing
 * Dispatchers.IO.
 */
class ReportDispatcher private constructor(dispatcher: CoroutineDispatcher) : ReportSink {

	/**
	 * All three scopes share this handler, so an uncaught failure in any launched task reaches
	 * handleException.
	 */
	private val exceptionHandler = ExceptionLogger(CoroutineExceptionHandler.Key, this)

	/**
	 * With SupervisorJob, a failed posted action does not cancel this scope or the other actions
	 * in it.
	 */
	private val postScope = CoroutineScope(dispatcher + SupervisorJob() + exceptionHandler)

	private val taskScope = CoroutineScope(dispatcher + SupervisorJob() + exceptionHandler)

	private val indexedScope = CoroutineScope(dispatcher + SupervisorJob() + exceptionHandler)

	/**
	 * These hold the latest job from scheduleTask and from scheduleIndexed, and they are what the
	 * active-job checks read.
	 */
	private var singleJob: Job? = null
	private var indexedJob: Job? = null

	constructor(marker: Byte) : this(Dispatchers.IO)

	constructor() : this(0.toByte())

	/**
	 * Extra requests are dropped, not queued, while a job is pending or running. For example, two
	 * calls 100 ms apart with delayMs 500 give one run, about 500 ms after the first call.
	 */
	override fun scheduleIndexed(delayMs: Int, task: ReflectiveCall) {
		if (indexedJob?.isActive == true) {
			return
		}

		indexedJob = indexedScope.launch {
			// The delay suspends and can be cancelled, so cancelling the job during the wait means
			// the task never runs.
			delay(delayMs.toLong())
			task()
		}
	}

	/**
	 * This uses the same single-job guard as scheduleIndexed, but the task starts at once.
	 */
	override fun scheduleTask(task: ReflectiveCall) {
		if (singleJob?.isActive == true) {
			return
		}

		singleJob = taskScope.launch {
			task()
		}
	}

	/**
	 * There is no guard here, so overlapping calls can run at the same time on the dispatcher's
	 * threads.
	 */
	override fun post(task: Action) {
		postScope.launch {
			task()
		}
	}

	/**
	 * This is registered under CoroutineExceptionHandler.Key, which is how the coroutine context
	 * finds it for uncaught exceptions.
	 */
	class ExceptionLogger(key: CoroutineExceptionHandler.Key, private val owner: ReportDispatcher) :
		AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

		override fun handleException(context: CoroutineContext, exception: Throwable) {
			handleStep = (handleTurn + 57) % 128

			// The logger factory is looked up reflectively and cached
			val logger = unwrapped {
				val cache = ReflectionCache.methods
				var method = cache[LOGGER_KEY]
				// The lookup runs only while the key is missing from the cache. Later failures
				// reuse the cached Method.
				if (method == null) {
					val packed = ExpandableListView.getPackedPositionForGroup(0)
					method = (ReflectionCache.loadClass(
						752 - packed.compareTo(0L),
						(ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
						43 - Color.alpha(0)
					) as Class<*>).getMethod("", Class::class.java)
					cache[LOGGER_KEY] = method
				}
				(method as Method).invoke(null, ReportDispatcher::class.java) as Log4KeysLogger
			}

			// Each decoder argument comes from a platform call combined with a constant. The
			// results feed decodeMessage directly, so changing any of these lines changes the
			// message that is built.
			val seed = Process.getGidForName("") - 1652462401
			val uptime = SystemClock.elapsedRealtime()
			val start = 1 - uptime.compareTo(0L)
			val mask = (9 - Color.red(0)).toByte()
			val minVolume = AudioTrack.getMinVolume()
			// shift becomes the sign of the minimum volume: -1, 0 or 1.
			val shift = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1).toShort()
			val offset = TextUtils.lastIndexOf("", '0', 0, 0) - 1521908645

			// intern() returns the canonical pooled instance of the rebuilt message.
			logger.error(decodeMessage(seed, start, mask, shift, offset).intern(), exception)

			val step = handleStep + 9
			handleTurn = step % 128
			if (step % 2 == 0) {
				throw NullPointerException()
			}
		}

		/**
		 * Each *_KEY is one slot in the shared ReflectionCache.methods map, so one reflective
		 * lookup serves every later call.
		 */
		private companion object {
			private const val LOGGER_KEY = -697036319
			private const val APPEND_KEY = 466111261
			private const val BYTE_KEY = -1635358463
			private const val INDEX_KEY = -64891814

			/**
			 * Values are xored with this mask and then cut to a byte or short, so only its low
			 * bits change table entries.
			 */
			private val XOR_MASK = 0xFDCEBB714EE0016EuL.toLong()

			private val NAME_DATA: ByteArray? = byteArrayOf()
			private val shortTable: ShortArray? = null
			private val encodedBytes: ByteArray? = byteArrayOf()

			private val appendSeed = 748589771
			private val charOffsetKey = 1323303285
			private val indexSeed = 341211848

			/**
			 * These counters are stepped throughout the decoder and handler, and each update is
			 * reduced modulo 128.
			 */
			private var decodeStep = 0
			private var decodeTurn = 1
			private var handleStep = 0
			private var handleTurn = 1

			// Rethrows the cause of a failed reflective call
			private inline fun <T> unwrapped(block: () -> T): T =
				try {
					block()
				} catch (failure: Throwable) {
					throw failure.cause ?: failure
				}

			// Rebuilds the log message from the packed tables at runtime
			private fun decodeMessage(seed: Int, start: Int, mask: Byte, shift: Short, offset: Int): String {
				val state = DecodeState3()
				val builder = StringBuilder()
				val offsetKey = charOffsetKey

				var length = unwrapped {
					val cache = ReflectionCache.methods
					var method = cache[INDEX_KEY]
					if (method == null) {
						val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
						val owner = ReflectionCache.loadClass(
							timeout.compareTo(0L) + 2046,
							(TextUtils.getOffsetBefore("", 0) + 64427).toChar(),
							(Process.myPid() shr 22) + 19
						) as Class<*>
						method = owner.getMethod(decodeMethodName(0, 1, 0), Int::class.java, Int::class.java)
						cache[INDEX_KEY] = method
					}
					(method as Method).invoke(null, start, offsetKey) as Int
				}

				// useTable records the -1 case, which later also adds 1 to the start index.
				val useTable = if (length == -1) 1 else 0
				if (useTable != 0) {
					val step = decodeStep + 21
					var turn = step % 128
					decodeTurn = turn
					if (step % 2 == 0) {
						throw ArithmeticException("/ by zero")
					}
					val original = encodedBytes
					var table: ByteArray? = original
					if (original != null) {
						turn += 101
						decodeStep = turn % 128
						val first = if (turn % 2 != 0) 1 else 0
						val converted = ByteArray(original.size)
						// first depends on the counter's parity, so index 0 of converted can stay
						// zero.
						for (index in first until original.size) {
							converted[index] = unwrapped {
								val cache = ReflectionCache.methods
								var method = cache[BYTE_KEY]
								if (method == null) {
									val threadTime = SystemClock.currentThreadTimeMillis()
									val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
									val owner = ReflectionCache.loadClass(
										1390 - threadTime.compareTo(-1L),
										(1 - zoomTimeout.compareTo(0L)).toChar(),
										24 - View.MeasureSpec.getMode(0)
									) as Class<*>
									method = owner.getMethod(decodeMethodName(0, 0, 0), Int::class.java)
									cache[BYTE_KEY] = method
								}
								(method as Method).invoke(null, original[index].toInt()) as Byte
							}
						}
						decodeStep = (decodeTurn + 75) % 128
						table = converted
					}
					if (table != null) {
						val source = encodedBytes
						val seedIndex = indexSeed
						val position = unwrapped {
							val cache = ReflectionCache.methods
							var method = cache[INDEX_KEY]
							if (method == null) {
								val owner = ReflectionCache.loadClass(
									2047 - View.resolveSizeAndState(0, 0, 0),
									(64427 - TextUtils.indexOf("", "", 0)).toChar(),
									19 - View.MeasureSpec.getMode(0)
								) as Class<*>
								method = owner.getMethod(decodeMethodName(0, 1, 0), Int::class.java, Int::class.java)
								cache[INDEX_KEY] = method
							}
							(method as Method).invoke(null, offset, seedIndex) as Int
						}
						// Both terms are cut to a byte before adding, and so is the sum, so the
						// length lands in -128..127.
						length = ((source!![position].toLong() xor XOR_MASK).toInt().toByte() +
							(charOffsetKey.toLong() xor XOR_MASK).toInt()).toByte().toInt()
					} else {
						length = ((shortTable!![offset + (indexSeed.toLong() xor XOR_MASK).toInt()].toLong() xor XOR_MASK)
							.toInt().toShort() + (charOffsetKey.toLong() xor XOR_MASK).toInt()).toShort().toInt()
					}
				}

				// A length of zero or below skips all decoding, and the result is an empty string.
				if (length > 0) {
					val base = offset + length - 2 + (indexSeed.toLong() xor XOR_MASK).toInt()
					val adjust = if (useTable != 0) {
						1
					} else {
						decodeStep = (decodeTurn + 69) % 128
						0
					}
					// This is the start index. The loop below moves it downward with index--
					// through the table.
					state.index = base + adjust

					val appended = unwrapped {
						val cache = ReflectionCache.methods
						var method = cache[APPEND_KEY]
						if (method == null) {
							val classIndex = TextUtils.indexOf("", '0', 0, 0) + 2536
							val classChar = ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 10579).toChar()
							val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
							val classLength = 19 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
							method = (ReflectionCache.loadClass(classIndex, classChar, classLength) as Class<*>)
								.getMethod("", Any::class.java, Int::class.java, Int::class.java, Any::class.java)
							cache[APPEND_KEY] = method
						}
						(method as Method).invoke(null, state, seed, appendSeed, builder) as StringBuilder
					}
					// The reflective call must set state.current before this line, and that value
					// becomes previous, which seeds the loop.
					appended.append(state.current)
					state.previous = state.current

					val source = encodedBytes
					var converted: ByteArray? = source
					if (source != null) {
						decodeTurn = (decodeStep + 101) % 128
						val copy = ByteArray(source.size)
						for (index in source.indices) {
							decodeStep = (decodeTurn + 101) % 128
							copy[index] = (source[index].toLong() xor XOR_MASK).toInt().toByte()
						}
						converted = copy
					}
					val wide = if (converted != null) {
						decodeStep = (decodeTurn + 107) % 128
						1
					} else {
						0
					}

					// count starts at 1 because one character is already written. For example,
					// length 4 runs three passes for four characters in total.
					state.count = 1
					while (state.count < length) {
						if (wide != 0) {
							val step = decodeStep + 35
							decodeTurn = step % 128
							if (step % 2 == 0) {
								val value = (encodedBytes!![state.index].toLong() / -157982841582386834L).toInt().toByte()
								state.current = (state.previous.code shr
									((value.toInt() shl shift.toInt()).toByte().toInt() xor mask.toInt())).toChar()
							} else {
								val value = (encodedBytes!![state.index--].toLong() xor XOR_MASK).toInt().toByte()
								// Each character is the previous code plus a masked delta, so the
								// characters must be produced in order. An error in one shifts all
								// the rest.
								state.current = (state.previous.code +
									((value + shift).toByte().toInt() xor mask.toInt())).toChar()
							}
						} else {
							// This narrow path uses shortTable entries, with the same delta rule
							// cut to a short.
							val value = (shortTable!![state.index--].toLong() xor XOR_MASK).toInt().toShort()
							state.current = (state.previous.code +
								((value + shift).toShort().toInt() xor mask.toInt())).toChar()
						}
						builder.append(state.current)
						state.previous = state.current
						state.count++
					}
				}
				return builder.toString()
			}

			// Rebuilds a reflective method name from the name table
			private fun decodeMethodName(lengthSeed: Byte, base: Int, start: Byte): String {
				// The length is lengthSeed*4+1. With lengthSeed 0 the length is 1, the loop is
				// skipped, and the name comes from the starting value alone, without reading
				// NAME_DATA.
				val length = lengthSeed * 4 + 1
				val data = NAME_DATA
				var current = 120 - base * 2
				var position = start * 2 + 4
				val out = ByteArray(length)
				if (data == null) {
					current += position
					position++
				}
				var index = 0
				// Each later byte is the previous byte plus the next NAME_DATA entry, so position
				// walks forward one entry per character.
				while (index + 1 != length) {
					out[index] = current.toByte()
					current += data!![position]
					position++
					index++
				}
				out[index] = current.toByte()
				// ISO_8859_1 maps each byte to exactly one character, so the name has length
				// characters.
				return String(out, Charsets.ISO_8859_1)
			}
		}
	}
}
