/*
 * Runs one vehicle frame by frame. applyInputFlags turns a bit mask of controls into slot states,
 * and simulateStep has updateTimers turn those into millisecond durations, then integrates spin,
 * speed, fuel and heading. planRoute and seekHeading project the next position and probe terrain
 * heights on a ring of samples ahead, turning and braking harder step by step until the path
 * clears or the car stops. The projected position is then wrapped by the masks, altitude climbs
 * toward cruiseAltitude or sinks once fuel, time or the car is gone, and hitObstacle deflects the
 * heading off points in the current view tile. applyTouch and addDamage turn pickups into
 * per-direction damage held in static arrays, and the resulting damageStates scale steering,
 * throttle, fuel burn and effect firing.
 */
package unnamed;

/**
 * Per-frame vehicle model. Positions and headings are 16.16 fixed point, so value >> 16 gives
 * whole tiles or whole degrees. damageLevel, damageAccum, cruiseAltitude, shotsLeft and
 * surfaceType are static and shared by every Car.
 */
public class Car {

    /**
     * Sets defaults and builds the wrap masks from the map size, then places the car at the
     * stage's min corner heading toward its max corner, resets its state and applies the
     * difficulty.
     */
    public Car(Game g, int difficulty) {
        firstUpdate = true;
        hitPending = false;
        boostTimer = 0;
        cachedHeadingDeg = -1000;
        skidDirection = 0;
        brakeOffset = 0;
        collisionScore = 0;
        // Effects form a ring of 10 slots, and effectIndex is the next slot to overwrite.
        effects = new Effect[10];
        effectIndex = 0;
        // Base gap in game time between effects; spawnEffect shifts it left by damageStates[3], so
        // 800 becomes 1600 at state 1.
        effectInterval = 800;
        // 0x10000 is a full tank in 16.16, and fuel below zero starts the descent in simulateStep.
        fuel = 0x10000;
        maxFuel = 0x10000;
        refuelRate = 0x6000;
        // Indexed by damageStates[1] (0 to 2) when burning fuel, so more damage burns faster;
        // setDifficulty overwrites all three entries.
        gearScale = (new int[]{
            0x400, 0x500, 0x600
        });
        // Impact sizes use the units of damageAccum: with damageDivisor 0x10000, one close soft
        // impact adds exactly one damage level.
        softImpact = 0x10000;
        mediumImpact = 0x2000;
        hardImpact = 0xc000;
        skidFlag = false;
        recoveryActive = false;
        recoveryTime = 0;
        recoveryStage = 0;
        damageStates = new byte[5];
        damageChanged = new boolean[5];
        // Maps dir >> 1 from applyTouch to a damage index; the odd-sector case also reads the next
        // entry, wrapping 3 back to 0.
        directionMap = (new int[]{
            0, 1, 3, 2
        });
        damageAlert = new boolean[4];
        damageDivisor = 0x10000;
        // One slot per control: 0 idle, 1 pressed at startTimes, 2 held, 3 released at endTimes;
        // updateTimers turns each slot into a duration.
        states = new int[11];
        durations = new int[11];
        startTimes = new long[11];
        endTimes = new long[11];
        game = g;
        track = game.terrain;
        // The masks wrap positions around the map. Masking is a true modulo only when mapWidth and
        // mapHeight are powers of two.
        maskX = (game.terrain.mapWidth << 20) - 1;
        maskY = (game.terrain.mapHeight << 20) - 1;
        try {
            int freeX = game.stage.minX;
            int freeY = game.stage.minY;
            int i = game.stage.maxX - freeX;
            int j = game.stage.maxY - freeY;
            // MathUtil.angle gives whole degrees here, shifted to 16.16 for placeAt.
            int angle = MathUtil.angle(i, j);
            // cruiseAltitude is static and is read here before loadTuning assigns it, so it
            // holds whatever the previous car or stage left in it.
            placeAt(1, freeX << 16, freeY << 16, cruiseAltitude, angle << 16, 0);
            resetState();
            setDifficulty(difficulty);
        } catch(Exception _ex) { }
    }

    /**
     * Order matters: loadTuning sets cruiseAltitude and the gains, and initSamples allocates the
     * look-ahead tables that planRoute reads.
     */
    public void placeAt(int model, int x, int y, int altitude, int heading, int speed) {
        // Each placement refills shots from the stage and restarts the frame clock, so the first
        // step's delta counts from here.
        shotsLeft = game.stage.shotLimit;
        lastFrameMillis = System.currentTimeMillis();
        crashed = false;
        trackHeight = game.stage.startHeight;
        loadTuning(model);
        initSamples();
        clearStates();

        // Masking wraps an out-of-range start onto the map before the tiles are derived.
        this.fixedX = x & maskX;
        this.fixedY = y & maskY;
        this.tileX = this.fixedX >> 16;
        this.tileY = this.fixedY >> 16;
        this.altitude = altitude;
        headingFixed = heading;
        visualHeading = heading;
        // Java % keeps the sign, so -30 degrees stays -30 here and the correction below makes it
        // 330.
        headingDegrees = headingFixed >> 16;
        headingDegrees %= 360;
        if(headingDegrees < 0) {
            headingDegrees += 360;
        }
        speedFixed = speed;
        spinRate = 0;
        frictionForce = 0;
    }

