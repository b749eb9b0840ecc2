/*
 * Checks, through the running MIDlet, the rules behind scoring, object replacement, spawning,
 * hits, shots, the win bonus, text mapping and drawing order. Each test starts from a level in
 * play: setUp enters the game with Emulator.play, loads level 0 at difficulty 1, runs one frame
 * and presses 5 to start it, then empties GameObject's static buckets so that only the objects a
 * test makes exist. Most tests put their own type table in place with types and create objects
 * with make, so every number asserted comes from those rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules that the game's jobs rest on: GameObject's and MainCanvas's. */
public class GameRulesTest {
  /**
   * Flag bit ORed into a type's slot 7; collideAt takes only objects whose type carries it, as the
   * hit test shows.
   */
  static final int HIT = 8;
  MainCanvas canvas;

  @Before
  public void setUp() throws Exception {
    canvas = Emulator.play();
    canvas.currentLevel = 0;
    canvas.difficulty = 1;
    canvas.loadLevel(0);
    canvas.updateGame(10);
    Emulator.press(canvas, Canvas.KEY_NUM5, 10);
    // The objects made by loading and the first frames are dropped, so the bucket sizes below
    // count only the test's own objects.
    GameObject.clearAll();
  }

  /** A still object of one frame in that bucket. */
  static int still(int bucket) {
    // The bucket number is shifted to bit 28, so still(3) puts the object in
    // GameObject.buckets[3], where the tests look for it.
    return bucket << 28 | 0x11880;
  }

  /** The level's object types, each {image, offset, score, spawn, spawn, replacement, life, slot 7}. */
  void types(int[][] rows) {
    // Each type takes eight ints in levelData, so slot k of type i is levelData[i * 8 + k]; a row
    // shorter than eight makes arraycopy throw.
    canvas.levelData = new int[rows.length * 8];
    for (int i = 0; i < rows.length; i++) {
      System.arraycopy(rows[i], 0, canvas.levelData, i * 8, 8);
    }
  }

  GameObject make(int type, int x, int y) {
    // Creating an object is enough to put it in its bucket and to apply its type's score at once,
    // which the scoring tests rely on.
    return new GameObject(canvas, x, y, type);
  }

  @Test
  public void scoresCoinsPenaltiesAndTheLevelsEndComeWithTheObjects() {
    types(new int[][] {{66, 0, 10, -1, -1, -1, -1, still(3)}, {66, 0, -30, -1, -1, -1, -1, still(3)},
        {66, 0, 10050, -1, -1, -1, -1, still(3)}, {66, 0, -10030, -1, -1, -1, -1, still(3)},
        {66, 0, 9999, -1, -1, -1, -1, still(3)}, {66, 0, -9999, -1, -1, -1, -1, still(3)}});
    // At difficulty 2 a score of 10 counts as 15, one and a half times; -30 becomes -45 and the
    // level score stops at 0.
    canvas.difficulty = 2;
    make(0, 0, 0);
    assertEquals(15, canvas.levelScore);
    make(1, 0, 0);
    assertEquals(0, canvas.levelScore); // never below 0
    make(2, 0, 0);
    assertEquals(MainCanvas.PLAYING, canvas.screenState);
    make(2, 0, 0);
    assertEquals(MainCanvas.WON, canvas.screenState);
    // screenState is set back by hand so that each next object's effect is seen on its own.
    canvas.screenState = MainCanvas.PLAYING;
    for (int i = 0; i < 3; i++) {
      // Three objects of -10030 lose the level at this difficulty, while 10050 wins only on its
      // second object and 9999 and -9999 win and lose at once.
      make(3, 0, 0); // 200 / 3 = 66 at hard
    }
    assertEquals(MainCanvas.LOST, canvas.screenState);
    canvas.screenState = MainCanvas.PLAYING;
    make(4, 0, 0);
    assertEquals(MainCanvas.WON, canvas.screenState);
    canvas.screenState = MainCanvas.PLAYING;
    make(5, 0, 0);
    assertEquals(MainCanvas.LOST, canvas.screenState);
  }

