/*
 * Holds a duration in seconds as a double and converts to and from IBI milliseconds by a factor of
 * 1000; plus and minus return new objects, while add changes this one.
 */
package com.renbevo.hmbase;

public class Elapsed
{
	double time;
	public double count() { return time; }
	public static final int kIntDefaultCycleLenSecs = 64;
	public Elapsed() { super(); }
	public Elapsed(double time) { super(); this.time = time; }
	/**
	 * 0.015625 is 1/64, which matches both the 64-second default cycle and 2 samples per second
	 * spread over 128 samples.
	 */
	public static final double kHertzPerBin = 0.015625; // Hz per bin
	public static final Elapsed kDefaultCycleLen = new Elapsed(kIntDefaultCycleLenSecs);
	public Elapsed(IBI ibi) {
		time = ibi.count()/1000.0;
	}
	public Elapsed(Elapsed t) {
		time = t.time;
	}
	public IBI toIBI() {
		return new IBI(time*1000);
	}
	public Elapsed minus(Elapsed E) {
		return new Elapsed(time - E.count());
	}
	public Elapsed plus(Elapsed E) {
		return new Elapsed(time + E.count());
	}
	/**
	 * Only Live or InternalCalc intervals are summed; a Sampled one prints an error and ends the
	 * process.
	 */
	public void add(IBI ibi) {
		if (ibi.isResampled()) {
			System.out.println("Error: can't add Resampled IBIs to Elapsed");
			System.exit(1);
		} else {
			time += ibi.toElapsed().count();
		}
		return;
	}
	public boolean equals(Elapsed tNew) {
		return tNew.count() == this.count();
	}
}
