/*
 * Engine keeps most of the game's shared state in static fields: units, effects, cooking recipe
 * tables, quest and menu layout, timers and flags. Other classes read and write these fields
 * directly. The constructor stores the GameScreen in the static engine field and then switches to state
 * 3. showQuestDetails builds one quest description from the QuestManager quest tables and the GameScreen text
 * tables. It wraps that text and hands the lines to GameScreen for display. The static initializer
 * fills the fixed lookup tables that the rest of the class indexes by position.
 */
package game;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.TileMap;
import unnamed.GameCanvas;
import unnamed.TextTable;
import unnamed.InventoryStore;
import unnamed.Formulas;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.QuestManager;
import unnamed.Drop;
import unnamed.Dispatcher;
import unnamed.EnemyTypes;
import unnamed.Screen;
import unnamed.Skills;
import unnamed.CompanionUnit;
import unnamed.BinArchive;
import unnamed.GameState;
import unnamed.ImageTransform;
import unnamed.Message;
import unnamed.MessageLoader;
import unnamed.Monster;
import unnamed.PlayerUnit;
import unnamed.PropertyMap;
import javax.microedition.rms.RecordStore;
import unnamed.ScriptVm;

public final class Engine {
   public static byte difficulty = 0;
   public static int frameTick;
   /**
    * Starts at -1, which lies outside every array index, so no entry counts as selected until
    * something assigns one.
    */
   public static int saveScreenOrigin = -1;
   /**
    * Both this field and pendingState start at -1, a value no state number takes here, since the
    * constructor requests state 3.
    */
   private int previousState = -1;
   private int pendingState = -1;
   /**
    * Holds the GameScreen passed to the constructor, so static code anywhere can reach the current
    * screen through Engine.gameScreen.
    */
   public static GameScreen gameScreen;
   public TileMap tileMap;
   public static BattleUnit player;
   public static BattleUnit companion;
   /**
    * Fixed capacity of 30 units; nothing shown grows the array, so code adding units must stay
    * within 30 slots.
    */
   public static BattleUnit[] sprites = new BattleUnit[30];
   public static int unitCount;
   private static Image bannerImage;
   /**
    * Fixed at 30 slots, the same capacity as sprites; dropCount presumably tracks how many are
    * in use, but nothing shown updates it.
    */
   public static Drop[] drops = new Drop[30];
   public static int dropCount;
   public static boolean expLossPending;
   public static int menuCursor;
   private static boolean scrollOffsetPending;
   public static int flashColor = -1;
   private static BattleUnit sortSwap;
   public static int cameraX;
   public static int cameraY;
   public static int count;
   public boolean targetCaptureArmed = true;
   private int targetPanelTimer;
   private boolean targetPanelShown;
   private byte targetType;
   private int targetHealth;
   private int targetMaxHealth;
   private int targetLevel;
   private byte targetPalette;
   private ScriptVm scriptVm;
   private int pageIndex;
   private int pageNumber;
   private int lineStart = 0;
   private int charOffset = 0;
   private byte[] lineWidths = null;
   private String message = null;
   private TextTable book;
   public static boolean harvestUnlocked;
   public static boolean audioMuted;
   public static boolean herbGatheringUnlocked;
   public static boolean autoFire;
   public static boolean deliveryUnlocked;
   public static boolean merchantUnlocked;
   public static boolean cookingUnlocked;
   public static boolean shopUnlocked;
   public static boolean busy2;
   private static boolean dialogOpen;
   private static boolean dialogPhase;
   private static int dialogTimer;
   public static boolean openingBattle;
   public static boolean openingKillsDone;
   public static boolean quickSlotsEnabled;
   public static int openingKills;
   public static boolean slotBarShown;
   public static boolean returnMeterShown;
   public static boolean returnArmed;
   public static int returnTicks;
   public static boolean returningToTown;
   private static int returnFlashTicks;
   public static boolean messageShown;
   private static String messageText;
   public static boolean modalMessage;
   /**
    * Four timers, one for each of the four recipe rows in cookingIngredients.
    */
   private static int[] cookTimes = new int[4];
   private static int remainingTime;
   private static int unlockBits = 0;
   /**
    * Four recipes, each listing three ingredient item ids; row i here lines up with row i of
    * cookingDivisors, cookingRewards, cookingFlags and cookTimes.
    */
   private static byte[][] cookingIngredients = {{17, 18, 19}, {20, 21, 22}, {23, 24, 25}, {26, 27, 28}};
   /**
    * Every divisor is 1, so dividing by these values leaves amounts unchanged unless the table is
    * edited.
    */
   private static byte[][] cookingDivisors = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
   /**
    * Each recipe row yields four reward ids; the first two are the same for all four recipes and
    * only the last two vary.
    */
   private static byte[][] cookingRewards = {{29, 30, 31, 8}, {29, 30, 32, 9}, {29, 30, 33, 10}, {29, 30, 34, 11}};
   private static byte[] cookingFlags = {1, 1, 1, 1};
   /**
    * Six counters that all start at 6; cellValues has the same length of six, so index k of one
    * array pairs with index k of the other.
    */
   public static int[] cooldowns = {6, 6, 6, 6, 6, 6};
   public static byte[] cellValues = new byte[6];
   private static Image[] cookImages = null;
   /**
    * Both icon dimensions start at -1, a size no image can have.
    */
   private static int iconWidth = -1;
   private static int iconHeight = -1;
   public static byte targetMonster;
   public static int lastUsedSlot;
   public static boolean discardPromptOpen;
   public static boolean hasLostItems;
   public static boolean rewardNoticeOpen;
   public static boolean commissionNoticeOpen;
   public static boolean askedToBuy;
   public static boolean cookNoticeShown;
   public static int dishCount;
   private static int cursorAccelTick;
   private static int cursorStep = 1;
   private static int cursorX;
   private static int cursorY;
   public static boolean revealingArea;
   private static int revealTick;
   private int scrollTop;
   private static int appliedCameraX;
   private static int appliedCameraY;
   private boolean shaking;
   private int shakeTick;
   private static int cameraScrollOffset;
   private int digits;
   private int remaining;
   private static int textColor;
   private static int storyScrollStep = 1;
   private static int storyScrollDelay;
   private static int storyScroll;
   private static int lineCount;
   /**
    * Read only once, when Engine is first initialized, so a later change to GameCanvas.fontHeight
    * leaves this value as it was; with a font height of 16 it holds 21.
    */
   private static int storyLineHeight = GameCanvas.fontHeight + 5;
   private static int storyPage;
   private static String storyText;
   private static String titleText;
   private static int endTimer;
   public static int slot;
   private static int fadeStep;
   public static boolean fadingIn;
   private static int textScrollStep;
   private static String scrollingText = "";
   private static boolean scrollingBack;
   public static int questListTop;
   private static int questListSize;
   public static byte[] commissionIds;
   /**
    * Fifteen x,y pairs; code looks up a hotspot by its row index, so the order of the rows
    * matters.
    */
   private static final int[][] hotspotPositions = {{152, 125}, {116, 167}, {78, 139}, {25, 155}, {37, 202}, {87, 234}, {142, 216},
           {184, 179}, {200, 135}, {180, 82}, {216, 50}, {152, 66}, {118, 97}, {72, 83}, {45, 44}};
   private static int[][] cursorPositions;
   /**
    * Declared final and assigned once in the static block below, which Java requires for a static
    * final field with no initializer.
    */
   private static final int[][] markerPositions;
   private static int[][] trapPositions;
   private static int glowFrame;
   private static int animTick;
   private static Image[] glowImages;
   private static int glowSlot;
   private static int[] toolDurability;
   public static byte[] levels;
   /**
    * Final like markerPositions and set in the static block, with three names that match the three
    * entries of levels, toolDurability and suffixNames.
    */
   public static final String[] itemNames;
   private static String[] levelNames;
   private static String[] suffixNames;
   private static int[] prices;
   private static byte[] tempCodes;
   private static byte[] actionCodes;
   private static int spinnerFrame;
   private static int spinnerWidth;
   private static int spinnerHeight;
   private static int spinnerTick;
   public static boolean slotPickerOpen;
   public static boolean showMessage;
   public static boolean quantityPickerOpen;
   public static boolean resultDialogOpen;
   public static boolean costPromptOpen;
   private static int menuY;
   private static int actionIndex;
   public static boolean actionPending;
   private static int menuX;
   public static int menuTop;
   private static int menuHeight;
   private static int tabIndex;
   private boolean cameraLocked;
   private static String resultText;
   public static boolean passingNight;
   private boolean firstFrame = true;
   private int moveStep = 4;
   private int moveTarget = 0;
   private int moveDx;
   private int moveDy;
   private static int menuBlinkTick;
   private static int blinkPhase;
   private static int pulseTick;
   private static final String[] tabTitles;
   private static int lastTextWidth;
   public static int arrowBobTick;
   /**
    * This array and companionStart, leftGuardStart and rightGuardStart each hold exactly two values,
    * filled in the static block.
    */
   private static final int[] playerStart;
   private static final int[] companionStart;
   private static final int[] leftGuardStart;
   private static final int[] rightGuardStart;
   private static boolean fastScroll;
   private static boolean fading;
   public static int[] slotPreview;
   private static int saveIndex;
   private static int markerFrame;
   private static Vector lines;
   public static boolean titleLoaded;
   private static int repeatTicks;
   private static int pageCount;
   public static boolean exitPromptOpen;
   public static boolean saveBlockedNoticeOpen;
   private static int rowHeight;
   private static int messageWidth;
   public static int returnArmDelay;
   static int frameTicks;
   public static boolean autoSave;
   private int currentState;
   private int scrollTick;
   /**
    * Starts as an empty array rather than null, so code reading its length works before any page
    * is loaded.
    */
   private String[] pageLines = new String[0];
   private static String[] colorCodes;
   private static int[] pageColors;
   private static Image[] shadeTiles;
   public static int completedRecipe;
   public static boolean questCompleted;
   /**
    * These longs start at 0 until timing code sets them.
    */
   private static long startTime;
   private static long stopTime;
   private static long elapsedMs;
   private static long pausedOffset;
   private static int[] elapsedHms;
   private static int[] savedHms;
   private static long lastTickTime;
   public static int menuIndex;
   static int prevScreen;
   private int frameNo;
   public static int goldAmount;
   private unnamed.Message uiRoot;
   Dispatcher uiRuntime;
   private static int recordState;
   // Flags joined in plainly. Never set, so false where read: lockedInput, cutsceneMode,
   // skipDamage, freeMode. Set and never read: pendingUse, battleEnded, redraw. Only cleared:
   // infoOpen, saveMenuOpen. dropCollected is set when a drop of type 1 is picked up, and
   // PlayerUnit clears it to start its alert blink.
   static boolean pendingUse, infoOpen, saveMenuOpen, lockedInput;
   public static boolean dropCollected, cutsceneMode, skipDamage, battleEnded, freeMode;
   public boolean redraw;

   static {
      // alternative layout tables, not used
      int[][] hotspotPositionsWide = {{194, 105}, {149, 132}, {96, 116}, {35, 126}, {53, 157}, {132, 192}, {183, 175}, {220, 156},
              {247, 120}, {240, 74}, {278, 34}, {200, 47}, {164, 75}, {92, 55}, {57, 25}};
      // Four x,y pairs; the wide list on the next line has the same shape but is only a local
      // variable and is discarded.
      markerPositions = new int[][]{{85, 20}, {25, 109}, {190, 220}, {130, 269}};
      int[][] markerPositionsWide = {{10, 63}, {147, 9}, {204, 221}, {286, 87}};
      glowImages = new Image[3];
      toolDurability = new int[]{0, 0, 0};
      levels = new byte[]{0, 0, 0};
      // The Vietnamese names are written as Unicode escapes so the source compiles the same way
      // under any file encoding.
      itemNames = new String[]{"C\u00e0o thu\u1ed1c", "R\u00ecu", "C\u00e1i b\u1eeba"};
      // Four level labels; the last one ends with a space and appears meant to have a name
      // appended after it.
      levelNames = new String[]{"S\u01a1 c\u1ea5p", "Trung c\u1ea5p", "Cao c\u1ea5p",
              "\u0110\u1eb7c bi\u1ec7t c\u1ea5p cho "};
      suffixNames = new String[]{"\u0110\u00e0o thu\u1ed1c", "Ch\u1eb7t g\u1ed7", "Thu ho\u1ea1ch"};
      // Four prices, the same length as levelNames; entry 0 costs 0, and index k presumably pairs
      // with levelNames[k], though no code here links them.
      prices = new int[]{0, 2000, 4000, 10000};
      // Both start at -1, which sets them apart from a real elapsed value of 0.
      spinnerWidth = -1;
      spinnerHeight = -1;
      // This menu list is a local variable, so nothing outside the static block sees it.
      String[] menuItems = {"B\u1ea3n l\u01b0u tr\u1eef", "Ti\u1ebfn \u0111\u1ed9 l\u01b0u tr\u1eef", "Thi\u1ebft l\u1eadp",
              "Tr\u1ee3 gi\u00fap", "V\u1ec1 menu ch\u00ednh"};
      // One title for each of the three quest tabs, indexed by tab position.
      tabTitles = new String[]{"C\u00f3 th\u1ec3 nh\u1eadn nhi\u1ec7m v\u1ee5", "\u0110\u00e3 nh\u1eadn nhi\u1ec7m v\u1ee5",
              "\u0110\u00e3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5"};
      playerStart = new int[]{90, 262};
      companionStart = new int[]{70, 262};
      leftGuardStart = new int[]{124, 210};
      rightGuardStart = new int[]{176, 247};
      slotPreview = new int[3];
      lines = null;
      // Starts at -1, a value no real row height takes.
      rowHeight = -1;
      messageWidth = 99;
      autoSave = false;
      // The same three marker characters that showQuestDetails places around place names, giver
      // names and enemy names; pageColors has three entries, one per symbol position.
      colorCodes = new String[]{"@", "#", "$"};
      pageColors = new int[]{16580608, 379139, 16092426};
      shadeTiles = new Image[3];
      completedRecipe = -1;
      elapsedHms = new int[3];
      savedHms = new int[3];
   }

   public Engine(GameScreen screen) {
      new Vector<>();
      // The screen is stored before the state change, so it is already set when setPendingState(3)
      // runs.
      gameScreen = screen;
      setPendingState(3);
      Calendar.getInstance();
   }

   // Builds the description of a quest and puts its wrapped lines on GameScreen.
   private static void showQuestDetails(byte questIndex, boolean altQuest, boolean showProgress, boolean showEscrowGold) {
      // Resets scrolling so the newly built description is shown from its first line, not from a
      // previous text's offset.
      GameScreen.textScroll = 0;
      String header = "V\u1ecb tr\u00ed|";
      String result;
      // The two branches have the same shape; one reads the regular quest tables and
      // GameScreen.saveTexts, the other the alt tables and GameScreen.mapData.
      if (!altQuest) {
         // The place name is chosen by the quest's place index and enclosed in '#' markers; '|'
         // characters in the string act as separators for wrapText.
         String withPlace = new StringBuffer().append(header).append("#").append(Screen.placeNames[QuestManager.questPlaces[questIndex]]).append("#").toString();
         String withGiverLabel = new StringBuffer().append(withPlace).append("||Ng\u01b0\u1eddi giao ph\u00f3|$").toString();
         // Each quest owns four consecutive text entries, so questIndex << 2 picks its block: for
         // quest 3, entries 13, 14 and 15 give the giver, the description and the task, and entry
         // 12 is not read here.
         String withGiver = new StringBuffer().append(withGiverLabel).append(GameScreen.saveTexts.getString((questIndex << 2) + 1)).toString();
         String withDescLabel = new StringBuffer().append(withGiver).append("$||Mi\u00eau t\u1ea3|").toString();
         String withDesc = new StringBuffer().append(withDescLabel).append(GameScreen.saveTexts.getString((questIndex << 2) + 2)).toString();
         String withTaskLabel = new StringBuffer().append(withDesc).append("||Nhi\u1ec7m v\u1ee5|").toString();
         String details = new StringBuffer().append(withTaskLabel).append(GameScreen.saveTexts.getString((questIndex << 2) + 3)).toString();
         // Progress lines are added only on request, one per goal, in the order the goal arrays
         // list them.
         if (showProgress) {
            details = new StringBuffer().append(details).append("||M\u1ee9c \u0111\u1ed9 ho\u00e0n th\u00e0nh").toString();
            for (int goal = 0; goal < QuestManager.questGoalTypes[questIndex].length; goal++) {
               // Goal type 1 is a plain done-or-not goal; a questGoalDone value of 0 means not
               // done, and any other value means complete.
               if (QuestManager.questGoalTypes[questIndex][goal] == 1) {
                  if (QuestManager.questGoalDone[questIndex][goal] == 0) {
                     details = new StringBuffer().append(details).append("|Ch\u01b0a xong").toString();
                  } else {
                     details = new StringBuffer().append(details).append("|\u0110\u00e3 ho\u00e0n th\u00e0nh").toString();
                  }
               } else {
                  switch (QuestManager.questGoalTypes[questIndex][goal]) {
                     // Item goals compare the count currently in inventory with the required
                     // amount, e.g. "#name#: 2/5", so the displayed figure follows inventory
                     // changes.
                     case 2:
                        details = new StringBuffer().append(details).append("|#").append(ItemInfo.itemNames[QuestManager.questGoalTargets[questIndex][goal]]).append("#: ")
                                .append(InventoryStore.getCount(QuestManager.questGoalTargets[questIndex][goal])).append("/").append(QuestManager.questGoalAmounts[questIndex][goal]).toString();
                        break;
                     case 3:
                        // A negative target has no enemy name to index, so a fixed generic label
                        // is used; this check must come before the enemyNames lookup below.
                        if (QuestManager.questGoalTargets[questIndex][goal] < 0) {
                           details = new StringBuffer().append(details).append("|@\u0110\u1ecbch nh\u00e2n@: ")
                                   .append(QuestManager.questGoalProgress[questIndex][goal]).append("/").append(QuestManager.questGoalAmounts[questIndex][goal]).toString();
                           break;
                        }
                        details = new StringBuffer().append(details).append("|@").append(EnemyTypes.enemyNames[QuestManager.questGoalTargets[questIndex][goal]]).append("@: ")
                                .append(QuestManager.questGoalProgress[questIndex][goal]).append("/").append(QuestManager.questGoalAmounts[questIndex][goal]).toString();
                        break;
                     // Any other goal type adds no line, so the number of progress lines can be
                     // smaller than the number of goals.
                     default:
                        break;
                  }
               }
            }
         }
         // The false argument makes Formulas compute the reward from the regular quest tables.
         result = new StringBuffer().append(details).append("||Ban th\u01b0\u1edfng|Ti\u1ec1n t\u00e0i: ")
                 .append(Formulas.getGoldReward(questIndex, false)).append("|Kinh nghi\u1ec7m: ").append(Formulas.getExperienceReward(questIndex, false)).toString();
      } else {
         String withPlace = new StringBuffer().append(header).append("#").append(Screen.placeNames[QuestManager.altQuestPlaces[questIndex]]).append("#").toString();
         String withGiverLabel = new StringBuffer().append(withPlace).append("||Ng\u01b0\u1eddi giao ph\u00f3|$").toString();
         String withGiver = new StringBuffer().append(withGiverLabel).append(GameScreen.mapData.getString((questIndex << 2) + 1)).toString();
         String withDescLabel = new StringBuffer().append(withGiver).append("$||Mi\u00eau t\u1ea3|").toString();
         String withDesc = new StringBuffer().append(withDescLabel).append(GameScreen.mapData.getString((questIndex << 2) + 2)).toString();
         String withTaskLabel = new StringBuffer().append(withDesc).append("||Nhi\u1ec7m v\u1ee5|").toString();
         String details = new StringBuffer().append(withTaskLabel).append(GameScreen.mapData.getString((questIndex << 2) + 3)).toString();
         if (showProgress) {
            details = new StringBuffer().append(details).append("||M\u1ee9c \u0111\u1ed9 ho\u00e0n th\u00e0nh").toString();
            for (int goal = 0; goal < QuestManager.altQuestGoalTypes[questIndex].length; goal++) {
               if (QuestManager.altQuestGoalTypes[questIndex][goal] == 1) {
                  if (QuestManager.altQuestGoalDone[questIndex][goal] == 0) {
                     details = new StringBuffer().append(details).append("|Ch\u01b0a xong").toString();
                  } else {
                     details = new StringBuffer().append(details).append("|\u0110\u00e3 ho\u00e0n th\u00e0nh").toString();
                  }
               } else {
                  switch (QuestManager.altQuestGoalTypes[questIndex][goal]) {
                     case 2:
                        details = new StringBuffer().append(details).append("|#").append(ItemInfo.itemNames[QuestManager.altQuestGoalTargets[questIndex][goal]]).append("#: ")
                                .append(InventoryStore.getCount(QuestManager.altQuestGoalTargets[questIndex][goal])).append("/").append(QuestManager.altQuestGoalAmounts[questIndex][goal]).toString();
                        break;
                     case 3:
                        // As in the regular branch, a negative target skips the enemyNames lookup
                        // and uses the generic label.
                        if (QuestManager.altQuestGoalTargets[questIndex][goal] < 0) {
                           details = new StringBuffer().append(details).append("|@\u0110\u1ecbch nh\u00e2n@: ")
                                   .append(QuestManager.altQuestGoalProgress[questIndex][goal]).append("/").append(QuestManager.altQuestGoalAmounts[questIndex][goal]).toString();
                           break;
                        }
                        details = new StringBuffer().append(details).append("|@").append(EnemyTypes.enemyNames[QuestManager.altQuestGoalTargets[questIndex][goal]]).append("@: ")
                                .append(QuestManager.altQuestGoalProgress[questIndex][goal]).append("/").append(QuestManager.altQuestGoalAmounts[questIndex][goal]).toString();
                        break;
                     default:
                        break;
                  }
               }
            }
         }
         // Only alt quests can show this line, and it is keyed by commissionIds[menuCursor], not by
         // questIndex, so the caller must set commissionIds and menuCursor beforehand.
         if (showEscrowGold) {
            details = new StringBuffer().append(details).append("||V\u00e0ng trung gian:").append(Formulas.getEscrowGold(commissionIds[menuCursor], true))
                    .toString();
         }
         // The true argument selects the alt quest tables for the gold and experience reward.
         result = new StringBuffer().append(details).append("||Ban th\u01b0\u1edfng|Ti\u1ec1n t\u00e0i: ")
                 .append(Formulas.getGoldReward(questIndex, true)).append("|Kinh nghi\u1ec7m: ").append(Formulas.getExperienceReward(questIndex, true)).toString();
      }
      // The finished text is wrapped at a width of 190 and replaces GameScreen.textLines, so any
      // previously displayed text is dropped.
      GameScreen.textLines = wrapText(result, 190);
   }

/*
 * Drives the game's screen state machine and keeps nearly all session state in static fields. A
 * caller queues a screen with setPendingState. A later applyPendingState moves that value into
 * frameTick, runs the exit step for the screen being left, then runs the entry step for the new
 * one, which loads images, sets icons and builds item or action lists. update does the per-frame
 * work of state 1: camera panning, ordering sprites by depth and ticking status timers. reset puts
 * every field back to its starting value between sessions and needs player and companion to exist
 * already.
 */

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

        switch (previousState) {
            case 1: if (messageShown) { messageShown = false; messageText = ""; } break;
            case 17:
                // Releasing the archive and clearing the cell images means a later entry into
                // state 17 loads the archive again, because that branch only builds it when
                // gaugeImages is null.
                if (GameScreen.gaugeImages != null) { GameScreen.gaugeImages.release(); GameScreen.gaugeImages = null; }
                for (int i = 0; i < glowImages.length; i++) { if (glowImages[i] != null) glowImages[i] = null; }
                break;
            case 29:
            case 34:
                if (frameTick != 29 && frameTick != 34) { book = null; GameScreen.setFlag(5, 0); }
                break;
            case 30: storyText = null; titleText = null; GameScreen.unloadTitleImages(); break;
            case 42:
                // The check runs only when leaving state 42 for state 1, and only when QuestManager has
                // no pending entries.
                if (frameTick == 1) {
                    boolean allOk = false;
                    if (QuestManager.pendingCount <= 0) {
                        allOk = true;
                        // Stops at the first of slots 0 to 69 that does not return 1, so allOk
                        // stays true only if all seventy pass.
                        for (int i = 0; i < 70; i++) { if (QuestManager.getState(i, true) != 1) { allOk = false; break; } }
                        // the closing slot is only checked once every earlier slot passed
                        if (allOk) QuestManager.getState(70, true);
                    }
                    // A failed check opens 87 only while busy2 is set and then clears busy2, so
                    // that path fires once; a passing check always opens 68.
                    if (!allOk) {
                        if (busy2) { open(87, true); busy2 = false; }
                    } else open(68, true);
                }
                break;
            case 47: passingNight = false; break;
        }

        switch (frameTick) {
            case 1:
                // The banner and the three cooking images are built only when null, so coming back
                // to state 1 reuses them until reset clears them.
                if (bannerImage == null)
                    bannerImage = ImageTransform.scaleImage(GameScreen.fpImages.getRawImage(50), "Nokia".equals("sonyericsson") ? 80 : 56);
                if (cookImages == null) {
                    cookImages = new Image[3];
                    for (int i = 0; i < cookImages.length; i++)
                        cookImages[i] = ImageTransform.scaleImage(GameScreen.fpImages.getImage(61, (byte)0), 100*(i+1)/3);
                }
                break;
            case 2: setShade(0, 0, 40); setShade(1, 528441, 75); break;
            case 3:
                GameScreen.loadGroup(22); GameScreen.loadGroup(8); GameScreen.loadGroup(5);
                trapPositions = markerPositions;
                cursorPositions = hotspotPositions;
                // Builds a fresh world. The player and the companion always take sprite slots 0
                // and 1, and unitCount becomes 2.
                tileMap = new TileMap(this);
                player = new PlayerUnit(this, 144, 144, (byte)2);
                companion = new CompanionUnit(this, 48, 96);
                sprites = new BattleUnit[30];
                unitCount = 0;
                sprites[unitCount++] = player;
                sprites[unitCount++] = companion;
                // Queues state 1 instead of switching directly, so the move happens on the next
                // applyPendingState call.
                setPendingState(1); break;
            case 10: setShade(0, 0, 40); menuCursor = 0; break;
            case 11: menuCursor = -1; setShade(2, 6476, 68); setShade(1, 526649, 70); setShade(0, 0, 40); break;
            case 12: setShade(1, 526649, 70); setShade(0, 0, 40); menuCursor = -1; scrollTop = -1; break;
            case 13: setShade(1, 526649, 70); setShade(0, 0, 40); menuCursor = -1; break;
            case 14:
                GameScreen.loadTextPages();
                setShade(1, 526649, 70); setShade(0, 0, 40);
                // The cursor is kept when returning from the detail screen 16 and cleared on any
                // other entry.
                if (previousState != 16) menuCursor = -1;
                break;
            case 15:
                // Coming back from state 60 puts the cursor on entry 3; any other source starts it
                // at 0.
                menuCursor = previousState == 60 ? 3 : 0;
                setShade(0, 0, 40); setShade(1, 526649, 70); break;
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
                        // menuCursor = 2 and slotIds[0] = -1, the id is read from slotIds[3].
                        id = QuestManager.slotIds[menuCursor + (QuestManager.slotIds[0] < 0 ? 1:0)];
                        selectable = menuCursor != 0 || QuestManager.slotIds[menuCursor] < 0;
                        showOwned = true; showRecipe = false; break;
                    case 42:
                        id = commissionIds[menuCursor];
                        selectable = true; showOwned = tabIndex == 1; showRecipe = tabIndex == 0; break;
                    default: return;
                }
                showQuestDetails(id, selectable, showOwned, showRecipe); break;
            }
            case 17: {
                GameScreen.playMusic(1);
                glowSlot = -1;
                // Scans from 14 down to 0 and loads the stats of the highest index with its
                // progress bit set.
                for (int i = 14; i >= 0; i--) if (hasProgressBit((byte)i)) { loadStats(i); break; }
                cursorStep = 1; revealTick = 0;
                // A held item from 14 down to 1 overrides the stats loaded above and sets
                // revealingArea; index 0 is not checked here.
                for (int i = 14; i > 0; i--) if (QuestManager.isQuestAtStage((byte)i)) { loadStats(i); revealingArea = true; break; }
                // Any failure while opening the archive is swallowed, which leaves gaugeImages
                // null.
                try { if (GameScreen.gaugeImages == null) { GameScreen.gaugeImages = new BinArchive("wld", 21, 42); GameScreen.gaugeImages.closeStream(); } } catch (Exception e2) {}
                break;
            }
            case 18: setShade(1, 526649, 70); setShade(0, 0, 40); menuCursor = 0; tabIndex = 1; break;
            case 19: setShade(2, 6476, 68); setShade(1, 526649, 70); setShade(0, 0, 40); count = computeCookTime(dishCount); break;
            case 29: PlayerUnit.actionCooldown = 10; break;
            case 30: {
                GameScreen.altImage = GameScreen.titleImages.getRawImage(23);
                startTime = System.currentTimeMillis();
                fadingIn = true;
                setShade(2,0,90); setShade(1,0,70); setShade(0,0,40);
                loadStory(0); GameScreen.playMusic(1); break;
            }
            case 36: setShade(2,0,90); setShade(1,0,70); setShade(0,0,40); endTimer = 0; break;
            case 42:
                // tabIndex is reset on every entry, but it only switches to 1 after a fresh entry
                // that finds an available item, because a return from 16 skips that scan.
                tabIndex = 0;
                if (previousState != 16) {
                    setShade(2,6476,68); setShade(1,526649,70); setShade(0,0,40); menuCursor = 0;
                    GameScreen.loadTextPages();
                    for (int i = 0; i < QuestManager.slotIds.length; i++) {
                        // Every entry after the first is checked with the second argument true;
                        // the first is checked with false.
                        if (QuestManager.isComplete(QuestManager.slotIds[i], i>0)) { tabIndex = 1; break; }
                    }
                }
                updateCommissionList();
                break;
            case 43: setShade(2,6476,68); setShade(1,526649,70); setShade(0,0,40); menuCursor = 0; tabIndex = 0; break;
            case 44: setShade(2,6476,68); setShade(1,526649,70); setShade(0,0,40); menuCursor = -1; break;
            case 45: {
                setShade(2,6476,68); setShade(1,526649,70); setShade(0,0,40);
                // actionIndex defaults to 1 and the list is rebuilt from an empty buffer on each
                // entry.
                actionIndex = 1; initBuffer();
                // For an NPC that shows once all is cleared, code 13 is the only entry and the rest of this
                // case is skipped.
                if (GameScreen.isClearedNpc(targetMonster)) { appendByte((byte)13); break; }
                boolean noItem = true;
                // Code 13 is added when none of slots 0 to 12 holds targetMonster, except for
                // monster 15, which adds 13 at the end instead.
                for (byte s = 0; s <= 12; s++) if (QuestManager.getQuestNpc(s, false) == targetMonster) noItem = false;
                if (noItem && targetMonster != 15) appendByte((byte)13);
                // Each drop is copied in order unless a per-monster rule hides it: some monsters
                // hide one specific drop until their bonus flag is set, and the rest hide drops 6,
                // 15 and 16 until those items are unlocked.
                for (int i = 0; i < Monster.dropItems[targetMonster].length; i++) {
                    switch (targetMonster) {
                        case 2: if (Monster.dropItems[targetMonster][i] == 17 && !harvestUnlocked) continue; break;
                        case 5: if (Monster.dropItems[targetMonster][i] == 4  && !merchantUnlocked) continue; break;
                        case 6: if (Monster.dropItems[targetMonster][i] == 17 && !audioMuted) continue; break;
                        case 16: if (!shopUnlocked) switch (Monster.dropItems[targetMonster][i]) { case 4: case 5: continue; } break;
                        case 19: if (Monster.dropItems[targetMonster][i] == 17 && !herbGatheringUnlocked) continue; break;
                        default:
                            switch (Monster.dropItems[targetMonster][i]) {
                                case 6: if (!cookingUnlocked) continue; break;
                                case 15: if (!autoFire) continue; break;
                                case 16: if (!deliveryUnlocked) continue; break;
                            }
                    }
                    appendByte(Monster.dropItems[targetMonster][i]);
                }
                if (targetMonster != 15) {
                    switch (Monster.getMarker(targetMonster)) {
                        case 1: case 2: case 3:
                            // Monster 0 with flag 2 is the one case among flags 1 to 3 that does
                            // not add code 14.
                            if (targetMonster != 0 || Monster.getMarker(targetMonster) != 2) appendByte((byte)14);
                            break;
                    }
                } else {
                    boolean hasSwap = false;
                    // Code 16 is added at most once, by first checking whether actionCodes already
                    // contains it.
                    if (deliveryUnlocked) for (int i = 0; i < actionCodes.length; i++) if (actionCodes[i] == 16) { hasSwap = true; break; }
                    if (!hasSwap && deliveryUnlocked) appendByte((byte)16);
                    if (QuestManager.getState(4, true) == 2) appendByte((byte)14);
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
                setShade(2,0,90); setShade(1,0,70); setShade(0,0,40);
                fadeStep = 0; fadingIn = true;
                GameScreen.showDialog(160, 100, 0, "Qua một đêm……", 1, false, 11);
                break;
            case 48:
                resultText = "";
                // Only the first owned item from 9 to 16 is used up. For example, owning item 11
                // consumes one, calls setUnlockBit(2) and names items 11 and 3 in the message. If
                // none is owned, an empty message is shown.
                for (byte g = 9; g <= 16; g++) {
                    if (InventoryStore.contains(g)) {
                        InventoryStore.consume(g, 1); setUnlockBit(g - 9);
                        resultText = resultText + "Mất #" + ItemInfo.itemNames[g] + "#,#" + ItemInfo.itemNames[g-8] + "# mở khóa nấu ăn!"; break;
                    }
                }
                GameScreen.showDialog(160, 119, 0, resultText, 1, false, 11);
                break;
            case 51: GameScreen.showDialog(160, 100, 0, "Cần #400# vàng, có ở lại không?", 2, false, 11); break;
            case 60: GameScreen.menuIndex = 0; GameScreen.textScroll = 0; GameScreen.buildMenuText(); break;
        }
    }

    /**
     * Needs player and companion to be non-null, since both have resetState called without a check;
     * the attack reset runs only once a map exists.
     */
    public final void reset() {
        if (tileMap != null) TileMap.resetAttack();
        Skills.clear();
        GameScreen.setFlag(1, 0); GameScreen.setFlag(3, 0); GameScreen.setFlag(4, 0);
        resetProgress(); player.resetState(); companion.resetState();
        // The effect array is reused if present, which keeps its length of 30.
        if (drops == null) drops = new Drop[30];
        else for (int i = 0; i < 30; i++) if (drops[i] != null) drops[i] = null;
        saveBlockedNoticeOpen = false; scrollOffsetPending = false; flashColor = -1; completedRecipe = -1; questCompleted = false;
        saveScreenOrigin = -1; exitPromptOpen = false; targetCaptureArmed = true; targetPanelTimer = 0;
        targetPanelShown = false; targetType = 0; targetHealth = 0; targetMaxHealth = 0; targetLevel = 0; targetPalette = 0;
        expLossPending = false; pageIndex = 0; pageNumber = 0; lineStart = 0; charOffset = 0;
        lineWidths = null; message = null; book = null;
        shopUnlocked = false; cookingUnlocked = false; merchantUnlocked = false; deliveryUnlocked = false; autoFire = false;
        herbGatheringUnlocked = false; audioMuted = false; harvestUnlocked = false; busy2 = false;
        dialogOpen = false; dialogPhase = false; dialogTimer = 0; openingBattle = false;
        quickSlotsEnabled = true; openingKillsDone = true; openingKills = 0; slotBarShown = false;
        returnMeterShown = false; returnArmed = false; returnTicks = 0; returningToTown = false; returnFlashTicks = 0;
        messageShown = false; messageText = null;
        cookTimes = new int[4]; unlockBits = 0;
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = 6;
        cellValues = new byte[6];
        // Dropping the cooking images makes the next entry into state 1 rebuild all three.
        if (cookImages != null) {
            for (int i = 0; i < cookImages.length; i++) cookImages[i] = null;
            cookImages = null;
        }
        targetMonster = -1; lastUsedSlot = -1;
        discardPromptOpen = false; hasLostItems = false; rewardNoticeOpen = false; commissionNoticeOpen = false; askedToBuy = false;
        dishCount = 0; cursorAccelTick = 0; cursorStep = 1; cursorY = 0; cursorX = 0;
        revealingArea = false; revealTick = 0; scrollTop = 0;
        cameraY = 0; cameraX = 0; appliedCameraY = 0; appliedCameraX = 0;
        shaking = false; shakeTick = 0; cameraScrollOffset = 0; digits = 0; remaining = 0;
        textColor = 0; storyScrollStep = 1; storyScrollDelay = 0; storyScroll = 0; lineCount = 0; storyPage = 0;
        storyText = null; titleText = null; endTimer = 0; fadeStep = 0; fadingIn = false;
        fading = false;
        textScrollStep = 0; scrollingText = ""; scrollingBack = false; questListTop = 0; questListSize = 0;
        commissionIds = null; glowFrame = 0; animTick = 0;
        // Entries are cleared but the array keeps its size; it is only allocated here, at three
        // slots, when still null.
        if (glowImages != null) {
            for (int i = 0; i < glowImages.length; i++) glowImages[i] = null;
        } else glowImages = new Image[3];
        glowSlot = 0;
        // Walks toolDurability by its own length and clears levels at the same indexes, so levels must
        // be at least as long.
        for (int i = 0; i < toolDurability.length; i++) { toolDurability[i] = 0; levels[i] = 0; }
        spinnerFrame = 0; spinnerHeight = -1; spinnerWidth = -1; spinnerTick = 0;
        slotPickerOpen = false; showMessage = false; quantityPickerOpen = false; resultDialogOpen = false;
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
                updateCamera();
                // Pans only while a move is locked and steps remain, moving by moveDx and moveDy
                // each frame.
                if (cameraLocked && moveTarget > 0) {
                    cameraX += moveDx; cameraY += moveDy;
                    // Positions are clamped at 0 but have no upper bound here.
                    if (cameraX < 0) cameraX = 0; if (cameraY < 0) cameraY = 0;
                    // Passes the change since the last frame, because appliedCameraX and appliedCameraY hold
                    // the last values applied. For example, cameraX 10 with moveDx 4 becomes 14,
                    // passes 4 and stores 14.
                    tileMap.viewer.setViewX(cameraX - appliedCameraX);
                    tileMap.viewer.setViewY(cameraY - appliedCameraY);
                    appliedCameraX = cameraX; appliedCameraY = cameraY;
                    moveTarget--;
                    // Stops the timer on the frame the count reaches zero, so the pan lasts
                    // exactly the moveTarget frames it started with.
                    if (moveTarget <= 0) scriptVm.endWait();
                }
                // keep sprites ordered by their y position
                if (sprites != null) {
                    // Each pair is compared and swapped through sortSwap, which is left holding
                    // the last swapped unit; units with equal posY are never swapped.
                    for (int i = 0; i < unitCount-1; i++)
                        for (int j = i+1; j < unitCount; j++)
                            if (sprites[i].posY > sprites[j].posY) { sortSwap = sprites[i]; sprites[i] = sprites[j]; sprites[j] = sortSwap; }
                }
                if (sprites != null) for (int i = 0; i < unitCount; i++) sprites[i].tickStatusTimers();
                // Increments first and then takes the remainder, so the value cycles 0, 1, 2, 3
                // and wraps from 3 back to 0.
                Monster.markerBob = ++Monster.markerBob % 4;
                QuestManager.updateNpcMarkers(); GameScreen.resumeAreaMusic();
                break;
            }
        }
    }

    /**
     * Stops growing once the code passes 32, so the highest value it reaches from here is 33.
     */
    private static void tickCounter() { if (GameScreen.trackTicks <= 32) GameScreen.trackTicks++; }

