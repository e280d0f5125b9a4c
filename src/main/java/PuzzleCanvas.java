import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that runs the game as a numeric state machine: update() runs the logic for the current
 * state and render() draws it. Nearly all fields are static, so their values are shared by every
 * instance and outlive any one of them.
 */
public final class PuzzleCanvas extends BaseScreen {
    private static boolean updateEnabled;
    private static int state;
    private static int menuTargetState;
    private static int previousState;
    private static int returnState;
    private static boolean stateChangePending;
    private static boolean splashEnabled;
    private static String pendingMessage;
    private static String pendingFooter;
    private static int keyAction;
    private static int frameDelta;
    private static String[] menuLabels;
    private static int menuTitleId;
    private static int[] menuItemIds;
    private static Image backgroundImage = null;
    private static Image logoImage = null;
    private static Image splashImage = null;
    private static int menuX;
    private static int menuY;
    private static boolean menuCentered;
    private static int menuWidth;
    private static int menuHeight;
    private static int loadingMode;
    private static int loadingStep;
    private static boolean loadingDone;
    private static int splashCycles;
    private static int menuSelection;
    private static int menuItemCount;
    private static String menuTitle;
    private static int menuLineHeight;
    private static byte[] menuItemFlags;
    private static int menuAction;
    private static boolean menuReady;
    private static int menuScroll;
    private static boolean menuWraps;
    private static int selectedWorld;
    private static int selectedLevel;
    private static int cursorX;
    private static int cursorY;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int cursorFrame;
    private static int cursorTimer;
    private static int moveCount;
    private static int timeLeft;
    private static int gamePhase;
    private static int scoreValue;
    private static int bonusValue;
    private static int comboCount;
    private static int hintCount;
    private static char[] nameBuffer = new char[8];
    public static int[] counters = new int[16];
    private static int finalScore;
    private static int[] highScores;
    private static int highScoreRank;
    private static boolean blinkOn;
    private static int blinkTimer;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int fadeLevel;
    private static int fadeTimer;
    private static int shakeTimer;
    private static int shakeOffset;
    private static int flashTimer;
    private static int currentLevel;
    private static int levelStage;
    private static boolean levelCleared;
    private static boolean gameOver;
    private static int levelTime;
    private static int levelMoves;
    private static int bestTime;
    private static int bestMoves;
    private static int starCount;
    private static int totalStars;
    private static int totalScore;
    private static int pieceCount;
    private static byte[] levelData;
    private static int levelDataOffset;
    private static boolean levelLoaded;
    private static int tileSetIndex;
    private static boolean tilesLoaded;
    private static int tileFrame;
    private static Sprite[] tileSprites;
    private static byte[] boardCells;
    private static short boardSize;
    private static short[] cellXs;
    private static short[] cellYs;
    private static short[] cellStates;
    private static boolean boardDirty;
    private static int loadingTimer;
    private static final byte[] percentSteps;
    private static int animState;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static boolean animLooping;
    private static String version;
    private static int demoEndLevel;
    private static String demoBuyGame;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int effectCount;
    private static short[] effectXs;
    private static short[] effectYs;
    private static short[] effectDxs;
    private static short[] effectDys;
    private static short[] effectFrames;
    private static short[] effectTypes;
    private static short[] effectTimers;
    private static short[] effectColors;
    private static Sprite[] backgroundSprites;
    private static Sprite[] frameSprites;
    private static Sprite[] fontSprites;
    private static Sprite[] iconSprites;
    private static Sprite[] buttonSprites;
    private static Sprite[] arrowSprites;
    private static Sprite[] cursorSprites;
    private static Sprite[] pieceSprites;
    private static Sprite[] heroSprites;
    private static Sprite[] enemySprites;
    private static Sprite[] effectSprites;
    private static Sprite[] numberSprites;
    private static Sprite[] starSprites;
    private static Sprite[] lockSprites;
    private static Sprite[] portraitSprites;
    private static Sprite[] titleSprites;
    private static Sprite[] bonusSprites;
    private static Sprite[] panelSprites;
    private static Sprite[] hudSprites;
    private static byte[] mapData;
    private static int[] mapOffsets;
    private static byte[] pathData;
    private static int[] pathXs;
    private static int[] pathYs;
    private static int[] pathTargets;
    private static int[] pathCosts;
    private static int[] neighborOffsets;
    private static int pathLength;
    private static int pathIndex;
    private static int pathStart;
    private static int pathEnd;
    private static byte[] saveData;
    private static int saveDataLength;
    private static byte[] scratchBytes;
    private static int keyQueueHead;
    private static int keyQueueTail;
    private static int[] keyQueue;
    private static short[] pieceXs;
    private static short[] pieceYs;
    private static short[] pieceTypes;
    private static byte[] pieceStates;
    private static short[] pieceTargetXs;
    private static short[] pieceTargetYs;
    private static short[] pieceOffsets;
    private static short[] pieceFrames;
    private static short[] pieceTimers;
    private static int dragX;
    private static int dragY;
    private static int dragPiece;
    private static int dragStartX;
    private static int dragStartY;
    private static int[] linkPieces;
    private static short[] linkTypes;
    private static int[] groupIds;
    private static int[] groupSizes;
    private static int[] groupXs;
    private static int[] groupYs;
    private static int[] groupFlags;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupState;
    private static int tipIndex;
    private static int tipTimer;
    private static int[] palette;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int fontHeight;
    private static Image bufferImage;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static int lineCount;
    private static int lineOffset;
    private static byte[] textData;
    private static int textLength;
    private static int textCursor;
    private static int[] textOffsets;
    private static int matchCount;
    private static int matchTimer;
    private static int chainCount;
    private static int chainTimer;
    private static int comboScore;
    private static int comboTimer;
    private static byte[] matchFlags;
    private static int[] matchCells;
    private static int matchX;
    private static int matchY;
    private static int[] fallDistances;
    private static int targetCol;
    private static int targetRow;
    private static int swapCol;
    private static int swapRow;
    private static int swapTimer;
    private static int swapState;
    private static final byte[] stateKeyMap;
    private static byte[] tileFlags;
    private static byte[] tileLinks;
    private static int goalCount;
    private static int goalProgress;
    private static int goalType;
    private static int goalTarget;
    private static int selectedPower;
    private static int powerCharge;
    private static int powerTimer;
    private static int powerX;
    private static int powerY;
    private static int powerFrame;
    private static int powerCount;
    private static short[] powerCosts;
    private static int highlightedCell;
    private static int highlightTimer;
    private static int hintCell;
    private static int hintTimer;
    private static int idleTimer;
    private static int idleFrame;
    private static short[] particleXs;
    private static short[] particleYs;
    private static short[] particleLives;
    private static byte[] particleTypes;
    private static byte[] particleFrames;
    private static byte[] particleSpeeds;
    private static byte[] starFlags;
    private static int particleCount;
    private static int particleTimer;
    private static int particleSeed;
    private static int comboBonus;
    private static int chainBonus;
    private static int flashDuration;
    private static int timeBonus;
    private static int levelBonus;
    private static boolean bonusAwarded;
    private static int bonusTotal;
    private static String[] infoLines;
    private static int pendingMenu;
    private static int infoPage;
    private static int infoPageCount;
    private static int infoScroll;
    private static int infoLineCount;
    private static int[] statValues;
    private static int statCount;
    private static byte[] digitBuffer;
    private static int heroX;
    private static int heroY;
    private static int heroTargetX;
    private static int heroTargetY;
    private static int heroDir;
    private static int heroFrame;
    private static int heroTimer;
    private static int heroState;
    private static int webX;
    private static int webY;
    private static int webLength;
    private static int webTimer;
    private static int webState;
    private static int enemyX;
    private static int enemyY;
    private static int enemyDir;
    private static int enemyTimer;
    private static int jumpFromCell;
    private static int jumpToCell;
    private static int jumpTimer;
    private static int jumpHeight;
    private static boolean heroMoving;
    private static boolean heroFalling;
    private static int heroLives;
    private static Sprite[] heroFrames;
    private static Sprite[] enemyFrames;
    private static int enemyFrame;
    private static byte[] enemyPath;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static Sprite[] itemSprites;
    private static int[] itemXs;
    private static int[] itemYs;
    private static int[] itemTypes;
    private static int itemCount;
    private static short[] itemValues;
    private static byte[] itemStates;
    private static int collectedItems;
    private static byte[] resourceData;
    private static String[] textStrings;
    private static short[] textIndex;
    private static int textCount;
    private static final byte[] commandKeys;
    private static final byte[] commandOffsets;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyY;
    private static int softKeyHeight;
    private static int langIndex;
    private static String[] langNames;
    private static short[] langOffsets;
    private static int langCount;
    private static int langSelected;
    private static boolean langChosen;
    private static int vibrateTime;
    private static int soundMode;
    private static int soundTimer;
    public byte[] recordBytes = new byte[8];

