package saltoerrors

/**
 * An error of a lock system B opening, with its code: 400 generic, 401 already running, 402 key
 * not valid, 403 no adapter, 404/501/504/506/507 a missing permission, 405 Bluetooth off,
 * 406 disconnected, 407 session not active, 409 services not found, 410 no lock in time,
 * 412 version not supported, 416 scan failed, 500 service not bound, 502/505 location off.
 * app/ble throws and catches it, and the opening's callback receives it in onError.
 */
class SaltoError(val code: Int, message: String = "Lock system B error $code") : RuntimeException(message)
