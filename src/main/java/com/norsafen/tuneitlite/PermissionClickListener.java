package com.norsafen.tuneitlite;

import android.content.DialogInterface;

/**
 * Dialog click listener that requests the audio permission again
 * after the rationale has been shown.
 */
final class PermissionClickListener implements DialogInterface.OnClickListener {
  final TuneitliteActivity activity;
  
  PermissionClickListener (TuneitliteActivity activity) { this.activity = activity; }
  
  @Override
  public final void onClick(final DialogInterface dialog, 
      final int which)
  {
    // false skips the rationale check, so the request goes straight to the system.
    activity.requestAudioPermission(false);
  }
}
