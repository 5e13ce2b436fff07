package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.CommissionsTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 20: once saving is open (commission 3 handed in), inn NPC (type 1) → popup code 15 → "Cần #400# vàng…" (51); without the gold "Không đủ
 * vàng!" (52) and back; with it the night (47) restores health, then the save screen (state 14)
 * and back to play.
 */
public class InnTest {

	@Test
	public void aNightAtTheInn() {
		toVillage();
		SaveTest.openSaving();
		openNpc(1);
		choose(15);
		assertReached("the price", () -> Engine.frameTick == 51, 30);
		frames(10);
		press(LEFT);
		assertEquals("yes", 1, GameScreen.dialogSelection);
		pressUntil(FIRE, "not enough gold", () -> Engine.frameTick == 52);
		frames(10);
		pressUntil(FIRE, "map", () -> Engine.frameTick == 1);

		// gold and a wound given here (a new game has no gold; fields pay it)
		Engine.player.maxHealth = 450;
		Engine.player.health = 1;
		openNpc(1);
		choose(15);
		assertReached("the price", () -> Engine.frameTick == 51, 30);
		frames(10);
		press(LEFT);
		pressUntil(FIRE, "the night", () -> Engine.frameTick == 47);
		assertEquals(50, Engine.player.maxHealth);
		frames(20);
		pressUntil(FIRE, "save screen", () -> GameScreen.state == 14);
		assertEquals(Formulas.getMaxHealth(Engine.player), Engine.player.health);
		frames(10);
		pressUntil(RIGHT_SOFT, "back to play", () -> GameScreen.state == 6);
		assertReached("map", () -> Engine.frameTick == 1, 50);
		assertTrue(Engine.player.health > 1);
	}
}
