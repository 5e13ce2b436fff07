package unnamed;

import javax.microedition.lcdui.Image;
import unnamed.Game;
import game.Quest_main;

public final class BattleUnit2 extends Player2 {
   private static int liftOffset = 60;
   private static int liftStep;
   private int targetSide;
   private int targetId;
   private static int nearestIndex;
   private int facingOffset;
   private int frameSetId;
   private int attackCooldown;
   // two homing shots, tracked per slot
   private int[] shotX = new int[2];
   private int[] shotY = new int[2];
   private int[] shotDx = new int[2];
   private int[] shotDy = new int[2];
   private int[] shotTargetId = new int[2];
   private boolean[] shotActive = new boolean[2];
   private int[] shotHitTimer = new int[2];
   private boolean[] shotHit = new boolean[2];
   private static int nextShot = 0;
   private int[] shotAge = new int[2];
   public static boolean returnPending;
   public static int returnItem;
   public static int returnX;
   public static int returnY;
   public static int returnIcon;
   private static int rangeX;
   private static int rangeY;
   /**
    * Captured at class initialisation, while liftOffset still holds 60, so it stays 35 even though
    * onUpdate and setAction later zero liftOffset.
    */
   private static final int DIVE_DEPTH = liftOffset - 25;

   /**
    * Resets every per-battle field, including the statics shared by all instances, so a later
    * BattleUnit2 starts from zero; liftOffset ends at 0 here until onTurnBegin or the lift action
    * raises it again.
    */
   public final void onUpdate() {
      liftOffset = 0;
      liftStep = 0;
      this.targetSide = 0;
      this.targetId = 0;
      nearestIndex = 0;
      this.facingOffset = 0;
      this.frameSetId = 0;
      this.attackCooldown = 0;
      nextShot = 0;
      returnItem = 0;
      returnY = 0;
      returnX = 0;
      returnIcon = 0;
      rangeY = 0;
      rangeX = 0;
      returnPending = false;
   }

   public BattleUnit2(Quest_main game, int x, int y) {
      // The x and y arguments are ignored: the unit always spawns at (48, 96), and setPosition
      // repeats that below.
      super(game, 48, 96, (byte)2);
      // Facing 2 points left; it also sets approachSide and the per-step offsets, so
      // applyDirectionStep on the next line only rewrites the same values.
      this.onFacingChanged((byte)2);
      this.applyDirectionStep((byte)2);
      this.viewMode = 1;
      this.setAction((byte)0);
      this.setPosition(48, 96);
      this.side = 4;
      // Side 1 in getTargetX/getTargetY means the player, so a fresh unit follows the player until
      // a skill picks another target.
      this.setTarget(Quest_main.player);
      this.initStats();
      this.spriteWidth = 30;
      this.spriteHeight = 42;
      this.hitWidth = this.spriteWidth;
      this.footOffset = 20;
      // Called last so the static shot slot, return fields and liftOffset are cleared after
      // construction.
      this.onUpdate();
   }

   /**
    * Side 1 reads the player directly; any other side is looked up by unitId and gives -1 once
    * that unit has left the list.
    */
   private int getTargetX() {
      switch(this.targetSide) {
      case 1:
         return Quest_main.player.posX;
      default:
         for(int i = 0; i < Quest_main.unitCount; ++i) {
            if(this.targetId == Quest_main.units[i].unitId) {
               return Quest_main.units[i].posX;
            }
         }

         return -1;
      }
   }

   private int getTargetY() {
      switch(this.targetSide) {
      case 1:
         // The +1 puts the follow point one pixel below the player.
         return Quest_main.player.posY + 1;
      default:
         for(int i = 0; i < Quest_main.unitCount; ++i) {
            if(this.targetId == Quest_main.units[i].unitId) {
               return Quest_main.units[i].posY;
            }
         }

         return -1;
      }
   }

   /**
    * Starts skill type `type`; a positive energy entry sets the timer to energy × 8 ticks (energy
    * 5 gives 40), and cooldown -1 lets the first attack go at once.
    */
   public final void onDirectionChanged(byte type) {
      this.unitType = type;
      this.engaged = true;
      if(Skills.energy[this.unitType] > 0) {
         this.timer = Skills.energy[this.unitType] << 3;
      }

      this.attackCooldown = -1;
      // Kind 0 follows the player; kinds 1, 4 and 5 act at once; kinds 2 and 3 seek the nearest
      // visible enemy and fall back to acting on the spot when none is visible.
      switch(Skills.kinds[this.unitType]) {
      case 0:
         this.setTarget(Quest_main.player);
         return;
      case 1:
      case 5:
         this.setAction((byte)20);
         return;
      case 2:
      case 3:
         switch(this.unitType) {
         case 5:
            this.findTarget(false, false);
            break;
         case 6:
            this.findTarget(true, true);
            break;
         default:
            this.findTarget(false, true);
         }

         if(nearestIndex >= 0) {
            this.setTarget(Quest_main.units[nearestIndex]);
            return;
         }

         this.setAction((byte)20);
         return;
      case 4:
         this.setAction((byte)20);
      default:
      }
   }

