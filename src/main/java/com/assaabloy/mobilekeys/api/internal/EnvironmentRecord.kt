package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.seos.access.domain.SeosTag

/** The data object in the secure element that names the environment (server) the endpoint was set up with. */
class EnvironmentRecord private constructor(private val environmentCode: Int) {

    fun environmentCode(): Int = environmentCode

    companion object {
        /** Tag of the record's data object (chosen by this project: the first commit does not hold it). */
        @JvmField
        val OBJECT_TAG = SeosTag(0xDF20)

        /** No record in the secure element. */
        @JvmField
        val EMPTY = EnvironmentRecord(-1)

        /** The record's data: the environment code in its first byte. */
        @JvmStatic
        fun parse(data: ByteArray): EnvironmentRecord =
            if (data.isEmpty()) EMPTY else EnvironmentRecord(data[0].toInt() and 0xff)
    }
}
