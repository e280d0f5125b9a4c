import javax.microedition.lcdui.Image;

/**
 * Main puzzle/match game screen canvas.
 */
public final class PuzzleCanvas extends BaseScreen {
    private static int levelIndex2;
    private static int moveCount;
    private static int fallbackState;
    private static int fadeStep;
    private static boolean paused2;
    private static int dialogTimer;
    private static String[] labels;
    private static int selectedIndex;
    private static int[] cellFlags;
    private static Image backImage = null;
    private static Image backgroundImage = null;
    private static int cameraX;
    private static int cameraY;
    private static boolean dragging;
    private static int hitCounter;
    private static int hintCount;
    private static int goalTile;
    private static int dialogState;
    private static int cursorRow;
    private static int cursorCol;
    private static int gameState;
    private static int currentState;
    public static int[] scoreTable = new int[16];
    private static int animFrames;
    private static int previousCount;
    private static int lastSwap;
    private static int frameCount;
    private static byte[] patternTable;
    private static int patternCount;
    private static boolean hasBonus;
    private static int bonusTimer;
    private static int baseX;
    private static int baseY;
    private static int clipW;
    private static int clipH;
    private static int mapRows;
    private static int mapCols;
    private static int cellCount;
    private static int[] cellData;
    private static short[] cellFlags2;
    private static int[] cellFlagsA;
    private static int[] cellFlagsB;
    private static int[] selectedCells;
    private static int drawRowStart;
    private static int drawRowEnd;
    private static int drawColStart;
    private static int drawColEnd;
    private static int minRow;
    private static int maxRow;
    private static int minCol;
    private static int maxCol;
    private static int bonusEnergy;
    private static int startRow;
    private static int startCol;
    private static int cellX;
    private static int cellY;
    private static int bonusCounter3;
    private static int lastSlot;
    private static int chainCount;
    private static int chainIndex;
    private static int chainCell;
    private static int[] horizontalRuns;
    private static int[] verticalRuns;
    private static int horizontalRunCount;
    private static int verticalRunCount;
    private static int activeCount;
    private static int cellType;
    private static int cellColor;
    private static int cellBonus;
    private static int animStart;
    private static int animOffsetX;
    private static int animOffsetY;
    private static int cellState;
    private static int[] lastCellPos;
    private static int cursorX2;
    private static int cursorY;

