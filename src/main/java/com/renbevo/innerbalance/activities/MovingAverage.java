/*
 * Keeps a running mean over the last size samples in a circular buffer, adjusting total by the
 * value that each add overwrites.
 */
package com.renbevo.innerbalance.activities;

class MovingAverage {
    private int index = 0;
    private int size;
    private double total = 0d;
    private double[] samples;

    public MovingAverage(int size) {
        this.size = size;
        samples = new double[size];
        for (int i = 0; i < size; i++)
            samples[i] = 0d;
    }

    public void add(double x) {
        total -= samples[index];
        samples[index] = x;
        total += x;
        if (++index == size)
            index = 0; // wrap around to the oldest sample
    }

    /**
     * Slots not yet filled count as zero: with size 4, adding 2 and 6 gives 8 / 4 = 2.
     */
    public double getAverage() {
        return total / size;
    }
}
