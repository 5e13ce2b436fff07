/*
 * Draws the game's menu and crafting screens onto GameCanvas.graphics: a slot picker, a four-row
 * unlock list, a recipe detail panel, a scrollable task list and a 5×7 item grid. Most screen
 * painters call paint(), lay down the tiled background, the dialog frame and a menu header, then
 * draw their content. They finish with overlays: the action popup when actionPending is set, and
 * modal dialogs through Game.handleDialog(), drawn last so they sit on top. Selection, tab and
 * scroll state live in shared static fields (selectedIndex2, tabIndex, cellCount, count) that
 * other code sets. Animation counters advance once per paint call, so the repaint rate sets the
 * animation speed.
 */
package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.GameCanvas;
import unnamed.InventoryStore;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Input;
import unnamed.ImageTransform;

public final class Engine {
    public static byte gameState = 0;
    public static int stateTimer;
    public static int nextState = -1;
    public static Game game;
    public TileMap tileMap;
    public static BattleUnit player;
    public static BattleUnit target;
    public static BattleUnit[] units = new BattleUnit[30];
    public static int offsetX;
    public static int offsetY;
    /**
     * Index of the selected row or grid cell; the painters treat a negative value as no selection.
     */
    public static int selectedIndex2;
    public static int previousIndex = -1;
    public static int frame;
    public static int count;
    public boolean running = true;
    private byte mode;
    private byte[] buffer = null;
    private static boolean paused;
    private static boolean needsRepaint;
    public static boolean inputLocked;
    public static boolean menuOpen;
    public static int menuIndex;

    /**
     * Four recipes of three item ids each, chosen by dishCount when it is below 4.
     */
    private static byte[][] cookingIngredients = {
        {17,18,19},
        {20,21,22},
        {23,24,25},
        {26,27,28}
    };

    /**
     * Per-ingredient multipliers applied to count to get the required amount; with every entry 1,
     * the required amount equals count.
     */
    private static byte[][] cookingDivisors = {
        {1,1,1},
        {1,1,1},
        {1,1,1},
        {1,1,1}
    };

    /**
     * Rows used when dishCount is 4 or more (row dishCount - 4): three item ids, then a group id
     * in 8..11 whose total is read with InventoryStore.getGroupTotal.
     */
    private static byte[][] cookingRewards = {
        {29,30,31,8},
        {29,30,32,9},
        {29,30,33,10},
        {29,30,34,11}
    };

    /**
     * Per-column multipliers for the reward rows, indexed by column 0..3 rather than by recipe.
     */
    private static byte[] cookingFlags = {1,1,1,1};
    public static int lastDish;
    public static boolean hasLostItems;
    public static boolean alertShown2;
    public static boolean listDialogOpen;
    public static boolean askedToBuy;
    public static boolean batchFull;
    public static int dishCount;
    private static int cursorX;
    private static int cursorY;
    public static boolean attackPending;
    private static int attackTimer;
    private int digitsTemp;
    private int absTemp;
    public static int lineHeight;
    private static int hintTimer;
    /**
     * Text that currently owns the scroll state of drawFittedText; when a different animated text
     * is drawn, the scroll restarts.
     */
    private static String emptyText = "";
    /**
     * Scroll direction for drawFittedText: false moves the text left, true moves it back.
     */
    private static boolean scrollingBack;
    /**
     * First visible row of the task list, used as its scroll offset.
     */
    public static int cellCount;
    /**
     * Number of entries in the task list; zero or less shows the placeholder line.
     */
    private static int goldDelta;
    public static byte[] foodIds;
    private static int[][] cursorPositions;
    private static int[][] markerPositions;
    private static int animFrame2;
    private static int animTick;
    /**
     * Faded copies of the hovered slot's frame, rebuilt only when the hovered slot changes.
     */
    private static Image[] cellTypes;
    /**
     * Slot for which cellTypes was last built.
     */
    private static int foodIndex;
    private static byte[] actionCodes;
    public static boolean showMessage;
    public static boolean quantityMode;
    public static boolean busy;
    public static boolean actionPending;
    /**
     * Current tab; it selects the data source and layout in the list and grid painters.
     */
    private static int tabIndex;
    private static int pulseTick;
    private static final String[] tabTitles;
    private static int lastTextWidth;

