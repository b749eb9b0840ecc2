/*
 * A game canvas for the Siemens color_game API: one Runnable serves five thread fields, and run()
 * picks the intro splash, the carousel menu, the score scroller, the help scroller or the game
 * loop by which thread is calling it. Key events are folded into the bit mask keyState. handleKeys
 * reads that mask for the menu, and updateGame samples it each frame to find fresh presses. Sounds
 * are cached per id in three parallel Vectors. The game itself goes through initGame, then
 * loadLevel, then updateGame ticks from gameLoop, with paintScreen drawing menus, help text, tile
 * maps, object buckets and HUD buffers from the fields those methods share. setMenuCommands and
 * runMenu must run before runScores or runHelpScroll, because only runMenu creates
 * offscreenGraphics.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each loop method runs only while its thread field is set, so stopThreads ends the menu, score,
 * help and game loops by nulling those fields; runIntro ends by itself.
 */
public class MainCanvas extends GameCanvas implements Runnable {
	LayerManager layerManager;
	/**
	 * Holds LayerManagers; the index returned by addLayerManager is the handle that addLayer and
	 * paintLayer take.
	 */
	Vector layers = new Vector();
	public GameApp game;
	Image titleImage;
	/**
	 * Index i of playerList, soundKindList and soundIdList describes one cached sound. Kind 1
	 * holds a MelodyComposer, kind 3 a Player from a .mid resource and kind 5 a Player from a .mmf
	 * resource. Replay and stopSounds act only on kinds 1, 3 and 5.
	 */
	Vector playerList = new Vector();
	Vector soundKindList = new Vector();
	Vector soundIdList = new Vector();
	/**
	 * Passed to VolumeControl.setLevel before each Player starts; MMAPI levels run from 0 to 100.
	 */
	private int volume = 100;

	public void setGame(GameApp game) {
		this.game = game;
	}

	/**
	 * Also leaves the new manager in the layerManager field, so that field always refers to the
	 * most recently created one.
	 */
	public int addLayerManager() {
		layerManager = new LayerManager();
		layers.addElement(layerManager);
		return layers.size() - 1;
	}

	public void paint(Graphics g) {
		paintScreen(g);
	}

	public void playTone(int note, int duration) {
		Sound.playTone(note, duration);
	}

	// the sequence data array must correspond to the Siemens MelodyComposer
	private MelodyComposer createComposer(byte[] data) {
		MelodyComposer composer = new MelodyComposer();
		int idx = 0;
		// Example: bytes 0x00, 0x78 give 0 << 8 | 120, a tempo of 120.
		composer.setBPM(data[idx++] << 8 | data[idx++] & 255);
		try {
			while (idx < data.length) // two bytes per note
			{
				composer.appendNote(data[idx++] & 255, data[idx++] & 255);
			}
		} catch (Exception e) {
			System.out.println("ERROR createComposer: " + e);
		}
		return composer;
	}

	public void playSound(int idx) {
		startSound(idx, false);
	}

	/**
	 * Stops every cached sound first, so only one sound plays at a time. A cached id is replayed
	 * directly. Otherwise the sound is found by probing resources named "/_" plus the upper-case
	 * hex id, and then by asking GameApp for raw bytes. Each new sound is cached. loop true
	 * requests endless playback.
	 */
	public void startSound(int id, boolean loop) {
		if (!game.soundEnabled) {
			return;
		}
		stopSounds();
		MelodyComposer composer = null;
		int type = 0;

		// Vector.indexOf uses Integer.equals, which compares values, so a fresh Integer finds the
		// stored one.
		if (soundIdList.indexOf(new Integer(id)) > -1) // sound already exists
		{
			type = ((Integer) soundKindList.elementAt(soundIdList.indexOf(new Integer(
					id)))).intValue();
			try {
				if (type == 1) {
					MelodyComposer comp = (MelodyComposer) playerList
							.elementAt(soundIdList.indexOf(new Integer(id)));
					comp.getMelody().play();
				} else if (type == 3 || type == 5) {
					Player player = (Player) playerList
							.elementAt(soundIdList.indexOf(new Integer(id)));
					// set VolumeControl
					VolumeControl volCtr = (VolumeControl) player
							.getControl("VolumeControl");
					if (volCtr != null) {
						volCtr.setLevel(volume);
					}
					// In MMAPI a loop count of -1 repeats without end, and 1 plays once.
					player.setLoopCount(loop ? -1 : 1);
					player.start();
				}
			} catch (Exception e) {
				System.out.println("ERROR playing sound: " + e);
			}
		} else {
			try {
				// we don't know the sound type in case of a normal MIDI or MMF sound
				// => check out the file extension first to see what kind of sound we have
				String ext = "";
				InputStream probe;
				// Probe order is .mid, then .mmf, then .mel, and the first hit wins. Example: id
				// 171 is looked up as "/_AB.mid", then "/_AB.mmf", then "/_AB.mel".
				if ((probe = getClass().getResourceAsStream(
						"/_" + Integer.toHexString(id).toUpperCase() + ".mid")) != null) {
					ext = "mid";
				}
				if (ext.equals("")
						&& (probe = getClass().getResourceAsStream(
								"/_" + Integer.toHexString(id).toUpperCase() + ".mmf")) != null) {
					ext = "mmf";
				}
				if (ext.equals("")
						&& (probe = getClass().getResourceAsStream(
								"/_" + Integer.toHexString(id).toUpperCase() + ".mel")) != null) {
					ext = "mel";
				}
				// Only the stream that was found is open: it was opened to look, so it is closed.
				if (probe != null) {
					probe.close();
				}
				if (!ext.equals("")) { // if resource has MID, MMF or MEL extension use the according method
					// The id and kind are appended before the player or composer exists. Each
					// failure path below removes them again so the three Vectors keep equal
					// lengths.
					soundIdList.addElement(new Integer(id));
					if (ext.equals("mel")) {
						soundKindList.addElement(new Integer(1));
					} else {
						soundKindList
								.addElement(new Integer((ext.equals("mid") ? 3 : 5)));
					}
					if (ext.equals("mel")) {
						int i;
						// The .mel resource is copied byte by byte into memory, because
						// createComposer needs the whole array.
						DataInputStream strm = new DataInputStream(
								getClass().getResourceAsStream(
										"/_" + Integer.toHexString(id).toUpperCase() + ".mel"));
						ByteArrayOutputStream bs = new ByteArrayOutputStream();
						i = -1;

						while ((i = strm.read()) != -1) {
							bs.write(i);
						}
						strm.close();
						byte[] data = bs.toByteArray();
						bs.close();
						composer = createComposer(data);
						playerList.addElement(composer);
						composer.getMelody().play();
					} else {
						Player player = null;
						try {
							player = Manager.createPlayer("_"
									+ Integer.toHexString(id).toUpperCase() + "." + ext);
						} catch (Exception e) {
							System.out.println("Couldn't create Player: " + e);
							// Removes the id and kind appended above, so this id is probed again
							// on the next call.
							soundKindList.removeElementAt(soundKindList.size() - 1);
							soundIdList.removeElementAt(soundIdList.size() - 1);
							return;
						}
						player.realize();
						player.prefetch();
						// set VolumeControl
						VolumeControl volCtr = (VolumeControl) player
								.getControl("VolumeControl");
						if (volCtr != null) {
							volCtr.setLevel(volume);
						}
						playerList.addElement(player);
						player.setLoopCount(loop ? -1 : 1);
						player.start();
					}
				} else {
					// if we get here, we don't have a MID, MMF or MEL file and therefore
					// try getting the sound data from the application
					byte[] data = GameApp.loadBytes(id);
					if (data == null) {
						System.out.println("ERROR: sound not found (id 0x" + Integer.toHexString(id)
								+ ")");
					} else {
						// The kind stored for byte-array sounds comes from game.getSoundMode().
						// Mode 1 builds a MelodyComposer, and any other mode builds a Player.
						type = game.getSoundMode();
						soundIdList.addElement(new Integer(id));
						soundKindList.addElement(new Integer(type));
						// create Composer in case the sound data is compatible with the Siemens MelodyComposer
						if (type == 1) {
							composer = createComposer(data);
							playerList.addElement(composer);
							composer.getMelody().play();
						} else {
							// create Player for playing back the sound data
							Player player = null;
							try {
								player = Manager.createPlayer(GameApp.soundPath(id),
										"device://midi");
							} catch (Exception e) {
								System.out.println("Couldn't create Player: " + e);
								soundKindList.removeElementAt(soundKindList.size() - 1);
								soundIdList.removeElementAt(soundIdList.size() - 1);
								return;
							}
							player.realize();
							player.prefetch();
							// set VolumeControl
							VolumeControl volCtr = (VolumeControl) player
									.getControl("VolumeControl");
							if (volCtr != null) {
								volCtr.setLevel(volume);
							}
							playerList.addElement(player);
							player.setLoopCount(loop ? -1 : 1);
							player.start();
						}
					}
				}
			} catch (Exception err) {
				System.out.println("ERR: " + err);
				// An id and kind added before their player or composer failed are removed again.
				if (soundIdList.size() > playerList.size()) {
					soundKindList.removeElementAt(soundKindList.size() - 1);
					soundIdList.removeElementAt(soundIdList.size() - 1);
				}
			}
		}
	}

