public class KartAi {
    int posX, posY;
    int height;
    int targetX, targetY;
    int timer;
    int homeX, homeY;
    int idleTimer;
    int velX, velY;
    byte animFrame;

    // 0 = idle, 7 = bouncing, 8 = cruising, 6 = attached to a racer, 10 = flash animation.
    int state = 0;
    int resumeState;
    int spriteFrame = -1;
    byte trackIndex;
    Racer target = null;

    KartAi() {}

    // Count the idle timer down, then return to the home position.
    void resumeAfterPause() {
        // Pre-decrement: home is restored on the call that takes idleTimer from 1 to 0, which
        // after reset() is the 300th call.
        if (--idleTimer != 0)
            return;
        posX = homeX;
        posY = homeY;
        height = 0;
        state = resumeState;
    }

    // Launch from the racer and cruise along the track markers.
    void startCruise(Racer racer) {
        posX = racer.posX;
        posY = racer.posY;
        height = 10;
        // racer.angle is divided by 1024 before the lookup, so it is kept 1024 times finer than
        // the sin and cos index.
        int sx = GameCanvas.sin(racer.angle / 1024);
        int cs = GameCanvas.cos(racer.angle / 1024);
        // Speed is 25 times the table value per tick, the same factor update() uses.
        velX = sx * 25;
        velY = cs * 25;
        target = racer;
        animFrame = 0;
        spriteFrame = 8;
        timer = 300;
        state = 8;
        racer.behavior = null;
        racer.role = 0;
        // Head for the marker after the racer's segment; a -1 entry in segmentAngles ends the list,
        // so the index wraps to marker 0.
        trackIndex = (byte) (racer.segment + 1);
        if (RaceTrack.segmentAngles[trackIndex] == -1) {
            trackIndex = 0;
        }
        targetX = GameCanvas.world.markerX(trackIndex);
        targetY = GameCanvas.world.markerY(trackIndex);
    }

    void startBounce(Racer racer) {
        posX = racer.posX;
        posY = racer.posY;
        height = 0;
        spriteFrame = 7;
        target = racer;
        timer = 50;
        state = 7;
        racer.behavior = null;
        racer.role = 0;
    }

    // Go idle; return home after 300 ticks.
    void reset() {
        state = 0;
        idleTimer = 300;
    }

    // Detach from the racer and start its 50-tick boost.
    void giveBoost(Racer racer) {
        // Cleared before reset() so the idle kart no longer points at this racer.
        target = null;
        reset();
        racer.behavior = null;
        racer.role = 0;
        racer.boostTicks = 50;
    }

    // Detach from the racer and start its 80-tick turbo.
    void giveTurbo(Racer racer) {
        target = null;
        reset();
        racer.behavior = null;
        racer.role = 0;
        racer.turboTicks = 80;
    }

    // Cruise toward the next track marker, hitting other racers on the way.
    void update() {
        animFrame++;
        if (animFrame == 2) {
            animFrame = 0;
        }
        spriteFrame = 8 + animFrame;

        // Distance to the marker in whole units: positions are 1024-scaled and offset by the track
        // origin. Below 5625, that is 75 units, the next marker becomes the target.
        int dx = (targetX - (posX - RaceTrack.startX)) / 1024;
        int dy = (targetY - (posY - RaceTrack.startY)) / 1024;
        if (dx * dx + dy * dy < 5625) {
            trackIndex++;
            // trackIndex is a byte, so the -1 terminator has to come before index 127.
            if (RaceTrack.segmentAngles[trackIndex] == -1) {
                trackIndex = 0;
            }
            targetX = GameCanvas.world.markerX(trackIndex);
            targetY = GameCanvas.world.markerY(trackIndex);
        }
        int ang = RaceTrack.angleOf(
                (targetX - (posX - RaceTrack.startX)) / 1024,
                (targetY - (posY - RaceTrack.startY)) / 1024);
        velX = GameCanvas.sin(ang) * 25;
        velY = GameCanvas.cos(ang) * 25;
        posX += velX;
        posY += velY;

        for (int i = 0; i < 4; i++) {
            // The racer that launched the kart is never hit by it.
            if (RaceTrack.racers[i] != target) {
                dx = (posX - RaceTrack.racers[i].posX) / 1024;
                dy = (posY - RaceTrack.racers[i].posY) / 1024;
                // 1600 is 40 units squared; the first hit ends the cruise.
                if (dx * dx + dy * dy < 1600) {
                    RaceTrack.racers[i].startSpin();
                    reset();
                    return;
                }
            }
        }
        // Without a hit the cruise lasts the 300 ticks set in startCruise.
        timer--;
        if (timer == 0) {
            reset();
        }
    }

