/*
 * Models one race car: fixed-point drivetrain physics, steering toward a quantised heading,
 * automatic or manual gear changes, pushes from walls and other cars, a computer driver, sprite
 * drawing, and saving and restoring its state. configure must run before update, because it fills
 * the per-gear torque table that updatePhysics reads through lookupTorque and builds the
 * recoloured sprite through refresh. In racing mode each update tick takes key input from
 * track.lastAction when humanControlled is false, or runs updateAi when it is true. It then turns
 * the resulting netForce into speed, rpm and a new position and records a skid trail. The
 * collision checks push the car 12 pixels through moveCar and coast, and draw reads angleIndex,
 * trail and boost state to pick sprite frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Player / AI car entity. Holds physics, drawing and per-car tuning state. */
public final class Car {

	/**
	 * Top speed cap, applied after every speed update in update; getDisplaySpeed scales speed by
	 * 2.24, so the gauge peaks at about 199.
	 */
	private final int maxSpeed = AppUtils.parseFixed("89.25");
	/**
	 * Rolling resistance coefficient; updatePhysics divides it by torqueScale and multiplies by
	 * speed, so this loss grows linearly with speed.
	 */
	private final int rollResist = AppUtils.parseFixed("12.8");
	/**
	 * Shared multiplier in both the rpm formula and transmissionForce, so it links engine speed to
	 * wheel force.
	 */
	private final int loadFactor = AppUtils.parseFixed("3.42");
	/**
	 * Divisor that turns speed into gearPosition for rpm, and divisor of the transmission force in
	 * updatePhysics.
	 */
	private final int gearRatio = AppUtils.parseFixed("0.34");
	/**
	 * Divides torque-table values and both resistance coefficients, so forces stay small next to
	 * table entries in the hundreds and thousands.
	 */
	private final int torqueScale = AppUtils.parseFixed("1500.0");
	/**
	 * Fraction of speed that coast removes after a wall hit: a car at 40 drops to 30.
	 */
	private final int brakeDecay = AppUtils.parseFixed("0.25");
	/**
	 * Fraction that slowDown removes, and coast after a car-to-car hit: 40 drops to 34.
	 */
	private final int coastDecay = AppUtils.parseFixed("0.15");
	/**
	 * Angle of one of the 16 heading steps; 16 × 22.5 covers a full turn, which is why heading
	 * wraps at 16 × steerStep.
	 */
	private final int steerStep = AppUtils.angleToUnits(AppUtils.parseFixed("22.5"));
	/**
	 * Air-drag coefficient, which configure replaces according to the body-kit option; drag grows
	 * with speed squared.
	 */
	private int dragB = AppUtils.parseFixed("0.4257");
	/**
	 * Multiplies the transmission force; configure sets 0.77 with the tyre option and 0.7 without
	 * it.
	 */
	private int surfaceGrip = AppUtils.parseFixed("0.7");
	/**
	 * Each tick the position moves speed / 3 along the heading.
	 */
	private final int tickScale = AppUtils.toFixed(3);
	/**
	 * 140 / 1000 = 0.14, the share of netForce added to speed per tick, so a net force of 10 adds
	 * 1.4.
	 */
	private final int hardLimit = AppUtils.fixedDivide(AppUtils.toFixed(140), AppUtils.toFixed(1000));

	// -------------------------------------------------- gear/torque map --
	// Gear 0 = neutral, 1..5 = forward gears with decreasing ratio
	private final int[] gearRatios = {
		AppUtils.parseFixed("0"), AppUtils.parseFixed("2.66"), AppUtils.parseFixed("1.78"),
		AppUtils.parseFixed("1.30"), AppUtils.parseFixed("1.0"), AppUtils.parseFixed("0.74")
	};

	/**
	 * Highest gear index, 5; it bounds automatic upshifts and the rows that scaleSlots touches.
	 */
	private final int maxGear = gearRatios.length - 1;
	/**
	 * Per-gear torque curve, one row per gear and one column per 1000 rpm; lookupTorque picks the
	 * column from rpm / 1000 and treats columns past a row's end as zero torque. Rows have
	 * different lengths, so gear 4 gives no torque from 6000 rpm while gear 1 stops at 7000.
	 * configure copies and scales it into slotValues.
	 */
	private final int[][] slotTemplate = {
		{0, 0},
		{0, 800, 1000, 800, 0, 0, 0},
		{0, 600, 800, 600, 0, 0, 0},
		{0, 500, 650, 500, 0, 0, 0},
		{0, 450, 500, 450, 0, 0},
		{0, 400, 420, 440, 480, 460, 0}
	};

	/**
	 * Per car type, the x boundaries of the four frames in the car image strip; frame q spans
	 * offsets q to q+1, so type 0 frame 1 is 37 − 15 = 22 pixels wide.
	 */
	private final byte[][] imageOffsets = {
		{0, 15, 37, 61, 88},
		{0, 15, 39, 66, 96},
		{0, 15, 37, 64, 93},
		{0, 16, 39, 69, 102}
	};

	/**
	 * Per car type, the height of each of the four frames; it is swapped with the width for the
	 * rotated quarters.
	 */
	private final byte[][] imageHeights = {
		{25, 25, 24, 22},
		{30, 30, 27, 23},
		{30, 29, 27, 22},
		{33, 33, 30, 23}
	};
	/**
	 * Boundaries of the eight boost-flame frames in the track's nos image, used the same way as
	 * imageOffsets; frame 2 spans 8 to 14, six pixels.
	 */
	private final byte[] xOffsets = {0, 4, 8, 14, 19, 25, 30, 37, 45};
	/**
	 * Height of each boost-flame frame, or its width when the flame is drawn in a rotated quarter.
	 */
	private final byte[] cellWidths = {5, 6, 6, 8, 6, 7, 6, 4};
	/**
	 * Flame offsets from the car centre for the unrotated quarter; drawSprite swaps and negates
	 * them for the other three quarters, indexing them by the same frame number as yShifts.
	 */
	private final byte[] xShifts = {-5, -5, -12, -12, -15, -15, -19, -19};
	private final byte[] yShifts = {13, 13, 9, 9, 4, 4, 0, 0};
	/**
	 * Cumulative slice boundaries across the smoke image: the skid trail shows one slice per trail
	 * point, 11, 12, 7 and 4 pixels wide from the oldest point to the newest.
	 */
	private final byte[] clipOffsets = {0, 4, 11, 23, 34};
	/**
	 * Live fixed-point torque table with the same shape as slotTemplate; it is zero until
	 * configure runs, and every scaleSlots call multiplies it in place, so the factors compound.
	 */
	private int[][] slotValues;  // live tuning values, reset from template
	/**
	 * Ring buffer of the last four points 10 pixels behind the car along targetAngle; trailIndex
	 * is the next slot to overwrite, which is also the oldest point.
	 */
	private int[][] trail = new int[4][2];
	private GameMidlet midlet;
	private RaceScreen track;
	private Image carImage;
	/**
	 * Time of the last accepted steering step; steerLeft and steerRight refuse another step within
	 * 130 ms unless the limit is bypassed.
	 */
	private long lastShiftMs;
	private int posX, posY;       // fixed-point world position
	private int viewWidth, viewHeight;
	private int frameCount;
	private int netForce;
	/**
	 * Fixed-point engine speed, recomputed from speed on each racing tick and floored at 1000
	 * there.
	 */
	private int rpm;
	private int speed;
	/**
	 * Heading the car is turning toward; the steering methods set it to angleFor(angleIndex), and
	 * heading moves to it one steerStep at a time.
	 */
	private int targetAngle;
	private int lapTime;
	private int bestLap;
	private int driveForce, reservedInt, tempForce;
	private int gearPosition, transmissionForce, dragForce;
	private int engineTorque, rollingLoss, boostLeft;
	private int dx, dy;           // last delta
	private int prevX, prevY;
	private int surfaceType;
	private int anchorX, anchorY;
	private int lastDist;
	private int lastEvent;
	private int idleTicks;
	private int heading;
	private int optionFlags;
	/**
	 * Pixel distance along the heading to the next corner marker found by findClearProbe;
	 * findSteerAngle probes from halfway there.
	 */
	private int probeDistance;
	/**
	 * Ticks since the last computer-driven turn ended; −1 stops the count, and the drift checks
	 * start once it passes 5.
	 */
	private int turnTimer;
	private int trailIndex;
	/**
	 * Ticks since a turn ended on a marker tile; values 0 to 3 block a new marker turn, and −1
	 * means no block.
	 */
	private int cornerTimer;
	private short colorSlot4;
	private short colorSlot6;
	private short colorSlot7;
	private short colorSlot5;
	private short colorSpare;
	// ---- 1-byte ----
	private byte gear;
	private byte lapsCompleted;
	private byte carType;          // 0..3
	private byte reservedByte;
	/**
	 * Index 0 moves the car straight up (posY falls); increasing the index turns the heading
	 * clockwise on screen.
	 */
	private byte angleIndex;       // 0..15 quantised heading
	private byte mode;             // 0=idle, 1=racing
	private byte checkpoint;
	/**
	 * Consecutive ticks in which the distance to the anchor grew; any tick that does not increase
	 * it resets the count to 0.
	 */
	private byte stuckTicks;
	private byte place;
	private byte steerState;       // 0=straight, 1=steering right, 2=steering left
	private byte autoSteer;        // 1=auto taking a right turn, 2=auto left
	/**
	 * Quarter-turn target index chosen by chooseAutoAngle; isLaneClear probes in its direction.
	 */
	private byte autoAngle;
	/**
	 * Wall hits counted in checkTile while humanControlled is true; more than 15 force a computer
	 * turn.
	 */
	private byte wallHits;
	private boolean humanControlled;
	private boolean boosting;
	private boolean manualGears;
	/**
	 * Set by collideWith when a car with humanControlled false is already heading away from the
	 * car it overlaps; coast then skips the slowdown. Cleared at the start of each collision test.
	 */
	private boolean collided;
	private boolean raceStarted;
	private boolean isDrifting;
	private boolean probeLeft;

