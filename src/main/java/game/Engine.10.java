/*
 * Turns one frame of key and touch input into game actions by switching on the static state value.
 * It covers walking, attacking, gathering and shortcuts on the map (state 1), a ring of six menu
 * tabs (states 10 to 15), the kitchen (18 and 19), the shop (42), a free cursor (17) and scrolling
 * text (16 and 60), plus many message states that only wait for a confirm key. Each state reads
 * GameScreen.readKey for pressed keys and, where movement or repeat is needed, for held keys.
 * Codes from 1001 and 1101 upward are touch targets, turned into list or tab indices by
 * subtracting that base. Screen changes always go through setPendingState, and the cursor fields
 * selection, popupIndex, tabIndex, listTop and scrollTop are shared by every menu, so a state
 * relies on the values left by the one before unless it resets them itself. Inventory, units and
 * the player are read and changed through static fields and the InventoryStore, Formulas and
 * BattleState helpers.
 */
package game;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.KeyState;
import unnamed.InventoryStore;
import unnamed.Player2;
import unnamed.Formulas;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Monster;
import unnamed.Input;
import unnamed.BattleState;

/**
 * Keeps nearly all game state in static fields shared by every instance; only previousState,
 * scrollTop and a few others belong to the instance that runs handleInput.
 */
public final class Engine
{
    public static byte gameMode = 0;
    /**
     * Selects which branch of handleInput runs; the method only reads it and requests changes
     * through setPendingState.
     */
    public static int state;
    /**
     * Starts at -1; the system tab sets it to 2 just before opening screen 14 or screen 15.
     */
    public static int returnScreen = -1;
    /**
     * State that the text screens 16 and 60 return to when closed; starts at -1.
     */
    private int previousState = -1;
    public static GameScreen screen;
    public TileMap tileMap;
    /**
     * The player's unit; state 1 drives its movement, scan, gathering and attack actions through
     * it.
     */
    public static BattleUnit player;
    public static BattleUnit partner;
    /**
     * Holds up to 30 units; state 1 finds a touched unit here through findUnitIndex and treats
     * that entry as a Monster.
     */
    public static BattleUnit[] units = new BattleUnit[30];
    public static int tick;
    private static Image backgroundImage;
    public static int phase;
    /**
     * Cursor shared by every menu state: a grid cell in state 11, a list row in 12 to 14, one of
     * five entries in 15, a recipe row in 18 and a shop row in 42. In states 11 to 14 a negative
     * value means focus is on the tab bar rather than the list.
     */
    public static int selection;
    private static BattleUnit targetUnit;
    public static int timer;
    /**
     * Number of dishes to cook in state 19, kept between 0 and maxCookable(recipeIndex) by the
     * left and right keys.
     */
    public static int cookAmount;
    public boolean active = true;
    private byte subState;
    private byte[] buffer = null;
    private String pendingText = null;
    public static boolean hudHidden;
    public static boolean mapChanged;
    /**
     * Blocks the two map keys that open state 10 and state 2.
     */
    public static boolean menuLocked;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean autoSave;
    /**
     * Set when the map raises its warning; while it is true and GameScreen.dialogType is 1, map
     * input can only close that message.
     */
    public static boolean warningShown;
    private static String statusText;
    public static boolean tutorialDone;

    // Ingredients and amounts consumed by the cooking recipes
    private static byte[][] recipeIngredients = {{17, 18, 19}, {20, 21, 22}, {23, 24, 25}, {26, 27, 28}};
    /**
     * Per-slot multipliers for the three ingredients of recipes 0 to 3; the amount taken is
     * cookAmount times the entry.
     */
    private static byte[][] recipeAmounts = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
    /**
     * Used by recipes 4 to 7 at row recipeIndex - 4: the first three entries are consumed one by
     * one and the fourth is passed to InventoryStore.consumeGroup.
     */
    private static byte[][] specialIngredients = {{29, 30, 31, 8}, {29, 30, 32, 9}, {29, 30, 33, 10}, {29, 30, 34, 11}};
    /**
     * Multiplier for each column of specialIngredients, shared by all four special recipes; index
     * 3 scales the group entry.
     */
    private static byte[] specialAmounts = {1, 1, 1, 1};

