package unnamed;

import game.GameObject;
import game.GameUtil;
import game.Stage;
import game.Unit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {

  public static HG instance;
  public static int screenState;
  private static Canvas canvas;
  private static boolean running;

  private static int currentLevel;
  private static Image splashImage;
  private static int frameCount;
  private static byte phase;
  private static int focusIndex;
  private static int cursor;
  private static byte cursorY;
  private static long lastTime;
  private static String[] messageLines;

  public static String[] messages;

  public static int[] intTable;
  public static short[][] tileMap;
  public static short[][] tileAttrs;
  private static short[] rowBuffer;
  private static short[][] actionTable;
  private static short[] colorTable;
  public static byte[][] tileData;
  public static Unit player;
  private static int objectCount;
  private static int stepCount;
  private static int waitTicks;
  private static int selection;
  private static int attackCounter;
  private static int entityEnd;
  public static Object[][] levels;
  public static byte levelIndex;
  public static int[] levelParams;

  // Reads the "/dt" resource: the base tables, then one fixed record per object type.
  private static void loadTables() {
    DataInputStream stream = null;

    try {
      stream = new DataInputStream(GameUtil.openResource("/dt"));
      readIntTable(stream);
      loadEffectTable(stream);
      loadSpriteTables(stream);
      loadObjectTable(stream);

      // This value is read and discarded to keep the stream in step.
      stream.readShort();

      tileMap = new short[stream.readShort()][];
      tileAttrs = new short[tileMap.length][];
      rowBuffer = new short[tileMap.length << 4];
      actionTable = new short[tileMap.length][];

      actionTable[1] =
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
      actionTable[6] =
          new short[]{
              -1, 100, 0, -9, 41, 144, 283, 18, 0, 41, 144, 283, 0, 14,
              41, 144, 283, -18, 0, 41, 144, 283
          };
      actionTable[7] =
          new short[]{
              -1, 500, 2, -10, 25, -1, -1, 40, 0, 25, -1, -1, 0, 14, 25,
              -1, -1, -40, 0, 25, -1, -1
          };
      actionTable[3] =
          new short[]{
              -1, 500, 9, -4, 27, -1, -1, 32, 0, 27, -1, -1, -4, 9, 27,
              -1, -1, -32, 0, 27, -1, -1
          };

      for (int m = 0; m < tileMap.length; m++) {
        // Each type owns 16 slots starting at m << 4, so type 3 uses 48..63. Slots 0..6 are shorts
        // and slots 7..15 are signed bytes, so they range from -128 to 127.
        rowBuffer[m << 4] = stream.readShort();
        rowBuffer[(m << 4) + 1] = stream.readShort();
        rowBuffer[(m << 4) + 2] = stream.readShort();
        rowBuffer[(m << 4) + 3] = stream.readShort();
        rowBuffer[(m << 4) + 4] = stream.readShort();
        rowBuffer[(m << 4) + 5] = stream.readShort();
        rowBuffer[(m << 4) + 6] = stream.readShort();
        rowBuffer[(m << 4) + 7] = (short) stream.readByte();
        rowBuffer[(m << 4) + 8] = (short) stream.readByte();
        rowBuffer[(m << 4) + 9] = (short) stream.readByte();
        rowBuffer[(m << 4) + 10] = (short) stream.readByte();
        rowBuffer[(m << 4) + 11] = (short) stream.readByte();
        rowBuffer[(m << 4) + 12] = (short) stream.readByte();
        rowBuffer[(m << 4) + 13] = (short) stream.readByte();
        rowBuffer[(m << 4) + 14] = (short) stream.readByte();
        rowBuffer[(m << 4) + 15] = (short) stream.readByte();

        byte altCount = stream.readByte();
        tileMap[m] = new short[altCount];
        for (int n = 0; n < altCount; n++) {
          tileMap[m][n] = stream.readShort();
        }

        int idx = -1;
        short extra = stream.readShort();
        byte animFrames = stream.readByte();
        // The stream gives the total length, and it must cover every six-short header, count byte
        // and id read below.
        tileAttrs[m] = new short[extra];

        // each entry: six shorts, a count byte, then that many shorts
        for (int f = 0; f < animFrames; f++) {
          tileAttrs[m][++idx] = stream.readShort();
          tileAttrs[m][++idx] = stream.readShort();
          tileAttrs[m][++idx] = stream.readShort();
          tileAttrs[m][++idx] = stream.readShort();
          tileAttrs[m][++idx] = stream.readShort();
          tileAttrs[m][++idx] = stream.readShort();
          tileAttrs[m][++idx] = (short) stream.readByte();
          for (int n = tileAttrs[m][idx]; --n >= 0; ) {
            tileAttrs[m][++idx] = stream.readShort();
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
  private static void loadObjectFlags() {
    DataInputStream stream = null;

    try {
      stream = new DataInputStream(GameUtil.openResource("/do"));

      // The warp table is stored as triples of source warp, destination level and result.
      colorTable = new short[stream.readShort() * 3];
      for (int c = 0; c < colorTable.length; c++) {
        colorTable[c] = stream.readShort();
      }

      stream.readShort();
      tileData = new byte[stream.readShort()][];
      for (int t = 0; t < tileData.length; t++) {
        // Each block is prefixed with its short length.
        tileData[t] = new byte[stream.readShort()];
        stream.read(tileData[t]);
      }
    } catch (Throwable t) {
    } finally {
      try {
        stream.close();
      } catch (Throwable e) {
      }
    }
  }

  private static void clearTransitions() {
    colorTable = null;
  }

  private static int lookupWarp(int srcWarp, int[] levelProps) {
    // This returns srcWarp unchanged when no triple matches. colorTable must not have been cleared
    // by clearTransitions.
    int dstLevel = levelProps[17];
    for (int e = 0; e < colorTable.length; e++) {
      if (colorTable[e] == srcWarp && colorTable[e + 1] == dstLevel) {
        return colorTable[e + 2];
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

    GameUtil.markResource(getTile(player.typeIndex, 3), true);

    for (int i = 2; --i >= 0; ) {
      if (levels[i] == null) {
        continue;
      }

      Object[] data = levels[i];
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
        // Entries are 7 bytes wide. Byte 0 indexes tileData, and bytes 1 and 2 bound the zone
        // inclusively.
        for (int k = hmap.length - 7; k >= 0; k -= 7) {
          if (zone >= hmap[k + 1] && zone <= hmap[k + 2] && tileData[hmap[k]][5] != -1) {
            neededObjects[tileData[hmap[k]][5]] = true;
          }
        }
      }

      // Bit s of props[23] selects tileData[s], so only the first 32 entries can be chosen this
      // way.
      for (int s = 32; --s >= 0; ) {
        if ((props[23] & (1 << s)) != 0 && tileData[s][5] != -1) {
          neededObjects[tileData[s][5]] = true;
        }
      }

      for (int j = (Integer) data[5]; --j >= 0; ) {
        // Slots are 8 shorts wide, and short 3 holds a resource id.
        GameUtil.markResource(slots[(j << 3) + 3], true);
      }
    }

    for (int m = tileMap.length; --m >= 0; ) {
      if (neededObjects[m]) {
        GameUtil.markResource(getTile(m, 0), true);
        GameUtil.markResource(getTile(m, 4), true);

        short[] ad = tileAttrs[m];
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
    Object[] rms = levels[1];
    int[] props = (int[]) rms[6];

    try {
      GameUtil.clearSave(slot);
      DataOutputStream stream = GameUtil.openSaveOutput(slot);
      // The timestamp and header take 12 bytes, which loadGame skips.
      stream.writeLong(System.currentTimeMillis());
      stream.writeInt(props[2]);

      for (int s = 0; s < 10; s++) {
        ByteArrayOutputStream memStream = new ByteArrayOutputStream();
        DataOutputStream memData = new DataOutputStream(memStream);

        switch (s) {
          case 1:
            player.writeState2(memData);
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

                for (int d = tileData.length; --d >= 0; ) {
                  // The data block is matched by identity, and its index is what the loader passes
                  // back to createObject.
                  if (tileData[d] == object.data) {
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
      GameUtil.commitSave();
    } catch (Throwable t) {
    }
  }

  private static boolean loadGame(int slot) {
    try {
      DataInputStream stream = GameUtil.openSaveInput(slot);
      // This skips the 8-byte timestamp and the 4-byte header int that saveGame writes first.
      stream.skip(12);

      short s;
      while ((s = stream.readShort()) != -1) {
        short length = stream.readShort();

        // Sections come back in the ascending order saveGame wrote them. Section 2 loads the level
        // before sections 3, 4, 5 and 9 read levels[1], levelParams and sprites.
        switch (s) {
          case 1:
            player = Unit.readState(stream);
            break;

          case 2:
            levelIndex = -1;

            if (stream.readByte() == 1) {
              GameUtil.setFlag(6, false);
              GameUtil.setFlag(5, true);
              GameUtil.setFlag(4, true);

              loadLevel(stream.readByte(), stream.readByte(), stream.readInt());
            } else {
              GameUtil.setFlag(6, true);
              GameUtil.setFlag(5, false);
              GameUtil.setFlag(4, false);

              // The level index byte and the int are still consumed, so the stream stays aligned
              // with the layout used by the loadLevel branch.
              loadStage(stream.readByte());
              stream.readByte();
              stream.readInt();
            }

            switchSlot(1, false);
            break;

          case 3:
            int[][] layers = (int[][]) levels[1][8];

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
            GameObject[] linkGlobal = new GameObject[levelParams[16] + 1];
            GameObject[] objects = sprites;
            byte[] writtenLinks = new byte[(linkGlobal.length + 7) / 8];
            stream.readShort();

            for (int i = objectCount; --i >= 0; ) {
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
            int[] props = (int[]) levels[1][6];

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
              levelParams[24] = saveLimit;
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

  private static GameObject[] sprites;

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
              addRecord(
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
        if (flag != -1 && !GameUtil.isFlagSet(flag)) {
          return;
        }
      }
    } else {
      if ((object.flags & 0x10000) != 0) {
        // Only the low 16 bits of the stored parameter name the flag.
        if (object.getStoredParam() != -1
            && !GameUtil.isFlagSet(object.getStoredParam() & 65535)) {
          return;
        }
      }
    }

    if (sprites == null) {
      sprites = new GameObject[16];
    }

    sprites[objectCount] = object;

    // The array grows as soon as it fills, so the next insert always has a free slot.
    if (++objectCount == sprites.length) {
      GameObject[] next = new GameObject[objectCount + 8];
      System.arraycopy(sprites, 0, next, 0, objectCount);
      sprites = next;
    }

    // This always points at the last occupied slot.
    entityEnd = objectCount - 1;
  }

  private static boolean containsActor(GameObject object) {
    for (int i = actorCount; --i >= 0; ) {
      if (actors[i] == object) {
        return true;
      }
    }
    return false;
  }

  private static Unit[] actors;
  private static short[] actorTimers;
  private static int actorCount;

  public static void addActor(Unit actor) {
    if (actors == null) {
      actors = new Unit[8];
    }

    actors[actorCount] = actor;
    // A new actor's timer starts at 30000.
    actorTimers[actorCount] = (short) 30000;

    if (++actorCount == actors.length) {
      Unit[] next = new Unit[actorCount + 8];
      System.arraycopy(actors, 0, next, 0, actorCount);
      actors = next;

      // The timer array grows with actors so the two stay the same length.
      short[] timerCh = new short[actorCount + 8];
      System.arraycopy(actorTimers, 0, timerCh, 0, actorCount);
      actorTimers = timerCh;
    }
  }

  public static int getActorCount() {
    return actorCount;
  }

  public static Unit getActor(int index) {
    return actors[index];
  }

  private static void resetObjects() {
    // References are cleared so objects can be collected, while the arrays are kept for reuse.
    if (sprites != null) {
      for (int i = sprites.length; --i >= 0; ) {
        sprites[i] = null;
      }
    }

    if (actors != null) {
      for (int i = actors.length; --i >= 0; ) {
        actors[i] = null;
      }
    }

    actorCount = objectCount = attackCounter = entityEnd = 0;
  }

  private static int activeItem;

  public static void removeObject(GameObject object) {
    int i;
    for (i = objectCount; --i >= 0 && sprites[i] != object; )
      ;

    objectCount--;

    if (i < 0) {
      return;
    }

    // Later objects shift left, so draw and update order is kept.
    while (i < objectCount) {
      sprites[i] = sprites[++i];
    }
  }

  // Moves the last actor into the freed slot.
  private static void removeActor(int i) {
    actorCount--;

    actors[i] = actors[actorCount];
    actorTimers[i] = actorTimers[actorCount];
    actors[actorCount] = null;
    actorTimers[actorCount] = 0;
  }

}
