/*
 * Runs the app on synthetic tones to check when processFrame gives no note: for a tone under the
 * amplitude limit, and for a tone far from a string chosen by hand. The last test calls
 * PitchDetector2.computeStretchedPitch directly on one 220 Hz frame.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;

import com.norsafen.tuneitlib.PitchDetector;
import com.norsafen.tuneitlib.PitchDetector2;
import com.norsafen.tuneitlib.Temperament;
import com.norsafen.tuneitlib.TunerSettings;

import org.junit.Test;

/** The detection rules of processFrame. */
public class DetectionTest extends HostTest {

  @Test
  public void aToneBelowTheAmplitudeLimitGivesNoNote() {
    level = 40;            // about 5 peak to peak after the input shift, under the limit of 8
    start();
    // Waiting more than ten frames shows the quiet tone was processed and still rejected.
    long frames = activity.frameCount;
    await(() -> activity.frameCount > frames + 10);
    assertEquals(8, activity.prefs.amplitudeLimit);
    assertEquals(-1, activity.detectedNote);
    assertEquals(-1, activity.detectedFreq, 0);
    // The spectrum bin stays at -99 while the tone is rejected.
    assertEquals(-99, activity.analyzer.spectrum[10], 0);
    level = 400;
    // The same tone, ten times louder, is detected as index 60.
    detect(60);
  }

  private void tuneString(int step) {
    stopApp();
    // Tuning index 1 is Guitar standard, and the step index picks one of its strings or Automatic.
    stored().edit()
        .putInt("TngIdx", 1).putInt("TngStepIdx", step).commit();
    start();
  }

  @Test
  public void aFixedStringIsMeasuredEvenWhenAnotherIsNearer() {
    hz = 110 * Math.pow(2, 20 / 1200.0);   // A2, 20 cents sharp
    tuneString(6);                          // Automatic
    // Step 1 is the A string, and step 0 is the E string.
    await(() -> activity.detectedStep == 1);
    detect(activity.detectedNote);
    assertEquals(20, activity.detectedCents * 100, 3);

    tuneString(0);                          // E2, a fourth below: the A2 tone is not taken
    long frames = activity.frameCount;
    await(() -> activity.frameCount > frames + 10);
    assertEquals(0, activity.detectedStep);
    assertEquals(-1, activity.detectedNote);
    // 82.41 Hz is E2, and at 20 cents sharp it is taken on the fixed string.
    hz = 82.41 * Math.pow(2, 20 / 1200.0);
    await(() -> activity.detectedNote >= 0);
    detect(activity.detectedNote);
    assertEquals(0, activity.detectedStep);
    assertEquals(20, activity.detectedCents * 100, 3);
  }

  @Test
  public void aStretchedHarmonicIsMeasuredFromTheSamplesGiven() {
    // One 2048-sample frame of a 220 Hz sine, amplitude 100, at 11025 Hz.
    short[] samples = new short[2048];
    for (int i = 0; i < samples.length; i++)
      samples[i] = (short) (100 * Math.sin(2 * Math.PI * 220 * i / 11025.0));
    PitchDetector2 analyzer = new PitchDetector2(2048, (short) 8, 11025, -54, true, true, 70, 1600,
        new TunerSettings());
    Temperament notes = new Temperament();
    float[] levels = new float[8];
    // harmonic 2 of an A2 string, with no earlier frame in the analyzer
    analyzer.computeStretchedPitch(samples, 2048, 11025, 110, 200, 8, 2, false,
        new PitchDetector(2048, 11025), notes, new int[8], new float[8], levels, new int[8]);
    assertEquals(notes.freqToCents(220), levels[1], 0.05);
  }
}
