/*
 * Runs the app to check instrument tuning. The tuning spinner lists ten tunings, and choosing
 * Guitar standard stores index 1 and fills the step spinner with six strings and Automatic.
 * Automatic follows the nearest string, and a chosen string is marked on the dial and measured
 * against.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;

import org.junit.Test;

/** Job 3: instrument tuning through the tuning and step spinners. */
public class InstrumentTest extends HostTest {

  private void selectTuning(int index) {
    ((android.widget.Spinner) activity.findViewById(R.id.tuninglist)).setSelection(index);
    idle(0);
    // Waits until the app listens with the new tuning index in prefs, then allows 20 ms more.
    await(() -> Boolean.TRUE.equals(activity.listening) && activity.prefs.tngIndex == index);
    idle(20);
  }

  @Test
  public void aChosenStringIsMarkedAndMeasured() {
    // G3, 10 cents sharp.
    hz = 196 * Math.pow(2, 10 / 1200.0);
    start();
    Adapter tunings = activity.<android.widget.Spinner>findViewById(R.id.tuninglist).getAdapter();
    assertEquals(10, tunings.getCount());
    assertEquals("Chromatic", tunings.getItem(0));
    assertEquals("Guitar standard", tunings.getItem(1));

    selectTuning(1);
    assertTrue(activity.tuned);
    assertEquals(1, stored().getInt("TngIdx", 0));
    Adapter steps = activity.stepSpinner.getAdapter();
    assertEquals(7, steps.getCount());
    assertEquals("G3", steps.getItem(3));
    assertEquals("Automatic", steps.getItem(6));
    assertTrue(activity.autoStep);

    // Automatic finds the nearest string
    await(() -> activity.detectedStep == 3);
    detect(activity.detectedNote);
    assertEquals(10, activity.detectedCents * 100, 2.5);

    // a chosen string is marked on the dial and the offset is measured against it
    activity.stepSpinner.setSelection(2);
    idle(0);
    assertFalse(activity.autoStep);
    assertEquals(2, Peek.field(activity.tunerView.dial, "selectedString"));
    // 146.83 Hz is D3, here 15 cents flat.
    hz = 146.83 * Math.pow(2, -15 / 1200.0);
    // Waiting also for negative cents skips readings left over from the sharp G3 tone.
    await(() -> activity.detectedStep == 2 && activity.detectedCents < 0);
    detect(activity.detectedNote);
    assertEquals(-15, activity.detectedCents * 100, 3);
    assertEquals(2, activity.detectedStep);
  }
}
