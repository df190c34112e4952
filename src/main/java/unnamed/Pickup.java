package unnamed;

/**
 * A thing on the map that can be hit: a barrel or mine, and the base of the units and shots.
 * state is 1 while live, -1 while exploding, -2 when finished (neither drawn nor hit) and -3 when
 * it can be removed.
 */
public class Pickup {
    public int posX;
    public int posY;
    public int altitude;
    public int rot;
    /**
     * Objects start live.
     */
    public int state = 1;
    public int blastStep;
    public int blastTime;

    public Pickup(int x, int y, int altitude) {
        posX = x;
        posY = y;
        this.altitude = altitude;
    }

    /**
     * The blast advances one step every 80 ms and finishes after 12 steps; a finished object is
     * removed once none of its shots is live.
     */
    public void advance(int dt, int liveShots) {
        // Step 12 is reached at 960 ms, when the blast finishes.
        if (state == -1) {
            blastTime += dt;
            blastStep = blastTime / 80;
            if (blastStep >= 12) {
                state = -2;
            }
        } else if (state == -2 && liveShots == 0) {
            state = -3;
        }
    }

    public void onHit() {
        // Only a live object starts a blast; hits during a blast or after it are ignored.
        if (state == 1) {
            state = -1;
            blastTime = 0;
            blastStep = 0;
        }
    }
}
