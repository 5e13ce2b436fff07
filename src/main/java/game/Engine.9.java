/*
 * Drives a five-tab shop and upgrade menu: tabs 0 and 1 sell items with ids 9+row and 13+row, and
 * tabs 2 to 4 raise the level stored in levels[tab-2]. handleInput2 moves tabIndex and
 * selectedIndex2. A confirm on a row calls beginMenuSelection to build that row's option list.
 * Choosing an option runs showItemDetails, which either shows a description or opens a two-button
 * cost dialog and sets autoPlay so later input goes to GameScreen.handleMenuInput.
 * purchaseSelected carries out the purchase or upgrade, and runMenuCommand separately maps an
 * option code plus command to screen states, quest dialogs and tool repair, all through shared
 * static fields.
 */
package game;

import unnamed.BattleUnit;
import unnamed.Effect;
import unnamed.Input;
import unnamed.InventoryStore;
import unnamed.ItemInfo;
import unnamed.QuestTracker;

public final class Engine {

    public static byte mode = 0;
    public static int frameTick;

    public static int selectedIndex = -1;
    public static BattleUnit player;
    public static BattleUnit otherUnit;
    /**
     * Fixed pool of 30 units; runMenuCommand picks one by findQuestIndex(command) for the special
     * action.
     */
    public static BattleUnit[] sprites = new BattleUnit[30];
    public static int unitCount;
    public static Effect[] effectSlots = new Effect[30];
    public static int effectCount;
    /**
     * Highlighted row on the current tab, stepped within 0..3 by the wrap-around key handling and
     * reset to 0 on every tab change.
     */
    public static int selectedIndex2;
    private static BattleUnit dialogNpc;
    private int lineStart = 0;
    private byte[] saveData = null;
    public static boolean flagged;
    public static boolean alertShown;
    private static String messageText;
    public static boolean dirty2;
    private static byte[][] cookingDivisors = {
        {1, 1, 1},
        {1, 1, 1},
        {1, 1, 1},
        {1, 1, 1},
    };

    public static byte command;
    private boolean toggled;
    /**
     * Indexed by tool slot 0..2; runMenuCommand treats a slot as needing no repair once its value
     * reaches levelValue of that slot's level.
     */
    private static int[] bestScores;
    /**
     * Current level per upgrade tab at index tabIndex-2; purchaseSelected only moves a level from
     * n to n+1 when row n is selected.
     */
    public static byte[] levels;
    private static String[] levelNames;
    private static String[] suffixNames;
    /**
     * Upgrade cost per row, shared by tabs 2 to 4; the cost dialog and purchaseSelected read the
     * same entry.
     */
    private static int[] prices;
    /**
     * Option codes of the open submenu, read at actionIndex by showItemDetails and runMenuCommand:
     * 3 details, 4 or 19 buy, 0 back.
     */
    private static byte[] actionCodes;
    private static int animTimer2;
    private static int elapsedB;
    private static int elapsedC;
    private static int elapsedD;
    public static boolean showMessage;
    public static boolean busy;
    public static boolean autoPlay;
    /**
     * Highlighted entry in the option submenu; beginMenuSelection starts it at 1, or 0 when
     * nothing can be offered.
     */
    private static int actionIndex;
    /**
     * True while the per-row option submenu is open; handleInput2 then routes keys to it instead
     * of the tab list.
     */
    public static boolean actionPending;
    /**
     * Current tab, cycled within 0..4 by the arrow keys; 0 and 1 are item tabs, 2 to 4 upgrade
     * tabs.
     */
    private static int tabIndex;

