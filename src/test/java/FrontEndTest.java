/*
 * Drives the screens outside the race by setting GameCanvas and GameScreen static state, pressing
 * keys through GameHarness and painting single frames, then checking the state the game reached.
 * The boot step runs once for the class, and every test shares the one canvas, its GameScreen and
 * their static fields. JUnit fixes no order for the tests, so those that change the language, the
 * unlocked flags, the saved settings or soundOn put them back before returning. Most tests start
 * from GameHarness.toMainMenu, either directly or through onScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens outside the race, driven frame by frame through GameCanvas and GameScreen. */
public class FrontEndTest {

    /**
     * The GameScreen that GameCanvas held when boot finished; tests read its instance fields and
     * call its methods through it.
     */
    static GameScreen screens;

    @BeforeClass
    public static void boot() throws Exception {
        // Taken before the harness starts, so the elapsed-time check below covers the whole
        // splash.
        long started = System.currentTimeMillis();
        GameHarness.start();
        // the splash: the band sweeps in (logoX falls) until the language menu after 4 s
        assertEquals(1, GameCanvas.gameState);
        // Read one frame after start and compared after three more, which shows the value has
        // fallen.
        int logoX = GameCanvas.screens.logoX;
        GameHarness.frames(3);
        assertTrue(GameCanvas.screens.logoX < logoX);
        // Runs the rest of the way to the main menu: it waits for state 13, picks the first
        // language, runs the loading frames and skips the intro.
        GameHarness.boot();
        assertTrue(System.currentTimeMillis() - started >= 4000);
        screens = GameCanvas.screens;
        // State 5 is the one GameHarness.toMainMenu forces, so the tests can start from it.
        assertEquals(5, GameCanvas.gameState);
    }

    /**
     * Resets to the main menu first, which clears keyMask and the state. It then forces the screen
     * byte and paints one frame so the screen handles its entry. That frame can move on: 6 becomes
     * 7 and 10 becomes 11, as the help and about tests check.
     */
    static void onScreen(int screen) {
        GameHarness.toMainMenu();
        GameScreen.screen = (byte) screen;
        GameHarness.frame();
    }

    /**
     * Asks the canvas for the device's key code for a game action, so the tests don't depend on
     * the emulated phone's key numbers.
     */
    static void menuKey(int gameAction) {
        GameHarness.press(GameHarness.key(gameAction));
    }

    @Test
    public void languageMenuScrollsWrapsAndLoadsTheChosenLanguage() {
        GameCanvas canvas = GameHarness.canvas;
        // State 13 is the language menu, and index 4 is the last of its five entries.
        GameCanvas.gameState = 13;
        GameCanvas.selectedIndex = 0;
        // up on the first entry runs to the last, down on the last back to the first
        menuKey(Canvas.UP);
        // The wrap from the first entry to the last is animated: it takes 12 frames to land. A
        // single step down takes 7.
        assertTrue(canvas.scrollingToEnd);
        GameHarness.frames(12);
        assertEquals(4, GameCanvas.selectedIndex);
        // The keypad 8 acts as down here, which matches the mask bit 8 that the key test expects.
        GameHarness.press(Canvas.KEY_NUM8);
        assertTrue(canvas.scrollingToStart);
        GameHarness.frames(12);
        assertEquals(0, GameCanvas.selectedIndex);
        menuKey(Canvas.DOWN);
        assertTrue(canvas.scrollingUp);
        GameHarness.frames(7);
        assertEquals(1, GameCanvas.selectedIndex);
        // Entry 1 loads French and moves to state 4, so both the string table and the main menu
        // labels change.
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(4, GameCanvas.gameState);
        assertEquals("Quitter", Language.getString(1));
        assertEquals("Jouer", GameScreen.mainMenuItems[0]);
        // back to English for the other tests
        canvas.strings.loadLanguage(0);
        Language.applyLabels(screens);
        GameHarness.toMainMenu();
    }

