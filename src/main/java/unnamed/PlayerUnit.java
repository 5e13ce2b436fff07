/*
 * Runs the player's battle unit. Callers advance it through advanceAnimation, advanceAttack and
 * tickStatusTimers, and draw renders the sprite for the current actionState. Movement passes from
 * walk to steer, turn and setStepOffsets, then to tickMovement, which applies the collision
 * results and publishes the position through GameScreen flags. An attack steps through
 * actionFrame, tests a 60 by 15 hit box against enemy units on HIT_FRAMES and builds a static
 * combo count, while gathering states 21 to 23 end in useSelectedItem, which rolls an item for the
 * area and adds it to InventoryStore. saveStats and loadStats store and restore the stats at fixed
 * offsets, and items, skills, drops and talk targets are handled through the Engine, QuestManager
 * and Skills statics.
 */
package unnamed;

import game.Engine;
import game.GameScreen;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Extends BattleUnit, whose fields (posX, posY, actionState, actionFrame, facing, hitBox and
 * others) hold the position and state used throughout. Facing 2 means left and 3 means right, as
 * applyHitBox, setStepOffsets and drawUnitSprite treat them.
 */
public class PlayerUnit extends BattleUnit {
    /**
     * Static and decremented on every tickStatusTimers call. findTalkTarget refuses while it is
     * positive.
     */
    public static int actionCooldown;
    private byte moveDirA;
    private byte moveDirB;
    /**
     * Combo boundaries of the attack animation. advanceAttack resets actionFrame to 0 at entries 1
     * to 6 unless a follow-up is queued, steer allows turning only on these frames, and the last
     * entry, 23, is the highest frame a normal attack holds.
     */
    public static final int[] ATTACK_FRAMES = new int[]{0, 4, 8, 12, 17, 20, 23};
    /**
     * Attack frames on which advanceAttack tests for hits. The position in this array, not the
     * frame value, picks the knockdown arguments passed to takeHit.
     */
    private static int[] HIT_FRAMES = new int[]{1, 5, 9, 14, 17, 20};
    /**
     * Scratch copy of attackStepSpeeds[actionFrame], refreshed in setStepOffsets before facing
     * sets its sign.
     */
    private static byte stepSpeed;
    /**
     * findSafeOffset flags. A Blocked flag rejects only the distance being probed, while a
     * SideClosed flag stops probing that side for the rest of the search.
     */
    private boolean negativeOffsetBlocked = false;
    private boolean positiveOffsetBlocked = false;
    private boolean negativeSideClosed = false;
    private boolean positiveSideClosed = false;
    /**
     * Scratch x, y, w, h box that tileMap.getTileInfo fills for each blocking region checked in
     * findSafeOffset.
     */
    private int[] regionBounds = new int[4];
    /**
     * Set on the first landed hit within one advanceAttack call, so comboCount rises at most once
     * per call. It is cleared again at the end of that call.
     */
    private boolean comboActive;
    /**
     * Static, so every PlayerUnit shares it. drawComboCounter shows it from 3 upward, and
     * advanceAttack clears it after more than 40 calls without a hit.
     */
    private static int comboCount;
    /**
     * Scratch box passed to getSpriteBox and replaced by its return value.
     */
    private int[] bounds = new int[4];
    private int comboTimer;
    /**
     * True only for the first drawComboCounter call after a new combo hit. That call draws the pop
     * style and clears the flag.
     */
    private boolean showComboPop;
    private int digitWidth;
    private int digitHeight;
    /**
     * Set by useItem. While effectActive is on, drawUnitSprite uses the ItemInfo type of itemType
     * to pick the overlay tint.
     */
    private boolean itemUsed;
    private byte itemType;
    /**
     * Frame and tick counters for gathering states 21, 22 and 23 (A, B, C) and level-up state 24,
     * each frame advanced every second advanceAnimation call. lastRefusedDropId remembers the last
     * drop whose refusal message was shown.
     */
    private int
            idleFrame, gatherFrameA, gatherFrameB, gatherFrameC,
            gatherTickA, gatherTickB, gatherTickC, levelUpFrame, levelUpTick,
            lastRefusedDropId;
    private static boolean enemyInFront;
    /**
     * Copies of images 6 and 7 at alpha 60, built on demand by drawIntroOverlay and dropped by
     * releaseResources.
     */
    private Image titleImage;
    private Image subtitleImage;
    private static final byte STATE_ATTACKING = 2;
    /**
     * Facing that faceGatherSpot chooses from the sign of posX minus the spot's x.
     */
    private static byte spotFacing;
    /**
     * Ticks left before tickMovement calls Engine.toggleStance. Only a non-negative value is
     * counted down.
     */
    private static int gatherDelay;
    /**
     * Alert icon counters. blinkTick rolls over every 3 tickStatusTimers calls and bumps
     * blinkCount, the alert ends at 5, and draw uses the parity of blinkCount for the palette.
     */
    private int blinkCount;
    private int blinkTick;
    /**
     * Alpha for the overlay image in drawUnitSprite: 30 on an even attackTick and 70 on an odd
     * one, so the tint flickers.
     */
    int overlayAlpha;
    private byte overlayType;
    /**
     * Set by pickUpDrop when the picked quest item completes the active quest or when a usable
     * quest item exists for the area.
     */
    public static boolean autoUseItem;
    /**
     * Counts effect ticks 0 to 6. It selects the effect animation 519 + attackTick in draw, and
     * tickStatusTimers ends the effect when it reaches 7.
     */
    int attackTick;
    /**
     * Idle and walk counters advanced by advanceAnimation. animFrameTick alternates so that
     * animFrame steps on every second call.
     */
    int animFrame, walkFrame, animFrameTick;
    /**
     * alerted shows the blink icon and, while true, makes tickSkillCooldowns set skill 1 to -1.
     * casting marks a skill in progress for castSkill and the tint. effectActive runs the 7-tick
     * flash.
     */
    boolean alerted, casting, effectActive;
    /**
     * introFrame counts 0 to 8 in advanceOverlay. introState -1 switches the overlay off for both
     * drawing and advancing.
     */
    int introFrame, introState;
    /**
     * One step speed per attack frame. The 24 entries cover actionFrame 0 to 23, the range
     * advanceAttack keeps before setStepOffsets reads it, so callers must keep actionFrame below
     * 24.
     */
    static final byte[] attackStepSpeeds = new byte[24];
    /**
     * Two-int output buffer that placeMarkers fills. It is read back as the cell passed to
     * GameScreen.moveToCell.
     */
    private static int[] tileScratch;

    static {
        Font.getFont(0, 0, 8);
        tileScratch = new int[2];
    }

    /**
     * Sets the base stats, a 24 by 44 sprite and a 15 by 10 foot box, places the unit and starts
     * it facing 2. side 1 is the value compared against other units in advanceAttack and
     * faceNearbyEnemy, and resetTimers clears the static combo count left by any earlier unit.
     */
    public PlayerUnit(Engine game, int x, int y, byte facing) {
        super(game);
        resetState();
        spriteWidth = 24;
        spriteHeight = 44;
        // The foot box is boundsWidth wide and boundsHeight tall, centred on posX and ending at
        // posY. The collision, pickup and talk checks all lay it out that way.
        boundsHeight = 10;
        boundsWidth = 15;
        setPosition(x, y);
        this.facing = 2;
        setStepOffsets((byte) 2);
        side = 1;
        commandType = 3;
        resetTimers();
    }

    /**
     * Drops the scratch arrays and the faded overlay images. After this call findSafeOffset would
     * fail on regionBounds, while drawIntroOverlay rebuilds its images on its next call.
     */
    public final void releaseResources() {
        super.releaseResources();
        regionBounds = null;
        bounds = null;
        subtitleImage = null;
        titleImage = null;
    }

    /**
     * Starting values for a new character. loadStats later overwrites the same five fields from
     * the save slot.
     */
    public void resetState() {
        level = 1;
        health = 30;
        stamina = 20;
        maxHealth = 0;
        experience = 0;
    }

    /**
     * Writes the persistent stats to fixed offsets in saveData. loadStats must read the same offsets.
     */
    public final void saveStats() {
        // Engine.slot selects the save slot that receives the values, so the same slot must be
        // current when loadStats runs.
        GameCanvas.writePacked(maxHealth, 36932, Engine.slot);
        GameCanvas.writePacked(experience, 37124, Engine.slot);
        GameCanvas.writePacked(level, 37313, Engine.slot);
        GameCanvas.writePacked(health, 37364, Engine.slot);
        GameCanvas.writePacked(stamina, 37556, Engine.slot);
    }

    /**
     * turn(2) runs first, so facing, moveDirection, the step offsets and targetIndex are reset
     * before the stats are read back.
     */
    public final void loadStats() {
        turn((byte) 2);
        maxHealth = GameCanvas.readPacked(36932, Engine.slot);
        experience = GameCanvas.readPacked(37124, Engine.slot);
        // level is narrowed to byte, which holds values up to 127. The level cap of 70 keeps it in
        // range.
        level = (byte) GameCanvas.readPacked(37313, Engine.slot);
        health = GameCanvas.readPacked(37364, Engine.slot);
        stamina = GameCanvas.readPacked(37556, Engine.slot);
    }

