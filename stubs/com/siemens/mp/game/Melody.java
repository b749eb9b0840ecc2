/*
 * Replacement for the phone maker's game Melody, written for this game: it plays its notes one
 * after the other through MIDP 2.0 tones (javax.microedition.media.Manager.playTone) in a thread of
 * its own. One melody plays at a time.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.media.Manager;

public class Melody implements Runnable {
  int bpm;
  Vector notes = new Vector();
  private static Thread playing;

  public void play() {
    playing = new Thread(this);
    playing.start();
  }

  /** Stops whichever melody plays: its thread ends before the next note. */
  public static void stop() {
    playing = null;
  }

  public void run() {
    Thread self = Thread.currentThread();
    for (int i = 0; i < notes.size() && playing == self; i++) {
      int[] note = (int[]) notes.elementAt(i);
      int millis = note[1] * 15000 / bpm;
      try {
        Manager.playTone(note[0], millis, 100);
      } catch (Exception e) {
        System.out.println("Melody: " + e);
      }
      try {
        Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
    }
  }
}
