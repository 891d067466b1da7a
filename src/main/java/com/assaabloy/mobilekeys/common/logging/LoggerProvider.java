/*
 * Declares one lookup that returns a non-null Log4KeysLogger for the given class.
 */
package com.assaabloy.mobilekeys.common.logging;

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger;

import org.jetbrains.annotations.NotNull;

public interface LoggerProvider {

    @NotNull
    <T> Log4KeysLogger getLogger(@NotNull Class<T> clazz);
}
