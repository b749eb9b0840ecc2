/*
 * Replacement for the phone maker's media Controllable, written for this game.
 */
package com.siemens.mp.media;

public interface Controllable {
  /** The control of that name, or null when there is none. */
  Object getControl(String controlType);
}
