package unnamed;

import game.AdScreen;
import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Menu;
import game.ReusableByteStream;
import game.Unit;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Main MIDlet: game state, update and rendering
public class HG extends MIDlet implements Runnable {
	public static HG instance;

	public static int screenState;

	private static Canvas canvas;
	private static LoadThread assets;
	private static boolean running;

	private static boolean loaded;
	private static int currentLevel;
	private static int cameraX;
	private static int frameCount;
	private static byte phase;

	private static int focusIndex;
	private static int cursor;
	private static Menu[] objects;
	private static byte cursorY;

	public static boolean debugMode;

	private static long lastTime;
	private static boolean isBusy;
	private static boolean busy;
	private static byte[] saveData;
	private static int[] levelIndexes;
	private static int[] indexTable;

	private static int[][] actions;
	private static int[][] keyGroups;

	private static int savedFlags;
	private static int activeFlags;
	private static int mapWidth2;

	private static int currentScene;
	private static int frameCounter;
	private static short[][] actionTable;

	public static byte[][] tileData;

	public static Unit player;
	private static int actorCount;
	private static GameObject[] sprites;
	private static int actorCount2;
	private static Unit[] actors;
	private static short[] actorTimers;
	private static short[] actorData;
	private static int actorDataCount;
	private static int viewTop;
	private static int viewLeft;
	private static int viewRight;
	private static int viewBottom;
	private static int firstVisible;
	private static int lastVisible;
	private static int messageDirection;

	private static String[] labels;
	private static int textY;
	private static int cursorIndex;
	private static int[][] hudItems;
	private static String[][] hudLabels;
	private static Item focusedItem;

	public static Object[][] levels;
	public static byte[][] tileFlags;
	public static int[] levelParams;

	private static int offsetX;
	private static int offsetY;
	private static int[][] itemRows;
	private static int scrollX2;
	private static int scrollY2;
	private static int scrollDir;
	private static int goldTarget;
	public static Item currentDialog;
	private static int[][] entityTable;

	private static int[] spawnPositions;

	private static int findIndex(int key) {
		int index = -1;
		// indexTable holds (key, value) pairs. The scan runs from the last pair down, so the last
		// matching pair wins; the result is the pair index, or -1.
		for (int i = indexTable.length; (i -= 2) >= 0;) {
			if (indexTable[i] == key) {
				index = i >> 1;
				break;
			}
		}
		return index;
	}

	public static void setFlag(int key, boolean commit) {
		// Java uses only the low five bits of a shift count, so pair index 32 reuses bit 0 and -1
		// sets bit 31.
		int bit = findIndex(key);
		if (commit) {
			mergeFlags();
			// This bit reaches mapWidth2 only on a later mergeFlags call; without commit the bit
			// goes to mapWidth2 alone.
			activeFlags |= 1 << bit;
		} else
			mapWidth2 |= 1 << bit;
	}

	public static void mergeFlags() {
		mapWidth2 |= savedFlags | activeFlags;
	}

