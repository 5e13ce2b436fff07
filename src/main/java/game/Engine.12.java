/*
 * Keeps the shared game state for the play screen and the helpers that read or change it. The unit
 * list (sprites with unitCount) and the effect list (effectSlots with effectCount) are fixed
 * arrays of 30, kept packed from index 0. Progress, unlock and feature flags gate cooking and
 * stations. Player-facing text is built in two steps: clearMessage, then one or more
 * appendEventMessage calls, then flushMessage shows the joined text. The instance show methods
 * change the inventory or quest state, open a dialog, switch to pending state 34 and restart
 * animationTimer, so that timer must be assigned before any of them runs.
 */
package game;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.GameCanvas;
import unnamed.InventoryStore;
import unnamed.Player2;
import unnamed.Formulas;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Input;
import unnamed.Effect;
import unnamed.Resources;
import unnamed.AssetCache;
import unnamed.AnimationTimer;

public final class Engine {
    public static byte mode = 0;
    public static int pageNumber = -1;
    public static GameScreen engine;
    public TileMap tileMap;
    public static BattleUnit player;
    public static BattleUnit companion;
    /**
     * Holds up to 30 units; the first unitCount entries are expected to be non-null, because
     * findQuestIndex reads them without a null check.
     */
    public static BattleUnit[] sprites = new BattleUnit[30];
    public static int unitCount;
    /**
     * Holds up to 30 effects, packed from index 0; addEvent writes at effectCount with no bounds
     * check, so a 31st add throws ArrayIndexOutOfBoundsException.
     */
    public static Effect[] effectSlots = new Effect[30];
    public static int effectCount;
    public static boolean active;
    public static int flashColor = -1;
    public static int tick, count;
    private int lineStart = 0, charOffset = 0;
    private static boolean harvestUnlocked, audioMuted, herbGatheringUnlocked;
    public static boolean autoFire;
    private static boolean deliveryUnlocked;
    public static boolean merchantUnlocked, cookingUnlocked, shopUnlocked;
    private static boolean dialogOpen, dialogPhase;
    private static int menuStep;
    public static boolean battleState, timeUp, dialogRequested;
    public static int coinCount;
    private static boolean dailyReset;
    public static boolean refreshRequested, confirmed, accepted;
    private static int counter;
    public static boolean messageShown;
    private static String messageText;
    public static boolean modalMessage;
    /**
     * Scratch array reused by computeCookTime: one quotient per ingredient column, and minValue
     * takes the smallest.
     */
    private static int[] cookTimes = new int[4];
    /**
     * Bit mask read by isUnlockBitSet; only bits 0 to 7 are ever reported.
     */
    private static int unlockBits = 0;
    /**
     * One row per cooking recipe 0 to 3, giving the three item ids that computeCookTime counts in
     * the inventory.
     */
    private static byte[][] cookingIngredients = new byte[][]{
        new byte[]{17, 18, 19}, new byte[]{20, 21, 22}, new byte[]{23, 24, 25}, new byte[]{26, 27, 28}
    },
    cookingDivisors = new byte[][]{
        new byte[]{1, 1, 1}, new byte[]{1, 1, 1}, new byte[]{1, 1, 1}, new byte[]{1, 1, 1}
    },
    cookingRewards = new byte[][]{
        new byte[]{29, 30, 31, 8}, new byte[]{29, 30, 32, 9}, new byte[]{29, 30, 33, 10}, new byte[]{29, 30, 34, 11}
    };
    /**
     * Divisors for the four columns of cookingRewards, shared by every row; each must stay
     * non-zero or computeCookTime divides by zero.
     */
    private static byte[] cookingFlags = new byte[]{1, 1, 1, 1};

