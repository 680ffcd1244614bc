/*
 * JUnit tests that drive the racing engine tick by tick, or frame by frame through GameHarness,
 * and check movement, items, recovery, laps, placing, menus, scoring and level data. Every test
 * shares one world, booted once, and reaches its racers through static arrays, so each test first
 * calls newRace to rebuild the race it needs. The helpers cooperate: put moves a racer in map
 * units, steps advances the world, nextChoice fixes the random draw before collect, and useItem
 * chains newRace, collect and fire. Key state and the meter are cleared before each test because
 * these statics would otherwise carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The race: RaceTrack stepped tick by tick as GameCanvas joins it, with Racer, KartAi, LevelMap. */
public class RaceTest {

    /**
     * The world GameCanvas built at boot, reused by every test and rebuilt in place by newRace.
     */
    static RaceTrack w;
    /**
     * Racer slot 0, refreshed by newRace because the racers array is reread after each rebuild.
     */
    static Racer player;

    /**
     * Runs once, so all tests share the booted canvas and its world.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
        w = GameCanvas.world;
    }

    /**
     * Clears statics a previous test may have left set, such as a held fire key or a full meter.
     */
    @Before
    public void reset() {
        GameCanvas.keyMask = 0;
        GameCanvas.lastKeyCode = 0;
        GameCanvas.meter = 0;
    }

    /**
     * Races are numbered 0 to 8, and race / 3 picks one of three locations, for example race 4 at
     * location 1.
     */
    static void newRace(int race) {
        w.prepare(0, race, race / 3);
        w.begin(0, race, race / 3);
        w.complete(0, race, race / 3);
        // Zeroing the light timer skips the start countdown, so the first stepRace already moves
        // the karts; the first test shows nobody moves while it runs.
        w.lightTimer = 0;
        player = RaceTrack.racers[0];
    }

    /**
     * Steps the world alone, bypassing GameCanvas frames and their camera and menu handling.
     */
    static void steps(int n) {
        for (int i = 0; i < n; i++) {
            w.stepRace();
        }
    }

    /** Puts r at map point (x, y), in map units, at rest. */
    static void put(Racer r, int x, int y) {
        // Positions are kept times 1024, so map point (3, 5) becomes (3072, 5120).
        r.posX = x * 1024;
        r.posY = y * 1024;
        // Clearing distance along with velocity makes the next tick start from rest, which the
        // speed-up checks rely on.
        r.velocityX = r.velocityY = r.distance = 0;
    }

    /** A point beside point 0 of the track, stepping out across the road until the flag is found. */
    static int[] beside(int flag) {
        // Walks outward along the first segment's angle, 4 units at a time, up to 396; d = 0 is
        // the track point itself, so asking for flag 0 returns the road point.
        int a = RaceTrack.segmentAngles[0];
        for (int d = 0; d < 400; d += 4) {
            int x = w.trackX(0) + d * GameCanvas.cos(a);
            int y = w.trackY(0) - d * GameCanvas.sin(a);
            if (w.statusAt(x, y) == flag) {
                // Converted back to map units so the result can be passed straight to put.
                return new int[] {x / 1024, y / 1024};
            }
        }
        throw new AssertionError("no flag " + flag + " beside the road");
    }

    /** Sets the random seed so that the next pickup gives the player the given choice. */
    static void nextChoice(int choice) {
        // Tries seeds 0, 1, 2 and so on until a draw of nextRandom(0, 5) yields choice. It never
        // ends if no seed does.
        for (int s = 0; ; s++) {
            GameCanvas.seed = s;
            if (GameCanvas.nextRandom(0, 5) == choice) {
                // The probe draw changed the seed, so it is set back to s and the pickup's own
                // draw repeats the probed result.
                GameCanvas.seed = s;
                return;
            }
        }
    }

    static KartAi collect(int choice) {
        // Pickup 0 is used throughout; parking the player on its home for one tick is enough to
        // collect it.
        KartAi p = w.pickups[0];
        nextChoice(choice);
        put(player, p.homeX / 1024, p.homeY / 1024);
        steps(1);
        return p;
    }

