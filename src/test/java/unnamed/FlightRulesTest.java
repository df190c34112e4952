/*
 * Tests single game objects by calling their update methods with chosen times: a path mover, a
 * firing unit and its shots, a pickup's blast, a rocket, a sprite's yaw frames and the car's
 * damage. Several first start mission 0 through fly so that the terrain and car exist.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FlightRulesTest extends GameTest {

    @Test
    public void pathMoverReachesAPointThenTurnsToTheNext() {
        short[] xs = { 100, 200, 200 };
        short[] ys = { 100, 100, 0 };
        // Three points; the mover starts heading for point 1. The test loops until it moves on,
        // then expects it within 2 units of that point, aimed at point 2 and not moving until its
        // rotation matches the new target.
        PathMover heli = new PathMover((byte) 3, xs, ys, 8192, 7, 40, (byte) 7);
        assertEquals(1, heli.pos);
        heli.update(0, 10);
        for (int i = 0; i < 2000 && heli.pos == 1; i++) {
            heli.update(0, 20);
        }
        assertEquals(xs[1], heli.posX, 2);
        assertEquals(ys[1], heli.posY, 2);
        int next = heli.pos;
        assertEquals(2, next);
        assertEquals(MathUtil.angle(xs[next] - heli.posX, ys[next] - heli.posY), heli.targetRot, 1);
        assertFalse(heli.moving);
        for (int i = 0; i < 100 && !heli.moving; i++) {
            heli.update(0, 20);
        }
        assertEquals(heli.targetRot, heli.rot);
        int distance = Math.abs(xs[next] - heli.posX) + Math.abs(ys[next] - heli.posY);
        heli.update(0, 500);
        assertTrue(Math.abs(xs[next] - heli.posX) + Math.abs(ys[next] - heli.posY) < distance);
    }

    @Test
    public void onlyALiveUnitFires() throws Exception {
        fly(0, false);
        short[] xs = { 300, 320 };
        short[] ys = { 300, 300 };
        SpawningActor tank = new SpawningActor((byte) 2, xs, ys, 60);
        // At game time 100000 the unit has shots out; once its shots are cleared and it is hit, a
        // later update must start none.
        tank.updateSpawns(100000, 10, false);
        assertNotNull(tank.activeEffects());
        tank.clearItems();
        tank.onHit();
        tank.updateSpawns(200000, 10, false);
        assertNull(tank.activeEffects());
    }

    @Test
    public void enemyShotThatMeetsTheGroundEnds() throws Exception {
        fly(0, false);
        short[] xs = { 300 };
        short[] ys = { 300 };
        SpawningActor tank = new SpawningActor((byte) 1, xs, ys, 0);
        Effect shot = new Effect(300, 300, 0, Game.terrain.heightAt(300, 300), (byte) 1);
        tank.effects[0] = shot;
        // The shot starts at ground height: an update of 100 marks it active (1), the next, of
        // 200, marks it ended (-1), and further updates free its slot.
        tank.countActive(100);
        assertEquals(1, shot.state);
        tank.countActive(200);
        assertEquals(-1, shot.state);
        for (int i = 0; i < 20; i++) {
            tank.countActive(100);
        }
        assertNull(tank.effects[0]);
    }

    @Test
    public void pickupExplodesFinishesAndIsRemovedOnceItsShotsAreGone() {
        Pickup p = new Pickup(0, 0, 0);
        p.advance(1000, 0);
        assertEquals(1, p.state);
        p.onHit();
        assertEquals(-1, p.state);
        // The blast reaches step 6 after 500 and the pickup is finished (-2) after 500 more; a
        // second hit changes nothing, and a nonzero second argument holds it at -2 until a call
        // with 0 gives -3.
        p.advance(500, 0);
        assertEquals(6, p.blastStep);
        p.advance(500, 0);
        assertEquals(-2, p.state);
        p.onHit();
        p.advance(10, 1);
        assertEquals(-2, p.state);
        p.advance(10, 0);
        assertEquals(-3, p.state);
    }

    @Test
    public void rocketFliesAlongItsHeadingAndEndsAfterItsRange() {
        Effect rocket = new Effect(100, 100, 90, 40, (byte) 3);
        // Heading 90 moves along negative y: 94 units for 1000, with x unchanged.
        rocket.update(1000);
        assertEquals(100, rocket.posX);
        assertEquals(100 - 94, rocket.posY);
        rocket.update(1001);
        assertEquals(-2, rocket.state);
    }

    @Test
    public void spriteChoosesItsFrameByYawAndMirrorsPast180() throws Exception {
        Sprite rocket = Timer.sprites[4];
        int ahead = pixels(rocket, 0);
        int side = pixels(rocket, 90);
        assertFalse(rocket.yawMirrored);
        assertTrue(side > ahead);
        assertEquals(side, pixels(rocket, 270));
        assertTrue(rocket.yawMirrored);
    }

    /**
     * Counts the pixels whose depth is 10 after drawing into a freshly cleared 64 x 64 view, a
     * measure of the sprite's drawn area.
     */
    private int pixels(Sprite sprite, int yaw) throws Exception {
        Graphics3D view = new Graphics3D(64, 64);
        view.clear(0, 1000);
        sprite.draw(view, 32, 40, 32, 10, yaw, 0, 0, 64);
        int count = 0;
        for (int i = 0; i < view.depth.length; i++) {
            count += view.depth[i] == 10 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void touchDamagesTheSideItComesFrom() throws Exception {
        fly(0, false);
        Car car = game.car;
        Pickup mine = new Pickup(0, 0, 0);
        // The same mine touching at 30 adds 0x2000 to side 0 only, at 70 adds 0x1800 to sides 0
        // and 1, and once its state is -2 adds nothing.
        car.applyTouch(5, mine, 0, 30);
        assertEquals(0x2000, Car.damageAccum[0]);
        car.applyTouch(5, mine, 0, 70);
        assertEquals(0x2000 + 0x1800, Car.damageAccum[0]);
        assertEquals(0x1800, Car.damageAccum[1]);
        mine.state = -2;
        car.applyTouch(5, mine, 0, 30);
        assertEquals(0x1800, Car.damageAccum[1]);
    }

    @Test
    public void systemDamageCutsTheRocketsAndLevelThreeCrashes() throws Exception {
        fly(0, false);
        Car car = game.car;
        // Level 1 on system 3 leaves 10 rockets and level 5 leaves none; three times the divisor
        // on part 2 raises it to level 2 and crashes the car.
        car.applyDamageLevel(3, 1);
        assertEquals(10, Car.shotsLeft);
        car.applyDamageLevel(3, 5);
        assertEquals(2, car.damageStates[3]);
        assertEquals(0, Car.shotsLeft);
        assertFalse(car.crashed);
        car.addDamage(3 * car.damageDivisor, 2, 5);
        assertTrue(car.crashed);
        assertEquals(2, Car.damageLevel[2]);
    }
}
