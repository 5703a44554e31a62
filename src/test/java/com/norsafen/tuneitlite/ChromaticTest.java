/*
 * Runs the whole app on synthetic tones and checks the chromatic readout. It covers frequency and
 * cents, the info line, the meter's labels drawn in red, the keyboard's selected key, and silence
 * clearing the note. restartWith restarts with one changed setting to show that reference pitch,
 * temperament and calibration each move the reading.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.Test;

/** Job 2: chromatic tuning (tuning 0). */
public class ChromaticTest extends HostTest {

  private int redPixels(Object label) {
    Bitmap b = (Bitmap) Peek.field(label, "bitmap");
    int n = 0;
    for (int x = 0; x < b.getWidth(); x++)
      for (int y = 0; y < b.getHeight(); y++)
        if (b.getPixel(x, y) == Color.RED) n++;
    return n;
  }

  /**
   * detectedCents is in semitones, and the checks allow 0.3% of the frequency and 2.5 cents.
   */
  private void assertReading(int note, double freq, double cents) {
    detect(note);
    assertEquals(freq, activity.detectedFreq, freq * 0.003);
    assertEquals(cents, activity.detectedCents * 100, 2.5);
  }

  @Test
  public void tonesAreShownWithNoteOctaveFrequencyAndCents() {
    hz = 440;
    start();
    assertReading(60, 440, 0);
    assertEquals("Equal temperament   A=440.0Hz     ", activity.infoText.getText().toString());
    Object meter = Peek.field(activity.tunerView, "needle");
    assertEquals(60, Peek.field(meter, "noteIndex"));
    assertTrue(redPixels(Peek.field(meter, "noteName")) > 0);
    assertTrue(redPixels(Peek.field(meter, "octaveText")) > 0);
    assertTrue(redPixels(Peek.field(meter, "centsText")) > 0);
    Object keyboard = Peek.field(activity.tunerView, "keyboard");
    // The keyboard uses MIDI numbering, so A4 is 69 here, while the meter's index is 60.
    assertEquals(69, Peek.field(keyboard, "selectedNote"));

    hz = 446;
    // 1200·log2(446/440) is about 23.4 cents sharp.
    assertReading(60, 446, 23.4);
    level = 12000;        // a louder tone, so the octave change is taken as a new note
    hz = 110;
    harmonics = 4;
    assertReading(36, 110, 0);
    level = 16000;
    // This is G3, 196 Hz, lowered by 12 cents, and index 46 is 14 semitones below A4.
    hz = 196 * Math.pow(2, -12 / 1200.0);
    assertReading(46, hz, -12);

    level = 0;
    await(() -> activity.detectedNote == -1);
    assertEquals(-1, activity.detectedFreq, 0);
    // the meter holds the last note for 15 frames, then clears it
    await(() -> (int) Peek.field(meter, "noteIndex") == -1);
    assertEquals(0, redPixels(Peek.field(meter, "noteName")));
  }

  private void restartWith(String key, String value) {
    stopApp();
    stored().edit()
        .clear().putString(key, value).commit();
    start();
  }

  @Test
  public void referencePitchTemperamentAndCalibrationTakeEffect() {
    hz = 440;
    restartWith("Pitch", "442");
    // With A at 442, a 440 Hz tone reads 1200·log2(440/442), about -7.85 cents.
    assertReading(60, 440, -7.85);
    assertTrue(activity.infoText.getText().toString().contains("A=442.0Hz"));

    hz = 329.63;    // E4 in equal temperament, 3.4 cents above E in quarter-comma meantone
    restartWith("temper", "5");
    assertReading(55, 329.63, 3.4);
    assertTrue(activity.infoText.getText().toString().startsWith("1/4-comma meantone (Aron 1523)"));

    hz = 440;
    restartWith("Calibration", "10");
    // A calibration of 10 reports the 440 Hz tone 10 cents higher, near 442.5 Hz, reading +10
    // cents.
    assertReading(60, 440 * Math.pow(2, 10 / 1200.0), 10);
  }
}
