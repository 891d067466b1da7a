/*
 * Base flow context that carries an optional error result in listener.
 */
package app.ble

import au.com.ds.ef.StatefulContext
import saltoerrors.SaltoError as ErrorResult

abstract class OperationBase : StatefulContext() {

    @JvmField
    var listener: ErrorResult? = null

    companion object
}
