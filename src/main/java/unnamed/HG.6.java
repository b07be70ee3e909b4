package unnamed;

import game.GameObject;
import game.GameUtil;
import game.Stage;
import game.Unit;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
	public static HG instance;
	private static Canvas canvas;
	private static boolean running;
	private static int flags;
	private static int stage;
	private static int progress;
	private static byte status;

	private static int[] levelIndexes;
	private static int timer;
	public static short[][] tileMap;
	private static short[] rowBuffer;
	public static byte[][] tileData;

	public static Unit player;
	private static GameObject[] sprites;
	private static Unit[] actors;
	private static short[] actorTimers;
	private static int spriteCount;
	private static int attackCounter;
	private static int entityEnd;

	public static Object[][] levels;
	public static byte levelIndex;
	public static int[] levelParams;
	private static byte subState;

	/**
	 * Spawns at most one group around the given tile. A roll walks the cumulative chances of the
	 * groups whose range holds levelParams[3]. With chances 30 and 50 and a roll of 40, the first
	 * fails (40 is not below 30) and leaves 10, so the second is picked.
	 */
	private static void spawnGroupsAt(int tileX, int tileY) {
		// Levels are the base level for the player's stats[7] entry, moved by up to levelSpread
		// either way.
		int baseLevel = levelIndexes[player.stats[7]];
		int levelSpread = levelParams[7];
		int width = levelParams[8];
		int height = levelParams[9];
		Unit.initCache();
		byte[] groups;
		if ((groups = (byte[]) levels[levelIndex][9]) == null) {
			return;
		}
		// seven bytes per spawn group
		int totalGroups = groups.length / 7;
		// weighted pick: the first matching group whose chance exceeds the roll is spawned
		int gen = GameUtil.random(100);

		for (int i = 0; i < totalGroups; i++) {
			int j = i * 7;
			byte chance = groups[j + 3];
			if (levelParams[3] >= groups[j + 1]
					&& levelParams[3] <= groups[j + 2] && (groups[j + 6] & 2) != 1) {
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
							if (!isWallAtPublic(x, y)
									&& findObjectsInRange((x * 24 << 4) - 576, (y * 24 << 4) - 576,
											(x * 24 << 4) + 576, (y * 24 << 4) + 576).size() == 0) {
								GameObject gameObject;
								(gameObject = createObject(-1, groups[j], level)).setTilePosition(x, y);
								if (findObjectsInArea(gameObject.left,
										gameObject.top, gameObject.right,
										gameObject.bottom, false).size() <= 0) {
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
		switch ((data = tileData[type])[0]) {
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
				gameObject.setPosition(gameObject.x + (inputStream.readByte() * 24 / 128 << 4),
						gameObject.y + (inputStream.readByte() * 24 / 128 << 4));
				// The player is moved onto this entry point.
				player.setPosition(gameObject.x, gameObject.y);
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
					addRecord(px >> 4, py >> 4, action, 0);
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
							gameObject.x + (offsetX * 24 / 128 << 4),
							gameObject.y + (offsetY * 24 / 128 << 4));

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
				gameObject.setPosition(gameObject.x + (inputStream.readByte()
						* 24 / 128 << 4), gameObject.y
						+ (inputStream.readByte() * 24 / 128 << 4));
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

				gameObject.top = gameObject.y;
				gameObject.left = gameObject.x;
				gameObject.right = gameObject.x + (inputStream.readShort() * 24
						/ 128 << 4);
				gameObject.bottom = gameObject.y + (inputStream.readShort() * 24
						/ 128 << 4);
				gameObject.tileId = ((short) (levelInfo == null ? -1
						: ++levelInfo[16]));
				gameObject.storedParam = x2 << 16 | y2;
				gameObject.countdown = inputStream.readShort();
				addObject(gameObject);
				break;

			case 6:
			case 7:
				gameObject = new GameObject((byte) 9, x2
						+ inputStream.readByte(), y2 + inputStream.readByte());
				inputStream.readByte();
				gameObject.setPosition(gameObject.x + (inputStream.readByte()
						* 24 / 128 << 4), gameObject.y
						+ (inputStream.readByte() * 24 / 128 << 4));
				gameObject.setTypeIndex(inputStream.readByte());
				gameObject.setFacing((byte) 2);

				gameObject.setPhase((byte) 24);

				gameObject.tileId = ((short) (levelInfo == null ? -1
						: ++levelInfo[16]));
				gameObject.countdown = inputStream.readByte();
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
					gameObject.countdown = spawnInfo[2];
				}

				addObject(gameObject);
				break;

			case 8:
				gameObject = new GameObject((byte) 16, x2
						+ inputStream.readByte(), y2 + inputStream.readByte());

				inputStream.skip(3L);
				gameObject.storedParam = inputStream.readShort();
				gameObject.countdown = inputStream.readShort();
				// -1 is stored as 0.
				if (gameObject.countdown == -1) {
					gameObject.countdown = 0;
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
							gameObject.x + (offsetX * 24 / 128 << 4),
							gameObject.y + (offsetY * 24 / 128 << 4));

					// The group flags go into the top byte; 67108864 is 0x4000000 and -67108865 is
					// its complement.
					gameObject.flags |= groupFlags << 24;
					if (delay != 0) {
						gameObject.flags |= 67108864;
						gameObject.countdown = delay;
					} else if ((gameObject.flags & 0x4000000) != 0) {
						gameObject.flags &= -67108865;

						if (hiddenGroups != null) {
							gameObject.countdown = frameType;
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
				(drops = new Vector()).addElement(findFrameByType(frameType));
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
	 * Scans sprites from attackCounter to entityEnd inclusive. Either object must carry 0x10, and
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

		for (int j = attackCounter; j <= entityEnd; j++) {
			GameObject other;
			if ((((other = sprites[j]).flags & mask) != 0)
					&& ((
							(other.flags | flags) & 0x10) != 0)
					&& (other.bottom > top)
					&& (other.right > left)
					&& (other.left < right)
					&& (other.top < bottom)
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
}
