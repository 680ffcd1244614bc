import javax.microedition.lcdui.Graphics;

// The race world: the four racers, the level's tables, the pickups and items, laps and places.
public class RaceTrack {

    static final int LAPS = 3;

    static Racer[] racers = new Racer[4];
    static int playerIndex;
    // Per segment: its angle (-1 after the last), the road's half width and the squared length,
    // and the checkpoint that the rivals steer for, as x/y pairs.
    static short[] segmentAngles = new short[64];
    static int[] segmentScales = new int[64];
    static int[] segmentLengths = new int[64];
    static int[] checkpoints = new int[128];
    // Levels 3 to 5: a branch of the road that joins the track at segmentIndex; pathX[0] is -1
    // on levels without one.
    static int[] pathX = new int[8];
    static int[] pathY = new int[8];
    static short[] pathAngles = new short[8];
    static int[] pathScales = new int[8];
    static int[] pathLengths = new int[8];
    static int startX, startY;
    // One flag per tile: 1 water, 4 and 5 rough ground.
    static byte[] statusFlags = new byte[20400];
    static int[] finishOrder = new int[4];
    static int[] defaultOrder = new int[4];

    // 0 to 5 the pickups, 6 to 9 each racer's recovery helper.
    KartAi[] pickups = new KartAi[10];
    // Roadside objects beside the next segments.
    KartAi[] roadside = new KartAi[5];
    SpriteSheet[] objectSprites = new SpriteSheet[13];
    // objectSprites 0 the pickup, 1 to 6 the roadside objects (two a location), 7 the dropped item,
    // 8 and 9 the cruising item, 10 to 12 the recovery flash.
    String[] objectSpriteFiles = {
        "pickup.spr", "dock1.spr", "dock2.spr", "beach1.spr", "beach2.spr", "city1.spr",
        "city2.spr", "drop.spr", "shot1.spr", "shot2.spr", "flash1.spr", "flash2.spr", "flash3.spr"
    };
    int[] startSlots = new int[4];
    int lightTimer, flashTimer, raceState, startDelay, placedCount, leaderSlot;
    // The status flag under the racer being stepped.
    int flag;
    // LevelMap keeps the path's join segment here, and the status map's width and height.
    int segmentIndex, statusWidth, statusHeight;
    private LevelMap map;
    private int[] key = new int[4];

    /** The load step that needs a Graphics: the racers and their sprites. */
    void createRacers(Graphics g) {
        for (int i = 0; i < 4; i++) {
            racers[i] = new Racer(g, this, i);
        }
    }

    void createMap() {
        map = new LevelMap(this);
        for (int i = 0; i < 5; i++) {
            roadside[i] = new KartAi();
        }
    }

    /** Loads the named sheet into the first free objectSprites slot. */
    void loadObjectSprite(Graphics g, String name) {
        int i = 0;
        while (objectSprites[i] != null) {
            i++;
        }
        objectSprites[i] = new SpriteSheet();
        objectSprites[i].loadSprite(g, name, 0, 0, 24, 24, 0, 0);
        objectSprites[i].setClip(0, 0, 176, 121);
    }

    void prepare(int player, int race, int location) {
        playerIndex = player;
        pathX[0] = -1;
        map.setLevel(race);
        map.loadLevelData(race);
    }

    /** Puts the racers on a two-wide grid ahead of point 0, the player last, facing segment 0. */
    void begin(int player, int race, int location) {
        int slot = 0;
        for (int i = 0; i < 4; i++) {
            if (i != player) {
                startSlots[slot++] = i;
            }
        }
        startSlots[3] = player;
        int a = segmentAngles[0];
        for (int s = 0; s < 4; s++) {
            Racer r = racers[startSlots[s]];
            int ahead = 80 - s * 20;
            int side = (s & 1) == 0 ? -24 : 24;
            r.posX = trackX(0) + ahead * GameCanvas.sin(a) + side * GameCanvas.cos(a);
            r.posY = trackY(0) + ahead * GameCanvas.cos(a) - side * GameCanvas.sin(a);
            r.angle = r.facing = a * 1024;
            r.velocityX = r.velocityY = r.distance = r.verticalSpeed = 0;
            r.angularVelocity = r.steer = r.height = r.surface = 0;
            r.segment = r.lap = 0;
            r.place = s;
            r.finishPlace = r.recovering = r.spinTicks = r.boostTicks = r.turboTicks = r.pathStep = 0;
            r.behavior = null;
            r.role = 0;
            // the rivals drive at 80 to 100 per cent of their top speed, harder in later races
            r.speedCap = r.racerIndex == player ? r.maxSpeed : r.maxSpeed * (7 + Racer.rivalPace[race]) / 10;
        }
    }

