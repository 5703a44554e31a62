package com.norsafen.tuneitlib;

// Smooths pitch readings: folds octave jumps, averages small changes over a weighted history
// and tolerates a few missing readings before dropping the value

public final class PitchSmoother {

    float[] history = new float[10];
    int[] weights = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    int lastSpan;
    float smoothed;
    float confidence;
    short windowSize; // Number of history slots in use
    short writeIndex; // Circular buffer index where we write the next reading
    int stableCount; // How many consistent readings in a row
    int missCount;
    float smoothing;
    float sideWeight;

    public PitchSmoother() {
        smoothing = 0.3f;
        sideWeight = (1.0f - smoothing) / 2.0f;
        windowSize = 7;
        reset();
    }

    /**
     * Pitches are in semitones. signalSpan is compared with the previous call's value: more than
     * 1.5× resets stability, and under 0.2× rejects the reading. Any rejected reading returns -1.
     */
    public final float smooth(float rawPitch, int signalSpan) {
        float jumpSize = 0.0f;
        float newPitch = rawPitch;

        // Reset stability if signalSpan rose sharply, drop the reading if it fell sharply
        if (signalSpan > 1.5 * lastSpan) {
            stableCount = 0;
        }
        if (signalSpan < 0.2 * lastSpan) {
            newPitch = -1.0f;
        }

        lastSpan = signalSpan;

        if (newPitch >= 0.0f) {
            if (smoothed > 0.0f && stableCount > 0) {
                // This folds octave errors: with smoothed at 60, a reading of 72.1 becomes 60.1
                // and then counts as a small change.
                while (Math.abs(newPitch - smoothed) > 6.0) {
                    if (newPitch > smoothed) {
                        newPitch -= 12.0f;
                    } else {
                        newPitch += 12.0f;
                    }
                }
            }
            jumpSize = Math.abs(newPitch - smoothed);

            // After reset, smoothed is -1, so the first reading always takes the big-jump branch
            // and seeds the buffer.
            if (jumpSize < 0.15) {
                // Close to last value - keep building up the history buffer
                int i;
                history[writeIndex % windowSize] = newPitch;
                writeIndex = (short) ((writeIndex + 1) % windowSize);

                // Skip empty (-1) slots
                double sum = 0.0;
                int totalWeight = 0;

                // Slot i = 0 is the oldest reading, so newer readings get larger weights.
                // windowSize must not exceed 10.
                for (i = 0; i < windowSize; i++) {
                    float sample = history[(writeIndex + i) % windowSize];
                    if (sample > 0) {
                        sum += sample * weights[i];
                        totalWeight += weights[i];
                    }
                }

                smoothed = (float) (sum / totalWeight);
                ++stableCount;
            } else {
                // Big jump - assume it's a real note change, reset buffer
                smoothed = rawPitch;
                stableCount = 0;
                history[0] = smoothed;
                for (int i = 1; i < windowSize; i++) {
                    history[i] = -1.0f;
                }
                writeIndex = 1;
            }

            confidence = smoothing;
            missCount = 0;
            return smoothed;

        }

        // Bad reading - clear the value only after several misses in a row
        if (missCount > 2) {
            smoothed = -1.0f;
        } else {
            ++missCount;
        }

        // Mark this slot empty
        history[writeIndex % windowSize] = -1.0f;
        writeIndex = (short) ((writeIndex + 1) % windowSize);
        return -1.0f;
    }

    public final void reset() {
        confidence = smoothing;
        smoothed = -1.0f;
        missCount = 0;
        stableCount = 0;
        lastSpan = 0;
        for (short i = 0; i < windowSize; i++) {
            history[i] = -1.0f;
        }
        writeIndex = 0;
    }
}