    private boolean checkRoundEnd() {
        if (horizontalRunCount == 0 && verticalRunCount == 0) return false;
        // This must be evaluated before lastSwap is incremented at the end.
        boolean z1 = lastSwap > previousCount;
        int i = 0;
        // Each run packs start (bits 0-7), end (8-15), line (16-23), tile (24-27) and a special flag (bit 31).
        for (int i1 = horizontalRunCount - 1; i1 >= 0; i1--) {
            int i2 = horizontalRuns[i1] & 0xff;
            int i3 = (horizontalRuns[i1] & 0xff0000) >> 16;
            // Both ends of a run are inclusive. A run from column 2 to 4 has length 3.
            int i4 = ((horizontalRuns[i1] & 0xff00) >> 8) - i2 + 1;
            int i5 = (horizontalRuns[i1] & 0x80000000) != 0 ? 1 : 0;
            for (int i6 = i4 - 1; i6 >= 0; i6--) {
                int i7 = i3 * mapCols + i2 + i6;
                if (i5 != 0 && markCell(i7, 14)) {
                    // In a flagged run the cells are scanned from the end. The first cell that is
                    // not yet marked becomes kind 14 and stops the scan, so the rest of that run
                    // skips the lastCellPos check.
                    break;
                }
                if (hasPowerFlag(65536) && (i7 == lastCellPos[0] || i7 == lastCellPos[2] || i7 == lastCellPos[4])) {
                    removeSprite(lastCellPos[1]);
                    removeSprite(lastCellPos[3]);
                    removeSprite(lastCellPos[5]);
                    // 65568 is 65536 + 32, so both bits are passed in one call.
                    setPowerFlag(65568, false);
                    if (animFrames == 0) {
                        setPowerFlag(64, true);
                    }
                }
            }
            int i6 = (horizontalRuns[i1] & 0xf000000) >> 24;
            applyRun(i6, 1);
            if (canAttempt() && i6 == cellState) {
                setPhase(3);
            }
            // Horizontal runs are drawn at the run's centre x and the row's top y. Start 2 with
            // length 3 gives x = 32 + 24 = 56.
            drawRun(false, i4, i2 * 16 + 8 * i4, i3 * 16, z1);
            // Tiles 7, 6 and 5 clear power flags 256, 512 and 1024 respectively, and only if the
            // flag is set.
            if (i6 >= 5) {
                if (i6 == 7 && hasPowerFlag(256)) {
                    setPowerFlag(256, false);
                } else if (i6 == 6 && hasPowerFlag(512)) {
                    setPowerFlag(512, false);
                } else if (i6 == 5 && hasPowerFlag(1024)) {
                    setPowerFlag(1024, false);
                }
            }
        }
        for (int i1 = verticalRunCount - 1; i1 >= 0; i1--) {
            int i2 = verticalRuns[i1] & 0xff;
            int i3 = (verticalRuns[i1] & 0xff0000) >> 16;
            int i4 = ((verticalRuns[i1] & 0xff00) >> 8) - i2 + 1;
            int i5 = (verticalRuns[i1] & 0x80000000) != 0 ? 1 : 0;
            for (int i6 = i4 - 1; i6 >= 0; i6--) {
                int i7 = (i2 + i6) * mapCols + i3;
                if (i5 != 0 && markCell(i7, 14)) {
                    break;
                }
                if (hasPowerFlag(65536) && (i7 == lastCellPos[0] || i7 == lastCellPos[2] || i7 == lastCellPos[4])) {
                    removeSprite(lastCellPos[1]);
                    removeSprite(lastCellPos[3]);
                    removeSprite(lastCellPos[5]);
                    setPowerFlag(65568, false);
                    if (animFrames == 0) {
                        setPowerFlag(64, true);
                    }
                }
            }
            int i6 = (verticalRuns[i1] & 0xf000000) >> 24;
            applyRun(i6, 1);
            if (canAttempt() && i6 == cellState) {
                setPhase(3);
            }
            // Vertical runs are drawn at the column's centre x and the run's centre y.
            drawRun(false, i4, i3 * 16 + 8, i2 * 16 + 8 * i4, z1);
            if (i6 >= 5) {
                if (i6 == 7 && hasPowerFlag(256)) {
                    setPowerFlag(256, false);
                } else if (i6 == 6 && hasPowerFlag(512)) {
                    setPowerFlag(512, false);
                } else if (i6 == 5 && hasPowerFlag(1024)) {
                    setPowerFlag(1024, false);
                }
            }
        }
        frameCount = 0;
        horizontalRunCount = 0;
        verticalRunCount = 0;
        // Both run arrays are cleared at indices 31 to 0, so each must hold at least 32 entries.
        for (int i1 = 31; i1 >= 0; i1--) {
            horizontalRuns[i1] = 0;
            verticalRuns[i1] = 0;
        }
        lastSwap++;
        return true;
    }

    private static int adjacentLinkKind(int i, int i1, int i2, int i3) {
        // Returns 1 when the second cell is directly above or below the first, and 2 when it is
        // directly left or right. Only the first cell is checked against the draw range.
        if (i == -1 || i1 == -1 || i2 == -1 || i3 == -1) return 0;
        if (i < drawRowStart || i > drawRowEnd || i1 < drawColStart || i1 > drawColEnd) return 0;
        if (i1 == i3 && (i - 1 == i2 || i + 1 == i2)) {
            return 1;
        }
        if (i == i2 && (i1 - 1 == i3 || i1 + 1 == i3)) {
            return 2;
        }
        return 0;
    }

    private static boolean isMovablePair(int i, int i1, int i2, int i3, int i4) {
        setClipRect(0, 0, 0, 0);
        // Both cells must lie inside minRow..maxRow and minCol..maxCol. Cells outside these bounds
        // never count as a match.
        if (i1 < minRow || i1 > maxRow || i2 < minCol || i2 > maxCol || i3 < minRow || i3 > maxRow || i4 < minCol || i4 > maxCol) {
            return false;
        }
        int i5 = i1 * mapCols + i2;
        int i6 = i3 * mapCols + i4;
        // Both cells must hold tile i and be free of flags 1024, 16384 and 64.
        return i == getCellHits(i5) && i == getCellHits(i6) && !hasCellFlag(i5, 1024) && !hasCellFlag(i6, 1024) && !hasCellFlag(i5, 16384) && !hasCellFlag(i6, 16384) && !hasCellFlag(i5, 64) && !hasCellFlag(i6, 64);
    }