    public void resetDefaults() {
        // Presets damage states 1 and 3 and levels 1 and 3, and two thirds of a tank: (0x10000 <<
        // 1) / 3 = 43690.
        damageStates[1] = 2;
        damageStates[3] = 1;
        damageLevel[1] = 1;
        damageLevel[3] = 2;
        fuel = (maxFuel << 1) / 3;
        tileX = 348;
        tileY = 924;
        fixedX = tileX << 16;
        fixedY = tileY << 16;
        headingDegrees = 45;
        headingFixed = headingDegrees << 16;
    }

    public void clearStates() {
        // Clears all 11 slots, including slot 10, which applyInputFlags leaves alone.
        for(int i = 0; i < 11; i++) {
            states[i] = 0;
            durations[i] = 0;
        }
    }

    public void loadTuning(int modelId) {
        // Only model 1 is tuned; any other id keeps the previous gains and limits.
        switch(modelId) {
            case 1:
                accelGain = 768;
                brakeGain = 1280;
                maxSpeed = 12288;
                minSpeed = -5120;
                cruiseAltitude = game.stage.startHeight;
                turnRate = 3328;
                dampingRate = 1536;
                // Spin is capped at plus or minus 0x280000, which is 40 in 16.16.
                maxSpin = 0x280000;
                minSpin = -0x280000;
                wobble = MidletUtil.randomEvenInt(768);
                break;
        }
    }

    public void applyInputFlags(int flags) {
        // Only slots 0 to 9 are cleared, so a control counts as held only in a call whose flags
        // carry its bit, while slot 10 keeps its state.
        for(int i = 0; i < 10; i++) {
            states[i] = 0;
        }

        // The first call after construction only drops this flag and returns, reading no input and
        // running no step.
        if(firstUpdate) {
            System.out.println("ZER");
            firstUpdate = false;
            return;
        }
        // Bit 2 adds to driveInput through slot 2 and bit 0x40 subtracts through slot 8; bits 4
        // and 0x20 turn through slots 4 and 6 with opposite signs.
        if((flags & 2) != 0) {
            states[2] = 2;
        }
        if((flags & 4) != 0) {
            states[4] = 2;
        }
        if((flags & 0x20) != 0) {
            states[6] = 2;
        }
        if((flags & 0x40) != 0) {
            states[8] = 2;
        }
        // Slot 5 feeds neither sum in updateTimers; the press acts through hitPending, which
        // simulateStep reads once and clears.
        if((flags & 0x100) != 0) {
            states[5] = 2;
            hitPending = true;
        }
        // A failing step is reported through MidletUtil.reportError instead of being thrown to the
        // caller.
        try {
            simulateStep();
            updateEffects();
        } catch(Exception exception) {
            MidletUtil.reportError(exception, "Blad pojazdu");
        }
    }

    /**
     * Raises trackHeight by 5 per call toward cruiseAltitude and reports the climbing height as
     * altitude until it arrives.
     */
    public void updateAltitude() {
        altitude = cruiseAltitude;
        surfaceType = game.stage.surfaceAt(tileX, tileY);
        if(trackHeight < altitude) {
            trackHeight += 5;
            altitude = trackHeight;
        }
    }

    public void updateTimers() {
        nowMillis = System.currentTimeMillis();
        // The gap is clamped to 1..200 ms, so a long pause moves the car by at most one 200 ms
        // step and a zero gap still advances.
        deltaMillis = (int)(nowMillis - lastFrameMillis);
        if(deltaMillis > 200) {
            deltaMillis = 200;
        }
        if(deltaMillis < 1) {
            deltaMillis = 1;
        }
        for(int i = 0; i <= 10; i++) {
            // A press within the frame counts from its start time, a release counts up to its end
            // time, and a held slot counts the whole frame; states 1 and 3 then move on to 2 and
            // 0.
            switch(states[i]) {
                case 0:
                    durations[i] = 0;
                    break;
                case 1:
                    durations[i] = (int)(nowMillis - startTimes[i]);
                    states[i] = 2;
                    break;
                case 2:
                    durations[i] = deltaMillis;
                    break;
                case 3:
                    durations[i] = (int)(endTimes[i] - lastFrameMillis);
                    states[i] = 0;
                    break;
            }
        }
        final int driveIndex = 10;
        // Slots 10, 1, 2 and 3 push forward and slots 0, 7, 8 and 9 push back: holding only slot 2
        // through a 40 ms frame gives driveInput 40.
        driveInput = durations[driveIndex] + durations[1] + durations[2] + durations[3]
                    - (durations[0] + durations[7] + durations[8] + durations[9]);
        yawChange = durations[3] + durations[6] + durations[9] - (durations[1] + durations[4] + durations[7]);
        // Clamping to plus or minus deltaMillis keeps two turn slots held together from turning
        // twice as fast.
        if(yawChange > deltaMillis) {
            yawChange = deltaMillis;
        }
        if(yawChange < -deltaMillis) {
            yawChange = -deltaMillis;
        }
        // Updated last because case 3 above measures from the previous frame time.
        lastFrameMillis = nowMillis;
    }

