/*
 * Drives one enemy unit through a battle. The constructor rolls its level, health, drop amount and
 * experience from the player's level and the Screen.thresholds entry chosen by game flag 1. update
 * advances a per-state animation and, while idle or walking, runs the attack, face-the-player and
 * wander choices; tickStatusTimers notices death and moves the unit, cutting its step short
 * against live units of its own side. draw turns the state and frame counter into a cell painted
 * by drawCell, and setAction(11) pre-renders a still frame that state 11 shrinks. A death runs
 * from tickStatusTimers setting state 3, through update's frame counter, into state 5 with quest
 * kill counting, loot and experience. Several statics, including the sight scratch coordinates and
 * the off-screen frame buffer, are shared by every enemy and mean something only within one call.
 */
package unnamed;

import game.Engine;
import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends BattleUnit, using its shared position, offset, action-state and per-state counter
 * fields, and adds the stat rolls, AI, quest hooks and drops. actionState selects the branch in
 * update, tickStatusTimers and draw; update and draw handle states 0 to 4, 6 and 9 to 11, and
 * state 5, set after death, gets no animation, movement or body drawing.
 */
public final class Enemy extends BattleUnit {
    private int stunTimer2;
    /**
     * Scratch centres for the sight test in updateAi. Being static they are shared by all enemies
     * and only hold meaning during the updateAi call that just wrote them.
     */
    private static int targetCenterX;
    private static int targetTop;
    private static int centerX;
    private static int centerTop;
    /**
     * Rolled as 0 or 1 at construction and again at the end of every attack cycle. For unitType
     * 15, variant 1 switches to the ranged attack: a reach of 100, damage on attackFrames, no
     * lunge, and the fixed cells from 204.
     */
    private byte variant;
    /**
     * Frames on which the ranged variant applies damage; other types use EnemyTypes.hitFrames
     * instead.
     */
    private final byte[] attackFrames = new byte[] { 3, 6 };
    /**
     * Counts AI decisions made while the player is in reach and targetable; reset to 0 when an
     * attack starts.
     */
    private int attackCounter;
    /**
     * Bounds of the random threshold attackCounter must reach. The threshold is rolled anew on
     * every check, so with a counter of 7 the attack starts only when that roll is 7 or less.
     */
    private static final int[] attackDelayRange = new int[] { 5, 10 };
    /**
     * Off-screen buffer and its Graphics, used only while setAction(11) renders the snapshot;
     * static, so shared by all enemies, and set back to null once the snapshot is handed to
     * deathSnapshot.
     */
    private static Image frameImage;
    private static Graphics frameGraphics;
    /**
     * Holds GameCanvas.graphics while drawing is redirected into frameGraphics.
     */
    private Graphics savedGraphics;
    /**
     * Size of the pre-rendered still frame, kept so state 11 in update can scale the snapshot down
     * from it.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Scratch tally of drops on the map with one item id, rewritten on each check in findDropItem.
     */
    private int dropsOnMap;

    /**
     * The level, health, reward and drop value are all rolled here, so two enemies built from the
     * same arguments differ. Only side 2 keeps customPalette; side 5 always gets -1.
     */
    public Enemy(byte type, byte actionState, int x, int y, byte facing, Engine engine, byte palette,
            boolean special) {
        super(engine);

        // unitType must be set before turn, because turn calls setDirection, which indexes
        // EnemyTypes.moveSpeeds by unitType.
        this.unitType = type;
        setTilePosition(x, y);
        turn(facing);
        this.actionState = actionState;
        unitType = type;

        setDirection(facing);

        // Collision bounds reuse the sprite width but take their height from boundsHeights; the
        // movement checks use the bounds, while the attack and on-screen checks use the sprite
        // size.
        spriteWidth = EnemyTypes.spriteWidths[unitType];
        spriteHeight = EnemyTypes.spriteHeights[unitType];
        boundsWidth = EnemyTypes.spriteWidths[unitType];
        boundsHeight = EnemyTypes.boundsHeights[unitType];

        // Side 5 is the special kind and side 2 the normal one; the constructor, findUnlockId,
        // findDropItem and dropLoot all branch on this value.
        side = special ? (byte) 5 : (byte) 2;

        // With t = Screen.thresholds and f = game flag 1, a special enemy gets exactly t[f]. The
        // normal branches read t[f - 1], so flag 1 must be at least 1 for them.
        if (side == 5) {
            level = Screen.thresholds[GameScreen.getFlag(1)];
        }

        else if (Engine.player.level <= Screen.thresholds[GameScreen.getFlag(1) - 1]) {
            // A player at or below the lower threshold meets enemies rolled from t[f-1] to t[f-1]
            // + 1; with t[f-1] = 10, a level 8 player meets level 10 or 11 enemies.
            level = (byte) GameCanvas.randomRange(
                    Screen.thresholds[GameScreen.getFlag(1) - 1],
                    Screen.thresholds[GameScreen.getFlag(1) - 1] + 1);
        }

        else if (Engine.player.level >= Screen.thresholds[GameScreen.getFlag(1)]) {
            // A player at or above the upper threshold meets enemies from t[f] - 2 to t[f]; with
            // t[f] = 20, a level 25 player meets levels 18 to 20.
            level = (byte) GameCanvas.randomRange(
                    Screen.thresholds[GameScreen.getFlag(1)] - 2,
                    Screen.thresholds[GameScreen.getFlag(1)]);
        }

        else {
            // Otherwise the enemy lands within one level of the player, so a level 15 player
            // between thresholds 10 and 20 meets levels 14 to 16.
            level = (byte) GameCanvas.randomRange(
                    Engine.player.level - 1,
                    Engine.player.level + 1);
        }

        // Cap at 80. This also bounds the cube used for experience below to 512000, which fits in
        // an int before it is widened to long.
        if (level > 80) {
            level = 80;
        }

        // Health is derived from Formulas only after the level is final, so it must stay below the
        // level roll and the cap.
        health = Formulas.getMaxHealth(this);

        // Formulas.scratch is a shared static reused as a temporary. The product 10 * isqrt(level)
        // is shifted right by 10, scaled by a 60 to 120 percent roll and increased by level: a
        // shifted term of 30 with a roll of 80 gives 30 * 80 / 100 + level = 24 + level.
        Formulas.scratch = (int) (10L * Engine.isqrt(level) >> 10)
                * GameCanvas.randomRange(60, 120) / 100 + level;

        // This value, kept in maxHealth, is the amount dropLoot passes to Engine.addDrop when gold
        // drops; side 5 doubles it by shifting left one bit.
        if (side == 2) {
            maxHealth = Formulas.scratch;
        }

        else {
            maxHealth = Formulas.scratch << 1;
        }

        // Experience follows the same pattern from the cube of level: 4 * isqrt(level cubed)
        // shifted right by 10, times the 60 to 120 percent roll, then cut to 70 percent. A shifted
        // term of 50 with a roll of 100 gives 50, then 35, and side 5 doubles that to 70.
        Formulas.scratch = (int) (4L * Engine.isqrt((long) (level * level * level)) >> 10)
                * GameCanvas.randomRange(60, 120) / 100;

        Formulas.scratch = Formulas.scratch * 7 / 10;

        if (side == 2) {
            experience = Formulas.scratch;
        }

        else {
            experience = Formulas.scratch << 1;
        }

        // Only normal enemies take the palette argument.
        customPalette = -1;

        if (side == 2) {
            customPalette = palette;
        }

        // Gives this unit a unit id, which the collision loops use to skip itself.
        assignUnitId();

        // Initial attack variant; only unitType 15 reads it.
        variant = (byte) GameCanvas.randomRange(0, 1);
    }

