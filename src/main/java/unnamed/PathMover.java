/*
 * Moves an actor around a looping list of path points, holding its position with 8 fraction bits,
 * and alternates between driving straight and turning in place. When the tracked distance to the
 * target changes sign, the actor stops and takes the next point, a new heading and a new velocity.
 * It then turns by a limited step each update until it faces that point, and only then drives on.
 * Its spawned effects always fire along the current heading.
 */
package unnamed;

public class PathMover extends SpawningActor
{
    public int speed;
    public int turnRate;
    public byte pNum;
    public short[] pX;
    public short[] pY;
    // true when reaching the next point is checked on the X distance
    public boolean alongX;
    public boolean moving;
    // sign the checked distance takes once the point is passed
    public int direction;
    public int fixedX;
    public int fixedY;
    public int distX;
    public int distY;
    public int velX;
    public int velY;
    public int targetRot;
    public int pos;

    public PathMover (byte pointCount, short[] pointsX, short[] pointsY, int rotdummy, int turn, int altitude, byte speed)
    {
        super (pointCount, pointsX, pointsY, altitude);
        // Only the low three bits count: speeds 0..7 become 0..3584 in steps of 512, so 4 gives
        // 2048.
        this.speed = 4096 * (speed & 7) >> 3;
        turnRate = turn;
        pNum = pointCount;
        pX = pointsX;
        pY = pointsY;
        fixedX = posX << 8;
        fixedY = posY << 8;
        pos = 1;
        // Point 0 is the start and point 1 the first target, so at least two points are needed.
        distX = (pX [pos] << 8) - fixedX;
        distY = (pY [pos] << 8) - fixedY;
        targetRot = MathUtil.angle (distX, distY);
        rot = targetRot;
        moving = true;
        velX = MathUtil.cos (rot) * this.speed;
        velY = MathUtil.sin (rot) * this.speed;

        // Headings more than 45 degrees from 0 and 180 test the Y distance, and all others test
        // the X distance, so the tested distance is the one that shrinks fastest.
        if ((targetRot > 45) && (targetRot < 135))
        {
            alongX = false;
            direction = 1;
        }
        else if ((targetRot > 225) && (targetRot < 315))
        {
            alongX = false;
            direction = -1;
        }
        else if ((targetRot >= 135) && (targetRot <= 225))
        {
            alongX = true;
            direction = 1;
        }
        else
        {
            alongX = true;
            direction = -1;
        }
    }

    public void update (int gt, int dt)
	{
		updateSpawns (gt, dt, true);

		if (moving)
		{
			int wx = velX * dt >> 20;
			int wy = velY * dt >> 20;
			fixedX += wx;
			fixedY -= wy;

			if (alongX)
			{
				distX -= wx;

				if (distX * direction > 0)
				{
					moving = false;
				}
			}
			else
			{
				distY += wy;

				if (distY * direction > 0)
				{
					moving = false;
				}
			}

			if (!moving)
			{
				// New distances are measured from the actual position, so any overshoot carries
				// into the next leg. After the last point the path returns to point 0.
				pos = (pos + 1) % pNum;
				distX = (pX [pos] << 8) - fixedX;
				distY = (pY [pos] << 8) - fixedY;
				targetRot = MathUtil.angle (distX, distY);
				velX = MathUtil.cos (targetRot) * speed;
				velY = MathUtil.sin (targetRot) * speed;

				if ((targetRot > 45) && (targetRot < 135))
				{
					alongX = false;
					direction = 1;
				}
				else if ((targetRot > 225) && (targetRot < 315))
				{
					alongX = false;
					direction = -1;
				}
				else if ((targetRot >= 135) && (targetRot <= 225))
				{
					alongX = true;
					direction = 1;
				}
				else
				{
					alongX = true;
					direction = -1;
				}
			}
		}
		else
		{
			// The difference is normalised to -180..180 so the turn goes the short way. Within one
			// step the heading snaps to the target and driving resumes; for example, turnRate 8
			// and dt 32 turn 16 degrees per update.
			int drot = targetRot - rot;

			if (drot > 180)
			{
				drot -= 360;
			}

			if (drot < -180)
			{
				drot += 360;
			}

			if (drot >= 0)
			{
				int turnStep = (turnRate * dt) >> 4;

				if (drot <= turnStep)
				{
					rot = targetRot;
					moving = true;
				}
				else
				{
					rot += turnStep;
				}
			}
			else if (drot < 0)
			{
				int turnStep = (turnRate * dt) >> 4;

				if (drot >= -turnStep)
				{
					rot = targetRot;
					moving = true;
				}
				else
				{
					rot -= turnStep;
				}
			}
		}

		posX = fixedX >> 8;
		posY = fixedY >> 8;
	}
}
