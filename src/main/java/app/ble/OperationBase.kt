package app.ble

import errors.ErrorResult

abstract class OperationBase : FlowContext() {

    @JvmField
    var listener: ErrorResult? = null

    companion object
}