/*
 * Engine keeps most game state in static fields that tick() and the drawing helpers share,
 * including the unit and effect arrays, the frame timers, the popup geometry and the per-slot
 * level and cooldown tables. Each call to tick() branches on frameTick, and case 1 runs the main
 * frame: unit animation, player upkeep, the death check, effects, the idle and confirm countdowns,
 * and a fade that sets up a scene at its peak. Popup helpers depend on call order: positionPopup
 * or positionPopupFixed sets menuX, menuTop and menuHeight, computeListLayout then sets menuY, and
 * drawListItem advances menuY by 14 for each row. actionCodes is built by initBuffer followed by
 * appendByte calls, and levels and cooldowns are parallel arrays indexed by the same slot.
 */

   /**
    * Only clears the flag; dir, pos and speed keep their last values.
    */
   public final void stopMoving() {
      this.cameraLocked = false;
   }

   /**
    * Directions 0 and 1 move along pos and 2 and 3 along dir, by step; with step 4, direction 2
    * gives dir -4 and pos 0. Any other direction keeps the previous dir and pos but still starts
    * the timer.
    */
   public final void startMove(int direction, int speed) {
      this.cameraLocked = true;
      this.moveTarget = speed;
      switch(direction) {
      case 0:
         this.moveDx = 0;
         this.moveDy = -this.moveStep;
         break;
      case 1:
         this.moveDx = 0;
         this.moveDy = this.moveStep;
         break;
      case 2:
         this.moveDx = -this.moveStep;
         this.moveDy = 0;
         break;
      case 3:
         this.moveDx = this.moveStep;
         this.moveDy = 0;
         break;
      default:
         break;
      }

      this.scriptVm.startWait();
   }

   /**
    * Repeats image along length and clips the run to exactly length: with length 100 and width 30,
    * 100 / 30 + 1 = 4 tiles cover 120 pixels, and the clip trims them to 100. Orientations 2 and 3
    * run vertically, with clip width equal to the image height and steps of the image width.
    */
   private static void drawTiled(Image image, int x, int y, int length, byte orientation) {
      int index;
      switch(orientation) {
      case 0:
         GameCanvas.graphics.setClip(x, y, length, image.getHeight());

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.graphics.drawImage(image, x + index * image.getWidth(), y, 20);
         }
         break;
      case 1:
         GameCanvas.graphics.setClip(x, y, length, image.getHeight());

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.drawRotated180(image, x + index * image.getWidth(), y, 20);
         }
         break;
      case 2:
         GameCanvas.graphics.setClip(x, y, image.getHeight(), length);

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.drawImage(image, x, y + index * image.getWidth(), 6);
         }
         break;
      case 3:
         GameCanvas.graphics.setClip(x, y, image.getHeight(), length);

         for(index = 0; index < length / image.getWidth() + 1; ++index) {
            GameCanvas.drawImage(image, x, y + index * image.getWidth(), 5);
         }
         break;
      default:
         break;
      }

      // Resets the clip to the full 240 by 320 area so later drawing is not trimmed.
      GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
   }

   public static void drawCursor(int x, int y) {
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(57), x, y, 36);
   }

   public static void drawHeart(int x, int y) {
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(3), x, y, 40);
   }

   /**
    * A negative rgbColor fills a solid rectangle inset by 2 pixels; any other value is passed on
    * to drawTiledImage. After the fill come the top, left and right edges, then the bottom edge,
    * then the corner pieces and ornaments. The flag parameter is not read.
    */
   public static void drawDialog(int x, int y, int w, int h, int rgbColor, boolean flag) {
      int ix = x + 5;
      if (rgbColor < 0) {
         int fillX = x + 2;
        GameCanvas.graphics.setColor(528441);
        GameCanvas.graphics.fillRect(fillX, y + 2, w - 4, h - 4);
      } else {
         drawTiledImage(rgbColor, x + 2, y + 2, w - 4, h - 4);
      }

      // The top, left and right runs are shortened by 10 pixels so the corner images drawn
      // afterward cover the ends.
      drawTiled(GameScreen.fpImages.getRawImage(63), ix, y, w - 10, (byte)0);
      drawTiled(GameScreen.fpImages.getRawImage(63), x, y + 5, h - 10, (byte)2);
      drawTiled(GameScreen.fpImages.getRawImage(63), x + w - GameScreen.fpImages.getRawImage(63).getHeight(), y + 5, h - 10, (byte)3);
      final Image bottomImage = GameScreen.fpImages.getRawImage(13);
      int bottomY = y + h - GameScreen.fpImages.getRawImage(13).getHeight();
      int bottomWidth = w - 20;
      int imageWidth = bottomImage.getWidth();
      // Bottom tiles advance by imageWidth - 8: with a 28-pixel image and w 172, each step is 20
      // and 152 / 20 + 1 = 8 tiles are drawn.
      int tileStep = imageWidth - 8;
      int tileCount = bottomWidth / tileStep + 1;
      GameCanvas.graphics.setClip(ix, bottomY, bottomWidth, bottomImage.getHeight());

      for(int index = 0; index < tileCount; ++index) {
         GameCanvas.drawClipped(bottomImage, ix + index * tileStep, bottomY, 8, 0, 100, 100);
      }

      GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(14), x, y, 20);
      GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(14), x + w, y, 24);
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(13), x, y + h, 36);
      GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(13), x + w, y + h, 40);
      drawCursor(x + 4, y + h - 3);
      drawHeart(x + w - 4, y + h - 3);
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(16), x + w / 2, y + h - 1, 33);
   }

   /**
    * A highlighted icon alternates between tint 0 and -1 as menuBlinkTick advances, and other
    * icons use 127. The rows are chosen by data: 10 to 15 highlight frameTick - 10, 2 to 8 draw
    * image data + 86 alone, and 16 to 19 draw icon rows keyed by tabIndex.
    */
   public static void drawMenuItems(int data, int pos) {
      // True for two of every six calls: ticks 0 and 1, then 6 and 7, since (tick / 2) % 3 must be
      // 0.
      boolean highlightLit = ++menuBlinkTick / 2 % 3 == 0;
      int x = 120;
      // Image 85 and its mirror are both anchored at x 120, which gives a banner symmetric about
      // that line.
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(85), x, pos, 24);
      GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(85), x, pos, 20);
      int index;
      if(data >= 10 && data <= 15) {
         for(index = 0; index < 6; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.fpImages.getImage(index + 68, (byte)(index == frameTick - 10?(highlightLit?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }
      } else if(data >= 2 && data <= 8) {
         GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(data + 86), 120, pos + 5, 17);
      } else if(data == 16) {
         for(index = 0; index < 2; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(index + 26, (byte)(index == tabIndex?(highlightLit?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }
      } else if(data == 17) {
         for(index = 0; index < 3; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(57, (byte)(tabIndex == index?(highlightLit?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }

         GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(35, (byte)(tabIndex == 0?(highlightLit?0:-1):127)), 58 + GameScreen.iconImages.getRawImage(57).getWidth() + 3, pos + 5, 24);
         GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(36, (byte)(tabIndex == 1?(highlightLit?0:-1):127)), 58 + GameScreen.iconImages.getRawImage(57).getWidth() + 23 + 3, pos + 5, 24);
      } else if(data == 18) {
         for(index = 0; index < 2; ++index) {
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(index + 28, (byte)(index == tabIndex?(highlightLit?0:-1):127)), 58 + index * 23, pos + 5, 20);
         }
      } else if(data == 19) {
         for(index = 0; index < 5; ++index) {
            // Per-index pixel nudges: index 0 shifts right 2, index 1 left 1, index 3 right 1, and
            // index 4 down 1.
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(index + 30, (byte)(index == tabIndex?(highlightLit?0:-1):127)), 58 + index * 23 + (index == 0?2:(index == 1?-1:(index == 3?1:0))), pos + 5 + (index == 4?1:0), 20);
         }
      }

   }

   /**
    * Five rows 21 pixels apart from y 112. Each row background is the top half of image 26 when
    * selected and the bottom half otherwise. The label is slice row of image 74, which is split
    * into five equal heights. Both reads go through lastImage, which must be set by the
    * getRawImage or getImage call just before.
    */
   private void drawSelectMenu() {
      this.paint();
      drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
      drawDialog(34, 96, 172, 154, -1, true);
      drawMenuItems(15, 70);

      for(int row = 0; row < 5; ++row) {
         GameScreen.fpImages.getRawImage(26);
         int width = GameScreen.fpImages.lastImage.getWidth();
         int halfHeight = GameScreen.fpImages.lastImage.getHeight() / 2;
         if(menuCursor == row) {
            GameCanvas.drawClipped(GameScreen.fpImages.lastImage, (240 - width) / 2, 112 + row * 21, 0, 0, width, halfHeight);
         } else {
            GameCanvas.drawClipped(GameScreen.fpImages.lastImage, (240 - width) / 2, 112 + row * 21, 0, halfHeight, width, halfHeight);
         }

         GameScreen.fpImages.getImage(74, (byte)(row == menuCursor ? 0 : -1));
         GameCanvas.drawClipped(GameScreen.fpImages.lastImage, (240 - GameScreen.fpImages.lastImage.getHeight()) / 2, 115 + row * 21, 0, GameScreen.fpImages.lastImage.getHeight() / 5 * row, GameScreen.fpImages.lastImage.getWidth(), GameScreen.fpImages.lastImage.getHeight() / 5);
      }

      if(exitPromptOpen || saveBlockedNoticeOpen) {
         GameScreen.handleDialog();
      }

   }

   /**
    * The first list row sits 6 pixels below menuTop; drawListItem then moves down 14 pixels per
    * item.
    */
   private static void computeListLayout() {
      menuY = menuTop + 5 + 7 - 6;
   }

   /**
    * Call computeListLayout first, because menuY is shared and each call advances it.
    */
   private static void drawListItem(int item) {
      boolean selected = actionIndex == item;
      int x = menuX + 16;
      GameCanvas.drawClipped(GameScreen.fpImages.getImage(58, (byte)(selected?20:-1)), x, menuY, 0, 12 * actionCodes[item], 240, 12);
      menuY += 14;
   }

   /**
    * Integer division pairs levels: at level 5, (5 - 1) / 2 = 2, so values up to 2 pass, and at
    * level 1 only value 0 passes.
    */
   private static boolean hasLevel(int value) {
      return (player.level - 1) / 2 >= value;
   }

   private static void drawSelectArrow() {
      int arrowX = menuX + 30;
      // The arrow's row formula is menuTop + 12 + 14 * actionIndex, the same 14-pixel pitch the
      // items use.
      int arrowY = menuTop + 5 + 7 + 14 * actionIndex;
      GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(27), arrowX, arrowY, 3);
      GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(25), menuX + 2, menuTop + 5 + 7 + 14 * actionIndex, 6);
   }

   /**
    * Height is 14 per item plus 10, so 3 items give 52. The popup opens to the right of the column
    * and flips left if a 60-pixel box would reach x 201. It is centred on the row at 125 + row *
    * 21 and clamped to lie between 116 and 220. For row 4 with 3 items: 125 + 84 - 26 = 183, and
    * 183 + 52 reaches 220, so menuTop becomes 168.
    */
   private static void positionPopup(int row, int column, int itemCount) {
      menuHeight = itemCount * 14 + 10;
      int width = GameScreen.fpImages.getRawImage(32).getWidth();
      menuX = 54 + column * 22 + width / 2;
      if(menuX + 60 >= 201) {
         menuX = 54 + column * 22 - width / 2 - 60 - 5;
      }

      if(menuX + 60 >= 235) {
         menuX = 175;
      }

      menuTop = 125 + row * 21 - menuHeight / 2;
      if(menuTop <= 116) {
         menuTop = 116;
      } else if(menuTop + menuHeight >= 220) {
         menuTop = 220 - menuHeight;
      }

      drawInfoBox(menuX, menuTop, menuHeight, 5820641);
   }

   /**
    * Same sizing as positionPopup, but any x at or past 141 is pinned to 141 and the top limit is
    * 106.
    */
   private static void positionPopupFixed(int x, int y, int itemCount) {
      menuHeight = itemCount * 14 + 10;
      menuX = x;
      if(x + 60 >= 201) {
         menuX = 141;
      }

      if(menuX + 60 >= 235) {
         menuX = 175;
      }

      menuTop = y;
      if(y <= 106) {
         menuTop = 106;
      } else if(menuTop + menuHeight >= 220) {
    	  menuTop = 220 - menuHeight;
      }

      drawInfoBox(menuX, menuTop, menuHeight, 5820641);
   }

   /**
    * Centres the current frame on (x, y) and then advances the cycle, so the frame drawn is the
    * one chosen on the previous call. The frame size is computed only when a stored value is
    * negative.
    */
   private static void drawSpinner(int x, int y) {
      GameScreen.fpImages.getRawImage(33);
      if(spinnerWidth < 0 || spinnerHeight < 0) {
         spinnerWidth = GameScreen.fpImages.lastImage.getWidth() / 3;
         spinnerHeight = GameScreen.fpImages.lastImage.getHeight();
      }

      GameCanvas.drawClipped(GameScreen.fpImages.lastImage, x - spinnerWidth / 2, y - spinnerHeight / 2, spinnerFrame * spinnerWidth, 0, spinnerWidth, spinnerHeight);
      spinnerTick = ++spinnerTick % 6;
      // Frames run 0, 1, 2, 2, 1, 0
      switch(spinnerTick) {
      case 0:
         spinnerFrame = 0;
         break;
      case 1:
         spinnerFrame = 1;
         break;
      case 2:
         spinnerFrame = 2;
         break;
      case 3:
         spinnerFrame = 2;
         break;
      case 4:
         spinnerFrame = 1;
         break;
      case 5:
         spinnerFrame = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Must run before appendByte, which reads actionCodes.length.
    */
   private static void initBuffer() {
      actionCodes = new byte[1];
      actionCodes[0] = 0;
   }

   /**
    * Copies into an array one element longer on each call, so tempCodes and actionCodes end up as
    * the same array.
    */
   private static void appendByte(byte code) {
      tempCodes = new byte[actionCodes.length + 1];

      for(int index = 0; index < actionCodes.length; ++index) {
         tempCodes[index] = actionCodes[index];
      }

      tempCodes[tempCodes.length - 1] = code;
      actionCodes = tempCodes;
   }

   private static boolean hasPurchased() {
      return QuestManager.getState(5, true) == 1;
   }

   /**
    * A null or empty entry both count as no text.
    */
   private static boolean hasText(byte index) {
      return ItemInfo.itemDescs[index] == null?false:ItemInfo.itemDescs[index].length() > 0;
   }

   /**
    * Image 23 is drawn three times, width / 3 apart, each clipped to width / 3; tint 0 when
    * highlighted and 127 otherwise.
    */
   private static void drawHeader(int x, int y, boolean highlighted) {
      GameScreen.fpImages.getImage(23, (byte)(highlighted?0:127));
      for(int part = 0; part < 3; ++part) {
         GameCanvas.drawClipped(GameScreen.fpImages.lastImage, x + GameScreen.fpImages.lastImage.getWidth() / 3 * part, y, 0, 0, GameScreen.fpImages.lastImage.getWidth() / 3, GameScreen.fpImages.lastImage.getHeight());
      }

   }

   /**
    * The durability is restored right away so it matches the new level; levels outside 1 to 4 leave the
    * old durability in place.
    */
   private static void setLevel(byte index, byte level) {
      levels[index] = level;
      restoreToolDurability(index);
   }

   public static byte getLevel(byte index) {
      return levels[index];
   }

   public static int getToolDurability(byte index) {
      return toolDurability[index];
   }

   /**
    * Measures how far the durability has run down from its full value, scaled by 50. At level 2 with
    * a durability of 20, the result is (24 - 20) * 50 = 200; a full tool gives 0 and an empty
    * one 1200.
    */
   private static int repairCost(byte index) {
	   return (fullToolDurability(levels[index]) - toolDurability[index]) * 50;
   }

   /**
    * Gives the same values that restoreToolDurability assigns, so levels and durabilities must stay in step.
    */
   private static int fullToolDurability(byte level) {
      switch(level) {
      case 1:
         return 8;
      case 2:
         return 24;
      case 3:
         return 40;
      case 4:
         return 80;
      default:
    	 return 0;
      }
   }

   /**
    * Stops at 0 and never goes negative.
    */
   public static void wearTool(byte index) {
      if(toolDurability[index] > 0) {
         --toolDurability[index];
      }

   }

   public static void restoreToolDurability(byte index) {
      switch(levels[index]) {
      case 1:
         toolDurability[index] = 8;
         break;
      case 2:
         toolDurability[index] = 24;
         break;
      case 3:
         toolDurability[index] = 40;
         break;
      case 4:
         toolDurability[index] = 80;
         break;
      default:
         break;
      }

   }

   /**
    * Repairs the tool for the fee the repair prompt named: repairCost must be read before the
    * durability is restored.
    */
   public static void repairTool(byte index) {
      player.maxHealth -= repairCost(index);
      restoreToolDurability(index);
   }

   /**
    * Shows 12 text lines, 19 pixels apart from y 45, starting at textScroll and stopping at the
    * end of textLines. The scroll range is length - 11 when there are 12 or more lines, and 0
    * otherwise.
    */
   private void drawLoadingScreen() {
      this.paint();
      drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
      drawDialog(0, 35, 240, 285, -1, true);
      drawMenuItems(6, 8);
      drawScrollBar(GameScreen.textScroll, 227, 45, 245, GameScreen.textLines.length - 12 < 0?0:GameScreen.textLines.length - 12 + 1);

      for(int line = GameScreen.textScroll; line < 12 + GameScreen.textScroll && line < GameScreen.textLines.length; ++line) {
         drawColoredText(GameScreen.textLines[line], 25, 45 + 19 * (line - GameScreen.textScroll), 13358335, (byte)2);
      }

   }

   private static void loadStats(int index) {
      cursorX = cursorPositions[index][0];
      cursorY = cursorPositions[index][1];
   }

/*
 * Draws the game's menu and crafting screens onto GameCanvas.graphics: a slot picker, a four-row
 * unlock list, a recipe detail panel, a scrollable task list and a 5×7 item grid. Most screen
 * painters call paint(), lay down the tiled background, the dialog frame and a menu header, then
 * draw their content. They finish with overlays: the action popup when actionPending is set, and
 * modal dialogs through GameScreen.handleDialog(), drawn last so they sit on top. Selection, tab and
 * scroll state live in shared static fields (menuCursor, tabIndex, questListTop, count) that
 * other code sets. Animation counters advance once per paint call, so the repaint rate sets the
 * animation speed.
 */

    /**
     * Paints the slot picker: background, one image per slot, a pulsing highlight on the hovered
     * slot, animated markers and the pointer. The number of slots comes from GameScreen.getFlag(7), and
     * findHitIndex() gives the hovered slot.
     */
    private static void paintSlots(Graphics g) {
        if (findHitIndex() >= 0 && findHitIndex() < GameScreen.getFlag(7) && glowSlot != findHitIndex()) {
            glowSlot = findHitIndex();
            if (findHitIndex() >= 0) {
                // Fade levels use integer division: i = 0, 1, 2 gives 300/3 = 100, 200/3 = 66 and
                // 100/3 = 33.
                for (int i = 0; i < glowImages.length; i++)
                    glowImages[i] =
                            ImageTransform
                                    .withAlpha(GameScreen.gaugeImages.getImage(findHitIndex(), (byte) 0),
                                            (100 * (3 - i)) / 3);

            }
        }
        // Anchor 3 is HCENTER|VCENTER, so images are centered on the given point.
        g.drawImage(GameScreen.gaugeImages.getRawImage(15), 120, 160, 3);
        for (int slot = 0; slot < GameScreen.getFlag(7); slot++) {
            g.drawImage(GameScreen.gaugeImages.getRawImage(slot), cursorPositions[slot][0], cursorPositions[slot][1], 3);
            // glowFrame is reduced mod 8 in place; the glow sequence is 0, 1, 2, none, none, 2,
            // 1, 0, a ping-pong with a two-frame gap.
            if (findHitIndex() == slot)
                switch (glowFrame %= 8) {
                    case 0:
                        g.drawImage(glowImages[0], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 1:
                        g.drawImage(glowImages[1], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 2:
                        g.drawImage(glowImages[2], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 5:
                        g.drawImage(glowImages[2], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 6:
                        g.drawImage(glowImages[1], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 7:
                        g.drawImage(glowImages[0], cursorPositions[slot][0], cursorPositions[slot][1], 3);
                        break;

                    case 3:
                    case 4:
                    default:
                        break;
                }
        }

        // Each marker shows one quarter of a four-frame strip, frame (animTick/4 + marker) % 4, so
        // neighbouring markers are one frame apart; e.g. animTick 9 and marker 2 give (2 + 2) % 4
        // = 0.
        for (int marker = 0; marker < markerPositions.length; marker++)
            GameCanvas
                    .drawClipped(GameScreen.gaugeImages.getRawImage(20), markerPositions[marker][0], markerPositions[marker][1],
                            (GameScreen.gaugeImages.getRawImage(20).getWidth() / 4) * ((animTick / 4 + marker) % 4), 0,
                            GameScreen.gaugeImages.getRawImage(20).getWidth() / 4, GameScreen.gaugeImages.getRawImage(20).getHeight());

        // findHitIndex() indexes cursorPositions directly here, so it must be a valid slot while
        // revealingArea is set; the overlay frame advances every two revealTick steps.
        if (revealingArea)
            g.drawImage(GameScreen.gaugeImages.getRawImage(16 + revealTick / 2), cursorPositions[findHitIndex()][0],
                    cursorPositions[findHitIndex()][1], 3);
        // Anchor 33 is BOTTOM|HCENTER; the pointer bobs by animTick % 5 pixels only while heldKey
        // equals the compared value.
        g.drawImage(GameScreen.fpImages.getRawImage(29), cursorX, (cursorY - 10) + (GameCanvas.heldKey != 0x0fffffff ? 0 : animTick % 5), 33);
        if (findHitIndex() >= 0 && findHitIndex() < GameScreen.getFlag(7))
            drawHeaderBar(3, findHitIndex());
        drawCursor(0, 320);
        drawHeart(240, 320);
        // Both counters move once per call, so they drive the marker, glow and bob timing.
        animTick++;
        glowFrame++;
    }

    /**
     * Draws the left and right halves of arrow image 2 at the two edges of a box of the given
     * width centered on x. Each half is pushed outward by (pulseTick/2) % 3 pixels, so the arrows
     * shift every two calls; e.g. x = 120, width = 40, pulseTick = 5 puts the left half at 120 -
     * 20 - 2 = 98.
     */
    public static void drawPulse(int x, int y, int width) {
        // Called only to set lastImage, which the following lines read.
        GameScreen.fpImages.getRawImage(2);
        int halfWidth = GameScreen.fpImages.lastImage.getWidth() / 2;
        int height = GameScreen.fpImages.lastImage.getHeight();
        GameCanvas.drawClipped(GameScreen.fpImages.lastImage, (x - width / 2 - pulseTick / 2 % 3), y - height / 2, 0, 0, halfWidth, height);
        GameCanvas
                .drawClipped(GameScreen.fpImages.lastImage, (x + width / 2 - halfWidth) + pulseTick / 2 % 3, y - height / 2, halfWidth, 0, halfWidth, height);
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
        drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(16, 70);
        // The scroll bar position falls back to 0 when nothing is selected; the total is the four
        // rows.
        drawScrollBar(menuCursor >= 0 ? menuCursor : 0, 194, 108, 112, 4);
        for (int row = 0; row < 4; row++) {
            GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(32), 54, 125 + row * 21, 3);
            if (isUnlockBitSet(row + (tabIndex == 0 ? 0 : 4)))
                GameCanvas.graphics.drawImage(
                        GameScreen.iconImages.getRawImage((row + 38) + (tabIndex == 0 ? 0 : 4)), 54, 125 + row * 21, 3);
            else
                GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(40), 54, 125 + row * 21, 3);

            if (isUnlockBitSet(row + (tabIndex == 0 ? 0 : 4)))
                drawFittedText(ItemInfo.itemNames[row + 1 + (tabIndex == 0 ? 0 : 4)], 79, 134 + row * 21, 36, menuCursor == row ? 0xffffff : 0x9399a9, 100, menuCursor == row);
            else
                drawHeader(79, (134 - GameScreen.fpImages.getRawImage(23).getHeight()) + row * 21, menuCursor == row);
        }

        drawSpinner(54, 125 + 21 * menuCursor);
    }

    /**
     * Draws one row of a vertical label strip, centered on x; the row height is taken from image
     * 97. Kind 6 uses strip 8 at row type - 17 and kind 7 uses strip 17 at row type - 29; e.g.
     * type 19 gives row 2, source y = 2 × frameHeight.
     */
    private static void drawTypeIcon(int x, int y, byte type) {
        int frameHeight = GameScreen.fpImages.getRawImage(97).getHeight();

        switch(ItemInfo.typeOf(type)) {
            case 6: { // '\006'
                GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(8), x - GameScreen.fpImages.getRawImage(8).getWidth() / 2,y, 0, frameHeight * (type - 17), 240, frameHeight);
            }
            break;

            case 7: { // '\007'
                GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(17), x - GameScreen.fpImages.getRawImage(17).getWidth() / 2,y, 0, frameHeight * (type - 29), 240, frameHeight);
                break;}
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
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
                GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(type + 3 - 17), x, 201, 3);
            }break;

            case 7: { // '\007'
                GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage((type + 15) - 29), x, 201, 3);
            }

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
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
        GameScreen.fpImages.getRawImage(53);
        int charWidth = GameScreen.fpImages.lastImage.getWidth() / 11;
        int startX = (x - charWidth / 2 - (charWidth % 2 != 1 ? 0 : 1)) - (charWidth + 1) * countDigits(current);
        drawNumber(GameScreen.fpImages.lastImage, current, startX, y, charWidth, 1, false);
        int sepX = startX + (charWidth + 1) * countDigits(current);
        GameCanvas.drawClipped(GameScreen.fpImages.lastImage, sepX, y, charWidth * 10, 0, charWidth, 320);
        drawNumber(GameScreen.fpImages.lastImage, max, sepX + (charWidth + 1), y, charWidth, 1, false);
    }

    /**
     * Paints the detail panel for dishCount. The header shows the icon and name, with the batch
     * count in a box with pulsing arrows. Below is a panel with one column per input or reward,
     * each showing the amount needed for count batches against the amount owned.
     */
    private void paintDetail(Graphics g) {
        paint();
        drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        drawDialog(34, 96, 172, 154, -1, true);
        g.drawImage(GameScreen.iconImages.getRawImage(38 + dishCount), 55, 112, 3);
        drawString( ItemInfo.itemNames[1 + dishCount], 55 + GameScreen.iconImages.getRawImage(38 + dishCount).getWidth() / 2 + 1, 103, 20, 12445945);
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(32), 75, 140, 3);
        drawPulse(75, 140, GameScreen.fpImages.getRawImage(32).getWidth() + GameScreen.fpImages.getRawImage(2).getWidth() + 2);
        drawNumber(GameScreen.fpImages.getRawImage(56), count, 68, 137, 7, 0, true);
        int left = 0;
        int top = 0;
        int gap = 0;
        GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(11), 42, 160, 0, 0, 240, GameScreen.fpImages.getRawImage(11).getHeight() - 10);
        GameCanvas.graphics.setClip(42, 160, 240, 53);
        // The panel's middle is filled with 10-pixel strips cut from image 11; e.g. an image
        // height of 40 gives (63 - 30 - 10)/10 + 1 = 3 strips. The 53-pixel clip set just before
        // keeps them between y 160 and 213, where the bottom edge is drawn.
        int strips = ((63 - (GameScreen.fpImages.getRawImage(11).getHeight() - 10)) - 10) / 10 + 1;
        for (int i = 0; i < strips; i++)
            GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(11), 42,  160 + (GameScreen.fpImages.getRawImage(11).getHeight() - 10) + i * 10, 0, GameScreen.fpImages.getRawImage(11).getHeight() - 20, 240, 10);

        GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(11), 42, 213, 0, GameScreen.fpImages.getRawImage(11).getHeight() - 10, 240, 10);
        g.drawImage(GameScreen.fpImages.getRawImage(97), 52, 162, 20);
        int frameHeight = GameScreen.fpImages.getRawImage(97).getHeight();
        // Values below 4 show three ingredients needing count × divisor each; higher values show
        // the reward row dishCount - 4.
        if (dishCount < 4) {
            for (int i = 0; i < 3; i++) {
                g.drawImage(GameScreen.fpImages.getRawImage(32), 65 + i * 40, 201, 3);
                drawTypeIconAt(65 + i * 40, cookingIngredients[dishCount][i]);
                drawTypeIcon(65 + i * 40, (200 - GameScreen.fpImages.getRawImage(32).getHeight() / 2) - frameHeight, cookingIngredients[dishCount][i]);
                drawStatBar(65 + i * 40, 201 + GameScreen.fpImages.getRawImage(32).getHeight() / 2 + 1, count * cookingDivisors[dishCount][i],
                        InventoryStore.getCount(cookingIngredients[dishCount][i]));
            }

        } else {
            for (int i = 0; i < 4; i++) {
                g.drawImage(GameScreen.fpImages.getRawImage(32), 65 + i * 40, 201, 3);
                if (i < 3) {
                    drawTypeIconAt(65 + i * 40, cookingRewards[dishCount - 4][i]);
                    drawTypeIcon(65 + i * 40, (200 - GameScreen.fpImages.getRawImage(32).getHeight() / 2) - frameHeight, cookingRewards[dishCount - 4][i]);
                    drawStatBar(65 + i * 40, 201 + GameScreen.fpImages.getRawImage(32).getHeight() / 2 + 1, count * cookingFlags[i],
                            InventoryStore.getCount(cookingRewards[dishCount - 4][i]));
                } else {
                    // The fourth column sits at x 185, the fifth slot of the 40-pixel pitch; group
                    // ids 8..11 map to icons 21..24 and label rows 0..3 of strip 52.
                    switch(cookingRewards[dishCount - 4][3]) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(cookingRewards[dishCount - 4][3] + 21 - 8), 185, 201, 3);
                            break;
                    }
                    int iconY = (200 - GameScreen.fpImages.getRawImage(32).getHeight() / 2) - frameHeight;
                        byte rewardKind = cookingRewards[dishCount - 4][3];
                        int labelHeight = GameScreen.fpImages.getRawImage(97).getHeight();
                    switch(rewardKind) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(52), 185 - GameScreen.fpImages.getRawImage(52).getWidth() / 2, iconY, 0, labelHeight * (rewardKind - 8), 240, labelHeight);
                            break;
                    }
                        // The owned amount here is a group total, not a single item count.
                        drawStatBar(185, 201 + GameScreen.fpImages.getRawImage(32).getHeight() / 2 + 1, count * cookingFlags[3],
                            InventoryStore.getGroupTotal(cookingRewards[dishCount - 4][3]));
                }
            }


        }
        // The confirmation dialog is drawn last so it covers the panel.
        if (cookNoticeShown)
            GameScreen.handleDialog();
    }

    /**
     * Highlights the selected row relative to the first visible row baseIndex (22-pixel pitch). It
     * clips to a 20-pixel band twice the image width, draws image 28 and its mirror side by side
     * with anchor 6 (VCENTER|LEFT), then restores the full 240×320 clip.
     */
    private static void drawHighlight(int baseIndex) {
        GameCanvas.graphics.setClip(67, 104 + 22 * (menuCursor - baseIndex), GameScreen.fpImages.getRawImage(28).getWidth() << 1, 20);
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(28), 67, 114 + 22 * (menuCursor - baseIndex), 6);
        // Relies on getRawImage(28) above having set lastImage to the same image.
        GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(28), 67 + GameScreen.fpImages.lastImage.getWidth(), 114 + 22 * (menuCursor - baseIndex), 6);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
    }

    /**
     * Paints the scrollable task list for the current tab. Up to five rows are shown from
     * questListTop, each with a status badge, a frame and a label, plus a footer with the tab title.
     * When actionPending is set, the action popup is drawn next to the selected row.
     */
    private void paintItemList() {
        paint();
        drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(17, 70);
        // The scroll bar total depends on the tab: firstTabSize for tab 0, secondTabSize for tab 1
        // and thirdTabSize otherwise.
        drawScrollBar(menuCursor >= 0 ? menuCursor : 0, 194, 108, 112, tabIndex == 0 ? QuestManager.firstTabSize : tabIndex == 1 ? QuestManager.secondTabSize : QuestManager.thirdTabSize);
        if (questListSize <= 0)
            drawString("T\u1EA1m th\u1EDDi ko c\u00F3 n.v\u1EE5", 120, 160, 17, 0xffffff);
        else {
            drawHighlight(questListTop);
            // at most five rows are visible, starting at the scroll position
            for (int row = questListTop; row < questListTop + 5 && row < questListSize; row++) {
                // Tab 0 always gives badge 3 and tab 2 always badge 1; tab 1 asks QuestManager.isComplete
                // and gives 1 or 2.
                int badge = tabIndex != 0 ? tabIndex != 2 ? QuestManager.isComplete(commissionIds[row], true) ? 1 : 2 : 1 : 3;
                drawMarker((byte) badge, 42, 114 + 22 * (row - questListTop), false, tabIndex == 1 && badge == 1);
                GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(80), 55, 114 + 22 * (row - questListTop), 3);
                // The label text comes from GameScreen.mapData.getString(4 × id); the selected row
                // shifts right 10 pixels and scrolls when too wide.
                drawFittedText(GameScreen.mapData.getString(4 * commissionIds[row]), 67 + (menuCursor == row ? 10 : 0), 105 + 22 * (row - questListTop), 20, menuCursor == row ? 0xffffff : 0x4de6eb, 100, menuCursor == row);
            }
        }

        drawTiledImage(2, 34, 260, 172, 20);
        drawString(tabTitles[tabIndex], 120, 261, 17, 0xf8e703);
        if (actionPending) {
            // The popup steps run in this order: position it at the selected row's on-screen y,
            // update its state, lay it out, then draw each entry.
            positionPopupFixed(307, 114 + 22 * (menuCursor - questListTop) - 9, actionCodes.length);
            drawSelectArrow();
            computeListLayout();
            for (int i = 0; i < actionCodes.length; i++)
                drawListItem(i);

        }
        // Dialogs come last so they cover the list and popup.
        if (commissionNoticeOpen || askedToBuy || rewardNoticeOpen || hasLostItems)
            GameScreen.handleDialog();
    }

    /**
     * Paints a 5×7 grid of cells, 22 pixels apart across and 21 down from (54,125); cell index =
     * row × 7 + col. Tab 0 shows the eight unlockable items in cells 0..3 and 7..10, and tab 1
     * shows inventory slots with stack counts. Tags, a spinner, the name footer, the popup and the
     * quantity dialog are layered on top in that order.
     */
    private void paintGrid(Graphics g) {
        paint();
        drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(18, 70);
        drawMoney(player.maxHealth, 79);
        if (menuCursor >= 0)
            switch (tabIndex) {
                case 0:
                    // Cells 0..3 map to unlock bits 0..3 and cells 7..10 to bits 4..7; e.g. cell 9
                    // gives bit 9 - 7 + 4 = 6 and name index 7.
                    if ((menuCursor < 4 || menuCursor < 11 && menuCursor >= 7)
                            && isUnlockBitSet(menuCursor < 4 ? menuCursor : (menuCursor - 7) + 4)) {
                        int cost = ItemInfo.itemPrices[1 + (menuCursor < 4 ? menuCursor : (menuCursor - 7) + 4)] * (quantityPickerOpen ? count : 1);
                        // The tag moves left 7 pixels for each digit beyond two; e.g. a cost of
                        // 1500 has four digits, so it is drawn at 196 - 14 = 182.
                        drawMoney(cost, 196 - (countDigits(cost) - 2 < 0 ? 0 : countDigits(cost) - 2) * 7);
                    }
                    break;

                case 1:
                    if (menuCursor < InventoryStore.slotCount && ItemInfo.sellPrices[InventoryStore.slotTypes[menuCursor]] > 0) {
                        int value = ItemInfo.sellPrices[InventoryStore.slotTypes[menuCursor]] * (quantityPickerOpen ? count : 1);
                        drawMoney(value, 196 - (countDigits(value) - 2 < 0 ? 0 : countDigits(value) - 2) * 7);
                    }
                    break;

            }
        for (int row = 0; row < 5; row++)
            for (int col = 0; col < 7; col++) {
                g.drawImage(GameScreen.fpImages.getRawImage(32), 54 + col * 22, 125 + row * 21, 3);
                switch (tabIndex) {
                    case 0:
                        // Only the first four cells of rows 0 and 1 can show an item; the fixed y
                        // values 125 and 146 are those two rows.
                        if ((row * 7 + col < 4 || row == 1 && col < 4)
                                && isUnlockBitSet(row * 7 + col < 4 ? row * 7 + col : col + 4))
                            if (row * 7 + col < 4)
                                g.drawImage(
                                        GameScreen.iconImages.getRawImage(38 + (row * 7 + col < 4 ? row * 7 + col : col + 4)),
                                        54 + col * 22, 125, 3);
                            else
                                g.drawImage(
                                        GameScreen.iconImages.getRawImage(38 + (row * 7 + col < 4 ? row * 7 + col : col + 4)),
                                        54 + col * 22, 146, 3);
                        break;

                    case 1:
                        if (row * 7 + col < InventoryStore.slotCount)
                            g.drawImage(GameScreen.iconImages.getRawImage(iconFor(InventoryStore.slotTypes[row * 7 + col])), 54 + col * 22, 125 + row * 21, 3);
                        break;

                }
            }

        if (menuCursor >= 0) {
            drawSpinner(54 + 22 * (menuCursor % 7), 125 + 21 * (menuCursor / 7));
            switch (tabIndex) {
                case 0:
                    if ((menuCursor < 4 || menuCursor < 11 && menuCursor >= 7)
                            && isUnlockBitSet(menuCursor < 4 ? menuCursor : (menuCursor - 7) + 4)) {
                        drawTiledImage(2, 34, 260, 172, 20);
                        drawString(ItemInfo.itemNames[1 + (menuCursor < 4 ? menuCursor : (menuCursor - 7) + 4)], 120, 261, 17, 0xf8e703);
                    }
                    break;

                case 1:
                    if (InventoryStore.slotTypes[menuCursor] >= 0) {
                        drawTiledImage(2, 34, 260, 172, 20);
                        drawString(ItemInfo.itemNames[InventoryStore.slotTypes[menuCursor]], 120, 263, 17, 0xf8e703);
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
                    case 1:
                        if (col + row * 7 < InventoryStore.slotCount && ItemInfo.stackable[InventoryStore.slotTypes[col + row * 7]])
                            drawNumber(GameScreen.fpImages.getRawImage(54), InventoryStore.slotCounts[col + row * 7],
                                    (54 + GameScreen.fpImages.getRawImage(32).getWidth() / 2
                                            - countDigits(InventoryStore.slotCounts[col + row * 7]) * (GameScreen.fpImages.getRawImage(54).getWidth() / 10)) + col * 22,
                                    125 + GameScreen.fpImages.getRawImage(32).getHeight() / 2 - GameScreen.fpImages.getRawImage(54).getHeight() + row * 21,
                                    GameScreen.fpImages.getRawImage(54).getWidth() / 10, 0, false);
                        break;
                }
        }

        if (actionPending) {
            // Unlike the list, the grid popup is positioned by the selected cell's row and column.
            positionPopup(menuCursor / 7, menuCursor % 7, actionCodes.length);
            drawSelectArrow();
            computeListLayout();
            for (int i = 0; i < actionCodes.length; i++)
                drawListItem(i);

        }
        if (showMessage || resultDialogOpen)
            GameScreen.handleDialog();
        // The quantity contents are drawn only when GameScreen.handleDialog() returns true. The icon and
        // name are centered as a pair, with the icon placed 10 pixels left of where the name alone
        // would be centered.
        if (quantityPickerOpen && GameScreen.handleDialog()) {

            String name =ItemInfo.itemNames[tabIndex == 0 ? 1 + menuCursor : InventoryStore.slotTypes[menuCursor]];
            int iconX = (240 - GameCanvas.font.stringWidth(name)) / 2 - 10;
            int iconY = GameScreen.dialogY - GameScreen.dialogHalfHeight + 20;
            GameCanvas.graphics.drawImage(
                    GameScreen.iconImages.getRawImage(tabIndex != 0 ? iconFor(InventoryStore.slotTypes[menuCursor]) : iconFor((byte) (1 + menuCursor))), iconX, iconY, 6);
            drawString(ItemInfo.itemNames[tabIndex == 0 ? 1 + (menuCursor < 4 ? menuCursor : (menuCursor - 7) + 4) : InventoryStore.slotTypes[menuCursor]],
                    iconX + GameScreen.iconImages.getRawImage(tabIndex != 0 ? iconFor(InventoryStore.slotTypes[menuCursor]) : iconFor((byte) (1 + menuCursor))).getWidth() + 1,
                    iconY - 9, 20, 12445945);
            // The count box and its pulsing arrows sit 10 pixels above the dialog center; the
            // cursor and heart mark the dialog's bottom corners.
            int countY = GameScreen.dialogY - 10;
            GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(32), 120, countY, 3);
            drawPulse(120, countY, GameScreen.fpImages.getRawImage(32).getWidth() + GameScreen.fpImages.getRawImage(2).getWidth() + 2);
            drawNumber(GameScreen.fpImages.getRawImage(56), count, 113, countY - 3, 7, 0, true);
            drawCursor(GameScreen.dialogX + 4, (GameScreen.dialogY + GameScreen.dialogHalfHeight) - 3);
            drawHeart(240 - GameScreen.dialogX - 4, (GameScreen.dialogY + GameScreen.dialogHalfHeight) - 3);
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
            if (!text.equals(scrollingText) && animate) {
                scrollingText = text;
                textScrollStep = 0;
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
            drawString(text, (x - (animate ? textScrollStep << 1 : 0)) + textOffset, y, align, color);
            GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
            // The text moves 2 pixels per call until the overflow is passed, then back until
            // textScrollStep drops below 0. E.g. a width of 130 in 100 pixels turns at textScrollStep 16 (32
            // > 30).
            if (animate)
                if (scrollingBack) {
                    if (--textScrollStep < 0)
                        scrollingBack = !scrollingBack;
                } else
                    if (++textScrollStep << 1 > lastTextWidth - maxWidth)
                        scrollingBack = !scrollingBack;
            return;
        } else {
            drawString(text, x, y, align, color);
            return;
        }
    }

    /**
     * Draws a locked row at the 21-pixel row pitch: the placeholder image and a header,
     * highlighted when the row is selected.
     */
    private static void drawRow(int row) {
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(40), 54, 135 + row * 21, 3);
        drawHeader(74, (144 - GameScreen.fpImages.getRawImage(23).getHeight()) + row * 21, menuCursor == row);

        }