    /** Pickups at their homes, helpers idle, places cleared, and the start lights. */
    void complete(int player, int race, int location) {
        int count = 0;
        while (segmentAngles[count] != -1) {
            count++;
        }
        for (int i = 0; i < 10; i++) {
            KartAi p = pickups[i];
            p.reset();
            p.target = null;
            p.spriteFrame = -1;
            p.resumeState = i < 6 ? 1 : 0;
            if (i < 6) {
                int s = (i + 1) * count / 7;
                p.homeX = p.posX = trackX(s);
                p.homeY = p.posY = trackY(s);
                p.height = 0;
                p.state = 1;
            }
        }
        placedCount = 0;
        startDelay = 0;
        leaderSlot = 4;
        raceState = 0;
        lightTimer = 35;
        GameCanvas.meter = 0;
    }

    /** One tick of the race; nobody moves until the start lights are out. */
    void stepRace() {
        if (lightTimer != 0) {
            return;
        }
        raceState = 1;
        int i, j;
        for (i = 0; i < 4; i++) {
            Racer r = racers[i];
            flag = statusAt(r.posX, r.posY);
            if (r.spinTicks != 0) {
                r.spin();
            } else if (flag == 1 || r.recovering != 0) {
                // water: sink, then the helper lifts the kart back onto the road at its segment
                r.targetX = trackX(r.segment);
                r.targetY = trackY(r.segment);
                r.updateDrive();
            } else {
                if ((flag & 4) != 0) {
                    r.velocityX -= r.velocityX >> 4;
                    r.velocityY -= r.velocityY >> 4;
                }
                if (i == playerIndex && r.finishPlace == 0) {
                    r.steer(GameCanvas.keyMask, r.speedCap);
                    r.dispatch();
                } else {
                    r.loadMarker();
                    r.steerInput(r.speedCap);
                }
            }
            advance(r);
        }
        for (i = 0; i < 4; i++) {
            for (j = i + 1; j < 4; j++) {
                if (racers[i].collides(racers[j]) == 1) {
                    racers[i].separate(racers[j]);
                }
            }
        }
        for (i = 0; i < 10; i++) {
            KartAi p = pickups[i];
            switch (p.state) {
                case 0:
                    if (i < 6) {
                        p.resumeAfterPause();
                    }
                    break;
                case 1:
                    p.spriteFrame = 0;
                    for (j = 0; j < 4; j++) {
                        Racer r = racers[j];
                        if (p.state == 1 && r.recovering == 0 && near(r, p.posX, p.posY, 20)) {
                            // the player draws an item or a meter fill; a rival knocks it away
                            switch (j == playerIndex ? GameCanvas.nextRandom(0, 5) : 4) {
                                case 0: p.holdShell(r); break;
                                case 1: p.holdDrop(r); break;
                                case 2: p.holdTurbo(r); break;
                                case 3: p.holdBoost(r); break;
                                default: p.fillMeter(r);
                            }
                        }
                    }
                    break;
                case 7:
                    p.scanCollision();
                    break;
                case 8:
                    p.update();
                    break;
                case 10:
                    p.advanceFlash();
                    break;
            }
        }
        order();
    }

    /** Moves r to the next segment once it passes its segment's end; segment 0 starts a lap. */
    void advance(Racer r) {
        int s = r.segment;
        int n = next(s);
        if (passed(r, trackX(s), trackY(s), trackX(n), trackY(n), segmentLengths[s])) {
            r.segment = n;
            if (n == 0 && ++r.lap == LAPS && r.finishPlace == 0) {
                finishOrder[placedCount++] = r.racerIndex;
                r.finishPlace = placedCount;
                if (r.racerIndex == playerIndex) {
                    startDelay = 50;
                }
            }
        }
        // a racer on the path reaches its join with the segment there, its lap intact
        if (pathX[0] == -1 || r.segment >= segmentIndex) {
            r.pathStep = 0;
        } else if (r.pathStep == 0) {
            if (near(r, pathX[0], pathY[0], pathScales[0] / 1024)) {
                r.pathStep = 1;
            }
        } else {
            int k = r.pathStep - 1;
            if (passed(r, pathX[k], pathY[k], pathX[k + 1], pathY[k + 1], pathLengths[k])) {
                r.pathStep++;
                if (pathX[k + 2] == -1) {
                    r.segment = segmentIndex;
                    r.pathStep = 0;
                }
            }
        }
    }

