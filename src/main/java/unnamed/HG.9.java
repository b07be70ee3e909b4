package unnamed;

import game.GameObject;
import game.GameUtil;
import game.Unit;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
    public static HG instance;
    public static int screenState;
    private static Canvas canvas;
    private static boolean running;
    private static boolean loaded;
    private static int currentLevel;
    private static int cameraX;
    private static Image splashImage;
    private static int frameCount;
    private static byte phase;
    private static int focusIndex;
    private static byte cursorY;
    private static int[] levelIndexes;
    private static int activeFlags;
    public static short[][] tileMap;
    public static byte[][] tileData;
    public static Unit player;
    private static int objectCount;
    private static GameObject[] sprites;
    private static int actorCount;
    private static short[] actorData;
    private static int actorCount2;
    private static int cycleCounter;
    public static Object[][] levels;
    private static short[][][] tileLayers;
    public static byte[][] tileFlags;
    /**
     * Slot meanings as set in loadLevel: 1 level index, 3 area, 5 seed, 12 and 13 column and row
     * counts, 22 the area override or -1. Slots 8 to 11 are read only after readLayout, so they
     * must be filled there.
     */
    public static int[] levelParams;
    public static short mapWidth;
    public static short mapHeight;
    public static Image mapImage;

    /**
     * Builds a level grid from the header in "/dd", room blobs in "/dr", tiles in "/dp0".."/dp2"
     * and decorations in "/dpd", then stores the result in levels[1]. Any Throwable ends the
     * method silently. levels[1] is cleared before the rebuild and set only at the very end, so it
     * stays null if loading fails after that point.
     */
    private static void loadLevel(int levelIndex, int areaIndex, int seed) {
        switchSlot(-1, true);
        System.gc();
        Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
        try {
            // A seed of -1 asks for a fresh random seed. The seed actually used is kept in
            // levelParams[5].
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
            (levelParams = new int[25])[2] = stream.readInt();
            levelParams[0] = 1;
            levelParams[1] = levelIndex;
            levelParams[3] = areaIndex;
            levelParams[5] = seed;
            levelParams[22] = -1;
            byte gridStyle = stream.readByte();
            // This needs player and its stats before any loading starts.
            int levelBase = levelIndexes[player.stats[7]];
            levelParams[6] = stream.readByte() + levelBase;
            levelParams[7] = stream.readByte();
            levelParams[4] = stream.readByte();
            // The first byte is the minimum and the second the maximum, capped at 99. The grid
            // gets cols + 2 by rows + 2 cells, which leaves a one-cell border ring.
            int cols = levelParams[12] = GameUtil.randomRange(stream.readByte(), Math.min(stream.readByte(), 99));
            int rows = levelParams[13] = GameUtil.randomRange(stream.readByte(), Math.min(stream.readByte(), 99));
            byte param14 = (byte) (levelParams[14] = stream.readByte());
            byte param15 = (byte) (levelParams[15] = stream.readByte());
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
                    levelParams[22] = overrideValue;
                }
            }
            // This skips the levels after this one to reach the shared data that follows all level
            // records.
            for (int n = levelIndex + 1; n < levelCount; n++) {
                stream.skip(stream.readShort());
            }
            readLayout(stream, variantMask);
            int tileWidth = levelParams[8];
            int tileHeight = levelParams[9];
            int marginX = levelParams[10];
            int marginY = levelParams[11];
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
                    blobStream.read(blobs[n], 0, size);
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
            levels[1] = null;
            releaseLevel();
            sprites = null;
            actorData = null;
            actorCount2 = 0;
            tileLayers = null;
            tileFlags = null;
            mapImage = null;
            System.gc();
            Unit.beginLoad();
            int[][] grid;
            buildGrid(grid = new int[rows + 2][cols + 2], levelParams, gridStyle, param15, param14);
            setProgress(10);
            shapeGrid(grid, levelParams, shapeStyle);
            setProgress(15);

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
                    roomW = (blobWidth(blob) - (blobMargins[blobIndex] >>> 4 & 0xf)
                            - (blobMargins[blobIndex] >>> 12 & 0xf) + marginX) / tileWidth;
                    roomH = (blobHeight(blob) - (blobMargins[blobIndex] & 0xf)
                            - (blobMargins[blobIndex] >>> 8 & 0xf) + marginY) / tileWidth;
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
                            int candW = (blobWidth(candidateBlob) - (blobMargins[candidate] >>> 4 & 0xf)
                                    - (blobMargins[candidate] >>> 12 & 0xf) + marginX) / tileWidth;
                            int candH = (blobHeight(candidateBlob) - (blobMargins[candidate] & 0xf)
                                    - (blobMargins[candidate] >>> 8 & 0xf) + marginY) / tileWidth;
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
                    roomW = GameUtil.randomRange(minRoomW, maxRoomW);
                    roomH = GameUtil.randomRange(minRoomH, maxRoomH);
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
                            int neighborFloor = (grid[y + cellY + deltaY(dir)][x + cellX + deltaX(dir)] & 0xf00) == 256 ? 1 : 0;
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
                            // The door count starts from what claimCell returns.
                            doors += claimCell(grid, bestX + dx, bestY + dy, roomMark);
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
                                int nextX = gridX + deltaX(dir);
                                int nextY = gridY + deltaY(dir);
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
            setProgress(20);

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
                                int nextX = gridX + deltaX(dir);
                                int nextY = gridY + deltaY(dir);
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
                assignRegions(grid, levelParams, regionValues, regionIds, regionMode, regionLimit, regionCount,
                        fixedRoomCount, firstX, firstY, secondX, secondY);
            }
            prepareLayers();
            tileLayers = new short[2][mapHeight][mapWidth];
            tileFlags = new byte[mapHeight][mapWidth];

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
                        tileStream.read(tileBlobs[entry], 0, size);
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
                        placeTile(tileBlobs, tileKinds, tx * tileWidth, ty * tileHeight, tileWidth, tileHeight, shape,
                                levelParams, layer == 0 ? 0 : 2);
                    }
                }
                // This runs after placeTile so the border ring always ends as 12.
                int edgeX = mapWidth;
                while (--edgeX >= 0) {
                    tileFlags[0][edgeX] = 12;
                    tileFlags[mapHeight - 1][edgeX] = 12;
                }
                int edgeY = mapHeight;
                while (--edgeY >= 0) {
                    tileFlags[edgeY][0] = 12;
                    tileFlags[edgeY][mapWidth - 1] = 12;
                }
            }
            setProgress(30);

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
                                roomHandles[slot] = placeBlob(blobs[blobIndex],
                                        roomX * tileWidth - tileWidth / 2 + marginX / 2 - (blobMargins[blobIndex] >>> 12 & 0xf),
                                        roomY * tileHeight - tileHeight / 2 + marginY / 2 - (blobMargins[blobIndex] & 0xf),
                                        levelParams, placeArgs, 1);
                            }
                        }
                    }
                }
            }
            setProgress(33);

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
                    decorStream.read(decors[n], 0, size);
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
                            decorArgs[0] = decorIndex;
                            decorArgs[2] = region;
                            placeBlob(decor, gx * tileWidth - blobWidth(decor) / 2 + offsetX + decorOffsetX[decorIndex],
                                    gy * tileHeight - blobHeight(decor) / 2 + offsetY + decorOffsetY[decorIndex],
                                    levelParams, decorArgs, 2);
                        }
                    }
                }
            }
            int objectIndex = objectCount;
            while (--objectIndex >= 0) {
                GameObject object;
                if ((object = sprites[objectIndex]).type == 9) {
                    int tileW = levelParams[8];
                    int tileH = levelParams[9];
                    // The cell 3 pixels ahead of the object, rounded to the nearest cell. Example:
                    // x 40, step +3, tile 16 gives (43 + 8) / 16 = 3. Both that cell and the one
                    // behind it get opening bits.
                    int cellX = (object.x + deltaX(object.direction) * 3 + tileW / 2) / tileW;
                    int cellY = (object.y + deltaY(object.direction) * 3 + tileH / 2) / tileH;
                    int back = (object.direction + 2) % 4;
                    grid[cellY][cellX] |= 16 << back;
                    grid[cellY + deltaY(back)][cellX + deltaX(back)] |= 16 << object.direction;
                }
            }
            addObject((GameObject) player);
            player.setState((byte) 2);
            addObject(new GameObject((byte) 1, 255, 255));
            updateObjects();
            Unit.endLoad();
            System.gc();
            Runtime.getRuntime().totalMemory();
            Runtime.getRuntime().freeMemory();
            // The class bits 20-23 of the kind-1 and kind-2 rooms' top-left cells are replaced
            // with 0x200000.
            grid[firstY][firstX] &= ~0xf00000;
            grid[firstY][firstX] |= 0x200000;
            grid[secondY][secondX] &= ~0xf00000;
            grid[secondY][secondX] |= 0x200000;
            buildMap(mapWidth, mapHeight, tileLayers, tileFlags);

            // keep the generated level
            Object[][] table = levels;
            // Slots: 0 layers, 1 flags, 2 sprites, 3 object count, 4 actor data, 5 actor count, 6
            // params, 7 spawn point, 8 grid, 9 records.
            Object[] levelData = new Object[10];
            table[1] = levelData;
            Object[] data = levelData;
            levelData[0] = tileLayers;
            data[1] = tileFlags;
            data[6] = levelParams;
            data[9] = records;
            data[2] = sprites;
            data[3] = new Integer(objectCount);
            data[4] = actorData;
            data[5] = new Integer(actorCount2);
            data[7] = new int[]{player.spawnX, player.spawnY};
            data[8] = grid;
            // After this the sprites are reachable only through levels[1].
            sprites = null;
            return;
        } catch (Throwable ignored) {
            return;
        }
    }
}
