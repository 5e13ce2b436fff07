/*
 * Engine keeps most of the game's shared state in static fields: units, effects, cooking recipe
 * tables, quest and menu layout, timers and flags. Other classes read and write these fields
 * directly. The constructor stores the board in the static engine field and then switches to state
 * 3. showQuestDetails builds one quest description from the Input quest tables and the Board text
 * tables. It wraps that text and hands the lines to the board for display. The static initializer
 * fills the fixed lookup tables that the rest of the class indexes by position.
 */
package game;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.GameCanvas;
import unnamed.TextTable;
import unnamed.InventoryStore;
import unnamed.Formulas;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Input;
import unnamed.Effect;
import unnamed.Dispatcher;
import unnamed.Resources;
import unnamed.Screen;
import unnamed.AnimationTimer;

public final class Engine {
   public static byte mode = 0;
   public static int frameTick;
   /**
    * Starts at -1, which lies outside every array index, so no entry counts as selected until
    * something assigns one.
    */
   public static int selectedIndex = -1;
   /**
    * Both this field and pendingState start at -1, a value no state number takes here, since the
    * constructor requests state 3.
    */
   private int previousState = -1;
   private int pendingState = -1;
   /**
    * Holds the Board passed to the constructor, in spite of the name, so static code anywhere can
    * reach the current board through Engine.engine.
    */
   public static Board engine;
   public TileMap tileMap;
   public static BattleUnit player;
   public static BattleUnit secondUnit;
   /**
    * Fixed capacity of 30 units; nothing shown grows the array, so code adding units must stay
    * within 30 slots.
    */
   public static BattleUnit[] sprites = new BattleUnit[30];
   public static int unitCount;
   private static Image bannerImage;
   /**
    * Fixed at 30 slots, the same capacity as sprites; effectCount presumably tracks how many are
    * in use, but nothing shown updates it.
    */
   public static Effect[] effectSlots = new Effect[30];
   public static int effectCount;
   public static boolean expLossPending;
   public static int selectedIndex2;
   private static boolean flashFlag;
   public static int flashColor = -1;
   private static BattleUnit dialogNpc;
   public static int goldCount;
   public static int cameraY;
   public static int count;
   public boolean active2 = true;
   private int fadeTimer;
   private boolean dirty;
   private byte bannerFrame;
   private int offsetX;
   private int offsetY;
   private int frameIndex;
   private byte anchor;
   private AnimationTimer animationTimer;
   private int pageIndex;
   private int pageNumber;
   private int lineStart = 0;
   private int charOffset = 0;
   private byte[] saveData = null;
   private String message = null;
   private TextTable dialog;
   private static boolean flagL;
   private static boolean audioMuted;
   private static boolean flagN;
   public static boolean autoFire;
   private static boolean deliveryUnlocked;
   public static boolean flagD4;
   public static boolean cookingUnlocked;
   public static boolean flagF2;
   public static boolean busy2;
   private static boolean dialogOpen;
   private static boolean dialogPhase;
   private static int dialogTimer;
   public static boolean battleState;
   public static boolean flagI3;
   public static boolean dialogOpen2;
   public static int coinCount;
   private static boolean flagR;
   public static boolean active3;
   public static boolean alertShown;
   public static int idleTicks;
   public static boolean confirmed;
   private static int bonusTotal;
   public static boolean flagN2;
   private static String messageText;
   public static boolean dirty2;
   /**
    * Four timers, one for each of the four recipe rows in cookingIngredients.
    */
   private static int[] cookTimes = new int[4];
   private static int remainingTime;
   private static int animFrame = 0;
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
   public static byte command;
   public static int lastLevel;
   public static boolean confirmed2;
   public static boolean hasLostItems;
   public static boolean alertShown2;
   public static boolean flagS;
   public static boolean flagT2b;
   public static boolean batchFull;
   public static int dishCount;
   private static int cursorPos;
   private static int stepSize = 1;
   private static int moveTargetX;
   private static int moveTargetY;
   public static boolean attackPending;
   private static int attackRange;
   private int slotIndex;
   private static int bonusX;
   private static int blinkTimer;
   private boolean active;
   private int blinkTimer2;
   private static int animTimer;
   private int digitsTemp;
   private int absTemp;
   private static int scoreD;
   private static int itemScale = 1;
   private static int comboCount;
   private static int comboBest;
   private static int lineCount;
   /**
    * Read only once, when Engine is first initialized, so a later change to GameCanvas.fontHeight
    * leaves this value as it was; with a font height of 16 it holds 21.
    */
   private static int textY = GameCanvas.fontHeight + 5;
   private static int missCount;
   private static String creditsText;
   private static String titleText;
   private static int endTimer;
   public static int lineHeight;
   private static int fadeStep;
   public static boolean fadingIn;
   private static int hintTimer;
   private static String emptyText = "";
   private static boolean cookingDone;
   public static int cellCount;
   private static int goldDelta;
   public static byte[] foodIds;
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
   private static int animFrame2;
   private static int animTick;
   private static Image[] coinImages;
   private static int foodIndex;
   private static int[] resourceCounts;
   public static byte[] levels;
   /**
    * Final like markerPositions and set in the static block, with three names that match the three
    * entries of levels, resourceCounts and suffixNames.
    */
   public static final String[] itemNames;
   private static String[] levelNames;
   private static String[] suffixNames;
   private static int[] prices;
   private static byte[] unlockBits;
   private static byte[] actionCodes;
   private static int animTimer2;
   private static int elapsedB;
   private static int elapsedC;
   private static int elapsedD;
   public static boolean flagX2;
   public static boolean showMessage;
   public static boolean flagZ2;
   public static boolean paletteReady;
   public static boolean autoPlay;
   private static int menuY;
   private static int actionIndex;
   public static boolean actionPending;
   private static int menuX;
   private static int menuTop;
   private static int menuHeight;
   private static int tabIndex;
   private boolean cameraLocked;
   private static String resultText;
   public static boolean flagD2;
   private boolean firstFrame = true;
   private int moveStep = 4;
   private int moveTarget = 0;
   private int moveDx;
   private int moveDy;
   private static int animTick2;
   private static int blinkPhase;
   private static int pulseTick;
   private static final String[] tabTitles;
   private static int lastTextWidth;
   public static int unlockCount;
   /**
    * Both this array and yRanges, widths and trapPos hold exactly two values, filled in the static
    * block.
    */
   private static final int[] xRanges;
   private static final int[] yRanges;
   private static final int[] widths;
   private static final int[] trapPos;
   private static boolean flagW2;
   private static boolean flagX3;
   public static int[] unlockedFlags;
   private static int tempIndex;
   private static int flashFrame;
   private static Vector Vector2;
   public static boolean flagE2b;
   private static int repeatCount;
   private static int pageCount;
   public static boolean pendingAction;
   public static boolean hasInvite;
   private static int rowHeight;
   private static int messageWidth;
   public static int scrollLimit;
   private static int frameTicks;
   public static boolean autoSave;
   private int currentState;
   private int scrollTick;
   /**
    * Starts as an empty array rather than null, so code reading its length works before any page
    * is loaded.
    */
   private String[] pageLines = new String[0];
   private static String[] alphabetSymbols;
   private static int[] pageColors;
   private static Image[] slotImages;
   public static int bannerIndex;
   public static boolean flagI2;
   /**
    * These longs start at 0 until timing code sets them.
    */
   private static long startTime;
   private static long pausedTime;
   private static long elapsedMs;
   private static long pausedOffset;
   private static int[] flashTimers;
   private static int[] flashCounters;
   private static long lastTickTime;
   public static int stepCount;
   private static int prevScreen;
   private int frameNo;
   public static int goldAmount;
   private unnamed.Message uiRoot;
   Dispatcher uiRuntime;
   private static int totalFrames;

