/*
 * Holds the game's shared state as statics (units, effects, cooldowns, clocks, dialog and menu
 * flags) and advances and draws it one frame at a time, keyed by frameTick. updateScene moves the
 * current state forward and paintScene draws it. When frameTick is 101 or 102, paintScene hands
 * drawing to a script tree loaded from the "ai.t" resource, whose named handlers call back into
 * handleCommand to read or write engine values, draw menus, fetch URLs and use the record store.
 * Most fields are static, so any instance changes what every caller sees.
 */
package game;

import encode.microedition.io.Connecto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimationTimer;
import unnamed.BattleUnit;
import unnamed.BinArchive;
import unnamed.Dispatcher;
import unnamed.Effect;
import unnamed.Formulas;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.ItemInfo;
import unnamed.Message;
import unnamed.MessageLoader;
import unnamed.PropertyMap;
import unnamed.RecordStoreFile;
import unnamed.Screen;
import unnamed.ScriptVm;
import unnamed.TileMap;

public final class Engine {
    public static byte mode = 0;
    public static int frameTick;
    public static int selectedIndex = -1;
    public static Board engine;
    public TileMap tileMap;
    public static BattleUnit player;
    public static BattleUnit opponent;
    /**
     * Fixed capacity of 30; the loops in updateScene only touch indexes below unitCount, so
     * unitCount must never exceed 30.
     */
    public static BattleUnit[] sprites = new BattleUnit[30];
    public static int unitCount;
    /**
     * Same layout as sprites: 30 slots, of which only the first effectCount are updated.
     */
    public static Effect[] effectSlots = new Effect[30];
    public static int effectCount;
    public static boolean expLossPending;
    public static int selectedIndex2;
    private static boolean flashFlag;
    public static int flashColor = -1;
    public static int tick;
    public static int cameraY;
    public static int count;
    public boolean active2 = true;
    private int fadeTimer;
    private boolean dirty;
    private byte anchor;
    private AnimationTimer animationTimer;
    private int pageIndex;
    private byte[] saveData = null;
    private static boolean flagL;
    private static boolean audioMuted;
    private static boolean flagN;
    public static boolean busy2;
    private static boolean dialogOpen;
    private static boolean dialogPhase;
    private static int dialogTimer;
    public static boolean battleState;
    public static boolean dialogOpen2;
    public static boolean active3;
    public static boolean alertShown;
    public static int idleTicks;
    public static boolean confirmed;
    private static int bonusTotal;
    public static boolean expLossShown;
    private static String messageText;
    public static boolean dirty2;
    private static int remainingTime;
    private static int animFrame = 0;
    private static byte[][] cookingDivisors = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
    private static byte[][] cookingRewards = {{29, 30, 31, 8}, {29, 30, 32, 9}, {29, 30, 33, 10}, {29, 30, 34, 11}};
    /**
     * Each entry is raised by one per updateScene frame in state 1 and stops at 6, which is also
     * its starting value.
     */
    public static int[] cooldowns = {6, 6, 6, 6, 6, 6};
    private static int iconWidth = -1;
    public static boolean confirmed2;
    public static boolean batchFull;
    public static boolean attackPending;
    private static int attackTimer;
    private static int bonusX;
    private static int blinkTimer;
    private boolean active;
    private int blinkTimer2;
    public static int lineHeight;
    private static int fadeStep;
    public static boolean fadingIn;
    public static byte[] levels;
    public static final String[] itemNames;
    private static byte[] actionCodes;
    private static int animTimer2;
    public static boolean autoPlay;
    private static final int[] playerStart;
    private static final int[] npcStart;
    private static final int[] trapXs;
    private static final int[] trapPos;
    public static boolean titleLoaded;
    public static boolean pendingAction;
    private static int frameTicks;
    public static boolean autoSave;
    private int currentState;
    private static long startTime;
    private static long stopTime;
    private static long elapsedMs;
    private static long pausedOffset;
    /**
     * Filled by computeElapsed as hours, minutes and seconds.
     */
    private static int[] elapsedHms;
    /**
     * Hours, minutes and seconds read back by loadSavedTime, then turned into pausedOffset.
     */
    private static int[] savedHms;
    private static long lastTickTime;
    public static int menuIndex;
    private static int prevScreen;
    private int frameNo;
    public static int goldAmount;
    private Message uiRoot;
    Dispatcher uiRuntime;
    /**
     * Cache for isRecordReady: 0 means not checked yet, 1 means the check failed or found no
     * single record, and 2 means exactly one record was found.
     */
    private static int recordState;

