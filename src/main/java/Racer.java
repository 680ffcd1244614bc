/*
 * Simulates one kart, whose fixed-point angles use 10 fraction bits over a 512-unit turn. steer
 * reads key bits, updates height and throttle and clamps the heading to the track direction, then
 * calls integrate to move the kart. steerInput turns toward the checkpoint that loadMarker stored
 * and feeds the result to steer. updateDrive lifts and slides the kart back to targetX/targetY.
 * startSpin and spin run a timed spin-out that collides checks through spinTicks. dispatch hands
 * the kart to its KartAi when the soft key bit is set.
 */
import javax.microedition.lcdui.Graphics;

public class Racer {
	
	private RaceTrack track;
	int racerIndex;
	static final byte rivalPace[] = { 1, 1, 2, 3, 3, 3, 3, 3, 3, 3 };
	int recovering;
	/**
	 * Rows are indexed by racer number and give maxSpeed, turnRate, acceleration and gripLimit.
	 */
	private static final int stats[][] = {
      //max,  turn,  accel, grip
		{19000, 10854, 80, 4700},
		{18000, 10240, 80, 4900},
		{20000, 11468, 80, 4600},
		{19500, 10240, 80, 4650},
		};
	static String names[] = {
			"popeye", "olive", "brutus", "hamburger"
		};
	public int cameraDepth;
	public int cameraSide;
	public int lapCount;
	public CompositeSprite sprites[] = new CompositeSprite[8];
	int pitch = 0;
	int flameFrame = 0;
	long lastX;
	long lastY;
	long place;
	byte lap;
	int spinTicks;
	int speedCap;
	int targetX;
	int targetY;
	int pathStep;
	int slip;
	int role;
	KartAi behavior;
	int boostTicks;
	int turboTicks;
	public int maxSpeed;
	public int acceleration;
	public int angle;
	public int turnRate;
	public int spinAngle;
	public int spinCount;
	public int heading;
	public int facing;
	public int angularVelocity;
	public int steer;
	public int limit;
	public int gripLimit;
	public int distance;
	public int gravity;
	public int surface;
	int segment;
	int finishPlace;
	private int throttle;
	public int velocityX;
	public int velocityY;
	public int verticalSpeed;
	public int posX;
	public int posY;
	public int height;
	private int markerX;
	private int markerY;
	static final int cellSize[] = { 32 };
	static final int cellColumns[] = { 2, 3, 1, 0, 4, 2, 4, 5 };
	static final int cellMirrored[] = { 0, 0, 0, 0, 8192, 8192, 0, 0 };

	int clampByte(int i) {
		// Turns a speed into a 0..255 step; for example, 300000 gives 292, which is clamped to
		// 255.
		int j = i / 1024;
		if (j > 255) j = 255;
		if (j < 0) j = 0;
		return j;
	}

	int invScale(int i) {
		// Drive force falls as speed rises; with gripLimit 4700, a step of 0 gives 4700 and a step
		// of 30 gives 4700/21 = 223.
		return gripLimit / (2 * i / 3 + 1);
	}

	int scaleSpeed(int i) {
		// The integer division by 15 happens first; acceleration 80 and steer 250 give
		// 5*250*1024/255 = 5019.
		return acceleration / 15 * i * 1024 / 255;
	}

	public Racer(Graphics canvas, RaceTrack track, int racer) {
		this.track = track;
		racerIndex = racer;
		maxSpeed = stats[racer][0];
		turnRate = stats[racer][1];
		acceleration = stats[racer][2];
		facing = 0;
		gripLimit = stats[racer][3];
		for (int spriteIndex = 0; spriteIndex < 8; spriteIndex++) {
			sprites[spriteIndex] = new CompositeSprite();
			// Loads eight 32x32 cells from the strip, taking each cell's column from cellColumns
			// and passing its cellMirrored value.
			sprites[spriteIndex].loadSprite(canvas,
					new StringBuffer().append(names[racer]).append("_strip01.spr").toString(),
					cellColumns[spriteIndex] * cellSize[0], 0,
					cellSize[0], cellSize[0], 36, cellMirrored[spriteIndex]);
			sprites[spriteIndex].setClip(0, 0, 176, 118);
		}
		limit = 2048;
		behavior = null;
	}

	int collides(Racer other) {
		int result = 0;
		if (spinTicks == 0 && other.spinTicks == 0) {
			long _x = posX - other.posX;
			long _y = posY - other.posY;
			// This is a circle test with radius 12288, since 12288 squared is 150994944; a
			// spinning kart never collides.
			if (_x * _x + _y * _y <= 150994944L) result = 1;
		}
		return result;
	}

	void separate(Racer other) {
		int _x = posX - other.posX;
		int _y = posY - other.posY;
		// Each kart moves by half the offset, so their distance doubles; speed is cut to 7/8
		// unless that kart is boosting.
		posX += _x / 2;
		other.posX -= _x / 2;
		posY += _y / 2;
		other.posY -= _y / 2;
		if (boostTicks == 0) {
			velocityX *= 7; velocityX /= 8;
			velocityY *= 7; velocityY /= 8;
		}
		if (other.boostTicks == 0) {
			other.velocityX *= 7; other.velocityX /= 8;
			other.velocityY *= 7; other.velocityY /= 8;
		}
	}

