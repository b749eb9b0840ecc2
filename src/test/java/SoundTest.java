/*
 * Tests how the game canvas plays and caches its sounds and how the app keeps its high-score
 * table. Sound tests play an id through startSound and read the canvas's three parallel lists of
 * ids, kinds and players to see what was made and kept. Table tests fill the app's entry arrays
 * through the name box or addEntry, then read them back with readScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.media.Player;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** Sounds and the high-score table: jobs 13 and 4. */
public class SoundTest {
  /**
   * Each test gets a fresh app from Emulator.menu(); tests that call Emulator.play() replace
   * canvas but keep this app.
   */
  GameApp app;
  MainCanvas canvas;

  @Before
  public void setUp() throws Exception {
    app = Emulator.menu();
    canvas = app.canvas;
  }

  /**
   * Plays id, then returns the player cached at that id's index in soundIdList, or null when
   * nothing was cached for it; the two size checks hold the three lists in step, so one index
   * serves all.
   */
  Object played(int id) {
    canvas.startSound(id, false);
    int i = canvas.soundIdList.indexOf(new Integer(id));
    assertEquals(canvas.soundIdList.size(), canvas.soundKindList.size());
    assertEquals(canvas.soundIdList.size(), canvas.playerList.size());
    return i < 0 ? null : canvas.playerList.elementAt(i);
  }

  @Test
  public void theGamePlaysItsSoundsAsItGoes() throws Exception {
    canvas = Emulator.play();
    canvas.currentLevel = 1; // its targets are image 70
    canvas.loadLevel(1);
    // Each contains check only shows the id was cached by that point, not which step played it.
    assertTrue(canvas.soundIdList.contains(new Integer(0x85)));
    canvas.updateGame(10);
    Emulator.press(canvas, Canvas.KEY_NUM5, 10);
    Emulator.run(canvas, 600);
    assertTrue(canvas.soundIdList.contains(new Integer(0x81)));
    Emulator.press(canvas, Canvas.KEY_NUM5, 10);
    assertTrue(canvas.soundIdList.contains(new Integer(0x80)));
    Emulator.press(canvas, Canvas.KEY_NUM0, 10);
    assertTrue(canvas.soundIdList.contains(new Integer(0x82)));
    canvas.changeState(MainCanvas.LOST);
    assertTrue(canvas.soundIdList.contains(new Integer(0x87)));
    canvas.changeState(MainCanvas.WON);
    assertTrue(canvas.soundIdList.contains(new Integer(0x86)));
  }

  @Test
  public void eachKindOfSoundIsMadeOnceAndPlayedAgainFromTheCache() {
    Object melody = played(0x80);
    assertTrue(melody instanceof MelodyComposer);
    Object midi = played(0x85);
    assertTrue(midi instanceof Player);
    // The kind cached beside 0x8a must equal the app's sound mode.
    Object data = played(0x8a); // the application's data, as getSoundMode says
    assertTrue(data instanceof Player);
    assertEquals(new Integer(app.getSoundMode()),
        canvas.soundKindList.elementAt(canvas.soundIdList.indexOf(new Integer(0x8a))));
    // Playing the same ids again must return the very same objects and add no entry, so each sound
    // is built once.
    int cached = canvas.soundIdList.size();
    assertSame(melody, played(0x80));
    assertSame(midi, played(0x85));
    assertSame(data, played(0x8a));
    assertEquals(cached, canvas.soundIdList.size());
  }

  @Test
  public void aSoundWithNoPlayerOrNoDataIsLeftOut() {
    // An unchanged size shows that a failed sound leaves nothing in any of the three lists.
    int cached = canvas.soundIdList.size();
    assertEquals(null, played(0x88)); // SMAF: the emulator makes no Player for it
    assertEquals(null, played(0x99));
    assertEquals(null, played(0x90)); // a melody too short for its tempo
    assertEquals(cached, canvas.soundIdList.size());
  }

  @Test
  public void aMelodyKeepsTheNotesBeforeAnOddTrailingByte() throws Exception {
    // Reads the Melody's private notes vector by reflection; 0x89 must yield exactly one note.
    MelodyComposer composer = (MelodyComposer) played(0x89);
    Field notes = Melody.class.getDeclaredField("notes");
    notes.setAccessible(true);
    assertEquals(1, ((Vector) notes.get(composer.getMelody())).size());
  }

  @Test
  public void aFinishedGameThatMakesTheTableEntersItUnderTheTypedName() throws Exception {
    canvas = Emulator.play();
    // With eight entries and the last equal to the new score, the score is not above it, so no
    // name box appears.
    canvas.totalScore = app.scoreAtPlay + 1;
    app.entryCount = 8;
    app.entryScores[7] = canvas.totalScore;
    app.nameBox = null;
    canvas.keyPressed(-6);
    assertEquals(null, app.nameBox); // not above the last entry
    canvas = Emulator.play();
    canvas.totalScore = app.scoreAtPlay + 1;
    // An empty table takes any score, so the name box is shown; the test waits for the switch
    // rather than asserting at once.
    app.entryCount = 0;
    canvas.keyPressed(-6);
    final Display display = Display.getDisplay(app);
    Emulator.waitFor(() -> display.getCurrent() == app.nameBox);
    app.nameBox.setString("Zed");
    // A null command with the name box submits the typed name, and the canvas comes back with the
    // entry first.
    app.commandAction((Command) null, app.nameBox);
    Emulator.waitFor(() -> display.getCurrent() == canvas);
    assertEquals(1, app.entryCount);
    assertEquals("Zed", app.entryNames[0]);
    assertEquals(canvas.totalScore, app.entryScores[0]);
  }

  @Test
  public void theTableKeepsTheEightBestFirstAndIsReadBack() {
    app.entryCount = 0;
    // Nine scores go in but eight are kept, best first: 10, the lowest, drops out, so entry i
    // holds 90 - 10 * i, from 90 down to 20 at i = 7.
    int[] scores = {30, 90, 10, 50, 70, 20, 80, 60, 40};
    for (int i = 0; i < scores.length; i++) {
      app.addEntry("P" + scores[i], scores[i]);
    }
    // Clearing the count and calling readScores checks that the entries come back from storage,
    // not from the arrays.
    app.entryCount = 0;
    app.readScores();
    assertEquals(8, app.entryCount);
    for (int i = 0; i < 8; i++) {
      assertEquals(90 - 10 * i, app.entryScores[i]);
      assertEquals("P" + (90 - 10 * i), app.entryNames[i]);
    }
  }
}
