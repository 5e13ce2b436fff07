/*
 * Drives the game's screen state machine and keeps nearly all session state in static fields. A
 * caller queues a screen with setPendingState. A later applyPendingState moves that value into
 * frameTick, runs the exit step for the screen being left, then runs the entry step for the new
 * one, which loads images, sets icons and builds item or action lists. update does the per-frame
 * work of state 1: camera panning, ordering sprites by depth and ticking status timers. reset puts
 * every field back to its starting value between sessions and needs player and companion to exist
 * already.
 */
package game;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.TextTable;
import unnamed.BinArchive;
import unnamed.InventoryStore;
import unnamed.Player2;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Monster;
import unnamed.Input;
import unnamed.Effect;
import unnamed.BattleUnit2;
import unnamed.ImageTransform;
import unnamed.AssetCache;
import unnamed.AnimationTimer;

public final class Engine {
    public static byte mode = 0;
    /**
     * Current screen state; every switch in applyPendingState and update branches on this value.
     */
    public static int frameTick;
    public static int selectedIndex = -1;
    private int previousState = -1;
    /**
     * -1 means no transition is queued; any non-negative value is used up by the next
     * applyPendingState and set back to -1.
     */
    private int pendingState = -1;
    public TileMap tileMap;
    public static BattleUnit player;
    public static BattleUnit companion;
    /**
     * Room for 30 units; only indexes below unitCount are valid, and update sorts only that
     * prefix.
     */
    public static BattleUnit[] sprites = new BattleUnit[30];
    public static int unitCount;
    private static Image bannerImage;
    public static Effect[] effectSlots = new Effect[30];
    public static int effectCount;
    public static boolean expLossPending;
    public static int selectedIndex2;
    private static boolean flashFlag;
    public static int flashColor = -1;
    private static BattleUnit dialogNpc;
    public static int tick;
    public static int cameraY;
    public static int count;
    public boolean active2 = true;
    private int fadeTimer;
    private boolean dirty;
    private byte bannerFrame;
    private int offsetX;
    private int offsetY;
    private int frameIndex;
    private byte anchor;
    private AnimationTimer animationTimer;
    private int pageIndex;
    private int pageNumber;
    private int lineStart = 0;
    private int charOffset = 0;
    private byte[] saveData = null;
    private String message = null;
    private TextTable dialog;
    private static boolean bonusDrop2;
    private static boolean bonusDrop6;
    private static boolean bonusDrop19;
    public static boolean item15Unlocked;
    private static boolean item16Unlocked;
    public static boolean bonusDrop5;
    public static boolean item6Unlocked;
    public static boolean bonusDrop16;
    public static boolean busy2;
    private static boolean questFlag;
    private static boolean questDone;
    private static int questStep;
    public static boolean hudHidden;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    public static int bonusCount;
    private static boolean bonusShown;
    public static boolean shopOpen;
    public static boolean shopVisited;
    public static int shopIndex;
    public static boolean storyFlag;
    private static int storyStep;
    public static boolean messageShown;
    private static String messageText;
    public static boolean overlayOpen;
    private static int[] cookTimes = new int[4];
    private static int cookSlot = 0;
    private static byte[] slotStates = {1, 1, 1, 1};
    /**
     * Each of the six entries starts at 6, and reset restores 6 instead of zero.
     */
    public static int[] cooldowns = {6, 6, 6, 6, 6, 6};
    public static byte[] cellValues = new byte[6];
    private static Image[] cookImages = null;
    public static byte targetMonster;
    public static int lastDish;
    public static boolean alertShown;
    public static boolean warningShown;
    public static boolean askedToBuy;
    public static boolean batchFull;
    public static boolean batchReady;
    public static int dishCount;
    private static int cookTimer;
    private static int cookStage = 1;
    private static int cellCount;
    private static int cursorY;
    public static boolean attackPending;
    private static int attackTimer;
    private int scrollOffset;
    private static int bonusX;
    private static int blinkTimer;
    private boolean active;
    private int blinkTimer2;
    private static int animTimer;
    private int scoreValue;
    private int bonusValue;
    private static int comboCount;
    private static int itemScale = 1;
    private static int comboBest;
    private static int lineCount;
    private static int missCount;
    private static int hitCount;
    private static String creditsText;
    private static String titleText;
    private static int endTimer;
    private static int fadeStep;
    public static boolean fadingIn;
    private static int hintTimer;
    private static String emptyText = "";
    private static boolean noticeShown;
    public static int rewardCount;
    private static int goldDelta;
    public static byte[] foodIds;
    /**
     * Fifteen x,y pairs that entering state 3 installs as cursorPositions.
     */
    private static final int[][] positionTable = {{152, 125}, {116, 167}, {78, 139}, {25, 155}, {37, 202}, {87, 234}, {142, 216},
            {184, 179}, {200, 135}, {180, 82}, {216, 50}, {152, 66}, {118, 97}, {72, 83}, {45, 44}};
    private static int[][] cursorPositions;
    private static int[][] markerTable;
    private static int[][] markerPositions;
    private static int animFrame;
    private static int animTick;
    private static Image[] cellImages;
    private static int foodIndex;
    private static int[] bestScores;
    public static byte[] levels;
    private static byte[] actionCodes;
    private static int animTimer2;
    private static int markStart;
    private static int markEnd;
    private static int markCount;
    public static boolean hintVisible;
    public static boolean showMessage;
    public static boolean confirmPending;
    public static boolean busy;
    private static int menuY;
    private static int actionIndex;
    public static boolean actionPending;
    private static int menuHeight;
    private static int menuTop;
    private static int menuX;
    private static int tabIndex;
    private boolean cameraLocked;
    private static String resultText;
    public static boolean passingNight;
    /**
     * setPendingState always sets this to true, so transitions it queues run both the exit and the
     * entry steps.
     */
    private boolean firstFrame = true;
    private int moveTarget = 0;
    private int moveDx;
    private int moveDy;
    private static int lineLength;
    private static boolean exiting;
    public static boolean battleState;
    public static int dialogId;
    public static boolean dialogPending;
    private static long startTime;

