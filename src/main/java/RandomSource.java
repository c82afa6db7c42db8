/**
 * State of the 48-bit linear congruential generator that the ScreenManager seeds and the
 * Ticker steps to tag its tasks.
 */
final class RandomSource
{
    static long seed;
    /**
     * Keeps the seed to its low 48 bits.
     */
    static long mask = 0xFFFFFFFFFFFFL;
}