    static {
        // Entries fall from 100 down to 25. Index 6 is never assigned and keeps its default 0, and
        // the last slot holds -1.
        byte[] steps = new byte[8];
        steps[0] = 100;
        steps[1] = 95;
        steps[2] = 90;
        steps[3] = 70;
        steps[4] = 50;
        steps[5] = 25;
        steps[7] = -1;
        percentSteps = steps;
        animState = 0;
        animSpeed = 100;
        animLooping = true;
        // Used only when the descriptor has no MIDlet-Version property.
        version = "0.4.12";
        demoEndLevel = 0;
        demoBuyGame = null;
        effectCount = 0;
        effectXs = new short[16];
        effectYs = new short[16];
        effectDxs = new short[16];
        effectDys = new short[16];
        effectFrames = new short[16];
        effectTypes = new short[16];
        effectTimers = new short[16];
        effectColors = new short[16];
        neighborOffsets = new int[4];
        saveDataLength = 0;
        keyQueueHead = 0;
        keyQueueTail = 0;
        keyQueue = new int[8];
        lineStarts = new int[32];
        lineWidths = new int[32];
        // Index 0 is never assigned and stays 0, so only indices 1 to 5 carry values.
        byte[] keyMap = new byte[6];
        keyMap[1] = 6;
        keyMap[2] = 3;
        keyMap[3] = 6;
        keyMap[4] = 4;
        keyMap[5] = 19;
        stateKeyMap = keyMap;
        highlightedCell = -1;
        particleXs = new short[16];
        particleYs = new short[16];
        particleLives = new short[16];
        particleTypes = new byte[16];
        particleFrames = new byte[16];
        particleSpeeds = new byte[16];
        starFlags = new byte[5];
        comboBonus = 10;
        chainBonus = 7;
        flashDuration = 800;
        timeBonus = 5000;
        levelBonus = 10000;
        statValues = new int[6];
        digitBuffer = new byte[4];
        commandKeys = new byte[]{97, 98, -1, 99, -1};
        commandOffsets = new byte[]{-4, -2, -1, 64, -1};
        langIndex = 0;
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
            // because resetLayout checks it with demoEndLevel > 0.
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
            // The selectNext() call is made only while in state 1 with gamePhase below 5. Sounds
            // are stopped before the board is cleared in both the 1 and 2 branches.
            if (state == 1 && gamePhase < 5) {
                selectNext();
            }
            keyAction = 0;
            stopSounds();
            clearBoard();
        } else if (action == 2) {
            setStatus(2109441, true);
            setStatus(1048578, true);
            setStatus(2048, true);
            clearKeys();
            stopSounds();
            clearBoard();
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
        switch (state) {
            case 1:
                // queue the key action in an 8-slot ring buffer
                if (keyAction != 0) {
                    keyQueue[keyQueueHead++] = keyAction;
                    // Masking with 7 wraps the head back to 0 after slot 7 (7 + 1 = 8, and 8 & 7 =
                    // 0). This only works while keyQueue has exactly 8 slots.
                    keyQueueHead &= 7;
                }
                if (hasHistory()) {
                    openMenu(pendingMoveDirection());
                }
                updateAnimation();
                break;

            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 49:
                moveCursor(false);
                break;

            case 6:
            case 7:
                updateMenu();
                break;

            case 8:
                resetLayout();
                break;

            case 12:
            case 13:
            case 14:
            case 15:
                blinkTimer += frameDelta;
                // Flips every 500 ms. Resetting to 0 rather than subtracting 500 drops any
                // overshoot, e.g. a timer at 530 restarts at 0, not 30.
                if (blinkTimer >= 500) {
                    blinkTimer = 0;
                    blinkOn = !blinkOn;
                }
                updateAutoScroll();
                break;

            default:
                break;
        }
        // Runs once per frame after the state handler, whatever the state.
        applyChanges();
    }

