/*
 * Engine keeps most game state in static fields that tick() and the drawing helpers share,
 * including the unit and effect arrays, the frame timers, the popup geometry and the per-slot
 * level and cooldown tables. Each call to tick() branches on frameTick, and case 1 runs the main
 * frame: unit animation, player upkeep, the death check, effects, the idle and confirm countdowns,
 * and a fade that sets up a scene at its peak. Popup helpers depend on call order: positionPopup
 * or positionPopupFixed sets menuX, menuTop and menuHeight, computeListLayout then sets menuY, and
 * drawListItem advances menuY by 14 for each row. actionCodes is built by initBuffer followed by
 * appendByte calls, and levels and cooldowns are parallel arrays indexed by the same slot.
 */
package game;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.GameCanvas;
import unnamed.BinArchive;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Input;
import unnamed.Effect;
import unnamed.Screen;
import unnamed.AnimationTimer;
import unnamed.ScriptVm;

public final class Engine {
   public static byte mode = 0;
   /**
    * tick() switches on this value, using 1 for the main frame and 17, 29, 34 and 47 for the
    * smaller branches; drawMenuItems also reads frameTick - 10 as the highlighted icon in rows 10
    * to 15.
    */
   public static int frameTick;
   public static int selectedIndex = -1;
   public static GameScreen engine;
   public TileMap tileMap;
   public static BattleUnit player;
   public static BattleUnit companion;
   /**
    * Fixed capacity of 30, but tick() only walks the first unitCount entries, so that many entries
    * must be filled.
    */
   public static BattleUnit[] sprites = new BattleUnit[30];
   public static int unitCount;
   /**
    * Fixed capacity of 30, and only the first effectCount entries are updated.
    */
   public static Effect[] effectSlots = new Effect[30];
   public static int effectCount;
   /**
    * Consumed by tick() on the first main frame where the player is alive, no Screen is active and
    * GameScreen.state is 6, which then sets expLost.
    */
   public static boolean expLossPending;
   public static int selectedIndex2;
   private static boolean blinkFlag;
   public static int flashColor = -1;
   public static int scrollX;
   public static int scrollY;
   public static int counter;
   public boolean enabled = true;
   private int timer;
   private boolean dirty1;
   private byte anchor;
   private AnimationTimer animationTimer;
   private int pageIndex;
   private byte[] buffer = null;
   private static boolean suspended;
   private static boolean locked;
   public static boolean busy;
   private static boolean dialogActive;
   private static boolean dialogPhase;
   private static int dialogTimer;
   public static boolean battleState;
   public static boolean paused;
   private static boolean dialogOpen;
   public static boolean menuOpen;
   public static boolean alertShown;
   /**
    * Grows while checkIdleTrigger() holds and autoMode is off, and once it passes 80 it resets and
    * sets confirmed.
    */
   public static int idleTicks;
   public static boolean confirmed;
   /**
    * Counts frames after confirmed is set, which gives seven steps with a flash at steps 3 and 6
    * before the screen opens.
    */
   private static int bonusTotal;
   public static boolean expLost;
   private static String messageText;
   public static boolean messageShown;
   private static byte[][] slotFlags = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
   private static byte[] rowFlags = {1, 1, 1, 1};
   /**
    * A value below 6 climbs back by one per main frame, so 6 is the resting value, and a slot set
    * to 2 recovers in 4 frames.
    */
   public static int[] slotTimers = {6, 6, 6, 6, 6, 6};
   public static boolean selecting;
   public static boolean batchFull;
   private static int cX;
   private static int cY;
   public static boolean progressPending;
   private static int progressTimer;
   private static int walkTimer;
   private static int walkFrame;
   private boolean active;
   private int blinkTimer;
   private static int pageCount;
   private static int holdTimer;
   public static boolean holding;
   /**
    * Rows are read by loadStats, which takes only entries 0 and 1.
    */
   private static int[][] statTable;
   /**
    * Parallel to levels, filled from the level by resetCooldown and counted down to 0 by
    * decrement.
    */
   private static int[] cooldowns;
   public static byte[] levels;
   private static byte[] tempCodes;
   /**
    * Each entry picks a 12-pixel-high strip of image 58 when drawListItem draws that row.
    */
   private static byte[] actionCodes;
   /**
    * spinnerFrame selects one of three equal-width frames in image 33, and spinnerTick drives the
    * cycle.
    */
   private static int spinnerFrame;
   private static int spinnerWidth;
   private static int spinnerHeight;
   private static int spinnerTick;
   public static boolean autoPlay;
   private static int menuY;
   private static int menuSelection;
   private static int menuX;
   private static int menuTop;
   private static int menuHeight;
   private static int tabIndex;
   private boolean moving;
   /**
    * Magnitude of the displacement that startMove writes into dir or pos.
    */
   private int step = 4;
   private int speed = 0;
   private int dir;
   private int pos;
   /**
    * Advanced once per drawMenuItems call and drives the highlight blink.
    */
   private static int menuBlinkTick;
   /**
    * The spawn arrays are read as {x, y} pairs by the fade setup for state 73, which uses only the
    * x of guardSpawn.
    */
   private static final int[] playerSpawn;
   private static final int[] companionSpawn;
   private static final int[] guardSpawn;
   private static final int[] npcSpawn;
   public static boolean titleLoaded;
   public static boolean pendingAction;
   public static boolean hasInvite;
   private static int frameCounter;
   public static boolean autoMode;
   /**
    * Chooses which scene setup runs when the dialog fade reaches its peak.
    */
   private int currentState;

