package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import game.Engine;

public class ScreenTest {

	@Before
	public void setUp() {
		TestDevice.init();
	}

	@Test
	public void mapToScreenSubtractsTheCameraCorner() {
		Engine.tick = 100;
		Engine.cameraY = 40;
		assertEquals(20, Screen.toScreenX(120));
		assertEquals(-40, Screen.toScreenY(0));
	}

	@Test
	public void activeInAStageNotInTheVillage() {
		ScriptVm.counters = new int[13];
		assertFalse(Screen.isActive());
		ScriptVm.counters[1] = 3;
		assertTrue(Screen.isActive());
	}

	@Test
	public void tablesCoverEveryStage() {
		for (int s = 0; s < 15; s++) {
			int map = Screen.startSlots[s];
			assertTrue(Screen.layoutFiles[map] >= 0 && Screen.navFiles[map] >= 0);
			assertEquals(Screen.stageMap[s].length, Screen.levelTable[s].length);
			assertTrue(Screen.stageMap[s].length > 0 || s == 0);
			assertTrue(Screen.bossTable[s] < Resources.flyingFlags.length);
		}
		assertEquals(30, Screen.doorPositions.length);
		assertEquals(15, Screen.placeNames.length);
	}
}