	/**
	 * Each stage reads what the one before it wrote, so timers come first, then spin, speed and
	 * fuel, route planning, position, altitude, obstacle deflection and heading smoothing.
	 */
	public void simulateStep() 
	{
		// pobierz aktualny czas i dopasuj delta do 200ms
		updateTimers();

		// jeśli nie obracamy się kierownicą, rotacja wygasa
		if( yawChange == 0 )
		{
			if(spinRate > 0) 
			{
				// rotacja w lewo zmniejsza się aż do 0
				spinRate -= deltaMillis * dampingRate;
				if(spinRate < 0) {
					spinRate = 0;
				}
			} 
			else if(spinRate < 0) 
			{
				// rotacja w prawo zmniejsza się aż do 0
				spinRate += deltaMillis * dampingRate;
				if(spinRate > 0) {
					spinRate = 0;
				}
			}
		}
		
		// przyrost rotacji zależny od uszkodzeń
		int i = 8 - damageStates[4] * 2;
		// damageStates[4] of 0, 1 or 2 gives i of 8, 6 or 4, scaling turning and throttle to full,
		// three quarters or half. With yawChange 40, turnRate 3328 and i 8, spin grows by 133120;
		// the throttle step below with driveInput 40, accelGain 768 and i 8 adds 40*768*8 >> 10 =
		// 240.
		spinRate += (yawChange * turnRate * i) >> 3;		

		// Damage to state 0 adds random spin jitter every frame, wider at state 2.
		if( damageStates[0] == 1 )
			spinRate += MidletUtil.randomEvenInt( 5 ) << 16;
		if( damageStates[0] == 2 )
			spinRate += MidletUtil.randomEvenInt( 7 ) << 16;

		// sprawdz czy rotacja nie przekracza limitów
		if( spinRate > maxSpin )
			spinRate = maxSpin;
		if( spinRate < minSpin )
			spinRate = minSpin;

		// przy dodatnim gazie, gdy boostTimer się skończył lub prędkość
		// nie przekracza 1/4 maksymalnej, używamy accelGain, w przeciwnym razie brakeGain
		if( (driveInput > 0) && (boostTimer <= 0 || speedFixed <= maxSpeed >> 2))
			speedFixed += (driveInput * accelGain * i) >> 10;
		else
			speedFixed += (driveInput * brakeGain * i) >> 10;

		// odliczaj boostTimer
		if(boostTimer > 0) {
			// The timer is counted down after the throttle step, so the frame that ends it still
			// applied brakeGain to positive throttle above a quarter of maxSpeed.
			boostTimer -= deltaMillis;
		}

		// ogranicz prędkość do dozwolonego zakresu
		if(speedFixed > maxSpeed) {
			speedFixed = maxSpeed;
		}
		if(speedFixed < minSpeed) {
			speedFixed = minSpeed;
		} 
		
		// współczynnik zużycia paliwa zależny od prędkości
		i = 8 + (8 * speedFixed) / maxSpeed;	
		
		// zużycie paliwa
		fuel -= (gearScale[damageStates[1]] * i *  deltaMillis) >> 14;		
		
		// zmieniaj zapisaną w końcu naszą rotacje
		headingFixed -= (spinRate * deltaMillis) >> 9;
		headingDegrees = headingFixed >> 16;
		headingDegrees %= 360;
		if(headingDegrees < 0) {
			headingDegrees += 360;
		}
		
		// visualHeading takes the same turn and becomes the base that planRoute steers from.
		visualHeading -= (spinRate * deltaMillis) >> 9;
		steeringTarget = visualHeading;
		
		// wygaszanie kierunku poślizgu
		if(skidDirection > 1) {
			// The skid value flips sign and shrinks by 2 each frame: 10, -8, 6, -4, 2, 0.
			skidDirection = -skidDirection + 2;
		} else if(skidDirection < -1) {
			skidDirection = -skidDirection - 2;
		} else {
			skidDirection = 0;
		}

		// zaplanuj ruch i sprawdź kolizje z terenem
		planRoute();
				
		// odejmij hamowanie od prędkości
		speedFixed -= brakeOffset;

		// siła tarcia: przy jeździe w przód mocniejsza i ograniczona
		if(speedFixed > 0) 
		{
			// planRoute's brakeOffset has just been taken off speedFixed; when planning stopped
			// the car it equals the speed, leaving 0. Forward friction is the speed times 128,
			// negated, and with model 1's maxSpeed of 12288 it reaches only 1572864, inside the
			// cap.
			frictionForce = -speedFixed << 7;
			if(frictionForce < -1638400) {
				frictionForce = -1638400;
			}
		} 
		else 
		{
			frictionForce = -speedFixed << 6;
		}

		// znowu nadpisujemy to co było 
		altitude = cruiseAltitude;
		
		// aktualizujemy pozycje
		fixedX = projectedX;
		// Wrapping the projected position keeps tileX on the map; gridX then picks the view tile
		// by dropping tileShift bits.
		fixedX &= maskX;
		tileX = fixedX >> 16;
		gridX = tileX >> track.tileShift;
		fixedY = projectedY;
		fixedY &= maskY;
		tileY = fixedY >> 16;
		gridY = tileY >> track.tileShift;

		// tile
		surfaceType = game.stage.surfaceAt( tileX, tileY );

		// jeśli jest paliwo, czas nie upłynął i samochód nie jest rozbity
		if( fuel >= 0 && Timer.timeRemaining >= 0 && !crashed )
		{
			// zbliżaj się do bazowej wysokości
			if( trackHeight < altitude )
			{
				trackHeight += 5;
				altitude = trackHeight;
			}
		} 
		else 
		{
			// opadaj, dopóki jesteśmy ponad terenem
			if(trackHeight >= track.heightAt(tileX, tileY) + 5 && trackHeight >= track.heightOffset + 5)
			{
				// Sinks 5 per frame while at least 5 above both the terrain at the tile and
				// track.heightOffset; once lower, onMissionFailed runs on every later frame.
				trackHeight -= 5;
				altitude = trackHeight;
			} 
			else {
				game.progress.onMissionFailed();
			}
			
			// wytłumacz co się stało
			if(fuel < 0) {
				// Both banners can show in the same frame when fuel and time have both run out.
				game.showBanner("OUT OF FUEL", 500, 0, 0xccff99, true);
			}
			if(Timer.timeRemaining < 0) {
				game.showBanner("TIME'S UP", 500, 0, 0xccff99, true);
			}
		}
		
		// kolizje z obiektami kafelka i wygładzanie kierunku
		visualHeading = steeringTarget;
		// hitObstacle may push visualHeading off steeringTarget, and the block below then pulls it
		// and headingFixed back together.
		Texture texture = track.viewTileAt(gridX, gridY);
		if(texture != null) {
			hitObstacle(texture);
		}
		int k = visualHeading - headingFixed;
		if(k != 0) 
		{
			// Within 5 degrees (327680) both meet at the midpoint; within 48 degrees (3145728)
			// each closes a quarter of the gap; beyond that each moves 16 degrees (0x100000)
			// toward the other. A 20 degree gap shrinks to 10 in one frame.
			if(k > -327680 && k < 327680) 
			{
				visualHeading -= k >> 1;
				headingFixed = visualHeading;
			} 
			else if(k > -3145728 && k < 3145728) 
			{
				visualHeading -= k >> 2;
				headingFixed += k >> 2;
			} 
			else if(k < 0) 
			{
				visualHeading += 0x100000;
				headingFixed -= 0x100000;
			} 
			else 
			{
				visualHeading -= 0x100000;
				headingFixed += 0x100000;
			}
		}
		
		headingDegrees = headingFixed >> 16;
		headingDegrees %= 360;
		if(headingDegrees < 0) {
			headingDegrees += 360;
		}
		if(hitPending) {
			spawnEffect();
		}
		// hitPending is cleared even when spawnEffect refused, so a fire press is never carried
		// over to later frames.
		hitPending = false;
	}

