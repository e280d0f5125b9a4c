import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Pause menu, interruptions, tutorial tips, saved progress and the demo limit. */
public class PauseTest {

    private static final Class[] NONE = {};
    private static final Class[] INT = {int.class};

    // ---- jobs ----

    @Test
    public void pauseMenuResumesRestartsLeavesAndExits() throws Exception {
        Phone p = play(level0().toMainMenu());
        finishLevel(p);
        skipTips(p);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(5, phase(p));
        assertEquals(p.text(0), p.get("leftSoftKeyLabel"));
        assertEquals(p.text(7), p.get("rightSoftKeyLabel"));
        int time = p.getInt("timeRemaining");
        p.frames(20);
        assertEquals("the clock stands still", time, p.getInt("timeRemaining"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(1, phase(p));
        assertNull("no left label in play", p.get("leftSoftKeyLabel"));
        assertEquals(p.text(2), p.get("rightSoftKeyLabel"));

        // Restart: No goes back to the menu, Yes starts the level again with a full clock.
        p.frames(20);
        pick(p, 1);
        assertEquals(6, phase(p));
        assertEquals(p.text(4), p.get("leftSoftKeyLabel"));
        assertEquals(p.text(5), p.get("rightSoftKeyLabel"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(5, phase(p));
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        assertEquals(2, phase(p));
        assertEquals(p.getInt("timeLimit") * 1000, p.getInt("timeRemaining"));

        // Main menu, then Play offers Continue, which resumes level 1.
        skipTips(p);
        pick(p, 2);
        p.press(Phone.SOFT_LEFT);
        p.until(9);
        choose(p, 0, 10);
        choose(p, 0, 8);
        p.startLevel();
        assertEquals(1, p.getInt("levelNumber"));

        // Exit game: the MIDlet ends.
        skipTips(p);
        pick(p, 3);
        assertEquals(6, phase(p));
        exit(p);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void interruptionPausesAndTheReturnRedrawsTheScreen() throws Exception {
        Phone p = play(level0().toMainMenu());
        p.access().pauseApp();
        p.frames(2);
        assertEquals(5, phase(p));
        Phone.call(p.canvas, p.engine, "hideNotify", NONE, null);
        p.frames(2);
        assertEquals("a second interruption does not resume", 5, phase(p));
        int time = p.getInt("timeRemaining");

        // A paused frame draws only the menu, so a mark on the field stays until the return.
        Image screen = (Image) Phone.get(p.canvas, p.engine, "buffer");
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 60, 4, 4);
        int mark = p.pixel(1, 61);
        p.frames(2);
        assertEquals(mark, p.pixel(1, 61));
        p.access().startApp();
        p.frames(1);
        assertNotEquals(mark, p.pixel(1, 61));
        assertEquals(5, phase(p));
        assertEquals(time, p.getInt("timeRemaining"));
    }

    @Test
    public void tutorialTipsShowOnceAndComeBackWithTutorialOn() throws Exception {
        Phone p = level0().toMainMenu().toLevel();
        assertEquals(80, nextTip(p, 200));
        closeTip(p);
        assertEquals(81, nextTip(p, 200));
        closeTip(p);
        p.frames(2);
        assertEquals(1, phase(p));
        p.press('*');
        assertEquals("power refused while the tip's move is due", 91, nextTip(p, 10));
        closeTip(p);
        p.set("timeRemaining", new Integer(31000));
        assertEquals(93, nextTip(p, 40));
        closeTip(p);
        p.set("timeRemaining", new Integer(100));
        assertEquals(94, nextTip(p, 10));
        closeTip(p);
        p.set("timeRemaining", new Integer(31000));
        assertEquals("each once", -1, nextTip(p, 40));
        p.set("timeRemaining", new Integer(100));
        assertEquals(-1, nextTip(p, 10));

        // Level 0 done (record 0 keeps the closed tips); Main menu, Options, Tutorial, Yes;
        // Continue: level 1 opens with the tip of the first level again.
        skipTips(p);
        finishLevel(p);
        skipTips(p);
        option(p, 0, 18);
        choose(p, 0, 10);
        choose(p, 0, 8);
        p.startLevel();
        assertEquals(80, nextTip(p, 200));
    }

    @Test
    public void progressAndHighScoresOutliveARestartUntilResetEverything() throws Exception {
        Phone a = play(level0().toMainMenu());
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        // A game over with a score for the table.
        a.set("totalScore", new Integer(4321));
        a.set("lives", new Integer(1));
        a.set("timeRemaining", new Integer(100));
        a.frames(5);
        a.press(Phone.SOFT_LEFT);
        a.until(7);
        a.frames(10);
        a.press(Phone.SOFT_LEFT);
        a.until(13);
        a.press(Phone.SOFT_RIGHT);
        a.until(9);
        a.frames(10);
        int[] scores = (int[]) ((int[]) a.get("highScores")).clone();
        assertEquals(4321, scores[6]);
        // A new game: level 0 done, record 0 saved; into level 1, then Exit game.
        play(a);
        int total = finishLevel(a);
        skipTips(a);
        pick(a, 3);
        exit(a);

        // A new start on the same records. Its boot, which reads them, has not run yet.
        Phone b = new Phone();
        assertEquals(0, b.state());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        b.toMainMenu();
        assertArrayEquals(scores, (int[]) b.get("highScores"));
        choose(b, 0, 10);
        choose(b, 0, 8);
        b.startLevel();
        assertEquals(1, b.getInt("levelNumber"));
        assertEquals(total, b.getInt("totalScore"));
        assertEquals(3, b.getInt("lives"));

        // Main menu, Options, Reset everything, Yes.
        skipTips(b);
        option(b, 1, 19);
        assertEquals(10000 - 6 * 1000, value(record(store, 1), 3 + 6 * 4, 4));
        assertEquals("no game in progress", 0, record(store, 0)[3] & 16);
    }

    @Test
    public void demoEndsTheGameAtItsLevelWithTheBuyMessage() throws Exception {
        String jad = "target/demo.jad";
        Files.createDirectories(Paths.get("target"));
        Files.copy(Paths.get("Puzzle.jad"), Paths.get(jad), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        FileWriter w = new FileWriter(jad, true);
        w.write("demo_end_level: 2\ndemo_buy_game: Buy now\n");
        w.close();
        Phone p = play(new Phone(jad).toMainMenu());
        finishLevel(p);
        skipTips(p);
        p.call("completeLevel", NONE, null);
        p.frames(10);
        p.press(Phone.SOFT_LEFT);
        p.until(7);
        p.frames(2);
        assertEquals("BUY NOW", ((String[]) p.get("wrappedLines"))[0]);
        assertEquals("no game in progress", 0, record(MIDletBridge.getRecordStoreManager(), 0)[3] & 16);
    }

    // ---- rules ----

    @Test
    public void recordsKeepTheirLayoutAndRejectAnotherVersion() throws Exception {
        Phone p = new Phone().toMainMenu();
        int[] totals = (int[]) p.get("scoreTable");
        byte[] powers = (byte[]) p.get("savedPowerState");
        int[] scores = (int[]) p.get("highScores");
        for (int i = 0; i < 12; i++) {
            powers[i] = (byte) (i + 1);
        }
        for (int i = 0; i < 10; i++) {
            totals[i + 6] = 100 + i;
            scores[i] = 900 - i;
        }
        String[] names = {"lives", "levelNumber", "difficultyTier", "totalScore", "pendingTips",
            "bonusStep", "nextBonusScore"};
        int[] values = {2, 7, 9, 123456, 0x1234, 20000, 25000};
        for (int i = 0; i < names.length; i++) {
            p.set(names[i], new Integer(values[i]));
        }
        p.set("statusFlags", new Integer(0x80000 | 0x40000000));
        p.call("saveRecord", INT, new Object[] {new Integer(0)});
        p.call("saveRecord", INT, new Object[] {new Integer(1)});

        byte[] r = record(MIDletBridge.getRecordStoreManager(), 0);
        assertEquals(76, r.length);
        assertEquals(1, r[0]);
        assertEquals(76, value(r, 1, 2));
        assertEquals("tutorial on, game in progress", 8 | 16, r[3]);
        assertEquals(2, r[4]);
        assertEquals(12, r[16]);
        assertEquals(7, value(r, 17, 2));
        assertEquals(9, value(r, 19, 2));
        assertEquals(102, value(r, 21, 4));
        assertEquals(123456, value(r, 53, 4));
        assertEquals(0x1234, value(r, 57, 4));
        assertEquals(25000, value(r, 65, 4));
        assertEquals(891, value(record(MIDletBridge.getRecordStoreManager(), 1), 39, 4));

        int[] before = (int[]) totals.clone();
        int[] saved = (int[]) scores.clone();
        for (int i = 0; i < names.length; i++) {
            p.set(names[i], new Integer(0));
        }
        p.set("statusFlags", new Integer(0));
        java.util.Arrays.fill(totals, 0);
        java.util.Arrays.fill(powers, (byte) 0);
        java.util.Arrays.fill(scores, 0);
        assertEquals(Boolean.TRUE, p.call("loadRecord", INT, new Object[] {new Integer(0)}));
        assertEquals(Boolean.TRUE, p.call("loadRecord", INT, new Object[] {new Integer(1)}));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], values[i], p.getInt(names[i]));
        }
        assertEquals(0x80000 | 0x40000000, p.getInt("statusFlags"));
        assertEquals(12, powers[11]);
        for (int i = 8; i < 16; i++) {
            assertEquals(before[i], totals[i]);
        }
        assertArrayEquals(saved, scores);

        // Another version counts as no record: defaults, tutorial on, no game in progress.
        r[0] = 2;
        Phone.call(null, p.engine, "writeRecord", new Class[] {int.class, byte[].class},
            new Object[] {new Integer(0), r});
        assertEquals(Boolean.FALSE, p.call("loadRecord", INT, new Object[] {new Integer(0)}));
        assertEquals(65535, p.getInt("pendingTips"));
        assertEquals(0x80000, p.getInt("statusFlags") & (0x80000 | 0x40000000));
    }

    @Test
    public void keyRingTakesEveryPlayKeyOnceAndDropsMenuKeys() throws Exception {
        Phone p = play(level0().toMainMenu());
        int row = p.getInt("cursorRow");
        int col = p.getInt("cursorCol");
        // Ten keys go round the eight slots.
        for (int i = 0; i < 5; i++) {
            p.press(Phone.LEFT);
            assertEquals(col - 1, p.getInt("cursorCol"));
            p.press(Phone.RIGHT);
            assertEquals(col, p.getInt("cursorCol"));
        }
        assertEquals(p.getInt("keyQueueTail"), p.getInt("keyQueueHead"));
        // Keys of the pause menu, the last one Fire on Resume, do not reach the board.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN);
        p.frames(10);
        p.press(Phone.UP);
        p.frames(10);
        p.press(Phone.FIRE);
        p.frames(10);
        assertEquals(1, phase(p));
        assertEquals(row, p.getInt("cursorRow"));
        assertEquals("no cell selected", 0, p.getInt("statusFlags") & 8);
    }

    @Test
    public void tipsQueueOnlyInTheTutorialAndOpenOldestFirst() throws Exception {
        Phone p = play(level0().toMainMenu());
        assertEquals(Boolean.TRUE, p.call("isTutorialOn", NONE, null));
        push(p, 93, false);
        push(p, 94, false);
        assertEquals(new Integer(93), p.call("takeNextTip", NONE, null));
        assertEquals(new Integer(94), p.call("takeNextTip", NONE, null));
        assertEquals(new Integer(-1), p.call("takeNextTip", NONE, null));

        // Completing level 5 ends the tutorial: only the forced tip still queues.
        p.set("levelNumber", new Integer(5));
        p.call("advanceLevel", NONE, null);
        assertEquals(Boolean.FALSE, p.call("isTutorialOn", NONE, null));
        assertEquals(Boolean.FALSE, p.call("isTipPending", INT, new Object[] {new Integer(1)}));
        push(p, 93, false);
        assertEquals(-1, p.getInt("tipQueueTop"));
        push(p, 96, true);
        assertEquals(new Integer(96), p.call("takeNextTip", NONE, null));
    }

    // ---- helpers ----

    private static int phase(Phone p) {
        return p.getInt("currentState");
    }

    private static void push(Phone p, int tip, boolean forced) {
        p.call("queueTip", new Class[] {int.class, boolean.class},
            new Object[] {new Integer(tip), Boolean.valueOf(forced)});
    }

    /** A phone whose first level has a fixed board: a random one may hold runs at once. */
    private static Phone level0() throws Exception {
        return new Phone("Puzzle.jad", PlayTest.level(200, 0, "S5,3 P5,4 P5,5 E5,6", PlayTest.TUTORIAL));
    }

    /** From the main menu: a new game, its first level, its opening tips closed. */
    private static Phone play(Phone p) {
        p.toLevel();
        skipTips(p);
        return p;
    }

    /** Runs frames until play (phase 1), closing the tips that open on the way. */
    private static void skipTips(Phone p) {
        for (int i = 0; i < 600 && (phase(p) != 1 || p.getInt("tipQueueTop") >= 0); i++) {
            if (nextTip(p, 1) != -1) {
                closeTip(p);
            }
        }
        assertEquals(1, phase(p));
    }

    /**
     * Completes the level in play, as when its goal is reached, and goes on to the next one;
     * returns the game score shown on the level's stats.
     */
    private static int finishLevel(Phone p) {
        p.call("completeLevel", NONE, null);
        p.frames(10);
        p.press(Phone.SOFT_LEFT);
        p.until(6);
        int score = p.getInt("totalScore");
        p.frames(10);
        p.press(Phone.SOFT_LEFT);
        p.startLevel();
        return score;
    }

    /**
     * Yes on the exit confirm. Only the game's update runs: once the MIDlet is gone, the
     * emulator serves no repaints, so a whole frame would wait for one for ever.
     */
    private static void exit(Phone p) {
        p.key("keyPressed", Phone.SOFT_LEFT);
        p.call("update", NONE, null);
    }

    /** In a menu: moves down n items, takes the item with Fire and waits for the given state. */
    private static void choose(Phone p, int n, int state) {
        p.frames(10);
        for (int i = 0; i < n; i++) {
            p.press(Phone.DOWN);
            p.frames(10);
        }
        p.press(Phone.FIRE);
        p.until(state);
    }

    /**
     * From play: Main menu (pause item 2) and Yes, Options, option n (whose confirm is the given
     * state) and Yes; ends on the main menu.
     */
    private static void option(Phone p, int n, int state) {
        pick(p, 2);
        p.press(Phone.SOFT_LEFT);
        p.until(9);
        choose(p, 2, 11);
        choose(p, n, state);
        p.press(Phone.SOFT_LEFT);
        p.until(9);
    }

    /** Pauses with the right soft key and takes pause item i with the left soft key. */
    private static void pick(Phone p, int item) {
        p.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < item; i++) {
            p.press(Phone.DOWN);
            p.frames(4);
        }
        p.press(Phone.SOFT_LEFT);
    }

    /** Runs up to n frames until a tip shows its first page; returns its text id, or -1. */
    private static int nextTip(Phone p, int n) {
        for (int i = 0; i < n; i++) {
            p.frames(1);
            if ((p.getInt("statusFlags") & 32768) != 0 && p.getInt("tipBoxState") == 1) {
                return p.getInt("tipId");
            }
        }
        return -1;
    }

    /** Turns the pages of the open tip with Fire until it closes. */
    private static void closeTip(Phone p) {
        int tip = p.getInt("tipId");
        for (int i = 0; i < 20 && p.getInt("tipBoxState") != -1 && p.getInt("tipId") == tip; i++) {
            p.press(Phone.FIRE);
        }
        assertTrue(p.getInt("tipBoxState") == -1 || p.getInt("tipId") != tip);
    }

    private static byte[] record(RecordStoreManager store, int slot) throws Exception {
        RecordStore rs = store.openRecordStore("slot" + slot, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The big-endian value of n bytes at offset. */
    private static int value(byte[] r, int offset, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | r[offset + i] & 0xff;
        }
        return v;
    }
}