	// ---------------------------------------------------------------- ctor --
	/** cstr. */
	public Car(final GameMidlet newMidlet, final RaceScreen newTrack,
		final boolean newHumanControlled,
		final int tile0Width, final int viewHeigth) {

		// Only stores references and view sizes and allocates slotValues in the template's shape;
		// the car cannot race until configure fills the table and loads the sprite.
		midlet = newMidlet;
		track = newTrack;

		humanControlled = newHumanControlled;
		viewWidth = tile0Width;
		viewHeight = viewHeigth;

		lapsCompleted = 0;
		frameCount = 0;
		boosting = false;

		mode = 0;
		angleIndex = 0;
		heading = targetAngle = angleFor(angleIndex);

		// Rows get the template's ragged lengths, so save and load, which walk slotValues, move
		// the same 36 ints.
		slotValues = new int[slotTemplate.length][];
		for (int i = 0; i < slotValues.length; i++) {
			slotValues[i] = new int[slotTemplate[i].length];
		}
	}

	/**
	 * Prepares the car for a race: resets physics, lap, steering and AI state, rebuilds the torque
	 * table from the template and applies the option bits of newFlags. The torque scaling
	 * compounds: car type (1 + 0.25 × type), then the engine option (×1.1), then a place-based
	 * factor on gears 0 to 4. For type 2 with the engine option, a human-flagged car in place 3
	 * with automatic gears turns gear 1's 1000 into 1000 × 1.5 × 1.1 × 1.36 ≈ 2244.
	 */
	public final void configure(final byte newCarType, final int x, final int y,
		final int newFlags, final byte newPlace, final boolean newManualGears,
		final int newSurfaceType, final boolean raceMode) {

		carType = newCarType;
		place = newPlace;
		manualGears = newManualGears;
		optionFlags = newFlags;
		surfaceType = newSurfaceType;

		// Copy first, then convert to fixed point, so the template keeps its plain integers for
		// the next configure.
		for (int i = 0; i < slotValues.length; i++) {
			System.arraycopy(slotTemplate[i], 0,
				slotValues[i], 0, slotTemplate[i].length);
		}

		for (int i = 0; i < slotValues.length; i++) {
			for (int j = 0; j < slotValues[i].length; j++) {
				slotValues[i][j] = AppUtils.toFixed(slotValues[i][j]);
			}
		}

		// maxSpeedFor(0) is 1, so type 0 keeps the template values, while type 3 scales them by
		// 1.75.
		scaleSlots(0, maxGear, maxSpeedFor(carType));

		probeLeft = false;
		isDrifting = false;
		raceStarted = false;
		probeDistance = 0;
		turnTimer = -1;
		lastShiftMs = 0;
		transmissionForce = 0;
		gearPosition = 0;
		tempForce = 0;
		driveForce = 0;
		speed = 0;
		rpm = 0;
		netForce = 0;
		bestLap = 0;
		lapTime = 0;
		prevY = 0;
		prevX = 0;
		dy = 0;
		dx = 0;
		boostLeft = 0;
		rollingLoss = 0;
		engineTorque = 0;
		dragForce = 0;
		heading = 0;
		idleTicks = 0;
		lastEvent = 0;
		gear = 0;
		stuckTicks = 0;
		checkpoint = 0;
		autoAngle = 0;
		autoSteer = 0;
		steerState = 0;
		trailIndex = 0;
		wallHits = 0;
		lapsCompleted = 0;
		frameCount = 0;
		boosting = false;
		mode = 0;
		// Outside race mode angleIndex keeps its previous value, so the car starts facing where it
		// was.
		if (raceMode) {
			angleIndex = 0;
		}
		heading = targetAngle = angleFor(angleIndex);

		// refresh reads optionFlags, which is already set above, to pick the colour slots before
		// the sprite is rebuilt.
		refresh();

		// booster option or a quick race
		if ((optionFlags & 2) > 0 || (track != null && track.isQuickRace())) {
			// Boost is counted in physics ticks: updatePhysics uses one unit per boosted tick, so
			// 200 lasts 200 ticks.
			boostLeft = 200;
		} else {
			boostLeft = 0;
		}

		// engine option
		if ((optionFlags & 1) > 0) {
			// Applied after the type scaling, so both factors multiply into every gear row.
			scaleSlots(0, maxGear, AppUtils.parseFixed("1.1"));
		}

		// tyre option
		if ((optionFlags & 4) > 0) {
			surfaceGrip = AppUtils.parseFixed("0.77");
		} else {
			surfaceGrip = AppUtils.parseFixed("0.7");
		}

		// body kit option
		if ((optionFlags & 8) > 0) {
			dragB = AppUtils.parseFixed("0.1");
		} else {
			dragB = AppUtils.parseFixed("0.4257");
		}

		setPosX(x);
		setPosY(y);
		speed = 0;
		// Checkpoint numbering starts at 1 for a fresh race.
		checkpoint = 1;
		if (humanControlled && !manualGears) {
			// Only rows 0 to maxGear − 1 are scaled, so the top gear keeps its curve. accelFor(1)
			// is 1.5 and each later grid place takes 0.07 off, so place 5 gets 1.22.
			scaleSlots(0, maxGear - 1, accelFor(this.place));
		}
		if (!humanControlled) {
			// Cars with humanControlled false get 0.9 on the same rows instead.
			scaleSlots(0, maxGear - 1, AppUtils.parseFixed("0.9"));
		}
	}
	// ------------------------------------------------------------- update --
	/** Called periodically (every tick). */
	public final void update(final int elapsedMs) {

		// frameCount drives the steering cadence, the flame animation and coast's sound gate.
		frameCount++;

		// Mode 0 waits on the grid and mode 1 races; other values do nothing.
		switch (mode) {
			case 0:
				// idle at start, rev on throttle
				if (track.lastAction == Canvas.UP && !humanControlled) {
					// Revs rise by 250 per tick while UP is held, with no cap here; the racing
					// branch recomputes rpm from speed on its first tick.
					rpm = rpm + AppUtils.toFixed(250);
				}
				break;

			case 1:
				// lapTime accumulates milliseconds; completeLap moves it into bestLap.
				lapTime = lapTime + elapsedMs;
				// Heading closes on targetAngle by one step on frames where frameCount % 4 % 2 is
				// 1 (frames 1 and 3 of every 4). When raining the test is frameCount % 5 % 2
				// (frames 1 and 3 of every 5), so turns are slower in rain.
				if (heading == targetAngle) {
					steerState = 0;
				} else if (frameCount % (track.isRaining()
					? 5 : 4) % 2 == 1) {
				if (steerState == 1) {
					heading = heading + steerStep;
					// Wrap into 0 to 16 × steerStep so heading stays comparable with targetAngle.
					if (heading >= AppUtils.fixedMultiply(AppUtils.toFixed(16), steerStep)) {
						heading -= AppUtils.fixedMultiply(AppUtils.toFixed(16), steerStep);
					}
				} else if (steerState == 2) {
					heading = heading - steerStep;
					if (heading < 0) {
						heading += AppUtils.fixedMultiply(AppUtils.toFixed(16), steerStep);
					}
				}
			}

			// last input
			lastEvent = track.lastAction;

			// Cars with humanControlled false follow keys. Steering keys run no physics, so
			// netForce keeps its last value for the speed step below; DOWN sets it to −20 to
			// brake.
			if (!humanControlled) {
				if (lastEvent == Canvas.LEFT) {
					steerLeft(1, true);
				} else if (lastEvent == Canvas.RIGHT) {
					steerRight(1, true);
				} else if (track.lastAction == Canvas.DOWN) {
					netForce = -(AppUtils.toFixed(20));
				} else if (track.lastAction == Canvas.FIRE) {
					setBoosting(true);
					updatePhysics();
				} else {
					if (isBoosting()) {
						setBoosting(false);
					}
					updatePhysics();
				}
			} else {
				// Cars with humanControlled true are driven by updateAi, which sets netForce
				// itself.
				updateAi();
			}

			// A netForce of 10 adds 1.4 to speed; the result is then clamped to 0 to maxSpeed, so
			// braking never reverses the car.
			speed += AppUtils.fixedMultiply(netForce, hardLimit);

			if (speed < 0) {
				speed = 0;
			}
			speed = Math.min(maxSpeed, speed);
			// rpm follows speed through the current gear ratio: a higher gear gives a lower rpm at
			// the same speed, which is how the 3700 and 2500 shift thresholds walk the car through
			// the gears.
			gearPosition = AppUtils.fixedDivide(speed, gearRatio);
			rpm = AppUtils.fixedMultiply(gearPosition, gearRatios[gear]);
			rpm = AppUtils.fixedMultiply(rpm, loadFactor);
			// converting from rev per second to rev per minute
			rpm = AppUtils.fixedMultiply(rpm, AppUtils.toFixed(60));
			rpm = AppUtils.fixedDivide(rpm, 25776);
			// The 1000 floor keeps lookupTorque at column 1 or above, so a stopped car in gear 1
			// still gets torque.
			rpm = Math.max(AppUtils.toFixed(1000), rpm);
			// Automatic gearbox: at most one shift per tick, and only when netForce is non-zero.
			if (shouldShiftUp() && !manualGears) {
				shiftUp();
			} else if (shouldShiftDown() && !manualGears) {
				shiftDown();
			}

			// position at current speed and angle
			prevX = AppUtils.fixedToInt(posX);
			prevY = AppUtils.fixedToInt(posY);
			// Heading 0 moves straight up: x grows with the sine and y shrinks with the cosine,
			// each scaled by speed / 3.
			posX += AppUtils.fixedDivide(AppUtils.fixedMultiply(speed,
				AppUtils.fixedSinFromAngle(heading)), tickScale);
			posY -= AppUtils.fixedDivide(AppUtils.fixedMultiply(speed,
				AppUtils.fixedCos(heading)), tickScale);

			// distance to the anchor
			dx = AppUtils.fixedToInt(posX) - anchorX;
			dy = AppUtils.fixedToInt(posY) - anchorY;

			final int dist;
			// A growing distance counts toward isMoving's 15-tick limit; any tick that does not
			// increase it resets the count.
			if ((dist = AppUtils.fixedSqrt((dx * dx) + (dy * dy))) > lastDist) {
				stuckTicks++; // moving away from the anchor
			} else {
				stuckTicks = 0;
			}
			lastDist = dist;

			// Trail point 10 pixels behind the car, computed from targetAngle rather than heading.
			trail[trailIndex][0] = AppUtils.fixedToInt(posX - AppUtils.fixedMultiply(
				AppUtils.toFixed(10), AppUtils.fixedSinFromAngle(targetAngle)));
			trail[trailIndex][1] = AppUtils.fixedToInt(posY + AppUtils.fixedMultiply(
				AppUtils.toFixed(10), AppUtils.fixedCos(targetAngle)));
			trailIndex++;
			if (trailIndex == 4) {
				trailIndex = 0;
			}
			break;

			default:
				break;
		}
	}