    /**
     * Result of player.getTouchedUnit after a scan; a negative value means no unit was touched.
     */
    public static byte touchedUnit;
    /**
     * Notice and prompt flags: while one is true, its state routes keys to updating or closing
     * that message instead of to the list.
     */
    public static boolean itemPromptShown;
    public static boolean buyNoticeShown;
    public static boolean sellNoticeShown;
    public static boolean tradeNoticeShown;
    public static boolean shopPromptShown;
    public static boolean cookNoticeShown;
    /**
     * Recipe chosen in state 18 as tabIndex * 4 + selection, so 0 to 7; values 0 to 3 use
     * recipeIngredients and 4 to 7 use specialIngredients.
     */
    public static int recipeIndex;
    /**
     * Counts ticks a direction is held in state 17; cleared to 0 whenever no direction is held.
     */
    private static int holdTicks;
    /**
     * Pixels the state 17 cursor moves per tick; it starts at 1 here but is reset to 3 each time
     * no direction is held.
     */
    private static int cursorStep = 1;
    /**
     * Cursor position in state 17, clamped to x 10 to 230 and y 30 to 320 after each move;
     * touching a target jumps it to that target's point in touchPoints.
     */
    private static int cursorX;
    private static int cursorY;
    public static boolean cursorLocked;
    /**
     * First visible row of the state 12 list; it moves by one step whenever the selection leaves
     * the visible window.
     */
    private int scrollTop;
    private boolean refreshNeeded;
    private static int animFrame;
    private static int waitTicks;
    private static int animTick;
    private static int animDelay;
    /**
     * First visible row of the shop list in state 42; it moves one step when the selection reaches
     * five rows past it or goes above it.
     */
    public static int listTop;
    /**
     * When zero, the confirm key in the shop opens no popup.
     */
    private static int shopItemCount;
    /**
     * Item ids of the shop list, indexed by selection when the second tab checks Input.canUse.
     */
    public static byte[] shopItems;
    /**
     * Pairs of x and y for touch targets, indexed by touch code minus 1001 in state 17.
     */
    private static int[][] touchPoints;
    private static byte[] popupLabels;
    /**
     * Its length bounds popupIndex when the up and down keys move through an open popup.
     */
    private static byte[] popupOptions;
    private static int shopPage;
    private static int shopTotal;
    public static boolean confirmShown;
    public static boolean noticeShown;
    /**
     * Highlighted popup entry; each popup opens with it at 1, except that the second shop tab may
     * move it to the last entry.
     */
    private static int popupIndex;
    /**
     * While true, the menu states send keys to the popup's apply method and skip their own list
     * navigation.
     */
    public static boolean popupOpen;
    /**
     * Tab index in the kitchen (0 or 1) and in the shop (0 to 2).
     */
    private static int tabIndex;
    /**
     * Ticks the left or right key has been held in state 19; reset when no key is held.
     */
    private static int repeatTicks;
    public static boolean exitPromptShown;
    public static boolean saveBlockedShown;
    /**
     * While true, state 1 ignores all input and state 29 calls finishSequence instead of returning
     * to state 1.
     */
    public static boolean sequencePending;