    /** Steps r over the line at point 0 from the last segment of the given lap. */
    static void crossLine(Racer r, int lap, int last) {
        // With segment set to the last one and the racer placed on point 0, the next tick sees it
        // move onto segment 0, which is where laps are counted.
        r.lap = (byte) lap;
        r.segment = last;
        put(r, w.trackX(0) / 1024, w.trackY(0) / 1024);
        steps(1);
    }

    /** A new race in which the player collects the given choice, holds it as role, and fires it. */
    static KartAi useItem(int choice, int role) {
        newRace(0);
        KartAi p = collect(choice);
        // The held item shows as the player's role number and as the pickup set as its behavior.
        assertEquals(role, player.role);
        assertEquals(p, player.behavior);
        fire();
        return p;
    }

    static void fire() {
        // Bit 16 is the fire key; it is held for one tick only, so the item fires once.
        GameCanvas.keyMask = 16;
        steps(1);
        GameCanvas.keyMask = 0;
    }

    /** From location select through the race loading, the camera's turn and zoom, and the lights. */
    @Test
    public void raceStartsWithTheCameraTurnAndTheLightsThenMoves() {
        GameHarness.toMainMenu();
        GameScreen.screen = 4;
        GameHarness.frame();
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(6, GameCanvas.gameState);
        // Twenty frames are enough for loading to reach state 7.
        GameHarness.frames(20);
        assertEquals(7, GameCanvas.gameState);
        Racer p = RaceTrack.racers[GameCanvas.screens.getSelection()];
        int x = p.posX;
        int start = p.angle / 1024;
        int turns = 0;
        // Runs frames until the camera's turn and zoom end, marked by the tick counter reaching
        // this value.
        while (Floor.tick != 2928640L) {
            int before = Floor.cameraAngle;
            GameHarness.frame();
            if (Floor.cameraAngle != before) {
                // Each change turns the camera by 8 units of a 512-unit circle, wrapping with &
                // 511.
                assertEquals((before - 8) & 511, Floor.cameraAngle);
                turns++;
            }
        }
        // 64 turns of 8 make 512, a full circle, so the camera ends on the player's heading again.
        assertEquals(64, turns);
        assertEquals(start, Floor.cameraAngle);
        int lights = 0;
        int shown = -1;
        while (w.lightTimer != 0) {
            assertEquals(0, w.raceState);
            GameHarness.frame();
            if (GameHarness.canvas.lastLight != shown) {
                shown = GameHarness.canvas.lastLight;
                // The lights must show in order 0, 1, 2 with no gaps, while the player stays
                // still.
                assertEquals(lights++, shown);
            }
            assertEquals(x, p.posX);
        }
        assertEquals(3, lights);
        GameHarness.frames(10);
        assertEquals(10, GameHarness.canvas.lastLight);
        assertEquals(1, w.raceState);
        assertNotEquals(x, p.posX);
        assertEquals(p.posX, Floor.cameraX);
        assertEquals(p.posY, Floor.cameraY);
        // a collected item shows in the HUD from the next frame on
        KartAi item = w.pickups[0];
        nextChoice(0);
        put(p, item.homeX / 1024, item.homeY / 1024);
        // Two frames are needed because the item is collected on the first and shows from the
        // next.
        GameHarness.frames(2);
        assertEquals(2, p.role);
    }

