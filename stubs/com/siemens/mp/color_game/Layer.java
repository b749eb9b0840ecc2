/*
 * Replacement for the phone maker's color_game Layer, written for this game: it hands on to a MIDP
 * 2.0 javax.microedition.lcdui.game layer, which has no public constructor to extend.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

public abstract class Layer {
  final javax.microedition.lcdui.game.Layer layer;

  Layer(javax.microedition.lcdui.game.Layer layer) {
    this.layer = layer;
  }

  public void setPosition(int x, int y) {
    layer.setPosition(x, y);
  }

  public final int getX() {
    return layer.getX();
  }

  public final int getY() {
    return layer.getY();
  }

  public void paint(Graphics g) {
    layer.paint(g);
  }
}