    public final void render(Graphics g) {
        updateEnabled = false;
        switch (state) {
            case 1:
                // In state 1 the HUD is drawn first and the game world on top of it. Every other
                // state draws the HUD last.
                drawHud2(g);
                drawGameWorld(g);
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
                drawBoard(g);
                drawHud2(g);
                break;
            case 6:
            case 7:
                drawMenu(g);
                drawHud2(g);
                break;
            case 8:
                drawHud2(g);
                drawIntro(g);
                break;
            default:
                break;
        }
        updateEnabled = true;
    }

    /**
     * Runs one step of the loading sequence chosen by loadingMode. loadingStep rises by one on
     * every call, so "case 12" runs on the thirteenth call. After loadingDone is set, later calls
     * only advance the step counter.
     */
    private void resetLayout() {
        long start, elapsed;
        start = 0;
        switch (loadingMode) {
            case 1:
                start = System.currentTimeMillis();
                enterState();
                // This measures how long enterState() took in wall-clock time, so a slow load
                // still moves the splash timer forward.
                elapsed = System.currentTimeMillis() - start;
                if (loadingStep >= 0) {
                    // Adds whichever is larger, the load time or the frame time. For example, a
                    // 300 ms load in a 50 ms frame adds 300. The long result is narrowed back into
                    // the int timer by the compound assignment.
                    loadingTimer += Math.max(elapsed, frameDelta);
                    // Each full 2000 ms after loading finishes counts as one splash cycle.
                    if (loadingDone && loadingTimer > 2000) {
                        loadingTimer = 0;
                        splashCycles++;
                    }
                    // Leaves the splash once two cycles have passed (splashCycles reaches 2). The
                    // break exits the switch, so advanceSprite() is not called on that frame.
                    if (loadingDone && splashCycles > 1) {
                        splashEnabled = false;
                        resetState(2, 0);
                        break;
                    }
                    advanceSprite(splashCycles, frameDelta);
                }
                break;
            case 2:
                if (!loadingDone) {
                    exitState();
                    // The message and footer are set only on the call where exitState() first
                    // reports completion, not on every frame.
                    if (loadingDone) {
                        clearKeys();
                        setMessage(getText(6), true);
                        setFooter(getText(8));
                    }
                }
                break;
            case 3:
                enterState();
                // enterState() is called again on every frame until it sets loadingDone, and then
                // control returns to returnState.
                if (loadingDone) {
                    clearKeys();
                    resetState(returnState, 0);
                }
                break;
            case 4:
                if (!loadingDone) {
                    switch (loadingStep) {
                        case 0:
                            resetView(true, 0, 0, 0, false);
                            advanceTimer();
                            break;
                        case 12:
                            // When a demo limit is set and the current level has reached it, this
                            // goes to state 7 without saving. Otherwise record 0 is saved and
                            // state 6 follows.
                            if (demoEndLevel > 0 && currentLevel >= demoEndLevel) {
                                showSoftKeys(true, false);
                                resetState(7, 0);
                            } else {
                                saveRecord(0);
                                resetState(6, 0);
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
                    switch (loadingStep) {
                        case 0:
                            resetView(true, 0, 0, 0, false);
                            insertHighScore(finalScore);
                            break;
                        case 12:
                            // Soft keys are shown only when the status bit tested by
                            // Integer.MIN_VALUE (the sign bit) is clear.
                            showSoftKeys(!hasStatus(Integer.MIN_VALUE), false);
                            resetState(7, 0);
                            loadingDone = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (!loadingDone) {
                    switch (loadingStep) {
                        case 0:
                            setCellIdle(selectedLevel, true);
                            break;
                        case 1:
                            showHelpPage();
                            break;
                        case 2:
                            saveRecord(0);
                            break;
                        case 12:
                            loadingDone = true;
                            // loadingDone is set before the settings are reloaded and the state
                            // changes, so this step cannot run twice.
                            loadSettings((DataInputStream) null);
                            resetState(returnState, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        loadingStep++;
    }

    /**
     * Turns the current key action into a menuAction, then processes that menuAction in the same
     * call. menuAction values: 0 is idle, 5 and 6 move the selection up and down, 2 and 3 confirm,
     * and 1 and 4 settle back to idle. fromList selects the list rules for confirming and whether
     * the animation flag is set.
     */
    private void moveCursor(boolean fromList) {
        blinkTimer += frameDelta;
        boolean animFlag = !fromList;
        // Keys 1 and 6 move the selection, except while gamePhase is 6.
        if (keyAction == 1 && gamePhase != 6) {
            menuReady = true;
            menuAction = 5;
            setAnimState(2, animFlag);
        } else if (keyAction == 6 && gamePhase != 6) {
            menuReady = true;
            menuAction = 6;
            setAnimState(2, animFlag);
        } else if (keyAction == 8 && menuAction == 0) {
            menuAction = 3;
            setAnimState(5, animFlag);
            if (fromList) {
                // Item id 11 in a list, or state 11 outside one, keeps menuAction 3. Anything else
                // becomes 2 and clears menuReady.
                if (menuItemIds[menuSelection] != 11) {
                    setAnimState(4, animFlag);
                    menuAction = 2;
                    menuReady = false;
                }
            } else if (state != 11) {
                setAnimState(4, animFlag);
                menuAction = 2;
                menuReady = false;
            }
        }

        // While the level is complete, the pending menuAction is kept and not processed.
        if (!isLevelComplete()) {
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
                    // A menuTargetState of -1 means there is no direct target, so selectPrevious()
                    // is used instead.
                    if (menuTargetState != -1) {
                        resetState(menuTargetState, 0);
                    } else {
                        selectPrevious();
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
                        menuSelection--;
                        if (menuSelection < 0) {
                            // With 4 items, moving up from 0 gives -1, which wraps to 3. Moving
                            // down from 3 wraps to 0.
                            menuSelection = menuItemCount - 1;
                        }
                    } else if (menuAction == 6) {
                        menuSelection++;
                        if (menuSelection >= menuItemCount) {
                            menuSelection = 0;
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
}
