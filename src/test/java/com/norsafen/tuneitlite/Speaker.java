/*
 * Records everything the app writes to an AudioTrack as 16-bit samples in one static list, and
 * estimates the pitch of that recording. Writes are appended under a lock on played, because the
 * app's audio thread writes while the test thread reads through samples(). frequency finds a rough
 * period by autocorrelation, then refines it over ten periods.
 */
package com.norsafen.tuneitlite;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The shadow AudioTrack with its 16-bit writes kept, so a test hears what the app plays. A write
 * takes as long as its samples last, as a real speaker's blocking write does, unless realTime is off.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
  static final List<Short> played = new ArrayList<>();
  static volatile boolean realTime = true;
  @RealObject AudioTrack track;

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    synchronized (played) {
      for (int i = 0; i < size; i++) played.add(data[offset + i]);
    }
    try {
      // At 11025 Hz, a 1024-sample write sleeps 92 ms.
      if (realTime) Thread.sleep(size * 1000L / track.getSampleRate());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    // Every sample is kept, so the full size is reported as written.
    return size;
  }

  static short[] samples() {
    synchronized (played) {
      short[] s = new short[played.size()];
      for (int i = 0; i < s.length; i++) s[i] = played.get(i);
      return s;
    }
  }

  private static double correlation(short[] s, int from, int to, int lag) {
    double sum = 0;
    for (int i = from; i + lag < to; i++) sum += s[i] * (double) s[i + lag];
    // Dividing by the number of products keeps longer lags, which sum fewer terms, comparable.
    return sum / (to - from - lag);
  }

  private static int bestLag(short[] s, int from, int to, int low, int high) {
    int best = low;
    for (int lag = low; lag <= high; lag++)
      if (correlation(s, from, to, lag) > correlation(s, from, to, best)) best = lag;
    return best;
  }

  /** The fundamental of samples[from, to) at the given rate, from their autocorrelation. */
  static double frequency(short[] s, int from, int to, int rate) {
    // At rate 11025, lags 5 to 275 are tried, about 2205 Hz down to 40 Hz; for 110 Hz the best lag
    // is 100.
    int period = bestLag(s, from, to, rate / 2000, rate / 40);
    // Ten periods of 110 Hz are 1002.27 samples, so lag 1002 gives 110250 / 1002 = 110.03 Hz, ten
    // times finer than a single period.
    int ten = bestLag(s, from, to, 10 * period - 10, 10 * period + 10);
    return 10.0 * rate / ten;
  }
}
