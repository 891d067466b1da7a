package app.random

/** A Random2 that takes its bits from a java.util.Random. */
abstract class RandomProvider : Random2() {
    abstract val random: java.util.Random

    override fun nextBits(bitCount: Int): Int =
        if (bitCount == 0) 0 else random.nextInt().ushr(32 - bitCount)
}
