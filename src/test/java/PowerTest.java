import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Powers: lines of power tiles 5-7 charge powers 0-2; *, 0 and # fire them, or the cursor moved
 * below the board selects one and fire uses it. Most tests resume a saved game on the tests'
 * board (src/test/resources/levels, made by tools/gen_data.py): the hop path from (8,1) to
 * (3,2), power tile 5, 35 s, standing in for tier 2.
 */
public class PowerTest {

    static final String LEVELS = "src/test/resources/levels";

    /** Record 0 flags: 8 tutorial on, 16 game in progress, 32 tutorial done. */
    static byte[] saved(int flags, int lives, int level, int tier, int score, int uses) {
        ByteBuffer b = ByteBuffer.allocate(76);
        b.put((byte) 1).putShort((short) 76).put((byte) flags).put((byte) lives);
        for (int i = 0; i < 3; i++) {
            b.putInt(uses << 16);
        }
        b.putShort((short) level).putShort((short) tier);
        b.position(b.position() + 32);
        b.putInt(score).putInt(65535).putInt(10000).putInt(15000);
        return b.array();
    }

    /**
     * Boots with that record 0, chooses Play and Continue, and waits until the level runs. The
     * first board may hold lines that release path cells by themselves; such a start is redone.
     */
    static Phone resume(byte[] record, String folder) {
        Phone p = null;
        for (int i = 0; i < 5 && (p == null || p.getInt("pathCellsLeft") != p.getInt("pathCellCount")); i++) {
            p = new Phone("Puzzle.jad", folder);
            Phone.call(null, p.engine, "writeRecord", new Class[] {int.class, byte[].class},
                new Object[] {new Integer(0), record});
            p.toMainMenu().press(Phone.FIRE);
            p.until(10);
            p.frames(10);
            p.press(Phone.FIRE);
            p.startLevel();
            settle(p);
        }
        return p;
    }

    /** Runs frames, closing text boxes, until play waits for the player and no tile moves. */
    static void settle(Phone p) {
        for (int i = 0; i < 600; i++) {
            int phase = p.getInt("currentState");
            if (phase == 3) {
                p.press(Phone.FIRE);
            } else if (phase == 1 && p.getInt("tipQueueTop") < 0 && (p.getInt("statusFlags") & (16 | 32 | 128 | 131072)) == 0
                && still(p)) {
                return;
            } else {
                p.frames(1);
            }
        }
    }

