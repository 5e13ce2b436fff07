package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 12: in the first field (area 1, where a new game starts) held fire attacks the enemies placed
 * there; in the next field the enemies hurt the player, kills give exp and drops, and a cleared
 * cell's exit leads into the next cell.
 */
public class FightTest {

	/**
	 * Walks by held arrows, across first, then up or down. In a field the way keeps off the cell's
	 * edges, whose exits lead into the next cell: the target is brought inside, and a player on an
	 * edge row steps off it before walking across.
	 */
	static void walkTo(int x, int y) {
		boolean field = Screen.isActive();
		if (field) {
			// a walk ends within 5 px of the target: that stays out of the exit rows and columns
			x = Math.max(32, Math.min(688, x));
			y = Math.max(54, Math.min(330, y));
		}
		for (int i = 0; i < 200; i++) {
			int dx = x - Engine.player.posX, dy = y - Engine.player.posY;
			if (Math.abs(dx) < 6 && Math.abs(dy) < 6) {
				return;
			}
			boolean onEdge = field && (Engine.player.posY < 48 || Engine.player.posY > 330);
			hold(Math.abs(dx) >= 6 && !onEdge ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
		}
	}

	/**
	 * One step of a fight with e, as a careful player fights it. The player's blows reach 54 px
	 * ahead and an enemy's 36, both only on rows less than 10 px apart, and an enemy swings only
	 * after a while in reach. Level with e and facing it, up to 80 px away (it walks into the
	 * blows): a combo of held fire; but an enemy that has not moved since the last step may be held
	 * by an exit it can't step into (it only walks straight at the player), so out of reach the
	 * player steps up to it. Facing away within 56 px, or not level within 36: a step back, to turn
	 * or come level out of its reach. Otherwise a turn or a step toward it, or a step up or down to
	 * its row.
	 */
	static void fightStep(BattleUnit e) {
		BattleUnit p = Engine.player;
		int dx = e.posX - p.posX, dy = e.posY - p.posY;
		boolean held = e.posX == lastX && e.posY == lastY;
		lastX = e.posX;
		lastY = e.posY;
		int toward = dx > 0 ? RIGHT : LEFT, away = dx > 0 ? LEFT : RIGHT;
		boolean facing = p.facing == (dx > 0 ? 3 : 2), level = Math.abs(dy) < 10;
		// steps keep off the exits: a step back to columns 1..28 (x 32..688, as walkTo's), steps up
		// or down to y 58..335, where the player's box (10 px high) is within nav rows 2..13
		boolean room = dx > 0 ? p.posX > 44 : p.posX < 676;
		boolean stepUpDown = dy > 0 ? p.posY + 6 <= 335 : p.posY - 6 >= 58;
		boolean canLevel = Math.abs(Math.max(58, Math.min(335, e.posY)) - e.posY) < 10;
		if (e.posY < 58 || e.posY > 335 ? !level : p.posY < 58 || p.posY > 335) {
			// an enemy on an edge row that an exit's column blocks stays there: the player steps
			// onto that row 44 px beside it, on the side toward the middle unless an exit is where
			// the player's box (10 px high) would stand; on an edge row with no such enemy, the
			// player first steps off it
			int side = e.posX > 360 ? -44 : 44;
			int x = e.posX + (noExit(e.posX + side, e.posY) && noExit(e.posX + side, e.posY - 10) ? side : -side);
			if (e.posY >= 58 && e.posY <= 335 || Math.abs(x - p.posX) < 6) {
				hold(e.posY > p.posY ? DOWN : UP, 1);
			} else {
				hold(x > p.posX ? RIGHT : LEFT, 1);
			}
		} else if (level && (facing ? Math.abs(dx) < (held ? 54 : 80) : Math.abs(dx) < 36 || !room && Math.abs(dx) < 54)) {
			if (!facing) {
				hold(toward, 1);
			}
			hold(FIRE, 24);
		} else if (room && (!facing && Math.abs(dx) < 56 || !level && canLevel && Math.abs(dx) < 36)) {
			hold(away, 2);
		} else if (!facing || level) {
			hold(toward, 1);
		} else if (Math.abs(dy) >= 4 && stepUpDown) {
			hold(dy > 0 ? DOWN : UP, 1);
		} else if (Math.abs(dx) > 8) {
			// it is on an edge row: above or below it, it comes out to the player
			hold(toward, 1);
		} else {
			frames(2);
		}
	}

	/** The enemy's place at the last fightStep. */
	private static int lastX, lastY;

	/** The nav cell at (x, y) is not an exit into the next cell. */
	static boolean noExit(int x, int y) {
		int type = Engine.player.game.tileMap.getCellType(y / 24, x / 24);
		return type < 10 || type > 13;
	}

	static BattleUnit nearestEnemy() {
		BattleUnit best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < Engine.unitCount; i++) {
			BattleUnit u = Engine.sprites[i];
			if (u instanceof Enemy && u.health > 0) {
				int d = Math.abs(u.posX - Engine.player.posX) + Math.abs(u.posY - Engine.player.posY);
				if (d < bestDistance) {
					bestDistance = d;
					best = u;
				}
			}
		}
		return best;
	}

