import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: creates the game screen and passes the
 * application's life-cycle events on to it.
 */
public class SpiderManPuzzleMIDlet extends MIDlet {

    /** The game screen; null until the first startApp. */
    private PuzzleCanvas canvas;

    /**
     * Shows the game. The first call creates and starts it, later calls
     * resume it.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.onCommand(0);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            // showNotify queues command 2, which the loop thread runs between two frames.
            canvas.showNotify();
        }
    }

    /**
     * Tells the game it is paused: hideNotify queues command 1, which the loop
     * thread runs between two frames.
     */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * Nothing to do: the game ends itself and calls notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