    @Test
    public void playerAcceleratesTurnsBrakesHopsAndZooms() {
        newRace(0);
        int x = player.posX;
        steps(10);
        int speed = player.distance;
        assertTrue(speed > 0);
        // segment 0 of the dock's first track runs toward -x
        assertTrue(player.posX < x);
        steps(10);
        assertTrue(player.distance > speed);
        int angle = player.angle;
        // Mask bits as this test uses them: 1 and 2 turn the kart in opposite directions, 8 brakes
        // and 4 hops.
        GameCanvas.keyMask = 1;
        steps(3);
        assertTrue(player.angle < angle);
        GameCanvas.keyMask = 2;
        // Six ticks the other way undo the three earlier ones and turn past the saved angle.
        steps(6);
        assertTrue(player.angle > angle);
        speed = player.distance;
        GameCanvas.keyMask = 8;
        steps(5);
        assertTrue(player.distance < speed);
        GameCanvas.keyMask = 4;
        steps(1);
        GameCanvas.keyMask = 0;
        // The hop key is released before checking that the kart is off the ground.
        steps(1);
        assertTrue(player.height > 0);
        // key 0 zooms the camera in and back out, through GameCanvas's frames
        GameCanvas.gameState = 7;
        Floor.tick = 2928640L;
        // The scale is set to the end-of-intro value, so the frames that follow start from the
        // normal view.
        GameHarness.canvas.setScale(2928640L);
        GameHarness.frame();
        assertEquals(2928640L, Floor.scale);
        GameCanvas.lastKeyCode = Canvas.KEY_NUM0;
        GameHarness.frame();
        GameCanvas.lastKeyCode = 0;
        GameHarness.frames(10);
        // The first press zooms in over the next frames, and the second restores the starting
        // scale.
        assertTrue(Floor.scale < 2928640L);
        GameCanvas.lastKeyCode = Canvas.KEY_NUM0;
        GameHarness.frame();
        GameCanvas.lastKeyCode = 0;
        GameHarness.frames(10);
        assertEquals(2928640L, Floor.scale);
        // Put back to the menu state so later frame-driven tests are not left mid-race.
        GameCanvas.gameState = 5;
    }

    @Test
    public void rivalsLapTheTrackAlongItsCheckpointsAndAreKeptApart() {
        // Races 0, 4 and 8 give one race at each location.
        for (int race = 0; race < 9; race += 4) {
            newRace(race);
            int[] segment = new int[4];
            for (int t = 0; t < 1200; t++) {
                steps(1);
                for (int i = 1; i < 4; i++) {
                    Racer r = RaceTrack.racers[i];
                    int n = w.next(segment[i]);
                    // In 1200 ticks a rival may only stay on its segment or move to the next one;
                    // on races 3 to 5 it may also jump to segmentIndex, where the path rejoins the
                    // track.
                    assertTrue("race " + race + " racer " + i + " " + segment[i] + "->" + r.segment + " t " + t, r.segment == segment[i] || r.segment == n
                        || (race >= 3 && race <= 5 && r.segment == w.segmentIndex));
                    segment[i] = r.segment;
                }
            }
            for (int i = 1; i < 4; i++) {
                // At least two laps in 1200 ticks shows the rivals keep moving around the whole
                // track.
                assertTrue("race " + race + " racer " + i, RaceTrack.racers[i].lap >= 2);
            }
        }
        Racer a = RaceTrack.racers[1];
        Racer b = RaceTrack.racers[2];
        put(a, w.trackX(2) / 1024, w.trackY(2) / 1024);
        // b starts 4 map units right of a; after one tick the squared distance must exceed 16, so
        // they have been pushed apart.
        put(b, w.trackX(2) / 1024 + 4, w.trackY(2) / 1024);
        // Spin and recovery are cleared so that nothing but the separation moves the two.
        a.spinTicks = b.spinTicks = a.recovering = b.recovering = 0;
        steps(1);
        long dx = (a.posX - b.posX) / 1024;
        long dy = (a.posY - b.posY) / 1024;
        assertTrue(dx * dx + dy * dy > 16);
    }

