/*
 * Runs timed level objects whose behaviour comes from eight packed ints per type in
 * canvas.levelData, read at dataIndex * 8. Building one puts it at the front of a static bucket
 * chosen by its type and applies its score code at once. updateAll moves objects from their start
 * time and swaps expired ones for follow-up types, collideAt removes a shootable object hit at a
 * point, and drawBucket paints the objects on screen. Every bucket must hold a Vector before the
 * first object is built, and buckets, clock and collided are shared by all objects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameObject {
  Image image;
  int dataIndex;
  int startTime;
  int baseX, baseY;
  int curX, curY;
  int frameWidth, frameHeight;
  int lastDistance;
  static boolean collided;

  static Vector[] buckets = new Vector[8];

  static final int SLOT_0 = 0;
  static final int SLOT_1 = 1;
  static final int SLOT_2 = 2;
  static final int SLOT_3 = 3;
  static final int SLOT_4 = 4;
  static final int SLOT_5 = 5;
  static final int SLOT_6 = 6;
  static final int SLOT_7 = 7;
  static final int SLOT_8 = 8;

  static final int MASK_LOW_WORD = 0xffff;
  static final int SHIFT_ZERO = 0;
  static final int MASK_HIGH_WORD = 0xffff0000;
  static final int SHIFT_16 = 16;
  static final int SHIFT_THREE = 3;
  static final int SHIFT_FOUR = 4;
  static final int SHIFT_TWO = 2;
  static final int MASK_SHOOTABLE = 8;
  /**
   * Slot 7 packs, from low bits up: bit 3 shootable, bits 4-7 and 8-11 speed in x and y, 12-15
   * frame count, 16-19 frame time in tenths of a second, 20-23 and 24-27 first and last frame,
   * 28-30 bucket.
   */
  static final int MASK_SPEED_X = 0x000000f0;
  static final int MASK_SPEED_Y = 0x00000f00;
  static final int SHIFT_EIGHT = 8;
  static final int MASK_FRAME_COUNT = 0x0000f000;
  static final int SHIFT_TWELVE = 12;
  static final int MASK_FRAME_TIME = 0x000f0000;
  static final int MASK_FIRST_FRAME = 0x00f00000;
  static final int SHIFT_20 = 20;
  static final int MASK_LAST_FRAME = 0x0f000000;
  static final int SHIFT_24 = 24;
  static final int MASK_BUCKET = 0x70000000;
  static final int SHIFT_28 = 28;
  static int clock = 0;

  // Each object type is described by 8 packed ints in levelData.
  public GameObject(MainCanvas canvas, int ox, int oy, int dataIdx) {
    int imgIdx = canvas.levelData[dataIdx * 8 + SLOT_0];
    Image img = canvas.spriteImages[imgIdx];
    if (imgIdx == 70) {
      canvas.playSoundIfEnabled(129);
    }
    dataIndex = dataIdx;
    lastDistance = 0;
    startTime = canvas.elapsedMillis;
    int bucketIdx = (canvas.levelData[dataIdx * 8 + SLOT_7] & MASK_BUCKET) >> SHIFT_28;
    buckets[bucketIdx].insertElementAt(this, 0);
    // Slot 1 holds signed x and y offsets from the origin in its low and high halves; a low half
    // of 0xfffe gives -2.
    baseX = ox + (short) ((canvas.levelData[dataIdx * 8 + SLOT_1] & MASK_LOW_WORD) >> SHIFT_ZERO);
    baseY = oy + (short) ((canvas.levelData[dataIdx * 8 + SLOT_1] & MASK_HIGH_WORD) >> SHIFT_16);
    // Signed code: plus or minus 9999 ends the level, 7777 sweeps, beyond plus or minus 10000
    // counts coins or ticks, and anything else is points.
    short score = (short) ((canvas.levelData[dataIdx * 8 + SLOT_2] & MASK_LOW_WORD) >> SHIFT_ZERO);
    if (score != 0) {
      if (score == -9999) {
        canvas.changeState(MainCanvas.LOST);
      } else if (score == 9999) {
        canvas.changeState(MainCanvas.WON);
      } else if (score == 7777) {
        // Each object of type 109 or 85 in buckets 0 to 6 is replaced by its slot-5 type where it
        // stood; each replacement's constructor applies its own score code.
        for (int b = 0; b < 7; b++) {
          for (int i = 0; i < buckets[b].size(); i++) {
            GameObject obj = (GameObject) buckets[b].elementAt(i);
            int objType = canvas.levelData[obj.dataIndex * 8 + SLOT_0];
            if (objType == 109 || objType == 85) {
              // Removing shifts later elements down, so i steps back; a replacement put at index 0
              // of this bucket shifts them up again, so i steps forward.
              obj.removeFromBucket(canvas);
              i--;
              int spawnSlot = canvas.levelData[obj.dataIndex * 8 + SLOT_5];
              if (spawnSlot != -1) {
                GameObject spawned = new GameObject(canvas, obj.curX, obj.curY, spawnSlot);
                if (buckets[b].indexOf(spawned) == 0) {
                  i++;
                }
              }
            }
          }
        }
      } else if (score > 10000) {
        // 10005 adds 5 coins; 100 coins win.
        canvas.pendingCoins += score - 10000;
        if (canvas.pendingCoins >= 100) {
          canvas.changeState(MainCanvas.WON);
        }
      } else if (score < -10000) {
        // -10003 adds 3 to tickCounter; the loss limit is 200 / (difficulty + 1), so 100 at
        // difficulty 1.
        canvas.tickCounter -= score + 10000;
        if (canvas.tickCounter >= 200 / (canvas.difficulty + 1)) {
          canvas.changeState(MainCanvas.LOST);
        }
      } else {
        // Points scale with difficulty: 50 gives 25 at difficulty 0 and 50 at difficulty 1; the
        // total never goes below 0.
        canvas.levelScore += score * (canvas.difficulty + 1) / 2;
        if (canvas.levelScore < 0) {
          canvas.levelScore = 0;
        }
        canvas.timerDirty = true;
      }
    }
    image = img;
    // The image is a strip of equal frames side by side; a zero frame-count field makes this
    // divide by zero.
    frameWidth = img.getWidth() / ((canvas.levelData[dataIdx * 8 + SLOT_7] & MASK_FRAME_COUNT) >> SHIFT_TWELVE);
    frameHeight = img.getHeight();
    curX = baseX;
    curY = baseY;
    if (imgIdx != 77) {
      return;
    }
    // Probes the buckets above its own at its point shifted by 7; the first bucket with a hit ends
    // the search, and a type-0 object is added there when the hit object vanished or changed
    // image.
    int startBucket = bucketIdx + 1;
    for (int b = startBucket; b < 7; b++) {
      if (collideAt(canvas, b, baseX + 7, baseY + 7)) {
        if (collided) {
          new GameObject(canvas, baseX + 7, baseY + 7, 0);
        }
        return;
      }
    }
  }

  static void clearAll() {
    for (int b = 0; b < 7; b++) {
      buckets[b].removeAllElements();
    }
    System.gc();
  }

  void removeFromBucket(MainCanvas canvas) {
    // The bucket is looked up again from the type, so dataIndex must not change while the object
    // is listed.
    int bucketIdx = (canvas.levelData[dataIndex * 8 + SLOT_7] & MASK_BUCKET) >> SHIFT_28;
    buckets[bucketIdx].removeElement(this);
  }

  static void advanceClock(int delta) {
    clock += delta;
  }

  int distanceTo(MainCanvas canvas, int rx1, int ry1, int rx2, int ry2) {
    // Gives the largest gap between the object's box and the rectangle on either axis, negative
    // only when they overlap: with a view from 0 to 176, an object at x 200 is 24 away. Boxes
    // count double on small screens.
    if (canvas.smallScreen) {
      return lastDistance = Math.max(Math.max(rx1 - (curX + frameWidth * 2),
          ry1 - (curY + frameHeight * 2)), Math.max(curX - rx2, curY - ry2));
    }
    return lastDistance = Math.max(Math.max(rx1 - (curX + frameWidth),
        ry1 - (curY + frameHeight)), Math.max(curX - rx2, curY - ry2));
  }

  public boolean isInside(MainCanvas canvas, int px, int py) {
    if (canvas.smallScreen) {
      return px >= curX && px < curX + frameWidth * 2 && py >= curY && py < curY + frameHeight * 2;
    }
    return px >= curX && px < curX + frameWidth && py >= curY && py < curY + frameHeight;
  }

  static void updateAll(MainCanvas canvas) {
    for (int b = 0; b < 7; b++) {
      for (int i = 0; i < buckets[b].size(); i++) {
        GameObject obj = (GameObject) buckets[b].elementAt(i);
        // Slot 6 is a lifetime in milliseconds, -1 for never; on expiry slots 3 and 4 name up to
        // two follow-up types built where it stood.
        int lifeTime = canvas.levelData[obj.dataIndex * 8 + SLOT_6];
        if (lifeTime != -1 && canvas.elapsedMillis >= obj.startTime + lifeTime) {
          obj.removeFromBucket(canvas);
          // The removal shifted the list, so i steps back; each spawn put at index 0 of this bucket
          // pushes this slot one place on, so i steps forward once per such spawn.
          i--;
          int spawn1 = canvas.levelData[obj.dataIndex * 8 + SLOT_3];
          int spawn2 = canvas.levelData[obj.dataIndex * 8 + SLOT_4];
          if (spawn1 != -1 && buckets[b].indexOf(new GameObject(canvas, obj.curX, obj.curY, spawn1)) == 0) {
            i++;
          }
          if (spawn2 != -1 && buckets[b].indexOf(new GameObject(canvas, obj.curX, obj.curY, spawn2)) == 0) {
            i++;
          }
        } else {
          int elapsed = canvas.elapsedMillis - obj.startTime;
          int motionData = canvas.levelData[obj.dataIndex * 8 + SLOT_7];
          // Position is recomputed from the start time, not stepped: a speed field of 10 gives 2
          // px per 100 ms, so 10 px after 500 ms, and 8 stands still.
          obj.curX = obj.baseX + elapsed * (((motionData & MASK_SPEED_X) >> SHIFT_FOUR) - 8) / 100;
          obj.curY = obj.baseY + elapsed * (((motionData & MASK_SPEED_Y) >> SHIFT_EIGHT) - 8) / 100;
        }
      }
    }
  }

  public static boolean collideAt(MainCanvas canvas, int bucketIdx, int px, int py) {
    for (int i = 0; i < buckets[bucketIdx].size(); i++) {
      GameObject obj = (GameObject) buckets[bucketIdx].elementAt(i);
      // Only shootable objects count, and only the first hit in list order, since the method
      // returns right after it.
      int flags = (canvas.levelData[obj.dataIndex * 8 + SLOT_7] & MASK_SHOOTABLE) >> SHIFT_THREE;
      if (flags == 1 && obj.isInside(canvas, px, py)) {
        obj.removeFromBucket(canvas);
        i--;
        int replacement = canvas.levelData[obj.dataIndex * 8 + SLOT_5];
        if (replacement != -1) {
          i--;
          new GameObject(canvas, obj.curX, obj.curY, replacement);
          // False only when the replacement uses the same image as the removed object.
          collided = canvas.levelData[replacement * 8 + SLOT_0]
              != canvas.levelData[obj.dataIndex * 8 + SLOT_0];
        } else {
          collided = true;
        }
        return true;
      }
    }
    return false;
  }

  static void drawBucket(MainCanvas canvas, Graphics g, int bucketIdx, int offsetX, int offsetY) {
    try {
      int screenW = canvas.getWidth();
      int screenH = canvas.getHeight();
      int countLimit = buckets[bucketIdx].size();
      int now = canvas.elapsedMillis;
      // Small screens use world units at twice the pixel size, so the view doubles here and
      // positions are halved when drawing.
      if (canvas.smallScreen) {
        screenW *= 2;
        screenH *= 2;
      }
      for (int i = 0; i < countLimit; i++) {
        GameObject obj = (GameObject) buckets[bucketIdx].elementAt(i);
        // Relies on the bucket order by lastDistance: the first object not yet due ends the pass.
        if (obj.lastDistance >= clock) {
          break;
        }
        int motionData = canvas.levelData[obj.dataIndex * 8 + SLOT_7];
        int dist = obj.distanceTo(canvas, -offsetX, -offsetY, -offsetX + screenW, -offsetY + screenH);
        if (dist < 0) {
          int firstFrame = (motionData & MASK_FIRST_FRAME) >> SHIFT_20;
          int lastFrame = (motionData & MASK_LAST_FRAME) >> SHIFT_24;
          int elapsed = now - obj.startTime;
          int frameTime = 100 * ((motionData & MASK_FRAME_TIME) >> SHIFT_16);
          int currentFrame;
          if (firstFrame <= lastFrame) {
            // Frames run from firstFrame to lastFrame, wrapping forward or backward; 2 to 5 at
            // 100 ms per frame shows frame 4 at 250 ms.
            currentFrame = firstFrame + (elapsed / frameTime) % (lastFrame - firstFrame + 1);
          } else {
            currentFrame = firstFrame - (elapsed / frameTime) % (firstFrame - lastFrame + 1);
          }
          // Shifting the strip left by the frame's offset and clipping to one frame width shows
          // just that frame.
          int frameOffset = obj.frameWidth * currentFrame;
          if (canvas.smallScreen) {
            int scaledX = offsetX / 2 + obj.curX / 2;
            int scaledY = offsetY / 2 + obj.curY / 2;
            if (scaledX < 0) {
              // Left of the screen the clip starts at 0 and drops the hidden part: at x -5 with
              // width 16, 11 columns remain.
              g.setClip(0, scaledY, obj.frameWidth + scaledX, obj.frameHeight);
            } else {
              g.setClip(scaledX, scaledY, obj.frameWidth, obj.frameHeight);
            }
            g.drawImage(obj.image, scaledX - frameOffset, scaledY, 0);
          } else {
            int fullX = offsetX + obj.curX;
            int fullY = offsetY + obj.curY;
            g.setClip(fullX, fullY, obj.frameWidth, obj.frameHeight);
            g.drawImage(obj.image, fullX - frameOffset, fullY, 0);
          }
        } else {
          // Off screen: re-insert the object, keeping the bucket sorted by lastDistance.
          obj.lastDistance = clock + dist;
          buckets[bucketIdx].removeElementAt(i);
          countLimit--;
          int left = 0;
          int right = countLimit - 1;
          if (right < left) {
            buckets[bucketIdx].addElement(obj);
          } else {
            do {
              // Addition binds before the shift, so this is the midpoint; ties go after equal
              // entries: with [3, 5, 9] and 6 the search ends at index 2 and inserts before 9.
              int mid = left + right >> 1;
              int midDist = ((GameObject) buckets[bucketIdx].elementAt(mid)).lastDistance;
              if (obj.lastDistance < midDist) {
                right = mid;
              } else {
                left = mid + 1;
              }
            } while (left < right);
            int rightDist = ((GameObject) buckets[bucketIdx].elementAt(right)).lastDistance;
            if (obj.lastDistance < rightDist) {
              buckets[bucketIdx].insertElementAt(obj, right);
            } else {
              buckets[bucketIdx].insertElementAt(obj, right + 1);
            }
          }
          countLimit++;
          i--;
        }
      }
      // An exception returns through the catch without reaching this, leaving the last clip set.
      g.setClip(0, 0, screenW, screenH);
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }
}