	void steer(int i, int targetSpeed) {
		// Airborne karts lose 4181 per call from verticalSpeed; on landing they bounce back with
		// 3/8 of the impact speed.
		if (height >= surface) {
			gravity = -4181;
			verticalSpeed += gravity;
			height += verticalSpeed;
			if (height < surface) {
				height = surface;
				verticalSpeed = -(3 * verticalSpeed / 8);
			}
		} else height = surface;
		// Keys are read only within 810 of the surface. Bits 5 and 6 hop and turn by ten times
		// turnRate, then clear GameCanvas.keyMask.
		if (height <= surface + 810) {
			if ((i & 5) == 5) {
				verticalSpeed = 0x1c00;
				angle -= turnRate * 10;
				GameCanvas.keyMask = 0;
			} else if ((i & 6) == 6) {
				verticalSpeed = 0x1c00;
				angle += turnRate * 10;
				GameCanvas.keyMask = 0;
			} else if ((i & 4) == 4) {
				verticalSpeed = 0x1c00;
			} else if ((i & 1) == 1) {
				if (angularVelocity > 0) angularVelocity = 0;
				angularVelocity--;
				if (steer < 250) steer += 2;
				angle -= turnRate;
				// Below speed 5120, turning still drives at half force; otherwise steer builds a
				// reverse force that is dropped when it would exceed the current speed.
				if (distance < 5120) throttle = invScale(clampByte(distance)) / 2;
				else {
					throttle = -scaleSpeed(steer);
					if (scaleSpeed(steer) > distance) throttle = 0;
				}
			} else if ((i & 2) == 2) {
				if (steer < 250) steer += 2;
				if (angularVelocity < 0) angularVelocity = 0;
				angularVelocity++;
				angle += turnRate;
				if (distance < 5120) throttle = invScale(clampByte(distance)) / 2;
				else {
					throttle = -scaleSpeed(steer);
					if (scaleSpeed(steer) > distance) throttle = 0;
				}
			} else if ((i & 8) == 8) {
				i = 0;
				if (steer < 250) steer += 5;
				throttle = -scaleSpeed(steer);
				if (scaleSpeed(steer) > distance) throttle = 0;
			} else {
				if (angularVelocity < 0) angularVelocity++;
				if (angularVelocity > 0) angularVelocity--;
				steer = 0;
				if (distance < targetSpeed) throttle = invScale(clampByte(distance));
				else throttle = 0;
			}
			// Bit 8 can still be set here when it came together with bit 1 or 2, so braking also
			// applies while turning.
			if ((i & 8) == 8) {
				i &= ~8;
				if (steer < 250) steer += 5;
				throttle = -scaleSpeed(steer);
				if (scaleSpeed(steer) > distance) throttle = 0;
			}
			angle &= 0x7ffff;
			// keep the heading within 126 units of the track direction
			int delta = RaceTrack.segmentAngles[segment] - angle / 1024;
			// The difference is wrapped into -256..256; for example, segment 10 and angle 500 give
			// 22 after wrapping.
			if (delta > 256) delta -= 512;
			if (delta < -256) delta += 512;
			if (delta < -126 || delta > 126) {
				if (delta < -126) angle = (RaceTrack.segmentAngles[segment] + 126 & 0x1ff) * 1024;
				else angle = (RaceTrack.segmentAngles[segment] - 126 & 0x1ff) * 1024;
			}
		}
		// Boost and turbo ticks multiply the force, or derive one from the current speed when it
		// was 0.
		if (boostTicks != 0) {
			throttle *= 3;
			if (throttle == 0) throttle = 3 * clampByte(distance);
			boostTicks--;
		}
		if (turboTicks != 0) {
			throttle *= 4;
			if (throttle == 0) throttle = 4 * clampByte(distance);
			turboTicks--;
		}
		integrate();
	}

	public void integrate() {
		int maxVelocity = limit;
		facing = angle;
		if (boostTicks != 0) {
			if (throttle < 0) throttle = 0;
			maxVelocity = 1000 * 1024;
		}
		int angle = facing / 1024;
		// Throttle pushes along the facing; sin and cos are treated as scaled by 1024.
		velocityX += throttle * GameCanvas.sin(angle) >> 10;
		velocityY += throttle * GameCanvas.cos(angle) >> 10;
		// sideways part of the velocity, limited to maxVelocity and then removed
		int lateral = (velocityX * GameCanvas.cos(angle) - velocityY * GameCanvas.sin(angle)) >> 10;
		// At most maxVelocity of sideways speed is removed per tick; a lateral value of 3000 with
		// limit 2048 leaves 952 as drift.
		if (lateral > maxVelocity) lateral = maxVelocity;
		if (lateral < -maxVelocity) lateral = -maxVelocity;
		int _turnx = lateral * GameCanvas.cos(angle) >> 10;
		int _turny = -(lateral * GameCanvas.sin(angle)) >> 10;
		velocityX -= _turnx;
		velocityY -= _turny;
		posX += velocityX;
		posY += velocityY;
		// distance holds the speed and is what steer and steerInput compare their thresholds
		// against.
		distance = RaceTrack.magnitude(velocityX * velocityX + velocityY * velocityY);
	}

