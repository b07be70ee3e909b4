package unnamed;

import game.AdScreen;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Menu;
import game.Unit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that drives the game. All state is static, and run() schedules itself again through
 * callSerially, one pass per frame.
 */
public class HG extends MIDlet implements Runnable {
   public static HG instance;
   private static Canvas canvas;
   private static LoadThread assets;
   private static Image splashImage;
   private static boolean running;
   private static boolean loaded;
   public static int screenState;
   private static byte cursorY;
   private static byte colorByte;
   private static Menu[] objects;
   private static int currentLevel;
   private static int cameraX;
   private static int frameCount;
   private static int cmdCode;
   private static int focusIndex;
   private static int lastKey;
   private static String[] messageLines;
   private static int itemCount;
   private static boolean busy;
   private static boolean isBusy;
   public static boolean debugMode;
   private static long lastTime;
   private static byte[] saveData;
   private static byte[] buffer;
   private long startTime = System.currentTimeMillis();
   private long frameTime = System.currentTimeMillis();
   private static int[][] actions;
   private static int activeFlags;
   private static int pressedFlags;
   private static int mapFlags;
   private static int currentScene;
   private static int mapWidth;
   private static int mapHeight;
   private static int frameCounter;
   public static byte[][] tileData;
   public static Unit player;
   private static byte phase;
   private static int keyState;
   private static int cursor;
   private static int activeItem;
   private static int menuPage;
   private static int offsetX;
   private static byte armorStat;
   private static int cycleCounter;
   private static int clearDirtyFlags;
   private static String[] labels;
   private static int scrollX2;
   private static int scrollY2;
   private static int scrollDir;
   private static int[] cursorMap;
   private static int columns;
   private static int gridSize;
   private static int cursorPosition;
   private static String currentTitle;
   public static Item currentDialog;
   private static int[][] entityTable;
   private static int[] itemRecords;

