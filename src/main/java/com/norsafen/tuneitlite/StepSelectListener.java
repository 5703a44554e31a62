/*
 * Maps a step spinner choice onto the activity: the index is stored in the settings, and either
 * one string is highlighted on the dial or automatic string finding is switched on.
 */
package com.norsafen.tuneitlite;

import android.view.View;
import android.widget.AdapterView;

/**
 * A class to handle step selection.
 */
final class StepSelectListener implements AdapterView.OnItemSelectedListener {
  final TuneitliteActivity activity;  
  StepSelectListener (TuneitliteActivity activity) { this.activity = activity; }
  
  @Override
  @SuppressWarnings("rawtypes")
    public final void onItemSelected(AdapterView parent, View view, 
        int position, long id) {

      // pass selected mode to dial display; the last entry is automatic
      activity.prefs.tngStepIndex = position;
      // The last list entry means automatic: with six strings, positions 0 to 5 pick a string and
      // 6 clears the selection to -1.
      if( activity.prefs.tngStepIndex == activity.tuningTable.stringsPerTuning[activity.prefs.tngIndex] ) {
        activity.autoStep = true;
        activity.tunerView.selectedIndex = -1;
      }
      else {
        activity.autoStep = false;
        activity.tunerView.selectedIndex = position;
      }
      // The dial is only updated while a tuning is active.
      if( activity.tuned )  {
        activity.tunerView.dial.setSelectedString(activity.tunerView.selectedIndex);
        activity.tunerView.invalidate();
      }
    }
  
  @Override
  @SuppressWarnings("rawtypes")
    public final void onNothingSelected(AdapterView parent) {
    }      
}
