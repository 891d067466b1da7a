package app.ble

import au.com.ds.ef.StatefulContext as FlowContext
import saltoerrors.SaltoError as ErrorResult

abstract class OperationBase : FlowContext() {

    @JvmField
    var listener: ErrorResult? = null

    companion object
}
