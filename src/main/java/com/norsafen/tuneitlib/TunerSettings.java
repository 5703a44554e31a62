package com.norsafen.tuneitlib;

import android.content.SharedPreferences;

/**
 * Holds all user-configurable settings for the tuner.
 * Loaded from SharedPreferences via {@link #load(SharedPreferences)}.
 */
public final class TunerSettings {

    /** When true, all preferences are reset to defaults on load */
    public Boolean resetDefaults = false;

    /** Hide actions flag */
    public Boolean hideActions = false;

    /** Reference note index */
    public int refNote = 9;

    /** Reference octave number */
    public int refOctave = 4;

    /** Reference pitch frequency in Hz (e.g., 440.0) */
    public float pitch = 440.f;

    /** Calibration offset */
    public float calibration = 0;

    /** Instrument key list index */
    public int instrumentKeyIndex = 0;

    /** Notation display mode index */
    public int notationIndex = 0;

    /** Strobe mode index */
    public int strobeMode = 0;

    /** True for chromatic tuner */
    public Boolean chromaticTuner = true;

    /** True to show spectrum */
    public Boolean showSpectrum = false;

    /** True to show harmonics visualization */
    public Boolean showHarmonics = false;

    /** True to show waveform display */
    public Boolean showWave = false;

    /** Reference tone volume */
    public int refVolume = 50;

    public boolean spareFlag = false;

    /** True for ear training mode */
    public Boolean earTraining = false;

    /** True for custom tuner mode */
    public Boolean customMode = false;

    // ---- Temperament Settings ----

    /** Temperament type index */
    public int temperamentIndex = 0;

    /** Tuning key index */
    public int tuningKeyIndex = 0;

    /** Value of the "temperuseA" preference */
    public Boolean temperUseA = true;

    /** Low frequency limit in Hz */
    public int lowFreq = 70;

    /** High frequency limit in Hz */
    public int highFreq = 1600;

    public short spareShort = 0;

    // ---- Custom Mode Settings ----

    /** Frequency range preset index */
    public int freqListIndex = 9;

    /** Microphone sensitivity in dB (e.g., -54) */
    public int sensitivityDb = -54;

    /** Bit shift for audio processing (derived from sensitivity) */
    public short sampleShift = 12;

    /** True to apply anti-aliasing filter */
    public boolean antiAlias = false;

    /** True to use lower sampling rate */
    public boolean lowerSampling = false;

    /** True to enable auto-sensitivity adjustment */
    public boolean autoSens = false;

    // ---- Waveform/Spectrum Settings ----

    /** Waveform window resolution */
    public int waveWindowRes = 12;

    /** High frequency display limit in Hz */
    public int displayHighFreq = 1600;

    /** Low frequency display limit in Hz */
    public int displayLowFreq = 70;

    /** True to show 3D spectrum visualization */
    public Boolean threeD = true;

    /** Inharmonicity flag for the harmonic tuner */
    public Boolean inharmonic = true;

    /** Number of harmonics to display */
    public int harmonicCount = 8;

    // ---- Ear Training Melody Settings ----

    /** Melody length (number of notes, 1-9) */
    public int melodyLength = 2;

    /** Melody range in semitones */
    public int melodyRange = 12;

    /** Melody tempo */
    public int melodyTempo = 90;

    /** Ear training scale index */
    public int melodyScale = 0;

    /** Ear training key */
    public int melodyKey = 12;

    /** Melody display flag */
    public Boolean showMelody = true;

    /** Ear training range start (MIDI note) */
    public int earFromMidi = 60;

    /** Ear training range end (MIDI note) */
    public int earToMidi = 84;

    // ---- Audio Processing ----

    /** Audio sample rate (Hz). Default: 44100 */
    public int sampleRate = 44100;

    /** Value of the "voice" preference */
    public boolean voiceEnabled = true;

    /** FFT size index */
    public int fftSize = 0;

    // ---- Internal state ----

    /** Amplitude limit derived from the sensitivity */
    public int amplitudeLimit = 22;

    /** Minimum amplitude threshold */
    public int ampMin = 22;

    /** Continuous reference tone flag as int (1 or 0) */
    public int refContInt;

    /** Continuous reference tone flag */
    public boolean refCont;

    // ---- Derived display values ----