    /**
     * Runs the base setAction first, then for action 11 builds the death snapshot: the unit's
     * first standing cell is drawn layer by layer into a fresh off-screen image, its white pixels
     * are made transparent, and the result is given to deathSnapshot for state 11 to shrink and
     * draw.
     */
    public final void setAction(byte action) {
        super.setAction(action);

        switch (action) {

            case 11:
                // Loads the first still cell into resourceLoader.current; every size and layer
                // read below comes from that entry.
                resourceLoader.getGroup(EnemyTypes.stillFrameBase[unitType]);

                frameWidth = resourceLoader.current.frameWidth;
                frameHeight = resourceLoader.current.frameHeight;

                int width = resourceLoader.current.frameWidth;
                int height = resourceLoader.current.frameHeight;

                // A mutable MIDP image starts filled with opaque white, which the pixel pass below
                // turns transparent.
                frameGraphics = (frameImage = Image.createImage(width, height))
                        .getGraphics();

                frameGraphics.setFont(GameCanvas.font);
                savedGraphics = null;
                // The global Graphics is swapped so the shared drawing routines paint into the
                // buffer; if it were not restored afterwards, all later drawing would land in the
                // discarded buffer.
                savedGraphics = GameCanvas.graphics;

                // Render the standing frame into an off-screen image
                GameCanvas.graphics = frameGraphics;

                // currentCell is static and shared with isSpecialTile, which reads the cell id
                // written in the loop below.
                currentCell = 0;

                // Cells are drawn from last to first, so index 0 ends up on top, the same order as
                // drawCell.
                for (int idx = resourceLoader.current.frameCount - 1; idx >= 0; idx--) {
                    // The low 12 bits of each layer entry give the cell id within its group, and
                    // bits 12 to 14 give the transform passed to drawFrame.
                    currentCell = resourceLoader.current.xOffsets[idx] & 0xFFF;

                    updatePalette();

                    // heights[idx] holds the group index of the layer; getImage leaves the chosen
                    // cell in that group's lastImage.
                    Group.groups[resourceLoader.current.heights[idx]].getImage(
                            currentCell,
                            paletteIndex);

                    // Facing 2 draws mirrored. Layers picked by isSpecialTile go through the
                    // seven-argument drawFrame, which takes no mirror argument; the rest pass 2,
                    // and other facings pass 0. All draw at 0,0 because the target is the buffer,
                    // not the screen.
                    if (facing == 2) {
                        if (isSpecialTile(idx)) {
                            Image image = Group.groups[
                                    resourceLoader.current.heights[idx]].lastImage;
                            int dx = resourceLoader.current.yOffsets[idx];
                            int dy = resourceLoader.current.widths[idx];
                            int frameW = resourceLoader.current.frameWidth;
                            int frameH = resourceLoader.current.frameHeight;

                            ImageTransform.drawFrame(
                                    image,
                                    dx,
                                    dy,
                                    0,
                                    0,
                                    frameW,
                                    resourceLoader.current.xOffsets[idx] >> 12 & 7);
                        }

                        else {
                            ImageTransform.drawFrame(
                                    Group.groups[resourceLoader.current.heights[idx]].lastImage,
                                    resourceLoader.current.yOffsets[idx],
                                    resourceLoader.current.widths[idx],
                                    0,
                                    0,
                                    resourceLoader.current.frameWidth,
                                    resourceLoader.current.frameHeight,
                                    resourceLoader.current.xOffsets[idx] >> 12 & 7,
                                    2);
                        }
                    }

                    else {
                        ImageTransform.drawFrame(
                                Group.groups[resourceLoader.current.heights[idx]].lastImage,
                                resourceLoader.current.yOffsets[idx],
                                resourceLoader.current.widths[idx],
                                0,
                                0,
                                resourceLoader.current.frameWidth,
                                resourceLoader.current.frameHeight,
                                resourceLoader.current.xOffsets[idx] >> 12 & 7,
                                0);
                    }
                }

                GameCanvas.graphics = savedGraphics;

                // Row-major ARGB copy of the buffer with scan length frameWidth, so pixel (col,
                // row) sits at row * frameWidth + col.
                int[] pixels = new int[resourceLoader.current.frameWidth
                        * resourceLoader.current.frameHeight];

                frameImage.getRGB(
                        pixels,
                        0,
                        resourceLoader.current.frameWidth,
                        0,
                        0,
                        resourceLoader.current.frameWidth,
                        resourceLoader.current.frameHeight);

                // Make pure white pixels fully transparent
                for (int row = 0; row < resourceLoader.current.frameHeight; row++) {
                    for (int col = 0; col < resourceLoader.current.frameWidth; col++) {
                        // Masking with 0xFFFFFF drops the alpha byte, so an opaque white
                        // 0xFFFFFFFF becomes 0x00FFFFFF; every other colour keeps its alpha.
                        if ((pixels[(row * resourceLoader.current.frameWidth) + col]
                                & 0xFFFFFF) == 16777215) {
                            pixels[(row * resourceLoader.current.frameWidth)
                                    + col] = pixels[(row
                                            * resourceLoader.current.frameWidth)
                                            + col] & 0xFFFFFF;
                        }
                    }
                }

                // processAlpha is true so the cleared alpha bytes take effect in the new image.
                frameImage = Image.createRGBImage(
                        pixels,
                        resourceLoader.current.frameWidth,
                        resourceLoader.current.frameHeight,
                        true);

                // deathSnapshot keeps the image at full size; setScale in update and draw in draw
                // both act on it.
                deathSnapshot.setImage(
                        frameImage,
                        resourceLoader.current.frameWidth,
                        resourceLoader.current.frameHeight);

                // The snapshot is now held only by deathSnapshot. Releasing the static scratch
                // references lets the off-screen buffer be collected.
                frameImage = null;
                savedGraphics = null;
                frameGraphics = null;
        }

    }