    /**
     * Fills hitBox[0..3] with an x, y, w, h attack box 60 wide and 15 tall, level with mid-sprite.
     * Facing 2 puts it on the left of the sprite and facing 3 on the right. Any other facing
     * leaves hitBox unchanged.
     */
    private void applyHitBox(byte direction) {
        switch (direction) {
            case 2:
                hitBox[3] = 15;
                hitBox[2] = 60;
                // With posX 100 and spriteWidth 24, x = 100 + 12 - 60 = 52. The box spans 52 to
                // 112, reaching 48 px past the sprite's left edge at 88.
                hitBox[0] = posX + spriteWidth / 2 - hitBox[2];
                // y = posY - 22 - 7, so the 15 px band runs from posY - 29 to posY - 14, around
                // the middle of the 44 px sprite.
                hitBox[1] = posY - spriteHeight / 2 - hitBox[3] / 2;
                break;
            case 3:
                hitBox[3] = 15;
                hitBox[2] = 60;
                // Mirror case: with posX 100, x = 100 - 12 = 88, so the box spans 88 to 148.
                hitBox[0] = posX - spriteWidth / 2;
                hitBox[1] = posY - spriteHeight / 2 - hitBox[3] / 2;
                break;
        }
    }

    /**
     * Sets the 6 px base step for a direction: 0 and 1 move along y by -6 and +6, 2 and 3 along x
     * by -6 and +6. It also sets the attack lunge attackStepX from the current attack frame. A
     * direction outside 0 to 3 keeps the old base offsets.
     */
    public void setStepOffsets(byte direction) {
        switch (direction) {
            case 0:
                baseOffsetX = 0;
                baseOffsetY = -6;
                break;
            case 1:
                baseOffsetX = 0;
                baseOffsetY = 6;
                break;
            case 2:
                baseOffsetX = -6;
                baseOffsetY = 0;
                break;
            case 3:
                baseOffsetX = 6;
                baseOffsetY = 0;
                break;
        }
        // The lunge sign follows facing, not direction, so a move up or down keeps the sideways
        // lunge of the current facing. A facing other than 2 or 3 leaves attackStepX unchanged.
        stepSpeed = attackStepSpeeds[actionFrame];
        switch (this.facing) {
            case 2:
                attackStepX = (byte) (-stepSpeed);
                break;
            case 3:
                attackStepX = stepSpeed;
                break;
        }
    }

    /**
     * Records moveDirection for any direction, but only 2 and 3 change facing and publish it as
     * GameScreen flag 8. Setting targetIndex to -1 clears the turn request that steer stores.
     */
    public void turn(byte direction) {
        moveDirection = direction;
        switch (direction) {
            case 2:
            case 3:
                facing = direction;
                GameScreen.setFlag(8, facing);
                break;
        }
        setStepOffsets(direction);
        targetIndex = -1;
    }

    /**
     * While attacking, the facing only changes through the loop below, when the attack frame
     * (actionFrame) is at a combo boundary in ATTACK_FRAMES.
     */
    public final void steer(byte direction) {
        // targetIndex holds the requested direction until turn runs and resets it to -1.
        targetIndex = direction;
        if (actionState == STATE_ATTACKING) {
            if (targetIndex != -1) {
                // Entry 0 matches as well, so a turn is also allowed while actionFrame is 0.
                for (int i = 0; i < ATTACK_FRAMES.length; i++) {
                    if (actionFrame == ATTACK_FRAMES[i]) {
                        turn(targetIndex);
                    }
                }
            }
        } else {
            turn(direction);
        }
    }