	// sprawdź kolizje z obiektami kafelka
	public void hitObstacle(Texture texture) 
	{
		// pozycja 
		int x = (tileX & track.tileMask);
		// Position inside the tile, in the same units as the hitbox points.
		int y = (tileY & track.tileMask);
		
		Frame hitbox = texture.frame;
		byte count = hitbox.count;		
		for(int i = 0; i < count; i++) 
		{
			// odległość do obiektu
			int x0 = hitbox.xs[i] - x;
			int y0 = hitbox.ys[i] - y;
			// kwadrat odległości
			int l = x0 * x0 + y0 * y0;
			// A point counts when closer than 8 units (squared distance under 64) and only when
			// altitude is above the point's height.
			int h = 64;
			
			if(l < h && altitude > hitbox.heights[i]) 
			{
				// Above an eighth of maxSpeed a hit halves the speed and starts a 1000 ms
				// boostTimer, during which positive throttle above a quarter of maxSpeed uses
				// brakeGain.
				if(speedFixed > (maxSpeed >> 3)) {
					speedFixed >>= 1;
					boostTimer = 1000;
				}
				// Each hit flips the skid to the side opposite the last one, at size 10.
				if(skidDirection <= 0) {
					skidDirection = 10;
				} else {
					skidDirection = -10;
					}
				// Bearing to the point relative to the heading, folded into -180..180.
				int j = MathUtil.angle(x0, y0) - headingDegrees;
				if(j < -180) {
					j += 360;
				}
				if(j > 180) {
					j -= 360;
				}
				// Points between 15 and 90 degrees off to either side deflect visualHeading, more
				// when nearer and faster: squared distance 48 at full speed gives (64-48)*4 = 64
				// degrees, and 32 at half speed. The long cast keeps the product from overflowing
				// int before the division.
				if(j > -90 && j < -15) {
					visualHeading += (int)((long)(4 * (h - l) << 16) * speedFixed / maxSpeed);
				}
				if(j > 15 && j < 90) {
					visualHeading -= (int)((long)(4 * (h - l) << 16) * speedFixed / maxSpeed);
				}
			}
		}
	}

