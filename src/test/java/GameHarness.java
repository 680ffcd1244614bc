import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, with its classes on the test's own class
 * path, then stops its frame loop so that a test steps the frames and keys itself.
 */
class GameHarness {
    static final int SOFT1 = -6, SOFT2 = -7;
    static Popeye midlet;
    static GameCanvas canvas;
    static Image screen;
    static Graphics g;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--device", "nokia176x208/device.xml",
            "--propertiesjad", "target/kart.jad", "Popeye"});
        midlet = (Popeye) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        canvas.stopRunning();
        Thread.sleep(300);
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
        frame();
    }

    /** Starts, waits out the splash, picks English, loads and skips the intro: the main menu. */
    static synchronized void boot() throws Exception {
        start();
        if (GameCanvas.gameState == 13 || GameCanvas.gameState == 1) {
            while (GameCanvas.gameState != 13) {
                frame();
                Thread.sleep(50);
            }
            press(SOFT1);
            frames(52);
            press(key(Canvas.FIRE));
            frames(2);
        }
    }

    static void frame() {
        canvas.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key held for one frame. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void toMainMenu() {
        GameCanvas.gameState = 5;
        GameScreen.screen = 0;
        GameCanvas.keyMask = 0;
        frames(2);
    }

    /** A private int field of the game, read for checking only. */
    static int field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
