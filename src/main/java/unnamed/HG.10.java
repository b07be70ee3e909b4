package unnamed;

import game.GameUtil;
import game.Unit;
import java.util.Stack;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
	public static HG instance;
	private static int activeFlags;
	public static Unit unit;
	public static int[] levelParams;
	public static short mapWidth;
	public static short mapHeight;

	// mode 0: random corridor walks, 1: backtracking maze, 2: alternating horizontal/vertical branches
	private static void generateMaze(int[][] kopyMap, int[] params, int mode, int chance, int step) {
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
					if ((kopyMap[i][j] & 0xf00) == 256) {
						rPos = -1;
					}
				}
			}
			// no corridor yet: pick a free random start cell
			if (rPos != -1) {
				// e.g. width 20, step 2: randomBelow(9) * 2 + 1 gives columns 1, 3, ..., 17. This
				// retries until it finds an empty, wall-free, unflagged cell with an open
				// direction, so it never ends if there is none.
				do {
					startX = GameUtil.randomBelow((width - 2) / step) * step + 1;
					startY = GameUtil.randomBelow((height - 2) / step) * step + 1;
				} while ((kopyMap[startY][startX] & 0xf00) != 0 || (kopyMap[startY][startX] & 0xf) != 0 || (kopyMap[startY][startX] & 0xf00000) != 0 || getOpenDirections(kopyMap, startX, startY, levelParams, 0) == 0);
				setTile(kopyMap, startX, startY, 256);
			}
			// build the maze one random walk at a time
			search: while (true) {
				if (rPos != -1) {
					carvePath(kopyMap, startX, startY, levelParams, rPos);
				}
				int found = 0;
				rPos = 0;
				for (int i = height + 1; --i > 0;) {
					int[] cells = kopyMap[i];
					for (int j = width + 1; --j > 0;) {
						if ((cells[j] & 0xf00) == 256 && getOpenDirections(kopyMap, j, i, levelParams, 0) != 0) {
							rPos = 0;
							startX = j;
							startY = i;
							found = 1;
							// each corridor cell with room is taken at once with chance 1/width;
							// otherwise the last one scanned (lowest row, then column) is carved
							// from.
							if (GameUtil.randomBelow(width) == 0) {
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
					kopyMap[i][j] |= 0x10f;
				}
			}
			// the ring is never given 0x10f, so only inner cells start with all four walls.
			for (int j = width + 1; --j > 0;) {
				kopyMap[0][j] |= 4;
				kopyMap[height + 1][j] |= 1;
			}
			for (int i = height + 1; --i > 0;) {
				kopyMap[i][0] |= 2;
				kopyMap[i][width + 1] |= 8;
			}
			int remaining = width * height - 1;
			Stack stack = new Stack();
			int px = GameUtil.randomBelow(width) + 1;
			int py = GameUtil.randomBelow(height) + 1;
			// 5 is no direction bit, so the first move after a start or pop always draws a random
			// heading.
			int heading = 5;
			while (remaining > 0) {
				// neighbours that still have all four walls are unvisited
				int options = 0;
				for (int dir = 4; --dir >= 0;) {
					int nx = px + directionDeltaX(dir);
					if (GameUtil.bitCount(kopyMap[py + directionDeltaY(dir)][nx] & 0xf) == 4) {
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
				if (!GameUtil.hasBit(options, heading) || GameUtil.randomBelow(100) < chance) {
					heading = GameUtil.randomBit(options);
				}
				int nx = px + directionDeltaX(heading);
				int ny = py + directionDeltaY(heading);
				kopyMap[py][px] &= ~(1 << heading);
				// (heading + 2) & 3 is the opposite side, so both cells lose the shared wall.
				kopyMap[ny][nx] &= ~(1 << (heading + 2 & 3));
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
				setTile(kopyMap, px, i, 256);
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
					for (left = px; (kopyMap[py][left] & 8) == 0; left--) {}
					int right;
					for (right = px; (kopyMap[py][right] & 2) == 0; right++) {}
					int candidates = 0;
					int bothSides = 0;
					for (; left <= right; left++) {
						int open = getOpenDirections(kopyMap, left, py, levelParams, 0) & 5;
						if ((kopyMap[py][left] & 0xf00) == 256 && open != 0) {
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
							if ((getOpenDirections(kopyMap, px, ny, levelParams, 0) & 1) == 0 || ++length > 2 && GameUtil.randomBelow(100) < chance) {
								break;
							}
							setTile(kopyMap, px, ny, 256);
							extended = 1;
						}
						int length2 = 0;
						int ny2 = py;
						while (true) {
							ny2++;
							if ((getOpenDirections(kopyMap, px, ny2, levelParams, 0) & 4) == 0 || ++length2 > 2 && GameUtil.randomBelow(100) < chance) {
								break;
							}
							setTile(kopyMap, px, ny2, 256);
							extended = 1;
						}
					}
					break;
				}
				case 1: {
					int upper;
					for (upper = py; (kopyMap[upper][px] & 1) == 0; upper--) {}
					int lower;
					for (lower = py; (kopyMap[lower][px] & 4) == 0; lower++) {}
					int candidates = 0;
					int bothSides = 0;
					for (; upper <= lower; upper++) {
						int open = getOpenDirections(kopyMap, px, upper, levelParams, 0) & 0xa;
						if ((kopyMap[upper][px] & 0xf00) == 256 && open != 0) {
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
							if ((getOpenDirections(kopyMap, nx, py, levelParams, 0) & 8) == 0 || ++length > 2 && GameUtil.randomBelow(100) < chance) {
								break;
							}
							setTile(kopyMap, nx, py, 256);
							extended = 1;
						}
						int length2 = 0;
						int nx2 = px;
						while (true) {
							nx2++;
							if ((getOpenDirections(kopyMap, nx2, py, levelParams, 0) & 2) == 0 || ++length2 > 2 && GameUtil.randomBelow(100) < chance) {
								break;
							}
							setTile(kopyMap, nx2, py, 256);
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

	private static void carvePath(int[][] kopyMap, int startX, int startY, int[] levelParams, int stageIdx) {
		int joined = 0;
		int blocks = levelParams[14];
		int turnChance = levelParams[15];
		int px = startX;
		int py = startY;
		if (stageIdx == 2) {
			// already next to a corridor: just connect
			if ((kopyMap[startY + 1][startX] & 0xf00) == 256 || (kopyMap[startY][startX + 1] & 0xf00) == 256 || (kopyMap[startY - 1][startX] & 0xf00) == 256 || (kopyMap[startY][startX - 1] & 0xf00) == 256) {
				setTile(kopyMap, startX, startY, 256);
				return;
			}
			// marked as trail (512) without setTile, so its walls stay as they are.
			kopyMap[startY][startX] &= ~0xfff00;
			kopyMap[startY][startX] |= 0x200;
		}
		do {
			int lastHeading = 5;
			int hx = px;
			int hy = py;
			int openDirs;
			walk: while ((openDirs = getOpenDirections(kopyMap, hx, hy, levelParams, stageIdx)) != 0) {
				if ((openDirs & 1 << lastHeading) == 0 || turnChance > 0 && GameUtil.randomBelow(100) < turnChance) {
					// each open direction is taken on a coin flip, highest index first, so higher
					// indices are favoured.
					for (int i = 4; --i >= 0;) {
						if ((openDirs & 1 << i) != 0) {
							lastHeading = i;
							if (GameUtil.randomBelow(2) == 0) {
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
					setTile(kopyMap, hx, hy, stageIdx == 2 ? 512 : 256);
				} while (stageIdx == 0 || (kopyMap[hy + 1][hx] & 0xf00) != 256 && (kopyMap[hy][hx + 1] & 0xf00) != 256
						&& (kopyMap[hy - 1][hx] & 0xf00) != 256 && (kopyMap[hy][hx - 1] & 0xf00) != 256);
				// the trail reached a corridor: turn the whole trail into corridor
				for (int i3 = kopyMap.length; --i3 >= 0;) {
					int[] cells = kopyMap[i3];
					for (int i2 = cells.length; --i2 >= 0;) {
						if ((cells[i2] & 0xf00) == 512) {
							cells[i2] &= ~0xfff00;
							cells[i2] |= 0x100;
						}
					}
				}
				setTile(kopyMap, hx, hy, 256);
				joined = 1;
				break;
			}
			// a failed stage 2 walk leaves its cells typed 512.
			if (joined == 0 && stageIdx == 2 && getOpenDirections(kopyMap, px, py, levelParams, stageIdx) == 0) {
				// continue from another trail cell that still has room
				rows: for (int i = levelParams[13] + 1; --i > 0;) {
					int[] cells = kopyMap[i];
					int i2 = levelParams[12] + 1;
					do {
						if (--i2 <= 0) {
							continue rows;
						}
					} while ((cells[i2] & 0xf00) != 512 || getOpenDirections(kopyMap, i2, i, levelParams, stageIdx) == 0);
					px = i2;
					py = i;
					break;
				}
			}
		} while (stageIdx == 2 && joined == 0 && getOpenDirections(kopyMap, px, py, levelParams, stageIdx) != 0);
		if (stageIdx == 2 && joined == 0) {
			return;
		}
	}

	/**
	 * returns how many sides were given a door bit (16 << dir).
	 */
	private static int setTile(int[][] kopyMap, int px, int py, int type) {
		int ret = 0;
		// an out-of-range neighbour throws and stops the update part way, silently.
		try {
			int mfs = kopyMap[py][px] & 0xf00;
			int n1d = (kopyMap[py][px] & 0xf0) >> 4;
			// doors open when 768 replaces a non-empty cell or a corridor replaces a 1024 cell.
			int opensToCorridor = (type & 0xf00) == 768 && mfs != 0 || (type & 0xf00) == 256 && mfs == 1024 ? 1 : 0;
			// clears the type bits 0xfff00 and the 0x10000000 mark, keeping walls, doors and
			// 0xf00000.
			kopyMap[py][px] &= 0xff000ff;
			kopyMap[py][px] |= type;
			for (int i2 = 4; --i2 >= 0;) {
				int xx2 = px + directionDeltaX(i2);
				int yy2 = py + directionDeltaY(i2);
				int floorBordering = kopyMap[yy2][xx2] & 0xfff00;
				int oppositeDir = (i2 + 2) % 4;
				// a corridor absorbs neighbouring 1024 cells.
				if (floorBordering == 1024 && type == 256) {
					floorBordering = 256;
					kopyMap[yy2][xx2] &= ~0xfff00;
					kopyMap[yy2][xx2] |= 0x100;
				}
				if (type == floorBordering) {
					kopyMap[yy2][xx2] &= ~(1 << oppositeDir);
					kopyMap[yy2][xx2] &= ~(16 << oppositeDir);
					kopyMap[py][px] &= ~(1 << i2);
					kopyMap[py][px] &= ~(16 << i2);
					continue;
				}
				if (opensToCorridor != 0 && floorBordering == 256 && (kopyMap[py][px] & 1 << i2) == 0 || (n1d & 1 << i2) != 0) {
					kopyMap[yy2][xx2] &= ~(1 << oppositeDir);
					kopyMap[yy2][xx2] |= 16 << oppositeDir;
					kopyMap[py][px] &= ~(1 << i2);
					kopyMap[py][px] |= 16 << i2;
					ret++;
					continue;
				}
				kopyMap[yy2][xx2] |= 1 << oppositeDir;
				kopyMap[py][px] |= 1 << i2;
			}
		} catch (Throwable e) {
		}
		return ret;
	}

	private static int getOpenDirections(int[][] kopyMap, int px, int py, int[] levelParams, int stageIdx) {
		try {
			// maxx/maxy are the last usable indices; cells outside 1..max block a direction.
			int maxx = mapWidth / levelParams[8] - 1;
			int maxy = mapHeight / levelParams[9] - 1;
			int floors = 0;
			Outer: for (int i = 4; --i >= 0;) {
				int xx2 = px;
				int yy2 = py;
				// each direction is tested levelParams[14] cells ahead; with 0 or less, all four
				// count as open.
				for (int j = levelParams[14]; --j >= 0;) {
					xx2 += directionDeltaX(i);
					yy2 += directionDeltaY(i);
					if (xx2 <= 0 || xx2 > maxx || yy2 <= 0 || yy2 > maxy) {
						continue Outer;
					}
					switch (kopyMap[yy2][xx2] & 0xf00000) {
					// a flagged cell may be crossed only if both cells beside it are flagged too.
					case 1048576: {
						int left = (i + 1) % 4;
						int right = (i + 3) % 4;
						if ((kopyMap[yy2 + directionDeltaY(left)][xx2 + directionDeltaX(left)] & 0xf00000) == 1048576
								&& (kopyMap[yy2 + directionDeltaY(right)][xx2 + directionDeltaX(right)] & 0xf00000) == 1048576) {
							break;
						}
						continue Outer;
					}
					default:
						break;
					}
					switch (kopyMap[yy2][xx2] & 0xf00) {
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
							switch (kopyMap[yy2 + directionDeltaY(side)][xx2 + directionDeltaX(side)] & 0xf00) {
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

	private static void markDeadEnds(int[][] kopyMap, int[] levelParams, int iterations) {
		int width = levelParams[12];
		int height = levelParams[13];
		// marking before clearing means cells cleared in this round cannot make new dead ends
		// counted in the same round, so each iteration trims one layer.
		while (--iterations >= 0) {
			// flag cells with at least three walls
			for (int i2 = height + 1; --i2 > 0;) {
				int[] cells = kopyMap[i2];
				for (int j = width + 1; --j > 0;) {
					if ((cells[j] & 0xf00) != 0 && (cells[j] & 0xf0) == 0 && GameUtil.bitCount(cells[j] & 0xf) >= 3) {
						cells[j] |= 0x10000000;
					}
				}
			}
			// then clear the flagged cells
			for (int i2 = height + 1; --i2 > 0;) {
				int[] cells = kopyMap[i2];
				for (int j = width + 1; --j > 0;) {
					if ((cells[j] & 0x10000000) != 0) {
						cells[j] &= 0xefffffff;
						setTile(kopyMap, j, i2, 0);
					}
				}
			}
		}
	}

}
