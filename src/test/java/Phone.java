import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator, headless, as the emulator starts it, then stops
 * the frame thread so a test runs the frames itself, 50 ms of game time each.
 */
final class Phone {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final PuzzleCanvas canvas;

    Phone() {
        this("Puzzle.jad");
    }

    Phone(String jad) {
        Headless.main(new String[] {"--appclassloader", "system", "SpiderManPuzzleMIDlet", "--propertiesjad", jad});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (PuzzleCanvas) get(midlet, "canvas");
        stopLoop();
    }

    /** Ends the loop thread that onCommand(0) started; frames then run only through frames(). */
    void stopLoop() {
        set(canvas, BaseScreen.class, "running", Boolean.FALSE);
        try {
            ((Thread) get(canvas, BaseScreen.class, "thread")).join(2000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs n frames of 50 ms each. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            set(canvas, BaseScreen.class, "lastTime", new Long(System.currentTimeMillis() - 50));
            canvas.step();
        }
    }

    /** Presses and releases a key, each followed by two frames. */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Runs frames until the screen state is the given one; fails after a minute of game time. */
    void until(int screenState) {
        for (int i = 0; i < 1200 && state() != screenState; i++) {
            frames(1);
        }
        if (state() != screenState) {
            throw new AssertionError("screen state " + state() + ", expected " + screenState);
        }
    }

    /** Boots and chooses the first language; ends on the main menu. */
    Phone toMainMenu() {
        until(2);
        frames(10);
        press(FIRE);
        until(9);
        frames(10);
        return this;
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    int state() {
        return ((Integer) game("menuState")).intValue();
    }

    static Object game(String field) {
        return get(null, PuzzleCanvas.class, field);
    }

    static int gameInt(String field) {
        return ((Integer) game(field)).intValue();
    }

    static void setGame(String field, Object value) {
        set(null, PuzzleCanvas.class, field, value);
    }

    static Object get(Object o, String field) {
        return get(o, o.getClass(), field);
    }

    static Object get(Object o, Class c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, Class c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