    /**
     * Action states 3, 5, 6, 7, 8 and 11 count as passive. advanceAttack and faceNearbyEnemy skip
     * units in these states, so such units are neither hit nor turned toward.
     */
    public static boolean isPassiveType(BattleUnit unit) {
        switch (unit.actionState) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
                return true;
        }
        return false;
    }

    /**
     * Applies one movement step. Collision resolution runs before offsetX and offsetY are added to
     * the position, and the new position is published as GameScreen flags 9 and 10. Nothing moves
     * while the intro is skipped or the title is loaded.
     */
    private void tickMovement() {
        if (GameScreen.skipIntro || Engine.titleLoaded) return;
        blockedMove = false;
        clampToMap(false);
        resolveCollisions();
        resolveTerrainCollisions();
        moveDirB = 0;
        moveDirA = 0;
        posX += offsetX;
        posY += offsetY;
        GameScreen.setFlag(9, posX);
        GameScreen.setFlag(10, posY);
        // Scripted walks count down walkSteps. At zero the unit goes idle and any paused
        // script resumes.
        if (walkSteps > 0) {
            walkSteps--;
            if (walkSteps == 0) {
                setAction((byte) 0);
                if (Engine.autoSave) {
                    game.onResume();
                }
            }
        }
        // gatherDelay is static and decrements every step, even for a negative value, so the expiry
        // event fires only once, on the tick it reaches 0.
        if (gatherDelay >= 0) {
            gatherDelay--;
            if (gatherDelay == 0) {
                Engine.toggleStance();
            }
        }
    }

    /**
     * Picks the spot index with findGatherSpot and faces the unit toward that spot's x coordinate. It arms
     * gatherDelay so that Engine.toggleStance fires after a delay.
     */
    public final void faceGatherSpot() {
        gatherSpot = findGatherSpot(false);
        // doorPositions rows come in pairs per area and are indexed by (area flag << 1) + spot.
        // With area flag 3 and spot 1 the row is 7.
        if (posX - Screen.doorPositions[((GameScreen.getFlag(1) << 1) + findGatherSpot(false))][0] > 0) {
            spotFacing = 3;
        } else {
            spotFacing = 2;
        }
        // Closer spots give longer delays: a 5 px distance gives (35 - 5) / 6 = 5 ticks and a 20
        // px distance gives 2. A distance over 35 px gives a negative value, which tickMovement
        // does not count down.
        gatherDelay = (35 - Math.abs(posX - Screen.doorPositions[((GameScreen.getFlag(1) << 1) + findGatherSpot(false))][0])) / 6;
        turn(spotFacing);
    }

    /**
     * Ignores input during gathering and level-up states 21 to 24. Otherwise it always steers, but
     * only idle, walk and state 25 actually move, and idle is promoted to walk first so the walk
     * animation starts on the same tick.
     */
    public final void walk(byte direction) {
        switch (actionState) {
            case 21:
            case 22:
            case 23:
            case 24:
                return;
        }
        steer(direction);
        if (actionState == 0 || actionState == 1 || actionState == 25) {
            if (actionState == 0) {
                setAction((byte) 1);
            }
            tickMovement();
        }
    }

    // Searches outward on both sides, across the move direction, for the nearest free offset (capped at 6).
    private int findSafeOffset() {
        // All four flags and the scratch bounds are reset on every call, so no result carries over
        // from an earlier search.
        negativeSideClosed = false;
        positiveSideClosed = false;
        positiveOffsetBlocked = false;
        negativeOffsetBlocked = false;
        for (int i = 0; i < regionBounds.length; i++) {
            regionBounds[i] = 0;
        }
        // While attacking, no sideways shift is searched and the method returns 0.
        if (actionState != STATE_ATTACKING) {
            // Probes distances of 2, 4 and so on up to 48 px, trying the negative side before the
            // positive one at each distance, so on a tie the negative shift wins. Example: posX
            // 100, boundsWidth 15, moving up, with the first clear spot 2 px left. The probe box
            // starts at x 91 and the result is -2, while a clear spot first found at 10 px returns
            // -6.
            for (int i = 2; i <= 48; i += 2) {
                negativeOffsetBlocked = false;
                positiveOffsetBlocked = false;
                // When moving up or down (0 or 1) the search shifts along x. When moving left or
                // right (2 or 3) it shifts along y.
                switch (moveDirection) {
                    case 0:
                    case 1:
                        if (!negativeSideClosed) {
                            // Reaching the map's left edge closes this side for the rest of the
                            // search.
                            if (posX - boundsWidth / 2 - i <= 0) {
                                negativeSideClosed = true;
                                negativeOffsetBlocked = true;
                            }
                            if (!negativeOffsetBlocked) {
                                for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                                    // A region that overlaps the shifted box itself closes this
                                    // side, so farther distances are not tried. A region that
                                    // overlaps only the box moved 1 px ahead rejects just this
                                    // distance.
                                    if (isBlockingRegion(region)) {
                                        game.tileMap.getTileInfo(regionBounds, region);
                                        if (Engine.overlaps(posX - boundsWidth / 2 - i, posY - boundsHeight, boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            negativeSideClosed = true;
                                            negativeOffsetBlocked = true;
                                            break;
                                        } else if (Engine.overlaps(posX - boundsWidth / 2 - i, posY - boundsHeight + (moveDirection == 0 ? -1 : 1), boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            negativeOffsetBlocked = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!negativeOffsetBlocked) {
                                // Tile test on the box's leading row: a blocked tile under either
                                // the left or the right edge closes the side. If that row is free,
                                // the row 1 px ahead is checked, and a block there rejects only
                                // this distance.
                                if (!isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight : posY)), pixelToTile(posX - boundsWidth / 2 - i)) && !isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight : posY)), pixelToTile(posX + boundsWidth / 2 - i))) {
                                    if (!isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX - boundsWidth / 2 - i)) && !isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX + boundsWidth / 2 - i))) {
                                        // The shift is capped at 6 px, the size of one base step
                                        // in setStepOffsets.
                                        if (i > 6) {
                                            return -6;
                                        }
                                        return -i;
                                    } else {
                                        negativeOffsetBlocked = true;
                                    }
                                } else {
                                    negativeSideClosed = true;
                                }
                            }
                        }
                        if (!positiveSideClosed) {
                            // The map width bounds the positive side in the same way the left edge
                            // bounds the negative one.
                            if (posX + boundsWidth / 2 + i >= game.tileMap.mapWidth) {
                                positiveSideClosed = true;
                                positiveOffsetBlocked = true;
                            }
                            if (!positiveOffsetBlocked) {
                                for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                                    if (isBlockingRegion(region)) {
                                        game.tileMap.getTileInfo(regionBounds, region);
                                        if (Engine.overlaps(posX - boundsWidth / 2 + i, posY - boundsHeight, boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            positiveSideClosed = true;
                                            positiveOffsetBlocked = true;
                                            break;
                                        } else if (Engine.overlaps(posX - boundsWidth / 2 + i, (moveDirection == 0 ? posY - boundsHeight - 1 : posY - boundsHeight + 1), boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            positiveOffsetBlocked = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!positiveOffsetBlocked) {
                                if (!isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight : posY)), pixelToTile(posX - boundsWidth / 2 + i)) && !isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight : posY)), pixelToTile(posX + boundsWidth / 2 + i))) {
                                    if (!isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX - boundsWidth / 2 + i)) && !isTileBlocked(pixelToTileRow((moveDirection == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX + boundsWidth / 2 + i))) {
                                        if (i > 6) {
                                            return 6;
                                        }
                                        return i;
                                    } else {
                                        positiveOffsetBlocked = true;
                                        break;
                                    }
                                } else {
                                    positiveSideClosed = true;
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (!negativeSideClosed) {
                            // For sideways moves the negative side is upward. It closes once the
                            // probe would push the sprite top to y 0 or above, that is when posY -
                            // i is at most spriteHeight.
                            if (posY - i <= spriteHeight) {
                                negativeSideClosed = true;
                                negativeOffsetBlocked = true;
                            }
                            if (!negativeOffsetBlocked) {
                                for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                                    if (isBlockingRegion(region)) {
                                        game.tileMap.getTileInfo(regionBounds, region);
                                        if (Engine.overlaps(posX - boundsWidth / 2, posY - boundsHeight - i, boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            negativeSideClosed = true;
                                            negativeOffsetBlocked = true;
                                            break;
                                        } else if (Engine.overlaps(posX - boundsWidth / 2 + (moveDirection == 2 ? -1 : 1), posY - boundsHeight - i, boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            negativeOffsetBlocked = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!negativeOffsetBlocked) {
                                // Checks the shifted box's top row (posY - boundsHeight - i) and
                                // bottom row (posY - i) at three columns: the left edge, the
                                // column right of it and the right edge.
                                if (!isTileBlocked(pixelToTileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2))
                                        && !isTileBlocked(pixelToTileRow(posY - i), pixelToTile(posX - boundsWidth / 2))
                                        && !isTileBlocked(pixelToTileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2) + 1)
                                        && !isTileBlocked(pixelToTileRow(posY - i), pixelToTile(posX - boundsWidth / 2) + 1)
                                        && !isTileBlocked(pixelToTileRow(posY - boundsHeight - i), pixelToTile(posX + boundsWidth / 2))
                                        && !isTileBlocked(pixelToTileRow(posY - i), pixelToTile(posX + boundsWidth / 2))) {
                                    // Then checks the same rows 2 px ahead in the move direction.
                                    // A block there rejects only this distance.
                                    if (!isTileBlocked(pixelToTileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))
                                            && !isTileBlocked(pixelToTileRow(posY - i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))
                                            && !isTileBlocked(pixelToTileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(pixelToTileRow(posY - i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(pixelToTileRow(posY - boundsHeight - i), pixelToTile(posX + boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))
                                            && !isTileBlocked(pixelToTileRow(posY - i), pixelToTile(posX + boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))) {
                                        if (i > 6) {
                                            return -6;
                                        }
                                        return -i;
                                    } else {
                                        negativeOffsetBlocked = true;
                                    }
                                } else {
                                    negativeSideClosed = true;
                                }
                            }
                        }
                        if (!positiveSideClosed) {
                            // The map height bounds the downward side.
                            if (posY + i >= game.tileMap.mapHeight) {
                                positiveSideClosed = true;
                                positiveOffsetBlocked = true;
                            }
                            if (!positiveOffsetBlocked) {
                                for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                                    if (isBlockingRegion(region)) {
                                        game.tileMap.getTileInfo(regionBounds, region);
                                        if (Engine.overlaps(posX - boundsWidth / 2, posY - boundsHeight + i, boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            positiveSideClosed = true;
                                            positiveOffsetBlocked = true;
                                            break;
                                        } else if (Engine.overlaps(posX - boundsWidth / 2 + (moveDirection == 2 ? -1 : 1), posY - boundsHeight + i, boundsWidth, boundsHeight, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3])) {
                                            positiveOffsetBlocked = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!positiveOffsetBlocked) {
                                if (!isTileBlocked(pixelToTileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2)) && !isTileBlocked(pixelToTileRow(posY + i), pixelToTile(posX - boundsWidth / 2))
                                        && !isTileBlocked(pixelToTileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2) + 1) && !isTileBlocked(pixelToTileRow(posY + i), pixelToTile(posX - boundsWidth / 2) + 1)
                                        && !isTileBlocked(pixelToTileRow(posY - boundsHeight + i), pixelToTile(posX + boundsWidth / 2))
                                        && !isTileBlocked(pixelToTileRow(posY + i), pixelToTile(posX + boundsWidth / 2))) {
                                    if (!isTileBlocked(pixelToTileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))
                                            && !isTileBlocked(pixelToTileRow(posY + i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))
                                            && !isTileBlocked(pixelToTileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(pixelToTileRow(posY + i), pixelToTile(posX - boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(pixelToTileRow(posY - boundsHeight + i), pixelToTile(posX + boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))
                                            && !isTileBlocked(pixelToTileRow(posY + i), pixelToTile(posX + boundsWidth / 2 + (moveDirection == 2 ? -2 : 2)))) {
                                        if (i > 6) {
                                            return 6;
                                        }
                                        return i;
                                    } else {
                                        positiveOffsetBlocked = true;
                                        break;
                                    }
                                } else {
                                    positiveSideClosed = true;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // 0 means no shift was found within 48 px or the unit is attacking.
        return 0;
    }

    /**
     * Steps the per-state animation counters once per call. Several states end themselves here
     * with setAction(0), and the gathering and level-up states trigger their results before
     * returning.
     */
    public void advanceAnimation() {
        switch (actionState) {
            case 0:
                // animFrameTick alternates between 0 and 1, so animFrame moves on every second
                // call.
                animFrameTick++;
                animFrameTick %= 2;
                if (animFrameTick == 0) {
                    animFrame++;
                    // The idle loop has 8 frames in the item pose and 3 otherwise, matching the
                    // sprite ranges in draw.
                    animFrame %= usesItemPose() ? 8 : 3;
                }
                break;
            case 1:
            case 25:
                walkFrame++;
                walkFrame %= 6;
                // With GameScreen flag 4 above 0, or in state 25, each call walks one step in the
                // facing direction without input.
                if (GameScreen.getFlag(4) > 0 || actionState == 25) {
                    walk(facing);
                    return;
                }
                break;
            case 3:
                frameCounter++;
                frameCounter %= 7;
                break;
            case 4:
                // In the pushed state the position moves on each call and fatigueLevel rises on
                // every second call. Starting from zero, the state ends on the fourth call, when
                // fatigueLevel reaches 2, and draw shows it as sprites 343 and 344.
                updatePushOffset();
                tickMovement();
                rangeLevel++;
                if (rangeLevel > 1) {
                    rangeLevel = 0;
                    fatigueLevel++;
                }
                if (fatigueLevel > 1) {
                    setAction((byte) 0);
                }
                break;
            case 20:
                // The cast pose lasts 6 calls. At its end casting is cleared only for skills whose
                // Skills.kinds entry is non-zero and whose index is not 10, and other skills keep
                // casting set.
                attackTimer++;
                attackTimer %= 6;
                if (attackTimer == 0) {
                    if (Skills.kinds[rank] != 0 && rank != 10) {
                        casting = false;
                    }
                    setAction((byte) 0);
                }
                break;
            case 21:
                // Gathering takes 13 frames at one frame per two calls, 26 calls in all.
                // useSelectedItem runs while actionState is still 21, which it needs in order to
                // pick the item table, and only then does the unit return to idle.
                gatherTickA++;
                if (gatherTickA > 1) {
                    gatherTickA = 0;
                    gatherFrameA++;
                    if (gatherFrameA >= 13) {
                        gatherFrameA = 0;
                        useSelectedItem();
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 22:
                // Same timing as state 21, for the state 22 item table.
                gatherTickB++;
                if (gatherTickB > 1) {
                    gatherTickB = 0;
                    gatherFrameB++;
                    if (gatherFrameB >= 13) {
                        gatherFrameB = 0;
                        useSelectedItem();
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 23:
                gatherTickC++;
                if (gatherTickC > 1) {
                    gatherTickC = 0;
                    gatherFrameC++;
                    // State 23 ends after 12 frames, which is 24 calls.
                    if (gatherFrameC >= 12) {
                        gatherFrameC = 0;
                        useSelectedItem();
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 24:
                levelUpTick++;
                if (levelUpTick > 1) {
                    levelUpTick = 0;
                    levelUpFrame++;
                }
                // After 8 frames (16 calls) the unit goes idle. With autoSave set, game.onResume
                // runs, as at the end of a scripted walk, before the level-up message is shown.
                if (levelUpFrame >= 8) {
                    levelUpFrame = 0;
                    setAction((byte) 0);
                    if (Engine.autoSave) {
                        game.onResume();
                    }
                    Engine.showLevelUpMessage();
                    return;
                }
                break;
            case 28:
                // A six-frame loop, drawn from the same sprite base, 383, as state 3.
                idleFrame++;
                idleFrame %= 6;
                break;
        }
    }

    /**
     * Scans Engine.cellValues for entries whose value shifted right by 4 equals 2 and whose low 4
     * bits equal the skill index. Only skill indexes 0 to 15 can match, and each match zeroes
     * Engine.cooldowns at Engine.lastUsedSlot.
     */
    private static void clearSkillShortcut(int skill) {
        for (int cell = 0; cell < Engine.cellValues.length; cell++) {
            if (Engine.cellValues[cell] >> 4 == 2 && (Engine.cellValues[cell] & 15) == skill) {
                Engine.cooldowns[Engine.lastUsedSlot] = 0;
            }
        }
    }

    /**
     * Counts skill cooldowns down once per call and calls clearSkillShortcut when one runs out.
     * Skill 1 is never counted down here: while it is positive and alerted is set, it becomes -1
     * at once. Example: a cooldown of 40 reaches 0 on the fortieth call and clears the shortcut
     * then, and values of 0 or below are skipped.
     */
    public final void tickSkillCooldowns() {
        for (int i = 0; i < Skills.cooldowns.length; i++) {
            if (Skills.cooldowns[i] > 0) {
                if (i != 1) Skills.cooldowns[i]--;
                if (i == 1 && Skills.cooldowns[i] > 0 && alerted) {
                    Skills.cooldowns[i] = -1;
                    clearSkillShortcut(i);
                } else if (Skills.cooldowns[i] <= 0) {
                    clearSkillShortcut(i);
                }
            }
        }
    }

    public void tickStatusTimers() {
        // Levels up once experience reaches level² × 20 while level is below the cap of 70, and is
        // skipped while autoSave is set. Example: level 1 with 100 experience. The loop subtracts
        // 20, leaving 80, which is not below 2² × 20 = 80, so newLevels becomes 2. Subtracting 80
        // then leaves 0, which is below 180, so the loop stops. level becomes 3 and experience
        // drops by 80 + 20 = 100 to 0. The loop stops at i = 68, so level cannot pass 70.
        if (!Engine.autoSave && experience >= (level * level) * 20 && level < 70) {
            int newLevels = 1;
            int remaining = experience;
            for (int i = level; i < 69; i++) {
                remaining -= (i * i) * 20;
                if (remaining < ((i + 1) * (i + 1)) * 20) {
                    break;
                }
                newLevels++;
            }
            level += newLevels;
            // Health and stamina are refilled to the new Formulas maxima after level has been
            // raised.
            health = Formulas.getMaxHealth(this);
            stamina = Formulas.getSpeed(this);
            for (int i = 0; i < newLevels; i++) {
                experience -= ((level - 1 - i) * (level - 1 - i)) * 20;
            }
            // Action 24 plays the level-up animation. Its last step calls Engine.showLevelUpMessage.
            setAction((byte) 24);
        }
        if (alerted) {
            // blinkTick wraps every 3 calls, so the alert lasts 15 calls before blinkCount reaches
            // 5.
            blinkTick++;
            if (blinkTick > 2) {
                blinkTick = 0;
                blinkCount++;
            }
            if (blinkCount >= 5) {
                alerted = false;
            }
        }
        // A drop collection flagged by pickUpDrop restarts the alert from zero, but only while
        // Screen.isActive(). Otherwise the flag stays set until it is.
        if (Engine.dropCollected && Screen.isActive()) {
            Engine.dropCollected = false;
            alerted = true;
            blinkTick = 0;
            blinkCount = 0;
        }
        if (effectActive) {
            // The flash started by startEffect lasts 7 calls, then clears effectActive, casting
            // and itemUsed together.
            attackTick++;
            if (attackTick >= 7) {
                attackTick = 0;
                effectActive = false;
                casting = false;
                itemUsed = false;
            }
        }
        // Nothing stops actionCooldown below 0, and findTalkTarget only tests it for positive
        // values.
        actionCooldown--;
        super.tickStatusTimers();
        // While walking, the cell under the feet can be one of four edge types; cells are 24 px,
        // so posX 100 is column 4. Each type pairs one placeMarkers direction with a different
        // moveToCell direction: 10 uses 1 and 0, 11 uses 0 and 1, 12 uses 3 and 2, and 13 uses 2
        // and 3.
        if (actionState == 1) {
            switch (game.tileMap.getCellType(posY / 24, posX / 24)) {
                case 10:
                    game.tileMap.placeMarkers((byte) 1, tileScratch);
                    GameScreen.moveToCell((byte) 0, tileScratch[0], tileScratch[1]);
                    break;
                case 11:
                    game.tileMap.placeMarkers((byte) 0, tileScratch);
                    GameScreen.moveToCell((byte) 1, tileScratch[0], tileScratch[1]);
                    break;
                case 12:
                    game.tileMap.placeMarkers((byte) 3, tileScratch);
                    GameScreen.moveToCell((byte) 2, tileScratch[0], tileScratch[1]);
                    break;
                case 13:
                    game.tileMap.placeMarkers((byte) 2, tileScratch);
                    GameScreen.moveToCell((byte) 3, tileScratch[0], tileScratch[1]);
                    break;
            }
        }
    }

    /**
     * True only outside the intro and title, with item 0 in the inventory, while
     * Screen.isActive(). The idle and walk sprite bases in draw and the idle frame count in
     * advanceAnimation depend on it.
     */
    public static boolean usesItemPose() {
        if (GameScreen.skipIntro || Engine.titleLoaded) return false;
        if (!InventoryStore.contains((byte) 0)) return false;
        if (Screen.isActive()) return true;
        return false;
    }

    /**
     * Turns a finished gathering state into an item. actionState picks the table, GameScreen flag
     * 1 picks the area band, a roll from 0 to 99 picks the item, and a quest that needs an item of
     * that band overrides the roll. It then wears the state's tool, computes a quantity from the
     * tool's level and tries to add the item, reporting through the event message queue.
     */
    private void useSelectedItem() {
        byte itemId = -1;
        int roll = GameCanvas.randomRange(0, 99);
        int cost = 0;
        switch (actionState) {
            case 21:
                // Area values outside 1 to 14 leave itemId at -1, which is reported as nothing
                // found.
                switch (GameScreen.getFlag(1)) {
                    case 1:
                    case 2:
                    case 3:
                        // A roll under 10 yields nothing. Otherwise a random id from 17 to 19 is
                        // chosen and any slot's quest need for 17, 18 or 19 replaces it. The break
                        // leaves only the inner loop, so a need found in a later slot overrides an
                        // earlier one.
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(17, 19);
                            for (int slot = 0; slot < 4; slot++)
                                for (int offset = 0; offset < 3; offset++)
                                    if (QuestManager.needsItem((byte) (offset + 17), QuestManager.slotIds[slot], slot > 0, false)) {
                                        itemId = (byte) (offset + 17);
                                        break;
                                    }
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(20, 22);
                            for (int slot = 0; slot < 4; slot++)
                                for (int offset = 0; offset < 3; offset++)
                                    if (QuestManager.needsItem((byte) (offset + 20), QuestManager.slotIds[slot], slot > 0, false)) {
                                        itemId = (byte) (offset + 20);
                                        break;
                                    }
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(23, 25);
                            for (int slot = 0; slot < 4; slot++)
                                for (int offset = 0; offset < 3; offset++)
                                    if (QuestManager.needsItem((byte) (offset + 23), QuestManager.slotIds[slot], slot > 0, false)) {
                                        itemId = (byte) (offset + 23);
                                        break;
                                    }
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(26, 28);
                            for (int slot = 0; slot < 4; slot++)
                                for (int offset = 0; offset < 3; offset++)
                                    if (QuestManager.needsItem((byte) (offset + 26), QuestManager.slotIds[slot], slot > 0, false)) {
                                        itemId = (byte) (offset + 26);
                                        break;
                                    }
                        }
                        break;
                }
                break;
            case 22:
                // Roll bands: under 10 gives nothing, 10 to 39 gives 29, 40 to 69 gives 30, and 70
                // or above gives the area's id from 31 to 34.
                if (roll >= 10) {
                    if (roll < 40) {
                        itemId = 29;
                    } else if (roll < 70) {
                        itemId = 30;
                    } else {
                        switch (GameScreen.getFlag(1)) {
                            case 1:
                            case 2:
                            case 3:
                                itemId = 31;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                itemId = 32;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                itemId = 33;
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                itemId = 34;
                                break;
                        }
                    }
                }
                break;
            case 23:
                switch (GameScreen.getFlag(1)) {
                    case 1:
                    case 2:
                    case 3:
                        // roll / 20 maps 0 to 19, 20 to 39, 40 to 59 and 60 to 79 onto four ids
                        // and leaves a roll of 80 or more without one. Unlike state 21 there is no
                        // floor at 10, and the quest override below runs whatever the roll.
                        switch (roll / 20) {
                            case 0:
                                itemId = 35;
                                break;
                            case 1:
                                itemId = 36;
                                break;
                            case 2:
                                itemId = 37;
                                break;
                            case 3:
                                itemId = 38;
                                break;
                        }
                        for (int slot = 0; slot < 4; slot++)
                            for (int offset = 0; offset < 4; offset++)
                                if (QuestManager.needsItem((byte) (offset + 35), QuestManager.slotIds[slot], slot > 0, false)) {
                                    itemId = (byte) (offset + 35);
                                    break;
                                }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        switch (roll / 20) {
                            case 0:
                                itemId = 39;
                                break;
                            case 1:
                                itemId = 40;
                                break;
                            case 2:
                                itemId = 41;
                                break;
                            case 3:
                                itemId = 42;
                                break;
                        }
                        for (int slot = 0; slot < 4; slot++)
                            for (int offset = 0; offset < 4; offset++)
                                if (QuestManager.needsItem((byte) (offset + 39), QuestManager.slotIds[slot], slot > 0, false)) {
                                    itemId = (byte) (offset + 39);
                                    break;
                                }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        switch (roll / 20) {
                            case 0:
                                itemId = 43;
                                break;
                            case 1:
                                itemId = 44;
                                break;
                            case 2:
                                itemId = 45;
                                break;
                            case 3:
                                itemId = 46;
                                break;
                        }
                        for (int slot = 0; slot < 4; slot++)
                            for (int offset = 0; offset < 4; offset++)
                                if (QuestManager.needsItem((byte) (offset + 43), QuestManager.slotIds[slot], slot > 0, false)) {
                                    itemId = (byte) (offset + 43);
                                    break;
                                }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        switch (roll / 20) {
                            case 0:
                                itemId = 47;
                                break;
                            case 1:
                                itemId = 48;
                                break;
                            case 2:
                                itemId = 49;
                                break;
                            case 3:
                                itemId = 50;
                                break;
                        }
                        for (int slot = 0; slot < 4; slot++)
                            for (int offset = 0; offset < 4; offset++)
                                if (QuestManager.needsItem((byte) (offset + 47), QuestManager.slotIds[slot], slot > 0, false)) {
                                    itemId = (byte) (offset + 47);
                                    break;
                                }
                        break;
                }
                break;
        }
        // The message buffer is cleared before the tool wear and the result are appended, and it
        // is flushed once at the end.
        Engine.clearMessage();
        switch (actionState) {
            case 21:
                // Tool index per state: 21 wears tool 0, 22 tool 2 and 23 tool 1, matching the
                // tool that each slotFlags value selects in findGatherSpot.
                Engine.wearTool((byte) 0);
                break;
            case 22:
                Engine.wearTool((byte) 2);
                break;
            case 23:
                Engine.wearTool((byte) 1);
                break;
        }
        if (itemId >= 0) {
            // Quantity is a random value between 1 + tool level and 3 + tool level, with the tool
            // chosen by item type: 6 uses tool 0, 7 uses tool 2, and 8 to 11 use tool 1. Example:
            // tool level 2 gives a range from 3 to 5. Other types keep a quantity of 0.
            switch (ItemInfo.typeOf(itemId)) {
                case 6:
                    cost = GameCanvas.randomRange(1 + Engine.getLevel((byte) 0), 3 + Engine.getLevel((byte) 0));
                    break;
                case 7:
                    cost = GameCanvas.randomRange(1 + Engine.getLevel((byte) 2), 3 + Engine.getLevel((byte) 2));
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    cost = GameCanvas.randomRange(1 + Engine.getLevel((byte) 1), 3 + Engine.getLevel((byte) 1));
                    break;
            }
            // checkAdd result -1 means the item fits. -2 and -3 are shown as messages and nothing is
            // added. Other values still add, and also show a message.
            switch (InventoryStore.lastResult = InventoryStore.checkAdd(itemId, cost)) {
                case -3:
                case -2:
                    Engine.appendEventMessage((byte) 1, InventoryStore.lastResult, 1);
                    break;
                case -1:
                    InventoryStore.add(itemId, cost);
                    Engine.appendEventMessage((byte) 5, itemId, cost);
                    break;
                default:
                    InventoryStore.add(itemId, cost);
                    Engine.appendEventMessage((byte) 1, InventoryStore.lastResult, 1);
                    break;
            }
        } else {
            // Message kind 6 with item -1 reports that nothing was found.
            Engine.appendEventMessage((byte) 6, -1, 1);
        }
        Engine.flushMessage();
    }

    /**
     * Arena only. Returns -1 when not in an arena room, when the room slot status is not 2, or
     * when the intro is skipped or the engine frozen. Returns the index (0 or 1) of a nearby
     * gathering spot whose tool is owned and not broken, 4 when the tool is broken (unless ignoreBroken is
     * set), and 5 otherwise.
     */
    public final int findGatherSpot(boolean ignoreBroken) {
        if (!GameScreen.skipIntro && !Engine.titleLoaded) {
            if (!Screen.isActive()) {
                return -1;
            }
            // cursorIndex selects the current cell in slotStatus and slotFlags alike.
            if (GameScreen.slotStatus[GameScreen.cursorIndex] != 2) {
                return -1;
            }
            int nearSpot = -1;
            for (int spot = 0; spot < 2; spot++) {
                // Each spot uses 2 bits of slotFlags: 1 and 2 select tools 0 and 2, 3 selects tool
                // 1, and 0 means no spot. A spot counts as near within 3 px vertically and 20 px
                // horizontally.
                if ((GameScreen.slotFlags[GameScreen.cursorIndex] >> (spot << 1) & 3) != 0 && Math.abs(posY - Screen.doorPositions[((GameScreen.getFlag(1) << 1) + spot)][1]) <= 3
                        && Math.abs(posX - Screen.doorPositions[((GameScreen.getFlag(1) << 1) + spot)][0]) <= 20) {
                    nearSpot = spot;
                    break;
                }
            }
            // When no spot matched, nearSpot stays -1 and the shift uses (-1 << 1). Java masks the shift
            // count, so the case result depends on the high bits of slotFlags.
            switch (GameScreen.slotFlags[GameScreen.cursorIndex] >> (nearSpot << 1) & 3) {
                // Tool level 0 counts as not owned and breaks out of the switch to return 5, as an
                // empty spot does.
                case 1:
                    if (Engine.getLevel((byte) 0) == 0) {
                        break;
                    } else if (Engine.getToolDurability((byte) 0) > 0 || ignoreBroken) {
                        return nearSpot;
                    } else {
                        return 4;
                    }
                case 2:
                    if (Engine.getLevel((byte) 2) == 0) {
                        break;
                    } else if (Engine.getToolDurability((byte) 2) > 0 || ignoreBroken) {
                        return nearSpot;
                    } else {
                        return 4;
                    }
                case 3:
                    if (Engine.getLevel((byte) 1) == 0) {
                        break;
                    } else if (Engine.getToolDurability((byte) 1) > 0 || ignoreBroken) {
                        return nearSpot;
                    } else {
                        return 4;
                    }
                default:
                    break;
            }
            return 5;
        }
        return -1;
    }

    /**
     * Draws the alert icon, then the body sprite for actionState, then the attack effects and,
     * while effectActive, the effect animation 519 + attackTick on top. Each state's sprite base
     * plus its frame counter gives the animation id, so idle in the item pose at animFrame 2 draws
     * 415.
     */
    public void draw() {
        if (alerted) {
            // The first blink step uses raw image 37. Later steps draw image 38 with palette 0 on
            // even counts and -1 on odd ones, so the icon flickers.
            switch (blinkCount) {
                case 0:
                    Group.groups[8].getRawImage(37);
                    break;
                default:
                    Group.groups[8].getImage(38, (byte) (blinkCount % 2 == 0 ? 0 : -1));
                    break;
            }
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the icon sits centred on the
            // unit with its bottom 10 px above the feet.
            GameCanvas.graphics.drawImage(Group.groups[8].lastImage, Screen.toScreenX(posX), Screen.toScreenY(posY - 10), 33);
        }
        switch (actionState) {
            case 0:
                drawUnitSprite((usesItemPose() ? 413 : 410) + animFrame);
                break;
            case 1:
            case 25:
                drawUnitSprite((usesItemPose() ? 397 : 391) + walkFrame);
                break;
            case STATE_ATTACKING:
                drawUnitSprite(319 + actionFrame);
                break;
            case 3:
                drawUnitSprite(383 + frameCounter);
                break;
            case 4:
                drawUnitSprite(343 + fatigueLevel);
                break;
            case 20:
                drawUnitSprite(421 + attackTimer);
                break;
            case 21:
                drawUnitSprite(358 + gatherFrameA);
                break;
            case 22:
                drawUnitSprite(345 + gatherFrameB);
                break;
            case 23:
                drawUnitSprite(371 + gatherFrameC);
                break;
            case 24:
                drawUnitSprite(403 + levelUpFrame);
                break;
            case 28:
                drawUnitSprite(383 + idleFrame);
                break;
        }
        drawAttackEffects();
        if (effectActive) {
            resourceLoader.getGroup(519 + attackTick);
            currentCell = 0;
            // Parts are drawn from the last index down to 0. Each xOffsets entry packs the cell in
            // its low 12 bits and a 3-bit value in bits 12 to 14, which is passed to drawFrame.
            // The last argument here is 0 whatever the facing, unlike in drawUnitSprite.
            for (int i = resourceLoader.current.frameCount - 1; i >= 0; i--) {
                currentCell = resourceLoader.current.xOffsets[i] & 4095;
                updatePalette();
                Group.groups[resourceLoader.current.heights[i]].getImage(currentCell, paletteIndex);
                ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[i]].lastImage, resourceLoader.current.yOffsets[i], resourceLoader.current.widths[i], Screen.toScreenX(posX - resourceLoader.getAnchorX()), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[i] >> 12 & 7, 0);
            }
        }
    }

    /**
     * Advances the attack frame counter (actionFrame) while attacking. Reaching a combo boundary in
     * ATTACK_FRAMES ends the attack unless a follow-up was queued. It then checks hits on the
     * frames listed in HIT_FRAMES.
     */
    public final void advanceAttack() {
        if (actionState == STATE_ATTACKING) {
            // Example: at frame 3 the increment gives 4, a boundary. Without a queued follow-up
            // actionFrame returns to 0 and the unit goes idle below, and with one the attack keeps
            // playing toward 8. Starting i at 1 keeps frame 0 from counting as a boundary.
            actionFrame++;
            int i = 1;
            while (i < ATTACK_FRAMES.length) {
                if (actionFrame != ATTACK_FRAMES[i]) {
                    i++;
                } else {
                    if (comboQueued) {
                        comboQueued = false;
                    } else {
                        actionFrame = 0;
                    }
                    break;
                }
            }
            // Past the last boundary (frame 24, after a follow-up at 23) the attack ends and
            // commandType is cleared.
            if (actionFrame > ATTACK_FRAMES[ATTACK_FRAMES.length - 1]) {
                actionFrame = 0;
                commandType = 0;
            }
            // Refreshes attackStepX, because stepSpeed is read from attackStepSpeeds at the new frame
            // index.
            setStepOffsets(facing);
            tickMovement();
            // The switch to idle comes after tickMovement, so the step for frame 0 is still
            // applied.
            if (actionFrame == 0) {
                setAction((byte) 0);
            }
            // Frames 17 to 19 shift the scroll by 4, -4 and 2, starting on hit frame 17.
            switch (actionFrame) {
                case 17:
                    Engine.setScrollOffset(4);
                    break;
                case 18:
                    Engine.setScrollOffset(-4);
                    break;
                case 19:
                    Engine.setScrollOffset(2);
                    break;
            }
        }
        // The hit scan sits outside the state check, so it runs on every call. A target is tested
        // only when actionFrame matches a HIT_FRAMES entry.
        if (Engine.sprites != null) {
            for (int i = 0; i < Engine.unitCount; i++) {
                // Targets must be on another side, not on side 4, and not in a passive state.
                if (Engine.sprites[i].side != this.side && Engine.sprites[i].side != 4 && !isPassiveType(Engine.sprites[i])) {
                    // A target is hit only when the current attack frame is one of HIT_FRAMES.
                    // The index of that frame decides the knockdown flags passed to takeHit.
                    for (int frameIndex = 0; frameIndex < HIT_FRAMES.length; frameIndex++) {
                        if (actionFrame == HIT_FRAMES[frameIndex]) {
                            BattleUnit target = Engine.sprites[i];
                            boolean hit = false;
                            applyHitBox(facing);
                            bounds = target.getSpriteBox(bounds);
                            // A hit needs the hit box and the target's sprite box to overlap, the
                            // two feet rows to be within 9 px, and the target's miss roll against
                            // the net damage to fail. The critical roll happens before takeHit.
                            if (Engine.overlaps(hitBox[0], hitBox[1], hitBox[2], hitBox[3], bounds[0], bounds[1], bounds[2], bounds[3]) && Math.abs(posY - target.posY) < 10 && !target.rollMiss(Formulas.getNetDamage(this, target))) {
                                rollCritical(target);
                                hit = true;
                            }
                            if (hit) {
                                // Frames 1 and 5 pass false as the last takeHit argument, frames
                                // 9, 14 and 17 pass a 50% chance, and frame 20 passes true. The
                                // second argument is a 50% chance in every case.
                                switch (frameIndex) {
                                    case 0:
                                    case 1:
                                        Engine.sprites[i].takeHit(this, Engine.chance(50), false);
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        Engine.sprites[i].takeHit(this, Engine.chance(50), Engine.chance(50));
                                        break;
                                    case 5:
                                        Engine.sprites[i].takeHit(this, Engine.chance(50), true);
                                        break;
                                }
                                // Several targets hit in one call still add only one to
                                // comboCount.
                                if (!comboActive) {
                                    comboActive = true;
                                    comboCount++;
                                    showComboPop = true;
                                }
                                game.snapshotUnit(target);
                            }
                        }
                    }
                }
            }
            // Any hit landed in this call restarts comboTimer. Otherwise comboTimer counts up, and
            // after 41 calls without a hit the combo is dropped.
            if (comboActive) {
                comboActive = false;
                comboTimer = 0;
            } else {
                comboTimer++;
            }
            if (comboTimer > 40 && comboCount > 0) {
                comboCount = 0;
            }
        }
        game.redraw = true;
    }

    /**
     * Draws every part of animation anim, each with its own group, cell and position from
     * resourceLoader.current, and while effectActive also draws a tinted copy on top. Facing 3
     * draws parts unmirrored at posX - anchorX. Any other facing mirrors them with transform 2 and
     * measures the anchor from the right edge, at posX - (frameWidth - anchorX).
     */
    private void drawUnitSprite(int anim) {
        resourceLoader.getGroup(anim);
        currentCell = 0;
        for (int part = resourceLoader.current.frameCount - 1; part >= 0; part--) {
            currentCell = resourceLoader.current.xOffsets[part] & 4095;
            updatePalette();
            // overlayType -1 means no tint. It is recomputed for each part and stays -1 when the
            // effect is off or the skill or item type has no tint.
            overlayType = -1;
            if (effectActive) {
                if (casting) {
                    // Casting skills 2, 3 and 7 use tints 4, 5 and 3. While casting, the item
                    // branch is not checked.
                    switch (rank) {
                        case 2:
                            overlayType = 4;
                            break;
                        case 3:
                            overlayType = 5;
                            break;
                        case 7:
                            overlayType = 3;
                            break;
                    }
                } else if (itemUsed) {
                    switch (ItemInfo.typeOf(itemType)) {
                        case 2:
                            overlayType = 1;
                            break;
                        case 3:
                            overlayType = 2;
                            break;
                    }
                }
                if (attackTick % 2 == 0) {
                    overlayAlpha = 30;
                } else {
                    overlayAlpha = 70;
                }
            }
            Group.groups[resourceLoader.current.heights[part]].getImage(currentCell, paletteIndex);
            if (facing == 3) {
                ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(posX - resourceLoader.getAnchorX()), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 0);
                if (overlayType >= 0) {
                    Group.groups[resourceLoader.current.heights[part]].getImage(currentCell, overlayType, overlayAlpha);
                    ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(posX - resourceLoader.getAnchorX()), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 0);
                }
            } else {
                boolean isHorizontalLayer = false;
                // In the mirrored branch, cell 66 of group 5 is the one part drawn with the
                // shorter drawFrame overload.
                if (resourceLoader.current.heights[part] == 5) {
                    switch (currentCell) {
                        case 66:
                            isHorizontalLayer = true;
                            break;
                    }
                }
                if (!isHorizontalLayer) {
                    ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 2);
                    if (overlayType >= 0) {
                        Group.groups[resourceLoader.current.heights[part]].getImage(currentCell, overlayType, overlayAlpha);
                        ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.frameHeight, resourceLoader.current.xOffsets[part] >> 12 & 7, 2);
                    }
                } else {
                    ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.xOffsets[part] >> 12 & 7);
                    if (overlayType >= 0) {
                        Group.groups[resourceLoader.current.heights[part]].getImage(currentCell, overlayType, overlayAlpha);
                        ImageTransform.drawFrame(Group.groups[resourceLoader.current.heights[part]].lastImage, resourceLoader.current.yOffsets[part], resourceLoader.current.widths[part], Screen.toScreenX(posX - (resourceLoader.getFrameWidth() - resourceLoader.getAnchorX())), Screen.toScreenY(posY - resourceLoader.getAnchorY()), resourceLoader.current.frameWidth, resourceLoader.current.xOffsets[part] >> 12 & 7);
                    }
                }
            }
        }
    }

    /**
     * Starts a scripted walk, which tickMovement counts down, going idle at 0. A value of 0 or
     * less leaves no walk pending.
     */
    public final void setWalkSteps(int remainingSteps) {
        this.walkSteps = remainingSteps;
    }

    /**
     * Frames a 240 by 320 screen. Edge copies go at the midpoints of the four sides (x 120 at top
     * and bottom, y 160 at left and right) and corner copies at the four corners, each oriented by
     * a GameCanvas helper or transform code. Anchors 20, 24, 36 and 40 are Graphics TOP|LEFT,
     * TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawBackground(Image edgeImage, Image cornerImage) {
        GameCanvas.graphics.drawImage(edgeImage, 120, 320, 36);
        GameCanvas.drawMirrored(edgeImage, 120, 320, 40);
        GameCanvas.drawRotated180(edgeImage, 120, 0, 20);
        GameCanvas.drawTransformed(edgeImage, 120 - edgeImage.getWidth(), 0, 20, 3);
        GameCanvas.drawTransformed(edgeImage, 0, 160, 20, 5);
        GameCanvas.drawImage(edgeImage, 0, 160 - edgeImage.getWidth(), 7);
        GameCanvas.drawTransformed(edgeImage, 240 - edgeImage.getHeight(), 160 - edgeImage.getWidth(), 20, 6);
        GameCanvas.drawTransformed(edgeImage, 240 - edgeImage.getHeight(), 160, 20, 4);
        GameCanvas.graphics.drawImage(cornerImage, 0, 0, 20);
        GameCanvas.drawMirrored(cornerImage, 240, 0, 24);
        GameCanvas.drawRotated180(cornerImage, 0, 320, 36);
        GameCanvas.drawTransformed(cornerImage, 240 - cornerImage.getWidth(), 320 - cornerImage.getHeight(), 20, 3);
    }

    /**
     * Plays a 9-frame overlay while Screen.isActive() and introState is not -1. Frame 0 draws the
     * frame images opaque and then the 60-alpha copies over them, frames 1 and 2 draw only the
     * faded copies, and frames 3 to 8 draw no frame. Image 5 is drawn centred (anchor 3) at x 120,
     * rising 1 px per frame from y 160.
     */
    public final void drawIntroOverlay() {
        if (!Screen.isActive()) return;
        if (introState == -1) return;
        // The faded copies are built once and kept until releaseResources clears them.
        if (titleImage == null || subtitleImage == null) {
            titleImage = ImageTransform.withAlpha(GameScreen.espImages.getRawImage(6), 60);
            subtitleImage = ImageTransform.withAlpha(GameScreen.espImages.getRawImage(7), 60);
        }
        switch (introFrame) {
            case 0:
                drawBackground(GameScreen.espImages.getRawImage(6), GameScreen.espImages.getRawImage(7));
                // falls through
            case 1:
            case 2:
                drawBackground(titleImage, subtitleImage);
                break;
        }
        GameCanvas.graphics.drawImage(GameScreen.espImages.getRawImage(5), 120, 160 - 1 * introFrame, 3);
    }

    /**
     * After frame 8 the overlay switches itself off, and drawIntroOverlay stops at once because it
     * checks introState first.
     */
    public final void advanceOverlay() {
        if (introState == -1) return;
        introFrame++;
        if (introFrame > 8) {
            introFrame = 0;
            introState = -1;
        }
    }

    /**
     * Keeps the current facing when an enemy stands in the front hit box. Otherwise it turns
     * toward the first enemy found in the box behind, and in both cases the two rows must be
     * within 9 px. It reuses applyHitBox, so hitBox is left holding whichever box was tested last.
     */
    public final void faceNearbyEnemy() {
        if (Engine.sprites == null) {
            return;
        }
        enemyInFront = false;
        for (int i = 0; i < Engine.unitCount; i++) {
            if (Engine.sprites[i].side != side && Engine.sprites[i].side != 4 && !isPassiveType(Engine.sprites[i])) {
                applyHitBox(facing);
                bounds = Engine.sprites[i].getSpriteBox(bounds);
                if (Engine.overlaps(hitBox[0], hitBox[1], hitBox[2], hitBox[3], bounds[0], bounds[1], bounds[2], bounds[3]) && Math.abs(posY - Engine.sprites[i].posY) < 10) {
                    enemyInFront = true;
                    break;
                }
            }
        }
        if (enemyInFront) return;
        for (int i = 0; i < Engine.unitCount; i++) {
            if (Engine.sprites[i].side != side && Engine.sprites[i].side != 4 && !isPassiveType(Engine.sprites[i])) {
                applyHitBox(facing == 2 ? (byte) 3 : (byte) 2);
                bounds = Engine.sprites[i].getSpriteBox(bounds);
                if (Engine.overlaps(hitBox[0], hitBox[1], hitBox[2], hitBox[3], bounds[0], bounds[1], bounds[2], bounds[3]) && Math.abs(posY - Engine.sprites[i].posY) < 10) {
                    turn(facing == 2 ? (byte) 3 : (byte) 2);
                    return;
                }
            }
        }
    }

    /**
     * comboCount is static, so this also clears the combo shared with any other PlayerUnit.
     */
    public final void resetTimers() {
        comboTimer = 0;
        comboCount = 0;
    }

    /**
     * The counter is shown from a count of 3, and only while Screen.isActive(). On the call right
     * after a new combo hit it draws the pop version with digit strip 9 and clears showComboPop.
     * Otherwise it draws the normal version with strip 10, with the digits vertically centred in
     * image 4. Each strip holds ten digits, so one digit is a tenth of the strip's width.
     */
    public final void drawComboCounter() {
        if (!Screen.isActive()) {
            return;
        }
        if (comboCount < 3) {
            return;
        }
        if (showComboPop) {
            GameCanvas.drawClipped(GameScreen.espImages.getRawImage(4), 186, 60, GameScreen.espImages.getRawImage(4).getWidth() / 2, 0, 240, 320);
            digitWidth = GameScreen.espImages.getRawImage(9).getWidth() / 10;
            digitHeight = GameScreen.espImages.getRawImage(9).getHeight();
            // The digits end at x 186. With a count of 12 and 8 px digits they start at 186 - 2 ×
            // 8 = 170.
            Engine.drawNumber(GameScreen.espImages.getRawImage(9), comboCount, 186 - game.countDigits(comboCount) * digitWidth, 60, digitWidth, 0, false);
            showComboPop = false;
            return;
        }
        GameCanvas.drawClipped(GameScreen.espImages.getRawImage(4), 186, 60, 0, 0, GameScreen.espImages.getRawImage(4).getWidth() / 2, 320);
        digitWidth = GameScreen.espImages.getRawImage(10).getWidth() / 10;
        digitHeight = GameScreen.espImages.getRawImage(10).getHeight();
        // The normal version places its digits 1 px tighter, using digitWidth - 1 per digit to
        // find the start.
        Engine.drawNumber(GameScreen.espImages.getRawImage(10), comboCount, 186 - game.countDigits(comboCount) * (digitWidth - 1), 60 + (GameScreen.espImages.getRawImage(4).getHeight() - digitHeight) / 2, digitWidth, -2, false);
    }

    /**
     * One unit is consumed before the effect for any id. Ids 1 to 4 restore 50 to 300 health and
     * ids 5 to 8 restore 25 to 150 stamina, capped by addHealth or addStamina, and other ids have
     * no effect here.
     */
    public final void applyItem(byte itemId) {
        InventoryStore.consume(itemId, 1);
        switch (itemId) {
            case 1:
                addHealth(50);
                break;
            case 2:
                addHealth(100);
                break;
            case 3:
                addHealth(200);
                break;
            case 4:
                addHealth(300);
                break;
            case 5:
                addStamina(25);
                break;
            case 6:
                addStamina(50);
                break;
            case 7:
                addStamina(100);
                break;
            case 8:
                addStamina(150);
                break;
        }
    }

    /**
     * Returns false without consuming anything when a flash is running, in the busy states listed
     * below, or when none of the item is owned. On success it starts the 7-call flash with
     * itemUsed set, so drawUnitSprite tints the sprite by the item's type.
     */
    public final boolean useItem(byte itemId) {
        if (effectActive) {
            return false;
        }
        switch (actionState) {
            case STATE_ATTACKING:
            case 3:
            case 5:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return false;
        }
        if (InventoryStore.getCount(itemId) <= 0) {
            return false;
        }
        // A negative lastUsedSlot skips the cooldown reset.
        if (Engine.lastUsedSlot >= 0) Engine.cooldowns[Engine.lastUsedSlot] = 0;
        itemType = itemId;
        itemUsed = true;
        startEffect();
        applyItem(itemId);
        GameScreen.playSound(16);
        return true;
    }

    /**
     * Capped at Formulas.getSpeed, the same bound tickStatusTimers assigns on level up.
     */
    private void addStamina(int increase) {
        stamina += increase;
        if (stamina > Formulas.getSpeed(this)) {
            stamina = Formulas.getSpeed(this);
        }
    }

    /**
     * Capped at Formulas.getMaxHealth, the value tickStatusTimers assigns on level up, not at the
     * maxHealth field.
     */
    private void addHealth(int increase) {
        health += increase;
        if (health > Formulas.getMaxHealth(this)) {
            health = Formulas.getMaxHealth(this);
        }
    }

    /**
     * Removes a tenth of the current level's threshold, clamped at 0. At level 5 that is 5 × 5 ×
     * 20 / 10 = 50, and level itself never drops.
     */
    public final void loseExperience() {
        experience -= level * level * 20 / 10;
        if (experience < 0) {
            experience = 0;
        }
    }

    /**
     * No gain in free mode or at the level cap of 70. When Engine.isRecordReady() is true, the
     * amount is added twice, once inside the check and once after it.
     */
    public final void addExperience(int amount) {
        if (Engine.freeMode) {
            return;
        }
        if (level == 70) {
            return;
        }
        if (Engine.isRecordReady()) {
            experience += amount;
        }
        experience += amount;
    }

    /**
     * Returns the quest item usable in area 13 or 14 at stage 4, or -1. With requireOpenQuest set it also needs
     * the quest to be in progress and unfinished.
     */
    public static int findUsableItem(boolean requireOpenQuest) {
        switch (GameScreen.getFlag(1)) {
            case 13:
                if (QuestManager.firstChainCounter == 4) {
                    if (!requireOpenQuest || QuestManager.getState(67, true) == 2 && !QuestManager.isComplete(67, true)) {
                        return 67;
                    }
                    break;
                }
                break;
            case 14:
                if (QuestManager.secondChainCounter == 4) {
                    if (!requireOpenQuest || QuestManager.getState(70, true) == 2 && !QuestManager.isComplete(70, true)) {
                        return 72;
                    }
                    break;
                }
                break;
        }
        return -1;
    }

    /**
     * Picks up at most one drop per call, one overlapping the unit with drop state 0. Type-1 drops
     * are taken only in the last room with slot status 2, and only when confirmed is true.
     */
    public final void pickUpDrop(boolean confirmed) {
        if (!Screen.isActive()) {
            return;
        }
        for (int i = 0; i < Engine.dropCount; i++) {
            // A drop is skipped unless its box, centred on its x with its bottom at its y,
            // overlaps the unit's foot box and its state is 0. Type-1 drops also need the
            // confirmed and last-cell conditions.
            if (Engine.drops[i].type == 1 && (GameScreen.cursorIndex != GameScreen.cellCount - 1 || GameScreen.slotStatus[GameScreen.cursorIndex] != 2 || !confirmed)
                    || !Engine.overlaps(Engine.drops[i].x - Engine.drops[i].width / 2, Engine.drops[i].y - Engine.drops[i].height, Engine.drops[i].width, Engine.drops[i].height, posX - boundsWidth / 2, posY - boundsHeight, boundsWidth, boundsHeight)
                    || Engine.drops[i].state != 0) {
                continue;
            }
            Engine.clearMessage();
            // A drop with no item (itemId below 0) is treated as fitting, so only its money is
            // taken.
            if (Engine.drops[i].itemId >= 0) {
                switch (InventoryStore.lastResult = InventoryStore.checkAdd(Engine.drops[i].itemId, 1)) {
                    case -1:
                        autoUseItem = false;
                        // For a type-1 drop, autoUseItem is raised first when there is no active
                        // quest and a usable item exists, or when the active quest is unfinished
                        // and has a pickup script.
                        if (Engine.drops[i].type == 1 && Engine.drops[i].itemId >= 0) {
                            if (QuestManager.slotIds[0] < 0) {
                                if (findUsableItem(true) >= 0) {
                                    autoUseItem = true;
                                }
                            } else if (!QuestManager.isComplete(QuestManager.slotIds[0], false) && QuestManager.pickupScript(QuestManager.slotIds[0]) >= 0) {
                                autoUseItem = true;
                            }
                        }
                        InventoryStore.add(Engine.drops[i].itemId, 1);
                        Engine.appendEventMessage((byte) 3, Engine.drops[i].itemId, 1);
                        // itemId -1 marks the item as taken, so later calls handle only the money.
                        Engine.drops[i].itemId = -1;
                        // Leaves autoUseItem set only when this pickup finished the active quest
                        // or a usable quest item exists for this area.
                        if (!autoUseItem || QuestManager.isComplete(QuestManager.slotIds[0], false) || findUsableItem(false) >= 0) {
                            break;
                        } else {
                            autoUseItem = false;
                            break;
                        }
                }
            } else {
                InventoryStore.lastResult = -1;
            }
            // When the inventory refuses the item, the message shows once per drop id, through
            // lastRefusedDropId, so standing on the drop does not repeat it every frame.
            if (InventoryStore.lastResult != -1) {
                if (lastRefusedDropId != Engine.drops[i].id) {
                    lastRefusedDropId = Engine.drops[i].id;
                    Engine.appendEventMessage((byte) 1, InventoryStore.lastResult, 1);
                    Engine.flushMessage();
                }
                // While the item is refused, this return leaves the drop's money and state
                // untouched.
                return;
            }
            if (Engine.drops[i].type == 1) {
                Engine.dropCollected = true;
                // the last cleared cell's drop arms the return to the village (Engine.checkReturnMeter)
                Engine.returnArmed = true;
            }
            if (Engine.drops[i].money > 0) {
                Engine.appendEventMessage((byte) 2, -1, Engine.drops[i].money);
                // The money is added to the maxHealth field, which saveStats stores, and money -1
                // marks it as taken.
                maxHealth += Engine.drops[i].money;
                Engine.drops[i].money = -1;
            }
            Engine.flushMessage();
            // The drop starts its pickup only when money and itemId are both 0 or less.
            if (Engine.drops[i].money <= 0 && Engine.drops[i].itemId <= 0) {
                Engine.drops[i].startPickup((byte) 1);
                return;
            }
            break;
        }
    }

    /**
     * Returns the unitType of the first side-3 unit the player touches while idle or walking and
     * off the talk cooldown, or -1.
     */
    public final byte findTalkTarget() {
        if (actionCooldown > 0) {
            return -1;
        }
        if (actionState == 0 || actionState == 1) {
            for (int i = 0; i < Engine.unitCount; i++) {
                if (Engine.sprites[i].side == 3) {
                    boolean hit = false;
                    if (i < Engine.unitCount && Engine.sprites[i].side == 3) {
                        switch (Engine.sprites[i].unitType) {
                            case 1:
                                // unitType 1 is tested with full sprite boxes, the target's
                                // shifted 10 px left, and with no facing check.
                                hit = Engine.overlaps(posX - spriteWidth / 2, posY - spriteHeight, spriteWidth, spriteHeight, Engine.sprites[i].posX - Engine.sprites[i].getSpriteFrameWidth() / 2 - 10, Engine.sprites[i].posY - Engine.sprites[i].getSpriteFrameHeight(), Engine.sprites[i].getSpriteFrameWidth(), Engine.sprites[i].getSpriteFrameHeight());
                                break;
                            default:
                                // Other types use foot boxes, with the unitType 5 box 10 px lower,
                                // and count only when the player faces the target. Being to its
                                // right while facing 3, or to its left while facing 2, fails.
                                if (Engine.overlaps(posX - boundsWidth / 2, posY - boundsHeight, boundsWidth, boundsHeight, Engine.sprites[i].posX - Engine.sprites[i].boundsWidth / 2, Engine.sprites[i].posY - Engine.sprites[i].boundsHeight + (Engine.sprites[i].unitType == 5 ? 10 : 0), Engine.sprites[i].boundsWidth, Engine.sprites[i].boundsHeight)) {
                                    hit = !(posX > Engine.sprites[i].posX && facing == 3 || posX < Engine.sprites[i].posX && facing == 2);
                                }
                                break;
                        }
                    }
                    if (hit) {
                        // unitType 3 counts only at cursorIndex 5 while Screen.isActive().
                        // Elsewhere the scan ends with -1 instead of trying later units.
                        if (Engine.sprites[i].unitType == 3 && Screen.isActive()) {
                            if (GameScreen.cursorIndex == 5) {
                                return Engine.sprites[i].unitType;
                            }
                            return -1;
                        }
                        return Engine.sprites[i].unitType;
                    }
                }
            }
        }
        return -1;
    }

    public void drawStatusIcon() {
        // findTalkTarget runs each time the icon is drawn, so the icon follows proximity without
        // separate state.
        if (findTalkTarget() >= 0 || isAiming)
            super.drawStatusIcon();
    }

    /**
     * Casts a skill from the HUD. It rejects casts while on cooldown or busy, and when stamina
     * (spent here as the skill resource) is below the cost, except in free mode.
     */
    public void castSkill(byte skill) {
        // Casts only when the companion's viewMode is 1, and the cast is forwarded to the
        // companion's startSkill.
        if (((CompanionUnit) Engine.companion).viewMode != 1) {
            return;
        }
        // Unless the current skill (rank) is cancelable, a running cast or an engaged companion
        // blocks a new one.
        if (!Skills.cancelable[rank]) {
            if (casting) {
                return;
            }
            if (Engine.companion.skillEngaged) {
                return;
            }
        }
        if (Skills.cooldowns[skill] > 0) {
            return;
        }
        if (Engine.isBusy() || Engine.actionPending) {
            return;
        }
        // Every rejection happens before stamina is spent. Free mode skips both the stamina check
        // and the spend.
        if (!Engine.freeMode) {
            if (stamina < Skills.costs[skill]) {
                return;
            }
            stamina -= Skills.costs[skill];
        }
        GameScreen.playSound(15);
        Engine.cooldowns[Engine.lastUsedSlot] = 0;
        casting = true;
        // rank records the skill being cast. The end of state 20 in advanceAnimation and the tint
        // choice in drawUnitSprite both read it.
        rank = skill;
        ((CompanionUnit) Engine.companion).startSkill(skill);
        setAction((byte) 20);
        // The cooldown is stored as cooldownBase times 8, in tickSkillCooldowns ticks.
        Skills.cooldowns[rank] = Skills.cooldownBase[rank] << 3;
    }

    /**
     * Restarts the flash from tick 0. tickStatusTimers ends it after 7 calls, and drawUnitSprite
     * tints the sprite while it runs.
     */
    public final void startEffect() {
        effectActive = true;
        attackTick = 0;
    }
}