    // Arrow, fire and soft keys (-1..-7) share their cases with the matching digit and letter keys.
    public final void handleInput() {
        switch (state) {
            case 1:
                // A warning raised on the map blocks all other map input until a confirm key
                // closes it, and this holds only while GameScreen.dialogType is 1.
                if (warningShown && GameScreen.dialogType == 1) {
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeMessage();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Map input runs only once GameScreen timer 4 has run out and while no sequence is
                // pending.
                if (GameScreen.getTimer(4) <= 0 && !sequencePending) {
                    // A touch on a shortcut slot becomes its index by subtracting 1001; the key
                    // switch below still runs for the same press.
                    if (isItemTouched()) {
                        useShortcut(GameScreen.readKey(KeyState.pressed) - 1001);
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        // Key -6 opens the menu ring at state 10 unless menuLocked is set.
                        case -6:
                            if (!menuLocked) {
                                GameScreen.playSound(10);
                                setPendingState(10);
                            }
                            break;
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            // When isAtt() is true, the confirm press is swallowed and the method
                            // returns without reading held keys.
                            if (!isAtt()) {
                                // Scanning first lets getTouchedUnit report a unit in reach; the
                                // assignment also keeps the result in touchedUnit for the
                                // following states.
                                player.scan(true);
                                if ((touchedUnit = player.getTouchedUnit()) >= 0) {
                                    ((Monster) units[findUnitIndex(touchedUnit)]).enterBattle();
                                    setPendingState(45);
                                    return;
                                }
                                // The object ahead is checked with true and then read with false;
                                // kind 4 raises the warning, kind 5 falls through to the held-key
                                // checks, and any other kind starts gathering with action 25.
                                if (player.getFrontObject(true) >= 0) {
                                    switch (player.getFrontObject(false)) {
                                        case 4:
                                            warningShown = true;
                                            GameScreen.showMessage(160, 119, 0, "Kh\u00f4ng \u0111\u1ee7 \u0111\u1ed9 b\u1ec1n", 0, true,
                                                    11);
                                            return;
                                        case 5:
                                            break;
                                        default:
                                            player.startGather();
                                            player.setAction((byte) 25);
                                            return;
                                    }
                                }
                                break;
                            }
                            return;
                        // Shortcut keys map to slots as follows: '1' to 0, '3' to 1, '7' to 2, '9'
                        // to 3, '*' to 4 and '#' to 5.
                        case 35: // '#'
                        case 106: // 'j'
                            useShortcut(5);
                            break;
                        case 42: // '*'
                        case 117: // 'u'
                            useShortcut(4);
                            break;
                        // '0' or 'm' opens state 2 unless menuLocked is set, and returns so held
                        // keys are not read in the same call.
                        case 48: // '0'
                        case 109: // 'm'
                            if (!menuLocked) {
                                GameScreen.playSound(10);
                                setPendingState(2);
                            }
                            return;
                        case 49: // '1'
                        case 114: // 'r'
                            useShortcut(0);
                            break;
                        case 51: // '3'
                        case 121: // 'y'
                            useShortcut(1);
                            break;
                        case 55: // '7'
                        case 118: // 'v'
                            useShortcut(2);
                            break;
                        case 57: // '9'
                        case 110: // 'n'
                            useShortcut(3);
                            break;
                        default:
                            break;
                    }
                    // Held keys drive continuous actions: attacking while fire is held in battle,
                    // and one step of movement per call for each direction.
                    switch (GameScreen.readKey(KeyState.held)) {
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            if (BattleState.inBattle() && !isAtt()) {
                                // From action 0 or 1, a held fire key starts a new attack as
                                // action 2; during action 2 it can only switch the player to
                                // defending; in any other action the key has no effect.
                                if (player.actionState != 1 && player.actionState != 0) {
                                    if (player.actionState == 2 && !player.isDefending) {
                                        // Looks for the pair of consecutive ATTACK_FRAMES entries
                                        // whose range, from the previous entry up to but not
                                        // including the current one, holds armorLevel, and sets
                                        // isDefending only if armorLevel is also above 1; the
                                        // method returns whether or not such a band is found.
                                        for (int frame = 1; frame < Player2.ATTACK_FRAMES.length; frame++) {
                                            if (player.armorLevel >= Player2.ATTACK_FRAMES[frame - 1]
                                                    && player.armorLevel < Player2.ATTACK_FRAMES[frame]
                                                    && player.armorLevel > 1) {
                                                player.isDefending = true;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    break;
                                }
                                // beginAttack runs before setAction(2), and the return skips the
                                // idle reset at the end of this switch.
                                player.beginAttack();
                                player.setAction((byte) 2);
                                return;
                            }
                            break;
                        case -4:
                        case 54: // '6'
                        case 104: // 'h'
                            if (!isAtt()) {
                                // Directions passed to move: '6' gives 3, '4' gives 2, '8' gives 1
                                // and '2' gives 0.
                                player.move((byte) 3);
                                return;
                            }
                            break;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            if (!isAtt()) {
                                player.move((byte) 2);
                                return;
                            }
                            break;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            if (!isAtt()) {
                                player.move((byte) 1);
                                return;
                            }
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            if (!isAtt()) {
                                player.move((byte) 0);
                                return;
                            }
                            break;
                        default:
                            // With no direction or fire key held, actions 2 to 5 and 20 to 25 are
                            // left to finish on their own, and any other non-zero action is reset
                            // to 0.
                            switch (player.actionState) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                    return;
                                default:
                                    if (player.actionState != 0) {
                                        player.setAction((byte) 0);
                                    }
                                    break;
                            }
                            break;
                    }
                }
                return;
            case 2:
                // Any confirm key, soft key, '0' or 'm' leaves state 2 back to the map.
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                    case -6:
                    case -5:
                    case 48: // '0'
                    case 53: // '5'
                    case 103: // 'g'
                    case 109: // 'm'
                        setPendingState(1);
                        GameScreen.playSound(10);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // State 10 starts the menu ring: '6' goes to state 11, '4' wraps to state 15, and
                // either soft key returns to the map.
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                    case -6:
                        setPendingState(1);
                        GameScreen.playSound(10);
                        return;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        setPendingState(11);
                        GameScreen.playSound(9);
                        return;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        setPendingState(15);
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                // refreshMenu runs for '4' and for unmatched keys, because the soft keys and '6'
                // return first.
                refreshMenu();
                return;
            case 11:
                // Open prompts and notices take the input before the popup and the grid, in this
                // order.
                if (itemPromptShown) {
                    GameScreen.updatePrompt(2, true);
                    return;
                }
                if (confirmShown) {
                    GameScreen.updatePrompt(6, true);
                    return;
                }
                if (noticeShown) {
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeMessage();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (popupOpen) {
                    // A touch result of 2 applies the option just as the confirm key does; the key
                    // switch still runs afterwards.
                    if (getTouchResult() == 2) {
                        applyItemOption();
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            GameScreen.playSound(10);
                            popupOpen = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            applyItemOption();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            GameScreen.playSound(9);
                            // popupIndex steps through the options with KeyState.next and
                            // KeyState.previous, bounded by popupOptions.length.
                            popupIndex = KeyState.next(popupIndex, popupOptions.length, true);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            GameScreen.playSound(9);
                            popupIndex = KeyState.previous(popupIndex, popupOptions.length, true);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (isItemTouched()) {
                    // The first touch on a cell only moves the selection there; a second touch on
                    // the same cell selects the item.
                    if (selection != GameScreen.readKey(KeyState.pressed) - 1001) {
                        selection = GameScreen.readKey(KeyState.pressed) - 1001;
                        GameScreen.playSound(9);
                        return;
                    }
                    selectItem();
                    return;
                }
                // The grid has 7 columns and 5 rows; a negative selection means the tab bar
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        // Back from the grid moves focus to the tab bar with -1; back from the tab
                        // bar leaves for the map.
                        if (selection < 0) {
                            setPendingState(1);
                            return;
                        }
                        selection = -1;
                        GameScreen.playSound(9);
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        selectItem();
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        // On the tab bar, '6' goes to the next tab, state 12; in the grid it moves
                        // right and wraps within the row, so 13, the last column of row 1, becomes
                        // 7.
                        if (selection < 0) {
                            setPendingState(12);
                        } else if (selection % 7 == 6) {
                            selection -= 6;
                        } else {
                            selection++;
                        }
                        GameScreen.playSound(9);
                        break;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        // On the tab bar, '4' goes to state 10; in the grid a left move from the
                        // first column wraps to the last, so 14 becomes 20.
                        if (selection < 0) {
                            setPendingState(10);
                        } else if (selection % 7 == 0) {
                            selection += 6;
                        } else {
                            selection--;
                        }
                        GameScreen.playSound(9);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        // Down from the tab bar lands on cell 0; from the last row it wraps to the
                        // top row of the same column, so 30 becomes 37 and then 2.
                        if (selection < 0) {
                            selection = 0;
                        } else if ((selection += 7) >= 35) {
                            selection %= 7;
                        }
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        // Up from the top row makes selection negative, which puts focus on the
                        // tab bar; for example 3 becomes -4.
                        if (selection >= 0) {
                            selection -= 7;
                        }
                        GameScreen.playSound(9);
                        break;
                    // Codes 2000 and 2001 jump to the neighbouring tabs, states 10 and 12.
                    case 2000:
                        setPendingState(10);
                        break;
                    case 2001:
                        setPendingState(12);
                        break;
                    default:
                        break;
                }
                refreshMenu();
                return;
            case 12:
                // State 12 has no item prompt, so a confirm prompt comes first, then a notice,
                // then the popup.
                if (confirmShown) {
                    GameScreen.updatePrompt(6, true);
                    return;
                }
                if (noticeShown) {
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeMessage();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (popupOpen) {
                    if (getTouchResult() == 2) {
                        // A touch result of 2 closes the popup on entry 0 and applies any other
                        // entry.
                        switch (popupIndex) {
                            case 0:
                                popupOpen = false;
                                break;
                            default:
                                applySkillOption();
                                break;
                        }
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            GameScreen.playSound(10);
                            popupOpen = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            applySkillOption();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            popupIndex = KeyState.next(popupIndex, popupOptions.length, true);
                            GameScreen.playSound(9);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            popupIndex = KeyState.previous(popupIndex, popupOptions.length, true);
                            GameScreen.playSound(9);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (isItemTouched()) {
                    // A touch moves the selection straight to the touched row, and a scrollTop
                    // left at -1 by an earlier up move is reset to 0.
                    selection = GameScreen.readKey(KeyState.pressed) - 1001;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    GameScreen.playSound(9);
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        // Back breaks rather than returns here, so refreshMenu still runs after
                        // the move to the map is requested.
                        if (selection < 0) {
                            setPendingState(1);
                            break;
                        }
                        selection = -1;
                        GameScreen.playSound(9);
                        break;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        // Confirm on the tab bar enters the list at row 0; on a row it opens the
                        // popup only if hasLevel(selection) is true, with option codes 12 and 3
                        // and popupIndex 1.
                        if (selection < 0) {
                            selection = 0;
                            scrollTop = 0;
                        } else if (hasLevel(selection)) {
                            popupOpen = true;
                            popupIndex = 1;
                            beginAction();
                            appendByte((byte) 12);
                            appendByte((byte) 3);
                        }
                        GameScreen.playSound(9);
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        setPendingState(13);
                        GameScreen.playSound(9);
                        break;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        setPendingState(11);
                        GameScreen.playSound(9);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        // Down from the tab bar enters at row 0. The list has rows 0 to 10, and
                        // moving past 10 wraps to row 0 with scrollTop 0. For example, scrollTop 0
                        // and selection 4 become selection 5 and scrollTop 1.
                        if (selection < 0) {
                            selection = 0;
                            scrollTop = 0;
                        } else {
                            // Five rows are visible at a time
                            if (++selection >= scrollTop + 5) {
                                scrollTop++;
                            }
                            if (selection > 10) {
                                selection = 0;
                                scrollTop = 0;
                            }
                        }
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        // Up moves the selection and scrolls when it goes above scrollTop; from
                        // row 0 this gives selection -1 and can leave scrollTop at -1.
                        if (selection >= 0 && --selection < scrollTop) {
                            scrollTop--;
                        }
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                refreshMenu();
                return;
            case 13:
                if (noticeShown) {
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeMessage();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (popupOpen) {
                    // In state 13 a touch result of 2 closes the popup on entry 0 and calls
                    // applyEquipOption on entry 1; other entries do nothing.
                    if (getTouchResult() == 2) {
                        switch (popupIndex) {
                            case 0:
                                popupOpen = false;
                                break;
                            case 1:
                                applyEquipOption();
                                break;
                            default:
                                break;
                        }
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            GameScreen.playSound(10);
                            popupOpen = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            applyEquipOption();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            GameScreen.playSound(10);
                            popupIndex = KeyState.next(popupIndex, popupOptions.length, true);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            GameScreen.playSound(10);
                            popupIndex = KeyState.previous(popupIndex, popupOptions.length, true);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (isItemTouched()) {
                    // A touch on the row already selected confirms it; a touch elsewhere only
                    // moves the selection.
                    if (selection == GameScreen.readKey(KeyState.pressed) - 1001) {
                        confirmSelect();
                    } else {
                        selection = GameScreen.readKey(KeyState.pressed) - 1001;
                        GameScreen.playSound(9);
                    }
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        GameScreen.playSound(10);
                        if (selection < 0) {
                            setPendingState(1);
                            return;
                        }
                        selection = -1;
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        confirmSelect();
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        setPendingState(14);
                        GameScreen.playSound(9);
                        break;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        setPendingState(12);
                        GameScreen.playSound(9);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        // The list has three rows and down wraps with % 3, so -1 becomes 0 and 2
                        // becomes 0.
                        selection = ++selection % 3;
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        // Up stops at -1, which is the tab bar.
                        if (selection >= 0) {
                            selection--;
                        }
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                refreshMenu();
                return;
            case 14:
                if (popupOpen) {
                    // getTouchResult is read once per call, and only result 2 applies the option.
                    switch (getTouchResult()) {
                        case 2:
                            applyQuestOption();
                            break;
                        default:
                            break;
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            GameScreen.playSound(9);
                            popupOpen = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            applyQuestOption();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            popupIndex = KeyState.next(popupIndex, popupOptions.length, true);
                            GameScreen.playSound(10);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            popupIndex = KeyState.previous(popupIndex, popupOptions.length, true);
                            GameScreen.playSound(10);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        GameScreen.playSound(10);
                        if (selection < 0) {
                            setPendingState(1);
                            return;
                        }
                        selection = -1;
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.playSound(10);
                        // Confirm from the tab bar enters row 0; on a row it opens a popup with
                        // option code 1 and popupIndex 1.
                        if (selection < 0) {
                            selection = 0;
                            break;
                        }
                        popupOpen = true;
                        popupIndex = 1;
                        beginAction();
                        appendByte((byte) 1);
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        setPendingState(15);
                        GameScreen.playSound(9);
                        break;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        setPendingState(13);
                        GameScreen.playSound(9);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        // Rows come from Input.entryCount; with no entries these keys only play a
                        // sound. Down wraps, so with 4 entries row 3 becomes 0.
                        if (Input.entryCount > 0) {
                            if (selection < 0) {
                                selection = 0;
                            } else {
                                selection = ++selection % Input.entryCount;
                            }
                        }
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        if (Input.entryCount > 0 && selection >= 0) {
                            selection--;
                        }
                        GameScreen.playSound(9);
                        break;
                    // Touch codes 1001 to 1004 select rows 0 to 3 directly.
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        selection = GameScreen.readKey(KeyState.pressed) - 1001;
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                refreshMenu();
                return;
            case 15:
                // The exit prompt and the save-blocked notice take input before the five system
                // entries.
                if (exitPromptShown) {
                    GameScreen.updatePrompt(2, true);
                    return;
                }
                if (saveBlockedShown) {
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeMessage();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        GameScreen.playSound(10);
                        setPendingState(1);
                        break;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        // Entry 0 is refused with a notice while BattleState.inBattle() is true;
                        // otherwise entries 0 and 1 set returnScreen to 2 before opening screens
                        // 14 and 15. Entry 2 opens screen 9, entry 3 moves to the text state 60,
                        // and entry 4 asks for confirmation.
                        switch (selection) {
                            case 0:
                                if (BattleState.inBattle()) {
                                    saveBlockedShown = true;
                                    GameScreen.showMessage(160, 119, 0,
                                            "Kh\u00f4ng th\u1ec3 l\u01b0u tr\u1eef khi chi\u1ebfn \u0111\u1ea5u, h\u00e3y v\u1ec1 \u0110\u00e0o Nguy\u00ean th\u00f4n \u0111\u1ec3 l\u01b0u tr\u1eef",
                                            1, false, 11);
                                    break;
                                }
                                returnScreen = 2;
                                GameScreen.openScreen(14);
                                break;
                            case 1:
                                returnScreen = 2;
                                GameScreen.openScreen(15);
                                break;
                            case 2:
                                GameScreen.openScreen(9);
                                break;
                            case 3:
                                setPendingState(60);
                                break;
                            case 4:
                                exitPromptShown = true;
                                GameScreen.showMessage(160, 119, 0, "C\u00f3 v\u1ec1 menu ch\u00ednh kh\u00f4ng?", 2, false, 11);
                                break;
                            default:
                                break;
                        }
                        // Sound 10 plays for every confirm, including a selection outside 0 to 4.
                        GameScreen.playSound(10);
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        setPendingState(10);
                        GameScreen.playSound(9);
                        break;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        setPendingState(14);
                        GameScreen.playSound(9);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        // There are five entries, 0 to 4; touch codes 1001 to 1005 pick them
                        // directly.
                        selection = KeyState.next(selection, 5, true);
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        selection = KeyState.previous(selection, 5, true);
                        GameScreen.playSound(9);
                        break;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                        selection = GameScreen.readKey(KeyState.pressed) - 1001;
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                refreshMenu();
                return;
            case 16:
                // Scrolling reads held keys so it repeats every call; 12 lines are visible, so
                // with 20 text lines scrollLine stops at 8.
                switch (GameScreen.readKey(KeyState.held)) {
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        if (GameScreen.scrollLine + 12 < GameScreen.textLines.length) {
                            GameScreen.scrollLine++;
                        }
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        if (GameScreen.scrollLine > 0) {
                            GameScreen.scrollLine--;
                        }
                        break;
                    default:
                        break;
                }
                // Any confirm or soft key returns to previousState.
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        setPendingState(previousState);
                        GameScreen.playSound(10);
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                // While cursorLocked is set, the cursor state ignores all input.
                if (!cursorLocked) {
                    // Touch codes 1001 to 1020 address touchPoints: touching the target that
                    // findHitIndex reports activates it, and touching any other target first moves
                    // the cursor to that target's point.
                    if (GameScreen.readKey(KeyState.pressed) >= 1001 && GameScreen.readKey(KeyState.pressed) <= 1020) {
                        if (findHitIndex() == GameScreen.readKey(KeyState.pressed) - 1001) {
                            handleTouch();
                        } else {
                            cursorX = touchPoints[GameScreen.readKey(KeyState.pressed) - 1001][0];
                            cursorY = touchPoints[GameScreen.readKey(KeyState.pressed) - 1001][1];
                        }
                    }
                    switch (GameScreen.readKey(KeyState.held)) {
                        case -4:
                        case 54: // '6'
                        case 104: // 'h'
                            // Each held direction moves by cursorStep before accelerateCursor
                            // runs, and the position is clamped afterwards; for example, x 228
                            // with step 3 gives 231, which is clamped to 230.
                            cursorX += cursorStep;
                            accelerateCursor();
                            if (cursorX > 230) {
                                cursorX = 230;
                            }
                            break;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            cursorX -= cursorStep;
                            accelerateCursor();
                            if (cursorX < 10) {
                                cursorX = 10;
                            }
                            break;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            cursorY += cursorStep;
                            accelerateCursor();
                            if (cursorY > 320) {
                                cursorY = 320;
                            }
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            cursorY -= cursorStep;
                            accelerateCursor();
                            if (cursorY < 30) {
                                cursorY = 30;
                            }
                            break;
                        default:
                            // Releasing all directions restarts the acceleration from a step of 3.
                            holdTicks = 0;
                            cursorStep = 3;
                            break;
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            GameScreen.playSound(10);
                            // Back leaves through a transition instead of setPendingState.
                            GameScreen.startTransition(0, 500, 275, (byte) 2, true);
                            break;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            handleTouch();
                            return;
                        default:
                            break;
                    }
                }
                return;
            case 18:
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        GameScreen.playSound(10);
                        setPendingState(1);
                        break;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.playSound(10);
                        // Each of the two tabs lists four recipes
                        if (canCook(recipeIndex = (tabIndex << 2) + selection)) {
                            setPendingState(19);
                            return;
                        }
                        break;
                    case -4:
                    case -3:
                    case 52: // '4'
                    case 54: // '6'
                    case 102: // 'f'
                    case 104: // 'h'
                        // Either horizontal key toggles between the two tabs and returns the
                        // selection to row 0.
                        tabIndex = ++tabIndex % 2;
                        selection = 0;
                        GameScreen.playSound(9);
                        return;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        GameScreen.playSound(9);
                        selection = KeyState.next(selection, 4, true);
                        return;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        GameScreen.playSound(9);
                        selection = KeyState.previous(selection, 4, true);
                        return;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        GameScreen.playSound(9);
                        selection = GameScreen.readKey(KeyState.pressed) - 1001;
                        return;
                    // Touch codes 1101 and 1102 pick tab 0 or tab 1; touching the current tab does
                    // nothing.
                    case 1101:
                    case 1102:
                        if (tabIndex != GameScreen.readKey(KeyState.pressed) - 1101) {
                            tabIndex = GameScreen.readKey(KeyState.pressed) - 1101;
                            selection = 0;
                            GameScreen.playSound(9);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                {
                    // Once a cooking message is shown, input can only close it.
                    if (cookNoticeShown) {
                        switch (GameScreen.readKey(KeyState.pressed)) {
                            case -7:
                            case -6:
                            case -5:
                            case 53: // '5'
                            case 103: // 'g'
                                GameScreen.closeMessage();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (GameScreen.readKey(KeyState.held)) {
                        case -4:
                        case 54: // '6'
                        case 104: // 'h'
                            // While a key is held, the amount changes on every second tick for the
                            // first eight ticks and on every tick after that: ticks 2, 4, 6 and 8,
                            // then 9, 10 and so on. The amount stays between 0 and
                            // maxCookable(recipeIndex).
                            repeatTicks++;
                            if (cookAmount < maxCookable(recipeIndex) && (repeatTicks % 2 == 0 || repeatTicks > 8)) {
                                cookAmount++;
                            }
                            break;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            repeatTicks++;
                            if (cookAmount > 0 && (repeatTicks % 2 == 0 || repeatTicks > 8)) {
                                cookAmount--;
                            }
                            break;
                        case 268435455: // no key held
                            // Releasing the key restarts the slow phase of the repeat.
                            repeatTicks = 0;
                            break;
                        default:
                            break;
                    }
                    // Dish item ids are one above the recipe index, so recipe 0 gives item 1 and
                    // recipe 6 gives item 7.
                    byte dish = (byte) (1 + recipeIndex);
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            setPendingState(18);
                            GameScreen.playSound(10);
                            break;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            // Confirm with an amount of 0 does nothing. Otherwise
                            // InventoryStore.checkAdd decides: -3 and -2 show a full-pack notice,
                            // -1 cooks, and any other result shows a different notice without
                            // cooking.
                            if (cookAmount > 0) {
                                switch (InventoryStore.checkAdd(dish, cookAmount)) {
                                    case -3:
                                    case -2:
                                        cookNoticeShown = true;
                                        GameScreen.showMessage(160, 119, 0,
                                                "Ba l\u00f4 \u0111\u00e3 \u0111\u1ea7y, c\u1ea7n d\u1ecdn d\u1eb9p!", 1,
                                                false, 11);
                                        return;
                                    case -1:
                                        {
                                            // The dish is added before the ingredients are taken.
                                            // For recipe 0 with cookAmount 3, the loop passes
                                            // items 17, 18 and 19 with 3 each, since every
                                            // recipeAmounts entry is 1.
                                            InventoryStore.add((byte) (1 + recipeIndex), cookAmount);
                                            if (recipeIndex < 4) {
                                                for (int slot = 0; slot < 3; slot++) {
                                                    InventoryStore.consume(recipeIngredients[recipeIndex][slot],
                                                            cookAmount * recipeAmounts[recipeIndex][slot]);
                                                }
                                            } else {
                                                // Recipes 4 to 7 read row recipeIndex - 4, so recipe
                                                // 5 uses row 1; the three entries are consumed one
                                                // by one and the fourth through consumeGroup.
                                                for (int slot = 0; slot < 3; slot++) {
                                                    InventoryStore.consume(specialIngredients[recipeIndex - 4][slot],
                                                            cookAmount * specialAmounts[slot]);
                                                }
                                                InventoryStore.consumeGroup(specialIngredients[recipeIndex - 4][3],
                                                        cookAmount * specialAmounts[3]);
                                            }
                                            cookNoticeShown = true;
                                            // The success message shows cookAmount and the dish
                                            // name from ItemInfo.names, at the same index as the
                                            // item added.
                                            GameScreen.showMessage(160, 119, 0,
                                                    new StringBuffer("N\u1ea5u \u0103n th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c ")
                                                    .append(cookAmount).append(" c\u00e1i").append(ItemInfo.names[1 + recipeIndex]).toString(), 1,
                                                    false, 16);
                                            return;
                                        }
                                    default:
                                        cookNoticeShown = true;
                                        GameScreen.showMessage(160, 119, 0,
                                                "C\u00f3 th\u1ec3 mang nhi\u1ec1u h\u01a1n m\u1ee9c t\u1ed1i \u0111a!",
                                                1, false, 11);
                                        return;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 29:
                // Input in state 29 waits for isAnimationDone, then either finishes the pending
                // sequence or returns to the map.
                if (isAnimationDone()) {
                    if (sequencePending) {
                        finishSequence();
                        return;
                    }
                    setPendingState(1);
                }
                return;
            case 30:
                return;
            case 34:
                handleCutscene();
                return;
            case 36:
                // A press counts only after waitTicks passes 12; the no-key code 268435455 is
                // excluded, and input is cleared before screen 2 opens.
                if (waitTicks > 12 && GameScreen.readKey(KeyState.pressed) != 268435455) {
                    GameScreen.clearInput();
                    GameScreen.openScreen(2);
                }
                return;
            case 37:
                // Only a key whose character is 48, the digit '0', closes this message.
                if (GameScreen.getKeyChar(GameScreen.readKey(KeyState.pressed)) == 48) {
                    GameScreen.closeMessage();
                }
                break;
            case 42:
                // While any of the trade, sell or buy notices is shown, the shop input can only
                // close it through the last switch.
                if (!tradeNoticeShown && !sellNoticeShown && !buyNoticeShown) {
                    if (shopPromptShown) {
                        GameScreen.updatePrompt(2, true);
                        return;
                    }
                    if (popupOpen) {
                        if (getTouchResult() == 2) {
                            applyShopOption();
                        }
                        switch (GameScreen.readKey(KeyState.pressed)) {
                            case -7:
                                GameScreen.playSound(10);
                                popupOpen = false;
                                return;
                            case -6:
                            case -5:
                            case 53: // '5'
                            case 103: // 'g'
                                applyShopOption();
                                return;
                            case -2:
                            case 56: // '8'
                            case 98: // 'b'
                                GameScreen.playSound(9);
                                popupIndex = KeyState.next(popupIndex, popupOptions.length, true);
                                break;
                            case -1:
                            case 50: // '2'
                            case 116: // 't'
                                GameScreen.playSound(9);
                                popupIndex = KeyState.previous(popupIndex, popupOptions.length, true);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    if (isItemTouched()) {
                        selection = GameScreen.readKey(KeyState.pressed) - 1001;
                        GameScreen.playSound(9);
                    }
                    switch (GameScreen.readKey(KeyState.pressed)) {
                        case -7:
                            GameScreen.playSound(10);
                            setPendingState(1);
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.playSound(10);
                            // The popup opens only when the list has items. It starts with option
                            // 1; tab 0 adds option 2, and tab 1 adds option 18 and highlights the
                            // last entry when Input.canUse accepts shopItems[selection].
                            if (shopItemCount > 0) {
                                popupOpen = true;
                                popupIndex = 1;
                                beginAction();
                                appendByte((byte) 1);
                                switch (tabIndex) {
                                    case 0:
                                        appendByte((byte) 2);
                                        return;
                                    case 1:
                                        if (Input.canUse(shopItems[selection], true)) {
                                            appendByte((byte) 18);
                                            popupIndex = popupOptions.length - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case -4:
                        case 54: // '6'
                        case 104: // 'h'
                            GameScreen.playSound(9);
                            selection = 0;
                            listTop = 0;
                            // Changing tab restarts the list at row 0 and calls syncTab for the
                            // new tab; there are three tabs.
                            tabIndex = KeyState.next(tabIndex, 3, true);
                            syncTab();
                            return;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            GameScreen.playSound(9);
                            selection = 0;
                            listTop = 0;
                            tabIndex = KeyState.previous(tabIndex, 3, true);
                            syncTab();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            GameScreen.playSound(9);
                            switch (tabIndex) {
                                case 0:
                                    // The row count depends on the tab: firstTabSize,
                                    // secondTabSize or thirdTabSize. After the move, listTop
                                    // follows: with listTop 0 and selection 5, 5 - 5 >= 0 holds
                                    // and listTop becomes 1.
                                    selection = KeyState.next(selection, Input.firstTabSize, false);
                                    break;
                                case 1:
                                    selection = KeyState.next(selection, Input.secondTabSize, false);
                                    break;
                                case 2:
                                    selection = KeyState.next(selection, Input.thirdTabSize, false);
                                    break;
                                default:
                                    break;
                            }
                            if (selection - 5 >= listTop) {
                                listTop++;
                                return;
                            }
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            GameScreen.playSound(9);
                            switch (tabIndex) {
                                case 0:
                                    selection = KeyState.previous(selection, Input.firstTabSize, false);
                                    break;
                                case 1:
                                    selection = KeyState.previous(selection, Input.secondTabSize, false);
                                    break;
                                case 2:
                                    selection = KeyState.previous(selection, Input.thirdTabSize, false);
                                    break;
                                default:
                                    break;
                            }
                            // Up scrolls the list when the selection goes above listTop.
                            if (listTop > selection) {
                                listTop--;
                                return;
                            }
                            break;
                        case 1101:
                        case 1102:
                        case 1103:
                            // Touch codes 1101 to 1103 pick a tab; touching the current tab is
                            // ignored.
                            if (tabIndex != GameScreen.readKey(KeyState.pressed) - 1101) {
                                GameScreen.playSound(9);
                                selection = 0;
                                listTop = 0;
                                tabIndex = GameScreen.readKey(KeyState.pressed) - 1101;
                                syncTab();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeMessage();
                        break;
                    default:
                        break;
                }
                return;
            // States 43 and 44 hand all input to their own handlers.
            case 43:
                handleTradeInput();
                return;
            case 44:
                handleDialogInput();
                return;
            case 45:
                // In state 45, a touch result of 2 and a confirm key both apply the highlighted
                // option; back returns to the map.
                switch (getTouchResult()) {
                    case 2:
                        applyBattleOption();
                        GameScreen.playSound(10);
                        break;
                    default:
                        break;
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                        GameScreen.playSound(10);
                        setPendingState(1);
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        applyBattleOption();
                        GameScreen.playSound(10);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        popupIndex = KeyState.next(popupIndex, popupOptions.length, true);
                        GameScreen.playSound(9);
                        return;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        popupIndex = KeyState.previous(popupIndex, popupOptions.length, true);
                        GameScreen.playSound(9);
                        return;
                    default:
                        break;
                }
                return;
            // States 46, 48 and 52 only wait for a key to close their message; 52 also accepts key
            // -7, which 46 and 48 do not.
            case 46:
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeMessage();
                        break;
                    default:
                        break;
                }
                return;
            case 47:
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        // Confirming this message restores the player's health to
                        // Formulas.getMaxHealth before closing it.
                        player.health = Formulas.getMaxHealth(player);
                        GameScreen.closeMessage();
                        break;
                    default:
                        break;
                }
                return;
            case 48:
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeMessage();
                        break;
                    default:
                        break;
                }
                return;
            case 49:
                // States 49 and 51 pass false to updatePrompt, where the menu prompts pass true.
                GameScreen.updatePrompt(2, false);
                return;
            case 51:
                GameScreen.updatePrompt(2, false);
                return;
            case 52:
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeMessage();
                        break;
                    default:
                        break;
                }
                return;
            case 60:
                // Uses the same 12-line scrolling as state 16.
                switch (GameScreen.readKey(KeyState.held)) {
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        if (GameScreen.scrollLine + 12 < GameScreen.textLines.length) {
                            GameScreen.scrollLine++;
                        }
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        if (GameScreen.scrollLine > 0) {
                            GameScreen.scrollLine--;
                        }
                        break;
                    default:
                        break;
                }
                switch (GameScreen.readKey(KeyState.pressed)) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.playSound(10);
                        setPendingState(previousState);
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        GameScreen.scrollLine = 0;
                        // A page change resets the scroll to the top before loadPage reads the new
                        // pageIndex, which steps through GameScreen.pages.length pages.
                        GameScreen.pageIndex = KeyState.next(GameScreen.pageIndex, GameScreen.pages.length, true);
                        GameScreen.loadPage();
                        return;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        GameScreen.scrollLine = 0;
                        GameScreen.pageIndex = KeyState.previous(GameScreen.pageIndex, GameScreen.pages.length, true);
                        GameScreen.loadPage();
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
}
