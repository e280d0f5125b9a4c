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
            canvas.onCommand(2);
        }
    }

    /**
     * Tells the game it is paused.
     */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.onCommand(1);
        }
    }

    /**
     * Nothing to do: the game ends itself and calls notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
