package unnamed;

import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Unit;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG
extends MIDlet
implements Runnable
{
	public static HG instance;
	public static int screenState;
	private static Canvas canvas;
	private static LoadThread assets;
	private static boolean running;
	private static boolean loaded;
	private static int currentMode;
	private static Image splashImage;
	private static int selectedIndex;
	private static byte menuMode;
	private static int scrollOffset;
	private static int keyState;
	private static byte subState;
	private static int timer;
	private static byte[] saveData;
	private long startTime = System.currentTimeMillis();
	private static int[][] tileTable;
	private static int keyCode;
	public static byte[][] levelData;
	public static Unit player;
	private static int objectCount;
	private static GameObject[] objectIndex;
	private static int selection;
	private static String[] labels;
	public static Object[][] levelTable;
	public static byte levelIndex;
	public static byte[][] tileFlags;
	public static int[] currentLevel;
	public static short mapWidth;
	public static short mapHeight;
	public static Image mapBuffer;
	private static byte armorStat;
	private static int actionCount;
	
	private static int getPanelHeight (int id, int buttonId)
	{
		switch (id)
		{
		case 2:
			if (buttonId == 1)
			{
				layoutText(GameUtil.getText(65551), 0, 2);
				// Two per label line plus 10, so 3 lines give 16. labels must be non-null after
				// layoutText.
				return (labels.length << 1) + 10;
			}
		// Case 2 with another buttonId falls through here and on to case 6, so it returns 0. Case
		// 0 likewise falls through to default.
		case 3:
			if (buttonId == 1)
			{
				layoutText(GameUtil.getText(65549), 0, 2);
				return (labels.length << 1) + 10;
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
				int size = GameUtil.lookupMetric(189, 0);
				int stackHeight = actionCount * (size + 5) + size / 2 + 5;
				int ringWidth = 0;
				// Finds the smallest n whose triangular sum 1+2+…+n reaches stackHeight. For
				// example, actionCount 2 and size 10 give stackHeight 40, the loop stops at 9 (sum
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
		// Only ids 2 and 3 clear labels, which are the ids that lay out text in getPanelHeight.
		case 3:
		case 2:
			labels = null;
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
		
		GameUtil.clearScreen(gc, 0xffffff);

		String caption = GameUtil.getText(currentLevel[2]);
		
		if (currentLevel[0] == 1 && currentLevel[4] > 1)
		{
			caption = new StringBuffer(caption).append(' ').append(currentLevel[3] + 1).append('/').append(currentLevel[4]).toString();
		}

		final String[] LABEL_STRINGS = GameUtil.wrapText(caption, GameUtil.getFont(0), GameUtil.screenWidth - PADDING * 2);
		
		int vstep = 2;
		
		for (int n = 0; n < LABEL_STRINGS.length; ++n)
		{
			vstep += GameUtil.getFontHeight(0);
			GameUtil.drawString(gc, GameUtil.screenWidth / 2, n * GameUtil.getFontHeight(0), LABEL_STRINGS[n], 0, Graphics.TOP | Graphics.HCENTER, 0, GameUtil.getColor(16), 0);
		}
		
		final String[] HINT_STRINGS = GameUtil.wrapText(new StringBuffer().append(GameUtil.getText(48)).append("\n").append(GameUtil.getText(49)).append(" ").append(GameUtil.getText(getMastersString())).toString(), GameUtil.getFont(0), GameUtil.screenWidth - PADDING * 2);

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
		
		final int[][] FOG = (int[][]) levelTable[levelIndex][8];
		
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
		if (mapBuffer == null)
		{
			int[] mapRGBData = new int[width * height];

			final int COLUMN_COUNT = currentLevel[12];
			final int ROW_COUNT = currentLevel[13];
			final int PATCH_WIDTH = currentLevel[8];
			final int PATCH_HEIGHT = currentLevel[9];
			final int ROW_SHIFT = currentLevel[10];
			final int COLUMN_SHIFT = currentLevel[11];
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
										final int COLOR = GameUtil.blend(isWallAt(xx, yy) ? COLOR_FILL : COLOR_EMPTY, 0xffffff, offset, BORDER_LEVEL) | 0xff000000;
										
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

			n = objectCount;
			
			while (--n >= 0)
			{
				GameObject gameObject = objectIndex[n];
				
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
						int keyId = gameObject.countdown;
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
			
			mapBuffer = Image.createRGBImage(mapRGBData, width, height, true);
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
		
		gc.drawImage(mapBuffer, mapx, mapy, Graphics.TOP | Graphics.LEFT);
		
		int n = objectCount - 1;
		
		while (--n >= 0)
		{
			GameObject obj = objectIndex[n];
			int x = obj.cellX;
			int y = obj.cellY;
			
			// Only mode 16 objects on tiles flagged 0x10 get a marker, and only when they lie
			// inside the map.
			if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0 && (tileFlags[y][x] & 0x10) != 0)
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

					GameUtil.drawSprite(gc, mapx + x, mapy + y, obj.storedParam, obj.countdown);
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
			
			GameUtil.drawSprite(gc, x, y, 191, 0, 3);
		}
	}

	private static void paintLoadingScreen (Graphics gc, int table, int w)
	{
		final int TOP_COLOR = 16777215;
		final int BAR_HEIGHT = 5;
		final int BAR_WIDTH = (GameUtil.screenWidth << 1) / 3;
		final int BAR_X = (GameUtil.screenWidth - BAR_WIDTH) / 2;
		final int BAR_Y = (GameUtil.screenHeight << 1) / 3 - 5;
		// w is a percentage. On a 240-wide screen BAR_WIDTH is 160, and w 50 fills 80.
		final int BAR_FILL = BAR_WIDTH * w / 100;

		switch (table)
		{
			case 0:
			{
				final Image BG = splashImage;
				GameUtil.clearScreen(gc, TOP_COLOR);
				gc.drawImage(BG, (GameUtil.screenWidth - BG.getWidth()) / 2, (GameUtil.screenHeight - BG.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				gc.setColor(GameUtil.getBarColor(w));
				gc.drawRect(BAR_X - 2, BAR_Y - 2, BAR_WIDTH + 3, 8);
				gc.fillRect(BAR_X, BAR_Y, BAR_FILL, BAR_HEIGHT);
				final String status_text;

				if ((status_text = GameUtil.getText(33)) != null)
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
				GameUtil.clearScreen(gc, TOP_COLOR);
				gc.setColor(0);
				gc.drawRect(BAR_X - 2, BAR_Y - 2, BAR_WIDTH + 3, 8);
				
				// Fills of 3 pixels or less are skipped.
				if (BAR_FILL > 3)
				{
					gc.setColor(0);
					gc.fillRect(BAR_X, BAR_Y, BAR_FILL, BAR_HEIGHT);
				}
				
				GameUtil.drawString(gc, GameUtil.screenWidth / 2, LABEL_Y, GameUtil.getText(33), 0, Graphics.TOP | Graphics.HCENTER, 0, 0, 0);
				return;
			}
			default:
			{
				final int LABEL_LIVE_COLOR = 12059138;
				final int BAR_LIVE_COLOR = 10485760;
				final int BAR_LIVE_2_COLOR = 16711680;
				final int THROBBER_WIDTH = 38;
				final int STEP_COUNT = 57;
				final int IMAGE_WIDTH = GameUtil.getImageWidth(223);
				final int IMAGE_HEIGHT = GameUtil.getImageHeight(223);
				final int IMAGE_X = (GameUtil.screenWidth - IMAGE_WIDTH) / 2;
				final int IMAGE_Y = (GameUtil.screenHeight - IMAGE_HEIGHT - 5 + 12 - GameUtil.getFontHeight(0)) / 2;
				final int PROGRESS_Y = IMAGE_Y + IMAGE_HEIGHT + 5 - 12;
				final int LABEL_Y = PROGRESS_Y + BAR_HEIGHT + 5;
				final int THROBBER_X = IMAGE_X + 32 + 19;
				final int THROBBER_Y = IMAGE_Y + 39 + 19;
				
				GameUtil.clearScreen(gc, TOP_COLOR);
				GameUtil.drawImage(gc, IMAGE_X, IMAGE_Y, 223);
				// Seeded with table, so every frame scatters the same columns and the pattern does
				// not flicker.
				Random random = new Random(table);
	
				for (int n = 0; n < STEP_COUNT; ++n)
				{
					int index = (random.nextInt() & Integer.MAX_VALUE) % THROBBER_WIDTH;

					final int POINT_X = THROBBER_X - 19 + index;

					// At w 100 this is 19*n/57, rising to 18 at n 56. Lines appear from 6, so
					// CHECK_LENGTH tops out at (18-6)/3 = 4 per segment.
					int n_steps_drawm = w * THROBBER_WIDTH / 2 / 100 * n / STEP_COUNT;
					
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
				
				GameUtil.drawString(gc, GameUtil.screenWidth / 2, LABEL_Y, GameUtil.getText(33), 0, Graphics.TOP | Graphics.HCENTER, 0, BAR_LIVE_2_COLOR, 0);
				break;
			}
		}
	}
	
}
