package app.ble

import saltokeys.Key2

/** A key session with a connected lock, started with the key to present. */
interface JustinProcess {
    fun start(digitalKey: Key2)
}
