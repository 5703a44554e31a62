/*
 * Starts the tuner activity under several permission and microphone cases and checks what it shows
 * and what it asks for. Permission requests are read from the activity's shadow, and a rationale
 * dialog, when shown, must be answered with OK before the request is made. The tuner views exist
 * only after the permission is granted with request code 1.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: start and microphone permission. */
public class StartTest extends HostTest {
  static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

  /**
   * The request already checked, so assertAsked can tell that a new one was made.
   */
  private ShadowActivity.PermissionsRequest asked;

  private void assertAsked() {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // A different request object proves that the app asked again.
    assertNotSame(asked, request);
    asked = request;
    assertEquals(1, request.requestCode);
    assertArrayEquals(MIC, request.requestedPermissions);
  }

  private void answerRationale() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Permissions", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
  }

  @Test
  public void permissionIsAskedThenGrantedStartsListening() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    controller = Robolectric.buildActivity(TuneitliteActivity.class).setup();
    activity = controller.get();
    // While the rationale is pending, no tuner view is built yet.
    assertNull(activity.tunerView);
    answerRationale();
    assertAsked();

    // a denial shows the rationale again, whose OK asks again
    activity.onRequestPermissionsResult(1, MIC, new int[] {PackageManager.PERMISSION_DENIED});
    answerRationale();
    assertAsked();

    // another request code is ignored
    activity.onRequestPermissionsResult(2, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
    assertNull(activity.tunerView);

    // The permission is granted in the package before the result arrives, so the granted result
    // matches the real state.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
    activity.onRequestPermissionsResult(1, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
    assertNotNull(activity.findViewById(R.id.info));
    assertNotNull(activity.findViewById(R.id.tuninglist));
    assertNotNull(activity.findViewById(R.id.tuningsteplist));
    assertNotNull(activity.tunerView);
    // Listening begins asynchronously, so the test waits for it and then expects an opened sample
    // rate.
    await(() -> Boolean.TRUE.equals(activity.listening));
    assertTrue(activity.audioSource.sampleRate > 0);
  }

  @Test
  public void withoutRationaleThePermissionIsAskedAtOnce() {
    controller = Robolectric.buildActivity(TuneitliteActivity.class).setup();
    activity = controller.get();
    // No rationale dialog is shown in this case.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertAsked();
    assertTrue(activity.waitingPermission);
  }

  /** A microphone that no rate can open. */
  @Implements(AudioRecord.class)
  public static class NoMicrophone {
    @Implementation
    protected static int native_get_min_buff_size(int rate, int channels, int format) {
      // Every rate gets ERROR_BAD_VALUE, so no buffer size can be found.
      return AudioRecord.ERROR_BAD_VALUE;
    }
  }

  @Test
  @Config(shadows = NoMicrophone.class)
  public void aMicrophoneThatCannotBeOpenedIsReported() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
    controller = Robolectric.buildActivity(TuneitliteActivity.class).setup();
    activity = controller.get();
    // The report appears asynchronously, hence the wait.
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Audio problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertFalse(activity.audioOk);
  }

  @Test
  public void aMessageForAnActivityThatIsGoneIsDropped() {
    // A handler holding no activity must drop the message without throwing, so the test passes
    // just by returning.
    new UiHandler(null).handleMessage(Message.obtain(null, 10));
  }
}
