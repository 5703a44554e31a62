package com.norsafen.tuneitlite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.norsafen.tuneitlib.Temperament;

import java.io.InputStream;

/** 
 * Main settings preference menu, opened from the options menu
 * on the tuner main screen.
 */
public class Preferences extends PreferenceActivity 
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.prefer);


    // add temperaments in
    Temperament tempur = new Temperament();
    // Read from the same raw resource the main activity loads into its note table, so both see the
    // same list and the same order.
    InputStream instream2 = getResources().openRawResource(R.raw.tmprmnt); 
    tempur.loadTemperament(instream2,"");      // load temperament list
    int nt = tempur.tempCount;
    CharSequence[] chars = new CharSequence[nt];
    CharSequence[] charsno = new CharSequence[nt];
    // Requires a list preference with key "temper" in R.xml.prefer; otherwise lp is null and
    // setEntries throws.
    ListPreference lp = (ListPreference)findPreference("temper");
    for( int i = 0; i < nt; i++   ) {
      // Entry values are list positions as strings, so the stored value is the index of the chosen
      // name. For example, the third name stores "2".
      charsno[i] = String.valueOf(i);
      chars[i] = tempur.tempNames[i];
    }
    lp.setEntries(chars);
    lp.setEntryValues(charsno); 
    // listen for settings changes
    PreferenceManager.getDefaultSharedPreferences(this)
    .registerOnSharedPreferenceChangeListener(this); 
  }

  /** Handle a change in settings.*/
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    SharedPreferences.Editor ed = prefs.edit();
    if( key.equals("defaults")) {
      prefs.getBoolean(key,false);
    }
    ed.commit();
  }
}
