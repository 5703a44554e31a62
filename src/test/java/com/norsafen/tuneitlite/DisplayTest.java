/*
 * Runs the app on synthetic tones to check the strobe and the spectrum panel. The strobe must
 * drift with the sign of the offset and stand still when in tune. The spectrum must answer a touch
 * on its peak with a frequency label, and pinch and drag gestures must change the displayed range.
 * spectrum runs once flat and once in 3D, starting and stopping the app itself.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.norsafen.tuneitlib.SpectrogramRenderer;

import org.junit.Test;

/** Jobs 4 and 5: the strobe and the spectrum panel. */
public class DisplayTest extends HostTest {

  /**
   * Booleans go in with putBoolean, and everything else goes in as a string.
   */
  private void set(String key, Object value) {
    android.content.SharedPreferences.Editor e = stored().edit();
    if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
    else e.putString(key, (String) value);
    e.commit();
  }

  /** How far the strobe pattern moves over some frames, signed. */
  private int strobeMovement(Object strobe) {
    int width = (int) Peek.field(strobe, "width");
    int moved = 0;
    for (int i = 0; i < 20; i++) {
      int before = ((int[]) Peek.field(strobe, "levels"))[0];
      long frames = activity.frameCount;
      // Each sample waits at least two frames so the pattern can move.
      await(() -> activity.frameCount > frames + 1);
      // The step is unwrapped modulo width, and a step of more than half a width counts as
      // backward.
      int step = (((int[]) Peek.field(strobe, "levels"))[0] - before + width) % width;
      moved += step > width / 2 ? step - width : step;
    }
    return moved;
  }

  @Test
  public void theStrobeMovesWithTheOffset() {
    set("strobemode", "1");
    hz = 440 * Math.pow(2, 20 / 1200.0);
    start();
    detect(60);
    Object strobe = Peek.field(Peek.field(activity.tunerView, "needle"), "strobeView");
    assertTrue(strobeMovement(strobe) > 0);
    Bitmap pattern = (Bitmap) Peek.field(strobe, "bitmap");
    // Two pixels differ, so the strobe is drawn as a pattern and not as a flat fill.
    assertTrue(pattern.getPixel(pattern.getWidth() / 3, 1) != pattern.getPixel(0, pattern.getHeight() - 1));

    hz = 440 * Math.pow(2, -20 / 1200.0);
    // At -0.15 semitones the reading is 15 cents flat, reached once the -20 cent tone is read.
    await(() -> activity.detectedCents < -0.15);
    assertTrue(strobeMovement(strobe) < 0);
    hz = 440;
    // 0.004 semitones is 0.4 cents.
    await(() -> Math.abs(activity.detectedCents) < 0.004);
    assertEquals(0, strobeMovement(strobe));
  }

  private void touchPeak(SpectrogramRenderer view) {
    int[] heights = (int[]) Peek.field(view, "columnHeights");
    int columns = (int) Peek.field(view, "columnCount");
    int peak = 0;
    for (int c = 0; c < columns; c++) if (heights[c] > heights[peak]) peak = c;
    // The touch lands on the peak's column, shifted by the margins and the first row's offset, on
    // the plot's bottom pixel row.
    int x = (int) Peek.field(view, "leftMargin") + (int) Peek.field(view, "padding")
        + ((int[]) Peek.field(view, "rowOffsets"))[0] + peak;
    int y = (int) Peek.field(activity.tunerView, "freqTop") + (int) Peek.field(view, "topMargin")
        + (int) Peek.field(view, "plotBottom") - 1;
    touch(MotionEvent.ACTION_DOWN, x, y);
  }

  private void spectrum(boolean threeD) {
    set("spectrum", true);
    set("3d", threeD);
    start();
    detect(60);
    // Drawing first lets the tuner view place its panels, so the touch coordinates hit the
    // spectrum.
    draw();
    SpectrogramRenderer view = activity.tunerView.freqView;
    assertTrue(view.ready);
    touchPeak(view);
    String label = (String) Peek.field(view, "markerLabel");
    // Any label from 430 to 449 Hz named A4 is accepted.
    assertTrue(label, label.matches("4[34]\\d Hz A4"));
    if (threeD) {
      int x = (int) Peek.field(view, "markerX");
      await(() -> (int) Peek.field(view, "markerIndex") > 2);
      assertTrue((int) Peek.field(view, "markerX") > x);     // the marker travels back with its row
    }
    touch(MotionEvent.ACTION_UP, 0, 0);

    // a spreading pinch narrows the range shown, a drag to the right lowers it
    int width = view.width;
    float y = activity.tunerView.getHeight() * 0.75f;
    int low = activity.prefs.displayLowFreq, high = activity.prefs.displayHighFreq;
    // The second finger goes down at 0.6 and lifts at 0.8 of the width, spreading the fingers from
    // 0.2 to 0.4 of the width.
    touch(MotionEvent.ACTION_DOWN, 0.4f * width, y);
    touch(second(MotionEvent.ACTION_POINTER_DOWN), 0.4f * width, y, 0.6f * width, y);
    touch(second(MotionEvent.ACTION_POINTER_UP), 0.4f * width, y, 0.8f * width, y);
    touch(MotionEvent.ACTION_UP, 0.2f * width, y);
    int low2 = activity.prefs.displayLowFreq, high2 = activity.prefs.displayHighFreq;
    assertTrue(low2 > low && high2 < high);
    touch(MotionEvent.ACTION_DOWN, 0.2f * width, y);
    touch(MotionEvent.ACTION_UP, 0.5f * width, y);
    int low3 = activity.prefs.displayLowFreq, high3 = activity.prefs.displayHighFreq;
    assertTrue(low3 < low2 && high3 < high2);
    // Panning keeps the ratio of high to low within 0.02 in the log.
    assertEquals(Math.log(high2 / (double) low2), Math.log(high3 / (double) low3), 0.02);

    // a pinch whose second finger leaves past the edge does nothing, and a drag still pans after it
    touch(MotionEvent.ACTION_DOWN, 0.5f * width, y);
    touch(second(MotionEvent.ACTION_POINTER_DOWN), 0.5f * width, y, 0.7f * width, y);
    // The second finger lifts at 1.05 of the width, outside the view.
    touch(second(MotionEvent.ACTION_POINTER_UP), 0.5f * width, y, 1.05f * width, y);
    touch(MotionEvent.ACTION_UP, 0.5f * width, y);
    assertEquals(low3, activity.prefs.displayLowFreq);
    touch(MotionEvent.ACTION_DOWN, 0.5f * width, y);
    touch(MotionEvent.ACTION_UP, 0.2f * width, y);
    assertTrue(activity.prefs.displayLowFreq > low3);
    // spectrum runs twice in one test, so the app stops here before the next start.
    stopApp();
  }

  @Test
  public void theSpectrumShowsTheToneAndItsPeak() {
    spectrum(false);
    spectrum(true);
  }
}
