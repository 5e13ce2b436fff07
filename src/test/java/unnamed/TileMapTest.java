package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap.loadLevel on a small map archive (src/test/resources/tmtest.b): entry 0 is a 72x48
 * layout with 24-pixel cells, entry 1 a 2x3 navigation grid, entry 2 an event grid.
 */
public class TileMapTest {

    private static final int MAP = 0;
    private static final int STAGE = 0;
    private int[] saved;
    private TileMap map;

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Before
    public void load() throws Exception {
        if (ScriptVm.counters == null)
            ScriptVm.allocateBuffers();
        ScriptVm.counters[1] = STAGE;
        ScriptVm.counters[2] = MAP;
        saved = new int[] { Screen.layoutFiles[MAP], Screen.navFiles[MAP], Screen.eventFiles[STAGE] };
        Screen.layoutFiles[MAP] = 0;
        Screen.navFiles[MAP] = 1;
        Screen.eventFiles[STAGE] = 2;
        Field bank = TileMap.class.getDeclaredField("dataBank");
        bank.setAccessible(true);
        bank.set(null, new BinArchive("tmtest", 0, 0));
        map = new TileMap(null);
        map.loadLevel();
    }

    @After
    public void restore() throws Exception {
        Screen.layoutFiles[MAP] = saved[0];
        Screen.navFiles[MAP] = saved[1];
        Screen.eventFiles[STAGE] = saved[2];
        Field bank = TileMap.class.getDeclaredField("dataBank");
        bank.setAccessible(true);
        bank.set(null, null);
    }

    @Test
    public void layoutGivesMapSizeTilesAndViewerGrid() {
        assertEquals(72, map.mapWidth);
        assertEquals(48, map.mapHeight);
        assertEquals(1, map.tileKind.length);
        assertEquals(-1, map.tileKind[0]);
        // background colour, cell width, cell height, rows, columns
        assertArrayEquals(new int[] { 0x112233, 24, 24, 2, 3 }, map.getDimensions());
    }

    @Test
    public void navigationCellsGiveTheWalkingGrid() {
        // 2 rows of 3 cells, each cell a 2x2 block of 12-pixel sub-cells
        assertEquals(3, map.cellRows);
        assertEquals(4, map.passGrid.length);
        assertEquals(6, map.passGrid[0].length);
        // cell 0 (row 0, col 0), type 1: blocked
        assertEquals(1, map.passGrid[0][0]);
        assertEquals(1, map.passGrid[0][1]);
        assertEquals(1, map.passGrid[1][0]);
        assertEquals(1, map.passGrid[1][1]);
        // cell 1 (row 0, col 1), no entry: free
        assertEquals(0, map.passGrid[0][2]);
        assertEquals(0, map.passGrid[1][3]);
        // cell 2 (row 0, col 2), type 2: only the upper half blocked
        assertEquals(1, map.passGrid[0][4]);
        assertEquals(1, map.passGrid[0][5]);
        assertEquals(0, map.passGrid[1][4]);
        assertEquals(0, map.passGrid[1][5]);
        // cell 4 (row 1, col 1), type 10: door code 6
        assertEquals(6, map.passGrid[2][2]);
        assertEquals(6, map.passGrid[3][3]);
        assertEquals(10, map.getCellType(1, 1));
        assertEquals(-1, map.getCellType(0, 1));
    }

    @Test
    public void type30CellsAreSpawnPoints() {
        assertEquals(1, map.spawnCount);
        assertEquals(5, map.spawnPoints[0]);
        assertEquals(30, map.getCellType(1, 2));
        assertEquals(0, map.passGrid[2][4]);
    }
}