   /**
    * Re-picks a target when following the player, or when the current unit target has become
    * passive; a target that has vanished from the list is kept and only read back as -1.
    */
   private void retarget(boolean skipMarked, boolean includeSideFive) {
      if(this.targetSide == 1) {
         this.findTarget(skipMarked, includeSideFive);
         if(nearestIndex < 0) {
            this.setTarget(Quest_main.player);
            return;
         }

         this.setTarget(Quest_main.units[nearestIndex]);
         return;
      }

      for(int i = 0; i < Quest_main.unitCount; ++i) {
         if(this.targetId == Quest_main.units[i].unitId && this.isPassiveType(Quest_main.units[i])) {
            this.findTarget(skipMarked, includeSideFive);
            if(nearestIndex < 0) {
               this.setTarget(Quest_main.player);
               return;
            }

            this.setTarget(Quest_main.units[nearestIndex]);
            return;
         }
      }
   }

   // picks the closest visible enemy into nearestIndex
   private void findTarget(boolean skipMarked, boolean includeSideFive) {
      nearestIndex = -1;

      for(int i = 0; i < Quest_main.unitCount; ++i) {
         if((Quest_main.units[i].side == 5 && includeSideFive || Quest_main.units[i].side == 2) && !this.isPassiveType(Quest_main.units[i]) && (!Quest_main.units[i].hasEffect(4) || !skipMarked) && Quest_main.rectsIntersect(Quest_main.units[i].posX - Quest_main.units[i].spriteWidth / 2, Quest_main.units[i].posY - Quest_main.units[i].spriteHeight, Quest_main.units[i].spriteWidth, Quest_main.units[i].spriteHeight, Quest_main.mapX, Quest_main.mapY, 240, 320) && (nearestIndex < 0 || Math.abs(Quest_main.units[i].posX - this.posX) + Math.abs(Quest_main.units[i].posY - this.posY) < Math.abs(Quest_main.units[nearestIndex].posX - this.posX) + Math.abs(Quest_main.units[nearestIndex].posY - this.posY))) {
            nearestIndex = i;
         }
      }

   }

   private void setTarget(BattleUnit unit) {
      this.targetSide = unit.side;
      this.targetId = unit.unitId;
   }

   /**
    * Restores the full 60-pixel lift that onUpdate and setAction(26) clear.
    */
   public final void onTurnBegin(int mode) {
      if(this.viewMode != mode) {
         this.viewMode = mode;
      }

      liftOffset = 60;
   }

   /**
    * Each step moves 6 pixels; 0 is up, 1 down, 2 left, 3 right. Both branches of the viewMode
    * test give 6, so view mode does not change the step.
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
      // Action 26 starts the lift from zero in view mode 1; onBattleEnd then raises liftOffset by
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

      super.setAction(action);
      // slide is the vertical dive offset; only action 5 continues it, so any other action puts
      // the sprite back at its base height.
      if(action != 5) {
         this.slide = 0;
      }
   }

   public final void onFacingChanged(byte direction) {
      switch(direction) {
      case 2:
      case 3:
         this.facingDir = direction;
         break;
      default:
         break;
      }

      this.approachSide = direction;
      this.applyDirectionStep(direction);
   }

   /**
    * While engaged as type 3, frames 50 and 51 are swapped for 52 and 53 before drawing.
    */
   private void updateMovement() {
      if(this.engaged) {
         switch(this.unitType) {
         case 3:
            switch(frameNo) {
            case 50:
               frameNo = 52;
               return;
            case 51:
               frameNo = 53;
            default:
               return;
            }
         default:
         }
      }

   }

   /**
    * Only type 9 during its skill changes the screen fill colour: steps 9 and 11 set white, 10 and
    * 12 set 0; other steps leave it alone.
    */
   private void useSelectedItem() {
      switch(this.actionState) {
      case 20:
         switch(this.unitType) {
         case 9:
            switch(this.attackStep) {
            case 9:
               break;
            case 10:
               Quest_main.fillColor = 0;
               return;
            case 11:
               break;
            case 12:
               Quest_main.fillColor = 0;
               return;
            default:
               return;
            }

            Quest_main.fillColor = 16777215;
            return;
         default:
         }
      default:
      }
   }

