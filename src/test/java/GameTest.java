/*
 * Plays the real game through the emulator: entering and leaving it from the icon menu, its menus,
 * the level briefing, playing, winning, losing, saving progress and the screen variants. setUp
 * enters the game with Emulator.play, which stops the game thread, so each test steps frames
 * itself with updateGame and key presses. begin puts a level in play, and shootTwoCoins wins a
 * level by creating type 4 objects under the aim point and firing at them. Saved settings are
 * checked by clearing the app's settings table and reading the record store back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The game itself: jobs 7 to 12, 14 and 15. */
public class GameTest {
  /**
   * Key 5 both fires and leaves the briefing and result screens.
   */
  static final int FIRE = Canvas.KEY_NUM5;
  GameApp app;
  MainCanvas canvas;

  @Before
  public void setUp() throws Exception {
    canvas = Emulator.play();
    // Emulator.app is the one MIDlet of the run, shared by every test, so the canvas's state
    // carries over between tests.
    app = Emulator.app;
  }

  void begin(int level) {
    canvas.currentLevel = level;
    canvas.loadLevel(level);
    // loadLevel shows the briefing first; one frame and a press of FIRE start play.
    canvas.updateGame(10);
    Emulator.press(canvas, FIRE, 10);
    assertEquals(MainCanvas.PLAYING, canvas.screenState);
  }

  /** Both coins, put under the scope and shot. */
  void shootTwoCoins() {
    for (int i = 0; i < 2; i++) {
      // 600 ms between coins, more than the half second a shot must wait.
      Emulator.run(canvas, 600);
      // The aim point in pixels is playerScreenX and playerScreenY shifted right by 8.
      new GameObject(canvas, canvas.playerScreenX >> 8, canvas.playerScreenY >> 8, 4);
      Emulator.press(canvas, FIRE, 10);
    }
  }

  /** The setting as the record store keeps it. */
  String stored(String key) {
    // Clearing the table first makes the answer come from the record store and not from what is
    // held in memory.
    app.settings.clear();
    app.readSettings();
    return app.readSetting(key);
  }

  @Test
  public void playLoadsTheGameOnceWithTheBacklightOnAndTheLeftSoftKeyLeavesIt() throws Exception {
    assertEquals(2, app.gameState);
    assertTrue(Light.on);
    assertNotNull(canvas.spriteImages[66]);
    assertEquals(MainCanvas.MAIN_MENU, canvas.screenState);
    canvas.bestLevel = 2;
    // -6, the left soft key, leaves the game for the icon menu and turns the backlight off.
    canvas.keyPressed(-6);
    assertEquals(1, app.gameState);
    assertFalse(Light.on);
    app.commandAction(Emulator.command(0), canvas);
    assertEquals(2, canvas.bestLevel); // initGame did not run again
    assertTrue(Light.on);
  }

  @Test
  public void theGameMenusKeepTheirCursorsInBounds() {
    // bestLevel -1 means no saved progress, so the first frame goes straight to the difficulty
    // menu with the cursor on entry 1.
    canvas.bestLevel = -1;
    canvas.updateGame(10);
    assertEquals(MainCanvas.DIFFICULTY_MENU, canvas.screenState); // no saved progress
    assertEquals(1, canvas.menuCursor);
    // 8 moves down and 2 up; the cursor stops at 2 and at 0 and does not wrap.
    int[] keys = {Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2};
    int[] cursor = {2, 2, 1, 0, 0};
    for (int i = 0; i < keys.length; i++) {
      Emulator.press(canvas, keys[i], 10);
      assertEquals(cursor[i], canvas.menuCursor);
    }
    canvas.bestLevel = 1;
    canvas.showMainMenu();
    // The same keys in reverse, 2, 2, 2, 8, 8, leave the main menu's cursor on its last entry, 2.
    for (int i = 0; i < keys.length; i++) {
      Emulator.press(canvas, keys[4 - i], 10);
    }
    assertEquals(2, canvas.menuCursor);
    Emulator.press(canvas, FIRE, 10);
    // Entry 2 opens the level menu with the cursor on level 0.
    assertEquals(MainCanvas.LEVEL_MENU, canvas.screenState);
    assertEquals(0, canvas.menuCursor);
    Emulator.press(canvas, Canvas.KEY_NUM8, 10);
    Emulator.press(canvas, Canvas.KEY_NUM8, 10);
    // Two presses of 8 stop at 1, the value of bestLevel.
    assertEquals(1, canvas.menuCursor);
    Emulator.press(canvas, FIRE, 10);
    // Choosing a level loads it and shows its briefing.
    assertEquals(MainCanvas.HELP, canvas.screenState);
    assertEquals(1, canvas.currentLevel);
    canvas.showMainMenu();
    canvas.menuCursor = 1;
    Emulator.press(canvas, FIRE, 10); // new game
    assertEquals(MainCanvas.DIFFICULTY_MENU, canvas.screenState);
    assertEquals(0, canvas.currentLevel);
    Emulator.press(canvas, Canvas.KEY_NUM8, 10);
    Emulator.press(canvas, FIRE, 10);
    // The difficulty is the cursor's entry: one step down from 1 gives 2.
    assertEquals(2, canvas.difficulty);
    assertEquals(MainCanvas.HELP, canvas.screenState);
  }

