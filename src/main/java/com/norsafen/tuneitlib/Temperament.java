/*
 * Converts between frequencies and a semitone scale on which lowestHz is 0, the reference pitch is
 * 60 and note index 0 is A, optionally shifting each pitch class by a temperament row.
 * loadTemperament fills centTable with rows of twelve cents deviations, and setTemperament turns
 * one row into the per-note offsets that semitoneFreq and roundToNote apply. setFrequencies builds
 * the target table that findNearest searches. noteLabel and noteName turn a note index into text.
 * setReference moves lowestHz but does not recompute targets already set.
 */
package com.norsafen.tuneitlib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class Temperament {

    /**
     * Number of temperament rows, counting row 0, which is equal temperament.
     */
    public int tempCount;
    public int nearestIndex;
    /**
     * Distance to the last chosen note in semitones (0.3 is 30 cents), written by roundToNote,
     * findNearest and noteIndexFor.
     */
    public float centsOffset;
    public int centsRounded;
    public String[] tempNames = new String[256];

    /**
     * Each array has one slot per target and is filled by setFrequencies.
     */
    float[] freqs = new float[256];
    float[] cents = new float[256];
    float[] fundamentals = new float[256];
    float[] fundamentalCents = new float[256];
    public float[] offsetCents = new float[16];
    /**
     * Holds twelve cents values per row, with row r starting at 12 * r. tempOffsets holds the
     * active row in semitones, indexed by note index modulo 12.
     */
    float[] centTable = new float[3072];
    float[] tempOffsets = new float[12];

    String[] namesFlat = {"A", "Bb", "B", "C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab"};
    String[] namesSharp = {"A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#"};
    String[] solfege = {"La", "La#", "Si", "Do", "Do#", "Re", "Re#", "Mi", "Fa", "Fa#", "Sol", "Sol#"};
    String[] swaras = {"Dha", "ni", "Ni", "Sa", "re", "Re", "ga", "Ga", "ma", "Ma", "Pa", "dha"};
    String[] namesFlatLa = {"La", "Sib", "Si", "Do", "Reb", "Re", "Mib", "Mi", "Fa", "Solb", "Sol", "Lab"};
    String temperFileName = "Temper.txt";

    /**
     * lowestHz stays at referenceHz / 32, five octaves down, so the reference maps to 60.
     */
    double referenceHz = 440.0;
    double lowestHz = 13.75;
    double refCents = 0.0;
    int count = 0;
    int mode = 0;
    int tonicIndex = 0;
    int displayMode = 0;
    float maxFreq;
    float minFreq;

    public Temperament() {
        // Entry k is how far harmonic k + 1 of 440 Hz lies from its nearest note: 1320 Hz is 12 *
        // log2(96) ≈ 79.02, so the entry is 0.02.
        for (int octave = 0; octave < 16; ++octave) {
            noteIndexFor((float) (440.0 * (octave + 1)));
            offsetCents[octave] = centsOffset;
        }

        tempNames[0] = "Equal temperament";

        for (int i = 0; i < 12; i++) {
            centTable[i] = 0.0f;
            tempOffsets[i] = 0.0f;
        }

        tempCount = 1;
        setTemperament(0, 0, 0);
    }

    public final float getMinFreq() {
        return minFreq;
    }

    public final float getFreq(int index) {
        return freqs[index];
    }

    /**
     * cents is in semitones and is added straight to the index: index 60 with 0 gives 13.75 * 2^5
     * = 440 Hz at the default reference.
     */
    public final float semitoneFreq(int index, float cents) {
        float adjusted = index + cents;

        if (mode > 0) {
            adjusted += tempOffsets[index % 12];
        }

        return (float) (lowestHz * Math.pow(2.0, adjusted / 12.0));
    }

    public final int loadTemperament(InputStream is, String dir) {
        BufferedReader reader, reader2;
        String field;
        int n = 0;
        int parts = 0;
        float val = 0.0f;
        int ndx = 0;
        int interval = 0;
        byte[] bytes = new byte[1024];
        String tempPath = dir + "tmprmnt.csv";
        Boolean useInternal = true;

        if (dir.length() > 0) {
            useInternal = false;
        }

        String[] strArr = new String[2];

        StringTokenizer fieldTokenizer;
        StringTokenizer ratioTokenizer;

        // The stream is copied only when the file is missing; an existing copy is used as it is.
        if (is != null && !useInternal && !(new File(tempPath)).exists()) {
            try (InputStream in = is; FileOutputStream fos = new FileOutputStream(tempPath)) {
                while (true) {
                    int read = in.read(bytes);
                    if (read == -1) {
                        break;
                    }
                    fos.write(bytes, 0, read);
                }
            } catch (IOException e) {
                System.out.println("Error copying Temperament file");
                // A partial copy would be read as whole and never copied again.
                new File(tempPath).delete();
            }
        }

        // The internal stream is read only once, so its row count is fixed rather than counted in
        // a first pass.
        if (useInternal) {
            tempCount = 77;
        } else {
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempPath)));
                tempCount = 0;
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!line.isEmpty() && line.charAt(0) == 'T') {
                        tempCount++;
                    }
                }
                reader.close();
            } catch (IOException e) {
                System.out.println("Error reading temperament file pass 1");
            }
        }

        // Plus one for row 0, capped at the 256 rows the arrays hold.
        tempCount = Math.min(tempCount + 1, 256);
        tempNames[0] = "Equal temperament";
        ndx = 0;

        while (ndx < 12) {
            centTable[ndx] = 0.0f;
            tempOffsets[ndx] = 0.0f;
            ndx++;
        }

        ndx = 1;
        try {
            if (useInternal) {
                reader2 = new BufferedReader(new InputStreamReader(is));
            } else {
                reader2 = new BufferedReader(new InputStreamReader(new FileInputStream(tempPath)));
            }
            while (true) {
                String line = reader2.readLine();
                if (line == null) {
                    break;
                }
                if (!line.isEmpty()) {
                    char firstChar = line.charAt(0);
                    // Only lines starting with 'T' become rows, and only while rows remain below
                    // tempCount. Field 1 is the tag, field 2 the name, and fields 3 to 14 are
                    // intervals 0 to 11; later fields are ignored.
                    if (firstChar != '\n' && firstChar != '*' && firstChar == 'T' && ndx < tempCount) {
                        n = 0;
                        fieldTokenizer = new StringTokenizer(line, ",");
                        while (fieldTokenizer.hasMoreTokens()) {
                            field = fieldTokenizer.nextToken();
                            n++;
                            if (n == 1 || n > 14) {
                                continue;
                            }
                            if (n != 2) {
                                interval = n - 3;
                                centTable[12 * ndx + interval] = 0.0f;
                                // A field containing '/' or '@' is a ratio made of its first two
                                // parts; otherwise it is read as cents.
                                ratioTokenizer = new StringTokenizer(field, "/@");
                                parts = 0;
                                while (ratioTokenizer.hasMoreTokens()) {
                                    String token = ratioTokenizer.nextToken();
                                    if (parts < 2) {
                                        strArr[parts] = token;
                                        parts++;
                                    }
                                }
                                if (parts > 1) {
                                    // Frequency ratio, converted to cents off equal temperament
                                    int num = 0;
                                    int den = 0;
                                    try {
                                        num = Integer.parseInt(strArr[0]);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    try {
                                        den = Integer.parseInt(strArr[1]);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    if (num == 0 || den == 0) {
                                        val = 0.0f;
                                    } else {
                                        // 17.31234049 * ln is 12 * log2, which gives the ratio in
                                        // semitones; subtracting the equal-tempered interval and
                                        // multiplying by 100 gives cents. For example, 3/2 at
                                        // interval 7 gives (7.0196 - 7) * 100 ≈ 1.96.
                                        val = (float) ((17.31234049 * Math.log((double) num / den) - interval) * 100.0);
                                    }
                                } else {
                                    // Parse as decimal cents
                                    val = 0.0f;
                                    try {
                                        val = Float.parseFloat(field);
                                    } catch (NumberFormatException ignored) {
                                    }
                                }

                                // Deviations beyond a semitone either way become 0, as unreadable
                                // ones do.
                                if (val < -100.0f || val > 100.0f) {
                                    val = 0.0f;
                                }
                                centTable[12 * ndx + interval] = val;
                            } else {
                                tempNames[ndx] = field;
                            }
                        }
                        ndx++;
                    }
                }
            }
            reader2.close();
            if (useInternal) {
                is.close();
            }
        } catch (IOException e) {
            System.out.println("Error reading temperament file");
            // Only the rows parsed before the error are counted.
            tempCount = ndx;
        }

        // Always returns 0; errors are only printed.
        return 0;
    }

    /**
     * freq is compared with fundamentalCents, so it must already be on freqToCents' scale. The
     * first closest target wins a tie. With no targets, the result is index 0 and offset -1.
     */
    public final void findNearest(float freq) {
        int detectedIndex = -1;
        float bestDiff = 99999.9f;

        for (int i = 0; i < count; i++) {
            float diff = Math.abs(freq - fundamentalCents[i]);
            if (diff < bestDiff) {
                bestDiff = diff;
                detectedIndex = i;
            }
        }

        float newOffset;

        if (count > 0) {
            nearestIndex = detectedIndex;
            newOffset = freq - fundamentalCents[detectedIndex];
        } else {
            nearestIndex = 0;
            newOffset = -1.0f;
        }

        centsOffset = newOffset;
    }

    public final void setReference(float refFrequency, short refMidi) {
        // A different reference note is first turned into the A it implies on the default scale.
        // For example, MIDI 60 at 261.63 Hz is about 51, plus 9 is 60, which is 440 Hz.
        if (refMidi != 69) {
            lowestHz = 13.75;
            refFrequency = centsToFreq((float) freqToCents(refFrequency) + (69 - refMidi));
        }

        referenceHz = refFrequency;
        lowestHz = refFrequency / 32.0f;

        if (refFrequency == 440.0f) {
            refCents = 0.0;
        } else {
            // How far 440 Hz lies below the new reference in semitones: about 0.078 for 442 Hz.
            refCents = 60.0 - freqToCents(440.0f);
        }
    }

    public final void setTemperament(int mode, int referenceNote, int refTableNote) {
        int noteOffset, index;

        this.mode = mode;
        tonicIndex = referenceNote;

        // noteOffset is refTableNote's interval above referenceNote, from 0 to 11. Each row entry
        // is shifted by the row's first entry plus that entry, then divided by 100 to give
        // semitones.
        noteOffset = ((refTableNote - referenceNote) + 12) % 12;
        float refCentValue = centTable[0 + 12 * mode] + centTable[noteOffset + 12 * mode];

        for (int i = 0; i < 12; i++) {
            float perfectCents = centTable[i + 12 * mode] - refCentValue;
            // Index 0 is A and 3 is C, so interval i lands on i + 3 + referenceNote; referenceNote
            // 0 therefore puts the tonic on C.
            index = (i + 3 + referenceNote) % 12;
            tempOffsets[index] = perfectCents / 100.0f;
        }
    }

    public final void setFrequencies(int count, float[] values, int[] midi, int[] harmonic, Boolean forPlayer) {
        float freq;
        float freqRatio;
        int harmNum;

        maxFreq = 0.0f;
        minFreq = 99999.9f;
        freqRatio = (float) referenceHz / 440.0f;
        int i = 0;
        while (i < count) {
            // A harmonic number of 0 means the fundamental.
            if (harmonic[i] == 0) {
                harmNum = 1;
            } else {
                harmNum = harmonic[i];
            }

            // For the player, values are cents from MIDI midi[i], passed as semitones to
            // semitoneFreq, which applies the temperament; otherwise they are Hz scaled to the
            // reference. Example: MIDI 69, value 0 and harmonic 2 at 440 Hz give 880 Hz, cents 72
            // and fundamentalCents 60.
            if (forPlayer) {
                freq = values[i] * 0.01f;
                freq = semitoneFreq(midi[i] - 9, freq);
                freqs[i] = freq * (float) harmNum;
            } else {
                freqs[i] = (values[i] * freqRatio) * (float) harmNum;
            }

            cents[i] = (float) freqToCents(freqs[i]);

            if (harmNum > 1) {
                fundamentals[i] = freqs[i] / (float) harmNum;
                fundamentalCents[i] = (float) freqToCents(fundamentals[i]);
            } else {
                fundamentals[i] = freqs[i];
                fundamentalCents[i] = cents[i];
            }

            // minFreq tracks fundamentals, while maxFreq tracks stored frequencies with harmonics
            // included.
            if (fundamentals[i] < minFreq) {
                minFreq = fundamentals[i];
            }
            if (freqs[i] > maxFreq) {
                maxFreq = freqs[i];
            }
            i = i + 1;
        }

        this.count = count;
    }

    public final float getMaxFreq() {
        return maxFreq;
    }

    public final float getCents(int harmonicIndex) {
        return cents[harmonicIndex];
    }

    public final int noteIndexFor(float frequency) {
        // Below lowestHz the result is -1 with centsOffset 0.
        if (frequency < lowestHz) {
            centsOffset = 0.0f;
            return -1;
        }

        return roundToNote((float) freqToCents(frequency));
    }

    public final double freqToCents(float frequency) {
        return 17.31234049 * Math.log(frequency / lowestHz);
    }

    public final void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public final float centsToFreq(float cents) {
        return (float) (lowestHz * Math.pow(2.0, cents / 12.0));
    }

    public final String noteLabel(int midi) {
        String str = " ";
        String str2;
        String name;

        if (midi >= 0) {
            if (displayMode == 5) {
                // The prefix falls as the octave rises and reads T at 0: index 60 gives 8 - (76 /
                // 12 - 1) = 3, so the label is "3A". Other modes append an octave number that
                // starts at each C: 60 gives "A4" and 63 gives "C5".
                int tInterval = 8 - (((midi + 7) + 9) / 12 - 1);
                name = tInterval == 0 ? "T" : String.valueOf(tInterval);
                str2 = noteName(midi);
                str = name + str2;
            } else {
                name = String.valueOf((9 + midi) / 12 - 1);
                str2 = noteName(midi);
                str = str2 + name;
            }
        }
        return str;
    }

    public final int roundToNote(float midi) {
        int note, min, max;

        min = 0;
        max = 0;
        float bestFreq = 0.0f;
        float bestDiff = 99999.9f;

        // Non-positive values return -1 and leave centsOffset unchanged.
        if (midi <= 0.0f) return -1;

        if (mode == 0) {
            // For example, 60.3 gives 60 with offset 0.3.
            note = (int) (midi + 0.5);
            centsOffset = midi - note;
        } else {
            // Pick the closest of the three tempered notes around the rounded value
            min = (int) (midi + 0.5);
            max = min + 1;
            note = 0;
            // Candidates run from one below the rounded value (not under 0) to one above it. Each
            // is placed at its tempered position, and the closest wins, with the lower one winning
            // a tie.
            for (int candidate = Math.max(min - 1, 0); candidate < max + 1; candidate++) {
                float freqCents = candidate + tempOffsets[candidate % 12];
                float centsDiff = Math.abs(midi - freqCents);
                if (centsDiff < bestDiff) {
                    bestDiff = centsDiff;
                    bestFreq = freqCents;
                    note = candidate;
                }
            }
            centsOffset = midi - bestFreq;
        }

        // Rounds to whole cents, with the half step taking the offset's sign: -0.267 gives -27 and
        // 0.3 gives 30.
        centsRounded = (int) ((((centsOffset < 0.0 ? -0.5f : 0.5f)) + (centsOffset * 100.0f)));
        return note;
    }

    public final String noteName(int midi) {
        switch (displayMode) {
            case 0: // Letter names with flats
                return namesFlat[midi % 12];
            case 1: // Letter names with sharps
                return namesSharp[midi % 12];
            case 2: // Solfege names with flats
                return namesFlatLa[midi % 12];
            case 3: // Solfege names with sharps
                return solfege[midi % 12];
            case 4: // Swaras relative to the tonic
                // tonicIndex is setTemperament's referenceNote, which puts the tonic at position
                // 3, Sa.
                return swaras[(midi + 12 - tonicIndex) % 12];
            case 5: // Letter names with flats, numbered prefix added in noteLabel
                return namesFlat[midi % 12];

            default:
                return "";
        }
    }
}
