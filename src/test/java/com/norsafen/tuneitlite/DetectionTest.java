package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

/** The detection rules of processFrame. */
public class DetectionTest extends HostTest {

  @Test
  public void aToneBelowTheAmplitudeLimitGivesNoNote() {
    level = 40;            // about 5 peak to peak after the input shift, under the limit of 8
    start();
    long frames = activity.frameCount;
    await(() -> activity.frameCount > frames + 10);
    assertEquals(8, activity.prefs.amplitudeLimit);
    assertEquals(-1, activity.detectedNote);
    assertEquals(-1, activity.detectedFreq, 0);
    assertEquals(-99, activity.analyzer.spectrum[10], 0);
    level = 400;
    detect(60);
  }

  private void tuneString(int step) {
    stopApp();
    stored().edit()
        .putInt("TngIdx", 1).putInt("TngStepIdx", step).commit();
    start();
  }

  @Test
  public void aFixedStringIsMeasuredEvenWhenAnotherIsNearer() {
    hz = 110 * Math.pow(2, 20 / 1200.0);   // A2, 20 cents sharp
    tuneString(6);                          // Automatic
    await(() -> activity.detectedStep == 1);
    detect(activity.detectedNote);
    assertEquals(20, activity.detectedCents * 100, 3);

    tuneString(0);                          // E2, a fourth below: the A2 tone is not taken
    long frames = activity.frameCount;
    await(() -> activity.frameCount > frames + 10);
    assertEquals(0, activity.detectedStep);
    assertEquals(-1, activity.detectedNote);
    hz = 82.41 * Math.pow(2, 20 / 1200.0);
    await(() -> activity.detectedNote >= 0);
    detect(activity.detectedNote);
    assertEquals(0, activity.detectedStep);
    assertEquals(20, activity.detectedCents * 100, 3);
  }
}