    @Test
    public void loadingBarThenIntroEndsOnAKeyOrLeadsToTheExitQuestion() throws Exception {
        // boot has already run the loading frames, which leaves these values set.
        assertEquals(51, GameCanvas.introFrames);
        assertNotNull(ImageCache.images[25]);
        GameCanvas.gameState = 2;
        screens.startIntro();
        GameHarness.frames(3);
        assertEquals(3, GameScreen.introIndex);
        GameHarness.frames(4);
        assertTrue(GameScreen.shipIndex > 0);
        // The right soft key during the intro leaves it for screen 12, the exit question.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(12, GameScreen.screen);
        GameCanvas.gameState = 2;
        screens.startIntro();
        GameHarness.frame();
        assertEquals(2, GameCanvas.gameState);
        // Moving startTime back by 4001 ms makes the next frame act as if the intro had run its
        // full length, without real waiting.
        screens.startTime -= 4001;
        GameHarness.frame();
        assertEquals(5, GameCanvas.gameState);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void mainMenuWrapsGlidesAndOpensEachItem() {
        GameHarness.toMainMenu();
        assertEquals(1, GameScreen.screen);
        // The cursor runs from 0 to 4 and wraps both ways.
        menuKey(Canvas.UP);
        assertEquals(4, GameScreen.cursor);
        menuKey(Canvas.DOWN);
        assertEquals(0, GameScreen.cursor);
        menuKey(Canvas.DOWN);
        assertEquals(1, GameScreen.cursor);
        // the banner glides 8 px a frame to the row 24 px lower
        assertEquals(78, GameScreen.currentY);
        // Two frames at 8 px each take the banner from 78 to 94.
        GameHarness.frames(2);
        assertEquals(94, GameScreen.currentY);
        // next[i] is the screen that menu item i opens. Six frames let each move finish, and
        // toMainMenu resets between items.
        byte[] next = {3, 8, 6, 10, 12};
        for (int item = 0; item < 5; item++) {
            GameHarness.toMainMenu();
            GameScreen.cursor = item;
            GameHarness.press(GameHarness.SOFT1);
            GameHarness.frames(6);
            assertEquals(next[item], GameScreen.screen);
        }
    }

    @Test
    public void characterGridMovesAndWraps() {
        onScreen(3);
        // The four characters are indexed 0 to 3 and every move wraps modulo 4. From 0: right
        // gives 1, two lefts give 3, up gives 1 and down gives 3. So up and down move by two, a
        // row of two.
        int start = screens.getSelection();
        menuKey(Canvas.RIGHT);
        assertEquals((start + 1) & 3, screens.getSelection());
        menuKey(Canvas.LEFT);
        menuKey(Canvas.LEFT);
        assertEquals((start + 3) & 3, screens.getSelection());
        menuKey(Canvas.UP);
        assertEquals((start + 1) & 3, screens.getSelection());
        menuKey(Canvas.DOWN);
        assertEquals((start + 3) & 3, screens.getSelection());
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.screen);
        onScreen(3);
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.frame();
        assertEquals(5, GameScreen.screen);
    }

    @Test
    public void lockedLocationsCannotBeReachedOrChosen() {
        byte[] saved = GameScreen.unlocked.clone();
        // Locations 1 and 2 are locked, so the moves right and down leave the cursor on 0.
        GameScreen.unlocked[1] = 0;
        GameScreen.unlocked[2] = 0;
        onScreen(4);
        menuKey(Canvas.RIGHT);
        menuKey(Canvas.DOWN);
        assertEquals(0, GameScreen.cursor);
        // The cursor is forced onto a locked location: selecting it keeps state 5 and no race
        // begins.
        GameScreen.cursor = 1;
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(5, GameCanvas.gameState);
        GameScreen.unlocked[1] = 1;
        GameScreen.cursor = 0;
        menuKey(Canvas.RIGHT);
        assertEquals(1, GameScreen.cursor);
        // With location 1 unlocked, selecting it starts state 6 with that location's level and
        // progress.
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(3, screens.getProgress());
        assertEquals(1, screens.getLevel());
        // unlocked is shared static state, so its earlier contents are copied back.
        System.arraycopy(saved, 0, GameScreen.unlocked, 0, saved.length);
        onScreen(5);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void soundOptionTogglesAndIsStillSetAfterARestart() {
        onScreen(8);
        GameScreen.soundOn = 1;
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(0, GameScreen.soundOn);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.screen);
        // The field is set to 1 just before the restart, yet the new GameScreen reads back the 0
        // from the toggle. So the setting has reached storage by the time the screen is left.
        GameScreen.soundOn = 1;
        new GameScreen(GameHarness.canvas);
        assertEquals(0, GameScreen.soundOn);
        onScreen(8);
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.press(GameHarness.SOFT2);
        new GameScreen(GameHarness.canvas);
        assertEquals(1, GameScreen.soundOn);
    }