    /** Running order: placed racers first, then by lap, segment and distance along it. */
    void order() {
        int i, j;
        for (i = 0; i < 4; i++) {
            Racer r = racers[i];
            if (r.finishPlace != 0) {
                key[i] = Integer.MAX_VALUE - r.finishPlace;
            } else {
                int s = r.segment;
                int n = next(s);
                int along = dot(r, trackX(s), trackY(s), trackX(n), trackY(n)) / (segmentLengths[s] / 1024 + 1);
                key[i] = (r.lap * 64 + s) * 2048 + (along < 0 ? 0 : along > 2047 ? 2047 : along);
            }
            defaultOrder[i] = i;
        }
        for (i = 0; i < 3; i++) {
            for (j = i + 1; j < 4; j++) {
                if (key[defaultOrder[i]] < key[defaultOrder[j]]) {
                    int t = defaultOrder[i];
                    defaultOrder[i] = defaultOrder[j];
                    defaultOrder[j] = t;
                }
            }
        }
        for (i = 0; i < 4; i++) {
            racers[defaultOrder[i]].place = i;
        }
    }

    /** Each racer's depth in front of the camera and its offset across it. */
    void tickRacers() {
        int sn = GameCanvas.sin(Floor.cameraAngle);
        int cs = GameCanvas.cos(Floor.cameraAngle);
        for (int i = 0; i < 4; i++) {
            Racer r = racers[i];
            long lx = r.posX - Floor.originX;
            long ly = r.posY - Floor.originY;
            r.cameraDepth = (int) ((lx * sn + ly * cs) >> 10);
            r.cameraSide = (int) ((lx * cs - ly * sn) >> 10);
        }
    }

    /** Readies the roadside objects beside the five segments after the player's. */
    void prepareDraw(int race, int playerSegment) {
        int s = playerSegment;
        for (int i = 0; i < 5; i++) {
            s = next(s);
            KartAi e = roadside[i];
            int side = (s & 1) == 0 ? 1 : -1;
            int off = (segmentScales[s] / 1024 + 24) * side;
            int a = segmentAngles[s];
            e.posX = trackX(s) + off * GameCanvas.cos(a);
            e.posY = trackY(s) - off * GameCanvas.sin(a);
            e.height = 0;
            e.state = 1;
            e.spriteFrame = 1 + 2 * (race / 3) + (s & 1);
        }
    }

    int markerX(int i) {
        return checkpoints[i * 2];
    }

    int markerY(int i) {
        return checkpoints[i * 2 + 1];
    }

    int trackX(int i) {
        return map.pointX(i);
    }

    int trackY(int i) {
        return map.pointY(i);
    }

    int next(int s) {
        return segmentAngles[s + 1] == -1 ? 0 : s + 1;
    }

    /** The status flag of the tile under (px, py); outside the map is water. */
    int statusAt(int px, int py) {
        int column = (px - startX) >> 15;
        int row = (py - startY) >> 15;
        if (column < 0 || row < 0 || column >= statusWidth || row >= statusHeight) {
            return 1;
        }
        return statusFlags[row * statusWidth + column];
    }

    /** (r - a) . (b - a) in map units. */
    static int dot(Racer r, int ax, int ay, int bx, int by) {
        return (r.posX - startX - ax) / 1024 * ((bx - ax) / 1024) + (r.posY - startY - ay) / 1024 * ((by - ay) / 1024);
    }

    /** True once r has gone past b, measured along a to b, whose squared length is lengthSq. */
    static boolean passed(Racer r, int ax, int ay, int bx, int by, int lengthSq) {
        return dot(r, ax, ay, bx, by) >= lengthSq;
    }

    static boolean near(Racer r, int px, int py, int radius) {
        int dx = (r.posX - px) / 1024;
        int dy = (r.posY - py) / 1024;
        return dx * dx + dy * dy < radius * radius;
    }

    /** Integer square root. */
    static int magnitude(int v) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /** The 512-step angle a with sin(a), cos(a) pointing along (dx, dy), as GameCanvas gives them. */
    static int angleOf(int dx, int dy) {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // t, 0 to 128, is the angle from the y axis whose tangent is ax / ay
        int t = 0;
        for (int step = 128; step != 0; step >>= 1) {
            if (t + step <= 128 && -GameCanvas.sin(t + step) * ay <= GameCanvas.cos(t + step) * ax) {
                t += step;
            }
        }
        if (dx <= 0) {
            return dy >= 0 ? t : 256 - t;
        }
        return dy >= 0 ? (512 - t) & 511 : 256 + t;
    }
}