    /**
     * Sets the tier's level to 1, then builds the message from the single character at position
     * levels[tier]-1 of the inline string. levels[tier] must be between 1 and that string's
     * length, or substring throws. The dialog is followed by pending state 34 and a running
     * animation timer.
     */
    public final void notifyTierGained(byte tier) {
        setLevel(tier, (byte) 1);
        Board.showDialog(160, 119, 0,
                new StringBuffer("Nh\u1eadn \u0111\u01b0\u1ee3c #")
                .append("S\u1eaft \u0111\u1ed3ng v\u00e0ng b\u1ea1c".substring(levels[tier] - 1, levels[tier])).append(itemNames[tier])
                .append("#").toString(), 1, false, 11);
        setPendingState(34);
        animationTimer.start();
    }

    public static void showStartWarning() {
        // Adds event 7 only when findQuestIndex finds no unit for 7, so repeated calls do not
        // stack the event while that unit exists.
        if (findQuestIndex((byte) 7) < 0) {
            Board.addEvent((byte) 7, (byte) 2, 454, 260);
        }
    }

    public final void showCookingUnlock(int recipe) {
        setUnlockBit(recipe);
        // Item names are read at recipe + 1, so recipe 0 shows ItemInfo.names[1].
        Board.showDialog(160, 119, 0,
                new StringBuffer("#").append(ItemInfo.names[recipe + 1]).append("# m\u1edf kh\u00f3a n\u1ea5u \u0103n").toString(),
                1, false, 16);
        setPendingState(34);
        animationTimer.start();
    }

    public static void setUnitFlag(byte unit, boolean flag) {
        // A negative index means the unit is absent, and the call then does nothing. The lookup
        // runs a second time to pick the slot.
        if (findQuestIndex(unit) >= 0) {
            sprites[findQuestIndex(unit)].isAiming = flag;
        }
    }

    public static void setPlayerFlag(boolean flag) {
        player.isAiming = flag;
    }

    public static void setOpponentFlag(boolean flag) {
        opponent.isAiming = flag;
    }

    public static void startClock() {
        startTime = System.currentTimeMillis();
    }

    public static void stopClock() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * Valid only after startClock and then stopClock. Example: 3,725,000 ms is 3725 s, giving 1
     * hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds.
     */
    public static void computeElapsed() {
        elapsedMs = stopTime - startTime;
        elapsedHms[0] = (int) (elapsedMs / 1000L / 60L / 60L);
        elapsedHms[1] = (int) (elapsedMs / 1000L / 60L % 60L);
        elapsedHms[2] = (int) (elapsedMs / 1000L % 60L);
    }

    public static void applyPauseOffset() {
        // Moving the start back by the saved offset makes the next elapsed reading include time
        // from the saved game; pausedOffset must be set by loadSavedTime first.
        startTime -= pausedOffset;
    }

    public static void loadSavedTime() {
        savedHms[0] = GameCanvas.readPacked(37748, lineHeight);
        savedHms[1] = GameCanvas.readPacked(37940, lineHeight);
        savedHms[2] = GameCanvas.readPacked(38132, lineHeight);
        // Example: a saved 0 h, 1 min, 30 s gives (0 + 60 + 30) * 1000 = 90,000 ms.
        pausedOffset = (savedHms[0] * 60 * 60 + savedHms[1] * 60 + savedHms[2]) * 1000;
    }

    public static void addTimeOffset(long offset) {
        // A positive offset moves the start later, which shortens the elapsed time that
        // computeElapsed reports.
        startTime += offset;
    }

    public static boolean isRecordReady() {
        // The store is only opened while the state is 0, so after the first answer (including a
        // failure) the same result is returned without checking again.
        if (recordState == 0) {
            try {
                RecordStoreFile store;
                // Opening with true creates the "KN" store if it is missing. Only a count of
                // exactly one record counts as ready.
                if ((store = RecordStoreFile.open("KN", true)).getNumRecords() == 1) {
                    recordState = 2;
                } else {
                    recordState = 1;
                }
                store.close();
            } catch (Exception ex) {
                recordState = 1;
            }
        }
        if (recordState == 2) {
            return true;
        }
        return false;
    }

