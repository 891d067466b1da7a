/*
 * Answers whether a state type is enabled, using a lazily created shared enum map. Any type
 * without an entry counts as enabled.
 */
package app.ble

import java.util.EnumMap

internal class StateRegistry private constructor() {
    companion object {
        @Volatile
        private var instance: StateRegistry? = null

        private lateinit var mStateMap: MutableMap<StateType, Boolean>

        /**
         * Double-checked locking creates the map and the instance once. The unsynchronised first
         * check reads the volatile instance field.
         */
        private fun ensureInitialized() {
            if (instance == null) {
                synchronized(StateRegistry::class.java) {
                    if (instance == null) {
                        mStateMap = EnumMap<StateType, Boolean>(StateType::class.java)
                        instance = StateRegistry()
                    }
                }
            }
        }

        fun isStateEnabled(stateType: StateType): Boolean {
            ensureInitialized()
            if (mStateMap.containsKey(stateType)) {
                return mStateMap[stateType]!!
            }
            return true
        }
    }
}
