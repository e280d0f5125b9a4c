import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The hero and the exit, the events (enemy, flying enemy, falling pieces, walker) and the clock
 * and lives. Helpers and the tests' board are PowerTest's.
 */
public class HeroTest {

    private static int action(Phone p) {
        return p.getInt("heroState") & 15;
    }

    /** Runs frames until the in-game phase is the given one, closing text boxes; at most n frames. */
    private static void untilPhase(Phone p, int phase, int n) {
        for (int i = 0; i < n && p.getInt("currentState") != phase; i++) {
            if (p.getInt("currentState") == 3 && phase != 3) {
                p.press(Phone.FIRE);
            }
            p.frames(1);
        }
        assertEquals(phase, p.getInt("currentState"));
    }

    private static void release(Phone p, int[][] cells) {
        for (int[] c : cells) {
            PowerTest.release(p, c[0], c[1]);
        }
        p.frames(60);
    }

    /** The tests' board: path (8,2)-(8,5), gap, (8,8)-(4,8), (4,7)-(4,3), (3,3); exit (3,2). */
    private static final int[][] START = {{8, 2}, {8, 3}, {8, 4}, {8, 5}};
    private static final int[][] REST = {{7, 8}, {6, 8}, {5, 8}, {4, 8}, {4, 7}, {4, 6}, {4, 5}, {4, 4}, {4, 3}, {3, 3}};

    @Test
    public void exitEndsLevelStatsSaveAndNext() throws IOException {
        // level 1 on a fixed board: a random one may hold runs that spoil the tutorial's line
        Phone p = new Phone("Puzzle.jad", PlayTest.level(200, 0, "S5,3 P5,4 P5,5 E5,6", PlayTest.TUTORIAL))
            .toMainMenu().toLevel();
        PowerTest.settle(p);
        // the tutorial put the cursor under the exit; its line releases the path
        p.press(Phone.FIRE);
        p.press(Phone.UP);
        untilPhase(p, 7, 200);
        assertEquals(p.getInt("exitRow"), p.getInt("heroRow"));
        assertEquals(p.getInt("exitCol"), p.getInt("heroCol"));
        int score = p.getInt("matchScore");
        assertTrue(score > 0);
        p.press(Phone.SOFT_LEFT);
        p.until(6);
        ByteBuffer r = ByteBuffer.wrap(p.record(0));
        assertEquals(16, r.get(3) & 16);
        assertEquals(1, r.getShort(17));
        assertEquals(1, r.getShort(19));
        assertEquals(p.getInt("totalScore"), r.getInt(53));
        assertTrue(p.getInt("totalScore") >= score);
        p.press(Phone.SOFT_LEFT);
        p.startLevel();
        assertEquals(1, p.getInt("levelNumber"));
        assertEquals(1, p.getInt("difficultyTier"));
    }

    @Test
    public void heroWalksReleasedCellsOnlyAndHopsGaps() {
        Phone p = PowerTest.resume(PowerTest.saved(16 | 32, 3, 2, 2, 0, 0), PowerTest.LEVELS);
        // a released cell that does not touch the hero's cell leaves it standing
        release(p, new int[][] {{8, 3}});
        assertEquals(1, p.getInt("heroCol"));
        assertEquals(16, PowerTest.cell(p, 8, 3) & 16);
        // it walks over released cells and stops before the first hidden one
        release(p, new int[][] {{8, 2}});
        assertEquals(3, p.getInt("heroCol"));
        assertEquals(1, action(p));
        assertEquals(32, PowerTest.cell(p, 8, 2) & 32);
        // at a dead end it hops the gap to the next dead end, which that releases
        release(p, new int[][] {{8, 4}, {8, 5}});
        assertEquals(8, p.getInt("heroRow"));
        assertEquals(8, p.getInt("heroCol"));
        assertEquals(16, PowerTest.cell(p, 8, 8) & 16);
        // the exit ends the level
        release(p, REST);
        untilPhase(p, 7, 400);
        assertEquals(3, p.getInt("heroRow"));
        assertEquals(2, p.getInt("heroCol"));
    }

    @Test
    public void starOnTheExitStillEndsTheLevel() {
        // shipped levels of each path kind: tutorial, enemy, walker, snake, hop
        for (int level : new int[] {0, 4, 5, 12, 13}) {
            Phone p = PowerTest.resume(PowerTest.saved(16 | 32, 3, level, level, 0, 1), null);
            // no enemy comes to stop the hero on its way
            p.set("spawnsLeft", new Integer(0));
            p.set("flyersLeft", new Integer(0));
            int[] flags = (int[]) p.get("cellFlagData");
            for (int i = 0; i < flags.length; i++) {
                if ((flags[i] & (2 | 4 | 8)) == 8) {
                    PowerTest.release(p, i / p.getInt("mapCols"), i % p.getInt("mapCols"));
                }
            }
            for (int i = 0; i < 400 && (p.getInt("heroRow") != p.getInt("exitRow") || p.getInt("heroCol") != p.getInt("exitCol")); i++) {
                if (p.getInt("currentState") == 3) {
                    p.press(Phone.FIRE);
                }
                p.frames(1);
            }
            // the hero stands on the exit and play still runs
            assertEquals("level " + level + " at " + p.getInt("heroRow") + "," + p.getInt("heroCol"),
                p.getInt("exitRow") * 16 + p.getInt("exitCol"), p.getInt("heroRow") * 16 + p.getInt("heroCol"));
            assertEquals(1, p.getInt("currentState"));
            p.press('*');
            untilPhase(p, 7, 400);
            p.press(Phone.SOFT_LEFT);
            p.until(6);
        }
    }