    /**
     * Paints the slot picker: background, one image per slot, a pulsing highlight on the hovered
     * slot, animated markers and the pointer. The number of slots comes from Game.getFlag(7), and
     * findHitIndex() gives the hovered slot.
     */
    private static void paintSlots(Graphics g) {
        if (findHitIndex() >= 0 && findHitIndex() < Game.getFlag(7) && foodIndex != findHitIndex()) {
            foodIndex = findHitIndex();
            if (findHitIndex() >= 0) {
                // Fade levels use integer division: i = 0, 1, 2 gives 300/3 = 100, 200/3 = 66 and
                // 100/3 = 33.
                for (int i = 0; i < cellTypes.length; i++)
                    cellTypes[i] =
                            ImageTransform
                                    .fade(Game.gaugeImages.getFrame(0 + findHitIndex(), (byte) 0),
                                            (100 * (3 - i)) / 3);

            }
        }
        // Anchor 3 is HCENTER|VCENTER, so images are centered on the given point.
        g.drawImage(Game.gaugeImages.loadImage(15), 120, 160, 3);
        for (int slot = 0; slot < Game.getFlag(7); slot++) {
            g.drawImage(Game.gaugeImages.loadImage(slot), cursorPositions[slot][0], cursorPositions[slot][1], 3);
            // animFrame2 is reduced mod 8 in place; the glow sequence is 0, 1, 2, none, none, 2,
            // 1, 0, a ping-pong with a two-frame gap.
            if (findHitIndex() == slot)
                switch (animFrame2 %= 8) {
                    case 0: // '\0'
                        g.drawImage(cellTypes[0], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 1: // '\001'
                        g.drawImage(cellTypes[1], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 2: // '\002'
                        g.drawImage(cellTypes[2], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 5: // '\005'
                        g.drawImage(cellTypes[2], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 6: // '\006'
                        g.drawImage(cellTypes[1], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 7: // '\007'
                        g.drawImage(cellTypes[0], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                    default:
                        break;
                }
        }

        // Each marker shows one quarter of a four-frame strip, frame (animTick/4 + marker) % 4, so
        // neighbouring markers are one frame apart; e.g. animTick 9 and marker 2 give (2 + 2) % 4
        // = 0.
        for (int marker = 0; marker < markerPositions.length; marker++)
            GameCanvas
                    .drawClipped(Game.gaugeImages.loadImage(20), markerPositions[marker][0], markerPositions[marker][1],
                            (Game.gaugeImages.loadImage(20).getWidth() / 4) * ((animTick / 4 + marker) % 4), 0,
                            Game.gaugeImages.loadImage(20).getWidth() / 4, Game.gaugeImages.loadImage(20).getHeight());

        // findHitIndex() indexes cursorPositions directly here, so it must be a valid slot while
        // attackPending is set; the overlay frame advances every two attackTimer steps.
        if (attackPending)
            g.drawImage(Game.gaugeImages.loadImage(16 + attackTimer / 2), cursorPositions[findHitIndex()][0],
                    cursorPositions[findHitIndex()][1], 3);
        // Anchor 33 is BOTTOM|HCENTER; the pointer bobs by animTick % 5 pixels only while heldKey
        // equals the compared value.
        g.drawImage(Game.mainImages.loadImage(29), cursorX, (cursorY - 10) + (GameCanvas.heldKey != 0x0fffffff ? 0 : animTick % 5), 33);
        if (findHitIndex() >= 0 && findHitIndex() < Game.getFlag(7))
            drawHeaderBar(3, findHitIndex());
        drawCursor(0, 320);
        drawHeart(240, 320);
        // Both counters move once per call, so they drive the marker, glow and bob timing.
        animTick++;
        animFrame2++;
    }

    /**
     * Draws the left and right halves of arrow image 2 at the two edges of a box of the given
     * width centered on x. Each half is pushed outward by (pulseTick/2) % 3 pixels, so the arrows
     * shift every two calls; e.g. x = 120, width = 40, pulseTick = 5 puts the left half at 120 -
     * 20 - 2 = 98.
     */
    public static void drawPulse(int x, int y, int width) {
        // Called only to set currentImage, which the following lines read.
        Game.mainImages.loadImage(2);
        int halfWidth = Game.mainImages.currentImage.getWidth() / 2;
        int height = Game.mainImages.currentImage.getHeight();
        GameCanvas.drawClipped(Game.mainImages.currentImage, (x - width / 2 - pulseTick / 2 % 3), y - height / 2, 0, 0, halfWidth, height);
        GameCanvas
                .drawClipped(Game.mainImages.currentImage, (x + width / 2 - halfWidth) + pulseTick / 2 % 3, y - height / 2, halfWidth, 0, halfWidth, height);
        pulseTick++;
    }

    /**
     * Paints four unlockable entries for the current tab: tab 0 uses unlock bits 0..3 and any
     * other tab uses bits 4..7, with matching icons 38+ and names from index 1. Locked rows get a
     * placeholder image and header. The selected row gets white, scrolling text, the others a
     * grey-blue colour.
     */
    private void paintStatRows() {
        paint();
        drawTiledImage(0, 0, 0, 240, 320);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(16, 70);
        // The scroll bar position falls back to 0 when nothing is selected; the total is the four
        // rows.
        drawScrollBar(selectedIndex2 >= 0 ? selectedIndex2 : 0, 194, 108, 112, 4);
        for (int row = 0; row < 4; row++) {
            GameCanvas.graphics.drawImage(Game.mainImages.loadImage(32), 54, 125 + row * 21, 3);
            if (isUnlockBitSet(row + (tabIndex == 0 ? 0 : 4)))
                GameCanvas.graphics.drawImage(
                        Game.iconImages.loadImage((row + 38) + (tabIndex == 0 ? 0 : 4)), 54, 125 + row * 21, 3);
            else
                GameCanvas.graphics.drawImage(Game.mainImages.loadImage(40), 54, 125 + row * 21, 3);

            if (isUnlockBitSet(row + (tabIndex == 0 ? 0 : 4)))
                drawFittedText(ItemInfo.names[row + 1 + (tabIndex == 0 ? 0 : 4)], 79, 134 + row * 21, 36, selectedIndex2 == row ? 0xffffff : 0x9399a9, 100, selectedIndex2 == row);
            else
                drawHeader(79, (134 - Game.mainImages.loadImage(23).getHeight()) + row * 21, selectedIndex2 == row);
        }

        drawSpinner(54, 125 + 21 * selectedIndex2);
    }


    /**
     * Draws one row of a vertical label strip, centered on x; the row height is taken from image
     * 97. Kind 6 uses strip 8 at row type - 17 and kind 7 uses strip 17 at row type - 29; e.g.
     * type 19 gives row 2, source y = 2 × frameHeight.
     */
    private static void drawTypeIcon(int x, int y, byte type) {
        int frameHeight = Game.mainImages.loadImage(97).getHeight();

        switch(ItemInfo.typeOf(type)) {
            case 6: { // '\006'
                GameCanvas.drawClipped(Game.mainImages.loadImage(8), x - Game.mainImages.loadImage(8).getWidth() / 2,y, 0, frameHeight * (type - 17), 240, frameHeight);
            }
            break;

            case 7: { // '\007'
                GameCanvas.drawClipped(Game.mainImages.loadImage(17), x - Game.mainImages.loadImage(17).getWidth() / 2,y, 0, frameHeight * (type - 29), 240, frameHeight);
                break;}
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            default:
                break;
        }
    }

    /**
     * Draws the item icon centered in the slot row at y 201; kind 6 maps type 17 to icon 3 and
     * kind 7 maps type 29 to icon 15, counting up from there.
     */
    private static void drawTypeIconAt(int x, byte type) {
        switch(ItemInfo.typeOf(type)) {
            case 6: { // '\006'
                GameCanvas.graphics.drawImage(Game.iconImages.loadImage(type + 3 - 17), x, 201, 3);
            }break;

            case 7: { // '\007'
                GameCanvas.graphics.drawImage(Game.iconImages.loadImage((type + 15) - 29), x, 201, 3);
            }

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            default:
                break;
        }
    }

    /**
     * Draws "current / max" from digit strip 53, whose eleven cells are the digits 0..9 plus a
     * separator in cell 10. Digits advance by charWidth + 1. The current value ends just left of a
     * separator centered near x; e.g. charWidth 6, x 65 and current 12 give startX = 65 - 3 - 14 =
     * 48, separator at 62 and max starting at 69.
     */
    private void drawStatBar(int x, int y, int current, int max) {
        Game.mainImages.loadImage(53);
        int charWidth = Game.mainImages.currentImage.getWidth() / 11;
        int startX = (x - charWidth / 2 - (charWidth % 2 != 1 ? 0 : 1)) - (charWidth + 1) * digitCount(current);
        drawDigits(Game.mainImages.currentImage, current, startX, y, charWidth, 1, false);
        int sepX = startX + (charWidth + 1) * digitCount(current);
        GameCanvas.drawClipped(Game.mainImages.currentImage, sepX, y, charWidth * 10, 0, charWidth, 320);
        drawDigits(Game.mainImages.currentImage, max, sepX + (charWidth + 1), y, charWidth, 1, false);
    }

    /**
     * Paints the detail panel for dishCount. The header shows the icon and name, with the batch
     * count in a box with pulsing arrows. Below is a panel with one column per input or reward,
     * each showing the amount needed for count batches against the amount owned.
     */
    private void paintDetail(Graphics g) {
        paint();
        drawTiledImage(0, 0, 0, 240, 320);
        drawDialog(34, 96, 172, 154, -1, true);
        g.drawImage(Game.iconImages.loadImage(38 + dishCount), 55, 112, 3);
        drawColorText( ItemInfo.names[1 + dishCount], 55 + Game.iconImages.loadImage(38 + dishCount).getWidth() / 2 + 1, 103, 20, 12445945);
        GameCanvas.graphics.drawImage(Game.mainImages.loadImage(32), 75, 140, 3);
        drawPulse(75, 140, Game.mainImages.loadImage(32).getWidth() + Game.mainImages.loadImage(2).getWidth() + 2);
        drawDigits(Game.mainImages.loadImage(56), count, 68, 137, 7, 0, true);
        int left = 0;
        int top = 0;
        int gap = 0;
        GameCanvas.drawClipped(Game.mainImages.loadImage(11), 42, 160, 0, 0, 240, Game.mainImages.loadImage(11).getHeight() - 10);
        GameCanvas.graphics.setClip(42, 160, 240, 53);
        // The panel's middle is filled with 10-pixel strips cut from image 11; e.g. an image
        // height of 40 gives (63 - 30 - 10)/10 + 1 = 3 strips. The 53-pixel clip set just before
        // keeps them between y 160 and 213, where the bottom edge is drawn.
        int strips = ((63 - (Game.mainImages.loadImage(11).getHeight() - 10)) - 10) / 10 + 1;
        for (int i = 0; i < strips; i++)
            GameCanvas.drawClipped(Game.mainImages.loadImage(11), 42,  160 + (Game.mainImages.loadImage(11).getHeight() - 10) + i * 10, 0, Game.mainImages.loadImage(11).getHeight() - 20, 240, 10);

        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawClipped(Game.mainImages.loadImage(11), 42, 213, 0, Game.mainImages.loadImage(11).getHeight() - 10, 240, 10);
        g.drawImage(Game.mainImages.loadImage(97), 52, 162, 20);
        int frameHeight = Game.mainImages.loadImage(97).getHeight();
        // Values below 4 show three ingredients needing count × divisor each; higher values show
        // the reward row dishCount - 4.
        if (dishCount < 4) {
            for (int i = 0; i < 3; i++) {
                g.drawImage(Game.mainImages.loadImage(32), 65 + i * 40, 201, 3);
                drawTypeIconAt(65 + i * 40, cookingIngredients[dishCount][i]);
                drawTypeIcon(65 + i * 40, (200 - Game.mainImages.loadImage(32).getHeight() / 2) - frameHeight, cookingIngredients[dishCount][i]);
                drawStatBar(65 + i * 40, 201 + Game.mainImages.loadImage(32).getHeight() / 2 + 1, count * cookingDivisors[dishCount][i],
                        InventoryStore.getCount(cookingIngredients[dishCount][i]));
            }

        } else {
            for (int i = 0; i < 4; i++) {
                g.drawImage(Game.mainImages.loadImage(32), 65 + i * 40, 201, 3);
                if (i < 3) {
                    drawTypeIconAt(65 + i * 40, cookingRewards[dishCount - 4][i]);
                    drawTypeIcon(65 + i * 40, (200 - Game.mainImages.loadImage(32).getHeight() / 2) - frameHeight, cookingRewards[dishCount - 4][i]);
                    drawStatBar(65 + i * 40, 201 + Game.mainImages.loadImage(32).getHeight() / 2 + 1, count * cookingFlags[i],
                            InventoryStore.getCount(cookingRewards[dishCount - 4][i]));
                } else {
                    // The fourth column sits at x 185, the fifth slot of the 40-pixel pitch; group
                    // ids 8..11 map to icons 21..24 and label rows 0..3 of strip 52.
                    switch(cookingRewards[dishCount - 4][3]) {
                        case 8: // '\b'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                            GameCanvas.graphics.drawImage(Game.iconImages.loadImage(cookingRewards[dishCount - 4][3] + 21 - 8), 185, 201, 3);
                            break;
                    }
                    int iconY = (200 - Game.mainImages.loadImage(32).getHeight() / 2) - frameHeight;
                        byte rewardKind = cookingRewards[dishCount - 4][3];
                        int labelY = iconY;
                        int labelHeight = Game.mainImages.loadImage(97).getHeight();
                    switch(rewardKind) {
                        case 8: // '\b'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                            GameCanvas.drawClipped(Game.mainImages.loadImage(52), 185 - Game.mainImages.loadImage(52).getWidth() / 2, labelY, 0, labelHeight * (rewardKind - 8), 240, labelHeight);
                            break;
                    }
                        // The owned amount here is a group total, not a single item count.
                        drawStatBar(185, 201 + Game.mainImages.loadImage(32).getHeight() / 2 + 1, count * cookingFlags[3],
                            InventoryStore.getGroupTotal(cookingRewards[dishCount - 4][3]));
                }
            }


        }
        // The confirmation dialog is drawn last so it covers the panel.
        if (batchFull)
            Game.handleDialog();
    }

    /**
     * Highlights the selected row relative to the first visible row baseIndex (22-pixel pitch). It
     * clips to a 20-pixel band twice the image width, draws image 28 and its mirror side by side
     * with anchor 6 (VCENTER|LEFT), then restores the full 240×320 clip.
     */
    private static void drawHighlight(int baseIndex) {
        GameCanvas.graphics.setClip(67, 104 + 22 * (selectedIndex2 - baseIndex), Game.mainImages.loadImage(28).getWidth() << 1, 20);
        GameCanvas.graphics.drawImage(Game.mainImages.loadImage(28), 67, 114 + 22 * (selectedIndex2 - baseIndex), 6);
        // Relies on loadImage(28) above having set currentImage to the same image.
        GameCanvas.drawMirrored(Game.mainImages.loadImage(28), 67 + Game.mainImages.currentImage.getWidth(), 114 + 22 * (selectedIndex2 - baseIndex), 6);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Paints the scrollable task list for the current tab. Up to five rows are shown from
     * cellCount, each with a status badge, a frame and a label, plus a footer with the tab title.
     * When actionPending is set, the action popup is drawn next to the selected row.
     */
    private void paintItemList() {
        paint();
        drawTiledImage(0, 0, 0, 240, 320);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(17, 70);
        // The scroll bar total depends on the tab: craftCount for tab 0, cookCount for tab 1 and
        // otherCount otherwise.
        drawScrollBar(selectedIndex2 >= 0 ? selectedIndex2 : 0, 194, 108, 112, tabIndex == 0 ? Input.craftCount : tabIndex == 1 ? Input.cookCount : Input.otherCount);
        if (goldDelta <= 0)
            drawColorText("T\u1EA1m th\u1EDDi ko c\u00F3 n.v\u1EE5", 120, 160, 17, 0xffffff);
        else {
            drawHighlight(cellCount);
            // at most five rows are visible, starting at the scroll position
            for (int row = cellCount; row < cellCount + 5 && row < goldDelta; row++) {
                // Tab 0 always gives badge 3 and tab 2 always badge 1; tab 1 asks Input.hasEnough
                // and gives 1 or 2.
                int badge = tabIndex != 0 ? tabIndex != 2 ? Input.hasEnough(foodIds[row], true) ? 1 : 2 : 1 : 3;
                drawBadge((byte) badge, 42, 114 + 22 * (row - cellCount), false, tabIndex == 1 && badge == 1);
                GameCanvas.graphics.drawImage(Game.mainImages.loadImage(80), 55, 114 + 22 * (row - cellCount), 3);
                // The label text comes from Game.mapData.getTileKind(4 × id); the selected row
                // shifts right 10 pixels and scrolls when too wide.
                drawFittedText(Game.mapData.getTileKind(4 * foodIds[row]), 67 + (selectedIndex2 == row ? 10 : 0), 105 + 22 * (row - cellCount), 20, selectedIndex2 == row ? 0xffffff : 0x4de6eb, 100, selectedIndex2 == row);
            }
        }

        drawTiledImage(2, 34, 260, 172, 20);
        drawColorText(tabTitles[tabIndex], 120, 261, 17, 0xf8e703);
        if (actionPending) {
            // The popup steps run in this order: position it at the selected row's on-screen y,
            // update its state, lay it out, then draw each entry.
            positionPopupFixed(307, 114 + 22 * (selectedIndex2 - cellCount) - 9, actionCodes.length);
            updateListState();
            computeListLayout();
            for (int i = 0; i < actionCodes.length; i++)
                drawListItem(i);

        }
        // Dialogs come last so they cover the list and popup.
        if (listDialogOpen || askedToBuy || alertShown2 || hasLostItems)
            Game.handleDialog();
    }

    /**
     * Paints a 5×7 grid of cells, 22 pixels apart across and 21 down from (54,125); cell index =
     * row × 7 + col. Tab 0 shows the eight unlockable items in cells 0..3 and 7..10, and tab 1
     * shows inventory slots with stack counts. Tags, a spinner, the name footer, the popup and the
     * quantity dialog are layered on top in that order.
     */
    private void paintGrid(Graphics g) {
        paint();
        drawTiledImage(0, 0, 0, 240, 320);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(18, 70);
        drawNumberTag(player.maxHealth, 79);
        if (selectedIndex2 >= 0)
            switch (tabIndex) {
                case 0: // '\0'
                    // Cells 0..3 map to unlock bits 0..3 and cells 7..10 to bits 4..7; e.g. cell 9
                    // gives bit 9 - 7 + 4 = 6 and name index 7.
                    if ((selectedIndex2 < 4 || selectedIndex2 < 11 && selectedIndex2 >= 7)
                            && isUnlockBitSet(selectedIndex2 < 4 ? selectedIndex2 : (selectedIndex2 - 7) + 4)) {
                        int cost = ItemInfo.costs[1 + (selectedIndex2 < 4 ? selectedIndex2 : (selectedIndex2 - 7) + 4)] * (quantityMode ? count : 1);
                        // The tag moves left 7 pixels for each digit beyond two; e.g. a cost of
                        // 1500 has four digits, so it is drawn at 196 - 14 = 182.
                        drawNumberTag(cost, 196 - (digitCount(cost) - 2 < 0 ? 0 : digitCount(cost) - 2) * 7);
                    }
                    break;

                case 1: // '\001'
                    if (selectedIndex2 < InventoryStore.slotCount && ItemInfo.values[InventoryStore.slotTypes[selectedIndex2]] > 0) {
                        int value = ItemInfo.values[InventoryStore.slotTypes[selectedIndex2]] * (quantityMode ? count : 1);
                        drawNumberTag(value, 196 - (digitCount(value) - 2 < 0 ? 0 : digitCount(value) - 2) * 7);
                    }
                    break;

            }
        for (int row = 0; row < 5; row++)
            for (int col = 0; col < 7; col++) {
                g.drawImage(Game.mainImages.loadImage(32), 54 + col * 22, 125 + row * 21, 3);
                switch (tabIndex) {
                    case 0: // '\0'
                        // Only the first four cells of rows 0 and 1 can show an item; the fixed y
                        // values 125 and 146 are those two rows.
                        if ((row * 7 + col < 4 || row == 1 && col < 4)
                                && isUnlockBitSet(row * 7 + col < 4 ? row * 7 + col : col + 4))
                            if (row * 7 + col < 4)
                                g.drawImage(
                                        Game.iconImages.loadImage(38 + (row * 7 + col < 4 ? row * 7 + col : col + 4)),
                                        54 + col * 22, 125, 3);
                            else
                                g.drawImage(
                                        Game.iconImages.loadImage(38 + (row * 7 + col < 4 ? row * 7 + col : col + 4)),
                                        54 + col * 22, 146, 3);
                        break;

                    case 1: // '\001'
                        if (row * 7 + col < InventoryStore.slotCount)
                            g.drawImage(Game.iconImages.loadImage(getSkillIconIndex(InventoryStore.slotTypes[row * 7 + col])), 54 + col * 22, 125 + row * 21, 3);
                        break;

                }
            }

        if (selectedIndex2 >= 0) {
            drawSpinner(54 + 22 * (selectedIndex2 % 7), 125 + 21 * (selectedIndex2 / 7));
            switch (tabIndex) {
                case 0: // '\0'
                    if ((selectedIndex2 < 4 || selectedIndex2 < 11 && selectedIndex2 >= 7)
                            && isUnlockBitSet(selectedIndex2 < 4 ? selectedIndex2 : (selectedIndex2 - 7) + 4)) {
                        drawTiledImage(2, 34, 260, 172, 20);
                        drawColorText(ItemInfo.names[1 + (selectedIndex2 < 4 ? selectedIndex2 : (selectedIndex2 - 7) + 4)], 120, 261, 17, 0xf8e703);
                    }
                    break;

                case 1: // '\001'
                    if (InventoryStore.slotTypes[selectedIndex2] >= 0) {
                        drawTiledImage(2, 34, 260, 172, 20);
                        drawColorText(ItemInfo.names[InventoryStore.slotTypes[selectedIndex2]], 120, 263, 17, 0xf8e703);
                    }
                    break;

            }
        }
        // Stack counts are drawn in a second pass so they lie over the icons and spinner. Each is
        // right-aligned to the slot's right edge and bottom-aligned; a digit is one tenth of strip
        // 54's width.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 7; col++)
                switch (tabIndex) {
                    case 1: // '\001'
                        if (col + row * 7 < InventoryStore.slotCount && ItemInfo.stackable[InventoryStore.slotTypes[col + row * 7]])
                            drawDigits(Game.mainImages.loadImage(54), InventoryStore.slotCounts[col + row * 7],
                                    (54 + Game.mainImages.loadImage(32).getWidth() / 2
                                            - digitCount(InventoryStore.slotCounts[col + row * 7]) * (Game.mainImages.loadImage(54).getWidth() / 10)) + col * 22,
                                    125 + Game.mainImages.loadImage(32).getHeight() / 2 - Game.mainImages.loadImage(54).getHeight() + row * 21,
                                    Game.mainImages.loadImage(54).getWidth() / 10, 0, false);
                        break;
                }
        }

        if (actionPending) {
            // Unlike the list, the grid popup is positioned by the selected cell's row and column.
            positionPopup(selectedIndex2 / 7, selectedIndex2 % 7, actionCodes.length);
            updateListState();
            computeListLayout();
            for (int i = 0; i < actionCodes.length; i++)
                drawListItem(i);

        }
        if (showMessage || busy)
            Game.handleDialog();
        // The quantity contents are drawn only when Game.handleDialog() returns true. The icon and
        // name are centered as a pair, with the icon placed 10 pixels left of where the name alone
        // would be centered.
        if (quantityMode && Game.handleDialog()) {

            String name =ItemInfo.names[tabIndex == 0 ? 1 + selectedIndex2 : InventoryStore.slotTypes[selectedIndex2]];
            int iconX = (240 - GameCanvas.font.stringWidth(name)) / 2 - 10;
            int iconY = Game.dialogY - Game.dialogHalfHeight + 20;
            GameCanvas.graphics.drawImage(
                    Game.iconImages.loadImage(tabIndex != 0 ? getSkillIconIndex(InventoryStore.slotTypes[selectedIndex2]) : getSkillIconIndex((byte) (1 + selectedIndex2))), iconX, iconY, 6);
            drawColorText(ItemInfo.names[tabIndex == 0 ? 1 + (selectedIndex2 < 4 ? selectedIndex2 : (selectedIndex2 - 7) + 4) : InventoryStore.slotTypes[selectedIndex2]],
                    iconX + Game.iconImages.loadImage(tabIndex != 0 ? getSkillIconIndex(InventoryStore.slotTypes[selectedIndex2]) : getSkillIconIndex((byte) (1 + selectedIndex2))).getWidth() + 1,
                    iconY - 9, 20, 12445945);
            // The count box and its pulsing arrows sit 10 pixels above the dialog center; the
            // cursor and heart mark the dialog's bottom corners.
            int countY = Game.dialogY - 10;
            GameCanvas.graphics.drawImage(Game.mainImages.loadImage(32), 120, countY, 3);
            drawPulse(120, countY, Game.mainImages.loadImage(32).getWidth() + Game.mainImages.loadImage(2).getWidth() + 2);
            drawDigits(Game.mainImages.loadImage(56), count, 113, countY - 3, 7, 0, true);
            drawCursor(Game.dialogX + 4, (Game.dialogY + Game.dialogHalfHeight) - 3);
            drawHeart(240 - Game.dialogX - 4, (Game.dialogY + Game.dialogHalfHeight) - 3);
        }
    }

    // Text wider than maxWidth is clipped and, when animate is set, scrolled back and forth.
    private static void drawFittedText(String text, int x, int y, int align, int color, int maxWidth, boolean animate) {

        // Only LEFT (4), HCENTER (1) or RIGHT (8) anchors are handled; others draw nothing, as do
        // null or empty text.
        if ((align & 4) != 4 && (align & 1) != 1 && (align & 8) != 8)
            return;
        if (text == null)
            return;
        if (text.length() <= 0)
            return;
        lastTextWidth = GameCanvas.font.stringWidth(text);
        if (lastTextWidth > maxWidth) {
            // The scroll state is shared, so it follows whichever animated text was last drawn
            // with different content.
            if (!text.equals(emptyText) && animate) {
                emptyText = text;
                hintTimer = 0;
                scrollingBack = false;
            }
            int clipOffset = 0;
            int textOffset = 0;
            // The offsets place the text's left edge at the clip window's left edge for any
            // anchor, so the overflow hangs off the right and is what scrolls into view.
            if ((align & 8) == 8) {
                clipOffset = -maxWidth;
                textOffset = clipOffset + lastTextWidth;
            } else
                if ((align & 1) == 1) {
                    clipOffset = -maxWidth / 2;
                    textOffset = clipOffset + lastTextWidth / 2;
                }
            // With a TOP anchor (16) the clip starts at y; otherwise it starts 20 pixels above y,
            // and it is 22 pixels tall.
            GameCanvas.graphics.setClip(x + clipOffset, (align & 0x10) == 16 ? y : y - 18 - 2, maxWidth, 22);
            drawColorText(text, (x - (animate ? hintTimer << 1 : 0)) + textOffset, y, align, color);
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            // The text moves 2 pixels per call until the overflow is passed, then back until
            // hintTimer drops below 0. E.g. a width of 130 in 100 pixels turns at hintTimer 16 (32
            // > 30).
            if (animate)
                if (scrollingBack) {
                    if (--hintTimer < 0)
                        scrollingBack = !scrollingBack;
                } else
                    if (++hintTimer << 1 > lastTextWidth - maxWidth)
                        scrollingBack = !scrollingBack;
            return;
        } else {
            drawColorText(text, x, y, align, color);
            return;
        }
    }

    /**
     * Draws a locked row at the 21-pixel row pitch: the placeholder image and a header,
     * highlighted when the row is selected.
     */
    private static void drawRow(int row) {
        GameCanvas.graphics.drawImage(Game.mainImages.loadImage(40), 54, 135 + row * 21, 3);
        drawHeader(74, (144 - Game.mainImages.loadImage(23).getHeight()) + row * 21, selectedIndex2 == row);

        }
    }
