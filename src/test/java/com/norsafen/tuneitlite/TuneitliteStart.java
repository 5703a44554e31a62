package com.norsafen.tuneitlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start. Robolectric is the host that stands in for the phone: this does the host's part and
 * no more. It grants the microphone, feeds the shadow AudioRecord a tone of -Dtone Hz (196 if not
 * given), starts TuneitliteActivity as Android does, lets the audio task run, then prints the
 * status line and what the meter shows and writes target/screen.png.
 * Run it with: mvn test -Dtest=TuneitliteStart -Dtone=196
 */
@RunWith(RobolectricTestRunner.class)
public class TuneitliteStart {

  /** A microphone source playing a sine at hz, read at the recorder's own rate. */
  static ShadowAudioRecord.AudioRecordSource tone(double hz, int rate) {
    return new ShadowAudioRecord.AudioRecordSource() {
      long sample;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++, sample++)
          data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * sample / rate));
        return size;
      }
    };
  }

  @Test
  public void start() throws Exception {
    double hz = Double.parseDouble(System.getProperty("tone", "196"));
    ShadowAudioRecord.setSourceProvider(record -> tone(hz, record.getSampleRate()));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<TuneitliteActivity> controller =
        Robolectric.buildActivity(TuneitliteActivity.class).setup();
    TuneitliteActivity activity = controller.get();
    for (int i = 0; i < 300 && (activity.detectedNote < 0 || i < 50); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("status: " + activity.infoText.getText());
    System.out.printf("meter: %s %.1f Hz %+.0f cents%n",
        activity.noteTable.noteLabel(activity.detectedNote), activity.detectedFreq,
        activity.detectedCents * 100);
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    controller.pause().stop().destroy();
  }
}
