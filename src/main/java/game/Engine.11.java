/*
 * Runs the battle screen's shared state and heads-up display, mostly through static fields that
 * other screens read and write. Mapped key codes from GameCanvas.lastKey drive the item action
 * menu (showMenu builds the action list, selectSkill runs the choice), the six quick slots
 * (useSlot) and the two-lines-at-a-time text reader (loadBook, splitPages, advancePage). Each
 * quick slot is one packed byte that setSlot writes and useSlot and drawSlots decode. The
 * lifecycle methods share one AnimationTimer: onShow creates it, so it must run before open,
 * onResume or onDestroy, which use it without a null check.
 */
package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationTimer;
import unnamed.AssetCache;
import unnamed.BattleUnit;
import unnamed.Formulas;
import unnamed.GameCanvas;
import unnamed.ImageTransform;
import unnamed.InventoryStore;
import unnamed.ItemInfo;
import unnamed.Player2;
import unnamed.TextTable;
import unnamed.TileMap;

public final class Engine {

	public static byte engineState = 0;
	public static int pendingState = -1;
	public static Board engine;
	public TileMap tileMap;

	public static BattleUnit player;

	/**
	 * Fixed capacity of 30; unitCount tracks the non-null entries, and removeEffectsByCharacter
	 * keeps the live entries packed at the front.
	 */
	public static BattleUnit sprites[] = new BattleUnit[30];
	public static int unitCount;
	private static Image bannerImage;

	public static int showMessage;
	public static int selectedIndex2;
	public static int focusIndex = -1;
	public static int effectCount;

	public boolean active2 = true;

	private int fadeTimer;

	private boolean dirty;
	private byte unit1Id;
	private int unit1Health;
	private int unit1Max;
	private int unit1Speed;
	private byte unit1Type;
	private AnimationTimer animationTimer;

	private int pageIndex;
	private int pageNumber;
	private int lineStart = 0;
	private int charOffset = 0;
	private byte lineWidths[] = null;
	private String message = null;
	private TextTable book;

	public static boolean busy2;
	public static boolean isAdvancing;
	public static boolean dirty2;
	public static boolean confirmed;
	public static boolean confirmed2;
	public static boolean boss;
	public static boolean slotsEnabled;
	private static boolean iconsReady;
	public static boolean active3;
	public static boolean alertShown3;
	public static boolean alertShown2;
	public static boolean waitingFull;

	/**
	 * 6 means no overlay; drawSlots draws a cook image only for values below 6, using index 2, 1
	 * and 0 for values 3, 4 and 5 and the raw value otherwise.
	 */
	public static int cooldowns[] = { 6, 6, 6, 6, 6, 6 };
	/**
	 * One byte per slot: the high nibble is the kind (1 or 2) and the low nibble is an id; 0 means
	 * empty. For example 0x23 is kind 2, id 3.
	 */
	public static byte cellValues[] = new byte[6];
	private static Image cookImages[] = null;
	/**
	 * -1 means not yet measured; ensureIconSize fills both from UI image 61 on first use.
	 */
	private static int iconWidth = -1;
	private static int iconHeight = -1;
	public static int lastDish;

	public static boolean waitingConfirm;
	public static boolean autoSave2;
	public static boolean animWait;
	public static boolean active;
	private boolean saveRequested;

	private static String titleText;
	private static byte actionCodes[];
	private static byte actionData[];

	public static boolean waitingRelease;
	public static boolean alertShown;
	private static int selectedIndex;
	public static boolean menuOpen;
	private static int animTick2;
	private static int rowHeight;
	private static int messageWidth;
	public static int tickCount;
	public static boolean autoSave;
	private int currentState;
	private int scrollTick;

	private String pageLines[] = new String[0];
	private static String alphabetSymbols[];
	private static Image slotImages[];

	/**
	 * Only the mapped codes -5, -6, -7, '5' and 'g' reach Board.onConfirm; every other key is
	 * ignored.
	 */
	private static void clearAutoFire() {
		switch (Board.mapKey(GameCanvas.lastKey)) {
		case -5:
		case -6:
		case -7:
		case '5':
		case 'g':
			Board.onConfirm();
			break;
		}
	}

