package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/** Job 12: in the first field (area 1, where a new game starts) held fire attacks the enemies placed there. */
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
		for (int i = 0; i < 30 && GameScreen.getFlag(1) == 1 && nearestEnemy() != null; i++) {
			BattleUnit e = nearestEnemy();
			walkTo(e.posX + (e.posX > Engine.player.posX ? -20 : 20), e.posY);
			hold(FIRE, 40);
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

	@Test
	public void heldFireKillsEnemiesForExperienceAndLevels() {
		toNewGame();
		assertTrue("a field", Screen.isActive() && GameScreen.getFlag(2) == 1);
		assertTrue("enemies spawned", nearestEnemy() != null);
		BattleUnit first = nearestEnemy();
		int firstHealth = first.health;
		walkTo(first.posX + (first.posX > Engine.player.posX ? -20 : 20), first.posY);
		hold(FIRE, 40);
		assertTrue("the first enemy took damage", first.health < firstHealth);
		playOpening();

		// the next field: kills give exp and a level; they leave gold and items, picked up with fire
		enterField(2);
		GatherTest.clearCell();
		assertTrue("level-up", Engine.player.level >= 2);
		assertTrue("drops", Engine.effectCount > 0);
		int gold = Engine.player.maxHealth, items = GatherTest.itemTotal(), drops = Engine.effectCount;
		int[][] at = new int[drops][];
		for (int k = 0; k < drops; k++) {
			at[k] = new int[] { Engine.effectSlots[k].x, Engine.effectSlots[k].y };
		}
		for (int k = 0; k < drops; k++) {
			walkTo(at[k][0], at[k][1]);
			press(FIRE);
			frames(10);
		}
		assertTrue("picked up", Engine.effectCount < drops);
		assertTrue("gold or items picked up", Engine.player.maxHealth > gold || GatherTest.itemTotal() > items);
		assertTrue("still playing", GameScreen.state == 6 && Engine.frameTick == 1);
	}
}
