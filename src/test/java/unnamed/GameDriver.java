package unnamed;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import game.Engine;
import game.GameScreen;
import game.STA;

/**
 * Test helper: runs the game as the host does, on the headless device of TestDevice, with the
 * record stores in memory. start() starts the MIDlet through STA.startApp; frames are painted by
 * calling GameCanvas.paint on an off-screen 240x320 image, keys go in through
 * GameCanvas.keyPressed/keyReleased, as the emulator would send them.
 */
public final class GameDriver {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4;

	public static GameCanvas canvas;
	public static final Image screen;
	private static boolean destroyed;

	static {
		TestDevice.init();
		screen = Image.createImage(240, 320);
		final RecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return stores;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return null;
			}

			public InputStream getResourceAsStream(String name) {
				return GameDriver.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext context) {
				destroyed = true;
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			public int checkPermission(String permission) {
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
	}

	/**
	 * Starts the MIDlet and plays frames until the sound prompt (state 4) shows. The game keeps its
	 * state in static fields, so it starts once a JVM (the build forks one a test class).
	 */
	public static void start() {
		if (canvas != null) {
			return;
		}
		launch();
		assertReached("sound prompt", () -> GameScreen.state == 4, 2000);
	}

	/**
	 * Starts the MIDlet as the host does: STA.startApp makes the GameCanvas, sets it current and
	 * starts its thread. The thread runs here too, but its repaint requests paint nothing: the
	 * headless device's display component paints only the emulator's current MIDlet, which the
	 * emulator's MIDletAccess.startApp would set and this direct call does not. So frame() paints
	 * the frames one at a time, and the thread's loop still ends the MIDlet on an exit request.
	 */
	public static void launch() {
		destroyed = false;
		STA midlet = new STA();
		midlet.startApp();
		Display display = Display.getDisplay(midlet);
		// setCurrent takes effect on the display's event thread
		for (int i = 0; i < 1000 && display.getCurrent() == null; i++) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
		}
		canvas = (GameCanvas) display.getCurrent();
		if (canvas == null) {
			throw new AssertionError("STA.startApp set no canvas current");
		}
	}

	/** From a fresh start to the main menu with the sound off. */
	public static void toMainMenu() {
		start();
		press(RIGHT_SOFT);
		assertReached("title", () -> GameScreen.state == 0, 200);
		// the banner takes a key only once the title's intro has played
		for (int i = 0; i < 60 && GameScreen.state != 2; i++) {
			press(FIRE);
			frames(8);
		}
		assertReached("main menu", () -> GameScreen.state == 2, 200);
		frames(10);
	}

	/** From a fresh start through a new game to play on the map (Engine state 1). */
	public static void toNewGame() {
		toMainMenu();
		press(FIRE);
		assertReached("three-way choice", () -> GameScreen.state == 11 || GameScreen.dialogSelection >= 0, 100);
		frames(10);
		throughIntro();
	}

	/** Fire on the three-way choice, then through the intro pages and the first load to play. */
	public static void throughIntro() {
		press(FIRE);
		assertReached("intro", () -> Engine.frameTick == 30, 400);
		for (int i = 0; i < 200 && !(GameScreen.state == 6 && Engine.frameTick == 1); i++) {
			press(FIRE);
			frames(3);
		}
		assertReached("play", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		frames(5);
	}

	public static void frame() {
		canvas.paint(screen.getGraphics());
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
		}
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** A tap: pressed for one frame, then released. */
	public static void press(int key) {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
		frame();
	}

	/** Taps the key until the condition holds (a tap that lands while a script runs is dropped). */
	public static void pressUntil(int key, String what, BooleanSupplier condition) {
		for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
			press(key);
			frames(4);
		}
		assertReached(what, condition, 20);
	}

	public static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frame();
	}

	/** Plays frames until the condition holds; fails the test when it doesn't within max frames. */
	public static void assertReached(String what, BooleanSupplier condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			frame();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("not reached: " + what + " (GameScreen.state " + GameScreen.state
					+ ", Engine state " + Engine.frameTick + ")");
		}
	}

	public static boolean destroyed() {
		return destroyed;
	}

	/** The colour of one pixel of the last frame. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * From a fresh start to the main menu, answering the sound prompt with the given key (-6 on,
	 * -7 off). Unlike toMainMenu, no key reaches the menu itself: one key at the banner, then the
	 * title hands over by itself.
	 */
	public static void toIdleMainMenu(int soundKey) {
		start();
		press(soundKey);
		assertReached("title", () -> GameScreen.state == 0, 200);
		for (int i = 0; i < 60 && GameScreen.state != 2; i++) {
			press(FIRE);
			for (int j = 0; j < 60 && GameScreen.state != 2; j++) {
				frame();
			}
		}
		assertReached("main menu", () -> GameScreen.state == 2, 200);
		frames(10);
	}

	/**
	 * From play in the opening field (a new game): fights the nearest enemy with held fire and
	 * closes dialogs until the opening battle is won (scripts 75 and 76) and play goes on in the
	 * village with no notice open; bounded.
	 */
	public static void winOpeningBattle() {
		for (int i = 0; i < 2000 && Engine.openingBattle; i++) {
			if (Engine.frameTick != 1) {
				// dialogs close with fire; a popup opened beside someone closes with -7
				press(Engine.frameTick == 45 ? RIGHT_SOFT : FIRE);
				frames(5);
				continue;
			}
			BattleUnit e = FightTest.nearestEnemy();
			if (e == null) {
				frames(10);
				continue;
			}
			FightTest.fightStep(e);
		}
		assertReached("opening battle won, play in the village",
				() -> !Engine.openingBattle && GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave, 1000);
		closeLevelUpNotice();
	}

	/**
	 * Gives the player the experience that fights in earlier fields would have given, so that the
	 * game's level rule raises it to the given level (with full health, as every level-up does),
	 * and closes the level-up notice. A level-1 player can lose the fights of the second field.
	 */
	public static void levelUpTo(int level) {
		for (int l = Engine.player.level; l < level; l++) {
			Engine.player.experience += l * l * 20;
		}
		assertReached("level " + level, () -> Engine.player.level == level, 100);
		closeLevelUpNotice();
	}

	/**
	 * Lets a level-up from the last kill play out, then closes its notice, which holds all map
	 * input until fire.
	 */
	public static void closeLevelUpNotice() {
		frames(5);
		assertReached("player standing", () -> Engine.player.actionState == 0, 200);
		pressUntil(FIRE, "notice closed", () -> !Engine.messageShown);
		frames(5);
	}
}
