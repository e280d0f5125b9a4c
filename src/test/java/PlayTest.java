import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Play from the main menu: New game and Continue, the level load, swapping and matching, and the
 * special tiles; then the rules these rest on.
 */
public class PlayTest {

    private static final Class[] INT = {int.class};

    /**
     * Level 1's layout with every tile fixed: the tutorial asks for (6,6) up, which makes a run of 0
     * in row 5 over the path; (6,6) left makes none.
     */
    static final String[] TUTORIAL = {"############", "#4303030334#", "#4004320434#", "#2031243302#",
        "#4402241434#", "#0330014324#", "#0201201012#", "#1314424410#", "#1343213142#", "#2042300103#", "############"};

    @Test
    public void newGameStartsAtLevelOneAndContinueResumesTheSavedLevel() throws IOException {
        Phone p = new Phone("Puzzle.jad", level(200, 0, "S5,3 P5,4 P5,5 E5,6", TUTORIAL)).toMainMenu();
        p.press(Phone.FIRE);
        p.until(8);
        assertEquals(2, p.getInt("loadingMode"));
        assertEquals(0, p.getInt("levelNumber"));
        assertEquals(3, p.getInt("lives"));
        assertEquals(0, p.getInt("totalScore"));
        p.startLevel();
        play(p);
        // The tutorial's own swap: the cursor waits on its lower tile.
        p.press(Phone.FIRE);
        p.press(Phone.UP);
        for (int i = 0; i < 200 && p.getInt("currentState") != 7; i++) {
            p.frames(5);
            if (p.getInt("currentState") == 3) {
                p.press(Phone.FIRE);
            }
        }
        p.press(Phone.SOFT_LEFT);
        p.until(6);
        int score = p.getInt("totalScore");
        assertTrue(score > 0);
        assertEquals(1, p.getInt("levelNumber"));
        byte[] record = p.record(0);
        assertEquals(16, record[3] & 16);
        assertEquals(1, record[5 + 12] << 8 | record[6 + 12]);
        p.press(Phone.SOFT_RIGHT);
        menu(p, 9);
        p.press(Phone.FIRE);
        menu(p, 10);
        p.press(Phone.FIRE);
        p.until(8);
        assertEquals(1, p.getInt("levelNumber"));
        assertEquals(1, p.getInt("difficultyTier"));
        assertEquals(score, p.getInt("totalScore"));
        p.loaded();
        p.press(Phone.SOFT_RIGHT);
        menu(p, 9);
        p.press(Phone.FIRE);
        menu(p, 10);
        p.press(Phone.UP);
        p.frames(10);
        p.press(Phone.FIRE);
        p.until(17);
        p.frames(10);
        p.press(Phone.SOFT_LEFT);
        p.until(8);
        assertEquals(0, p.getInt("levelNumber"));
        assertEquals(3, p.getInt("lives"));
        assertEquals(0, p.getInt("totalScore"));
    }

    @Test
    public void levelLoadShowsTheIntroAndPansToTheExitAndBack() throws IOException {
        String[] map = new String[20];
        for (int r = 0; r < 20; r++) {
            map[r] = r == 0 || r == 19 ? "####################" : "#..................#";
        }
        Phone p = new Phone("Puzzle.jad", level(200, 0, "S2,2 E17,17", map)).toMainMenu();
        p.press(Phone.FIRE);
        p.until(8);
        p.loaded();
        assertEquals(p.text(6), p.get("leftSoftKeyLabel"));
        assertEquals(p.text(8), p.get("rightSoftKeyLabel"));
        assertTrue(p.text(65 + p.getInt("levelIntroIndex")).startsWith((String) ((Object[]) p.get("textCache"))[0]));
        // Nothing is saved before a level is done, so after the menu Play starts a new game again.
        p.press(Phone.SOFT_RIGHT);
        menu(p, 9);
        p.press(Phone.FIRE);
        p.until(8);
        p.startLevel();
        int x = 0, y = 0;
        while (p.getInt("currentState") == 2) {
            x = Math.max(x, p.getInt("cameraX"));
            y = Math.max(y, p.getInt("cameraY"));
            p.frames(1);
        }
        // The exit's view is at the map's far corner (320 - 176, 320 - 154); then back to the hero.
        assertEquals(144, x);
        assertEquals(166, y);
        assertEquals(0, p.getInt("cameraX") + p.getInt("cameraY"));
        p.frames(2);
        assertEquals(3, p.getInt("currentState"));
        assertEquals(80, p.getInt("tipId"));
    }

