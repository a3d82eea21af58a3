/*
 * Queues up to 200 Points, with count live entries starting at nextIdx. set appends after the live
 * entries, pop takes from the front, and more reports whether any remain. Once count reaches zero,
 * the next set starts again at index 0.
 */
package com.renbevo.hmbase;

import android.util.Log;

public class ResampleReturn {
	public final int kMaxSamples = 200;
	public ResampleReturn() { super(); count = 0; nextIdx = 0; }
	/**
	 * Copies only the live range and keeps it at the same indices.
	 */
	public ResampleReturn(ResampleReturn rr) { super(); count = 0; nextIdx = 0;
		for (int i = rr.nextIdx; i < rr.nextIdx + rr.count; i++) {
			val[i] = rr.val[i];
		}
		count = rr.count;
		nextIdx = rr.nextIdx;
		bTooMany = rr.bTooMany;
		bIgnore = rr.bIgnore;
	}
	public boolean bTooMany = false;
	public boolean bIgnore = false;
	public boolean more() { 
		// bTooMany is set once the front has moved past 200.
		if (nextIdx > kMaxSamples) { bTooMany = true; }
		return count > 0; 
	}
	public IBI qualifiedLiveIBI;
	private int count = 0;
	private Point[] val = new Point[kMaxSamples];
	private int nextIdx = 0;
	public void set(Point p) {
		if (count == 0) { nextIdx = 0; }
		// A point that would go past the end is logged and dropped.
		if (nextIdx + count >= kMaxSamples) {
			Log.d("HMLog","too many IBIs cached for calculations");
		} else {
			val[nextIdx + count++] = p;
		}
	}

	/**
	 * Call only after more() returns true; there is no bounds check.
	 */
	public Point pop() 
	{
		count--;
		Point p = val[nextIdx];
		nextIdx++;
		return p;
	}

	public ResampleReturn add(ResampleReturn rr) {
		int i;
		for (i = 0; i < rr.count; i++) {
			set(rr.val[rr.nextIdx + i]);
		}
		return this;
	}
	public static ResampleReturn makeResampleReturn() {
		return new ResampleReturn();
	}
	/**
	 * Returns an empty Point when nothing is queued.
	 */
	public Point firstValue() { 
		if (count > 0) {
			return val[nextIdx];
		} else {
			return new Point();
		}
	}
};
