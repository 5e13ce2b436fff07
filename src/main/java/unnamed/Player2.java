package unnamed;

import game.Engine;
import game.GameScreen;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Player-controlled battle unit: saves and loads its stats, moves on the map, runs the combo
 * attack and item-gathering actions, and draws its own sprite and the arena overlays.
 */
public class Player2 extends BattleUnit {
    public static int actionCooldown;
    private byte moveDirA;
    private byte moveDirB;
    public static final int[] ATTACK_FRAMES = new int[]{0, 4, 8, 12, 17, 20, 23};
    private static int[] PICKUP_FRAMES = new int[]{1, 5, 9, 14, 17, 20};
    private static byte stepSpeed;
    private boolean blockedAhead = false;
    private boolean blockedBehind = false;
    private boolean blockedLeft2 = false;
    private boolean blockedRight2 = false;
    private int[] hitBoxTemp = new int[4];
    private boolean comboActive;
    private static int comboCount;
    private int[] bounds = new int[4];
    private int comboTimer;
    private boolean showComboPop;
    private int popupWidth;
    private int popupHeight;
    private boolean itemUsed;
    private byte itemType;
    private int
            idleFrame, pendingStepA, pendingStepB, pendingStepC,
            toggle21, toggle22, toggle23, fadeStep, toggle24,
            lastSoundId;
    private static boolean collisionFound;
    private Image titleImage;
    private Image subtitleImage;
    private static final byte STATE_ATTACKING = 2;
    private static byte nextState;
    private static int knockTimer;
    private int blinkCount;
    private int blinkTick2;
    int overlayAlpha;
    private byte overlayType;
    public static boolean autoUseItem;
    private int attackTick;
    private static int[] tileScratch;

    static {
        Font.getFont(0, 0, 8);
        tileScratch = new int[2];
    }

    public Player2(Engine game, int x, int y, byte facing) {
        super(game);
        onUpdate();
        spriteWidth = 24;
        spriteHeight = 44;
        boundsHeight = 10;
        boundsWidth = 15;
        setPosition(x, y);
        this.facing = 2;
        setFacing((byte) 2);
        side = 1;
        commandType = 3;
        reset();
    }

    public final void releaseResources() {
        super.releaseResources();
        hitBoxTemp = null;
        bounds = null;
        subtitleImage = null;
        titleImage = null;
    }

    public void onUpdate() {
        level = 1;
        health = 30;
        maxHealth = 20;
        gold = 0;
        experience = 0;
    }

    /**
     * Writes the persistent stats to fixed offsets in saveData. onLoad must read the same offsets.
     */
    public final void onDeath() {
        GameCanvas.writePacked(gold, 36932, Engine.saveData);
        GameCanvas.writePacked(experience, 37124, Engine.saveData);
        GameCanvas.writePacked(level, 37313, Engine.saveData);
        GameCanvas.writePacked(health, 37364, Engine.saveData);
        GameCanvas.writePacked(maxHealth, 37556, Engine.saveData);
    }

    public final void onLoad() {
        onFacingChanged((byte) 2);
        gold = GameCanvas.readPacked(36932, Engine.saveData);
        experience = GameCanvas.readPacked(37124, Engine.saveData);
        // Level is narrowed to byte, which holds the level cap of 70.
        level = (byte) GameCanvas.readPacked(37313, Engine.saveData);
        health = GameCanvas.readPacked(37364, Engine.saveData);
        maxHealth = GameCanvas.readPacked(37556, Engine.saveData);
    }

    /**
     * Fills stats[0..3] with an x, y, w, h attack box 60 wide and 15 tall, level with mid-sprite.
     * Facing 2 puts it on the left of the sprite and facing 3 on the right. Any other facing
     * leaves stats unchanged.
     */
    private void applyHitBox(byte b) {
        switch (b) {
            case 2:
                stats[3] = 15;
                stats[2] = 60;
                // Example: posX 100 and spriteWidth 24 give x = 100 + 12 - 60 = 52, so the box
                // spans 52..112.
                stats[0] = posX + spriteWidth / 2 - stats[2];
                stats[1] = posY - spriteHeight / 2 - stats[3] / 2;
                break;
            case 3:
                stats[3] = 15;
                stats[2] = 60;
                stats[0] = posX - spriteWidth / 2;
                stats[1] = posY - spriteHeight / 2 - stats[3] / 2;
                break;
        }
    }

