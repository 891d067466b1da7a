/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package app.ble

internal class FlowException(s: String) : RuntimeException(s)
