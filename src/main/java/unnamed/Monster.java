/*
 * Represents a side 3 unit whose look, animation and dialogue come from static tables indexed by
 * unitType, one entry for each of 29 types. update advances idle, walk or action frames by
 * actionState and moves the unit while a step countdown runs, resuming the game through
 * game.onResume when autoSave is set and walking or an action ends. draw turns the state into a
 * sprite frame id, draws its cells through resourceLoader and Group.groups, then a per-type marker
 * from the shared static markers table. talk chooses a dialogue book from quest chain counters or
 * the sayings table and sets pending state 29.
 */
package unnamed;

import game.Engine;
import game.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class Monster extends BattleUnit {

   public Monster(Engine engine, byte unitType, byte facing, int x, int y){
      super(engine);
      // unitType must be set before getSpriteFrameWidth below, which looks up spriteIds by it.
      this.unitType = unitType;

      turn(facing);

      setPosition(x,y);

      // Side 3 is what update checks when deciding whether every walking unit has finished.
      side = 3;
      boundsWidth = getSpriteFrameWidth();
      // The bounds height comes from boundsHeights rather than from the sprite.
      boundsHeight = boundsHeights[this.unitType];

      assignUnitId();
   }

   public final void setPosition(int x, int y){
      posX = x;
      posY = y;
   }

   public final void drawStatusIcon(){
      if(isAiming) super.drawStatusIcon();
   }

   public final void resetState(){
      // This clears the shared static marker table for all 29 types, not just this unit's own.
      for(int i = 0; i < 29;)
         markers[i++] = 0;
   }

   public final void update(){
      // State 0 idles, 1 walks and 2 plays an action; any other value leaves the unit unchanged
      // here.
      switch(actionState){
         case 0:
            // fatigueLevel serves as a tick counter that climbs to 4 and resets, so the idle frame
            // advances once every four updates.
            fatigueLevel++;
            if(fatigueLevel > 3){
               fatigueLevel = 0;
               idleAnimFrame++;
            }
            idleAnimFrame %= idleFrameCounts[unitType];
            break;

         case 1:
            // Any int modulo -1 is 0 in Java, so types with a count of -1 stay on walk frame 0.
            walkAnimFrame++;
            // walkFrameCounts is -1 for most types. Only types 25 to 27 have a real length here.
            walkAnimFrame %= walkFrameCounts[unitType];

            // Each update moves the unit by the 4 unit offset that turn set.
            posX += baseOffsetX;
            posY += baseOffsetY;

            // walkSteps is used as a countdown of remaining steps, set through setWalkSteps.
            if(walkSteps > 0){
               walkSteps--;

               if(walkSteps == 0){
                  setAction((byte)0);

                  // game.onResume runs only when no side 3 unit in Engine.sprites still has steps
                  // left.
                  int allDone = 1;

                  if(Engine.autoSave){
                     for(int i = 0; i < Engine.unitCount; ){
                        if(Engine.sprites[i].side == 3 && Engine.sprites[i].walkSteps > 0)
                           allDone = 0;

                        i++;
                     }

                     if(allDone == 1)
                        game.onResume();
                  }
               }
            }
            break;
         case 2:
            // The action frame advances every second update, when actionFrameTick passes 1.
            actionFrameTick++;
            if(actionFrameTick > 1){
               actionFrameTick = 0;

               actionFrame++;
               // Type 0 never returns to idle here, so its frame keeps counting and draw holds it
               // on the last one; type 28 has a count of 1.
               if(actionFrame >= actionFrameCounts[unitType] && unitType != 0){
                  setAction((byte)0);

                  if(Engine.autoSave)
                     game.onResume();
               }
            }
            break;
      }
   }

   public final void draw(){
      // In cutscene mode only types 25 to 28 are drawn.
      if(Engine.cutsceneMode)
         switch(unitType){
            case 25:
            case 26:
            case 27:
            case 28:
               break;

            default:
               return;
         }

      // Type 3 is hidden while Screen is active unless GameScreen.cursorIndex is 5.
      if(unitType == 3){
            if(Screen.isActive()){
               if(GameScreen.cursorIndex != 5)
            return;
        }
      }

      int frame;
      int step;

      switch(actionState){
         case 0:{
            // A negative idle sprite id means nothing is drawn while idle.
            if(spriteIds[unitType] >= 0){
               frame = spriteIds[unitType];
               step = idleAnimFrame;
            } else return;
            break;}

         case 1:
            frame = walkSpriteIds[unitType];
            step = walkAnimFrame;
            break;

         case 2:
            frame = actionSpriteIds[unitType];
            // The step is clamped to the last action frame, so type 0 with 5 frames holds at step
            // 4.
            step = actionFrame >= actionFrameCounts[unitType] ? actionFrameCounts[unitType]-1 : actionFrame;
            break;

         default: return;
      }

      // The base id plus the step picks the frame: type 0 idle at step 2 gives 573+2 = 575, which
      // is animEnd[0].
      frame += step;

      if(actionState != 5){

         // getGroup loads the frame into resourceLoader.current, which every read below uses.
         resourceLoader.getGroup(frame);

         if(!isOnScreen(resourceLoader.current.frameWidth, resourceLoader.current.frameHeight)) return;

         // Type 1 is always drawn facing 2.
         if(unitType == 1) facing = 2;
            currentCell = 0;

         // Cells are drawn from last to first, so cell 0 is painted last. The low 12 bits of
         // xOffsets give the cell passed to getImage, bits 12 to 14 give drawFrame's eighth
         // argument, and heights selects the group in Group.groups.
         for(int i = resourceLoader.current.frameCount-1; i >= 0; i--){
            currentCell = resourceLoader.current.xOffsets[i]&4095;
            updatePalette();
            Group.groups[resourceLoader.current.heights[i]].getImage(currentCell,paletteIndex);

            // For facing 2 the x position is measured from the frame's right edge, frameWidth
            // minus anchorX, and the last argument is 2 instead of 0.
            if(facing == 2)
               ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[i]].lastImage, resourceLoader.current.yOffsets[i], resourceLoader.current.widths[i], Screen.toScreenX(posX-(resourceLoader.getFrameWidth()-resourceLoader.getAnchorX())), Screen.toScreenY(posY-resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[i]>>12&7, 2);
            else
               ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[i]].lastImage, resourceLoader.current.yOffsets[i], resourceLoader.current.widths[i], Screen.toScreenX(posX-resourceLoader.getAnchorX()), Screen.toScreenY(posY-resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[i]>>12&7, 0);
         }

         switch(unitType){
            case 0:
               // Type 0 gets the generic marker only while Screen is not active.
               if(!Screen.isActive()) break;
               GameCanvas.graphics.setClip(0,0,GameCanvas.SC_W,GameCanvas.SC_H);
               return;

            case 15:
               // For type 15, quest state 2 falls through to the generic marker, state 1 draws two
               // images 15 above the sprite top, and any other state draws nothing more.
               if(QuestManager.getState(4,true) == 2) break;
               else if(QuestManager.getState(4,true) == 1){
                  int x = Screen.toScreenX(posX);
                  resourceLoader.getGroup(spriteIds[unitType]);
                  spriteHeight = resourceLoader.current.frameHeight;
                  int y = Screen.toScreenY(posY-spriteHeight-15+markerBob);

                  GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(9), x, y, Graphics.VCENTER|Graphics.HCENTER);
                  GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(79), x, y-1, Graphics.VCENTER|Graphics.HCENTER);
               }
               GameCanvas.graphics.setClip(0,0,GameCanvas.SC_W,GameCanvas.SC_H);
               return;

            default:
               break;
         }

         // The marker sits 4 above the idle sprite's top, shifted by the shared markerBob.
         if(spriteIds[unitType] >= 0){
            resourceLoader.getGroup(spriteIds[unitType]);
            spriteHeight = resourceLoader.current.frameHeight;
            Engine.drawMarker(markers[unitType],Screen.toScreenX(posX),Screen.toScreenY(posY-spriteHeight-4+markerBob),true,false);
         }
         // The clip is reset to the full screen after drawing.
         GameCanvas.graphics.setClip(0,0,GameCanvas.SC_W,GameCanvas.SC_H);
      }
   }

   /**
    * This starts the countdown update uses in state 1; with n of 0 or less the unit keeps moving
    * with no end.
    */
   public final void setWalkSteps(int n){
      walkSteps = n;
   }

   public final boolean isOnScreen(int width, int height){
      // posX is the horizontal center and posY the bottom of the tested rectangle, checked against
      // a screen-sized rectangle at the camera position.
      return Engine.overlaps(posX-width/2,posY-height,width,height,Engine.cameraX,Engine.cameraY,GameCanvas.SC_W,GameCanvas.SC_H);
   }

   /**
    * This repeats the drawing part of draw for an explicit frame id.
    */
   private void drawFrame(int frame){
        if(actionState==5)
            return;
        resourceLoader.getGroup(frame);
        if(!isOnScreen(resourceLoader.current.frameWidth, resourceLoader.current.frameHeight))
            return;
        if(unitType==1)
            facing = 2;
        currentCell = 0;
        for(int i = resourceLoader.current.frameCount - 1; i>= 0; i--){
            currentCell = resourceLoader.current.xOffsets[i]&4095;
            updatePalette();
            Group.groups[resourceLoader.current.heights[i]].getImage(currentCell, paletteIndex);
            if(facing==2)
                ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[i]].lastImage, resourceLoader.current.yOffsets[i], resourceLoader.current.widths[i], Screen.toScreenX(posX-(resourceLoader.getFrameWidth()-resourceLoader.getAnchorX())), Screen.toScreenY(posY-resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[i]>>12&7, 2);
            else
                ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[i]].lastImage, resourceLoader.current.yOffsets[i], resourceLoader.current.widths[i], Screen.toScreenX(posX-resourceLoader.getAnchorX()), Screen.toScreenY(posY-resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[i]>>12&7, 0);
        }
        
        
        switch(unitType){
            case 0:
                if(!Screen.isActive())
                    break;
                GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                return;
            case 15:
                if(QuestManager.getState(4, true)==2) 
                    break;

                if(QuestManager.getState(4, true)==1){
                    int x = Screen.toScreenX(posX);
                    resourceLoader.getGroup(spriteIds[unitType]);
                    spriteHeight = resourceLoader.current.frameHeight;
                    int y = Screen.toScreenY((posY - spriteHeight) - 15 + markerBob);
                    // Unlike draw, these calls pass 3 as the anchor, which equals
                    // Graphics.VCENTER|Graphics.HCENTER.
                    GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(9), x, y, 3);
                    GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(79), x, y - 1, 3);
                }
                GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                return;
            default:
                break;
        }
        if(spriteIds[unitType]>=0){
            resourceLoader.getGroup(spriteIds[unitType]);
            spriteHeight = resourceLoader.current.frameHeight;
            Engine.drawMarker(markers[unitType], Screen.toScreenX(posX), Screen.toScreenY((posY - spriteHeight) - 4 + markerBob), true, false);
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
    }


   public final void turn(byte moveDirection){
      this.moveDirection = moveDirection;

      // Only the horizontal directions change facing, and a value outside 0 to 3 keeps the
      // previous offsets.
      switch(this.moveDirection){
         case 0:
            baseOffsetX = 0;
            baseOffsetY = -4;
            break;

         case 1:
            baseOffsetX = 0;
            baseOffsetY =  4;
            break;

         case 2:
            facing = 2;
            baseOffsetX = -4;
            baseOffsetY = 0;
            break;

         case 3:
            facing = 3;
            baseOffsetX =  4;
            baseOffsetY =  0;
            break;
      }
   }

   public final void talk(){
      // Cleared types 10, 17 and 24 load one book while firstChainCounter is positive, another
      // while secondChainCounter is under 5, and a third after that. Other cleared types load no
      // book but still set pending state 29.
      if(GameScreen.isClearedNpc(unitType)){
         switch(unitType){
            case 10:
               if(QuestManager.firstChainCounter > 0) game.loadBook(85);
               else if(QuestManager.secondChainCounter < 5) game.loadBook(74);
               else game.loadBook(78);
               break;
            case 17:
               if(QuestManager.firstChainCounter > 0) game.loadBook(87);
               else if(QuestManager.secondChainCounter < 5) game.loadBook(76);
               else game.loadBook(80);
               break;
            case 24:
               if(QuestManager.firstChainCounter > 0) game.loadBook(86);
               else if(QuestManager.secondChainCounter < 5) game.loadBook(75);
               else game.loadBook(79);
               break;
         }
         game.setPendingState(29);
      } else {
            // Flag 7 is a 1-based index into the type's sayings, and an index past the end or a -1
            // entry falls back to the first saying: for type 0, flag 2 hits -1 and loads 40, while
            // flag 3 loads 41. Types with no sayings do nothing.
            if(sayings[unitType].length > 0){
               if(sayings[unitType].length < GameScreen.getFlag(7))
                  game.loadBookAlt(sayings[unitType][0]);
               else if(sayings[unitType][GameScreen.getFlag(7)-1] < 0) game.loadBookAlt(sayings[unitType][0]);
               else game.loadBookAlt(sayings[unitType][GameScreen.getFlag(7)-1]);
               game.setPendingState(29);
            }
      }
   
   }

   /**
    * Markers are kept per type, so all units of one type share a marker.
    */
   public static void setMarker(int n, byte marker){ markers[n] = marker; }
   public static byte getMarker(int n){ return markers[n]; }

   /**
    * Returns -1 for a type with no idle sprite; otherwise it loads that sprite into
    * resourceLoader.current as a side effect.
    */
   public final int getSpriteFrameWidth(){
      if(spriteIds[unitType] < 0) return -1;
      resourceLoader.getGroup(spriteIds[unitType]);
      return resourceLoader.current.frameWidth;
   }

   public final int getSpriteFrameHeight(){
      if(spriteIds[unitType] < 0) return -1;
      resourceLoader.getGroup(spriteIds[unitType]);
      return resourceLoader.current.frameHeight;
   }

   public final void updateDirection(){
      if(unitType == 1) return;
      // When the unit faces the same way as the player it flips horizontally: facing 3 turns to 2,
      // any other shared value turns to 3, and the walk offsets change with it.
      if(facing == Engine.player.facing)
         turn((facing == 3) ? (byte)2 : (byte)3);
   }

   private static byte[] markers = new byte[29];

   private static int scratch;

   /**
    * Added to every marker's y position, so changing it moves all markers together.
    */
   public static int markerBob;

   /**
    * Base idle sprite id per type, also used for the bounds width and for marker placement.
    */
   public static final int[] spriteIds = {
      573, 633, 568, 649, 581, 645, 592,
      606, 610, 625, 627, 630, 653, 655,
      657, 669, 673, 679, 681, 683, 687,
      691, 703, 705, 571, 613, 604, 667,
      659};

   /**
    * The modulo in update divides by these counts, so no entry may be 0.
    */
   private static final int[] idleFrameCounts = {
      3,12,3,4,11,4,6,4,3,2,
      3,3,2,2,2,4,6,2,2,4,4,12,
      2,9,2,6,2,2,1};

   /**
    * Walk animation base ids; only types 25 to 27 have one.
    */
   private static final int[] walkSpriteIds = {
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,619,598,661,-1};

   public static final int[] imageGroups = {
      14,14,14,14,14,14,14,16,16,14,
      16,16,16,14,14,14,14,16,16,14,
      16,16,16,16,16,21,21,21,21};

   private static final int[] walkFrameCounts = {
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,6,6,6,-1};

   private static final int[] actionSpriteIds = {
      576,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,660};

   /**
    * Only type 0, with 5 frames, and type 28, with 1, have an action animation.
    */
   private static final byte[] actionFrameCounts = {
      5,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,1};

   /**
    * Type 1 gets a bounds height of 0 and type 15 gets 30.
    */
   private static final int[] boundsHeights = {
      20,0,20,10,20,20,20,20,20,20,
      20,20,20,20,20,30,20,20,20,20,
      20,20,20,20,20,20,20,20,1};

   public static final byte[] shadowSizeClasses = {
      1,-1,1,0,1,-1,1,1,1,1,1,1,1,
      1,1,-1,1,1,1,1,1,1,1,1,1,1,1,
      1,-1};

   public static final byte[][] dropItems = {
      {},{15},{17},{},{},{4},{17},{},{},{6},{},{},{},{},{},{16},{4,5},{},{},{17},{},{},{},{},{},{},{},{},{}};

   /**
    * Rows follow unitType and columns follow flag 7 minus 1.
    */
   private static int[][] sayings = {
      {40,-1,41,42,43,-1,44,-1,45,-1,-1,46,47,48},
      {60,-1,61,62,63,64,65,-1,66,67,-1,68,69,-1,70},
      {1,2,-1,3,4,5,6,7,8,9,-1,-1,-1,-1,10},
      {0},
      {11,-1,-1,12,13,14,15,-1,-1,-1,16,-1,-1,17,18},
      {71,72,73,74,-1,75,76,77,78,-1,79,80,-1,81,82},
      {19,20,21,22,23,24,-1,-1,25,26,27,28,29,-1,-1},
      {},{},
      {49,50,51,-1,52,53,54,55,-1,-1,-1,56,57,58,59},
      {},{},{},
      {83,-1,84,85,-1,86,87,88,89,-1,-1,90,-1,91,-1},
      {92,-1,93,94,95,96,-1,97,-1,-1,98,-1,-1,99,100},
      {109,110,111,112,113,-1,114,-1,-1,115,116,117,118,-1,119},
      {101,102,103,104,105,-1,-1,-1,-1,-1,106,-1,107,108,-1},
      {},{},
      {30,-1,-1,31,32,-1,33,34,-1,35,36,-1,37,38,39},
      {},{},{},{},{},{},{},{},{}};

   /**
    * animStart and animEnd bound each type's idle frames: type 1 runs 633 to 644, 12 frames,
    * matching idleFrameCounts.
    */
   public static final int[] animStart = {
      573,633,568,649,581,645,592,606,610,625,627,630,653,655,
      657,669,673,679,681,683,687,691,703,705,571,-1,-1,-1,-1};

   public static final int[] animEnd = {
      575,644,570,652,591,648,597,609,612,626,629,632,654,656,
      658,672,678,680,682,686,690,702,704,713,572,-1,-1,-1,-1};
}