/*
 * Draws an upgrade screen of four rows for the current tab, plus a popup list of actions. Tabs 0
 * and 1 read item entries at index 9 + tab*4 + row, and tabs 2 to 4 show tiers gated by levels[tab
 * - 2]. The static fields tabIndex, menuCursor, levels, prices and actionCodes are shared by
 * all three paint paths. Each path starts with paint() before drawing on top of it.
 */

    private void paintUpgrade(Graphics graphics) {
        int price = 0;
        int extraDigits = 0;
        int tagRight;

        paint();
        drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(19, 70);
        drawScrollBar(menuCursor, 194, 118, 102, 4);
        drawMoney(player.maxHealth, 79);

        // price stays 0 for a locked row, which suppresses the price tag below. For example,
        // tab 1 with row 2 checks unlock bit 6 and reads item 15.
        switch (tabIndex) {
            case 0:
            case 1:
                if (isUnlockBitSet(menuCursor + (tabIndex << 2)) || isCookingUnlocked((byte) (9 + (tabIndex << 2) + menuCursor))) {
                    price = ItemInfo.itemPrices[9 + (tabIndex << 2) + menuCursor];
                }
                break;
            case 2:
            case 3:
            case 4:
                if (isStationUnlocked((byte) (menuCursor + 1)) || levels[tabIndex - 2] >= menuCursor + 1) {
                    price = prices[menuCursor];
                }
                break;
            default:
                break;
        }

        // For example, 1234 has four digits, so extraDigits is 2 and the tag is drawn at x 182.
        if (price > 0) {
            // shift the tag left by 7 pixels for each digit beyond two
            tagRight = 196;
            extraDigits = countDigits(price) - 2;
            if (extraDigits < 0) {
                extraDigits = 0;
            }
            drawMoney(price, tagRight - extraDigits * 7);
        }

        // Row backgrounds go first at 21-pixel spacing from y 135, so icons and text drawn later
        // sit on top of them.
        for (int row = 0; row < 4; row++) {
            graphics.drawImage(GameScreen.fpImages.getRawImage(32), 54, 135 + row * 21, 3);
        }

        String text;
        boolean selected;
        for (int row = 0; row < 4; row++) {
            switch (tabIndex) {
                case 0:
                case 1:
                    if (!isUnlockBitSet(row + (tabIndex << 2)) && !isCookingUnlocked((byte) (9 + (tabIndex << 2) + row))) {
                        drawRow(row);
                    } else {
                        graphics.drawImage(GameScreen.iconImages.getRawImage(iconFor((byte) (9 + (tabIndex << 2) + row))), 54, 135 + row * 21, 3);
                        text = ItemInfo.itemNames[9 + (tabIndex << 2) + row] + (isUnlockBitSet(row + (tabIndex << 2)) ? "(B\u00E1n ra)" : "");
                        selected = menuCursor == row;
                        drawFittedText(text, 74, 144 + row * 21, 36, selected ? 0xFFFFFF : 0x9399A9, 105, menuCursor == row);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // A row is drawn as locked only when both the station check and the level
                    // check fail.
                    if (!isStationUnlocked((byte) (row + 1)) && levels[tabIndex - 2] < row + 1) {
                        drawRow(row);
                    } else {
                        int iconIndex = -1;
                        // Row 0 passes -1. Other rows step by 3 per tab, so tab 3 with row 2 gives
                        // 21 + 3 + 1 = 25.
                        if (row > 0) {
                            iconIndex = 21 + 3 * (tabIndex - 2) + row - 1;
                        }
                        graphics.drawImage(GameScreen.iconImages.getImage(tabIndex - 2, (byte) iconIndex), 54, 135 + row * 21, 3);
                        // One character is taken per row, and the suffix appears only once the
                        // level covers this row. Row 0 gets a different suffix from the upgrade
                        // rows.
                        text = "S\u1EAFt \u0111\u1ED3ng v\u00E0ng b\u1EA1c".substring(row, row + 1) + itemNames[tabIndex - 2] + (levels[tabIndex - 2] >= row + 1 ? (row == 0 ? "(\u0110\u00E3 c\u00F3)" : "(\u0110\u00E3 th\u0103ng c\u1EA5p)") : "");
                        selected = menuCursor == row;
                        drawFittedText(text, 74, 144 + row * 21, 36, selected ? 0xFFFFFF : 0x9399A9, 105, menuCursor == row);
                    }
                    break;
                default:
                    break;
            }
        }

        drawSpinner(54, 135 + 21 * menuCursor);
        // The popup is anchored at the selected row; positioning, layout and list computation must
        // run before any item is drawn.
        if (actionPending) {
            positionPopup((byte) menuCursor, 0, actionCodes.length);
            drawSelectArrow();
            computeListLayout();
            for (int row = 0; row < actionCodes.length; row++) {
                drawListItem(row);
            }
        }

        // GameScreen.handleDialog runs only while a message, result dialog or cost prompt is open.
        if (showMessage || resultDialogOpen || costPromptOpen) {
            GameScreen.handleDialog();
        }
    }

    /**
     * Runs the same popup sequence as paintUpgrade, but at the fixed point 90, 160.
     */
    private void layoutItems() {
        paint();
        positionPopupFixed(90, 160, actionCodes.length);
        drawSelectArrow();
        computeListLayout();
        for (int itemIndex = 0; itemIndex < actionCodes.length; itemIndex++) {
            drawListItem(itemIndex);
        }
    }

    private void closeScreen() {
        paint();
        GameScreen.handleDialog();
    }

/*
 * Draws every game screen from one paint method that switches on the static frameTick value. Each
 * case builds a screen from a background, a dialog frame, menu tabs and its own content, taken
 * from image banks held on GameScreen. Most state is static and shared with the rest of the program:
 * selection indices, popup and message flags, and timers that paint itself advances. Because of
 * those timers, the blink cycle, the credits scroll and the fade steps each move one step per
 * painted frame. Several screens hand control to GameScreen's message box. The credits screen leaves
 * through endStory and setPendingState once its fade completes.
 */

    /**
     * Each case draws one whole screen for the current frameTick, and unknown values draw nothing.
     * Some cases draw through g, others through GameCanvas.screen or GameCanvas helpers.
     */
    private void paint(Graphics g) {
        switch (frameTick) {
            case 1:
                paint();
                break;
            case 2:
                // The pre-incremented value is reduced mod 4, so the phase runs 0, 1, 2, 3, 0
                // across frames, giving a highlight that is on for two frames and off for two.
                blinkPhase = ++blinkPhase % 4;
                paint();
                drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                drawDialog(34, 96, 172, 154, 1, true);
                drawMenuItems(8, 70);
                // The node board is drawn only while the screen is active and the board is not
                // paused, in battle or hiding links. The break at the end of this block skips the
                // fallback image below, so that image appears only when the board is hidden.
                if (Screen.isActive() && !GameScreen.skipIntro && !openingBattle && !titleLoaded) {
                    g.setColor(558847);
                    // links between consecutive nodes, then links to the last node
                    for (int i = 0; i < GameScreen.cellCount - 1; i++) {
                        // A cell value v sits on a 4-column grid with a 26-pixel pitch starting at
                        // (76, 116). Value 6 is column 2, row 1, so x = 128 and y = 142; the +5
                        // moves the line end off the cell corner.
                        if (GameScreen.canMoveBetween(i, i + 1))
                            g.drawLine(76 + GameScreen.slotOrder[i] % 4 * 26 + 5, 116 + GameScreen.slotOrder[i] / 4 * 26 + 5, 76 + GameScreen.slotOrder[i + 1] % 4 * 26 + 5, 116 + GameScreen.slotOrder[i + 1] / 4 * 26 + 5);
                    }
                    // Every earlier entry is tested against the last entry of cellValues, and a
                    // line is drawn only when the two cells are adjacent on the grid and linked.
                    for (int j = 0; j < GameScreen.slotOrder.length - 1; j++) {
                        if (GameScreen.areAdjacent(GameScreen.slotOrder[j], GameScreen.slotOrder[GameScreen.slotOrder.length - 1]) && GameScreen.canMoveBetween(j, GameScreen.slotOrder.length - 1))
                            g.drawLine(76 + GameScreen.slotOrder[j] % 4 * 26 + 5, 116 + GameScreen.slotOrder[j] / 4 * 26 + 5, 76 + GameScreen.slotOrder[GameScreen.slotOrder.length - 1] % 4 * 26 + 5, 116 + GameScreen.slotOrder[GameScreen.slotOrder.length - 1] / 4 * 26 + 5);
                    }
                    // The loop runs up to cellCount inclusive. The entry at cellCount - 1 is
                    // always drawn as image 43 centred (anchor 3) at the +5 offset, while the
                    // other nodes are drawn from the cell's top-left corner (anchor 20).
                    for (int k = 0; k < GameScreen.cellCount + 1; k++) {
                        if (k == GameScreen.cellCount + 1 - 2) {
                            g.drawImage(GameScreen.fpImages.getImage(43, (byte) ((GameScreen.cursorIndex == k && blinkPhase < 2) ? 0 : -1)), 76 + GameScreen.slotOrder[k] % 4 * 26 + 5, 116 + GameScreen.slotOrder[k] / 4 * 26 + 5, 3);
                            continue;
                        }
                        // Only types 1 and 2 are drawn. A selected node uses image 47 instead of
                        // 46 and blinks through palette 0; other types draw nothing.
                        switch (GameScreen.slotStatus[k]) {
                            case 1:
                            case 2:
                                g.drawImage(GameScreen.fpImages.getImage(46 + ((GameScreen.cursorIndex == k) ? 1 : 0), (byte) ((GameScreen.cursorIndex == k && blinkPhase < 2) ? 0 : -1)), 76 + GameScreen.slotOrder[k] % 4 * 26, 116 + GameScreen.slotOrder[k] / 4 * 26, 20);
                                break;
                        }
                    }
                    break;
                }
                // Fallback when the board is hidden: image 47 blinking at the screen centre.
                g.drawImage(GameScreen.fpImages.getImage(47, (byte) ((blinkPhase < 2) ? 0 : -1)), 120, 160, 3);
                break;
            case 10: {
                paint();
                drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(10, 70);
                GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(19), 70, 122, 3);
                GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(18), 70, 122, 3);
                GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(41), 70 - GameScreen.fpImages.getRawImage(19).getWidth() / 2, 122 + GameScreen.fpImages.getRawImage(19).getHeight() / 2 + 4, 20);
                GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(41), 70 + GameScreen.fpImages.getRawImage(19).getWidth() / 2, 122 + GameScreen.fpImages.getRawImage(19).getHeight() / 2 + 4, 24);
                // Centres the level readout on x = 70 using a 12-pixel label plus 7 pixels per
                // digit, so level 12 gives a width of 26 and i = 57.
                int i = 70 - (12 + countDigits(player.level) * 7) / 2;
                int j = 122 + GameScreen.fpImages.getRawImage(19).getHeight() / 2 + 2;
                GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(42), i, j, 70, 0, 240, 320);
                drawNumber(GameScreen.fpImages.getRawImage(42), player.level, i + 12, j, 7, 0, false);
                // This call is made only to set lastImage, which the next lines read; without it
                // they would clip whichever image was fetched last.
                GameScreen.fpImages.getRawImage(22);
                int bandHeight = GameScreen.fpImages.lastImage.getHeight() / 3;
                // Cuts image 22 into three equal horizontal bands and stacks them 14 pixels apart.
                for (int m = 0; m < 3; m++)
                    GameCanvas.drawClipped(GameScreen.fpImages.lastImage, 105, 107 + m * 14, 0, bandHeight * m, 240, bandHeight);
                drawUnitRow(140, 102, true, true);
                drawUnitRowAlt(140, 116, true, true);
                int experience = player.experience;
                byte level = player.level;
                // The experience target is the level squared times 20, so level 3 shows 180.
                int nextLevel = level * level * 20;
                drawNumber(GameScreen.fpImages.getRawImage(56), experience, 135, 135, 7, -1, false);
                int x = 135 + countDigits(experience) * 6;
                // Between the two numbers, the 7x7 cell at x = 70 of the tinted digit strip is
                // drawn as a separator.
                GameCanvas.drawClipped(GameScreen.fpImages.getImage(56, (byte) 68), x, 135, 70, 0, 7, 7);
                x += 7;
                drawNumber(GameScreen.fpImages.getImage(56, (byte) 68), nextLevel, x, 135, 7, -1, false);
                GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(60), 120, 152, 17);
                // a stat that differs from its base value is tinted and marked
                if (Formulas.getAttack(player) == Formulas.getBaseDamage(player)) {
                    drawNumber(GameScreen.fpImages.getRawImage(42), Formulas.getAttack(player), 83, 172, 7, 0, false);
                } else {
                    // A modified value uses palette 19 and gets marker image 25 placed just right
                    // of its digits.
                    drawNumber(GameScreen.fpImages.getImage(42, (byte) 19), Formulas.getAttack(player), 83, 172, 7, 0, false);
                    GameCanvas.drawImage(GameScreen.fpImages.getRawImage(25), 83 + countDigits(Formulas.getBaseDamage(player)) * 7 + 1, 169, 5);
                }
                if (Formulas.getDefense(player) == Formulas.getAccuracy(player)) {
                    drawNumber(GameScreen.fpImages.getRawImage(42), Formulas.getDefense(player), 83, 191, 7, 0, false);
                } else {
                    drawNumber(GameScreen.fpImages.getImage(42, (byte) 19), Formulas.getDefense(player), 83, 191, 7, 0, false);
                    GameCanvas.drawImage(GameScreen.fpImages.getRawImage(25), 83 + countDigits(Formulas.getAccuracy(player)) * 7 + 1, 188, 5);
                }
                if (Formulas.getSpeed(player) == Formulas.getEvasion(player)) {
                    drawNumber(GameScreen.fpImages.getRawImage(42), Formulas.getSpeed(player), 163, 172, 7, 0, false);
                } else {
                    drawNumber(GameScreen.fpImages.getImage(42, (byte) 19), Formulas.getSpeed(player), 163, 172, 7, 0, false);
                    GameCanvas.drawImage(GameScreen.fpImages.getRawImage(25), 163 + countDigits(Formulas.getSpeed(player)) * 7 + 9, 169, 5);
                }
                if (Formulas.getMagicPower(player) == Formulas.getRange(player)) {
                    drawNumber(GameScreen.fpImages.getRawImage(42), Formulas.getMagicPower(player), 163, 191, 7, 0, false);
                } else {
                    drawNumber(GameScreen.fpImages.getImage(42, (byte) 19), Formulas.getMagicPower(player), 163, 191, 7, 0, false);
                    GameCanvas.drawImage(GameScreen.fpImages.getRawImage(25), 163 + countDigits(Formulas.getMagicPower(player)) * 7 + 9, 188, 5);
                }
                // Luck has no base value to compare against, so it is always drawn untinted.
                drawNumber(GameScreen.fpImages.getRawImage(42), Formulas.getArmor(player), 163, 210, 7, 0, false);
                break;
            }
            // Inventory grid of 5 rows by 7 slots, where slot index = row * 7 + column, drawn at a
            // 22 by 21 pixel pitch. Slots at or beyond InventoryStore.slotCount get only the empty
            // frame.
            case 11:
                paint();
                drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(10, 70);
                drawMoney(player.maxHealth, 196);
                for (int i = 0; i < 5; i++) {
                    for (int k = 0; k < 7; k++) {
                        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(32), 54 + k * 22, 125 + i * 21, 3);
                        if (i * 7 + k < InventoryStore.slotCount)
                            GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(iconFor(InventoryStore.slotTypes[i * 7 + k])), 54 + k * 22, 125 + i * 21, 3);
                    }
                }
                // Selected slot 9 is row 1, column 2, so the spinner goes to (98, 146). The name
                // bar appears only when that slot holds an item type of 0 or more.
                if (menuCursor >= 0) {
                    drawSpinner(54 + 22 * (menuCursor % 7), 125 + 21 * (menuCursor / 7));
                    if (InventoryStore.slotTypes[menuCursor] >= 0) {
                        drawTiledImage(2, 34, 260, 172, 20);
                        drawString(ItemInfo.itemNames[InventoryStore.slotTypes[menuCursor]], 120, 261, 17, 16312067);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    for (int k = 0; k < 7; k++) {
                        // Counts of stackable items are right-aligned to the slot frame's
                        // lower-right corner. The glyph width is a tenth of strip 54's width, and
                        // each digit moves the start one glyph to the left.
                        if (i * 7 + k < InventoryStore.slotCount && ItemInfo.stackable[InventoryStore.slotTypes[i * 7 + k]])
                            drawNumber(GameScreen.fpImages.getRawImage(54), InventoryStore.slotCounts[i * 7 + k], 54 + GameScreen.fpImages.getRawImage(32).getWidth() / 2 - countDigits(InventoryStore.slotCounts[i * 7 + k]) * (GameScreen.fpImages.getRawImage(54).getWidth() / 10) + k * 22, 125 + GameScreen.fpImages.getRawImage(32).getHeight() / 2 - GameScreen.fpImages.getRawImage(54).getHeight() + i * 21, GameScreen.fpImages.getRawImage(54).getWidth() / 10, 0, false);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    for (int k = 0; k < 7; k++) {
                        if (i * 7 + k < InventoryStore.slotCount) {
                            if (ItemInfo.stackable[InventoryStore.slotTypes[i * 7 + k]])
                                drawNumber(GameScreen.fpImages.getRawImage(54), InventoryStore.slotCounts[i * 7 + k], 54 + GameScreen.fpImages.getRawImage(32).getWidth() / 2 - countDigits(InventoryStore.slotCounts[i * 7 + k]) * (GameScreen.fpImages.getRawImage(54).getWidth() / 10) + k * 22, 125 + GameScreen.fpImages.getRawImage(32).getHeight() / 2 - GameScreen.fpImages.getRawImage(54).getHeight() + i * 21, GameScreen.fpImages.getRawImage(54).getWidth() / 10, 0, false);
                            // high nibble is the list kind, low nibble the entry it marks
                            for (int m = 0; m < cellValues.length; m++) {
                                // For example, cellValues[m] = 0x13 marks inventory type 3, and
                                // the marker is the m-th 7-pixel cell of image 0, drawn at the
                                // slot's top-left corner.
                                if (cellValues[m] >> 4 == 1 && (cellValues[m] & 0xF) == InventoryStore.slotTypes[i * 7 + k])
                                    GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(0), 54 - GameScreen.fpImages.getRawImage(32).getWidth() / 2 + k * 22, 125 - GameScreen.fpImages.getRawImage(32).getHeight() / 2 + i * 21, m * 7, 0, 7, 7);
                            }
                        }
                    }
                }
                // The popup steps run in this order every frame: place it beside the selected
                // slot, prepare it, lay out its rows, then draw one row per action code.
                if (actionPending) {
                    positionPopup(menuCursor / 7, menuCursor % 7, actionCodes.length);
                    drawSelectArrow();
                    computeListLayout();
                    for (int i = 0; i < actionCodes.length; i++)
                        drawListItem(i);
                }
                if (showMessage)
                    GameScreen.handleDialog();
                // handleDialog is called only when slotPickerOpen is set. A true result triggers
                // drawSlots(false) and then drawCursorArrows, which draws the picker's arrows.
                if (slotPickerOpen && GameScreen.handleDialog()) {
                    drawSlots(false);
                    GameScreen.drawCursorArrows();
                }
                if (discardPromptOpen)
                    GameScreen.handleDialog();
                break;
            // Scrollable list showing five rows from the clamped scrollTop; the scroll bar gets
            // 0 while nothing is selected.
            case 12: {
                paint();
                drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(12, 70);
                drawScrollBar((menuCursor < 0) ? 0 : menuCursor, 194, 108, 112, 11);
                for (int i = 0; i < 5; i++)
                    GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(32), 54, 125 + i * 21, 3);
                int firstRow = (this.scrollTop < 0) ? 0 : this.scrollTop;
                for (int i = firstRow; i < firstRow + 5; i++) {
                    // Entries for which hasLevel is true show icon i + 46 and their name from
                    // Skills.skillNames, in colour 16777215 when selected and 9673129 otherwise.
                    // Other entries show locked icon 40 and a header raised by image 23's height.
                    if (hasLevel(i)) {
                        GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(i + 46), 54, 125 + 21 * (i - firstRow), 3);
                    } else {
                        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(40), 54, 125 + 21 * (i - firstRow), 3);
                    }
                    if (hasLevel(i)) {
                        drawFittedText(Skills.skillNames[i], 79, 134 + 21 * (i - firstRow), 36, (menuCursor == i) ? 16777215 : 9673129, 100, (menuCursor == i));
                        continue;
                    }
                    drawHeader(79, 134 - GameScreen.fpImages.getRawImage(23).getHeight() + 21 * (i - firstRow), (menuCursor == i));
                }
                // The spinner row is menuCursor - scrollTop, so selection 7 at offset 5
                // lands on row 2, at y = 167.
                if (menuCursor >= 0)
                    drawSpinner(54, 125 + 21 * (menuCursor - this.scrollTop));
                for (int i = firstRow; i < firstRow + 5; i++) {
                    for (int m = 0; m < cellValues.length; m++) {
                        // Kind-2 markers match on the list entry index itself, not on an item
                        // type.
                        if (cellValues[m] >> 4 == 2 && (cellValues[m] & 0xF) == i)
                            GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(0), 54 - GameScreen.fpImages.getRawImage(32).getWidth() / 2, 125 - GameScreen.fpImages.getRawImage(32).getHeight() / 2 + 21 * (i - firstRow), m * 7, 0, 7, 7);
                    }
                }
                if (actionPending) {
                    // The popup is placed beside the visible row of the selection, in column 0.
                    positionPopup((byte) (menuCursor - this.scrollTop), 0, actionCodes.length);
                    drawSelectArrow();
                    computeListLayout();
                    for (int i = 0; i < actionCodes.length; i++)
                        drawListItem(i);
                }
                if (showMessage)
                    GameScreen.handleDialog();
                if (slotPickerOpen && GameScreen.handleDialog()) {
                    drawSlots(false);
                    GameScreen.drawCursorArrows();
                }
                break;
            }
            // Three equipment rows at a 42-pixel pitch. Image 12 is split into horizontal thirds
            // and image 10 into vertical thirds, one third per row. The lastImage reads work
            // because Java evaluates arguments left to right, so each getImage call runs before
            // them.
            case 13:
                paint();
                drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                drawDialog(34, 96, 172, 154, -1, true);
                drawMenuItems(13, 70);
                for (int i = 0; i < 3; i++) {
                    GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(11), 42, 100 + i * 42, 20);
                    GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(12), 43, 100 + i * 42, GameScreen.fpImages.lastImage.getWidth() / 3 * i, 0, GameScreen.fpImages.lastImage.getWidth() / 3, 320);
                    GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(10), 62, 102 + i * 42, 0, GameScreen.fpImages.lastImage.getHeight() / 3 * i, GameScreen.fpImages.lastImage.getWidth(), GameScreen.fpImages.lastImage.getHeight() / 3);
                    GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(32), 75, 127 + i * 42, 3);
                    if (levels[i] > 0) {
                        byte typeId = -1;
                        // Levels above 1 pick a palette of 21 + row * 3 + level - 2, so row 1 at
                        // level 3 uses palette 25; level 1 keeps the default -1.
                        if (levels[i] > 1)
                            typeId = (byte) (21 + i * 3 + levels[i] - 2);
                        GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(i, typeId), 75, 127 + i * 42, 3);
                        // The prefix is the single character at index level - 1 of a fixed string,
                        // so a level must stay within that string's length.
                        drawString("Sắt đồng vàng bạc".substring(levels[i] - 1, levels[i]) + itemNames[i], 90, 136 + i * 42, 36, (menuCursor == i) ? 16777215 : 9673129);
                        int best = toolDurability[i];
                        // The cap grows with the level: 8, 24, 40, and 80 for any level above 3.
                        int cap = (levels[i] == 1) ? 8 : ((levels[i] == 2) ? 24 : ((levels[i] == 3) ? 40 : 80));
                        int y = 102 + i * 42;
                        // Right-aligns the icon and "best / cap" to x = 196. Best 5 with cap 24
                        // uses 1 + 2 + 1 cells of 7 pixels, so the icon starts at 196 - 28 - icon
                        // width.
                        int x = 196 - (countDigits(best) + countDigits(cap) + 1) * 7 - GameScreen.fpImages.getRawImage(15).getWidth();
                        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(15), x - 1, y - 1, 20);
                        x += GameScreen.fpImages.getRawImage(15).getWidth();
                        drawNumber(GameScreen.fpImages.getRawImage(56), best, x, y, 7, 0, false);
                        x += countDigits(best) * 7;
                        GameCanvas.drawClipped(GameScreen.fpImages.getImage(56, (byte) 68), x, y, 70, 0, 7, 7);
                        x += 7;
                        drawNumber(GameScreen.fpImages.getImage(56, (byte) 68), cap, x, y, 7, 0, false);
                        continue;
                    }
                    // Locked rows show icon 40 and a header in place of the name and score.
                    GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(40), 75, 127 + i * 42, 3);
                    drawHeader(90, 136 - GameScreen.fpImages.getRawImage(23).getHeight() + i * 42, (menuCursor == i));
                }
                if (menuCursor >= 0)
                    drawSpinner(75, 127 + 42 * menuCursor);
                if (actionPending) {
                    // This popup is placed at a fixed offset from the selected row instead of
                    // through the grid position.
                    positionPopupFixed(85, 117 + 42 * menuCursor, actionCodes.length);
                    drawSelectArrow();
                    computeListLayout();
                    for (int i = 0; i < actionCodes.length; i++)
                        drawListItem(i);
                }
                if (showMessage)
                    GameScreen.handleDialog();
                break;
            // Cases 14 to 19 hand the whole screen to helper methods.
            case 14:
                drawQuestList();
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
                paint();
                drawFooter();
                if (GameScreen.hfImages != null)
                    switch (pageNumber / 10) {
                        case 0:
                            GameCanvas.drawClipped(GameScreen.hfImages.getRawImage(2), 1, 320 - GameScreen.fpImages.getRawImage(75).getHeight() - GameScreen.hfImages.getRawImage(2).getHeight(), 37 * (pageNumber % 10), 0, 37, 320);
                            break;
                        case 1:
                            // Frame 9 of strip 1 is replaced by two still images.
                            if (pageNumber % 10 == 9) {
                                GameCanvas.graphics.drawImage(GameScreen.hfImages.getRawImage(0), 1, 320 - GameScreen.fpImages.getRawImage(75).getHeight(), 36);
                                GameCanvas.graphics.drawImage(GameScreen.hfImages.getRawImage(6), 1 + GameScreen.hfImages.getRawImage(0).getWidth(), 320 - GameScreen.fpImages.getRawImage(75).getHeight() + 5 - GameScreen.hfImages.getRawImage(0).getHeight(), 3);
                                break;
                            }
                            GameCanvas.drawClipped(GameScreen.hfImages.getRawImage(1), 1, 320 - GameScreen.fpImages.getRawImage(75).getHeight() - GameScreen.hfImages.getRawImage(1).getHeight(), 40 * (pageNumber % 10), 0, 40, 320);
                            break;
                        case 2:
                            GameCanvas.drawClipped(GameScreen.hfImages.getRawImage(3), 1, 320 - GameScreen.fpImages.getRawImage(75).getHeight() - GameScreen.hfImages.getRawImage(3).getHeight(), 44 * (pageNumber % 10), 0, 44, 320);
                            break;
                        case 3:
                            GameCanvas.drawClipped(GameScreen.hfImages.getRawImage(4), 1, 320 - GameScreen.fpImages.getRawImage(75).getHeight() - GameScreen.hfImages.getRawImage(4).getHeight(), 41 * (pageNumber % 10), 0, 41, 320);
                            break;
                        case 4:
                            GameCanvas.drawClipped(GameScreen.hfImages.getRawImage(5), 1, 320 - GameScreen.fpImages.getRawImage(75).getHeight() - GameScreen.hfImages.getRawImage(5).getHeight(), 56 * (pageNumber % 10), 0, 56, 320);
                            break;
                    }
                drawPageLines();
                break;
            case 30:
                GameCanvas.fillScreen(0);
                drawString(titleText, 120, 11, 17, 14781321);
                g.drawImage(GameScreen.titleImages.getRawImage(25 + storyPage), 120, 40, 17);
                GameCanvas.graphics.setClip(0, 155, 240, 135);
                // Text whose character count times the font height is under 190 is centred and
                // held still. Longer text scrolls up from y = 290 by 5 pixels per unit of
                // storyScroll, inside the clip band from y = 155 to 290.
                if (storyText.length() * GameCanvas.fontHeight < 190) {
                    drawString(storyText, 120, (320 - GameCanvas.fontHeight) / 2, 17, 12247788);
                } else {
                    drawStoryText(storyText, 290 - 5 * storyScroll, storyLineHeight, 12247788);
                }
                GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                // During the fade, the background is redrawn only while fading out. Overlay
                // fadeStep / 4 is laid on top, and from step 12 on the screen is filled black.
                if (fading) {
                    if (!fadingIn)
                        paint();
                    switch (fadeStep / 4) {
                        case 0:
                        case 1:
                        case 2:
                            drawTiledImage(fadeStep / 4, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                            break;
                        default:
                            GameCanvas.fillScreen(0);
                            break;
                    }
                }
                // holding a key scrolls the text faster
                switch (GameScreen.identity(GameCanvas.heldKey)) {
                    // Only a translated key of 268435455 keeps normal speed; any other value turns
                    // on fast scrolling for this frame.
                    case 268435455:
                        fastScroll = false;
                        break;
                    default:
                        fastScroll = true;
                        break;
                }
                // On the last page, the scroll stops once storyScroll passes 24 and the fade starts.
                // Otherwise the scroll advances every second frame by storyScrollStep, or every frame by
                // 2 * storyScrollStep when fast.
                if (storyPage == 2 && storyScroll > 24) {
                    if (!fading)
                        fading = true;
                } else if (++storyScrollDelay > (fastScroll ? 0 : 1)) {
                    storyScrollDelay = 0;
                    storyScroll += storyScrollStep * (fastScroll ? 2 : 1);
                }
                // Fading in counts fadeStep up until fadeStep / 4 passes 2, then reverses
                // direction and calls endStory. Fading out counts down and requests state 6 when
                // the count reaches 0.
                if (fading) {
                    if (fadingIn) {
                        if (fadeStep / 4 <= 2) {
                            fadeStep++;
                        } else {
                            fadingIn = !fadingIn;
                            endStory();
                        }
                    } else if (--fadeStep <= 0) {
                        setPendingState(6);
                    }
                }
                // The text has scrolled off once storyScroll exceeds (135 + storyLineHeight * lineCount) / 5;
                // with storyLineHeight 21 and 10 lines that is 69. The next page then loads, or on the last
                // page endStory is called and this frame's work ends.
                if (storyScroll > (135 + storyLineHeight * lineCount) / 5) {
                    if (storyPage == 2) {
                        endStory();
                        break;
                    }
                    loadStory(storyPage + 1);
                }
                break;
            case 34:
                paint();
                GameScreen.handleDialog();
                break;
            // Ending screen: three overlay steps of 4 frames each, then a black screen with the
            // closing text. endTimer keeps counting, so the last branch repeats every frame.
            case 36:
                paint();
                switch (endTimer / 4) {
                    case 0:
                    case 1:
                    case 2:
                        drawTiledImage(endTimer / 4, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                        endTimer++;
                        break;
                    default:
                        GameCanvas.fillScreen(0);
                        drawString("Kết thúc", 120, 160, 17, 16777215);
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
                paint();
                switch (fadeStep / 4) {
                    case 0:
                    case 1:
                    case 2:
                        drawTiledImage(fadeStep / 4, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                        break;
                    default:
                        GameCanvas.fillScreen(0);
                        GameScreen.handleDialog();
                        break;
                }
                break;
            case 48:
                paint();
                GameScreen.handleDialog();
                break;
            case 49:
                closeScreen();
                break;
            case 51:
                paint();
                GameScreen.handleDialog();
                break;
            case 52:
                paint();
                GameScreen.handleDialog();
                break;
            // Scrolling text list with 12 visible rows at a 19-pixel pitch. The scroll bar range
            // is the line count minus 11, so 20 lines give 9 positions and fewer than 12 lines
            // give 0.
            case 60:
                drawDialog(0, 35, 240, 285, -1, true);
                drawMenuItems(3, 8);
                drawScrollBar(GameScreen.textScroll, 227, 45, 245, (GameScreen.textLines.length - 12 < 0) ? 0 : GameScreen.textLines.length - 12 + 1);
                drawPulse(120, 54, 180);
                drawOutlinedString(g, GameScreen.menuLabels[GameScreen.menuIndex], 120, 45, 17, 16777215, 0, (byte) 3);
                // Drawing is confined to y 83 and below until the clip is reset after the loop.
                g.setClip(0, 83, 240, 320);
                for (int i = GameScreen.textScroll; i < 12 + GameScreen.textScroll && i < GameScreen.textLines.length; i++) {
                    // tabs 3, 5, 6 and 7: a line starting with a two-digit index gets that entry's icon
                    if (GameScreen.textLines[i].length() > 2 && (GameScreen.menuIndex == 3 || GameScreen.menuIndex > 4) && (GameScreen.textLines[i].substring(0, 1).equals("0") || GameScreen.textLines[i].substring(0, 1).equals("1"))) {
                        switch (GameScreen.menuIndex) {
                            case 3:
                                // The first two characters are parsed as the entry number, so the
                                // second must also be a digit or Integer.parseInt throws
                                // NumberFormatException. Each list type adds its own icon offset:
                                // 46 for type 3, 3 for 5, 21 for 6 and 15 for 7.
                                g.drawImage(GameScreen.iconImages.getRawImage(46 + Integer.parseInt(GameScreen.textLines[i].substring(0, 2))), 25, 45 + 19 * (i - GameScreen.textScroll), 20);
                                break;
                            case 5:
                                g.drawImage(GameScreen.iconImages.getRawImage(3 + Integer.parseInt(GameScreen.textLines[i].substring(0, 2))), 25, 45 + 19 * (i - GameScreen.textScroll), 20);
                                break;
                            case 6:
                                g.drawImage(GameScreen.iconImages.getRawImage(21 + Integer.parseInt(GameScreen.textLines[i].substring(0, 2))), 25, 45 + 19 * (i - GameScreen.textScroll), 20);
                                break;
                            case 7:
                                g.drawImage(GameScreen.iconImages.getRawImage(15 + Integer.parseInt(GameScreen.textLines[i].substring(0, 2))), 25, 45 + 19 * (i - GameScreen.textScroll), 20);
                                break;
                        }
                        // The text starts one pixel right of the icon just drawn, whose width is
                        // read back through lastImage.
                        int width = GameScreen.iconImages.lastImage.getWidth();
                        drawColoredText(GameScreen.textLines[i].substring(2), width + 25 + 1, 45 + 19 * (i - GameScreen.textScroll), 13358335, (byte) 2);
                        continue;
                    }
                    // Lines without an index prefix start at x = 25 with no icon.
                    drawColoredText(GameScreen.textLines[i], 25, 45 + 19 * (i - GameScreen.textScroll), 13358335, (byte) 2);
                }
                g.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
                break;
        }
    }

    // Ends the intro: the play starts in the first area, which resetGameState opens.
    private void endStory() {
        resetGameState();
        open(0, false);
    }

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

    public static void drawScrollBar(int position, int x, int y, int height, int total) {
        // Cycles 0 to 5 on every call.
        arrowBobTick = ++arrowBobTick % 6;
        // The return value is discarded; the thumb below is drawn from GameScreen.fpImages.lastImage.
        GameScreen.fpImages.getRawImage(96);
        GameCanvas.graphics.setColor(6016990);
        GameCanvas.graphics.drawLine(x, y + 5, x, y + height - 5);
        // The thumb sits at y + 5 + (height - 10) * position / (count - 1), where a total of 0 or
        // 1 makes the divisor 1. For height 112, total 5 and position 2 that is 5 + 102 * 2 / 4 =
        // 56 below y.
        int count = total == 0 ? 1 : total;
        GameCanvas.graphics.drawImage(GameScreen.fpImages.lastImage, x, y + 5 + (height - 10) * position / ((count <= 1 ? 2 : count) - 1), 3);
    }

    private void prepareScene() {
        // Marks the screen for a redraw and clears the scene before new sprites are spawned, so
        // the guards spawned below do not pile onto old ones.
        GameScreen.forceRefresh = true;
        GameScreen.updateMusic();
        cameraY = 0;
        cameraX = 0;
        appliedCameraY = 0;
        appliedCameraX = 0;
        player.setAction((byte) 0);
        player.steer((byte) 3);
        player.setPosition(playerStart[0], playerStart[1]);
        companion.setAction((byte) 0);
        // Must follow the player setup so the companion copies the player's current pose.
        companion.turn(player.facing);
        companion.setPosition(companionStart[0], companionStart[1]);
        companion.enterViewMode(2);
        GameScreen.addMonster((byte) 28, (byte) 3, leftGuardStart[0], leftGuardStart[1]);
        GameScreen.addMonster((byte) 25, (byte) 2, rightGuardStart[0], rightGuardStart[1]);
        // Switched last, after every sprite is in place.
        open(74, false);
    }

    /**
     * Story entries are stored as pairs: the title at string 2 * index and the body at 2 * index +
     * 1, so index 3 reads strings 6 and 7.
     */
    private static void loadStory(int index) {
        storyPage = index;
        try {
            titleText = new TextTable(GameScreen.textArchive.openFrame(6)).getString(index << 1);
            GameScreen.textArchive.closeStream();
            storyText = new TextTable(GameScreen.textArchive.openFrame(6)).getString((index << 1) + 1);
            GameScreen.textArchive.closeStream();
        } catch (Exception ignored) {}
        GameScreen.forceRefresh = true;
        storyScroll = 0;
        // Uses the same 190 width as drawStoryText, so the scroll limit matches the number of
        // lines that are actually drawn.
        lineCount = TextTable.breakLines(storyText, 190, 6)[0];
    }

    public static void loadSlotPreview(int slotIndex) {
        slotPreview[0] = GameCanvas.readPacked(37748, slotIndex);
        slotPreview[1] = GameCanvas.readPacked(37940, slotIndex);
        slotPreview[2] = GameCanvas.readPacked(38132, slotIndex);
    }

    public static void saveGame() {
        GameCanvas.writePacked(1, 1, 0);
        GameCanvas.writePacked(1, 38321, slot);
        GameCanvas.writePacked(difficulty, 34865, slot);
        for (int n = 0; n < cellValues.length; n++) {
            // Flattened per-slot index; both loops must use the same formula as loadGame.
            saveIndex = n + slot * cellValues.length;
            GameCanvas.writePacked(cellValues[n], 34913, saveIndex);
        }
        // Flags are stored as 1 or 0, and loadGame treats any value above 0 as true.
        GameCanvas.writePacked(harvestUnlocked ? 1 : 0, 35201, slot);
        GameCanvas.writePacked(audioMuted ? 1 : 0, 35249, slot);
        GameCanvas.writePacked(herbGatheringUnlocked ? 1 : 0, 35297, slot);
        GameCanvas.writePacked(autoFire ? 1 : 0, 35345, slot);
        GameCanvas.writePacked(deliveryUnlocked ? 1 : 0, 35393, slot);
        GameCanvas.writePacked(merchantUnlocked ? 1 : 0, 35441, slot);
        GameCanvas.writePacked(cookingUnlocked ? 1 : 0, 35489, slot);
        GameCanvas.writePacked(shopUnlocked ? 1 : 0, 35537, slot);
        GameCanvas.writePacked(slotBarShown ? 1 : 0, 35585, slot);
        GameCanvas.writePacked(unlockBits, 35636, slot);
        for (int n = 0; n < toolDurability.length; n++) {
            saveIndex = n + slot * toolDurability.length;
            GameCanvas.writePacked(toolDurability[n], 35828, saveIndex);
            GameCanvas.writePacked(levels[n], 36401, saveIndex);
        }
        GameCanvas.writePacked(GameScreen.getFlag(6), 36548, slot);
        GameCanvas.writePacked(GameScreen.getFlag(7), 36740, slot);
        InventoryStore.save();
        QuestManager.save();
        player.saveStats();
        GameCanvas.writePacked(elapsedHms[0], 37748, slot);
        GameCanvas.writePacked(elapsedHms[1], 37940, slot);
        GameCanvas.writePacked(elapsedHms[2], 38132, slot);
        // Commits all values written above in one step, so it must come after every writePacked and
        // after the Inventory, Quests and player saves.
        GameCanvas.saveRecord();
        refreshSaveInfo();
        stopTime = System.currentTimeMillis();
        onSaved();
    }

    public static void loadGame() {
        // Reads must use the same slot and keys as saveGame. Nothing here checks whether the slot
        // was ever written.
        difficulty = (byte) GameCanvas.readPacked(34865, slot);
        for (int n = 0; n < cellValues.length; n++) {
            saveIndex = n + slot * cellValues.length;
            cellValues[n] = (byte) GameCanvas.readPacked(34913, saveIndex);
        }
        harvestUnlocked = GameCanvas.readPacked(35201, slot) > 0;
        audioMuted = GameCanvas.readPacked(35249, slot) > 0;
        herbGatheringUnlocked = GameCanvas.readPacked(35297, slot) > 0;
        autoFire = GameCanvas.readPacked(35345, slot) > 0;
        deliveryUnlocked = GameCanvas.readPacked(35393, slot) > 0;
        merchantUnlocked = GameCanvas.readPacked(35441, slot) > 0;
        cookingUnlocked = GameCanvas.readPacked(35489, slot) > 0;
        shopUnlocked = GameCanvas.readPacked(35537, slot) > 0;
        slotBarShown = GameCanvas.readPacked(35585, slot) > 0;
        unlockBits = GameCanvas.readPacked(35636, slot);
        for (int n = 0; n < toolDurability.length; n++) {
            saveIndex = n + slot * toolDurability.length;
            toolDurability[n] = GameCanvas.readPacked(35828, saveIndex);
            levels[n] = (byte) GameCanvas.readPacked(36401, saveIndex);
        }
        GameScreen.setFlag(6, GameCanvas.readPacked(36548, slot));
        GameScreen.setFlag(7, GameCanvas.readPacked(36740, slot));
        InventoryStore.load();
        QuestManager.load();
        ((PlayerUnit) player).loadStats();
        // Quest status is only known after QuestManager.load, so the stored flag is checked against it
        // here and cleared unless quest 3 has status 1.
        if (autoFire && QuestManager.getState(3, true) != 1) {
            autoFire = false;
        }
        refreshSaveInfo();
    }

    // Shows the play time stored in the current slot, as the save screens read it from slotPreview.
    private static void refreshSaveInfo() {
        loadSlotPreview(slot);
    }

    // The clock was stopped at the save, so the elapsed play time is taken up to that moment.
    private static void onSaved() {
        computeElapsed();
    }

    public static void drawMarker(byte kind, int x, int y, boolean alternate, boolean blink) {
        // Kind 0 means no marker, and nothing is drawn.
        if (kind == 0) {
            return;
        }
        // When blink is set, frame 0 is used for four calls and frame -1 for the next four,
        // following markerFrame's 0 to 7 cycle.
        GameScreen.fpImages.getImage(alternate ? 24 : 23, (byte) (blink && markerFrame < 4 ? 0 : -1));
        // The image is a strip of three equal cells, and kind 1 to 3 picks a cell. The cell is
        // centred on x and its bottom rests on y. For a 36-pixel strip each cell is 12 wide, so
        // kind 2 takes source x 12 and draws at x - 6.
        GameCanvas.drawClipped(GameScreen.fpImages.lastImage, x - GameScreen.fpImages.lastImage.getWidth() / 3 / 2, y - GameScreen.fpImages.lastImage.getHeight(),
                GameScreen.fpImages.lastImage.getWidth() / 3 * (kind - 1), 0, GameScreen.fpImages.lastImage.getWidth() / 3, GameScreen.fpImages.lastImage.getHeight());
        markerFrame = ++markerFrame % 8;
    }

    private void drawQuestList() {
        GameCanvas.fillScreen(0);
        paint();
        drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        drawDialog(34, 96, 172, 154, -1, true);
        drawMenuItems(14, 70);
        // A negative cursor means no row is selected, and the bar then shows position 0.
        drawScrollBar(menuCursor < 0 ? 0 : menuCursor, 194, 108, 112, QuestManager.entryCount);
        // With no active quests, only a message is drawn and the list, cursor and submenu are
        // skipped.
        if (QuestManager.entryCount <= 0) {
            drawString("T\u1ea1m th\u1eddi ko c\u00f3 n.v\u1ee5", 120, 160, 17, 16777215);
            return;
        }
        if (menuCursor >= 0) {
            drawHighlight(0);
        }
        // A negative first id means there is no main quest; rows then start at the side quests
        for (int row = QuestManager.slotIds[0] < 0 ? 1 : 0; row < QuestManager.entryCount + (QuestManager.slotIds[0] < 0 ? 1 : 0); row++) {
            // Row 0 is the main quest and is tested with false; the others are side quests tested
            // with true. A completed quest shows marker 1 and an open one marker 2. The visible
            // row is row minus the offset, so rows sit 22 pixels apart from y 114.
            drawMarker(row == 0 ? QuestManager.isComplete(QuestManager.slotIds[row], false) ? (byte) 1 : (byte) 2 : QuestManager.isComplete(QuestManager.slotIds[row], true) ? (byte) 1 : (byte) 2,
                    42, 114 + 22 * (row - (QuestManager.slotIds[0] < 0 ? 1 : 0)), false, false);
            // Image 79 is used for row 0 and image 80 for every side-quest row.
            GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(79 + (row > 0 ? 1 : 0)), 55, 114 + 22 * (row - (QuestManager.slotIds[0] < 0 ? 1 : 0)), 3);
            if (row == 0) {
                // Each quest takes four strings, and its name is string 4 * id. The selected row
                // is shifted right 10 pixels, drawn white and passed true so that it scrolls.
                drawFittedText(GameScreen.saveTexts.getString(4 * QuestManager.slotIds[row]), 67 + (menuCursor == row - (QuestManager.slotIds[0] < 0 ? 1 : 0) ? 10 : 0),
                        105 + 22 * (row - (QuestManager.slotIds[0] < 0 ? 1 : 0)), 20,
                        menuCursor == row - (QuestManager.slotIds[0] < 0 ? 1 : 0) ? 16777215 : 5105387, 100,
                        menuCursor == row - (QuestManager.slotIds[0] < 0 ? 1 : 0));
            } else {
                drawFittedText(GameScreen.mapData.getString(4 * QuestManager.slotIds[row]), 67 + (menuCursor == row - (QuestManager.slotIds[0] < 0 ? 1 : 0) ? 10 : 0),
                        105 + 22 * (row - (QuestManager.slotIds[0] < 0 ? 1 : 0)), 20,
                        menuCursor == row - (QuestManager.slotIds[0] < 0 ? 1 : 0) ? 16777215 : 5105387, 100,
                        menuCursor == row - (QuestManager.slotIds[0] < 0 ? 1 : 0));
            }
        }
        if (actionPending) {
            // The submenu is anchored to the selected row's y, 9 pixels above the row centre.
            positionPopupFixed(307, 114 + 22 * menuCursor - 9, actionCodes.length);
            drawSelectArrow();
            computeListLayout();
            for (int n = 0; n < actionCodes.length; n++) {
                drawListItem(n);
            }
        }
    }

    public static int iconFor(byte itemId) {
        // Maps an item's type to an icon index. Types 6 and 7 both work out to itemId - 14.
        switch (ItemInfo.typeOf(itemId)) {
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
        drawNumber(GameScreen.fpImages.getImage(42, (byte) 30), amount, right - countDigits(amount) * 7, 107, 7, 0, false);
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(49), right - 1 - GameScreen.fpImages.getRawImage(49).getWidth() - countDigits(amount) * 7, 101, 20);
    }

    public static void drawBar(int x, int y, int height, int extra, int color) {
        GameCanvas.graphics.setColor(color);
        // Corner radii of 0 make these plain rectangles, 4 pixels wide, filled with color and
        // outlined in white.
        GameCanvas.graphics.fillRoundRect(x, y, 4, height, 0, 0);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawRoundRect(x, y, 4, height, 0, 0);
    }

    // On these screens '#' and '@' are shown as plain characters, not colour codes
    private static boolean isPlainTextMode() {
        // True only when GameScreen.state is 3 or 16, or when frameTick is 60.
        if (GameScreen.state != 3 && GameScreen.state != 16 && frameTick != 60) {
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
                    if (textColor == pageColors[code]) {
                        textColor = color;
                    } else {
                        textColor = pageColors[code];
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
                    drawOutlinedString(GameCanvas.graphics, text.substring(pos, pos + 1), x, y, 20, textColor, 4011857, outline);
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
                        drawOutlinedString(GameCanvas.graphics, text.substring(pos, end), x, y, 20, textColor, 4011857, outline);
                        String part = text.substring(pos, end);
                        x += GameCanvas.font.stringWidth(part);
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
        return GameCanvas.font.stringWidth(text);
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
        Font font = GameCanvas.font;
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
                    if (countAlphabetChars(result[n]) % 2 == 1 && (!isPlainTextMode() || !colorCodes[lastAlphabetIndex(result[n])].equals("#") && !colorCodes[lastAlphabetIndex(result[n])].equals("@"))) {
                        String line = result[n];
                        result[n] = new StringBuffer(String.valueOf(line)).append(colorCodes[lastAlphabetIndex(result[n])]).toString();
                        if (n < result.length - 1) {
                            result[n + 1] = new StringBuffer(String.valueOf(colorCodes[lastAlphabetIndex(result[n])])).append(result[n + 1]).toString();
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
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, anchor);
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
            GameCanvas.drawClipped(image, x, y, Integer.parseInt(new StringBuffer().append(number.charAt(n)).toString()) * digitWidth, 0, digitWidth,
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
        GameCanvas.graphics.setColor(12247788);
        // breaks[0] is the line count, and breaks[1..n] are the character lengths of each line,
        // used as successive substring spans.
        byte[] breaks = TextTable.breakLines(text, 190, 6);
        int start = 0;
        for (int n = 1; n <= breaks[0]; n++) {
            GameCanvas.graphics.drawSubstring(text, start, breaks[n], 25, y, 20);
            y += lineHeight;
            start += breaks[n];
        }
    }

    private static void prepareTitle() {
        cameraY = 0;
        cameraX = 0;
        appliedCameraY = 0;
        appliedCameraX = 0;
        player.setAction((byte) 0);
        player.steer((byte) 3);
        player.setPosition(playerStart[0], playerStart[1]);
        companion.setAction((byte) 0);
        companion.turn(player.facing);
        companion.setPosition(companionStart[0], companionStart[1]);
        companion.enterViewMode(2);
        // Repositions sprites that already exist, found by findQuestIndex, instead of spawning new
        // ones. Those three ids must therefore be present in sprites.
        sprites[findQuestIndex((byte) 26)].turn((byte) 2);
        sprites[findQuestIndex((byte) 27)].turn((byte) 3);
        sprites[findQuestIndex((byte) 25)].turn((byte) 2);
        // Ids 26 and 27 are placed 15 pixels to either side of the left guard's x, at the right
        // guard's y.
        sprites[findQuestIndex((byte) 26)].setPosition(leftGuardStart[0] + 15, rightGuardStart[1]);
        sprites[findQuestIndex((byte) 27)].setPosition(leftGuardStart[0] - 15, rightGuardStart[1]);
        sprites[findQuestIndex((byte) 25)].setPosition(rightGuardStart[0], rightGuardStart[1]);
        try {
            (GameScreen.titleImages = new BinArchive("ttl", 28, 28)).closeStream();
        } catch (Exception ignored) {}
        // Reads the pack loaded just above. If loading threw, the exception was swallowed and this
        // line works on whatever GameScreen.titleImages holds.
        GameScreen.altImage = GameScreen.titleImages.getRawImage(23);
        GameScreen.unloadTitleImages();
        // Set only after the title images above are read.
        titleLoaded = true;
    }

/*
 * Runs the field view of a game. Each frame, paint draws the tile map, units, effects and a status
 * HUD, and updateCamera keeps the view centred on the player. handleDialogInput drives a seven-column
 * item grid with two tabs, an action menu and a quantity picker for buying and selling. Nearly all
 * state is static and shared, so resultDialogOpen, quantityPickerOpen, showMessage and actionPending work as modal layers
 * that handleDialogInput checks in that order. Menu entries are built into actionCodes through
 * initBuffer and appendByte, and handleShopAction reads the chosen code back.
 */

  /**
   * Draws in a fixed layer order: background map layer, one-frame flash, shadows, effects, units,
   * status icons, map foreground, damage numbers, then the HUD. Moving a step changes what
   * overlaps what.
   */
  public final void paint() {
    tileMap.paint(false);
    if (flashColor != -1) {
      GameCanvas.fillScreen(flashColor);
      flashColor = -1;
    }
    for (int n = 0; n < unitCount; n++) sprites[n].drawShadow();
    // Drops draw only while Screen.isActive() holds and a slot is in use; they advance once a
    // frame in updateScene.
    if (Screen.isActive() && dropCount > 0)
      for (int n = 0; n < dropCount; n++) drops[n].draw();
    for (int n = 0; n < unitCount; n++) sprites[n].draw();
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
    if (Screen.isActive() && dropCount > 0)
      for (int n = 0; n < dropCount; n++) drops[n].drawPickup();
    for (int n = 0; n < unitCount; n++) sprites[n].drawOverlay();
    companion.drawShots();
    tileMap.paint(true);
    if (tileMap.spawnCount != 0 && Screen.isActive()) for (int n = 0; n < unitCount; n++) sprites[n].drawDamageNumber();
    player.onRoundEnd();
    player.advanceAnimation();
    // The whole HUD is skipped while skipIntro or titleLoaded is set; the player panel and bottom bars
    // appear only outside openingBattle.
    if (!GameScreen.skipIntro && !titleLoaded) {
      drawHeaderBar(0, GameScreen.getFlag(1));
      if (!openingBattle) {
        ensureRowHeight();
        drawMessageBox(3, rowHeight);
        // Anchor 36 is BOTTOM|LEFT, so the portrait's bottom edge sits at rowHeight + 35; anchor
        // 20 elsewhere is TOP|LEFT.
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(18), 1, rowHeight + 35, 36);
        int panelX = 1 + GameScreen.fpImages.getRawImage(18).getWidth() + 1;
        int rowY = rowHeight;
        GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(42), panelX, rowY, 70, 0, 240, 320);
        drawNumber(GameScreen.fpImages.getRawImage(42), player.level, panelX + 14, rowY, 7, 1, false);
        drawUnitRow(panelX + 2, rowY, false, false);
        drawUnitRowAlt(panelX - 1, rowY + 11, false, false);
        int iconX = 0;
        // When the companion is engaged in a skill with a timer, its icon and skillTimer / 8
        // are drawn first at y 65. iconX then moves past them, so the status icons follow on the
        // same row.
        if (companion.skillEngaged && Skills.energy[companion.rank] > 0) {
          GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(46 + companion.rank), 0, 65, 20);
          int amountX = GameScreen.iconImages.getRawImage(46 + companion.rank).getWidth();
          // Image 56 holds 11 equal-width glyphs, hence width / 11 per glyph; the number is
          // centred vertically on the icon.
          drawNumber(GameScreen.fpImages.getRawImage(56), companion.skillTimer / 8, amountX,
                  65 + GameScreen.iconImages.getRawImage(46 + companion.rank).getHeight() / 2 -
                          GameScreen.fpImages.getRawImage(56).getHeight() / 2, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
          // Each digit takes 7 pixels, so a two-digit value pushes the next icon 14 pixels past
          // the number's start.
          iconX = amountX + 7 * countDigits(companion.skillTimer / 8);
        }
        int statusIcon = 0;
        int statusValue = 0;
        // Flags 1, 2 and 3 pick icons 48, 49 and 53 and show the slow, stun and poison timers
        // divided by 8; a poisonTimer of 40 shows 5.
        for (int flag = 1; flag <= 3; flag++) {
          if (player.hasStatusFlag(flag)) {
            switch (flag) {
              case 1:
                statusIcon = 48;
                statusValue = player.slowTimer / 8;
                break;
              case 2:
                statusIcon = 49;
                statusValue = player.stunTimer / 8;
                break;
              case 3:
                statusIcon = 53;
                statusValue = player.poisonTimer / 8;
                break;
              default:
                break;
            }
            GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(statusIcon), iconX, 65, 20);
            int amountX = iconX + GameScreen.iconImages.getRawImage(statusIcon).getWidth();
            drawNumber(GameScreen.fpImages.getRawImage(56), statusValue, amountX,
                    65 + GameScreen.iconImages.getRawImage(statusIcon).getHeight() / 2 - GameScreen.fpImages.getRawImage(56).getHeight() / 2,
                    GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
            iconX = amountX + 7 * countDigits(statusValue);
          }
        }
      }
      // The right-hand panel is drawn only while targetPanelShown is set, placed messageWidth pixels in from
      // the 240-pixel right edge.
      if (!openingBattle && Screen.isActive() && targetPanelShown) {
        ensureRowHeight();
        drawMessageBox(240 - messageWidth, rowHeight);
        if (GameScreen.hdImages != null)
          GameCanvas.graphics.drawImage(GameScreen.hdImages.getImage(targetType, targetPalette), 240 - messageWidth + 1, rowHeight, 20);
        int x = 240 - messageWidth + (GameScreen.hdImages == null ? 0 : GameScreen.hdImages.getRawImage(0).getWidth()) + 6;
        int rowY = rowHeight;
        GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(42), x, rowY, 70, 0, 240, 320);
        drawNumber(GameScreen.fpImages.getRawImage(42), targetLevel, x + 14, rowY, 7, 1, false);
        drawBar(GameScreen.fpImages.getRawImage(20), x + 5, rowY + 4, targetHealth, targetMaxHealth, 34);
        // Image 51 is a strip of 16 equal rows. Row targetType is cut out and laid along the
        // panel's bottom, whose height is 35 unless bannerImage supplies one.
        GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(51), x,
                rowHeight + (bannerImage == null ? 35 : bannerImage.getHeight()) - GameScreen.fpImages.getRawImage(51).getHeight() / 16, 0,
                GameScreen.fpImages.getRawImage(51).getHeight() / 16 * targetType, 240,
                GameScreen.fpImages.getRawImage(51).getHeight() / 16);
      }
      drawSlots(true);
      if (!openingBattle) {
        // Anchor 24 is TOP|RIGHT, which pins image 34 to the right edge just below the height of
        // image 45.
        GameCanvas.graphics
                .drawImage(GameScreen.fpImages.getRawImage(34), 240, GameScreen.fpImages.getRawImage(45).getHeight(), 24);
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(48), 0, 320, 36);
        // The bar's maximum is level squared times 20, so at level 3 the experience bar runs out
        // of 180.
        GameScreen.drawMeterBar(player.experience, player.level * player.level * 20, 20, 315, 200, (byte) 0);
        if (messageShown) GameScreen.handleDialog();
        if (checkReturnMeter()) {
          GameScreen.drawMeterBar(returnTicks, 80, 40, 286, 160, (byte) 2);
          // Text and outline colours swap on every change of returnTicks, so the label blinks while
          // the 80-tick bar fills.
          drawOutlinedString(GameCanvas.graphics, "Về thành", 120, 285, 33,
                  returnTicks % 2 == 0 ? 16577026 : 16777215, returnTicks % 2 == 0 ? 6685442 : 1906329, (byte) 3);
        }
      }
    }
    // For the first three dialogTimer steps a tiled transition is overlaid and paint returns;
    // after that, colour 0 covers everything drawn.
    if (dialogOpen) {
      if (dialogTimer < 3) {
        drawTiledImage(dialogTimer, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        return;
      }
      GameCanvas.fillScreen(0);
    }
  }

  /**
   * Latches a vertical camera offset. Only the first call between two updateCamera calls takes
   * effect, because scrollOffsetPending blocks later calls until updateCamera clears it.
   */
  public static void setScrollOffset(int offset) {
    if (!scrollOffsetPending) {
      scrollOffsetPending = true;
      cameraScrollOffset = offset;
    }
  }

  public final void startShake() {
    shaking = true;
  }

  public final void stopShake() {
    shaking = false;
  }

  /**
   * Centres the camera on the player in a 240 by 320 view and clamps it to the map. Nothing moves
   * while cameraLocked is set.
   */
  public final void updateCamera() {
    if (!GameScreen.skipIntro && !titleLoaded) {
      if (cameraLocked) return;
      // Subtracting 120, half the view width, centres the player horizontally.
      cameraX = player.posX - 120;
      // a pending scroll offset shifts the camera once and is then cleared
      cameraY = player.posY - 160 - (player.spriteHeight << 1) - (scrollOffsetPending ? cameraScrollOffset : 0);
      // The upper clamp runs before the lower one, so on a map narrower than 240 the camera ends
      // at 0: with width 200, cameraX becomes -40 and then 0.
      if (cameraX > tileMap.mapWidth - 240) cameraX = tileMap.mapWidth - 240;
      // Past the bottom edge, cameraY is cameraScrollOffset above height - 320 when an offset is pending,
      // otherwise height - 320. Above the top edge it is -cameraScrollOffset or 0 in the same two cases.
      if (cameraY > tileMap.mapHeight - 320) {
        if (scrollOffsetPending) cameraY = tileMap.mapHeight - 320 - cameraScrollOffset;
        else
          cameraY = tileMap.mapHeight - 320;
      }
      if (cameraX < 0)
        cameraX = 0;
      if (cameraY < 0) {
        if (scrollOffsetPending) cameraY = -cameraScrollOffset;
        else
          cameraY = 0;
      }
      scrollOffsetPending = false;
      // With appliedCameraX at 100 and a new cameraX of 112, the viewer is given 12.
      tileMap.viewer.setViewX(cameraX - appliedCameraX);
      tileMap.viewer.setViewY(cameraY - appliedCameraY);
      appliedCameraX = cameraX;
      appliedCameraY = cameraY;
    }
  }

  /**
   * Entry 1 sets slotPickerOpen and opens a dialog with no text. Entry 2 shows skillDescs for the selected
   * slot and sets showMessage, so handleInput waits for a key to close it.
   */
  private static void showBuyInfo() {
    actionPending = false;
    switch (actionIndex) {
      case 0:
        actionPending = false;
        return;
      case 1:
        slotPickerOpen = true;
        GameScreen.showDialog(160, 119, 30, null, 0, false, 11);
        return;
      case 2:
        showMessage = true;
        GameScreen.showDialog(160, 100, 0, Skills.skillDescs[menuCursor], 1, false, 11);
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
        GameScreen.showDialog(160, 90, 30, levelNames[levels[menuCursor] - 1] + suffixNames[menuCursor] +
                "Công cụ, số lượng thu được mỗi lần" +
                (1 + (levels[menuCursor] - 1)) + "-" +
                (3 + (levels[menuCursor] - 1)) + " cái", 1, false, 11);
    }
  }

  /**
   * A negative selection snaps to slot 0. A slot with a level above zero opens the action menu
   * with code 3 and cursor at 1. playSound(10) is called in every case.
   */
  private static void confirmSelect() {
    if (menuCursor < 0) menuCursor = 0;
    else if (levels[menuCursor] > 0) {
      actionPending = true;
      actionIndex = 1;
      initBuffer();
      appendByte((byte) 3);
    }
    GameScreen.playSound(10);
  }

  /**
   * Returns the first target whose 30 by 40 box contains the cursor, or -1 if none does; the box
   * is centred horizontally on x and spans 20 pixels above and below y.
   */
  private static int findHitIndex() {
    for (int n = 0; n < cursorPositions.length; n++)
      if (inRect(cursorX, cursorY, cursorPositions[n][0] - 15, cursorPositions[n][1] - 20, 30, 40)) return n;
    return -1;
  }

  private static void accelerateCursor() {
    // Starting from 0, the counter passes 0 on every call, so each call resets it and raises
    // cursorStep by one.
    if (++cursorAccelTick > 0) {
      cursorAccelTick = 0;
      cursorStep++;
    }
  }

  private static void handleTouch() {
    GameScreen.playSound(10);
    // A touched target opens its screen only when its index is below GameScreen.getFlag(7).
    if (findHitIndex() >= 0 && findHitIndex() < GameScreen.getFlag(7)) GameScreen.enterArea(0 + findHitIndex(), 500, 275, (byte) 3, true);
  }

  public static void updateCommissionList() {
    // Tabs 0, 1 and 2 select QuestManager states 3, 2 and 1 with their list sizes and lists; any
    // other tabIndex leaves all three unchanged.
    switch (tabIndex) {
      case 0:
        QuestManager.listByState((byte) 3);
        questListSize = QuestManager.firstTabSize;
        commissionIds = QuestManager.availableList;
        return;
      case 1:
        QuestManager.listByState((byte) 2);
        questListSize = QuestManager.secondTabSize;
        commissionIds = QuestManager.acceptedList;
        return;
      case 2:
        QuestManager.listByState((byte) 1);
        questListSize = QuestManager.thirdTabSize;
        commissionIds = QuestManager.completedList;
        return;
    }
  }

  private void handleActionMenu() {
    actionPending = false;
    // Entry 1 moves on with setPendingState(16). Entry 2 either offers the commission of the selected
    // row (tab 0) or reports the outcome of handing it in (tab 1).
    switch (actionIndex) {
      case 0:
        actionPending = false;
        return;
      case 1:
        setPendingState(16);
        return;
      case 2:
        switch (tabIndex) {
          case 0:
            // Result 0 asks for confirmation with the price from Formulas.getEscrowGold; results 1
            // to 3 show a notice and set commissionNoticeOpen.
            switch (QuestManager.checkAccept(commissionIds[menuCursor], true, false)) {
              case 0:
                askedToBuy = true;
                GameScreen.dialogIcon = 1;
                GameScreen.showDialog(
                        160, 119, 0, "Cần tiêu tốn #" +
                                Formulas.getEscrowGold(commissionIds[menuCursor], true) +
                                "# vàng, có tiếp nhận không?#" + GameScreen.mapData.getString(4 * commissionIds[menuCursor]) + "#?", 2,
                        false, 11);
                return;
              case 1:
                GameScreen.showDialog(160, 100, 0, "Không đủ vàng trung gian!", 1, false, 11);
                commissionNoticeOpen = true;
                return;
              case 2:
                GameScreen.showDialog(160, 100, 0, "Nhiệm vụ đã đủ!", 1, false, 11);
                commissionNoticeOpen = true;
                return;
              case 3:
                GameScreen.showDialog(160, 100, 0, "Đã nhận nhiệm vụ!", 1, false, 11);
                commissionNoticeOpen = true;
                break;
              default:
                break;
            }
            return;
          case 1: {
            String lostItemsText = "Mất ";
            // Only requirements of type 2 are listed. Each adds its amount and item name followed
            // by a comma and space, and that trailing pair is cut off before display.
            for (int n = 0; n < QuestManager.altQuestGoalTypes[commissionIds[menuCursor]].length; n++) {
              if (QuestManager.altQuestGoalTypes[commissionIds[menuCursor]][n] == 2) {
                lostItemsText += QuestManager.altQuestGoalAmounts[commissionIds[menuCursor]][n] + " cái #" +
                        ItemInfo.itemNames[QuestManager.altQuestGoalTargets[commissionIds[menuCursor]][n]] + "#, ";
                // hasLostItems is only set, not cleared, in this method, and once true it decides
                // which dialog appears.
                hasLostItems = true;
              }
            }
            if (hasLostItems) {
              GameScreen.showDialog(160, 119, 0, lostItemsText.substring(0, lostItemsText.length() - 2), 1, false, 11);
              return;
            }
            GameScreen.showDialog(160, 119, 0, "Hoàn thành #" +
                    GameScreen.mapData.getString(4 * commissionIds[menuCursor]) + "#|Nhận được kinh nghiệm: #" +
                    Formulas.getExperienceReward(commissionIds[menuCursor], true) + "#|Nhận được vàng: #" +
                    Formulas.getGoldReward(commissionIds[menuCursor], true) + "#", 1, false, 16);
            rewardNoticeOpen = true;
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
    player.maxHealth -= ItemInfo.itemPrices[itemId] * amount;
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
                    ItemInfo.itemDescs[1 + ((menuCursor < 4 ? menuCursor : menuCursor - 7 + 4))], 1, false, 11);
            return;
          case 1:
            GameScreen.showDialog(160, 119, 0,
                    ItemInfo.itemDescs[InventoryStore.slotTypes[menuCursor]], 1, false, 11);
            break;
        }
        return;
      case 4:
        count = 1;
        quantityPickerOpen = true;
        GameScreen.showDialog(165, 119, 50, null, 0, false, 11);
        return;
      case 5:
        // The sell picker starts at the whole amount held, while buying starts at 1.
        count = InventoryStore.getCount(InventoryStore.slotTypes[menuCursor]);
        quantityPickerOpen = true;
        GameScreen.showDialog(165, 119, 50, null, 0, false, 11);
        return;
    }
  }

  private static void handleCategorySelect() {
    // The first confirm with nothing selected only selects slot 0; a later confirm builds the
    // action menu for the selected slot.
    if (menuCursor < 0) {
      menuCursor = 0;
      return;
    }
    switch (tabIndex) {
      case 0:
        // grid slots 0-3 and 7-10 hold the shop items 0-7
        if (menuCursor >= 4 && (menuCursor >= 11 || menuCursor < 7) ||
                !isUnlockBitSet(menuCursor < 4 ? menuCursor : menuCursor - 7 + 4)) break;
        actionPending = true;
        actionIndex = 1;
        initBuffer();
        if (hasText((byte) (1 + ((menuCursor < 4 ? menuCursor : menuCursor - 7 + 4)))))
          appendByte((byte) 3);
        appendByte((byte) 4);
        return;
      case 1:
        // Only slots holding an item (slotTypes of 0 or more) open a menu; code 5 is added only
        // when the item has a sell price above 0.
        if (InventoryStore.slotTypes[menuCursor] >= 0) {
          actionPending = true;
          actionIndex = 0;
          initBuffer();
          if (hasText(InventoryStore.slotTypes[menuCursor])) {
            appendByte((byte) 3);
            actionIndex = 1;
          }
          if (ItemInfo.sellPrices[InventoryStore.slotTypes[menuCursor]] > 0) appendByte((byte) 5);
        }
        break;
    }
  }

  /**
   * Handles one key event, using only the topmost active layer: result dialog (resultDialogOpen), quantity
   * picker (quantityPickerOpen), message (showMessage), action menu (actionPending), then the grid.
   */
  private void handleDialogInput() {
    if (resultDialogOpen) {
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
    if (quantityPickerOpen) {
      switch (GameScreen.identity(GameCanvas.lastKey)) {
        case -7:
          quantityPickerOpen = false;
          resultDialogOpen = true;
          GameScreen.closeDialog();
          break;
        case -6:
        case -5:
        case 53:
        case 103:
          quantityPickerOpen = false;
          resultDialogOpen = true;
          // Confirming a quantity of 0 just closes the picker.
          if (count == 0) {
            GameScreen.closeDialog();
            break;
          }
          switch (tabIndex) {
            case 0:
              // The total cost is checked against player.maxHealth before InventoryStore.checkAdd
              // is asked about space.
              if (count * ItemInfo.itemPrices[1 + ((menuCursor < 4 ? menuCursor : menuCursor - 7 + 4))] > player.maxHealth) {
                GameScreen.showDialog(165, 119, 50, "Không đủ vàng!", 1, false, 11);
                break;
              }
              // checkAdd returning -3 means no free space and -1 means the purchase can go ahead;
              // any other value refuses it.
              switch (InventoryStore.checkAdd((byte) (1 + ((menuCursor < 4 ? menuCursor : menuCursor - 7 + 4))), count)) {
                case -3:
                  GameScreen.showDialog(165, 119, 50, "Ba lô đã đầy, cần dọn dẹp!", 1, false, 11);
                  break;
                case -1:
                  spendGold((byte) (1 + ((menuCursor < 4 ? menuCursor : menuCursor - 7 + 4))), count);
                  GameScreen.showDialog(165, 119, 50, "Mua sắm thành công!", 1, false, 16);
                  break;
                default:
                  GameScreen.showDialog(165, 119, 50, "Không thế lấy tiếp mặt hàng!", 1, false, 11);
                  break;
              }
              break;
            case 1: {
              quantityPickerOpen = false;
              resultDialogOpen = true;
              byte slotType = InventoryStore.slotTypes[menuCursor];
              // Selling adds sellPrices times the amount to player.maxHealth and removes the
              // items, with no further check.
              player.maxHealth += ItemInfo.sellPrices[slotType] * count;
              InventoryStore.consume(slotType, count);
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
          if (++repeatTicks > 5) {
            count += 3;
          } else if (repeatTicks % 2 == 0) {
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
              if (count > InventoryStore.getCount(InventoryStore.slotTypes[menuCursor]))
                count = InventoryStore.getCount(InventoryStore.slotTypes[menuCursor]);
              return;
            default:
              return;
          }
        case -3:
        case 52:
        case 102:
          if (++repeatTicks > 5) {
            count -= 3;
          } else if (repeatTicks % 2 == 0) {
            count--;
          }
          if (count < 0) {
            count = 0;
            return;
          }
          break;
        // This held-key value resets repeatTicks, so the next press starts slowly again.
        case 268435455:
          repeatTicks = 0;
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
          GameScreen.playSound(10);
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
          GameScreen.playSound(10);
          break;
        case -1:
        case 50:
        case 116:
          actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
          GameScreen.playSound(10);
          return;
      }
      return;
    }
    // Touch codes from 1001 name a grid slot: the first tap selects the slot and a second tap on
    // the same slot acts on it.
    if (isItemId()) {
      if (GameScreen.identity(GameCanvas.lastKey) - 1001 != menuCursor) {
        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
      } else {
        handleCategorySelect();
      }
    }
    // Codes 1101 and 1102 switch to tab 0 or 1 and reset the selection to slot 0.
    if (GameScreen.identity(GameCanvas.lastKey) >= 1101 && GameScreen.identity(GameCanvas.lastKey) <= 1102
            && GameScreen.identity(GameCanvas.lastKey) - 1101 != tabIndex) {
      tabIndex = GameScreen.identity(GameCanvas.lastKey) - 1101;
      menuCursor = 0;
    }
    switch (GameScreen.identity(GameCanvas.lastKey)) {
      case -7:
        // Back first clears the selection; a second back with nothing selected leaves with
        // setPendingState(1).
        if (menuCursor < 0) {
          setPendingState(1);
          return;
        }
        menuCursor = -1;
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
        if (menuCursor < 0) {
          tabIndex = GameCanvas.nextIndex(tabIndex, 2, true);
          return;
        }
        if (menuCursor % 7 == 6) {
          menuCursor -= 6;
          return;
        }
        menuCursor++;
        return;
      case -3:
      case 52:
      case 102:
        if (menuCursor < 0) {
          tabIndex = GameCanvas.previousIndex(tabIndex, 2, true);
          return;
        }
        if (menuCursor % 7 == 0) {
          menuCursor += 6;
          return;
        }
        menuCursor--;
        return;
      case -2:
      case 56:
      case 98:
        if (menuCursor < 0) menuCursor = 0;
        else if ((menuCursor += 7) >= 35) menuCursor %= 7;
        GameScreen.playSound(9);
        break;
      case -1:
      case 50:
      case 116:
        // Up subtracts a row without wrapping; from the top row the value goes negative, which the
        // other branches read as no selection.
        if (menuCursor >= 0) menuCursor -= 7;
        GameScreen.playSound(9);
        return;
      default:
        break;
    }
  }

/*
 * Drives a five-tab shop and upgrade menu: tabs 0 and 1 sell items with ids 9+row and 13+row, and
 * tabs 2 to 4 raise the level stored in levels[tab-2]. handleUpgradeMenuInput moves tabIndex and
 * menuCursor. A confirm on a row calls beginMenuSelection to build that row's option list.
 * Choosing an option runs showItemDetails, which either shows a description or opens a two-button
 * cost dialog and sets costPromptOpen so later input goes to GameScreen.handleChoiceInput.
 * purchaseSelected carries out the purchase or upgrade, and runMenuCommand separately maps an
 * option code plus command to screen states, quest dialogs and tool repair, all through shared
 * static fields.
 */

    public static void purchaseSelected() {
        // Set before any outcome, so while the resulting dialog is up handleUpgradeMenuInput only lets
        // confirm or back keys through to closeDialog.
        resultDialogOpen = true;
        switch (tabIndex) {
        case 0:
        case 1:
            if (menuCursor > 0) {
                // Item id is 9+row on tab 0 and 13+row on tab 1; its price is compared with
                // player.maxHealth before anything else.
                if (ItemInfo.itemPrices[(tabIndex == 0 ? 9 : 13) + menuCursor] > player.maxHealth) {
                    GameScreen.showDialog(160, 80, 0, "Không đủ vàng!", 1, false, 11);
                    return;
                } else if (isUnlockBitSet(menuCursor + (tabIndex << 2) - 1)) {
                    // When the cooking unlock is missing, break leaves the method without showing
                    // any dialog.
                    if (!isCookingUnlocked((byte) ((tabIndex == 0 ? 9 : 13) + menuCursor))) {
                        break;
                    }
                    // Only a result of -1 charges the item through spendGold; -3 and every other
                    // result show their own refusal dialog and charge nothing.
                    switch (InventoryStore.checkAdd((byte) ((tabIndex == 0 ? 9 : 13) + menuCursor), 1)) {
                    default:
                        GameScreen.showDialog(160, 80, 0, "Không thế lấy tiếp mặt hàng!", 1, false, 11);
                        return;
                    case -1:
                        spendGold((byte) ((tabIndex == 0 ? 9 : 13) + menuCursor), 1);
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
            if (menuCursor > 0) {
                // Example: with levels[0] == 2 only row 2 passes on tab 2; the level becomes 3 and
                // prices[2] is taken off player.maxHealth.
                if (levels[tabIndex - 2] == menuCursor) {
                    if (prices[menuCursor] > player.maxHealth) {
                        GameScreen.showDialog(160, 80, 0, "Không đủ vàng!", 1, false, 11);
                        return;
                    } else {
                        setLevel((byte) (tabIndex - 2), (byte) (menuCursor + 1));
                        player.maxHealth -= prices[menuCursor];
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
                GameScreen.showDialog(160, 80, 0, ItemInfo.itemNames[9 + menuCursor], 1, false, 11);
                return;
            case 1:
                GameScreen.showDialog(160, 80, 0, ItemInfo.itemNames[13 + menuCursor], 1, false, 11);
                return;
            case 2:
            case 3:
            case 4:
                int durability = 0;
                // Durability per row: 0 gives 8, 1 gives 24, 2 gives 40, 3 gives 80.
                switch (menuCursor) {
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
                GameScreen.showDialog(160, 80, 0, new StringBuffer().append("Nâng cấp thành ").append(levelNames[menuCursor]).append(suffixNames[tabIndex - 2]).append("Công cụ, số lượng thu được mỗi lần").append(1 + menuCursor).append("-").append(3 + menuCursor).append(" cá, độ bền: ").append(durability).toString(), 1, false, 11);
                return;
            }
        case 4:
        case 19:
            // With costPromptOpen set, handleUpgradeMenuInput hands every key to GameScreen.handleChoiceInput until
            // it is cleared again.
            costPromptOpen = true;
            GameScreen.dialogIcon = 1;
            // Cost comes from ItemInfo.itemPrices for tabs 0 and 1 and from prices for tabs 2 to
            // 4, the same values purchaseSelected checks.
            GameScreen.showDialog(160, 80, 0, new StringBuffer().append("Cần tiêu tốn ").append(tabIndex <= 1 ? ItemInfo.itemPrices[(tabIndex == 0 ? 9 : 13) + menuCursor] : prices[menuCursor]).append("Vàng").toString(), 2, false, 11);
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
            if (isUnlockBitSet(menuCursor)) {
                if (hasText((byte) (9 + menuCursor))) {
                    appendByte((byte) 3);
                    return;
                }
                break;
            } else if (isCookingUnlocked((byte) (9 + menuCursor))) {
                appendByte((byte) 4);
                if (hasText((byte) (9 + menuCursor))) {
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
            if (isUnlockBitSet(4 + menuCursor)) {
                if (hasText((byte) (13 + menuCursor))) {
                    appendByte((byte) 3);
                    return;
                }
                break;
            } else if (isCookingUnlocked((byte) (13 + menuCursor))) {
                appendByte((byte) 4);
                if (hasText((byte) (13 + menuCursor))) {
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
            if (levels[0] >= menuCursor + 1) {
                appendByte((byte) 3);
                return;
            } else if (isStationUnlocked((byte) (menuCursor + 1))) {
                appendByte((byte) 19);
                appendByte((byte) 3);
                return;
            } else {
                actionPending = false;
                actionIndex = 0;
                return;
            }
        case 3:
            if (levels[1] >= menuCursor + 1) {
                appendByte((byte) 3);
                return;
            } else if (isStationUnlocked((byte) (menuCursor + 1))) {
                appendByte((byte) 19);
                appendByte((byte) 3);
                return;
            } else {
                actionPending = false;
                actionIndex = 0;
                return;
            }
        case 4:
            if (levels[2] >= menuCursor + 1) {
                appendByte((byte) 3);
                return;
            } else if (isStationUnlocked((byte) (menuCursor + 1))) {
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
     * Handles one key per call in three modes: costPromptOpen hands off to GameScreen, a shown message
     * or resultDialogOpen flag limits input to closing the dialog, and otherwise keys drive either the option
     * submenu or the tab list.
     */
    private void handleUpgradeMenuInput() {
        if (costPromptOpen) {
            GameScreen.handleChoiceInput(2, false);
            return;
        } else if (!showMessage && !resultDialogOpen) {
            if (actionPending) {
                // A return of 2 means the already highlighted option was tapped again; its action
                // runs and the key switch below still runs.
                if (pollKeyChange() == 2) {
                    showItemDetails();
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                case -7:
                    actionPending = false;
                    GameScreen.playSound(10);
                    return;
                case -1:
                case 50:
                case 116:
                    // Wraps around the option list, so stepping back from the first entry lands on
                    // the last.
                    actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                    GameScreen.playSound(9);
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
                    actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                    GameScreen.playSound(9);
                    break;
                }
                return;
            }
            // Codes from 1001 pick a list row, codes 1101..1106 pick a tab.
            if (isItemId()) {
                // First tap on a row only highlights it; a second tap on the same row opens its
                // options.
                if (menuCursor != GameScreen.identity(GameCanvas.lastKey) - 1001) {
                    menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                    GameScreen.playSound(9);
                } else {
                    beginMenuSelection();
                }
            }
            // A tab code only resets the row when it names a different tab.
            if (GameScreen.identity(GameCanvas.lastKey) >= 1101 && GameScreen.identity(GameCanvas.lastKey) <= 1106 && tabIndex != GameScreen.identity(GameCanvas.lastKey) - 1101) {
                tabIndex = GameScreen.identity(GameCanvas.lastKey) - 1101;
                menuCursor = 0;
            }
            switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                menuCursor = 0;
                // Left and right keys cycle tabs 0..4 with wrap-around, always starting at row 0.
                tabIndex = GameCanvas.nextIndex(tabIndex, 5, true);
                return;
            case -3:
            case 52:
            case 102:
                menuCursor = 0;
                tabIndex = GameCanvas.previousIndex(tabIndex, 5, true);
                return;
            case -2:
            case 56:
            case 98:
                // Rows wrap within 0..3 regardless of tab.
                menuCursor = GameCanvas.nextIndex(menuCursor, 4, true);
                return;
            case -1:
            case 50:
            case 116:
                menuCursor = GameCanvas.previousIndex(menuCursor, 4, true);
                return;
            default:
                return;
            }
            return;
        } else {
            // While a message or purchase dialog is up, only confirm and back keys reach
            // closeDialog; all others are ignored.
            switch (GameScreen.identity(GameCanvas.lastKey)) {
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
            switch (targetMonster) {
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
            sprites[findQuestIndex(targetMonster)].talk();
            return;
        case 14:
            switch (targetMonster) {
            default:
                // For other commands the quest slot decides: state 2 opens the alternate or
                // fallback code depending on isComplete, state 3 the result code, anything else
                // nothing.
                switch (QuestManager.getState(QuestManager.questForNpc(targetMonster), false)) {
                case 2:
                    if (QuestManager.isComplete(QuestManager.questForNpc(targetMonster), false)) {
                        open(QuestManager.handInScript(QuestManager.questForNpc(targetMonster)), true);
                        return;
                    }
                    open(QuestManager.reminderScript(QuestManager.questForNpc(targetMonster)), true);
                    return;
                case 3:
                    open(QuestManager.offerScript(QuestManager.questForNpc(targetMonster)), true);
                    return;
                default:
                    return;
                }
            case 0:
                // Opens the first slot in state 3 at code 77 + 2*slot; e.g. slot 2 opens 81.
                for (int slot = 0; slot <= 4; slot++) {
                    if (QuestManager.getState(slot, true) == 3) {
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
                if (QuestManager.slotIds[0] == 0) {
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
            switch (targetMonster) {
            case 6:
                if (toolDurability[1] >= fullToolDurability(levels[1])) {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời ko cần sửa", 1, false, 11);
                    break;
                } else if (levels[1] > 0) {
                    // Only enough funds returns with state 49 after a confirm dialog; every
                    // refusal, and any unlisted command, falls through to state 46.
                    if (player.maxHealth >= repairCost((byte) 1)) {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(repairCost((byte) 1)).append("# vàng, có sửa chữa không?").toString(), 2, false, 11);
                        setPendingState(49);
                        return;
                    } else {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(repairCost((byte) 1)).append("# vàng, chưa đủ phí sửa chữa!").toString(), 1, false, 11);
                        break;
                    }
                } else {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời hết công cụ, không thể sửa chữa!", 1, false, 11);
                    break;
                }
            case 19:
                if (toolDurability[0] >= fullToolDurability(levels[0])) {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời ko cần sửa", 1, false, 11);
                    break;
                } else if (levels[0] > 0) {
                    if (player.maxHealth >= repairCost((byte) 0)) {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(repairCost((byte) 0)).append("# vàng, có sửa chữa không?").toString(), 2, false, 11);
                        setPendingState(49);
                        return;
                    } else {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(repairCost((byte) 0)).append("# vàng, chưa đủ phí sửa chữa!").toString(), 1, false, 11);
                        break;
                    }
                } else {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời hết công cụ, không thể sửa chữa!", 1, false, 11);
                    break;
                }
            case 2:
                if (toolDurability[2] >= fullToolDurability(levels[2])) {
                    GameScreen.showDialog(160, 119, 0, "Tạm thời ko cần sửa", 1, false, 11);
                    break;
                } else if (levels[2] > 0) {
                    if (player.maxHealth >= repairCost((byte) 2)) {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(repairCost((byte) 2)).append("# vàng, có sửa chữa không?").toString(), 2, false, 11);
                        setPendingState(49);
                        return;
                    } else {
                        GameScreen.showDialog(160, 119, 0, new StringBuffer().append("Cần #").append(repairCost((byte) 2)).append("# vàng, chưa đủ phí sửa chữa!").toString(), 1, false, 11);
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
            if (actionIndex != GameScreen.identity(GameCanvas.lastKey) - 1001) {
                actionIndex = GameScreen.identity(GameCanvas.lastKey) - 1001;
                GameScreen.playSound(9);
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
        for (byte itemId = 9; itemId <= 16; itemId++) {
            if (InventoryStore.contains(itemId)) {
                return true;
            }
        }
        return false;
    }

    private void syncTab() {
        // Maps tab codes 1101..1106 to pending states 10..15, skipping when frameTick already
        // equals the target so a repeated tap does not reselect.
        if (GameScreen.identity(GameCanvas.lastKey) >= 1101 && GameScreen.identity(GameCanvas.lastKey) <= 1106 && frameTick != 10 + (GameScreen.identity(GameCanvas.lastKey) - 1101)) {
            setPendingState(10 + (GameScreen.identity(GameCanvas.lastKey) - 1101));
            GameScreen.playSound(9);
        }
    }

/*
 * Turns one frame of key and touch input into game actions by switching on the static state value.
 * It covers walking, attacking, gathering and shortcuts on the map (state 1), a ring of six menu
 * tabs (states 10 to 15), the kitchen (18 and 19), the shop (42), a free cursor (17) and scrolling
 * text (16 and 60), plus many message states that only wait for a confirm key. Each state reads
 * GameScreen.identity for pressed keys and, where movement or repeat is needed, for held keys.
 * Codes from 1001 and 1101 upward are touch targets, turned into list or tab indices by
 * subtracting that base. Screen changes always go through setPendingState, and the cursor fields
 * menuCursor, actionIndex, tabIndex, questListTop and scrollTop are shared by every menu, so a state
 * relies on the values left by the one before unless it resets them itself. Inventory, units and
 * the player are read and changed through static fields and the InventoryStore, Formulas and
 * Screen helpers.
 */

    // Arrow, fire and soft keys (-1..-7) share their cases with the matching digit and letter keys.
    public final void handleInput() {
        switch (frameTick) {
            case 1:
                // A warning raised on the map blocks all other map input until a confirm key
                // closes it, and this holds only while GameScreen.dialogIcon is 1.
                if (messageShown && GameScreen.dialogIcon == 1) {
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeDialog();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Map input runs only while no dialog is fully open and no sequence is pending.
                if (GameScreen.keyWhenDialogOpen(4) <= 0 && !autoSave) {
                    // A touch on a shortcut slot becomes its index by subtracting 1001; the key
                    // switch below still runs for the same press.
                    if (isItemId()) {
                        useSlot(GameScreen.identity(GameCanvas.lastKey) - 1001);
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        // Key -6 opens the menu ring at state 10 unless openingBattle is set.
                        case -6:
                            if (!openingBattle) {
                                GameScreen.playSound(10);
                                setPendingState(10);
                            }
                            break;
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            // When isBusy() is true, the confirm press is swallowed and the method
                            // returns without reading held keys.
                            if (!isBusy()) {
                                // Scanning first lets findTalkTarget report a unit in reach; the
                                // assignment also keeps the result in targetMonster for the
                                // following states.
                                ((PlayerUnit) player).pickUpDrop(true);
                                if ((targetMonster = ((PlayerUnit) player).findTalkTarget()) >= 0) {
                                    ((Monster) sprites[findQuestIndex(targetMonster)]).updateDirection();
                                    setPendingState(45);
                                    return;
                                }
                                // The object ahead is checked with true and then read with false;
                                // kind 4 raises the warning, kind 5 falls through to the held-key
                                // checks, and any other kind starts gathering with action 25.
                                if (((PlayerUnit) player).findGatherSpot(true) >= 0) {
                                    switch (((PlayerUnit) player).findGatherSpot(false)) {
                                        case 4:
                                            messageShown = true;
                                            GameScreen.showDialog(160, 119, 0, "Kh\u00f4ng \u0111\u1ee7 \u0111\u1ed9 b\u1ec1n", 0, true,
                                                    11);
                                            return;
                                        case 5:
                                            break;
                                        default:
                                            player.faceGatherSpot();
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
                            useSlot(5);
                            break;
                        case 42: // '*'
                        case 117: // 'u'
                            useSlot(4);
                            break;
                        // '0' or 'm' opens state 2 unless openingBattle is set, and returns so held
                        // keys are not read in the same call.
                        case 48: // '0'
                        case 109: // 'm'
                            if (!openingBattle) {
                                GameScreen.playSound(10);
                                setPendingState(2);
                            }
                            return;
                        case 49: // '1'
                        case 114: // 'r'
                            useSlot(0);
                            break;
                        case 51: // '3'
                        case 121: // 'y'
                            useSlot(1);
                            break;
                        case 55: // '7'
                        case 118: // 'v'
                            useSlot(2);
                            break;
                        case 57: // '9'
                        case 110: // 'n'
                            useSlot(3);
                            break;
                        default:
                            break;
                    }
                    // Held keys drive continuous actions: attacking while fire is held in battle,
                    // and one step of movement per call for each direction.
                    switch (GameScreen.identity(GameCanvas.heldKey)) {
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            if (Screen.isActive() && !isBusy()) {
                                // From action 0 or 1, a held fire key starts a new attack as
                                // action 2; during action 2 it can only queue the next combo
                                // step; in any other action the key has no effect.
                                if (player.actionState != 1 && player.actionState != 0) {
                                    if (player.actionState == 2 && !player.comboQueued) {
                                        // Looks for the pair of consecutive ATTACK_FRAMES entries
                                        // whose range, from the previous entry up to but not
                                        // including the current one, holds actionFrame, and sets
                                        // comboQueued only if actionFrame is also above 1; the
                                        // method returns whether or not such a band is found.
                                        for (int frame = 1; frame < PlayerUnit.ATTACK_FRAMES.length; frame++) {
                                            if (player.actionFrame >= PlayerUnit.ATTACK_FRAMES[frame - 1]
                                                    && player.actionFrame < PlayerUnit.ATTACK_FRAMES[frame]
                                                    && player.actionFrame > 1) {
                                                player.comboQueued = true;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    break;
                                }
                                // faceNearbyEnemy runs before setAction(2), and the return skips the
                                // idle reset at the end of this switch.
                                ((PlayerUnit) player).faceNearbyEnemy();
                                player.setAction((byte) 2);
                                return;
                            }
                            break;
                        case -4:
                        case 54: // '6'
                        case 104: // 'h'
                            if (!isBusy()) {
                                // Directions passed to move: '6' gives 3, '4' gives 2, '8' gives 1
                                // and '2' gives 0.
                                ((PlayerUnit) player).walk((byte) 3);
                                return;
                            }
                            break;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            if (!isBusy()) {
                                ((PlayerUnit) player).walk((byte) 2);
                                return;
                            }
                            break;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            if (!isBusy()) {
                                ((PlayerUnit) player).walk((byte) 1);
                                return;
                            }
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            if (!isBusy()) {
                                ((PlayerUnit) player).walk((byte) 0);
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
                switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                // syncTab runs for '4' and for unmatched keys, because the soft keys and '6'
                // return first.
                syncTab();
                return;
            case 11:
                // Open prompts and notices take the input before the popup and the grid, in this
                // order.
                if (discardPromptOpen) {
                    GameScreen.handleChoiceInput(2, true);
                    return;
                }
                if (slotPickerOpen) {
                    GameScreen.handleChoiceInput(6, true);
                    return;
                }
                if (showMessage) {
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeDialog();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (actionPending) {
                    // A touch result of 2 applies the option just as the confirm key does; the key
                    // switch still runs afterwards.
                    if (pollKeyChange() == 2) {
                        selectSkill();
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                            GameScreen.playSound(10);
                            actionPending = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            selectSkill();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            GameScreen.playSound(9);
                            // actionIndex steps through the options with GameCanvas.nextIndex, bounded
                            // by actionCodes.length.
                            actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            GameScreen.playSound(9);
                            actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (isItemId()) {
                    // The first touch on a cell only moves the selection there; a second touch on
                    // the same cell selects the item.
                    if (menuCursor != GameScreen.identity(GameCanvas.lastKey) - 1001) {
                        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                        GameScreen.playSound(9);
                        return;
                    }
                    showMenu();
                    return;
                }
                // The grid has 7 columns and 5 rows; a negative selection means the tab bar
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                        // Back from the grid moves focus to the tab bar with -1; back from the tab
                        // bar leaves for the map.
                        if (menuCursor < 0) {
                            setPendingState(1);
                            return;
                        }
                        menuCursor = -1;
                        GameScreen.playSound(9);
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        showMenu();
                        break;
                    case -4:
                    case 54: // '6'
                    case 104: // 'h'
                        // On the tab bar, '6' goes to the next tab, state 12; in the grid it moves
                        // right and wraps within the row, so 13, the last column of row 1, becomes
                        // 7.
                        if (menuCursor < 0) {
                            setPendingState(12);
                        } else if (menuCursor % 7 == 6) {
                            menuCursor -= 6;
                        } else {
                            menuCursor++;
                        }
                        GameScreen.playSound(9);
                        break;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        // On the tab bar, '4' goes to state 10; in the grid a left move from the
                        // first column wraps to the last, so 14 becomes 20.
                        if (menuCursor < 0) {
                            setPendingState(10);
                        } else if (menuCursor % 7 == 0) {
                            menuCursor += 6;
                        } else {
                            menuCursor--;
                        }
                        GameScreen.playSound(9);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        // Down from the tab bar lands on cell 0; from the last row it wraps to the
                        // top row of the same column, so 30 becomes 37 and then 2.
                        if (menuCursor < 0) {
                            menuCursor = 0;
                        } else if ((menuCursor += 7) >= 35) {
                            menuCursor %= 7;
                        }
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        // Up from the top row makes selection negative, which puts focus on the
                        // tab bar; for example 3 becomes -4.
                        if (menuCursor >= 0) {
                            menuCursor -= 7;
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
                syncTab();
                return;
            case 12:
                // State 12 has no item prompt, so a confirm prompt comes first, then a notice,
                // then the popup.
                if (slotPickerOpen) {
                    GameScreen.handleChoiceInput(6, true);
                    return;
                }
                if (showMessage) {
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeDialog();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (actionPending) {
                    if (pollKeyChange() == 2) {
                        // A touch result of 2 closes the popup on entry 0 and applies any other
                        // entry.
                        switch (actionIndex) {
                            case 0:
                                actionPending = false;
                                break;
                            default:
                                showBuyInfo();
                                break;
                        }
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                            GameScreen.playSound(10);
                            actionPending = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            showBuyInfo();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                            GameScreen.playSound(9);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                            GameScreen.playSound(9);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (isItemId()) {
                    // A touch moves the selection straight to the touched row, and a scrollTop
                    // left at -1 by an earlier up move is reset to 0.
                    menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    GameScreen.playSound(9);
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                        // Back breaks rather than returns here, so syncTab still runs after
                        // the move to the map is requested.
                        if (menuCursor < 0) {
                            setPendingState(1);
                            break;
                        }
                        menuCursor = -1;
                        GameScreen.playSound(9);
                        break;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        // Confirm on the tab bar enters the list at row 0; on a row it opens the
                        // popup only if hasLevel(menuCursor) is true, with option codes 12 and 3
                        // and actionIndex 1.
                        if (menuCursor < 0) {
                            menuCursor = 0;
                            scrollTop = 0;
                        } else if (hasLevel(menuCursor)) {
                            actionPending = true;
                            actionIndex = 1;
                            initBuffer();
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
                        if (menuCursor < 0) {
                            menuCursor = 0;
                            scrollTop = 0;
                        } else {
                            // Five rows are visible at a time
                            if (++menuCursor >= scrollTop + 5) {
                                scrollTop++;
                            }
                            if (menuCursor > 10) {
                                menuCursor = 0;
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
                        if (menuCursor >= 0 && --menuCursor < scrollTop) {
                            scrollTop--;
                        }
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                syncTab();
                return;
            case 13:
                if (showMessage) {
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeDialog();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (actionPending) {
                    // In state 13 a touch result of 2 closes the popup on entry 0 and calls
                    // showSellInfo on entry 1; other entries do nothing.
                    if (pollKeyChange() == 2) {
                        switch (actionIndex) {
                            case 0:
                                actionPending = false;
                                break;
                            case 1:
                                showSellInfo();
                                break;
                            default:
                                break;
                        }
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                            GameScreen.playSound(10);
                            actionPending = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            showSellInfo();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            GameScreen.playSound(10);
                            actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            GameScreen.playSound(10);
                            actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (isItemId()) {
                    // A touch on the row already selected confirms it; a touch elsewhere only
                    // moves the selection.
                    if (menuCursor == GameScreen.identity(GameCanvas.lastKey) - 1001) {
                        confirmSelect();
                    } else {
                        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                        GameScreen.playSound(9);
                    }
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                        GameScreen.playSound(10);
                        if (menuCursor < 0) {
                            setPendingState(1);
                            return;
                        }
                        menuCursor = -1;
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
                        menuCursor = ++menuCursor % 3;
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        // Up stops at -1, which is the tab bar.
                        if (menuCursor >= 0) {
                            menuCursor--;
                        }
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                syncTab();
                return;
            case 14:
                if (actionPending) {
                    // pollKeyChange is read once per call, and only result 2 applies the option.
                    switch (pollKeyChange()) {
                        case 2:
                            clearSelected();
                            break;
                        default:
                            break;
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                            GameScreen.playSound(9);
                            actionPending = false;
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            clearSelected();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                            GameScreen.playSound(10);
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                            GameScreen.playSound(10);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                        GameScreen.playSound(10);
                        if (menuCursor < 0) {
                            setPendingState(1);
                            return;
                        }
                        menuCursor = -1;
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.playSound(10);
                        // Confirm from the tab bar enters row 0; on a row it opens a popup with
                        // option code 1 and actionIndex 1.
                        if (menuCursor < 0) {
                            menuCursor = 0;
                            break;
                        }
                        actionPending = true;
                        actionIndex = 1;
                        initBuffer();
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
                        // Rows come from QuestManager.entryCount; with no entries these keys only play a
                        // sound. Down wraps, so with 4 entries row 3 becomes 0.
                        if (QuestManager.entryCount > 0) {
                            if (menuCursor < 0) {
                                menuCursor = 0;
                            } else {
                                menuCursor = ++menuCursor % QuestManager.entryCount;
                            }
                        }
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        if (QuestManager.entryCount > 0 && menuCursor >= 0) {
                            menuCursor--;
                        }
                        GameScreen.playSound(9);
                        break;
                    // Touch codes 1001 to 1004 select rows 0 to 3 directly.
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                syncTab();
                return;
            case 15:
                // The exit prompt and the save-blocked notice take input before the five system
                // entries.
                if (exitPromptOpen) {
                    GameScreen.handleChoiceInput(2, true);
                    return;
                }
                if (saveBlockedNoticeOpen) {
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -6:
                        case -5:
                        case 53: // '5'
                        case 103: // 'g'
                            GameScreen.closeDialog();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                        GameScreen.playSound(10);
                        setPendingState(1);
                        break;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        // Entry 0 is refused with a notice while Screen.isActive() is true;
                        // otherwise entries 0 and 1 set saveScreenOrigin to 2 before opening screens
                        // 14 and 15. Entry 2 opens screen 9, entry 3 moves to the text state 60,
                        // and entry 4 asks for confirmation.
                        switch (menuCursor) {
                            case 0:
                                if (Screen.isActive()) {
                                    saveBlockedNoticeOpen = true;
                                    GameScreen.showDialog(160, 119, 0,
                                            "Kh\u00f4ng th\u1ec3 l\u01b0u tr\u1eef khi chi\u1ebfn \u0111\u1ea5u, h\u00e3y v\u1ec1 \u0110\u00e0o Nguy\u00ean th\u00f4n \u0111\u1ec3 l\u01b0u tr\u1eef",
                                            1, false, 11);
                                    break;
                                }
                                saveScreenOrigin = 2;
                                GameScreen.requestState(14);
                                break;
                            case 1:
                                saveScreenOrigin = 2;
                                GameScreen.requestState(15);
                                break;
                            case 2:
                                GameScreen.requestState(9);
                                break;
                            case 3:
                                setPendingState(60);
                                break;
                            case 4:
                                exitPromptOpen = true;
                                GameScreen.showDialog(160, 119, 0, "C\u00f3 v\u1ec1 menu ch\u00ednh kh\u00f4ng?", 2, false, 11);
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
                        menuCursor = GameCanvas.nextIndex(menuCursor, 5, true);
                        GameScreen.playSound(9);
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        menuCursor = GameCanvas.previousIndex(menuCursor, 5, true);
                        GameScreen.playSound(9);
                        break;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                syncTab();
                return;
            case 16:
                // Scrolling reads held keys so it repeats every call; 12 lines are visible, so
                // with 20 text lines textScroll stops at 8.
                switch (GameScreen.identity(GameCanvas.heldKey)) {
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        if (GameScreen.textScroll + 12 < GameScreen.textLines.length) {
                            GameScreen.textScroll++;
                        }
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        if (GameScreen.textScroll > 0) {
                            GameScreen.textScroll--;
                        }
                        break;
                    default:
                        break;
                }
                // Any confirm or soft key returns to previousState.
                switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                // While revealingArea is set, the cursor state ignores all input.
                if (!revealingArea) {
                    // Touch codes 1001 to 1020 address cursorPositions: touching the target that
                    // findHitIndex reports activates it, and touching any other target first moves
                    // the cursor to that target's point.
                    if (GameScreen.identity(GameCanvas.lastKey) >= 1001 && GameScreen.identity(GameCanvas.lastKey) <= 1020) {
                        if (findHitIndex() == GameScreen.identity(GameCanvas.lastKey) - 1001) {
                            handleTouch();
                        } else {
                            cursorX = cursorPositions[GameScreen.identity(GameCanvas.lastKey) - 1001][0];
                            cursorY = cursorPositions[GameScreen.identity(GameCanvas.lastKey) - 1001][1];
                        }
                    }
                    switch (GameScreen.identity(GameCanvas.heldKey)) {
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
                            cursorAccelTick = 0;
                            cursorStep = 3;
                            break;
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
                        case -7:
                            GameScreen.playSound(10);
                            // Back leaves through a transition instead of setPendingState.
                            GameScreen.enterArea(0, 500, 275, (byte) 2, true);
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
                switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                        if (isUnlockBitSet(dishCount = (tabIndex << 2) + menuCursor)) {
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
                        menuCursor = 0;
                        GameScreen.playSound(9);
                        return;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        GameScreen.playSound(9);
                        menuCursor = GameCanvas.nextIndex(menuCursor, 4, true);
                        return;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        GameScreen.playSound(9);
                        menuCursor = GameCanvas.previousIndex(menuCursor, 4, true);
                        return;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        GameScreen.playSound(9);
                        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                        return;
                    // Touch codes 1101 and 1102 pick tab 0 or tab 1; touching the current tab does
                    // nothing.
                    case 1101:
                    case 1102:
                        if (tabIndex != GameScreen.identity(GameCanvas.lastKey) - 1101) {
                            tabIndex = GameScreen.identity(GameCanvas.lastKey) - 1101;
                            menuCursor = 0;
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
                        switch (GameScreen.identity(GameCanvas.lastKey)) {
                            case -7:
                            case -6:
                            case -5:
                            case 53: // '5'
                            case 103: // 'g'
                                GameScreen.closeDialog();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (GameScreen.identity(GameCanvas.heldKey)) {
                        case -4:
                        case 54: // '6'
                        case 104: // 'h'
                            // While a key is held, the amount changes on every second tick for the
                            // first eight ticks and on every tick after that: ticks 2, 4, 6 and 8,
                            // then 9, 10 and so on. The amount stays between 0 and
                            // computeCookTime(dishCount).
                            repeatTicks++;
                            if (count < computeCookTime(dishCount) && (repeatTicks % 2 == 0 || repeatTicks > 8)) {
                                count++;
                            }
                            break;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            repeatTicks++;
                            if (count > 0 && (repeatTicks % 2 == 0 || repeatTicks > 8)) {
                                count--;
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
                    byte dish = (byte) (1 + dishCount);
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                            if (count > 0) {
                                switch (InventoryStore.checkAdd(dish, count)) {
                                    case -3:
                                    case -2:
                                        cookNoticeShown = true;
                                        GameScreen.showDialog(160, 119, 0,
                                                "Ba l\u00f4 \u0111\u00e3 \u0111\u1ea7y, c\u1ea7n d\u1ecdn d\u1eb9p!", 1,
                                                false, 11);
                                        return;
                                    case -1:
                                        {
                                            // The dish is added before the ingredients are taken.
                                            // For recipe 0 with count 3, the loop passes
                                            // items 17, 18 and 19 with 3 each, since every
                                            // cookingDivisors entry is 1.
                                            InventoryStore.add((byte) (1 + dishCount), count);
                                            if (dishCount < 4) {
                                                for (int slot = 0; slot < 3; slot++) {
                                                    InventoryStore.consume(cookingIngredients[dishCount][slot],
                                                            count * cookingDivisors[dishCount][slot]);
                                                }
                                            } else {
                                                // Recipes 4 to 7 read row dishCount - 4, so recipe
                                                // 5 uses row 1; the three entries are consumed one
                                                // by one and the fourth through consumeGroup.
                                                for (int slot = 0; slot < 3; slot++) {
                                                    InventoryStore.consume(cookingRewards[dishCount - 4][slot],
                                                            count * cookingFlags[slot]);
                                                }
                                                InventoryStore.consumeGroup(cookingRewards[dishCount - 4][3],
                                                        count * cookingFlags[3]);
                                            }
                                            cookNoticeShown = true;
                                            // The success message shows count and the dish
                                            // name from ItemInfo.names, at the same index as the
                                            // item added.
                                            GameScreen.showDialog(160, 119, 0,
                                                    new StringBuffer("N\u1ea5u \u0103n th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c ")
                                                    .append(count).append(" c\u00e1i").append(ItemInfo.itemNames[1 + dishCount]).toString(), 1,
                                                    false, 16);
                                            return;
                                        }
                                    default:
                                        cookNoticeShown = true;
                                        GameScreen.showDialog(160, 119, 0,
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
                // Input in state 29 waits for advancePage, then either finishes the pending
                // sequence or returns to the map.
                if (advancePage()) {
                    if (autoSave) {
                        onHide();
                        return;
                    }
                    setPendingState(1);
                }
                return;
            case 30:
                return;
            case 34:
                clearAutoFire();
                return;
            case 36:
                // A press counts only after endTimer passes 12; the no-key code 268435455 is
                // excluded, and input is cleared before screen 2 opens.
                if (endTimer > 12 && GameScreen.identity(GameCanvas.lastKey) != 268435455) {
                    GameScreen.clearInput();
                    GameScreen.requestState(2);
                }
                return;
            case 37:
                // Only a key whose character is 48, the digit '0', closes this message.
                if (GameScreen.identity(GameScreen.identity(GameCanvas.lastKey)) == 48) {
                    GameScreen.closeDialog();
                }
                break;
            case 42:
                // While any of the trade, sell or buy notices is shown, the shop input can only
                // close it through the last switch.
                if (!commissionNoticeOpen && !rewardNoticeOpen && !hasLostItems) {
                    if (askedToBuy) {
                        GameScreen.handleChoiceInput(2, true);
                        return;
                    }
                    if (actionPending) {
                        if (pollKeyChange() == 2) {
                            handleActionMenu();
                        }
                        switch (GameScreen.identity(GameCanvas.lastKey)) {
                            case -7:
                                GameScreen.playSound(10);
                                actionPending = false;
                                return;
                            case -6:
                            case -5:
                            case 53: // '5'
                            case 103: // 'g'
                                handleActionMenu();
                                return;
                            case -2:
                            case 56: // '8'
                            case 98: // 'b'
                                GameScreen.playSound(9);
                                actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                                break;
                            case -1:
                            case 50: // '2'
                            case 116: // 't'
                                GameScreen.playSound(9);
                                actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    if (isItemId()) {
                        menuCursor = GameScreen.identity(GameCanvas.lastKey) - 1001;
                        GameScreen.playSound(9);
                    }
                    switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                            // last entry when QuestManager.isComplete accepts commissionIds[menuCursor].
                            if (questListSize > 0) {
                                actionPending = true;
                                actionIndex = 1;
                                initBuffer();
                                appendByte((byte) 1);
                                switch (tabIndex) {
                                    case 0:
                                        appendByte((byte) 2);
                                        return;
                                    case 1:
                                        if (QuestManager.isComplete(commissionIds[menuCursor], true)) {
                                            appendByte((byte) 18);
                                            actionIndex = actionCodes.length - 1;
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
                            menuCursor = 0;
                            questListTop = 0;
                            // Changing tab restarts the list at row 0 and calls updateCommissionList for the
                            // new tab; there are three tabs.
                            tabIndex = GameCanvas.nextIndex(tabIndex, 3, true);
                            updateCommissionList();
                            return;
                        case -3:
                        case 52: // '4'
                        case 102: // 'f'
                            GameScreen.playSound(9);
                            menuCursor = 0;
                            questListTop = 0;
                            tabIndex = GameCanvas.previousIndex(tabIndex, 3, true);
                            updateCommissionList();
                            return;
                        case -2:
                        case 56: // '8'
                        case 98: // 'b'
                            GameScreen.playSound(9);
                            switch (tabIndex) {
                                case 0:
                                    // The row count depends on the tab: firstTabSize,
                                    // secondTabSize or thirdTabSize. After the move, questListTop
                                    // follows: with questListTop 0 and selection 5, 5 - 5 >= 0 holds
                                    // and questListTop becomes 1.
                                    menuCursor = GameCanvas.nextIndex(menuCursor, QuestManager.firstTabSize, false);
                                    break;
                                case 1:
                                    menuCursor = GameCanvas.nextIndex(menuCursor, QuestManager.secondTabSize, false);
                                    break;
                                case 2:
                                    menuCursor = GameCanvas.nextIndex(menuCursor, QuestManager.thirdTabSize, false);
                                    break;
                                default:
                                    break;
                            }
                            if (menuCursor - 5 >= questListTop) {
                                questListTop++;
                                return;
                            }
                            break;
                        case -1:
                        case 50: // '2'
                        case 116: // 't'
                            GameScreen.playSound(9);
                            switch (tabIndex) {
                                case 0:
                                    menuCursor = GameCanvas.previousIndex(menuCursor, QuestManager.firstTabSize, false);
                                    break;
                                case 1:
                                    menuCursor = GameCanvas.previousIndex(menuCursor, QuestManager.secondTabSize, false);
                                    break;
                                case 2:
                                    menuCursor = GameCanvas.previousIndex(menuCursor, QuestManager.thirdTabSize, false);
                                    break;
                                default:
                                    break;
                            }
                            // Up scrolls the list when the selection goes above questListTop.
                            if (questListTop > menuCursor) {
                                questListTop--;
                                return;
                            }
                            break;
                        case 1101:
                        case 1102:
                        case 1103:
                            // Touch codes 1101 to 1103 pick a tab; touching the current tab is
                            // ignored.
                            if (tabIndex != GameScreen.identity(GameCanvas.lastKey) - 1101) {
                                GameScreen.playSound(9);
                                menuCursor = 0;
                                questListTop = 0;
                                tabIndex = GameScreen.identity(GameCanvas.lastKey) - 1101;
                                updateCommissionList();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeDialog();
                        break;
                    default:
                        break;
                }
                return;
            // States 43 and 44 hand all input to their own handlers.
            case 43:
                handleUpgradeMenuInput();
                return;
            case 44:
                handleDialogInput();
                return;
            case 45:
                // In state 45, a touch result of 2 and a confirm key both apply the highlighted
                // option; back returns to the map.
                switch (pollKeyChange()) {
                    case 2:
                        runMenuCommand();
                        GameScreen.playSound(10);
                        break;
                    default:
                        break;
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                        GameScreen.playSound(10);
                        setPendingState(1);
                        return;
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        runMenuCommand();
                        GameScreen.playSound(10);
                        break;
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        actionIndex = GameCanvas.nextIndex(actionIndex, actionCodes.length, true);
                        GameScreen.playSound(9);
                        return;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        actionIndex = GameCanvas.previousIndex(actionIndex, actionCodes.length, true);
                        GameScreen.playSound(9);
                        return;
                    default:
                        break;
                }
                return;
            // States 46, 48 and 52 only wait for a key to close their message; 52 also accepts key
            // -7, which 46 and 48 do not.
            case 46:
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeDialog();
                        break;
                    default:
                        break;
                }
                return;
            case 47:
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        // Confirming this message restores the player's health to
                        // Formulas.getMaxHealth before closing it.
                        player.health = Formulas.getMaxHealth(player);
                        GameScreen.closeDialog();
                        break;
                    default:
                        break;
                }
                return;
            case 48:
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeDialog();
                        break;
                    default:
                        break;
                }
                return;
            case 49:
                // States 49 and 51 pass false to handleChoiceInput, where the menu prompts pass true.
                GameScreen.handleChoiceInput(2, false);
                return;
            case 51:
                GameScreen.handleChoiceInput(2, false);
                return;
            case 52:
                switch (GameScreen.identity(GameCanvas.lastKey)) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // '5'
                    case 103: // 'g'
                        GameScreen.closeDialog();
                        break;
                    default:
                        break;
                }
                return;
            case 60:
                // Uses the same 12-line scrolling as state 16.
                switch (GameScreen.identity(GameCanvas.heldKey)) {
                    case -2:
                    case 56: // '8'
                    case 98: // 'b'
                        if (GameScreen.textScroll + 12 < GameScreen.textLines.length) {
                            GameScreen.textScroll++;
                        }
                        break;
                    case -1:
                    case 50: // '2'
                    case 116: // 't'
                        if (GameScreen.textScroll > 0) {
                            GameScreen.textScroll--;
                        }
                        break;
                    default:
                        break;
                }
                switch (GameScreen.identity(GameCanvas.lastKey)) {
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
                        GameScreen.textScroll = 0;
                        // A page change resets the scroll to the top before buildMenuText reads the new
                        // menuIndex, which steps through GameScreen.menuLabels.length pages.
                        GameScreen.menuIndex = GameCanvas.nextIndex(GameScreen.menuIndex, GameScreen.menuLabels.length, true);
                        GameScreen.buildMenuText();
                        return;
                    case -3:
                    case 52: // '4'
                    case 102: // 'f'
                        GameScreen.textScroll = 0;
                        GameScreen.menuIndex = GameCanvas.previousIndex(GameScreen.menuIndex, GameScreen.menuLabels.length, true);
                        GameScreen.buildMenuText();
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

/*
 * Runs the battle screen's shared state and heads-up display, mostly through static fields that
 * other screens read and write. Mapped key codes from GameCanvas.lastKey drive the item action
 * menu (showMenu builds the action list, selectSkill runs the choice), the six quick slots
 * (useSlot) and the two-lines-at-a-time text reader (loadBook, splitPages, advancePage). Each
 * quick slot is one packed byte that setSlot writes and useSlot and drawSlots decode. The
 * lifecycle methods share one ScriptVm: onShow creates it, so it must run before open,
 * onResume or onDestroy, which use it without a null check.
 */

	/**
	 * Only the mapped codes -5, -6, -7, '5' and 'g' reach GameScreen.closeDialog; every other key is
	 * ignored.
	 */
	private static void clearAutoFire() {
		switch (GameScreen.identity(GameCanvas.lastKey)) {
		case -5:
		case -6:
		case -7:
		case '5':
		case 'g':
			GameScreen.closeDialog();
			break;
		}
	}

	/**
	 * Key mode 9 is restored first whatever the choice; option 1 also requests state 16, and any
	 * other index just closes the menu.
	 */
	private void clearSelected() {
		GameScreen.playSound(9);
		actionPending = false;
		switch (actionIndex) {
		case 0:
			actionPending = false;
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
		if (menuCursor < 0) {
			menuCursor = 0;
		} else {
			if (menuCursor >= 0 && InventoryStore.slotTypes[menuCursor] >= 0) {
				byte id = InventoryStore.slotTypes[menuCursor];
				initBuffer();
				switch (ItemInfo.typeOf(id)) {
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
				actionPending = true;
				actionIndex = 0;
				if (actionCodes.length > 1) {
					actionIndex = 1;
				}

			}
		}

		GameScreen.playSound(9);
	}

	/**
	 * Dispatches on the action code under the cursor. The flags set here (showMessage,
	 * discardPromptOpen, slotPickerOpen) tell later input handling which dialog is open.
	 */
	private static void selectSkill() {
		actionPending = false;
		byte act = actionCodes[actionIndex];
		switch (act) {
		case 0:
			actionPending = false;
			return;
		case 3: {
			showMessage = true;
			GameScreen.showDialog(160, 100, 0, ItemInfo.itemDescs[InventoryStore.slotTypes[menuCursor]], 1, false, 11);
			return;
		}
		case 10: {
			byte id = InventoryStore.slotTypes[menuCursor];
			((PlayerUnit) player).useItem(id);
			actionPending = false;

			showMessage = true;
			// The dialog is shown after useItem has returned, so it appears only when the call did
			// not throw.
			GameScreen.showDialog(160, 100, 0, "S\u1eed d\u1ee5ng th\u00E0nh c\u00F4ng", 1, false, 16);
			return;
		}
		case 11: {
			discardPromptOpen = true;
			actionPending = false;
			GameScreen.showDialog(160, 119, 0, "C\u00f3 @v\u1ee9t b\u1ecf@ nh\u00f3m v\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng?", 2, false, 11);
			return;
		}
		case 12: {
			slotPickerOpen = true;
			// The slot cursor is reset to 0 before the slot-picking dialog (type 30) opens, so
			// picking always starts at the first slot.
			GameScreen.dialogSelection = 0;
			GameScreen.showDialog(160, 119, 30, null, 0, false, 11);
			break;
		}
		}
	}

	private static boolean isItemId() {
		// Both bounds are inclusive, so mapped codes 1001 through 1035 count.
		if (GameScreen.identity(GameCanvas.lastKey) >= 1001 && GameScreen.identity(GameCanvas.lastKey) <= 1035)
			return true;
		return false;
	}

	/**
	 * The guards run in order: player busy, slots disabled, empty slot. lastUsedSlot records the slot
	 * only after all three pass.
	 */
	private static void useSlot(int slot) {
		if (isBusy())
			return;
		if (!quickSlotsEnabled)
			return;
		if (cellValues[slot] == 0)
			return;
		lastUsedSlot = slot;
		// high nibble: slot kind, low nibble: id
		switch (cellValues[slot] >> 4) {
		case 1: {
			int id = cellValues[slot] & 15;
			// For kind 1 the low-nibble id is passed to useItem; for kind 2 it goes to
			// castSkill.
			if (((PlayerUnit) player).useItem((byte) id))
				return;
		}
			break;
		case 2: {
			int id = cellValues[slot] & 15;
			((PlayerUnit) player).castSkill((byte) id);
		}
			break;
		}
	}

	public static void toggleStance() {
		// Any stance other than 2 becomes 2, and 2 becomes 3.
		player.turn(player.facing == 2 ? (byte) 3 : (byte) 2);
		// Reads this player's 2-bit mark: shift by 2 × gatherSpot, then mask with 3. For example,
		// with gatherSpot 1 and marks 0b1000, (8 >> 2) & 3 = 2, which selects action 22. A mark
		// of 0 sets no action.
		switch (GameScreen.slotFlags[GameScreen.cursorIndex] >> 2 * BattleUnit.gatherSpot & 3) {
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
		GameScreen.setStarFlag(BattleUnit.gatherSpot);
	}

	/**
	 * A null player counts as busy. Actions 21 to 23, which toggleStance sets, are in the blocking
	 * list, so useSlot refuses input while they run.
	 */
	public static boolean isBusy() {
		if (player == null)
			return true;
		if (player.skillEngaged)
			return true;
		if (player.isSelected)
			return true;
		if (player.dirty)
			return true;
		switch (player.actionState) {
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
	 * Captures only while targetCaptureArmed is true and then clears it, so repeated calls are ignored until
	 * something sets targetCaptureArmed again. targetPanelTimer restarts at 0 with each capture.
	 */
	public final void snapshotUnit(BattleUnit unit) {
		if (targetCaptureArmed) {
			targetType = unit.unitType;
			targetHealth = unit.health;
			targetMaxHealth = Formulas.getMaxHealth(unit);
			targetLevel = unit.level;
			targetPalette = unit.customPalette;
			targetPanelShown = true;
			targetCaptureArmed = false;
			targetPanelTimer = 0;
		}
	}

	private static void ensureRowHeight() {
		if (rowHeight < 0) {
			// Image 45's height plus 18 pixels of padding.
			rowHeight = GameScreen.fpImages.getRawImage(45).getHeight() + 18;

		}
	}

	private static void drawMessageBox(int x, int y) {
		// The banner is used only when it exists and is no wider than messageWidth; otherwise a
		// 35-pixel-high frame is drawn.
		if (bannerImage == null || messageWidth < bannerImage.getWidth())

			GameScreen.tileImage(GameScreen.backgroundImage, x, y, messageWidth, 35);
		else {
			GameCanvas.graphics.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * back must be non-zero, or the division throws ArithmeticException.
	 */
	private static void drawBar(Image bar, int x, int y, int front, int back, int alpha) {
		// Five edge pixels are excluded from the fill. For example, a 45-pixel bar gives numPixel
		// 40; with front 30 and back 60, filledSize is 20 and emptySize is 20.
		int numPixel = bar.getWidth() - 4 - 1;
		int filledSize = front * numPixel / back;
		int emptySize = numPixel - filledSize;
		GameCanvas.graphics.drawImage(bar, x, y, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setColor(0);
		// Black diagonal strokes cover the empty part from the right end, at most alpha strokes.
		// Any empty part beyond that is closed by the single bottom line below.
		for (int i = 0; i < (emptySize <= alpha ? emptySize : alpha); ++i) {
			GameCanvas.graphics.drawLine(x + bar.getWidth() - 1 - i, y + 1, x + bar.getWidth() - 4 - i, y + bar.getHeight() - 2);
		}
		if (emptySize > alpha) {
			GameCanvas.graphics.drawLine(x + bar.getWidth() - 4 - alpha, y + bar.getHeight() - 2, x + 1 + (filledSize >= 0 ? filledSize : 0), y + bar.getHeight() - 2);
		}
	}

	private void drawUnitRow(int x, int y, boolean showTag, boolean showPrefix) {
		if (showTag) {
			GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(21), x - 1, y + 5 - 1, Graphics.TOP | Graphics.LEFT);
		}
		drawBar(GameScreen.fpImages.getRawImage(20), x, y + 5, player.health, Formulas.getMaxHealth(player), 34);
		// Image 56 is a strip of 11 equal glyphs: digits 0 to 9, then the separator at index 10.
		int digitWidth = GameScreen.fpImages.getRawImage(56).getWidth() / 11;

		if (showPrefix) {
			// Right-aligns "health/max" to end at x + 59. For example, with digitWidth = 6, health 75 and
			// max 120: 59 − 12 − 18 − 6 puts the text at x + 23.
			int startX = x + 59 - (countDigits(player.health)) * (digitWidth)
					- (countDigits(Formulas.getMaxHealth(player))) * (digitWidth);
			startX -= digitWidth;

			drawNumber(GameScreen.fpImages.getRawImage(56), player.health, startX, y, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
			startX += countDigits(player.health) * (digitWidth);
			// separator glyph
			GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(56), startX, y, (digitWidth * 10), 0, digitWidth, 320);

			startX += digitWidth;
			drawNumber(GameScreen.fpImages.getRawImage(56), Formulas.getMaxHealth(player), startX, y, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
		} else {
			int startX = x + 59 - (countDigits(player.health)) * (digitWidth);

			drawNumber(GameScreen.fpImages.getRawImage(56), player.health, startX, y, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
		}

	}

	private void drawUnitRowAlt(int x, int y, boolean showTag, boolean showPrefix) {
		if (showTag) {
			GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(67), x - 1, y + 5 - 1, Graphics.TOP | Graphics.LEFT);
		}
		// Uses stamina as the current value against Formulas.getSpeed as the maximum, with the
		// same digit strip as the health row.
		int stamina = player.stamina;
		int maxStamina = Formulas.getSpeed(player);

		drawBar(GameScreen.fpImages.getRawImage(66), x, y + 5, stamina, maxStamina, 37);
		int digitWidth = GameScreen.fpImages.getRawImage(56).getWidth() / 11;

		if (showPrefix) {
			int startX = x + 59 - 3 - (countDigits(stamina)) * (digitWidth) - (countDigits(maxStamina)) * (digitWidth);
			startX -= digitWidth;
			drawNumber(GameScreen.fpImages.getRawImage(56), stamina, startX, y, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);

			startX += (countDigits(stamina)) * (digitWidth);
			// separator glyph
			GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(56), startX, y, (digitWidth * 10), 0, digitWidth, 320);
			startX += digitWidth;

			drawNumber(GameScreen.fpImages.getRawImage(56), maxStamina, startX, y, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
		}

		else {
			int startX = x + 54 - 3 - (countDigits(stamina)) * (digitWidth);
			drawNumber(GameScreen.fpImages.getRawImage(56), stamina, startX, y, GameScreen.fpImages.getRawImage(56).getWidth() / 11, 0, false);
		}
	}

	public static boolean checkReturnMeter() {
		// The counter advances only while the trigger is armed and idle, so returnMeterShown turns on at
		// the sixth qualifying call. GameScreen.cellCount must be at least 1 for the index to be valid.
		if (!returnMeterShown && returnArmed && GameScreen.slotStatus[GameScreen.cellCount - 1] == 2 && !autoSave && !returningToTown) {
			if (++returnArmDelay > 5) {
				returnArmDelay = 0;
				returnMeterShown = true;
			}
		}

		if (returnArmed && GameScreen.slotStatus[GameScreen.cellCount - 1] == 2 && returnMeterShown)
			return true;
		return false;
	}

	private static boolean hasSkillReady(int slot) {
		if (cellValues[slot] >> 4 == 2 && Skills.cooldowns[cellValues[slot] & 15] > 0)
			return true;
		return false;
	}

	private static int skillPercent(int slot) {
		if (hasSkillReady(slot)) {
			// charge × 100 / (cooldownBase × 8). For example, charge 40 with cooldownBase 10 gives 4000
			// / 80 = 50.
			return (Skills.cooldowns[cellValues[slot] & 15] * 100) / (Skills.cooldownBase[cellValues[slot] & 15] << 3);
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
			iconWidth = GameScreen.fpImages.getRawImage(61).getWidth();
			iconHeight = GameScreen.fpImages.getRawImage(61).getHeight();

		}
	}

	/**
	 * Six icons sit 26 pixels apart from x 42, in the row at y 147 normally or y 292 when
	 * enemyTurn is set. The spinner cursor appears only in the 147 row; the tinted charge overlay
	 * appears only in the 292 row.
	 */
	private void drawSlots(boolean enemyTurn) {
		if (!slotBarShown)
			return;

		ensureIconSize();

		for (int i = 0; i < 6; ++i) {
			GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(61), 42 + i * 26,
					(!enemyTurn ? 147 : 292), Graphics.TOP | Graphics.LEFT);
			if (enemyTurn && hasSkillReady(i)) {
				GameCanvas.graphics.setClip(42 + i * 26, 292, iconWidth, skillBarX(i) - 292);
				GameCanvas.graphics.drawImage(GameScreen.fpImages.getImage(61, (byte) 127), 42 + i * 26,
						(!enemyTurn ? 147 : 292), Graphics.TOP | Graphics.LEFT);
				// The clip is reset to the full 240×320 screen after each overlay so later drawing
				// is not cut off.
				GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
			}
			if (!enemyTurn && i == GameScreen.dialogSelection) {
				drawSpinner(42 + iconWidth / 2 + i * 26, 147 + iconHeight / 2 + 1);
			}
			if (cellValues[i] != 0) {
				switch (cellValues[i] >> 4) {
				case 1: {
					GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(37 + (cellValues[i] & 15)), 42 + iconWidth / 2 + i * 26,
							(!enemyTurn ? 147 : 292) - 2 + iconHeight, Graphics.BOTTOM | Graphics.HCENTER);
					// Image 54 holds 10 digit glyphs; the count is right-aligned inside the icon's
					// lower corner.
					drawNumber(GameScreen.fpImages.getRawImage(54), InventoryStore.getCount((byte) (cellValues[i] & 15)),
							40 + iconWidth - countDigits(InventoryStore.getCount((byte) (cellValues[i] & 15))) * (GameScreen.fpImages.getRawImage(54).getWidth() / 10) + i * 26,
							(!enemyTurn ? 147 : 292) - 1 - GameScreen.fpImages.getRawImage(54).getHeight() + iconHeight, GameScreen.fpImages.getRawImage(54).getWidth() / 10,
							0, false);
				}
					break;
				case 2: {
					GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(46 + (cellValues[i] & 15)), 42 + iconWidth / 2 + i * 26,
							(!enemyTurn ? 147 : 292) + iconHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
					if (enemyTurn && hasSkillReady(i)) {
						GameCanvas.graphics.setClip(42 + i * 26, 292, iconWidth, skillBarX(i) - 292);
						GameCanvas.graphics.drawImage(GameScreen.iconImages.getImage(46 + (cellValues[i] & 15), (byte) 127), 42 + iconWidth / 2 + i * 26,
								(!enemyTurn ? 147 : 292) + iconHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
						GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
					}
				}
					break;
				}

			}

			// Image 0 holds 7-pixel slot-number glyphs, one per slot index, dimmed while a skill
			// is charging.
			GameCanvas.drawClipped(GameScreen.fpImages.getImage(0, ((enemyTurn && hasSkillReady(i) ? (byte) 127 : (byte) 255))), 44 + i * 26,
					(!enemyTurn ? 149 : 294), i * 7, 0, 7, 7);
			if (enemyTurn && cooldowns[i] < 6) {
				int chargeFrame = cooldowns[i];
				switch (cooldowns[i]) {
				case 3:
					chargeFrame = 2;
					break;
				case 4:
					chargeFrame = 1;
					break;
				case 5:
					chargeFrame = 0;
					break;
				}
				if (cookImages != null)
					GameCanvas.graphics.drawImage(cookImages[chargeFrame], 42 + i * 26, 292, Graphics.TOP | Graphics.LEFT);
			}

		}

	}

	/**
	 * First clears any slot already holding the same kind and id, so an entry sits in at most one
	 * slot. valueType must fit in 4 bits. For example, type 2 with valueType 5 stores 0x25.
	 */
	public static void setSlot(int slot, byte type, int valueType) {
		for (int i = 0; i < cellValues.length; ++i) {
			if (cellValues[i] >> 4 == type && (cellValues[i] & 15) == valueType) {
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

	public static void removeUnitsBySide(byte id) {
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
			scriptVm.runScript();

	}

	public final void onShow() {
		if (scriptVm == null)
			scriptVm = new ScriptVm(this);
		scriptVm.reset();
	}

	public final void onPause() {

		autoSave = false;
		if (scriptVm != null)
			scriptVm.endWait();
		// Setting 3 is set to 1 by open, so pausing after an open requests state 1.
		if (GameScreen.getFlag(3) == 1)
			setPendingState(1);

	}

	public final void onResume() {
		scriptVm.endWait();
	}

	public final void onDestroy() {
		scriptVm.reset();

	}

	public final void open(int state, boolean resumeNow) {
		currentState = state;
		// Marks setting 3 so that a later onPause requests state 1.
		GameScreen.setFlag(3, 1);
		scriptVm.startScript(currentState);
		scriptVm.reset();
		autoSave = true;
		if (resumeNow)
			scriptVm.runScript();
	}

	private void drawFooter() {
		// Image 77 is tiled along the bottom strip inside a clip that keeps the 2-pixel left
		// margin.
		GameCanvas.graphics.setClip(2, 320 - GameScreen.fpImages.getRawImage(75).getHeight() + 3, 238, 320);
		for (int i = 0; i < (240 - (GameScreen.fpImages.getRawImage(75).getWidth() << 1)) / 2 + 1; ++i) {
			GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(77), 2 + i * (GameScreen.fpImages.getRawImage(77).getWidth()), 320 - GameScreen.fpImages.getRawImage(75).getHeight() + 3,
					Graphics.TOP | Graphics.LEFT);
		}
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);

		// selects image 75 as the bank's current image
		GameScreen.fpImages.getRawImage(75);
		GameCanvas.graphics.drawImage(GameScreen.fpImages.lastImage, 0, 320, (Graphics.LEFT | Graphics.BOTTOM));
		// Image 75 forms both corners, drawn as is on the left and mirrored on the right, with
		// image 76 tiled between them.
		GameCanvas.drawMirrored(GameScreen.fpImages.lastImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
		GameCanvas.graphics.setClip(0, 320 - GameScreen.fpImages.lastImage.getHeight(), 240 - GameScreen.fpImages.lastImage.getWidth(), 320);
		for (int i = 0; i < (240 - (GameScreen.fpImages.lastImage.getWidth() << 1)) / 2 + 1; ++i) {
			GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(76), GameScreen.fpImages.getRawImage(75).getWidth() + (i) * (GameScreen.fpImages.getRawImage(76).getWidth()), 320, (Graphics.LEFT | Graphics.BOTTOM));
		}
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
		// The marker bobs one pixel, switching every 3 frames as scrollTick / 3 alternates even
		// and odd.
		GameCanvas.drawTransformed(GameScreen.fpImages.getRawImage(95), 1, 313 + scrollTick / 3 % 2, Graphics.TOP | Graphics.LEFT, 5);
		++scrollTick;
	}

	/**
	 * Read or parse failures are swallowed, so book keeps its previous table and beginBook works
	 * on that.
	 */
	public final void loadBook(int index) {
		try {
			book = new TextTable(GameScreen.dialogImages.openFrame(index));
			GameScreen.dialogImages.closeStream();
		} catch (Exception ex) {
		}
		beginBook();
	}

	public final void loadBookAlt(int index) {
		try {
			book = new TextTable(GameScreen.sayImages.openFrame(index));
			GameScreen.sayImages.closeStream();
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
			drawColoredText(pageLines[lineStart + i], 20, 272 + i * 19, 0x00ffffff, (byte) 1);
		}
	}

	private static int indexInAlphabet(String s) {
		// Linear search; returns -1 when s is not one of the marker symbols.
		for (int i = 0; i < colorCodes.length; ++i) {
			if (s.equals(colorCodes[i]))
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
				pageLines[i] += colorCodes[lastAlphabetIndex(pageLines[i])];
				if (i < pageLines.length - 1)
					pageLines[i + 1] = colorCodes[lastAlphabetIndex(pageLines[i])] + pageLines[i + 1];
			}
		}
	}

	private boolean advancePage() {
		// Only '5', 'g', -5 and -6 advance the text. Any other key, including -7, leaves it
		// unchanged and returns false.
		switch (GameScreen.identity(GameCanvas.lastKey)) {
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

	public static void setShade(int index, int color, int alphaPercent) {
		// Indices past the end of shadeTiles are ignored. Each shade is a 30×30 square of one
		// colour at alphaPercent opacity.
		if (index >= shadeTiles.length)
			return;
		shadeTiles[index] = ImageTransform.solidImage(30, 30, color, color, alphaPercent);
	}

/*
 * Keeps the shared game state for the play screen and the helpers that read or change it. The unit
 * list (sprites with unitCount) and the drop list (drops with dropCount) are fixed
 * arrays of 30, kept packed from index 0. Progress, unlock and feature flags gate cooking and
 * stations. Player-facing text is built in two steps: clearMessage, then one or more
 * appendEventMessage calls, then flushMessage shows the joined text. The instance show methods
 * change the inventory or quest state, open a dialog, switch to pending state 34 and restart
 * scriptVm, so that timer must be assigned before any of them runs.
 */

    // Fills the given area with copies of the shade tile, clipped to that area.
    protected static void drawTiledImage(int index, int x, int y, int width, int height) {

        // An index beyond the loaded shade tiles draws nothing.
        if (index >= shadeTiles.length) return;
        if (shadeTiles[index] == null) {
            new StringBuffer("H\u00ecnh \u1ea3nh trong m\u1edd").append(index).append("=null").toString();
        } else {
            // Clipping to the target area trims the last row and column of tiles, which would
            // otherwise overhang it.
            GameCanvas.graphics.setClip(x, y, width, height);
            int columns;
            // Rounds up to whole tiles, for example a width of 100 with a 30-pixel image gives 100
            // / 30 = 3, and 3 * 30 = 90 < 100, so columns becomes 4.
            if ((columns = width / shadeTiles[index].getWidth()) * shadeTiles[index].getWidth() < width) {
                ++columns;
            }

            int rows;
            if ((rows = height / shadeTiles[index].getHeight()) * shadeTiles[index].getHeight() < height) {
                ++rows;
            }

            // Both loops include their upper bound, so they draw one more tile in each direction
            // than the rounded count; the clip hides any part outside the area.
            for (int column = 0; column <= columns; ++column) {
                for (int row = 0; row <= rows; ++row) {
                    // Anchor 20 is TOP | LEFT in MIDP Graphics, so each tile's top-left corner
                    // sits on its grid point.
                    GameCanvas.graphics.drawImage(shadeTiles[index], x + shadeTiles[index].getWidth() * column, y + shadeTiles[index].getHeight() * row, 20);
                }
            }

            // Resets the clip to the full 240 x 320 screen so later drawing is not confined to
            // this area.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);

        }
    }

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

    /**
     * Draws a 240-pixel-wide bar at height y: the background tiled across it, image 45 at the left
     * edge and a mirrored copy anchored to the right edge.
     */
    private static void drawHeaderBar(int y, int frame) {
        GameScreen.tileImage(GameScreen.backgroundImage, 0, y, 240, GameScreen.fpImages.getRawImage(45).getHeight());
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(45), 0, y, 20);
        // Anchor 24 is TOP | RIGHT, so the mirrored copy ends at x = 240.
        GameCanvas.drawMirrored(GameScreen.fpImages.getRawImage(45), 240, y, 24);
        // A negative frame skips the centred overlay; otherwise image 44 is drawn centred with a
        // source offset of frame * 13 and a height of 13.
        if (frame >= 0) {
            GameCanvas.drawClipped(GameScreen.fpImages.getRawImage(44), (240 - GameScreen.fpImages.getRawImage(44).getWidth()) / 2, y, 1, frame * 13, 240, 13);
        }

    }

    /**
     * Fills a 60-pixel-wide box with slot image 1 and outlines it; the outline is 59 wide so it
     * stays inside the filled area.
     */
    private static void drawInfoBox(int x, int y, int height, int unused) {
        drawTiledImage(1, x, y, 60, height);
        GameCanvas.graphics.setColor(5820641);
        GameCanvas.graphics.drawRoundRect(x, y, 59, height, 5, 5);
    }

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
     * Flag 6 holds the progress bits and flag 7 counts the places they open.
     */
    private static void addProgressBit(byte bit) {
        // a bit already set opens nothing more
        if (hasProgressBit(bit))
            return;
        GameScreen.setFlag(6, GameScreen.getFlag(6) | 1 << bit);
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

    /**
     * Walks the packed effects up to the first null and clears them all, except that one effect of
     * type 1 with timer 0 is kept in slot 0.
     */
    public static void removeExpiredEvents() {
        boolean kept = false;
        for (int slot = 0; slot < drops.length; ++slot) {
            if (drops[slot] == null) {
                break;
            }

            // When several effects match, each later one overwrites slot 0, so the last match is
            // the one kept.
            if (drops[slot].type == 1 && drops[slot].state == 0) {
                kept = true;
                if (slot == 0) {
                    continue;
                }
                drops[0] = drops[slot];
            }

            // Slot 0 can be cleared here and then refilled by a later match, which is why a
            // matching slot copies itself into slot 0 before its own slot is cleared.
            drops[slot] = null;
        }

        // Afterwards at most slot 0 is occupied, so the count is 1 or 0.
        dropCount = kept ? 1 : 0;
    }

    /**
     * Appends at the end of the packed list; the caller keeps dropCount below 30.
     */
    public static void addDrop(int x, int y, byte type, int id, byte kind) {
        drops[dropCount] = new Drop(x, y, type, id, kind);
        ++dropCount;
    }

    /**
     * Removes the first effect with the given id and shifts the later ones down by one, keeping
     * the list packed; an unknown id changes nothing.
     */
    public static void removeEventById(int id) {
        int found = -1;

        for (int index = 0; index < dropCount; ++index) {
            if (drops[index].id == id) {
                found = index;
                break;
            }
        }

        if (found < 0) {
            return;
        }

        if (drops[found] == null) {
            return;
        }

        if (dropCount <= found) {
            return;
        }

        // For example, with 4 effects and a match at index 1, entries 2 and 3 move to 1 and 2,
        // slot 3 is cleared and the count becomes 3.
        for (int index = found; index < dropCount - 1; ++index) {
            drops[index] = drops[index + 1];
        }

        drops[dropCount - 1] = null;
        --dropCount;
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
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.mapData.getString(4 * QuestManager.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(QuestManager.goalAmount((byte) 2, (byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    } else {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.saveTexts.getString(4 * QuestManager.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(QuestManager.goalAmount((byte) 2, (byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], false)).append("|").toString();
                    }
                }

                return;
            case 4:
                // Code 4 matches slots with countsKill instead of needsItem, and it names the resource
                // only when findKillGoal finds it, falling back to a fixed label otherwise.
                if (findRecipeIndex(event, (byte) item) >= 0) {
                    if (findRecipeIndex(event, (byte) item) > 0) {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.mapData.getString(4 * QuestManager.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|@").append(QuestManager.findKillGoal((byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], true) >= 0 ? EnemyTypes.enemyNames[item] : "Qu\u00e1i v\u1eadt").append("@: ").append(QuestManager.killProgress((byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], true)).append("/").append(QuestManager.goalAmount((byte) 3, (byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    } else {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.saveTexts.getString(4 * QuestManager.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|@").append(QuestManager.findKillGoal((byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], false) >= 0 ? EnemyTypes.enemyNames[item] : "Qu\u00e1i v\u1eadt").append("@: ").append(QuestManager.killProgress((byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], false)).append("/").append(QuestManager.goalAmount((byte) 3, (byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], false)).append("|").toString();
                    }
                }
                break;
            case 5:
                // Code 5 builds the same progress line as code 3 when a slot matches, and
                // otherwise reports the collected item with its amount.
                if (findRecipeIndex(event, (byte) item) >= 0) {
                    if (findRecipeIndex(event, (byte) item) > 0) {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.mapData.getString(4 * QuestManager.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(QuestManager.goalAmount((byte) 2, (byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], true)).append("|").toString();
                    } else {
                        messageText = (new StringBuffer()).append(messageText).append("\u201c#").append(GameScreen.saveTexts.getString(4 * QuestManager.slotIds[findRecipeIndex(event, (byte) item)])).append("#\u201d|#").append(ItemInfo.itemNames[item]).append("#: ").append(InventoryStore.getCount((byte) item)).append("/").append(QuestManager.goalAmount((byte) 2, (byte) item, QuestManager.slotIds[findRecipeIndex(event, (byte) item)], false)).append("|").toString();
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
     * Returns the first quest slot that accepts the item for the event (needsItem for 3 and 5, countsKill
     * for 4), passing slot > 0 so slot 0 is checked differently from the rest; returns -1 when
     * nothing matches or the code is different.
     */
    private static byte findRecipeIndex(byte event, byte item) {
        switch (event) {
            case 3:
            case 5:
                for (int slot = 0; slot < QuestManager.slotIds.length; ++slot) {
                    if (QuestManager.needsItem(item, QuestManager.slotIds[slot], slot > 0, true)) {
                        return (byte) slot;
                    }
                }
                break;
            case 4:
                for (int slot = 0; slot < QuestManager.slotIds.length; ++slot) {
                    // When no slot matches, code 4 falls through to the default branch and returns
                    // -1.
                    if (QuestManager.countsKill(item, QuestManager.slotIds[slot], slot > 0, true)) {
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
            messageText = (new StringBuffer()).append(messageText).append("|T\u00fai th\u1ea7n k\u1ef3#").append(Skills.skillNames[chestLevel]).append("# \u0111\u00e3 m\u1edf").toString();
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
        scriptVm.startWait();
    }

    /**
     * Adds one of the item before showing the dialog, so any inventory limit is applied by
     * InventoryStore.add, not here.
     */
    public final void showItemObtained(byte item) {
        InventoryStore.add(item, 1);
        GameScreen.showDialog(160, 119, 0, new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c: |#").append(ItemInfo.itemNames[item]).append("#").toString(), 1, false, 11);
        setPendingState(34);
        scriptVm.startWait();
    }

    /**
     * Marks the quest unclaimed (false selects the saveTexts quest set) and loads text pages
     * before reading its title at entry quest * 4.
     */
    public final void showNewQuest(byte quest) {
        QuestManager.accept(quest, false);
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ti\u1ebfp nh\u1eadn #").append(GameScreen.saveTexts.getString(quest << 2)).append("# Nhi\u1ec7m v\u1ee5").toString(), 1, false, 11);
        setPendingState(34);
        scriptVm.startWait();
    }

    /**
     * Same flow as showNewQuest, but true selects the mapData set and the title is read from
     * mapData.
     */
    public final void showNewRecipe(byte recipe) {
        QuestManager.accept(recipe, true);
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ti\u1ebfp nh\u1eadn #").append(GameScreen.mapData.getString(recipe << 2)).append("# Nhi\u1ec7m v\u1ee5").toString(), 1, false, 11);
        setPendingState(34);
        scriptVm.startWait();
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
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ho\u00e0n th\u00e0nh #").append(GameScreen.saveTexts.getString(4 * QuestManager.slotIds[0])).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c kinh nghi\u1ec7m: #").append(Formulas.getExperienceReward(QuestManager.slotIds[0], false)).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c v\u00e0ng: #").append(Formulas.getGoldReward(QuestManager.slotIds[0], false)).append("#").toString(), 1, false, 16);
        setPendingState(34);
        scriptVm.startWait();
    }

    /**
     * Records the recipe in completedRecipe and shows the same completion dialog, with the title from
     * mapData and the true flag passed to Formulas.
     */
    public final void showRecipeCompleted(byte recipe) {
        completedRecipe = recipe;
        GameScreen.loadTextPages();
        GameScreen.showDialog(160, 119, 0, new StringBuffer("Ho\u00e0n th\u00e0nh #").append(GameScreen.mapData.getString(recipe << 2)).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c kinh nghi\u1ec7m: #").append(Formulas.getExperienceReward(recipe, true)).append("#|Nh\u1eadn \u0111\u01b0\u1ee3c v\u00e0ng: #").append(Formulas.getGoldReward(recipe, true)).append("#").toString(), 1, false, 16);
        setPendingState(34);
        scriptVm.startWait();
    }

    /**
     * This and the next two methods forward a value to the first side-3 unit of the type and do
     * nothing when none exists; the index is looked up twice, so the list must not change in
     * between.
     */
    public static void setQuestStage(byte questType, byte stage) {
        if (findQuestIndex(questType) >= 0) {
            sprites[findQuestIndex(questType)].turn(stage);
        }
    }

    public static void setQuestProgress(byte questType, int progress) {
        if (findQuestIndex(questType) >= 0) {
            sprites[findQuestIndex(questType)].setWalkSteps(progress);
        }
    }

    public static void setQuestCounter(byte questType, byte value) {
        if (findQuestIndex(questType) >= 0) {
            sprites[findQuestIndex(questType)].setAction(value);
        }
    }

    /**
     * Clears the opening kill count and flags, sets openingBattle, opens screen 1 and clears the four
     * neighbour flags and any pending text.
     */
    public static void resetGameState() {
        openingKills = 0;
        quickSlotsEnabled = false;
        openingKillsDone = false;
        openingBattle = true;
        GameScreen.skipIntro = false;
        GameScreen.enterArea(1, 141, 240, (byte) 3, true);

        for (int index = 0; index < 4; ++index) {
            GameScreen.neighbourFlags[index] = false;
        }

        GameScreen.textLines = null;
    }

    public final void markNeedsRedraw() {
        TileMap.attacking = true;
        scriptVm.startWait();
    }

    /**
     * Passes the action to companion, which must already be set.
     */
    public final void setCompanionAction(byte action) {
        companion.setAction(action);
        scriptVm.startWait();
    }

    /**
     * Like showItemObtained, but adds the given amount and shows it after the item name.
     */
    public final void showItemGained(byte item, int amount) {
        InventoryStore.add(item, amount);
        GameScreen.showDialog(160, 119, 0, new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c: |#").append(ItemInfo.itemNames[item]).append("#X").append(amount).toString(), 1, false, 11);
        setPendingState(34);
        scriptVm.startWait();
    }

    public static void markOpeningKillsDone() {
        openingKillsDone = true;
    }

    public static void enableQuickSlots() {
        quickSlotsEnabled = true;
    }

    /**
     * Zeros slot 0 of kind 2 through setSlot, sets slotBarShown, clears every cooldown and resets
     * the companion's offset to 0; companion must be non-null.
     */
    public static void unlockSlotBar() {
        setSlot(0, (byte) 2, 0);
        slotBarShown = true;

        for (int index = 0; index < cooldowns.length; ++index) {
            cooldowns[index] = 0;
        }

        companion.setAction((byte) 0);
    }

    /**
     * Opens the menu with dialogTimer 0 and sets three icons, at values 90, 70 and 40 for indices 2,
     * 1 and 0.
     */
    public final void openMenuPanels() {
        dialogPhase = true;
        dialogOpen = true;
        dialogTimer = 0;
        setShade(2, 0, 90);
        setShade(1, 0, 70);
        setShade(0, 0, 40);
        scriptVm.startWait();
    }

    /**
     * This and the next two methods send a value to every non-null side-2 unit that PlayerUnit does
     * not treat as passive, checking the whole array and not just the first unitCount slots.
     */
    public static void broadcastQuestValue(byte stage) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && !PlayerUnit.isPassiveType(sprites[index]) && sprites[index].side == 2) {
                    sprites[index].turn(stage);
                }
            }
        }
    }

    public static void broadcastQuestCounter(byte questType) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && !PlayerUnit.isPassiveType(sprites[index]) && sprites[index].side == 2) {
                    sprites[index].setAction(questType);
                }
            }
        }
    }

    public static void broadcastQuestProgress(int progress) {
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && !PlayerUnit.isPassiveType(sprites[index]) && sprites[index].side == 2) {
                    sprites[index].setWalkSteps(progress);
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
        scriptVm.startWait();
    }

    public static void showReturnMeter() {
        returnMeterShown = true;
    }

/*
 * Holds the game's shared state as statics (units, effects, cooldowns, clocks, dialog and menu
 * flags) and advances and draws it one frame at a time, keyed by frameTick. updateScene moves the
 * current state forward and paintScene draws it. When frameTick is 101 or 102, paintScene hands
 * drawing to a script tree loaded from the "ai.t" resource, whose named handlers call back into
 * handleCommand to read or write engine values, draw menus, fetch URLs and use the record store.
 * Most fields are static, so any instance changes what every caller sees.
 */

    /**
     * Sets the tier's level to 1, then builds the message from the single character at position
     * levels[tier]-1 of the inline string. levels[tier] must be between 1 and that string's
     * length, or substring throws. The dialog is followed by pending state 34 and a running
     * animation timer.
     */
    public final void notifyTierGained(byte tier) {
        setLevel(tier, (byte) 1);
        GameScreen.showDialog(160, 119, 0,
                new StringBuffer("Nh\u1eadn \u0111\u01b0\u1ee3c #")
                .append("S\u1eaft \u0111\u1ed3ng v\u00e0ng b\u1ea1c".substring(levels[tier] - 1, levels[tier])).append(itemNames[tier])
                .append("#").toString(), 1, false, 11);
        setPendingState(34);
        scriptVm.startWait();
    }

    public static void showStartWarning() {
        // Adds event 7 only when findQuestIndex finds no unit for 7, so repeated calls do not
        // stack the event while that unit exists.
        if (findQuestIndex((byte) 7) < 0) {
            GameScreen.addMonster((byte) 7, (byte) 2, 454, 260);
        }
    }

    public final void showCookingUnlock(int recipe) {
        setUnlockBit(recipe);
        // Item names are read at recipe + 1, so recipe 0 shows ItemInfo.names[1].
        GameScreen.showDialog(160, 119, 0,
                new StringBuffer("#").append(ItemInfo.itemNames[recipe + 1]).append("# m\u1edf kh\u00f3a n\u1ea5u \u0103n").toString(),
                1, false, 16);
        setPendingState(34);
        scriptVm.startWait();
    }

    public static void setUnitFlag(byte unit, boolean flag) {
        // A negative index means the unit is absent, and the call then does nothing. The lookup
        // runs a second time to pick the slot.
        if (findQuestIndex(unit) >= 0) {
            sprites[findQuestIndex(unit)].isAiming = flag;
        }
    }

    public static void setPlayerFlag(boolean flag) {
        player.isAiming = flag;
    }

    public static void setOpponentFlag(boolean flag) {
        companion.isAiming = flag;
    }

    public static void startClock() {
        startTime = System.currentTimeMillis();
    }

    public static void stopClock() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * Valid only after startClock and then stopClock. Example: 3,725,000 ms is 3725 s, giving 1
     * hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds.
     */
    public static void computeElapsed() {
        elapsedMs = stopTime - startTime;
        elapsedHms[0] = (int) (elapsedMs / 1000L / 60L / 60L);
        elapsedHms[1] = (int) (elapsedMs / 1000L / 60L % 60L);
        elapsedHms[2] = (int) (elapsedMs / 1000L % 60L);
    }

    public static void applyPauseOffset() {
        // Moving the start back by the saved offset makes the next elapsed reading include time
        // from the saved game; pausedOffset must be set by loadSavedTime first.
        startTime -= pausedOffset;
    }

    public static void loadSavedTime() {
        savedHms[0] = GameCanvas.readPacked(37748, slot);
        savedHms[1] = GameCanvas.readPacked(37940, slot);
        savedHms[2] = GameCanvas.readPacked(38132, slot);
        // Example: a saved 0 h, 1 min, 30 s gives (0 + 60 + 30) * 1000 = 90,000 ms.
        pausedOffset = (savedHms[0] * 60 * 60 + savedHms[1] * 60 + savedHms[2]) * 1000;
    }

    public static void addTimeOffset(long offset) {
        // A positive offset moves the start later, which shortens the elapsed time that
        // computeElapsed reports.
        startTime += offset;
    }

    public static boolean isRecordReady() {
        // The store is only opened while the state is 0, so after the first answer (including a
        // failure) the same result is returned without checking again.
        if (recordState == 0) {
            try {
                RecordStore store;
                // Opening with true creates the "KN" store if it is missing. Only a count of
                // exactly one record counts as ready.
                if ((store = RecordStore.openRecordStore("KN", true)).getNumRecords() == 1) {
                    recordState = 2;
                } else {
                    recordState = 1;
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                recordState = 1;
            }
        }
        if (recordState == 2) {
            return true;
        }
        return false;
    }

    private static void drawSoftKeys(Graphics graphics, boolean left, boolean right) {
        Displayable current;
        int width = (current = Display.getDisplay(STA.instance).getCurrent()).getWidth();
        int height = current.getHeight();
        // Draws in white. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in
        // the bottom corners of the current screen.
        graphics.setColor(16777215);
        if (left) {
            graphics.drawString("X\u00e1c nh\u1eadn", 0, height, 36);
        }
        if (right) {
            graphics.drawString("Quay l\u1ea1i", width, height, 40);
        }
    }

    public final void paintScene(Graphics graphics) {
        // Counts every paint call; command 99 returns this count to scripts.
        frameNo++;
        // prevScreen still holds last frame's frameTick here. The key is always cleared, but the
        // jump to the script screen only happens if state 1 was also painted the frame before, so
        // the first frame back in state 1 ignores the key.
        if (frameTick == 1 && GameScreen.identity(GameCanvas.heldKey) == -7) {
            GameCanvas.heldKey = 268435455;
            if (prevScreen == 1) {
                frameTick = 101;
            }
        }
        prevScreen = frameTick;
        switch (frameTick) {
            case 101:
            case 102:
                // The runtime is built only once. If loading throws, uiRuntime stays set but
                // uiRoot stays null, so later frames in these states draw nothing and do not try
                // again.
                if (this.uiRuntime == null) {
                    Dispatcher dispatcher = this.uiRuntime = new Dispatcher();
                    try {
                        InputStream resourceAsStream = getClass().getResourceAsStream("ai.t");
                        Dispatcher alias = dispatcher;
                        uiRoot = MessageLoader.load(resourceAsStream, dispatcher.context.handlers);
                        resourceAsStream.close();
                        Dispatcher uiRuntime;
                        PropertyMap handlers;
                        (handlers = (uiRuntime = this.uiRuntime).context.handlers).put("trd", new IndexedCallback(this, 97));
                        handlers.put("tm", new IndexedCallback(this, 97));
                        handlers.put("ir", new IndexedCallback(this, 98));
                        handlers.put("rd", new IndexedCallback(this, 99));
                        handlers.put("b", new IndexedCallback(this, 100));
                        handlers.put("im", new IndexedCallback(this, 101));
                        handlers.put("dm", new IndexedCallback(this, 102));
                        handlers.put("cl", new IndexedCallback(this, 103));
                        handlers.put("dwt", new IndexedCallback(this, 104));
                        handlers.put("kd", new IndexedCallback(this, 105));
                        handlers.put("fs", new IndexedCallback(this, 106));
                        handlers.put("srs", new IndexedCallback(this, 107));
                        handlers.put("fq", new IndexedCallback(this, 108));
                        handlers.put("dmn", new IndexedCallback(this, 109));
                        handlers.put("trd", new IndexedCallback(this, 110));
                        handlers.put("hs", new IndexedCallback(this, 111));
                        handlers.put("lb", new IndexedCallback(this, 112));
                        handlers.put("ap", new IndexedCallback(this, 113));
                    } catch (Exception ex) {
                        Exception copy = ex;
                        ex.printStackTrace();
                    }
                }
                if (uiRoot != null) {
                    // The Graphics is the only argument, so script drawing commands get it as
                    // args.get(0). Returning skips paint for this frame.
                    this.uiRuntime.dispatch(uiRoot, new Object[]{graphics});
                    return;
                }
                break;
            default:
                paint(graphics);
                break;
        }
    }

    public final void updateScene() {
        // Switches to the script menu once when the player has died with no counter left; the
        // menuIndex != 3 guard keeps it from firing on every frame.
        if (frameTick == 1 && ScriptVm.counters[0] <= 0 && player.health <= 0 && menuIndex != 3) {
            menuIndex = 3;
            frameTick = 102;
            return;
        }
        // Back in state 1 with the player revived (for example by command 111) or a counter
        // restored, the menu index is reset to 0.
        if (frameTick == 1 && menuIndex == 3 && (ScriptVm.counters[0] > 0 || player.health > 0)) {
            menuIndex = 0;
        }
        BattleUnit.animTick++;
        switch (frameTick) {
            case 1:
                {
                    // All units advance their attack frame before any runs its update, and damage
                    // animation comes last, so every unit sees the others already stepped.
                    if (sprites != null) {
                        for (int idx = 0; idx < unitCount; idx++) {
                            sprites[idx].advanceAttackFrame();
                        }
                        for (int idx = 0; idx < unitCount; idx++) {
                            sprites[idx].update();
                        }
                    }
                    if (sprites != null) {
                        for (int idx = 0; idx < unitCount; idx++) {
                            sprites[idx].advanceDamageAnim();
                        }
                    }
                    player.advanceAttack();
                    if (targetPanelShown) {
                        // targetPanelShown lasts 26 updates: targetPanelTimer climbs 1..26 and is cleared once it
                        // exceeds 25.
                        targetPanelTimer++;
                        if (targetPanelTimer > 25) {
                            targetPanelTimer = 0;
                            targetPanelShown = false;
                        }
                    }
                    for (int idx = 0; idx < cooldowns.length; idx++) {
                        if (cooldowns[idx] < 6) {
                            cooldowns[idx]++;
                        }
                    }
                    // expLossPending is cleared as soon as the notice shows, so it appears once
                    // per request and only when no Screen is active and GameScreen.state is 6.
                    if (player.health > 0 && expLossPending && !Screen.isActive() && GameScreen.state == 6) {
                        expLossPending = false;
                        messageShown = true;
                        GameScreen.showDialog(160, 100, 0, "M\u1ea5t 10% kinh nghi\u1ec7m", 1, false, 11);
                        player.loseExperience();
                    }
                    frameTicks++;
                    // turnCount is not advanced while actionState is 2.
                    if (player.actionState != 2) {
                        player.turnCount++;
                    }
                    player.onCancel();
                    if (player.targetIndex != -1) {
                        player.clearStatusFlag(player.targetIndex);
                    }
                    player.tickSkillCooldowns();
                    if (player.actionState == 1 || player.actionState == 0) {
                        player.setVisible(false);
                    }
                    // Excluding action states 3 and 5 means the death action and menu selection
                    // are triggered once, not on every frame.
                    if (ScriptVm.counters[0] <= 0 && player.health <= 0 && player.actionState != 3 && player.actionState != 5) {
                        player.setAction((byte) 3);
                        GameScreen.playSound(7);
                        GameScreen.forceRefresh = true;
                    }
                    TileMap.reset();
                    if (Screen.isActive() && dropCount > 0) {
                        for (int idx = 0; idx < dropCount; idx++) {
                            drops[idx].update();
                        }
                        // pulseStep bounces between 0 and 2, holding each end for one extra frame:
                        // from 0 it goes 1, 2, 2, 1, 0, 0, 1 and so on.
                        if (Drop.pulseReverse) {
                            if (--Drop.pulseStep < 0) {
                                Drop.pulseStep = 0;
                                Drop.pulseReverse = !Drop.pulseReverse;
                            }
                        } else if (++Drop.pulseStep > 2) {
                            Drop.pulseStep = 2;
                            Drop.pulseReverse = !Drop.pulseReverse;
                        }
                    }
                    if (checkReturnMeter()) {
                        if (!autoSave) {
                            // The idle count stops while autoSave is set. After 81 counted frames
                            // it resets and starts the returningToTown sequence below.
                            returnTicks++;
                        }
                        if (returnTicks > 80) {
                            returnTicks = 0;
                            returnArmed = false;
                            returningToTown = true;
                        }
                    }
                    if (returningToTown) {
                        // flashColor is set to white when returnFlashTicks reaches 3 and 6. On the 7th
                        // frame the sequence ends and screen 0 is opened.
                        if (++returnFlashTicks % 3 == 0) {
                            flashColor = 16777215;
                        }
                        if (returnFlashTicks > 6) {
                            returningToTown = false;
                            returnFlashTicks = 0;
                            GameScreen.enterArea(0, 500, 275, (byte) 2, true);
                        }
                    }
                    if (shaking) {
                        // scrollOffsetPending is set on odd shakeTick values and never cleared here, so
                        // once set it stays true as far as this method goes.
                        if (shakeTick % 2 == 1) {
                            scrollOffsetPending = true;
                        }
                        shakeTick++;
                    }
                    if (dialogOpen) {
                        // dialogTimer counts up while dialogPhase is true. Above 4 the phase flips
                        // and the per-state setup runs once, then the timer counts back down from
                        // 5 and the dialog closes at 0.
                        if (dialogPhase) {
                            if (++dialogTimer > 4) {
                                dialogPhase = !dialogPhase;
                                switch (currentState) {
                                    case 73:
                                        cameraY = 0;
                                        cameraX = 0;
                                        appliedCameraY = 0;
                                        appliedCameraX = 0;
                                        player.setAction((byte) 0);
                                        player.steer((byte) 3);
                                        player.setPosition(playerStart[0], playerStart[1]);
                                        companion.setAction((byte) 0);
                                        companion.turn(player.facing);
                                        companion.setPosition(companionStart[0], companionStart[1]);
                                        companion.enterViewMode(2);
                                        // Units 26, 27 and 25 must be present, since a negative
                                        // findQuestIndex result would index sprites at -1 and
                                        // throw.
                                        sprites[findQuestIndex((byte) 26)].turn((byte) 2);
                                        sprites[findQuestIndex((byte) 27)].turn((byte) 3);
                                        sprites[findQuestIndex((byte) 25)].turn((byte) 2);
                                        sprites[findQuestIndex((byte) 26)].setPosition(leftGuardStart[0] + 15, rightGuardStart[1]);
                                        sprites[findQuestIndex((byte) 27)].setPosition(leftGuardStart[0] - 15, rightGuardStart[1]);
                                        sprites[findQuestIndex((byte) 25)].setPosition(rightGuardStart[0], rightGuardStart[1]);
                                        try {
                                            (GameScreen.titleImages = new BinArchive("ttl", 28, 28)).closeStream();
                                        } catch (Exception ex) {}
                                        // The background image is taken before the archive is
                                        // unloaded.
                                        GameScreen.altImage = GameScreen.titleImages.getRawImage(23);
                                        GameScreen.unloadTitleImages();
                                        titleLoaded = true;
                                        break;
                                    case 76:
                                        player.setAction((byte) 0);
                                        player.steer((byte) 3);
                                        player.setPosition(270, 232);
                                        companion.setAction((byte) 0);
                                        companion.recall();
                                        // Puts the opponent 20 pixels on the side the player
                                        // faces: a player at x 270 with facing 2 gives x 290, and
                                        // any other facing gives 250.
                                        companion.setPosition(player.posX + (player.facing == 2 ? 20 : -20), player.posY);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (--dialogTimer <= 0) {
                            dialogOpen = false;
                            if (autoSave) {
                                scriptVm.endWait();
                            }
                        }
                    }
                    tickCounter();
                    return;
                }
            case 17:
                // Because of the short-circuit, revealTick only advances while revealingArea is
                // true. The hit is recorded on the update where it passes 7.
                if (revealingArea && ++revealTick > 7) {
                    revealingArea = false;
                    addProgressBit((byte) findHitIndex());
                }
                break;
            // States 29 and 34 only run the counter; 34 is the state queued after the tier and
            // cooking dialogs.
            case 29:
            case 34:
                tickCounter();
                return;
            case 47:
                if (fadingIn) {
                    // Fading in, fadeStep rises until fadeStep / 4 exceeds 2: at 11 it becomes 12,
                    // and at 12 (12 / 4 = 3) it stops rising.
                    if (fadeStep / 4 <= 2) {
                        fadeStep++;
                        return;
                    }
                    break;
                }
                // Fading out counts fadeStep down. At 0 or below it queues state 1 and, with
                // autoSave set, stops the animation timer.
                if (--fadeStep <= 0) {
                    setPendingState(1);
                    if (autoSave) {
                        scriptVm.endWait();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Serves the script calls registered in paintScene; with no arguments most ids read a value, otherwise they write it.
    public final int handleCommand(int command, GameState args, int argCount) {
        switch (command) {
            case 96:
                {
                    Message message = (Message) args.get(0);
                    new Thread(new ExecTask(this, message)).start();
                    break;
                }
            case 97:
                {
                    // With no arguments, returns milliseconds since the last mark; with any
                    // argument, only resets the mark to now. Example: marked at 10,000 and read at
                    // 10,250 gives 250.
                    long currentTimeMillis = System.currentTimeMillis();
                    if (argCount == 0) {
                        return args.push(new Integer((int) (currentTimeMillis - lastTickTime)));
                    }
                    lastTickTime = currentTimeMillis;
                    break;
                }
            case 98:
                HttpConnection connection = null;
                try {
                    String url;
                    // Optional second argument is a header map, walked with nextKey starting from
                    // null until it returns null. Every key and value must be a String.
                    connection = (HttpConnection) Connector.open(url = (String) args.get(0));
                    if (argCount > 1) {
                        PropertyMap props = (PropertyMap) args.get(1);
                        Object key = null;
                        while ((key = props.nextKey(key)) != null) {
                            connection.setRequestProperty((String) key, (String) props.get(key));
                        }
                    }
                    connection.setRequestMethod("GET");
                    int length = (int) ((ContentConnection) connection).getLength();
                    System.out.println(new StringBuffer("length=").append(length).toString());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] bs = new byte[1024];
                    int total = 0;
                    // Only a 200 response is read. Any other status falls through to return 0 with
                    // nothing pushed.
                    if (connection.getResponseCode() == 200) {
                        InputStream input = ((InputConnection) connection).openDataInputStream();
                        int read;
                        // Reads in 1 KB chunks until read returns nothing more; the reported
                        // length is only printed and does not limit the read. The body is decoded
                        // as UTF-8.
                        while ((read = input.read(bs)) > 0) {
                            stream.write(bs, 0, read);
                        }
                        input.close();
                        return args.push(new String(stream.toByteArray(), "UTF-8"));
                    }
                    break;
                } catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                    break;
                } finally {
                    // Closed whichever way the fetch ends, after the body has been read.
                    try { if (connection != null) connection.close(); } catch (Exception ex) {}
                }
            case 99:
                {
                    args.push(new Integer(frameNo));
                    return 1;
                }
            case 100:
                if (argCount == 0) {
                    args.push(new Integer(frameTick));
                    return 1;
                }
                // Setting a value other than 101 or 102 makes the next paintScene fall back to
                // paint instead of the script tree.
                frameTick = (Integer) args.get(0);
                break;
            case 101:
                if (argCount == 0) {
                    args.push(new Integer(menuIndex));
                    return 1;
                }
                menuIndex = (Integer) args.get(0);
                break;
            case 102:
                {
                    Graphics graphics = (Graphics) args.get(0);
                    Displayable current;
                    int width = (current = Display.getDisplay(STA.instance).getCurrent()).getWidth();
                    int height = current.getHeight();
                    // Rows are spaced by font height plus 3 pixels.
                    int rowHeight = graphics.getFont().getHeight() + 3;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    drawSoftKeys(graphics, true, true);
                    String[] items = {"Th\u0103ng li\u1ec1n 5 c\u1ea5p", "Nh\u00e2n \u0111\u00f4i kinh nghi\u1ec7m",
                            "N\u1ea1p ti\u1ec1n"};
                    // Centres space for four rows although three are drawn. Example: height 320
                    // and row height 18 give top = (320 - 72) / 2 = 124.
                    int top = (height - 4 * rowHeight) / 2;
                    // An out-of-range index, such as the 3 set by updateScene on death, is clamped
                    // to 0 here before drawing.
                    if (menuIndex >= items.length) {
                        menuIndex = 0;
                    }
                    for (int row = 0; row < items.length; row++) {
                        graphics.setColor(row == menuIndex ? 16711680 : 16777215);
                        graphics.drawString(items[row], width / 2, top + rowHeight * row, 17);
                    }
                    // Each handled key resets GameCanvas.heldKey, so one press moves only one
                    // step. Case 1 steps back with wrap-around (0 becomes 2), case 2 steps
                    // forward, 5 and 6 keep this screen, and 7 returns to state 1.
                    switch (-GameScreen.identity(GameCanvas.heldKey)) {
                        case 1:
                            menuIndex = (menuIndex + items.length - 1) % items.length;
                            GameCanvas.heldKey = 268435455;
                            break;
                        case 2:
                            menuIndex = (menuIndex + 1) % items.length;
                            GameCanvas.heldKey = 268435455;
                            break;
                        case 5:
                        case 6:
                            frameTick = 102;
                            GameCanvas.heldKey = 268435455;
                            break;
                        case 7:
                            frameTick = 1;
                            GameCanvas.heldKey = 268435455;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 103:
                {
                    Graphics graphics;
                    (graphics = (Graphics) args.get(0)).setColor(0);
                    Displayable current;
                    graphics.fillRect(0, 0, (current = Display.getDisplay(STA.instance).getCurrent()).getWidth(),
                            current.getHeight());
                    break;
                }
            case 104:
                {
                    Displayable current;
                    int width = (current = Display.getDisplay(STA.instance).getCurrent()).getWidth();
                    Graphics graphics = (Graphics) args.get(0);
                    String text;
                    String[] lines;
                    // wrapText splits the text to the screen width. Each line is centred with
                    // anchor 17 (TOP|HCENTER), starting 10 pixels down and one font height apart.
                    int length = (lines = wrapText(text = (String) args.get(1), width)).length;
                    graphics.setColor(16777215);
                    for (int row = 0; row < length; row++) {
                        graphics.drawString(lines[row], width / 2, 10 + graphics.getFont().getHeight() * row, 17);
                    }
                    break;
                }
            case 105:
                if (argCount == 0) {
                    args.push(new Integer(GameScreen.identity(GameCanvas.heldKey)));
                    return 1;
                }
                GameCanvas.heldKey = (Integer) args.get(0);
                break;
            case 106:
                if (argCount == 0) {
                    args.push(new Integer(player.level));
                    return 1;
                }
                // Truncated to a byte, so 300 becomes 44 and values above 127 turn negative.
                player.level = ((Integer) args.get(0)).byteValue();
                break;
            case 107:
                try {
                    String name = (String) args.get(0);
                    // With two arguments, the value is written only if the store does not already
                    // hold exactly one record, so an existing record is kept. 1 is pushed either
                    // way.
                    if (argCount == 2) {
                        String value = (String) args.get(1);
                        RecordStore store;
                        if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() != 1) {
                            byte[] bytes = value.getBytes();
                            store.addRecord(bytes, 0, bytes.length);
                        }
                        store.closeRecordStore();
                        args.push(new Integer(1));
                        return 1;
                    }
                    try {
                        // With one argument, reads record 1 as UTF-8 and pushes it, or pushes null
                        // when the record count is not exactly one. A failure here returns 0
                        // without pushing anything.
                        RecordStore store = RecordStore.openRecordStore(name, true);
                        String value = null;
                        if (store.getNumRecords() == 1) {
                            value = new String(store.getRecord(1), "UTF-8");
                        }
                        store.closeRecordStore();
                        return args.push(value);
                    } catch (Exception ex) {}
                    return 0;
                } catch (Exception ex) {
                    break;
                }
            case 108:
                if (argCount == 0) {
                    args.push(new Integer(player.maxHealth));
                    return 1;
                }
                player.maxHealth = (Integer) args.get(0);
                break;
            case 109:
                drawSoftKeys((Graphics) args.get(0), ((Boolean) args.get(1)).booleanValue(), ((Boolean) args.get(2)).booleanValue());
                break;
            case 110:
                {
                    Message first = (Message) args.get(0);
                    Message second = (Message) args.get(1);
                    // Runs LoadTask off the calling thread; it shares Engine's static state with
                    // the frame loop.
                    new Thread(new LoadTask(this, first, second)).start();
                    break;
                }
            case 111:
                // Restores full health and action state 0, which lets updateScene's revive check
                // reset menuIndex once frameTick is 1 again.
                player.health = Formulas.getMaxHealth(player);
                player.actionState = 0;
                break;
            case 112:
                {
                    args.push(new Integer(goldAmount));
                    return 1;
                }
            case 113:
                // Reads the named application property from STA.instance cast to MIDlet.
                return args.push(((MIDlet) STA.instance).getAppProperty((String) args.get(0)));
            default:
                break;
        }
        // Commands that only write a value, draw, or start a thread return 0.
        return 0;
    }
}
