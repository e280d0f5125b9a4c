import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This game screen keeps all its state in static fields. The per-frame update covers input, the
 * board, effects and dirty rectangles, and the drawing covers the loading screens and the animated
 * bar.
 */
public final class PuzzleCanvas extends BaseScreen
{
    private static boolean pauseRequested;
    private static int levelIndex2;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean menuActive;
    private static boolean soundEnabled;
    private static String titleText;
    private static String messageText;
    private static int itemCount;
    private static int frameDelta;
    private static Image backgroundImage = null;
    private static Image foregroundImage = null;
    private static Image overlayImage = null;
    private static int offsetX;
    private static int offsetY;
    private static boolean hintsDisabled;
    private static int shuffleRow;
    private static int shuffleCol;
    private static int screenState;
    private static int loadProgress;
    private static boolean hideProgress;
    private static int splashIndex;
    private static String statusText;
    private static byte[] levelData;
    private static boolean vibrationEnabled;
    private static int dialogState;
    private static boolean dialogOpen;
    private static int fadeTimer;
    private static int elapsedTime;
    private static int cursorRow;
    private static int cursorCol;
    private static int checkIndex;
    private static int cursorIndex;
    private static int fadeColor;
    private static int textTop;
    private static int bonusScore;
    private static int targetScore;
    private static int gameScreen;
    public static int[] scoreTable = new int[16];
    private static int facing;
    private static int levelSize;
    private static int roundCount;
    private static boolean hasSpawned;
    private static boolean timerRunning;
    private static int frameDuration;
    private static int bonusCounter;
    private static int cycle_times;
    private static int lastSwap;
    private static int hintTimer;
    private static int square_paddings;
    private static int stunTimer;
    private static byte[] itemTypes;
    private static int spriteCount;
    private static Sprite[] spriteCache;
    private static short[] mapX;
    private static short[] mapY;
    private static short[] mapFlags;
    private static boolean drawBackground;
    private static int frameIndex2;
    private static final byte[] bounceTable;
    private static int animState;
    private static int animFrame2;
    private static int animSubTick;
    private static int animOffset;
    private static boolean isWide;
    private static int dirtyCount;
    private static Sprite[] frames;
    private static Sprite[] menuSpritesWide;
    private static int[] boundsBuffer;
    private static int cursorBoundsX;
    private static int cursorBoundsY;
    private static int cursorBoundsW;
    private static int cursorBoundsH;
    private static int counterA;
    private static int counterB;
    private static int[] counterArray;
    private static int mapRows;
    private static int colIndexs;
    private static int minRow;
    private static int maxRow;
    private static int minCol;
    private static int maxCol;
    private static int cellCursor;
    private static int bonusEnergy;
    private static int activeRow;
    private static int activeCol;
    private static int itemTypeIndex;
    private static int horizontalRunCount;
    private static int verticalRunCount;
    private static int shuffleTimer;
    private static int movesAvailable;
    private static int itemCount2;
    private static int chainScoreTables;
    private static byte[] savedGrid;
    private static byte[] scoreBytes;
    private static String[] textLines;
    private static int textLineCount;
    private static int[] lastCellPos;
    private static int cameraX2;
    private static int cameraY2;
    private static int cursorX2;
    private static int cursorY;
    private static int lineHeight;
    private static int clearedCount;
    private static int isSpawningGems;