	/**
	 * A failure on one entry is swallowed so the loop still reaches the rest. Kind 1 entries are
	 * stopped through the static Melody.stop().
	 */
	public void stopSounds() {
		for (int i = 0; i < soundIdList.size(); i++) {
			int type = ((Integer) soundKindList.elementAt(i)).intValue();
			try {
				if (type == 1) {
					MelodyComposer comp = (MelodyComposer) playerList.elementAt(i);
					comp.getMelody();
					Melody.stop();
				} else if (type == 3 || type == 5) {
					Player player = (Player) playerList.elementAt(i);
					player.stop();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * layerIndex must be a value returned by addLayerManager.
	 */
	public void addLayer(int layerIndex, Layer layer) {
		((LayerManager) layers.elementAt(layerIndex)).append(layer);
	}

	public void paintLayer(int layerIndex, Graphics g, int x, int y) {
		((LayerManager) layers.elementAt(layerIndex)).paint(g, x, y);
	}

	public void setBacklight(boolean on) {
		if (on) {
			Light.setLightOn();
		} else {
			Light.setLightOff();
		}
	}

	/**
	 * A table of 256 signed byte values that runMenu reads in the range -127..127 to place the
	 * orbiting dots.
	 */
	public byte[] sineTable;

	/**
	 * Loads the sine table and the two soft-key codes. keyPressed and keyReleased compare raw key
	 * codes against keyCodes, so this must run before the first key event; the constructor calls
	 * it through attachGame.
	 */
	public void loadResources(GameApp game) {
		setGame(game);
		sineTable = GameApp.loadBytes(5);
		if (sineTable == null) {
			System.out.println("Sine table (ID 5) is missing!");
		}
		for (int i = 0; i < SOFT_KEY_COUNT; i++) {
			keyCodes[i] = game.getInt(5000 + i);
			// Settings are read as unsigned 16-bit numbers, and this turns them into signed codes.
			// Example: 65535 becomes 65535 - 65536 = -1.
			if (keyCodes[i] > ((1 << 15) - 1)) {
				keyCodes[i] -= 1 << 16;
			}
		}
	}

	/**
	 * Each pass hands the real elapsed milliseconds to updateGame and paints synchronously. It
	 * then sleeps for the rest of frameDelay, but never less than 5 ms. Example: with frameDelay
	 * 50 and a 12 ms frame it sleeps 38 ms; with frameDelay 0 it always sleeps 5 ms.
	 */
	public void gameLoop() {
		long lastTimeStamp = System.currentTimeMillis();
		long sleepTime = 5L;
		// stopThreads nulls gameThread, and a newer startGameThread replaces it; either one ends
		// this loop.
		while (Thread.currentThread() == gameThread && gameThread != null) {
			long thisTimeStamp = System.currentTimeMillis();
			long elapsed = thisTimeStamp - lastTimeStamp;
			lastTimeStamp = thisTimeStamp;
			updateGame(elapsed);
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - thisTimeStamp)));
			} catch (Exception ex) {
			}
		}
	}

	public long getKeyState() {
		return keyState;
	}

	/**
	 * Sets one bit per press. Number keys and the two soft keys match by code. Any other key goes
	 * through getGameAction. With altControls false, directions and fire fold into the number-pad
	 * bits (LEFT to 4, RIGHT to 6, UP to 2, DOWN to 8, FIRE to 5), so code that reads only number
	 * bits also serves the joystick.
	 */
	public void keyPressed(int keyCode) {
		int action = 0;
		if (keyCode == Canvas.KEY_NUM0) {
			keyState |= BIT_NUM0;
		} else if (keyCode == Canvas.KEY_NUM1) {
			keyState |= BIT_NUM1;
		} else if (keyCode == Canvas.KEY_NUM2) {
			keyState |= BIT_NUM2;
		} else if (keyCode == Canvas.KEY_NUM3) {
			keyState |= BIT_NUM3;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyState |= BIT_NUM4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyState |= BIT_NUM5;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyState |= BIT_NUM6;
		} else if (keyCode == Canvas.KEY_NUM7) {
			keyState |= BIT_NUM7;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyState |= BIT_NUM8;
		} else if (keyCode == Canvas.KEY_NUM9) {
			keyState |= BIT_NUM9;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState |= BIT_POUND;
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState |= BIT_STAR;
		} else if (keyCode == keyCodes[0]) {
			keyState |= BIT_SOFT_LEFT;
		} else if (keyCode == keyCodes[1]) {
			keyState |= BIT_SOFT_RIGHT;
		} else {
			try {
				// getGameAction throws for codes it does not know. The exception is swallowed and
				// action stays 0, so no bit is set.
				action = getGameAction(keyCode);
			} catch (Exception e) {
			}
			if (action == LEFT) {
				if (altControls) {
					keyState |= BIT_LEFT;
				} else {
					keyState |= BIT_NUM4;
				}
			} else if (action == RIGHT) {
				if (altControls) {
					keyState |= BIT_RIGHT;
				} else {
					keyState |= BIT_NUM6;
				}
			} else if (action == UP) {
				if (altControls) {
					keyState |= BIT_UP;
				} else {
					keyState |= BIT_NUM2;
				}
			} else if (action == DOWN) {
				if (altControls) {
					keyState |= BIT_DOWN;
				} else {
					keyState |= BIT_NUM8;
				}
			} else if (action == FIRE) {
				if (altControls) {
					keyState |= BIT_FIRE;
				} else {
					keyState |= BIT_NUM5;
				}
			}
		}
		// handleKeys sees only presses that mapped to a bit.
		if (keyState != 0) {
			handleKeys(keyState);
		}
	}

