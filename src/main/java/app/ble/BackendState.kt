/*
 * Keeps a process-wide on/off flag for each Backend in a synchronized EnumMap, reached only
 * through the companion. Every call first creates the map lazily under a class lock, and a backend
 * that was never set reads as false.
 */
package app.ble

import java.util.Collections
import java.util.EnumMap

internal class BackendState private constructor() {

    companion object Accessor {
        @Volatile
        private var instance: BackendState? = null
        /**
         * This lateinit map is assigned only inside ensureInitialized, which both accessors call
         * before touching it.
         */
        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        fun setState(backend: Backend, value: Boolean) {
            ensureInitialized()
            mStateMap[backend] = value
        }

        fun getState(backend: Backend?): Boolean {
            ensureInitialized()
            if (mStateMap.containsKey(backend)) {
                return mStateMap[backend]!!
            }
            return false
        }

        private fun ensureInitialized() {
            if (instance == null) {
                synchronized(BackendState::class.java) {
                    if (instance == null) {
                        mStateMap = Collections.synchronizedMap(EnumMap(Backend::class.java))
                        instance = BackendState()
                    }
                }
            }
        }
    }
}