	public final void setRaceStarted(final boolean newRaceStarted) {
		raceStarted = newRaceStarted;
	}
	public final int getLastDist() {
		return lastDist;
	}
	/** Fewer than 15 ticks in a row moving away from the anchor. */
	public final boolean isMoving() {
		// True while fewer than 15 ticks in a row moved away from the anchor, so the car counts as
		// not moving from the 15th such tick.
		if (stuckTicks < 15) {
			return true;
		}
		return false;
	}
	/** Still near the anchor? */
	public final boolean isClose() {
		// Uses the distance stored by the last racing tick; it is not recomputed here.
		if (lastDist < 128) {
			return true;
		}
		return false;
	}
	/** Sets the race place, 1 for the leader; configure starts it at the grid slot. */
	public final void setPlace(final byte newPlace) {
		place = newPlace;
	}

	/** Returns the race place. */
	public final byte getPlace() {
		return place;
	}

	/** Sets the anchor point used for distance checks. */
	public final void setAnchor(final short[] pos) {
		anchorX = pos[0];
		anchorY = pos[1];
	}

	public final void setCheckpoint(final byte newCheckpoint) {
		checkpoint = newCheckpoint;
	}

	public final byte getCheckpoint() {
		return checkpoint;
	}

	/**
	 * Gear 1 makes the gear ratio non-zero from the first racing tick; gear 0's ratio is 0 and
	 * gives no drive force.
	 */
	public final void enterRaceMode() {
		mode = 1;
		gear = 1;
	}

	/**
	 * Drops to neutral and stops the car; bestLap and the lap count are kept.
	 */
	public final void enterIdleMode() {
		mode = 0;
		gear = 0;
		speed = 0;
		lapTime = 0;
	}

	public final void completeLap() {
		// bestLap 0 means no lap yet, so the first finished lap always becomes the best.
		lapsCompleted++;
		if (lapTime < bestLap || bestLap == 0) {
			bestLap = lapTime;
		}
		lapTime = 0;
	}
	/** Draws the car, its boost flame and skid trail relative to the view. */
	public final void draw(final Graphics g, final SmallFontRenderer painter,
		final int camX,
		final int camY,
		final boolean warpAlpha, final int width,
		final int limit, final boolean lowered) {
		// Frame column within the sprite strip; angleIndex / 4 then picks which quarter-turn
		// rotation is applied.
		final int quadrant = getQuadrant();

		// Off-screen cars skip all drawing, including the flame and the trail.
		if (!overlaps(camX, camY, quadrant)) {
			return;
		}
		if (boosting) {
			// The flame is drawn first so the car body covers it.
			drawSprite(g, painter, quadrant, camX,
				camY);
		}

		// Top-left of the car's frame box, centred on its position; width and height swap for the
		// rotated quarters.
		int xPos = AppUtils.fixedToInt(posX) - camX
			- (getSpriteWidth(quadrant, false) >> 1);
		int yPos = AppUtils.fixedToInt(posY) - camY
			- (getSpriteHeight(quadrant, false) >> 1);

		// lowered shifts the body 20 pixels down but leaves the flame and trail where they are.
		if (lowered) {
			yPos += 20;
		}
		int w = getSpriteWidth(quadrant, false);
		int sx = 0;
		int sy = 0;
		// rotated sprite images

		switch (angleIndex / 4) {
		// Each quarter offsets the whole image so the wanted frame lands at (xPos, yPos) after
		// rotation, and the clip set below hides the rest of the strip. In quarter 0 frame q
		// starts at imageOffsets[q], so the image is drawn that far to the left.
		case 1:
			sx = xPos - (carImage.getHeight() - getSpriteWidth(quadrant,
					false));
			sy = yPos - imageOffsets[carType][quadrant];
			break;
		case 2:
			sx = xPos - (carImage.getWidth()
					- imageOffsets[carType][quadrant + 1]);
			sy = yPos - (carImage.getHeight() - getSpriteHeight(quadrant,
					false));
			break;
		case 3:
			sx = xPos;
			sy = yPos - (carImage.getWidth()
					- imageOffsets[carType][quadrant + 1]);
			break;
		default:
			sx = xPos - imageOffsets[carType][quadrant];
			sy = yPos;
			break;
		}
		// horizontal clipping
		if (warpAlpha) {
			// warpAlpha limits drawing to the band from width to limit. A car wholly left of width
			// gets zero width, one straddling it is moved to start at width, one past limit is
			// hidden, and one crossing limit is cut there.
			if (xPos + w < width) {
				w = 0;
			} else if (xPos < width) {
				xPos = width;
			} else if (xPos > limit) {
				xPos = limit;
				w = 0;
			} else if (xPos + w > limit) {
				w = limit - xPos;
			}
		}
		// draw the skid trail while turning
		if (track != null && Math.abs(heading - targetAngle)
				> AppUtils.skidAngleMin && Math.abs(heading - targetAngle)
				< AppUtils.skidAngleMax) {
			// Drawn only while the heading lags the target by an amount inside AppUtils' skid
			// range. The loop runs oldest point first, and each point shows one slice of the smoke
			// image, shifted left by clipOffsets[3 − i] so that slice falls inside the clip.
			for (int i = 0; i < trail.length; i++) {
				int pos = trailIndex + i;
				if (pos > 3) {
					pos -= 4;
				}
				g.setClip(trail[pos][0]
						- camX, trail[pos][1]
						- camY, clipOffsets[trail.length - i]
						- clipOffsets[trail.length - 1 - i],
					track.getSmokeImage().getHeight());
				g.clipRect(trail[pos][0]
						- camX, trail[pos][1]
						- camY, clipOffsets[trail.length - i]
						- clipOffsets[trail.length - 1 - i],
					track.getSmokeImage().getHeight());
				// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
				g.drawImage(track.getSmokeImage(), trail[pos][0]
						- camX - clipOffsets[3 - i],
					trail[pos][1] - camY, 20);
			}
		}

		g.setClip(xPos, yPos, w, getSpriteHeight(
			quadrant, false));
		g.clipRect(xPos, yPos, w, getSpriteHeight(
			quadrant, false));

		// getClipInset supplies the per-quarter value passed to drawImageRegion for the rotation.
		painter.drawImageRegion(carImage, sx, sy, 20, getClipInset());
		if (track != null) {
			// Restores the full-view clip so later drawing is not limited to the car's box;
			// skipped when there is no track.
			g.setClip(0, 0, track.getViewWidth(), track.getViewHeight());
			g.clipRect(0, 0, track.getViewWidth(), track.getViewHeight());
		}
	}
	// -------------------------------------------------------- help methods --
	public final int getHitWidth() {
		return getSpriteWidth(getQuadrant(), false);
	}
	public final int getHitHeight() {
		return getSpriteHeight(getQuadrant(), false);
	}
	public final byte getCarType() {
		return carType;
	}
	/**
	 * Tests the car's frame box, centred on its position, against a view of viewWidth × viewHeight
	 * whose top-left is (left, top); the third argument is a frame column, not a coordinate.
	 */
	public final boolean overlaps(final int left, final int top, final int sx) {
		if (getPosX() + (getSpriteWidth(sx, false) >> 1) < left
			|| getPosY() + (getSpriteHeight(sx, false) >> 1) < top
			|| getPosX() - (getSpriteWidth(sx, false) >> 1) > left + viewWidth
			|| getPosY() - (getSpriteHeight(sx, false) >> 1) > top + viewHeight) {
			return false;
		}
		return true;
	}

	public final int getPosX() {
		return AppUtils.fixedToInt(posX);
	}
	public final void setPosX(final int newPosX) {
		posX = AppUtils.toFixed(newPosX);
	}
	public final void setPosY(final int newPosY) {
		posY = AppUtils.toFixed(newPosY);
	}
	public final int getPosY() {
		return AppUtils.fixedToInt(posY);
	}

	/**
	 * Moves the target one step anticlockwise; the heading follows in update when byKey is true,
	 * or snaps to it at once when false. A stopped car cannot steer. Steps less than 130 ms apart
	 * are dropped unless humanControlled is true or key is 3, the code moveCar uses for wall
	 * bounces.
	 */
	public final void steerLeft(final int key, final boolean byKey) {
		// cannot turn while static
		if (speed == 0) {
			return;
		}

		idleTicks = 0;

		// update angle index
		final long rt = System.currentTimeMillis();
		if (humanControlled || key == 3 || rt - lastShiftMs > 130) {
			angleIndex--;
			// update to the quantised angle
			if (angleIndex < 0) {
				angleIndex = 15;
			}
			steerState = 2;
			targetAngle = angleFor(angleIndex);
			lastShiftMs = rt;
			if (!byKey) {
				heading = targetAngle;
			}
		}
	}

	/**
	 * Mirror of steerLeft: one step clockwise, wrapping 15 to 0, with the same stop and 130 ms
	 * rules.
	 */
	public final void steerRight(final int key, final boolean byKey) {
		// cannot turn while static
		if (speed == 0) {
			return;
		}

		idleTicks = 0;

		// update angle index
		final long rt = System.currentTimeMillis();
		if (humanControlled || key == 3 || rt - lastShiftMs > 130) {
			angleIndex++;

			// update to the quantised angle
			if (angleIndex > 15) {
				angleIndex = 0;
			}
			steerState = 1;
			targetAngle = angleFor(angleIndex);
			lastShiftMs = rt;
			if (!byKey) {
				heading = targetAngle;
			}
		}
	}

	/**
	 * Advances the target one step clockwise without touching heading, steerState or the steering
	 * timer, and works even when the car is stopped.
	 */
	public final void stepAngle() {
		// update angle index
		angleIndex++;

		// update to the quantised angle
		if (angleIndex > 15) {
			angleIndex = 0;
		}
		targetAngle = angleFor(angleIndex);
	}