	public void updateHeadingTable() {
		 // Offsets depend only on the whole-degree steering target, so they are rebuilt only when
		 // that degree changes; cachedHeadingDeg starts at -1000 to force the first build.
		 if(cachedHeadingDeg == steeringTarget >> 16) {
			 return;
		 }
		 cachedHeadingDeg = steeringTarget >> 16;
		 int cosH = MathUtil.cos(cachedHeadingDeg);
		 int sinH = MathUtil.sin(cachedHeadingDeg);
		 for(int i = 0; i < sampleCount; i++) {
			 // Rotates each fixed sample point by the heading to get its offset from the projected
			 // position.
			 offsetX[i] = (cosTable[i] * cosH + sinTable[i] * sinH) >> 10;
			 offsetY[i] = (sinTable[i] * cosH - cosTable[i] * sinH) >> 10;
		 }
	}

	/**
	 * Projects this frame's move along visualHeading and tests the seven forward samples; if one
	 * lies on terrain higher than altitude minus its 40 margin, the car stops or seekHeading takes
	 * over. lookAhead is the clearance where the car stands, which lets a slow car move on when
	 * the target is no higher than that.
	 */
	public void planRoute() {
		// jak wysoko jesteśmy nad ziemią w punkcie A
		lookAhead = track.heightAt(this.fixedX >> 16, fixedY >> 16) + 5 - altitude;
		steeringTarget = visualHeading;

		// nie hamujemy
		brakeOffset = 0;

		// stoimy w miejscu: projekcja to bieżąca pozycja
		if(speedFixed == 0)
		{
			// A standing car keeps its position, and collisionScore keeps its last value.
			projectedX = this.fixedX;
			projectedY = this.fixedY;
			return;
		}

		// obróć punkty próbkowania zgodnie z kierunkiem
		updateHeadingTable();
		
		// ========================
		// tutaj obliczamy prędkość w kierunku x i y
		// które użyjemy do obliczenia projekcji czy 
		// skądś dokąd się przemieścimy w ciągu czasu deltaMillis
		// --
		velocityX = ((speedFixed - brakeOffset) * MathUtil.cos(steeringTarget >> 16)) >> 10;
		velocityY = ((speedFixed - brakeOffset) * MathUtil.sin(steeringTarget >> 16)) >> 10;
		// projekcja pozycji po deltaMillis
		projectedX = this.fixedX + ((velocityX * deltaMillis) >> 2);
		projectedY = this.fixedY - ((velocityY * deltaMillis) >> 2);
		
		// Steering freedom grows with speed and caps at 90° from half of maxSpeed up. Example:
		// speed 3072 with maxSpeed 12288 gives 90*3072/6144 = 45°.
		if( speedFixed >= maxSpeed >> 1 )
			maxSteer = 0x5A0000;
		else 
			maxSteer = (0x5A * speedFixed / (maxSpeed >> 1) << 16);

		int firstHit = -1;
		int lastHit = -1;
		// With 12 samples, indices 0 to 6 cover table angles -90 to 90 around the heading; i*30
		// maps an index to 0..180, with 90 straight ahead.
		int half = sampleCount >> 1;
		
		int totalCollision = 0;
		for(int i = 0; i <= half; i++) 
		{
			int x = (projectedX + offsetX[i]) >> 16;
			int y = (projectedY + offsetY[i]) >> 16;

			int h = track.heightAt(x, y);
			scores[i] = h + penalties[i] - altitude;
			
			// Terrain height 128 raises the end-of-map banner but does not end the loop.
			if(h == 128)
			{
				game.showBanner("END OF MAP", 500, 0, 0xccff99, true);
			}

			if(scores[i] > 0)
			{
				totalCollision += scores[i];
				// firstHit keeps the first blocked sample; lastHit takes each later one and stays
				// -1 when only one sample is blocked.
				if(firstHit == -1)
					firstHit = i * 30;
				else
					lastHit = i * 30;
			}
		}

		// wysokość terenu w punkcie docelowym
		int ahead = track.heightAt(projectedX >> 16, projectedY >> 16) + 5 - altitude;
		// The path is accepted when no sample is blocked and the target point is clear, or when a
		// car below an eighth of maxSpeed is not moving onto higher ground than it stands on.
		if( ( totalCollision == 0 && ahead <= 0 ) || (speedFixed < maxSpeed >> 3 && ahead <= lookAhead))
		{
			collisionScore = totalCollision;
			return;
		}

		int base;
		if(lastHit == -1) {
			base = firstHit;
		} else {
			// Addition binds before >>, so this is the midpoint: firstHit 30 and lastHit 90 give
			// 60.
			base = firstHit + lastHit >> 1;
		}
		// When blocked on both sides, or around straight ahead (75 to 105), the car stops in place
		// with brakeOffset equal to its speed.
		if(firstHit < 60 && lastHit > 120 || base > 75 && base < 105) {
			projectedX = this.fixedX;
			projectedY = this.fixedY;
			brakeOffset = speedFixed;
			steeringTarget = visualHeading;
			return;
		}
		// Otherwise seekHeading turns away from the blocked side, starting at depth 1.
		seekHeading(1, base);
	}

