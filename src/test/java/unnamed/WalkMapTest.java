package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;

/** Job 9: held arrows walk the player; the camera and the partner follow; the map's edge blocks. */
public class WalkMapTest {

	@Test
	public void heldArrowsWalkAndTheCameraAndPartnerFollow() {
		toNewGame();
		int x = Engine.player.posX, y = Engine.player.posY;
		hold(RIGHT, 30);
		frames(20);
		assertTrue("walks right", Engine.player.posX > x + 100);
		assertEquals("walking right does not move it up or down", y, Engine.player.posY);
		assertEquals("the camera keeps the player centred", Engine.player.posX - 120, Engine.cameraX);
		assertTrue("the partner follows", Math.abs(Engine.companion.posX - Engine.player.posX) < 60);
		// up to the top edge of the map, where the walk stops (and not longer: the field's enemies
		// come to a player who stands still)
		int top = y + 1;
		for (int i = 0; i < 20 && Engine.player.posY < top; i++) {
			top = Engine.player.posY;
			hold(UP, 5);
		}
		assertTrue(top < y);
		hold(UP, 10);
		assertEquals("the map's edge blocks", top, Engine.player.posY);
		x = Engine.player.posX;
		hold(LEFT, 10);
		assertTrue("walks left", Engine.player.posX < x);
		assertEquals(2, Engine.player.facing);
	}
}
