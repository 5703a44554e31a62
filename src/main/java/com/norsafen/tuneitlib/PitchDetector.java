/*
 * Estimates a signal's period in samples from a block of 16-bit samples, using the regular spacing
 * between points where the slope changes sign. Each call first fills the peakIndices buffer with
 * extremum positions. It then scores every second extremum in four passes and collects runs of
 * evenly spaced, similarly scored extrema into the peakCounts and peakSpacings tables. Finally it
 * merges runs with matching spacing and keeps the one spanning the most samples. Calls on one
 * instance share and overwrite these buffers.
 */
package com.norsafen.tuneitlib;

public final class PitchDetector {
    /**
     * Capacity of peakIndices; the extremum scan stops once it is full.
     */
    int maxPeaks;
    short[] peakIndices;
    /**
     * Rows available in peakCounts and peakSpacings. Each row is one accepted run: its number of
     * intervals and its total span in samples.
     */
    int maxIntervals;
    int[] peakCounts;
    int[] peakSpacings;
    float sampleRate;

    public PitchDetector(int peakCapacity, float sampleRate) {
        this.sampleRate = sampleRate;
        peakIndices = new short[peakCapacity];
        maxPeaks = peakCapacity;
        maxIntervals = 50;
        peakCounts = new int[maxIntervals];
        peakSpacings = new int[maxIntervals];
    }