    // Fills the given area with copies of the slot image, clipped to that area.
    protected static void drawTiledImage(int index, int x, int y, int width, int height) {

        // An index beyond the loaded slot images draws nothing.
        if (index >= slotImages.length) return;
        if (slotImages[index] == null) {
            new StringBuffer("H\u00ecnh \u1ea3nh trong m\u1edd").append(index).append("=null").toString();
        } else {
            // Clipping to the target area trims the last row and column of tiles, which would
            // otherwise overhang it.
            GameCanvas.graphics.setClip(x, y, width, height);
            int columns;
            // Rounds up to whole tiles, for example a width of 100 with a 30-pixel image gives 100
            // / 30 = 3, and 3 * 30 = 90 < 100, so columns becomes 4.
            if ((columns = width / slotImages[index].getWidth()) * slotImages[index].getWidth() < width) {
                ++columns;
            }

            int rows;
            if ((rows = height / slotImages[index].getHeight()) * slotImages[index].getHeight() < height) {
                ++rows;
            }

            // Both loops include their upper bound, so they draw one more tile in each direction
            // than the rounded count; the clip hides any part outside the area.
            for (int column = 0; column <= columns; ++column) {
                for (int row = 0; row <= rows; ++row) {
                    // Anchor 20 is TOP | LEFT in MIDP Graphics, so each tile's top-left corner
                    // sits on its grid point.
                    GameCanvas.graphics.drawImage(slotImages[index], x + slotImages[index].getWidth() * column, y + slotImages[index].getHeight() * row, 20);
                }
            }

            // Resets the clip to the full 240 x 320 screen so later drawing is not confined to
            // this area.
            GameCanvas.graphics.setClip(0, 0, 240, 320);

        }
    }
    private int offsetX, frameIndex;
    private AnimationTimer animationTimer;
    private int pageIndex;
    /**
     * Returns the slot of the first unit with side 3 whose unitType matches, or -1 if none
     * matches; only the first unitCount slots are searched.
     */
    public static int findQuestIndex(byte questType) {
        for (int index = 0; index < unitCount; ++index) {
            if (sprites[index].side == 3 && sprites[index].unitType == questType) {
                return index;
            }
        }
        return -1;
    }
    public static boolean questCompleted;
    private int pageTotal;
    /**
     * Draws a 240-pixel-wide bar at height y: the background tiled across it, image 45 at the left
     * edge and a mirrored copy anchored to the right edge.
     */
    private static void drawHeaderBar(int y, int frame) {
        GameScreen.tileImage(GameScreen.backgroundImage, 0, y, 240, GameScreen.mainImages.getImage(45).getHeight());
        GameCanvas.graphics.drawImage(GameScreen.mainImages.getImage(45), 0, y, 20);
        // Anchor 24 is TOP | RIGHT, so the mirrored copy ends at x = 240.
        GameCanvas.drawMirrored(GameScreen.mainImages.getImage(45), 240, y, 24);
        // A negative frame skips the centred overlay; otherwise image 44 is drawn centred with a
        // source offset of frame * 13 and a height of 13.
        if (frame >= 0) {
            GameCanvas.drawClipped(GameScreen.mainImages.getImage(44), (240 - GameScreen.mainImages.getImage(44).getWidth()) / 2, y, 1, frame * 13, 240, 13);
        }

    }
    public static boolean autoSave;
    public static int bannerIndex;
    private static Image[] slotImages;

    /**
     * Fills a 60-pixel-wide box with slot image 1 and outlines it; the outline is 59 wide so it
     * stays inside the filled area.
     */
    private static void drawInfoBox(int x, int y, int height, int unused) {
        drawTiledImage(1, x, y, 60, height);
        GameCanvas.graphics.setColor(5820641);
        GameCanvas.graphics.drawRoundRect(x, y, 59, height, 5, 5);
    }

    private static int[][] markerPositions;
    private static byte[] actionCodes;
    private static void setUnlockBit(int bit) {
        unlockBits |= 1 << bit;
    }