    // Once the timer has run out, hit any racer close by.
    void scanCollision() {
        // Harmless for the 50 ticks set in startBounce; afterwards any racer within 25 units (625
        // squared) is spun, the one that dropped it included.
        if (timer == 0) {
            for (int i = 0; i < 4; i++) {
                int dx = (posX - RaceTrack.racers[i].posX) / 1024;
                int dy = (posY - RaceTrack.racers[i].posY) / 1024;
                if (dx * dx + dy * dy < 625) {
                    RaceTrack.racers[i].startSpin();
                    reset();
                    return;
                }
            }
        } else {
            timer--;
        }
    }

    // For the player's racer, fill the meter by 4; when it reaches 44,
    // empty it and spin every other racer.
    void fillMeter(Racer racer) {
        reset();
        if (racer != RaceTrack.racers[RaceTrack.playerIndex]) {
            return;
        }
        // From 0 the meter is full after 11 calls; the clamp keeps other starting values from
        // passing 44.
        if (GameCanvas.meter < 44)
            GameCanvas.meter += 4;
        if (GameCanvas.meter > 44) {
            GameCanvas.meter = 44;
        }
        if (GameCanvas.meter == 44) {
            GameCanvas.meter = 0;
            for (int i = 0; i < 4; i++) {
                if (RaceTrack.racers[i] != racer) {
                    RaceTrack.racers[i].startSpin();
                }
            }
        }
    }

    // Attach to the racer with role 2, unless it already carries one.
    void holdShell(Racer racer) {
        // A racer carries at most one behavior; if it already has one, this kart goes idle
        // instead.
        if (racer.behavior != null) {
            reset();
            return;
        }
        state = 6;
        target = racer;
        racer.behavior = this;
        racer.role = 2;
        spriteFrame = -1;
    }

    // Attach to the racer with role 3 for 300 ticks, unless it already carries one.
    void holdDrop(Racer racer) {
        if (racer.behavior != null) {
            reset();
            return;
        }
        state = 6;
        target = racer;
        racer.behavior = this;
        racer.role = 3;
        spriteFrame = -1;
        timer = 300;
    }

    // Attach to the racer with role 5, unless it already carries one.
    void holdBoost(Racer racer) {
        if (racer.behavior != null) {
            reset();
            return;
        }
        state = 6;
        target = racer;
        racer.behavior = this;
        racer.role = 5;
        spriteFrame = -1;
    }

    // Attach to the racer with role 4, unless it already carries one.
    void holdTurbo(Racer racer) {
        if (racer.behavior != null) {
            reset();
            return;
        }
        state = 6;
        target = racer;
        racer.behavior = this;
        racer.role = 4;
        spriteFrame = -1;
    }

    // Step the three-frame flash, then go back to the attached state.
    void advanceFlash() {
        animFrame++;
        // startFlash starts at frame 10, so frames 11 and 12 follow, then state 6 with no frame.
        if (animFrame == 3) {
            spriteFrame = -1;
            state = 6;
        } else {
            spriteFrame = 10 + animFrame;
        }
    }

    void startFlash(Racer racer) {
        animFrame = 0;
        spriteFrame = 10;
        state = 10;
        posX = racer.posX;
        posY = racer.posY;
        height = 0;
    }
}
