package unnamed;

import game.AdScreen;
import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Menu;
import game.ReusableByteStream;
import game.Stage;
import game.Unit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
	public static HG instance;
	public static int clock;
	private static Canvas canvas;
	private static LoadThread loader;
	private static boolean started;
	private static boolean paused;
	private static int currentMenu;
	private static int currentScreen;
	private static Image splashImage;
	private static int splashTime;
	private static int intent;
	private static byte transitionDirection;
	private static int pendingCommand;
	private static int transitionKey;
	private static int panelHeight;
	private static int panelStep;
	private static Menu[] menuStack;
	private static byte bottomMenu;
	private static byte topMenu;
	public static boolean ready;
	private static long typedCode;
	private static String[] textLines;
	private static int textIndex;
	private static boolean busy;
	private static boolean locked;
	private static byte[] optionData;
	private static byte[] optionBackup;
	private long lastFrameStart = System.currentTimeMillis();
	private long frameStart = System.currentTimeMillis();
	private static int[] levelBases;
	private static int[] keyMap;
	private static int[][] keyBindings;
	private static int[][] keyCodeGroups;
	public static String[] resourceNames;
	public static int[] resourceTypes;
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int lastActions;
	private static int activeActions;
	public static short[][] typeParts;
	public static short[][] typeActions;
	private static short[] typeValues;
	private static short[][] typeAttacks;
	private static short[] warps;
	public static byte[][] templates;
	public static Unit player;
	private static int actorCount;
	private static GameObject[] actors;
	private static int corpseCount;
	private static Unit[] corpses;
	private static short[] corpseTimers;
	private static short[] decals;
	private static int decalCount;
	private static int visibleTop;
	private static int visibleLeft;
	private static int visibleRight;
	private static int visibleBottom;
	private static int firstVisible;
	private static int lastVisible;
	private static int textDirection;
	private static String[] screenTexts;
	private static int textTop;
	private static int textTime;
	private static int[][] effects;
	private static String[][] effectTexts;
	private static Item selectedItem;
	private static int pickupTimer;
	private static Vector collectedSprites;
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
	private static byte groundSprite;
	private static byte wallSprite;
	private static int scrollX;
	private static int scrollY;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static GameObject focus;
	private static int shakeKind;
	private static int shakeTime;
	private static int[] flashColors;
	private static int[][] minigameRows;
	private static int minigameX;
	private static int minigameY;
	private static int minigameDirection;
	private static GameObject minigameTarget;
	private static int minigameTime;
	private static int[] gridEntries;
	private static int gridColumns;
	private static int gridRows;
	private static int gridCursor;
	private static int[] titleCache;
	private static boolean soundEnabled;
	private static String gridTitle;
	private static String areaName;
	public static Item equippedItem;
	private static int[] itemGroups;
	private static int[][] itemRows;
	private static int[] questIds;
	private static short[] eventIds;
	private static int[] skillTable;
	private static int[] effectTable;
	private static int[] intTable;
	private static byte[][] scriptData = null;
	private static Vector scriptQueue = null;
	private static Hashtable scriptVars = null;
	private static int[] scriptFlags = null;
	private static int[] scriptRegs;
	private static byte[] scriptCode;
	private static Object scriptLock;
	private static int scriptPos = -1;
	private static int scriptPc;
	private static int scriptOp;
	private static int scriptA;
	private static int scriptB;
	private static int scriptC;
	private static int scriptD;
	private static int scriptSp;
	public static final int TILE_SIZE = 24;
	private static final int DIR_UP = 0;
	private static final int DIR_RIGHT = 1;
	private static final int DIR_DOWN = 2;
	private static final int DIR_LEFT = 3;

	static {
		intTable = null;
		effectTable = null;
		skillTable = null;
		itemGroups = null;
		itemRows = null;
		questIds = null;
		eventIds = null;
		gridEntries = null;
		gridColumns = 0;
		gridRows = 0;
		gridCursor = 0;
		titleCache = null;
		soundEnabled = true;
		gridTitle = null;
		areaName = null;
		equippedItem = null;
		// Flash colours as RGB: 0xFFEE00, 0xFF8800 and 0xDD0000.
		flashColors = new int[]{16772608, 16746496, 14483456};
		minigameDirection = 5;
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
		groundSprite = 0;
		wallSprite = 0;
		scrollX = 0;
		scrollY = 0;
		scrollTargetX = 0;
		scrollTargetY = 0;
		focus = null;
		shakeKind = 0;
		shakeTime = 0;
		typeParts = null;
		typeActions = null;
		typeValues = null;
		typeAttacks = null;
		warps = null;
		templates = null;
		player = null;
		actorCount = 0;
		actors = new GameObject[8];
		corpseCount = 0;
		corpses = new Unit[8];
		corpseTimers = new short[8];
		decals = null;
		decalCount = 0;
		visibleTop = 0;
		visibleLeft = 0;
		visibleRight = 0;
		visibleBottom = 0;
		firstVisible = 0;
		lastVisible = 0;
		textDirection = 0;
		screenTexts = null;
		textTop = 0;
		textTime = 0;
		effects = new int[8][5];
		for (int i = 0; i < 8; i++) {
			effects[i][2] = -1;
		}
		effectTexts = new String[8][];
		selectedItem = null;
		pickupTimer = 5000;
		collectedSprites = new Vector();
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		lastActions = 0;
		activeActions = 0;
		byte[][] emptyBuffers = {new byte[0], null, null, null, null, null, null, null, null};
		levelBases = new int[]{0, 10, 20};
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
		clock = 0;
		canvas = null;
		loader = null;
		started = false;
		paused = false;
		currentMenu = -1;
		currentScreen = -1;
		splashImage = null;
		splashTime = 0;
		intent = -1;
		transitionDirection = 0;
		pendingCommand = -1;
		transitionKey = 0;
		panelHeight = 0;
		panelStep = 0;
		menuStack = null;
		bottomMenu = -1;
		topMenu = -1;
		typedCode = 0L;
		textLines = null;
		textIndex = -1;
		busy = false;
		locked = false;
		optionData = null;
		optionBackup = null;
	}

	/**
	 * Loads the options lazily from record 0 on first access. If there is no record, or reading
	 * fails, the defaults from Menu.defaultOptions are used instead.
	 */
	public static byte getOption(int index) {
		if(optionData == null) {
			if(GameUtil.hasRecord(0)) {
				try {
					DataInputStream in = GameUtil.openRecord(0);
					byte length = in.readByte();
					// the buffer always holds at least 10 options
					optionData = new byte[length < 10 ? (byte) 10 : length];
					// A short read leaves the rest of the freshly allocated buffer zero.
					in.read(optionData, 0, length);
				} catch (Throwable e) {
					optionData = null;
				}
			}

			if(optionData == null) {
				optionData = Menu.defaultOptions();
			}
		}

		return optionData[index];
	}

	/**
	 * Loads the options through getOption first, so a write never lands on a null buffer.
	 */
	public static void setOption(int index, int value) {
		if(optionData == null) {
			getOption(index);
		}

		optionData[index] = (byte)value;
	}

	/**
	 * optionData must already be loaded, for example through getOption, before this copies it.
	 */
	public static void backupOptions() {
		if(optionBackup == null) {
			optionBackup = new byte[10];
		}

		System.arraycopy(optionData, 0, optionBackup, 0, optionData.length);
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
				ready = false;

				try {
					// The canvas class is looked up by name. If it cannot be created, the app is
					// destroyed.
					canvas = (Canvas)Class.forName("game.GameCanvas").newInstance();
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
		if(!ready) {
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
				typedCode = 0L;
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

		bottomMenu = -1;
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
			releaseKeys();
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
		for(bottomMenu = topMenu; !menuStack[bottomMenu].autoSize && bottomMenu > 0; --bottomMenu) {
			;
		}

		menu.layout(false);
		releaseKeys();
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

		// bottomMenu > 0 is tested before autoSize, so when the last menu has been popped (topMenu
		// -1) menuStack[-1] is never read.
		for(bottomMenu = topMenu; bottomMenu > 0 && !menuStack[bottomMenu].autoSize; --bottomMenu) {
			;
		}

		if(topMenu >= 0) {
			menuStack[topMenu].refresh(false);
		}

		releaseKeys();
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

	/**
	 * The way on from the ad screens: closes them and opens the sound prompt.
	 */
	public static void exitGame() {
		while(isActive()) {
			popScreen();
		}
		dispatchEvent(40, -1);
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
								setOption(item[5], item[6]);
							}
						}

						GameUtil.stopMusic();
						GameUtil.stopSounds();

						try {
							DataOutputStream out = GameUtil.openOutput(0);
							// The record is one length byte, 10, followed by the first 10 options,
							// the same layout getOption reads back.
							out.write(10);
							out.write(optionData, 0, 10);
							GameUtil.flushSave();
						} catch (Throwable e) {
							;
						}

						menu.popState();
						return;
					case 4099:
						// Restores the options copied by backupOptions. Clearing optionBackup makes the
						// next backupOptions allocate a new buffer.
						System.arraycopy(optionBackup, 0, optionData, 0, optionBackup.length);
						optionBackup = null;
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
						AdScreen.init();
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

						Menu.processCommand(command, data);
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
						Menu.createMenu(37, 10, 12);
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
						restoreFrame((int[])topScreen().userData);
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
						setOption(0, 0);
						if(getOption(4) == 0 && getOption(5) == 0) {
							setOption(4, 100);
						}

						if(getOption(4) > 0) {
							GameUtil.playSound(1);
						}

						topScreen().open(38);
						GameUtil.clearPending();
						GameUtil.playFx(0);
						return;
					case 19:
						setOption(4, 0);
						setOption(5, 0);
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
						if(player.phase != 9 && selectedItem.quantity > 0) {
							// The item is used before its quantity is reduced. Items not found in
							// the inventory, and non-consumables, return with their quantity
							// unchanged.
							runScript(selectedItem.counts[11], selectedItem, true);
							int fx;
							if((fx = getGroupValue(lowestBit(selectedItem.counts[9]), 3)) > 0) {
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
							int bit = GameUtil.randomBit(remaining);
							remaining &= ~(1 << bit);
							int[] values = minigameRows[row];
							values[0] = bit;
							values[1] = GameUtil.randomBetween(100, 200);
							// The start is drawn between 0 and 1000 minus the row's width, keeping
							// the whole row inside 0..1000.
							values[4] = GameUtil.randomBetween(0, 1000 - values[1]);
							// Rows with an even bit move in the negative direction and odd bits in
							// the positive.
							values[2] = GameUtil.randomBetween(25, 50) * ((bit & 1) == 0?-1:1);
							// The chance of type 2 rises one percent per stage: 20 percent at
							// stage 0, 25 at stage 5.
							if(GameUtil.random(100) < 20 + stageInfo[1]) {
								values[3] = 2;
							} else {
								values[3] = GameUtil.random(2);
							}

							// Columns 5 to 14 all start at the row's start position.
							for(int column = 5; column <= 14; ++column) {
								values[column] = values[4];
							}
						}

						minigameX = 500;
						minigameY = 660;
						minigameDirection = 5;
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
							text = new StringBuffer().append(GameUtil.getString(65580)).append('\n')
									.append(GameUtil.getString(65581)).append(' ').append(GameUtil.getString(65583))
									.append('\n').append('\n').append(GameUtil.getString(65579)).append('\n')
									.append(GameUtil.getString(393217)).append('\n').append('\n')
									.append(GameUtil.getString(65578)).append('\n').append(GameUtil.getString(393216))
									.append('\n').append('\n').toString();
						} else {
							text = new StringBuffer().append(GameUtil.getString(65580)).append('\n')
									.append(GameUtil.getString(327754 + stageInfo[1] - 4)).append(' ')
									.append(GameUtil.getString(65583)).append('\n').append('\n')
									.append(GameUtil.getString(65579)).append('\n').append(GameUtil.getString(getFlag(3)))
									.append('\n').append('\n').append(GameUtil.getString(65578)).append('\n')
									.append(GameUtil.getString(getFlag(4))).append('\n').append('\n').toString();
						}

						infoMenu.addTextItem(107, GameUtil.addString(text), 4);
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
					GameUtil.playMusic(-1);
					GameUtil.playMusic(1);
					AdScreen.showBanner();
					return;
				}
			} catch (Throwable e) {
				return;
			}
		}
	}

   /**
    * Handles a key action for the current screen and returns true if the action was used. A true
    * result stops the scan in updateActions. Any Throwable is swallowed, and handled then keeps
    * whatever value it had, which is false for screen 0.
    */
   private static boolean runAction(int action, boolean doubleTap, boolean repeat) {
      boolean handled = false;

      try {
         switch(currentMenu) {
         case 0:
            if(action == 1) {
               onPaused(true);
               handled = true;
               break;
            }

            boolean consumed = false;
            switch(currentScreen) {
            case 0:
               int speed;
               // The speed has a floor of 10, so a slowed player still moves at least 10 per step.
               if((speed = player.getSpeed()) < 10) {
                  speed = 10;
               }

               // While the player is in phase 9 or 11–15, movement and action keys are ignored.
               // The menu keys 8, 21 and 22 in the next switch still work.
               switch(player.phase) {
               case 9:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
                  break;
               default:
                  switch(action) {
                  case 2:
                     player.storedParam = -1;
                     player.timer = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(0, -speed, doubleTap || player.owner == null);
                     break;
                  case 3:
                     player.storedParam = -1;
                     player.timer = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(-speed, 0, doubleTap || player.owner == null);
                     break;
                  case 4:
                     player.storedParam = -1;
                     player.timer = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(speed, 0, doubleTap || player.owner == null);
                     break;
                  case 5:
                     player.storedParam = -1;
                     player.timer = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(0, speed, doubleTap || player.owner == null);
                     break;
                  case 6:
                     switch(player.phase) {
                     case 1:
                     case 4:
                        // Checks a 24×24 box whose centre is 12 ahead of the player in the facing
                        // direction. The offsets are shifted left by 4 to match the posX/posY
                        // scale. For example, facing (1,0) gives x from posX to posX+384 and y
                        // from posY-192 to posY+192. A hit on a fresh press uses the key and skips
                        // performAction.
                        if(!repeat && checkCollisions(player, 1, player.posX + (directionDeltaX(player.facing) * TILE_SIZE / 2 - 12 << 4), player.posY + (directionDeltaY(player.facing) * TILE_SIZE / 2 - 12 << 4), player.posX + (directionDeltaX(player.facing) * TILE_SIZE / 2 + 12 << 4), player.posY + (directionDeltaY(player.facing) * TILE_SIZE / 2 + 12 << 4))) {
                           consumed = true;
                           break;
                        }

                        player.performAction(Unit.lastCommand, -1);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 7:
                     AdScreen.openAd();
                     break;
                  case 9:
                     player.activateReserve(Unit.lastSlot);
                     break;
                  case 10:
                     player.setPhase((byte)6);
                     break;
                  default:
                     break;
                  }
                  break;
               }

               switch(action) {
               case 8:
                  dispatchEvent(41, -1);
                  break;
               case 21:
                  areaName = GameUtil.getString(20);
                  initMenuGrid();
                  // skillTable holds 15 ints per record, so this counts records and walks them
                  // from last to first.
                  int index = skillTable.length / 15;

                  while(--index >= 0) {
                     if(player.isKnown(index)) {
                        setMenuEntry(index, 3, index);
                     }
                  }

                  if(Unit.lastSlot != -1) {
                     gridCursor = Unit.lastSlot;
                  } else {
                     selectFirstFilled();
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 22:
                  areaName = GameUtil.getString(19);
                  initMenuGrid();
                  int size = player.items.size();

                  while(--size >= 0) {
                     Item item;
                     // Only items with bit 8 set in counts[10] are listed. Each item's grid
                     // position comes from column 7 of its itemRows row.
                     if(((item = (Item)player.items.elementAt(size)).counts[10] & 8) != 0) {
                        int code = item.code;
                        setMenuEntry(itemRows[code][7], 2, size);
                     }
                  }

                  if(equippedItem != null) {
                     gridCursor = equippedItem.counts[7];
                  } else {
                     selectFirstFilled();
                  }

                  updateTitle();
                  consumed = true;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               switch(action) {
               case 8:
                  dispatchEvent(41, -1);
                  break;
               default:
                  break;
               }
               break;
            case 5:
               // Scrolling starts only when minigameDirection is 5. A key is ignored once minigameX
               // or minigameY has reached the bound for that direction.
               if(minigameDirection == 5) {
                  switch(action) {
                  case 2:
                     if(minigameY >= 0) {
                        minigameDirection = 0;
                     }
                     break;
                  case 3:
                     if(minigameX > 100) {
                        minigameDirection = 3;
                     }
                     break;
                  case 4:
                     if(minigameX < 900) {
                        minigameDirection = 1;
                     }
                     break;
                  case 5:
                     if(minigameY < 800) {
                        minigameDirection = 2;
                     }
                     break;
                  default:
                     break;
                  }
               }

               // The key is never reported as used here, so later actions bound to the same key
               // still run.
               consumed = false;
               break;
            case 6:
               int slot = -1;
               switch(action) {
               case 2:
                  if((gridCursor -= gridColumns) < 0) {
                     gridCursor += gridColumns;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 3:
                  if(gridCursor % gridColumns > 0) {
                     --gridCursor;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 4:
                  if(++gridCursor >= gridColumns * gridRows) {
                     --gridCursor;
                  }

                  // Moving right never lands on the first cell of the second half. For example,
                  // with gridColumns 4 and gridRows 4, the cursor stays on 7 instead of reaching 8.
                  if(gridCursor == gridColumns * gridRows / 2) {
                     --gridCursor;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 5:
                  if((gridCursor += gridColumns) >= gridColumns * gridRows) {
                     gridCursor -= gridColumns;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 6:
               case 16:
                  selectSlot(gridCursor);
                  consumed = true;
                  break;
               case 8:
               case 21:
               case 22:
                  clearSelection();
                  consumed = true;
                  break;
               // actions 12..20 (without 16) pick slots 0..7 directly
               case 20:
                  ++slot;
               case 19:
                  ++slot;
               case 18:
                  ++slot;
               case 17:
                  ++slot;
               case 15:
                  ++slot;
               case 14:
                  ++slot;
               case 13:
                  ++slot;
               case 12:
                  ++slot;
                  selectSlot(slot);
                  if(gridEntries != null) {
                     updateTitle();
                  }

                  consumed = true;
                  break;
               default:
                  consumed = false;
                  break;
               }
               break;
            case 8:
               switch(action) {
               case 0:
                  textDirection = 1;
                  break;
               default:
                  break;
               }
               break;
            case 9:
            case 10:
               // Any action on sub-screens 9 and 10 clears the pending move state and the owner,
               // then returns to sub-screen 0.
               player.storedParam = -1;
               player.timer = -1;
               player.owner = null;
               setScreen(0);
               break;
            default:
               break;
            }

            handled = consumed;
            break;
         case 1:
            if(action == 1) {
               onPaused(true);
               handled = true;
               break;
            }

            handled = menuStack[topMenu].handleKey(action, doubleTap, repeat);
            break;
         case 2:
            if(action == 1) {
               onPaused(false);
               handled = true;
               break;
            }

            // digit keys append one 4-bit digit to the entered code
            if(action >= 11 && action <= 20) {
               // action-11 gives 0–9. Each digit shifts typedCode left by 4, so digits 1 then 2
               // give 0x12. A long keeps only the last 16 digits.
               handleCode(typedCode = typedCode << 4 | action - 11);
            }
            break;
         case 3:
            if(action == 0 && !repeat) {
               // A fresh select skips the animation. If the panel is still opening, its pending
               // command runs at once before the panel closes.
               if(transitionDirection == 1) {
                  handleCommand(pendingCommand, 0);
               }

               transitionDirection = 0;
               resetLabels(transitionKey);
               handled = true;
            }
            break;
         case 8:
            if(action == 0) {
               splashTime = -1;
            }
            break;
         case 9:
            if(action == 0) {
               // While busy is set, select sends command 4100 instead of dismissing the message.
               if(busy) {
                  handleCommand(4100, 0);
                  break;
               }

               if(locked) {
                  textLines = null;
                  textIndex = -1;
                  locked = false;
               }
            }
            break;
         case 10:
            handled = false;
            break;
         default:
            break;
         }
      } catch (Throwable error) {
         ;
      }

      return handled;
   }

   /**
    * Runs when a key that was held is let go. Releasing action 10 puts the player in phase 1
    * unless the phase is 9. It always returns false, so a release never stops the action scan.
    */
   private static boolean runAltAction(int action) {
      try {
         switch(currentMenu) {
         case 0:
            switch(currentScreen) {
            case 0:
               if(player.phase != 9) {
                  switch(action) {
                  case 10:
                     player.setPhase((byte)1);
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      } catch (Throwable error) {
         ;
      }

      return false;
   }

   public static void applyScreenSize(int width, int height) {
      GameUtil.screenWidth = width;
      GameUtil.screenHeight = height;
      if(AdScreen.isLoading()) {
         onPaused(false);
      }

      if(isActive()) {
         // Menus form a stack from bottomMenu to topMenu inclusive. Every layer is refreshed for
         // the new size.
         for(int index = bottomMenu; index <= topMenu; ++index) {
            menuStack[index].refresh(true);
         }
      }

      if(currentMenu == 9 && textIndex != -1) {
         // The message is wrapped again for the new width, with 5 pixels left over, and the
         // message screen stays current.
         textLines = GameUtil.wrapText(GameUtil.getString(textIndex), Font.getDefaultFont(), GameUtil.screenWidth - 5);
         onPaused(true);
         currentMenu = 9;
      }
   }

   public static void delayBriefly() {
      try {
         Thread.sleep(200L);
      } catch (Exception error) {
         ;
      }
   }

   /**
    * Starts a panel animation of the given type. phase 1 means opening. Setting currentMenu to -1
    * makes run() choose the screen again before the next paint.
    */
   public static void startTransition(int key, int command) {
      transitionKey = key;
      pendingCommand = command;
      transitionDirection = 1;
      panelHeight = getPanelHeight(transitionKey, transitionDirection);
      panelStep = 0;
      currentMenu = -1;
   }

   public final void run() {
      // A pass that ends with currentMenu at -1 runs again at once, with no repaint in between.
      // The loop returns with no further scheduling once running is false.
      do {
         try {
            this.frameStart = System.currentTimeMillis();
            long elapsed;
            // Each frame lasts at least 100 ms. If 30 ms passed since the last frame, it sleeps 70
            // ms.
            if((elapsed = this.frameStart - this.lastFrameStart) < 100L) {
               long wait = 100L - elapsed;

               try {
                  Thread.sleep(wait);
               } catch (Exception error) {
                  ;
               }
            }

            this.lastFrameStart = System.currentTimeMillis();
            selectState: {
               // Screen priority runs as follows. A pending message wins first. Levels 0, 6 and 7
               // are kept as they are. After those come the loader, then the splash, then the
               // pause screen, then a transition, then a menu, then the game.
               if(textIndex != -1) {
                  currentMenu = 9;
               } else if(currentMenu != 0 && currentMenu != 6 && currentMenu != 7) {
                  if(loader != null) {
                     currentMenu = 5;
                  } else if(splashImage != null) {
                     // Each splash image shows for 3000 ms, or 30 frames. Images load in order as
                     // /s1.png, /s2.png and so on. The first one that is missing ends the splash
                     // and sends command 6145.
                     if((splashTime -= 100) <= 0) {
                        splashTime = 3000;

                        try {
                           splashImage = Image.createImage("/s" + ++currentScreen + ".png");
                        } catch (Exception error) {
                           splashImage = null;
                           currentScreen = -1;
                           handleCommand(6145, 0);
                           break selectState;
                        }
                     }

                     currentMenu = 8;
                  } else {
                     if(paused) {
                        if(!AdScreen.isLoading() || AdScreen.mode != 2) {
                           currentMenu = 2;
                           break selectState;
                        }

                        onPaused(false);
                     }

                     if(transitionDirection != 0) {
                        currentMenu = 3;
                     } else if(topMenu != -1) {
                        currentMenu = 1;
                     } else {
                        currentMenu = 0;
                     }
                  }
               }
            }

            // The clock gains 100 per frame, but only while the game is not paused. Time spent
            // paused does not count toward the double-tap window.
            if(!paused) {
               clock += 100;
            }

            updateActions();
            switch(currentMenu) {
            case 0:
               // splashTime is a one-shot timer, and 0 means it is off. When it runs out, intent
               // is sent once.
               if(splashTime != 0 && (splashTime -= 100) <= 0) {
                  splashTime = 0;
                  handleCommand(intent, 0);
               }

               updateState();
               break;
            case 1:
               AdScreen.layoutBanner(true);
               break;
            case 3:
               // panelStep counts up while the panel opens and down while it closes. When it
               // passes panelHeight, the pending command runs and the panel starts closing from its
               // closing height. Dropping below 0 ends the transition.
               panelStep += transitionDirection;
               if(transitionDirection == 1) {
                  if(panelStep > panelHeight) {
                     handleCommand(pendingCommand, 0);
                     pendingCommand = -1;
                     transitionDirection = -1;
                     panelStep = panelHeight = getPanelHeight(transitionKey, transitionDirection);
                  }
                  break;
               }

               if(panelStep < 0) {
                  transitionDirection = 0;
                  resetLabels(transitionKey);
               }
               break;
            case 5:
               // Waits for the loader thread to finish, then sends its result and slot once and
               // drops the thread.
               if(loader != null && !loader.isAlive()) {
                  handleCommand(loader.result, loader.slot);
                  onPaused(false);
                  loader = null;
               }
               break;
            default:
               break;
            }

            Thread.yield();
         } catch (Throwable error) {
            ;
         }

         if(!started) {
            return;
         }
      } while(currentMenu == -1);

      // Queues the next frame on the UI thread after this one.
      Display.getDisplay(this).callSerially(this);
      canvas.repaint();
   }

   public static synchronized void paint(Graphics graphics) {
      try {
         switch(currentMenu) {
         case 0:
         case 1:
         case 3:
         case 7:
            if(topMenu == -1) {
               paintScreen(graphics);
            } else {
               // When the bottom menu is autoSize, it draws its own background and the game screen
               // is not painted under it.
               if(menuStack[bottomMenu].autoSize) {
                  Menu.drawBackground(graphics, menuStack[bottomMenu]);
               } else {
                  paintScreen(graphics);
               }

               for(int index = bottomMenu; index <= topMenu; ++index) {
                  Menu.drawItems(graphics, menuStack[index]);
               }

               Menu.drawSoftKeys(graphics, menuStack[topMenu]);
            }

            if(transitionDirection != 0) {
               int type = transitionKey;
               int step = panelStep;
               int total = panelHeight;
               byte direction = transitionDirection;
               switch(type) {
               case 0:
                  // Slide offset for the panel. It uses n = 2·(total−step) frames, with dy = 1+…+n
                  // and dx summing down from 2·total−1. For total 4 and step 3, n is 2, dx is 7+6
                  // = 13 and dy is 1+2 = 3. At step = total the offset is 0.
                  int limit = total << 1;
                  int dy = 0;
                  int dx = 0;
                  int stepY = 0;
                  int stepX = limit;

                  for(int frame = step << 1; frame < limit; ++frame) {
                     --stepX;
                     dx += stepX;
                     ++stepY;
                     dy += stepY;
                  }

                  graphics.translate(dx, dy);
                  drawInventory(graphics, false);
                  graphics.translate(-dx, -dy);
                  break;
               case 2:
               case 3:
                  GameUtil.fillScreen(graphics, GameUtil.getColor(32));
                  String[] lines;
                  if((lines = screenTexts) != null) {
                     // One label line appears every two steps.
                     int count = Math.min(step / 2, lines.length);
                     int y = 0;

                     for(int line = 0; line < count; ++line) {
                        GameUtil.drawString(graphics, 5, y, lines[line], 2, Graphics.TOP | Graphics.LEFT, 0, GameUtil.getColor(33), 0);
                        y += GameUtil.getFontHeight(2);
                     }
                  }
                  break;
               case 4:
                  Menu menu;
                  int top = (menu = topScreen()).contentTop;
                  graphics.setColor(GameUtil.getColor(32));

                  for(; top < menu.contentBottom; top += 8) {
                     for(int row = 0; row < step; ++row) {
                        // total−1 is used as a bit mask, so the line offsets wrap correctly only
                        // when total is a power of two.
                        int lineY = top + (row * 3 & total - 1);
                        graphics.drawLine(menu.contentLeft, lineY, menu.contentRight, lineY);
                     }
                  }
                  break;
               case 5:
                  if(direction == -1) {
                     GameUtil.fillScreen(graphics, GameUtil.blendColor(0, 5683455, step, 10));
                     paintBackground(graphics);
                  } else {
                     drawStatusBars(graphics, type, step);
                  }
                  break;
               case 6:
                  if(direction == -1) {
                     GameUtil.fillScreen(graphics, GameUtil.blendColor(0, 14483456, step, 10));
                     paintBackground(graphics);
                  } else {
                     drawStatusBars(graphics, type, step);
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 2:
            if(topScreen() == null) {
               paintMapOverlay(graphics);
               break;
            }

            GameUtil.fillScreen(graphics, 16777215);
            String[] text;
            int half = (text = GameUtil.wrapText(GameUtil.getString(48) + "\n" + GameUtil.getString(49) + " " + GameUtil.getString(getFirstKeyName()), GameUtil.getFont(0), GameUtil.screenWidth - 10)).length * GameUtil.getFontHeight(0) / 2;

            for(int line = 0; line < text.length; ++line) {
               GameUtil.drawString(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - half + line * GameUtil.getFontHeight(0), text[line], 0, Graphics.TOP | Graphics.HCENTER, 0, GameUtil.getColor(16), 0);
            }
            break;
         case 4:
            break;
         case 5:
            if(loader != null) {
               paintLoadingScreen(graphics, loader.mode, loader.progress);
            }
            break;
         case 6:
            break;
         case 8:
            GameUtil.fillScreen(graphics, GameUtil.getColor(0 + currentScreen));
            // Anchor 20 is Graphics.TOP|LEFT, so the image's top-left corner is placed to centre
            // it on screen.
            graphics.drawImage(splashImage, (GameUtil.screenWidth - splashImage.getWidth()) / 2, (GameUtil.screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            break;
         case 9:
            paintMessage(graphics);
            break;
         case 10:
            break;
         default:
            break;
         }
      } catch (Throwable error) {
         ;
      }

   }

   private static void paintMessage(Graphics graphics) {
      GameUtil.fillScreen(graphics, 0);
      if(textLines != null) {
         int height;
         // Centres the block of lines vertically: y = (screenHeight − lineHeight·lines)/2.
         int y = (-((height = Font.getDefaultFont().getHeight()) * textLines.length) + GameUtil.screenHeight) / 2;

         for(int line = 0; line < textLines.length; ++line) {
            GameUtil.drawString(graphics, GameUtil.screenWidth / 2, y, textLines[line], -1, Graphics.TOP | Graphics.HCENTER, 1, 16777215, 0);
            y += height;
         }
      }
   }

   /**
    * Always returns null.
    */
   public static LoadThread detachLoader() {
      loader = null;
      return null;
   }

   /**
    * In each action entry, index 0 is the action id, index 1 the flags and index 2 the last press
    * time. Only the key codes from index 3 on are remapped.
    */
   public static void remapActions() {
      int length = keyBindings.length;

      while(--length >= 0) {
         int[] action;
         int index = (action = keyBindings[length]).length;

         while(--index >= 3) {
            action[index] = findIndex(action[index]);
         }
      }

   }

   // Compares the keys held now with the previous frame and fires press, repeat and release handlers.
   private static void updateActions() {
      // lastActions keeps last frame's set of matched actions, and activeActions is rebuilt for
      // this frame. Each set is one bit per action, so there can be at most 32 actions.
      lastActions = activeActions;
      activeActions = 0;
      // Keys reported as pressed this frame become active.
      heldKeys |= pressedKeys;
      if(releasedKeys != 0) {
         // A key that is both pressed and released within one frame is not removed until the next
         // frame, so a very short tap is still seen for one frame.
         int released = (releasedKeys &= heldKeys) & ~pressedKeys;
         releasedKeys &= ~released;
         heldKeys &= ~released;
      }

      pressedKeys = 0;
      int keys = heldKeys;
      int length = keyBindings.length;

      while(--length >= 0) {
         boolean handled = false;
         boolean matched = false;
         // This decides whether the key is held from the last frame or freshly pressed.
         boolean wasDown = (lastActions & 1 << length) != 0 && (releasedKeys & 1 << length) == 0;
         int[] action;
         int flags = (action = keyBindings[length])[1];
         int index = action.length;

         while(--index >= 3) {
            if((keys & 1 << action[index]) != 0) {
               matched = true;
               break;
            }
         }

         if(matched) {
            activeActions |= 1 << length;
            if(wasDown) {
               if((flags & 2) != 0) {
                  handled = runAction(action[0], false, true);
               }
            } else {
               boolean doubleTap = false;
               int now = clock;
               // Flag 1 fires on press, flag 2 fires on repeat while held, and flag 4 fires on a
               // double tap. A double tap means a second press within 500 on the clock
               // clock, or 5 frames. With only flag 4 set, a single press does nothing but record
               // its time.
               if((flags & 4) != 0) {
                  doubleTap = now - action[2] <= 500;
               }

               action[2] = now;
               if((flags & 1) != 0 || doubleTap) {
                  handled = runAction(action[0], doubleTap, false);
               }
            }
         } else if(wasDown) {
            handled = runAltAction(action[0]);
         }

         // Actions are scanned from the highest index down. The first one that uses the key stops
         // the scan, so lower-index actions on the same key do not fire this frame.
         if(handled) {
            releaseKeys();
            return;
         }
      }

   }

	private static int findIndex(int key) {
		int index = -1;
		// keyMap holds (key, value) pairs. The scan runs from the last pair down, so the last
		// matching pair wins; the result is the pair index, or -1.
		for (int i = keyMap.length; (i -= 2) >= 0;) {
			if (keyMap[i] == key) {
				index = i >> 1;
				break;
			}
		}
		return index;
	}

	public static void handleKey(int key, boolean pressed) {
		// Java uses only the low five bits of a shift count, so pair index 32 reuses bit 0 and -1
		// sets bit 31.
		int bit = findIndex(key);
		if (pressed) {
			releaseKeys();
			// A press first marks every held key released, then sets its own pressed bit; a
			// release marks its bit alone.
			pressedKeys |= 1 << bit;
		} else
			releasedKeys |= 1 << bit;
	}

	public static void releaseKeys() {
		releasedKeys |= heldKeys | pressedKeys;
	}

	public static String formatSignature(int actionIndex, int itemIndex) {
		StringBuffer buffer = null;

		int[] action = keyBindings[actionIndex];
		int[] keyGroup = keyCodeGroups[itemIndex];
		// Entries from index 3 on are pair indexes, and each prints the pair's value. Example for
		// two entries and two keys: "v1, v2:\nk1 / k2 \n\n".
		for (int index = 3; index < action.length; index++) {
			if (buffer == null) {
				buffer = new StringBuffer();
			} else {
				buffer.append(',');
				buffer.append(' ');
			}

			buffer.append(GameUtil.getString(keyMap[(action[index] << 1) + 1]));
		}
		buffer.append(':').append('\n');

		int length = keyGroup.length;
		for (int i = 0; i < length; i++) {
			buffer.append(GameUtil.getString(keyGroup[i]));
			buffer.append(' ');
			if (i + 1 < length) {
				buffer.append('/');
				buffer.append(' ');
			}
		}
		buffer.append('\n');
		buffer.append('\n');
		return buffer.toString();
	}

	private static int getFirstKeyName() {
		int[] row = keyBindings[1];
		return 3 < row.length ? keyMap[(row[3] << 1) + 1] : 0;
	}

	private static void updateState() {
		AdScreen.refreshLayout();
		switch (currentScreen) {
			case 0:
			case 1:
			case 3:
			case 6:
			case 7:
			case 9:
			case 10: {
				// When the countdown in stageInfo[24] runs out, reset the affected objects
				if (stageInfo != null && stageInfo[24] > 0 && (stageInfo[24] -= 100) <= 0) {
					stageInfo[24] = 0;
					int expiredIndex = actorCount;
					while (--expiredIndex >= 0) {
						GameObject object = actors[expiredIndex];
						switch (object.typeIndex) {
							case 19:
							case 20:
							case 21:
								if (object.phase != 10) {
									((Unit) object).setState(2);
								}
								continue;
							case 26:
							case 27:
							case 28:
								object.setPhase((byte) 1);
								continue;
							default:
								continue;
						}
					}
				}
				resumeSuspended();
				updateCamera(false);

				// Visible area in tiles of 24 pixels
				int centerCol = scrollX / TILE_SIZE;
				int centerRow = scrollY / TILE_SIZE;
				int halfCols = GameUtil.screenWidth / TILE_SIZE / 2 + 2;
				int halfRows = GameUtil.screenHeight / TILE_SIZE / 2 + 2;
				visibleTop = centerRow - halfRows;
				visibleLeft = centerCol - halfCols;
				visibleRight = centerCol + halfCols;
				visibleBottom = centerRow + halfRows + 6;
				int topPx = visibleTop * TILE_SIZE;
				int leftPx = visibleLeft * TILE_SIZE;
				int rightPx = visibleRight * TILE_SIZE;
				int bottomPx = visibleBottom * TILE_SIZE;

				// Records of 8 shorts; x at 6, y at 7
				if (decals != null) {
					int decalIndex = decalCount;
					while (--decalIndex >= 0) {
						int base = decalIndex << 3;
						short x = decals[base + 6];
						short y = decals[base + 7];
						if (y >= topPx && x >= leftPx && x <= rightPx) {
							if (y <= bottomPx) {
								if (decals[base] != -1) {
									GameUtil.advanceAnimation(decals, base);
								}
								continue;
							}
							// Scanning from the last record, this break assumes y does not fall as
							// the index falls, so the first record past the bottom ends the pass.
							// Records with -1 in their first short are passed over without
							// drawing.
							break;
						}
					}
				}

				int spriteIndex = actorCount;
				while (--spriteIndex >= 0) {
					GameObject object = actors[spriteIndex];
					object.update();
					if ((object.flags & 1) == 0 || object.cellY > visibleBottom || object.cellX > visibleRight
							|| object.cellX < visibleLeft) {
						continue;
					}
					if (object.cellY < visibleTop) {
						// The break assumes cellY does not rise as the index falls; once it
						// triggers, sprites with a lower index get no update() this tick.
						break;
					}
					if ((layerFlags[object.cellY][object.cellX] & 0x40) != 0) {
						object.advanceActions();
					}
				}

				int timerIndex = corpseCount;
				while (--timerIndex >= 0) {
					corpseTimers[timerIndex] -= 100;
					// Integer division truncates toward zero, so any value from -99 to 99 removes
					// the corpse. Example: 450 becomes 350 and spawns the effect once, then 250,
					// 150, 50 and removal.
					switch (corpseTimers[timerIndex] / 100) {
						case 0:
							removeCorpse(timerIndex);
							continue;
						case 3: {
							GameObject effect = new GameObject((byte) 11);
							effect.setPosition(148, 287);
							effect.owner = corpses[timerIndex];
							addObject(effect);
							continue;
						}
						default:
							continue;
					}
				}

				// Sort sprites by depth
				int count = actorCount;
				int start = 0;
				boolean sorted;
				// Each pass carries the smallest remaining depth down to start, so start can
				// advance. The strict comparison keeps equal depths in order, and counts of 0 or 1
				// finish in one pass.
				do {
					sorted = true;
					int i = count;
					while (--i > start) {
						GameObject previous = actors[i - 1];
						GameObject current = actors[i];
						if (previous.packed > current.packed) {
							actors[i - 1] = current;
							actors[i] = previous;
							sorted = false;
						}
					}
					start++;
				} while (!sorted);

				lastVisible = actorCount;
				GameObject last;
				// Stops at index 0 even if that sprite is off screen. With no sprites lastVisible
				// ends at -1, and firstVisible is clamped to 0 below.
				while (--lastVisible > 0 && ((last = actors[lastVisible]).cellY >= visibleBottom
						|| last.cellX >= visibleRight || last.cellX <= visibleLeft)) {
				}
				firstVisible = lastVisible;
				while (--firstVisible > 0 && actors[firstVisible].cellY >= visibleTop) {
				}
				if (firstVisible < 0) {
					firstVisible = 0;
				}

				if (effects != null) {
					int hudIndex = effects.length;
					while (--hudIndex >= 0) {
						int[] hudItem = effects[hudIndex];
						// hudItem[2] counts ticks left. Each tick lowers hudItem[1] by 16, and the
						// label is dropped once the count passes below 0.
						if (hudItem[2] >= 0) {
							hudItem[1] -= 16;
							if (--hudItem[2] < 0) {
								effectTexts[hudIndex] = null;
							}
						}
					}
				}

				// Slide the message lines in, hold them, then slide them out
				if (screenTexts != null) {
					// With a negative direction, lines rise one pixel per tick until screenTexts.length
					// + 1 lines fit above the bottom, then hold while textTime runs down by 100
					// per tick. Otherwise the hold comes first, and the lines then sink until off
					// screen.
					if (textDirection < 0) {
						int targetY = GameUtil.screenHeight - (screenTexts.length + 1) * GameUtil.getFontHeight(0);
						if (textTop > targetY) {
							textTop--;
						} else {
							textTop = targetY;
							if ((textTime -= 100) < 0) {
								screenTexts = null;
							}
						}
					} else if ((textTime -= 100) < 0) {
						if (textTop < GameUtil.screenHeight + 1) {
							textTop++;
						} else {
							screenTexts = null;
						}
					}
				}

				// Acquire or drop the player's target
				if (currentScreen != 10 && Unit.lastSlot != -1) {
					// Slot value 2 of 0..4 allows targeting; any other value drops the target. In
					// state 10, or with no slot, the target is left as is.
					targeting: switch (getSkillValue(Unit.lastSlot, 2)) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4: {
							// Example: slot value 9 of 4 gives 5 * 384 = 1920 and rangeSq 3686400.
							// rangeSq fits an int only while range is at most 46340, so slot value
							// 9 must stay below 120.
							int range = Math.max(3, 1 + getSkillValue(Unit.lastSlot, 9)) * 384;
							int rangeSq = range * range;
							// A new target needs line of sight and a 0x40 tile. Keeping one
							// rechecks only state, category, field of view and range.
							if (player.target == null) {
								int candidateIndex = lastVisible;
								GameObject candidate;
								// Candidates run from lastVisible - 1 down to firstVisible;
								// running out leaves the target null.
								do {
									candidateIndex--;
									if (candidateIndex < firstVisible) {
										break targeting;
									}
								} while ((candidate = actors[candidateIndex]).mode != 3
										|| (candidate.flags & 4) == 0
										|| !isInFront(player.facing, player.posX, player.posY, candidate.posX,
												candidate.posY)
										|| player.distanceSq(candidate) > rangeSq
										|| !hasLineOfSight(player.cellX, player.cellY, candidate.cellX, candidate.cellY)
										|| (layerFlags[candidate.cellY][candidate.cellX] & 0x40) == 0);
								player.target = (Unit) candidate;
								break;
							}
							if (player.target.phase != 10 && player.target.mode == 3
									&& isInFront(player.facing, player.posX, player.posY, player.target.posX,
											player.target.posY)
									&& player.distanceSq(player.target) <= rangeSq) {
								break;
							}
							player.target = null;
							break;
						}
						default:
							player.target = null;
							break;
					}
				}
				spawnRandomPickup();
				return;
			}
			case 4: {
				Menu menu = Menu.createMenu(65577, 9, 12);
				menu.commandArg = 5;

				// Preselect the save slot with the newest timestamp
				long l_52_ = 0L;
				for (int slot = 4; slot <= 5; slot++) {
					if (GameUtil.hasRecord(slot)) {
						long time = 0L;
						try {
							// Each save starts with a long timestamp followed by an int; only
							// those two are read.
							DataInputStream dis = GameUtil.openRecord(slot);
							time = dis.readLong();
							dis.readInt();
							dis.close();
						} catch (Throwable _ex) {
						}
						// Slot 5 is the default. Slot 4 wins when its time is positive and not
						// older than slot 5's. A save that fails to read counts as time 0.
						if (time > l_52_)
							menu.commandArg = slot;
						l_52_ = time;
					}
				}
				break;
			}

			case 5: {
				int itemHeight = GameUtil.getSpriteHeight(217);
				int itemOffsetY = centerOffset(itemHeight);
				int borderH = (itemHeight * 3) / 4;
				// minigameX is in thousandths of screen width (500 is mid screen), and minigameY is
				// in hundredths of a row height below the first row's center.
				int localTouchX = minigameX * GameUtil.screenWidth / 1000;
				int localTouchY = itemOffsetY + minigameY * itemHeight / 100;

				int itemCount = minigameRows.length;
				// Row layout: 0 row number, 1 width and 4 x position in thousandths of screen
				// width, 2 speed per tick, 3 action on touch, 5..14 past positions.
				while (--itemCount >= 0) {
					int[] itemRow = minigameRows[itemCount];
					for (int m = 14; m >= 5; )
						itemRow[m--] = itemRow[m];
					itemRow[4] += itemRow[2];
					// An item leaving on the right re-enters fully hidden on the left, and vice
					// versa.
					if (itemRow[4] > 1000)
						itemRow[4] = -itemRow[1];
					else if (itemRow[4] < -itemRow[1])
						itemRow[4] = 1000;
					int y = itemOffsetY + itemRow[0] * itemHeight;
					int yStart = y - borderH / 2;
					int startPos = itemRow[4];
					int endPos = itemRow[4] + itemRow[1];
					int yEnd = y + borderH / 2;
					int xStart = startPos * GameUtil.screenWidth / 1000;
					int xEnd = endPos * GameUtil.screenWidth / 1000;
					// The hit area is the item's x span across three quarters of a row height,
					// centered on the row.
					if ((localTouchY > yStart) && (localTouchY < yEnd) && (localTouchX > xStart) && (localTouchX < xEnd)) {
						switch (itemRow[3]) {
						case 0:
							minigameDirection = 5;
							continue;
						case 1:
							minigameDirection = 5;
							minigameX = 500;
							minigameY = 660;
							continue;
						case 2:
							dismissMenu(itemRow[3]);
							continue;
						default:
							continue;
						}
					}
				}

				// 5 means no scroll in progress; 0 and 2 move up and down, 1 and 3 right and left,
				// 20 units per tick.
				if (minigameDirection != 5) {
					switch (minigameDirection) {
					case 0:
						minigameY -= 20;
						break;
					case 1:
						minigameX += 20;
						break;
					case 2:
						minigameY += 20;
						break;
					case 3:
						minigameX -= 20;
						break;
					}

					// Stop once the position snaps to a multiple of 100
					switch (minigameDirection & 1) {
					case 0:
						if (minigameY > 0) {
							minigameY = (minigameY + 10) / 20 * 20;
							if (minigameY % 100 == 0)
								minigameDirection = 5;
						}
						break;
					// Falls through into default, which only breaks.
					case 1:
						minigameX = (minigameX + 10) / 20 * 20;
						if (minigameX % 100 == 0)
							minigameDirection = 5;
					default:
						break;
					}
					if (minigameY < -50)
						dismissMenu(-1);
				}
				if ((minigameTime -= 100) <= 0)
					dismissMenu(2);

				return;
			}
			case 8: {
				boolean isCreditsFinished = false;
				if ((screenTexts != null) && (textDirection != 0)) {
					// textTime moves 100 per tick in textDirection. Below 0 it stops at 0;
					// above 2000 the credits end and screen 0 is set.
					if ((textTime += (100 * textDirection)) < 0) {
						textTime = 0;
						textDirection = 0;
						isCreditsFinished = false;
					} else if (textTime > 2000) {
						screenTexts = null;
						isCreditsFinished = true;
					}
				}
				if (isCreditsFinished) {
					setScreen(0);
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	public static void showIntro() {
		Menu aleft = new Menu(39);
		pushScreen(aleft);
	}

	public static int loadFromSlot(int command, int argument) {
		switch (command) {
		case 0:
			loadTables();
			GameUtil.setToggle(16, true);
			// falls through
		case 6:
			GameUtil.setToggle(2, true);
			break;
		case 2:
			loadGame(argument);
			preloadAssets();
			// Loading commands return 12288 without closing the stream here; only the break path
			// and unknown commands close it.
			return 12288;

		case 1:
			if (argument == 1) {
				loadStage(0);
				GameUtil.setToggle(6, true);
				GameUtil.setToggle(5, false);
				GameUtil.setToggle(4, false);
			} else {
				loadLevel(0, 0, -1);
				GameUtil.setToggle(6, false);
				GameUtil.setToggle(5, true);
				GameUtil.setToggle(4, true);
				player.flagMask |= 0x1;
				player.flagMask |= 0x2;
			}
			GameUtil.saveOptions();
			switchSlot(1, true);
			player.recalculateStats();
			Unit.lastSlot = -1;
			equippedItem = null;
			selectedItem = null;
			player.health = 6;
			player.maxHealth = 40;
			// The autosave to slot 5 comes after the new-game health values are set, so it stores
			// them.
			saveGame(5);

			preloadAssets();
			return 12288;

		case 4:
			loadStage(argument);
			switchSlot(1, true);
			preloadAssets();
			saveGame(5);

			return 12288;

		case 3:
			GameUtil.setToggle(6, false);
			GameUtil.setToggle(5, true);
			GameUtil.setToggle(4, true);
			GameUtil.saveOptions();
			// The low byte is the first number and bits 16..23 the second; handleCode packs them
			// the same way.
			loadLevel(argument & 255, argument >>> 16 & 255, -1);
			switchSlot(1, true);
			preloadAssets();
			saveGame(5);
			return 12288;
		}
		ReusableByteStream.closeStream();
		return -1;
	}

	public static void startLoad(int key) {
		switch (key) {
		case 6:
			if ((getOption(1) != 0) || (getOption(3) != 0))
				GameUtil.playSound(1);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			GameUtil.stopSounds();
			playZoneMusic();
			break;
		}
		ReusableByteStream.closeStream();
	}

	private static void handleCode(long code) {
		if (code == 407941L) {
			// resourceCache[1][6] holds the loading state at 0 and stage numbers at 1 and 3; stages
			// advance only when the state is 1.
			int loadingState = ((int[]) resourceCache[1][6])[0];
			int stageNumber0 = ((int[]) resourceCache[1][6])[1];
			int stageNumber1 = ((int[]) resourceCache[1][6])[3];
			if (loadingState == 1) {
				stageNumber1++;
				startLoader(3, stageNumber0 | stageNumber1 << 16, 0);
			}
		} else if (code == 407939L) {
			int loadingState = ((int[]) resourceCache[1][6])[0];
			int stageNumber = ((int[]) resourceCache[1][6])[1];
			if (loadingState == 1) {
				stageNumber++;
				startLoader(3, stageNumber, 0);
			} else
				startLoader(3, 0, 0);
		} else if (code == 5793591L) {
			try {
				Menu menu = new Menu();

				DataInputStream dis = new DataInputStream(
						menu.getClass().getResourceAsStream("/dd"));
				dis.readShort();
				short entryCount = dis.readShort();
				for (int entry = 0; entry < entryCount; entry++) {
					short entryLength = dis.readShort();
					int entryId = dis.readInt();
					// An entry's length counts its 4-byte id, so skipping length - 4 reaches the
					// next entry. Any read error leaves no menu pushed.
					dis.skip(entryLength - 4);
					menu.addItem(201, entryId, 8195, entry);
				}
				menu.rightKeyCommand = 4101;
				menu.rightKeyKind = 2;
				pushScreen(menu);
				onPaused(false);
			} catch (Exception e) {

			}
		} else if (code == 5644931L) { // Shows position and seed
			int[] stageInfoData;
			if ((stageInfoData = stageInfo) != null) {
				int debugText = GameUtil
						.addString(new StringBuffer().append(
								GameUtil.getString(stageInfoData[2]))
								.append('@').append(player.cellX).append(':')
								.append(player.cellY).append('\n').append(
										"Seed: ").append(stageInfoData[5])
								.toString());
				Menu.createMenu(debugText, -1, 4101);
				onPaused(false);
			}
		} else if (code == 2455061029L) {
			if ((player.flags & 0x60) == 0) {
				player.flags |= 0x60;
				player.updateBounds();
			} else
				player.flags &= ~0x60;
		} else if (code == 9234187075L) {
			if ((player.flags & 0x4000) == 0)
				player.flags |= 0x4000;
			else
				player.flags &= ~0x4000;
		} else if (code == 963995447L)
			clearDirtyFlags();
		else if (code == 126232873L)
			player.effectiveModifiers[4] += 10;
		// This check runs for every code after the chain above. The mask ignores bits above 23,
		// and the low nibble must be 7 (flag 2) or 9 (flag 1) to add anything.
		if ((code & 0xfffff0L) == 7497760L) {
			int flag = 0;
			switch ((int) code & 0xf) {
			case 7:
				flag = 2;
				break;
			case 9:
				flag = 1;
				break;
			}
			for (int index = 0; index < itemRows.length; index++) {
				if ((itemRows[index][9] & flag) != 0) {
					Item item = createItem(index);
					player.addItem(item);
				}
			}
		} else if (code == 9216075623L) {
			if (player != null) {
				for (int slot = 15; --slot >= 0;) {
					int charges0 = getSkillValue(slot, 11);
					// Each of the 15 slots gets its slot value 11 as charges with 9 reserves, or
					// 100 charges and no reserves when that value is 1 or less.
					Unit.charges[slot] = charges0 > 1 ? charges0 : 100;
					Unit.reserves[slot] = charges0 > 1 ? 9 : 0;
					player.flagMask |= 1 << slot;
				}
			}
			return;
		}
	}

	public static void showUnitInfo(GameObject userObject) {
		Menu menu = new Menu();
		menu.userData = userObject;
		menu.showInfo();
		pushScreen(menu);
	}

	public static void paintBackground(Graphics graphics) {
		int backgroundColor = GameUtil.getSideFrame(2);
		int worldColor = GameUtil.getSideFrame(0);

		// Bottom edge
		int tileWidth = GameUtil.getSpriteWidth(215);
		int currentX = GameUtil.getSpriteWidth(214);
		int topY = GameUtil.screenHeight - GameUtil.getSpriteHeight(215);
		int welcomeWidth = GameUtil.screenWidth - currentX;

		GameUtil.drawFrameAnchored(graphics, 0, GameUtil.screenHeight, 214, 0, Graphics.BOTTOM | Graphics.LEFT);
		// The do-while draws at least one tile even when the screen is narrower than the corner
		// tiles.
		do {
			GameUtil.drawSprite(graphics, currentX, topY, 215);
		} while ((currentX += tileWidth) < welcomeWidth);
		GameUtil.drawFrameAnchored(graphics, GameUtil.screenWidth, GameUtil.screenHeight,
				214, backgroundColor, Graphics.BOTTOM | Graphics.RIGHT);

		// Side tiles below the menu rows
		int itemSize = GameUtil.getSpriteHeight(217);
		int itemStart = centerOffset(itemSize);
		int separatorEnd = itemStart - itemSize / 2 + itemSize * 6;
		int separatorHeight = GameUtil.getSpriteHeight(216);
		int bottomStart = GameUtil.screenHeight - GameUtil.getSpriteHeight(214);

		while (bottomStart > separatorEnd) {
			// On overshoot the tile moves down to sit exactly at separatorEnd, which also ends the
			// loop, so it may overlap the tile below it.
			if ((bottomStart -= separatorHeight) < separatorEnd) {
				while (++bottomStart < separatorEnd)
					;
			}

			GameUtil.drawFrame(graphics, 0, bottomStart, 216, worldColor);
			GameUtil.drawFrameAnchored(graphics, GameUtil.screenWidth, bottomStart, 216,
					backgroundColor, Graphics.TOP | Graphics.RIGHT);
		}

		// Side tiles beside the six menu rows
		int rowHeight = GameUtil.getSpriteHeight(217);
		int rowTop = itemStart - rowHeight / 2;
		int rowY = rowTop + rowHeight * 6;
		// Six rows are drawn bottom-up, and rowY ends exactly at rowTop, where the upper loop
		// continues.
		while (rowY > rowTop) {
			rowY -= rowHeight;
			GameUtil.drawFrame(graphics, 0, rowY, 217, worldColor);
			GameUtil.drawFrameAnchored(graphics, GameUtil.screenWidth, rowY, 217, backgroundColor, Graphics.TOP | Graphics.RIGHT);
		}

		// Side tiles above the menu rows
		int upperHeight = GameUtil.getSpriteHeight(216);
		int headerHeight = GameUtil.getSpriteHeight(212);
		while (rowY > headerHeight) {
			rowY -= upperHeight;
			GameUtil.drawFrame(graphics, 0, rowY, 216, worldColor);
			GameUtil.drawFrameAnchored(graphics, GameUtil.screenWidth, rowY, 216, backgroundColor, Graphics.TOP | Graphics.RIGHT);
		}

		// Top edge
		int topTileWidth = GameUtil.getSpriteWidth(215);
		int topX = GameUtil.getSpriteWidth(214);
		GameUtil.drawFrame(graphics, 0, 0, 212, worldColor);
		do {
			GameUtil.drawSprite(graphics, topX, 0, 213);
		} while ((topX += topTileWidth) < welcomeWidth);
		GameUtil.drawFrameAnchored(graphics, GameUtil.screenWidth, 0, 212, backgroundColor, Graphics.TOP | Graphics.RIGHT);
	}

	private static int centerOffset(int itemHeight) {
		// Callers treat the result as the first row's center. Example: height 320, rows of 40 and
		// a header of 20 give (320 - 240 + 20) / 2 = 50.
		int menuHeight = 6 * itemHeight;
		return (GameUtil.screenHeight - menuHeight + GameUtil.getSpriteHeight(212)) / 2;
	}

	private static void paintScreen(Graphics graphics) {
		switch (currentScreen) {
		case 0:
		case 9:
		case 10:
			drawMap(graphics);
			drawHud(graphics);
			break;
		case 1:
		case 3:
			drawMap(graphics);
			break;
		case 4: {
			drawMap(graphics);
			graphics.setColor(0);
			// Black diagonals two pixels apart. The second loop starts at screenWidth's parity so
			// its lines keep x + y even, on the same grid as the first.
			for (int x = 0; x < GameUtil.screenWidth; x += 2)
				graphics.drawLine(x, 0, 0, x);
			for (int y = GameUtil.screenWidth & 1; y < GameUtil.screenHeight; y += 2)
				graphics.drawLine(GameUtil.screenWidth, y, 0, GameUtil.screenWidth + y);
			break;
		}
		case 5:
			drawStatusBars(graphics, -1, 0);
			break;
		case 6:
			drawMap(graphics);
			drawHud(graphics);
			drawInventory(graphics, true);
			break;
		case 8: {
				Graphics graphics0 = graphics;
				int lineHeight = GameUtil.getFontHeight(0);
				int blockHeight = (screenTexts.length - 1)
						* lineHeight;
				int lineY = (GameUtil.screenHeight - blockHeight)
						/ 2;
				GameUtil.fillScreen(graphics0, 0);
				// fade runs from 2000 at textTime 0 down to 0 at textTime 2000.
				int fade = 2000 - textTime;
				int textColor = GameUtil.blendColor(0, 16777215,
						fade, 2000);
				int shadowColor = GameUtil.blendColor(0, 8421504,
						fade, 2000);
				for (int line = 0; line < screenTexts.length; line++) {
					GameUtil.drawString(graphics0, GameUtil.screenWidth / 2,
							lineY, screenTexts[line], 0, Graphics.VCENTER | Graphics.HCENTER, 1, textColor,
							shadowColor);
					lineY += lineHeight;
				}
			}
		}
		if (currentScreen != 5 && currentScreen != 8)
			AdScreen.paintBanner(graphics);
	}

	private static int getPanelHeight (int id, int buttonId)
	{
		switch (id)
		{
		case 2:
			if (buttonId == 1)
			{
				layoutText(GameUtil.getString(65551), 0, 2);
				// Two per label line plus 10, so 3 lines give 16. screenTexts must be non-null after
				// layoutText.
				return (screenTexts.length << 1) + 10;
			}
		// Case 2 with another buttonId falls through here and on to case 6, so it returns 0. Case
		// 0 likewise falls through to default.
		case 3:
			if (buttonId == 1)
			{
				layoutText(GameUtil.getString(65549), 0, 2);
				return (screenTexts.length << 1) + 10;
			}
		case 6:
			return 0;
		case 4:
			return buttonId == 1 ? 8 : 0;
		case 5:
			return buttonId == 1 ? 10 : 0;
		case 0:
			if (buttonId == 1)
			{
				int size = GameUtil.getFrameHeight(189, 0);
				int stackHeight = gridRows * (size + 5) + size / 2 + 5;
				int ringWidth = 0;
				// Finds the smallest n whose triangular sum 1+2+…+n reaches stackHeight. For
				// example, gridRows 2 and size 10 give stackHeight 40, the loop stops at 9 (sum
				// 45), and the method returns 4. A stackHeight of zero or less still runs once and
				// returns 0.
				do ++ringWidth; while ((stackHeight -= ringWidth) > 0);
				return ringWidth / 2;
			}
		default:
			return 0;
		}
	}

	private static void resetLabels (int id)
	{
		switch (id)
		{
		// Only ids 2 and 3 clear screenTexts, which are the ids that lay out text in getPanelHeight.
		case 3:
		case 2:
			screenTexts = null;
			break;
		}
	}

	private static void paintMapOverlay (Graphics gc)
	{
		final int COLOR_EMPTY = 14540253;
		final int COLOR_FILL = 8947848;
		final int PADDING = 5;
		// Bit set on a fog cell once that part of the map has been revealed
		final int FOG_MASK = 0x40000000;
		
		GameUtil.fillScreen(gc, 0xffffff);

		String caption = GameUtil.getString(stageInfo[2]);
		
		if (stageInfo[0] == 1 && stageInfo[4] > 1)
		{
			caption = new StringBuffer(caption).append(' ').append(stageInfo[3] + 1).append('/').append(stageInfo[4]).toString();
		}

		final String[] LABEL_STRINGS = GameUtil.wrapText(caption, GameUtil.getFont(0), GameUtil.screenWidth - PADDING * 2);
		
		int vstep = 2;
		
		for (int n = 0; n < LABEL_STRINGS.length; ++n)
		{
			vstep += GameUtil.getFontHeight(0);
			GameUtil.drawString(gc, GameUtil.screenWidth / 2, n * GameUtil.getFontHeight(0), LABEL_STRINGS[n], 0, Graphics.TOP | Graphics.HCENTER, 0, GameUtil.getColor(16), 0);
		}
		
		final String[] HINT_STRINGS = GameUtil.wrapText(new StringBuffer().append(GameUtil.getString(48)).append("\n").append(GameUtil.getString(49)).append(" ").append(GameUtil.getString(getFirstKeyName())).toString(), GameUtil.getFont(0), GameUtil.screenWidth - PADDING * 2);

		int hintHeight = HINT_STRINGS.length * GameUtil.getFontHeight(0);
		int vsubstep = hintHeight + 2;
		
		for (int n = 0; n < HINT_STRINGS.length; ++n)
		{
			GameUtil.drawString(gc, GameUtil.screenWidth / 2, GameUtil.screenHeight - hintHeight + n * GameUtil.getFontHeight(0), HINT_STRINGS[n], 0, Graphics.TOP | Graphics.HCENTER, 0, GameUtil.getColor(16), 0);
		}
	
		// Vertical space taken by the caption and the hints together
		int reserved = vsubstep + vstep;
		
		int mapScale = 0;
		
		int mapx = (GameUtil.screenWidth - mapWidth) / 2;
		int mapy = (GameUtil.screenHeight - mapHeight) / 2;
		
		final int[][] FOG = (int[][]) resourceCache[loadedArea][8];
		
		int width = mapWidth;
		int height = mapHeight;
		
		// Double a small map, halve one that does not fit
		if (mapWidth << 1 < GameUtil.screenWidth && mapHeight << 1 < GameUtil.screenHeight - reserved)
		{
			width <<= 1;
			height <<= 1;
			mapx = (GameUtil.screenWidth - width) / 2;
			mapy = (GameUtil.screenHeight - height) / 2;
			mapScale = 1;
		}
		
		if (mapWidth > GameUtil.screenWidth || mapHeight > GameUtil.screenHeight - reserved)
		{
			width /= 2;
			height /= 2;
			mapx = (GameUtil.screenWidth - width) / 2;
			mapy = (GameUtil.screenHeight - height) / 2;
			mapScale = 2;
		}
		
		// Render level details
		if (tileImage == null)
		{
			int[] mapRGBData = new int[width * height];

			final int COLUMN_COUNT = stageInfo[12];
			final int ROW_COUNT = stageInfo[13];
			final int PATCH_WIDTH = stageInfo[8];
			final int PATCH_HEIGHT = stageInfo[9];
			final int ROW_SHIFT = stageInfo[10];
			final int COLUMN_SHIFT = stageInfo[11];
			final int BORDER_LEVEL = 5;
			
			int n = mapRGBData.length;
			
			while (--n >= 0)
			{
				// -1 is opaque white, the colour for anything no patch draws over.
				mapRGBData[n] = -1;
			}

			// Patches run from 1 to ROW_COUNT and 1 to COLUMN_COUNT, counting down. FOG must
			// therefore have a spare row and column on every side so the i±1 and j±1 neighbour
			// reads stay in range.
			int i = ROW_COUNT + 1;
			
			while (--i != 0)
			{
				int j = COLUMN_COUNT + 1;
				
				while (--j != 0)
				{
					// Patch origin sits half a patch before its index. With PATCH_HEIGHT 10, row 1
					// starts at y 5 and row 2 at 15.
					int y = ROW_COUNT == 1 ? 0 : i * PATCH_HEIGHT - PATCH_HEIGHT / 2;
					int x = COLUMN_COUNT == 1 ? 0 : j * PATCH_WIDTH - PATCH_WIDTH / 2;
					
					int patchWidth = PATCH_WIDTH;
					int patchHeight = PATCH_HEIGHT;
					
					// An odd shift moves the patch back one pixel and widens it by one, so
					// neighbouring patches overlap by a pixel.
					if ((ROW_SHIFT & 1) == 1)
					{
						--y;
						++patchHeight;
					}
					
					if ((COLUMN_SHIFT & 1) == 1)
					{
						--x;
						++patchWidth;
					}
					
					if (FOG != null && (FOG[i][j] & FOG_MASK) == 0)
					{
						// Hidden patch: fade in only the edges that touch revealed neighbours
						int border = ((FOG[i - 1][j] & FOG_MASK) != 0 ? 1 : 0)
								| ((FOG[i][j + 1] & FOG_MASK) != 0 ? 2 : 0)
								| ((FOG[i + 1][j] & FOG_MASK) != 0 ? 4 : 0)
								| ((FOG[i][j - 1] & FOG_MASK) != 0 ? 8 : 0);
						
						// Both the low nibble and the next nibble of the cell suppress fading on
						// those edges. Bits are 1 top, 2 right, 4 bottom, 8 left.
						border &= ~(FOG[i][j] & 0xf);
						border &= ~(FOG[i][j] >> 4 & 0xf);
						
						if (border != 0)
						{
							int yy = y;
							int rows = patchHeight;
							
							while (--rows >= 0)
							{
								// The row factor is the distance to the nearest open top or bottom
								// edge, capped at BORDER_LEVEL. rows counts down, so it is the
								// distance to the bottom edge.
								int offsetLeft = Math.min(BORDER_LEVEL, Math.min((border & 4) == 0 ? BORDER_LEVEL : rows, (border & 1) == 0 ? BORDER_LEVEL : patchHeight - rows));
								int xx = x;
								int columns = patchWidth;
								
								while (--columns >= 0)
								{
									// The column factor times the row factor, scaled back to 0..5.
									// Two pixels from the top edge and far from the sides give
									// 5*2/5 = 2. Pixels reaching 5 keep the white fill.
									int offset = Math.min(BORDER_LEVEL, Math.min((border & 2) == 0 ? BORDER_LEVEL : columns, (border & 8) == 0 ? BORDER_LEVEL : patchWidth - columns)) * offsetLeft / BORDER_LEVEL;
									
									if (offset < BORDER_LEVEL)
									{
										final int COLOR = GameUtil.blendColor(isWallAt(xx, yy) ? COLOR_FILL : COLOR_EMPTY, 0xffffff, offset, BORDER_LEVEL) | 0xff000000;
										
										if (mapScale == 1)
										{
											mapRGBData[(yy << 1) * width + (xx << 1)] = COLOR;
											mapRGBData[(yy << 1) * width + ((xx << 1) + 1)] = COLOR;
											mapRGBData[((yy << 1) + 1) * width + (xx << 1)] = COLOR;
											mapRGBData[((yy << 1) + 1) * width + ((xx << 1) + 1)] = COLOR;
										}
										else if (mapScale == 2)
										{
											if (yy / 2 * width + xx / 2 >= 0 && yy / 2 * width + xx / 2 < mapRGBData.length)
											{
												mapRGBData[yy / 2 * width + xx / 2] = COLOR;
											}
										}
										else
										{
											mapRGBData[xx + yy * width] = COLOR;
										}
									}
									
									++xx;
								}
								
								++yy;
							}
						}
						
						continue;
					}
					
					int yy = y;
					int rows = patchHeight;
					
					while (--rows >= 0)
					{
						int xx = x;
						int columns = patchWidth;
						
						while (--columns >= 0)
						{
							final int VALUE;
							
							if (isWallAt(xx, yy))
							{
								VALUE = COLOR_FILL;
							}
							else
							{
								VALUE = COLOR_EMPTY;
							}

							final int COLOR = VALUE | 0xff000000;
							
							if (mapScale == 1)
							{
								mapRGBData[(yy << 1) * width + (xx << 1)] = COLOR;
								mapRGBData[(yy << 1) * width + ((xx << 1) + 1)] = COLOR;
								mapRGBData[((yy << 1) + 1) * width + (xx << 1)] = COLOR;
								mapRGBData[((yy << 1) + 1) * width + ((xx << 1) + 1)] = COLOR;
							}
							else if (mapScale == 2)
							{
								if (yy / 2 * width + xx / 2 >= 0 && yy / 2 * width + xx / 2 < mapRGBData.length)
								{
									mapRGBData[yy / 2 * width + xx / 2] = COLOR;
								}
							}
							else
							{
								mapRGBData[xx + yy * width] = COLOR;
							}
							
							++xx;
						}
						
						++yy;
					}
				}
			}

			n = actorCount;
			
			while (--n >= 0)
			{
				GameObject gameObject = actors[n];
				
				switch (gameObject.mode)
				{
				case 9:
				{
					// An even facing gives a gate 2 wide and 1 tall; an odd facing gives 1 wide
					// and 2 tall. The start is offset to centre it on the cell.
					int sx = (gameObject.facing & 1) == 0 ? 2 : 1;
					int sy = (gameObject.facing & 1) == 0 ? 1 : 2;
					
					int xx = gameObject.cellX - sx / 2;
					int yy = gameObject.cellY - sy / 2;
					
					switch (gameObject.facing)
					{
					case 1:
					case 3:
						++yy;
						break;
					}

					int frontX = screenToTileX(gameObject.cellX + directionDeltaX(gameObject.facing));
					int frontY = screenToTileY(gameObject.cellY + directionDeltaY(gameObject.facing));
					// (facing + 2) % 4 is the opposite direction, so the gate is shown once either
					// side is revealed.
					int backX = screenToTileX(gameObject.cellX + directionDeltaX((gameObject.facing + 2) % 4));
					int backY = screenToTileY(gameObject.cellY + directionDeltaY((gameObject.facing + 2) % 4));

					// Skip gates whose both sides are still hidden
					if (FOG != null && ((FOG[frontY][frontX] | FOG[backY][backX]) & FOG_MASK) == 0)
					{
						continue;
					}
					
					int color;
					
					switch (gameObject.phase)
					{
					case 8:
						color = 255;
						break;
					case 24:
					{
						int keyId = gameObject.timer;
						boolean available = false;
						
						if (keyId != 0)
						{
							for (int m = player.items.size(); --m >= 0; )
							{
								Item item = (Item) player.items.elementAt(m);
								
								// A key matches only when counts[8] is 2 and counts[11] equals the
								// gate's countdown. keyId 0 means no key is needed, and the gate
								// is drawn blue.
								if (item.counts[8] == 2 && item.counts[11] == keyId)
								{
									available = true;
									break;
								}
							}
						}
						
						// Locked gate without a matching key card is shown red
						if (keyId != 0 && !available)
						{
							color = 16711680;
							break;
						}
							
						color = 255;
						break;
					}
					// Gates in any other phase are left off the map.
					default:
						continue;
					}

					switch (mapScale)
					{
					case 1:
						xx <<= 1;
						yy <<= 1;
						sx <<= 1;
						sy <<= 1;
						break;
					case 2:
						xx /= 2;
						yy /= 2;
						sx /= 2;
						sy /= 2;
						break;
					}

					int shader = color | 0xff000000;
					
					for (int p = sx; --p >= 0; )
					{
						for (int m = sy; --m >= 0; )
						{
							mapRGBData[xx + p + (yy + m) * width] = shader;
						}
					}
					
					continue;
				}
				default:
					continue;
				}
			}
			
			tileImage = Image.createRGBImage(mapRGBData, width, height, true);
		}
		
		// First lift the map clear of the hints at the bottom, then push it below the caption. If
		// both cannot hold, the caption wins.
		if (mapy + height > GameUtil.screenHeight - vsubstep)
		{
			mapy -= mapy + height - (GameUtil.screenHeight - vsubstep);
		}
		
		if (mapy < vstep)
		{
			mapy += vstep - mapy;
		}
		
		gc.drawImage(tileImage, mapx, mapy, Graphics.TOP | Graphics.LEFT);
		
		int n = actorCount;
		
		while (--n >= 0)
		{
			GameObject obj = actors[n];
			int x = obj.cellX;
			int y = obj.cellY;
			
			// Only mode 16 objects on tiles flagged 0x10 get a marker, and only when they lie
			// inside the map.
			if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0 && (layerFlags[y][x] & 0x10) != 0)
			{
				switch (obj.mode)
				{
				case 16:
					if (mapScale == 1)
					{
						x <<= 1;
						y <<= 1;
					}
					
					if (mapScale == 2)
					{
						x /= 2;
						y /= 2;
					}

					GameUtil.drawFrame(gc, mapx + x, mapy + y, obj.storedParam, obj.timer);
					continue;
				default:
					continue;
				}
			}
		}
		
		// Player marker blinks about twice a second
		if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
		{
			final int MAP_X = mapx;
			final int MAP_Y = mapy;
			int x;
			int y;
			
			if (mapScale == 1)
			{
				x = MAP_X + (player.cellX << 1);
				y = MAP_Y + (player.cellY << 1);
			}
			else if (mapScale == 2)
			{
				x = MAP_X + player.cellX / 2;
				y = MAP_Y + player.cellY / 2;
			}
			else
			{
				x = MAP_X + player.cellX;
				y = MAP_Y + player.cellY;
			}
			
			GameUtil.drawFrameAnchored(gc, x, y, 191, 0, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private static void paintLoadingScreen (Graphics gc, int mode, int percent)
	{
		final int TOP_COLOR = 16777215;
		final int BAR_HEIGHT = 5;
		final int BAR_WIDTH = (GameUtil.screenWidth << 1) / 3;
		final int BAR_X = (GameUtil.screenWidth - BAR_WIDTH) / 2;
		final int BAR_Y = (GameUtil.screenHeight << 1) / 3 - 5;
		// On a 240-wide screen BAR_WIDTH is 160, and 50 percent fills 80.
		final int BAR_FILL = BAR_WIDTH * percent / 100;

		switch (mode)
		{
			case 0:
			{
				final Image BG = splashImage;
				GameUtil.fillScreen(gc, TOP_COLOR);
				gc.drawImage(BG, (GameUtil.screenWidth - BG.getWidth()) / 2, (GameUtil.screenHeight - BG.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				gc.setColor(GameUtil.getBarColor(percent));
				gc.drawRect(BAR_X - 2, BAR_Y - 2, BAR_WIDTH + 3, 8);
				gc.fillRect(BAR_X, BAR_Y, BAR_FILL, BAR_HEIGHT);
				final String status_text;

				if ((status_text = GameUtil.getString(33)) != null)
				{
					gc.drawString(status_text, GameUtil.screenWidth / 2, BAR_Y + BAR_HEIGHT + 4, Graphics.TOP | Graphics.HCENTER);
					return;
				}
				// Reached only when text 33 is null; the bar is already drawn.
				break;
			}
			case 7:
				return;
			case 8:
			{
				final int LABEL_Y = BAR_Y + BAR_HEIGHT + 5;
				GameUtil.fillScreen(gc, TOP_COLOR);
				gc.setColor(0);
				gc.drawRect(BAR_X - 2, BAR_Y - 2, BAR_WIDTH + 3, 8);
				
				// Fills of 3 pixels or less are skipped.
				if (BAR_FILL > 3)
				{
					gc.setColor(0);
					gc.fillRect(BAR_X, BAR_Y, BAR_FILL, BAR_HEIGHT);
				}
				
				GameUtil.drawString(gc, GameUtil.screenWidth / 2, LABEL_Y, GameUtil.getString(33), 0, Graphics.TOP | Graphics.HCENTER, 0, 0, 0);
				return;
			}
			default:
			{
				final int LABEL_LIVE_COLOR = 12059138;
				final int BAR_LIVE_COLOR = 10485760;
				final int BAR_LIVE_2_COLOR = 16711680;
				final int THROBBER_WIDTH = 38;
				final int STEP_COUNT = 57;
				final int IMAGE_WIDTH = GameUtil.getSpriteWidth(223);
				final int IMAGE_HEIGHT = GameUtil.getSpriteHeight(223);
				final int IMAGE_X = (GameUtil.screenWidth - IMAGE_WIDTH) / 2;
				final int IMAGE_Y = (GameUtil.screenHeight - IMAGE_HEIGHT - 5 + 12 - GameUtil.getFontHeight(0)) / 2;
				final int PROGRESS_Y = IMAGE_Y + IMAGE_HEIGHT + 5 - 12;
				final int LABEL_Y = PROGRESS_Y + BAR_HEIGHT + 5;
				final int THROBBER_X = IMAGE_X + 32 + 19;
				final int THROBBER_Y = IMAGE_Y + 39 + 19;
				
				GameUtil.fillScreen(gc, TOP_COLOR);
				GameUtil.drawSprite(gc, IMAGE_X, IMAGE_Y, 223);
				// Seeded with mode, so every frame scatters the same columns and the pattern does
				// not flicker.
				Random random = new Random(mode);
	
				for (int n = 0; n < STEP_COUNT; ++n)
				{
					int index = (random.nextInt() & Integer.MAX_VALUE) % THROBBER_WIDTH;

					final int POINT_X = THROBBER_X - 19 + index;

					// At percent 100 this is 19*n/57, rising to 18 at n 56. Lines appear from 6, so
					// CHECK_LENGTH tops out at (18-6)/3 = 4 per segment.
					int n_steps_drawm = percent * THROBBER_WIDTH / 2 / 100 * n / STEP_COUNT;
					
					if (n_steps_drawm >= 6)
					{
						int point_y;

						// Indexes 15 to 23 lie under the vertical arm of the cross, so their lines
						// start lower.
						if (index > 14 && index < 24)
						{
							point_y = THROBBER_Y + 14;
						}
						else
						{
							point_y = THROBBER_Y + 3;
						}
						
						final int CHECK_LENGTH = (n_steps_drawm - 6) / 3;
						
						gc.setColor(LABEL_LIVE_COLOR);
						gc.drawLine(POINT_X, point_y, POINT_X, point_y + CHECK_LENGTH);
						gc.setColor(10355459);
						point_y += CHECK_LENGTH;
						gc.drawLine(POINT_X, point_y, POINT_X, point_y + CHECK_LENGTH);
						gc.setColor(8323586);
						point_y += CHECK_LENGTH;
						gc.drawLine(POINT_X, point_y, POINT_X, point_y + CHECK_LENGTH);
					}
				}
				
				// The cross is painted after the lines so it covers their starting ends.
				gc.setColor(LABEL_LIVE_COLOR);
				gc.fillRect(THROBBER_X - 19, THROBBER_Y - 5, THROBBER_WIDTH, 10);
				gc.fillRect(THROBBER_X - 5, THROBBER_Y - 19, 10, THROBBER_WIDTH);
				gc.setColor(BAR_LIVE_COLOR);
				gc.drawRect(BAR_X - 2, PROGRESS_Y - 2, BAR_WIDTH + 3, 8);
				
				if (BAR_FILL > 3)
				{
					gc.setColor(BAR_LIVE_2_COLOR);
					gc.fillRect(BAR_X, PROGRESS_Y, BAR_FILL, BAR_HEIGHT);
				}
				
				GameUtil.drawString(gc, GameUtil.screenWidth / 2, LABEL_Y, GameUtil.getString(33), 0, Graphics.TOP | Graphics.HCENTER, 0, BAR_LIVE_2_COLOR, 0);
				break;
			}
		}
	}

  // Reads the "/dt" resource: the base tables, then one fixed record per object type.
  private static void loadTables() {
    DataInputStream stream = null;

    try {
      stream = new DataInputStream(GameUtil.openResource("/dt"));
      readIntTable(stream);
      loadEffectTables(stream);
      loadItemTables(stream);
      loadSkillTables(stream);

      // This value is read and discarded to keep the stream in step.
      stream.readShort();

      typeParts = new short[stream.readShort()][];
      typeActions = new short[typeParts.length][];
      typeValues = new short[typeParts.length << 4];
      typeAttacks = new short[typeParts.length][];

      typeAttacks[1] =
          new short[]{
              4, 200, 0, -22, 41, 144, 283, 46, 0, 41, 144, 283, 1, 23, 41, 144, 283, -46,
              0, 41, 144, 283, 8, 300, 0, -50, 39, 147, 286, 79, 0, 39, 147, 286, 1, 50,
              39, 147, 286, -79, 0, 39, 147, 286, 64, 200, -9, -2, 23, 144, 283, 38, 0, 23,
              144, 283, 5, 11, 23, 144, 283, -38, 0, 23, 144, 283, 16, 600, -1, -19, 37, 147,
              286, 28, 0, 37, 147, 286, 1, 19, 37, 147, 286, -28, 2, 39, 147, 286, 2,
              200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1, -1, -40, 0, 35,
              -1, -1, 32, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1, -1,
              -40, 0, 35, -1, -1
          };
      typeAttacks[6] =
          new short[]{
              -1, 100, 0, -9, 41, 144, 283, 18, 0, 41, 144, 283, 0, 14,
              41, 144, 283, -18, 0, 41, 144, 283
          };
      typeAttacks[7] =
          new short[]{
              -1, 500, 2, -10, 25, -1, -1, 40, 0, 25, -1, -1, 0, 14, 25,
              -1, -1, -40, 0, 25, -1, -1
          };
      typeAttacks[3] =
          new short[]{
              -1, 500, 9, -4, 27, -1, -1, 32, 0, 27, -1, -1, -4, 9, 27,
              -1, -1, -32, 0, 27, -1, -1
          };

      for (int m = 0; m < typeParts.length; m++) {
        // Each type owns 16 slots starting at m << 4, so type 3 uses 48..63. Slots 0..6 are shorts
        // and slots 7..15 are signed bytes, so they range from -128 to 127.
        typeValues[m << 4] = stream.readShort();
        typeValues[(m << 4) + 1] = stream.readShort();
        typeValues[(m << 4) + 2] = stream.readShort();
        typeValues[(m << 4) + 3] = stream.readShort();
        typeValues[(m << 4) + 4] = stream.readShort();
        typeValues[(m << 4) + 5] = stream.readShort();
        typeValues[(m << 4) + 6] = stream.readShort();
        typeValues[(m << 4) + 7] = (short) stream.readByte();
        typeValues[(m << 4) + 8] = (short) stream.readByte();
        typeValues[(m << 4) + 9] = (short) stream.readByte();
        typeValues[(m << 4) + 10] = (short) stream.readByte();
        typeValues[(m << 4) + 11] = (short) stream.readByte();
        typeValues[(m << 4) + 12] = (short) stream.readByte();
        typeValues[(m << 4) + 13] = (short) stream.readByte();
        typeValues[(m << 4) + 14] = (short) stream.readByte();
        typeValues[(m << 4) + 15] = (short) stream.readByte();

        byte altCount = stream.readByte();
        typeParts[m] = new short[altCount];
        for (int n = 0; n < altCount; n++) {
          typeParts[m][n] = stream.readShort();
        }

        int idx = -1;
        short extra = stream.readShort();
        byte animFrames = stream.readByte();
        // The stream gives the total length, and it must cover every six-short header, count byte
        // and id read below.
        typeActions[m] = new short[extra];

        // each entry: six shorts, a count byte, then that many shorts
        for (int f = 0; f < animFrames; f++) {
          typeActions[m][++idx] = stream.readShort();
          typeActions[m][++idx] = stream.readShort();
          typeActions[m][++idx] = stream.readShort();
          typeActions[m][++idx] = stream.readShort();
          typeActions[m][++idx] = stream.readShort();
          typeActions[m][++idx] = stream.readShort();
          typeActions[m][++idx] = (short) stream.readByte();
          for (int n = typeActions[m][idx]; --n >= 0; ) {
            typeActions[m][++idx] = stream.readShort();
          }
        }
      }

      stream.readShort();

      // Any failure ends loading silently, which leaves the later tables unset.
      readScripts(stream);
    } catch (Throwable t) {
    } finally {
      try {
        // If the resource failed to open, stream is still null here, and the resulting exception
        // is swallowed.
        stream.close();
      } catch (Throwable e) {
      }
    }
  }

  // Reads the "/do" resource: the warp triples and the per-entry data blocks.
  private static void loadTemplates() {
    DataInputStream stream = null;

    try {
      stream = new DataInputStream(GameUtil.openResource("/do"));

      // The warp table is stored as triples of source warp, destination level and result.
      warps = new short[stream.readShort() * 3];
      for (int c = 0; c < warps.length; c++) {
        warps[c] = stream.readShort();
      }

      stream.readShort();
      templates = new byte[stream.readShort()][];
      for (int t = 0; t < templates.length; t++) {
        // Each block is prefixed with its short length.
        templates[t] = new byte[stream.readShort()];
        stream.readFully(templates[t]);
      }
    } catch (Throwable t) {
    } finally {
      try {
        stream.close();
      } catch (Throwable e) {
      }
    }
  }

  private static void clearWarps() {
    warps = null;
  }

  private static int lookupWarp(int srcWarp, int[] levelProps) {
    // This returns srcWarp unchanged when no triple matches. warps must not have been cleared
    // by clearWarps.
    int dstLevel = levelProps[17];
    for (int e = 0; e < warps.length; e += 3) {
      if (warps[e] == srcWarp && warps[e + 1] == dstLevel) {
        return warps[e + 2];
      }
    }
    return srcWarp;
  }

  // Marks every resource the loaded levels and their objects will need.
  private static void preloadAssets() {
    // This is indexed by object type index. Type 0 is always kept.
    boolean[] neededObjects = new boolean[128];
    neededObjects[0] = true;

    GameUtil.setResourceMask(268435455, false);
    GameUtil.setResourceMask(408, true);

    GameUtil.markResource(getTypeValue(player.typeIndex, 3), true);

    for (int i = 2; --i >= 0; ) {
      if (resourceCache[i] == null) {
        continue;
      }

      Object[] data = resourceCache[i];
      int[] props = (int[]) data[6];
      GameObject[] objects = (GameObject[]) data[2];
      short[] slots = (short[]) data[4];

      GameUtil.markResource(props[17], true);
      GameUtil.markResource(props[18], true);

      for (int j = (Integer) data[3]; --j >= 0; ) {
        GameObject obj = objects[j];
        if (obj.typeIndex == -1) {
          if (obj.actions != null) {
            for (int s = 0; s < obj.actions.length; s += 6) {
              GameUtil.markResource(obj.actions[s + 3], true);
            }
          } else if ((obj.flags & 0x10000) != 0) {
            if (obj.storedParam != -1) {
              GameUtil.markResource(obj.storedParam, true);
            }
          }
        } else {
          neededObjects[obj.typeIndex] = true;
        }

        if (obj.model != -1) {
          GameUtil.markResource(obj.model, true);
        }
      }

      byte[] hmap = (byte[]) data[9];
      int zone = props[3];

      if (hmap != null) {
        // Entries are 7 bytes wide. Byte 0 indexes templates, and bytes 1 and 2 bound the zone
        // inclusively.
        for (int k = hmap.length - 7; k >= 0; k -= 7) {
          if (zone >= hmap[k + 1] && zone <= hmap[k + 2] && templates[hmap[k]][5] != -1) {
            neededObjects[templates[hmap[k]][5]] = true;
          }
        }
      }

      // Bit s of props[23] selects templates[s], so only the first 32 entries can be chosen this
      // way.
      for (int s = 32; --s >= 0; ) {
        if ((props[23] & (1 << s)) != 0 && templates[s][5] != -1) {
          neededObjects[templates[s][5]] = true;
        }
      }

      for (int j = (Integer) data[5]; --j >= 0; ) {
        // Slots are 8 shorts wide, and short 3 holds a resource id.
        GameUtil.markResource(slots[(j << 3) + 3], true);
      }
    }

    for (int m = typeParts.length; --m >= 0; ) {
      if (neededObjects[m]) {
        GameUtil.markResource(getTypeValue(m, 0), true);
        GameUtil.markResource(getTypeValue(m, 4), true);

        short[] ad = typeActions[m];
        for (int k = 0; k < ad.length; k++) {
          // Each record is six shorts, a count, then that many resource ids. The loop's own k++
          // steps past the last id. For [a,b,c,d,e,f,2,x,y], it marks x and y, then k ends at 9.
          int n = ad[k + 6];
          k += 6;
          while (--n >= 0) {
            int val = ad[++k];
            if (val != -1) {
              GameUtil.markResource(val, true);
            }
          }
        }
      }
    }
  }

  // Writes the save slot as a timestamp, a header int and a series of
  // (section id, length, bytes) blocks ending with -1.
  private static void saveGame(int slot) {
    saveCurrentState();
    Object[] rms = resourceCache[1];
    int[] props = (int[]) rms[6];

    try {
      GameUtil.clearSave(slot);
      DataOutputStream stream = GameUtil.openOutput(slot);
      // The timestamp and header take 12 bytes, which loadGame skips.
      stream.writeLong(System.currentTimeMillis());
      stream.writeInt(props[2]);

      for (int s = 0; s < 10; s++) {
        ByteArrayOutputStream memStream = new ByteArrayOutputStream();
        DataOutputStream memData = new DataOutputStream(memStream);

        switch (s) {
          case 1:
            player.writeUnitState(memData);
            break;

          case 2:
            memData.writeByte(props[0]);
            memData.writeByte(props[1]);
            memData.writeByte(props[3]);
            memData.writeInt(props[5]);
            break;

          case 3:
            int[][] layers = (int[][]) rms[8];
            for (int l = layers.length; --l >= 0; ) {
              int[] row = layers[l];
              for (int c = row.length; --c >= 0; ) {
                // Only the top 4 bits of each cell are saved, since >>> 28 leaves 4 bits. For
                // example, a cell of 0x30000005 writes 3.
                memData.writeByte(row[c] >>> 28 & 255);
              }
            }
            break;

          case 4:
            // The bitmap holds one bit per link index 0..props[16]. With props[16] = 9 there are
            // 10 links, which needs 2 bytes.
            byte[] writtenLinks = new byte[((props[16] + 1) + 7) / 8];
            GameObject[] linkGlobal = new GameObject[props[16] + 1];
            GameObject[] objects = (GameObject[]) rms[2];

            for (int j = (Integer) rms[3]; --j >= 0; ) {
              GameObject object = objects[j];
              if (object.tileId != -1 && object.mode != 2) {
                linkGlobal[object.tileId] = object;
              }
            }

            ByteArrayOutputStream linkOS = new ByteArrayOutputStream();
            DataOutputStream linkData = new DataOutputStream(linkOS);
            for (int j = 0; j < linkGlobal.length; j++) {
              // A link counts as written only when writeState returns true. Its position follows
              // only if flag 0x80 is set, and the loader checks the same flag.
              if (linkGlobal[j] != null && linkGlobal[j].writeState(linkData)) {
                if ((linkGlobal[j].flags & 0x80) != 0) {
                  linkGlobal[j].writePosition(linkData);
                }
                writtenLinks[j / 8] = (byte) (writtenLinks[j / 8] | (1 << j % 8));
              }
              // A -1 separator is written after every index, even an empty one, so the loader must
              // walk the same indices in the same order.
              linkData.writeByte(-1);
            }

            memData.writeShort(linkGlobal.length);
            memData.write(writtenLinks);
            memData.write(linkOS.toByteArray());
            break;

          case 5:
            GameObject[] exports = (GameObject[]) rms[2];
            for (int j = (Integer) rms[3]; --j >= 0; ) {
              GameObject object = exports[j];
              if (object.tileId != -1 || object.data == null) {
                continue;
              }
              if (object instanceof Unit || (object.flags & 0x1f020080) != 0) {
                byte k = -1;

                for (int d = templates.length; --d >= 0; ) {
                  // The data block is matched by identity, and its index is what the loader passes
                  // back to createObject.
                  if (templates[d] == object.data) {
                    k = (byte) d;
                    break;
                  }
                }

                memData.writeByte(k);
                object.writeState(memData);
                object.writePosition(memData);
              }
            }

            memData.writeByte(-1);
            break;

          case 6:
            writeFlags(memData);
            break;

          case 7:
            memData.writeInt(player.posX);
            memData.writeInt(player.posY);
            memData.writeByte(player.facing);
            break;

          case 8:
            memData.writeInt(props[24]);
            break;

          case 9:
            objects = (GameObject[]) rms[2];
            for (int j = (Integer) rms[3]; --j >= 0; ) {
              GameObject object = objects[j];
              if (object.tileId != -1
                  || !(object instanceof Stage)
                  || object.mode != 7) {
                continue;
              }
              // Each stage is prefixed with a marker byte of 1. The loader reads until it meets -1
              // and then puts the stage back into mode 7.
              memData.writeByte(1);
              object.writeState(memData);
              object.writePosition(memData);
            }

            memData.writeByte(-1);
        }

        // A section that produced no bytes, such as id 0, is left out of the file entirely.
        if (memStream.size() > 0) {
          stream.writeShort(s);
          stream.writeShort(memStream.size());
          stream.write(memStream.toByteArray());
        }
      }

      stream.writeShort(-1);
      // This is reached only if every write succeeded. Any exception leaves the slot uncommitted.
      GameUtil.flushSave();
    } catch (Throwable t) {
    }
  }

  private static boolean loadGame(int slot) {
    try {
      DataInputStream stream = GameUtil.openRecord(slot);
      // This skips the 8-byte timestamp and the 4-byte header int that saveGame writes first.
      stream.skip(12);

      short s;
      while ((s = stream.readShort()) != -1) {
        short length = stream.readShort();

        // Sections come back in the ascending order saveGame wrote them. Section 2 loads the level
        // before sections 3, 4, 5 and 9 read resourceCache[1], stageInfo and sprites.
        switch (s) {
          case 1:
            player = Unit.readUnitState(stream);
            break;

          case 2:
            loadedArea = -1;

            if (stream.readByte() == 1) {
              GameUtil.setToggle(6, false);
              GameUtil.setToggle(5, true);
              GameUtil.setToggle(4, true);

              loadLevel(stream.readByte(), stream.readByte(), stream.readInt());
            } else {
              GameUtil.setToggle(6, true);
              GameUtil.setToggle(5, false);
              GameUtil.setToggle(4, false);

              // The level index byte and the int are still consumed, so the stream stays aligned
              // with the layout used by the loadLevel branch.
              loadStage(stream.readByte());
              stream.readByte();
              stream.readInt();
            }

            switchSlot(1, false);
            break;

          case 3:
            int[][] layers = (int[][]) resourceCache[1][8];

            for (int l = layers.length; --l >= 0; ) {
              int[] row = layers[l];
              for (int c = row.length; --c >= 0; ) {
                // This keeps the low 28 bits (268435455 is 0x0FFFFFFF) and restores the saved top
                // 4 bits. Any bits of the byte above the low 4 are shifted out of the int, so 3
                // turns 0x00000005 back into 0x30000005.
                row[c] &= 268435455;
                row[c] |= stream.readByte() << 28;
              }
            }
            break;

          case 4:
            GameObject[] linkGlobal = new GameObject[stageInfo[16] + 1];
            GameObject[] objects = actors;
            byte[] writtenLinks = new byte[(linkGlobal.length + 7) / 8];
            stream.readShort();

            for (int i = actorCount; --i >= 0; ) {
              GameObject object = objects[i];
              if (object.tileId != -1 && object.mode != 2) {
                linkGlobal[object.tileId] = object;
              }
            }

            stream.read(writtenLinks);
            for (int i2 = 0; i2 < linkGlobal.length; i2++) {
              if (linkGlobal[i2] != null) {
                if (linkGlobal[i2].readState(stream, (writtenLinks[i2 / 8] & (1 << i2 % 8)) != 0)
                ) {
                  if ((linkGlobal[i2].flags & 0x80) != 0) {
                    linkGlobal[i2].readPosition(stream);
                  }
                } else {
                  // If readState returns false for a live link, that object is removed from the
                  // scene.
                  removeObject(linkGlobal[i2]);
                }
              }

              // This consumes the -1 separator written after every link index.
              stream.readByte();
            }
            break;

          case 5:
            byte n = -1;
            int[] props = (int[]) resourceCache[1][6];

            while ((n = stream.readByte()) != -1) {
              GameObject object = createObject(-1, n, props[6]);
              object.readState(stream, true);
              object.readPosition(stream);
              addObject(object);
            }
            break;

          case 6:
            readFlags(stream);
            break;

          case 7:
            player.setPosition(stream.readInt(), stream.readInt());
            player.setFacing(stream.readByte());
            updateFogAt(player.cellX, player.cellY);
            updateCamera(true);
            break;

          case 8:
            int saveLimit = stream.readInt();
            // Monsters are spawned only when the saved limit is positive, and the limit is
            // restored after spawning.
            if (saveLimit > 0) {
              spawnMonsters();
              stageInfo[24] = saveLimit;
            }
            break;

          case 9:
            while (stream.readByte() != -1) {
              Stage gate = new Stage(0, 0, new Vector());
              gate.readState(stream, true);
              gate.readPosition(stream);
              gate.applyResult(7);
              addObject(gate);
            }
            break;

          default:
            // Unknown section ids are skipped by their stored length. The known sections are
            // parsed from their content, and their length is only read.
            stream.skip(length);
            break;
        }
      }

      System.gc();
      return true;
    } catch (Throwable t) {
    }

    return false;
  }

  public static void addObject(GameObject object) {
    if (object == null) {
      return;
    }

    switch (object.getDataHeader()) {
      case 1:
        GameObject stage = object;
        // Header-1 objects are never put in sprites. Each 6-short action with a flag in short 3
        // only registers a record at the object's cell, where >> 4 gives 16 units per cell.
        if (object.actions != null) {
          for (int a = 0; a < stage.actions.length; a += 6) {
            if (stage.actions[a + 3] != -1) {
              addDecal(
                  stage.posX >> 4,
                  stage.posY >> 4,
                  stage.actions[a + 3],
                  stage.actions[a + 4]);
            }
          }
        }
        return;
    }

    // objects whose required flags are not set are not added
    if (object.actions != null) {
      for (int s = object.actions.length; (s -= 6) >= 0; ) {
        int flag = object.actions[s + 3];
        if (flag != -1 && !GameUtil.isValidId(flag)) {
          return;
        }
      }
    } else {
      if ((object.flags & 0x10000) != 0) {
        // Only the low 16 bits of the stored parameter name the flag.
        if (object.getStoredParam() != -1
            && !GameUtil.isValidId(object.getStoredParam() & 65535)) {
          return;
        }
      }
    }

    if (actors == null) {
      actors = new GameObject[16];
    }

    actors[actorCount] = object;

    // The array grows as soon as it fills, so the next insert always has a free slot.
    if (++actorCount == actors.length) {
      GameObject[] next = new GameObject[actorCount + 8];
      System.arraycopy(actors, 0, next, 0, actorCount);
      actors = next;
    }

    // This always points at the last occupied slot.
    lastVisible = actorCount - 1;
  }

  private static boolean isCorpse(GameObject object) {
    for (int i = corpseCount; --i >= 0; ) {
      if (corpses[i] == object) {
        return true;
      }
    }
    return false;
  }

  public static void addCorpse(Unit corpse) {
    if (corpses == null) {
      corpses = new Unit[8];
    }

    corpses[corpseCount] = corpse;
    // A new corpse's timer starts at 30000.
    corpseTimers[corpseCount] = (short) 30000;

    if (++corpseCount == corpses.length) {
      Unit[] next = new Unit[corpseCount + 8];
      System.arraycopy(corpses, 0, next, 0, corpseCount);
      corpses = next;

      // The timer array grows with the corpses so the two stay the same length.
      short[] timerCh = new short[corpseCount + 8];
      System.arraycopy(corpseTimers, 0, timerCh, 0, corpseCount);
      corpseTimers = timerCh;
    }
  }

  public static int getCorpseCount() {
    return corpseCount;
  }

  public static Unit getCorpse(int index) {
    return corpses[index];
  }

  public static void resetObjects() {
    // References are cleared so objects can be collected, while the arrays are kept for reuse.
    if (actors != null) {
      for (int i = actors.length; --i >= 0; ) {
        actors[i] = null;
      }
    }

    if (corpses != null) {
      for (int i = corpses.length; --i >= 0; ) {
        corpses[i] = null;
      }
    }

    corpseCount = actorCount = firstVisible = lastVisible = 0;
  }

  public static void removeObject(GameObject object) {
    int i;
    for (i = actorCount; --i >= 0 && actors[i] != object; )
      ;

    if (i < 0) {
      return;
    }

    actorCount--;

    // Later objects shift left, so draw and update order is kept.
    while (i < actorCount) {
      actors[i] = actors[++i];
    }
  }

  // Moves the last corpse into the freed slot.
  private static void removeCorpse(int i) {
    corpseCount--;

    corpses[i] = corpses[corpseCount];
    corpseTimers[i] = corpseTimers[corpseCount];
    corpses[corpseCount] = null;
    corpseTimers[corpseCount] = 0;
  }

	/**
	 * Spawns at most one group around the given tile. A roll walks the cumulative chances of the
	 * groups whose range holds stageInfo[3]. With chances 30 and 50 and a roll of 40, the first
	 * fails (40 is not below 30) and leaves 10, so the second is picked.
	 */
	private static void spawnGroupsAt(int tileX, int tileY) {
		// Levels are the base level for the player's stats[7] entry, moved by up to levelSpread
		// either way.
		int baseLevel = levelBases[player.stats[7]];
		int levelSpread = stageInfo[7];
		int width = stageInfo[8];
		int height = stageInfo[9];
		Unit.initCache();
		byte[] groups;
		if ((groups = (byte[]) resourceCache[loadedArea][9]) == null) {
			return;
		}
		// seven bytes per spawn group
		int totalGroups = groups.length / 7;
		// weighted pick: the first matching group whose chance exceeds the roll is spawned
		int gen = GameUtil.random(100);

		for (int i = 0; i < totalGroups; i++) {
			int j = i * 7;
			byte chance = groups[j + 3];
			if (stageInfo[3] >= groups[j + 1]
					&& stageInfo[3] <= groups[j + 2] && (groups[j + 6] & 2) == 0) {
				if (chance > gen) {
					// A member that finds no free spot in nine tries is skipped, so fewer members
					// than the count may appear.
					members: for (int k = groups[j + 4]; --k >= 0;) {
						// up to nine tries to find a free spot for each member
						for (int z = 9; --z >= 0;) {
							int x = tileX * width - width / 2 + GameUtil.random(width);
							int y = tileY * height - height / 2
									+ GameUtil.random(height);
							// random(2s+1)-s gives -s..s; with s=2 that is -2..2.
							int level = groups[j + 5] + GameUtil.random((levelSpread << 1) + 1)
									- levelSpread + baseLevel;
							// The box is 576 (1.5 tiles of 24 at <<4 fixed point) on each side of
							// the tile corner, so members keep apart.
							if (!isWallAt(x, y)
									&& collectSprites((x * TILE_SIZE << 4) - 576, (y * TILE_SIZE << 4) - 576,
											(x * TILE_SIZE << 4) + 576, (y * TILE_SIZE << 4) + 576).size() == 0) {
								GameObject gameObject;
								(gameObject = createObject(-1, groups[j], level)).setCell(x, y);
								if (collectSpritesIn(gameObject.boundLeft,
										gameObject.boundTop, gameObject.boundRight,
										gameObject.boundBottom, false).size() <= 0) {
									addObject(gameObject);
									switch (gameObject.mode) {
									case 3:
										((Unit) gameObject).refreshState();
										continue members;
									default:
										continue members;
									}
								}
							}
						}
					}
					// Only the first group that passes the roll is spawned.
					return;
				}
				gen -= chance;
			}
		}
	}

	private static GameObject createObject(int id, int type, int level) {
		// Levels below 1 are raised to 1.
		if (level <= 0) {
			level = 1;
		}

		byte[] data;
		// The first byte of the type's data decides which loader builds the object.
		switch ((data = templates[type])[0]) {
		case 2:
			return Unit.loadUnit(id, type, level);
		case 3:
			return Unit.loadUnit(id, type, level);
		case 4:
			return Stage.load(id, type, level);
		case 5:
			return Stage.load(id, type, level);
		case 6:
			return Stage.load(id, type, level);
		case 7:
			return Stage.load(id, type, level);
		default:
			GameObject gameObject;
			(gameObject = new GameObject((byte) 1)).parseData(data);
			gameObject.tileId = (short) id;
			return gameObject;
		}
	}

	/**
	 * Reads one block of object records and returns how many type-3 records came out in mode 6.
	 * Each record case must read exactly its own bytes, or every later record is misread.
	 */
	private static int loadObjects(DataInputStream inputStream, int x2,
			int y2, int[] levelInfo, int[] spawnInfo, Vector drops)
			throws IOException {
		int specialCount = 0;
		int frameType = 0;
		Vector candidates = null;
		Vector hiddenGroups = null;
		if ((spawnInfo == null) || (spawnInfo[1] <= 0))
			;
		else
			frameType = spawnInfo[1];

		if (frameType != 0)
			candidates = new Vector();

		if (frameType != 0)
			hiddenGroups = new Vector();

		// The first short is read and discarded; the second is the record count.
		inputStream.readShort();

		for (int remaining = inputStream.readShort(); --remaining >= 0;) {
			byte type;
			GameObject gameObject;
			switch (type = inputStream.readByte()) {
			case 1:
				(gameObject = new GameObject((byte) 4, x2 + inputStream.readByte(), y2
						+ inputStream.readByte())).progress = (short) inputStream.readByte();
				// A byte offset of 64 gives 64*24/128 = 12, then <<4 = 192 in fixed point.
				gameObject.setPosition(gameObject.posX + (inputStream.readByte() * TILE_SIZE / 128 << 4),
						gameObject.posY + (inputStream.readByte() * TILE_SIZE / 128 << 4));
				// The player is moved onto this entry point.
				player.setPosition(gameObject.posX, gameObject.posY);
				addObject(gameObject);
				break;

			case 2:
				// 384 is one 24-unit tile at <<4; adding 192 puts the point at the tile centre.
				int px = (x2 + inputStream.readByte()) * 384 + 192;
				int py = (y2 + inputStream.readByte()) * 384 + 192;
				short s1 = (short) inputStream.readByte();
				px += (inputStream.readByte() * 384) / 128;
				py += (inputStream.readByte() * 384) / 128;
				int action = lookupWarp(inputStream.readByte() & 0xFF, levelInfo);
				if ((inputStream.readByte() & 0x1) != 0) {
					addDecal(px >> 4, py >> 4, action, 0);
					break;
				}
				GameObject gameObject2;
				(gameObject2 = new GameObject((byte) 1)).progress = s1;
				gameObject2.setPosition(px, py);
				gameObject2.setAction(action, -1);
				addObject(gameObject2);
				break;

			case 3:
			case 4:
				short tileOffsetX = (short) inputStream.readByte();
				short tileOffsetY = (short) inputStream.readByte();
				short layer = (short) inputStream.readByte();
				int offsetX = inputStream.readByte();
				int offsetY = inputStream.readByte();
				int objectType = inputStream.readByte();
				byte chance = type == 3 ? inputStream.readByte() : (byte) 100;
				// All fields are read before the roll, so skipping the record keeps the stream
				// aligned.
				if ((chance != 100) && (GameUtil.random(100) >= chance))
					continue;

				int level = levelInfo[6];
				int spread = levelInfo[7];
				level += GameUtil.random((spread << 1) + 1) - spread;
				if ((gameObject = createObject(-1, objectType, level)) != null) {
					gameObject.placeAt(x2 + tileOffsetX,
							y2 + tileOffsetY, layer);

					gameObject.setPosition(
							gameObject.posX + (offsetX * TILE_SIZE / 128 << 4),
							gameObject.posY + (offsetY * TILE_SIZE / 128 << 4));

					if ((gameObject instanceof Stage)
							|| (gameObject instanceof Unit)
							|| ((gameObject.flags & 0x1F020088) != 0))
						gameObject.tileId = (short) (levelInfo == null ? -1
								: ++levelInfo[16]);

					switch (type) {
					case 3:
						switch (gameObject.mode) {
						case 3:
							((Unit) gameObject).refreshState();
							break;
						case 6:
							specialCount++;
							break;
						default:
							break;
						}

						addObject(gameObject);
						break;
					case 4:
						if (candidates != null) {
							switch (gameObject.mode) {
							case 3:
								((Unit) gameObject).refreshState();
								break;
							default:
								break;
							}

							// Type-4 objects are not added here; one enters the world only when
							// picked to hold a drop below.
							candidates.addElement(gameObject);
						}
						break;
					default:
						break;
					}
				}
				break;

			case 5:
				gameObject = new GameObject((byte) -1, x2
						+ inputStream.readByte(), y2 + inputStream.readByte());

				inputStream.readByte();
				gameObject.setPosition(gameObject.posX + (inputStream.readByte()
						* TILE_SIZE / 128 << 4), gameObject.posY
						+ (inputStream.readByte() * TILE_SIZE / 128 << 4));
				switch (inputStream.readByte()) {
				case 0:
					gameObject.setMode((byte) 5);
					break;
				case 1:
					gameObject.setMode((byte) 22);
					break;
				default:
					break;
				}

				gameObject.boundTop = gameObject.posY;
				gameObject.boundLeft = gameObject.posX;
				gameObject.boundRight = gameObject.posX + (inputStream.readShort() * TILE_SIZE
						/ 128 << 4);
				gameObject.boundBottom = gameObject.posY + (inputStream.readShort() * TILE_SIZE
						/ 128 << 4);
				gameObject.tileId = ((short) (levelInfo == null ? -1
						: ++levelInfo[16]));
				gameObject.storedParam = x2 << 16 | y2;
				gameObject.timer = inputStream.readShort();
				addObject(gameObject);
				break;

			case 6:
			case 7:
				gameObject = new GameObject((byte) 9, x2
						+ inputStream.readByte(), y2 + inputStream.readByte());
				inputStream.readByte();
				gameObject.setPosition(gameObject.posX + (inputStream.readByte()
						* TILE_SIZE / 128 << 4), gameObject.posY
						+ (inputStream.readByte() * TILE_SIZE / 128 << 4));
				gameObject.setTypeIndex(inputStream.readByte());
				gameObject.setFacing((byte) 2);

				gameObject.setPhase((byte) 24);

				gameObject.tileId = ((short) (levelInfo == null ? -1
						: ++levelInfo[16]));
				gameObject.timer = inputStream.readByte();
				gameObject.storedParam = inputStream.readByte();
				switch (type) {
				case 6:
					gameObject.setFacing((byte) 2);
					break;
				case 7:
					gameObject.setFacing((byte) 1);
					break;
				default:
					break;
				}

				if ((spawnInfo != null) && (spawnInfo[2] > 0)) {
					// A positive spawnInfo[2] replaces the countdown read from the record.
					gameObject.timer = spawnInfo[2];
				}

				addObject(gameObject);
				break;

			case 8:
				gameObject = new GameObject((byte) 16, x2
						+ inputStream.readByte(), y2 + inputStream.readByte());

				inputStream.skip(3L);
				gameObject.storedParam = inputStream.readShort();
				gameObject.timer = inputStream.readShort();
				// -1 is stored as 0.
				if (gameObject.timer == -1) {
					gameObject.timer = 0;
				}
				addObject(gameObject);
				break;

			case 9:
				tileOffsetX = (short) inputStream.readByte();
				tileOffsetY = (short) inputStream.readByte();
				layer = (short) inputStream.readByte();
				offsetX = inputStream.readByte();
				offsetY = inputStream.readByte();
				objectType = inputStream.readByte();
				byte groupFlags = inputStream.readByte();
				byte delay = inputStream.readByte();

				int id = (levelInfo == null ? -1
						: ++levelInfo[16]);
				level = levelInfo[6];
				spread = levelInfo[7];
				level += GameUtil.random((spread << 1) + 1) - spread;
				if ((gameObject = createObject(id, objectType, level)) != null) {
					gameObject.setMode((byte) 19);

					gameObject.placeAt(x2 + tileOffsetX,
							y2 + tileOffsetY, layer);

					gameObject.setPosition(
							gameObject.posX + (offsetX * TILE_SIZE / 128 << 4),
							gameObject.posY + (offsetY * TILE_SIZE / 128 << 4));

					// The group flags go into the top byte; 67108864 is 0x4000000 and -67108865 is
					// its complement.
					gameObject.flags |= groupFlags << 24;
					if (delay != 0) {
						gameObject.flags |= 67108864;
						gameObject.timer = delay;
					} else if ((gameObject.flags & 0x4000000) != 0) {
						gameObject.flags &= -67108865;

						if (hiddenGroups != null) {
							gameObject.timer = frameType;
							hiddenGroups.addElement(new GameObject[] { gameObject });
						}
					}
					// Objects left with no top-byte flag stay out of the world unless picked as a
					// hidden group later.
					if ((gameObject.flags & 0xFF000000) != 0) {
						addObject(gameObject);
					}
				}
				break;

			default:
				break;
			}
		}

		if (frameType != 0) {
			int candidateCount = candidates == null ? 0 : candidates.size();
			int hiddenCount = hiddenGroups == null ? 0 : hiddenGroups.size();
			// Hidden groups win with odds hiddenCount out of candidateCount + hiddenCount.
			int pick = GameUtil.random(candidateCount + hiddenCount);

			if ((hiddenCount > 0) && (pick < hiddenCount)) {
				GameObject[] group = (GameObject[]) hiddenGroups
						.elementAt(GameUtil.random(hiddenGroups.size()));
				for (int n = group.length; --n >= 0;) {
					GameObject member;
					switch ((member = group[n]).mode) {
					case 19:
						member.flags |= 0x4000000;
						// only members whose top byte is exactly the hidden flag are added
						if ((member.flags & ~0xffffff) == 67108864) {
							break;
						}
						continue;
					default:
						break;
					}
					addObject(member);
				}
			} else
				(drops = new Vector()).addElement(findSpawnTemplate(frameType));
		}

		if (drops != null) {
			for (int n = drops.size(); --n >= 0;) {
				Object drop = drops.elementAt(n);
				// Each drop goes to a random candidate, whose item list is cleared so it holds
				// only that drop.
				if ((candidates != null) && (candidates.size() > 0)) {
					GameObject holder;
					Vector items;
					if ((holder = (GameObject) candidates.elementAt(GameUtil
							.random(candidates.size()))) instanceof Stage) {
						(items = ((Stage) holder).getItems())
								.removeAllElements();
						items.addElement(drop);
					} else if ((holder instanceof Unit)) {
						if ((items = ((Unit) holder).getItems()) == null) {
							items = new Vector();
							((Unit) holder).items = items;
						}
						items.removeAllElements();
						items.addElement(drop);
					}

					addObject(holder);
				}
			}
		}
		return specialCount;
	}

	/**
	 * Scans sprites from firstVisible to lastVisible inclusive. Either object must carry 0x10, and
	 * edges that only touch do not overlap. Kind 0 matches the source's own 0x20 and 0x40 bits.
	 */
	public static boolean checkCollisions(GameObject source,
			int kind, int left, int top, int right, int bottom) {
		int flags = source.flags;
		boolean hit = false;
		int mask;
		switch (kind) {
		case 0:
			mask = 96 & flags;
			break;
		case 1:
			mask = 2;
			break;
		case 2:
			mask = 4;
			break;
		case 3:
			mask = 4;
			break;
		case 4:
			mask = 132;
			break;
		default:
			mask = 0;
		}

		for (int j = firstVisible; j <= lastVisible; j++) {
			GameObject other;
			if ((((other = actors[j]).flags & mask) != 0)
					&& ((
							(other.flags | flags) & 0x10) != 0)
					&& (other.boundBottom > top)
					&& (other.boundRight > left)
					&& (other.boundLeft < right)
					&& (other.boundTop < bottom)
					&& (other != source)) {
				hit |= source.interact(kind, other);
				// kinds 3 and 4 collect every overlap, the others stop at the first
				switch (kind) {
				case 3:
					break;
				case 4:
					break;
				default:
					return hit;
				}
			}
		}

		return hit;
	}

  public static boolean moveWithCollision(GameObject sprite, int moveX, int moveY) {
    // the mover's collision layers plus objects flagged 0x10 block the move
    int blockingMask = 0x60 & sprite.flags | 0x10;
    byte heading = directionBetween(0, 0, moveX, moveY);
    boolean blocked = false;

    templates:
    while (moveX != 0 || moveY != 0) {
      if ((sprite.flags & 0x60) != 0) {
        // three probe points on the leading edge: middle and both corners
        int midX = sprite.posX;
        int midY = sprite.posY;
        int cornerBY;
        int cornerAY;
        int cornerAX;
        int cornerBX;
        switch (heading) {
          case DIR_UP: {
            int top = sprite.boundTop;
            cornerBY = top;
            cornerAY = top;
            midY = top;
            cornerAX = sprite.boundLeft;
            cornerBX = sprite.boundRight;
            break;
          }
          case DIR_RIGHT: {
            int right = sprite.boundRight;
            cornerBX = right;
            cornerAX = right;
            midX = right;
            cornerAY = sprite.boundTop;
            cornerBY = sprite.boundBottom;
            break;
          }
          case DIR_DOWN: {
            int bottom = sprite.boundBottom;
            cornerBY = bottom;
            cornerAY = bottom;
            midY = bottom;
            cornerAX = sprite.boundLeft;
            cornerBX = sprite.boundRight;
            break;
          }
          case DIR_LEFT: {
            int left = sprite.boundLeft;
            cornerBX = left;
            cornerAX = left;
            midX = left;
            cornerAY = sprite.boundTop;
            cornerBY = sprite.boundBottom;
            break;
          }
          default:
            throw new RuntimeException();
        }

        // Positions carry four fractional bits, so a tile is 24 << 4 = 384 units wide. For
        // example, x = 1600 gives 1600 >> 4 = 100 pixels, and 100 / 24 puts it in column 4.
        int midCol = (midX + moveX >> 4) / TILE_SIZE;
        int midRow = (midY + moveY >> 4) / TILE_SIZE;
        int colA = (cornerAX + moveX >> 4) / TILE_SIZE;
        int rowA = (cornerAY + moveY >> 4) / TILE_SIZE;
        int colB = (cornerBX + moveX >> 4) / TILE_SIZE;
        int rowB = (cornerBY + moveY >> 4) / TILE_SIZE;

        boolean midWall = isWallAt(midCol, midRow);
        boolean wallA = isWallAt(colA, rowA);
        boolean wallB = isWallAt(colB, rowB);

        if (midWall || wallA || wallB) {
          int oldMoveX = moveX;
          int oldMoveY = moveY;
          // stop just short of the blocking tile
          switch (heading) {
            case DIR_UP:
              // The new top edge lands one unit below the blocking tile's lower edge. For example,
              // with midRow 2, the edge is 3 * 384 = 1152, so the top stops at 1153.
              moveY = (midRow * TILE_SIZE << 4) + (TILE_SIZE << 4) - sprite.boundTop + 1;
              break;
            case DIR_RIGHT:
              moveX = (midCol * TILE_SIZE << 4) - sprite.boundRight - 1;
              break;
            case DIR_DOWN:
              moveY = (midRow * TILE_SIZE << 4) - sprite.boundBottom - 1;
              break;
            case DIR_LEFT:
              moveX = (midCol * TILE_SIZE << 4) + (TILE_SIZE << 4) - sprite.boundLeft + 1;
              break;
            default:
              break;
          }
          if (moveX == 0 && moveY == 0 && sprite.mode == 2) {
            // fully blocked: slide sideways around a wall corner
            int moveDist = (Math.abs(oldMoveX) + Math.abs(oldMoveY)) / 2;
            if (wallA != wallB) {
              switch (heading & 1) {
                case 0:
                  if (wallA) {
                    int spaceRight = ((colA + 1) * TILE_SIZE << 4) - sprite.boundLeft + 1;
                    heading = DIR_RIGHT;
                    moveX = Math.min(moveDist, spaceRight);
                    moveY = 0;
                    continue;
                  }
                  if (wallB) {
                    int spaceLeft = sprite.boundRight - (colB * TILE_SIZE << 4) + 1;
                    heading = DIR_LEFT;
                    moveX = -Math.min(moveDist, spaceLeft);
                    moveY = 0;
                  }
                  continue;
                case 1:
                  if (wallA) {
                    int spaceBottom = ((rowA + 1) * TILE_SIZE << 4) - sprite.boundTop + 1;
                    heading = DIR_DOWN;
                    moveX = 0;
                    moveY = Math.min(moveDist, spaceBottom);
                    continue;
                  }
                  if (wallB) {
                    int spaceTop = sprite.boundBottom - (rowB * TILE_SIZE << 4) + 1;
                    heading = DIR_UP;
                    moveX = 0;
                    moveY = -Math.min(moveDist, spaceTop);
                  }
                  continue;
                default:
                  continue;
              }
            }
            continue;
          }
          blocked = true;
        }
      }
      // A blocked move that was cut to zero needs no sprite check. Leaving here also ends the
      // loop.
      if (blocked && moveX == 0 && moveY == 0) {
        break;
      }

      int spriteTop = sprite.boundTop + moveY;
      int spriteLeft = sprite.boundLeft + moveX;
      int spriteRight = sprite.boundRight + moveX;
      int spriteBottom = sprite.boundBottom + moveY;

      boolean canPush = sprite.mode == 2;
      boolean canContinue = sprite.mode == 2;
      GameObject pushing = null;

      int dstMoveX = moveX;
      int dstMoveY = moveY;
      // Only the slots from firstVisible to lastVisible are tested against the mover.
      for (int i = firstVisible; i <= lastVisible; i++) {
        GameObject sp;
        if (((sp = actors[i]).flags & blockingMask) != 0
            && sp.boundBottom > spriteTop && sp.boundRight > spriteLeft
            && sp.boundLeft < spriteRight && sp.boundTop < spriteBottom
            && sp != sprite && sp != pushing && sprite.interact(0, sp)) {
          // Modes 13 and 14 skip box clipping, so every overlap goes straight to the push or slide
          // logic.
          switch (sprite.mode) {
            case 13:
            case 14:
              break;
            default:
              // clip the move against the other sprite's box
              if (moveX < 0) {
                if ((moveX = sp.boundRight - sprite.boundLeft) > 0) {
                  moveX = 0;
                }
              } else if (moveX > 0 && (moveX = sp.boundLeft - sprite.boundRight) < 0) {
                moveX = 0;
              }
              if (moveY < 0) {
                if ((moveY = sp.boundBottom - sprite.boundTop) > 0) {
                  moveY = 0;
                }
              } else if (moveY > 0 && (moveY = sp.boundTop - sprite.boundBottom) < 0) {
                moveY = 0;
              }
              // Only a move clipped to zero on both axes reaches the push and slide code.
              // Otherwise the scan goes on with the shortened move.
              if (moveX == 0 && moveY == 0) {
                break;
              }
              continue;
          }

          // At most one object is pushed per move, because canPush is cleared once a pushable
          // object is taken. The pushed object is skipped for the rest of the scan.
          if (!canPush || (sp.flags & 0x80) == 0) {
            if (canContinue) {
              int moveDist = (Math.abs(dstMoveX) + Math.abs(dstMoveY)) / 2;
              switch (heading & 1) {
                case 0: {
                  int spaceLeft = sprite.boundRight - sp.boundLeft;
                  int spaceRight = sp.boundRight - sprite.boundLeft;
                  if (spaceLeft < spaceRight) {
                    heading = DIR_LEFT;
                    moveX = -Math.min(moveDist, spaceLeft);
                    moveY = 0;
                    continue templates;
                  }
                  heading = DIR_RIGHT;
                  moveX = Math.min(moveDist, spaceRight);
                  moveY = 0;
                  continue templates;
                }
                case 1: {
                  int spaceTop = sprite.boundBottom - sp.boundTop;
                  int spaceBottom = sp.boundBottom - sprite.boundTop;
                  if (spaceTop < spaceBottom) {
                    heading = DIR_UP;
                    moveY = -Math.min(moveDist, spaceTop);
                    moveX = 0;
                    continue templates;
                  }
                  heading = DIR_DOWN;
                  moveY = Math.min(moveDist, spaceBottom);
                  moveX = 0;
                  continue templates;
                }
                default:
                  continue templates;
              }
            }
            blocked = true;
            break;
          }
          // pushable object: push it with half the move
          pushing = sp;
          moveX = dstMoveX / 2;
          moveY = dstMoveY / 2;
          canPush = false;
          canContinue = false;
        }
      }
      // The mover follows the distance the pushed object actually travelled, not the distance it
      // asked for.
      if (pushing != null) {
        int oldPosX = pushing.posX;
        int oldPosY = pushing.posY;
        blocked |= !pushing.canMoveTo(moveX, moveY);
        moveX = pushing.posX - oldPosX;
        moveY = pushing.posY - oldPosY;
      }
      break;
    }

    // The stop-short arithmetic can give a component pointing against the heading. That component
    // is dropped so the sprite never moves backwards.
    switch (heading) {
      case DIR_UP:
        if (moveY > 0) {
          moveY = 0;
        }
        break;
      case DIR_RIGHT:
        if (moveX < 0) {
          moveX = 0;
        }
        break;
      case DIR_DOWN:
        if (moveY < 0) {
          moveY = 0;
        }
        break;
      case DIR_LEFT:
        if (moveX > 0) {
          moveX = 0;
        }
        break;
      default:
        break;
    }

    sprite.setPosition(sprite.posX + moveX, sprite.posY + moveY);

    // True when a wall, a non-pushable sprite or a pushed object that could not move limited the
    // move.
    return blocked;
  }

  private static Vector collectSprites(int left, int top, int right, int bottom) {
    return collectSpritesIn(left, top, right, bottom, true);
  }

  private static Vector collectSpritesIn(
      int left, int top, int right, int bottom, boolean skipItems) {
    // The same Vector is returned on every call, so callers must use the result before collecting
    // again.
    collectedSprites.removeAllElements();
    int start = skipItems ? firstVisible : 0;
    int end = skipItems ? lastVisible : actorCount - 1;
    for (; start <= end; start++) {
      GameObject sp;
      // The bounds are strict, so boxes that only touch edges are not collected.
      if (((sp = actors[start]).flags & 0x60) != 0
          && sp.boundBottom > top && sp.boundRight > left
          && sp.boundLeft < right && sp.boundTop < bottom) {
        collectedSprites.addElement(sp);
      }
    }
    return collectedSprites;
  }

  public static void addDecal(
      int posX, int posY,
      int id, int item) {
    // Records with an invalid id are dropped silently.
    if (!GameUtil.isValidId(id)) {
      return;
    }
    if (decals == null) {
      decals = new short[32];
    }
    // Capacity grows by four records (32 shorts) at a time. The starting 32 shorts also hold four
    // records.
    if (decals.length <= (decalCount << 3)) {
      short[] grow = new short[(decalCount + 4) << 3];
      System.arraycopy(decals, 0, grow, 0, decals.length);
      decals = grow;
    }
    // records are eight shorts each, kept sorted by descending y
    int i = 0;
    int record = 0;
    // The insertion point is the first record whose y is below posY, so a record with an equal y
    // goes after the existing ones.
    for (; i <= decalCount; i++) {
      record = i << 3;
      if (decals[record + 7] < posY) {
        break;
      }
    }
    if (i < decalCount) {
      System.arraycopy(decals, record, decals, record + 8, (decalCount - i) << 3);
    }
    decals[record + 3] = (short) id;
    decals[record + 4] = (short) item;
    // Slots 1, 2 and 5 keep whatever the array already held.
    decals[record] = -1;

    decals[record + 6] = (short) posX;
    decals[record + 7] = (short) posY;
    decalCount++;
  }

  private static void removeDecals(
      int left, int top,
      int right, int bottom) {
    // This runs backwards, so shifting later records down never skips one that has not been
    // checked yet.
    for (int i = decalCount; --i >= 0; ) {
      int offset = i << 3;
      int x = decals[offset + 6], y = decals[offset + 7];
      if (y < top || x < left) {
        continue;
      }
      if (x > right || y > bottom) {
        continue;
      }

      decalCount--;
      System.arraycopy(decals, offset + 8, decals, offset, (decalCount - i) << 3);
    }
  }

  public static int getTypeValue(int type, int field) {
    // Sixteen entries per type. For example, type 2 with field 11 reads index 43.
    return typeValues[(type << 4) + field];
  }

  /**
   * Each type holds blocks of 22 shorts. Short 0 is a bit mask of skills, and the first
   * matching block wins. A non-null entry must be non-empty, because the do-while reads data[0]
   * before any length check. The result is 300 when nothing matches or the type is -1 or null.
   */
  public static int getAttackTime(int type, int skill) {
    if (type != -1 && typeAttacks[type] != null) {
      short[] data = typeAttacks[type];
      int flag = 1 << skill;
      int pos = 0;
      do {
        if ((data[pos] & flag) != 0) {
          return data[pos + 1];
        }
        pos += 22;
      } while (pos < data.length);
    }
    return 300;
  }

  public static int getAttackStat(int type, int skill, int facing, int stat) {
    if (type != -1 && typeAttacks[type] != null) {
      short[] data = typeAttacks[type];
      int flag = 1 << skill;
      int pos = 0;
      do {
        if ((data[pos] & flag) != 0) {
          // A block is two header shorts plus four facings of five stats (2 + 4 * 5 = 22). For
          // example, facing 3 stat 4 reads offset 21, the block's last short.
          return data[2 + facing * 5 + pos + stat];
        }
        pos += 22;
      } while (pos < data.length);
    }
    // Without data, stats 0 and 1 are the facing's direction step scaled to tile size, stat 2 is 5,
    // and anything else is -1.
    switch (stat) {
      case 0:
        return directionDeltaX(facing) * TILE_SIZE;
      case 1:
        return directionDeltaY(facing) * TILE_SIZE;
      case 2:
        return 5;
      default:
        return -1;
    }
  }

  public static void wakeNpcs() {
    GameObject sp;
    for (int i = actorCount; --i >= 0; ) {
      if ((sp = actors[i]).mode == 3) {
        // Mode 3 objects are cast to Unit here and in spawnMonsters.
        Unit unit = (Unit) sp;
        unit.setState(1);
        unit.setPhase((byte) 1);
      }
    }
  }

  public static void wakeAll() {
    wakeNpcs();
  }

  private static void spawnMonsters() {
    GameObject sp;

    stageInfo[24] = getEffectValue(0, 14) * 1000;
    GameUtil.playSound(30);

    for (int i = actorCount; --i >= 0; ) {
      switch ((sp = actors[i]).typeIndex) {
        case 19:
        case 20:
        case 21:
          sp.setPhase((byte) 1);
          // Action 14 is set only if the phase is not 10 after the setPhase call.
          if (sp.phase != 10) {
            ((Unit) sp).setState(14);
          }
          break;
        case 26:
        case 27:
        case 28:
          sp.setPhase((byte) 11);
          break;
        default:
          break;
      }
    }
    int dropX = screenToTileX(player.cellX);
    int dropY = screenToTileY(player.cellY);
    int[][] cells = (int[][]) resourceCache[loadedArea][8];
    // directions in which monsters may spawn next to the player's cell
    int dirFlags = 0;
    // The direction mask is only used when the cell's 0xf00 nibble equals 0x100. The low two
    // nibbles are ORed and inverted. For example, 0x5 and 0x2 give 0x7 ^ 0xf = 0x8, so direction 3
    // alone stays open.
    if ((cells[dropY][dropX] & 0xf00) == 256) {
      dirFlags = (cells[dropY][dropX] & 0xf | (cells[dropY][dropX] & 0xf0) >> 4) ^ 0xf;
    }
    int levelBase = levelBases[player.stats[7]];
    int clusterRange = stageInfo[7];
    int groupSizeX = stageInfo[8];
    int groupSizeY = stageInfo[9];
    byte[] spawnData = (byte[]) resourceCache[loadedArea][9];

    Unit.initCache();
    if (spawnData != null) {
      int entries = spawnData.length / 7;
      for (int i = 0; i < entries; i++) {
        // Spawn records are 7 bytes: kind, inclusive min and max for stageInfo[3], chance,
        // count, base type, and flags. Bit 2 of the flags must be set.
        int offset = i * 7;

        if (stageInfo[3] >= spawnData[offset + 1]
            && stageInfo[3] <= spawnData[offset + 2]
            && GameUtil.random(100) <= spawnData[offset + 3]
            && (spawnData[offset + 6] & 2) != 0) {
          int dropMonX = dropX, dropMonY = dropY;
          if (dirFlags != 0) {
            int dir = GameUtil.randomBit(dirFlags);
            dropMonX += directionDeltaX(dir);
            dropMonY += directionDeltaY(dir);
          }
          int count = spawnData[offset + 4];
          outer:
          while (--count >= 0) {
            int tries = 9;
            while (--tries >= 0) {
              // The position is the group cell's centre plus or minus half a group, in tile units.
              int sx = dropMonX * groupSizeX - groupSizeX / 2 + GameUtil.random(groupSizeX);
              int sy = dropMonY * groupSizeY - groupSizeY / 2 + GameUtil.random(groupSizeY);
              // The type varies by up to clusterRange either side of the record's base, offset by
              // levelBase.
              int typeIndex = spawnData[offset + 5]
                  + GameUtil.random((clusterRange << 1) + 1)
                  - clusterRange + levelBase;

              // A spot counts only if it is not a wall and the 3x3 tiles around it hold no
              // collidable sprite. A monster that finds no spot in 9 tries is not spawned.
              if (!isWallAt(sx, sy)
                  && collectSprites(
                      (sx - 1) * TILE_SIZE << 4, (sy - 1) * TILE_SIZE << 4,
                      (sx + 1) * TILE_SIZE << 4, (sy + 1) * TILE_SIZE << 4).size() == 0) {
                GameObject monster;
                (monster = createObject(-1, spawnData[offset], typeIndex)).setCell(sx, sy);
                addObject(monster);
                switch (monster.mode) {
                  case 3: {
                    Unit man;
                    (man = (Unit) monster).refreshState();
                    man.setState(6);
                    int soundId;
                    if ((soundId = getTypeValue(man.typeIndex, 11)) != -1) {
                      GameUtil.playSound(soundId);
                    }
                    continue outer;
                  }
                  default:
                    continue outer;
                }
              }
            }
          }
        }
      }
    }
  }

  private static void resetActors() {
    GameObject sp;
    for (int i = actorCount; --i >= 0; ) {
      switch ((sp = actors[i]).typeIndex) {
        case 19:
        case 20:
        case 21:
          sp.setPhase((byte) 10);
          sp.flags &= ~1;
          break;
        default:
          break;
      }
    }
    layoutText(GameUtil.getString(65550), -1, 0);
  }

  private static void showNamedMessage(int msgId) {
    GameObject sp;
    for (int i = actorCount; --i >= 0; ) {
      if ((sp = actors[i]).mode == 9 && sp.timer == msgId) {
        sp.timer = 0;
      }
    }
    Hashtable table;
    (table = new Hashtable()).put("name", GameUtil.getString(msgId + 65552));
    layoutText(GameUtil.format(GameUtil.getString(65569), table), -1, 0);

    tileImage = null;
  }

  public static void addTextLine(
      String text,
      int posX, int posY, int item1, int item2) {
    if (effects == null) {
      effects = null;
      effectTexts = null;
    }
    int i = effects.length;
    while (--i >= 0) {
      int[] item;
      // Slots are free while item[2] is -1. If none is free, the text is dropped.
      if ((item = effects[i])[2] == -1) {
        item[2] = 15;
        item[0] = posX;
        // 768 fixed-point units are 48 pixels, which is two tiles, above the given point.
        item[1] = posY - 768;
        item[3] = item1;
        item[4] = item2;
        effectTexts[i] =
            GameUtil.wrapText(text, GameUtil.getFont(0), (GameUtil.screenWidth << 1) / 3);
        return;
      }
    }
  }

  public static void showMessage(String message) {
    layoutText(message, 1, 0);
  }

  private static void layoutText(String message, int duration, int flags) {
    // A message that wraps to no lines clears the current text and changes nothing else.
    if ((screenTexts = GameUtil.wrapText(
        message, GameUtil.getFont(flags), GameUtil.screenWidth - 20)).length == 0) {
      screenTexts = null;
      return;
    }
    // A negative duration starts the text at the screen's bottom edge. Otherwise the block sits
    // one line above the bottom. For example, 3 lines at 16 pixels each on a 320-pixel screen give
    // 320 - 64 = 256.
    if (duration < 0) {
      textTop = GameUtil.screenHeight;
    } else {
      textTop = GameUtil.screenHeight
          - (screenTexts.length + 1) * GameUtil.getFontHeight(0);
    }
    textTime = 2000;
    textDirection = duration;
  }

  public static void showBottomText(String message) {
    layoutText(message, -1, 0);
  }

	private static void drawHud(Graphics graphics) {
		int length = effects.length;
		while (--length >= 0) {
			int[] item;
			int fade;
			// A fade of -1 hides the entry. Otherwise the color is blended toward item[4] by fade
			// out of 15.
			if ((fade = (item = effects[length])[2]) != -1) {
				int color = item[3];
				int targetColor = item[4];
				if (color != targetColor) {
					color = GameUtil.blendColor(targetColor, color, fade, 15);
				}
				graphics.setColor(color);
				int x = toScreenX(item[0]);
				int y = toScreenY(item[1]);
				String[] lines;
				// Lines are drawn from last to first moving upward, so the last line sits at the
				// anchor y.
				int line = (lines = effectTexts[length]).length;
				while (--line >= 0) {
					GameUtil.drawString(graphics, x, y, lines[line], 0, Graphics.TOP | Graphics.HCENTER, 1, color, targetColor);
					y -= GameUtil.getFontHeight(0);
				}
			}
		}
		GameUtil.drawFrame(graphics, 0, 0, 176, 16912);
		GameUtil.drawFrame(graphics, 0, 0, 177, 16925);
		// the warning icon blinks faster the lower the energy ratio is
		int period = Math.max(2, 10 * Unit.energy / Unit.maxEnergy);
		int energyFrame = 16923;
		if (period >= 3) {
			energyFrame -= 2;
		}
		if (period >= 6) {
			energyFrame -= 2;
		}
		// Example: energy 30 of 100 gives period 3 and frame 16921, and clock / 100 % 6 / 3
		// flips between 0 and 1 every 300 units. The floor of 2 keeps the divisor nonzero at zero
		// energy.
		GameUtil.drawFrame(graphics, 0, 0, 176, energyFrame + clock / 100 % (period << 1) / period);
		GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 176, 16913);
		int skill = Unit.lastCommand == 3 ? Unit.lastSlot : -1;
		int iconFrame = -1;
		int labelFrame = -1;
		int secondLabelFrame = -1;
		if (skill != -1) {
			int skillLevel = getSkillValue(skill, 11);
			switch (skill) {
				case 0:
					iconFrame = 16926;
					break;
				case 1:
					iconFrame = 16931;
					break;
				case 2:
					iconFrame = 16927;
					labelFrame = 16934;
					secondLabelFrame = 16938;
					break;
				case 3:
					iconFrame = 16929;
					labelFrame = 16936;
					secondLabelFrame = 16940;
					break;
				case 4:
					iconFrame = 16930;
					labelFrame = 16936;
					secondLabelFrame = 16940;
					break;
				case 5:
					iconFrame = 16932;
					break;
				case 6:
					iconFrame = 16928;
					labelFrame = 16935;
					secondLabelFrame = 16939;
					break;
				case 7:
					iconFrame = 16933;
					labelFrame = 16937;
					secondLabelFrame = 16941;
					break;
				default:
					break;
			}
			if (iconFrame != -1) {
				GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 178, iconFrame);
			}
			if (skillLevel != 0) {
				GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 176, 16914);
				if (labelFrame != -1) {
					GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 178, labelFrame);
				}
				// Level 1 shows only the count. Higher levels also show the reserve when the skill
				// has a second label.
				if (skillLevel == 1) {
					GameUtil.drawNumber(graphics, GameUtil.screenWidth - 13, 66, Unit.charges[skill], Graphics.VCENTER | Graphics.RIGHT, 180);
				} else {
					GameUtil.drawNumber(graphics, GameUtil.screenWidth - 13, 66, Unit.charges[skill], Graphics.VCENTER | Graphics.RIGHT, 180);
					if (secondLabelFrame != -1) {
						GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 176, 16915);
						GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 178, secondLabelFrame);
						GameUtil.drawNumber(graphics, GameUtil.screenWidth - 20, 82, Unit.reserves[skill], Graphics.VCENTER | Graphics.RIGHT, 180);
					}
				}
			}
		}
		// The overlay appears for skills above level 1 that are out of uses or cooling down.
		if (Unit.lastSlot != -1 && Unit.lastCommand == 3 && getSkillValue(Unit.lastSlot, 11) > 1
				&& (Unit.charges[Unit.lastSlot] == 0 || Unit.reserveActive)) {
			GameUtil.drawFrame(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight, 179, 16954);
			if (Unit.reserveActive) {
				int barHeight;
				// Example: a bar 20 rows high with player.cooldown 5 of 10 gives filled 10, so the
				// clip shows the top 10 rows. Skill info 12 must be nonzero while cooling down.
				int filled = (barHeight = GameUtil.getFrameInfo(16955, 1)) * player.cooldown / getSkillValue(Unit.lastSlot, 12);
				graphics.setClip(GameUtil.getFrameInfo(16955, 4) + GameUtil.screenWidth / 2,
						GameUtil.getFrameInfo(16955, 5) + GameUtil.screenHeight,
						GameUtil.getFrameInfo(16955, 0), barHeight - filled);
				GameUtil.drawFrame(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight, 179, 16955);
				GameUtil.resetClip(graphics);
			}
		}
		if (player.delay > 0) {
			// Full charge gives width 24, and half of 100 gives 11. Fill tiles repeat one frame
			// width apart from x 34 under the clip, and the end cap sits at width + 33.
			int width = 25 * player.delay / player.castTime - 1;
			int step = GameUtil.getFrameWidth(176, 16916);
			GameUtil.drawFrame(graphics, 33, 43, 176, 16916);
			graphics.setClip(33, 43, width, GameUtil.getFrameHeight(176, 16916));
			int x = 34;
			for (int filled = 0; filled < width; filled += step) {
				GameUtil.drawFrame(graphics, x, 43, 176, 16917);
				x += step;
			}
			GameUtil.resetClip(graphics);
			GameUtil.drawFrame(graphics, width + 33, 43, 176, 16918);
		}
		if (player.statusEffects != null && player.statusEffects[0] == 0) {
			short[] effect;
			short remaining = (effect = player.statusEffects)[2];
			int effectIcon = 0;
			int effectBar = 0;
			// blinks once the effect is about to run out
			if (remaining > 10000 || (clock >> 10 & 1) == 0) {
				switch (effect[1]) {
					case 0:
						effectIcon = 16948;
						effectBar = 16949;
						break;
					case 1:
						effectIcon = 16944;
						effectBar = 16945;
						break;
					case 2:
						effectIcon = 16946;
						effectBar = 16947;
						break;
					case 3:
						effectIcon = 16952;
						effectBar = 16953;
						break;
					case 4:
						effectIcon = 16950;
						effectBar = 16951;
						break;
					default:
						break;
				}
				GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 178, effectIcon);
				int barHeight;
				// effect[3] is the full duration and must be nonzero. The clip shows barHeight -
				// filled rows, so the visible bar grows as remaining falls.
				int filled = (barHeight = GameUtil.getFrameInfo(effectBar, 1)) * remaining / effect[3];
				graphics.setClip(GameUtil.getFrameInfo(effectBar, 4) + GameUtil.screenWidth,
						GameUtil.getFrameInfo(effectBar, 5), GameUtil.getFrameInfo(effectBar, 0), barHeight - filled);
				GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 178, effectBar);
				GameUtil.resetClip(graphics);
			}
		} else if (equippedItem != null && equippedItem.quantity > 0 && equippedItem.counts[4] != -1) {
			// counts[4] packs the sprite set in the low 16 bits and the frame in the high 16, e.g.
			// 0x00030002 is set 2, frame 3.
			int spriteSet = equippedItem.counts[4] & 0xffff;
			int frame = equippedItem.counts[4] >> 16 & 0xffff;
			GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, spriteSet, frame);
		}
		if (screenTexts != null) {
			int index = 0;
			int lineHeight = GameUtil.getFontHeight(0);
			int y = HG.textTop;
			// The do-while draws the first label unconditionally, so screenTexts must not be empty.
			// Drawing stops at the screen bottom.
			do {
				GameUtil.drawString(graphics, GameUtil.screenWidth / 2, y, screenTexts[index], 0, Graphics.TOP | Graphics.HCENTER, 1, 16777215, 0);
				index++;
			} while (index < screenTexts.length && (y += lineHeight) < GameUtil.screenHeight);
		}
		if (topScreen() == null) {
			GameUtil.drawFrame(graphics, GameUtil.screenWidth - GameUtil.getSpriteWidth(160), GameUtil.screenHeight, 160, 2);
			if (equippedItem != null && equippedItem.quantity > 0 && equippedItem.counts[5] != -1) {
				int spriteSet = equippedItem.counts[5] & 0xffff;
				int frame = equippedItem.counts[5] >> 16 & 0xffff;
				GameUtil.drawFrameAnchored(graphics, 0, GameUtil.screenHeight, spriteSet, frame, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private static void spawnRandomPickup() {
		// Here pickupTimer counts down by 100 per call. A pickup is tried once it reaches 0, and the
		// countdown restarts at 10000 to 30000.
		if ((pickupTimer -= 100) > 0) {
			return;
		}
		
		pickupTimer = (pickupTimer = GameUtil.randomBetween(10, 30)) * 1000;
		
		Vector pickupIds = new Vector();
		
		// Bits of stageInfo[21] give pickup ids 0 to 31, and bits of stageInfo[20] give 32 to
		// 63. With no bits set nothing spawns, but the timer still restarts.
		for (int i = 0; i < 32; ++i) {
			if (GameUtil.hasBit(stageInfo[21], i)) {
				pickupIds.addElement(new Integer(i));
			}
			
			if (GameUtil.hasBit(stageInfo[20], i)) {
				pickupIds.addElement(new Integer(i + 32));
			}
		}
		
		if (pickupIds.size() > 0) {
			GameUtil.spawnPickup(((Integer) pickupIds.elementAt(GameUtil.randomBetween(0, pickupIds.size() - 1))).intValue());
		}
	}

	/**
	 * Item 103 gets the title and item 101 the text. Passing -1 for a command leaves it unset.
	 * The menu is laid out and pushed before it is returned.
	 */
	private static Menu showDialog(int text, int title, int leftCommand, int selectCommand, int rightCommand) {
		Menu dialog = new Menu();
		dialog.layoutStyle = 6;
		dialog.autoSize = false;
		dialog.addTextItem(103, title, 1);
		dialog.addTextItem(101, text, 1);
		if (leftCommand != -1) {
			dialog.leftKeyCommand = leftCommand;
			dialog.leftKeyKind = 1;
		}
		if (rightCommand != -1) {
			dialog.rightKeyCommand = rightCommand;
			dialog.rightKeyKind = 0;
		}
		if (selectCommand != -1) {
			dialog.selectCommand = selectCommand;
		}
		dialog.marginBottom = 5;
		dialog.marginTop = 5;
		dialog.marginLeft = dialog.marginRight = GameUtil.screenHeight / 6;
		dialog.layout(false);
		pushScreen(dialog);
		return dialog;
	}

	private static void loadStage(int stageIndex) {
		// Unloading the current slot first saves its state. The nulls and gc below release the old
		// stage before the new one is allocated.
		switchSlot(-1, true);
		
		DataInputStream dis = null;
		
		HG.resourceCache[1] = null;
	    layers = null;
	    layerFlags = null;
	    tileImage = null;
	    resetObjects();
	    actors = null;
	    decals = null;
	    decalCount = 0;
	    
	    System.gc();
		
		try {
			loadTemplates();
		    
			// Layout: a short, the dungeon count, then each dungeon prefixed by its byte length,
			// followed by the stage header block.
			dis = new DataInputStream(GameUtil.openResource("/dm"));
			
			stageInfo = new int[25];
			
			dis.readShort();
			
		    short dungeonCount = dis.readShort();
		    
        	int dungeonIndex = 0;
        	short chunkMask = 0;
        	
        	// For stageIndex of 0 or more, this loop always ends with dungeonIndex equal to
        	// stageIndex.
        	for (; dungeonIndex < stageIndex; ++dungeonIndex) {
		        dis.skip(dis.readShort());
        	}
		
	        if (dungeonIndex == stageIndex) {
	        	dis.readShort();
	        	
	        	stageInfo[0] = 0;
	        	stageInfo[1] = stageIndex;
	        	stageInfo[5] = 1;
	        	stageInfo[2] = dis.readInt();
	        	chunkMask = dis.readShort();
	        	
	        	stageInfo[22] = dis.readByte();
	        	mapWidth = dis.readShort();
	        	mapHeight = dis.readShort();
	        	byte layerCount = dis.readByte();
	        	// The last stored layer is the flag layer, so there is one fewer tile layer.
	        	layers = new short[layerCount - 1][][];
	        	layerFlags = new byte[(int) mapHeight][(int) mapWidth];
	        	readTileLayers(dis, layers, layerFlags, mapWidth, mapHeight, layerCount, 0, 0);
	        	
	        	loadObjects(dis, 0, 0, stageInfo, null, null);
	
	        	warps = null;
	        	
	        }
	        addObject((GameObject) HG.player);
	
	        addObject(new GameObject((byte) 1, 255, 255));
	    	
       		// Skipping the remaining dungeons leaves the stream at the stage header.
       		for (int k = stageIndex + 1; k < dungeonCount; ++k) {
       			dis.skip(dis.readShort());
       		}
        	
       		readStageHeader(dis, chunkMask);
			 
			stageInfo[8] = (int) HG.mapWidth;
			stageInfo[9] = (int) HG.mapHeight;
			stageInfo[12] = 1;
			stageInfo[13] = 1;
			stageInfo[10] = 0;
			stageInfo[11] = 0;
			
        	// Slot layout: 0 tile layers, 1 flags, 2 objects, 3 object count, 4 actor data, 5
        	// actor count, 6 params, 7 player position, 8 cell grid.
        	resourceCache[1] = new Object[10];
        	
        	resourceCache[1][0] = layers;
        	resourceCache[1][1] = layerFlags;
        	resourceCache[1][2] = actors;
        	resourceCache[1][3] = new Integer(HG.actorCount);
        	resourceCache[1][4] = decals;
        	resourceCache[1][5] = new Integer(decalCount);
        	resourceCache[1][6] = stageInfo;

        	resourceCache[1][7] = new int[] { player.posX, player.posY };
        	
        	// The slot now owns the object array, and switchSlot reloads it from there.
        	actors = null;
        	markTileEdges(mapWidth, mapHeight, layers, layerFlags);

        	switch (stageIndex) {
        		case 0: {
        			int[] params = (int[]) resourceCache[1][6];
        			params[12] = 4;
	        		params[13] = 4;
	        		params[8] = 6;
	        		params[9] = 6;
	        		params[10] = 1;
	        		params[11] = 1;
	        	
        			// playZoneMusic indexes this grid as [cellY][cellX]. Only 2097483 has the
        			// 0x200000 bits set.
        			resourceCache[1][8] = new int[][] {
        				{ 0, 4, 4, 0, 0, 0 },
        				{ 2, 2097483, 331, 12, 4, 0 },
        				{ 2, 346, 312, 449, 263, 8 },
        				{ 2, 282, 266, 280, 259, 8 },
        				{ 2, 300, 390, 268, 262, 8 },
        				{ 0, 1, 1, 1, 1, 0 }
        			};
        			break;
        		}
        		
        		default:
        			break;
        	}
		} catch (Throwable throwable) {
			// Any failure closes the stream and returns, leaving resourceCache[1] null or partly filled.
			// A null stream throws on close, and the inner catch absorbs that.
			try {
				dis.close();
				return;
			} catch (Throwable throwable1) {
            	return;
			}
		}
		try {
			dis.close();
		} catch (Throwable _ex) {
        	;
		}
	}

	private static void readStageHeader(DataInputStream dis, int chunkMask)
		throws IOException {
		int chunkIndex = 0;
		dis.readShort();
        short stageChunkCount = dis.readShort();
        
        while (chunkIndex < stageChunkCount) {
	        // Bit n of chunkMask selects chunk n. Other chunks are skipped using their length
	        // prefix.
	        if ((chunkMask & 1 << chunkIndex) == 0) {
	        	dis.skip(dis.readShort());
	        } else {
	        	dis.readShort();
	        	stageInfo[8] = dis.readByte();
	        	stageInfo[9] = dis.readByte();
	        	stageInfo[10] = dis.readByte();
	        	stageInfo[11] = dis.readByte();
	        	dis.readByte();
	        	stageInfo[17] = dis.readByte();
	        	stageInfo[18] = dis.readByte();
	        	// OR-ing lets several selected chunks combine their bit sets. The single-byte
	        	// fields keep the value from the last selected chunk.
	        	stageInfo[19] |= dis.readInt();
	        	stageInfo[20] |= dis.readInt();
	        	stageInfo[21] |= dis.readInt();
	        }

	        ++chunkIndex;
        }
	}

	private static int decodeFirstWord(byte[] data) {
        return GameUtil.toWord(data[0], data[1]);
	}

	private static int decodeSecondWord(byte[] data) {
		return GameUtil.toWord(data[2], data[3]);
	}

	// Each layer starts with its storage mode: 0 = raw cells, 1 = runs of
	// empty cells or literal values, 3 = (count, value) runs; the last layer
	// holds the per-cell flags.
	private static void readTileLayers(DataInputStream dis, short[][][] layers,
			byte[][] flags, int width, int height, int layerCount,
			int xOffset, int yOffset) throws IOException {
		// x and y carry across rows, so a run may wrap from one row's end into the next. The runs
		// must add up to exactly width times height cells.
		short x = 0;
		int y = 0;

		for (int index = 0; index < layerCount; ++index) {
			int largeLayerStorageMode = dis.readByte();
			int layerIndex;
			int layerValue;
	
			if (index == layerCount - 1) {
				switch (largeLayerStorageMode) {
				case 3:
					x = 0;
					y = 0;

					while (y < height) {
						// Adding 256 and masking reads the count as unsigned, 0 to 255. A count of
						// 0 writes nothing.
						layerIndex = dis.readByte() + 256 & 255;
						layerValue = dis.readByte();

						while (--layerIndex >= 0) {
							flags[y + yOffset][x + xOffset] = (byte) layerValue;

							++x;
							if (x >= width) {
								x = 0;
								++y;
							}
						}
					}
					break;

				case 0:
					for (y = 0; y < height; ++y) {
						for (x = 0; x < width; ++x) {
							flags[y + yOffset][x + xOffset] = dis.readByte();
						}
					}
					break;

				default:
					break;
				}
			} else {
				short[][] layer = layers[index];

				switch (largeLayerStorageMode) {
				case 0:
					if (layer == null) {
						// A fresh layer is only height by width, so nonzero offsets need a
						// preallocated layer large enough to hold them.
						layer = new short[height][width];
					}

					for (y = 0; y < height; ++y) {
						short[] row = layer[y + yOffset];

						for (int x_0 = 0; x_0 < width; ++x_0) {
							row[x_0 + xOffset] = dis.readShort();
						}
					}
					break;

				case 1:
					if (layer == null) {
						layer = new short[height][width];
					}

					x = 0;
					y = 0;

					while (y < height) {
						// A negative byte n writes -n empty cells (-1), e.g. -3 gives three. A
						// positive n is followed by n literal shorts.
						if ((layerValue = (int) dis.readByte()) < 0) {
							while (++layerValue <= 0) {
								layer[y + yOffset][x + xOffset] = -1;

								++x;
								if (x >= width) {
									x = 0;
									++y;
								}
							}
						} else {
							while (--layerValue >= 0) {
								layer[y + yOffset][x + xOffset] = dis
										.readShort();

								++x;
								if (x >= width) {
									x = 0;
									++y;
								}
							}
						}
					}
					break;

				case 3:
					if (layer == null) {
						layer = new short[height][width];
					}

					x = 0;
					y = 0;

					while (y < height) {
						layerValue = dis.readByte() & 255;
						layerIndex = dis.readShort();

						// 255 in the value short marks an empty cell and is stored as -1.
						if (layerIndex == 255) {
							layerIndex = -1;
						}

						while (--layerValue >= 0) {
							layer[y + yOffset][x + xOffset] = (short) layerIndex;

							++x;
							if (x >= width) {
								x = 0;
								++y;
							}
						}
					}
					break;

				default:
					break;
				}
	
				layers[index] = layer;
			}
		}
	}

	// Flags cells that lie below an edge tile of matching height and clears
	// the ground tile under every edge tile other than the base edge type.
	private static void markTileEdges(int width, int height,
			short[][][] tileIndexLayers, byte[][] flags) {
		short[][] tileIndexLayer = tileIndexLayers[0];
		short[][] edgeIndexLayer = tileIndexLayers[1];
		int edgeType = 255;

		// Themes 0 to 2 keep edge tile 117, themes 3 to 8 keep 102, and any other value keeps 255.
		switch (stageInfo[18]) {
		case 0:
		case 1:
		case 2:

			edgeType = 117;
			break;

		case 7:
		case 8:

		case 3:
		case 4:
		case 5:

		case 6:
			edgeType = 102;
			break;
		}
		
		int x;
		
		while (--height >= 0) {
			
			for(x = width; --x >= 0;) {

				int dist = 6;
				
				while(--dist > 0) {
					if (height - dist < 0) continue;
					
					int val2 = edgeIndexLayer[height - dist][x];
					
					// The low three flag bits hold a height. A cell gets bit 32 when an edge tile
					// dist rows above it has exactly height dist, e.g. an edge of height 3 three
					// rows up. Setting bit 32 leaves the low bits alone, so the scan order does
					// not change the result.
					if ((flags[height - dist][x] & 7) == dist && val2 != -1) {
						flags[height][x] |= 32;
						break;
					}
				}
		      
				if (edgeIndexLayer[height][x] != -1
						&& edgeIndexLayer[height][x] != edgeType) {
					tileIndexLayer[height][x] = -1;
				}
		  }
		}
	}

	private static void saveCurrentState() {
		if (loadedArea != -1) {
			// Only the changing parts are stored. Tile layers, flags and params are shared with
			// the slot by reference.
			resourceCache[loadedArea][2] = actors;
			resourceCache[loadedArea][3] = new Integer(actorCount);
			resourceCache[loadedArea][4] = decals;
			resourceCache[loadedArea][5] = new Integer(decalCount);
			resourceCache[loadedArea][7] = new int[] { player.posX, player.posY };
		}
	}

	public static void switchSlot(int slot, boolean warpSameSlot) {
		// An empty target slot is ignored and nothing changes. Passing -1 unloads the current
		// slot.
		if (slot != -1 && resourceCache[slot] == null) {
			return;
		}
		
		if (loadedArea != -1) {
			saveCurrentState();
			actors = null;
		}
		
		loadedArea = (byte) slot;
		
		if (loadedArea != -1) {
			
			Object[] level;
			layers = (short[][][]) (level = resourceCache[loadedArea])[0];
			layerFlags = (byte[][]) level[1];
			stageInfo = (int[]) level[6];
			actors = (GameObject[]) level[2];
			actorCount = ((Integer) level[3]).intValue();
			decals = (short[]) level[4];
			decalCount = ((Integer) level[5]).intValue();
			
		    tileWidth = (byte) stageInfo[8];
		    tileHeight = (byte) stageInfo[9];
		    
		    groundSprite = (byte) stageInfo[17];
		    wallSprite = (byte) stageInfo[18];
		    
		    // Map size comes from layer 0, columns by rows.
		    mapWidth = (short) layers[0][0].length;
		    mapHeight = (short) layers[0].length;
		    
		    player.setPosition(((int[]) level[7])[0], ((int[]) level[7])[1]);
		    
	    	boolean warp = warpSameSlot;
		    
			String title = GameUtil.getString(stageInfo[2]);
			
			if (stageInfo[0] == 1 && stageInfo[4] > 1) {
				// Example: params[3] of 0 and params[4] of 3 append " 1/3".
				title = new StringBuffer(title).append(' ').append(stageInfo[3] + 1).append('/').append(stageInfo[4]).toString();
			}
			
		    layoutText(title, -1, 0);
		    
		    player.prevX = 0;
		    player.prevY = 0;
		    if (player.items != null) {
		    	// Walking backwards keeps a removal from skipping entries. Items with counts[8] of
		    	// 2 do not carry over into the slot.
		    	for(int n = player.items.size(); --n>=0;) {
		    		Item holder = (Item)(player.items.elementAt(n));
		        
		    		if(holder.counts[8] == 2) {
		    			player.items.removeElementAt(n);
		    		}
		    	}
		    }
		    
		    updateFogAt(player.cellX, player.cellY);
		    
	        tileImage = null;
	        lastVisible = 0;
	        firstVisible = 0;
	        int count = actorCount;
	        
	        while (--count >= 0) {
	        	GameObject obj;
	        	
	        	switch ((obj = actors[count]).mode) {
	        		case 12:
	        		removeObject(obj);
	        		continue;
	        		
	        		default:
	        		continue;
	        	}
        	}
	        
	        focus = player;
	        setShake(0, 0);
	        updateCamera(true);
	        // The entry warp runs only when the caller asks for it and the stage defines one.
	        if (stageInfo[22] != -1 && warp) {
	        	runScript(stageInfo[22], stageInfo, true);
	        }
	        
	        setScreen(0);
		}
	}

	public static void playZoneMusic() {
	    int cellX = screenToTileX(player.cellX);
	    int cellY = screenToTileY(player.cellY);
	    
	    // The mask 15728640 is 0xF00000, bits 20 to 23 of a grid cell, and 2097152 is 0x200000.
	    // For example, the cell value 2097483 masks to 2097152 and plays track 3. Entry 8 of the
	    // current slot must be set and must cover the converted cell.
	    switch (((int[][]) resourceCache[loadedArea][8])[cellY][cellX] & 15728640) {
	    	case 2097152:
	    	GameUtil.playMusic(3);
	    	return;
	    	
	    	default:
	    	GameUtil.playMusic(GameUtil.musicTrack(stageInfo[19]));
	    	return;
	    }
	}

    /**
     * Builds a level grid from the header in "/dd", room blobs in "/dr", tiles in "/dp0".."/dp2"
     * and decorations in "/dpd", then stores the result in resourceCache[1]. Any Throwable ends the
     * method silently. resourceCache[1] is cleared before the rebuild and set only at the very end, so it
     * stays null if loading fails after that point.
     */
    private static void loadLevel(int levelIndex, int areaIndex, int seed) {
        switchSlot(-1, true);
        System.gc();
        Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
        try {
            // A seed of -1 asks for a fresh random seed. The seed actually used is kept in
            // stageInfo[5].
            if (seed == -1) {
                seed = GameUtil.random(Integer.MAX_VALUE);
            }
            GameUtil.setSeed((long) seed);

            // level header
            DataInputStream stream;
            (stream = new DataInputStream(GameUtil.openResource("/dd"))).readShort();
            short levelCount = stream.readShort();
            int skip = levelIndex;
            // Each level record starts with its short length, so earlier levels are skipped whole.
            // The fields below must then be read in exactly the stored order, because the current
            // record's length is discarded.
            while (--skip >= 0) {
                stream.skip(stream.readShort());
            }
            stream.readShort();
            (stageInfo = new int[25])[2] = stream.readInt();
            stageInfo[0] = 1;
            stageInfo[1] = levelIndex;
            stageInfo[3] = areaIndex;
            stageInfo[5] = seed;
            stageInfo[22] = -1;
            byte gridStyle = stream.readByte();
            // This needs player and its stats before any loading starts.
            int levelBase = levelBases[player.stats[7]];
            stageInfo[6] = stream.readByte() + levelBase;
            stageInfo[7] = stream.readByte();
            stageInfo[4] = stream.readByte();
            // The first byte is the minimum and the second the maximum, capped at 99. The grid
            // gets cols + 2 by rows + 2 cells, which leaves a one-cell border ring.
            int cols = stageInfo[12] = GameUtil.randomBetween(stream.readByte(), Math.min(stream.readByte(), 99));
            int rows = stageInfo[13] = GameUtil.randomBetween(stream.readByte(), Math.min(stream.readByte(), 99));
            byte param14 = (byte) (stageInfo[14] = stream.readByte());
            byte param15 = (byte) (stageInfo[15] = stream.readByte());
            byte shapeStyle = stream.readByte();
            stream.readByte();
            stream.readByte();
            byte fixedRoomCount = stream.readByte();
            byte minRoomW = stream.readByte();
            byte maxRoomW = stream.readByte();
            byte minRoomH = stream.readByte();
            byte maxRoomH = stream.readByte();
            byte openSideCost = stream.readByte();
            byte wallSideCost = stream.readByte();
            byte floorCost = stream.readByte();
            byte distanceCost = stream.readByte();
            byte randomCost = stream.readByte();
            byte regionCount = stream.readByte();
            byte regionMode = stream.readByte();
            byte regionLimit = stream.readByte();
            short variantMask = stream.readShort();
            int placementCount = stream.readShort();
            int placedCount = 0;
            // Slots below fixedRoomCount are rooms that get a random blob. Placements from this
            // area fill the slots after them. A roomBlob entry of -1 means no blob has been chosen
            // yet.
            int[] roomPos = new int[fixedRoomCount + placementCount];
            int[] roomBlob = new int[fixedRoomCount + placementCount];
            int[] roomHandles = new int[fixedRoomCount + placementCount];
            int fill = roomBlob.length;
            while (--fill >= 0) {
                roomBlob[fill] = -1;
            }
            int specialRoom = -1;
            int firstX = -1;
            int firstY = -1;
            int secondX = -1;
            int secondY = -1;

            // fixed placements that apply to this area
            while (--placementCount >= 0) {
                byte blobIndex = stream.readByte();
                // Coordinates are stored as unsigned bytes here. They are sign-extended when
                // unpacked later, so 128..255 count back from the far edge.
                int posX = stream.readByte() & 0xff;
                int posY = stream.readByte() & 0xff;
                byte minArea = stream.readByte();
                byte maxArea = stream.readByte();
                byte kind = stream.readByte();
                // The area range is inclusive. Placements outside it are still read so the stream
                // stays aligned.
                if (minArea <= areaIndex && maxArea >= areaIndex) {
                    int slot = fixedRoomCount + placedCount;
                    roomPos[slot] = posX << 24 | posY << 16 | kind;
                    roomBlob[slot] = blobIndex;
                    placedCount++;
                    switch (kind) {
                        case 1:
                            // The last kind-1 placement in range becomes specialRoom.
                            specialRoom = slot;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            short recordCount;
            // Seven bytes per record. They are kept unread in levelData[9].
            byte[] records = new byte[(recordCount = stream.readShort()) * 7];
            for (int n = 0; n < recordCount * 7; n++) {
                records[n] = stream.readByte();
            }
            int overrideCount = stream.readShort();
            // If several overrides match the area, the last one wins. If none match, slot 22 stays
            // -1.
            while (--overrideCount >= 0) {
                byte overrideArea = stream.readByte();
                byte overrideValue = stream.readByte();
                if (overrideArea == areaIndex) {
                    stageInfo[22] = overrideValue;
                }
            }
            // This skips the levels after this one to reach the shared data that follows all level
            // records.
            for (int n = levelIndex + 1; n < levelCount; n++) {
                stream.skip(stream.readShort());
            }
            readStageHeader(stream, variantMask);
            int tileWidth = stageInfo[8];
            int tileHeight = stageInfo[9];
            int marginX = stageInfo[10];
            int marginY = stageInfo[11];
            // These flags are reset so a level where no stat is chosen leaves all three at -1.
            setFlag(2, -1);
            setFlag(3, -1);
            setFlag(4, -1);
            // The sum over seven stats of how far each modifier is below 3.
            int missing = 0;
            int stat = 7;
            while (--stat >= 0) {
                missing += 3 - player.getModifier(stat);
            }
            if (missing != 0) {
                int chosenStat = -1;
                Vector firstList = new Vector();
                Vector secondList = new Vector();
                // pick a stat weighted by how far it is below 3
                int roll = GameUtil.random(missing);
                for (int candidateStat = 0; candidateStat < 7; candidateStat++) {
                    int gap = 3 - player.getModifier(candidateStat);
                    if (roll < gap) {
                        chosenStat = candidateStat;
                        break;
                    }
                    roll -= gap;
                }
                if (chosenStat != -1) {
                    // Each entry is three id bytes plus a short stat mask. These lists are the
                    // last data read from "/dd", so leaving them unread when no stat is chosen
                    // does not matter, because the stream is closed next.
                    int entryCount = stream.readShort();
                    while (--entryCount >= 0) {
                        int id = GameUtil.packId(stream.readByte(), stream.readByte(), stream.readByte());
                        if ((stream.readShort() & 1 << chosenStat) != 0) {
                            firstList.addElement(new Integer(id));
                        }
                    }
                    int secondCount = stream.readShort();
                    while (--secondCount >= 0) {
                        int id = GameUtil.packId(stream.readByte(), stream.readByte(), stream.readByte());
                        if ((stream.readShort() & 1 << chosenStat) != 0) {
                            secondList.addElement(new Integer(id));
                        }
                    }
                    setFlag(2, chosenStat);
                    setFlag(3, 327733 + chosenStat * 3 + player.getEffective(chosenStat));
                    // An empty second list stores 0. Otherwise one entry is drawn at random.
                    setFlag(4, secondList.size() == 0 ? 0
                            : ((Integer) secondList.elementAt(GameUtil.random(secondList.size()))).intValue());
                }
            }
            GameUtil.prepare(getFlag(3));
            GameUtil.prepare(getFlag(4));
            stream.close();

            // room blobs; only those matching the variant mask or used by a placement are kept
            DataInputStream blobStream;
            (blobStream = new DataInputStream(GameUtil.openResource("/dr"))).readShort();
            short blobCount;
            // The record size includes 12 header bytes: the flags short, the edges long and the
            // mask short. A kept blob also reads its margins short, hence size -= 2.
            long[] blobEdges = new long[blobCount = blobStream.readShort()];
            short[] blobMargins = new short[blobCount];
            short[] blobMasks = new short[blobCount];
            short[] blobFlags = new short[blobCount];
            byte[][] blobs = new byte[blobCount][];
            for (int n = 0; n < blobCount; n++) {
                int size = blobStream.readShort() - 12;
                blobFlags[n] = blobStream.readShort();
                blobEdges[n] = blobStream.readLong();
                blobMasks[n] = blobStream.readShort();
                int needed;
                search: {
                    // A blob is kept if its mask meets variantMask, or if any placement slot names
                    // it. Skipped blobs stay null, and the random pick ignores them.
                    if ((needed = (blobMasks[n] & variantMask) != 0 ? 1 : 0) == 0) {
                        int slot = fixedRoomCount + placedCount;
                        do {
                            if (--slot < fixedRoomCount) {
                                break search;
                            }
                        } while (roomBlob[slot] != n);
                        needed = 1;
                    }
                }
                if (needed != 0) {
                    size -= 2;
                    blobMargins[n] = blobStream.readShort();
                    blobs[n] = new byte[size];
                    blobStream.readFully(blobs[n], 0, size);
                } else {
                    blobStream.skip(size);
                }
            }
            blobStream.close();
            // The tile loops cover cols + 1 by rows + 1 corner windows of the grid.
            mapWidth = (short) ((cols + 1) * tileWidth);
            mapHeight = (short) ((rows + 1) * tileHeight);
            // The old level data is dropped and collected before the new grid and layers are
            // allocated.
            resourceCache[1] = null;
            resetObjects();
            actors = null;
            decals = null;
            decalCount = 0;
            layers = null;
            layerFlags = null;
            tileImage = null;
            System.gc();
            Unit.initCache();
            int[][] grid;
            generateMaze(grid = new int[rows + 2][cols + 2], stageInfo, gridStyle, param15, param14);
            setLoadProgress(10);
            markDeadEnds(grid, stageInfo, shapeStyle);
            setLoadProgress(15);

            // place the rooms, each at its cheapest valid position
            int room = fixedRoomCount + placedCount;
            rooms: while (--room >= 0) {
                int roomW = 0;
                int roomH = 0;
                int bestX = -1;
                int bestY = -1;
                int bestCost = Integer.MAX_VALUE;
                // The cell type is 3 (0x300), and room + 1 sits in bits 12-19. Room 4 gives
                // 0x5300. Type 3 makes later rooms reject overlapping positions.
                int roomMark = (0x300 | room + 1 << 12) & 0xfff00;
                int roomKind = 0;
                int targetX = 0;
                int targetY = 0;
                byte[] blob = null;
                long edges = 0L;
                if (roomBlob[room] != -1) {
                    int blobIndex = roomBlob[room];
                    blob = blobs[blobIndex];
                    edges = blobEdges[blobIndex];
                    // Margins are four 4-bit fields: bits 12-15 left, 4-7 right, 0-3 top, 8-11
                    // bottom. Width example: blob width 50, margins 1 and 1, marginX 2, tileWidth
                    // 16 gives 50 / 16 = 3 cells.
                    roomW = (decodeFirstWord(blob) - (blobMargins[blobIndex] >>> 4 & 0xf)
                            - (blobMargins[blobIndex] >>> 12 & 0xf) + marginX) / tileWidth;
                    roomH = (decodeSecondWord(blob) - (blobMargins[blobIndex] & 0xf)
                            - (blobMargins[blobIndex] >>> 8 & 0xf) + marginY) / tileHeight;
                    targetX = roomPos[room] >> 24;
                    // Example: a stored posX of 254 gives -2, so targetX = cols - roomW. A target
                    // of 0 means no target.
                    targetY = roomPos[room] << 8 >> 24;
                    roomKind = roomPos[room] & 0xf;
                    // negative targets count from the far edge
                    if (targetX < 0) {
                        targetX = cols + 2 + targetX - roomW;
                    }
                    if (targetY < 0) {
                        targetY = rows + 2 + targetY - roomH;
                    }
                } else {
                    // first pass counts the fitting blobs, second pass takes a random one
                    int candidates = 0;
                    // Pass 0 counts the fitting blobs, and the count is turned into a random rank
                    // from 1 to n. Pass 1 counts down to that rank, scanning from the highest
                    // index.
                    for (int pass = 0; pass < 2; pass++) {
                        int candidate = blobs.length;
                        while (--candidate >= 0) {
                            byte[] candidateBlob;
                            if ((candidateBlob = blobs[candidate]) == null || (blobMasks[candidate] & variantMask) == 0
                                    || (blobFlags[candidate] & 0x4000) != 0) {
                                continue;
                            }
                            int candW = (decodeFirstWord(candidateBlob) - (blobMargins[candidate] >>> 4 & 0xf)
                                    - (blobMargins[candidate] >>> 12 & 0xf) + marginX) / tileWidth;
                            int candH = (decodeSecondWord(candidateBlob) - (blobMargins[candidate] & 0xf)
                                    - (blobMargins[candidate] >>> 8 & 0xf) + marginY) / tileHeight;
                            if (candW < minRoomW || candW > maxRoomW || candH < minRoomH || candH > maxRoomH) {
                                continue;
                            }
                            switch (pass) {
                                case 0:
                                    candidates++;
                                    continue;
                                case 1:
                                    if (--candidates <= 0) {
                                        blob = candidateBlob;
                                        edges = blobEdges[candidate];
                                        roomBlob[room] = candidate;
                                        roomW = candW;
                                        roomH = candH;
                                        // Flag-1 blobs are marked 0x4000 so the random pick uses
                                        // them at most once. Fixed placements ignore the mark.
                                        if ((blobFlags[candidate] & 1) != 0) {
                                            blobFlags[candidate] |= 0x4000;
                                        }
                                        break;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                        }
                        if (pass == 0) {
                            if (candidates == 0) {
                                break;
                            }
                            candidates = GameUtil.random(candidates) + 1;
                        }
                    }
                }
                // If no blob fits, the room is a plain rectangle with all edges 0.
                if (blob == null) {
                    roomW = GameUtil.randomBetween(minRoomW, maxRoomW);
                    roomH = GameUtil.randomBetween(minRoomH, maxRoomH);
                    roomBlob[room] = -1;
                    edges = 0L;
                }
                // Positions run from rows - roomH + 1 down to 1 on each axis. The room therefore
                // stays inside the border ring, and neighbour lookups stay in bounds.
                int y = rows - roomH + 2;
                while (--y > 0) {
                    int x = cols - roomW + 2;
                    position: while (--x > 0) {
                        int touches = 0;
                        int edge = roomW + roomH << 1;
                        while (--edge >= 0) {
                            int along = edge >> 1;
                            int side = edge & 1;
                            int cellX;
                            int cellY;
                            int dir;
                            // along < roomW selects the top row (dir 0) or the bottom row (dir 2).
                            // Otherwise it selects the left column (dir 3) or the right column
                            // (dir 1). Corner cells are visited once per side.
                            if (along < roomW) {
                                cellX = along;
                                cellY = side * (roomH - 1);
                                dir = side == 0 ? 0 : 2;
                            } else {
                                cellX = side * (roomW - 1);
                                cellY = along - roomW;
                                dir = side == 0 ? 3 : 1;
                            }
                            // two bits per perimeter cell, sixteen bits per side
                            int edgeType = (int) (edges >>> (dir << 4) >>> (((dir & 1) == 0 ? cellX : cellY) << 1)) & 3;
                            int cell = grid[y + cellY][x + cellX];
                            int neighborFloor = (grid[y + cellY + directionDeltaY(dir)][x + cellX + directionDeltaX(dir)] & 0xf00) == 256 ? 1 : 0;
                            // Cells of class 0x100000, or cells that already have opening bits
                            // (0xf0), reject the position. Edge type 1 also needs a floor
                            // neighbour.
                            switch (cell & 0xf00000) {
                                case 1048576:
                                    continue position;
                                default:
                                    if ((cell & 0xf0) == 0 && (!GameUtil.matches(edgeType, 1) || neighborFloor != 0)) {
                                        // Edge type 0 rejects a typed cell whose wall bit on that
                                        // side is clear. Any other edge type next to floor counts
                                        // as a touch, and at least one touch is required.
                                        if (GameUtil.matches(edgeType, 0)) {
                                            if ((cell & 0xf00) != 0 && (cell & 1 << dir) == 0) {
                                                continue position;
                                            }
                                            continue;
                                        }
                                        if (neighborFloor != 0) {
                                            touches = 1;
                                        }
                                        continue;
                                    }
                                    continue position;
                            }
                        }
                        if (touches != 0) {
                            // Floor adds floorCost and room cells (type 3) reject the position.
                            // Other cells add wallSideCost per wall bit and openSideCost per
                            // missing one. Example: 3 walls give 3 * wall + 1 * open.
                            int cost = 0;
                            int dy = roomH;
                            while (--dy >= 0) {
                                int dx = roomW;
                                while (--dx >= 0) {
                                    int cellValue;
                                    switch ((cellValue = grid[y + dy][x + dx]) & 0xf00) {
                                        case 256:
                                            cost += floorCost;
                                            continue;
                                        case 768:
                                            continue position;
                                        default:
                                            {
                                                int sides = GameUtil.bitCount(cellValue & 0xf);
                                                cost = cost + sides * wallSideCost + (4 - sides) * openSideCost;
                                                continue;
                                            }
                                    }
                                }
                            }
                            // A total cost of 0 is never accepted.
                            if (cost != 0) {
                                // Kinded rooms without a target are costed by their distance to
                                // the other recorded room: specialRoom measures against the kind-2
                                // position, and the rest against the kind-1 position. The cost is
                                // added only below a quarter of cols + rows.
                                if (roomKind != 0 && targetX == 0 && targetY == 0) {
                                    int otherX = room == specialRoom ? secondX : firstX;
                                    int otherY = room == specialRoom ? secondY : firstY;
                                    int distance;
                                    if (otherX != -1 && otherY != -1 && (distance = Math.max(Math.abs(x - otherX),
                                            Math.abs(y - otherY))) < (cols + rows) / 4) {
                                        cost += distance * distanceCost;
                                    }
                                }
                                if (randomCost > 0) {
                                    cost += GameUtil.random(randomCost);
                                }
                                if (targetX != 0) {
                                    cost += Math.abs(targetX - x) * distanceCost;
                                }
                                if (targetY != 0) {
                                    cost += Math.abs(targetY - y) * distanceCost;
                                }
                                // Only a strictly lower cost replaces the best. Ties keep the
                                // position found first, which has the larger y, then the larger x.
                                if (bestCost > cost) {
                                    bestCost = cost;
                                    bestX = x;
                                    bestY = y;
                                }
                            }
                        }
                    }
                }
                if (bestCost != Integer.MAX_VALUE) {
                    // Each field is 8 bits. Example: x 3, y 5, 2 by 2 gives 0x03050202. A room
                    // that was never placed keeps its earlier value, and later passes skip entries
                    // of 0.
                    roomPos[room] = bestX << 24 | bestY << 16 | roomW << 8 | roomH;
                    switch (roomKind) {
                        case 1:
                            firstX = bestX;
                            firstY = bestY;
                            break;
                        case 2:
                            secondX = bestX;
                            secondY = bestY;
                            break;
                        default:
                            break;
                    }
                    int doors = 0;
                    int wanted = 3;
                    int dy = roomH;
                    while (--dy >= 0) {
                        int dx = roomW;
                        while (--dx >= 0) {
                            // The door count starts from what setTile returns.
                            doors += setTile(grid, bestX + dx, bestY + dy, roomMark);
                        }
                    }
                    // open connections to neighbouring floor, preferring cells with more walls
                    do {
                        int perimeter;
                        int step = perimeter = roomW + roomH << 1;
                        while (--step >= 0) {
                            int pos;
                            int side = (pos = step % perimeter) & 1;
                            int along;
                            int cellX;
                            int cellY;
                            int dir;
                            if ((along = pos >> 1) < roomW) {
                                cellX = along;
                                cellY = side * (roomH - 1);
                                dir = side == 0 ? 0 : 2;
                            } else {
                                cellX = side * (roomW - 1);
                                cellY = along - roomW;
                                dir = side == 0 ? 3 : 1;
                            }
                            if (!GameUtil.matches((int) (edges >>> (dir << 4) >>> (((dir & 1) == 0 ? cellX : cellY) << 1)) & 3, 0)) {
                                int gridX = cellX + bestX;
                                int gridY = cellY + bestY;
                                int nextX = gridX + directionDeltaX(dir);
                                int nextY = gridY + directionDeltaY(dir);
                                int next = grid[nextY][nextX];
                                int back = (dir + 2) % 4;
                                if ((grid[gridY][gridX] & 1 << dir) != 0 && (next & 0xfff00) == 256
                                        && GameUtil.bitCount(next & 0xf) == wanted) {
                                    // Each opening clears the wall bit on both cells and sets the
                                    // opening bit (16 << dir) on both. back is the opposite dir.
                                    grid[gridY][gridX] &= ~(1 << dir);
                                    grid[nextY][nextX] &= ~(1 << back);
                                    grid[gridY][gridX] |= 16 << dir;
                                    grid[nextY][nextX] |= 16 << back;
                                    doors++;
                                    if (wanted >= 3) {
                                        continue;
                                    }
                                    continue rooms;
                                }
                            }
                        }
                        wanted--;
                    } while (doors == 0 && wanted >= 0);
                }
            }
            setLoadProgress(20);

            // rooms whose blob has flag 2 drop their openings to floor cells again
            int roomIndex = fixedRoomCount + placedCount;
            while (--roomIndex >= 0) {
                if (roomPos[roomIndex] != 0 && roomBlob[roomIndex] != -1) {
                    int blobIndex = roomBlob[roomIndex];
                    int roomX = roomPos[roomIndex] >>> 24;
                    int roomY = roomPos[roomIndex] >> 16 & 0xff;
                    int width = roomPos[roomIndex] >> 8 & 0xff;
                    int height = roomPos[roomIndex] & 0xff;
                    int perimeter = width + height << 1;
                    if ((blobFlags[blobIndex] & 2) != 0) {
                        int step = perimeter;
                        while (--step >= 0) {
                            int pos;
                            int side = (pos = step % perimeter) & 1;
                            int along;
                            int cellX;
                            int cellY;
                            int dir;
                            if ((along = pos >> 1) < width) {
                                cellX = along;
                                cellY = side * (height - 1);
                                dir = side == 0 ? 0 : 2;
                            } else {
                                cellX = side * (width - 1);
                                cellY = along - width;
                                dir = side == 0 ? 3 : 1;
                            }
                            if (!GameUtil.matches((int) (blobEdges[blobIndex] >>> (dir << 4) >>> (((dir & 1) == 0 ? cellX : cellY) << 1)) & 3, 0)) {
                                int gridX = cellX + roomX;
                                int gridY = cellY + roomY;
                                int nextX = gridX + directionDeltaX(dir);
                                int nextY = gridY + directionDeltaY(dir);
                                int back = (dir + 2) % 4;
                                if ((grid[nextY][nextX] & 0xf00) == 256) {
                                    grid[gridY][gridX] &= ~(1 << dir | 16 << dir);
                                    grid[nextY][nextX] &= ~(1 << back | 16 << back);
                                }
                            }
                        }
                    }
                }
            }
            int[] regionValues = new int[16];
            int[] regionIds = new int[16];
            // Region ids sit in bits 24-27, so there are 16 slots. With one region or none, every
            // value stays 0.
            if (regionCount > 1) {
                assignColors(grid, stageInfo, regionValues, regionIds, regionMode, regionLimit, regionCount,
                        fixedRoomCount, firstX, firstY, secondX, secondY);
            }
            loadTemplates();
            layers = new short[2][mapHeight][mapWidth];
            layerFlags = new byte[mapHeight][mapWidth];

            // tile layers, chosen by the shape of each 2x2 cell corner
            for (int layer = 0; layer < 3; layer++) {
                DataInputStream tileStream;
                (tileStream = new DataInputStream(GameUtil.openResource(new StringBuffer().append("/dp").append(layer).toString())))
                        .readShort();
                short tileCount;
                short[] tileIds = new short[tileCount = tileStream.readShort()];
                byte[] tileKinds = new byte[tileCount];
                byte[][] tileBlobs = new byte[tileCount][];
                for (int entry = 0; entry < tileCount; entry++) {
                    int size = tileStream.readShort() - 5;
                    tileKinds[entry] = tileStream.readByte();
                    tileIds[entry] = tileStream.readShort();
                    if ((tileStream.readShort() & variantMask) != 0) {
                        tileBlobs[entry] = new byte[size];
                        tileStream.readFully(tileBlobs[entry], 0, size);
                    } else {
                        tileStream.skip(size);
                    }
                }
                tileStream.close();
                int ty = rows + 1;
                while (--ty >= 0) {
                    int tx = cols + 1;
                    while (--tx >= 0) {
                        int topLeft = grid[ty][tx];
                        int topRight = grid[ty][tx + 1];
                        int bottomLeft = grid[ty + 1][tx];
                        int bottomRight = grid[ty + 1][tx + 1];
                        // Bits 0-3 are the four edges meeting at the shared corner of the 2x2
                        // window. Bits 4-7 are set for each empty neighbour, together with the two
                        // edges touching it. Example: only the top-left cell empty gives 0x19.
                        int shape = ((topLeft & 0x22) == 0 ? 0 : 1) | ((bottomRight & 0x11) == 0 ? 0 : 1) << 1
                                | ((bottomRight & 0x88) == 0 ? 0 : 1) << 2 | ((topLeft & 0x44) == 0 ? 0 : 1) << 3;
                        if ((topLeft & 0xf00) == 0) {
                            shape |= 0x19;
                        }
                        if ((topRight & 0xf00) == 0) {
                            shape |= 0x23;
                        }
                        if ((bottomLeft & 0xf00) == 0) {
                            shape |= 0x4c;
                        }
                        if ((bottomRight & 0xf00) == 0) {
                            shape |= 0x86;
                        }
                        placeRandomChunk(tileBlobs, tileKinds, tx * tileWidth, ty * tileHeight, tileWidth, tileHeight, shape,
                                stageInfo, layer == 0 ? 0 : 2);
                    }
                }
                // This runs after placeRandomChunk so the border ring always ends as 12.
                int edgeX = mapWidth;
                while (--edgeX >= 0) {
                    layerFlags[0][edgeX] = 12;
                    layerFlags[mapHeight - 1][edgeX] = 12;
                }
                int edgeY = mapHeight;
                while (--edgeY >= 0) {
                    layerFlags[edgeY][0] = 12;
                    layerFlags[edgeY][mapWidth - 1] = 12;
                }
            }
            setLoadProgress(30);

            // room contents, row by row
            int[] placeArgs = new int[3];
            // Rooms are placed in order of grid row, top first, and within a row from the highest
            // slot down.
            for (int row = 0; row <= mapHeight + 1; row++) {
                int slot = roomBlob.length;
                while (--slot >= 0) {
                    if (roomPos[slot] != 0) {
                        int roomX = roomPos[slot] >>> 24;
                        int roomY;
                        if ((roomY = roomPos[slot] >> 16 & 0xff) == row) {
                            int arg = placeArgs.length;
                            while (--arg >= 0) {
                                placeArgs[arg] = 0;
                            }
                            int blobIndex;
                            if ((blobIndex = roomBlob[slot]) != -1) {
                                int region = (grid[roomY][roomX] & 0xf000000) >> 24;
                                // A region value goes only to the first random-blob room found in
                                // that region, and is then cleared.
                                if (slot < fixedRoomCount && region > 0 && regionValues[region] != 0) {
                                    placeArgs[1] = regionValues[region];
                                    regionValues[region] = 0;
                                }
                                placeArgs[0] = blobIndex;
                                // Example: roomX 3, tileWidth 16, marginX 2, left margin 1 gives
                                // 48 - 8 + 1 - 1 = 40.
                                roomHandles[slot] = placeChunk(blobs[blobIndex],
                                        roomX * tileWidth - tileWidth / 2 + marginX / 2 - (blobMargins[blobIndex] >>> 12 & 0xf),
                                        roomY * tileHeight - tileHeight / 2 + marginY / 2 - (blobMargins[blobIndex] & 0xf),
                                        stageInfo, placeArgs, 1);
                            }
                        }
                    }
                }
            }
            setLoadProgress(33);

            // decorations for connections between cells
            DataInputStream decorStream;
            (decorStream = new DataInputStream(GameUtil.openResource("/dpd"))).readShort();
            short decorCount;
            byte[] decorRegion = new byte[decorCount = decorStream.readShort()];
            byte[] decorSide = new byte[decorCount];
            byte[] decorOffsetX = new byte[decorCount];
            byte[] decorOffsetY = new byte[decorCount];
            byte[][] decors = new byte[decorCount][];
            for (int n = 0; n < decorCount; n++) {
                int size = decorStream.readShort() - 6;
                short decorMask = decorStream.readShort();
                decorRegion[n] = decorStream.readByte();
                decorSide[n] = decorStream.readByte();
                decorOffsetX[n] = decorStream.readByte();
                decorOffsetY[n] = decorStream.readByte();
                if ((decorMask & variantMask) != 0) {
                    decors[n] = new byte[size];
                    decorStream.readFully(decors[n], 0, size);
                } else {
                    decorStream.skip(size);
                }
            }
            decorStream.close();
            int[] decorArgs = new int[3];
            int gy = rows + 1;
            while (--gy >= 0) {
                int gx = cols + 1;
                while (--gx >= 0) {
                    int cell = grid[gy][gx];
                    int rightCell = grid[gy][gx + 1];
                    int belowCell = grid[gy + 1][gx];
                    // Only the right and down openings are checked, so each connection is visited
                    // once, from its left or top cell.
                    for (int dir = 1; dir <= 2; dir++) {
                        if ((cell & 16 << dir) != 0) {
                            int candidates = 0;
                            int decorIndex = 0;
                            int region = 0;
                            int offsetX = 0;
                            int offsetY = 0;
                            int regionA = 0;
                            int regionB = 0;
                            byte[] decor = null;
                            switch (dir) {
                                case 1:
                                    offsetX = tileWidth / 2;
                                    regionA = (cell & 0xf000000) >> 24;
                                    regionB = (rightCell & 0xf000000) >> 24;
                                    break;
                                case 2:
                                    offsetY = tileHeight / 2;
                                    regionA = (cell & 0xf000000) >> 24;
                                    regionB = (belowCell & 0xf000000) >> 24;
                                    break;
                                default:
                                    break;
                            }
                            int arg = decorArgs.length;
                            while (--arg >= 0) {
                                decorArgs[arg] = 0;
                            }
                            pick: {
                                // For different regions, slots 15 down to 1 are scanned. At each
                                // slot regionA is tested before regionB. If nothing matches, or
                                // the regions are equal, region stays 0.
                                if (regionA != regionB) {
                                    int regionSlot = 16;
                                    do {
                                        if (--regionSlot <= 0) {
                                            break pick;
                                        }
                                        if (regionA == regionIds[regionSlot]) {
                                            region = regionA;
                                            break pick;
                                        }
                                    } while (regionB != regionIds[regionSlot]);
                                    region = regionB;
                                }
                            }
                            for (int pass = 0; pass < 2; pass++) {
                                int candidate = decors.length;
                                while (--candidate >= 0) {
                                    byte[] candidateDecor;
                                    // A decoration fits when its region matches or is 0 and its
                                    // side equals dir. The pick is the same two-pass random choice
                                    // as for blobs.
                                    if ((candidateDecor = decors[candidate]) == null
                                            || decorRegion[candidate] != region && decorRegion[candidate] != 0
                                            || decorSide[candidate] != dir) {
                                        continue;
                                    }
                                    switch (pass) {
                                        case 0:
                                            candidates++;
                                            continue;
                                        case 1:
                                            if (--candidates <= 0) {
                                                decor = candidateDecor;
                                                decorIndex = candidate;
                                                break;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                    break;
                                }
                                if (pass == 0) {
                                    if (candidates == 0) {
                                        break;
                                    }
                                    candidates = GameUtil.random(candidates) + 1;
                                }
                            }
                            // An opening that no decoration fits is left bare.
                            if (decor == null) {
                                continue;
                            }
                            decorArgs[0] = decorIndex;
                            decorArgs[2] = region;
                            placeChunk(decor, gx * tileWidth - decodeFirstWord(decor) / 2 + offsetX + decorOffsetX[decorIndex],
                                    gy * tileHeight - decodeSecondWord(decor) / 2 + offsetY + decorOffsetY[decorIndex],
                                    stageInfo, decorArgs, 2);
                        }
                    }
                }
            }
            int objectIndex = actorCount;
            while (--objectIndex >= 0) {
                GameObject object;
                if ((object = actors[objectIndex]).mode == 9) {
                    int tileW = stageInfo[8];
                    int tileH = stageInfo[9];
                    // The cell 3 pixels ahead of the object, rounded to the nearest cell. Example:
                    // x 40, step +3, tile 16 gives (43 + 8) / 16 = 3. Both that cell and the one
                    // behind it get opening bits.
                    int cellX = (object.posX + directionDeltaX(object.facing) * 3 + tileW / 2) / tileW;
                    int cellY = (object.posY + directionDeltaY(object.facing) * 3 + tileH / 2) / tileH;
                    int back = (object.facing + 2) % 4;
                    grid[cellY][cellX] |= 16 << back;
                    grid[cellY + directionDeltaY(back)][cellX + directionDeltaX(back)] |= 16 << object.facing;
                }
            }
            addObject((GameObject) player);
            player.setMode((byte) 2);
            addObject(new GameObject((byte) 1, 255, 255));
            clearWarps();
            Unit.clearCache();
            System.gc();
            Runtime.getRuntime().totalMemory();
            Runtime.getRuntime().freeMemory();
            // The class bits 20-23 of the kind-1 and kind-2 rooms' top-left cells are replaced
            // with 0x200000.
            grid[firstY][firstX] &= ~0xf00000;
            grid[firstY][firstX] |= 0x200000;
            grid[secondY][secondX] &= ~0xf00000;
            grid[secondY][secondX] |= 0x200000;
            markTileEdges(mapWidth, mapHeight, layers, layerFlags);

            // keep the generated level
            Object[][] table = resourceCache;
            // Slots: 0 layers, 1 flags, 2 sprites, 3 object count, 4 actor data, 5 actor count, 6
            // params, 7 spawn point, 8 grid, 9 records.
            Object[] levelData = new Object[10];
            table[1] = levelData;
            Object[] data = levelData;
            levelData[0] = layers;
            data[1] = layerFlags;
            data[6] = stageInfo;
            data[9] = records;
            data[2] = actors;
            data[3] = new Integer(actorCount);
            data[4] = decals;
            data[5] = new Integer(decalCount);
            data[7] = new int[]{player.posX, player.posY};
            data[8] = grid;
            // After this the sprites are reachable only through resourceCache[1].
            actors = null;
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

	// mode 0: random corridor walks, 1: backtracking maze, 2: alternating horizontal/vertical branches
	private static void generateMaze(int[][] maze, int[] params, int mode, int chance, int step) {
		// params[12] and params[13] are the inner width and height; cells 1..width and 1..height
		// are inner, and row/column 0 and width+1/height+1 form a border ring.
		int width = params[12];
		int height = params[13];
		int startX = 0;
		int startY = 0;
		switch (mode) {
		case 0: {
			int rPos = 0;
			// rPos becomes -1 only if a corridor (256) already exists; then no start is picked and
			// the first pass goes straight to the scan.
			for (int i = height + 1; --i > 0;) {
				for (int j = width + 1; --j > 0;) {
					if ((maze[i][j] & 0xf00) == 256) {
						rPos = -1;
					}
				}
			}
			// no corridor yet: pick a free random start cell
			if (rPos != -1) {
				// e.g. width 20, step 2: GameUtil.random(9) * 2 + 1 gives columns 1, 3, ..., 17. This
				// retries until it finds an empty, wall-free, unflagged cell with an open
				// direction, so it never ends if there is none.
				do {
					startX = GameUtil.random((width - 2) / step) * step + 1;
					startY = GameUtil.random((height - 2) / step) * step + 1;
				} while ((maze[startY][startX] & 0xf00) != 0 || (maze[startY][startX] & 0xf) != 0 || (maze[startY][startX] & 0xf00000) != 0 || getOpenDirections(maze, startX, startY, stageInfo, 0) == 0);
				setTile(maze, startX, startY, 256);
			}
			// build the maze one random walk at a time
			search: while (true) {
				if (rPos != -1) {
					carvePath(maze, startX, startY, stageInfo, rPos);
				}
				int found = 0;
				rPos = 0;
				for (int i = height + 1; --i > 0;) {
					int[] cells = maze[i];
					for (int j = width + 1; --j > 0;) {
						if ((cells[j] & 0xf00) == 256 && getOpenDirections(maze, j, i, stageInfo, 0) != 0) {
							rPos = 0;
							startX = j;
							startY = i;
							found = 1;
							// each corridor cell with room is taken at once with chance 1/width;
							// otherwise the last one scanned (lowest row, then column) is carved
							// from.
							if (GameUtil.random(width) == 0) {
								continue search;
							}
						}
						// a 1024 cell is joined by a stage 2 walk, which retypes it, so it is not
						// found again.
						if ((cells[j] & 0xf00) == 1024) {
							rPos = 2;
							startX = j;
							startY = i;
							continue search;
						}
					}
				}
				if (found == 0) {
					return;
				}
			}
		}
		case 1: {
			for (int i = height + 1; --i > 0;) {
				for (int j = width + 1; --j > 0;) {
					// type corridor plus all four walls; a cell still having four walls means it
					// is unvisited.
					maze[i][j] |= 0x10f;
				}
			}
			// the ring is never given 0x10f, so only inner cells start with all four walls.
			for (int j = width + 1; --j > 0;) {
				maze[0][j] |= 4;
				maze[height + 1][j] |= 1;
			}
			for (int i = height + 1; --i > 0;) {
				maze[i][0] |= 2;
				maze[i][width + 1] |= 8;
			}
			int remaining = width * height - 1;
			Stack stack = new Stack();
			int px = GameUtil.random(width) + 1;
			int py = GameUtil.random(height) + 1;
			// 5 is no direction bit, so the first move after a start or pop always draws a random
			// heading.
			int heading = 5;
			while (remaining > 0) {
				// neighbours that still have all four walls are unvisited
				int options = 0;
				for (int dir = 4; --dir >= 0;) {
					int nx = px + directionDeltaX(dir);
					if (GameUtil.bitCount(maze[py + directionDeltaY(dir)][nx] & 0xf) == 4) {
						options |= 1 << dir;
					}
				}
				if (options == 0) {
					int packed = ((Integer) stack.pop()).intValue();
					px = packed >> 16 & 0xffff;
					py = packed & 0xffff;
					heading = 5;
					continue;
				}
				// the current heading is kept unless it is blocked or the chance (a percentage)
				// fires.
				if (!GameUtil.hasBit(options, heading) || GameUtil.random(100) < chance) {
					heading = GameUtil.randomBit(options);
				}
				int nx = px + directionDeltaX(heading);
				int ny = py + directionDeltaY(heading);
				maze[py][px] &= ~(1 << heading);
				// (heading + 2) & 3 is the opposite side, so both cells lose the shared wall.
				maze[ny][nx] &= ~(1 << (heading + 2 & 3));
				// x and y take 16 bits each here.
				stack.push(new Integer(px << 16 | py));
				px = nx;
				py = ny;
				remaining--;
			}
			stack.removeAllElements();
			return;
		}
		case 2: {
			Stack stack = new Stack();
			int axis = 0;
			int px = GameUtil.randomBetween(1, width);
			// the spine starts in rows 1..4 and ends in the lower half.
			int top = GameUtil.randomBetween(1, 4);
			int bottom = GameUtil.randomBetween(height / 2 + 1, height);
			for (int i = top; i < bottom; i++) {
				setTile(maze, px, i, 256);
			}
			int py = top;
			stack.push(new Integer(px << 16 | py));
			while (true) {
				// the axis alternates, so each branch runs across the one it grew from.
				axis = axis + 1 & 1;
				int extended = 0;
				switch (axis) {
				case 0: {
					int left;
					for (left = px; (maze[py][left] & 8) == 0; left--) {}
					int right;
					for (right = px; (maze[py][right] & 2) == 0; right++) {}
					int candidates = 0;
					int bothSides = 0;
					for (; left <= right; left++) {
						int open = getOpenDirections(maze, left, py, stageInfo, 0) & 5;
						if ((maze[py][left] & 0xf00) == 256 && open != 0) {
							if (open == 5) {
								// columns are bit positions, so they must stay below 32.
								bothSides |= 1 << left;
							}
							candidates |= 1 << left;
						}
					}
					if (bothSides != 0) {
						candidates = bothSides;
					}
					if (candidates != 0) {
						px = GameUtil.randomBit(candidates);
						int length = 0;
						int ny = py;
						while (true) {
							ny--;
							// the first two cells are always laid if open; from the third on, each
							// step stops with the chance percentage.
							if ((getOpenDirections(maze, px, ny, stageInfo, 0) & 1) == 0 || ++length > 2 && GameUtil.random(100) < chance) {
								break;
							}
							setTile(maze, px, ny, 256);
							extended = 1;
						}
						int length2 = 0;
						int ny2 = py;
						while (true) {
							ny2++;
							if ((getOpenDirections(maze, px, ny2, stageInfo, 0) & 4) == 0 || ++length2 > 2 && GameUtil.random(100) < chance) {
								break;
							}
							setTile(maze, px, ny2, 256);
							extended = 1;
						}
					}
					break;
				}
				case 1: {
					int upper;
					for (upper = py; (maze[upper][px] & 1) == 0; upper--) {}
					int lower;
					for (lower = py; (maze[lower][px] & 4) == 0; lower++) {}
					int candidates = 0;
					int bothSides = 0;
					for (; upper <= lower; upper++) {
						int open = getOpenDirections(maze, px, upper, stageInfo, 0) & 0xa;
						if ((maze[upper][px] & 0xf00) == 256 && open != 0) {
							if (open == 10) {
								bothSides |= 1 << upper;
							}
							candidates |= 1 << upper;
						}
					}
					if (bothSides != 0) {
						candidates = bothSides;
					}
					if (candidates != 0) {
						py = GameUtil.randomBit(candidates);
						int length = 0;
						int nx = px;
						while (true) {
							nx--;
							if ((getOpenDirections(maze, nx, py, stageInfo, 0) & 8) == 0 || ++length > 2 && GameUtil.random(100) < chance) {
								break;
							}
							setTile(maze, nx, py, 256);
							extended = 1;
						}
						int length2 = 0;
						int nx2 = px;
						while (true) {
							nx2++;
							if ((getOpenDirections(maze, nx2, py, stageInfo, 0) & 2) == 0 || ++length2 > 2 && GameUtil.random(100) < chance) {
								break;
							}
							setTile(maze, nx2, py, 256);
							extended = 1;
						}
					}
					break;
				}
				default:
					break;
				}
				if (extended != 0) {
					// axis takes bit 31, so x and y must fit in 15 bits.
					stack.push(new Integer(axis << 31 | px << 16 | py));
					continue;
				}
				if (stack.empty()) {
					return;
				}
				int packed = ((Integer) stack.pop()).intValue();
				// the restored axis is flipped at the loop top, so the popped point is retried
				// across its last branch.
				axis = packed >>> 31 & 1;
				px = packed >>> 16 & 0x7fff;
				py = packed & 0x7fff;
			}
		}
		default:
			break;
		}
	}

	private static void carvePath(int[][] maze, int startX, int startY, int[] stageInfo, int stageIdx) {
		int joined = 0;
		int blocks = stageInfo[14];
		int turnChance = stageInfo[15];
		int px = startX;
		int py = startY;
		if (stageIdx == 2) {
			// already next to a corridor: just connect
			if ((maze[startY + 1][startX] & 0xf00) == 256 || (maze[startY][startX + 1] & 0xf00) == 256 || (maze[startY - 1][startX] & 0xf00) == 256 || (maze[startY][startX - 1] & 0xf00) == 256) {
				setTile(maze, startX, startY, 256);
				return;
			}
			// marked as trail (512) without setTile, so its walls stay as they are.
			maze[startY][startX] &= ~0xfff00;
			maze[startY][startX] |= 0x200;
		}
		do {
			int lastHeading = 5;
			int hx = px;
			int hy = py;
			int openDirs;
			walk: while ((openDirs = getOpenDirections(maze, hx, hy, stageInfo, stageIdx)) != 0) {
				if ((openDirs & 1 << lastHeading) == 0 || turnChance > 0 && GameUtil.random(100) < turnChance) {
					// each open direction is taken on a coin flip, highest index first, so higher
					// indices are favoured.
					for (int i = 4; --i >= 0;) {
						if ((openDirs & 1 << i) != 0) {
							lastHeading = i;
							if (GameUtil.random(2) == 0) {
								break;
							}
						}
					}
				}
				int steps = blocks;
				// with stageIdx 0 this only ends by running out of steps, so trail conversion
				// below happens only for other stages.
				do {
					if (--steps < 0) {
						continue walk;
					}
					hx += directionDeltaX(lastHeading);
					hy += directionDeltaY(lastHeading);
					setTile(maze, hx, hy, stageIdx == 2 ? 512 : 256);
				} while (stageIdx == 0 || (maze[hy + 1][hx] & 0xf00) != 256 && (maze[hy][hx + 1] & 0xf00) != 256
						&& (maze[hy - 1][hx] & 0xf00) != 256 && (maze[hy][hx - 1] & 0xf00) != 256);
				// the trail reached a corridor: turn the whole trail into corridor
				for (int i3 = maze.length; --i3 >= 0;) {
					int[] cells = maze[i3];
					for (int i2 = cells.length; --i2 >= 0;) {
						if ((cells[i2] & 0xf00) == 512) {
							cells[i2] &= ~0xfff00;
							cells[i2] |= 0x100;
						}
					}
				}
				setTile(maze, hx, hy, 256);
				joined = 1;
				break;
			}
			// a failed stage 2 walk leaves its cells typed 512.
			if (joined == 0 && stageIdx == 2 && getOpenDirections(maze, px, py, stageInfo, stageIdx) == 0) {
				// continue from another trail cell that still has room
				rows: for (int i = stageInfo[13] + 1; --i > 0;) {
					int[] cells = maze[i];
					int i2 = stageInfo[12] + 1;
					do {
						if (--i2 <= 0) {
							continue rows;
						}
					} while ((cells[i2] & 0xf00) != 512 || getOpenDirections(maze, i2, i, stageInfo, stageIdx) == 0);
					px = i2;
					py = i;
					break;
				}
			}
		} while (stageIdx == 2 && joined == 0 && getOpenDirections(maze, px, py, stageInfo, stageIdx) != 0);
		if (stageIdx == 2 && joined == 0) {
			return;
		}
	}

	/**
	 * returns how many sides were given a door bit (16 << dir).
	 */
	private static int setTile(int[][] maze, int px, int py, int type) {
		int ret = 0;
		// an out-of-range neighbour throws and stops the update part way, silently.
		try {
			int mfs = maze[py][px] & 0xf00;
			int n1d = (maze[py][px] & 0xf0) >> 4;
			// doors open when 768 replaces a non-empty cell or a corridor replaces a 1024 cell.
			int opensToCorridor = (type & 0xf00) == 768 && mfs != 0 || (type & 0xf00) == 256 && mfs == 1024 ? 1 : 0;
			// clears the type bits 0xfff00 and the 0x10000000 mark, keeping walls, doors and
			// 0xf00000.
			maze[py][px] &= 0xff000ff;
			maze[py][px] |= type;
			for (int i2 = 4; --i2 >= 0;) {
				int xx2 = px + directionDeltaX(i2);
				int yy2 = py + directionDeltaY(i2);
				int floorBordering = maze[yy2][xx2] & 0xfff00;
				int oppositeDir = (i2 + 2) % 4;
				// a corridor absorbs neighbouring 1024 cells.
				if (floorBordering == 1024 && type == 256) {
					floorBordering = 256;
					maze[yy2][xx2] &= ~0xfff00;
					maze[yy2][xx2] |= 0x100;
				}
				if (type == floorBordering) {
					maze[yy2][xx2] &= ~(1 << oppositeDir);
					maze[yy2][xx2] &= ~(16 << oppositeDir);
					maze[py][px] &= ~(1 << i2);
					maze[py][px] &= ~(16 << i2);
					continue;
				}
				if (opensToCorridor != 0 && floorBordering == 256 && (maze[py][px] & 1 << i2) == 0 || (n1d & 1 << i2) != 0) {
					maze[yy2][xx2] &= ~(1 << oppositeDir);
					maze[yy2][xx2] |= 16 << oppositeDir;
					maze[py][px] &= ~(1 << i2);
					maze[py][px] |= 16 << i2;
					ret++;
					continue;
				}
				maze[yy2][xx2] |= 1 << oppositeDir;
				maze[py][px] |= 1 << i2;
			}
		} catch (Throwable e) {
		}
		return ret;
	}

	private static int getOpenDirections(int[][] maze, int px, int py, int[] stageInfo, int stageIdx) {
		try {
			// maxx/maxy are the last usable indices; cells outside 1..max block a direction.
			int maxx = mapWidth / stageInfo[8] - 1;
			int maxy = mapHeight / stageInfo[9] - 1;
			int floors = 0;
			Outer: for (int i = 4; --i >= 0;) {
				int xx2 = px;
				int yy2 = py;
				// each direction is tested stageInfo[14] cells ahead; with 0 or less, all four
				// count as open.
				for (int j = stageInfo[14]; --j >= 0;) {
					xx2 += directionDeltaX(i);
					yy2 += directionDeltaY(i);
					if (xx2 <= 0 || xx2 > maxx || yy2 <= 0 || yy2 > maxy) {
						continue Outer;
					}
					switch (maze[yy2][xx2] & 0xf00000) {
					// a flagged cell may be crossed only if both cells beside it are flagged too.
					case 1048576: {
						int left = (i + 1) % 4;
						int right = (i + 3) % 4;
						if ((maze[yy2 + directionDeltaY(left)][xx2 + directionDeltaX(left)] & 0xf00000) == 1048576
								&& (maze[yy2 + directionDeltaY(right)][xx2 + directionDeltaX(right)] & 0xf00000) == 1048576) {
							break;
						}
						continue Outer;
					}
					default:
						break;
					}
					switch (maze[yy2][xx2] & 0xf00) {
					case 0:
					case 1024:
						break;
					case 256:
						if (stageIdx == 0) {
							continue Outer;
						}
						break;
					default:
						continue Outer;
					}
					// the side cells (not the one we came from) must be free too
					for (int side = 4; --side >= 0;) {
						if ((side + 2) % 4 != i) {
							switch (maze[yy2 + directionDeltaY(side)][xx2 + directionDeltaX(side)] & 0xf00) {
							case 0:
							case 1024:
								continue;
							case 256:
							case 768:
								if (stageIdx == 0) {
									continue Outer;
								}
								continue;
							default:
								continue Outer;
							}
						}
					}
				}
				floors |= 1 << i;
			}
			return floors;
		} catch (Exception e) {
			return 0;
		}
	}

	private static void markDeadEnds(int[][] maze, int[] stageInfo, int iterations) {
		int width = stageInfo[12];
		int height = stageInfo[13];
		// marking before clearing means cells cleared in this round cannot make new dead ends
		// counted in the same round, so each iteration trims one layer.
		while (--iterations >= 0) {
			// flag cells with at least three walls
			for (int i2 = height + 1; --i2 > 0;) {
				int[] cells = maze[i2];
				for (int j = width + 1; --j > 0;) {
					if ((cells[j] & 0xf00) != 0 && (cells[j] & 0xf0) == 0 && GameUtil.bitCount(cells[j] & 0xf) >= 3) {
						cells[j] |= 0x10000000;
					}
				}
			}
			// then clear the flagged cells
			for (int i2 = height + 1; --i2 > 0;) {
				int[] cells = maze[i2];
				for (int j = width + 1; --j > 0;) {
					if ((cells[j] & 0x10000000) != 0) {
						cells[j] &= 0xefffffff;
						setTile(maze, j, i2, 0);
					}
				}
			}
		}
	}

    // Bits 24-27 of a cell hold its region, the low four bits its walls.
    private static void assignColors(int[][] cells, int[] stageData, int[] regionLinks, int[] regionOrder,
            int minRegionSize, int maxRegionSize, int maxRegions, int maxKeyColor, int startX, int startY, int endX,
            int endY) {
        int width = stageData[12];
        int height = stageData[13];
        int[] counts = new int[16];
        int regionCount = 2;
        int keyRegions = 0;
        // startColor and endColor are bits 12-19 of the start and end cells. Key cells of those
        // colours never mark a region as holding a key.
        int startColor = (cells[startY][startX] & 0xfff00) >> 12;
        int endColor = (cells[endY][endX] & 0xfff00) >> 12;
        // Every cell with a nonzero type, border rows and columns included, is counted as still in
        // region 0.
        int y = height + 1;
        while (--y >= 0) {
            int x = width + 1;
            while (--x >= 0) {
                if ((cells[y][x] & 0xf00) != 0) {
                    counts[0]++;
                }
            }
        }
        // Cells already given region 2 are not taken by the start fill, since a fill only enters
        // cells still holding the filled cell's old region.
        spreadRegion(cells, counts, endX, endY, 2, true, false);
        spreadRegion(cells, counts, startX, startY, 1, true, true);
        // Each pass grows the smallest region bordering an unassigned cell, with ties broken by
        // coin flip, by flooding from one such cell.
        while (counts[0] > 0) {
            int bestX = -1;
            int bestY = -1;
            int bestRegion = 0;
            int cy = height + 1;
            while (--cy >= 0) {
                int cx = width + 1;
                while (--cx >= 0) {
                    if ((cells[cy][cx] & 0xf00) != 0 && (cells[cy][cx] & 0xf000000) == 0) {
                        int dir = 4;
                        while (--dir >= 0) {
                            int nx = cx + directionDeltaX(dir);
                            int region = (cells[cy + directionDeltaY(dir)][nx] & 0xf000000) >> 24;
                            if ((cells[cy][cx] & 1 << dir) == 0 && region != 0
                                    && (bestRegion == 0 || counts[region] < counts[bestRegion]
                                            || counts[region] == counts[bestRegion] && GameUtil.random(2) == 0)) {
                                bestRegion = region;
                                bestX = cx;
                                bestY = cy;
                            }
                        }
                    }
                }
            }
            // A new region id starts only once the chosen region exceeds maxRegionSize and already
            // holds a key, and then only on a coin flip. Ids start at 3; the four region bits and
            // counts[16] keep maxRegions at 15 or less.
            if (counts[bestRegion] > maxRegionSize && regionCount < maxRegions && (keyRegions & 1 << bestRegion) != 0
                    && GameUtil.random(2) == 0) {
                regionCount++;
                bestRegion = regionCount;
            }
            int doorColor;
            // A type-768 cell marks its region as holding a key only if its colour is neither the
            // start nor the end colour and not above maxKeyColor.
            if ((cells[bestY][bestX] & 0xf00) == 768
                    && (doorColor = (cells[bestY][bestX] & 0xfff00) >> 12) != startColor && doorColor != endColor
                    && doorColor <= maxKeyColor) {
                keyRegions |= 1 << bestRegion;
            }
            spreadRegion(cells, counts, bestX, bestY, bestRegion, true, false);
        }
        // Merge regions that are too small or hold no key into their smallest neighbour
        for (int region = 1; region <= regionCount; region++) {
            // Regions 1 and 2 are treated like any other. A merged region ends with count 0 but
            // keeps its id, so regionCount does not shrink.
            if (counts[region] < minRegionSize || (keyRegions & 1 << region) == 0) {
                int target = 0;
                int cy = height + 1;
                while (--cy > 0) {
                    int cx = width + 1;
                    while (--cx > 0) {
                        int cell;
                        if (((cell = cells[cy][cx]) & 0xf000000) >> 24 == region) {
                            int dir = 4;
                            while (--dir >= 0) {
                                int neighbor = cells[cy + directionDeltaY(dir)][cx + directionDeltaX(dir)];
                                int other;
                                if ((cell & 1 << dir) == 0 && (neighbor & 0xf00) != 0
                                        && (other = (neighbor & 0xf000000) >> 24) != region && other != 0
                                        && (target == 0 || counts[other] < counts[target])) {
                                    target = other;
                                }
                            }
                        }
                    }
                }
                // A region with no open neighbour of another region stays as it is.
                if (target != 0) {
                    int ry = height + 1;
                    while (--ry > 0) {
                        int rx = width + 1;
                        while (--rx > 0) {
                            if ((cells[ry][rx] & 0xf000000) >> 24 == region) {
                                cells[ry][rx] &= 0xf0ffffff;
                                cells[ry][rx] |= target << 24;
                                counts[region]--;
                                counts[target]++;
                            }
                        }
                    }
                }
            }
        }
        // A link bit is dropped on both sides where the two cells share region, type and colour
        // (mask 0xf0fff00). Links thus remain only on region or colour boundaries; (dir + 2) % 4
        // is the opposite side.
        int linkY = height + 1;
        while (--linkY > 0) {
            int linkX = width + 1;
            while (--linkX > 0) {
                int dir = 4;
                while (--dir >= 0) {
                    int nx = linkX + directionDeltaX(dir);
                    int ny = linkY + directionDeltaY(dir);
                    int neighbor = cells[ny][nx];
                    int cell;
                    if (((cell = cells[linkY][linkX]) & 16 << dir) != 0
                            && (cell & 0xf0fff00) == (neighbor & 0xf0fff00)) {
                        cells[linkY][linkX] &= ~(16 << dir);
                        cells[ny][nx] &= ~(16 << (dir + 2) % 4);
                    }
                }
            }
        }
        // Shuffle the region ids 1..15
        int freeColors = 65534;
        int[] colorMap = new int[16];
        for (int color = 1; color < 16; color++) {
            int bit = GameUtil.randomBit(freeColors);
            freeColors &= ~(1 << bit);
            colorMap[color] = bit;
        }
        int mapY = height + 1;
        while (--mapY > 0) {
            int[] row = cells[mapY];
            int mapX = width + 1;
            while (--mapX > 0) {
                int region = (row[mapX] & 0xf000000) >> 24;
                row[mapX] &= 0xf0ffffff;
                row[mapX] |= colorMap[region] << 24;
            }
        }
        // Read after the shuffle, so these are the new ids.
        int startRegion = (cells[startY][startX] & 0xf000000) >> 24;
        int endRegion = (cells[endY][endX] & 0xf000000) >> 24;
        int reached = 1 << startRegion;
        int allRegions = 0;
        int expanded = 0;
        int orderIndex = 0;
        regionOrder[0] = startRegion;
        for (int region = 1; region <= regionCount; region++) {
            if (counts[region] > 0) {
                allRegions |= 1 << colorMap[region];
            }
        }
        while (reached != allRegions) {
            int adjacent = 0;
            int cy = height + 1;
            while (--cy > 0) {
                int cx = width + 1;
                while (--cx > 0) {
                    int cell;
                    if (GameUtil.hasBit(reached, ((cell = cells[cy][cx]) & 0xf000000) >> 24)) {
                        int dir = 4;
                        while (--dir >= 0) {
                            int neighbor = cells[cy + directionDeltaY(dir)][cx + directionDeltaX(dir)];
                            if ((cell & 1 << dir) == 0 && (neighbor & 0xf00) != 0) {
                                adjacent |= 1 << ((neighbor & 0xf000000) >> 24);
                            }
                        }
                    }
                }
            }
            int candidates;
            // With more than one unreached neighbour the end region is held back, so it can only
            // be taken when it is the sole candidate.
            if (GameUtil.bitCount(candidates = adjacent & ~reached) > 1) {
                candidates &= ~(1 << endRegion);
            }
            // No unreached region borders the reached ones; stop with regionOrder filled only up
            // to orderIndex.
            if (candidates == 0) {
                return;
            }
            // reached and expanded each gain one bit per pass, so reached & ~expanded always holds
            // exactly one bit: the region added last. The result is a chain in which
            // regionLinks[regionOrder[i]] == regionOrder[i + 1].
            int from = GameUtil.randomBit(reached & ~expanded);
            int next = GameUtil.randomBit(candidates);
            reached |= 1 << next;
            expanded |= 1 << from;
            orderIndex++;
            regionOrder[orderIndex] = next;
            regionLinks[from] = next;
        }
    }

    /**
     * Sets the cell's region bits (24-27) and moves one count from its old region to region. When
     * recursive, it floods on into neighbours still holding the old region, so recursion depth can
     * reach the size of that area.
     */
    private static void spreadRegion(int[][] cells, int[] counts, int x, int y, int region, boolean recursive,
            boolean crossLinks) {
        int oldRegion = (cells[y][x] & 0xf000000) >> 24;
        // counts[oldRegion] is decremented unconditionally. On the first fills oldRegion is 0,
        // which is how counts[0] in assignColors falls to zero as cells are claimed.
        counts[oldRegion]--;
        counts[region]++;
        cells[y][x] &= 0xf0ffffff;
        cells[y][x] |= region << 24;
        int cell = cells[y][x];
        if (recursive) {
            int dir = 4;
            while (--dir >= 0) {
                int nx = x + directionDeltaX(dir);
                int ny = y + directionDeltaY(dir);
                int neighbor = cells[ny][nx];
                // A side is crossed only when it has no wall, its link bit is clear or crossLinks
                // is set, and the neighbour still holds the old region. That last test also keeps
                // the recursion from revisiting cells.
                if ((cell & 1 << dir) == 0 && ((cell & 1 << dir << 4) == 0 || crossLinks)
                        && (neighbor & 0xf000000) >> 24 == oldRegion) {
                    int sideAbove = (dir + 1) % 4;
                    int sideBelow = (dir + 3) % 4;
                    // In cells of type 256 the fill crosses a side only where a 2x2 open block
                    // forms with one of the two perpendicular sides. Otherwise that side gets link
                    // bits (16 << dir) on both cells and becomes a boundary that later fills
                    // without crossLinks do not cross.
                    if ((cell & 1 << sideAbove) == 0 && (neighbor & 1 << sideAbove) == 0
                            && (cells[y + directionDeltaY(sideAbove)][x + directionDeltaX(sideAbove)] & 1 << dir) == 0
                            || (cell & 1 << sideBelow) == 0 && (neighbor & 1 << sideBelow) == 0
                                    && (cells[y + directionDeltaY(sideBelow)][x + directionDeltaX(sideBelow)]
                                            & 1 << dir) == 0
                            || (cell & 0xf00) != 256) {
                        // crossLinks is passed on only into type-768 cells, so the start fill
                        // crosses links through a run of them and stops carrying it at the first
                        // other cell.
                        spreadRegion(cells, counts, nx, ny, region, recursive,
                                crossLinks && (neighbor & 0xf00) == 768);
                        continue;
                    }
                    cells[y][x] |= 16 << dir;
                    cells[ny][nx] |= 16 << (dir + 2) % 4;
                }
            }
        }
    }

    /**
     * Reads width and height (shorts), a layer count (byte), the layers, then objects. placeMode 0
     * loads straight in, 1 merges, 2 overwrites; any other value only reads objects. Any
     * Throwable, such as from truncated data, is swallowed and 0 returned.
     */
    private static int placeChunk(byte[] data, int startX, int startY, int[] puzzleIndexes, int[] exitIndexes,
            int placeMode) {
        int result = 0;
        try {
            DataInputStream stream;
            short width = (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort();
            int height = stream.readShort();
            byte layerCount = stream.readByte();
            switch (placeMode) {
                case 0:
                    // Load straight into the map
                    readTileLayers(stream, layers, layerFlags, width, height, layerCount, startX, startY);
                    break;
                case 1:
                    {
                        // Merge over the existing tiles
                        short[][][] chunkLayers = new short[layerCount - 1][][];
                        byte[][] flags = new byte[height][width];
                        readTileLayers(stream, chunkLayers, flags, width, height, layerCount, 0, 0);
                        while (--height >= 0) {
                            int tx = width;
                            while (--tx >= 0) {
                                int gridX = startX + tx;
                                int gridY = startY + height;
                                // A chunk cell is non-empty when layer 0 or 1 holds a tile or its
                                // low four flag bits are set. Records in its 24x24 pixel square
                                // and objects on that tile are then removed.
                                if (chunkLayers[0][height][tx] != -1 || chunkLayers[1][height][tx] != -1
                                        || (flags[height][tx] & 0xf) > 0) {
                                    removeDecals(gridX * TILE_SIZE, gridY * TILE_SIZE, gridX * TILE_SIZE + TILE_SIZE, gridY * TILE_SIZE + TILE_SIZE);
                                    int index = actorCount;
                                    while (--index >= 0) {
                                        GameObject object;
                                        if ((object = actors[index]).cellX == gridX && object.cellY == gridY) {
                                            removeObject(object);
                                        }
                                    }
                                }
                                int layer = chunkLayers.length;
                                while (--layer >= 0) {
                                    // -1 and -3 keep the map tile. -2 clears it to -1 and zeroes
                                    // the flags, so the merge below then takes the chunk's flags
                                    // alone.
                                    switch (chunkLayers[layer][height][tx]) {
                                        case -3:
                                        case -1:
                                            continue;
                                        case -2:
                                            layers[layer][gridY][gridX] = -1;
                                            layerFlags[gridY][gridX] = 0;
                                            continue;
                                        default:
                                            layers[layer][gridY][gridX] = chunkLayers[layer][height][tx];
                                            continue;
                                    }
                                }
                                byte oldFlags = layerFlags[gridY][gridX];
                                byte newFlags = flags[height][tx];
                                // The low three bits take the larger value and all other bits are
                                // ORed: old 0x15 and new 0x23 give 0x10 | 0x20 | 5 = 0x35.
                                int max = Math.max(oldFlags & 7, newFlags & 7);
                                layerFlags[gridY][gridX] = (byte) (oldFlags & ~7 | newFlags & ~7 | max);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        // Overwrite the existing tiles
                        short[][][] chunkLayers = new short[layerCount - 1][][];
                        byte[][] flags = new byte[height][width];
                        readTileLayers(stream, chunkLayers, flags, width, height, layerCount, 0, 0);
                        while (--height >= 0) {
                            int tx = width;
                            while (--tx >= 0) {
                                // Empty chunk cells are skipped. Any other cell is replaced
                                // outright: only -3 keeps a layer, and -1 is written as is.
                                if (chunkLayers[0][height][tx] == -1 && chunkLayers[1][height][tx] == -1
                                        && (flags[height][tx] & 0xf) <= 0) {
                                    continue;
                                }
                                int gridX = startX + tx;
                                int gridY = startY + height;
                                removeDecals(gridX * TILE_SIZE, gridY * TILE_SIZE, gridX * TILE_SIZE + TILE_SIZE, gridY * TILE_SIZE + TILE_SIZE);
                                int layer = chunkLayers.length;
                                while (--layer >= 0) {
                                    switch (chunkLayers[layer][height][tx]) {
                                        case -3:
                                            break;
                                        case -2:
                                            layers[layer][gridY][gridX] = -1;
                                            break;
                                        default:
                                            layers[layer][gridY][gridX] = chunkLayers[layer][height][tx];
                                            break;
                                    }
                                    // Flags are overwritten here, not merged as in mode 1.
                                    layerFlags[gridY][gridX] = flags[height][tx];
                                }
                                int index = actorCount;
                                while (--index >= 0) {
                                    GameObject object;
                                    if ((object = actors[index]).cellX == gridX && object.cellY == gridY) {
                                        removeObject(object);
                                    }
                                }
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            result = loadObjects(stream, startX, startY, puzzleIndexes, exitIndexes, null);
        } catch (Throwable e1) {}
        return result;
    }

    private static boolean placeRandomChunk(byte[][] chunks, byte[] chunkTypes, int startX, int startY, int width,
            int height, int type, int[] puzzleIndexes, int placeMode) {
        int chosenX = 0;
        int chosenY = 0;
        byte[] chosen = null;
        int matches = 0;
        // First pass counts the matching chunks, second pass takes a random one of them
        for (int pass = 0; pass < 2; pass++) {
            int index = chunks.length;
            while (--index >= 0) {
                byte[] chunk = chunks[index];
                if (chunks[index] == null) {
                    continue;
                }
                int chunkW = decodeFirstWord(chunks[index]);
                // A chunk matches only with exactly this width, height and type, the type compared
                // as an unsigned byte.
                if (decodeSecondWord(chunks[index]) != height || chunkW != width || (chunkTypes[index] & 0xff) != type) {
                    continue;
                }
                switch (pass) {
                    case 0:
                        matches++;
                        continue;
                    case 1:
                        if (--matches <= 0) {
                            chosen = chunk;
                            chosenX = startX;
                            chosenY = startY;
                            break;
                        }
                        continue;
                    default:
                        continue;
                }
                break;
            }
            if (pass == 0) {
                if (matches == 0) {
                    break;
                }
                // Turns the count into the position to take. The second pass walks the same
                // descending order and takes the chunk where the countdown reaches zero.
                matches = GameUtil.random(matches) + 1;
            }
        }
        if (chosen != null) {
            // The chunk is always placed at startX, startY. true is returned even when placeChunk
            // fails to read it.
            placeChunk(chosen, chosenX, chosenY, puzzleIndexes, null, placeMode);
            return true;
        }
        return false;
    }

    /**
     * Marks every cell reachable from the one under the screen point, reveals cells on straight
     * lines of sight, then flags the speed tiles of reachable cells. Without cell data every speed
     * tile just gets 0x50.
     */
    public static void updateFogAt(int screenX, int screenY) {
        int[][] cells = (int[][]) resourceCache[loadedArea][8];
        int stageCols = ((int[]) resourceCache[loadedArea][6])[10];
        int stageRows = ((int[]) resourceCache[loadedArea][6])[11];
        int cellX = screenToTileX(screenX);
        int cellY = screenToTileY(screenY);
        if (cells != null) {
            int startCell = cells[cellY][cellX];
            int width = stageInfo[12];
            int height = stageInfo[13];
            markReachable(cells, cellX, cellY);
            cells[cellY][cellX] |= 0x40000000;
            // Reveal along straight lines of sight in the four directions
            int dir = 4;
            while (--dir >= 0) {
                int back = dir + 2 & 3;
                int dx = directionDeltaX(dir);
                int dy = directionDeltaY(dir);
                int y = cellY + dy;
                // A ray stops at the grid edge or at a cell whose back side, facing the cell just
                // left, has a wall or link bit.
                for (int x = cellX + dx; x >= 0 && x <= width && y >= 0 && y <= height
                        && (cells[y][x] & (1 << back | 16 << back)) == 0; x += dx, y += dy) {
                    // tileImage is set to null only when a cell goes from unseen to seen.
                    if ((cells[y][x] & 0x40000000) == 0) {
                        tileImage = null;
                    }
                    cells[y][x] |= 0x40000000;
                    // turn takes 3 then 1, giving the two sides perpendicular to dir.
                    for (int turn = 3; turn > 0; turn -= 2) {
                        int side = (dir + turn) % 4;
                        int sx = x + directionDeltaX(side);
                        int sy = y + directionDeltaY(side);
                        int sideCell = cells[sy][sx];
                        if ((cells[y][x] & (1 << side | 16 << side)) == 0
                                && (sideCell & (1 << back | 16 << back)) == 0) {
                            // Only an unseen side cell triggers spawnGroupsAt (type 256) and
                            // clears tileImage.
                            if ((sideCell & 0x40000000) == 0) {
                                if ((sideCell & 0xf00) == 256) {
                                    spawnGroupsAt(sx, sy);
                                }
                                tileImage = null;
                            }
                            cells[sy][sx] |= 0x40000000;
                        }
                    }
                }
            }
            // startCell was read before markReachable changed it. Standing on a type-768 cell
            // reveals every cell of the same type and colour (bits 8-19).
            if ((startCell & 0xf00) == 768) {
                int color = startCell & 0xfff00;
                int y = height + 1;
                while (--y >= 0) {
                    int[] row = cells[y];
                    int x = width + 1;
                    while (--x >= 0) {
                        if ((row[x] & 0xfff00) == color) {
                            row[x] |= 0x40000000;
                        }
                    }
                }
            }
            for (int cy = 1; cy <= height; cy++) {
                int cx = width + 1;
                while (--cx > 0) {
                    int cell;
                    if (((cell = cells[cy][cx]) & 0x20000000) != 0) {
                        // Cell cy starts at row cy * tileHeight - tileHeight / 2 + 1. With
                        // tileHeight 4 and cy 2 that is rows 7..10.
                        int tileTop = cy * HG.tileHeight - HG.tileHeight / 2 + 1;
                        int tileLeft = cx * HG.tileWidth - HG.tileWidth / 2;
                        int cols = HG.tileWidth;
                        int rows = HG.tileHeight;
                        byte[] row = null;
                        // Link bit 0x10 or odd stageRows grows the block one row up. 0x20 with
                        // even stageCols adds a column right, 0x40 with even stageRows a row down,
                        // and 0x80 or odd stageCols a column left.
                        if ((cell & 0x10) != 0 || (stageRows & 1) == 1) {
                            tileTop--;
                            rows++;
                        }
                        if ((cell & 0x20) != 0 && (stageCols & 1) == 0) {
                            cols++;
                        }
                        if ((cell & 0x40) != 0 && (stageRows & 1) == 0) {
                            rows++;
                        }
                        if ((cell & 0x80) != 0 || (stageCols & 1) == 1) {
                            tileLeft--;
                            cols++;
                        }
                        int ty = tileTop;
                        int rowsLeft = rows;
                        while (--rowsLeft >= 0) {
                            row = layerFlags[ty];
                            int tx = tileLeft;
                            int colsLeft = cols;
                            while (--colsLeft >= 0) {
                                // Every tile in the block gets 0x50 with 0x80 cleared. row is left
                                // holding the last row, whose tiles alone get 0x80 back.
                                row[tx] |= 0x50;
                                row[tx] &= ~0x80;
                                tx++;
                            }
                            ty++;
                        }
                        int tx = tileLeft;
                        int colsLeft = cols;
                        while (--colsLeft >= 0) {
                            row[tx] |= 0x80;
                            tx++;
                        }
                    }
                }
            }
        } else {
            int y = layerFlags.length;
            while (--y >= 0) {
                byte[] row;
                int x = (row = layerFlags[y]).length;
                while (--x >= 0) {
                    row[x] |= 0x50;
                }
            }
        }
        // The groups spawned in revealed rooms are loaded; their templates are let go.
        Unit.clearCache();
    }

    private static void markReachable(int[][] cells, int x, int y) {
        int width = stageInfo[12];
        int height = stageInfo[13];
        int[] row = cells[y];
        int cell = row[x] | 0x20000000;
        row[x] = cell;
        int flags = cell;
        // Type-256 cells fire spawnGroupsAt once, and bit 31 records that it fired.
        if ((cell & 0xf00) == 256 && (flags & 0x80000000) == 0) {
            cells[y][x] |= 0x80000000;
            spawnGroupsAt(x, y);
        }
        int dir = 4;
        while (--dir >= 0) {
            // 17 << dir tests the wall bit and the link bit of that side together; either one
            // blocks the fill.
            if ((flags & 17 << dir) == 0) {
                int nx = x + directionDeltaX(dir);
                int ny = y + directionDeltaY(dir);
                // Column and row 0 are never entered; width + 1 and height + 1 are.
                if (nx > 0 && nx <= width + 1 && ny > 0 && ny <= height + 1
                        && (cells[ny][nx] & 0x20000000) == 0) {
                    markReachable(cells, nx, ny);
                }
            }
        }
    }

    /**
     * Marks every non-empty inner cell seen (bit 30) and sets 0x10 on every speed tile.
     * tileImage is cleared if any tile lacked 0x10.
     */
    private static void clearDirtyFlags() {
        int[][] cells;
        if ((cells = (int[][]) resourceCache[loadedArea][8]) != null) {
            int width = stageInfo[12];
            int y = stageInfo[13] + 1;
            while (--y > 0) {
                int x = width + 1;
                while (--x > 0) {
                    if ((cells[y][x] & 0xf00) != 0) {
                        cells[y][x] |= 0x40000000;
                    }
                }
            }
        }
        int y = HG.mapHeight;
        while (--y >= 0) {
            byte[] row = layerFlags[y];
            int x = HG.mapWidth;
            while (--x >= 0) {
                if ((row[x] & 0x10) == 0) {
                    tileImage = null;
                }
                row[x] |= 0x10;
            }
        }
    }

    /**
     * World coordinates are in 1/16 pixels and left is the pixel at screen centre. worldX 1600 is
     * pixel 100, which with left 100 lands at screenWidth / 2.
     */
    public static int toScreenX(int worldX) {
        return (worldX >> 4) - scrollX + GameUtil.screenWidth / 2;
    }

    public static int toScreenY(int worldY) {
        return (worldY >> 4) - scrollY + GameUtil.screenHeight / 2;
    }

    /**
     * Takes 1/16-pixel units and 24-pixel tiles: 1152 becomes 72 pixels, which is tile 3.
     */
    public static int pixelToTileX(int worldX) {
        return (worldX >> 4) / TILE_SIZE;
    }

    public static int pixelToTileY(int worldY) {
        return (worldY >> 4) / TILE_SIZE;
    }

    /**
     * The result is in 1/16-pixel units: tile 3 becomes 72 pixels, which is 1152.
     */
    public static int tileToPixelX(int tileX) {
        return tileX * TILE_SIZE << 4;
    }

    public static int tileToPixelY(int tileY) {
        return tileY * TILE_SIZE << 4;
    }

    public static int toSubpixelX(int pixelX) {
        return pixelX << 4;
    }

    public static int toSubpixelY(int subY) {
        return subY << 4;
    }

    /**
     * Division truncates toward zero. With tileWidth 8, screenX 0..11 give 1 and 12..19 give 2.
     */
    public static int screenToTileX(int screenX) {
        return (screenX - tileWidth / 2) / tileWidth + 1;
    }

    public static int screenToTileY(int screenY) {
        return (screenY - tileHeight / 2) / tileHeight + 1;
    }

    /**
     * Check if there is a wall on the tile cell.
     * @param cellX the tile column to check
     * @param cellY the tile row to check
     * @return true if a wall is present or the tile lies outside the map, false if not.
     */
    public static boolean isWallAt(int cellX, int cellY) {
        // Bit 8 of the tile flags marks a wall. Any exception, such as an index out of range, also
        // counts as a wall.
        try {
            if ((layerFlags[cellY][cellX] & 8) != 0) {
                return true;
            }
            return false;
        } catch (Exception e1) {
            return true;
        }
    }

  // Walks the line cell by cell and fails on the first wall, the target cell included.
  public static boolean hasLineOfSight(int x1, int y1, int x2, int y2)
  {
    if (HG.isWallAt(x2, y2)) {
      return false;
    }
    int dx = x2 - x1;
    int dy = y2 - y1;
    int stepX;
    if (dx < 0) {
      dx = -dx;
      stepX = -1;
    }
    else if (dx > 0) {
      stepX = 1;
    }
    else {
      stepX = 0;
    }
    int stepY;
    if (dy < 0) {
      dy = -dy;
      stepY = -1;
    }
    else if (dy > 0) {
      stepY = 1;
    }
    else {
      stepY = 0;
    }
    int steps = (dx > dy) ? dx : dy;
    // The first cell tested is one step along both axes whenever both deltas are nonzero. The
    // start cell itself is never tested.
    int cellX = x1 + stepX;
    int cellY = y1 + stepY;
    int errorX = dx;
    int errorY = dy;
    // With equal points the loop runs zero times, so only the target is checked.
    for (int i = 0; i < steps; ++i)
    {
      if (HG.isWallAt(cellX, cellY)) {
        return false;
      }
      errorX += dx;
      errorY += dy;
      if (errorX > steps)
      {
        errorX -= steps;
        cellX += stepX;
      }
      if (errorY > steps)
      {
        errorY -= steps;
        cellY += stepY;
      }
    }
    return true;
  }

  /**
   * Direction codes: 0 is up (negative y), 1 right, 2 down, 3 left. Any other value gives no
   * movement.
   */
  public static int directionDeltaX(int dir)
  {
    int delta = 0;
    switch (dir)
    {
    case 1:
      delta = 1;
      break;
    case 3:
      delta = -1;
      break;
    }
    return delta;
  }

  public static int directionDeltaY(int dir)
  {
    int delta = 0;
    switch (dir)
    {
    case 0:
      delta = -1;
      break;
    case 2:
      delta = 1;
      break;
    }
    return delta;
  }

  public static byte directionBetween(int x1, int y1, int x2, int y2)
  {
    // Equal spans count as vertical, and identical points give 2.
    if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
    {
      if (x2 < x1) {
        return 3;
      }
      return 1;
    }
    if (y2 < y1) {
      return 0;
    }
    return 2;
  }

  // True when the second point lies in a cone in front of the first one, facing dir.
  private static boolean isInFront(int dir, int x1, int y1, int x2, int y2)
  {
    int dx = x2 - x1;
    int halfDx = dx / 2;
    int dy = y2 - y1;
    int halfDy = dy / 2;
    switch (dir)
    {
    case 0:
      // The integer halves truncate toward zero. Facing 1 with dx = 5 gives halfDx = 2, so dy must
      // lie in -2..2, making the cone about twice as deep as it is wide.
      return (dy < 0 && dx >= halfDy && dx <= -halfDy);
    case 1:
      return (dx > 0 && dy >= -halfDx && dy <= halfDx);
    case 2:
      return (dy > 0 && dx >= -halfDy && dx <= halfDy);
    case 3:
      return (dx < 0 && dy >= halfDx && dy <= -halfDx);
    }
    return false;
  }

  public static void setShake(int kind, int amount)
  {
    // Repeating the current kind only raises the remaining amount, never lowers it. A different
    // kind replaces both kind and amount.
    if (kind == HG.shakeKind)
    {
      if (HG.shakeTime >= amount) {
        return;
      }
      HG.shakeTime = amount;
      return;
    }
    HG.shakeKind = kind;
    HG.shakeTime = amount;
  }

  private static void updateCamera(boolean snap)
  {
    if (HG.focus != null)
    {
      int mapPixelW = HG.mapWidth * 24;
      int mapPixelH = HG.mapHeight * 24;
      int targetX;
      if (mapPixelW < GameUtil.screenWidth)
      {
        targetX = GameUtil.screenWidth / 2;
      }
      else
      {
        // The clamp stops the map edge from scrolling inside the screen. A map narrower than the
        // screen is centred instead.
        int minX = GameUtil.screenWidth / 2;
        int maxX = mapPixelW - minX;
        if (HG.focus.owner != null) {
          // Positions are fixed point with 4 fraction bits. With an owner, the camera aims three
          // quarters of the way from the owner to the entity. Without one, it leads half a 24 px
          // tile in the facing direction.
          targetX = (HG.focus.posX * 3 / 4 >> 4) + (HG.focus.owner.posX / 4 >> 4);
        } else {
          targetX = (HG.focus.posX >> 4) + HG.directionDeltaX(HG.focus.facing) * 24 / 2;
        }
        if (targetX > maxX) {
          targetX = maxX;
        } else if (targetX < minX) {
          targetX = minX;
        }
      }
      int targetY;
      if (mapPixelH < GameUtil.screenHeight)
      {
        targetY = GameUtil.screenHeight / 2;
      }
      else
      {
        int minY = GameUtil.screenHeight / 2;
        int maxY = mapPixelH - minY;
        if (HG.focus.owner != null) {
          targetY = (HG.focus.posY * 3 / 4 >> 4) + (HG.focus.owner.posY / 4 >> 4) - 24;
        } else {
          // The -24 keeps the view centre one tile above the target.
          targetY = (HG.focus.posY >> 4) + HG.directionDeltaY(HG.focus.facing) * 24 / 2 - 24;
        }
        if (targetY > maxY) {
          targetY = maxY;
        } else if (targetY < minY) {
          targetY = minY;
        }
      }
      if (snap)
      {
        HG.scrollTargetX = targetX;
        HG.scrollTargetY = targetY;
      }
      else
      {
        if (HG.scrollTargetX != targetX)
        {
          int delta;
          // Gaps above one pixel close by half per update (a gap of 10 moves 5), and by half again
          // when facing has bit 1 set. A gap of one closes at once.
          if ((delta = targetX - HG.scrollTargetX) > 1 || delta < -1)
          {
            delta /= 2;
            if (HG.focus.facing >>> 1 != 0) {
              delta /= 2;
            }
          }
          HG.scrollTargetX += delta;
        }
        if (HG.scrollTargetY != targetY)
        {
          int delta;
          if ((delta = targetY - HG.scrollTargetY) > 1 || delta < -1)
          {
            delta /= 2;
            // Vertical easing works the same way, with the extra halving when facing is odd.
            if ((HG.focus.facing & 1) != 0) {
              delta /= 2;
            }
          }
          HG.scrollTargetY += delta;
        }
      }
    }
    // Shake goes only into the offsets, never into the smoothed centre, so it cannot drift the
    // camera.
    HG.scrollX = HG.scrollTargetX;
    HG.scrollY = HG.scrollTargetY;
    if (HG.shakeKind != 0)
    {
      switch (HG.shakeKind)
      {
      // Only kind 1 jitters, by up to 4 px across and 2 px vertically. Other nonzero kinds just
      // count down.
      case 1: 
        HG.scrollX += GameUtil.randomBetween(-4, 4);
        HG.scrollY += GameUtil.randomBetween(-2, 2);
        break;
      }
      // The amount drops by 100 per update: 300 shakes for three updates, then both fields clear.
      if ((HG.shakeTime -= 100) <= 0)
      {
        HG.shakeTime = 0;
        HG.shakeKind = 0;
      }
    }
  }

  private static void drawMap(Graphics g)
  {
    int tileW = GameUtil.getSpriteWidth(HG.groundSprite);
    int tileH = GameUtil.getSpriteHeight(HG.groundSprite);
    int spriteIndex = HG.firstVisible;
    short[][] groundLayer = HG.layers[0];
    short[][] wallLayer = HG.layers[1];
    int startX = GameUtil.screenWidth / 2 - HG.scrollX;
    int startY = GameUtil.screenHeight / 2 - HG.scrollY;
    int firstCol;
    int firstRow;
    if (startX < 0)
    {
      firstCol = -startX / tileW;
      startX += firstCol * tileW;
    }
    else
    {
      firstCol = 0;
    }
    // Rows start one above the first partly visible row, and the end margins add two columns and
    // three rows.
    if (startY < -tileH)
    {
      firstRow = -startY / tileH - 1;
      startY += firstRow * tileH;
    }
    else
    {
      firstRow = 0;
    }
    int endCol = Math.min(HG.mapWidth, firstCol + GameUtil.screenWidth / 24 + 2);
    int endRow = Math.min(HG.mapHeight, firstRow + GameUtil.screenHeight / 24 + 3);
    int minY = (firstRow - 2) * 24;
    int minX = (firstCol - 3) * 24;
    int maxX = (endCol + 3) * 24;
    int maxY = (endRow + 4) * 24;
    // Sprite positions are fixed point, so the pixel bounds are shifted by 4 to match.
    int minFixedX = minX << 4;
    int maxFixedX = maxX << 4;
    for (int index = HG.firstVisible; index <= HG.lastVisible; index++)
    {
      HG.actors[index].drawn = false;
    }
    GameUtil.fillScreen(g, 0);
    int rowY = startY;
    for (int row = firstRow; row < endRow; ++row)
    {
      short[] groundRow = groundLayer[row];
      short[] wallRow = wallLayer[row];
      byte[] flagRow = HG.layerFlags[row];
      int colX = startX;
      for (int col = firstCol; col < endCol; ++col)
      {
        if ((flagRow[col] & 0x40) != 0)
        {
          short ground;
          if ((ground = groundRow[col]) != -1) {
            GameUtil.drawFrame(g, colX, rowY, HG.groundSprite, ground);
          }
          short wall;
          if ((wall = wallRow[col]) != -1) {
            // Cells with the covered bit or any height bits skip their wall here, because those
            // walls are painted in the later pass.
            if ((flagRow[col] & 0x87) == 0) {
              GameUtil.drawFrame(g, colX, rowY, HG.wallSprite, wall);
            }
          }
        }
        colX += tileW;
      }
      rowY += tileH;
    }
    if (HG.decals != null)
    {
      int index = HG.decalCount;
      while (--index >= 0)
      {
        // Each entry takes eight shorts. Fields 3 and 4 go to drawFrame, and fields 6 and 7 are x
        // and y in map pixels.
        int base = index << 3;
        int x = HG.decals[(base + 6)];
        int y = HG.decals[(base + 7)];
        if (y >= minY && x >= minX && x <= maxX)
        {
          if (y <= maxY)
          {
            if ((HG.layerFlags[(y / 24)][(x / 24)] & 0x40) != 0) {
              GameUtil.drawFrame(g, x - HG.scrollX + GameUtil.screenWidth / 2, y - HG.scrollY + GameUtil.screenHeight / 2, HG.decals[(base + 3)], HG.decals[(base + 4)]);
            }
            continue;
          }
          // The walk runs from the last entry to the first, and the first entry below maxY ends
          // it. It assumes every entry still unvisited lies at least as low. Entries above minY or
          // off to the side are only skipped.
          break;
        }
      }
    }
    int actorIndex = HG.corpseCount;
    while (--actorIndex >= 0)
    {
      GameObject actor = HG.corpses[actorIndex];
      actor.drawn = false;
      actor.paint(g);
    }
    rowY = startY;
    int lastRow = endRow + 6;
    // Six extra rows let walls up to five tiles tall be painted even when their pass row lies past
    // the visible area or the map bottom. Such rows have no flag row and draw no sprites.
    for (int row = firstRow; row < lastRow; ++row)
    {
      byte[] flagRow = row < HG.mapHeight ? HG.layerFlags[row] : null;
      int colX = startX;
      for (int col = firstCol; col < endCol; ++col)
      {
        if (flagRow == null || (flagRow[col] & 0x20) != 0)
        {
          // Covered cells get tiles 21 and 20 on top and hide the lowest overhang.
          boolean covered = (flagRow != null && (flagRow[col] & 0x80) != 0);
          int minHeight = covered ? 2 : 1;
          int height = 6;
          while (--height >= minHeight)
          {
            int sourceRow;
            if ((sourceRow = row - height) >= 0 && sourceRow < HG.mapHeight)
            {
              short wall = wallLayer[sourceRow][col];
              // A wall whose low three flag bits give height h is painted during the pass of the
              // row h below it, at its own screen position. Sprites in the rows between were
              // painted earlier, so they end up behind it.
              if ((HG.layerFlags[sourceRow][col] & 0x7) == height)
              {
                if (wall != -1)
                {
                  // Visibility here comes from the row being passed, not from the wall's own row.
                  if (flagRow == null || (flagRow[col] & 0x40) != 0) {
                    GameUtil.drawFrame(g, colX, rowY - height * tileH, HG.wallSprite, wall);
                  }
                }
              }
            }
          }
          if (covered)
          {
            GameUtil.drawFrame(g, colX, rowY, HG.wallSprite, 21);
            GameUtil.drawFrame(g, colX, rowY - tileH, HG.wallSprite, 20);
          }
        }
        colX += tileW;
      }
      // Sprites are sorted by a packed row/column key; draw the ones in this row's visible span.
      int rowStart = row << 20 | firstCol - 4 << 4;
      int rowEnd = row << 20 | 0xF0000 | endCol + 4 << 4;
      while ((HG.actors[spriteIndex] != null) && (HG.actors[spriteIndex].packed < rowStart)) {
        ++spriteIndex;
      }
      GameObject sprite;
      // spriteIndex carries over between rows, so each sorted sprite is visited at most once per
      // frame. The walk stops at a null entry or at HG.actorCount.
      while (((sprite = HG.actors[spriteIndex]) != null) && (sprite.packed < rowEnd) && (spriteIndex < HG.actorCount))
      {
        if ((sprite.posX > minFixedX) && (sprite.posX < maxFixedX) && (flagRow != null))
        {
          // Covered cells hide every sprite except those in mode 9.
          if (((flagRow[sprite.cellX] & 0x40) != 0) && (((flagRow[sprite.cellX] & 0x80) == 0) || (sprite.mode == 9))) {
            sprite.paint(g);
          }
        }
        ++spriteIndex;
      }
      rowY += tileH;
    }
  }

  private static void dismissMenu(int result)
  {
    int kind = 12288;
    int arg = 6;
    // With a selected actor, this path flags it, sends event 11, spawns it and sets the kind to
    // -1. Without one, the kind stays 12288 and only the argument changes to 5.
    if (result == -1)
    {
      if (HG.minigameTarget != null)
      {
        HG.minigameTarget.flags |= 0x40000000;
        HG.minigameTarget.triggerEvent(11);
        HG.showUnitInfo(HG.minigameTarget);
        kind = -1;
      }
      arg = 5;
    }
    else
    {
      HG.spawnMonsters();
      if (HG.minigameTarget != null) {
        HG.minigameTarget.triggerEvent(12);
      }
    }
    HG.releaseKeys();
    HG.startTransition(arg, kind);
    // The selection is cleared last, after both branches have used it.
    HG.minigameTarget = null;
  }

  private static void drawStatusBars(Graphics g, int statusKind, int statusValue)
  {
    int baseColor = GameUtil.getColor(32);
    GameUtil.fillScreen(g, baseColor);
    int rowHeight = GameUtil.getSpriteHeight(217);
    int top = centerOffset(rowHeight);
    int barHeight = rowHeight * 3 / 4;
    int index = HG.minigameRows.length;
    while (--index >= 0)
    {
      int[] bar = HG.minigameRows[index];
      int barY = top + bar[0] * rowHeight - barHeight / 2;
      int barX = bar[4];
      int barWidth = bar[1];
      int color = HG.flashColors[bar[3]];
      switch (statusKind)
      {
      case 5: 
        color = GameUtil.blendColor(color, baseColor, statusValue, 10);
        break;
      case 6: 
        color = GameUtil.blendColor(color, baseColor, statusValue, 10);
        break;
      }
      // Fading trail drawn from the older positions stored in bar[5..13].
      int trail = 14;
      while (--trail >= 5)
      {
        g.setColor(GameUtil.blendColor(color, baseColor, trail - 5, 10));
        // Bar x positions and widths are in thousandths of the screen width: 500 on a 240 px
        // screen is 120 px. The trail is painted from bar[13] down to bar[5], and the current
        // position in bar[4] is painted last, on top.
        g.fillRect(bar[trail] * GameUtil.screenWidth / 1000, barY, barWidth * GameUtil.screenWidth / 1000, barHeight);
      }
      g.setColor(color);
      g.fillRect(barX * GameUtil.screenWidth / 1000, barY, barWidth * GameUtil.screenWidth / 1000, barHeight);
    }
    HG.paintBackground(g);
    g.setColor(65280);
    int markerY;
    // The marker offset is in hundredths of a row. A marker pushed below the screen moves up by
    // its own height plus 2.
    if ((markerY = top + HG.minigameY * rowHeight / 100 - 2) > GameUtil.screenHeight) {
      markerY -= GameUtil.getSpriteHeight(191) + 2;
    }
    GameUtil.drawFrameAnchored(g, HG.minigameX * GameUtil.screenWidth / 1000 - 2, markerY, 191, 0, Graphics.VCENTER | Graphics.HCENTER);
    
    // The value is shown in thousands.
    GameUtil.drawNumber(g, GameUtil.screenWidth / 2, 5, HG.minigameTime / 1000, Graphics.TOP | Graphics.HCENTER, 218);
  }

  private static void initMenuGrid()
  {
    HG.gridColumns = 4;
    HG.gridRows = 2;
    // Eight slots of four ints each. Type and value start at 0, which marks a slot empty; text id
    // and icon start at -1.
    HG.gridEntries = new int[HG.gridColumns * HG.gridRows << 2];
    int index = HG.gridColumns * HG.gridRows;
    while (--index >= 0)
    {
      int base = index << 2;
      HG.gridEntries[(base + 2)] = -1;
      HG.gridEntries[(base + 3)] = -1;
    }
    HG.setScreen(6);
    HG.releaseKeys();
  }

  // The last charge of the player's skill is spent: its reserve starts refilling at once, as the
  // reserve key does.
  public static void onChargesEmpty()
  {
    HG.player.activateReserve(Unit.lastSlot);
  }

  private static void selectFirstFilled()
  {
    int index = HG.gridColumns * HG.gridRows;
    while (--index >= 0) {
      if (HG.getMenuValue(index, 0) != 0)
      {
        HG.gridCursor = index;
        return;
      }
    }
    HG.gridCursor = 0;
  }

  private static void clearSelection()
  {
    int index = HG.gridColumns * HG.gridRows;
    while (--index >= 0) {
      // Text ids are freed while the map still holds them.
      GameUtil.freeText(HG.gridEntries[(index << 2) + 2]);
    }
    HG.gridEntries = null;
    HG.setScreen(0);
  }

  // Each menu slot holds four ints: type, value, text id and icon (frame << 16 | image).
  private static void setMenuEntry(int index, int type, int value)
  {
    // Indexes past the grid are ignored.
    if (index >= HG.gridColumns * HG.gridRows) {
      return;
    }
    int base = index << 2;
    StringBuffer text = new StringBuffer();
    int icon = -1;
    switch (type)
    {
    case 1: 
      break;
    case 2: 
      {
        Item item;
        icon = (item = (Item)HG.player.items.elementAt(value)).counts[2];
        text = text.append(item.label).append(' ').append('(').append(item.quantity).append(')');
        break;
      }
    case 3: 
      // Object icons use image 0xBD with the frame from the object's field 1, packed as frame <<
      // 16 | image.
      icon = HG.getSkillValue(value, 1) << 16 | 0xBD;
      text = text.append(GameUtil.getString(HG.getSkillValue(value, 0)));
      switch (HG.getSkillValue(value, 11))
      {
      case 0: 
        break;
      case 1: 
        text = text.append(' ').append('(').append(Unit.getChargeCount(value)).append(')');
        break;
      case 2: 
      default: 
        text = text.append(' ').append('(').append(Unit.charges[value]).append(' ').append('/').append(' ').append(Unit.reserves[value]).append(')');
      }
      break;
    case 4: 
      icon = HG.getEffectValue(value, 2);
      text = text.append(GameUtil.getString(HG.getEffectValue(value, 0))).append(' ').append('(').append(1).append('/').append(1).append(')');
    }
    HG.gridEntries[base] = type;
    HG.gridEntries[(base + 1)] = value;
    HG.gridEntries[(base + 2)] = GameUtil.registerString(text.toString(), false);
    HG.gridEntries[(base + 3)] = icon;
  }

  private static int getMenuValue(int index, int field)
  {
    return HG.gridEntries[((index << 2) + field)];
  }

  private static void updateTitle()
  {
    String title;
    switch (getMenuValue(HG.gridCursor, 0))
    {
    case 0: 
      title = HG.areaName;
      break;
    default: 
      title = GameUtil.getString(getMenuValue(HG.gridCursor, 2));
    }
    if ((HG.gridTitle == null) || (!HG.gridTitle.equals(title)))
    {
      HG.gridTitle = title;
      HG.soundEnabled = true;
    }
  }

  private static void selectSlot(int slot)
  {
    HG.gridCursor = (byte)slot;
    int value = getMenuValue(slot, 1);
    // Commands return without closing the menu, while items and usable objects close it
    // afterwards. Unknown objects, objects without charges and empty slots leave it open.
    switch (getMenuValue(slot, 0))
    {
    case 1: 
      HG.handleCommand(value, 0);
      return;
    case 2: 
      if ((HG.equippedItem = (Item)HG.player.items.elementAt(value)) != null)
      {
        HG.selectedItem = HG.equippedItem;
        HG.handleCommand(21, -1);
      }
      break;
    case 3: 
      if (!HG.player.isKnown(value)) {
        return;
      }
      if ((HG.getSkillValue(value, 11) != 0) && (!Unit.hasCharges(value))) {
        return;
      }
      HG.player.command((byte)3, value);
      break;
    default: 
      return;
    }
    clearSelection();
  }

  private static void drawInventory(Graphics g, boolean showInfo)
  {
    GameUtil.drawBackdrop(g);
    int cellW = GameUtil.getFrameWidth(189, 0);
    int cellH = GameUtil.getFrameHeight(189, 0);
    int gridW = HG.gridColumns * (cellW + 5) + 5;
    int gridH = HG.gridRows * (cellH + 5) + cellH / 2 + 5;
    int lineH = GameUtil.getFontHeight(0);
    int left = (GameUtil.screenWidth - gridW) / 2;
    int right = (GameUtil.screenWidth + gridW) / 2;
    int top = GameUtil.screenHeight - gridH;
    int infoY = GameUtil.screenHeight - gridH - lineH * 3 / 2;
    int arrowStepX = GameUtil.getSpriteWidth(186);
    int arrowStepY = GameUtil.getSpriteHeight(182);
    int rightEdge = right + GameUtil.resourceValue(185, 5);
    int bottomY = top + GameUtil.getSpriteHeight(183) + GameUtil.resourceValue(183, 6);
    int arrowX = left;
    g.setColor(16777215);
    g.fillRect(left, top, gridW, gridH);
    // The do-while draws each border piece at least once, even when it starts past the edge.
    do
    {
      GameUtil.drawSprite(g, left, bottomY, 182);
      GameUtil.drawSprite(g, right, bottomY, 184);
    } while ((bottomY += arrowStepY) < GameUtil.screenHeight);
    do
    {
      GameUtil.drawSprite(g, arrowX, top, 186);
    } while ((arrowX += arrowStepX) < rightEdge);
    GameUtil.drawSprite(g, left, top, 183);
    GameUtil.drawSprite(g, right, top, 185);
    GameUtil.drawSprite(g, GameUtil.screenWidth / 2, top, 187);
    int cellX = left + 5;
    int cellY = top + 5 + cellH / 2;
    for (int index = 0; index < HG.gridColumns * HG.gridRows; ++index)
    {
      // The second row starts at the halfway slot, which is 4 in the 4 by 2 grid.
      if (index == HG.gridColumns * HG.gridRows / 2)
      {
        cellX = left + 5;
        cellY += cellH + 5;
      }
      GameUtil.drawFrame(g, cellX + cellW / 2, cellY + cellH / 2, 188, index == HG.gridCursor ? 1 : 0);
      int slotType = getMenuValue(index, 0);
      int slotValue = getMenuValue(index, 1);
      int icon = getMenuValue(index, 3);
      boolean usable = true;
      switch (slotType)
      {
      case 0: 
        // Empty slots show the key icon for the slot's shortcut.
        icon = 0xB4 | GameUtil.getKeyFrame(index >= 4 ? index + 2 : index + 1) << 16;
      case 4: 
        usable = true;
        break;
      case 2: 
        {
          Item item;
          usable = ((item = (Item)HG.player.items.elementAt(slotValue)) != null) && (item.quantity > 0);
          break;
        }
      case 3: 
        usable = (HG.player.isKnown(slotValue)) && ((HG.getSkillValue(slotValue, 11) == 0) || (Unit.hasCharges(slotValue)));
        break;
      }
      // Nothing is drawn for -1 or for a packed icon whose image part is 0.
      if ((icon != -1) && ((icon & 0xFFFF) != 0)) {
        GameUtil.drawFrameAnchored(g, cellX + cellW / 2, cellY + cellH / 2, icon & 0xFFFF, icon >> 16 & 0xFFFF, Graphics.VCENTER | Graphics.HCENTER);
      }
      if (!usable)
      {
        g.setColor(13421772);
        GameUtil.shadeRect(g, cellX, cellY, cellW - 1, cellH - 1);
      }
      cellX += cellW + 5;
    }
    if (showInfo)
    {
      if (HG.soundEnabled)
      {
        HG.titleCache = GameUtil.prepareTextCache(null, HG.gridTitle, 0, (GameUtil.screenWidth - gridW) / 2, infoY, gridW, infoY + GameUtil.getFontHeight(0), 3, 0, GameUtil.getColor(16), GameUtil.getColor(17));
        HG.soundEnabled = false;
      }
      int panelW = gridW + 10;
      int panelH = lineH + 10;
      int panelX = (GameUtil.screenWidth - gridW) / 2 - 5;
      int panelY = infoY - panelH / 2;
      g.setColor(16777215);
      g.fillRect(panelX, panelY, panelW, panelH);
      g.setColor(0);
      g.drawRect(panelX + 1, panelY + 1, panelW - 3, panelH - 3);
      GameUtil.drawCachedText(g, HG.titleCache, HG.gridTitle, 0);
    }
  }

    private static void loadItemTables(final DataInputStream stream) throws IOException {
        short resourceCount;
        questIds = new int[resourceCount = stream.readShort()];
        eventIds = new short[resourceCount];
        for (int index = 0; index < resourceCount; index++) {
            // Fields are read in stream order. The byte goes above a 16-bit value, so a byte of 2
            // and a short of 5 give 0x20005 = 131077.
            questIds[index] = stream.readByte() << 16 | stream.readShort();
            eventIds[index] = stream.readShort();
        }
        // Five entries per row: a packed color followed by four byte values.
        short rowCount;
        itemGroups = new int[(rowCount = stream.readShort()) * 5];
        int index = 0;
        while (index < rowCount * 5) {
            itemGroups[index++] = GameUtil.packColor(stream.readByte(), stream.readByte(), stream.readByte());
            itemGroups[index++] = stream.readByte();
            itemGroups[index++] = stream.readByte();
            itemGroups[index++] = stream.readByte();
            itemGroups[index++] = stream.readByte();
        }
        // This 16-bit value is read and dropped. Removing the read would shift every later field
        // in the stream.
        stream.readShort();
        short itemCount;
        itemRows = new int[itemCount = stream.readShort()][];
        for (int item = 0; item < itemCount; item++) {
            // Each row has 16 ints, but only columns 0 to 11 are filled. The rest stay 0.
            final int[] row = new int[16];
            itemRows[item] = row;
            row[0] = stream.readInt();
            row[1] = stream.readInt();
            short low1 = stream.readShort();
            short high1 = stream.readShort();
            short low2 = stream.readShort();
            short high2 = stream.readShort();
            short low3 = stream.readShort();
            short high3 = stream.readShort();
            short low4 = stream.readShort();
            short high4 = stream.readShort();
            // Each pair is stored as low | high << 16; a low half of -1 marks the slot as unset.
            row[2] = low1 == -1 ? -1 : low1 | (high1 == -1 ? 0 : high1 << 16);
            row[3] = low2 == -1 ? -1 : low2 | (high2 == -1 ? 0 : high2 << 16);
            row[4] = low3 == -1 ? -1 : low3 | (high3 == -1 ? 0 : high3 << 16);
            row[5] = low4 == -1 ? -1 : low4 | (high4 == -1 ? 0 : high4 << 16);
            row[6] = stream.readShort();
            row[7] = stream.readByte();
            row[8] = stream.readByte();
            byte group;
            // A group of -1 stores 0, so the row can never match a criteria mask. Group 3 stores
            // 8.
            row[9] = (group = stream.readByte()) == -1 ? 0 : 1 << group;
            row[10] = stream.readByte();
            row[11] = stream.readShort();
        }
    }

    public static int lowestBit(int mask) {
        // Returns the index of the lowest set bit among the low 24 bits, so 0b10100 gives 2. A
        // mask with no bits set below bit 24 gives -1.
        for (int bit = 0; bit < 24; bit++) {
            if ((mask & 1) == 1) {
                return bit;
            }
            mask >>= 1;
        }
        return -1;
    }

    public static int getGroupValue(final int group, final int column) {
        // The table is row-major with 5 entries per row, so row 2, column 1 is index 11. An
        // out-of-range row or column throws.
        return itemGroups[group * 5 + column];
    }

    private static Item findSpawnTemplate(final int groupId) {
        int ptr = itemRows.length;
        // Rows are scanned from last to first, so the highest-indexed match wins. Null is returned
        // when no row has type 2 and the given group.
        while (--ptr >= 0) {
            final int[] window;
            if ((window = itemRows[ptr])[8] == 2 && window[11] == groupId) {
                return createItem(ptr);
            }
        }
        return null;
    }

    // The first pass counts the matching frames, the second returns a randomly chosen one.
    public static Item findItemByMask(final int criteriaFlags) {
        int weight = 0;
        for (int pass = 0; pass < 2; pass++) {
            int ptr = itemRows.length;
            while (--ptr >= 0) {
                final int[] window = itemRows[ptr];
                // Both passes must apply the same filter, or the count from pass 0 will not line
                // up with pass 1. Type-4 rows qualify only when column 12 of their effect is above
                // 1. An unknown effect reads as 0, which excludes the row.
                if ((criteriaFlags & window[9]) != 0 && (window[8] != 4 || 1 < getEffectValue(window[11], 12))) {
                    switch (pass) {
                        case 0:
                            weight++;
                            continue;
                        case 1:
                            if (--weight <= 0) {
                                return createItem(ptr);
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
            if (pass == 0) {
                if (weight == 0) {
                    return null;
                }
                // The second-pass counter is GameUtil.random of the match count, plus one.
                // Pass 1 returns the match at which the counter reaches zero, counting from the
                // last row down. A counter of 3 returns the third match from the top. A counter
                // above the count falls through to null.
                weight = GameUtil.random(weight) + 1;
            }
        }
        return null;
    }

    public static Item readItem(final DataInputStream stream) throws IOException {
        final Item item;
        (item = createItem(stream.readInt())).quantity = stream.readByte();
        return item;
    }

    public static Item createItem(final int code) {
        final Item item;
        (item = new Item()).code = code;
        // Only the low 16 bits select the row, while code keeps the full value, so 0x30005 reads
        // row 5. counts refers to the table's own row array, so writing through it changes every
        // Item built from that row.
        item.counts = itemRows[code & 0xffff];
        item.label = GameUtil.getString(item.counts[0]);
        return item;
    }

    private static void loadSkillTables(final DataInputStream stream) throws IOException {
        // This 16-bit value is read and dropped to keep the following reads aligned.
        stream.readShort();
        short skillCount;
        // There are 15 ints per skill. Column 10 is unsigned (0..255); the other byte columns are
        // signed.
        skillTable = new int[(skillCount = stream.readShort()) * 15];
        for (int skill = 0; skill < skillCount; skill++) {
            int base = skill * 15;
            skillTable[base] = stream.readInt();
            skillTable[base + 1] = stream.readShort();
            skillTable[base + 2] = stream.readByte();
            skillTable[base + 3] = stream.readByte();
            skillTable[base + 4] = stream.readShort();
            skillTable[base + 5] = stream.readByte();
            skillTable[base + 6] = stream.readByte();
            skillTable[base + 7] = stream.readByte();
            skillTable[base + 8] = stream.readByte();
            skillTable[base + 9] = stream.readByte();
            skillTable[base + 10] = stream.readUnsignedByte();
            skillTable[base + 11] = stream.readByte();
            skillTable[base + 12] = stream.readShort();
            skillTable[base + 13] = stream.readShort();
            skillTable[base + 14] = stream.readByte();
        }
    }

    public static int getSkillValue(final int skill, final int param) {
        try {
            // An out-of-range read returns -1, which looks the same as a stored -1. param is not
            // checked against 15, so param 15 reads column 0 of the next skill.
            return skillTable[skill * 15 + param];
        } catch (Throwable buf) {
            return -1;
        }
    }

    public static void castSkill(final Unit cur, final Unit target, final int skill) {
        try {
            int dstX;
            int dstY;
            if (target == null) {
                // The anchor is used only in state 2, and only when both coordinates are set.
                // Otherwise the aim point is 5*384 ahead along the facing. A delta of (1,0) gives
                // a point 1920 to the right.
                if (cur.state == 2 && cur.storedParam != -1 && cur.timer != -1) {
                    dstX = cur.storedParam;
                    dstY = cur.timer;
                } else {
                    dstX = cur.posX + directionDeltaX(cur.facing) * 5 * 384;
                    dstY = cur.posY + directionDeltaY(cur.facing) * 5 * 384;
                }
            } else {
                dstX = target.posX;
                dstY = target.posY;
            }
            // Column 2 selects the cast kind. Any other value spawns nothing but still plays the
            // sound below.
            switch (getSkillValue(skill, 2)) {
                case 2: {
                    int speed = getSkillValue(skill, 10);
                    final GameObject retval;
                    (retval = new GameObject((byte) 13, cur.cellX, cur.cellY)).progress = 2;
                    retval.storedParam = skill;
                    // Multiplying and dividing by 24 leaves column 10 unchanged. With column 9 = 4
                    // and speed 64, countdown = 4*384*100/64 = 2400. A speed of 0 divides by zero,
                    // as does a target at the caster's position (dist 0). The outer catch then
                    // drops the cast.
                    retval.timer = getSkillValue(skill, 9) * 384 * 100 / speed;
                    // The offset is level stat 2 times 16.
                    retval.offset = getAttackStat(cur.typeIndex, skill, cur.facing, 2) << 4;
                    retval.owner = cur;
                    retval.copyPositionFrom(cur);
                    retval.setPhase((byte) 4);
                    retval.setBoundsRadius(3);
                    int dispX = dstX - cur.posX;
                    int dispY = dstY - cur.posY;
                    int dist = GameUtil.sqrt(dispX * dispX + dispY * dispY);
                    // This scales the displacement to length speed. A displacement of (300,400)
                    // has dist 500, so with speed 50 the velocity is (30,40).
                    retval.velX = (short) (speed * dispX / dist);
                    retval.velY = (short) (speed * dispY / dist);
                    retval.setFacing(directionBetween(0, 0, dispX, dispY));
                    switch (skill) {
                        case 1:
                            retval.model = 159;
                            switch (retval.facing) {
                                case 0:
                                    retval.setAction(155, 297);
                                    break;
                                case 1:
                                    retval.setAction(156, 300);
                                    break;
                                case 2:
                                    retval.setAction(155, 298);
                                    break;
                                case 3:
                                    retval.setAction(156, 299);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            retval.model = 159;
                            switch (retval.facing) {
                                case 0:
                                    retval.setAction(157, 301);
                                    break;
                                case 1:
                                    retval.setAction(158, 304);
                                    break;
                                case 2:
                                    retval.setAction(157, 302);
                                    break;
                                case 3:
                                    retval.setAction(158, 303);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Level stats 0 and 1 are multiplied by 16, then halved, so a stat of 6 gives
                    // 48.
                    int hBounds = (getAttackStat(cur.typeIndex, skill, cur.facing, 0) << 4) / 2;
                    int vBounds = (getAttackStat(cur.typeIndex, skill, cur.facing, 1) << 4) / 2;
                    // The projectile is added only when both calls return true. The trailing
                    // effect below is spawned either way.
                    if (retval.canMoveTo(hBounds, vBounds) && retval.canMoveTo(hBounds, vBounds)) {
                        addObject(retval);
                    }
                    int itemId;
                    if ((itemId = getAttackStat(cur.typeIndex, skill, cur.facing, 3)) != -1) {
                        final int frame = getAttackStat(cur.typeIndex, skill, cur.facing, 4);
                        final GameObject effect;
                        (effect = new GameObject((byte) 11)).setAction(itemId, frame);
                        effect.copyPositionFrom(retval);
                        effect.offset = retval.offset;
                        addObject(effect);
                    }
                    break;
                }
                case 3: {
                    final GameObject retval;
                    (retval = new GameObject((byte) 14, cur.cellX, cur.cellY)).offset = getAttackStat(cur.typeIndex, skill, cur.facing, 2) << 4;
                    retval.progress = 0;
                    retval.storedParam = skill;
                    retval.timer = 12;
                    retval.owner = cur;
                    retval.copyPositionFrom(cur);
                    retval.setPhase((byte) 4);
                    retval.setBoundsRadius(3);
                    int dispX = dstX - retval.posX;
                    int dispY = dstY - retval.posY;
                    // With countdown 12 and velocity set to the displacement over 12, twelve steps
                    // cover the distance, less truncation. A dispX of 1000 gives velX 83, which
                    // covers 996 over twelve steps.
                    retval.velX = (short) (dispX / 12);
                    retval.velY = (short) (dispY / 12);
                    retval.model = 159;
                    // 65 sets the 0x40 bit, the bit the line attack needs before it applies
                    // damage.
                    retval.flags = 65;
                    retval.setFacing(directionBetween(0, 0, dispX, dispY));
                    switch (retval.facing) {
                        case 0:
                            retval.setAction(152, 292);
                            break;
                        case 1:
                            retval.setAction(153, 295);
                            break;
                        case 2:
                            retval.setAction(152, 293);
                            break;
                        case 3:
                            retval.setAction(153, 294);
                            break;
                        default:
                            break;
                    }
                    int hBounds = (getAttackStat(cur.typeIndex, skill, cur.facing, 0) << 4) / 2;
                    int vBounds = (getAttackStat(cur.typeIndex, skill, cur.facing, 1) << 4) / 2;
                    // The results are ignored here, and the object is added regardless, unlike
                    // kind 2.
                    retval.canMoveTo(hBounds, vBounds);
                    retval.canMoveTo(hBounds, vBounds);
                    addObject(retval);
                    break;
                }
                case 4: {
                    int range = getSkillValue(skill, 9) * 384;
                    int dispX = dstX - cur.posX;
                    int dispY = dstY - cur.posY;
                    int dist = GameUtil.sqrt(dispX * dispX + dispY * dispY);
                    // The end point lies range units along the aim direction. An aim point at the
                    // caster's position divides by zero, and the cast is dropped.
                    final int endX = cur.posX + dispX * range / dist;
                    final int endY = cur.posY + dispY * range / dist;
                    final GameObject ref = cur;
                    // monster is a shared scratch vector cleared on each line attack. Its contents
                    // hold only until the next one.
                    collectedSprites.removeAllElements();
                    final int curX = ref.posX;
                    final int curY = ref.posY;
                    final int vecX = endX - ref.posX;
                    final int vecY = endY - ref.posY;
                    final int lengthSq = vecX * vecX + vecY * vecY;
                    // Collect every blocking or hittable object whose bounding box the line crosses.
                    for (int idx = firstVisible; idx <= lastVisible; idx++) {
                        final GameObject candidate;
                        // Only objects in actors[firstVisible..lastVisible] with bit 0x20 or
                        // 0x40 are tested. They must also be strictly closer than the line's
                        // squared length.
                        if (((candidate = actors[idx]).flags & 0x60) != 0 && candidate.distanceSq(ref) < lengthSq) {
                            boolean inBox = false;
                            int side = 4;
                            while (--side >= 0) {
                                int a;
                                int b;
                                int edgeX;
                                int edgeY;
                                switch (side) {
                                    case 0:
                                        a = candidate.boundLeft;
                                        b = candidate.boundTop;
                                        edgeX = candidate.boundRight - candidate.boundLeft;
                                        edgeY = 0;
                                        break;
                                    case 1:
                                        a = candidate.boundRight;
                                        b = candidate.boundTop;
                                        edgeX = 0;
                                        edgeY = candidate.boundBottom - candidate.boundTop;
                                        break;
                                    case 2:
                                        a = candidate.boundLeft;
                                        b = candidate.boundBottom;
                                        edgeX = candidate.boundRight - candidate.boundLeft;
                                        edgeY = 0;
                                        break;
                                    case 3:
                                        a = candidate.boundLeft;
                                        b = candidate.boundTop;
                                        edgeX = 0;
                                        edgeY = candidate.boundBottom - candidate.boundTop;
                                        break;
                                    default:
                                        throw new RuntimeException();
                                }
                                int div;
                                int pos;
                                int len;
                                // pos is where the crossing lies along the attack line, and len
                                // where it lies along the box edge, both in thousandths. A
                                // crossing counts only when both are in 0..1000. An edge parallel
                                // to the line (div 0) is skipped. A line that starts and ends
                                // inside a box crosses no edge, so that object is not hit.
                                if ((div = vecY * edgeX - vecX * edgeY) == 0
                                        || (pos = ((b - curY) * edgeX - (a - curX) * edgeY) * 1000 / div) < 0
                                        || pos > 1000
                                        || (len = ((b - curY) * vecX - (a - curX) * vecY) * 1000 / div) < 0
                                        || len > 1000) {
                                    continue;
                                }
                                inBox = true;
                                break;
                            }
                            if (inBox && candidate != ref && hasLineOfSight(ref.cellX, ref.cellY, candidate.cellX, candidate.cellY)) {
                                collectedSprites.addElement(candidate);
                            }
                        }
                    }
                    // Sort the hits by distance from the caster, nearest first.
                    if (collectedSprites.size() > 1) {
                        int size = collectedSprites.size();
                        int sortedCount = 0;
                        boolean isSorted;
                        do {
                            isSorted = true;
                            int idx = size;
                            // Each pass bubbles the nearest remaining hit down to index
                            // sortedCount. Sorting stops after a pass with no swap.
                            while (--idx > sortedCount) {
                                final GameObject monA = (GameObject) collectedSprites.elementAt(idx - 1);
                                final GameObject monB = (GameObject) collectedSprites.elementAt(idx);
                                if (monA.distanceSq(ref) > monB.distanceSq(ref)) {
                                    collectedSprites.setElementAt(monB, idx - 1);
                                    collectedSprites.setElementAt(monA, idx);
                                    isSorted = false;
                                }
                            }
                            sortedCount++;
                        } while (!isSorted);
                    }
                    final Vector list;
                    int size = (list = collectedSprites).size();
                    int mask = 0x60;
                    // Hits are walked nearest first. Objects without bit 0x40 never get
                    // applySkill. The walk ends at the first object whose applySkill result is not
                    // -1.
                    for (int idx = 0; idx < size; idx++) {
                        final GameObject hit;
                        if (((hit = (GameObject) list.elementAt(idx)).flags & mask) != 0) {
                            if ((hit.flags & 0x40) == 0) {
                                mask &= ~0x20;
                            } else if (applySkill(cur, hit, skill) != -1) {
                                break;
                            }
                        }
                    }
                    int itemId;
                    if ((itemId = getAttackStat(cur.typeIndex, skill, cur.facing, 3)) != -1) {
                        final int frame = getAttackStat(cur.typeIndex, skill, cur.facing, 4);
                        final GameObject effect;
                        (effect = new GameObject((byte) 11)).setAction(itemId, frame);
                        effect.offset = getAttackStat(cur.typeIndex, skill, cur.facing, 2) << 4;
                        // Here level stats 0 and 1 are offsets from the caster, times 16. They are
                        // not halved as in kind 2.
                        effect.setPosition(cur.posX + (getAttackStat(cur.typeIndex, skill, cur.facing, 0) << 4),
                                cur.posY + (getAttackStat(cur.typeIndex, skill, cur.facing, 1) << 4));
                        addObject(effect);
                    }
                    break;
                }
                default:
                    break;
            }
            // Play the attack sound effect for casting.
            GameUtil.playSound(getSkillValue(skill, 14));
            return;
        } catch (Throwable e) {
            // A skill that fails to cast is silently dropped.
            return;
        }
    }

    public static int applySkill(final Unit cur, final GameObject target, final int skill) {
        if (skill == -1) {
            return -1;
        }
        // A skill of -1 or a blocked line of sight returns -1 before any damage is applied. The
        // line attack then moves on to the next hit.
        if (!hasLineOfSight(cur.cellX, cur.cellY, target.cellX, target.cellY)) {
            return -1;
        }
        final int retval = target.applyDamage(cur, GameUtil.randomBetween(getSkillValue(skill, 6), getSkillValue(skill, 7)),
                getSkillValue(skill, 5));
        // Kind 1 plays its sound on each hit. Kind 3 places an GameObject built with 11 at the
        // target.
        switch (getSkillValue(skill, 2)) {
            case 1:
                GameUtil.playSound(getSkillValue(skill, 14));
                break;
            case 3: {
                final GameObject retval2;
                (retval2 = new GameObject((byte) 11, 0, 0)).copyPositionFrom(target);
                addObject(retval2);
                break;
            }
            default:
                break;
        }
        return retval;
    }

    private static void loadEffectTables(final DataInputStream stream) throws IOException {
        // This 16-bit value is read and dropped to keep the following reads aligned.
        stream.readShort();
        short effectCount;
        effectTable = new int[(effectCount = stream.readShort()) * 20];
        for (int effect = 0; effect < effectCount; effect++) {
            int base = effect * 20;
            // Fields are assigned in stream order, not column order. Column 3 comes first, 10
            // before 9, and 16, 15, 14 in reverse. Reordering these lines puts values in the wrong
            // columns.
            effectTable[base + 3] = stream.readShort();
            effectTable[base] = stream.readInt();
            effectTable[base + 1] = stream.readInt();
            // Two unsigned 16-bit halves are packed into one int, so 1 and 2 give 0x10002 = 65538.
            effectTable[base + 2] = stream.readUnsignedShort() << 16 | stream.readUnsignedShort();
            effectTable[base + 4] = stream.readByte();
            effectTable[base + 5] = stream.readByte();
            effectTable[base + 6] = stream.readByte();
            effectTable[base + 7] = stream.readByte();
            effectTable[base + 8] = stream.readByte();
            effectTable[base + 10] = stream.readByte();
            effectTable[base + 9] = stream.readByte();
            effectTable[base + 11] = stream.readByte();
            effectTable[base + 12] = stream.readByte();
            effectTable[base + 13] = stream.readShort();
            // Two unsigned bytes are packed, the first at bit 16, so 3 and 4 give 0x30004 =
            // 196612.
            effectTable[base + 16] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte();
            effectTable[base + 15] = stream.readShort();
            effectTable[base + 14] = stream.readShort();
            effectTable[base + 17] = stream.readByte();
            effectTable[base + 18] = stream.readByte();
            effectTable[base + 19] = stream.readByte();
        }
    }

    public static int getEffectValue(final int effect, final int param) {
        try {
            // An out-of-range read returns 0, unlike getSkillValue's -1. findItemByMask relies
            // on this 0 to exclude rows.
            return effectTable[effect * 20 + param];
        } catch (Throwable buf) {
            return 0;
        }
    }

    public static boolean canUseSkill(final Unit cur, final int skill) {
        switch (skill) {
            case 3:
            case 5: {
                if (corpseCount == 0) {
                    return false;
                }
                int idx = corpseCount;
                while (--idx >= 0) {
                    final GameObject actor = corpses[idx];
                    // A value below 7 passes. For a squared cell distance, an offset of (2,1)
                    // gives 5 and passes, while (2,2) gives 8 and fails.
                    if (cur.cellDistanceSq(actor) < 7 && hasLineOfSight(cur.cellX, cur.cellY, actor.cellX, actor.cellY)) {
                        return true;
                    }
                }
                return false;
            }
            default:
                return true;
        }
    }

    public static boolean useSkill(final Unit cur, final int skill) {
        switch (skill) {
            case 3:
            case 5: {
                // Skills 3 and 5 fail without spawning anything when isCorpse is false. Other
                // skills always succeed and spawn nothing.
                if (!isCorpse(cur)) {
                    return false;
                }
                final GameObject frob;
                (frob = new GameObject((byte) 11)).setAction(149, 288);
                frob.copyPositionFrom(cur);
                frob.canMoveTo(0, 10);
                addObject(frob);
                break;
            }
            default:
                break;
        }
        return true;
    }

    public static boolean isSkillTargetValid(final Unit cur, Unit tar, final int skill) {
        switch (skill) {
            case 0:
                // Without a target the player is checked.
                if (tar == null) {
                    // player must then be non-null, since its cells are read next.
                    tar = player;
                }
                return hasLineOfSight(cur.cellX, cur.cellY, tar.cellX, tar.cellY);
            default:
                return true;
        }
    }

    public static void updateActor(Unit actor, Unit target, int mode) {
        try {
            switch (mode) {
                case 0: {
                    // 384 is 24 << 4, the per-cell scale used by op 120. A value of 5 gives 1920
                    // and a squared limit of 3686400. Values above 120 overflow the square.
                    int sightRange = getEffectValue(0, 17) * 384;
                    if (actor.distanceSq(target) <= sightRange * sightRange) {
                        actor.setState(14);
                        actor.triggerEvent(13);
                        spawnMonsters();
                        return;
                    }
                    break;
                }
                case 3:
                case 5: {
                    if (isCorpse(target)) {
                        target.setMode((byte) 3);
                        if (target.owner != null) {
                            target.copyPositionFrom(target.owner);
                        }
                        target.phase = -1;
                        target.setPhase((byte) 1);
                        target.setState(6);
                        target.flags |= 1;
                        target.health = target.maxHealth;
                        // The backward search stops at the first match, so only one entry for
                        // target is removed before it is added as an object.
                        for (int i = corpseCount; --i >= 0;) {
                            if (corpses[i] == target) {
                                removeCorpse(i);
                                break;
                            }
                        }
                        addObject((GameObject) target);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    private static void readIntTable(DataInputStream stream) throws IOException {
        // The signed count byte is doubled, so the table holds pairs of ints. A count of 3 reads 6
        // ints, and a negative count throws NegativeArraySizeException.
        intTable = new int[stream.readByte() << 1];
        for (int i = 0; i < intTable.length; ) {
            intTable[i] = stream.readInt();
            ++i;
        }
    }

    public static void setActorState(Unit actor) {
        actor.setTypeIndex(1);
    }

    private static void readScripts(DataInputStream stream) throws IOException {
        short count;
        // Each block is a length-prefixed script. Its index in scriptData is the script number
        // used by runScript and restoreFrame.
        scriptData = new byte[count = stream.readShort()][];
        for (int i = 0; i < count; i++) {
            short j = stream.readShort();
            scriptData[i] = new byte[j];
            stream.readFully(scriptData[i], 0, j);
        }
    }

    private static byte readSignedByte() {
        return scriptCode[scriptPc++];
    }

    private static int readUnsignedByte() {
        return scriptCode[scriptPc++] & 255;
    }

    private static int readUnsignedShort() {
        return ((scriptCode[scriptPc++] & 255) << 8) | (scriptCode[scriptPc++] & 255);
    }

    // 24-bit value; all bits set stands for -1
    private static int readUnsigned24() {
        int j;

        if ((j = (((scriptCode[scriptPc++] & 255) << 16) | ((scriptCode[scriptPc++] & 255) << 8) | (scriptCode[scriptPc++] & 255))) == 16777215) {
            j = -1;
        }

        return j;
    }

    /**
     * restoreFrame clears the target, so it is looked up from scriptVars on first use after a
     * resume.
     */
    private static Object getCurrentTarget() {
        return scriptLock == null ? scriptLock = scriptVars.get(scriptRegs) : scriptLock;
    }

    private static void setRegisters(int a, int b, int c, int d) {
        scriptA = a;
        scriptB = b;
        scriptC = c;
        scriptD = d;
    }

    private static void pushValue(int v) {
        scriptRegs[++scriptSp] = v;
    }

    private static int popValue() {
        return scriptRegs[scriptSp--];
    }

    private static void compareValues(int op) {
        // b is the top of the stack and a is the value beneath it. Op 7 tests bit b of a, so a =
        // 10 and b = 1 pushes 1.
        int b = popValue();
        int a = popValue();
        boolean result = false;
        switch (op) {
            case 1: { result = a == b; break; }
            case 2: { result = a != b; break; }
            case 3: { result = a < b; break; }
            case 4: { result = a <= b; break; }
            case 5: { result = a > b; break; }
            case 6: { result = a >= b; break; }
            case 7: { result = (a & (1 << b)) != 0; break; }
        }
        pushValue(result ? 1 : 0);
    }

    public static void clearFlags() {
        scriptFlags = new int[0];
    }

    private static int getFlag(int index) {
        if (scriptFlags == null || scriptFlags.length <= index) {
            return 0;
        }
        return scriptFlags[index];
    }

    /**
     * The array grows to exactly index + 1 words and keeps the old ones. Words never set read as 0
     * through getFlag.
     */
    public static void setFlag(int index, int value) {
        if (scriptFlags == null) {
            scriptFlags = new int[index + 1];
        } else if (scriptFlags.length <= index) {
            int[] newFlags = new int[index + 1];
            System.arraycopy(scriptFlags, 0, newFlags, 0, scriptFlags.length);
            scriptFlags = newFlags;
        }
        scriptFlags[index] = value;
    }

    public static void setFlagBit(int flagBit, boolean value) {
        // Flag 37 lives in word 1, bit 5. Op 10 uses the same split.
        int word = flagBit / 32;
        int bit = 1 << (flagBit % 32);
        int current = getFlag(word);
        int newValue;
        if (value) {
            newValue = current | bit;
        } else {
            newValue = current & ~bit;
        }
        setFlag(word, newValue);
    }

    private static void writeFlags(DataOutputStream stream) throws IOException {
        // writeByte keeps the low 8 bits and readFlags reads them signed, so a saved table
        // round-trips for up to 127 words, or 4064 flags.
        stream.writeByte(scriptFlags.length);
        for (int i = 0; i < scriptFlags.length; i++) {
            stream.writeInt(scriptFlags[i]);
        }
    }

    private static void readFlags(DataInputStream stream) throws IOException {
        scriptFlags = new int[stream.readByte()];
        for (int i = 0; i < scriptFlags.length; i++) {
            scriptFlags[i] = stream.readInt();
        }
    }

    public static int startScript(int script, Object obj) {
        return runScript(script, obj, false);
    }

    // Runs a script at once, or queues it when asked to or when another script is running
    private static int runScript(int script, Object target, boolean suspend) {
        if (suspend || scriptPos != -1) {
            // Slots 0-7 of a frame hold the script index, read position, opcode, the four
            // registers and the stack pointer. Slots 8-15 are the value stack, so a fresh frame
            // starts with pointer 7 and holds at most 8 values.
            int[] state = new int[16];
            state[0] = script;
            state[1] = 0;
            state[2] = 0;
            state[7] = 7;
            if (scriptQueue == null) {
                scriptQueue = new Vector();
                scriptVars = new Hashtable();
            }
            scriptQueue.addElement(state);
            // Hashtable rejects null values, so a queued script needs a non-null target. The int[]
            // key is matched by identity.
            scriptVars.put(state, target);
        } else {
            scriptPos = script;
            scriptCode = scriptData[script];
            scriptPc = 0;
            scriptOp = 0;
            scriptSp = 7;
            scriptLock = target;

            if (scriptRegs == null) {
                scriptRegs = new int[16];
            }

            if (executeScript() != 4) {
                if (scriptQueue == null) {
                    scriptQueue = new Vector();
                    scriptVars = new Hashtable();
                }
                scriptQueue.addElement(scriptRegs);
                scriptVars.put(scriptRegs, scriptLock);
                // The yielded frame now belongs to scriptQueue. Clearing the field makes the next
                // immediate run allocate a new array instead of overwriting a queued one.
                scriptRegs = null;
            } else if (scriptSp - 8 >= 0) {
                return popValue();
            }
        }

        return 0;
    }

    private static void resumeSuspended() {
        if (scriptQueue != null) {
            // This walks backwards so removing entry i does not shift entries still to be visited.
            for (int i = scriptQueue.size(); --i >= 0;) {
                restoreFrame((int[]) scriptQueue.elementAt(i));

                if (executeScript() != 4) {
                    // The frame stays queued with its state already written back by executeScript.
                    // Clearing the field keeps the next run from reusing it.
                    scriptRegs = null;
                } else {
                    scriptQueue.removeElementAt(i);
                    scriptVars.remove(scriptRegs);
                }
            }
        }
    }

    private static void restoreFrame(int[] f) {
        scriptRegs = f;
        scriptOp = scriptRegs[2];
        scriptA = scriptRegs[3];
        scriptB = scriptRegs[4];
        scriptC = scriptRegs[5];
        scriptD = scriptRegs[6];
        scriptSp = scriptRegs[7];
        scriptPc = scriptRegs[1];
        scriptCode = scriptData[scriptPos = scriptRegs[0]];
        scriptLock = null;
    }

    private static int[] saveFrame() {
        scriptRegs[0] = scriptPos;
        scriptRegs[1] = scriptPc;
        scriptRegs[2] = scriptOp;
        scriptRegs[3] = scriptA;
        scriptRegs[4] = scriptB;
        scriptRegs[5] = scriptC;
        scriptRegs[6] = scriptD;
        scriptRegs[7] = scriptSp;
        return scriptRegs;
    }

    public static void clearSuspended() {
        if (scriptQueue != null) {
            scriptQueue.removeAllElements();
        }
    }

    // Decodes operands and runs opcodes until one yields (2, 3) or the script ends (4)
    private static int executeScript() {
        int result = 0;

        // Opcode 0 means the next instruction must be decoded. Any other value means an op that
        // returned 3 is being resumed with its registers restored from the frame, so its operands
        // are not read again.
        do {
            if (scriptOp == 0) {
                if (scriptPc >= scriptCode.length) {
                    result = 4;
                    break;
                }

                int a = 0;
                int b = 0;
                int c = 0;

                switch (scriptOp = readUnsignedByte()) {
                    case 4: { a = readSignedByte(); break; }
                    // Casting to short sign-extends, so 0xFFFE reads as -2.
                    case 5: { a = (short) readUnsignedShort(); break; }
                    case 6:
                    case 83: { a = readUnsigned24(); break; }
                    case 7: {
                        a =
                            ((scriptCode[scriptPc++] & 255) << 24) |
                            ((scriptCode[scriptPc++] & 255) << 16) |
                            ((scriptCode[scriptPc++] & 255) << 8) |
                            (scriptCode[scriptPc++] & 255);

                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                    case 17:
                    case 18:
                    case 33:
                    case 95:
                    case 113:
                    case 114:
                    case 115:
                    case 116: { a = readUnsignedByte(); break; }
                    case 19:
                    case 122: { a = readUnsignedByte(); b = readSignedByte(); break; }
                    case 23:
                    case 24:
                    case 25: { a = readUnsignedShort(); break; }
                    case 81:
                    case 82: {
                        a = readUnsigned24();
                        b = readUnsigned24(); break;
                    }
                    case 84: {
                        a = readSignedByte() * 24;
                        b = readSignedByte() * 24;
                        c = readUnsignedByte();

                        if (getCurrentTarget() instanceof GameObject) {
                            GameObject obj = (GameObject) getCurrentTarget();
                            // storedParam packs a cell x in its high 16 bits and a cell y in its
                            // low 16. With 0x00030005 and offsets (2, -1), the target is (120, 96)
                            // at 24 units per cell.
                            a += (obj.storedParam >> 16 & 65535) * 24;
                            b += (obj.storedParam & 65535) * 24;
                        }

                        break;
                    }
                    case 85: {
                        a = readSignedByte() * 24 + scrollX;
                        b = readSignedByte() * 24 + scrollY;
                        c = readUnsignedByte();
                        break;
                    }
                    case 97:
                    case 98:
                    case 121: { a = readUnsignedByte(); break; }
                    case 120: {
                        a = readUnsignedByte();
                        b = readSignedByte();
                        c = readSignedByte();
                        break;
                    }
                    case 123: { a = readSignedByte(); b = (short) readUnsignedShort(); break; }
                    case 145: { a = readSignedByte(); b = readSignedByte(); break; }
                }

                setRegisters(a, b, c, 0);
            }

            // Results: 1 runs the next op in the same pass. 2 yields and later resumes after this
            // op. 3 yields and later reruns this op with the current registers. 4 means the script
            // ran past its last byte.
            switch (result = executeOp(scriptOp, scriptA, scriptB, scriptC, scriptD)) {
                case 1: scriptOp = 0; break;
                case 3: break;
            }
        } while (result == 1);

        if (result == 2) {
            scriptOp = 0;
        }

        if (result != 4) {
            scriptRegs[0] = scriptPos;
            scriptRegs[1] = scriptPc;
            scriptRegs[2] = scriptOp;
            scriptRegs[3] = scriptA;
            scriptRegs[4] = scriptB;
            scriptRegs[5] = scriptC;
            scriptRegs[6] = scriptD;
            scriptRegs[7] = scriptSp;
        }

        // This marks that no script is executing. runScript queues any script started while this
        // is not -1, including one started by an op of the running script.
        scriptPos = -1;

        return result;
    }

    private static int executeOp(int op, int a, int b, int c, int d) {
        switch (op) {
            case 4:
            case 5:
            case 6:
            case 7: {
                pushValue(a);
                break;
            }
            case 9: {
                setFlag(a, popValue());
                break;
            }
            case 8: {
                pushValue(getFlag(a));
                break;
            }
            case 10:
            {
                int j = a / 32;
                int bitIndex = a % 32;
                pushValue(((getFlag(j) & 1 << bitIndex) != 0) ? 1 : 0);
                break;
            }
            case 15: {
                pushValue(0);
                break;
            }
            case 11: {
                setFlagBit(a, popValue() != 0);
                break;
            }
            case 18: {
                compareValues(a);
                break;
            }
            case 19: {
                pushValue(b);
                compareValues(a);
                break;
            }
            case 17: {
                // Op 6 takes one operand and op 7 takes two. Ops 4 and 5 throw ArithmeticException
                // when the top value is 0.
                int k = a == 6 ? 0 : popValue();
                int i1 = popValue();
                int j1 = 0;
                switch (a) {
                    case 1: { j1 = i1 + k; break; }
                    case 2: { j1 = i1 - k; break; }
                    case 3: { j1 = i1 * k; break; }
                    case 4: { j1 = i1 / k; break; }
                    case 5: { j1 = i1 % k; break; }
                    case 6: { j1 = GameUtil.random(i1); break; }
                    case 7: { j1 = GameUtil.randomBetween(i1, k); break; }
                }
                pushValue(j1);
                break;
            }
            case 23: {
                scriptPc = a;
                break;
            }
            case 24: {
                if (popValue() != 0) {
                    scriptPc = a;
                }
                break;
            }
            case 25: {
                if (popValue() == 0) {
                    scriptPc = a;
                }
                break;
            }
            case 26: {
                if (getCurrentTarget() instanceof GameObject) {
                    GameObject o;

                    switch ((o = (GameObject) getCurrentTarget()).mode) {
                        case 5: {
                            // -97 clears bits 5 and 6 (values 32 and 64). The -2 below clears bit
                            // 0.
                            o.flags &= -97;
                            removeObject(o);
                            break;
                        }

                        case 22: {
                            o.flags &= -2;
                            removeObject(o);
                            break;
                        }
                    }
                }

                break;
            }
            case 33: {
                // This is a wait counter. With a of 2 the op yields holding 1, then yields holding
                // 0, and on the third pass it drops to -1 and lets the script continue.
                if (--a >= 0) {
                    setRegisters(a, b, c, d);
                    return 3;
                }
                break;
            }
            case 81:
            case 82: {
                if (isActive()) {
                    // While a screen is shown, the op returns 3 and is retried each frame.
                    return 3;
                }

                switch (op) {
                    case 82: {
                        Menu m = showDialog(b, a, 16, -1, 16);
                        // The menu keeps this frame with its registers saved. Returning 2 yields
                        // with the opcode cleared, so the script resumes after this op.
                        m.userData = saveFrame();
                        m.commandArg = 1;
                        break;
                    }
                    case 81: {
                        showDialog(b, a, 17, 17, -1);
                        break;
                    }
                }

                return 2;
            }
            case 83: {
                layoutText(GameUtil.getString(a), -1, 0);
                setScreen(8);
                return 2;
            }
            case 84:
            case 85: {
                if (scrollTargetX == a && scrollTargetY == b) {
                    break;
                }
                // Moves the camera towards (a, b) by at most one step per frame
                int step = c * 24 / 128;
                focus = null;
                int dx = a - scrollTargetX;
                int dy = b - scrollTargetY;
                if (dx < -step) {
                    scrollTargetX -= step;
                } else if (dx > step) {
                    scrollTargetX += step;
                } else {
                    scrollTargetX = a;
                }
                if (dy < -step) {
                    scrollTargetY -= step;
                } else if (dy > step) {
                    scrollTargetY += step;
                } else {
                    scrollTargetY = b;
                }
                return 3;
            }
            case 130: {
                setScreen(0);
                break;
            }
            case 129: {
                setScreen(1);
                break;
            }
            case 97: {
                startLoader(4, a, 0);
                break;
            }
            case 98: {
                startLoader(3, a, 0);
                break;
            }
            case 145: {
                int i1 = a;
                int k1 = b;

                if (getCurrentTarget() instanceof GameObject) {
                    switch ((((GameObject) getCurrentTarget())).mode) {
                        case 5:
                        case 22: {
                            i1 += (((GameObject) getCurrentTarget())).storedParam >> 16 & 65535;
                            k1 = b + (((GameObject) getCurrentTarget()).storedParam & 65535);
                            break;
                        }
                    }
                }

                for (int j2 = actorCount; --j2 >= 0;) {
                    GameObject sprite;

                    if ((sprite = actors[j2]).mode == 9 && sprite.cellX == i1 && sprite.cellY == k1) {
                        // 114 sets bits 1, 4, 5 and 6, and the next line clears bit 0.
                        sprite.flags |= 114;
                        sprite.flags &= -2;
                        sprite.setPhase((byte) 8);
                    }
                }
                break;
            }
            case 95: {
                // stats[8] is raised to at least stats[7] + 1 and capped at the last index of
                // levelBases.
                player.stats[8] = Math.min(Math.max(player.stats[7] + 1, player.stats[8]), levelBases.length - 1);
                player.restore();
                dispatchEvent(38, -1);
                break;
            }
            case 131: {
                dispatchEvent(47, -1);
                startTransition(3, -1);
                break;
            }
            case 99: {
                Menu.createMenu(65614, 20, 4101);
                break;
            }
            case 113: {
                pushValue((a == 0 ? player : (Unit) getCurrentTarget()).getModifier(popValue()));
                break;
            }
            case 114: {
                (a == 0 ? player : (Unit) getCurrentTarget()).setModifier(popValue(), popValue());
                break;
            }
            case 115: {
                pushValue((a == 0 ? player : (Unit) getCurrentTarget()).health);
                break;
            }
            case 116: {
                Unit unit = a == 0 ? player : (Unit) getCurrentTarget();
                unit.health = (short) popValue();

                if (unit.health < 0) {
                    unit.health = 0;
                }

                if (unit.health > player.maxHealth) {
                    unit.health = player.maxHealth;
                }

                break;
            }
            case 120: {
                int x = b;
                int z = c;

                Unit unit = a == 0 ? player : (Unit) getCurrentTarget();

                if (x >= 0 && c >= 0) {
                    if (getCurrentTarget() instanceof GameObject) {
                        x += (((GameObject) getCurrentTarget()).storedParam >> 16 & 65535);
                        z += (((GameObject) getCurrentTarget()).storedParam & 65535);
                    }

                    // Cell coordinates are scaled by 24 and shifted left 4, so cell 3 becomes
                    // 1152.
                    unit.chooseDirection(x * 24 << 4, z * 24 << 4, true);
                }

                // The op yields until the unit stands on the target cell. When x or c is negative,
                // no direction is set and the check compares against the unadjusted operands.
                if (unit.cellX == x && unit.cellY == z) {
                    break;
                }

                return 3;
            }
            case 121: {
                (a == 0 ? player : (Unit) getCurrentTarget()).setFacing((byte) b);
                break;
            }
            case 122: {
                GameObject unit = a == 0 ? player : (Unit) getCurrentTarget();
                if (unit.phase == 10) {
                    unit.phase = -1;
                }
                unit.setPhase((byte) b);
                break;
            }
            case 123: {
                // b = 5 passes 5000.
                player.addStatusEffect(a, b * 1000);
                break;
            }

            default: {
                break;
            }
        }
        return 1;
    }
}