	/**
	 * keyState is reset to 0 at the start, so any release clears every held bit, not just the
	 * released key's. handleKeys calls keyReleased(0) for exactly this reset after acting on a
	 * key.
	 */
	public final void keyReleased(int keyCode) {
		keyState = 0;
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action == LEFT) {
			if (altControls) {
				keyState &= ~BIT_LEFT;
			} else {
				keyState &= ~BIT_NUM4;
			}
		} else if (action == RIGHT) {
			if (altControls) {
				keyState &= ~BIT_RIGHT;
			} else {
				keyState &= ~BIT_NUM6;
			}
		} else if (action == UP) {
			if (altControls) {
				keyState &= ~BIT_UP;
			} else {
				keyState &= ~BIT_NUM2;
			}
		} else if (action == DOWN) {
			if (altControls) {
				keyState &= ~BIT_DOWN;
			} else {
				keyState &= ~BIT_NUM8;
			}
		} else if (action == FIRE) {
			if (altControls) {
				keyState &= ~BIT_FIRE;
			} else {
				keyState &= ~BIT_NUM5;
			}
		}
		if (keyCode == Canvas.KEY_NUM0) {
			keyState &= ~BIT_NUM0;
		} else if (keyCode == Canvas.KEY_NUM1) {
			keyState &= ~BIT_NUM1;
		} else if (keyCode == Canvas.KEY_NUM2) {
			keyState &= ~BIT_NUM2;
		} else if (keyCode == Canvas.KEY_NUM3) {
			keyState &= ~BIT_NUM3;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyState &= ~BIT_NUM4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyState &= ~BIT_NUM5;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyState &= ~BIT_NUM6;
		} else if (keyCode == Canvas.KEY_NUM7) {
			keyState &= ~BIT_NUM7;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyState &= ~BIT_NUM8;
		} else if (keyCode == Canvas.KEY_NUM9) {
			keyState &= ~BIT_NUM9;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState &= ~BIT_POUND;
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState &= ~BIT_STAR;
		} else if (keyCode == keyCodes[0]) {
			keyState &= ~BIT_SOFT_LEFT;
		} else if (keyCode == keyCodes[1]) {
			keyState &= ~BIT_SOFT_RIGHT;
		}
		// Every release also stops help scrolling.
		clearScroll(keyState);
	}

	/**
	 * Bit positions in keyState. Bits 0-11 are the number pad, star and pound, bits 14-15 are the
	 * soft keys, and bits 22-26 are the separate direction and fire bits used when altControls is
	 * true.
	 */
	public static final int BIT_NUM0 = 1 << 0;
	public static final int BIT_NUM1 = 1 << 1;
	public static final int BIT_NUM2 = 1 << 2;
	public static final int BIT_NUM3 = 1 << 3;
	public static final int BIT_NUM4 = 1 << 4;
	public static final int BIT_NUM5 = 1 << 5;
	public static final int BIT_NUM6 = 1 << 6;
	public static final int BIT_NUM7 = 1 << 7;
	public static final int BIT_NUM8 = 1 << 8;
	public static final int BIT_NUM9 = 1 << 9;
	public static final int BIT_STAR = 1 << 10;
	public static final int BIT_POUND = 1 << 11;
	public static final int BIT_12 = 1 << 12;
	public static final int BIT_13 = 1 << 13;
	public static final int BIT_SOFT_LEFT = 1 << 14;
	public static final int BIT_SOFT_RIGHT = 1 << 15;
	public static final int BIT_16 = 1 << 16;
	public static final int BIT_17 = 1 << 17;
	public static final int BIT_18 = 1 << 18;
	public static final int BIT_19 = 1 << 19;
	public static final int BIT_20 = 1 << 20;
	public static final int BIT_21 = 1 << 21;
	public static final int BIT_LEFT = 1 << 22;
	public static final int BIT_RIGHT = 1 << 23;
	public static final int BIT_UP = 1 << 24;
	public static final int BIT_DOWN = 1 << 25;
	public static final int BIT_FIRE = 1 << 26;

	public static final int SOFT_KEY_COUNT = 2;
	/**
	 * Device codes for the left and right soft keys, filled by loadResources.
	 */
	public int[] keyCodes = new int[SOFT_KEY_COUNT];
	protected long keyState;
	public static final int STOCK_ROWS = 7;
	/**
	 * Equal to Graphics.TOP | Graphics.LEFT (16 + 4).
	 */
	public static final int ANCHOR_TOP_LEFT = 20;
	public static final int TEXT_MARGIN = 10;
	public Thread gameThread = null;
	int frameDelay = 0;
	public boolean altControls = false; // use separate bits for the game action keys

	public void attachGame(GameApp game) {
		loadResources(game);
	}

	public void startGameThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Each loop tests its own field, so clearing all five ends the loops at their next check.
	 */
	public void stopThreads() {
		helpThread = timerThread = gameThread = introThread = menuThread = null;
	}

	/**
	 * Threads started by the startXThread methods all run this object and are told apart by
	 * identity. A thread whose field was replaced before it ran matches nothing and exits at once.
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();
		if (currentThread == introThread) {
			runIntro();
		} else if (currentThread == menuThread) {
			runMenu();
		} else if (currentThread == gameThread) {
			gameLoop();
		} else if (currentThread == timerThread) {
			runScores();
		} else if (currentThread == helpThread) {
			runHelpScroll();
		}
	}

	Thread menuThread = null;
	Thread timerThread = null;
	Thread introThread = null;

	public void startIntroThread() {
		introThread = new Thread(this);
		introThread.start();
	}

	Image splashImage = null;
	Image spareImage = null;
	int loadProgress = 0;

	/**
	 * Shows image 0 for at least two seconds when it loads. A failing load is swallowed, and the
	 * state still moves to 1. splashImage is cleared so paintLoading stops drawing the intro
	 * image. runMenu later reuses the same field for its offscreen buffer.
	 */
	public void runIntro() {
		try {
			splashImage = game.getImage(0);
			if (splashImage != null) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000); // show splash image for at least 2000 ms
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
		splashImage = null;
		game.setState(1);
	}

	public void startMenuThread() {
		menuThread = new Thread(this);
		menuThread.start();
	}

	Command[] commands;
	Command currentCommand;
	long frameCounter = 0;
	long lastKeyTime = -1;
	int slideState = 0;

	/**
	 * Builds one BoxSprite per command, up to the first null, using image 6 plus the command
	 * priority and a square frame of the image's smaller side. Items are laid out itemSpacing
	 * (twice the image width) apart, with item 0 centred. Items that would pass maxX wrap to minX,
	 * so the ring is centred on the selection.
	 */
	public void setMenuCommands(Command[] commands) {
		this.commands = commands; // store the menu commands
		menuLayer = addLayerManager(); // initialize main menu sprite layer
		commandItems = new Vector(); // stores the single menu command items
		int step = 0;
		Image noImage = null;
		BoxSprite cs;
		commandCount = 0;
		// create custom command items
		while (commandCount < commands.length && commands[commandCount] != null) {
			noImage = game.getImage(6 + commands[commandCount].getPriority());
			cs = new BoxSprite(noImage, Math.min(noImage.getWidth(), noImage.getHeight()),
					Math.min(noImage.getWidth(), noImage.getHeight()));
			commandItems.addElement(cs);
			step = (getWidth() - noImage.getWidth()) / 2; // horizontal start Position
			itemSpacing = noImage.getWidth() * 2;
			addLayer(menuLayer, cs);
			commandCount++;
		}
		// Example: 128 px screen, 24 px images, 5 commands. step = 52 and spacing = 48, so minX =
		// 52 - 2*48 = -44 and maxX = 52 + 2*48 = 148. The loop places the items at 52, 100, 148,
		// -44 and 4.
		minX = step - commandCount / 2 * itemSpacing;
		maxX = step + (commandCount - 1 - commandCount / 2) * itemSpacing;
		for (int i = 0; i < commandCount; i++) {
			((BoxSprite) commandItems.elementAt(i)).setPosition(step, game.getInt(5002));
			step += itemSpacing;
			if (step > maxX) {
				step = minX;
			}
		}
		// Each colour is packed as 0xRRGGBB from three settings, one per channel.
		textColor = (game.getInt(5003) << 16) + (game.getInt(5004) << 8) + game.getInt(5005);
		backgroundColor = (game.getInt(5006) << 16) + (game.getInt(5007) << 8)
				+ game.getInt(5008);
		// selectedCommand must already index a non-null command.
		currentCommand = commands[selectedCommand];
	}

	void setItemFrame(int number, boolean on) {
		((BoxSprite) commandItems.elementAt(number)).setFrame(on ? 1 : 0);
	}

	boolean started = false;

	/**
	 * midY is the vertical centre of the item row, and r, a quarter of the smaller screen side, is
	 * the radius of the orbiting dots. The first call loads the menu background and creates the
	 * full-screen offscreen image. paintLoading shows that image in state 1, and runScores and
	 * runHelpScroll draw into its Graphics.
	 */
	public void runMenu() {
		int w = getWidth(); // screen width
		int h = getHeight(); // screen heigth
		int midX = getWidth() / 2; // center coord X
		int midY = game.getInt(5002) + ((BoxSprite) commandItems.elementAt(0)).getFrameHeight()
				/ 2; // center image Position Y
		int r = Math.min(w, h) / 4; // circle radius
		frameCounter = 0;
		if (menuBackground == null) {
			menuBackground = game.getImage(2);
			splashImage = Image.createImage(getWidth(), getHeight());
			offscreenGraphics = splashImage.getGraphics();
		}
		int i, pos;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		while (menuThread != null) {
			offscreenGraphics.drawImage(menuBackground, 0, 0, ANCHOR_TOP_LEFT);
			// Only the background is drawn until the first key press sets started in handleKeys.
			if (started) {
				if (slideState != 0) {
					int dir = -1; // default: swipe left
					if (slideState == 5) {
						dir = 1; // swipe right
					}
					// st counts 20 ms steps since the key press, so the slide lasts 200 ms.
					// Example: spacing 48 and st 5 move each item 48*5/10 = 24 px from startX.
					// After that, items beyond minX or maxX wrap to the other end, the rest snap
					// to a full step, and slideState returns to 0 to allow the next move.
					int st = (int) ((System.currentTimeMillis() - lastKeyTime) / 20);
					if (st <= 10) {
						for (i = 0; i < commandCount; i++) {
							BoxSprite cs = (BoxSprite) commandItems.elementAt(i);
							cs.setPosition(startX[i] + dir * itemSpacing * st / 10, cs.getY());
						}
					} else {
						for (i = 0; i < commandCount; i++) {
							BoxSprite cs = (BoxSprite) commandItems.elementAt(i);
							if (cs.getX() < minX) {
								cs.setPosition(maxX, cs.getY());
							} else if (cs.getX() > maxX) {
								cs.setPosition(minX, cs.getY());
							} else {
								cs.setPosition(startX[i] + dir * itemSpacing, cs.getY());
							}
						}
						slideState = 0;
					}
				}
				paintLayer(menuLayer, offscreenGraphics, 0, 0);
				// The phase advances 4 of 256 table steps per frame. Two trails of five dots sit
				// half a turn (128) apart, each dot 10 steps behind the one before. x reads the
				// table a quarter turn (64) ahead of y, which traces a circle of radius r. Dot i
				// has size 2+i and grey level 127+32i, so i = 4 is 255.
				pos = (int) ((frameCounter * 4) % 256);
				int thisPos = pos; // keep in memory
				for (int j = 0; j < 2; j++) {
					for (i = 0; i < 5; i++) {
						offscreenGraphics
								.setColor((127 + (i * 32) << 16) + ((127 + (i * 32)) << 8)
										+ (127 + (i * 32)));
						int childPos = (pos + 64) % 256;
						offscreenGraphics.fillArc(midX + sineTable[childPos] * r / 127 - 1 - i / 2, midY
								+ sineTable[pos] * r / 127 - 1 - i / 2, 2 + i, 2 + i, 0, 360);
						pos = (pos + 10) % 256;
					}
					pos = (thisPos + 128) % 256;
				}
				// draw selected entry in lower area
				int textY = getHeight() - font.getHeight() - 1;
				offscreenGraphics.setFont(font);
				String selectedLabel = commands[selectedCommand].getLabel();
				offscreenGraphics.setColor(backgroundColor);
				offscreenGraphics.fillRect(0, textY - 1, getWidth(), font.getHeight());
				offscreenGraphics.setColor(textColor);
				offscreenGraphics.drawString(selectedLabel, w / 2, textY, Graphics.HCENTER | Graphics.TOP);
			}
			repaint();
			frameCounter++;
			try {
				Thread.sleep(50); // update at 20 fps
			} catch (Exception ex) {
				System.out.println("menuRun: " + ex);
			}
		}
	}

	public void startTimerThread() {
		timerThread = new Thread(this);
		timerThread.start();
	}

	/**
	 * Builds entries as the title followed by number, name and score for each entry, or by the two
	 * halves of the no-records text. The list then scrolls inside a box inset 5 px left and right
	 * and 10 px top and bottom, at 10 frames per second. The 25 slots hold the title and at most 8
	 * entries of three strings.
	 */
	public void runScores() {

		int titleY;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int scrW = getWidth();
		int scrH = getHeight();
		int fontHeight = font.getHeight();
		int maxY = 10000;
		offscreenGraphics.setFont(font);
		// determine entries
		String[] entries = new String[25];
		int entryArrayPos = 0;
		entries[entryArrayPos++] = game.getText(1);
		if (game.entryCount == 0) {
			String noRecord = game.getText(29); // shown when there are no entries
			// Splits at the first space at or after the middle. Example: "No scores yet" (13
			// chars) searches from index 5, finds the space at 9, and gives "No scores" and "yet".
			int pos = noRecord.indexOf(' ', noRecord.length() / 2 - 1);
			if (pos != -1) {
				entries[entryArrayPos++] = noRecord.substring(0, pos);
				entries[entryArrayPos++] = noRecord.substring(pos + 1);
			} else {
				entries[entryArrayPos++] = noRecord;
				entries[entryArrayPos++] = "";
			}
		} else {
			int i;
			for (i = 0; i < game.entryCount; i++) {
				entries[entryArrayPos++] = "" + (i + 1); // number
				// Names longer than 12 characters are cut to 10 plus "..".
				if (game.entryNames[i].length() > 12) {
					entries[entryArrayPos++] = game.entryNames[i].substring(0, 10) + ".."; // player name
				} else {
					entries[entryArrayPos++] = game.entryNames[i]; // player name
				}
				entries[entryArrayPos++] = "" + game.entryScores[i]; // score
			}
		}
		int i, j;
		frameCounter = 0;
		int start = 0;
		int rectLeft = 5;
		int rectTop = 10;
		int rectWidth = scrW - (rectLeft * 2);
		int rectHeight = scrH - (rectTop * 2);
		while (timerThread != null) {
			// clear the offscreen Buffer
			offscreenGraphics.setColor(backgroundColor);
			offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());

			// set clip area
			offscreenGraphics.setClip(rectLeft, rectTop, rectWidth, rectHeight);
			offscreenGraphics.setColor(textColor);

			i = 0; // start writing at top
			// Scrolling starts after 50 frames (5 s) and only when entries exist. It moves one
			// pixel per frame. Once start passes maxY plus the screen height and top inset, it
			// restarts at -rectHeight so the list re-enters from below the box.
			if (game.entryCount > 0 && frameCounter > 50) {
				if (start < maxY + scrH + rectTop) {
					start++;
				} else {
					start = -rectHeight;
				}
			}
			titleY = rectTop + fontHeight - start; // calculate vertical
			offscreenGraphics
					.drawString(entries[i++], getWidth() / 2, titleY, Graphics.BASELINE | Graphics.HCENTER);
			// draw one entry from the array
			int rowY = titleY + fontHeight;
			if (game.entryCount != 0) {
				// Each entry takes two text lines: the number right-aligned at x 15 and the name
				// left-aligned at x 25, then the score right-aligned at the box's right edge on
				// the next line.
				for (j = 0; j < game.entryCount; j++) {
					offscreenGraphics.setColor(textColor);
					offscreenGraphics.drawString(entries[i++], rectLeft + 10, rowY, Graphics.BASELINE
							| Graphics.RIGHT);
					offscreenGraphics.drawString(entries[i++], rectLeft + 20, rowY, Graphics.BASELINE
							| Graphics.LEFT);
					int addY = rowY + fontHeight;
					offscreenGraphics.drawString(entries[i++], rectLeft + rectWidth, addY, Graphics.BASELINE
							| Graphics.RIGHT);
					rowY = addY + fontHeight;
				}
			} else {
				offscreenGraphics.drawString(entries[i++], scrW / 2, rowY, Graphics.BASELINE
						| Graphics.HCENTER);
				rowY = rowY + fontHeight;
				offscreenGraphics.drawString(entries[i++], scrW / 2, rowY, Graphics.BASELINE
						| Graphics.HCENTER);
			}
			// maxY keeps the smallest bottom row position seen; the restart test above uses it.
			if (rowY < maxY) {
				maxY = rowY;
			}
			// The full-screen clip is restored so later drawing into the shared buffer is not cut
			// off.
			offscreenGraphics.setClip(0, 0, scrW, scrH);
			repaint();
			frameCounter++;
			try {

				Thread.sleep(100); // update at 10 fps
			} catch (Exception ex) {
			}
		}
	}

	Vector helpLines;
	String helpText;
	String remainingText;
	String lineText;
	String helpTitle;
	Graphics offscreenGraphics = null;
	Thread helpThread = null;
	int scrollDirection = 0;
	int scrollOffset = 0;
	int spareIndex;
	/**
	 * Computed once when the object is built, from the canvas size at that moment.
	 */
	int textWidth = getWidth() - TEXT_MARGIN;
	int viewHeight = getHeight() - 26;
	int lineHeight;
	int lineWidth;
	int lineEnd;
	int lineY = 2;
	int textPos;
	int linePos;
	int spaceOffset;
	int maxScroll = 0;
	Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Image menuBackground = null;

	/**
	 * Joins help text 200, the app name and the MIDlet-Version property, turns each backslash into
	 * a line break, and wraps the result into helpLines for textWidth. A segment that ends at a
	 * line break and fits (measured in bold) becomes one line. Otherwise whole words are taken
	 * while they fit in the plain font, and if even the first word is too wide the line is cut by
	 * characters. The help thread starts at the end.
	 */
	public void setupHelp() {
		// create linebreaks depending on displaywidth and char width
		helpLines = new Vector();

		helpText = game.getText(200) + game.appName
				+ game.getAppProperty("MIDlet-Version");
		helpTitle = game.getText(2);

		lineHeight = plainFont.getHeight();
		helpText = helpText.replace('\\', '\n');

		textPos = 0;
		while (textPos < helpText.length()) {
			lineWidth = 0;
			remainingText = helpText.substring(textPos);
			// check if there is a string up to a line break (\n)  which fits into width
			linePos = remainingText.indexOf('\n');
			if (linePos == -1 || (lineWidth = boldFont.stringWidth(remainingText.substring(0, linePos))) >= textWidth) {
				// search line break character (space)
				linePos = remainingText.indexOf(' ');
				if (linePos == -1 || plainFont.stringWidth(remainingText.substring(0, linePos)) >= textWidth) {
					// no space found which fits -> no break character in string -> break at char positon
					lineEnd = 0;
					// Grows the cut one character at a time until the text reaches textWidth, then
					// steps back one so the line stays narrower than textWidth.
					do {
						lineEnd++;
					} while (lineEnd < remainingText.length()
							&& plainFont.stringWidth(remainingText.substring(0, lineEnd)) < textWidth);
					if (plainFont.stringWidth(remainingText.substring(0, lineEnd)) >= textWidth) {
						lineEnd--;
					}
				} else {
					// lineEnd trails linePos by one word. When the text up to linePos no longer
					// fits, the line ends at the previous cut. Running out of spaces moves linePos
					// to the end of the text.
					do {
						lineEnd = linePos;
						if (linePos < remainingText.length()
								&& (spaceOffset = remainingText.substring(linePos).indexOf(' ')) != -1) {
							linePos += spaceOffset + 1;
						} else {
							linePos = remainingText.length();
						}
					} while (lineEnd < remainingText.length()
							&& plainFont.stringWidth(remainingText.substring(0, linePos)) < textWidth);
				}
				lineText = remainingText.substring(0, lineEnd);
			} else {
				// The line excludes the break character, and the extra increment skips it so the
				// next line starts after it.
				lineEnd = linePos;
				lineText = remainingText.substring(0, lineEnd);
				lineEnd++;
			}
			helpLines.addElement(lineText);
			textPos += lineEnd;
		}
		// maxScroll counts one extra line so the last line can scroll fully into view. It is
		// negative when all the text fits, and the scroll clamp then holds the offset at 0.
		maxScroll = ((helpLines.size() + 1) * lineHeight) - viewHeight;
		helpThread = new Thread(this);
		helpThread.start();
	}

	/**
	 * Redraws every 50 ms. scrollDirection holds the UP or DOWN game action constant set in
	 * handleKeys, and any key release clears it, so text scrolls 8 px per frame only while a key
	 * is held. The offset is clamped to 0..maxScroll.
	 */
	public void runHelpScroll() {
		while (helpThread == Thread.currentThread()) {
			offscreenGraphics.setColor(backgroundColor);
			offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());

			// scroll if direction != 0
			if (scrollDirection == UP) {
				scrollOffset = Math.max(0, scrollOffset - 8);
			} else if (scrollDirection == DOWN) {
				scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + 8));
			}

			offscreenGraphics.setColor(textColor);
			offscreenGraphics.setFont(boldFont);
			offscreenGraphics.setClip(0, 0, getWidth(), getHeight());
			// The title bar is inverted: a textColor bar with the title drawn in backgroundColor.
			offscreenGraphics.fillRect(0, 0, getWidth(), boldFont.getHeight() + 1);

			offscreenGraphics.setColor(backgroundColor);
			offscreenGraphics.drawString(helpTitle, 2, 2, Graphics.LEFT | Graphics.TOP);

			// print scrollbar
			offscreenGraphics.setColor(textColor);
			offscreenGraphics.drawRect(getWidth() - 6, 16, 4, viewHeight);
			// A 16 px thumb moves over viewHeight - 16 px. Math.max keeps the divisor at least 1
			// when all text fits. Example: viewHeight 134, maxScroll 200 and offset 100 put the
			// thumb at 16 + 100*118/200 = 75.
			offscreenGraphics.fillRect(getWidth() - 6, 16 + (scrollOffset * (viewHeight - 16))
					/ Math.max(1, maxScroll), 4, 16);

			offscreenGraphics.setClip(2, 16, textWidth, viewHeight);

			lineY = 16;
			// The first line drawn is scrollOffset / lineHeight, and drawing always starts at y
			// 16, so the text moves in whole-line steps.
			linePos = scrollOffset / lineHeight;
			offscreenGraphics.setFont(plainFont);
			try {
				while (lineY < 16 + viewHeight && linePos < helpLines.size()) {
					offscreenGraphics.drawString((String) helpLines.elementAt(linePos), 2, lineY,
							Graphics.LEFT | Graphics.TOP);
					linePos++;
					lineY += lineHeight;
				}
				offscreenGraphics.setClip(0, 0, getWidth(), getHeight());
				repaint();
			} catch (Exception e) {
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

	int selectedCommand = 0;
	Font font;
	Vector commandItems;
	int[] startX;
	int itemSpacing;
	int commandCount;
	int minX, maxX;
	int menuLayer;
	int textColor = 0, backgroundColor = 0;

	/**
	 * Paints synchronously, so the bar updates while initGame blocks the calling thread.
	 */
	public void setProgress(int p) {
		loadProgress = p;
		repaint();
		serviceRepaints();
	}

	/**
	 * In state 1 the menu buffer is drawn with a progress bar covering loadProgress percent of the
	 * width. Example: 128 px at 41 gives 52 px. In states 0, 3 and 4 the image is centred on
	 * black.
	 */
	public void paintLoading(Graphics g) {
		int gameState = game.gameState;
		g.setClip(0, 0, getWidth(), getHeight());
		if (gameState == 1 && splashImage != null) {
			// paint progressbar if we have a loading progress
			g.drawImage(splashImage, 0, 0, 0);
			int textY = getHeight() - font.getHeight() - 1;
			if (loadProgress > 0) {
				g.setColor(backgroundColor);
				g.fillRect(0, textY - 1, getWidth(), font.getHeight());
			}
			g.setColor(textColor);
			g.fillRect(0, textY - 1, getWidth() * loadProgress / 100, font.getHeight());
		} else if ((gameState == 3 || gameState == 4 || gameState == 0)
				&& splashImage != null) {
			// paint splashscreen image centered on black
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2,
					(getHeight() - splashImage.getHeight()) / 2, 0);
		}
	}

	/**
	 * The first key in state 1 only reveals the menu. Keys are ignored while a slide runs. In
	 * state 2, only the left soft key matters, returning to state 1. Moves step the selection
	 * round the ring, slideState 5 sliding right and 2 sliding left, or, in state 4, set the help
	 * scroll direction. Select keys run the current command, or close the scores or help screen.
	 */
	public void handleKeys(long keys) {
		if (!started && game.gameState == 1) {
			started = true;
			return;
		}
		if (slideState != 0) {
			return;
		}
		if ((keys & BIT_SOFT_LEFT) > 0 && game.gameState == 2) {
			game.setState(1);
			keyReleased(0);
			return;
		}
		if (game.gameState == 2) {
			return;
		}
		if ((keys & BIT_NUM4) > 0 || (keys & BIT_NUM2) > 0 || (keys & BIT_LEFT) > 0) {
			// previous entry
			if (game.gameState == 1) {
				slideState = 5;
				if (selectedCommand == 0) {
					selectedCommand = commandCount - 1;
				} else {
					selectedCommand--;
				}
			} else if (game.gameState == 4) {
				scrollDirection = UP;
			}
		} else if ((keys & BIT_NUM6) > 0 || (keys & BIT_NUM8) > 0 || (keys & BIT_RIGHT) > 0) {
			// next entry
			if (game.gameState == 1) {
				slideState = 2;
				if (selectedCommand == commandCount - 1) {
					selectedCommand = 0;
				} else {
					selectedCommand++;
				}
			} else if (game.gameState == 4) {
				scrollDirection = DOWN;
			}
			// Clearing keys after a "next" move keeps the same event from also selecting below.
			keys = 0;
		}
		// Records each item's x and the press time; runMenu animates from these.
		if (slideState > 0) {
			currentCommand = commands[selectedCommand];
			startX = new int[commandCount];
			lastKeyTime = System.currentTimeMillis();
			for (int i = 0; i < commandCount; i++) {
				startX[i] = ((BoxSprite) commandItems.elementAt(i)).getX();
			}
		}
		if ((keys & BIT_NUM5) <= 0 && (keys & BIT_FIRE) <= 0 && (keys & BIT_SOFT_LEFT) <= 0
				&& (keys & BIT_SOFT_RIGHT) <= 0) {
			return;
		}
		// Commands run only while no score or help thread is set and introThread is null.
		// Otherwise select returns to state 1. keyReleased(0) then clears the mask so the key does
		// not act again.
		if (timerThread == null && helpThread == null) {
			if (introThread == null) {
				game.commandAction(currentCommand, this);
				keyReleased(0);
			}
		} else {
			game.setState(1);
			keyReleased(0);
		}
	}

	public void clearScroll(long keys) {
		scrollDirection = 0;
	}

	/**
	 * GameCanvas(false) keeps keyPressed and keyReleased callbacks enabled. The eight GameObject
	 * buckets are created here, and paintScreen draws buckets 0 to 6.
	 */
	public MainCanvas(GameApp game) {
		super(false);
		attachGame(game);
		this.app = game;
		GameObject.buckets[0] = new Vector();
		GameObject.buckets[1] = new Vector();
		GameObject.buckets[2] = new Vector();
		GameObject.buckets[3] = new Vector();
		GameObject.buckets[4] = new Vector();
		GameObject.buckets[5] = new Vector();
		GameObject.buckets[6] = new Vector();
		GameObject.buckets[7] = new Vector();
	}

	public void playSoundIfEnabled(int id) {
		if (game.soundEnabled) {
			playSound(id);
		}
	}

	int totalScore;

	public int getTotalScore() {
		return totalScore;
	}

	boolean smallScreen;
	/**
	 * Tile size in world pixels. Small screens draw the maps with halfTileWidth and halfTileHeight
	 * instead.
	 */
	int tileWidth = 32, tileHeight = 32;
	int halfTileWidth = tileWidth / 2;
	int halfTileHeight = tileWidth / 2;
	/**
	 * Camera and player positions are 8.8 fixed point (pixels << 8), and velocities are those
	 * units per second.
	 */
	int cameraX;
	int cameraY;
	int scrollX;
	int scrollY;
	int[] levelData;
	TileMap tileMap;
	TileMap tileMapOverlay;
	int nextSpawnIndex;
	int[] spawnTable;
	GameApp app;
	int levelWidth;
	int levelHeight;
	int playerScreenX;
	int playerScreenY;
	/**
	 * Kept between 0 and 8000 by the physics step; a higher heat shrinks the drift offset.
	 */
	int heat;
	int offsetX;
	int offsetY;
	int velocityX;
	int velocityY;
	int elapsedMillis;
	int pendingCoins;
	int tickCounter;
	int stepTimer;
	int lastTimeSnapshot;
	int lastRefreshTime;
	/**
	 * Minimum milliseconds between shots. burstDuration is the refill time, 2000 ms, shown as four
	 * 500 ms quarters.
	 */
	int BURST_MS = 500;
	int burstDuration = BURST_MS * 4;
	int animTimer;
	int prevTargetX;
	int prevTargetY;
	int targetX;
	int targetY;
	int visibleRows = STOCK_ROWS;
	/**
	 * Shots left, at most visibleRows, or -1 while a refill runs.
	 */
	int stockCount;
	boolean statusDirty;
	boolean timerDirty;
	boolean mapDirty;
	byte[] overlayData;
	byte[] tileData;
	Image currentTileImage;
	Image fontSheet;
	int cellWidth = 4;
	int cellHeight = 5;
	int bonusMult = 0;
	Image backdropImage;
	String labelText;
	String scorePrefix;
	String[] wrappedLines;
	int lineCount;
	int visibleLineCount;
	int scrollLine;
	int currentLevel;
	int bestLevel;
	int scale = 1;
	int loadStep = 0;
	Image blockRowImage;
	Graphics currentGraphics;
	Graphics backGraphics;
	Graphics blockGraphics;
	Image bottomBar;
	Graphics bottomGraphics;
	Image topBar;
	Graphics topGraphics;
	Image blockImage;
	String menuText;
	Image timerImage;
	Graphics timerGraphics;
	Image backBuffer;
	Image[] spriteImages;
	int screenState;
	int levelScore;
	int difficulty; // 0: simple, 1: average, 2: hard
	int walkPhase;
	byte[] rawData;
	/**
	 * Advance widths of the 44 font glyphs, for characters '0' (48) through '[' (91).
	 */
	byte[] charWidths = new byte[44];
	int menuCursor;
	static final int PLAYING = 0;
	static final int HELP = 1;
	static final int WON = 2;
	static final int LOST = 3;
	static final int MAIN_MENU = 4;
	static final int DIFFICULTY_MENU = 5;
	static final int LEVEL_MENU = 6;
	boolean loading = false;
	long prevKeys;
	/**
	 * Starting with every bit set makes the first frame's pressedKeys empty, so keys held at start
	 * do not count as fresh presses.
	 */
	long lastKeys = ~0L; // all bits set initially
	long pressedKeys;

	/**
	 * Loads HUD images, the font sheet and saved progress, then preloads sprite images while
	 * raising the progress bar: 1 + 5 + 5 + 25*2 + 21*2 = 99. It ends by setting the bar back to
	 * 0.
	 */
	public void initGame() {
		int progress = 1;
		setProgress(progress);
		try {
			Thread.sleep(10);
		} catch (Exception ex) {
		}
		setProgress(progress);
		System.gc();
		smallScreen = app.getInt(11) != 0;
		noOverlay = app.getInt(12) != 0;
		if (!noOverlay) {
			backdropImage = app.getImage(17);
		}
		blockImage = app.getImage(21);
		fontSheet = app.getImage(22);
		// The font sheet holds 22 glyph columns in 2 rows. Example: an 88×10 sheet gives 4×5
		// cells.
		cellWidth = fontSheet.getWidth() / 22;
		cellHeight = fontSheet.getHeight() / 2;
		// Small screens draw glyphs one pixel narrower, with M and W one wider than a cell and N
		// and Q a full cell, which matches the advances drawText uses. The extra row of cellHeight
		// spaces the lines.
		if (smallScreen) {
			cellHeight++;
			for (int i = 0; i < 44; i++) {
				char ch = (char) (i + 48);
				charWidths[i] = (byte) (cellWidth - 1);
				if (ch == 'M' || ch == 'W') {
					charWidths[i] += 2;
				}
				if (ch == 'Q' || ch == 'N') {
					charWidths[i]++;
				}
			}
		} else {
			for (int i = 0; i < 44; i++) {
				charWidths[i] = (byte) cellWidth;
			}
		}
		labelText = getLocalizedText(204);
		scorePrefix = getLocalizedText(203);
		menuText = getLocalizedText(212);
		if (!noOverlay) {
			// Offscreen HUD strips are only needed when the overlay image is drawn over the map.
			timerImage = Image.createImage(cellWidth * 5 + (smallScreen ? -2 : 0), cellHeight);
			if (smallScreen) {
				topBar = Image.createImage(cellWidth * 5, cellHeight * 1);
			} else {
				topBar = Image.createImage(cellWidth * menuText.length(), cellHeight * 2);
			}
			timerGraphics = timerImage.getGraphics();
			topGraphics = topBar.getGraphics();
			if (smallScreen) {
				bottomBar = Image.createImage(cellWidth * 4, cellHeight);
			} else {
				bottomBar = Image.createImage(cellWidth * (labelText.length() + 4), cellHeight);
			}
			bottomGraphics = bottomBar.getGraphics();
			blockRowImage = Image.createImage(blockImage.getWidth(), blockImage.getHeight() * visibleRows);
			blockGraphics = blockRowImage.getGraphics();
		}
		if (!smallScreen) {
			backBuffer = Image.createImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
		}
		tileWidth *= scale;
		tileHeight *= scale;
		// Saved values must be decimal strings, since Integer.valueOf throws otherwise. With none
		// saved, bestLevel -1 sends the main menu straight to difficulty selection, score is 0 and
		// difficulty is 1.
		String level = app.readSetting("Level");
		if (level != null) {
			bestLevel = Integer.valueOf(level).intValue();
		} else {
			bestLevel = -1;
		}
		String score = app.readSetting("Score");
		if (score != null) {
			totalScore = Integer.valueOf(score).intValue();
		} else {
			totalScore = 0;
		}
		String diff = app.readSetting("Difficult");
		if (diff != null) {
			difficulty = Integer.valueOf(diff).intValue();
		} else {
			difficulty = 1;
		}
		// Indexed by resource id, for ids 0..118.
		spriteImages = new Image[119];
		if (!noOverlay) {
			spriteImages[18] = app.getImage(18);
			progress += 5;
			setProgress(progress);
			spriteImages[20] = app.getImage(20);
			progress += 5;
			setProgress(progress);
			if (smallScreen) {
				spriteImages[116] = app.getImage(116);
				spriteImages[118] = app.getImage(118);
			}
			for (int i = 65; i <= 89; i++) {
				spriteImages[i] = app.getImage(i);
				progress += 2;
				setProgress(progress);
			}
			for (int i = 95; i <= 115; i++) {
				spriteImages[i] = app.getImage(i);
				progress += 2;
				setProgress(progress);
			}
		}
		setProgress(0);
	}

	/**
	 * Plays the sound for the new state and applies its side effects. Entering PLAYING after
	 * bestLevel has reached the level count from setting 10 resets progress and saves it. The
	 * level menu cursor starts at bestLevel / 2. Choosing difficulty resets the score. HELP marks
	 * the backdrop for one redraw.
	 */
	void changeState(int ns) {
		stopSounds();
		if (ns == HELP) {
			startSound(0x85, true);
		}
		if (ns == WON) {
			playSoundIfEnabled(0x86);
		}
		if (ns == LOST) {
			playSoundIfEnabled(0x87);
		}
		if (ns == PLAYING) {
			stopSounds();
		}
		if (ns == PLAYING) {
			int num = app.getInt(10);
			if (bestLevel >= num) {
				bestLevel = -1;
				currentLevel = 0;
				app.writeSetting("Level", "" + bestLevel, true);
				app.writeSetting("Score", "" + totalScore, true);
				app.writeSetting("Difficult", "" + difficulty, true);
				app.saveSettings();
			}
		}
		if (ns == LEVEL_MENU) {
			menuCursor = bestLevel / 2;
		}
		if (ns == DIFFICULTY_MENU) {
			menuCursor = 1; // medium level
			totalScore = 0;
		}
		if (ns == HELP) {
			mapDirty = true;
		}
		// Runs only on the first entry into WON, so repeated calls do not add the bonus twice. The
		// bonus is the seconds left (time limit minus elapsed) times (difficulty+1)/2. Example: a
		// 120 s limit, 45 s used and difficulty 2 give 75*3/2 = 112. The total grows only when a
		// new best level is reached.
		if (screenState != WON && ns == WON) {
			levelScore += (spawnTable[spawnTable.length - 1] - elapsedMillis / 1000) * (difficulty + 1)
					/ 2;
			timerDirty = true;
			currentLevel++;
			if (currentLevel > bestLevel) {
				bestLevel = currentLevel;
				totalScore += levelScore;
			}
			app.writeSetting("Level", "" + bestLevel, true);
			app.writeSetting("Score", "" + totalScore, true);
			app.writeSetting("Difficult", "" + difficulty, true);
		}
		screenState = ns;
	}

	/**
	 * Field 0 of each 8-int level record is an image id. Some ids are rewritten to the ids whose
	 * images they share, so later lookups use one image. Unused images are dropped and garbage
	 * collected before missing ones load, which keeps peak memory lower. Every id must be below
	 * spriteImages.length.
	 */
	void reloadSprites() {
		boolean[] usedImages = new boolean[spriteImages.length];
		for (int i = 0; i < levelData.length / 8; i++) {
			int imageId = levelData[i * 8 + 0];
			if (imageId == 0x53) {
				imageId = 0x50;
			}
			if (imageId == 0x54) {
				imageId = 0x51;
			}
			if (imageId == 0x57) {
				imageId = 0x52;
			}
			if (imageId == 0x55) {
				imageId = 0x42;
			}
			if (imageId == 0x56) {
				imageId = 0x43;
			}
			levelData[i * 8 + 0] = imageId;
			usedImages[imageId] = true;
		}
		// Small screens also need each tile image's overlay partner, 0x62 (98) ids higher, the
		// same offset loadLevel uses for the overlay map.
		if (smallScreen) {
			if (usedImages[0x12]) {
				usedImages[0x74] = true;
			}
			if (usedImages[0x14]) {
				usedImages[0x76] = true;
			}
		}
		for (int i = 0; i < usedImages.length; i++) {
			if (usedImages[i] == false && spriteImages[i] != null) {
				spriteImages[i] = null;
			}
		}
		System.gc();
		for (int i = 0; i < usedImages.length; i++) {
			if (usedImages[i] && spriteImages[i] == null) {
				spriteImages[i] = app.getImage(i);
			}
		}
	}

	/**
	 * Drops the old level and collects garbage before parsing. loading makes paintScreen skip
	 * frames meanwhile. Layout: width byte, height byte, width*height tile bytes, then a
	 * little-endian 32-bit object count with 8 ints per object, and a spawn count with 4 ints per
	 * spawn (type, x, y, second). Width and height are signed bytes, so at most 127.
	 */
	void loadLevel(int level) {
		loading = true;
		wrappedLines = null;
		tileMap = null;
		tileMapOverlay = null;
		levelData = null;
		spawnTable = null;
		tileData = null;
		overlayData = null;
		GameObject.clearAll();
		System.gc();
		changeState(HELP);
		cameraX = getWidth() / 2 << 8;
		cameraY = getHeight() / 2 << 8;
		levelScore = 0;
		pendingCoins = 0;
		tickCounter = 0;
		stepTimer = 0;
		elapsedMillis = 0;
		lastTimeSnapshot = -1000;
		lastRefreshTime = 0;
		statusDirty = true;
		timerDirty = true;
		stockCount = visibleRows;
		heat = 0;
		velocityX = 0;
		velocityY = 0;
		byte[] data = GameApp.loadBytes(32 + level);
		if (data == null) {
			data = GameApp.readResource(this, "/_" + Integer.toHexString(32 + level) + ".raw");
		}
		int idx = 0;
		levelWidth = data[idx++];
		levelHeight = data[idx++];
		// Example: a value of 40 puts 8 in the overlay map and 0 in the base map. 32 or less stays
		// in the base map.
		if (smallScreen) {
			// values above 32 belong to the overlay map
			tileData = new byte[levelWidth * levelHeight];
			overlayData = new byte[levelWidth * levelHeight];
			for (int y = 0; y < levelHeight; y++) {
				for (int x = 0; x < levelWidth; x++) {
					byte value = data[idx++];
					if (value < 33) {
						tileData[y * levelWidth + x] = value;
						overlayData[y * levelWidth + x] = 0;
					} else {
						tileData[y * levelWidth + x] = 0;
						overlayData[y * levelWidth + x] = (byte) (value - 32);
					}
				}
			}
		} else {
			tileData = new byte[levelWidth * levelHeight];
			for (int y = 0; y < levelHeight; y++) {
				for (int x = 0; x < levelWidth; x++) {
					tileData[y * levelWidth + x] = data[idx++];
				}
			}
		}
		// The camera starts at the level centre in 8.8 units. Example: 20 tiles of 32 px give
		// 20*32*256/2 = 81920, which is 320 px.
		cameraX = levelWidth * tileWidth * 256 / 2;
		cameraY = levelHeight * tileHeight * 256 / 2;
		// counts and records are little-endian 32-bit values
		int objectCount = (0xff & data[idx++]) + ((0xff & data[idx++]) << 8) + ((0xff & data[idx++]) << 16)
				+ ((0xff & data[idx++]) << 24);
		levelData = new int[8 * objectCount];
		for (int i = 0; i < objectCount; i++) {
			for (int j = 0; j < 8; j++) {
				// Example: bytes 0x10, 0x27, 0x00, 0x00 decode to 0x2710 = 10000.
				levelData[i * 8 + j] = (0xff & data[idx + 0]) + ((0xff & data[idx + 1]) << 8)
						+ ((0xff & data[idx + 2]) << 16) + ((0xff & data[idx + 3]) << 24);
				idx += 4;
			}
		}
		nextSpawnIndex = 0;
		int spawnCount = (0xff & data[idx++]) + ((0xff & data[idx++]) << 8) + ((0xff & data[idx++]) << 16)
				+ ((0xff & data[idx++]) << 24);
		spawnTable = new int[spawnCount * 4];
		for (int i = 0; i < spawnCount; i++) {
			for (int j = 0; j < 4; j++) {
				spawnTable[i * 4 + j] = (0xff & data[idx++]) + ((0xff & data[idx++]) << 8)
						+ ((0xff & data[idx++]) << 16) + ((0xff & data[idx++]) << 24);
			}
		}
		if (noOverlay) {
			reloadSprites();
		}
		// The tile image id is field 0 of the second object record; on small screens the overlay
		// map uses the image 98 ids above it.
		currentTileImage = spriteImages[levelData[8]];
		if (smallScreen) {
			tileMap = new TileMap(levelWidth, levelHeight, currentTileImage, halfTileWidth, halfTileHeight,
					tileData, getWidth(), getHeight());
			tileMapOverlay = new TileMap(levelWidth, levelHeight, spriteImages[levelData[8] + 98],
					halfTileWidth, halfTileHeight, overlayData, getWidth(), getHeight());
		} else {
			tileMap = new TileMap(levelWidth, levelHeight, currentTileImage, tileWidth, tileHeight, tileData,
					getWidth(), getHeight());
		}
		System.gc();
		loading = false;
	}

	public void showMainMenu() {
		changeState(MAIN_MENU);
	}

	public void startMenuThreadAlias() {
		startGameThread();
	}

	public void stop2() {
		stopThreads();
	}

	boolean noOverlay;

	/**
	 * Fires only with stock left and at least BURST_MS since the last shot or refill start. It
	 * spawns a type 0 object at the point, then tries buckets 5 down to 0 and stops at the first
	 * one for which collideAt returns true.
	 */
	void fireAt(int cx, int cy) {
		if (stockCount > 0 && lastRefreshTime + BURST_MS <= elapsedMillis) {
			playSoundIfEnabled(0x80);
			stockCount--;
			statusDirty = true;
			lastRefreshTime = elapsedMillis;
			new GameObject(this, cx, cy, 0);
			for (int i = 5; i >= 0; i--) {
				if (GameObject.collideAt(this, i, cx, cy)) {
					return;
				}
			}
		}
	}

	/**
	 * Caps elapsed at 300 ms so a stall cannot make one huge step. Menu screens move on fresh
	 * presses of 2, 8 and 5, which joystick input also maps to when altControls is false. Play
	 * screens scroll the camera, add drift, clamp to the level, spawn due objects and run the
	 * fixed-step physics.
	 */
	public void updateGame(long elapsed) {
		int digit;
		if (elapsed > 300) {
			elapsed = 300;
		}
		prevKeys = lastKeys;
		lastKeys = getKeyState();
		// Bits set in this frame but not in the last one: fresh presses only.
		pressedKeys = lastKeys & ~prevKeys;
		if (screenState == LEVEL_MENU) {
			if ((pressedKeys & BIT_NUM8) != 0) {
				if (++menuCursor > bestLevel) {
					menuCursor = bestLevel;
				}
			}
			if ((pressedKeys & BIT_NUM2) != 0) {
				if (--menuCursor < 0) {
					menuCursor = 0;
				}
			}
			if ((pressedKeys & BIT_NUM5) != 0) {
				currentLevel = menuCursor;
				loadLevel(currentLevel);
			}
		} else if (screenState == MAIN_MENU) {
			if ((pressedKeys & BIT_NUM8) != 0) {
				if (++menuCursor > 2) {
					menuCursor = 2;
				}
			}
			if ((pressedKeys & BIT_NUM2) != 0) {
				if (--menuCursor < 0) {
					menuCursor = 0;
				}
			}
			// With no saved level, the main menu is skipped for difficulty selection.
			if (bestLevel == -1) {
				changeState(DIFFICULTY_MENU);
			}
			if ((pressedKeys & BIT_NUM5) != 0) {
				if (menuCursor == 0) {
					currentLevel = bestLevel;
					loadLevel(currentLevel);
				}
				if (menuCursor == 1) {
					currentLevel = 0;
					bestLevel = 0;
					totalScore = 0;
					changeState(DIFFICULTY_MENU);
				}
				if (menuCursor == 2) {
					changeState(LEVEL_MENU);
				}
			}
		} else if (screenState == DIFFICULTY_MENU) {
			if ((pressedKeys & BIT_NUM8) != 0) {
				if (++menuCursor > 2) {
					menuCursor = 2;
				}
			}
			if ((pressedKeys & BIT_NUM2) != 0) {
				if (--menuCursor < 0) {
					menuCursor = 0;
				}
			}
			if ((pressedKeys & BIT_NUM5) != 0) {
				difficulty = menuCursor;
				loadLevel(currentLevel);
			}
		} else if (screenState == HELP) {
			if ((pressedKeys & BIT_NUM5) != 0) {
				changeState(PLAYING);
			}
			if ((lastKeys & BIT_NUM8) != 0) {
				if (scrollLine < lineCount - visibleLineCount) {
					scrollLine++;
				}
			}
			if ((lastKeys & BIT_NUM2) != 0) {
				if (scrollLine > 0) {
					scrollLine--;
				}
			}
		} else if (screenState == PLAYING || screenState == WON || screenState == LOST) {
			stepTimer += elapsed;
			animTimer += elapsed;
			// Spawn records must be sorted by time, because the loop stops at the first one not
			// yet due.
			for (int i = nextSpawnIndex; i < spawnTable.length / 4; i++) {
				if (spawnTable[i * 4 + 3] * 1000 <= elapsedMillis) {
					new GameObject(this, spawnTable[i * 4 + 1], spawnTable[i * 4 + 2], spawnTable[i * 4
							+ 0]);
					nextSpawnIndex++;
				} else {
					break;
				}
			}
			// Acceleration follows walkPhase, which counts the ms keys are held and wraps to 0
			// after 750. Releasing every key resets it to 100. Example: walkPhase 375 gives acc
			// 64000, and a 20 ms frame changes the velocity by 1280.
			int acc = 128000 * walkPhase / 750;
			if (lastKeys != 0) {
				walkPhase += elapsed;
			} else {
				walkPhase = 100;
			}
			if (walkPhase > 750) {
				walkPhase = 0;
			}
			// The number pad steers in eight directions: 1, 4 and 7 push left; 3, 6 and 9 push
			// right; 1, 2 and 3 push up; 7, 8 and 9 push down.
			if ((lastKeys & BIT_NUM1) != 0 || (lastKeys & BIT_NUM7) != 0
					|| (lastKeys & BIT_NUM4) != 0) {
				velocityX -= acc * elapsed / 1000;
			}
			if ((lastKeys & BIT_NUM3) != 0 || (lastKeys & BIT_NUM9) != 0
					|| (lastKeys & BIT_NUM6) != 0) {
				velocityX += acc * elapsed / 1000;
			}
			if ((lastKeys & BIT_NUM1) != 0 || (lastKeys & BIT_NUM3) != 0
					|| (lastKeys & BIT_NUM2) != 0) {
				velocityY -= acc * elapsed / 1000;
			}
			if ((lastKeys & BIT_NUM7) != 0 || (lastKeys & BIT_NUM9) != 0
					|| (lastKeys & BIT_NUM8) != 0) {
				velocityY += acc * elapsed / 1000;
			}
			// Only PLAYING advances the level clock, objects and shooting. WON and LOST freeze
			// time but still move the camera.
			if (screenState == PLAYING) {
				lastTimeSnapshot = elapsedMillis;
				elapsedMillis += elapsed;
				GameObject.updateAll(this);
				if ((pressedKeys & BIT_NUM5) != 0) {
					fireAt(playerScreenX >> 8, playerScreenY >> 8);
				}
				// Reloading is blocked with full stock or while a refill already runs.
				if (((pressedKeys & BIT_NUM0) != 0 || (pressedKeys & BIT_SOFT_RIGHT) != 0)
						&& stockCount != visibleRows && stockCount != -1) {
					playSoundIfEnabled(0x82);
					lastRefreshTime = elapsedMillis;
					stockCount = -1;
					statusDirty = true;
				}
			} else if (screenState == LOST) {
				if ((pressedKeys & BIT_NUM5) != 0) {
					loadLevel(currentLevel);
				}
			} else if (screenState == WON) {
				if ((pressedKeys & BIT_NUM5) != 0) {
					loadLevel(currentLevel);
				}
			}
			cameraX += velocityX * elapsed / 1000;
			cameraY += velocityY * elapsed / 1000;
			// Drift moves from the previous to the current target over 1000 ms of animTimer and is
			// scaled by (10000 - heat)/5000, which ranges from ×2 at heat 0 to ×0.4 at heat 8000.
			// Example: from 0 to 1000 at animTimer 500 and heat 5000 gives 500.
			offsetX = (prevTargetX + (targetX - prevTargetX) * animTimer / 1000) * (10000 - heat)
					/ 5000;
			offsetY = (prevTargetY + (targetY - prevTargetY) * animTimer / 1000) * (10000 - heat)
					/ 5000;

			// On small screens the map is drawn at half the tile size, so the screen spans twice
			// as many world units; the camera limits and the scroll, which puts the aim point at the
			// centre of the screen, use this divisor.
			digit = (smallScreen ? 1 : 2);
			// Keeps the camera at least half a screen (in map units) plus one tile from each level
			// edge. Example: a 176 px wide screen with digit 2 gives (88 + 32) << 8.
			int lx = (getWidth() / digit) + tileWidth << 8;
			int ly = (getHeight() / digit) + tileHeight << 8;
			int h = levelWidth * tileWidth - (getWidth() / digit) - tileWidth << 8;
			int k = levelHeight * tileHeight - (getHeight() / digit) - tileHeight << 8;
			if (cameraX < lx) {
				cameraX = lx;
			}
			if (cameraY < ly) {
				cameraY = ly;
			}
			if (cameraX > h) {
				cameraX = h;
			}
			if (cameraY > k) {
				cameraY = k;
			}

			playerScreenX = cameraX + offsetX;
			playerScreenY = cameraY + offsetY;
			scrollX = (playerScreenX >> 8) - getWidth() / digit;
			scrollY = (playerScreenY >> 8) - getHeight() / digit;
			// Passes the larger of 1 plus the pixels moved this frame on the faster axis and 1 +
			// elapsed/6. Example: velocity 25600 over 30 ms moves 3 px, giving 4, against 1 + 5 =
			// 6, so 6 is passed.
			GameObject.advanceClock((int) Math.max(1 + Math.max(Math.abs(velocityX * elapsed / 1000 >> 8),
					Math.abs(velocityY * elapsed / 1000 >> 8)), 1 + elapsed / 6));
			if (animTimer > 1000) {
				animTimer -= 1000;
				prevTargetX = targetX;
				prevTargetY = targetY;

				// Each second a new drift target is picked. Its scale is 2048*scale, halved on
				// difficulty 0 and raised by a third on difficulty 2. The result is clamped to
				// ±range.
				digit = 2048 * scale;
				if (difficulty == 0) {
					digit /= 2;
				} else if (difficulty == 2) {
					digit = digit * 4 / 3;
				}
				int range = digit * 2;
				targetX = GameApp.randomInt(range) - digit;
				targetY = GameApp.randomInt(range) - digit;

				if (targetY < -range) {
					targetY = -range;
				}
				if (targetX < -range) {
					targetX = -range;
				}
				if (targetY > range) {
					targetY = range;
				}
				if (targetX > range) {
					targetX = range;
				}
			}
			if (stockCount == -1) {
				// While refilling, the status is redrawn each time another quarter of
				// burstDuration passes, so the bar of '=' grows; after burstDuration the stock is
				// full again.
				if ((elapsedMillis - lastRefreshTime) / (burstDuration / 4)
						!= (lastTimeSnapshot - lastRefreshTime) / (burstDuration / 4)) {
					statusDirty = true;
				}
				if (lastRefreshTime + burstDuration < elapsedMillis) {
					stockCount = visibleRows;
					statusDirty = true;
				}
			}
			// Physics runs in fixed 30 ms steps, whatever the frame rate. Each step lowers heat by
			// 3 per 128 units of speed and raises it by 100. Example: a total speed of 6400 gives
			// -150 + 100 = -50.
			while (stepTimer > 30) {
				stepTimer -= 30;

				heat -= ((Math.abs(velocityX) + Math.abs(velocityY)) / 128) * 3;
				heat += 100;
				if (heat < 0) {
					heat = 0;
				}
				if (heat > 8000) {
					heat = 8000;
				}

				// Friction takes 100 off each velocity toward zero without crossing it, then keeps
				// 15/16. Example: 1700 becomes 1600 and then 1500.
				digit = 100;
				if (velocityX > 0) {
					velocityX -= digit;
					if (velocityX < 0) {
						velocityX = 0;
					}
				}
				if (velocityY > 0) {
					velocityY -= digit;
					if (velocityY < 0) {
						velocityY = 0;
					}
				}
				if (velocityX < 0) {
					velocityX += digit;
					if (velocityX > 0) {
						velocityX = 0;
					}
				}
				if (velocityY < 0) {
					velocityY += digit;
					if (velocityY > 0) {
						velocityY = 0;
					}
				}
				velocityX = velocityX * 15 / 16;
				velocityY = velocityY * 15 / 16;
			}
		}
	}

	/**
	 * Glyph index is the character minus '0', found at column index % 22 and row index / 22. Each
	 * glyph is drawn by clipping to one cell and offsetting the whole sheet. Example: 'A' (65) is
	 * index 17, column 17, row 0. On small screens the advance per character matches charWidths,
	 * so measureText agrees with what is drawn.
	 */
	void drawText(Graphics g, int x, int y, String text) {
		int len = text.length();
		int glyphHeight = fontSheet.getHeight() / 2;
		int ch;
		if (smallScreen) {
			for (int i = 0; i < len; i++) {
				ch = text.charAt(i);

				if (ch == 'M' || ch == 'W') {
					x++;
				}

				ch -= 48;
				g.setClip(x, y, cellWidth, glyphHeight);
				g
						.drawImage(fontSheet, x - (ch % 22) * cellWidth, y - (ch / 22) * glyphHeight,
								Graphics.TOP | Graphics.LEFT);

				ch += 48;
				if (!(ch == 'M' || ch == 'N' || ch == 'Q' || ch == 'W')) {
					x--;
				}

				x += cellWidth;
			}
			g.setClip(0, 0, getWidth(), getHeight());
		} else {
			for (int i = 0; i < len; i++) {
				ch = text.charAt(i) - 48;
				g.setClip(x, y, cellWidth, glyphHeight);
				g
						.drawImage(fontSheet, x - (ch % 22) * cellWidth, y - (ch / 22) * glyphHeight,
								Graphics.TOP | Graphics.LEFT);
				x += cellWidth;
			}
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * With the overlay, the score is drawn into the top strip after repainting the matching slice
	 * of the backdrop; without it, straight onto the screen. Small screens show only the number.
	 */
	void drawScore() {
		timerDirty = false;
		Graphics g;
		if (noOverlay) {
			g = currentGraphics;
		} else {

			g = topGraphics;
			g.drawImage(backdropImage, -1, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (smallScreen) {
			drawText(g, 0, 0, "" + levelScore);
		} else {
			drawText(g, 0, 0, menuText);
			drawText(g, 0, cellHeight, "" + levelScore);
		}
	}

	/**
	 * Remaining time is the last spawn-table value minus elapsed seconds, formatted as two-digit
	 * minutes, glyph 91 and two-digit seconds. getLocalizedText maps ':' to that same glyph.
	 * Example: 75 s gives "01[15".
	 */
	void drawTimer() {
		int secs = spawnTable[spawnTable.length - 1] - elapsedMillis / 1000;
		int mins = secs / 60;
		secs = secs % 60;
		String minString = "";
		Graphics g;
		int initialx;
		if (noOverlay) {
			g = currentGraphics;
			initialx = getWidth() - 5 * cellWidth;
		} else {
			initialx = 0;
			g = timerGraphics;
			g.drawImage(backdropImage, timerImage.getWidth() - getWidth() + 1, -1,
					Graphics.TOP | Graphics.LEFT);
		}
		if (mins < 10) {
			minString += "0" + mins;
		} else {
			minString += mins;
		}
		minString += (char) 91;
		if (secs < 10) {
			minString += "0" + secs;
		} else {
			minString += secs;
		}
		drawText(g, initialx, 0, minString);
	}

	/**
	 * While refilling, one '=' is drawn per quarter of burstDuration started since the refill
	 * began. Example: 1200 ms in with 500 ms quarters counts 0, 500 and 1000, giving three.
	 * Otherwise the stock is drawn as blocks aligned to the bottom of a column visibleRows high: 3
	 * of 7 fill rows 4 to 6.
	 */
	void drawStatus() {
		statusDirty = false;
		if (stockCount == -1) {
			String status = "";
			int textY;
			Graphics g;
			if (noOverlay) {
				g = currentGraphics;
				textY = getHeight() - cellHeight;
			} else {
				g = bottomGraphics;
				textY = 0;
				g.drawImage(backdropImage, 0, bottomBar.getHeight() - getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			if (!smallScreen) {
				status += labelText;
			}
			int num = 0;
			while (lastRefreshTime + (burstDuration / 4) * num <= elapsedMillis) {
				status += '=';
				num++;
			}
			drawText(g, 0, textY, status);
		} else {
			Graphics g;
			int ly;
			if (noOverlay) {
				g = currentGraphics;
				ly = getHeight() - blockImage.getHeight() * visibleRows;
			} else {
				g = blockGraphics;
				ly = 0;
				g.drawImage(backdropImage, 0, blockRowImage.getHeight() - getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; i < stockCount; i++) {
				g.drawImage(blockImage, 0, ly + (i - stockCount + visibleRows) * blockImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Every character must lie in '0'..'[' so the index stays within 0..43.
	 */
	int measureText(String s) {
		int len = s.length();
		int total = 0;
		for (int i = 0; i < len; i++) {
			total += charWidths[s.charAt(i) - 48];
		}
		return total;
	}

	void wrapText(String text, int lm, int rm) {
		// string in GameFont fontsheet, using / as line break
		wrappedLines = new String[100];
		int currLine = -1;
		scrollLine = 0;
		visibleLineCount = rm / cellHeight;
		int index = 0;
		int width = lm + 1;
		int lastWordStart = 0;
		char ch;
		while (index < text.length()) {
			if (width > lm) // line complete
			{
				if (currLine != -1) {
					wrappedLines[currLine] = wrappedLines[currLine].substring(0,
							wrappedLines[currLine].length() - (index - lastWordStart));
				}
				currLine++;
				wrappedLines[currLine] = "";
				width = 0;
				index = lastWordStart;
			} else {
				ch = text.charAt(index++);
				wrappedLines[currLine] += ch;
				if (ch == '/') // line break
				{
					currLine++;
					wrappedLines[currLine] = "";
					width = 0;
				} else {
					width += charWidths[ch - 48];
					if (ch == 64 || ch == '<') {
						lastWordStart = index;
					}
				}
			}
		}
		lineCount = currLine + 1;
		if (visibleLineCount > lineCount) {
			visibleLineCount = lineCount;
		}
	}

	void drawStripes(Graphics g) {
		if (smallScreen) {
			return;
		}
		int dst = getWidth();
		int h = getHeight();
		int i = -h;
		while (i < dst) {
			g.drawLine(i, 0, i + h, h);
			i += 2;
		}
	}

	/**
	 * Marks the selected entry in place with '>' and '?'. The selected row is centred vertically
	 * and the others are stacked one cell apart above and below it, so the list moves with the
	 * cursor. The overlay image is drawn over the result.
	 */
	void drawMenu(Graphics g, String[] entries) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		entries[menuCursor] = '>' + entries[menuCursor] + '?';
		for (int i = 0; i < entries.length; i++) {
			drawText(g, (getWidth() - measureText(entries[i])) >> 1, ((getHeight() - cellHeight) >> 1)
					+ (i - menuCursor) * cellHeight + 1, entries[i]);
		}
		if (!noOverlay) {
			g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Turns text into the font's character set: upper case, with space to '@', '.' to '=', ',' to
	 * ';', '-' to '<', ':' to '[' and '!' to ':'. ':' is replaced before '!', so '!' ends as ':'.
	 * Any other character outside the font, except '/', becomes '@'. Example: "Level 1!" becomes
	 * "LEVEL@1:".
	 */
	String getLocalizedText(int id) {
		String str = app.getText(id).toUpperCase().replace(' ', '@').replace('.', '=')
				.replace(',', ';').replace('-', '<').replace(':', '[').replace('!', ':');
		for (int i = 0; i < str.length(); i++) {
			int cc = str.charAt(i) - 48;
			if (!(cc >= 0 && cc < 44) && cc != -1) {
				str = str.replace(str.charAt(i), '@');
			}
		}
		return str;
	}

	public void paintScreen(Graphics g) {
		// Outside state 2 the canvas shows the loading or menu screen.
		if (game.gameState != 2) {
			paintLoading(g);
			return;
		}
		currentGraphics = g;
		if (loading) {
			return;
		}
		if (screenState == LEVEL_MENU) {
			// Level menu entries run from 1 to bestLevel + 1.
			String[] entries = new String[bestLevel + 1];
			String text = getLocalizedText(211);
			for (int i = 0; i <= bestLevel; i++) {
				entries[i] = text + (i + 1);
			}
			drawMenu(g, entries);
			return;
		} else if (screenState == MAIN_MENU) {
			String[] entries = new String[3];
			entries[0] = getLocalizedText(208);
			entries[1] = getLocalizedText(209);
			entries[2] = getLocalizedText(210);
			drawMenu(g, entries);
		} else if (screenState == DIFFICULTY_MENU) {
			String[] entries = new String[3];
			entries[0] = getLocalizedText(205);
			entries[1] = getLocalizedText(206);
			entries[2] = getLocalizedText(207);
			drawMenu(g, entries);
		} else if (screenState == HELP) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(255, 0, 0);
			// wrappedLines is null after loadLevel and while playing, so the help text is wrapped
			// once per visit.
			if (wrappedLines == null) {
				wrapText(getLocalizedText(220 + currentLevel), getWidth(), getHeight());
			}
			if (smallScreen) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				scrollX = (cameraX >> 8) - (getWidth() / 2);
				scrollY = (cameraY >> 8) - (getHeight() / 2);
			} else {
				// On large screens the map and stripes are drawn once into backBuffer when
				// mapDirty is set, then copied every frame.
				if (mapDirty) {
					mapDirty = false;
					backGraphics.setColor(0, 0, 0);
					backGraphics.fillRect(0, 0, getWidth(), getHeight());
					scrollX = (cameraX >> 8) - (getWidth() / 2);
					scrollY = (cameraY >> 8) - (getHeight() / 2);
					tileMap.setPosition(-scrollX, -scrollY);
					tileMap.paint(backGraphics);
					drawStripes(backGraphics);
				}
				g.drawImage(backBuffer, 0, 0, 0);
			}
			// Lines are drawn from scrollLine and stop at the screen bottom.
			for (int i = 0; i < visibleLineCount && (i + 1) * cellHeight <= getHeight(); i++) {
				drawText(g, 0, i * cellHeight, wrappedLines[i + scrollLine]);
			}
			return;
		} else if (screenState == PLAYING || screenState == WON || screenState == LOST) {
			wrappedLines = null;
			// Buckets 0 and 1 go under the tile map and 2 to 6 over it. On small screens the maps
			// move at half the scroll, since their tiles are half size.
			GameObject.drawBucket(this, g, 0, -scrollX, -scrollY);
			GameObject.drawBucket(this, g, 1, -scrollX, -scrollY);
			if (smallScreen) {
				tileMap.setPosition(-(scrollX / 2), -(scrollY / 2));
				tileMap.paint(g);
				tileMapOverlay.setPosition(-(scrollX / 2), -(scrollY / 2));
				tileMapOverlay.paint(g);
			} else {
				tileMap.setPosition(-scrollX, -scrollY);
				tileMap.paint(g);
			}
			GameObject.drawBucket(this, g, 2, -scrollX, -scrollY);
			GameObject.drawBucket(this, g, 3, -scrollX, -scrollY);
			GameObject.drawBucket(this, g, 4, -scrollX, -scrollY);
			GameObject.drawBucket(this, g, 5, -scrollX, -scrollY);
			GameObject.drawBucket(this, g, 6, -scrollX, -scrollY);
			if (!noOverlay) {
				g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				// Without the overlay, a crosshair is drawn at the screen centre: four arms from 3
				// to 7 px out.
				int snx = getWidth() / 2, sny = getHeight() / 2;
				g.setColor(64, 128, 128);
				g.drawLine(snx - 7, sny, snx - 3, sny);
				g.drawLine(snx + 7, sny, snx + 3, sny);
				g.drawLine(snx, sny - 7, snx, sny - 3);
				g.drawLine(snx, sny + 7, snx, sny + 3);
			}
			// With the overlay, HUD parts are redrawn into their strips only when dirty, the timer
			// when the second changes, and the strips are copied every frame. Without it they are
			// drawn straight onto the screen each frame.
			if (noOverlay || statusDirty) {
				drawStatus();
			}
			if (noOverlay || timerDirty) {
				drawScore();
			}
			if (noOverlay || (lastTimeSnapshot / 1000) % 60 != ((elapsedMillis / 1000) % 60)) {
				drawTimer();
			}
			if (!noOverlay) {
				g.drawImage(topBar, 1, 0, Graphics.TOP | Graphics.LEFT);
				if (stockCount == -1) {
					g.drawImage(bottomBar, 0, getHeight() - bottomBar.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(blockRowImage, 0, getHeight() - blockRowImage.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(timerImage, getWidth() - timerImage.getWidth() - 1, 1,
						Graphics.TOP | Graphics.LEFT);
			}
			// The win and lose texts are centred horizontally at one third of the screen height,
			// with the total score one line below the win text.
			if (screenState == WON) {
				String winText = getLocalizedText(201);
				drawText(g, (getWidth() - measureText(winText)) / 2, (getHeight() - cellHeight) / 3,
						winText);
				winText = scorePrefix + totalScore;
				drawText(g, (getWidth() - measureText(winText)) / 2,
						(getHeight() - cellHeight) / 3 + cellHeight, winText);
			} else if (screenState == LOST) {
				String winText = getLocalizedText(202);
				drawText(g, (getWidth() - measureText(winText)) / 2, (getHeight() - cellHeight) / 3,
						winText);
			}
		}
	}
}