	public final boolean canShiftUp() {
		if (gear < maxGear) {
			return true;
		} else {
			return false;
		}
	}

	/** Advance gear; returns the sign of the rpm distance to 3700. */
	public final byte shiftUp() {
		if (gear < 5) {
			gear++;
		}

		final int diff;
		// rpm is still the value computed before this shift. A value within 50 of 3700 returns 0,
		// above returns 1 and below returns −1: 3760 rpm gives 1.
		if (Math.abs(diff = AppUtils.fixedToInt(rpm) - 3700) <= 50) {
			return 0;
		} else if (diff > 0) {
			return 1;
		}
		return -1;
	}

	/** Downshift. */
	public final void shiftDown() {
		if (gear > -1) {
			gear--;
		}
	}

	public final int getRpmGear() {
		// Integer rpm / 720: 3700 rpm reads 5 and idle at 1000 reads 1.
		return AppUtils.fixedToInt(rpm) / 720;
	}

	public final int getDisplaySpeed()  {
		return AppUtils.fixedToInt(AppUtils.fixedMultiply(speed, AppUtils.parseFixed("2.24")));
	}

	public final int getGear() {
		return gear;
	}
	/**
	 * With no boost left the request is refused and a message is shown, even when the call turns
	 * boost off; the sound plays only on a change from off to on.
	 */
	public final void setBoosting(boolean newBoosting) {
		if (boostLeft <= 0) {
			track.showMessage(AppUtils.getText(26));
			newBoosting = false;
		}

		if (!boosting && newBoosting) {
			track.playSound(2);
		}
		boosting = newBoosting;
	}

	public final boolean isBoosting() {
		return boosting;
	}

	public final boolean isLowBoost() {
		if (boostLeft < 20) {
			return true;
		} else {
			return false;
		}
	}

	public final int getBoostLeft() {
		return boostLeft;
	}

	public final int angleFor(final int index) {
		// Index to angle: index 4 is a quarter turn (4 × 22.5) and index 8 a half turn.
		return AppUtils.fixedMultiply(AppUtils.toFixed(index), steerStep);
	}

	public final byte getAngleIndex() {
		return angleIndex;
	}

	/**
	 * Recomputes the colour slots from optionFlags, then rebuilds the sprite; the order matters
	 * because loadImageBytes tints with those slots.
	 */
	public final void refresh() {
		initPalettes();
		loadImage();
	}

	/**
	 * Maps a 3-bit colour option to a packed colour; 7 and any other value fall to the default.
	 */
	public final short paletteFor(final int option) {
		switch (option) {
		case 0:
			return -256;
		case 1:
			return -368;
		case 2:
			return -16;
		case 3:
			return -3949;
		case 4:
			return -4004;
		case 5:
			return -1366;
		case 6:
			return -1;
		default:
			return -4096;
		}
	}

	public final String getLapTimeText() {
		return AppUtils.formatTime(lapTime);
	}

	public final String getBestLapText() {
		return AppUtils.formatTime(bestLap);
	}

	public final boolean isCollided() {
		return collided;
	}

	public final int getBestLap() {
		return bestLap;
	}

	public final byte getLapsCompleted() {
		return lapsCompleted;
	}

	public final byte getCarModel() {
		return carType;
	}

	public final String getCarName() {
		// Text ids 19 to 22 name the four car types; any other type gets an empty name.
		switch (carType) {
		case 0:
			return AppUtils.getText(19);
		case 1:
			return AppUtils.getText(20);
		case 2:
			return AppUtils.getText(21);
		case 3:
			return AppUtils.getText(22);
		default:
			return "";
		}
	}

	/** Tests for overlap with another car's box and pushes this car away. */
	public final boolean collideWith(final int x, final int y, final int w,
		final int h, final byte orientation) {
		// (x, y) is the other car's centre and w × h its box, and both boxes are centred on their
		// positions. On overlap the car is pushed 12 pixels away along each axis where the two
		// boxes' top-left corners differ.
		collided = false;
		int dir = 0;
		final int left = x - (w >> 1);
		final int top = y - (h >> 1);
		final int width = getHitWidth();
		final int height = getHitHeight();
		final int myLeft = getPosX() - (width >> 1);
		final int myTop = getPosY() - (height >> 1);
		if (left < myLeft + width && left + w > myLeft
			&& top < myTop + height && top + h > myTop) {
			// For cars with humanControlled false, a point dist ahead along the heading is
			// projected. If that point is farther from the other box's top-left than the car is
			// now, the car is already heading away, so collided is set and coast will not slow it.
			if (!humanControlled) {
				final int toX = getPosX() - left;
				final int toY = getPosY() - top;
				final int dist = AppUtils.fixedSqrt(toX * toX + toY * toY);
				final int aheadX = getPosX() + AppUtils.fixedToInt(AppUtils.fixedMultiply(
					AppUtils.toFixed(dist), AppUtils.fixedSinFromAngle(heading)));
				final int aheadY = getPosY() - AppUtils.fixedToInt(AppUtils.fixedMultiply(
					AppUtils.toFixed(dist), AppUtils.fixedCos(heading)));
				final int aheadDx = aheadX - left;
				final int aheadDy = aheadY - top;
				// moving away from the other car
				if (AppUtils.fixedSqrt(aheadDx * aheadDx + aheadDy * aheadDy) > dist) {
					collided = true;
				}
			}
			// dir bits as moveCar reads them: 2 pushes left, 8 right, 4 up and 1 down. With the
			// other box to the right and below, dir is 2 | 4 = 6, a push up and to the left.
			dx = left - myLeft;
			dy = top - myTop;
			if (dx > 0) {
				dir = 2;
			} else if (dx < 0) {
				dir = 8;
			}
			if (dy > 0) {
				dir |= 4;
			} else if (dy < 0) {
				dir |= 1;
			}
			// orientation becomes this car's angleIndex when humanControlled is false.
			moveCar(dir, 12, true, false, orientation);
			return true;
		}
		return false;
	}

	/** Walks the path from the last to the current position and handles the first wall tile hit. */
	public final void checkWallCollision() {
		// Value passed to every hasFlag test. Tiles are 16 pixels square, so pixel (37, 50) reads
		// tile (2, 3).
		final byte row = track.getTrackX();
		final int fromX = prevX;
		final int fromY = prevY;
		final int toX = getPosX();
		final int toY = getPosY();
		// Walks one pixel at a time from the previous position to the current one and stops at the
		// first wall tile whose checkTile response is non-zero, so walls between the two positions
		// are tested too. With no movement there is nothing to test.
		if (toX - fromX == 0) {
			if (toY - fromY == 0) {
				return;
			}
			final int step = toY > fromY ? 1 : -1;
			for (int i = 0; i <= Math.abs(toY - fromY); i++) {
				final int cy = fromY + i * step;
				final short tile = track.getTile(fromX / 16, cy / 16);
				if (AppUtils.hasFlag(tile, row, surfaceType)
					&& checkTile(tile, fromX, cy) > 0) {
					return;
				}
			}
		} else {
			// Diagonal path: walks two parallel lines, one offset by (sideX, −sideY) from the path
			// and one by the opposite offset, each offset about 2 pixels long, stepping x and
			// computing y from slope and intercept.
			if (toY - fromY != 0) {
				// two parallel lines, offset sideways from the path
				final int sideX = AppUtils.fixedToInt(AppUtils.fixedMultiply(AppUtils.fixedCos(heading
					+ AppUtils.angleToUnits(AppUtils.toFixed(90))), AppUtils.toFixed(2)));
				final int sideY = AppUtils.fixedToInt(AppUtils.fixedMultiply(AppUtils.fixedSinFromAngle(heading
					+ AppUtils.angleToUnits(AppUtils.toFixed(90))), AppUtils.toFixed(2)));
				final int x0 = fromX + sideX;
				final int x1 = toX + sideX;
				final int y0 = fromY - sideY;
				final int y1 = toY - sideY;
				final int slope = AppUtils.fixedDivide(AppUtils.toFixed(y1 - y0), AppUtils.toFixed(x1 - x0));
				final int intercept = AppUtils.toFixed(y0) - AppUtils.fixedMultiply(slope, AppUtils.toFixed(x0));
				final int step = x1 > x0 ? 1 : -1;
				for (int i = 0; i <= Math.abs(x1 - x0); i++) {
					final int cx = x0 + i * step;
					final int cy = AppUtils.fixedToInt(AppUtils.fixedMultiply(slope, AppUtils.toFixed(cx)) + intercept);
					final short tile = track.getTile(cx / 16, cy / 16);
					if (AppUtils.hasFlag(tile, row, surfaceType)
						&& checkTile(tile, cx, cy) > 0) {
						// A hit on the first line ends only that line; the second line is still
						// walked.
						break;
					}
				}
				final int x2 = x0 - sideX * 2;
				final int x3 = x1 - sideX * 2;
				final int y2 = y0 + sideY * 2;
				final int y3 = y1 + sideY * 2;
				final int slope2 = AppUtils.fixedDivide(AppUtils.toFixed(y3 - y2), AppUtils.toFixed(x3 - x2));
				final int intercept2 = AppUtils.toFixed(y2) - AppUtils.fixedMultiply(slope2, AppUtils.toFixed(x2));
				final int step2 = x3 > x2 ? 1 : -1;
				for (int i = 0; i <= Math.abs(x3 - x2); i++) {
					final int cx = x2 + i * step2;
					final int cy = AppUtils.fixedToInt(AppUtils.fixedMultiply(slope2, AppUtils.toFixed(cx)) + intercept2);
					final short tile = track.getTile(cx / 16, cy / 16);
					if (AppUtils.hasFlag(tile, row, surfaceType)
						&& checkTile(tile, cx, cy) > 0) {
						return;
					}
				}
				return;
			}
			if (toX - fromX == 0) {
				return;
			}
			final int step = toX > fromX ? 1 : -1;
			for (int i = 0; i <= Math.abs(toX - fromX); i++) {
				final int cx = fromX + i * step;
				final short tile = track.getTile(cx / 16, fromY / 16);
				if (AppUtils.hasFlag(tile, row, surfaceType)
					&& checkTile(tile, cx, fromY) > 0) {
					return;
				}
			}
		}
	}

