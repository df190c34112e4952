/*
 * Extends a pickup with timed spawning of effects and their upkeep. Each update, updateSpawns may
 * add an effect, then countActive updates every slot, frees finished effects and makes low ones
 * hit the ground, and its count is passed to advance. activeEffects returns a compact copy of the
 * live slots; clearItems empties the slots and delays the next spawn.
 */
package unnamed;

/**
 * Carries up to five effects in a ring buffer, spawning new ones over time while live (state 1).
 */
public class SpawningActor extends Pickup
{
    public int nextSpawn;
    public byte spawnIndex;
    public Effect [] effects;
    public int spawnRot;

    public SpawningActor (byte pointCount, short [] pointsX, short [] pointsY, int elev)
    {
        super (pointsX [0], pointsY [0], elev);
        nextSpawn = 0;
        spawnIndex = 0;
        effects = new Effect [5];

        if (pointCount > 1)
        {
            // The heading faces point 1, and spawnRot faces point 2 if there is one; otherwise
            // spawnRot copies the heading.
            rot = MathUtil.angle (pointsX [1] - pointsX [0], pointsY [1] - pointsY [0]);
            spawnRot = rot;
        }

        if (pointCount > 2)
        {
            spawnRot = MathUtil.angle(pointsX [2] - pointsX [0], pointsY [2] - pointsY [0]);
        }
    }

    public void updateSpawns (int gametime, int dt, boolean fireAlongHeading)
    {
        if (state == 1)
        {
            // Spawning waits at least 2000 ms past nextSpawn. After that, each call succeeds when
            // the excess beats a random 0, 1000, ..., 4000; an excess of 1500 ms passes on 0 or
            // 1000, two chances in five.
            int temp = gametime - (nextSpawn + 2000);

            if (temp > 0)
            {
                if ((temp - (MidletUtil.randomInt(5) * 1000)) > 0)
                {
                    nextSpawn = gametime + MidletUtil.randomInt(500);

                    if (fireAlongHeading)
                    {
                        effects [spawnIndex++] = new Effect (posX, posY, rot, altitude - 5, (byte) 1);
                    }
                    else
                    {
                        effects [spawnIndex++] = new Effect (posX, posY, spawnRot, altitude - 5, (byte) 1);
                    }

                    // Wrapping means the sixth spawn overwrites the oldest slot.
                    if (spawnIndex >= 5)
                    {
                        spawnIndex = 0;
                    }
                }
            }
        }

        advance (dt, countActive (dt));
    }


    public int countActive (int dt)
    {
        // A slot is counted before its update, so an effect freed during this call still adds one.
        int count = 0;

        for (int i = 0; i < 5; i++)
        {
            if (effects [i] != null)
			{
				count++;
			}
			else
			{
				continue;
			}

			effects [i].update(dt);

            if (effects[i].state == -2)
            {
                effects [i] = null;
            }
            else if (effects [i].state != -1)
            {
                // After 250 ms, an effect close to the ground explodes.
                if (effects [i].age > 250)
                {
                    if (Game.terrain.heightAt(effects [i].posX, effects [i].posY) > (effects [i].altitude - 3))
                    {
                        effects [i].onHit();
                    }
                }
            }
        }

        return count;
    }

	public Effect [] activeEffects() {
		Effect [] found = new Effect [10];
		int count = 0;

		for (int i = 0; i < 5; i++) {
			if ((effects [i] != null) && (effects [i].state != -2)) {
				found [count] = effects [i];
				count++;
			}
		}

		// Returns null, not an empty array, when no slot holds a live effect.
		if (count == 0) return null;

		Effect [] result = new Effect [count];
		System.arraycopy(found, 0, result, 0, count);

		return result;
	}

    public void clearItems ()
    {
        for (int i = 0; i < 5; i++)
		{
			effects [i] = null;
		}

        // With the 2000 ms wait in updateSpawns, the next spawn comes at least 2500 ms from now.
        nextSpawn = Game.gameTime + 500;
    }
}
