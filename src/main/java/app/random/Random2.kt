/*
 * Abstract random source where subclasses supply only nextBits. nextInt takes 32 bits from it, and
 * the bounded and range draws build on nextInt or nextBits. The companion Default forwards every
 * call to the platform's default implementation.
 */
package app.random

import app.platform.PlatformDefaults
import java.io.Serializable

abstract class Random2 {

    abstract fun nextBits(bitCount: Int): Int


    open fun nextInt(): Int = nextBits(32)




    open fun nextIntBounded(until: Int): Int { return nextIntRange(0, until) }


    open fun nextIntRange(from: Int, until: Int): Int {
        RandomChecks.checkRange(from, until)
        val n = until - from

        // Empty or overflowing range: draw until a value falls inside it
        if (n <= 0 && n != Int.MIN_VALUE) {
            var bits: Int
            do {
                bits = nextInt()
                if (from <= bits && bits < until){
                    return bits
                }
            } while (true)
        }

        val nm1 = n - 1
        val populationSize = n

        var bits: Int
        var value: Int

        // True only when n is a power of two, because n and -n share just the lowest set bit. For
        // example, 8 and -8 gives 8, so a direct bit draw is used, while 6 and -6 gives 2.
        if ((-populationSize and populationSize) == populationSize) {
            value = nextBits(RandomChecks.fastLog2(populationSize))
        } else {
            do {
                // Takes 31 non-negative bits. bits - value + n - 1 overflows negative only for
                // draws in the last partial block of n, and those would favour small values, so
                // they are retried.
                bits = nextInt().ushr(1)
                value = bits % n
            } while (bits - value + nm1 < 0)
        }
        return from + value
    }

    /**
     * Overriding all four methods keeps the default implementation's own versions in use instead
     * of this class's derived ones.
     */
    companion object Default : Random2(), Serializable {
        private val defaultImpl: Random2 = PlatformDefaults.implementations.defaultRandom()

        override fun nextBits(bitCount: Int) = defaultImpl.nextBits(bitCount)
        override fun nextInt(): Int {
            return defaultImpl.nextInt()
        }

        override fun nextIntBounded(until: Int): Int {
            return defaultImpl.nextIntBounded(until)
        }

        override fun nextIntRange(from: Int, until: Int): Int {
            return defaultImpl.nextIntRange(from, until)
        }
    }

}
