/*
 * Checks start-up state and several helpers with JUnit: the menu reached on start, splitting and
 * integer parsing in MidletUtil, HeightMap level bounds and selection, and Terrain height
 * decoding, interpolation and view tiles read from test resources. The start test reads fields
 * inherited from GameTest, and the other tests build their own objects.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void startReachesTheMainMenuWithNoError() {
        assertSame(Game.menu, startScreen);
        assertEquals(Menu.MAIN, startPage);
        assertEquals(12, Game.missionCount);
        assertEquals(25, game.tutorial.pageCount);
    }

    @Test
    public void splitCountsEveryPieceAndKeepsTheTrimmedLastLine() {
        // The trailing comma yields a third, empty piece rather than being dropped.
        assertArrayEquals(new String[] { "a", "b", "" }, MidletUtil.split("a,b,", ','));
        // Only the text after the newline is split, and each piece is trimmed, so " y " becomes
        // "y".
        assertArrayEquals(new String[] { "y", "z" }, MidletUtil.split("x\n y ;z", ';'));
        assertEquals("b", MidletUtil.lastLine("a\nb "));
        assertEquals("ab", MidletUtil.lastLine(" ab"));
        assertNull(MidletUtil.lastLine(null));
    }

    @Test
    public void parseIntSafeMapsOnlyNullToMinusOne() {
        assertEquals(-1, MidletUtil.parseIntSafe(null));
        assertEquals(12, MidletUtil.parseIntSafe("12"));
        // fail() runs only if no exception is thrown, so text that is not a number must raise
        // NumberFormatException instead of giving -1.
        try {
            MidletUtil.parseIntSafe("x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void heightMapStaysWithinItsLevelsAndWraps() {
        // With an identity palette, colorAt returns the level itself, so the last assertion
        // compares it directly with the stored level.
        int[] palette = new int[16];
        for (int i = 0; i < 16; i++) {
            palette[i] = i;
        }
        HeightMap map = new HeightMap(4, 8, 16, palette);
        for (int c = 0; c < map.cells.length; c++) {
            for (int i = 0; i < map.cells[c].length; i++) {
                assertTrue(map.cells[c][i] >= 0 && map.cells[c][i] < 16);
            }
        }
        map.select(5, 6);
        byte[] wrapped = map.selected;
        // (1,2) is 4 below (5,6) on each axis, so getting the same array back shows the
        // coordinates wrapping.
        map.select(1, 2);
        assertSame(map.selected, wrapped);
        assertEquals(map.selected[9], map.colorAt(9));
    }

    @Test
    public void terrainDecodesHeightsAndBlendsBetweenCells() throws Exception {
        // test.hei: 32 x 32 cells, each (x + y) % 8 in steps of 4, lowered by the water level 8;
        // the last row is inline runs of 4, 5, 6, 7, 4 and 6 cells at 4, 8, 12, 16, 20 and 4.
        Terrain t = new Terrain("/test.hei", 8, 16, false);
        assertEquals(32, t.mapWidth);
        assertEquals(0, t.heights[0]);
        // Cell (2,3) is (2+3)%8 = 5, times 4 is 20, less 8 is 12. Cell 0 would give -8 but is
        // expected as 0.
        assertEquals(12, t.heights[2 + 3 * 32]);
        // Row 31 starts at index 992, so the first run fills 992–995 and the fourth ends at 1013.
        // Run heights are expected as written.
        assertEquals(4, t.heights[995]);
        assertEquals(8, t.heights[996]);
        assertEquals(16, t.heights[1013]);
        assertEquals(20, t.heights[1014]);
        assertEquals(4, t.heights[1023]);
        assertEquals(12, t.heightAt(2 * 16, 3 * 16));
        // Halfway from cell (2,3) at 12 to cell (3,3) at 16 gives 14, and a quarter of the way
        // gives 13.
        assertEquals(14, t.heightAt(2 * 16 + 8, 3 * 16));
        assertEquals(13, t.heightAt(2 * 16 + 4, 3 * 16));
        // A quarter along row 4, between 16 and 20, gives 17. A quarter of the way down from 13 to
        // 17 gives 14.
        assertEquals(14, t.heightAt(2 * 16 + 4, 3 * 16 + 4));
        assertEquals(128, t.heightAt(8, 100));
        assertEquals(128, t.heightAt(31 * 16, 100));
        assertEquals(128, t.heightAt(-5, 100));
    }

    @Test
    public void viewTileIsTheOneHeightsAreReadFrom() throws Exception {
        Terrain t = new Terrain("/test.hei", 8, 16, false);
        Texture[] tiles = new Texture[25];
        for (int i = 0; i < 25; i++) {
            // Each tile stores its own index in pixel 0, so pixelAt(0) shows which tile viewTileAt
            // returned.
            tiles[i] = new Texture(new byte[256], 4);
            tiles[i].pixels[0] = (byte) i;
        }
        t.setViewTiles(tiles, 5);
        t.setViewOrigin(6, 5);
        for (int x = 5; x <= 7; x++) {
            for (int y = 4; y <= 6; y++) {
                assertEquals(t.heightAt(x * 16, y * 16), t.viewTileAt(x, y).pixelAt(0));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void terrainRefusesASideThatIsNotAPowerOfTwo() throws Exception {
        new Terrain("/bad.hei", 8, 16, false);
    }
}
