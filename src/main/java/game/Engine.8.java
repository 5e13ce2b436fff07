/*
 * Runs the field view of a game. Each frame, paint draws the tile map, units, effects and a status
 * HUD, and updateCamera keeps the view centred on the player. handleInput drives a seven-column
 * item grid with two tabs, an action menu and a quantity picker for buying and selling. Nearly all
 * state is static and shared, so busy, flagZ2, showMessage and actionPending work as modal layers
 * that handleInput checks in that order. Menu entries are built into actionCodes through
 * initBuffer and appendByte, and handleShopAction reads the chosen code back.
 */
package game;

import javax.microedition.lcdui.Image;

import unnamed.AssetCache;
import unnamed.BattleUnit;
import unnamed.Effect;
import unnamed.Formulas;
import unnamed.GameCanvas;
import unnamed.Input;
import unnamed.InventoryStore;
import unnamed.ItemInfo;
import unnamed.Screen;
import unnamed.TileMap;

public final class Engine {
  public static byte       mode              = 0;
  public static int        frameTick;
  public static int        selectedIndex     =  -1;
  public static GameScreen engine;
  public TileMap tileMap;
  public static BattleUnit player;
  public static BattleUnit companion;
  public static BattleUnit[] sprites = new BattleUnit[30];
  public static int        unitCount;
  private static Image bannerImage;
  public static Effect[] effectSlots = new Effect[30];
  public static int       effectCount;
  /**
   * Selected slot of a grid with 7 columns and 5 rows (0 to 34); a negative value means no slot is
   * selected.
   */
  public static int        selectedIndex2;
  private static boolean flashFlag;
  /**
   * Fill colour for a one-frame flash; -1 means none, and paint sets it back to -1 right after
   * filling.
   */
  public static int    flashColor           =  -1;
  private static BattleUnit dialogNpc;
  /**
   * tick and cameraY hold the camera's top-left corner in map pixels, as set by updateCamera.
   */
  public static int           tick;
  public static int           cameraY;
  /**
   * Quantity in the buy or sell picker, held between 0 and 99 when buying, or between 0 and the
   * held amount when selling.
   */
  public static int          count;
  public boolean    active2           = true;
  private boolean          dirty;
  private byte           bannerFrame;
  private int              offsetX;
  private int              offsetY;
  private int              frameIndex;
  private byte           anchor;
  private int              charOffset        = 0;
  private byte[] savingFrame        = null;
  public static boolean       flagF2;
  private static boolean dialogOpen;
  private static int dialogTimer;
  public static boolean battleState;
  public static boolean    dialogOpen2;
  public static boolean    active3;
  public static int           idleTicks;
  public static boolean       flagN2;
  public static boolean    dirty2;
  private static byte[][] cookingDivisors = {{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }};
  public static boolean       hasLostItems;
  public static boolean       alertShown2;
  public static boolean    flagS;
  public static boolean       askedToBuy;
  private static int         cookTimer;
  private static int          cookStage           = 1;
  private static int           cursorX;
  private static int           cursorY;
  /**
   * bonusX and blinkTimer keep the camera position from the previous updateCamera call, so the
   * viewer is given only the change.
   */
  private static int bonusX;
  private static int   blinkTimer;
  private boolean    paused;
  private static int           animTimer;
  private static int           missCount;
  private static int endTimer;
  private static int           fadeStep;
  public static boolean       fadingIn;
  private static int           hintTimer;
  private static int          goldDelta;
  public static byte[] foodIds;
  /**
   * Screen centres of the touch targets tested by findHitIndex, one x,y pair per target.
   */
  private static int[][] cursorPositions;
  private static int animFrame2;
  public static byte[] levels;
  private static String[] levelNames;
  private static String[] suffixNames;
  private static byte[] pageTableA;
  /**
   * Codes of the entries in the open action menu; actionIndex indexes this array.
   */
  private static byte[] actionCodes;
  public static boolean flagX2;
  public static boolean showMessage;
  public static boolean flagZ2;
  public static boolean       busy;
  private static int        actionIndex;
  public static boolean       actionPending;
  private static int           tabIndex;
  private boolean cameraLocked;
  public static boolean flagE2b;
  /**
   * Number of frames a left or right key has been held in the quantity picker; it sets how fast
   * count changes.
   */
  private static int          spinCount;
  private static int          rowHeight;
  private static int          messageWidth;