   // Advances the game state by one frame.
   private void tick() {
      // Incremented on every call, whatever frameTick is.
      BattleUnit.globalTick++;
      switch(frameTick) {
      case 1:
         {
         Engine self = this;
         if(sprites != null) {
            // Two separate passes, so every unit advances its attack frame before any unit runs
            // onBattleEnd.
            for(int index = 0; index < unitCount; ++index) {
               sprites[index].advanceAttackFrame();
            }

            for(int index = 0; index < unitCount; ++index) {
               sprites[index].onBattleEnd();
            }
         }

         if(sprites != null) {
            for(int index = 0; index < unitCount; ++index) {
               sprites[index].advanceDamageAnim();
            }
         }

         player.onTargetLost();
         Engine timerOwner = self;
         // Once dirty1 is set with timer at 0, it stays set for 26 main frames: timer climbs to
         // 26, passes 25, then both are cleared.
         if(self.dirty1) {
            timerOwner.timer++;
            if(timerOwner.timer > 25) {
               timerOwner.timer = 0;
               timerOwner.dirty1 = false;
            }
         }

         for(int index = 0; index < slotTimers.length; ++index) {
            if(slotTimers[index] < 6) {
               ++slotTimers[index];
            }
         }

         // Fires only once per pending loss, because expLossPending is cleared before the dialog
         // is shown and the player is paused.
         if(player.health > 0 && expLossPending && !Screen.isActive() && GameScreen.state == 6) {
            expLossPending = false;
            expLost = true;
            GameScreen.showDialog(160, 100, 0, "M\u1ea5t 10% kinh nghi\u1ec7m", 1, false, 11);
            player.onPause();
         }

         ++frameCounter;
         // The turn counter stops while actionState is 2.
         if(player.actionState != 2) {
            ++player.turnCount;
         }

         player.onCancel();
         if(player.targetIndex != -1) {
            player.clearStatusFlag(player.targetIndex);
         }

         player.onReset();
         // In action states 0 and 1 the player is hidden on every main frame.
         if(player.actionState == 1 || player.actionState == 0) {
            player.setVisible(false);
         }

         // Excluding states 3 and 5 keeps this from firing again on later frames once the player
         // has been switched to action 3.
         if(ScriptVm.counters[0] <= 0 && player.health <= 0 && player.actionState != 3 && player.actionState != 5) {
            player.setAction((byte)3);
            GameScreen.selectMenuItem(7);
            GameScreen.forceRefresh = true;
         }

         TileMap map = this.tileMap;
         TileMap.reset();
         // Effects update only while a Screen is active, and the shared animFrame moves only in
         // that case too.
         if(Screen.isActive() && effectCount > 0) {
            for(int index = 0; index < effectCount; ++index) {
               effectSlots[index].update();
            }

            // animFrame swings between 0 and 2, and each clamp holds the end value one extra
            // frame: starting at 0 going up it runs 1, 2, 2, 1, 0, 0, 1 and so on.
            if(Effect.frameToggle) {
               --Effect.animFrame;
               if(Effect.animFrame < 0) {
                  Effect.animFrame = 0;
                  Effect.frameToggle = !Effect.frameToggle;
               }
            } else {
               ++Effect.animFrame;
               if(Effect.animFrame > 2) {
                  Effect.animFrame = 2;
                  Effect.frameToggle = !Effect.frameToggle;
               }
            }
         }

         // The counter pauses in autoMode, but the threshold check still runs, so a count already
         // past 80 still fires.
         if(checkIdleTrigger()) {
            if(!autoMode) {
               ++idleTicks;
            }

            if(idleTicks > 80) {
               idleTicks = 0;
               alertShown = false;
               confirmed = true;
            }
         }

         // With bonusTotal starting at 0, flashColor is set at counts 3 and 6, and at count 7 the
         // flag and counter reset and screen 0 opens.
         if(confirmed) {
            ++bonusTotal;
            if(bonusTotal % 3 == 0) {
               flashColor = 16777215;
            }

            if(bonusTotal > 6) {
               confirmed = false;
               bonusTotal = 0;
               GameScreen.openScreen(0, 500, 275, (byte)2, true);
            }
         }

         Engine blinkOwner = this;
         // blinkFlag is set whenever blinkTimer is odd and is never cleared here, so it stays true
         // after the first odd tick.
         if(active) {
            if(blinkOwner.blinkTimer % 2 == 1) {
               blinkFlag = true;
            }

            blinkOwner.blinkTimer++;
         }

         Engine fadeOwner = this;
         // Two-phase fade: while dialogPhase is true the timer rises, and when it passes 4 (at 5)
         // the phase flips and the scene setup for currentState runs once; the timer then falls
         // back to 0 over five frames and the fade ends.
         if(dialogActive) {
            if(dialogPhase) {
               ++dialogTimer;
               if(dialogTimer > 4) {
                  dialogPhase = !dialogPhase;
                  switch(fadeOwner.currentState) {
                  // Resets scroll and walk state, then places the player, the companion and the
                  // three units found by quest codes 26, 27 and 25; the units for 26 and 27 stand
                  // 15 pixels on either side of guardSpawn's x at npcSpawn's y.
                  case 73:
                     scrollY = 0;
                     scrollX = 0;
                     walkFrame = 0;
                     walkTimer = 0;
                     player.setAction((byte)0);
                     player.onAttackReceived((byte)3);
                     player.setPosition(playerSpawn[0], playerSpawn[1]);
                     companion.setAction((byte)0);
                     companion.onFacingChanged(player.facing);
                     companion.setPosition(companionSpawn[0], companionSpawn[1]);
                     companion.onTurnBegin(2);
                     sprites[findQuestIndex((byte)26)].onFacingChanged((byte)2);
                     sprites[findQuestIndex((byte)27)].onFacingChanged((byte)3);
                     sprites[findQuestIndex((byte)25)].onFacingChanged((byte)2);
                     sprites[findQuestIndex((byte)26)].setPosition(guardSpawn[0] + 15, npcSpawn[1]);
                     sprites[findQuestIndex((byte)27)].setPosition(guardSpawn[0] - 15, npcSpawn[1]);
                     sprites[findQuestIndex((byte)25)].setPosition(npcSpawn[0], npcSpawn[1]);

                     // A failed archive load is swallowed, and getRawImage still runs on whatever
                     // titleImages now holds.
                     try {
                        (GameScreen.titleImages = new BinArchive("ttl", 28, 28)).load();
                     } catch (Exception ex) {}

                     GameScreen.titleBanner = GameScreen.titleImages.getRawImage(23);
                     GameScreen.unloadTitleImages();
                     titleLoaded = true;
                     break;
                  // The companion is placed 20 pixels beside the player at the same y: +20 when
                  // the player's facing is 2, -20 otherwise.
                  case 76:
                     player.setAction((byte)0);
                     player.onAttackReceived((byte)3);
                     player.setPosition(270, 232);
                     companion.setAction((byte)0);
                     companion.onPreAttack();
                     companion.setPosition(player.posX + (player.facing == 2?20:-20), player.posY);
                     break;
                  default:
                     break;
                  }
               }
            } else {
               --dialogTimer;
               if(dialogTimer <= 0) {
                  dialogActive = false;
                  if(autoMode) {
                     fadeOwner.animationTimer.stop();
                  }
               }
            }
         }

         // Case 1 ends with tickCounter(), the same call that cases 29 and 34 make.
         tickCounter();
         return;
         }
      case 17:
         // Short-circuit evaluation means progressTimer advances only while progressPending is
         // set; after it passes 7 one progress bit is added, and the timer is not reset here.
         if(progressPending && ++progressTimer > 7) {
            progressPending = false;
            addProgressBit((byte)findHitIndex());
         }
         break;
      case 29:
      case 34:
         tickCounter();
         return;
      case 47:
         // While holding, holdTimer climbs until holdTimer / 4 exceeds 2, so it stops at 12; at
         // 11, 11 / 4 = 2 lets one more step through.
         if(holding) {
            if(holdTimer / 4 <= 2) {
               ++holdTimer;
               return;
            }
            break;
         }

         // After release the timer falls by one per frame, so from 12 it reaches 0 in 12 frames,
         // then sets pending state 1 and stops the timer in autoMode.
         --holdTimer;
         if(holdTimer <= 0) {
            setPendingState(1);
            if(autoMode) {
               animationTimer.stop();
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Only clears the flag; dir, pos and speed keep their last values.
    */
   public final void stopMoving() {
      this.moving = false;
   }

   /**
    * Directions 0 and 1 move along pos and 2 and 3 along dir, by step; with step 4, direction 2
    * gives dir -4 and pos 0. Any other direction keeps the previous dir and pos but still starts
    * the timer.
    */
   public final void startMove(int direction, int speed) {
      this.moving = true;
      this.speed = speed;
      switch(direction) {
      case 0:
         this.dir = 0;
         this.pos = -this.step;
         break;
      case 1:
         this.dir = 0;
         this.pos = this.step;
         break;
      case 2:
         this.dir = -this.step;
         this.pos = 0;
         break;
      case 3:
         this.dir = this.step;
         this.pos = 0;
         break;
      default:
         break;
      }

      this.animationTimer.start();
   }

   /**
    * Repeats image along length and clips the run to exactly length: with length 100 and width 30,
    * 100 / 30 + 1 = 4 tiles cover 120 pixels, and the clip trims them to 100. Orientations 2 and 3
    * run vertically, with clip width equal to the image height and steps of the image width.
    */
   private static void drawTiled(Image image, int x, int y, int length, byte orientation) {
      int index;
      switch(orientation) {
      case 0:
         GameCanvas.graphics.setClip(x, y, length, image.getHeight());

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.graphics.drawImage(image, x + index * image.getWidth(), y, 20);
         }
         break;
      case 1:
         GameCanvas.graphics.setClip(x, y, length, image.getHeight());

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.drawRotated180(image, x + index * image.getWidth(), y, 20);
         }
         break;
      case 2:
         GameCanvas.graphics.setClip(x, y, image.getHeight(), length);

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.drawImage(image, x, y + index * image.getWidth(), 6);
         }
         break;
      case 3:
         GameCanvas.graphics.setClip(x, y, image.getHeight(), length);

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.drawImage(image, x, y + index * image.getWidth(), 5);
         }
         break;
      default:
         break;
      }

      // Resets the clip to the full 240 by 320 area so later drawing is not trimmed.
      GameCanvas.graphics.setClip(0, 0, 240, 320);
   }