	void steerInput(int targetSpeed) {
		int keys = 0;
		if (height == surface) {
			int _seg = segment + 1;
			if (RaceTrack.segmentAngles[_seg] == -1) _seg = 0;
			int angleError = (markerAngle() - angle) / 1024;
			if (angleError > 255) angleError -= 512;
			if (angleError < -255) angleError += 512;
			// There is a dead zone of turnRate/2048 units; turnRate 10240 ignores errors of up to
			// 5. Above speed 3072, bit 8 brakes while turning.
			if (angleError < -turnRate / 2048) {
				keys = 1;
				if (distance > 3072) keys |= 8;
			} else if (angleError > turnRate / 2048) {
				keys = 2;
				if (distance > 3072) keys |= 8;
			}
		}
		steer(keys, targetSpeed);
	}

	void updateDrive() {
		// Recovery starts once per episode; recovering stays 1 until the kart stops moving.
		if (track.flag >= 0 && track.flag < 3 && recovering == 0
		      && track.pickups[6 + racerIndex].state != 10) {
			GameCanvas.reset(0);
			track.pickups[6 + racerIndex].startFlash(this);
			// The drop of 18000 (0x4650) is climbed back 1800 per call while height is below
			// 16000, with the heading reset to the segment direction.
			height = height - 0x4650;
			recovering = 1;
		}
		int moving = 0;
		angularVelocity = 0;
		boostTicks = turboTicks = 0;
		if (height < 16000) {
			moving = 1;
			height += 1800;
			verticalSpeed = 0;
			angle = 1024 * RaceTrack.segmentAngles[segment];
		} else {
			// Position moves 4096 per call toward the target and stops within 2048 on each axis.
			if (posX > targetX + 2048) {
				posX -= 4096;
				moving = 1;
			} else if (posX < targetX - 2048) {
				posX += 4096;
				moving = 1;
			}
			if (posY > targetY + 2048) {
				posY -= 4096;
				moving = 1;
			} else if (posY < targetY - 2048) {
				posY += 4096;
				moving = 1;
			}
		}
		int turn = (angle - facing) / 1024;
		if (turn > 255) turn -= 512;
		if (turn < -255) turn += 512;
		// Facing turns 2 units per call toward angle, so the sprite catches up gradually.
		if (turn > 0) facing += 2048;
		if (turn < 0) facing -= 2048;
		facing &= 0x7ffff;
		// Once nothing moves, motion is cleared and recovering resets so the recovery can trigger
		// again.
		if (moving == 0) {
			distance = velocityX = velocityY = 0;
			throttle = 0;
			steer = 0;
			spinTicks = 0;
			recovering = 0;
		}
	}

	public void loadMarker() {
		// checkpoints stores x and y pairs, indexed by segment.
		markerX = RaceTrack.checkpoints[segment * 2 + 0];
		markerY = RaceTrack.checkpoints[segment * 2 + 1];
	}

	/**
	 * Position is made track-relative like the marker, and /1024 takes both to whole units before
	 * angleOf.
	 */
	int markerAngle() {
		return 1024 * RaceTrack.angleOf(
		    (markerX - (posX - RaceTrack.startX)) / 1024,
		    (markerY - (posY - RaceTrack.startY)) / 1024);
	}

	public void startSpin() {
		if (spinTicks != 0) return;
		spinCount = 30;
		spinTicks = 4;
		distance = 0;
		velocityX = 0;
		velocityY = 0;
		spinAngle = angle / 1024;
		// The slide direction is a quarter turn (128 of 512) from the segment direction.
		heading = 128 + RaceTrack.segmentAngles[segment] & 0x1ff;
	}

	public void spin() {
		// 64 units per call completes one full turn every 8 calls; after 30 calls spinTicks drops
		// to 0.
		spinAngle += 64;
		spinAngle &= 0x1ff;
		posX += GameCanvas.sin(heading) * 3;
		posY += GameCanvas.cos(heading) * 3;
		spinCount--;
		if (spinCount == 0) spinTicks = 0;
	}

	void dispatch() {
		// Needs the fire key bit. Roles without a case do nothing.
		if ((GameCanvas.keyMask & GameCanvas.SOFTKEY1_PRESSED) != GameCanvas.SOFTKEY1_PRESSED) return;
		if (behavior == null) return;
		// Role 2 starts a cruise, 3 a bounce, 4 a turbo and 5 a boost.
		switch (role) {
		default:
			break;
		case 3:
			behavior.startBounce(this);
			break;
		case 5:
			behavior.giveBoost(this);
			break;
		case 4:
			behavior.giveTurbo(this);
			break;
		case 2:
			behavior.startCruise(this);
		}
	}
}