    private static boolean still(Phone p) {
        int[] data = (int[]) p.get("cellData");
        int[] state = (int[]) p.get("cellStateData");
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xff00) != 0 && (state[i] & 255) > 3) {
                return false;
            }
        }
        return true;
    }

    static int cell(Phone p, int row, int col) {
        return ((int[]) p.get("cellFlagData"))[row * p.getInt("mapCols") + col];
    }

    /** Releases a path cell, as a line through it does, but leaves its tile. */
    static void release(Phone p, int row, int col) {
        p.call("releasePathCell", new Class[] {int.class, boolean.class},
            new Object[] {new Integer(row * p.getInt("mapCols") + col), Boolean.FALSE});
    }

    /** A swap that makes a line of a tile lo..hi: {row, column, direction key, tile}, or null. */
    static int[] findSwap(Phone p, int lo, int hi) {
        int cols = p.getInt("mapCols");
        int[] data = (int[]) p.get("cellData");
        int[] flags = (int[]) p.get("cellFlagData");
        int[] state = (int[]) p.get("cellStateData");
        int[] t = new int[data.length];
        for (int i = 0; i < t.length; i++) {
            int s = state[i] & 255;
            t[i] = (flags[i] & (1 | 64 | 128 | 1024 | 16384)) != 0 || s > 2 ? -1 : (data[i] >> 8 & 255) - 1;
        }
        for (int i = 0; i < t.length; i++) {
            for (int d = 1; d <= cols; d += cols - 1) {
                int j = i + d;
                if (j >= t.length || d == 1 && j % cols == 0 || t[i] < 0 || t[j] < 0 || t[i] > 7 || t[j] > 7) {
                    continue;
                }
                int a = t[i];
                t[i] = t[j];
                t[j] = a;
                int hit = lineAt(t, cols, i, lo, hi) ? t[i] : lineAt(t, cols, j, lo, hi) ? t[j] : -1;
                t[j] = t[i];
                t[i] = a;
                if (hit >= 0) {
                    return new int[] {i / cols, i % cols, d == 1 ? Phone.RIGHT : Phone.DOWN, hit};
                }
            }
        }
        return null;
    }

    private static boolean lineAt(int[] t, int cols, int i, int lo, int hi) {
        if (t[i] < lo || t[i] > hi) {
            return false;
        }
        for (int step = 1; step <= cols; step += cols - 1) {
            int n = 1;
            for (int k = i + step; k < t.length && t[k] == t[i] && (step > 1 || k % cols != 0); k += step) {
                n++;
            }
            for (int k = i - step; k >= 0 && t[k] == t[i] && (step > 1 || k % cols != cols - 1); k -= step) {
                n++;
            }
            if (n >= 3) {
                return true;
            }
        }
        return false;
    }

    /** Moves the cursor to the cell with the arrow keys, selects it and swaps it toward key. */
    static void swap(Phone p, int[] move) {
        settle(p);
        for (int i = 0; i < 30 && (p.getInt("cursorRow") != move[0] || p.getInt("cursorCol") != move[1]); i++) {
            int r = p.getInt("cursorRow");
            int c = p.getInt("cursorCol");
            p.press(r < move[0] ? Phone.DOWN : r > move[0] ? Phone.UP : c < move[1] ? Phone.RIGHT : Phone.LEFT);
        }
        p.press(Phone.FIRE);
        p.press(move[2]);
        p.frames(40);
        settle(p);
    }

    /** Charge steps (0-4) plus 5 per stocked use of a power. */
    static int charge(Phone p, int power) {
        byte[] s = (byte[]) p.get("powerState");
        return s[power * 4] + 5 * s[power * 4 + 1];
    }

    static boolean running(Phone p, int power) {
        return (((byte[]) p.get("powerState"))[power * 4 + 3] & 1) != 0;
    }

    @Test
    public void linesChargeAndEachPowerFires() {
        Phone p = resume(saved(16 | 32, 3, 2, 2, 0, 1), LEVELS);
        int before = charge(p, 0);
        while (findSwap(p, 5, 5) == null) {
            swap(p, findSwap(p, 0, 7));
        }
        swap(p, findSwap(p, 5, 5));
        assertTrue(charge(p, 0) > before);

        // # shuffles the board
        int stock = charge(p, 2) / 5;
        p.press('#');
        assertEquals(stock - 1, charge(p, 2) / 5);
        assertTrue(running(p, 2));
        p.frames(40);
        assertTrue(!running(p, 2));

        // 0 grows a square around the hero that marks the hidden path cells in it
        p.press('0');
        p.frames(20);
        assertEquals(128, p.getInt("squareRadius"));
        assertTrue(marked(p) > 0);
        p.frames(100);
        assertTrue(!running(p, 1));
        assertEquals(0, marked(p));

        // below the board the cursor selects a power; fire uses it: the hero charges along the
        // path, breaking the tiles, and hops the gap at its end
        for (int i = 0; i < 12 && (p.getInt("statusFlags") & 4) == 0; i++) {
            p.press(Phone.DOWN);
        }
        while (p.getInt("selectedPower") != 0) {
            p.press(Phone.LEFT);
        }
        stock = charge(p, 0) / 5;
        p.press(Phone.FIRE);
        assertEquals(stock - 1, charge(p, 0) / 5);
        assertEquals(0, p.getInt("statusFlags") & 4);
        p.frames(100);
        assertTrue((cell(p, 8, 5) & 32) != 0 && (cell(p, 8, 8) & (16 | 32)) == 48);
    }

    /** Hidden path cells that the square marks. */
    private static int marked(Phone p) {
        int n = 0;
        for (int f : (int[]) p.get("cellFlagData")) {
            n += (f & (8 | 16 | 256)) == (8 | 256) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void chargeStepsStockAndRefusals() {
        Phone p = resume(saved(16 | 32, 3, 2, 2, 0, 0), LEVELS);
        byte[] s = (byte[]) p.get("powerState");
        // with nothing stocked the keys do nothing
        p.press('*');
        p.press('0');
        p.press('#');
        p.frames(10);
        assertEquals(1, p.getInt("heroState") & 15);
        assertTrue(!running(p, 0) && !running(p, 1) && !running(p, 2));

        Class[] types = {int.class, int.class};
        // four lines fill the icon (6, 3, 6 and 4 px), the fifth turns it into one use (from an
        // empty icon: a line on the random board may have charged it meanwhile)
        s[0] = 0;
        s[1] = 0;
        for (int i = 0; i < 5; i++) {
            p.call("chargePower", types, new Object[] {new Integer(5), new Integer(1)});
            assertEquals(i < 4 ? i + 1 : 0, s[0]);
            assertEquals(i < 4 ? 0 : 1, s[1]);
        }
        // a full charge (tiles 11-13) is one use at once; ordinary tiles and specials charge none
        p.call("chargePower", types, new Object[] {new Integer(6), new Integer(-1)});
        p.call("chargePower", types, new Object[] {new Integer(4), new Integer(1)});
        p.call("chargePower", types, new Object[] {new Integer(8), new Integer(1)});
        assertEquals(1, s[5]);
        // no use beyond nine, and no charge while nine are stocked
        s[9] = 9;
        p.call("chargePower", types, new Object[] {new Integer(7), new Integer(-1)});
        p.call("chargePower", types, new Object[] {new Integer(7), new Integer(1)});
        assertEquals(9, s[9]);
        assertEquals(0, s[8]);
    }

    @Test
    public void tutorialRefusesPowersUntilItsLine() throws IOException {
        Phone p = new Phone("Puzzle.jad", PlayTest.level(200, 0, "S5,3 P5,4 P5,5 E5,6", PlayTest.TUTORIAL))
            .toMainMenu().toLevel();
        settle(p);
        p.press('*');
        p.frames(5);
        assertEquals(3, p.getInt("currentState"));
        assertEquals(91, p.getInt("tipId"));
    }
}
