/*
 * Replacement for the phone maker's media VolumeControl, written for this game: it hands on to a
 * MIDP 2.0 javax.microedition.media.control.VolumeControl.
 */
package com.siemens.mp.media.control;

public class VolumeControl {
  private final javax.microedition.media.control.VolumeControl control;

  public VolumeControl(javax.microedition.media.control.VolumeControl control) {
    this.control = control;
  }

  /** 0 to 100; returns the level set. */
  public int setLevel(int level) {
    return control.setLevel(level);
  }
}
