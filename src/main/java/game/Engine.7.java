/*
 * Holds the game's shared state in static fields and supplies the drawing, text and save routines
 * the screens use. The state covers flags, gold, party slots, records and the sprite and effect
 * arrays. saveGame and loadGame walk the same fields in the same order, each under a fixed base
 * key plus the slot or a flattened slot index, so a field added to one must be added to the other
 * under the same key. Colour-coded text is first split by wrapText, which carries an open colour
 * code onto the next line, and then drawn by drawColoredText, which switches colour at each code
 * character. prepareScene and prepareTitle place the player, companion and other sprites at fixed
 * start points.
 */
package game;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Effect;
import unnamed.ImagePack;
import unnamed.Inventory;
import unnamed.ItemTypes;
import unnamed.MainCanvas;
import unnamed.MessageBox;
import unnamed.Panel;
import unnamed.Quests;
import unnamed.Sprite;
import unnamed.TextPack;

public final class Engine {
    public static byte level = 0;
    public static int subState;
    public static int selectedIndex = -1;
    public static Game game;
    public Panel panel;
    public static Sprite player;
    public static Sprite companion;
    /**
     * Fixed capacity of 30; spriteCount tells how many entries are live.
     */
    public static Sprite[] sprites = new Sprite[30];
    public static int spriteCount;
    public static Effect[] effects = new Effect[30];
    public static int effectCount;
    public static int questCursor;
    public static int focusIndex = -1;
    public static int scrollX;
    public static int scrollY;
    public static int frameIndex;
    private boolean paused;
    private MessageBox messageBox;
    private static boolean introDone;
    private static boolean tutorialDone;
    private static boolean firstBattleDone;
    public static boolean questThreeActive;
    private static boolean bossMet;
    public static boolean shopVisited;
    public static boolean mapVisited;
    public static boolean guildJoined;
    public static boolean soundOn;
    private static boolean hintShown;
    private static boolean gameCleared;
    public static boolean keyLocked;
    public static boolean musicOn;
    private static String tempText;
    private static int gold = 0;
    /**
     * Six bytes per save slot; they are stored flat under index n + slot * 6, so slot 2, entry 3
     * lands at index 15.
     */
    public static byte[] partySlots = new byte[6];
    private static int shiftX;
    private static int shiftY;
    private int digits;
    private int remaining;
    private static int textColor;
    private static int textTop;
    private static int textScroll;
    private static int textLineCount;
    private static int storyIndex;
    private static String storyText;
    private static String storyTitle;
    /**
     * Save slot used by saveGame and loadGame, both directly as the index and as the multiplier
     * for the flattened array indices.
     */
    public static int slot;
    private static int[] records;
    public static byte[] recordFlags;
    private static byte[] menuOrder;
    private static byte[] submenuItems;
    private static int blinkTimer;
    public static boolean submenuOpen;
    public static int scrollFrame;
    private static final int[] playerStart;
    private static final int[] companionStart;
    private static final int[] leftGuardStart;
    private static final int[] rightGuardStart;
    /**
     * Filled by loadSlotPreview from the same three keys that saveGame writes highScores under.
     */
    public static int[] slotPreview;
    private static int saveIndex;
    private static int markerFrame;
    private static Vector lines;
    public static boolean titleLoaded;
    /**
     * Parallel to codeColors: the character at colorCodes[k] switches text to the colour
     * codeColors[k].
     */
    private static String[] colorCodes;
    private static int[] codeColors;
    private static long lastSaveTime;
    private static int[] highScores;

    public static void drawScrollBar(int position, int x, int y, int height, int total) {
        // Cycles 0 to 5 on every call.
        scrollFrame = ++scrollFrame % 6;
        // The return value is discarded; the thumb below is drawn from Game.images.current.
        Game.images.getImage(96);
        MainCanvas.graphics.setColor(6016990);
        MainCanvas.graphics.drawLine(x, y + 5, x, y + height - 5);
        // The thumb sits at y + 5 + (height - 10) * position / (count - 1), where a total of 0 or
        // 1 makes the divisor 1. For height 112, total 5 and position 2 that is 5 + 102 * 2 / 4 =
        // 56 below y.
        int count = total == 0 ? 1 : total;
        MainCanvas.graphics.drawImage(Game.images.current, x, y + 5 + (height - 10) * position / ((count <= 1 ? 2 : count) - 1), 3);
    }