    public static void purchaseSelected() {
        // Set before any outcome, so while the resulting dialog is up handleInput2 only lets
        // confirm or back keys through to closeDialog.
        busy = true;
        switch (tabIndex) {
        case 0:
        case 1:
            if (selectedIndex2 > 0) {
                // Item id is 9+row on tab 0 and 13+row on tab 1; its price is compared with
                // player.maxHealth before anything else.
                if (ItemInfo.itemPrices[(tabIndex == 0 ? 9 : 13) + selectedIndex2] > player.maxHealth) {
                    GameScreen.showDialog(160, 80, 0, "Không đủ vàng!", 1, false, 11);
                    return;
                } else if (isUnlockBitSet(selectedIndex2 + (tabIndex << 2) - 1)) {
                    // When the cooking unlock is missing, break leaves the method without showing
                    // any dialog.
                    if (!isCookingUnlocked((byte) ((tabIndex == 0 ? 9 : 13) + selectedIndex2))) {
                        break;
                    }
                    // Only a result of -1 charges the item through spendGold; -3 and every other
                    // result show their own refusal dialog and charge nothing.
                    switch (InventoryStore.checkAdd((byte) ((tabIndex == 0 ? 9 : 13) + selectedIndex2), 1)) {
                    default:
                        GameScreen.showDialog(160, 80, 0, "Không thế lấy tiếp mặt hàng!", 1, false, 11);
                        return;
                    case -1:
                        spendGold((byte) ((tabIndex == 0 ? 9 : 13) + selectedIndex2), 1);
                        GameScreen.showDialog(160, 80, 0, "Mua sắm thành công! Hãy đến chỗ $đầu bếp$, mở khóa món ăn này!", 1, false, 16);
                        return;
                    case -3:
                        GameScreen.showDialog(160, 80, 0, "Ba lô đã đầy, cần dọn dẹp!", 1, false, 11);
                        return;
                    }
                } else {
                    GameScreen.showDialog(160, 80, 0, "Không nên vượt cấp.", 1, false, 11);
                    return;
                }
            } else {
                // Row 0 is never purchasable on any tab.
                GameScreen.showDialog(160, 80, 0, "Tạm thời ko thể mua", 1, false, 11);
                return;
            }
        case 2:
        case 3:
        case 4:
            if (selectedIndex2 > 0) {
                // Example: with levels[0] == 2 only row 2 passes on tab 2; the level becomes 3 and
                // prices[2] is taken off player.maxHealth.
                if (levels[tabIndex - 2] == selectedIndex2) {
                    if (prices[selectedIndex2] > player.maxHealth) {
                        GameScreen.showDialog(160, 80, 0, "Không đủ vàng!", 1, false, 11);
                        return;
                    } else {
                        setLevel((byte) (tabIndex - 2), (byte) (selectedIndex2 + 1));
                        player.maxHealth -= prices[selectedIndex2];
                        GameScreen.showDialog(160, 80, 0, "Nâng cấp thành công!", 1, false, 16);
                        return;
                    }
                } else {
                    GameScreen.showDialog(160, 80, 0, "Không nên vượt cấp.", 1, false, 11);
                    return;
                }
            } else {
                GameScreen.showDialog(160, 80, 0, "Tạm thời ko thể mua", 1, false, 11);
                return;
            }
        default:
            return;
        }
    }

    private static void showItemDetails() {
        actionPending = false;
        // actionPending is cleared first, so the submenu closes whatever code is chosen.
        switch (actionCodes[actionIndex]) {
        case 0:
            actionPending = false;
            return;
        default:
            return;
        case 3:
            showMessage = true;
            switch (tabIndex) {
            default:
                return;
            case 0:
                GameScreen.showDialog(160, 80, 0, ItemInfo.itemNames[9 + selectedIndex2], 1, false, 11);
                return;
            case 1:
                GameScreen.showDialog(160, 80, 0, ItemInfo.itemNames[13 + selectedIndex2], 1, false, 11);
                return;
            case 2:
            case 3:
            case 4:
                int durability = 0;
                // Durability per row: 0 gives 8, 1 gives 24, 2 gives 40, 3 gives 80.
                switch (selectedIndex2) {
                case 0:
                    durability = 8;
                    break;
                case 1:
                    durability = 24;
                    break;
                case 2:
                    durability = 40;
                    break;
                case 3:
                    durability = 80;
                    break;
                }
                // Row 2 reads as a catch of 3-5 per use with durability 40; the upgrade name and
                // tab suffix come from levelNames and suffixNames.
                GameScreen.showDialog(160, 80, 0, new StringBuffer().append("Nâng cấp thành ").append(levelNames[selectedIndex2]).append(suffixNames[tabIndex - 2]).append("Công cụ, số lượng thu được mỗi lần").append(1 + selectedIndex2).append("-").append(3 + selectedIndex2).append(" cá, độ bền: ").append(durability).toString(), 1, false, 11);
                return;
            }
        case 4:
        case 19:
            // With autoPlay set, handleInput2 hands every key to GameScreen.handleMenuInput until
            // it is cleared again.
            autoPlay = true;
            GameScreen.dialogFlag = 1;
            // Cost comes from ItemInfo.itemPrices for tabs 0 and 1 and from prices for tabs 2 to
            // 4, the same values purchaseSelected checks.
            GameScreen.showDialog(160, 80, 0, new StringBuffer().append("Cần tiêu tốn ").append(tabIndex <= 1 ? ItemInfo.itemPrices[(tabIndex == 0 ? 9 : 13) + selectedIndex2] : prices[selectedIndex2]).append("Vàng").toString(), 2, false, 11);
            return;
        }
    }