    private boolean hasBlockingPath(int i, int i1, int i2, int i3, boolean z1) {
        int s1 = getCellHitsAt(i, i1);
        int s2 = getCellHitsAt(i2, i3);
        // A swap that involves a cell with flag 1024 never reports a line.
        if (hasCellFlagAt(i, i1, 1024) || hasCellFlagAt(i2, i3, 1024)) {
            return false;
        }
        if (z1) {
            // Checks whether each tile, placed at the other's position, would have two equal tiles
            // beside it: both on one side or one on each side. Along the swap axis only the far
            // side is checked, because the near side is the cell being vacated.
            if (isMovablePair(s1, i2, i1 - 2, i2, i1 - 1)) return true;
            if (isMovablePair(s1, i2, i1 + 2, i2, i1 + 1)) return true;
            if (isMovablePair(s1, i2, i1 - 1, i2, i1 + 1)) return true;
            if (i2 > i) {
                if (isMovablePair(s1, i2 + 2, i1, i2 + 1, i1)) return true;
            } else if (isMovablePair(s1, i2 - 2, i1, i2 - 1, i1)) {
                return true;
            }
            if (isMovablePair(s2, i, i1 - 2, i, i1 - 1)) return true;
            if (isMovablePair(s2, i, i1 + 2, i, i1 + 1)) return true;
            if (isMovablePair(s2, i, i1 - 1, i, i1 + 1)) return true;
            if (i2 > i) {
                if (isMovablePair(s2, i - 2, i1, i - 1, i1)) return true;
            } else if (isMovablePair(s2, i + 2, i1, i + 1, i1)) {
                return true;
            }
        } else {
            if (isMovablePair(s1, i - 2, i3, i - 1, i3)) return true;
            if (isMovablePair(s1, i + 2, i3, i + 1, i3)) return true;
            if (isMovablePair(s1, i - 1, i3, i + 1, i3)) return true;
            if (i3 > i1) {
                if (isMovablePair(s1, i, i3 + 1, i, i3 + 2)) return true;
            } else if (isMovablePair(s1, i, i3 - 1, i, i3 - 2)) {
                return true;
            }
            if (isMovablePair(s2, i2 - 2, i1, i2 - 1, i1)) return true;
            if (isMovablePair(s2, i2 + 2, i1, i2 + 1, i1)) return true;
            if (isMovablePair(s2, i2 - 1, i1, i2 + 1, i1)) return true;
            if (i3 > i1) {
                if (isMovablePair(s2, i, i1 - 1, i, i1 - 2)) return true;
            } else if (isMovablePair(s2, i, i1 + 1, i, i1 + 2)) {
                return true;
            }
        }
        return false;
    }

    private void moveCursor(int aa1, int ab1, boolean z1) {
        int i;
        // Unless z1 is set, the old cursor cell is returned from state 2 to state 1. Cells with
        // flag 64 or 128 are left as they are.
        if (!z1 && getCellType(i = cursorRow * mapCols + cursorCol) == 2 && !hasCellFlag(i, 64) && !hasCellFlag(i, 128)) {
            setCellState(i, 1, 0, 0);
        }
        cursorRow = aa1;
        cursorCol = ab1;
        int i1;
        // Cells with tile 10 are never put into state 2.
        if (getCellHits(i1 = cursorRow * mapCols + cursorCol) != 10 && getCellType(i1) == 1 && !hasCellFlag(i1, 64) && !hasCellFlag(i1, 128)) {
            setCellState(i1, 2, 0, 0);
        }
    }

    private static boolean isOnScreen(int i, int i1) {
        // The view is 176 by 154 px starting at the camera.
        return i >= cameraX && i < cameraX + 176 && i1 >= cameraY && i1 < cameraY + 154;
    }

    private static boolean isNearScreen(int i, int i1) {
        // This extends one 16 px cell left and up, so a cell whose origin is just off screen but
        // partly visible still counts.
        return i >= cameraX - 16 && i < cameraX + 176 && i1 >= cameraY - 16 && i1 < cameraY + 154;
    }

