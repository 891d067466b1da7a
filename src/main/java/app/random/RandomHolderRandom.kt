/*
 * Supplies a java.util.Random taken from a RandomHolder, fetched and cast again on every read of
 * random.
 */
package app.random

import java.util.Random

class RandomHolderRandom : RandomProvider() {
    private val randomHolder = RandomHolder()

    override val random: Random get() = randomHolder.get() as Random
}