    /**
     * Does nothing until a state is queued. The queued state then becomes frameTick and the old
     * one is kept in previousState, so the entry branches can tell which screen the player came
     * from.
     */
    public final void applyPendingState() {
        if (pendingState < 0) return;
        previousState = frameTick;
        frameTick = pendingState;
        pendingState = -1;
        // When the flag is false the state still changes, but the exit and entry steps are skipped
        // for this call and the flag is set again.
        if (!firstFrame) { firstFrame = true; return; }
        Engine self = this;

        switch (previousState) {
            case 1: if (messageShown) { messageShown = false; messageText = ""; } break;
            case 17:
                // Releasing the archive and clearing the cell images means a later entry into
                // state 17 loads the archive again, because that branch only builds it when
                // gaugeImages is null.
                if (GameScreen.gaugeImages != null) { GameScreen.gaugeImages.release(); GameScreen.gaugeImages = null; }
                for (int i = 0; i < cellImages.length; i++) { if (cellImages[i] != null) cellImages[i] = null; }
                break;
            case 29:
            case 34:
                if (self.previousState != 29 && self.previousState != 34) { self.dialog = null; GameScreen.setFlag(5, 0); }
                break;
            case 30: creditsText = null; titleText = null; GameScreen.unloadTitleImages(); break;
            case 42:
                // The check runs only when leaving state 42 for state 1, and only when Input has
                // no pending entries.
                if (frameTick == 1) {
                    boolean allOk = false;
                    if (Input.pendingCount <= 0) {
                        allOk = true;
                        // Stops at the first of slots 0 to 69 that does not return 1, so allOk
                        // stays true only if all seventy pass.
                        for (int i = 0; i < 70; i++) { if (Input.checkSlot(i, true) != 1) { allOk = false; break; } }
                        // the closing slot is only checked once every earlier slot passed
                        if (allOk) Input.checkSlot(70, true);
                    }
                    // A failed check opens 87 only while busy2 is set and then clears busy2, so
                    // that path fires once; a passing check always opens 68.
                    if (!allOk) {
                        if (busy2) { self.open(87, true); busy2 = false; }
                    } else self.open(68, true);
                }
                break;
            case 47: passingNight = false; break;
        }

        switch (frameTick) {
            case 1:
                // The banner and the three cooking images are built only when null, so coming back
                // to state 1 reuses them until reset clears them.
                if (bannerImage == null)
                    bannerImage = ImageTransform.scaleImage(GameScreen.mainImages.getRawImage(50), "Nokia".equals("sonyericsson") ? 80 : 56);
                if (cookImages == null) {
                    cookImages = new Image[3];
                    for (int i = 0; i < cookImages.length; i++)
                        cookImages[i] = ImageTransform.scaleImage(GameScreen.mainImages.getImage(61, (byte)0), 100*(i+1)/3);
                }
                break;
            case 2: setIcon(0, 0, 40); setIcon(1, 528441, 75); break;
            case 3:
                GameScreen.playSfx(22); GameScreen.playSfx(8); GameScreen.playSfx(5);
                markerPositions = markerTable;
                cursorPositions = positionTable;
                // Builds a fresh world. The player and the companion always take sprite slots 0
                // and 1, and unitCount becomes 2.
                tileMap = new TileMap(this);
                player = new Player2(this, 144, 144, (byte)2);
                companion = new BattleUnit2(this, 48, 96);
                sprites = new BattleUnit[30];
                unitCount = 0;
                sprites[unitCount++] = player;
                sprites[unitCount++] = companion;
                // Queues state 1 instead of switching directly, so the move happens on the next
                // applyPendingState call.
                self.setPendingState(1); break;
            case 10: setIcon(0, 0, 40); selectedIndex2 = 0; break;
            case 11: selectedIndex2 = -1; setIcon(2, 6476, 68); setIcon(1, 526649, 70); setIcon(0, 0, 40); break;
            case 12: setIcon(1, 526649, 70); setIcon(0, 0, 40); selectedIndex2 = -1; scrollOffset = -1; break;
            case 13: setIcon(1, 526649, 70); setIcon(0, 0, 40); selectedIndex2 = -1; break;
            case 14:
                GameScreen.loadTextPages();
                setIcon(1, 526649, 70); setIcon(0, 0, 40);
                // The cursor is kept when returning from the detail screen 16 and cleared on any
                // other entry.
                if (previousState != 16) selectedIndex2 = -1;
                break;
            case 15:
                // Coming back from state 60 puts the cursor on entry 3; any other source starts it
                // at 0.
                selectedIndex2 = previousState == 60 ? 3 : 0;
                setIcon(0, 0, 40); setIcon(1, 526649, 70); break;
            case 16: {
                byte id;
                boolean selectable;
                boolean showOwned;
                boolean showRecipe;
                // Details can only be opened from state 14 or 42; from any other state the method
                // returns without building text.
                switch (previousState) {
                    case 14:
                        // A negative first entry shifts the lookup by one. For example, with
                        // selectedIndex2 = 2 and itemIds[0] = -1, the id is read from itemIds[3].
                        id = Input.itemIds[selectedIndex2 + (Input.itemIds[0] < 0 ? 1:0)];
                        selectable = selectedIndex2 != 0 || Input.itemIds[selectedIndex2] < 0;
                        showOwned = true; showRecipe = false; break;
                    case 42:
                        id = foodIds[selectedIndex2];
                        selectable = true; showOwned = tabIndex == 1; showRecipe = tabIndex == 0; break;
                    default: return;
                }
                buildQuestText(id, selectable, showOwned, showRecipe); break;
            }
            case 17: {
                GameScreen.loadStage(1);
                foodIndex = -1;
                // Scans from 14 down to 0 and loads the stats of the highest index with its
                // progress bit set.
                for (int i = 14; i >= 0; i--) if (hasProgressBit((byte)i)) { loadStats(i); break; }
                cookStage = 1; attackTimer = 0;
                // A held item from 14 down to 1 overrides the stats loaded above and sets
                // attackPending; index 0 is not checked here.
                for (int i = 14; i > 0; i--) if (Input.hasItem((byte)i)) { loadStats(i); attackPending = true; break; }
                // Any failure while opening the archive is swallowed, which leaves gaugeImages
                // null.
                try { if (GameScreen.gaugeImages == null) { GameScreen.gaugeImages = new BinArchive("wld", 21, 42); GameScreen.gaugeImages.closeStream(); } } catch (Exception e2) {}
                break;
            }
            case 18: setIcon(1, 526649, 70); setIcon(0, 0, 40); selectedIndex2 = 0; tabIndex = 1; break;
            case 19: setIcon(2, 6476, 68); setIcon(1, 526649, 70); setIcon(0, 0, 40); count = computeCookTime(dishCount); break;
            case 29: Player2.actionCooldown = 10; break;
            case 30: {
                GameScreen.stageImage = GameScreen.titleImages.getRawImage(23);
                startTime = System.currentTimeMillis();
                fadingIn = true;
                setIcon(2,0,90); setIcon(1,0,70); setIcon(0,0,40);
                loadTexts(0); GameScreen.loadStage(1); break;
            }
            case 36: setIcon(2,0,90); setIcon(1,0,70); setIcon(0,0,40); endTimer = 0; break;
            case 42:
                // tabIndex is reset on every entry, but it only switches to 1 after a fresh entry
                // that finds an available item, because a return from 16 skips that scan.
                tabIndex = 0;
                if (previousState != 16) {
                    setIcon(2,6476,68); setIcon(1,526649,70); setIcon(0,0,40); selectedIndex2 = 0;
                    GameScreen.loadTextPages();
                    for (int i = 0; i < Input.itemIds.length; i++) {
                        // Every entry after the first is checked with the second argument true;
                        // the first is checked with false.
                        if (Input.isAvailable(Input.itemIds[i], i>0)) { tabIndex = 1; break; }
                    }
                }
                updateItemSelection();
                break;
            case 43: setIcon(2,6476,68); setIcon(1,526649,70); setIcon(0,0,40); selectedIndex2 = 0; tabIndex = 0; break;
            case 44: setIcon(2,6476,68); setIcon(1,526649,70); setIcon(0,0,40); selectedIndex2 = -1; break;
            case 45: {
                setIcon(2,6476,68); setIcon(1,526649,70); setIcon(0,0,40);
                // actionIndex defaults to 1 and the list is rebuilt from an empty buffer on each
                // entry.
                actionIndex = 1; initBuffer();
                // When the required item is held, code 13 is the only entry and the rest of this
                // case is skipped.
                if (GameScreen.hasRequiredItem(targetMonster)) { appendByte((byte)13); break; }
                boolean noItem = true;
                // Code 13 is added when none of slots 0 to 12 holds targetMonster, except for
                // monster 15, which adds 13 at the end instead.
                for (byte s = 0; s <= 12; s++) if (Input.slotItem(s, false) == targetMonster) noItem = false;
                if (noItem && targetMonster != 15) appendByte((byte)13);
                // Each drop is copied in order unless a per-monster rule hides it: some monsters
                // hide one specific drop until their bonus flag is set, and the rest hide drops 6,
                // 15 and 16 until those items are unlocked.
                for (int i = 0; i < Monster.dropItems[targetMonster].length; i++) {
                    switch (targetMonster) {
                        case 2: if (Monster.dropItems[targetMonster][i] == 17 && !bonusDrop2) continue; break;
                        case 5: if (Monster.dropItems[targetMonster][i] == 4  && !bonusDrop5) continue; break;
                        case 6: if (Monster.dropItems[targetMonster][i] == 17 && !bonusDrop6) continue; break;
                        case 16: if (!bonusDrop16) switch (Monster.dropItems[targetMonster][i]) { case 4: case 5: continue; } break;
                        case 19: if (Monster.dropItems[targetMonster][i] == 17 && !bonusDrop19) continue; break;
                        default:
                            switch (Monster.dropItems[targetMonster][i]) {
                                case 6: if (!item6Unlocked) continue; break;
                                case 15: if (!item15Unlocked) continue; break;
                                case 16: if (!item16Unlocked) continue; break;
                            }
                    }
                    appendByte(Monster.dropItems[targetMonster][i]);
                }
                if (targetMonster != 15) {
                    switch (Monster.getFlag(targetMonster)) {
                        case 1: case 2: case 3:
                            // Monster 0 with flag 2 is the one case among flags 1 to 3 that does
                            // not add code 14.
                            if (targetMonster != 0 || Monster.getFlag(targetMonster) != 2) appendByte((byte)14);
                            break;
                    }
                } else {
                    boolean hasSwap = false;
                    // Code 16 is added at most once, by first checking whether actionCodes already
                    // contains it.
                    if (item16Unlocked) for (int i = 0; i < actionCodes.length; i++) if (actionCodes[i] == 16) { hasSwap = true; break; }
                    if (!hasSwap && item16Unlocked) appendByte((byte)16);
                    if (Input.checkSlot(4, true) == 2) appendByte((byte)14);
                    appendByte((byte)13);
                }
                // The cursor starts on the first 14 found in actionCodes; if there is none it
                // stays at 1.
                for (int i = 0; i < actionCodes.length; i++)
                    if (actionCodes[i] == 14) { actionIndex = i; break; }
                break;
            }
            case 47:
                // Set here and cleared by the state 47 exit step above, so it is true only while
                // this screen is active.
                passingNight = true;
                setIcon(2,0,90); setIcon(1,0,70); setIcon(0,0,40);
                fadeStep = 0; fadingIn = true;
                GameScreen.showDialog(160, 100, 0, "Qua một đêm……", 1, false, 11);
                break;
            case 48:
                resultText = "";
                // Only the first owned item from 9 to 16 is used up. For example, owning item 11
                // consumes one, calls unlockRecipe(2) and names items 11 and 3 in the message. If
                // none is owned, an empty message is shown.
                for (byte g = 9; g <= 16; g++) {
                    if (InventoryStore.contains(g)) {
                        InventoryStore.consume(g, 1); unlockRecipe(g - 9);
                        resultText = resultText + "Mất #" + ItemInfo.names[g] + "#,#" + ItemInfo.names[g-8] + "# mở khóa nấu ăn!"; break;
                    }
                }
                GameScreen.showDialog(160, 119, 0, resultText, 1, false, 11);
                break;
            case 51: GameScreen.showDialog(160, 100, 0, "Cần #400# vàng, có ở lại không?", 2, false, 11); break;
            case 60: GameScreen.menuCode = 0; GameScreen.menuLevel = 0; GameScreen.loadTitleImages(); break;
        }
    }

