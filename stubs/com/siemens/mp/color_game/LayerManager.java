/*
 * Replacement for the phone maker's color_game LayerManager, written for this game: it hands on to
 * MIDP 2.0's javax.microedition.lcdui.game.LayerManager.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

public class LayerManager {
  private final javax.microedition.lcdui.game.LayerManager manager =
      new javax.microedition.lcdui.game.LayerManager();

  public void append(Layer l) {
    manager.append(l.layer);
  }

  public void paint(Graphics g, int x, int y) {
    manager.paint(g, x, y);
  }
}