    @Test
    public void settingsByteRoundTripsThroughTheRecordStore() throws Exception {
        byte[] saved = GameScreen.unlocked.clone();
        GameScreen.unlocked[1] = 1;
        GameScreen.unlocked[2] = 0;
        GameScreen.unlocked[3] = 1;
        GameScreen.soundOn = 1;
        GameScreen.hintsOn = 0;
        // The settings are written as a single byte in record 1 of "popsave". The test checks that
        // exact byte for a known set of flags.
        GameScreen.saveSettings();
        RecordStore store = RecordStore.openRecordStore("popsave", false);
        assertEquals((byte) 0x8B, store.getRecord(1)[0]);
        // A different raw byte is written straight into the store. A new GameScreen must then
        // decode it into the flags checked below.
        store.setRecord(1, new byte[] {(byte) 0x45}, 0, 1);
        store.closeRecordStore();
        new GameScreen(GameHarness.canvas);
        assertEquals(1, GameScreen.unlocked[0]);
        assertEquals(0, GameScreen.unlocked[1]);
        assertEquals(1, GameScreen.unlocked[2]);
        assertEquals(0, GameScreen.soundOn);
        assertEquals(1, GameScreen.hintsOn);
        System.arraycopy(saved, 0, GameScreen.unlocked, 0, saved.length);
        // The flags are restored and saved again, so the record matches the state the other tests
        // expect.
        GameScreen.soundOn = 1;
        GameScreen.saveSettings();
    }

