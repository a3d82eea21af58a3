package com.renbevo.hmcalc;

/**
 * Forward discrete Fourier transform, in place: X[k] = sum over n of x[n] * e^(-2*pi*i*k*n/N),
 * unnormalised. normalizedPsd applies its own 1/n scaling to the squared magnitudes.
 */
public class Fft {

    /**
     * real and imag hold the input and receive the result; they must have the same length.
     * Spectral analysis passes 128 samples, but an assessment over 128 or more samples passes its
     * full length, so other lengths fall back to a direct DFT.
     */
    public static void transform(double[] real, double[] imag) {
        int n = real.length;
        if (n != imag.length) {
            throw new IllegalArgumentException("real and imag lengths differ");
        }
        if (n == 0) {
            return;
        }
        if ((n & (n - 1)) == 0) {
            transformRadix2(real, imag);
        } else {
            transformDirect(real, imag);
        }
    }

    /**
     * Iterative Cooley-Tukey: bit-reversal permutation, then butterflies of doubling size.
     */
    private static void transformRadix2(double[] real, double[] imag) {
        int n = real.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
            if (i < j) {
                double t = real[i]; real[i] = real[j]; real[j] = t;
                t = imag[i]; imag[i] = imag[j]; imag[j] = t;
            }
        }
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2;
            double step = -2 * Math.PI / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    // Twiddle computed per index rather than by repeated rotation, so the rounding
                    // error does not grow along the row.
                    double wr = Math.cos(step * k);
                    double wi = Math.sin(step * k);
                    int a = start + k;
                    int b = a + half;
                    double tr = real[b] * wr - imag[b] * wi;
                    double ti = real[b] * wi + imag[b] * wr;
                    real[b] = real[a] - tr;
                    imag[b] = imag[a] - ti;
                    real[a] += tr;
                    imag[a] += ti;
                }
            }
        }
    }

    /**
     * O(n^2) DFT for lengths that are not a power of two; these only come from assessments, which
     * run once per request.
     */
    private static void transformDirect(double[] real, double[] imag) {
        int n = real.length;
        double[] outReal = new double[n];
        double[] outImag = new double[n];
        for (int k = 0; k < n; k++) {
            double sumReal = 0;
            double sumImag = 0;
            for (int t = 0; t < n; t++) {
                // k*t reduced mod n keeps the angle small, and exact in long arithmetic.
                double angle = -2 * Math.PI * (int) ((long) k * t % n) / n;
                double c = Math.cos(angle);
                double s = Math.sin(angle);
                sumReal += real[t] * c - imag[t] * s;
                sumImag += real[t] * s + imag[t] * c;
            }
            outReal[k] = sumReal;
            outImag[k] = sumImag;
        }
        System.arraycopy(outReal, 0, real, 0, n);
        System.arraycopy(outImag, 0, imag, 0, n);
    }
}
