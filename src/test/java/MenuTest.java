/*
 * JUnit tests that drive the MIDlet through the Phone harness: each builds a Phone, runs frames
 * and presses keys, then checks the screen state number, fields read by name, drawn pixels and the
 * two saved records. The press, move and choose helpers pair each key with a run of frames so the
 * next screen has settled before any assertion. Record 0 keeps the version byte, length and flags;
 * record 1 keeps the high scores as big-endian ints from offset 3. State 9 is the main menu, which
 * every sub-screen returns to.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The menus and the screens they reach, driven from the MIDlet with the phone's keys. */
public class MenuTest {

    /**
     * Digit keys arrive as their character codes. 2 and 8 move the selection like Up and Down, and
     * 5 takes the item like Fire.
     */
    private static final int KEY2 = '2', KEY5 = '5', KEY8 = '8';

    @Test
    public void startShowsTwoSplashesAndTheLoadingBarThenLoadsAndWritesRecords() {
        Phone p = new Phone();
        // A 76-byte record 0 with byte 0 as version 1 and bytes 1-2 as the big-endian length 76.
        // It is written before the first frame so the boot reads it instead of defaults.
        byte[] saved = new byte[76];
        saved[0] = 1;
        saved[2] = 76;
        saved[3] = 16 | 3; // a game in progress, language 3
        saved[4] = 2; // lives
        Phone.call(null, p.engine, "writeRecord", new Class[] {int.class, byte[].class},
            new Object[] {new Integer(0), saved});
        // Five frames in, the boot is still on the loading state 8 in mode 1, and each drawn bar
        // box matches one step of loadProgress.
        p.frames(5);
        assertEquals(8, p.state());
        assertEquals(1, p.getInt("loadingMode"));
        assertEquals(19, ((byte[]) p.get("slotGroups"))[0]);
        assertEquals(p.getInt("loadProgress"), filledBoxes(p));
        int early = filledBoxes(p);
        p.frames(5);
        assertTrue(filledBoxes(p) > early);
        assertEquals(p.getInt("loadProgress"), filledBoxes(p));
        assertEquals(20, ((byte[]) p.get("slotGroups"))[1]);
        assertTrue(animTime(p, 0) > 0);
        while (p.getInt("splashCycles") == 0) {
            p.frames(1);
        }
        p.frames(5);
        assertTrue(animTime(p, 1) > 0);
        // After loading, lives and the game-in-progress bit 0x40000000 come from the record, and
        // byte 3 is written back unchanged.
        p.until(2);
        assertEquals(2, p.getInt("lives"));
        assertTrue((p.getInt("statusFlags") & 0x40000000) != 0);
        assertEquals(16 | 3, p.record(0)[3]);
        // Record 1 was never written, so the defaults apply: 10000 down to 1000 in steps of 1000.
        int[] scores = new int[10];
        for (int i = 0; i < 10; i++) {
            scores[i] = 10000 - 1000 * i;
        }
        assertArrayEquals(scores, (int[]) p.get("highScores"));
        assertEquals(10000, readInt(p.record(1), 3));
    }

    @Test
    public void languageChosenAtStartAndFromOptionsSwitchesThePackAndIsSaved() throws Exception {
        Phone p = new Phone();
        p.until(2);
        p.frames(10);
        // The cursor starts on item 0, so this moves down five items on the language list.
        choose(p, 5); // item 5 loads pack 9220
        p.until(9);
        assertEquals(firstText(9220), p.text(0));
        // The low three bits of flag byte 3 hold the chosen language item.
        assertEquals(5, p.record(0)[3] & 7);
        // The first help line is text 97 cut just before its first '%'.
        String goal = p.text(97);
        assertEquals(goal.substring(0, goal.indexOf('%')), ((String[]) p.get("helpLines"))[0]);
        p.frames(10);
        // Options, then its item 2, opens the language list in state 49.
        choose(p, 2);
        choose(p, 2);
        assertEquals(49, p.state());
        move(p, KEY8, 4); // item 4 loads pack 9221
        press(p, KEY5);
        p.until(11);
        assertEquals(firstText(9221), p.text(0));
        assertEquals(4, p.record(0)[3] & 7);
    }

    @Test
    public void mainMenuLeadsToEachScreen() {
        Phone p = new Phone().toMainMenu();
        // States reached by main-menu items 1 to 5. Each return resets the cursor to item 0, so
        // moving down i+1 reaches item i+1.
        int[] states = {12, 11, 15, 14, 16};
        for (int i = 0; i < states.length; i++) {
            move(p, Phone.DOWN, i + 1);
            // Fire and the left soft key both take an item; the loop alternates them.
            press(p, i % 2 == 0 ? Phone.FIRE : Phone.SOFT_LEFT);
            assertEquals(states[i], p.state());
            press(p, Phone.SOFT_RIGHT);
            assertEquals(9, p.state());
        }
        // Item 0 with key 5 starts loading in mode 2 rather than the boot's mode 1.
        press(p, KEY5);
        assertEquals(8, p.state());
        assertEquals(2, p.getInt("loadingMode"));
    }