	/** Kills the enemies of the opening battle (area 1) until its script leads to the village. */
	static void playOpening() {
		for (int i = 0; i < 2000 && GameScreen.getFlag(1) == 1 && nearestEnemy() != null; i++) {
			fightStep(nearestEnemy());
			// a kill in the opening battle may run a script (75, 76): play on once it ends
			for (int j = 0; j < 60 && Engine.frameTick != 1; j++) {
				press(FIRE);
				frames(3);
			}
		}
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1 && GameScreen.getFlag(1) == 0, 2000);
		frames(20);
	}

	/** Enters field area a as the world map does (Engine.handleTouch). */
	static void enterField(int a) {
		GameScreen.enterArea(a, 500, 275, (byte) 3, true);
		assertReached("area " + a, () -> GameScreen.state == 6 && Engine.frameTick == 1 && GameScreen.getFlag(1) == a, 2000);
		frames(5);
	}

	/** The next cell of the field's chain lies below the one the player is in. */
	static boolean nextCellBelow() {
		return GameScreen.findIndexOf(GameScreen.slotOrder[GameScreen.cursorIndex] + 4) == GameScreen.cursorIndex + 1;
	}

	/** Leaves a cleared cell by its exit toward the next cell of the field's chain. */
	static void toNextCell() {
		int cell = GameScreen.cursorIndex, step = GameScreen.slotOrder[cell + 1] - GameScreen.slotOrder[cell];
		int type = step == -4 ? 10 : step == 4 ? 11 : step == -1 ? 12 : 13;
		TileMap map = Engine.player.game.tileMap;
		int x = 0, y = 0, n = 0;
		for (int row = 0; row < map.passGrid.length / 2; row++) {
			for (int col = 0; col < map.cellRows; col++) {
				if (map.getCellType(row, col) == type) {
					x += col * 24 + 12;
					y += row * 24 + 12;
					n++;
				}
			}
		}
		walkTo(x / n, y / n);
		for (int i = 0; i < 30 && GameScreen.cursorIndex == cell; i++) {
			hold(step == -4 ? UP : step == 4 ? DOWN : step == -1 ? LEFT : RIGHT, 1);
		}
		assertEquals("into the next cell", cell + 1, GameScreen.cursorIndex);
		frames(10);
	}

	@Test
	public void heldFireKillsEnemiesForExperienceAndLevels() {
		toNewGame();
		assertTrue("a field", Screen.isActive() && GameScreen.getFlag(2) == 1);
		assertTrue("enemies spawned", nearestEnemy() != null);
		// a turn asked for in the middle of a blow waits for the blow's next step
		byte facing = Engine.player.facing;
		hold(FIRE, 1);
		assertEquals("a blow", 2, Engine.player.actionState);
		hold(facing == 3 ? LEFT : RIGHT, 1);
		assertEquals("no turn mid-blow", facing, Engine.player.facing);
		BattleUnit first = nearestEnemy();
		int firstHealth = first.health;
		for (int i = 0; i < 300 && first.health == firstHealth; i++) {
			fightStep(first);
		}
		assertTrue("the first enemy took damage", first.health < firstHealth);
		playOpening();

		// the next field, whose second cell lies below the first, at a level that wins its fights
		levelUpTo(4);
		enterField(2);
		for (int k = 0; k < 30 && !nextCellBelow(); k++) {
			enterField(2);
		}
		assertTrue("the next cell below", nextCellBelow());

		// beside an enemy, not fighting back, the player is hurt by its blows
		int health = Engine.player.health;
		BattleUnit e = nearestEnemy();
		walkTo(e.posX + (e.posX > Engine.player.posX ? -20 : 20), e.posY);
		assertReached("the player took damage", () -> Engine.player.health < health, 600);

		// kills give exp; they leave gold and items, picked up with fire
		int level = Engine.player.level, experience = Engine.player.experience;
		GatherTest.clearCell();
		assertTrue("experience", Engine.player.level > level || Engine.player.experience > experience);
		assertTrue("drops", Engine.dropCount > 0);
		int gold = Engine.player.maxHealth, items = GatherTest.itemTotal(), drops = Engine.dropCount;
		int[][] at = new int[drops][];
		for (int k = 0; k < drops; k++) {
			at[k] = new int[] { Engine.drops[k].x, Engine.drops[k].y };
		}
		for (int k = 0; k < drops; k++) {
			walkTo(at[k][0], at[k][1]);
			press(FIRE);
			frames(10);
		}
		assertTrue("picked up", Engine.dropCount < drops);
		assertTrue("gold or items picked up", Engine.player.maxHealth > gold || GatherTest.itemTotal() > items);
		assertTrue("still playing", GameScreen.state == 6 && Engine.frameTick == 1);

		// the cleared cell's bottom exit (columns 19-21) leads into the next cell, where the first
		// steps stay
		walkTo(492, 330);
		// the camera stops at the map's foot, whatever shake a blow left behind
		assertEquals("camera", Engine.player.game.tileMap.mapHeight - 320, Engine.cameraY);
		int cell = GameScreen.cursorIndex;
		for (int i = 0; i < 20 && GameScreen.cursorIndex == cell; i++) {
			hold(DOWN, 1);
		}
		assertEquals("into the next cell", cell + 1, GameScreen.cursorIndex);
		frames(10);
		hold(LEFT, 5);
		assertEquals("still in the next cell", cell + 1, GameScreen.cursorIndex);

		// the last cell's boss leaves a drop; taken, with no key pressed the "Về thành" bar fills
		// and the village loads
		GatherTest.clearCell();
		while (GameScreen.cursorIndex < GameScreen.cellCount - 1) {
			toNextCell();
			GatherTest.clearCell();
		}
		Drop drop = Engine.drops[0];
		for (int k = 1; k < Engine.dropCount && drop.type != 1; k++) {
			drop = Engine.drops[k];
		}
		assertEquals("the boss's drop", 1, drop.type);
		walkTo(drop.x, drop.y);
		Drop taken = drop;
		pressUntil(FIRE, "the boss's drop taken", () -> taken.itemId < 0);
		assertReached("back in the village", () -> GameScreen.getFlag(1) == 0 && GameScreen.state == 6 && Engine.frameTick == 1, 400);
	}
}