    private void prepareScene() {
        // Marks the screen for a redraw and clears the scene before new sprites are spawned, so
        // the guards spawned below do not pile onto old ones.
        Game.dirty = true;
        Game.resetScene();
        scrollY = 0;
        scrollX = 0;
        shiftY = 0;
        shiftX = 0;
        player.setAction((byte) 0);
        player.setDirection((byte) 3);
        player.setPosition(playerStart[0], playerStart[1]);
        companion.setAction((byte) 0);
        // Must follow the player setup so the companion copies the player's current pose.
        companion.setPose(player.pose);
        companion.setPosition(companionStart[0], companionStart[1]);
        companion.setState(2);
        Game.spawnSprite((byte) 28, (byte) 3, leftGuardStart[0], leftGuardStart[1]);
        Game.spawnSprite((byte) 25, (byte) 2, rightGuardStart[0], rightGuardStart[1]);
        // Switched last, after every sprite is in place.
        setScreen(74, false);
    }

    /**
     * Story entries are stored as pairs: the title at string 2 * index and the body at 2 * index +
     * 1, so index 3 reads strings 6 and 7.
     */
    private static void loadStory(int index) {
        storyIndex = index;
        try {
            storyTitle = new TextPack(Game.archive.open(6)).getString(index << 1);
            Game.archive.close();
            storyText = new TextPack(Game.archive.open(6)).getString((index << 1) + 1);
            Game.archive.close();
        } catch (Exception ignored) {}
        Game.dirty = true;
        textScroll = 0;
        // Uses the same 190 width as drawStoryText, so the scroll limit matches the number of
        // lines that are actually drawn.
        textLineCount = TextPack.breakLines(storyText, 190, 6)[0];
    }

    public static void loadSlotPreview(int slotIndex) {
        slotPreview[0] = MainCanvas.readValue(37748, slotIndex);
        slotPreview[1] = MainCanvas.readValue(37940, slotIndex);
        slotPreview[2] = MainCanvas.readValue(38132, slotIndex);
    }

    public static void saveGame() {
        MainCanvas.writeValue(1, 1, 0);
        MainCanvas.writeValue(1, 38321, slot);
        MainCanvas.writeValue(level, 34865, slot);
        for (int n = 0; n < partySlots.length; n++) {
            // Flattened per-slot index; both loops must use the same formula as loadGame.
            saveIndex = n + slot * partySlots.length;
            MainCanvas.writeValue(partySlots[n], 34913, saveIndex);
        }
        // Flags are stored as 1 or 0, and loadGame treats any value above 0 as true.
        MainCanvas.writeValue(introDone ? 1 : 0, 35201, slot);
        MainCanvas.writeValue(tutorialDone ? 1 : 0, 35249, slot);
        MainCanvas.writeValue(firstBattleDone ? 1 : 0, 35297, slot);
        MainCanvas.writeValue(questThreeActive ? 1 : 0, 35345, slot);
        MainCanvas.writeValue(bossMet ? 1 : 0, 35393, slot);
        MainCanvas.writeValue(shopVisited ? 1 : 0, 35441, slot);
        MainCanvas.writeValue(mapVisited ? 1 : 0, 35489, slot);
        MainCanvas.writeValue(guildJoined ? 1 : 0, 35537, slot);
        MainCanvas.writeValue(gameCleared ? 1 : 0, 35585, slot);
        MainCanvas.writeValue(gold, 35636, slot);
        for (int n = 0; n < records.length; n++) {
            saveIndex = n + slot * records.length;
            MainCanvas.writeValue(records[n], 35828, saveIndex);
            MainCanvas.writeValue(recordFlags[n], 36401, saveIndex);
        }
        MainCanvas.writeValue(Game.getValue(6), 36548, slot);
        MainCanvas.writeValue(Game.getValue(7), 36740, slot);
        Inventory.save();
        Quests.save();
        player.save();
        MainCanvas.writeValue(highScores[0], 37748, slot);
        MainCanvas.writeValue(highScores[1], 37940, slot);
        MainCanvas.writeValue(highScores[2], 38132, slot);
        // Commits all values written above in one step, so it must come after every writeValue and
        // after the Inventory, Quests and player saves.
        MainCanvas.saveRecords();
        refreshSaveInfo();
        lastSaveTime = System.currentTimeMillis();
        onSaved();
    }