    public void setFacing(byte facing) {
        switch (facing) {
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
        stepSpeed = speedLevelTable[armorLevel];
        switch (this.facing) {
            case 2:
                stepX = (byte) (-stepSpeed);
                break;
            case 3:
                stepX = stepSpeed;
                break;
        }
    }

    public void onFacingChanged(byte direction) {
        moveDir = direction;
        switch (direction) {
            case 2:
            case 3:
                facing = direction;
                GameScreen.setVar(8, facing);
                break;
        }
        setFacing(direction);
        targetIndex = -1;
    }

    /**
     * While attacking, the facing only changes through the loop below. That loop matches only
     * where an index equals its own ATTACK_FRAMES entry, which is index 0 only.
     */
    public final void onAttackReceived(byte b) {
        targetIndex = b;
        if (state == STATE_ATTACKING) {
            if (targetIndex != -1) {
                for (int i = 0; i < ATTACK_FRAMES.length; i++) {
                    if (i == ATTACK_FRAMES[i]) {
                        onFacingChanged(targetIndex);
                    }
                }
            }
        } else {
            onFacingChanged(b);
        }
    }

    public static boolean isPassiveType(BattleUnit au1) {
        switch (au1.state) {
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
     * One movement step: resolve unit and terrain collisions, then apply velocity and publish the
     * new position to script variables 9 and 10. It does nothing while the intro is skipped or the
     * engine is frozen.
     */
    private void tickMovement() {
        if (GameScreen.skipIntro || Engine.frozen) return;
        PLAYING = false;
        setVisible(false);
        resolveCollisions();
        resolveTerrainCollisions();
        moveDirB = 0;
        moveDirA = 0;
        posX += velocityX;
        posY += velocityY;
        GameScreen.setVar(9, posX);
        GameScreen.setVar(10, posY);
        // Scripted walks count down remainingSteps. At zero the unit goes idle and any paused
        // script resumes.
        if (remainingSteps > 0) {
            remainingSteps--;
            if (remainingSteps == 0) {
                setAction((byte) 0);
                if (Engine.scripted) {
                    game.resumeScript();
                }
            }
        }
        // knockTimer is static and decrements every step, even for a negative value, so the expiry
        // event fires only once, on the tick it reaches 0.
        if (knockTimer >= 0) {
            knockTimer--;
            if (knockTimer == 0) {
                Engine.onTimerExpired();
            }
        }
    }

    /**
     * Picks the spot index with canAct and faces the unit toward that spot's x coordinate. It arms
     * knockTimer so that Engine.onTimerExpired fires after a delay.
     */
    public final void onCharge() {
        deathFade = canAct(false);
        if (posX - Screen.spots[((GameScreen.getVar(1) << 1) + canAct(false))][0] > 0) {
            nextState = 3;
        } else {
            nextState = 2;
        }
        // The delay falls as the distance grows. Example: 11 px from the spot gives (35-11)/6 = 4
        // ticks.
        knockTimer = (35 - Math.abs(posX - Screen.spots[((GameScreen.getVar(1) << 1) + canAct(false))][0])) / 6;
        onFacingChanged(nextState);
    }

    public final void onMoveComplete(byte b) {
        switch (state) {
            case 21:
            case 22:
            case 23:
            case 24:
                return;
        }
        onAttackReceived(b);
        if (state == 0 || state == 1 || state == 25) {
            if (state == 0) {
                setAction((byte) 1);
            }
            tickMovement();
        }
    }

    // Searches outward on both sides, across the move direction, for the nearest free offset (capped at 6).
    private int findSafeOffset() {
        blockedLeft2 = false;
        blockedRight2 = false;
        blockedBehind = false;
        blockedAhead = false;
        for (int i = 0; i < hitBoxTemp.length; i++) {
            hitBoxTemp[i] = 0;
        }
        if (state != STATE_ATTACKING) {
            // Each offset is tested on both sides, the negative side first. On a tie the negative
            // side therefore wins.
            for (int i = 2; i <= 48; i += 2) {
                blockedAhead = false;
                blockedBehind = false;
                switch (moveDir) {
                    case 0:
                    case 1:
                        if (!blockedLeft2) {
                            // The map edge blocks the negative side permanently.
                            if (posX - boundsWidth / 2 - i <= 0) {
                                blockedLeft2 = true;
                                blockedAhead = true;
                            }
                            if (!blockedAhead) {
                                for (int i1 = 0; i1 < game.mapData.objects.length; i1++) {
                                    if (isObstacle(i1)) {
                                        game.mapData.getObjectBounds(hitBoxTemp, i1);
                                        if (Engine.intersects(posX - boundsWidth / 2 - i, posY - boundsHeight, boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedLeft2 = true;
                                            blockedAhead = true;
                                            break;
                                        } else if (Engine.intersects(posX - boundsWidth / 2 - i, posY - boundsHeight + (moveDir == 0 ? -1 : 1), boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedAhead = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!blockedAhead) {
                                // The shifted box must be clear of tiles on its leading row and on
                                // the row one pixel beyond it. A blocked leading row closes the
                                // side, while a blocked row beyond only skips this offset.
                                if (!isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight : posY)), pixelToTile(posX - boundsWidth / 2 - i)) && !isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight : posY)), pixelToTile(posX + boundsWidth / 2 - i))) {
                                    if (!isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX - boundsWidth / 2 - i)) && !isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX + boundsWidth / 2 - i))) {
                                        if (i > 6) {
                                            return -6;
                                        }
                                        return -i;
                                    } else {
                                        blockedAhead = true;
                                    }
                                } else {
                                    blockedLeft2 = true;
                                }
                            }
                        }
                        if (!blockedRight2) {
                            if (posX + boundsWidth / 2 + i >= game.mapData.width) {
                                blockedRight2 = true;
                                blockedBehind = true;
                            }
                            if (!blockedBehind) {
                                for (int i1 = 0; i1 < game.mapData.objects.length; i1++) {
                                    if (isObstacle(i1)) {
                                        game.mapData.getObjectBounds(hitBoxTemp, i1);
                                        if (Engine.intersects(posX - boundsWidth / 2 + i, posY - boundsHeight, boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedRight2 = true;
                                            blockedBehind = true;
                                            break;
                                        } else if (Engine.intersects(posX - boundsWidth / 2 + i, (moveDir == 0 ? posY - boundsHeight - 1 : posY - boundsHeight + 1), boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedBehind = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!blockedBehind) {
                                if (!isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight : posY)), pixelToTile(posX - boundsWidth / 2 + i)) && !isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight : posY)), pixelToTile(posX + boundsWidth / 2 + i))) {
                                    if (!isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX - boundsWidth / 2 + i)) && !isTileBlocked(tileRow((moveDir == 0 ? posY - boundsHeight - 1 : posY + 1)), pixelToTile(posX + boundsWidth / 2 + i))) {
                                        if (i > 6) {
                                            return 6;
                                        }
                                        return i;
                                    } else {
                                        blockedBehind = true;
                                        break;
                                    }
                                } else {
                                    blockedRight2 = true;
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (!blockedLeft2) {
                            // For vertical slides the top limit is spriteHeight, so the sprite
                            // never slides above the top of the map.
                            if (posY - i <= spriteHeight) {
                                blockedLeft2 = true;
                                blockedAhead = true;
                            }
                            if (!blockedAhead) {
                                for (int i1 = 0; i1 < game.mapData.objects.length; i1++) {
                                    if (isObstacle(i1)) {
                                        game.mapData.getObjectBounds(hitBoxTemp, i1);
                                        if (Engine.intersects(posX - boundsWidth / 2, posY - boundsHeight - i, boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedLeft2 = true;
                                            blockedAhead = true;
                                            break;
                                        } else if (Engine.intersects(posX - boundsWidth / 2 + (moveDir == 2 ? -1 : 1), posY - boundsHeight - i, boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedAhead = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!blockedAhead) {
                                if (!isTileBlocked(tileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2))
                                        && !isTileBlocked(tileRow(posY - i), pixelToTile(posX - boundsWidth / 2))
                                        && !isTileBlocked(tileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2) + 1)
                                        && !isTileBlocked(tileRow(posY - i), pixelToTile(posX - boundsWidth / 2) + 1)
                                        && !isTileBlocked(tileRow(posY - boundsHeight - i), pixelToTile(posX + boundsWidth / 2))
                                        && !isTileBlocked(tileRow(posY - i), pixelToTile(posX + boundsWidth / 2))) {
                                    // The second check repeats the tile test 2 px further along
                                    // the horizontal move direction.
                                    if (!isTileBlocked(tileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))
                                            && !isTileBlocked(tileRow(posY - i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))
                                            && !isTileBlocked(tileRow(posY - boundsHeight - i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(tileRow(posY - i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(tileRow(posY - boundsHeight - i), pixelToTile(posX + boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))
                                            && !isTileBlocked(tileRow(posY - i), pixelToTile(posX + boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))) {
                                        if (i > 6) {
                                            return -6;
                                        }
                                        return -i;
                                    } else {
                                        blockedAhead = true;
                                    }
                                } else {
                                    blockedLeft2 = true;
                                }
                            }
                        }
                        if (!blockedRight2) {
                            if (posY + i >= game.mapData.height) {
                                blockedRight2 = true;
                                blockedBehind = true;
                            }
                            if (!blockedBehind) {
                                for (int i1 = 0; i1 < game.mapData.objects.length; i1++) {
                                    if (isObstacle(i1)) {
                                        game.mapData.getObjectBounds(hitBoxTemp, i1);
                                        if (Engine.intersects(posX - boundsWidth / 2, posY - boundsHeight + i, boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedRight2 = true;
                                            blockedBehind = true;
                                            break;
                                        } else if (Engine.intersects(posX - boundsWidth / 2 + (moveDir == 2 ? -1 : 1), posY - boundsHeight + i, boundsWidth, boundsHeight, hitBoxTemp[0], hitBoxTemp[1], hitBoxTemp[2], hitBoxTemp[3])) {
                                            blockedBehind = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!blockedBehind) {
                                if (!isTileBlocked(tileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2)) && !isTileBlocked(tileRow(posY + i), pixelToTile(posX - boundsWidth / 2))
                                        && !isTileBlocked(tileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2) + 1) && !isTileBlocked(tileRow(posY + i), pixelToTile(posX - boundsWidth / 2) + 1)
                                        && !isTileBlocked(tileRow(posY - boundsHeight + i), pixelToTile(posX + boundsWidth / 2))
                                        && !isTileBlocked(tileRow(posY + i), pixelToTile(posX + boundsWidth / 2))) {
                                    if (!isTileBlocked(tileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))
                                            && !isTileBlocked(tileRow(posY + i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))
                                            && !isTileBlocked(tileRow(posY - boundsHeight + i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(tileRow(posY + i), pixelToTile(posX - boundsWidth / 2 + (moveDir == 2 ? -2 : 2)) + 1)
                                            && !isTileBlocked(tileRow(posY - boundsHeight + i), pixelToTile(posX + boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))
                                            && !isTileBlocked(tileRow(posY + i), pixelToTile(posX + boundsWidth / 2 + (moveDir == 2 ? -2 : 2)))) {
                                        if (i > 6) {
                                            return 6;
                                        }
                                        return i;
                                    } else {
                                        blockedBehind = true;
                                        break;
                                    }
                                } else {
                                    blockedRight2 = true;
                                }
                            }
                        }
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * Per-frame animation counters by state. Gathering states 21 to 23 advance every second frame
     * and resolve the item on the final frame (13, 13, then 12).
     */
    public void onTurnStart() {
        switch (state) {
            case 0:
                unitOffsetTicks++;
                unitOffsetTicks %= 2;
                if (unitOffsetTicks == 0) {
                    animFrame++;
                    // The idle loop has 8 frames in the item pose and 3 otherwise, matching the
                    // sprite ranges in onFinish.
                    animFrame %= usesItemPose() ? 8 : 3;
                }
                break;
            case 1:
            case 25:
                walkFrame++;
                walkFrame %= 6;
                if (GameScreen.getVar(4) > 0 || state == 25) {
                    onMoveComplete(facing);
                    return;
                }
                break;
            case 3:
                frameCounter++;
                frameCounter %= 7;
                break;
            case 4:
                tickDamageAnim();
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
                toggle21++;
                if (toggle21 > 1) {
                    toggle21 = 0;
                    pendingStepA++;
                    if (pendingStepA >= 13) {
                        pendingStepA = 0;
                        useSelectedItem();
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 22:
                toggle22++;
                if (toggle22 > 1) {
                    toggle22 = 0;
                    pendingStepB++;
                    if (pendingStepB >= 13) {
                        pendingStepB = 0;
                        useSelectedItem();
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 23:
                toggle23++;
                if (toggle23 > 1) {
                    toggle23 = 0;
                    pendingStepC++;
                    if (pendingStepC >= 12) {
                        pendingStepC = 0;
                        useSelectedItem();
                        setAction((byte) 0);
                        return;
                    }
                }
                break;
            case 24:
                toggle24++;
                if (toggle24 > 1) {
                    toggle24 = 0;
                    fadeStep++;
                }
                if (fadeStep >= 8) {
                    fadeStep = 0;
                    setAction((byte) 0);
                    if (Engine.scripted) {
                        game.resumeScript();
                    }
                    Engine.onLevelUpShown();
                    return;
                }
                break;
            case 28:
                idleFrame++;
                idleFrame %= 6;
                break;
        }
    }

    private static void clearSkillShortcut(int skill) {
        for (int i1 = 0; i1 < Engine.shortcuts.length; i1++) {
            if (Engine.shortcuts[i1] >> 4 == 2 && (Engine.shortcuts[i1] & 15) == skill) {
                Engine.keyStates[Engine.keyIndex] = 0;
            }
        }
    }

    /**
     * Ticks skill cooldowns down once per call. Skill 1 is not ticked; while the unit is alerted
     * it is forced to -1 instead. Any skill that ends its cooldown has its shortcut key state
     * cleared.
     */
    public final void onReset() {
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
        // Levelling: reaching level N needs N*N*20 experience, capped at level 70. Example: at
        // level 3 with 200 experience the threshold is 180, so one level is gained and 180 is
        // spent, leaving 20.
        if (!Engine.scripted && experience >= (level * level) * 20 && level < 70) {
            Player2 p = this;
            int newLevels = 1;
            int remaining = experience;
            // Counts how many further levels the current experience also covers. Each pass
            // subtracts the cost of level i and stops once the rest can't pay for level i+1.
            for (int i = level; i < 69; i++) {
                remaining -= (i * i) * 20;
                if (remaining < ((i + 1) * (i + 1)) * 20) {
                    break;
                }
                newLevels++;
            }
            p.level += newLevels;
            p.health = Formulas.getMaxHealth(this);
            p.maxHealth = Formulas.getHealthBonus(this);
            // Spends the cost of each level gained, highest first, so that only the remainder
            // stays as experience.
            for (int i = 0; i < newLevels; i++) {
                p.experience -= ((p.level - 1 - i) * (p.level - 1 - i)) * 20;
            }
            // Action 24 plays the level-up animation. Its last step calls Engine.onLevelUpShown.
            p.setAction((byte) 24);
        }
        if (alerted) {
            blinkTick2++;
            if (blinkTick2 > 2) {
                blinkTick2 = 0;
                blinkCount++;
            }
            if (blinkCount >= 5) {
                alerted = false;
            }
        }
        if (Input.held && Screen.isArena()) {
            Input.held = false;
            alerted = true;
            blinkTick2 = 0;
            blinkCount = 0;
        }
        if (effectActive) {
            attackTick++;
            if (attackTick >= 7) {
                attackTick = 0;
                effectActive = false;
                casting = false;
                itemUsed = false;
            }
        }
        actionCooldown--;
        super.tickStatusTimers();
        if (state == 1) {
            switch (game.mapData.tileAt(posY / 24, posX / 24)) {
                case 10:
                    game.mapData.findEntrance((byte) 1, tileScratch);
                    Engine.gameScreen.warp((byte) 0, tileScratch[0], tileScratch[1]);
                    break;
                case 11:
                    game.mapData.findEntrance((byte) 0, tileScratch);
                    Engine.gameScreen.warp((byte) 1, tileScratch[0], tileScratch[1]);
                    break;
                case 12:
                    game.mapData.findEntrance((byte) 3, tileScratch);
                    Engine.gameScreen.warp((byte) 2, tileScratch[0], tileScratch[1]);
                    break;
                case 13:
                    game.mapData.findEntrance((byte) 2, tileScratch);
                    Engine.gameScreen.warp((byte) 3, tileScratch[0], tileScratch[1]);
                    break;
            }
        }
    }

    /**
     * The item pose is used only in the arena while item 0 is owned.
     */
    public static boolean usesItemPose() {
        if (GameScreen.skipIntro || Engine.frozen) return false;
        if (!InventoryStore.hasItem((byte) 0)) return false;
        if (Screen.isArena()) return true;
        return false;
    }

    /**
     * Resolves a gathering action after its animation. It rolls 0..99 and chooses an item by state
     * and the area value in script var 1, preferring an item that an active quest still needs. It
     * then uses the tool and adds the item with a random amount.
     */
    private void useSelectedItem() {
        byte itemId = -1;
        int roll = GameCanvas.randomRange(0, 99);
        int cost = 0;
        switch (state) {
            case 21:
                switch (GameScreen.getVar(1)) {
                    case 1:
                    case 2:
                    case 3:
                        // Rolls below 10 (10%) yield nothing in states 21 and 22.
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(17, 19);
                            for (int i1 = 0; i1 < 4; i1++)
                                for (int i2 = 0; i2 < 3; i2++)
                                    if (Quests.needsItem((byte) (i2 + 17), Quests.active[i1], i1 > 0, false)) {
                                        itemId = (byte) (i2 + 17);
                                        // The break only leaves the inner loop. A later quest slot
                                        // can still override the chosen item.
                                        break;
                                    }
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(20, 22);
                            for (int i1 = 0; i1 < 4; i1++)
                                for (int i2 = 0; i2 < 3; i2++)
                                    if (Quests.needsItem((byte) (i2 + 20), Quests.active[i1], i1 > 0, false)) {
                                        itemId = (byte) (i2 + 20);
                                        break;
                                    }
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        if (roll >= 10) {
                            itemId = (byte) GameCanvas.randomRange(23, 25);
                            for (int i1 = 0; i1 < 4; i1++)
                                for (int i2 = 0; i2 < 3; i2++)
                                    if (Quests.needsItem((byte) (i2 + 23), Quests.active[i1], i1 > 0, false)) {
                                        itemId = (byte) (i2 + 23);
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
                            for (int i1 = 0; i1 < 4; i1++)
                                for (int i2 = 0; i2 < 3; i2++)
                                    if (Quests.needsItem((byte) (i2 + 26), Quests.active[i1], i1 > 0, false)) {
                                        itemId = (byte) (i2 + 26);
                                        break;
                                    }
                        }
                        break;
                }
                break;
            case 22:
                if (roll >= 10) {
                    if (roll < 40) {
                        itemId = 29;
                    } else if (roll < 70) {
                        itemId = 30;
                    } else {
                        switch (GameScreen.getVar(1)) {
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
                switch (GameScreen.getVar(1)) {
                    case 1:
                    case 2:
                    case 3:
                        // In state 23, roll/20 values 0 to 3 pick one of four items. A roll of 80
                        // to 99 picks none, unless a quest overrides below.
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
                        for (int i1 = 0; i1 < 4; i1++)
                            for (int i2 = 0; i2 < 4; i2++)
                                if (Quests.needsItem((byte) (i2 + 35), Quests.active[i1], i1 > 0, false)) {
                                    itemId = (byte) (i2 + 35);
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
                        for (int i1 = 0; i1 < 4; i1++)
                            for (int i2 = 0; i2 < 4; i2++)
                                if (Quests.needsItem((byte) (i2 + 39), Quests.active[i1], i1 > 0, false)) {
                                    itemId = (byte) (i2 + 39);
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
                        for (int i1 = 0; i1 < 4; i1++)
                            for (int i2 = 0; i2 < 4; i2++)
                                if (Quests.needsItem((byte) (i2 + 43), Quests.active[i1], i1 > 0, false)) {
                                    itemId = (byte) (i2 + 43);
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
                        for (int i1 = 0; i1 < 4; i1++)
                            for (int i2 = 0; i2 < 4; i2++)
                                if (Quests.needsItem((byte) (i2 + 47), Quests.active[i1], i1 > 0, false)) {
                                    itemId = (byte) (i2 + 47);
                                    break;
                                }
                        break;
                }
                break;
        }
        Engine.openMessages();
        switch (state) {
            case 21:
                Engine.useTool((byte) 0);
                break;
            case 22:
                Engine.useTool((byte) 2);
                break;
            case 23:
                Engine.useTool((byte) 1);
                break;
        }
        if (itemId >= 0) {
            switch (ItemInfo.category(itemId)) {
                case 6:
                    // The amount gathered is 1 to 3 plus the matching tool's level.
                    cost = GameCanvas.randomRange(1 + Engine.toolLevel((byte) 0), 3 + Engine.toolLevel((byte) 0));
                    break;
                case 7:
                    cost = GameCanvas.randomRange(1 + Engine.toolLevel((byte) 2), 3 + Engine.toolLevel((byte) 2));
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    cost = GameCanvas.randomRange(1 + Engine.toolLevel((byte) 1), 3 + Engine.toolLevel((byte) 1));
                    break;
            }
            // canAdd result -1 means the item fits. -2 and -3 are shown as messages and nothing is
            // added. Other values still add, and also show a message.
            switch (InventoryStore.lastResult = InventoryStore.canAdd(itemId, cost)) {
                case -3:
                case -2:
                    Engine.addMessage((byte) 1, (int) InventoryStore.lastResult, 1);
                    break;
                case -1:
                    InventoryStore.add(itemId, cost);
                    Engine.addMessage((byte) 5, (int) itemId, cost);
                    break;
                default:
                    InventoryStore.add(itemId, cost);
                    Engine.addMessage((byte) 1, (int) InventoryStore.lastResult, 1);
                    break;
            }
        } else {
            Engine.addMessage((byte) 6, -1, 1);
        }
        Engine.closeMessages();
    }

    /**
     * Arena only. Returns -1 when not in an arena room, when the room slot status is not 2, or
     * when the intro is skipped or the engine frozen. Returns the index (0 or 1) of a nearby
     * gathering spot whose tool is owned and not broken, 4 when the tool is broken (unless z is
     * set), and 5 otherwise.
     */
    public final int canAct(boolean z) {
        if (!GameScreen.skipIntro && !Engine.frozen) {
            if (!Screen.isArena()) {
                return -1;
            }
            if (GameScreen.slotStatus[GameScreen.currentRoom] != 2) {
                return -1;
            }
            int i = -1;
            for (int i1 = 0; i1 < 2; i1++) {
                // Each spot uses 2 bits of roomSpots: 1 and 2 select tools 0 and 2, 3 selects tool
                // 1, and 0 means no spot. A spot counts as near within 3 px vertically and 20 px
                // horizontally.
                if ((GameScreen.roomSpots[GameScreen.currentRoom] >> (i1 << 1) & 3) != 0 && Math.abs(posY - Screen.spots[((GameScreen.getVar(1) << 1) + i1)][1]) <= 3
                        && Math.abs(posX - Screen.spots[((GameScreen.getVar(1) << 1) + i1)][0]) <= 20) {
                    i = i1;
                    break;
                }
            }
            // When no spot matched, i stays -1 and the shift uses (-1 << 1). Java masks the shift
            // count, so the case result depends on the high bits of roomSpots.
            switch (GameScreen.roomSpots[GameScreen.currentRoom] >> (i << 1) & 3) {
                case 1:
                    if (Engine.toolLevel((byte) 0) == 0) {
                        break;
                    } else if (Engine.toolDurability((byte) 0) > 0 || z) {
                        return i;
                    } else {
                        return 4;
                    }
                case 2:
                    if (Engine.toolLevel((byte) 2) == 0) {
                        break;
                    } else if (Engine.toolDurability((byte) 2) > 0 || z) {
                        return i;
                    } else {
                        return 4;
                    }
                case 3:
                    if (Engine.toolLevel((byte) 1) == 0) {
                        break;
                    } else if (Engine.toolDurability((byte) 1) > 0 || z) {
                        return i;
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

    public void onFinish() {
        if (alerted) {
            switch (blinkCount) {
                case 0:
                    Group.groups[8].prepareIcon(37);
                    break;
                default:
                    Group.groups[8].prepareFrame(38, (byte) (blinkCount % 2 == 0 ? 0 : -1));
                    break;
            }
            GameCanvas.screen.drawImage(Group.groups[8].frameImage, Screen.toScreenX(posX), Screen.toScreenY(posY - 10), 33);
        }
        switch (state) {
            case 0:
                drawUnitSprite((usesItemPose() ? 413 : 410) + animFrame);
                break;
            case 1:
            case 25:
                drawUnitSprite((usesItemPose() ? 397 : 391) + walkFrame);
                break;
            case 2:
                drawUnitSprite(319 + armorLevel);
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
                drawUnitSprite(358 + pendingStepA);
                break;
            case 22:
                drawUnitSprite(345 + pendingStepB);
                break;
            case 23:
                drawUnitSprite(371 + pendingStepC);
                break;
            case 24:
                drawUnitSprite(403 + fadeStep);
                break;
            case 28:
                drawUnitSprite(383 + idleFrame);
                break;
        }
        drawEffects();
        if (effectActive) {
            animation.setAnimation(519 + attackTick);
            currentCell = 0;
            for (int i = animation.frame.count - 1; i >= 0; i--) {
                currentCell = animation.frame.cells[i] & 4095;
                updateMovement();
                Group.groups[animation.frame.groups[i]].prepareFrame(currentCell, animIndex);
                ImageTransform.drawPart(Group.groups[animation.frame.groups[i]].frameImage, animation.frame.srcX[i], animation.frame.srcY[i], Screen.toScreenX(posX - animation.originX()), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.height, animation.frame.cells[i] >> 12 & 7, 0);
            }
        }
    }

    /**
     * Advances the attack frame counter (armorLevel) while attacking. Reaching a combo boundary in
     * ATTACK_FRAMES ends the attack unless a follow-up was queued. It then checks hits on the
     * frames listed in PICKUP_FRAMES.
     */
    public final void onPause() {
        if (state == STATE_ATTACKING) {
            armorLevel++;
            int i = 1;
            // Starts at index 1 so that frame 0 never counts as a combo boundary. For example,
            // reaching frame 4 without comboQueued resets the attack to 0.
            while (i < ATTACK_FRAMES.length) {
                if (armorLevel != ATTACK_FRAMES[i]) {
                    i++;
                } else {
                    if (comboQueued) {
                        comboQueued = false;
                    } else {
                        armorLevel = 0;
                    }
                    break;
                }
            }
            // Going past the last entry (23) always ends the combo and clears commandType.
            if (armorLevel > ATTACK_FRAMES[ATTACK_FRAMES.length - 1]) {
                armorLevel = 0;
                commandType = 0;
            }
            // Refreshes stepX, because stepSpeed is read from speedLevelTable at the new frame
            // index.
            setFacing(facing);
            tickMovement();
            if (armorLevel == 0) {
                setAction((byte) 0);
            }
            // Frames 17 to 19 shake the screen with alternating offsets for the heavy finisher.
            switch (armorLevel) {
                case 17:
                    Engine.shakeScreen(4);
                    break;
                case 18:
                    Engine.shakeScreen(-4);
                    break;
                case 19:
                    Engine.shakeScreen(2);
                    break;
            }
        }
        if (Engine.units != null) {
            for (int i = 0; i < Engine.unitCount; i++) {
                if (Engine.units[i].side != this.side && Engine.units[i].side != 4 && !isPassiveType(Engine.units[i])) {
                    // A target is hit only when the current attack frame is one of PICKUP_FRAMES.
                    // The index of that frame decides the knockdown flags passed to takeHit.
                    for (int i1 = 0; i1 < PICKUP_FRAMES.length; i1++) {
                        if (armorLevel == PICKUP_FRAMES[i1]) {
                            BattleUnit target = Engine.units[i];
                            Player2 attacker = this;
                            boolean hit = false;
                            attacker.applyHitBox(attacker.facing);
                            attacker.bounds = target.getBounds(attacker.bounds);
                            // A hit needs the facing hitbox to overlap the target, rows less than
                            // 10 px apart, and a damage value the target does not block.
                            if (Engine.intersects(attacker.stats[0], attacker.stats[1], attacker.stats[2], attacker.stats[3], attacker.bounds[0], attacker.bounds[1], attacker.bounds[2], attacker.bounds[3]) && Math.abs(attacker.posY - target.posY) < 10 && !target.blocks(Formulas.damage(attacker, target))) {
                                attacker.registerHit(target);
                                hit = true;
                            }
                            if (hit) {
                                switch (i1) {
                                    case 0:
                                    case 1:
                                        Engine.units[i].takeHit(this, Engine.chance(50), false);
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        Engine.units[i].takeHit(this, Engine.chance(50), Engine.chance(50));
                                        break;
                                    case 5:
                                        Engine.units[i].takeHit(this, Engine.chance(50), true);
                                        break;
                                }
                                BattleUnit target1 = Engine.units[i];
                                Player2 scorer = this;
                                // Counts at most one combo step per frame, however many units are
                                // hit. The comboActive flag then keeps the combo timer from
                                // advancing.
                                if (!scorer.comboActive) {
                                    scorer.comboActive = true;
                                    comboCount++;
                                    scorer.showComboPop = true;
                                }
                                scorer.game.onUnitHit(target1);
                            }
                        }
                    }
                }
            }
            if (comboActive) {
                comboActive = false;
                comboTimer = 0;
            } else {
                comboTimer++;
            }
            // After more than 40 frames without a hit the combo count returns to zero.
            if (comboTimer > 40 && comboCount > 0) {
                comboCount = 0;
            }
        }
        game.redraw = true;
    }

    private void drawUnitSprite(int i) {
        animation.setAnimation(i);
        currentCell = 0;
        for (int i1 = animation.frame.count - 1; i1 >= 0; i1--) {
            currentCell = animation.frame.cells[i1] & 4095;
            updateMovement();
            overlayType = -1;
            if (effectActive) {
                if (casting) {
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
                    switch (ItemInfo.category(itemType)) {
                        case 2:
                            overlayType = 1;
                            break;
                        case 3:
                            overlayType = 2;
                            break;
                    }
                }
                // The tint alternates between alpha 30 and 70 each effect frame to flash.
                if (attackTick % 2 == 0) {
                    overlayAlpha = 30;
                } else {
                    overlayAlpha = 70;
                }
            }
            Group.groups[animation.frame.groups[i1]].prepareFrame(currentCell, animIndex);
            // Facing 3 draws unflipped. The other facings mirror the sprite around the animation
            // span. Group 5 cell 66 uses the plain draw path.
            if (facing == 3) {
                ImageTransform.drawPart(Group.groups[animation.frame.groups[i1]].frameImage, animation.frame.srcX[i1], animation.frame.srcY[i1], Screen.toScreenX(posX - animation.originX()), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.height, animation.frame.cells[i1] >> 12 & 7, 0);
                if (overlayType >= 0) {
                    Group.groups[animation.frame.groups[i1]].prepareTinted(currentCell, overlayType, overlayAlpha);
                    ImageTransform.drawPart(Group.groups[animation.frame.groups[i1]].frameImage, animation.frame.srcX[i1], animation.frame.srcY[i1], Screen.toScreenX(posX - animation.originX()), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.height, animation.frame.cells[i1] >> 12 & 7, 0);
                }
            } else {
                boolean isHorizontalLayer = false;
                if (animation.frame.groups[i1] == 5) {
                    switch (currentCell) {
                        case 66:
                            isHorizontalLayer = true;
                            break;
                    }
                }
                if (!isHorizontalLayer) {
                    ImageTransform.drawPart(Group.groups[animation.frame.groups[i1]].frameImage, animation.frame.srcX[i1], animation.frame.srcY[i1], Screen.toScreenX(posX - (animation.spanWidth() - animation.originX())), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.height, animation.frame.cells[i1] >> 12 & 7, 2);
                    if (overlayType >= 0) {
                        Group.groups[animation.frame.groups[i1]].prepareTinted(currentCell, overlayType, overlayAlpha);
                        ImageTransform.drawPart(Group.groups[animation.frame.groups[i1]].frameImage, animation.frame.srcX[i1], animation.frame.srcY[i1], Screen.toScreenX(posX - (animation.spanWidth() - animation.originX())), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.height, animation.frame.cells[i1] >> 12 & 7, 2);
                    }
                } else {
                    ImageTransform.drawPartPlain(Group.groups[animation.frame.groups[i1]].frameImage, animation.frame.srcX[i1], animation.frame.srcY[i1], Screen.toScreenX(posX - (animation.spanWidth() - animation.originX())), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.cells[i1] >> 12 & 7);
                    if (overlayType >= 0) {
                        Group.groups[animation.frame.groups[i1]].prepareTinted(currentCell, overlayType, overlayAlpha);
                        ImageTransform.drawPartPlain(Group.groups[animation.frame.groups[i1]].frameImage, animation.frame.srcX[i1], animation.frame.srcY[i1], Screen.toScreenX(posX - (animation.spanWidth() - animation.originX())), Screen.toScreenY(posY - animation.originY()), animation.frame.width, animation.frame.cells[i1] >> 12 & 7);
                    }
                }
            }
        }
    }

    public final void setRemainingSteps(int remainingSteps) {
        this.remainingSteps = remainingSteps;
    }

    private static void drawBackground(Image image, Image image1) {
        GameCanvas.screen.drawImage(image, 120, 320, 36);
        GameCanvas.drawMirrored(image, 120, 320, 40);
        GameCanvas.drawRotated180(image, 120, 0, 20);
        GameCanvas.drawTransformed(image, 120 - image.getWidth(), 0, 20, 3);
        GameCanvas.drawTransformed(image, 0, 160, 20, 5);
        GameCanvas.drawTurned(image, 0, 160 - image.getWidth(), 7);
        GameCanvas.drawTransformed(image, 240 - image.getHeight(), 160 - image.getWidth(), 20, 6);
        GameCanvas.drawTransformed(image, 240 - image.getHeight(), 160, 20, 4);
        GameCanvas.screen.drawImage(image1, 0, 0, 20);
        GameCanvas.drawMirrored(image1, 240, 0, 24);
        GameCanvas.drawRotated180(image1, 0, 320, 36);
        GameCanvas.drawTransformed(image1, 240 - image1.getWidth(), 320 - image1.getHeight(), 20, 3);
    }

    /**
     * Arena intro overlay. The faded copies are built once and kept until releaseResources.
     */
    public final void releaseFrames() {
        if (!Screen.isArena()) return;
        if (introState == -1) return;
        if (titleImage == null || subtitleImage == null) {
            titleImage = ImageTransform.fade(GameScreen.espImages.image(6), 60);
            subtitleImage = ImageTransform.fade(GameScreen.espImages.image(7), 60);
        }
        // Frame 0 draws the plain images, then falls through to also draw the faded ones.
        switch (introFrame) {
            case 0:
                drawBackground(GameScreen.espImages.image(6), GameScreen.espImages.image(7));
                // falls through
            case 1:
            case 2:
                drawBackground(titleImage, subtitleImage);
                break;
        }
        GameCanvas.screen.drawImage(GameScreen.espImages.image(5), 120, 160 - 1 * introFrame, 3);
    }

    /**
     * The intro overlay runs 9 frames (0 to 8) and then disables itself.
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
     * Keeps facing when an enemy is already in the front hitbox. Otherwise it turns around if an
     * enemy is in the rear hitbox.
     */
    public final void updateNeighbours() {
        if (Engine.units == null) {
            return;
        }
        collisionFound = false;
        for (int i = 0; i < Engine.unitCount; i++) {
            if (Engine.units[i].side != side && Engine.units[i].side != 4 && !isPassiveType(Engine.units[i])) {
                applyHitBox(facing);
                bounds = Engine.units[i].getBounds(bounds);
                if (Engine.intersects(stats[0], stats[1], stats[2], stats[3], bounds[0], bounds[1], bounds[2], bounds[3]) && Math.abs(posY - Engine.units[i].posY) < 10) {
                    collisionFound = true;
                    break;
                }
            }
        }
        if (collisionFound) return;
        for (int i = 0; i < Engine.unitCount; i++) {
            if (Engine.units[i].side != side && Engine.units[i].side != 4 && !isPassiveType(Engine.units[i])) {
                applyHitBox(facing == 2 ? (byte) 3 : (byte) 2);
                bounds = Engine.units[i].getBounds(bounds);
                if (Engine.intersects(stats[0], stats[1], stats[2], stats[3], bounds[0], bounds[1], bounds[2], bounds[3]) && Math.abs(posY - Engine.units[i].posY) < 10) {
                    onFacingChanged(facing == 2 ? (byte) 3 : (byte) 2);
                    return;
                }
            }
        }
    }

    public final void resetTimers() {
        comboTimer = 0;
        comboCount = 0;
    }

    public final void drawSaveSlots() {
        if (!Screen.isArena()) {
            return;
        }
        // The combo counter shows only from 3 hits. The pop image is drawn for just one frame
        // after each new hit.
        if (comboCount < 3) {
            return;
        }
        if (showComboPop) {
            GameCanvas.drawClipped(GameScreen.espImages.image(4), 186, 60, GameScreen.espImages.image(4).getWidth() / 2, 0, 240, 320);
            popupWidth = GameScreen.espImages.image(9).getWidth() / 10;
            popupHeight = GameScreen.espImages.image(9).getHeight();
            // Digits are right-aligned at x 186. Each glyph is one tenth of the strip width.
            Engine.drawNumber(GameScreen.espImages.image(9), comboCount, 186 - game.digitCount(comboCount) * popupWidth, 60, popupWidth, 0, false);
            showComboPop = false;
            return;
        }
        GameCanvas.drawClipped(GameScreen.espImages.image(4), 186, 60, 0, 0, GameScreen.espImages.image(4).getWidth() / 2, 320);
        popupWidth = GameScreen.espImages.image(10).getWidth() / 10;
        popupHeight = GameScreen.espImages.image(10).getHeight();
        Engine.drawNumber(GameScreen.espImages.image(10), comboCount, 186 - game.digitCount(comboCount) * (popupWidth - 1), 60 + (GameScreen.espImages.image(4).getHeight() - popupHeight) / 2, popupWidth, -2, false);
    }

    public final void applyItem(byte b) {
        InventoryStore.remove(b, 1);
        switch (b) {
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
                addMaxHealth(25);
                break;
            case 6:
                addMaxHealth(50);
                break;
            case 7:
                addMaxHealth(100);
                break;
            case 8:
                addMaxHealth(150);
                break;
        }
    }

    /**
     * Refuses while an effect is playing, during busy states, or when none of the item is owned.
     * Otherwise it consumes the item and starts the 7-frame effect overlay.
     */
    public final boolean useItem(byte b) {
        if (effectActive) {
            return false;
        }
        switch (state) {
            case 2:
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
        if (InventoryStore.count(b) <= 0) {
            return false;
        }
        Engine.keyStates[Engine.keyIndex] = 0;
        itemType = b;
        itemUsed = true;
        startAction();
        applyItem(b);
        GameScreen.playSound(16);
        return true;
    }

    /**
     * Capped at Formulas.getHealthBonus, the same bound tickStatusTimers assigns on level up.
     */
    private void addMaxHealth(int increase) {
        maxHealth += increase;
        if (maxHealth > Formulas.getHealthBonus(this)) {
            maxHealth = Formulas.getHealthBonus(this);
        }
    }

    /**
     * Capped at Formulas.getMaxHealth.
     */
    private void addHealth(int increase) {
        health += increase;
        if (health > Formulas.getMaxHealth(this)) {
            health = Formulas.getMaxHealth(this);
        }
    }

    public final void applyPendingState() {
        // Costs a tenth of the current level's threshold. Example: level 5 loses 5*5*20/10 = 50
        // experience, and the value is floored at zero.
        experience -= level * level * 20 / 10;
        if (experience < 0) {
            experience = 0;
        }
    }

    public final void onHealed(int i) {
        if (Engine.freeMode) {
            return;
        }
        if (level == 70) {
            return;
        }
        // While the bonus is active the amount is added twice, so experience gain doubles. Nothing
        // is added at level 70 or in free mode.
        if (Engine.expBonusActive()) {
            experience += i;
        }
        experience += i;
    }

    /**
     * Returns the quest item usable in area 13 or 14 at stage 4, or -1. With z set it also needs
     * the quest to be in progress and unfinished.
     */
    public static int findUsableItem(boolean z) {
        switch (GameScreen.getVar(1)) {
            case 13:
                if (Quests.mainStage == 4) {
                    if (!z || Quests.status(67, true) == 2 && !Quests.isComplete(67, true)) {
                        return 67;
                    }
                    break;
                }
                break;
            case 14:
                if (Quests.sideStage == 4) {
                    if (!z || Quests.status(70, true) == 2 && !Quests.isComplete(70, true)) {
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
     * in the last room with slot status 2 are taken only when z is false.
     */
    public final void findTarget(boolean z) {
        if (!Screen.isArena()) {
            return;
        }
        for (int i = 0; i < Engine.dropCount; i++) {
            if (Engine.drops[i].type == 1 && (GameScreen.currentRoom != GameScreen.roomCount - 1 || GameScreen.slotStatus[GameScreen.currentRoom] != 2 || !z)
                    || !Engine.intersects(Engine.drops[i].x - Engine.drops[i].width / 2, Engine.drops[i].y - Engine.drops[i].height, Engine.drops[i].width, Engine.drops[i].height, posX - boundsWidth / 2, posY - boundsHeight, boundsWidth, boundsHeight)
                    || Engine.drops[i].state != 0) {
                continue;
            }
            Engine.openMessages();
            if (Engine.drops[i].itemId >= 0) {
                switch (InventoryStore.lastResult = InventoryStore.canAdd(Engine.drops[i].itemId, 1)) {
                    case -1:
                        autoUseItem = false;
                        if (Engine.drops[i].type == 1 && Engine.drops[i].itemId >= 0) {
                            if (Quests.active[0] < 0) {
                                if (findUsableItem(true) >= 0) {
                                    autoUseItem = true;
                                }
                            } else if (!Quests.isComplete(Quests.active[0], false) && Quests.nextStep(Quests.active[0]) >= 0) {
                                autoUseItem = true;
                            }
                        }
                        InventoryStore.add(Engine.drops[i].itemId, 1);
                        Engine.addMessage((byte) 3, (int) Engine.drops[i].itemId, 1);
                        Engine.drops[i].itemId = -1;
                        // Leaves autoUseItem set only when the active quest is unfinished or a
                        // usable quest item exists for this area.
                        if (!autoUseItem || Quests.isComplete(Quests.active[0], false) || findUsableItem(false) >= 0) {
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
            // lastSoundId, so standing on the drop does not repeat it every frame.
            if (InventoryStore.lastResult != -1) {
                if (lastSoundId != Engine.drops[i].id) {
                    lastSoundId = Engine.drops[i].id;
                    Engine.addMessage((byte) 1, (int) InventoryStore.lastResult, 1);
                    Engine.closeMessages();
                }
                return;
            }
            if (Engine.drops[i].type == 1) {
                Engine.dropCollected = true;
            }
            if (Engine.drops[i].money > 0) {
                Engine.addMessage((byte) 2, -1, Engine.drops[i].money);
                gold += Engine.drops[i].money;
                Engine.drops[i].money = -1;
            }
            Engine.closeMessages();
            // The drop is removed only when both its money and its item have been taken.
            if (Engine.drops[i].money <= 0 && Engine.drops[i].itemId <= 0) {
                Engine.drops[i].remove((byte) 1);
                return;
            }
            break;
        }
    }

    /**
     * Returns the kind of a side-3 unit the player overlaps and faces, or -1. Kind 1 uses the
     * sprite box with a 10 px left shift. Kind 5's box is lowered by 10 px. Kind 3 in the arena
     * counts only in room 5.
     */
    public final byte findSafeTarget() {
        if (actionCooldown > 0) {
            return -1;
        }
        if (state == 0 || state == 1) {
            for (int i = 0; i < Engine.unitCount; i++) {
                if (Engine.units[i].side == 3) {
                    boolean hit = false;
                    if (i < Engine.unitCount && Engine.units[i].side == 3) {
                        switch (Engine.units[i].kind) {
                            case 1:
                                hit = Engine.intersects(posX - spriteWidth / 2, posY - spriteHeight, spriteWidth, spriteHeight, Engine.units[i].posX - Engine.units[i].boxWidth() / 2 - 10, Engine.units[i].posY - Engine.units[i].boxHeight(), Engine.units[i].boxWidth(), Engine.units[i].boxHeight());
                                break;
                            default:
                                if (Engine.intersects(posX - boundsWidth / 2, posY - boundsHeight, boundsWidth, boundsHeight, Engine.units[i].posX - Engine.units[i].boundsWidth / 2, Engine.units[i].posY - Engine.units[i].boundsHeight + (Engine.units[i].kind == 5 ? 10 : 0), Engine.units[i].boundsWidth, Engine.units[i].boundsHeight)) {
                                    hit = !(posX > Engine.units[i].posX && facing == 3 || posX < Engine.units[i].posX && facing == 2);
                                }
                                break;
                        }
                    }
                    if (hit) {
                        if (Engine.units[i].kind == 3 && Screen.isArena()) {
                            if (GameScreen.currentRoom == 5) {
                                return Engine.units[i].kind;
                            }
                            return -1;
                        }
                        return Engine.units[i].kind;
                    }
                }
            }
        }
        return -1;
    }

    public void drawStatusIcon() {
        if (findSafeTarget() >= 0 || forceStatusIcon)
            super.drawStatusIcon();
    }

    /**
     * Casts a skill from the HUD. It rejects casts while on cooldown or busy, and when maxHealth
     * (spent here as the skill resource) is below the cost, except in free mode.
     */
    public void onBattleEnd(byte skill) {
        if (Engine.hud.mode != 1) {
            return;
        }
        if (!Skills.cancelable[rank]) {
            if (casting) {
                return;
            }
            if (Engine.hud.busy) {
                return;
            }
        }
        if (Skills.cooldowns[skill] > 0) {
            return;
        }
        if (Engine.isBusy() || Engine.menuOpen) {
            return;
        }
        if (!Engine.freeMode) {
            if (maxHealth < Skills.costs[skill]) {
                return;
            }
            maxHealth -= Skills.costs[skill];
        }
        GameScreen.playSound(15);
        Engine.keyStates[Engine.keyIndex] = 0;
        casting = true;
        rank = skill;
        Engine.hud.showSkill(skill);
        setAction((byte) 20);
        // The cooldown is stored as cooldownBase times 8, in onReset ticks.
        Skills.cooldowns[rank] = Skills.cooldownBase[rank] << 3;
    }

    public final void startAction() {
        effectActive = true;
        attackTick = 0;
    }
}
