package unnamed;

import game.Engine;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * A drop lying on the map: gold and/or an item left by a defeated enemy, picked up by the player
 * walking over it. Type 1 drops come from special enemies, type 2 from ordinary ones. x, y is the
 * bottom centre.
 */
public final class Drop {

	// shared bobbing step, 0, 1, 2, 2, 1, 0, 0, ..., advanced once per frame by the Engine
	public static int pulseStep;
	public static boolean pulseReverse;

	private static int nextId;

	public int id;
	public byte type;
	public int x, y;
	public int width = 16, height = 16;
	// 0 lying on the ground; above 0 being picked up
	public int state;
	// gold; 0 or less when none or taken
	public int money;
	// -1 when none or taken
	public byte itemId;

	public Drop(int x, int y, byte type, int money, byte itemId) {
		this.id = nextId++;
		this.x = x;
		this.y = y;
		this.type = type;
		this.money = money;
		this.itemId = itemId;
		state = 0;
	}

	/**
	 * Starts the pick-up; the drop takes itself off the map a few frames later.
	 */
	public void startPickup(byte state) {
		this.state = state;
	}

	public void update() {
		if (state > 0 && ++state > 8)
			Engine.removeEventById(id);
	}

	// the drop on the ground, under the units
	public void draw() {
		if (state == 0)
			drawIcon(y - pulseStep);
	}

	// the drop being picked up rises over the units
	public void drawPickup() {
		if (state > 0)
			drawIcon(y - (state << 2));
	}

	private void drawIcon(int bottom) {
		// ic 0 is the gold icon
		GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(itemId >= 0 ? Engine.iconFor(itemId) : 0),
				Screen.toScreenX(x), Screen.toScreenY(bottom), Graphics.BOTTOM | Graphics.HCENTER);
	}
}