	/**
	 * Key mode 9 is restored first whatever the choice; option 1 also requests state 16, and any
	 * other index just closes the menu.
	 */
	private void clearSelected() {
		Board.setKeyMode(9);
		menuOpen = false;
		switch (selectedIndex) {
		case 0:
			menuOpen = false;
			return;
		case 1:
			setPendingState(16);
			break;
		}

	}

	/**
	 * A negative selection is only clamped to 0 and opens nothing. Otherwise, for an occupied
	 * slot, the action list is rebuilt from the item's category, and whether text or purchase is
	 * present decides which codes are added.
	 */
	private static void showMenu() {
		if (selectedIndex2 < 0) {
			selectedIndex2 = 0;
		} else {
			if (selectedIndex2 >= 0 && InventoryStore.slotTypes[selectedIndex2] >= 0) {
				byte id = InventoryStore.slotTypes[selectedIndex2];
				initBuffer();
				switch (ItemInfo.getCategory(id)) {
				case 1:
					if (hasText(id))
						appendByte((byte) 3);
					break;
				case 4:
				case 5:
					if (hasText(id))
						appendByte((byte) 3);
					break;
				// Categories 6 through 10 fall through to 11 and get the same description and
				// discard entries.
				case 6:

				case 7:

				case 8:

				case 9:

				case 10:

				case 11:
					if (hasText(id))
						appendByte((byte) 3);
					if (hasPurchased())
						appendByte((byte) 11);
					break;
				case 13:
					if (hasText(id))
						appendByte((byte) 3);
					break;
				// Category 2 falls through to 3. With both text and purchase present, it appends
				// 10, 3, 11 and 12 in that order.
				case 2:

				case 3:
					if (hasPurchased())
						appendByte((byte) 10);
					if (hasText(id))
						appendByte((byte) 3);
					if (hasPurchased()) {
						appendByte((byte) 11);
						appendByte((byte) 12);
					}
					break;
				case 12:
					if (hasText(id))
						appendByte((byte) 3);
					appendByte((byte) 11);
					break;
				}
				// The cursor starts on entry 1 when there is more than one entry, so entry 0 is
				// not the default choice.
				menuOpen = true;
				selectedIndex = 0;
				if (actionData.length > 1) {
					selectedIndex = 1;
				}

			}
		}

		Board.setKeyMode(9);
	}

	/**
	 * Dispatches on the action code under the cursor. The flags set here (alertShown,
	 * waitingConfirm, waitingRelease) tell later input handling which dialog is open.
	 */
	private static void selectSkill() {
		menuOpen = false;
		byte act = actionData[selectedIndex];
		switch (act) {
		case 0:
			menuOpen = false;
			return;
		case 3: {
			alertShown = true;
			Board.showDialog(160, 100, 0, ItemInfo.descriptions[InventoryStore.slotTypes[selectedIndex2]], 1, false, 11);
			return;
		}
		case 10: {
			byte id = InventoryStore.slotTypes[selectedIndex2];
			((Player2) player).useItem(id);
			menuOpen = false;

			alertShown = true;
			// The dialog is shown after useItem has returned, so it appears only when the call did
			// not throw.
			Board.showDialog(160, 100, 0, "S\u1eed d\u1ee5ng th\u00E0nh c\u00F4ng", 1, false, 16);
			return;
		}
		case 11: {
			waitingConfirm = true;
			menuOpen = false;
			Board.showDialog(160, 119, 0, "C\u00f3 @v\u1ee9t b\u1ecf@ nh\u00f3m v\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng?", 2, false, 11);
			return;
		}
		case 12: {
			waitingRelease = true;
			// The slot cursor is reset to 0 before the slot-picking dialog (type 30) opens, so
			// picking always starts at the first slot.
			Board.slotCursor = 0;
			Board.showDialog(160, 119, 30, null, 0, false, 11);
			break;
		}
		}
	}

