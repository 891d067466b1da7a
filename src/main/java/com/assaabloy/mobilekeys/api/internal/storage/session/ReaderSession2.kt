/*
 * Runs an endpoint job as a chain of ActionHandler steps. Each handler's getState is asked in list
 * order, and the first that returns FAILED stops the chain. Whichever way the job ends, the
 * statistics recorder is flushed before a TransactionResult for the callback is returned.
 */
package com.assaabloy.mobilekeys.api.internal.storage.session

import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.retry.Outcome
import com.assaabloy.mobilekeys.api.internal.retry.Startable
import com.assaabloy.mobilekeys.api.internal.retry.TransactionResult
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler

/** The steps of an endpoint job, run in order; the first that fails ends the job with a failure. */
class ReaderSession2(
    private val actionHandlers: List<ActionHandler>,
    private val statisticsRecorder: StatisticsRecorder,
    private val callback: MobileKeysCallback
) : Startable {
    override fun execute(): Outcome {
        for (handler in actionHandlers) {
            // Only FAILED stops the chain; any other state, such as NOT_MIGRATED, lets the next
            // handler run.
            if (handler.getState() == ActionHandler.MigrationState.FAILED) {
                statisticsRecorder.flush()
                // The error has code ENDPOINT_ERROR and names the handler's class: a handler of
                // class Foo gives "Foo failed".
                return TransactionResult(callback, com.assaabloy.mobilekeys.api.internal.util.ApiException(
                    InternalErrorCode.ENDPOINT_ERROR, handler.javaClass.simpleName + " failed"))
            }
        }
        statisticsRecorder.flush()
        // No error is given, since no handler returned FAILED.
        return TransactionResult(callback)
    }
}