    private static void drawSoftKeys(Graphics graphics, boolean left, boolean right) {
        Displayable current;
        int width = (current = Display.getDisplay(STA.instance).getCurrent()).getWidth();
        int height = current.getHeight();
        // Draws in white. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in
        // the bottom corners of the current screen.
        graphics.setColor(16777215);
        if (left) {
            graphics.drawString("X\u00e1c nh\u1eadn", 0, height, 36);
        }
        if (right) {
            graphics.drawString("Quay l\u1ea1i", width, height, 40);
        }
    }

    public final void paintScene(Graphics graphics) {
        // Counts every paint call; command 99 returns this count to scripts.
        frameNo++;
        // prevScreen still holds last frame's frameTick here. The key is always cleared, but the
        // jump to the script screen only happens if state 1 was also painted the frame before, so
        // the first frame back in state 1 ignores the key.
        if (frameTick == 1 && Board.identity(GameCanvas.heldKey) == -7) {
            GameCanvas.heldKey = 268435455;
            if (prevScreen == 1) {
                frameTick = 101;
            }
        }
        prevScreen = frameTick;
        switch (frameTick) {
            case 101:
            case 102:
                // The runtime is built only once. If loading throws, uiRuntime stays set but
                // uiRoot stays null, so later frames in these states draw nothing and do not try
                // again.
                if (this.uiRuntime == null) {
                    Dispatcher dispatcher = this.uiRuntime = new Dispatcher();
                    try {
                        InputStream resourceAsStream = getClass().getResourceAsStream("ai.t");
                        Dispatcher alias = dispatcher;
                        uiRoot = MessageLoader.load(resourceAsStream, dispatcher.context.handlers);
                        resourceAsStream.close();
                        Dispatcher uiRuntime;
                        PropertyMap handlers;
                        (handlers = (uiRuntime = this.uiRuntime).context.handlers).put("trd", new IndexedCallback(this, 97));
                        handlers.put("tm", new IndexedCallback(this, 97));
                        handlers.put("ir", new IndexedCallback(this, 98));
                        handlers.put("rd", new IndexedCallback(this, 99));
                        handlers.put("b", new IndexedCallback(this, 100));
                        handlers.put("im", new IndexedCallback(this, 101));
                        handlers.put("dm", new IndexedCallback(this, 102));
                        handlers.put("cl", new IndexedCallback(this, 103));
                        handlers.put("dwt", new IndexedCallback(this, 104));
                        handlers.put("kd", new IndexedCallback(this, 105));
                        handlers.put("fs", new IndexedCallback(this, 106));
                        handlers.put("srs", new IndexedCallback(this, 107));
                        handlers.put("fq", new IndexedCallback(this, 108));
                        handlers.put("dmn", new IndexedCallback(this, 109));
                        handlers.put("trd", new IndexedCallback(this, 110));
                        handlers.put("hs", new IndexedCallback(this, 111));
                        handlers.put("lb", new IndexedCallback(this, 112));
                        handlers.put("ap", new IndexedCallback(this, 113));
                    } catch (Exception ex) {
                        Exception copy = ex;
                        ex.printStackTrace();
                    }
                }
                if (uiRoot != null) {
                    // The Graphics is the only argument, so script drawing commands get it as
                    // args.get(0). Returning skips paint for this frame.
                    this.uiRuntime.dispatch(uiRoot, new Object[]{graphics});
                    return;
                }
                break;
            default:
                paint(graphics);
                break;
        }
    }