   static {
      // alternative layout tables, not used
      int[][] hotspotPositionsWide = {{194, 105}, {149, 132}, {96, 116}, {35, 126}, {53, 157}, {132, 192}, {183, 175}, {220, 156},
              {247, 120}, {240, 74}, {278, 34}, {200, 47}, {164, 75}, {92, 55}, {57, 25}};
      // Four x,y pairs; the wide list on the next line has the same shape but is only a local
      // variable and is discarded.
      markerPositions = new int[][]{{85, 20}, {25, 109}, {190, 220}, {130, 269}};
      int[][] markerPositionsWide = {{10, 63}, {147, 9}, {204, 221}, {286, 87}};
      coinImages = new Image[3];
      resourceCounts = new int[]{0, 0, 0};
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
      elapsedB = -1;
      elapsedC = -1;
      // This menu list is a local variable, so nothing outside the static block sees it.
      String[] menuItems = {"B\u1ea3n l\u01b0u tr\u1eef", "Ti\u1ebfn \u0111\u1ed9 l\u01b0u tr\u1eef", "Thi\u1ebft l\u1eadp",
              "Tr\u1ee3 gi\u00fap", "V\u1ec1 menu ch\u00ednh"};
      // One title for each of the three quest tabs, indexed by tab position.
      tabTitles = new String[]{"C\u00f3 th\u1ec3 nh\u1eadn nhi\u1ec7m v\u1ee5", "\u0110\u00e3 nh\u1eadn nhi\u1ec7m v\u1ee5",
              "\u0110\u00e3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5"};
      xRanges = new int[]{90, 262};
      yRanges = new int[]{70, 262};
      widths = new int[]{124, 210};
      trapPos = new int[]{176, 247};
      unlockedFlags = new int[3];
      Vector2 = null;
      // Starts at -1, a value no real row height takes.
      rowHeight = -1;
      messageWidth = 99;
      autoSave = false;
      // The same three marker characters that showQuestDetails places around place names, giver
      // names and enemy names; pageColors has three entries, one per symbol position.
      alphabetSymbols = new String[]{"@", "#", "$"};
      pageColors = new int[]{16580608, 379139, 16092426};
      slotImages = new Image[3];
      bannerIndex = -1;
      flashTimers = new int[3];
      flashCounters = new int[3];
   }

