package com.norsafen.tuneitlite;

import android.content.DialogInterface;

/**
 * Simple dialog click listener that only lets the dialog close.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
  final TuneitliteActivity activity;  
  DismissClickListener (TuneitliteActivity activity) { this.activity = activity; }
  
  /**
   * Empty on purpose: an AlertDialog button dismisses the dialog after its listener returns.
   */
  @Override
  public final void onClick(final DialogInterface dialog, 
      final int which)
  {
    // nothing to do, the dialog closes itself
  }
}
