/*
 * Draws an upgrade screen of four rows for the current tab, plus a popup list of actions. Tabs 0
 * and 1 read item entries at index 9 + tab*4 + row, and tabs 2 to 4 show tiers gated by levels[tab
 * - 2]. The static fields tabIndex, selectedIndex2, levels, prices and actionCodes are shared by
 * all three paint paths. Each path starts with paint() before drawing on top of it.
 */
package game;
import javax.microedition.lcdui.Graphics;

import unnamed.BattleUnit;
import unnamed.Effect;
import unnamed.ItemInfo;
import unnamed.TileMap;

public final class Engine {

    public static byte mode = 0;
    public static int frameTick;
    public TileMap tileMap;
    public static BattleUnit player;
    public static BattleUnit secondaryUnit;
    public static BattleUnit[] sprites = new BattleUnit[30];
    public static int unitCount;
    public static Effect[] effectSlots = new Effect[30];
    public static int effectCount;
    public static int selectedIndex2;
    public static int flashColor = -1;
    public static int tick;
    public static int count;
    public boolean active2 = true;
    private static boolean dialogPhase;
    private static boolean reloadPending;
    public static boolean alertShown;
    /**
     * Four rows of three flags, all initialised to 1.
     */
    private static byte[][] slotFlags = { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } };
    public static byte command;
    private static int scoreD;
    private static int itemScale = 1;
    /**
     * Indexed by tabIndex - 2 for tabs 2 to 4; a row r counts as reached when the level is at
     * least r + 1.
     */
    public static byte[] levels;
    public static final String[] itemNames;
    /**
     * Indexed by the selected row only, so tabs 2 to 4 share the same price for a given row.
     */
    private static int[] prices;
    /**
     * Its length sets how many popup rows are positioned and drawn.
     */
    private static byte[] actionCodes;
    public static boolean showMessage;
    public static boolean busy;
    public static boolean autoPlay;
    public static boolean actionPending;
    /**
     * Only values 0 to 4 are handled; any other tab draws no rows and no price.
     */
    private static int tabIndex;

    private void paintUpgrade(Graphics graphics) {
        int itemIndex = 0;
        int extraInfo = 0;
        int displayValue;

        paint();
        drawTiledImage(0, 0, 0, 240, 320);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(19, 70);
        drawScrollBar(selectedIndex2, 194, 118, 102, 4);
        drawNumberTag(player.maxHealth, 79);

        // itemIndex stays 0 for a locked row, which suppresses the price tag below. For example,
        // tab 1 with row 2 checks unlock bit 6 and reads item 15.
        switch (tabIndex) {
            case 0:
            case 1:
                if (isUnlockBitSet(selectedIndex2 + (tabIndex << 2)) || isCookingUnlocked((byte) (9 + (tabIndex << 2) + selectedIndex2))) {
                    itemIndex = ItemInfo.itemIds[9 + (tabIndex << 2) + selectedIndex2];
                }
                break;
            case 2:
            case 3:
            case 4:
                if (isStationUnlocked((byte) (selectedIndex2 + 1)) || levels[tabIndex - 2] >= selectedIndex2 + 1) {
                    itemIndex = prices[selectedIndex2];
                }
                break;
            default:
                break;
        }

        // For example, 1234 has four digits, so extraInfo is 2 and the tag is drawn at x 182.
        if (itemIndex > 0) {
            // shift the tag left by 7 pixels for each digit beyond two
            displayValue = 196;
            extraInfo = digitCount(itemIndex) - 2;
            if (extraInfo < 0) {
                extraInfo = 0;
            }
            drawNumberTag(itemIndex, displayValue - extraInfo * 7);
        }

        // Row backgrounds go first at 21-pixel spacing from y 135, so icons and text drawn later
        // sit on top of them.
        for (int row = 0; row < 4; row++) {
            graphics.drawImage(Board.images.getImage(32), 54, 135 + row * 21, 3);
        }

        String text;
        boolean segmented;
        for (int row2 = 0; row2 < 4; row2++) {
            switch (tabIndex) {
                case 0:
                case 1:
                    if (!isUnlockBitSet(row2 + (tabIndex << 2)) && !isCookingUnlocked((byte) (9 + (tabIndex << 2) + row2))) {
                        drawRow(row2);
                    } else {
                        graphics.drawImage(Board.iconImages.getImage(getSkillIconIndex((byte) (9 + (tabIndex << 2) + row2))), 54, 135 + row2 * 21, 3);
                        text = ItemInfo.names[9 + (tabIndex << 2) + row2] + (isUnlockBitSet(row2 + (tabIndex << 2)) ? "(B\u00E1n ra)" : "");
                        segmented = selectedIndex2 == row2;
                        drawFittedText(text, 74, 144 + row2 * 21, 36, segmented ? 0xFFFFFF : 0x9399A9, 105, selectedIndex2 == row2);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // A row is drawn as locked only when both the station check and the level
                    // check fail.
                    if (!isStationUnlocked((byte) (row2 + 1)) && levels[tabIndex - 2] < row2 + 1) {
                        drawRow(row2);
                    } else {
                        int iconIndex = -1;
                        // Row 0 passes -1. Other rows step by 3 per tab, so tab 3 with row 2 gives
                        // 21 + 3 + 1 = 25.
                        if (row2 > 0) {
                            iconIndex = 21 + 3 * (tabIndex - 2) + row2 - 1;
                        }
                        graphics.drawImage(Board.iconImages.getVariantImage(0 + (tabIndex - 2), (byte) iconIndex), 54, 135 + row2 * 21, 3);
                        // One character is taken per row, and the suffix appears only once the
                        // level covers this row. Row 0 gets a different suffix from the upgrade
                        // rows.
                        text = "S\u1EAFt \u0111\u1ED3ng v\u00E0ng b\u1EA1c".substring(row2, row2 + 1) + itemNames[tabIndex - 2] + (levels[tabIndex - 2] >= row2 + 1 ? (row2 == 0 ? "(\u0110\u00E3 c\u00F3)" : "(\u0110\u00E3 th\u0103ng c\u1EA5p)") : "");
                        segmented = selectedIndex2 == row2;
                        drawFittedText(text, 74, 144 + row2 * 21, 36, segmented ? 0xFFFFFF : 0x9399A9, 105, selectedIndex2 == row2);
                    }
                    break;
                default:
                    break;
            }
        }

        drawSpinner(54, 135 + 21 * selectedIndex2);
        // The popup is anchored at the selected row; positioning, layout and list computation must
        // run before any item is drawn.
        if (actionPending) {
            positionPopupAtRow((byte) selectedIndex2, 0, actionCodes.length);
            refreshLayout();
            computeListLayout();
            for (int row = 0; row < actionCodes.length; row++) {
                drawListItem(row);
            }
        }

        // Board.refresh runs only while a message, busy state or auto play is active.
        if (showMessage || busy || autoPlay) {
            Board.refresh();
        }
    }

    /**
     * Runs the same popup sequence as paintUpgrade, but at the fixed point 90, 160.
     */
    private void layoutItems() {
        paint();
        positionPopup(90, 160, actionCodes.length);
        refreshLayout();
        computeListLayout();
        for (int itemIndex = 0; itemIndex < actionCodes.length; itemIndex++) {
            drawListItem(itemIndex);
        }
    }

    private void closeScreen() {
        paint();
        Board.refresh();
    }

}