    @Test
    public void swapsThatMakeARunStayAndScoreOthersBounceBack() throws IOException {
        Phone p = new Phone("Puzzle.jad", level(200, 0, "S5,3 P5,4 P5,5 E5,6", TUTORIAL)).toMainMenu().toLevel();
        play(p);
        assertEquals(6, p.getInt("cursorRow"));
        assertEquals(6, p.getInt("cursorCol"));
        p.press(Phone.FIRE);
        p.press(Phone.LEFT);
        play(p);
        assertEquals(92, p.getInt("tipId"));
        assertEquals(0, tileAt(p, 6, 6));
        assertEquals(2, tileAt(p, 6, 5));
        assertEquals(0, p.getInt("matchScore"));
        p.press(Phone.FIRE);
        p.press(Phone.UP);
        // The run vanishes and the tile over its first cell falls into it.
        while (state(p, 5, 4) != 7) {
            p.frames(1);
        }
        assertEquals(2, tileAt(p, 5, 4));
        assertEquals(1, tileAt(p, 6, 6));
        // New tiles fill the column tops.
        boolean full = false;
        for (int k = 0; k < 100 && !full; k++) {
            p.frames(1);
            full = true;
            for (int i = p.getInt("cellCount") - 1; i >= 0; i--) {
                full &= flag(p, i, 1) || tileOf(p, i) >= 0;
            }
        }
        assertTrue(full);
        int score = p.getInt("matchScore");
        assertTrue(score >= 15);
        char[] digits = (char[]) p.get("digitBuffer");
        int shown = 0;
        for (int i = 0; i < 6; i++) {
            shown = shown * 10 + digits[i];
        }
        assertEquals(score + p.getInt("totalScore"), shown);
    }

    @Test
    public void specialTilesGiveTimeALifeABlastAChargeAndClearAColour() throws IOException {
        Phone p = new Phone("Puzzle.jad", level(200, 1, "S5,3 E9,10 T3,3 L3,4 B4,5 X6,7 C7,3", open())).toMainMenu().toLevel();
        play(p);
        p.frames(20);
        p.set("timeRemaining", new Integer(100000));
        select(p, 8);
        assertTrue(p.getInt("timeRemaining") > 125000);
        select(p, 9);
        assertEquals(1, p.getInt("extraLives"));
        settle(p);
        int[] b = find(p, 10);
        select(p, 10);
        // Every other cell of the blast's row, or of its column, vanishes.
        boolean column = ((Boolean) p.get("blastColumn")).booleanValue();
        int n = column ? p.getInt("mapRows") : p.getInt("mapCols");
        for (int i = 1; i < n - 1; i++) {
            if (i != (column ? b[0] : b[1])) {
                assertEquals(6, column ? state(p, i, b[1]) : state(p, b[0], i));
            }
        }
        select(p, 11);
        // Four bytes a power (charge, uses, fill, flags): power 0 has a use.
        assertEquals(1, ((byte[]) p.get("powerState"))[1]);
        settle(p);
        int[] x = find(p, 14);
        to(p, x[0], x[1]);
        // Its chain record (cell << 16 | colour index) names the colour that it clears.
        int colour = -1, count = 0;
        for (int slot : (int[]) p.get("chainSlots")) {
            colour = slot >> 16 == at(p, x[0], x[1]) ? ((byte[]) p.get("tileKinds"))[slot & 7] : colour;
        }
        p.key("keyPressed", Phone.FIRE);
        p.frames(1);
        for (int i = p.getInt("cellCount") - 1; i >= 0; i--) {
            if (tileOf(p, i) == colour) {
                assertEquals(6, state(p, i));
                count++;
            }
        }
        assertTrue(count > 0);
    }