    private void updateAnimation() {
        // Screens 5 and 6 skip all updates and pause instead.
        if (gameScreen != 5 && gameScreen != 6) {
            dirtyCount = 0;
            // Each frame starts from an empty dirty list and a zero-size clip.
            setClipRect(0, 0, 0, 0);
            switch (gameScreen) {
                case 1:
                    if (timerRunning) {
                        // The 500 period carries its overshoot. With 20 left and a 70 frame the
                        // value becomes -50 and then 450, so the toggle does not drift. Only one
                        // period is added per frame.
                        frameDuration -= frameDelta;
                        if (frameDuration <= 0) {
                            drawBackground = !drawBackground;
                            setStatus(4096, true);
                            frameDuration += 500;
                            if (hasSpawned) {
                                splitTime(bonusCounter);
                                if (isSpawningGems == 0 && clearedCount <= 30) {
                                    if (hasPowerFlag(1)) {
                                        drawBackground = true;
                                        pushHistory(93, false);
                                    }
                                    hasSpawned = false;
                                }
                            }
                            if (hasStatus(4194304)) {
                                frameIndex2--;
                                if (frameIndex2 < 0) {
                                    setStatus(4194304, false);
                                }
                            }
                        }
                        bonusCounter -= frameDelta;
                        if (bonusCounter <= 0) {
                            if (hasStatusAt(-1, 0)) {
                                drawBackground = true;
                                frameIndex2 = 0;
                                setStatus(4096, true);
                                dialogOpen = true;
                                fadeColor = 4850688;
                                setPauseFlag(0, true);
                            } else {
                                // When the counter expires without the hasStatusAt(-1, 0) case, it
                                // refills to levelSize * 1000 and the same amount is added to
                                // scoreTable[0]. For example, levelSize 3 adds 3000.
                                bonusCounter = levelSize * 1000;
                                scoreTable[0] += bonusCounter;
                                frameDuration = 0;
                                gameScreen = 1;
                                hasSpawned = true;
                                if (hasPowerFlag(2)) {
                                    pushHistory(94, false);
                                }
                            }
                        }
                    }
                    // While isFlagSetAt(7, 1) holds, input, idle hints and board updates are
                    // suspended and only the shuffle timer runs.
                    if (!isFlagSetAt(7, 1)) {
                        // take the next key from the 8-entry input queue
                        int command = 0;
                        // counterB is the read index and counterA the write index of an 8-slot
                        // ring, and equal indices mean the queue is empty. A read zeroes its slot
                        // and wraps the index with & 7, so 7 steps to 0. counterArray must hold at
                        // least 8 entries.
                        if (counterB != counterA) {
                            command = counterArray[counterB];
                            counterArray[counterB] = 0;
                            counterB++;
                            counterB &= 7;
                        }
                        // The queued key is consumed even while status 128 or 131072 locks input,
                        // so presses made during a lock are discarded, not delayed.
                        boolean movable = !hasStatus(128) && !hasStatus(131072);
                        if (command != 0 && movable) {
                            setStatus(256, false);
                            clearHint();
                            // With status 4 set, keys drive facing and move steps instead of the
                            // cursor. Keys 5 and 2 rotate facing through 0, 1, 2 with wrap-around:
                            // 2 + 1 gives 0 and 0 - 1 gives 2. Keys 1 and 6 apply step 2. Key 8
                            // with no attack in progress applies step 1 and then step 2. Any other
                            // key, and key 8 during an attack, applies step -1.
                            if (hasStatus(4)) {
                                int step = -1;
                                if (command != 1 && command != 6) {
                                    if (command == 5) {
                                        facing++;
                                        if (facing >= 3) {
                                            facing = 0;
                                        }
                                        step = 3;
                                    } else if (command == 2) {
                                        facing--;
                                        if (facing < 0) {
                                            facing = 2;
                                        }
                                        step = 3;
                                    } else if (command == 8 && !isAttacking()) {
                                        applyMoveStep(1);
                                        step = 2;
                                    }
                                } else {
                                    step = 2;
                                }
                                applyMoveStep(step);
                            } else {
                                int newX = cursorRow;
                                int newY = cursorCol;
                                switch (command) {
                                    case 1:
                                        newX--;
                                        break;
                                    case 2:
                                        newY--;
                                        break;
                                    case 5:
                                        newY++;
                                        break;
                                    case 6:
                                        newX++;
                                        break;
                                    case 8:
                                        if (!isAttacking()) {
                                            cursorRow = newX;
                                            cursorCol = newY;
                                            int cell;
                                            if (!hasCellFlag(cell = cursorRow * colIndexs + cursorCol, 128) && !hasCellFlag(cell, 64)
                                                    && !isBlocked(cell, 0, 0)) {
                                                int item;
                                                // Cell values of 8 and above end the command with
                                                // state 6. Value 14 also clears every cell in the
                                                // board bounds holding itemTypes[itemTypeIndex],
                                                // skipping cells flagged 64 or blocked.
                                                if ((item = getCellHits(cell)) >= 8) {
                                                    int count = 0;
                                                    setSpriteFlag(mapIndex(1048), 2, false);
                                                    if (item == 14) {
                                                        triggerSpecial(-1, cell, true);
                                                        byte targetType;
                                                        // Only target types 5 to 7 update the goal.
                                                        if ((targetType = itemTypes[itemTypeIndex]) >= 5 && targetType <= 7) {
                                                            updateGoal(targetType, -1);
                                                        }
                                                        for (int row = minRow; row <= maxRow; row++) {
                                                            for (int col = minCol; col <= maxCol; col++) {
                                                                int index;
                                                                if (getCellHits(index = row * colIndexs + col) == targetType && !hasCellFlag(index, 64)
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
                                                    setSpriteFlag(mapIndex(1048), 2, true);
                                                    break;
                                                }
                                                if (newX == cursorRow && newY == cursorCol) {
                                                    setCellState(cell, 1, 0, 0);
                                                    setStatus(8, false);
                                                    setSpriteFlag(mapIndex(1048), 2, false);
                                                }
                                            }
                                        }
                                        break;
                                    case 35:
                                        facing = 2;
                                        applyMoveStep(1);
                                        break;
                                    case 42:
                                        facing = 0;
                                        applyMoveStep(1);
                                        break;
                                    case 48:
                                        facing = 1;
                                        applyMoveStep(1);
                                        break;
                                    default:
                                        break;
                                }
                                if (newX != cursorRow || newY != cursorCol) {
                                    if (!hasStatus(8)) {
                                        boolean locked = slideObject(newX, newY, command);
                                        // itemCount2 and chainScoreTables are read right after
                                        // slideObject returns and are used as the target row and
                                        // column, so this order must stay.
                                        int lockedX = itemCount2;
                                        int lockedY = chainScoreTables;
                                        if (locked) {
                                            // This is the column's horizontal centre in pixels:
                                            // 16-pixel cells plus half a cell, minus the scroll
                                            // offset. With lockedY = 5 and offsetX = 0 it is 88.
                                            int stampBorderRight = lockedY * 16 + 8 - offsetX;
                                            int sprite = mapIndex(778);
                                            int hx1 = husX(sprite);
                                            int hhw1 = husWidth(sprite);
                                            int hx2 = husX(sprite + 1);
                                            int hhw2 = husWidth(sprite + 1);
                                            int hx3 = husX(sprite + 2);
                                            // boundaries halfway between the three markers
                                            int stepLeft = hx1 + hhw1 + (hx2 - (hx1 + hhw1) >> 1);
                                            int stepRight = hx3 - (hx3 - (hx2 + hhw2) >> 1);
                                            // With hx1 = 10, width 20 and hx2 = 50, stepLeft is 30
                                            // + (20 >> 1) = 40. The shift binds looser than the
                                            // minus, so the gap is halved before it is added. A
                                            // centre at or left of stepLeft gives facing 0, up to
                                            // stepRight gives 1, and beyond that gives 2.
                                            facing = 2;
                                            if (stampBorderRight <= stepLeft) {
                                                facing = 0;
                                            } else if (stampBorderRight > stepLeft && stampBorderRight <= stepRight) {
                                                facing = 1;
                                            }
                                            applyMoveStep(0);
                                        } else if (!isBlocked(-1, lockedX, lockedY)) {
                                            moveCursor(lockedX, lockedY, false);
                                        }
                                    } else {
                                        checkIndex = newX * colIndexs + newY;
                                        cursorIndex = cursorRow * colIndexs + cursorCol;
                                        int link;
                                        if (!isBlocked(checkIndex, 0, 0) && !hasCellFlag(checkIndex, 128) && !hasCellFlag(checkIndex, 64)
                                                && (link = adjacentLinkKind(newX, newY, cursorRow, cursorCol)) != 0) {
                                            boolean valid = hasBlockingPath(newX, newY, cursorRow, cursorCol, link == 1);
                                            int changed = 4;
                                            int arw1;
                                            int arw2;
                                            // For link 1 the arrow pair follows the row order of
                                            // the two cells, otherwise the column order, so the
                                            // two cells always get opposite codes.
                                            if (link == 1) {
                                                arw1 = 9;
                                                arw2 = 8;
                                                if (newX + 1 == cursorRow) {
                                                    arw1 = 8;
                                                    arw2 = 9;
                                                }
                                            } else {
                                                arw1 = 11;
                                                arw2 = 10;
                                                if (newY + 1 == cursorCol) {
                                                    arw1 = 10;
                                                    arw2 = 11;
                                                }
                                            }
                                            if (valid) {
                                                boolean combo = false;
                                                if (hasPowerFlag(65536)) {
                                                    combo = true;
                                                    // Only the even slots 0, 2 and 4 of lastCellPos are
                                                    // compared. The combo path skips the swap and posts
                                                    // history 91, and it is taken only when neither cell
                                                    // appears in those slots.
                                                    for (int i = 0; i < 6 && combo; i += 2) {
                                                        if (lastCellPos[i] == cursorIndex || lastCellPos[i] == checkIndex) {
                                                            combo = false;
                                                        }
                                                    }
                                                    if (combo) {
                                                        pushHistory(91, false);
                                                    }
                                                }
                                                if (!combo) {
                                                    // cycle_times counts swaps actually made, and
                                                    // lastSwap keeps the count of the latest one.
                                                    cycle_times++;
                                                    lastSwap = cycle_times;
                                                    changed = 5;
                                                    setCellLayer(checkIndex, getCellHits(cursorIndex));
                                                    setCellLayer(cursorIndex, getCellHits(checkIndex));
                                                    // A swap that goes through lowers both arrow codes
                                                    // by 4 (8/9 become 4/5, 10/11 become 6/7) and uses
                                                    // state 5. A rejected swap keeps the codes and uses
                                                    // state 4.
                                                    arw1 -= 4;
                                                    arw2 -= 4;
                                                }
                                            } else if (hasPowerFlag(8)) {
                                                pushHistory(92, false);
                                            }
                                            if (changed == 4 || changed == 5) {
                                                setCellState(cursorIndex, changed, 0, arw1);
                                                setCellState(checkIndex, changed, 0, arw2);
                                                setStatus(8, false);
                                                setSpriteFlag(mapIndex(1048), 2, false);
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
                            } else if (!hasPowerFlag(65536)) {
                                // Idle time is handled in steps of 3000. The first expiry shows a
                                // hint and sets status 64. Each later expiry resets the timer and
                                // either searches once for a hint move, cached in status 512, or
                                // posts history 96 when movesAvailable is 0. With hintsDisabled,
                                // status 64 is never set and nothing further happens. The timer is
                                // frozen while power flag 65536 is set.
                                hintTimer += frameDelta;
                                if (hintTimer >= 3000) {
                                    if (!hasStatus(64)) {
                                        if (!hintsDisabled) {
                                            showHint();
                                            setStatus(64, true);
                                        }
                                    } else {
                                        hintTimer = 0;
                                        if (movesAvailable > 0) {
                                            if (!hasStatus(512)) {
                                                setStatus(512, findHintMove());
                                            }
                                        } else {
                                            pushHistory(96, true);
                                        }
                                    }
                                }
                            }
                            // The search runs only while bonusEnergy is at most half of
                            // cellCursor, so cellCursor 10 allows up to 5.
                            if ((hasStatus(268435456) || hasStatus(134217728)) && bonusEnergy <= cellCursor >> 1) {
                                // The search covers a 5 by 5 window centred on (cursorX2, cursorY)
                                // and clipped to the map, so cursorX2 = 0 scans rows 0 to 2. Only
                                // the first eligible cell in row order is marked, status 268435456
                                // is served before 134217728, and at most one cell is marked per
                                // frame.
                                int top = Math.max(0, cursorX2 - 2);
                                int bottom = Math.min(cursorX2 + 2, mapRows - 1);
                                int left = Math.max(0, cursorY - 2);
                                int right = Math.min(cursorY + 2, colIndexs - 1);
                                boolean found = false;
                                for (int row = top; row <= bottom && !found; row++) {
                                    for (int col = left; col <= right && !found; col++) {
                                        int index;
                                        if (!isBlocked(index = row * colIndexs + col, 0, 0) && !hasCellFlag(index, 64) && !hasCellFlag(index, 128)) {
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
                                int index = row * colIndexs + col;
                                updateCell(index, frameDelta);
                                if (hasCellFlag(index, 2048)) {
                                    placeBlock(index, row + 1, col, true);
                                } else if (row == minRow && row - 1 >= 0 && (!hasCellFlagAt(row - 1, col, 128) || isBlocked(-1, row - 1, col))) {
                                    placeBlock(index, row, col, true);
                                }
                            }
                        }
                        if (hasStatus(32)) {
                            checkRoundEnd();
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
                                ((BaseScreen) this).repaintAll();
                                for (int row = maxRow; row >= minRow; row--) {
                                    for (int col = maxCol; col >= minCol; col--) {
                                        int index;
                                        if (getCellHits(index = row * colIndexs + col) != 14 && !isBlocked(index, 0, 0) && !hasCellFlag(index, 128)) {
                                            setCellState(index, 1, 0, 1);
                                        }
                                    }
                                }
                                refreshBoard(false);
                                setStatus(262144, false);
                                setStatus(131072, true);
                                shuffleRow = 0;
                                shuffleCol = 0;
                            } else if (hasStatus(131072)) {
                                ((BaseScreen) this).repaintAll();
                                for (int row = mapRows - 1; row >= 0; row--) {
                                    for (int col = colIndexs - 1; col >= 0; col--) {
                                        setCellFlagAt(row, col, 262144, true);
                                    }
                                }
                                setEffectState(7, 1, false);
                                setSpriteFlag(mapIndex(1047), 2, true);
                                setStatus(128, false);
                                setStatus(131072, false);
                                setStatus(16, true);
                                clearBoard();
                            }
                        }
                    }
                    if (isFlagSetAt(6, 1)) {
                        ((BaseScreen) this).repaintAll();
                        if (hasStatus(1024)) {
                            // Growth is frameDelta * 42 / 256, at least 2 and capped at 128, so a
                            // 50 frame adds 8. Shrinking uses 84, twice the rate, and the effect
                            // ends once the value drops below 0.
                            square_paddings += Math.max(2, frameDelta * 42 >> 8);
                            if (square_paddings >= 128) {
                                square_paddings = 128;
                            }
                            // stunTimer is not reset here, so growth stops once its running total
                            // reaches 4000.
                            stunTimer += frameDelta;
                            if (stunTimer >= 4000) {
                                setStatus(1024, false);
                            }
                        } else {
                            square_paddings -= Math.max(2, frameDelta * 84 >> 8);
                            if (square_paddings < 0) {
                                setEffectState(6, 1, false);
                            }
                        }
                        // cameraX2 and cameraY2 carry 8 fractional bits. The +8 moves to the
                        // middle of a 16-pixel cell, and each cell is tested at its top-left
                        // corner plus one pixel.
                        int centerX = cameraX2 >> 8;
                        int centerY = cameraY2 >> 8;
                        int squareLeft = centerX - square_paddings + 8;
                        int squareTop = centerY - square_paddings + 8;
                        int squareRight = centerX + square_paddings + 8;
                        int squareBottom = centerY + square_paddings + 8;
                        for (int row = minRow; row <= maxRow; row++) {
                            for (int col = minCol; col <= maxCol; col++) {
                                if (hasCellFlagAt(row, col, 8) && !hasCellFlagAt(row, col, 16)) {
                                    if (isPointInRect(col * 16 + 1, row * 16 + 1, squareLeft, squareTop, squareRight - squareLeft + 1, squareBottom - squareTop + 1)) {
                                        // Cells inside the square are released once, with flag 256
                                        // marking them. Cells outside lose the flag only while
                                        // status 1024 is off, that is while the square shrinks.
                                        if (!hasCellFlagAt(row, col, 256)) {
                                            releaseBlock(row * colIndexs + col, true);
                                        }
                                    } else if (!hasStatus(1024) && hasCellFlagAt(row, col, 256)) {
                                        pauseFlagAt(row, col);
                                        setCellFlagAt(row, col, 256, false);
                                    }
                                }
                            }
                        }
                    }
                    updatePlayer(frameDelta);
                    updateGame(frameDelta);
                    updateParticles();
                    updateEffectLayer(7);
                    updateEffectLayer(6);
                    updateEffectLayer(5);
                    break;
                case 2:
                    tick(frameDelta);
                    updateCell(activeRow * colIndexs + activeCol, frameDelta);
                    updateGame(frameDelta);
                    updateMenu(frameDelta);
                    break;
                case 3:
                case 4:
                case 7:
                    updateMenu(frameDelta);
                    // Screen 3 only updates the menu. Screens 4 and 7 go on to the status checks
                    // below.
                    if (gameScreen != 4 && gameScreen != 7) {
                        break;
                    }
                    // Clearing status 131072 returns to screen 1 and posts at most one message,
                    // chosen by roundCount 0 to 3 together with its power flag.
                    if (hasStatus(131072)) {
                        setStatus(131072, false);
                        setSpriteFlag(mapIndex(1047), 2, true);
                        setSpriteFlag(mapIndex(1048), 2, false);
                        gameScreen = 1;
                        if (hasPowerFlag(32) && roundCount == 0) {
                            pushHistory(81, false);
                            break;
                        }
                        if (hasPowerFlag(256) && roundCount == 1) {
                            pushHistory(84, false);
                            break;
                        }
                        if (hasPowerFlag(512) && roundCount == 2) {
                            pushHistory(83, false);
                            break;
                        }
                        if (hasPowerFlag(1024) && roundCount == 3) {
                            pushHistory(85, false);
                        }
                        break;
                    }
                    if (hasStatus(262144)) {
                        setMessage(getText(6), true);
                        setFooter(getText(2));
                        setStatus(262144, false);
                        dialogOpen = true;
                        fadeColor = 2236962;
                        setPauseFlag(0, true);
                    }
                    break;
                default:
                    break;
            }
            setLayer(frameDelta);
            drawCursor();
            if (!advanceSprite(mapIndex(824), frameDelta)) {
                if (hasSpriteFlag(mapIndex(824), 2)) {
                    setStatus(2109441, true);
                    setSpriteFlag(mapIndex(824), 2, false);
                }
            } else {
                setStatus(2097152, true);
            }
            // Bounds are taken before and after the animation step. When they differ, both
            // rectangles are marked dirty so the old image gets painted over. boundsBuffer needs
            // at least 4 entries.
            for (int i = 0; i < spriteCount; i++) {
                ((BaseScreen) this).getFrameBounds(spriteCache, mapX[i], 0, 0, 0, boundsBuffer);
                int x2 = mapY[i] + boundsBuffer[0];
                int y2 = mapFlags[i] + boundsBuffer[1];
                int width = boundsBuffer[2];
                int height = boundsBuffer[3];
                ((BaseScreen) this).updateSpriteAnimation(mapX[i], frameDelta);
                ((BaseScreen) this).getFrameBounds(spriteCache, mapX[i], 0, 0, 0, boundsBuffer);
                int x = mapY[i] + boundsBuffer[0];
                int y = mapFlags[i] + boundsBuffer[1];
                int width2 = boundsBuffer[2];
                int height2 = boundsBuffer[3];
                if (x2 != x || y2 != y || width != width2 || height != height2) {
                    addDirtyRect(x2, y2, width, height);
                    addDirtyRect(x, y, width2, height2);
                }
            }
            if (hasStatus(128)) {
                setStatus(3158019, true);
            }
            if (dialogOpen) {
                // dialogState moves from 0 to 1 on the first frame. State 2 runs the screen action
                // once and advances to 3. In state 1 on screen 9, frameIndex2 accumulates time,
                // and past 2000 it sets pause flag 2 and returns.
                switch (dialogState) {
                    case 0:
                    case 2:
                        if (dialogState == 2) {
                            ((BaseScreen) this).repaintAll();
                            dialogOpen = false;
                            switch (gameScreen) {
                                case 7:
                                    // scoreBytes must be at least savedGrid.length long.
                                    System.arraycopy(savedGrid, 0, scoreBytes, 0, savedGrid.length);
                                    openScreen(8, 4);
                                    break;
                                case 8:
                                    openScreen(8, 5);
                                    break;
                                case 9:
                                    clearFooter(true);
                                    setFooter(getText(2));
                                    gameScreen = 4;
                                    clearBoard();
                                    itemCount = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        dialogState++;
                        break;
                    case 1:
                        if (gameScreen == 9) {
                            frameIndex2 += frameDelta;
                            if (frameIndex2 > 2000) {
                                setPauseFlag(2, true);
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
        pauseGame();
    }

    private void drawCursor() {
        // The column gives x and the row gives y, with 16-pixel cells.
        int x = cursorCol * 16;
        int y = cursorRow * 16;
        int sprite = mapIndex(1047);
        loadSpriteBounds(sprite);
        // The old cursor area is marked with a 2-pixel margin before the move and the new area
        // after the animation step, so both positions repaint.
        addDirtyRect(cursorBoundsX, cursorBoundsY, cursorBoundsW + 2, cursorBoundsH + 2);
        setSpritePosition(sprite, x, y);
        advanceSprite(sprite, frameDelta);
        loadSpriteBounds(sprite);
        addDirtyRect(cursorBoundsX, cursorBoundsY, cursorBoundsW, cursorBoundsH);
        setSpritePosition(mapIndex(1048), x, y);
        advanceSprite(mapIndex(1048), frameDelta);
    }

    private void pauseGame() {
        setPaused(true);
    }

    /**
     * This advances the bar animation and returns true while the current state still has frames to
     * play. State 0 loops and always returns true, and an unknown state returns false.
     */
    private static boolean isLevelComplete() {
        // A frame passes every 50 in state 0 and every 40 otherwise, and the remainder carries
        // over. For example, 30 stored plus a 75 frame gives 105, which is two frames with 5 kept.
        animSubTick += frameDelta;
        int d = animState == 0 ? 50 : 40;
        animFrame2 += animSubTick / d;
        animSubTick %= d;
        switch (animState) {
            case 0:
                // The loop restarts after 36 frames on wide bars and after 28 otherwise.
                if (animFrame2 > (isWide ? 36 : 28)) {
                    animFrame2 = 0;
                }
                return true;
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    // States 1 and 2 use bounceTable[0..2] and states 3 and 4 use [0..7]. Odd
                    // states read the table backwards, so state 3 runs from index 7 down to 0.
                    int c = animState < 3 ? 2 : 7;
                    int index = Math.min(animFrame2, c);
                    if (animState % 2 == 1) {
                        index = c - index;
                    }
                    animOffset = bounceTable[index];

                    return animFrame2 <= c;
                }
            case 5:
                // This plays indices 0, 1, 2, 1, 0 over frames 0 to 4 and then holds at 0.
                animOffset = bounceTable[2 - Math.abs(2 - Math.min(animFrame2, 4))];

                return animFrame2 <= 4;
            default:
                return false;
        }
    }

    /**
     * This draws a bar whose length is animOffset percent of the usable width, centred on a
     * 176-pixel screen. A negative animOffset draws nothing.
     */
    private static void drawTimeBar(Graphics g, int y) {
        if (animOffset < 0) {
            return;
        }
        Sprite[] sprites = frames;
        int start = 40;
        if (isWide) {
            sprites = menuSpritesWide;
            start = 5;
        }
        Sprite startCap = sprites[start];
        Sprite body = sprites[start + 1];
        Sprite endCap = sprites[start + 2];
        int wideWidth = 144;
        // Levels 23, 25 and 26 use 166 pixels instead of 144.
        if (levelIndex2 == 23 || levelIndex2 == 26 || levelIndex2 == 25) {
            wideWidth = 166;
        }
        // The segment count is rounded down before scaling. Caps 8 wide and a body 10 wide give
        // (114 - 16) / 10 = 9 segments, and animOffset 50 gives 4, so the width is 56 and x is 60.
        int k = ((isWide ? wideWidth : 114) - 2 * startCap.width) / body.width * animOffset / 100;
        int width = 2 * startCap.width + k * body.width;
        int x = (176 - width) >> 1;
        y -= (startCap.height >> 1);
        startCap.draw(g, x, y, 0);
        x += startCap.width;
        int ix = x;
        for (int i = 0; i < k; i++) {
            body.draw(g, x, y, 0);
            x += body.width;
        }
        int marginEnd = x;
        endCap.draw(g, x, y, 0);
        // Wide bars let the highlight run 3 pixels further on each side.
        if (isWide) {
            ix -= 3;
            marginEnd += 3;
        }
        if (animState == 0) {

            if (isWide) {
                ++y;
            }
            // The highlight pieces sit at start + 3 to start + 6, so the sprite array needs at
            // least start + 7 entries.
            Sprite[] s = new Sprite[]{
                    sprites[start + 3],
                    sprites[start + 4],
                    sprites[start + 5],
                    sprites[start + 6],
            };
            // Frames 0 to 3 reveal the pieces from the left, last piece first. Frames 4 to 24
            // slide them across the free space, reaching the far end at 24. From 25 they are drawn
            // right-aligned and lose one piece per frame, and from 29 nothing is drawn.
            if (animFrame2 < 4) {
                for (int i = 3 - animFrame2; i < 4; ++i) {
                    s[i].draw(g, ix, y, 0);
                    ix += s[i].width;
                }
            } else if (animFrame2 >= 25) {
                x = marginEnd - s[0].width;
                for (int i = 28 - animFrame2; i >= 0; --i) {
                    s[i].draw(g, x, y, 0);
                    x -= s[0].width;
                }
            } else {
                ix += (width - (4 * s[0].width + 2 * startCap.width)) * (animFrame2 - 4) / 20;
                for (int i = 0; i < 4; ++i) {
                    if (animFrame2 + i < 28) {
                        s[i].draw(g, ix, y, 0);
                    }
                    ix += s[i].width;
                }
            }
        }
    }

    /**
     * This restarts the bar animation at frame 0 with a new state and width. State 3 also presets
     * animOffset so the bar has a length before its first update.
     */
    private static void setAnimState(int state, boolean flag) {
        if (state == 3) {
            animOffset = bounceTable[6];
        }
        animState = state;
        animFrame2 = 0;
        animSubTick = 0;
        isWide = flag;
    }

    /**
     * screenState 1 shows splash 0 or 1 with a progress bar. State 2 draws the game screen with
     * the bar and the round text. States 3 to 6 draw the game screen with only the bar.
     */
    private void drawLoadingScreen(Graphics graphics) {
        switch (screenState) {
            case 1:
                fillBackground(graphics, -16777216);
                if (loadProgress >= 0 && splashIndex <= 1) {
                    drawSplash(splashIndex, graphics, 0, 0, 0);
                    int offset = 0;
                    drawProgressBar(graphics, 201, loadProgress, 12, true);
                    return;
                }
                break;
            case 2:
                updateLoading();
                // When not ready and hideProgress is set, nothing is drawn, not even the soft
                // keys.
                if (!super.ready && hideProgress) {
                    break;
                }
                drawGameScreen(graphics);
                if (loadProgress > 0) {
                    selectFont(2);
                    if (!hideProgress) {
                        // The bar sits 15 pixels above the mapIndex(258) element, measured up from
                        // the 192-pixel screen bottom, with the caption two lines above the bar.
                        int barY = 192 - husHeight(mapIndex(258)) - 15;
                        drawProgressBar(graphics, barY, loadProgress, 12, true);
                        // The x is (176 - width) >> 1 because the shift binds after the minus.
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        String text = getText(32);
                        ((BaseScreen) this).drawString(graphics, text, 176 - ((BaseScreen) this).stringWidth(text) >> 1, barY - (lineHeight << 1), 20);
                    }
                    // The round text appears only once loadProgress passes 2, and it shows
                    // roundCount + 1, so round 0 reads as 1.
                    if (screenState == 2 && loadProgress > 2) {
                        StringBuffer buffer;
                        (buffer = new StringBuffer(getText(61))).append("  ").append(roundCount + 1);
                        int titleY = textTop + lineHeight;
                        drawCenteredText(graphics, buffer.toString(), 176, 0, titleY);
                        int nextY = titleY + lineHeight;
                        selectFont(1);
                        int lineY = nextY + (lineHeight >> 1);
                        for (int i = 0; i < textLineCount; i++) {
                            String line;
                            // Null entries in textLines are skipped without leaving a gap.
                            if ((line = textLines[i]) != null) {
                                ((BaseScreen) this).drawString(graphics, line, 176 - ((BaseScreen) this).stringWidth(line) >> 1, lineY, 20);
                                lineY += lineHeight;
                            }
                        }
                    }
                }
                ((BaseScreen) this).drawSoftKeys(graphics);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                drawGameScreen(graphics);
                if (loadProgress >= 0) {
                    int barY = 192 - husHeight(mapIndex(258)) - 15;
                    drawProgressBar(graphics, barY, loadProgress, 12, true);
                    selectFont(2);
                    String text = getText(32);
                    ((BaseScreen) this).drawString(graphics, text, 176 - ((BaseScreen) this).stringWidth(text) >> 1, barY - (lineHeight << 1), 20);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
