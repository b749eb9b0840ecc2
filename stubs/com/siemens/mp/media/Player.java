/*
 * Replacement for the phone maker's media Player, written for this game: it hands on to a MIDP 2.0
 * javax.microedition.media.Player.
 */
package com.siemens.mp.media;

import com.siemens.mp.media.control.VolumeControl;

import javax.microedition.media.MediaException;

/**
 * Wraps a MIDP 2.0 media Player, passing each call on and wrapping its volume control in this
 * package's type.
 */
public class Player implements Controllable {
  private final javax.microedition.media.Player player;

  Player(javax.microedition.media.Player player) {
    this.player = player;
  }

  public void realize() throws MediaException {
    player.realize();
  }

  public void prefetch() throws MediaException {
    player.prefetch();
  }

  public void start() throws MediaException {
    player.start();
  }

  public void stop() throws MediaException {
    player.stop();
  }

  /** -1 loops without end. */
  public void setLoopCount(int count) {
    player.setLoopCount(count);
  }

  public Object getControl(String controlType) {
    javax.microedition.media.Control control = player.getControl(controlType);
    if (control instanceof javax.microedition.media.control.VolumeControl) {
      return new VolumeControl((javax.microedition.media.control.VolumeControl) control);
    }
    return control;
  }
}