    public static void loadGame() {
        // Reads must use the same slot and keys as saveGame. Nothing here checks whether the slot
        // was ever written.
        level = (byte) MainCanvas.readValue(34865, slot);
        for (int n = 0; n < partySlots.length; n++) {
            saveIndex = n + slot * partySlots.length;
            partySlots[n] = (byte) MainCanvas.readValue(34913, saveIndex);
        }
        introDone = MainCanvas.readValue(35201, slot) > 0;
        tutorialDone = MainCanvas.readValue(35249, slot) > 0;
        firstBattleDone = MainCanvas.readValue(35297, slot) > 0;
        questThreeActive = MainCanvas.readValue(35345, slot) > 0;
        bossMet = MainCanvas.readValue(35393, slot) > 0;
        shopVisited = MainCanvas.readValue(35441, slot) > 0;
        mapVisited = MainCanvas.readValue(35489, slot) > 0;
        guildJoined = MainCanvas.readValue(35537, slot) > 0;
        gameCleared = MainCanvas.readValue(35585, slot) > 0;
        gold = MainCanvas.readValue(35636, slot);
        for (int n = 0; n < records.length; n++) {
            saveIndex = n + slot * records.length;
            records[n] = MainCanvas.readValue(35828, saveIndex);
            recordFlags[n] = (byte) MainCanvas.readValue(36401, saveIndex);
        }
        Game.setValue(6, MainCanvas.readValue(36548, slot));
        Game.setValue(7, MainCanvas.readValue(36740, slot));
        Inventory.load();
        Quests.load();
        player.load();
        // Quest status is only known after Quests.load, so the stored flag is checked against it
        // here and cleared unless quest 3 has status 1.
        if (questThreeActive && Quests.getStatus(3, true) != 1) {
            questThreeActive = false;
        }
        refreshSaveInfo();
    }

    public static void drawMarker(byte kind, int x, int y, boolean alternate, boolean blink) {
        // Kind 0 means no marker, and nothing is drawn.
        if (kind == 0) {
            return;
        }
        // When blink is set, frame 0 is used for four calls and frame -1 for the next four,
        // following markerFrame's 0 to 7 cycle.
        Game.images.getFrame(alternate ? 24 : 23, (byte) (blink && markerFrame < 4 ? 0 : -1));
        // The image is a strip of three equal cells, and kind 1 to 3 picks a cell. The cell is
        // centred on x and its bottom rests on y. For a 36-pixel strip each cell is 12 wide, so
        // kind 2 takes source x 12 and draws at x - 6.
        MainCanvas.drawRegion(Game.images.current, x - Game.images.current.getWidth() / 3 / 2, y - Game.images.current.getHeight(),
                Game.images.current.getWidth() / 3 * (kind - 1), 0, Game.images.current.getWidth() / 3, Game.images.current.getHeight());
        markerFrame = ++markerFrame % 8;
    }