   /**
    * Draws only the frame parts of types 1 and 2: type 10 uses only type 2 parts, all other types
    * only type 1. Parts are walked from last to first, so part 0 is drawn on top.
    */
   public final void onInit() {
      cache2.setFrame(this.frameSetId);
      frameNo = 0;

      for(int part = cache2.frames.count - 1; part >= 0; --part) {
         // The low 12 bits of a part flag hold the frame number; bits 12–14, read below, hold the
         // transform.
         frameNo = cache2.frames.flags[part] & 4095;
         switch(cache2.frames.types[part]) {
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

         this.updateMovement();
         this.chooseFrame();
         this.useSelectedItem();
         // Full opacity unless type 5, on frame 28, is on attack steps 0/4/6 (30) or 1/3/7 (60).
         this.overlayAlpha = 100;
         if(this.engaged) {
            switch(this.unitType) {
            case 5:
               if(frameNo == 28) {
                  switch(this.attackStep) {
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

         Group.group[cache2.frames.groupIds[part]].update(frameNo, this.animIndex, this.overlayAlpha);
         if(this.facingDir == 2) {
            // Type 10 is anchored to screen x 120 instead of its map position; facing left mirrors
            // about the frame centre. In view mode 1 the sprite is raised by liftOffset.
            ImageTransform.drawFrame(Group.group[cache2.frames.groupIds[part]].image, cache2.frames.xs[part], cache2.frames.ys[part], this.unitType == 10?120 - (cache2.centerX() - cache2.anchorX()):Screen.toScreenX(this.posX - (cache2.centerX() - cache2.anchorX())), Screen.toScreenY(this.posY - (this.viewMode == 1?liftOffset:0) - cache2.anchorY()), cache2.frames.width, cache2.frames.height, cache2.frames.flags[part] >> 12 & 7, 2);
         } else {
            ImageTransform.drawFrame(Group.group[cache2.frames.groupIds[part]].image, cache2.frames.xs[part], cache2.frames.ys[part], this.unitType == 10?120 - cache2.anchorX():Screen.toScreenX(this.posX - cache2.anchorX()), Screen.toScreenY(this.posY - (this.viewMode == 1?liftOffset:0) - cache2.anchorY()), cache2.frames.width, cache2.frames.height, cache2.frames.flags[part] >> 12 & 7, 0);
         }
      }

   }

   /**
    * Draws the body parts, skipping the type 1 and 2 parts that onInit draws. The anchor logic
    * matches onInit, plus slide and a horizontal nudge.
    */
   private void drawFrame(int frameSet) {
      cache2.setFrame(frameSet);
      frameNo = 0;

      for(int part = cache2.frames.count - 1; part >= 0; --part) {
         frameNo = cache2.frames.flags[part] & 4095;
         switch(cache2.frames.types[part]) {
         case 1:
         case 2:
            continue;
         }

         this.updateMovement();
         this.chooseFrame();
         this.useSelectedItem();
         this.facingOffset = 0;
         // During skills 2, 3 and 7, and while the player is in state 5 or 9, the body is pushed
         // 10 pixels away from the facing side.
         if(this.actionState == 20) {
            switch(this.unitType) {
            case 2:
            case 3:
            case 7:
               switch(this.facingDir) {
               case 2:
                  this.facingOffset = 10;
                  break;
               case 3:
                  this.facingOffset = -10;
               }
            }
         }

         if(Quest_main.player.actionState == 9 || Quest_main.player.actionState == 5) {
            switch(this.facingDir) {
            case 2:
               this.facingOffset = 10;
               break;
            case 3:
               this.facingOffset = -10;
            }
         }

         Group.group[cache2.frames.groupIds[part]].updateFrame(frameNo, this.animIndex);
         if(this.facingDir == 2) {
            boolean keepOrientation = false;
            // Group 8 frames 37, 38 and 40 go through drawFrameRegion with no transform code, so
            // they are not flipped when facing left.
            if(cache2.frames.groupIds[part] == 8) {
               switch(frameNo) {
               case 37:
               case 38:
               case 40:
                  keepOrientation = true;
               default:
               }
            }

            if(keepOrientation) {
               ImageTransform.drawFrameRegion(Group.group[cache2.frames.groupIds[part]].image, cache2.frames.xs[part], cache2.frames.ys[part], Screen.toScreenX(this.posX - (cache2.centerX() - cache2.anchorX())) + this.facingOffset, Screen.toScreenY(this.posY + this.slide - (this.viewMode == 1?liftOffset:0) - cache2.anchorY()), cache2.frames.width, cache2.frames.flags[part] >> 12 & 7);
            } else {
               ImageTransform.drawFrame(Group.group[cache2.frames.groupIds[part]].image, cache2.frames.xs[part], cache2.frames.ys[part], Screen.toScreenX(this.posX - (cache2.centerX() - cache2.anchorX())) + this.facingOffset, Screen.toScreenY(this.posY + this.slide - (this.viewMode == 1?liftOffset:0) - cache2.anchorY()), cache2.frames.width, cache2.frames.height, cache2.frames.flags[part] >> 12 & 7, 2);
            }
         } else {
            ImageTransform.drawFrame(Group.group[cache2.frames.groupIds[part]].image, cache2.frames.xs[part], cache2.frames.ys[part], Screen.toScreenX(this.posX - cache2.anchorX()) + this.facingOffset, Screen.toScreenY(this.posY + this.slide - (this.viewMode == 1?liftOffset:0) - cache2.anchorY()), cache2.frames.width, cache2.frames.height, cache2.frames.flags[part] >> 12 & 7, 0);
         }
      }

   }

   /**
    * frameNo -1 marks no frame chosen yet. View mode 1 uses frame set 67 for every non-skill
    * state; otherwise idle uses 155+ and walking 151+.
    */
   public final void chooseFrameStep() {
      frameNo = -1;
      switch(this.actionState) {
      case 0:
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
         // State 5 draws set 390 over the normal body frame.
         this.frameSetId = 390;
         this.drawFrame(this.frameSetId);
         return;
      case 20:
         this.frameSetId = Skills.frameBase[this.unitType] + this.attackStep;
         this.drawFrame(this.frameSetId);
         break;
      default:
         break;
      }
   }

   /**
    * Advances shots, the skill timer and retargeting once per tick; does nothing while the intro
    * is skipped or the quest is frozen.
    */
   public final void tickStatusTimers() {
      if(!Game.skipIntro && !Quest_main.frozen) {
         for(int shot = 0; shot < 2; ++shot) {
            if(this.shotActive[shot]) {
               if(!this.shotHit[shot]) {
                  this.shotAge[shot]++;
                  // The target is looked up by id each tick, so a shot whose target died switches
                  // to the targetless path mid-flight.
                  if(findIndexById(this.shotTargetId[shot]) < 0) {
                     // no target: fly straight, then rise away
                     if(this.shotAge[shot] < 8) {
                        if(this.shotAge[shot] == 1) {
                           // The direction is fixed on the first tick only, 7 pixels per tick
                           // toward the facing side, so later turns do not bend the shot.
                           this.shotDx[shot] = this.facingDir == 2?-7:7;
                        }

                        this.shotX[shot] += this.shotDx[shot];
                     } else {
                        this.shotDx[shot] = 0;
                        this.shotDy[shot] = -7;
                        this.shotY[shot] += this.shotDy[shot];
                        // Removed once it climbs past y = 0.
                        if(this.shotY[shot] < 0) {
                           this.shotActive[shot] = false;
                        }
                     }
                  } else {
                     int targetX = Quest_main.units[findIndexById(this.shotTargetId[shot])].posX;
                     int targetY = Quest_main.units[findIndexById(this.shotTargetId[shot])].posY - Quest_main.units[findIndexById(this.shotTargetId[shot])].spriteHeight / 2;
                     int distX = this.shotX[shot] - targetX;
                     int distY = this.shotY[shot] - targetY;
                     this.shotDy[shot] = 0;
                     this.shotDx[shot] = 0;
                     // Closes x first and y only when x is within 10; each axis moves 7 per tick,
                     // clamped so it lands on the target instead of passing it. Example: 4 pixels
                     // short gives a step of 4, not 7.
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

                     // The test uses only the target point, not unit i, so any side 2 or side 5
                     // unit in the list lets a shot within 10 pixels of its target count as a hit.
                     for(int i = 0; i < Quest_main.unitCount; ++i) {
                        if((Quest_main.units[i].side == 5 || Quest_main.units[i].side == 2) && Quest_main.pointInRect(targetX, targetY, this.shotX[shot] - 10, this.shotY[shot] - 10, 20, 20)) {
                           this.shotHit[shot] = true;
                        }
                     }

                     if(this.shotHit[shot]) {
                        // A hit damages every enemy in a 40×40 box centred on the shot, not only
                        // the homed target.
                        this.hitUnitsInArea(this.shotX[shot] - 20, this.shotY[shot] - 20, 40, 40);
                     }
                  }
               } else {
                  this.shotHitTimer[shot]++;
                  // The burst lasts 6 ticks (timer 1 through 6) and picks frame sets 71 onward in
                  // onHit.
                  if(this.shotHitTimer[shot] > 5) {
                     this.shotActive[shot] = false;
                  }
               }
            }
         }

         // Only skills with positive energy run down a timer; when it goes below zero the unit
         // disengages and returns to following the player.
         if(this.engaged && Skills.energy[this.unitType] > 0) {
            --this.attackCooldown;
            --this.timer;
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

            if(this.timer < 0) {
               this.engaged = false;
               this.setTarget(Quest_main.player);
            }
         }

         // Player state 3 calls the unit off any fight and back to the player, which the approach
         // and dive logic build on.
         if(Quest_main.player.actionState == 3) {
            if(this.engaged) {
               this.engaged = false;
            }

            if(this.targetSide != 1) {
               this.setTarget(Quest_main.player);
            }
         }

      }
   }

   public final void onPreAttack() {
      this.engaged = false;
      this.setTarget(Quest_main.player);

      for(int shot = 0; shot < 2; ++shot) {
         this.shotActive[shot] = false;
      }

   }

   /**
    * Per-tick state update. Idle and walking animations advance every second tick; outside view
    * mode 1 walking clamps feet to y 230 and the position to y 330.
    */
   public final void onBattleEnd() {
      if(!Game.skipIntro && !Quest_main.frozen) {
         switch(this.actionState) {
         case 0:
            ++this.animTick;
            if(this.animTick > 1) {
               this.animTick = 0;
               ++this.animFrame;
            }

            this.animFrame %= this.viewMode == 1?4:3;
            this.updateAI();
            return;
         case 1:
            ++this.animSub;
            if(this.animSub > 1) {
               this.animSub = 0;
               ++this.walkFrame;
            }

            this.walkFrame = (byte)(this.walkFrame % (this.viewMode == 1?4:4));
            this.updateAI();
            this.setMoving(true);
            if(this.viewMode != 1) {
               // The clamp changes velocity, not position, so the step ends exactly on the limit.
               if(this.posY - this.footOffset + this.velocityY < 230) {
                  this.velocityY = 230 - (this.posY - this.footOffset);
               }

               if(this.posY + this.velocityY > 330) {
                  this.velocityY = 330 - this.posY;
               }
            }

            this.posX += this.velocityX;
            this.posY += this.velocityY;
            return;
         case 2:
            return;
         case 3:
            ++this.animTick;
            if(this.animTick > 1) {
               this.animTick = 0;
               ++this.animFrame;
            }

            // Dives 5 pixels per tick; at DIVE_DEPTH (35) both this unit and the player switch to
            // state 5.
            this.slide += 5;
            if(this.slide >= DIVE_DEPTH) {
               this.setAction((byte)5);
               Quest_main.player.setAction((byte)5);
            }

            this.animFrame %= 2;
            return;
         case 5:
            ++this.animTick;
            if(this.animTick > 1) {
               this.animTick = 0;
               ++this.animFrame;
            }

            this.slide += -8;
            // Rises 8 pixels per tick until the lifted sprite top meets the map top, then opens
            // screen 0; it is not guarded, so it may open again on later ticks.
            if(this.slide + this.posY - liftOffset <= Quest_main.mapY) {
               Game.openScreen(0, 500, 275, (byte)2, true);
            }

            this.animFrame %= 2;
            return;
         case 20: {
            ++this.attackTick;
            // attackStep advances every second tick, and effect steps are checked only when the
            // tick wraps to 0, so each listed step fires once.
            if(this.attackTick > 1) {
               this.attackTick = 0;
               ++this.attackStep;
            }

            // the skill takes effect only on its listed steps
            boolean effectStep = false;
            if(this.attackTick == 0) {
               for(int i = 0; i < Skills.ids[this.unitType].length; ++i) {
                  if(this.attackStep == Skills.ids[this.unitType][i]) {
                     effectStep = true;
                     break;
                  }
               }
            }

            if(effectStep) {
               switch(Skills.kinds[this.unitType]) {
               case 0:
                  // This repeats the outer case test and is always true here.
                  if(Skills.kinds[this.unitType] == 0) {
                     if(this.unitType == 1) {
                        Quest_main.player.engaged = false;
                     } else {
                        ((Player2)Quest_main.player).startAction();
                     }
                  }
               }

               switch(this.unitType) {
               case 0: {
                  int index;
                  if((index = this.findTargetIndex(true)) >= 0) {
                     Quest_main.units[index].performAttack(this, Quest_main.rollChance(50), false);
                  }
                  break;
               }
               case 1:
                  // Records the player position and the chosen item so the screen opened below can
                  // act on them.
                  returnItem = Game.getItem(1);
                  returnX = Quest_main.player.posX;
                  returnY = Quest_main.player.posY;
                  returnPending = true;
                  returnIcon = Game.iconCategories[Game.cursorPosition];
                  Game.openScreen(0, 500, 275, (byte)2, true);
                  break;
               case 2:
                  Quest_main.player.applyEffect(1);
                  break;
               case 3:
                  Quest_main.player.applyEffect(2);
                  break;
               case 4:
                  if(this.facingDir == 2) {
                     // Facing left mirrors the hit box: it starts spawnX + hitW left of posX, so
                     // it ends spawnX pixels before the unit.
                     this.hitUnitsInArea(this.posX - Skills.spawnX[this.unitType] - Skills.hitW[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType]);
                     break;
                  }

                  this.hitUnitsInArea(this.posX + Skills.spawnX[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType]);
                  break;
               case 5: {
                  int index;
                  if((index = this.findTargetIndex(false)) >= 0) {
                     Quest_main.units[index].setAction((byte)11);
                  }
                  break;
               }
               case 6: {
                  int index;
                  if((index = this.findTargetIndex(true)) >= 0) {
                     Quest_main.units[index].applyEffect(4);
                  }
                  break;
               }
               case 7:
                  Quest_main.player.applyEffect(3);
                  break;
               case 8:
                  // launch a homing shot from the next free slot
                  this.shotHitTimer[nextShot] = 0;
                  this.shotActive[nextShot] = true;
                  this.shotHit[nextShot] = false;
                  this.shotDy[nextShot] = 0;
                  this.shotDx[nextShot] = 0;
                  this.shotAge[nextShot] = 0;
                  switch(this.facingDir) {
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
                     this.findTarget(false, true);
                     break;
                  case 1:
                     // second shot goes for the farthest visible enemy
                     nearestIndex = -1;

                     for(int i = 0; i < Quest_main.unitCount; ++i) {
                        // Same filter as findTarget, with side 5 always included and no effect 4
                        // check, but the comparison is greater-than, so it keeps the farthest
                        // visible enemy.
                        if((Quest_main.units[i].side == 5 || Quest_main.units[i].side == 2) && !this.isPassiveType(Quest_main.units[i]) && Quest_main.rectsIntersect(Quest_main.units[i].posX - Quest_main.units[i].spriteWidth / 2, Quest_main.units[i].posY - Quest_main.units[i].spriteHeight, Quest_main.units[i].spriteWidth, Quest_main.units[i].spriteHeight, Quest_main.mapX, Quest_main.mapY, 240, 320) && (nearestIndex < 0 || Math.abs(Quest_main.units[i].posX - this.posX) + Math.abs(Quest_main.units[i].posY - this.posY) > Math.abs(Quest_main.units[nearestIndex].posX - this.posX) + Math.abs(Quest_main.units[nearestIndex].posY - this.posY))) {
                           nearestIndex = i;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  if(nearestIndex < 0) {
                     // -1 sends the shot on the targetless straight-then-up path.
                     this.shotTargetId[nextShot] = -1;
                  } else {
                     this.shotTargetId[nextShot] = Quest_main.units[nearestIndex].unitId;
                  }

                  // Alternates 0, 1, 0; a third launch overwrites slot 0 even if that shot is
                  // still flying.
                  nextShot = ++nextShot % 2;
                  break;
               case 9:
                  for(int i = 0; i < Quest_main.unitCount; ++i) {
                     switch(Quest_main.units[i].side) {
                     case 2:
                     case 5:
                        Quest_main.units[i].applyEffect(5);
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 10:
                  for(int i = 0; i < Quest_main.unitCount; ++i) {
                     if((Quest_main.units[i].side == 2 || Quest_main.units[i].side == 5) && !this.isPassiveType(Quest_main.units[i]) && Quest_main.rectsIntersect(Quest_main.mapX, Quest_main.mapY, 240, 320, Quest_main.units[i].posX - Quest_main.units[i].spriteWidth / 2, Quest_main.units[i].posY - Quest_main.units[i].spriteHeight, Quest_main.units[i].spriteWidth, Quest_main.units[i].spriteHeight)) {
                        Quest_main.units[i].performAttack(this, Quest_main.rollChance(50), true);
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            // On the last step the skill returns to idle; one-shot skills (negative energy)
            // disengage at once, others wait 40 ticks before the next attack.
            if(this.attackStep >= Skills.duration[this.unitType]) {
               if(this.unitType == 10) {
                  Quest_main.player.engaged = false;
               }

               this.setAction((byte)0);
               if(Skills.energy[this.unitType] < 0) {
                  this.engaged = false;
                  this.setTarget(Quest_main.player);
               } else {
                  this.attackCooldown = 40;
               }

               if(this.engaged) {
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
            // The lift rises 6 pixels per tick and ends after 10 ticks at 60, then tells the
            // scene.
            liftOffset = ++liftStep * 6;
            if(liftStep * 6 >= 60) {
               liftOffset = liftStep * 6;
               this.setAction((byte)0);
               this.scene.onLiftComplete();
               return;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Damages every non-passive side 2 or side 5 unit whose sprite box (feet at posY, centred on
    * posX) overlaps the given rectangle.
    */
   private void hitUnitsInArea(int x, int y, int width, int height) {
      for(int i = 0; i < Quest_main.unitCount; ++i) {
         if((Quest_main.units[i].side == 5 || Quest_main.units[i].side == 2) && !this.isPassiveType(Quest_main.units[i]) && Quest_main.rectsIntersect(x, y, width, height, Quest_main.units[i].posX - Quest_main.units[i].spriteWidth / 2, Quest_main.units[i].posY - Quest_main.units[i].spriteHeight, Quest_main.units[i].spriteWidth, Quest_main.units[i].spriteHeight)) {
            Quest_main.units[i].performAttack(this, Quest_main.rollChance(50), false);
         }
      }

   }

   /**
    * Prefers the current target when it is inside the skill's hit box, then falls back to the
    * first overlapping unit in list order; -1 when nothing is in reach.
    */
   private int findTargetIndex(boolean matchSideFive) {
      int index;
      if((this.targetSide == 5 && matchSideFive || this.targetSide == 2) && (index = this.findTargetIndexById()) >= 0 && !this.isPassiveType(Quest_main.units[index])) {
         if(this.facingDir == 2) {
            if(Quest_main.rectsIntersect(this.posX - Skills.spawnX[this.unitType] - Skills.hitW[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Quest_main.units[index].posX - Quest_main.units[index].spriteWidth / 2, Quest_main.units[index].posY - Quest_main.units[index].spriteHeight, Quest_main.units[index].spriteWidth, Quest_main.units[index].spriteHeight)) {
               return index;
            }
         } else if(Quest_main.rectsIntersect(this.posX + Skills.spawnX[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Quest_main.units[index].posX - Quest_main.units[index].spriteWidth / 2, Quest_main.units[index].posY - Quest_main.units[index].spriteHeight, Quest_main.units[index].spriteWidth, Quest_main.units[index].spriteHeight)) {
            return index;
         }
      }

      for(int i = 0; i < Quest_main.unitCount; ++i) {
         // This test checks this.targetSide rather than unit i's side, so with matchSideFive and a
         // side 5 target any non-passive unit qualifies.
         if((this.targetSide == 5 && matchSideFive || Quest_main.units[i].side == 2) && !this.isPassiveType(Quest_main.units[i])) {
            if(this.facingDir == 2) {
               if(Quest_main.rectsIntersect(this.posX - Skills.spawnX[this.unitType] - Skills.hitW[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Quest_main.units[i].posX - Quest_main.units[i].spriteWidth / 2, Quest_main.units[i].posY - Quest_main.units[i].spriteHeight, Quest_main.units[i].spriteWidth, Quest_main.units[i].spriteHeight)) {
                  return i;
               }
            } else if(Quest_main.rectsIntersect(this.posX + Skills.spawnX[this.unitType], this.posY - (this.viewMode == 1?liftOffset:0) + Skills.spawnY[this.unitType], Skills.hitW[this.unitType], Skills.hitH[this.unitType], Quest_main.units[i].posX - Quest_main.units[i].spriteWidth / 2, Quest_main.units[i].posY - Quest_main.units[i].spriteHeight, Quest_main.units[i].spriteWidth, Quest_main.units[i].spriteHeight)) {
               return i;
            }
         }
      }

      return -1;
   }

   private static int findIndexById(int id) {
      for(int i = 0; i < Quest_main.unitCount; ++i) {
         if(Quest_main.units[i].unitId == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Draws active shots: a burst animation once hit, otherwise the frame 21 sprite oriented by
    * travel direction (right, mirrored left, rotated up or down). The group index is taken from
    * the shot slot, not the part.
    */
   public final void onHit() {
      for(int shot = 0; shot < 2; ++shot) {
         if(this.shotActive[shot]) {
            if(this.shotHit[shot]) {
               cache2.setFrame(71 + this.shotHitTimer[shot]);
               frameNo = 0;

               for(int part = cache2.frames.count - 1; part >= 0; --part) {
                  frameNo = cache2.frames.flags[part] & 4095;
                  Group.group[cache2.frames.groupIds[shot]].getFrameImage(frameNo);
                  ImageTransform.drawFrame(Group.group[cache2.frames.groupIds[shot]].image, cache2.frames.xs[part], cache2.frames.ys[part], Screen.toScreenX(this.shotX[shot] - cache2.anchorX()), Screen.toScreenY(this.shotY[shot] - cache2.anchorY()), cache2.frames.width, cache2.frames.height, cache2.frames.flags[part] >> 12 & 7, 0);
               }
            } else if(this.shotDx[shot] > 0) {
               Painter.graphics.drawImage(Group.group[cache2.frames.groupIds[shot]].getFrameImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 3);
            } else if(this.shotDx[shot] < 0) {
               Painter.drawMirrored(Group.group[cache2.frames.groupIds[shot]].getFrameImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 3);
            } else if(this.shotDy[shot] < 0) {
               Painter.drawRotated(Group.group[cache2.frames.groupIds[shot]].getFrameImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 6);
            } else {
               Painter.drawRotated(Group.group[cache2.frames.groupIds[shot]].getFrameImage(21), Screen.toScreenX(this.shotX[shot]), Screen.toScreenY(this.shotY[shot]), 5);
            }
         }
      }

   }

   // distance to keep from the target while a skill is active
   private void computeRange() {
      rangeX = 0;
      rangeY = 0;
      if(this.engaged) {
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

      if(Quest_main.player.actionState == 3) {
         rangeX = 1;
         rangeY = -10;
      }

   }

   /**
    * In range means within ±5 of targetY - rangeY and ±5 of rangeX on whichever side of the target
    * the unit already stands. Example: rangeX 55, target x 100, unit at x 160 passes (150–160); at
    * x 161 it does not.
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

   private int findTargetIndexById() {
      for(int i = 0; i < Quest_main.unitCount; ++i) {
         if(this.targetId == Quest_main.units[i].unitId) {
            return i;
         }
      }

      return -1;
   }

   // returns true while still walking toward the target
   private boolean updateApproach() {
      // Idle following stops at the screen limits outside view mode 1, or within 30 × 12 pixels of
      // the target.
      if(!this.engaged && Quest_main.player.actionState != 3) {
         if(this.viewMode != 1 && (this.approachSide == 0 && this.posY - this.footOffset <= 230 || this.approachSide == 1 && this.posY >= 330)) {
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
      } else if(this.unitType == 8 && this.engaged) {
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
         switch(this.targetSide) {
         case 1:
            if(Quest_main.player.actionState == 3) {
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
                     // Faces the target before attacking; this indexes with the id lookup
                     // unchecked, relying on isInRange having just resolved the same target.
                     this.onFacingChanged(Quest_main.units[this.findTargetIndexById()].posX > this.posX?(byte)3:(byte)2);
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
      // Idle following moves along x first, then y; y steps are skipped at the 230/330 limits
      // outside view mode 1.
      if(!this.engaged && Quest_main.player.actionState != 3) {
         if(this.posX - this.getTargetX() > 30) {
            this.onFacingChanged((byte)2);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posX - this.getTargetX() < -30) {
            this.onFacingChanged((byte)3);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posY - this.getTargetY() > 12) {
            this.onFacingChanged((byte)0);
            if(this.posY - this.footOffset > 230 || this.viewMode == 1) {
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            }
         } else if(this.posY - this.getTargetY() < -12) {
            this.onFacingChanged((byte)1);
            if(this.posY < 330 || this.viewMode == 1) {
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            }
         }
      } else {
         this.computeRange();
         if(this.posY > this.getTargetY() - rangeY + 5) {
            this.onFacingChanged((byte)0);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posY < this.getTargetY() - rangeY - 5) {
            this.onFacingChanged((byte)1);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posX > this.getTargetX()) {
            if(this.posX > this.getTargetX() + rangeX + 5) {
               this.onFacingChanged((byte)2);
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            } else if(this.posX < this.getTargetX() + rangeX - 5) {
               this.onFacingChanged((byte)3);
               if(this.actionState != 1) {
                  this.setAction((byte)1);
               }

               moving = true;
            } else {
               // Already on the spot: setAction runs even when state is already 0, and still
               // reports moving, so updateAI does not also turn to face the player.
               this.setAction((byte)0);
               moving = true;
            }
         } else if(this.posX > this.getTargetX() - rangeX + 5) {
            this.onFacingChanged((byte)2);
            if(this.actionState != 1) {
               this.setAction((byte)1);
            }

            moving = true;
         } else if(this.posX < this.getTargetX() - rangeX - 5) {
            this.onFacingChanged((byte)3);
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

   private void updateAI() {
      switch(this.actionState) {
      case 0:
         if(this.updateApproach()) {
            return;
         }

         if(this.targetSide == 1) {
            // When lined up exactly with the player it copies the player's facing; otherwise it
            // faces toward the player.
            this.onFacingChanged(this.posX == Quest_main.player.posX?Quest_main.player.facingDir:(this.posX > Quest_main.player.posX?(byte)2:(byte)3));
            return;
         }

         return;
      case 1:
         this.updateApproach();
         return;
      default:
      }
   }

   public final void drawStatusIcon() {
      if(!this.visible) {
         return;
      }

      super.drawStatusIcon();
   }
}
