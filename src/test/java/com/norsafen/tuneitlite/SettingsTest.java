/*
 * Drives the settings and about screens opened from the main activity's options menu. The settings
 * test changes temperament, pitch, notation and sensitivity through their dialogs and checks the
 * stored values once the settings activity is destroyed. It then brings the main activity back and
 * checks that detection uses them. The about test reads the texts the about screen shows.
 */
package com.norsafen.tuneitlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 and 9: the settings and about screens from the options menu. */
public class SettingsTest extends HostTest {

  /** Opens a preference as a touch on its row does. */
  private static AlertDialog open(Preferences screen, String key) {
    // Rows are counted in adapter order, so the index clicked is the row's position in the list.
    ListAdapter rows = screen.getListView().getAdapter();
    for (int i = 0; i < rows.getCount(); i++) {
      Object row = rows.getItem(i);
      if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
        screen.getListView().performItemClick(null, i, 0);
        idle(0);
        // The click opens the preference's dialog, which is taken as the latest one shown.
        return ShadowAlertDialog.getLatestAlertDialog();
      }
    }
    throw new AssertionError("no preference " + key);
  }

  private static void choose(Preferences screen, String key, int item) {
    shadowOf(open(screen, key)).clickOnItem(item);
    idle(0);
  }

  private static void type(Preferences screen, String key, String text) {
    AlertDialog dialog = open(screen, key);
    ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
  }

  @Test
  public void settingsAreChangedOnTheirScreenAndInForceOnReturn() {
    start();
    detect(60);
    shadowOf(activity).clickMenuItem(R.id.settings);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
    // The main activity is paused and stopped as when another activity covers it, and the settings
    // activity is built from the intent it sent.
    controller.pause().stop();
    ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, intent).setup();
    Preferences screen = settings.get();

    ListPreference temper = (ListPreference) screen.findPreference("temper");
    assertEquals(78, temper.getEntries().length);
    assertEquals("Equal temperament", temper.getEntries()[0]);
    // Entry 5 is the meantone chosen below, whose name also heads the status line at the end.
    assertEquals("1/4-comma meantone (Aron 1523)", temper.getEntries()[5]);
    choose(screen, "temper", 5);
    type(screen, "Pitch", "442");
    choose(screen, "listNotation", 3);
    AlertDialog sensitivity = open(screen, "Sens90");
    SeekBar bar = findSeekBar(sensitivity);
    bar.setProgress(60);
    TextView shown = findValueText(sensitivity);
    // Progress 60 is shown as -60dB and stored as int 60, while the activity reads it back as -60.
    assertEquals("-60dB", shown.getText().toString());
    sensitivity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The stored values are read only after the settings activity is destroyed.
    settings.pause().stop().destroy();

    SharedPreferences stored = stored();
    assertEquals("5", stored.getString("temper", ""));
    assertEquals(60, stored.getInt("Sens90", 0));

    controller.restart().resume();
    await(() -> Boolean.TRUE.equals(activity.listening));
    detect(60);
    // -7.85 cents equals 1200 * log2(440 / 442), what a 440 Hz tone reads against A = 442, so the
    // meantone leaves A itself unshifted.
    assertEquals(-7.85, activity.detectedCents * 100, 2.5);   // A=442, and A kept in meantone
    // Notation choice 3 names the detected A as "La".
    assertEquals("La", activity.noteTable.noteName(activity.detectedNote));
    assertEquals(-60, activity.prefs.sensitivityDb);
    assertTrue(activity.infoText.getText().toString().startsWith("1/4-comma meantone (Aron 1523)   A=442.0Hz"));
  }

  private static SeekBar findSeekBar(AlertDialog dialog) {
    return (SeekBar) find(dialog.getWindow().getDecorView(), SeekBar.class);
  }

  private static TextView findValueText(AlertDialog dialog) {
    android.view.ViewGroup box = (android.view.ViewGroup) findSeekBar(dialog).getParent();
    // The value text is taken to be the second child of the seek bar's parent.
    return (TextView) box.getChildAt(1);
  }

  /**
   * Depth-first search that returns the first view of the type, or null when there is none.
   */
  private static android.view.View find(android.view.View v, Class<?> type) {
    if (type.isInstance(v)) return v;
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
        if (f != null) return f;
      }
    return null;
  }

  @Test
  public void aboutShowsVersionLinkAndLegalText() {
    start();
    shadowOf(activity).clickMenuItem(R.id.about);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    PreferencesAbout about = Robolectric.buildActivity(PreferencesAbout.class, intent).setup().get();
    assertEquals("Build Version : 1.1.8",
        ((TextView) about.findViewById(R.id.version_text)).getText().toString());
    // Linkify links only the first part of the address given, which uses the reserved .example
    // domain: the link's URL is http://www.music
    assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString()
        .contains("For more info visit \nwww.music-tools.example"));
    assertTrue(((TextView) about.findViewById(R.id.legal_text)).getText().toString()
        .contains("There is no warranty"));
  }
}