    private void drawQuestList() {
        Game.clearScreen();
        drawBackground();
        drawPanel(0, 0, 0, 240, 320);
        drawFrame(34, 96, 172, 154, -1, true);
        drawTitle(14, 70);
        // A negative cursor means no row is selected, and the bar then shows position 0.
        drawScrollBar(questCursor < 0 ? 0 : questCursor, 194, 108, 112, Quests.count);
        // With no active quests, only a message is drawn and the list, cursor and submenu are
        // skipped.
        if (Quests.activeCount() <= 0) {
            drawString("T\u1ea1m th\u1eddi ko c\u00f3 n.v\u1ee5", 120, 160, 17, 16777215);
            return;
        }
        if (questCursor >= 0) {
            drawCursor(0);
        }
        // A negative first id means there is no main quest; rows then start at the side quests
        for (int row = Quests.ids[0] < 0 ? 1 : 0; row < Quests.count + (Quests.ids[0] < 0 ? 1 : 0); row++) {
            // Row 0 is the main quest and is tested with false; the others are side quests tested
            // with true. A completed quest shows marker 1 and an open one marker 2. The visible
            // row is row minus the offset, so rows sit 22 pixels apart from y 114.
            drawMarker(row == 0 ? Quests.isCompleted(Quests.ids[row], false) ? (byte) 1 : (byte) 2 : Quests.isCompleted(Quests.ids[row], true) ? (byte) 1 : (byte) 2,
                    42, 114 + 22 * (row - (Quests.ids[0] < 0 ? 1 : 0)), false, false);
            // Image 79 is used for row 0 and image 80 for every side-quest row.
            MainCanvas.graphics.drawImage(Game.images.getImage(79 + (row > 0 ? 1 : 0)), 55, 114 + 22 * (row - (Quests.ids[0] < 0 ? 1 : 0)), 3);
            if (row == 0) {
                // Each quest takes four strings, and its name is string 4 * id. The selected row
                // is shifted right 10 pixels, drawn white and passed true so that it scrolls.
                drawScrollingText(Game.mainQuestText.getString(4 * Quests.ids[row]), 67 + (questCursor == row - (Quests.ids[0] < 0 ? 1 : 0) ? 10 : 0),
                        105 + 22 * (row - (Quests.ids[0] < 0 ? 1 : 0)), 20,
                        questCursor == row - (Quests.ids[0] < 0 ? 1 : 0) ? 16777215 : 5105387, 100,
                        questCursor == row - (Quests.ids[0] < 0 ? 1 : 0));
            } else {
                drawScrollingText(Game.sideQuestText.getString(4 * Quests.ids[row]), 67 + (questCursor == row - (Quests.ids[0] < 0 ? 1 : 0) ? 10 : 0),
                        105 + 22 * (row - (Quests.ids[0] < 0 ? 1 : 0)), 20,
                        questCursor == row - (Quests.ids[0] < 0 ? 1 : 0) ? 16777215 : 5105387, 100,
                        questCursor == row - (Quests.ids[0] < 0 ? 1 : 0));
            }
        }
        if (submenuOpen) {
            // The submenu is anchored to the selected row's y, 9 pixels above the row centre.
            drawSubmenuFrame(307, 114 + 22 * questCursor - 9, submenuItems.length);
            drawSubmenuBack();
            drawSubmenuTitle();
            for (int n = 0; n < submenuItems.length; n++) {
                drawSubmenuItem(n);
            }
        }
    }

    private static int iconFor(byte itemId) {
        // Maps an item's type to an icon index. Types 6 and 7 both work out to itemId - 14.
        switch (ItemTypes.typeOf(itemId)) {
            case 1:
            case 2:
            case 3:
                return itemId + 37;
            case 4:
            case 5:
                return 25;
            case 6:
                return itemId + 3 - 17;
            case 7:
                return itemId + 15 - 29;
            case 8:
            case 9:
            case 10:
            case 11:
                // Items of types 8 to 11 share one icon per group of four ids, counted from id 35.
                // Id 39 gives 21 + 1 = 22.
                return 21 + (itemId - 35) / 4;
            case 12:
            case 13:
                return 57;
            default:
                return 57;
        }
    }

    private void drawMoney(int amount, int right) {
        // Digits are 7 pixels wide and right-aligned to right. With 350, three digits start at
        // right - 21, and image 49 is drawn just left of them.
        drawNumber(Game.images.getFrame(42, (byte) 30), amount, right - countDigits(amount) * 7, 107, 7, 0, false);
        MainCanvas.graphics.drawImage(Game.images.getImage(49), right - 1 - Game.images.getImage(49).getWidth() - countDigits(amount) * 7, 101, 20);
    }

    public static void drawBar(int x, int y, int height, int extra, int color) {
        MainCanvas.graphics.setColor(color);
        // Corner radii of 0 make these plain rectangles, 4 pixels wide, filled with color and
        // outlined in white.
        MainCanvas.graphics.fillRoundRect(x, y, 4, height, 0, 0);
        MainCanvas.graphics.setColor(16777215);
        MainCanvas.graphics.drawRoundRect(x, y, 4, height, 0, 0);
    }

    // On these screens '#' and '@' are shown as plain characters, not colour codes
    private static boolean isPlainTextMode() {
        // True only when Game.state is 3 or 16, or when subState is 60.
        if (Game.state != 3 && Game.state != 16 && subState != 60) {
            return false;
        }
        return true;
    }

