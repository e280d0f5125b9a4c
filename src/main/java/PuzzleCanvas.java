import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that runs the game as a numeric state machine: update() runs the logic for the current
 * state and render() draws it. Nearly all fields are static, so their values are shared by every
 * instance and outlive any one of them.
 */
public final class PuzzleCanvas extends BaseScreen {
    private static boolean updateEnabled;
    private static int menuState;
    private static int nextState;
    private static int previousState;
    private static int returnState;
    private static boolean stateChangePending; // 等待切换到 nextState
    private static boolean firstLoad;
    private static String leftSoftKeyLabel;
    private static String rightSoftKeyLabel;
    /** Action that the keys pressed this frame map to (set by mapKeyToAction); 0 for none */
    private static int keyAction; // 当前按键映射出的动作
    private static int frameDelta;
    private static String[] wrappedLines;
    private static int wrappedLineCount;
    private static int[] pauseMenuItems;
    private static Image backgroundStrip = null;
    private static Image popupStrip = null;
    private static Image gradientImage = null;
    private static int cameraX;
    private static int cameraY;
    private static boolean cameraMoved;
    private static int shakeTime;
    private static int shakeOffset;
    private static int loadingMode;
    private static int loadProgress;
    private static boolean loadingDone;
    private static int splashCycles;
    private static int menuCursor;
    private static int menuItemCount;
    private static String menuTitle;
    private static int scrollTop;
    private static byte[] menuItems;
    private static int menuAction;
    private static boolean menuReady;
    private static int dialogState;
    private static boolean dialogOpen;
    private static int statusFlags; // 状态位掩码
    private static int languageIndex;
    private static int cursorRow;
    private static int cursorCol;
    private static int swapTargetCell;
    private static int cursorIndex;
    private static int fadeColor;
    private static int contentTop;
    private static int footerHeight;
    private static int digitWidth; // 数字精灵宽度
    private static int digitHeight; // 数字精灵高度
    private static int contentHeight;
    private static int levelIntroIndex;
    private static int savedGameState;
    private static int currentState;
    private static int matchScore;
    private static int powerBonus;
    private static int timeBonus;
    private static int levelScore;
    private static char[] digitBuffer = new char[8];
    /**
     * Play statistics: 0..7 for the current level, 8..15 for all levels.
     */
    public static int[] scoreTable = new int[16];
    private static int totalScore;
    private static int[] highScores;
    private static int newScoreRank;
    private static boolean blinkOn;
    private static int blinkElapsed;
    private static int pendingTips;
    private static int savedPendingTips;
    private static int selectedPower;
    private static int optionFlags;
    private static int lives;
    private static int extraLives;
    private static int timeLimit;
    private static int levelIndex;
    private static int levelNumber;
    private static int difficultyTier;
    private static boolean timeWarningArmed;
    private static boolean timerRunning;
    private static int halfSecondTimer;
    private static int timeRemaining;
    private static int swapCount;
    private static int matchRound;
    private static int hintTimer;
    private static int squareRadius;
    private static int squareTimer;
    private static int hintSprite;
    private static byte[] tileKinds;
    private static int tileKindCount;
    private static boolean blastColumn;
    private static int bonusTimer;
    private static boolean decorationsOnTop;
    private static int objectCount;
    private static Sprite[] themeSprites;
    private static byte[] objectTypes;
    private static short objectAnimSet;
    private static short[] objectHandles;
    private static short[] objectX;
    private static short[] objectY;
    private static boolean timerBlinkOn;
    private static int stateTimer;
    private static final byte[] barPercentTable;
    private static int animState;
    private static int barFrame;
    private static int animSubTick;
    private static int barPercent;
    private static boolean isWide;
    private static String version;
    private static int demoEndLevel;
    private static String demoBuyGame;
    private static int statsScroll;
    private static int statsScrollMax;
    private static int statsHeight;
    /**
     * Dirty rectangles of the playing field, redrawn on the next frame.
     */
    private static int dirtyCount;
    private static short[] dirtyX;
    private static short[] dirtyY;
    private static short[] dirtyWidth;
    private static short[] dirtyHeight;
    private static short[] mergeX;
    private static short[] mergeY;
    private static short[] mergeWidth;
    private static short[] mergeHeight;
    /**
     * Pieces of the screen frame: 0 footer, 1 footer line, 2 header, 3 header line, and of the
     * title frame: 4 left end, 5 right end, 6 middle.
     */
    private static Sprite[] frameParts;
    private static Sprite[] frames;
    private static Sprite[] spriteGroup2;
    private static Sprite[] spriteGroup3;
    private static Sprite[] spriteGroup4;
    private static Sprite[] spriteGroup16;
    private static Sprite[] spriteGroup5;
    private static Sprite[] spriteGroup6;
    private static Sprite[] spriteGroup7;
    private static Sprite[] spriteGroup8;
    private static Sprite[] spriteGroup9;
    private static Sprite[] spriteGroup11;
    private static Sprite[] spriteGroup12;
    private static Sprite[] spriteGroup10;
    private static Sprite[] spriteGroup13;
    private static Sprite[] spriteGroup14;
    private static Sprite[] spriteGroup15;
    private static Sprite[] spriteGroup18;
    private static Sprite[] spriteGroup17;
    private static byte[] slotFlags;
    private static int[] slotFrames;
    private static byte[] slotGroups;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotOffsetX;
    private static int[] slotOffsetY;
    private static int[] boundsBuffer;
    /** Sprite bounds loaded by loadSpriteBounds: x, y, width and height */
    private static int boundsX;
    private static int boundsY;
    private static int boundsWidth;
    private static int boundsHeight;
    private static byte[] slotMap;
    private static int reservedHandles;
    private static byte[] handleInUse;
    private static int keyQueueHead;
    private static int keyQueueTail;
    private static int[] keyQueue;
    private static short[] spriteBoardX;
    private static short[] spriteBoardY;
    private static short[] spriteElapsed;
    private static byte[] spriteAnimId;
    private static short[] spriteAnimSet;
    private static short[] spriteSlotKey;
    private static short[] spriteOffX;
    private static short[] spriteOffY;
    private static short[] spriteTimer;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int mapRows;
    /** Number of columns of the board */
    private static int mapCols;
    private static int cellCount;
    // Per cell: bits 24-30 swap tile + 1, bits 16-23 row, bits 8-15 tile + 1, bits 0-7 sprite.
    private static int[] cellData;
    private static short[] cellPendingKind;
    // Per cell: bits 24-31 object slot + 1, bits 20-23 tag, lower bits are flags.
    private static int[] cellFlagData;
    private static int[] cellStateData;
    private static int[] cellFallData;
    private static int[] specialCells;
    // Effects: bits 24-31 column, bits 16-23 row, bits 8-15 sprite slot, bits 0-7 kind.
    private static int[] cellEffects;
    private static int visibleFirstRow;
    private static int visibleLastRow;
    private static int visibleFirstCol;
    private static int visibleLastCol;
    private static int firstRow;
    private static int lastRow;
    private static int firstCol;
    private static int lastCol;
    private static int minRow;
    private static int maxRow;
    private static int minCol;
    private static int maxCol;
    private static int layoutVariant;
    private static int pathCellCount;
    private static int pathCellsLeft;
    private static int startRow;
    private static int startCol;
    private static int exitRow;
    private static int exitCol;
    private static int chainSlotCount;
    private static int[] chainSlots;
    private static int chainSlot;
    private static int chainTimer;
    private static int chainIndex;
    private static int chainCell;
    private static int theme;
    private static Image tileImage;
    private static int[] horizontalRuns;
    private static int[] verticalRuns;
    private static int horizontalRunCount;
    private static int verticalRunCount;
    private static byte[] cellMask;
    private static int shuffleTimer;
    private static int activeCount;
    private static int[] cellSpriteData;
    private static int cellAnimId;
    private static int cellSpriteId;
    private static int cellSlotKey;
    private static int cellAnimTime;
    private static int animOffsetX;
    private static int animOffsetY;
    private static byte[] neighborTypes;
    private static int[] neighborIndexes;
    private static int moveCount;
    private static int moveIndex;
    private static int[] moves;
    private static int cursorTargetRow;
    private static int cursorTargetCol;
    private static int spawnChance;
    private static int turnCounter;
    private static int bonusStep;
    private static int nextBonusScore;
    private static final byte[] chargeFillSteps;
    // Four bytes per power: charge, count, fill height, flags.
    private static byte[] powerState;
    private static byte[] savedPowerState;
    private static int powerCharge;
    private static int powerCount;
    private static int powerFill;
    private static int enemyTile;
    private static int enemyType;
    private static int enemyPhase;
    private static int enemyRow;
    private static int enemyCol;
    private static int enemyLineCount;
    private static int spawnStep;
    private static int eventThreshold;
    private static short[] candidateCells;
    /**
     * Event state; -1:none ; 0:flying enemy ; 1:enemy on a path cell ; 2:chain walker ; 3:enemy
     * that the flying enemy leaves behind
     */
    private static int eventState;
    private static int eventCooldown;
    private static int threatLevel;
    private static int spawnsLeft;
    private static int flyersLeft;
    private static int enemyIntroStage;
    private static short[] pieceX;
    private static short[] pieceY;
    private static short[] pieceDir;
    private static byte[] pieceActive;
    private static byte[] pieceSpeed;
    private static byte[] pieceState;
    private static byte[] levelInfo;
    private static int shakeGapTimer;
    private static int shakeGap;
    private static int elapsed;
    private static int walkerStartLead;
    private static int walkerNearLead;
    private static int walkerStepDelay;
    private static int walkerMinDelay;
    private static int walkerMaxDelay;
    private static boolean blinking;
    private static int blinkTimer;
    private static String[] textCache;
    private static int tipId;
    private static int cachedLineCount;
    private static int firstItem;
    private static int lastItem;
    private static int tipBoxState;
    private static int[] tipTargets;
    private static int tipBoxY;
    private static byte[] tipQueue;
    private static int tipQueueTop;
    private static int effectFlags;
    private static int effectX;
    private static int effectY;
    private static int effectWaitTime;
    private static int effectReturnX;
    private static int effectReturnY;
    private static int effectTimer;
    private static int effectLimit;
    private static int effectNextState;
    private static int heroState;
    private static int moveProgress;
    private static int heroX;
    private static int heroY;
    private static int moveDir;
    private static int heroRow;
    private static int heroCol;
    private static int targetY;
    private static int targetX;
    private static int chargeTurns;
    private static int stepsLeft;
    private static boolean hasAction;
    private static boolean armed;
    private static int heroSteps;
    private static Sprite[] smallFont;
    private static Sprite[] largeFont;
    private static int fontHeight;
    private static byte[] dataBuf;
    private static int readPos;
    private static int bitBuf;
    private static int bitsLeft;
    private static int patternTotal;
    private static int overlaySize;
    private static Sprite[] tileSprites;
    private static int[] patternIds;
    private static int[] patternXs;
    private static int[] patternYs;
    private static int patternAnimSet;
    private static short[] patternParts;
    private static byte[] levelData;
    private static int recordPos;
    private static byte[] recordBuf;
    private static String[] helpLines;
    private static short[] helpLineStyles;
    private static int helpLineCount;
    private static final byte[] helpPageData;
    private static final byte[] aboutPageData;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int repeatLineMode;
    private static String[] textLines;
    private static short[] lineStyles;
    private static int lineCount;
    private static int scrollOffset;
    private static boolean atEnd;
    private static int scrollTimer;
    private static int timeSeconds;
    private static int timeMinutes;
    public byte[] languageOrder = new byte[8];

    static {
        // Entries fall from 100 down to 25. Index 6 is never assigned and keeps its default 0, and
        // the last slot holds -1.
        barPercentTable = new byte[8];
        barPercentTable[0] = 100;
        barPercentTable[1] = 95;
        barPercentTable[2] = 90;
        barPercentTable[3] = 70;
        barPercentTable[4] = 50;
        barPercentTable[5] = 25;
        barPercentTable[7] = -1;
        animState = 0;
        barPercent = 100;
        isWide = true;
        // Used only when the descriptor has no MIDlet-Version property.
        version = "0.4.12";
        demoEndLevel = 0;
        demoBuyGame = null;
        dirtyCount = 0;
        dirtyX = new short[16];
        dirtyY = new short[16];
        dirtyWidth = new short[16];
        dirtyHeight = new short[16];
        mergeX = new short[16];
        mergeY = new short[16];
        mergeWidth = new short[16];
        mergeHeight = new short[16];
        boundsBuffer = new int[4];
        reservedHandles = 0;
        keyQueueHead = 0;
        keyQueueTail = 0;
        keyQueue = new int[8];
        horizontalRuns = new int[32];
        verticalRuns = new int[32];
        // Index 0 is never assigned and stays 0, so only indices 1 to 5 carry values.
        chargeFillSteps = new byte[6];
        chargeFillSteps[1] = 6;
        chargeFillSteps[2] = 3;
        chargeFillSteps[3] = 6;
        chargeFillSteps[4] = 4;
        chargeFillSteps[5] = 19;
        eventState = -1;
        pieceX = new short[16];
        pieceY = new short[16];
        pieceDir = new short[16];
        pieceActive = new byte[16];
        pieceSpeed = new byte[16];
        pieceState = new byte[16];
        levelInfo = new byte[5];
        walkerStartLead = 10;
        walkerNearLead = 7;
        walkerStepDelay = 800;
        walkerMinDelay = 5000;
        walkerMaxDelay = 10000;
        tipTargets = new int[6];
        tipQueue = new byte[4];
        helpPageData = new byte[]{97, 98, -1, 99, -1};
        aboutPageData = new byte[]{-4, -2, -1, 64, -1};
        repeatLineMode = 0;
    }

    public PuzzleCanvas(SpiderManPuzzleMIDlet midlet) {
        super(midlet);
        String appVersion;
        // Each descriptor property overrides its default only when present, so a missing key keeps
        // the value set in the static initializer.
        if ((appVersion = midlet.getAppProperty("MIDlet-Version")) != null) {
            version = appVersion;
        }
        midlet.getAppProperty("carrier_url");
        String levels;
        if ((levels = midlet.getAppProperty("demo_end_level")) != null) {
            // A demoEndLevel of 0 (the default, or the parse fallback) disables the demo cut-off,
            // because runLoadingStep checks it with demoEndLevel > 0.
            demoEndLevel = BaseScreen.parseInt(levels, 0);
        }
        String buy;
        if ((buy = midlet.getAppProperty("demo_buy_game")) != null) {
            demoBuyGame = buy.toUpperCase();
        }
    }

    /**
     * Every action is passed on to the superclass after the local handling.
     */
    public final void onCommand(int action) {
        if (action == 0) {
            initGame();
        } else if (action == 1) {
            // The togglePause() call is made only while in state 1 with currentState below 5.
            // Sounds are stopped before the board is cleared in both the 1 and 2 branches.
            if (menuState == 1 && currentState < 5) {
                togglePause();
            }
            keyAction = 0;
            stopSounds();
            clearKeyQueue();
        } else if (action == 2) {
            setStatus(2109441, true);
            setStatus(1048578, true);
            setStatus(2048, true);
            resetKeys();
            stopSounds();
            clearKeyQueue();
        }
        super.onCommand(action);
    }

    public final void update() {
        // render() clears this flag while it draws and sets it again afterwards. The flag is also
        // false until the first render finishes, so no logic runs before the first frame has been
        // drawn.
        if (!updateEnabled) {
            return;
        }

        // A queued state change is applied before keys are read, so the new state's handler sees
        // this frame's input.
        if (stateChangePending) {
            changeState();
        }

        frameDelta = super.frameTime;
        pollKeys();
        mapKeyToAction();
        switch (menuState) {
            case 1:
                // queue the key action in an 8-slot ring buffer
                if (keyAction != 0) {
                    keyQueue[keyQueueHead++] = keyAction;
                    // Masking with 7 wraps the head back to 0 after slot 7 (7 + 1 = 8, and 8 & 7 =
                    // 0). This only works while keyQueue has exactly 8 slots.
                    keyQueueHead &= 7;
                }
                if (hasQueuedTip()) {
                    openTip(takeNextTip());
                }
                updateGameScreen();
                break;

            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 49:
                handleMenuInput(false);
                break;

            case 6:
            case 7:
                updateStatsScroll();
                break;

            case 8:
                runLoadingStep();
                break;

            case 12:
            case 13:
            case 14:
            case 15:
                blinkElapsed += frameDelta;
                // Flips every 500 ms. Resetting to 0 rather than subtracting 500 drops any
                // overshoot, e.g. a timer at 530 restarts at 0, not 30.
                if (blinkElapsed >= 500) {
                    blinkElapsed = 0;
                    blinkOn = !blinkOn;
                }
                updateAutoScroll();
                break;

            default:
                break;
        }
        // Runs once per frame after the state handler, whatever the state.
        handleSoftKeys();
    }

    public final void render(Graphics g) {
        updateEnabled = false;
        switch (menuState) {
            case 1:
                // In state 1 the HUD is drawn first and the game world on top of it. Every other
                // state draws the HUD last.
                drawSoftKeyBar(g);
                drawGameScreen(g);
                break;
            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 49:
                drawMenuScreen(g);
                drawSoftKeyBar(g);
                break;
            case 6:
            case 7:
                drawStatsScreen(g);
                drawSoftKeyBar(g);
                break;
            case 8:
                drawSoftKeyBar(g);
                drawLoadingScreen(g);
                break;
            default:
                break;
        }
        updateEnabled = true;
    }

    /**
     * Runs one step of the loading sequence chosen by loadingMode. loadProgress rises by one on
     * every call, so "case 12" runs on the thirteenth call. After loadingDone is set, later calls
     * only advance the step counter.
     */
    private void runLoadingStep() {
        long start, elapsed;
        start = 0;
        switch (loadingMode) {
            case 1:
                start = System.currentTimeMillis();
                loadMenuStep();
                // This measures how long loadMenuStep() took in wall-clock time, so a slow load
                // still moves the splash timer forward.
                elapsed = System.currentTimeMillis() - start;
                if (loadProgress >= 0) {
                    // Adds whichever is larger, the load time or the frame time. For example, a
                    // 300 ms load in a 50 ms frame adds 300. The long result is narrowed back into
                    // the int timer by the compound assignment.
                    stateTimer += Math.max(elapsed, frameDelta);
                    // Each full 2000 ms after loading finishes counts as one splash cycle.
                    if (loadingDone && stateTimer > 2000) {
                        stateTimer = 0;
                        splashCycles++;
                    }
                    // Leaves the splash once two cycles have passed (splashCycles reaches 2). The
                    // break exits the switch, so advanceSprite() is not called on that frame.
                    if (loadingDone && splashCycles > 1) {
                        firstLoad = false;
                        requestState(2, 0);
                        break;
                    }
                    advanceSprite(splashCycles, frameDelta);
                }
                break;
            case 2:
                if (!loadingDone) {
                    loadLevelStep();
                    // The soft-key labels are set only on the call where loadLevelStep() first
                    // reports completion, not on every frame.
                    if (loadingDone) {
                        resetKeys();
                        setLeftSoftKey(getText(6), true);
                        setRightSoftKey(getText(8));
                    }
                }
                break;
            case 3:
                loadMenuStep();
                // loadMenuStep() is called again on every frame until it sets loadingDone, and then
                // control returns to returnState.
                if (loadingDone) {
                    resetKeys();
                    requestState(returnState, 0);
                }
                break;
            case 4:
                if (!loadingDone) {
                    switch (loadProgress) {
                        case 0:
                            addScore(true, 0, 0, 0, false);
                            advanceLevel();
                            break;
                        case 12:
                            // When a demo limit is set and the current level has reached it, this
                            // goes to state 7 without saving. Otherwise record 0 is saved and
                            // state 6 follows.
                            if (demoEndLevel > 0 && levelNumber >= demoEndLevel) {
                                resetProgress(true, false);
                                requestState(7, 0);
                            } else {
                                saveRecord(0);
                                requestState(6, 0);
                            }
                            loadingDone = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                if (!loadingDone) {
                    switch (loadProgress) {
                        case 0:
                            addScore(true, 0, 0, 0, false);
                            insertHighScore(totalScore);
                            break;
                        case 12:
                            // Soft keys are shown only when the status bit tested by
                            // Integer.MIN_VALUE (the sign bit) is clear.
                            resetProgress(!hasStatus(Integer.MIN_VALUE), false);
                            requestState(7, 0);
                            loadingDone = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (!loadingDone) {
                    switch (loadProgress) {
                        case 0:
                            selectLanguage(languageIndex, true);
                            break;
                        case 1:
                            buildHelpText();
                            break;
                        case 2:
                            saveRecord(0);
                            break;
                        case 12:
                            loadingDone = true;
                            // loadingDone is set before the settings are reloaded and the state
                            // changes, so this step cannot run twice.
                            finishLoading();
                            requestState(returnState, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        loadProgress++;
    }

    /**
     * Turns the current key action into a menuAction, then processes that menuAction in the same
     * call. menuAction values: 0 is idle, 5 and 6 move the selection up and down, 2 and 3 confirm,
     * and 1 and 4 settle back to idle. fromList selects the list rules for confirming and whether
     * the animation flag is set.
     */
    private void handleMenuInput(boolean fromList) {
        blinkElapsed += frameDelta;
        boolean animFlag = !fromList;
        // UP and DOWN move the selection, except while currentState is 6.
        if (keyAction == UP && currentState != 6) {
            menuReady = true;
            menuAction = 5;
            setAnimState(2, animFlag);
        } else if (keyAction == DOWN && currentState != 6) {
            menuReady = true;
            menuAction = 6;
            setAnimState(2, animFlag);
        } else if (keyAction == FIRE && menuAction == 0) {
            menuAction = 3;
            setAnimState(5, animFlag);
            if (fromList) {
                // Item id 11 in a list, or state 11 outside one, keeps menuAction 3. Anything else
                // becomes 2 and clears menuReady.
                if (pauseMenuItems[menuCursor] != 11) {
                    setAnimState(4, animFlag);
                    menuAction = 2;
                    menuReady = false;
                }
            } else if (menuState != 11) {
                setAnimState(4, animFlag);
                menuAction = 2;
                menuReady = false;
            }
        }

        // While the level is complete, the pending menuAction is kept and not processed.
        if (!animateSelectionBar()) {
            int nextAction = -1;
            switch (menuAction) {
                case 1:
                case 4:
                    menuAction = 0;
                    setAnimState(0, animFlag);
                    menuReady = true;
                    return;

                case 2:
                case 3:
                    // A nextState of -1 means there is no direct target, so selectMenuItem()
                    // is used instead.
                    if (nextState != -1) {
                        requestState(nextState, 0);
                    } else {
                        selectMenuItem();
                        // Action 3 returns to idle (0). Action 2 leaves menuAction at -1, which
                        // matches none of the key branches and none of the cases, so the menu
                        // stays inert until menuAction is reset.
                        if (menuAction == 3) {
                            nextAction = 0;
                            setAnimState(0, animFlag);
                        }
                    }
                    menuAction = nextAction;
                    return;

                case 5:
                case 6:
                    // move the selection up or down, wrapping around the item list
                    if (menuAction == 5) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            // With 4 items, moving up from 0 gives -1, which wraps to 3. Moving
                            // down from 3 wraps to 0.
                            menuCursor = menuItemCount - 1;
                        }
                    } else if (menuAction == 6) {
                        menuCursor++;
                        if (menuCursor >= menuItemCount) {
                            menuCursor = 0;
                        }
                    }
                    // Action 4 is handled on the next call, which resets to idle. This gives one
                    // frame between a move and the next accepted key.
                    menuAction = 4;
                    setAnimState(1, animFlag);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This game screen keeps all its state in static fields. The per-frame update covers input, the
     * board, effects and dirty rectangles, and the drawing covers the loading screens and the animated
     * bar.
     */

    private void updateGameScreen() {
        // Screens 5 and 6 skip all updates and pause instead.
        if (currentState != 5 && currentState != 6) {
            dirtyCount = 0;
            // Each frame starts from an empty dirty list and a zero-size clip.
            setScanBounds(0, 0, 0, 0);
            switch (currentState) {
                case 1:
                    if (timerRunning) {
                        // The 500 period carries its overshoot. With 20 left and a 70 frame the
                        // value becomes -50 and then 450, so the toggle does not drift. Only one
                        // period is added per frame.
                        halfSecondTimer -= frameDelta;
                        if (halfSecondTimer <= 0) {
                            timerBlinkOn = !timerBlinkOn;
                            setStatus(4096, true);
                            halfSecondTimer += 500;
                            if (timeWarningArmed) {
                                splitTime(timeRemaining);
                                if (timeMinutes == 0 && timeSeconds <= 30) {
                                    if (isTipPending(1)) {
                                        timerBlinkOn = true;
                                        queueTip(93, false);
                                    }
                                    timeWarningArmed = false;
                                }
                            }
                            if (hasStatus(4194304)) {
                                stateTimer--;
                                if (stateTimer < 0) {
                                    setStatus(4194304, false);
                                }
                            }
                        }
                        timeRemaining -= frameDelta;
                        if (timeRemaining <= 0) {
                            if (changeLives(-1, 0)) {
                                timerBlinkOn = true;
                                stateTimer = 0;
                                setStatus(4096, true);
                                dialogOpen = true;
                                fadeColor = 4850688;
                                setDialogState(0, true);
                            } else {
                                // When the counter expires and changeLives(-1, 0) returns false, it
                                // refills to timeLimit * 1000 and the same amount is added to
                                // scoreTable[0]. For example, timeLimit 3 adds 3000.
                                timeRemaining = timeLimit * 1000;
                                scoreTable[0] += timeRemaining;
                                halfSecondTimer = 0;
                                currentState = 1;
                                timeWarningArmed = true;
                                if (isTipPending(2)) {
                                    queueTip(94, false);
                                }
                            }
                        }
                    }
                    // While hasPowerFlag(7, 1) holds, input, idle hints and board updates are
                    // suspended and only the shuffle timer runs.
                    if (!hasPowerFlag(7, 1)) {
                        // take the next key from the 8-entry input queue
                        int command = 0;
                        // keyQueueTail is the read index and keyQueueHead the write index of an
                        // 8-slot ring, and equal indices mean the queue is empty. A read zeroes its
                        // slot and wraps the index with & 7, so 7 steps to 0. keyQueue must hold
                        // at least 8 entries.
                        if (keyQueueTail != keyQueueHead) {
                            command = keyQueue[keyQueueTail];
                            keyQueue[keyQueueTail] = 0;
                            keyQueueTail++;
                            keyQueueTail &= 7;
                        }
                        // The queued key is consumed even while status 128 or 131072 locks input,
                        // so presses made during a lock are discarded, not delayed.
                        boolean movable = !hasStatus(128) && !hasStatus(131072);
                        if (command != 0 && movable) {
                            setStatus(256, false);
                            clearHint();
                            // With status 4 set, keys drive selectedPower and move steps instead of
                            // the cursor. RIGHT and LEFT rotate selectedPower through 0, 1, 2 with
                            // wrap-around: 2 + 1 gives 0 and 0 - 1 gives 2. UP and DOWN apply step
                            // 2. FIRE with no hop in progress applies step 1 and then step 2. Any
                            // other key, and FIRE during a hop, applies step -1.
                            if (hasStatus(4)) {
                                int step = -1;
                                if (command != UP && command != DOWN) {
                                    if (command == RIGHT) {
                                        selectedPower++;
                                        if (selectedPower >= 3) {
                                            selectedPower = 0;
                                        }
                                        step = 3;
                                    } else if (command == LEFT) {
                                        selectedPower--;
                                        if (selectedPower < 0) {
                                            selectedPower = 2;
                                        }
                                        step = 3;
                                    } else if (command == FIRE && !isHopping()) {
                                        usePower(1);
                                        step = 2;
                                    }
                                } else {
                                    step = 2;
                                }
                                usePower(step);
                            } else {
                                int newRow = cursorRow;
                                int newCol = cursorCol;
                                switch (command) {
                                    case UP:
                                        newRow--;
                                        break;
                                    case LEFT:
                                        newCol--;
                                        break;
                                    case RIGHT:
                                        newCol++;
                                        break;
                                    case DOWN:
                                        newRow++;
                                        break;
                                    case FIRE:
                                        if (!isHopping()) {
                                            cursorRow = newRow;
                                            cursorCol = newCol;
                                            int cell;
                                            if (!hasCellFlag(cell = cursorRow * mapCols + cursorCol, 128) && !hasCellFlag(cell, 64)
                                                    && !isBlocked(cell, 0, 0)) {
                                                int item;
                                                // Cell values of 8 and above end the command with
                                                // state 6. Value 14 also clears every cell in the
                                                // scan bounds holding tileKinds[chainIndex],
                                                // skipping cells flagged 64 or blocked.
                                                if ((item = getCellTile(cell)) >= 8) {
                                                    setSpriteFlag(slotOf(1048), 2, false);
                                                    if (item == 14) {
                                                        loadSlot(-1, cell, true);
                                                        byte targetType;
                                                        // Only target types 5 to 7 update the goal.
                                                        if ((targetType = tileKinds[chainIndex]) >= 5 && targetType <= 7) {
                                                            chargePower(targetType, -1);
                                                        }
                                                        for (int row = minRow; row <= maxRow; row++) {
                                                            for (int col = minCol; col <= maxCol; col++) {
                                                                int index;
                                                                if (getCellTile(index = row * mapCols + col) == targetType && !hasCellFlag(index, 64)
                                                                        && !isBlocked(index, 0, 0)) {
                                                                    setCellState(index, 6, 0, 0);
                                                                }
                                                            }
                                                        }
                                                        clearHint();
                                                    }
                                                    setCellState(cell, 6, 0, 0);
                                                    break;
                                                }
                                                // The first press selects the cell with state 3 and
                                                // status 8. A press while status 8 is already set
                                                // restores state 1 and drops the selection.
                                                if (!hasStatus(8)) {
                                                    setCellState(cell, 3, 0, 0);
                                                    setStatus(8, true);
                                                    setSpriteFlag(slotOf(1048), 2, true);
                                                    break;
                                                }
                                                if (newRow == cursorRow && newCol == cursorCol) {
                                                    setCellState(cell, 1, 0, 0);
                                                    setStatus(8, false);
                                                    setSpriteFlag(slotOf(1048), 2, false);
                                                }
                                            }
                                        }
                                        break;
                                    case KEY_POUND:
                                        selectedPower = 2;
                                        usePower(1);
                                        break;
                                    case KEY_STAR:
                                        selectedPower = 0;
                                        usePower(1);
                                        break;
                                    case KEY_NUM0:
                                        selectedPower = 1;
                                        usePower(1);
                                        break;
                                    default:
                                        break;
                                }
                                if (newRow != cursorRow || newCol != cursorCol) {
                                    if (!hasStatus(8)) {
                                        boolean offBoard = findCursorTarget(newRow, newCol, command);
                                        // cursorTargetRow and cursorTargetCol are read right after
                                        // findCursorTarget returns and are used as the target row
                                        // and column, so this order must stay.
                                        int targetRow = cursorTargetRow;
                                        int targetCol = cursorTargetCol;
                                        if (offBoard) {
                                            // This is the column's horizontal centre in pixels:
                                            // 16-pixel cells plus half a cell, minus the scroll
                                            // offset. With targetCol = 5 and cameraX = 0 it is 88.
                                            int targetCenterX = targetCol * 16 + 8 - cameraX;
                                            int sprite = slotOf(778);
                                            int icon0X = spriteX(sprite);
                                            int icon0Width = spriteWidth(sprite);
                                            int icon1X = spriteX(sprite + 1);
                                            int icon1Width = spriteWidth(sprite + 1);
                                            int icon2X = spriteX(sprite + 2);
                                            // boundaries halfway between the three markers
                                            int stepLeft = icon0X + icon0Width + (icon1X - (icon0X + icon0Width) >> 1);
                                            int stepRight = icon2X - (icon2X - (icon1X + icon1Width) >> 1);
                                            // With icon0X = 10, width 20 and icon1X = 50, stepLeft
                                            // is 30 + (20 >> 1) = 40. The shift binds looser than
                                            // the minus, so the gap is halved before it is added. A
                                            // centre at or left of stepLeft gives selectedPower 0,
                                            // up to stepRight gives 1, and beyond that gives 2.
                                            selectedPower = 2;
                                            if (targetCenterX <= stepLeft) {
                                                selectedPower = 0;
                                            } else if (targetCenterX > stepLeft && targetCenterX <= stepRight) {
                                                selectedPower = 1;
                                            }
                                            usePower(0);
                                        } else if (!isBlocked(-1, targetRow, targetCol)) {
                                            moveCursor(targetRow, targetCol, false);
                                        }
                                    } else {
                                        swapTargetCell = newRow * mapCols + newCol;
                                        cursorIndex = cursorRow * mapCols + cursorCol;
                                        int link;
                                        if (!isBlocked(swapTargetCell, 0, 0) && !hasCellFlag(swapTargetCell, 128) && !hasCellFlag(swapTargetCell, 64)
                                                && (link = adjacentLinkKind(newRow, newCol, cursorRow, cursorCol)) != 0) {
                                            boolean valid = swapMakesRun(newRow, newCol, cursorRow, cursorCol, link == 1);
                                            int swapState = 4;
                                            int cursorArrow;
                                            int targetArrow;
                                            // For link 1 the arrow pair follows the row order of
                                            // the two cells, otherwise the column order, so the
                                            // two cells always get opposite codes.
                                            if (link == 1) {
                                                cursorArrow = 9;
                                                targetArrow = 8;
                                                if (newRow + 1 == cursorRow) {
                                                    cursorArrow = 8;
                                                    targetArrow = 9;
                                                }
                                            } else {
                                                cursorArrow = 11;
                                                targetArrow = 10;
                                                if (newCol + 1 == cursorCol) {
                                                    cursorArrow = 10;
                                                    targetArrow = 11;
                                                }
                                            }
                                            if (valid) {
                                                boolean offTarget = false;
                                                if (isTipPending(65536)) {
                                                    offTarget = true;
                                                    // Only the even slots 0, 2 and 4 of tipTargets
                                                    // are compared. The offTarget path skips the
                                                    // swap and queues tip 91, and it is taken only
                                                    // when neither cell appears in those slots.
                                                    for (int i = 0; i < 6 && offTarget; i += 2) {
                                                        if (tipTargets[i] == cursorIndex || tipTargets[i] == swapTargetCell) {
                                                            offTarget = false;
                                                        }
                                                    }
                                                    if (offTarget) {
                                                        queueTip(91, false);
                                                    }
                                                }
                                                if (!offTarget) {
                                                    // swapCount counts swaps actually made, and
                                                    // matchRound restarts from it on each swap and
                                                    // rises once per cleared round.
                                                    swapCount++;
                                                    matchRound = swapCount;
                                                    swapState = 5;
                                                    setCellSwapTile(swapTargetCell, getCellTile(cursorIndex));
                                                    setCellSwapTile(cursorIndex, getCellTile(swapTargetCell));
                                                    // A swap that goes through lowers both arrow codes
                                                    // by 4 (8/9 become 4/5, 10/11 become 6/7) and uses
                                                    // state 5. A rejected swap keeps the codes and uses
                                                    // state 4.
                                                    cursorArrow -= 4;
                                                    targetArrow -= 4;
                                                }
                                            } else if (isTipPending(8)) {
                                                queueTip(92, false);
                                            }
                                            if (swapState == 4 || swapState == 5) {
                                                setCellState(cursorIndex, swapState, 0, cursorArrow);
                                                setCellState(swapTargetCell, swapState, 0, targetArrow);
                                                setStatus(8, false);
                                                setSpriteFlag(slotOf(1048), 2, false);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            updateCursor();
                            // Status 256 marks that the idle timer is running. Every accepted key
                            // clears it above, so idle time restarts from 0.
                            if (!hasStatus(256)) {
                                setStatus(256, true);
                                hintTimer = 0;
                            } else if (!isTipPending(65536)) {
                                // Idle time is handled in steps of 3000. The first expiry lists
                                // the moves and sets status 64, leaving the timer, so the next
                                // frame shows the hint. That frame and each later expiry reset the
                                // timer and either search once for a hint move, cached in status
                                // 512, or queue tip 96 when moveCount is 0. While cameraMoved is
                                // set, status 64 is not set and nothing further happens. The timer
                                // is frozen while tip flag 65536 is pending.
                                hintTimer += frameDelta;
                                if (hintTimer >= 3000) {
                                    if (!hasStatus(64)) {
                                        if (!cameraMoved) {
                                            scanMoves();
                                            setStatus(64, true);
                                        }
                                    } else {
                                        hintTimer = 0;
                                        if (moveCount > 0) {
                                            if (!hasStatus(512)) {
                                                setStatus(512, findHint());
                                            }
                                        } else {
                                            queueTip(96, true);
                                        }
                                    }
                                }
                            }
                            // The search runs only while pathCellsLeft is at most half of
                            // pathCellCount, so pathCellCount 10 allows up to 5.
                            if ((hasStatus(268435456) || hasStatus(134217728)) && pathCellsLeft <= pathCellCount >> 1) {
                                // The search covers a 5 by 5 window centred on (heroCol, heroRow)
                                // and clipped to the map, so heroCol = 0 scans columns 0 to 2. Only
                                // the first eligible cell in row order is marked, status 268435456
                                // is served before 134217728, and at most one cell is marked per
                                // frame.
                                int top = Math.max(0, heroRow - 2);
                                int bottom = Math.min(heroRow + 2, mapRows - 1);
                                int left = Math.max(0, heroCol - 2);
                                int right = Math.min(heroCol + 2, mapCols - 1);
                                boolean found = false;
                                for (int row = top; row <= bottom && !found; row++) {
                                    for (int col = left; col <= right && !found; col++) {
                                        int index;
                                        if (!isBlocked(index = row * mapCols + col, 0, 0) && !hasCellFlag(index, 64) && !hasCellFlag(index, 128)) {
                                            if (hasStatus(268435456)) {
                                                if (!hasStatus(33554432)) {
                                                    markCell(index, 8);
                                                }
                                                setStatus(268435456, false);
                                            } else {
                                                markCell(index, 9);
                                                setStatus(134217728, false);
                                            }
                                            found = true;
                                        }
                                    }
                                }
                            }
                        }
                        // A match scan also clears status 64, so a hint can be shown again later.
                        if (hasStatus(16)) {
                            findMatches();
                            setStatus(16, false);
                            setStatus(64, false);
                            if (horizontalRunCount != 0 || verticalRunCount != 0) {
                                clearHint();
                            }
                        }
                        // Lower rows are visited before higher ones, so the row + 1 target of a
                        // cell flagged 2048 has already been updated this frame.
                        for (int row = maxRow; row >= minRow; row--) {
                            for (int col = maxCol; col >= minCol; col--) {
                                int index = row * mapCols + col;
                                updateCell(index, frameDelta);
                                if (hasCellFlag(index, 2048)) {
                                    dropTile(index, row + 1, col, true);
                                } else if (row == minRow && row - 1 >= 0 && (!hasCellFlagAt(row - 1, col, 128) || isBlocked(-1, row - 1, col))) {
                                    dropTile(index, row, col, true);
                                }
                            }
                        }
                        if (hasStatus(32)) {
                            scoreRuns();
                            setStatus(32, false);
                        }
                    } else {
                        // A shuffle takes two steps 500 apart. The first resets cells to state 1
                        // and sets status 131072, which also locks input. The second flags every
                        // map cell, not only the board bounds, with 262144 and requests a match
                        // scan through status 16.
                        shuffleTimer -= frameDelta;
                        if (shuffleTimer <= 0) {
                            if (hasStatus(262144)) {
                                shuffleTimer = 500;
                                repaintAll();
                                for (int row = maxRow; row >= minRow; row--) {
                                    for (int col = maxCol; col >= minCol; col--) {
                                        int index;
                                        if (getCellTile(index = row * mapCols + col) != 14 && !isBlocked(index, 0, 0) && !hasCellFlag(index, 128)) {
                                            setCellState(index, 1, 0, 1);
                                        }
                                    }
                                }
                                fillBoard(false);
                                setStatus(262144, false);
                                setStatus(131072, true);
                                shakeTime = 0;
                                shakeOffset = 0;
                            } else if (hasStatus(131072)) {
                                repaintAll();
                                for (int row = mapRows - 1; row >= 0; row--) {
                                    for (int col = mapCols - 1; col >= 0; col--) {
                                        setCellFlagAt(row, col, 262144, true);
                                    }
                                }
                                setPowerFlag(7, 1, false);
                                setSpriteFlag(slotOf(1047), 2, true);
                                setStatus(128, false);
                                setStatus(131072, false);
                                setStatus(16, true);
                                clearKeyQueue();
                            }
                        }
                    }
                    if (hasPowerFlag(6, 1)) {
                        repaintAll();
                        if (hasStatus(1024)) {
                            // Growth is frameDelta * 42 / 256, at least 2 and capped at 128, so a
                            // 50 frame adds 8. Shrinking uses 84, twice the rate, and the effect
                            // ends once the value drops below 0.
                            squareRadius += Math.max(2, frameDelta * 42 >> 8);
                            if (squareRadius >= 128) {
                                squareRadius = 128;
                            }
                            // squareTimer is not reset here, so growth stops once its running total
                            // reaches 4000.
                            squareTimer += frameDelta;
                            if (squareTimer >= 4000) {
                                setStatus(1024, false);
                            }
                        } else {
                            squareRadius -= Math.max(2, frameDelta * 84 >> 8);
                            if (squareRadius < 0) {
                                setPowerFlag(6, 1, false);
                            }
                        }
                        // heroX and heroY carry 8 fractional bits. The +8 moves to the
                        // middle of a 16-pixel cell, and each cell is tested at its top-left
                        // corner plus one pixel.
                        int heroPixelX = heroX >> 8;
                        int heroPixelY = heroY >> 8;
                        int squareLeft = heroPixelX - squareRadius + 8;
                        int squareTop = heroPixelY - squareRadius + 8;
                        int squareRight = heroPixelX + squareRadius + 8;
                        int squareBottom = heroPixelY + squareRadius + 8;
                        for (int row = minRow; row <= maxRow; row++) {
                            for (int col = minCol; col <= maxCol; col++) {
                                if (hasCellFlagAt(row, col, 8) && !hasCellFlagAt(row, col, 16)) {
                                    if (isPointInRect(col * 16 + 1, row * 16 + 1, squareLeft, squareTop, squareRight - squareLeft + 1, squareBottom - squareTop + 1)) {
                                        // Cells inside the square are released once, with flag 256
                                        // marking them. Cells outside lose the flag only while
                                        // status 1024 is off, that is while the square shrinks.
                                        if (!hasCellFlagAt(row, col, 256)) {
                                            releasePathCell(row * mapCols + col, true);
                                        }
                                    } else if (!hasStatus(1024) && hasCellFlagAt(row, col, 256)) {
                                        removeEffect(row, col);
                                        setCellFlagAt(row, col, 256, false);
                                    }
                                }
                            }
                        }
                    }
                    updatePlayer(frameDelta);
                    updateEvent(frameDelta);
                    advanceEnemyPhase();
                    animatePower(7);
                    animatePower(6);
                    animatePower(5);
                    break;
                case 2:
                    updateCameraPan(frameDelta);
                    updateCell(exitRow * mapCols + exitCol, frameDelta);
                    updateEvent(frameDelta);
                    updateTipBox(frameDelta);
                    break;
                case 3:
                case 4:
                case 7:
                    updateTipBox(frameDelta);
                    // Screen 3 only updates the menu. Screens 4 and 7 go on to the status checks
                    // below.
                    if (currentState != 4 && currentState != 7) {
                        break;
                    }
                    // Clearing status 131072 returns to screen 1 and posts at most one message,
                    // chosen by levelNumber 0 to 3 together with its tip flag.
                    if (hasStatus(131072)) {
                        setStatus(131072, false);
                        setSpriteFlag(slotOf(1047), 2, true);
                        setSpriteFlag(slotOf(1048), 2, false);
                        currentState = 1;
                        if (isTipPending(32) && levelNumber == 0) {
                            queueTip(81, false);
                            break;
                        }
                        if (isTipPending(256) && levelNumber == 1) {
                            queueTip(84, false);
                            break;
                        }
                        if (isTipPending(512) && levelNumber == 2) {
                            queueTip(83, false);
                            break;
                        }
                        if (isTipPending(1024) && levelNumber == 3) {
                            queueTip(85, false);
                        }
                        break;
                    }
                    if (hasStatus(262144)) {
                        setLeftSoftKey(getText(6), true);
                        setRightSoftKey(getText(2));
                        setStatus(262144, false);
                        dialogOpen = true;
                        fadeColor = 2236962;
                        setDialogState(0, true);
                    }
                    break;
                default:
                    break;
            }
            updateSprites(frameDelta);
            updateCursorSprites();
            if (!advanceSprite(slotOf(824), frameDelta)) {
                if (hasSpriteFlag(slotOf(824), 2)) {
                    setStatus(2109441, true);
                    setSpriteFlag(slotOf(824), 2, false);
                }
            } else {
                setStatus(2097152, true);
            }
            // Bounds are taken before and after the animation step. When they differ, both
            // rectangles are marked dirty so the old image gets painted over. boundsBuffer needs
            // at least 4 entries.
            for (int i = 0; i < objectCount; i++) {
                getAnimationBounds(themeSprites, objectHandles[i], 0, 0, 0, boundsBuffer);
                int oldX = objectX[i] + boundsBuffer[0];
                int oldY = objectY[i] + boundsBuffer[1];
                int oldWidth = boundsBuffer[2];
                int oldHeight = boundsBuffer[3];
                stepAnimation(objectHandles[i], frameDelta);
                getAnimationBounds(themeSprites, objectHandles[i], 0, 0, 0, boundsBuffer);
                int newX = objectX[i] + boundsBuffer[0];
                int newY = objectY[i] + boundsBuffer[1];
                int newWidth = boundsBuffer[2];
                int newHeight = boundsBuffer[3];
                if (oldX != newX || oldY != newY || oldWidth != newWidth || oldHeight != newHeight) {
                    addDirtyRect(oldX, oldY, oldWidth, oldHeight);
                    addDirtyRect(newX, newY, newWidth, newHeight);
                }
            }
            if (hasStatus(128)) {
                setStatus(3158019, true);
            }
            if (dialogOpen) {
                // dialogState moves from 0 to 1 on the first frame. State 2 runs the screen action
                // once and advances to 3. In state 1 on screen 9, stateTimer accumulates time,
                // and past 2000 it sets pause flag 2 and returns.
                switch (dialogState) {
                    case 0:
                    case 2:
                        if (dialogState == 2) {
                            repaintAll();
                            dialogOpen = false;
                            switch (currentState) {
                                case 7:
                                    // savedPowerState must be at least powerState.length long.
                                    System.arraycopy(powerState, 0, savedPowerState, 0, powerState.length);
                                    requestState(8, 4);
                                    break;
                                case 8:
                                    requestState(8, 5);
                                    break;
                                case 9:
                                    startLevel(true);
                                    setRightSoftKey(getText(2));
                                    currentState = 4;
                                    clearKeyQueue();
                                    keyAction = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        dialogState++;
                        break;
                    case 1:
                        if (currentState == 9) {
                            stateTimer += frameDelta;
                            if (stateTimer > 2000) {
                                setDialogState(2, true);
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        updatePauseMenu();
    }

    private void updateCursorSprites() {
        // The column gives x and the row gives y, with 16-pixel cells.
        int x = cursorCol * 16;
        int y = cursorRow * 16;
        int sprite = slotOf(1047);
        loadSpriteBounds(sprite);
        // The old cursor area is marked with a 2-pixel margin before the move and the new area
        // after the animation step, so both positions repaint.
        addDirtyRect(boundsX, boundsY, boundsWidth + 2, boundsHeight + 2);
        setSpritePosition(sprite, x, y);
        advanceSprite(sprite, frameDelta);
        loadSpriteBounds(sprite);
        addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
        setSpritePosition(slotOf(1048), x, y);
        advanceSprite(slotOf(1048), frameDelta);
    }

    private void updatePauseMenu() {
        handleMenuInput(true);
    }

    /**
     * This advances the bar animation and returns true while the current state still has frames to
     * play. State 0 loops and always returns true, and an unknown state returns false.
     */
    private static boolean animateSelectionBar() {
        // A frame passes every 50 in state 0 and every 40 otherwise, and the remainder carries
        // over. For example, 30 stored plus a 75 frame gives 105, which is two frames with 5 kept.
        animSubTick += frameDelta;
        int frameLength = animState == 0 ? 50 : 40;
        barFrame += animSubTick / frameLength;
        animSubTick %= frameLength;
        switch (animState) {
            case 0:
                // The loop restarts after 36 frames on wide bars and after 28 otherwise.
                if (barFrame > (isWide ? 36 : 28)) {
                    barFrame = 0;
                }
                return true;
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    // States 1 and 2 use barPercentTable[0..2] and states 3 and 4 use [0..7]. Odd
                    // states read the table backwards, so state 3 runs from index 7 down to 0.
                    int lastIndex = animState < 3 ? 2 : 7;
                    int index = Math.min(barFrame, lastIndex);
                    if (animState % 2 == 1) {
                        index = lastIndex - index;
                    }
                    barPercent = barPercentTable[index];

                    return barFrame <= lastIndex;
                }
            case 5:
                // This plays indices 0, 1, 2, 1, 0 over frames 0 to 4 and then holds at 0.
                barPercent = barPercentTable[2 - Math.abs(2 - Math.min(barFrame, 4))];

                return barFrame <= 4;
            default:
                return false;
        }
    }

    /**
     * This draws a bar whose length is barPercent percent of the usable width, centred on a
     * 176-pixel screen. A negative barPercent draws nothing.
     */
    private static void drawSelectionBar(Graphics g, int y) {
        if (barPercent < 0) {
            return;
        }
        Sprite[] sprites = frames;
        int start = 40;
        if (isWide) {
            sprites = spriteGroup2;
            start = 5;
        }
        Sprite startCap = sprites[start];
        Sprite body = sprites[start + 1];
        Sprite endCap = sprites[start + 2];
        int wideWidth = 144;
        // Menu states 23, 25 and 26 use 166 pixels instead of 144.
        if (menuState == 23 || menuState == 26 || menuState == 25) {
            wideWidth = 166;
        }
        // The segment count is rounded down before scaling. Caps 8 wide and a body 10 wide give
        // (114 - 16) / 10 = 9 segments, and barPercent 50 gives 4, so the width is 56 and x is 60.
        int segments = ((isWide ? wideWidth : 114) - 2 * startCap.width) / body.width * barPercent / 100;
        int width = 2 * startCap.width + segments * body.width;
        int x = (176 - width) >> 1;
        y -= (startCap.height >> 1);
        startCap.draw(g, x, y, 0);
        x += startCap.width;
        int highlightX = x;
        for (int i = 0; i < segments; i++) {
            body.draw(g, x, y, 0);
            x += body.width;
        }
        int highlightEnd = x;
        endCap.draw(g, x, y, 0);
        // Wide bars let the highlight run 3 pixels further on each side.
        if (isWide) {
            highlightX -= 3;
            highlightEnd += 3;
        }
        if (animState == 0) {

            if (isWide) {
                ++y;
            }
            // The highlight pieces sit at start + 3 to start + 6, so the sprite array needs at
            // least start + 7 entries.
            Sprite[] highlights = new Sprite[]{
                    sprites[start + 3],
                    sprites[start + 4],
                    sprites[start + 5],
                    sprites[start + 6],
            };
            // Frames 0 to 3 reveal the pieces from the left, last piece first. Frames 4 to 24
            // slide them across the free space, reaching the far end at 24. From 25 they are drawn
            // right-aligned and lose one piece per frame, and from 29 nothing is drawn.
            if (barFrame < 4) {
                for (int i = 3 - barFrame; i < 4; ++i) {
                    highlights[i].draw(g, highlightX, y, 0);
                    highlightX += highlights[i].width;
                }
            } else if (barFrame >= 25) {
                x = highlightEnd - highlights[0].width;
                for (int i = 28 - barFrame; i >= 0; --i) {
                    highlights[i].draw(g, x, y, 0);
                    x -= highlights[0].width;
                }
            } else {
                highlightX += (width - (4 * highlights[0].width + 2 * startCap.width)) * (barFrame - 4) / 20;
                for (int i = 0; i < 4; ++i) {
                    if (barFrame + i < 28) {
                        highlights[i].draw(g, highlightX, y, 0);
                    }
                    highlightX += highlights[i].width;
                }
            }
        }
    }

    /**
     * This restarts the bar animation at frame 0 with a new state and width. State 3 also presets
     * barPercent so the bar has a length before its first update.
     */
    private static void setAnimState(int state, boolean wide) {
        if (state == 3) {
            barPercent = barPercentTable[6];
        }
        animState = state;
        barFrame = 0;
        animSubTick = 0;
        isWide = wide;
    }

    /**
     * loadingMode 1 shows splash 0 or 1 with a progress bar. State 2 draws the game screen with
     * the bar and the round text. States 3 to 6 draw the game screen with only the bar.
     */
    private void drawLoadingScreen(Graphics graphics) {
        switch (loadingMode) {
            case 1:
                fillBackground(graphics, -16777216);
                if (loadProgress >= 0 && splashCycles <= 1) {
                    drawSprite(splashCycles, graphics, 0, 0, 0);
                    drawProgressBoxes(graphics, 201, loadProgress, 12, true);
                    return;
                }
                break;
            case 2:
                updateLoading();
                // When not ready and loadingDone is set, nothing is drawn, not even the soft
                // keys.
                if (!super.ready && loadingDone) {
                    break;
                }
                drawBackground(graphics);
                if (loadProgress > 0) {
                    selectFont(2);
                    if (!loadingDone) {
                        // The bar sits 15 pixels above the mapIndex(258) element, measured up from
                        // the 192-pixel screen bottom, with the caption two lines above the bar.
                        int barY = 192 - spriteHeight(slotOf(258)) - 15;
                        drawProgressBoxes(graphics, barY, loadProgress, 12, true);
                        // The x is (176 - width) >> 1 because the shift binds after the minus.
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        String text = getText(32);
                        drawString(graphics, text, 176 - stringWidth(text) >> 1, barY - (fontHeight << 1), 20);
                    }
                    // The round text appears only once loadProgress passes 2, and it shows
                    // levelNumber + 1, so level 0 reads as 1.
                    if (loadingMode == 2 && loadProgress > 2) {
                        StringBuffer buffer;
                        (buffer = new StringBuffer(getText(61))).append("  ").append(levelNumber + 1);
                        int titleY = contentTop + fontHeight;
                        drawTitle(graphics, buffer.toString(), 176, 0, titleY);
                        int nextY = titleY + fontHeight;
                        selectFont(1);
                        int lineY = nextY + (fontHeight >> 1);
                        for (int i = 0; i < cachedLineCount; i++) {
                            String line;
                            // Null entries in textCache are skipped without leaving a gap.
                            if ((line = textCache[i]) != null) {
                                drawString(graphics, line, 176 - stringWidth(line) >> 1, lineY, 20);
                                lineY += fontHeight;
                            }
                        }
                    }
                }
                drawSoftKeys(graphics);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                drawBackground(graphics);
                if (loadProgress >= 0) {
                    int barY = 192 - spriteHeight(slotOf(258)) - 15;
                    drawProgressBoxes(graphics, barY, loadProgress, 12, true);
                    selectFont(2);
                    String text = getText(32);
                    drawString(graphics, text, 176 - stringWidth(text) >> 1, barY - (fontHeight << 1), 20);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Puzzle game screen: menus, statistics, popups and the playing field.

    /**
     * Draws a menu screen: item list, high score table, text list or a text page.
     */
    private void drawMenuScreen(Graphics graphics) {
        beginPaint();
        selectFont(2);
        drawBackground(graphics);
        if (slotOf(516) != -1) {
            drawSprite(slotOf(516), graphics, 0, 0, 0);
        }
        int halfLine = fontHeight >> 1;
        int lineStep = fontHeight + halfLine;
        switch (menuState) {
            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 49:
                {
                    int titleY = contentTop + fontHeight;
                    drawTitle(graphics, menuTitle, 176, 0, titleY);
                    int reserved;
                    int listTop;
                    if (menuState == 9) {
                        loadSpriteBounds(slotOf(516));
                        reserved = boundsY + boundsHeight - contentTop;
                        listTop = contentTop + reserved;
                    } else {
                        listTop = titleY + fontHeight;
                        reserved = fontHeight << 1;
                    }
                    int listHeight = contentHeight - reserved;
                    if (slotOf(570) != -1) {
                        listHeight -= spriteHeight(slotOf(570));
                    }
                    // visibleRows is how many items of lineStep height fit. For example, a
                    // listHeight of 100 with lineStep 18 gives 5 rows.
                    int visibleRows = listHeight / lineStep;
                    // keep the selected item inside the visible rows
                    if (menuCursor + 2 > scrollTop + visibleRows) {
                        // One item below the selection is kept in view. With 5 visible rows,
                        // selecting item 6 from scrollTop 0 gives 6+2-5 = 3, showing items 3 to 7.
                        scrollTop = menuCursor + 2 - visibleRows;
                    }
                    // One item above the selection is kept in view where possible. Selecting item
                    // 0 gives -1, which the clamp below raises to 0.
                    if (menuCursor <= scrollTop) {
                        scrollTop = menuCursor - 1;
                    }
                    // The clamp keeps the last page full. When there are fewer items than rows,
                    // min gives a negative value and max turns it into 0.
                    scrollTop = Math.max(0, Math.min(scrollTop, menuItemCount - visibleRows));
                    int y = listTop + ((fontHeight >> 1) + 0);
                    if (slotOf(570) != -1) {
                        y += spriteHeight(slotOf(570));
                        // Room for the up arrow is left above the first item only when the list is
                        // longer than the rows that fit.
                        if (visibleRows < menuItemCount) {
                            y += spriteHeight(slotOf(570));
                        }
                    }
                    int upArrowY = y - halfLine;
                    int bottom = y + listHeight;
                    int downArrowY = upArrowY;
                    for (int item = scrollTop; item < menuItemCount; item++) {
                        // Items that would cross the bottom are skipped but still advance y.
                        // downArrowY ends below the last item actually drawn.
                        if (y + lineStep <= bottom) {
                            drawMenuItem(graphics, getText(menuItems[item]), 0, y, 0, item == menuCursor);
                            downArrowY = y + halfLine;
                        }
                        y += lineStep;
                    }
                    if (visibleRows < menuItemCount && menuReady) {
                        if (scrollTop > 0 && slotOf(570) != -1) {
                            advanceSprite(slotOf(570), frameDelta);
                            drawSprite(slotOf(570), graphics, 88, upArrowY, 0);
                        }
                        if (scrollTop + visibleRows < menuItemCount && slotOf(571) != -1) {
                            advanceSprite(slotOf(571), frameDelta);
                            drawSprite(slotOf(571), graphics, 88, downArrowY + 3, 0);
                            return;
                        }
                    }
                    break;
                }
            case 12:
            case 13:
                {
                    int titleY = contentTop + fontHeight;
                    drawTitle(graphics, menuTitle, 176, 0, titleY);
                    selectFont(1);
                    int headerY = titleY + (fontHeight << 1);
                    drawTitle(graphics, getText(52), 88, -8, headerY);
                    drawTitle(graphics, getText(53), 88, 88, headerY);
                    int y;
                    textY = y = headerY + (fontHeight + 4);
                    int bottom = contentHeight + contentTop + 10;
                    atEnd = false;
                    textHeight = 0;
                    int rank;
                    // At most 10 ranks are shown, starting at scrollOffset, while rows still fit
                    // above the bottom.
                    for (rank = scrollOffset; rank < 10 && y + fontHeight < bottom; rank++) {
                        // atEnd records that the last rank was reached in this frame.
                        if (rank == 9) {
                            atEnd = true;
                        }
                        textHeight += fontHeight + 1;
                        // a new high score blinks
                        if (menuState == 13 && rank == newScoreRank && !blinkOn) {
                            // While the new score's row blinks off it is left empty but y still
                            // advances, so the rows below do not shift.
                            y += fontHeight + 1;
                        } else {
                            String rankText = new StringBuffer().append(rank + 1).toString();
                            // (88 - width) >> 1 centres the text in an 88-pixel column. The left
                            // column is then moved 10 pixels further left.
                            drawString(graphics, rankText, (88 - stringWidth(rankText) >> 1) - 8 - 2, y, 20);
                            String scoreText = new StringBuffer().append(highScores[rank]).toString();
                            drawString(graphics, scoreText, (88 - stringWidth(scoreText) >> 1) + 88, y, 20);
                            y += fontHeight + 1;
                        }
                    }
                    // The scroll bar is left out when the table starts at the top and reaches the
                    // last rank, so all ten rows fit.
                    if (scrollOffset == 0 && atEnd) {
                        break;
                    }
                    drawScrollBar(graphics, rank, 3);
                    break;
                }
            case 14:
            case 15:
                {
                    int titleY = contentTop + fontHeight;
                    drawTitle(graphics, menuTitle, 176, 0, titleY);
                    selectFont(1);
                    drawTextPage(graphics, textLines, true, false, 0, 4);
                    return;
                }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                if (wrappedLines[0] == null) {
                    // Menu states 16 to 20 show text ids 25 to 29. Wrapping runs only while
                    // wrappedLines[0] is null, so later frames reuse the wrapped lines.
                    wrappedLineCount = wrapText(getText(25 + menuState - 16), wrappedLines, 160);
                }
                // The block is centred vertically on the 208-pixel screen and then raised by half
                // a line.
                drawLabels(graphics, (208 - fontHeight * wrappedLineCount >> 1) - (fontHeight >> 1));
                return;
            default:
                break;
        }
    }

    /**
     * Scrolls the statistics screen with the up and down keys.
     */
    private void updateStatsScroll() {
        // statsScrollMax is set by drawStatsScreen. Until the screen has been drawn once, or when
        // everything fits, the keys do nothing.
        if (statsScrollMax <= 0) {
            return;
        }
        // Keys 6 and 24 scroll down and take precedence over keys 1 and 18, which scroll up. Each
        // frame moves 5 pixels, clamped to 0 and statsScrollMax.
        if (!isKeyDown((byte) 6) && !isKeyDown((byte) 24)) {
            if (isKeyDown((byte) 1) || isKeyDown((byte) 18)) {
                statsScroll -= 5;
                statsScroll = Math.max(statsScroll, 0);
            }
            return;
        }
        statsScroll += 5;
        statsScroll = Math.min(statsScroll, statsScrollMax);
    }

    /**
     * Draws the statistics of the finished level or of the whole game.
     */
    private void drawStatsScreen(Graphics graphics) {
        drawBackground(graphics);
        setClip(graphics, 0, contentTop, 176, contentHeight);
        selectFont(2);
        int y;
        // Every line is placed relative to startY, so changing statsScroll moves the whole page.
        int startY = y = contentTop + fontHeight - statsScroll;
        int endY;
        if (menuState == 6) {
            StringBuffer buffer;
            (buffer = new StringBuffer(getText(61))).append("  ").append(levelIndex + 1);
            drawTitle(graphics, buffer.toString(), 172, 0, y);
            int lineY = y + fontHeight;
            selectFont(1);
            drawString(graphics, getText(37), 6, lineY, 20);
            StringBuffer timeBuffer = new StringBuffer();
            // When flag 16777216 is set, no time is shown and the bonus line uses text 50 instead
            // of 45.
            if (hasStatus(16777216)) {
                timeBuffer.append("--:--");
            } else {
                splitTime(scoreTable[0]);
                timeBuffer.append(timeMinutes).append(":");
                if (timeSeconds < 10) {
                    timeBuffer.append("0");
                }
                timeBuffer.append(timeSeconds);
            }
            String timeText = timeBuffer.toString();
            drawString(graphics, timeText, 172 - stringWidth(timeText) - 8 - 2, lineY, 20);
            for (int stat = 1; stat < 8; stat++) {
                lineY += fontHeight;
                drawStatLine(graphics, getText(38 + stat - 1), scoreTable[stat], 172, lineY);
            }
            int barY = lineY + (fontHeight + (fontHeight >> 1));
            drawCenteredBar(graphics, barY, 28);
            int bonusY = barY + fontHeight;
            String bonusLabel = getText(45);
            if (hasStatus(16777216)) {
                bonusLabel = getText(50);
            }
            drawStatLine(graphics, bonusLabel, timeBonus, 172, bonusY);
            int powerBonusY = bonusY + fontHeight;
            drawStatLine(graphics, getText(46), powerBonus, 172, powerBonusY);
            int matchScoreY = powerBonusY + fontHeight;
            drawStatLine(graphics, getText(47), matchScore, 172, matchScoreY);
            int scoreY = matchScoreY + fontHeight;
            // Scores are capped at 999999 so they fit in six digits.
            drawStatLine(graphics, getText(48), Math.min(levelScore, 999999), 172, scoreY);
            endY = scoreY + (fontHeight << 1);
            drawStatLine(graphics, getText(49), Math.min(totalScore, 999999), 172, endY);
        } else {
            drawTitle(graphics, getText(34), 172, 0, y);
            int lineY = y + fontHeight;
            selectFont(1);
            drawString(graphics, getText(51), 6, lineY, 20);
            splitTime(scoreTable[8]);
            // The total time is shown as hours, minutes and seconds. For example, 135 minutes and
            // 7 seconds becomes "2:15:07".
            int hours = timeMinutes / 60;
            timeMinutes -= hours * 60;
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(hours).append(":");
            if (timeMinutes < 10) {
                buffer.append("0");
            }
            buffer.append(timeMinutes).append(":");
            if (timeSeconds < 10) {
                buffer.append("0");
            }
            buffer.append(timeSeconds);
            String timeText = buffer.toString();
            drawString(graphics, timeText, 172 - stringWidth(timeText) - 8 - 2, lineY, 20);
            for (int stat = 1; stat < 8; stat++) {
                lineY += fontHeight;
                drawStatLine(graphics, getText(38 + stat - 1), scoreTable[stat + 8], 172, lineY);
            }
            int barY = lineY + (fontHeight + (fontHeight >> 1));
            drawCenteredBar(graphics, barY, 28);
            endY = barY + fontHeight;
            drawStatLine(graphics, getText(48), Math.min(totalScore, 999999), 172, endY);
            if (demoEndLevel > 0) {
                // The bonus text is wrapped only once, while wrappedLines[0] is still null.
                if (wrappedLines[0] == null) {
                    wrappedLineCount = wrapText(demoBuyGame, wrappedLines, 160);
                }
                int bonusBarY = endY + fontHeight * 3;
                drawCenteredBar(graphics, bonusBarY, 28);
                endY = bonusBarY + fontHeight;
                for (int line = 0; line < wrappedLineCount; line++) {
                    String text = wrappedLines[line];
                    drawString(graphics, text, 172 - stringWidth(text) - 2 >> 1, endY, 20);
                    endY += fontHeight;
                }
            }
        }
        // The height is measured from what was just drawn, plus 2.5 lines of margin. Scrolling on
        // later frames is limited by this frame's layout.
        statsHeight = endY - startY + 2 * fontHeight + (fontHeight >> 1);
        statsScrollMax = Math.max(0, statsHeight - contentHeight);
        if (statsScrollMax > 0) {
            scrollOffset = statsScroll;
            textY = contentTop;
            textHeight = contentHeight;
            lineCount = statsHeight;
            textX = 4;
            textWidth = 159;
            // The second value is the bottom of the visible part, so the bar covers statsScroll to
            // statsScroll + contentHeight of statsHeight.
            drawScrollBar(graphics, statsScroll + contentHeight, 3);
        }
        resetClip(graphics);
    }

    /**
     * Draws the playing field, the HUD and any message or popup over it.
     */
    private void drawGameScreen(Graphics graphics) {
        // In popup phases 5 and 6 the field is not repainted unless a forced redraw is pending.
        // Only the popup is drawn over the previous frame.
        if (currentState != 5 && currentState != 6 || super.forceRedraw) {
            setScanBounds(0, 0, 0, 0);
            if (shakeTime > 0) {
                // Bit 7 of shakeTime flips the offset between +2 and -2 every 128 units. For
                // example, 300>>7 = 2 gives +2, and 200>>7 = 1 gives -2. The offset is stored so
                // the same translation can be undone later.
                shakeOffset = (shakeTime >> 7 & 1) == 0 ? 2 : -2;
                graphics.translate(0, 18 + shakeOffset);
            } else {
                graphics.translate(0, 18);
            }
            // The dirty-rectangle path is taken only when nothing forces a full redraw. Flag 128
            // stays set while the screen shakes, so every shaking frame redraws the whole field.
            if (!super.forceRedraw && !cameraMoved && !hasStatus(65536) && !hasStatus(128) && dirtyCount < 16) {
                // redraw only the dirty rectangles
                alignDirtyRects();
                for (int rect = 0; rect < dirtyCount; rect++) {
                    // The tiles under the rectangle are marked with 32768 before drawing. The mark
                    // is cleared for the visible range at the end of the frame.
                    setFlagArea(dirtyX[rect], dirtyY[rect], dirtyX[rect] + dirtyWidth[rect] - 1, dirtyY[rect] + dirtyHeight[rect] - 1, 0, 32768, true);
                    int clipX = dirtyX[rect] - cameraX;
                    int clipY = dirtyY[rect] - cameraY;
                    int clipWidth = dirtyWidth[rect];
                    // The clip is cut at the field's right and bottom edges, 176 by 154, so a
                    // tile-aligned rectangle does not paint over the HUD.
                    if (clipX + clipWidth > 176) {
                        clipWidth = 176 - clipX;
                    }
                    int clipHeight = dirtyHeight[rect];
                    if (clipY + clipHeight > 154) {
                        clipHeight = 154 - clipY;
                    }
                    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                    drawTileMap(graphics);
                }
                setClip(graphics, 0, 0, 176, 154);
            } else {
                setFlagRect(firstRow, lastRow, firstCol, lastCol, 32768, true);
                setClip(graphics, 0, 0, 176, 154);
                drawTileMap(graphics);
            }
            if (!decorationsOnTop) {
                drawDecorations(graphics);
            }
            for (int effect = 0; effect < cellEffects.length; effect++) {
                drawEffect(graphics, effect);
            }
            drawEventLayer(graphics, 0);
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    drawCell(graphics, row * mapCols + col, false);
                }
            }
            for (int slot = 0; slot < 8; slot++) {
                if (specialCells[slot] != -1) {
                    drawCell(graphics, specialCells[slot], true);
                }
            }
            if (!hasStatus(4)) {
                drawSprite(slotOf(1047), graphics, -cameraX, -cameraY, 0);
                drawSprite(slotOf(1048), graphics, -cameraX, -cameraY, 0);
            }
            drawAllSprites(graphics);
            if (hasPowerFlag(6, 1)) {
                graphics.setColor(0);
                // The hero position has 8 fractional bits, so >>8 gives whole pixels.
                int heroPixelX = heroX >> 8;
                int heroPixelY = heroY >> 8;
                int left = heroPixelX - squareRadius + 8;
                int top = heroPixelY - squareRadius + 8;
                int right = heroPixelX + squareRadius + 8;
                int bottom = heroPixelY + squareRadius + 8;
                int width = right - left - 2;
                int height = bottom - top - 2;
                int boxX = left - cameraX;
                int boxY = top - cameraY;
                graphics.setColor(10338);
                graphics.drawRect(boxX, boxY, width, height);
                graphics.drawRect(boxX - 2, boxY - 2, width + 4, height + 4);
                graphics.setColor(26029);
                graphics.drawRect(boxX - 1, boxY - 1, width + 2, height + 2);
            }
            drawSprite(slotOf(1046), graphics, -cameraX, -cameraY, 0);
            if (hasPowerFlag(6, 1)) {
                drawSprite(slotOf(1064), graphics, -cameraX, -cameraY, 0);
            }
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (hasCellFlagAt(row, col, 16384)) {
                        int tileX = col * 16;
                        int tileY = row * 16;
                        int cellIndex = row * mapCols + col;
                        // Bits 20 to 23 of the tile word select the frame of the flag animation.
                        // For example, 0x300000 gives variant 3.
                        int variant = (cellFlagData[cellIndex] & 0xf00000) >> 20;
                        int slot = slotOf(4409);
                        setSpriteAnim(slot, 5120, 0 + variant, true);
                        drawSprite(slot, graphics, tileX - cameraX, tileY - cameraY, 0);
                    }
                }
            }
            if (decorationsOnTop) {
                drawDecorations(graphics);
            }
            drawEventLayer(graphics, 1);
            // shakeTime is decreased only after drawing, so the translation is undone with the
            // same offset it was applied with.
            if (shakeTime > 0) {
                shakeTime -= frameDelta;
                graphics.translate(0, -18 - shakeOffset);
                // Flag 128 stays set while shaking continues and is cleared on the frame it ends.
                setStatus(128, shakeTime > 0);
            } else {
                graphics.translate(0, -18);
            }
            resetClip(graphics);
            drawScanlines(graphics);
            Sprite[] hudSprites = getSpriteGroup(3);
            if (hasStatus(1)) {
                drawSprite(slotOf(256), graphics, 0, 0, 0);
                setStatus(1, false);
            }
            if (hasStatus(2)) {
                drawSprite(slotOf(258), graphics, 0, 0, 0);
                hudSprites[28].draw(graphics, 0, 208, 0);
                setStatus(2, false);
            }
            drawSprite(slotOf(259), graphics, 0, 0, 0);
            hudSprites[29].draw(graphics, 0, 208, 0);
            drawSprite(slotOf(257), graphics, 0, 0, 0);
            hudSprites[7].draw(graphics, 0, 0, 0);
            hudSprites[9].draw(graphics, 0, 0, 0);
            if (canHitEnemy()) {
                paintOverlay(graphics, 1);
            }
            paintOverlay(graphics, 2);
            drawTipBox(graphics);
            drawSprite(slotOf(786), graphics, 0, 0, 0);
            if (dialogOpen) {
                paintFrame(graphics, 77);
                if (dialogState == 1) {
                    selectFont(2);
                    switch (currentState) {
                        case 7:
                        case 9:
                            {
                                int titleId = 61;
                                if (currentState == 9) {
                                    titleId = 35;
                                }
                                String title = getText(titleId);
                                int titleX = 176 - stringWidth(title) >> 1;
                                int titleY = 77 + (38 - (fontHeight << 1) >> 1);
                                drawString(graphics, title, titleX, titleY + 0, 20);
                                int subtitleY = titleY + fontHeight;
                                getText(33);
                                int subtitleId = 33;
                                if (currentState == 9) {
                                    subtitleId = 36;
                                }
                                String subtitle = getText(subtitleId);
                                drawString(graphics, subtitle, 176 - stringWidth(subtitle) >> 1, subtitleY + 0, 20);
                                break;
                            }
                        case 8:
                            {
                                String text = getText(34 + currentState - 8);
                                drawString(graphics, text, 176 - stringWidth(text) >> 1, 77 + (38 - fontHeight >> 1) + 0, 20);
                                break;
                            }
                        default:
                            break;
                    }
                }
            } else {
                drawHud(graphics);
            }
            if (currentState == 5 || currentState == 6) {
                drawPopupMenu(graphics);
            }
            // This clears the 32768 marks set while drawing the field, so the next frame starts
            // without marked tiles.
            setFlagRect(firstRow, lastRow, firstCol, lastCol, 32768, false);
            return;
        }
        drawPopupMenu(graphics);
    }

    /**
     * Draws the popup box: a waiting text, or a titled list of choices.
     */
    private void drawPopupMenu(Graphics graphics) {
        selectFont(1);
        // Each of the title and the items takes fontHeight + 2, and each item adds 2 more. For
        // example, fontHeight 12 with 3 items gives 14*4 + 6 = 62, and boxTop = (208 - 62) / 2 - 6
        // = 67.
        int boxHeight = (fontHeight + 2) * (menuItemCount + 1) + 2 * menuItemCount;
        int boxTop = (208 - boxHeight >> 1) - 6;
        // The gradient strip is built once, sized for the popup open at that moment, and reused
        // for every later popup.
        if (popupStrip == null) {
            popupStrip = Image.createImage(2, boxHeight + 4);
            fillGradient(popupStrip.getGraphics(), 0, 0, 2, boxHeight + 4, -16777216, 7603712);
        }
        int x = 26;
        // 62 columns of 2 pixels fill 124 pixels from x 26, inside the two outlines drawn at x 25
        // and 24.
        for (int column = 0; column < 62; column++) {
            graphics.drawImage(popupStrip, x, boxTop - 2, 0);
            x += 2;
        }
        graphics.setColor(9868693);
        graphics.drawRect(25, boxTop - 1 - 2, 124, boxHeight + 4 + 1);
        graphics.setColor(5986906);
        graphics.drawRect(24, boxTop - 2 - 2, 126, boxHeight + 4 + 3);
        if (currentState == 6) {
            if (wrappedLines[0] == null) {
                wrappedLineCount = wrapText(getText(24), wrappedLines, 91);
            }
            int y = boxTop + (boxHeight - fontHeight * wrappedLineCount >> 1);
            for (int line = 0; line < wrappedLineCount; line++) {
                String text = wrappedLines[line];
                drawString(graphics, text, 176 - stringWidth(text) >> 1, y, 20);
                y += fontHeight;
            }
            return;
        }
        int titleY = boxTop + 4;
        String title = getText(23);
        drawString(graphics, title, 176 - stringWidth(title) >> 1, titleY, 20);
        if (pauseMenuItems != null) {
            int y = titleY + fontHeight + 10;
            for (int item = 0; item < menuItemCount; item++) {
                String text;
                // Items whose text is null are skipped without taking a row.
                if ((text = getText(pauseMenuItems[item])) != null) {
                    drawMenuItem(graphics, text, 0, y, 0, item == menuCursor);
                    y += fontHeight + 2;
                }
            }
            return;
        }
    }

    /**
     * Merges the dirty rectangles again and snaps them to the 16-pixel tile grid.
     */
    private static void alignDirtyRects() {
        // Rectangles can grow into each other after they are first added. Copying them out and
        // adding them again through addDirtyRect merges any that now lie within 8 pixels of each
        // other, so the same area is not redrawn twice.
        if (dirtyCount > 1) {
            System.arraycopy(dirtyX, 0, mergeX, 0, dirtyCount);
            System.arraycopy(dirtyY, 0, mergeY, 0, dirtyCount);
            System.arraycopy(dirtyWidth, 0, mergeWidth, 0, dirtyCount);
            System.arraycopy(dirtyHeight, 0, mergeHeight, 0, dirtyCount);
            // dirtyCount must be reset before re-adding, because addDirtyRect appends at
            // dirtyCount and merges only with rectangles below it.
            int count = dirtyCount;
            dirtyCount = 0;
            for (int rect = 0; rect < count; rect++) {
                addDirtyRect(mergeX[rect], mergeY[rect], mergeWidth[rect], mergeHeight[rect]);
            }
        }
        // Each rectangle is widened to whole 16-pixel tiles. For example, x 30 and width 5 cover
        // tile columns 30>>4 = 1 to 34>>4 = 2, so they become x 16 and width 32.
        for (int rect = 0; rect < dirtyCount; rect++) {
            int firstTileCol = dirtyX[rect] >> 4;
            int firstTileRow = dirtyY[rect] >> 4;
            int lastTileCol = dirtyX[rect] + dirtyWidth[rect] - 1 >> 4;
            int lastTileRow = dirtyY[rect] + dirtyHeight[rect] - 1 >> 4;
            int width = lastTileCol - firstTileCol + 1 << 4;
            int height = lastTileRow - firstTileRow + 1 << 4;
            int x = firstTileCol << 4;
            int y = firstTileRow << 4;
            dirtyX[rect] = (short) x;
            dirtyY[rect] = (short) y;
            dirtyWidth[rect] = (short) width;
            dirtyHeight[rect] = (short) height;
        }
    }

    /**
     * Add a dirty rect; if it's too close to an existing one, merge them.
     */
    private static void addDirtyRect(int x, int y, int width, int height) {
        // Negative sizes are ignored. Zero-sized rectangles are still recorded.
        if (width >= 0 && height >= 0) {
            int merged = -1;
            for (int rect = 0; rect < dirtyCount; rect++) {
                // The existing rectangle is grown by 8 pixels on every side, so rectangles that
                // only come near it are merged too. Only the first match is used.
                if (BaseScreen.intersects(x, y, width, height, dirtyX[rect] - 8, dirtyY[rect] - 8, dirtyWidth[rect] + 16, dirtyHeight[rect] + 16)) {
                    merged = rect;
                    break;
                }
            }
            // Once 16 rectangles are held, nothing is added or merged. drawGameScreen then redraws
            // the whole field, because dirtyCount is no longer below 16.
            if (dirtyCount < 16) {
                int left = x;
                int right = x + width;
                int top = y;
                int bottom = y + height;
                // A merge replaces the matched rectangle with the bounding box of both, so
                // dirtyCount does not grow.
                if (merged != -1 && dirtyCount < 16) {
                    left = Math.min(x, dirtyX[merged]);
                    right = Math.max(x + width, dirtyX[merged] + dirtyWidth[merged]);
                    top = Math.min(y, dirtyY[merged]);
                    bottom = Math.max(y + height, dirtyY[merged] + dirtyHeight[merged]);
                } else {
                    merged = dirtyCount;
                    dirtyCount++;
                }
                dirtyX[merged] = (short) left;
                dirtyY[merged] = (short) top;
                dirtyWidth[merged] = (short) (right - left);
                dirtyHeight[merged] = (short) (bottom - top);
            }
            return;
        }
    }

    /**
     * Draws a row of small boxes: the first ones filled, or only the current one.
     */
    private static void drawProgressBoxes(Graphics graphics, int y, int filled, int total, boolean fillAll) {
        // Nothing is drawn when filled is greater than total.
        if (filled <= total) {
            int top = y - 1 - 10;
            // Boxes are 5 pixels wide with 2-pixel gaps on both outer sides. For example, total 4
            // gives 20 + 10 - 1 = 29 pixels, and left = (176 - 29) >> 1 = 73.
            int width = total * 5 + (total + 1) * 2 - 1;
            int left = 176 - width >> 1;
            graphics.setColor(-13105152);
            graphics.fillRect(left, top, width + 1, 11);
            int boxY = top + 2;
            int fillX;
            int outlineX = fillX = left + 2;
            for (int box = 0; box < total; box++) {
                graphics.setColor(-16777216);
                graphics.drawRect(outlineX - 1, boxY - 1, 6, 8);
                outlineX += 7;
            }
            // With fillAll, the first filled boxes are coloured. Otherwise every box is repainted
            // and only the one at index filled gets the highlight colour.
            for (int box = 0; box < (fillAll ? filled : total); box++) {
                graphics.setColor(-5103074);
                if (!fillAll) {
                    graphics.setColor(-13105152);
                    if (box == filled) {
                        graphics.setColor(-5103074);
                    }
                }
                graphics.fillRect(fillX, boxY, 5, 7);
                fillX += 7;
            }
            return;
        }
    }

    /**
     * Draws the menu background with its gradient strip and corner pieces.
     */
    private void drawBackground(Graphics graphics) {
        // The 4 by 96 gradient is built once and tiled 44 times to cover the 176-pixel width from
        // y 96 down.
        if (backgroundStrip == null) {
            backgroundStrip = Image.createImage(4, 96);
            fillGradient(backgroundStrip.getGraphics(), 0, 0, 4, 96, -16777216, 7603712);
        }
        // Only the area above the gradient is filled black: 208 - 96 - 16 = 96 rows.
        setClip(graphics, 0, 0, 176, 208 - backgroundStrip.getHeight() - 16);
        fillBackground(graphics, -16777216);
        resetClip(graphics);
        int x = 0;
        for (int column = 0; column < 44; column++) {
            graphics.drawImage(backgroundStrip, x, 96, 20);
            x += 4;
        }
        drawSprite(slotOf(256), graphics, 0, 0, 0);
        drawSprite(slotOf(257), graphics, 0, 0, 0);
        drawSprite(slotOf(258), graphics, 0, 0, 0);
        drawSprite(slotOf(259), graphics, 0, 0, 0);
    }

    /**
     * Draws a label on the left and its value right-aligned.
     */
    private void drawStatLine(Graphics graphics, String label, int value, int right, int y) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(value);
        String valueText = buffer.toString();
        drawString(graphics, label, 6, y, 20);
        drawString(graphics, valueText, right - stringWidth(valueText) - 8 - 2, y, 20);
    }

    private void drawMenuItem(Graphics graphics, String text, int x, int y, int offset, boolean selected) {
        if (selected) {
            drawSelectionBar(graphics, y);
        }
        if (menuReady) {
            // y is the middle of the line, so the text top is half a line higher, moved by offset.
            drawString(graphics, text, 176 - stringWidth(text) >> 1, y - ((fontHeight >> 1) - offset), 20);
        }
    }

    private static void drawCenteredBar(Graphics graphics, int y, int segments) {
        // This centres the middle pieces plus two end pieces, with both ends assumed as wide as
        // the left one.
        drawBar(graphics, 176 - segments * frameParts[6].width - (frameParts[4].width << 1) >> 1, y, segments);
    }

    /**
     * Draws a frame bar: left end, the given number of middle pieces, right end.
     */
    private static void drawBar(Graphics graphics, int x, int y, int segments) {
        Sprite middle = frameParts[6];
        frameParts[4].draw(graphics, x, y, 0);
        for (int segment = 0; segment < segments; segment++) {
            middle.draw(graphics, x, y, 0);
            x += middle.width;
        }
        frameParts[5].draw(graphics, x, y, 0);
    }

    /**
     * Draws a text centered in a frame bar that fits its width.
     */
    private void drawTitle(Graphics graphics, String text, int areaWidth, int offsetX, int y) {
        if (text == null) {
            return;
        }
        Sprite middle = frameParts[6];
        int textWidth = stringWidth(text);
        // One extra segment keeps the bar wider than the text. For example, a text 50 pixels wide
        // with 8-pixel pieces gets 7 segments, 56 pixels.
        int segments = textWidth / middle.width + 1;
        drawBar(graphics, (areaWidth - segments * middle.width >> 1) + offsetX, y, segments);
        drawString(graphics, text, (areaWidth - textWidth >> 1) + offsetX, y + (frameParts[4].height - fontHeight - 2), 20);
    }

    private static void drawScanlines(Graphics graphics) {
        if (!hasStatus(536870912)) {
            return;
        }
        graphics.setColor(fadeColor);
        // Lines are drawn on every other row of the field area, which starts 18 pixels down and is
        // 154 pixels high.
        for (int y = 18; y < 172; y += 2) {
            graphics.drawLine(0, y, 176, y);
        }
    }

    /**
     * Draws the decorations that are inside the visible part of the field.
     */
    private void drawDecorations(Graphics graphics) {
        for (int decoration = 0; decoration < objectCount; decoration++) {
            short x = objectX[decoration];
            short y = objectY[decoration];
            getAnimationBounds(themeSprites, objectHandles[decoration], 0, 0, 0, boundsBuffer);
            // Decorations whose frame bounds miss the 176 by 154 camera view are not drawn.
            if (BaseScreen.intersects(x + boundsBuffer[0], y + boundsBuffer[1], boundsBuffer[2], boundsBuffer[3], cameraX, cameraY, 176, 154)) {
                drawAnimation(graphics, themeSprites, objectHandles[decoration], x - cameraX, y - cameraY, 0);
            }
        }
    }

    /**
     * 主游戏画布：管理精灵槽、HUD 绘制、状态切换与按键映射。
     */

    /**
     * 在指定坐标绘制 slotKey 对应槽组中的第 frame 个精灵。
     */
    private void drawDigit(Graphics graphics, int tx, int ty, int frame, int slotKey) {
        // This relies on the frames of one key sitting in consecutive slots, each added with
        // remember false right after the first. clearSlots frees every slot before changeState adds
        // them, and addSlotSprite takes the lowest free index, so they line up. Digit 7 under key
        // 4624 is the slot at slotOf(4624) + 7.
        int slot = slotOf(slotKey) + frame;
        setSpritePosition(slot, tx, ty);
        drawSprite(slot, graphics, 0, 0, 0);
    }

    ////////////////////////////////////////////////////////////////////////
    // HUD 绘制（关卡用户界面）
    ////////////////////////////////////////////////////////////////////////

    /**
     * 绘制游戏内的 HUD：计时数字、数量与数字面板。
     */
    private void drawHud(Graphics graphics) {
        Sprite[] sprites = getSpriteGroup(3);
        if (hasStatus(4096)) {
            splitTime(timeRemaining);
            // 数值较小时数字随 flashing 闪烁
            boolean showDigits = true;
            // && binds tighter than ||, so digits blink when no whole minute and at most 30 seconds
            // are left, or whenever status 4194304 is set.
            if (timeMinutes == 0 && timeSeconds <= 30 || hasStatus(4194304)) {
                showDigits = timerBlinkOn;
            }

            loadSpriteBounds(slotOf(774));
            // Subtraction binds before >>, so the value is (boundsWidth - 3 * digitWidth - 4) / 2.
            // With boundsWidth 40 and digitWidth 8 that is (40 - 24 - 4) >> 1 = 6, plus 1 gives
            // boundsX + 7.
            int timeX = boundsX + (boundsWidth - digitWidth * 3 - 4 >> 1) + 1;
            int timeY = boundsY + (boundsHeight - digitHeight >> 1) + 0;

            drawSprite(slotOf(774), graphics, 0, 0, 0);
            if (showDigits) {
                // Only the last digit of timeMinutes is shown, because of % 10.
                drawDigit(graphics, timeX, timeY, timeMinutes % 10, 4624);
            }
            timeX += digitWidth;

            // The separator only appears while flashing, but its width is always skipped, so the
            // digits after it never shift.
            if (timerBlinkOn) {
                setSpritePosition(slotOf(4623), timeX, timeY);
                drawSprite(slotOf(4623), graphics, 0, 0, 0);
            }
            timeX += spriteWidth(slotOf(4623));

            if (showDigits) {
                // timeSeconds must stay below 100. Above that, the tens value exceeds 9 and the
                // index runs past the ten digit slots.
                drawDigit(graphics, timeX, timeY, timeSeconds / 10, 4624);
            }
            timeX += digitWidth;
            if (showDigits) {
                drawDigit(graphics, timeX, timeY, timeSeconds % 10, 4624);
            }

            // Status 4096 acts as a redraw request. Clearing it here means this panel is drawn
            // again only after something sets the bit again.
            setStatus(4096, false);
        }

        if (hasStatus(2097152)) {
            sprites[6].draw(graphics, 0, 0, 0);
            sprites[8].draw(graphics, 0, 0, 0);
            drawSprite(slotOf(824), graphics, 0, 0, 0);
            loadSpriteBounds(slotOf(775));
            // The sum is used as a single digit frame, so lives + extraLives must stay within
            // 0–9.
            drawDigit(graphics, boundsX, boundsY, lives + extraLives, 4624);
            setStatus(2097152, false);

        }

        if (hasStatus(8192)) {
            drawSprite(slotOf(828), graphics, 0, 0, 0);
            loadSpriteBounds(slotOf(828));

            // This centres six digit cells plus a 3-pixel separator. With boundsWidth 60 and
            // digitWidth 8, (60 - 48 - 3) >> 1 = 4.
            int scoreX = boundsX + (boundsWidth - digitWidth * 6 - 3 >> 1);
            int scoreY = boundsY + (boundsHeight - digitHeight >> 1) + 0;

            int i;
            for (i = 0; i < 3; ++i) {
                // digitBuffer holds values 0–9, not the characters '0'–'9'. Each char widens to an
                // int frame index, so the characters would index far past the digit slots.
                drawDigit(graphics, scoreX, scoreY, digitBuffer[i], 4624);
                scoreX += digitWidth;
            }

            drawSprite(slotOf(4663), graphics, scoreX, scoreY, 0);
            // The 3 pixels match the gap reserved for the separator in the centring formula above.
            scoreX += 3;

            for (; i < 6; ++i) {
                drawDigit(graphics, scoreX, scoreY, digitBuffer[i], 4624);
                scoreX += digitWidth;
            }

            setStatus(8192, false);
        }

        drawPower(graphics, 7);
        drawPower(graphics, 6);
        drawPower(graphics, 5);
        if (hasStatus(1048576)) {
            setStatus(1048576, false);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // 精灵与文本管理
    /////////////////////////////////////////////////////////////////////////////

    /**
     * 根据 ID 返回预加载的精灵序列。
     */
    private static Sprite[] getSpriteGroup(int id) {
        switch (id) {
            case 0:
                return frames;
            case 1:
                return frameParts;
            case 2:
                return spriteGroup2;
            case 3:
                return spriteGroup3;
            case 4:
                return spriteGroup4;
            case 5:
                return spriteGroup5;
            case 6:
                return spriteGroup6;
            case 7:
                return spriteGroup7;
            case 8:
                return spriteGroup8;
            case 9:
                return spriteGroup9;
            case 10:
                return spriteGroup10;
            case 11:
                return spriteGroup11;
            case 12:
                return spriteGroup12;
            case 13:
                return spriteGroup13;
            // Ids 19 and 20 share the arrays of 14 and 15. Any other unknown id returns null, and
            // drawing a slot of that group would then throw.
            case 14:
            case 19:
                return spriteGroup14;
            case 15:
            case 20:
                return spriteGroup15;
            case 16:
                return spriteGroup16;
            case 17:
                return spriteGroup17;
            case 18:
                return spriteGroup18;
            default:
                return null;
        }
    }

    private void loadSprites(int group, int spriteSetId, int paletteId, int animSetId, boolean loadAnimSet) {
        // The group's animation set is made resident first.
        if (loadAnimSet) {
            loadAnimationSet(animSetId);
        }

        byte[] palette = null;
        // Only groups 5–9 and 18 use this recolour data. With paletteId -1 they receive a null
        // array.
        if (paletteId != -1) {
            palette = loadBytes(paletteId);
        }

        switch (group) {
            case 0:
                frames = loadSpriteSet(spriteSetId);
                return;
            case 1:
                frameParts = loadSpriteSet(spriteSetId);
                return;
            case 2:
                spriteGroup2 = loadSpriteSet(spriteSetId);
                return;
            case 3:
                spriteGroup3 = loadSpriteSet(spriteSetId);
                return;
            case 4:
                spriteGroup4 = loadSpriteSet(spriteSetId);
                return;
            case 5:
                spriteGroup5 = loadRecoloredSpriteSet(spriteSetId, palette);
                return;
            case 6:
                spriteGroup6 = loadRecoloredSpriteSet(spriteSetId, palette);
                return;
            case 7:
                spriteGroup7 = loadRecoloredSpriteSet(spriteSetId, palette);
                return;
            case 8:
                spriteGroup8 = loadRecoloredSpriteSet(spriteSetId, palette);
                return;
            case 9:
                spriteGroup9 = loadRecoloredSpriteSet(spriteSetId, palette);
                return;
            case 10:
                spriteGroup10 = loadSpriteSet(spriteSetId);
                return;
            case 11:
                spriteGroup11 = loadSpriteSet(spriteSetId);
                return;
            case 12:
                spriteGroup12 = loadSpriteSet(spriteSetId);
                return;
            case 13:
                spriteGroup13 = loadSpriteSet(spriteSetId);
                return;
            case 14:
            case 19:
                spriteGroup14 = loadSpriteSet(spriteSetId);
                return;
            case 15:
            case 20:
                spriteGroup15 = loadSpriteSet(spriteSetId);
                return;
            case 16:
                spriteGroup16 = loadSpriteSet(spriteSetId);
                return;
            case 17:
                spriteGroup17 = loadSpriteSet(spriteSetId);
                break;
            case 18:
                spriteGroup18 = loadRecoloredSpriteSet(spriteSetId, palette);
                return;
            default:
                break;
        }

    }

    private void allocSlots(int size) {
        slotFrames = new int[size];
        slotFlags = new byte[size];
        slotGroups = new byte[size];
        slotX = new int[size];
        slotY = new int[size];
        slotOffsetX = new int[size];
        slotOffsetY = new int[size];
        clearSlots();
    }

    private int addSlotSprite(int group, int xPos, int yPos, int spriteId, int animId, int flags) {
        // The caller must leave a free slot. If every entry is taken, slot stays -1 and the first
        // store throws ArrayIndexOutOfBoundsException.
        int slot = -1;
        for (int i = 0; i < slotFrames.length && slot == -1; ++i) {
            if (slotFrames[i] == -1) {
                slot = i;
            }
        }

        slotX[slot] = xPos;
        slotY[slot] = yPos;
        slotOffsetX[slot] = 0;
        slotOffsetY[slot] = 0;
        slotFrames[slot] = spriteId;
        // An animated slot stores an animation handle in slotFrames instead of a sprite index, and
        // flag 1 marks it so. Stepping by 0 at once copies the first frame's offset into
        // slotOffsetX and slotOffsetY.
        if (animId != -1) {
            slotFrames[slot] = allocHandle();
            setAnimation(slotFrames[slot], spriteId, animId);
            stepAnimation(slotFrames[slot], 0);
            slotOffsetX[slot] = super.animDx;
            slotOffsetY[slot] = super.animDy;
            setSpriteFlag(slot, 1, true);
        }

        setSpriteFlag(slot, flags, true);
        slotGroups[slot] = (byte) group;
        return slot;
    }

    private static void clearSlots() {
        if (slotFrames != null) {
            // Handles go back to the pool first, because animated slots own them and the loop
            // below forgets which slots those are. Positions and offsets are not reset, because
            // addSlotSprite overwrites them.
            releaseHandles();

            for (int i = slotFrames.length - 1; i >= 0; --i) {
                slotFrames[i] = -1;
                slotFlags[i] = 0;
                slotGroups[i] = -1;
            }

        }
    }

    private static boolean hasSpriteFlag(int slot, int flag) {
        if ((slotFlags[slot] & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flags are kept in a byte, so only the low 8 bits of a mask survive.
     */
    private static void setSpriteFlag(int slot, int flags, boolean enable) {
        if (enable) {
            slotFlags[slot] = (byte) (slotFlags[slot] | flags);
        } else {
            slotFlags[slot] = (byte) (slotFlags[slot] & ~flags);
        }

    }

    private void setSpriteAnim(int slot, int spriteId, int animId, boolean resetOffset) {
        setAnimation(slotFrames[slot], spriteId, animId);
        if (resetOffset) {
            slotOffsetX[slot] = 0;
            slotOffsetY[slot] = 0;
        }

    }

    private int spriteAnimTime(int slot) {
        // An empty slot reports 0.
        return slotFrames[slot] == -1 ? 0 : getAnimationTime(slotFrames[slot]);
    }

    private void setSpriteAnimAt(int slot, int spriteId, int animId, int animTime, boolean resetOffset) {
        setSpriteAnim(slot, spriteId, animId, resetOffset);
        stepAnimation(slotFrames[slot], animTime);
    }

    private boolean advanceSprite(int slot, int delta) {
        boolean animating = false;
        // An empty slot or a hidden one (flag 2 clear) never advances. A visible slot without
        // animation returns false, and each step adds its offset to the running total.
        if (slotFrames[slot] == -1) {
            return false;
        } else if (!hasSpriteFlag(slot, 2)) {
            return false;
        } else {
            if (hasSpriteFlag(slot, 1)) {
                animating = stepAnimation(slotFrames[slot], delta);
                slotOffsetX[slot] += super.animDx;
                slotOffsetY[slot] += super.animDy;
            }

            return animating;
        }
    }

    private boolean drawSprite(int slot, Graphics graphics, int dx, int dy, int anchor) {
        // Flag 2 acts as visibility. A slot without it is skipped and reported as not drawn.
        if (!hasSpriteFlag(slot, 2)) {
            return false;
        } else {
            int x = slotX[slot] + slotOffsetX[slot] + dx;
            int y = slotY[slot] + slotOffsetY[slot] + dy;
            int frame = slotFrames[slot];
            Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
            if (hasSpriteFlag(slot, 1)) {
                drawAnimation(graphics, sprites, frame, x, y, anchor);
            } else {
                sprites[frame].draw(graphics, x, y, anchor);
            }

            return true;
        }
    }

    private static void setSpritePosition(int slot, int x, int y) {
        slotX[slot] = x;
        slotY[slot] = y;
    }

    /**
     * The results go to shared statics, so callers must read boundsX, boundsY, boundsWidth and
     * boundsHeight before the next measure. boundsBuffer needs at least four entries.
     */
    private void loadSpriteBounds(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        if (hasSpriteFlag(slot, 1)) {
            getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            boundsX = slotX[slot] + slotOffsetX[slot] + boundsBuffer[0];
            boundsY = slotY[slot] + slotOffsetY[slot] + boundsBuffer[1];
            boundsWidth = boundsBuffer[2];
            boundsHeight = boundsBuffer[3];
        } else {
            boundsX = slotX[slot] + slotOffsetX[slot] + sprites[frame].getXOffset(0);
            boundsY = slotY[slot] + slotOffsetY[slot] + sprites[frame].getYOffset(0);
            boundsWidth = sprites[frame].width;
            boundsHeight = sprites[frame].height;
        }

    }

    private int spriteX(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        int offset;
        if (hasSpriteFlag(slot, 1)) {
            getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            offset = boundsBuffer[0];
        } else {
            offset = sprites[frame].getXOffset(0);
        }

        return slotX[slot] + slotOffsetX[slot] + offset;
    }

    private int spriteWidth(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        if (hasSpriteFlag(slot, 1)) {
            getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            return boundsBuffer[2];
        } else {
            return sprites[frame].width;
        }
    }

    private int spriteHeight(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        if (hasSpriteFlag(slot, 1)) {
            getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            return boundsBuffer[3];
        } else {
            return sprites[frame].height;
        }
    }

    // key 的低 8 位为槽映射索引，高 8 位为精灵组
    private void setSlot(int key, int x, int y, int spriteId, int animId, int flags, boolean remember) {
        int mapIndex = key & 255;
        // The key's low 8 bits pick the slotMap entry and bits 8–15 pick the sprite group. For
        // example, 774 is 0x306, so it uses group 3 and map entry 6, and 4624 is 0x1210, so it
        // uses group 18 and map entry 16. With remember false the slot is still taken, but the map
        // keeps pointing at the first slot of the run.
        byte slot = (byte) addSlotSprite((key & 0xff00) >> 8, x, y, spriteId, animId, flags);
        if (remember) {
            // slotMap holds bytes, so slot numbers must stay at or below 127. The 128-entry slot
            // pool from initGame keeps every index within that range.
            slotMap[mapIndex] = slot;
        }

    }

    private static void resetSlotMap() {
        fillByteArray(slotMap, 0, -1);
    }

    private static int slotOf(int key) {
        // Only the low 8 bits are used, so 774 and 6 name the same entry. An entry never set since
        // resetSlotMap gives -1, which must not be passed on as a slot.
        return slotMap[key & 255];
    }

    /**
     * 抽取一个可用精灵句柄，句柄是固定容量池中的索引。
     */
    private static int allocHandle() {
        int handle = -1;
        for (int i = 0; i < handleInUse.length && handle == -1; ++i) {
            if (handleInUse[i] == 0) {
                handle = i;
            }
        }

        // The same rule applies as for slots: with no free handle the index stays -1 and this
        // store throws.
        handleInUse[handle] = 1;
        return handle;
    }

    /**
     * 释放保留区之后的所有句柄。
     */
    private static void releaseHandles() {
        if (handleInUse != null) {
            // Handles below reservedHandles stay allocated across state changes. Everything above
            // them is freed in one pass.
            for (int i = handleInUse.length - 1; i >= reservedHandles; --i) {
                handleInUse[i] = 0;
            }
        }
    }

    /**
     * 清空按键缓冲与当前动作。
     */
    private static void clearKeyQueue() {
        keyQueueHead = 0;
        keyQueueTail = 0;
        // keyQueue must have at least eight entries.
        for (int i = 0; i < 8; ++i) {
            keyQueue[i] = 0;
        }

        keyAction = 0;
    }

    // -------------------------------------------------------------------------
    // 游戏主初始化
    // -------------------------------------------------------------------------

    private void initGame() {
        super.tickDelay = 20;
        super.tickLimit = 120;
        wrappedLines = new String[16];

        firstLoad = true;
        selectedPower = 0;
        splashCycles = 0;
        menuItems = new byte[8];
        highScores = new int[10];
        textCache = new String[64];
        savedPowerState = new byte[12];
        // The 128 handles match the 128 animations allocated below, since a handle is an animation
        // index.
        handleInUse = new byte[128];
        slotMap = new byte[64];

        allocSlots(128);
        allocAnimations(128);

        powerCharge = 1;
        // levelInfo is not created here, so it must already hold at least five entries.
        levelInfo[0] = 2;
        levelInfo[1] = 1;
        levelInfo[2] = 3;
        levelInfo[3] = 1;
        levelInfo[4] = 4;

        languageIndex = 0;
        requestState(8, 1);
    }

    // -------------------------------------------------------------------------
    // 状态切换：根据不同场景配置布局、文字、加载精灵等
    // -------------------------------------------------------------------------

    private static void requestState(int state, int mode) {
        // This only schedules the switch. changeState applies it later while stateChangePending is
        // true.
        nextState = state;
        loadProgress = -1;
        loadingMode = mode;
        loadingDone = false;
        stateTimer = 0;
        stateChangePending = true;
    }

    private void changeState() {
        previousState = menuState;
        menuState = nextState;
        nextState = -1;
        stateChangePending = false;

        // State-specific slots and messages are rebuilt from scratch. Map, slots and handles are
        // cleared before any setSlot, so the new slots start at index 0 and stay consecutive.
        fillArray(wrappedLines, 0, null);
        clearSoftKeys();
        resetSlotMap();
        clearSlots();

        // Layout mode 1 skips the header and footer, so contentTop, footerHeight and
        // contentHeight keep their values from an earlier state.
        if (loadingMode != 1) {
            setSlot(256, 0, 0, 2, -1, 2, true);
            setSlot(257, 0, 0, 3, -1, 2, true);
            setSlot(258, 0, 208, 0, -1, 2, true);
            setSlot(259, 0, 208, 1, -1, 2, true);

            contentTop = spriteHeight(slotOf(256)) + spriteHeight(slotOf(257));
            footerHeight = spriteHeight(slotOf(258)) + spriteHeight(slotOf(259));
            // This is the space left between the bars. For example, a header of 30 and a footer of
            // 20 give 208 - 20 - 30 - 16 = 142.
            contentHeight = 208 - footerHeight - contentTop - 16;
        }

        menuCursor = 0;
        scrollTop = 0;
        menuItemCount = 0;
        switch (menuState) {
            case 1:
                setSlot(5, 0, 0, 1024, 0, 2, true);
                setSlot(774, 0, 0, 3075, 26, 2, true);
                setSlot(776, 0, 208, 3075, 27, 0, true);
                setSlot(777, 0, 208, 3075, 1, 0, true);
                setSlot(775, 0, 0, 3075, 0, 2, true);
                setSlot(778, 0, 208, 3075, 6, 2, true);
                setSlot(778, 0, 208, 3075, 7, 2, false);
                setSlot(778, 0, 208, 3075, 8, 2, false);
                setSlot(779, 0, 208, 3075, 9, 2, true);
                setSlot(779, 0, 208, 3075, 10, 2, false);
                setSlot(779, 0, 208, 3075, 11, 2, false);
                // The four frames are added in reverse order, so slotOf(780) + k holds animation
                // 15 - k. The same pattern applies to 781 and 782.
                setSlot(780, 0, 208, 3075, 15, 0, true);
                setSlot(780, 0, 208, 3075, 14, 0, false);
                setSlot(780, 0, 208, 3075, 13, 0, false);
                setSlot(780, 0, 208, 3075, 12, 0, false);
                setSlot(781, 0, 208, 3075, 19, 0, true);
                setSlot(781, 0, 208, 3075, 18, 0, false);
                setSlot(781, 0, 208, 3075, 17, 0, false);
                setSlot(781, 0, 208, 3075, 16, 0, false);
                setSlot(782, 0, 208, 3075, 23, 0, true);
                setSlot(782, 0, 208, 3075, 22, 0, false);
                setSlot(782, 0, 208, 3075, 21, 0, false);
                setSlot(782, 0, 208, 3075, 20, 0, false);
                setSlot(4663, 0, 0, 11, -1, 2, true);
                setSlot(4623, 0, 0, 10, -1, 2, true);
                setSlot(4624, 0, 0, 0, -1, 2, true);

                // The first digit slot comes just before this loop, so the ten digit sprites 0–9
                // fill ten consecutive slots. drawDigit can then add the digit value to
                // slotOf(4624) to reach its slot.
                for (int i = 1; i < 10; ++i) {
                    setSlot(4624, 0, 0, 0 + i, -1, 2, false);
                }

                setSlot(785, 0, 208, 3075, 2, 0, true);
                setSlot(786, 0, 0, 3075, 5, 0, true);
                setSlot(1046, 0, 0, 3073, 28, 2, true);
                setSlot(1047, 0, 0, 3073, 4, 0, true);
                setSlot(1048, 0, 0, 3073, 3, 0, true);
                setSlot(1305, 0, 0, 3074, 14, 2, true);
                setSlot(1562, 0, 0, 3074, 14, 2, true);
                setSlot(1819, 0, 0, 3074, 14, 2, true);
                setSlot(2076, 0, 0, 3074, 14, 2, true);
                setSlot(2333, 0, 0, 3074, 14, 2, true);
                // These slots exist only when the flag is set. Otherwise their map entries stay
                // -1, so any later use of those keys must check the same flag first.
                if (hasOption(1)) {
                    setSlot(2590, 0, 0, 3074, 14, 2, true);
                }

                if (hasOption(2)) {
                    setSlot(2847, 0, 0, 3074, 14, 2, true);
                }

                if (hasOption(4)) {
                    setSlot(3104, 0, 0, 3074, 14, 2, true);
                }

                if (hasOption(64)) {
                    setSlot(3361, 0, 0, 5122, 12, 2, true);
                }

                if (hasOption(128)) {
                    setSlot(3618, 0, 0, 5121, 12, 2, true);
                }

                if (hasOption(256)) {
                    setSlot(3875, 0, 0, 5123, 17, 2, true);
                }

                setSlot(4137, 0, 0, 3072, 6, 2, true);
                setSlot(4132, 0, 0, 3072, 15, 2, true);

                setSlot(1043, 0, 0, 4, -1, 2, true);
                setSlot(1044, 0, 0, 5, -1, 2, true);
                setSlot(1045, 0, 0, 6, -1, 2, true);
                setSlot(1061, 0, 0, 3073, 1, 2, true);
                setSlot(1062, 0, 0, 3073, 2, 2, true);
                setSlot(1063, 0, 0, 3073, 10, 2, true);
                setSlot(1064, 0, 0, 3073, 0, 2, true);
                setSlot(4138, 0, 0, 3072, 7, 2, true);
                setSlot(4139, 0, 0, 3072, 9, 2, true);
                setSlot(4140, 0, 0, 3072, 9, 2, true);
                setSlot(4141, 0, 0, 3072, 17, 2, true);
                setSlot(4141, 0, 0, 3072, 18, 2, false);
                setSlot(4141, 0, 0, 3072, 19, 2, false);
                setSlot(4142, 0, 0, 3072, 20, 2, true);
                setSlot(4143, 0, 0, 3072, 0, 0, true);
                setSlot(4144, 0, 0, 3072, 4, 2, true);
                setSlot(4145, 0, 0, 3072, 5, 2, true);
                setSlot(4146, 0, 0, 3072, 16, 2, true);

                if (hasStatus(16777216)) {
                    setSlot(4403, 0, 0, 5120, 10, 2, true);
                    setSlot(4409, 0, 0, 5120, 0, 2, true);
                }

                setSlot(1078, 0, 0, 89 + theme, -1, 2, true);
                setSlot(824, 0, 0, 3075, 24, 0, true);
                setSlot(828, 0, 0, 3075, 25, 2, true);
                // Digit "5" is measured once, and its width and height serve as the cell size for
                // every digit drawn by drawHud. This must run after the ten digit slots exist and
                // before the HUD is first drawn.
                loadSpriteBounds(slotOf(4624) + 5);
                digitWidth = boundsWidth;
                digitHeight = boundsHeight;
                startLevel(false);
                backgroundStrip = null;
                setViewport(176, 154);
                extraLives = 0;
                // Tile coordinates become pixels at 16 per tile, so tile 3 starts at pixel 48.
                startCameraPan(0, 4, 2000, exitCol * 16, exitRow * 16, heroCol * 16, heroRow * 16);
                setRightSoftKey(getText(2));
                break;
            case 2:
            case 49:
                setSlot(570, 0, 0, 1026, 1, 2, true);
                setSlot(571, 0, 0, 1026, 2, 2, true);
                spriteGroup14 = null;
                spriteGroup15 = null;
                menuTitle = getText(9);

                for (int i = 0; i < 6; ++i) {
                    // menuItems holds eight entries, so a state may list at most eight items.
                    menuItems[menuItemCount++] = (byte) (55 + i);
                    languageOrder[i] = (byte) (0 + i);
                }

                setLeftSoftKey(getText(0), false);
                setRightSoftKey(getText(3));
                if (menuState == 49) {
                    setRightSoftKey(getText(1));
                }
                break;
            case 3:
                spriteGroup14 = null;
                spriteGroup15 = null;
                menuTitle = getText(10);
                menuItems[menuItemCount++] = 15;
                menuItems[menuItemCount++] = 16;
                setLeftSoftKey(getText(0), false);
                setRightSoftKey(getText(3));
                break;
            case 6:
            case 7:
                statsScroll = 0;
                gradientImage = null;
                setViewport(-1, -1);
                tileImage = null;
                themeSprites = null;
                spriteGroup5 = null;
                spriteGroup6 = null;
                spriteGroup7 = null;
                spriteGroup8 = null;
                spriteGroup9 = null;
                spriteGroup11 = null;
                spriteGroup12 = null;
                spriteGroup10 = null;
                spriteGroup13 = null;
                spriteGroup14 = null;
                spriteGroup15 = null;
                spriteGroup17 = null;
                setLeftSoftKey(getText(6), true);
                if (menuState == 6) {
                    setRightSoftKey(getText(8));
                }
                break;
            case 9:
                setSlot(516, 0, 0, 1026, 0, 2, true);
                setSlot(570, 0, 0, 1026, 1, 2, true);
                setSlot(571, 0, 0, 1026, 2, 2, true);
                menuTitle = null;
                menuItems[menuItemCount++] = 17;
                menuItems[menuItemCount++] = 20;
                menuItems[menuItemCount++] = 19;
                menuItems[menuItemCount++] = 21;
                menuItems[menuItemCount++] = 22;
                menuItems[menuItemCount++] = 3;
                setLeftSoftKey(getText(0), false);
                setRightSoftKey(getText(3));
                break;
            case 10:
                menuTitle = getText(17);
                menuItems[menuItemCount++] = 18;
                menuItems[menuItemCount++] = 6;
                // The cursor starts on the second entry instead of the first.
                menuCursor = 1;
                setLeftSoftKey(getText(0), false);
                setRightSoftKey(getText(1));
                break;
            case 11:
                setSlot(570, 0, 0, 1026, 1, 2, true);
                setSlot(571, 0, 0, 1026, 2, 2, true);
                menuTitle = getText(19);
                menuItems[menuItemCount++] = 14;
                menuItems[menuItemCount++] = 13;
                menuItems[menuItemCount++] = 9;
                setLeftSoftKey(getText(0), false);
                setRightSoftKey(getText(1));
                break;
            case 12:
            case 13:
                menuTitle = getText(20);
                setRightSoftKey(getText(1));
                blinkOn = true;
                blinkElapsed = 0;
                textX = 4;
                textWidth = 157;
                scrollOffset = 0;
                lineCount = 10;
                break;
            case 14:
                menuTitle = getText(22);
                textLines = new String[helpLines.length];
                lineStyles = new short[helpLineStyles.length];
                textX = 2;
                // For example, a header of 30 places the list at 30 - 6 + 30 = 54.
                textY = contentTop - 6 + 30;
                textWidth = 157;
                textHeight = contentHeight + 14 - 30;
                lineCount = helpLineCount;
                scrollOffset = 0;
                atEnd = false;
                System.arraycopy(helpLines, 0, textLines, 0, helpLines.length);
                // The copy length comes from helpLines, so helpLineStyles must be at least as long
                // as helpLines.
                System.arraycopy(helpLineStyles, 0, lineStyles, 0, helpLines.length);
                setRightSoftKey(getText(1));
                break;
            case 15: {
                menuTitle = getText(21);
                int top = contentTop - 6 + 30;
                selectFont(1);
                buildTextPages(aboutPageData, (short) 4, 6, top + 2, 155, 208 - top - footerHeight - 16 + 6, 64);
                setRightSoftKey(getText(1));
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
                setLeftSoftKey(getText(4), true);
                setRightSoftKey(getText(5));
                break;
            case 20:
                setRightSoftKey(getText(3));
                break;
            case 46:
            case 48:
                setRightSoftKey(getText(1));
                break;
            default:
                break;
        }
        setAnimState(3, true);

        // Input and the key buffer are cleared, so a key still held during the switch does not act
        // in the new state.
        menuAction = 1;
        menuReady = false;

        resetKeys();
        clearKeyQueue();
        resetTimer();


    }

    ////////////////////////////////////////////////////////////////////////////
    // 菜单与输入映射
    ////////////////////////////////////////////////////////////////////////////

    private void mapKeyToAction() {
        keyAction = 0;

        int keys;
        if ((keys = super.keyState) != 0) {
            // Every test overwrites keyAction, so when several keys are down the last match wins.
            // The 0x24008010 group has the highest priority.
            if ((keys & 0x200100) != 0) {
                keyAction = FIRE;
                // While status 8388608 is set, these keys yield 134217728 instead of FIRE.
                if (hasStatus(8388608)) {
                    keyAction = 134217728;
                }
            }

            if ((keys & 0x400020) != 0) {
                keyAction = RIGHT;
            }

            if ((keys & 0x100004) != 0) {
                keyAction = LEFT;
            }

            if ((keys & 0x40002) != 0) {
                keyAction = UP;
            }

            if ((keys & 0x1000040) != 0) {
                keyAction = DOWN;
            }

            if ((keys & 0x20000) != 0) {
                keyAction = KEY_NUM1;
            }

            if ((keys & 0x80000) != 0) {
                keyAction = KEY_NUM3;
            }

            if ((keys & 0x800000) != 0) {
                keyAction = KEY_NUM7;
            }

            if ((keys & 0x2000000) != 0) {
                keyAction = KEY_NUM9;
            }

            if ((keys & 0x10000) != 0) {
                keyAction = KEY_NUM0;
            }

            if ((keys & 0x400) != 0) {
                keyAction = KEY_STAR;
            }

            if ((keys & 8) != 0) {
                keyAction = KEY_POUND;
            }

            if ((keys & 0x8000000) != 0) {
                keyAction = 134217728;
            }

            if ((keys & 0x24008010) != 0) {
                keyAction = 536870912;
            }
        }

    }

    private String getText(int index) {
        return getString(index);
    }

    private static void setStatus(int mask, boolean enable) {
        // The bits are cleared first and then set, so a mask with several bits sets or clears all
        // of them together.
        statusFlags &= ~mask;
        if (enable) {
            statusFlags |= mask;
        }

    }

    private static boolean hasStatus(int mask) {
        if ((statusFlags & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setOption(int mask, boolean enable) {
        // This follows the same clear-then-set rule as setStatus.
        optionFlags &= ~mask;
        if (enable) {
            optionFlags |= mask;
        }

    }


    private static boolean hasOption(int flag) {
        if ((optionFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private void handleSoftKeys() {
        boolean action = false;

        // Bit 0x8000000 triggers the left soft key's action and bit 0x20000000 the right one's,
        // each only while that label is set. The action depends on menuState and, when it is 1, on
        // currentState. Both actions can run in one call.
        if ((keyAction & 0x8000000) != 0 && leftSoftKeyLabel != null) {
            switch (menuState) {
                case 1:
                    if (currentState == 8) {
                        if (dialogState < 2) {
                            setDialogState(2, true);
                        }
                    } else if (currentState == 6) {
                        if (pauseMenuItems[menuCursor] == 8) {
                            if (hasStatus(0x01000000)) {
                                saveRecord(0);
                            }

                            returnState = 9;
                            requestState(8, 3);
                        } else if (pauseMenuItems[menuCursor] == 30) {
                            requestState(1, 0);
                        } else {
                            if (hasStatus(0x01000000)) {
                                saveRecord(0);
                            }

                            exitApp();
                        }
                    } else if ((currentState == 7) || (currentState == 9)) {
                        if (dialogState < 2) {
                            setDialogState(2, true);
                        }
                    } else if (currentState == 5) {
                        selectMenuItem();
                    }

                    break;
                case 2:
                case 3:
                case 9:
                case 10:
                case 11:
                case 49:
                    selectMenuItem();
                    break;
                case 6:
                    prepareNextLevel(-1);
                    break;
                case 7:
                    returnState = 13;
                    requestState(8, 3);
                    break;
                case 8:
                    if (loadingMode == 2) {
                        requestState(1, 0);
                    }

                    break;
                case 16:
                    exitApp();
                    break;
                case 17:
                    // The MIN_VALUE status is cleared first so that the resetProgress argument
                    // reads the updated value.
                    if (hasStatus(0x00080000)) {
                        setStatus(Integer.MIN_VALUE, false);
                    }

                    resetProgress(!hasStatus(Integer.MIN_VALUE), false);
                    initLevel(0, 0);
                    break;
                case 18:
                    setStatus(0x00080000, true);
                    pendingTips = 65535;
                    saveRecord(0);
                    requestState(9, 0);
                    break;
                case 19:
                    resetProgress(true, true);
                    requestState(9, 0);
                    break;
                default:
                    break;
            }

            action = true;
        }

        if ((keyAction & 0x20000000) != 0 && rightSoftKeyLabel != null) {
            switch (menuState) {
                case 1:
                    if (currentState == 8) {
                        returnState = 9;
                        requestState(8, 3);
                    } else {
                        togglePause();
                    }

                    break;
                case 2:
                case 3:
                    requestState(16, 0);
                    break;
                case 6:
                case 8:
                    returnState = 9;
                    requestState(8, 3);
                    break;
                case 9:
                    requestState(16, 0);
                    break;
                case 10:
                case 13:
                    requestState(9, 0);
                    break;
                case 11:
                    setAnimState(4, true);
                    menuAction = 2;
                    menuReady = false;
                    nextState = 9;
                    break;
                case 20:
                    exitApp();
                    break;
                default:
                    // When menuState is 15, the text pages are also cleared before returning to
                    // previousState.
                    if (menuState == 15) {
                        clearTextPages();
                    }

                    requestState(previousState, 0);
                    break;
            }

            action = true;
        }

        // After any action the keys are reset and keyAction is cleared, so one press
        // is handled only once.
        if (action) {
            resetKeys();
            clearKeyQueue();
            keyAction = 0;
        }
    }

    private void drawSoftKeyLabel(Graphics graphics, String text, boolean leftSide, boolean showText) {
        Sprite left = frames[0];
        Sprite right = frames[2];
        Sprite middle = frames[1];

        int i;
        int width = stringWidth(text);
        // Uses one more segment than the text needs, so the frame is always wider than the text.
        // Example: 50 px of text with 16 px segments gives 4 segments, 64 px, plus both caps.
        int segments = width / middle.width + 1;
        int middleWidth = segments * middle.width;
        int fullWidth = middleWidth + (left.width << 1);
        // The left label's box sits at the left edge; otherwise the box is right-aligned to the 176
        // px width.
        int boxX = leftSide ? 0 : ((176 - fullWidth));
        int y = 208;
        left.draw(graphics, boxX, y, 0);
        int startX = boxX + left.width;
        int x = startX;

        for (i = 0; i < segments; ++i) {
            middle.draw(graphics, x, y, 0);
            x += middle.width;
        }

        right.draw(graphics, x, y, 0);
        if (showText) {
            // Centres the text in the middle section; with the numbers above it starts 7 px in.
            x = startX + ((middleWidth - width + 1) >> 1);
            // Subtraction binds before the shift, so this is (16 - fontHeight) / 2, which centres
            // one line in 16 px.
            y = 192 + (16 - fontHeight >> 1) + 2;
            drawString(graphics, text, x, y - 1, 20);
        }
    }

    private void drawSoftKeyBar(Graphics graphics) {
        // The HUD is redrawn only while status 0x800 is set. The flag is cleared at the end, and
        // setLeftSoftKey, setRightSoftKey and clearSoftKeys set it again.
        if (hasStatus(0x00000800) && frames != null) {
            Sprite horizontalSlice = frames[3];
            int x = 0;
            int y = 208;
            // Rounds up so the strip reaches the right edge. Example: 24 px slices give (176 + 23)
            // / 24 = 8 tiles.
            int count = (176 + horizontalSlice.width - 1) / horizontalSlice.width;

            int i;
            for (i = 0; i < count; ++i) {
                horizontalSlice.draw(graphics, x, y, 0);
                x += horizontalSlice.width;
            }

            selectFont(1);

            if (leftSoftKeyLabel != null) {
                drawSoftKeyLabel(graphics, leftSoftKeyLabel, true, hasStatus(0x04000000));
            }

            if (rightSoftKeyLabel != null) {
                drawSoftKeyLabel(graphics, rightSoftKeyLabel, false, true);
            }

            setStatus(0x00000800, false);
        }
    }

    private static void clearSoftKeys() {
        leftSoftKeyLabel = null;
        rightSoftKeyLabel = null;
        setStatus(0x00000800, true);
        setStatus(0x00800000, false);
    }

    private static void setLeftSoftKey(String text, boolean fireAsSoftKey) {
        leftSoftKeyLabel = text;
        // 67110912 is 0x04000800. It requests a HUD redraw and also lets drawSoftKeyBar draw the
        // left label text.
        setStatus(67110912, true);
        setStatus(0x00800000, fireAsSoftKey);
    }

    private static void setRightSoftKey(String text) {
        rightSoftKeyLabel = text;
        setStatus(0x00000800, true);
    }

    private static void initSprites() {
        spriteBoardX = new short[64];
        spriteBoardY = new short[64];
        spriteElapsed = new short[64];
        spriteAnimId = new byte[64];
        spriteAnimSet = new short[64];
        spriteSlotKey = new short[64];
        spriteOffX = new short[64];
        spriteOffY = new short[64];
        spriteTimer = new short[64];
        // A spriteAnimId of -1 marks a free slot, and addSprite and every loop over the 64 slots
        // rely on it.
        fillByteArray(spriteAnimId, 0, -1);
    }

    /**
     * After this call, no sprite method may run until initSprites allocates the arrays again.
     */
    private static void freeSprites() {
        spriteBoardX = null;
        spriteBoardY = null;
        spriteElapsed = null;
        spriteAnimId = null;
        spriteAnimSet = null;
        spriteSlotKey = null;
        spriteOffX = null;
        spriteOffY = null;
        spriteTimer = null;
    }

    private int addSprite(int x, int y, int kind, int delay, int variant) {
        int i;
        int index = -1;

        // Takes the lowest free slot.
        for (i = 0; i < spriteAnimId.length && index == -1; ++i) {
            if (spriteAnimId[i] == -1) {
                index = i;
            }
        }

        int animId = -1;
        int animSetId = 3072;
        int slotKey = 0;

        switch (kind) {
            case 0:
                animId = 15;
                slotKey = 4132;
                break;

            case 1:
                animId = 1;
                slotKey = 1061;

                if (variant == 1 || variant == 0) {
                    animId = 2;
                    slotKey = 1062;
                }

                animSetId = 3073;
                break;

            case 2:
                animId = 7;
                slotKey = 4138;
                break;

            case 3:
                animId = 6;
                slotKey = 4137;
                break;

            case 4:
                animId = 9 + variant;
                slotKey = 4139;
                break;

            case 6:
                animId = 1;
                slotKey = 4143;
                break;

            default:
                break;
        }

        // Unknown kinds, such as 5, return -1 before any slot is written.
        if (animId == -1) {
            return -1;
        }

        spriteTimer[index] = (short) delay;
        spriteAnimId[index] = (byte) animId;
        spriteAnimSet[index] = (short) animSetId;
        spriteSlotKey[index] = (short) slotKey;

        spriteBoardX[index] = (short) x;
        spriteBoardY[index] = (short) y;
        spriteElapsed[index] = 0;
        // Offsets are zeroed first, so the values copied from animDx and animDy after
        // setSpriteAnimAt are the starting offsets.
        spriteOffX[index] = 0;
        spriteOffY[index] = 0;
        setSpriteAnimAt(slotOf(slotKey), animSetId, animId, 0, false);
        spriteOffX[index] = (short) super.animDx;
        spriteOffY[index] = (short) super.animDy;

        return index;
    }

    private void removeSprite(int index) {
        // Out-of-range indices are ignored, including the -1 that hintSprite holds when no hint is
        // shown.
        if (index >= 0 && index < 64) {
            // The old screen area is invalidated only when slotOf gives a positive slot, but the
            // slot is freed either way.
            if (slotOf(spriteSlotKey[index]) > 0) {
                loadSpriteBounds(slotOf(spriteSlotKey[index]));
                addDirtyRect(boundsX + spriteBoardX[index] + spriteOffX[index], boundsY + spriteBoardY[index] + spriteOffY[index], boundsWidth, boundsHeight);
            }

            spriteAnimId[index] = -1;
        }
    }

    private void removeAllSprites() {
        int i;
        for (i = 63; i >= 0; i--) {
            removeSprite(i);
        }
    }

    private void updateSprites(int delta) {
        // A zero delta changes nothing.
        if (delta == 0) {
            return;
        }

        for (int i = 0; i < 64; ++i) {
            if (spriteAnimId[i] != -1) {
                // spriteTimer is a start delay. The sprite neither animates nor draws until it
                // reaches zero, and it is held at zero afterwards.
                spriteTimer[i] -= delta;

                if (spriteTimer[i] <= 0) {
                    spriteTimer[i] = 0;
                    int slot = slotOf(spriteSlotKey[i]);
                    // The area is invalidated both before and after the step, so the old and the
                    // new frame positions are both redrawn.
                    setSpriteAnimAt(slot, spriteAnimSet[i], spriteAnimId[i], spriteElapsed[i], true);
                    loadSpriteBounds(slot);
                    addDirtyRect(boundsX + spriteBoardX[i] + spriteOffX[i], boundsY + spriteBoardY[i] + spriteOffY[i], boundsWidth, boundsHeight);

                    // A false return ends the animation and frees the slot.
                    if (!advanceSprite(slot, delta)) {
                        removeSprite(i);
                    } else {
                        loadSpriteBounds(slot);
                        addDirtyRect(boundsX + spriteBoardX[i] + spriteOffX[i], boundsY + spriteBoardY[i] + spriteOffY[i], boundsWidth, boundsHeight);
                    }

                    // spriteElapsed and the accumulated offsets feed the next setSpriteAnimAt call
                    // for this sprite.
                    spriteElapsed[i] = (short) spriteAnimTime(slot);
                    spriteOffX[i] = (short) (spriteOffX[i] + super.animDx);
                    spriteOffY[i] = (short) (spriteOffY[i] + super.animDy);
                }
            }
        }
    }

    private void drawAllSprites(Graphics graphics) {
        for (int i = 0; i < 64; ++i) {
            if (spriteAnimId[i] != -1 && spriteTimer[i] <= 0) {
                // The sprite's board position, without the screen origin.
                short boardX = spriteBoardX[i];
                short boardY = spriteBoardY[i];
                short offX = spriteOffX[i];
                short offY = spriteOffY[i];

                if (isOnScreen(boardX + offX, boardY + offY)) {
                    int slot = slotOf(spriteSlotKey[i]);
                    Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
                    setSpriteAnimAt(slot, spriteAnimSet[i], spriteAnimId[i], spriteElapsed[i], true);
                    drawAnimation(graphics, sprites, slotFrames[slot], boardX + offX - cameraX, boardY + offY - cameraY, 0);
                }
            }
        }
    }

    private static void storeCurrentSlot() {
        if (chainSlot < 0 || chainSlot >= chainSlots.length) {
            return;
        }

        // Packs chainCell into the top 16 bits, chainTimer into bits 6-15 and chainIndex into bits
        // 0-2. loadSlot reads back with the same widths, so chainIndex must stay within 0-7 and
        // chainTimer within 0-1023. Example: cell 5, timer 3, index 2 gives 327680 + 192 + 2 =
        // 327874.
        chainSlots[chainSlot] = chainCell << 16 | chainTimer << 6 | chainIndex;
    }

    private static void loadSlot(int index, int cell, boolean remove) {
        if (index == -1) {
            for (int i = 0; i < 4; ++i) {
                // With index -1 the first four slots are searched for cell. chainCell is
                // overwritten on each try, and if nothing matches, chainSlot keeps its previous
                // value.
                chainCell = (chainSlots[i] & 0xFFFF0000) >> 16;

                if (chainCell == cell) {
                    chainSlot = i;
                    break;
                }
            }
        } else {
            chainSlot = index;
        }

        if (chainSlot < 0 || chainSlot >= chainSlots.length) {
            return;
        }

        chainIndex = chainSlots[chainSlot] & 7;
        chainTimer = (chainSlots[chainSlot] & 0x0000FFC0) >>> 6;
        chainCell = (chainSlots[chainSlot] & 0xFFFF0000) >> 16;

        // Removing shifts the later entries down one place so the used slots stay at the front.
        // chainSlotCount is lowered but never goes below zero.
        if (remove) {
            chainSlots[chainSlot] = 0;

            if (chainSlot < (chainSlots.length - 1)) {
                System.arraycopy(chainSlots, chainSlot + 1, chainSlots, chainSlot, chainSlots.length - chainSlot - 1);
                chainSlots[chainSlots.length - 1] = 0;
            }

            chainSlotCount--;

            if (chainSlotCount < 0) {
                chainSlotCount = 0;
            }
        }
    }

    // Each cell is stored in three ints, one cellCount apart.
    private static void unpackCell(int index) {
        // First int: cellAnimId sits in the low byte and is read back signed; cellAnimTime fills
        // the upper 24 bits and is read unsigned.
        cellAnimId = (byte) cellSpriteData[index];
        cellAnimTime = cellSpriteData[index] >>> 8;
        index += cellCount;
        // Second int: cellSpriteId is in the low 16 bits, unsigned through the char cast;
        // cellSlotKey is in the high 16 bits, signed.
        cellSpriteId = (char) cellSpriteData[index];
        cellSlotKey = cellSpriteData[index] >> 16;
        index += cellCount;
        // Third int: two signed 16-bit offsets. Example: X -3 and Y 5 are stored as 0xFFFD0005 and
        // come back as -3 and 5.
        animOffsetX = cellSpriteData[index] >> 16;
        animOffsetY = (short) cellSpriteData[index];
    }

    private static void packCell(int index) {
        // cellAnimId is ORed in unmasked, so it must lie in 0-255 for cellAnimTime to survive the
        // round trip.
        cellSpriteData[index] = cellAnimTime << 8 | cellAnimId;
        index += cellCount;
        cellSpriteData[index] = cellSlotKey << 16 | cellSpriteId;
        index += cellCount;
        // The char cast keeps a negative animOffsetY from spilling into the X half.
        cellSpriteData[index] = animOffsetX << 16 | (char) animOffsetY;
    }

    /**
     * Sets minRow to maxRow and minCol to maxCol to the visible rows and columns widened by the
     * given margins (negative margins shrink them), clamped to the board.
     */
    private static void setScanBounds(int rowsBefore, int rowsAfter, int colsBefore, int colsAfter) {
        minRow = Math.max(visibleFirstRow - rowsBefore, 0);
        minCol = Math.max(visibleFirstCol - colsBefore, 0);
        maxRow = Math.min(visibleLastRow + rowsAfter, mapRows - 1);
        maxCol = Math.min(visibleLastCol + colsAfter, mapCols - 1);
    }

    private void findMatches() {
        for (int i = cellCount - 1; i >= 0; i--) {
            cellMask[i] = (byte) getCellTile(i);
        }

        setScanBounds(0, 0, 0, 0);

        // New runs are appended after the ones already stored by earlier calls.
        int verticalCount = verticalRunCount;
        int horizontalCount = horizontalRunCount;

        // Horizontal runs of three or more equal cells.
        boolean found;
        do {
            found = false;
            boolean restart = false;

            for (int col = minCol; col <= maxCol && !restart; col++) {
                for (int row = minRow; row <= maxRow && !restart; row++) {
                    int cell = row * mapCols + col;
                    byte type = cellMask[cell];

                    // A cell with flag 64, 1024 or 16384, or of type 7, can neither start nor
                    // extend a run.
                    if (type >= 0 && !hasCellFlag(cell, 64) && !hasCellFlag(cell, CELL_ENEMY) && !hasCellFlag(cell, 16384) && getCellState(cell) != 7) {
                        // Consumed cells are set to -1 so that no later pass starts or extends a
                        // run through them.
                        cellMask[cell] = -1;
                        // len counts the cells after the first, so len 2 means a run of three.
                        int len = 0;

                        // Runs stop at maxCol, so a line that crosses the scan bounds is only
                        // counted inside them.
                        for (int next = col + 1; next <= maxCol; next++) {
                            int nextCell = row * mapCols + next;

                            if (cellMask[nextCell] != type || hasCellFlag(nextCell, 64) || hasCellFlag(nextCell, CELL_ENEMY) || hasCellFlag(nextCell, 16384) || getCellState(nextCell) == 7) {
                                break;
                            }

                            cellMask[nextCell] = -1;
                            len++;
                        }

                        if (len >= 2) {
                            if (horizontalCount < 32) {
                                // Run record layout: type from bit 24 up, row in bits 16-23, last
                                // column in bits 8-15, first column in bits 0-7. Bit 30 marks a
                                // run not yet applied; bit 31 marks a run of five or more.
                                // Example: type 2, row 3, columns 1-3 gives 0x02030301, which
                                // becomes 0x42030301 with bit 30 set.
                                horizontalRuns[horizontalCount] = type << 24 | row << 16 | col + len << 8 | col;
                                horizontalRuns[horizontalCount] |= 0x40000000;

                                if (len >= 4) {
                                    horizontalRuns[horizontalCount] |= 0x80000000;
                                }

                                horizontalCount++;
                            }

                            // After each recorded run the scan restarts from the start of the
                            // bounds, and the do-while ends once a full pass finds nothing. Runs
                            // beyond the 32-entry limit are still consumed but not recorded.
                            restart = true;
                            found = true;
                        }
                    }
                }
            }
        } while (found);

        // Reloaded because the horizontal pass marked its cells -1, and a cell may belong to both
        // a horizontal and a vertical run.
        for (int i = cellCount - 1; i >= 0; i--) {
            cellMask[i] = (byte) getCellTile(i);
        }

        // Vertical runs of three or more equal cells.
        do {
            found = false;
            boolean restart = false;

            for (int row = minRow; row <= maxRow && !restart; row++) {
                for (int col = minCol; col <= maxCol && !restart; col++) {
                    int cell = row * mapCols + col;
                    byte type = cellMask[cell];

                    if (type >= 0 && !hasCellFlag(cell, 64) && !hasCellFlag(cell, CELL_ENEMY) && !hasCellFlag(cell, 16384) && getCellState(cell) != 7) {
                        cellMask[cell] = -1;
                        int len = 0;

                        for (int next = row + 1; next <= maxRow; next++) {
                            int nextCell = next * mapCols + col;

                            if (cellMask[nextCell] != type || hasCellFlag(nextCell, 64) || hasCellFlag(nextCell, CELL_ENEMY) || hasCellFlag(nextCell, 16384) || getCellState(nextCell) == 7) {
                                break;
                            }

                            cellMask[nextCell] = -1;
                            len++;
                        }

                        if (len >= 2) {
                            if (verticalCount < 32) {
                                // Same layout as the horizontal record, with the column in bits
                                // 16-23 and the row range in the low two bytes.
                                verticalRuns[verticalCount] = type << 24 | col << 16 | row + len << 8 | row;
                                verticalRuns[verticalCount] |= 0x40000000;

                                if (len >= 4) {
                                    verticalRuns[verticalCount] |= 0x80000000;
                                }

                                verticalCount++;
                            }

                            restart = true;
                            found = true;
                        }
                    }
                }
            }
        } while (found);

        int longest = -1;

        if (horizontalCount > 0) {
            for (int i = 0; i < horizontalCount && i < 32; i++) {
                // Only runs that still carry bit 30 are applied. Clearing the bit keeps older
                // entries from being flagged again on later calls.
                if ((horizontalRuns[i] & 0x40000000) != 0) {
                    horizontalRuns[i] &= 0xbfffffff;

                    int first = horizontalRuns[i] & 0xff;
                    int last = (horizontalRuns[i] & 0xff00) >> 8;
                    int row = (horizontalRuns[i] & 0xff0000) >> 16;
                    int len = last - first + 1;

                    for (int col = first; col <= last; col++) {
                        setCellState(row * mapCols + col, 6, 0, 0);
                    }

                    if (len > longest) {
                        longest = len;
                    }
                }
            }

            horizontalRunCount = horizontalCount;
        }

        if (verticalCount > 0) {
            for (int i = 0; i < verticalCount && i < 32; i++) {
                if ((verticalRuns[i] & 0x40000000) != 0) {
                    verticalRuns[i] &= 0xbfffffff;

                    int first = verticalRuns[i] & 0xff;
                    int last = (verticalRuns[i] & 0xff00) >> 8;
                    int col = (verticalRuns[i] & 0xff0000) >> 16;
                    int len = last - first + 1;

                    for (int row = first; row <= last; row++) {
                        setCellState(row * mapCols + col, 6, 0, 0);
                    }

                    if (len > longest) {
                        longest = len;
                    }
                }
            }

            verticalRunCount = verticalCount;
        }

        if (longest != -1) {
            Math.min(longest - 3, 2);
        }
    }

    private boolean findHint() {
        // Tries up to 24 entries per call, continuing round-robin from where the previous call
        // stopped. scanMoves sets moveIndex to -1, so the first try after a scan is entry 0.
        for (int i = 0; i < 24; i++) {
            moveIndex++;

            if (moveIndex >= moveCount) {
                moveIndex = 0;
            }

            if (moves[moveIndex] != 0) {
                int row = (moves[moveIndex] & 0xff0000) >> 16;
                int col = (moves[moveIndex] & 0xff00) >> 8;
                int type = moves[moveIndex] & 0xff;

                // Offset to the second cell: type 3 is one column right, type 1 is one row down,
                // and types 0 and 2 use the same cell.
                int dx = type == 2 ? 0 : 1;
                int dy = 0;

                if (type == 1 || type == 0) {
                    dx = 0;
                    dy = type == 0 ? 0 : 1;
                }

                int otherRow = row + dy;
                int otherCol = col + dx;

                if (!hasCellFlagAt(otherRow, otherCol, 128) && !isBlocked(-1, otherRow, otherCol)
                        && !isBlocked(-1, row, col) && !hasCellFlagAt(row, col, 128)) {
                    int cellX = otherCol * 16;
                    int cellY = otherRow * 16;

                    // The box covers that cell plus the one to its left, or the one above it for
                    // types 0 and 1, inset 4 px on each side. Example: type 3 at row 2, column 4
                    // gives cell (80, 32) and box (68, 36)-(92, 44).
                    boundsBuffer[0] = cellX - 16;
                    boundsBuffer[1] = cellY;

                    if (type == 1 || type == 0) {
                        boundsBuffer[0] = cellX;
                        boundsBuffer[1] = cellY - 16;
                    }

                    boundsBuffer[0] += 4;
                    boundsBuffer[1] += 4;
                    boundsBuffer[2] = cellX + 16 - 4;
                    boundsBuffer[3] = cellY + 16 - 4;

                    // The hint is shown only if the whole box lies inside the 176 by 154 view at
                    // the camera.
                    if (boundsBuffer[0] >= cameraX && boundsBuffer[2] <= cameraX + 176
                            && boundsBuffer[1] >= cameraY && boundsBuffer[3] <= cameraY + 154) {
                        // Kind 1 uses a different animation for types 0 and 1 than for the
                        // horizontal types.
                        hintSprite = addSprite(cellX, cellY, 1, 0, type);
                        return true;
                    }

                    // Not visible: drop this move from the list.
                    int remaining = moves.length - moveIndex - 1;
                    // The shift covers the rest of the whole array. moveCount then drops by one and
                    // the freed entry is zeroed. Moves that fail the blocked checks stay in the
                    // list.
                    if (remaining > 0) {
                        System.arraycopy(moves, moveIndex + 1, moves, moveIndex, remaining);
                    }

                    moveCount--;
                    moves[moveCount] = 0;
                }
            }
        }

        return false;
    }

    private void clearHint() {
        removeSprite(hintSprite);

        hintTimer = 0;
        hintSprite = -1;

        setStatus(0x00000200, false);
    }

    private boolean tryAddMove(int origin, int firstMatch, int secondMatch, int swapWith, int cellRow, int colCell, int type) {
        // The list is capped at 24 entries.
        if (moveCount + 1 <= 24) {
            int firstCell = neighborIndexes[firstMatch];
            int secondCell = neighborIndexes[secondMatch];
            int swapCell = neighborIndexes[swapWith];

            // The origin and both match cells must share a type. The match cells must lack flags
            // 1, 1024 and 16384. The swap cell must exist, must not be blocked and must lack flag
            // 128.
            if (firstCell != -1 && secondCell != -1 && swapCell != -1 && neighborTypes[origin] == neighborTypes[firstMatch]
                    && neighborTypes[origin] == neighborTypes[secondMatch] && !hasCellFlag(firstCell, CELL_SOLID) && !hasCellFlag(secondCell, CELL_SOLID)
                    && !hasCellFlag(firstCell, CELL_ENEMY) && !hasCellFlag(secondCell, CELL_ENEMY) && !hasCellFlag(firstCell, 16384) && !hasCellFlag(secondCell, 16384)
                    && neighborIndexes[swapWith] != -1 && !isBlocked(swapCell, 0, 0) && !hasCellFlag(swapCell, 128)) {
                // Move record layout: row in bits 16-23, column in bits 8-15, type in the low
                // byte. findHint decodes it the same way and treats 0 as an empty entry.
                moves[moveCount++] = cellRow << 16 | colCell << 8 | type;
                return true;
            }
        }

        return false;
    }

    // Neighbour slots: 0-3 row above (left, centre, right, right+1), 5 left, 6 centre,
    // 7-9 right, 10-13 row below (left, centre, right, right+1), 16 two rows below.
    private void scanMoves() {
        moveCount = 0;
        moveIndex = -1;

        fillIntArray(moves, 0, 0);
        fillIntArray(neighborIndexes, 0, -1);
        fillByteArray(neighborTypes, 0, -1);

        // The search covers only the drawn range, clamped to the board. Neighbours outside that
        // range get index -1, so a move needing a cell beyond the range is not found.
        int minRow = Math.max(firstRow, 0);
        int minCol = Math.max(firstCol, 0);
        int maxRow = Math.min(lastRow, mapRows - 1);
        int maxCol = Math.min(lastCol, mapCols - 1);

        for (int row = minRow; row <= maxRow && moveCount < 24; row++) {
            for (int col = minCol; col <= maxCol && moveCount < 24; col++) {
                neighborIndexes[6] = row * mapCols + col;
                neighborTypes[6] = (byte) getCellTile(neighborIndexes[6]);

                if (neighborTypes[6] >= 0 && !hasCellFlag(neighborIndexes[6], 64) && !hasCellFlag(neighborIndexes[6], CELL_ENEMY)
                        && !hasCellFlag(neighborIndexes[6], 16384)) {
                    neighborIndexes[0] = row - 1 >= minRow && col - 1 >= minCol ? (row - 1) * mapCols + (col - 1) : -1;
                    neighborTypes[0] = (byte) getCellTile(neighborIndexes[0]);
                    neighborIndexes[1] = row - 1 >= minRow ? (row - 1) * mapCols + col : -1;
                    neighborTypes[1] = (byte) getCellTile(neighborIndexes[1]);
                    neighborIndexes[2] = row - 1 >= minRow && col + 1 <= maxCol ? (row - 1) * mapCols + (col + 1) : -1;
                    neighborTypes[2] = (byte) getCellTile(neighborIndexes[2]);
                    neighborIndexes[3] = row - 1 >= minRow && col + 2 <= maxCol ? (row - 1) * mapCols + (col + 2) : -1;
                    neighborTypes[3] = (byte) getCellTile(neighborIndexes[3]);
                    neighborIndexes[5] = col - 1 >= minCol ? row * mapCols + (col - 1) : -1;
                    neighborTypes[5] = (byte) getCellTile(neighborIndexes[5]);
                    neighborIndexes[7] = col + 1 <= maxCol ? row * mapCols + (col + 1) : -1;
                    neighborTypes[7] = (byte) getCellTile(neighborIndexes[7]);
                    neighborIndexes[8] = col + 2 <= maxCol ? row * mapCols + (col + 2) : -1;
                    neighborTypes[8] = (byte) getCellTile(neighborIndexes[8]);
                    neighborIndexes[9] = col + 3 <= maxCol ? row * mapCols + (col + 3) : -1;
                    neighborTypes[9] = (byte) getCellTile(neighborIndexes[9]);
                    neighborIndexes[10] = row + 1 <= maxRow && col - 1 >= minCol ? (row + 1) * mapCols + (col - 1) : -1;
                    neighborTypes[10] = (byte) getCellTile(neighborIndexes[10]);
                    neighborIndexes[11] = row + 1 <= maxRow ? (row + 1) * mapCols + col : -1;
                    neighborTypes[11] = (byte) getCellTile(neighborIndexes[11]);
                    neighborIndexes[12] = row + 1 <= maxRow && col + 1 <= maxCol ? (row + 1) * mapCols + (col + 1) : -1;
                    neighborTypes[12] = (byte) getCellTile(neighborIndexes[12]);
                    neighborIndexes[13] = row + 1 <= maxRow && col + 2 <= maxCol ? (row + 1) * mapCols + (col + 2) : -1;
                    neighborTypes[13] = (byte) getCellTile(neighborIndexes[13]);
                    neighborIndexes[16] = row + 2 <= maxRow ? (row + 2) * mapCols + col : -1;
                    neighborTypes[16] = (byte) getCellTile(neighborIndexes[16]);

                    tryAddMove(6, 8, 9, 7, row, col, 3);
                    tryAddMove(6, 7, 9, 8, row, col + 2, 3);
                    tryAddMove(6, 2, 12, 7, row, col, 3);
                    tryAddMove(6, 2, 11, 1, row - 1, col, 3);
                    tryAddMove(6, 1, 12, 11, row + 1, col, 3);
                    tryAddMove(6, 0, 10, 5, row, col, 2);
                    tryAddMove(6, 0, 11, 1, row - 1, col, 2);
                    tryAddMove(6, 7, 3, 8, row, col + 2, 0);
                    tryAddMove(6, 7, 0, 5, row, col - 1, 0);
                    tryAddMove(6, 0, 2, 1, row, col, 0);
                    tryAddMove(6, 8, 2, 7, row, col + 1, 0);
                    tryAddMove(6, 2, 3, 1, row, col, 0);
                    tryAddMove(6, 7, 13, 8, row, col + 2, 1);
                    tryAddMove(6, 7, 10, 5, row, col - 1, 1);
                    tryAddMove(6, 10, 12, 11, row, col, 1);
                    tryAddMove(6, 8, 12, 7, row, col + 1, 1);
                    tryAddMove(6, 12, 13, 11, row, col, 1);
                    tryAddMove(6, 1, 10, 11, row + 1, col - 1, 3);
                    tryAddMove(6, 1, 16, 11, row + 1, col, 1);
                    tryAddMove(11, 1, 16, 6, row, col, 0);
                }
            }
        }
    }

    /**
     * Main puzzle/match game screen canvas.
     */

    private boolean scoreRuns() {
        if (horizontalRunCount == 0 && verticalRunCount == 0) return false;
        // This must be evaluated before matchRound is incremented at the end.
        boolean chained = matchRound > swapCount;
        // Each run packs start (bits 0-7), end (8-15), line (16-23), tile (24-27) and a special flag (bit 31).
        for (int run = horizontalRunCount - 1; run >= 0; run--) {
            int runStart = horizontalRuns[run] & 0xff;
            int line = (horizontalRuns[run] & 0xff0000) >> 16;
            // Both ends of a run are inclusive. A run from column 2 to 4 has length 3.
            int length = ((horizontalRuns[run] & 0xff00) >> 8) - runStart + 1;
            int flagged = (horizontalRuns[run] & 0x80000000) != 0 ? 1 : 0;
            for (int offset = length - 1; offset >= 0; offset--) {
                int cell = line * mapCols + runStart + offset;
                if (flagged != 0 && markCell(cell, 14)) {
                    // In a flagged run the cells are scanned from the end. The first cell that is
                    // not yet marked becomes kind 14 and stops the scan, so the rest of that run
                    // skips the tipTargets check.
                    break;
                }
                if (isTipPending(65536) && (cell == tipTargets[0] || cell == tipTargets[2] || cell == tipTargets[4])) {
                    removeSprite(tipTargets[1]);
                    removeSprite(tipTargets[3]);
                    removeSprite(tipTargets[5]);
                    // 65568 is 65536 + 32, so both bits are passed in one call.
                    setTipPending(65568, false);
                    if (levelNumber == 0) {
                        setTipPending(64, true);
                    }
                }
            }
            int tile = (horizontalRuns[run] & 0xf000000) >> 24;
            chargePower(tile, 1);
            if (canHitEnemy() && tile == enemyTile) {
                setEnemyPhase(3);
            }
            // Horizontal runs are drawn at the run's centre x and the row's top y. Start 2 with
            // length 3 gives x = 32 + 24 = 56.
            addScore(false, length, runStart * 16 + 8 * length, line * 16, chained);
            // Tiles 7, 6 and 5 clear tip flags 256, 512 and 1024 respectively, and only if the
            // flag is set.
            if (tile >= 5) {
                if (tile == 7 && isTipPending(256)) {
                    setTipPending(256, false);
                } else if (tile == 6 && isTipPending(512)) {
                    setTipPending(512, false);
                } else if (tile == 5 && isTipPending(1024)) {
                    setTipPending(1024, false);
                }
            }
        }
        for (int run = verticalRunCount - 1; run >= 0; run--) {
            int runStart = verticalRuns[run] & 0xff;
            int line = (verticalRuns[run] & 0xff0000) >> 16;
            int length = ((verticalRuns[run] & 0xff00) >> 8) - runStart + 1;
            int flagged = (verticalRuns[run] & 0x80000000) != 0 ? 1 : 0;
            for (int offset = length - 1; offset >= 0; offset--) {
                int cell = (runStart + offset) * mapCols + line;
                if (flagged != 0 && markCell(cell, 14)) {
                    break;
                }
                if (isTipPending(65536) && (cell == tipTargets[0] || cell == tipTargets[2] || cell == tipTargets[4])) {
                    removeSprite(tipTargets[1]);
                    removeSprite(tipTargets[3]);
                    removeSprite(tipTargets[5]);
                    setTipPending(65568, false);
                    if (levelNumber == 0) {
                        setTipPending(64, true);
                    }
                }
            }
            int tile = (verticalRuns[run] & 0xf000000) >> 24;
            chargePower(tile, 1);
            if (canHitEnemy() && tile == enemyTile) {
                setEnemyPhase(3);
            }
            // Vertical runs are drawn at the column's centre x and the run's centre y.
            addScore(false, length, line * 16 + 8, runStart * 16 + 8 * length, chained);
            if (tile >= 5) {
                if (tile == 7 && isTipPending(256)) {
                    setTipPending(256, false);
                } else if (tile == 6 && isTipPending(512)) {
                    setTipPending(512, false);
                } else if (tile == 5 && isTipPending(1024)) {
                    setTipPending(1024, false);
                }
            }
        }
        hintTimer = 0;
        horizontalRunCount = 0;
        verticalRunCount = 0;
        // Both run arrays are cleared at indices 31 to 0, so each must hold at least 32 entries.
        for (int run = 31; run >= 0; run--) {
            horizontalRuns[run] = 0;
            verticalRuns[run] = 0;
        }
        matchRound++;
        return true;
    }

    private static int adjacentLinkKind(int rowA, int colA, int rowB, int colB) {
        // Returns 1 when the second cell is directly above or below the first, and 2 when it is
        // directly left or right. Only the first cell is checked against the draw range.
        if (rowA == -1 || colA == -1 || rowB == -1 || colB == -1) return 0;
        if (rowA < firstRow || rowA > lastRow || colA < firstCol || colA > lastCol) return 0;
        if (colA == colB && (rowA - 1 == rowB || rowA + 1 == rowB)) {
            return 1;
        }
        if (rowA == rowB && (colA - 1 == colB || colA + 1 == colB)) {
            return 2;
        }
        return 0;
    }

    private static boolean isMatchingPair(int tile, int rowA, int colA, int rowB, int colB) {
        setScanBounds(0, 0, 0, 0);
        // Both cells must lie inside minRow..maxRow and minCol..maxCol. Cells outside these bounds
        // never count as a match.
        if (rowA < minRow || rowA > maxRow || colA < minCol || colA > maxCol || rowB < minRow || rowB > maxRow || colB < minCol || colB > maxCol) {
            return false;
        }
        int cellA = rowA * mapCols + colA;
        int cellB = rowB * mapCols + colB;
        // Both cells must hold the given tile and be free of flags 1024, 16384 and 64.
        return tile == getCellTile(cellA) && tile == getCellTile(cellB) && !hasCellFlag(cellA, CELL_ENEMY) && !hasCellFlag(cellB, CELL_ENEMY) && !hasCellFlag(cellA, 16384) && !hasCellFlag(cellB, 16384) && !hasCellFlag(cellA, 64) && !hasCellFlag(cellB, 64);
    }

    private boolean swapMakesRun(int rowA, int colA, int rowB, int colB, boolean vertical) {
        int tileA = getCellTileAt(rowA, colA);
        int tileB = getCellTileAt(rowB, colB);
        // A swap that involves a cell with flag 1024 never reports a line.
        if (hasCellFlagAt(rowA, colA, CELL_ENEMY) || hasCellFlagAt(rowB, colB, CELL_ENEMY)) {
            return false;
        }
        if (vertical) {
            // Checks whether each tile, placed at the other's position, would have two equal tiles
            // beside it: both on one side or one on each side. Along the swap axis only the far
            // side is checked, because the near side is the cell being vacated.
            if (isMatchingPair(tileA, rowB, colA - 2, rowB, colA - 1)) return true;
            if (isMatchingPair(tileA, rowB, colA + 2, rowB, colA + 1)) return true;
            if (isMatchingPair(tileA, rowB, colA - 1, rowB, colA + 1)) return true;
            if (rowB > rowA) {
                if (isMatchingPair(tileA, rowB + 2, colA, rowB + 1, colA)) return true;
            } else if (isMatchingPair(tileA, rowB - 2, colA, rowB - 1, colA)) {
                return true;
            }
            if (isMatchingPair(tileB, rowA, colA - 2, rowA, colA - 1)) return true;
            if (isMatchingPair(tileB, rowA, colA + 2, rowA, colA + 1)) return true;
            if (isMatchingPair(tileB, rowA, colA - 1, rowA, colA + 1)) return true;
            if (rowB > rowA) {
                if (isMatchingPair(tileB, rowA - 2, colA, rowA - 1, colA)) return true;
            } else if (isMatchingPair(tileB, rowA + 2, colA, rowA + 1, colA)) {
                return true;
            }
        } else {
            if (isMatchingPair(tileA, rowA - 2, colB, rowA - 1, colB)) return true;
            if (isMatchingPair(tileA, rowA + 2, colB, rowA + 1, colB)) return true;
            if (isMatchingPair(tileA, rowA - 1, colB, rowA + 1, colB)) return true;
            if (colB > colA) {
                if (isMatchingPair(tileA, rowA, colB + 1, rowA, colB + 2)) return true;
            } else if (isMatchingPair(tileA, rowA, colB - 1, rowA, colB - 2)) {
                return true;
            }
            if (isMatchingPair(tileB, rowB - 2, colA, rowB - 1, colA)) return true;
            if (isMatchingPair(tileB, rowB + 2, colA, rowB + 1, colA)) return true;
            if (isMatchingPair(tileB, rowB - 1, colA, rowB + 1, colA)) return true;
            if (colB > colA) {
                if (isMatchingPair(tileB, rowA, colA - 1, rowA, colA - 2)) return true;
            } else if (isMatchingPair(tileB, rowA, colA + 1, rowA, colA + 2)) {
                return true;
            }
        }
        return false;
    }

    private void moveCursor(int row, int col, boolean leaveOldCell) {
        int oldCell;
        // Unless leaveOldCell is set, the old cursor cell is returned from state 2 to state 1.
        // Cells with flag 64 or 128 are left as they are.
        if (!leaveOldCell && getCellState(oldCell = cursorRow * mapCols + cursorCol) == 2 && !hasCellFlag(oldCell, 64) && !hasCellFlag(oldCell, 128)) {
            setCellState(oldCell, 1, 0, 0);
        }
        cursorRow = row;
        cursorCol = col;
        int newCell;
        // Cells with tile 10 are never put into state 2.
        if (getCellTile(newCell = cursorRow * mapCols + cursorCol) != 10 && getCellState(newCell) == 1 && !hasCellFlag(newCell, 64) && !hasCellFlag(newCell, 128)) {
            setCellState(newCell, 2, 0, 0);
        }
    }

    private static boolean isOnScreen(int x, int y) {
        // The view is 176 by 154 px starting at the camera.
        return x >= cameraX && x < cameraX + 176 && y >= cameraY && y < cameraY + 154;
    }

    private static boolean isNearScreen(int x, int y) {
        // This extends one 16 px cell left and up, so a cell whose origin is just off screen but
        // partly visible still counts.
        return x >= cameraX - 16 && x < cameraX + 176 && y >= cameraY - 16 && y < cameraY + 154;
    }

    private int getNeighborMask(int row, int col) {
        int rowAbove = row - 1;
        int rowBelow = row + 1;
        int colLeft = col - 1;
        int colRight = col + 1;
        // Mask bits: 1 = row above, 2 = row below, 4 = column left, 8 = column right. A neighbour
        // counts when it has no flag 1 and is a start or cell position or has flag 8.
        int mask = 0;
        if (!hasCellFlagAt(rowAbove, col, CELL_SOLID) && (rowAbove == startRow && col == startCol || rowAbove == exitRow && col == exitCol || hasCellFlagAt(rowAbove, col, 8))) {
            mask = 1;
        }
        if (!hasCellFlagAt(rowBelow, col, CELL_SOLID) && (rowBelow == startRow && col == startCol || rowBelow == exitRow && col == exitCol || hasCellFlagAt(rowBelow, col, 8))) {
            mask |= 2;
        }
        if (!hasCellFlagAt(row, colLeft, CELL_SOLID) && (row == startRow && colLeft == startCol || row == exitRow && colLeft == exitCol || hasCellFlagAt(row, colLeft, 8))) {
            mask |= 4;
        }
        if (!hasCellFlagAt(row, colRight, CELL_SOLID) && (row == startRow && colRight == startCol || row == exitRow && colRight == exitCol || hasCellFlagAt(row, colRight, 8))) {
            mask |= 8;
        }
        return mask;
    }

    private void releasePathCell(int cell, boolean markOnly) {
        // Only cells with flag 8 that are not yet released (flag 16) are handled. markOnly only
        // sets flag 256 and adds effect 4, and it leaves pathCellsLeft unchanged.
        if (!hasCellFlag(cell, 8) || hasCellFlag(cell, 16)) return;
        int row = (cellData[cell] & 0xff0000) >> 16;
        // The column is recovered from the row stored in bits 16 to 23 of the cell data.
        int col = cell - mapCols * row;
        if (markOnly) {
            addEffect(row, col, 4, 0);
            setCellFlag(cell, 256, true);
            return;
        }
        removeEffect(row, col);
        setCellFlag(cell, 256, false);
        addEffect(row, col, 1, 0);
        setCellFlag(cell, 16, true);
        pathCellsLeft--;
    }

    private static void clearFlaggedRange(int fromRow, int toRow, int fromCol, int toCol, boolean force) {
        // Both ranges are inclusive and are capped at the map size.
        for (int row = fromRow; row <= toRow && row < mapRows; row++) {
            for (int col = fromCol; col <= toCol && col < mapCols; col++) {
                int cell;
                // Only cells with flag 8 and without flags 2 and 4 are touched. Unless force is
                // set, a cell with flag 16 is kept if it also has flag 32 or 131072.
                if (hasCellFlag(cell = row * mapCols + col, 8) && !hasCellFlag(cell, 2) && !hasCellFlag(cell, CELL_EXIT) && (force || !hasCellFlag(cell, 16) || !hasCellFlag(cell, 32) && !hasCellFlag(cell, 131072))) {
                    if (hasCellFlag(cell, 16) && !hasCellFlag(cell, 32)) {
                        // This balances the pathCellsLeft decrement in releasePathCell for cells
                        // released but not yet flagged 32.
                        pathCellsLeft++;
                    }
                    setCellFlag(cell, 16, false);
                    setCellFlag(cell, 32, false);
                    setCellFlag(cell, 256, false);
                    removeEffect(row, col);
                }
            }
        }
    }

    private static int nextRandomTile() {
        return tileKinds[randomInRange(0, tileKindCount)];
    }

    private void fillBoard(boolean visible) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int cellIndex, tile = getCellTile(cellIndex = row * mapCols + col);
                // Store the row index in bits 16-23 of the cell data.
                cellData[cellIndex] &= ~0xff0000;
                cellData[cellIndex] |= row << 16;
                if (!isBlocked(cellIndex, 0, 0)) {
                    if (getCellTile(cellIndex) == -1) {
                        // Pick a random tile that does not repeat its left or upper neighbour.
                        tile = nextRandomTile();
                        // Existing tiles are kept. Only empty cells (tile -1) are rerolled against
                        // the left neighbour and then the upper one.
                        if (col > 0 && !hasCellFlagAt(row, col - 1, CELL_SOLID)) {
                            int leftTile = getCellTileAt(row, col - 1);
                            for (; leftTile == tile; tile = nextRandomTile()) ;
                        }
                        if (row > 0 && !hasCellFlagAt(row - 1, col, CELL_SOLID)) {
                            int upperTile = getCellTileAt(row - 1, col);
                            for (; upperTile == tile; tile = nextRandomTile()) ;
                        }
                    }
                    setCellTile(cellIndex, tile);
                    setCellFlag(cellIndex, 2176, false);
                    setCellFlag(cellIndex, 262144, visible);
                    setCellState(cellIndex, 1, 0, 0);
                }
            }
        }
        // In each column that starts with flag-1 cells, the lowest cell of that top block gets
        // flag 2048.
        for (int col = 0; col < mapCols; col++) {
            if (hasCellFlagAt(0, col, CELL_SOLID)) {
                for (int row = 1; row < mapRows; row++) {
                    if (!hasCellFlagAt(row, col, CELL_SOLID)) {
                        setCellFlagAt(row - 1, col, 2048, true);
                        break;
                    }
                }
            }
        }
    }

    private static void addSpecialCell(int cellIndex) {
        // The first free slot (-1) is used. A full table drops the index silently, and duplicates
        // are not checked.
        for (int i = 0; i < 8; i++) {
            if (specialCells[i] == -1) {
                specialCells[i] = cellIndex;
                return;
            }
        }
    }

    private static void removeSpecialCell(int cellIndex) {
        // Only the first matching slot is freed.
        for (int i = 0; i < 8; i++) {
            if (specialCells[i] == cellIndex) {
                specialCells[i] = -1;
                return;
            }
        }
    }

    private static boolean markCell(int cellIndex, int kind) {
        // A cell is marked at most once. Any nonzero bit in cellPendingKind, not just the kind
        // nibble, blocks a new mark until revealSpecial clears it.
        if (cellPendingKind[cellIndex] != 0) {
            return false;
        }
        // The kind is kept as (kind - 7) << 12 in the top nibble of a signed short, so only kinds 8
        // to 14 survive the round trip through revealSpecial: 7 stores 0 and reads as unmarked,
        // and 15 or more wraps negative. For example, kind 14 stores 0x7000.
        cellPendingKind[cellIndex] = (short) (kind - 8 + 1 << 12);
        setCellFlag(cellIndex, CELL_PENDING, true);
        return true;
    }

    private void revealSpecial(int row, int col) {
        if (currentState != 1) return;
        int cellIndex = row * mapCols + col;
        // Reverses markCell's encoding: 0x7000 >> 12 is 7, and 7 + 8 - 1 gives kind 14. Only kind
        // 14 ignores the distance limit below.
        int kind, ignoreDistance = (kind = (cellPendingKind[cellIndex] >> 12) + 8 - 1) == 14 ? 1 : 0;
        int max = Math.max(absValue(col - heroCol), absValue(row - heroRow));
        // Marks more than two rows or columns from (heroCol, heroRow) are left pending, with flag
        // 512 and the nibble still set, so a later call can resolve them.
        if (ignoreDistance == 0 && max > 2) return;
        if (kind == 10) {
            blastColumn = true;
            bonusTimer = 0;
        } else if (kind >= 8) {
            if (kind == 14) {
                // Kind-14 slots rotate through 0 to 3. On the fifth, the counter wraps to 0 before
                // the new chain is stored.
                if (chainSlotCount >= 4) {
                    chainSlotCount = 0;
                    loadSlot(chainSlotCount, cellIndex, false);
                    setCellState(chainCell, 6, 0, 0);
                }
                chainSlot = chainSlotCount;
                chainIndex = 0;
                chainTimer = 0;
                chainCell = cellIndex;
                storeCurrentSlot();
                chainSlotCount++;
            }
            setCellObject(cellIndex, addSprite(col * 16, row * 16, 3, 0, 0));
        }
        setCellState(cellIndex, 8, kind, 0);
        setCellFlag(cellIndex, CELL_PENDING, false);
        cellPendingKind[cellIndex] &= ~0xf000;
    }

    private boolean dropTile(int sourceCell, int row, int col, boolean spawnNew) {
        int startCell;
        if (hasCellFlag(startCell = row * mapCols + col, 64) || hasCellFlag(startCell, CELL_ENEMY)) return false;
        boolean placed = false;
        if (hasCellFlag(startCell, 128) || hasCellFlag(startCell, CELL_SOLID) || hasCellFlag(startCell, 16384)) {
            int skippedRows = 0;
            // The search skips down past flag-1 and flag-16384 cells, counting them in skippedRows.
            // The empty cells (flag 128) below them are counted in emptyRows.
            for (; row < mapRows && (hasCellFlagAt(row, col, CELL_SOLID) || hasCellFlagAt(row, col, 16384)); row++) {
                skippedRows++;
            }
            if (row < mapRows) {
                int endRow = row;
                while (hasCellFlagAt(endRow, col, 128)) {
                    endRow++;
                    if (endRow >= mapRows) break;
                }
                int emptyRows;
                if ((emptyRows = endRow - row) > 0) {
                    int cellObject = -1;
                    int tile = nextRandomTile();
                    // A new tile spawns in the topmost empty cell, one cell above it plus half a
                    // cell. With 2 skipped rows this is 2*16 + 24 = 56 px.
                    int dropOffset = skippedRows * 16 + 16 + 8;
                    int destCell = row * mapCols + col;
                    if (!spawnNew) {
                        // The tile must be read before setCellState(sourceCell, 1, 0, 1), because a
                        // positive last argument sets flag 128 and resets the source's tile to -1.
                        tile = getCellTile(sourceCell);
                        setCellState(sourceCell, 1, 0, 1);
                        if (hasCellFlag(sourceCell, 8192)) {
                            cellObject = getCellObject(sourceCell);
                            clearCellObject(sourceCell);
                        }
                        if (tile >= 8) {
                            if (tile == 14) {
                                loadSlot(-1, sourceCell, false);
                            }
                            // The source slot is freed before the destination is added, so a move
                            // still finds room when all 8 slots are taken.
                            removeSpecialCell(sourceCell);
                        }
                        destCell = (row + emptyRows - 1) * mapCols + col;
                        // The moved tile lands on the lowest empty cell and starts raised by the
                        // whole gap. With 2 skipped rows and 3 empty rows, it lands 3 rows down
                        // and starts 80 px above it.
                        dropOffset = (emptyRows + skippedRows) * 16;
                    }
                    setCellTile(destCell, tile);
                    setCellFlag(destCell, 128, false);
                    setCellState(destCell, 7, 0, dropOffset);
                    if (!spawnNew) {
                        if (tile >= 8) {
                            addSpecialCell(destCell);
                            if (tile == 14) {
                                if (chainSlot != -1) {
                                    chainCell = destCell;
                                }
                                storeCurrentSlot();
                            }
                        }
                        if (cellObject >= 0) {
                            setCellObject(destCell, cellObject);
                        }
                    }
                    placed = true;
                }
                return placed;
            }
            return placed;
        }
        return placed;
    }

    private void setCellState(int cellIndex, int state, int extra, int value) {
        // Indices out of range and cells with flag 1 are ignored silently.
        if (cellIndex < 0 || cellIndex >= cellCount) return;
        if (hasCellFlag(cellIndex, CELL_SOLID)) return;
        int offsetY = 0;
        int animId = -1;
        int row = (cellData[cellIndex] & 0xff0000) >> 16;
        int x = (cellIndex - mapCols * row) * 16;
        int y = row * 16;
        unpackCell(cellIndex);
        switch (state) {
            case 1:
                setCellFlag(cellIndex, 64, false);
                setCellFlag(cellIndex, CELL_DELAYED, false);
                if (value > 0) {
                    setCellFlag(cellIndex, 128, true);
                    setCellTile(cellIndex, -1);
                }
                break;
            case 2:
                animId = 14;
                break;
            case 3:
                animId = 13;
                break;
            case 4:
            case 5:
                animId = value;
                setCellFlag(cellIndex, 64, true);
                if (state == 5 && hasCellFlag(cellIndex, 8192)) {
                    removeSprite(getCellObject(cellIndex));
                    clearCellObject(cellIndex);
                }
                break;
            case 6:
                animId = 12;
                setCellFlag(cellIndex, 64, true);
                activeCount++;
                if (hasCellFlag(cellIndex, 8192)) {
                    removeSprite(getCellObject(cellIndex));
                    clearCellObject(cellIndex);
                }
                break;
            case 7:
                animId = 3;
                cellStateData[cellIndex] &= 0xffff;
                cellStateData[cellIndex] |= extra << 16;
                cellFallData[cellIndex] = value << 16 | 0x40;
                // The sprite is drawn raised by the drop offset, so a falling tile starts above
                // its cell.
                offsetY = -value;
                setCellFlag(cellIndex, 64, true);
                activeCount++;
                break;
            case 8:
                cellStateData[cellIndex] &= ~0xff00;
                cellStateData[cellIndex] |= extra << 8;
                animId = 2;
                setCellFlag(cellIndex, 64, true);
                cellStateData[cellIndex] &= 0xffff;
                cellStateData[cellIndex] |= value << 16;
                setCellFlag(cellIndex, CELL_DELAYED, true);
                activeCount++;
                break;
            case 9:
                animId = 1;
                setCellFlag(cellIndex, 64, true);
                setCellFlag(cellIndex, CELL_DELAYED, true);
                cellStateData[cellIndex] &= 0xffff;
                cellStateData[cellIndex] |= value << 16;
                activeCount++;
                break;
            default:
                break;
        }
        int tile = getCellTile(cellIndex);
        int slotKey = 1305 + tile;
        int spriteId = 3074;
        switch (tile) {
            case 5:
            case 6:
            case 7:
                slotKey = 2590 + (tile - 5);
                break;
            case 8:
                slotKey = 3361;
                spriteId = 5122;
                if (state == 6) {
                    animId = 11;
                } else if (state == 4) {
                    animId = 6 + (value - 8);
                } else if (state == 9) {
                    animId = 0;
                } else if (state == 5) {
                    animId = 2 + (value - 4);
                } else if (state == 2) {
                    animId = 12;
                } else if (state == 8) {
                    animId = 1;
                }
                break;
            case 9:
                slotKey = 3618;
                spriteId = 5121;
                animId = 12;
                if (state == 6) {
                    animId = 11;
                } else if (state == 4) {
                    animId = 6 + (value - 8);
                } else if (state == 9) {
                    animId = 0;
                } else if (state == 5) {
                    animId = 2 + (value - 4);
                } else if (state == 2) {
                    animId = 13;
                } else if (state == 8) {
                    animId = 1;
                }
                break;
            case 10:
                slotKey = 3875;
                spriteId = 5123;
                animId = blastColumn ? 17 : 16;
                if (state == 6) {
                    animId = blastColumn ? 5 : 4;
                } else if (state == 4) {
                    animId = 10 + (value - 8);
                } else if (state == 5) {
                    animId = 6 + (value - 4);
                } else if (state == 9) {
                    animId = 0;
                } else if (state == 11) {
                    animId = blastColumn ? 3 : 2;
                } else if (state == 10) {
                    animId = blastColumn ? 15 : 14;
                } else if (state == 8) {
                    animId = 1;
                }
                break;
            case 11:
            case 12:
            case 13:
                slotKey = 2590 + (tile - 11);
                break;
            case 14:
                slotKey = 1305;
                if (state == 10) {
                    spriteId = 3074;
                    animId = 0;
                }
                loadSlot(-1, cellIndex, false);
                if (chainIndex >= 0 && chainIndex < tileKinds.length) {
                    slotKey = 1305 + tileKinds[chainIndex];
                }
                break;
            default:
                break;
        }
        // State 1 is also set on cells that were never counted, for example every cell in
        // fillBoard. The clamp keeps activeCount from going negative.
        if (state == 1) {
            activeCount--;
            if (activeCount < 0) {
                activeCount = 0;
            }
        }
        // The low byte of cellStateData holds the last state passed here. getCellState reads that
        // byte back, so it returns a state and not a tile.
        cellStateData[cellIndex] &= ~0xff;
        cellStateData[cellIndex] |= state;
        cellAnimId = animId;
        cellSpriteId = spriteId;
        cellSlotKey = slotKey;
        cellAnimTime = 0;
        animOffsetX = 0;
        animOffsetY = 0;
        // A frame of -1 means no sprite is placed and no area is marked dirty.
        if (animId >= 0) {
            setSpriteAnimAt(slotOf(slotKey), spriteId, animId, 0, true);
            animOffsetX = super.animDx + 0;
            animOffsetY = super.animDy + offsetY;
            loadSpriteBounds(slotOf(slotKey));
            if (state == 7) {
                // For a falling cell the raised sprite position is marked dirty, not the cell
                // itself.
                addDirtyRect(x + boundsX + animOffsetX, y + boundsY + animOffsetY, boundsWidth, boundsHeight);
            } else {
                addDirtyRect(x + boundsX, y + boundsY, boundsWidth, boundsHeight);
            }
        }
        packCell(cellIndex);
    }

    private static int getCellState(int i) {
        return cellStateData[i] & 0xff;
    }


  // Cell flags.
  private static final int CELL_SOLID = 1;
  private static final int CELL_EXIT = 4;
  private static final int CELL_PENDING = 512;
  private static final int CELL_ENEMY = 1024;
  private static final int CELL_DELAYED = 4096;


  private void updateCell(int mapIndex, int dt) {
    int tile = getCellTile(mapIndex);
    // Nothing advances on a zero frame time, on solid or enemy cells, or on a cell whose stored
    // tile byte is 0, which reads back as -1.
    if ((dt == 0) || hasCellFlag(mapIndex, CELL_SOLID) || hasCellFlag(mapIndex, CELL_ENEMY) || tile < 0) {
      return;
    }

    if (hasCellFlag(mapIndex, CELL_DELAYED)) {
      // Upper 16 bits hold a countdown reduced by the frame time.
      int delayLeft = (cellStateData[mapIndex] >> 0x10) - frameDelta;
      cellStateData[mapIndex] &= 0x0000FFFF;
      cellStateData[mapIndex] |= delayLeft << 0x10;

      if (delayLeft > 0) {
        return;
      } else {
        setCellFlag(mapIndex, CELL_DELAYED, false);
      }
    }
    int trow = ((cellData[mapIndex] & 0x00FF0000) >> 0x10);
    // The column is derived from the row. For example, with mapCols 10, index 37 lies in row 3, so
    // it is column 7.
    int tcol = mapIndex - (mapCols * trow);

    unpackCell(mapIndex);
    int type = getCellState(mapIndex);
    boolean animating = false;
    if (cellAnimId >= 0) {
      int slot = slotOf(cellSlotKey);
      setSpriteAnimAt(slot, cellSpriteId, cellAnimId, cellAnimTime, true);
      int cx = tcol * 0x10;
      int cy = trow * 0x10;

      loadSpriteBounds(slotOf(cellSlotKey));

      // Types 7 and 5 draw at an animated offset, so the dirty rectangle must follow that offset
      // or stale pixels stay on screen.
      if ((type == 7) || (type == 5)) {
        addDirtyRect((cx + boundsX) + animOffsetX, (cy + boundsY) + animOffsetY, boundsWidth, boundsHeight);
      } else {
        addDirtyRect(cx + boundsX, cy + boundsY, boundsWidth, boundsHeight);
      }

      animating = advanceSprite(slot, dt);
      cellAnimTime += dt;
      animOffsetX += super.animDx;
      animOffsetY += super.animDy;
    }
    switch (type) {
      case 5 :
        if (!animating) {
          removeSpecialCell(mapIndex);
          int swapTile = getCellSwapTile(mapIndex);
          setCellTile(mapIndex, swapTile);
          setCellState(mapIndex, 1, 0, 0);

          if (swapTile >= 0x8) {
            addSpecialCell(mapIndex);
            if (swapTile != 0xa) {
              setCellObject(mapIndex, addSprite(tcol * 0x10, trow * 0x10, 0x3, 0x0, 0x0));
              if (swapTile == 0xe) {
                loadSlot(-1, swapTargetCell, false);
                chainCell = cursorIndex;
                storeCurrentSlot();
              }
            }
          }
          setStatus(0x10, true);
        }
        break;

      case 2 :
      case 1 :
        if (!hasCellFlag(mapIndex, 16384)) {
          if ((trow + 1) < mapRows) {
            dropTile(mapIndex, trow + 1, tcol, false);
          }

          if (hasCellFlag(mapIndex, CELL_PENDING) && !hasCellFlag(mapIndex, 128) && !hasCellFlag(mapIndex, CELL_ENEMY)) {
            revealSpecial(trow, tcol);
          }
          if ((tile == 10) && ((type == 1))) {
            bonusTimer += dt;
            if (bonusTimer > 1000) {
              bonusTimer = 0;
              setCellState(mapIndex, 0xa, 0, 0);
            }
          } else if ((type == 2) && !animating) {
            setCellState(mapIndex, 1, 0, 0);
          }
        }
        break;

      case 8 :
        if (!animating) {
          if (hasStatus(0x40000)) {
            setCellState(mapIndex, 1, 0, 0);
            if (tile < 0x8) {
              setCellTile(mapIndex, -1);
            }
            setCellFlag(mapIndex, 0x40000, false);
          } else {
            addSpecialCell(mapIndex);
            setCellTile(mapIndex, (cellStateData[mapIndex] & 0xFF00) >> 0x8);
            setCellState(mapIndex, 0x9, 0, 0);
          }
        }
        break;

      case 7 :
        // Two-stage countdown kept in the upper 16 bits of cellStateData (dropDelay) and then
        // cellFallData (dropOffset). dropOffset counts down only once dropDelay has reached zero,
        // and the lower 16 bits of each word are preserved.
        int dropDelay = (cellStateData[mapIndex] >> 0x10) - frameDelta;

        if (dropDelay <= 0) {
          dropDelay = 0;
          // The low 16 bits of cellFallData are a signed rate scaled by 256. For example, a rate of
          // 128 with frameDelta 40 removes 20 per frame, and Math.max keeps the step at least 1 so
          // the countdown always ends.
          int dropOffset = (cellFallData[mapIndex] >> 0x10) - Math.max(1,(((short) (cellFallData[mapIndex]) * frameDelta) >> 8));
          if (dropOffset <= 0) {
            dropOffset = 0;

            setCellState(mapIndex, 0x1, 0, 0);

            if ((trow + 1) < mapRows) {
              dropTile(mapIndex, trow + 1, tcol, false);
            }
            setStatus(0x10, true);
          }
          // The remaining dropOffset lifts the drawn cell upward by that many pixels, and it
          // reaches 0 in the same frame the cell returns to state 1.
          animOffsetY = -dropOffset;

          cellFallData[mapIndex] &= 0x0000FFFF;
          cellFallData[mapIndex] |= dropOffset << 0x10;
        }

        cellStateData[mapIndex] &= 0x0000FFFF;
        cellStateData[mapIndex] |= dropDelay << 0x10;
        break;

      case 9 :
      case 4 :
        if (!animating) {
          setCellState(mapIndex, 0x1, 0, 0);
          // Tips only while path cells wait for release, so none opens over the level's end.
          if (type == 9 && isTutorialOn() && pathCellsLeft > 0) {
            boolean showTip = false;

            if(((tile == 14) && isTipPending(0x4))
            || ((tile == 8) && isTipPending(0x800))
            || ((tile == 9) && isTipPending(0x1000))
            || ((tile == 10) && isTipPending(0x2000)))
            {
              showTip = true;
            }
            if (showTip) {
              // Tiles 8, 9 and 10 map to 0x56, 0x57 and 0x58. Tile 14 would give 0x5C, so it is
              // replaced below.
              int tip = 0x56 + (tile - 8);

              if (tile == 0xe) {
                tip = 0x59;
              }

              queueTip(tip, false);
              tipTargets[0] = tcol * 0x10;
              tipTargets[1] = trow * 0x10;
            }
          }
        }
        break;

      case 6 :
        if (!animating) {
          if (tile == 0xa) {
            if (blastColumn) {
              // The sweep range is clamped to the map and skips the source cell. Only open cells
              // that still have a tile are set to state 6, which lets the effect pass along the
              // line.
              int fromRow = Math.max(firstRow, 0);
              int toRow = Math.min(lastRow, mapRows - 1);

              for (int row = fromRow; row <= toRow; row++) {
                if (row != trow) {
                  int cell = (row * mapCols) + tcol;
                  if (!isBlocked(cell, 0, 0)) {
                    if (getCellTile(cell) >= 0) {
                      setCellState(cell, 0x6, 0, 0);
                    }
                  }
                }
              }
            } else {
              int fromCol = Math.max(firstCol, 0);
              int toCol = Math.min(lastCol, mapCols - 1);

              for (int col = fromCol; col <= toCol; col++) {
                if (col != tcol) {
                  int cell = (trow * mapCols) + col;
                  if (!isBlocked(cell, 0, 0) && getCellTile(cell) >= 0) {
                    setCellState(cell, 0x6, 0x0, 0x0);
                  }
                }
              }
            }
            setCellState(mapIndex, 0xb, 0, 0);
          } else {
            releasePathCell(mapIndex, false);
            removeSpecialCell(mapIndex);

            switch (tile) {
              case 0xb :
              case 0xc :
              case 0xd :
                // Tiles 0xb, 0xc and 0xd spawn pickups 5, 6 and 7.
                chargePower(0x5 + (tile - 0xb), -1);
                break;

              case 0x8 :
                // Adds 30000 ms, capped at timeLimit seconds converted to milliseconds.
                timeRemaining += 30000;
                int max = (timeLimit * 1000);
                if (timeRemaining >= max) {
                  timeRemaining = max;
                }

                setStatus(0x400000, true);
                stateTimer = 6;
                timeWarningArmed = true;
                break;

              case 0x9 :
                changeLives(0x1, 0);

                // Takes back the life just gained, so lives plus extraLives does not exceed
                // 9.
                if ((extraLives + lives) > 9) {
                  extraLives--;
                }
                break;
            }

            setStatus(0x20, true);
            setCellState(mapIndex, 0x1, 0x0, 0x1);
          }
        }
        break;

      case 0xa :
        if (tile == 0xe) {
          loadSlot(-1, mapIndex, false);
          // chainTimer acts here as a one-shot gate. Once it is set to 1, the pattern does not
          // advance again until the type 1 timer below resets it to 0.
          if ((cellAnimTime >= 0x190) && (chainTimer == 0x0)) {
            chainTimer = 1;
            chainIndex++;
            // chainIndex cycles through the first tileKindCount entries of tileKinds.
            if (chainIndex >= tileKindCount) {
              chainIndex = 0;
            }

            cellSlotKey = 0;
            switch (tileKinds[chainIndex]) {
              case 0x5 :
                cellSlotKey = 0xa1e;
                break;

              case 0x6 :
                cellSlotKey = 0xb1f;
                break;

              case 0x7 :
                cellSlotKey = 0xc20;
                break;

              default :
                cellSlotKey = 0x519 + tileKinds[chainIndex];
                break;
            }
          }
          // Pairs with the loadSlot call above, so the current slot is stored only when it was
          // loaded.
          storeCurrentSlot();
        }

        if (!animating) {
          if (tile == 0xa) {
            // Each completed cycle flips the sweep axis, and the new axis is passed on as the
            // second state argument.
            blastColumn = !blastColumn;
            setCellState(mapIndex, 0x1, (blastColumn) ? 1 : 0, 0x0);
          } else if (tile == 0xe) {
            setCellState(mapIndex, 0x1, 0, 0);
          }
        }
        break;

      case 0xb :
        if (!animating && (tile == 0xa)) {
          removeSpecialCell(mapIndex);
          releasePathCell(mapIndex, false);
          setCellState(mapIndex, 0x1, 0x0, 0x1);
        }
        break;
    }
    // For state 1 cells with tile 14, chainTimer accumulates milliseconds. After 1000 it switches
    // the cell to state 0xa and clears the counter, which also reopens the gate used in case 0xa.
    if (tile == 0xe) {
      if (type == 0x1) {
        loadSlot(-1, mapIndex, false);

        chainTimer += dt;
        if (chainTimer >= 1000) {
          setCellState(mapIndex, 0xa, 0, 0);
          chainTimer = 0;
        }

        storeCurrentSlot();
      }
    }
    int objectSlot;

    if (hasCellFlag(mapIndex, 8192)) {
      objectSlot = getCellObject(mapIndex);
      // Only object slots 0 to 63 are written. An unset slot reads as -1 and is skipped.
      if ((objectSlot >= 0) && (objectSlot < 64)) {
        spriteBoardX[objectSlot] = (short) ((tcol * 0x10) + animOffsetX);
        spriteBoardY[objectSlot] = (short) ((trow * 0x10) + animOffsetY);
      }
    }
    if (type != 1) {
      int cx = tcol * 0x10;
      int cy = trow * 0x10;
      objectSlot = slotOf(cellSlotKey);

      loadSpriteBounds(objectSlot);

      if ((type == 7) || (type == 5)) {
        addDirtyRect((cx + boundsX) + animOffsetX, (cy + boundsY) + animOffsetY, boundsWidth, boundsHeight);
      } else {
        addDirtyRect(cx + boundsX, cy + boundsY, boundsWidth, boundsHeight);
      }
    }
    packCell(mapIndex);

    // The exit sprite's rectangle is marked before and after advancing its frame, so both the old
    // and the new frame get redrawn.
    if (hasCellFlag(mapIndex, CELL_EXIT)) {
      int cx = tcol * 0x10;
      int cy = trow * 0x10;
      objectSlot = slotOf(0x1032);

      loadSpriteBounds(objectSlot);
      addDirtyRect(cx + boundsX, cy + boundsY, boundsWidth, boundsHeight);

      advanceSprite(objectSlot, dt);
      objectSlot = slotOf(0x1032);
      loadSpriteBounds(objectSlot);
      addDirtyRect(cx + boundsX, cy + boundsY, boundsWidth, boundsHeight);

      objectSlot = slotOf(0x0436);
      loadSpriteBounds(objectSlot);
      addDirtyRect(cx + boundsX, cy + boundsY, boundsWidth, boundsHeight);
    }
  }

  private void drawCell(Graphics graphics, int mapIndex, boolean specialPass) {
    // Only cells with flag 32768 are drawn. Solid cells and cells carrying a tag, which sets flag
    // 16384, are skipped.
    if (hasCellFlag(mapIndex, CELL_SOLID) || hasCellFlag(mapIndex, 16384) || !hasCellFlag(mapIndex, 32768)) {
      return;
    }

    unpackCell(mapIndex);
    int trow = (cellData[mapIndex] & 0x00FF0000) >> 0x10;
    int tcol = mapIndex - (mapCols * trow);
    int cellX = tcol * 0x10;
    int cellY = trow * 0x10;

    if (!isNearScreen(cellX + animOffsetX, cellY + animOffsetY)) {
      return;
    }
    // The 0x0436 sprite is drawn beneath the cell and 0x1032 above it, so the order of these two
    // calls sets the layering.
    if (hasCellFlag(mapIndex, CELL_EXIT)) {
      drawSprite(slotOf(0x0436), graphics, cellX - cameraX, cellY - cameraY, 0x0);
    }
    if (hasCellFlag(mapIndex, 262144)) {
      int tile = getCellTile(mapIndex);
      // The cell sprite is drawn while its tile is 0 to 7, or whenever specialPass is set, as in
      // drawGameScreen's second pass over specialCells.
      if (((tile >= 0) && (tile < 0x8)) || specialPass) {
        int slot = slotOf(cellSlotKey);
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);

        if (cellAnimId >= 0) {
          setSpriteAnimAt(slot, cellSpriteId, cellAnimId, cellAnimTime, false);
          drawAnimation(graphics, sprites, slotFrames[slot], (cellX + animOffsetX) - cameraX, (cellY + animOffsetY) - cameraY, 0x0);
        } else {
          sprites[0].draw(graphics, (cellX + animOffsetX) - cameraX, (cellY + animOffsetY) - cameraY, 0x0);
        }
        if (hasStatus(0x4000) && hasCellFlag(mapIndex, CELL_ENEMY)) {
          paintOverlay(graphics, 0x0);
        }
      }
    }
    if (hasCellFlag(mapIndex, CELL_EXIT)) {
      drawSprite(slotOf(0x1032), graphics, cellX - cameraX, cellY - cameraY, 0x0);
    }
  }

  private void drawEffect(Graphics graphics, int effect) {
    // A zero entry is a free effect slot, and an entry whose kind byte is 0 draws nothing.
    if (cellEffects[effect] == 0) {
      return;
    }

    if ((cellEffects[effect] & 0x00FF) == 0) {
      return;
    }

    int trow = (cellEffects[effect] & 0x00FF0000) >> 0x10;
    int tcol = (cellEffects[effect] & 0xFF000000) >> 0x18;

    if (!hasCellFlag((trow * mapCols) + tcol, 32768)) {
      return;
    }

    int cellX = tcol * 0x10;
    int cellY = trow * 0x10;

    if (!isNearScreen(cellX, cellY)) {
      return;
    }

    int slot = (cellEffects[effect] & 0x0000FF00) >> 0x8;
    setSpritePosition(slot, cellX - cameraX, cellY - cameraY);
    drawSprite(slot, graphics, 0x0, 0x0, 0x0);
  }

  /**
   * Only kinds 1, 2 and 4 have a sprite. The effect takes the first free entry and is dropped when
   * every entry is in use. frame is added to the base sprite slot.
   */
  private static void addEffect(int row, int col, int kind, int frame) {
    int slot = -1;

    switch (kind) {
      case 2 :
        slot = slotOf(0x0413);
        break;

      case 1 :
        slot = slotOf(0x0414);
        break;

      case 4 :
        slot = slotOf(0x0415);
        break;
    }

    if (slot >= 0) {
      for (int k = 0; k < cellEffects.length; k++) {
        if (cellEffects[k] == 0) {
          int entry = 0;
          entry |= col << 0x18;
          entry |= row << 0x10;
          entry |= (slot + frame) << 0x8;
          entry |= kind & 0x000000FF;

          cellEffects[k] = entry;

          return;
        }
      }
    }
  }

  /**
   * Removes only the first effect found at this row and column.
   */
  private static void removeEffect(int row, int col) {
    for (int k = 0; k < cellEffects.length; k++) {
      if (cellEffects[k] > 0) {
        int effectRow = (cellEffects[k] & 0x00FF0000) >> 0x10;
        int effectCol = (cellEffects[k] & 0xFF000000) >> 0x18;
        if ((effectRow == row) && (effectCol == col)) {
          cellEffects[k] = 0;
          return;
        }
      }
    }
  }

  // Cell property & query accessor helpers.
  private static void setCellTag(int cellIndex, int tag) {
    // The tag occupies bits 20 to 23 and must fit in 4 bits. Passing -1 leaves the tag empty and
    // clears flag 0x4000, which drawing and blocking checks rely on.
    cellFlagData[cellIndex] &= 0xFF0FFFFF;

    int tagged = (tag != -1) ? 1 : 0;
    if (tagged != 0) {
      cellFlagData[cellIndex] |= tag << 0x14;
    }

    setCellFlag(cellIndex, 0x4000, tagged != 0);
  }

  private static void setCellSwapTile(int cellIndex, int tile) {
    // The top bit is preserved. The tile is stored plus one, so -1 stores 0, and values from -1
    // to 126 round-trip.
    cellData[cellIndex] &= 0x80FFFFFF;
    cellData[cellIndex] |= (tile + 1) << 0x18;
  }

  private static int getCellSwapTile(int cellIndex) {
    return ((cellData[cellIndex] & 0x7F000000) >> 0x18) - 0x1;
  }

  private static void setCellSprite(int cellIndex, int type) {
    // The sprite is OR-ed in without a mask, so callers must pass 0 to 255.
    cellData[cellIndex] &= 0xFFFFFF00;
    cellData[cellIndex] |= type;
  }

  private static int getCellSprite(int cellIndex) {
    return (cellIndex >= 0) && (cellIndex < cellData.length) ? cellData[cellIndex] & 0x000000FF : -1;
  }

  private static void setCellTile(int cellIndex, int tile) {
    // Stored plus one, so -1 means no tile. Values from -1 to 254 fit the byte.
    tile += 0x1;

    cellData[cellIndex] &= 0xFFFF00FF;
    cellData[cellIndex] |= tile << 0x8;
  }

  private static int getCellTile(int cellIndex) {
    return (cellIndex >= 0) && (cellIndex < cellData.length) ? ((cellData[cellIndex] & 0x0000FF00) >> 0x8) - 0x1 : -1;
  }

  private static int getCellTileAt(int row, int col) {
    return getCellTile(((row) * mapCols) + col);
  }

  private static void setCellObject(int cellIndex, int slotIndex) {
    cellFlagData[cellIndex] &= 0x00FFFFFF;
    // Stored plus one, so 0 in the top byte means no object. The read uses a signed shift, so
    // slots above 126 come back negative.
    cellFlagData[cellIndex] |= (slotIndex + 1) << 0x18;

    setCellFlag(cellIndex, 8192, true);
  }

  private static void clearCellObject(int cellIndex) {
    cellFlagData[cellIndex] &= 0x00FFFFFF;
    setCellFlag(cellIndex, 8192, false);
  }

  private static int getCellObject(int cellIndex) {
    return (cellFlagData[cellIndex] >> 0x18) - 1;
  }

  private static void setCellFlag(int cellIndex, int flag, boolean set) {
    // Out-of-range indices are ignored here, but hasCellFlag does no such check and needs a valid
    // index.
    if ((cellIndex < 0) || (cellIndex >= cellFlagData.length)) {
      return;
    }

    cellFlagData[cellIndex] &= ~flag;
    if (set) {
      cellFlagData[cellIndex] |= flag;
    }
  }

  private static void setCellFlagAt(int row, int col, int mask, boolean enable) {
    setCellFlag(row * mapCols + col, mask, enable);
  }

  private static boolean hasCellFlag(int cellIndex, int mask) {
    return (cellFlagData[cellIndex] & mask) != 0;
  }

  private static boolean hasCellFlagAt(int row, int col, int mask) {
    return hasCellFlag((((row) * mapCols) + col), mask);
  }

  /**
   * Both bounds are inclusive and are not clamped, so the caller must pass cells inside the map.
   */
  private static void setFlagRect(int row1, int row2, int col1, int col2, int mask, boolean enable) {
    for (int row = row1; row <= row2; row++) {
      for (int col = col1; col <= col2; col++) {
        setCellFlag(row * mapCols + col, mask, enable);
      }
    }
  }

  /**
   * Takes pixel coordinates and swaps each pair into order. min is offset by size and max by twice
   * size, then both are clamped to the map and divided by 16 into cells. For example, minX 20,
   * maxX 50 and size 4 give columns 1 to 3.
   */
  private static void setFlagArea(int minX, int minY, int maxX, int maxY, int size, int mask, boolean enable) {
    int tmp;

    if (maxX < minX) {
      tmp = maxX;
      maxX = minX;
      minX = tmp;
    }

    if (maxY < minY) {
      tmp = maxY;
      maxY = minY;
      minY = tmp;
    }

    minX += size;
    minY += size;
    maxX += (size << 1);
    maxY += (size << 1);

    if (minX < 0) {
      minX = 0;
    }
    if (minX >= mapPixelWidth) {
      minX = mapPixelWidth - 1;
    }
    if (minY < 0) {
      minY = 0;
    }
    if (minY >= mapPixelHeight) {
      minY = mapPixelHeight - 1;
    }

    int topRow = minY >> 0x4;
    int leftCol = minX >> 0x4;
    int bottomRow = topRow;
    int rightCol = leftCol;

    if (minY != maxY) {
      if (maxY < 0) {
        maxY = 0;
      }
      if (maxY >= mapPixelHeight) {
        maxY = mapPixelHeight - 1;
      }
      bottomRow = maxY >> 0x4;
    }

    if (minX != maxX) {
      if (maxX < 0) {
        maxX = 0;
      }
      if (maxX >= mapPixelWidth) {
        maxX = mapPixelWidth - 1;
      }
      rightCol = maxX >> 0x4;
    }

    // topRow to bottomRow bound the rows, and leftCol to rightCol bound the columns.
    for (int row = topRow; row <= bottomRow; row++) {
      for (int col = leftCol; col <= rightCol; col++) {
        setCellFlag(row * mapCols + col, mask, enable);
      }
    }
  }

  // Tile / cell type & behaviour helpers.
  private boolean activatePower(int power) {
    boolean handled = false;

    switch (power) {
      case 0 :
        if (!hasPowerFlag(5, 1) && powerCount != 0) {
          if (setHeroAction(7, false)) {
            handled = true;
          } else if (!isHopping() && findHopTarget(heroRow, heroCol, true)) {
            armed = true;
            setHeroAction(4, false);
            handled = true;
          }
        }
        break;

      case 1 :
        if (!hasPowerFlag(6, 1)) {
          squareRadius = 0;
          setPowerFlag(6, 1, true);
        }

        setStatus(0x400, true);
        squareTimer = 0;
        handled = true;
        break;

      case 2 :
        if (!hasPowerFlag(7, 1) && (getHeroAction() == 1) && !cameraMoved) {
          setPowerFlag(7, 1, true);
          startShake(1000);
          setStatus(0x40000, true);
          shuffleTimer = 1000;
          setSpriteFlag(slotOf(1047), 2, false);
          setSpriteFlag(slotOf(1048), 2, false);

          handled = true;
        }
        break;
    }
    return handled;
  }

  private static boolean isBlocked(int mapIndex, int row, int col) {
    if (mapIndex == -1) {
      mapIndex = (row * mapCols) + col;
    }

    return hasCellFlag(mapIndex, CELL_SOLID) || hasCellFlag(mapIndex, 16384) || hasCellFlag(mapIndex, CELL_ENEMY);
  }

  /**
   * cursorTargetRow holds a row and cursorTargetCol a column. DOWN and RIGHT step +1 through rows
   * and columns, and UP and LEFT step -1.
   */
  private boolean findCursorTarget(int row, int col, int direction) {
    cursorTargetRow = row;
    cursorTargetCol = col;
    boolean wallFound = false;
    int moveHorizontal = (direction == RIGHT) ? 1 : -1;
    int moveVertical = (direction == DOWN) ? 1 : -1;

    if ((direction == DOWN) || (direction == UP)) {
      boolean pastEnd = (row > maxRow) || ((direction == DOWN) && isBlocked(-1, row, col));
      boolean pastStart = (row < minRow) || ((direction == UP) && isBlocked(-1, row, col));

      // Returns true only when a vertical scan leaves the board without finding an open cell.
      if (pastEnd || pastStart) {
        wallFound = true;
        while ((cursorTargetRow >= minRow) && (cursorTargetRow <= maxRow)) {
          if (!isBlocked(-1, cursorTargetRow, cursorTargetCol)) {
            wallFound = false;
            break;
          }
          cursorTargetRow += moveVertical;
        }
      }
    }
    if ((direction == LEFT) || (direction == RIGHT)) {
      boolean pastEnd = (col > maxCol) || ((direction == RIGHT) && isBlocked(-1, row, col));
      boolean pastStart = (col < minCol) || ((direction == LEFT) && isBlocked(-1, row, col));

      if (pastEnd || pastStart) {
        boolean allBlocked = true;
        while ((cursorTargetCol >= minCol) && (cursorTargetCol <= maxCol)) {
          if (!isBlocked(-1, cursorTargetRow, cursorTargetCol)) {
            allBlocked = false;
            break;
          }
          cursorTargetCol += moveHorizontal;
        }

        // When every cell in the scanned horizontal run is blocked, the search restarts at the
        // opposite edge.
        if (allBlocked) {
          // Restart from the opposite edge and step over blocked cells.
          cursorTargetCol = (moveHorizontal == -1) ? maxCol : minCol;

          // Steps over at most 11 blocked cells, so the target can still be a blocked cell.
          for (int k = 0xa; k >= 0 && isBlocked(-1, cursorTargetRow, cursorTargetCol); k--) {
            cursorTargetCol += moveHorizontal;
          }
        }
      }
    }

    return wallFound;
  }

  private static void setDialogState(int state, boolean enable) {
    if (state == 0) {
      setStatus(0x20000000, enable);
    }

    if (enable) {
      dialogState = state;
    }
  }

  /**
   * Scores of 0 and scores already in the top ten are ignored. Because exact ties were rejected
   * above, a score goes before the first smaller entry. The list shifts down and its last entry is
   * dropped.
   */
  private void insertHighScore(int points) {
    if (points == 0x0) {
      return;
    }

    // Assumes highScores holds at least 10 entries.
    for (int i = 0; i < 0xa; i++) {
      if (points == highScores[i]) {
        return;
      }
    }
    int insertIndex = -1;

    for (int i = 0; (i < 0xa) && (insertIndex == -1); i++) {
      if (points >= highScores[i]) {
        insertIndex = i;
      }
    }
    if ((insertIndex >= 0) && (insertIndex < highScores.length)) {
      int length = highScores.length;
      System.arraycopy(highScores, insertIndex, highScores, insertIndex + 1, (length - insertIndex) - 1);
      highScores[insertIndex] = points;

      newScoreRank = insertIndex;
      saveRecord(1);
    }
  }

  private static void maybeSpawnBonus() {
    // Bonuses start only after level 3.
    if (levelNumber <= 3) {
      return;
    }

    // The bonus threshold grows by a widening step. For example, a threshold of 10000 with a step
    // of 10000 becomes 20000 with a step of 15000.
    if (totalScore >= nextBonusScore) {
      setOption(0x80, true);
      nextBonusScore += bonusStep;
      bonusStep += 5000;
    } else {
      // The chance rises by 20 after each miss and drops back to 20 after a hit.
      if ((randomInRange(0, 100) - spawnChance) < 0) {
        setOption(64, true);
        spawnChance = 20;
      } else {
        spawnChance += 20;
      }
    }
  }

  private boolean isTipPending(int flag) {
    return ((pendingTips & flag) != 0 && isTutorialOn());
  }

  private static void setTipPending(int flag, boolean enable) {
    pendingTips &= ~flag;
    if (enable) {
      pendingTips |= flag;
    }
  }

  /**
   * Once advanceLevel sets 0x80000000 on reaching level 5, the tutorial stays off even if 0x80000
   * is set again.
   */
  private static boolean isTutorialOn() {
    return hasStatus(0x80000) && !hasStatus(0x80000000);
  }

  private static void advanceLevel() {
    if (!hasStatus(0x80000000) && (levelNumber == 5)) {
      setStatus(0x80000000, true);
      setStatus(0x80000, false);
    }
    levelNumber++;
    // Below level 15 the tier rises by one. From level 15 on, it is drawn at random from 7 upward
    // and always differs from the current tier.
    if (levelNumber >= 0xf) {
      int newVal;

      while (true) {
        newVal = randomInRange(0x0, 0x7) + 0x7;

        if (newVal != difficultyTier) {
          break;
        }
      }
      difficultyTier = newVal;
    } else {
      difficultyTier += 1;
    }
  }

  private void prepareNextLevel(int variant) {
    levelIntroIndex++;

    // levelIntroIndex wraps through 0 to 14.
    if (levelIntroIndex >= 15) {
      levelIntroIndex = 0;
    }

    turnCounter--;
    layoutVariant = variant;

    // layoutVariant is -1 here, so any non-negative draw ends the loop on its first pass.
    if (layoutVariant == -1) {
      int variantCount = 3;
      if ((difficultyTier >= 5) && (difficultyTier <= 9)) {
        variantCount = 4;
      } else if ((difficultyTier >= 10) && (difficultyTier <= 14)) {
        variantCount = 6;
      }
      while (true) {
        int newVariant = randomInRange(0x0, variantCount);

        if (newVariant != layoutVariant) {
          layoutVariant = newVariant;
          break;
        }
      }
      // Low tiers in the tutorial always use variant 0.
      if ((difficultyTier < 6) && isTutorialOn()) {
        layoutVariant = 0;
      }
    }

    requestState(0x8, 0x2);
  }

  private static void randomizeEvents() {
    // Keeps the pending tips from before this roll.
    savedPendingTips = pendingTips;

    optionFlags = 0;
    threatLevel = 0;
    flyersLeft = 0;
    setStatus(0x1000000, false);
    tileKindCount = 5;

    threatLevel = (levelNumber == 4) ? 1 : 0;

    setStatus(0x1000000, levelNumber == 5);

    if (difficultyTier > 5) {
      int lowRange = 0;
      int highRange = 0;
      // An event can trigger only on a coin flip once eventCooldown has run down to 0 or below.
      // After an event fires, the cooldown restarts at 1 to 3.
      boolean trigger = (BaseScreen.nextRandom() & 1) != 0 && (eventCooldown <= 0);

      if (difficultyTier < 9) {
        lowRange = levelInfo[1];
        highRange = levelInfo[2];

        // Tier 6 narrows the range by one at the top, and tiers above 11 raise its bottom by one.
        if (difficultyTier < 7) {
          highRange = levelInfo[2] - 1;
        }

        // levelInfo[0] counts down to 0, but from level 21 on an event can still trigger after the
        // count has run out.
        if ((levelInfo[0] > 0 || (levelNumber > 20)) && trigger) {
          setStatus(0x1000000, true);
          levelInfo[0]--;

          if (levelInfo[0] < 0) {
            levelInfo[0] = 0;
          }
        }
      } else {
        lowRange = levelInfo[3];
        if (difficultyTier > 11) {
          lowRange = levelInfo[3] + 1;
        }
        highRange = levelInfo[4];

        if (trigger) {
          setStatus(0x1000000, true);
        }
      }
      eventCooldown--;

      if (hasStatus(0x1000000)) {
        eventCooldown = randomInRange(0x1, 0x3);
      }

      // threatLevel is rolled only when no event is active. Otherwise it keeps the value set from
      // the level-4 check.
      if (!hasStatus(0x1000000)) {
        int lowBonus = 0x0;
        int highBonus = 0x0;
        // From level 20 the upper bound rises by level / 20, and from level 30 the lower bound
        // rises by level / 30. For example, level 45 adds 2 to the top and 1 to the bottom.
        if (levelNumber >= 0x14) {
          highBonus += levelNumber / 0x14;
        }
        if (levelNumber >= 0x1e) {
          lowBonus += levelNumber / 0x1e;
        }
        threatLevel = randomInRange(lowRange + lowBonus, highRange + highBonus);
      }
    }
  }



    private void startLevel(boolean rebuild) {
        pendingTips = savedPendingTips;
        // Levels 0 to 3 take rule 65536 from their own rule bit. Every other level clears it.
        // While the rule is set, usePower refuses action 1.
        if (!hasStatus(Integer.MIN_VALUE)) {
            boolean ruleActive = false;
            switch (levelNumber) {
                case 0:
                    ruleActive = isTipPending(32);
                    break;
                case 1:
                    ruleActive = isTipPending(256);
                    break;
                case 2:
                    ruleActive = isTipPending(512);
                    break;
                case 3:
                    ruleActive = isTipPending(1024);
                    break;
                default:
                    break;
            }
            setTipPending(65536, ruleActive);
        }
        fillIntArray(cellEffects, 0, 0);
        addEffect(startRow, startCol, 2, 0);
        setCellFlagAt(exitRow, exitCol, 32, false);
        removeAllSprites();
        placeHero();
        for (int i = cellCount - 1; i >= 0; i--) {
            setCellFlag(i, 17408, false);
            if (hasCellFlag(i, 8) && !hasCellFlag(i, 2) && !hasCellFlag(i, CELL_EXIT)) {
                setCellFlag(i, 304, false);
            }
            clearCellObject(i);
            int tile = getCellSprite(i);
            if (!hasCellFlag(i, CELL_SOLID)) {
                int type;
                // Tiles are stored one-based. A type of 8 or more is a special tile: it is
                // converted first and then replaced with a random ordinary tile.
                if ((type = tile - 1) >= 8) {
                    markCell(i, type);
                    type = nextRandomTile();
                }
                setCellTile(i, type);
            }
        }
        fillBoard(rebuild);
        setStatus(131072, true);
        hintSprite = -1;
        timeRemaining = timeLimit;
        // The limit is shortened by 30 s on levels 20 to 39 and by 60 s from level 40. With a
        // limit of 180, level 25 gets 150 s, which is 150000 ms.
        if (levelNumber >= 20 && levelNumber <= 39) {
            timeRemaining -= 30;
        } else if (levelNumber >= 40) {
            timeRemaining -= 60;
        }
        timeRemaining *= 1000;
        halfSecondTimer = 0;
        squareTimer = 0;
        timerRunning = true;
        timerBlinkOn = true;
        stateTimer = 0;
        fillIntArray(specialCells, 0, -1);
        setStatus(3158019, true);
        setStatus(537199876, false);
        fillByteArray(tipQueue, 0, 0);
        tipQueueTop = -1;
        fadeColor = 2236962;
        dialogOpen = false;
        resetSpawner();
        // Each level starts from the saved power state. The three resets then refresh the icons
        // and clear flag 1 for slots 7, 6 and 5.
        System.arraycopy(savedPowerState, 0, powerState, 0, powerState.length);
        resetPower(7);
        resetPower(6);
        resetPower(5);
        matchScore = 0;
        // The buffer is cleared first so that a shorter number leaves no digits from the previous
        // score.
        for (int i = digitBuffer.length - 1; i >= 0; i--) {
            digitBuffer[i] = '\0';
        }
        formatDigits(matchScore + totalScore, digitBuffer, 0, 6, false);
        timeBonus = 0;
        powerBonus = 0;
        levelScore = 0;
        // Only the per-level counters 0 to 7 are cleared. Entries 8 to 15 keep the running totals
        // that addScore adds into.
        for (int i = 0; i < 8; i++) {
            scoreTable[i] = 0;
        }
        squareRadius = 0;
        moveCursor(startRow, startCol, true);
        setStatus(16, true);
        setStatus(32936, false);
        savedGameState = 0;
        currentState = 1;
        timeWarningArmed = true;
        setStatus(402653184, false);
        if (levelNumber > 3) {
            setStatus(134217728, hasOption(128));
            setStatus(268435456, hasOption(64));
        }
    }

    private void completeLevel() {
        // Once currentState is 7, repeated calls do nothing, so the board reset and repaint happen
        // only once per completed level.
        if (currentState == 7) {
            return;
        }
        levelIndex = levelNumber;
        removeAllSprites();
        fillIntArray(cellEffects, 0, 0);
        resetKeys();
        for (int row = 0; row <= mapRows; row++) {
            for (int col = 0; col <= mapCols; col++) {
                setCellFlagAt(row, col, 262144, false);
            }
        }
        currentState = 7;
        timerBlinkOn = true;
        stateTimer = 0;
        setStatus(262144, true);
        setSpriteFlag(slotOf(1046), 2, false);
        repaintAll();
    }

    private void initLevel(int newLevel, int newStage) {
        // A new stage of 0 gives -1. The clamp keeps lower values at -1 as well.
        levelIntroIndex = newStage - 1;
        if (levelIntroIndex < -1) {
            levelIntroIndex = -1;
        }
        // State 1073741824 marks a game in progress. Lives, powers, totals and thresholds are
        // reset only when it is not yet set, which is the first call after resetProgress clears
        // it.
        if (!hasStatus(1073741824)) {
            setStatus(1073741824, true);
            if (hasStatus(524288)) {
                setStatus(Integer.MIN_VALUE, false);
            }
            lives = 3;
            fillByteArray(savedPowerState, 0, 0);
            fillIntArray(scoreTable, 8, 0);
            totalScore = 0;
            bonusStep = 10000;
            nextBonusScore = 15000;
        }
        newScoreRank = -1;
        pauseMenuItems = new int[4];
        pauseMenuItems[0] = 7;
        pauseMenuItems[1] = 30;
        pauseMenuItems[2] = 8;
        pauseMenuItems[3] = 31;
        horizontalRuns = new int[32];
        verticalRuns = new int[32];
        neighborTypes = new byte[20];
        neighborIndexes = new int[20];
        moves = new int[24];
        specialCells = new int[8];
        chainSlots = new int[4];
        chainSlotCount = 0;
        // The per-level arrays are allocated again on every call, including powerState, which
        // startLevel then fills from savedPowerState.
        cellEffects = new int[128];
        powerState = new byte[12];
        initSprites();
        pieceX = new short[16];
        pieceY = new short[16];
        pieceDir = new short[16];
        pieceActive = new byte[16];
        pieceSpeed = new byte[16];
        pieceState = new byte[16];
        tileKinds = new byte[5];
        candidateCells = new short[8];
        levelNumber = newLevel;
        difficultyTier = newStage;
        spawnChance = 20 + randomInRange(0, 50);
        turnCounter = 0;
        prepareNextLevel(-1);
    }

    private boolean changeLives(int extra, int regular) {
        lives += regular;
        extraLives += extra;
        setStatus(3158019, true);
        // Game over happens when regular and extra lives together reach zero or less. Both are
        // then set to 0 so they never show as negative. The method returns true exactly in this
        // case.
        if (lives + extraLives <= 0) {
            lives = 0;
            extraLives = 0;
            currentState = 8;
            setSpriteFlag(slotOf(1046), 2, false);
            setSpriteFlag(slotOf(1047), 2, false);
            setSpriteFlag(slotOf(1048), 2, false);
            removeAllSprites();
            repaintAll();
            setLeftSoftKey(getText(6), true);
        } else {
            setSpriteFlag(slotOf(824), 2, true);
            setSpriteAnimAt(slotOf(824), 3075, 24, 0, true);
        }
        if (lives + extraLives <= 0) {
            return true;
        }
        return false;
    }

    private void addScore(boolean levelDone, int matchSize, int x, int y, boolean special) {
        if (levelDone) {
            lives += extraLives;
            int limitMillis = timeLimit * 1000;
            if (!hasStatus(16777216)) {
                // This adds the elapsed milliseconds plus 999. A 120 s limit with 45000 ms left
                // adds 120000 - 45000 + 999 = 75999. The time bonus is paid only while this total
                // stays within the limit.
                scoreTable[0] += limitMillis - 1 - timeRemaining + 1000;
                if (scoreTable[0] <= limitMillis) {
                    timeBonus = timeRemaining / 1000;
                }
            } else {
                // In the mode with state 16777216, the time bonus is 100 per unit of difference
                // between heroSteps and pieceDir[1].
                timeBonus = absValue(heroSteps - pieceDir[1]) * 100;
            }
            int firstBonus = 0;
            if (hasOption(1)) {
                // Each power used zero times is worth 10. One use is worth 5, and two or more uses
                // are worth 0. The index is 5, 6 or 7 for powers 0, 1 and 2.
                firstBonus = Math.max(0, 10 - scoreTable[5] * 5);
            }
            int secondBonus = 0;
            if (hasOption(2)) {
                secondBonus = Math.max(0, 10 - scoreTable[6] * 5);
            }
            int thirdBonus = 0;
            if (hasOption(4)) {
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
        addSprite(x, y, 4, 0, effect);
        for (int i = digitBuffer.length - 1; i >= 0; i--) {
            digitBuffer[i] = '\0';
        }
        formatDigits(matchScore + totalScore, digitBuffer, 0, 6, false);
        setStatus(8192, true);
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
        spriteGroup2 = null;
        tileImage = null;
        releaseTileMap();
        gradientImage = null;
        popupStrip = null;
        helpLines = null;
        helpLineStyles = null;
        themeSprites = null;
        objectHandles = null;
        objectTypes = null;
        objectX = null;
        objectY = null;
        objectCount = -1;
        reservedHandles = 0;
        clearSoundCache();
        cachedLineCount = 0;
        for (int i = textCache.length - 1; i >= 0; i--) {
            textCache[i] = null;
        }
        cellFlagData = null;
        cellData = null;
        cellPendingKind = null;
        cellStateData = null;
        cellFallData = null;
        cellMask = null;
        cellSpriteData = null;
        spriteGroup4 = null;
        spriteGroup16 = null;
        spriteGroup3 = null;
        spriteGroup18 = null;
        releaseAnimationSets();
        // With all false, the menu-level arrays stay allocated. With all true, gameplay arrays are
        // dropped as well and currentState returns to 0.
        if (all) {
            spriteGroup5 = null;
            spriteGroup6 = null;
            spriteGroup7 = null;
            spriteGroup8 = null;
            spriteGroup9 = null;
            spriteGroup11 = null;
            spriteGroup12 = null;
            spriteGroup10 = null;
            spriteGroup13 = null;
            spriteGroup14 = null;
            spriteGroup15 = null;
            spriteGroup18 = null;
            spriteGroup17 = null;
            releaseAnimationSets();
            pauseMenuItems = null;
            horizontalRuns = null;
            verticalRuns = null;
            specialCells = null;
            chainSlots = null;
            neighborTypes = null;
            neighborIndexes = null;
            moves = null;
            candidateCells = null;
            pieceX = null;
            pieceY = null;
            pieceDir = null;
            pieceActive = null;
            pieceSpeed = null;
            pieceState = null;
            freeSprites();
            cellEffects = null;
            currentState = 0;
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

    private void exitApp() {
        onCommand(3);
    }

    private void resetProgress(boolean unlockAll, boolean resetScores) {
        setStatus(1073741824, false);
        if (unlockAll) {
            pendingTips = 65535;
            setStatus(524288, true);
            setStatus(Integer.MIN_VALUE, false);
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
        switch (menuState) {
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
                currentState = 6;
                setStatus(3158019, true);
                repaintAll();
                setLeftSoftKey(getText(4), true);
                setRightSoftKey(getText(5));
                break;
            case 2:
            case 49:
                languageIndex = menuCursor;
                returnState = 9;
                // The same item screen is reached from two menus, and returnState records which one
                // to go back to.
                if (menuState == 49) {
                    returnState = 11;
                }
                requestState(8, 6);
                return;
            case 3:
                requestState(9, 0);
                return;
            case 9:
                if (menuItems[menuCursor] == 17) {
                    // While a game is in progress, this item opens menu 10 instead of starting a
                    // new game from level 0.
                    if (hasStatus(1073741824)) {
                        requestState(10, 0);
                        return;
                    }
                    initLevel(0, 0);
                    return;
                }
                if (menuItems[menuCursor] == 19) {
                    requestState(11, 0);
                    return;
                }
                if (menuItems[menuCursor] == 20) {
                    requestState(12, 0);
                    return;
                }
                if (menuItems[menuCursor] == 22) {
                    requestState(14, 0);
                    return;
                }
                if (menuItems[menuCursor] == 21) {
                    requestState(15, 0);
                    return;
                }
                if (menuItems[menuCursor] == 3) {
                    requestState(16, 0);
                    return;
                }
                return;
            case 10:
                if (menuItems[menuCursor] == 18) {
                    requestState(17, 0);
                    return;
                }
                if (menuItems[menuCursor] == 6) {
                    initLevel(levelNumber, difficultyTier);
                    return;
                }
                break;
            case 11:
                if (menuItems[menuCursor] == 11) {
                    return;
                }
                if (menuItems[menuCursor] == 13) {
                    requestState(19, 0);
                    return;
                }
                if (menuItems[menuCursor] == 14) {
                    requestState(18, 0);
                    return;
                }
                if (menuItems[menuCursor] == 9) {
                    requestState(49, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void togglePause() {
        setStatus(3158019, true);
        resetKeys();
        // Keys queued while the menu was open must not reach the board.
        clearKeyQueue();
        // State 6 is the confirm step reached from the pause menu, and this returns to the pause
        // menu (state 5).
        if (currentState == 6) {
            repaintAll();
            setLeftSoftKey(getText(0), false);
            setRightSoftKey(getText(7));
            currentState = 5;
            menuAction = 1;
            setAnimState(3, false);
            return;
        }
        repaintAll();
        // Drops both soft-key labels; each branch below sets the ones it needs.
        clearSoftKeys();
        stopSounds();
        keyAction = 0;
        fillArray(wrappedLines, 0, null);
        fadeColor = 2236962;
        // On entering the pause menu, the current state is saved so that the second toggle can
        // restore it.
        if (currentState != 5) {
            setStatus(536870912, true);
            savedGameState = currentState;
            currentState = 5;
            menuCursor = 0;
            menuItemCount = pauseMenuItems.length;
            setLeftSoftKey(getText(0), false);
            setRightSoftKey(getText(7));
            setAnimState(3, false);
            menuAction = 1;
            menuReady = false;
            return;
        }
        // This flag stays set after resuming only if the saved state is above 5.
        setStatus(536870912, savedGameState > 5);
        stopSounds();
        setRightSoftKey(getText(2));
        currentState = savedGameState;
        if (currentState == 7) {
            setLeftSoftKey(getText(6), true);
        }
        popupStrip = null;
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
            setSpriteFlag(slotOf(780 + power) + i, 2, visible);
        }
    }

    private void usePower(int action) {
        if (action < 0) {
            return;
        }
        if (action == 1 && isTipPending(65536)) {
            queueTip(91, false);
            return;
        }
        loadPower(selectedPower);
        switch (action) {
            case 0:
            case 3:
                setStatus(4, true);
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
                            if (!hasStatus(1024) && activatePower(1)) {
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
                    setStatus(4, false);
                    int spriteId = slotOf(778) + selectedPower;
                    int centerX = spriteX(spriteId) + (spriteWidth(spriteId) >> 1) + cameraX;
                    // Cells are 16 pixels square. A sprite centre at x = 70 with no offset falls
                    // in cell column 4.
                    int pixelY = (keyAction == DOWN ? firstRow : lastRow) * 16;
                    int col = centerX / 16;
                    findCursorTarget(pixelY / 16, col, keyAction);
                    int cell;
                    // A picked cell outside the board or carrying flag 1 falls back to the current
                    // cursor.
                    if ((cell = cursorTargetRow * mapCols + cursorTargetCol) < 0 || cell >= cellCount || hasCellFlagAt(cursorTargetRow, cursorTargetCol, CELL_SOLID)) {
                        cursorTargetRow = heroRow;
                        cursorTargetCol = heroCol;
                    }
                    moveCursor(cursorTargetRow, cursorTargetCol, true);
                    setStatus(8, false);
                    break;
                }
            default:
                break;
        }
        storePower(selectedPower);
        setStatus(1048578, true);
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
        advanceSprite(slotOf(778) + power, frameDelta);
        for (int i = 0; i < 4; i++) {
            advanceSprite(slotOf(780 + power) + i, frameDelta);
        }
        // Power flag 2 marks a running charge animation and is cleared when that animation
        // finishes.
        if (hasPowerFlag(slot, 2)) {
            setStatus(1048578, true);
            if (!advanceSprite(slotOf(779) + power, frameDelta)) {
                setPowerFlag(slot, 2, false);
            }
        }
        if (hasStatus(4)) {
            advanceSprite(slotOf(5), frameDelta);
            setStatus(1048578, true);
        }
    }

    private void drawPower(Graphics graphics, int slot) {
        if (slot >= 5 && slot <= 7) {
            int power;
            loadPower(power = slot - 5);
            loadSpriteBounds(slotOf(778) + power);
            if (hasStatus(1048576)) {
                drawDigit(graphics, boundsX + boundsWidth + 1, boundsY + boundsHeight - digitHeight, powerCount, 4624);
            }
            if (hasPowerFlag(slot, 2)) {
                drawSprite(slotOf(779) + power, graphics, 0, 0, 0);
            }
            if (powerCharge > 0) {
                // Only the charged part of the icon is drawn, clipped from the bottom.
                setClip(graphics, boundsX, boundsY + boundsHeight - powerFill, boundsWidth, boundsHeight);
                drawSprite(slotOf(778) + power, graphics, 0, 0, 0);
                resetClip(graphics);
                for (int i = 0; i < 4; i++) {
                    drawSprite(slotOf(780 + power) + i, graphics, 0, 0, 0);
                }
            }
            if (hasStatus(4) && power == selectedPower) {
                drawSprite(slotOf(5), graphics, boundsX, boundsY, 0);
            }
            return;
        }
    }

    private void chargePower(int slot, int amount) {
        if (slot < 5 || slot > 7) {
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
        // remainder, and the fill is rebuilt from chargeFillSteps for that remainder. For example,
        // a charge of 5 leaves a charge of 1 and a fill of chargeFillSteps[0].
        if (powerCharge >= 4) {
            powerCharge -= 4;
            powerFill = 0;
            for (int i = 0; i < powerCharge; i++) {
                powerFill += chargeFillSteps[i];
            }
            powerCount++;
            if (powerCount > 9) {
                powerCount = 9;
            }
            setStatus(1048578, true);
        } else {
            // The fill grows by the chargeFillSteps entry for the new charge, so the charge must
            // stay within chargeFillSteps's bounds.
            powerCharge += amount;
            powerFill += chargeFillSteps[powerCharge];
        }
        setPowerFlag(slot, 2, true);
        setSpriteAnimAt(slotOf(779) + power, 3075, 9 + power, 0, true);
        updatePowerIcons(power);
        storePower(power);
    }

    private int findLinkedDirection(int row, int col, int direction) {
        int prevRow = row - 1;
        int nextRow = row + 1;
        int prevCol = col - 1;
        int nextCol = col + 1;
        int links = getNeighborMask(row, col);
        int result = -1;
        // Link bits are 1 up, 2 down, 4 left and 8 right. Directions are 0 up, 1 down, 2 left and
        // 3 right. When several neighbours qualify, the order tried is up, down, right, left.
        if ((links & 1) != 0 && hasCellFlagAt(prevRow, col, 8) && !hasCellFlagAt(prevRow, col, 16384)) {
            result = 0;
        } else if ((links & 2) != 0 && hasCellFlagAt(nextRow, col, 8) && !hasCellFlagAt(nextRow, col, 16384)) {
            result = 1;
        } else if ((links & 8) != 0 && hasCellFlagAt(row, nextCol, 8) && !hasCellFlagAt(row, nextCol, 16384)) {
            result = 3;
        } else if ((links & 4) != 0 && hasCellFlagAt(row, prevCol, 8) && !hasCellFlagAt(row, prevCol, 16384)) {
            result = 2;
        }
        // pieceX[1] and pieceY[1] are reset on every call and then count the steps taken by
        // the look-ahead scan below.
        pieceX[1] = 0;
        pieceY[1] = 0;
        if (result == -1 && direction != -1) {
            int alongRow;
            // With pieceDir[0] equal to 2 or 3 the scan runs along the row, and direction 2 steps
            // left. Otherwise the scan runs along the column, and direction 0 steps up.
            int colStep = (alongRow = pieceDir[0] != 2 && pieceDir[0] != 3 ? 0 : 1) != 0 ? direction == 2 ? -1 : 1 : 0;
            int rowStep = alongRow != 0 ? 0 : direction == 0 ? -1 : 1;
            // This branch runs only when the cell's single link points back against the travel
            // direction. The scan then looks up to nine cells ahead for a cell with flag 8 and
            // exactly one link, and returns that cell's direction.
            if (links == 1 && direction == 1 || links == 2 && direction == 0 || links == 4 && direction == 3 || links == 8 && direction == 2) {
                int scanRow = row + rowStep;
                int scanCol = col + colStep;
                pieceX[1] += colStep;
                pieceY[1] += rowStep;
                for (int i = 0; i < 8; i++) {
                    scanRow += rowStep;
                    scanCol += colStep;
                    pieceX[1] += colStep;
                    pieceY[1] += rowStep;
                    int scanLinks;
                    if (hasCellFlagAt(scanRow, scanCol, 8) && ((scanLinks = getNeighborMask(scanRow, scanCol)) == 1 || scanLinks == 2 || scanLinks == 4 || scanLinks == 8)) {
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
        spawnsLeft = threatLevel;
        setEnemyPhase(0);
        pathCellsLeft = pathCellCount;
        if (spawnsLeft > 0) {
            // spawnStep spreads the remaining spawns over the path. 12 path cells with 1 spawn
            // left give 12 / 2 = 6, because the divisor is never below 2.
            spawnStep = pathCellCount / Math.max(2, spawnsLeft);
            eventThreshold = pathCellCount - randomInRange(4, spawnStep);
        }
        if (hasStatus(16777216)) {
            eventThreshold = walkerStartLead + randomInRange(0, 4);
        }
        // Difficulty goes up every ten levels, so level 37 gives 3.
        flyersLeft = levelNumber / 10;
        setStatus(33554432, false);
        setSpriteFlag(slotOf(786), 2, false);
        eventState = -1;
        fillByteArray(pieceState, 0, 0);
        pieceDir[0] = 0;
        pieceDir[1] = 0;
    }

    private boolean spawnEnemy(int type) {
        for (int i = candidateCells.length - 1; i >= 0; i--) {
            candidateCells[i] = -1;
        }
        setScanBounds(-2, -2, -1, -1);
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
                if ((row != startRow || col != startCol) && hasCellFlag(cell = row * mapCols + col, 8) && !hasCellFlag(cell, 131072) && !hasCellFlag(cell, 64) && !hasCellFlag(cell, 128)
                        && !hasCellFlag(cell, 32) && getCellTile(cell) >= 0 && getCellTile(cell) < 5 && (distance = Math.max(absValue(col - heroCol), absValue(row - heroRow))) >= 2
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
            int pick = randomInRange(0, found);
            // The byte cast keeps only the low byte, which is the row. Shifting right by 8 gives
            // back the column.
            enemyRow = (byte) candidateCells[pick];
            enemyCol = candidateCells[pick] >> 8;
            // Flag 1024 marks the chosen spawn cell on the board.
            setCellFlagAt(enemyRow, enemyCol, CELL_ENEMY, true);
            enemyType = type;
            // A type of -1 picks a random enemy type, except that rule 16384 forces type 0.
            if (enemyType == -1) {
                enemyType = randomInRange(0, 3);
                if (isTipPending(16384)) {
                    enemyType = 0;
                }
            }
            fillByteArray(pieceActive, 0, 0);
            fillByteArray(pieceState, 0, 0);
            if (enemyType == 2) {
                shakeGapTimer = 0;
                shakeGap = randomInRange(0, 500) + 200;
                elapsed = 0;
            } else {
                int enemySprite;
                setSpriteFlag(enemySprite = slotOf(4143), 2, true);
                setSpriteAnim(enemySprite, 3072, 0 + enemyType, true);
                setSpritePosition(enemySprite, enemyCol * 16, enemyRow * 16);
            }
            enemyIntroStage = 0;
            setSpriteFlag(slotOf(785), 2, true);
            setSpriteAnim(slotOf(785), 3075, 2 + enemyType, true);
        }
        if (found > 0) {
            return true;
        }
        return false;
    }


  /**
   * Runs one update of the event in eventState. When idle it tries to start one, otherwise it
   * steps the active one by frameMs.
   */
  private void updateEvent(int frameMs) {
        int enemySpawned = 0;
        if (eventState == -1) {
            // Event 1 needs a spawn left, pathCellsLeft no more than eventThreshold and action 1.
            // It uses one of spawnsLeft only when spawnEnemy succeeds.
            if (spawnsLeft > 0 && pathCellsLeft <= eventThreshold && getHeroAction() == 1 && spawnEnemy(-1)) {
                enemySpawned = 1;
                eventState = 1;
                spawnsLeft--;
            }
            if (enemySpawned == 0) {
                // The chain walker starts when the cells still allowed, heroSteps minus the count
                // laid in pieceDir[1], are at least eventThreshold.
                if (hasStatus(16777216) && heroSteps - pieceDir[1] >= eventThreshold) {
                    eventState = 2;
                    setSpriteFlag(slotOf(786), 2, true);
                } else if (flyersLeft > 0 && pathCellsLeft <= pathCellCount >> 1 && (BaseScreen.nextRandom() & 1) == 0 && getHeroAction() == 1) {
                    flyersLeft--;
                    // The enemy starts at x 186, y 154 with a speed between 4 and 7 per update;
                    // the edge check pulls it back to 176 and reverses it.
                    pieceDir[0] = (short) randomInRange(4, 7);
                    pieceX[0] = 186;
                    pieceY[0] = 26 + 128;
                    setSpritePosition(slotOf(4142), pieceX[0], pieceY[0]);
                    for (int i = 0; i < 3; ++i) setSpritePosition(slotOf(4141) + i, pieceX[0], pieceY[0]);
                    enemyIntroStage = 0;
                    elapsed = 0;
                    fillByteArray(pieceState, 0, 0);
                    shakeGap = 0;
                    eventState = 0;
                    setSpriteFlag(slotOf(785), 2, true);
                    setSpriteAnim(slotOf(785), 3075, 2, true);
                }
            }
            // Once an event starts, status 256 and the hint are cleared and this update ends here,
            // so the new event first moves on the next update.
            if (eventState != -1) {
                setStatus(256, false);
                clearHint();
                return;
            }
        } else
            switch (eventState) {
                case 0:
                    setStatus(3158019, true);
                    pieceX[0] += pieceDir[0];
                    // Bounds are read before and after each move so that both the old and the new
                    // sprite area get repainted. Dropping either read leaves trails.
                    for (int i = 0; i < 3; ++i) {
                        int slot = slotOf(4141) + i;
                        loadSpriteBounds(slot);
                        addDirtyRect(boundsX + cameraX, boundsY + cameraY, boundsWidth, boundsHeight);
                        setSpritePosition(slot, pieceX[0], pieceY[0]);
                        advanceSprite(slot, frameMs);
                        loadSpriteBounds(slot);
                        addDirtyRect(boundsX + cameraX, boundsY + cameraY, boundsWidth, boundsHeight);
                    }
                    int flyerSlot = slotOf(4142);
                    loadSpriteBounds(flyerSlot);
                    addDirtyRect(boundsX + cameraX, boundsY + cameraY, boundsWidth, boundsHeight);
                    setSpritePosition(flyerSlot, pieceX[0], pieceY[0]);
                    advanceSprite(flyerSlot, frameMs);
                    loadSpriteBounds(flyerSlot);
                    addDirtyRect(boundsX + cameraX, boundsY + cameraY, boundsWidth, boundsHeight);
                    switch (shakeGap) {
                        case 0: {
                            // bounce off the screen edges with a new random speed
                            if (pieceX[0] < 0) {
                                pieceX[0] = 0;
                                pieceDir[0] = (short) -pieceDir[0];
                                // A negative short keeps its sign bits when widened to int, so bit
                                // 27 is set exactly when the speed is negative; sign is then -1
                                // and the multiply leaves a positive magnitude.
                                int sign = (pieceDir[0] & 0x08000000) != 0 ? -1 : 1;
                                pieceDir[0] *= sign;
                                // On a coin flip the magnitude is doubled up to 7 or halved down
                                // to 4, then the sign is restored. Speed 5 becomes 7 (10 capped)
                                // or 4 (2 raised), and speed 7 becomes 7 or 4.
                                pieceDir[0] = (short) (sign * (((BaseScreen.nextRandom() & 1) == 0 ?
                                        Math.min(7, pieceDir[0] << 1) : Math.max(4, pieceDir[0] >> 1))));
                            }
                            if (pieceX[0] > 176) {
                                pieceX[0] = 176;
                                pieceDir[0] = (short) -pieceDir[0];
                                int sign = (pieceDir[0] & 0x08000000) != 0 ? -1 : 1;
                                pieceDir[0] *= sign;
                                pieceDir[0] = (short) (sign * (((BaseScreen.nextRandom() & 1) == 0 ?
                                        Math.min(7, pieceDir[0] << 1) : Math.max(4, pieceDir[0] >> 1))));
                            }
                            // After 3 s of bouncing the enemy moves to the exit step, where the
                            // edges no longer reflect it and it keeps its last speed until it
                            // leaves the screen.
                            if ((elapsed += frameMs) > 3000) {
                                ++shakeGap;
                            }
                            // The shift binds after the subtraction. The columns visibleFirstCol to
                            // visibleLastCol are cut into four quarters, matched to four 44 px
                            // bands of x. With visibleFirstCol 0 and visibleLastCol 16, half is 8
                            // and quarter 4, so x 0-43 clears 0..4, 44-87 clears 4..8, 88-131
                            // clears 8..12, and 132 and up clears 12..16.
                            int half = visibleLastCol - visibleFirstCol >> 1;
                            int quarter = half >> 1;
                            if (pieceX[0] < 44) {
                                clearFlaggedRange(visibleFirstRow, visibleLastRow, visibleFirstCol, visibleFirstCol + quarter, false);
                            }
                            if (pieceX[0] >= 44 && pieceX[0] < 88) {
                                clearFlaggedRange(visibleFirstRow, visibleLastRow, visibleFirstCol + quarter, visibleFirstCol + half, false);
                            }
                            if (pieceX[0] >= 88 && pieceX[0] < 132) {
                                clearFlaggedRange(visibleFirstRow, visibleLastRow, visibleFirstCol + half, visibleFirstCol + half + quarter, false);
                            }
                            if (pieceX[0] >= 132) {
                                clearFlaggedRange(visibleFirstRow, visibleLastRow, visibleFirstCol + half + quarter, visibleLastCol, false);
                            }
                            break;
                        }
                        // Here shakeGap serves as the enemy's sub-step. The event ends only
                        // once x leaves -20..196. A successful spawnEnemy(0) then goes straight
                        // to an enemy as event 3, which uses no spawn and is not charged in
                        // advanceEnemyPhase.
                        case 1:
                            if (pieceX[0] >= -20 && pieceX[0] <= 196) {
                                break;
                            }
                            eventState = -1;
                            setSpriteFlag(slotOf(785), 2, false);
                            if (spawnEnemy(0)) {
                                eventState = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (advanceSprite(slotOf(786), frameMs)) {
                        setStatus(2109441, false);
                    }
                    int walkerSlot = slotOf(4403);
                    boolean walkerAnimating = false;
                    // The walker sprite animates only after set-up. walkerAnimating stays true
                    // while its animation is still running, and sub-states 3 and 4 wait on it.
                    if (pieceState[0] > 0) {
                        loadSpriteBounds(walkerSlot);
                        addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
                        walkerAnimating = advanceSprite(walkerSlot, frameMs);
                        loadSpriteBounds(walkerSlot);
                        addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
                    }
                    switch (pieceState[0]) {
                        // In this event pieceX[0] and pieceY[0] hold a column and a row, not
                        // pixels, and cells are 16 px; column 3, row 5 starts at pixel 48, 80. The
                        // walker waits 1000 ms before choosing its first direction.
                        case 0: {
                            pieceState[0] = 1;
                            pieceY[0] = (short) startRow;
                            pieceX[0] = (short) startCol;
                            int startX = 16 * startCol;
                            int startY = 16 * startRow;
                            startCameraPan(1, 1, 2000, startX, startY, 16 * heroCol, 16 * heroRow);
                            addSprite(startX, startY, 6, 0, 0);
                            elapsed = 1000;
                            break;
                        }
                        case 1:
                            if ((elapsed -= frameMs) <= 0) {
                                // Direction codes: 0 is row-1, 1 is row+1, 2 is column-1 and 3 is
                                // column+1, as the step in sub-state 3 uses them.
                                pieceDir[0] = (short) findLinkedDirection(pieceY[0], pieceX[0], -1);
                                setSpriteAnim(walkerSlot, 5120, 14 + pieceDir[0], true);
                                pieceState[0] = 3;
                                setCellTag(pieceY[0] * mapCols + pieceX[0], pieceDir[0]);
                                setStatus(33554432, true);
                                timerRunning = false;
                                clearHint();
                                setSpriteFlag(slotOf(786), 2, true);
                            }
                            break;
                        case 2:
                            if ((elapsed -= frameMs) <= 0) {
                                // A non-zero pieceX[1] or pieceY[1] lays one extra straight cell
                                // at that offset and counts it in pieceDir[1].
                                if (pieceX[1] != 0 || pieceY[1] != 0) {
                                    int horizontal = (pieceDir[0] == 2 || pieceDir[0] == 3) ? 1 : 0;
                                    int frame = randomInRange(0, 2);
                                    if (horizontal != 0) {
                                        frame += 3;               // horizontal sprites range
                                    }
                                    pieceX[0] += pieceX[1];
                                    pieceY[0] += pieceY[1];
                                    ++pieceDir[1];
                                    setCellTag(pieceY[0] * mapCols + pieceX[0], frame);
                                }
                                pieceState[0] = 3;
                                setSpriteAnimAt(walkerSlot, 5120, 14 + pieceDir[0], 0, true);
                                // At the goal two markers are hidden and sub-state 4 follows,
                                // which hands over to game state 9 once the walker's animation
                                // stops.
                                if (isNextCell(pieceY[0], pieceX[0], pieceDir[0], heroRow, heroCol) == true) {
                                    pieceState[0] = 4;
                                    setSpriteFlag(slotOf(1048), 2, false);
                                    setSpriteFlag(slotOf(1047), 2, false);
                                    setSpriteAnim(walkerSlot, 5120, 14 + pieceDir[0], true);
                                    setHeroAction(9, false);
                                }
                            }
                            break;
                        case 3: {
                            // step finished: move one cell on and pick the next direction
                            if (walkerAnimating) {
                                break;
                            }
                            pieceState[0] = 2;
                            // Codes 0 and 2 step back and 1 and 3 step forward; 2 and 3 move along
                            // the column, 0 and 1 along the row.
                            int step = pieceDir[0] == 2 || pieceDir[0] == 0 ? -1 : 1;
                            int horizontal = pieceDir[0] == 2 || pieceDir[0] == 3 ? 1 : 0;
                            if (horizontal != 0) {
                                pieceX[0] += step;
                            } else {
                                pieceY[0] += step;
                            }
                            int newDir = findLinkedDirection(pieceY[0], pieceX[0], pieceDir[0]);
                            // Straight pieces use frames 0-2 for vertical runs and 3-5 for
                            // horizontal ones; a turn replaces them with a corner frame 6-9.
                            int frame = randomInRange(0, 2);
                            if (horizontal != 0) {
                                frame += 3;               // horizontal sprites range
                            }
                            if (newDir != pieceDir[0]) {
                                // corner piece for the turn
                                switch (pieceDir[0]) {
                                    // Each corner frame serves the two turns that join the same
                                    // cell edges: 8 is 0 then 2 and 3 then 1, 9 is 0 then 3 and 2
                                    // then 1, 7 is 1 then 3 and 2 then 0, and 6 is 1 then 2 and 3
                                    // then 0.
                                    case 0:
                                        frame = 9;
                                        pieceDir[0] = 3;
                                        if (newDir == 2) {
                                            frame = 8;
                                            pieceDir[0] = 2;
                                        }
                                        break;
                                    case 1:
                                        frame = 6;
                                        pieceDir[0] = 2;
                                        if (newDir == 3) {
                                            frame = 7;
                                            pieceDir[0] = 3;
                                        }
                                        break;
                                    case 2:
                                        frame = 7;
                                        pieceDir[0] = 0;
                                        if (newDir == 1) {
                                            frame = 9;
                                            pieceDir[0] = 1;
                                        }
                                        break;
                                    case 3:
                                        frame = 8;
                                        pieceDir[0] = 1;
                                        if (newDir == 0) {
                                            frame = 6;
                                            pieceDir[0] = 0;
                                        }
                                        break;
                                }
                            }
                            pieceDir[0] = (short) newDir;
                            setSpriteAnimAt(walkerSlot, 5120, 10 + pieceDir[0], 0, true);
                            setCellTag(pieceY[0] * mapCols + pieceX[0], frame);
                            ++pieceDir[1];
                            // The next step waits walkerStepDelay while the laid count is at least
                            // walkerNearLead away from heroSteps, and a random walkerMinDelay to
                            // walkerMaxDelay delay once it gets closer. With heroSteps 20 and
                            // walkerNearLead 7, the random delay applies from 14 laid cells on.
                            elapsed = randomInRange(walkerMinDelay, walkerMaxDelay);
                            if (absValue(heroSteps - pieceDir[1]) >= walkerNearLead) {
                                elapsed = walkerStepDelay;
                            }
                            break;
                        }
                        case 4:
                            if (walkerAnimating) {
                                break;
                            }
                            clearSoftKeys();
                            stateTimer = 0;
                            currentState = 9;
                            changeLives(0, -1);
                            dialogOpen = true;
                            fadeColor = 4850688;
                            setDialogState(0, true);
                            break;
                    }
                    break;
                case 1:
                case 3:
                    // With enemy type 2 the falling pieces run in 16 slots. Empty slots are
                    // refilled only while enemyIntroStage is 0, so after the first second no new
                    // pieces appear and the rest fall out.
                    if (enemyType == 2) {
                        repaintAll();
                        setStatus(3158019, true);
                        setStatus(2048, true);
                        for (int i = 0; i < 16; ++i) {
                            if (pieceActive[i] == 0 && enemyIntroStage == 0) {
                                pieceActive[i] = 1;
                                // New pieces start at x -176 to 176 and y 0 to 18 and fall
                                // diagonally at 8 to 24 px per update. A piece stops when its next
                                // y would pass 172.
                                pieceX[i] = (short) (-176 + (randomInRange(0, 352)) + 0);
                                pieceY[i] = (short) ((randomInRange(0, 18)) - 0);
                                pieceSpeed[i] = (byte) (8 + (randomInRange(0, 16)));
                                // pieceState 1 or 2 picks sprite 4144 or 4145 when drawn.
                                pieceState[i] = (byte) ((BaseScreen.nextRandom() & 1) + 1);
                            } else {
                                if (pieceY[i] + pieceSpeed[i] > 172) {
                                    pieceActive[i] = 0; // has completed its path
                                    pieceState[i] = 0;
                                } else {
                                    pieceX[i] += pieceSpeed[i];
                                    pieceY[i] += pieceSpeed[i];
                                }
                            }
                        }
                        if (enemyIntroStage == 0) {
                            if (hasStatus(128) == false) {
                                shakeGapTimer += frameMs;
                                // startShake(1000) fires at random gaps of 200 to 700 ms and is
                                // held back while status 128 is set.
                                if (shakeGapTimer >= shakeGap) {
                                    startShake(1000);
                                    shakeGapTimer = 0;
                                    shakeGap = 200 + randomInRange(0, 500);
                                }
                            }
                            elapsed += frameMs;
                            // After 1000 ms respawning stops and the phase sequence starts with
                            // setEnemyPhase(1).
                            if (elapsed > 1000) {
                                ++enemyIntroStage;
                                setStatus(128, false);
                                shakeTime = 0;
                                shakeOffset = 0;
                                setEnemyPhase(1);
                                setSpriteFlag(slotOf(785), 2, false);
                            }
                        }
                    } else {
                        // With other enemy types the event plays sprite 4143. The first end of its
                        // animation switches to frame 2+enemyType and starts setEnemyPhase(1); the
                        // second end hides it.
                        int enemySlot = slotOf(4143);
                        if (hasSpriteFlag(enemySlot, 2)) {
                            loadSpriteBounds(enemySlot);
                            addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
                            if (advanceSprite(enemySlot, frameMs) == false) {
                                if (enemyIntroStage == 0) {
                                    ++enemyIntroStage;
                                    setSpriteAnim(enemySlot, 3072, 2 + enemyType, true);
                                    setEnemyPhase(1);
                                    setSpriteFlag(slotOf(785), 2, false);
                                    setStatus(1048578, true);
                                    break;
                                }
                                setSpriteFlag(enemySlot, 2, false);
                                ++enemyIntroStage;
                            }
                        }
                    }
                    break;
            }
    }


private void drawEventLayer(Graphics g, int layer) {
        int slot;
        switch (eventState) {
            case 0:
                if (layer != 1) {
                    break;
                }
                slot = slotOf(4141);
                for (int j = 0; j < 3; ++j) {
                    drawSprite(slot + j, g, 0, 0, 0);
                }
                drawSprite(slotOf(4142), g, 0, 0, 0);
                break;
            case 1:
            case 3:
                if (layer == 0) {
                    drawSprite(slotOf(4143), g, -cameraX, -cameraY, 0);
                } else {
                    int kind;
                    for (int j = 0; j < 16; ++j) {
                        if (pieceActive[j] != 0 && pieceState[j] > 0) {
                            kind = pieceState[j] - 1;
                            slot = slotOf(4144 + kind);
                            setSpriteAnimAt(slot, 3072, 4 + kind, randomInRange(80, 160), true);
                            drawSprite(slot, g, (pieceX[j]) + (pieceActive[j]), (pieceY[j]) + (pieceActive[j]), 0);
                        }
                    }
                }
                break;
            case 2:
                // The walker is drawn only once its first direction is chosen, from sub-state 2
                // on.
                if (layer != 1 || pieceState[0] <= 1) {
                    break;
                }
                setSpritePosition(slot = slotOf(4403), pieceX[0] * 16, pieceY[0] * 16);
                drawSprite(slot, g, -cameraX, -cameraY, 0);
                // While status 33554432 is set, the start cell gets an extra marker.
                if (hasStatus(33554432)) {
                    Sprite[] sprites = getSpriteGroup(16);
                    Sprite startMarker = sprites[30];
                    startMarker.draw(g, startCol * 16 - cameraX, startRow * 16 - cameraY, 0);
                }
                break;
        }
    }

/**
 * True only while the phase sequence runs (status 16384) and fewer than four moves have been
 * played.
 */
private static boolean canHitEnemy() {
        if (hasStatus(16384) && enemyLineCount < 4) {
            return true;
        }
        return false;
    }

/**
 * Phase steps: 0 idle, 1 start at the selected cell, 2 wait, 3 play one of up to four moves, 4
 * finish. enemyPhase always records the last call, and advanceEnemyPhase acts on it.
 */
private void setEnemyPhase(int phase) {
        switch (phase) {
            case 0:
                enemyTile = -1;
                enemyType = -1;
                setSpriteFlag(slotOf(776), 2, false);
                setSpriteFlag(slotOf(785), 2, false);
                setStatus(16384, false);
                break;
            case 1: {
                enemyLineCount = 0;
                int px = enemyCol * 16;
                int py = enemyRow * 16;
                if (enemyType == 2) {
                    addSprite(px, py, 2, 0, 0);
                }
                setSpriteAnim(slotOf(1063), 3073, 5 + enemyType, true);
                setSpritePosition(slotOf(1063), px, py);
                int cell;
                // enemyTile takes the tile of the selected cell; paintOverlay uses it to pick
                // sprite group 5+enemyTile.
                unpackCell(cell = enemyRow * mapCols + enemyCol);
                enemyTile = (byte) getCellTile(cell);
                setStatus(16384, true);
                setSpriteFlag(slotOf(776), 2, true);
                break;
            }
            case 2:
                setSpriteAnimAt(slotOf(1063), 3073, 8 + enemyType, enemyLineCount * 100 + 1, true);
                break;
            case 3:
                // enemyLineCount stops at 4. Each enemy type owns four frames, so type 1 with
                // enemyLineCount 2 shows frame 11+2+4 = 17.
                if (enemyLineCount + 1 <= 4) {
                    setSpriteAnim(slotOf(1063), 3073, 11 + enemyLineCount + enemyType * 4, true);
                    ++enemyLineCount;
                }
                break;
            case 4:
                setCellFlagAt(enemyRow, enemyCol, CELL_ENEMY, false);
                setStatus(16384, false);
                break;
        }
        enemyPhase = phase;
    }

private void advanceEnemyPhase() {
        if (enemyPhase == 0) {
            return;
        }
        int sprite = slotOf(1063);
        boolean running = false;
        // advanceEnemyPhase neither animates phase 2 nor leaves it.
        if (hasStatus(16384) && enemyPhase != 2) {
            running = advanceSprite(sprite, frameDelta);
        }
        boolean dirty = false;
        switch (enemyPhase) {
            case 1:
                dirty = true;
                if (running == false) {
                    if (isTipPending(16384) == true) {
                        queueTip(90, false);
                        tipTargets[0] = enemyCol * 16;
                        tipTargets[1] = enemyRow * 16;
                    }
                    setEnemyPhase(2);
                }
                break;
            case 3:
                dirty = true;
                if (running == false) {
                    // After the fourth move the sequence finishes; before that it returns to
                    // waiting.
                    if (enemyLineCount >= 4) {
                        setEnemyPhase(4);
                    } else {
                        setEnemyPhase(2);
                    }
                }
                break;
            case 4:
                dirty = true;
                // Only event 1 is charged at the end, with eventThreshold dropping by 4 up to
                // spawnStep.
                if (eventState == 1 && spawnsLeft > 0) {
                    eventThreshold -= randomInRange(4, spawnStep);
                }
                // eventState returns to -1 so that updateEvent can start a new event.
                eventState = -1;
                setEnemyPhase(0);
                setStatus(16, true);
                setStatus(2, true);
                setStatus(1048576, true);
                break;
        }
        if (dirty) {
            loadSpriteBounds(sprite);
            addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
        }
    }

private void paintOverlay(Graphics g, int part) {
        switch (part) {
            case 0:
                drawSprite(slotOf(1063), g, -cameraX, -cameraY, 0);
                break;
            case 1:
                if (enemyPhase < 1 || enemyPhase > 3) {
                    break;
                }
                drawSprite(slotOf(776), g, 0, 0, 0);
                // Bounds are reloaded before each use because loadSpriteBounds overwrites
                // boundsX, boundsY, boundsWidth and boundsHeight.
                loadSpriteBounds(slotOf(777));
                // Shows the remaining moves: 4 at the start and 0 after the fourth.
                drawDigit(g, boundsX, boundsY, 4 - enemyLineCount, 0x1210);
                Sprite sp = getSpriteGroup(5 + enemyTile)[6];
                loadSpriteBounds(slotOf(776));
                // The icon is right-aligned 6 px inside the bar and centred vertically;
                // boundsHeight 20 with an icon height of 10 places it 5 px below boundsY.
                sp.draw(g, boundsX + boundsWidth - sp.width - 6, ((boundsY + (boundsHeight - sp.height >> 1))), 0);
                break;
            case 2:
                advanceSprite(slotOf(785), frameDelta);
                drawSprite(slotOf(785), g, 0, 0, 0);
                break;
        }
    }


/**
 * Entries are kept only in the tutorial unless forceIt is set. The newest is shifted into index 0
 * and the last is dropped.
 */
private void queueTip(int tip, boolean forceIt) {

        if (!isTutorialOn() && forceIt == false) return;
        // newest entry goes to the front
        System.arraycopy(tipQueue, 0, tipQueue, 1, tipQueue.length - 1);
        tipQueue[0] = (byte) tip;
        ++tipQueueTop;
    }

/**
 * tipQueueTop below 0 means empty, and -1 is returned then.
 */
private static int takeNextTip() {
        if (tipQueueTop < 0) {
            return -1; // no History
        } else {
            return tipQueue[tipQueueTop--];
        }
    }

private static boolean hasQueuedTip() {
        // No queued tip is reported while a text box is open (status 32768).
        if (tipQueueTop < 0 || hasStatus(32768)) {
            return false; // no History
        } else {
            return true;
        }
    }

/**
 * Text is paged three lines at a time, and lastItem is exclusive.
 */
private static boolean isLastTipPage() {
        if (lastItem >= cachedLineCount) {
            return true;
        }
        return false;
    }

/**
 * The continue marker blinks on the last page or when a full page of three lines is shown.
 */
private static boolean shouldBlinkTipKey() {
        if (isLastTipPage()) {
            return true;
        }
        if (lastItem - firstItem >= 3) {
            return true;
        }
        return false;
    }

/**
 * Each row and column pair gives a target cell and is skipped when either is -1. tipTargets
 * stores the cell index and the addSprite result in slots 0-1, 2-3 and 4-5. Only the first target
 * can move the cursor.
 */
private void markTipTargets(int row1, int col1, int row2, int col2, int row3, int col3, boolean focusFirst) {
        if (row1 != -1 && col1 != -1) {
            int x = col1 * 16;
            int y = row1 * 16;
            tipTargets[0] = row1 * mapCols + col1;
            tipTargets[1] = addSprite(x, y, 3, 30, row1 * mapCols + col1);
            if (focusFirst) {
                moveCursor(row1, col1, true);
            }
        }
        if (row2 != -1 && col2 != -1) {
            int x = col2 * 16;
            int y = row2 * 16;
            tipTargets[2] = row2 * mapCols + col2;
            tipTargets[3] = addSprite(x, y, 3, 250, row2 * mapCols + col2);
        }
        if (row3 != -1 && col3 != -1) {
            int x = col3 * 16;
            int y = row3 * 16;
            tipTargets[4] = row3 * mapCols + col3;
            tipTargets[5] = addSprite(x, y, 3, 400, row3 * mapCols + col3);
        }
    }

/**
 * Opens a text box for message textId. Ids 81-85 place targets around the goal, and 86-88, 90
 * and 95 also move the cursor to the stored pixel position.
 */
private void openTip(int textId) {
        currentState = 3;
        tipId = textId;
        int showBelow = 0;
        switch (textId) {
            case 81:
                markTipTargets(heroRow + 1, heroCol + 3, heroRow, heroCol + 1, heroRow, heroCol + 2, true);
                break;
            case 82:
                startCameraPan(2, 3, 2000, exitCol * 16, exitRow * 16, heroCol * 16, heroRow * 16);
                break;
            case 83:
                markTipTargets(heroRow + 1, heroCol + 1, heroRow, heroCol + 2, heroRow - 1, heroCol + 2, true);
                break;
            case 84:
                markTipTargets(heroRow - 1, heroCol + 3, heroRow, heroCol + 1, heroRow, heroCol + 2, true);
                break;
            case 85:
                markTipTargets(heroRow + 2, heroCol + 1, heroRow + 1, heroCol - 1, heroRow + 1, heroCol, true);
                break;
            case 95:
            case 86:
            case 87:
            case 88:
            case 90:
            case 89: {
                // Slots 0 and 1 of tipTargets are read as pixel x and y here, as advanceEnemyPhase
                // stores them. After markTipTargets they hold a cell index and an addSprite result
                // instead.
                int x = tipTargets[0];
                int y = tipTargets[1];
                if (textId != 89) {
                    int cell;
                    if (!hasCellFlag(cell = cursorRow * mapCols + cursorCol, 64) && !hasCellFlag(cell, 128)) {
                        setCellState(cell, 1, 0, 0);
                    }
                    setStatus(8, false);
                    setSpriteFlag(slotOf(1048), 2, false);
                    moveCursor(y / 16, x / 16, true);
                }
                // keep the text box clear of targets near the top
                if (y - cameraY + 18 <= 77) {
                    showBelow = 1;
                }
                break;
            }
        }
        tipBoxY = 33;
        if (showBelow == 1) {
            tipBoxY = 119;
        }
        selectFont(1);
        // Lines are wrapped to 125 px so they fit inside the 137 px body that paintFrame draws.
        cachedLineCount = wrapText(getText(textId), textCache, 125);
        firstItem = 0;
        lastItem = 0;
        blinking = true;
        blinkTimer = 0;
        setStatus(32768, true);
        tipBoxState = 0;
        setDialogState(0, false);
    }

/**
 * Box states: 0 shows the first page, 1 waits for a key, 2 closes, and -1 means closed.
 */
private void updateTipBox(int frameMs) {
        if (!hasStatus(32768)) {
            return;
        }
        if (tipBoxState == 0 || tipBoxState == 2) {
            // The box area is marked dirty only in the opening and closing states.
            addDirtyRect(19 + cameraX - 16 - 1, tipBoxY - 18 + cameraY - 2, 157, 42);
        }
        switch (tipBoxState) {
            case 0:
            case 2:
                blinkTimer = 0;
                blinking = false;
                setLeftSoftKey(null, false);
                // Closing clears the tip flag tied to the tip id; tip 89 also fills
                // tipTargets with -1.
                if (tipBoxState == 2) {
                    setStatus(3158019, true);
                    setStatus(1 << 16, false);
                    tipBoxState = -1;
                    setStatus(32768, false);
                    currentState = 1;
                    clearKeyQueue();
                    // Clearing keyAction keeps the closing key from being read again.
                    keyAction = 0;
                    int flag = -1;
                    switch (tipId) {
                        case 80:
                            currentState = 4;
                            flag = 16;
                            break;
                        case 82:
                            flag = 128;
                            break;
                        case 86:
                            flag = 2048;
                            break;
                        case 87:
                            flag = 4096;
                            break;
                        case 88:
                            flag = 8192;
                            break;
                        case 89:
                            fillIntArray(tipTargets, 0, -1);
                            flag = 4;
                            break;
                        case 90:
                            flag = 16384;
                            break;
                        case 92:
                            flag = 8;
                            break;
                        case 93:
                            flag = 1;
                            break;
                        case 94:
                            flag = 2;
                            break;
                        case 95:
                            currentState = 2;
                            flag = 32768;
                            break;
                        case 96:
                            activatePower(2);
                            break;
                    }
                    if (flag != -1) {
                        setTipPending(flag, false);
                    }
                    break;
                }
                setLeftSoftKey(getText(6), true);
                tipBoxState = 1;
                firstItem = 0;
                lastItem = firstItem + 3;
                if (lastItem > cachedLineCount) {
                    lastItem = cachedLineCount;
                }
                break;
            case 1:
                // Key 134217728 or FIRE turns the page, or on the last page asks to close on the next
                // update.
                if (keyAction == 134217728 || keyAction == FIRE) {
                    blinkTimer = 0;
                    blinking = false;
                    setLeftSoftKey(getText(6), true);
                    if (isLastTipPage()) {
                        tipBoxState = 2;
                        setDialogState(2, false);
                    } else {
                        firstItem += 3;
                        lastItem = firstItem + 3;
                        if (lastItem > cachedLineCount) {
                            lastItem = cachedLineCount;
                        }
                    }
                }
                if (shouldBlinkTipKey()) {
                    blinkTimer += frameMs;
                    // The marker toggles every 400 ms.
                    if (blinkTimer > 400) {
                        blinkTimer = 0;
                        blinking = !blinking;
                        setLeftSoftKey(getText(6), true);
                        setStatus(67108864, blinking);
                    }
                }
                break;
        }
    }

private void drawTipBox(Graphics g) {
        if (!hasStatus(32768)) {
            return;
        }
        paintFrame(g, tipBoxY);
        int lineY;
        switch (tipBoxState) {
            case 1:
                selectFont(1);
                // Three lines are centred in the 38 px body; a fontHeight of 12 leaves 2 px, so
                // text starts 1 px below tipBoxY.
                lineY = tipBoxY + (((38 - (fontHeight * 3)) >> 1));
                for (int j = firstItem; j < lastItem; ++j) {
                    // Each line is centred in 137 px from x 19; a 100 px line starts at x 37.
                    int x = 19 + ((137 - stringWidth(textCache[j])) >> 1);
                    x += 0;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawString(g, textCache[j], x, lineY, 20);
                    lineY += fontHeight + 0;
                }
                break;
        }
    }

private static void paintFrame(Graphics g, int y) {
        int x = 19;
        // 69 copies 2 px apart put the image's left edge at x 19 to 155.
        for (int i = 0; i < 69; ++i) {
            g.drawImage(gradientImage, x, y, 0);
            x += 2;
        }
        // Two borders surround the body, the inner one from x 18 and the outer one a pixel further
        // out on each side.
        g.setColor(0x969595);
        g.drawRect(18, y - 1, 139, 39);
        g.setColor(0x5B5A5A);
        g.drawRect(17, y - 2, 141, 41);
    }


private static void startCameraPan(int subMode, int endState, int waitTime, int x, int y, int returnX, int returnY) {
        effectWaitTime = waitTime;
        effectX = x;
        effectY = y;
        effectReturnX = returnX;
        effectReturnY = returnY;
        effectFlags &= ~0xFF;
        effectFlags |= 0;
        // Only this assignment sets effectFlags: subMode goes into bits 8 to 15 and all other bits
        // are cleared, so subMode 2 gives 0x200.
        effectFlags = (subMode << 8) & 0xFF00;
        effectTimer = 0;
        effectLimit = 600;
        effectNextState = endState;
        // Starting an effect also switches the game state to 2.
        currentState = 2;
    }



    private void updateCameraPan(int deltaTime) {
        int done = 0;
        // effectFlags packs two fields: the low byte is the step of this effect (0 start, 1
        // scroll, 2 wait) and bits 8 to 15 are a sub-mode read here but never changed.
        int subState = (effectFlags & 0xff00) >> 8;
        int state = effectFlags & 0xff;
        effectTimer += deltaTime;

        switch (state) {
            case 0: {
                effectFlags = (effectFlags & ~0xff) | 1;
                effectTimer = 0;
            } break;

            case 1: {
                scrollView(deltaTime, effectX, effectY, false, true);
                if (!cameraMoved) {
                    effectFlags = (effectFlags & ~0xff) | 2;
                    effectTimer = 0;
                    if (isTipPending(32768) && subState == 1) {
                        tipTargets[0] = effectX;
                        tipTargets[1] = effectY;
                        queueTip(95, false);
                    }
                }
            } break;

            case 2: {
                if (effectTimer >= effectWaitTime) {
                    done = 1;
                }
            } break;
        }

        effectLimit -= deltaTime;
        if (effectLimit <= 0) {
            if (leftSoftKeyLabel == null) {
                setLeftSoftKey(getText(6), true);
            }
            // Unless keyAction is 0 or 536870912, the effect ends as soon as the time limit runs
            // out. Otherwise it waits for step 2 to finish.
            if ((keyAction != 0 && keyAction != 536870912) || done != 0) {
                scrollView(0, effectReturnX, effectReturnY, true, false);
                if (subState == 0) {
                    int slot = slotOf(1046);
                    setSpriteFlag(slot, 2, true);
                    if (isTipPending(16)) {
                        queueTip(80, false);
                    }
                    // Walks every cell from last to first.
                    int i = cellCount - 1;
                    while (i >= 0) {
                        setCellFlag(i, 262144, true);
                        i--;
                    }
                }
                currentState = effectNextState;
                // The message stays up only when the new state is 3.
                if (currentState != 3) {
                    setLeftSoftKey(null, false);
                }
                clearKeyQueue();
                keyAction = 0;
            }
        }
    }

    private void scrollView(int deltaTime, int targetX, int targetY, boolean instant,
                            boolean fast)
    {
        int scrollX = cameraX;
        int scrollY = cameraY;
        // Callers pass the point to centre on. Subtracting half of the 176 by 154 viewport gives
        // the top-left corner, which is then clamped to the map edges.
        targetX -= 88;
        targetY -= 77;
        if (targetX < 0) targetX = 0;
        else if (targetX + 176 > mapPixelWidth) targetX = mapPixelWidth - 176;
        if (targetY < 0) targetY = 0;
        else if (targetY + 154 > mapPixelHeight) targetY = mapPixelHeight - 154;
        if (instant) {
            scrollX = targetX;
            scrollY = targetY;
        } else {
            // X axis
            int dx = targetX - scrollX;
            if (dx != 0) {
                int sign = 1;
                if (dx < 0) {
                    sign = -sign;
                    dx = -dx;
                }
                int rate = fast ? 32 : 16;
                // Speed is in pixels per 256 time units, at least 2. For example deltaTime 40
                // gives 640 >> 8 = 2 at rate 16 and 1280 >> 8 = 5 at rate 32. When the step would
                // overshoot the remaining distance it drops to 1, so the last pixels are crept
                // over one at a time.
                int pixels = Math.max(2, deltaTime * rate >> 8);
                if (pixels == 0 || pixels > dx) pixels = 1;
                scrollX += pixels * sign;
            }
            // Y axis
            int dy = targetY - scrollY;
            if (dy != 0) {
                int sign = 1;
                if (dy < 0) {
                    sign = -sign;
                    dy = -dy;
                }
                int rate = fast ? 32 : 16;
                int pixels = Math.max(2, deltaTime * rate >> 8);
                if (pixels == 0 || pixels > dy) pixels = 1;
                scrollY += pixels * sign;
            }
            cameraMoved = dx != 0 || dy != 0;
        }
        // This overwrites the result computed above, so cameraMoved ends up true only when the
        // camera actually moved this call or the jump was instant. Step 1 of updateCameraPan waits
        // for it to turn false.
        cameraMoved = false;
        if (cameraX != scrollX || cameraY != scrollY || instant) {
            cameraMoved = true;
            cameraX = scrollX;
            cameraY = scrollY;
            this.setMapOrigin(-cameraX, -cameraY);
            // visibleFirstRow to visibleLastRow are the rows and visibleFirstCol to visibleLastCol
            // the columns at least partly on screen, ignoring a 2 pixel margin. For example cameraY
            // 25 gives rows 27 / 16 = 1 through 177 / 16 = 11.
            visibleFirstRow = (cameraY + 2) / 16;
            visibleLastRow = (154 + cameraY - 2) / 16;
            if (visibleLastRow > mapRows) visibleLastRow = mapRows;
            visibleFirstCol = (cameraX + 2) / 16;
            visibleLastCol = (176 + cameraX - 2) / 16;
            if (visibleLastCol > mapCols) visibleLastCol = mapCols;
            firstRow = visibleFirstRow;
            lastRow = visibleLastRow;
            firstCol = visibleFirstCol;
            lastCol = visibleLastCol;
            // The draw range also drops edge rows that show only a thin strip. With cameraY 25, 27
            // % 16 = 11 moves the start to row 2, and 177 % 16 = 1 moves the end to row 10.
            // Columns are not trimmed.
            if ((cameraY + 2) % 16 > 10) firstRow++;
            if ((154 + cameraY - 2) % 16 < 6) lastRow--;
            hintTimer = 0;
        }
    }

    private static void startShake(int duration)
    {
        setStatus(128, true);
        shakeTime = duration;
        shakeOffset = 0;
    }

    private void placeHero() {
        heroSteps = 0;
        heroState = 0;
        setHeroAction(1, true);
        setCellFlagAt(startRow, startCol, 32, true);
        heroRow = startRow;
        heroCol = startCol;
        // force sets the initial facing toward the first open neighbour even when that neighbour
        // would not trigger a move.
        tryMove(heroRow, heroCol, true);
        heroX = heroCol * 16;
        heroY = heroRow * 16;
        scrollView(0, heroX, heroY, true, false);
        int hero = slotOf(1046);
        setSpritePosition(hero, heroX, heroY);
        // The sprite and camera were placed with pixel values, so the conversion to 8.8 fixed
        // point has to come after them.
        heroX <<= 8;
        heroY <<= 8;
    }

    private static int getHeroAction()
    {
        return heroState & 0xf;
    }

    private boolean setHeroAction(int action, boolean force) {
        // The action is stored only when an animation was chosen. Cases 3 and 7 choose none when
        // no turn is possible, so they return false and leave the action as it was. updatePlayer's
        // case 3 relies on that false.
        if (getHeroAction() == action && !force) return false;
        // heroState keeps the action in bits 0 to 3 and the facing direction in bits 4 to 7: 0
        // row-1, 1 row+1, 2 col-1, 3 col+1.
        int dir = (heroState & 0xf0) >> 4;
        boolean horizontal = isFacingHorizontal();
        int anim = -1;
        switch (action) {
            case 1: {
                moveProgress = 0;
                anim = 28;
                if (hasAction) {
                    setStatus(16, true);
                    hasAction = false;
                }
            } break;

            case 2:
            case 4: {
                anim = 27;
                if (action == 4) anim = armed ? 36 : 26;
                // Directions 0 and 2 decrease the row or column, so they step by -1.
                moveDir = (dir == 2 || dir == 0) ? -1 : 1;
                moveProgress = 16;
                hasAction = true;
            } break;

            case 3:
            case 7: {
                if (!isHopping()) {
                    boolean turned = tryTurn(heroRow, heroCol);
                    if (!turned) {
                        if (horizontal) {
                            turned = tryTurn(heroRow, heroCol) || tryTurn(heroRow, heroCol);
                        } else {
                            turned = tryTurn(heroRow, heroCol) || tryTurn(heroRow, heroCol);
                        }
                    }
                    if (turned) {
                        if (action == 7) {
                            chargeTurns = 4;
                            anim = 29;
                            hasAction = true;
                        } else {
                            anim = horizontal ? 30 : 31;
                            dir = (heroState & 0xf0) >> 4;
                            moveDir = (dir == 2 || dir == 0) ? -1 : 1;
                            moveProgress = 16;
                            int cellRow = heroRow;
                            int cellCol = heroCol;
                            switch (dir) {
                                case 0: cellRow--; break;
                                case 1: cellRow++; break;
                                case 2: cellCol--; break;
                                case 3: cellCol++; break;
                            }
                            int facingCell = cellRow * mapCols + cellCol;
                            if (hasCellFlag(facingCell, CELL_ENEMY)) setEnemyPhase(4);
                            int tile = getCellTileAt(cellRow, cellCol);
                            if (tile != -1) {
                                setCellState(facingCell, 6, 0, 0);
                            } else {
                                releasePathCell(facingCell, false);
                            }
                        }
                    }
                }
            } break;

            case 5: {
                anim = armed ? 35 : 25;
                moveDir = (dir == 2 || dir == 0) ? -1 : 1;
                moveProgress = 16;
                // The hop covers the remaining cells at once. For example stepsLeft 4 becomes 3,
                // giving 48 pixels of travel, and updatePlayer then moves the cursor by 3 cells.
                stepsLeft--;
                moveProgress *= stepsLeft;
            } break;

            case 6: {
                anim = armed ? 34 : 24;
                moveDir = (dir == 2 || dir == 0) ? -1 : 1;
                moveProgress = 16;
                hasAction = true;
                if (armed) {
                    int cellRow = heroRow;
                    int cellCol = heroCol;
                    switch (dir) {
                        case 0: cellRow--; break;
                        case 1: cellRow++; break;
                        case 2: cellCol--; break;
                        case 3: cellCol++; break;
                    }

                    int facingCell = cellRow * mapCols + cellCol;
                    if (hasCellFlag(facingCell, CELL_ENEMY)) setEnemyPhase(4);
                    int tile = getCellTileAt(cellRow, cellCol);
                    if (tile != -1) setCellState(facingCell, 6, 0, 0);
                    releasePathCell(facingCell, false);
                }
            } break;

            case 8: {
                anim = 32;
            } break;

            case 9: {
                anim = 23;
            } break;

            case 10: {
                anim = 33;
            } break;
        }

        if (anim != -1) {
            // The hop animations of actions 5 and 6 play once; all others loop.
            boolean loop = action != 6 && action != 5;
            int hero = slotOf(1046);
            int spriteId = 3073;
            setSpriteAnim(hero, spriteId, anim, loop);
            heroState &= ~0xf;
            heroState |= action;
            return true;
        }
        return false;
    }

    private static boolean isFacingHorizontal()
    {
        int dir = (heroState & 0xf0) >> 4;
        // True for directions 2 and 3, which change the column, so movement runs along x.
        if (dir == 2 || dir == 3) return true;
        return false;
    }

    private void updatePlayer(int deltaTime) {
        int hero = slotOf(1046);
        boolean running = advanceSprite(hero, deltaTime);
        if (hasPowerFlag(6, 1)) {
            int squareSlot = slotOf(1064);
            advanceSprite(squareSlot, deltaTime);
        }
        loadSpriteBounds(hero);
        int action = getHeroAction();
        boolean horizontal = isFacingHorizontal();
        int steps = 1;

        if (action == 5) steps = stepsLeft;
        switch (action) {
            case 1: {
                if (tryMove(heroRow, heroCol, false)) {
                    setHeroAction(2, false);
                } else if (findHopTarget(heroRow, heroCol, false)) {
                    setHeroAction(4, false);
                }
            } break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                int moveSpeed = 21;
                if (action == 2) {
                    moveSpeed = pathCellsLeft == 0 ? 34 : 17;
                } else if (action == 3) {
                    moveSpeed = 32;
                }

                int ax = 0;
                int ay = 0;
                if (horizontal) {
                    // Movement is in pixels per 256 time units, at least 1. For example deltaTime
                    // 50 at speed 34 gives 1700 >> 8 = 6 pixels. Positions are kept in 8.8 fixed
                    // point.
                    ax = moveDir * Math.max(1, deltaTime * moveSpeed >> 8);
                    moveProgress -= absValue(ax);
                } else {
                    ay = moveDir * Math.max(1, deltaTime * moveSpeed >> 8);
                    moveProgress -= absValue(ay);
                }
                heroX += ax << 8;
                heroY += ay << 8;
                if (moveProgress <= 0) {
                    // Once the travel is used up, the hero snaps to the grid. For action 5 the
                    // cursor jumps several cells at once.
                    if (horizontal) heroCol += moveDir * steps;
                    else          heroRow += moveDir * steps;
                    heroX = heroCol * 16 << 8;
                    heroY = heroRow * 16 << 8;
                    setCellFlagAt(heroRow, heroCol, 32, true);
                    if (hasCellFlagAt(heroRow, heroCol, CELL_EXIT)) {
                        setPowerFlag(5, 1, false);
                        setPowerFlag(6, 1, false);
                        setSpriteFlag(slotOf(4146), 2, false);
                        setSpriteFlag(slotOf(1078), 2, false);
                        setSpriteFlag(slotOf(1047), 2, false);
                        setSpriteFlag(slotOf(1048), 2, false);
                        timerRunning = false;
                        timerBlinkOn = true;
                        stateTimer = 0;
                        setStatus(4096, true);
                        setHeroAction(10, false);
                        // This break leaves the outer action switch and skips the follow-up move,
                        // but the sprite and camera updates below still run.
                        break;
                    }
                    boolean nextMove = true;
                    switch (action) {
                        case 2: {
                            heroSteps++;
                            if (tryMove(heroRow, heroCol, false)) {
                                setHeroAction(2, true);
                                nextMove = false;
                            } else if (findHopTarget(heroRow, heroCol, false)) {
                                setHeroAction(4, false);
                                nextMove = false;
                            } else nextMove = true;
                        } break;

                        case 3: {
                            heroSteps++;
                            chargeTurns--;
                            // Charging ends when the turns run out or no unvisited neighbour
                            // remains to turn toward.
                            if (chargeTurns <= 0 || !setHeroAction(3, true)) {
                                if (findHopTarget(heroRow, heroCol, true)) {
                                    armed = true;
                                    setHeroAction(4, false);
                                    nextMove = false;
                                } else {
                                    setHeroAction(8, false);
                                    nextMove = false;
                                }
                            } else nextMove = false;
                        } break;

                        case 4: {
                            stepsLeft--;
                            // More than one cell still to go continues with a multi-cell hop;
                            // otherwise the final hop follows.
                            if (stepsLeft > 1) {
                                setHeroAction(5, false);
                                nextMove = false;
                            } else {
                                setHeroAction(6, false);
                                nextMove = false;
                            }
                        } break;

                        case 5: {
                            heroSteps++;
                            setHeroAction(6, false);
                            nextMove = false;
                        } break;

                        case 6: {
                            updateCursor();
                            if (armed) {
                                armed = false;
                                setHeroAction(8, false);
                                chargeTurns--;
                                if (chargeTurns > 0) {
                                    setHeroAction(3, true);
                                }
                                nextMove = false;
                            } else {
                                nextMove = true;
                            }
                        } break;
                    }
                    if (nextMove) {
                        if (isTipPending(64)) {
                            setTipPending(64, false);
                            queueTip(82, false);
                        }
                        setHeroAction(1, false);
                        setCellFlagAt(heroRow, heroCol, 131072, false);
                    }
                }
            } break;

            case 7: {
                if (!running) {
                    setHeroAction(3, false);
                    setPowerFlag(5, 1, true);
                }
            } break;

            case 8: {
                if (!running) {
                    setHeroAction(1, false);
                    setPowerFlag(5, 1, false);
                    updateCursor();
                }
            } break;

            case 10: {
                if (!running) {
                    setHeroAction(1, false);
                    completeLevel();
                }
            } break;
        }

        int newX = heroX >> 8;
        int newY = heroY >> 8;
        scrollView(deltaTime, newX, newY, false, false);
        setSpritePosition(hero, newX, newY);
        if (hasPowerFlag(6, 1)) {
            int squareSlot = slotOf(1064);
            setSpritePosition(squareSlot, newX, newY);
        }
        // The rectangle is added once with the old sprite bounds and once with the new ones, so
        // both the vacated and the covered areas are redrawn.
        addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
        loadSpriteBounds(hero);
        addDirtyRect(boundsX, boundsY, boundsWidth, boundsHeight);
    }

    private void updateCursor()
    {
        setScanBounds(0, 0, 0, 0);
        // The cursor is only reset once its cell leaves the visible range. It then follows the
        // hero's cell, or the target cell while a hop (actions 4 to 6) is in progress.
        if (cursorRow < visibleFirstRow || cursorRow > visibleLastRow ||
            cursorCol < visibleFirstCol || cursorCol > visibleLastCol)
        {
                int cursorCell = cursorRow * mapCols + cursorCol;
                setCellState(cursorCell, 1, 0, 0);
                setStatus(8, false);
                setSpriteFlag(slotOf(1048), 2, false);
                cursorRow = heroRow;
                cursorCol = heroCol;
                int action = getHeroAction();
                if (action >= 4 && action <= 6) {
                    cursorRow = targetY;
                    cursorCol = targetX;
                }
        }
    }

    private static boolean isHopping()
    {
        int action = getHeroAction();
        if (action >=4 && action <= 6) return true;
        return false;
    }

    private boolean findHopTarget(int cellRow, int cellCol, boolean allowEnemy)
    {
        if (hasCellFlagAt(cellRow, cellCol, 2)) return false;
        int dir = (heroState & 0xf0) >> 4;
        boolean found = false;
        boolean horizontal = isFacingHorizontal();
        int stepX = horizontal ? (dir == 2 ? -1 : 1) : 0;
        int stepY = horizontal ? 0 : (dir == 0 ? -1 : 1);

        // stepsLeft is cleared even when no target is found.
        stepsLeft = 0;
        int mask;
        // && binds tighter than ||, so this reads as four (mask, direction) pairs. The current
        // cell must have exactly one open side, and it must be the side opposite the facing
        // direction. Mask bits are 1 row-1, 2 row+1, 4 col-1, 8 col+1.
        if ((mask = getNeighborMask(cellRow, cellCol)) == 1 &&
            dir == 1 ||
            mask == 2 && dir == 0 ||
            mask == 4 && dir == 3 ||
            mask == 8 && dir == 2)
        {
            // scan up to 8 cells ahead in the facing direction for a cell to land on
            cellRow += stepY;
            cellCol += stepX;
            stepsLeft++;

            int scanned = 0;
            while (scanned < 8) {
                cellRow += stepY;
                cellCol += stepX;
                stepsLeft++;
                // A landing cell needs flag 8, must lack flag 1024 unless allowEnemy is set, and
                // must itself be a dead end with exactly one open side.
                if (hasCellFlagAt(cellRow, cellCol, 8) &&
                       (!hasCellFlagAt(cellRow, cellCol, CELL_ENEMY) || allowEnemy) &&
                       ((mask = getNeighborMask(cellRow, cellCol)) == 1 || mask == 2 || mask == 4 || mask == 8))
                {
                        found = true;
                        break;
                }
                scanned++;
            }
        }
        if (found) {
            targetY = cellRow;
            targetX = cellCol;
            int targetCell = targetY * mapCols + targetX;
            releasePathCell(targetCell, false);
            setCellFlag(targetCell, 131072, true);
        }
        return found;
    }

    private boolean tryTurn(int cellRow, int cellCol)
    {
        boolean found = false;
        int prevRow = cellRow - 1;
        int nextRow = cellRow + 1;
        int prevCol = cellCol - 1;
        int nextCol = cellCol + 1;
        int targetCell = -1;
        int mask = getNeighborMask(cellRow, cellCol);

        int dir = -1;
        // Neighbours are tried in the order row-1, row+1, col+1, col-1, and cells already visited
        // (flag 32) are skipped. The first match wins.
        if ((mask & 1) != 0 && !hasCellFlagAt(prevRow, cellCol, 32)) {
            dir = 0;
            found = true;
            targetCell = prevRow * mapCols + cellCol;
        } else if ((mask & 2) != 0 && !hasCellFlagAt(nextRow, cellCol, 32)) {
            dir = 1;
            found = true;
            targetCell = nextRow * mapCols + cellCol;
        } else if ((mask & 8) != 0 && !hasCellFlagAt(cellRow, nextCol, 32)) {
            dir = 3;
            found = true;
            targetCell = cellRow * mapCols + nextCol;
        } else if ((mask & 4) != 0 && !hasCellFlagAt(cellRow, prevCol, 32)) {
            dir = 2;
            found = true;
            targetCell = cellRow * mapCols + prevCol;
        }
        if (found && dir != -1) {
            heroState &= ~0xf0;
            heroState |= dir << 4;
            setCellFlag(targetCell, 131072, true);
        }

        return found;
    }

    private boolean tryMove(int cellRow, int cellCol, boolean force)
    {
        int prevRow = cellRow - 1;
        int nextRow = cellRow + 1;
        int prevCol = cellCol - 1;
        int nextCol = cellCol + 1;
        int targetCell = -1;
        int mask = getNeighborMask(cellRow, cellCol);
        boolean activate = false;
        int dir = -1;
        if ((mask & 1) != 0 && !hasCellFlagAt(prevRow, cellCol, 32)) {
            dir = 0;
            activate = hasCellFlagAt(prevRow, cellCol, 16) &&
                       !hasCellFlagAt(prevRow, cellCol, CELL_ENEMY);
            targetCell = prevRow * mapCols + cellCol;
        } else    if (
                (mask & 2) != 0 && !hasCellFlagAt(nextRow, cellCol, 32)) {
            dir = 1;
            activate = hasCellFlagAt(nextRow, cellCol, 16) &&
                       !hasCellFlagAt(nextRow, cellCol, CELL_ENEMY);
            targetCell = nextRow * mapCols + cellCol;
        } else if ((mask & 8) != 0 && !hasCellFlagAt(cellRow, nextCol, 32)) {
            dir = 3;
            activate = hasCellFlagAt(cellRow, nextCol, 16) &&
                       !hasCellFlagAt(cellRow, nextCol, CELL_ENEMY);
            targetCell = cellRow * mapCols + nextCol;
        } else if ((mask & 4) != 0 && !hasCellFlagAt(cellRow, prevCol, 32)) {
            dir = 2;
            activate = hasCellFlagAt(cellRow, prevCol, 16) &&
                       !hasCellFlagAt(cellRow, prevCol, CELL_ENEMY);
            targetCell = cellRow * mapCols + prevCol;
        }
        // Direction and the 131072 mark change only for a neighbour with flag 16 and without flag
        // 1024, unless force is set. The return value still reports only that condition.
        if (activate || force) {
            if (dir != -1) {
                heroState &= ~0xf0;
                heroState |= dir << 4;
                setCellFlag(targetCell, 131072, true);
            }
        }
        return activate;
    }

    private void selectFont(int id)
    {
        switch (id) {
            case -1: {
                setFont(null);
            } break;

            case 1: {
                setFont(smallFont);
            } break;

            case 2: {
                setFont(largeFont);
            } break;
        }
        // fontHeight is refreshed for any id, including ids that leave the font unchanged.
        fontHeight = getLineHeight();
    }

    // number of bits needed to hold values below the given count
    private static int log2(int value)
    {
        int bits = -1;
        // For example 1 gives 0, 2 gives 1, 8 gives 3 and 9 gives 4. Values of 0 or below give 0.
        while ((value - 1) >> ++bits > 0) {
        }
        return bits;
    }

    private static void setInput(byte[] src)
    {
        dataBuf = src;
        readPos = 0;
        bitsLeft = 0;
        bitBuf = 0;
    }

    // reads bits starting from the low end of each byte
    private static int readBits(int bits)
    {
        int result = 0;
        int remaining = bits;
        while (remaining > 0) {
            if (bitsLeft == 0) {
                // The byte is masked because Java bytes are signed.
                bitBuf = dataBuf[readPos++] & 0xff;
                bitsLeft = 8;
            }

            int chunkBits = Math.min(remaining, bitsLeft);
            // For example byte 0xB4 yields 4 on readBits(3) and then 6 on the next readBits(3).
            // When a read spans bytes, later bits land higher in the result. Reading past the end
            // of dataBuf throws.
            int chunk = (bitBuf >> (8 - bitsLeft)) & ~(-1 << chunkBits);
            result |= chunk << (bits - remaining);
            bitsLeft -= chunkBits;
            remaining -= chunkBits;
        }
        return result;
    }

    private static void readHeader()
    {
        // The header takes 14 bits. The last bit is read and dropped so the object data that
        // follows stays aligned.
        timeLimit = readBits(10);
        setOption(4, readBits(1) != 0);
        setOption(2, readBits(1) != 0);
        setOption(1, readBits(1) != 0);
        readBits(1);
    }

    private void loadObjects(int type, int count, int[] xs, int[] ys)
    {
        // Each branch reads its bits for every item, matching or not. Skipping a read would shift
        // every later value in the stream.
        int i;
        if (type == 12) {
            boolean value;
            i = 0;
            while (i < count) {
                value = readBits(1) == 0;
                // xs and ys are pixel positions; dividing by 16 gives the column and row. Flag 1
                // is set when the bit is 0.
                setCellFlagAt(ys[i] / 16, xs[i] / 16, CELL_SOLID, value);
                i++;
            }
        } else if (type == 6) {
            i = 0;
            while (i < count) {
                int variant = readBits(3);
                if (variant == layoutVariant) {
                    exitRow = ys[i] / 16;
                    exitCol = xs[i] / 16;
                    setCellFlagAt(exitRow, exitCol, 28, true);
                }
                i++;
            }
        } else if (type == 11) {
            i = 0;
            while (i < count) {
                int variant = readBits(3);
                if (variant == layoutVariant) {
                    startRow = ys[i] / 16;
                    startCol = xs[i] / 16;
                    // When several entries match, the last one becomes the start cell.
                    setCellFlag(startRow * mapCols + startCol, 58, true);
                }
                i++;
            }
        } else if (type == 8) {
            i = 0;
            while (i < count) {
                int variant = readBits(3);
                if (variant == layoutVariant) {
                    setCellFlagAt(ys[i] / 16, xs[i] / 16, 8,
                                  true);
                    pathCellCount++;
                }
                i++;
            }
        } else if (type == 0 || type == 1 || type == 2) {
            patternTotal = count;
            if (count > 0) {
                patternIds = new int[count];
                patternXs = new int[count];
                patternYs = new int[count];
                int bits = 3;
                // Types 0 and 2 use 3 bits per id and type 1 uses 4.
                if (type == 1)      bits = 4;
                else if (type == 2) bits = 3;

                i = 0;
                while (i < count) {
                    patternIds[i] = readBits(bits);
                    this.setAnimation(0, patternAnimSet, patternIds[i]);
                    overlaySize += this.readFrameParts(patternParts);
                    patternXs[i] = xs[i];
                    patternYs[i] = ys[i];
                    i++;
                }
            }
        } else if (type == 3 || type == 4 || type == 5) {
            objectCount = count;
            if (count > 0) {
                objectHandles  = new short[count];
                objectTypes = new byte[count];
                objectX    = new short[count];
                objectY   = new short[count];
                // Type 3 uses 1 bit per type, type 4 uses 2 and type 5 uses 3.
                int bits = 1;
                if (type == 4) bits = 2;
                else if (type == 5) bits = 3;
                i = 0;
                while (i < count) {
                    objectTypes[i] = (byte) readBits(bits);
                    objectX[i] = (short) xs[i];
                    objectY[i] = (short) ys[i];
                    i++;
                }
            }
        } else if (type == 7) {
            i = 0;
            while (i < count) {
                int value = readBits(3);
                int row = ys[i] / 16;
                int col = xs[i] / 16;
                // Stored as value + 1, so cell types from this record range from 1 to 8.
                setCellSprite(row * mapCols + col, value + 1);
                i++;
            }
        } else if (type == 10) {
            i = 0;
            while (i < count) {
                // kind spans 5 to 20, and its 4 bits come before the 3 matching bits in the
                // stream.
                int kind = readBits(4) + 5;
                if (readBits(3) == layoutVariant) {
                    int row = ys[i] / 16;
                    int col = xs[i] / 16;
                    setCellSprite(row * mapCols + col, kind + 1);
                    switch (kind) {
                        case 8: setOption(64, true); break;
                        case 9: setOption(128, true); break;
                        case 10: setOption(256, true); break;
                    }
                }
                i++;
            }
        }
    }



    private void loadSection(byte[] data, int sectionId) {
	switch (sectionId) {
	case 0:
	    patternAnimSet = -1;
	    overlaySize = 0;
	    patternParts = new short[128];
	    setInput(data);
	    readBits(1);
	    readBits(10);
	    readHeader();
	    readBits(1);
	    break;
	// Case 1 keeps reading the bit stream that case 0 opened with setInput. It must run after case
	// 0 on the same data, with no other bit reads in between.
	case 1:
	    int valueCount = readBits(16);
	    int valueBits = readBits(4);
	    int[] values = new int[valueCount];
	    for (int i = 0; i < valueCount; i++)
		values[i] = readBits(valueBits);
	    int indexBits = log2(valueCount);
	    mapCols = readBits(16);
	    mapRows = readBits(16);
	    cellCount = mapCols * mapRows;
	    pathCellCount = 0;
	    cellFlagData = new int[cellCount];
	    cellData = new int[cellCount];
	    cellPendingKind = new short[cellCount];
	    cellStateData = new int[cellCount];
	    cellFallData = new int[cellCount];
	    cellMask = new byte[cellCount];
	    cellSpriteData = new int[cellCount * 3];
	    fillIntArray(cellData, 0, 0);
	    fillIntArray(cellEffects, 0, 0);
	    for (int i = 0; i < cellCount; i++)
		setCellSprite(i, readBits(indexBits));
	    theme = readBits(8);
	    // The stored theme byte is offset by 6. Only results 0 to 2 load assets; any other value
	    // leaves patternAnimSet at -1.
	    theme -= 6;
	    decorationsOnTop = theme == 1;
	    switch (theme) {
	    case 0:
		tileImage = loadImage(6162);
		tileSprites = loadSpriteSet(6153);
		patternAnimSet = 6147;
		themeSprites = loadSpriteSet(6150);
		objectAnimSet = 6144;
		break;
	    case 1:
		tileImage = loadImage(6163);
		tileSprites = loadSpriteSet(6154);
		patternAnimSet = 6148;
		themeSprites = loadSpriteSet(6151);
		objectAnimSet = 6145;
		break;
	    case 2:
		tileImage = loadImage(6164);
		tileSprites = loadSpriteSet(6155);
		patternAnimSet = 6149;
		themeSprites = loadSpriteSet(6152);
		objectAnimSet = 6146;
		break;
	    }
	    loadAnimationSet(patternAnimSet);
	    int[] flags = new int[valueCount];
	    for (int i = 0; i < valueCount; i++)
		flags[i] = readBits(1);
	    createTileMap(mapCols, mapRows, tileImage, 16, 16);
	    for (int row = 0; row < mapRows; row++) {
		for (int col = 0; col < mapCols; col++) {
		    int cell = row * mapCols + col;
		    int valueIndex = getCellSprite(cell);
		    setTile(col, row, values[valueIndex] + 1);
		    // A zero flag for the cell's value index sets cell flag 1.
		    setCellFlag(cell, CELL_SOLID, flags[valueIndex] == 0);
		    setCellSprite(cell, 0);
		}
	    }
	    int groupCount = readBits(10);
	    mapPixelWidth = mapCols * 16;
	    mapPixelHeight = mapRows * 16;
	    int posBits = log2(mapPixelWidth * mapPixelHeight + 1);
	    while (groupCount-- > 0) {
		int groupId = readBits(10);
		int groupSize = readBits(16);
		int pos = 0;
		int[] xs = new int[groupSize];
		int[] ys = new int[groupSize];
		int rowAcc = 0;
		// positions are stored as deltas over the map's pixel rows
		for (int i = 0; i < groupSize; i++) {
		    // Positions are deltas on a running pixel index over the whole map. Each step carries
		    // pos over into rows, and rowAcc is never reset. Example with mapPixelWidth 160:
		    // previous object at x 150, y 0, delta 20 gives pos 170, which becomes x 10, y 1.
		    pos += readBits(posBits);
		    while (pos >= mapPixelWidth) {
			pos -= mapPixelWidth;
			rowAcc++;
		    }
		    xs[i] = pos;
		    ys[i] = rowAcc;
		}
		loadObjects(groupId, groupSize, xs, ys);
	    }
	    Object unusedA = null;
	    Object unusedB = null;
	    dataBuf = null;
	    if (overlaySize > 0) {
		createOverlay(overlaySize);
		for (int i = 0; i < patternTotal; i++)
		    addPatternToOverlay(tileSprites, patternAnimSet, patternIds[i], patternXs[i], patternYs[i], patternParts);
	    }
	    // These tables serve only to build the overlay, and nothing later in this method reads
	    // them.
	    patternParts = null;
	    tileSprites = null;
	    patternIds = null;
	    patternXs = null;
	    patternYs = null;
	    finishOverlay();
	    releaseHandles();
	    if (objectCount > 0) {
		loadAnimationSet(objectAnimSet);
		for (int i = 0; i < objectCount; i++) {
		    objectHandles[i] = (short) allocHandle();
		    setAnimation(objectHandles[i], objectAnimSet, objectTypes[i]);
		    stepAnimation(objectHandles[i], 0);
		    // Map offsets are added here, once per load. Running this loop twice would shift the
		    // objects twice.
		    objectX[i] += super.animDx;
		    objectY[i] += super.animDy;
		}
		reservedHandles = objectCount;
	    }
	}
    }
    
    private void addPatternToOverlay(Sprite[] sprites, int animSetId, int patternId, int originX, int originY,
			     short[] table) {
	setAnimation(0, animSetId, patternId);
	getAnimationBounds(sprites, 0, originX, originY, 0, boundsBuffer);
	// boundsBuffer holds x, y, width, height, and the area call takes inclusive corners, hence the
	// -1.
	setFlagArea(boundsBuffer[0], boundsBuffer[1], boundsBuffer[0] + boundsBuffer[2] - 1,
		    boundsBuffer[1] + boundsBuffer[3] - 1, 0, 1, true);
	// each part takes four entries: sprite index, x offset, y offset, unused
	int count = readFrameParts(table);
	for (int k = 0; k < count; k++) {
	    // Part k starts at entry 4k, so part 3 reads entries 12 to 14.
	    int base = k << 2;
	    drawToOverlay(sprites[table[base]],
			  originX + table[base + 1], originY + table[base + 2], 0);
	}
    }
    
    private void loadMenuStep() {
	switch (loadProgress) {
	case -1:
	    releaseResources(true);
	    if (firstLoad) {
		loadSprites(19, 8195, -1, 8193, true);
		setSlot(4864, 88, 104, 8193, 0, 2, true);
	    }
	    break;
	case 0:
	    if (firstLoad) {
		selectLanguage(languageIndex, false);
		loadSprites(20, 8194, -1, 8192, true);
		setSlot(5121, 88, 104, 8192, 0, 2, true);
		loadSprites(1, 1028, -1, -1, false);
	    }
	    break;
	case 1:
	    loadSprites(2, 1030, -1, 1026, true);
	    break;
	case 2:
	    if (firstLoad) {
		smallFont = loadSpriteSet(1031);
		largeFont = loadSpriteSet(1029);
	    }
	    break;
	case 3:
	    loadSprites(0, 1027, -1, 1024, true);
	    break;
	case 4:
	    loadRecord(0);
	    saveRecord(0);
	    break;
	case 5:
	    if (firstLoad && !loadRecord(1))
		saveRecord(1);
	    break;
	case 6:
	    break;
	case 7:
	    if (!firstLoad)
		buildHelpText();
	    break;
	case 8:
	    if (firstLoad) {
	    }
	    break;
	case 9:
	    if (firstLoad) {
	    }
	    break;
	case 10:
	    if (firstLoad) {
	    }
	    break;
	case 11:
	    if (firstLoad) {
	    }
	    break;
	case 12:
	    loadingDone = true;
	    finishLoading();
	    break;
	}
    }
    
    private void loadLevelStep() {
	switch (loadProgress) {
	case -1:
	    releaseResources(false);
	    break;
	case 0:
	    selectFont(1);
	    cachedLineCount = wrapText(getText(65 + levelIntroIndex), textCache, 152);
	    // The gradient image is built once and kept in a static across visits.
	    if (gradientImage == null) {
		gradientImage = Image.createImage(2, 38);
		fillGradient(gradientImage.getGraphics(), 0, 0, 2, 38, -16777216, 7603712);
	    }
	    break;
	case 1: {
	    randomizeEvents();
	    maybeSpawnBonus();
	    break;
	}
	// Level data is loaded and its header parsed in step 2. The rest is parsed in step 3, after
	// which it is dropped.
	case 2: {
	    levelData = loadBytes(6165 + difficultyTier);
	    loadSection(levelData, 0);
	    break;
	}
	case 3: {
	    loadSection(levelData, 1);
	    levelData = null;
	    break;
	}
	case 4: {
	    loadSprites(3, 3079, -1, 3075, true);
	    break;
	}
	case 5: {
	    loadSprites(4, 3077, -1, 3073, true);
	    break;
	}
	case 6: {
	    loadSprites(18, 3080, -1, -1, false);
	    break;
	}
	case 7: {
	    loadSprites(16, 3076, -1, 3072, true);
	    break;
	}
	// Slots for set flags take the first entries, in the order 7, 6, 5. Remaining entries up to
	// tileKindCount get 0, 1, 2 and so on. Only slot 0 loads with -1 and true.
	case 8: {
	    int entry = 0;
	    if (hasOption(4)) {
		loadSprites(12, 3082, -1, -1, false);
		tileKinds[entry++] = 7;
	    }
	    if (hasOption(2)) {
		tileKinds[entry++] = 6;
		loadSprites(11, 3083, -1, -1, false);
	    }
	    if (hasOption(1)) {
		tileKinds[entry++] = 5;
		loadSprites(10, 3081, -1, -1, false);
	    }
	    int slot = 0;
	    for (int i = entry; i < tileKindCount; i++) {
		loadSprites(5 + slot, 3078,
			    slot == 0 ? -1 : 3092 + slot - 1, 3074,
			    slot == 0);
		tileKinds[i] = (byte) slot++;
	    }
	    break;
	}
	case 9: {
	    if (hasOption(64))
		loadSprites(13, 5126, -1, 5122, true);
	    if (hasOption(128))
		loadSprites(14, 5125, -1, 5121, true);
	    if (hasOption(256))
		loadSprites(15, 5127, -1, 5123, true);
	    break;
	}
	case 10: {
	    if (hasStatus(16777216))
		loadSprites(17, 5124, -1, 5120, true);
	    loadSprites(0, 1027, -1, 1024, true);
	    break;
	}
	case 12:
	    loadingDone = true;
	    finishLoading();
	    break;
	}
    }
    
    // width: 0 = byte, 1 = short, 2 = int (big-endian)
    private static void writeRecordValue(int width, int value) {
	// Writes are skipped once recordPos is past 75, the last index of the 76-byte buffer. Values
	// are stored big-endian: 300 as a short becomes bytes 1, 44.
	if (recordPos > 75)
	    return;
	if (width == 0)
	    recordBuf[recordPos++] = (byte) value;
	else if (width == 1) {
	    recordBuf[recordPos++] = (byte) (value >> 8);
	    recordBuf[recordPos++] = (byte) value;
	} else if (width == 2) {
	    recordBuf[recordPos++] = (byte) (value >> 24);
	    recordBuf[recordPos++] = (byte) (value >> 16);
	    recordBuf[recordPos++] = (byte) (value >> 8);
	    recordBuf[recordPos++] = (byte) value;
	}
    }
    
    private static int readRecordValue(int width) {
	if (recordPos > 75)
	    return 0;
	// Masking with 0xff stops sign extension, so a stored byte -1 reads back as 255.
	if (width == 0)
	    return recordBuf[recordPos++] & 0xff;
	if (width == 1)
	    return ((recordBuf[recordPos++] & 0xff) << 8)
		   + (recordBuf[recordPos++] & 0xff);
	if (width == 2)
	    return ((recordBuf[recordPos++] & 0xff) << 24)
		   + ((recordBuf[recordPos++] & 0xff) << 16)
		   + ((recordBuf[recordPos++] & 0xff) << 8)
		   + (recordBuf[recordPos++] & 0xff);
	return 0;
    }
    
    /**
     * The header is one version byte and a two-byte size. It must equal what saveRecord writes, or
     * the stored data is treated as absent. On success recordPos is left at 3, where loadRecord
     * continues.
     */
    private static boolean hasRecord(int slot) {
	recordBuf = BaseScreen.readRecord(slot);
	if (recordBuf != null && recordBuf.length >= 2) {
	    int recordVersion = readRecordValue(0);
	    int size = readRecordValue(1);
	    if (recordVersion != 1 || size != 76)
		return false;
	    return true;
	}
	return false;
    }
    
    /**
     * Field order and widths here must match loadRecord exactly. Slot 0 takes 57 +
     * savedPowerState.length bytes, so savedPowerState may hold at most 19 entries before writes
     * are dropped. Slot 1 takes 3 + 40 = 43 bytes.
     */
    private static boolean saveRecord(int slot) {
	recordPos = 0;
	recordBuf = new byte[76];
	writeRecordValue(0, 1);
	writeRecordValue(1, 76);
	if (slot == 0) {
	    int byteValue = 0;
	    // languageIndex is OR'd into the low bits, so it must stay below 8 to keep clear of the
	    // flag bits 8, 16 and 32.
	    byteValue |= languageIndex;
	    byteValue |= hasStatus(524288) ? 8 : 0;
	    byteValue |= hasStatus(1073741824) ? 16 : 0;
	    byteValue |= hasStatus(Integer.MIN_VALUE) ? 32 : 0;
	    writeRecordValue(0, byteValue);
	    writeRecordValue(0, lives);
	    int i;
	    for (i = 0; i < savedPowerState.length; i++)
		writeRecordValue(0, savedPowerState[i]);
	    writeRecordValue(1, levelNumber);
	    writeRecordValue(1, difficultyTier);
	    for (i = 8; i < 16; i++)
		writeRecordValue(2, scoreTable[i]);
	    writeRecordValue(2, totalScore);
	    writeRecordValue(2, pendingTips);
	    writeRecordValue(2, bonusStep);
	    writeRecordValue(2, nextBonusScore);
	} else if (slot == 1) {
	    for (int i = 0; i < 10; i++)
		writeRecordValue(2, highScores[i]);
	}
	boolean saved = BaseScreen.writeRecord(slot, recordBuf);
	recordBuf = null;
	recordPos = 0;
	return saved;
    }
    
    private boolean loadRecord(int slot) {
	recordBuf = null;
	recordPos = 0;
	boolean found = hasRecord(slot);
	if (slot == 0) {
	    if (found) {
		int value = readRecordValue(0);
		languageIndex = value & 0x7;
		setStatus(524288, (value & 0x8) != 0);
		setStatus(1073741824, (value & 0x10) != 0);
		setStatus(-2147483648, (value & 0x20) != 0);
		lives = readRecordValue(0);
		int i;
		for (i = 0; i < savedPowerState.length; i++)
		    savedPowerState[i] = (byte) readRecordValue(0);
		levelNumber = readRecordValue(1);
		difficultyTier = readRecordValue(1);
		for (i = 8; i < 16; i++)
		    scoreTable[i] = readRecordValue(2);
		totalScore = readRecordValue(2);
		pendingTips = readRecordValue(2);
		bonusStep = readRecordValue(2);
		nextBonusScore = readRecordValue(2);
	    } else {
		languageIndex = 0;
		setStatus(524288, true);
		// -1073741824 is 0xC0000000, so this one call clears both the 0x40000000 and 0x80000000
		// status bits.
		setStatus(-1073741824, false);
		pendingTips = 65535;
	    }
	} else if (slot == 1) {
	    if (found) {
		for (int i = 0; i < 10; i++)
		    highScores[i] = readRecordValue(2);
	    } else {
		for (int i = 0; i < 10; i++)
		    highScores[i] = 10000 - i * 1000;
	    }
	}
	recordBuf = null;
	recordPos = 0;
	return found;
    }
    
    private void buildHelpText() {
	selectFont(1);
	buildTextPages(helpPageData, (short) 2, 4, 0, 157, 0, 192);
	// The lines are copied because clearTextPages nulls the arrays that hold them.
	helpLines = new String[textLines.length];
	helpLineStyles = new short[textLines.length];
	helpLineCount = lineCount;
	System.arraycopy(textLines, 0, helpLines, 0, textLines.length);
	System.arraycopy(lineStyles, 0, helpLineStyles, 0, textLines.length);
	clearTextPages();
	selectFont(2);
    }
    
    private void updateAutoScroll() {
	scrollTimer += super.frameTime;
	// Steps run every 50 ms of elapsed time. The timer resets to 0, so any excess beyond 50 is
	// dropped.
	if (scrollTimer >= 50) {
	    scrollTimer = 0;
	    if (isKeyDown((byte) 6)
		|| isKeyDown((byte) 24))
		scrollText(false);
	    if (isKeyDown((byte) 1)
		|| isKeyDown((byte) 18))
		scrollText(true);
	}
    }
    
    private int wrapText(String text, String[] lines, int maxWidth) {
	int lineCount = 0;
	int length = text.length();
	int start = 0;
	int pos = 0;
	int limit = maxWidth - 1;
	while (start < length) {
	    boolean newline = false;
	    char ch;
	    for (int lineWidth = 0; lineWidth <= limit && pos < length;
		 pos++, lineWidth += charWidth(ch)) {
		ch = text.charAt(pos);
		if (ch == '\n') {
		    newline = true;
		    break;
		}
	    }
	    int end = pos;
	    if (newline)
		;
	    else if (pos == length)
		end = length - 1;
	    else {
		// Breaks after the last space at or before pos, or the last '.' before it. With neither,
		// the line is cut hard. A break point before start falls back to pos - 1.
		end = Math.max(text.lastIndexOf(32, pos),
			       text.lastIndexOf(46, pos - 1));
		if (end == -1)
		    end = Math.min(pos, length - 1);
		else if (end < start)
		    end = pos - 1;
	    }
	    // lines must have room for every wrapped line, since there is no bounds check.
	    lines[lineCount++] = text.substring(start, end + 1).trim();
	    pos = start = end + 1;
	}
	return lineCount;
    }
    
    private void buildTextPages
	(byte[] pageData, short lineStyle, int boxX, int boxY, int boxWidth,
	 int boxHeight, int maxLines) {
	// maxLines is the line capacity. The page data must not produce more lines than this.
	textLines = new String[maxLines];
	lineStyles = new short[maxLines];
	textX = boxX;
	textY = boxY;
	textWidth = boxWidth;
	textHeight = boxHeight;
	repaintAll();
	int lineIndex = 0;
	String segment = "";
	for (int i = 0; i < pageData.length; i++) {
	    byte code;
	    if ((code = pageData[i]) >= 0)
		segment = getText(pageData[i]);
	    else if (code == -1) {
		textLines[lineIndex] = "";
		lineStyles[lineIndex++] = lineStyle;
		segment = "";
	    } else if (code == -2)
		textLines[lineIndex++]
		    = (new StringBuffer(String.valueOf(getText(63)))).append
			  (" ").append
			  (version).toString();
	    else if (code == -4)
		textLines[lineIndex++] = getText(62);
	    int length = segment.length();
	    int start = 0;
	    int pos = 0;
	    // Text wraps 4 pixels narrower than boxWidth.
	    int limit = boxWidth - 1 - 4;
	    while (start < length) {
		boolean newline = false;
		int marker = -1;
		char ch;
		for (int lineWidth = 0; lineWidth <= limit && pos < length;
		     pos++, lineWidth += charWidth(ch)) {
		    ch = segment.charAt(pos);
		    if (ch == '\n') {
			newline = true;
			break;
		    }
		    // "%" followed by a digit also ends the line
		    if (ch == '%' && pos + 1 < length) {
			char next = segment.charAt(pos + 1);
			if (next >= '0' && next <= '9') {
			    marker = next - '0';
			    newline = true;
			    break;
			}
		    }
		}
		int end = pos;
		if (newline)
		    ;
		else if (pos == length)
		    end = length - 1;
		else {
		    end = Math.max(segment.lastIndexOf(32, pos),
				   Math.max(segment.lastIndexOf(46, pos - 1),
					    segment.lastIndexOf(64, pos - 1)));
		    if (end == -1)
			end = Math.min(pos, length - 1);
		    else if (end < start)
			end = pos - 1;
		}
		if (marker != -1) {
		    textLines[lineIndex] = segment.substring(start, end).trim();
		    end++;
		} else
		    textLines[lineIndex] = segment.substring(start, end + 1).trim();
		lineStyles[lineIndex] = lineStyle;
		lineIndex++;
		pos = start = end + 1;
	    }
	}
	lineCount = lineIndex;
	scrollOffset = 0;
	atEnd = false;
    }
    
    private static void clearTextPages() {
	textLines = null;
	lineStyles = null;
    }
    
    private void scrollText(boolean up) {
	if (up) {
	    if (scrollOffset > 0) {
		scrollOffset--;
		repaintAll();
	    }
	} else if (scrollOffset < lineCount - 1 && !atEnd) {
	    scrollOffset++;
	    repaintAll();
	}
    }
    
    private static void drawScrollBar
	(Graphics graphics, int visibleEnd, int offsetX) {
	graphics.setColor(8266);
	int trackHeight = textHeight - 1;
	graphics.drawRect(textX + textWidth + 4 + offsetX,
			  textY, 4, trackHeight);
	// Thumb spans scrollOffset..visibleEnd out of lineCount over the track. With track 192, lineCount
	// 24, offset 6, visibleEnd 12, the thumb covers textY+48 to textY+96.
	int thumbTop = (textY
			+ scrollOffset * trackHeight / lineCount);
	int thumbBottom = (textY
			   + Math.max(2,
				      visibleEnd * trackHeight / lineCount));
	if (thumbBottom - thumbTop <= 1)
	    thumbBottom = thumbTop + 2;
	graphics.setColor(21908);
	graphics.fillRect((textX + textWidth + 4 + offsetX
			   + 1),
			  thumbTop + 1, 3, thumbBottom - thumbTop - 1);
    }
    
    private void drawTextPage
	(Graphics graphics, String[] lines, boolean showScroll, boolean plain,
	 int style, int barOffsetX) {
	if (lines == null)
	    return;
	graphics.setClip(0, textY, 176, textHeight);
	int indent = 0;
	// When all lines fit, text is indented by 2 and no scroll bar is drawn.
	boolean fits = textHeight / fontHeight >= lineCount;
	if (fits && showScroll)
	    indent = 2;
	int y = textY;
	int i;
	for (i = scrollOffset; i < lineCount && y < textY + textHeight; i++) {
	    int index = i;
	    if (lines[index] != null) {
		// When repeatLineMode is positive, every row repeats the first line.
		if (0 < repeatLineMode)
		    index = 0;
		short styleCode = (short) style;
		if (!plain) {
		    styleCode = lineStyles[index];
		    selectFont(1);
		    // Style bit 1 selects the large font.
		    if ((styleCode & 1) != 0)
			selectFont(2);
		}
		// Style bit 2 adds LEFT, otherwise the line is HCENTER on the box middle.
		int anchor = Graphics.TOP;
		anchor |= (styleCode & 2) != 0 ? Graphics.LEFT : Graphics.HCENTER;
		int left = textX + indent + ((styleCode & 2) != 0
					     ? 0 : (textWidth
						    - 4) / 2);
		drawString(graphics, lines[index],
					       left + 1, y, anchor);
		y += fontHeight;
	    }
	}
	// atEnd records whether the last line was drawn, and scrollText uses it to stop scrolling
	// down.
	if (i == lineCount)
	    atEnd = true;
	else
	    atEnd = false;
	resetClip(graphics);
	if (lineCount > 0 && indent == 0 && showScroll)
	    drawScrollBar(graphics, i, barOffsetX);
    }
    
    private static void splitTime(int millis) {
	// 125000 ms gives 2 in timeMinutes and 5 in timeSeconds.
	int seconds = millis / 1000;
	timeMinutes = seconds / 60;
	timeSeconds = seconds - timeMinutes * 60;
    }
    
    private static void formatDigits(int value, char[] buffer, int offset,
				     int digits, boolean ascii) {
	// Digits are written most significant first: 42 in 4 digits gives 0, 0, 4, 2. Without ascii
	// the raw values 0 to 9 are stored. Values of 10^digits or more put more than 9 in the first
	// slot.
	int remaining = Math.min(value, 999999);
	int last = digits - 1;
	for (int place = digits - 1; place >= 0; place--) {
	    int unit = 1;
	    for (int p = 0; p < place; p++)
		unit *= 10;
	    int index = last - place + offset;
	    int digit = remaining / unit;
	    remaining -= digit * unit;
	    buffer[index] = (char) digit;
	    if (ascii)
		buffer[index] = (char) (digit + 48);
	}
    }
    
    /**
     * Masking keeps the random value nonnegative. The fallback gives min..bound-1, since Java's %
     * keeps the dividend's sign with the negative divisor min - bound. Requires 0 <= min < bound.
     */
    private static int randomInRange(int min, int bound) {
	int value;
	if ((value = (BaseScreen.nextRandom()
		      & 0x7fffffff) % bound) < min)
	    value = min + (BaseScreen.nextRandom()
			   & 0x7fffffff) % (min - bound);
	return value;
    }
    
    private static int absValue(int value) {
	// Branchless absolute value: -5 ^ -1 is 4, and 4 - (-1) is 5. Integer.MIN_VALUE stays
	// negative.
	return (value ^ value >> 31) - (value >> 31);
    }
    
    private static boolean isPointInRect(int px, int py, int rx, int ry, int rw,
				  int rh) {
	if (px >= rx && py >= ry && px < rx + rw && py < ry + rh)
	    return true;
	return false;
    }
    
    private static void fillArray(Object[] array, int from, Object value) {
	if (array == null)
	    return;
	for (int i = array.length - 1; i >= from; i--)
	    array[i] = value;
    }
    
    /**
     * Fills indices from..length-1 and ignores a null array.
     */
    private static void fillIntArray(int[] array, int from, int value) {
	if (array == null)
	    return;
	for (int i = array.length - 1; i >= from; i--)
	    array[i] = value;
    }
    
    private static void fillByteArray(byte[] array, int from, int value) {
	if (array == null)
	    return;
	for (int i = array.length - 1; i >= from; i--)
	    array[i] = (byte) value;
    }
    
    private static void fillBackground(Graphics graphics, int color) {
	graphics.setColor(color);
	graphics.fillRect(0, 0, 176, 208);
    }
    
    /**
     * With mapThroughMenu set, language is first mapped through languageOrder. Languages 4 and 5
     * use swapped text pack ids, and unknown values pass -1.
     */
    private void selectLanguage(int language, boolean mapThroughMenu) {
	if (mapThroughMenu)
	    language = languageOrder[language];
	int packId = -1;
	switch (language) {
	case 0:
	    packId = 9216;
	    break;
	case 1:
	    packId = 9217;
	    break;
	case 2:
	    packId = 9218;
	    break;
	case 3:
	    packId = 9219;
	    break;
	case 4:
	    packId = 9221;
	    break;
	case 5:
	    packId = 9220;
	    break;
	}
	loadTextPack(packId);
	languageIndex = language;
    }
    
    private void drawLabels(Graphics graphics, int y) {
	for (int i = 0; i < wrappedLineCount; i++) {
	    String label = wrappedLines[i];
	    drawString(graphics, label,
					   (176
					    - (stringWidth(label))) >> 1, y,
					   20);
	    y += fontHeight;
	}
    }
}
