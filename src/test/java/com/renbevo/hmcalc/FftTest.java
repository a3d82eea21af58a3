package com.renbevo.hmcalc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FftTest {

    /**
     * x[n] = 1 + sin(2*pi*5n/N) has, under the forward unnormalised transform, X[0] = N,
     * X[5] = -iN/2, X[N-5] = +iN/2 and zero elsewhere; a wrong sign, scale or bin order shows.
     */
    private static void assertSineSpectrum(int n) {
        double[] re = new double[n];
        double[] im = new double[n];
        for (int t = 0; t < n; t++) {
            re[t] = 1 + Math.sin(2 * Math.PI * 5 * t / n);
        }
        Fft.transform(re, im);
        for (int k = 0; k < n; k++) {
            assertEquals("re[" + k + "]", k == 0 ? n : 0, re[k], 1e-9);
            assertEquals("im[" + k + "]", k == 5 ? -n / 2.0 : k == n - 5 ? n / 2.0 : 0, im[k], 1e-9);
        }
    }

    @Test
    public void powerOfTwoLengthAsUsedForScores() {
        assertSineSpectrum(128);
    }

    @Test
    public void otherLengthAsUsedForLongAssessments() {
        assertSineSpectrum(150);
    }
}