    /**
     * Applies the step in offsetX and offsetY after clamping to the map and running the unit and
     * terrain collision passes. Before adding it to the position, it shortens the step so this
     * unit stops before any live unit of its own side. Nothing moves while Engine.autoSave is set.
     */
    private void updatePhysics() {
        if (Engine.autoSave) {
            return;
        }

        clampToMap(true);
        resolveCollisions();
        resolveTerrainCollisions();

        // Only units on the same side are tested in this loop.
        for (int i = 0; i < Engine.unitCount; i++) {
            if (Engine.sprites[i].side != side) {
                continue;
            }

            // Skip units sharing this unit's id

            if (Engine.sprites[i].unitId == unitId) {
                continue;
            }

            // Units in these action states do not block movement

            switch (Engine.sprites[i].actionState) {

                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                    continue;
            }

            // Boxes are bottom-centred: x spans pos - width/2 to pos + width/2 and y spans pos -
            // height to pos.
            int otherX = Engine.sprites[i].posX;
            int otherY = Engine.sprites[i].posY;
            int otherW = Engine.sprites[i].boundsWidth;
            int otherH = Engine.sprites[i].boundsHeight;
            int targetW = otherW;
            int targetY = otherY;
            int targetX = otherX;

            // moveDirection 0 and 1 move along y toward negative and positive values, 2 and 3
            // along x. Each case walks the step from 0 toward the current offset and stops at the
            // first contact, so a later unit in the list can only shorten the offset further.
            switch (moveDirection) {

                case 0: {
                    int step = 0;

                    // Upward: the first step where the boxes overlap while this unit's top is
                    // still at or below the other unit's bottom caps offsetY at step + 1. With
                    // offsetY = -3 and contact at -2, offsetY becomes -1; contact already at step
                    // 0 gives 1.
                    for (; step >= offsetY; step--) {
                        if ((Engine.overlaps(
                                posX - (boundsWidth / 2),
                                (posY - boundsHeight) + step,
                                boundsWidth,
                                boundsHeight,
                                targetX - (targetW / 2),
                                targetY - otherH,
                                targetW,
                                otherH))
                                && ((posY
                                        - boundsHeight)
                                        + step) >= targetY) {
                            blockedMove = false;

                            offsetY = step + 1;

                            break;
                        }

                    }

                    break;
                }

                case 1: {
                    int step = 0;
                    // Downward counterpart of case 0: contact while this unit's bottom is at or
                    // above the other's top sets offsetY to step - 1, so offsetY = 4 with contact
                    // at 3 becomes 2.
                    for (; step <= offsetY; step++) {
                        if ((Engine.overlaps(
                                posX - (boundsWidth / 2),
                                (posY - boundsHeight) + step,
                                boundsWidth,
                                boundsHeight,
                                targetX - (targetW / 2),
                                targetY - otherH,
                                targetW,
                                otherH))
                                && (posY + step) <= (targetY
                                        - otherH)) {
                            blockedMove = false;

                            offsetY = step - 1;

                            break;
                        }

                    }

                    break;
                }

                case 2: {
                    int step = 0;

                    // Leftward: contact while this unit's left edge is at or right of the other's
                    // right edge sets offsetX to step + 1.
                    for (; step >= offsetX; step--) {
                        if ((Engine.overlaps(
                                (posX - (boundsWidth / 2))
                                        + step,
                                posY - boundsHeight,
                                boundsWidth,
                                boundsHeight,
                                targetX - (targetW / 2),
                                targetY - otherH,
                                targetW,
                                otherH))
                                && ((posX
                                        - (boundsWidth / 2))
                                        + step) >= (targetX
                                                + (targetW / 2))) {
                            blockedMove = false;

                            offsetX = step + 1;

                            break;
                        }

                    }

                    break;
                }

                case 3: {
                    int step = 0;

                    // Rightward: contact while this unit's right edge is at or left of the other's
                    // left edge sets offsetX to step - 1.
                    for (; step <= offsetX; step++) {
                        if ((Engine.overlaps(
                                (posX - (boundsWidth / 2))
                                        + step,
                                posY - boundsHeight,
                                boundsWidth,
                                boundsHeight,
                                targetX - (targetW / 2),
                                targetY - otherH,
                                targetW,
                                otherH))
                                && (posX
                                        + (boundsWidth / 2)
                                        + step) <= (targetX
                                                - (targetW / 2))) {
                            blockedMove = false;

                            offsetX = step - 1;

                            break;
                        }

                    }

                    break;
                }
            }

        }

        // The shortened step is applied; offsetX and offsetY keep their values after this.
        posX += offsetX;
        posY += offsetY;
    }

    /**
     * Tests a box against a 240 by 320 view at the camera origin. The left edge uses half of
     * spriteWidth, while width and height come from the arguments, which drawCell passes as the
     * current frame size.
     */
    public final boolean isOnScreen(int width, int height) {
        if (Engine.overlaps(
                posX - (spriteWidth / 2),
                posY - height,
                width,
                height,
                Engine.cameraX,
                Engine.cameraY,
                240,
                320)) {
            return true;
        }

        else {
            return false;
        }
    }

    /**
     * Writes the bottom-centred sprite box into values as x, y, width and height at indices 0 to 3
     * and returns the same array, so the caller must pass at least four slots.
     */
    public final int[] getSpriteBox(int[] values) {
        values[2] = spriteWidth;
        values[3] = spriteHeight;

        values[1] = posY - spriteHeight;
        values[0] = posX - (spriteWidth / 2);

        return values;
    }

