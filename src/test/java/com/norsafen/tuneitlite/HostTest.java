package com.norsafen.tuneitlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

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
  volatile double hz = 440, level = 8000;
  volatile int harmonics = 1;
  ActivityController<TuneitliteActivity> controller;
  TuneitliteActivity activity;

  @Before
  public void microphone() {
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      double phase;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
          phase += 2 * Math.PI * hz / record.getSampleRate();
          double y = 0;
          for (int h = 1; h <= harmonics; h++) y += Math.sin(h * phase) / h;
          data[offset + i] = (short) (level * y);
        }
        return size;
      }
    });
  }

  @After
  public void stopApp() {
    if (controller != null) controller.pause().stop().destroy();
    controller = null;
  }

  /** Starts the activity with the microphone granted and waits until it listens. */
  TuneitliteActivity start() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    controller = Robolectric.buildActivity(TuneitliteActivity.class).setup();
    activity = controller.get();
    await(() -> Boolean.TRUE.equals(activity.listening));
    return activity;
  }

  /** Idles the main looper until the condition holds; fails after ten seconds. */
  static void await(BooleanSupplier condition) {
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
    await(() -> activity.frameCount > frames + 8);
  }
}