	private static boolean isItemId() {
		// Both bounds are inclusive, so mapped codes 1001 through 1035 count.
		if (Board.mapKey(GameCanvas.lastKey) >= 1001 && Board.mapKey(GameCanvas.lastKey) <= 1035)
			return true;
		return false;
	}

	/**
	 * The guards run in order: player busy, slots disabled, empty slot. lastDish records the slot
	 * only after all three pass.
	 */
	private static void useSlot(int slot) {
		if (isBusy())
			return;
		if (!slotsEnabled)
			return;
		if (cellValues[slot] == 0)
			return;
		lastDish = slot;
		// high nibble: slot kind, low nibble: id
		switch (cellValues[slot] >> 4) {
		case 1: {
			int id = (int) cellValues[slot] & 15;
			// For kind 1 the low-nibble id is passed to canAct; for kind 2 it goes to
			// onDirectionChanged.
			if (player.canAct((byte) id))
				return;
		}
			break;
		case 2: {
			int id = (int) cellValues[slot] & 15;
			player.onDirectionChanged((byte) id);
		}
			break;
		}
	}

	public static void toggleStance() {
		// Any stance other than 2 becomes 2, and 2 becomes 3.
		player.setStance(player.stance == 2 ? (byte) 3 : (byte) 2);
		// Reads this player's 2-bit mark: shift by 2 × playerIndex, then mask with 3. For example,
		// with playerIndex 1 and marks 0b1000, (8 >> 2) & 3 = 2, which selects action 22. A mark
		// of 0 sets no action.
		switch (Board.stageMarks[Board.stageIndex] >> 2 * BattleUnit.playerIndex & 3) {
		case 1:
			player.setAction((byte) 21);
			break;
		case 2:
			player.setAction((byte) 22);
			break;
		case 3:
			player.setAction((byte) 23);
			break;
		}
		Board.updateMark(BattleUnit.playerIndex);
	}

