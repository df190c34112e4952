package unnamed;

/**
 * A rocket or an enemy shot: flies straight along rot at its speed, a 32nd of a world unit per ms
 * for each step of speed, and ends after a fixed range.
 */
public class Effect extends Pickup {
    public int age;
    public int speed;
    public int fixedX;
    public int fixedY;

    public Effect(int x, int y, int rot, int altitude, byte speed) {
        super(x, y, altitude);
        this.rot = rot;
        this.speed = speed;
        // Positions carry 15 fraction bits; cos is scaled by 1024, so each ms adds speed / 32
        // units.
        fixedX = x << 15;
        fixedY = y << 15;
    }

    public void update(int dt) {
        age += dt;
        if (state == 1) {
            fixedX += MathUtil.cos(rot) * speed * dt;
            fixedY -= MathUtil.sin(rot) * speed * dt;
            posX = fixedX >> 15;
            posY = fixedY >> 15;
            // Distance flown is age * speed / 32, so every shot ends after about 187 units,
            // whatever its speed.
            if (age * speed > 6000) {
                state = -2;
            }
        } else {
            // Once not live, it runs the blast and removal steps with no shots of its own.
            advance(dt, 0);
        }
    }
}
