/*
 * Checks two drawing rules under Robolectric without a running app. TunerMeter's strobe must
 * scroll with the sign of the tuning offset, and faster for a larger offset. SpectrogramRenderer
 * must paint every row and every column up to its last bin. movement drives the meter directly
 * through updateDisplay and sums the signed steps of the pattern's first level, while spectrumView
 * and flat build a renderer over a PitchDetector2 and a uniform spectrum to feed it.
 */
package com.norsafen.tuneitlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the strobe and the 3D spectrum rest on. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

  /** How far the strobe pattern moves in ten frames at the given offset (in semitones). */
  private static int movement(TunerMeter meter, float offset) {
    int width = meter.strobeView.width, moved = 0;
    for (int i = 0; i < 10; i++) {
      int before = meter.strobeView.levels[0];
      meter.updateDisplay(440, offset, 60, 0, false);
      // The pattern wraps at width, so the raw difference is taken modulo width, and a step of
      // more than half a width counts as backward. With width 100, going from 95 to 3 gives 8
      // forward, and going from 3 to 95 gives 92, which is read as -8.
      int step = (meter.strobeView.levels[0] - before + width) % width;
      moved += step > width / 2 ? step - width : step;
    }
    return moved;
  }

  @Test
  public void everyStrobeSchemeMovesWithTheSignOfTheOffset() {
    for (int mode = 1; mode <= 3; mode++) {
      TunerMeter meter = new TunerMeter(500, 300, new Temperament(), mode, 8, false, 1f);
      assertTrue(movement(meter, 0.2f) > 0);
      assertTrue(movement(meter, -0.2f) < 0);
      // An offset of 0.001 semitones, a tenth of a cent, must leave the pattern still.
      assertEquals(0, movement(meter, 0.001f));
      assertTrue(movement(meter, 0.4f) > movement(meter, 0.1f));
      meter.updateDisplay(440, 0.6f, 60, 0, false);       // beyond 50 cents it does not scroll
      int at = meter.strobeView.levels[0];
      meter.updateDisplay(440, 0.6f, 60, 0, false);
      assertEquals(at, meter.strobeView.levels[0]);
    }
  }

  /** A spectrum of 70 to 1600 Hz at 11025 Hz, drawn with the given settings. */
  private static SpectrogramRenderer spectrumView(TunerSettings settings) {
    PitchDetector2 detector = new PitchDetector2(2048, (short) 12, 11025, -54, true, true, 70, 1600,
        settings);
    return new SpectrogramRenderer(600, 800, detector, settings, new Temperament(), 1f);
  }

  /** A flat spectrum at -20 dB. */
  private static float[] flat() {
    float[] spectrum = new float[1025];
    Arrays.fill(spectrum, -20);
    return spectrum;
  }

  @Test
  public void everyRowOfATallSpectrumHasAColour() {
    TunerSettings settings = new TunerSettings();
    settings.sustain3D = 20;               // a row per pixel: more than 100 rows
    SpectrogramRenderer view = spectrumView(settings);
    assertTrue(view.rowCount > 100);
    float[] spectrum = flat();
    for (int i = 0; i < view.rowCount; i++) view.updateSpectrum(spectrum);
    // A zero pixel would mark a row the renderer never painted.
    for (int pixel : view.pixels) assertTrue(pixel != 0);
  }

  @Test
  public void anAveragingWindowThatReachesTheLastBinStillDrawsTheBinsAfterIt() {
    TunerSettings settings = new TunerSettings();
    settings.spareIntY = 1;                // a window of several pixels around each bin
    settings.spFreqScaling = true;         // where the last bin lies left of the right edge
    SpectrogramRenderer view = spectrumView(settings);
    view.updateSpectrum(flat());
    // The last bin's x minus plotLeft gives its index into columnHeights.
    assertTrue(view.columnHeights[view.binX[view.binX.length - 1] - view.plotLeft] > 0);  // the last bin
  }
}
