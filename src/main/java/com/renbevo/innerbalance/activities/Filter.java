/*
 * Runs a second-order recursive filter one sample at a time: initFilter fills a three-entry input
 * history and a three-entry output history with zeros, and each filterloop015 call shifts both
 * histories, adds the new input divided by GAIN, then computes, appends and returns the next
 * output.
 */
package com.renbevo.innerbalance.activities;

import java.util.ArrayList;

class Filter {

    private int NZEROS = 2;
    private int NPOLES = 2;
    private ArrayList<Double> xv;
    private ArrayList<Double> yv;

    private double GAIN = 1.159686735;

    public void initFilter(){
        this.xv = new ArrayList<Double>();
        this.yv = new ArrayList<Double>();
        for (int i = 0; i < NZEROS+1; i++) {
            this.xv.add(new Double(0));
        }
        for(int i=0;i<NPOLES+1;i++){
            this.yv.add(new Double(0));
        }
    }

    /**
     * Feeds one sample through the second-order IIR filter and returns the filtered output.
     */
    public double filterloop015( double input ){

        // Removing the oldest entry before adding keeps xv at three entries, oldest first;
        // initFilter must have run first or xv is null.
        xv.remove(0);
        xv.add(new Double( input / GAIN));

        yv.remove(0);
        double temp = xv.get(0).doubleValue() + xv.get(2).doubleValue() - 2 * xv.get(1).doubleValue()
                + (-0.743655195 * yv.get(0).doubleValue()) + (1.7055521455 * yv.get(1).doubleValue());

        yv.add(new Double(temp));
        return yv.get(2).doubleValue();
    }

}
