/*
 * Runs a single-channel FIR filter over 16-bit samples, using one of three fixed coefficient
 * tables that configure picks. configure sets the tap count, copies the chosen table into coeffs
 * and allocates a zeroed history ring of the same length. filter then writes each sample into that
 * ring at head, sums the taps against the ring and advances head. configure must run before the
 * first filter call, because coeffs and history start null.
 */
package com.norsafen.tuneitlib;

public final class FirFilter {
    /**
     * The 81 values read the same forwards and backwards, as do the 26- and 44-value tables below,
     * so which end of the table filter pairs with the newest sample does not change the result.
     */
    private final int size81 = 81;
    private final double[] coeffs81 = new double[]{0.0013695696993446874, 0.0025067546349517586, 0.003533134724620022, 0.003364874141680371,
            0.0011686818800516862, -0.003254171097102093, -0.009078563912035775, -0.014499394557524858,
            -0.017337029302384975, -0.016017601892433325, -0.01049686474911768, -0.0025974432952111425,
            0.004557574059817415, 0.007883762168385586, 0.0058872390206652185, -0.0003873715911435199,
            -0.0076112030281139725, -0.01168302958833211, -0.009855024318505679, -0.0023933976783007357,
            0.007202122305380435, 0.013749179250241965, 0.013082774417928461, 0.004564736677176325,
            -0.008032829167351431, -0.017999639167133076, -0.019043603054146784, -0.008946123712570926,
            0.008465447488045378, 0.024385672359042248, 0.029047413728818382, 0.01701058417234047,
            -0.008872896815358676, -0.03707682326138668, -0.051341005282474914, -0.037590602153976665,
            0.009116605526281414, 0.08089138742564246, 0.15858845596107282, 0.2183905819085123, 0.24082019741632615,
            0.2183905819085123, 0.15858845596107282, 0.08089138742564246, 0.009116605526281414,
            -0.037590602153976665, -0.051341005282474914, -0.03707682326138668, -0.008872896815358676,
            0.01701058417234047, 0.029047413728818382, 0.024385672359042248, 0.008465447488045378,
            -0.008946123712570926, -0.019043603054146784, -0.017999639167133076, -0.008032829167351431,
            0.004564736677176325, 0.013082774417928461, 0.013749179250241965, 0.007202122305380435,
            -0.0023933976783007357, -0.009855024318505679, -0.01168302958833211, -0.0076112030281139725,
            -0.0003873715911435199, 0.0058872390206652185, 0.007883762168385586, 0.004557574059817415,
            -0.0025974432952111425, -0.01049686474911768, -0.016017601892433325, -0.017337029302384975,
            -0.014499394557524858, -0.009078563912035775, -0.003254171097102093, 0.0011686818800516862,
            0.003364874141680371, 0.003533134724620022, 0.0025067546349517586, 0.0013695696993446874};
    private final int size26 = 26;
    private final double[] coeffs26 = new double[]{-0.001846345833411066, -0.004521787612337224, -0.008363990732426347, -0.012055828307056048,
            -0.013427819466564751, -0.009725593656944849, 0.001585044122985899, 0.021812836428704567,
            0.05017062291839779, 0.08344448698675856, 0.11641029457543159, 0.14299452017570535, 0.15784954256182582,
            0.15784954256182582, 0.14299452017570535, 0.11641029457543159, 0.08344448698675856, 0.05017062291839779,
            0.021812836428704567, 0.001585044122985899, -0.009725593656944849, -0.013427819466564751,
            -0.012055828307056048, -0.008363990732426347, -0.004521787612337224, -0.001846345833411066};
    private final int size44 = 44;
    private final double[] coeffs44 = new double[]{0.01267809024126641, -0.0195560953184014, -0.03791614908393875, -0.02224213501514362,
            0.009478418613876917, 0.00945171779063762, -0.014778559985174867, -0.0114159944852381,
            0.016832918314728308, 0.013346965646560483, -0.020261867119664833, -0.016776424125515933,
            0.024864302900226728, 0.02196105121320473, -0.03160692437095814, -0.030316630763645235,
            0.04297585984799036, 0.04600398334453825, -0.06677665800675633, -0.08632455707358298,
            0.15296928417442587, 0.44684826700462615, 0.44684826700462615, 0.15296928417442587,
            -0.08632455707358298, -0.06677665800675633, 0.04600398334453825, 0.04297585984799036,
            -0.030316630763645235, -0.03160692437095814, 0.02196105121320473, 0.024864302900226728,
            -0.016776424125515933, -0.020261867119664833, 0.013346965646560483, 0.016832918314728308,
            -0.0114159944852381, -0.014778559985174867, 0.00945171779063762, 0.009478418613876917,
            -0.02224213501514362, -0.03791614908393875, -0.0195560953184014, 0.01267809024126641};
    /**
     * Write position in history: the slot that receives the next sample, kept in 0..tapCount-1 by
     * the modulo in filter.
     */
    private int head = 0;
    private int mode;
    /**
     * Number of taps in use: 44 for mode 2, and 26 or 81 for mode 4. coeffs and history both have
     * this length.
     */
    private int tapCount;
    private double[] coeffs;
    private double[] history;
    float gain;
    Boolean enabled;

    public FirFilter(float gain, Boolean enabled){
        this.gain = gain;
        this.enabled = enabled;
    }

    /**
     * Takes one sample and returns the filtered value cast to short, which drops the fraction
     * toward zero. When gated is false the sum is skipped and 0 is returned, but the sample is
     * still stored and head still moves, so the history is current for the next gated call.
     */
    public final short filter(short x, boolean gated) {

        // Store the current sample in the history array
        history[head] = x;

        double y = 0.0;
        // coeffs[i] weights the sample stored i calls ago. With tapCount 26 and head 3, i = 0
        // reads slot 3 (this call's sample), and i = 5 reads (26 - 5 + 3) % 26 = 24, the slot
        // written five calls earlier. Adding tapCount keeps the index non-negative before the
        // modulo.
        if (gated)
            for (int i = 0; i < tapCount; i++)
                y += coeffs[i]*history[((tapCount - i) + head) % tapCount];

        // Increment the write pointer (mod N)
        head = (head + 1) % tapCount;

        return (short) y;
    }

    /**
     * Selects the table by mode and cutoff, then reallocates both arrays and clears the history,
     * so any earlier samples are dropped. cutoff is read only in mode 4.
     */
    public final void configure(int mode, int cutoff) {
        this.mode=mode;

        if (this.mode==2)
            tapCount = size44;

        // A cutoff of exactly 2000 still selects the 26-tap set.
        if (this.mode==4)
            tapCount = cutoff > 2000 ? size81 : size26;

        // New arrays are needed on each call because switching between 26, 44 and 81 taps changes
        // the length.
        history = new double[tapCount];
        coeffs = new double[tapCount];

        // Copies the chosen table entry by entry into coeffs. The fixed tables themselves are
        // never written.
        for (int i = 0; i < tapCount; i++) {
            history[i] = 0.0;
            if (this.mode==4) {
                if (cutoff > 2000)
                    coeffs[i] = coeffs81[i];
                else
                    coeffs[i] = coeffs26[i];
            }
            if (this.mode==2)
                coeffs[i] = coeffs44[i];
        }
    }
}
