public final class PuzzleCanvas extends BaseScreen {

    private static int scoreTotal;

    private static int moveCount;

    private static int nextState;

    private static boolean soundOn;

    private static boolean musicOn;

    private static String  playerName;

    private static String bestName;

    private static int     itemCount;

    private static int lives;

    private static int cameraX;

    private static int cameraY;

    private static boolean dragging;

    private static int hitCounter;

    private static int goalX;

    private static int hintCount;

    private static boolean dirty;

    private static int dialogState;

    private static int bonusCounter;

    private static int activeSprite;

    private static int cursorRow;

    private static int cursorCol;

    private static int bgColor;

    private static int cursorX;

    private static int bgColor2;

    private static int gameState;

    private static int currentState;

    public static int[] scoreTable = new int[16];

    private static int levelSize;

    private static boolean animating;

    private static int frameCount;

    private static int  spriteCount;

    private static byte[] objectTypes;

    private static short[] objectState;

    private static short[] objectY;

    private static short[] objectX;

    private static boolean blinkOn;

    private static int currentMode;

    private static int baseX;

    private static int baseY;

    private static int clipW;

    private static int clipH;

    private static int mapPixelWidth;

    private static int mapPixelHeight;

    private static int mapRows;

    private static int mapCols;

    private static int cellCount;

    private static int hitX;

    private static int hitY;

    private static int segTop;

    private static int segBottom;

    private static int drawRowStart;

    private static int drawRowEnd;

    private static int drawColStart;

    private static int drawColEnd;

    private static int matchType;

    private static int cellCursor;

    private static int bonusEnergy;

    private static int startRow;

    private static int startCol;

    private static int cellX;

    private static int cellY;

    private static int[] lastCellPos;

    private static int effectFlags;

    private static int effectX;

    private static int effectY;

    private static int effectCount;

    private static int effectSize;

    private static int effectSpeed;

    private static int effectTimer;

    private static int effectLimit;

    private static int effectBase;

    private static int heroState;

    private static int moveProgress;

    private static int cameraX2;

    private static int cameraY2;

    private static int moveDir;

    private static int cursorY;

    private static int cursorX2;

    private static int targetY;

    private static int targetX;

    private static int chargeTurns;

    private static int stepsLeft;

    private static boolean hasAction;

    private static boolean armed;

    private static int maxTurns;

    private static Sprite[] layerA;

    private static Sprite[] layerB;

    private static int lineHeight;

    private static byte      dataBuf[];

    private static int       readPos;

    private static int     bitBuf;

    private static int     bitsLeft;

    private static int       patternTotal;

    private static int patternOffset;

    private static int[]     patternIds;

    private static int[] patternXs;

    private static int[] patternYs;

    private static int imageKey;

    private static short[]   patternTable2;

    private void tick(int deltaTime) {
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
                if (!dragging) {
                    effectFlags = (effectFlags & ~0xff) | 2;
                    effectTimer = 0;
                    if (hasPowerFlag(32768) && subState == 1) {
                        lastCellPos[0] = effectX;
                        lastCellPos[1] = effectY;
                        pushHistory(95, false);
                    }
                }
            } break;

