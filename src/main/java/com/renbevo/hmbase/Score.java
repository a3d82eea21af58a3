/*
 * Holds scoring results. The default constructor leaves the result Unset with result false, and
 * the full constructor sets result to true.
 */
package com.renbevo.hmbase;

public class Score {
	public RBG score;
	public int aScore;
	public double coherenceScore;
	public double entrainment;
	public double achievement;
    public double[] spectrum;
	public boolean result;
	public Score() { score = RBG.Unset; aScore = 0; entrainment = 0; coherenceScore = 0; achievement = 0; result = false; }
	/**
	 * The new Score shares the spectrum array instead of copying it.
	 */
	public Score(Score s) { this.score = s.score; this.aScore = s.aScore; this.coherenceScore = s.coherenceScore; this.entrainment = s.entrainment; this.achievement = s.achievement; spectrum = s.spectrum; result = s.result; }
	public Score(RBG score, int aScore, double entrainment, double coherenceScore, double achievement, double[] spectrum) { this.score = score; this.aScore = aScore; this.entrainment = entrainment; this.coherenceScore = coherenceScore; this.achievement = achievement; result = true; this.spectrum = spectrum; }
}
