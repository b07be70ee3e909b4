package unnamed;

import game.GameObject;
import game.GameUtil;
import game.LoadThread;
import game.Unit;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {

  public static HG instance;
  public static int screenState;
  private static Canvas canvas;
  private static LoadThread assets;
  private static boolean running;
  private static int cameraX;
  private static int cameraY;
  private static int frameCount;
  private static byte phase;
  private static int eventCount;
  private static int pressedKeys;
  private static int heldKeys;
  private static byte colorByte;
  private static byte menuSelection;
  private static String[] menuLabels;
  private static boolean paused;
  private long frameTime = System.currentTimeMillis();
  private static int[] levelIndexes;
  private static int[][] tileGrid;
  private static int mapWidth;
  public static short[][] state;
  private static short[] typeTable;
  private static short[][] actions;
  public static byte[][] tileData;
  public static Unit player;
  private static int objectCount;
  private static GameObject[] sprites;
  private static Unit[] actors;
  private static short[] actorData;
  private static int actorCount2;
  private static int mapCols;
  private static int mapRows;
  private static int viewWidth;
  private static int attackCounter;
  private static int entityEnd;
  private static int clearDirtyFlags;
  private static String[] focusValues;
  private static int focusStart;
  private static int focusEnd;
  private static int[][] hudItems;
  private static String[][] hudLabels;
  private static Vector collectBuffer;
  public static Object[][] levels;
  public static byte levelIndex;
  public static int[] levelParams;
  public static Image backBuffer;
  private static byte cursorY;
  private static int[] valueBuffer;

  public static final int TILE_SIZE = 24;
  private static final int DIR_UP = 0;
  private static final int DIR_RIGHT = 1;
  private static final int DIR_DOWN = 2;
  private static final int DIR_LEFT = 3;

  public static boolean moveWithCollision(GameObject sprite, int moveX, int moveY) {
    // the mover's collision layers plus objects flagged 0x10 block the move
    int blockingMask = 0x60 & sprite.flags | 0x10;
    byte heading = directionBetween(0, 0, moveX, moveY);
    boolean blocked = false;

    collision:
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

        boolean midWall = isWallAtSafe(midCol, midRow);
        boolean wallA = isWallAtSafe(colA, rowA);
        boolean wallB = isWallAtSafe(colB, rowB);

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
                    heading = DIR_LEFT;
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
      // Only the slots from attackCounter to entityEnd are tested against the mover.
      for (int i = attackCounter; i <= entityEnd; i++) {
        GameObject sp;
        if (((sp = sprites[i]).flags & blockingMask) != 0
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
                    continue collision;
                  }
                  heading = DIR_RIGHT;
                  moveX = Math.min(moveDist, spaceRight);
                  moveY = 0;
                  continue collision;
                }
                case 1: {
                  int spaceTop = sprite.boundBottom - sp.boundTop;
                  int spaceBottom = sp.boundBottom - sprite.boundTop;
                  if (spaceTop < spaceBottom) {
                    heading = DIR_UP;
                    moveY = -Math.min(moveDist, spaceTop);
                    moveX = 0;
                    continue collision;
                  }
                  heading = DIR_DOWN;
                  moveY = Math.min(moveDist, spaceBottom);
                  moveX = 0;
                  continue collision;
                }
                default:
                  continue collision;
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
    collectBuffer.removeAllElements();
    int start = skipItems ? attackCounter : 0;
    int end = skipItems ? entityEnd : objectCount - 1;
    for (; start <= end; start++) {
      GameObject sp;
      // The bounds are strict, so boxes that only touch edges are not collected.
      if (((sp = sprites[start]).flags & 0x60) != 0
          && sp.boundBottom > top && sp.boundRight > left
          && sp.boundLeft < right && sp.boundTop < bottom) {
        collectBuffer.addElement(sp);
      }
    }
    return collectBuffer;
  }

  public static void addRecord(
      int posX, int posY,
      int id, int item) {
    // Records with an invalid id are dropped silently.
    if (!GameUtil.isValidId(id)) {
      return;
    }
    if (actorData == null) {
      actorData = new short[32];
    }
    // Capacity grows by four records (32 shorts) at a time. The starting 32 shorts also hold four
    // records.
    if (actorData.length <= (actorCount2 << 3)) {
      short[] grow = new short[(actorCount2 + 4) << 3];
      System.arraycopy(actorData, 0, grow, 0, actorData.length);
      actorData = grow;
    }
    // records are eight shorts each, kept sorted by descending y
    int i = 0;
    int record = 0;
    // The insertion point is the first record whose y is below posY, so a record with an equal y
    // goes after the existing ones.
    for (; i <= actorCount2; i++) {
      record = i << 3;
      if (actorData[record + 7] < posY) {
        break;
      }
    }
    if (i < actorCount2) {
      System.arraycopy(actorData, record, actorData, record + 8, (actorCount2 - i) << 3);
    }
    actorData[record + 3] = (short) id;
    actorData[record + 4] = (short) item;
    // Slots 1, 2 and 5 keep whatever the array already held.
    actorData[record] = -1;

    actorData[record + 6] = (short) posX;
    actorData[record + 7] = (short) posY;
    actorCount2++;
  }

  private static void removeRecords(
      int posX, int posY,
      int id, int item) {
    // This runs backwards, so shifting later records down never skips one that has not been
    // checked yet.
    for (int i = actorCount2; --i >= 0; ) {
      int offset = i << 3;
      int x = actorData[offset + 6], y = actorData[offset + 7];
      if (y < posY || x < posX) {
        continue;
      }
      // The third and fourth parameters act as inclusive right and bottom bounds here.
      if (x > id || y > item) {
        continue;
      }

      actorCount2--;
      System.arraycopy(actorData, offset + 8, actorData, offset, (actorCount2 - i) << 3);
    }
  }

  public static int getTile(int mode, int id) {
    // Sixteen entries per mode. For example, mode 2 with id 11 reads index 43.
    return typeTable[(mode << 4) + id];
  }

  /**
   * Each action holds blocks of 22 shorts. Short 0 is a bit mask of priorities, and the first
   * matching block wins. A non-null entry must be non-empty, because the do-while reads data[0]
   * before any length check. The result is 300 when nothing matches or the action is -1 or null.
   */
  public static int getStatValue(int action, int priority) {
    if (action != -1 && actions[action] != null) {
      short[] data = actions[action];
      int flag = 1 << priority;
      int pos = 0;
      do {
        if ((data[pos] & flag) != 0) {
          return data[pos + 1] * TILE_SIZE / TILE_SIZE;
        }
        pos += 22;
      } while (pos < data.length);
    }
    return 300;
  }

  public static int getLevelStat(int action, int priority, int level, int stat) {
    if (action != -1 && actions[action] != null) {
      short[] data = actions[action];
      int flag = 1 << priority;
      int pos = 0;
      do {
        if ((data[pos] & flag) != 0) {
          // A block is two header shorts plus four levels of five stats (2 + 4 * 5 = 22). For
          // example, level 3 stat 4 reads offset 21, the block's last short.
          int res = data[2 + level * 5 + pos + stat];
          switch (stat) {
            case 0:
            case 1:
            case 2:
              res = res * TILE_SIZE / TILE_SIZE;
              break;
            default:
              break;
          }
          return res;
        }
        pos += 22;
      } while (pos < data.length);
    }
    // Without data, stats 0 and 1 are the level's direction step scaled to tile size, stat 2 is 5,
    // and anything else is -1.
    switch (stat) {
      case 0:
        return directionDeltaX(level) * TILE_SIZE;
      case 1:
        return directionDeltaY(level) * TILE_SIZE;
      case 2:
        return 5;
      default:
        return -1;
    }
  }

  public static void wakeNpcs() {
    GameObject sp;
    for (int i = objectCount; --i >= 0; ) {
      if ((sp = sprites[i]).mode == 3) {
        // Mode 3 objects are cast to Unit here and in spawnMonsters.
        Unit unit = (Unit) sp;
        unit.setAction(1);
        unit.setPhase((byte) 1);
      }
    }
  }

  public static void wakeAll() {
    wakeNpcs();
  }

  private static void spawnMonsters() {
    GameObject sp;

    levelParams[24] = getEffectValue(0, 14) * 1000;
    GameUtil.playSound(30);

    for (int i = objectCount; --i >= 0; ) {
      switch ((sp = sprites[i]).typeIndex) {
        case 19:
        case 20:
        case 21:
          sp.setPhase((byte) 1);
          // Action 14 is set only if the phase is not 10 after the setPhase call.
          if (sp.phase != 10) {
            ((Unit) sp).setAction(14);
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
    int[][] cells = (int[][]) levels[levelIndex][8];
    // directions in which monsters may spawn next to the player's cell
    int dirFlags = 0;
    // The direction mask is only used when the cell's 0xf00 nibble equals 0x100. The low two
    // nibbles are ORed and inverted. For example, 0x5 and 0x2 give 0x7 ^ 0xf = 0x8, so direction 3
    // alone stays open.
    if ((cells[dropY][dropX] & 0xf00) == 256) {
      dirFlags = (cells[dropY][dropX] & 0xf | (cells[dropY][dropX] & 0xf0) >> 4) ^ 0xf;
    }
    int levelBase = levelIndexes[player.stats[7]];
    int clusterRange = levelParams[7];
    int groupSizeX = levelParams[8];
    int groupSizeY = levelParams[9];
    byte[] spawnData = (byte[]) levels[levelIndex][9];

    Unit.initCache();
    if (spawnData != null) {
      int entries = spawnData.length / 7;
      for (int i = 0; i < entries; i++) {
        // Spawn records are 7 bytes: kind, inclusive min and max for levelParams[3], chance,
        // count, base type, and flags. Bit 2 of the flags must be set.
        int offset = i * 7;

        if (levelParams[3] >= spawnData[offset + 1]
            && levelParams[3] <= spawnData[offset + 2]
            && GameUtil.nextRandom(100) <= spawnData[offset + 3]
            && (spawnData[offset + 6] & 2) != 0) {
          int dropMonX = dropX, dropMonY = dropY;
          if (dirFlags != 0) {
            int dir = GameUtil.randomDirection(dirFlags);
            dropMonX += directionDeltaX(dir);
            dropMonY += directionDeltaY(dir);
          }
          int count = spawnData[offset + 4];
          outer:
          while (--count >= 0) {
            int tries = 9;
            while (--tries >= 0) {
              // The position is the group cell's centre plus or minus half a group, in tile units.
              int sx = dropMonX * groupSizeX - groupSizeX / 2 + GameUtil.nextRandom(groupSizeX);
              int sy = dropMonY * groupSizeY - groupSizeY / 2 + GameUtil.nextRandom(groupSizeY);
              // The type varies by up to clusterRange either side of the record's base, offset by
              // levelBase.
              int typeIndex = spawnData[offset + 5]
                  + GameUtil.nextRandom((clusterRange << 1) + 1)
                  - clusterRange + levelBase;

              // A spot counts only if it is not a wall and the 3x3 tiles around it hold no
              // collidable sprite. A monster that finds no spot in 9 tries is not spawned.
              if (!isWallAtPublic(sx, sy)
                  && collectSprites(
                      (sx - 1) * TILE_SIZE << 4, (sy - 1) * TILE_SIZE << 4,
                      (sx + 1) * TILE_SIZE << 4, (sy + 1) * TILE_SIZE << 4).size() == 0) {
                GameObject monster;
                (monster = createObject(-1, spawnData[offset], typeIndex)).setTilePosition(sx, sy);
                addObject(monster);
                switch (monster.mode) {
                  case 3: {
                    Unit man;
                    (man = (Unit) monster).refreshState();
                    man.setAction(6);
                    int soundId;
                    if ((soundId = getTile(man.typeIndex, 11)) != -1) {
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
    for (int i = objectCount; --i >= 0; ) {
      switch ((sp = sprites[i]).typeIndex) {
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
    for (int i = objectCount; --i >= 0; ) {
      if ((sp = sprites[i]).mode == 9 && sp.countdown == msgId) {
        sp.countdown = 0;
      }
    }
    Hashtable table;
    (table = new Hashtable()).put("name", GameUtil.getString(msgId + 65552));
    layoutText(GameUtil.formatText(GameUtil.getString(65569), table), -1, 0);

    backBuffer = null;
  }

  public static void addTextLine(
      String text,
      int posX, int posY, int item1, int item2) {
    if (hudItems == null) {
      hudItems = null;
      hudLabels = null;
    }
    int i = hudItems.length;
    while (--i >= 0) {
      int[] item;
      // Slots are free while item[2] is -1. If none is free, the text is dropped.
      if ((item = hudItems[i])[2] == -1) {
        item[2] = 15;
        item[0] = posX;
        // 768 fixed-point units are 48 pixels, which is two tiles, above the given point.
        item[1] = posY - 768;
        item[3] = item1;
        item[4] = item2;
        hudLabels[i] =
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
    if ((focusValues = GameUtil.wrapText(
        message, GameUtil.getFont(flags), GameUtil.screenWidth - 20)).length == 0) {
      focusValues = null;
      return;
    }
    // A negative duration starts the text at the screen's bottom edge. Otherwise the block sits
    // one line above the bottom. For example, 3 lines at 16 pixels each on a 320-pixel screen give
    // 320 - 64 = 256.
    if (duration < 0) {
      focusStart = GameUtil.screenHeight;
    } else {
      focusStart = GameUtil.screenHeight
          - (focusValues.length + 1) * GameUtil.getLineHeight(0);
    }
    focusEnd = 2000;
    clearDirtyFlags = duration;
  }

  public static void showBottomText(String message) {
    layoutText(message, -1, 0);
  }

}
