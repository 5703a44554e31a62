/*
 * Checks Temperament directly: the reference pitch, temperament tables read from CSV text,
 * rounding to notes, and note naming. load feeds a string as a UTF-8 stream with an empty
 * directory argument. Note indices here put A4 at 60, while setReference takes a MIDI number with
 * A4 at 69.
 */
package com.norsafen.tuneitlib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules of Temperament that tuning rests on. */
public class TemperamentTest {

  static Temperament load(String rows) {
    Temperament t = new Temperament();
    t.loadTemperament(new ByteArrayInputStream(rows.getBytes(StandardCharsets.UTF_8)), "");
    return t;
  }

  @Test
  public void aReferenceForAnotherNoteSetsTheAItImplies() {
    Temperament t = new Temperament();
    t.setReference(262.0f, (short) 60);       // C4 at 262 Hz implies A4 at 440.6 Hz
    // 261.6256 Hz is equal-tempered C4 at A440, so A4 scales by 262/261.6256.
    assertEquals(440.0 * 262 / 261.6256, t.semitoneFreq(60, 0), 0.01);
    // lowestHz sits five octaves, a factor of 32, below index 60.
    assertEquals(t.semitoneFreq(60, 0) / 32, t.lowestHz, 1e-4);
    t.setReference(442.0f, (short) 69);
    assertEquals(442.0, t.semitoneFreq(60, 0), 1e-3);
    // refCents is in semitones: 12·log2(442/440) is about 0.0786, that is 7.86 cents.
    assertEquals(60.0 - 12 * Math.log(442.0 / 440) / Math.log(2) , 60 - t.refCents, 1e-4);
  }

  @Test
  public void ratioAndCentsRowsAreReadAsDeviationsFromEqualTemperament() {
    Temperament t = load("* a comment\n"
        + "T,Ratios,1/1,16/15,9/8,6/5,5/4,4/3,45/32,3/2,8/5,5/3,9/5,15/8\n"
        + "T,Cents,0,-10.5,2,3,4,5,6,7,8,9,150,abc\n");
    assertEquals("Ratios", t.tempNames[1]);
    assertEquals("Cents", t.tempNames[2]);
    // centTable keeps 12 entries per temperament, and the first loaded row is temperament 1.
    assertEquals(0, t.centTable[12], 1e-4);
    // 3/2 is 701.955 cents and 5/4 is 386.314 cents, so their deviations from 700 and 400 are
    // +1.955 and -13.686.
    assertEquals(1.955, t.centTable[12 + 7], 1e-3);      // 3/2
    assertEquals(-13.686, t.centTable[12 + 4], 1e-3);    // 5/4
    assertEquals(-10.5, t.centTable[24 + 1], 1e-4);
    assertEquals(0, t.centTable[24 + 10], 0);            // beyond a semitone
    assertEquals(0, t.centTable[24 + 11], 0);            // not a number
    assertEquals(78, t.tempCount);                       // the stream is taken to hold 77 rows
  }

  @Test
  public void roundToNoteFollowsTheTemperament() {
    Temperament t = load("T,Just,1/1,16/15,9/8,6/5,5/4,4/3,45/32,3/2,8/5,5/3,9/5,15/8\n");
    t.setTemperament(1, 0, 9);          // tonic C, A kept at its equal-tempered pitch
    float e = (float) t.freqToCents(329.6276f);        // E4 in equal temperament
    assertEquals(55, t.roundToNote(e));
    // just E lies 13.7 cents below equal temperament and A 15.6 below, so with A kept the just E
    // is 1.96 cents above the equal-tempered one
    assertEquals(-0.0196, t.centsOffset, 1e-3);
    // centsRounded is the offset in whole cents, so -1.96 becomes -2.
    assertEquals(-2, t.centsRounded);
    t.setTemperament(0, 0, 0);
    assertEquals(55, t.roundToNote(e));
    assertEquals(0, t.centsOffset, 1e-4);
    // An input of 0 rounds to no note, -1.
    assertEquals(-1, t.roundToNote(0));
  }

  @Test
  public void noteNamesFollowTheNotationMode() {
    Temperament t = new Temperament();
    String[] a = {"A", "A", "La", "La", "Dha", "A"};
    String[] bb = {"Bb", "A#", "Sib", "La#", "ni", "Bb"};
    for (int mode = 0; mode < 6; mode++) {
      t.setDisplayMode(mode);
      assertEquals(a[mode], t.noteName(60));
      assertEquals(bb[mode], t.noteName(61));
    }
    // The loop leaves display mode 5, whose label differs from mode 0's A4.
    assertEquals("3A", t.noteLabel(60));
    t.setDisplayMode(0);
    assertEquals("A4", t.noteLabel(60));
    // Index 51 is nine semitones below A4, so it is C4.
    assertEquals("C4", t.noteLabel(51));
    assertEquals(" ", t.noteLabel(-1));
  }
}