    @Test
    public void optionsTurnTheTutorialOnAndResetEverything() {
        Phone p = new Phone().toMainMenu();
        choose(p, 2);
        assertEquals(11, p.state());
        // Clears the tutorial bit 0x80000 and sets game-in-progress so that the confirm's effect
        // can be seen.
        p.set("statusFlags", new Integer(p.getInt("statusFlags") & ~0x80000 | 0x40000000));
        p.set("pendingTips", new Integer(0));
        press(p, Phone.FIRE);
        assertEquals(18, p.state());
        press(p, Phone.FIRE);
        assertEquals(9, p.state());
        assertTrue((p.getInt("statusFlags") & 0x80000) != 0);
        assertEquals(65535, p.getInt("pendingTips"));
        // Tutorial on gives 8 and game in progress gives 16 in byte 3.
        assertEquals(8 | 16, p.record(0)[3]);
        ((int[]) p.get("highScores"))[0] = 12345;
        choose(p, 2);
        // Item 1 opens the reset confirm in state 19, and the left soft key answers Yes.
        choose(p, 1);
        assertEquals(19, p.state());
        press(p, Phone.SOFT_LEFT);
        assertEquals(9, p.state());
        assertEquals(10000, ((int[]) p.get("highScores"))[0]);
        assertEquals(10000, readInt(p.record(1), 3));
        // Reset clears game-in-progress but keeps the tutorial bit.
        assertEquals(8, p.record(0)[3]);
        choose(p, 2);
        choose(p, 2);
        assertEquals(49, p.state());
        press(p, Phone.SOFT_RIGHT);
        assertEquals(11, p.state());
    }

    @Test
    public void helpScrollsWithAScrollBarAndAboutShowsTheVersion() {
        Phone p = new Phone().toMainMenu();
        choose(p, 4);
        assertEquals(14, p.state());
        // The scroll bar sits 10 pixels right of the text area's right edge.
        int bar = p.getInt("textX") + p.getInt("textWidth") + 4 + 4 + 2;
        assertEquals(21908, p.pixel(bar, p.getInt("textY") + 2));
        p.key("keyPressed", Phone.DOWN);
        p.frames(40);
        p.key("keyReleased", Phone.DOWN);
        int end = p.getInt("scrollOffset");
        assertTrue(end > 0);
        assertTrue(((Boolean) p.get("atEnd")).booleanValue());
        // Visible rows round up: a textHeight of 100 with fontHeight 12 gives (100+11)/12 = 9
        // rows.
        int rows = (p.getInt("textHeight") + p.getInt("fontHeight") - 1) / p.getInt("fontHeight");
        assertEquals(p.getInt("lineCount"), end + rows); // stops with the last line shown
        p.key("keyPressed", KEY2);
        p.frames(3);
        p.key("keyReleased", KEY2);
        // Holding 2 for three frames scrolls back one line per frame.
        assertEquals(end - 3, p.getInt("scrollOffset"));
        press(p, Phone.SOFT_RIGHT);
        choose(p, 3);
        assertEquals(15, p.state());
        assertEquals(p.text(63) + " 1.0.0", ((String[]) p.get("textLines"))[1]);
    }