    private int getNeighborMask(int i, int i1) {
        int i2 = i - 1;
        int i3 = i + 1;
        int i4 = i1 - 1;
        int i5 = i1 + 1;
        // Mask bits: 1 = row above, 2 = row below, 4 = column left, 8 = column right. A neighbour
        // counts when it has no flag 1 and is a start or cell position or has flag 8.
        int i6 = 0;
        if (!hasCellFlagAt(i2, i1, 1) && (i2 == startRow && i1 == startCol || i2 == cellX && i1 == cellY || hasCellFlagAt(i2, i1, 8))) {
            i6 = 1;
        }
        if (!hasCellFlagAt(i3, i1, 1) && (i3 == startRow && i1 == startCol || i3 == cellX && i1 == cellY || hasCellFlagAt(i3, i1, 8))) {
            i6 |= 2;
        }
        if (!hasCellFlagAt(i, i4, 1) && (i == startRow && i4 == startCol || i == cellX && i4 == cellY || hasCellFlagAt(i, i4, 8))) {
            i6 |= 4;
        }
        if (!hasCellFlagAt(i, i5, 1) && (i == startRow && i5 == startCol || i == cellX && i5 == cellY || hasCellFlagAt(i, i5, 8))) {
            i6 |= 8;
        }
        return i6;
    }

    private void releaseBlock(int i, boolean z1) {
        // Only cells with flag 8 that are not yet released (flag 16) are handled. z1 only sets
        // flag 256 and adds effect 4, and it leaves bonusEnergy unchanged.
        if (!hasCellFlag(i, 8) || hasCellFlag(i, 16)) return;
        int i1 = (cellData[i] & 0xff0000) >> 16;
        // The column is recovered from the row stored in bits 16 to 23 of the cell data.
        int i2 = i - mapCols * i1;
        if (z1) {
            addEffect(i1, i2, 4, 0);
            setCellFlag(i, 256, true);
            return;
        }
        removeEffect(i1, i2);
        setCellFlag(i, 256, false);
        addEffect(i1, i2, 1, 0);
        setCellFlag(i, 16, true);
        bonusEnergy--;
    }

    private static void clearFlaggedRange(int i, int i1, int i2, int i3, boolean z1) {
        // Both ranges are inclusive and are capped at the map size.
        for (int i4 = i; i4 <= i1 && i4 < mapRows; i4++) {
            for (int i5 = i2; i5 <= i3 && i5 < mapCols; i5++) {
                int i6;
                // Only cells with flag 8 and without flags 2 and 4 are touched. Unless z1 is set,
                // a cell with flag 16 is kept if it also has flag 32 or 131072.
                if (hasCellFlag(i6 = i4 * mapCols + i5, 8) && !hasCellFlag(i6, 2) && !hasCellFlag(i6, 4) && (z1 || !hasCellFlag(i6, 16) || !hasCellFlag(i6, 32) && !hasCellFlag(i6, 131072))) {
                    if (hasCellFlag(i6, 16) && !hasCellFlag(i6, 32)) {
                        // This balances the bonusEnergy decrement in releaseBlock for cells
                        // released but not yet flagged 32.
                        bonusEnergy++;
                    }
                    setCellFlag(i6, 16, false);
                    setCellFlag(i6, 32, false);
                    setCellFlag(i6, 256, false);
                    removeEffect(i4, i5);
                }
            }
        }
    }

    private static int nextRandomTile() {
        return patternTable[randomInRange(0, patternCount)];
    }