            case 2: {
                if (effectTimer >= effectCount) {
                    done = 1;
                }
            } break;
        }

        effectLimit -= deltaTime;
        if (effectLimit <= 0) {
            if (playerName == null) {
                setMessage(getText(6), true);
            }
            // Unless itemCount is 0 or 536870912, the effect ends as soon as the time limit runs
            // out. Otherwise it waits for step 2 to finish.
            if ((itemCount != 0 && itemCount != 536870912) || done != 0) {
                scrollView(0, effectSize, effectSpeed, true, false);
                if (subState == 0) {
                    int slot = slotOf(1046);
                    setSpriteFlag(slot, 2, true);
                    if (hasPowerFlag(16)) {
                        pushHistory(80, false);
                    }
                    // Walks every cell from last to first.
                    int i = cellCount - 1;
                    while (i >= 0) {
                        setCellFlag(i, 262144, true);
                        i--;
                    }
                }
                currentState = effectBase;
                // The message stays up only when the new state is 3.
                if (currentState != 3) {
                    setMessage(null, false);
                }
                clearBoard();
                itemCount = 0;
            }
        }
    }

    private void scrollView(int deltaTime, int targetX, int targetY, boolean instant,
                            boolean dragMode)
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
                int sgn = 1;
                if (dx < 0) {
                    sgn = -sgn;
                    dx = -dx;
                }
                int rate = dragMode ? 32 : 16;
                // Speed is in pixels per 256 time units, at least 2. For example deltaTime 40
                // gives 640 >> 8 = 2 at rate 16 and 1280 >> 8 = 5 at rate 32. When the step would
                // overshoot the remaining distance it drops to 1, so the last pixels are crept
                // over one at a time.
                int v = Math.max(2, deltaTime * rate >> 8);
                if (v == 0 || v > dx) v = 1;
                scrollX += v * sgn;
            }
            // Y axis
            int dy = targetY - scrollY;
            if (dy != 0) {
                int sgn = 1;
                if (dy < 0) {
                    sgn = -sgn;
                    dy = -dy;
                }
                int rate = dragMode ? 32 : 16;
                int v = Math.max(2, deltaTime * rate >> 8);
                if (v == 0 || v > dy) v = 1;
                scrollY += v * sgn;
            }
            dragging = dx != 0 || dy != 0;
        }
        // This overwrites the result computed above, so dragging ends up true only when the camera
        // actually moved this call or the jump was instant. Step 1 of tick waits for it to turn
        // false.
        dragging = false;
        if (cameraX != scrollX || cameraY != scrollY || instant) {
            dragging = true;
            cameraX = scrollX;
            cameraY = scrollY;
            this.setOffset(-cameraX, -cameraY);
            // hitX to hitY are the rows and segTop to segBottom the columns at least partly on
            // screen, ignoring a 2 pixel margin. For example cameraY 25 gives rows 27 / 16 = 1
            // through 177 / 16 = 11.
            hitX = (cameraY + 2) / 16;
            hitY = (154 + cameraY - 2) / 16;
            if (hitY > mapRows) hitY = mapRows;
            segTop = (cameraX + 2) / 16;
            segBottom = (176 + cameraX - 2) / 16;
            if (segBottom > mapCols) segBottom = mapCols;
            drawRowStart = hitX;
            drawRowEnd = hitY;
            drawColStart = segTop;
            drawColEnd = segBottom;
            // The draw range also drops edge rows that show only a thin strip. With cameraY 25, 27
            // % 16 = 11 moves the start to row 2, and 177 % 16 = 1 moves the end to row 10.
            // Columns are not trimmed.
            if ((cameraY + 2) % 16 > 10) drawRowStart++;
            if ((154 + cameraY - 2) % 16 < 6) drawRowEnd--;
            frameCount = 0;
        }
    }

    private static void setMode(int mode)
    {
        setStatus(128, true);
        hitCounter = mode;
        goalX = 0;
    }

    private void loadLevel() {
        maxTurns = 0;
        heroState = 0;
        setAction(1, true);
        setCellFlagAt(startRow, startCol, 32, true);
        cursorY = startRow;
        cursorX2 = startCol;
        // force sets the initial facing toward the first open neighbour even when that neighbour
        // would not trigger a move.
        tryMove(cursorY, cursorX2, true);
        cameraX2 = cursorX2 * 16;
        cameraY2 = cursorY * 16;
        scrollView(0, cameraX2, cameraY2, true, false);
        int hero = slotOf(1046);
        setSpritePosition(hero, cameraX2, cameraY2);
        // The sprite and camera were placed with pixel values, so the conversion to 8.8 fixed
        // point has to come after them.
        cameraX2 <<= 8;
        cameraY2 <<= 8;
    }

    private static int getAction()
    {
        return heroState & 0xf;
    }

    private boolean setAction(int action, boolean force) {
        // The action is stored only when an animation was chosen. Cases 3 and 7 choose none when
        // no turn is possible, so they return false and leave the action as it was. updatePlayer's
        // case 3 relies on that false.
        if (getAction() == action && !force) return false;
        // heroState keeps the action in bits 0 to 3 and the facing direction in bits 4 to 7: 0
        // row-1, 1 row+1, 2 col-1, 3 col+1.
        int dir = (heroState & 0xf0) >> 4;
        boolean vertical = isVertical();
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
                if (!isAttacking()) {
                    boolean turned = tryTurn(cursorY, cursorX2);
                    if (!turned) {
                        if (vertical) {
                            turned = tryTurn(cursorY, cursorX2) || tryTurn(cursorY, cursorX2);
                        } else {
                            turned = tryTurn(cursorY, cursorX2) || tryTurn(cursorY, cursorX2);
                        }
                    }
                    if (turned) {
                        if (action == 7) {
                            chargeTurns = 4;
                            anim = 29;
                            hasAction = true;
                        } else {
                            anim = vertical ? 30 : 31;
                            dir = (heroState & 0xf0) >> 4;
                            moveDir = (dir == 2 || dir == 0) ? -1 : 1;
                            moveProgress = 16;
                            int cellRow = cursorY;
                            int cellCol = cursorX2;
                            switch (dir) {
                                case 0: cellRow--; break;
                                case 1: cellRow++; break;
                                case 2: cellCol--; break;
                                case 3: cellCol++; break;
                            }
                            int facingCell = cellRow * mapCols + cellCol;
                            if (hasCellFlag(facingCell, 1024)) setPhase(4);
                            int activate = getCellHitsAt(cellRow, cellCol);
                            if (activate != -1) {
                                setCellState(facingCell, 6, 0, 0);
                            } else {
                                releaseBlock(facingCell, false);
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
                    int cellRow = cursorY;
                    int cellCol = cursorX2;
                    switch (dir) {
                        case 0: cellRow--; break;
                        case 1: cellRow++; break;
                        case 2: cellCol--; break;
                        case 3: cellCol++; break;
                    }

                    int facingCell = cellRow * mapCols + cellCol;
                    if (hasCellFlag(facingCell, 1024)) setPhase(4);
                    int act = getCellHitsAt(cellRow, cellCol);
                    if (act != -1) setCellState(facingCell, 6, 0, 0);
                    releaseBlock(facingCell, false);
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
            int mode = 3073;
            updateSprite(hero, mode, anim, loop);
            heroState &= ~0xf;
            heroState |= action;
            return true;
        }
        return false;
    }

    private static boolean isVertical()
    {
        int dir = (heroState & 0xf0) >> 4;
        // True for directions 2 and 3, which change the column, so movement runs along x.
        if (dir == 2 || dir == 3) return true;
        return false;
    }

    private void updatePlayer(int deltaTime) {
        int hero = slotOf(1046);
        boolean running = advanceSprite(hero, deltaTime);
        if (checkFlag(6, 1)) {
            int hp = slotOf(1064);
            advanceSprite(hp, deltaTime);
        }
        loadSpriteBounds(hero);
        int action = getAction();
        boolean vertical = isVertical();
        int steps = 1;

        if (action == 5) steps = stepsLeft;
        switch (action) {
            case 1: {
                if (tryMove(cursorY, cursorX2, false)) {
                    setAction(2, false);
                } else if (findTarget(cursorY, cursorX2, false)) {
                    setAction(4, false);
                }
            } break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                int moveSpeed = 21;
                if (action == 2) {
                    moveSpeed = bonusEnergy == 0 ? 34 : 17;
                } else if (action == 3) {
                    moveSpeed = 32;
                }

                int ax = 0;
                int ay = 0;
                if (vertical) {
                    // Movement is in pixels per 256 time units, at least 1. For example deltaTime
                    // 50 at speed 34 gives 1700 >> 8 = 6 pixels. Positions are kept in 8.8 fixed
                    // point.
                    ax = moveDir * Math.max(1, deltaTime * moveSpeed >> 8);
                    moveProgress -= absValue(ax);
                } else {
                    ay = moveDir * Math.max(1, deltaTime * moveSpeed >> 8);
                    moveProgress -= absValue(ay);
                }
                cameraX2 += ax << 8;
                cameraY2 += ay << 8;
                if (moveProgress <= 0) {
                    // Once the travel is used up, the hero snaps to the grid. For action 5 the
                    // cursor jumps several cells at once.
                    if (vertical) cursorX2 += moveDir * steps;
                    else          cursorY += moveDir * steps;
                    cameraX2 = cursorX2 * 16 << 8;
                    cameraY2 = cursorY * 16 << 8;
                    setCellFlagAt(cursorY, cursorX2, 32, true);
                    if (hasCellFlagAt(cursorY, cursorX2, 4)) {
                        setObjectState(5, 1, false);
                        setObjectState(6, 1, false);
                        setSpriteFlag(slotOf(4146), 2, false);
                        setSpriteFlag(slotOf(1078), 2, false);
                        setSpriteFlag(slotOf(1047), 2, false);
                        setSpriteFlag(slotOf(1048), 2, false);
                        animating = false;
                        blinkOn = true;
                        currentMode = 0;
                        setStatus(4096, true);
                        setAction(10, false);
                        // This break leaves the outer action switch and skips the follow-up move,
                        // but the sprite and camera updates below still run.
                        break;
                    }
                    boolean nextMove = true;
                    switch (action) {
                        case 2: {
                            maxTurns++;
                            if (tryMove(cursorY, cursorX2, false)) {
                                setAction(2, true);
                                nextMove = false;
                            } else if (findTarget(cursorY, cursorX2, false)) {
                                setAction(4, false);
                                nextMove = false;
                            } else nextMove = true;
                        } break;

                        case 3: {
                            maxTurns++;
                            chargeTurns--;
                            // Charging ends when the turns run out or no unvisited neighbour
                            // remains to turn toward.
                            if (chargeTurns <= 0 || !setAction(3, true)) {
                                if (findTarget(cursorY, cursorX2, true)) {
                                    armed = true;
                                    setAction(4, false);
                                    nextMove = false;
                                } else {
                                    setAction(8, false);
                                    nextMove = false;
                                }
                            } else nextMove = false;
                        } break;

                        case 4: {
                            stepsLeft--;
                            // More than one cell still to go continues with a multi-cell hop;
                            // otherwise the final hop follows.
                            if (stepsLeft > 1) {
                                setAction(5, false);
                                nextMove = false;
                            } else {
                                setAction(6, false);
                                nextMove = false;
                            }
                        } break;

                        case 5: {
                            maxTurns++;
                            setAction(6, false);
                            nextMove = false;
                        } break;

                        case 6: {
                            updateCursor();
                            if (armed) {
                                armed = false;
                                setAction(8, false);
                                chargeTurns--;
                                if (chargeTurns > 0) {
                                    setAction(3, true);
                                }
                                nextMove = false;
                            } else {
                                nextMove = true;
                            }
                        } break;
                    }
                    if (nextMove) {
                        if (hasPowerFlag(64)) {
                            setPowerFlag(64, false);
                            pushHistory(82, false);
                        }
                        setAction(1, false);
                        setCellFlagAt(cursorY, cursorX2, 131072, false);
                    }
                }
            } break;

            case 7: {
                if (!running) {
                    setAction(3, false);
                    setObjectState(5, 1, true);
                }
            } break;

            case 8: {
                if (!running) {
                    setAction(1, false);
                    setObjectState(5, 1, false);
                    updateCursor();
                }
            } break;

            case 10: {
                if (!running) {
                    setAction(1, false);
                    stopAnimation();
                }
            } break;
        }

        int newX = cameraX2 >> 8;
        int newY = cameraY2 >> 8;
        scrollView(deltaTime, newX, newY, false, false);
        setSpritePosition(hero, newX, newY);
        if (checkFlag(6, 1)) {
            int hp = slotOf(1064);
            setSpritePosition(hp, newX, newY);
        }
        // The rectangle is added once with the old sprite bounds and once with the new ones, so
        // both the vacated and the covered areas are redrawn.
        addDirtyRect(baseX, baseY, clipW, clipH);
        loadSpriteBounds(hero);
        addDirtyRect(baseX, baseY, clipW, clipH);
    }

    private void updateCursor()
    {
        setClipRect(0, 0, 0, 0);
        // The cursor is only reset once its cell leaves the visible range. It then follows the
        // hero's cell, or the target cell while a hop (actions 4 to 6) is in progress.
        if (cursorRow < hitX || cursorRow > hitY ||
            cursorCol < segTop || cursorCol > segBottom)
        {
                int cursorCell = cursorRow * mapCols + cursorCol;
                setCellState(cursorCell, 1, 0, 0);
                setStatus(8, false);
                setSpriteFlag(slotOf(1048), 2, false);
                cursorRow = cursorY;
                cursorCol = cursorX2;
                int state = getAction();
                if (state >= 4 && state <= 6) {
                    cursorRow = targetY;
                    cursorCol = targetX;
                }
        }
    }

    private static boolean isAttacking()
    {
        int state = getAction();
        if (state >=4 && state <= 6) return true;
        return false;
    }

    private boolean findTarget(int cellRow, int cellCol, boolean activated)
    {
        if (hasCellFlagAt(cellRow, cellCol, 2)) return false;
        int dir = (heroState & 0xf0) >> 4;
        boolean found = false;
        boolean vertical = isVertical();
        int stepX = vertical ? (dir == 2 ? -1 : 1) : 0;
        int stepY = vertical ? 0 : (dir == 0 ? -1 : 1);

        // stepsLeft is cleared even when no target is found.
        stepsLeft = 0;
        int v;
        // && binds tighter than ||, so this reads as four (mask, direction) pairs. The current
        // cell must have exactly one open side, and it must be the side opposite the facing
        // direction. Mask bits are 1 row-1, 2 row+1, 4 col-1, 8 col+1.
        if ((v = getNeighborMask(cellRow, cellCol)) == 1 &&
            dir == 1 ||
            v == 2 && dir == 0 ||
            v == 4 && dir == 3 ||
            v == 8 && dir == 2)
        {
            // scan up to 8 cells ahead in the facing direction for a cell to land on
            cellRow += stepY;
            cellCol += stepX;
            stepsLeft++;

            int c = 0;
            while (c < 8) {
                cellRow += stepY;
                cellCol += stepX;
                stepsLeft++;
                // A landing cell needs flag 8, must lack flag 1024 unless activated is set, and
                // must itself be a dead end with exactly one open side.
                if (hasCellFlagAt(cellRow, cellCol, 8) &&
                       (!hasCellFlagAt(cellRow, cellCol, 1024) || activated) &&
                       ((v = getNeighborMask(cellRow, cellCol)) == 1 || v == 2 || v == 4 || v == 8))
                {
                        found = true;
                        break;
                }
                c++;
            }
        }
        if (found) {
            targetY = cellRow;
            targetX = cellCol;
            int targetCell = targetY * mapCols + targetX;
            releaseBlock(targetCell, false);
            setCellFlag(targetCell, 131072, true);
        }
        return found;
    }

    private boolean tryTurn(int cellRow, int cellCol)
    {
        boolean found = false;
        int leftCol = cellRow - 1;
        int rightCol = cellRow + 1;
        int upRow = cellCol - 1;
        int downRow = cellCol + 1;
        int targetCell = -1;
        int v = getNeighborMask(cellRow, cellCol);

        int dir = -1;
        // Neighbours are tried in the order row-1, row+1, col+1, col-1, and cells already visited
        // (flag 32) are skipped. The first match wins.
        if ((v & 1) != 0 && !hasCellFlagAt(leftCol, cellCol, 32)) {
            dir = 0;
            found = true;
            targetCell = leftCol * mapCols + cellCol;
        } else if ((v & 2) != 0 && !hasCellFlagAt(rightCol, cellCol, 32)) {
            dir = 1;
            found = true;
            targetCell = rightCol * mapCols + cellCol;
        } else if ((v & 8) != 0 && !hasCellFlagAt(cellRow, downRow, 32)) {
            dir = 3;
            found = true;
            targetCell = cellRow * mapCols + downRow;
        } else if ((v & 4) != 0 && !hasCellFlagAt(cellRow, upRow, 32)) {
            dir = 2;
            found = true;
            targetCell = cellRow * mapCols + upRow;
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
        int leftCol = cellRow - 1;
        int rightCol = cellRow + 1;
        int upRow = cellCol - 1;
        int downRow = cellCol + 1;
        int targetCell = -1;
        int v = getNeighborMask(cellRow, cellCol);
        boolean activate = false;
        int dir = -1;
        if ((v & 1) != 0 && !hasCellFlagAt(leftCol, cellCol, 32)) {
            dir = 0;
            activate = hasCellFlagAt(leftCol, cellCol, 16) &&
                       !hasCellFlagAt(leftCol, cellCol, 1024);
            targetCell = leftCol * mapCols + cellCol;
        } else    if (
                (v & 2) != 0 && !hasCellFlagAt(rightCol, cellCol, 32)) {
            dir = 1;
            activate = hasCellFlagAt(rightCol, cellCol, 16) &&
                       !hasCellFlagAt(rightCol, cellCol, 1024);
            targetCell = rightCol * mapCols + cellCol;
        } else if ((v & 8) != 0 && !hasCellFlagAt(cellRow, downRow, 32)) {
            dir = 3;
            activate = hasCellFlagAt(cellRow, downRow, 16) &&
                       !hasCellFlagAt(cellRow, downRow, 1024);
            targetCell = cellRow * mapCols + downRow;
        } else if ((v & 4) != 0 && !hasCellFlagAt(cellRow, upRow, 32)) {
            dir = 2;
            activate = hasCellFlagAt(cellRow, upRow, 16) &&
                       !hasCellFlagAt(cellRow, upRow, 1024);
            targetCell = cellRow * mapCols + upRow;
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

    private void setLayer(int id)
    {
        switch (id) {
            case -1: {
                setLayerSprites((Sprite[]) null);
            } break;

            case 1: {
                setLayerSprites(layerA);
            } break;

            case 2: {
                setLayerSprites(layerB);
            } break;
        }
        // lineHeight is refreshed for any id, including ids that leave the layer unchanged.
        lineHeight = getLayerHeight();
    }

    // number of bits needed to hold values below the given count
    private static int log2(int value)
    {
        int r = -1;
        // For example 1 gives 0, 2 gives 1, 8 gives 3 and 9 gives 4. Values of 0 or below give 0.
        while ((value - 1) >> ++r > 0) {
        }
        return r;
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

            int b = Math.min(remaining, bitsLeft);
            // For example byte 0xB4 yields 4 on readBits(3) and then 6 on the next readBits(3).
            // When a read spans bytes, later bits land higher in the result. Reading past the end
            // of dataBuf throws.
            int mask = (bitBuf >> (8 - bitsLeft)) & ~(-1 << b);
            result |= mask << (bits - remaining);
            bitsLeft -= b;
            remaining -= b;
        }
        return result;
    }

    private static void readHeader()
    {
        // The header takes 14 bits. The last bit is read and dropped so the object data that
        // follows stays aligned.
        levelSize = readBits(10);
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
                setCellFlagAt(ys[i] / 16, xs[i] / 16, 1, value);
                i++;
            }
        } else if (type == 6) {
            i = 0;
            while (i < count) {
                int cell = readBits(3);
                if (cell == matchType) {
                    cellX = ys[i] / 16;
                    cellY = xs[i] / 16;
                    setCellFlagAt(cellX, cellY, 28, true);
                }
                i++;
            }
        } else if (type == 11) {
            i = 0;
            while (i < count) {
                int cell = readBits(3);
                if (cell == matchType) {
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
                int cell = readBits(3);
                if (cell == matchType) {
                    setCellFlagAt(ys[i] / 16, xs[i] / 16, 8,
                                  true);
                    cellCursor++;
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
                    this.selectTile(0, imageKey, patternIds[i]);
                    patternOffset += this.drawTile(patternTable2, 0, 0);
                    patternXs[i] = xs[i];
                    patternYs[i] = ys[i];
                    i++;
                }
            }
        } else if (type == 3 || type == 4 || type == 5) {
            spriteCount = count;
            if (count > 0) {
                objectState  = new short[count];
                objectTypes = new byte[count];
                objectY    = new short[count];
                objectX   = new short[count];
                // Type 3 uses 1 bit per type, type 4 uses 2 and type 5 uses 3.
                int bits = 1;
                if (type == 4) bits = 2;
                else if (type == 5) bits = 3;
                i = 0;
                while (i < count) {
                    objectTypes[i] = (byte) readBits(bits);
                    objectY[i] = (short) xs[i];
                    objectX[i] = (short) ys[i];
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
                setCellType(row * mapCols + col, value + 1);
                i++;
            }
        } else if (type == 10) {
            i = 0;
            while (i < count) {
                // kind spans 5 to 20, and its 4 bits come before the 3 matching bits in the
                // stream.
                int kind = readBits(4) + 5;
                if (readBits(3) == matchType) {
                    int row = ys[i] / 16;
                    int col = xs[i] / 16;
                    setCellType(row * mapCols + col, kind + 1);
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

}
