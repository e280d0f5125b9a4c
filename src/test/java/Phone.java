import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator, headless, as the emulator starts it: each Phone
 * loads the game's classes afresh, so its static fields start as on a new phone. The frame
 * thread is then stopped and a test runs the frames itself, 50 ms of game time each. The game's
 * classes belong to the emulator's class loader, so they are reached by reflection.
 */
final class Phone {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object canvas;
    final Class game;
    final Class engine;

    Phone() {
        this("Puzzle.jad");
    }

    Phone(String jad) {
        this(jad, null);
    }

    /**
     * @param resources a folder whose files the game finds before its own, e.g. a test's own
     *        level file; or null
     */
    Phone(String jad, String resources) {
        String[] args = {"--appclasspath", "target/classes", "--appclassloader", "strict",
            "SpiderManPuzzleMIDlet", "--propertiesjad", jad};
        if (resources != null) {
            String[] own = new String[args.length + 2];
            own[0] = "--appclasspath";
            own[1] = resources;
            System.arraycopy(args, 0, own, 2, args.length);
            args = own;
        }
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, midlet.getClass(), "canvas");
        game = canvas.getClass();
        engine = game.getSuperclass();
        stopLoop();
    }

    /** Ends the loop thread that onCommand(0) started; frames then run only through frames(). */
    void stopLoop() {
        set(canvas, engine, "running", Boolean.FALSE);
        try {
            ((Thread) get(canvas, engine, "thread")).join(2000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs n frames of 50 ms each. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            set(canvas, engine, "lastTime", new Long(System.currentTimeMillis() - 50));
            call(canvas, engine, "step", new Class[0], new Object[0]);
        }
    }

    /** Presses and releases a key, each followed by two frames. */
    void press(int keyCode) {
        key("keyPressed", keyCode);
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    void key(String event, int keyCode) {
        call(canvas, engine, event, new Class[] {int.class}, new Object[] {new Integer(keyCode)});
    }

    /** Runs frames until the screen state is the given one; fails after two minutes of game time. */
    void until(int screenState) {
        for (int i = 0; i < 2400 && state() != screenState; i++) {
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

    /** From the main menu: Play, a new game, and the level started with the left soft key. */
    Phone toLevel() {
        press(FIRE);
        return startLevel();
    }

    /** From a level load: waits for it, then starts the level with the left soft key. */
    Phone startLevel() {
        until(8);
        loaded();
        press(SOFT_LEFT);
        until(1);
        return this;
    }

    /** Runs frames until the current load has finished, and five more. */
    void loaded() {
        while (!((Boolean) get("loadingDone")).booleanValue()) {
            frames(1);
        }
        frames(5);
    }

    /** The game's text id in the current language. */
    String text(int id) {
        return (String) call("getText", new Class[] {int.class}, new Object[] {new Integer(id)});
    }

    /** The bytes of record slot as the game's engine reads them; fails when there is none. */
    byte[] record(int slot) {
        byte[] data = (byte[]) call(null, engine, "readRecord", new Class[] {int.class},
            new Object[] {new Integer(slot)});
        if (data == null) {
            throw new AssertionError("no record " + slot);
        }
        return data;
    }

    /** The RGB colour at x, y of the last frame drawn. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get(canvas, engine, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    int state() {
        return getInt("menuState");
    }

    Object get(String field) {
        return get(null, game, field);
    }

    int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) {
        set(null, game, field, value);
    }

    /** Calls a method of the game class. */
    Object call(String method, Class[] types, Object[] args) {
        return call(canvas, game, method, types, args);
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

    static Object call(Object o, Class c, String method, Class[] types, Object[] args) {
        try {
            Method m = c.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new AssertionError(t);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