    public static boolean isUnlockBitSet(int bit) {
        // Bits outside 0 to 7 always report false, even though setUnlockBit can shift further.
        if (bit < 8 && bit >= 0) {
            return (unlockBits >> bit & 1) > 0;
        } else {
            return false;
        }
    }
    public static byte command;

    /**
     * Recipes come in pairs that share a requirement: 10/14 need progress bit 3, 11/15 bit 6 and
     * 12/16 bit 9; 9, 13 and any other value are never unlocked here.
     */
    public static boolean isCookingUnlocked(byte recipe) {
        switch (recipe) {
            case 9:
            case 13:
                return false;
            case 10:
            case 14:
                return hasProgressBit((byte) 3);
            case 11:
            case 15:
                return hasProgressBit((byte) 6);
            case 12:
            case 16:
                return hasProgressBit((byte) 9);
            default:
                return false;
        }
    }
    public static boolean enabled;

    /**
     * Stations 2, 3 and 4 need progress bits 3, 6 and 9, the same bits as the recipe pairs;
     * station 1 and unknown values return false.
     */
    public static boolean isStationUnlocked(byte station) {
        switch (station) {
            case 1:
                return false;
            case 2:
                return hasProgressBit((byte) 3);
            case 3:
                return hasProgressBit((byte) 6);
            case 4:
                return hasProgressBit((byte) 9);
            default:
                return false;
        }
    }
    /**
     * Clears the progress mask (flag 6) and its counter (flag 7), then sets bit 0, so both end up
     * as 1.
     */
    public static void resetProgress() {
        GameScreen.setFlag(6, 0);
        GameScreen.setFlag(7, 0);
        addProgressBit((byte) 0);
    }

    /**
     * Flag 6 holds the progress bits and flag 7 counts calls to this method.
     */
    private static void addProgressBit(byte bit) {
        GameScreen.setFlag(6, GameScreen.getFlag(6) | 1 << bit);
        // The counter rises on every call, even when the bit was already set, so calling twice
        // with the same bit leaves flag 7 one higher than the number of distinct bits.
        GameScreen.setFlag(7, GameScreen.getFlag(7) + 1);
    }

    public static boolean hasProgressBit(byte bit) {
        return (GameScreen.getFlag(6) >> bit & 1) > 0;
    }


    // Returns -1 for a null array or one with fewer than two values.
    private static int minValue(int[] values) {
        if (values == null) {
            return -1;
        }
        if (values.length <= 1) {
            return -1;
        }
        // Starts from the first value and keeps the smallest; for {5, 2, 7, 999} the result is 2.
        int min = values[0];

        for (int index = 1; index < values.length; ++index) {
            if (values[index] < min) {
                min = values[index];
            }
        }

        return min;
    }
    public static byte[] foodIds;
    /**
     * Returns how many full sets the inventory holds for a recipe: each item count is divided by
     * its per-item amount and the smallest quotient wins, so -1 only comes from minValue's
     * short-array case, which cannot happen with the 4-slot array.
     */
    public static int computeCookTime(int recipe) {
        if (recipe < 4) {
            // Recipes 0 to 3 use only three ingredients; 999 in the fourth slot keeps it from
            // lowering the minimum unless every count reaches 999, so counts 5, 2 and 7 give 2.
            cookTimes[3] = 999;
            cookTimes[0] = InventoryStore.getCount(cookingIngredients[recipe][0]) / cookingDivisors[recipe][0];
            cookTimes[1] = InventoryStore.getCount(cookingIngredients[recipe][1]) / cookingDivisors[recipe][1];
            cookTimes[2] = InventoryStore.getCount(cookingIngredients[recipe][2]) / cookingDivisors[recipe][2];
            return minValue(cookTimes);
        } else {
            // Values 4 and up select rows of cookingRewards; the table has four rows, so recipe
            // must stay below 8.
            recipe -= 4;
            cookTimes[0] = InventoryStore.getCount(cookingRewards[recipe][0]) / cookingFlags[0];
            cookTimes[1] = InventoryStore.getCount(cookingRewards[recipe][1]) / cookingFlags[1];
            cookTimes[2] = InventoryStore.getCount(cookingRewards[recipe][2]) / cookingFlags[2];
            // The fourth column is a group id, totalled with getGroupTotal rather than counted as
            // a single item.
            cookTimes[3] = InventoryStore.getGroupTotal(cookingRewards[recipe][3]) / cookingFlags[3];
            return minValue(cookTimes);
        }
    }
    public static int[] cooldowns = new int[]{6, 6, 6, 6, 6, 6};
    /**
     * Walks the packed effects up to the first null and clears them all, except that one effect of
     * type 1 with timer 0 is kept in slot 0.
     */
    public static void removeExpiredEvents() {
        boolean kept = false;
        for (int slot = 0; slot < effectSlots.length; ++slot) {
            if (effectSlots[slot] == null) {
                break;
            }

            // When several effects match, each later one overwrites slot 0, so the last match is
            // the one kept.
            if (effectSlots[slot].type == 1 && effectSlots[slot].timer == 0) {
                kept = true;
                if (slot == 0) {
                    continue;
                }
                effectSlots[0] = effectSlots[slot];
            }

            // Slot 0 can be cleared here and then refilled by a later match, which is why a
            // matching slot copies itself into slot 0 before its own slot is cleared.
            effectSlots[slot] = null;
        }

        // Afterwards at most slot 0 is occupied, so the count is 1 or 0.
        effectCount = kept ? 1 : 0;
    }

