import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless, once for the tests of a run, and drives it. */
class Emulator {
  static GameApp app;

  static synchronized GameApp start() {
    if (app == null) {
      // Classes come from the system loader, so the tests can reach the canvas's fields. Record
      // stores live in memory.
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameApp"});
      app = (GameApp) MIDletBridge.getCurrentMIDlet();
    }
    return app;
  }

  /** A new start of the MIDlet, as after the phone has closed it. */
  static synchronized GameApp restart() {
    if (app != null) {
      // Otherwise the old canvas's threads would go on running beside the new MIDlet's.
      app.canvas.stopThreads();
    }
    app = null;
    return start();
  }

  /** A menu command as GameApp makes it: the priority picks the action. */
  static Command command(int priority) {
    return new Command("", Command.SCREEN, priority);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Up to 100 checks 50 ms apart, about five seconds, then one last check.
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(50);
    }
    if (!condition.call()) {
      throw new AssertionError("timed out");
    }
  }

  /** The icon menu, running. */
  static GameApp menu() throws Exception {
    final GameApp app = start();
    // Once the intro has ended, setting state 1 again starts a menu thread, whatever an earlier
    // test left running.
    waitFor(() -> app.gameState != 0);
    app.setState(1);
    return app;
  }

  /**
   * Play chosen from the icon menu; the game thread is then stopped so that the test steps the
   * game itself.
   */
  static MainCanvas play() throws Exception {
    GameApp app = menu();
    app.commandAction(command(0), app.canvas);
    stop(app.canvas);
    // Any release clears every key bit, so no key from the menu stays held.
    app.canvas.keyReleased(0);
    return app.canvas;
  }

  /** Ends the canvas's running thread and waits for it. */
  static void stop(MainCanvas canvas) throws InterruptedException {
    Thread[] threads = {canvas.gameThread, canvas.menuThread, canvas.timerThread,
        canvas.helpThread, canvas.introThread};
    canvas.stopThreads();
    for (int i = 0; i < threads.length; i++) {
      if (threads[i] != null) {
        threads[i].join(2000);
      }
    }
  }

  /** The game stepped on in frames of 100 ms. */
  static void run(MainCanvas canvas, int millis) {
    // Only whole frames run: 250 ms gives three frames of 100.
    for (; millis > 0; millis -= 100) {
      canvas.updateGame(100);
    }
  }

  /** One frame with the key held, then one with it released. */
  static void press(MainCanvas canvas, int keyCode, int millis) {
    canvas.keyPressed(keyCode);
    canvas.updateGame(millis);
    canvas.keyReleased(keyCode);
    canvas.updateGame(millis);
  }
}
