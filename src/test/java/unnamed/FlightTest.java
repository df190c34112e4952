/*
 * Flight tests on mission 0: start begins a single mission through fly, then each test moves the
 * car with placeCar, sets fields directly and runs frames with GameCanvas key bits (2 up, 0x40
 * down, 4 left, 0x100 fire). They check the view, movement, collisions, units, pickups,
 * checkpoints and failure banners.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class FlightTest extends GameTest {
    Car car;

    @Before
    public void start() throws Exception {
        fly(0, false);
        car = game.car;
    }

    @Test
    public void viewShowsSkyAboveAndWaterBelowAndTurnsWithTheCar() throws Exception {
        Graphics3D view = game.renderer.g3d;
        // Index of the middle pixel of the bottom row in a row-major buffer width pixels wide.
        int bottom = view.width * (view.height - 1) + (view.width >> 1);
        // The top-left pixel left at the greatest depth means nothing was drawn there, only sky;
        // the bottom pixel must be bluer than it is green, as water.
        assertEquals(Integer.MAX_VALUE, view.depth[0]);
        assertTrue((view.rgb[bottom] & 0xff) > (view.rgb[bottom] >> 8 & 0xff));
        // A copy, so the frames that follow cannot alter the saved picture.
        int[] before = (int[]) view.rgb.clone();
        int heading = car.headingDegrees;
        frames(10, 4);
        assertTrue(car.headingDegrees != heading);
        assertFalse(java.util.Arrays.equals(before, view.rgb));
    }

    @Test
    public void newCarStartsAtTheMinCornerFacingTheMaxCorner() {
        Timer stage = Game.stage;
        assertEquals(stage.minX, car.tileX);
        assertEquals(stage.minY, car.tileY);
        assertEquals(MathUtil.angle(stage.maxX - stage.minX, stage.maxY - stage.minY), car.headingDegrees);
    }

    @Test
    public void upMovesAlongTheHeadingAtFlightHeightDownBacksAndLeftTurns() throws Exception {
        int x = car.tileX;
        int y = car.tileY;
        int heading = car.headingDegrees;
        frames(15, 2);
        assertTrue(car.speedFixed > 0);
        // Projects the move on the heading with y pointing the other way: positive means forward.
        // Heading 90 gives -dy, so the car must have gone to smaller y.
        assertTrue((car.tileX - x) * MathUtil.cos(heading) - (car.tileY - y) * MathUtil.sin(heading) > 0);
        assertEquals(Game.stage.startHeight, car.altitude);
        assertTrue(car.altitude >= Game.terrain.heightAt(car.tileX, car.tileY) + 5);
        frames(40, 0x40);
        assertTrue(car.speedFixed < 0);
        heading = car.headingDegrees;
        frames(5, 4);
        // Adding 360 before the modulo keeps the turn's sign across 0; a result under 180 means
        // the heading grew.
        assertTrue((car.headingDegrees - heading + 360) % 360 < 180);
    }

    @Test
    public void mapEdgeStopsTheCar() throws Exception {
        // The river's north end, heading north.
        placeCar(682, 19);
        // Headings here are 16.16 fixed point, so 90 << 16 is 90 degrees.
        car.headingFixed = car.visualHeading = 90 << 16;
        frames(30, 2);
        assertTrue(car.tileY >= 16);
        assertEquals("END OF MAP", game.bannerText);
    }

    @Test
    public void carStopsBeforeRisingGroundAheadFlyingNorthAsFlyingEast() throws Exception {
        // Ground rises north of row 12 and east of column 19; the car stands 2 units short of it.
        Terrain t = new Terrain("/test.hei", 8, 16, false);
        // Height cell i lies at row i >> 5 and column i & 31; cells before row 12 or past column
        // 19 get 100, the rest 0.
        for (int i = 0; i < t.mapArea; i++) {
            t.heights[i] = (byte) (i >> 5 < 12 || (i & 31) > 19 ? 100 : 0);
        }
        car.track = t;
        car.altitude = 60;
        car.deltaMillis = 1;
        // Each start is x, y and heading in degrees: north from the first, east from the second.
        int[][] starts = { { 100, 190, 90 }, { 306, 300, 0 } };
        for (int i = 0; i < 2; i++) {
            placeCar(starts[i][0], starts[i][1]);
            car.speedFixed = car.maxSpeed >> 1;
            car.visualHeading = starts[i][2] << 16;
            car.planRoute();
            assertTrue(car.brakeOffset > 0 || car.steeringTarget != car.visualHeading);
        }
    }

    @Test
    public void treeHalvesTheSpeedAndTurnsTheCarAway() throws Exception {
        // The tree stands 3 east and 3 south of the car, 45 degrees right of its nose.
        byte[] tree = { 1, (byte) ((car.tileX & 15) + 3), (byte) ((car.tileY & 15) + 3), 0, 0 };
        Texture tile = Game.terrain.buildTile(0, 0);
        tile.frame = new Frame(new DataInputStream(new ByteArrayInputStream(tree)), 256);
        car.speedFixed = car.maxSpeed;
        car.headingDegrees = car.visualHeading = 0;
        car.hitObstacle(tile);
        assertEquals(car.maxSpeed >> 1, car.speedFixed);
        assertEquals(1000, car.boostTimer);
        // 4 * (64 - 18) << 15 is 92 << 16, that is 92 degrees from a heading of 0; the speed must
        // also halve and boostTimer be 1000.
        assertEquals(4 * (64 - 18) << 15, car.visualHeading);
    }

    @Test
    public void framePutsTreesOnTheGround() {
        Texture tile = Game.terrain.buildTile(10, 10);
        Frame template = ResourceBank.frameAt(3);
        Frame placed = new Frame(tile, template);
        assertEquals(0, ResourceBank.frameAt(0).count);
        // A placed tree point's height is the tile's pixel value under it plus the template's own
        // height.
        assertEquals(tile.pixelAt(template.xs[0], template.ys[0]) + template.heights[0], placed.heights[0]);
    }

    @Test
    public void rocketDestroysABoatThatIsGoneAfterItsSmoke() throws Exception {
        SpawningActor boat = Game.stage.turrets[0];
        // Twenty units west of the boat and at heading 0 the car faces it; the boat's own shots
        // are cleared first.
        placeCar(boat.posX - 20, boat.posY);
        car.headingFixed = car.visualHeading = 0;
        boat.clearItems();
        Game.gameTime += 2000;
        frames(1, 0x100);
        // One fire press spends one rocket; holding fire a second frame spends no more.
        assertEquals(19, Car.shotsLeft);
        frames(1, 0x100);
        assertEquals(19, Car.shotsLeft);
        // Up to 200 frames let the hit and its smoke play out, after which the boat is -3 and its
        // slot is cleared.
        for (int i = 0; i < 200 && Game.stage.turrets[0] != null; i++) {
            frames(1, 0);
        }
        assertEquals(-3, boat.state);
        assertNull(Game.stage.turrets[0]);
    }

    @Test
    public void unitsStandOnGroundAndWaterAndTheirShotsDamageTheCar() throws Exception {
        Timer stage = Game.stage;
        SpawningActor tank = stage.vehicles[1];
        // Land units stand 5 above the terrain, boats 2 above the water offset.
        assertEquals(Game.terrain.heightAt(tank.posX, tank.posY) + 5, tank.altitude);
        assertEquals(Game.terrain.heightOffset + 2, stage.turrets[0].altitude);
        placeCar(tank.posX + 30, tank.posY);
        Effect shot = new Effect(car.tileX, car.tileY, 0, car.altitude, (byte) 1);
        tank.effects[4] = shot;
        frames(1, 0);
        assertTrue(Car.damageAccum[0] + Car.damageAccum[1] + Car.damageAccum[2] + Car.damageAccum[3] > 0);
        assertEquals(-2, shot.state);
    }

    @Test
    public void barrelAddsFuelAndMineDamages() throws Exception {
        Timer stage = Game.stage;
        Pickup barrel = stage.points[1];
        placeCar(barrel.posX, barrel.posY);
        // Half of the full 0x10000 tank; the barrel must add more than 0x5000 and leave the stage.
        car.fuel = 0x8000;
        frames(2, 0);
        assertTrue(car.fuel > 0x8000 + 0x5000);
        assertNull(stage.points[1]);
        Pickup mine = stage.markers[0];
        placeCar(mine.posX, mine.posY);
        frames(1, 0);
        assertEquals(-2, mine.state);
        assertTrue(Car.damageAccum[0] + Car.damageAccum[1] + Car.damageAccum[2] + Car.damageAccum[3] > 0);
    }

    @Test
    public void checkpointsInOrderThenTheFinishCompletesTheMission() throws Exception {
        Timer stage = Game.stage;
        // Checkpoints count only in order: reaching the second one first leaves the index at 0.
        placeCar(stage.checkpointX[1], stage.checkpointY[1]);
        frames(1, 0);
        assertEquals(0, Timer.checkpointIndex);
        placeCar(stage.checkpointX[0], stage.checkpointY[0]);
        frames(1, 0);
        assertEquals(1, Timer.checkpointIndex);
        assertEquals(2, stage.checkpointState[0]);
        assertEquals("CHECKPOINT 1", game.bannerText);
        finish();
        assertEquals(200, game.state);
        assertEquals(MissionScreen.S_RESULTS, MissionScreen.screenState);
    }

    @Test
    public void outOfFuelTheCarLandsAndTheMissionFails() throws Exception {
        int lives = game.progress.lives;
        car.fuel = -1;
        frames(1, 0);
        assertEquals("OUT OF FUEL", game.bannerText);
        assertTrue(car.trackHeight < Game.stage.startHeight);
        // Runs while the game stays in flight state 20, at most 20 frames; the failure then costs
        // a life and refills the fuel to 0x10000.
        for (int i = 0; i < 20 && game.state == 20; i++) {
            frames(1, 0);
        }
        assertEquals(MissionScreen.S_RETRY, MissionScreen.screenState);
        assertEquals(lives - 1, game.progress.lives);
        assertEquals(0x10000, game.car.fuel);
    }

    @Test
    public void timeUpIsTold() throws Exception {
        Timer.timeRemaining = -1;
        frames(1, 0);
        assertEquals("TIME'S UP", game.bannerText);
    }
}