   public Engine(Board board) {
      new Vector<>();
      // The board is stored before the state change, so it is already set when changeState(3)
      // runs.
      engine = board;
      changeState(3);
      Calendar.getInstance();
   }

   // Builds the description of a quest and puts its wrapped lines on the board.
   private static void showQuestDetails(byte questIndex, boolean altQuest, boolean showProgress, boolean showEscrowGold) {
      // Resets scrolling so the newly built description is shown from its first line, not from a
      // previous text's offset.
      Board.textScroll = 0;
      String header = "V\u1ecb tr\u00ed|";
      String result;
      // The two branches have the same shape; one reads the regular quest tables and
      // Board.questTexts, the other the alt tables and Board.altQuestTexts.
      if (!altQuest) {
         // The place name is chosen by the quest's place index and enclosed in '#' markers; '|'
         // characters in the string act as separators for wrapText.
         String withPlace = new StringBuffer().append(header).append("#").append(Screen.placeNames[Input.questPlaces[questIndex]]).append("#").toString();
         String withGiverLabel = new StringBuffer().append(withPlace).append("||Ng\u01b0\u1eddi giao ph\u00f3|$").toString();
         // Each quest owns four consecutive text entries, so questIndex << 2 picks its block: for
         // quest 3, entries 13, 14 and 15 give the giver, the description and the task, and entry
         // 12 is not read here.
         String withGiver = new StringBuffer().append(withGiverLabel).append(Board.questTexts.getText((questIndex << 2) + 1)).toString();
         String withDescLabel = new StringBuffer().append(withGiver).append("$||Mi\u00eau t\u1ea3|").toString();
         String withDesc = new StringBuffer().append(withDescLabel).append(Board.questTexts.getText((questIndex << 2) + 2)).toString();
         String withTaskLabel = new StringBuffer().append(withDesc).append("||Nhi\u1ec7m v\u1ee5|").toString();
         String details = new StringBuffer().append(withTaskLabel).append(Board.questTexts.getText((questIndex << 2) + 3)).toString();
         // Progress lines are added only on request, one per goal, in the order the goal arrays
         // list them.
         if (showProgress) {
            details = new StringBuffer().append(details).append("||M\u1ee9c \u0111\u1ed9 ho\u00e0n th\u00e0nh").toString();
            for (int goal = 0; goal < Input.questGoalTypes[questIndex].length; goal++) {
               // Goal type 1 is a plain done-or-not goal; a questGoalDone value of 0 means not
               // done, and any other value means complete.
               if (Input.questGoalTypes[questIndex][goal] == 1) {
                  if (Input.questGoalDone[questIndex][goal] == 0) {
                     details = new StringBuffer().append(details).append("|Ch\u01b0a xong").toString();
                  } else {
                     details = new StringBuffer().append(details).append("|\u0110\u00e3 ho\u00e0n th\u00e0nh").toString();
                  }
               } else {
                  switch (Input.questGoalTypes[questIndex][goal]) {
                     // Item goals compare the count currently in inventory with the required
                     // amount, e.g. "#name#: 2/5", so the displayed figure follows inventory
                     // changes.
                     case 2:
                        details = new StringBuffer().append(details).append("|#").append(ItemInfo.names[Input.questGoalTargets[questIndex][goal]]).append("#: ")
                                .append(InventoryStore.count(Input.questGoalTargets[questIndex][goal])).append("/").append(Input.questGoalAmounts[questIndex][goal]).toString();
                        break;
                     case 3:
                        // A negative target has no enemy name to index, so a fixed generic label
                        // is used; this check must come before the enemyNames lookup below.
                        if (Input.questGoalTargets[questIndex][goal] < 0) {
                           details = new StringBuffer().append(details).append("|@\u0110\u1ecbch nh\u00e2n@: ")
                                   .append(Input.questGoalProgress[questIndex][goal]).append("/").append(Input.questGoalAmounts[questIndex][goal]).toString();
                           break;
                        }
                        details = new StringBuffer().append(details).append("|@").append(Resources.enemyNames[Input.questGoalTargets[questIndex][goal]]).append("@: ")
                                .append(Input.questGoalProgress[questIndex][goal]).append("/").append(Input.questGoalAmounts[questIndex][goal]).toString();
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
                 .append(Formulas.questGold(questIndex, false)).append("|Kinh nghi\u1ec7m: ").append(Formulas.questExp(questIndex, false)).toString();
      } else {
         String withPlace = new StringBuffer().append(header).append("#").append(Screen.placeNames[Input.altQuestPlaces[questIndex]]).append("#").toString();
         String withGiverLabel = new StringBuffer().append(withPlace).append("||Ng\u01b0\u1eddi giao ph\u00f3|$").toString();
         String withGiver = new StringBuffer().append(withGiverLabel).append(Board.altQuestTexts.getText((questIndex << 2) + 1)).toString();
         String withDescLabel = new StringBuffer().append(withGiver).append("$||Mi\u00eau t\u1ea3|").toString();
         String withDesc = new StringBuffer().append(withDescLabel).append(Board.altQuestTexts.getText((questIndex << 2) + 2)).toString();
         String withTaskLabel = new StringBuffer().append(withDesc).append("||Nhi\u1ec7m v\u1ee5|").toString();
         String details = new StringBuffer().append(withTaskLabel).append(Board.altQuestTexts.getText((questIndex << 2) + 3)).toString();
         if (showProgress) {
            details = new StringBuffer().append(details).append("||M\u1ee9c \u0111\u1ed9 ho\u00e0n th\u00e0nh").toString();
            for (int goal = 0; goal < Input.altQuestGoalTypes[questIndex].length; goal++) {
               if (Input.altQuestGoalTypes[questIndex][goal] == 1) {
                  if (Input.altQuestGoalDone[questIndex][goal] == 0) {
                     details = new StringBuffer().append(details).append("|Ch\u01b0a xong").toString();
                  } else {
                     details = new StringBuffer().append(details).append("|\u0110\u00e3 ho\u00e0n th\u00e0nh").toString();
                  }
               } else {
                  switch (Input.altQuestGoalTypes[questIndex][goal]) {
                     case 2:
                        details = new StringBuffer().append(details).append("|#").append(ItemInfo.names[Input.altQuestGoalTargets[questIndex][goal]]).append("#: ")
                                .append(InventoryStore.count(Input.altQuestGoalTargets[questIndex][goal])).append("/").append(Input.altQuestGoalAmounts[questIndex][goal]).toString();
                        break;
                     case 3:
                        // As in the regular branch, a negative target skips the enemyNames lookup
                        // and uses the generic label.
                        if (Input.altQuestGoalTargets[questIndex][goal] < 0) {
                           details = new StringBuffer().append(details).append("|@\u0110\u1ecbch nh\u00e2n@: ")
                                   .append(Input.altQuestGoalProgress[questIndex][goal]).append("/").append(Input.altQuestGoalAmounts[questIndex][goal]).toString();
                           break;
                        }
                        details = new StringBuffer().append(details).append("|@").append(Resources.enemyNames[Input.altQuestGoalTargets[questIndex][goal]]).append("@: ")
                                .append(Input.altQuestGoalProgress[questIndex][goal]).append("/").append(Input.altQuestGoalAmounts[questIndex][goal]).toString();
                        break;
                     default:
                        break;
                  }
               }
            }
         }
         // Only alt quests can show this line, and it is keyed by foodIds[selectedIndex2], not by
         // questIndex, so the caller must set foodIds and selectedIndex2 beforehand.
         if (showEscrowGold) {
            details = new StringBuffer().append(details).append("||V\u00e0ng trung gian:").append(Formulas.escrowGold(foodIds[selectedIndex2], true))
                    .toString();
         }
         // The true argument selects the alt quest tables for the gold and experience reward.
         result = new StringBuffer().append(details).append("||Ban th\u01b0\u1edfng|Ti\u1ec1n t\u00e0i: ")
                 .append(Formulas.questGold(questIndex, true)).append("|Kinh nghi\u1ec7m: ").append(Formulas.questExp(questIndex, true)).toString();
      }
      // The finished text is wrapped at a width of 190 and replaces Board.textLines, so any
      // previously displayed text is dropped.
      Board.textLines = wrapText(result, 190);
   }

}
