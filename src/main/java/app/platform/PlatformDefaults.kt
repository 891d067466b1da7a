/*
 * One shared Implementations instance hands out defaults; defaultRandom builds a new
 * RandomHolderRandom on each call.
 */
package app.platform

import app.random.Random2
import app.random.RandomHolderRandom

/** The platform's default implementations. */
object PlatformDefaults {
    val implementations = Implementations()

    class Implementations {
        fun defaultRandom(): Random2 = RandomHolderRandom()
    }
}
