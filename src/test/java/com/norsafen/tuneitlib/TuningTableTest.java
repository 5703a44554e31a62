/*
 * Checks TuningTable reading CSV text. T rows open a tuning, and S rows add a string given by note
 * name, MIDI number, cents offset or hertz. selectTuning fills the per-string tables that
 * Temperament.setFrequencies turns into pitches. The file test shows loadTunings keeping a copy of
 * its seed in the given directory.
 */
package com.norsafen.tuneitlib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of TuningTable that instrument tuning rests on. */
public class TuningTableTest {
  /**
   * Each test gets a fresh folder, so no tunings.csv exists before loadTunings runs.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  static TuningTable load(String rows) {
    TuningTable t = new TuningTable();
    t.loadTunings(new ByteArrayInputStream(rows.getBytes(StandardCharsets.UTF_8)), "");
    return t;
  }

  @Test
  public void stringsTakeNoteNamesOrMidiNumbers() {
    // Bb3 and C#4 give MIDI 58 and 61, and 64 is taken as a MIDI number. H9 is unreadable and
    // gives 0, yet it still counts as a string.
    TuningTable t = load("T,Names,0,0,0,1,1\nS,x,0,Bb3,0\nS,y,0,C#4,2\nS,z,0,64,0\nS,w,0,H9,0\n");
    t.selectTuning(0);
    assertEquals(4, t.stringCount);
    assertEquals(58, t.noteMidiTable[0]);
    assertEquals(61, t.noteMidiTable[1]);
    assertEquals(64, t.noteMidiTable[2]);
    assertEquals(0, t.noteMidiTable[3]);
    assertEquals(2, t.noteStringTable[1]);
    assertEquals(true, t.hasBends);
    assertEquals(1, t.currentTuning);
  }

  @Test
  public void centsOffsetAndHertzFormsGiveTheStringFrequencies() {
    TuningTable t = load("T,Offsets,0,0,0,1,1\nS,A,5,A4,0\nS,E,200,E5,0\n"
        + "T,Hertz,0,0,0,0,1\nS,A,441,69,0\nS,E,30000,76,0\n");
    Temperament notes = new Temperament();
    t.selectTuning(0);
    notes.setFrequencies(t.stringCount, t.noteFrequencyTable, t.noteMidiTable, t.noteStringTable,
        t.defaultFlags[0]);
    // The second field is a cents offset on the named note: 5 cents on A4 gives about 441.27 Hz.
    assertEquals(440 * Math.pow(2, 5 / 1200.0), notes.getFreq(0), 0.01);
    assertEquals(659.255, notes.getFreq(1), 0.01);          // an offset beyond 100 cents is 0
    t.selectTuning(1);
    notes.setReference(442f, (short) 69);
    notes.setFrequencies(t.stringCount, t.noteFrequencyTable, t.noteMidiTable, t.noteStringTable,
        t.defaultFlags[1]);
    // Hertz values are taken at A440 and scaled by the reference, so 441·442/440 is about 443.0
    // Hz.
    assertEquals(441 * 442 / 440.0, notes.getFreq(0), 0.01);  // Hz at A440, moved to A=442
    assertEquals(0, notes.getFreq(1), 0);                     // beyond 20000 Hz is 0
  }

  @Test
  public void aTuningWithoutStringsIsTakenOverByTheNext() {
    TuningTable t = load("T,Empty,0,0,0,1,1\nT,Next,0,1,1,1,0\nS,A,0,A4,0\n");
    // The empty tuning's slot is taken by Next, with Next's string and flags.
    assertEquals("Next", t.tuningNames[0]);
    assertEquals(1, t.stringsPerTuning[0]);
    assertEquals(true, t.altFlags[0]);
    t.selectTuning(0);
    assertEquals(true, t.dropTuning);
    assertEquals(0, t.currentTuning);
  }

  @Test
  public void aTuningsFileWithOneTuningIsReadAndKept() throws IOException {
    // The row of bare commas is skipped, yet the file written matches the seed byte for byte.
    String rows = "T,One,0,0,0,1,1\n,,,\nS,A,0,A4,0\n";
    File dir = folder.newFolder();
    TuningTable t = new TuningTable();
    t.loadTunings(new ByteArrayInputStream(rows.getBytes(StandardCharsets.UTF_8)), dir + "/");
    assertEquals(1, t.tuningCount);
    assertEquals("One", t.tuningNames[0]);
    assertEquals(1, t.stringsPerTuning[0]);
    assertEquals(rows, new String(Files.readAllBytes(new File(dir, "tunings.csv").toPath()),
        StandardCharsets.UTF_8));

    // A null seed with no file in the directory leaves a placeholder name, trailing space
    // included.
    t.loadTunings(null, folder.newFolder() + "/");       // no seed and no file yet
    assertEquals("No tuning loaded ", t.tuningNames[0]);
  }
}