	/**
	 * Takes 15% off speed and drops gears above 3 to 3, without moving the car.
	 */
	public final void slowDown() {
		speed -= AppUtils.fixedMultiply(speed, coastDecay);
		if (gear > 3) {
			gear = 3;
		}
	}

	public final boolean hasManualGears() {
		return manualGears;
	}

	public final boolean isIdle() {
		if (mode == 0) {
			return true;
		}
		return false;
	}

	/** Stores an option value in its bit field of the option flags. */
	public final void setOption(final int index, final int value) {
		// Bits 0 to 3 are single on/off options that configure reads as engine, booster, tyres and
		// body kit. Indexes 4 to 7 are 3-bit colour fields at bits 4, 7, 10 and 13. Each case
		// clears its field before OR-ing in the new value, so index 5 with value 3 sets bits 7 to
		// 9 to 011. refresh then rebuilds the sprite in the new colours.
		switch (index) {
		case 0:
			optionFlags = optionFlags & 0xffffe | value;
			break;
		case 1:
			optionFlags = optionFlags & 0xffffd | value << 1;
			break;
		case 2:
			optionFlags = optionFlags & 0xffffb | value << 2;
			break;
		case 3:
			optionFlags = optionFlags & 0xffff7 | value << 3;
			break;
		case 4:
			optionFlags = optionFlags & 0xfff8f | value << 4;
			break;
		case 5:
			optionFlags = optionFlags & 0xffc7f | value << 7;
			break;
		case 6:
			optionFlags = optionFlags & 0xfe3ff | value << 10;
			break;
		case 7:
			optionFlags = optionFlags & 0xf1fff | value << 13;
			break;
		default:
			break;
		}
		refresh();
	}

	public final int getOptionFlags() {
		return optionFlags;
	}

	public final short getColor(final short part) {
		switch (part) {
		case 4:
			return colorSlot4;
		case 5:
			return colorSlot5;
		case 6:
			return colorSlot6;
		default:
			return colorSlot7;
		}
	}

	public final void setAngleIndex(final byte newAngleIndex) {
		// Sets both heading and target, so the car faces the new direction at once without
		// turning.
		angleIndex = newAngleIndex;
		heading = targetAngle = angleFor(angleIndex);
	}

	/** Reads the 3-bit option field for the given slot (4..7). */
	public final byte getFlagField(final int index) {
		// The shift is 4 + 3 × (index − 4), giving 4, 7, 10 and 13 for indexes 4 to 7, which
		// matches setOption's fields.
		final int shift = 4 + 3 * (index - 4);
		return (byte) ((optionFlags & 7 << shift) >> shift);
	}

	/** Picks a random colour key different from the given one. */
	public static final int randomColor(final int current) {
		// Picks one of seven colour keys; if it equals current with its low four bits cleared, it
		// draws again, and this ends because at most one key can match.
		final int pick = AppUtils.randomInt(7);
		int color;
		switch (pick) {
		case 0:
			color = 9456;
			break;
		case 1:
			color = 96;
			break;
		case 2:
			color = 56112;
			break;
		case 3:
			color = 46800;
			break;
		case 4:
			color = 18800;
			break;
		case 5:
			color = 37440;
			break;
		default:
			color = 46832;
			break;
		}
		if (color == (current & 0xfff0)) {
			color = randomColor(current);
		}
		return color;
	}

	/**
	 * Reads fields in exactly the order save writes them, so any change to one must be made to the
	 * other. The five colour shorts read here are then overwritten by refresh, which derives them
	 * from optionFlags again. Trail, collision, timer and AI probe fields are not in the record
	 * and keep their current values.
	 */
	public final void load(final DataInputStream stream) throws IOException {
		lastShiftMs = stream.readLong();
		posX = stream.readInt();
		posY = stream.readInt();
		frameCount = stream.readInt();
		netForce = stream.readInt();
		rpm = stream.readInt();
		speed = stream.readInt();
		targetAngle = stream.readInt();
		lapTime = stream.readInt();
		bestLap = stream.readInt();
		driveForce = stream.readInt();
		reservedInt = stream.readInt();
		tempForce = stream.readInt();
		gearPosition = stream.readInt();
		transmissionForce = stream.readInt();
		dragForce = stream.readInt();
		engineTorque = stream.readInt();
		rollingLoss = stream.readInt();
		boostLeft = stream.readInt();
		dx = stream.readInt();
		dy = stream.readInt();
		anchorX = stream.readInt();
		anchorY = stream.readInt();
		lastDist = stream.readInt();
		lastEvent = stream.readInt();
		idleTicks = stream.readInt();
		heading = stream.readInt();
		optionFlags = stream.readInt();
		dragB = stream.readInt();
		surfaceGrip = stream.readInt();
		// slotValues keeps its template shape, so this reads exactly 36 ints.
		for (int i = 0; i < slotValues.length; i++) {
			for (int j = 0; j < slotValues[i].length; j++) {
				slotValues[i][j] = stream.readInt();
			}
		}
		colorSlot4 = stream.readShort();
		colorSlot6 = stream.readShort();
		colorSlot7 = stream.readShort();
		colorSlot5 = stream.readShort();
		colorSpare = stream.readShort();
		gear = stream.readByte();
		lapsCompleted = stream.readByte();
		carType = stream.readByte();
		reservedByte = stream.readByte();
		angleIndex = stream.readByte();
		mode = stream.readByte();
		checkpoint = stream.readByte();
		stuckTicks = stream.readByte();
		place = stream.readByte();
		steerState = stream.readByte();
		autoSteer = stream.readByte();
		autoAngle = stream.readByte();
		humanControlled = stream.readBoolean();
		boosting = stream.readBoolean();
		manualGears = stream.readBoolean();
		// Rebuilds the colours and sprite for the restored carType and optionFlags.
		refresh();
	}

	/**
	 * Record layout: one long, 29 ints, 36 torque-table ints, 5 shorts, 12 bytes and 3 booleans,
	 * which is 293 bytes in all.
	 */
	public final void save(final DataOutputStream stream) throws IOException {
		stream.writeLong(lastShiftMs);
		stream.writeInt(posX);
		stream.writeInt(posY);
		stream.writeInt(frameCount);
		stream.writeInt(netForce);
		stream.writeInt(rpm);
		stream.writeInt(speed);
		stream.writeInt(targetAngle);
		stream.writeInt(lapTime);
		stream.writeInt(bestLap);
		stream.writeInt(driveForce);
		stream.writeInt(reservedInt);
		stream.writeInt(tempForce);
		stream.writeInt(gearPosition);
		stream.writeInt(transmissionForce);
		stream.writeInt(dragForce);
		stream.writeInt(engineTorque);
		stream.writeInt(rollingLoss);
		stream.writeInt(boostLeft);
		stream.writeInt(dx);
		stream.writeInt(dy);
		stream.writeInt(anchorX);
		stream.writeInt(anchorY);
		stream.writeInt(lastDist);
		stream.writeInt(lastEvent);
		stream.writeInt(idleTicks);
		stream.writeInt(heading);
		stream.writeInt(optionFlags);
		stream.writeInt(dragB);
		stream.writeInt(surfaceGrip);
		for (int i = 0; i < slotValues.length; i++) {
			for (int j = 0; j < slotValues[i].length; j++) {
				stream.writeInt(slotValues[i][j]);
			}
		}
		stream.writeShort(colorSlot4);
		stream.writeShort(colorSlot6);
		stream.writeShort(colorSlot7);
		stream.writeShort(colorSlot5);
		stream.writeShort(colorSpare);
		stream.writeByte(gear);
		stream.writeByte(lapsCompleted);
		stream.writeByte(carType);
		stream.writeByte(reservedByte);
		stream.writeByte(angleIndex);
		stream.writeByte(mode);
		stream.writeByte(checkpoint);
		stream.writeByte(stuckTicks);
		stream.writeByte(place);
		stream.writeByte(steerState);
		stream.writeByte(autoSteer);
		stream.writeByte(autoAngle);
		stream.writeBoolean(humanControlled);
		stream.writeBoolean(boosting);
		stream.writeBoolean(manualGears);
	}

	private void loadImage() {
		// Builds a new sprite from the recoloured PNG bytes on each call, replacing the previous
		// image.
		final byte[] data = loadImageBytes();
		carImage = Image.createImage(data, 0, data.length);
	}

	private int accelFor(final int index) {
		return AppUtils.parseFixed("1.5") - AppUtils.fixedMultiply(AppUtils.toFixed(index - 1), AppUtils.parseFixed("0.07"));
	}

	private int maxSpeedFor(final int index) {
		return AppUtils.toFixed(1) + AppUtils.fixedMultiply(AppUtils.toFixed(index), AppUtils.parseFixed("0.25"));
	}

	private void scaleSlots(final int fromRow, final int toRow, final int factor) {
		// The row range is inclusive, and the values are multiplied in place, so repeated calls
		// stack.
		for (int i = fromRow; i <= toRow; i++) {
			for (int j = 0; j < slotValues[i].length; j++) {
				slotValues[i][j] = AppUtils.fixedMultiply(slotValues[i][j], factor);
			}
		}
	}