    @Test
    public void aSwapIsValidOnlyWhenAMovedTileCompletesARun() throws IOException {
        Phone p = pattern("S5,3 E9,10", board()).toLevel();
        play(p);
        put(p, 1, 2, 0);
        put(p, 2, 2, 0);
        put(p, 3, 3, 0);
        // (3,3) left: its 0 lands under the two 0s of column 2; (3,3) down makes nothing.
        assertTrue(valid(p, 3, 2, 3, 3, false));
        assertFalse(valid(p, 4, 3, 3, 3, true));
        put(p, 8, 4, 0);
        put(p, 8, 6, 0);
        put(p, 9, 5, 0);
        // (9,5) up: its 0 lands between two 0s.
        assertTrue(valid(p, 8, 5, 9, 5, true));
        put(p, 2, 7, 0);
        put(p, 3, 7, 0);
        put(p, 5, 7, 0);
        // (5,7) up: its 0 tops the two 0s above; (5,7) right makes nothing.
        assertTrue(valid(p, 4, 7, 5, 7, true));
        assertFalse(valid(p, 5, 8, 5, 7, false));
        // A cell that an enemy holds (flag 1024) takes no part in a run.
        p.call("setCellFlag", new Class[] {int.class, int.class, boolean.class}, new Object[] {at(p, 1, 2), 1024, true});
        assertFalse(valid(p, 3, 2, 3, 3, false));
    }

    @Test
    public void runsAreFoundAcrossRowsAndColumnsAndScoredByLengthAndCascade() throws IOException {
        Phone p = pattern("S5,3 E9,10", board()).toLevel();
        play(p);
        int[][] run = {{1, 1}, {1, 2}, {1, 3}, {3, 2}, {3, 3}, {3, 4}, {3, 5}, {3, 6}, {2, 9}, {3, 9}, {4, 9}, {5, 9},
            {7, 5}, {7, 6}, {7, 7}, {8, 5}, {9, 5}};
        for (int[] cell : run) {
            put(p, cell[0], cell[1], 0);
        }
        p.call("findMatches", new Class[0], new Object[0]);
        assertEquals(3, p.getInt("horizontalRunCount"));
        assertEquals(2, p.getInt("verticalRunCount"));
        for (int[] cell : run) {
            assertEquals(6, state(p, cell[0], cell[1]));
        }
        p.call("scoreRuns", new Class[0], new Object[0]);
        // 5 a tile: 15 + 25 + 15 across, 20 + 15 down.
        assertEquals(90, p.getInt("matchScore"));
        int[] stats = (int[]) p.get("scoreTable");
        assertEquals(5, stats[1]);
        assertEquals(1, stats[2]);
        assertEquals(1, stats[3]);
        assertEquals(0, stats[4]);
        // The last cell of the run of five waits to become tile 14.
        assertEquals(0x7000, ((short[]) p.get("cellPendingKind"))[at(p, 3, 6)]);
        // A run found after that, with no swap between, is a cascade: 10 a tile.
        put(p, 9, 7, 0);
        put(p, 9, 8, 0);
        put(p, 9, 9, 0);
        p.call("findMatches", new Class[0], new Object[0]);
        p.call("scoreRuns", new Class[0], new Object[0]);
        assertEquals(120, p.getInt("matchScore"));
        assertEquals(1, ((int[]) p.get("scoreTable"))[4]);
    }

    @Test
    public void tilesFallPastSolidCellsAndTheTopFillsIn() throws IOException {
        String[] map = board();
        map[5] = "#1234123#12#";
        Phone p = pattern("S5,3 E9,10", map).toLevel();
        play(p);
        assertTrue(flag(p, at(p, 0, 8), 2048));
        int a = tileAt(p, 1, 8), b = tileAt(p, 2, 8), c = tileAt(p, 3, 8), d = tileAt(p, 4, 8);
        p.call("setCellState", new Class[] {int.class, int.class, int.class, int.class}, new Object[] {at(p, 6, 8), 1, 0, 1});
        p.frames(2);
        settle(p);
        assertEquals(d, tileAt(p, 6, 8));
        assertEquals(-1, tileAt(p, 5, 8));
        assertEquals(c, tileAt(p, 4, 8));
        assertEquals(b, tileAt(p, 3, 8));
        assertEquals(a, tileAt(p, 2, 8));
        assertTrue(tileAt(p, 1, 8) >= 0);
    }

