/*
 * Runs the game's front end as a state machine held in static fields: requestState queues a state,
 * applyPendingState commits it, frees what the old state held and prepares the new one, and paint
 * draws the current state each frame and reads GameCanvas.lastKey and heldKey there. The intro
 * animation, main menu, help and story pages, sound screen, save and load slots, loading screen
 * and the in-game state run by Engine all go through paint. One shared modal box grows, stays open
 * and shrinks through showDialog, handleDialog and closeDialog, and its close handlers act on the
 * state that opened it. Entering a stage builds a chain of cells on a 4x4 grid, places units per
 * cell and chooses the music.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.TileMap;
import unnamed.Group;
import unnamed.SoundPlayer;
import unnamed.ColourTable;
import unnamed.GameCanvas;
import unnamed.TextTable;
import unnamed.BinArchive;
import unnamed.InventoryStore;
import javax.microedition.rms.RecordStore;
import unnamed.PlayerUnit;
import unnamed.Formulas;
import unnamed.ItemInfo;
import unnamed.BattleUnit;
import unnamed.Monster;
import unnamed.QuestManager;
import unnamed.CompanionUnit;
import unnamed.ImageTransform;
import unnamed.EnemyTypes;
import unnamed.Skills;
import unnamed.Screen;
import unnamed.ScriptVm;

public final class GameScreen {
	private static SplashScreen splash = null;
	/**
	 * Current screen state, switched on by paint and applyPendingState. Values used here: 0 intro
	 * animation, 2 main menu, 3 help tabs, 6 in game, 8 loading, 9 sound level, 11 difficulty box,
	 * 12 new-game question, 14 save slots, 15 load slots, 16 story text, 17 tip page. It is -1
	 * until the first state is committed.
	 */
	public static int state;
	/**
	 * Queued state, or -1 when nothing is queued. requestState writes it and applyPendingState
	 * consumes it, so two requests before one commit keep only the second.
	 */
	private static int pendingState = -1;
	/**
	 * State before the last commit. The back keys of the help, sound and load screens return to
	 * it.
	 */
	static int previousState = -1;
	/**
	 * Step counter of the loading screen (state 8). It runs from 0 to 22, and certain values each
	 * trigger one part of the level load. Every full transition resets it to 0.
	 */
	public static int progress = 0;
	public static int subProgress = 0;
	/**
	 * Main menu entry under the cursor, 0 to 5. It changes only when a row move finishes;
	 * pendingEntry holds the target while the move runs.
	 */
	private static int selectedEntry = 0;
	private static Engine world = null;
	public static TextTable mapData = null;
	public static TextTable saveTexts = null;
	private static TextTable storyText = null;
	/**
	 * Wrapped lines shown twelve at a time by the help tabs and the story page. buildMenuText and
	 * the state 16 setup replace it.
	 */
	public static String[] textLines = null;
	public static BinArchive fpImages = null;
	public static BinArchive iconImages = null;
	public static BinArchive textArchive = null;
	public static BinArchive espImages = null;
	public static BinArchive dialogImages = null;
	public static BinArchive hfImages = null;
	public static BinArchive sayImages = null;
	public static BinArchive hdImages = null;
	public static BinArchive gaugeImages = null;
	public static BinArchive titleImages = null;
	public static Image backgroundImage = null;
	/**
	 * Set when a new game is started from the difficulty box. While it is set, moving from the
	 * main menu into the game and the fifth loading step both keep the title images loaded.
	 */
	public static boolean skipIntro = false;
	private static int soundLevel;
	private static int soundOptionIndex;
	/**
	 * featureLocked means the not-available notice is open on the save screen. saveDone means the
	 * save-result box is open. saveInitialized records that the save itself has already run for
	 * that box, so it runs once however many frames the box stays up.
	 */
	private static boolean featureLocked = false;
	private static boolean saveDone = false;
	private static boolean saveInitialized = false;
	static int textScroll = 0;
	/**
	 * True while the difficulty box is the active dialog. It also makes the in-game setup preload
	 * assets and start a fresh game.
	 */
	private static boolean dialogOpen = false;
	private static String[] dialogLines = null;
	public static int dialogSelection = 0;
	public static Image altImage = null;
	/**
	 * True from the loading screen setup until loading finishes.
	 */
	private static boolean loadingTipShown = false;

	/**
	 * Track names handed to SoundPlayer. Every track number used in this class is an index into
	 * this array, so the order must not change.
	 */
	private static String[] musicFiles = new String[] { "1_1", "1_2",
			"1_3", "1_4", "1_5", "1_6", "1_7", "1_8", "1_9", "2_1", "2_2",
			"2_3", "2_4", "2_5", "2_6", "2_7", "2_8", "2_9" };
	public static int trackTicks = 0;
	public static int currentTrack = 0;
	/**
	 * musicGroup remembers which fixed stage track (3, 4 or 5) playAreaMusic last started.
	 * lastMusicPick holds the last random pick of track 0 or 1, so that pick is not repeated back
	 * to back.
	 */
	private static int musicGroup;
	private static int lastMusicPick;
	private static int musicPick;
	/**
	 * Whether stage music, rather than track 2, is marked as playing. updateMusic flips it when
	 * play enters or leaves a stage.
	 */
	private static boolean areaMusicPlaying = false;
	/**
	 * Makes the next music decision start its track even when nothing changed. Whichever branch
	 * acts on it clears it.
	 */
	public static boolean forceRefresh = false;

	private long lastTickTime;
	/**
	 * Titles of the help tabs. menuIndex selects one and buildMenuText builds the text for the
	 * same index, so the two lists must stay in step.
	 */
	public static final String[] menuLabels = new String[] { "Gi\u1edbi thi\u1ec7u",
			"T\u00f3m t\u1eaft truy\u1ec7n x\u01b0a", "H\u01b0\u1edbng d\u1eabn thao t\u00e1c",
			"B\u1ea3o b\u1ed1i b\u00ed m\u1eadt",
			"Ch\u1ebf bi\u1ebfn m\u00f3n \u0103n", "Danh s\u00e1ch Th\u1ea3o d\u01b0\u1ee3c",
			"Nguy\u00ean li\u1ec7u g\u1ed7",
			"Danh s\u00e1ch Hoa qu\u1ea3" };
	/**
	 * Current help tab, 0 to menuLabels.length - 1, wrapped by the left and right keys.
	 */
	public static int menuIndex = 0;
	/**
	 * When false, applyPendingState only swaps the state numbers and skips all cleanup and setup,
	 * then sets it back. requestState always sets it to true.
	 */
	private static boolean transitionEnabled = true;

	/**
	 * Lines of the tip page drawn by state 17, one every 19 pixels.
	 */
	private static final String[] creditLines = new String[] {
			"\u0110\u1ec3 ch\u01a1i game nhanh h\u01a1n",
			"\u0110\u00e1nh gi\u00e1 tr\u00f2 ch\u01a1i, tr\u00f2 ch\u01a1i n\u00e0y: ",
			"1, Nh\u00e2n v\u1eadt ch\u00ednh gi\u1edbi h\u1ea1n 40 c\u1ea5p;",
			"2, C\u00e1c chi\u1ebfn tr\u01b0\u1eddng theo m\u1eb7c \u0111\u1ecbnh",
			"C\u00f3 th\u1ec3 t\u00f9y \u00fd ti\u1ebfn v\u00e0o;",
			"3, M\u1eb7c \u0111\u1ecbnh c\u00e1c b\u1ea3o b\u1ed1i m\u1edf, ",
			"H\u00e3y thi\u1ebft l\u1eadp ph\u00edm t\u1eaft" };
	/**
	 * Base x and y of the four title cells drawn in the intro, indexed by cell number.
	 */
	private static final int[][] cellPositions = new int[][] {
			{ 30, 182 }, { 50, 125 }, { 140, 135 }, { 125, 95 } };
	/**
	 * cellCoords aliases cellPositions, and the intro reads the positions through it.
	 */
	private static int[][] cellCoords = cellPositions;
	/**
	 * One row per intro frame once the cells appear. offsetIndex steps through the rows and then
	 * stays on the last one. Each row gives x and y offsets for cells 0 to 3. For example, at
	 * offsetIndex 3 cell 0 is drawn at x = 30 - 35 = -5, before the sideways cellStep shift is
	 * added.
	 */
	private static final int[][][] cellOffsets = {
			new int[0][],
			{ { -25, 0 }, { -18, -14 }, { 35, 0 }, { 18, -22 } },
			{ { -25, 0 }, { -18, -14 }, { 35, 0 }, { 18, -22 } },
			{ { -35, 0 }, { -30, -40 }, { 50, 0 }, { 30, -35 } },
			{ { -35, 0 }, { -30, -40 }, { 50, 0 }, { 30, -35 } },
			{ { -40, 0 }, { -35, -45 }, { 55, 0 }, { 35, -40 } },
			{ { -30, 0 }, { -20, -25 }, { 40, 0 }, { 20, -25 } },
			{ { -25, 0 }, { -18, -14 }, { 35, 0 }, { 18, -22 } },
			{ { -30, 0 }, { -20, -25 }, { 40, 0 }, { 20, -25 } },
			{ { -25, 0 }, { -18, -14 }, { 35, 0 }, { 18, -22 } } };
	/**
	 * Two shadow ellipses (48x16 and 80x25) and three copies of title image 5 at rising alpha.
	 * loadTitleImages fills them and unloadTitleImages sets both arrays to null.
	 */
	private static Image[] titleShadows = new Image[2];
	private static Image[] titleFrames = new Image[3];
	/**
	 * Amplitude of the final wobble of the intro entries. It starts at 9 and drops by 3 at each
	 * reversal.
	 */
	private static int swayLimit = 9;

	/**
	 * Intro animation counters, advanced once per paint of state 0. Each one drives a position in
	 * the drawing code, and its thresholds start the next phase.
	 */
	private static int waveTimer;
	private static int scrollTick;
	private static int logoDropTick;
	private static int logoRiseTick;
	private static int logoOpenTick;
	private static int bubbleRiseTick;
	private static int bubbleSettleTick;
	private static int bubbleFloat;
	private static int offsetIndex;
	private static int swayOffset;
	private static int swayTick;
	private static int titleFrameIndex;
	private static int frameDelay;
	private static int sheenStep;
	private static int cursorBlink;
	private static int cellStep;
	private static int sideStep;
	private static int shakeX;
	/**
	 * Intro phase flags. They switch on in a fixed chain: the background scroll starts the logo
	 * drop, then come the rise, plate opening, sway, sheen and blinking banner. After a key press
	 * come the cell spread, side slide and wobble. The bubble starts rising during the drop and
	 * then settles, which shows the cells, and bobs.
	 */
	private static boolean logoDropping = false;
	private static boolean logoRising = false;
	private static boolean logoOpening = false;
	private static boolean bubbleRising = false;
	private static boolean bubbleSettling = false;
	private static boolean bubbleBobbing = false;
	private static boolean bobDown;
	private static boolean cellsVisible = false;
	private static boolean logoSwaying = false;
	private static boolean swayDir = false;
	private static boolean titleAnimOn = false;
	private static boolean frameForward;
	private static boolean drawMirrored = false;
	private static boolean sheenSliding = false;
	private static boolean bannerPending = false;
	private static boolean bannerShown = false;
	private static boolean sideSlideActive = false;
	private static boolean swayActive = false;
	private static boolean swayReverse = false;
	/**
	 * Main menu row move. rowMoving stays set for three frames while the rows slide a third of a
	 * row height per frame, upward when rowMovingUp is set.
	 */
	private static boolean rowMovingUp = false;
	private static boolean rowMoving = false;

	/**
	 * transitionTick counts the frames of the current row move. targetRow is the first visible row
	 * once the move ends.
	 */
	private static int transitionTick;
	private static int targetRow;
	/**
	 * Set while the exit question is open over the main menu.
	 */
	private static boolean exitDialogPending = false;
	/**
	 * Index of the entry drawn in the top visible row; four of the six entries fit in view.
	 */
	private static int scrollRow = 0;
	/**
	 * Entry that is highlighted, which selectedEntry becomes when the current row move ends.
	 */
	private static int pendingEntry = 0;
	/**
	 * Enemy unit types whose sprite group loadEnemyGroups has already loaded in this pass.
	 * seenCount counts the used slots, so at most 20 distinct types are tracked.
	 */
	private static int[] seenIds = new int[20];
	private static int seenCount = 0;
	/**
	 * Colour tables addressed by position. Adding or removing one shifts every later index and
	 * moves logoColourBase, which counts from the end.
	 */
	public static ColourTable[] colourTables = new ColourTable[] { new ColourTable(16777214), new ColourTable(16711936),
			new ColourTable(12845311), new ColourTable(510207), new ColourTable(16771584), new ColourTable(15335168),
			new ColourTable(new int[] { 615995 }, new int[] { 2521506 }),
			new ColourTable(new int[] { 1057818, 2040106, 1539718, 1713464, 4667966, 3058843, 1547669, 4633757, 1477787,
					2446628, 1598058, 4663358, 2104080, 2444130, 1548439, 1384720, 1527902, 2371376, 1986941, 8076619,
					2046886, 2633542, 1718079, 1652807, 1918789, 1710407, 3940917, 1861774, 3120520, 5723493 },
					new int[] { 2170640, 2042401, 5998103, 1849370, 3816007, 9743406, 8035607, 10925126, 6396694,
							2372949, 4745752, 2634823, 1785131, 3695141, 8889879, 2166800, 2830372, 2830372, 3374366,
							4406651, 2139679, 2639402, 2834202, 2574105, 3950365, 1656617, 2239804, 4492828, 9411887,
							5596508 }),
			new ColourTable(new int[] { 2049830, 3699253, 6600270, 8707177, 5874235, 9695407, 6541904, 4833096, 5760376,
					8896328, 3032610, 6451759, 2254659, 4039244, 5164439, 2853176, 10131251, 12642911, 14602590,
					4934693, 16052898, 11391836, 2039064, 3032610, 2254637, 6080085 },
					new int[] { 4529690, 6764090, 12076138, 14185100, 10628428, 14322007, 14042987, 12796494, 15360592,
							12796497, 4797229, 8203316, 7027228, 10631476, 13270095, 9521697, 11237038, 15780183,
							15780183, 4797229, 14322007, 14185100, 1839898, 4797229, 6699036, 13270095 }),
			new ColourTable(new int[] { 615995 }, new int[] { 14307606 }),
			new ColourTable(new int[] { 615995 }, new int[] { 5472902 }),
			new ColourTable(new int[] { 615995 }, new int[] { 10285422 }),
			new ColourTable(new int[] { 615995 }, new int[] { 9572995 }),
			new ColourTable(new int[] { 615995 }, new int[] { 3838672 }),
			new ColourTable(new int[] { 6738144, 4768197, 8907005, 2649478, 2656401, 4562621, 6540772, 7855857, 19816,
					2712182, 934742, 10092543, 5091250, 421239, 1200487 },
					new int[] { 15824997, 14833491, 16751241, 9252902, 9711911, 13716552, 15367268, 16289145, 10236969,
							7745045, 5907480, 16751772, 13392984, 7933443, 7745045 }),
			new ColourTable(new int[] { 6738144, 4768197, 8907005, 2649478, 2656401, 4562621, 6540772, 7855857, 19816,
					2712182, 934742, 10092543, 5091250, 421239, 1200487 },
					new int[] { 16750414, 16741430, 16758142, 11354112, 11813376, 16734481, 16751173, 16755304,
							12469760, 8865792, 7155968, 16756881, 16736795, 7941376, 7155968 }),
			new ColourTable(new int[] { 615995 }, new int[] { 14188032 }),
			new ColourTable(new int[] { 615995 }, new int[] { 11518914 }),
			new ColourTable(new int[] { 615995 }, new int[] { 14836807 }),
			new ColourTable(new int[] { 16758329, 16745992 }, new int[] { 16711680, 16597119 }),
			new ColourTable(new int[] { 16093974 }, new int[] { 16777215 }),
			new ColourTable(new int[] { 6328484, 9223891, 14610415, 16777215 },
					new int[] { 108564, 56090, 4980669, 11599801 }),
			new ColourTable(new int[] { 6328484, 9223891, 14610415, 16777215 },
					new int[] { 16053492, 14671839, 14610415, 16777215 }),
			new ColourTable(new int[] { 6328484, 9223891, 14610415, 16777215 },
					new int[] { 16250196, 15986688, 14610415, 16776661 }),
			new ColourTable(new int[] { 9350573, 13620438, 14138076, 16777215 },
					new int[] { 108564, 56090, 4980669, 11599801 }),
			new ColourTable(new int[] { 9350573, 13620438, 14138076, 16777215 },
					new int[] { 14671839, 16777215, 14869218, 16777215 }),
			new ColourTable(new int[] { 9350573, 13620438, 14138076, 16777215 },
					new int[] { 15986688, 16250196, 14734080, 16776661 }),
			new ColourTable(new int[] { 2831662, 7633273, 16777215 }, new int[] { 2831662, 699949, 11599801 }),
			new ColourTable(new int[] { 2831662, 7633273, 16777215 }, new int[] { 2831662, 14671839, 16777215 }),
			new ColourTable(new int[] { 2831662, 7633273, 16777215 }, new int[] { 8473366, 15986688, 16776661 }),
			new ColourTable(new int[] { 16758329, 16745992 }, new int[] { 16767545, 16757512 }),
			new ColourTable(new int[] { 2372424, 1136530, 1329809, 5605310, 426425, 9547752, 567777, 615995 },
					new int[] { 872256, 231063, 227990, 2666434, 43709, 9547752, 116963, 365172 }),
			new ColourTable(new int[] { 2372424, 1136530, 1329809, 5605310, 426425, 9547752, 567777, 615995 },
					new int[] { 1077034, 365172, 493427, 3586216, 111522, 9547752, 118485, 231063 }),
			new ColourTable(new int[] { 2372424, 1136530, 1329809, 5605310, 426425, 9547752, 567777, 615995 },
					new int[] { 4728611, 9572880, 9511443, 12540756, 12190749, 16547213, 14812720, 12190749 }),
			new ColourTable(new int[] { 10285422, 615995, 411176, 4972384, 372611, 2083705, 525320, 615995 },
					new int[] { 57343, 23677, 15701, 52735, 41424, 46826, 7216, 57343 }),
			new ColourTable(new int[] { 10285422, 615995, 411176, 4972384, 372611, 2083705, 525320, 615995 },
					new int[] { 16699701, 10955056, 9902337, 14452021, 12601356, 13525786, 5963776, 16699701 }),
			new ColourTable(new int[] { 10285422, 615995, 411176, 4972384, 372611, 2083705, 525320, 615995 },
					new int[] { 14654708, 4788334, 3541082, 10838206, 7153296, 8863398, 786452, 14654708 }),
			new ColourTable(new int[] { 14172224, 16285808, 8400896, 575536, 16312400, 12085296, 615995 },
					new int[] { 12852624, 16012934, 5640704, 14207024, 16312400, 10043008, 10285422 }),
			new ColourTable(new int[] { 14172224, 16285808, 8400896, 575536, 16312400, 12085296, 615995 },
					new int[] { 5974496, 9918202, 4653206, 14228696, 16267250, 8330438, 10285422 }),
			new ColourTable(new int[] { 14172224, 16285808, 8400896, 575536, 16312400, 12085296, 615995 },
					new int[] { 1022670, 35325, 1328214, 14207024, 16312400, 1335421, 10285422 }),
			new ColourTable(new int[] { 10762076, 7941452, 5845107, 12467306, 7747489, 9256122, 12074375, 15098273,
					16415394, 8138356, 13853112, 13001176, 9713786, 13321427, 10632344, 10576365, 15303125, 9388484,
					15497983, 16755711, 16764927, 615995 },
					new int[] { 7499397, 4350581, 2516633, 9794449, 4157118, 5731280, 9270442, 13866686, 16165567,
							4547738, 11900623, 10589927, 6254495, 11041762, 7369655, 7313139, 14200803, 5863639,
							14592767, 16764415, 16770047, 11499455 }),
			new ColourTable(new int[] { 2721457, 5221079, 144716, 1398925, 2721720, 10741501, 615995 },
					new int[] { 5785300, 8483306, 396171, 3808958, 5785561, 12898302, 5785300 }),
			new ColourTable(new int[] { 4730680, 14307606, 12467734, 16744507, 16748605, 16739613, 615995 },
					new int[] { 8064317, 15278617, 14095641, 16731200, 16735810, 16726305, 16744507 }),
			new ColourTable(new int[] { 4730680, 14307606, 12467734, 16744507, 16748605, 16739613, 615995 },
					new int[] { 2769484, 3056, 6100, 3947519, 4996607, 1973759, 1973759 }),
			new ColourTable(new int[] { 4730680, 14307606, 12467734, 16744507, 16748605, 16739613, 615995 },
					new int[] { 3419976, 12326618, 10098366, 15416319, 16399871, 15212031, 12326618 }),
			new ColourTable(new int[] { 3037790, 5472902, 8370108, 6323144, 10803164, 14202394, 16315675, 12032025,
					8364489, 11038744, 16309531, 16233243, 14190874, 615995 },
					new int[] { 2049650, 4222872, 7121351, 6323144, 9752546, 6446739, 7957160, 5526142, 8367817,
							5001588, 7498408, 6975144, 6186899, 15500893 }),
			new ColourTable(new int[] { 3037790, 5472902, 8370108, 6323144, 10803164, 14202394, 16315675, 12032025,
					8364489, 11038744, 16309531, 16233243, 14190874, 615995 },
					new int[] { 2054719, 3970931, 6868911, 11971142, 9560021, 5610623, 6337182, 4883820, 13945988,
							4553305, 6337173, 6337157, 5610606, 15500893 }),
			new ColourTable(new int[] { 3037790, 5472902, 8370108, 6323144, 10803164, 14202394, 16315675, 12032025,
					8364489, 11038744, 16309531, 16233243, 14190874, 615995 },
					new int[] { 6040692, 8606106, 11047369, 9524904, 12894179, 10702750, 12212388, 9127304, 11174057,
							7749760, 12212399, 11622585, 9719715, 15500893 }),
			new ColourTable(new int[] { 2374990, 4484745, 7120070, 2572626, 5143963, 9025492, 3693941, 10995933,
					13229416, 7514829, 6000558, 615995 },
					new int[] { 4987205, 7422593, 9862593, 5250121, 8081812, 11441616, 6566508, 12889306, 14469862,
							10192329, 8873128, 9862593 }),
			new ColourTable(new int[] { 9572995, 16767377, 16746582, 16761164, 4924742, 6754907, 16689449, 14774038,
					12796964, 15477340, 16749846, 16747632, 10968095, 6304820, 16765635, 15771007, 10819111, 16765536,
					16761765, 16741728, 10819154, 615995 },
					new int[] { 6686890, 16761782, 16734597, 16752764, 2233460, 3803272, 16678997, 15482938, 14163023,
							14751881, 16738362, 16735900, 10968095, 3350369, 16759257, 16153512, 10819111, 16759182,
							16753604, 16729742, 8194688, 6686890 }),
			new ColourTable(new int[] { 9572995, 16767377, 16746582, 16761164, 4924742, 6754907, 16689449, 14774038,
					12796964, 15477340, 16749846, 16747632, 10968095, 6304820, 16765635, 15771007, 10819111, 16765536,
					16761765, 16741728, 10819154, 615995 },
					new int[] { 499767, 8711588, 11263334, 8051040, 1268802, 489524, 6541373, 5942044, 1568713,
							6016042, 6016042, 12903551, 354629, 2060667, 15465169, 11982986, 7906319, 8577139,
							14152628, 12836974, 700804, 8051040 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300, 615995 },
					new int[] { 8294911, 7591935, 6437315, 12845055, 7565803, 10609919, 7493335, 6101145, 8294911 }),
			new ColourTable(new int[] { 13632579, 16330090, 16601204, 11731033, 9634849, 16373089, 16133462, 6754065,
					8062495, 16750251, 13501476, 16483621, 11210297, 15620460, 16414096, 15097899, 615995 },
					new int[] { 14006790, 16443700, 16383320, 10315264, 8418309, 7141481, 15856948, 6249747, 7233287,
							16514973, 12896518, 7666475, 11770898, 14871649, 16185725, 9429810, 16443700 }),
			new ColourTable(new int[] { 14188032, 7682048, 10308608, 21076, 534049, 16762368, 5871006, 615995 },
					new int[] { 15224064, 10621952, 12591360, 5505536, 2492429, 16754176, 10379865, 12591360 }),
			new ColourTable(new int[] { 14188032, 7682048, 10308608, 21076, 534049, 16762368, 5871006, 615995 },
					new int[] { 41692, 23168, 32165, 11899, 331063, 40447, 4223418, 23168 }),
			new ColourTable(new int[] { 1844296, 11591143, 1797776, 1542049, 2569857, 3838672, 3504776, 8701941, 12050921,
					11066367, 615995 },
					new int[] { 3806213, 14859701, 7877656, 6170127, 9713699, 12745031, 8406844, 15447182, 14992059,
							16240048, 9713699 }),
			new ColourTable(new int[] { 1844296, 11591143, 1797776, 1542049, 2569857, 3838672, 3504776, 8701941, 12050921,
					11066367, 615995 },
					new int[] { 3164451, 12708315, 3118440, 2730620, 4022104, 5485497, 5152607, 10214128, 13036509,
							12249087, 3118440 }),
			new ColourTable(new int[] { 1844296, 11591143, 1797776, 1542049, 2569857, 3838672, 3504776, 8701941, 12050921,
					11066367, 615995 },
					new int[] { 4197191, 13290471, 4146063, 3693984, 5183104, 6646224, 6311815, 11119861, 13619689,
							12896511, 4146063 }),
			new ColourTable(new int[] { 15724527, 5395026, 9934743, 7697781, 12237498, 608584, 35226, 15658734, 27498,
					1065472, 12171705, 9868950, 5329233, 7631988, 10263708, 615995 },
					new int[] { 15594477, 4150327, 9415047, 7113571, 11847599, 3673856, 6892032, 15528681, 4789248,
							2949163, 11781548, 12560773, 4084790, 7045730, 9809547, 15594477 }),
			new ColourTable(new int[] { 4224790, 7777298, 15135101, 13757806, 5660447, 13621615, 16053402, 3171349,
					7042598, 5017109, 3490851, 12103990, 9673266, 10276145, 9079376, 14608260, 15856007, 11056985,
					13621608, 11922788, 12971112, 15003044, 10592117, 12368018, 13489581, 4494417, 7714141, 4028743,
					12178788, 9556336, 14079643 },
					new int[] { 5483731, 7458010, 13170431, 12382719, 6533275, 13629695, 14547199, 5739957, 6473644,
							6537174, 7050892, 9299663, 8835012, 9235958, 10471871, 15334399, 13629695, 8835012,
							12386296, 11661305, 11661305, 15203327, 12377045, 14086124, 15203327, 6859711, 10475513,
							6859711, 9299663, 10464490, 14483455 }),
			new ColourTable(new int[] { 11040035, 13345095, 8146962, 15648088, 5777920, 16770940, 4278016, 7437312,
					13354293, 5204480, 13692504, 7443986 },
					new int[] { 7099163, 10519715, 3813477, 14528688, 1905408, 16702918, 993536, 3168768, 10530963,
							1525760, 11069104, 3176293 }),
			new ColourTable(new int[] { 6903053, 9531174, 4139008, 15189869, 13537603, 3218185, 16777166 },
					new int[] { 3224396, 4932708, 1644602, 9471127, 8019580, 1249861, 11122121 }),
			new ColourTable(new int[] { 11040035, 13345095, 8146962, 15648088, 5777920, 16770940, 4278016, 7437312,
					13354293, 5204480, 13692504, 7443986 },
					new int[] { 5084042, 7781536, 2905619, 10213568, 14122, 13039331, 19542, 35460, 5108688, 27256,
							8975359, 96722 }),
			new ColourTable(new int[] { 6903053, 9531174, 4139008, 15189869, 13537603, 3218185 },
					new int[] { 2905709, 5083942, 14122, 13039331, 10213568, 27256 }),
			new ColourTable(new int[] { 12753477, 9201951, 16764745, 6046995, 4665354, 16758553, 3973143, 9621575,
					8176931, 14417705, 8771870 },
					new int[] { 7643299, 4743797, 13039331, 3356243, 2040893, 10213568, 3179943, 10345526, 10213568,
							13039331, 10213568 }),
			new ColourTable(new int[] { 5784168, 3877716, 7299971, 4535134, 2244948, 2825793, 8026777, 2577757, 6902395,
					3371360, 2315594, 930381, 9868976, 6978363, 12434894, 3701350, 1709100, 1979722, 4864094,
					3226433, 1517637, 2382946 },
					new int[] { 6971437, 5454865, 9074518, 6244377, 24182, 3745026, 10846323, 34174, 8615743, 42328,
							30791, 17756, 12821401, 2052232, 12821401, 42328, 13148, 13148, 6245920, 2050130, 13148,
							30791 }),
			new ColourTable(new int[] { 4338011, 6244719, 7297665, 5259109, 7694729, 8812697, 3220295, 3812690, 10127015,
					2037810 },
					new int[] { 5981207, 7563829, 9075786, 6771753, 9600606, 10851696, 4336904, 5981216, 11972482,
							4336904 }),
			new ColourTable(new int[] { 2962442, 6199573, 2118933, 4023565, 5337359, 2192425, 3768606, 7259689, 5946416,
					9229348, 8767514, 12118579, 4437053, 14677561, 7398221 },
					new int[] { 1575751, 4349792, 990816, 2370127, 3552596, 1063036, 2180206, 5348476, 4099460,
							7451254, 6922088, 10803335, 2720401, 13954446, 5491615 }),
			new ColourTable(new int[] { 16777215 }, new int[] { 1944752 }),
			new ColourTable(new int[] { 615293, 16771081, 16753929 }, new int[] { 8527, 2662880, 2675424 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 8294911, 7591935, 6437315, 12845055, 7565803, 10609919, 7493335, 6101145 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 11492095, 10992383, 10031295, 14548991, 10959082, 13094911, 10887892, 9765779 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 14384895, 13750015, 12986244, 15597311, 14048471, 14933503, 13517222, 12781640 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 1301503, 914431, 567958, 6225919, 904665, 3143679, 900790, 427613 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 9361662, 8712958, 7644707, 13434878, 8702347, 11532030, 8632904, 7307526 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 755711, 512767, 209127, 5111551, 485367, 2220287, 478447, 135892 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 16711680, 16730698, 10626390, 16756398, 14630462, 16735067, 12464749, 7021116 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 6579161, 5994199, 4144778, 11124458, 5592765, 8624353, 5132196, 3420253 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 6609251, 7919451, 4098622, 12577449, 5750101, 10084739, 5284942, 3169587 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 11852131, 13424475, 7506494, 15394985, 10403157, 14279043, 9086030, 5004592 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 16677683, 16690237, 10645029, 16756116, 14586932, 16685925, 12484914, 7032866 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 16662067, 16675645, 10635557, 16749723, 14573876, 16674149, 12474162, 7027234 }),
			new ColourTable(new int[] { 4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300 },
					new int[] { 16659378, 16740041, 10626390, 16749796, 14562426, 16672197, 12464749, 7021116 }),
			new ColourTable(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
			new ColourTable(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
			new ColourTable(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
			new ColourTable(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }) };
	/**
	 * Index of the fourth table from the end of colourTables.
	 */
	public static final int logoColourBase = colourTables.length - 4;
	/**
	 * Dialog lifecycle: 0 while the box grows, 2 while it is open and drawn with its content, 1
	 * while it shrinks. handleDialog runs the close handler when the shrink ends and then returns
	 * to 0.
	 */
	private static byte dialogPhase = 0;
	private static int dialogTicks = 0;
	/**
	 * Box size step from 0 to 3; the box is drawn at dialogScale thirds of its full half size.
	 */
	private static int dialogScale;
	/**
	 * Centre y of the dialog. dialogX, its left edge, is kept at 120 - dialogHalfWidth.
	 */
	static int dialogY;
	static int dialogX;
	/**
	 * Button kind shown below the text: 0 none, 1 one button, 2 two buttons.
	 */
	static int dialogIcon;
	private static int dialogCellW;
	private static int dialogCellH;
	/**
	 * Half width of the box. updateDialogBounds caps it at 118, so the box keeps at least 2 pixels
	 * from each side of the 240-pixel screen.
	 */
	private static int dialogHalfWidth = 119;
	static int dialogHalfHeight;
	/**
	 * When set, an open box starts closing by itself after 20 ticks.
	 */
	private static boolean dialogAutoClose = false;
	/**
	 * Positions of the three monsters (types 10, 24 and 17) added at load time when every quest is
	 * cleared.
	 */
	private static int[][] clearedNpcPositions = new int[][] {
			{ 454, 280 }, { 480, 260 }, { 480, 295 } };
	/**
	 * Number of path cells in the current stage layout. The slot arrays hold one more entry, the
	 * branch cell, at index cellCount. openScreen sets it to the stage cell count minus one.
	 */
	public static int cellCount = 9;
	private static int slotCount = 0;
	/**
	 * Grid cell (0-15) of each layout entry. Entries 0 to cellCount - 1 form a path of adjacent
	 * cells, and the last entry is the branch.
	 */
	public static int[] slotOrder = new int[cellCount + 1];
	/**
	 * Per-entry status. It is 0 until moveToCell first enters the entry and places units there,
	 * then 1. forceSlots and a restored return trip set other values, and canMoveBetween allows
	 * any move out of or into a status-2 entry.
	 */
	public static int[] slotStatus = new int[cellCount + 1];
	/**
	 * Two 2-bit fields per entry, each 0 to 3. reshuffleSlots rolls them and setStarFlag clears
	 * one.
	 */
	public static int[] slotFlags = new int[cellCount + 1];
	/**
	 * Doors of the current cell in the order row above, row below, left, right. This is also the
	 * door number that moveToCell takes.
	 */
	public static boolean[] neighbourFlags = new boolean[4];
	private static int randomStart = 0;
	private static int candidate;
	private static int spareInt;
	/**
	 * Index into slotOrder of the cell the player is in. Index cellCount - 1 is the last path
	 * cell, where the boss is placed and track 6 can play.
	 */
	public static int cursorIndex;
	private static SoundPlayer currentPlayer;
	/**
	 * Three-value flag for entering area 1, reset to 0 by enterGame. enterArea changes it, and it
	 * has no part in sound volume.
	 */
	private static int volumeSetting;

	public GameScreen() {
		// The state stays -1 until the first request is committed, and the splash screen keeps
		// this instance.
		state = -1;
		splash = new SplashScreen(this);
	}

	/**
	 * Dispatches on the tens digit, so steps 0-9 share case 0, 10-19 case 1, and so on.
	 */
	public final void runLoadStep(int step) throws IOException {
		// Only steps 0-9, 10-19, 40-49, 60-69 and 110-119 do anything; other ranges fall to the
		// default and return.
		switch (step / 10) {
		case 0:
			// Step 0 creates the world first, because paint states and later steps call into it.
			// It then reads the story table from the text archive and loads the fp images.
			world = new Engine(this);
			world.applyPendingState();
			ImageTransform.init();
			System.gc();
			backgroundImage = ImageTransform.solidImage(10, 10, 0, 0, 30);
			dialogImages = new BinArchive("dlg", 0, 0);
			// Each archive's stream is closed right after the archive is built, and the text
			// archive is closed again after every frame read. The loaders below follow the same
			// pattern.
			dialogImages.closeStream();
			sayImages = new BinArchive("say", 0, 0);
			sayImages.closeStream();
			textArchive = new BinArchive("txt", 0, 0);
			textArchive.closeStream();
			try {
				// Read errors here are ignored.
				storyText = new TextTable(textArchive.openFrame(0));
			} catch (Exception e) {
			}
			textArchive.closeStream();
			loadArchive(2);
			return;
		case 1:
			// Step 10 allocates the script buffers, then resets the world and sets up a fresh
			// game.
			ScriptVm.allocateBuffers();
			world.reset();
			enterGame();
			return;
		case 4:
			return;
		case 6:
			preloadAssets();
			return;
		case 11:
			GameCanvas.loadRecord();
			break;
		default:
			break;
		}
	}

	private static void loadTitleImages() {
		// Only the intro and the main menu use the title images; in any other state nothing is
		// loaded.
		switch (state) {
		case 0:
		case 2:
			// If the images are already loaded there is nothing to do, so repeated calls are
			// cheap.
			if (titleImages != null)
				return;

			try {
				// The shadows are drawn under the intro cells. The three frames are image 5 at
				// alpha 20, 40 and 60 and cycle at the top of the screen.
				titleImages = new BinArchive("ttl", 28, 28);
				titleImages.closeStream();
				titleShadows = new Image[2];
				titleShadows[0] = ImageTransform.withAlpha(ImageTransform.shadowEllipse(48, 16), 25);
				titleShadows[1] = ImageTransform.withAlpha(
						ImageTransform.shadowEllipse(80, 25), 25);
				titleFrames = new Image[3];
				titleFrames[0] = ImageTransform.withAlpha(
						titleImages.getRawImage(5), 20);
				titleFrames[1] = ImageTransform.withAlpha(
						titleImages.getRawImage(5), 40);
				titleFrames[2] = ImageTransform.withAlpha(
						titleImages.getRawImage(5), 60);
				return;
			} catch (Exception e) {
				return;
			}
		default:
			return;
		}
	}

	public static void unloadTitleImages() {
		// If the archive was never loaded or was already freed there is nothing to free;
		// titleImages doubles as the loaded flag.
		if (titleImages == null)
			return;

		titleImages.release();
		titleImages = null;

		if (titleShadows != null) {
			for (int i = 0; i < titleShadows.length; i++)
				titleShadows[i] = null;

			titleShadows = null;
		}

		if (titleFrames != null) {
			for (int i = 0; i < titleFrames.length; i++)
				titleFrames[i] = null;

			titleFrames = null;
		}

		// Requests a collection so the freed image memory can be reclaimed before the next state
		// allocates.
		System.gc();
	}

	public static void preloadAssets() {
		// Loads icons, esp, hf and hd images (types 1, 3, 4 and 5) and the tile banks. Errors from
		// the banks are ignored.
		loadArchive(1);
		loadArchive(3);
		loadArchive(4);
		loadArchive(5);

		try {
			TileMap.loadBanks();
		} catch (Exception e) {
		}
	}

	private static void loadArchive(int type) {
		// Types: 1 icons, 2 fp, 3 esp, 4 hf and 5 hd, each loaded only while its field is null; 6
		// tile banks, loaded on every call. Any exception is swallowed, so the field stays null
		// when loading fails.
		try {
			switch (type) {
			case 1:
				if (iconImages == null) {
					iconImages = new BinArchive("ic", 58, 29);
					iconImages.closeStream();
				}
				break;
			case 2:
				if (fpImages == null) {
					fpImages = new BinArchive("fp", 98, 49);
					fpImages.closeStream();
				}
				break;
			case 3:
				if (espImages == null) {
					espImages = new BinArchive("esp", 16, 16);
					espImages.closeStream();
				}
				break;
			case 4:
				if (hfImages == null) {
					hfImages = new BinArchive("hf", 7, 1);
					hfImages.closeStream();
				}
				break;
			case 5:
				if (hdImages == null) {
					hdImages = new BinArchive("hd", 16, 4);
					hdImages.closeStream();
				}
				break;
			case 6:
				TileMap.loadBanks();
				break;
			default:
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	private static void releaseArchive(int type) {
		// Mirror of loadArchive, except that type 2 has no case, so fpImages is never released
		// here. Type 6 releases the banks and then the map bank itself.
		try {
			switch (type) {
			case 1:
				if (iconImages != null) {
					iconImages.release();
					iconImages = null;
				}
				break;
			case 3:
				if (espImages != null) {
					espImages.release();
					espImages = null;
				}
				break;
			case 4:
				if (hfImages != null) {
					hfImages.release();
					hfImages = null;
				}
				break;
			case 5:
				if (hdImages != null) {
					hdImages.release();
					hdImages = null;
				}
				break;
			case 6:
				if (TileMap.mapBank != null) {
					TileMap.releaseBanks();
					TileMap.mapBank.release();
					TileMap.mapBank = null;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			return;
		}
	}

	public static void releaseArchives() {
		// Frees every archive releaseArchive handles, then requests a collection. handleDialog
		// calls it when the player leaves the game for the main menu.
		releaseArchive(1);
		releaseArchive(3);
		releaseArchive(4);
		releaseArchive(5);
		releaseArchive(6);
		System.gc();
	}

	public static void loadTextPages() {
		// mapData is the loaded flag for both tables, so saveTexts is only ever read together with
		// it.
		if (mapData != null)
			return;

		try {
			// Frame 7 holds the map texts, which the commission boxes read at index 4 × commission
			// id. Frame 8 holds the save texts.
			mapData = new TextTable(textArchive.openFrame(7));
			textArchive.closeStream();
			saveTexts = new TextTable(textArchive.openFrame(8));
			textArchive.closeStream();
		} catch (Exception e) {
		}
	}

	private static void enterGame() {
		// area 1's re-entry flag belongs to the game that ended
		volumeSetting = 0;
		// Clears the inventory, world and quests, starts the clock and drops units of sides 3 and
		// 2. forceRefresh makes the next updateMusic start a track.
		InventoryStore.reset();
		world.reset();
		QuestManager.reset();
		Engine.startClock();
		Engine.removeUnitsBySide((byte) 3);
		Engine.removeUnitsBySide((byte) 2);
		world.onShow();
		forceRefresh = true;
	}

	public static void playMusic(int index) {
		SoundPlayer player = null;
		try {
			// Indices below 9 go through GameCanvas's shared player; higher ones are separate
			// players that replace currentPlayer.
			if (index < 9) {
				GameCanvas.releaseMusic();
				GameCanvas.playLooped(new SoundPlayer(musicFiles[index]));
				return;
			}

			player = new SoundPlayer(musicFiles[index]);
			// At volume 0 the new player is not started and currentPlayer is left as it was.
			if (GameCanvas.volume == 0)
				return;

			// The previous separate player is closed before the new one is prepared. If prepare or
			// play throws, currentPlayer stays null.
			closeCurrentPlayer();

			try {
				player.prepare();
				player.playLooped();
				currentPlayer = player;
			} catch (Exception e) {
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	public static boolean resumeAreaMusic() {
		// Acts only in world frame states 1, 29 and 34, and only when the last played track was 8
		// and trackTicks has reached 32. It then lets updateMusic choose again and returns true.
		switch (Engine.frameTick) {
		case 1:
		case 29:
		case 34:
			if (currentTrack == 8 && trackTicks == 32) {
				updateMusic();
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	public static void playSound(int index) {
		SoundPlayer player = null;

		if (GameCanvas.volume == 0)
			return;

		// Out-of-range indices are ignored; playing a looped stage track also records it as
		// currentTrack.
		if (index < 0 || index > musicFiles.length - 1)
			return;

		if (index <= 8)
			currentTrack = index;

		try {
			if (index < 9) {
				GameCanvas.releaseMusic();
				GameCanvas.playOnce(new SoundPlayer(musicFiles[index]));
				return;
			}

			player = new SoundPlayer(musicFiles[index]);
			if (GameCanvas.volume == 0)
				return;

			closeCurrentPlayer();

			try {
				player.prepare();
				player.playOnce();
				currentPlayer = player;
			} catch (Exception e) {
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	private static void playAreaMusic() {
		int pick;

		if (GameCanvas.volume == 0)
			return;

		// ScriptVm.counters[1] is the stage number. Stage 7 uses track 3, stages 9 and 11 track 4,
		// and stages 13 and 14 track 5. Each restarts only when the group changes, area music was
		// marked off, or a refresh is forced.
		switch (ScriptVm.counters[1]) {
		case 7:
			if (musicGroup != 3 || !areaMusicPlaying || forceRefresh) {
				forceRefresh = false;
				areaMusicPlaying = true;
				musicGroup = 3;
				playMusic(3);
			}
			return;
		case 9:
		case 11:
			if (musicGroup != 4 || !areaMusicPlaying || forceRefresh) {
				forceRefresh = false;
				areaMusicPlaying = true;
				musicGroup = 4;
				playMusic(4);
			}
			return;
		case 13:
		case 14:
			if (musicGroup != 5 || !areaMusicPlaying || forceRefresh) {
				forceRefresh = false;
				areaMusicPlaying = true;
				musicGroup = 5;
				playMusic(5);
			}
			return;
		default:
			// Other stages alternate tracks 0 and 1. A random pick equal to the last one is
			// flipped, so with lastMusicPick 1 a pick of 1 becomes (1 + 1) % 2 = 0.
			pick = GameCanvas.randomRange(0, 1);
			if ((musicPick = pick) == lastMusicPick)
				musicPick = ++musicPick % 2;

			// Without a forced refresh, this branch starts music only when area music is marked
			// off and the shared player holds a track; otherwise the current track continues.
			boolean changed = false;
			if (!areaMusicPlaying) {
				changed = GameCanvas.music != null
						&& GameCanvas.music.player != null;
			}

			if (!changed && !forceRefresh)
				return;

			forceRefresh = false;
			areaMusicPlaying = true;
			lastMusicPick = musicPick;
			playMusic(musicPick);
		}
	}

	public static void updateMusic() {
		if (GameCanvas.volume == 0)
			return;

		// Screen.isActive() is true inside a stage. On the last path cell, unless its status is 2,
		// a forced refresh plays track 6; moveToCell always forces one. Without a forced refresh
		// the stage track logic runs instead.
		if (Screen.isActive()) {
			if (cursorIndex == cellCount - 1
					&& slotStatus[cursorIndex] != 2) {
				if (!areaMusicPlaying || forceRefresh) {
					forceRefresh = false;
					areaMusicPlaying = true;
					playMusic(6);
				} else
					playAreaMusic();
				return;
			}
			playAreaMusic();
			return;
		}

		// Outside a stage, track 2 starts once, when area music was marked on or a refresh is
		// forced. The flag is then cleared, so later frames leave the track playing.
		if (areaMusicPlaying || forceRefresh) {
			forceRefresh = false;
			areaMusicPlaying = false;
			playMusic(2);
		}
	}

	public static void saveProgress() {
		// Adds the current time to the engine's time offset, then restarts the music that fits the
		// current state.
		Engine.addTimeOffset(GameCanvas.currentTime());

		if ("Nokia".equals("Samsung"))
			Engine.addTimeOffset(0L);

		restartStateMusic();
	}

	public static void buildMenuText() {
		// Builds one string for the current help tab and wraps it to 190 pixels. The '||' and ':|
		// ' separators are left for Engine.wrapText to handle. If a frame read fails, the text
		// built so far is kept, which is at least '||'.
		TextTable table = null;
		String text = "||";

		try {
			switch (menuIndex) {
			case 0:
			case 1:
			case 2:
				// Tabs 0-2 come from text frames 1-3 and tab 4 from frame 4, copied line by line.
				table = new TextTable(textArchive.openFrame(1 + menuIndex));
				textArchive.closeStream();

				for (int i = 0; i < table.count; i++)
					text = new StringBuffer().append(text)
							.append(table.getString(i)).toString();

				break;
			case 3:
				// Each entry starts with its two-digit number, which paint turns back into an icon
				// index. For example, i = 7 gives '07' followed by the skill name and description.
				for (int i = 0; i <= 10; i++) {
					text = new StringBuffer()
							.append(text)
							.append(i < 10 ? "0" : "")
							.append(i).toString();
					text = new StringBuffer().append(text)
							.append(Skills.skillNames[i]).append(":| ")
							.append(Skills.skillDescs[i]).append("||").toString();
				}

				break;
			case 4:
				table = new TextTable(textArchive.openFrame(4));
				textArchive.closeStream();

				for (int i = 0; i < table.count; i++)
					text = new StringBuffer().append(text)
							.append(table.getString(i)).toString();

				break;
			case 5:
				// Items 17-28 are numbered 00 to 11, so item 20 starts with '03'.
				for (int i = 17; i <= 28; i++) {
					text = new StringBuffer()
							.append(text)
							.append(i - 17 < 10 ? "0" : "")
							.append(i - 17).toString();

					text = new StringBuffer().append(text)
							.append(ItemInfo.itemNames[i]).append(":| ")
							.append(ItemInfo.itemDescs[i]).append("||").toString();
				}

				break;
			case 6:
				// Items 35-50 share numbers in groups of four: (i - 35) / 4 gives 00 for items
				// 35-38 up to 03 for items 47-50, so four entries show each icon.
				for (int i = 35; i <= 50; i++) {
					text = new StringBuffer()
							.append(text)
							.append((i - 35) / 4 < 10 ? "0" : "")
							.append((i - 35) / 4).toString();

					text = new StringBuffer().append(text)
							.append(ItemInfo.itemNames[i]).append(":| ")
							.append(ItemInfo.itemDescs[i]).append("||").toString();
				}

				break;
			case 7:
				// Items 29-34 are numbered 00 to 05.
				for (int i = 29; i <= 34; i++) {
					text = new StringBuffer()
							.append(text)
							.append(i - 29 < 10 ? "0" : "")
							.append(i - 29).toString();

					text = new StringBuffer().append(text)
							.append(ItemInfo.itemNames[i]).append(":| ")
							.append(ItemInfo.itemDescs[i]).append("||").toString();
				}

				break;
			default:
				break;
			}
		} catch (Exception e) {
		}

		textLines = Engine.wrapText(text, 190);

		// Only the frame-based tabs create a table, so only those tables are cleared.
		if (table == null)
			return;

		table.clear();
	}

	public static void applyPendingState() {
		// If nothing is queued, the current state stays and no setup runs.
		if (pendingState < 0)
			return;

		previousState = state;
		state = pendingState;
		pendingState = -1;

		if (!transitionEnabled) {
			transitionEnabled = true;
			return;
		}

		// Every full transition restarts the loading counters.
		progress = 0;
		subProgress = 0;

		// First, the state being left gives back what it held.
		switch (previousState) {
		// Leaving the main menu keeps the title images for the screens that return to it (help,
		// sound, load, story). Entering the game keeps them only after a new-game start.
		case 2:
			switch (state) {
			case 3:
			case 9:
			case 15:
			case 16:
				break;
			case 6:
				if (!skipIntro)
					unloadTitleImages();
				break;
			default:
				unloadTitleImages();
				break;
			}

			System.gc();
			break;
		case 3:
			// Icons are only needed by the help tabs.
			releaseArchive(1);
			break;
		case 8:
			GameCanvas.setVisible(true);
			break;
		case 9:
			// When leaving the sound screen for the game, stage music is refreshed for the world
			// frame states that isTutorialState lists.
			if (isTutorialState()) {
				forceRefresh = true;
				updateMusic();
			}
			break;
		case 14:
			// Leaving the save or load screen puts back the music of the screen that opened it.
			restoreMusicAfterSaveScreen();
			break;
		case 15:
			restoreMusicAfterSaveScreen();
			break;
		default:
			break;
		}

		// The splash loader is released between the cleanup above and the setup below, and
		// initLoader runs last.
		splash.releaseResources();

		switch (state) {
		case 0:
			// A positive packed value at (1, 0) preselects entry 1, the load screen, instead of
			// the new-game entry.
			selectedEntry = 0;
			frameForward = true;
			// Sets shades 0 to 2 to white at 90, 60 and 30 before the intro starts.
			Engine.setShade(0, 16777215, 90);
			Engine.setShade(1, 16777215, 60);
			Engine.setShade(2, 16777215, 30);
			loadTitleImages();

			if (GameCanvas.readPacked(1, 0) > 0) {
				selectedEntry = 1;
				pendingEntry = 1;
			}
			break;
		case 2:
			// Marking area music as on makes the next updateMusic outside a stage play track 2
			// once the game is entered.
			areaMusicPlaying = true;
			rowMoving = false;
			transitionTick = 0;

			// The title images are reloaded and the sprite groups dropped only when the menu is
			// reached from somewhere other than the intro, which already loaded them.
			if (previousState != 0) {
				loadTitleImages();
				Group.unloadAll();
			}

			// Track 0 restarts except when the menu is reached from the intro, the difficulty box,
			// the new-game question, or one of the menu's own screens.
			switch (previousState) {
			case 0:
			case 3:
			case 9:
			case 11:
			case 12:
			case 15:
			case 16:
				break;
			default:
				playMusic(0);
				break;
			}

			// Coming back from one of the menu's screens keeps the cursor where it was; any other
			// arrival resets it to the first entry.
			switch (previousState) {
			case 0:
			case 3:
			case 9:
			case 15:
			case 16:
				break;
			default:
				selectedEntry = 0;
				scrollRow = 0;
				pendingEntry = 0;
				break;
			}
			break;
		case 3:
			textScroll = 0;
			menuIndex = 0;
			buildMenuText();
			loadArchive(1);
			break;
		case 6:
			// A new game chosen in the difficulty box preloads assets, sets up a fresh game and
			// starts the world at frame state 30. Otherwise the world goes to frame state 1,
			// unless it is in frame state 47.
			if (dialogOpen) {
				preloadAssets();
				enterGame();
				dialogOpen = false;
				world.setPendingState(30);
				break;
			}

			if (Engine.frameTick != 47)
				world.setPendingState(1);
			break;
		case 7:
			selectedEntry = 0;
			break;
		case 8:
			if ("Nokia".equals("Samsung"))
				GameCanvas.setVisible(false);

			progress = 0;

			try {
				// Picks a random tip from text frame 5 and wraps it to 180 pixels for the loading
				// screen.
				TextTable texts = new TextTable(textArchive.openFrame(5));
				textArchive.closeStream();
				dialogLines = Engine.wrapText(texts.getString(GameCanvas
						.randomRange(0, texts.count - 1)), 180);
				texts.clear();
				loadingTipShown = true;
			} catch (Exception e) {
			}
			break;
		case 11:
			dialogOpen = true;
			// A box with no text, 70 pixels in half height; drawDialogSelection draws its four
			// rows.
			showDialog(190, 119, 70, null, 0, false, 11);
			break;
		case 12:
			// Two-button box (icon kind 2) that asks whether to start a new game.
			showDialog(160, 119, 0, "B\u1eaft \u0111\u1ea7u ch\u01a1i m\u1edbi?", 2,
					false, 11);
			break;
		case 13:
			reshuffleSlots();
			break;
		case 14:
		case 15:
			// The slot cursor resets to the first slot, except when coming back from the new-game
			// question, so the chosen slot is kept.
			if (previousState != 12)
				Engine.slot = 0;

			// Shade 1 is set to black at 60; drawSaveSlots tiles it over the slots that are not
			// selected.
			Engine.setShade(1, 0, 60);
			break;
		case 16: {
			textScroll = 0;
			String joined = "";

			// The story page joins all the story lines and wraps the result the same way as a help
			// tab.
			for (int i = 0; i < storyText.count; i++)
				joined = new StringBuffer().append(joined)
						.append(storyText.getString(i)).toString();

			textLines = Engine.wrapText(joined, 190);
			break;
		}
		default:
			break;
		}

		splash.initLoader();
	}

	private static void restoreMusicAfterSaveScreen() {
		// saveScreenOrigin 0 is set by the main menu and 1 by the close handler for world frame
		// state 47. Origin 0 gets menu track 0 back; origins 1 and 2 refresh the stage music.
		switch (Engine.saveScreenOrigin) {
		case 0:
			playMusic(0);
			return;
		case 1:
		case 2:
			forceRefresh = true;
			updateMusic();
			break;
		default:
			break;
		}
	}

	// Drops the pending and held key, so the press that closed a screen does not act on the next.
	public static void clearInput() {
		GameCanvas.lastKey = GameCanvas.heldKey = 268435455;
	}

	public static void requestState(int state) {
		// The request takes effect when applyPendingState next runs, and a later request before
		// then replaces it.
		transitionEnabled = true;
		pendingState = state;
	}

	public static int getFlag(int id) {
		// Gives direct access to the script counters. This class reads counter 1 as the stage
		// number, counter 2 as its map, and counter 4 as a block on unit placement and choice
		// input.
		return ScriptVm.counters[id];
	}

	public static void setFlag(int id, int value) {
		ScriptVm.counters[id] = value;
	}

	private static void drawTitleBackground(int y) {
		// If the background would end above the bottom of the screen, it is pinned so its bottom
		// edge sits at y = 320; paintMainMenu passes -999 to get that pinned position. For a
		// 400-pixel image at y = -90 the bottom would be at 310, so y becomes -80.
		if (titleImages.getRawImage(0).getHeight() + y < 320)
			y = 320 - titleImages.getRawImage(0).getHeight();

		GameCanvas.graphics.drawImage(titleImages.getRawImage(0), 0, y, 20);
		// Images 1/2 and 3/4 alternate every three calls, because waveTimer % 6 < 3 picks the
		// second of each pair. Anchors 36 and 40 are bottom-left and bottom-right in MIDP terms.
		GameCanvas.graphics.drawImage(
				titleImages.getRawImage(1 + (waveTimer % 6 < 3 ? 1 : 0)), 0,
				y + 281, 36);
		GameCanvas.graphics.drawImage(
				titleImages.getRawImage(3 + (waveTimer % 6 < 3 ? 1 : 0)),
				226, y + 239, 40);
		waveTimer++;
	}

	private static void drawTitleLogo(int y) {
		// Image 7 is drawn 5 pixels below image 8, both centred on x = 120; anchor 3 centres
		// horizontally and vertically.
		GameCanvas.graphics
				.drawImage(titleImages.getRawImage(7), 120, y + 5, 3);
		GameCanvas.graphics.drawImage(titleImages.getRawImage(8), 120, y, 3);
	}

	private static void drawLogoWithPlate(int y) {
		// At logoOpenTick 0 the plain logo is drawn. At tick 1 the plate drops 15 pixels, and at
		// later ticks 40. Image 15 is centred 22 pixels past the plate's right edge.
		int offset = logoOpenTick == 1 ? 15 : 40;

		if (logoOpenTick == 0) {
			drawTitleLogo(y);
		} else {
			GameCanvas.graphics.drawImage(titleImages.getRawImage(7), 120, y
					- 5 + offset, 3);
			GameCanvas.graphics
					.drawImage(titleImages.getRawImage(6), 115, y + 5 + offset,
							3);
			GameCanvas.graphics.drawImage(titleImages.getRawImage(15), 115
					+ titleImages.getRawImage(6).getWidth() / 2 + 22,
					y + 5 + offset, 3);
			GameCanvas.graphics.drawImage(titleImages.getRawImage(8), 120, y,
					3);
		}

		// The sheen (image 9) is clipped to the plate's rectangle and moves right by a tenth of
		// the plate width per sheenStep, so it crosses the plate in ten steps. Afterwards the clip
		// is restored to the full screen.
		if (sheenSliding) {
			GameCanvas.graphics.setClip(
					(240 - titleImages.getRawImage(6).getWidth()) / 2,
					y + 5 + offset
							- titleImages.getRawImage(6).getHeight() / 2,
					titleImages.getRawImage(6).getWidth(),
					titleImages.getRawImage(6).getHeight());
			GameCanvas.graphics.drawImage(
					titleImages.getRawImage(9),
					(240 - titleImages.getRawImage(6).getWidth()) / 2
							+ titleImages.getRawImage(6).getWidth() / 10
							* sheenStep,
					y + 5 + offset
							- titleImages.getRawImage(6).getHeight() / 2 + 5,
					20);

			GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
		}
	}

	private static void drawMenuEntry(int entry, int x, int y) {
		// Clips to a 121-pixel band that starts just above the first menu row at y = 175, enough
		// for four rows 30 pixels apart. The caller restores the clip.
		GameCanvas.graphics.setClip(0, 175 - fpImages.getRawImage(85).getHeight() / 2 - 1,
				240, 121);
		int labelHeight = fpImages.getRawImage(93).getHeight();

		// The highlighted entry is the pending one, so the highlight moves at the start of a row
		// move, not at its end.
		if (pendingEntry == entry) {
			GameCanvas.graphics.drawImage(titleImages.getRawImage(22), x, y, 3);
			GameCanvas.graphics.drawImage(
					fpImages.getRawImage(entry + 86), x, y - labelHeight / 2, 17);
			return;
		}

		// Other entries get image 85 on both sides, with the left copy mirrored, and their label
		// from getImage with argument 69.
		GameCanvas.graphics.drawImage(fpImages.getRawImage(85), x + 30, y,
				10);
		GameCanvas.drawMirrored(fpImages.getRawImage(85), x - 30, y, 6);
		GameCanvas.graphics.drawImage(fpImages.getImage(entry + 86, (byte) 69),
				x, y - labelHeight / 2, 17);
	}

	/**
	 * Draws one frame of the current state and, in the menu-like states, handles that frame's
	 * keys. The splash layer is painted last, on top of every state.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case 0: {
			// The background scrolls up 3 pixels per frame until it is pinned at the bottom.
			drawTitleBackground(-3 * scrollTick);

			// titleFrames play 0, 1, 2, 1, 0, and the mirror flag flips each time the sequence
			// reaches frame 2, so every other pass is drawn mirrored.
			if (titleAnimOn) {
				if (drawMirrored)
					GameCanvas.drawMirrored(titleFrames[titleFrameIndex], 120, 0, 17);
				else
					g.drawImage(titleFrames[titleFrameIndex], 120, 0, 17);
			}

			// The shadows under the cells stay until the banner has been answered with a key.
			if (cellsVisible) {
				if (!bannerShown) {
					g.drawImage(titleShadows[0], 55, 283, 3);
					g.drawImage(titleShadows[1], 120, 290, 3);
					g.drawImage(titleShadows[0], 195, 278, 3);
				}

				// Cells are drawn in the order 1, 2, 3, 0. Cells 0 and 1 move left and cells 2 and
				// 3 move right, by 30 pixels per cellStep.
				for (int i = 1; i < 5; i++) {
					int n = i;
					if (i == 4)
						n = 0;

					// Row 0 of cellOffsets is empty, meaning no offset. Each pair is the x and y
					// offset, and cellStep moves the cells sideways by 30px per step.
					if (cellOffsets[offsetIndex].length == 0) {
						g.drawImage(titleImages.getRawImage(n + 11),
								cellCoords[n][0], cellCoords[n][1], 20);
					} else {
						g.drawImage(
								titleImages.getRawImage(n + 11),
								cellCoords[n][0]
										+ cellOffsets[offsetIndex][n][0]
										+ (n < 2 ? -cellStep * 30
												: cellStep * 30),
								cellCoords[n][1]
										+ cellOffsets[offsetIndex][n][1], 20);
					}
				}

				// Image 13 at cell 2 is drawn again last, so it ends up above the others.
				if (cellOffsets[offsetIndex].length == 0)
					g.drawImage(titleImages.getRawImage(13), cellCoords[2][0],
							cellCoords[2][1], 20);
				else
					g.drawImage(titleImages.getRawImage(13), cellCoords[2][0]
							+ cellOffsets[offsetIndex][2][0] + cellStep * 30,
							cellCoords[2][1] + cellOffsets[offsetIndex][2][1],
							20);
			}

			// Only the latest logo phase reached is drawn. During the sway the logo sits at 48 + 4
			// × swayOffset for six ticks and then at 38, the height paintMainMenu uses.
			if (logoSwaying) {
				drawLogoWithPlate(48 + (swayTick < 6 ? swayOffset << 2 : -10));
			} else if (logoOpening) {
				drawLogoWithPlate(42 + (logoOpenTick << 1));
			} else if (logoRising) {
				drawTitleLogo(90 - logoRiseTick * 12);
			} else if (logoDropping) {
				drawTitleLogo(logoDropTick * 15);
			}

			// The bubble rises 43 pixels per tick from the bottom, then settles 7 pixels per tick
			// from y = 105, then bobs around y = 126 and moves up with the cells by 30 pixels per
			// cellStep.
			if (bubbleBobbing)
				g.drawImage(titleImages.getRawImage(10), 120,
						126 + bubbleFloat - cellStep * 30, 17);
			else if (bubbleSettling)
				g.drawImage(titleImages.getRawImage(10), 120,
						105 + bubbleSettleTick * 7, 17);
			else if (bubbleRising)
				g.drawImage(titleImages.getRawImage(10), 120,
						320 - bubbleRiseTick * 43, 17);

			// In the wobble, even entries shift right by shakeX and odd entries shift left. Before
			// the wobble, even entries slide in from the left edge and odd ones from the right, 20
			// pixels per step. The wobble starts once sideStep × 20 passes 120, at step 7.
			if (swayActive) {
				for (int i = 0; i < 4; i++)
					if (i % 2 == 0)
						drawMenuEntry(i, 120 + shakeX, 175 + i * 30);
					else
						drawMenuEntry(i, 120 - shakeX, 175 + i * 30);
			} else if (sideSlideActive) {
				for (int i = 0; i < 4; i++)
					if (i % 2 == 0)
						drawMenuEntry(i, sideStep * 20, 175 + i * 30);
					else
						drawMenuEntry(i, 240 - sideStep * 20, 175 + i * 30);
			}

			// The first eight frames cover the screen: two frames of white, then tiled images 0, 1
			// and 2 for two frames each.
			if (scrollTick / 2 <= 3) {
				if (scrollTick / 2 == 0)
					GameCanvas.fillScreen(16777215);
				else
					Engine.drawTiledImage(scrollTick / 2 - 1, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
			}

			// Banner image 16 blinks, visible for 4 frames out of 7, above bottom image 17.
			if (bannerPending && cursorBlink % 7 < 4)
				g.drawImage(titleImages.getRawImage(16), 120,
						320 - titleImages.getRawImage(17).getHeight() - 2,
						33);

			g.drawImage(titleImages.getRawImage(17), 120, 319, 33);

			// 268435455 is the no-key value, as clearInput shows. Any other key confirms the
			// banner, once.
			if (bannerPending && GameCanvas.lastKey != 268435455
					&& !bannerShown) {
				bannerPending = false;
				bannerShown = true;
			}

			// Each reversal of the entries' wobble lowers the amplitude by 3 from 9; once it reaches 0
			// the intro hands over to the main menu.
			if (swayLimit <= 0) {
				requestState(2);
			} else if (swayActive) {
				if (swayReverse) {
					// For example, shakeX goes 0, -3, -6, -9 and reverses at -9 with the limit now
					// 6. It climbs to 6 and reverses with the limit now 3, then drops to -3 and
					// the limit reaches 0. The next frame requests the main menu.
					if ((shakeX += 3) >= swayLimit) {
						swayLimit -= 3;
						swayReverse = !swayReverse;
					}
				} else if ((shakeX -= 3) <= -swayLimit) {
					swayLimit -= 3;
					swayReverse = !swayReverse;
				}
			} else if (sideSlideActive && ++sideStep * 20 > 120)
				swayActive = true;

			// From here on, the counters advance and the phase checks run after drawing, in
			// reverse order of the phases, so a phase switched on in one frame is first drawn in
			// the next.
			cursorBlink++;
			// The banner starts blinking after the sheen's tenth step.
			if (sheenStep == 10)
				bannerPending = true;

			// Frames change on every fourth paint, when frameDelay goes above 3.
			if (titleAnimOn && ++frameDelay > 3) {
				frameDelay = 0;

				if (frameForward) {
					if (++titleFrameIndex >= titleFrames.length - 1) {
						frameForward = !frameForward;
						drawMirrored = !drawMirrored;
					}
				} else if (--titleFrameIndex <= 0) {
					frameForward = !frameForward;
				}
			}

			// After the key press the cells spread for ten frames, and then the entries start
			// sliding in.
			if (bannerShown) {
				if (cellStep < 10) {
					cellStep++;
				} else if (!sideSlideActive)
					sideSlideActive = true;
			}

			if (cellsVisible && offsetIndex < cellOffsets.length - 1)
				offsetIndex++;

			// The cells and the title frames appear on the first settle tick.
			if (bubbleSettleTick == 1 && !cellsVisible) {
				cellsVisible = true;
				titleAnimOn = true;
			}

			if (bubbleBobbing) {
				if (bobDown)
					bubbleFloat--;
				else
					bubbleFloat++;

				// bubbleFloat turns around at multiples of 4. Since bobDown starts false, it
				// swings between 0 and 4.
				if (bubbleFloat % 4 == 0)
					bobDown = !bobDown;
			}

			if (bubbleSettleTick >= 3) {
				bubbleSettling = false;
				if (!bubbleBobbing)
					bubbleBobbing = true;
			}

			if (bubbleSettling)
				bubbleSettleTick++;

			if (bubbleRiseTick >= 5 && !bubbleSettling)
				bubbleSettling = true;

			if (bubbleRising)
				bubbleRiseTick++;

			// The bubble starts rising on the third drop tick, while the logo is still falling.
			if (logoDropTick > 2)
				bubbleRising = true;

			if (sheenSliding)
				sheenStep++;

			// The sheen starts once the sway has run five ticks.
			if (swayTick == 5)
				sheenSliding = true;

			if (logoSwaying) {
				swayTick++;

				// swayOffset turns around at multiples of 3. Starting from 0 it goes -1, -2, -3,
				// then back up to 0, and repeats.
				if (swayOffset % 3 == 0)
					swayDir = !swayDir;

				if (swayDir)
					swayOffset--;
				else
					swayOffset++;
			}

			// The plate opens over three ticks, and then the sway begins.
			if (logoOpening) {
				if (logoOpenTick < 3)
					logoOpenTick++;
				else if (!logoSwaying)
					logoSwaying = true;
			}

			// Four rise ticks, drawn at y = 90, 78, 66 and 54, end the rise and start the plate
			// opening.
			if (logoRiseTick >= 4) {
				logoOpening = true;
				logoRising = false;
			}

			if (logoRising)
				logoRiseTick++;

			// Six drop ticks, drawn at y = 0 to 75, end the drop.
			if (logoDropTick >= 6 && !logoRising) {
				logoRising = true;
				logoDropping = false;
			}

			if (logoDropping)
				logoDropTick++;

			scrollTick++;
			// The drop starts once no more than 30 pixels of the background remain below the
			// bottom of the screen.
			if (!logoDropping
					&& titleImages.getRawImage(0).getHeight() - 320
							- scrollTick * 3 <= 30)
				logoDropping = true;
			break;
		}

		case 2:
			paintMainMenu(g);
			break;

		case 3:
		case 16: {

			// Help (state 3) and story (state 16) share one page: a 12-line window scrolled by
			// textScroll.
			Engine.drawDialog(0, 35, 240, 285, -1, true);
			Engine.drawMenuItems(state == 16 ? 4 : 3, 8);
			// The scroll range is the line count minus 11, or 0 when the text fits. For 30 lines
			// the range is 19 and textScroll runs from 0 to 18.
			Engine.drawScrollBar(textScroll, 227, 45, 245,
					textLines.length - 12 < 0 ? 0
							: textLines.length - 12 + 1);

			if (state == 3) {
				Engine.drawPulse(120, 54, 180);
				Engine.drawOutlinedString(g, menuLabels[menuIndex], 120, 45, 17,
						16777215, 0, (byte) 3);
			}

			// Only the help pages clip the text below their title band.
			if (state == 3)
				g.setClip(0, 83, 240, 320);

			// Shows 12 lines from textScroll. On tabs 3, 5, 6 and 7 lines that begin with 0 or 1
			// carry the icon number in their first two characters; the other tabs and the story
			// text are plain.
			for (int line = textScroll; line < 12 + textScroll && line < textLines.length; line++) {
				if (textLines[line].length() > 2 && state == 3 && (menuIndex == 3 || menuIndex > 4)
						&& (textLines[line].substring(0, 1).equals("0") || textLines[line]
								.substring(0, 1).equals("1"))) {
					switch (menuIndex) {
					case 3:
						// Tab 3 icons start at 46, tab 5 at 3, tab 6 at 21 and tab 7 at 15, plus
						// the line's two-digit number. A line starting '03' on tab 5 therefore
						// shows icon 6.
						g.drawImage(iconImages.getRawImage(46
								+ Integer.parseInt(textLines[line].substring(0, 2))), 25,
								45 + 19 * (line - textScroll), 20);
						break;
					case 5:
						g.drawImage(iconImages.getRawImage(3
								+ Integer.parseInt(textLines[line].substring(0, 2))), 25,
								45 + 19 * (line - textScroll), 20);
						break;
					case 6:
						g.drawImage(iconImages.getRawImage(21
								+ Integer.parseInt(textLines[line].substring(0, 2))), 25,
								45 + 19 * (line - textScroll), 20);
						break;
					case 7:
						g.drawImage(iconImages.getRawImage(15
								+ Integer.parseInt(textLines[line].substring(0, 2))), 25,
								45 + 19 * (line - textScroll), 20);
						break;
					default:
						break;
					}

					// lastImage is the icon drawn just above it.
					int width = iconImages.lastImage.getWidth();
					Engine.drawColoredText(textLines[line].substring(2), width + 25
							+ 1, 45 + 19 * (line - textScroll), 13358335, (byte) 2);
				} else {
					Engine.drawColoredText(textLines[line], 25, 45 + 19 * (line - textScroll),
							13358335, (byte) 2);
				}
			}

			g.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
			// heldKey scrolls one line per frame while a direction is held; lastKey acts once per
			// press.
			switch (GameCanvas.heldKey) {
			case -2:
			case 56:
			case 98:
				if (textScroll + 12 < textLines.length)
					textScroll++;

				break;
			case -1:
			case 50:
			case 116:
				if (textScroll > 0)
					textScroll--;

				break;
			default:
				break;
			}

			// The back keys return to whichever state opened the page. Left and right change tabs,
			// with wrap-around, only on the help page.
			switch (GameCanvas.lastKey) {
			case -7:
			case -6:
			case -5:
			case 53:
			case 103:
				playSound(10);
				requestState(previousState);
				break;
			case -4:
			case 54:
			case 104:
				if (state == 3) {
					textScroll = 0;
					menuIndex = GameCanvas.nextIndex(menuIndex, menuLabels.length, true);
					buildMenuText();
				}

				break;
			case -3:
			case 52:
			case 102:
				if (state == 3) {
					textScroll = 0;
					menuIndex = GameCanvas.previousIndex(menuIndex, menuLabels.length, true);
					buildMenuText();
				}

				break;
			default:
				break;
			}

			break;
		}

		case 6:
			// The world commits its own pending frame state first, so this frame's update, input
			// handling and drawing all see the new state.
			world.applyPendingState();
			world.update();
			world.handleInput();
			world.updateCamera();
			world.paintScene(g);
			world.updateScene();
			break;

		case 8: {
			// A 21-step bar: the filled image is clipped to width × progress / 21, and the
			// percentage is progress × 100 / 21, so step 7 shows 33%.
			GameCanvas.fillScreen(0);
			int width = fpImages.getRawImage(36).getWidth();

			int left = (240 - width) / 2;
			GameCanvas.drawClipped(fpImages.getRawImage(37), left, 210, 0, 0,
					width * progress / 21, 320);
			GameCanvas.graphics.drawImage(fpImages.getRawImage(36), left, 210, 20);

			GameCanvas.graphics.drawImage(fpImages.getRawImage(38), 120, 230, 3);

			// Zero to five dots cycle beside the label as progress advances.
			for (int i = 0; i < progress % 6; i++) {
				GameCanvas.graphics.drawImage(fpImages.getRawImage(39), (240 + fpImages
						.getRawImage(38).getWidth()) / 2 + 2 + i * 5, 230, 6);
			}

			Engine.drawString(
					new StringBuffer().append(progress * 100 / 21).append("%").toString(),
					120, 190, 17, 16777215);

			// A one-line tip is centred; longer tips are left-aligned at x = 30.
			if (dialogLines.length == 1) {
				Engine.drawString(dialogLines[0], 120, 245, 17, 16777215);
			} else {
				for (int i = 0; i < dialogLines.length; i++) {
					Engine.drawString(dialogLines[i], 30, 245 + i * 19, 20,
							16777215);
				}
			}

			try {
				// Step 1 loads the level and places units. Outside a stage it adds the fixed
				// monsters at their map positions, some only when quest conditions hold. Inside
				// stage 12 it may add one more.
				if (progress == 1) {
					world.tileMap.loadLevel();
					Engine.removeUnitsBySide((byte) 3);
					if (!Screen.isActive()) {
						addMonster((byte) 0, (byte) 2, 535, 310);

						if (shouldShowBonus())
							addMonster((byte) 5, (byte) 3, 362, 225);

						addMonster((byte) 16, (byte) 3, 216, 235);
						addMonster((byte) 15, (byte) 3, 40, 290);
						addMonster((byte) 1, (byte) 2, 314, 195);
						addMonster((byte) 9, (byte) 2, 624, 240);
						addMonster((byte) 2, (byte) 3, 48, 226);
						addMonster((byte) 6, (byte) 3, 545, 230);
						addMonster((byte) 19, (byte) 3, 325, 320);

						// findFirstSolved returns -1 when no quest in the second table is in state
						// 2 or 3, so this monster is optional.
						if (findFirstSolved() >= 0)
							addMonster(findFirstSolved(), (byte) 2, 454, 260);

						if (allCleared()) {
							addMonster((byte) 10, (byte) 3,
									clearedNpcPositions[0][0], clearedNpcPositions[0][1]);
							addMonster((byte) 24, (byte) 3,
									clearedNpcPositions[1][0], clearedNpcPositions[1][1]);
							addMonster((byte) 17, (byte) 3,
									clearedNpcPositions[2][0], clearedNpcPositions[2][1]);
						}

						addMonster((byte) 13, (byte) 3, 143, 240);
						addMonster((byte) 14, (byte) 2, 275, 290);

						if (!canUnlockAll())
							addMonster((byte) 3, (byte) 3, 250, 290);

						addMonster((byte) 4, (byte) 2, 669, 245);
					} else if (isCompleteCheck()) {
						addMonster((byte) 3, (byte) 3, 325, 210);
					}

					// Stage enemies are placed last. The companion then stands 30 pixels right of
					// the player, and both start idle.
					placeUnits();
					Engine.removeExpiredEvents();
					Engine.companion.setPosition(Engine.player.posX + 30,
							Engine.player.posY);
					Engine.companion.setAction((byte) 0);
					Engine.player.setAction((byte) 0);
				}
			} catch (Exception e) {
			}

			// One step per frame, so freeing caches, drawing tiles and loading sprite groups are
			// spread over separate frames.
			progress++;

			// Step 5 frees the title images (unless they are kept for a new game), the tile banks,
			// the sprite groups and the cached images before the level's own graphics load.
			if (progress == 5) {
				if (!skipIntro)
					unloadTitleImages();

				TileMap.releaseBanks();
				Group.unloadAll();

				if (fpImages != null)
					fpImages.clearCache();

				if (iconImages != null)
					iconImages.clearCache();

				if (hfImages != null)
					hfImages.clearCache();

				if (hdImages != null)
					hdImages.clearCache();

				System.gc();
			}

			if (progress == 7)
				world.tileMap.renderTiles();

			// Sprite group 1 is only needed inside a stage.
			if (progress == 9 && Screen.isActive())
				loadGroup(1);

			// Groups 5 and 8 are loaded before the player and companion palettes are applied.
			if (progress == 11) {
				loadGroup(5);
				Engine.player.applyPalettes();
			}

			if (progress == 13) {
				loadGroup(8);
				Engine.companion.applyPalettes();
			}

			// Enemy groups, loaded once per type, come one step before the monster groups.
			if (progress == 15)
				loadEnemyGroups();

			if (progress == 16)
				loadMonsterGroups();

			// Step 22 enters the game: state 6 is committed at once instead of waiting, and then
			// the music is refreshed.
			if (progress == 22) {
				loadingTipShown = false;
				progress = 0;
				requestState(6);
				applyPendingState();
				forceRefresh = true;
				updateMusic();

				if (Engine.autoSave)
					world.onHide();

				// the return skill's trip ends once its field is back
				if (Screen.isActive())
					CompanionUnit.returnPending = false;

				// Opening events after loading. Outside a stage, script 63 opens once everything
				// is cleared and the first chain counter is 0; otherwise script 73 opens when the
				// second counter is at least 5. Inside a stage, the stage's event code opens if
				// there is one.
				if (!Screen.isActive()) {
					boolean done = allCleared() && QuestManager.firstChainCounter == 0;
					boolean second = QuestManager.secondChainCounter >= 5;
					if (done) {
						world.open(63, false);
					} else if (second) {
						world.open(73, false);
					}
				} else if (getStageEventCode() >= 0)
					world.open(getStageEventCode(), false);
			}
			break;
		}

		case 9:
			Engine.drawDialog(0, 35, 240, 285, -1, true);
			Engine.drawMenuItems(2, 8);

			// With the Platform flag set, the option is an on/off text. Otherwise it is a
			// four-step slider whose knob moves by (bar width - 24) / 3 per level.
			if (Platform.isNokia) {
				Engine.drawOutlinedString(GameCanvas.graphics, "\u00c2m l\u01b0\u1ee3ng", 120, 130, 17,
						16773120, 0, (byte) 3);
				Engine.drawOutlinedString(GameCanvas.graphics, soundLevel == 0 ? "\u0110\u00f3ng" : "M\u1edf", 120,
						160, 17, 65508, 1589861, (byte) 3);
			} else {
				GameCanvas.graphics.drawImage(fpImages.getRawImage(65), 46, 130, 3);
				GameCanvas.graphics.drawImage(fpImages.getRawImage(35), 108, 130, 6);
				GameCanvas.graphics.drawImage(
						fpImages.getRawImage(5),
						120 + soundLevel
								* (fpImages.getRawImage(35).getWidth() - 24)
								/ 3, 130, 3);
				GameCanvas.graphics.drawImage(fpImages.getRawImage(64),
						93, 130, 3);
				GameCanvas.graphics.drawImage(
						fpImages.getRawImage(6),
						108 + fpImages.getRawImage(35).getWidth() + 15, 130,
						3);
			}

			if (Platform.isNokia)
				Engine.drawPulse(120, Config.ITEM_OFFSET, 180);

			switch (GameCanvas.lastKey) {
			case -7:
			case -6:
			case -5:
			case 53:
			case 103:
				requestState(previousState);
				playSound(10);
				break;
			case -4:
			case 54:
			case 104:
				// With the Platform flag, either direction toggles between 0 and 3. Otherwise the
				// level stops at 0 and 3 without wrapping.
				if (Platform.isNokia) {
					if (soundOptionIndex > 0)
						soundOptionIndex = 0;
					else
						soundOptionIndex = 3;
				} else if (soundOptionIndex < 3)
					soundOptionIndex++;

				setSoundLevel(soundOptionIndex);
				break;
			case -3:
			case 52:
			case 102:
				if (Platform.isNokia) {
					if (soundOptionIndex > 0)
						soundOptionIndex = 0;
					else
						soundOptionIndex = 3;
				} else if (soundOptionIndex > 0)
					soundOptionIndex--;

				setSoundLevel(soundOptionIndex);
				break;
			default:
				break;
			}

			break;

		case 11:
			paintMainMenu(GameCanvas.graphics);
			drawSaveSlots();

			// Keys reach the difficulty list only once the box is fully open, which is when
			// handleDialog returns true.
			if (handleDialog()) {
				drawDialogSelection();
				handleSelectionKeys();
			}
			break;

		case 12:
			paintMainMenu(GameCanvas.graphics);
			drawSaveSlots();
			handleDialog();
			// Two options, and -7 may cancel.
			handleChoiceInput(2, true);
			break;

		case 14:
			// The background depends on what opened the save screen: the main menu, a black
			// screen, or the world dimmed by tiled shade 0.
			switch (Engine.saveScreenOrigin) {
			case 0:
				paintMainMenu(GameCanvas.graphics);
				break;
			case 1:
				GameCanvas.fillScreen(0);
				break;
			case 2:
				world.paint();
				Engine.drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
				break;
			default:
				break;
			}

			drawSaveSlots();

			// While a notice box is up it takes all keys, and the first key after it has opened
			// closes it.
			if (featureLocked) {
				if (handleDialog()
						&& GameCanvas.lastKey != 268435455)
					closeDialog();
				break;
			}

			// The save runs once, on the first frame the result box is fully open, after the clock
			// is stopped and the elapsed time computed.
			if (saveDone) {
				if (handleDialog()) {
					if (!saveInitialized) {
						Engine.stopClock();
						Engine.computeElapsed();
						Engine.saveGame();
						saveInitialized = true;
					}

					if (GameCanvas.lastKey != 268435455 && saveInitialized)
						closeDialog();
				}
				break;
			}

			// -7 goes back to the game. The confirm keys save only when Engine.autoFire is set and
			// otherwise show the not-available notice. The slot keys wrap over three slots, and
			// 1001-1003 pick a slot directly.
			switch (GameCanvas.lastKey) {
			case -7:
				playSound(10);
				requestState(6);
				Engine.saveMenuOpen = false;
				break;
			case -6:
			case -5:
			case 53:
			case 103:
				if (Engine.autoFire) {
					saveInitialized = false;
					saveDone = true;

					showDialog(160, 100, 0, "L\u01b0u th\u00e0nh c\u00f4ng", 0, false,
							16);
					break;
				}

				featureLocked = true;

				showDialog(160, 119, 0, "T\u00ednh n\u0103ng n\u00e0y ch\u01b0a m\u1edf", 0,
						false, 11);
				break;
			case -2:
			case 56:
			case 98:
				Engine.slot = GameCanvas.nextIndex(
						Engine.slot, 3, true);
				playSound(9);
				break;
			case -1:
			case 50:
			case 116:
				Engine.slot = GameCanvas
						.previousIndex(Engine.slot,
								3, true);
				playSound(9);
				break;
			case 1001:
			case 1002:
			case 1003:
				Engine.slot = GameCanvas.lastKey - 1001;
				playSound(9);
				break;
			default:
				break;
			}
			break;

		case 15:
			switch (Engine.saveScreenOrigin) {
			case 0:
				paintMainMenu(GameCanvas.graphics);
				break;
			case 1:
				GameCanvas.fillScreen(0);
				break;
			case 2:
				world.paint();
				Engine.drawTiledImage(0, 0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
				break;
			default:
				break;
			}

			drawSaveSlots();

			switch (GameCanvas.lastKey) {
			case -7:
				playSound(10);

				// Backing out of a load screen that was reached through the new-game question or
				// the difficulty box goes to the main menu, because going back to those states
				// would open their boxes again.
				if (previousState != 12 && previousState != 11) {
					requestState(previousState);
					break;
				}

				requestState(2);
				break;
			case -6:
			case -5:
			case 53:
			case 103:
				playSound(10);

				// A slot with a positive packed value at (38321, slot) is loaded. A fresh game is
				// set up, the saved time and game are read, and area 0 is entered at (500, 275)
				// facing 2, with the loading screen committed at once.
				if (GameCanvas.readPacked(38321, Engine.slot) > 0) {
					unloadTitleImages();
					preloadAssets();
					enterGame();
					Engine.loadSavedTime();
					Engine.loadGame();
					Engine.applyPauseOffset();
					enterArea(0, 500, 275,
							(byte) 2, true);
					break;
				}

				// An empty slot chosen from the main menu asks whether to start a new game; for
				// other origins nothing happens.
				if (Engine.saveScreenOrigin == 0)
					requestState(12);

				break;
			case -2:
			case 56:
			case 98:
				Engine.slot = GameCanvas.nextIndex(Engine.slot,
						3, true);
				playSound(9);
				break;
			case -1:
			case 50:
			case 116:
				Engine.slot = GameCanvas
						.previousIndex(Engine.slot, 3,
								true);
				playSound(9);
				break;
			case 1001:
			case 1002:
			case 1003:
				Engine.slot = GameCanvas.lastKey - 1001;
				playSound(9);
				break;
			default:
				break;
			}
			break;

		case 17: {
			GameCanvas.fillScreen(0);
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 20);
			g.fillRect(0, 300, 240, 20);
			g.setColor(0);
			g.drawString("M\u1eb9o", 120, 1, 17);
			g.drawString("V\u00e0o \u0111\u00e1nh gi\u00e1", 239, 319, 40);
			g.setColor(16777215);

			for (int i = 0; i < creditLines.length; i++) {
				g.drawString(creditLines[i], 1, 36 + i * 19, 20);
			}

			// Any key leaves the tip page for the intro.
			if (GameCanvas.lastKey != 268435455)
				requestState(0);
			break;
		}

		default:
			break;
		}

		splash.paint();
	}

	private static void drawSaveSlots() {
		// Three slot rows, 42 pixels apart, starting at y = 100. Filled slots show a level, a time
		// preview, three markers and a completion meter.
		Engine.drawDialog(34, 96, 172, 154, -1, true);
		Engine.drawMenuItems(7, 70);

		for (int i = 0; i < 3; i++) {
			GameCanvas.graphics.drawImage(fpImages.getRawImage(11), 42, 100 + i * 42, 20);
			GameCanvas.graphics.drawImage(fpImages.getRawImage(62),
					50, 112 + i * 42, 36);
			Engine.drawNumber(fpImages.getRawImage(56), i + 1, 63, 112
					- fpImages.getRawImage(56).getHeight() + i * 42, 7, 0,
					false);

			if (GameCanvas.readPacked(38321, i) <= 0) {
				Engine.drawString("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef", 120, 118 + i * 42, 17,
						16777215);
			} else {
				GameCanvas.graphics.drawImage(fpImages.getRawImage(41), 45, 120 + i * 42, 6);
				GameCanvas.drawMirrored(fpImages.getRawImage(41), 91,
						120 + i * 42, 10);
				// The level number is centred on x = 68: its width is a 12-pixel prefix plus 7 per
				// digit, so a two-digit level starts at 68 - 26 / 2 = 55.
				int leftX = 68 - (12 + world.countDigits(GameCanvas.readPacked(37313, i)) * 7) / 2;
				int top = 120 - fpImages.getRawImage(42).getHeight() / 2;
				GameCanvas.drawClipped(fpImages.getRawImage(42), leftX, top + i
						* 42, 70, 0, 240, 320);
				Engine.drawNumber(fpImages.getRawImage(42),
						GameCanvas.readPacked(37313, i), leftX + 12, top
								+ i * 42, 7, 0, false);
				Engine.loadSlotPreview(i);
				GameCanvas.graphics.drawImage(fpImages.getRawImage(81),
						100, 120 + i * 42, 3);
				// Image 55 is a strip of 11 glyphs. Glyph 10 is drawn between the three preview
				// numbers, and each number takes two digit widths.
				int digitWidth = fpImages.getRawImage(55).getWidth() / 11;
				top = 120 - fpImages.getRawImage(55).getHeight() / 2;
				Engine.drawNumber(fpImages.getRawImage(55),
						Engine.slotPreview[0], 110, top + 42 * i, 7, 0, true);
				int x = 110 + (digitWidth << 1);
				GameCanvas.drawClipped(fpImages.getRawImage(55), x, top + i
						* 42, digitWidth * 10, 0, 240, 320);
				x += digitWidth;
				Engine.drawNumber(fpImages.getRawImage(55),
						Engine.slotPreview[1], x, top + i * 42, 7, 0, true);
				x += digitWidth << 1;
				GameCanvas.drawClipped(fpImages.getRawImage(55), x, top + i
						* 42, digitWidth * 10, 0, 240, 320);
				Engine.drawNumber(fpImages.getRawImage(55),
						Engine.slotPreview[2], x + digitWidth, top + i
								* 42, 7, 0, true);

				// Marker j is red when the packed value at (34865, slot) is at least j, so a value
				// of 1 lights the first two markers.
				for (int j = 0; j < 3; j++) {
					Engine.drawBar(47 + (j << 2), 132 - (j << 1) + i
							* 42, 5 + (j << 1), 16777215, GameCanvas.readPacked(
							34865, i) >= j ? 16711680 : 0);
				}

				// Completion counts this slot's commission states equal to 1, out of 71. A count
				// of 35 gives 35 × 100 / 71 = 49 percent.
				int count = 0;
				for (int j = 0; j < QuestManager.commissionStates.length; j++) {
					if (GameCanvas.readPacked(29297,
							j + i * QuestManager.commissionStates.length) == 1)
						count++;
				}

				int maxItems = 71;
				drawMeterBar(count, maxItems, 62, 132 + i * 42, 104,
						(byte) 1);
				Engine.drawNumber(fpImages.getRawImage(56), count * 100
						/ maxItems, 171, 137 + i * 42 - 7, 7, 0, true);
				GameCanvas.graphics.drawImage(fpImages.getRawImage(59), 185,
						137 + i * 42 - 7, 20);
			}
		}

		// Every slot except the selected one is covered with shade 1.
		for (int i = 0; i < 3; i++) {
			if (i != Engine.slot) {
				Engine.drawTiledImage(1, 42, 100 + i * 42, 47, 14);
				Engine.drawTiledImage(1, 42, 114 + i * 42, 157, 26);
			}
		}
	}

	public static void setSoundLevel(int level) {
		// Levels 0 to 3 map to volume 0, 33, 66 or 99. Going from 0 to a non-zero level starts
		// track 0 looped, and level 0 stops the shared music. soundLevel is stored last, so the
		// checks compare against the previous level.
		int prev = soundLevel;

		GameCanvas.volume = level * 33;

		System.out.println(new StringBuffer("soundgain : ").append(GameCanvas.volume).toString());
		System.out.println(new StringBuffer("oldLevel ").append(prev).toString());
		System.out.println(new StringBuffer("newLevel ").append(level).toString());

		if (prev == 0 && level != 0) {
			try {
				GameCanvas.playLooped(openMusic());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (level == 0)
			GameCanvas.stopMusic();

		GameCanvas.applyVolume();

		if (soundLevel == 0 && level > 0) {
			GameCanvas.playLooped(openMusic());
		}

		if (level == 0)
			GameCanvas.stopMusic();

		soundLevel = level;
	}

	public static void drawCursorArrows() {
		// Two markers at the bottom of the box, mirrored around x = 120 so each sits 4 pixels
		// inside its side.
		Engine.drawCursor(dialogX + 4, dialogY
				+ dialogHalfHeight - 3);
		Engine.drawHeart(
				240 - dialogX - 4, dialogY
						+ dialogHalfHeight - 3);
	}

	private static void drawDialogSelection() {
		// Four row images start 10 pixels below the top of the box, 28 pixels apart. The marker
		// goes on row dialogSelection + 1, so row 0 is a header and selections 0-2 map to rows
		// 1-3.
		int y = dialogY - dialogHalfHeight + 10;

		for (int i = 0; i < 4; i++)
			GameCanvas.graphics.drawImage(titleImages.getRawImage(i + 18), 120, y + 28
					* i, 17);

		GameCanvas.graphics.drawImage(fpImages.getRawImage(95), 90, y + 28
				* (dialogSelection + 1) + 2, 20);
		drawCursorArrows();
	}

	private static void handleSelectionKeys() {
		// -7 cancels and sets the selection to -1. The confirm keys close with the current
		// selection, and up and down wrap over three rows. Touching row n (code 1001 + n) selects
		// it, or confirms it if it is already selected.
		switch (GameCanvas.lastKey) {
		case -7:
			closeDialog();
			dialogSelection = -1;
			playSound(10);
			break;
		case -6:
		case -5:
		case 53:
		case 103:
			closeDialog();
			playSound(10);
			return;
		case -2:
		case 56:
		case 98:
			dialogSelection = GameCanvas.nextIndex(dialogSelection,
					3, true);
			playSound(9);
			return;
		case -1:
		case 50:
		case 116:
			dialogSelection = GameCanvas
					.previousIndex(dialogSelection, 3, true);
			playSound(9);
			return;
		case 1001:
		case 1002:
		case 1003:
			if (dialogSelection == GameCanvas.lastKey - 1001) {
				closeDialog();
				playSound(10);
				return;
			}

			dialogSelection = GameCanvas.lastKey - 1001;
			playSound(9);
			return;
		default:
			break;
		}
	}

	/**
	 * Draws the main menu. States 11, 12, 14 and 15 reuse it as their background, so its own keys
	 * are read only in state 2.
	 */
	private void paintMainMenu(Graphics g) {
		drawTitleBackground(-999);

		if (drawMirrored) {
			GameCanvas.drawMirrored(titleFrames[titleFrameIndex], 120, 0, 17);
		} else {
			g.drawImage(titleFrames[titleFrameIndex], 120, 0, 17);
		}

		drawLogoWithPlate(38);
		// During a row move the rows shift by a third of image 85's height per frame, a full row
		// after three frames.
		int slideOffset = 0;
		if (rowMoving) {
			slideOffset = fpImages.getRawImage(85).getHeight() / 3 * transitionTick;
		}

		// All six entries are drawn, but the clip set by drawMenuEntry shows about four rows,
		// starting at scrollRow.
		for (int i = 0; i < 6; i++) {
			if (selectedEntry == i) {
				GameCanvas.drawTransformed(fpImages.getRawImage(29),
						120 - titleImages.getRawImage(22).getWidth() / 2 - 30,
						175 + 30 * (i - scrollRow), 3, 4);
			}

			drawMenuEntry(i, 120, 175 + 30 * (i - scrollRow) + (rowMovingUp ? -slideOffset : slideOffset));
		}

		g.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
		// arrowBobTick cycles from 0 to 5; halved, it moves the arrows by 0 to 2 pixels.
		Engine.arrowBobTick = ++Engine.arrowBobTick % 6;

		// getRawImage(24) is called for its effect on lastImage, which the arrow drawing below
		// reads.
		titleImages.getRawImage(24);
		int width = titleImages.lastImage.getWidth();
		int height = titleImages.lastImage.getHeight();
		int y = 175 - height - 20;

		// The up arrow shows unless the first entry is selected, and the rotated down arrow unless
		// the last entry is.
		if (selectedEntry > 0) {
			GameCanvas.graphics.drawImage(titleImages.lastImage, 120 - width / 2,
					y - Engine.arrowBobTick / 2, 20);
		}

		if (selectedEntry < 5) {
			GameCanvas.drawRotated180(titleImages.lastImage, 120 - width / 2, y + 150
					- height + Engine.arrowBobTick / 2, 20);
		}

		g.drawImage(titleImages.getRawImage(17), 120, 320, 33);

		// The menu's own boxes (difficulty and exit) are driven from here, so they animate over
		// the menu.
		if (dialogOpen && handleDialog()) {
			drawDialogSelection();
		}

		if (exitDialogPending) {
			handleDialog();
		}

		// Only the main menu itself reads keys here; states 11 and 12 take their keys in paint.
		if (state != 2) {
			return;
		}

		if (exitDialogPending) {
			handleChoiceInput(2, true);
			return;
		}

		if (dialogOpen) {
			handleSelectionKeys();
		} else {
			switch (GameCanvas.lastKey) {
			case -6:
			case -5:
			case 53:
			case 103:
				playSound(10);

				// Confirm plays its sound but is ignored during a row move.
				if (rowMoving) {
					return;
				}

				// Entries: 0 difficulty box, 1 load screen, 2 sound, 3 help, 4 story, 5 exit
				// question.
				switch (selectedEntry) {
				case 0:
					dialogOpen = true;
					showDialog(190, 119, 70, null, 0, false, 11);
					break;
				case 1:
					Engine.saveScreenOrigin = 0;
					requestState(15);
					break;
				case 2:
					requestState(9);
					break;
				case 3:
					requestState(3);
					break;
				case 4:
					requestState(16);
					break;
				case 5:
					exitDialogPending = true;
					showDialog(160, 119, 0, "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i?", 2, false,
							11);
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
			case 98:
				playSound(9);

				if (rowMoving) {
					return;
				}

				// Moving down from entry 5 wraps to 0, with the rows scrolling back to the top.
				// Moving past the bottom visible row scrolls by one row. Otherwise the selection
				// moves at once.
				if ((pendingEntry = GameCanvas.nextIndex(selectedEntry,
						6, true)) == 0) {
					targetRow = 0;
					rowMovingUp = false;
					rowMoving = true;
					break;
				}

				if (pendingEntry >= scrollRow + 4) {
					targetRow = scrollRow + 1;
					rowMovingUp = true;
					rowMoving = true;
					break;
				}

				selectedEntry = GameCanvas.nextIndex(selectedEntry,
						6, true);
				break;
			case -1:
			case 50:
			case 116:
				playSound(9);

				if (rowMoving) {
					return;
				}

				// Moving up from entry 0 wraps to 5 and shows rows 2-5. Moving above the top
				// visible row scrolls back by one row.
				if ((pendingEntry = GameCanvas.previousIndex(selectedEntry, 6, true)) == 5) {
					targetRow = 2;
					rowMovingUp = true;
					rowMoving = true;
					break;
				}

				if (pendingEntry < scrollRow) {
					targetRow = scrollRow - 1;
					rowMovingUp = false;
					rowMoving = true;
					break;
				}

				selectedEntry = GameCanvas.previousIndex(selectedEntry,
						6, true);
				break;
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
				if (rowMoving) {
					return;
				}

				// Touch codes 1001-1006 select entry lastKey - 1001 through a row move;
				// rowMovingUp is set when the touched entry lies above the current one.
				rowMovingUp = selectedEntry > GameCanvas.lastKey - 1001;
				pendingEntry = GameCanvas.lastKey - 1001;
				rowMoving = true;
				break;
			default:
				break;
			}
		}

		// After three frames the move completes: the visible window and the selection jump to
		// their targets.
		if (rowMoving && ++transitionTick >= 3) {
			transitionTick = 0;
			rowMoving = false;
			scrollRow = targetRow;
			selectedEntry = pendingEntry;
		}

		// The same ping-pong of title frames as in the intro, with checks because the frames may
		// have been freed.
		if (titleFrames != null && titleFrames[0] != null && ++frameDelay > 3) {
			frameDelay = 0;

			if (frameForward) {
				if (++titleFrameIndex >= titleFrames.length - 1) {
					frameForward = !frameForward;
					drawMirrored = !drawMirrored;
					return;
				}
			} else if (--titleFrameIndex <= 0) {
				frameForward = !frameForward;
			}
		}
	}

	public static void drawMeterBar(int value, int max, int x, int y, int width,
			byte gaugeKind) {
		// value is capped at max, and the fill is (width - 2) × value / max, so max must be
		// positive. For width 104, value 35 and max 71 the fill is 102 × 35 / 71 = 50 pixels.
		if (value > max) {
			value = max;
		}

		// Each kind sets an outer, inner, fill and highlight colour; kind 2's fill colours
		// alternate with each engine frame.
		switch (gaugeKind) {
		case 0:
			GameCanvas.graphics.setColor(16748089);
			break;
		case 1:
			GameCanvas.graphics.setColor(13095903);
			break;
		case 2:
			GameCanvas.graphics.setColor(0);
			break;
		default:
			break;
		}

		GameCanvas.graphics.fillRect(x, y, width, 5);

		switch (gaugeKind) {
		case 0:
			GameCanvas.graphics.setColor(0);
			break;
		case 1:
			GameCanvas.graphics.setColor(16777215);
			break;
		case 2:
			GameCanvas.graphics.setColor(16777215);
			break;
		default:
			break;
		}

		GameCanvas.graphics.fillRect(x + 1, y + 1, width - 2, 3);

		switch (gaugeKind) {
		case 0:
			GameCanvas.graphics.setColor(16772441);
			break;
		case 1:
			GameCanvas.graphics.setColor(16747776);
			break;
		case 2:
			GameCanvas.graphics.setColor(Engine.frameTicks % 2 == 0 ? 16535051
					: 16577026);
			break;
		default:
			break;
		}

		GameCanvas.graphics.fillRect(x + 1, y + 1, (width - 2) * value / max, 3);

		switch (gaugeKind) {
		case 0:
			GameCanvas.graphics.setColor(16711513);
			break;
		case 1:
			GameCanvas.graphics.setColor(16515083);
			break;
		case 2:
			GameCanvas.graphics.setColor(Engine.frameTicks % 2 == 0 ? 16535051
					: 16577026);
			break;
		default:
			break;
		}

		GameCanvas.graphics.fillRect(x + 1, y + 3, (width - 2) * value / max, 1);
	}

	public static void loadGroup(int groupId) {
		// Load errors are swallowed, and the caller carries on.
		try {
			Group.load(groupId);
			return;
		} catch (Exception e) {
			new StringBuffer("new_RBin Error ").append(groupId).toString();
			return;
		}
	}

	// Loads the sprite group of each distinct enemy type once.
	private static void loadEnemyGroups() {
		// Only stage units need this; outside a stage it does nothing.
		if (!Screen.isActive()) {
			return;
		}

		// seenIds is cleared on each pass, so a later pass loads every type again.
		for (int i = 0; i < seenIds.length; i++) {
			seenIds[i] = -1;
		}

		seenCount = 0;

		for (int i = 0; i < Engine.unitCount; i++) {
			// For units of sides 2 and 5, each new type loads its group and applies palettes to
			// the first unit of that type.
			switch (Engine.sprites[i].side) {
			case 2:
			case 5: {
				BattleUnit unit = Engine.sprites[i];
				boolean exists = false;

				for (int j = 0; j < seenCount; j++) {
					if (seenIds[j] == unit.unitType) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					seenIds[seenCount] = Engine.sprites[i].unitType;
					seenCount++;

					loadGroup(EnemyTypes.spriteGroups[Engine.sprites[i].unitType]);
					Engine.sprites[i].applyPalettes();
				}
				break;
			}
			default:
				break;
			}
		}
	}

	private static void loadMonsterGroups() {
		// Every side-3 unit loads its group, with no check for repeats.
		for (int i = 0; i < Engine.unitCount; i++) {
			switch (Engine.sprites[i].side) {
			case 3:
				loadGroup(Monster.imageGroups[Engine.sprites[i].unitType]);
				Engine.sprites[i].applyPalettes();
				break;
			default:
				break;
			}
		}
	}

	private static void placeUnits() {
		byte enemyKind;
		int enemyIndex;
		int randomBase;
		int row;
		int column;
		int stage;

		// Placement is skipped while script counter 4 is positive or a return trip is pending,
		// which keeps the units already in place.
		if (ScriptVm.counters[4] > 0) {
			return;
		}

		if (CompanionUnit.returnPending) {
			return;
		}

		// Old units of sides 2 and 5 are removed first, so each call replaces them.
		Engine.removeUnitsBySide((byte) 2);
		Engine.removeUnitsBySide((byte) 5);

		stage = ScriptVm.counters[1];
		randomBase = -1;

		// randomBase picks a start in the stage's enemy list. The first spawns walk the list from
		// there with wrap-around, and any further spawns pick at random. With 3 kinds, base 2 and
		// 5 spawns, the kinds are 2, 0, 1 and then two random ones.
		if (Screen.stageEnemies[stage].length > 0) {
			randomBase = GameCanvas
					.randomRange(0, Screen.stageEnemies[stage].length - 1);
		}

		for (int i = 0; i < world.tileMap.spawnCount; i++) {
			if (Screen.stageEnemies[stage].length > 0 && i < Screen.stageEnemies[stage].length) {
				enemyIndex = (randomBase + i)
						% Screen.stageEnemies[stage].length;
			} else {
				enemyIndex = GameCanvas.randomRange(0, Screen.stageEnemies[stage].length - 1);
			}

			enemyKind = Screen.stageEnemies[stage][enemyIndex];

			// Spawn points are packed cell numbers: row = p / cellRows and column = p % cellRows.
			row = world.tileMap.spawnPoints[i] / world.tileMap.cellRows;
			column = world.tileMap.spawnPoints[i] % world.tileMap.cellRows;

			// The second argument is 6 for kinds flagged in EnemyTypes.flyingFlags and 0
			// otherwise. Each unit gets the stage palette for its list position.
			Engine.sprites[Engine.unitCount] = Formulas
					.createUnit(
							enemyKind,
							EnemyTypes.flyingFlags[enemyKind] ? (byte) 6
									: (byte) 0, row, column, (byte) 3,
							world, Screen.enemyPalettes[stage][enemyIndex], false);

			Engine.unitCount++;
		}

		// The last path cell also gets the stage boss at (9, 15), with the final flag true and no
		// palette.
		if (cursorIndex == cellCount - 1) {
			Engine.sprites[Engine.unitCount] = Formulas
					.createUnit(
							Screen.stageBosses[stage],
							EnemyTypes.flyingFlags[Screen.stageBosses[stage]] ? (byte) 6
									: (byte) 0, 9, 15, (byte) 2, world, (byte) -1, true);

			Engine.unitCount++;
		}
	}

	public static void addCharacter(byte unitType, int x, int y,
			byte side) {
		// Same creation path as stage spawns, but at a given position and side and with no
		// palette.
		Engine.sprites[Engine.unitCount] = Formulas
				.createUnit(
						unitType,
						EnemyTypes.flyingFlags[unitType] ? (byte) 6
								: (byte) 0, x, y, side, world, (byte) -1, false);

		Engine.unitCount++;
	}

	public static void addMonster(byte unitType, byte facing, int x, int y) {
		// Types without a sprite id are skipped. When both coordinates are negative, the monster
		// is placed beside the player, at +20 in x when facing is 2 and -20 otherwise.
		if (Monster.spriteIds[unitType] < 0)
			return;

		// The image group is loaded before the monster is built.
		loadGroup(Monster.imageGroups[unitType]);

		if (x < 0 && y < 0) {
			x = Engine.player.posX
					+ (Engine.player.facing == 2 ? 20 : -20);
			y = Engine.player.posY;
		}

		Engine.sprites[Engine.unitCount] = new Monster(world, unitType, facing, x, y);

		Engine.unitCount++;
	}

	public static boolean handleDialog() {
		// Returns true only while the box is fully open (phase 2), which is when callers may draw
		// extra content or read keys.
		switch (dialogPhase) {
		case 0:
			// Phase 0 grows the box one step per call. drawDialogBox reports true on the third
			// call, and the box opens.
			if (drawDialogBox((byte) 0))
				dialogPhase = 2;
			break;

		case 1:
			if (drawDialogBox((byte) 1)) {
				// When the shrink ends, the handler for the state that opened the box runs; in
				// state 6, the world's frame state picks the handler.
				finish: switch (state) {
				case 2:
					if (exitDialogPending) {
						exitDialogPending = false;

						// On the exit question only selection 1 exits; any other answer just
						// closes the box.
						switch (dialogSelection) {
						case 1:
							GameCanvas.requestExit();
							break;
						default:
							break;
						}
						break;
					}

					// In the menu's difficulty box, -1 (cancel) only closes it. Selections 0-2 set
					// the difficulty and start a new game.
					switch (dialogSelection) {
					case -1:
						dialogOpen = false;
						break;
					default:
						skipIntro = true;
						Engine.difficulty = (byte) dialogSelection;
						enterGame();
						requestState(6);
						break;
					}
					break;
				case 6:
					switch (Engine.frameTick) {
					// Frame state 1: with autoUseItem set, it opens the first usable item's
					// script; failing that, the pickup script of the quest in slot 0; failing
					// that, it marks a pending use.
					case 1:
						Engine.messageShown = false;
						Engine.clearMessage();

						if (PlayerUnit.autoUseItem) {
							PlayerUnit.autoUseItem = false;

							if (PlayerUnit.findUsableItem(false) >= 0) {
								world.open(PlayerUnit.findUsableItem(false), true);
								break;
							}

							if (QuestManager.pickupScript(QuestManager.slotIds[0]) >= 0) {
								world.open(QuestManager.pickupScript(QuestManager.slotIds[0]), true);
								break;
							}

							Engine.pendingUse = true;
							break;
						}

						Engine.pendingUse = true;
						break;
					case 11:
						// A discard confirmed with selection 1 removes the item and opens a result
						// box. break finish skips the rest of the state 6 handling, and the reset
						// below leaves the new box ready to grow.
						if (Engine.discardPromptOpen) {
							Engine.discardPromptOpen = false;

							switch (dialogSelection) {
							case 1:
								Engine.showMessage = true;
								InventoryStore.removeAt(Engine.menuCursor);

								showDialog(160, 100, 0, "V\u1ee9t th\u00e0nh c\u00f4ng", 1,
										false, 16);
								break finish;
							default:
								break;
							}
						}

						// In the slot picker, a real selection assigns slot dialogSelection with
						// kind 1 and the item's slot type; -1 leaves the slots unchanged.
						if (Engine.slotPickerOpen) {
							switch (dialogSelection) {
							case -1:
								break;
							default:
								Engine.setSlot(dialogSelection, (byte) 1,
										InventoryStore.slotTypes[Engine.menuCursor]);
								break;
							}
						}

						Engine.slotPickerOpen = false;
						Engine.showMessage = false;
						break;
					case 12:
						// Same as above, with kind 2 and the menu cursor.
						if (Engine.slotPickerOpen) {
							switch (dialogSelection) {
							case -1:
								break;
							default:
								Engine.setSlot(dialogSelection, (byte) 2,
										Engine.menuCursor);
								break;
							}
						}

						Engine.actionPending = false;
						Engine.slotPickerOpen = false;
						Engine.showMessage = false;
						break;
					case 13:
						Engine.showMessage = false;
						break;
					case 15:
						if (Engine.saveBlockedNoticeOpen) {
							Engine.saveBlockedNoticeOpen = false;
						}

						// On the exit prompt, selection 1 frees the archives and returns to the
						// main menu.
						if (Engine.exitPromptOpen) {
							Engine.exitPromptOpen = false;

							switch (dialogSelection) {
							case 1:
								releaseArchives();
								requestState(2);
								break;
							default:
								break;
							}
						}
						break;
					case 17:
						Engine.infoOpen = false;
						break;
					case 19:
						Engine.cookNoticeShown = false;
						// Closing the cooking notice sets the count from the current dish count.
						Engine.count = Engine.computeCookTime(Engine.dishCount);
						break;
					case 34:
						// A completed recipe is handed in first; otherwise, the quest in slot 0 if
						// it was completed. The world then goes back to frame state 1.
						if (Engine.completedRecipe >= 0) {
							QuestManager.handIn((byte) Engine.completedRecipe, true);
							Engine.completedRecipe = -1;
						} else if (Engine.questCompleted) {
							QuestManager.handIn(QuestManager.slotIds[0], false);
							Engine.questCompleted = false;
						}

						world.setPendingState(1);
						break;
					case 42:
						// Commission handling chains boxes. A completion with hasLostItems shows
						// the reward box and sets rewardNoticeOpen, and closing that box hands the
						// commission in and refreshes the list.
						if (Engine.hasLostItems) {
							Engine.hasLostItems = false;
							Engine.rewardNoticeOpen = true;

							showDialog(
									160,
									100,
									0,
									new StringBuffer("Ho\u00e0n th\u00e0nh #")
											.append(mapData.getString(4 * Engine.commissionIds[Engine.menuCursor]))
											.append("#|Nh\u1eadn \u0111\u01b0\u1ee3c kinh nghi\u1ec7m: #")
											.append(Formulas.getExperienceReward(Engine.commissionIds[Engine.menuCursor], true))
											.append("#|Nh\u1eadn \u0111\u01b0\u1ee3c v\u00e0ng: #")
											.append(Formulas.getGoldReward(Engine.commissionIds[Engine.menuCursor], true))
											.append("#").toString(), 1, false,
									16);
							break;
						}

						if (Engine.rewardNoticeOpen) {
							QuestManager.handIn(Engine.commissionIds[Engine.menuCursor], true);
							Engine.updateCommissionList();
							Engine.menuCursor = 0;
							Engine.questListTop = 0;
							Engine.actionPending = false;
							Engine.rewardNoticeOpen = false;
						}

						if (Engine.commissionNoticeOpen) {
							Engine.commissionNoticeOpen = false;
						}

						// Accepting (selection 1) subtracts Formulas.getEscrowGold from
						// Engine.player.maxHealth, accepts the commission and shows the accepted
						// box. Commission 5 in quest state 3 also sets slotBarShown.
						if (Engine.askedToBuy) {
							switch (dialogSelection) {
							case 1:
								if (Engine.commissionIds[Engine.menuCursor] == 5
										&& QuestManager.getState(5, true) == 3) {
									Engine.slotBarShown = true;
								}

								Engine.player.maxHealth -= Formulas
										.getEscrowGold(Engine.commissionIds[Engine.menuCursor], true);
								QuestManager.accept(Engine.commissionIds[Engine.menuCursor], true);
								Engine.commissionNoticeOpen = true;

								showDialog(
										160,
										100,
										0,
										new StringBuffer("Ti\u1ebfp nh\u1eadn #")
												.append(mapData.getString(4 * Engine.commissionIds[Engine.menuCursor]))
												.append("#").toString(), 1, false,
										16);

								Engine.updateCommissionList();
								Engine.menuCursor = 0;
								Engine.questListTop = 0;
								Engine.actionPending = false;
								break;
							default:
								break;
							}
						}

						Engine.askedToBuy = false;
						break;
					case 43:
						Engine.resultDialogOpen = false;
						Engine.showMessage = false;
						Engine.actionPending = false;

						if (Engine.costPromptOpen) {
							switch (dialogSelection) {
							case 1:
								Engine.purchaseSelected();
								break;
							default:
								break;
							}

							Engine.costPromptOpen = false;
						}
						break;
					case 44:
						Engine.resultDialogOpen = false;
						Engine.quantityPickerOpen = false;
						Engine.showMessage = false;
						Engine.actionPending = false;
						break;
					case 46:
						world.setPendingState(1);
						break;
					case 47:
						Engine.fadingIn = false;
						Engine.saveScreenOrigin = 1;
						requestState(14);
						break;
					case 48:
						if (Engine.anyWorkstationReady()) {
							world.setPendingState(48);
							break;
						}

						world.setPendingState(18);
						break;
					case 49:
						if (dialogSelection == 1) {
							// Selection 1 repairs the tool matching targetMonster: 2 repairs tool
							// 2, 6 repairs tool 1 and 19 repairs tool 0. The message takes the
							// levels[tool]-th character of the prefix string, so that level must
							// be at least 1.
							switch (Engine.targetMonster) {
							case 2:
								Engine.repairTool((byte) 2);

								showDialog(
										160,
										119,
										0,
										new StringBuffer()
												.append("S\u1eaft \u0111\u1ed3ng v\u00e0ng b\u1ea1c"
														.substring(Engine.levels[2] - 1, Engine.levels[2]))
												.append(Engine.itemNames[2])
												.append("\u0110\u00e3 ch\u1eefa tr\u1ecb!").toString(),
										1, false, 16);
								break;
							case 6:
								Engine.repairTool((byte) 1);

								showDialog(
										160,
										119,
										0,
										new StringBuffer()
												.append("S\u1eaft \u0111\u1ed3ng v\u00e0ng b\u1ea1c"
														.substring(Engine.levels[1] - 1, Engine.levels[1]))
												.append(Engine.itemNames[1])
												.append("\u0110\u00e3 ch\u1eefa tr\u1ecb!").toString(),
										1, false, 16);
								break;
							case 19:
								Engine.repairTool((byte) 0);

								showDialog(
										160,
										119,
										0,
										new StringBuffer()
												.append("S\u1eaft \u0111\u1ed3ng v\u00e0ng b\u1ea1c"
														.substring(Engine.levels[0] - 1, Engine.levels[0]))
												.append(Engine.itemNames[0])
												.append("\u0110\u00e3 ch\u1eefa tr\u1ecb!").toString(),
										1, false, 16);
								break;
							default:
								break;
							}

							world.setPendingState(46);
							break;
						}

						world.setPendingState(1);
						break;
					case 51:
						switch (dialogSelection) {
						case 0:
							world.setPendingState(1);
							break;
						case 1:
							// Selection 1 takes 400 from Engine.player.maxHealth when at least 400
							// is there and moves to frame state 47. Otherwise a notice opens, and
							// frame state 52 returns to 1 when it closes.
							if (Engine.player.maxHealth >= 400) {
								Engine.player.maxHealth -= 400;
								world.setPendingState(47);
								break;
							}

							showDialog(160, 119, 0, "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng!", 1,
									false, 11);
							world.setPendingState(52);
							break;
						default:
							break;
						}
						break;
					case 52:
						world.setPendingState(1);
						break;
					default:
						break;
					}
					break;
				case 11:
					// In the difficulty box reached from the new-game question, cancel opens the
					// load screen and a choice starts a new game at that difficulty.
					switch (dialogSelection) {
					case -1:
						dialogOpen = false;
						requestState(15);
						break;
					default:
						skipIntro = true;
						Engine.difficulty = (byte) dialogSelection;
						enterGame();
						requestState(6);
						break;
					}
					break;
				case 12:
					// On the new-game question, yes (1) opens the difficulty box; any other answer
					// returns to the load screen.
					switch (dialogSelection) {
					case 1:
						requestState(11);
						break;
					default:
						requestState(15);
						break;
					}
					break;
				case 14:
					saveDone = false;
					featureLocked = false;
					break;
				default:
					break;
				}

				// Resets for the next box. With autoSave on and input unlocked, world.onHide runs
				// after each box.
				Engine.messageShown = false;
				dialogPhase = 0;
				dialogScale = 0;
				dialogTicks = 0;
				dialogSelection = 0;

				if (Engine.autoSave && !Engine.lockedInput) {
					world.onHide();
				}
			}
			break;

		case 2: {
			drawDialogBox((byte) 2);

			// Phase 2 counts ticks, and auto-close boxes start shrinking after 20.
			dialogTicks++;

			if (dialogAutoClose && dialogTicks > 20) {
				dialogTicks = 0;
				dialogPhase = 1;
			}

			// Icon 1 shows the left half of image 82, centred. Icon 2 shows two halves at x = 115
			// and 125, whose frames follow the selection, plus labels from image 84's four frames:
			// the left label uses frame 0 or 1 and the right one frame 2 or 3.
			switch (dialogIcon) {
			case 1:
				GameCanvas.drawClipped(fpImages.getRawImage(82), (240 - fpImages
						.getRawImage(82).getWidth() / 2) / 2, dialogY
						+ dialogHalfHeight - 10
						- fpImages.getRawImage(82).getHeight(), 0, 0,
						fpImages.getRawImage(82).getWidth() / 2,
						320);
				GameCanvas.graphics.drawImage(fpImages.getRawImage(83), 120, dialogY
						+ dialogHalfHeight - 10
						- fpImages.getRawImage(82).getHeight() + 3, 17);
				break;
			case 2:
				GameCanvas.drawClipped(fpImages.getRawImage(82), 115
						- fpImages.getRawImage(82).getWidth() / 2, dialogY
						+ dialogHalfHeight - 10
						- fpImages.getRawImage(82).getHeight(),
						fpImages.getRawImage(82).getWidth() / 2
								* (dialogSelection == 1 ? 0 : 1), 0,
						fpImages.getRawImage(82).getWidth() / 2,
						320);
				GameCanvas.drawClipped(fpImages.getRawImage(82), 125, dialogY
						+ dialogHalfHeight - 10
						- fpImages.getRawImage(82).getHeight(),
						fpImages.getRawImage(82).getWidth() / 2
								* (dialogSelection == 0 ? 0 : 1), 0,
						fpImages.getRawImage(82).getWidth() / 2,
						320);
				GameCanvas.drawClipped(fpImages.getRawImage(84), 115
						- fpImages.getRawImage(82).getWidth() / 2
						+ (fpImages.getRawImage(82).getWidth() / 2 - fpImages
								.getRawImage(84).getWidth() / 4) / 2, dialogY
						+ dialogHalfHeight - 10
						- fpImages.getRawImage(82).getHeight() + 3,
						fpImages.getRawImage(84).getWidth() / 4
								* (dialogSelection == 1 ? 0 : 1), 0, fpImages
								.getRawImage(84).getWidth() / 4,
						320);
				GameCanvas.drawClipped(fpImages.getRawImage(84), 125
						+ (fpImages.getRawImage(82).getWidth() / 2 - fpImages
								.getRawImage(84).getWidth() / 4) / 2, dialogY
						+ dialogHalfHeight - 10
						- fpImages.getRawImage(82).getHeight() + 3,
						fpImages.getRawImage(84).getWidth() / 4
								* (dialogSelection == 0 ? 2 : 3), 0, fpImages
								.getRawImage(84).getWidth() / 4,
						320);
				break;
			default:
				break;
			}

			// Boxes without text stop here, and their callers draw their own rows.
			if (dialogLines == null) {
				return true;
			}

			if (dialogLines.length <= 0) {
				return true;
			}

			// When buttons are shown, the text moves up by half the button area.
			int textShift = dialogIcon == 0 ? 0 : -(fpImages.getRawImage(82)
					.getHeight() + 10) / 2;

			// A single line is centred across the screen. Several lines are left-aligned at
			// dialogX + 10 and centred as a block on dialogY, at 19 pixels per line.
			if (dialogLines.length == 1) {
				int width = GameCanvas.font
						.stringWidth(dialogLines[0]);

				Engine.drawColoredText(dialogLines[0],
						(240 - width) / 2, dialogY - 9
								+ textShift, 13096183, (byte) 2);
			} else {
				int y = dialogY - 19 * dialogLines.length / 2;

				for (int i = 0; i < dialogLines.length; i++) {
					Engine.drawColoredText(dialogLines[i], dialogX + 10, y + i
							* 19 + textShift, 13096183, (byte) 2);
				}
			}

			return true;
		}

		default:
			break;
		}

		return false;
	}

	public static boolean closeDialog() {
		// Starts the shrink only after the box has been open for more than one tick, so the key
		// that opened it cannot close it in the same frame. Returns whether the shrink started.
		if (dialogPhase == 2 && dialogTicks > 1) {
			dialogPhase = 1;
			playSound(10);
			return true;
		}

		return false;
	}

	// Passes the key through only once the dialog is fully open.
	public static int keyWhenDialogOpen(int key) {
		if (dialogPhase == 2 && dialogTicks > 1) {
			return key;
		}

		return -9999;
	}

	/**
	 * Touch choices arrive as key codes 1111 + n; any code from 1111 to 1111 + optionCount - 1 is taken
	 * as option n. keyWhenDialogOpen turns keys into -9999 until the dialog has fully opened.
	 */
	public static void handleChoiceInput(int optionCount, boolean cancellable) {
		// Script counter 4 above 0 blocks all choice input.
		if (ScriptVm.counters[4] > 0) {
			return;
		}

		if (keyWhenDialogOpen(GameCanvas.lastKey) >= 1111
				&& keyWhenDialogOpen(GameCanvas.lastKey) < optionCount + 1111) {
			switch (dialogIcon) {
			case 0:
				if (keyWhenDialogOpen(GameCanvas.lastKey) - 1111 != dialogSelection) {
					dialogSelection = keyWhenDialogOpen(GameCanvas.lastKey) - 1111;
					playSound(9);
				}
				break;
			// Two-button boxes map touch option 0 to selection 1 and option 1 to selection 0, and
			// touching the button already selected confirms it. With selection 0, code 1112
			// confirms and code 1111 switches the selection to 1.
			case 2:
				switch (keyWhenDialogOpen(GameCanvas.lastKey) - 1111) {
				case 0:
					if (dialogSelection == 1) {
						playSound(10);
						closeDialog();
						return;
					}

					dialogSelection = 1;
					playSound(9);
					return;
				case 1:
					if (dialogSelection == 0) {
						playSound(10);
						closeDialog();
						return;
					}

					dialogSelection = 0;
					playSound(9);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			return;
		}

		// Left and right change the selection with wrap-around; up and down only play the move
		// sound.
		switch (keyWhenDialogOpen(GameCanvas.lastKey)) {
		case -7:
			// Soft key -7 cancels only when cancellable allows it; a cancel that closes the dialog sets
			// the selection to -1 so handlers can tell it from a choice.
			if (!cancellable) {
				return;
			}

			if (closeDialog()) {
				dialogSelection = -1;
			}

			playSound(10);
			break;
		case -6:
		case -5:
		case 53:
		case 103:
			playSound(10);
			closeDialog();
			return;
		case -4:
		case 54:
		case 104:
			dialogSelection = GameCanvas.nextIndex(dialogSelection, optionCount, true);
			playSound(9);
			return;
		case -3:
		case 52:
		case 102:
			dialogSelection = GameCanvas.previousIndex(dialogSelection, optionCount, true);
			playSound(9);
			return;
		case -2:
		case 56:
		case 98:
			playSound(9);
			return;
		case -1:
		case 50:
		case 116:
			playSound(9);
			return;
		default:
			break;
		}
	}

	public static void tileImage(Image img, int x, int y, int w, int h) {
		GameCanvas.graphics.setClip(x, y, w, h);
		// Columns and rows are counted rounded up, and the loops run one step further (<=), so one
		// extra column and row are drawn and clipped away. For w = 100 and a 30-pixel image, cols
		// is 4 and five columns are drawn. The image must have a non-zero size.
		int cols = w / img.getWidth();
		if (cols * img.getWidth() < w) {
			cols++;
		}

		int rows = h / img.getHeight();

		if (rows * img.getHeight() < h) {
			rows++;
		}

		for (int c = 0; c <= cols; c++) {
			for (int r = 0; r <= rows; r++) {
				GameCanvas.graphics.drawImage(img, x + img.getWidth() * c, y
						+ img.getHeight() * r, 20);
			}
		}

		GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
	}

	/**
	 * Arguments in order: centre y, half width, half height, text, icon kind (0 none, 1 single, 2
	 * yes/no), auto-close and sound id. The half width set from the text first is overwritten at
	 * once by halfWidth.
	 */
	public static void showDialog(int centreY, int halfWidth, int halfHeight,
			String text, int iconKind, boolean autoClose, int soundId) {
		// A request while the previous box is still shrinking restarts growth from the current
		// scale, and the shrink's close handler then never runs.
		if (dialogPhase == 1) {
			dialogPhase = 0;
		}

		if (dialogTicks != 0) {
			dialogTicks = 0;
		}

		if (text != null && Engine.textWidth(text) < 230) {
			dialogHalfWidth = Engine.textWidth(text) / 2 + 5;
		}

		dialogAutoClose = autoClose;
		dialogIcon = iconKind;
		dialogY = centreY;
		dialogHalfWidth = halfWidth;
		updateDialogBounds();
		dialogHalfHeight = halfHeight;

		dialogLines = null;

		if (text != null) {
			// loadingTipShown is set while the loading screen is up; if a text dialog opened then,
			// dialogLines would keep the loading tip lines.
			if (!loadingTipShown) {
				// The wrap width leaves a 10-pixel margin inside each side of the box.
				dialogLines = Engine.wrapText(text, 240 - (dialogX << 1) - 20);
			}

			// The half height fits at least two lines of 19 pixels, plus 10. Three lines give 3 ×
			// 19 / 2 + 10 = 38.
			dialogHalfHeight = (dialogLines.length < 2 ? 2
					: dialogLines.length) * 19 / 2 + 10;
		}

		// Buttons add half of (image 82's height + 10).
		if (iconKind != 0) {
			dialogHalfHeight += (fpImages.getRawImage(82).getHeight() + 10) / 2;
		}

		// A box that would cross the top of the screen is moved down to fit, and clampDialogY then
		// shrinks any part below y = 320.
		if (dialogY <= dialogHalfHeight) {
			dialogY = dialogHalfHeight + 1;
		}

		clampDialogY();

		if (text == null) {
			return;
		}

		int maxWidth = 0;

		for (int i = 0; i < dialogLines.length; i++) {
			if (Engine.textWidth(dialogLines[i]) > maxWidth) {
				maxWidth = Engine.textWidth(dialogLines[i]);
			}
		}

		// The final half width is half the widest wrapped line plus 10, raised to at least (w82 /
		// 2 + 10) / 2 + 5 for one button and w82 / 2 + 15 for two. A widest line of 150 gives 85,
		// so dialogX is 35.
		dialogHalfWidth = maxWidth / 2 + 10;

		switch (iconKind) {
		case 1:
			if (dialogHalfWidth < (fpImages.getRawImage(82).getWidth() / 2 + 10) / 2) {
				dialogHalfWidth = (fpImages.getRawImage(82).getWidth() / 2 + 10) / 2 + 5;
			}
			break;
		case 2:
			if (dialogHalfWidth < fpImages.getRawImage(82).getWidth() / 2 + 10) {
				dialogHalfWidth = fpImages.getRawImage(82).getWidth() / 2 + 10 + 5;
			}
			break;
		default:
			break;
		}

		updateDialogBounds();
		clampDialogY();
		// The sound plays only for text boxes, after the geometry is final.
		playSound(soundId);
	}

	private static void updateDialogBounds() {
		// Caps the half width at 118 and keeps the box centred on x = 120, so dialogX is at least
		// 2.
		if (dialogHalfWidth >= 119) {
			dialogHalfWidth = 118;
		}

		dialogX = 120 - dialogHalfWidth;
	}

	private static void clampDialogY() {
		// Shrinks the half height so the bottom edge stays above y = 320. For dialogY 280 and half
		// height 60, it becomes 39.
		if (dialogY + dialogHalfHeight >= 320) {
			dialogHalfHeight = 320 - dialogY - 1;
		}
	}

	// Draws the dialog frame, growing (0) or shrinking (1) it by one step.
	private static boolean drawDialogBox(byte phase) {
		// The box is drawn at dialogScale thirds of its full size before the scale changes, so
		// growing draws scales 0, 1 and 2 and reports true when the scale reaches 3. For half
		// sizes 90 and 60 the cells are 30 and 20, and scale 2 gives a 120 by 80 box.
		updateDialogBounds();
		dialogCellH = dialogHalfHeight / 3;
		dialogCellW = dialogHalfWidth / 3;

		GameCanvas.graphics.setColor(464439);

		GameCanvas.graphics.fillRoundRect(120 - dialogScale
				* dialogCellW, dialogY - dialogScale * dialogCellH,
				dialogScale * dialogCellW << 1, dialogScale * dialogCellH << 1,
				10, 10);

		GameCanvas.graphics.setColor(5951710);

		GameCanvas.graphics.drawRoundRect(120 - dialogScale
				* dialogCellW + 1, dialogY - dialogScale * dialogCellH + 1,
				(dialogScale * dialogCellW << 1) - 3, (dialogScale * dialogCellH << 1)
						- 3, 10, 10);

		if (phase == 0) {
			dialogScale++;
		} else if (phase == 1) {
			dialogScale--;
		}

		// Phase 2 calls keep the scale and always return false.
		if (dialogScale >= 3 && phase == 0) {
			return true;
		}

		if (dialogScale <= 0 && phase == 1) {
			return true;
		}

		return false;
	}

	public static void moveToCell(byte door, int x, int y) {
		int doorScript;

		// Outside a stage, a door either finishes a pending return trip into its saved area or
		// hands control to the world's frame state 17.
		if (!Screen.isActive()) {
			if (CompanionUnit.returnPending) {
				enterArea(CompanionUnit.returnItem, CompanionUnit.returnX,
						CompanionUnit.returnY, Engine.player.facing, true);
				return;
			}

			world.setPendingState(17);
			return;
		}

		// Doors 0-3 move to the grid cell 4 back, 4 on, 1 back or 1 on, matching neighbourFlags.
		// The door must be open, because findIndexOf returns -1 for cells that are not in the
		// layout.
		switch (door) {
		case 0:
			cursorIndex = findIndexOf(slotOrder[cursorIndex] - 4);
			break;
		case 1:
			cursorIndex = findIndexOf(slotOrder[cursorIndex] + 4);
			break;
		case 2:
			cursorIndex = findIndexOf(slotOrder[cursorIndex] - 1);
			break;
		case 3:
			cursorIndex = findIndexOf(slotOrder[cursorIndex] + 1);
			break;
		default:
			break;
		}

		// Units are placed only on the first visit to a cell.
		if (slotStatus[cursorIndex] == 0) {
			slotStatus[cursorIndex] = 1;
			placeUnits();
		}

		Engine.removeExpiredEvents();
		markDoors(slotOrder[cursorIndex]);
		world.stopMoving();
		Engine.player.setAction((byte) 0);
		Engine.player.setPosition(x, y);
		Engine.player.clampToMap(false);
		Engine.companion.setPosition(Engine.player.posX, Engine.player.posY);
		Engine.companion.setAction((byte) 0);
		world.updateCamera();

		// doorScript 1 (face the door and run a script) applies only on the last chain cell, and
		// only for stage 13 or 14 in state 2, or for an equipped item that belongs to this stage,
		// is not locked and has a free slot.
		if (cursorIndex != cellCount - 1) {
			doorScript = 0;
		} else if ((ScriptVm.counters[1] != 13 || QuestManager.firstChainCounter != 2)
				&& (ScriptVm.counters[1] != 14 || QuestManager.secondChainCounter != 2)) {
			if (QuestManager.slotIds[0] < 0) {
				doorScript = 0;
			} else if (ScriptVm.counters[1] != QuestManager.questPlaces[QuestManager.slotIds[0]]) {
				doorScript = 0;
			} else if (QuestManager.isComplete(QuestManager.slotIds[0], false)) {
				doorScript = 0;
			} else if (QuestManager.stageEndScript(QuestManager.slotIds[0]) < 0) {
				doorScript = 0;
			} else {
				doorScript = 1;
			}
		} else {
			doorScript = 1;
		}

		if (doorScript != 0) {
			Engine.player.steer((byte) 3);

			if (QuestManager.stageEndScript(QuestManager.slotIds[0]) >= 0) {
				world.open(QuestManager.stageEndScript(QuestManager.slotIds[0]), false);
			} else if (getOptionalCode() >= 0) {
				world.open(getOptionalCode(), false);
			}
		}

		// The refresh makes updateMusic choose again for the new cell, which plays track 6 on the
		// boss cell.
		forceRefresh = true;
		updateMusic();
	}

	private static int getOptionalCode() {
		// Returns script 65 when the first chain counter is 2, else 70 when the second counter is
		// 2, else -1.
		if (QuestManager.firstChainCounter == 2) {
			return 65;
		}

		if (QuestManager.secondChainCounter == 2) {
			return 70;
		}

		return -1;
	}

	/**
	 * Switches the stage flags, resets the player and partner, then either restores a captured
	 * cell or builds a new layout. The loading screen (state 8) is queued, and enterNow enters it at
	 * once.
	 */
	public static void openScreen(int slotType, int x, int y, byte facing,
			boolean enterNow) {
		world.stopMoving();
		// Counter 1 becomes the stage type and counter 2 its map.
		ScriptVm.counters[1] = slotType;
		ScriptVm.counters[2] = Screen.stageMaps[slotType];

		// At level 5, experience is set to 3/10 of the Formulas max-health value; for 200 that is
		// 60.
		if (Engine.player.level == 5) {
			Engine.player.experience = Formulas
					.getMaxHealth(Engine.player) * 3 / 10;
		}

		Engine.player.skillEngaged = false;
		Engine.companion.skillEngaged = false;
		Engine.player.setAction((byte) 0);
		Engine.player.steer(facing);
		Engine.player.setPosition(x, y);
		Engine.companion.setAction((byte) 0);
		Engine.companion.recall();
		// The companion stands 20 pixels to one side of the player: +20 for facing 2, -20
		// otherwise.
		Engine.companion.setPosition(
				Engine.player.posX
						+ (Engine.player.facing == 2 ? 20 : -20),
				Engine.player.posY);
		Engine.player.clampToMap(false);

		// View mode 1 is used in a stage when PlayerUnit.usesItemPose() is true; otherwise mode 2.
		if (Screen.isActive() && PlayerUnit.usesItemPose()) {
			Engine.companion.enterViewMode(1);
		} else {
			Engine.companion.enterViewMode(2);
		}

		// A pending return restores the current cell's status from returnIcon and re-marks its
		// doors, or sets the single-door layout outside a stage. Otherwise a new layout is built
		// for the stage's cell count.
		if (CompanionUnit.returnPending) {
			if (Screen.isActive()) {
				slotStatus[cursorIndex] = CompanionUnit.returnIcon;
				markDoors(slotOrder[cursorIndex]);
			} else {
				forceSlots();
			}
		} else {
			cellCount = Screen.stageCellCounts[slotType] - 1;
			reshuffleSlots();
		}

		// The loading screen is queued. enterNow commits it immediately; otherwise it waits for
		// the next commit.
		requestState(8);

		if (enterNow) {
			applyPendingState();
		}

		if (Engine.quickSlotsEnabled) {
			Engine.openingBattle = false;
		}

		world.onDestroy();
	}

	private static boolean canUnlockAll() {
		// True only with progress bit 12 set, quests 0-57 of the first table in state 1, and
		// quests 58 and 59 not both in state 1. The load step adds monster 3 only when this is
		// false.
		if (Engine.hasProgressBit((byte) 12)) {
			for (int i = 0; i < 58; i++) {
				if (QuestManager.getState(i, true) != 1) {
					return false;
				}
			}

			if (QuestManager.getState(58, true) != 1 || QuestManager.getState(59, true) != 1) {
				return true;
			}
		}

		return false;
	}

	public static boolean isCompleteCheck() {
		// True only in stage 12, with progress bit 12 set, quests 0-58 in state 1, and quest 59 in
		// state 2 but not yet complete.
		if (ScriptVm.counters[1] != 12) {
			return false;
		}

		if (Engine.hasProgressBit((byte) 12)) {
			for (int i = 0; i <= 58; i++) {
				if (QuestManager.getState(i, true) != 1) {
					return false;
				}
			}

			if (!QuestManager.isComplete(59, true) && QuestManager.getState(59, true) == 2) {
				return true;
			}
		}

		return false;
	}

	private static boolean allCleared() {
		// Every quest 0-62 of the first table and 0-12 of the second table must be in state 1.
		for (int i = 0; i <= 62; i++) {
			if (QuestManager.getState(i, true) != 1) {
				return false;
			}
		}

		for (int i = 0; i <= 12; i++) {
			if (QuestManager.getState(i, false) != 1) {
				return false;
			}
		}

		return true;
	}

	public static boolean isClearedNpc(byte unitType) {
		// Types 10, 17 and 24 are the monsters placed at clearedNpcPositions once everything is
		// cleared.
		if (allCleared()) {
			switch (unitType) {
			case 10:
			case 17:
			case 24:
				return true;
			default:
				break;
			}
		}

		return false;
	}

	private static int getStageEventCode() {
		// Stage 13 with first chain counter 1 gives script 64, and stage 14 with second chain
		// counter 1 gives 69; anything else gives -1.
		switch (ScriptVm.counters[1]) {
		case 13:
			if (QuestManager.firstChainCounter == 1) {
				return 64;
			}
			break;
		case 14:
			if (QuestManager.secondChainCounter == 1) {
				return 69;
			}
			break;
		default:
			break;
		}

		return -1;
	}

	private static boolean shouldShowBonus() {
		// Quest 5 of the first table in state 2, with the slot bar not yet shown, always returns
		// true. Otherwise there is a 50% chance when some cooking id (10, 11, 12, 14, 15 or 16) is
		// unlocked while its unlock bit is clear, or when station 2, 3 or 4 is unlocked while
		// level 0 or 1 is below that station number.
		if (QuestManager.getState(5, true) == 2 && !Engine.slotBarShown) {
			return true;
		}

		boolean found = false;

		for (int i = 0; i < 8; i++) {
			if (i != 0 && i != 4 && Engine.isCookingUnlocked((byte) (i + 9))
					&& !Engine.isUnlockBitSet((byte) i)) {
				found = true;
				break;
			}
		}

		if (!found) {
			for (int i = 2; i <= 4; i++) {
				for (int j = 0; j < 2; j++) {
					if (Engine.isStationUnlocked((byte) i) && Engine.getLevel((byte) j) < i) {
						found = true;
						break;
					}
				}
			}
		}

		if (found && Engine.chance(50)) {
			return true;
		}

		return false;
	}

	public static byte findFirstSolved() {
		// Scans types 0-12 of the second table and returns the NPC of the first one in state 2 or
		// 3, or -1 if there is none.
		for (byte type = 0; type <= 12; type++) {
			if (QuestManager.getState(type, false) == 2
					|| QuestManager.getState(type, false) == 3) {
				return QuestManager.getQuestNpc(type, false);
			}
		}

		return -1;
	}

	private static boolean isTutorialState() {
		// True in state 6 for the listed world frame states. The music code and the exit from the
		// sound screen use it to decide whether to refresh stage music.
		if (state == 6) {
			switch (Engine.frameTick) {
			case 1:
			case 2:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 29:
			case 34:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				return true;
			default:
				break;
			}
		}

		return false;
	}

	public static void restartStateMusic() {
		// Menu-side states restart track 0. In the game, frame states 17 and 30 play track 1, and
		// the frame states isTutorialState lists refresh stage music; other states leave the music
		// alone.
		switch (state) {
		case 0:
		case 2:
		case 3:
		case 9:
		case 11:
		case 12:
		case 16:
			playMusic(0);
			return;
		case 6:
			switch (Engine.frameTick) {
			case 17:
			case 30:
				playMusic(1);
				return;
			default:
				if (isTutorialState()) {
					forceRefresh = true;
					updateMusic();
				}
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Clears two-bit field number `field` of the current cell; for example field 1 clears bits 2-3.
	 */
	public static void setStarFlag(int field) {
		slotFlags[cursorIndex] &= ~(3 << (field << 1));
	}

	public static int findIndexOf(int cell) {
		// Searches the whole array, branch cell included, and returns -1 when the cell is not part
		// of the layout.
		for (int i = 0; i < slotOrder.length; i++) {
			if (slotOrder[i] == cell) {
				return i;
			}
		}

		return -1;
	}

	private static void markDoors(int cell) {
		// A door opens toward a grid neighbour that is in the layout and is next to this cell in
		// path order, or when either cell is the branch. With path 5, 6, 10 and branch 9 attached
		// from cell 5, cell 10 also gets a left door to 9.
		for (int i = 0; i < 4; i++) {
			neighbourFlags[i] = false;
		}

		if (areAdjacent(cell, cell - 4)
				&& findIndexOf(cell - 4) >= 0) {
			if (Math.abs(findIndexOf(cell - 4)
					- findIndexOf(cell)) == 1
					|| findIndexOf(cell - 4) == slotOrder.length - 1
					|| findIndexOf(cell) == slotOrder.length - 1) {
				neighbourFlags[0] = true;
			}
		}

		if (areAdjacent(cell, cell + 4)
				&& findIndexOf(cell + 4) >= 0) {
			if (Math.abs(findIndexOf(cell + 4)
					- findIndexOf(cell)) == 1
					|| findIndexOf(cell + 4) == slotOrder.length - 1
					|| findIndexOf(cell) == slotOrder.length - 1) {
				neighbourFlags[1] = true;
			}
		}

		if (areAdjacent(cell, cell - 1)
				&& findIndexOf(cell - 1) >= 0) {
			if (Math.abs(findIndexOf(cell - 1)
					- findIndexOf(cell)) == 1
					|| findIndexOf(cell - 1) == slotOrder.length - 1
					|| findIndexOf(cell) == slotOrder.length - 1) {
				neighbourFlags[2] = true;
			}
		}

		if (areAdjacent(cell, cell + 1)
				&& findIndexOf(cell + 1) >= 0) {
			if (Math.abs(findIndexOf(cell + 1)
					- findIndexOf(cell)) == 1
					|| findIndexOf(cell + 1) == slotOrder.length - 1
					|| findIndexOf(cell) == slotOrder.length - 1) {
				neighbourFlags[3] = true;
			}
		}
	}

	// Cells are numbered row by row on a 4x4 grid.
	protected static boolean areAdjacent(int first, int second) {
		// Adjacent means the same column one row apart, or the same row one column apart. Cells 3
		// and 4 differ by one but sit on different rows, so they are not adjacent.
		if (first < 0 || second < 0 || first >= 16 || second >= 16) {
			return false;
		}

		if (first == second) {
			return false;
		}

		if (first % 4 == second % 4) {
			if (Math.abs(first / 4 - second / 4) == 1) {
				return true;
			}
		}

		if (first / 4 == second / 4) {
			if (Math.abs(first - second) == 1) {
				return true;
			}
		}

		return false;
	}

	private static boolean isUnused(int cell) {
		// Checks only the first slotCount entries, the ones placed so far.
		for (int i = 0; i < slotCount; i++) {
			if (cell == slotOrder[i]) {
				return false;
			}
		}

		return true;
	}

	private static int pickNeighbour(int cell) {
		// The cases fall through: starting at a random direction, each pass tries that direction
		// and every later one up to right, so all four get tried. On the 4x4 grid every cell has
		// at least two neighbours, so cells 0-15 never get -1. For example, cell 3 with start 3
		// has no right neighbour; the next pass tries up, then down, and returns 7.
		randomStart = GameCanvas.randomRange(0, 3);

		for (int i = 0; i < 4; i++) {
			switch ((randomStart + i) % 4) {
			case 0:
				if (areAdjacent(cell, cell - 4)) {
					return cell - 4;
				}
			case 1:
				if (areAdjacent(cell, cell + 4)) {
					return cell + 4;
				}
			case 2:
				if (areAdjacent(cell, cell - 1)) {
					return cell - 1;
				}
			case 3:
				if (areAdjacent(cell, cell + 1)) {
					return cell + 1;
				}
				break;
			default:
				break;
			}
		}

		return -1;
	}

	private static void forceSlots() {
		// Layout for places outside a stage: only door 0 is open and the current entry gets status
		// 2.
		for (int i = 0; i < 4; i++) {
			neighbourFlags[i] = false;
		}

		neighbourFlags[0] = true;

		slotStatus[cursorIndex] = 2;
	}

	// Builds a random chain of adjacent cells plus one branch cell, then rolls the cell flags.
	private static void reshuffleSlots() {
		if (!Screen.isActive()) {
			forceSlots();
			return;
		}

		// Grows a path from a random cell through unused neighbours. A dead end discards the path
		// and starts over, until cellCount cells are placed, so cellCount must be small enough for
		// a path and a branch to fit on 16 cells. With cellCount 9 the path has 9 cells and the
		// arrays have 10 entries.
		do {
			slotOrder = new int[cellCount + 1];
			slotCount = 0;

			slotOrder[slotCount] = GameCanvas.randomRange(0, 15);
			slotCount++;

			for (int i = 0; i < cellCount - 1; i++) {
				boolean ok = false;

				if ((candidate = pickNeighbour(slotOrder[slotCount - 1])) != -1) {
					if (isUnused(candidate)) {
						slotOrder[slotCount] = candidate;
						slotCount++;
						ok = true;
					}
				}

				if (!ok) {
					break;
				}
			}
		} while (slotCount < cellCount);

		// The branch grows from a random path cell other than the last one and is stored at index
		// cellCount; this repeats until a branch is placed.
		do {
			if ((candidate = pickNeighbour(slotOrder[GameCanvas
					.randomRange(0, cellCount - 2)])) != -1) {
				if (isUnused(candidate)) {
					slotOrder[slotCount] = candidate;
					slotCount++;
				}
			}
		} while (slotCount == cellCount);

		slotStatus = new int[cellCount + 1];

		for (int i = 0; i < slotStatus.length; i++) {
			slotStatus[i] = 0;
		}

		// The start cell begins with status 1, so moveToCell does not place units there; the
		// loading screen places them.
		slotStatus[0] = 1;

		slotFlags = new int[cellCount + 1];

		// Outside the opening battle, each entry except the last path cell has a 70% chance of a
		// first field value of 1-3, then a 60% chance of a second field value of 1-3 that differs
		// from the first. For a first value of 2, a roll of 2 for the second is rolled again.
		if (!Engine.openingBattle) {
			for (int i = 0; i < slotFlags.length; i++) {
				if (i != slotFlags.length - 2 && Engine.chance(70)) {
					slotFlags[i] |= GameCanvas.randomRange(1, 3);

					if (Engine.chance(60)) {
						do {
							slotFlags[i] &= ~0xc;
							slotFlags[i] |= GameCanvas.randomRange(1, 3) << 2;
						} while ((slotFlags[i] >> 2 & 3) == (slotFlags[i] & 3));
					}
				}
			}
		}

		// Play starts on the first path cell, with its doors marked.
		cursorIndex = 0;
		markDoors(slotOrder[cursorIndex]);
	}

	protected static boolean canMoveBetween(int from, int to) {
		// Moving out of a status-2 entry is always allowed; from status 0 or 1, only a move into a
		// status-2 entry is allowed.
		switch (slotStatus[from]) {
		case 0:
			if (slotStatus[to] == 2) {
				return true;
			}
			break;
		case 1:
			if (slotStatus[to] == 2) {
				return true;
			}
			break;
		case 2:
			return true;
		default:
			break;
		}

		return false;
	}

	public static int identity(int value) {
		return value;
	}

	private static void closeCurrentPlayer() {
		// Close errors are ignored, and the reference is dropped either way.
		if (currentPlayer != null) {
			try {
				currentPlayer.close();
			} catch (Exception e) {
			}

			currentPlayer = null;
		}
	}

	private static void resetUnused() {
	}

	private static SoundPlayer openMusic() {
		// Frees the shared music first and returns a player for track 0, or null if one cannot be
		// created.
		GameCanvas.releaseMusic();
		try {
			return new SoundPlayer(musicFiles[0]);
		} catch (Exception e) {
			return null;
		}
	}

	// Areas 7 and 14 are only entered when their record store holds exactly one record.
	public static void enterArea(int slotType, int x, int y, byte count, boolean param5) {
		// volumeSetting becomes 100 on entering area 0 and drops to 50 on the next entry to area
		// 1. After a new game it is 0, so area 1 opens directly. Once it is 50, every area 1 entry
		// goes through the record store check.
		if (slotType == 1 && volumeSetting == 100) {
			volumeSetting = 50;
		}

		if (slotType == 0 && volumeSetting == 0) {
			volumeSetting = 100;
		}

		int filenum = 0;

		// filenum picks the record store for the checked areas: M0 for area 1, M1 for area 7 and
		// M2 for area 14.
		switch (slotType) {
		case 1:
			filenum = 0;
			break;
		case 7:
			filenum = 1;
			break;
		case 14:
			filenum = 2;
			break;
		default:
			break;
		}

		switch (slotType) {
		case 1:
			if (volumeSetting == 50) {
				break;
			}

			openScreen(slotType, x, y, count, param5);
			return;
		case 7:
		case 14:
			break;
		default:
			openScreen(slotType, x, y, count, param5);
			return;
		}

		try {
			RecordStore fs;
			boolean bo;
			// The store is created if it is missing. With any record count other than one, the
			// held key is cleared and the world switches to frame state 102, saving the old frame
			// state in prevScreen and setting menu index filenum + 4; the area is not entered.
			if ((fs = RecordStore.openRecordStore(new StringBuffer("M").append(filenum).toString(),
					true)).getNumRecords() == 1) {
				bo = true;
			} else {
				GameCanvas.heldKey = 268435455;
				Engine.prevScreen = Engine.frameTick;
				Engine.frameTick = 102;
				Engine.menuIndex = filenum + 4;
				bo = false;
			}
			fs.closeRecordStore();
			if (!bo) {
				return;
			}
		} catch (Exception e) {
			// A record store error cancels the entry.
			return;
		}

		openScreen(slotType, x, y, count, param5);
	}
}
