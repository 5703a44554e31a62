/*
 * Supplies table-based sine and cosine for angles in radians, plus per-stage twiddle sines for
 * Fft, all built once in the constructor. sine and cosine map a phase to one of 65536 units per
 * turn and fold it into the quarter wave the table stores. They then interpolate linearly and
 * scale back to the range -1 to 1.
 */
package com.norsafen.tuneitlib;

public final class SineTable {
    float indexScale = 10430.378F; // 65536 / (2 * pi): radians to table phase units
    float outputScale = (float) (1.0 / 65536.0);
    int[] sineTable = new int[1025]; // first quarter of a sine wave, scaled by 65536
    public float[] twiddleSinHalf = new float[16]; // sin(pi / 2^(i+1))
    public float[] twiddleSinHalfNeg = new float[16]; // sin(-pi / 2^(i+1))
    public float[] twiddleSin = new float[16]; // sin(2 * pi / 2^(i+1))
    public float[] twiddleSinNeg = new float[16]; // sin(-2 * pi / 2^(i+1))

    public SineTable() {
        final int scale = 1 << 16; // 2^16 as scaling value

        // Calculate sine table, pi / 2048 per entry
        for (int i = 0; i < 1025; ++i) {
            sineTable[i] = (int) (scale * Math.sin(i * 0.0015339808F));
        }

        int wavelength = 2;
        // wavelength doubles each step, so entry i describes a stage of 2^(i+1) points. At i = 0,
        // omega is pi, giving a half-angle sine of 1 and a full sine of about 0.
        for (int i = 0; i < 16; ++i) {
            float omega = 6.2831855F / wavelength;
            twiddleSinHalf[i] = (float) Math.sin(0.5F * omega);
            twiddleSinHalfNeg[i] = (float) Math.sin(-0.5F * omega);
            twiddleSin[i] = (float) Math.sin(omega);
            twiddleSinNeg[i] = (float) Math.sin(-omega);
            wavelength = wavelength * 2;
        }
    }

    /**
     * Java's % keeps the dividend's sign, so negative phases are shifted up into 0 to 65535. For
     * -pi/2 the product is about -16384, giving about 49152.
     */
    private int phaseIndex(float phase) {
        int units = (int) (phase * indexScale) % 65536;
        if (units < 0) {
            return units + 65536;
        }
        return units;
    }

    public final float sine(float phase) {
        int units = phaseIndex(phase);

        boolean mirror = false;
        // Units above 32768 lie in the negative half wave, so they are shifted down and the result
        // is negated at the end. Example: 40000 becomes 7232 with mirror set.
        if (units > 32768) {
            mirror = true;
            units -= 32768;
        }
        if (units > 16384) {
            units = 32768 - units; // fold into the first quarter wave
        }
        // The upper bits pick the table entry and the low four bits the sixteenth between it and
        // the next. For 16384, x is 1024 and f is 0, so the last entry is read without looking
        // past it.
        int x = (units) >> 4;
        int f = (units) & 15;
        int s1, s2, integer;
        s1 = sineTable[x];
        if (f > 0) { // Linear interpolation
            s2 = sineTable[x + 1];
            integer = s1 + ((s2 - s1) * f >> 4);
        } else {
            integer = s1;
        }

        if (mirror) {
            integer = -integer;
        }
        return integer * outputScale;
    }

    public final float cosine(float phase) {
        int units = phaseIndex(phase);

        // 81920 is 65536 + 16384, which keeps the difference non-negative before the modulo.
        units = (81920 - units) % 65536; // cos(x) = sin(pi/2 - x)
        boolean mirror = false;
        if (units > 32768) {
            mirror = true;
            units -= 32768;
        }
        if (units > 16384) {
            units = 32768 - units; // fold into the first quarter wave
        }
        int x = (units) >> 4;
        int f = (units) & 15;
        int s1, s2, integer;
        s1 = sineTable[x];
        if (f > 0) { // Linear interpolation
            s2 = sineTable[x + 1];
            integer = s1 + ((s2 - s1) * f >> 4);
        } else {
            integer = s1;
        }

        if (mirror) {
            integer = -integer;
        }

        return integer * outputScale;
    }
}