    @Test
    public void specialsShowNearTheHeroAndTheirGainsAreCapped() throws IOException {
        Phone p = new Phone("Puzzle.jad", level(200, 0, "S5,3 E9,10 T3,3 L4,4 T9,9 X9,1", open())).toMainMenu().toLevel();
        play(p);
        find(p, 14);
        find(p, 9);
        // The far +30 s tile still waits, hidden under an ordinary tile; tile 14 shows at any distance.
        assertTrue(tileAt(p, 9, 9) < 8);
        assertTrue(flag(p, at(p, 9, 9), 512));
        p.set("timeRemaining", new Integer(195000));
        select(p, 8);
        int time = p.getInt("timeRemaining");
        assertTrue(time <= 200000 && time > 198000);
        p.set("extraLives", new Integer(6));
        select(p, 9);
        assertEquals(9, p.getInt("lives") + p.getInt("extraLives"));
    }

    @Test
    public void aTipForATileMadeAsThePathOpensDoesNotKeepTheLevelFromEnding() throws IOException {
        // As TUTORIAL, but its swap makes a run of five over the path: the colour tile it leaves
        // shows while the hero walks to the exit, and shows no tip then.
        Phone p = new Phone("Puzzle.jad", level(200, 0, "S5,3 P5,4 P5,5 E5,6", "############", "#3440021431#",
            "#4313432343#", "#1220110012#", "#4001121344#", "#0320010043#", "#0113303402#", "#3132342331#",
            "#0343031100#", "#0114411310#", "############")).toMainMenu().toLevel();
        play(p);
        p.press(Phone.FIRE);
        p.press(Phone.UP);
        for (int i = 0; i < 300 && p.getInt("currentState") != 7; i++) {
            p.frames(1);
        }
        assertTrue(((int[]) p.get("scoreTable"))[3] > 0);
        assertEquals(7, p.getInt("currentState"));
        p.press(Phone.SOFT_LEFT);
        p.until(6);
    }

    @Test
    public void aLevelFileGivesTheClockOptionsCellsAndRolesOfItsVariant() throws IOException {
        Phone p = new Phone("Puzzle.jad", level(321, 5, "S5,3 P5,4 P6,4 E9,10 B4,4 e2,9 O7,7", "############",
            "#..........#", "#.2........#", "#..........#", "#..........#", "#..........#", "#..........#",
            "#......#...#", "#.......#..#", "#..........#", "############")).toMainMenu();
        p.press(Phone.FIRE);
        p.until(8);
        p.loaded();
        assertEquals(321, p.getInt("timeLimit"));
        assertEquals(4 | 1 | 256, p.getInt("optionFlags"));
        assertEquals(11, p.getInt("mapRows"));
        assertEquals(12, p.getInt("mapCols"));
        assertTrue(flag(p, at(p, 0, 0), 1));
        assertFalse(flag(p, at(p, 7, 7), 1));
        assertTrue(flag(p, at(p, 8, 8), 1));
        assertEquals(58, ((int[]) p.get("cellFlagData"))[at(p, 5, 3)] & 63);
        assertEquals(28, ((int[]) p.get("cellFlagData"))[at(p, 9, 10)] & 63);
        assertTrue(flag(p, at(p, 6, 4), 8));
        assertFalse(flag(p, at(p, 2, 9), 4));
        assertEquals(2, p.getInt("pathCellCount"));
        assertEquals(9, p.getInt("exitRow"));
        assertEquals(10, p.getInt("exitCol"));
        assertEquals(3, sprite(p, 2, 2));
        assertEquals(11, sprite(p, 4, 4));
        p.press(Phone.SOFT_LEFT);
        p.until(1);
        assertEquals(2, tileAt(p, 2, 2));
        play(p);
        find(p, 10);
    }

    @Test
    public void anIdlePlayerGetsAHintAndABoardWithNoMoveIsShuffled() throws IOException {
        Phone p = pattern("S5,3 E9,10", board());
        // As record 0 leaves it once the tutorial is over: no tutorial, no rule on swaps.
        p.set("statusFlags", new Integer(p.getInt("statusFlags") & ~0x80000 | Integer.MIN_VALUE));
        p.toLevel();
        for (int i = 0; i < 200 && p.getInt("currentState") != 3; i++) {
            p.frames(1);
        }
        assertEquals(96, p.getInt("tipId"));
        assertEquals(-1, p.getInt("hintSprite"));
        p.press(Phone.FIRE);
        p.frames(40);
        settle(p);
        String[] map = board();
        int changed = 0;
        for (int r = 1; r < 10; r++) {
            for (int c = 1; c < 11; c++) {
                changed += tileAt(p, r, c) != map[r].charAt(c) - '0' ? 1 : 0;
            }
        }
        assertTrue(changed > 30);
        for (int i = 0; i < 200 && p.getInt("hintSprite") < 0; i++) {
            p.frames(1);
        }
        assertTrue(p.getInt("hintSprite") >= 0);
        assertTrue(p.getInt("moveCount") > 0);
    }