	/**
	 * A null player counts as busy. Actions 21 to 23, which toggleStance sets, are in the blocking
	 * list, so useSlot refuses input while they run.
	 */
	private static boolean isBusy() {
		if (player == null)
			return true;
		if (player.dying)
			return true;
		if (player.frozen)
			return true;
		if (player.locked)
			return true;
		switch (player.action) {
		case 3:
		case 5:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Captures only while active2 is true and then clears it, so repeated calls are ignored until
	 * something sets active2 again. fadeTimer restarts at 0 with each capture.
	 */
	public final void snapshotUnit(BattleUnit unit) {
		if (active2) {
			unit1Id = unit.id;
			unit1Health = unit.health;
			unit1Max = Formulas.getMaxHealth(unit);
			unit1Speed = unit.speed;
			unit1Type = unit.type;
			dirty = true;
			active2 = false;
			fadeTimer = 0;
		}
	}

	private static void ensureRowHeight() {
		if (rowHeight < 0) {
			// Image 45's height plus 18 pixels of padding.
			rowHeight = Board.uiImages.getImage(45).getHeight() + 18;

		}
	}

	private static void drawMessageBox(int x, int y) {
		// The banner is used only when it exists and is no wider than messageWidth; otherwise a
		// 35-pixel-high frame is drawn.
		if (bannerImage == null || messageWidth < bannerImage.getWidth())

			Board.drawFrame(Board.messageFrame, x, y, messageWidth, 35);
		else {
			GameCanvas.graphics.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * back must be non-zero, or the division throws ArithmeticException.
	 */
	private static void drawBar(Image bar, int x, int y, int front, int back, int alpha) {
		// Five edge pixels are excluded from the fill. For example, a 45-pixel bar gives numPixel
		// 40; with front 30 and back 60, size is 20 and size2 is 20.
		int numPixel = bar.getWidth() - 4 - 1;
		int size = front * numPixel / back;
		int size2 = numPixel - size;
		GameCanvas.graphics.drawImage(bar, x, y, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setColor(0);
		// Black diagonal strokes cover the empty part from the right end, at most alpha strokes.
		// Any empty part beyond that is closed by the single bottom line below.
		for (int i = 0; i < (size2 <= alpha ? size2 : alpha); ++i) {
			GameCanvas.graphics.drawLine(x + bar.getWidth() - 1 - i, y + 1, x + bar.getWidth() - 4 - i, y + bar.getHeight() - 2);
		}
		if (size2 > alpha) {
			GameCanvas.graphics.drawLine(x + bar.getWidth() - 4 - alpha, y + bar.getHeight() - 2, x + 1 + (size >= 0 ? size : 0), y + bar.getHeight() - 2);
		}
	}

	private void drawUnitRow(int x, int y, boolean showTag, boolean showPrefix) {
		if (showTag) {
			GameCanvas.graphics.drawImage(Board.uiImages.getImage(21), x - 1, y + 5 - 1, Graphics.TOP | Graphics.LEFT);
		}
		drawBar(Board.uiImages.getImage(20), x, y + 5, player.health, Formulas.getMaxHealth(player), 34);
		// Image 56 is a strip of 11 equal glyphs: digits 0 to 9, then the separator at index 10.
		int d0 = Board.uiImages.getImage(56).getWidth() / 11;

		if (showPrefix) {
			// Right-aligns "health/max" to end at x + 59. For example, with d0 = 6, health 75 and
			// max 120: 59 − 12 − 18 − 6 puts the text at x + 23.
			int startX = x + 59 - (digitCount(player.health)) * (d0)
					- (digitCount(Formulas.getMaxHealth(player))) * (d0);
			startX -= d0;

			drawDigits(Board.uiImages.getImage(56), player.health, startX, y, Board.uiImages.getImage(56).getWidth() / 11, 0, false);
			startX += digitCount(player.health) * (d0);
			// separator glyph
			GameCanvas.drawClipped(Board.uiImages.getImage(56), startX, y, (d0 * 10), 0, d0, 320);

			startX += d0;
			drawDigits(Board.uiImages.getImage(56), Formulas.getMaxHealth(player), startX, y, Board.uiImages.getImage(56).getWidth() / 11, 0, false);
		} else {
			int startX = x + 59 - (digitCount(player.health)) * (d0);

			drawDigits(Board.uiImages.getImage(56), player.health, startX, y, Board.uiImages.getImage(56).getWidth() / 11, 0, false);
		}

	}

	private void drawUnitRowAlt(int x, int y, boolean showTag, boolean showPrefix) {
		if (showTag) {
			GameCanvas.graphics.drawImage(Board.uiImages.getImage(67), x - 1, y + 5 - 1, Graphics.TOP | Graphics.LEFT);
		}
		// Uses attackRange as the current value against Formulas.getSpeed as the maximum, with the
		// same digit strip as the health row.
		int stamina = player.attackRange;
		int maxStamina = Formulas.getSpeed(player);

		drawBar(Board.uiImages.getImage(66), x, y + 5, stamina, maxStamina, 37);
		int d0 = Board.uiImages.getImage(56).getWidth() / 11;

		if (showPrefix) {
			int startX = x + 59 - 3 - (digitCount(stamina)) * (d0) - (digitCount(maxStamina)) * (d0);
			startX -= d0;
			drawDigits(Board.uiImages.getImage(56), stamina, startX, y, Board.uiImages.getImage(56).getWidth() / 11, 0, false);

			startX += (digitCount(stamina)) * (d0);
			// separator glyph
			GameCanvas.drawClipped(Board.uiImages.getImage(56), startX, y, (d0 * 10), 0, d0, 320);
			startX += d0;

			drawDigits(Board.uiImages.getImage(56), maxStamina, startX, y, Board.uiImages.getImage(56).getWidth() / 11, 0, false);
		}

		else {
			int startX = x + 54 - 3 - (digitCount(stamina)) * (d0);
			drawDigits(Board.uiImages.getImage(56), stamina, startX, y, Board.uiImages.getImage(56).getWidth() / 11, 0, false);
		}
	}

	public static boolean checkIdleTrigger() {
		// The counter advances only while the trigger is armed and idle, so active3 turns on at
		// the sixth qualifying call. sceneLevel must be at least 1 for the index to be valid.
		if (!active3 && alertShown3 && Board.sceneTypes[Board.sceneLevel - 1] == 2 && !autoSave && !alertShown2) {
			if (++tickCount > 5) {
				tickCount = 0;
				active3 = true;
			}
		}

		if (alertShown3 && Board.sceneTypes[Board.sceneLevel - 1] == 2 && active3)
			return true;
		return false;
	}

	private static boolean hasSkillReady(int slot) {
		if (cellValues[slot] >> 4 == 2 && AssetCache.charge[(int) cellValues[slot] & 15] > 0)
			return true;
		return false;
	}

	private static int skillPercent(int slot) {
		if (hasSkillReady(slot)) {
			// charge × 100 / (chargeMax × 8). For example, charge 40 with chargeMax 10 gives 4000
			// / 80 = 50.
			return (AssetCache.charge[(int) cellValues[slot] & 15] * 100) / (((int) AssetCache.chargeMax[(int) cellValues[slot] & 15]) << 3);
		}
		return 0;
	}

	/**
	 * Returns a y coordinate, not an x: the lower edge of the charged part of the icon in the 292
	 * row, or 0 with no charge. For example, iconHeight 24 at 50% gives 304, a 12-row clip.
	 */
	private static int skillBarX(int slot) {
		if (skillPercent(slot) > 0) {
			ensureIconSize();
			return 292 + (iconHeight * skillPercent(slot) / 100);

		} else
			return 0;
	}

	private static void ensureIconSize() {
		if (iconWidth < 0 || iconHeight < 0) {
			iconWidth = Board.uiImages.getImage(61).getWidth();
			iconHeight = Board.uiImages.getImage(61).getHeight();

		}
	}

	/**
	 * Six icons sit 26 pixels apart from x 42, in the row at y 147 normally or y 292 when
	 * enemyTurn is set. The spinner cursor appears only in the 147 row; the tinted charge overlay
	 * appears only in the 292 row.
	 */
	private void drawSlots(boolean enemyTurn) {
		if (!iconsReady)
			return;

		ensureIconSize();

		for (int i = 0; i < 6; ++i) {
			GameCanvas.graphics.drawImage(Board.uiImages.getImage(61), 42 + i * 26,
					(!enemyTurn ? 147 : 292), Graphics.TOP | Graphics.LEFT);
			if (enemyTurn && hasSkillReady(i)) {
				GameCanvas.graphics.setClip(42 + i * 26, 292, iconWidth, skillBarX(i) - 292);
				GameCanvas.graphics.drawImage(Board.uiImages.getTinted(61, (byte) 127), 42 + i * 26,
						(!enemyTurn ? 147 : 292), Graphics.TOP | Graphics.LEFT);
				// The clip is reset to the full 240×320 screen after each overlay so later drawing
				// is not cut off.
				GameCanvas.graphics.setClip(0, 0, 240, 320);
			}
			if (!enemyTurn && i == Board.slotCursor) {
				drawSpinner(42 + iconWidth / 2 + i * 26, 147 + iconHeight / 2 + 1);
			}
			if (cellValues[i] != 0) {
				switch (cellValues[i] >> 4) {
				case 1: {
					GameCanvas.graphics.drawImage(Board.itemImages.getImage(37 + (cellValues[i] & 15)), 42 + iconWidth / 2 + i * 26,
							(!enemyTurn ? 147 : 292) - 2 + iconHeight, Graphics.BOTTOM | Graphics.HCENTER);
					// Image 54 holds 10 digit glyphs; the count is right-aligned inside the icon's
					// lower corner.
					drawDigits(Board.uiImages.getImage(54), InventoryStore.countOf((byte) (cellValues[i] & 15)),
							40 + iconWidth - digitCount(InventoryStore.countOf((byte) (cellValues[i] & 15))) * (Board.uiImages.getImage(54).getWidth() / 10) + i * 26,
							(!enemyTurn ? 147 : 292) - 1 - Board.uiImages.getImage(54).getHeight() + iconHeight, Board.uiImages.getImage(54).getWidth() / 10,
							0, false);
				}
					break;
				case 2: {
					GameCanvas.graphics.drawImage(Board.itemImages.getImage(46 + (cellValues[i] & 15)), 42 + iconWidth / 2 + i * 26,
							(!enemyTurn ? 147 : 292) + iconHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
					if (enemyTurn && hasSkillReady(i)) {
						GameCanvas.graphics.setClip(42 + i * 26, 292, iconWidth, skillBarX(i) - 292);
						GameCanvas.graphics.drawImage(Board.itemImages.getTinted(46 + (cellValues[i] & 15), (byte) 127), 42 + iconWidth / 2 + i * 26,
								(!enemyTurn ? 147 : 292) + iconHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
						GameCanvas.graphics.setClip(0, 0, 240, 320);
					}
				}
					break;
				}

			}

			// Image 0 holds 7-pixel slot-number glyphs, one per slot index, dimmed while a skill
			// is charging.
			GameCanvas.drawClipped(Board.uiImages.getTinted(0, ((enemyTurn && hasSkillReady(i) ? (byte) 127 : (byte) 255))), 44 + i * 26,
					(!enemyTurn ? 149 : 294), i * 7, 0, 7, 7);
			if (enemyTurn && (int) cooldowns[i] < 6) {
				int v = cooldowns[i];
				switch ((int) cooldowns[i]) {
				case 3:
					v = 2;
					break;
				case 4:
					v = 1;
					break;
				case 5:
					v = 0;
					break;
				}
				if (cookImages != null)
					GameCanvas.graphics.drawImage(cookImages[v], 42 + i * 26, 292, Graphics.TOP | Graphics.LEFT);
			}

		}

	}

	/**
	 * First clears any slot already holding the same kind and id, so an entry sits in at most one
	 * slot. valueType must fit in 4 bits. For example, type 2 with valueType 5 stores 0x25.
	 */
	public static void setSlot(int slot, byte type, int valueType) {
		for (int i = 0; i < cellValues.length; ++i) {
			if (cellValues[i] >> 4 == type && ((int) cellValues[i] & 15) == valueType) {
				cellValues[i] = 0;
			}
		}
		cellValues[slot] = 0;
		cellValues[slot] = (byte) (valueType | (type << 4));
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if ((x1 + w1 >= x2 && x2 + w2 >= x1) && (y1 + h1 >= y2 && y2 + h2 >= y1))
			return true;
		return false;
	}

	public static void removeEffectsByCharacter(byte id) {
		if (sprites == null)
			return;
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] == null)
				continue;
			if (sprites[i].side == id) {
				sprites[i].releaseResources();
				sprites[i] = null;
				--unitCount;
			}
		}
		// compact the remaining entries to the front
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] == null) {
				for (int j = i + 1; j < sprites.length; ++j) {
					if (i == j)
						continue;
					if (sprites[j] == null)
						continue;
					sprites[i] = sprites[j];
					sprites[j] = null;
					break;
				}

			}
		}
	}

	/**
	 * True when the draw from randomRange(0, 99) is below percent.
	 */
	public static boolean chance(int percent) {
		if (GameCanvas.randomRange(0, 99) < percent) {
			return true;
		}
		return false;
	}

	public final void onHide() {
		// autoSave is set by open and cleared by onPause, so the timer resumes only after an open
		// that was not followed by a pause.
		if (autoSave)
			animationTimer.resume();

	}

	public final void onShow() {
		if (animationTimer == null)
			animationTimer = new AnimationTimer(this);
		animationTimer.start(0);
	}

	public final void onPause() {

		autoSave = false;
		if (animationTimer != null)
			animationTimer.stop();
		// Setting 3 is set to 1 by open, so pausing after an open requests state 1.
		if (Board.getSetting(3) == 1)
			setPendingState(1);

	}

	public final void onResume() {
		animationTimer.stop();
	}

	public final void onDestroy() {
		animationTimer.reset();

	}

	public final void open(int state, boolean resumeNow) {
		currentState = state;
		// Marks setting 3 so that a later onPause requests state 1.
		Board.setSetting(3, 1);
		animationTimer.setState(currentState);
		animationTimer.reset();
		autoSave = true;
		if (resumeNow)
			animationTimer.resume();
	}

	private void drawFooter() {
		// Image 77 is tiled along the bottom strip inside a clip that keeps the 2-pixel left
		// margin.
		GameCanvas.graphics.setClip(2, 320 - Board.uiImages.getImage(75).getHeight() + 3, 238, 320);
		for (int i = 0; i < (240 - (Board.uiImages.getImage(75).getWidth() << 1)) / 2 + 1; ++i) {
			GameCanvas.graphics.drawImage(Board.uiImages.getImage(77), 2 + i * (Board.uiImages.getImage(77).getWidth()), 320 - Board.uiImages.getImage(75).getHeight() + 3,
					Graphics.TOP | Graphics.LEFT);
		}
		GameCanvas.graphics.setClip(0, 0, 240, 320);

		// selects image 75 as the bank's current image
		Board.uiImages.getImage(75);
		GameCanvas.graphics.drawImage(Board.uiImages.current, 0, 320, (Graphics.LEFT | Graphics.BOTTOM));
		// Image 75 forms both corners, drawn as is on the left and mirrored on the right, with
		// image 76 tiled between them.
		GameCanvas.drawMirrored(Board.uiImages.current, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
		GameCanvas.graphics.setClip(0, 320 - Board.uiImages.current.getHeight(), 240 - Board.uiImages.current.getWidth(), 320);
		for (int i = 0; i < (240 - (Board.uiImages.current.getWidth() << 1)) / 2 + 1; ++i) {
			GameCanvas.graphics.drawImage(Board.uiImages.getImage(76), Board.uiImages.getImage(75).getWidth() + (i) * (Board.uiImages.getImage(76).getWidth()), 320, (Graphics.LEFT | Graphics.BOTTOM));
		}
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		// The marker bobs one pixel, switching every 3 frames as scrollTick / 3 alternates even
		// and odd.
		GameCanvas.drawTransformed(Board.uiImages.getImage(95), 1, 313 + scrollTick / 3 % 2, Graphics.TOP | Graphics.LEFT, 5);
		++scrollTick;
	}

	/**
	 * Read or parse failures are swallowed, so book keeps its previous table and beginBook works
	 * on that.
	 */
	public final void loadBook(int index) {
		try {
			book = new TextTable(Board.textFile.read(index));
			Board.textFile.close();
		} catch (Exception ex) {
		}
		beginBook();
	}

	public final void loadBookAlt(int index) {
		try {
			book = new TextTable(Board.storyFile.read(index));
			Board.storyFile.close();
		} catch (Exception ex) {
		}
		beginBook();
	}

	private void beginBook() {
		lineStart = 0;
		charOffset = 0;
		pageIndex = 0;
		// each entry: two-digit page number followed by the text
		message = book.getString(charOffset).substring(2);
		// Wraps the text at width 200. lineWidths[0] holds the line count, which sizes pageLines.
		lineWidths = TextTable.breakLines(message, 200, 1);
		pageLines = new String[lineWidths[0]];
		splitPages();
		pageNumber = Integer.parseInt(book.getString(pageIndex).substring(0, 2));
	}

	private void drawPageLines() {
		// Shows at most two lines, at y 272 and 291, starting from lineStart.
		for (int i = 0; i < 2 && lineStart + i < lineWidths[0]; ++i) {
			drawMarkedText(pageLines[lineStart + i], 20, 272 + i * 19, 0x00ffffff, (byte) 1);
		}
	}

	private static int indexInAlphabet(String s) {
		// Linear search; returns -1 when s is not one of the marker symbols.
		for (int i = 0; i < alphabetSymbols.length; ++i) {
			if (s.equals(alphabetSymbols[i]))
				return i;
		}
		return -1;
	}

	private static int countAlphabetChars(String s) {
		int num = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (indexInAlphabet(s.substring(i, i + 1)) >= 0)
				++num;
		}
		return num;
	}

	private static int lastAlphabetIndex(String s) {
		for (int i = s.length() - 1; i >= 0; --i) {
			if (indexInAlphabet(s.substring(i, i + 1)) >= 0)
				return indexInAlphabet(s.substring(i, i + 1));
		}
		return -1;
	}

	private void splitPages() {
		int start = 0;
		int length;
		length = message.length();
		int len = lineWidths[0];
		// lineWidths: [count, low bytes..., high bytes...]
		for (int i = 0; i < len; ++i) {
			start = (i == 0 ? charOffset : start + lineWidths[i] + (lineWidths[i + len] << 8));
			// The last line always ends at message.length(), not at a stored width.
			pageLines[i] = message.substring(start, (i + 1 >= lineWidths[0] ? length : (start + lineWidths[i + 1] + (lineWidths[i + len + 1] << 8))));
		}
		// an unclosed marker is closed on this line and reopened on the next
		for (int i = 0; i < pageLines.length; ++i) {
			// An odd marker count means a marker is left open. The last marker seen is repeated at
			// the end of this line and at the start of the next, so each drawn line is balanced.
			if (countAlphabetChars(pageLines[i]) % 2 == 1) {
				pageLines[i] += alphabetSymbols[lastAlphabetIndex(pageLines[i])];
				if (i < pageLines.length - 1)
					pageLines[i + 1] = alphabetSymbols[lastAlphabetIndex(pageLines[i])] + pageLines[i + 1];
			}
		}
	}

	private boolean advancePage() {
		// Only '5', 'g', -5 and -6 advance the text. Any other key, including -7, leaves it
		// unchanged and returns false.
		switch (Board.mapKey(GameCanvas.lastKey)) {
		case '5':

		case 'g':

		case -5:

		case -6:
			for (int i = 1; i <= 2; ++i) {
				if (lineStart + i < lineWidths[0])
					charOffset += lineWidths[lineStart + i];
			}
			// Moves down two lines. Once past the last line, the next book entry is parsed the
			// same way as in beginBook.
			lineStart += 2;
			if (lineStart >= lineWidths[0]) {
				++pageIndex;

				if (pageIndex < book.count) {
					message = book.getString(pageIndex).substring(2);
					pageNumber = Integer.parseInt(book.getString(pageIndex).substring(0, 2));
					charOffset = 0;
					lineWidths = TextTable.breakLines(message, 200, 1);
					lineStart = 0;
					pageLines = new String[lineWidths[0]];
					splitPages();
				} else {
					// True only when every entry has been shown, which tells the caller the reader
					// is finished.
					return true;
				}
			}
			break;
		}
		return false;
	}

	// integer square root of num scaled by 2^20
	public static final long isqrt(long num) {
		// Computes the root bit by bit, taking two input bits from the top each pass, so 32 passes
		// give 32 result bits. The 20-bit shift leaves 10 fractional bits in the result. For
		// example, num 4 gives 2 × 1024 = 2048. Inputs of 2^43 or more lose bits in the shift.
		long res = 0, rem = 0, sq = num << 20;
		for (int i = 0; i < 32; ++i) {
			res <<= 1;
			rem = (rem << 2) + (sq >>> 62);
			sq <<= 2;
			if ((res << 1) + 1 <= rem) {
				rem -= ((res << 1) + 1);
				res += 1;
			}
		}
		return (int) res;
	}

	public static void setIcon(int i, int angle, int flip) {
		// Indices past the end of slotImages are ignored. Each icon is a 30×30 image, with angle
		// passed for both rotation arguments.
		if (i >= slotImages.length)
			return;
		slotImages[i] = ImageTransform.create(30, 30, angle, angle, flip);
	}

}