    @Test
    public void highScoresListTheTenBestAndAfterAGameTheNewEntryBlinks() {
        Phone p = new Phone().toMainMenu();
        choose(p, 1);
        assertEquals(12, p.state());
        assertTrue(((Boolean) p.get("atEnd")).booleanValue());
        // Shrinking the list area makes the ten rows overflow, so key 8 can scroll.
        p.set("contentHeight", new Integer(80)); // a shorter list area: the table scrolls
        p.key("keyPressed", KEY8);
        p.frames(20);
        p.key("keyReleased", KEY8);
        assertTrue(p.getInt("scrollOffset") > 0);
        assertTrue(((Boolean) p.get("atEnd")).booleanValue());
        press(p, Phone.SOFT_RIGHT);
        p.toLevel();
        p.set("totalScore", new Integer(5500));
        // The game-over dialog ends a game this way.
        p.call("requestState", new Class[] {int.class, int.class}, new Object[] {new Integer(8), new Integer(5)});
        p.until(7);
        p.frames(10);
        press(p, Phone.SOFT_LEFT);
        p.until(13);
        int rank = p.getInt("newScoreRank");
        int score = ((int[]) p.get("highScores"))[rank];
        // Defaults put 5500 after 6000, at rank 5, so the rank is never 0 and the new score stays
        // below the one above it.
        assertTrue(rank > 0 && score >= 5500 && score < ((int[]) p.get("highScores"))[rank - 1]);
        // Record 1 stores score i at offset 3 + 4*i.
        assertEquals(score, readInt(p.record(1), 3 + 4 * rank));
        boolean blink = ((Boolean) p.get("blinkOn")).booleanValue();
        // Within eleven frames the new entry's highlight has toggled at least once.
        p.frames(11);
        assertTrue(blink != ((Boolean) p.get("blinkOn")).booleanValue());
        press(p, Phone.SOFT_RIGHT);
        assertEquals(9, p.state());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() {
        Phone p = new Phone().toMainMenu();
        press(p, Phone.SOFT_RIGHT);
        assertEquals(16, p.state());
        press(p, Phone.SOFT_RIGHT);
        assertEquals(9, p.state());
        // From item 0, Up wraps to the last item (Exit), whose confirm is state 16.
        move(p, Phone.UP, 1);
        press(p, Phone.FIRE);
        assertEquals(16, p.state());
        assertFalse(destroyed(p));
        // Yes ends the MIDlet; no frame is drawn after that.
        p.key("keyPressed", Phone.FIRE);
        // Only the game's update runs here, because after the MIDlet ends no frame is repainted.
        p.call("update", new Class[0], new Object[0]);
        assertTrue(destroyed(p));
    }

    @Test
    public void menuSelectionWrapsAroundBothWays() {
        Phone p = new Phone().toMainMenu();
        move(p, Phone.UP, 1);
        // The main menu has six items (0 to 5) and the options menu has three (0 to 2), so each
        // wraps to the other end.
        assertEquals(5, p.getInt("menuCursor"));
        move(p, KEY8, 1);
        assertEquals(0, p.getInt("menuCursor"));
        choose(p, 2);
        move(p, KEY2, 1);
        assertEquals(2, p.getInt("menuCursor"));
        move(p, Phone.DOWN, 1);
        assertEquals(0, p.getInt("menuCursor"));
    }

    @Test
    public void confirmNoReturnsToTheScreenItCameFromAndChangesNothing() {
        Phone p = new Phone();
        // The language screen (state 2) can also open the exit confirm, and No returns to state 2.
        p.until(2);
        p.frames(10);
        press(p, Phone.SOFT_RIGHT);
        assertEquals(16, p.state());
        press(p, Phone.SOFT_RIGHT);
        assertEquals(2, p.state());
        press(p, Phone.FIRE);
        p.until(9);
        p.frames(10);
        choose(p, 2);
        int status = p.getInt("statusFlags") & ~0x80000;
        p.set("statusFlags", new Integer(status));
        ((int[]) p.get("highScores"))[0] = 12345;
        // Options items 0 and 1 open confirms 18 and 19. No, on the right soft key, returns to 11
        // and leaves the flags and scores unchanged.
        for (int item = 0; item < 2; item++) {
            choose(p, item);
            assertEquals(18 + item, p.state());
            press(p, Phone.SOFT_RIGHT);
            assertEquals(11, p.state());
        }
        assertEquals(status, p.getInt("statusFlags"));
        assertEquals(12345, ((int[]) p.get("highScores"))[0]);
    }

    /** Presses a key and lets the next screen settle. */
    private static void press(Phone p, int key) {
        p.press(key);
        // Ten frames let a screen change or transition finish.
        p.frames(10);
    }

    /** Moves the selection with a key, times over. */
    private static void move(Phone p, int key, int times) {
        for (int i = 0; i < times; i++) {
            p.press(key);
            p.frames(2);
        }
    }

    /** Picks a list item counted from the top, the cursor being on the first. */
    private static void choose(Phone p, int item) {
        move(p, Phone.DOWN, item);
        press(p, Phone.FIRE);
    }

    private static String firstText(int pack) throws Exception {
        // The text pack opens with a short, skipped here, followed by its first string in modified
        // UTF-8.
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/" + pack));
        try {
            in.readShort();
            return in.readUTF();
        } finally {
            in.close();
        }
    }

    private static int readInt(byte[] b, int at) {
        // Masks each byte with 255 so sign extension cannot spill into the higher bytes.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    private static int animTime(Phone p, int slot) {
        return ((Integer) p.call("spriteAnimTime", new Class[] {int.class}, new Object[] {new Integer(slot)})).intValue();
    }

    /** The filled boxes of the 12-box loading bar at the foot of the boot screen. */
    private static int filledBoxes(Phone p) {
        int n = 0;
        for (int i = 0; i < 12; i++) {
            // The twelve boxes sit 7 pixels apart from x = 49 on row 195. The colour is masked to
            // its low 24 bits before comparing.
            if (p.pixel(49 + 7 * i, 195) == (-5103074 & 0xffffff)) {
                n++;
            }
        }
        return n;
    }

    private static boolean destroyed(Phone p) {
        // Reads the MIDlet base class's own destroyed flag, since the game gives no accessor for
        // it.
        return ((Boolean) Phone.get(p.midlet, MIDlet.class, "destroyed")).booleanValue();
    }
}
