import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseScreen {
    private static int menuType;
    private static int menuState;
    private static int menuOption;
    private static int returnMenu;
    private static boolean menuFlag;
    private static boolean menuChanged;
    private static String headerText;
    private static String footerText;
    private static int viewMode;
    private static int frameDelta;
    private static String[] textLines;
    private static int itemIndex;
    private static int[] pauseMenuItems;
    private static Image overlayImage = null;
    private static Image backgroundImage = null;
    private static int offsetY;
    private static int offsetX;
    private static boolean scrolling;
    private static int lastKey;
    private static int keyState;
    private static boolean keyPressed;
    private static int menuTop;
    private static int menuCursor;
    private static int menuItemCount;
    private static String menuTitle;
    private static int menuScroll;
    private static byte[] menuItemIds;
    private static int transitionStep;
    private static boolean menuConfirmed;
    private static int menuWidth;
    private static boolean eventPending;
    private static int menuHeight;
    private static int selectedItem;
    private static int backgroundColor;
    private static int textColor;
    private static int counterOffset;
    private static int previousStage;
    private static int savedGameState;
    private static int gameState;
    private static int matchScore;
    private static int powerBonus;
    private static int timeBonus;
    private static int levelScore;
    private static char[] digitBuffer = new char[8];
    public static int[] scoreTable = new int[16];
    private static int totalScore;
    private static int[] highScores;
    private static int activeHint;
    private static int levelFlags;
    private static int defaultLevelFlags;
    private static int selectedPower;
    private static int lives;
    private static int extraLives;
    private static int timeLimit;
    private static int lastLevel;
    private static int level;
    private static int stage;
    private static boolean levelStarted;
    private static boolean timerRunning;
    private static int elapsedTime;
    private static int timeRemaining;
    private static int comboCount;
    private static int tickCount;
    private static int lastSecond;
    private static byte[] bonusSlots;
    private static int loadedSpriteSet;
    private static Sprite[] spriteSet;
    private static byte[] spriteFlags;
    private static short[] spriteOffsetsX;
    private static short[] spriteOffsetsY;
    private static short[] spriteFrames;
    private static boolean redrawAll;
    private static int redrawTimer;
    private static Sprite[] spriteGroup4;
    private static Sprite[] spriteGroup5;
    private static Sprite[] spriteGroup6;
    private static Sprite[] spriteGroup7;
    private static Sprite[] spriteGroup8;
    private static Sprite[] spriteGroup9;
    private static Sprite[] spriteGroup10;
    private static Sprite[] spriteGroup11;
    private static Sprite[] spriteGroup12;
    private static Sprite[] spriteGroup13;
    private static Sprite[] spriteGroup14;
    private static Sprite[] spriteGroup15;
    private static Sprite[] spriteGroup16;
    private static Sprite[] spriteGroup17;
    private static Sprite[] spriteGroup18;
    private static Sprite[] spriteGroup19;
    private static Sprite[] spriteGroup20;
    private static int spriteX;
    private static int spriteY;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int loadedCount;
    private static int boardRows;
    private static int boardColumns;
    private static int cellCount;
    private static int[] cellStates;
    private static short[] cellTiles;
    private static int[] cellLinks;
    private static int[] cellTargetsX;
    private static int[] cellTargetsY;
    private static int[] matchCells;
    private static int[] cellQueue;
    private static int altColumn;
    private static int column;
    private static int minRow;
    private static int maxRow;
    private static int minCol;
    private static int maxCol;
    private static int spawnPeriod;
    private static int spawnCountdown;
    private static int playerRow;
    private static int playerCol;
    private static int exitRow;
    private static int exitCol;
    private static int pathLength;
    private static int[] neighbors;
    private static Image boardImage;
    private static int[] pathRows;
    private static int[] pathCols;
    private static byte[] levelData;
    private static int[] levelOffsets;
    private static byte[] effectTypes;
    private static int[] effectCells;
    private static int[] undoStack;
    private static int targetRow;
    private static int targetCol;
    private static int enemyDelay;
    private static int enemyTimer;
    private static int bonusThreshold;
    private static int lifeThreshold;
    private static final byte[] stepTable;
    // Four bytes per power: charge, count, fill height, flags.
    private static byte[] powerState;
    private static byte[] initialPowerState;
    private static int powerCharge;
    private static int powerCount;
    private static int powerFill;
    private static int enemyType;
    private static int enemyRow;
    private static int enemyCol;
    private static int spawnStep;
    private static int nextSpawn;
    private static short[] candidateCells;
    private static int enemyTarget;
    private static int spawnBudget;
    private static int spawnsLeft;
    private static int difficulty;
    private static int enemyFrame;
    private static short[] moveRows;
    private static short[] moveCols;
    private static short[] enemyData;
    private static byte[] enemyStates;
    private static byte[] enemySpeeds;
    private static byte[] enemyFlags;
    private static int waitTimer;
    private static int waitDuration;
    private static int waitPhase;
    private static int fixedSpawn;
    private static String[] textCache;
    private static int textCacheSize;
    private static byte[] bonusFlags;
    private static int bonusIndex;
    private static int cursorRow;
    private static int cursorCol;
    private static int clockTime;
    private static String[] dialogLines;
    private static short[] dialogIds;

    private void startLevel(boolean rebuild) {
        levelFlags = defaultLevelFlags;
        // Levels 0 to 3 take rule 65536 from their own rule bit. Every other level clears it.
        // While the rule is set, usePower refuses action 1.
        if (!hasState(Integer.MIN_VALUE)) {
            boolean ruleActive = false;
            switch (level) {
                case 0:
                    ruleActive = hasRule(32);
                    break;
                case 1:
                    ruleActive = hasRule(256);
                    break;
                case 2:
                    ruleActive = hasRule(512);
                    break;
                case 3:
                    ruleActive = hasRule(1024);
                    break;
                default:
                    break;
            }
            setRule(65536, ruleActive);
        }
        fillInts(cellQueue, 0, 0);
        setCellValue(playerRow, playerCol, 2, 0);
        setCellFlag(exitRow, exitCol, 32, false);
        resetBoard();
        resetAnimations();
        for (int i = cellCount - 1; i >= 0; i--) {
            setCellState(i, 17408, false);
            if (hasCellState(i, 8) && !hasCellState(i, 2) && !hasCellState(i, 4)) {
                setCellState(i, 304, false);
            }
            updateCell(i);
            int tile = getCellTile(i);
            if (!hasCellState(i, 1)) {
                int type;
                // Tiles are stored one-based. A type of 8 or more is a special tile: it is
                // converted first and then replaced with a random ordinary tile.
                if ((type = tile - 1) >= 8) {
                    convertSpecialTile(i, type);
                    type = randomTile();
                }
                setCellTile(i, type);
            }
        }
        setupBoard(rebuild);
        setState(131072, true);
        lastSecond = -1;
        timeRemaining = timeLimit;
        // The limit is shortened by 30 s on levels 20 to 39 and by 60 s from level 40. With a
        // limit of 180, level 25 gets 150 s, which is 150000 ms.
        if (level >= 20 && level <= 39) {
            timeRemaining -= 30;
        } else if (level >= 40) {
            timeRemaining -= 60;
        }
        timeRemaining *= 1000;
        elapsedTime = 0;
        tickCount = 0;
        timerRunning = true;
        redrawAll = true;
        redrawTimer = 0;
        fillInts(matchCells, 0, -1);
        setState(3158019, true);
        setState(537199876, false);
        fillBytes(bonusFlags, 0, 0);
        bonusIndex = -1;
        backgroundColor = 2236962;
        eventPending = false;
        resetSpawner();
        // Each level starts from the saved power state. The three resets then refresh the icons
        // and clear flag 1 for slots 7, 6 and 5.
        System.arraycopy(initialPowerState, 0, powerState, 0, powerState.length);
        resetPower(7);
        resetPower(6);
        resetPower(5);
        matchScore = 0;
        // The buffer is cleared first so that a shorter number leaves no digits from the previous
        // score.
        for (int i = digitBuffer.length - 1; i >= 0; i--) {
            digitBuffer[i] = '\0';
        }
        formatNumber(matchScore + totalScore, digitBuffer, 0, 6, false);
        timeBonus = 0;
        powerBonus = 0;
        levelScore = 0;
        // Only the per-level counters 0 to 7 are cleared. Entries 8 to 15 keep the running totals
        // that addScore adds into.
        for (int i = 0; i < 8; i++) {
            scoreTable[i] = 0;
        }
        comboCount = 0;
        setCursor(playerRow, playerCol, true);
        setState(16, true);
        setState(32936, false);
        savedGameState = 0;
        gameState = 1;
        levelStarted = true;
        setState(402653184, false);
        if (level > 3) {
            setState(134217728, hasUpgrade(128));
            setState(268435456, hasUpgrade(64));
        }
    }

    private void completeLevel() {
        // Once gameState is 7, repeated calls do nothing, so the board reset and repaint happen
        // only once per completed level.
        if (gameState == 7) {
            return;
        }
        lastLevel = level;
        resetBoard();
        fillInts(cellQueue, 0, 0);
        ((BaseScreen) this).resetKeys();
        for (int row = 0; row <= boardRows; row++) {
            for (int col = 0; col <= boardColumns; col++) {
                setCellFlag(row, col, 262144, false);
            }
        }
        gameState = 7;
        redrawAll = true;
        redrawTimer = 0;
        setState(262144, true);
        setSpriteFlag(spriteIndex(1046), 2, false);
        repaintAll();
    }

    private void initLevel(int newLevel, int newStage) {
        // A new stage of 0 gives -1. The clamp keeps lower values at -1 as well.
        previousStage = newStage - 1;
        if (previousStage < -1) {
            previousStage = -1;
        }
        // State 1073741824 marks a game in progress. Lives, powers, totals and thresholds are
        // reset only when it is not yet set, which is the first call after resetProgress clears
        // it.
        if (!hasState(1073741824)) {
            setState(1073741824, true);
            if (hasState(524288)) {
                setState(Integer.MIN_VALUE, false);
            }
            lives = 3;
            fillBytes(initialPowerState, 0, 0);
            fillInts(scoreTable, 8, 0);
            totalScore = 0;
            bonusThreshold = 10000;
            lifeThreshold = 15000;
        }
        activeHint = -1;
        pauseMenuItems = new int[4];
        pauseMenuItems[0] = 7;
        pauseMenuItems[1] = 30;
        pauseMenuItems[2] = 8;
        pauseMenuItems[3] = 31;
        pathRows = new int[32];
        pathCols = new int[32];
        effectTypes = new byte[20];
        effectCells = new int[20];
        undoStack = new int[24];
        matchCells = new int[8];
        neighbors = new int[4];
        pathLength = 0;
        // The per-level arrays are allocated again on every call, including powerState, which
        // startLevel then fills from initialPowerState.
        cellQueue = new int[128];
        powerState = new byte[12];
        allocateBoard();
        moveRows = new short[16];
        moveCols = new short[16];
        enemyData = new short[16];
        enemyStates = new byte[16];
        enemySpeeds = new byte[16];
        enemyFlags = new byte[16];
        bonusSlots = new byte[5];
        candidateCells = new short[8];
        level = newLevel;
        stage = newStage;
        enemyDelay = 20 + random(0, 50);
        enemyTimer = 0;
        loadLevel(-1);
    }

    private boolean changeLives(int extra, int regular) {
        lives += regular;
        extraLives += extra;
        setState(3158019, true);
        // Game over happens when regular and extra lives together reach zero or less. Both are
        // then set to 0 so they never show as negative. The method returns true exactly in this
        // case.
        if (lives + extraLives <= 0) {
            lives = 0;
            extraLives = 0;
            gameState = 8;
            setSpriteFlag(spriteIndex(1046), 2, false);
            setSpriteFlag(spriteIndex(1047), 2, false);
            setSpriteFlag(spriteIndex(1048), 2, false);
            resetBoard();
            repaintAll();
            setLeftSoftKey(softKeyText(6), true);
        } else {
            setSpriteFlag(spriteIndex(824), 2, true);
            startSpriteAnimation(spriteIndex(824), 3075, 24, 0, true);
        }
        if (lives + extraLives <= 0) {
            return true;
        }
        return false;
    }

    private void addScore(boolean levelDone, int matchSize, int row, int col, boolean special) {
        if (levelDone) {
            lives += extraLives;
            int limitMillis = timeLimit * 1000;
            if (!hasState(16777216)) {
                // This adds the elapsed milliseconds plus 999. A 120 s limit with 45000 ms left
                // adds 120000 - 45000 + 999 = 75999. The time bonus is paid only while this total
                // stays within the limit.
                scoreTable[0] += limitMillis - 1 - timeRemaining + 1000;
                if (scoreTable[0] <= limitMillis) {
                    timeBonus = timeRemaining / 1000;
                }
            } else {
                // In the mode with state 16777216, the time bonus is 100 per unit of difference
                // between clockTime and enemyData[1].
                timeBonus = abs(clockTime - enemyData[1]) * 100;
            }
            int firstBonus = 0;
            if (hasUpgrade(1)) {
                // Each power used zero times is worth 10. One use is worth 5, and two or more uses
                // are worth 0. The index is 5, 6 or 7 for powers 0, 1 and 2.
                firstBonus = Math.max(0, 10 - scoreTable[5] * 5);
            }
            int secondBonus = 0;
            if (hasUpgrade(2)) {
                secondBonus = Math.max(0, 10 - scoreTable[6] * 5);
            }
            int thirdBonus = 0;
            if (hasUpgrade(4)) {
                thirdBonus = Math.max(0, 10 - scoreTable[7] * 5);
            }
            // The shift binds after the sum, so the total is multiplied by 4. Bonuses of 10, 5 and
            // 0 give (10 + 5 + 0) << 2 = 60.
            powerBonus = firstBonus + secondBonus + thirdBonus << 2;
            levelScore += matchScore + timeBonus + powerBonus;
            for (int i = 0; i < 8; i++) {
                scoreTable[8 + i] += scoreTable[i];
            }
            totalScore += levelScore;
            return;
        }
        // Normal matches score 5 per piece and special matches 10, so a normal match of 4 gives
        // 20. The effect index is size - 3, plus 3 for special, so a special match of 4 uses
        // effect 4.
        int multiplier = special ? 10 : 5;
        matchScore += matchSize * multiplier;
        int effect = matchSize - 3;
        if (special) {
            effect += 3;
            scoreTable[4]++;
        }
        addEffect(row, col, 4, 0, effect);
        for (int i = digitBuffer.length - 1; i >= 0; i--) {
            digitBuffer[i] = '\0';
        }
        formatNumber(matchScore + totalScore, digitBuffer, 0, 6, false);
        setState(8192, true);
        scoreTable[1]++;
        // Index 2 counts matches of four and index 3 counts matches of five. Index 1 has already
        // counted every match.
        if (matchSize == 4) {
            scoreTable[2]++;
            return;
        }
        if (matchSize == 5) {
            scoreTable[3]++;
        }
    }

    private void releaseResources(boolean all) {
        spriteGroup4 = null;
        boardImage = null;
        ((BaseScreen) this).releaseImages(-1, -1);
        backgroundImage = null;
        overlayImage = null;
        dialogLines = null;
        dialogIds = null;
        spriteSet = null;
        spriteOffsetsX = null;
        spriteFlags = null;
        spriteOffsetsY = null;
        spriteFrames = null;
        loadedSpriteSet = -1;
        loadedCount = 0;
        clearSoundCache();
        textCacheSize = 0;
        for (int i = textCache.length - 1; i >= 0; i--) {
            textCache[i] = null;
        }
        cellLinks = null;
        cellStates = null;
        cellTiles = null;
        cellTargetsX = null;
        cellTargetsY = null;
        levelData = null;
        levelOffsets = null;
        spriteGroup6 = null;
        spriteGroup7 = null;
        spriteGroup5 = null;
        spriteGroup19 = null;
        ((BaseScreen) this).releaseSprites();
        // With all false, the menu-level arrays stay allocated. With all true, gameplay arrays are
        // dropped as well and gameState returns to 0.
        if (all) {
            spriteGroup8 = null;
            spriteGroup9 = null;
            spriteGroup10 = null;
            spriteGroup11 = null;
            spriteGroup12 = null;
            spriteGroup13 = null;
            spriteGroup14 = null;
            spriteGroup15 = null;
            spriteGroup16 = null;
            spriteGroup17 = null;
            spriteGroup18 = null;
            spriteGroup19 = null;
            spriteGroup20 = null;
            ((BaseScreen) this).releaseSprites();
            pauseMenuItems = null;
            pathRows = null;
            pathCols = null;
            matchCells = null;
            neighbors = null;
            effectTypes = null;
            effectCells = null;
            undoStack = null;
            candidateCells = null;
            moveRows = null;
            moveCols = null;
            enemyData = null;
            enemyStates = null;
            enemySpeeds = null;
            enemyFlags = null;
            releaseCells();
            cellQueue = null;
            gameState = 0;
        }
        // Any Throwable from the collection request is swallowed, so releasing resources never
        // throws.
        try {
            System.gc();
            System.gc();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private void closeScreen() {
        handleCommand(3);
    }

    private void resetProgress(boolean unlockAll, boolean resetScores) {
        setState(1073741824, false);
        if (unlockAll) {
            levelFlags = 65535;
            setState(524288, true);
            setState(Integer.MIN_VALUE, false);
        }
        if (resetScores) {
            for (int i = 0; i < 10; i++) {
                highScores[i] = 10000 - i * 1000;
            }
            saveRecord(1);
        }
        saveRecord(0);
    }

    private void selectMenuItem() {
        switch (menuType) {
            case 1:
                if (pauseMenuItems[menuCursor] == 7) {
                    togglePause();
                    return;
                }
                if (pauseMenuItems[menuCursor] == 11) {
                    return;
                }
                // Items 30, 8 and 31 lead to the confirm step. Item 7 resumes and item 11 does
                // nothing.
                if (pauseMenuItems[menuCursor] != 30 && pauseMenuItems[menuCursor] != 8 && pauseMenuItems[menuCursor] != 31) {
                    break;
                }
                gameState = 6;
                setState(3158019, true);
                repaintAll();
                setLeftSoftKey(softKeyText(4), true);
                setRightSoftKey(softKeyText(5));
                break;
            case 2:
            case 49:
                selectedItem = menuCursor;
                returnMenu = 9;
                // The same item screen is reached from two menus, and returnMenu records which one
                // to go back to.
                if (menuType == 49) {
                    returnMenu = 11;
                }
                openMenu(8, 6);
                return;
            case 3:
                openMenu(9, 0);
                return;
            case 9:
                if (menuItemIds[menuCursor] == 17) {
                    // While a game is in progress, this item opens menu 10 instead of starting a
                    // new game from level 0.
                    if (hasState(1073741824)) {
                        openMenu(10, 0);
                        return;
                    }
                    initLevel(0, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 19) {
                    openMenu(11, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 20) {
                    openMenu(12, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 22) {
                    openMenu(14, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 21) {
                    openMenu(15, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 3) {
                    openMenu(16, 0);
                    return;
                }
                return;
            case 10:
                if (menuItemIds[menuCursor] == 18) {
                    openMenu(17, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 6) {
                    initLevel(level, stage);
                    return;
                }
                break;
            case 11:
                if (menuItemIds[menuCursor] == 11) {
                    return;
                }
                if (menuItemIds[menuCursor] == 13) {
                    openMenu(19, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 14) {
                    openMenu(18, 0);
                    return;
                }
                if (menuItemIds[menuCursor] == 9) {
                    openMenu(49, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void togglePause() {
        setState(3158019, true);
        ((BaseScreen) this).resetKeys();
        // State 6 is the confirm step reached from the pause menu, and this returns to the pause
        // menu (state 5).
        if (gameState == 6) {
            repaintAll();
            setLeftSoftKey(softKeyText(0), false);
            setRightSoftKey(softKeyText(7));
            gameState = 5;
            transitionStep = 1;
            playMusic(3, false);
            return;
        }
        repaintAll();
        ((BaseScreen) this).resetSoftKeys();
        stopSounds();
        viewMode = 0;
        fillStrings(textLines, 0, null);
        backgroundColor = 2236962;
        // On entering the pause menu, the current state is saved so that the second toggle can
        // restore it.
        if (gameState != 5) {
            setState(536870912, true);
            savedGameState = gameState;
            gameState = 5;
            menuCursor = 0;
            menuItemCount = pauseMenuItems.length;
            setLeftSoftKey(softKeyText(0), false);
            setRightSoftKey(softKeyText(7));
            playMusic(3, false);
            transitionStep = 1;
            menuConfirmed = false;
            return;
        }
        // This flag stays set after resuming only if the saved state is above 5.
        setState(536870912, savedGameState > 5);
        stopSounds();
        setRightSoftKey(softKeyText(2));
        gameState = savedGameState;
        if (gameState == 7) {
            setLeftSoftKey(softKeyText(6), true);
        }
        overlayImage = null;
    }

    private static void loadPower(int power) {
        // Each power has four bytes at power * 4. Load and store cover only the first three, so
        // the flags byte at offset 3 is changed only through setPowerFlag.
        int offset = power * 4;
        powerCharge = powerState[offset++];
        powerCount = powerState[offset++];
        powerFill = powerState[offset];
    }

    private static void storePower(int power) {
        int offset = power * 4;
        powerState[offset++] = (byte) powerCharge;
        powerState[offset++] = (byte) powerCount;
        powerState[offset] = (byte) powerFill;
    }

    private static void updatePowerIcons(int power) {
        for (int i = 0; i < 4; i++) {
            boolean visible = false;
            if (powerCharge > 0) {
                // At most one of the four icons is visible, the one at index charge - 1. A charge
                // of 0 hides all four.
                visible = powerCharge - 1 == i;
            }
            setSpriteFlag(spriteIndex(780 + power) + i, 2, visible);
        }
    }

    private void usePower(int action) {
        if (action < 0) {
            return;
        }
        if (action == 1 && hasRule(65536)) {
            showMessage(91, false);
            return;
        }
        loadPower(selectedPower);
        switch (action) {
            case 0:
            case 3:
                setState(4, true);
                break;
            case 1:
                if (powerCount > 0) {
                    switch (selectedPower) {
                        case 0:
                            if (activatePower(0)) {
                                powerCount--;
                                scoreTable[5]++;
                            }
                            break;
                        case 1:
                            if (!hasState(1024) && activatePower(1)) {
                                powerCount--;
                                scoreTable[6]++;
                            }
                            break;
                        case 2:
                            if (activatePower(2)) {
                                powerCount--;
                                scoreTable[7]++;
                            }
                            break;
                        default:
                            break;
                    }
                    if (powerCount < 0) {
                        powerCount = 0;
                    }
                }
                break;
            case 2:
                {
                    setState(4, false);
                    int spriteId = spriteIndex(778) + selectedPower;
                    int centerY = getSpriteTop(spriteId) + (getSpriteHeight(spriteId) >> 1) + offsetY;
                    // Cells are 16 pixels square. A sprite centre at y = 70 with no offset falls
                    // in cell row 4.
                    int pixelX = (viewMode == 6 ? altColumn : column) * 16;
                    int cellY = centerY / 16;
                    pickCell(pixelX / 16, cellY, viewMode);
                    int cell;
                    // A picked cell outside the board or carrying flag 1 falls back to the current
                    // cursor.
                    if ((cell = targetRow * boardColumns + targetCol) < 0 || cell > cellCount || hasCellFlag(targetRow, targetCol, 1)) {
                        targetRow = cursorRow;
                        targetCol = cursorCol;
                    }
                    setCursor(targetRow, targetCol, true);
                    setState(8, false);
                    break;
                }
            default:
                break;
        }
        storePower(selectedPower);
        setState(1048578, true);
    }

    private void resetPower(int slot) {
        int power;
        // Slots 5 to 7 map to powers 0 to 2. This matches the 12-byte powerState, which holds
        // three records of four bytes.
        loadPower(power = slot - 5);
        updatePowerIcons(power);
        setPowerFlag(slot, 1, false);
    }

    private static boolean hasPowerFlag(int slot, int mask) {
        if ((powerState[3 + (slot - 5) * 4] & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void setPowerFlag(int slot, int mask, boolean on) {
        int offset = (slot - 5) * 4;
        powerState[3 + offset] &= ~mask;
        if (on) {
            powerState[3 + offset] |= mask;
        }
    }

    private void animatePower(int slot) {
        int power = slot - 5;
        animateSprite(spriteIndex(778) + power, frameDelta);
        for (int i = 0; i < 4; i++) {
            animateSprite(spriteIndex(780 + power) + i, frameDelta);
        }
        // Power flag 2 marks a running charge animation and is cleared when that animation
        // finishes.
        if (hasPowerFlag(slot, 2)) {
            setState(1048578, true);
            if (!animateSprite(spriteIndex(779) + power, frameDelta)) {
                setPowerFlag(slot, 2, false);
            }
        }
        if (hasState(4)) {
            animateSprite(spriteIndex(5), frameDelta);
            setState(1048578, true);
        }
    }

    private void drawPower(Graphics graphics, int slot) {
        if (slot >= 5 && slot <= 7) {
            int power;
            loadPower(power = slot - 5);
            measureSprite(spriteIndex(778) + power);
            if (hasState(1048576)) {
                drawNumber(graphics, spriteX + spriteWidth + 1, spriteY + spriteHeight - counterOffset, powerCount, 4624);
            }
            if (hasPowerFlag(slot, 2)) {
                drawSprite(spriteIndex(779) + power, graphics, 0, 0, 0);
            }
            if (powerCharge > 0) {
                // Only the charged part of the icon is drawn, clipped from the bottom.
                ((BaseScreen) this).setClip(graphics, spriteX, spriteY + spriteHeight - powerFill, spriteWidth, spriteHeight);
                drawSprite(spriteIndex(778) + power, graphics, 0, 0, 0);
                ((BaseScreen) this).restoreClip(graphics);
                for (int i = 0; i < 4; i++) {
                    drawSprite(spriteIndex(780 + power) + i, graphics, 0, 0, 0);
                }
            }
            if (hasState(4) && power == selectedPower) {
                drawSprite(spriteIndex(5), graphics, spriteX, spriteY, 0);
            }
            return;
        }
    }

    private void chargePower(int slot, int amount) {
        if (slot < 5) {
            return;
        }
        int power;
        loadPower(power = slot - 5);
        // At a count of 9 nothing charges at all, so no partial charge builds up while the stock
        // is full.
        if (powerCount >= 9) {
            return;
        }
        // An amount of -1 forces a full charge, which always produces one more use.
        if (amount == -1) {
            powerCharge = 4;
        }
        // When the charge reaches 4 it wraps. The count goes up by one, the charge keeps the
        // remainder, and the fill is rebuilt from stepTable for that remainder. For example, a
        // charge of 5 leaves a charge of 1 and a fill of stepTable[0].
        if (powerCharge >= 4) {
            powerCharge -= 4;
            powerFill = 0;
            for (int i = 0; i < powerCharge; i++) {
                powerFill += stepTable[i];
            }
            powerCount++;
            if (powerCount > 9) {
                powerCount = 9;
            }
            setState(1048578, true);
        } else {
            // The fill grows by the stepTable entry for the new charge, so the charge must stay
            // within stepTable's bounds.
            powerCharge += amount;
            powerFill += stepTable[powerCharge];
        }
        setPowerFlag(slot, 2, true);
        startSpriteAnimation(spriteIndex(779) + power, 3075, 9 + power, 0, true);
        updatePowerIcons(power);
        storePower(power);
    }

    private int findLinkedDirection(int row, int col, int direction) {
        int prevRow = row - 1;
        int nextRow = row + 1;
        int prevCol = col - 1;
        int nextCol = col + 1;
        int links = getCellLinks(row, col);
        int result = -1;
        // Link bits are 1 up, 2 down, 4 left and 8 right. Directions are 0 up, 1 down, 2 left and
        // 3 right. When several neighbours qualify, the order tried is up, down, right, left.
        if ((links & 1) != 0 && hasCellFlag(prevRow, col, 8) && !hasCellFlag(prevRow, col, 16384)) {
            result = 0;
        } else if ((links & 2) != 0 && hasCellFlag(nextRow, col, 8) && !hasCellFlag(nextRow, col, 16384)) {
            result = 1;
        } else if ((links & 8) != 0 && hasCellFlag(row, nextCol, 8) && !hasCellFlag(row, nextCol, 16384)) {
            result = 3;
        } else if ((links & 4) != 0 && hasCellFlag(row, prevCol, 8) && !hasCellFlag(row, prevCol, 16384)) {
            result = 2;
        }
        // moveRows[1] and moveCols[1] are reset on every call and then count the steps taken by
        // the look-ahead scan below.
        moveRows[1] = 0;
        moveCols[1] = 0;
        if (result == -1 && direction != -1) {
            int alongRow;
            // With enemyData[0] equal to 2 or 3 the scan runs along the row, and direction 2 steps
            // left. Otherwise the scan runs along the column, and direction 0 steps up.
            int colStep = (alongRow = enemyData[0] != 2 && enemyData[0] != 3 ? 0 : 1) != 0 ? direction == 2 ? -1 : 1 : 0;
            int rowStep = alongRow != 0 ? 0 : direction == 0 ? -1 : 1;
            // This branch runs only when the cell's single link points back against the travel
            // direction. The scan then looks up to nine cells ahead for a cell with flag 8 and
            // exactly one link, and returns that cell's direction.
            if (links == 1 && direction == 1 || links == 2 && direction == 0 || links == 4 && direction == 3 || links == 8 && direction == 2) {
                int scanRow = row + rowStep;
                int scanCol = col + colStep;
                moveRows[1] += colStep;
                moveCols[1] += rowStep;
                for (int i = 0; i < 8; i++) {
                    scanRow += rowStep;
                    scanCol += colStep;
                    moveRows[1] += colStep;
                    moveCols[1] += rowStep;
                    int scanLinks;
                    if (hasCellFlag(scanRow, scanCol, 8) && ((scanLinks = getCellLinks(scanRow, scanCol)) == 1 || scanLinks == 2 || scanLinks == 4 || scanLinks == 8)) {
                        if ((scanLinks & 1) != 0) {
                            return 0;
                        }
                        if ((scanLinks & 2) != 0) {
                            return 1;
                        }
                        if ((scanLinks & 8) != 0) {
                            return 3;
                        }
                        if ((scanLinks & 4) != 0) {
                            result = 2;
                        }
                        return result;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * This is true when the other cell is the same cell or the single next cell in the given
     * direction.
     */
    private static boolean isNextCell(int row, int col, int direction, int otherRow, int otherCol) {
        if (otherRow == row && otherCol == col) {
            return true;
        }
        // Directions 0 and 2 step by -1, and 1 and 3 step by +1. Directions 2 and 3 move along the
        // column index, and 0 and 1 move along the row index.
        int step = direction != 2 && direction != 0 ? 1 : -1;
        if (direction != 2 && direction != 3) {
            row += step;
        } else {
            col += step;
        }
        if (otherRow == row && otherCol == col) {
            return true;
        }
        return false;
    }

    private void resetSpawner() {
        spawnsLeft = spawnBudget;
        resetEnemies(0);
        spawnCountdown = spawnPeriod;
        if (spawnsLeft > 0) {
            // spawnStep spreads the remaining spawns over one period. A period of 600 with 1 spawn
            // left gives 600 / 2 = 300, because the divisor is never below 2.
            spawnStep = spawnPeriod / Math.max(2, spawnsLeft);
            nextSpawn = spawnPeriod - random(4, spawnStep);
        }
        if (hasState(16777216)) {
            nextSpawn = fixedSpawn + random(0, 4);
        }
        // Difficulty goes up every ten levels, so level 37 gives 3.
        difficulty = level / 10;
        setState(33554432, false);
        setSpriteFlag(spriteIndex(786), 2, false);
        enemyTarget = -1;
        fillBytes(enemyFlags, 0, 0);
        enemyData[0] = 0;
        enemyData[1] = 0;
    }

    private boolean spawnEnemy(int type) {
        for (int i = candidateCells.length - 1; i >= 0; i--) {
            candidateCells[i] = -1;
        }
        setHighlight(-2, -2, -1, -1);
        int full = 0;
        int found = 0;
        // The scan stops as soon as candidateCells is full. Cells are visited in row-major order,
        // so only the first eight valid cells, counted from the top-left, can ever be picked.
        for (int row = minRow; row <= maxRow && full == 0; row++) {
            for (int col = minCol; col <= maxCol && full == 0; col++) {
                int cell;
                int distance;
                // A candidate must not be the player cell, must have state 8 and none of the
                // blocking states, and must have a level from 0 to 4. Its Chebyshev distance from
                // the cursor must be 2 to 5.
                if ((row != playerRow || col != playerCol) && hasCellState(cell = row * boardColumns + col, 8) && !hasCellState(cell, 131072) && !hasCellState(cell, 64) && !hasCellState(cell, 128)
                        && !hasCellState(cell, 32) && getCellLevel(cell) >= 0 && getCellLevel(cell) < 5 && (distance = Math.max(abs(col - cursorCol), abs(row - cursorRow))) >= 2
                        && distance <= 5) {
                    // Packed as column in the high byte, row in the low byte.
                    candidateCells[found++] = (short) (col << 8 | row);
                    if (found >= candidateCells.length) {
                        full = 1;
                    }
                }
            }
        }
        if (found > 0) {
            int pick = random(0, found);
            // The byte cast keeps only the low byte, which is the row. Shifting right by 8 gives
            // back the column.
            enemyRow = (byte) candidateCells[pick];
            enemyCol = candidateCells[pick] >> 8;
            // Flag 1024 marks the chosen spawn cell on the board.
            setCellFlag(enemyRow, enemyCol, 1024, true);
            enemyType = type;
            // A type of -1 picks a random enemy type, except that rule 16384 forces type 0.
            if (enemyType == -1) {
                enemyType = random(0, 3);
                if (hasRule(16384)) {
                    enemyType = 0;
                }
            }
            fillBytes(enemyStates, 0, 0);
            fillBytes(enemyFlags, 0, 0);
            if (enemyType == 2) {
                waitTimer = 0;
                waitDuration = random(0, 500) + 200;
                waitPhase = 0;
            } else {
                int enemySprite;
                setSpriteFlag(enemySprite = spriteIndex(4143), 2, true);
                setSpriteValue(enemySprite, 3072, 0 + enemyType, true);
                setSpritePosition(enemySprite, enemyCol * 16, enemyRow * 16);
            }
            enemyFrame = 0;
            setSpriteFlag(spriteIndex(785), 2, true);
            setSpriteValue(spriteIndex(785), 3075, 2 + enemyType, true);
        }
        if (found > 0) {
            return true;
        }
        return false;
    }
}