	public static String formatSignature(int actionIndex, int itemIndex) {
		StringBuffer buffer = null;

		int[] action = actions[actionIndex];
		int[] keyGroup = keyGroups[itemIndex];
		// Entries from index 3 on are pair indexes, and each prints the pair's value. Example for
		// two entries and two keys: "v1, v2:\nk1 / k2 \n\n".
		for (int index = 3; index < action.length; index++) {
			if (buffer == null) {
				buffer = new StringBuffer();
			} else {
				buffer.append(',');
				buffer.append(' ');
			}

			buffer.append(GameUtil.formatNumber(indexTable[(action[index] << 1) + 1]));
		}
		buffer.append(':').append('\n');

		int length = keyGroup.length;
		for (int i = 0; i < length; i++) {
			buffer.append(GameUtil.formatNumber(keyGroup[i]));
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

	private static int readFirstValue() {
		int[] row = actions[1];
		return 3 < row.length ? indexTable[(row[3] << 1) + 1] : 0;
	}

	private static void updateState() {
		AdScreen.layout2(true);
		switch (cameraX) {
			case 0:
			case 1:
			case 3:
			case 6:
			case 7:
			case 9:
			case 10: {
				// When the countdown in levelParams[24] runs out, reset the affected objects
				if (levelParams != null && levelParams[24] > 0 && (levelParams[24] -= 100) <= 0) {
					levelParams[24] = 0;
					levelParams[24] = 0;
					int expiredIndex = actorCount;
					while (--expiredIndex >= 0) {
						GameObject object = sprites[expiredIndex];
						switch (object.type) {
							case 19:
							case 20:
							case 21:
								if (object.state != 10) {
									((Unit) object).setBehavior(2);
								}
								continue;
							case 26:
							case 27:
							case 28:
								object.setState((byte) 1);
								continue;
							default:
								continue;
						}
					}
				}
				updateWorld();
				updateCamera(false);

				// Visible area in tiles of 24 pixels
				int centerCol = offsetX / 24;
				int centerRow = offsetY / 24;
				int halfCols = GameUtil.screenWidth / 24 / 2 + 2;
				int halfRows = GameUtil.screenHeight / 24 / 2 + 2;
				viewTop = centerRow - halfRows;
				viewLeft = centerCol - halfCols;
				viewRight = centerCol + halfCols;
				viewBottom = centerRow + halfRows + 6;
				int topPx = viewTop * 24;
				int leftPx = viewLeft * 24;
				int rightPx = viewRight * 24;
				int bottomPx = viewBottom * 24;

				// Records of 8 shorts; x at 6, y at 7
				if (actorData != null) {
					int decalIndex = actorDataCount;
					while (--decalIndex >= 0) {
						int base = decalIndex << 3;
						short x = actorData[base + 6];
						short y = actorData[base + 7];
						if (y >= topPx && x >= leftPx && x <= rightPx) {
							if (y <= bottomPx) {
								if (actorData[base] != -1) {
									GameUtil.drawDecal(actorData, base);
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
					GameObject object = sprites[spriteIndex];
					object.update();
					if ((object.flags & 1) == 0 || object.cellY > viewBottom || object.cellX > viewRight
							|| object.cellX < viewLeft) {
						continue;
					}
					if (object.cellY < viewTop) {
						// The break assumes cellY does not rise as the index falls; once it
						// triggers, sprites with a lower index get no update() this tick.
						break;
					}
					if ((tileFlags[object.cellY][object.cellX] & 0x40) != 0) {
						object.markSeen();
					}
				}

				int timerIndex = actorCount2;
				while (--timerIndex >= 0) {
					actorTimers[timerIndex] -= 100;
					// Integer division truncates toward zero, so any value from -99 to 99 removes
					// the actor. Example: 450 becomes 350 and spawns the effect once, then 250,
					// 150, 50 and removal.
					switch (actorTimers[timerIndex] / 100) {
						case 0:
							removeActor(timerIndex);
							continue;
						case 3: {
							GameObject effect = new GameObject((byte) 11);
							effect.setPosition(148, 287);
							effect.setOwner(actors[timerIndex]);
							addSprite(effect);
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
						GameObject previous = sprites[i - 1];
						GameObject current = sprites[i];
						if (previous.depth > current.depth) {
							sprites[i - 1] = current;
							sprites[i] = previous;
							sorted = false;
						}
					}
					start++;
				} while (!sorted);

				lastVisible = actorCount;
				GameObject last;
				// Stops at index 0 even if that sprite is off screen. With no sprites lastVisible
				// ends at -1, and firstVisible is clamped to 0 below.
				while (--lastVisible > 0 && ((last = sprites[lastVisible]).cellY >= viewBottom
						|| last.cellX >= viewRight || last.cellX <= viewLeft)) {
				}
				firstVisible = lastVisible;
				while (--firstVisible > 0 && sprites[firstVisible].cellY >= viewTop) {
				}
				if (firstVisible < 0) {
					firstVisible = 0;
				}

				if (hudItems != null) {
					int hudIndex = hudItems.length;
					while (--hudIndex >= 0) {
						int[] hudItem = hudItems[hudIndex];
						// hudItem[2] counts ticks left. Each tick lowers hudItem[1] by 16, and the
						// label is dropped once the count passes below 0.
						if (hudItem[2] >= 0) {
							hudItem[1] -= 16;
							if (--hudItem[2] < 0) {
								hudLabels[hudIndex] = null;
							}
						}
					}
				}

				// Slide the message lines in, hold them, then slide them out
				if (labels != null) {
					// With a negative direction, lines rise one pixel per tick until labels.length
					// + 1 lines fit above the bottom, then hold while cursorIndex runs down by 100
					// per tick. Otherwise the hold comes first, and the lines then sink until off
					// screen.
					if (messageDirection < 0) {
						int targetY = GameUtil.screenHeight - (labels.length + 1) * GameUtil.lineHeight(0);
						if (textY > targetY) {
							textY--;
						} else {
							textY = targetY;
							if ((cursorIndex -= 100) < 0) {
								labels = null;
							}
						}
					} else if ((cursorIndex -= 100) < 0) {
						if (textY < GameUtil.screenHeight + 1) {
							textY++;
						} else {
							labels = null;
						}
					}
				}

				// Acquire or drop the player's target
				if (cameraX != 10 && Unit.lastSlot != -1) {
					// Slot value 2 of 0..4 allows targeting; any other value drops the target. In
					// state 10, or with no slot, the target is left as is.
					targeting: switch (getObjectValue(Unit.lastSlot, 2)) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4: {
							// Example: slot value 9 of 4 gives 5 * 384 = 1920 and rangeSq 3686400.
							// rangeSq fits an int only while range is at most 46340, so slot value
							// 9 must stay below 120.
							int range = Math.max(3, 1 + getObjectValue(Unit.lastSlot, 9)) * 384;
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
								} while ((candidate = sprites[candidateIndex]).category != 3
										|| (candidate.flags & 4) == 0
										|| !isInFieldOfView(player.facing, player.posX, player.posY, candidate.posX,
												candidate.posY)
										|| player.distanceSq(candidate) > rangeSq
										|| !hasLineOfSight(player.cellX, player.cellY, candidate.cellX, candidate.cellY)
										|| (tileFlags[candidate.cellY][candidate.cellX] & 0x40) == 0);
								player.target = candidate;
								break;
							}
							if (player.target.state != 10 && player.target.category == 3
									&& isInFieldOfView(player.facing, player.posX, player.posY, player.target.posX,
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
				updateHud();
				return;
			}
			case 4: {
				Menu menu = Menu.createMenu(65577, 9, 12);
				menu.commandArg = 5;

				// Preselect the save slot with the newest timestamp
				long l_52_ = 0L;
				for (int slot = 4; slot <= 5; slot++) {
					if (GameUtil.hasSave(slot)) {
						long time = 0L;
						try {
							// Each save starts with a long timestamp followed by an int; only
							// those two are read.
							DataInputStream dis = GameUtil.openSave(slot);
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
				int itemHeight = GameUtil.spriteSize(217);
				int itemOffsetY = centerOffset(itemHeight);
				int borderH = (itemHeight * 3) / 4;
				// scrollX2 is in thousandths of screen width (500 is mid screen), and scrollY2 is
				// in hundredths of a row height below the first row's center.
				int localTouchX = scrollX2 * GameUtil.screenWidth / 1000;
				int localTouchY = itemOffsetY + scrollY2 * itemHeight / 100;

				int itemCount = itemRows.length;
				// Row layout: 0 row number, 1 width and 4 x position in thousandths of screen
				// width, 2 speed per tick, 3 action on touch, 5..14 past positions.
				while (--itemCount >= 0) {
					int[] itemRow = itemRows[itemCount];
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
							scrollDir = 5;
							continue;
						case 1:
							scrollDir = 5;
							scrollX2 = 500;
							scrollY2 = 660;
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
				if (scrollDir != 5) {
					switch (scrollDir) {
					case 0:
						scrollY2 -= 20;
						break;
					case 1:
						scrollX2 += 20;
						break;
					case 2:
						scrollY2 += 20;
						break;
					case 3:
						scrollX2 -= 20;
						break;
					}

					// Stop once the position snaps to a multiple of 100
					switch (scrollDir & 1) {
					case 0:
						if (scrollY2 > 0) {
							scrollY2 = (scrollY2 + 10) / 20 * 20;
							if (scrollY2 % 100 == 0)
								scrollDir = 5;
						}
						break;
					// Falls through into default, which only breaks.
					case 1:
						scrollX2 = (scrollX2 + 10) / 20 * 20;
						if (scrollX2 % 100 == 0)
							scrollDir = 5;
					default:
						break;
					}
					if (scrollY2 < -50)
						dismissMenu(-1);
				}
				if ((goldTarget -= 100) <= 0)
					dismissMenu(2);

				return;
			}
			case 8: {
				boolean isCreditsFinished = false;
				if ((labels != null) && (messageDirection != 0)) {
					// cursorIndex moves 100 per tick in messageDirection. Below 0 it stops at 0;
					// above 2000 the credits end and screen 0 is set.
					if ((cursorIndex += (100 * messageDirection)) < 0) {
						cursorIndex = 0;
						messageDirection = 0;
						isCreditsFinished = false;
					} else if (cursorIndex > 2000) {
						labels = null;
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

	public static int handleCommand(int command, int argument) {
		switch (command) {
		case 0:
			loadTables();
			GameUtil.setOption(16, true);
			// falls through
		case 6:
			GameUtil.setToggle(2, true);
			break;
		case 2:
			loadSavedGame(argument);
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
			player.let();
			Unit.lastSlot = -1;
			currentDialog = null;
			focusedItem = null;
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

	public static void handleKey(int key) {
		switch (key) {
		case 6:
			if ((readSaveByte(1) != 0) || (readSaveByte(3) != 0))
				GameUtil.playSound(1);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			GameUtil.stopSound(-1);
			handleFireAction();
			break;
		}
		ReusableByteStream.closeStream();
	}

	private static void handleCode(long code) {
		if (code == 407941L) {
			// levels[1][6] holds the loading state at 0 and stage numbers at 1 and 3; stages
			// advance only when the state is 1.
			int loadingState = ((int[]) levels[1][6])[0];
			int stageNumber0 = ((int[]) levels[1][6])[1];
			int stageNumber1 = ((int[]) levels[1][6])[3];
			if (loadingState == 1) {
				stageNumber1++;
				startLoader(3, stageNumber0 | stageNumber1 << 16, 0);
			}
		} else if (code == 407939L) {
			int loadingState = ((int[]) levels[1][6])[0];
			int stageNumber = ((int[]) levels[1][6])[1];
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
				setPaused(false);
			} catch (Exception e) {

			}
		} else if (code == 5644931L) { // Shows position and seed
			int[] levelParamsData;
			if ((levelParamsData = levelParams) != null) {
				String debugText = GameUtil
						.wrapText(new StringBuffer().append(
								GameUtil.formatNumber(levelParamsData[2]))
								.append('@').append(player.cellX).append(':')
								.append(player.cellY).append('\n').append(
										"Seed: ").append(levelParamsData[5])
								.toString());
				Menu.createMenu(debugText, -1, 4101);
				setPaused(false);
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
			for (int index = 0; index < entityTable.length; index++) {
				if ((entityTable[index][9] & flag) != 0) {
					Item item = createFrame(index);
					player.addItem(item);
				}
			}
		} else if (code == 9216075623L) {
			if (player != null) {
				for (int slot = 15; --slot >= 0;) {
					int charges0 = getObjectValue(slot, 11);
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

	public static void spawnActor(GameObject userObject) {
		Menu menu = new Menu();
		menu.userData = userObject;
		menu.showInfo();
		pushScreen(menu);
	}

	public static void paintBackground(Graphics graphics) {
		int backgroundColor = GameUtil.paletteColor(2);
		int worldColor = GameUtil.shadeColor(0);

		// Bottom edge
		int tileWidth = GameUtil.spriteWidth(215);
		int currentX = GameUtil.spriteWidth(214);
		int topY = GameUtil.screenHeight - GameUtil.spriteSize(215);
		int welcomeWidth = GameUtil.screenWidth - currentX;

		GameUtil.drawTile(graphics, 0, GameUtil.screenHeight, 214, 0, 36);
		// The do-while draws at least one tile even when the screen is narrower than the corner
		// tiles.
		do {
			GameUtil.drawSprite(graphics, currentX, topY, 215);
		} while ((currentX += tileWidth) < welcomeWidth);
		GameUtil.drawTile(graphics, GameUtil.screenWidth, GameUtil.screenHeight,
				214, backgroundColor, 40);

		// Side tiles below the menu rows
		int itemSize = GameUtil.spriteSize(217);
		int itemStart = centerOffset(itemSize);
		int separatorEnd = itemStart - itemSize / 2 + itemSize * 6;
		int separatorHeight = GameUtil.spriteSize(216);
		int bottomStart = GameUtil.screenHeight - GameUtil.spriteSize(214);

		while (bottomStart > separatorEnd) {
			// On overshoot the tile moves down to sit exactly at separatorEnd, which also ends the
			// loop, so it may overlap the tile below it.
			if ((bottomStart -= separatorHeight) < separatorEnd) {
				while (++bottomStart < separatorEnd)
					;
			}

			GameUtil.drawTile(graphics, 0, bottomStart, 216, worldColor);
			GameUtil.drawTile(graphics, GameUtil.screenWidth, bottomStart, 216,
					backgroundColor, 24);
		}

		// Side tiles beside the six menu rows
		int rowHeight = GameUtil.spriteSize(217);
		int rowTop = itemStart - rowHeight / 2;
		int rowY = rowTop + rowHeight * 6;
		// Six rows are drawn bottom-up, and rowY ends exactly at rowTop, where the upper loop
		// continues.
		while (rowY > rowTop) {
			rowY -= rowHeight;
			GameUtil.drawTile(graphics, 0, rowY, 217, worldColor);
			GameUtil.drawTile(graphics, GameUtil.screenWidth, rowY, 217, backgroundColor, 24);
		}

		// Side tiles above the menu rows
		int upperHeight = GameUtil.spriteSize(216);
		int headerHeight = GameUtil.spriteSize(212);
		while (rowY > headerHeight) {
			rowY -= upperHeight;
			GameUtil.drawTile(graphics, 0, rowY, 216, worldColor);
			GameUtil.drawTile(graphics, GameUtil.screenWidth, rowY, 216, backgroundColor, 24);
		}

		// Top edge
		int topTileWidth = GameUtil.spriteWidth(215);
		int topX = GameUtil.spriteWidth(214);
		GameUtil.drawTile(graphics, 0, 0, 212, worldColor);
		do {
			GameUtil.drawSprite(graphics, topX, 0, 213);
		} while ((topX += topTileWidth) < welcomeWidth);
		GameUtil.drawTile(graphics, GameUtil.screenWidth, 0, 212, backgroundColor, 24);
	}

	private static int centerOffset(int itemHeight) {
		// Callers treat the result as the first row's center. Example: height 320, rows of 40 and
		// a header of 20 give (320 - 240 + 20) / 2 = 50.
		int menuHeight = 6 * itemHeight;
		return (GameUtil.screenHeight - menuHeight + GameUtil.spriteSize(212)) / 2;
	}

	private static void paintScreen(Graphics graphics) {
		switch (cameraX) {
		case 0:
		case 9:
		case 10:
			drawMap(graphics);
			paintHud(graphics);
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
			paintHud(graphics);
			drawInventory(graphics, true);
			break;
		case 8: {
				Graphics graphics0 = graphics;
				int lineHeight = GameUtil.lineHeight(0);
				int blockHeight = (labels.length - 1)
						* lineHeight;
				int lineY = (GameUtil.screenHeight - blockHeight)
						/ 2;
				GameUtil.fillScreen(graphics0, 0);
				// fade runs from 2000 at cursorIndex 0 down to 0 at cursorIndex 2000.
				int fade = 2000 - cursorIndex;
				int textColor = GameUtil.blendColor(0, 16777215,
						fade, 2000);
				int shadowColor = GameUtil.blendColor(0, 8421504,
						fade, 2000);
				for (int line = 0; line < labels.length; line++) {
					GameUtil.drawLabel(graphics0, GameUtil.screenWidth / 2,
							lineY, labels[line], 0, 3, 1, textColor,
							shadowColor);
					lineY += lineHeight;
				}
			}
		}
		if (cameraX != 5 && cameraX != 8)
			AdScreen.paintBanner(graphics);
	}
}
