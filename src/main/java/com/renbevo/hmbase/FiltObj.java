package com.renbevo.hmbase;

import android.util.Log;

/**
 * Keeps a running mean of the latest smoothCnt intervals in a ring buffer: filter writes at
 * iCurrent modulo the buffer size, advances iCurrent, then asks getCurr for the mean. Until the
 * buffer has filled once, only the entries written so far are averaged. reset replaces the buffer
 * and restarts the count.
 */
public class FiltObj {
	final int SMOOTH_5 = 5;
	IBI[] mem = new IBI[5];
	int smoothCnt;
	int iCurrent;
	boolean bEnd = false;
	public FiltObj() {
		smoothCnt = SMOOTH_5;
		for (int i = 0; i < smoothCnt; i++) {
			mem[i] = new IBI(0);
		}
	}

	public void reset(int smoothCnt) {
		mem = new IBI[smoothCnt];
		for (int i = 0; i < smoothCnt; i++) {
			mem[i] = new IBI(0);
		}
		this.smoothCnt = smoothCnt;
		iCurrent = 0;
		bEnd = false;
	}

	/**
	 * The latest input lends its type and artifact to the mean. For example, after inputs 500 and
	 * 502 the count is 2 and the result is 501. At least one filter call must come first, so that
	 * iCurrent-1 is not negative.
	 */
	public IBI getCurr() {
		IBI sum = new IBI(0);
		double count = (bEnd ? smoothCnt : iCurrent);
		IBI lastIBI = mem[(iCurrent-1) % smoothCnt];
		for (int i = 0; i < count; i++) {
			sum.add(mem[i]);
		}
		return new IBI(sum.count()/count, lastIBI.type, lastIBI.artifact);
	}

	public IBI filter(IBI X) {
		mem[(iCurrent) % smoothCnt] = X;
		iCurrent++;
		if (bEnd == false && iCurrent >= smoothCnt) {
			bEnd = true;
		}
		return getCurr();
	}

	public static void test() {
		FiltObj data = new FiltObj();
		double testibi = 500.0;
		while (testibi < 700.0) {
			IBI filt = data.filter(new IBI(testibi));
			Log.d("FILTOBJ", String.format("%.1f (%.1f)",filt.count(),testibi));
			testibi += 1.0 + ((int)testibi % 5);
		}
	}
};
