/*
 * Checks that the tuner's choices survive a stop and a fresh start, and that stored values the app
 * cannot use are rewritten when it starts. Each test edits the stored preferences before start(),
 * then reads both the activity's fields and the stored values.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

/** Job 10: settings are saved on pause and stop and come back, repaired, on the next start. */
public class KeptSettingsTest extends HostTest {

  @Test
  public void theChosenTuningStringAndDisplayComeBack() {
    level = 0;
    // Spectrum and piano octave are stored before the first start, so the second start shows that
    // they were kept, not only the spinners set while running.
    stored().edit().putBoolean("spectrum", true).putString("PianoStartOct", "5").commit();
    start();
    activity.<Spinner>findViewById(R.id.tuninglist).setSelection(8);      // viola
    // The step spinner is changed only once the activity is listening and tuned, so that selection
    // is the one saved on stop.
    await(() -> Boolean.TRUE.equals(activity.listening) && activity.tuned);
    idle(20);
    activity.stepSpinner.setSelection(2);
    idle(0);
    stopApp();
    assertEquals(8, stored().getInt("TngIdx", 0));
    assertEquals(2, stored().getInt("TngStepIdx", 0));

    start();
    idle(20);
    assertEquals(8, activity.<Spinner>findViewById(R.id.tuninglist).getSelectedItemPosition());
    assertEquals(2, activity.stepSpinner.getSelectedItemPosition());
    // With the step spinner at position 2, the test expects automatic stepping off and the dial's
    // selected string at 2.
    assertFalse(activity.autoStep);
    assertEquals(2, Peek.field(activity.tunerView.dial, "selectedString"));
    assertTrue(activity.showSpectrum);
    assertTrue(activity.tunerView.freqView != null);
    assertEquals(5, activity.prefs.pianoStartOct);
  }

  @Test
  public void badStoredValuesAreRepairedAndDefaultsResetOnce() {
    stored().edit().putString("Pitch", "abc").putString("LowFreq", "5").commit();
    start();
    detect(60);
    // "abc" is no number and "5" is replaced by 20, and both repaired values are written back as
    // strings.
    assertEquals(440, activity.prefs.pitch, 0);
    assertEquals("440.0", stored().getString("Pitch", ""));
    assertEquals(20, activity.prefs.lowFreq);
    assertEquals("20", stored().getString("LowFreq", ""));
    stopApp();

    stored().edit().putBoolean("defaults", true).putString("Pitch", "430").putInt("TngIdx", 3)
        .putString("strobemode", "2").commit();
    start();
    assertEquals(440, activity.prefs.pitch, 0);
    assertEquals(0, activity.prefs.tngIndex);
    assertEquals(0, activity.prefs.strobeMode);
    // The "defaults" flag clears every stored value, the tuning index included, and is then stored
    // as false.
    assertFalse(stored().getBoolean("defaults", true));
    assertFalse(stored().contains("TngIdx"));          // cleared with the rest
    stopApp();
    stored().edit().putString("Pitch", "430").commit();
    start();
    assertEquals(430, activity.prefs.pitch, 0);        // the reset ran only once
  }
}
