/*
 * Draws every game screen from one paint method that switches on the static frameTick value. Each
 * case builds a screen from a background, a dialog frame, menu tabs and its own content, taken
 * from image banks held on Board. Most state is static and shared with the rest of the program:
 * selection indices, popup and message flags, and timers that paint itself advances. Because of
 * those timers, the blink cycle, the credits scroll and the fade steps each move one step per
 * painted frame. Several screens hand control to Board's message box. The credits screen leaves
 * through endCredits and setPendingState once its fade completes.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.GameCanvas;
import unnamed.InventoryStore;
import unnamed.Formulas;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Effect;
import unnamed.AssetCache;
import unnamed.Screen;

public final class Engine {
    public static byte mode = 0;

    public static int frameTick;

    public static int selectedIndex = -1;

    public static Board engine;

    public TileMap tileMap;

    public static BattleUnit player;
    public static BattleUnit otherUnit;

    public static BattleUnit[] sprites = new BattleUnit[30];

    public static int unitCount;

    public static Effect[] effectSlots = new Effect[30];

    public static int effectCount;

    /**
     * Selected slot or row on the inventory, list and equipment screens; a negative value means
     * nothing is selected, so no spinner or name bar is drawn.
     */
    public static int selectedIndex2;

    public static int flashColor = -1;

    public static int tick;

    public static int count;

    public boolean active2 = true;

    private byte anchor;
    private int pageNumber;

    private byte[] saveData = null;

    private static boolean dialogOpen;

    private static boolean dialogPhase;

    public static boolean battleState;

    public static boolean menuShown;

    public static boolean dialogOpen2;

    private static boolean locked;

    public static boolean active3;

    public static boolean confirmed;

    private static byte[] cookingFlags = {1, 1, 1, 1};

    /**
     * Six packed markers: the high nibble picks the screen kind (1 inventory, 2 list) and the low
     * nibble the entry marked with glyph m, so at most six entries can be marked and only entries
     * 0 to 15 fit.
     */
    public static byte[] cellValues = new byte[6];

    public static byte command;

    public static boolean confirmed2;

    /**
     * First visible row of the five-row list on screen 12; negative values are drawn as 0.
     */
    private int scrollOffset;

    private static int animTimer;

    private int digitsTemp;

    private int absTemp;

    private static int scoreD;

    /**
     * Scroll units added to comboBest per credits step; doubled while a key is held.
     */
    private static int itemScale = 1;

    /**
     * Frame counter that paces the credits scroll; it resets to 0 each time the scroll advances.
     */
    private static int comboCount;

    /**
     * Credits scroll position in units of 5 pixels; it also decides when the current text has
     * scrolled off.
     */
    private static int comboBest;

    private static int lineCount;

    /**
     * Line pitch of scrolled credits text: the font height plus 5 pixels.
     */
    private static int textY = GameCanvas.fontHeight + 5;

    /**
     * Credits page index; 2 is the last page, and it also selects portrait 25 + missCount.
     */
    private static int missCount;

    private static String creditsText;

    private static String titleText;

    /**
     * Frame counter for the ending fade; it keeps counting after the fade has finished.
     */
    private static int endTimer;

    /**
     * Fade progress in frames: each 4 frames select the next overlay, and from 12 on the screen is
     * filled black.
     */
    private static int fadeStep;

    /**
     * Direction of the credits fade: true counts fadeStep up, false counts it down until the
     * screen is left.
     */
    public static boolean fadingIn;
    public static int cellCount;
    private static Image[] cellTypes;
    private static int[] bestScores;
    /**
     * Upgrade level per equipment row; 0 locks the row, and higher levels pick the icon tint, the
     * name prefix and the score cap.
     */
    public static byte[] levels;
    public static final String[] itemNames;

    /**
     * Actions offered by the open popup; its length sets the popup's row count.
     */
    private static byte[] actionCodes;

    public static boolean pendingClose;

    public static boolean showMessage;

    public static boolean popupOpen;

    /**
     * Blink phase cycled 0 to 3 on the node screen; phases 0 and 1 show the highlight, phases 2
     * and 3 hide it.
     */
    private static int blinkTick;

    public static int selectedSlot;

    private static boolean fastScroll;

    private static boolean fading;

    public static boolean linksHidden;

    /**
     * Each case draws one whole screen for the current frameTick, and unknown values draw nothing.
     * Some cases draw through g, others through GameCanvas.screen or GameCanvas helpers.
     */
    private void paint(Graphics g) {
        switch (frameTick) {
            case 1:
                drawBackground();
                break;
            case 2:
                // The pre-incremented value is reduced mod 4, so the phase runs 0, 1, 2, 3, 0
                // across frames, giving a highlight that is on for two frames and off for two.
                blinkTick = ++blinkTick % 4;
                drawBackground();
                drawTiledImage(0, 0, 0, 240, 320);
                drawDialog(34, 96, 172, 154, 1, true);
                drawMenuItems(8, 70);
                // The node board is drawn only while the screen is active and the board is not
                // paused, in battle or hiding links. The break at the end of this block skips the
                // fallback image below, so that image appears only when the board is hidden.
                if (Screen.isActive() && !Board.paused && !battleState && !linksHidden) {
                    g.setColor(558847);
                    // links between consecutive nodes, then links to the last node
                    for (int i = 0; i < Board.cellCount - 1; i++) {
                        // A cell value v sits on a 4-column grid with a 26-pixel pitch starting at
                        // (76, 116). Value 6 is column 2, row 1, so x = 128 and y = 142; the +5
                        // moves the line end off the cell corner.
                        if (Board.isLinked(i, i + 1))
                            g.drawLine(76 + Board.cellValues[i] % 4 * 26 + 5, 116 + Board.cellValues[i] / 4 * 26 + 5, 76 + Board.cellValues[i + 1] % 4 * 26 + 5, 116 + Board.cellValues[i + 1] / 4 * 26 + 5);
                    }
                    // Every earlier entry is tested against the last entry of cellValues, and a
                    // line is drawn only when the two cells are adjacent on the grid and linked.
                    for (int j = 0; j < Board.cellValues.length - 1; j++) {
                        if (Board.areAdjacent(Board.cellValues[j], Board.cellValues[Board.cellValues.length - 1]) && Board.isLinked(j, Board.cellValues.length - 1))
                            g.drawLine(76 + Board.cellValues[j] % 4 * 26 + 5, 116 + Board.cellValues[j] / 4 * 26 + 5, 76 + Board.cellValues[Board.cellValues.length - 1] % 4 * 26 + 5, 116 + Board.cellValues[Board.cellValues.length - 1] / 4 * 26 + 5);
                    }
                    // The loop runs up to cellCount inclusive. The entry at cellCount - 1 is
                    // always drawn as image 43 centred (anchor 3) at the +5 offset, while the
                    // other nodes are drawn from the cell's top-left corner (anchor 20).
                    for (int k = 0; k < Board.cellCount + 1; k++) {
                        if (k == Board.cellCount + 1 - 2) {
                            g.drawImage(Board.uiImages.getPaletted(43, (byte) ((Board.selectedNode == k && blinkTick < 2) ? 0 : -1)), 76 + Board.cellValues[k] % 4 * 26 + 5, 116 + Board.cellValues[k] / 4 * 26 + 5, 3);
                            continue;
                        }
                        // Only types 1 and 2 are drawn. A selected node uses image 47 instead of
                        // 46 and blinks through palette 0; other types draw nothing.
                        switch (Board.cellTypes[k]) {
                            case 1:
                            case 2:
                                g.drawImage(Board.uiImages.getPaletted(46 + ((Board.selectedNode == k) ? 1 : 0), (byte) ((Board.selectedNode == k && blinkTick < 2) ? 0 : -1)), 76 + Board.cellValues[k] % 4 * 26, 116 + Board.cellValues[k] / 4 * 26, 20);
                                break;
                        }
                    }
                    break;
                }
                // Fallback when the board is hidden: image 47 blinking at the screen centre.
                g.drawImage(Board.uiImages.getPaletted(47, (byte) ((blinkTick < 2) ? 0 : -1)), 120, 160, 3);
                break;
            case 10: {
                drawBackground();
                drawTiledImage(0, 0, 0, 240, 320);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(10, 70);
                GameCanvas.screen.drawImage(Board.uiImages.getImage(19), 70, 122, 3);
                GameCanvas.screen.drawImage(Board.uiImages.getImage(18), 70, 122, 3);
                GameCanvas.screen.drawImage(Board.uiImages.getImage(41), 70 - Board.uiImages.getImage(19).getWidth() / 2, 122 + Board.uiImages.getImage(19).getHeight() / 2 + 4, 20);
                GameCanvas.drawMirrored(Board.uiImages.getImage(41), 70 + Board.uiImages.getImage(19).getWidth() / 2, 122 + Board.uiImages.getImage(19).getHeight() / 2 + 4, 24);
                // Centres the level readout on x = 70 using a 12-pixel label plus 7 pixels per
                // digit, so level 12 gives a width of 26 and i = 57.
                int i = 70 - (12 + digitCount(player.level) * 7) / 2;
                int j = 122 + Board.uiImages.getImage(19).getHeight() / 2 + 2;
                GameCanvas.drawClipped(Board.uiImages.getImage(42), i, j, 70, 0, 240, 320);
                drawDigits(Board.uiImages.getImage(42), player.level, i + 12, j, 7, 0, false);
                // This call is made only to set lastImage, which the next lines read; without it
                // they would clip whichever image was fetched last.
                Board.uiImages.getImage(22);
                int k = Board.uiImages.lastImage.getHeight() / 3;
                // Cuts image 22 into three equal horizontal bands and stacks them 14 pixels apart.
                for (int m = 0; m < 3; m++)
                    GameCanvas.drawClipped(Board.uiImages.lastImage, 105, 107 + m * 14, 0, k * m, 240, k);
                drawUnitRow(140, 102, true, true);
                drawUnitRowAlt(140, 116, true, true);
                int experience = player.experience;
                byte level = player.level;
                // The experience target is the level squared times 20, so level 3 shows 180.
                int nextLevel = level * level * 20;
                drawDigits(Board.uiImages.getImage(56), experience, 135, 135, 7, -1, false);
                int x = 135 + digitCount(experience) * 6;
                // Between the two numbers, the 7x7 cell at x = 70 of the tinted digit strip is
                // drawn as a separator.
                GameCanvas.drawClipped(Board.uiImages.getPaletted(56, (byte) 68), x, 135, 70, 0, 7, 7);
                x += 7;
                drawDigits(Board.uiImages.getPaletted(56, (byte) 68), nextLevel, x, 135, 7, -1, false);
                GameCanvas.screen.drawImage(Board.uiImages.getImage(60), 120, 152, 17);
                // a stat that differs from its base value is tinted and marked
                if (Formulas.getAttack(player) == Formulas.getBaseAttack(player)) {
                    drawDigits(Board.uiImages.getImage(42), Formulas.getAttack(player), 83, 172, 7, 0, false);
                } else {
                    // A modified value uses palette 19 and gets marker image 25 placed just right
                    // of its digits.
                    drawDigits(Board.uiImages.getPaletted(42, (byte) 19), Formulas.getAttack(player), 83, 172, 7, 0, false);
                    GameCanvas.drawImage(Board.uiImages.getImage(25), 83 + digitCount(Formulas.getBaseAttack(player)) * 7 + 1, 169, 5);
                }
                if (Formulas.getDefense(player) == Formulas.getBaseDefense(player)) {
                    drawDigits(Board.uiImages.getImage(42), Formulas.getDefense(player), 83, 191, 7, 0, false);
                } else {
                    drawDigits(Board.uiImages.getPaletted(42, (byte) 19), Formulas.getDefense(player), 83, 191, 7, 0, false);
                    GameCanvas.drawImage(Board.uiImages.getImage(25), 83 + digitCount(Formulas.getBaseDefense(player)) * 7 + 1, 188, 5);
                }
                if (Formulas.getSpeed(player) == Formulas.getBaseSpeed(player)) {
                    drawDigits(Board.uiImages.getImage(42), Formulas.getSpeed(player), 163, 172, 7, 0, false);
                } else {
                    drawDigits(Board.uiImages.getPaletted(42, (byte) 19), Formulas.getSpeed(player), 163, 172, 7, 0, false);
                    GameCanvas.drawImage(Board.uiImages.getImage(25), 163 + digitCount(Formulas.getSpeed(player)) * 7 + 9, 169, 5);
                }
                if (Formulas.getMagic(player) == Formulas.getBaseMagic(player)) {
                    drawDigits(Board.uiImages.getImage(42), Formulas.getMagic(player), 163, 191, 7, 0, false);
                } else {
                    drawDigits(Board.uiImages.getPaletted(42, (byte) 19), Formulas.getMagic(player), 163, 191, 7, 0, false);
                    GameCanvas.drawImage(Board.uiImages.getImage(25), 163 + digitCount(Formulas.getMagic(player)) * 7 + 9, 188, 5);
                }
                // Luck has no base value to compare against, so it is always drawn untinted.
                drawDigits(Board.uiImages.getImage(42), Formulas.getLuck(player), 163, 210, 7, 0, false);
                break;
            }
            // Inventory grid of 5 rows by 7 slots, where slot index = row * 7 + column, drawn at a
            // 22 by 21 pixel pitch. Slots at or beyond InventoryStore.slotCount get only the empty
            // frame.
            case 11:
                drawBackground();
                drawTiledImage(0, 0, 0, 240, 320);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(10, 70);
                drawNumberTag(player.maxHealth, 196);
                for (int i = 0; i < 5; i++) {
                    for (int k = 0; k < 7; k++) {
                        GameCanvas.screen.drawImage(Board.uiImages.getImage(32), 54 + k * 22, 125 + i * 21, 3);
                        if (i * 7 + k < InventoryStore.slotCount)
                            GameCanvas.screen.drawImage(Board.itemImages.getImage(getSkillIconIndex(InventoryStore.slotTypes[i * 7 + k])), 54 + k * 22, 125 + i * 21, 3);
                    }
                }
                // Selected slot 9 is row 1, column 2, so the spinner goes to (98, 146). The name
                // bar appears only when that slot holds an item type of 0 or more.
                if (selectedIndex2 >= 0) {
                    drawSpinner(54 + 22 * (selectedIndex2 % 7), 125 + 21 * (selectedIndex2 / 7));
                    if (InventoryStore.slotTypes[selectedIndex2] >= 0) {
                        drawTiledImage(2, 34, 260, 172, 20);
                        drawColorText(ItemInfo.names[InventoryStore.slotTypes[selectedIndex2]], 120, 261, 17, 16312067);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    for (int k = 0; k < 7; k++) {
                        // Counts of stackable items are right-aligned to the slot frame's
                        // lower-right corner. The glyph width is a tenth of strip 54's width, and
                        // each digit moves the start one glyph to the left.
                        if (i * 7 + k < InventoryStore.slotCount && ItemInfo.stackable[InventoryStore.slotTypes[i * 7 + k]])
                            drawDigits(Board.uiImages.getImage(54), InventoryStore.slotCounts[i * 7 + k], 54 + Board.uiImages.getImage(32).getWidth() / 2 - digitCount(InventoryStore.slotCounts[i * 7 + k]) * (Board.uiImages.getImage(54).getWidth() / 10) + k * 22, 125 + Board.uiImages.getImage(32).getHeight() / 2 - Board.uiImages.getImage(54).getHeight() + i * 21, Board.uiImages.getImage(54).getWidth() / 10, 0, false);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    for (int k = 0; k < 7; k++) {
                        if (i * 7 + k < InventoryStore.slotCount) {
                            if (ItemInfo.stackable[InventoryStore.slotTypes[i * 7 + k]])
                                drawDigits(Board.uiImages.getImage(54), InventoryStore.slotCounts[i * 7 + k], 54 + Board.uiImages.getImage(32).getWidth() / 2 - digitCount(InventoryStore.slotCounts[i * 7 + k]) * (Board.uiImages.getImage(54).getWidth() / 10) + k * 22, 125 + Board.uiImages.getImage(32).getHeight() / 2 - Board.uiImages.getImage(54).getHeight() + i * 21, Board.uiImages.getImage(54).getWidth() / 10, 0, false);
                            // high nibble is the list kind, low nibble the entry it marks
                            for (int m = 0; m < cellValues.length; m++) {
                                // For example, cellValues[m] = 0x13 marks inventory type 3, and
                                // the marker is the m-th 7-pixel cell of image 0, drawn at the
                                // slot's top-left corner.
                                if (cellValues[m] >> 4 == 1 && (cellValues[m] & 0xF) == InventoryStore.slotTypes[i * 7 + k])
                                    GameCanvas.drawClipped(Board.uiImages.getImage(0), 54 - Board.uiImages.getImage(32).getWidth() / 2 + k * 22, 125 - Board.uiImages.getImage(32).getHeight() / 2 + i * 21, m * 7, 0, 7, 7);
                            }
                        }
                    }
                }
                // The popup steps run in this order every frame: place it beside the selected
                // slot, prepare it, lay out its rows, then draw one row per action code.
                if (popupOpen) {
                    positionPopup(selectedIndex2 / 7, selectedIndex2 % 7, actionCodes.length);
                    preparePopup();
                    computeListLayout();
                    for (int i = 0; i < actionCodes.length; i++)
                        drawListItem(i);
                }
                if (showMessage)
                    Board.updateMessageBox();
                // updateMessageBox is called only when pendingClose is set. A true result triggers
                // drawSlots(false) and then dismissMessage, which closes the box.
                if (pendingClose && Board.updateMessageBox()) {
                    drawSlots(false);
                    Board.dismissMessage();
                }
                if (confirmed2)
                    Board.updateMessageBox();
                break;
            // Scrollable list showing five rows from the clamped scrollOffset; the scroll bar gets
            // 0 while nothing is selected.
            case 12: {
                drawBackground();
                drawTiledImage(0, 0, 0, 240, 320);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(12, 70);
                drawScrollBar((selectedIndex2 < 0) ? 0 : selectedIndex2, 194, 108, 112, 11);
                for (int i = 0; i < 5; i++)
                    GameCanvas.screen.drawImage(Board.uiImages.getImage(32), 54, 125 + i * 21, 3);
                int k = (this.scrollOffset < 0) ? 0 : this.scrollOffset;
                for (int i = k; i < k + 5; i++) {
                    // Entries for which hasLevel is true show icon i + 46 and their name from
                    // AssetCache.names, in colour 16777215 when selected and 9673129 otherwise.
                    // Other entries show locked icon 40 and a header raised by image 23's height.
                    if (hasLevel(i)) {
                        GameCanvas.screen.drawImage(Board.itemImages.getImage(i + 46), 54, 125 + 21 * (i - k), 3);
                    } else {
                        GameCanvas.screen.drawImage(Board.uiImages.getImage(40), 54, 125 + 21 * (i - k), 3);
                    }
                    if (hasLevel(i)) {
                        drawFittedText(AssetCache.names[i], 79, 134 + 21 * (i - k), 36, (selectedIndex2 == i) ? 16777215 : 9673129, 100, (selectedIndex2 == i));
                        continue;
                    }
                    drawHeader(79, 134 - Board.uiImages.getImage(23).getHeight() + 21 * (i - k), (selectedIndex2 == i));
                }
                // The spinner row is selectedIndex2 - scrollOffset, so selection 7 at offset 5
                // lands on row 2, at y = 167.
                if (selectedIndex2 >= 0)
                    drawSpinner(54, 125 + 21 * (selectedIndex2 - this.scrollOffset));
                for (int i = k; i < k + 5; i++) {
                    for (int m = 0; m < cellValues.length; m++) {
                        // Kind-2 markers match on the list entry index itself, not on an item
                        // type.
                        if (cellValues[m] >> 4 == 2 && (cellValues[m] & 0xF) == i)
                            GameCanvas.drawClipped(Board.uiImages.getImage(0), 54 - Board.uiImages.getImage(32).getWidth() / 2, 125 - Board.uiImages.getImage(32).getHeight() / 2 + 21 * (i - k), m * 7, 0, 7, 7);
                    }
                }
                if (popupOpen) {
                    // The popup is placed beside the visible row of the selection, in column 0.
                    positionPopup((byte) (selectedIndex2 - this.scrollOffset), 0, actionCodes.length);
                    preparePopup();
                    computeListLayout();
                    for (int i = 0; i < actionCodes.length; i++)
                        drawListItem(i);
                }
                if (showMessage)
                    Board.updateMessageBox();
                if (pendingClose && Board.updateMessageBox()) {
                    drawSlots(false);
                    Board.dismissMessage();
                }
                break;
            }
            // Three equipment rows at a 42-pixel pitch. Image 12 is split into horizontal thirds
            // and image 10 into vertical thirds, one third per row. The lastImage reads work
            // because Java evaluates arguments left to right, so each getImage call runs before
            // them.
            case 13:
                drawBackground();
                drawTiledImage(0, 0, 0, 240, 320);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(13, 70);
                for (int i = 0; i < 3; i++) {
                    GameCanvas.screen.drawImage(Board.uiImages.getImage(11), 42, 100 + i * 42, 20);
                    GameCanvas.drawClipped(Board.uiImages.getImage(12), 43, 100 + i * 42, Board.uiImages.lastImage.getWidth() / 3 * i, 0, Board.uiImages.lastImage.getWidth() / 3, 320);
                    GameCanvas.drawClipped(Board.uiImages.getImage(10), 62, 102 + i * 42, 0, Board.uiImages.lastImage.getHeight() / 3 * i, Board.uiImages.lastImage.getWidth(), Board.uiImages.lastImage.getHeight() / 3);
                    GameCanvas.screen.drawImage(Board.uiImages.getImage(32), 75, 127 + i * 42, 3);
                    if (levels[i] > 0) {
                        byte typeId = -1;
                        // Levels above 1 pick a palette of 21 + row * 3 + level - 2, so row 1 at
                        // level 3 uses palette 25; level 1 keeps the default -1.
                        if (levels[i] > 1)
                            typeId = (byte) (21 + i * 3 + levels[i] - 2);
                        GameCanvas.screen.drawImage(Board.itemImages.getPaletted(i, typeId), 75, 127 + i * 42, 3);
                        // The prefix is the single character at index level - 1 of a fixed string,
                        // so a level must stay within that string's length.
                        drawColorText("Sắt đồng vàng bạc".substring(levels[i] - 1, levels[i]) + itemNames[i], 90, 136 + i * 42, 36, (selectedIndex2 == i) ? 16777215 : 9673129);
                        int best = bestScores[i];
                        // The cap grows with the level: 8, 24, 40, and 80 for any level above 3.
                        int cap = (levels[i] == 1) ? 8 : ((levels[i] == 2) ? 24 : ((levels[i] == 3) ? 40 : 80));
                        int y = 102 + i * 42;
                        // Right-aligns the icon and "best / cap" to x = 196. Best 5 with cap 24
                        // uses 1 + 2 + 1 cells of 7 pixels, so the icon starts at 196 - 28 - icon
                        // width.
                        int x = 196 - (digitCount(best) + digitCount(cap) + 1) * 7 - Board.uiImages.getImage(15).getWidth();
                        GameCanvas.screen.drawImage(Board.uiImages.getImage(15), x - 1, y - 1, 20);
                        x += Board.uiImages.getImage(15).getWidth();
                        drawDigits(Board.uiImages.getImage(56), best, x, y, 7, 0, false);
                        x += digitCount(best) * 7;
                        GameCanvas.drawClipped(Board.uiImages.getPaletted(56, (byte) 68), x, y, 70, 0, 7, 7);
                        x += 7;
                        drawDigits(Board.uiImages.getPaletted(56, (byte) 68), cap, x, y, 7, 0, false);
                        continue;
                    }
                    // Locked rows show icon 40 and a header in place of the name and score.
                    GameCanvas.screen.drawImage(Board.uiImages.getImage(40), 75, 127 + i * 42, 3);
                    drawHeader(90, 136 - Board.uiImages.getImage(23).getHeight() + i * 42, (selectedIndex2 == i));
                }
                if (selectedIndex2 >= 0)
                    drawSpinner(75, 127 + 42 * selectedIndex2);
                if (popupOpen) {
                    // This popup is placed at a fixed offset from the selected row instead of
                    // through the grid position.
                    positionPopupFixed(85, 117 + 42 * selectedIndex2, actionCodes.length);
                    preparePopup();
                    computeListLayout();
                    for (int i = 0; i < actionCodes.length; i++)
                        drawListItem(i);
                }
                if (showMessage)
                    Board.updateMessageBox();
                break;
            // Cases 14 to 19 hand the whole screen to helper methods.
            case 14:
                initLayout();
                break;
            case 15:
                drawSelectMenu();
                break;
            case 16:
                drawLoadingScreen();
                break;
            case 17:
                paintSlots(g);
                break;
            case 18:
                paintStatRows();
                break;
            case 19:
                paintDetail(g);
                break;
            // Story page: pageNumber / 10 picks an animation strip and pageNumber % 10 the frame,
            // each strip with its own frame width. Page 23 draws frame 3 of image 3, clipped from
            // x = 132 with a width of 44. Frames rest on top of footer image 75.
            case 29:
                drawBackground();
                drawFooter();
                if (Board.animImages != null)
                    switch (pageNumber / 10) {
                        case 0:
                            GameCanvas.drawClipped(Board.animImages.getImage(2), 1, 320 - Board.uiImages.getImage(75).getHeight() - Board.animImages.getImage(2).getHeight(), 37 * (pageNumber % 10), 0, 37, 320);
                            break;
                        case 1:
                            // Frame 9 of strip 1 is replaced by two still images.
                            if (pageNumber % 10 == 9) {
                                GameCanvas.screen.drawImage(Board.animImages.getImage(0), 1, 320 - Board.uiImages.getImage(75).getHeight(), 36);
                                GameCanvas.screen.drawImage(Board.animImages.getImage(6), 1 + Board.animImages.getImage(0).getWidth(), 320 - Board.uiImages.getImage(75).getHeight() + 5 - Board.animImages.getImage(0).getHeight(), 3);
                                break;
                            }
                            GameCanvas.drawClipped(Board.animImages.getImage(1), 1, 320 - Board.uiImages.getImage(75).getHeight() - Board.animImages.getImage(1).getHeight(), 40 * (pageNumber % 10), 0, 40, 320);
                            break;
                        case 2:
                            GameCanvas.drawClipped(Board.animImages.getImage(3), 1, 320 - Board.uiImages.getImage(75).getHeight() - Board.animImages.getImage(3).getHeight(), 44 * (pageNumber % 10), 0, 44, 320);
                            break;
                        case 3:
                            GameCanvas.drawClipped(Board.animImages.getImage(4), 1, 320 - Board.uiImages.getImage(75).getHeight() - Board.animImages.getImage(4).getHeight(), 41 * (pageNumber % 10), 0, 41, 320);
                            break;
                        case 4:
                            GameCanvas.drawClipped(Board.animImages.getImage(5), 1, 320 - Board.uiImages.getImage(75).getHeight() - Board.animImages.getImage(5).getHeight(), 56 * (pageNumber % 10), 0, 56, 320);
                            break;
                    }
                drawPageLines();
                break;
            case 30:
                GameCanvas.fillScreen(0);
                drawColorText(titleText, 120, 11, 17, 14781321);
                g.drawImage(Board.portraitImages.getImage(25 + missCount), 120, 40, 17);
                GameCanvas.screen.setClip(0, 155, 240, 135);
                // Text whose character count times the font height is under 190 is centred and
                // held still. Longer text scrolls up from y = 290 by 5 pixels per unit of
                // comboBest, inside the clip band from y = 155 to 290.
                if (creditsText.length() * GameCanvas.fontHeight < 190) {
                    drawColorText(creditsText, 120, (320 - GameCanvas.fontHeight) / 2, 17, 12247788);
                } else {
                    drawSubstrings(creditsText, 290 - 5 * comboBest, textY, 12247788);
                }
                GameCanvas.screen.setClip(0, 0, 240, 320);
                // During the fade, the background is redrawn only while fading out. Overlay
                // fadeStep / 4 is laid on top, and from step 12 on the screen is filled black.
                if (fading) {
                    if (!fadingIn)
                        drawBackground();
                    switch (fadeStep / 4) {
                        case 0:
                        case 1:
                        case 2:
                            drawTiledImage(fadeStep / 4, 0, 0, 240, 320);
                            break;
                        default:
                            GameCanvas.fillScreen(0);
                            break;
                    }
                }
                // holding a key scrolls the text faster
                switch (Board.translateKey(GameCanvas.heldKey)) {
                    // Only a translated key of 268435455 keeps normal speed; any other value turns
                    // on fast scrolling for this frame.
                    case 268435455:
                        fastScroll = false;
                        break;
                    default:
                        fastScroll = true;
                        break;
                }
                // On the last page, the scroll stops once comboBest passes 24 and the fade starts.
                // Otherwise the scroll advances every second frame by itemScale, or every frame by
                // 2 * itemScale when fast.
                if (missCount == 2 && comboBest > 24) {
                    if (!fading)
                        fading = true;
                } else if (++comboCount > (fastScroll ? 0 : 1)) {
                    comboCount = 0;
                    comboBest += itemScale * (fastScroll ? 2 : 1);
                }
                // Fading in counts fadeStep up until fadeStep / 4 passes 2, then reverses
                // direction and calls endCredits. Fading out counts down and requests state 6 when
                // the count reaches 0.
                if (fading) {
                    if (fadingIn) {
                        if (fadeStep / 4 <= 2) {
                            fadeStep++;
                        } else {
                            fadingIn = !fadingIn;
                            endCredits();
                        }
                    } else if (--fadeStep <= 0) {
                        setPendingState(6);
                    }
                }
                // The text has scrolled off once comboBest exceeds (135 + textY * lineCount) / 5;
                // with textY 21 and 10 lines that is 69. The next page then loads, or on the last
                // page endCredits is called and this frame's work ends.
                if (comboBest > (135 + textY * lineCount) / 5) {
                    if (missCount == 2) {
                        endCredits();
                        break;
                    }
                    loadTexts(missCount + 1);
                }
                break;
            case 34:
                drawBackground();
                Board.updateMessageBox();
                break;
            // Ending screen: three overlay steps of 4 frames each, then a black screen with the
            // closing text. endTimer keeps counting, so the last branch repeats every frame.
            case 36:
                drawBackground();
                switch (endTimer / 4) {
                    case 0:
                    case 1:
                    case 2:
                        drawTiledImage(endTimer / 4, 0, 0, 240, 320);
                        endTimer++;
                        break;
                    default:
                        GameCanvas.fillScreen(0);
                        drawColorText("Kết thúc", 120, 160, 17, 16777215);
                        endTimer++;
                        break;
                }
                break;
            case 42:
                paintItemList();
                break;
            case 43:
                paintUpgrade(g);
                break;
            case 44:
                paintGrid(g);
                break;
            case 45:
                layoutItems();
                break;
            case 46:
                closeScreen();
                break;
            // Same overlay steps driven by fadeStep, which this case reads but never advances;
            // once the screen is black, the message box is drawn.
            case 47:
                drawBackground();
                switch (fadeStep / 4) {
                    case 0:
                    case 1:
                    case 2:
                        drawTiledImage(fadeStep / 4, 0, 0, 240, 320);
                        break;
                    default:
                        GameCanvas.fillScreen(0);
                        Board.updateMessageBox();
                        break;
                }
                break;
            case 48:
                drawBackground();
                Board.updateMessageBox();
                break;
            case 49:
                closeScreen();
                break;
            case 51:
                drawBackground();
                Board.updateMessageBox();
                break;
            case 52:
                drawBackground();
                Board.updateMessageBox();
                break;
            // Scrolling text list with 12 visible rows at a 19-pixel pitch. The scroll bar range
            // is the line count minus 11, so 20 lines give 9 positions and fewer than 12 lines
            // give 0.
            case 60:
                drawDialog(0, 35, 240, 285, -1, true);
                drawMenuItems(3, 8);
                drawScrollBar(Board.scrollTop, 227, 45, 245, (Board.lines.length - 12 < 0) ? 0 : Board.lines.length - 12 + 1);
                drawPulse(120, 54, 180);
                drawOutlinedText(g, Board.titles[Board.listType], 120, 45, 17, 16777215, 0, (byte) 3);
                // Drawing is confined to y 83 and below until the clip is reset after the loop.
                g.setClip(0, 83, 240, 320);
                for (int i = Board.scrollTop; i < 12 + Board.scrollTop && i < Board.lines.length; i++) {
                    // lines starting with a two-digit index get that entry's icon
                    if (Board.lines[i].length() > 2 && Board.listType != 2 && (Board.lines[i].substring(0, 1).equals("0") || Board.lines[i].substring(0, 1).equals("1"))) {
                        switch (Board.listType) {
                            case 3:
                                // The first two characters are parsed as the entry number, so the
                                // second must also be a digit or Integer.parseInt throws
                                // NumberFormatException. Each list type adds its own icon offset:
                                // 46 for type 3, 3 for 5, 21 for 6 and 15 for 7.
                                g.drawImage(Board.itemImages.getImage(46 + Integer.parseInt(Board.lines[i].substring(0, 2))), 25, 45 + 19 * (i - Board.scrollTop), 20);
                                break;
                            case 5:
                                g.drawImage(Board.itemImages.getImage(3 + Integer.parseInt(Board.lines[i].substring(0, 2))), 25, 45 + 19 * (i - Board.scrollTop), 20);
                                break;
                            case 6:
                                g.drawImage(Board.itemImages.getImage(21 + Integer.parseInt(Board.lines[i].substring(0, 2))), 25, 45 + 19 * (i - Board.scrollTop), 20);
                                break;
                            case 7:
                                g.drawImage(Board.itemImages.getImage(15 + Integer.parseInt(Board.lines[i].substring(0, 2))), 25, 45 + 19 * (i - Board.scrollTop), 20);
                                break;
                        }
                        // The text starts one pixel right of the icon just drawn, whose width is
                        // read back through lastImage.
                        int width = Board.itemImages.lastImage.getWidth();
                        drawMarkedText(Board.lines[i].substring(2), width + 25 + 1, 45 + 19 * (i - Board.scrollTop), 13358335, (byte) 2);
                        continue;
                    }
                    // Lines without an index prefix start at x = 25 with no icon.
                    drawMarkedText(Board.lines[i], 25, 45 + 19 * (i - Board.scrollTop), 13358335, (byte) 2);
                }
                g.setClip(0, 0, 240, 320);
                break;
        }
    }
}
