/*
 * Replacement for the phone maker's color_game Sprite, written for this game: it hands on to MIDP
 * 2.0's javax.microedition.lcdui.game.Sprite.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP 2.0 game Sprite held in the base layer and passes each call to it.
 */
public class Sprite extends Layer {
  public Sprite(Image image, int frameWidth, int frameHeight) {
    super(new javax.microedition.lcdui.game.Sprite(image, frameWidth, frameHeight));
  }

  public Sprite(Sprite s) {
    super(new javax.microedition.lcdui.game.Sprite(s.sprite()));
  }

  private javax.microedition.lcdui.game.Sprite sprite() {
    return (javax.microedition.lcdui.game.Sprite) layer;
  }

  public void setFrame(int sequenceIndex) {
    sprite().setFrame(sequenceIndex);
  }

  public final int getFrame() {
    return sprite().getFrame();
  }

  public final boolean collidesWith(Sprite s, boolean pixelLevel) {
    return sprite().collidesWith(s.sprite(), pixelLevel);
  }

  public void setCollisionRectangle(int x, int y, int width, int height) {
    sprite().defineCollisionRectangle(x, y, width, height);
  }
}