    /**
     * Builds the option list for the selected row through initBuffer and appendByte, using the
     * codes showItemDetails dispatches on: 3 for details, 4 or 19 for buying.
     */
    private static void beginMenuSelection() {
        actionPending = true;
        actionIndex = 1;
        initBuffer();
        switch (tabIndex) {
        case 0:
            // Bit tabIndex*4 + row set: only the details option is offered, and only if the item
            // has text.
            if (isUnlockBitSet(selectedIndex2)) {
                if (hasText((byte) (9 + selectedIndex2))) {
                    appendByte((byte) 3);
                    return;
                }
                break;
            } else if (isCookingUnlocked((byte) (9 + selectedIndex2))) {
                appendByte((byte) 4);
                if (hasText((byte) (9 + selectedIndex2))) {
                    appendByte((byte) 3);
                    return;
                }
                break;
            } else {
                actionPending = false;
                actionIndex = 0;
                return;
            }
        case 1:
            if (isUnlockBitSet(4 + selectedIndex2)) {
                if (hasText((byte) (13 + selectedIndex2))) {
                    appendByte((byte) 3);
                    return;
                }
                break;
            } else if (isCookingUnlocked((byte) (13 + selectedIndex2))) {
                appendByte((byte) 4);
                if (hasText((byte) (13 + selectedIndex2))) {
                    appendByte((byte) 3);
                    return;
                }
                break;
            } else {
                actionPending = false;
                actionIndex = 0;
                return;
            }
        case 2:
            // Already owned when the level is at least row+1, so only details; e.g. levels[0] == 1
            // makes row 0 owned, and row 1 buyable only if isStationUnlocked(2).
            if (levels[0] >= selectedIndex2 + 1) {
                appendByte((byte) 3);
                return;
            } else if (isStationUnlocked((byte) (selectedIndex2 + 1))) {
                appendByte((byte) 19);
                appendByte((byte) 3);
                return;
            } else {
                actionPending = false;
                actionIndex = 0;
                return;
            }
        case 3:
            if (levels[1] >= selectedIndex2 + 1) {
                appendByte((byte) 3);
                return;
            } else if (isStationUnlocked((byte) (selectedIndex2 + 1))) {
                appendByte((byte) 19);
                appendByte((byte) 3);
                return;
            } else {
                actionPending = false;
                actionIndex = 0;
                return;
            }
        case 4:
            if (levels[2] >= selectedIndex2 + 1) {
                appendByte((byte) 3);
                return;
            } else if (isStationUnlocked((byte) (selectedIndex2 + 1))) {
                appendByte((byte) 19);
                appendByte((byte) 3);
                return;
            } else {
                actionPending = false;
                actionIndex = 0;
                break;
            }
        }
    }