	/**
	 * Tries a turn of depth*10 degrees, capped at maxSteer, with braking that grows with depth,
	 * and tests the samples again, recursing until the path clears; past depth 9 the car stops in
	 * place.
	 */
	public void seekHeading(int depth, int heading) {
		if(depth > 9) {
			projectedX = fixedX;
			projectedY = fixedY;
			brakeOffset = speedFixed;
			steeringTarget = visualHeading;
			return;
		}
		
		// i is how far the blockage lies from straight ahead, so braking is strongest near 90:
		// heading 60 gives i 30, and at depth 1 with speed 12288 brakeOffset is 230*12288 >> 11 =
		// 1380.
		int i = 90 - heading;
		
		if(i < 0) {
			i = -i;
		}
		
		brakeOffset = (depth * (50 + (90 - i) * 3) * speedFixed) >> 11;
		int k = (depth * 10 << 16);
		
		if(k > maxSteer) {
			k = maxSteer;
		}
		
		// A blockage at or before 90 steers one way and one after 90 the other; skidDirection
		// takes the matching sign and grows by 1 every two levels.
		if(heading <= 90) {
			steeringTarget = visualHeading + k;
			skidDirection = 3 + (depth >> 1);
		}
		
		if(heading > 90) {
			steeringTarget = visualHeading - k;
			skidDirection = -3 - (depth >> 1);
		}
		
		// Rotating the samples to the trial steering makes the test below check the new direction.
		updateHeadingTable();
		
		velocityX = ((speedFixed - brakeOffset) * MathUtil.cos(steeringTarget >> 16)) >> 10;
		velocityY = ((speedFixed - brakeOffset) * MathUtil.sin(steeringTarget >> 16)) >> 10;
		projectedX = fixedX + ((velocityX * deltaMillis) >> 2);
		projectedY = fixedY - ((velocityY * deltaMillis) >> 2);
		
		int firstHit = -1;
		int lastHit = -1;
		int half = sampleCount >> 1;
		
		int totalCollision = 0;
		for(int j = 0; j <= half; j++) {
			int x = (projectedX + offsetX[j]) >> 16;
			int y = (projectedY + offsetY[j]) >> 16;
			int h = track.heightAt(x, y);
			
			scores[j] = h + penalties[j] - altitude;
			if(scores[j] > 0) {
				totalCollision += scores[j];
			}
		}
		
		int ahead = track.heightAt(projectedX >> 16, projectedY >> 16) + 5 - altitude;
		
		if(totalCollision == 0 && ahead <= 0 || speedFixed < (maxSpeed >> 3) && ahead <= lookAhead) {
			collisionScore = totalCollision;
			return;
		}
		
		seekHeading(depth + 1, heading);
	}

	public void initSamples() 
	{
		// Twelve points 30 degrees apart, starting at -90; sinTable is negated to match the y axis
		// that planRoute subtracts along.
		sampleCount = 12;
		cosTable = new int[sampleCount];
		sinTable = new int[sampleCount];
		offsetX = new int[sampleCount];
		offsetY = new int[sampleCount];
		scores = new int[sampleCount];
		spareTable = new int[sampleCount];
		penalties = new int[sampleCount];
		int k = 0xA0 << 10;

		for(int j = 0; j < 12; j++) 
		{
			cosTable[j] = (k * MathUtil.cos(j * 30 - 90)) >> 10;
			sinTable[j] = (-k * MathUtil.sin(j * 30 - 90)) >> 10;
			// This 40 is the clearance margin that planRoute adds to each terrain height.
			penalties[j] = 40;
		}
	}

	public void spawnEffect() 
	{
		// Fires only while shots are left, damageStates[3] is at most 1, and the interval, doubled
		// at state 1, has passed since the last effect.
		if(shotsLeft > 0 && damageStates[3] <= 1 && game.gameTime >= lastEffectTime + (effectInterval << damageStates[3]))
		{
			shotsLeft--;
			Display.dirty = true;
			lastEffectTime = game.gameTime;

			Effect effect = new Effect(tileX, tileY, headingDegrees, altitude - 10, (byte)3);
			// The ring overwrites the oldest slot once all 10 have been used.
			effects[effectIndex++] = effect;

			if(effectIndex >= 10) {
				effectIndex = 0;
			}
		}
	}

	public void updateEffects() {
		for(int i = 0; i < 10; i++) 
		{
			if(effects[i] != null) 
			{
				effects[i].update(deltaMillis);
				// State -2 frees the slot and state -1 skips the ground test; otherwise onHit runs
				// once the terrain is within 3 of the effect's altitude.
				if(effects[i].state != -2) 
				{
					if(effects[i].state != -1 && track.heightAt(effects[i].posX, effects[i].posY) > effects[i].altitude - 3) {
						effects[i].onHit();
					}
				} 
				else {
					effects[i] = null;
				}
			}
		}
	}