	/** Computer driver: follows corner markers, drifts, and adjusts pace to the race. */
	private void updateAi() {
		// Marker bits of the tile under the car: bit 1 asks for a right turn and bit 2 for a left
		// turn.
		final byte type = track.sampleTile(getPosX(),
			getPosY(), false);

		// Both timers count up once per tick only while non-negative; −1 parks them.
		if (turnTimer >= 0) {
			turnTimer++;
		}
		if (cornerTimer >= 0) {
			cornerTimer++;
		}
		// A turn that ends on a marker tile restarts cornerTimer at 0, so new markers are ignored
		// until it reaches 4.
		final boolean prepareToTurn = cornerTimer < 0 || cornerTimer > 3;
		if (prepareToTurn && autoSteer == 0
			&& (type & 1) > 0) {
			// A drift in progress is undone with one opposite step before the new turn begins.
			if (isDrifting) {
				steerRight(0, false);
				isDrifting = false;
				turnTimer = -1;
			}
			// autoSteer records the turn direction, and cornerTimer −1 stops the block count until
			// the turn completes.
			autoSteer = 1;
			cornerTimer = -1;
			chooseAutoAngle();
		} else if (prepareToTurn && autoSteer == 0
			&& (type & 2) > 0) {
			if (isDrifting) {
				steerLeft(0, false);
				isDrifting = false;
				turnTimer = -1;
			}
			autoSteer = 2;
			cornerTimer = -1;
			chooseAutoAngle();
		} else if (autoSteer == 0 && isDrifting) {
			// While drifting, findSteerAngle looks for a wall on the probed side; a wall at 8
			// pixels or closer, or none in range (−1), ends the drift with an opposite step.
			if (!probeLeft) {
				final int diff;
				if ((diff = findSteerAngle(true)) <= 8) {
					steerRight(0, false);
					isDrifting = false;
					turnTimer = -1;
				}
			} else {
				final int diff;
				if ((diff = findSteerAngle(false)) <= 8) {
					steerLeft(0, false);
					isDrifting = false;
					turnTimer = -1;
				}
			}
		} else if (autoSteer == 0 && raceStarted && turnTimer > 5) {
			// More than five ticks after a turn, a wall 16 or more pixels away on the probed side
			// starts a one-step drift: left when the next marker is a right turn, right otherwise.
			// A closer wall, or none, parks turnTimer and stops these checks until the next turn.
			if (!probeLeft) {
				final int diff;
				if ((diff = findSteerAngle(true)) >= 16) {
					steerLeft(0, false);
					isDrifting = true;
				} else {
					turnTimer = -1;
				}
			} else {
				final int diff;
				if ((diff = findSteerAngle(false)) >= 16) {
					steerRight(0, false);
					isDrifting = true;
				} else {
					turnTimer = -1;
				}
			}
		} else if (autoSteer > 0 && isLaneClear()) {
			// follow ai steering until reached a perpendicular angleIndex

			if (autoSteer == 1) {
				// One step per tick while the lane in the autoAngle direction is clear. Key 2 is
				// not the bypass code, but humanControlled is true on this path, so the 130 ms
				// limit does not apply.
				steerRight(2, false);
			} else if (autoSteer == 2) {
				steerLeft(2, false);
			}

			// The turn ends on a cardinal index (0, 4, 8 or 12): the timers restart, the next
			// marker is probed for, and wall hits are forgiven.
			if (angleIndex % 4 == 0) {
				autoSteer = 0;
				turnTimer = 0;
				findClearProbe();
				wallHits = 0;
				if ((type & 1) > 0
						|| (type & 2) > 0) {
					cornerTimer = 0;
				}
			}
		}

		// Full physics unless turning above speed 22. A car turning in gear 4 or 5 brakes harder
		// the faster it goes, and in lower gears netForce keeps its last value.
		if (autoSteer == 0 || speed < AppUtils.toFixed(22)) {
			updatePhysics();
		} else {
			// brake in high gears while turning
			if (gear > 3) {
				if (speed > AppUtils.toFixed(53)) {
					netForce = -(AppUtils.toFixed(12));
				} else if (speed > AppUtils.toFixed(44)) {
					netForce = -(AppUtils.parseFixed("5.75"));
				} else {
					netForce = -(AppUtils.parseFixed("3.0"));
				}
			}
		}

		// With manual gears the computer also shifts for itself and adjusts its pace against the
		// player, using its rank and the gap reported by the track.
		if (manualGears) {
			setPlace(track.getRankOf(this));
			final int gap = track.getGapTo(this);

			// A due upshift happens only when randomInt(6) returns 0, so gears are held longer
			// than by the automatic box.
			if (shouldShiftUp() && AppUtils.randomInt(6) == 0) {
				shiftUp();
			} else if (shouldShiftDown()) {
				shiftDown();
			} else if (track.getPlayerPlace() - place < 0
				&& gap < -20 - (5 * (3 - track.getTrackX()))) {
				// Behind the player (a larger place number) and with the gap below −20 − 5 × (3 −
				// trackX), e.g. below −30 when trackX is 1: shift up if due, otherwise call
				// updatePhysics again.
				if (shouldShiftUp()) {
					shiftUp();
				} else {
					updatePhysics();
				}
			} else {
				// In gear 5, ahead of the player and with the gap above −20 + 2 × trackX, 5% of
				// speed is taken off each tick.
				if (gear > 4 && track.getPlayerPlace() - place > 0
					&& gap > -20 + (2 * track.getTrackX())) {
					speed -= AppUtils.fixedMultiply(speed, AppUtils.parseFixed("0.05"));
				}
			}
		}
	}

	private void chooseAutoAngle() {
		// target angle a quarter turn away
		if (autoSteer == 1) {
			// Quarter turn from the current index; the wraps are exact for cardinal indices, where
			// 12 + 4 gives 0 and 0 − 4 gives 12.
			autoAngle = (byte)(angleIndex + 4);
			if (autoAngle > 15) {
				autoAngle = 0;
			}
		} else {
			autoAngle = (byte)(angleIndex - 4);
			if (autoAngle < 0) {
				autoAngle = 12;
			}
		}
	}

	/** Looks ahead along the heading for the next corner marker. */
	private void findClearProbe() {
		// Samples every 16 pixels straight ahead along angleFor(angleIndex), starting at the car
		// itself, for up to 301 samples (4800 pixels). The first marker sets probeLeft (true for
		// bit 2) and probeDistance; with no marker both keep their old values.
		int step = 0;
		do {
			final int x = getPosX() + AppUtils.fixedToInt(AppUtils.fixedMultiply(AppUtils.toFixed(16 * step),
				AppUtils.fixedSinFromAngle(angleFor(angleIndex))));
			final int y = getPosY() - AppUtils.fixedToInt(AppUtils.fixedMultiply(AppUtils.toFixed(16 * step),
				AppUtils.fixedCos(angleFor(angleIndex))));
			final byte bType = track.sampleTile(x, y, false);

			if ((bType & 1) > 0) {
				probeLeft = false;
				probeDistance = 16 * step;
				return;
			}
			if ((bType & 2) > 0) {
				probeLeft = true;
				probeDistance = 16 * step;
				return;
			}
		} while (++step <= 300);
	}

	private int findSteerAngle(final boolean front) {
		// Measures how far a wall lies beside the route. From a point halfway to the probed marker
		// in direction checkB, it steps up to six tiles in direction checkA and returns i × 16 +
		// startDistance for the first wall tile, or −1. front=true probes a quarter turn to the
		// left of the heading (three steps while drifting), false probes to the right.
		final int bytesPerRow = track.getTrackWidth();
		int checkA = 0;
		int checkB = 0;

		if (front) {
			checkA = angleIndex - (isDrifting ? 3 : 4);
			if (checkA < 0) {
				checkA += 16;
			}
			checkB = (angleIndex + (isDrifting ? 1 : 0)) % 16;
		} else {
			checkA = (angleIndex + (isDrifting ? 3 : 4)) % 16;
			checkB = angleIndex - (isDrifting ? 1 : 0);
			if (checkB < 0) {
				checkB += 16;
			}
		}

		final int stride;
		final int startDistance;
		// Only exact cardinal indices map to row or column strides, and any other checkA walks
		// left. startDistance is the car's own distance to its tile edge: checkA 4 at posX 100
		// gives 16 − 4 = 12, so a wall at i = 2 returns 44.
		switch (checkA) {
		case 0:
			stride = -bytesPerRow;
			startDistance = getPosY() % 16;
			break;
		case 4:
			stride = 1;
			startDistance = 16 - (getPosX() % 16);
			break;
		case 8:
			stride = bytesPerRow;
			startDistance = 16 - (getPosY() % 16);
			break;
		default:
			stride = -1;
			startDistance = getPosX() % 16;
			break;
		}

		final int xp2 = getPosX() + AppUtils.fixedToInt(AppUtils.fixedMultiply(
			AppUtils.toFixed(probeDistance / 2), AppUtils.fixedSinFromAngle(angleFor(checkB))));
		final int yp2 = getPosY() - AppUtils.fixedToInt(AppUtils.fixedMultiply(
			AppUtils.toFixed(probeDistance / 2), AppUtils.fixedCos(angleFor(checkB))));
		// Row-major tile index, row × width + column. The stride is added before each test, so the
		// start tile itself is never checked.
		int testAxis = (yp2 / 16) * bytesPerRow + xp2 / 16;

		for (int i = 0; i < 6; i++) {
			testAxis += stride;
			if (AppUtils.hasFlag(track.getTileByIndex(testAxis),
				track.getTrackX(), surfaceType)) {
				return i * 16 + startDistance;
			}
		}
		return -1;
	}

	private boolean isLaneClear() {
		// Checks the five tiles next to the car's tile in the autoAngle direction; any wall flag
		// means not clear and pauses the turn for that tick. A non-cardinal autoAngle walks left.
		final int bytesPerRow = track.getTrackWidth();
		final int stride;
		switch (autoAngle) {
		case 0:
			stride = -bytesPerRow;
			break;
		case 4:
			stride = 1;
			break;
		case 8:
			stride = bytesPerRow;
			break;
		default:
			stride = -1;
			break;
		}

		int testAxis = (getPosY() / 16) * bytesPerRow
			+ getPosX() / 16;

		for (int i = 0; i < 5; i++) {
			testAxis += stride;
			if (AppUtils.hasFlag(track.getTileByIndex(testAxis),
				track.getTrackX(), surfaceType)) {
				return false;
			}
		}
		return true;
	}