    /**
     * Needs player and companion to be non-null, since both have onUpdate called without a check;
     * the attack reset runs only once a map exists.
     */
    public final void reset() {
        if (tileMap != null) TileMap.resetAttack();
        AssetCache.clear();
        GameScreen.setFlag(1, 0); GameScreen.setFlag(3, 0); GameScreen.setFlag(4, 0);
        resetProgress(); player.onUpdate(); companion.onUpdate();
        // The effect array is reused if present, which keeps its length of 30.
        if (effectSlots == null) effectSlots = new Effect[30];
        else for (int i = 0; i < 30; i++) if (effectSlots[i] != null) effectSlots[i] = null;
        battleState = false; flashFlag = false; flashColor = -1; dialogId = -1; dialogPending = false;
        selectedIndex = -1; exiting = false; active2 = true; fadeTimer = 0;
        dirty = false; bannerFrame = 0; offsetX = 0; offsetY = 0; frameIndex = 0; anchor = 0;
        expLossPending = false; pageIndex = 0; pageNumber = 0; lineStart = 0; charOffset = 0;
        saveData = null; message = null; dialog = null;
        bonusDrop16 = false; item6Unlocked = false; bonusDrop5 = false; item16Unlocked = false; item15Unlocked = false;
        bonusDrop19 = false; bonusDrop6 = false; bonusDrop2 = false; busy2 = false;
        questFlag = false; questDone = false; questStep = 0; hudHidden = false;
        soundEnabled = true; musicEnabled = true; bonusCount = 0; bonusShown = false;
        shopOpen = false; shopVisited = false; shopIndex = 0; storyFlag = false; storyStep = 0;
        messageShown = false; messageText = null;
        cookTimes = new int[4]; cookSlot = 0;
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = 6;
        cellValues = new byte[6];
        // Dropping the cooking images makes the next entry into state 1 rebuild all three.
        if (cookImages != null) {
            for (int i = 0; i < cookImages.length; i++) cookImages[i] = null;
            cookImages = null;
        }
        targetMonster = -1; lastDish = -1;
        alertShown = false; warningShown = false; askedToBuy = false; batchFull = false; batchReady = false;
        dishCount = 0; cookTimer = 0; cookStage = 1; cursorY = 0; cellCount = 0;
        attackPending = false; attackTimer = 0; scrollOffset = 0;
        cameraY = 0; tick = 0; blinkTimer = 0; bonusX = 0;
        active = false; blinkTimer2 = 0; animTimer = 0; scoreValue = 0; bonusValue = 0;
        comboCount = 0; itemScale = 1; comboBest = 0; lineCount = 0; missCount = 0; hitCount = 0;
        creditsText = null; titleText = null; endTimer = 0; fadeStep = 0; fadingIn = false;
        hintTimer = 0; emptyText = ""; noticeShown = false; rewardCount = 0; goldDelta = 0;
        foodIds = null; animFrame = 0; animTick = 0;
        // Entries are cleared but the array keeps its size; it is only allocated here, at three
        // slots, when still null.
        if (cellImages != null) {
            for (int i = 0; i < cellImages.length; i++) cellImages[i] = null;
        } else cellImages = new Image[3];
        foodIndex = 0;
        // Walks bestScores by its own length and clears levels at the same indexes, so levels must
        // be at least as long.
        for (int i = 0; i < bestScores.length; i++) { bestScores[i] = 0; levels[i] = 0; }
        animTimer2 = 0; markEnd = -1; markStart = -1; markCount = 0;
        hintVisible = false; showMessage = false; confirmPending = false; busy = false;
        menuY = 0; actionIndex = 0; actionPending = false;
        menuX = 0; menuTop = 0; menuHeight = 0; tabIndex = 0;
        cameraLocked = false; resultText = null; passingNight = false;
    }