    /**
     * Handles one key per call in three modes: autoPlay hands off to GameScreen, a shown message
     * or busy flag limits input to closing the dialog, and otherwise keys drive either the option
     * submenu or the tab list.
     */
    private void handleInput2() {
        if (autoPlay) {
            GameScreen.handleMenuInput(2, false);
            return;
        } else if (!showMessage && !busy) {
            if (actionPending) {
                // A return of 2 means the already highlighted option was tapped again; its action
                // runs and the key switch below still runs.
                if (pollKeyChange() == 2) {
                    showItemDetails();
                }
                switch (GameScreen.identity(Input.lastKey)) {
                case -7:
                    actionPending = false;
                    GameScreen.selectMenuItem(10);
                    return;
                case -1:
                case 50:
                case 116:
                    // Wraps around the option list, so stepping back from the first entry lands on
                    // the last.
                    actionIndex = Input.previousIndex(actionIndex, actionCodes.length, true);
                    GameScreen.selectMenuItem(9);
                    return;
                case -6:
                case -5:
                case 53:
                case 103:
                    showItemDetails();
                    return;
                case -4:
                case -3:
                case 52:
                case 102:
                default:
                    return;
                case -2:
                case 56:
                case 98:
                    actionIndex = Input.nextIndex(actionIndex, actionCodes.length, true);
                    GameScreen.selectMenuItem(9);
                    break;
                }
                return;
            }
            // Codes from 1001 pick a list row, codes 1101..1106 pick a tab.
            if (isItemId()) {
                // First tap on a row only highlights it; a second tap on the same row opens its
                // options.
                if (selectedIndex2 != GameScreen.identity(Input.lastKey) - 1001) {
                    selectedIndex2 = GameScreen.identity(Input.lastKey) - 1001;
                    GameScreen.selectMenuItem(9);
                } else {
                    beginMenuSelection();
                }
            }
            // A tab code only resets the row when it names a different tab.
            if (GameScreen.identity(Input.lastKey) >= 1101 && GameScreen.identity(Input.lastKey) <= 1106 && tabIndex != GameScreen.identity(Input.lastKey) - 1101) {
                tabIndex = GameScreen.identity(Input.lastKey) - 1101;
                selectedIndex2 = 0;
            }
            switch (GameScreen.identity(Input.lastKey)) {
            case -7:
                setPendingState(1);
                break;
            case -6:
            case -5:
            case 53:
            case 103:
                beginMenuSelection();
                return;
            case -4:
            case 54:
            case 104:
                selectedIndex2 = 0;
                // Left and right keys cycle tabs 0..4 with wrap-around, always starting at row 0.
                tabIndex = Input.nextIndex(tabIndex, 5, true);
                return;
            case -3:
            case 52:
            case 102:
                selectedIndex2 = 0;
                tabIndex = Input.previousIndex(tabIndex, 5, true);
                return;
            case -2:
            case 56:
            case 98:
                // Rows wrap within 0..3 regardless of tab.
                selectedIndex2 = Input.nextIndex(selectedIndex2, 4, true);
                return;
            case -1:
            case 50:
            case 116:
                selectedIndex2 = Input.previousIndex(selectedIndex2, 4, true);
                return;
            default:
                return;
            }
            return;
        } else {
            // While a message or purchase dialog is up, only confirm and back keys reach
            // closeDialog; all others are ignored.
            switch (GameScreen.identity(Input.lastKey)) {
            default:
                return;
            case -7:
            case -6:
            case -5:
            case 53:
            case 103:
                break;
            }
        }
        GameScreen.closeDialog();
        return;
    }