    @Test
    public void helpPagesCycleScrollAndTakeTheUnlockCode() throws Exception {
        byte[] saved = GameScreen.unlocked.clone();
        onScreen(6);
        assertEquals(7, GameScreen.screen);
        // The help screen opens on string 26. Left moves to 27, and two rights from there reach
        // 25.
        assertEquals(Language.getString(26), screens.text);
        menuKey(Canvas.LEFT);
        assertEquals(Language.getString(27), screens.text);
        menuKey(Canvas.RIGHT);
        menuKey(Canvas.RIGHT);
        assertEquals(Language.getString(25), screens.text);
        // a page longer than the column scrolls down a line and back up; a short one does not
        int line = 2 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        screens.text = "x";
        // needsRedraw makes the next frame lay out the replaced text again. The scroll checks
        // depend on that layout.
        screens.needsRedraw = 1;
        GameHarness.frame();
        menuKey(Canvas.DOWN);
        assertEquals(0, GameHarness.field(screens, "scrollY"));
        screens.text = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm\nn";
        screens.needsRedraw = 1;
        GameHarness.frame();
        menuKey(Canvas.DOWN);
        // A fourteen-line page scrolls up by exactly one row. Two presses of up then stop at 0
        // rather than going past it.
        assertEquals(-line, GameHarness.field(screens, "scrollY"));
        menuKey(Canvas.UP);
        menuKey(Canvas.UP);
        assertEquals(0, GameHarness.field(screens, "scrollY"));
        // 7746884 typed on the keypad unlocks every location for this run only
        GameScreen.unlocked[1] = GameScreen.unlocked[2] = GameScreen.unlocked[3] = 0;
        GameScreen.saveSettings();
        String code = "7746884";
        for (int i = 0; i < code.length(); i++) {
            // The flag stays 0 until the last digit, so only the whole sequence turns it on.
            assertEquals(0, GameScreen.cheatEnabled);
            GameHarness.press(code.charAt(i));
        }
        assertEquals(1, GameScreen.cheatEnabled);
        assertEquals(1, GameScreen.unlocked[2]);
        GameScreen.saveSettings();
        RecordStore store = RecordStore.openRecordStore("popsave", false);
        // After saving, the bits under mask 0x0E are still clear, as they were saved before the
        // code. So the unlock is not written to storage.
        assertEquals(0, store.getRecord(1)[0] & 0x0E);
        store.closeRecordStore();
        GameScreen.cheatEnabled = 0;
        System.arraycopy(saved, 0, GameScreen.unlocked, 0, saved.length);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void aboutShowsTheSuiteVersion() {
        onScreen(10);
        assertEquals(11, GameScreen.screen);
        assertTrue(screens.text.endsWith("v1.0.0"));
        // the version comes from the suite's JAD, which names the suite plainly
        assertEquals("Kart racing", GameHarness.midlet.getAppProperty("MIDlet-Name"));
        assertEquals("kart.jar", GameHarness.midlet.getAppProperty("MIDlet-Jar-URL"));
        GameHarness.frame();
        // The page is taller than 192 px, so down moves scrollY below 0.
        assertTrue(screens.textHeight > 192);
        menuKey(Canvas.DOWN);
        assertTrue(GameHarness.field(screens, "scrollY") < 0);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void hidingTheCanvasOutsideARaceSilencesAndShowsThePopupUntilAKey() {
        GameHarness.toMainMenu();
        GameScreen.soundOn = 1;
        // Hiding the canvas outside a race turns the sound off and raises the popup.
        GameHarness.canvas.hideNotify();
        assertEquals(0, GameScreen.soundOn);
        assertTrue(screens.showingPopup);
        // The popup stays through plain frames. Only a key press, here fire, dismisses it.
        GameHarness.frames(3);
        assertEquals(1, GameScreen.screen);
        assertTrue(screens.showingPopup);
        menuKey(Canvas.FIRE);
        assertFalse(screens.showingPopup);
        GameScreen.soundOn = 1;
    }

    @Test
    public void keysSetTheirMaskBitsAndReleaseClearsThem() {
        GameCanvas canvas = GameHarness.canvas;
        int[][] keys = {
            {Canvas.KEY_NUM2, 4}, {Canvas.KEY_NUM8, 8}, {Canvas.KEY_NUM4, 1}, {Canvas.KEY_NUM6, 2},
            {Canvas.KEY_NUM5, 16}, {GameHarness.SOFT1, 16}, {GameHarness.SOFT2, 128},
            {GameHarness.key(Canvas.UP), 4}, {GameHarness.key(Canvas.DOWN), 8},
            {GameHarness.key(Canvas.LEFT), 1}, {GameHarness.key(Canvas.RIGHT), 2},
            {GameHarness.key(Canvas.FIRE), 16}, {Canvas.KEY_NUM0, 0}
        };
        for (int i = 0; i < keys.length; i++) {
            // The mask is cleared before each press so that bits can't carry over from the
            // previous key. Keypad 0 maps to no bit.
            GameCanvas.keyMask = 0;
            canvas.keyPressed(keys[i][0]);
            assertEquals("key " + keys[i][0], keys[i][1], GameCanvas.keyMask);
            canvas.keyReleased(keys[i][0]);
            assertEquals(0, GameCanvas.keyMask);
            assertEquals(0, GameCanvas.lastKeyCode);
        }
    }

    @Test
    public void everyLanguageFileHoldsItsOwn33Records() throws Exception {
        String[] files = {"English", "French", "Italian", "German", "Spanish"};
        String[] exit = new String[5];
        for (int language = 0; language < 5; language++) {
            GameHarness.canvas.strings.loadLanguage(language);
            for (int i = 0; i < 33; i++) {
                assertTrue(files[language] + " " + i, Language.getString(i).length() > 0);
            }
            exit[language] = Language.getString(1);
            assertEquals(Language.exitLabels[language], exit[language]);
            // Reading 33 UTF records and then finding end of stream shows that each file holds
            // exactly 33 and nothing more.
            InputStream in = getClass().getResourceAsStream("/" + files[language] + "_utf.txt");
            DataInputStream data = new DataInputStream(in);
            for (int i = 0; i < 33; i++) {
                data.readUTF();
            }
            assertEquals(-1, data.read());
            // every help page wraps inside the 140 px column
            for (int page = 25; page <= 28; page++) {
                // drawWrappedText returns the y below the last row. Starting far above the image
                // at -2000, a larger result shows that the page was laid out into rows.
                int y = screens.drawWrappedText(GameHarness.g, Language.getString(page), -2000, 140, 0);
                assertTrue(y > -2000);
            }
        }
        GameHarness.canvas.strings.loadLanguage(0);
        Language.applyLabels(screens);
    }

    @Test
    public void wrappingBreaksLongLinesAtSpacesAndKeepsNewlines() {
        int line = 2 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        // From y 0, a single word takes one row. "one\n\nthree" takes three, because the empty
        // line between the newlines still counts as a row.
        assertEquals(line, screens.drawWrappedText(GameHarness.g, "short", 0, 140, 0));
        assertEquals(3 * line, screens.drawWrappedText(GameHarness.g, "one\n\nthree", 0, 140, 0));
        String words = "wrap these words across more than one line of text";
        assertTrue(screens.drawWrappedText(GameHarness.g, words, 0, 140, 0) >= 2 * line);
        // At 1000 px the same sentence fits in one row, so the extra rows at 140 px come from
        // wrapping at spaces.
        assertEquals(line, screens.drawWrappedText(GameHarness.g, words, 0, 1000, 0));
    }
}