    @Test
    public void pickupsGiveItemsThatWorkAndComeBack() {
        Racer rival = RaceTrack.racers[1];
        // the cruising item chases along the track and spins the first racer it meets
        KartAi p = useItem(0, 2);
        assertEquals(8, p.state);
        assertEquals(0, player.role);
        // Two segments ahead of the player, so the fired item must travel along the track to reach
        // the rival.
        int target = w.next(w.next(player.segment));
        put(rival, w.markerX(target) / 1024, w.markerY(target) / 1024);
        rival.spinTicks = 0;
        for (int t = 0; t < 300 && p.state == 8; t++) {
            // The rival is pinned at the marker each tick until it is hit, or 300 ticks pass.
            rival.posX = w.markerX(target);
            rival.posY = w.markerY(target);
            steps(1);
        }
        assertTrue(rival.spinTicks != 0);
        assertEquals(0, p.state);
        // After 301 more ticks the pickup is back at home, state 1, with frame 0.
        steps(301);
        assertEquals(1, p.state);
        assertEquals(p.homeX, p.posX);
        assertEquals(0, p.spriteFrame);
        // the dropped item spares everyone for 50 ticks, then spins whoever touches it
        p = useItem(1, 3);
        assertEquals(7, p.state);
        Racer other = RaceTrack.racers[2];
        // For 49 ticks a racer sitting on the dropped item stays unhurt, its spin cleared each
        // time.
        for (int t = 0; t < 49; t++) {
            other.posX = p.posX;
            other.posY = p.posY;
            other.spinTicks = 0;
            steps(1);
            assertEquals(0, other.spinTicks);
        }
        // Three more ticks pass the 50-tick grace before the next touch spins the racer.
        steps(3);
        other.posX = p.posX;
        other.posY = p.posY;
        steps(1);
        assertTrue(other.spinTicks != 0);
        assertEquals(0, p.state);
        // the two speed-ups: from rest, a tick gives three or four times the push
        p = useItem(2, 4);
        assertEquals(80, player.turboTicks);
        put(player, p.homeX / 1024, p.homeY / 1024);
        steps(1);
        // From rest, one tick gives 4 times gripLimit under turbo and 3 times under boost, within
        // 2.
        assertEquals(4 * player.gripLimit, player.distance, 2);
        p = useItem(3, 5);
        assertEquals(50, player.boostTicks);
        put(player, p.homeX / 1024, p.homeY / 1024);
        steps(1);
        assertEquals(3 * player.gripLimit, player.distance, 2);
        // a full meter spins every rival
        newRace(0);
        // With the meter at 40, choice 4 fires at once: the player holds nothing afterwards and
        // the meter drops to 0.
        GameCanvas.meter = 40;
        p = collect(4);
        assertEquals(0, p.state);
        assertEquals(0, player.role);
        assertEquals(0, GameCanvas.meter);
        for (int i = 1; i < 4; i++) {
            assertTrue(RaceTrack.racers[i].spinTicks != 0);
        }
        assertEquals(0, player.spinTicks);
        // a rival only knocks a pickup away
        newRace(0);
        p = w.pickups[1];
        // A rival touching pickup 1 sends it to state 0 but gets no item.
        put(rival, p.homeX / 1024, p.homeY / 1024);
        steps(1);
        assertEquals(0, p.state);
        assertEquals(0, rival.role);
    }

    @Test
    public void waterSinksTheKartAndItsHelperLiftsItBackOntoTheRoad() {
        newRace(0);
        // Flag 1 beside the road is water at the dock.
        int[] water = beside(1);
        put(player, water[0], water[1]);
        KartAi helper = w.pickups[6];
        steps(1);
        assertEquals(1, player.recovering);
        assertTrue(player.height < 0);
        // The helper is pickup 6; it goes to state 10 and shows frames 11 and 12, then -1, over
        // three ticks.
        assertEquals(10, helper.state);
        assertEquals(11, helper.spriteFrame);
        steps(1);
        assertEquals(12, helper.spriteFrame);
        steps(1);
        assertEquals(-1, helper.spriteFrame);
        assertEquals(6, helper.state);
        int t = 0;
        // Recovery is given up to 500 ticks; afterwards the kart must sit on road flag 0, within
        // 2048 (two map units) of its segment's track point.
        while (player.recovering != 0 && t++ < 500) {
            steps(1);
        }
        assertEquals(0, player.recovering);
        assertEquals(0, w.statusAt(player.posX, player.posY));
        assertTrue(Math.abs(player.posX - w.trackX(player.segment)) <= 2048);
        assertTrue(Math.abs(player.posY - w.trackY(player.segment)) <= 2048);
        // rough ground beside the road slows the kart, where the road would speed it up
        newRace(3);
        // At location 1, beside(0) is the road point itself and beside(5) is the rough ground next
        // to it.
        int[][] ground = {beside(0), beside(5)};
        for (int i = 0; i < 2; i++) {
            put(player, ground[i][0], ground[i][1]);
            // Both points get the same heading and speed, so only the ground differs: speed rises
            // on the road and falls on rough ground.
            player.angle = 128 * 1024;
            player.velocityX = -15000;
            player.distance = 15000;
            steps(1);
            assertEquals(i == 0, player.distance > 15000);
        }
    }

