/*
 * Holds an int buffer with its length, a level, a threshold and a step delay, and displayMode
 * reduces the comparison of level with threshold to 0 or 1.
 */
package com.norsafen.tuneitlib;

public final class NoteSequence {
    int[] buffer;
    int length;
    public int level;
    int threshold;
    public int stepDelay;
    static int defaultWindow=9;


    /**
     * For threshold below Integer.MAX_VALUE, returns 1 exactly when level exceeds threshold.
     */
    public final int displayMode() {
        if (this.level >= this.threshold + 1)
            return 1;
        else
            return 0;
    }
}
