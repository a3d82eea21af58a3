/*
 * Pairs an Elapsed time with either a Score or an IBI; every constructor that takes a time copies
 * it.
 */
package com.renbevo.hmbase;

public class Point {
	private Elapsed time;
	private Score score;
	private IBI ibi;
	public Point() {
	}

	public Point(Elapsed t, Score s) {
		time = new Elapsed(t);
		score = s;
	}
	
	/**
	 * p must carry both a score and an IBI, since both are copied.
	 */
	public Point(Point p) {
		time = new Elapsed(p.t());
		score = new Score(p.score());
		ibi = new IBI(p.ibi());
	}

	public Point(Elapsed t, IBI i) {
		time = new Elapsed(t);
		ibi = new IBI(i);
	}
	
	public Elapsed t() {
		return time;
	}
	
	public Score score() {
		return score;
	}

	public IBI ibi() {
		return ibi;
	}

	/**
	 * time and score are compared by reference, so both must be the same objects; ibi is compared
	 * by value and must not be null.
	 */
	public boolean equals(Point p) {
		return time == p.time && score == p.score && ibi.equals(p.ibi);
	}
}
