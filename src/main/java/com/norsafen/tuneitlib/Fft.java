/*
 * Computes in-place fast Fourier transforms on float arrays that use 1-based indexing: element 0
 * is unused and complex values sit as real/imaginary pairs from index 1. complexTransform runs a
 * radix-2 transform over pairCount pairs. realForward and realInverse only perform the split pass
 * between a real signal packed as pairCount pairs and its half spectrum; neither calls
 * complexTransform itself. All three take their angles from the SineTable given to the
 * constructor: the split passes through its interpolated sine and cosine, the complex pass through
 * its per-stage twiddle arrays.
 */
package com.norsafen.tuneitlib;

public final class Fft {
    SineTable table;

    public Fft(SineTable table) {
        this.table = table;
    }

    /**
     * Needs data of length at least 2 * pairCount + 1. Entries 1 and 2 become the sum and
     * difference divided by 2 * pairCount, and every other pair is scaled by 1 / pairCount through
     * theta.
     */
    public final void realForward(int pairCount, float[] data) {
        float temp1, temp2;

        data[1] = ((temp1 = data[1]) + (temp2 = data[2])) / (pairCount + pairCount);
        data[2] = (temp1 - temp2) / (pairCount + pairCount);
        float theta = 1.0F / pairCount;
        // Pairs i and pairCount - i are rewritten together, so the loop stops at the middle. For
        // even pairCount the last iteration has lower equal to upper and rewrites that single pair
        // in place.
        for (int i = 1; i <= pairCount / 2; ++i) {
            int lower = 2 * i + 1;
            int upper = 2 * (pairCount - i) + 1;
            float angle = i * -3.1415927F * theta;
            float cos = table.cosine(angle);
            float sin = table.sine(angle);
            float evenRe = (data[lower] + data[upper]) * 0.5F;
            float oddRe = (data[lower] - data[upper]) * 0.5F;
            float oddIm = (data[lower + 1] + data[upper + 1]) * 0.5F;
            float evenIm = 0.5F * (data[lower + 1] - data[upper + 1]);
            float s1 = oddRe * sin - oddIm * cos;
            float s2 = oddRe * cos + oddIm * sin;
            data[lower] = (evenRe - s1) * theta;
            data[upper] = (evenRe + s1) * theta;
            data[lower + 1] = (evenIm - s2) * theta;
            data[upper + 1] = (-evenIm - s2) * theta;
        }
    }

    /**
     * The bit reversal and the doubling stages assume pairCount is a power of two, and each stage
     * reads one twiddle entry. For pairCount 8 the spans lx are 2, 4 and 8, using entries 0 to 2.
     * A direction below zero selects the negative-angle tables.
     */
    public final void complexTransform(int pairCount, float[] data, int direction) {
        int i, k, lx, lx2, m, lx2Half;
        float wr, wi, wrs, wis, wrNeg;
        float xr, xi;
        float swap;
        int pairCount2 = pairCount + pairCount;
        int halfPairCount = pairCount2 >> 1;
        int j = 1;

        // bit-reversal reordering of the complex pairs
        for (i = 1; i < pairCount2; i = i + 2) {
            if (i < j) {
                swap = data[j];
                data[j] = data[i];
                data[i] = swap;

                swap = data[j + 1];
                data[j + 1] = data[i + 1];
                data[i + 1] = swap;
            }

            k = halfPairCount;
            while (k >= 2 && j > k) {
                j -= k;
                k = k >> 1;
            }
            j += k;
        }

        m = 0;
        for (lx = 2; lx < pairCount2; lx = lx2) {
            lx2 = lx * 2;

            if (direction < 0) {
                wrs = table.twiddleSinHalfNeg[m];
                wis = table.twiddleSinNeg[m];
            } else {
                wrs = table.twiddleSinHalf[m];
                wis = table.twiddleSin[m];
            }
            // wrNeg is -2·sin²(θ/2) and wis is sin θ for this stage's angle θ, which is the pair
            // the recurrence below needs to rotate (wr, wi) by θ at each step, starting from (1,
            // 0).
            wrNeg = -2 * wrs * wrs;
            m++;
            wr = 1;
            wi = 0;

            for (i = 1; i < lx; i = i + 2) {
                for (j = i; j <= pairCount2; j += lx2) {
                    lx2Half = j + lx;
                    xr = data[lx2Half] * wr - data[lx2Half + 1] * wi; // real part of the twiddled value
                    xi = data[lx2Half + 1] * wr + data[lx2Half] * wi; // imaginary part
                    data[lx2Half] = data[j] - xr;
                    data[lx2Half + 1] = data[j + 1] - xi;
                    data[j] += xr;
                    data[j + 1] += xi;
                }
                // trigonometric recurrence for the next twiddle factor
                wr = (wrs = wr) * wrNeg - wi * wis + wr;
                wi = wi * wrNeg + wrs * wis + wi;
            }
        }
    }

    /**
     * Works on realForward's layout, but entries 1 and 2 are recombined as plain sum and
     * difference without the 1 / (2 * pairCount) factor, and no theta scaling is applied to the
     * other pairs.
     */
    public final void realInverse(int pairCount, float[] data) {
        float temp1, temp2;
        data[1] = (temp1 = data[1]) + (temp2 = data[2]);
        data[2] = temp1 - temp2;
        float theta = 1.0F / pairCount;
        for (int i = 1; i <= pairCount / 2; ++i) {
            int lower = 2 * i + 1;
            int upper = 2 * (pairCount - i) + 1;
            float angle = i * -3.1415927F * theta;
            float cos = table.cosine(angle);
            float sin = table.sine(angle);
            float xr = (data[lower] + data[upper]) * 0.5F;
            float xi = (data[lower + 1] - data[upper + 1]) * 0.5F;
            float y2 = (data[upper] - data[lower]) * 0.5F;
            float yi = (-data[lower + 1] - data[upper + 1]) * 0.5F;

            float s1 = y2 * sin + yi * cos;
            float s2 = yi * sin - y2 * cos;
            data[lower] = xr + s1;
            data[upper] = xr - s1;
            data[lower + 1] = s2 + xi;
            data[upper + 1] = s2 - xi;
        }
    }
}
