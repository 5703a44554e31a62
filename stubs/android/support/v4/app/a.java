/*
 * Stand-in for the support library's permission helper under its shrunk name. The support library
 * is served only as AARs, so this holds just the three calls TuneitliteActivity makes and hands
 * each on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class a {

  /** Whether the rationale for the permission should be shown. */
  public static boolean a(Activity activity, String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }

  /** Asks for the permissions with request code 1. */
  public static void a(Activity activity, String[] permissions) {
    activity.requestPermissions(permissions, 1);
  }

  /** The permission state, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
  public static int a(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