    @Test
    public void lapsCountAtSegmentZeroAndTheLastLapPlacesTheRacer() {
        newRace(0);
        int last = 0;
        // The segment list ends with -1, so last becomes the index of the final segment.
        while (RaceTrack.segmentAngles[last + 1] != -1) {
            last++;
        }
        Racer rival = RaceTrack.racers[2];
        crossLine(rival, 0, last);
        assertEquals(0, rival.segment);
        assertEquals(1, rival.lap);
        crossLine(rival, RaceTrack.LAPS - 1, last);
        // The first finisher is recorded in finishOrder but leaves startDelay at 0; only the
        // player's finish starts the 50-tick delay.
        assertEquals(1, w.placedCount);
        assertEquals(2, RaceTrack.finishOrder[0]);
        assertEquals(0, w.startDelay);
        assertEquals(0, rival.place);
        crossLine(player, RaceTrack.LAPS - 1, last);
        assertEquals(2, w.placedCount);
        assertEquals(0, RaceTrack.finishOrder[1]);
        assertEquals(50, w.startDelay);
        assertEquals(1, player.place);
        // GameCanvas counts the delay down to the results
        GameCanvas.gameState = 7;
        Floor.tick = 2928640L;
        // The delay counts down one per frame: 49 frames stay in state 7, and the 50th moves on to
        // 8.
        GameHarness.frames(49);
        assertEquals(7, GameCanvas.gameState);
        GameHarness.frame();
        assertEquals(8, GameCanvas.gameState);
        GameHarness.toMainMenu();
    }

    @Test
    public void pauseMenuContinuesOrQuitsToTheMainMenu() {
        newRace(0);
        GameCanvas.gameState = 7;
        Floor.tick = 2928640L;
        GameHarness.frame();
        // The right soft key pauses, and positions hold still while paused.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(10, GameCanvas.gameState);
        int x = player.posX;
        GameHarness.frames(3);
        assertEquals(x, player.posX);
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(7, GameCanvas.gameState);
        GameHarness.frame();
        assertNotEquals(x, player.posX);
        // Losing the screen pauses as well.
        GameHarness.canvas.hideNotify();
        assertEquals(10, GameCanvas.gameState);
        // Moving down selects the second entry, which quits to state 5 and screen 1.
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameCanvas.screens.startTime = 0;
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.frames(2);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(1, GameScreen.screen);
    }