  @Test
  public void theBriefingScrollsWithTwoAndEightOverItsMusicAndFireStartsTheLevel() {
    canvas.currentLevel = 0;
    canvas.loadLevel(0);
    assertEquals(MainCanvas.HELP, canvas.screenState);
    // Loading a level starts its music, so sound 0x85 is in the cache.
    assertTrue(canvas.soundIdList.contains(new Integer(0x85)));
    canvas.paintScreen(Image.createImage(176, 176).getGraphics());
    // Painting wraps the briefing, whose first line is the level's title ending at '/'.
    assertEquals("LEVEL@1=/", canvas.wrappedLines[0]);
    // Text 220 is wrapped into three lines' height so the scroll limit is known: lineCount - 3.
    canvas.wrapText(canvas.getLocalizedText(220), canvas.getWidth(), 3 * canvas.cellHeight);
    canvas.keyPressed(Canvas.KEY_NUM8);
    Emulator.run(canvas, 1000);
    assertEquals(canvas.lineCount - 3, canvas.scrollLine);
    canvas.keyReleased(Canvas.KEY_NUM8);
    canvas.keyPressed(Canvas.KEY_NUM2);
    Emulator.run(canvas, 1000);
    assertEquals(0, canvas.scrollLine);
    canvas.keyReleased(Canvas.KEY_NUM2);
    Emulator.press(canvas, FIRE, 10);
    assertEquals(MainCanvas.PLAYING, canvas.screenState);
  }

  @Test
  public void playingMovesTheScopeSpawnsTheLevelsObjectsAndShoots() {
    begin(0);
    Emulator.run(canvas, 1100);
    // After 1100 ms the first two entries of the level's spawn list are out: a target in bucket 3
    // and a coin in bucket 2.
    assertEquals(2, canvas.nextSpawnIndex);
    assertEquals(1, GameObject.buckets[3].size()); // the target
    assertEquals(1, GameObject.buckets[2].size()); // the coin
    int x = canvas.cameraX;
    canvas.keyPressed(Canvas.KEY_NUM6);
    Emulator.run(canvas, 300);
    canvas.keyReleased(Canvas.KEY_NUM6);
    assertTrue(canvas.cameraX > x);
    // the aim point is drawn in the middle of the screen
    assertEquals(canvas.playerScreenX >> 8, canvas.scrollX + canvas.getWidth() / 2);
    assertEquals(canvas.playerScreenY >> 8, canvas.scrollY + canvas.getHeight() / 2);
    int aimX = canvas.playerScreenX >> 8;
    Emulator.press(canvas, FIRE, 10);
    assertEquals(6, canvas.stockCount);
    GameObject mark = (GameObject) GameObject.buckets[6].elementAt(0);
    // The shot leaves a mark in bucket 6, placed 4 pixels left of the aim point.
    assertEquals(aimX - 4, mark.baseX);
    Image screen = Image.createImage(176, 176);
    canvas.paintScreen(screen.getGraphics());
    int[] pixel = new int[1];
    // Pixel (2, 175), at the bottom left, lies in the stock column and has its colour.
    screen.getRGB(pixel, 0, 1, 2, 175, 1, 1); // the stock column
    assertEquals(0xd0c040, pixel[0] & 0xffffff);
  }

