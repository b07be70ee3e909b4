package unnamed;

import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Menu;
import game.Unit;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {

	public static HG instance;
	public static int elapsedTime;
	private static Canvas canvas;

	private static LoadThread loadingThread;

	private static boolean running;

	private static int currentLevel;
	private static int cameraX;
	private static int frameCount;
	private static byte currentPage;
	private static int selectedIndex;
	private static int cursor;

	private static Menu[] stack;

	private static byte pageLimit;
	private static boolean busy;

	private static byte[] saveData;
	private static byte[] buffer;
	private static int[] indexTable;
	private static int activeFlags;
	private static int fireTimer;

	private static short[] rowBuffer;
	private static short[][] actionTable;
	private static short[] colorTable;

	public static byte[][] tileData;

	public static Unit player;

	private static int objectCount;
	private static GameObject[] sprites;
	private static int actorCount;
	private static short[] actorData;
	private static int actorCount2;
	private static int pageCount;
	private static int totalPages;
	private static int activeItem;
	private static int attackCounter;
	private static int entityEnd;

	private static String[] labels;
	private static int textY;

	private static int[][] hudItems;
	private static String[][] hudLabels;
	private static int menuPage;
	public static Object[][] levels;
	public static byte levelIndex;
	private static short[][][] tileLayers;
	public static byte[][] tileFlags;
	public static int[] levelParams;
	public static short mapWidth;
	public static short mapHeight;
	public static byte difficulty;
	public static byte gameMode;
	public static Image backBuffer;
	private static byte armorStat;
	private static byte fadeStep;
	private static GameObject activeEntity;

	public static Item currentDialog;

	private static void drawHud(Graphics graphics) {
		int length = hudItems.length;
		while (--length >= 0) {
			int[] item;
			int fade;
			// A fade of -1 hides the entry. Otherwise the color is blended toward item[4] by fade
			// out of 15.
			if ((fade = (item = hudItems[length])[2]) != -1) {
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
				int line = (lines = hudLabels[length]).length;
				while (--line >= 0) {
					GameUtil.drawString(graphics, x, y, lines[line], 0, 17, 1, color, targetColor);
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
		// Example: energy 30 of 100 gives period 3 and frame 16921, and elapsedTime / 100 % 6 / 3
		// flips between 0 and 1 every 300 units. The floor of 2 keeps the divisor nonzero at zero
		// energy.
		GameUtil.drawFrame(graphics, 0, 0, 176, energyFrame + elapsedTime / 100 % (period << 1) / period);
		GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 176, 16913);
		int skill = Unit.state == 3 ? Unit.selectedSkill : -1;
		int iconFrame = -1;
		int labelFrame = -1;
		int secondLabelFrame = -1;
		if (skill != -1) {
			int skillLevel = getSkillInfo(skill, 11);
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
					GameUtil.drawNumber(graphics, GameUtil.screenWidth - 13, 66, Unit.skillCounts[skill], 10, 180);
				} else {
					GameUtil.drawNumber(graphics, GameUtil.screenWidth - 13, 66, Unit.skillCounts[skill], 10, 180);
					if (secondLabelFrame != -1) {
						GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 176, 16915);
						GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, 178, secondLabelFrame);
						GameUtil.drawNumber(graphics, GameUtil.screenWidth - 20, 82, Unit.skillReserves[skill], 10, 180);
					}
				}
			}
		}
		// The overlay appears for skills above level 1 that are out of uses or cooling down.
		if (Unit.selectedSkill != -1 && Unit.state == 3 && getSkillInfo(Unit.selectedSkill, 11) > 1
				&& (Unit.skillCounts[Unit.selectedSkill] == 0 || Unit.skillCoolingDown)) {
			GameUtil.drawFrame(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight, 179, 16954);
			if (Unit.skillCoolingDown) {
				int barHeight;
				// Example: a bar 20 rows high with cooldownTime 5 of 10 gives filled 10, so the
				// clip shows the top 10 rows. Skill info 12 must be nonzero while cooling down.
				int filled = (barHeight = GameUtil.getFrameInfo(16955, 1)) * player.cooldownTime / getSkillInfo(Unit.selectedSkill, 12);
				graphics.setClip(GameUtil.getFrameInfo(16955, 4) + GameUtil.screenWidth / 2,
						GameUtil.getFrameInfo(16955, 5) + GameUtil.screenHeight,
						GameUtil.getFrameInfo(16955, 0), barHeight - filled);
				GameUtil.drawFrame(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight, 179, 16955);
				GameUtil.resetClip(graphics);
			}
		}
		if (player.charge > 0) {
			// Full charge gives width 24, and half of 100 gives 11. Fill tiles repeat one frame
			// width apart from x 34 under the clip, and the end cap sits at width + 33.
			int width = 25 * player.charge / player.maxCharge - 1;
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
		if (player.statusEffect != null && player.statusEffect[0] == 0) {
			short[] effect;
			short remaining = (effect = player.statusEffect)[2];
			int effectIcon = 0;
			int effectBar = 0;
			// blinks once the effect is about to run out
			if (remaining > 10000 || (elapsedTime >> 10 & 1) == 0) {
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
		} else if (currentDialog != null && currentDialog.quantity > 0 && currentDialog.counts[4] != -1) {
			// counts[4] packs the sprite set in the low 16 bits and the frame in the high 16, e.g.
			// 0x00030002 is set 2, frame 3.
			int spriteSet = currentDialog.counts[4] & 0xffff;
			int frame = currentDialog.counts[4] >> 16 & 0xffff;
			GameUtil.drawFrame(graphics, GameUtil.screenWidth, 0, spriteSet, frame);
		}
		if (labels != null) {
			int index = 0;
			int lineHeight = GameUtil.getFontHeight(0);
			int y = HG.textY;
			// The do-while draws the first label unconditionally, so labels must not be empty.
			// Drawing stops at the screen bottom.
			do {
				GameUtil.drawString(graphics, GameUtil.screenWidth / 2, y, labels[index], 0, 17, 1, 16777215, 0);
				index++;
			} while (index < labels.length && (y += lineHeight) < GameUtil.screenHeight);
		}
		if (currentScreen() == null) {
			GameUtil.drawFrame(graphics, GameUtil.screenWidth - GameUtil.spriteWidth(160), GameUtil.screenHeight, 160, 2);
			if (currentDialog != null && currentDialog.quantity > 0 && currentDialog.counts[5] != -1) {
				int spriteSet = currentDialog.counts[5] & 0xffff;
				int frame = currentDialog.counts[5] >> 16 & 0xffff;
				GameUtil.drawFrameAnchored(graphics, 0, GameUtil.screenHeight, spriteSet, frame, 36);
			}
		}
	}

	private static void spawnRandomPickup() {
		// Here menuPage counts down by 100 per call. A pickup is tried once it reaches 0, and the
		// countdown restarts at 10000 to 30000.
		if ((menuPage -= 100) > 0) {
			return;
		}
		
		menuPage = (menuPage = GameUtil.randomRange(10, 30)) * 1000;
		
		Vector last7 = new Vector();
		
		// Bits of levelParams[21] give pickup ids 0 to 31, and bits of levelParams[20] give 32 to
		// 63. With no bits set nothing spawns, but the timer still restarts.
		for (int i = 0; i < 32; ++i) {
			if (GameUtil.hasBit(levelParams[21], i)) {
				last7.addElement(new Integer(i));
			}
			
			if (GameUtil.hasBit(levelParams[20], i)) {
				last7.addElement(new Integer(i + 32));
			}
		}
		
		if (last7.size() > 0) {
			GameUtil.spawnPickup(((Integer) last7.elementAt(GameUtil.randomRange(0, last7.size() - 1))).intValue());
		}
	}

	/**
	 * Item 103 gets j and item 101 gets i. Passing -1 for k, l or i1 leaves that command unset.
	 * The menu is laid out and pushed before it is returned.
	 */
	private static Menu createSprite(int i, int j, int k, int l, int i1) {
		Menu h = new Menu();
		h.layoutStyle = 6;
		h.autoSize = false;
		h.addTextItem(103, j, 1);
		h.addTextItem(101, i, 1);
		if (k != -1) {
			h.leftKeyCommand = k;
			h.leftKeyKind = 1;
		}
		if (i1 != -1) {
			h.rightKeyCommand = i1;
			h.rightKeyKind = 0;
		}
		if (l != -1) {
			h.selectCommand = l;
		}
		h.spaceY = 5;
		h.spaceX = 5;
		h.marginTop = h.marginBottom = GameUtil.screenHeight / 6;
		h.layout(false);
		pushScreen(h);
		return h;
	}

	private static void loadStage(int i) {
		// Unloading the current slot first saves its state. The nulls and gc below release the old
		// stage before the new one is allocated.
		switchSlot(-1, true);
		
		DataInputStream dis = null;
		
		HG.levels[1] = null;
	    tileLayers = null;
	    tileFlags = null;
	    backBuffer = null;
	    resetObjects();
	    sprites = null;
	    actorData = null;
	    actorCount2 = 0;
	    
	    System.gc();
		
		try {
			loadObjectFlags();
		    
			// Layout: a short, the dungeon count, then each dungeon prefixed by its byte length,
			// followed by the stage header block.
			dis = new DataInputStream(GameUtil.openResource("/dm"));
			
			levelParams = new int[25];
			
			dis.readShort();
			
		    short dungeonCount = dis.readShort();
		    
        	int dungeonIndex = 0;
        	short chunkMask = 0;
        	
        	// For i of 0 or more, this loop always ends with dungeonIndex equal to i.
        	for (; dungeonIndex < i; ++dungeonIndex) {
		        dis.skip(dis.readShort());
        	}
		
	        if (dungeonIndex == i) {
	        	dis.readShort();
	        	
	        	levelParams[0] = 0;
	        	levelParams[1] = i;
	        	levelParams[5] = 1;
	        	levelParams[2] = dis.readInt();
	        	chunkMask = dis.readShort();
	        	
	        	levelParams[22] = dis.readByte();
	        	mapWidth = dis.readShort();
	        	mapHeight = dis.readShort();
	        	byte layers = dis.readByte();
	        	// The last stored layer is the flag layer, so there is one fewer tile layer.
	        	tileLayers = new short[layers - 1][][];
	        	tileFlags = new byte[(int) mapHeight][(int) mapWidth];
	        	readTileLayers(dis, tileLayers, tileFlags, mapWidth, mapHeight, layers, 0, 0);
	        	
	        	loadObjects(dis, 0, 0, levelParams, null, null);
	
	        	colorTable = null;
	        	
	        }
	        addObject((GameObject) HG.player);
	
	        addObject(new GameObject((byte) 1, 255, 255));
	    	
       		// Skipping the remaining dungeons leaves the stream at the stage header.
       		for (int k = i + 1; k < dungeonCount; ++k) {
       			dis.skip(dis.readShort());
       		}
        	
       		readStageHeader(dis, chunkMask);
			 
			levelParams[8] = (int) HG.mapWidth;
			levelParams[9] = (int) HG.mapHeight;
			levelParams[12] = 1;
			levelParams[13] = 1;
			levelParams[10] = 0;
			levelParams[11] = 0;
			
        	// Slot layout: 0 tile layers, 1 flags, 2 objects, 3 object count, 4 actor data, 5
        	// actor count, 6 params, 7 player position, 8 cell grid.
        	levels[1] = new Object[10];
        	
        	levels[1][0] = tileLayers;
        	levels[1][1] = tileFlags;
        	levels[1][2] = sprites;
        	levels[1][3] = new Integer(HG.objectCount);
        	levels[1][4] = actorData;
        	levels[1][5] = new Integer(actorCount2);
        	levels[1][6] = levelParams;

        	levels[1][7] = new int[] { player.posX, player.posY };
        	
        	// The slot now owns the object array, and switchSlot reloads it from there.
        	sprites = null;
        	markTileEdges(mapWidth, mapHeight, tileLayers, tileFlags);

        	switch (i) {
        		case 0: {
        			int[] params = (int[]) levels[1][6];
        			params[12] = 4;
	        		params[13] = 4;
	        		params[8] = 6;
	        		params[9] = 6;
	        		params[10] = 1;
	        		params[11] = 1;
	        	
        			// handleFireAction indexes this grid as [cellY][cellX]. Only 2097483 has the
        			// 0x200000 bits set.
        			levels[1][8] = new int[][] {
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
			// Any failure closes the stream and returns, leaving levels[1] null or partly filled.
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
	        	levelParams[8] = dis.readByte();
	        	levelParams[9] = dis.readByte();
	        	levelParams[10] = dis.readByte();
	        	levelParams[11] = dis.readByte();
	        	dis.readByte();
	        	levelParams[17] = dis.readByte();
	        	levelParams[18] = dis.readByte();
	        	// OR-ing lets several selected chunks combine their bit sets. The single-byte
	        	// fields keep the value from the last selected chunk.
	        	levelParams[19] |= dis.readInt();
	        	levelParams[20] |= dis.readInt();
	        	levelParams[21] |= dis.readInt();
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
							row[x_0 + xOffset] = (short) dis.readShort();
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
								layer[y + yOffset][x + xOffset] = (short) dis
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
		switch ((int) levelParams[18]) {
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
		if (levelIndex != -1) {
			// Only the changing parts are stored. Tile layers, flags and params are shared with
			// the slot by reference.
			levels[levelIndex][2] = sprites;
			levels[levelIndex][3] = new Integer(objectCount);
			levels[levelIndex][4] = actorData;
			levels[levelIndex][5] = new Integer(actorCount2);
			levels[levelIndex][7] = new int[] { player.posX, player.posY };
		}
	}

	private static void switchSlot(int xx, boolean warpSameSlot) {
		// An empty target slot is ignored and nothing changes. Passing -1 unloads the current
		// slot.
		if (xx != -1 && levels[xx] == null) {
			return;
		}
		
		if (levelIndex != -1) {
			saveCurrentState();
			sprites = null;
		}
		
		levelIndex = (byte) xx;
		
		if (levelIndex != -1) {
			
			Object[] level;
			tileLayers = (short[][][]) (level = levels[levelIndex])[0];
			tileFlags = (byte[][]) level[1];
			levelParams = (int[]) level[6];
			sprites = (GameObject[]) level[2];
			objectCount = ((Integer) level[3]).intValue();
			actorData = (short[]) level[4];
			actorCount2 = ((Integer) level[5]).intValue();
			
		    difficulty = (byte) levelParams[8];
		    gameMode = (byte) levelParams[9];
		    
		    armorStat = (byte) levelParams[17];
		    fadeStep = (byte) levelParams[18];
		    
		    // Map size comes from layer 0, columns by rows.
		    mapWidth = (short) tileLayers[0][0].length;
		    mapHeight = (short) tileLayers[0].length;
		    
		    player.setPosition(((int[]) level[7])[0], ((int[]) level[7])[1]);
		    
	    	boolean warp = warpSameSlot;
		    
			String title = GameUtil.getLevelName(levelParams[2]);
			
			if (levelParams[0] == 1 && levelParams[4] > 1) {
				// Example: params[3] of 0 and params[4] of 3 append " 1/3".
				title = new StringBuffer(title).append(' ').append(levelParams[3] + 1).append('/').append(levelParams[4]).toString();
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
		    
	        backBuffer = null;
	        entityEnd = 0;
	        attackCounter = 0;
	        int count = objectCount;
	        
	        while (--count >= 0) {
	        	GameObject obj;
	        	
	        	switch ((obj = sprites[count]).mode) {
	        		case 12:
	        		removeObject(obj);
	        		continue;
	        		
	        		default:
	        		continue;
	        	}
        	}
	        
	        activeEntity = player;
	        setShake(0, 0);
	        updateCamera(true);
	        // The entry warp runs only when the caller asks for it and the stage defines one.
	        if ((int) levelParams[22] != -1 && warp) {
	        	enterWarp((int) levelParams[22], levelParams, true);
	        }
	        
	        setScreen(0);
		}
	}

	public static void handleFireAction() {
	    int cellX = screenToTileX(player.cellX);
	    int cellY = screenToTileY(player.cellY);
	    
	    // The mask 15728640 is 0xF00000, bits 20 to 23 of a grid cell, and 2097152 is 0x200000.
	    // For example, the cell value 2097483 masks to 2097152 and plays track 3. Entry 8 of the
	    // current slot must be set and must cover the converted cell.
	    switch (((int[][]) levels[levelIndex][8])[cellY][cellX] & 15728640) {
	    	case 2097152:
	    	GameUtil.playMusic(3);
	    	return;
	    	
	    	default:
	    	GameUtil.playMusic(GameUtil.musicTrack(levelParams[19]));
	    	return;
	    }
	}

}