    /** Three races at the dock won by the player: points, standings, then the beach unlocks. */
    @Test
    public void resultsScoreTheRaceAndTheChampionshipUnlocksTheNextLocation() throws Exception {
        GameScreen screens = GameCanvas.screens;
        // Locks location 1 and saves it, so the unlock later in this test starts from a known
        // state.
        GameScreen.unlocked[1] = 0;
        GameScreen.saveSettings();
        GameHarness.toMainMenu();
        GameScreen.screen = 4;
        GameHarness.frame();
        GameHarness.press(GameHarness.SOFT1);
        int me = screens.getSelection();
        for (int race = 0; race < 3; race++) {
            assertEquals(race, screens.getProgress());
            GameHarness.frames(20);
            assertEquals(7, GameCanvas.gameState);
            // the player and one rival finish; the others take their running order
            RaceTrack.finishOrder[0] = me;
            // & 3 wraps the index, so the other three slots are the rest of the four racers.
            RaceTrack.finishOrder[1] = (me + 1) & 3;
            w.placedCount = 2;
            RaceTrack.defaultOrder[0] = me;
            RaceTrack.defaultOrder[1] = (me + 1) & 3;
            RaceTrack.defaultOrder[2] = (me + 3) & 3;
            RaceTrack.defaultOrder[3] = (me + 2) & 3;
            screens.resetPhase();
            GameCanvas.gameState = 8;
            GameHarness.frames(3);
            // Points are 10, 8, 6 and 4 for places 1 to 4, summed over races, for example 30 for
            // the player after three wins.
            assertEquals(10 * (race + 1), screens.scores[me]);
            assertEquals(8 * (race + 1), screens.scores[(me + 1) & 3]);
            assertEquals(6 * (race + 1), screens.scores[(me + 3) & 3]);
            assertEquals(4 * (race + 1), screens.scores[(me + 2) & 3]);
            assertEquals(me, screens.rankOrder[0]);
            // The racer fourth in the running order, (me + 2) & 3, stays last in the standings.
            assertEquals((me + 2) & 3, screens.rankOrder[3]);
            GameHarness.press(GameHarness.SOFT1);
        }
        assertEquals(3, screens.getProgress());
        assertEquals(11, GameCanvas.gameState);
        screens.startTime = 0;
        GameHarness.frame();
        assertEquals(1, GameScreen.unlocked[1]);
        RecordStore store = RecordStore.openRecordStore("popsave", false);
        // Bit 2 of the first byte of record 1 in the save store holds the unlocked location.
        assertEquals(2, store.getRecord(1)[0] & 2);
        store.closeRecordStore();
        GameHarness.frames(2);
        assertEquals(5, GameCanvas.gameState);
        // the right soft key on the results goes back to the menu
        screens.resetPhase();
        GameCanvas.gameState = 8;
        GameHarness.frames(2);
        // Leaving the results with the right soft key returns to the menu at screen 0.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void angleOfMatchesSinAndCosInEveryQuadrant() {
        // Each row is {x, y, expected}; the circle has 512 units, and x pairs with sin and y with
        // cos, as the loop below passes them.
        int[][] cases = {{0, 10, 0}, {-10, 0, 128}, {0, -10, 256}, {10, 0, 384},
            {-10, 10, 64}, {-10, -10, 192}, {10, -10, 320}, {10, 10, 448}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2], RaceTrack.angleOf(cases[i][0], cases[i][1]));
        }
        for (int a = 0; a < 512; a += 7) {
            int back = RaceTrack.angleOf(GameCanvas.sin(a), GameCanvas.cos(a));
            int diff = (back - a) & 511;
            // Round trips through sin and cos may be off by one unit either way, where 511 is -1
            // after wrapping.
            assertTrue("angle " + a + " gave " + back, diff <= 1 || diff == 511);
        }
    }

    @Test
    public void magnitudeIsTheIntegerSquareRoot() {
        // Floor square roots: 17 gives 4, 12288 squared is 150994944, and 2147395600 is 46340
        // squared, just below the int limit.
        int[][] cases = {{0, 0}, {1, 1}, {15, 3}, {16, 4}, {17, 4}, {150994944, 12288}, {2147395600, 46340}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][1], RaceTrack.magnitude(cases[i][0]));
        }
    }

    @Test
    public void placesFollowLapThenSegmentThenDistanceAlongIt() {
        newRace(0);
        Racer[] r = RaceTrack.racers;
        r[0].lap = 1;
        r[0].segment = 0;
        r[1].lap = 0;
        r[1].segment = 5;
        r[2].lap = 0;
        r[3].lap = 0;
        r[2].segment = r[3].segment = 3;
        // r2 and r3 share lap 0 and segment 3, but r3 is halfway to point 4, so it ranks ahead of
        // r2.
        put(r[2], w.trackX(3) / 1024, w.trackY(3) / 1024);
        r[3].posX = (w.trackX(3) + w.trackX(4)) / 2;
        r[3].posY = (w.trackY(3) + w.trackY(4)) / 2;
        w.order();
        assertEquals(0, r[0].place);
        assertEquals(1, r[1].place);
        assertEquals(2, r[3].place);
        assertEquals(3, r[2].place);
        // defaultOrder lists racer indices by place, so third place holds racer 3.
        assertEquals(3, RaceTrack.defaultOrder[2]);
        // a placed racer stays ahead of everyone still racing
        r[2].finishPlace = 1;
        w.order();
        assertEquals(0, r[2].place);
        assertEquals(1, r[0].place);
    }

    @Test
    public void thePathOnLevelsThreeToFiveJoinsTheTrackWithTheLapIntact() {
        newRace(0);
        // Race 0 has no path, so its path array starts with the -1 end marker.
        assertEquals(-1, RaceTrack.pathX[0]);
        int[] join = {21, 41, 11};
        for (int level = 3; level <= 5; level++) {
            newRace(level);
            assertEquals(join[level - 3], w.segmentIndex);
            Racer r = RaceTrack.racers[1];
            r.lap = 1;
            // find the track segment beside the path's start, then drive the path point by point
            int best = 0;
            long bestD = Long.MAX_VALUE;
            // Only segments below segmentIndex are searched, giving the track segment nearest the
            // path's start.
            for (int s = 0; s < w.segmentIndex; s++) {
                long dx = (w.trackX(s) - RaceTrack.pathX[0]) / 1024;
                long dy = (w.trackY(s) - RaceTrack.pathY[0]) / 1024;
                if (dx * dx + dy * dy < bestD) {
                    bestD = dx * dx + dy * dy;
                    best = s;
                }
            }
            r.segment = best;
            r.pathStep = 0;
            for (int k = 0; RaceTrack.pathX[k] != -1; k++) {
                // The last point pairs with itself, so it is driven through nine times without
                // moving.
                int n = RaceTrack.pathX[k + 1] == -1 ? k : k + 1;
                for (int step = 0; step <= 8; step++) {
                    // Nine evenly spaced positions from point k to point n are fed to advance, one
                    // at a time.
                    r.posX = RaceTrack.pathX[k] + (RaceTrack.pathX[n] - RaceTrack.pathX[k]) * step / 8;
                    r.posY = RaceTrack.pathY[k] + (RaceTrack.pathY[n] - RaceTrack.pathY[k]) * step / 8;
                    w.advance(r);
                }
            }
            assertEquals("level " + level, w.segmentIndex, r.segment);
            // The lap must not change when a racer leaves the path onto the join segment.
            assertEquals(1, r.lap);
        }
    }

    @Test
    public void everyLocationLoadsItsMapsAndTables() {
        // Two flags each location's status map must contain, indexed by location.
        int[][] flags = {{0, 1}, {5, 1}, {4, 1}};
        for (int race = 0; race < 9; race++) {
            newRace(race);
            int location = race / 3;
            assertEquals(location, LevelMap.levelGroup[race]);
            assertEquals(Floor.mapWidth, w.statusWidth);
            assertEquals(Floor.mapHeight, w.statusHeight);
            assertEquals(2, Floor.fillIndex);
            int count = 0;
            while (RaceTrack.segmentAngles[count] != -1) {
                // Every segment's scale is 72 or 104 times 1024.
                assertTrue(RaceTrack.segmentScales[count] == 72 * 1024 || RaceTrack.segmentScales[count] == 104 * 1024);
                assertTrue(RaceTrack.segmentLengths[count] > 0);
                // every outline point lies on the road
                assertEquals(0, w.statusAt(w.trackX(count), w.trackY(count)));
                // Positions shifted right by 15 give tile coordinates, so each tile covers 32 map
                // units.
                assertEquals(0, Floor.tileMap[(w.trackY(count) >> 15) * Floor.mapWidth + (w.trackX(count) >> 15)]);
                count++;
            }
            // The checkpoint table holds an x, y pair for each segment, in map units.
            assertEquals(LevelMap.checkpointTable[race].length, 2 * count);
            assertEquals(LevelMap.checkpointTable[race][0] * 1024, w.markerX(0));
            boolean[] seen = new boolean[6];
            for (int i = 0; i < Floor.mapWidth * Floor.mapHeight; i++) {
                // The seen array has 6 slots, so every status flag must fall in 0 to 5.
                seen[RaceTrack.statusFlags[i]] = true;
            }
            assertTrue(seen[flags[location][0]]);
            assertTrue(seen[flags[location][1]]);
        }
    }
}
