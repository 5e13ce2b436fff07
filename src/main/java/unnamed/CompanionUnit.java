/*
 * Runs an AI companion unit that follows the player, walks into range of a target and performs
 * skills started through startSkill. Each tick, update advances the animation for the current
 * state and calls updateAI, which uses updateApproach to choose between idle (0), walking (1), the
 * dive (3) and the skill action (20) from target distance and cooldown. tickStatusTimers moves up
 * to two homing shots and drains the skill timer. The target is kept as a side plus a unit id and
 * is looked up in Engine.sprites each time it is used. liftOffset, nearestIndex, rangeX/rangeY,
 * nextShot and the return fields are static, so every instance shares them. draw picks a frame set
 * for drawFrame, drawOverlay redraws the overlay parts of that set, and drawShots draws the shots.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import game.GameScreen;
import game.Engine;

public final class CompanionUnit extends PlayerUnit {
   /**
    * Vertical pixel lift subtracted from posY when drawing, and when placing skill boxes in view
    * mode 1; shot spawn subtracts it in every mode. Being static, one value serves all instances.
    */
   private static int liftOffset = 60;
   /**
    * Ticks spent in action 26; update sets liftOffset to liftStep × 6.
    */
   private static int liftStep;
   /**
    * Side of the current target. Value 1 makes getTargetX/getTargetY read Engine.player directly,
    * and retarget treats it as following the player.
    */
   private int targetSide;
   /**
    * unitId of the current target. It is found again by scanning Engine.sprites on every use
    * rather than being stored as an index.
    */
   private int targetId;
   /**
    * Static result slot of the nearest and farthest enemy searches; -1 means nothing qualified.
    * Callers read it straight after the search that fills it.
    */
   private static int nearestIndex;
   /**
    * Horizontal draw nudge, reset for each part in drawFrame: +10 when facing 2 and -10 when
    * facing 3, during skills 2, 3 and 7 or while the player is in state 9 or 5.
    */
   private int facingOffset;
   /**
    * Frame set chosen by the last draw call. drawOverlay reads it, so draw has to run first in a
    * frame; after state 5 it holds 390.
    */
   private int frameSetId;
   /**
    * Counts down in tickStatusTimers while an energy skill is engaged. Any negative value lets
    * updateApproach start action 20. startSkill sets it to -1 and a finished attack sets it to 40.
    */
   private int attackCooldown;
   /**
    * Value 1 draws frame set 67, applies liftOffset and lifts the 230–330 vertical limits. Other
    * values use frame sets 151/155 and clamp walking.
    */
   int viewMode;
   /**
    * Extra vertical draw offset: +5 per tick in the dive (state 3) and -8 per tick in the rise
    * (state 5). setAction clears it for every action except 5, so the rise starts from the depth
    * the dive reached.
    */
   private int slide;
   /**
    * Lets the walk frame advance only every second tick.
    */
   private int walkFrameTick;
   // two homing shots, tracked per slot
   private int[] shotX = new int[2];
   private int[] shotY = new int[2];
   private int[] shotDx = new int[2];
   private int[] shotDy = new int[2];
   /**
    * unitId of each shot's target, or -1 when no enemy was visible at launch.
    */
   private int[] shotTargetId = new int[2];
   private boolean[] shotActive = new boolean[2];
   /**
    * Ticks since the shot hit; the slot is freed after tick 6.
    */
   private int[] shotHitTimer = new int[2];
   private boolean[] shotHit = new boolean[2];
   /**
    * Slot the next launch overwrites; it alternates 0, 1, 0. Slot 0 aims at the nearest visible
    * enemy and slot 1 at the farthest.
    */
   private static int nextShot = 0;
   /**
    * Ticks since launch. Only the straight-flight path without a target reads it.
    */
   private int[] shotAge = new int[2];
   /**
    * Filled by skill 1 just before it opens screen 0: the player position, GameScreen flag 1 and
    * the status of the selected slot.
    */
   public static boolean returnPending;
   public static int returnItem;
   public static int returnX;
   public static int returnY;
   public static int returnIcon;
   /**
    * Written by computeRange directly before isInRange and updateApproach read them, so they never
    * carry over between calls.
    */
   private static int rangeX;
   private static int rangeY;
   /**
    * Captured at class initialisation, while liftOffset still holds 60, so it stays 35 even though
    * resetState and setAction later zero liftOffset.
    */
   private static final int DIVE_DEPTH = liftOffset - 25;

   /**
    * Resets every per-battle field, including the statics shared by all instances, so a later
    * CompanionUnit starts from zero; liftOffset ends at 0 here until enterViewMode or the lift action
    * raises it again.
    */
   public final void resetState() {
      liftOffset = 0;
      liftStep = 0;
      this.targetSide = 0;
      this.targetId = 0;
      nearestIndex = 0;
      this.facingOffset = 0;
      this.frameSetId = 0;
      this.attackCooldown = 0;
      // With nextShot back at 0, the next launch uses slot 0 and aims at the nearest enemy.
      nextShot = 0;
      returnItem = 0;
      returnY = 0;
      returnX = 0;
      returnIcon = 0;
      rangeY = 0;
      rangeX = 0;
      returnPending = false;
   }

   public CompanionUnit(Engine game, int x, int y) {
      // The x and y arguments are not passed on; the unit always starts at (48, 96), as set again
      // below.
      super(game, 48, 96, (byte)2);
      // Facing 2 points left; it also sets moveDirection and the per-step offsets, so
      // applyDirectionStep on the next line only rewrites the same values.
      this.turn((byte)2);
      this.applyDirectionStep((byte)2);
      this.viewMode = 1;
      // Action 0 also zeroes slide through setAction.
      this.setAction((byte)0);
      this.setPosition(48, 96);
      // Side 4 is never picked by the enemy searches, which accept only sides 2 and 5, so the unit
      // never targets itself.
      this.side = 4;
      this.setTarget(Engine.player);
      // The base reset runs before this class's resetState, so the statics end at zero. After
      // construction liftOffset is 0 even though viewMode is 1, until enterViewMode or action 26
      // raises it.
      super.resetState();
      this.spriteWidth = 30;
      this.spriteHeight = 42;
      this.boundsWidth = this.spriteWidth;
      // boundsHeight is the height the vertical walking clamp measures above posY (posY - 20 must
      // stay at or below 230… at or above 230).
      this.boundsHeight = 20;
      this.resetState();
   }

   /**
    * Returns the x of the unit with targetId, or -1 when no such unit is in the list; side 1
    * always reads the player.
    */
   private int getTargetX() {
      switch(this.targetSide) {
      case 1:
         return Engine.player.posX;
      default:
         for(int i = 0; i < Engine.unitCount; ++i) {
            if(this.targetId == Engine.sprites[i].unitId) {
               return Engine.sprites[i].posX;
            }
         }

         return -1;
      }
   }

   /**
    * Same lookup as getTargetX. For the player it returns posY + 1, and -1 when the unit is gone.
    */
   private int getTargetY() {
      switch(this.targetSide) {
      case 1:
         return Engine.player.posY + 1;
      default:
         for(int i = 0; i < Engine.unitCount; ++i) {
            if(this.targetId == Engine.sprites[i].unitId) {
               return Engine.sprites[i].posY;
            }
         }

         return -1;
      }
   }

   /**
    * Starts skill `skill`; a positive energy entry sets the timer to energy × 8 ticks (energy
    * 5 gives 40), and cooldown -1 lets the first attack go at once.
    */
   public final void startSkill(byte skill) {
      this.unitType = skill;
      this.skillEngaged = true;
      if(Skills.energy[this.unitType] > 0) {
         this.skillTimer = Skills.energy[this.unitType] << 3;
      }

      this.attackCooldown = -1;
      // Skills.kinds picks the start: kind 0 follows the player, kinds 1, 4 and 5 go straight to
      // action 20 where the unit stands, and kinds 2 and 3 look for the nearest visible enemy
      // first.
      switch(Skills.kinds[this.unitType]) {
      case 0:
         this.setTarget(Engine.player);
         return;
      case 1:
      case 5:
         this.setAction((byte)20);
         return;
      case 2:
      case 3:
         // Skill 5 searches side 2 only. Skill 6 includes side 5 but skips units carrying status
         // flag 4. Every other skill includes side 5.
         switch(this.unitType) {
         case 5:
            this.findNearestEnemy(false, false);
            break;
         case 6:
            this.findNearestEnemy(true, true);
            break;
         default:
            this.findNearestEnemy(false, true);
         }

         if(nearestIndex >= 0) {
            this.setTarget(Engine.sprites[nearestIndex]);
            return;
         }

         // No visible enemy, so the skill plays on the spot.
         this.setAction((byte)20);
         return;
      case 4:
         this.setAction((byte)20);
      default:
      }
   }

   /**
    * Re-picks a target when following the player, when the current unit target has left the unit
    * list, or when it has become passive.
    */
   private void retarget(boolean skipMarked, boolean includeSideFive) {
      // When following the player or when the target id is no longer in the list, the nearest
      // enemy becomes the target, falling back to the player when none is visible.
      if(this.targetSide == 1 || this.findTargetIndexById() < 0) {
         this.findNearestEnemy(skipMarked, includeSideFive);
         if(nearestIndex < 0) {
            this.setTarget(Engine.player);
            return;
         }

         this.setTarget(Engine.sprites[nearestIndex]);
         return;
      }

      // The target still exists; it is replaced only when it has become passive, using the same
      // nearest-or-player fallback.
      for(int i = 0; i < Engine.unitCount; ++i) {
         if(this.targetId == Engine.sprites[i].unitId && this.isPassiveType(Engine.sprites[i])) {
            this.findNearestEnemy(skipMarked, includeSideFive);
            if(nearestIndex < 0) {
               this.setTarget(Engine.player);
               return;
            }

            this.setTarget(Engine.sprites[nearestIndex]);
            return;
         }
      }
   }

   // picks the closest visible enemy into nearestIndex
   private void findNearestEnemy(boolean skipMarked, boolean includeSideFive) {
      nearestIndex = -1;

      for(int i = 0; i < Engine.unitCount; ++i) {
         // A unit qualifies when it is side 2 (or side 5 with includeSideFive), is not passive,
         // lacks flag 4 when skipMarked is set, and its box (centred on posX, bottom at posY)
         // overlaps the camera rectangle. Distance is Manhattan: an enemy at dx 30, dy 10 (40)
         // beats one at dx 20, dy 25 (45). The strict less-than keeps the earlier unit on ties.
         if((Engine.sprites[i].side == 5 && includeSideFive || Engine.sprites[i].side == 2) && !this.isPassiveType(Engine.sprites[i]) && (!Engine.sprites[i].hasStatusFlag(4) || !skipMarked) && Engine.overlaps(Engine.sprites[i].posX - Engine.sprites[i].spriteWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].spriteHeight, Engine.sprites[i].spriteWidth, Engine.sprites[i].spriteHeight, Engine.cameraX, Engine.cameraY, GameCanvas.SC_W, GameCanvas.SC_H) && (nearestIndex < 0 || Math.abs(Engine.sprites[i].posX - this.posX) + Math.abs(Engine.sprites[i].posY - this.posY) < Math.abs(Engine.sprites[nearestIndex].posX - this.posX) + Math.abs(Engine.sprites[nearestIndex].posY - this.posY))) {
            nearestIndex = i;
         }
      }

   }

   /**
    * Stores only side and id, not a reference, so later lookups notice when the unit leaves the
    * list.
    */
   private void setTarget(BattleUnit unit) {
      this.targetSide = unit.side;
      this.targetId = unit.unitId;
   }

   /**
    * Restores the full 60-pixel lift that resetState and setAction(26) clear.
    */
   public final void enterViewMode(int mode) {
      if(this.viewMode != mode) {
         this.viewMode = mode;
      }

      liftOffset = 60;
   }

   /**
    * Sets the per-tick velocity: direction 0 moves 6 up, 1 moves 6 down, 2 moves 6 left, 3 moves 6
    * right. Any other value leaves offsetX/offsetY unchanged. Walking state 1 adds these to the
    * position each tick.
    */
   public final void applyDirectionStep(byte direction) {
      switch(direction) {
      case 0:
         this.offsetX = 0;
         this.offsetY = -6;
         return;
      case 1:
         this.offsetX = 0;
         this.offsetY = this.viewMode == 1?6:6;
         return;
      case 2:
         this.offsetX = -6;
         this.offsetY = 0;
         return;
      case 3:
         this.offsetX = this.viewMode == 1?6:6;
         this.offsetY = 0;
         return;
      default:
      }
   }

   public final void setAction(byte action) {
      switch(action) {
      // Action 26 starts the lift from zero in view mode 1; update then raises liftOffset by
      // 6 each tick up to 60.
      case 26:
         liftStep = 0;
         if(this.viewMode != 1) {
            this.viewMode = 1;
         }

         liftOffset = 0;
         break;
      default:
         break;
      }

      // The lift reset for action 26 happens before the base state change. Any later action other
      // than 5 zeroes slide.
      super.setAction(action);
      if(action != 5) {
         this.slide = 0;
      }
   }

   /**
    * Only directions 2 and 3 change facing, so walking up or down keeps the last horizontal facing
    * for drawing. moveDirection and the step offsets are always updated.
    */
   public final void turn(byte direction) {
      switch(direction) {
      case 2:
      case 3:
         this.facing = direction;
         break;
      default:
         break;
      }

      this.moveDirection = direction;
      this.applyDirectionStep(direction);
   }

   /**
    * While skill 3 is engaged, cells 50 and 51 are swapped for 52 and 53 before the image is
    * fetched. This rewrites currentCell in place for the part being drawn.
    */
   private void swapSkillFrames() {
      if(this.skillEngaged) {
         switch(this.unitType) {
         case 3:
            switch(currentCell) {
            case 50:
               currentCell = 52;
               return;
            case 51:
               currentCell = 53;
            default:
               return;
            }
         default:
         }
      }

   }

   /**
    * During action 20 of skill 9, attackTimer steps 9 and 11 set Engine.flashColor to 16777215 and
    * steps 10 and 12 set it to 0. Other skills and states leave it untouched.
    */
   private void updateFlashColor() {
      switch(this.actionState) {
      case 20:
         switch(this.unitType) {
         case 9:
            switch(this.attackTimer) {
            case 9:
               break;
            case 10:
               Engine.flashColor = 0;
               return;
            case 11:
               break;
            case 12:
               Engine.flashColor = 0;
               return;
            default:
               return;
            }

            Engine.flashColor = 16777215;
            return;
         default:
         }
      default:
      }
   }

   /**
    * Redraws the parts of frame set frameSetId that drawFrame skips: kind 1 parts for every skill
    * except 10, and kind 2 parts only for skill 10. For skill 10 the x is fixed at 120 minus the
    * anchor instead of following posX.
    */
   public final void drawOverlay() {
      resourceLoader.getGroup(this.frameSetId);
      currentCell = 0;

      // Parts are walked from the last index down to 0, so part 0 is drawn last.
      for(int part = resourceLoader.current.frameCount - 1; part >= 0; --part) {
         // The low 12 bits of xOffsets give the cell. Bits 12–14 (>> 12 & 7) are passed to
         // drawFrame as the transform value.
         currentCell = resourceLoader.current.xOffsets[part] & 4095;
         switch(resourceLoader.current.kinds[part]) {
         case 1:
            if(this.unitType == 10) {
               continue;
            }
            break;
         case 2:
            if(this.unitType != 10) {
               continue;
            }
            break;
         default:
            continue;
         }

         this.swapSkillFrames();
         this.updatePalette();
         this.updateFlashColor();
         // Full alpha by default. For skill 5, cell 28 drops to 30 on attackTimer steps 0, 4 and 6
         // and to 60 on steps 1, 3 and 7.
         this.overlayAlpha = 100;
         if(this.skillEngaged) {
            switch(this.unitType) {
            case 5:
               if(currentCell == 28) {
                  switch(this.attackTimer) {
                  case 0:
                  case 4:
                  case 6:
                     this.overlayAlpha = 30;
                     break;
                  case 1:
                  case 3:
                  case 7:
                     this.overlayAlpha = 60;
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }
         }

         Group.groups[resourceLoader.current.heights[part]].getImage(currentCell, this.paletteIndex, this.overlayAlpha);
         // Facing 2 draws mirrored (last argument 2) and anchors from the right edge. With frame
         // width 40 and anchor 12 the left edge sits at posX - 28; facing 3 puts it at posX - 12.
         if(this.facing == 2) {
            ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], this.unitType == 10?120 - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX()):Screen.toScreenX(this.posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())), Screen.toScreenY(this.posY - (this.viewMode == 1?liftOffset:0) - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 2);
         } else {
            ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], this.unitType == 10?120 - resourceLoader.getAnchorX():Screen.toScreenX(this.posX - resourceLoader.getAnchorX()), Screen.toScreenY(this.posY - (this.viewMode == 1?liftOffset:0) - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 0);
         }
      }

   }

   /**
    * Draws the body parts, skipping the type 1 and 2 parts that drawOverlay draws. The anchor logic
    * matches drawOverlay, plus slide and a horizontal nudge.
    */
   private void drawFrame(int frameSet) {
      resourceLoader.getGroup(frameSet);
      currentCell = 0;

      for(int part = resourceLoader.current.frameCount - 1; part >= 0; --part) {
         currentCell = resourceLoader.current.xOffsets[part] & 4095;
         switch(resourceLoader.current.kinds[part]) {
         case 1:
         case 2:
            continue;
         }

         this.swapSkillFrames();
         this.updatePalette();
         this.updateFlashColor();
         // Cleared for each part; the player-state check below wins over the skill check when both
         // apply.
         this.facingOffset = 0;
         if(this.actionState == 20) {
            switch(this.unitType) {
            case 2:
            case 3:
            case 7:
               switch(this.facing) {
               case 2:
                  this.facingOffset = 10;
                  break;
               case 3:
                  this.facingOffset = -10;
               }
            }
         }

         // Player states 9 and 5 nudge the body the same way as skills 2, 3 and 7.
         if(Engine.player.actionState == 9 || Engine.player.actionState == 5) {
            switch(this.facing) {
            case 2:
               this.facingOffset = 10;
               break;
            case 3:
               this.facingOffset = -10;
            }
         }

         Group.groups[resourceLoader.current.heights[part]].getImage(currentCell, this.paletteIndex);
         if(this.facing == 2) {
            boolean keepOrientation = false;
            // Group 8 frames 37, 38 and 40 go through drawFrame without a mode argument, so
            // they are not flipped when facing left.
            if(resourceLoader.current.heights[part] == 8) {
               switch(currentCell) {
               case 37:
               case 38:
               case 40:
                  keepOrientation = true;
               default:
               }
            }

            if(keepOrientation) {
               ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(this.posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())) + this.facingOffset, Screen.toScreenY(this.posY + this.slide - (this.viewMode == 1?liftOffset:0) - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.xOffsets[part] >> 12 & 7);
            } else {
               ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(this.posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())) + this.facingOffset, Screen.toScreenY(this.posY + this.slide - (this.viewMode == 1?liftOffset:0) - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 2);
            }
         } else {
            ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(this.posX - resourceLoader.getAnchorX()) + this.facingOffset, Screen.toScreenY(this.posY + this.slide - (this.viewMode == 1?liftOffset:0) - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 0);
         }
      }

   }

   /**
    * currentCell -1 marks no frame chosen yet. View mode 1 uses frame set 67 for every non-skill
    * state; otherwise idle uses 155+ and walking 151+.
    */
   public final void draw() {
      currentCell = -1;
      switch(this.actionState) {
      case 0:
      // Lift action 26 uses the idle frames.
      case 26:
         this.frameSetId = (this.viewMode == 1?67:155) + this.animFrame;
         this.drawFrame(this.frameSetId);
         return;
      case 1:
         this.frameSetId = (this.viewMode == 1?67:151) + this.walkFrame;
         this.drawFrame(this.frameSetId);
         return;
      case 3:
         this.frameSetId = (this.viewMode == 1?67:155) + this.animFrame;
         this.drawFrame(this.frameSetId);
         return;
      case 5:
         this.frameSetId = (this.viewMode == 1?67:155) + this.animFrame;
         this.drawFrame(this.frameSetId);
         // State 5 draws a second frame set, 390, over the body and leaves frameSetId on it for
         // drawOverlay.
         this.frameSetId = 390;
         this.drawFrame(this.frameSetId);
         return;
      case 20:
         // Skill frames advance with attackTimer from each skill's frameBase, one frame set per
         // step.
         this.frameSetId = Skills.frameBase[this.unitType] + this.attackTimer;
         this.drawFrame(this.frameSetId);
         break;
      default:
         break;
      }
   }

   /**
    * Runs only outside the intro and title. It advances both shot slots, drains the timer of
    * energy skills with retargeting, and cancels the skill when the player enters state 3.
    */
   public final void tickStatusTimers() {
      if(!GameScreen.skipIntro && !Engine.titleLoaded) {
         for(int shot = 0; shot < 2; ++shot) {
            if(this.shotActive[shot]) {
               if(!this.shotHit[shot]) {
                  this.shotAge[shot]++;
                  // The target is looked up by id each tick; once it leaves the list the shot
                  // switches to straight flight.
                  if(findIndexById(this.shotTargetId[shot]) < 0) {
                     // no target: fly straight, then rise away
                     if(this.shotAge[shot] < 8) {
                        // Straight flight: age 1 fixes dx at ±7 from facing, ages 1–7 cover 49 px,
                        // and from age 8 the shot rises 7 px per tick until y goes below 0 and the
                        // slot is freed.
                        if(this.shotAge[shot] == 1) {
                           this.shotDx[shot] = this.facing == 2?-7:7;
                        }

                        this.shotX[shot] += this.shotDx[shot];
                     } else {
                        this.shotDx[shot] = 0;
                        this.shotDy[shot] = -7;
                        this.shotY[shot] += this.shotDy[shot];
                        if(this.shotY[shot] < 0) {
                           this.shotActive[shot] = false;
                        }
                     }
                  } else {
                     // Homing aims at the target's mid-height. It moves 7 px per tick along one
                     // axis only: x while more than 10 px off, then y. From 20 px right of the
                     // target it goes to 13, then 6, then starts on y, and it stops moving once
                     // within 10 on both axes.
                     int targetX = Engine.sprites[findIndexById(this.shotTargetId[shot])].posX;
                     int targetY = Engine.sprites[findIndexById(this.shotTargetId[shot])].posY - Engine.sprites[findIndexById(this.shotTargetId[shot])].spriteHeight / 2;
                     int distX = this.shotX[shot] - targetX;
                     int distY = this.shotY[shot] - targetY;
                     this.shotDy[shot] = 0;
                     this.shotDx[shot] = 0;
                     if(distX > 10) {
                        this.shotDx[shot] = -7;
                        if(this.shotX[shot] + this.shotDx[shot] < targetX) {
                           this.shotDx[shot] = targetX - this.shotX[shot];
                        }
                     } else if(distX < -10) {
                        this.shotDx[shot] = 7;
                        if(this.shotX[shot] + this.shotDx[shot] > targetX) {
                           this.shotDx[shot] = targetX - this.shotX[shot];
                        }
                     } else if(distY > 10) {
                        this.shotDy[shot] = -7;
                        if(this.shotY[shot] + this.shotDy[shot] < targetY) {
                           this.shotDy[shot] = targetY - this.shotY[shot];
                        }
                     } else if(distY < -10) {
                        this.shotDy[shot] = 7;
                        if(this.shotY[shot] + this.shotDy[shot] > targetY) {
                           this.shotDy[shot] = targetY - this.shotY[shot];
                        }
                     }

                     this.shotX[shot] += this.shotDx[shot];
                     this.shotY[shot] += this.shotDy[shot];

                     // The hit flag is set when the target point lies inside the 20×20 box centred
                     // on the shot and at least one side 2 or 5 unit is in the list.
                     for(int i = 0; i < Engine.unitCount; ++i) {
                        if((Engine.sprites[i].side == 5 || Engine.sprites[i].side == 2) && Engine.inRect(targetX, targetY, this.shotX[shot] - 10, this.shotY[shot] - 10, 20, 20)) {
                           this.shotHit[shot] = true;
                        }
                     }

                     if(this.shotHit[shot]) {
                        // Damage is dealt once, to every enemy overlapping a 40×40 box around the
                        // shot; from the next tick the slot runs the burst branch instead.
                        this.hitUnitsInArea(this.shotX[shot] - 20, this.shotY[shot] - 20, 40, 40);
                     }
                  }
               } else {
                  this.shotHitTimer[shot]++;
                  // The burst lasts 6 ticks (timer 1 through 6) and picks frame sets 71 onward in
                  // drawShots.
                  if(this.shotHitTimer[shot] > 5) {
                     this.shotActive[shot] = false;
                  }
               }
            }
         }

         // Only skills with positive energy count down. Energy 5 starts skillTimer at 40, and it
         // goes negative on the 41st tick, which ends the skill and returns to the player. The
         // retarget filters match the ones startSkill used.
         if(this.skillEngaged && Skills.energy[this.unitType] > 0) {
            --this.attackCooldown;
            --this.skillTimer;
            switch(this.unitType) {
            case 5:
               this.retarget(false, false);
               break;
            case 6:
               this.retarget(true, true);
               break;
            default:
               this.retarget(false, true);
            }

            if(this.skillTimer < 0) {
               this.skillEngaged = false;
               this.setTarget(Engine.player);
            }
         }

         // The player entering state 3 cancels any skill and sends the unit back to the player.
         if(Engine.player.actionState == 3) {
            if(this.skillEngaged) {
               this.skillEngaged = false;
            }

            if(this.targetSide != 1) {
               this.setTarget(Engine.player);
            }
         }

      }
   }

   /**
    * Stops the skill, clears both shot slots and follows the player; actionState is left as it is.
    */
   public final void recall() {
      this.skillEngaged = false;
      this.setTarget(Engine.player);

      for(int shot = 0; shot < 2; ++shot) {
         this.shotActive[shot] = false;
      }

   }

   public final void update() {
      if(!GameScreen.skipIntro && !Engine.titleLoaded) {
         switch(this.actionState) {
         case 0:
            ++this.animFrameTick;
            if(this.animFrameTick > 1) {
               this.animFrameTick = 0;
               ++this.animFrame;
            }

            // Idle cycles 4 frames in view mode 1 and 3 otherwise, advancing every second tick.
            this.animFrame %= this.viewMode == 1?4:3;
            this.updateAI();
            return;
         case 1:
            ++this.walkFrameTick;
            if(this.walkFrameTick > 1) {
               this.walkFrameTick = 0;
               ++this.walkFrame;
            }

            this.walkFrame = this.walkFrame % (this.viewMode == 1?4:4);
            this.updateAI();
            this.setVisible(true);
            // Outside view mode 1, offsetY is trimmed so the top (posY - boundsHeight) stays at or
            // below… at least 230 and posY at most 330. With posY 255, bounds 20 and offsetY -6,
            // the top would reach 229, so offsetY becomes -5 and posY ends at 250.
            if(this.viewMode != 1) {
               if(this.posY - this.boundsHeight + this.offsetY < 230) {
                  this.offsetY = 230 - (this.posY - this.boundsHeight);
               }

               if(this.posY + this.offsetY > 330) {
                  this.offsetY = 330 - this.posY;
               }
            }

            // Applies the step set by turn earlier in the same tick through updateApproach.
            this.posX += this.offsetX;
            this.posY += this.offsetY;
            return;
         case 2:
            return;
         case 3:
            ++this.animFrameTick;
            if(this.animFrameTick > 1) {
               this.animFrameTick = 0;
               ++this.animFrame;
            }

            // The dive reaches DIVE_DEPTH 35 on the 7th tick (5, 10, … 35). Both the unit and the
            // player then switch to state 5.
            this.slide += 5;
            if(this.slide >= DIVE_DEPTH) {
               this.setAction((byte)5);
               Engine.player.setAction((byte)5);
            }

            this.animFrame %= 2;
            return;
         case 5:
            ++this.animFrameTick;
            if(this.animFrameTick > 1) {
               this.animFrameTick = 0;
               ++this.animFrame;
            }

            // The rise removes 8 per tick. Screen 0 opens once the drawn y (posY + slide -
            // liftOffset) reaches the camera top.
            this.slide += -8;
            if(this.slide + this.posY - liftOffset <= Engine.cameraY) {
               GameScreen.openScreen(0, 500, 275, (byte)2, true);
            }

            this.animFrame %= 2;
            return;
         case 20: {
            ++this.attackTick;
            // attackTimer advances every second tick, and effect steps are checked only when the
            // tick wraps to 0, so each listed step fires once.
            if(this.attackTick > 1) {
               this.attackTick = 0;
               ++this.attackTimer;
            }

            // the skill takes effect only on its listed steps
            boolean effectStep = false;
            if(this.attackTick == 0) {
               for(int i = 0; i < Skills.hitSteps[this.unitType].length; ++i) {
                  if(this.attackTimer == Skills.hitSteps[this.unitType][i]) {
                     effectStep = true;
                     break;
                  }
               }
            }

            if(effectStep) {
               // On an effect step, kind 0 skills act on the player: skill 1 clears the player's
               // skillEngaged and the others call startEffect.
               switch(Skills.kinds[this.unitType]) {
               case 0:
                  if(Skills.kinds[this.unitType] == 0) {
                     if(this.unitType == 1) {
                        Engine.player.skillEngaged = false;
                     } else {
                        ((PlayerUnit)Engine.player).startEffect();
                     }
                  }
               }

               switch(this.unitType) {
               // Skill 0 hits one enemy found in the skill box, side 5 included.
               case 0: {
                  int index;
                  if((index = this.findTargetIndex(true)) >= 0) {
                     Engine.sprites[index].takeHit(this, Engine.chance(50), false);
                  }
                  break;
               }
               case 1:
                  returnItem = GameScreen.getFlag(1);
                  returnX = Engine.player.posX;
                  returnY = Engine.player.posY;
                  returnPending = true;
                  returnIcon = GameScreen.slotStatus[GameScreen.cursorIndex];
                  GameScreen.openScreen(0, 500, 275, (byte)2, true);
                  break;
               case 2:
                  Engine.player.setStatusFlag(1);
                  break;
               case 3:
                  Engine.player.setStatusFlag(2);
                  break;
               case 4:
                  // Facing 2 places the box on the left. With spawnX 10 and hitW 40 it spans
                  // posX-50 to posX-10; facing 3 mirrors it to posX+10 to posX+50.
                  if(this.facing == 2) {
                     this.hitUnitsInArea(this.posX - Skills.spawnX[this.unitType] - Skills.hitW[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType]);
                     break;
                  }

                  this.hitUnitsInArea(this.posX + Skills.spawnX[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType]);
                  break;
               case 5: {
                  int index;
                  // Skill 5 sets action 11 on one side 2 enemy in the box.
                  if((index = this.findTargetIndex(false)) >= 0) {
                     Engine.sprites[index].setAction((byte)11);
                  }
                  break;
               }
               case 6: {
                  int index;
                  // Skill 6 puts flag 4 on its target, and skill 6 retargeting (skipMarked true)
                  // then passes over flagged units.
                  if((index = this.findTargetIndex(true)) >= 0) {
                     Engine.sprites[index].setStatusFlag(4);
                  }
                  break;
               }
               case 7:
                  Engine.player.setStatusFlag(3);
                  break;
               case 8:
                  // launch a homing shot from the next free slot
                  this.shotHitTimer[nextShot] = 0;
                  this.shotActive[nextShot] = true;
                  this.shotHit[nextShot] = false;
                  this.shotDy[nextShot] = 0;
                  this.shotDx[nextShot] = 0;
                  this.shotAge[nextShot] = 0;
                  // The shot spawns 12 px ahead of the unit, 3 px below posY minus liftOffset.
                  // Only facings 2 and 3 set a position, and turn only ever stores those.
                  switch(this.facing) {
                  case 2:
                     this.shotX[nextShot] = this.posX - 12;
                     this.shotY[nextShot] = this.posY + 3 - liftOffset;
                     break;
                  case 3:
                     this.shotX[nextShot] = this.posX + 12;
                     this.shotY[nextShot] = this.posY + 3 - liftOffset;
                     break;
                  default:
                     break;
                  }

                  switch(nextShot) {
                  case 0:
                     this.findNearestEnemy(false, true);
                     break;
                  case 1:
                     // second shot goes for the farthest visible enemy
                     nearestIndex = -1;

                     for(int i = 0; i < Engine.unitCount; ++i) {
                        // Same filter as findNearestEnemy, with side 5 always included and no effect 4
                        // check, but the comparison is greater-than, so it keeps the farthest
                        // visible enemy.
                        if((Engine.sprites[i].side == 5 || Engine.sprites[i].side == 2) && !this.isPassiveType(Engine.sprites[i]) && Engine.overlaps(Engine.sprites[i].posX - Engine.sprites[i].spriteWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].spriteHeight, Engine.sprites[i].spriteWidth, Engine.sprites[i].spriteHeight, Engine.cameraX, Engine.cameraY, GameCanvas.SC_W, GameCanvas.SC_H) && (nearestIndex < 0 || Math.abs(Engine.sprites[i].posX - this.posX) + Math.abs(Engine.sprites[i].posY - this.posY) > Math.abs(Engine.sprites[nearestIndex].posX - this.posX) + Math.abs(Engine.sprites[nearestIndex].posY - this.posY))) {
                           nearestIndex = i;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  // When nothing was found, the stored id is -1, and the shot flies straight as
                  // long as no unit carries that id.
                  if(nearestIndex < 0) {
                     this.shotTargetId[nextShot] = -1;
                  } else {
                     this.shotTargetId[nextShot] = Engine.sprites[nearestIndex].unitId;
                  }

                  // A third launch reuses slot 0 even while its shot is still active.
                  nextShot = ++nextShot % 2;
                  break;
               case 9:
                  // Skill 9 flags every side 2 and 5 unit, visible or not.
                  for(int i = 0; i < Engine.unitCount; ++i) {
                     switch(Engine.sprites[i].side) {
                     case 2:
                     case 5:
                        Engine.sprites[i].setStatusFlag(5);
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 10:
                  // Skill 10 hits every non-passive enemy whose box overlaps the camera, with the
                  // third takeHit argument true.
                  for(int i = 0; i < Engine.unitCount; ++i) {
                     if((Engine.sprites[i].side == 2 || Engine.sprites[i].side == 5) && !this.isPassiveType(Engine.sprites[i]) && Engine.overlaps(Engine.cameraX, Engine.cameraY, GameCanvas.SC_W, GameCanvas.SC_H, Engine.sprites[i].posX - Engine.sprites[i].spriteWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].spriteHeight, Engine.sprites[i].spriteWidth, Engine.sprites[i].spriteHeight)) {
                        Engine.sprites[i].takeHit(this, Engine.chance(50), true);
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            // The skill ends after Skills.duration steps. Negative energy marks a one-shot skill
            // that hands back to the player; any other value waits a 40-tick cooldown before the
            // next attack.
            if(this.attackTimer >= Skills.duration[this.unitType]) {
               if(this.unitType == 10) {
                  Engine.player.skillEngaged = false;
               }

               this.setAction((byte)0);
               if(Skills.energy[this.unitType] < 0) {
                  this.skillEngaged = false;
                  this.setTarget(Engine.player);
               } else {
                  this.attackCooldown = 40;
               }

               // Kind 2 skills still engaged pick a new target straight after each attack, using
               // the same filters as startSkill.
               if(this.skillEngaged) {
                  switch(Skills.kinds[this.unitType]) {
                  case 2:
                     switch(this.unitType) {
                     case 5:
                        this.retarget(false, false);
                        return;
                     case 6:
                        this.retarget(true, true);
                        return;
                     default:
                        this.retarget(false, true);
                        return;
                     }
                  default:
                     break;
                  }
               }
            }
            break;
         }
         case 26:
            // The lift reaches step 10 (liftOffset 60) after 10 ticks; the unit then returns to
            // idle and calls game.onResume.
            liftOffset = ++liftStep * 6;
            if(liftStep * 6 >= 60) {
               liftOffset = liftStep * 6;
               this.setAction((byte)0);
               this.game.onResume();
               return;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Damages every non-passive side 2 or 5 unit whose box (centred on posX, bottom at posY)
    * overlaps the given rectangle.
    */
   private void hitUnitsInArea(int x, int y, int width, int height) {
      for(int i = 0; i < Engine.unitCount; ++i) {
         if((Engine.sprites[i].side == 5 || Engine.sprites[i].side == 2) && !this.isPassiveType(Engine.sprites[i]) && Engine.overlaps(x, y, width, height, Engine.sprites[i].posX - Engine.sprites[i].spriteWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].spriteHeight, Engine.sprites[i].spriteWidth, Engine.sprites[i].spriteHeight)) {
            Engine.sprites[i].takeHit(this, Engine.chance(50), false);
         }
      }

   }

   /**
    * Returns the current target when it is side 2 (or side 5 with matchSideFive), still listed,
    * not passive and inside the skill box in front of the unit. Otherwise it returns the first
    * unit in list order that passes the side test and lies in the box, or -1.
    */
   private int findTargetIndex(boolean matchSideFive) {
      int index;
      if((this.targetSide == 5 && matchSideFive || this.targetSide == 2) && (index = this.findTargetIndexById()) >= 0 && !this.isPassiveType(Engine.sprites[index])) {
         if(this.facing == 2) {
            if(Engine.overlaps(this.posX - Skills.spawnX[this.unitType] - Skills.hitW[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Engine.sprites[index].posX - Engine.sprites[index].spriteWidth / 2, Engine.sprites[index].posY - Engine.sprites[index].spriteHeight, Engine.sprites[index].spriteWidth, Engine.sprites[index].spriteHeight)) {
               return index;
            }
         } else if(Engine.overlaps(this.posX + Skills.spawnX[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Engine.sprites[index].posX - Engine.sprites[index].spriteWidth / 2, Engine.sprites[index].posY - Engine.sprites[index].spriteHeight, Engine.sprites[index].spriteWidth, Engine.sprites[index].spriteHeight)) {
            return index;
         }
      }

      for(int i = 0; i < Engine.unitCount; ++i) {
         if((this.targetSide == 5 && matchSideFive || Engine.sprites[i].side == 2) && !this.isPassiveType(Engine.sprites[i])) {
            if(this.facing == 2) {
               if(Engine.overlaps(this.posX - Skills.spawnX[this.unitType] - Skills.hitW[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Engine.sprites[i].posX - Engine.sprites[i].spriteWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].spriteHeight, Engine.sprites[i].spriteWidth, Engine.sprites[i].spriteHeight)) {
                  return i;
               }
            } else if(Engine.overlaps(this.posX + Skills.spawnX[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Engine.sprites[i].posX - Engine.sprites[i].spriteWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].spriteHeight, Engine.sprites[i].spriteWidth, Engine.sprites[i].spriteHeight)) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Static id lookup used for shot targets; it returns -1 when no unit has the id.
    */
   private static int findIndexById(int id) {
      for(int i = 0; i < Engine.unitCount; ++i) {
         if(Engine.sprites[i].unitId == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Draws active shots: a burst animation once hit, otherwise the frame 21 sprite oriented by
    * travel direction (right, mirrored left, rotated up or down). The burst takes each part's
    * group; the travelling sprite's group index is taken from the shot slot.
    */
   public final void drawShots() {
      for(int shot = 0; shot < 2; ++shot) {
         if(this.shotActive[shot]) {
            if(this.shotHit[shot]) {
               // The burst draws frame set 71 plus the burst timer, so each tick shows the next
               // set.
               resourceLoader.getGroup(71 + this.shotHitTimer[shot]);
               currentCell = 0;

               for(int part = resourceLoader.current.frameCount - 1; part >= 0; --part) {
                  currentCell = resourceLoader.current.xOffsets[part] & 4095;
                  Group.groups[resourceLoader.current.heights[part]].getRawImage(currentCell);
                  ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(this.shotX[shot] - resourceLoader.getAnchorX()), Screen.toScreenY(this.shotY[shot] - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 0);
               }
            } else if(this.shotDx[shot] > 0) {
               // A shot moving right draws frame 21 as is, one moving left draws it mirrored, and
               // one moving up uses transform 6. Transform 5 covers moving down and also a shot
               // that is not moving.
               GameCanvas.graphics.drawImage(Group.groups[resourceLoader.current.heights[shot]].getRawImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 3);
            } else if(this.shotDx[shot] < 0) {
               GameCanvas.drawMirrored(Group.groups[resourceLoader.current.heights[shot]].getRawImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 3);
            } else if(this.shotDy[shot] < 0) {
               GameCanvas.drawImage(Group.groups[resourceLoader.current.heights[shot]].getRawImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 6);
            } else {
               GameCanvas.drawImage(Group.groups[resourceLoader.current.heights[shot]].getRawImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 5);
            }
         }
      }

   }

   // distance to keep from the target while a skill is active
   private void computeRange() {
      rangeX = 0;
      rangeY = 0;
      // While a skill is engaged the unit aims for targetX ± rangeX and targetY - rangeY. Skill 0,
      // for example, stands 55 px to the side and 10 px lower in y. When no skill is engaged and
      // the player is in state 3, it aims 1 px to the side and 10 px higher in y.
      if(this.skillEngaged) {
         switch(this.unitType) {
         case 0:
            rangeX = 55;
            rangeY = 10;
            return;
         case 1:
            rangeX = 5;
            rangeY = 10;
            return;
         case 2:
         case 3:
         case 7:
            rangeX = 5;
            break;
         case 4:
            rangeY = 55;
            return;
         case 5:
            rangeX = 50;
            return;
         case 6:
            rangeX = 61;
            rangeY = 10;
            return;
         case 8:
            return;
         case 10:
            return;
         default:
            break;
         }

         return;
      }

      if(Engine.player.actionState == 3) {
         rangeX = 1;
         rangeY = -10;
      }

   }

   /**
    * Accepts a ±5 window around the range point, on whichever side of the target the unit already
    * is. With target x 100 and rangeX 55, a unit at 160 needs x between 150 and 160, so it is in
    * range.
    */
   private boolean isInRange() {
      this.computeRange();
      if(this.posY <= this.getTargetY() - rangeY + 5) {
         if(this.posY < this.getTargetY() - rangeY - 5) {
            return false;
         } else {
            if(this.posX > this.getTargetX()) {
               if(this.posX > this.getTargetX() + rangeX + 5) {
                  return false;
               }

               if(this.posX < this.getTargetX() + rangeX - 5) {
                  return false;
               }
            } else {
               if(this.posX > this.getTargetX() - rangeX + 5) {
                  return false;
               }

               if(this.posX < this.getTargetX() - rangeX - 5) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Index of the current target in Engine.sprites, or -1 when it is no longer listed.
    */
   private int findTargetIndexById() {
      for(int i = 0; i < Engine.unitCount; ++i) {
         if(this.targetId == Engine.sprites[i].unitId) {
            return i;
         }
      }

      return -1;
   }

   // returns true while still walking toward the target
   private boolean updateApproach() {
      // Plain following (no skill, player not in state 3) stops at the walking limits or within 30
      // px in x and 12 px in y.
      if(!this.skillEngaged && Engine.player.actionState != 3) {
         if(this.viewMode != 1 && (this.moveDirection == 0 && this.posY - this.boundsHeight <= 230 || this.moveDirection == 1 && this.posY >= 330)) {
            if(this.actionState != 0) {
               this.setAction((byte)0);
            }

            return false;
         }

         if(Math.abs(this.posX - this.getTargetX()) <= 30 && Math.abs(this.posY - this.getTargetY()) <= 12) {
            if(this.actionState != 0) {
               this.setAction((byte)0);
            }

            return false;
         }
      } else if(this.unitType == 8 && this.skillEngaged) {
         if(this.attackCooldown < 0) {
            if(this.actionState != 20) {
               this.setAction((byte)20);
            }

            return false;
         }

         if(this.actionState != 0) {
            this.setAction((byte)0);
         }
      } else {
         // Following the player while it is in state 3, the unit dives (state 3) once in range. A
         // kind 0 skill starts action 20 once in range of the player. An enemy target in range
         // starts action 20, turned toward the enemy, only when the cooldown is negative.
         switch(this.targetSide) {
         case 1:
            if(Engine.player.actionState == 3) {
               if(this.isInRange()) {
                  if(this.actionState != 3) {
                     this.setAction((byte)3);
                  }

                  return false;
               }
               break;
            }

            if(Skills.kinds[this.unitType] == 0 && this.isInRange()) {
               if(this.actionState != 20) {
                  this.setAction((byte)20);
               }

               return false;
            }
            break;
         default:
            if(this.isInRange()) {
               if(this.attackCooldown < 0) {
                  if(this.actionState != 20) {
                     this.turn(Engine.sprites[this.findTargetIndexById()].posX > this.posX?(byte)3:(byte)2);
                     this.setAction((byte)20);
                  }

                  return false;
               }

               if(this.actionState != 0) {
                  this.setAction((byte)0);
               }
            }
            break;
         }
      }

      boolean moving = false;
      // Following: x gaps over 30 px are closed before y gaps over 12 px. Vertical steps are taken
      // only inside 230–330 unless in view mode 1; when blocked it turns but does not walk.
      if(!this.skillEngaged && Engine.player.actionState != 3) {
         if(this.posX - this.getTargetX() > 30) {
            this.turn((byte)2);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posX - this.getTargetX() < -30) {
            this.turn((byte)3);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posY - this.getTargetY() > 12) {
            this.turn((byte)0);
            if(this.posY - this.boundsHeight > 230 || this.viewMode == 1) {
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            }
         } else if(this.posY - this.getTargetY() < -12) {
            this.turn((byte)1);
            if(this.posY < 330 || this.viewMode == 1) {
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            }
         }
      } else {
         // Range mode closes the y gap first and then x, each with ±5 tolerance. Already on the
         // spot, it sets idle but still reports true, so updateAI skips turning toward the player.
         this.computeRange();
         if(this.posY > this.getTargetY() - rangeY + 5) {
            this.turn((byte)0);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posY < this.getTargetY() - rangeY - 5) {
            this.turn((byte)1);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posX > this.getTargetX()) {
            if(this.posX > this.getTargetX() + rangeX + 5) {
               this.turn((byte)2);
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            } else if(this.posX < this.getTargetX() + rangeX - 5) {
               this.turn((byte)3);
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            } else {
               this.setAction((byte)0);
               moving = true;
            }
         } else if(this.posX > this.getTargetX() - rangeX + 5) {
            this.turn((byte)2);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posX < this.getTargetX() - rangeX - 5) {
            this.turn((byte)3);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else {
            this.setAction((byte)0);
            moving = true;
         }
      }

      return moving;
   }

   /**
    * In idle, once updateApproach reports no movement and the target is the player, the unit turns
    * toward the player, or copies the player's facing when their x positions match.
    */
   private void updateAI() {
      switch(this.actionState) {
      case 0:
         if(this.updateApproach()) {
            return;
         }

         if(this.targetSide == 1) {
            this.turn(this.posX == Engine.player.posX?Engine.player.facing:(this.posX > Engine.player.posX?(byte)2:(byte)3));
            return;
         }

         return;
      case 1:
         this.updateApproach();
         return;
      default:
      }
   }

   /**
    * The status icon is drawn only while isAiming is set.
    */
   public final void drawStatusIcon() {
      if(!this.isAiming) {
         return;
      }

      super.drawStatusIcon();
   }
}
