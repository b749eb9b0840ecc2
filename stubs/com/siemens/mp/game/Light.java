/*
 * Plain stand-in for the phone maker's game Light, the phone's backlight, a device that is not
 * rebuilt here: it only keeps the state that the game last asked for.
 */
package com.siemens.mp.game;

public class Light {
  /** Whether the game last switched the backlight on; read by the tests. */
  public static boolean on;

  public static void setLightOn() {
    on = true;
  }

  public static void setLightOff() {
    on = false;
  }
}
