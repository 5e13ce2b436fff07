package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Engine;

/**
 * The pass grid that TileMap.loadLevel builds from the shipped navigation grid (md.b) of the
 * first field, chosen as a new game chooses it. Each navigation cell is a 2x2 block of the pass
 * grid: the exit types 10..13 fill it with the codes 6..9 that lead into the next cells, the spawn
 * type 30 leaves it free and lists the cell as a spawn point, a cell with no entry is free. The
 * shipped maps have no walls (types 1..9), so their rules are not checked here.
 */
public class TileMapTest {

	@Test
	public void exitsSpawnPointsAndFreeCellsOfTheFirstField() {
		GameDriver.toNewGame();
		assertTrue("the first field", Screen.isActive() && ScriptVm.counters[1] == 1);
		TileMap map = Engine.player.game.tileMap;
		int exits = 0, spawns = 0;
		for (int index = 0; index < map.passGrid.length / 2 * map.cellRows; index++) {
			int row = index / map.cellRows, col = index % map.cellRows;
			int type = map.getCellType(row, col);
			int code;
			if (type >= 10 && type <= 13) {
				code = type - 4;
				exits++;
			} else if (type == 30 || type == -1) {
				code = 0;
			} else {
				continue;
			}
			for (int k = 0; k < 4; k++) {
				assertEquals("cell " + index + " (type " + type + ")", code, map.passGrid[row * 2 + k / 2][col * 2 + k % 2]);
			}
			if (type == 30) {
				boolean listed = false;
				for (int i = 0; i < map.spawnCount; i++) {
					listed |= map.spawnPoints[i] == index;
				}
				assertTrue("cell " + index + " a spawn point", listed);
				spawns++;
			}
		}
		assertTrue("exits", exits > 0);
		assertTrue("spawn points", spawns > 0);
		assertEquals(spawns, map.spawnCount);
	}
}
