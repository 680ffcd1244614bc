import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the language menu and from the main menu: the exit splash, then the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitQuestionThenSplashThenTheMidletEndsAfterFiveSeconds() throws Exception {
        GameHarness.boot();
        GameScreen screens = GameCanvas.screens;
        // the language menu's right soft key leads to the exit splash with the site line
        GameCanvas.gameState = 13;
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(12, GameCanvas.gameState);
        GameHarness.frame();
        assertEquals("publisher.example/popeyekart", screens.siteUrl);
        // Exit on the main menu asks first: the right soft key returns to the menu
        GameHarness.toMainMenu();
        GameScreen.cursor = 4;
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.frames(6);
        assertEquals(12, GameScreen.screen);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.screen);
        assertEquals(5, GameCanvas.gameState);
        GameScreen.screen = 12;
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(12, GameCanvas.gameState);
        assertEquals(Integer.MIN_VALUE, screens.logoX);
        long shown = System.currentTimeMillis();
        while (System.currentTimeMillis() - shown < 4500) {
            GameHarness.frame();
            assertSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
            Thread.sleep(100);
        }
        Thread.sleep(700);
        GameHarness.frame();
        assertNotSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(false, GameHarness.canvas.running);
    }
}
