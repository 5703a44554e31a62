/*
 * Touches a keyboard key or a dial string row and checks the reference tone that the Speaker
 * shadow records: its pitch, its volume envelope and when it stops. It also shows that pitch
 * analysis pauses while the tone plays, through the activity's sleeping flag and frame count.
 * Touch positions are computed from private view fields read with Peek.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 6: the reference tone from a keyboard key or a string row of the dial. */
@Config(shadows = Speaker.class)
public class ReferenceToneTest extends HostTest {

  @Before
  public void quietSpeaker() {
    // played is static and shared across tests, so each test starts with an empty recording and
    // with writes paced like real playback.
    Speaker.played.clear();
    Speaker.realTime = true;
  }

  /** Where the white key with the given step from the first key drawn lies on the view. */
  float[] whiteKey(int index) {
    Object keyboard = Peek.field(activity.tunerView, "keyboard");
    int keyWidth = (int) Peek.field(keyboard, "keyWidth");
    int top = (int) Peek.field(activity.tunerView, "keyboardTop");
    // x is the middle of the index-th key width from originX, and y is five pixels above the
    // bottom of the key canvas.
    return new float[] {(int) Peek.field(keyboard, "originX") + (index + 0.5f) * keyWidth,
        top + (int) Peek.field(keyboard, "originY") + (int) Peek.field(keyboard, "viewHeight") - 5};
  }

  private double playedFrequency() {
    // More than 4096 samples are awaited and the first 1024 skipped, so the measurement covers
    // steady tone after the fade-in; 11025 is the rate the test takes the tone to be written at.
    await(() -> Speaker.played.size() > 4096);
    short[] s = Speaker.samples();
    return Speaker.frequency(s, 1024, s.length, 11025);
  }

  @Test
  public void aKeyPlaysItsNoteUntilReleased() {
    hz = 82.41;                // E2: the keyboard moves down an octave to show it
    start();
    detect(31);
    draw();
    float[] e = whiteKey(2);   // E of the first octave drawn
    touch(MotionEvent.ACTION_DOWN, e[0], e[1]);
    assertTrue(activity.sleeping);
    assertEquals(82.41, playedFrequency(), 0.5);
    Object meter = Peek.field(activity.tunerView, "needle");
    assertEquals(31, Peek.field(meter, "noteIndex"));
    // The input changes while the key is held, yet after ten more frames the detected note is
    // still 31.
    hz = 440;                  // analysis sleeps while the tone plays
    long frames = activity.frameCount;
    await(() -> activity.frameCount > frames + 10);
    assertEquals(31, activity.detectedNote);

    touch(MotionEvent.ACTION_UP, e[0], e[1]);
    await(() -> !activity.sleeping);
    int count = Speaker.played.size();
    idle(300);
    // Nothing is written in the 300 ms after release, and the last sample written is 0.
    assertEquals(count, Speaker.played.size());
    short[] s = Speaker.samples();
    assertEquals(0, s[s.length - 1], 0);      // faded out
    detect(60);                                // and analysis is awake again
  }

  /** Starts guitar tuning on Automatic and gives the middle of the dial's row for the string. */
  private float[] stringRow(int string, boolean refcont) {
    level = 0;
    stored().edit()
        .putInt("TngIdx", 1).putInt("TngStepIdx", 6).putBoolean("refcont", refcont).commit();
    start();
    draw();
    Object dial = activity.tunerView.dial;
    // x is midway between leftX and rightEdge, and row n is centred at dialTop + topMargin + (n +
    // 0.5) * rowHeight.
    return new float[] {((int) Peek.field(dial, "leftX") + (int) Peek.field(dial, "rightEdge")) / 2f,
        (int) Peek.field(activity.tunerView, "dialTop") + (int) Peek.field(dial, "topMargin")
            + (string + 0.5f) * (int) Peek.field(dial, "rowHeight")};
  }

  @Test
  public void aStringRowPlaysItsStringAndWithRefcontASecondTouchStops() {
    float[] row = stringRow(1, true);                     // the second row: A2
    float x = row[0], y = row[1];
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    assertEquals(110, playedFrequency(), 0.5);
    int count = Speaker.played.size();
    idle(300);
    // With refcont on, the tone goes on after the finger lifts, and only the second tap ends it.
    assertTrue(Speaker.played.size() > count);     // the release did not stop it
    assertTrue(activity.sleeping);

    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    await(() -> !activity.sleeping);
    assertFalse(activity.sleeping);
  }

  @Test
  public void theFirstStringReleasedBeforeItsToneStartsPlaysNothing() {
    float[] row = stringRow(0, false);                    // E2
    // Down and up are sent back to back, before the tone can start, and still nothing is recorded
    // after 300 ms.
    send(MotionEvent.ACTION_DOWN, row);
    send(MotionEvent.ACTION_UP, row);
    idle(300);
    assertTrue(Speaker.played.isEmpty());
    assertFalse(activity.sleeping);
  }

  @Test
  public void aHeldToneFadesInAtTheVolumeAndEndsAfterTenSeconds() {
    // Writes no longer sleep, so the ten-second tone is recorded in far less time.
    Speaker.realTime = false;
    level = 0;
    stored().edit()
        .putInt("RefVol1", 100).commit();
    start();
    draw();
    float[] a = whiteKey(5);
    touch(MotionEvent.ACTION_DOWN, a[0], a[1]);     // held, never released
    await(() -> !activity.sleeping);
    short[] s = Speaker.samples();
    // 11025 / 32 truncates to 344 samples, the fade length used at both ends.
    int fade = 11025 / 32;
    // Ten seconds at 11025 Hz is 110250 samples, plus up to two more 1024-sample buffers.
    assertTrue(s.length > 10 * 11025 && s.length <= 10 * 11025 + 2 * 1024);
    int peak = 0;
    for (short v : s) peak = Math.max(peak, Math.abs(v));
    // Volume 100 of 127 scales 32700 to about 25748, and the peak must lie between 90% of that and
    // that value.
    assertTrue(peak <= 100 / 127.0 * 32700 && peak > 0.9 * 100 / 127.0 * 32700);
    for (int i = 0; i < fade; i++) assertTrue(Math.abs(s[i]) <= peak * (i + 1.0) / fade + 1);
    int last = s.length - 1024;                     // the last buffer fades out, then is silent
    for (int j = 0; j < 1024; j++)
      assertTrue(Math.abs(s[last + j]) <= Math.max(0, peak * (fade - j) / (double) fade) + 1);
  }
}