    @Test
    public void walkerStartsAfterHeroStepsAndRacesToExit() {
        // level 6 (index 5) sends the walker; the hero charges along the path with power 0
        Phone p = PowerTest.resume(PowerTest.saved(8 | 16, 3, 5, 5, 0, 9), null);
        int start = p.getInt("eventThreshold");
        int steps = -1;
        boolean told = false;
        for (int i = 0; i < 3000 && p.getInt("currentState") != 7; i++) {
            int phase = p.getInt("currentState");
            told |= phase == 3 && p.getInt("tipId") == 95;
            if (steps < 0 && p.getInt("eventState") == 2) {
                steps = p.getInt("heroSteps");
            }
            if (phase == 3) {
                p.press(Phone.FIRE);
            } else if (phase == 1 && action(p) == 1) {
                p.press('*');
            }
            p.frames(1);
        }
        // it started as the hero's steps reached its count (the hero moves one step at a time)
        assertEquals(start, steps);
        assertEquals(7, p.getInt("currentState"));
        assertTrue(told);
        assertEquals(2, p.getInt("eventState"));
        int lead = Math.abs(p.getInt("heroSteps") - ((short[]) p.get("pieceDir"))[1]);
        p.press(Phone.SOFT_LEFT);
        p.until(6);
        assertEquals(100 * lead, p.getInt("timeBonus"));
    }

    @Test
    public void walkerCatchingTheHeroCostsALifeAndRestarts() {
        Phone p = PowerTest.resume(PowerTest.saved(16 | 32, 3, 5, 5, 0, 0), null);
        int[][] cells = new int[13][];
        for (int i = 0; i < 13; i++) {
            cells[i] = i < 7 ? new int[] {2, 2 + i} : i == 7 ? new int[] {3, 8} : new int[] {4, 16 - i};
        }
        release(p, cells);
        untilPhase(p, 9, 2400);
        assertEquals(2, p.getInt("lives"));
        untilPhase(p, 1, 200);
        assertEquals(p.getInt("startCol"), p.getInt("heroCol"));
        assertEquals(-1, p.getInt("eventState"));
        assertEquals(0, PowerTest.cell(p, 2, 2) & 16);
    }

    /** Runs frames until the event is the given one; asserts the hero stood still as it came. */
    private static void untilEvent(Phone p, int event, int n) {
        for (int i = 0; i < n && p.getInt("eventState") != event; i++) {
            if (p.getInt("currentState") == 3) {
                p.press(Phone.FIRE);
            }
            p.frames(1);
        }
        assertEquals(event, p.getInt("eventState"));
        assertEquals(1, action(p));
    }

    @Test
    public void enemyWaitsForReleasesBlocksAndLeavesAfterFourLines() {
        // level 5 (index 4) sends one enemy; with the tutorial on it is of kind 0
        Phone p = PowerTest.resume(PowerTest.saved(8 | 16, 3, 4, 4, 0, 9), null);
        assertEquals(4, p.getInt("pathCellCount") - p.getInt("eventThreshold"));
        release(p, new int[][] {{3, 3}, {3, 4}, {3, 5}});
        assertEquals(-1, p.getInt("eventState"));
        PowerTest.release(p, 3, 6);
        untilEvent(p, 1, 100);
        assertTrue(p.getInt("pathCellsLeft") <= p.getInt("eventThreshold"));
        int row = p.getInt("enemyRow");
        int col = p.getInt("enemyCol");
        int far = Math.max(Math.abs(row - p.getInt("heroRow")), Math.abs(col - p.getInt("heroCol")));
        assertTrue(far >= 2 && far <= 5);
        assertEquals(8 | 1024, PowerTest.cell(p, row, col) & (8 | 1024));
        for (int i = 0; i < 100 && p.getInt("tipId") != 90; i++) {
            untilPhase(p, 3, 100);
            if (p.getInt("tipId") != 90) {
                p.press(Phone.FIRE);
            }
        }
        PowerTest.settle(p);
        // released, the enemy's cell still stops the hero
        release(p, new int[][] {{3, 7}, {3, 8}, {4, 8}, {5, 8}, {5, 7}, {5, 6}, {5, 5}});
        assertEquals(0, PowerTest.cell(p, row, col) & 32);
        // four lines of the tile under it drive it away
        int tile = p.getInt("enemyTile");
        for (int i = 0; i < 40 && p.getInt("eventState") == 1; i++) {
            int[] move = PowerTest.findSwap(p, tile, tile);
            int lines = p.getInt("enemyLineCount");
            if (move != null) {
                PowerTest.swap(p, move);
            }
            if (p.getInt("enemyLineCount") == lines && p.getInt("eventState") == 1) {
                // no line of that tile: a shuffle gives the board another chance
                p.press('#');
                p.frames(40);
                PowerTest.settle(p);
            }
        }
        assertEquals("lines " + p.getInt("enemyLineCount"), -1, p.getInt("eventState"));
        assertEquals(0, PowerTest.cell(p, row, col) & 1024);
        untilPhase(p, 7, 400);
    }

