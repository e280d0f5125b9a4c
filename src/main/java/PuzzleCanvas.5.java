import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseScreen {
    private static boolean paused;
    private static int levelIndex2;
    private static int moveCount;
    private static int fallbackState;
    private static int fadeStep;
    private static boolean paused2;
    private static boolean hintVisible;
    private static String title;
    private static String footer;
    private static int dialogTimer;
    private static int frameDelta;
    private static String[] labels;
    private static int selectedIndex;
    private static int[] cellFlags;
    private static Image bufferImage = null;
    private static Image backImage = null;
    private static Image titleImage = null;
    private static int cameraX;
    private static int cameraY;
    private static int goalY;
    private static boolean dirty;
    private static int turnCounter;
    private static int cursorIndex;
    private static int itemCount;
    private static int levelWidth;
    private static boolean active;
    private static int dialogState;
    private static int targetItems;
    private static int actionCode;
    private static int actionIndex;
    private static int currentState;
    public static int[] scoreTable = new int[16];
    private static int activePowerFlags;
    private static int activeEventFlags;
    private static int chainLength;
    private static int hintSprite;
    private static Sprite[] frames;
    private static int[] cellSpriteIndex;
    private static byte[] cellTileType;
    private static int[] hintRect;
    private static int baseX;
    private static int baseY;
    private static int clipW;
    private static int clipH;
    private static short[] playerXs;
    private static short[] playerYs;
    private static short[] spriteState;
    private static byte[] spriteType;
    private static short[] spriteFlags2;
    private static short[] spriteCode;
    private static short[] spriteOffX;
    private static short[] spriteOffY;
    private static short[] spriteTimer;
    private static int boardCols;
    private static int boardRows;
    private static int cellCount;
    private static int changedRowMin;
    private static int changedRowMax;
    private static int changedColMin;
    private static int changedColMax;
    private static int drawRowStart;
    private static int drawRowEnd;
    private static int drawColStart;
    private static int drawColEnd;
    private static int scanRowMin;
    private static int scanRowMax;
    private static int scanColMin;
    private static int scanColMax;
    private static int bonusCounter3;
    private static int[] slots;
    private static int spriteI;
    private static int chainCount;
    private static int chainIndex;
    private static int chainCell;
    private static int[] horizontalRuns;
    private static int[] verticalRuns;
    private static int horizontalRunCount;
    private static int verticalRunCount;
    private static byte[] cellMask;
    private static int[] cellData2;
    private static int cellType;
    private static int cellColor;
    private static int cellBonus;
    private static int animStart;
    private static int animOffsetX;
    private static int animOffsetY;
    private static byte[] neighborTypes;
    private static int[] neighborIndexes;
    private static int keysLeft;
    private static int moveCursor;
    private static int[] moves;
    private static int lineHeight;

    private static boolean isEventFlagSet(int flag) {
        if ((activeEventFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private void applyChanges() {
        boolean action = false;

        // Bit 0x8000000 triggers the title action and bit 0x20000000 the footer action, each only
        // while that text is set. The action depends on levelIndex2 and, when it is 1, on
        // currentState. Both actions can run in one call.
        if ((dialogTimer & 0x8000000) != 0 && title != null) {
            switch (levelIndex2) {
                case 1:
                    if (currentState == 8) {
                        if (dialogState < 2) {
                            setPauseFlag(2, true);
                        }
                    } else if (currentState == 6) {
                        if (cellFlags[cursorIndex] == 8) {
                            if (hasStatus(0x01000000)) {
                                saveRecord(0);
                            }

                            fadeStep = 9;
                            resetState(8, 3);
                        } else if (cellFlags[cursorIndex] == 30) {
                            resetState(1, 0);
                        } else {
                            if (hasStatus(0x01000000)) {
                                saveRecord(0);
                            }

                            advancePhase();
                        }
                    } else if ((currentState == 7) || (currentState == 9)) {
                        if (dialogState < 2) {
                            setPauseFlag(2, true);
                        }
                    } else if (currentState == 5) {
                        selectPrevious();
                    }

                    break;
                case 2:
                case 3:
                case 9:
                case 10:
                case 11:
                case 49:
                    selectPrevious();
                    break;
                case 6:
                    chooseNextPattern(-1);
                    break;
                case 7:
                    fadeStep = 13;
                    resetState(8, 3);
                    break;
                case 8:
                    if (goalY == 2) {
                        resetState(1, 0);
                    }

                    break;
                case 16:
                    advancePhase();
                    break;
                case 17:
                    // The MIN_VALUE status is cleared first so that the setFlagPair argument reads
                    // the updated value.
                    if (hasStatus(0x00080000)) {
                        setStatus(Integer.MIN_VALUE, false);
                    }

                    setFlagPair(!hasStatus(Integer.MIN_VALUE), false);
                    updateCells(0, 0);
                    break;
                case 18:
                    setStatus(0x00080000, true);
                    activePowerFlags = 65535;
                    saveRecord(0);
                    resetState(9, 0);
                    break;
                case 19:
                    setFlagPair(true, true);
                    resetState(9, 0);
                    break;
                default:
                    break;
            }

            action = true;
        }

        if ((dialogTimer & 0x20000000) != 0 && footer != null) {
            switch (levelIndex2) {
                case 1:
                    if (currentState == 8) {
                        fadeStep = 9;
                        resetState(8, 3);
                    } else {
                        selectNext();
                    }

                    break;
                case 2:
                case 3:
                    resetState(16, 0);
                    break;
                case 6:
                case 8:
                    fadeStep = 9;
                    resetState(8, 3);
                    break;
                case 9:
                    resetState(16, 0);
                    break;
                case 10:
                case 13:
                    resetState(9, 0);
                    break;
                case 11:
                    setAction(4, true);
                    levelWidth = 2;
                    active = false;
                    moveCount = 9;
                    break;
                case 20:
                    advancePhase();
                    break;
                default:
                    // When levelIndex2 is 15, the text pages are also cleared before returning to
                    // fallbackState.
                    if (levelIndex2 == 15) {
                        clearTextPages();
                    }

                    resetState(fallbackState, 0);
                    break;
            }

            action = true;
        }

        // After any action the keys are reset and every dialogTimer bit is cleared, so one press
        // is handled only once.
        if (action) {
            ((BaseScreen) this).resetKeys();
            fill();
            dialogTimer = 0;
        }
    }

    private void drawDialog(Graphics graphics, String text, boolean leftSide, boolean allowReturn) {
        Sprite left = frames[0];
        Sprite right = frames[2];
        Sprite middle = frames[1];

        int i;
        int width = ((BaseScreen) this).stringWidth(text);
        // Uses one more segment than the text needs, so the frame is always wider than the text.
        // Example: 50 px of text with 16 px segments gives 4 segments, 64 px, plus both caps.
        int halfSegments = width / middle.width + 1;
        int totalWidth = halfSegments * middle.width;
        int fullWidth = totalWidth + (left.width << 1);
        // The title box sits at the left edge; otherwise the box is right-aligned to the 176 px
        // width.
        int halfLeft = leftSide ? 0 : ((176 - fullWidth));
        int y = 208;
        left.draw(graphics, halfLeft, y, 0);
        int startX = halfLeft + left.width;
        int x = startX;

        for (i = 0; i < halfSegments; ++i) {
            middle.draw(graphics, x, y, 0);
            x += middle.width;
        }

        right.draw(graphics, x, y, 0);
        if (allowReturn) {
            // Centres the text in the middle section; with the numbers above it starts 7 px in.
            x = startX + ((totalWidth - width + 1) >> 1);
            // Subtraction binds before the shift, so this is (16 - lineHeight) / 2, which centres
            // one line in 16 px.
            y = 192 + (16 - lineHeight >> 1) + 2;
            ((BaseScreen) this).drawString(graphics, text, x, y - 1, 20);
        }
    }

    private void drawHud2(Graphics graphics) {
        // The HUD is redrawn only while status 0x800 is set. The flag is cleared at the end, and
        // setMessage, setFooter and clearMessages set it again.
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

            drawHealthIcons(1);

            if (title != null) {
                drawDialog(graphics, title, true, hasStatus(0x04000000));
            }

            if (footer != null) {
                drawDialog(graphics, footer, false, true);
            }

            setStatus(0x00000800, false);
        }
    }

    private static void clearMessages() {
        title = null;
        footer = null;
        setStatus(0x00000800, true);
        setStatus(0x00800000, false);
    }

    private static void setMessage(String text, boolean action) {
        title = text;
        // 67110912 is 0x04000800. It requests a HUD redraw and also lets drawHud2 draw the title
        // text.
        setStatus(67110912, true);
        setStatus(0x00800000, action);
    }

    private static void setFooter(String text) {
        footer = text;
        setStatus(0x00000800, true);
    }

    private static void initSprites() {
        playerXs = new short[64];
        playerYs = new short[64];
        spriteState = new short[64];
        spriteType = new byte[64];
        spriteFlags2 = new short[64];
        spriteCode = new short[64];
        spriteOffX = new short[64];
        spriteOffY = new short[64];
        spriteTimer = new short[64];
        // A spriteType of -1 marks a free slot, and addSprite and every loop over the 64 slots
        // rely on it.
        fillByteArray(spriteType, 0, -1);
    }

    /**
     * After this call, no sprite method may run until initSprites allocates the arrays again.
     */
    private static void freeSprites() {
        playerXs = null;
        playerYs = null;
        spriteState = null;
        spriteType = null;
        spriteFlags2 = null;
        spriteCode = null;
        spriteOffX = null;
        spriteOffY = null;
        spriteTimer = null;
    }

    private int addSprite(int x, int y, int kind, int delay, int variant) {
        int i;
        int index = -1;

        // Takes the lowest free slot.
        for (i = 0; i < spriteType.length && index == -1; ++i) {
            if (spriteType[i] == -1) {
                index = i;
            }
        }

        int animType = -1;
        int effect = 3072;
        int cell = 0;

        switch (kind) {
            case 0:
                animType = 15;
                cell = 4132;
                break;

            case 1:
                animType = 1;
                cell = 1061;

                if (variant == 1 || variant == 0) {
                    animType = 2;
                    cell = 1062;
                }

                effect = 3073;
                break;

            case 2:
                animType = 7;
                cell = 4138;
                break;

            case 3:
                animType = 6;
                cell = 4137;
                break;

            case 4:
                animType = 9 + variant;
                cell = 4139;
                break;

            case 6:
                animType = 1;
                cell = 4143;
                break;

            default:
                break;
        }

        // Unknown kinds, such as 5, return -1 before any slot is written.
        if (animType == -1) {
            return -1;
        }

        spriteTimer[index] = (short) delay;
        spriteType[index] = (byte) animType;
        spriteFlags2[index] = (short) effect;
        spriteCode[index] = (short) cell;

        playerXs[index] = (short) x;
        playerYs[index] = (short) y;
        spriteState[index] = (short) 0;
        // Offsets are zeroed first, so the values copied from frameOffsetX and frameOffsetY after
        // placeSprite are the starting offsets.
        spriteOffX[index] = (short) 0;
        spriteOffY[index] = (short) 0;
        placeSprite(slotOf(cell), effect, animType, 0, false);
        spriteOffX[index] = (short) super.frameOffsetX;
        spriteOffY[index] = (short) super.frameOffsetY;

        return index;
    }

    private void removeSprite(int index) {
        // Out-of-range indices are ignored, including the -1 that hintSprite holds when no hint is
        // shown.
        if (index >= 0 && index < 64) {
            // The old screen area is invalidated only when slotOf gives a positive slot, but the
            // slot is freed either way.
            if (slotOf(spriteCode[index]) > 0) {
                spriteDelay(slotOf(spriteCode[index]));
                setClipRect(baseX + playerXs[index] + spriteOffX[index], baseY + playerYs[index] + spriteOffY[index], clipW, clipH);
            }

            spriteType[index] = (byte) -1;
        }
    }

    private void removeAllSprites() {
        int i;
        for (i = 63; i >= 0; i--) {
            removeSprite(i);
        }
    }

    private void updateSprites(int deltaFrames) {
        // Zero elapsed frames changes nothing.
        if (deltaFrames == 0) {
            return;
        }

        for (int i = 0; i < 64; ++i) {
            if (spriteType[i] != -1) {
                // spriteTimer is a start delay. The sprite neither animates nor draws until it
                // reaches zero, and it is held at zero afterwards.
                spriteTimer[i] -= deltaFrames;

                if (spriteTimer[i] <= 0) {
                    spriteTimer[i] = (short) 0;
                    int slot = slotOf(spriteCode[i]);
                    // The area is invalidated both before and after the step, so the old and the
                    // new frame positions are both redrawn.
                    placeSprite(slot, spriteFlags2[i], spriteType[i], spriteState[i], true);
                    spriteDelay(slot);
                    setClipRect(baseX + playerXs[i] + spriteOffX[i], baseY + playerYs[i] + spriteOffY[i], clipW, clipH);

                    // A false return ends the animation and frees the slot.
                    if (!advanceSprite(slot, deltaFrames)) {
                        removeSprite(i);
                    } else {
                        spriteDelay(slot);
                        setClipRect(baseX + playerXs[i] + spriteOffX[i], baseY + playerYs[i] + spriteOffY[i], clipW, clipH);
                    }

                    // spriteState and the accumulated offsets feed the next placeSprite call for
                    // this sprite.
                    spriteState[i] = (short) spriteHeight(slot);
                    spriteOffX[i] = (short) (spriteOffX[i] + super.frameOffsetX);
                    spriteOffY[i] = (short) (spriteOffY[i] + super.frameOffsetY);
                }
            }
        }
    }

    private void drawSprites2(Graphics graphics) {
        for (int i = 0; i < 64; ++i) {
            if (spriteType[i] != -1 && spriteTimer[i] <= 0) {
                // These locals shadow the static baseX and baseY. They hold the sprite's board
                // position without the screen origin.
                short baseX = playerXs[i];
                short baseY = playerYs[i];
                short offX = spriteOffX[i];
                short offY = spriteOffY[i];

                if (isOnScreen(baseX + offX, baseY + offY)) {
                    int slot = slotOf(spriteCode[i]);
                    Sprite[] animationData = getSpriteGroup(cellTileType[slot]);
                    placeSprite(slot, spriteFlags2[i], spriteType[i], spriteState[i], true);
                    ((BaseScreen) this).drawFrame(graphics, animationData, cellSpriteIndex[slot], baseX + offX - cameraX, baseY + offY - cameraY, 0);
                }
            }
        }
    }

    private static void storeCurrentSlot() {
        if (spriteI < 0 || spriteI >= slots.length) {
            return;
        }

        // Packs chainCell into the top 16 bits, chainCount into bits 6-15 and chainIndex into bits
        // 0-2. loadSlot reads back with the same widths, so chainIndex must stay within 0-7 and
        // chainCount within 0-1023. Example: cell 5, count 3, index 2 gives 327680 + 192 + 2 =
        // 327874.
        slots[spriteI] = chainCell << 16 | chainCount << 6 | chainIndex;
    }

    private static void loadSlot(int index, int template, boolean remove) {
        if (index == -1) {
            for (int i = 0; i < 4; ++i) {
                // With index -1 the first four slots are searched for template. chainCell is
                // overwritten on each try, and if nothing matches, spriteI keeps its previous
                // value.
                chainCell = (slots[i] & 0xFFFF0000) >> 16;

                if (chainCell == template) {
                    spriteI = i;
                    break;
                }
            }
        }

        // Whatever the index argument, the slot that is read is the one spriteI names.
        if (spriteI < 0 || spriteI >= slots.length) {
            return;
        }

        chainIndex = slots[spriteI] & 7;
        chainCount = (slots[spriteI] & 0x0000FFC0) >>> 6;
        chainCell = (slots[spriteI] & 0xFFFF0000) >> 16;

        // Removing shifts the later entries down one place so the used slots stay at the front.
        // bonusCounter3 is lowered but never goes below zero.
        if (remove) {
            slots[spriteI] = 0;

            if (spriteI < (slots.length - 1)) {
                System.arraycopy(slots, spriteI + 1, slots, spriteI, slots.length - spriteI - 1);
            }

            bonusCounter3--;

            if (bonusCounter3 < 0) {
                bonusCounter3 = 0;
            }
        }
    }

    // Each cell is stored in three ints, one cellCount apart.
    private static void unpackCell(int index) {
        // First int: cellType sits in the low byte and is read back signed; animStart fills the
        // upper 24 bits and is read unsigned.
        cellType = (byte) cellData2[index];
        animStart = cellData2[index] >>> 8;
        index += cellCount;
        // Second int: cellColor is in the low 16 bits, unsigned through the char cast; cellBonus
        // is in the high 16 bits, signed.
        cellColor = (char) cellData2[index];
        cellBonus = cellData2[index] >> 16;
        index += cellCount;
        // Third int: two signed 16-bit offsets. Example: X -3 and Y 5 are stored as 0xFFFD0005 and
        // come back as -3 and 5.
        animOffsetX = cellData2[index] >> 16;
        animOffsetY = (short) cellData2[index];
    }

    private static void packCell(int index) {
        // cellType is ORed in unmasked, so it must lie in 0-255 for animStart to survive the round
        // trip.
        cellData2[index] = animStart << 8 | cellType;
        index += cellCount;
        cellData2[index] = cellBonus << 16 | cellColor;
        index += cellCount;
        // The char cast keeps a negative animOffsetY from spilling into the X half.
        cellData2[index] = animOffsetX << 16 | (char) animOffsetY;
    }

    /**
     * Grows the changed rectangle by the given margins and clamps it to the board. Rows are
     * bounded by boardCols and columns by boardRows, which matches the row * boardRows + col cell
     * index used throughout.
     */
    private static void setScanBounds(int rowsBefore, int rowsAfter, int colsBefore, int colsAfter) {
        scanRowMin = Math.max(changedRowMin - rowsBefore, 0);
        scanColMin = Math.max(changedColMin - colsBefore, 0);
        scanRowMax = Math.min(changedRowMax + rowsAfter, boardCols - 1);
        scanColMax = Math.min(changedColMax + colsAfter, boardRows - 1);
    }

    private void findMatches() {
        for (int i = cellCount - 1; i >= 0; i--) {
            cellMask[i] = (byte) getCellHits(i);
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

            for (int col = scanColMin; col <= scanColMax && !restart; col++) {
                for (int row = scanRowMin; row <= scanRowMax && !restart; row++) {
                    int cell = row * boardRows + col;
                    byte type = cellMask[cell];

                    // A cell with flag 64, 1024 or 16384, or of type 7, can neither start nor
                    // extend a run.
                    if (type >= 0 && !hasCellFlag(cell, 64) && !hasCellFlag(cell, 1024) && !hasCellFlag(cell, 16384) && getCellType(cell) != 7) {
                        // Consumed cells are set to -1 so that no later pass starts or extends a
                        // run through them.
                        cellMask[cell] = -1;
                        // len counts the cells after the first, so len 2 means a run of three.
                        int len = 0;

                        // Runs stop at scanColMax, so a line that crosses the scan bounds is only
                        // counted inside them.
                        for (int next = col + 1; next <= scanColMax; next++) {
                            int nextCell = row * boardRows + next;

                            if (cellMask[nextCell] != type || hasCellFlag(nextCell, 64) || hasCellFlag(nextCell, 1024) || hasCellFlag(nextCell, 16384) || getCellType(nextCell) == 7) {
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
            cellMask[i] = (byte) getCellHits(i);
        }

        // Vertical runs of three or more equal cells.
        do {
            found = false;
            boolean restart = false;

            for (int row = scanRowMin; row <= scanRowMax && !restart; row++) {
                for (int col = scanColMin; col <= scanColMax && !restart; col++) {
                    int cell = row * boardRows + col;
                    byte type = cellMask[cell];

                    if (type >= 0 && !hasCellFlag(cell, 64) && !hasCellFlag(cell, 1024) && !hasCellFlag(cell, 16384) && getCellType(cell) != 7) {
                        cellMask[cell] = -1;
                        int len = 0;

                        for (int next = row + 1; next <= scanRowMax; next++) {
                            int nextCell = next * boardRows + col;

                            if (cellMask[nextCell] != type || hasCellFlag(nextCell, 64) || hasCellFlag(nextCell, 1024) || hasCellFlag(nextCell, 16384) || getCellType(nextCell) == 7) {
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
                        setCellFlag(row * boardRows + col, 6, 0, 0);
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
                        setCellFlag(row * boardRows + col, 6, 0, 0);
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
        // stopped. scanMoves sets moveCursor to -1, so the first try after a scan is entry 0.
        for (int i = 0; i < 24; i++) {
            moveCursor++;

            if (moveCursor >= keysLeft) {
                moveCursor = 0;
            }

            if (moves[moveCursor] != 0) {
                int cellRow = (moves[moveCursor] & 0xff0000) >> 16;
                int colCell = (moves[moveCursor] & 0xff00) >> 8;
                int type = moves[moveCursor] & 0xff;

                // Offset to the second cell: type 3 is one column right, type 1 is one row down,
                // and types 0 and 2 use the same cell.
                int dx = type == 2 ? 0 : 1;
                int dy = 0;

                if (type == 1 || type == 0) {
                    dx = 0;
                    dy = type == 0 ? 0 : 1;
                }

                int otherRow = cellRow + dy;
                int otherCol = colCell + dx;

                if (!hasCellFlagAt(otherRow, otherCol, 128) && !isBlocked(-1, otherRow, otherCol)
                        && !isBlocked(-1, cellRow, colCell) && !hasCellFlagAt(cellRow, colCell, 128)) {
                    int cellX = otherCol * 16;
                    int cellY = otherRow * 16;

                    // The box covers that cell plus the one to its left, or the one above it for
                    // types 0 and 1, inset 4 px on each side. Example: type 3 at row 2, column 4
                    // gives cell (80, 32) and box (68, 36)-(92, 44).
                    hintRect[0] = cellX - 16;
                    hintRect[1] = cellY;

                    if (type == 1 || type == 0) {
                        hintRect[0] = cellX;
                        hintRect[1] = cellY - 16;
                    }

                    hintRect[0] += 4;
                    hintRect[1] += 4;
                    hintRect[2] = cellX + 16 - 4;
                    hintRect[3] = cellY + 16 - 4;

                    // The hint is shown only if the whole box lies inside the 176 by 154 view at
                    // the camera.
                    if (hintRect[0] >= cameraX && hintRect[2] <= cameraX + 176
                            && hintRect[1] >= cameraY && hintRect[3] <= cameraY + 154) {
                        // Kind 1 uses a different animation for types 0 and 1 than for the
                        // horizontal types.
                        hintSprite = addSprite(cellX, cellY, 1, 0, type);
                        return true;
                    }

                    // Not visible: drop this move from the list.
                    int remaining = moves.length - moveCursor - 1;
                    // The shift covers the rest of the whole array. keysLeft then drops by one and
                    // the freed entry is zeroed. Moves that fail the blocked checks stay in the
                    // list.
                    if (remaining > 0) {
                        System.arraycopy(moves, moveCursor + 1, moves, moveCursor, remaining);
                    }

                    keysLeft--;
                    moves[keysLeft] = 0;
                }
            }
        }

        return false;
    }

    private void clearHint() {
        removeSprite(hintSprite);

        chainLength = 0;
        hintSprite = -1;

        setStatus(0x00000200, false);
    }

    private boolean tryAddMove(int origin, int firstMatch, int secondMatch, int swapWith, int cellRow, int colCell, int type) {
        // The list is capped at 24 entries.
        if (keysLeft + 1 <= 24) {
            int i1 = neighborIndexes[firstMatch];
            int i2 = neighborIndexes[secondMatch];
            int i3 = neighborIndexes[swapWith];

            // The origin and both match cells must share a type. The match cells must lack flags
            // 1, 1024 and 16384. The swap cell must exist, must not be blocked and must lack flag
            // 128.
            if (i1 != -1 && i2 != -1 && i3 != -1 && neighborTypes[origin] == neighborTypes[firstMatch]
                    && neighborTypes[origin] == neighborTypes[secondMatch] && !hasCellFlag(i1, 1) && !hasCellFlag(i2, 1)
                    && !hasCellFlag(i1, 1024) && !hasCellFlag(i2, 1024) && !hasCellFlag(i1, 16384) && !hasCellFlag(i2, 16384)
                    && neighborIndexes[swapWith] != -1 && !isBlocked(i3, 0, 0) && !hasCellFlag(i3, 128)) {
                // Move record layout: row in bits 16-23, column in bits 8-15, type in the low
                // byte. findHint decodes it the same way and treats 0 as an empty entry.
                moves[keysLeft++] = cellRow << 16 | colCell << 8 | type;
                return true;
            }
        }

        return false;
    }

    // Neighbour slots: 0-3 row above (left, centre, right, right+1), 5 left, 6 centre,
    // 7-9 right, 10-13 row below (left, centre, right, right+1), 16 two rows below.
    private void scanMoves() {
        keysLeft = 0;
        moveCursor = -1;

        fillIntArray(moves, 0, 0);
        fillIntArray(neighborIndexes, 0, -1);
        fillByteArray(neighborTypes, 0, -1);

        // The search covers only the drawn range, clamped to the board. Neighbours outside that
        // range get index -1, so a move needing a cell beyond the range is not found.
        int minRow = Math.max(drawRowStart, 0);
        int minCol = Math.max(drawColStart, 0);
        int maxRow = Math.min(drawRowEnd, boardCols - 1);
        int maxCol = Math.min(drawColEnd, boardRows - 1);

        for (int row = minRow; row <= maxRow && keysLeft < 24; row++) {
            for (int col = minCol; col <= maxCol && keysLeft < 24; col++) {
                neighborIndexes[6] = row * boardRows + col;
                neighborTypes[6] = (byte) getCellHits(neighborIndexes[6]);

                if (neighborTypes[6] >= 0 && !hasCellFlag(neighborIndexes[6], 64) && !hasCellFlag(neighborIndexes[6], 1024)
                        && !hasCellFlag(neighborIndexes[6], 16384)) {
                    neighborIndexes[0] = row - 1 >= minRow && col - 1 >= minCol ? (row - 1) * boardRows + (col - 1) : -1;
                    neighborTypes[0] = (byte) getCellHits(neighborIndexes[0]);
                    neighborIndexes[1] = row - 1 >= minRow ? (row - 1) * boardRows + col : -1;
                    neighborTypes[1] = (byte) getCellHits(neighborIndexes[1]);
                    neighborIndexes[2] = row - 1 >= minRow && col + 1 <= maxCol ? (row - 1) * boardRows + (col + 1) : -1;
                    neighborTypes[2] = (byte) getCellHits(neighborIndexes[2]);
                    neighborIndexes[3] = row - 1 >= minRow && col + 2 <= maxCol ? (row - 1) * boardRows + (col + 2) : -1;
                    neighborTypes[3] = (byte) getCellHits(neighborIndexes[3]);
                    neighborIndexes[5] = col - 1 >= minCol ? row * boardRows + (col - 1) : -1;
                    neighborTypes[5] = (byte) getCellHits(neighborIndexes[5]);
                    neighborIndexes[7] = col + 1 <= maxCol ? row * boardRows + (col + 1) : -1;
                    neighborTypes[7] = (byte) getCellHits(neighborIndexes[7]);
                    neighborIndexes[8] = col + 2 <= maxCol ? row * boardRows + (col + 2) : -1;
                    neighborTypes[8] = (byte) getCellHits(neighborIndexes[8]);
                    neighborIndexes[9] = col + 3 <= maxCol ? row * boardRows + (col + 3) : -1;
                    neighborTypes[9] = (byte) getCellHits(neighborIndexes[9]);
                    neighborIndexes[10] = row + 1 <= maxRow && col - 1 >= minCol ? (row + 1) * boardRows + (col - 1) : -1;
                    neighborTypes[10] = (byte) getCellHits(neighborIndexes[10]);
                    neighborIndexes[11] = row + 1 <= maxRow ? (row + 1) * boardRows + col : -1;
                    neighborTypes[11] = (byte) getCellHits(neighborIndexes[11]);
                    neighborIndexes[12] = row + 1 <= maxRow && col + 1 <= maxCol ? (row + 1) * boardRows + (col + 1) : -1;
                    neighborTypes[12] = (byte) getCellHits(neighborIndexes[12]);
                    neighborIndexes[13] = row + 1 <= maxRow && col + 2 <= maxCol ? (row + 1) * boardRows + (col + 2) : -1;
                    neighborTypes[13] = (byte) getCellHits(neighborIndexes[13]);
                    neighborIndexes[16] = row + 2 <= maxRow ? (row + 2) * boardRows + col : -1;
                    neighborTypes[16] = (byte) getCellHits(neighborIndexes[16]);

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
}