    public static void drawColoredText(String text, int x, int y, int color, byte outline) {
        // textColor carries the current colour across characters. It starts at the base colour on
        // each call.
        textColor = color;
        for (int pos = 0; pos < text.length(); pos++) {
            int drawn = 0;
            String current = text.substring(pos, pos + 1);
            int code = 0;
            int isCode;
            while (true) {
                if (code >= colorCodes.length) {
                    isCode = 0;
                    break;
                }
                if (!current.equals(colorCodes[code])) {
                    code++;
                    continue;
                }
                // In plain-text mode '#' and '@' fall through as ordinary characters to be drawn.
                if (isPlainTextMode() && (colorCodes[code].equals("#") || colorCodes[code].equals("@"))) {
                    isCode = 0;
                } else {
                    // A code character toggles between its colour and the base colour
                    if (textColor == codeColors[code]) {
                        textColor = color;
                    } else {
                        textColor = codeColors[code];
                    }
                    // A code character is never drawn itself; it only changes textColor for the
                    // text that follows.
                    isCode = 1;
                }
                break;
            }
            if (isCode == 0) {
                // The final character is drawn alone. This also covers a plain last character left
                // over by the run loop below.
                if (pos == text.length() - 1) {
                    drawOutlinedString(MainCanvas.graphics, text.substring(pos, pos + 1), x, y, 20, textColor, 4011857, outline);
                    return;
                }
                // Draw the run of plain characters up to the next code character
                for (int end = pos + 1; end < text.length(); end++) {
                    int k = 0;
                    while (k < colorCodes.length) {
                        // The run stops at the next code character or one short of the last
                        // character, and the last character is then drawn by the branch above. In
                        // "ab#c", "ab" is drawn as one run and '#' switches the colour.
                        if (!text.substring(end, end + 1).equals(colorCodes[k]) && end != text.length() - 1) {
                            k++;
                            continue;
                        }
                        drawn = 1;
                        drawOutlinedString(MainCanvas.graphics, text.substring(pos, end), x, y, 20, textColor, 4011857, outline);
                        String part = text.substring(pos, end);
                        x += MainCanvas.font.stringWidth(part);
                        // Set to end - 1 so the outer pos++ resumes at the stopping character.
                        pos = end - 1;
                        break;
                    }
                    if (drawn != 0) {
                        break;
                    }
                }
            }
        }
    }

    public static int textWidth(String text) {
        return MainCanvas.font.stringWidth(text);
    }

    public static String[] wrapText(String text, int width) {
        int pos = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int length = text.length();
        if (lines == null) {
            // The Vector is released at the end of every call, so it is rebuilt here each time.
            lines = new Vector<>();
        }
        lines.removeAllElements();
        Font font = MainCanvas.font;
        // A space ends the line once the width passes this limit, which is the width minus that of
        // a fixed sample string. A line therefore breaks at a space near its end rather than
        // mid-word where possible.
        int breakWidth = width - font.stringWidth("nhung");
        while (true) {
            if (pos >= length) {
                lines.addElement(text.substring(lineStart, pos));
                int size;
                String[] result = new String[size = lines.size()];
                for (int n = 0; n < size; n++) {
                    result[n] = (String) lines.elementAt(n);
                }
                // A colour left open at a line end is closed there and reopened on the next line
                for (int n = 0; n < result.length; n++) {
                    // An odd number of code characters means a colour is still open at the line
                    // end, unless it is a plain '#' or '@' in plain-text mode. The last code is
                    // appended to close it and prepended to the next line to reopen it, so a line
                    // "ab" + c + "d" becomes "ab" + c + "d" + c.
                    if (countCodes(result[n]) % 2 == 1 && (!isPlainTextMode() || !colorCodes[lastCodeIndex(result[n])].equals("#") && !colorCodes[lastCodeIndex(result[n])].equals("@"))) {
                        String line = result[n];
                        result[n] = new StringBuffer(String.valueOf(line)).append(colorCodes[lastCodeIndex(result[n])]).toString();
                        if (n < result.length - 1) {
                            result[n + 1] = new StringBuffer(String.valueOf(colorCodes[lastCodeIndex(result[n])])).append(result[n + 1]).toString();
                        }
                    }
                }
                lines.removeAllElements();
                lines = null;
                System.gc();
                return result;
            }
            char ch = text.charAt(pos);
            int isCode = 0;
            for (int k = 0; k < colorCodes.length; k++) {
                if (String.valueOf(ch).equals(colorCodes[k])) {
                    isCode = 1;
                    break;
                }
            }
            if (isCode == 0) {
                // Code characters take no width, so only visible characters count towards the
                // limit.
                lineWidth += font.charWidth(ch);
            }
            if (ch != '|' && ch != '\n') {
                if (lineWidth <= width && (ch != ' ' || lineWidth <= breakWidth)) {
                    pos++;
                    continue;
                }
                // The character that overflows begins the next line, and its width seeds the new
                // line's width.
                lines.addElement(text.substring(lineStart, pos));
                lineWidth = font.charWidth(ch);
                lineStart = pos++;
            } else {
                // '|' and '\n' force a break and are dropped from the output, since the next line
                // starts after them.
                lines.addElement(text.substring(lineStart, pos));
                lineWidth = 0;
                pos++;
                lineStart = pos;
            }
        }
    }