    // ---- helpers ----

    /** Waits for a menu state and lets its bar settle, so the next key is taken. */
    private static void menu(Phone p, int state) {
        p.until(state);
        p.frames(10);
    }

    /** Runs frames until play (phase 1) with no text box pending, closing each box with fire. */
    private static void play(Phone p) {
        for (int i = 0; i < 100; i++) {
            p.frames(5);
            if (p.getInt("currentState") == 3) {
                p.press(Phone.FIRE);
            } else if (p.getInt("currentState") == 1 && p.getInt("tipQueueTop") < 0) {
                return;
            }
        }
        fail("phase " + p.getInt("currentState"));
    }

    /** Moves the cursor with the arrow keys. */
    private static void to(Phone p, int r, int c) {
        for (int i = 0; i < 30; i++) {
            int cr = p.getInt("cursorRow"), cc = p.getInt("cursorCol");
            if (cr == r && cc == c) {
                return;
            }
            p.press(cr < r ? Phone.DOWN : cr > r ? Phone.UP : cc < c ? Phone.RIGHT : Phone.LEFT);
        }
        fail("cursor " + p.getInt("cursorRow") + "," + p.getInt("cursorCol"));
    }

    /** Once the board is still, moves to the tile of the given kind, fires on it and waits for its effect. */
    private static void select(Phone p, int kind) {
        settle(p);
        int[] cell = find(p, kind);
        to(p, cell[0], cell[1]);
        p.key("keyPressed", Phone.FIRE);
        p.frames(1);
        p.key("keyReleased", Phone.FIRE);
        while (state(p, cell[0], cell[1]) == 6) {
            p.frames(1);
        }
    }

    /** Level 1's size, every tile random. */
    private static String[] open() {
        String[] map = board();
        for (int r = 1; r < 10; r++) {
            map[r] = "#..........#";
        }
        return map;
    }

    /** Level 1 as four colours with no run and no move: rows 1234.. and 3412.. in turn. */
    private static String[] board() {
        String w = "############", a = "#1234123412#", b = "#3412341234#";
        return new String[] {w, a, b, a, b, a, b, a, b, a, w};
    }

    private static Phone pattern(String roles, String[] map) throws IOException {
        return new Phone("Puzzle.jad", level(200, 0, roles, map)).toMainMenu();
    }

    private static void put(Phone p, int r, int c, int tile) {
        p.call("setCellTile", new Class[] {int.class, int.class}, new Object[] {at(p, r, c), tile});
    }

    /** Whether swapping the cursor's tile (r2,c2) with its neighbour (r,c) makes a run. */
    private static boolean valid(Phone p, int r, int c, int r2, int c2, boolean vertical) {
        return ((Boolean) p.call("swapMakesRun", new Class[] {int.class, int.class, int.class, int.class, boolean.class},
            new Object[] {r, c, r2, c2, vertical})).booleanValue();
    }

    private static int sprite(Phone p, int r, int c) {
        return ((Integer) p.call("getCellSprite", INT, new Object[] {at(p, r, c)})).intValue();
    }

    /**
     * Runs frames until no tile moves, vanishes or waits for one (cell flags 64, 128) and no match
     * is due, closing any text box on the way.
     */
    private static void settle(Phone p) {
        for (int k = 0; k < 400; k++) {
            boolean still = (p.getInt("statusFlags") & 48) == 0;
            for (int i = p.getInt("cellCount") - 1; i >= 0 && still; i--) {
                still = !flag(p, i, 64 | 128);
            }
            if (still) {
                return;
            }
            p.frames(1);
            if (p.getInt("currentState") == 3) {
                p.press(Phone.FIRE);
            }
        }
        fail("the board does not settle");
    }

    private static int[] find(Phone p, int kind) {
        for (int i = 0; i < 100; i++) {
            for (int cell = p.getInt("cellCount") - 1; cell >= 0; cell--) {
                if (tileOf(p, cell) == kind && state(p, cell) == 1) {
                    return new int[] {cell / p.getInt("mapCols"), cell % p.getInt("mapCols")};
                }
            }
            p.frames(5);
            if (p.getInt("currentState") == 3) {
                p.press(Phone.FIRE);
            }
        }
        throw new AssertionError("no tile " + kind);
    }