    /**
     * Returns an average period in samples, not a frequency. It returns -1 when fewer than six
     * extrema are found or the result lies outside minLagSamples to maxLagSamples. expectedFreq is
     * compared directly with these periods, and freqDrop sets how far a peak's score may drift
     * from the previous accepted one.
     */
    public final float estimateFrequency(int length, short[] samples,
                                   int maxLagSamples, int minLagSamples,
                                   float expectedFreq, Boolean useExpected, float freqDrop) {
        // A run counts only if its span exceeds threshold times its average spacing plus a quarter
        // of the block, and threshold shrinks as the block grows relative to maxLagSamples.
        // Example: length 2048 and maxLagSamples 400 give quarterLength 512 and threshold 1.95 -
        // 1.28 = 0.67.
        int quarterLength = (int) (length * 0.25F);
        float qualityThreshold = quarterLength;
        float threshold = Math.max(1.95F - qualityThreshold / maxLagSamples, 0.0F);

        int peakCount = 0;
        short minSample = 32000;
        short maxSample = -32000;
        int previousRise = 0;
        int flatSpan = 0;
        int sampleIndex = 1;
        short previous = samples[0];

        // collect the positions of the local extrema
        while (true) {
            if (sampleIndex < length) {
                if (peakCount < maxPeaks) {
                    short current = samples[sampleIndex];
                    int rise = current - previous;
                    if (rise == 0) {
                        flatSpan++;
                    } else {
                        if (rise < 0 && previousRise > 0 || rise > 0 && previousRise < 0) {
                            peakIndices[peakCount] = (short) (sampleIndex - 1 - flatSpan / 2);

                            peakCount++;

                            if (previous > maxSample)
                                maxSample = previous;
                            if (previous < minSample)
                                minSample = previous;
                        }
                        flatSpan = 0;
                        previousRise = rise;
                    }
                    previous = current;
                    sampleIndex++;
                    continue;
                }
            }
            break;
        }
        if (peakCount < 6)
            return -1.0F;

        // extrema alternate between maxima and minima
        int maxStart;
        int minStart;
        // Extrema alternate, so if the second is higher than the first, maxima sit at odd indices
        // and minima at even ones. Stepping by 2 from maxStart or minStart then visits one kind
        // only, and the later starts leave room for the look-backs of passes 2 and 3.
        if (samples[peakIndices[1]] > samples[peakIndices[0]]) {
            maxStart = 3;
            minStart = 2;
        } else {
            maxStart = 2;
            minStart = 3;
        }

        // Cap for the pass 3 match score: three times the peak-to-peak range, at most 32000.
        int maxEnergy = Math.min(32000, (maxSample - minSample) * 3);
        int peakGroupCount = 0;
        int startIndex = 0;
        int offsetPrev2 = 0;
        int offsetPrev3 = 0;
        short refSample = 0;
        short refSamplePrev = 0;
        short refSamplePrev2 = 0;
        int peakScore = 0;
        short groupEnd = 0;
        short groupStart = 0;

        int method = 0;

        // Four scoring passes: 0 uses sample height, 1 uses negated sample value, and 2 uses the
        // rise from the preceding extremum. Pass 3 measures how closely each extremum and its two
        // predecessors match the three-point pattern at startIndex. All passes add their runs to
        // the same tables.
        while (method < 4) {
            switch (method) {
                case 0:
                    startIndex = maxStart;
                    break;
                case 1:
                    startIndex = minStart;
                    break;
                case 2:
                    startIndex = minStart + 1;
                    break;
                case 3:
                    startIndex = maxStart + 3;
                    // Offsets and values of the reference extremum and its two predecessors,
                    // reused for every candidate in pass 3.
                    offsetPrev2 = peakIndices[startIndex] - peakIndices[startIndex - 1];
                    offsetPrev3 = peakIndices[startIndex] - peakIndices[startIndex - 2];
                    refSample = samples[peakIndices[startIndex]];
                    refSamplePrev = samples[peakIndices[startIndex - 1]];
                    refSamplePrev2 = samples[peakIndices[startIndex - 2]];
                    break;
                default:
                    break;
            }

            // Each pass starts a fresh run. minLag 0 and minPeak 0 let the first extremum with a
            // non-negative score open it.
            short prevOffset = peakIndices[startIndex];
            int maxLag = maxLagSamples;
            int idx = startIndex;
            int groupLength = 0;
            int minPeak = 0;
            int maxPeak = 32000;
            int minLag = 0;

            while (idx < peakCount) {
                short peakPosition = peakIndices[idx];

                switch (method) {
                    case 0:
                        peakScore = samples[peakPosition];
                        break;
                    case 1:
                        peakScore = -samples[peakPosition];
                        break;
                    case 2:
                        peakScore = samples[peakPosition] - samples[peakIndices[idx - 1]];
                        break;
                    case 3:
                        long totalEnergy = Math.abs(samples[peakPosition] - refSample);
                        totalEnergy += Math.abs(samples[peakPosition - offsetPrev2] - refSamplePrev);
                        totalEnergy += Math.abs(samples[peakPosition - offsetPrev3] - refSamplePrev2);
                        // A smaller total difference means a closer match, so the score is
                        // maxEnergy minus the difference, and zero once the difference reaches the
                        // cap.
                        if (totalEnergy < maxEnergy) {
                            peakScore = maxEnergy - (int) totalEnergy;
                        } else {
                            peakScore = 0;
                        }
                        break;
                    default:
                        break;
                }

                // A candidate joins the run only if its score is at least minPeak and it lies at
                // least minLag after the last accepted extremum, or its score exceeds maxPeak.
                // Otherwise it is skipped and groupEnd stays on the last accepted position.
                if (peakScore >= minPeak) {
                    int distance = peakPosition - prevOffset;
                    if (distance >= minLag || peakScore > maxPeak) {
                        // the spacing no longer fits: close the current group
                        if ((distance > maxLag || distance < minLag) && groupLength > 1) {
                            int totalDistance = groupEnd - groupStart;
                            int averageDistance = totalDistance / (groupLength - 1);
                            if (totalDistance > threshold * averageDistance + qualityThreshold) {
                                peakCounts[peakGroupCount] = groupLength - 1;
                                peakSpacings[peakGroupCount] = totalDistance;
                                peakGroupCount++;
                                // Ends the pass when the table is nearly full or the recorded run
                                // ends inside the last quarter of the block. The trailing-run
                                // check below is then skipped, because idx is still below
                                // peakCount.
                                if (peakGroupCount >= maxIntervals - 1 || groupEnd > length - quarterLength)
                                    break;
                            }
                            maxLag = maxLagSamples;
                            groupLength = 0;
                            minLag = minLagSamples;
                        }
                        groupLength++;
                        if (groupLength == 1)
                            groupStart = peakPosition;

                        // Each accepted extremum sets the score band for the next one: its own
                        // score plus or minus freqDrop times that score, with +0.8 before
                        // truncation. Example: score 1000 and freqDrop 0.2 give tolerance 200 and
                        // a band of 800 to 1200.
                        int tolerance = (int) (peakScore * freqDrop + 0.8F);
                        maxPeak = peakScore + tolerance;
                        minPeak = Math.max(peakScore - tolerance, -32000);

                        // The second member fixes the lag window at the first spacing plus or
                        // minus 1% plus 2 samples, clamped to the allowed range. Example: spacing
                        // 200 gives span 4 and a window of 196 to 204. A spacing above
                        // maxLagSamples is first replaced by minLagSamples.
                        if (groupLength == 2) {
                            if (distance > maxLagSamples)
                                distance = minLagSamples;

                            int span = (int) (distance * 0.01F + 2.0F);
                            minLag = Math.max(distance - span, minLagSamples);
                            maxLag = Math.min(distance + span, maxLagSamples);
                        }

                        prevOffset = peakPosition;
                    } else {
                        peakPosition = groupEnd;
                    }
                } else {
                    peakPosition = groupEnd;
                }
                // Only every second extremum is visited, keeping the pass on one kind.
                idx += 2;
                groupEnd = peakPosition;
            }

            // A run still open when the extrema run out is recorded under the same span test. It
            // needs three or more members here, against two when a run is closed early.
            if (idx >= peakCount && groupLength > 2) {
                int totalDistance = groupEnd - groupStart;
                int averageDistance = totalDistance / (groupLength - 1);
                if (totalDistance > threshold * averageDistance + qualityThreshold) {
                    peakCounts[peakGroupCount] = groupLength - 1;
                    peakSpacings[peakGroupCount] = totalDistance;
                    peakGroupCount++;
                }
            }
            method++;
        }

        long maxGroupLag = 0;
        float bestPeriod = -1.0F;
        // Relative tolerance for the octave correction below, never under 0.5. For sampleRate
        // 44100 and expectedFreq 100, 10 / 441 ≈ 0.023, so 0.5 is used.
        float plausibilityThreshold = Math.max(10.0F / (sampleRate / expectedFreq), 0.5F);

        method = 0;
        while (method < peakGroupCount) {
            int i = method;
            if (peakCounts[i] > 0) {
                long groupDistance = peakSpacings[i];
                float weight = peakCounts[i];

                // A run survives only if its average spacing is within 6% of 1, 2, 4 or 8 times,
                // or that fraction of, expectedFreq, tried first as given and then at two thirds.
                // A run matching neither is dropped by zeroing its count. Example: expectedFreq
                // 100 and spacing 205 give ratio 2.05, which rounds to 2 with error 0.025, so the
                // run is kept.
                if (useExpected) {
                    float groupDistanceBase = groupDistance / weight;
                    float expected = expectedFreq;
                    int minIterations = 0;
                    while (minIterations < 2) {
                        if (minIterations == 1) {
                            expected = expectedFreq / 3.0F * 2.0F;
                        }
                        float ratio = expected / groupDistanceBase;
                        if (ratio < 1.0F) {
                            ratio = 1.0F / ratio;
                        }
                        int intRatio = (int) (ratio + 0.5F);
                        float diff = intRatio;

                        if (Math.abs((diff - ratio) / diff) < 0.06) {
                            if (intRatio < 3 || intRatio == 4 || intRatio == 8) {
                                break;
                            } else if (minIterations == 1) {
                                peakCounts[i] = 0;
                            }
                        } else if (minIterations == 1) {
                            peakCounts[i] = 0;
                        }
                        minIterations++;
                    }
                }

                if (peakCounts[i] > 0) {
                    // merge later groups with the same spacing into this one
                    for (int j = i + 1; j < peakGroupCount; j++) {
                        if (peakCounts[j] != 0) {
                            float currentWeight = peakCounts[j];
                            float currentDistance = (float) peakSpacings[j] / currentWeight;
                            float distance = (float) groupDistance / weight;
                            int intRatio;
                            float ratio;
                            float ratioInt;

                            if (distance > currentDistance) {
                                ratio = distance / currentDistance;
                                intRatio = (int) (ratio + 0.5F);
                                ratioInt = intRatio;
                                if (Math.abs((ratioInt - ratio) / ratioInt) < 0.03F && intRatio == 1) {
                                    if (intRatio > 1)
                                        currentWeight /= ratioInt;
                                    intRatio = 1;
                                } else {
                                    intRatio = 0;
                                }
                            } else {
                                ratio = currentDistance / distance;
                                intRatio = (int) (ratio + 0.5F);
                                ratioInt = intRatio;
                                if (Math.abs((ratioInt - ratio) / ratioInt) < 0.03F && intRatio == 1) {
                                    if (intRatio > 1)
                                        weight /= ratioInt;
                                    intRatio = 1;
                                } else {
                                    intRatio = 0;
                                }
                            }

                            if (intRatio == 1) {
                                int subgroupLag = peakSpacings[j];
                                weight += currentWeight;
                                peakCounts[j] = 0;
                                groupDistance += subgroupLag;
                            }
                        }
                    }

                    float avgLag = groupDistance / weight;

                    // A run replaces the current best only when its merged span is more than 1.5
                    // times the best span so far, so earlier runs win close contests.
                    if (groupDistance > maxGroupLag * 1.5) {
                        bestPeriod = avgLag;
                        maxGroupLag = groupDistance;
                    }
                }
            }
            method++;
        }

        float candidate;
        // If the best period is near 2 or 4 times, or a half or quarter of, expectedFreq, and the
        // winning span covers less than half the block, it is scaled by that factor toward
        // expectedFreq. Example: period 210 and expectedFreq 100 give 2.1, which rounds to 2
        // within tolerance, so the period becomes 105.
        if (expectedFreq > 0.0F) {
            if (bestPeriod > expectedFreq) {
                candidate = bestPeriod / expectedFreq;
            } else {
                candidate = expectedFreq / bestPeriod;
            }
            int intCandidate = (int) (candidate + 0.5F);
            float candidateInt = intCandidate;

            if (Math.abs((candidateInt - candidate) / candidateInt) < plausibilityThreshold &&
                    (intCandidate == 2 || intCandidate == 4) && maxGroupLag < length * 4 / 8) {
                if (bestPeriod < expectedFreq) {
                    bestPeriod *= candidateInt;
                } else {
                    bestPeriod /= candidateInt;
                }
            }
        } else {
            // Without a positive expectedFreq, any period found is discarded and -2 goes to the
            // range check below.
            bestPeriod = -2.0F;
        }

        if (bestPeriod > maxLagSamples || bestPeriod < minLagSamples) {
            return -1.0F;
        }
        return bestPeriod;
    }
}
