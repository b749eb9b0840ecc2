import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it makes the one MainCanvas, gives it the icon menu's commands and runs its states:
 * 0 intro, 1 icon menu, 2 the game, 3 high scores, 4 help.
 */
public class GameApp extends MIDlet implements CommandListener {
	public int gameState;
	public boolean soundEnabled = true;
	public String appName;
	public int entryCount;
	public String[] entryNames = new String[8];
	public int[] entryScores = new int[8];
	MainCanvas canvas;
	boolean gameReady = false; // initGame has run; it must run only once
	int scoreAtPlay; // the total score when the game was entered
	TextBox nameBox;
	Hashtable settings = new Hashtable();
	static Random random = new Random();

	protected void startApp() {
		// startApp runs again after a pause. Returning here keeps the canvas, its state and the
		// loaded tables as they were.
		if (canvas != null) {
			return; // resumed
		}
		appName = getAppProperty("MIDlet-Name");
		readSettings();
		readScores();
		canvas = new MainCanvas(this);
		// The command's priority picks its icon, image 6 + priority, and its action.
		Command[] commands = new Command[5];
		for (int i = 0; i < 5; i++) {
			// The labels are texts 0 to 4, and commandAction switches on the priority: 0 play, 1
			// high scores, 2 help, 3 sound, 4 exit.
			commands[i] = new Command(getText(i), Command.SCREEN, i);
		}
		canvas.setMenuCommands(commands);
		// Item 3 is the sound switch. Its frame follows soundEnabled: 1 when on, 0 when off.
		canvas.setItemFrame(3, soundEnabled);
		Display.getDisplay(this).setCurrent(canvas);
		setState(0);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopThreads();
		canvas.stopSounds();
		saveSettings();
	}

	public void setState(int state) {
		// Stopping first keeps only one state's thread running at a time.
		canvas.stopThreads();
		if (state == 2) {
			if (!gameReady) {
				// gameState is still 1 here, so the loading bar shows over the menu.
				canvas.initGame();
				gameReady = true;
			}
			// Kept so that, on leaving, a name is asked for only when the total grew during this
			// visit.
			scoreAtPlay = canvas.getTotalScore();
			canvas.showMainMenu();
		} else if (gameState == 2) {
			canvas.stopSounds();
			canvas.setBacklight(false);
			int score = canvas.getTotalScore();
			// entryScores[7] is read only when the table is full, so a shorter table never
			// compares with an unused slot.
			if (score > scoreAtPlay && (entryCount < 8 || score > entryScores[7])) {
				// A new high score: its name is asked for over the menu.
				nameBox = new TextBox(getText(30), "", 16, TextField.ANY);
				nameBox.addCommand(new Command(getText(31), Command.OK, 0));
				nameBox.setCommandListener(this);
				Display.getDisplay(this).setCurrent(nameBox);
			}
		}
		// Set only after the leaving branch above, which tests the previous state.
		gameState = state;
		if (state == 0) {
			canvas.startIntroThread();
		} else if (state == 1) {
			canvas.startMenuThread();
		} else if (state == 2) {
			canvas.setBacklight(true);
			canvas.startGameThread();
		} else if (state == 3) {
			canvas.startTimerThread();
		} else if (state == 4) {
			canvas.setupHelp();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (d == nameBox) {
			addEntry(nameBox.getString(), canvas.getTotalScore());
			nameBox = null;
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		switch (c.getPriority()) {
		case 0:
			setState(2);
			break;
		case 1:
			setState(3);
			break;
		case 2:
			setState(4);
			break;
		case 3:
			soundEnabled = !soundEnabled;
			canvas.setItemFrame(3, soundEnabled);
			break;
		case 4:
			destroyApp(true);
			notifyDestroyed();
			break;
		}
	}

	/** Puts the entry in its place in the table, best first; the ninth falls off. */
	void addEntry(String name, int score) {
		// A full table starts at slot 7, so its last entry is overwritten. Equal scores do not
		// move, so a new tie goes below the old ones.
		int i = Math.min(entryCount, 7);
		while (i > 0 && entryScores[i - 1] < score) {
			entryNames[i] = entryNames[i - 1];
			entryScores[i] = entryScores[i - 1];
			i--;
		}
		entryNames[i] = name;
		entryScores[i] = score;
		if (entryCount < 8) {
			entryCount++;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The whole table is one record: for each entry a UTF name, then an int score.
			for (i = 0; i < entryCount; i++) {
				out.writeUTF(entryNames[i]);
				out.writeInt(entryScores[i]);
			}
			writeRecord("scores", bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("ERROR saving scores: " + e);
		}
	}

	void readScores() {
		// Reset first, so a bad record leaves only the whole entries read before it. An empty
		// store gives a null record, which fails in the stream constructor and lands in the catch.
		entryCount = 0;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("scores")));
			while (in.available() > 0) {
				entryNames[entryCount] = in.readUTF();
				entryScores[entryCount++] = in.readInt();
			}
		} catch (Exception e) {
			// no table yet
		}
	}

	public int getSoundMode() {
		return getInt(5009);
	}

	public Image getImage(int id) {
		try {
			return Image.createImage(resourceName(id, ".png"));
		} catch (Exception e) {
			return null;
		}
	}

	public String getText(int id) {
		return readText(id, ".txt");
	}

	public int getInt(int id) {
		// trim drops a line break or spaces at the end of the resource, which parseInt would
		// reject.
		return Integer.parseInt(readText(id, ".int").trim());
	}

	/** The texts and the integer settings are plain UTF-8 resources. */
	private String readText(int id, String ext) {
		try {
			return new String(readResource(this, resourceName(id, ext)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Resources are named "/_" + hex id + extension: text 200 is "/_c8.txt". */
	static String resourceName(int id, String ext) {
		return "/_" + Integer.toHexString(id) + ext;
	}

	/** The application's data of that id, or null when it has none. */
	public static byte[] loadBytes(int id) {
		return readStream(GameApp.class.getResourceAsStream(soundPath(id)));
	}

	/** Where the application's data of that id lies, for a Player. */
	public static String soundPath(int id) {
		return resourceName(id, ".raw");
	}

	public static byte[] readResource(Object owner, String name) {
		// The names begin with "/", so they are absolute. The owner only picks the class whose
		// loader finds them.
		return readStream(owner.getClass().getResourceAsStream(name));
	}

	static byte[] readStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** 0 to n - 1. */
	public static int randomInt(int n) {
		// n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	public String readSetting(String key) {
		return (String) settings.get(key);
	}

	/** Keeps the setting, and stores all of them at once when save is set. */
	public void writeSetting(String key, String value, boolean save) {
		// A Hashtable takes no null key or value.
		settings.put(key, value);
		if (save) {
			saveSettings();
		}
	}

	public void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Pairs come in the table's own order. Reading them back puts them into a Hashtable,
			// so the order does not matter.
			for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) settings.get(key));
			}
			writeRecord("settings", bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("ERROR saving settings: " + e);
		}
	}

	void readSettings() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("settings")));
			while (in.available() > 0) {
				// Reading adds to the current table and does not clear it. A pair cut short at the
				// end is dropped.
				settings.put(in.readUTF(), in.readUTF());
			}
		} catch (Exception e) {
			// nothing saved yet
		}
	}

	/** The one record of that record store, or null. */
	static byte[] readRecord(String store) throws Exception {
		// The store is created when missing, so the first run finds an empty store instead of an
		// exception.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		rs.closeRecordStore();
		return data;
	}

	static void writeRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		// The first write adds record 1 of the new store, and later writes overwrite it.
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}
}
