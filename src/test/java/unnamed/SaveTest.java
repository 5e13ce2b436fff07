package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 7: system menu (ring tab 15) entry 0. A new game starts in a field (the opening battle), where
 * saving is refused with "Không thể lưu trữ khi chiến đấu…" and nothing is written.
 */
public class SaveTest {

	@Test
	public void saveIsRefusedInAField() {
		toNewGame();
		assertTrue("in a field", Screen.isActive());
		press(LEFT_SOFT);
		assertReached("menu ring", () -> Engine.frameTick == 10, 20);
		press(LEFT);
		assertReached("system menu", () -> Engine.frameTick == 15, 20);
		assertEquals(0, Engine.selectedIndex2);
		press(FIRE);
		frames(20);
		assertTrue("refusal notice", Engine.hasInvite);
		assertEquals("no save screen", 6, GameScreen.state);
		press(FIRE);
		frames(20);
		assertEquals("still on the system menu", 15, Engine.frameTick);
		assertEquals("nothing saved", 0, GameCanvas.readPacked(38321, 0));
		assertEquals("nothing saved", 0, GameCanvas.readPacked(1, 0));
	}
}