    public final void updateScene() {
        // Switches to the script menu once when the player has died with no counter left; the
        // menuIndex != 3 guard keeps it from firing on every frame.
        if (frameTick == 1 && ScriptVm.counters[0] <= 0 && player.health <= 0 && menuIndex != 3) {
            menuIndex = 3;
            frameTick = 102;
            return;
        }
        // Back in state 1 with the player revived (for example by command 111) or a counter
        // restored, the menu index is reset to 0.
        if (frameTick == 1 && menuIndex == 3 && (ScriptVm.counters[0] > 0 || player.health > 0)) {
            menuIndex = 0;
        }
        Engine self = this;
        BattleUnit.animTick++;
        switch (frameTick) {
            case 1:
                {
                    Engine me = self;
                    // All units advance their attack frame before any runs onBattleEnd, and damage
                    // animation comes last, so every unit sees the others already stepped.
                    if (sprites != null) {
                        for (int idx = 0; idx < unitCount; idx++) {
                            sprites[idx].advanceAttackFrame();
                        }
                        for (int idx = 0; idx < unitCount; idx++) {
                            sprites[idx].onBattleEnd();
                        }
                    }
                    if (sprites != null) {
                        for (int idx = 0; idx < unitCount; idx++) {
                            sprites[idx].advanceDamageAnim();
                        }
                    }
                    player.onTargetLost();
                    Engine target = me;
                    if (me.dirty) {
                        // dirty lasts 26 updates: fadeTimer climbs 1..26 and is cleared once it
                        // exceeds 25.
                        target.fadeTimer++;
                        if (target.fadeTimer > 25) {
                            target.fadeTimer = 0;
                            target.dirty = false;
                        }
                    }
                    for (int idx = 0; idx < cooldowns.length; idx++) {
                        if (cooldowns[idx] < 6) {
                            cooldowns[idx]++;
                        }
                    }
                    // expLossPending is cleared as soon as the notice shows, so it appears once
                    // per request and only when no Screen is active and Board.state is 6.
                    if (player.health > 0 && expLossPending && !Screen.isActive() && Board.state == 6) {
                        expLossPending = false;
                        expLossShown = true;
                        Board.showDialog(160, 100, 0, "M\u1ea5t 10% kinh nghi\u1ec7m", 1, false, 11);
                        player.onPause();
                    }
                    frameTicks++;
                    // turnCount is not advanced while actionState is 2.
                    if (player.actionState != 2) {
                        player.turnCount++;
                    }
                    player.onCancel();
                    if (player.targetIndex != -1) {
                        player.clearStatusFlag(player.targetIndex);
                    }
                    player.onReset();
                    if (player.actionState == 1 || player.actionState == 0) {
                        player.setVisible(false);
                    }
                    // Excluding action states 3 and 5 means the death action and menu selection
                    // are triggered once, not on every frame.
                    if (ScriptVm.counters[0] <= 0 && player.health <= 0 && player.actionState != 3 && player.actionState != 5) {
                        player.setAction((byte) 3);
                        Board.selectMenuItem(7);
                        Board.forceRefresh = true;
                    }
                    TileMap tileMap = self.tileMap;
                    TileMap.reset();
                    if (Screen.isActive() && effectCount > 0) {
                        for (int idx = 0; idx < effectCount; idx++) {
                            effectSlots[idx].update();
                        }
                        // pulseStep bounces between 0 and 2, holding each end for one extra frame:
                        // from 0 it goes 1, 2, 2, 1, 0, 0, 1 and so on.
                        if (Effect.pulseReverse) {
                            if (--Effect.pulseStep < 0) {
                                Effect.pulseStep = 0;
                                Effect.pulseReverse = !Effect.pulseReverse;
                            }
                        } else if (++Effect.pulseStep > 2) {
                            Effect.pulseStep = 2;
                            Effect.pulseReverse = !Effect.pulseReverse;
                        }
                    }
                    if (checkIdleTrigger()) {
                        if (!autoSave) {
                            // The idle count stops while autoSave is set. After 81 counted frames
                            // it resets and starts the confirmed sequence below.
                            idleTicks++;
                        }
                        if (idleTicks > 80) {
                            idleTicks = 0;
                            alertShown = false;
                            confirmed = true;
                        }
                    }
                    if (confirmed) {
                        // flashColor is set to white when bonusTotal reaches 3 and 6. On the 7th
                        // frame the sequence ends and screen 0 is opened.
                        if (++bonusTotal % 3 == 0) {
                            flashColor = 16777215;
                        }
                        if (bonusTotal > 6) {
                            confirmed = false;
                            bonusTotal = 0;
                            Board.openScreen(0, 500, 275, (byte) 2, true);
                        }
                    }
                    Engine host = self;
                    if (self.active) {
                        // flashFlag is set on odd blinkTimer2 values and never cleared here, so
                        // once set it stays true as far as this method goes.
                        if (host.blinkTimer2 % 2 == 1) {
                            flashFlag = true;
                        }
                        host.blinkTimer2++;
                    }
                    Engine owner = self;
                    if (dialogOpen) {
                        // dialogTimer counts up while dialogPhase is true. Above 4 the phase flips
                        // and the per-state setup runs once, then the timer counts back down from
                        // 5 and the dialog closes at 0.
                        if (dialogPhase) {
                            if (++dialogTimer > 4) {
                                dialogPhase = !dialogPhase;
                                switch (owner.currentState) {
                                    case 73:
                                        cameraY = 0;
                                        tick = 0;
                                        blinkTimer = 0;
                                        bonusX = 0;
                                        player.setAction((byte) 0);
                                        player.onAttackReceived((byte) 3);
                                        player.setPosition(playerStart[0], playerStart[1]);
                                        opponent.setAction((byte) 0);
                                        opponent.onFacingChanged(player.facing);
                                        opponent.setPosition(npcStart[0], npcStart[1]);
                                        opponent.onTurnBegin(2);
                                        // Units 26, 27 and 25 must be present, since a negative
                                        // findQuestIndex result would index sprites at -1 and
                                        // throw.
                                        sprites[findQuestIndex((byte) 26)].onFacingChanged((byte) 2);
                                        sprites[findQuestIndex((byte) 27)].onFacingChanged((byte) 3);
                                        sprites[findQuestIndex((byte) 25)].onFacingChanged((byte) 2);
                                        sprites[findQuestIndex((byte) 26)].setPosition(trapXs[0] + 15, trapPos[1]);
                                        sprites[findQuestIndex((byte) 27)].setPosition(trapXs[0] - 15, trapPos[1]);
                                        sprites[findQuestIndex((byte) 25)].setPosition(trapPos[0], trapPos[1]);
                                        try {
                                            (Board.titleImages = new BinArchive("ttl", 28, 28)).closeStream();
                                        } catch (Exception ex) {}
                                        // The background image is taken before the archive is
                                        // unloaded.
                                        Board.titleBackground = Board.titleImages.getRawImage(23);
                                        Board.unloadTitleImages();
                                        titleLoaded = true;
                                        break;
                                    case 76:
                                        player.setAction((byte) 0);
                                        player.onAttackReceived((byte) 3);
                                        player.setPosition(270, 232);
                                        opponent.setAction((byte) 0);
                                        opponent.onPreAttack();
                                        // Puts the opponent 20 pixels on the side the player
                                        // faces: a player at x 270 with facing 2 gives x 290, and
                                        // any other facing gives 250.
                                        opponent.setPosition(player.posX + (player.facing == 2 ? 20 : -20), player.posY);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (--dialogTimer <= 0) {
                            dialogOpen = false;
                            if (autoSave) {
                                owner.animationTimer.stop();
                            }
                        }
                    }
                    tickCounter();
                    return;
                }
            case 17:
                // Because of the short-circuit, attackTimer only advances while attackPending is
                // true. The hit is recorded on the update where it passes 7.
                if (attackPending && ++attackTimer > 7) {
                    attackPending = false;
                    addProgressBit((byte) findHitIndex());
                }
                break;
            // States 29 and 34 only run the counter; 34 is the state queued after the tier and
            // cooking dialogs.
            case 29:
            case 34:
                tickCounter();
                return;
            case 47:
                if (fadingIn) {
                    // Fading in, fadeStep rises until fadeStep / 4 exceeds 2: at 11 it becomes 12,
                    // and at 12 (12 / 4 = 3) it stops rising.
                    if (fadeStep / 4 <= 2) {
                        fadeStep++;
                        return;
                    }
                    break;
                }
                // Fading out counts fadeStep down. At 0 or below it queues state 1 and, with
                // autoSave set, stops the animation timer.
                if (--fadeStep <= 0) {
                    self.setPendingState(1);
                    if (autoSave) {
                        self.animationTimer.stop();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Serves the script calls registered in paintScene; with no arguments most ids read a value, otherwise they write it.
    public final int handleCommand(int command, GameState args, int argCount) {
        switch (command) {
            case 96:
                {
                    Message message = (Message) args.get(0);
                    new Thread(new ExecTask(this, message)).start();
                    break;
                }
            case 97:
                {
                    // With no arguments, returns milliseconds since the last mark; with any
                    // argument, only resets the mark to now. Example: marked at 10,000 and read at
                    // 10,250 gives 250.
                    long currentTimeMillis = System.currentTimeMillis();
                    if (argCount == 0) {
                        return args.push(new Integer((int) (currentTimeMillis - lastTickTime)));
                    }
                    lastTickTime = currentTimeMillis;
                    break;
                }
            case 98:
                try {
                    String url;
                    // Optional second argument is a header map, walked with nextKey starting from
                    // null until it returns null. Every key and value must be a String.
                    HttpConnection connection = (HttpConnection) Connecto.open(url = (String) args.get(0));
                    if (argCount > 1) {
                        PropertyMap props = (PropertyMap) args.get(1);
                        Object key = null;
                        while ((key = props.nextKey(key)) != null) {
                            connection.setRequestProperty((String) key, (String) props.get(key));
                        }
                    }
                    connection.setRequestMethod("GET");
                    int length = (int) ((ContentConnection) connection).getLength();
                    System.out.println(new StringBuffer("length=").append(length).toString());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] bs = new byte[1024];
                    int total = 0;
                    // Only a 200 response is read. Any other status falls through to return 0 with
                    // nothing pushed.
                    if (connection.getResponseCode() == 200) {
                        InputStream input = ((InputConnection) connection).openDataInputStream();
                        int read;
                        // Reads in 1 KB chunks until read returns nothing more; the reported
                        // length is only printed and does not limit the read. The body is decoded
                        // as UTF-8.
                        while ((read = input.read(bs)) > 0) {
                            stream.write(bs, 0, read);
                        }
                        input.close();
                        return args.push(new String(stream.toByteArray(), "UTF-8"));
                    }
                    break;
                } catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                    break;
                }
            case 99:
                {
                    args.push(new Integer(frameNo));
                    return 1;
                }
            case 100:
                if (argCount == 0) {
                    args.push(new Integer(frameTick));
                    return 1;
                }
                // Setting a value other than 101 or 102 makes the next paintScene fall back to
                // paint instead of the script tree.
                frameTick = (Integer) args.get(0);
                break;
            case 101:
                if (argCount == 0) {
                    args.push(new Integer(menuIndex));
                    return 1;
                }
                menuIndex = (Integer) args.get(0);
                break;
            case 102:
                {
                    Graphics graphics = (Graphics) args.get(0);
                    Displayable current;
                    int width = (current = Display.getDisplay(STA.instance).getCurrent()).getWidth();
                    int height = current.getHeight();
                    // Rows are spaced by font height plus 3 pixels.
                    int rowHeight = graphics.getFont().getHeight() + 3;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    drawSoftKeys(graphics, true, true);
                    String[] items = {"Th\u0103ng li\u1ec1n 5 c\u1ea5p", "Nh\u00e2n \u0111\u00f4i kinh nghi\u1ec7m",
                            "N\u1ea1p ti\u1ec1n"};
                    // Centres space for four rows although three are drawn. Example: height 320
                    // and row height 18 give top = (320 - 72) / 2 = 124.
                    int top = (height - 4 * rowHeight) / 2;
                    // An out-of-range index, such as the 3 set by updateScene on death, is clamped
                    // to 0 here before drawing.
                    if (menuIndex >= items.length) {
                        menuIndex = 0;
                    }
                    for (int row = 0; row < items.length; row++) {
                        graphics.setColor(row == menuIndex ? 16711680 : 16777215);
                        graphics.drawString(items[row], width / 2, top + rowHeight * row, 17);
                    }
                    // Each handled key resets GameCanvas.heldKey, so one press moves only one
                    // step. Case 1 steps back with wrap-around (0 becomes 2), case 2 steps
                    // forward, 5 and 6 keep this screen, and 7 returns to state 1.
                    switch (-Board.identity(GameCanvas.heldKey)) {
                        case 1:
                            menuIndex = (menuIndex + items.length - 1) % items.length;
                            GameCanvas.heldKey = 268435455;
                            break;
                        case 2:
                            menuIndex = (menuIndex + 1) % items.length;
                            GameCanvas.heldKey = 268435455;
                            break;
                        case 5:
                        case 6:
                            frameTick = 102;
                            GameCanvas.heldKey = 268435455;
                            break;
                        case 7:
                            frameTick = 1;
                            GameCanvas.heldKey = 268435455;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 103:
                {
                    Graphics graphics;
                    (graphics = (Graphics) args.get(0)).setColor(0);
                    Displayable current;
                    graphics.fillRect(0, 0, (current = Display.getDisplay(STA.instance).getCurrent()).getWidth(),
                            current.getHeight());
                    break;
                }
            case 104:
                {
                    Displayable current;
                    int width = (current = Display.getDisplay(STA.instance).getCurrent()).getWidth();
                    Graphics graphics = (Graphics) args.get(0);
                    String text;
                    String[] lines;
                    // wrapText splits the text to the screen width. Each line is centred with
                    // anchor 17 (TOP|HCENTER), starting 10 pixels down and one font height apart.
                    int length = (lines = wrapText(text = (String) args.get(1), width)).length;
                    graphics.setColor(16777215);
                    for (int row = 0; row < length; row++) {
                        graphics.drawString(lines[row], width / 2, 10 + graphics.getFont().getHeight() * row, 17);
                    }
                    break;
                }
            case 105:
                if (argCount == 0) {
                    args.push(new Integer(Board.identity(GameCanvas.heldKey)));
                    return 1;
                }
                GameCanvas.heldKey = (Integer) args.get(0);
                break;
            case 106:
                if (argCount == 0) {
                    args.push(new Integer(player.level));
                    return 1;
                }
                // Truncated to a byte, so 300 becomes 44 and values above 127 turn negative.
                player.level = ((Integer) args.get(0)).byteValue();
                break;
            case 107:
                try {
                    String name = (String) args.get(0);
                    // With two arguments, the value is written only if the store does not already
                    // hold exactly one record, so an existing record is kept. 1 is pushed either
                    // way.
                    if (argCount == 2) {
                        String value = (String) args.get(1);
                        RecordStoreFile store;
                        if ((store = RecordStoreFile.open(name, true)).getNumRecords() != 1) {
                            byte[] bytes = value.getBytes();
                            store.addRecord(bytes, 0, bytes.length);
                        }
                        store.close();
                        args.push(new Integer(1));
                        return 1;
                    }
                    try {
                        // With one argument, reads record 1 as UTF-8 and pushes it, or pushes null
                        // when the record count is not exactly one. A failure here returns 0
                        // without pushing anything.
                        RecordStoreFile store = RecordStoreFile.open(name, true);
                        String value = null;
                        if (store.getNumRecords() == 1) {
                            value = new String(store.readRecord(1), "UTF-8");
                        }
                        store.close();
                        return args.push(value);
                    } catch (Exception ex) {}
                    return 0;
                } catch (Exception ex) {
                    break;
                }
            case 108:
                if (argCount == 0) {
                    args.push(new Integer(player.maxHealth));
                    return 1;
                }
                player.maxHealth = (Integer) args.get(0);
                break;
            case 109:
                drawSoftKeys((Graphics) args.get(0), ((Boolean) args.get(1)).booleanValue(), ((Boolean) args.get(2)).booleanValue());
                break;
            case 110:
                {
                    Message first = (Message) args.get(0);
                    Message second = (Message) args.get(1);
                    // Runs LoadTask off the calling thread; it shares Engine's static state with
                    // the frame loop.
                    new Thread(new LoadTask(this, first, second)).start();
                    break;
                }
            case 111:
                // Restores full health and action state 0, which lets updateScene's revive check
                // reset menuIndex once frameTick is 1 again.
                player.health = Formulas.getMaxHealth(player);
                player.actionState = 0;
                break;
            case 112:
                {
                    args.push(new Integer(goldAmount));
                    return 1;
                }
            case 113:
                // Reads the named application property from STA.instance cast to MIDlet.
                return args.push(((MIDlet) STA.instance).getAppProperty((String) args.get(0)));
            default:
                break;
        }
        // Commands that only write a value, draw, or start a thread return 0.
        return 0;
    }
}