    private static int at(Phone p, int r, int c) {
        return r * p.getInt("mapCols") + c;
    }

    private static int tileAt(Phone p, int r, int c) {
        return tileOf(p, at(p, r, c));
    }

    private static int tileOf(Phone p, int cell) {
        return ((Integer) p.call("getCellTile", INT, new Object[] {cell})).intValue();
    }

    private static int state(Phone p, int r, int c) {
        return state(p, at(p, r, c));
    }

    private static int state(Phone p, int cell) {
        return ((Integer) p.call("getCellState", INT, new Object[] {cell})).intValue();
    }

    private static boolean flag(Phone p, int cell, int mask) {
        return ((Boolean) p.call("hasCellFlag", new Class[] {int.class, int.class}, new Object[] {cell, mask})).booleanValue();
    }

    /**
     * Writes a level file 6165 (level 1) in a new folder. Map rows: '#'
     * solid, '.' a random tile, '0'-'7' a fixed tile. Roles "K r,c": S start, E exit, P path,
     * T/L/B/C/X special 8/9/10/11/14, O opens a solid cell (type 12); they are written for every
     * variant, or for variant 7 alone (which no level takes) when the letter is lower case.
     */
    static String level(int seconds, int options, String roles, String... map) throws IOException {
        int rows = map.length, cols = map[0].length();
        Map<String, Character> role = new HashMap<String, Character>();
        for (String t : roles.split(" ")) {
            role.put(t.substring(1), t.charAt(0));
        }
        StringBuilder b = new StringBuilder();
        bits(b, 0, 11);
        bits(b, seconds, 10);
        bits(b, (options >> 2 & 1) | (options & 2) | (options & 1) << 2, 3);
        bits(b, 0, 2);
        bits(b, 2, 16);
        bits(b, 1, 4);
        bits(b, 2, 2);
        bits(b, cols, 16);
        bits(b, rows, 16);
        for (String row : map) {
            for (char ch : row.toCharArray()) {
                bits(b, ch == '#' ? 0 : 1, 1);
            }
        }
        bits(b, 6, 8);
        bits(b, 2, 2);
        String[] groups = {"Ss", "Ee", "Pp", "01234567", "TLBCXtlbcx", "O"};
        int[] types = {11, 6, 8, 7, 10, 12};
        int posBits = 32 - Integer.numberOfLeadingZeros(rows * cols * 256);
        bits(b, groups.length, 10);
        for (int g = 0; g < groups.length; g++) {
            StringBuilder pos = new StringBuilder(), pay = new StringBuilder();
            int n = 0, last = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    Character ch = g == 3 ? Character.valueOf(map[r].charAt(c)) : role.get(r + "," + c);
                    int k = ch == null ? -1 : groups[g].indexOf(ch.charValue());
                    boolean all = ch != null && Character.isUpperCase(ch.charValue()) && g != 5;
                    for (int v = 0; k >= 0 && v < (all ? 6 : 1); v++) {
                        int at = (r * cols * 16 + c) * 16;
                        bits(pos, at - last, posBits);
                        last = at;
                        n++;
                        if (g == 4) {
                            bits(pay, new int[] {3, 4, 5, 6, 9}[k % 5], 4);
                        }
                        bits(pay, g == 3 ? k : g == 5 ? 1 : all ? v : 7, g == 5 ? 1 : 3);
                    }
                }
            }
            bits(b, types[g], 10);
            bits(b, n, 16);
            b.append(pos).append(pay);
        }
        byte[] data = new byte[(b.length() + 7) / 8];
        for (int i = 0; i < b.length(); i++) {
            data[i >> 3] |= (b.charAt(i) - '0') << (i & 7);
        }
        File dir = Files.createTempDirectory("level").toFile();
        dir.deleteOnExit();
        File file = new File(dir, "6165");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return dir.getPath();
    }

    /** Appends a value's bits, lowest first, as the level reader takes them. */
    private static void bits(StringBuilder b, int value, int count) {
        for (int i = 0; i < count; i++) {
            b.append((char) ('0' + (value >> i & 1)));
        }
    }
}