    /**
     * Reports whether the player's sprite box lies in a reach box just in front of this enemy: the
     * rows must differ by less than 10, and the reach box is as tall as this sprite. Facings other
     * than 2 and 3 never attack, and nothing is in reach while Engine.autoSave is set.
     */
    private boolean canAttackPlayer() {
        if (Engine.autoSave) {
            return false;
        }

        switch (facing) {
            case 2:
                // Facing 2 looks toward negative x: with posX 200 and a reach of 30 the box spans
                // x 170 to 200.
                if (Math.abs(posY - Engine.player.posY) < 10) {
                    // The ranged variant uses a fixed reach of 100 instead of attackReaches; if
                    // the player is outside it, the break ends the test with false.
                    if (unitType == 15 && variant == 1) {
                        if (Engine.overlaps(
                                Engine.player.posX
                                        - (Engine.player.spriteWidth / 2),
                                Engine.player.posY
                                        - Engine.player.spriteHeight,
                                Engine.player.spriteWidth,
                                Engine.player.spriteHeight,
                                posX - 100,
                                posY - spriteHeight,
                                100,
                                spriteHeight)) {
                            return true;
                        }

                        break;
                    }

                    if (Engine.overlaps(
                            Engine.player.posX
                                    - (Engine.player.spriteWidth / 2),
                            Engine.player.posY
                                    - Engine.player.spriteHeight,
                            Engine.player.spriteWidth,
                            Engine.player.spriteHeight,
                            posX - EnemyTypes.attackReaches[unitType],
                            posY - spriteHeight,
                            EnemyTypes.attackReaches[unitType],
                            spriteHeight)) {
                        return true;
                    }
                }

                break;

            case 3:
                // Facing 3 puts the box from posX toward positive x.
                if (Math.abs(posY - Engine.player.posY) < 10) {
                    if (unitType == 15 && variant == 1) {
                        if (Engine.overlaps(
                                Engine.player.posX
                                        - (Engine.player.spriteWidth
                                                / 2),
                                Engine.player.posY
                                        - Engine.player.spriteHeight,
                                Engine.player.spriteWidth,
                                Engine.player.spriteHeight,
                                posX,
                                posY - spriteHeight,
                                100,
                                spriteHeight)) {
                            return true;
                        }

                        break;
                    }

                    if (Engine.overlaps(
                            Engine.player.posX
                                    - (Engine.player.spriteWidth
                                            / 2),
                            Engine.player.posY
                                    - Engine.player.spriteHeight,
                            Engine.player.spriteWidth,
                            Engine.player.spriteHeight,
                            posX,
                            posY - spriteHeight,
                            EnemyTypes.attackReaches[unitType],
                            spriteHeight)) {
                        return true;
                    }
                }

                break;
        }

        return false;
    }

    /**
     * Chooses the next move once the turnCount delay has run out: attack if the player is in
     * reach, else face the player if in sight, else wander. Status flags 5 and 4 freeze the AI,
     * and turnCount also holds the pause set after each attack cycle.
     */
    private void updateAi() {
        if (hasStatusFlag(5) || hasStatusFlag(4)) {
            return;
        }

        turnCount--;

        if (turnCount > 0) {
            return;
        }

        // While the player is in reach the method returns whether or not an attack starts, so the
        // enemy neither turns nor wanders.
        if (canAttackPlayer()) {
            boolean playerTargetable = isPlayerTargetable();

            if (playerTargetable) {
                attackCounter++;

                boolean canAttack = attackCounter >= GameCanvas.randomRange(
                        attackDelayRange[0],
                        attackDelayRange[1]);

                if (canAttack) {
                    attackCounter = 0;
                }

                if (canAttack) {
                    setAction((byte) 2);
                }
            }

            return;
        }

        // sight is a byte, so sight * sight stays well within int.
        byte sight = EnemyTypes.sightRanges[unitType];

        targetCenterX = Engine.player.posX + (Engine.player.spriteWidth / 2);
        targetTop = Engine.player.posY - (Engine.player.spriteHeight / 2);
        centerX = posX + (spriteWidth / 2);
        centerTop = posY - (spriteHeight / 2);

        // Squared distances avoid a square root. The test is strict, so with sight 50 a gap of dx
        // 30 and dy 40 gives 900 + 1600 = 2500 and is not in sight.
        boolean inSight = ((Math.abs(targetCenterX - centerX) * Math.abs(targetCenterX - centerX))
                + Math.abs(targetTop - centerTop) * Math.abs(targetTop - centerTop)) < (sight * sight);

        if (inSight) {
            if (actionState != 1) {
                setAction((byte) 1);
            }

            int dx = Engine.player.posX - posX;
            int dy = Engine.player.posY - posY;

            // Faces along the larger axis, with ties going to the vertical one: dx 10 and dy -10
            // turns to 0, toward negative y.
            if (Math.abs(dx) > Math.abs(dy)) {
                turn(dx > 0 ? (byte) 3 : (byte) 2);
                return;
            }

            turn(dy > 0 ? (byte) 1 : (byte) 0);
            return;
        }

        if (Engine.autoSave) {
            return;
        }

        // Wander: pick a random direction every 15 ticks
        phaseTick++;

        // phaseTick advances only on calls that reach this point, so the 15-call period stretches
        // while the AI is frozen, waiting on turnCount, or tracking the player.
        phaseTick %= 15;

        if (phaseTick == 0) {
            turn((byte) GameCanvas.randomRange(
                    0,
                    3));

            // Even odds of walking or standing in the new direction.
            if (GameCanvas.randomRange(0, 1) == 0) {
                setAction((byte) 1);
            }

            else {
                setAction((byte) 0);
            }
        }

    }