	public void clearEffects() {
		for(int i = 0; i < 10; i++) {
			effects[i] = null;
		}
	}

	public Effect[] getEffects() {
		// Packs the live effects into an array of exact size, or returns null rather than an empty
		// array when none are live.
		Effect[] found = new Effect[10];
		int j = 0;
		for(int i = 0; i < 10; i++) {
			if(effects[i] != null && effects[i].state != -2) {
				found[j++] = effects[i];
			}
		}
		if(j == 0) {
			return null;
		}
		Effect[] result = new Effect[j];
		System.arraycopy(found, 0, result, 0, j);
		
		return result;
	}

	public int tickRecovery() 
	{
		// recoveryTime starts at 64 when triggered, so the stage (time / 128) runs from 0 to 4 and
		// ends at 640, after about 576 ms of frames; -1 means nothing to show.
		if(recoveryActive) {
			recoveryTime += deltaMillis;
			recoveryStage = (byte)(recoveryTime >> 7);
			if(recoveryStage >= 5) {
				recoveryActive = false;
				return -1;
			}
			return recoveryStage;
		} else {
			return -1;
		}
	}

	public void applyTouch(int kind, Pickup pickup, int distance, int angle) {
		// Shifting by 22 before dividing by 45 gives eight 45-degree sectors numbered 0 to 7, with
		// sector 0 starting at 22.
		angle -= 22;
		if(angle < 0) {
			angle += 360;
		}
		int dir = angle / 45;
		// Consumed pickups are ignored, and state -1 turns any touch into a medium impact.
		if(pickup.state == -2 || pickup.state == -3) {
			return;
		}
		if(pickup.state == -1) {
			kind = 5;
		}
		int j = 0;
		switch(kind)
		{
			case 4:
				// Full impact within 128, then a linear falloff: distance 256 gives half, and from
				// 384 on there is no damage.
				if(distance <= 128) {
					j += softImpact;
				} else {
					j += (softImpact * (128 + (256 - distance))) >> 8;
				}
				pickup.state = -2;
				// A running recovery restarts only after 500 ms, so hits close together do not
				// reset it.
				if(!recoveryActive || recoveryTime > 500) {
					recoveryActive = true;
					recoveryTime = 64;
				}
				break;
			case 7:
				// Kind 7 hurts only while the pickup is in state 1.
				if(pickup.state == 1) {
					if(distance <= 128) {
						j += hardImpact;
					} else {
						j += (hardImpact * (128 + (256 - distance))) >> 8;
					}
					pickup.state = -2;
					if(!recoveryActive || recoveryTime > 500) {
						recoveryActive = true;
						recoveryTime = 64;
					}
				}
				break;
			case 5:
				if(distance <= 128) {
					j += mediumImpact;
				} else {
					j += (mediumImpact * (128 + (256 - distance))) >> 8;
				}
				break;
			case 1:
				if(distance <= 128) {
					pickup.onHit();
				}
				skidFlag = true;
				break;
			case 6:
				// Refuelling clamps at maxFuel and marks the pickup -3 without dealing damage.
				fuel += refuelRate;
				if(fuel > maxFuel) {
					fuel = maxFuel;
				}
				pickup.state = -3;
				break;
		}
		
		// dealing damage
		if(j > 0) 
		{		
				// Even sectors damage one side in full; odd sectors put three quarters on each of
				// two neighbouring sides, 1.5 times the impact in total.
				if((dir & 1) == 0) {
					addDamage(j, directionMap[dir >> 1], kind);
				} else {
					addDamage((j * 3) >> 2, directionMap[dir >> 1], kind);
					addDamage((j * 3) >> 2, directionMap[(dir >> 1) + 1 & 3], kind);
				}			
        }
	}

    public void addDamage(int damageAmount, int dirIndex, int kind) {
        // Accumulation and level live in static arrays, so every Car adds to and reads the same
        // damage. The level is accum / damageDivisor: 0x18000 over 0x10000 gives 1.
        damageAccum[dirIndex] += damageAmount;
        byte previousLevel = damageLevel[dirIndex];
        damageLevel[dirIndex] = (byte)(damageAccum[dirIndex] / damageDivisor);
        // Reaching level 3 on any side crashes the car and holds the level at 2.
        if(damageLevel[dirIndex] >= 3) {
            damageAlert[dirIndex] = true;
            crashed = true;
            damageLevel[dirIndex] = 2;
        } else if(damageLevel[dirIndex] != previousLevel) {
            damageAlert[dirIndex] = true;
            int step = MidletUtil.randomInt(damageLevel[dirIndex] + 1);
            int target = MidletUtil.randomInt(5);
            applyDamageLevel(target, step);
        }
    }

