package com.renbevo.hmbase;

/**
 * Lists the red, blue and green results, plus Unset for no result.
 */
public enum RBG {
	Red,
	Blue,
	Green,
	Unset;

	private RBG() {
	}
	public String toString(RBG rbg) { return rbg == Red ? "Red" : (rbg == Blue ? "Blue" : (rbg == Green ? "Green" : "Invalid Score")); }
}