    private void fillBoard(boolean z1) {
        for (int i = 0; i < mapRows; i++) {
            for (int i1 = 0; i1 < mapCols; i1++) {
                int i2, i3 = getCellHits(i2 = i * mapCols + i1);
                // Store the row index in bits 16-23 of the cell data.
                cellData[i2] &= ~0xff0000;
                cellData[i2] |= i << 16;
                if (!isBlocked(i2, 0, 0)) {
                    if (getCellHits(i2) == -1) {
                        // Pick a random tile that does not repeat its left or upper neighbour.
                        i3 = nextRandomTile();
                        // Existing tiles are kept. Only empty cells (hits -1) are rerolled against
                        // the left neighbour and then the upper one.
                        if (i1 > 1 && !hasCellFlagAt(i, i1 - 1, 1)) {
                            int s1 = getCellHitsAt(i, i1 - 1);
                            for (; s1 == i3; i3 = nextRandomTile()) ;
                        }
                        if (i > 1 && !hasCellFlagAt(i - 1, i1, 1)) {
                            int s1 = getCellHitsAt(i - 1, i1);
                            for (; s1 == i3; i3 = nextRandomTile()) ;
                        }
                    }
                    setCellHits(i2, i3);
                    setCellFlag(i2, 2176, false);
                    setCellFlag(i2, 262144, z1);
                    setCellState(i2, 1, 0, 0);
                }
            }
        }
        // In each column that starts with flag-1 cells, the lowest cell of that top block gets
        // flag 2048.
        for (int i = 0; i < mapCols; i++) {
            if (hasCellFlagAt(0, i, 1)) {
                for (int i1 = 1; i1 < mapRows; i1++) {
                    if (!hasCellFlagAt(i1, i, 1)) {
                        setCellFlagAt(i1 - 1, i, 2048, true);
                        break;
                    }
                }
            }
        }
    }

    private static void addSlot(int i) {
        // The first free slot (-1) is used. A full table drops the index silently, and duplicates
        // are not checked.
        for (int i1 = 0; i1 < 8; i1++) {
            if (selectedCells[i1] == -1) {
                selectedCells[i1] = i;
                return;
            }
        }
    }

    private static void removeSlot(int i) {
        // Only the first matching slot is freed.
        for (int i1 = 0; i1 < 8; i1++) {
            if (selectedCells[i1] == i) {
                selectedCells[i1] = -1;
                return;
            }
        }
    }

    private static boolean markCell(int i, int i1) {
        // A cell is marked at most once. Any nonzero bit in cellFlags2, not just the kind nibble,
        // blocks a new mark until updateCellState clears it.
        if (cellFlags2[i] != 0) {
            return false;
        }
        // The kind is kept as (i1 - 7) << 12 in the top nibble of a signed short, so only kinds 8
        // to 14 survive the round trip through updateCellState: 7 stores 0 and reads as unmarked,
        // and 15 or more wraps negative. For example, kind 14 stores 0x7000.
        cellFlags2[i] = (short) (i1 - 8 + 1 << 12);
        setCellFlag(i, 512, true);
        return true;
    }

    private void updateCellState(int i, int i1) {
        if (currentState != 1) return;
        int i2 = i * mapCols + i1;
        // Reverses markCell's encoding: 0x7000 >> 12 is 7, and 7 + 8 - 1 gives kind 14. Only kind
        // 14 ignores the distance limit below.
        int i3, i4 = (i3 = (cellFlags2[i2] >> 12) + 8 - 1) == 14 ? 1 : 0;
        int max = Math.max(absValue(i1 - cursorY), absValue(i - cursorX2));
        // Marks more than two rows or columns from (cursorX2, cursorY) are left pending, with flag
        // 512 and the nibble still set, so a later call can resolve them.
        if (i4 == 0 && max > 2) return;
        if (i3 == 10) {
            hasBonus = true;
            bonusTimer = 0;
        } else if (i3 >= 8) {
            if (i3 == 14) {
                // Kind-14 slots rotate through 0 to 3. On the fifth, the counter wraps to 0 before
                // the new chain is stored.
                if (bonusCounter3 >= 4) {
                    bonusCounter3 = 0;
                    loadSlot(bonusCounter3, i2, false);
                    setCellState(chainCell, 6, 0, 0);
                }
                lastSlot = bonusCounter3;
                chainIndex = 0;
                chainCount = 0;
                chainCell = i2;
                storeCurrentSlot();
                bonusCounter3++;
            }
            setCellObject(i2, addSprite(i1 * 16, i * 16, 3, 0, 0));
        }
        setCellState(i2, 8, i3, 0);
        setCellFlag(i2, 512, false);
        cellFlags2[i2] &= ~0xf000;
    }

