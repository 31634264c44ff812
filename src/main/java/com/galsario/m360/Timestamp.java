/*
 * Holds one instant in two forms kept in step: milliseconds, and a 64-bit packed value with whole
 * seconds in the upper 32 bits and a fraction of a second, in units of 1/2^32 second, in the lower
 * 32. Each public setter recomputes every other field from its argument.
 */
package com.galsario.m360;

public class Timestamp {
	private long seconds;
	private long fraction;
	private long millis;
	private long packed;

	public long getSeconds() {
		return seconds;
	}

	private void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public long getFraction() {
		return fraction;
	}

	private void setFraction(long fraction) {
		this.fraction = fraction;
	}

	public long getMillis() {
		return millis;
	}

	public Timestamp setMillis(long m) {
		millis = m;

		seconds = millis / 1000;
		// Example: 1500 ms gives seconds 1 and fraction 500 * 2^32 / 1000 = 0x80000000, so packed
		// is 0x0000000180000000.
		fraction = (millis % 1000) * 0x100000000L / 1000;
		packed = (seconds << 32) | fraction;
		return this;
	}

	public long getPacked() {
		return packed;
	}

	public Timestamp setPacked(long p) {
		packed = p;

		seconds = packed >>> 32;
		seconds &= 0xFFFFFFFFL;

		fraction = packed;
		fraction &= 0xFFFFFFFFL;

		/* convert the fraction to milliseconds, round up at 0.5 ms */
		// Example: packed 0x0000000580000000 gives 5 s plus 500 ms, so 5500 ms.
		millis = 1000 * seconds + Math.round(1000.0 * fraction / 0x100000000L);
		return this;
	}
}