    public int pianoStartOct = 3, pianoSize = 2;
    /**
     * Spectrum dB window, held as negative values and kept with spdbHigh > spdbLow >=
     * sensitivityDb.
     */
    public int spdbHigh = 0, spdbLow = -60;
    public int waveWindowSize = 4;
    /**
     * View points are clamped to 0..100 and sustain to 0..20 on load.
     */
    public int viewPoint1 = 0, viewPoint2 = 30, sustain3D = 5;
    public boolean spFreqScaling = false;
    public Boolean showGrid = false, fineTuning = false, spareBool = true;
    public int spareIntY = 0, spareIntZ = 0;

    // ---- Temperament persistence ----

    /** Saved temperament tuning index */
    public int tngIndex = 0;

    /** Saved temperament step index */
    public int tngStepIndex = 0;

    // ==================== Helpers ====================

    private static int dbToAmplitude(int dbDelta, short shift) {
        // Converts a dB level to an amplitude scaled by 2^shift. For -54 dB and shift 12 this is
        // 10^-2.7 * 4096 ≈ 8.17, truncated to 8.
        return (int) (Math.pow(10, dbDelta / 20.0f) * Math.pow(2, shift));
    }

    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // -999 lies below every lower bound checked in load, so a non-numeric entry always
            // ends up reset or clamped and written back.
            return -999;
        }
    }

    private static short bitShiftFor(int sensitivity) {
        // Yields 16 at -90 dB and drops by one per 6 dB, down to 12 from -66 dB upward. Integer
        // division truncates toward zero, so levels a little below -90 also give 16.
        return (short) (16 - Math.min((sensitivity + 90) / 6, 4));
    }

    // ==================== Loading ====================

    /**
     * Load all preferences from SharedPreferences into this object's fields.
     * Also applies validation rules and fixes invalid stored values.
     */
    public final void load(SharedPreferences prefs) {
        // One editor serves every correction below. Each correction commits at once, so repaired
        // values persist even if a later parse throws.
        SharedPreferences.Editor editor = prefs.edit();

        // Handle reset
        resetDefaults = prefs.getBoolean("defaults", false);
        // Clearing drops every stored value, so the reads below return their defaults. "defaults"
        // is written back as false so the reset runs only once.
        if (resetDefaults) {
            editor.clear();
            editor.putBoolean("defaults", false);
            editor.commit();
        }
        hideActions = prefs.getBoolean("hideactions", false);
        chromaticTuner = prefs.getBoolean("ctuner", true);
        showSpectrum = prefs.getBoolean("spectrum", false);
        showWave = prefs.getBoolean("wave", false);
        showHarmonics = prefs.getBoolean("harm", false);
        earTraining = prefs.getBoolean("ear", false);
        customMode = prefs.getBoolean("custom", false);

        // The harmonic view requires the chromatic tuner, so the tuner is forced on and saved.
        if (showHarmonics && !chromaticTuner) {
            chromaticTuner = true;
            editor.putBoolean("ctuner", chromaticTuner);
            editor.commit();
        }

        // Reference note and octave
        refNote = Integer.parseInt(prefs.getString("RefNote", "9"));
        refOctave = Integer.parseInt(prefs.getString("RefOct", "4"));

        // Reference pitch
        try {
            // Accepts a decimal comma as well as a point.
            pitch = Float.parseFloat(prefs.getString("Pitch", "440.0").replace(',', '.'));
        } catch (NumberFormatException nfe) {
            // Out of the 20..1500 range, so the check below restores 440.
            pitch = -999;
        }
        if (pitch > 1500 || pitch < 20) {
            pitch = 440;
            editor.putString("Pitch", "440.0");
            editor.commit();
        }

        // Calibration
        try {
            calibration = Float.parseFloat(prefs.getString("Calibration", "0.0").replace(',', '.'));
        } catch (NumberFormatException nfe) {
            // Below -1200, so the check below restores 0.
            calibration = -99999;
        }
        if (calibration > 1200 || calibration < -1200) {
            calibration = 0;
            editor.putString("Calibration", "0.0");
            editor.commit();
        }

        // Sound and notation
        instrumentKeyIndex = Integer.parseInt(prefs.getString("listIK", "0"));
        notationIndex = Integer.parseInt(prefs.getString("listNotation", "0"));

        // Temperament and frequency range
        temperamentIndex = Integer.parseInt(prefs.getString("temper", "0"));
        tuningKeyIndex = Integer.parseInt(prefs.getString("listTK", "0"));
        temperUseA = prefs.getBoolean("temperuseA", true);
        freqListIndex = Integer.parseInt(prefs.getString("listFreq", "9"));
        // Indexes 0-3 are fixed ranges and 9 reads the custom limits. Any other index keeps the
        // current field values.
        switch (freqListIndex) {
            case 0: lowFreq = 60; highFreq = 1600; break;
            case 1: lowFreq = 20; highFreq = 1000; break;
            case 2: lowFreq = 20; highFreq = 4800; break;
            case 3: lowFreq = 20; highFreq = 10000; break;
            case 9:
                lowFreq = parseIntSafe(prefs.getString("LowFreq", "20"));
                highFreq = parseIntSafe(prefs.getString("HighFreq", "5500"));
                break;
            default: break;
        }
        if (lowFreq < 20 || lowFreq > 12000) {
            lowFreq = lowFreq < 20 ? 20 : 12000;
            editor.putString("LowFreq", "" + lowFreq);
            editor.commit();
        }
        if (highFreq < 400 || highFreq > 20000) {
            highFreq = highFreq < 400 ? 400 : 20000;
            editor.putString("HighFreq", "" + highFreq);
            editor.commit();
        }
        // Runs after both clamps, so highFreq is at least 400 and lowFreq can never go below 20
        // here. The range keeps at least 380 Hz of width.
        if (lowFreq > highFreq - 380) {
            lowFreq = highFreq - 380;
            editor.putString("LowFreq", "" + lowFreq);
            editor.commit();
        }

        pianoStartOct = parseIntSafe(prefs.getString("PianoStartOct", "3"));
        if (pianoStartOct <= 0 || pianoStartOct > 7) {
            pianoStartOct = 3;
            editor.putString("PianoStartOct", "3");
            editor.commit();
        }
        pianoSize = parseIntSafe(prefs.getString("PianoSize", "2"));
        if (pianoSize > 7 || pianoSize <= 0) {
            pianoSize = 2;
            editor.putString("PianoSize", "2");
            editor.commit();
        }
        // Example: start 6 and size 3 give 9, so size becomes 2.
        if (pianoStartOct + pianoSize > 7) {
            pianoSize = 7 - pianoStartOct + 1;
            editor.putString("PianoSize", "" + pianoSize);
            editor.commit();
        }

        // Tuner settings
        // The preference holds a positive number of dB below full scale; 54 becomes -54.
        sensitivityDb = -prefs.getInt("Sens90", 54);
        autoSens = prefs.getBoolean("autosens", false);
        // Reset the minimum amplitude when it exceeds 2^(shift - 3)
        if (ampMin >= (int) Math.pow(2, sampleShift - 3)) {
            ampMin = 22;
        }

        // Auto-sensitivity calculation
        if (autoSens) {
            int sens;
            // The shift for the search comes from the stored sensitivity, before the sensitivity
            // is replaced.
            short tmpShift = bitShiftFor(sensitivityDb);
            ampMin = prefs.getInt("ampmin", 22);
            // Adds a 10% margin plus one, e.g. ampMin 22 gives 25.
            int aminTest = (int) (ampMin * 1.1) + 1;
            // Amplitude falls as sens grows, so the first sens whose amplitude is at or below
            // aminTest ends the search.
            for (sens = 0; sens <= 90; sens++) {
                if (aminTest >= dbToAmplitude(-sens, tmpShift)) {
                    break;
                }
            }
            // Steps back to the last level whose amplitude exceeded aminTest. A break at 0 gives
            // -1 (+1 dB); no break at all gives 90. Example: shift 12 and aminTest 25 break at 44
            // (amplitude 25), giving -43 dB.
            sens--;
            sensitivityDb = -sens;
            editor.putInt("Sens90", sens);
            editor.commit();
        }

        // Bit shift and amplitude limit
        sampleShift = bitShiftFor(sensitivityDb);
        // The sampleShift on the previous line must be computed first, since it scales this limit.
        amplitudeLimit = dbToAmplitude(sensitivityDb, sampleShift);

        // Reference tone
        refVolume = prefs.getInt("RefVol1", 50);
        refCont = prefs.getBoolean("refcont", false);
        refContInt = refCont ? 1 : 0;

        // Strobe
        strobeMode = Integer.parseInt(prefs.getString("strobemode", "0"));
        fineTuning = prefs.getBoolean("finetuning", false);

        // Waveform
        waveWindowRes = prefs.getInt("wavewndres", 12);
        // The window resolution may not exceed the bit shift (12..16).
        if (waveWindowRes > sampleShift) {
            waveWindowRes = sampleShift;
        }

        // 3D-spectrum
        threeD = prefs.getBoolean("3d", true);
        viewPoint1 = parseIntSafe(prefs.getString("Sp3DVP1", "0"));
        if (viewPoint1 > 100 || viewPoint1 < 0) {
            viewPoint1 = viewPoint1 < 0 ? 0 : 100;
            editor.putString("Sp3DVP1", "" + viewPoint1);
            editor.commit();
        }
        viewPoint2 = parseIntSafe(prefs.getString("Sp3DVP2", "30"));
        if (viewPoint2 > 100 || viewPoint2 < 0) {
            viewPoint2 = viewPoint2 < 0 ? 0 : 100;
            editor.putString("Sp3DVP2", "" + viewPoint2);
            editor.commit();
        }
        // Both limits are stored as positive numbers and negated here.
        spdbLow = prefs.getInt("spdblow", 60) * -1;
        spdbHigh = prefs.getInt("spdbhigh", 0) * -1;
        // The spectrum floor is kept no lower than the sensitivity, and the top at least 1 dB
        // above the floor.
        if (spdbLow < sensitivityDb) {
            spdbLow = sensitivityDb;
            editor.putInt("spdblow", spdbLow * -1);
            editor.commit();
        }
        if (spdbHigh < spdbLow + 1) {
            spdbHigh = spdbLow + 1;
            editor.putInt("spdbhigh", spdbHigh * -1);
            editor.commit();
        }
        // The display range follows the clamped tuner range.
        displayLowFreq = lowFreq;
        displayHighFreq = highFreq;
        sustain3D = parseIntSafe(prefs.getString("Sp3DSustain", "5"));
        if (sustain3D > 20 || sustain3D < 0) {
            sustain3D = 5;
            editor.putString("Sp3DSustain", "5");
            editor.commit();
        }
        showGrid = prefs.getBoolean("Grid", false);
        spFreqScaling = prefs.getBoolean("spfreqscaling", false);

        // Harmonic tuner
        inharmonic = prefs.getBoolean("inharm", true);
        harmonicCount = Integer.parseInt(prefs.getString("noharm", "8"));

        // Ear training
        earFromMidi = Integer.parseInt(prefs.getString("EarNoteFrom", "0"))
                + (Integer.parseInt(prefs.getString("EarOctFrom", "3")) + 1) * 12;
        // MIDI number = note + (octave + 1) * 12, e.g. note 0 in octave 5 gives 72.
        earToMidi = Integer.parseInt(prefs.getString("EarNoteTo", "0"))
                + (Integer.parseInt(prefs.getString("EarOctTo", "5")) + 1) * 12;
        // The stored note and octave are rewritten to match one octave above the start, so they
        // agree with earToMidi.
        if (earToMidi <= earFromMidi) {
            earToMidi = earFromMidi + 12;
            editor.putString("EarNoteTo", String.valueOf(Integer.parseInt(prefs.getString("EarNoteFrom", "0"))));
            editor.putString("EarOctTo", String.valueOf(Integer.parseInt(prefs.getString("EarOctFrom", "3")) + 1));
            editor.commit();
        }
        melodyLength = parseIntSafe(prefs.getString("MldyLgth", "2"));
        if (melodyLength > 9 || melodyLength <= 0) {
            melodyLength = melodyLength <= 0 ? 1 : 9;
            editor.putString("MldyLgth", "" + melodyLength);
            editor.commit();
        }
        melodyRange = parseIntSafe(prefs.getString("MldyRange", "12"));
        // The range is kept between 2 and the span of the ear-training interval.
        if (melodyRange > earToMidi - earFromMidi || melodyRange < 2) {
            melodyRange = melodyRange < 2 ? 2 : earToMidi - earFromMidi;
            editor.putString("MldyRange", "" + melodyRange);
            editor.commit();
        }
        melodyTempo = prefs.getInt("MldyTempo1", 90);
        // Only a lower bound is enforced.
        if (melodyTempo < 30) {
            melodyTempo = 30;
            editor.putInt("MldyTempo1", melodyTempo);
            editor.commit();
        }
        melodyKey = Integer.parseInt(prefs.getString("MldyKey", "12"));
        melodyScale = Integer.parseInt(prefs.getString("MldyScale", "0"));
        showMelody = prefs.getBoolean("MldyShow", true);

        voiceEnabled = prefs.getBoolean("voice", true);

        // Audio processing settings
        antiAlias = prefs.getBoolean("antialias", false);
        lowerSampling = prefs.getBoolean("lowersampling", false);
        fftSize = Integer.parseInt(prefs.getString("fftsize", "0"));

        // Temperament values
        tngIndex = prefs.getInt("TngIdx", 0);
        tngStepIndex = prefs.getInt("TngStepIdx", 0);
    }
}