    private boolean placeBlock(int i, int i1, int i2, boolean z1) {
        int i3;
        if (hasCellFlag(i3 = i1 * mapCols + i2, 64) || hasCellFlag(i3, 1024)) return false;
        boolean z2 = false;
        if (hasCellFlag(i3, 128) || hasCellFlag(i3, 1) || hasCellFlag(i3, 16384)) {
            int i4 = 0;
            // The search skips down past flag-1 and flag-16384 cells, counting them in i4. The
            // empty cells (flag 128) below them are counted in i6.
            for (; i1 < mapRows && (hasCellFlagAt(i1, i2, 1) || hasCellFlagAt(i1, i2, 16384)); i1++) {
                i4++;
            }
            if (i1 < mapRows) {
                int i5 = i1;
                while (hasCellFlagAt(i5, i2, 128)) {
                    i5++;
                    if (i5 >= mapRows) break;
                }
                int i6;
                if ((i6 = i5 - i1) > 0) {
                    int i7 = -1;
                    int i8 = nextRandomTile();
                    // A new tile spawns in the topmost empty cell, one cell above it plus half a
                    // cell. With 2 skipped rows this is 2*16 + 24 = 56 px.
                    int i9 = i4 * 16 + 16 + 8;
                    int i10 = i1 * mapCols + i2;
                    if (!z1) {
                        // The tile must be read before setCellState(i, 1, 0, 1), because a
                        // positive last argument sets flag 128 and resets the source's hits to -1.
                        i8 = getCellHits(i);
                        setCellState(i, 1, 0, 1);
                        if (hasCellFlag(i, 8192)) {
                            i7 = getCellObject(i);
                            clearCellObject(i);
                        }
                        if (i8 >= 8) {
                            if (i8 == 14) {
                                loadSlot(-1, i, false);
                            }
                            // The source slot is freed before the destination is added, so a move
                            // still finds room when all 8 slots are taken.
                            removeSlot(i);
                        }
                        i10 = (i1 + i6 - 1) * mapCols + i2;
                        // The moved tile lands on the lowest empty cell and starts raised by the
                        // whole gap. With 2 skipped rows and 3 empty rows, it lands 3 rows down
                        // and starts 80 px above it.
                        i9 = (i6 + i4) * 16;
                    }
                    setCellHits(i10, i8);
                    setCellFlag(i10, 128, false);
                    setCellState(i10, 7, 0, i9);
                    if (!z1) {
                        if (i8 >= 8) {
                            addSlot(i10);
                            if (i8 == 14) {
                                if (lastSlot != -1) {
                                    chainCell = i10;
                                }
                                storeCurrentSlot();
                            }
                        }
                        if (i7 >= 0) {
                            setCellObject(i10, i7);
                        }
                    }
                    z2 = true;
                }
                return z2;
            }
            return z2;
        }
        return z2;
    }