    public void applyDamageLevel(int target, int step) {
        // Damage states are held at most 2, and target 2 reaching 2 flashes the HUD.
        damageStates[target] += step;
        if(damageStates[target] > 2) {
            damageStates[target] = 2;
        }
        if(target == 2 && damageStates[target] == 2) {
            game.hud.flash();
        }
        // Target 3 halves shotsLeft on every call that leaves it at 1 and zeroes it at 2.
        if(target == 3) {
            if(damageStates[target] == 1) {
                shotsLeft >>= 1;
            }
            if(damageStates[target] == 2) {
                shotsLeft = 0;
            }
            Display.dirty = true;
        }
        damageChanged[target] = true;
    }

    public void setDifficulty(int difficulty) {
        // Easier levels raise damageDivisor, so more impact is needed per level (0x1c000 is 1.75
        // soft impacts), and lower gearScale, so fuel lasts longer; other values keep the
        // constructor's 0x10000 and 0x400, 0x500, 0x600.
        switch(difficulty) {
            case 0:
                damageDivisor = 0x1c000;
                gearScale[0] = 512;
                gearScale[1] = 768;
                gearScale[2] = 1024;
                break;
            case 1:
                damageDivisor = 0x16000;
                gearScale[0] = 768;
                gearScale[1] = 1024;
                gearScale[2] = 1280;
                break;
            case 2:
                damageDivisor = 0x10000;
                gearScale[0] = 1024;
                gearScale[1] = 1280;
                gearScale[2] = 1536;
                break;
            case 3:
                damageDivisor = 0xc000;
                gearScale[0] = 1152;
                gearScale[1] = 1408;
                gearScale[2] = 1664;
                break;
        }
    }

    public void resetState() {
        // Clears the shared static damage, so resetting one car resets it for all; setting
        // lastEffectTime 500 ahead delays the first effect by 500 plus effectInterval in game
        // time.
        fuel = 0x10000;
        for(int i = 0; i < 5; i++) {
            damageStates[i] = 0;
        }
        for(int j = 0; j < 4; j++) {
            damageAccum[j] = 0;
            damageLevel[j] = 0;
        }
        skidFlag = false;
        recoveryActive = false;
        clearEffects();
        trackHeight = 40;
        speedFixed = 0;
        frictionForce = 0;
        game.hud.clear();
        lastEffectTime = game.gameTime + 500;
        crashed = false;
        shotsLeft = game.stage.shotLimit;
    }

    public int tileX;
    public int tileY;
    public int gridX;
    public int gridY;
    public int headingDegrees;
    /**
     * Next position in 16.16 from planRoute or seekHeading, copied into fixedX and fixedY on each
     * step.
     */
    public int projectedX;
    public int projectedY;
    public int maxSteer;
    public int collisionScore;
    public int fuel;
    public static byte damageLevel[] = new byte[4];
    public Terrain track;
    public Game game;
    /**
     * Height the car actually travels at, moving by 5 per step toward cruiseAltitude or down
     * toward the terrain.
     */
    public int trackHeight;
    public int fixedX;
    public int fixedY;
    public int headingFixed;
    public int altitude;
    public int frictionForce;
    /**
     * Turn speed in 16.16, damped toward 0 without steering input and kept between minSpin and
     * maxSpin.
     */
    public int spinRate;
    public int accelGain;
    public int brakeGain;
    public int maxSpeed;
    public int minSpeed;
    public int turnRate;
    public int dampingRate;
    public int maxSpin;
    public int minSpin;
    public int wobble;
    public static int cruiseAltitude;
    public int speedFixed;
    public int maxFuel;
    public int refuelRate;
    public int gearScale[];
    public int maskX;
    public int maskY;
    /**
     * Heading that obstacles deflect and planning steers from; simulateStep pulls it and
     * headingFixed back together.
     */
    public int visualHeading;
    public int steeringTarget;
    public int velocityX;
    public int velocityY;
    public int sampleCount;
    public int sinTable[];
    public int cosTable[];
    public int penalties[];
    public int offsetX[];
    public int offsetY[];
    public int scores[];
    public int lookAhead;
    public int spareTable[];
    public long nowMillis;
    public long lastFrameMillis;
    public int deltaMillis;
    public int states[];
    public int durations[];
    public long startTimes[];
    public long endTimes[];
    public int yawChange;
    public int driveInput;
    public boolean crashed;
    public boolean firstUpdate;
    public boolean hitPending;
    public int boostTimer;
    public int cachedHeadingDeg;
    public int brakeOffset;
    /**
     * Skid side and size; positive and negative mark opposite sides, and simulateStep decays it
     * toward 0.
     */
    public int skidDirection;
    public static int shotsLeft;
    public int effectIndex;
    public int effectInterval;
    public int lastEffectTime;
    public Effect effects[];
    public int softImpact;
    public int mediumImpact;
    public int hardImpact;
    public boolean skidFlag;
    public boolean recoveryActive;
    public int recoveryTime;
    public int recoveryStage;
    /**
     * Five states from 0 to 2: 0 adds spin jitter, 1 picks gearScale, 2 flashes the HUD at 2, 3
     * limits shots and effect rate, 4 scales steering and throttle.
     */
    public byte damageStates[];
    public boolean damageChanged[];
    public int directionMap[];
    public static int damageAccum[] = new int[4];
    public boolean damageAlert[];
    public int damageDivisor;
    public static int surfaceType;
}
