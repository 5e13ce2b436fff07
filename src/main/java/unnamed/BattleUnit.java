/*
 * Holds one battle unit's stats, position, status timers and per-action counters, and provides the
 * frame logic that sides and subclasses share: status flags, movement limits, collisions, damage
 * display, palettes, shadows and hit effects. A move runs in a fixed order. The caller picks the
 * pending offsetX/offsetY through clampToMap, which also records which map edges were reached.
 * resolveCollisions and resolveTerrainCollisions then shorten the offset against blocking regions
 * and the 12-pixel pass grid. Hits flow from rollCritical and takeHit into applyDamage,
 * drawDamageNumber and the hit-effect animation. Static fields are shared by every unit: the
 * resource loader, shadow images, the current animation cell, blink and id counters, and scratch
 * ranges. The side field (1 player, 2 enemy, 3 monster, 4 object, plus side 5 handled with
 * enemies) picks the branch most methods take.
 */
package unnamed;

import game.Engine;
import game.GameScreen;
import javax.microedition.lcdui.Image;

/**
 * Base unit whose many empty or constant-returning methods are hooks a subclass may replace; the
 * final methods carry the shared combat, collision and drawing rules.
 */
public class BattleUnit {

    // --- Primary Combat Stats ---
    public int health = 30;            // Current hit points
    /**
     * applyDamage subtracts from health directly, and nothing in this class reads maxHealth.
     */
    public int maxHealth = 100;        // Maximum hit points
    public int stamina = 20;           // Skill stamina, spent on casts
    public int experience = 0;         // Accumulated experience points
    public byte level = 1;             // Current unit level

    // --- Attack Hit Box ---
    public int[] hitBox = new int[4];

    // --- Terrain Cost Table ---
    protected static final byte[] terrainCosts = {
            0, 2, 2, 2, 0, 3, 3, 3, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 0
    };

    // --- Status Timers (in frames) ---
    private int burnTimer;
    /**
     * Each status timer is loaded by setStatusFlag with a duration table entry times 8, counts
     * down once per tickStatusTimers call while its flag is readable, and is set to -1 when all
     * flags are cleared.
     */
    private int freezeTimer;
    /**
     * Status bits map to timers as 1 slow, 2 stun, 3 poison, 4 burn and 5 freeze.
     */
    public int slowTimer;
    public int stunTimer;
    public int poisonTimer;

    // --- Per-action counters (most are cleared by setAction) ---
    public byte walkAnimFrame;
    /**
     * setAction resets all of these counters to zero except actionFrameTick and fatigueLevel, so a
     * new action always starts its own counting from zero.
     */
    public byte actionFrame;
    public byte idleAnimFrame;
    /**
     * updatePalette gives the player palette 0 only while this is still 0 in action state 4.
     */
    public byte rangeLevel;
    public byte speedLevel;
    /**
     * Read by updatePalette for the death flash of sides 2 and 5 and by updatePushOffset in action
     * state 3.
     */
    public byte accuracyLevel;
    public byte actionFrameTick;
    public byte dodgeLevel;
    public byte moraleLevel;
    public byte fatigueLevel;
    /**
     * updatePushOffset reads this in action state 9 to choose between the strong and weak push.
     */
    public byte stanceLevel;
    public byte focusLevel;
    public byte ammoCount;
    public byte cooldown;
    public byte chargeTimer;
    /**
     * Read by updatePalette for side 4 in action state 20 to flash chosen cells.
     */
    public byte attackTimer;
    public byte reloadTimer;
    public byte recoilTimer;
    /**
     * setAction resets this only for sides 2 and 5.
     */
    int phaseTick;

    // --- Position & Offset ---

    public int posX;
    /**
     * posY is the unit's bottom edge and posX its horizontal centre: every collision box runs from
     * posX - boundsWidth/2 to posX + boundsWidth/2 and from posY - boundsHeight to posY.
     */
    public int posY;
    /**
     * Pending move for the current frame, chosen by clampToMap for some action states and then
     * shortened pixel by pixel by the collision sweeps.
     */
    public int offsetX;
    public int offsetY;

    /**
     * The Engine instance this unit belongs to.
     */
    public Engine game;

    // --- Side / Faction ---
    // 1 = player, 2 = enemy, 3 = monster, 4 = object
    public byte side;

    // --- Level / Type ---
    public byte rank;
    /**
     * Index into the EnemyTypes and Monster tables for animation ranges, death frames, shadow size
     * and sprite ids.
     */
    public byte unitType;

    // --- Direction / State ---
    public byte facing;
    /**
     * Directions use 0 up, 1 down, 2 left, 3 right; facing uses the same codes, since
     * resolveCollisions passes it as an axis and takeHit sets 3 when the attacker is further right
     * and 2 otherwise.
     */
    public int moveDirection;
    /**
     * Action states 3, 5, 6 and 11 make hasStatusFlag report nothing and make setStatusFlag refuse
     * new flags.
     */
    public byte actionState;
    public byte animIndex;
    /**
     * For side 4 this picks the shadow: 1 small, 2 medium, any other value none.
     */
    public int commandType;

    // --- Palette ---
    public byte paletteIndex;
    /**
     * A value of 0 or more overrides the enemy palette on cells 2, 8, 9 and 10; values 31 to 58
     * also select per-cell palette ranges in updatePalette.
     */
    public byte customPalette;

    // --- Critical Hit ---
    private boolean critical;

    // --- Bounds ---
    public int spriteWidth;
    /**
     * clampToMap keeps posY at least this far from the top of the map, and the damage number and
     * hit effect are placed relative to it.
     */
    public int spriteHeight;
    /**
     * Width and height of the collision box used by the clamp and every sweep; the box is centred
     * on posX and sits on posY.
     */
    public int boundsWidth;
    public int boundsHeight;

    // --- Movement Blocking ---
    public boolean blockedMove;
    /**
     * Set by clampToMap when the offset was cut at that map edge; resolveTileCollision then skips
     * that axis, so clampToMap must run first in the same frame. The top edge has no flag.
     */
    private boolean blockedLeft, blockedRight, blockedBottom;
    /**
     * Extra distance kept from every map edge: 12 pixels when clampToMap is asked to keep a
     * margin, else 0.
     */
    private int clampMargin;

    // --- Render ---
    public boolean dirty;
    public int skillTimer;

    // --- Misc State ---
    int castTimer;
    public static int frameCounter;
    public boolean skillEngaged;
    public boolean isSelected;
    public boolean isAiming;
    public int turnCount;
    public int walkSteps;

    // --- Base Offsets (used in clampToMap) ---
    byte baseOffsetX;    // Horizontal base offset
    /**
     * clampToMap copies these base offsets into offsetX/offsetY in action states 0, 1 and 25.
     */
    byte baseOffsetY;    // Vertical base offset
    /**
     * Used as offsetX in action state 2, with no vertical move.
     */
    byte attackStepX;    // Horizontal step while attacking

    // --- Animation Push State (used by attack animations) ---
    private byte pushOffset; // Value passed to offsetX during push/attack animations

    /**
     * Bit n holds status n; bit 0 is never set because setStatusFlag(0) means clear all.
     */
    private byte statusFlags = 0;  // Status flag bits 1-5
    private byte offsetA;
    private byte offsetB;

    // --- Shadow Size Tables ---
    public static final int[] shadowWidths = {26, 36, 65};
    /**
     * Indexed by shadow size class 0 to 2; a class of -1 means no shadow.
     */
    public static final int[] shadowHeights = {12, 12, 20};
    /**
     * Built once by the first constructor and shared by all units; drawShadowOfSize falls back to
     * a filled ellipse while it is null.
     */
    public static Image[] shadowImages;

    /**
     * Created for each new unit by the constructor and dropped by releaseResources.
     */
    public ScaledSnapshot deathSnapshot;