    /**
     * Appends at the end of the packed list; the caller keeps effectCount below 30.
     */
    public static void addEvent(int x, int y, byte type, int id, byte kind) {
        effectSlots[effectCount] = new Effect(x, y, type, id, kind);
        ++effectCount;
    }

    /**
     * Removes the first effect with the given id and shifts the later ones down by one, keeping
     * the list packed; an unknown id changes nothing.
     */
    public static void removeEventById(int id) {
        int found = -1;

        for (int index = 0; index < effectCount; ++index) {
            if (effectSlots[index].id == id) {
                found = index;
                break;
            }
        }

        if (found < 0) {
            return;
        }

        if (effectSlots[found] == null) {
            return;
        }

        if (effectCount <= found) {
            return;
        }

        // For example, with 4 effects and a match at index 1, entries 2 and 3 move to 1 and 2,
        // slot 3 is cleared and the count becomes 3.
        for (int index = found; index < effectCount - 1; ++index) {
            effectSlots[index] = effectSlots[index + 1];
        }

        effectSlots[effectCount - 1] = null;
        --effectCount;
    }

    /**
     * Adds one line for an event code to messageText without showing it; flushMessage displays the
     * result. Codes 3 to 5 describe quest progress for the first quest slot that accepts the item,
     * codes 2 and 6 are fixed gold and failure texts, and other codes add nothing.
     */
    public static void appendEventMessage(byte event, int item, int amount) {
        GameScreen.loadTextPages();
        switch (event) {
            case 1:
                switch (item) {
                    // Item values -3 and -2 add a fixed text instead of an item name; any other
                    // value must be a valid index into ItemInfo.itemNames.
                    case -3:
                    case -2:
                        messageText = (new StringBuffer()).append(messageText).append("Ba l\u00f4 \u0111\u00e3 \u0111\u1ea7y, c\u1ea7n d\u1ecdn d\u1eb9p!").toString();
                        return;
                    default:
                        messageText = (new StringBuffer()).append(messageText).append("#").append(ItemInfo.itemNames[item]).append("# s\u1ed1 l\u01b0\u1ee3ng \u0111\u00e3 t\u1ed1i \u0111a!").toString();
                        return;
                }
            case 2:
                messageText = (new StringBuffer()).append(messageText).append("\u0110\u1ea1t \u0111\u01b0\u1ee3c v\u00e0ng: #").append(amount).append("#|").toString();
                return;
            case 3:
                // Slot 0 takes its title from saveTexts and passes false to the reward lookup,
                // while later slots use mapData and true; titles sit at every fourth text entry,
                // at 4 * slot id.
                if (findRecipeIndex(event, (byte) item) >= 0) {
                    if (findRecipeIndex(event, (byte) item) > 0) {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.mapData.getText(4 * Input.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(Input.rewardValue((byte) 2, (byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    } else {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.saveTexts.getText(4 * Input.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(Input.rewardValue((byte) 2, (byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], false)).append("|").toString();
                    }
                }

                return;
            case 4:
                // Code 4 matches slots with canUse instead of canAdd, and it names the resource
                // only when findSlot finds it, falling back to a fixed label otherwise.
                if (findRecipeIndex(event, (byte) item) >= 0) {
                    if (findRecipeIndex(event, (byte) item) > 0) {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.mapData.getText(4 * Input.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|@").append(Input.findSlot((byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], true) >= 0 ? Resources.resourceNames[item] : "Qu\u00e1i v\u1eadt").append("@: ").append(Input.rewardAmount((byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], true)).append("/").append(Input.rewardValue((byte) 3, (byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    } else {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.saveTexts.getText(4 * Input.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|@").append(Input.findSlot((byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], false) >= 0 ? Resources.resourceNames[item] : "Qu\u00e1i v\u1eadt").append("@: ").append(Input.rewardAmount((byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], false)).append("/").append(Input.rewardValue((byte) 3, (byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    }
                }
                break;
            case 5:
                // Code 5 builds the same progress line as code 3 when a slot matches, and
                // otherwise reports the collected item with its amount.
                if (findRecipeIndex(event, (byte) item) >= 0) {
                    if (findRecipeIndex(event, (byte) item) > 0) {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.mapData.getText(4 * Input.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(Input.rewardValue((byte) 2, (byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    } else {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.saveTexts.getText(4 * Input.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(Input.rewardValue((byte) 2, (byte) item, Input.slotIds[findRecipeIndex(event, (byte) item)], false)).append("|").toString();
                    }
                } else {
                    messageText = (new StringBuffer()).append(messageText).append("Thu th\u1eadp #").append(ItemInfo.itemNames[item]).append("#X").append(amount).toString();
                }
                return;
            case 6:
                messageText = (new StringBuffer()).append(messageText).append("Thu th\u1eadp th\u1ea5t b\u1ea1i!").toString();
                return;
            default:
        }
    }

    /**
     * Returns the first quest slot that accepts the item for the event (canAdd for 3 and 5, canUse
     * for 4), passing slot > 0 so slot 0 is checked differently from the rest; returns -1 when
     * nothing matches or the code is different.
     */
    private static byte findRecipeIndex(byte event, byte item) {
        switch (event) {
            case 3:
            case 5:
                for (int slot = 0; slot < Input.slotIds.length; ++slot) {
                    if (Input.canAdd(item, Input.slotIds[slot], slot > 0, true)) {
                        return (byte) slot;
                    }
                }
                break;
            case 4:
                for (int slot = 0; slot < Input.slotIds.length; ++slot) {
                    // When no slot matches, code 4 falls through to the default branch and returns
                    // -1.
                    if (Input.canUse(item, Input.slotIds[slot], slot > 0, true)) {
                        return (byte) slot;
                    }
                }
            default:
                return -1;
        }

        return -1;
    }

    /**
     * Shows a level-up dialog that also reports a newly opened chest when the highest level
     * passing hasLevel is above the cap derived from the player's level; autoSave suppresses it
     * entirely.
     */
    public static void showLevelUpMessage() {
        if (autoSave) return;
        messageText = "T\u0103ng c\u1ea5p!";
        int chestLevel = 0;
        int levelCap = 0;

        // Scans down from 10 and stops at the first i for which hasLevel holds, leaving 0 if none
        // does.
        for (int i = 10; i >= 0; --i) {
            if (hasLevel(i)) {
                chestLevel = i;
                break;
            }
        }

        // Computes min(10, (level - 2) / 2) with Java's truncating division: level 9 gives 3,
        // level 1 gives 0 because -1 / 2 is 0, and level 30 is capped at 10.
        for (int i = 10; i >= 0; --i) {
            if ((player.level - 2) / 2 >= i) {
                levelCap = i;
                break;
            }
        }

        // For example, a chest level of 4 with a level cap of 3 adds the chest line.
        if (chestLevel > levelCap) {
            messageText = (new StringBuffer()).append(messageText).append("|T\u00fai th\u1ea7n k\u1ef3#").append(AssetCache.chestNames[chestLevel]).append("# \u0111\u00e3 m\u1edf").toString();
        }

        messageShown = true;
        GameScreen.showDialog(70, 119, 0, messageText, 0, true, 16);
    }

    /**
     * Shows the accumulated messageText in a dialog, and marks that a message is showing.
     */
    public static void flushMessage() {
        messageText.length();
        messageShown = true;
        // messageText must hold at least one character here, because substring(length - 1) on an
        // empty string throws. A trailing '|' separator from appendEventMessage is dropped before
        // display.
        if (messageText.substring(messageText.length() - 1).equals("|")) {
            messageText = messageText.substring(0, messageText.length() - 1);
        }

        // A modal message passes 1 and false for the last flag, a normal one 0 and true;
        // modalMessage then resets, so it applies only to this one message.
        GameScreen.showDialog(70, 119, 0, messageText, modalMessage ? 1 : 0, !modalMessage, -1);
        modalMessage = false;
    }

    /**
     * Starts a new message batch, since appendEventMessage only appends to the current text.
     */
    public static void clearMessage() {
        messageText = "";
    }

    /**
     * Consumes one of the item, then shows the loss dialog and switches to pending state 34 like
     * the other show methods.
     */
    public final void showLostItem(byte item) {
        InventoryStore.consume(item, 1);
        GameScreen.showDialog(160, 119, 0, new StringBuffer("M\u1ea5t #").append(ItemInfo.itemNames[item]).append("#").toString(), 1, false, 11);
        setPendingState(34);
        animationTimer.restart();
    }

    /**
     * Adds one of the item before showing the dialog, so any inventory limit is applied by
     * InventoryStore.add, not here.
     */
    public final void showItemObtained(byte item) {
        InventoryStore.add(item, 1);
        GameScreen.showDialog(160, 119, 0, new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c: |#").append(ItemInfo.itemNames[item]).append("#").toString(), 1, false, 11);
        setPendingState(34);
        animationTimer.restart();
    }

    /**
     * Marks the quest unclaimed (false selects the saveTexts quest set) and loads text pages
     * before reading its title at entry quest * 4.
     */
    public final void showNewQuest(byte quest) {
        Input.setClaimed(quest, false);
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ti\u1ebfp nh\u1eadn #").append(GameScreen.saveTexts.getText(quest << 2)).append("# Nhi\u1ec7m v\u1ee5").toString(), 1, false, 11);
        setPendingState(34);
        animationTimer.restart();
    }

    /**
     * Same flow as showNewQuest, but true selects the mapData set and the title is read from
     * mapData.
     */
    public final void showNewRecipe(byte recipe) {
        Input.setClaimed(recipe, true);
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ti\u1ebfp nh\u1eadn #").append(GameScreen.mapData.getText(recipe << 2)).append("# Nhi\u1ec7m v\u1ee5").toString(), 1, false, 11);
        setPendingState(34);
        animationTimer.restart();
    }

    /**
     * Releases and clears every side-3 unit of the given type, decrementing unitCount once for
     * each, then packs the array so findQuestIndex can keep assuming the first unitCount slots are
     * filled.
     */
    public static void removeQuest(byte questType) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && sprites[index].side == 3 && sprites[index].unitType == questType) {
                    sprites[index].releaseResources();
                    sprites[index] = null;
                    --unitCount;
                }
            }

            // Move the remaining units down into the freed slots.
            for (int target = 0; target < sprites.length; ++target) {
                // Each empty slot takes the next non-null unit after it, so the remaining units
                // keep their relative order.
                if (sprites[target] == null) {
                    for (int source = target + 1; source < sprites.length; ++source) {
                        if (target != source && sprites[source] != null) {
                            sprites[target] = sprites[source];
                            sprites[source] = null;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets questCompleted and shows the completion dialog for quest slot 0, with both reward
     * figures taken from Formulas for that slot id with the false flag.
     */
    public final void showQuestCompleted() {
        questCompleted = true;
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ho\u00e0n th\u00e0nh #").append(GameScreen.saveTexts.getText(4 * Input.slotIds[0])).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c kinh nghi\u1ec7m: #").append(Formulas.getGoldBonus(Input.slotIds[0], false)).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c v\u00e0ng: #").append(Formulas.getHealthBonus(Input.slotIds[0], false)).append("#").toString(), 1, false, 16);
        setPendingState(34);
        animationTimer.restart();
    }

    /**
     * Records the recipe in bannerIndex and shows the same completion dialog, with the title from
     * mapData and the true flag passed to Formulas.
     */
    public final void showRecipeCompleted(byte recipe) {
        bannerIndex = recipe;
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ho\u00e0n th\u00e0nh #").append(GameScreen.mapData.getText(recipe << 2)).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c kinh nghi\u1ec7m: #").append(Formulas.getGoldBonus(recipe, true)).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c v\u00e0ng: #").append(Formulas.getHealthBonus(recipe, true)).append("#").toString(), 1, false, 16);
        setPendingState(34);
        animationTimer.restart();
    }

    /**
     * This and the next two methods forward a value to the first side-3 unit of the type and do
     * nothing when none exists; the index is looked up twice, so the list must not change in
     * between.
     */
    public static void setQuestStage(byte questType, byte stage) {
        if (findQuestIndex(questType) >= 0) {
            sprites[findQuestIndex(questType)].onFacingChanged(stage);
        }
    }

    public static void setQuestProgress(byte questType, int progress) {
        if (findQuestIndex(questType) >= 0) {
            sprites[findQuestIndex(questType)].onTimer(progress);
        }
    }

    public static void setQuestCounter(byte questType, byte value) {
        if (findQuestIndex(questType) >= 0) {
            sprites[findQuestIndex(questType)].setAction(value);
        }
    }

    /**
     * Clears the coin count and dialog flags, sets battleState, opens screen 1 and clears the four
     * neighbour flags and any pending text.
     */
    public static void resetGameState() {
        coinCount = 0;
        dialogRequested = false;
        timeUp = false;
        battleState = true;
        GameScreen.skipIntro = false;
        GameScreen.openScreen(1, 141, 240, (byte) 3, true);

        for (int index = 0; index < 4; ++index) {
            GameScreen.neighbourFlags[index] = false;
        }

        GameScreen.pendingText = null;
    }

    public final void markNeedsRedraw() {
        TileMap.attacking = true;
        animationTimer.restart();
    }

    /**
     * Passes the action to companion, which must already be set.
     */
    public final void applyItemEffect(byte action) {
        companion.setAction(action);
        animationTimer.restart();
    }

    /**
     * Like showItemObtained, but adds the given amount and shows it after the item name.
     */
    public final void showItemGained(byte item, int amount) {
        InventoryStore.add(item, amount);
        GameScreen.showDialog(160, 119, 0, new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c: |#").append(ItemInfo.itemNames[item]).append("#X").append(amount).toString(), 1, false, 11);
        setPendingState(34);
        animationTimer.restart();
    }

    public static void setTimeUp() {
        timeUp = true;
    }

    public static void setDialogOpen() {
        dialogRequested = true;
    }

    /**
     * Zeros slot 0 of kind 2 through setSlot, sets dailyReset, clears every cooldown and resets
     * the companion's offset to 0; companion must be non-null.
     */
    public static void resetDailyCounts() {
        setSlot(0, (byte) 2, 0);
        dailyReset = true;

        for (int index = 0; index < Engine.cooldowns.length; ++index) {
            Engine.cooldowns[index] = 0;
        }

        companion.offsetY((byte) 0);
    }

    /**
     * Opens the menu with menuStep 0 and sets three icons, at values 90, 70 and 40 for indices 2,
     * 1 and 0.
     */
    public final void openMenuPanels() {
        dialogPhase = true;
        dialogOpen = true;
        menuStep = 0;
        setIcon(2, 0, 90);
        setIcon(1, 0, 70);
        setIcon(0, 0, 40);
        animationTimer.restart();
    }

    /**
     * This and the next two methods send a value to every non-null side-2 unit that Player2 does
     * not treat as passive, checking the whole array and not just the first unitCount slots.
     */
    public static void broadcastQuestValue(byte stage) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && !Player2.isPassiveType(sprites[index]) && sprites[index].side == 2) {
                    sprites[index].onFacingChanged(stage);
                }
            }
        }
    }

    public static void broadcastQuestCounter(byte questType) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && !Player2.isPassiveType(sprites[index]) && sprites[index].side == 2) {
                    sprites[index].setAction(questType);
                }
            }
        }
    }

    public static void broadcastQuestProgress(int progress) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && !Player2.isPassiveType(sprites[index]) && sprites[index].side == 2) {
                    sprites[index].onTimer(progress);
                }
            }
        }
    }

    /**
     * Sets the flag for one feature code from 0 to 7 and shows its dialog; an unknown code shows
     * nothing but still switches to pending state 34 and restarts the timer.
     */
    public final void unlockFeature(byte feature) {
        switch (feature) {
            case 0:
                harvestUnlocked = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf ch\u1ee9c n\u0103ng #thu ho\u1ea1ch#", 1, false, 16);
                break;
            case 1:
                audioMuted = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf ch\u1ee9c n\u0103ng #ch\u1eb7t g\u1ed7#", 1, false, 16);
                break;
            case 2:
                herbGatheringUnlocked = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf ch\u1ee9c n\u0103ng #\u0111\u00e0o th\u1ea3o d\u01b0\u1ee3c#", 1, false, 16);
                break;
            case 3:
                autoFire = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf ch\u1ee9c n\u0103ng #l\u01b0u tr\u1eef#", 1, false, 16);
                break;
            case 4:
                deliveryUnlocked = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf ch\u1ee9c n\u0103ng #giao ph\u00f3#", 1, false, 16);
                break;
            case 5:
                merchantUnlocked = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf d\u1ecbch v\u1ee5 #l\u1eef h\u00e0nh th\u01b0\u01a1ng nh\u00e2n#", 1, false, 16);
                break;
            case 6:
                cookingUnlocked = true;
                GameScreen.showDialog(160, 119, 0, "Ch\u1ee9c n\u0103ng #m\u00f3n \u0103n# c\u1ee7a \u0111\u1ea7u b\u1ebfp \u0111\u00e3 m\u1edf", 1, false, 16);
                break;
            case 7:
                shopUnlocked = true;
                GameScreen.showDialog(160, 119, 0, "M\u1edf ch\u1ee9c n\u0103ng #c\u1eeda h\u00e0ng kinh doanh#", 1, false, 16);
                break;
            default:
                break;
        }

        setPendingState(34);
        animationTimer.restart();
    }

    public static void requestRefresh() {
        refreshRequested = true;
    }
}