    /**
     * Sets the flag before the state, so the queued transition always runs its exit and entry
     * steps.
     */
    public final void setPendingState(int state) { firstFrame = true; pendingState = state; }

    public final void update() {
        switch (frameTick) {
            case 1: {
                Engine self = this;
                updateCamera();
                Engine s = self;
                // Pans only while a move is locked and steps remain, moving by moveDx and moveDy
                // each frame.
                if (self.cameraLocked && s.moveTarget > 0) {
                    tick += s.moveDx; cameraY += s.moveDy;
                    // Positions are clamped at 0 but have no upper bound here.
                    if (tick < 0) tick = 0; if (cameraY < 0) cameraY = 0;
                    // Passes the change since the last frame, because bonusX and blinkTimer hold
                    // the last values applied. For example, tick 10 with moveDx 4 becomes 14,
                    // passes 4 and stores 14.
                    s.tileMap.viewer.setViewX(tick - bonusX);
                    s.tileMap.viewer.setViewY(cameraY - blinkTimer);
                    bonusX = tick; blinkTimer = cameraY;
                    s.moveTarget--;
                    // Stops the timer on the frame the count reaches zero, so the pan lasts
                    // exactly the moveTarget frames it started with.
                    if (s.moveTarget <= 0) s.animationTimer.stop();
                }
                // keep sprites ordered by their y position
                if (sprites != null) {
                    // Each pair is compared and swapped through dialogNpc, which is left holding
                    // the last swapped unit; units with equal posY are never swapped.
                    for (int i = 0; i < unitCount-1; i++)
                        for (int j = i+1; j < unitCount; j++)
                            if (sprites[i].posY > sprites[j].posY) { dialogNpc = sprites[i]; sprites[i] = sprites[j]; sprites[j] = dialogNpc; }
                }
                if (sprites != null) for (int i = 0; i < unitCount; i++) sprites[i].tickStatusTimers();
                // Increments first and then takes the remainder, so the value cycles 0, 1, 2, 3
                // and wraps from 3 back to 0.
                Monster.clipOffset = ++Monster.clipOffset % 4;
                Input.flush(); GameScreen.tryOpenMenu();
                break;
            }
        }
    }

    /**
     * Stops growing once the code passes 32, so the highest value it reaches from here is 33.
     */
    private static void tickCounter() { if (GameScreen.stageCode <= 32) GameScreen.stageCode++; }

}