  @Test
  public void sevenSevenSevenReplacesEveryMarkedObjectEvenSideBySide() {
    // Images 85 and 109 take image 66's picture so that the types using them have an image to
    // draw.
    canvas.spriteImages[85] = canvas.spriteImages[66];
    canvas.spriteImages[109] = canvas.spriteImages[66];
    // Types 0 and 1 name replacements 2 and 3 in slot 5; type 4's score of 7777 sets off the
    // replacements when it is created.
    types(new int[][] {{85, 0, 0, -1, -1, 2, -1, still(3)}, {109, 0, 0, -1, -1, 3, -1, still(3)},
        {67, 0, 0, -1, -1, -1, -1, still(4)}, {68, 0, 0, -1, -1, -1, -1, still(3)},
        {66, 0, 7777, -1, -1, -1, -1, still(5)}, {85, 0, 0, -1, -1, -1, -1, still(2)}});
    make(0, 10, 10);
    make(1, 20, 20);
    make(0, 30, 30);
    make(1, 40, 40);
    // Type 0's two objects become type 2 in bucket 4 at their own x of 10 and 30, and type 1's two
    // become type 3 in bucket 3.
    make(4, 0, 0);
    assertEquals(2, GameObject.buckets[3].size()); // the two replacements of 109 in its bucket
    assertEquals(2, GameObject.buckets[4].size());
    for (int i = 0; i < 2; i++) {
      assertEquals(3, ((GameObject) GameObject.buckets[3].elementAt(i)).dataIndex);
    }
    assertEquals(10, ((GameObject) GameObject.buckets[4].elementAt(0)).baseX);
    assertEquals(30, ((GameObject) GameObject.buckets[4].elementAt(1)).baseX);
    GameObject.clearAll();
    // Type 5 uses image 85 like type 0 but has no replacement: the assertions show both its
    // objects gone from bucket 2, while the type 0 object ends in bucket 4.
    make(5, 0, 0); // side by side with no replacement
    make(5, 0, 0);
    make(0, 10, 10); // alone, replaced in another bucket
    make(4, 0, 0);
    assertEquals(0, GameObject.buckets[2].size());
    assertEquals(0, GameObject.buckets[3].size());
    assertEquals(1, GameObject.buckets[4].size());
  }

  @Test
  public void objectsMoveAndExpireIntoTheirSpawns() {
    // Type 0 lives 100 ms (slot 6) and then gives types 1 and 2 (slots 3 and 4) at its place; type
    // 3 differs from still only in its low bits and moves.
    types(new int[][] {{66, 0, 0, 1, 2, -1, 100, still(3)}, {67, 0, 0, -1, -1, -1, -1, still(3)},
        {69, 0, 0, -1, -1, -1, -1, still(3)}, {66, 0, 0, -1, -1, -1, -1, 3 << 28 | 0x117a0}});
    // The clock is set by hand: objects are made at 0 and updated at 100, just when type 0's life
    // runs out.
    canvas.elapsedMillis = 0;
    GameObject moving = make(3, 0, 0);
    make(0, 40, 50);
    canvas.elapsedMillis = 100;
    GameObject.updateAll(canvas);
    // Bucket 3 then holds the moving object and the two spawns; the expired object is gone.
    assertEquals(3, GameObject.buckets[3].size());
    GameObject spawn = (GameObject) GameObject.buckets[3].elementAt(1);
    assertEquals(1, spawn.dataIndex);
    assertEquals(40, spawn.baseX);
    assertEquals(50, spawn.baseY);
    assertEquals(2, ((GameObject) GameObject.buckets[3].elementAt(0)).dataIndex);
    assertEquals(2, moving.curX); // 2 pixels a 100 ms to the right
    assertEquals(-1, moving.curY); // and 1 up
  }

  @Test
  public void aHitTakesOnlyHittableObjectsAndCountsAReplacementOfAnotherKind() {
    // Types 0, 2 and 3 carry HIT; type 0 is replaced by type 1, whose image differs, type 2 by
    // type 0 with the same image 66, type 3 by nothing, and type 4 cannot be hit.
    types(new int[][] {{66, 0, 0, -1, -1, 1, -1, still(3) | HIT}, {67, 0, 0, -1, -1, -1, -1, still(3)},
        {66, 0, 0, -1, -1, 0, -1, still(3) | HIT}, {66, 0, 0, -1, -1, -1, -1, still(3) | HIT},
        {66, 0, 0, -1, -1, -1, -1, still(3)}});
    make(4, 0, 0);
    assertFalse(GameObject.collideAt(canvas, 3, 5, 5));
    assertFalse(GameObject.collideAt(canvas, 3, 30, 5));
    GameObject.clearAll();
    make(0, 0, 0);
    assertTrue(GameObject.collideAt(canvas, 3, 5, 5));
    // collided is set only when the hit counts; the replacement with the same image below leaves
    // it false.
    assertTrue(GameObject.collided);
    assertEquals(1, ((GameObject) GameObject.buckets[3].elementAt(0)).dataIndex);
    GameObject.clearAll();
    make(2, 0, 0);
    assertTrue(GameObject.collideAt(canvas, 3, 5, 5));
    assertFalse(GameObject.collided); // replaced by its own kind
    GameObject.clearAll();
    make(3, 0, 0);
    assertTrue(GameObject.collideAt(canvas, 3, 5, 5));
    assertTrue(GameObject.collided);
    // With no replacement the hit object is removed from its bucket.
    assertEquals(0, GameObject.buckets[3].size());
  }