    // --- Class-level resource loader ---
    public static GroupCache resourceLoader;

    /** Damage number animation frame counter */
    private int damageAnimStep;

    /** Last damage value for drawing the number */
    private int lastDamage;

    /**
     * Scratch x, y, width, height box filled by getTileInfo for each region during
     * resolveAxisCollision.
     */
    private int[] tileBounds = new int[4];

    // --- Animation cell state ---
    static int currentCell;
    public static int totalCells;

    // --- Attack State ---
    private int attackFrame;      // Attack animation frame counter (0,1,2)
    /**
     * Kept even when applyDamage ignores the hit, so it always holds the last computed damage.
     */
    private int damageDealt;      // Damage dealt by the last hit
    /**
     * A heavy hit sets the primary effect and a light hit the secondary; the effect runs frames 0
     * to 2 and advanceAttackFrame clears both flags together.
     */
    private boolean pendingPrimary;
    private boolean pendingSecondary;
    /**
     * rollCritical sets this to 2 on the attacker when a critical roll succeeds.
     */
    public byte attackState = -1;
    /**
     * rollCritical resets this to 0 on the attacker when a critical roll succeeds.
     */
    public int counterDamage;
    public boolean comboQueued = false;
    public byte targetIndex = -1;

    /**
     * Incremented before use, so the first id handed out is 1; nothing in this class resets it.
     */
    private static int unitIdCounter;

    /**
     * Unique id assigned when this unit is created.
     */
    public int unitId;

    /**
     * Scratch result for the all-enemies-down scan in setAction.
     */
    private static boolean allDefeated;
    /**
     * Static scratch range for applyPalettes; a side that the switch does not cover keeps the
     * range from the previous call.
     */
    private static int rangeStart;
    private static int rangeEnd;
    /**
     * Static scratch position for drawStatusIcon; a monster with no sprite id keeps the previous
     * iconY.
     */
    private static int iconX;
    private static int iconY;
    /**
     * Drives the three-dot animation in drawStatusIcon.
     */
    public static int animTick;
    public static int gatherSpot;
    private static int stepCounter;
    /**
     * Shared by every side-5 unit and advanced once per side-5 shadow draw, so more such units
     * make the outline blink faster.
     */
    private static int blinkCounter;

