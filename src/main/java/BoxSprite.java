/*
 * Wraps the game library's Sprite, keeping its own copies of the frame size and of the last
 * collision rectangle set, and adding offset drawing and a point test. The copy constructor shares
 * the three grid arrays with the source by reference, so changes to one sprite's grids show in the
 * other.
 */
import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoxSprite extends Sprite {
  int frameWidth;
  int frameHeight;

  public int collisionLeft;
  public int collisionTop;
  public int collisionWidth;
  public int collisionHeight;

  boolean[] flagGrid;
  byte[][] byteGrid;
  short[][] shortGrid;

  int userData;
  int userFlags;
  int userIndex;

  public BoxSprite(Image image, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
  }

  public BoxSprite(BoxSprite other) {
    super(other);
    frameWidth = other.frameWidth;
    frameHeight = other.frameHeight;
    flagGrid = other.flagGrid;
    byteGrid = other.byteGrid;
    shortGrid = other.shortGrid;
  }

  public void drawAt(Graphics g, int dx, int dy) {
    // Shifts by the offset only for this paint, so the stored position is the same after the call.
    setPosition(getX() + dx, getY() + dy);
    super.paint(g);
    setPosition(getX() - dx, getY() - dy);
  }

  public int getFrameWidth() {
    return frameWidth;
  }

  public int getFrameHeight() {
    return frameHeight;
  }

  public boolean collidesWithSprite(BoxSprite other) {
    return super.collidesWith(other, false);
  }

  public boolean containsPoint(int px, int py) {
    // Bounds are inclusive at both ends: at x 10 with frame width 16, px from 10 to 26 counts as
    // inside.
    if (px < getX() || px > getX() + getFrameWidth()
        || py < getY() || py > getY() + getFrameHeight()) {
      return false;
    }
    return true;
  }

  public void setCollisionRectangle(int left, int top, int width, int height) {
    super.setCollisionRectangle(left, top, width, height);
    collisionLeft = left;
    collisionTop = top;
    collisionWidth = width;
    collisionHeight = height;
  }
}