  @Test
  public void coinsWinTheLevelWithItsBonusSaveProgressAndFireGoesOn() {
    canvas.bestLevel = 0;
    canvas.totalScore = 0;
    canvas.difficulty = 1;
    begin(0);
    shootTwoCoins();
    assertEquals(MainCanvas.WON, canvas.screenState);
    // At difficulty 1 the bonus is 45 less the whole seconds played, and with a starting total of
    // 0 the total equals it.
    int bonus = 45 - canvas.elapsedMillis / 1000;
    assertEquals(bonus, canvas.levelScore);
    assertEquals(bonus, canvas.totalScore);
    // Winning stores the next level and the total in the settings record at once.
    assertEquals("1", stored("Level"));
    assertEquals("" + bonus, stored("Score"));
    // FIRE on the won screen goes on to the next level's briefing.
    Emulator.press(canvas, FIRE, 10);
    assertEquals(MainCanvas.HELP, canvas.screenState);
    assertEquals(1, canvas.currentLevel);
  }

  @Test
  public void theTimeLimitLosesTheLevelAndFireRetriesIt() {
    canvas.difficulty = 0;
    begin(0);
    // The level is lost after about 45 seconds: still playing after 44.9 s, lost 200 ms later.
    Emulator.run(canvas, 44900);
    assertEquals(MainCanvas.PLAYING, canvas.screenState);
    Emulator.run(canvas, 200);
    assertEquals(MainCanvas.LOST, canvas.screenState);
    // FIRE after a loss shows the same level's briefing again.
    Emulator.press(canvas, FIRE, 10);
    assertEquals(MainCanvas.HELP, canvas.screenState);
    assertEquals(0, canvas.currentLevel);
  }

  @Test
  public void afterTheLastLevelProgressStartsAgain() {
    canvas.bestLevel = 2;
    begin(2);
    shootTwoCoins();
    assertEquals(3, canvas.bestLevel);
    // Winning level 2 raises bestLevel to 3; FIRE shows currentLevel 3, and the next FIRE sets
    // progress back to -1 at level 0 and stores it.
    Emulator.press(canvas, FIRE, 10);
    assertEquals(3, canvas.currentLevel);
    Emulator.press(canvas, FIRE, 10);
    assertEquals(-1, canvas.bestLevel);
    assertEquals(0, canvas.currentLevel);
    assertEquals("-1", stored("Level"));
  }

  @Test
  public void savedProgressIsReadBackAtTheNextStart() throws Exception {
    GameApp fresh = Emulator.restart();
    // The next entry to the game reads these keys: Level, Score and Difficult become bestLevel,
    // totalScore and difficulty.
    fresh.writeSetting("Level", "2", true);
    fresh.writeSetting("Score", "40", true);
    fresh.writeSetting("Difficult", "0", true);
    fresh.settings.clear();
    fresh.readSettings();
    canvas = Emulator.play();
    assertEquals(2, canvas.bestLevel);
    assertEquals(40, canvas.totalScore);
    assertEquals(0, canvas.difficulty);
    canvas.updateGame(10);
    // With progress saved, the first frame keeps the main menu and skips the difficulty menu.
    assertEquals(MainCanvas.MAIN_MENU, canvas.screenState);
  }

  @Test
  public void theSmallScreenAndNoOverlayVariantsRunALevel() {
    Image screen = Image.createImage(176, 176);
    int[] pixel = new int[1];
    canvas.smallScreen = true;
    // Image 116 is loaded by hand before the small-screen level, as level loading keeps only the
    // images a level uses.
    canvas.spriteImages[116] = app.getImage(116);
    begin(0);
    // a border cell of 33 goes to the overlay map as 1, an inner cell stays in the tile map
    assertEquals(0, canvas.tileData[0]);
    assertEquals(1, canvas.overlayData[0]);
    assertEquals(1, canvas.tileData[13]);
    assertEquals(0, canvas.overlayData[13]);
    // A second of play and a paint must run in this variant; nothing more is asserted on it.
    Emulator.run(canvas, 1100);
    canvas.paintScreen(screen.getGraphics());
    canvas.smallScreen = false;
    // With noOverlay the cross hair's pixel, 5 left of the centre (88, 88), can be read directly.
    canvas.noOverlay = true;
    begin(1);
    // only the images that the level uses are kept
    assertNotNull(canvas.spriteImages[70]);
    assertNull(canvas.spriteImages[66]);
    Emulator.run(canvas, 1100);
    canvas.paintScreen(screen.getGraphics());
    screen.getRGB(pixel, 0, 1, 88 - 5, 88, 1, 1); // the cross hair
    assertEquals(0x408080, pixel[0] & 0xffffff);
    canvas.noOverlay = false;
    // Every image is loaded again so that later tests on this shared canvas find those that level
    // 1 dropped.
    for (int i = 0; i < canvas.spriteImages.length; i++) {
      canvas.spriteImages[i] = app.getImage(i);
    }
  }
}