   /**
    * Handles a key action for the current screen and returns true if the action was used. A true
    * result stops the scan in updateActions. Any Throwable is swallowed, and handled then keeps
    * whatever value it had, which is false for screen 0.
    */
   private static boolean runAction(int action, boolean doubleTap, boolean repeat) {
      boolean handled = false;

      try {
         switch(currentLevel) {
         case 0:
            if(action == 1) {
               setPaused(true);
               handled = true;
               break;
            }

            boolean consumed = false;
            switch(cameraX) {
            case 0:
               int speed;
               // The speed has a floor of 10, so a slowed player still moves at least 10 per step.
               if((speed = player.getSpeed()) < 10) {
                  speed = 10;
               }

               // While the player is in phase 9 or 11–15, movement and action keys are ignored.
               // The menu keys 8, 21 and 22 in the next switch still work.
               switch(player.phase) {
               case 9:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
                  break;
               default:
                  switch(action) {
                  case 2:
                     player.storedParam = -1;
                     player.countdown = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(0, -speed, doubleTap || player.owner == null);
                     break;
                  case 3:
                     player.storedParam = -1;
                     player.countdown = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(-speed, 0, doubleTap || player.owner == null);
                     break;
                  case 4:
                     player.storedParam = -1;
                     player.countdown = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(speed, 0, doubleTap || player.owner == null);
                     break;
                  case 5:
                     player.storedParam = -1;
                     player.countdown = -1;
                     if(doubleTap && Unit.energy > 0) {
                        player.setPhase((byte)5);
                     }

                     player.tryMove(0, speed, doubleTap || player.owner == null);
                     break;
                  case 6:
                     switch(player.phase) {
                     case 1:
                     case 4:
                        // Checks a 24×24 box whose centre is 12 ahead of the player in the facing
                        // direction. The offsets are shifted left by 4 to match the posX/posY
                        // scale. For example, facing (1,0) gives x from posX to posX+384 and y
                        // from posY-192 to posY+192. A hit on a fresh press uses the key and skips
                        // performAction.
                        if(!repeat && checkCollisions(player, 1, player.posX + (directionDeltaX(player.facing) * 24 / 2 - 12 << 4), player.posY + (directionDeltaY(player.facing) * 24 / 2 - 12 << 4), player.posX + (directionDeltaX(player.facing) * 24 / 2 + 12 << 4), player.posY + (directionDeltaY(player.facing) * 24 / 2 + 12 << 4))) {
                           consumed = true;
                           break;
                        }

                        player.performAction(Unit.lastCommand, -1);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 7:
                     AdScreen.openAd();
                     break;
                  case 9:
                     player.activateReserve(Unit.lastSlot);
                     break;
                  case 10:
                     player.setPhase((byte)6);
                     break;
                  default:
                     break;
                  }
                  break;
               }

               switch(action) {
               case 8:
                  dispatchEvent(41, -1);
                  break;
               case 21:
                  currentTitle = GameUtil.getString(20);
                  initMenuGrid();
                  // itemRecords holds 15 ints per record, so this counts records and walks them
                  // from last to first.
                  int index = itemRecords.length / 15;

                  while(--index >= 0) {
                     if(player.isKnown(index)) {
                        setMenuEntry(index, 3, index);
                     }
                  }

                  if(Unit.lastSlot != -1) {
                     cursorPosition = Unit.lastSlot;
                  } else {
                     selectFirstFilled();
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 22:
                  currentTitle = GameUtil.getString(19);
                  initMenuGrid();
                  int size = player.items.size();

                  while(--size >= 0) {
                     Item item;
                     // Only items with bit 8 set in counts[10] are listed. Each item's grid
                     // position comes from column 7 of its entityTable row.
                     if(((item = (Item)player.items.elementAt(size)).counts[10] & 8) != 0) {
                        int code = item.code;
                        setMenuEntry(entityTable[code][7], 2, size);
                     }
                  }

                  if(currentDialog != null) {
                     cursorPosition = currentDialog.counts[7];
                  } else {
                     selectFirstFilled();
                  }

                  updateTitle();
                  consumed = true;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               switch(action) {
               case 8:
                  dispatchEvent(41, -1);
                  break;
               default:
                  break;
               }
               break;
            case 5:
               // Scrolling starts only when scrollDir is 5. A key is ignored once scrollX2 or
               // scrollY2 has reached the bound for that direction.
               if(scrollDir == 5) {
                  switch(action) {
                  case 2:
                     if(scrollY2 >= 0) {
                        scrollDir = 0;
                     }
                     break;
                  case 3:
                     if(scrollX2 > 100) {
                        scrollDir = 3;
                     }
                     break;
                  case 4:
                     if(scrollX2 < 900) {
                        scrollDir = 1;
                     }
                     break;
                  case 5:
                     if(scrollY2 < 800) {
                        scrollDir = 2;
                     }
                     break;
                  default:
                     break;
                  }
               }

               // The key is never reported as used here, so later actions bound to the same key
               // still run.
               consumed = false;
               break;
            case 6:
               int slot = -1;
               switch(action) {
               case 2:
                  if((cursorPosition -= columns) < 0) {
                     cursorPosition += columns;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 3:
                  if(cursorPosition % columns > 0) {
                     --cursorPosition;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 4:
                  if(++cursorPosition >= columns * gridSize) {
                     --cursorPosition;
                  }

                  // Moving right never lands on the first cell of the second half. For example,
                  // with columns 4 and gridSize 4, the cursor stays on 7 instead of reaching 8.
                  if(cursorPosition == columns * gridSize / 2) {
                     --cursorPosition;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 5:
                  if((cursorPosition += columns) >= columns * gridSize) {
                     cursorPosition -= columns;
                  }

                  updateTitle();
                  consumed = true;
                  break;
               case 6:
               case 16:
                  selectSlot(cursorPosition);
                  consumed = true;
                  break;
               case 8:
               case 21:
               case 22:
                  clearSelection();
                  consumed = true;
                  break;
               // actions 12..20 (without 16) pick slots 0..7 directly
               case 20:
                  ++slot;
               case 19:
                  ++slot;
               case 18:
                  ++slot;
               case 17:
                  ++slot;
               case 15:
                  ++slot;
               case 14:
                  ++slot;
               case 13:
                  ++slot;
               case 12:
                  ++slot;
                  selectSlot(slot);
                  if(cursorMap != null) {
                     updateTitle();
                  }

                  consumed = true;
                  break;
               default:
                  consumed = false;
                  break;
               }
               break;
            case 8:
               switch(action) {
               case 0:
                  clearDirtyFlags = 1;
                  break;
               default:
                  break;
               }
               break;
            case 9:
            case 10:
               // Any action on sub-screens 9 and 10 clears the pending move state and the owner,
               // then returns to sub-screen 0.
               player.storedParam = -1;
               player.countdown = -1;
               player.owner = null;
               setScreen(0);
               break;
            default:
               break;
            }

            handled = consumed;
            break;
         case 1:
            if(action == 1) {
               setPaused(true);
               handled = true;
               break;
            }

            handled = objects[colorByte].handleKey(action, doubleTap, repeat);
            break;
         case 2:
            if(action == 1) {
               setPaused(false);
               handled = true;
               break;
            }

            // digit keys append one 4-bit digit to the entered code
            if(action >= 11 && action <= 20) {
               // action-11 gives 0–9. Each digit shifts lastTime left by 4, so digits 1 then 2
               // give 0x12. A long keeps only the last 16 digits.
               handleCode(lastTime = lastTime << 4 | action - 11);
            }
            break;
         case 3:
            if(action == 0 && !repeat) {
               // A fresh select skips the animation. If the panel is still opening, its pending
               // command runs at once before the panel closes.
               if(phase == 1) {
                  handleCommand2(focusIndex, 0);
               }

               phase = 0;
               resetLabels(lastKey);
               handled = true;
            }
            break;
         case 8:
            if(action == 0) {
               frameCount = -1;
            }
            break;
         case 9:
            if(action == 0) {
               // While isBusy is set, select sends command 4100 instead of dismissing the message.
               if(isBusy) {
                  handleCommand2(4100, 0);
                  break;
               }

               if(busy) {
                  messageLines = null;
                  itemCount = -1;
                  busy = false;
               }
            }
            break;
         case 10:
            handled = false;
            break;
         default:
            break;
         }
      } catch (Throwable error) {
         ;
      }

      return handled;
   }

   /**
    * Runs when a key that was held is let go. Releasing action 10 puts the player in phase 1
    * unless the phase is 9. It always returns false, so a release never stops the action scan.
    */
   private static boolean runAltAction(int action) {
      try {
         switch(currentLevel) {
         case 0:
            switch(cameraX) {
            case 0:
               if(player.phase != 9) {
                  switch(action) {
                  case 10:
                     player.setPhase((byte)1);
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      } catch (Throwable error) {
         ;
      }

      return false;
   }

   public static void applyScreenSize(int width, int height) {
      GameUtil.screenWidth = width;
      GameUtil.screenHeight = height;
      if(AdScreen.isLoading()) {
         setPaused(false);
      }

      if(hasScreen()) {
         // Menus form a stack from cursorY to colorByte inclusive. Every layer is refreshed for
         // the new size.
         for(int index = cursorY; index <= colorByte; ++index) {
            objects[index].refresh(true);
         }
      }

      if(currentLevel == 9 && itemCount != -1) {
         int savedItem = itemCount;
         boolean savedBusyFlag = isBusy;
         boolean savedBusy = busy;
         boolean newBusyFlag = savedBusyFlag;
         int newItem = savedItem;
         if(isBusy && !newBusyFlag) {
            newItem = itemCount;
            newBusyFlag = isBusy;
            savedBusy = busy;
         }

         isBusy = newBusyFlag;
         itemCount = newItem;
         busy = savedBusy;
         // The message is wrapped again for the new width, with 5 pixels left over, and the
         // message screen stays current.
         messageLines = GameUtil.wrapText(GameUtil.getString(newItem), Font.getDefaultFont(), GameUtil.screenWidth - 5);
         setPaused(true);
         currentLevel = 9;
      }
   }

   public static void delayBriefly() {
      try {
         Thread.sleep(200L);
      } catch (Exception error) {
         ;
      }
   }

   /**
    * Starts a panel animation of the given type. phase 1 means opening. Setting currentLevel to -1
    * makes run() choose the screen again before the next paint.
    */
   public static void startTransition(int key, int command) {
      lastKey = key;
      focusIndex = command;
      phase = 1;
      keyState = getPanelHeight(lastKey, phase);
      cursor = 0;
      currentLevel = -1;
   }

   public final void run() {
      // A pass that ends with currentLevel at -1 runs again at once, with no repaint in between.
      // The loop returns with no further scheduling once running is false.
      do {
         try {
            this.frameTime = System.currentTimeMillis();
            long elapsed;
            // Each frame lasts at least 100 ms. If 30 ms passed since the last frame, it sleeps 70
            // ms.
            if((elapsed = this.frameTime - this.startTime) < 100L) {
               long wait = 100L - elapsed;

               try {
                  Thread.sleep(wait);
               } catch (Exception error) {
                  ;
               }
            }

            this.startTime = System.currentTimeMillis();
            selectState: {
               // Screen priority runs as follows. A pending message wins first. Levels 0, 6 and 7
               // are kept as they are. After those come the loader, then the splash, then the
               // pause screen, then a transition, then a menu, then the game.
               if(itemCount != -1) {
                  currentLevel = 9;
               } else if(currentLevel != 0 && currentLevel != 6 && currentLevel != 7) {
                  if(assets != null) {
                     currentLevel = 5;
                  } else if(splashImage != null) {
                     // Each splash image shows for 3000 ms, or 30 frames. Images load in order as
                     // /s1.png, /s2.png and so on. The first one that is missing ends the splash
                     // and sends command 6145.
                     if((frameCount -= 100) <= 0) {
                        frameCount = 3000;

                        try {
                           splashImage = Image.createImage("/s" + ++cameraX + ".png");
                        } catch (Exception error) {
                           splashImage = null;
                           cameraX = -1;
                           handleCommand2(6145, 0);
                           break selectState;
                        }
                     }

                     currentLevel = 8;
                  } else {
                     if(loaded) {
                        if(!AdScreen.isLoading() || AdScreen.mode != 2) {
                           currentLevel = 2;
                           break selectState;
                        }

                        setPaused(false);
                     }

                     if(phase != 0) {
                        currentLevel = 3;
                     } else if(colorByte != -1) {
                        currentLevel = 1;
                     } else {
                        currentLevel = 0;
                     }
                  }
               }
            }

            // screenState works as a clock that gains 100 per frame, but only while loaded is
            // false. Time spent with loaded set does not count toward the double-tap window.
            if(!loaded) {
               screenState += 100;
            }

            updateActions();
            switch(currentLevel) {
            case 0:
               // frameCount is a one-shot timer, and 0 means it is off. When it runs out, cmdCode
               // is sent once.
               if(frameCount != 0 && (frameCount -= 100) <= 0) {
                  frameCount = 0;
                  handleCommand2(cmdCode, 0);
               }

               updateState();
               break;
            case 1:
               AdScreen.layout2(true);
               break;
            case 3:
               // cursor counts up while the panel opens and down while it closes. When it passes
               // keyState, the pending command runs and the panel starts closing from its closing
               // height. Dropping below 0 ends the transition.
               cursor += phase;
               if(phase == 1) {
                  if(cursor > keyState) {
                     handleCommand2(focusIndex, 0);
                     focusIndex = -1;
                     phase = -1;
                     cursor = keyState = getPanelHeight(lastKey, phase);
                  }
                  break;
               }

               if(cursor < 0) {
                  phase = 0;
                  resetLabels(lastKey);
               }
               break;
            case 5:
               // Waits for the loader thread to finish, then sends its result and slot once and
               // drops the thread.
               if(assets != null && !assets.isAlive()) {
                  handleCommand2(assets.result, assets.slot);
                  setPaused(false);
                  assets = null;
               }
               break;
            default:
               break;
            }

            Thread.yield();
         } catch (Throwable error) {
            ;
         }

         if(!running) {
            return;
         }
      } while(currentLevel == -1);

      // Queues the next frame on the UI thread after this one.
      Display.getDisplay(this).callSerially(this);
      canvas.repaint();
   }

   public static synchronized void paint(Graphics graphics) {
      try {
         switch(currentLevel) {
         case 0:
         case 1:
         case 3:
         case 7:
            if(colorByte == -1) {
               paintScreen(graphics);
            } else {
               // When the bottom menu is autoSize, it draws its own background and the game screen
               // is not painted under it.
               if(objects[cursorY].autoSize) {
                  Menu.drawBackground(graphics, objects[cursorY]);
               } else {
                  paintScreen(graphics);
               }

               for(int index = cursorY; index <= colorByte; ++index) {
                  Menu.paint(graphics, objects[index]);
               }

               Menu.drawSoftKeys(graphics, objects[colorByte]);
            }

            if(phase != 0) {
               int type = lastKey;
               int step = cursor;
               int total = keyState;
               byte direction = phase;
               switch(type) {
               case 0:
                  // Slide offset for the panel. It uses n = 2·(total−step) frames, with dy = 1+…+n
                  // and dx summing down from 2·total−1. For total 4 and step 3, n is 2, dx is 7+6
                  // = 13 and dy is 1+2 = 3. At step = total the offset is 0.
                  int limit = total << 1;
                  int dy = 0;
                  int dx = 0;
                  int stepY = 0;
                  int stepX = limit;

                  for(int frame = step << 1; frame < limit; ++frame) {
                     --stepX;
                     dx += stepX;
                     ++stepY;
                     dy += stepY;
                  }

                  graphics.translate(dx, dy);
                  drawInventory(graphics, false);
                  graphics.translate(-dx, -dy);
                  break;
               case 2:
               case 3:
                  GameUtil.setColor(graphics, GameUtil.getColor(32));
                  String[] lines;
                  if((lines = labels) != null) {
                     // One label line appears every two steps.
                     int count = Math.min(step / 2, lines.length);
                     int y = 0;

                     for(int line = 0; line < count; ++line) {
                        GameUtil.drawText(graphics, 5, y, lines[line], 2, 20, 0, GameUtil.getColor(33), 0);
                        y += GameUtil.getLineHeight(2);
                     }
                  }
                  break;
               case 4:
                  Menu menu;
                  int top = (menu = topScreen()).contentLeft;
                  graphics.setColor(GameUtil.getColor(32));

                  for(; top < menu.contentBottom; top += 8) {
                     for(int row = 0; row < step; ++row) {
                        // total−1 is used as a bit mask, so the line offsets wrap correctly only
                        // when keyState is a power of two.
                        int lineY = top + (row * 3 & total - 1);
                        graphics.drawLine(menu.contentTop, lineY, menu.contentRight, lineY);
                     }
                  }
                  break;
               case 5:
                  if(direction == -1) {
                     GameUtil.setColor(graphics, GameUtil.createBar(0, 5683455, step, 10));
                     paintBackground(graphics);
                  } else {
                     drawStatusBars(graphics, type, step);
                  }
                  break;
               case 6:
                  if(direction == -1) {
                     GameUtil.setColor(graphics, GameUtil.createBar(0, 14483456, step, 10));
                     paintBackground(graphics);
                  } else {
                     drawStatusBars(graphics, type, step);
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 2:
            if(topScreen() == null) {
               paintMapOverlay(graphics);
               break;
            }

            GameUtil.setColor(graphics, 16777215);
            String[] text;
            int half = (text = GameUtil.wrapText(GameUtil.getString(48) + "\n" + GameUtil.getString(49) + " " + GameUtil.getString(readFirstValue()), GameUtil.getFont(0), GameUtil.screenWidth - 10)).length * GameUtil.getLineHeight(0) / 2;

            for(int line = 0; line < text.length; ++line) {
               GameUtil.drawText(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - half + line * GameUtil.getLineHeight(0), text[line], 0, 17, 0, GameUtil.getColor(16), 0);
            }
            break;
         case 4:
            break;
         case 5:
            if(assets != null) {
               paintLoadingScreen(graphics, assets.mode, assets.progress);
            }
            break;
         case 6:
            break;
         case 8:
            GameUtil.setColor(graphics, GameUtil.getColor(0 + cameraX));
            // Anchor 20 is Graphics.TOP|LEFT, so the image's top-left corner is placed to centre
            // it on screen.
            graphics.drawImage(splashImage, (GameUtil.screenWidth - splashImage.getWidth()) / 2, (GameUtil.screenHeight - splashImage.getHeight()) / 2, 20);
            break;
         case 9:
            paintMessage(graphics);
            break;
         case 10:
            break;
         default:
            break;
         }
      } catch (Throwable error) {
         ;
      }

   }

   private static void paintMessage(Graphics graphics) {
      GameUtil.setColor(graphics, 0);
      if(messageLines != null) {
         int height;
         // Centres the block of lines vertically: y = (screenHeight − lineHeight·lines)/2.
         int y = (-((height = Font.getDefaultFont().getHeight()) * messageLines.length) + GameUtil.screenHeight) / 2;

         for(int line = 0; line < messageLines.length; ++line) {
            GameUtil.drawText(graphics, GameUtil.screenWidth / 2, y, messageLines[line], -1, 17, 1, 16777215, 0);
            y += height;
         }
      }
   }

   /**
    * Always returns null.
    */
   public static LoadThread detachLoader() {
      assets = null;
      return null;
   }

   /**
    * In each action entry, index 0 is the action id, index 1 the flags and index 2 the last press
    * time. Only the key codes from index 3 on are remapped.
    */
   public static void remapActions() {
      int length = actions.length;

      while(--length >= 0) {
         int[] action;
         int index = (action = actions[length]).length;

         while(--index >= 3) {
            action[index] = findIndex(action[index]);
         }
      }

   }

   // Compares the keys held now with the previous frame and fires press, repeat and release handlers.
   private static void updateActions() {
      // mapFlags keeps last frame's set of matched actions, and mapWidth is rebuilt for this
      // frame. Each set is one bit per action, so there can be at most 32 actions.
      mapFlags = mapWidth;
      mapWidth = 0;
      // Keys reported as pressed this frame become active.
      activeFlags |= pressedFlags;
      if(mapHeight != 0) {
         // A key that is both pressed and released within one frame is not removed until the next
         // frame, so a very short tap is still seen for one frame.
         int released = (mapHeight &= activeFlags) & ~pressedFlags;
         mapHeight &= ~released;
         activeFlags &= ~released;
      }

      pressedFlags = 0;
      int keys = activeFlags;
      int length = actions.length;

      while(--length >= 0) {
         boolean handled = false;
         boolean matched = false;
         // This decides whether the key is held from the last frame or freshly pressed.
         boolean wasDown = (mapFlags & 1 << length) != 0 && (mapHeight & 1 << length) == 0;
         int[] action;
         int flags = (action = actions[length])[1];
         int index = action.length;

         while(--index >= 3) {
            if((keys & 1 << action[index]) != 0) {
               matched = true;
               break;
            }
         }

         if(matched) {
            mapWidth |= 1 << length;
            if(wasDown) {
               if((flags & 2) != 0) {
                  handled = runAction(action[0], false, true);
               }
            } else {
               boolean doubleTap = false;
               int now = screenState;
               // Flag 1 fires on press, flag 2 fires on repeat while held, and flag 4 fires on a
               // double tap. A double tap means a second press within 500 on the screenState
               // clock, or 5 frames. With only flag 4 set, a single press does nothing but record
               // its time.
               if((flags & 4) != 0) {
                  doubleTap = now - action[2] <= 500;
               }

               action[2] = now;
               if((flags & 1) != 0 || doubleTap) {
                  handled = runAction(action[0], doubleTap, false);
               }
            }
         } else if(wasDown) {
            handled = runAltAction(action[0]);
         }

         // Actions are scanned from the highest index down. The first one that uses the key stops
         // the scan, so lower-index actions on the same key do not fire this frame.
         if(handled) {
            mergeFlags();
            return;
         }
      }

   }
}