    public static void drawString(String text, int x, int y, int anchor, int color) {
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(text, x, y, anchor);
    }

    public static void drawNumber(Image image, int value, int x, int y, int digitWidth, int spacing, boolean padded) {
        if (value < 0) {
            value = 0;
        }
        // Negative values have already been clamped to 0. When padded is set, values below 10 get
        // a leading zero, so 7 becomes "07".
        String number = new StringBuffer().append(padded && value < 10 ? "0" : "").append(value).toString();
        for (int n = 0; n < number.length(); n++) {
            // The image is a strip of digit cells; digit d is cut from x = d * digitWidth, and
            // each digit moves right by digitWidth + spacing.
            MainCanvas.drawRegion(image, x, y, Integer.parseInt(new StringBuffer().append(number.charAt(n)).toString()) * digitWidth, 0, digitWidth,
                    image.getHeight());
            x += digitWidth + spacing;
        }
    }

    public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor, byte outline) {
        graphics.setColor(outlineColor);
        // Outline 3 draws all four one-pixel offsets and outline 1 only the right and down ones;
        // other values draw no outline. The outline goes first so the main text covers it.
        if (outline == 3) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }
        if (outline == 3 || outline == 1) {
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static boolean inRect(int px, int py, int x, int y, int width, int height) {
        // Edges are inclusive, so a box of width 10 at x 0 accepts px from 0 to 10.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    public final int countDigits(int value) {
        if (value < 0) {
            value = 0;
        }
        // Kept in instance fields between the steps of the count. A value of 0 or below yields 1,
        // and 1234 yields 4.
        digits = 0;
        remaining = Math.abs(value);
        while (remaining > 0) {
            remaining /= 10;
            digits++;
        }
        if (digits == 0) {
            return 1;
        }
        return digits;
    }

    private static void drawStoryText(String text, int y, int lineHeight, int extra) {
        MainCanvas.graphics.setColor(12247788);
        // breaks[0] is the line count, and breaks[1..n] are the character lengths of each line,
        // used as successive substring spans.
        byte[] breaks = TextPack.breakLines(text, 190, 6);
        int start = 0;
        for (int n = 1; n <= breaks[0]; n++) {
            MainCanvas.graphics.drawSubstring(text, start, breaks[n], 25, y, 20);
            y += lineHeight;
            start += breaks[n];
        }
    }

    private static void prepareTitle() {
        scrollY = 0;
        scrollX = 0;
        shiftY = 0;
        shiftX = 0;
        player.setAction((byte) 0);
        player.setDirection((byte) 3);
        player.setPosition(playerStart[0], playerStart[1]);
        companion.setAction((byte) 0);
        companion.setPose(player.pose);
        companion.setPosition(companionStart[0], companionStart[1]);
        companion.setState(2);
        // Repositions sprites that already exist, found by spriteIndexOf, instead of spawning new
        // ones. Those three ids must therefore be present in sprites.
        sprites[spriteIndexOf((byte) 26)].setPose((byte) 2);
        sprites[spriteIndexOf((byte) 27)].setPose((byte) 3);
        sprites[spriteIndexOf((byte) 25)].setPose((byte) 2);
        // Ids 26 and 27 are placed 15 pixels to either side of the left guard's x, at the right
        // guard's y.
        sprites[spriteIndexOf((byte) 26)].setPosition(leftGuardStart[0] + 15, rightGuardStart[1]);
        sprites[spriteIndexOf((byte) 27)].setPosition(leftGuardStart[0] - 15, rightGuardStart[1]);
        sprites[spriteIndexOf((byte) 25)].setPosition(rightGuardStart[0], rightGuardStart[1]);
        try {
            (Game.extraImages = new ImagePack("ttl", 28, 28)).load();
        } catch (Exception ignored) {}
        // Reads the pack loaded just above. If loading threw, the exception was swallowed and this
        // line works on whatever Game.extraImages holds.
        Game.titleImage = Game.extraImages.getImage(23);
        Game.init();
        // Set only after Game.init has run.
        titleLoaded = true;
    }
}
