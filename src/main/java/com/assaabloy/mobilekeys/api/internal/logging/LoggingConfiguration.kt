/*
 * Holds where file logging writes, fixed once built: the Builder keeps an optional directory,
 * withDefaults points it at the app's files folder, and build copies it into a
 * LoggingConfiguration.
 */
package com.assaabloy.mobilekeys.api.internal.logging

import android.content.Context
import java.io.File

/** Where the engine's file logging writes. */
class LoggingConfiguration private constructor(val logDirectory: File?) {

    class Builder(private val context: Context) {
        private var logDirectory: File? = null

        /** The app's files folder. */
        fun withDefaults(): Builder {
            logDirectory = context.filesDir
            return this
        }

        /**
         * Without a call to withDefaults the directory stays null.
         */
        fun build(): LoggingConfiguration = LoggingConfiguration(logDirectory)
    }
}
