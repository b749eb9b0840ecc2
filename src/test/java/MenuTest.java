/*
 * Drives the icon menu and the screens it opens through the running MIDlet: the intro, the sliding
 * icon row, help, high scores, the sound switch, exit, and how keys map to key-state bits. setUp
 * leaves the app in state 1 with the menu thread running, so several checks poll with
 * Emulator.waitFor for what that thread changes. The high-score screen is read by putting a
 * Recorder in place of the canvas's offscreen Graphics and keeping the strings it draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The icon menu and its screens: jobs 1 to 6. */
public class MenuTest {
  GameApp app;
  MainCanvas canvas;

  @Before
  public void setUp() throws Exception {
    app = Emulator.menu();
    canvas = app.canvas;
  }

  void key(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  void slideAndCheck(int keyCode, int selected) throws Exception {
    key(keyCode);
    assertEquals(selected, canvas.selectedCommand);
    assertEquals(app.getText(selected), canvas.currentCommand.getLabel());
    // A key sent while the slide runs must change nothing; waitFor then lets the menu thread
    // finish the slide before the positions are checked.
    key(keyCode); // ignored while the row slides
    assertEquals(selected, canvas.selectedCommand);
    Emulator.waitFor(() -> canvas.slideState == 0);
    // The selected icon ends in the middle, and the row stays within its ends.
    for (int i = 0; i < canvas.commandCount; i++) {
      int x = ((BoxSprite) canvas.commandItems.elementAt(i)).getX();
      assertTrue(x >= canvas.minX && x <= canvas.maxX);
      // The selected icon's x is (width - 32) / 2, 72 on a 176 pixel screen, and no other icon has
      // it.
      assertEquals(i == selected, x == (canvas.getWidth() - 32) / 2);
    }
  }

  @Test
  public void startShowsImageZeroForTwoSecondsThenTheMenu() throws Exception {
    final GameApp fresh = Emulator.restart();
    Emulator.waitFor(() -> fresh.canvas.splashImage != null);
    assertEquals(0, fresh.gameState);
    assertEquals(fresh.getImage(0).getWidth(), fresh.canvas.splashImage.getWidth());
    // Image 0 stays for about two seconds: the state is still 0 after 1.5 s, then it turns to 1
    // and the menu thread starts.
    Thread.sleep(1500);
    assertEquals(0, fresh.gameState);
    Emulator.waitFor(() -> fresh.gameState == 1);
    assertNotNull(fresh.canvas.menuThread);
  }

  @Test
  public void theFirstKeyStartsTheMenuThenTheRowSlidesBothWaysRoundAndRunsTheCommand()
      throws Exception {
    // With started false the first key only starts the menu, and the selection stays.
    canvas.started = false;
    int selected = canvas.selectedCommand;
    key(canvas.getKeyCode(Canvas.RIGHT));
    assertTrue(canvas.started);
    assertEquals(selected, canvas.selectedCommand);
    for (int i = 1; i <= 5; i++) {
      // Five steps forward bring the row round to where it began; 6 and 8 both move to the next
      // command.
      slideAndCheck(i % 2 == 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM6, (selected + i) % 5);
    }
    for (int i = 4; i >= 0; i--) {
      // Stepping back with 2 and Left visits the same commands in reverse.
      slideAndCheck(i % 2 == 0 ? Canvas.KEY_NUM2 : canvas.getKeyCode(Canvas.LEFT),
          (selected + i) % 5);
    }
    while (canvas.selectedCommand != 1) {
      // 4 also moves back, (c + 4) % 5 being the previous command, until command 1, the high
      // scores, is selected.
      slideAndCheck(Canvas.KEY_NUM4, (canvas.selectedCommand + 4) % 5);
    }
    key(-7); // a soft key runs it, as FIRE does
    assertEquals(3, app.gameState);
  }

  @Test
  public void helpBreaksItsLinesScrollsAndReturns() throws Exception {
    // Priority 2 opens help, state 4, with its text already broken into helpLines.
    app.commandAction(Emulator.command(2), canvas);
    assertEquals(4, app.gameState);
    Vector lines = canvas.helpLines;
    // the test's help text: a hard break, a wrap at a space, a word cut at a character
    assertEquals("Short line", lines.elementAt(0));
    String all = "";
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      // Every line must be narrower than textWidth in the plain font.
      assertTrue(line, canvas.plainFont.stringWidth(line) < canvas.textWidth);
      all += line;
    }
    // A line broken at a space keeps the space at its end.
    assertTrue(((String) lines.elementAt(1)).endsWith(" "));
    assertTrue(lines.contains("1"));
    // The long word is in the joined text but not on a line of its own, so it was cut between
    // characters.
    String word = "Averyveryveryverylongwordwithnospacesbreaksatacharacter";
    assertTrue(all.contains(word));
    assertFalse(lines.contains(word));
    assertTrue(canvas.maxScroll > 0);
    // Holding Down scrolls to maxScroll, releasing stops the scroll, and holding 2 scrolls back to
    // 0.
    canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
    Emulator.waitFor(() -> canvas.scrollOffset == canvas.maxScroll);
    canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
    assertEquals(0, canvas.scrollDirection);
    canvas.keyPressed(Canvas.KEY_NUM2);
    Emulator.waitFor(() -> canvas.scrollOffset == 0);
    canvas.keyReleased(Canvas.KEY_NUM2);
    key(Canvas.KEY_NUM5);
    assertEquals(1, app.gameState);
    int height = canvas.viewHeight;
    // viewHeight is put back before the assertion, so the canvas keeps its real height even when
    // the assertion fails.
    canvas.viewHeight = 1000; // a screen where all the text fits: Down does not scroll
    app.commandAction(Emulator.command(2), canvas);
    canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
    Thread.sleep(200);
    canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
    canvas.viewHeight = height;
    assertEquals(0, canvas.scrollOffset);
    key(Canvas.KEY_NUM5);
  }

