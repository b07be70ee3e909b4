package unnamed;

import game.AdScreen;
import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Menu;
import game.Unit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
	public static HG instance;
	public static int rstate;
	private static Canvas canvas;
	private static LoadThread loader;
	private static boolean started;
	private static boolean paused;
	private static int currentMenu;
	private static int currentScreen;
	private static Image splashImage;
	private static int splashTime;
	private static int intent;
	private static byte activeMenuIndex;
	private static int selectedMenuItem;
	private static int menuScroll;
	private static int menuFrame;
	private static int menuTick;
	private static Menu[] menuStack;
	private static byte fadeTimer;
	private static byte topMenu;
	public static boolean debugMode;
	private static long lastFrameTime;
	private static String[] textLines;
	private static int textIndex;
	private static boolean busy;
	private static boolean locked;
	private static byte[] saveData;
	private static byte[] saveBackup;
	private long currentTime = System.currentTimeMillis();
	private long timeRemaining = System.currentTimeMillis();
	private static int[] speedSteps;
	private static int[] keyMap;
	private static int[][] keyBindings;
	private static int[][] keyCodeGroups;
	public static String[] resourceNames;
	public static int[] resourceTypes;
	private static int frameCount;
	private static int frameSkip;
	private static int tickCount;
	private static int idleTime;
	private static int sleepTime;
	public static short[][] mapData;
	public static short[][] mapAttrs;
	private static short[] tileFlags;
	private static short[][] tileAnims;
	private static short[] tileFrames;
	public static byte[][] collision;
	public static Unit player;
	private static int actorCount;
	private static GameObject[] actors;
	private static int unitCount;
	private static Unit[] units;
	private static short[] unitIds;
	private static short[] actorIds;
	private static int camX;
	private static int camY;
	private static int camTargetX;
	private static int camTargetY;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static String[] screenTexts;
	private static int textScroll;
	private static int textHeight;
	private static int[][] effects;
	private static String[][] effectTexts;
	private static Item selectedItem;
	private static int messageDelay;
	private static Vector messageQueue;
	public static Object[][] resourceCache;
	public static byte loadedArea;
	private static short[][][] layers;
	public static byte[][] layerFlags;
	public static int[] stageInfo;
	public static short mapWidth;
	public static short mapHeight;
	public static byte tileWidth;
	public static byte tileHeight;
	public static Image tileImage;
	private static byte shakeX;
	private static byte shakeY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static GameObject focus;
	private static int focusX;
	private static int focusY;
	private static int[] flashColors;
	private static int[][] minigameRows;
	private static int minigameX;
	private static int minigameY;
	private static int minigameLives;
	private static GameObject minigameTarget;
	private static int minigameTime;
	private static int[] damageValues;
	private static int comboCount;
	private static int comboTimer;
	private static int comboMax;
	private static int[] slotValues;
	private static boolean soundEnabled;
	private static String playerName;
	private static String areaName;
	public static Item equippedItem;
	private static int[] questFlags;
	private static int[][] questData;
	private static int[] questIds;
	private static short[] eventIds;
	private static int[] eventQueue;
	private static int[] valueStack;
	private static int[] frameStack;
	private static byte[][] scriptData = null;
	private static Vector scriptQueue = null;
	private static Hashtable scriptVars = null;
	private static int[] scriptStack = null;
	private static int[] scriptRegs;
	private static byte[] scriptCode;
	private static Object scriptLock;
	private static int scriptPos = -1;
	private static int touchX;
	private static int touchY;
	private static int dragX;
	private static int dragY;
	private static int pressTime;
	private static int releaseX;
	private static int releaseY;

	static {
		frameStack = null;
		valueStack = null;
		eventQueue = null;
		questFlags = null;
		questData = null;
		questIds = null;
		eventIds = null;
		damageValues = null;
		comboCount = 0;
		comboTimer = 0;
		comboMax = 0;
		slotValues = null;
		soundEnabled = true;
		playerName = null;
		areaName = null;
		equippedItem = null;
		// Flash colours as RGB: 0xFFEE00, 0xFF8800 and 0xDD0000.
		flashColors = new int[]{16772608, 16746496, 14483456};
		minigameLives = 5;
		// Two cache slots; leaving the game in handleCommand clears both.
		resourceCache = new Object[2][];
		loadedArea = -1;
		layers = null;
		layerFlags = null;
		stageInfo = null;
		mapWidth = 0;
		mapHeight = 0;
		tileWidth = 0;
		tileHeight = 0;
		tileImage = null;
		shakeX = 0;
		shakeY = 0;
		scrollX = 0;
		scrollY = 0;
		scrollTargetX = 0;
		scrollTargetY = 0;
		focus = null;
		focusX = 0;
		focusY = 0;
		mapData = null;
		mapAttrs = null;
		tileFlags = null;
		tileAnims = null;
		tileFrames = null;
		collision = null;
		player = null;
		actorCount = 0;
		actors = new GameObject[8];
		unitCount = 0;
		units = new Unit[8];
		unitIds = new short[8];
		actorIds = null;
		camX = 0;
		camY = 0;
		camTargetX = 0;
		camTargetY = 0;
		viewX = 0;
		viewY = 0;
		viewWidth = 0;
		viewHeight = 0;
		screenTexts = null;
		textScroll = 0;
		textHeight = 0;
		effects = new int[8][5];
		effectTexts = new String[8][];
		selectedItem = null;
		messageDelay = 5000;
		messageQueue = new Vector();
		frameCount = 0;
		frameSkip = 0;
		tickCount = 0;
		idleTime = 0;
		sleepTime = 0;
		byte[][] emptyBuffers = {new byte[0], null, null, null, null, null, null, null, null};
		speedSteps = new int[]{0, 10, 20};
		// Pairs of key code and mapped value. 48 to 57, 42 and 35 are the Canvas KEY_NUM0 to
		// KEY_NUM9, KEY_STAR and KEY_POUND codes.
		keyMap = new int[]{-6, 131092, -7, 131093, -1, 131091, -3, 131089, -4, 131090, -2, 131088, -5, 131086, 48, 1, 49,
				2, 50, 3, 51, 4, 52, 5, 53, 6, 54, 7, 55, 8, 56, 9, 57, 10, 42, 12, 35, 11};
		// Each row begins with its own index, 0 to 22.
		keyBindings = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35}, {1, 1, 0, 48},
				{2, 7, 0, -1, 50}, {3, 7, 0, -3, 52}, {4, 7, 0, -4, 54}, {5, 7, 0, -2, 56}, {6, 7, 0, -5, 53},
				{7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 49, 51}, {10, 1, 0, 55, 57}, {11, 1, 0, 48}, {12, 1, 0, 49},
				{13, 1, 0, 50}, {14, 1, 0, 51}, {15, 1, 0, 52}, {16, 1, 0, 53}, {17, 1, 0, 54}, {18, 1, 0, 55},
				{19, 1, 0, 56}, {20, 1, 0, 57}, {21, 1, 0, 42}, {22, 1, 0, 35}};
		keyCodeGroups = new int[][]{{131099, 131102, 131109, 131108, 131106}, {131114}, {131111}, {131112}, {131113}, {131100},
				{131110}, {131105}, {131115}, {131104}, {131103}, {48, 131101}, new int[0], {14, 15}};
		char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
				'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '-'};
		resourceNames = new String[]{"MAIN", "GAME", "HELP", "POINTER", "SMALL", "STORY", "TUTORIAL", "Z_HG_ADDITIONAL"};
		// One type per entry of resourceNames, in the same order.
		resourceTypes = new int[]{1, 1, 2, 0, 2, 2, 2, 1};
		instance = null;
		rstate = 0;
		canvas = null;
		loader = null;
		started = false;
		paused = false;
		currentMenu = -1;
		currentScreen = -1;
		splashImage = null;
		splashTime = 0;
		intent = -1;
		activeMenuIndex = 0;
		selectedMenuItem = -1;
		menuScroll = 0;
		menuFrame = 0;
		menuTick = 0;
		menuStack = null;
		fadeTimer = -1;
		topMenu = -1;
		lastFrameTime = 0L;
		textLines = null;
		textIndex = -1;
		busy = false;
		locked = false;
		saveData = null;
		saveBackup = null;
	}

	/**
	 * Loads the flags lazily from save slot 0 on first access. If there is no save, or reading
	 * fails, the defaults from Menu.createFlags are used instead.
	 */
	public static byte rsave(int index) {
		if(saveData == null) {
			if(GameUtil.hasSave(0)) {
				try {
					DataInputStream in = GameUtil.openInput(0);
					byte length = in.readByte();
					// the buffer always holds at least 10 flags
					saveData = new byte[length < 10 ? (byte) 10 : length];
					// A short read leaves the rest of the freshly allocated buffer zero.
					in.read(saveData, 0, length);
				} catch (Throwable e) {
					saveData = null;
				}
			}

			if(saveData == null) {
				saveData = Menu.createFlags();
			}
		}

		return saveData[index];
	}

	/**
	 * Loads the flags through rsave first, so a write never lands on a null buffer.
	 */
	public static void wsave(int index, int value) {
		if(saveData == null) {
			rsave(index);
		}

		saveData[index] = (byte)value;
	}

	/**
	 * saveData must already be loaded, for example through rsave, before this copies it.
	 */
	public static void backupSave() {
		if(saveBackup == null) {
			saveBackup = new byte[10];
		}

		System.arraycopy(saveData, 0, saveBackup, 0, saveData.length);
	}

	public HG() {
		instance = this;
	}

	protected final void startApp() {
		try {
			// started keeps setup from running again when the platform calls startApp after a
			// pause.
			if(!started) {
				started = true;
				debugMode = false;

				try {
					// The canvas class is looked up by name. If it cannot be created, the app is
					// destroyed.
					canvas = (Canvas)Class.forName("hg.b").newInstance();
					Display.getDisplay(instance).setCurrent(canvas);
					GameUtil.screenWidth = canvas.getWidth();
					GameUtil.screenHeight = canvas.getHeight();
				} catch (Exception e) {
					instance.destroyApp(true);
				}

				menuStack = new Menu[2];
				paused = false;
				startLoader(0, 0, -1);
				this.run();
			}
		} catch (Throwable e) {
			;
		}
	}

	protected final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
		started = false;
	}

	public final void pauseApp() {
		onPaused(true);
	}

	public static void resume() {
		onPaused(false);
	}

	private static void onPaused(boolean pause) {
		if(!debugMode) {
			return;
		}
		// Screens 8 and 5 ignore pause and resume.
		if(currentMenu == 8) {
			return;
		}
		if(currentMenu == 5) {
			return;
		}
		// Only a change of state acts, so repeated pause or resume calls do not pause or resume
		// audio twice.
		if(paused != pause) {
			paused = pause;
			if(pause) {
				currentMenu = -1;
				GameUtil.pauseAudio();
				lastFrameTime = 0L;
				return;
			}
			GameUtil.resumeAudio();
		}
	}

	public static void pause() {
		paused = true;
	}

	public static void setScreen(int screen) {
		int previous = currentScreen;
		currentScreen = screen;
		switch(previous) {
		case 5:
			// Minigame rows survive only while screen 5 is entered again; switching to any other
			// screen drops them.
			if(screen != 5) {
				minigameRows = null;
			}
			break;
		case 8:
			screenTexts = null;
			break;
		default:
			break;
		}

		// Clearing keeps the array at its current length and drops only the entries.
		int index = menuStack.length;
		while(--index >= 0) {
			menuStack[index] = null;
		}

		fadeTimer = -1;
		topMenu = -1;
		switch(screen) {
		case 0:
			focus = player;
			break;
		case 3:
			if(splashTime == 0) {
				splashTime = 1000;
				// 12292 is 0x3004, which handleCommand routes to setScreen(4). It is set only when
				// no splash time is pending, so a running splash is not restarted.
				intent = 12292;
			}
			break;
		default:
			break;
		}

		currentMenu = -1;
	}

	public static int getScreen() {
		return currentScreen;
	}

	private static void dispatchEvent(int screen, int data) {
		// With a menu open, the event is handed to the top menu; otherwise a new menu is pushed.
		if(topMenu != -1) {
			menuStack[topMenu].openScreen(screen, data, true);
			mergeFlags();
			return;
		}
		pushScreen(new Menu(screen));
	}

	public static final void pushScreen(Menu menu) {
		// When the stack is full it grows by exactly one slot.
		if(topMenu + 1 == menuStack.length) {
			Menu[] grown = new Menu[menuStack.length + 1];
			System.arraycopy(menuStack, 0, grown, 0, menuStack.length);
			menuStack = grown;
		}

		menuStack[++topMenu] = menu;

		// find the lowest menu that still has to be drawn below the new one
		for(fadeTimer = topMenu; !menuStack[fadeTimer].autoSize && fadeTimer > 0; --fadeTimer) {
			;
		}

		menu.layout(false);
		mergeFlags();
		currentMenu = -1;
	}

	private static boolean isActive() {
		return topMenu >= 0;
	}

	public static final Menu topScreen() {
		return topMenu >= 0?menuStack[topMenu]:null;
	}

	public static final void popScreen() {
		if(topMenu >= 0) {
			menuStack[topMenu] = null;
			--topMenu;
		}

		// fadeTimer > 0 is tested before autoSize, so when the last menu has been popped (topMenu
		// -1) menuStack[-1] is never read.
		for(fadeTimer = topMenu; fadeTimer > 0 && !menuStack[fadeTimer].autoSize; --fadeTimer) {
			;
		}

		if(topMenu >= 0) {
			menuStack[topMenu].refresh(false);
		}

		mergeFlags();
		currentMenu = -1;
	}

	private static void startLoader(int type, int data, int flags) {
		if(type == 0) {
			try {
				// A missing splash image is ignored, and loading continues without it.
				splashImage = Image.createImage("/s0.png");
				splashTime = 3000;
				currentScreen = 0;
			} catch (Exception e) {
				;
			}
		}

		// Pending work is cleared before the new loader thread starts.
		GameUtil.clearPending();
		(loader = new LoadThread(type, data, flags)).start();
		currentMenu = -1;
	}

	public static void setLoadProgress(int progress) {
		if(loader != null) {
			loader.progress = progress;
			// Yields so other threads can run between progress updates.
			Thread.yield();
		}

	}

	public static void handleCommand(int command, int data) {
		if(command != -1) {
			// high nibble selects the command group, the low 12 bits its argument
			int category = command & 0xf000;
			int detail = command & 0xfff;
			try {
				switch(category) {
				case 4096:
					switch(command) {
					case 4098:
						Menu menu = topScreen();

						int index = menu.itemCount;
						while(--index >= 0) {
							int[] item = menu.getItem(index);
							// Items of type 206 carry a save index in slot 5 and a value in slot
							// 6. An index of -1 means the item is not saved.
							if(item[0] == 206 && item[5] != -1) {
								wsave(item[5], item[6]);
							}
						}

						GameUtil.stopMusic();
						GameUtil.stopSounds();

						try {
							DataOutputStream out = GameUtil.openOutput(0);
							// The record is one length byte, 10, followed by the first 10 flags,
							// the same layout rsave reads back.
							out.write(10);
							out.write(saveData, 0, 10);
							GameUtil.flushSave();
						} catch (Throwable e) {
							;
						}

						menu.popState();
						return;
					case 4099:
						// Restores the flags copied by backupSave. Clearing saveBackup makes the
						// next backupSave allocate a new buffer.
						System.arraycopy(saveBackup, 0, saveData, 0, saveBackup.length);
						saveBackup = null;
						GameUtil.stopMusic();
						GameUtil.stopSounds();
						topScreen().popState();
						return;
					case 4100:
						instance.destroyApp(false);
						return;
					case 4101:
						if(topMenu != -1) {
							menuStack[topMenu].popState();
							return;
						}
						break;
					case 4103:
						return;
					case 4104:
						return;
					case 6145:
						splashImage = null;
						AdScreen.computeOffsets();
						break;
					default:
						break;
					}

					return;
				case 8192:
					startLoader(detail, data, -1);
					return;
				case 12288:
					setScreen(detail);
					return;
				case 16384:
					dispatchEvent(detail, data);
					return;
				case 20480:
					Menu newMenu = new Menu();
					newMenu.openWith(detail, data);
					pushScreen(newMenu);
					return;
				case 24576:
					return;
				default:
					if(isActive()) {
						// A menu with layoutStyle 3 is closed before the command runs against the
						// menu below it.
						if(topScreen().layoutStyle == 3) {
							popScreen();
						}

						Menu.runCommand(command, data);
					}

					int value = data;
					// Only commands 10 and 12 break out of this switch into the teardown below. 10
					// saves first and 12 does not; every other case returns.
					switch(command) {
					case 5:
						startLoader(1, value, 0);
						return;
					case 9:
						startLoader(2, value, 0);
						return;
					case 10:
						saveGame(4);
						break;
					case 11:
						Menu.showPopup(37, 10, 12);
						return;
					case 12:
						break;
					case 13:
						saveGame(4);
						popScreen();
						// The save is written before the menu is popped and the next loader
						// starts.
						startLoader(GameUtil.lookupValue(36), -1, 0);
						return;
					case 14:
						if(GameUtil.isAudioOn()) {
							dispatchEvent(0, -1);
							return;
						}
						startLoader(6, 0, 16384);
						return;
					case 16:
						// userData is read before popScreen below removes the menu it belongs to.
						setValues((int[])topScreen().userData);
						pushValue(value);
						saveFrame();
						popScreen();
						resumeSuspended();
						return;
					case 17:
						popScreen();
						resumeSuspended();
						return;
					case 18:
						wsave(0, 0);
						if(rsave(4) == 0 && rsave(5) == 0) {
							wsave(4, 100);
						}

						if(rsave(4) > 0) {
							GameUtil.playSound(1);
						}

						topScreen().open(38);
						GameUtil.clearPending();
						GameUtil.playFx(0);
						return;
					case 19:
						wsave(4, 0);
						wsave(5, 0);
						topScreen().open(38);
						return;
					case 20:
						// Once index 3 plus one reaches the count in index 4, the loader gets the
						// next stage id with no sub-index.
						if(stageInfo[3] + 1 >= stageInfo[4]) {
							startLoader(3, stageInfo[1] + 1, 0);
							return;
						}
						// Shift binds tighter than or, so the next sub-index goes above bit 16
						// next to the stage id. With stageInfo[1] = 2 and stageInfo[3] = 0 the
						// argument is 2 | 1 << 16 = 65538.
						startLoader(3, stageInfo[1] | stageInfo[3] + 1 << 16, 0);
						return;
					case 21:
						if(player.unitType != 9 && selectedItem.quantity > 0) {
							// The item is used before its quantity is reduced. Items not found in
							// the inventory, and non-consumables, return with their quantity
							// unchanged.
							useItem(selectedItem.counts[11], selectedItem, true);
							int fx;
							if((fx = getTableEntry(lookupItemType(selectedItem.counts[9]), 3)) > 0) {
								GameUtil.playFx(fx);
							}

							int size = player.items.size();
							while(--size >= 0) {
								if((Item)player.items.elementAt(size) != selectedItem) {
									continue;
								}
								// consumable items lose one unit per use
								if((selectedItem.counts[10] & 0x10) == 16) {
									selectedItem.quantity--;
									player.items.setElementAt(selectedItem, size);
									return;
								}
								break;
							}
							return;
						}
						return;
					case 22:
						GameObject target = (GameObject)topScreen().userData;
						minigameRows = new int[6][15];
						int remaining = 0;

						for(int row = 0; row < 6; ++row) {
							if(remaining == 0) {
								remaining = GameUtil.randomInt(6) - 1;
							}

							// Each row takes one bit out of remaining. Once all bits are used, a
							// new mask is drawn for the next row.
							int bit = GameUtil.bitIndex(remaining);
							remaining &= ~(1 << bit);
							int[] values = minigameRows[row];
							values[0] = bit;
							values[1] = GameUtil.randomInRange(100, 200);
							// The start is drawn between 0 and 1000 minus the row's width, keeping
							// the whole row inside 0..1000.
							values[4] = GameUtil.randomInRange(0, 1000 - values[1]);
							// Rows with an even bit move in the negative direction and odd bits in
							// the positive.
							values[2] = GameUtil.randomInRange(25, 50) * ((bit & 1) == 0?-1:1);
							// The chance of type 2 rises one percent per stage: 20 percent at
							// stage 0, 25 at stage 5.
							if(GameUtil.randomBelow(100) < 20 + stageInfo[1]) {
								values[3] = 2;
							} else {
								values[3] = GameUtil.randomBelow(2);
							}

							// Columns 5 to 14 all start at the row's start position.
							for(int column = 5; column <= 14; ++column) {
								values[column] = values[4];
							}
						}

						minigameX = 500;
						minigameY = 660;
						minigameLives = 5;
						minigameTarget = target;
						// At stage 3 with an effective value of 0 this gives 25000 - 3000 = 22000.
						// At stage 20 it would give 5000, which is raised to the 10000 floor.
						minigameTime = Math.max(10000, 25000 + -1000 * stageInfo[1] + 5000 * player.getEffective(1));
						setScreen(5);
						return;
					case 23:
						startTransition(4, 22);
						return;
					case 24:
						((GameObject)topScreen().userData).triggerEvent(6);
						Menu shopMenu = topScreen();
						shopMenu.pushState();
						shopMenu.reset();
						shopMenu.layoutStyle = 8;
						shopMenu.addTextItem(107, 327703 + stageInfo[1], 4);
						shopMenu.addBackItem();
						shopMenu.addItem(208, 15, 4101, 0);
						shopMenu.layout(false);
						return;
					case 25:
						((GameObject)topScreen().userData).triggerEvent(7);
						Menu infoMenu = topScreen();
						infoMenu.pushState();
						infoMenu.reset();
						infoMenu.layoutStyle = 8;

						String text;
						if(stageInfo[0] == 0) {
							text = new StringBuffer().append(GameUtil.lookupValue(65580)).append('\n')
									.append(GameUtil.lookupValue(65581)).append(' ').append(GameUtil.lookupValue(65583))
									.append('\n').append('\n').append(GameUtil.lookupValue(65579)).append('\n')
									.append(GameUtil.lookupValue(393217)).append('\n').append('\n')
									.append(GameUtil.lookupValue(65578)).append('\n').append(GameUtil.lookupValue(393216))
									.append('\n').append('\n').toString();
						} else {
							text = new StringBuffer().append(GameUtil.lookupValue(65580)).append('\n')
									.append(GameUtil.lookupValue(327754 + stageInfo[1] - 4)).append(' ')
									.append(GameUtil.lookupValue(65583)).append('\n').append('\n')
									.append(GameUtil.lookupValue(65579)).append('\n').append(GameUtil.lookupValue(getFlag(3)))
									.append('\n').append('\n').append(GameUtil.lookupValue(65578)).append('\n')
									.append(GameUtil.lookupValue(getFlag(4))).append('\n').append('\n').toString();
						}

						infoMenu.addTextItem(107, GameUtil.registerText(text), 4);
						infoMenu.addItem(208, 15, 4101, 0);
						infoMenu.layout(false);
						return;
					case 26:
						// userData is taken before popScreen discards the menu that holds it.
						GameObject namedObject = (GameObject)topScreen().userData;
						showNamedMessage(value);
						setScreen(0);
						popScreen();
						// -67108865 is ~0x04000000, so only bit 26 of the flags is cleared.
						namedObject.flags &= -67108865;
						namedObject.triggerEvent(8);
						return;
					case 27:
						GameObject resetObject = (GameObject)topScreen().userData;
						resetActors();
						setScreen(0);
						popScreen();
						// -134217729 is ~0x08000000, so only bit 27 of the flags is cleared.
						resetObject.flags &= -134217729;
						resetObject.triggerEvent(9);
						return;
					case 28:
						((GameObject)topScreen().userData).triggerEvent(10);
						return;
					default:
						return;
					}

					// leave the running game and return to the main menu
					switchSlot(-1, false);
					layers = null;
					tileImage = null;
					actors = null;

					int slot = 2;
					while(--slot >= 0) {
						resourceCache[slot] = null;
					}

					GameUtil.clearPending();
					popScreen();
					dispatchEvent(38, -1);
					GameUtil.setMusic(-1);
					GameUtil.setMusic(1);
					AdScreen.showBanner();
					return;
				}
			} catch (Throwable e) {
				return;
			}
		}
	}
}
