/*
 * Checks TunerSettings.load against a real SharedPreferences file under Robolectric. Bad or
 * out-of-range values are replaced and written back, presets override stored ranges, and derived
 * values such as sensitivity and spectrum limits are bounded. load writes the given pairs, commits
 * and reloads the same settings object, so keys stored by earlier calls in a test stay in place
 * and shape later results.
 */
package com.norsafen.tuneitlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of TunerSettings.load: repairs, presets, automatic sensitivity and limits. */
@RunWith(RobolectricTestRunner.class)
public class TunerSettingsTest {
  final SharedPreferences stored =
      RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
  final TunerSettings settings = new TunerSettings();

  /**
   * Pairs come as a key and then a value, and the value's type picks putInt, putBoolean or
   * putString.
   */
  private TunerSettings load(Object... keysAndValues) {
    SharedPreferences.Editor e = stored.edit();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object v = keysAndValues[i + 1];
      if (v instanceof Integer) e.putInt((String) keysAndValues[i], (Integer) v);
      else if (v instanceof Boolean) e.putBoolean((String) keysAndValues[i], (Boolean) v);
      else e.putString((String) keysAndValues[i], (String) v);
    }
    e.commit();
    settings.load(stored);
    return settings;
  }

  @Test
  public void badValuesAreRepairedAndWrittenBack() {
    // For unparseable or out-of-range values, pitch falls back to 440, a calibration of -1300 to
    // 0, and the range is clamped to 20 to 20000 Hz.
    load("Pitch", "abc", "Calibration", "-1300", "LowFreq", "5", "HighFreq", "30000");
    assertEquals(440, settings.pitch, 0);
    assertEquals("440.0", stored.getString("Pitch", ""));
    assertEquals(0, settings.calibration, 0);
    assertEquals("0.0", stored.getString("Calibration", ""));
    assertEquals(20, settings.lowFreq);
    assertEquals("20", stored.getString("LowFreq", ""));
    assertEquals(20000, settings.highFreq);
    assertEquals("20000", stored.getString("HighFreq", ""));

    load("Pitch", "442,5", "Calibration", "x", "LowFreq", "500", "HighFreq", "700");
    assertEquals(442.5, settings.pitch, 1e-4);
    assertEquals(0, settings.calibration, 0);
    assertEquals(320, settings.lowFreq);            // the range keeps 380 Hz of width
    assertEquals("320", stored.getString("LowFreq", ""));
    assertEquals(320, settings.displayLowFreq);
    // LowFreq is still 320 from the previous call, and with a high of 100 the pair becomes 20 and
    // 400, again 380 Hz wide.
    load("Pitch", "1501", "HighFreq", "100");
    assertEquals(440, settings.pitch, 0);
    assertEquals(400, settings.highFreq);
    assertEquals(20, settings.lowFreq);
  }

  @Test
  public void frequencyRangePresets() {
    int[][] ranges = {{60, 1600}, {20, 1000}, {20, 4800}, {20, 10000}};
    for (int i = 0; i < ranges.length; i++) {
      // Presets 0 to 3 replace the stored range of 100 to 900 Hz.
      load("listFreq", "" + i, "LowFreq", "100", "HighFreq", "900");
      assertEquals(ranges[i][0], settings.lowFreq);
      assertEquals(ranges[i][1], settings.highFreq);
    }
    // An index of 9 leaves the stored LowFreq and HighFreq in force.
    load("listFreq", "9");
    assertEquals(100, settings.lowFreq);
    assertEquals(900, settings.highFreq);
    load("listFreq", "3");
    load("listFreq", "5");                          // not a preset: the last range stays
    assertEquals(20, settings.lowFreq);
    assertEquals(10000, settings.highFreq);
  }

  @Test
  public void automaticSensitivityFollowsTheQuietestSpan() {
    // Sens90 is stored positive and read as negative dB. At 30 it gives a sample shift of 12 and
    // an amplitude limit of 129.
    load("Sens90", 30);
    assertEquals(-30, settings.sensitivityDb);
    assertEquals(12, settings.sampleShift);
    assertEquals(129, settings.amplitudeLimit);
    load("Sens90", 90);
    assertEquals(16, settings.sampleShift);
    // With autosens set, the stored 54 is replaced by -43 dB with ampmin 22, is written back as
    // 43, and the limit becomes 28.
    load("Sens90", 54, "autosens", true, "ampmin", 22);
    assertEquals(-43, settings.sensitivityDb);
    assertEquals(43, stored.getInt("Sens90", 0));
    assertEquals(28, settings.amplitudeLimit);
  }

  @Test
  public void pianoRangeStaysOnTheKeyboard() {
    // A size of 3 from octave 6 would run past the keyboard, so the size drops to 2 and is written
    // back.
    load("PianoStartOct", "6", "PianoSize", "3");
    assertEquals(6, settings.pianoStartOct);
    assertEquals(2, settings.pianoSize);
    assertEquals("2", stored.getString("PianoSize", ""));
    // From octave 0 the start is raised to 3, and a size of 9 is cut to 2.
    load("PianoStartOct", "0", "PianoSize", "9");
    assertEquals(3, settings.pianoStartOct);
    assertEquals(2, settings.pianoSize);
    assertEquals("3", stored.getString("PianoStartOct", ""));
  }

  @Test
  public void spectrumLimitsAreEnforced() {
    // spdblow and spdbhigh are stored positive and read negative. The view points are held to 0 to
    // 100, and sustain and window resolution are cut to 5 and 12.
    load("spdblow", 80, "spdbhigh", 60, "Sp3DVP1", "150", "Sp3DVP2", "-5", "Sp3DSustain", "30",
        "wavewndres", 20);
    assertEquals(-54, settings.spdbLow);            // not below the sensitivity
    assertEquals(54, stored.getInt("spdblow", 0));
    assertEquals(-53, settings.spdbHigh);           // at least 1 dB above the floor
    assertEquals(53, stored.getInt("spdbhigh", 0));
    assertEquals(100, settings.viewPoint1);
    assertEquals(0, settings.viewPoint2);
    assertEquals(5, settings.sustain3D);
    assertEquals("5", stored.getString("Sp3DSustain", ""));
    assertEquals(12, settings.waveWindowRes);
  }

  @Test
  public void defaultsResetEverythingOnce() {
    // The defaults flag resets pitch, tuning index and spectrum, then is stored false, so the next
    // load keeps the 430 set afterwards.
    load("Pitch", "430", "TngIdx", 4, "spectrum", true, "defaults", true);
    assertEquals(440, settings.pitch, 0);
    assertEquals(0, settings.tngIndex);
    assertFalse(settings.showSpectrum);
    assertFalse(stored.getBoolean("defaults", true));
    load("Pitch", "430");
    assertEquals(430, settings.pitch, 0);
  }
}
