/*
 * Unchecked exception type that carries only a message string.
 */
package app.ble

class SessionException2(message: String) : RuntimeException(message)
