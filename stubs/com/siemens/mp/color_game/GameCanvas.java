/*
 * Replacement for the phone maker's color_game GameCanvas, written for this game: a plain MIDP 2.0
 * Canvas. The game's canvas keeps its own key state in a long, so MIDP's
 * javax.microedition.lcdui.game.GameCanvas, whose getKeyState returns an int, can't be its base.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {
  /**
   * Key events always reach keyPressed and keyReleased; the game passes false, which asks for that.
   */
  protected GameCanvas(boolean suppressKeyEvents) {
  }
}
