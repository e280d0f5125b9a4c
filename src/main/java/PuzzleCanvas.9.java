import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseScreen {

    private static int levelWidth;
    private static int aiStatus;
    private static boolean pendingLift;
    private static boolean reserveBusy;
    private static String title;
    /** Last key or command received; compared against 134217728 and 8 by the menu */
    private static int dialogTimer;
    private static int frameDelta;
    private static String[] dropList;
    private static int aiDirection;
    private static Image backgroundImage2 = null;
    private static int cameraX;
    private static int cameraY;
    private static int hitCounter;
    private static int hitStatus;
    private static int warnCount;
    private static int powerStatus;
    private static byte[] itemLevels;
    private static int simBits;
    private static boolean suppressFade;
    private static int powerSelect;
    private static boolean dialogOpen;
    private static int attempts;
    private static int hintCursor;
    private static int cursorRow;
    private static int cursorCol;
    private static int powerUp;
    private static int bgColor2;
    private static int bonusCount;
    private static int currentState;
    public static int[] scoreTable = new int[16];
    private static boolean animating;
    private static int currentMode;
    /** Sprite bounds loaded by advanceSpriteBounds: x, y, width and height */
    private static int baseX;
    private static int baseY;
    private static int clipW;
    private static int clipH;
    /** Number of columns of the board */
    private static int mapCols;
    private static int hitX;
    private static int hitY;
    private static int segTop;
    private static int segBottom;
    private static int cellCursor;
    private static int bonusEnergy;
    private static int startRow;
    private static int startCol;
    private static int cellX;
    private static int cellY;
    private static int animStep;
    private static int phase;
    private static int prevPhase;
    private static int selRow;
    private static int selCol;
    private static int aiMoveIndex;
    private static int speedBase;
    private static int timeLeft;
    /** Event state; -1:none ; 0:flying enemy ; 1 and 3:falling pieces ; 2:chain walker */
    private static int hintCount2;
    private static int lives;
    private static int bonusLives;
    private static int hitCount;
    private static short[] pieceX;
    private static short[] pieceY;
    private static short[] pieceDir;
    private static byte[] pieceActive;
    private static byte[] pieceSpeed;
    private static byte[] pieceState;
    private static int spawnTimer2;
    private static int spawnInterval;
    private static int elapsed;
    private static int minDelay;
    private static int resetDelay;
    private static int minSpawn;
    private static int maxSpawn;
    private static boolean blinking;
    private static int blinkTimer;
    private static String[] menuItems;
    private static int menuId;
    private static int itemCount2;
    private static int firstItem;
    private static int lastItem;
    private static int menuState;
    private static int[] lastCellPos;
    private static int menuY;
    private static byte[] history;
    private static int historyTop;
    private static int effectFlags;
    private static int effectX;
    private static int effectY;
    private static int effectCount;
    private static int effectSize;
    private static int effectSpeed;
    private static int effectTimer;
    private static int effectLimit;
    private static int effectBase;
    private static int goalRow;
    private static int goalCol;
    private static int maxTurns;
    private static int lineHeight;

  /**
   * Runs one update of the event in hintCount2. When idle it tries to start one, otherwise it
   * steps the active one by frameMs.
   */
  private void updateGame(int frameMs) {
        int yP = 0;
        if (hintCount2 == -1) {
            // Event 1 needs a life, bonusEnergy no more than timeLeft and action 1. It costs one
            // life only when tryStartSpawn accepts.
            if (lives > 0 && bonusEnergy <= timeLeft && getAction() == 1 && tryStartSpawn(-1)) {
                yP = 1;
                hintCount2 = 1;
                lives--;
            }
            if (yP == 0) {
                // The chain walker starts when the cells still allowed, maxTurns minus the count
                // laid in pieceDir[1], are at least timeLeft.
                if (hasStatus(16777216) && maxTurns - pieceDir[1] >= timeLeft) {
                    hintCount2 = 2;
                    setSpriteFlag(slotOf(786), 2, true);
                } else if (bonusLives > 0 && bonusEnergy <= cellCursor >> 1 && (BaseScreen.nextRandom() & 1) == 0 && getAction() == 1) {
                    bonusLives--;
                    // The enemy starts at x 186, y 154 with a speed between 4 and 7 per update;
                    // the edge check pulls it back to 176 and reverses it.
                    pieceDir[0] = (short) randomInRange(4, 7);
                    pieceX[0] = 186;
                    pieceY[0] = 26 + 128;
                    setSpritePosition(slotOf(4142), pieceX[0], pieceY[0]);
                    for (int i = 0; i < 3; ++i) setSpritePosition(slotOf(4141) + i, pieceX[0], pieceY[0]);
                    hitCount = 0;
                    elapsed = 0;
                    fillByteArray(pieceState, 0, 0);
                    spawnInterval = 0;
                    hintCount2 = 0;
                    setSpriteFlag(slotOf(785), 2, true);
                    updateSprite(slotOf(785), 3075, 2, true);
                }
            }
            // Once an event starts, status 256 and the hint are cleared and this update ends here,
            // so the new event first moves on the next update.
            if (hintCount2 != -1) {
                setStatus(256, false);
                clearHint();
                return;
            }
        } else
            switch (hintCount2) {
                case 0:
                    setStatus(3158019, true);
                    pieceX[0] += pieceDir[0];
                    // Bounds are read before and after each move so that both the old and the new
                    // sprite area get repainted. Dropping either read leaves trails.
                    for (int i = 0; i < 3; ++i) {
                        int f1 = slotOf(4141) + i;
                        advanceSpriteBounds(f1);
                        addDirtyRect(baseX + cameraX, baseY + cameraY, clipW, clipH);
                        setSpritePosition(f1, pieceX[0], pieceY[0]);
                        advanceSprite(f1, frameMs);
                        advanceSpriteBounds(f1);
                        addDirtyRect(baseX + cameraX, baseY + cameraY, clipW, clipH);
                    }
                    int fP = slotOf(4142);
                    advanceSpriteBounds(fP);
                    addDirtyRect(baseX + cameraX, baseY + cameraY, clipW, clipH);
                    setSpritePosition(fP, pieceX[0], pieceY[0]);
                    advanceSprite(fP, frameMs);
                    advanceSpriteBounds(fP);
                    addDirtyRect(baseX + cameraX, baseY + cameraY, clipW, clipH);
                    switch (spawnInterval) {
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
                                ++spawnInterval;
                            }
                            // The shift binds after the subtraction. The rows segTop..segBottom
                            // are cut into four quarters, matched to four 44 px bands of x. With
                            // segTop 0 and segBottom 16, half is 8 and quarter 4, so x 0-43 clears
                            // 0..4, 44-87 clears 4..8, 88-131 clears 8..12, and 132 and up clears
                            // 12..16.
                            int half = segBottom - segTop >> 1;
                            int quarter = half >> 1;
                            if (pieceX[0] < 44) {
                                clearFlaggedRange(hitX, hitY, segTop, segTop + quarter, false);
                            }
                            if (pieceX[0] >= 44 && pieceX[0] < 88) {
                                clearFlaggedRange(hitX, hitY, segTop + quarter, segTop + half, false);
                            }
                            if (pieceX[0] >= 88 && pieceX[0] < 132) {
                                clearFlaggedRange(hitX, hitY, segTop + half, segTop + half + quarter, false);
                            }
                            if (pieceX[0] >= 132) {
                                clearFlaggedRange(hitX, hitY, segTop + half + quarter, segBottom, false);
                            }
                            break;
                        }
                        // Here spawnInterval serves as the enemy's sub-step. The event ends only
                        // once x leaves -20..196. A successful tryStartSpawn(0) then goes straight
                        // to falling pieces as event 3, which costs no life and is not charged
                        // time in advancePhase.
                        case 1:
                            if (pieceX[0] >= -20 && pieceX[0] <= 196) {
                                break;
                            }
                            hintCount2 = -1;
                            setSpriteFlag(slotOf(785), 2, false);
                            if (tryStartSpawn(0)) {
                                hintCount2 = 3;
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
                    int fE = slotOf(4403);
                    boolean enter = false;
                    // The walker sprite animates only after set-up. enter stays true while its
                    // animation is still running, and sub-states 3 and 4 wait on it.
                    if (pieceState[0] > 0) {
                        advanceSpriteBounds(fE);
                        addDirtyRect(baseX, baseY, clipW, clipH);
                        enter = advanceSprite(fE, frameMs);
                        advanceSpriteBounds(fE);
                        addDirtyRect(baseX, baseY, clipW, clipH);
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
                            setEffect(1, 1, 2000, startX, startY, 16 * goalCol, 16 * goalRow);
                            addSprite(startX, startY, 6, 0, 0);
                            elapsed = 1000;
                            break;
                        }
                        case 1:
                            if ((elapsed -= frameMs) <= 0) {
                                // Direction codes: 0 is row-1, 1 is row+1, 2 is column-1 and 3 is
                                // column+1, as the step in sub-state 3 uses them.
                                pieceDir[0] = (short) findDirection(pieceY[0], pieceX[0], -1);
                                updateSprite(fE, 5120, 14 + pieceDir[0], true);
                                pieceState[0] = 3;
                                setCellTag(pieceY[0] * mapCols + pieceX[0], pieceDir[0]);
                                setStatus(33554432, true);
                                animating = false;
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
                                placeSprite(fE, 5120, 14 + pieceDir[0], 0, true);
                                // At the goal two markers are hidden and sub-state 4 follows,
                                // which hands over to game state 9 once the walker's animation
                                // stops.
                                if (isAtGoal(pieceY[0], pieceX[0], pieceDir[0], goalRow, goalCol) == true) {
                                    pieceState[0] = 4;
                                    setSpriteFlag(slotOf(1048), 2, false);
                                    setSpriteFlag(slotOf(1047), 2, false);
                                    updateSprite(fE, 5120, 14 + pieceDir[0], true);
                                    setAction(9, false);
                                }
                            }
                            break;
                        case 3: {
                            // step finished: move one cell on and pick the next direction
                            if (enter) {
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
                            int newDir = findDirection(pieceY[0], pieceX[0], pieceDir[0]);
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
                            placeSprite(fE, 5120, 10 + pieceDir[0], 0, true);
                            setCellTag(pieceY[0] * mapCols + pieceX[0], frame);
                            ++pieceDir[1];
                            // The next step waits resetDelay while the laid count is at least
                            // minDelay away from maxTurns, and a random minSpawn..maxSpawn delay
                            // once it gets closer. With maxTurns 20 and minDelay 5, the random
                            // delay applies from 16 laid cells on.
                            elapsed = randomInRange(minSpawn, maxSpawn);
                            if (absValue(maxTurns - pieceDir[1]) >= minDelay) {
                                elapsed = resetDelay;
                            }
                            break;
                        }
                        case 4:
                            if (enter) {
                                break;
                            }
                            clearMessages();
                            currentMode = 0;
                            currentState = 9;
                            setTarget(0, -1);
                            dialogOpen = true;
                            bgColor2 = 4850688;
                            setPauseFlag(0, true);
                            break;
                    }
                    break;
                case 1:
                case 3:
                    // In phase 2 the falling pieces run in 16 slots. Empty slots are refilled only
                    // while hitCount is 0, so after the first second no new pieces appear and the
                    // rest fall out.
                    if (phase == 2) {
                        clearFrame();
                        setStatus(3158019, true);
                        setStatus(2048, true);
                        for (int i = 0; i < 16; ++i) {
                            if (pieceActive[i] == 0 && hitCount == 0) {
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
                        if (hitCount == 0) {
                            if (hasStatus(128) == false) {
                                spawnTimer2 += frameMs;
                                // setMode(1000) fires at random gaps of 200 to 700 ms and is held
                                // back while status 128 is set.
                                if (spawnTimer2 >= spawnInterval) {
                                    setMode(1000);
                                    spawnTimer2 = 0;
                                    spawnInterval = 200 + randomInRange(0, 500);
                                }
                            }
                            elapsed += frameMs;
                            // After 1000 ms respawning stops and the phase sequence starts with
                            // setPhase(1).
                            if (elapsed > 1000) {
                                ++hitCount;
                                setStatus(128, false);
                                hitCounter = 0;
                                hitStatus = 0;
                                setPhase(1);
                                setSpriteFlag(slotOf(785), 2, false);
                            }
                        }
                    } else {
                        // Outside phase 2 the event plays sprite 4143. The first end of its
                        // animation switches to frame 2+phase and starts setPhase(1); the second
                        // end hides it.
                        int fg = slotOf(4143);
                        if (hasSpriteFlag(fg, 2)) {
                            advanceSpriteBounds(fg);
                            addDirtyRect(baseX, baseY, clipW, clipH);
                            if (advanceSprite(fg, frameMs) == false) {
                                if (hitCount == 0) {
                                    ++hitCount;
                                    updateSprite(fg, 3072, 2 + phase, true);
                                    setPhase(1);
                                    setSpriteFlag(slotOf(785), 2, false);
                                    setStatus(1048578, true);
                                    break;
                                }
                                setSpriteFlag(fg, 2, false);
                                ++hitCount;
                            }
                        }
                    }
                    break;
            }
    }


private void paintLayer(Graphics g, int i) {
        int f;
        switch (hintCount2) {
            case 0:
                if (i != 1) {
                    break;
                }
                f = slotOf(4141);
                for (int j = 0; j < 3; ++j) {
                    drawSprite(f + j, g, 0, 0, 0);
                }
                drawSprite(slotOf(4142), g, 0, 0, 0);
                break;
            case 1:
            case 3:
                if (i == 0) {
                    drawSprite(slotOf(4143), g, -cameraX, -cameraY, 0);
                } else {
                    int k;
                    for (int j = 0; j < 16; ++j) {
                        if (pieceActive[j] != 0 && pieceState[j] > 0) {
                            k = pieceState[j] - 1;
                            f = slotOf(4144 + k);
                            placeSprite(f, 3072, 4 + k, randomInRange(80, 160), true);
                            drawSprite(f, g, (pieceX[j]) + (pieceActive[j]), (pieceY[j]) + (pieceActive[j]), 0);
                        }
                    }
                }
                break;
            case 2:
                // The walker is drawn only once its first direction is chosen, from sub-state 2
                // on.
                if (i != 1 || pieceState[0] <= 1) {
                    break;
                }
                setSpritePosition(f = slotOf(4403), pieceX[0] * 16, pieceY[0] * 16);
                drawSprite(f, g, -cameraX, -cameraY, 0);
                // While status 33554432 is set, the start cell gets an extra marker.
                if (hasStatus(33554432)) {
                    Sprite[] lcs = getSpriteGroup(16);
                    Sprite lc = lcs[30];
                    lc.draw(g, startCol * 16 - cameraX, startRow * 16 - cameraY, 0);
                }
                break;
        }
    }

/**
 * True only while the phase sequence runs (status 16384) and fewer than four moves have been
 * played.
 */
private static boolean canAttempt() {
        if (hasStatus(16384) && aiMoveIndex < 4) {
            return true;
        }
        return false;
    }

/**
 * Phase steps: 0 idle, 1 start at the selected cell, 2 wait, 3 play one of up to four moves, 4
 * finish. prevPhase always records the last call, and advancePhase acts on it.
 */
private void setPhase(int _i) {
        switch (_i) {
            case 0:
                animStep = -1;
                phase = -1;
                setSpriteFlag(slotOf(776), 2, false);
                setSpriteFlag(slotOf(785), 2, false);
                setStatus(16384, false);
                break;
            case 1: {
                aiMoveIndex = 0;
                int px = selCol * 16;
                int py = selRow * 16;
                if (phase == 2) {
                    addSprite(px, py, 2, 0, 0);
                }
                updateSprite(slotOf(1063), 3073, 5 + phase, true);
                setSpritePosition(slotOf(1063), px, py);
                int cell;
                // animStep takes the hit count of the selected cell; paintOverlay uses it to pick
                // sprite group 5+animStep.
                unpackCell(cell = selRow * mapCols + selCol);
                animStep = (byte) getCellHits(cell);
                setStatus(16384, true);
                setSpriteFlag(slotOf(776), 2, true);
                break;
            }
            case 2:
                placeSprite(slotOf(1063), 3073, 8 + phase, aiMoveIndex * 100 + 1, true);
                break;
            case 3:
                // aiMoveIndex stops at 4. Each phase value owns four frames, so phase 1 with
                // aiMoveIndex 2 shows frame 11+2+4 = 17.
                if (aiMoveIndex + 1 <= 4) {
                    updateSprite(slotOf(1063), 3073, 11 + aiMoveIndex + phase * 4, true);
                    ++aiMoveIndex;
                }
                break;
            case 4:
                setCellFlagAt(selRow, selCol, 1024, false);
                setStatus(16384, false);
                break;
        }
        prevPhase = _i;
    }

private void advancePhase() {
        if (prevPhase == 0) {
            return;
        }
        int sprite = slotOf(1063);
        boolean running = false;
        // advancePhase neither animates phase 2 nor leaves it.
        if (hasStatus(16384) && prevPhase != 2) {
            running = advanceSprite(sprite, frameDelta);
        }
        boolean dirty = false;
        switch (prevPhase) {
            case 1:
                dirty = true;
                if (running == false) {
                    if (hasPowerFlag(16384) == true) {
                        pushHistory(90, false);
                        lastCellPos[0] = selCol * 16;
                        lastCellPos[1] = selRow * 16;
                    }
                    setPhase(2);
                }
                break;
            case 3:
                dirty = true;
                if (running == false) {
                    // After the fourth move the sequence finishes; before that it returns to
                    // waiting.
                    if (aiMoveIndex >= 4) {
                        setPhase(4);
                    } else {
                        setPhase(2);
                    }
                }
                break;
            case 4:
                dirty = true;
                // Only event 1 is charged time at the end, with timeLeft dropping by 4 up to
                // speedBase.
                if (hintCount2 == 1 && lives > 0) {
                    timeLeft -= randomInRange(4, speedBase);
                }
                // hintCount2 returns to -1 so that updateGame can start a new event.
                hintCount2 = -1;
                setPhase(0);
                setStatus(16, true);
                setStatus(2, true);
                setStatus(1048576, true);
                break;
        }
        if (dirty) {
            advanceSpriteBounds(sprite);
            addDirtyRect(baseX, baseY, clipW, clipH);
        }
    }

private void paintOverlay(Graphics g, int _i) {
        switch (_i) {
            case 0:
                drawSprite(slotOf(1063), g, -cameraX, -cameraY, 0);
                break;
            case 1:
                if (prevPhase < 1 || prevPhase > 3) {
                    break;
                }
                drawSprite(slotOf(776), g, 0, 0, 0);
                // Bounds are reloaded before each use because advanceSpriteBounds overwrites
                // baseX, baseY, clipW and clipH.
                advanceSpriteBounds(slotOf(777));
                // Shows the remaining moves: 4 at the start and 0 after the fourth.
                drawFrameAt(g, baseX, baseY, 4 - aiMoveIndex, 0x1210);
                Sprite sp = getSpriteGroup(5 + animStep)[6];
                advanceSpriteBounds(slotOf(776));
                // The icon is right-aligned 6 px inside the bar and centred vertically; clipH 20
                // with an icon height of 10 places it 5 px below baseY.
                sp.draw(g, baseX + clipW - sp.drawWidth - 6, ((baseY + (clipH - sp.drawHeight >> 1))), 0);
                break;
            case 2:
                advanceSprite(slotOf(785), frameDelta);
                drawSprite(slotOf(785), g, 0, 0, 0);
                break;
        }
    }


/**
 * Entries are kept only in special mode unless forceIt is set. The newest is shifted into index 0
 * and the last is dropped.
 */
private void pushHistory(int h, boolean forceIt) {

        if (!isSpecialMode() && forceIt == false) return;
        // newest entry goes to the front
        System.arraycopy(history, 0, history, 1, history.length - 1);
        history[0] = (byte) h;
        ++historyTop;
    }

/**
 * historyTop below 0 means empty, and -1 is returned then.
 */
private static int pendingMoveDirection() {
        if (historyTop < 0) {
            return -1; // no History
        } else {
            return history[historyTop--];
        }
    }

private static boolean hasHistory() {
        // No history is reported while a text box is open (status 32768).
        if (historyTop < 0 || hasStatus(32768)) {
            return false; // no History
        } else {
            return true;
        }
    }

/**
 * Text is paged three lines at a time, and lastItem is exclusive.
 */
private static boolean isMenuEnd() {
        if (lastItem >= itemCount2) {
            return true;
        }
        return false;
    }

/**
 * The continue marker blinks on the last page or when a full page of three lines is shown.
 */
private static boolean canShowMore() {
        if (isMenuEnd()) {
            return true;
        }
        if (lastItem - firstItem >= 3) {
            return true;
        }
        return false;
    }

/**
 * Each row and column pair gives a target cell and is skipped when either is -1. lastCellPos
 * stores the cell index and the addSprite result in slots 0-1, 2-3 and 4-5. Only the first target
 * can move the cursor.
 */
private void storeTargets(int yRow, int chtyp, int gXi, int gXj, int bYi, int bYj, boolean b) {
        if (yRow != -1 && chtyp != -1) {
            int x = chtyp * 16;
            int y = yRow * 16;
            lastCellPos[0] = yRow * mapCols + chtyp;
            lastCellPos[1] = addSprite(x, y, 3, 30, yRow * mapCols + chtyp);
            if (b) {
                moveCursor(yRow, chtyp, true);
            }
        }
        if (gXi != -1 && gXj != -1) {
            int x = gXj * 16;
            int y = gXi * 16;
            lastCellPos[2] = gXi * mapCols + gXj;
            lastCellPos[3] = addSprite(x, y, 3, 250, gXi * mapCols + gXj);
        }
        if (bYi != -1 && bYj != -1) {
            int x = bYj * 16;
            int y = bYi * 16;
            lastCellPos[4] = bYi * mapCols + bYj;
            lastCellPos[5] = addSprite(x, y, 3, 400, bYi * mapCols + bYj);
        }
    }

/**
 * Opens a text box for message _i. Ids 81-85 place targets around the goal, and 86-88, 90 and 95
 * also move the cursor to the stored pixel position.
 */
private void openMenu(int _i) {
        currentState = 3;
        menuId = _i;
        int showBelow = 0;
        switch (_i) {
            case 81:
                storeTargets(goalRow + 1, goalCol + 3, goalRow, goalCol + 1, goalRow, goalCol + 2, true);
                break;
            case 82:
                setEffect(2, 3, 2000, cellY * 16, cellX * 16, goalCol * 16, goalRow * 16);
                break;
            case 83:
                storeTargets(goalRow + 1, goalCol + 1, goalRow, goalCol + 2, goalRow - 1, goalCol + 2, true);
                break;
            case 84:
                storeTargets(goalRow - 1, goalCol + 3, goalRow, goalCol + 1, goalRow, goalCol + 2, true);
                break;
            case 85:
                storeTargets(goalRow + 2, goalCol + 1, goalRow + 1, goalCol - 1, goalRow + 1, goalCol, true);
                break;
            case 95:
            case 86:
            case 87:
            case 88:
            case 90:
            case 89: {
                // Slots 0 and 1 of lastCellPos are read as pixel x and y here, as advancePhase
                // stores them. After storeTargets they hold a cell index and an addSprite result
                // instead.
                int x = lastCellPos[0];
                int y = lastCellPos[1];
                if (_i != 89) {
                    int cell;
                    if (!hasCellFlag(cell = cursorRow * mapCols + cursorCol, 64) && !hasCellFlag(cell, 128)) {
                        markCell(cell, 1, 0, 0);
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
        menuY = 33;
        if (showBelow == 1) {
            menuY = 119;
        }
        setLayer(1);
        // Lines are wrapped to 125 px so they fit inside the 137 px body that paintFrame draws.
        itemCount2 = wrapText(getText(_i), menuItems, 125);
        firstItem = 0;
        lastItem = 0;
        blinking = true;
        blinkTimer = 0;
        setStatus(32768, true);
        menuState = 0;
        setPauseFlag(0, false);
    }

/**
 * Box states: 0 shows the first page, 1 waits for a key, 2 closes, and -1 means closed.
 */
private void updateMenu(int frameMs) {
        if (!hasStatus(32768)) {
            return;
        }
        if (menuState == 0 || menuState == 2) {
            // The box area is marked dirty only in the opening and closing states.
            addDirtyRect(19 + cameraX - 16 - 1, menuY - 18 + cameraY - 2, 155, 42);
        }
        switch (menuState) {
            case 0:
            case 2:
                blinkTimer = 0;
                blinking = false;
                setMessage(null, false);
                // Closing clears the power flag tied to the menu id; menu 89 also fills
                // lastCellPos with -1.
                if (menuState == 2) {
                    setStatus(3158019, true);
                    setStatus(1 << 16, false);
                    menuState = -1;
                    setStatus(32768, false);
                    currentState = 1;
                    clearBoard();
                    // Clearing dialogTimer keeps the closing key from being read again.
                    dialogTimer = 0;
                    int flag = -1;
                    switch (menuId) {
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
                            fillIntArray(lastCellPos, 0, -1);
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
                            applyPowerUp(2);
                            break;
                    }
                    if (flag != -1) {
                        setPowerFlag(flag, false);
                    }
                    break;
                }
                setMessage(getText(6), true);
                menuState = 1;
                firstItem = 0;
                lastItem = firstItem + 3;
                if (lastItem > itemCount2) {
                    lastItem = itemCount2;
                }
                break;
            case 1:
                // Key 134217728 or 8 turns the page, or on the last page asks to close on the next
                // update.
                if (dialogTimer == 134217728 || dialogTimer == 8) {
                    blinkTimer = 0;
                    blinking = false;
                    setMessage(getText(6), true);
                    if (isMenuEnd()) {
                        menuState = 2;
                        setPauseFlag(2, false);
                    } else {
                        firstItem += 3;
                        lastItem = firstItem + 3;
                        if (lastItem > itemCount2) {
                            lastItem = itemCount2;
                        }
                    }
                }
                if (canShowMore()) {
                    blinkTimer += frameMs;
                    // The marker toggles every 400 ms.
                    if (blinkTimer > 400) {
                        blinkTimer = 0;
                        blinking = !blinking;
                        setMessage(getText(6), true);
                        setStatus(67108864, blinking);
                    }
                }
                break;
        }
    }

private void paintMenuText(Graphics g) {
        if (!hasStatus(32768)) {
            return;
        }
        paintFrame(g, menuY);
        int ybas, lh;
        switch (menuState) {
            case 1:
                setLayer(1);
                lh = 0;
                // Three lines are centred in the 38 px body; a lineHeight of 12 leaves 2 px, so
                // text starts 1 px below menuY.
                ybas = menuY + (((38 - (lineHeight * 3)) >> 1));
                for (int j = firstItem; j < lastItem; ++j) {
                    // Each line is centred in 137 px from x 19; a 100 px line starts at x 37.
                    int k = 19 + ((137 - measureText(menuItems[j])) >> 1);
                    k += 0;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(g, menuItems[j], k, ybas, 20);
                    ybas += lineHeight + 0;
                }
                break;
        }
    }

private static void paintFrame(Graphics g, int y) {
        int k = 19;
        // 69 copies 2 px apart put the image's left edge at x 19 to 155.
        for (int i = 0; i < 69; ++i) {
            g.drawImage(backgroundImage2, k, y, 0);
            k += 2;
        }
        // Two borders surround the body, the inner one from x 18 and the outer one a pixel further
        // out on each side.
        g.setColor(0x969595);
        g.drawRect(18, y - 1, 139, 39);
        g.setColor(0x5B5A5A);
        g.drawRect(17, y - 2, 141, 41);
    }


private static void setEffect(int flag, int _j, int min, int x, int y, int f, int t) {
        effectCount = min;
        effectX = x;
        effectY = y;
        effectSize = f;
        effectSpeed = t;
        effectFlags &= ~0xFF;
        effectFlags |= 0;
        // Only this assignment sets effectFlags: flag goes into bits 8 to 15 and all other bits
        // are cleared, so flag 2 gives 0x200.
        effectFlags = (flag << 8) & 0xFF00;
        effectTimer = 0;
        effectLimit = 600;
        effectBase = _j;
        // Starting an effect also switches the game state to 2.
        currentState = 2;
    }

}
