/*
 * Loads one level and runs its objects every frame. The constructor picks a record from the level
 * list, then reads bounds, checkpoints, hazards, vehicles, turrets, points and markers from a
 * binary resource, doubling each coordinate. render advances each object by a clamped frame time,
 * projects it with drawEntity and tests it against the car's rockets. It nulls slots whose state
 * is -3. checkCheckpoint moves the target along the checkpoints and completes the mission after
 * the last one. Sprites, counts, the clock and the current target are static and shared across
 * instances, and loadSprites must run before anything is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class Timer
{
	public int lapCount = 0;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int endX;
	public int endY;
	public static int hazardCount;
	public static int turretCount;
	public static int vehicleCount;
	public static int pointCount;
	public static int markerCount;
	public static int checkpointCount;
	public int[] checkpointX;
	public int[] checkpointY;
	public int[] checkpointRadius;
	public int[] checkpointState;
	public int shotLimit;
	public int currentLives;
	public String checkpointHint;
	/**
	 * Position and index of the checkpoint to reach next, set by the constructor and advanced by
	 * checkCheckpoint.
	 */
	public static int currentX;
	public static int currentY;
	public static int checkpointIndex;
	public static int difficulty;
	public Effect[] rockets;
	public Pickup[] points;
	public Pickup[] markers;
	public PathMover[] hazards;
	public SpawningActor[] vehicles;
	public SpawningActor[] turrets;
	public int rocketCount;
	/**
	 * Slots match the spriteId passed to drawEntity: 1 hazard, 2 vehicle, 3 turret, 4 shot, 5
	 * smoke, 6 point, 7 marker, 8 the car's rocket. Slot 0 is never filled.
	 */
	public static Sprite[] sprites = new Sprite[9];
	public Game game;
	public int startHeight;
	public int baseHeight;
	public int[] timePerDifficulty = new int[4];
	public int[] livesPerDifficulty = new int[4];
	public String heightMapPath;
	/**
	 * Angle thresholds in degrees, one per yaw sector of the sprite built from them in
	 * loadSprites.
	 */
	public static short[] mi24Frames = {
		0, 30, 70, 110, 150, 180
	};
	public static short[] rocketFrames = {
		0, 20, 40, 80, 140, 160, 180
	};
	public static short[] tankFrames = {
		10, 50
	};
	public static short[] boatFrames = {
		35, 60, 110, 140
	};
	public static short[] smokeFrames = {
		0, 20, 40, 60, 80
	};
	public int cameraX;
	public int cameraY;
	public int cameraHeading;
	/**
	 * Time since the previous render, in gameTime units, clamped to 1..200.
	 */
	public static int frameTime;
	public static int lastTime;
	public static int timeRemaining;
	public static int elapsedTime;
	public int sinHeading;
	public int cosHeading;
	public Renderer renderer;
	public static int hazardsRemaining = 0;
	public static int vehiclesRemaining = 0;
	public static int turretsRemaining = 0;
	/**
	 * Sum of |dx| and |dy| to the current target in quarter units, refreshed by every
	 * checkCheckpoint call.
	 */
	public int manhattanDistance;

	public Timer(Game game, int index, int difficulty)
	{
		this.game = game;
		Timer.difficulty = difficulty;
		lastTime = this.game.gameTime;

		try
		{
			DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream("/mapy.data.bin"));
			String levelText = levelStream.readUTF();
			String[] level = MidletUtil.split(levelText, '#');

			String[] data;

			// An index at or past the last '#' segment falls back to segment 0.
			if (index >= level.length - 1)
			{
				data = MidletUtil.split(level[0], ';');
			}
			else
			{
				data = MidletUtil.split(level[index], ';');
			}

			level = null;
			levelStream.close();
			int field = 0;

			heightMapPath = ("/" + data[field++] + ".hei");
			String checkpointPath = "/" + data[field++] + ".chk";
			// Fields must appear in exactly this order: height map name, checkpoint file name,
			// base height, start height, four times, four lives, then the shot limit.
			baseHeight = MidletUtil.parseIntSafe(data[field++]) + 16;
			startHeight = MidletUtil.parseIntSafe(data[field++]);
			timePerDifficulty[0] = MidletUtil.parseIntSafe(data[field++]);
			timePerDifficulty[1] = MidletUtil.parseIntSafe(data[field++]);
			timePerDifficulty[2] = MidletUtil.parseIntSafe(data[field++]);
			timePerDifficulty[3] = MidletUtil.parseIntSafe(data[field++]);
			livesPerDifficulty[0] = MidletUtil.parseIntSafe(data[field++]);
			livesPerDifficulty[1] = MidletUtil.parseIntSafe(data[field++]);
			livesPerDifficulty[2] = MidletUtil.parseIntSafe(data[field++]);
			livesPerDifficulty[3] = MidletUtil.parseIntSafe(data[field++]);
			shotLimit = MidletUtil.parseIntSafe(data[field++]);
			InputStream is = getClass().getResourceAsStream(checkpointPath);
			DataInputStream i = new DataInputStream(is);
			// The first two shorts are skipped; the bounds and the end point follow, each doubled
			// by the shift held in pll.
			i.readShort();
			i.readShort();
			int pll = 1;
			minX = i.readShort() << pll;
			minY = i.readShort() << pll;
			maxX = i.readShort() << pll;
			maxY = i.readShort() << pll;
			endX = i.readShort() << pll;
			endY = i.readShort() << pll;
			// The stored count leaves out the end point, which takes the extra last slot, so
			// reaching it completes the track.
			checkpointCount = i.readByte() + 1;
			checkpointX = new int[checkpointCount];
			checkpointY = new int[checkpointCount];
			checkpointRadius = new int[checkpointCount];
			checkpointState = new int[checkpointCount];
			// Checked against checkCheckpoint's value ((dx>>2)²+(dy>>2)²)·16, radius 1600 means
			// within 10 quarter units, which is 40 units.
			int checkpointSize = 1600;

			for (int j = 0; j < checkpointCount - 1; j++)
			{
				checkpointX[j] = (i.readShort() << pll);
				checkpointY[j] = (i.readShort() << pll);
				checkpointRadius[j] = checkpointSize;
			}

			checkpointX[checkpointCount - 1] = endX;
			checkpointY[checkpointCount - 1] = endY;
			checkpointRadius[checkpointCount - 1] = checkpointSize;
			currentX = checkpointX[0];
			currentY = checkpointY[0];
			// State 1 marks the active checkpoint and 2 a reached one.
			checkpointState[0] = 1;
			checkpointIndex = 0;

			// Only counts 1 to 3, end point included, set a hint; any other count leaves
			// checkpointHint null.
			if (checkpointCount == 1)
			{
				checkpointHint = "Go to point 1. ";
			}

			if (checkpointCount == 2)
			{
				checkpointHint = "Go to point 1 and 2. ";
			}

			if (checkpointCount == 3)
			{
				checkpointHint = "Go to point 1, 2 and 3. ";
			}

			hazardCount = i.readByte();
			hazardsRemaining = 0;
			hazards = new PathMover[hazardCount];

			// Each record is a path length byte, a type byte and that many coordinate pairs. Each
			// doubled coordinate is cast to short, so stored values outside -16384..16383 wrap.
			for (int j = 0; j < hazardCount; j++)
			{
				byte pathLength = i.readByte();
				byte type = i.readByte();
				short[] pathX = new short[pathLength];
				short[] pathY = new short[pathLength];

				for (int k = 0; k < pathLength; k++)
				{
					pathX[k] = ((short)(i.readShort() << pll));
					pathY[k] = ((short)(i.readShort() << pll));
				}

				hazards[j] = new PathMover(pathLength, pathX, pathY, 8192, 7, baseHeight, type);
			}

			vehicleCount = i.readByte();
			vehiclesRemaining = 0;
			vehicles = new SpawningActor[vehicleCount];

			for (int j = 0; j < vehicleCount; j++)
			{
				byte pathLength = i.readByte();
				byte type = i.readByte();
				short[] pathX = new short[pathLength];
				short[] pathY = new short[pathLength];

				for (int k = 0; k < pathLength; k++)
				{
					pathX[k] = ((short)(i.readShort() << pll));
					pathY[k] = ((short)(i.readShort() << pll));
				}

				vehicles[j] = new SpawningActor(pathLength, pathX, pathY, 0);
			}

			turretCount = i.readByte();
			turretsRemaining = 0;
			turrets = new SpawningActor[turretCount];

			for (int j = 0; j < turretCount; j++)
			{
				byte pathLength = i.readByte();
				byte type = i.readByte();
				short[] pathX = new short[pathLength];
				short[] pathY = new short[pathLength];

				for (int k = 0; k < pathLength; k++)
				{
					pathX[k] = ((short)(i.readShort() << pll));
					pathY[k] = ((short)(i.readShort() << pll));
				}

				turrets[j] = new SpawningActor(pathLength, pathX, pathY, 0);
			}

			// Points and markers use a short count and one doubled position each.
			pointCount = i.readShort();
			points = new Pickup[pointCount];

			for (int j = 0; j < pointCount; j++)
			{
				short centerX = (short)(i.readShort() << pll);
				short centerY = (short)(i.readShort() << pll);
				points[j] = new Pickup(centerX, centerY, baseHeight);
			}

			markerCount = i.readShort();
			markers = new Pickup[markerCount];

			for (int j = 0; j < markerCount; j++)
			{
				short centerX = (short)(i.readShort() << pll);
				short centerY = (short)(i.readShort() << pll);
				markers[j] = new Pickup(centerX, centerY, baseHeight);
			}

			i.close();

			// Time and lives are taken from the difficulty tables only after the whole record is
			// parsed.
			resetForDifficulty();
			elapsedTime = 0;
		}
		catch (Exception e)
		{
			MidletUtil.reportError(e, "wczytywanie trasy z obiektami");
		}
	}

	public static void loadSprites()
	{
		try
		{
			// Pickup sprites get no thresholds, so each has a single frame; every sprite here
			// mirrors yaw past 180.
			sprites[1] = new Sprite("/mi24.sprite", 50, mi24Frames, null, true, false);
			sprites[3] = new Sprite("/boat.sprite", 75, boatFrames, null, true, false);
			sprites[2] = new Sprite("/tank.sprite", 50, tankFrames, null, true, false);
			sprites[5] = new Sprite("/blowsmoke.sprite", 70, smokeFrames, null, true, false);
			sprites[4] = new Sprite("/rakieta.sprite", 20, rocketFrames, null, true, false);
			// Slot 8 shares slot 4's instance, including its mirror flags.
			sprites[8] = sprites[4];
			sprites[6] = new Sprite("/beczka.sprite", 40, null, null, true, false);
			sprites[7] = new Sprite("/mina.sprite", 40, null, null, true, false);
		}
		catch (Exception e)
		{
			MidletUtil.reportError(e, "creating sprites");
		}
	}

	/**
	 * Draw order: points, markers, hazards, vehicles, turrets, the car's rockets, then the
	 * recovery smoke. State -3 means removed, so the slot is nulled. State -2 skips collisions.
	 */
	public void render(Renderer renderer, int cameraX, int cameraY, int cameraHeading) throws Exception
	{
		this.renderer = renderer;
		// drawEntity uses these two values to rotate camera-relative offsets.
		cosHeading = MathUtil.cos(90 - cameraHeading);
		sinHeading = MathUtil.sin(90 - cameraHeading);
		frameTime = this.game.gameTime - lastTime;

		// Clamping stops one long pause from moving objects far ahead and keeps time moving on a
		// zero-length frame.
		if (frameTime > 200)
		{
			frameTime = 200;
		}

		if (frameTime < 1)
		{
			frameTime = 1;
		}

		lastTime = this.game.gameTime;
		// The level clock counts down by the same clamped step.
		timeRemaining -= frameTime;
		elapsedTime += frameTime;
		rockets = this.game.car.getEffects();

		if (rockets == null)
		{
			rocketCount = 0;
		}
		else
		{
			rocketCount = rockets.length;
		}

		this.cameraX = cameraX;
		this.cameraY = cameraY;
		this.cameraHeading = cameraHeading;

		for (int i = 0; i < pointCount; i++)
		{
			Pickup pickup = points[i];

			if (pickup != null)
			{
				if (pickup.state == -3)
				{
					points[i] = null;
				}
				else
				{
					pickup.advance(frameTime, 0);
					int distance =
						drawEntity(pickup, 6, renderer);

					// drawEntity returns the scaled squared distance even when it draws nothing,
					// so the same value gates the collision test.
					if (distance < 384000)
					{
						checkObjectCollisions(pickup);
					}
				}
			}
		}

		for (int i = 0; i < markerCount; i++)
		{
			Pickup pickup = markers[i];

			if (pickup != null)
			{
				if (pickup.state == -3)
				{
					markers[i] = null;
				}
				else
				{
					pickup.advance(frameTime, 0);
					int distance = drawEntity(pickup, 7, renderer);

					if (distance < 384000)
					{
						checkObjectCollisions(pickup);
					}
				}
			}
		}

		for (int i = 0; i < hazardCount; i++)
		{
			PathMover mover = hazards[i];

			if (mover != null)
			{
				if (mover.state == -3)
				{
					hazards[i] = null;
				}
				else
				{
					mover.update(lastTime, frameTime);
					int distance = drawEntity(mover, 1, renderer);

					// Movers are tested up to 512000, past the 384000 draw range, so a mover too
					// far to draw still collides and its shots are still handled; each shot is
					// drawn and tested within its own 384000 range.
					if (distance < 512000)
					{
						if (mover.state != -2)
						{
							checkObjectCollisions(mover);
						}

						Effect[] items = mover.activeEffects();

						if (items != null)
						{
							int len = items.length;

							for (int j = 0; j < len; j++)
							{
								if (drawEntity(items[j], 4, renderer) < 384000)
								{
									checkObjectCollisions(items[j]);
								}
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < vehicleCount; i++)
		{
			SpawningActor npc = vehicles[i];

			if (npc != null)
			{
				if (npc.state == -3)
				{
					vehicles[i] = null;
				}
				else
				{
					npc.updateSpawns(lastTime, frameTime, false);
					int distance = drawEntity(npc, 2, renderer);

					if (distance < 512000)
					{
						if (npc.state != -2)
						{
							checkObjectCollisions(npc);
						}

						Effect[] items = npc.activeEffects();

						if (items != null)
						{
							int len = items.length;

							for (int j = 0; j < len; j++)
							{
								if (drawEntity(items[j], 4, renderer) < 384000)
								{
									checkObjectCollisions(items[j]);
								}
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < turretCount; i++)
		{
			SpawningActor npc = turrets[i];

			if (npc != null)
			{
				if (npc.state == -3)
				{
					turrets[i] = null;

				}
				else
				{
					npc.updateSpawns(lastTime, frameTime, false);
					int distance = drawEntity(npc, 3, renderer);

					if (distance < 512000)
					{
						if (npc.state != -2)
						{
							checkObjectCollisions(npc);
						}

						Effect[] items = npc.activeEffects();

						if (items != null)
						{
							int len = items.length;

							for (int j = 0; j < len; j++)
							{
								if (drawEntity(items[j], 4, renderer) < 384000)
								{
									checkObjectCollisions(items[j]);
								}
							}
						}
					}
				}
			}
		}

		// Rockets are only drawn here; their hits are found from the objects' side in
		// checkObjectCollisions.
		for (int i = 0; i < rocketCount; i++)
		{
			drawEntity(rockets[i], 8, renderer);
		}

		// A non-negative step means the car is recovering; smoke is drawn at screen centre with
		// depth argument 5 and 10 per step in the argument drawEntity uses for yaw.
		int smokeStep = this.game.car.tickRecovery();

		if (smokeStep >= 0)
		{
			renderer.drawSprite(sprites[5], 5, this.game.screenWidth >> 1, this.game.car.altitude, 10 * smokeStep);
		}
	}

	public void placeOnGround()
	{
		// Vehicles sit 5 above the terrain at their position and turrets 2 above heightOffset, the
		// level surfaceAt uses to tell water from land. Every slot must still be filled, so this
		// runs before any slot is nulled.
		for (int i = 0; i < vehicleCount; i++)
		{
			SpawningActor object = vehicles[i];
			object.altitude = (this.game.terrain.heightAt(vehicles[i].posX, vehicles[i].posY) + 5);
		}

		for (int j = 0; j < turretCount; j++)
		{
			SpawningActor object = turrets[j];
			object.altitude = (this.game.terrain.heightOffset + 2);
		}
	}

	public int drawEntity(Pickup pickup, int spriteId, Renderer renderer)
	throws Exception
	{
		int dcamx = pickup.posX - cameraX;
		int dcamy = pickup.posY - cameraY;
		// Squared camera distance times 16; a negative result comes from int overflow and counts
		// as out of range.
		int distance = ((dcamx * dcamx + dcamy * dcamy) << 4);

		if ((distance >= 384000) || (distance < 0))
		{
			return distance;
		}

		if (pickup.state == -2)
		{
			return distance;
		}

		// Bearing from the camera to the object, used both for the touch angle and for the
		// sprite's facing.
		int heading = MathUtil.angle(dcamx, dcamy);

		// Within touch range (squared distance under 22), the distance is normalised to 0..255 for
		// the car, e.g. 176 gives 128. The car's rockets never touch it.
		if ((distance < 256 + 96) && (spriteId != 8))
		{
			int r = heading - cameraHeading;
			this.game.car.applyTouch(spriteId, pickup, (distance << 8) / (256 + 96), r);
		}

		int rotX = dcamy * sinHeading + dcamx * cosHeading;
		// The second rotated axis, divided by 1024, serves as depth; objects at depth 6 or less,
		// or at maxDepth or beyond, are not drawn.
		int pitch = -(dcamy * cosHeading - dcamx * sinHeading) >> 10;

		if ((pitch <= 6) || (pitch >= renderer.maxDepth))
		{
			return distance;
		}

		// The sideways offset is scaled by the depth table and moved onto the screen from centerX;
		// anything left of -centerX or right of rightBound is skipped.
		rotX = rotX * renderer.depthScale[pitch] >> 18;
		int projX = rotX + renderer.centerX;

		if ((projX < -renderer.centerX) || (projX > renderer.rightBound))
		{
			return distance;
		}

		// Exploding objects keep their own sprite for the first 8 blast steps. Shots and the car's
		// rockets show only smoke.
		if ((pickup.state == 1) || ((pickup.state == -1) && (spriteId != 4) && (spriteId != 8) && (pickup.blastStep <= 8)))
		{
			int yaw;

			// Turrets use the negated relative angle, shots and rockets the plain one, and the
			// rest add 180, so rot equal to heading gives 180.
			if (spriteId == 3)
			{
				yaw = -1 * (pickup.rot - heading);
			}
			else if ((spriteId == 4) || (spriteId == 8))
			{
				yaw = pickup.rot - heading;
			}
			else
			{
				yaw = 180 - (heading - pickup.rot);
			}

			renderer.drawSprite(sprites[spriteId], pitch, projX, pickup.altitude, yaw);
		}

		if (pickup.state == -1)
		{
			// Explosion smoke gets a depth one less than the object's and advances 10 per blast
			// step.
			renderer.drawSprite(sprites[5], pitch - 1, projX, pickup.altitude, 10 * pickup.blastStep);
		}

		return distance;
	}

	public void checkObjectCollisions(Pickup pickup)
	{
		if (rocketCount == 0)
		{
			return;
		}

		for (int i = 0; i < rocketCount; i++)
		{
			Effect eff = rockets[i];
			int dx = eff.posX - pickup.posX;
			int dy = eff.posY - pickup.posY;
			// A hit needs (dx²+dy²)·16 < 512, so squared distance under 32. The loop goes on after
			// a hit, so every rocket in range hits and onHit can run more than once on the same
			// object.
			int distance = ((dx * dx + dy * dy) << 4);

			if (distance < 256 + 256)
			{
				eff.onHit();
				pickup.onHit();
			}
		}
	}

	public void countRemaining()
	{
		// Counts, for each kind, the slots that are null or whose state is not 1.
		hazardsRemaining = 0;
		vehiclesRemaining = 0;
		turretsRemaining = 0;

		for (int i = 0; i < hazardCount; i++)
		{
			if ((hazards[i] == null) || (hazards[i].state != 1))
			{
				hazardsRemaining += 1;
			}
		}

		for (int i = 0; i < vehicleCount; i++)
		{
			if ((vehicles[i] == null) || (vehicles[i].state != 1))
			{
				vehiclesRemaining += 1;
			}
		}

		for (int i = 0; i < turretCount; i++)
		{
			if ((turrets[i] == null) || (turrets[i].state != 1))
			{
				turretsRemaining += 1;
			}
		}
	}

	public void resetForDifficulty()
	{
		// Difficulty indexes the four-entry tables, so it must be 0..3; the stored time is
		// multiplied by 1000 to match the units frameTime subtracts.
		timeRemaining = (timePerDifficulty[difficulty] * 1000);
		currentLives = livesPerDifficulty[difficulty];
	}

	public void removeDead()
	{
		// Clears the items of each remaining actor and drops any whose state is not 1, drops
		// markers the same way, leaves points as they are, then restarts time and lives.
		for (int i = 0; i < vehicleCount; i++)
		{
			if (vehicles[i] != null)
			{
				vehicles[i].clearItems();

				if (vehicles[i].state != 1)
				{
					vehicles[i] = null;
				}
			}
		}

		for (int i = 0; i < hazardCount; i++)
		{
			if (hazards[i] != null)
			{
				hazards[i].clearItems();

				if (hazards[i].state != 1)
				{
					hazards[i] = null;
				}
			}
		}

		for (int i = 0; i < turretCount; i++)
		{
			if (turrets[i] != null)
			{
				turrets[i].clearItems();

				if (turrets[i].state != 1)
				{
					turrets[i] = null;
				}
			}
		}

		for (int i = 0; i < markerCount; i++)
		{
			if ((markers[i] != null) && (markers[i].state != 1))
			{
				markers[i] = null;
			}
		}

		resetForDifficulty();
	}

	/**
	 * 0 on water, 1 on land.
	 */
	public int surfaceAt(int x, int y)
	{
		return (this.game.terrain.heightAt(x, y) < this.game.terrain.heightOffset) ? 0 : 1;
	}

	public int checkCheckpoint(int x, int y)
	{
		int dx = x - currentX;
		int dy = y - currentY;
		// Offsets are quartered before squaring; the shift rounds toward negative infinity, so -1
		// stays -1.
		dx >>= 2;
		dy >>= 2;
		int currentDistance = ((dx * dx + dy * dy) << 4);

		if (dx < 0)
		{
			manhattanDistance = -dx;
		}
		else
		{
			manhattanDistance = dx;
		}

		if (dy < 0)
		{
			manhattanDistance -= dy;
		}
		else
		{
			manhattanDistance += dy;
		}

		// Nothing changes once past the last checkpoint or outside the radius, and a crashed car
		// cannot take a checkpoint.
		if ((checkpointIndex >= checkpointCount) || (currentDistance >= checkpointRadius[checkpointIndex])) { return currentDistance; }

		if (this.game.car.crashed) { return currentDistance; }
		// A reached target is marked 2 and the index advances; past the last slot, which is the
		// end point, the mission completes and no new target is set.
		checkpointState[checkpointIndex] = 2;
		checkpointIndex += 1;

		if (checkpointIndex >= checkpointCount)
		{
			this.game.progress.onMissionComplete();
			return currentDistance;
		}

		checkpointState[checkpointIndex] = 1;
		currentX = checkpointX[checkpointIndex];
		currentY = checkpointY[checkpointIndex];
		// The returned distance is to the new target, and the banner shows the new index, so
		// reaching checkpoint 0 shows CHECKPOINT 1.
		dx = x - currentX;
		dy = y - currentY;
		dx >>= 2;
		dy >>= 2;
		currentDistance = ((dx * dx + dy * dy) << 4);
		this.game.showBanner("CHECKPOINT " + checkpointIndex, 2000, 0, 13434777, false);
		return currentDistance;
	}
}
