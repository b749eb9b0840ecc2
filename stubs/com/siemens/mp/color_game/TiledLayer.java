/*
 * Replacement for the phone maker's color_game TiledLayer, written for this game: it hands on to
 * MIDP 2.0's javax.microedition.lcdui.game.TiledLayer.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class TiledLayer extends Layer {
  public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
    super(new javax.microedition.lcdui.game.TiledLayer(columns, rows, image, tileWidth, tileHeight));
  }

  public void setCell(int col, int row, int tileIndex) {
    ((javax.microedition.lcdui.game.TiledLayer) layer).setCell(col, row, tileIndex);
  }
}
