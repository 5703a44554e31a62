/*
 * Reacts to tuning spinner choices. A new tuning is stored with its step reset, the settings are
 * saved and the views rebound; when the rebuilt spinner then reports the already stored tuning,
 * the step spinner is refilled with that tuning's note names plus "Automatic". The stepReset flag
 * carries across that rebind, so the first refill selects "Automatic".
 */
package com.norsafen.tuneitlite;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * A class to handle tuning selection.
 */
final class TuningSelectListener implements AdapterView.OnItemSelectedListener {
  final TuneitliteActivity activity;  
  TuningSelectListener (TuneitliteActivity activity) { this.activity = activity; }
  
  @Override
  @SuppressWarnings("rawtypes")
    public final void onItemSelected(AdapterView parent, View view, 
        int position, long id) {
      
      if( position != activity.prefs.tngIndex ) {
        activity.prefs.tngIndex = position;
        activity.prefs.tngStepIndex = 0;
        activity.stepReset = true;
        if( activity.prefs.tngIndex == 0 ) activity.tuned = false;
        else activity.tuned = true;
        activity.savePreferences();
        activity.bindViews();
        return;
      }
      activity.tuningTable.selectTuning(activity.prefs.tngIndex);
      
      // clear offsets back to default
      for( int i = 0; i < 256; i++ )
        activity.tuningTable.noteCents[i] = -999.0f;
      int nstr = activity.tuningTable.stringCount;
      // Tuning 0 is untuned, so its list holds only "Automatic" and the step index is forced to 0,
      // which is that entry.
      if( activity.prefs.tngIndex == 0 ) {
        activity.prefs.tngStepIndex = 0;
        nstr = 0;
      }
      String [] stepList = new String[nstr+1];
      for( int k=0; k < stepList.length-1; k++ ) 
        stepList[k] = activity.tuningTable.noteNames[k];
      stepList[stepList.length-1] = "Automatic";
      ArrayAdapter<String> spinneradapter
      = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, stepList);
      spinneradapter
      .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      activity.stepSpinner.setAdapter(spinneradapter);
      // After a tuning change the selection moves to the last entry; for example, six strings give
      // a seven-entry list and step index 6.
      if( activity.stepReset ) {
        activity.prefs.tngStepIndex = stepList.length-1;
        activity.stepReset = false;
      }
      activity.stepSpinner.setSelection(activity.prefs.tngStepIndex, true);
    }   
  @Override
  @SuppressWarnings("rawtypes")
    public final void onNothingSelected(AdapterView parent) {
    }
}
