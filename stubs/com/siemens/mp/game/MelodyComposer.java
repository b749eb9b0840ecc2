/*
 * Replacement for the phone maker's game MelodyComposer, written for this game: it collects the
 * notes of one Melody.
 */
package com.siemens.mp.game;

public class MelodyComposer {
  private final Melody melody = new Melody();

  /** Beats (quarter notes) per minute. */
  public void setBPM(int bpm) {
    melody.bpm = bpm;
  }

  /**
   * A note is a MIDP tone note (60 is middle C); its length counts sixteenth notes.
   */
  public void appendNote(int note, int length) {
    melody.notes.addElement(new int[] {note, length});
  }

  public Melody getMelody() {
    return melody;
  }
}
