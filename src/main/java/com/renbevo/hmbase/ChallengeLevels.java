/*
 * Enumerates four challenge levels, Low to Highest, plus Unknown.
 */
package com.renbevo.hmbase;

public enum ChallengeLevels {
	Low,
	Normal,
	High,
	Highest,
	Unknown;

	private ChallengeLevels() {
	}
}