  /** Keeps the strings that a screen draws. */
  static class Recorder extends Graphics {
    /**
     * The strings in the order drawn; the tests read them by index.
     */
    Vector strings = new Vector();

    public void drawString(String s, int x, int y, int anchor) {
      strings.addElement(s);
    }

    /**
     * These do nothing: the score screen is checked only by its strings.
     */
    public void setColor(int rgb) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void setFont(Font font) {
    }
  }

  Vector scoreScreen() throws Exception {
    // The running thread is stopped and the Recorder put in place before the score screen starts,
    // so only its strings are kept.
    Emulator.stop(canvas);
    Graphics screen = canvas.offscreenGraphics;
    final Recorder recorder = new Recorder();
    canvas.offscreenGraphics = recorder;
    app.commandAction(Emulator.command(1), canvas);
    // Waits until seven strings are drawn; the tests read only the first of them.
    Emulator.waitFor(() -> recorder.strings.size() >= 7);
    // -6 leaves the scores for the menu, and the real Graphics is put back.
    key(-6);
    assertEquals(1, app.gameState);
    canvas.offscreenGraphics = screen;
    return recorder.strings;
  }

  @Test
  public void highScoresShowNoRecordsOnTwoLinesOrTheEntriesWithLongNamesCut() throws Exception {
    int count = app.entryCount;
    app.entryCount = 0;
    Vector shown = scoreScreen();
    assertEquals(app.getText(1), shown.elementAt(0));
    // With no entries the message is drawn on two lines.
    assertEquals("No records", shown.elementAt(1));
    assertEquals("yet", shown.elementAt(2));
    String[] names = app.entryNames;
    // A 13-character name is cut to ten characters and '..', while one of 12 is shown whole.
    app.entryNames = new String[] {"Abcdefghijklm", "Abcdefghijkl"};
    app.entryScores[1] = 7;
    app.entryCount = 2;
    shown = scoreScreen();
    assertEquals("1", shown.elementAt(1));
    assertEquals("Abcdefghij..", shown.elementAt(2));
    assertEquals("Abcdefghijkl", shown.elementAt(5));
    assertEquals("7", shown.elementAt(6));
    // The app's own table is put back for the tests that follow.
    app.entryNames = names;
    app.entryCount = count;
  }

  @Test
  public void soundOnOffGatesEverySound() {
    app.commandAction(Emulator.command(3), canvas);
    assertFalse(app.soundEnabled);
    // Icon 3 shows frame 0 with sound off and frame 1 with it on.
    assertEquals(0, ((BoxSprite) canvas.commandItems.elementAt(3)).getFrame());
    // With sound off neither startSound nor playSoundIfEnabled adds an id to soundIdList.
    int cached = canvas.soundIdList.size();
    canvas.startSound(0x86, false);
    canvas.playSoundIfEnabled(0x87);
    assertEquals(cached, canvas.soundIdList.size());
    app.commandAction(Emulator.command(3), canvas);
    assertTrue(app.soundEnabled);
    assertEquals(1, ((BoxSprite) canvas.commandItems.elementAt(3)).getFrame());
  }

  @Test
  public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
    // The setting is kept only in memory; reading the record store after clearing shows that exit
    // stored it.
    app.writeSetting("Level", "3", false);
    app.commandAction(Emulator.command(4), canvas);
    // After notifyDestroyed the bridge no longer reports this MIDlet.
    assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    app.settings.clear();
    app.readSettings();
    assertEquals("3", app.readSetting("Level"));
    // A new start for the tests that follow, as this MIDlet has ended.
    Emulator.restart();
  }

  @Test
  public void keysSetTheirBitsAndAnyReleaseDropsThemAll() throws Exception {
    Emulator.stop(canvas);
    app.gameState = 2; // the game's keys reach handleKeys and stop there
    canvas.keyState = 0;
    // Keys with a bit of their own, and the game actions whose keys share the bits of 4, 6, 2, 8
    // and 5.
    int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -7};
    int[] bits = {MainCanvas.BIT_NUM0, MainCanvas.BIT_NUM9, MainCanvas.BIT_STAR, MainCanvas.BIT_POUND,
        MainCanvas.BIT_SOFT_RIGHT};
    int[] actions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE};
    int[] shared = {MainCanvas.BIT_NUM4, MainCanvas.BIT_NUM6, MainCanvas.BIT_NUM2, MainCanvas.BIT_NUM8,
        MainCanvas.BIT_NUM5};
    for (int i = 0; i < 5; i++) {
      canvas.keyPressed(codes[i]);
      assertEquals(bits[i], canvas.keyState & bits[i]);
      // Releasing any key, here 1, clears every bit.
      canvas.keyReleased(Canvas.KEY_NUM1);
      assertEquals(0, canvas.keyState);
      // An action's key sets only the bit of the number key with the same action.
      canvas.keyPressed(canvas.getKeyCode(actions[i]));
      assertEquals(shared[i], canvas.keyState);
      canvas.altControls = true;
      canvas.keyPressed(canvas.getKeyCode(actions[i]));
      // With altControls the same key also sets BIT_LEFT shifted by i, so the action bits follow
      // BIT_LEFT in the order Left, Right, Up, Down, Fire.
      assertEquals(shared[i] | MainCanvas.BIT_LEFT << i, canvas.keyState);
      canvas.altControls = false;
      canvas.keyReleased(canvas.getKeyCode(actions[i]));
      assertEquals(0, canvas.keyState);
    }
    // The menu state is restored, as setUp left it.
    app.gameState = 1;
  }
}
