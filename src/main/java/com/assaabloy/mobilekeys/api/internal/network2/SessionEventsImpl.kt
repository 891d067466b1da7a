/*
 * Turns the lifecycle points of one network reader session into NetworkConnectionEvent objects
 * tagged with its session id. It also hands the session the event bus and a logger. The logger
 * comes from a reflected static factory method whose Method is stored in
 * ReflectionCache.methodCache under a fixed key. Only the first instance to miss the cache pays
 * for the lookup. When the session closes, one network-connection statistics record is written
 * through the given EventPublisher.
 */
package com.assaabloy.mobilekeys.api.internal.network2

import android.os.SystemClock
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.HceEventListener
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.event.EventBus
import com.assaabloy.mobilekeys.api.internal.statistics.ConnectionStatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEventType
import com.assaabloy.mobilekeys.api.internal.util.EventPublisher
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import java.lang.reflect.Method

/**
 * Each instance serves exactly one session id, which every event it builds carries.
 */
internal class SessionEventsImpl(
    private val sessionId: String,
    private val broadcaster: EventBus
) : HceEventListener {
    private val logger: Log4KeysLogger

    init {
        // The logger factory is resolved reflectively and cached in the shared method cache
        val loggerKey = -697036319
        logger = try {
            val cache = ReflectionCache.methodCache
            // A cached Method skips class resolution entirely, and only a miss resolves and stores
            // it.
            var method = cache[loggerKey]
            if (method == null) {
                val first = View.resolveSize(0, 0) + 752
                val second = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
                val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                method = (ReflectionCache.resolveClass(
                    first, second,
                    44 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)
                ) as Class<*>).getMethod("", Class::class.java)
                cache[loggerKey] = method
            }
            (method as Method).invoke(null, SessionEventsImpl::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps errors from the target in an InvocationTargetException, so the
            // cause is rethrown instead. Construction then fails with the original error.
            throw e.cause ?: e
        }
    }

    override fun getEventBroadcaster() = broadcaster

    override fun getLogger(): Log4KeysLogger = logger

    override fun onSessionOpenedEvent(): Any = NetworkConnectionEvent.connectionOpened(sessionId)

    /**
     * The raw status word is converted to a ReaderConnectionInfoType, so listeners receive the
     * mapped type and not the status word itself.
     */
    override fun onSessionInfoEvent(statusWord: StatusWord): Any =
        NetworkConnectionEvent.connectionInfo(sessionId, ReaderConnectionInfoType.fromStatusWord(statusWord))

    override fun onSessionClosedEvent(): Any = NetworkConnectionEvent.connectionClosed(sessionId)

    override fun reportOnClosed(statisticsRecorder: EventPublisher) {
        // Records a single NETWORK_CONNECTION event in which every numeric field is zero and every
        // text field is empty.
        statisticsRecorder.recorder.record(
            ConnectionStatisticsEvent(StatisticsEventType.NETWORK_CONNECTION, 0, 0L, "", 0L, 0L, 0L, "")
        )
    }
}
