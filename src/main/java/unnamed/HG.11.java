package unnamed;

import game.Actor;
import game.GameObject;
import game.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
    public static HG midlet;
    private static boolean active;
    private static int tick;
    private static byte mode;
    private static int timer;
    private static byte subMode;
    private static byte nextMode;
    private static byte[] buffer;
    private long lastTime = System.currentTimeMillis();
    private static int[] values;
    private static int frame;
    private static short[][] table;
    private static int objectCount;
    private static GameObject[] sprites;
    private static Actor[] actors;
    private static int state;
    public static Object[][] instance;
    public static byte frameCount;
    private static short[][][] mapLayers;
    public static byte[][] speed;
    public static int[] stageInfo;
    public static short mapWidth;
    public static short mapHeight;
    public static byte cellWidth;
    public static byte cellHeight;
    public static Image FONT_HEIGHT;
    private static byte phase;
    private static int left;
    private static int top;
    private static int[] params;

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
                allRegions |= 1 << region;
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
                    readLayers(stream, mapLayers, speed, width, height, layerCount, startX, startY);
                    break;
                case 1:
                    {
                        // Merge over the existing tiles
                        short[][][] layers = new short[layerCount - 1][][];
                        byte[][] flags = new byte[height][width];
                        readLayers(stream, layers, flags, width, height, layerCount, 0, 0);
                        while (--height >= 0) {
                            int tx = width;
                            while (--tx >= 0) {
                                int gridX = startX + tx;
                                int gridY = startY + height;
                                // A chunk cell is non-empty when layer 0 or 1 holds a tile or its
                                // low four flag bits are set. Records in its 24x24 pixel square
                                // and objects on that tile are then removed.
                                if (layers[0][height][tx] != -1 || layers[1][height][tx] != -1
                                        || (flags[height][tx] & 0xf) > 0) {
                                    removeRecords(gridX * 24, gridY * 24, gridX * 24 + 24, gridY * 24 + 24);
                                    int index = objectCount;
                                    while (--index >= 0) {
                                        GameObject object;
                                        if ((object = sprites[index]).tileX == gridX && object.tileY == gridY) {
                                            removeObject(object);
                                        }
                                    }
                                }
                                int layer = layers.length;
                                while (--layer >= 0) {
                                    // -1 and -3 keep the map tile. -2 clears it to -1 and zeroes
                                    // the flags, so the merge below then takes the chunk's flags
                                    // alone.
                                    switch (layers[layer][height][tx]) {
                                        case -3:
                                        case -1:
                                            continue;
                                        case -2:
                                            mapLayers[layer][gridY][gridX] = -1;
                                            speed[gridY][gridX] = 0;
                                            continue;
                                        default:
                                            mapLayers[layer][gridY][gridX] = layers[layer][height][tx];
                                            continue;
                                    }
                                }
                                byte oldFlags = speed[gridY][gridX];
                                byte newFlags = flags[height][tx];
                                // The low three bits take the larger value and all other bits are
                                // ORed: old 0x15 and new 0x23 give 0x10 | 0x20 | 5 = 0x35.
                                int max = Math.max(oldFlags & 7, newFlags & 7);
                                speed[gridY][gridX] = (byte) (oldFlags & ~7 | newFlags & ~7 | max);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        // Overwrite the existing tiles
                        short[][][] layers = new short[layerCount - 1][][];
                        byte[][] flags = new byte[height][width];
                        readLayers(stream, layers, flags, width, height, layerCount, 0, 0);
                        while (--height >= 0) {
                            int tx = width;
                            while (--tx >= 0) {
                                // Empty chunk cells are skipped. Any other cell is replaced
                                // outright: only -3 keeps a layer, and -1 is written as is.
                                if (layers[0][height][tx] == -1 && layers[1][height][tx] == -1
                                        && (flags[height][tx] & 0xf) <= 0) {
                                    continue;
                                }
                                int gridX = startX + tx;
                                int gridY = startY + height;
                                removeRecords(gridX * 24, gridY * 24, gridX * 24 + 24, gridY * 24 + 24);
                                int layer = layers.length;
                                while (--layer >= 0) {
                                    switch (layers[layer][height][tx]) {
                                        case -3:
                                            break;
                                        case -2:
                                            mapLayers[layer][gridY][gridX] = -1;
                                            break;
                                        default:
                                            mapLayers[layer][gridY][gridX] = layers[layer][height][tx];
                                            break;
                                    }
                                    // Flags are overwritten here, not merged as in mode 1.
                                    speed[gridY][gridX] = flags[height][tx];
                                }
                                int index = objectCount;
                                while (--index >= 0) {
                                    GameObject object;
                                    if ((object = sprites[index]).tileX == gridX && object.tileY == gridY) {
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
            result = readObjects(stream, startX, startY, puzzleIndexes, exitIndexes, null);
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
                int chunkW = chunkWidth(chunks[index]);
                // A chunk matches only with exactly this width, height and type, the type compared
                // as an unsigned byte.
                if (chunkHeight(chunks[index]) != height || chunkW != width || (chunkTypes[index] & 0xff) != type) {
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
        int[][] cells = (int[][]) instance[frameCount][8];
        int stageCols = ((int[]) instance[frameCount][6])[10];
        int stageRows = ((int[]) instance[frameCount][6])[11];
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
                    // FONT_HEIGHT is set to null only when a cell goes from unseen to seen.
                    if ((cells[y][x] & 0x40000000) == 0) {
                        FONT_HEIGHT = null;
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
                            // Only an unseen side cell triggers onRoomRevealed (type 256) and
                            // clears FONT_HEIGHT.
                            if ((sideCell & 0x40000000) == 0) {
                                if ((sideCell & 0xf00) == 256) {
                                    onRoomRevealed(sx, sy);
                                }
                                FONT_HEIGHT = null;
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
                        // Cell cy starts at row cy * cellHeight - cellHeight / 2 + 1. With
                        // cellHeight 4 and cy 2 that is rows 7..10.
                        int tileTop = cy * HG.cellHeight - HG.cellHeight / 2 + 1;
                        int tileLeft = cx * HG.cellWidth - HG.cellWidth / 2;
                        int cols = HG.cellWidth;
                        int rows = HG.cellHeight;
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
                            row = speed[ty];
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
            int y = speed.length;
            while (--y >= 0) {
                byte[] row;
                int x = (row = speed[y]).length;
                while (--x >= 0) {
                    row[x] |= 0x50;
                }
            }
        }
        Actor.updateVisibility();
    }

    private static void markReachable(int[][] cells, int x, int y) {
        int width = stageInfo[12];
        int height = stageInfo[13];
        int[] row = cells[y];
        int cell = row[x] | 0x20000000;
        row[x] = cell;
        int flags = cell;
        // Type-256 cells fire onRoomRevealed once, and bit 31 records that it fired.
        if ((cell & 0xf00) == 256 && (flags & 0x80000000) == 0) {
            cells[y][x] |= 0x80000000;
            onRoomRevealed(x, y);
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
     * FONT_HEIGHT is cleared if any tile lacked 0x10.
     */
    private static void clearDirtyFlags() {
        int[][] cells;
        if ((cells = (int[][]) instance[frameCount][8]) != null) {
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
            byte[] row = speed[y];
            int x = HG.mapWidth;
            while (--x >= 0) {
                if ((row[x] & 0x10) == 0) {
                    FONT_HEIGHT = null;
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
        return (worldX >> 4) - left + GameUtil.screenWidth / 2;
    }

    public static int toScreenY(int worldY) {
        return (worldY >> 4) - top + GameUtil.screenHeight / 2;
    }

    /**
     * Takes 1/16-pixel units and 24-pixel tiles: 1152 becomes 72 pixels, which is tile 3.
     */
    public static int pixelToTileX(int worldX) {
        return (worldX >> 4) / 24;
    }

    public static int pixelToTileY(int worldY) {
        return (worldY >> 4) / 24;
    }

    /**
     * The result is in 1/16-pixel units: tile 3 becomes 72 pixels, which is 1152.
     */
    public static int tileToPixelX(int tileX) {
        return tileX * 24 << 4;
    }

    public static int tileToPixelY(int tileY) {
        return tileY * 24 << 4;
    }

    public static int toSubpixelX(int pixelX) {
        return pixelX << 4;
    }

    public static int toSubpixelY(int subY) {
        return subY << 4;
    }

    /**
     * Division truncates toward zero. With cellWidth 8, screenX 0..11 give 1 and 12..19 give 2.
     */
    public static int screenToTileX(int screenX) {
        return (screenX - cellWidth / 2) / cellWidth + 1;
    }

    public static int screenToTileY(int screenY) {
        return (screenY - cellHeight / 2) / cellHeight + 1;
    }

    /**
     * Check if there is a wall on the tile cell.
     * @param cellX the tile column to check
     * @param cellY the tile row to check
     * @return true if a wall is present or the tile lies outside the map, false if not.
     */
    private static boolean isWallAt(int cellX, int cellY) {
        // Bit 8 of the tile flags marks a wall. Any exception, such as an index out of range, also
        // counts as a wall.
        try {
            if ((speed[cellY][cellX] & 8) != 0) {
                return true;
            }
            return false;
        } catch (Exception e1) {
            return true;
        }
    }

    /**
     * Same test as isWallAt; any exception counts as a wall.
     */
    private static boolean hasWall(int cellX, int cellY) {
        try {
            return (speed[cellY][cellX] & 8) != 0;
        } catch (Exception e1) {
            return true;
        }
    }

    /**
     * Public accessor: check if there is a wall on the tile cell.
     * @param cellX the tile column to check
     * @param cellY the tile row to check
     * @return true if a wall is present or the tile lies outside the map, false if not.
     */
    public static boolean isWallAtPublic(int cellX, int cellY) {
        try {
            if ((speed[cellY][cellX] & 8) != 0) {
                return true;
            }
            return false;
        } catch (Exception e1) {
            return true;
        }
    }
}
