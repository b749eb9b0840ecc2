/*
 * Tile layer filled row by row from a byte array, one signed byte per cell, keeping its size in
 * pixels; a null array leaves the cells as the superclass set them.
 */
import com.siemens.mp.color_game.TiledLayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends TiledLayer {
  int pixelWidth;
  int pixelHeight;

  public TileMap(int columns, int rows, Image image, int tileWidth, int tileHeight,
      byte[] cells, int firstReserved, int secondReserved) {
    super(columns, rows, image, tileWidth, tileHeight);
    pixelWidth = columns * tileWidth;
    pixelHeight = rows * tileHeight;
    if (cells != null) {
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < columns; c++) {
          setCell(c, r, cells[r * columns + c]);
        }
      }
    }
  }

  public int getPixelWidth() {
    return pixelWidth;
  }

  public int getPixelHeight() {
    return pixelHeight;
  }

  public void drawAt(Graphics g, int x, int y) {
    // Unlike BoxSprite.drawAt, the new position stays set after painting.
    this.setPosition(x, y);
    super.paint(g);
  }
}