    /**
     * The static loader and shadow images are built only by the first construction; later units
     * reuse them.
     */
    public BattleUnit(Engine game) {
        if (deathSnapshot == null) {
            deathSnapshot = new ScaledSnapshot();
        }
        this.game = game;
        if (resourceLoader == null) resourceLoader = new GroupCache("rd", 50);
        if (shadowImages == null) {
            shadowImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                // Each shadow is an ellipse of the table size with alpha 40 applied, one image per
                // size class.
                shadowImages[i] = ImageTransform.withAlpha(
                        ImageTransform.shadowEllipse(shadowWidths[i], shadowHeights[i]), 40);
            }
        }
    }

    /**
     * Empty hook in the base class.
     */
    public void resetState() {
    }

    // --- Virtual Functions ---

    public void drawOverlay() {
    }

    /**
     * Release scratch resources.
     */
    public void releaseResources() {
        // Nulls the scratch arrays; resolveAxisCollision writes into tileBounds, so it can only be
        // used on this unit before this call.
        hitBox = null;
        tileBounds = null;
        deathSnapshot = null;
    }

    /**
     * Query for status flag at bit index.
     *
     * @param bit flag index to check
     * @return true if the flag is set
     */
    public final boolean hasStatusFlag(int bit) {
        // These action states never report flags
        switch (actionState) {
            // In these states every bit reads as clear, which also pauses the timers in
            // tickStatusTimers.
            case 3:
            case 5:
            case 6:
            case 11:
                return false;
            default:
                // Shifts the wanted bit down to bit 0; for example, flags with bits 2 and 4 set
                // and bit 4 give 1, so the result is true, while bit 3 gives 0.
                if ((statusFlags >> bit & 1) > 0) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Set status flag at bit index and start its timer.
     *
     * @param bit flag index (0 clears all flags)
     */
    public final void setStatusFlag(int bit) {
        // 0 = clear all flags and return
        if (bit == 0) {
            // Clearing ignores the action state, so it works even in states 3, 5, 6 and 11, and
            // every timer is set to -1.
            statusFlags = 0;
            poisonTimer = -1;
            stunTimer = -1;
            slowTimer = -1;
            freezeTimer = -1;
            burnTimer = -1;
            return;
        }

        // Units in states 3, 5, 6 or 11 take no new status at all: neither the bit nor a timer is
        // set.
        switch (actionState) {
            case 3:
            case 5:
            case 6:
            case 11:
                return;
            default:
                break;
        }

        // Set flag bit
        statusFlags |= 1 << bit;

        // Bits outside 1 to 5 set their bit but start no timer. A timer is the table entry shifted
        // left by 3; an entry of 5 gives 40 frames.
        switch (bit) {
            case 1:
                // Duration = [2] * 8 frames
                slowTimer = BattleConstants.durations[2] << 3;
                break;

            case 2:
                // Duration = [3] * 8 frames
                stunTimer = BattleConstants.durations[3] << 3;
                break;

            case 3:
                // Duration = [7] * 8 frames
                poisonTimer = BattleConstants.durations[7] << 3;
                break;

            case 4:
                // Duration = [6] * 8 frames
                burnTimer = BattleConstants.durations[6] << 3;
                // Burn and freeze cancel each other: setting one clears the other's bit, though
                // the other's timer keeps its value.
                clearStatusFlag(5);
                // setAction also clears the per-action counters, so the burn starts a fresh action
                // 10.
                setAction((byte) 10);
                break;

            case 5:
                // Duration = [9] * 8 frames
                freezeTimer = BattleConstants.durations[9] << 3;
                clearStatusFlag(4);
                // Freeze restarts the unit in action state 0 with cleared counters.
                setAction((byte) 0);
                break;
        }
    }

    /**
     * Clear status flag at bit index.
     *
     * @param bit flag index to clear
     */
    public final void clearStatusFlag(int bit) {
        // Only the bit is cleared; the timer keeps its value but is no longer counted down,
        // because tickStatusTimers only ticks set bits.
        statusFlags &= ~(1 << bit);
    }

    /**
     * Convert pixel position to tile coordinate.
     */
    public static int pixelToTile(int pixel) {
        // Integer division truncates toward zero: pixel 35 gives 2, and -5 gives 0 rather than -1.
        return pixel / 12;
    }

    /**
     * Convert pixel position to tile row coordinate.
     */
    public static int pixelToTileRow(int pixel) {
        // Same 12-pixel cell as pixelToTile, with the same truncation.
        return pixel / 12;
    }

    /**
     * Set tile-aligned position: posX = tileX * 24, posY = tileY * 24 + 23.
     *
     * @param tileY tile Y coordinate
     * @param tileX tile X coordinate
     */
    public final void setTilePosition(int tileY, int tileX) {
        // Uses a 24-pixel step, and posY lands on the last pixel row of its tile: tileY 2 gives
        // posY 71. The parameters are row first, then column.
        posX = tileX * 24;
        posY = tileY * 24 + 23;
    }

    /**
     * Set pixel position directly.
     *
     * @param x pixel X
     * @param y pixel Y
     */
    public void setPosition(int x, int y) {
        // No clamping or collision is applied; the position is taken as given.
        posX = x;
        posY = y;
    }

    /**
     * Pick the movement offset for the current action state and clamp it to the map bounds,
     * setting the blocked flags for the left, right and bottom edges.
     *
     * @param checkObjects if true, keep a 12 pixel margin from the edges
     */
    public final void clampToMap(boolean checkObjects) {
        // States that are not listed keep whatever offset was already set, and only the edge
        // limits below are applied.
        switch (actionState) {
            case 0:
            case 1:
            case 25:
                // Walking and idle states use the stored base offsets.
                offsetX = baseOffsetX;
                offsetY = baseOffsetY;
                break;

            case 2:
                // Action state 2 moves only horizontally by the attack step.
                offsetX = attackStepX;
                offsetY = 0;
                break;

            case 3:
            case 4:
            case 9:
                // Hit states use pushOffset, so updatePushOffset must run before this in the same
                // frame for the current push to apply.
                offsetX = pushOffset;
                offsetY = 0;
                break;
        }

        // Reset collision flags
        blockedBottom = false;
        // The flags are recomputed on every call and reflect only this offset.
        blockedRight = false;
        blockedLeft = false;

        // With the margin, a unit stops 12 pixels short of each edge instead of touching it.
        clampMargin = checkObjects ? 12 : 0;

        // Left boundary
        if (posX - boundsWidth / 2 + offsetX - clampMargin <= 0) {
            // Puts the left edge exactly at the margin. Example: posX 20, boundsWidth 16, offsetX
            // -15, no margin gives 20-8-15 = -3, so offsetX becomes -12 and the left edge lands at
            // 0.
            offsetX = -posX + boundsWidth / 2 + clampMargin;
            blockedLeft = true;
        }

        // Right boundary
        if (posX + boundsWidth / 2 + offsetX + clampMargin >= game.tileMap.mapWidth) {
            // Puts the right edge at mapWidth minus the margin. Example: mapWidth 240, posX 230,
            // boundsWidth 16, offsetX 5 gives 243, so offsetX becomes 2 and the edge lands at 240.
            // Checked after the left edge, so it wins if both trigger.
            offsetX = game.tileMap.mapWidth - boundsWidth / 2
                    - posX - clampMargin;
            blockedRight = true;
        }

        // Top boundary
        if (posY + offsetY - clampMargin < spriteHeight) {
            // Keeps posY + offsetY at least spriteHeight plus the margin; posY 30, spriteHeight
            // 40, offsetY 0 gives offsetY 10. No blocked flag is set for the top.
            offsetY = spriteHeight - posY + clampMargin;
        }

        // Bottom boundary
        if (posY + offsetY + clampMargin >= game.tileMap.mapHeight - 1) {
            // Bottom stays at mapHeight - 1 - margin. Example: mapHeight 200, posY 195, offsetY 8
            // gives 203, which is at least 199, so offsetY becomes 4 and posY + offsetY = 199.
            offsetY = game.tileMap.mapHeight - posY - 1 - clampMargin;
            blockedBottom = true;
        }
    }

    /**
     * Sweep the pending offset along the move direction against the given rectangle
     * and shorten it at the first contact.
     *
     * @return true if the rectangle was hit
     */
    public final boolean tryMoveStep(int tx, int ty, int tw, int th) {
        // The target rectangle is anchored at its bottom centre (tx, ty). Each case walks k one
        // pixel at a time from 0 toward the pending offset. At the first k that overlaps while the
        // unit is still on its starting side, the offset is cut one pixel short of k. If nothing
        // is hit, the offset is left unchanged and the result is false.
        switch (moveDirection) {
            case 0: // up
                // Runs no steps when offsetY is positive and only step 0 when it is zero; the side
                // test needs the top edge still at or below the target's bottom ty.
                for (int k = 0; k >= offsetY; k--) {
                    if (Engine.overlaps(
                            posX - boundsWidth / 2,
                            posY - boundsHeight + k,
                            boundsWidth, boundsHeight,
                            tx - tw / 2, ty - th, tw, th)
                            && posY - boundsHeight + k >= ty) {
                        blockedMove = false;
                        // Stops one pixel before the contact step: contact at k = -4 with offsetY
                        // -6 leaves offsetY -3.
                        offsetY = k + 1;
                        return true;
                    }
                }
                break;
            case 1: // down
                // The side test needs the bottom edge still at or above the target's top (ty -
                // th); the cut is k - 1.
                for (int k = 0; k <= offsetY; k++) {
                    if (Engine.overlaps(
                            posX - boundsWidth / 2,
                            posY - boundsHeight + k,
                            boundsWidth, boundsHeight,
                            tx - tw / 2, ty - th, tw, th)
                            && posY + k <= ty - th) {
                        blockedMove = false;
                        offsetY = k - 1;
                        return true;
                    }
                }
                break;
            case 2: // left
                // Left sweep: the left edge must still be at or right of the target's right edge
                // (tx + tw/2).
                for (int k = 0; k >= offsetX; k--) {
                    if (Engine.overlaps(
                            posX - boundsWidth / 2 + k,
                            posY - boundsHeight,
                            boundsWidth, boundsHeight,
                            tx - tw / 2, ty - th, tw, th)
                            && posX - boundsWidth / 2 + k >= tx + tw / 2) {
                        blockedMove = false;
                        offsetX = k + 1;
                        return true;
                    }
                }
                break;
            case 3: // right
                // Right sweep: the right edge must still be at or left of the target's left edge
                // (tx - tw/2).
                for (int k = 0; k <= offsetX; k++) {
                    if (Engine.overlaps(
                            posX - boundsWidth / 2 + k,
                            posY - boundsHeight,
                            boundsWidth, boundsHeight,
                            tx - tw / 2, ty - th, tw, th)
                            && posX + boundsWidth / 2 + k <= tx - tw / 2) {
                        blockedMove = false;
                        offsetX = k - 1;
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Check if a map region blocks movement.
     * Type 1 always blocks, types 91-94 block when the matching flag is set.
     *
     * @param idx region index to check
     * @return true if the region blocks movement
     */
    public final boolean isBlockingRegion(int idx) {
        // Kinds 91 to 94 follow neighbourFlags 0 to 3 as read now, so these regions open and close
        // as GameScreen changes the flags.
        switch (game.tileMap.tileKind[idx]) {
            case 1:
                return true;
            case 91:
                return GameScreen.neighbourFlags[0];
            case 92:
                return GameScreen.neighbourFlags[1];
            case 93:
                return GameScreen.neighbourFlags[2];
            case 94:
                return GameScreen.neighbourFlags[3];
            default:
                return false;
        }
    }

    /**
     * Sweep the pending offset along the given axis against all blocking map regions.
     *
     * @param axis collision axis index (0 = up, 1 = down, 2 = left, 3 = right)
     */
    private void resolveAxisCollision(int axis) {
        // The step loop is outside the region loop, so the first step at which any blocking region
        // hits wins, whatever the region order. Each step calls getTileInfo for every blocking
        // region.
        switch (axis) {
            case 0: // up: top edge vs region bottom
                // No steps run when the offset points the other way; a zero offset checks only the
                // current box.
                for (int step = 0; step >= offsetY; step--) {
                    for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                        if (!isBlockingRegion(region))
                            continue;
                        // Must come right before the overlap test, because tileBounds is shared
                        // scratch overwritten for each region.
                        game.tileMap.getTileInfo(tileBounds, region);
                        if (Engine.overlaps(
                                posX - boundsWidth / 2, posY - boundsHeight + step,
                                boundsWidth, boundsHeight,
                                tileBounds[0], tileBounds[1], tileBounds[2], tileBounds[3])
                                && posY - boundsHeight + step >= tileBounds[1] + tileBounds[3]) {
                            // Stops one pixel before the hit step: a hit at step -5 leaves offsetY
                            // -4. blockedMove then records that a region stopped the move.
                            offsetY = step + 1;
                            blockedMove = true;
                            return;
                        }
                    }
                }
                break;

            case 1: // down: bottom edge vs region top
                // Hits only if the bottom edge is still at or above the region's top
                // tileBounds[1]; the offset becomes step - 1.
                for (int step = 0; step <= offsetY; step++) {
                    for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                        if (!isBlockingRegion(region))
                            continue;
                        game.tileMap.getTileInfo(tileBounds, region);
                        if (Engine.overlaps(
                                posX - boundsWidth / 2, posY - boundsHeight + step,
                                boundsWidth, boundsHeight,
                                tileBounds[0], tileBounds[1], tileBounds[2], tileBounds[3])
                                && posY + step <= tileBounds[1]) {
                            offsetY = step - 1;
                            blockedMove = true;
                            return;
                        }
                    }
                }
                break;

            case 2: { // left: left edge vs region right
                // Hits only if the left edge is still at or right of the region's right edge; the
                // offset becomes step + 1.
                for (int step = 0; step >= offsetX; step--) {
                    for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                        if (!isBlockingRegion(region))
                            continue;
                        game.tileMap.getTileInfo(tileBounds, region);
                        if (Engine.overlaps(
                                posX - boundsWidth / 2 + step, posY - boundsHeight,
                                boundsWidth, boundsHeight,
                                tileBounds[0], tileBounds[1], tileBounds[2], tileBounds[3])
                                && posX - boundsWidth / 2 + step >= tileBounds[0] + tileBounds[2]) {
                            offsetX = step + 1;
                            blockedMove = true;
                            return;
                        }
                    }
                }
                break;
            }

            case 3: // right: right edge vs region left
                // Hits only if the right edge is still at or left of the region's left edge
                // tileBounds[0]; the offset becomes step - 1.
                for (int step = 0; step <= offsetX; step++) {
                    for (int region = 0; region < game.tileMap.tileKind.length; region++) {
                        if (!isBlockingRegion(region))
                            continue;
                        game.tileMap.getTileInfo(tileBounds, region);
                        if (Engine.overlaps(
                                posX - boundsWidth / 2 + step, posY - boundsHeight,
                                boundsWidth, boundsHeight,
                                tileBounds[0], tileBounds[1], tileBounds[2], tileBounds[3])
                                && posX + boundsWidth / 2 + step <= tileBounds[0]) {
                            offsetX = step - 1;
                            blockedMove = true;
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Resolve collisions against blocking map regions for the active direction.
     */
    public final void resolveCollisions() {
        // Only one axis is resolved per call, so a diagonal offset is checked along a single
        // direction.
        switch (actionState) {
            case 2:    // resolve by facing
                resolveAxisCollision(facing);
                break;

            case 3:    // resolve by offset direction
            case 4:
            case 9:
                // Hit states take the direction from the sign of the push; a zero offsetX takes
                // the left sweep.
                resolveAxisCollision(offsetX > 0 ? 3 : 2);
                break;

            default:    // resolve by move direction
                resolveAxisCollision(moveDirection);
                break;
        }
    }

    /**
     * Check if tile y,x blocks movement.
     * Type 1 always blocks; types 6-9 block unless the slot is cleared, the matching
     * flag is set and the unit is in action state 1. All other types do not block.
     */
    public final boolean isTileBlocked(int y, int x) {
        // passGrid is indexed row then column in 12-pixel cells; callers check only the upper
        // bounds before calling.
        int tileType = game.tileMap.passGrid[y][x];
        switch (tileType) {
            case 1:
                return true;
            case 6:
                // Types 6 to 9 pair with neighbourFlags 0 to 3. They let a unit through only when
                // the current slot status is 2, which setAction writes once all enemies are down,
                // and only in action state 1.
                if (GameScreen.slotStatus[GameScreen.cursorIndex] == 2
                        && GameScreen.neighbourFlags[0]
                        && actionState == 1)
                    return false;
                return true;
            case 7:
                if (GameScreen.slotStatus[GameScreen.cursorIndex] == 2
                        && GameScreen.neighbourFlags[1]
                        && actionState == 1)
                    return false;
                return true;
            case 8:
                if (GameScreen.slotStatus[GameScreen.cursorIndex] == 2
                        && GameScreen.neighbourFlags[2]
                        && actionState == 1)
                    return false;
                return true;
            case 9:
                if (GameScreen.slotStatus[GameScreen.cursorIndex] == 2
                        && GameScreen.neighbourFlags[3]
                        && actionState == 1)
                    return false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Single-axis tile grid collision.
     *
     * @param axis collision axis index (0 = up, 1 = down, 2 = left, 3 = right)
     */
    private void resolveTileCollision(int axis) {
        // Checks only the grid row or column the leading edge would enter after the full offset,
        // not each pixel on the way, and snaps that edge to the boundary of the first blocked
        // cell.
        switch (axis) {
            case 0: // up
                if (offsetY == 0)
                    return;
                // The count spans every column under the box: posX 30 and boundsWidth 16 give
                // columns 22/12 = 1 through 38/12 = 3, so col runs 0 to 2.
                for (int col = 0; col <= (posX + boundsWidth / 2) / 12
                        - (posX - boundsWidth / 2) / 12; col++) {
                    // Returns if the target row or column lies past the end of the grid, leaving
                    // the offset unchanged.
                    if ((posY - boundsHeight + offsetY) / 12 >= game.tileMap.passGrid.length
                            || (posX - boundsWidth / 2) / 12 + col >= game.tileMap.passGrid[0].length)
                        return;
                    if (isTileBlocked(
                            (posY - boundsHeight + offsetY) / 12,
                            (posX - boundsWidth / 2) / 12 + col)) {
                        // Snaps the top edge to the bottom of the blocked row: top 50 moving by -5
                        // enters row 45/12 = 3, so offsetY = 48 - 50 = -2.
                        offsetY = ((posY - boundsHeight + offsetY) / 12 + 1) * 12
                                - (posY - boundsHeight);
                        blockedMove = true;
                        return;
                    }
                }
                break;

            case 1: // down
                // Skipped when clampToMap already cut the move at the bottom edge.
                if (offsetY == 0 || blockedBottom)
                    return;
                for (int col = 0; col <= (posX + boundsWidth / 2) / 12
                        - (posX - boundsWidth / 2) / 12; col++) {
                    if ((posY + offsetY) / 12 >= game.tileMap.passGrid.length
                            || (posX - boundsWidth / 2) / 12 + col >= game.tileMap.passGrid[0].length)
                        return;
                    if (isTileBlocked(
                            (posY + offsetY) / 12,
                            (posX - boundsWidth / 2) / 12 + col)) {
                        // Bottom stops one pixel above the blocked row: posY 40 moving by 10
                        // enters row 50/12 = 4, so offsetY = 48 - 40 - 1 = 7.
                        offsetY = (posY + offsetY) / 12 * 12
                                - posY - 1;
                        blockedMove = true;
                        return;
                    }
                }
                break;

            case 2: // left
                if (offsetX == 0 || blockedLeft)
                    return;
                // Walks every row under the box, from the top row (posY - boundsHeight)/12 to the
                // bottom row posY/12.
                for (int row = 0; row <= posY / 12
                        - (posY - boundsHeight) / 12; row++) {
                    if ((posY - boundsHeight) / 12 + row >= game.tileMap.passGrid.length
                            || (posX - boundsWidth / 2 + offsetX) / 12 >= game.tileMap.passGrid[0].length)
                        return;
                    if (isTileBlocked(
                            (posY - boundsHeight) / 12 + row,
                            (posX - boundsWidth / 2 + offsetX) / 12)) {
                        // Snap the left edge to just right of the blocking column. Example: left
                        // edge 30 moving by -8 reaches column 22/12 = 1, so offsetX = 24 - 30 = -6
                        // and the edge stops at 24.
                        offsetX = ((posX - boundsWidth / 2 + offsetX) / 12 + 1) * 12
                                - (posX - boundsWidth / 2);
                        blockedMove = true;
                        return;
                    }
                }
                break;

            case 3: // right
                if (offsetX == 0 || blockedRight)
                    return;
                for (int row = 0; row <= posY / 12
                        - (posY - boundsHeight) / 12; row++) {
                    if ((posY - boundsHeight) / 12 + row >= game.tileMap.passGrid.length
                            || (posX + boundsWidth / 2 + offsetX) / 12 >= game.tileMap.passGrid[0].length)
                        return;
                    if (isTileBlocked(
                            (posY - boundsHeight) / 12 + row,
                            (posX + boundsWidth / 2 + offsetX) / 12)) {
                        // Right edge stops one pixel left of the blocked column: edge 40 moving by
                        // 10 enters column 4, so offsetX = 48 - 40 - 1 = 7.
                        offsetX = (posX + boundsWidth / 2 + offsetX) / 12 * 12
                                - (posX + boundsWidth / 2) - 1;
                        blockedMove = true;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Tile grid collision. Dispatches based on actionState:
     * <ul>
     *   <li>actionState 2: resolveTileCollision(facing)</li>
     *   <li>actionState 3, 4, 9: resolveTileCollision(offsetX>0 ? 3 : 2)</li>
     *   <li>All other states: resolveTileCollision(moveDirection)</li>
     * </ul>
     */
    public final void resolveTerrainCollisions() {
        // Uses the blocked flags from the latest clampToMap, so that call must come first in the
        // frame.
        switch (actionState) {
            case 2:
                resolveTileCollision(facing);
                break;

            case 3:
            case 4:
            case 9:
                resolveTileCollision(offsetX > 0 ? 3 : 2);
                break;

            default:
                resolveTileCollision(moveDirection);
                break;
        }
    }

    /**
     * Apply damage to this unit and restart the damage number animation.
     *
     * @param damage damage value (positive = damage)
     */
    private void applyDamage(int damage) {
        // A player hit while Engine.skipDamage is set is dropped completely, including its damage
        // number.
        if (side == 1 && Engine.skipDamage)
            return;
        // Any new value restarts the number animation at step 0.
        damageAnimStep = 0;
        lastDamage = damage;
        // Only positive values lower health: rollMiss passes -1 to show the miss marker, and zero
        // is stored but draws nothing.
        if (damage > 0) {
            health -= damage;
        }
    }

    public final void drawDamageNumber() {
        // Player numbers are never drawn, and the number shows only for steps 0 to 4 after
        // applyDamage.
        if (!Screen.isActive()) {
            return;
        }

        if (side == 1) {
            return;
        }

        if (damageAnimStep > 4) {
            return;
        }

        final int NUMBER_OFFSET = 20;

        if (lastDamage == 0)
            return;

        // Negative value: draw a half of image 8 instead of digits
        if (lastDamage < 0) {
            // A negative value draws half of image 8 instead of digits. The offset argument is
            // half the image width on steps 0 and 1 and zero from step 2, and the y rises one
            // pixel per step.
            GameCanvas.drawClipped(GameScreen.espImages.getRawImage(8),
                    Screen.toScreenX(posX - NUMBER_OFFSET), Screen.toScreenY(posY
                            - spriteHeight - NUMBER_OFFSET - damageAnimStep),
                    GameScreen.espImages.getRawImage(8).getWidth() / 2
                            * (damageAnimStep < 2 ? 1 : 0), 0, GameScreen.espImages
                            .getRawImage(8).getWidth() / 2, 320);
            return;
        }
        // 5-step animation with per-step digit image and height
        switch (damageAnimStep) {
            case 0:
                Engine.drawNumber(GameScreen.espImages.getRawImage(11), lastDamage,
                        Screen.toScreenX(posX - NUMBER_OFFSET), Screen.toScreenY(posY
                                - spriteHeight - NUMBER_OFFSET),
                        GameScreen.espImages.getRawImage(11).getWidth() / 10, 0, false);
                break;

            case 1:
                Engine.drawNumber(GameScreen.espImages.getRawImage(9), lastDamage,
                        Screen.toScreenX(posX - NUMBER_OFFSET), Screen.toScreenY(posY
                                - spriteHeight - NUMBER_OFFSET - 5),
                        GameScreen.espImages.getRawImage(9).getWidth() / 10, 0, false);
                break;

            case 2:
                Engine.drawNumber(GameScreen.espImages.getRawImage(10), lastDamage,
                        Screen.toScreenX(posX - NUMBER_OFFSET), Screen.toScreenY(posY
                                - spriteHeight - NUMBER_OFFSET - 2),
                        GameScreen.espImages.getRawImage(10).getWidth() / 10, 0, false);
                break;

            case 3:
                Engine.drawNumber(GameScreen.espImages.getRawImage(10), lastDamage,
                        Screen.toScreenX(posX - NUMBER_OFFSET), Screen.toScreenY(posY
                                - spriteHeight - NUMBER_OFFSET - 5),
                        GameScreen.espImages.getRawImage(10).getWidth() / 10, 0, false);
                break;

            case 4:
                Engine.drawNumber(GameScreen.espImages.getRawImage(10), lastDamage,
                        Screen.toScreenX(posX - NUMBER_OFFSET), Screen.toScreenY(posY
                                - spriteHeight - NUMBER_OFFSET),
                        GameScreen.espImages.getRawImage(10).getWidth() / 10, 0, false);
                break;
        }
    }

    public final void advanceDamageAnim() {
        // Keeps counting past 4, which just keeps the number hidden until applyDamage resets it.
        damageAnimStep++;
    }

    /**
     * Start a new action state. Clears the per-action counters and handles side-specific transitions.
     *
     * @param newState action state to start
     */
    public void setAction(byte newState) {
        // Clear the per-action counters
        idleAnimFrame = recoilTimer = cooldown = chargeTimer
                = speedLevel = focusLevel = ammoCount
                = stanceLevel = rangeLevel = reloadTimer
                = attackTimer = moraleLevel = dodgeLevel
                = accuracyLevel = walkAnimFrame = actionFrame = 0;

        // The per-action counters are zeroed before the new state is stored, so the side handlers
        // below always see fresh counters.
        actionState = newState;
        // Only sides 1, 2 and 5 react to the new state; sides 3 and 4 just take it.
        switch (side) {
            case 1:
                switch (newState) {
                    case 3:
                        setStatusFlag(0);
                        // When a player entering state 3 is on the last cell, flag values 13 and
                        // 14 start a chain counter at 3 if quest 67 or 70 is in state 2 and not
                        // complete.
                        if (GameScreen.cursorIndex == GameScreen.cellCount - 1) {
                            switch (GameScreen.getFlag(1)) {
                                case 13:
                                    if (QuestManager.getState(67, true) == 2 && !QuestManager.isComplete(67, true)) {
                                        QuestManager.firstChainCounter = 3;
                                        return;
                                    }
                                    break;
                                case 14:
                                    if (QuestManager.getState(70, true) == 2 && !QuestManager.isComplete(70, true)) {
                                        QuestManager.secondChainCounter = 3;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 4:
                        // For the player, state 4 hands control to the onMoveComplete hook.
                        onMoveComplete();
                        return;
                    case 5:
                        Engine.battleEnded = true;
                        return;
                }
                return;

            case 2:
            case 5:
                phaseTick = 0;

                switch (newState) {
                    case 3:
                        // Side 5 entering state 3 switches to track 8, plays sound 8 and forces a
                        // refresh. It also moves every side-2 unit not already in state 3 or 5
                        // into state 3; those units are side 2, so the cascade does not repeat.
                        if (side == 5) {
                            GameScreen.currentTrack = 8;
                            GameScreen.trackTicks = 0;
                            GameScreen.playSound(8);
                            GameScreen.forceRefresh = true;
                            for (int i = 0; i < Engine.unitCount; i++) {
                                if (Engine.sprites[i].side == 2) {
                                    switch (Engine.sprites[i].actionState) {
                                        case 3:
                                        case 5:
                                            break;
                                        default:
                                            Engine.sprites[i].setAction((byte) 3);
                                            break;
                                    }
                                }
                            }
                        }
                        setStatusFlag(0);
                        return;

                    case 5:
                        // Mark the slot cleared once every enemy is down
                        allDefeated = true;
                        // This unit already has state 5, so it counts as down. States 3, 5 and 11
                        // count as down for every unit of side 2 or 5.
                        for (int i = 0; i < Engine.unitCount; i++) {
                            if (Engine.sprites[i].side == 5 || Engine.sprites[i].side == 2) {
                                switch (Engine.sprites[i].actionState) {
                                    case 3:
                                    case 5:
                                    case 11:
                                        break;
                                    default:
                                        allDefeated = false;
                                        break;
                                }
                            }
                        }
                        if (allDefeated) {
                            // Slot status 2 is what isTileBlocked checks before opening tiles of
                            // types 6 to 9.
                            GameScreen.slotStatus[GameScreen.cursorIndex] = 2;
                        }
                        return;
                    default:
                        return;
                }

            case 4:
                return;

        }
    }

    /**
     * Choose the palette for the current animation cell into paletteIndex (-1 = none).
     */
    public final void updatePalette() {
        // The value -1 means no palette, and every path starts from it.
        paletteIndex = -1;
        switch (side) {
            case 1:
                if (actionState == 4 && rangeLevel == 0) {
                    paletteIndex = 0;
                }
                return;

            case 2:
            case 5:
                // Flashing frames after the unit is defeated
                if (actionState == 3 && accuracyLevel >= EnemyTypes.deathFrames[unitType]
                        && accuracyLevel - EnemyTypes.deathFrames[unitType] < 4 && accuracyLevel % 2 == 0) {
                    paletteIndex = 0;
                    return;
                }
                // Cells 2, 8, 9 and 10 take customPalette when it is 0 or more, else a palette by
                // unitType; type 1 and types above 9 get none.
                switch (currentCell) {
                    case 2:
                    case 8:
                    case 9:
                    case 10:
                        if (customPalette >= 0) {
                            paletteIndex = customPalette;
                            break;
                        }
                        switch (unitType) {
                            case 0:
                                paletteIndex = 6;
                                break;
                            case 2:
                                paletteIndex = 9;
                                break;
                            case 3:
                                paletteIndex = 10;
                                break;
                            case 4:
                                paletteIndex = 11;
                                break;
                            case 5:
                                paletteIndex = 12;
                                break;
                            case 6:
                                paletteIndex = 13;
                                break;
                            case 7:
                                paletteIndex = 16;
                                break;
                            case 8:
                                paletteIndex = 17;
                                break;
                            case 9:
                                paletteIndex = 18;
                                break;
                        }
                        break;
                }
                // Cells that take the custom palette
                switch (customPalette) {
                    case 31:
                    case 32:
                    case 33:
                        if (currentCell >= 0 && currentCell <= 18) {
                            switch (currentCell) {
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    return;
                                default:
                                    paletteIndex = customPalette;
                                    return;
                            }
                        }
                        return;
                    case 34:
                    case 35:
                    case 36:
                        if (currentCell >= 0 && currentCell <= 12) {
                            paletteIndex = customPalette;
                        }
                        return;
                    case 37:
                    case 38:
                    case 39:
                        if (currentCell >= 15 && currentCell <= 17) {
                            paletteIndex = customPalette;
                        }
                        return;
                    case 40:
                        switch (currentCell) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 8:
                            case 9:
                                paletteIndex = customPalette;
                                break;
                        }
                        return;
                    case 41:
                        // Type 41 covers cells 0 to 31 except 3 to 12 and 21.
                        if (currentCell >= 0 && currentCell <= 31) {
                            switch (currentCell) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 21:
                                    return;
                                default:
                                    paletteIndex = customPalette;
                                    return;
                            }
                        }
                        return;
                    case 42:
                    case 43:
                    case 44:
                        if (currentCell >= 4 && currentCell <= 10) {
                            paletteIndex = customPalette;
                        }
                        return;
                    case 45:
                    case 46:
                    case 47:
                        if (currentCell >= 0 && currentCell <= 18) {
                            switch (currentCell) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 9:
                                case 11:
                                case 12:
                                case 18:
                                    return;
                                default:
                                    paletteIndex = customPalette;
                                    return;
                            }
                        }
                        return;
                    case 48:
                        switch (currentCell) {
                            case 0:
                            case 1:
                            case 2:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                paletteIndex = customPalette;
                                break;
                        }
                        return;
                    case 49:
                    case 50:
                        if (currentCell >= 0 && currentCell <= 11) {
                            switch (currentCell) {
                                case 5:
                                case 6:
                                case 7:
                                    return;
                                default:
                                    paletteIndex = customPalette;
                                    return;
                            }
                        }
                        return;
                    case 51:
                        if (currentCell >= 0 && currentCell <= 5) {
                            paletteIndex = customPalette;
                        }
                        return;
                    case 52:
                        if (currentCell >= 0 && currentCell <= 6) {
                            paletteIndex = customPalette;
                        }
                        return;
                    case 53:
                    case 54:
                        if (currentCell >= 0 && currentCell <= 23) {
                            switch (currentCell) {
                                case 2:
                                case 3:
                                case 6:
                                case 7:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 23:
                                    return;
                                default:
                                    paletteIndex = customPalette;
                                    return;
                            }
                        }
                        return;
                    case 55:
                    case 56:
                    case 57:
                        switch (currentCell) {
                            case 0:
                            case 1:
                            case 2:
                            case 10:
                            case 11:
                                paletteIndex = customPalette;
                                break;
                        }
                        return;
                    case 58:
                        // Type 58 covers cells 0 to 30 except 8 to 13 and 16 to 19.
                        if (currentCell >= 0 && currentCell <= 30) {
                            switch (currentCell) {
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    return;
                                default:
                                    paletteIndex = customPalette;
                                    return;
                            }
                        }
                        return;
                    default:
                        return;
                }

            case 4:
                // Side 4 in state 20 flashes palette 0 on cells 17 and 18 at attackTimer 5, 7 and
                // 8, and on cells 37, 38 and 40 at attackTimer 5 and 6.
                if (actionState == 20) {
                    switch (currentCell) {
                        case 17:
                        case 18:
                            switch (attackTimer) {
                                case 5:
                                case 7:
                                case 8:
                                    paletteIndex = 0;
                                    break;
                            }
                            return;
                        case 37:
                        case 38:
                        case 40:
                            switch (attackTimer) {
                                case 5:
                                case 6:
                                    paletteIndex = 0;
                                    break;
                            }
                            return;
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * Apply the chosen palette to every cell of this unit's animation range.
     */
    public final void applyPalettes() {
        // The player and side 4 use fixed animation ranges, while enemies and monsters read theirs
        // from type tables.
        switch (side) {
            case 1:
                rangeStart = 319;
                rangeEnd = 426;
                break;
            case 2:
            case 5:
                rangeStart = EnemyTypes.animStart[unitType];
                rangeEnd = EnemyTypes.animEnd[unitType];
                break;
            case 3:
                rangeStart = Monster.animStart[unitType];
                rangeEnd = Monster.animEnd[unitType];
                break;
            case 4:
                rangeStart = 67;
                rangeEnd = 183;
                break;
        }
        // Cells come from the low 12 bits of xOffsets; bits 12-14 are the transform flag used
        // in drawAttackEffects.
        currentCell = 0;
        // A negative table entry skips the whole unit.
        if (rangeStart >= 0 && rangeEnd >= 0) {
            for (int anim = rangeStart; anim <= rangeEnd; anim++) {
                if (anim >= 0) {
                    // Loads the animation group into resourceLoader.current, which the loop below
                    // reads.
                    resourceLoader.getGroup(anim);
                    currentCell = 0;
                    // Walks the frames from last to first. heights[f] selects the Group and the
                    // low 12 bits of xOffsets give the cell.
                    for (int f = resourceLoader.current.frameCount - 1; f >= 0; f--) {
                        currentCell = resourceLoader.current.xOffsets[f] & 0xfff;
                        // updatePalette reads the static currentCell, so the cell must be stored
                        // before the call.
                        updatePalette();
                        // Requests each cell with its chosen palette; the returned image is not
                        // kept here.
                        Group.groups[resourceLoader.current.heights[f]].getImage(currentCell, paletteIndex);
                    }
                }
            }
        }
    }

    /**
     * Roll the hit chance; on a miss, show the miss marker.
     *
     * @return true if the hit missed
     */
    public final boolean rollMiss(int hitChance) {
        // When the roll fails, -1 is recorded so drawDamageNumber shows the miss marker; health
        // does not change.
        if (!Engine.chance(hitChance)) {
            applyDamage(-1);
            return true;
        }
        return false;
    }

    public void onMove() {
    }

    // --- Virtual Functions ---

    /**
     * @return sprite frame height, or -1 by default
     */
    public int getSpriteFrameHeight() {
        // The base value -1 stands for no known size; the method is not final, so a subclass can
        // supply one.
        return -1;
    }

    /**
     * @return sprite frame width, or -1 by default
     */
    public int getSpriteFrameWidth() {
        return -1;
    }

    public void tickSkillCooldowns() {
    }

    public void onActionChanged(byte b) {
    }

    public void faceGatherSpot() {
    }

    public void loseExperience() {
    }

    public void advanceAttack() {
    }

    public void drawStatusIcon() {
        // When facing 2, the icon moves left by half the sprite width.
        iconX = Screen.toScreenX(posX - 10 - (facing == 2 ? (spriteWidth / 2) : 0));
        if (side == 3) {
            if (Monster.spriteIds[unitType] >= 0) {
                resourceLoader.getGroup(Monster.spriteIds[unitType]);
                // Monsters place the icon 17 pixels above their loaded frame height instead of
                // spriteHeight; a negative sprite id leaves iconY as it was.
                iconY = Screen.toScreenY(posY - resourceLoader.current.frameHeight - 12 - 5);
            }
        } else {
            iconY = Screen.toScreenY(posY - spriteHeight - 12 - 5);
        }

        // Anchor 20 is the MIDP TOP | LEFT combination, so iconX, iconY is the icon's top-left
        // corner.
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(78), iconX
                , iconY, 20);
        GameCanvas.graphics.setColor(0);
        // animTick/2 % 4 cycles 0 to 3 with two ticks per phase, adding dots from the left: phase
        // 1 shows one dot, phase 3 shows all three. animTick 6 gives phase 3.
        if (animTick / 2 % 4 > 2) {
            GameCanvas.graphics.fillRect(iconX + 9 + 4, iconY + 6, 1, 1);
        }

        if (animTick / 2 % 4 > 1) {
            GameCanvas.graphics.fillRect(iconX + 9, iconY + 6, 1, 1);
        }

        if (animTick / 2 % 4 > 0) {
            GameCanvas.graphics.fillRect(iconX + 9 - 4, iconY + 6, 1, 1);
        }
    }

    public void onRoundEnd() {
    }

    public void advanceAnimation() {
    }

    public boolean canAct(byte value) {
        // The base unit never reports that it can act.
        return false;
    }

    public void recall() {
    }

    public int getSpriteFrame(boolean drawText) {
        return -1;
    }

    public byte getUnitClass() {
        return -1;
    }

    public void steer(byte direction) {
    }

    public void drawShots() {
    }

    public void onEnter() {
    }

    public void onCancel() {
    }

    public void setVisible(boolean visible) {
    }

    public void enterViewMode(int value) {
    }

    public void talk() {
    }

    public void onMoveComplete() {
    }

    public void setStepOffsets(byte value) {
    }

    public void update() {
    }

    /**
     * Assign the next unique unit id to this unit.
     */
    final void assignUnitId() {
        // Not synchronized, so ids are unique only when units are created on one thread.
        BattleUnit.unitIdCounter++;
        unitId = BattleUnit.unitIdCounter;
    }

    public void setWalkSteps(int timerId) {
    }

    public void turn(byte b) {
    }

    /**
     * Count down the status timers and clear each flag when its timer runs out.
     */
    public void tickStatusTimers() {
        // hasStatusFlag reads false in action states 3, 5, 6 and 11, so all timers pause in those
        // states.
        if (hasStatusFlag(1)) {
            slowTimer--;
            // The flag clears once the timer drops below zero, so a timer set to 40 lasts 41
            // ticks.
            if (slowTimer < 0) {
                clearStatusFlag(1);
            }
        }
        if (hasStatusFlag(2)) {
            stunTimer--;
            if (stunTimer < 0) {
                clearStatusFlag(2);
            }
        }
        if (hasStatusFlag(3)) {
            poisonTimer--;
            if (poisonTimer < 0) {
                clearStatusFlag(3);
            }
        }
        if (hasStatusFlag(4)) {
            burnTimer--;
            if (burnTimer < 0) {
                clearStatusFlag(4);
            }
        }
        if (hasStatusFlag(5)) {
            freezeTimer--;
            if (freezeTimer < 0) {
                clearStatusFlag(5);
            }
        }
    }

    public void draw() {
    }

    public void saveStats() {
    }

    public void addExperience(int amount) {
    }

    public final void drawShadow() {
        // A unit in action state 5 has no shadow.
        if (actionState == 5) {
            return;
        }
        switch (side) {
            case 1:
                drawShadowOfSize(1);
                break;

            case 2:
            case 5:
                // Enemies lose their shadow while the screen is inactive and a companion return is
                // pending.
                if (!Screen.isActive() && CompanionUnit.returnPending) {
                    return;
                }
                // Size classes come from type tables; a class of -1 draws nothing.
                drawShadowOfSize(EnemyTypes.sizeClass[unitType]);
                break;

            case 3:
                drawShadowOfSize(Monster.shadowSizeClasses[unitType]);
                break;
            case 4:
                switch (commandType) {
                    case 1:
                        drawShadowOfSize(0);
                        break;
                    case 2:
                        drawShadowOfSize(1);
                        break;
                }
                break;
        }
    }

    /**
     * Draw the shadow of the given size class under the unit; side 5 also gets a blinking outline.
     */
    private void drawShadowOfSize(int size) {
        if (size == -1) {
            return;
        }
        if (side == 3) {
            // Monster type 3 shows a shadow on the active screen only when the cursor is on 5.
            if (unitType == 3 && Screen.isActive() && GameScreen.cursorIndex != 5) {
                return;
            }
            // During cutscenes only monster types 25 to 28 keep a shadow.
            if (Engine.cutsceneMode) {
                switch (unitType) {
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                        break;
                    default:
                        return;
                }
            }
        }
        // If shadowImages is null, a filled ellipse is drawn instead. Large shadows (size 2) are
        // raised 5 pixels; sides 2, 3 and 5 are raised 3 pixels.
        if (shadowImages == null) {
            GameCanvas.graphics.setColor(5460819);
            GameCanvas.graphics.fillArc(Screen.toScreenX(posX - shadowWidths[size] / 2),
                    Screen.toScreenY(posY - shadowHeights[size] / 2
                            - (size == 2 ? 5 : side != 5 && side != 2 && side != 3 ? 0 : 3)),
                    shadowWidths[size], shadowHeights[size], 0, 360);
        } else {
            // Anchor 3 is the MIDP HCENTER | VCENTER combination, so the image is centred on posX
            // and the lifted posY, the same centre the ellipse fallback reaches by subtracting
            // half its size.
            GameCanvas.graphics.drawImage(shadowImages[size], Screen.toScreenX(posX),
                    Screen.toScreenY(posY - (size == 2 ? 5 : side != 5 && side != 2 && side != 3 ? 0 : 3)), 3);
        }
        if (side == 5) {
            // The colour switches every two counts: counts 0 and 1 use the first colour, 2 and 3
            // the second. The outline sits one pixel up and left of the shadow.
            GameCanvas.graphics.setColor(blinkCounter % 4 < 2 ? 16711680 : 16773120);
            GameCanvas.graphics.drawArc(Screen.toScreenX(posX - 1 - shadowWidths[size] / 2),
                    Screen.toScreenY(posY - 1 - shadowHeights[size] / 2
                            - (size == 2 ? 5 : side != 5 && side != 2 && side != 3 ? 0 : 3)),
                    shadowWidths[size], shadowHeights[size], 0, 360);
            blinkCounter++;
        }
    }

    public boolean isOnScreen(int width, int height) {
        return false;
    }

    /**
     * @param box array that receives the x, y, w, h sprite box
     * @return the box, unchanged by default
     */
    public int[] getSpriteBox(int[] box) {
        // The base method returns the array unchanged without filling it.
        return box;
    }

    /**
     * Mark the target for a doubled hit when the roll against this unit's critical chance succeeds.
     *
     * @param target unit that receives the critical mark
     */
    public final void rollCritical(BattleUnit target) {
        // The mark is stored on the target and is used up by that target's next takeHit,
        // which doubles that hit.
        if (Engine.chance(Formulas.getRange(this))) {
            // Written on the target, since the field is private to this class. The mark survives
            // until the target's next takeHit uses it.
            target.critical = true;
            // These changes apply to the attacker, not the target.
            attackState = 2;
            counterDamage = 0;
        }
    }

    /**
     * Take a hit from the attacker: face it, switch to the hit state,
     * compute and apply the damage and start the hit effect.
     */
    public final void takeHit(BattleUnit attacker, boolean heavy, boolean knockedDown) {
        // Turns toward the attacker: facing 3 when the attacker is further right, facing 2
        // otherwise, including at equal posX.
        if (posX < attacker.posX) {
            if (facing != 3) {
                turn((byte) 3);
            }
        } else if (facing != 2) {
            turn((byte) 2);
        }
        // setAction clears counters. State 9 is the knock-down and 4 the normal hit;
        // updatePushOffset and clampToMap push in both. For a player, state 4 also runs
        // onMoveComplete.
        setAction(knockedDown ? (byte) 9 : (byte) 4);

        if (attacker.side == 4) {
            if (critical) {
                critical = false;
            }
            // Against side 4 the damage uses Engine.player rather than attacker, scaled by the
            // difficulty multiplier. Any pending critical mark is dropped without being applied.
            damageDealt = 1 * BattleConstants.multipliers[Engine.difficulty]
                    * Formulas.getHitDamage(Engine.player, this);
        } else {
            // Normal damage with critical-double support
            int damage = Formulas.getHitDamage(attacker, this);
            // A critical mark doubles this hit only, so 7 becomes 14, and is then used up.
            if (critical) {
                damage *= 2;
                critical = false;
            }
            damageDealt = damage;
        }

        // damageDealt keeps the value even when applyDamage drops a player hit.
        applyDamage(damageDealt);

        // A second hit during the effect can leave both flags set; advanceAttackFrame clears them
        // together.
        if (heavy) {
            pendingPrimary = true;
        } else {
            pendingSecondary = true;
        }
        // Each hit restarts the effect at frame 0.
        attackFrame = 0;
    }

    /**
     * Draw the current frame of the hit effect animation.
     */
    public final void drawAttackEffects() {
        if (!pendingPrimary && !pendingSecondary) {
            return;
        }

        // A heavy hit on the player skips drawing its last frame.
        if (side == 1 && pendingPrimary
                && attackFrame == 2) {
            return;
        }

        // Frames 0 and 1 use groups 515 and 516; frame 2 uses 517 or, on a 50 percent roll, 518.
        int frameOff = 515 + attackFrame
                + (attackFrame == 2 && Engine.chance(50) ? 1 : 0);

        resourceLoader.getGroup(frameOff);
        currentCell = 0;

        for (int f = resourceLoader.current.frameCount - 1; f >= 0; f--) {
            // On frames 0 and 1 a heavy hit skips the last four entries: with frameCount 10,
            // entries 9 to 6 are skipped and 5 to 0 drawn.
            if (pendingPrimary && attackFrame < 2
                    && f > resourceLoader.current.frameCount - 1 - 4) {
                continue;
            }
            // Bits 12 to 14 of the same entry give the transform passed to drawFrame.
            currentCell = resourceLoader.current.xOffsets[f] & 0xFFF;

            // Cells 11 and 12 of group 22 are skipped when the group flag is set
            if (resourceLoader.current.heights[f] == 22) {
                switch (currentCell) {
                    case 11:
                    case 12:
                        if (Group.needsExtra) {
                            continue;
                        }
                        break;
                }
            }

            // Loads the cell into lastImage, which drawFrame reads next, so these two calls must
            // stay in this order.
            Group.groups[resourceLoader.current.heights[f]].getRawImage(currentCell);
            ImageTransform.drawFrame(
                    Group.groups[resourceLoader.current.heights[f]].lastImage,
                    resourceLoader.current.yOffsets[f],
                    resourceLoader.current.widths[f],
                    Screen.toScreenX(posX - resourceLoader.getAnchorX()),
                    Screen.toScreenY(posY - spriteHeight / 2 - resourceLoader.getAnchorY()),
                    resourceLoader.current.frameWidth, resourceLoader.current.frameHeight,
                    (resourceLoader.current.xOffsets[f] >> 12) & 7, 0);
        }
    }

    /**
     * Advances the hit effect animation. After frame 2 it resets to frame 0 and clears the effect flags.
     */
    public final void advanceAttackFrame() {
        // Does nothing when no hit effect is running.
        if (!pendingPrimary && !pendingSecondary) {
            return;
        }

        attackFrame++;

        // Frames run 0, 1, 2; the third advance reaches 3, which resets the frame and ends the
        // effect.
        if (attackFrame > 2) {
            attackFrame = 0;
            pendingSecondary = false;
            pendingPrimary = false;
        }
    }

    /**
     * During hit states, adjust pushOffset which clampToMap applies to offsetX
     * in action states 3, 4, 9.
     * State 3: depends on accuracyLevel
     * State 4: static +-5
     * State 9: depends on stanceLevel
     */
    public final void updatePushOffset() {
        // The push is negative when facing 3 and positive otherwise, so a unit that takeHit turned
        // toward its attacker is pushed away from it. Other states leave pushOffset unchanged, and
        // clampToMap reads it only in states 3, 4 and 9.
        switch (actionState) {
            case 3:
                // The first three counts push by 11 pixels, after which the push stops.
                switch (accuracyLevel) {
                    case 0:
                    case 1:
                    case 2:
                        pushOffset = (byte) (facing == 3 ? -11 : 11);
                        break;
                    default:
                        pushOffset = 0;
                        break;
                }
                break;

            case 4:
                pushOffset = (byte) (facing == 3 ? -5 : 5);
                break;

            case 9:
                // The first three counts push by 11 pixels, then the push drops to 2 pixels.
                switch (stanceLevel) {
                    case 0:
                    case 1:
                    case 2:
                        pushOffset = (byte) (facing == 3 ? -11 : 11);
                        break;
                    default:
                        pushOffset = (byte) (facing == 3 ? -2 : 2);
                        break;
                }
                break;
        }
    }
}
