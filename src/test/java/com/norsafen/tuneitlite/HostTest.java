/*
 * Base for the app-level tests. Each test installs a synthetic microphone, starts
 * TuneitliteActivity under Robolectric, and steps it forward with await and idle. idle first
 * sleeps so the background recording tasks run, then idles the main looper so posted UI work runs.
 * Tests change hz, level and harmonics mid-run to change the tone, and stopApp tears the activity
 * down.
 */
package com.norsafen.tuneitlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs TuneitliteActivity the way the host does: the shadow AudioRecord plays a tone of hz Hz
 * (with the given number of harmonics) at the recorder's own rate, at amplitude level.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
  /**
   * These are volatile because the recorder callback reads them on another thread while the test
   * thread changes them.
   */
  volatile double hz = 440, level = 8000;
  volatile int harmonics = 1;
  ActivityController<TuneitliteActivity> controller;
  TuneitliteActivity activity;

  @Before
  public void microphone() {
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      // The phase carries over between reads, so the wave stays continuous across buffers and
      // after hz changes.
      double phase;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
          phase += 2 * Math.PI * hz / record.getSampleRate();
          double y = 0;
          // Harmonic h has amplitude 1/h, so with one harmonic the output is a pure sine with a
          // peak of level.
          for (int h = 1; h <= harmonics; h++) y += Math.sin(h * phase) / h;
          data[offset + i] = (short) (level * y);
        }
        // Every request is filled in full.
        return size;
      }
    });
  }

  @After
  public void stopApp() {
    // Setting controller to null makes a second call, such as the @After one after a test's own
    // stopApp, do nothing.
    if (controller != null) controller.pause().stop().destroy();
    controller = null;
  }

  /** The app's stored settings. */
  static SharedPreferences stored() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /** Starts the activity with the microphone granted and waits until it listens. */
  TuneitliteActivity start() {
    // The grant comes before setup, which creates and resumes the activity.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    controller = Robolectric.buildActivity(TuneitliteActivity.class).setup();
    activity = controller.get();
    // Boolean.TRUE.equals treats a null listening as not yet listening.
    await(() -> Boolean.TRUE.equals(activity.listening));
    return activity;
  }

  /** Idles the main looper until the condition holds; fails after ten seconds. */
  static void await(BooleanSupplier condition) {
    // The deadline is wall-clock time, so the ten seconds include the sleeps in idle.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      idle(5);
    }
  }

  /** Lets the background tasks run for ms milliseconds, then idles the main looper. */
  static void idle(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until the tone's note is detected and the smoothed reading has settled. */
  void detect(int note) {
    await(() -> activity.detectedNote == note);
    long frames = activity.frameCount;
    // frameCount is read after the note matches, so at least nine more frames pass.
    await(() -> activity.frameCount > frames + 8);
  }

  /** Draws the tuner view as the screen does, so it knows where its panels are. */
  Bitmap draw() {
    View view = activity.tunerView;
    Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(screen));
    return screen;
  }

  /** Sends the tuner view a touch event: action, then x and y of each finger (ids 0, 1, ...). */
  void touch(int action, float... xy) {
    send(action, xy);
    idle(0);
  }

  /** Sends the touch event without letting the app act on what it posts. */
  void send(int action, float... xy) {
    // Coordinates come in x, y pairs, and pointer i gets id i.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    // Down and event time are both now. Meta and button state are 0, precision is 1, and device,
    // edge flags, source and flags are 0.
    MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    activity.tunerView.dispatchTouchEvent(event);
    event.recycle();
  }

  /** The second finger's action for a two-finger event. */
  static int second(int action) {
    // Pointer index 1 goes into the action's index bits, so ACTION_POINTER_DOWN, 5, becomes 5 |
    // 1<<8 = 261.
    return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  }
}