    /**
     * Maps the chosen option code, combined with the current command, to a pending screen state, a
     * quest dialog or a repair prompt.
     */
    private void runMenuCommand() {
        switch (actionCodes[actionIndex]) {
        case 0:
            setPendingState(1);
            return;
        case 4:
            // Code 4 means different things per command: 5 goes to state 43, 16 opens tab 0 in
            // state 44, any other command does nothing.
            switch (command) {
            case 5:
                setPendingState(43);
                return;
            case 16:
                tabIndex = 0;
                setPendingState(44);
                return;
            }
            return;
        case 5:
            tabIndex = 1;
            setPendingState(44);
            return;
        case 6:
            // State 48 when any item id 9..16 is held, otherwise 18.
            if (anyWorkstationReady()) {
                setPendingState(48);
                return;
            }
            setPendingState(18);
            return;
        case 13:
            sprites[findQuestIndex(command)].onSpecial();
            return;
        case 14:
            switch (command) {
            default:
                // For other commands the quest slot decides: state 2 opens the alternate or
                // fallback code depending on isDirect, state 3 the result code, anything else
                // nothing.
                switch (QuestTracker.getState(QuestTracker.toSlot(command), false)) {
                case 2:
                    if (QuestTracker.isDirect(QuestTracker.toSlot(command), false)) {
                        open(QuestTracker.alternateCode(QuestTracker.toSlot(command)), true);
                        return;
                    }
                    open(QuestTracker.fallbackCode(QuestTracker.toSlot(command)), true);
                    return;
                case 3:
                    open(QuestTracker.resultCode(QuestTracker.toSlot(command)), true);
                    return;
                default:
                    return;
                }
            case 0:
                // Opens the first slot in state 3 at code 77 + 2*slot; e.g. slot 2 opens 81.
                for (int slot = 0; slot <= 4; slot++) {
                    if (QuestTracker.getState(slot, true) == 3) {
                        open(77 + (slot << 1), true);
                        return;
                    }
                }
                return;
            case 1:
                open(84, true);
                return;
            case 2:
                open(78, true);
                return;
            case 3:
                open(62, true);
                return;
            case 5:
                open(88, true);
                return;
            case 6:
                open(80, true);
                return;
            case 9:
                open(89, true);
                return;
            case 15:
                open(86, true);
                return;
            case 16:
                open(90, true);
                return;
            case 19:
                // Opens 4 while flags[0] is 0, otherwise 82.
                if (QuestTracker.flags[0] == 0) {
                    open(4, true);
                    return;
                }
                open(82, true);
                return;
            }
        case 15:
            setPendingState(51);
            return;
        case 16:
            setPendingState(42);
            break;
        case 17:
            // Command picks the tool slot: 6 uses slot 1, 19 slot 0, 2 slot 2.
            switch (command) {
            case 6:
                if (bestScores[1] >= levelValue(levels[1])) {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời ko cần sửa", 1, false, 11);
                    break;
                } else if (levels[1] > 0) {
                    // Only enough funds returns with state 49 after a confirm dialog; every
                    // refusal, and any unlisted command, falls through to state 46.
                    if (player.maxHealth >= getProgress((byte) 1)) {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(getProgress((byte) 1)).append("# vàng, có sửa chữa không?").toString(), 2, false, 11);
                        setPendingState(49);
                        return;
                    } else {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(getProgress((byte) 1)).append("# vàng, chưa đủ phí sửa chữa!").toString(), 1, false, 11);
                        break;
                    }
                } else {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời hết công cụ, không thể sửa chữa!", 1, false, 11);
                    break;
                }
            case 19:
                if (bestScores[0] >= levelValue(levels[0])) {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời ko cần sửa", 1, false, 11);
                    break;
                } else if (levels[0] > 0) {
                    if (player.maxHealth >= getProgress((byte) 0)) {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(getProgress((byte) 0)).append("# vàng, có sửa chữa không?").toString(), 2, false, 11);
                        setPendingState(49);
                        return;
                    } else {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(getProgress((byte) 0)).append("# vàng, chưa đủ phí sửa chữa!").toString(), 1, false, 11);
                        break;
                    }
                } else {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời hết công cụ, không thể sửa chữa!", 1, false, 11);
                    break;
                }
            case 2:
                if (bestScores[2] >= levelValue(levels[2])) {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời ko cần sửa", 1, false, 11);
                    break;
                } else if (levels[2] > 0) {
                    if (player.maxHealth >= getProgress((byte) 2)) {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(getProgress((byte) 2)).append("# vàng, có sửa chữa không?").toString(), 2, false, 11);
                        setPendingState(49);
                        return;
                    } else {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(getProgress((byte) 2)).append("# vàng, chưa đủ phí sửa chữa!").toString(), 1, false, 11);
                        break;
                    }
                } else {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời hết công cụ, không thể sửa chữa!", 1, false, 11);
                    break;
                }
            }
            setPendingState(46);
            return;
        }
    }

    /**
     * Returns -1 when the key is not a list code, 1 after moving the highlight to a newly tapped
     * option, and 2 when the tapped option was already highlighted.
     */
    private static int pollKeyChange() {
        if (isItemId()) {
            if (actionIndex != GameScreen.identity(Input.lastKey) - 1001) {
                actionIndex = GameScreen.identity(Input.lastKey) - 1001;
                GameScreen.selectMenuItem(9);
                return 1;
            }
            return 2;
        }
        return -1;
    }

    /**
     * Ids 9..16 are exactly the items sold on tabs 0 and 1.
     */
    public static boolean anyWorkstationReady() {
        for (byte b1 = 9; b1 <= 16; b1++) {
            if (InventoryStore.contains(b1)) {
                return true;
            }
        }
        return false;
    }

    private void syncTab() {
        // Maps tab codes 1101..1106 to pending states 10..15, skipping when frameTick already
        // equals the target so a repeated tap does not reselect.
        if (GameScreen.identity(Input.lastKey) >= 1101 && GameScreen.identity(Input.lastKey) <= 1106 && frameTick != 10 + (GameScreen.identity(Input.lastKey) - 1101)) {
            setPendingState(10 + (GameScreen.identity(Input.lastKey) - 1101));
            GameScreen.selectMenuItem(9);
        }
    }

}
