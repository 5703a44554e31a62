/*
 * Moves and resizes the keyboard's octave range with touch gestures. It checks the range in the
 * activity's preferences, in the keyboard's own fields and, after a pause, in stored preferences.
 * Every gesture is a bare down/up sequence along one row, placed by findKeys.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Test;

/** Job 7: the keyboard's range, moved by a drag and resized by a pinch. */
public class KeyboardTest extends HostTest {
  float y;
  int width;

  /** Gestures count within the key canvas's height below the top of the keyboard panel. */
  private void findKeys() {
    Object keyboard = Peek.field(activity.tunerView, "keyboard");
    width = (int) Peek.field(keyboard, "width");
    // Five pixels above the bottom of the key canvas, so touches land on the keys.
    y = (int) Peek.field(activity.tunerView, "keyboardTop") + (int) Peek.field(keyboard, "viewHeight") - 5;
  }

  private void drag(float from, float to) {
    findKeys();
    touch(MotionEvent.ACTION_DOWN, from, y);
    // No move events are sent, so only the down and up positions decide the shift.
    touch(MotionEvent.ACTION_UP, to, y);
  }

  private void pinch(float a, float b, float a2, float b2) {
    findKeys();
    touch(MotionEvent.ACTION_DOWN, a, y);
    // The second finger goes down at b and lifts at b2 while the first stays at a, then the first
    // lifts at a2.
    touch(second(MotionEvent.ACTION_POINTER_DOWN), a, y, b, y);
    touch(second(MotionEvent.ACTION_POINTER_UP), a, y, b2, y);
    touch(MotionEvent.ACTION_UP, a2, y);
  }

  private void assertRange(int start, int size) {
    assertEquals(start, activity.prefs.pianoStartOct);
    assertEquals(size, activity.prefs.pianoSize);
    Object keyboard = Peek.field(activity.tunerView, "keyboard");
    // The lowest key's MIDI number follows the start octave: octave 3 gives 48 and octave 5 gives
    // 72.
    assertEquals(12 * (start + 1), Peek.field(keyboard, "baseMidi"));
    assertEquals(size, Peek.field(keyboard, "numOctaves"));
  }

  @Test
  public void dragsShiftOctavesAndPinchesResizeAndBothAreKept() {
    level = 0;
    start();
    draw();
    findKeys();
    assertRange(3, 2);

    // A drag of 0.4 width moves one octave, 0.2 width moves none and 0.9 width moves two, so the
    // distance sets the step.
    drag(0.1f * width, 0.5f * width);      // right: one octave down
    assertRange(2, 2);
    drag(0.1f * width, 0.3f * width);      // too short to move
    assertRange(2, 2);
    drag(0.05f * width, 0.95f * width);    // two octaves down, kept at octave 1
    assertRange(1, 2);
    drag(0.95f * width, 0.05f * width);
    assertRange(3, 2);
    for (int i = 0; i < 3; i++) drag(0.95f * width, 0.05f * width);
    // Three more two-octave moves from 3 would reach 9, but the start stops at 6 because 6 + 2 =
    // 8.
    assertRange(6, 2);                     // start + size stays within 8

    // The fingers close from 0.6 to 0.3 of the width, so the size grows to 3 and the start drops
    // to 5 to keep start + size at 8.
    pinch(0.2f * width, 0.8f * width, 0.35f * width, 0.65f * width);    // pinching in adds octaves
    assertRange(5, 3);
    pinch(0.45f * width, 0.55f * width, 0.3f * width, 0.7f * width);    // spreading removes them
    assertRange(5, 2);

    controller.pause();
    SharedPreferences stored = stored();
    assertEquals("5", stored.getString("PianoStartOct", ""));
    assertEquals("2", stored.getString("PianoSize", ""));
    controller.resume();
  }
}
