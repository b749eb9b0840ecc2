/*
 * Replacement for the phone maker's game Sound, written for this game: a tone through MIDP 2.0's
 * javax.microedition.media.Manager.playTone.
 */
package com.siemens.mp.game;

import javax.microedition.media.Manager;

public class Sound {
  public static void playTone(int note, int duration) {
    try {
      Manager.playTone(note, duration, 100);
    } catch (Exception e) {
      System.out.println("Sound: " + e);
    }
  }
}