	private void updatePhysics() {
		// For gear 1 with an unscaled table, at 2400 rpm lookupTorque gives 1000, so the torque is
		// about 0.667. Transmission is 2.66 × 3.42 × 0.7 / 0.34 ≈ 18.7, so driveForce is about
		// 12.5 before boost and losses.
		engineTorque = AppUtils.fixedDivide(lookupTorque(rpm), torqueScale);
		transmissionForce = AppUtils.fixedMultiply(gearRatios[gear], loadFactor);
		transmissionForce = AppUtils.fixedMultiply(transmissionForce, surfaceGrip);
		transmissionForce = AppUtils.fixedDivide(transmissionForce, gearRatio);

		driveForce = AppUtils.fixedMultiply(engineTorque, transmissionForce);

		if (boosting) {
			// Boost adds a fifth (12.5 becomes 15.0) and uses one unit per tick; reaching 0 ends
			// boosting.
			driveForce = driveForce + AppUtils.fixedDivide(driveForce, AppUtils.toFixed(5));
			boostLeft--;
			if (boostLeft == 0) {
				boosting = false;
			} else if (!humanControlled && isLowBoost()) {
				// Cars with humanControlled false see the low-boost message on each boosted tick
				// while fewer than 20 units remain.
				track.showMessage(AppUtils.getText(25));
			}
		}
		if (track.isTimeTrial()) {
			// Time trials double the drive force.
			driveForce = driveForce + driveForce;
		}
		// Losses grow with speed: rolling loss linearly and drag with speed squared, both divided
		// by torqueScale like the torque.
		rollingLoss = AppUtils.fixedMultiply(AppUtils.fixedDivide(rollResist, torqueScale), speed);
		dragForce = AppUtils.fixedMultiply(AppUtils.fixedMultiply(AppUtils.fixedDivide(dragB,
			torqueScale), speed), speed);

		// netForce is negative when the losses exceed the drive; update then lowers speed, but
		// never below 0.
		netForce = driveForce - rollingLoss - dragForce;
	}

	private int lookupTorque(final int i) {
		// The column is whole thousands of rpm, so 3700 rpm reads column 3. Columns past the row's
		// end give 0, so an over-revved gear stops pulling.
		final int throttle = AppUtils.fixedToInt(AppUtils.fixedDivide(i, AppUtils.toFixed(1000)));

		try {
			return slotValues[gear][throttle];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return 0;
		}
	}

	/** Draws the boost flame behind the car. */
	private void drawSprite(final Graphics g, final SmallFontRenderer painter,
		final int quadrant,
		final int camX, final int camY) {

		// two animation frames per quadrant
		final int spriteFrame = quadrant * 2 + (frameCount % 2 == 0 ? 1 : 0);

		// spriteFrame is quadrant × 2, plus 1 on even frames, so it runs 0 to 7 and alternates
		// flame frames each tick. The alignment comes from xShifts and yShifts, swapped and
		// negated per rotation quarter so the offsets turn with the sprite.
		int xAlign = 0;
		int yAlign = 0;

		switch (angleIndex / 4) {
			case 1:
				xAlign = -(yShifts[spriteFrame] + 5);
				yAlign = xShifts[spriteFrame];
				break;
			case 2:
				xAlign = -(xShifts[spriteFrame] + 5);
				yAlign = -(yShifts[spriteFrame] + 5);
				break;
			case 3:
				xAlign = yShifts[spriteFrame];
				yAlign = -(xShifts[spriteFrame] + 6);
				break;
			default:
				xAlign = xShifts[spriteFrame];
				yAlign = yShifts[spriteFrame];
		}

		final int xPos = AppUtils.fixedToInt(posX) - camX + xAlign;
		final int yPos = AppUtils.fixedToInt(posY) - camY + yAlign;

		int sx;
		int sy;

		// Same strip-offset scheme as the car body in draw, using the nos image and the xOffsets
		// boundaries.
		switch (angleIndex / 4) {
		case 1:
			sx = xPos - (track.getNosImage().getHeight()
					- getOffsetX(spriteFrame, false));
			sy = yPos - xOffsets[spriteFrame];
			break;
		case 2:
			sx = xPos - (track.getNosImage().getWidth()
					- xOffsets[spriteFrame + 1]);
			sy = yPos - (track.getNosImage().getHeight()
					- getOffsetY(spriteFrame, false));
			break;
		case 3:
			sx = xPos;
			sy = yPos - (track.getNosImage().getWidth()
					- xOffsets[spriteFrame + 1]);
			break;
		default:
			sx = xPos - xOffsets[spriteFrame];
			sy = yPos;
		}

		// Clips to one flame frame; draw resets the full-view clip after the car is drawn.
		g.setClip(xPos, yPos, getOffsetX(spriteFrame, false),
			getOffsetY(spriteFrame, false));
		g.clipRect(xPos, yPos, getOffsetX(spriteFrame, false),
			getOffsetY(spriteFrame, false));

		painter.drawImageRegion(track.getNosImage(), sx, sy, 20, getClipInset());
	}

	private int getSpriteWidth(final int spriteX, final boolean writePixels) {
		// Quarters 0 and 2 (indices 0 to 3 and 8 to 11) use the unrotated frame width from
		// imageOffsets, and quarters 1 and 3 use the frame height because the image is turned a
		// quarter. writePixels true forces the unrotated value.
		if (angleIndex < 4 || writePixels || (angleIndex >= 8
				&& angleIndex < 12)) {
			return imageOffsets[carType][spriteX + 1]
					- imageOffsets[carType][spriteX];
		} else {
			return imageHeights[carType][spriteX];
		}
	}

	private int getSpriteHeight(final int spriteY, final boolean writePixels) {
		if (angleIndex < 4 || writePixels || (angleIndex >= 8
				&& angleIndex < 12)) {
			return imageHeights[carType][spriteY];
		} else {
			return imageOffsets[carType][spriteY + 1]
					- imageOffsets[carType][spriteY];
		}
	}

	private int getOffsetX(final int spriteX, final boolean writePixels) {
		// Same rule as getSpriteWidth, applied to the flame frames.
		if (angleIndex < 4 || writePixels || (angleIndex >= 8
				&& angleIndex < 12)) {
			return xOffsets[spriteX + 1] - xOffsets[spriteX];
		} else {
			return cellWidths[spriteX];
		}
	}

	private int getOffsetY(final int spriteY, final boolean writePixels) {
		if (angleIndex < 4 || writePixels || (angleIndex >= 8
				&& angleIndex < 12)) {
			return cellWidths[spriteY];
		} else {
			return xOffsets[spriteY + 1] - xOffsets[spriteY];
		}
	}

	/** Sprite transform for the current quarter of rotation. */
	private int getClipInset() {
		// Passed to drawImageRegion as its last argument, one value per quarter of rotation.
		switch (angleIndex / 4) {
		case 1:
			return 8;
		case 2:
			return 4;
		case 3:
			return 2;
		default:
			return 0;
		}
	}

	private boolean shouldShiftUp() {
		// Shift points: up from 3700 rpm, down at 2500 or below, and no shift in between; a
		// netForce of 0 blocks both.
		if (netForce != 0 && AppUtils.fixedToInt(rpm) >= 3700  && gear < maxGear) {
			return true;
		} else {
			return false;
		}
	}

	private boolean shouldShiftDown() {

		if (netForce != 0 && AppUtils.fixedToInt(rpm) <= 2500  && gear > 1) {
			return true;
		} else {
			return false;
		}
	}

	private int getQuadrant() {
		// Frame column within a quarter: index 5 gives column 1 in rotation quarter 1.
		return angleIndex % 4;
	}

	/** Loads the car PNG, recolours its palette and rewrites the palette checksum. */
	private byte[] loadImageBytes() {
		int p = 0;
		int pLen = 0;
		// Byte length of this car's PNG, the difference of two consecutive entries of
		// AppUtils.carImageOffsets.
		final int[] data = new int[AppUtils.carImageOffsets[carType + 1]
				- AppUtils.carImageOffsets[carType]];

		// A read failure is swallowed, and the array then keeps zeros for the bytes not read.
		try {
			final InputStream is = getClass().getResourceAsStream(
					new StringBuffer().append("/car").append(carType).append(
					".png").toString());
			final DataInputStream dis = new DataInputStream(is);

			for (int i = 0; i < data.length; i++) {
				data[i] = dis.readUnsignedByte();
			}
			is.close();
			Runtime.getRuntime().gc();
		} catch (final Exception ioexc) {
		}

		// Scans for the PNG PLTE chunk type; its length is taken from the byte just before it, its
		// data starts 4 bytes after, and each palette entry is three bytes, R, G and B.
		for (int i = 0; i < data.length; i++) {
			// "PLTE" chunk
			if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84
				&& data[i + 3] == 69) {
				p = i;
				pLen = data[i - 1];
			} else if (i >= p + 4 && i < p + 4 + pLen) {
				final int parseB1 = data[i] & 0xf0;
				final int parseB2 = data[i + 1] & 0xf0;
				final int parseB3 = data[i + 2] & 0xf0;

				final short key = (short)((parseB1 << 4) | parseB2
							| parseB3 >> 4);
				final int ref;
				final int paletteTweak;

				switch (key) {
				case 98:
				case 131:
				case 147:
				case 164:
				case 338:
				case 354:
				case 387:
				case 403:
				case 420:
				case 453:
				case 470:
				case 1256:
					ref = 403;
					// The low three bytes of expandNibbles' result are written back as R, G and B.
					paletteTweak = AppUtils.expandNibbles(tintPixel(ref, key, colorSlot4));
					data[i] = (paletteTweak & 0xff0000) >> 16;
					data[i + 1] = (paletteTweak & 0xff00) >> 8;
					data[i + 2] = (paletteTweak & 0xff);
					break;
				case 123:
				case 175:
				case 207:
				case 327:
				case 344:
				case 379:
				case 431:
				case 479:
				case 1263:
				case 3327:
					ref = 479;
					paletteTweak = AppUtils.expandNibbles(tintPixel(ref, key, colorSlot7));
					data[i] = (paletteTweak & 0xff0000) >> 16;
					data[i + 1] = (paletteTweak & 0xff00) >> 8;
					data[i + 2] = (paletteTweak & 0xff);
					break;
				case 2321:
				case 2816:
				case 2833:
				case 3072:
				case 3328:
				case 3345:
				case 3840:
				case 3857:
				case 3908:
				case 3959:
				case 4010:
				case 4061:
					ref = 3857;
					paletteTweak = AppUtils.expandNibbles(tintPixel(ref, key, colorSlot6));
					data[i] = (paletteTweak & 0xff0000) >> 16;
					data[i + 1] = (paletteTweak & 0xff00) >> 8;
					data[i + 2] = (paletteTweak & 0xff);
					break;
				case 2992:
				case 2993:
				case 3504:
				case 3536:
				case 3537:
				case 3547:
				case 4080:
				case 4081:
				case 4086:
				case 4089:
				case 4092:
				case 4094:
					ref = 4080;
					paletteTweak = AppUtils.expandNibbles(tintPixel(ref, key, colorSlot5));
					data[i] = (paletteTweak & 0xff0000) >> 16;
					data[i + 1] = (paletteTweak & 0xff00) >> 8;
					data[i + 2] = (paletteTweak & 0xff);
					break;
				default:
					break;
				}
				// Together with the loop's own i++, this moves i to the next 3-byte entry.
				i += 2; // skip forward to next palette entry
			}
		}
		// checksum over chunk type and palette data
		final int[] hashMe = new int[pLen + 4];
		// A PNG chunk CRC covers the type and data, so after recolouring the CRC over these pLen +
		// 4 bytes is recomputed and written into the 4 bytes that follow the data.
		System.arraycopy(data, p, hashMe, 0, pLen + 4);
		final long crc = midlet.crc32(hashMe, hashMe.length);
		Runtime.getRuntime().gc();
		final int[] sig = new int[4];

