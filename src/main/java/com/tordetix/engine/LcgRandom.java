package com.tordetix.engine;

import com.tordetix.util.GameUtil;

/**
 * 48-bit linear congruential pseudorandom number generator.
 */
public class LcgRandom {

	/**
	 * The internal 48-bit state of this generator.
	 */
	private long seed;

	public LcgRandom() {
		this(GameUtil.currentTimeMillis());
	}

	public LcgRandom(long seed) {
		setSeed(seed);
	}

	/**
	 * Sets the state of this generator to
	 * 
	 * <pre>
	 * (seed ^ 0x5DEECE66DL) &amp; ((1L &lt;&lt; 48) - 1)
	 * </pre>
	 * 
	 * @param seed
	 *            the initial seed
	 */
	public synchronized void setSeed(long seed) {
		// Only the low 48 bits are kept, so seeds that differ only above bit 47 give the same
		// sequence. The constants are those of java.util.Random.
		this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	/**
	 * Advances the state to
	 * 
	 * <pre>
	 * (seed * 0x5DEECE66DL + 0xBL) &amp; ((1L &lt;&lt; 48) - 1)
	 * </pre>
	 * 
	 * and returns
	 * 
	 * <pre>
	 * (int)(seed &gt;&gt;&gt; (48 - bits))
	 * </pre>
	 * 
	 * @param bits
	 *            random bits
	 * @return the next pseudorandom value
	 */
	protected synchronized int next(int bits) {
		long nextseed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		seed = nextseed;
		return (int) (nextseed >>> (48 - bits));
	}

	/**
	 * Returns the next pseudorandom {@code int} value.
	 */
	public int nextInt() {
		return next(32);
	}

	/**
	 * Returns a pseudorandom {@code int} value in the range <b>[0..n)</b>.
	 * 
	 * @param n
	 *            The bound on the random number to be returned. Must be
	 *            positive.
	 * @return a pseudorandom {@code int} value between {@code 0} (inclusive)
	 *         and {@code n} (exclusive).
	 * @exception IllegalArgumentException
	 *                if n is not positive.
	 */
	public int nextBounded(int n) {
		if (n <= 0)
			throw new IllegalArgumentException("n must be positive");

		if ((n & -n) == n) // i.e., n is a power of 2
			return (int) ((n * (long) next(31)) >> 31);

		int bits, val;
		do {
			bits = next(31);
			val = bits % n;
		} while (bits - val + (n - 1) < 0);
		return val;
	}

	public long nextLong() {
		// it's okay that the bottom word remains signed.
		return ((long) (next(32)) << 32) + next(32);
	}

}