  /**
   * Draws in a fixed layer order: background map layer, one-frame flash, shadows, effects, units,
   * status icons, map foreground, damage numbers, then the HUD. Moving a step changes what
   * overlaps what.
   */
  public final void paint() {
    Engine self = this;
    tileMap.paint(false);
    if (flashColor != -1) {
      GameCanvas.fillScreen(flashColor);
      flashColor = -1;
    }
    for (int n = 0; n < unitCount; n++) sprites[n].drawShadow();
    // Effects advance and draw only while Screen.isReady() holds and a slot is in use; every
    // effect updates before any of them draws.
    if (Screen.isReady() && effectCount > 0)
      for (int n = 0; n < effectCount; n++) effectSlots[n].update();
    if (Screen.isReady() && effectCount > 0)
      for (int n = 0; n < effectCount; n++) effectSlots[n].draw();
    for (int n = 0; n < unitCount; n++) sprites[n].onFinish();
    // Units on side 2 or 5 get no status icon.
    for (int n = 0; n < unitCount; n++)
      switch (sprites[n].side) {
        case 2:
        case 5:
          break;
        default:
          sprites[n].drawStatusIcon();
          break;
      }
    if (Screen.isReady() && effectCount > 0)
      for (int n = 0; n < effectCount; n++) effectSlots[n].finish();
    for (int n = 0; n < unitCount; n++) sprites[n].onInit();
    companion.onHit();
    self.tileMap.paint(true);
    if (self.tileMap.spawnCount != 0 && Screen.isReady()) for (int n = 0; n < unitCount; n++) sprites[n].drawDamageNumber();
    player.onRoundEnd();
    player.onTurnStart();
    // The whole HUD is skipped while skipIntro or flagE2b is set; the player panel and bottom bars
    // appear only outside battleState.
    if (!GameScreen.skipIntro && !flagE2b) {
      drawHeaderBar(0, GameScreen.getFlag(1));
      if (!battleState) {
        ensureRowHeight();
        drawMessageBox(3, rowHeight);
        // Anchor 36 is BOTTOM|LEFT, so the portrait's bottom edge sits at rowHeight + 35; anchor
        // 20 elsewhere is TOP|LEFT.
        GameCanvas.graphics.drawImage(GameScreen.mainImages.getImage(18), 1, rowHeight + 35, 36);
        int panelX = 1 + GameScreen.mainImages.getImage(18).getWidth() + 1;
        int rowY = rowHeight;
        GameCanvas.drawClipped(GameScreen.mainImages.getImage(42), panelX, rowY, 70, 0, 240, 320);
        drawDigits(GameScreen.mainImages.getImage(42), player.level, panelX + 14, rowY, 7, 1, false);
        self.drawUnitRow(panelX + 2, rowY, false, false);
        self.drawUnitRowAlt(panelX - 1, rowY + 11, false, false);
        int typeX = 0;
        // When the companion faces left and its rank has skills, its icon and renderPriority / 8
        // are drawn first at y 65. typeX then moves past them, so the status icons follow on the
        // same row.
        if (companion.facingLeft && AssetCache.skillCounts[companion.rank] > 0) {
          GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(46 + companion.rank), 0, 65, 20);
          int amountX = 0 + GameScreen.iconImages.getImage(46 + companion.rank).getWidth();
          // Image 56 holds 11 equal-width glyphs, hence width / 11 per glyph; the number is
          // centred vertically on the icon.
          drawDigits(GameScreen.mainImages.getImage(56), companion.renderPriority / 8, amountX,
                  65 + GameScreen.iconImages.getImage(46 + companion.rank).getHeight() / 2 -
                          GameScreen.mainImages.getImage(56).getHeight() / 2, GameScreen.mainImages.getImage(56).getWidth() / 11, 0, false);
          // Each digit takes 7 pixels, so a two-digit value pushes the next icon 14 pixels past
          // the number's start.
          typeX = amountX + 7 * self.digitCount(companion.renderPriority / 8);
        }
        int step = 0;
        int total = 0;
        // Flags 1, 2 and 3 pick icons 48, 49 and 53 and show the slow, stun and poison timers
        // divided by 8; a poisonTimer of 40 shows 5.
        for (int flag = 1; flag <= 3; flag++) {
          if (player.hasStatusFlag(flag)) {
            switch (flag) {
              case 1:
                step = 48;
                total = player.slowTimer / 8;
                break;
              case 2:
                step = 49;
                total = player.stunTimer / 8;
                break;
              case 3:
                step = 53;
                total = player.poisonTimer / 8;
                break;
              default:
                break;
            }
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(step), typeX, 65, 20);
            int amountX = typeX + GameScreen.iconImages.getImage(step).getWidth();
            drawDigits(GameScreen.mainImages.getImage(56), total, amountX,
                    65 + GameScreen.iconImages.getImage(step).getHeight() / 2 - GameScreen.mainImages.getImage(56).getHeight() / 2,
                    GameScreen.mainImages.getImage(56).getWidth() / 11, 0, false);
            typeX = amountX + 7 * self.digitCount(total);
          }
        }
      }
      // The right-hand panel is drawn only while dirty is set, placed messageWidth pixels in from
      // the 240-pixel right edge.
      if (!battleState && Screen.isReady() && self.dirty) {
        ensureRowHeight();
        drawMessageBox(240 - messageWidth, rowHeight);
        if (GameScreen.hdImages != null)
          GameCanvas.graphics.drawImage(GameScreen.hdImages.getFrame(0 + self.bannerFrame, self.anchor), 240 - messageWidth + 1, rowHeight, 20);
        int x = 240 - messageWidth + (GameScreen.hdImages == null ? 0 : GameScreen.hdImages.getImage(0).getWidth()) + 6;
        int rowY = rowHeight;
        GameCanvas.drawClipped(GameScreen.mainImages.getImage(42), x, rowY, 70, 0, 240, 320);
        drawDigits(GameScreen.mainImages.getImage(42), self.frameIndex, x + 14, rowY, 7, 1, false);
        drawBar(GameScreen.mainImages.getImage(20), x + 5, rowY + 4, self.offsetX, self.offsetY, 34);
        // Image 51 is a strip of 16 equal rows. Row bannerFrame is cut out and laid along the
        // panel's bottom, whose height is 35 unless bannerImage supplies one.
        GameCanvas.drawClipped(GameScreen.mainImages.getImage(51), x,
                rowHeight + (bannerImage == null ? 35 : bannerImage.getHeight()) - GameScreen.mainImages.getImage(51).getHeight() / 16, 0,
                GameScreen.mainImages.getImage(51).getHeight() / 16 * self.bannerFrame, 240,
                GameScreen.mainImages.getImage(51).getHeight() / 16);
      }
      self.drawSlots(true);
      if (!battleState) {
        // Anchor 24 is TOP|RIGHT, which pins image 34 to the right edge just below the height of
        // image 45.
        GameCanvas.graphics
                .drawImage(GameScreen.mainImages.getImage(34), 240, GameScreen.mainImages.getImage(45).getHeight(), 24);
        GameCanvas.graphics.drawImage(GameScreen.mainImages.getImage(48), 0, 320, 36);
        // The bar's maximum is level squared times 20, so at level 3 the experience bar runs out
        // of 180.
        GameScreen.drawProgressBar(player.experience, player.level * player.level * 20, 20, 315, 200, (byte) 0);
        if (flagN2) GameScreen.handleDialog();
        if (checkIdleTrigger()) {
          GameScreen.drawProgressBar(idleTicks, 80, 40, 286, 160, (byte) 2);
          // Text and outline colours swap on every change of idleTicks, so the label blinks while
          // the 80-tick bar fills.
          drawOutlinedText(GameCanvas.graphics, "Về thành", 120, 285, 33,
                  idleTicks % 2 == 0 ? 16577026 : 16777215, idleTicks % 2 == 0 ? 6685442 : 1906329, (byte) 3);
        }
      }
    }
    // For the first three dialogTimer steps a tiled transition is overlaid and paint returns;
    // after that, colour 0 covers everything drawn.
    if (dialogOpen) {
      if (dialogTimer < 3) {
        drawTiledImage(dialogTimer, 0, 0, 240, 320);
        return;
      }
      GameCanvas.fillScreen(0);
    }
  }

  /**
   * Latches a vertical camera offset. Only the first call between two updateCamera calls takes
   * effect, because flashFlag blocks later calls until updateCamera clears it.
   */
  public static void setScrollOffset(int i1) {
    if (!flashFlag) {
      flashFlag = true;
      animTimer = i1;
    }
  }

  public final void pause() {
    paused = true;
  }

  public final void resume() {
    paused = false;
  }

  /**
   * Centres the camera on the player in a 240 by 320 view and clamps it to the map. Nothing moves
   * while cameraLocked is set.
   */
  public final void updateCamera() {
    if (!GameScreen.skipIntro && !flagE2b) {
      if (cameraLocked) return;
      // Subtracting 120, half the view width, centres the player horizontally.
      tick = player.posX - 120;
      // a pending scroll offset shifts the camera once and is then cleared
      cameraY = player.posY - 160 - (player.spriteHeight << 1) - (flashFlag ? animTimer : 0);
      // The upper clamp runs before the lower one, so on a map narrower than 240 the camera ends
      // at 0: with width 200, tick becomes -40 and then 0.
      if (tick > tileMap.width - 240) tick = tileMap.width - 240;
      // Past the bottom edge, cameraY is height - 320 when an offset is pending, otherwise
      // animTimer above that. Above the top edge it is -animTimer or 0 in the same two cases.
      if (cameraY > tileMap.height - 320) {
        if (flashFlag) cameraY = tileMap.height - 320;
        else
          cameraY = tileMap.height - 320 - animTimer;
      }
      if (tick < 0)
        tick = 0;
      if (cameraY < 0) {
        if (flashFlag) cameraY = -animTimer;
        else
          cameraY = 0;
      }
      flashFlag = false;
      // With bonusX at 100 and a new tick of 112, the viewer is given 12.
      tileMap.viewer.setX(tick - bonusX);
      tileMap.viewer.setY(cameraY - blinkTimer);
      bonusX = tick;
      blinkTimer = cameraY;
    }
  }

  /**
   * Entry 1 sets flagX2 and opens a dialog with no text. Entry 2 shows shopTexts for the selected
   * slot and sets showMessage, so handleInput waits for a key to close it.
   */
  private static void showBuyInfo() {
    actionPending = false;
    switch (actionIndex) {
      case 0:
        actionPending = false;
        return;
      case 1:
        flagX2 = true;
        GameScreen.showDialog(160, 119, 30, null, 0, false, 11);
        return;
      case 2:
        showMessage = true;
        GameScreen.showDialog(160, 100, 0, AssetCache.shopTexts[selectedIndex2], 1, false, 11);
        return;
    }
  }

  private static void showSellInfo() {
    actionPending = false;
    switch (actionIndex) {
      case 0:
        actionPending = false;
        return;
      case 1:
        showMessage = true;
        // levels is 1-based here and must be at least 1: a level of 2 names levelNames[1] and
        // shows a yield range of 2-4.
        GameScreen.showDialog(160, 90, 30, levelNames[((int) levels[selectedIndex2]) - 1] + suffixNames[selectedIndex2] +
                "Công cụ, số lượng thu được mỗi lần" +
                (1 + ((int) levels[selectedIndex2] - 1)) + "-" +
                (3 + ((int) levels[selectedIndex2] - 1)) + " cái", 1, false, 11);
    }
  }

  /**
   * A negative selection snaps to slot 0. A slot with a level above zero opens the action menu
   * with code 3 and cursor at 1. selectMenuItem(10) is called in every case.
   */
  private static void confirmSelect() {
    if (selectedIndex2 < 0) selectedIndex2 = 0;
    else if (levels[selectedIndex2] > 0) {
      actionPending = true;
      actionIndex = 1;
      initBuffer();
      appendByte((byte) 3);
    }
    GameScreen.selectMenuItem(10);
  }

  /**
   * Returns the first target whose 30 by 40 box contains the cursor, or -1 if none does; the box
   * is centred horizontally on x and spans 20 pixels above and below y.
   */
  private static int findHitIndex() {
    for (int n = 0; n < cursorPositions.length; n++)
      if (containsPoint(cursorX, cursorY, cursorPositions[n][0] - 15, cursorPositions[n][1] - 20, 30, 40)) return n;
    return -1;
  }

  private static void advanceTimer() {
    // Starting from 0, the counter passes 0 on every call, so each call resets it and raises
    // cookStage by one.
    if (++cookTimer > 0) {
      cookTimer = 0;
      cookStage++;
    }
  }

  private static void handleTouch() {
    GameScreen.selectMenuItem(10);
    // A touched target opens its screen only when its index is below GameScreen.getFlag(7).
    if (findHitIndex() >= 0 && findHitIndex() < GameScreen.getFlag(7)) GameScreen.openScreen(0 + findHitIndex(), 500, 275, (byte) 3, true);
  }

  public static void updateItemSelection() {
    // Tabs 0, 1 and 2 select Input categories 3, 2 and 1 with their cost and food tables; any
    // other tabIndex leaves all three unchanged.
    switch (tabIndex) {
      case 0:
        Input.setCategory((byte) 3);
        goldDelta = Input.costTable0;
        foodIds = Input.foodTable0;
        return;
      case 1:
        Input.setCategory((byte) 2);
        goldDelta = Input.costTable1;
        foodIds = Input.foodTable1;
        return;
      case 2:
        Input.setCategory((byte) 1);
        goldDelta = Input.costTable2;
        foodIds = Input.foodTable2;
        return;
    }
  }

  private void handleActionMenu() {
    actionPending = false;
    // Entry 1 moves on with nextState(16). Entry 2 either offers the food item of the selected
    // slot (tab 0) or reports the outcome of handing it in (tab 1).
    switch (actionIndex) {
      case 0:
        actionPending = false;
        return;
      case 1:
        nextState(16);
        return;
      case 2:
        switch (tabIndex) {
          case 0:
            // Result 0 asks for confirmation with the price from Formulas.getBonusLevel; results 1
            // to 3 show a notice and set flagS.
            switch (Input.checkBuy(foodIds[selectedIndex2], true, false)) {
              case 0:
                askedToBuy = true;
                GameScreen.dialogMode = 1;
                GameScreen.showDialog(
                        160, 119, 0, "Cần tiêu tốn #" +
                                Formulas.getBonusLevel(foodIds[selectedIndex2], true) +
                                "# vàng, có tiếp nhận không?#" + GameScreen.mapData.getText(4 * foodIds[selectedIndex2]) + "#?", 2,
                        false, 11);
                return;
              case 1:
                GameScreen.showDialog(160, 100, 0, "Không đủ vàng trung gian!", 1, false, 11);
                flagS = true;
                return;
              case 2:
                GameScreen.showDialog(160, 100, 0, "Nhiệm vụ đã đủ!", 1, false, 11);
                flagS = true;
                return;
              case 3:
                GameScreen.showDialog(160, 100, 0, "Đã nhận nhiệm vụ!", 1, false, 11);
                flagS = true;
                break;
              default:
                break;
            }
            return;
          case 1: {
            String q2 = "Mất ";
            // Only requirements of type 2 are listed. Each adds its amount and item name followed
            // by a comma and space, and that trailing pair is cut off before display.
            for (int n = 0; n < Input.requirementTypes[foodIds[selectedIndex2]].length; n++) {
              if (Input.requirementTypes[foodIds[selectedIndex2]][n] == 2) {
                q2 += Input.requirementAmounts[foodIds[selectedIndex2]][n] + " cái #" +
                        ItemInfo.itemNames[Input.requirementItems[foodIds[selectedIndex2]][n]] + "#, ";
                // hasLostItems is only set, not cleared, in this method, and once true it decides
                // which dialog appears.
                hasLostItems = true;
              }
            }
            if (hasLostItems) {
              GameScreen.showDialog(160, 119, 0, q2.substring(0, q2.length() - 2), 1, false, 11);
              return;
            }
            GameScreen.showDialog(160, 119, 0, "Hoàn thành #" +
                    GameScreen.mapData.getText(4 * foodIds[selectedIndex2]) + "#|Nhận được kinh nghiệm: #" +
                    Formulas.getGoldBonus(foodIds[selectedIndex2], true) + "#|Nhận được vàng: #" +
                    Formulas.getHealthBonus(foodIds[selectedIndex2], true) + "#", 1, false, 16);
            alertShown2 = true;
            return;
          }
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Subtracts price times amount from player.maxHealth, then adds the items; callers check the
   * balance and InventoryStore.checkAdd first.
   */
  private static void spendGold(byte itemId, int amount) {
    player.maxHealth -= ItemInfo.prices[itemId] * amount;
    InventoryStore.add(itemId, amount);
  }

  private static void handleShopAction() {
    actionPending = false;
    // Dispatches on the code stored in actionCodes, not on the cursor position: 3 shows a
    // description, 4 opens the buy picker and 5 the sell picker.
    switch (actionCodes[actionIndex]) {
      case 0:
        actionPending = false;
        return;
      case 3:
        showMessage = true;
        switch (tabIndex) {
          case 0:
            GameScreen.showDialog(160, 119, 0,
                    ItemInfo.descriptions[1 + ((selectedIndex2 < 4 ? selectedIndex2 : selectedIndex2 - 7 + 4))], 1, false, 11);
            return;
          case 1:
            GameScreen.showDialog(160, 119, 0,
                    ItemInfo.descriptions[InventoryStore.slotTypes[selectedIndex2]], 1, false, 11);
            break;
        }
        return;
      case 4:
        count = 1;
        flagZ2 = true;
        GameScreen.showDialog(165, 119, 50, null, 0, false, 11);
        return;
      case 5:
        // The sell picker starts at the whole amount held, while buying starts at 1.
        count = InventoryStore.getCount(InventoryStore.slotTypes[selectedIndex2]);
        flagZ2 = true;
        GameScreen.showDialog(165, 119, 50, null, 0, false, 11);
        return;
    }
  }

  private static void handleCategorySelect() {
    // The first confirm with nothing selected only selects slot 0; a later confirm builds the
    // action menu for the selected slot.
    if (selectedIndex2 < 0) {
      selectedIndex2 = 0;
      return;
    }
    switch (tabIndex) {
      case 0:
        // grid slots 0-3 and 7-10 hold the shop items 0-7
        if (selectedIndex2 >= 4 && (selectedIndex2 >= 11 || selectedIndex2 < 7) ||
                !isUnlockBitSet(selectedIndex2 < 4 ? selectedIndex2 : selectedIndex2 - 7 + 4)) break;
        actionPending = true;
        actionIndex = 1;
        initBuffer();
        if (hasText((byte) (1 + ((selectedIndex2 < 4 ? selectedIndex2 : selectedIndex2 - 7 + 4)))))
          appendByte((byte) 3);
        appendByte((byte) 4);
        return;
      case 1:
        // Only slots holding an item (slotTypes of 0 or more) open a menu; code 5 is added only
        // when the item has a sell price above 0.
        if (InventoryStore.slotTypes[selectedIndex2] >= 0) {
          actionPending = true;
          actionIndex = 0;
          initBuffer();
          if (hasText(InventoryStore.slotTypes[selectedIndex2])) {
            appendByte((byte) 3);
            actionIndex = 1;
          }
          if (ItemInfo.sellPrices[InventoryStore.slotTypes[selectedIndex2]] > 0) appendByte((byte) 5);
        }
        break;
    }
  }

  /**
   * Handles one key event, using only the topmost active layer: result dialog (busy), quantity
   * picker (flagZ2), message (showMessage), action menu (actionPending), then the grid.
   */
  private void handleInput() {
    if (busy) {
      // Codes -6, -5, 53 and 103 confirm throughout this method, and -7 backs out.
      switch (GameScreen.identity(GameCanvas.lastKey)) {
        case -6:
        case -5:
        case 53:
        case 103:
          GameScreen.closeDialog();
          break;
      }
      return;
    }
    if (flagZ2) {
      switch (GameScreen.identity(GameCanvas.lastKey)) {
        case -7:
          flagZ2 = false;
          busy = true;
          GameScreen.closeDialog();
          break;
        case -6:
        case -5:
        case 53:
        case 103:
          flagZ2 = false;
          busy = true;
          // Confirming a quantity of 0 just closes the picker.
          if (count == 0) {
            GameScreen.closeDialog();
            break;
          }
          switch (tabIndex) {
            case 0:
              // The total cost is checked against player.maxHealth before InventoryStore.checkAdd
              // is asked about space.
              if (count * ItemInfo.prices[1 + ((selectedIndex2 < 4 ? selectedIndex2 : selectedIndex2 - 7 + 4))] > player.maxHealth) {
                GameScreen.showDialog(165, 119, 50, "Không đủ vàng!", 1, false, 11);
                break;
              }
              // checkAdd returning -3 means no free space and -1 means the purchase can go ahead;
              // any other value refuses it.
              switch (InventoryStore.checkAdd((byte) (1 + ((selectedIndex2 < 4 ? selectedIndex2 : selectedIndex2 - 7 + 4))), count)) {
                case -3:
                  GameScreen.showDialog(165, 119, 50, "Ba lô đã đầy, cần dọn dẹp!", 1, false, 11);
                  break;
                case -1:
                  spendGold((byte) (1 + ((selectedIndex2 < 4 ? selectedIndex2 : selectedIndex2 - 7 + 4))), count);
                  GameScreen.showDialog(165, 119, 50, "Mua sắm thành công!", 1, false, 16);
                  break;
                default:
                  GameScreen.showDialog(165, 119, 50, "Không thế lấy tiếp mặt hàng!", 1, false, 11);
                  break;
              }
              break;
            case 1: {
              flagZ2 = false;
              busy = true;
              byte slotType = InventoryStore.slotTypes[selectedIndex2];
              int amount = count;
              byte itemId = slotType;
              // Selling adds sellPrices times the amount to player.maxHealth and removes the
              // items, with no further check.
              player.maxHealth += ItemInfo.sellPrices[itemId] * amount;
              InventoryStore.consume(itemId, amount);
              GameScreen.showDialog(165, 119, 50, "Bán thành công!", 1, false, 16);
              break;
            }
            default:
              break;
          }
          break;
        default:
          break;
      }
      // The held-key check runs on the same call as the lastKey check above it.
      switch (GameScreen.identity(GameCanvas.heldKey)) {
        case -4:
        case 54:
        case 104:
          // Holding the key adds 1 on frames 2 and 4 and 3 on each frame after the fifth, so six
          // held frames raise count by 5.
          if (++spinCount > 5) {
            count += 3;
          } else if (spinCount % 2 == 0) {
            count++;
          }
          switch (tabIndex) {
            case 0:
              // Buying is capped at 99 per purchase; selling is capped at the amount held.
              if (count > 99) {
                count = 99;
                return;
              }
              return;
            case 1:
              if (count > InventoryStore.getCount(InventoryStore.slotTypes[selectedIndex2]))
                count = InventoryStore.getCount(InventoryStore.slotTypes[selectedIndex2]);
              return;
            default:
              return;
          }
        case -3:
        case 52:
        case 102:
          if (++spinCount > 5) {
            count -= 3;
          } else if (spinCount % 2 == 0) {
            count--;
          }
          if (count < 0) {
            count = 0;
            return;
          }
          break;
        // This held-key value resets spinCount, so the next press starts slowly again.
        case 268435455:
          spinCount = 0;
          return;
        default:
          break;
      }
      return;
    }
    if (showMessage) {
      switch (GameScreen.identity(GameCanvas.lastKey)) {
        case -7:
        case -6:
        case -5:
        case 53:
        case 103:
          GameScreen.closeDialog();
          break;
      }
      return;
    }
    if (actionPending) {
      // A pollKeyChange() result of 2 runs the highlighted entry, just as a confirm key does.
      if (pollKeyChange() == 2) handleShopAction();
      switch (GameScreen.identity(GameCanvas.lastKey)) {
        case -7:
          actionPending = false;
          GameScreen.selectMenuItem(10);
          return;
        case -6:
        case -5:
        case 53:
        case 103:
          handleShopAction();
          return;
        case -2:
        case 56:
        case 98:
          // Up and down wrap around the menu's actionCodes.length entries.
          actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
          GameScreen.selectMenuItem(10);
          break;
        case -1:
        case 50:
        case 116:
          actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
          GameScreen.selectMenuItem(10);
          return;
      }
      return;
    }
    // Touch codes from 1001 name a grid slot: the first tap selects the slot and a second tap on
    // the same slot acts on it.
    if (isItemId()) {
      if (GameScreen.identity(GameCanvas.lastKey) - 1001 != selectedIndex2) {
        selectedIndex2 = GameScreen.identity(GameCanvas.lastKey) - 1001;
      } else {
        handleCategorySelect();
      }
    }
    // Codes 1101 and 1102 switch to tab 0 or 1 and reset the selection to slot 0.
    if (GameScreen.identity(GameCanvas.lastKey) >= 1101 && GameScreen.identity(GameCanvas.lastKey) <= 1102
            && GameScreen.identity(GameCanvas.lastKey) - 1101 != tabIndex) {
      tabIndex = GameScreen.identity(GameCanvas.lastKey) - 1101;
      selectedIndex2 = 0;
    }
    switch (GameScreen.identity(GameCanvas.lastKey)) {
      case -7:
        // Back first clears the selection; a second back with nothing selected leaves with
        // nextState(1).
        if (selectedIndex2 < 0) {
          nextState(1);
          return;
        }
        selectedIndex2 = -1;
        return;
      case -6:
      case -5:
      case 53:
      case 103:
        handleCategorySelect();
        return;
      case -4:
      case 54:
      case 104:
        // With nothing selected, left and right switch tabs; otherwise they wrap within the row,
        // so slot 13 moves right to slot 7.
        if (selectedIndex2 < 0) {
          tabIndex = GameCanvas.nextIndex(tabIndex, 2, true);
          return;
        }
        if (selectedIndex2 % 7 == 6) {
          selectedIndex2 -= 6;
          return;
        }
        selectedIndex2++;
        return;
      case -3:
      case 52:
      case 102:
        if (selectedIndex2 < 0) {
          tabIndex = GameCanvas.previousIndex(tabIndex, 2, true);
          return;
        }
        if (selectedIndex2 % 7 == 0) {
          selectedIndex2 += 6;
          return;
        }
        selectedIndex2--;
        return;
      case -2:
      case 56:
      case 98:
        if (selectedIndex2 < 0) selectedIndex2 = 0;
        else if ((selectedIndex2 += 7) >= 35) selectedIndex2 %= 7;
        GameScreen.selectMenuItem(9);
        break;
      case -1:
      case 50:
      case 116:
        // Up subtracts a row without wrapping; from the top row the value goes negative, which the
        // other branches read as no selection.
        if (selectedIndex2 >= 0) selectedIndex2 -= 7;
        GameScreen.selectMenuItem(9);
        return;
      default:
        break;
    }
  }
}
