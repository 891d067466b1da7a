package app.ble

import saltoerrors.SaltoError

/** The error for a lock result that is neither an opening nor a refusal (app.result.ResultCode). */
object ErrorMapper {
    fun toError(code: Byte?): SaltoError =
        SaltoError(400, if (code == null) "The lock sent no result" else "The lock answered with result code $code")
}