		// The mask keeps the top byte of the 32-bit CRC, so the four bytes are written big-endian.
		sig[0] = (int)((crc & ~0xffffffL) >> 24);
		sig[1] = (int)((crc & 0x00FF0000L) >> 16);
		sig[2] = (int)((crc & 0x0000FF00L) >> 8);
		sig[3] = (int)((crc & 0x000000FFL));
		System.arraycopy(sig, 0, data, p + pLen + 4, 4);

		// Narrowing each int back to a byte restores the file bytes for Image.createImage.
		final byte[] utf = new byte[data.length];
		for (int i = 0; i < utf.length; i++) {
			utf[i] = (byte)data[i];
		}
		return utf;
	}

	/** Shifts the target colour by the average brightness difference between ref and running. */
	private short tintPixel(final int ref, final int running, final short bright) {
		// diff is the integer average of the per-nibble differences ref − running. Each of the
		// colour's three low nibbles is lowered by diff and clamped to 0 to 15, and the top nibble
		// is kept: ref 0x888 and running 0x555 give diff 3, so 0xF8A4 becomes 0xF571.
		final int diff = (((ref & 0x0f00) >> 8) - ((running & 0x0f00) >> 8)
				+ (((ref & 0xf0) >> 4) - ((running & 0xf0) >> 4))
				+ ((ref & 0xf) - (running & 0xf))) / 3;

		final int newPixel = (bright & 0xf000)
				+ ((clamp15(((bright & 0xf00) >> 8) - diff)) << 8)
				+ ((clamp15(((bright & 0x00f0) >> 4) - diff)) << 4)
				+ ((clamp15((bright & 0xf) - diff)));

		return (short)newPixel;
	}
	private int clamp15(int a) {
		if (a < 0) {
			a = 0;
		} else if (a > 15) {
			a = 15;
		}
		return a;
	}
	/**
	 * Colour option 4 feeds slot 4 and so on; loadImageBytes uses these slots for its four
	 * recolour lists.
	 */
	private void initPalettes() {
		// each colour option is a 3-bit field of the option flags
		colorSlot4 = paletteFor(getFlagField(4));
		colorSlot5 = paletteFor(getFlagField(5));
		colorSlot6 = paletteFor(getFlagField(6));
		colorSlot7 = paletteFor(getFlagField(7));
	}

	/**
	 * Decides how a wall tile pushes the car. direction is a 2-bit field (bits 6 and 7, or 8 and 9
	 * when surfaceType is 9 or more), and the masked base tile gives a category from
	 * AppUtils.tileCategory. Categories 3 and 4 become the combined corner actions 9 and 8 for two
	 * of the four directions.
	 */
	private byte checkTile(final int tile, final int xc, final int yc) {
		final int direction = (tile & (surfaceType < 9 ? 192 : 768))
				>> (surfaceType < 9 ? 6 : 8);
		final int basepoint = tile & (surfaceType < 9
				? AppUtils.lowMask : AppUtils.highMask);
		final byte side = AppUtils.tileCategory(basepoint,
			track.getTrackX());
		byte action = 0;
		boolean bounces = true;

		if (side == 3
				&& ( direction == 2 || direction == 3 )) {
			action = 9;
		} else if (side == 4
					&& ( direction == 1 || direction == 2 )) {
			action = 8;
		} else {
			action = side;
		}

		// position inside the 16px tile
		final int collideX = (xc % 16);
		// Pixel inside the 16-pixel tile. collideX − 8 < 4 means collideX is below 12 and collideX
		// + 8 > 13 means it is above 5, so x = 37 (collideX 5) passes the first test but not the
		// second.
		final int collideY = (yc % 16);
		byte testAction = 0;

		// testAction is a moveCar direction mask: 8 right, 2 left, 1 down, 4 up, and sums such as
		// 9 (right and down) for corners. The corner cases set bounces false, so the car is pushed
		// but not turned.
		switch (action) {
		case 1:
			if (direction == 0 && collideX - 8 < 4) {
				testAction = 8;
			} else if (direction == 1 && collideY - 8 < 4) {
				testAction = 1;
			} else if (direction == 2 && collideX + 8 > 13) {
				testAction = 2;
			} else if (direction == 3 && collideY + 8 > 13) {
				testAction = 4;
			}
			break;

		case 2:
			if (direction == 0 && collideY - 8 < 4) {
				testAction = 1;
			} else if (direction == 1 && collideX + 8 > 13) {
				testAction = 2;
			} else if (direction == 2 && collideY + 8 > 13) {
				testAction = 4;
			} else if (direction == 3 && collideX - 8 < 4) {
				testAction = 8;
			}
			break;

		case 3:
			testAction = 9;
			bounces = false;
			break;

		case 4:
			testAction = 3;
			bounces = false;
			break;

		case 5:
			if (direction == 0 && collideY + 8 > 13) {
				testAction = 4;
			} else if (direction == 1 && collideX - 8 < 4) {
				testAction = 8;
			} else if (direction == 2 && collideY - 8 < 4) {
				testAction = 1;
			} else if (direction == 3 && collideX + 8 > 13) {
				testAction = 2;
			}
			break;

		case 6:
			if (direction == 0 && collideX + 8 > 13) {
				testAction = 2;
			} else if (direction == 1 && collideY + 8 > 13) {
				testAction = 4;
			} else if (direction == 2 && collideX - 8 < 4) {
				testAction = 8;
			} else if (direction == 3 && collideY - 8 < 4) {
				testAction = 1;
			}
			break;

		case 8:
			testAction = 6;
			bounces = false;
			break;

		case 9:
			testAction = 12;
			bounces = false;
			break;
		default:
			break;
		}

		if (testAction > 0) {
			// While humanControlled is true, more than 15 wall hits without a completed turn force
			// an automatic turn, to the right unless the next marker is a left one.
			if (humanControlled) {
				wallHits++;
				if (wallHits > 15) {
					autoSteer = (byte)(probeLeft ? 2 : 1);
					wallHits = 0;
				}
			}
			applyTileEffect(testAction, bounces);
		}
		// A non-zero result tells checkWallCollision to stop walking the path.
		return testAction;
	}

	private void coast(final boolean carHit)  {
		// Cancels any turn in progress by snapping the heading to the target.
		heading = targetAngle;
		// frameCount is reset to 0 below, so a second hit within five frames of the last one is
		// silent.
		if (!humanControlled && frameCount > 5) {
			track.playSound(1);
		}

		// Equivalent to !carHit || !collided: a wall hit always takes 25% off speed, and a car hit
		// takes 15% off unless collideWith found the car already heading away.
		if (!carHit || (carHit && !collided)) {
			speed -= AppUtils.fixedMultiply(speed, carHit
					? coastDecay : brakeDecay);
			if (gear > 3) {
				gear = 3;
			}
		}
		frameCount = 0;
	}

	private void applyTileEffect(final int dir, final boolean isFlipped) {
		// Clears any collided flag left from a car test, so the coast step always slows the car
		// for a wall.
		collided = false;
		moveCar(dir, 12, false, isFlipped, (byte)0);
	}

	private void moveCar(final int dir, final int pixels,
		final boolean carHit, final boolean bounce,
		final byte orientation) {

		// coast runs first, so speed and heading are settled before the push.
		coast(carHit);

		// Bit 8 wins over bit 2 and bit 1 over bit 4, so each axis moves at most once, 12 pixels
		// when called from this file.
		if ((dir & 8) > 0) {
			moveX(pixels);
		} else if ((dir & 2) > 0) {
			moveX(-pixels);
		}
		if ((dir & 1) > 0) {
			moveY(pixels);
		} else if ((dir & 4) > 0) {
			moveY(-pixels);
		}

		// turn away from the wall
		if (!humanControlled && !carHit && bounce) {
			// Single-direction wall pushes also turn a car with humanControlled false by one step,
			// using key 3 to skip the 130 ms limit. The side depends on which half of the circle
			// angleIndex is in: pushed down (dir 1) while angleIndex is below 8 turns right.
			int turn = 0;
			switch (dir) {
			case 1:
				if (angleIndex < 8) {
					turn = 1;
				} else {
					turn = 2;
				}
				break;
			case 2:
				if (angleIndex >= 4 && angleIndex < 12) {
					turn = 1;
				} else {
					turn = 2;
				}
				break;
			case 4:
				if (angleIndex < 8) {
					turn = 2;
				} else {
					turn = 1;
				}
				break;
			case 8:
				if (angleIndex >= 4 && angleIndex < 12) {
					turn = 2;
				} else {
					turn = 1;
				}
				break;
			default:
				break;
			}
			if (turn == 1) {
				steerRight(3, false);
			} else {
				steerLeft(3, false);
			}
		} else if (carHit && !humanControlled) {
			// After a car hit, a car with humanControlled false adopts the orientation passed to
			// collideWith.
			setAngleIndex(orientation);
		}
	}
	private void moveX(final int pixel) {
		// The whole-pixel push is converted to fixed point before it is added.
		posX += AppUtils.toFixed(pixel);
	}
	private void moveY(final int pixel) {
		posY += AppUtils.toFixed(pixel);
	}


}