    private void setCellState(int i, int i1, int i2, int i3) {
        // Indices out of range and cells with flag 1 are ignored silently.
        if (i < 0 || i >= cellCount) return;
        if (hasCellFlag(i, 1)) return;
        int i4 = 0;
        int i5 = -1;
        int i6 = (cellData[i] & 0xff0000) >> 16;
        int i7 = (i - mapCols * i6) * 16;
        int i8 = i6 * 16;
        unpackCell(i);
        switch (i1) {
            case 1:
                setCellFlag(i, 64, false);
                setCellFlag(i, 4096, false);
                if (i3 > 0) {
                    setCellFlag(i, 128, true);
                    setCellHits(i, -1);
                }
                break;
            case 2:
                i5 = 14;
                break;
            case 3:
                i5 = 13;
                break;
            case 4:
            case 5:
                i5 = i3;
                setCellFlag(i, 64, true);
                if (i1 == 5 && hasCellFlag(i, 8192)) {
                    removeSprite(getCellObject(i));
                    clearCellObject(i);
                }
                break;
            case 6:
                i5 = 12;
                setCellFlag(i, 64, true);
                activeCount++;
                if (hasCellFlag(i, 8192)) {
                    removeSprite(getCellObject(i));
                    clearCellObject(i);
                }
                break;
            case 7:
                i5 = 3;
                cellFlagsA[i] &= 0xffff;
                cellFlagsA[i] |= i2 << 16;
                cellFlagsB[i] = i3 << 16 | 0x40;
                // The sprite is drawn raised by the drop offset, so a falling tile starts above
                // its cell.
                i4 = -i3;
                setCellFlag(i, 64, true);
                activeCount++;
                break;
            case 8:
                cellFlagsA[i] &= ~0xff00;
                cellFlagsA[i] |= i2 << 8;
                i5 = 2;
                setCellFlag(i, 64, true);
                cellFlagsA[i] &= 0xffff;
                cellFlagsA[i] |= i3 << 16;
                setCellFlag(i, 4096, true);
                activeCount++;
                break;
            case 9:
                i5 = 1;
                setCellFlag(i, 64, true);
                setCellFlag(i, 4096, true);
                cellFlagsA[i] &= 0xffff;
                cellFlagsA[i] |= i3 << 16;
                activeCount++;
                break;
            default:
                break;
        }
        int i9 = getCellHits(i);
        int i10 = 1305 + i9;
        int i11 = 3074;
        switch (i9) {
            case 5:
            case 6:
            case 7:
                i10 = 2590 + (i9 - 5);
                break;
            case 8:
                i10 = 3361;
                i11 = 5122;
                if (i1 == 6) {
                    i5 = 11;
                } else if (i1 == 4) {
                    i5 = 6 + (i3 - 8);
                } else if (i1 == 9) {
                    i5 = 0;
                } else if (i1 == 5) {
                    i5 = 2 + (i3 - 4);
                } else if (i1 == 2) {
                    i5 = 12;
                } else if (i1 == 8) {
                    i5 = 1;
                }
                break;
            case 9:
                i10 = 3618;
                i11 = 5121;
                i5 = 12;
                if (i1 == 6) {
                    i5 = 11;
                } else if (i1 == 4) {
                    i5 = 6 + (i3 - 8);
                } else if (i1 == 9) {
                    i5 = 0;
                } else if (i1 == 5) {
                    i5 = 2 + (i3 - 4);
                } else if (i1 == 2) {
                    i5 = 13;
                } else if (i1 == 8) {
                    i5 = 1;
                }
                break;
            case 10:
                i10 = 3875;
                i11 = 5123;
                i5 = hasBonus ? 17 : 16;
                if (i1 == 6) {
                    i5 = hasBonus ? 5 : 4;
                } else if (i1 == 4) {
                    i5 = 10 + (i3 - 8);
                } else if (i1 == 5) {
                    i5 = 6 + (i3 - 4);
                } else if (i1 == 9) {
                    i5 = 0;
                } else if (i1 == 11) {
                    i5 = hasBonus ? 3 : 2;
                } else if (i1 == 10) {
                    i5 = hasBonus ? 15 : 14;
                } else if (i1 == 8) {
                    i5 = 1;
                }
                break;
            case 11:
            case 12:
            case 13:
                i10 = 2590 + (i9 - 11);
                break;
            case 14:
                i10 = 1305;
                if (i1 == 10) {
                    i11 = 3074;
                    i5 = 0;
                }
                loadSlot(-1, i, false);
                if (chainIndex >= 0 && chainIndex < patternTable.length) {
                    i10 = 1305 + patternTable[chainIndex];
                }
                break;
            default:
                break;
        }
        // State 1 is also set on cells that were never counted, for example every cell in
        // fillBoard. The clamp keeps activeCount from going negative.
        if (i1 == 1) {
            activeCount--;
            if (activeCount < 0) {
                activeCount = 0;
            }
        }
        // The low byte of cellFlagsA holds the last state passed here. getCellType reads that byte
        // back, so it returns a state and not a tile.
        cellFlagsA[i] &= ~0xff;
        cellFlagsA[i] |= i1;
        cellType = i5;
        cellColor = i11;
        cellBonus = i10;
        animStart = 0;
        animOffsetX = 0;
        animOffsetY = 0;
        // A frame of -1 means no sprite is placed and no area is marked dirty.
        if (i5 >= 0) {
            placeSprite(slotOf(i10), i11, i5, 0, true);
            animOffsetX = super.spriteOffsetX + 0;
            animOffsetY = super.spriteOffsetY + i4;
            loadSpriteBounds(slotOf(i10));
            if (i1 == 7) {
                // For a falling cell the raised sprite position is marked dirty, not the cell
                // itself.
                addDirtyRect(i7 + baseX + animOffsetX, i8 + baseY + animOffsetY, clipW, clipH);
            } else {
                addDirtyRect(i7 + baseX, i8 + baseY, clipW, clipH);
            }
        }
        packCell(i);
    }

    private static int getCellType(int i) {
        return cellFlagsA[i] & 0xff;
    }
}
