/*
 * Runs the app once against a synthetic tone and reports the result. The status line and the meter
 * reading come from the activity's fields after detection has settled.
 */
package com.norsafen.tuneitlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start. Robolectric is the host that stands in for the phone: this does the host's part and
 * no more. It grants the microphone, feeds the shadow AudioRecord a tone of -Dtone Hz (196 if not
 * given), starts TuneitliteActivity as Android does, lets the audio task run, then prints the
 * status line and what the meter shows and writes target/screen.png. The activity is stopped at
 * the end, which ends the audio loop.
 * Run it with: mvn test -Dtest=TuneitliteStart -Dtone=196
 */
public class TuneitliteStart extends HostTest {

  @Test
  public void run() throws Exception {
    // A value that is not a number makes parseDouble throw, so the run fails before start.
    hz = Double.parseDouble(System.getProperty("tone", "196"));
    start();
    await(() -> activity.detectedNote >= 0);
    long frames = activity.frameCount;
    // Twenty more frames after the first detected note give the meter time to settle before
    // printing.
    await(() -> activity.frameCount > frames + 20);
    System.out.println("status: " + activity.infoText.getText());
    System.out.printf("meter: %s %.1f Hz %+.0f cents%n",
        activity.noteTable.noteLabel(activity.detectedNote), activity.detectedFreq,
        activity.detectedCents * 100);
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so a target directory must exist there.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