    @Test
    public void flyingEnemyAndFallingPieces() {
        // from level 11 (index 10) on, the flying enemy comes once half the path is released
        Phone p = PowerTest.resume(PowerTest.saved(16 | 32, 3, 10, 2, 0, 0), PowerTest.LEVELS);
        release(p, START);
        release(p, new int[][] {{7, 8}, {6, 8}});
        assertEquals(-1, p.getInt("eventState"));
        PowerTest.release(p, 5, 8);
        untilEvent(p, 0, 200);
        assertTrue(p.getInt("pathCellsLeft") <= 7);
        // it crosses the screen for 3 s, leaves it and drops an enemy on the path
        for (int i = 0; i < 200 && p.getInt("eventState") == 0; i++) {
            p.frames(1);
        }
        assertEquals(3, p.getInt("eventState"));
        assertEquals(1024, PowerTest.cell(p, p.getInt("enemyRow"), p.getInt("enemyCol")) & 1024);

        // falling pieces (enemy kind 2): the board shakes for a second, then the enemy waits
        p = PowerTest.resume(PowerTest.saved(16 | 32, 3, 2, 2, 0, 0), PowerTest.LEVELS);
        release(p, START);
        assertEquals(Boolean.TRUE, p.call("spawnEnemy", new Class[] {int.class}, new Object[] {new Integer(2)}));
        p.set("eventState", new Integer(1));
        p.frames(16);
        int falling = 0;
        for (byte b : (byte[]) p.get("pieceActive")) {
            falling += b;
        }
        assertTrue(falling > 8);
        assertEquals(128, p.getInt("statusFlags") & 128);
        p.frames(30);
        assertEquals(0, p.getInt("statusFlags") & 128);
        assertEquals(2, p.getInt("enemyPhase"));
    }

    @Test
    public void clockBlinksRunsOutEndsGameAndRanksScore() {
        Phone p = PowerTest.resume(PowerTest.saved(16 | 32, 1, 2, 2, 5500, 0), PowerTest.LEVELS);
        assertTrue(p.getInt("timeRemaining") > 34000);
        assertEquals(0, p.getInt("timeMinutes"));
        assertTrue(clockLit(p, 20) > 0);
        p.frames(120);
        assertTrue(p.getInt("timeSeconds") <= 30);
        assertEquals(0, clockLit(p, 20));
        untilPhase(p, 8, 700);
        assertEquals(0, p.getInt("lives"));
        p.press(Phone.SOFT_LEFT);
        p.until(7);
        int total = p.getInt("totalScore");
        assertTrue(total >= 5500);
        assertEquals(0, ByteBuffer.wrap(p.record(0)).get(3) & 16);
        p.press(Phone.SOFT_LEFT);
        p.until(13);
        assertEquals(5, p.getInt("newScoreRank"));
        assertEquals(total, ((int[]) p.get("highScores"))[5]);
        assertEquals(total, ByteBuffer.wrap(p.record(1)).getInt(3 + 5 * 4));
    }

    @Test
    public void timeOutCostsALifeRefillsAndNoTimeBonus() {
        Phone p = PowerTest.resume(PowerTest.saved(16 | 32, 3, 2, 2, 0, 0), PowerTest.LEVELS);
        for (int i = 0; i < 800 && p.getInt("extraLives") == 0; i++) {
            p.frames(1);
        }
        assertEquals(-1, p.getInt("extraLives"));
        assertEquals(35000, p.getInt("timeRemaining"));
        assertEquals(1, p.getInt("currentState"));
        release(p, START);
        release(p, REST);
        untilPhase(p, 7, 400);
        p.press(Phone.SOFT_LEFT);
        p.until(6);
        assertEquals(2, ByteBuffer.wrap(p.record(0)).get(4));
        assertEquals(0, p.getInt("timeBonus"));
    }

    /** The fewest white pixels of the clock panel (x 140-171, y 1-14) over n frames. */
    private static int clockLit(Phone p, int n) {
        Object image = Phone.get(p.canvas, p.engine, "buffer");
        int[] rgb = new int[32 * 14];
        int least = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            p.frames(1);
            Phone.call(image, image.getClass(), "getRGB", new Class[] {int[].class, int.class, int.class,
                int.class, int.class, int.class, int.class}, new Object[] {rgb, new Integer(0), new Integer(32),
                new Integer(140), new Integer(1), new Integer(32), new Integer(14)});
            int lit = 0;
            for (int c : rgb) {
                lit += (c & 0xffffff) == 0xffffff ? 1 : 0;
            }
            least = Math.min(least, lit);
        }
        return least;
    }
}
