package unnamed;

import game.Entity;
import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Unit;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable
{
  public static HG instance;
  public static int screenState;
  private static LoadThread assets;
  private static boolean paused;
  private static int frameCount;
  private static int frameDelay;
  private static byte gameMode;
  private static int nextScreen;
  private static Entity[] entities;
  private static boolean repaintAll;
  private long startTime = System.currentTimeMillis();
  private static int tickCount;
  public static byte[][] levelData;
  public static Unit player;
  private static int objectCount;
  private static GameObject[] sprites;
  private static int actorCount;
  private static Unit[] actors;
  private static short[] actorData;
  private static int actorCount2;
  private static int score;
  private static int level;
  private static int attackCounter;
  private static int entityEnd;
  private static int gold;
  private static int turnCount;
  private static String[][] texts;
  private static Item focusedItem;
  private static int textIndex;
  private static Vector messages;
  public static Object[][] tables;
  private static short[][][] tileLayers;
  public static byte[][] tileFlags;
  public static short mapWidth;
  public static short mapHeight;
  private static byte armorStat;
  private static byte fadeStep;
  private static int offsetX;
  private static int offsetY;
  private static int smoothX;
  private static int animFrame;
  private static GameObject activeEntity;
  private static int scrollX;
  private static int scrollY;
  private static int[] colorPalette;
  private static int[][] itemRows;
  private static int scrollX2;
  private static int scrollY2;
  private static GameObject selectedActor;
  private static int goldTarget;
  private static int[] cursorMap;
  private static int columns;
  private static int gridSize;
  private static int cursorPosition;
  private static int[] menuTextLayout;
  private static boolean firstRun;
  private static String menuTitle;
  private static String currentTitle;
  public static Item currentDialog;
  private static int[] workBuffer;
  private static int[] indexBuffer;
  private static int[] sizeBuffer;
  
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
  
  public static void setShake(int key, int amount)
  {
    // Repeating the current kind only raises the remaining amount, never lowers it. A different
    // kind replaces both kind and amount.
    if (key == HG.scrollX)
    {
      if (HG.scrollY >= amount) {
        return;
      }
      HG.scrollY = amount;
      return;
    }
    HG.scrollX = key;
    HG.scrollY = amount;
  }
  
  private static void updateCamera(boolean snap)
  {
    if (HG.activeEntity != null)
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
        if (HG.activeEntity.owner != null) {
          // Positions are fixed point with 4 fraction bits. With an owner, the camera aims three
          // quarters of the way from the owner to the entity. Without one, it leads half a 24 px
          // tile in the facing direction.
          targetX = (HG.activeEntity.posX * 3 / 4 >> 4) + (HG.activeEntity.owner.posX / 4 >> 4);
        } else {
          targetX = (HG.activeEntity.posX >> 4) + HG.directionDeltaX(HG.activeEntity.facing) * 24 / 2;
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
        if (HG.activeEntity.owner != null) {
          targetY = (HG.activeEntity.posY * 3 / 4 >> 4) + (HG.activeEntity.owner.posY / 4 >> 4) - 24;
        } else {
          // The -24 keeps the view centre one tile above the target.
          targetY = (HG.activeEntity.posY >> 4) + HG.directionDeltaY(HG.activeEntity.facing) * 24 / 2 - 24;
        }
        if (targetY > maxY) {
          targetY = maxY;
        } else if (targetY < minY) {
          targetY = minY;
        }
      }
      if (snap)
      {
        HG.smoothX = targetX;
        HG.animFrame = targetY;
      }
      else
      {
        if (HG.smoothX != targetX)
        {
          int delta;
          // Gaps above one pixel close by half per update (a gap of 10 moves 5), and by half again
          // when facing has bit 1 set. A gap of one closes at once.
          if ((delta = targetX - HG.smoothX) > 1 || delta < -1)
          {
            delta /= 2;
            if (HG.activeEntity.facing >>> 1 != 0) {
              delta /= 2;
            }
          }
          HG.smoothX += delta;
        }
        if (HG.animFrame != targetY)
        {
          int delta;
          if ((delta = targetY - HG.animFrame) > 1 || delta < -1)
          {
            delta /= 2;
            // Vertical easing works the same way, with the extra halving when facing is odd.
            if ((HG.activeEntity.facing & 1) != 0) {
              delta /= 2;
            }
          }
          HG.animFrame += delta;
        }
      }
    }
    // Shake goes only into the offsets, never into the smoothed centre, so it cannot drift the
    // camera.
    HG.offsetX = HG.smoothX;
    HG.offsetY = HG.animFrame;
    if (HG.scrollX != 0)
    {
      switch (HG.scrollX)
      {
      // Only kind 1 jitters, by up to 4 px across and 2 px vertically. Other nonzero kinds just
      // count down.
      case 1: 
        HG.offsetX += GameUtil.randomRange(-4, 4);
        HG.offsetY += GameUtil.randomRange(-2, 2);
        break;
      }
      // The amount drops by 100 per update: 300 shakes for three updates, then both fields clear.
      if ((HG.scrollY -= 100) <= 0)
      {
        HG.scrollY = 0;
        HG.scrollX = 0;
      }
    }
  }
  
  private static void drawMap(Graphics g)
  {
    int tileW = GameUtil.getImageWidth(HG.armorStat);
    int tileH = GameUtil.getImageHeight(HG.armorStat);
    int spriteIndex = HG.attackCounter;
    short[][] groundLayer = HG.tileLayers[0];
    short[][] wallLayer = HG.tileLayers[1];
    int startX = GameUtil.screenWidth / 2 - HG.offsetX;
    int startY = GameUtil.screenHeight / 2 - HG.offsetY;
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
    for (int index = HG.attackCounter; index <= HG.entityEnd; index++)
    {
      HG.sprites[index].drawn = false;
    }
    GameUtil.fillScreen(g, 0);
    int rowY = startY;
    for (int row = firstRow; row < endRow; ++row)
    {
      short[] groundRow = groundLayer[row];
      short[] wallRow = wallLayer[row];
      byte[] flagRow = HG.tileFlags[row];
      int colX = startX;
      for (int col = firstCol; col < endCol; ++col)
      {
        if ((flagRow[col] & 0x40) != 0)
        {
          short ground;
          if ((ground = groundRow[col]) != -1) {
            GameUtil.drawTile(g, colX, rowY, HG.armorStat, ground);
          }
          short wall;
          if ((wall = wallRow[col]) != -1) {
            // Cells with the covered bit or any height bits skip their wall here, because those
            // walls are painted in the later pass.
            if ((flagRow[col] & 0x87) == 0) {
              GameUtil.drawTile(g, colX, rowY, HG.fadeStep, wall);
            }
          }
        }
        colX += tileW;
      }
      rowY += tileH;
    }
    if (HG.actorData != null)
    {
      int index = HG.actorCount2;
      while (--index >= 0)
      {
        // Each entry takes eight shorts. Fields 3 and 4 go to drawFrame, and fields 6 and 7 are x
        // and y in map pixels.
        int base = index << 3;
        int x = HG.actorData[(base + 6)];
        int y = HG.actorData[(base + 7)];
        if (y >= minY && x >= minX && x <= maxX)
        {
          if (y <= maxY)
          {
            if ((HG.tileFlags[(y / 24)][(x / 24)] & 0x40) != 0) {
              GameUtil.drawFrame(g, x - HG.offsetX + GameUtil.screenWidth / 2, y - HG.offsetY + GameUtil.screenHeight / 2, HG.actorData[(base + 3)], HG.actorData[(base + 4)]);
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
    int actorIndex = HG.actorCount;
    while (--actorIndex >= 0)
    {
      GameObject actor = HG.actors[actorIndex];
      actor.drawn = false;
      actor.paint(g);
    }
    rowY = startY;
    int lastRow = endRow + 6;
    // Six extra rows let walls up to five tiles tall be painted even when their pass row lies past
    // the visible area or the map bottom. Such rows have no flag row and draw no sprites.
    for (int row = firstRow; row < lastRow; ++row)
    {
      byte[] flagRow = row < HG.mapHeight ? HG.tileFlags[row] : null;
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
              if ((HG.tileFlags[sourceRow][col] & 0x7) == height)
              {
                if (wall != -1)
                {
                  // Visibility here comes from the row being passed, not from the wall's own row.
                  if (flagRow == null || (flagRow[col] & 0x40) != 0) {
                    GameUtil.drawTile(g, colX, rowY - height * tileH, HG.fadeStep, wall);
                  }
                }
              }
            }
          }
          if (covered)
          {
            GameUtil.drawTile(g, colX, rowY, HG.fadeStep, 21);
            GameUtil.drawTile(g, colX, rowY - tileH, HG.fadeStep, 20);
          }
        }
        colX += tileW;
      }
      // Sprites are sorted by a packed row/column key; draw the ones in this row's visible span.
      int rowStart = row << 20 | firstCol - 4 << 4;
      int rowEnd = row << 20 | 0xF0000 | endCol + 4 << 4;
      while ((HG.sprites[spriteIndex] != null) && (HG.sprites[spriteIndex].packed < rowStart)) {
        ++spriteIndex;
      }
      GameObject sprite;
      // spriteIndex carries over between rows, so each sorted sprite is visited at most once per
      // frame. The walk stops at a null entry or at objectCount.
      while (((sprite = HG.sprites[spriteIndex]) != null) && (sprite.packed < rowEnd) && (spriteIndex < HG.objectCount))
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
      if (HG.selectedActor != null)
      {
        HG.selectedActor.flags |= 0x40000000;
        HG.selectedActor.triggerEvent(11);
        HG.spawnActor(HG.selectedActor);
        kind = -1;
      }
      arg = 5;
    }
    else
    {
      HG.spawnMonsters();
      if (HG.selectedActor != null) {
        HG.selectedActor.triggerEvent(12);
      }
    }
    HG.mergeFlags();
    HG.startTransition(arg, kind);
    // The selection is cleared last, after both branches have used it.
    HG.selectedActor = null;
  }
  
  private static void drawStatusBars(Graphics g, int statusKind, int statusValue)
  {
    int baseColor = GameUtil.getColor(32);
    GameUtil.fillScreen(g, baseColor);
    int rowHeight = GameUtil.getImageHeight(217);
    int top = centerOffset(rowHeight);
    int barHeight = rowHeight * 3 / 4;
    int index = HG.itemRows.length;
    while (--index >= 0)
    {
      int[] bar = HG.itemRows[index];
      int barY = top + bar[0] * rowHeight - barHeight / 2;
      int barX = bar[4];
      int barWidth = bar[1];
      int color = HG.colorPalette[bar[3]];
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
    if ((markerY = top + HG.scrollY2 * rowHeight / 100 - 2) > GameUtil.screenHeight) {
      markerY -= GameUtil.getImageHeight(191) + 2;
    }
    GameUtil.drawFrameAnchored(g, HG.scrollX2 * GameUtil.screenWidth / 1000 - 2, markerY, 191, 0, 3);
    
    // The value is shown in thousands.
    GameUtil.drawNumber(g, GameUtil.screenWidth / 2, 5, HG.goldTarget / 1000, 17, 218);
  }
  
  private static void initMenuGrid()
  {
    HG.columns = 4;
    HG.gridSize = 2;
    // Eight slots of four ints each. Type and value start at 0, which marks a slot empty; text id
    // and icon start at -1.
    HG.cursorMap = new int[HG.columns * HG.gridSize << 2];
    int index = HG.columns * HG.gridSize;
    while (--index >= 0)
    {
      int base = index << 2;
      HG.cursorMap[(base + 2)] = -1;
      HG.cursorMap[(base + 3)] = -1;
    }
    HG.setScreen(6);
    HG.mergeFlags();
  }
  
  private static void selectFirstFilled()
  {
    int index = HG.columns * HG.gridSize;
    while (--index >= 0) {
      if (HG.getMenuValue(index, 0) != 0)
      {
        HG.cursorPosition = index;
        return;
      }
    }
    HG.cursorPosition = 0;
  }
  
  private static void clearSelection()
  {
    int index = HG.columns * HG.gridSize;
    while (--index >= 0) {
      // Text ids are freed while the map still holds them.
      GameUtil.freeText(HG.cursorMap[(index << 2) + 2]);
    }
    HG.cursorMap = null;
    HG.setScreen(0);
  }
  
  // Each menu slot holds four ints: type, value, text id and icon (frame << 16 | image).
  private static void setMenuEntry(int index, int type, int value)
  {
    // Indexes past the grid are ignored.
    if (index >= HG.columns * HG.gridSize) {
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
      icon = HG.getObjectValue(value, 1) << 16 | 0xBD;
      text = text.append(GameUtil.getString(HG.getObjectValue(value, 0)));
      switch (HG.getObjectValue(value, 11))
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
    HG.cursorMap[base] = type;
    HG.cursorMap[(base + 1)] = value;
    HG.cursorMap[(base + 2)] = GameUtil.createText(text.toString(), false);
    HG.cursorMap[(base + 3)] = icon;
  }
  
  private static int getMenuValue(int index, int field)
  {
    return HG.cursorMap[((index << 2) + field)];
  }
  
  private static void updateTitle()
  {
    String title;
    switch (getMenuValue(HG.cursorPosition, 0))
    {
    case 0: 
      title = HG.currentTitle;
      break;
    default: 
      title = GameUtil.getString(getMenuValue(HG.cursorPosition, 2));
    }
    if ((HG.menuTitle == null) || (!HG.menuTitle.equals(title)))
    {
      HG.menuTitle = title;
      HG.firstRun = true;
    }
  }
  
  private static void selectSlot(int slot)
  {
    HG.cursorPosition = (byte)slot;
    int value = getMenuValue(slot, 1);
    // Commands return without closing the menu, while items and usable objects close it
    // afterwards. Unknown objects, objects without charges and empty slots leave it open.
    switch (getMenuValue(slot, 0))
    {
    case 1: 
      HG.handleCommand2(value, 0);
      return;
    case 2: 
      if ((HG.currentDialog = (Item)HG.player.items.elementAt(value)) != null)
      {
        HG.focusedItem = HG.currentDialog;
        HG.handleCommand2(21, -1);
      }
      break;
    case 3: 
      if (!HG.player.isKnown(value)) {
        return;
      }
      if ((HG.getObjectValue(value, 11) != 0) && (!Unit.hasCharges(value))) {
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
    int gridW = HG.columns * (cellW + 5) + 5;
    int gridH = HG.gridSize * (cellH + 5) + cellH / 2 + 5;
    int lineH = GameUtil.getFontHeight(0);
    int left = (GameUtil.screenWidth - gridW) / 2;
    int right = (GameUtil.screenWidth + gridW) / 2;
    int top = GameUtil.screenHeight - gridH;
    int infoY = GameUtil.screenHeight - gridH - lineH * 3 / 2;
    int arrowStepX = GameUtil.getImageWidth(186);
    int arrowStepY = GameUtil.getImageHeight(182);
    int rightEdge = right + GameUtil.getImageOffset(185, 5);
    int bottomY = top + GameUtil.getImageHeight(183) + GameUtil.getImageOffset(183, 6);
    int arrowX = left;
    g.setColor(16777215);
    g.fillRect(left, top, gridW, gridH);
    // The do-while draws each border piece at least once, even when it starts past the edge.
    do
    {
      GameUtil.drawImage(g, left, bottomY, 182);
      GameUtil.drawImage(g, right, bottomY, 184);
    } while ((bottomY += arrowStepY) < GameUtil.screenHeight);
    do
    {
      GameUtil.drawImage(g, arrowX, top, 186);
    } while ((arrowX += arrowStepX) < rightEdge);
    GameUtil.drawImage(g, left, top, 183);
    GameUtil.drawImage(g, right, top, 185);
    GameUtil.drawImage(g, GameUtil.screenWidth / 2, top, 187);
    int cellX = left + 5;
    int cellY = top + 5 + cellH / 2;
    for (int index = 0; index < HG.columns * HG.gridSize; ++index)
    {
      // The second row starts at the halfway slot, which is 4 in the 4 by 2 grid.
      if (index == HG.columns * HG.gridSize / 2)
      {
        cellX = left + 5;
        cellY += cellH + 5;
      }
      GameUtil.drawFrame(g, cellX + cellW / 2, cellY + cellH / 2, 188, index == HG.cursorPosition ? 1 : 0);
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
        usable = (HG.player.isKnown(slotValue)) && ((HG.getObjectValue(slotValue, 11) == 0) || (Unit.hasCharges(slotValue)));
        break;
      }
      // Nothing is drawn for -1 or for a packed icon whose image part is 0.
      if ((icon != -1) && ((icon & 0xFFFF) != 0)) {
        GameUtil.drawFrameAnchored(g, cellX + cellW / 2, cellY + cellH / 2, icon & 0xFFFF, icon >> 16 & 0xFFFF, 3);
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
      if (HG.firstRun)
      {
        HG.menuTextLayout = GameUtil.layoutText(null, HG.menuTitle, 0, (GameUtil.screenWidth - gridW) / 2, infoY, gridW, infoY + GameUtil.getFontHeight(0), 3, 0, GameUtil.getColor(16), GameUtil.getColor(17));
        HG.firstRun = false;
      }
      int panelW = gridW + 10;
      int panelH = lineH + 10;
      int panelX = (GameUtil.screenWidth - gridW) / 2 - 5;
      int panelY = infoY - panelH / 2;
      g.setColor(16777215);
      g.fillRect(panelX, panelY, panelW, panelH);
      g.setColor(0);
      g.drawRect(panelX + 1, panelY + 1, panelW - 3, panelH - 3);
      GameUtil.drawText(g, HG.menuTextLayout, HG.menuTitle, 0);
    }
  }
}