  @Test
  public void aShotNeedsStockAndHalfASecondAndAReloadTakesTwoSeconds() {
    // The stock starts at 7 and each shot takes one, but not within half a second of the level's
    // start or of the last shot.
    canvas.fireAt(0, 0);
    assertEquals(7, canvas.stockCount); // not in the level's first half second
    Emulator.run(canvas, 500);
    canvas.fireAt(0, 0);
    assertEquals(6, canvas.stockCount);
    canvas.fireAt(0, 0);
    assertEquals(6, canvas.stockCount);
    Emulator.run(canvas, 500);
    canvas.fireAt(0, 0);
    assertEquals(5, canvas.stockCount);
    // Key 0 starts a reload, shown as stockCount -1; after 1900 ms a shot still fails, and after
    // 2100 ms in all the stock is full again at 7.
    Emulator.press(canvas, Canvas.KEY_NUM0, 10);
    assertEquals(-1, canvas.stockCount);
    Emulator.run(canvas, 1900);
    canvas.fireAt(0, 0);
    assertEquals(-1, canvas.stockCount);
    Emulator.run(canvas, 200);
    assertEquals(7, canvas.stockCount);
    // Key code -7 also asks for a reload, which a full stock ignores.
    Emulator.press(canvas, -7, 10);
    assertEquals(7, canvas.stockCount); // full: no reload
  }

  @Test
  public void theWinBonusComesOnceAndOnlyANewLevelRaisesTheTotal() {
    canvas.bestLevel = 3;
    canvas.totalScore = 100;
    canvas.levelScore = 10;
    canvas.elapsedMillis = 5000;
    canvas.difficulty = 2;
    canvas.changeState(MainCanvas.WON);
    // The bonus is 45 less the elapsed whole seconds, 45 - 5 = 40, raised at difficulty 2 to 40 *
    // 3 / 2 = 60 and added to the level's 10.
    assertEquals(10 + 40 * 3 / 2, canvas.levelScore);
    canvas.changeState(MainCanvas.WON);
    // A second WON while already won adds no second bonus.
    assertEquals(70, canvas.levelScore);
    assertEquals(1, canvas.currentLevel);
    // Level 0 is below bestLevel 3, so the total is not raised.
    assertEquals(100, canvas.totalScore);
    canvas.screenState = MainCanvas.PLAYING;
    canvas.bestLevel = 1;
    // With bestLevel set back to 1 the level counts as new: the bonus of 60 is added again, 70 +
    // 60 = 130 goes to the total and bestLevel rises to 2.
    canvas.changeState(MainCanvas.WON);
    assertEquals(2, canvas.bestLevel);
    assertEquals(100 + 130, canvas.totalScore);
  }

  @Test
  public void textsMapOntoTheFontSheetAndWrapAtItsBreakPoints() {
    // Texts come back in the characters of the font sheet, in upper case and with '@' between
    // words.
    assertEquals("LEVEL@WON:", canvas.getLocalizedText(201));
    assertEquals("TOTAL[@", canvas.getLocalizedText(203));
    String help = canvas.getLocalizedText(200);
    assertTrue(help.startsWith("SHORT@LINE@A@LINE")); // '\' is not on the sheet
    assertTrue(canvas.getLocalizedText(220).contains("/"));
    // The first line is filled to its ten cells up to '<'; the second ends at '/' although
    // 'CCCC/DD@EE' would fit, so '/' ends a line; of the 3 lines, 2 fit in the height.
    canvas.wrapText("AAAA@BBBB<CCCC/DD@EE", 10 * canvas.cellWidth, 2 * canvas.cellHeight);
    assertEquals(3, canvas.lineCount);
    assertEquals(2, canvas.visibleLineCount);
    assertEquals("AAAA@BBBB<", canvas.wrappedLines[0]);
    assertEquals("CCCC/", canvas.wrappedLines[1]);
    assertEquals("DD@EE", canvas.wrappedLines[2]);
  }

  @Test
  public void drawingShowsWhatIsOnScreenAndSortsTheRestByDistance() {
    types(new int[][] {{66, 0, 0, -1, -1, -1, -1, still(3)}});
    GameObject.clock = 1000;
    GameObject far = make(0, 1000, 1000);
    GameObject farther = make(0, 600, 0);
    GameObject near = make(0, 10, 10);
    Image screen = Image.createImage(176, 176);
    // Drawing bucket 3 for a 176 by 176 screen at scroll (0, 0) also reorders the bucket by
    // distance, nearest first.
    GameObject.drawBucket(canvas, screen.getGraphics(), 3, 0, 0);
    assertSame(near, GameObject.buckets[3].elementAt(0));
    assertSame(farther, GameObject.buckets[3].elementAt(1));
    assertSame(far, GameObject.buckets[3].elementAt(2));
    // For the far object lastDistance is x plus y less the screen size: 1000 + 1000 - 176 = 1824.
    assertEquals(1000 + 1000 - 176, far.lastDistance);
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 12, 12, 1, 1);
    // The near object at (10, 10) is drawn, so a pixel within it has the image's colour.
    assertEquals(0xe0e0e0, pixel[0] & 0xffffff);
  }
}
