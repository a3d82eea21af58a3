/*
 * Holds the medium and high cut-offs that getCoherenceLevel compares a score against.
 */
package com.renbevo.innerbalance.utils;

public class CoherenceThreshold {
    public static CoherenceThreshold getNewInstance() {
        return new CoherenceThreshold();
    }
    public double mediumThreshold;
    public double highThreshold;
}