    /**
     * Returns false while Engine.autoSave is set, while the player has skillEngaged, isSelected or
     * dirty set, or while the player is in action state 3, 5 or 20 to 25; otherwise true. Both the
     * attack start in updateAi and each damage frame in update check it.
     */
    private static boolean isPlayerTargetable() {
        if (Engine.autoSave) {
            return false;
        }

        if (Engine.player.skillEngaged || Engine.player.isSelected) {
            return false;
        }

        if (Engine.player.dirty) {
            return false;
        }

        switch (Engine.player.actionState) {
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

        return true;
    }

    /**
     * Returns the id that update passes to game.open when a special enemy dies at a quest step:
     * unitType 14 gives 66 when quest 67 is in state 2, not complete, and firstChainCounter is 3;
     * unitType 15 gives 71 under the same test on quest 70 with secondChainCounter. Every other
     * case, including every normal enemy, gives -1.
     */
    private int findUnlockId() {
        if (side != 5) {
            return -1;
        }

        switch (unitType) {
            case 14: {
                if (QuestManager.getState(67, true) == 2
                        && !QuestManager.isComplete(67, true) && QuestManager.firstChainCounter == 3) {
                    return 66;
                }

                break;
            }

            case 15: {
                if (QuestManager.getState(70, true) == 2
                        && !QuestManager.isComplete(70, true) && QuestManager.secondChainCounter == 3) {
                    return 71;
                }

                break;
            }
        }

        return -1;
    }

    /**
     * After the base status timers, turns a unit with no health left into state 3, counts the kill
     * and grants experience, then moves the unit in states 2, 3, 4 and 9, and in state 1 when
     * stanceLevel is 0.
     */
    public final void tickStatusTimers() {
        if (!Screen.isActive()) {
            return;
        }

        super.tickStatusTimers();

        if (actionState != 5 && health <= 0 && actionState != 3) {
            setAction((byte) 3);

            countQuestKills();

            // Experience is granted only when the player is fewer than 5 levels above the enemy: a
            // level 20 player gets none from a level 15 enemy but does from a level 16 one, and an
            // enemy above the player always pays.
            if (Engine.player.level - level < 5) {
                Engine.player.addExperience(experience);
            }

        }

        switch (actionState) {

            case 1: {
                // In state 1, movement happens only on ticks where stanceLevel, the walk
                // sub-counter that update cycles between 0 and 1, reads 0.
                if (stanceLevel == 0) {
                    break;
                }

                return;
            }

            case 2: {

                // Sets the lunge attackStepX from the per-frame table while attacking, negated
                // when facing 2; the ranged variant gets 0, and frames past the end of the table
                // keep the last value.
                if (unitType == 15 && variant == 1) {
                    attackStepX = 0;
                }

                else {
                    if (actionFrame < EnemyTypes.attackOffsets[unitType].length) {
                        switch (facing) {
                            case 2: {
                                attackStepX = (byte) -EnemyTypes.attackOffsets[unitType][actionFrame];

                                break;
                            }

                            case 3: {
                                attackStepX = EnemyTypes.attackOffsets[unitType][actionFrame];

                                break;
                            }
                        }

                    }

                }

                break;
            }

            // States 3, 4 and 9 call updatePushOffset before the movement below.
            case 3:
            case 4:
            case 9: {
                updatePushOffset();

                break;
            }

            case 5: {
                return;
            }

            // State 0 and every other state without a case here skip movement.
            default:

                return;
        }


        // Same movement pass as updatePhysics: map clamp, the collision passes, the same-side stop
        // scan, then the position update, all skipped while Engine.autoSave is set.
        if (!Engine.autoSave) {
            clampToMap(true);
            resolveCollisions();
            resolveTerrainCollisions();

            for (int i = 0; i < Engine.unitCount; i++) {
                if (Engine.sprites[i].side != side) {
                    continue;
                }

                // Skip units sharing this unit's id

                if (Engine.sprites[i].unitId == unitId) {
                    continue;
                }

                // Units in these action states do not block movement

                switch (Engine.sprites[i].actionState) {

                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                        continue;
                }

                int otherX = Engine.sprites[i].posX;
                int otherY = Engine.sprites[i].posY;
                int otherW = Engine.sprites[i].boundsWidth;
                int otherH = Engine.sprites[i].boundsHeight;
                int targetW = otherW;
                int targetY = otherY;
                int targetX = otherX;

                // Each direction walks the step toward the offset and caps it one step short of
                // the first same-side contact, as in updatePhysics.
                switch (moveDirection) {

                    case 0: {
                        int step = 0;

                        for (; step >= offsetY; step--) {
                            if ((Engine.overlaps(
                                    posX - (boundsWidth / 2),
                                    (posY - boundsHeight) + step,
                                    boundsWidth,
                                    boundsHeight,
                                    targetX - (targetW / 2),
                                    targetY - otherH,
                                    targetW,
                                    otherH))
                                    && ((posY
                                            - boundsHeight)
                                            + step) >= targetY) {
                                blockedMove = false;

                                offsetY = step + 1;

                                break;
                            }

                        }

                        break;
                    }

                    case 1: {
                        int step = 0;

                        for (; step <= offsetY; step++) {
                            if ((Engine.overlaps(
                                    posX - (boundsWidth / 2),
                                    (posY - boundsHeight) + step,
                                    boundsWidth,
                                    boundsHeight,
                                    targetX - (targetW / 2),
                                    targetY - otherH,
                                    targetW,
                                    otherH))
                                    && (posY + step) <= (targetY
                                            - otherH)) {
                                blockedMove = false;

                                offsetY = step - 1;

                                break;
                            }

                        }

                        break;
                    }

                    case 2: {
                        int step = 0;

                        for (; step >= offsetX; step--) {
                            if ((Engine.overlaps(
                                    (posX - (boundsWidth / 2))
                                            + step,
                                    posY - boundsHeight,
                                    boundsWidth,
                                    boundsHeight,
                                    targetX - (targetW / 2),
                                    targetY - otherH,
                                    targetW,
                                    otherH))
                                    && ((posX
                                            - (boundsWidth / 2))
                                            + step) >= (targetX
                                                    + (targetW / 2))) {
                                blockedMove = false;

                                offsetX = step + 1;

                                break;
                            }

                        }

                        break;
                    }

                    case 3: {
                        int step = 0;

                        for (; step <= offsetX; step++) {
                            if ((Engine.overlaps(
                                    (posX - (boundsWidth / 2))
                                            + step,
                                    posY - boundsHeight,
                                    boundsWidth,
                                    boundsHeight,
                                    targetX - (targetW / 2),
                                    targetY - otherH,
                                    targetW,
                                    otherH))
                                    && (posX + (boundsWidth / 2)
                                            + step) <= (targetX
                                                    - (targetW / 2))) {
                                blockedMove = false;

                                offsetX = step - 1;

                                break;
                            }

                        }

                        break;
                    }
                }

            }

            posX += offsetX;
            posY += offsetY;
        }

    }

    /**
     * Advances the animation counters for each state. Most frames change every second tick, using
     * a field such as speedLevel, stanceLevel or recoilTimer as a sub-counter.
     */
    public final void update() {
        if (!Screen.isActive()) {
            return;
        }

        switch (actionState) {

            case 0: {
                // speedLevel cycles 0, 1, 0, so idleAnimFrame advances every second tick and wraps
                // at idleFrameCount.
                speedLevel++;

                if (speedLevel > 1) {
                    speedLevel = 0;

                    idleAnimFrame++;
                }

                idleAnimFrame %= EnemyTypes.idleFrameCount[unitType];

                // The AI runs only from states 0 and 1.
                updateAi();

                return;
            }

            case 1: {
                stanceLevel++;

                if (stanceLevel > 1) {
                    stanceLevel = 0;

                    walkAnimFrame++;
                }

                walkAnimFrame %= EnemyTypes.walkFrameCount[unitType];

                // A forced push set by setWalkSteps. The enemy moves by its base speed for that many
                // ticks with no collision checks, then goes idle.
                if (walkSteps > 0) {
                    // baseOffsetX and baseOffsetY are the per-tick step set by setDirection, so a
                    // push of 5 steps at speed 2 moves the unit 10 pixels.
                    posX += baseOffsetX;
                    posY += baseOffsetY;

                    walkSteps--;

                    if (walkSteps <= 0) {
                        setAction((byte) 0);

                        // During Engine.autoSave, the last side-2 unit to finish its push calls
                        // game.onResume; any side-2 unit with steps left keeps it waiting.
                        if (Engine.autoSave) {
                            boolean allClear = true;

                            for (int t = 0; t < Engine.unitCount; t++) {
                                if (Engine.sprites[t].side == 2
                                        && Engine.sprites[t].walkSteps > 0) {
                                    allClear = false;
                                }

                            }

                            if (allClear) {
                                game.onResume();
                            }

                        }

                    }

                    // No AI runs during a push.
                    return;
                }

                updateAi();

                return;
            }

            case 2: {

                // Only attackTypes value 1 deals damage from these loops; other types only animate
                // here.
                if (EnemyTypes.attackTypes[unitType] == 1) {
                    if (unitType == 15 && variant == 1) {
                        // Damage lands only on the listed attack frames and only on their first
                        // sub-tick. It is skipped when the player absorbs it through
                        // rollMiss or has status flag 3.
                        for (int index = 0; index < attackFrames.length; index++) {
                            if (actionFrameTick == 0
                                    && actionFrame == attackFrames[index]) {
                                // canAttackPlayer is checked again on the hit frame, so a player
                                // who has left the reach box or the row since the attack began
                                // takes no damage.
                                if (canAttackPlayer() && isPlayerTargetable()
                                        && !Engine.player.rollMiss(
                                                Formulas.getNetDamage(this, Engine.player))
                                        && !Engine.player.hasStatusFlag(3)) {
                                    rollCritical(Engine.player);

                                    Engine.player.takeHit(this, true, false);
                                }

                                break;
                            }

                        }

                    }

                    else {
                        for (int index = 0; index < EnemyTypes.hitFrames[unitType].length; index++) {
                            if (actionFrameTick == 0
                                    && actionFrame == EnemyTypes.hitFrames[unitType][index]) {
                                if (canAttackPlayer() && isPlayerTargetable()
                                        && !Engine.player.rollMiss(
                                                Formulas.getNetDamage(this, Engine.player))
                                        && !Engine.player.hasStatusFlag(3)) {
                                    rollCritical(Engine.player);

                                    Engine.player.takeHit(this, true, false);
                                }

                                break;
                            }

                        }

                    }

                }

                actionFrameTick++;

                // This is always true, so actionFrame moves forward every tick.
                if (actionFrameTick > 0) {
                    actionFrameTick = 0;
                    actionFrame++;
                }

                if (unitType == 15 && variant == 1) {
                    // The ranged variant has 9 frames, matching the fixed cell 204+actionFrame used
                    // in draw.
                    actionFrame %= 9;
                } else {
                    actionFrame %= EnemyTypes.attackFrameCount[unitType];
                }

                // Because actionFrame is advanced before this test, it reads 0 only after
                // wrapping, so this fires once per full cycle: the AI pauses for 10 to 20
                // turnCount ticks, the variant is rerolled, and the unit returns to idle.
                if (actionFrame == 0 && actionFrameTick == 0) {
                    turnCount = GameCanvas.randomRange(10, 20);

                    variant = (byte) GameCanvas.randomRange(0, 1);

                    if (actionState != 0) {
                        setAction((byte) 0);

                        return;
                    }

                }

                break;
            }

            case 3: {
                // recoilTimer is the sub-counter, so accuracyLevel moves every second tick.
                recoilTimer++;

                if (recoilTimer > 1) {
                    accuracyLevel++;

                    recoilTimer = 0;
                }

                // Frame count for state 3: castFrameCount, plus 4 held frames unless unitType is
                // 15, plus 4 extra frames when hasExtraFrames is set. With castFrameCount 5 and
                // extra frames, a non-15 type runs 13 frames, 0 to 12.
                accuracyLevel %= EnemyTypes.castFrameCount[unitType]
                        + (unitType == 15 ? 0 : 4)
                        + (EnemyTypes.hasExtraFrames[unitType] ? 4 : 0);

                // The first tick of frame 1 checks for a quest unlock. If one applies, unitType 15
                // switches to state 6, the id is passed to game.open, the screen and music are
                // refreshed, and the method returns without dropping loot.
                if (accuracyLevel == 1 && recoilTimer == 0) {
                    if (findUnlockId() >= 0) {
                        if (unitType == 15) {
                            setAction((byte) 6);
                        }

                        game.open(
                                findUnlockId(),
                                true);

                        GameScreen.forceRefresh = true;
                        GameScreen.updateMusic();

                        return;
                    }

                    // Without an unlock, frame 1 does nothing more.
                    break;
                }

                // Wrapping back to frame 0 ends the sequence: state 5, then loot.
                if (accuracyLevel == 0 && recoilTimer == 0) {
                    setAction((byte) 5);

                    dropLoot();

                    // During Engine.openingBattle, dropLoot gives nothing. Without quick slots
                    // each death opens id 75; with them, the second counted kill sets
                    // openingKillsDone and opens 76, and later kills are no longer counted.
                    if (Engine.openingBattle) {
                        if (!Engine.quickSlotsEnabled) {
                            game.open(75, true);

                            return;
                        }

                        if (!Engine.openingKillsDone) {
                            Engine.openingKills++;

                            if (Engine.openingKills >= 2) {
                                Engine.openingKillsDone = true;

                                game.open(76, true);

                                return;
                            }

                        }

                    }

                }

                break;
            }

            case 4: {
                // focusLevel advances every tick; with dyingFrameCount 3 the unit returns to idle
                // on the tick focusLevel reaches 3, clearing status flag 4, one of the flags that
                // freeze updateAi.
                focusLevel++;

                if (focusLevel > EnemyTypes.dyingFrameCount[unitType] - 1) {
                    if (hasStatusFlag(4)) {
                        clearStatusFlag(4);
                    }

                    setAction((byte) 0);

                    return;
                }

                break;
            }

            case 6: {
                // ammoCount goes up every second tick, and once it exceeds 3 the unit returns to
                // idle.
                reloadTimer++;

                if (reloadTimer > 1) {
                    reloadTimer = 0;

                    ammoCount++;
                }

                if (ammoCount > 3) {
                    setAction((byte) 0);

                    return;
                }

                break;
            }

            case 9: {
                // Same pattern as state 4, but timed by castFrameCount.
                stanceLevel++;

                if (stanceLevel > EnemyTypes.castFrameCount[unitType] - 1) {
                    if (hasStatusFlag(4)) {
                        clearStatusFlag(4);
                    }

                    setAction((byte) 0);

                    return;
                }

                break;
            }

            case 10: {
                // chargeTimer advances every third tick and loops over healFrameCount; nothing
                // here ends state 10.
                cooldown++;

                if (cooldown > 2) {
                    cooldown = 0;

                    chargeTimer++;
                }

                chargeTimer %= EnemyTypes.healFrameCount[unitType];

                return;
            }

            case 11:
                // Shrink the snapshot over 8 ticks, then finish dying
                moraleLevel++;

                // Scale factor (8 - moraleLevel) / 8: with frameWidth 40, tick 1 draws 35 wide,
                // tick 4 draws 20 and tick 8 draws 0.
                deathSnapshot.setScale(frameWidth * (8 - moraleLevel) / 8,
                        frameHeight * (8 - moraleLevel) / 8);

                // Once fully shrunk, the unit does what tickStatusTimers and state 3 do for an
                // ordinary death: quest kills, state 5, loot, and experience under the same
                // 5-level rule.
                if (moraleLevel >= 8) {
                    countQuestKills();

                    setAction((byte) 5);

                    dropLoot();

                    if (Engine.player.level - level < 5) {
                        Engine.player.addExperience(experience);
                    }

                }

                break;
        }

    }

    /**
     * Sets the push length used by state 1 in update.
     */
    public final void setWalkSteps(int timer) {
        walkSteps = timer;
    }

    /**
     * Picks the cell for the current state and frame counter and paints it with drawCell; state 11
     * draws the shrinking snapshot instead. drawAttackEffects runs afterwards in every state, even
     * in those that draw no body.
     */
    public final void draw() {
        if (!Screen.isActive()) {
            return;
        }

        // currentCell stays -1 in states with no case, such as 5.
        currentCell = -1;

        switch (actionState) {

            case 0: {
                // While status flag 5 freezes the unit it shows the first idle cell.
                currentCell = EnemyTypes.stillFrameBase[unitType] + (hasStatusFlag(5) ? (byte) 0 : idleAnimFrame);

                drawCell(currentCell);

                break;
            }

            case 1: {
                currentCell = EnemyTypes.walkFrameBase[unitType] + walkAnimFrame;

                drawCell(currentCell);

                break;
            }

            case 2: {
                if (unitType == 15 && variant == 1) {
                    currentCell = 204 + actionFrame;
                }

                else {
                    currentCell = EnemyTypes.attackFrameBase[unitType] + actionFrame;
                }

                drawCell(currentCell);

                break;
            }

            case 3: {
                // For a non-15 type with castFrameCount 5: frames 0 to 4 draw cast cells base+0 to
                // base+4, frames 5 to 8 hold base+4, and frames 9 onward draw 753, 754 and so on.
                // Type 15 keeps counting past its cast cells from the same base.
                if (accuracyLevel < EnemyTypes.castFrameCount[unitType]) {
                    currentCell = EnemyTypes.castFrameBase[unitType] + accuracyLevel;
                }

                else if (unitType == 15) {
                    currentCell = EnemyTypes.castFrameBase[unitType] + accuracyLevel;
                }

                else if (accuracyLevel - EnemyTypes.castFrameCount[unitType] < 4) {
                    currentCell = EnemyTypes.castFrameBase[unitType]
                            + (EnemyTypes.castFrameCount[unitType] - 1);
                }

                else {
                    currentCell = 753
                            + (accuracyLevel - EnemyTypes.castFrameCount[unitType] - 4);
                }

                drawCell(currentCell);

                break;
            }

            case 4: {
                currentCell = EnemyTypes.dyingFrameBase[unitType] + focusLevel;

                drawCell(currentCell);

                break;
            }

            case 6: {
                if (unitType == 15) {
                    // Type 15 counts its cells down from 193; other types count up from 753.
                    currentCell = 193 - ammoCount;
                }

                else {
                    currentCell = 753 + ammoCount;
                }

                drawCell(currentCell);

                break;
            }

            case 9: {
                currentCell = EnemyTypes.castFrameBase[unitType] + stanceLevel;

                drawCell(currentCell);

                break;
            }

            case 10: {
                currentCell = EnemyTypes.healFrameBase[unitType] + chargeTimer;

                drawCell(currentCell);

                break;
            }

            case 11: {
                // The snapshot is placed at the screen coordinates of posX and posY and is not
                // culled by isOnScreen.
                deathSnapshot.draw(
                        GameCanvas.graphics,
                        Screen.toScreenX(posX),
                        Screen.toScreenY(posY));

                break;
            }
        }

        drawAttackEffects();
    }

    /**
     * Static, so it reads the shared static currentCell, which each caller sets to the layer's
     * cell id just before the call; true only for cells 6 and 7 of group 22.
     */
    private static boolean isSpecialTile(int index) {
        if (resourceLoader.current.heights[index] == 22) {
            switch (currentCell) {
                case 6:
                case 7:
                    return true;
            }
        }

        return false;
    }

    /**
     * Draws the given frame at the unit's position and skips it when off-screen. Mirrored frames are anchored from the opposite edge.
     */
    private void drawCell(int frameIndex) {
        resourceLoader.getGroup(frameIndex);

        // An off-screen frame returns before the clip reset at the end.
        if (!isOnScreen(
                resourceLoader.current.frameWidth,
                resourceLoader.current.frameHeight)) {
            return;
        }

        currentCell = 0;

        for (int idx = resourceLoader.current.frameCount - 1; idx >= 0; idx--) {
            currentCell = resourceLoader.current.xOffsets[idx] & 0xFFF;

            updatePalette();

            Group.groups[resourceLoader.current.heights[idx]].getImage(currentCell, paletteIndex);

            // Mirrored frames put the left edge at posX - (frameWidth - anchorX) instead of posX -
            // anchorX: with width 40 and anchorX 15 the left edge is posX - 25 rather than posX -
            // 15, keeping the anchor at posX after the flip.
            if (facing == 2) {
                if (isSpecialTile(idx)) {
                    Image image = Group.groups[
                            resourceLoader.current.heights[idx]].lastImage;
                    int dx = resourceLoader.current.yOffsets[idx];
                    int dy = resourceLoader.current.widths[idx];
                    int screenX = Screen.toScreenX(
                            posX - (resourceLoader.getFrameWidth()
                                    - resourceLoader.getAnchorX()));

                    int screenY = Screen.toScreenY(posY - resourceLoader
                            .getAnchorY());

                    int frameW = resourceLoader.current.frameWidth;
                    int frameH = resourceLoader.current.frameHeight;

                    ImageTransform.drawFrame(
                            image,
                            dx,
                            dy,
                            screenX,
                            screenY,
                            frameW,
                            resourceLoader.current.xOffsets[idx] >> 12 & 7);
                }

                else {
                    ImageTransform.drawFrame(
                            Group.groups[resourceLoader.current.heights[idx]].lastImage,
                            resourceLoader.current.yOffsets[idx],
                            resourceLoader.current.widths[idx],
                            Screen.toScreenX(
                                    posX - (resourceLoader.getFrameWidth()
                                            - resourceLoader.getAnchorX())),
                            Screen.toScreenY(
                                    posY - resourceLoader
                                            .getAnchorY()),
                            resourceLoader.current.frameWidth,
                            resourceLoader.current.frameHeight,
                            resourceLoader.current.xOffsets[idx] >> 12 & 7,
                            2);
                }

            }

            else {
                ImageTransform.drawFrame(
                        Group.groups[resourceLoader.current.heights[idx]].lastImage,
                        resourceLoader.current.yOffsets[idx],
                        resourceLoader.current.widths[idx],
                        Screen.toScreenX(
                                posX - resourceLoader
                                        .getAnchorX()),
                        Screen.toScreenY(
                                posY - resourceLoader
                                        .getAnchorY()),
                        resourceLoader.current.frameWidth,
                        resourceLoader.current.frameHeight,
                        resourceLoader.current.xOffsets[idx] >> 12 & 7,
                        0);
            }

        }

        // Resets the clip to the whole SC_W by SC_H screen, so whatever clip is in effect after
        // the layers does not limit later drawing.
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
    }

    /**
     * Picks the first item id from this enemy's table that an active quest still asks for and
     * whose drops on the map are still below the goal amount. It returns -1 when there is none or
     * no quest is active.
     */
    private byte findDropItem() {
        if (QuestManager.entryCount <= 0) {
            return -1;
        }

        // Side 5 searches specialDropItems and side 2 dropItems with the same search; any other
        // side gives -1.
        switch (side) {

            case 5: {
                if (EnemyTypes.specialDropItems[unitType].length > 0) {
                    for (int i = 0; i < EnemyTypes.specialDropItems[unitType].length; i++) {
                        // Each quest slot is tried in order, with slot > 0 passed as the flag that
                        // separates slot 0 from the rest.
                        for (int slot = 0; slot < QuestManager.slotIds.length; slot++) {
                            if (QuestManager.needsItem(
                                    EnemyTypes.specialDropItems[unitType][i],
                                    QuestManager.slotIds[slot],
                                    slot > 0,
                                    false)) {
                                dropsOnMap = 0;

                                // Counts the copies of this item already lying on the map, so
                                // drops stop once enough exist: with a goal of 3, two on the map
                                // still return the item, but three move on to the next slot or
                                // item.
                                for (int drop = 0; drop < Engine.dropCount; drop++) {
                                    if (Engine.drops[drop].itemId == EnemyTypes.specialDropItems[unitType][i]) {
                                        dropsOnMap++;
                                    }

                                }

                                if (dropsOnMap < QuestManager.goalAmount((byte) 2,
                                        EnemyTypes.specialDropItems[unitType][i],
                                        QuestManager.slotIds[slot],
                                        slot > 0)) {
                                    return EnemyTypes.specialDropItems[unitType][i];
                                }

                            }

                        }

                    }

                }

                break;
            }

            case 2: {
                if (EnemyTypes.dropItems[unitType].length > 0) {
                    for (int i = 0; i < EnemyTypes.dropItems[unitType].length; i++) {
                        for (int slot = 0; slot < QuestManager.slotIds.length; slot++) {
                            if (QuestManager.needsItem(
                                    EnemyTypes.dropItems[unitType][i],
                                    QuestManager.slotIds[slot],
                                    slot > 0,
                                    false)) {
                                dropsOnMap = 0;

                                for (int drop = 0; drop < Engine.dropCount; drop++) {
                                    if (Engine.drops[drop].itemId == EnemyTypes.dropItems[unitType][i]) {
                                        dropsOnMap++;
                                    }

                                }

                                if (dropsOnMap < QuestManager.goalAmount((byte) 2,
                                        EnemyTypes.dropItems[unitType][i],
                                        QuestManager.slotIds[slot],
                                        slot > 0)) {
                                    return EnemyTypes.dropItems[unitType][i];
                                }

                            }

                        }

                    }

                }

                break;
            }
        }

        return -1;
    }

    /**
     * Counts this kill for every active quest with a kill goal on this enemy, logging event 4
     * each time.
     */
    private void countQuestKills() {
        if (QuestManager.entryCount <= 0) {
            return;
        }

        for (int i = 0; i < QuestManager.slotIds.length; i++) {
            if (QuestManager.countsKill(
                    unitType,
                    QuestManager.slotIds[i],
                    i > 0,
                    false)) {
                QuestManager.countKill(
                        unitType,
                        QuestManager.slotIds[i],
                        i > 0);

                // The message is cleared, filled with event 4 for this unitType and a count of 1,
                // then flushed, in that order, once per matching slot.
                Engine.clearMessage();

                Engine.appendEventMessage((byte) 4, unitType, 1);

                Engine.flushMessage();
            }

        }

    }

    /**
     * Decides what a dead enemy leaves and adds it at its position with Engine.addDrop. Nothing
     * drops during Engine.openingBattle.
     */
    private void dropLoot() {
        if (Engine.openingBattle) {
            return;
        }

        boolean dropGold = false;
        boolean dropItem = false;

        // On a roll of 0 to 99, a normal enemy drops nothing below 25, gold from 25 to 49 and an
        // item from 50 up; a special enemy always tries for both.
        int roll = GameCanvas.randomRange(0, 99);

        switch (side) {

            case 5: {
                dropGold = true;
                dropItem = true;

                break;
            }

            case 2: {
                if (roll < 25) {
                    break;
                }

                if (roll >= 50) {
                    dropItem = true;

                    break;
                }

                dropGold = true;

                break;
            }
        }

        if (!dropGold && !dropItem) {
            return;
        }

        // Fall back to gold when no item can be dropped
        if (dropItem && findDropItem() < 0) {
            dropGold = true;
        }

        // findDropItem is evaluated again for the id; nothing changes the drops in between, so it
        // gives the same answer, and -1 with gold set means a gold-only drop. The kind argument is
        // 2 for normal enemies and 1 for special ones, and the gold amount is the maxHealth rolled
        // in the constructor.
        Engine.addDrop(
                posX,
                posY,
                side == 2 ? (byte) 2 : (byte) 1,
                dropGold ? maxHealth : -1,
                dropItem ? findDropItem() : (byte) -1);
    }

    /**
     * Sets baseOffsetX and baseOffsetY, the per-tick step used by pushes in update, to
     * moveSpeeds[unitType] along the direction: 0 is negative y, 1 positive y, 2 negative x and 3
     * positive x. Any other value leaves them unchanged.
     */
    private void setDirection(byte direction) {
        switch (direction) {
            case 0:
                baseOffsetX = 0;
                baseOffsetY = (byte) -EnemyTypes.moveSpeeds[unitType];

                break;
            case 1:
                baseOffsetX = 0;
                baseOffsetY = EnemyTypes.moveSpeeds[unitType];

                break;
            case 2:
                baseOffsetX = (byte) -EnemyTypes.moveSpeeds[unitType];
                baseOffsetY = 0;

                break;
            case 3:
                baseOffsetX = EnemyTypes.moveSpeeds[unitType];
                baseOffsetY = 0;
        }

    }

    /**
     * moveDirection always follows the argument, but facing changes only for 2 and 3, so a unit
     * moving along y keeps its last left or right look, which decides mirroring in draw.
     */
    public final void turn(byte facing) {
        switch (facing) {
            case 2:
            case 3:
                this.facing = facing;
                break;
        }

        moveDirection = facing;

        setDirection(facing);
    }
}