   public static void drawCursor(int x, int y) {
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(57), x, y, 36);
   }

   public static void drawHeart(int x, int y) {
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(3), x, y, 40);
   }

   /**
    * A negative rgbColor fills a solid rectangle inset by 2 pixels; any other value is passed on
    * to drawTiledImage. After the fill come the top, left and right edges, then the bottom edge,
    * then the corner pieces and ornaments. The flag parameter is not read.
    */
   public static void drawDialog(int x, int y, int w, int h, int rgbColor, boolean flag) {
      int ix = x + 5;
      if (rgbColor < 0) {
         int ix1 = x + 2;
        GameCanvas.graphics.setColor(528441);
        GameCanvas.graphics.fillRect(ix1, y + 2, w - 4, h - 4);
      } else {
         drawTiledImage(rgbColor, x + 2, y + 2, w - 4, h - 4);
      }

      // The top, left and right runs are shortened by 10 pixels so the corner images drawn
      // afterward cover the ends.
      drawTiled(GameScreen.mainImages.getRawImage(63), ix, y, w - 10, (byte)0);
      drawTiled(GameScreen.mainImages.getRawImage(63), x, y + 5, h - 10, (byte)2);
      drawTiled(GameScreen.mainImages.getRawImage(63), x + w - GameScreen.mainImages.getRawImage(63).getHeight(), y + 5, h - 10, (byte)3);
      final Image bottomImage = GameScreen.mainImages.getRawImage(13);
      int bottomY = y + h - GameScreen.mainImages.getRawImage(13).getHeight();
      int bottomWidth = w - 20;
      int clipY = bottomY;
      int clipX = ix;
      int imageWidth = bottomImage.getWidth();
      // Bottom tiles advance by imageWidth - 8: with a 28-pixel image and w 172, each step is 20
      // and 152 / 20 + 1 = 8 tiles are drawn.
      int tileStep = imageWidth - 8;
      int tileCount = bottomWidth / tileStep + 1;
      GameCanvas.graphics.setClip(clipX, clipY, bottomWidth, bottomImage.getHeight());

      for(int index = 0; index < tileCount; ++index) {
         GameCanvas.drawClipped(bottomImage, clipX + index * tileStep, clipY, 8, 0, 100, 100);
      }

      GameCanvas.graphics.setClip(0, 0, 240, 320);
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(14), x, y, 20);
      GameCanvas.drawMirrored(GameScreen.mainImages.getRawImage(14), x + w, y, 24);
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(13), x, y + h, 36);
      GameCanvas.drawMirrored(GameScreen.mainImages.getRawImage(13), x + w, y + h, 40);
      drawCursor(x + 4, y + h - 3);
      drawHeart(x + w - 4, y + h - 3);
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(16), x + w / 2, y + h - 1, 33);
   }

   /**
    * A highlighted icon alternates between tint 0 and -1 as menuBlinkTick advances, and other
    * icons use 127. The rows are chosen by data: 10 to 15 highlight frameTick - 10, 2 to 8 draw
    * image data + 86 alone, and 16 to 19 draw icon rows keyed by tabIndex.
    */
   public static void drawMenuItems(int data, int pos) {
      // True for two of every six calls: ticks 0 and 1, then 6 and 7, since (tick / 2) % 3 must be
      // 0.
      boolean selectedL = ++menuBlinkTick / 2 % 3 == 0;
      int x = 120;
      // Image 85 and its mirror are both anchored at x 120, which gives a banner symmetric about
      // that line.
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(85), x, pos, 24);
      GameCanvas.drawMirrored(GameScreen.mainImages.getRawImage(85), x, pos, 20);
      int index;
      if(data >= 10 && data <= 15) {
         for(index = 0; index < 6; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.mainImages.getImage(index + 68, (byte)(index == frameTick - 10?(selectedL?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }
      } else if(data >= 2 && data <= 8) {
         GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(data + 86), 120, pos + 5, 17);
      } else if(data == 16) {
         for(index = 0; index < 2; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(index + 26, (byte)(index == tabIndex?(selectedL?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }
      } else if(data == 17) {
         for(index = 0; index < 3; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(57, (byte)(tabIndex == index?(selectedL?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }

         GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(35, (byte)(tabIndex == 0?(selectedL?0:-1):127)), 58 + GameScreen.iconImages.getRawImage(57).getWidth() + 3, pos + 5, 24);
         GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(36, (byte)(tabIndex == 1?(selectedL?0:-1):127)), 58 + GameScreen.iconImages.getRawImage(57).getWidth() + 23 + 3, pos + 5, 24);
      } else if(data == 18) {
         for(index = 0; index < 2; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(index + 28, (byte)(index == tabIndex?(selectedL?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }
      } else if(data == 19) {
         for(index = 0; index < 5; ++index) {
            // Per-index pixel nudges: index 0 shifts right 2, index 1 left 1, index 3 right 1, and
            // index 4 down 1.
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(index + 30, (byte)(index == tabIndex?(selectedL?0:-1):127)), 58 + index * 23 + (index == 0?2:(index == 1?-1:(index == 3?1:0))), pos + 5 + (index == 4?1:0), 20);
         }
      }

   }

   /**
    * Five rows 21 pixels apart from y 112. Each row background is the top half of image 26 when
    * selected and the bottom half otherwise. The label is slice row of image 74, which is split
    * into five equal heights. Both reads go through lastImage, which must be set by the
    * getRawImage or getImage call just before.
    */
   private void drawSelectMenu() {
      this.paint();
      drawTiledImage(0, 0, 0, 240, 320);
      drawDialog(34, 96, 172, 154, -1, true);
      drawMenuItems(15, 70);

      for(int row = 0; row < 5; ++row) {
         GameScreen.mainImages.getRawImage(26);
         int width = GameScreen.mainImages.lastImage.getWidth();
         int halfHeight = GameScreen.mainImages.lastImage.getHeight() / 2;
         if(Engine.selectedIndex2 == row) {
            GameCanvas.drawClipped(GameScreen.mainImages.lastImage, (240 - width) / 2, 112 + row * 21, 0, 0, width, halfHeight);
         } else {
            GameCanvas.drawClipped(GameScreen.mainImages.lastImage, (240 - width) / 2, 112 + row * 21, 0, halfHeight, width, halfHeight);
         }

         GameScreen.mainImages.getImage(74, (byte)(row == Engine.selectedIndex2 ? 0 : -1));
         GameCanvas.drawClipped(GameScreen.mainImages.lastImage, (240 - GameScreen.mainImages.lastImage.getHeight()) / 2, 115 + row * 21, 0, GameScreen.mainImages.lastImage.getHeight() / 5 * row, GameScreen.mainImages.lastImage.getWidth(), GameScreen.mainImages.lastImage.getHeight() / 5);
      }

      if(Engine.pendingAction || Engine.hasInvite) {
         GameScreen.handleDialog();
      }

   }

   /**
    * The first list row sits 6 pixels below menuTop; drawListItem then moves down 14 pixels per
    * item.
    */
   private static void computeListLayout() {
      menuY = menuTop + 5 + 7 - 6;
   }

   /**
    * Call computeListLayout first, because menuY is shared and each call advances it.
    */
   private static void drawListItem(int item) {
      boolean selected = menuSelection == item;
      int x = menuX + 16;
      GameCanvas.drawClipped(GameScreen.mainImages.getImage(58, (byte)(selected?20:-1)), x, menuY, 0, 12 * actionCodes[item], 240, 12);
      menuY += 14;
   }

   /**
    * Integer division pairs levels: at level 5, (5 - 1) / 2 = 2, so values up to 2 pass, and at
    * level 1 only value 0 passes.
    */
   private static boolean hasLevel(int value) {
      return (player.level - 1) / 2 >= value;
   }

   private static void drawSelectArrow() {
      int arrowX = menuX + 30;
      // The arrow's row formula is menuTop + 12 + 14 * menuSelection, the same 14-pixel pitch the
      // items use.
      int arrowY = menuTop + 5 + 7 + 14 * menuSelection;
      GameCanvas.graphics.drawImage(GameScreen.mainImages.getRawImage(27), arrowX, arrowY, 3);
      GameCanvas.drawMirrored(GameScreen.mainImages.getRawImage(25), menuX + 2, menuTop + 5 + 7 + 14 * menuSelection, 6);
   }

   /**
    * Height is 14 per item plus 10, so 3 items give 52. The popup opens to the right of the column
    * and flips left if a 60-pixel box would reach x 201. It is centred on the row at 125 + row *
    * 21 and clamped to lie between 116 and 220. For row 4 with 3 items: 125 + 84 - 26 = 183, and
    * 183 + 52 reaches 220, so menuTop becomes 168.
    */
   private static void positionPopup(int row, int column, int itemCount) {
      menuHeight = itemCount * 14 + 10;
      int width = GameScreen.mainImages.getRawImage(32).getWidth();
      menuX = 54 + column * 22 + width / 2;
      if(menuX + 60 >= 201) {
         menuX = 54 + column * 22 - width / 2 - 60 - 5;
      }

      if(menuX + 60 >= 235) {
         menuX = 175;
      }

      menuTop = 125 + row * 21 - menuHeight / 2;
      if(menuTop <= 116) {
         menuTop = 116;
      } else if(menuTop + menuHeight >= 220) {
         menuTop = 220 - menuHeight;
      }

      drawInfoBox(menuX, menuTop, menuHeight, 5820641);
   }

   /**
    * Same sizing as positionPopup, but any x at or past 141 is pinned to 141 and the top limit is
    * 106.
    */
   private static void positionPopupFixed(int x, int y, int itemCount) {
      menuHeight = itemCount * 14 + 10;
      menuX = x;
      if(x + 60 >= 201) {
         menuX = 141;
      }

      if(menuX + 60 >= 235) {
         menuX = 175;
      }

      menuTop = y;
      if(y <= 106) {
         menuTop = 106;
      } else if(menuTop + menuHeight >= 220) {
    	  menuTop = 220 - menuHeight;
      }

      drawInfoBox(menuX, menuTop, menuHeight, 5820641);
   }

   /**
    * Centres the current frame on (x, y) and then advances the cycle, so the frame drawn is the
    * one chosen on the previous call. The frame size is computed only when a stored value is
    * negative.
    */
   private static void drawSpinner(int x, int y) {
      GameScreen.mainImages.getRawImage(33);
      if(spinnerWidth < 0 || spinnerHeight < 0) {
         spinnerWidth = GameScreen.mainImages.lastImage.getWidth() / 3;
         spinnerHeight = GameScreen.mainImages.lastImage.getHeight();
      }

      GameCanvas.drawClipped(GameScreen.mainImages.lastImage, x - spinnerWidth / 2, y - spinnerHeight / 2, spinnerFrame * spinnerWidth, 0, spinnerWidth, spinnerHeight);
      spinnerTick = ++spinnerTick % 6;
      // Frames run 0, 1, 2, 2, 1, 0
      switch(spinnerTick) {
      case 0:
         spinnerFrame = 0;
         break;
      case 1:
         spinnerFrame = 1;
         break;
      case 2:
         spinnerFrame = 2;
         break;
      case 3:
         spinnerFrame = 2;
         break;
      case 4:
         spinnerFrame = 1;
         break;
      case 5:
         spinnerFrame = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Must run before appendByte, which reads actionCodes.length.
    */
   private static void initBuffer() {
      actionCodes = new byte[1];
      actionCodes[0] = 0;
   }

   /**
    * Copies into an array one element longer on each call, so tempCodes and actionCodes end up as
    * the same array.
    */
   private static void appendByte(byte code) {
      tempCodes = new byte[actionCodes.length + 1];

      for(int index = 0; index < actionCodes.length; ++index) {
         tempCodes[index] = actionCodes[index];
      }

      tempCodes[tempCodes.length - 1] = code;
      actionCodes = tempCodes;
   }

   private static boolean hasPurchased() {
      return Input.poll(5, true) == 1;
   }

   /**
    * A null or empty entry both count as no text.
    */
   private static boolean hasText(byte index) {
      return ItemInfo.texts[index] == null?false:ItemInfo.texts[index].length() > 0;
   }

   /**
    * Image 23 is drawn three times, width / 3 apart, each clipped to width / 3; tint 0 when
    * highlighted and 127 otherwise.
    */
   private static void drawHeader(int x, int y, boolean highlighted) {
      GameScreen.mainImages.getImage(23, (byte)(highlighted?0:127));
      for(int part = 0; part < 3; ++part) {
         GameCanvas.drawClipped(GameScreen.mainImages.lastImage, x + GameScreen.mainImages.lastImage.getWidth() / 3 * part, y, 0, 0, GameScreen.mainImages.lastImage.getWidth() / 3, GameScreen.mainImages.lastImage.getHeight());
      }

   }

   /**
    * The cooldown is reset right away so it matches the new level; levels outside 1 to 4 leave the
    * old cooldown in place.
    */
   private static void setLevel(byte index, byte level) {
      levels[index] = level;
      resetCooldown(index);
   }

   public static byte getLevel(byte index) {
      return levels[index];
   }

   public static int getMax(byte index) {
      return cooldowns[index];
   }

   /**
    * Measures how far the cooldown has run down from its full value, scaled by 50. At level 2 with
    * a cooldown of 20, the result is (24 - 20) * 50 = 200; a full cooldown gives 0 and an empty
    * one 1200.
    */
   private static int getProgress(byte index) {
	   return (levelValue(levels[index]) - cooldowns[index]) * 50;
   }

   /**
    * Gives the same values that resetCooldown assigns, so levels and cooldowns must stay in step.
    */
   private static int levelValue(byte level) {
      switch(level) {
      case 1:
         return 8;
      case 2:
         return 24;
      case 3:
         return 40;
      case 4:
         return 80;
      default:
    	 return 0;
      }
   }

   /**
    * Stops at 0 and never goes negative.
    */
   public static void decrement(byte index) {
      if(cooldowns[index] > 0) {
         --cooldowns[index];
      }

   }

   public static void resetCooldown(byte index) {
      switch(levels[index]) {
      case 1:
         cooldowns[index] = 8;
         break;
      case 2:
         cooldowns[index] = 24;
         break;
      case 3:
         cooldowns[index] = 40;
         break;
      case 4:
         cooldowns[index] = 80;
         break;
      default:
         break;
      }

   }

   /**
    * Shows 12 text lines, 19 pixels apart from y 45, starting at listScroll and stopping at the
    * end of textLines. The scroll range is length - 11 when there are 12 or more lines, and 0
    * otherwise.
    */
   private void drawLoadingScreen() {
      this.paint();
      drawTiledImage(0, 0, 0, 240, 320);
      drawDialog(0, 35, 240, 285, -1, true);
      drawMenuItems(6, 8);
      drawScrollBar(GameScreen.listScroll, 227, 45, 245, GameScreen.textLines.length - 12 < 0?0:GameScreen.textLines.length - 12 + 1);

      for(int line = GameScreen.listScroll; line < 12 + GameScreen.listScroll && line < GameScreen.textLines.length; ++line) {
         drawMarkedText(GameScreen.textLines[line], 25, 45 + 19 * (line - GameScreen.listScroll), 13358335, (byte)2);
      }

   }

   private static void loadStats(int index) {
      cX = statTable[index][0];
      cY = statTable[index][1];
   }
}
