/*
 * MIDlet entry point that shows the game canvas and starts its loop when started, and stops the
 * loop when paused or destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Popeye extends MIDlet {
    GameCanvas canvas = new GameCanvas(this);

    public Popeye() {
        GameCanvas.gameState = 0;
    }

    
    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.running = true;
        // callSerially runs the canvas's run method on the display's event thread.
        Display.getDisplay(this).callSerially(canvas);
    }

    protected void pauseApp() {
        canvas.stopRunning();
    }

    protected void destroyApp(boolean b) {
        canvas.stopRunning();
    }

    /**
     * Stops the canvas before telling the platform the MIDlet has finished.
     */
    void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

}
