package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/** Job 10: fire beside a village NPC → popup (Engine 45) → talk → dialogue reader (29) → map. */
public class TalkNpcTest {

	@Test
	public void talkToTheInnkeeper() throws Exception {
		toNewGame();
		// back to the village as the world map's -7 does
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		assertTrue(!Screen.isActive());
		// the innkeeper (NPC type 1) stands at (314, 195): walk up to its row, then left to it
		while (Engine.player.posY > 233) {
			hold(UP, 1);
		}
		for (int i = 0; i < 80 && ((PlayerUnit) Engine.player).findTalkTarget() < 0; i++) {
			hold(LEFT, 1);
		}
		press(FIRE);
		assertReached("popup", () -> Engine.frameTick == 45, 20);
		assertEquals(1, Engine.targetMonster);
		frames(10);
		// the cursor starts on "talk"
		press(FIRE);
		assertReached("dialogue reader", () -> Engine.frameTick == 29, 20);
		for (int i = 0; i < 20 && Engine.frameTick == 29; i++) {
			frames(15);
			press(FIRE);
		}
		assertReached("back on the map", () -> Engine.frameTick == 1, 50);
		// the reader lets its text go once it closes
		Field book = Engine.class.getDeclaredField("book");
		book.setAccessible(true);
		assertNull(book.get(Engine.player.game));
	}
}
