import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseScreen {
  // Cell type bitmask.
  private static final int CELL_SOLID = 1;
  private static final int CELL_DIG = 4;
  private static final int CELL_ANIMATED = 512;
  private static final int CELL_WIPE = 1024;
  private static final int CELL_WATER = 4096;

  private static boolean awaitInput;
  private static int levelIndex2;
  private static int moveCount;
  private static int fallbackState;
  private static int fadeStep;
  private static boolean paused2;
  private static String titleText;
  private static String footerText;
  private static int dialogTimer;
  private static int frameDelta;
  private static String[] affordList;
  private static int selectedIndex;
  private static int[] cellFlags;
  private static Image backImage = null;
  private static Image backgroundImage = null;
  private static Image backgroundImage2 = null;
  private static int cameraX;
  private static int cameraY;
  private static boolean dragging;
  private static int hitCounter;
  private static int goalX;
  private static int goalY;
  private static int hintCount;
  private static boolean dirty;
  private static int currentSet;
  private static int activeSprite;
  private static int cursorRow;
  private static int cursorX;
  private static int cursorY;
  private static int actionCode;
  private static int gameState;
  public static int[] scoreTable = new int[16];
  private static int score;
  private static int[] highScores;
  private static int highScoreCursor;
  private static int activePowerFlags;
  private static int savedPowerFlags;
  private static int flagBits;
  private static int livesLeft;
  private static int livesGained;
  private static int timeLimit;
  private static int levelNumber;
  private static int difficultyTier;
  private static boolean hasSpawned;
  private static int timeLeft;
  private static int comboCount;
  private static int stunTimer;
  private static byte[] patternTable;
  private static int patternCount;
  private static boolean sweepVertical;
  private static int bonusTimer;
  private static int currentMode;
  private static int[] cellSpriteIndex;
  private static byte[] cellTileType;
  private static int baseX;
  private static int baseY;
  private static int clipW;
  private static int clipH;
  private static short[] playerXs;
  private static short[] playerYs;
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  private static int mapRows;
  private static int mapCols;
  // Per cell: bits 24-30 layer + 1, bits 16-23 row, bits 8-15 hits + 1, bits 0-7 sprite.
  private static int[] cellData;
  // Per cell: bits 24-31 object slot + 1, bits 20-23 tag, lower bits are flags.
  private static int[] cellFlagData;
  private static int[] cellFlagsA;
  private static int[] cellFlagsB;
  // Effects: bits 24-31 column, bits 16-23 row, bits 8-15 sprite slot, bits 0-7 kind.
  private static int[] cellLayer;
  private static int sweepTop;
  private static int sweepBottom;
  private static int sweepLeft;
  private static int sweepRight;
  private static int boardTop;
  private static int boardBottom;
  private static int boardLeft;
  private static int boardRight;
  private static int matchType;
  private static int goalCount;
  private static int chainCount;
  private static int chainIndex;
  private static int cursorX2;
  private static int slowTimer;
  private static int cellType;
  private static int cellColor;
  private static int cellBonus;
  private static int animStart;
  private static int animOffsetX;
  private static int animOffsetY;
  private static int slideTargetX;
  private static int slideTargetY;
  private static int spawnChance;
  private static int turnCounter;
  private static int bonusStep;
  private static int nextBonusScore;
  private static int hintsLeft;
  private static int eventCooldown;
  private static int threatLevel;
  private static int bonusLives;
  private static byte[] levelInfo;
  private static int[] lastCellPos;
  private static int homeRow;
  private static int homeCol;
  private static boolean armed;

  private void updateCell(int mapIndex, int dt) {
    int hp = getCellHits(mapIndex);
    // Nothing advances on a zero frame time, on solid or wiping cells, or on a cell whose stored
    // hits byte is 0, which reads back as -1.
    if ((dt == 0) || hasCellFlag(mapIndex, CELL_SOLID) || hasCellFlag(mapIndex, CELL_WIPE) || hp < 0) {
      return;
    }

    if (hasCellFlag(mapIndex, CELL_WATER)) {
      // Upper 16 bits hold a countdown reduced by the frame time.
      int rise = (cellFlagsA[mapIndex] >> 0x10) - frameDelta;
      cellFlagsA[mapIndex] &= 0x0000FFFF;
      cellFlagsA[mapIndex] |= rise << 0x10;

      if (rise > 0) {
        return;
      } else {
        setCellFlag(mapIndex, CELL_WATER, false);
      }
    }
    int trow = ((cellData[mapIndex] & 0x00FF0000) >> 0x10);
    // The column is derived from the row. For example, with mapCols 10, index 37 lies in row 3, so
    // it is column 7.
    int tcol = mapIndex - (mapCols * trow);

    unpackCell(mapIndex);
    int type = getCellType(mapIndex);
    boolean hasChar = false;
    if (cellType >= 0) {
      int layer = slotOf(cellBonus);
      placeSprite(layer, cellColor, cellType, animStart, true);
      int cx = tcol * 0x10;
      int cy = trow * 0x10;

      selectSprite(slotOf(cellBonus));

      // Types 7 and 5 draw at an animated offset, so the dirty rectangle must follow that offset
      // or stale pixels stay on screen.
      if ((type == 7) || (type == 5)) {
        addDirtyRect((cx + baseX) + animOffsetX, (cy + baseY) + animOffsetY, clipW, clipH);
      } else {
        addDirtyRect(cx + baseX, cy + baseY, clipW, clipH);
      }

      hasChar = advanceSprite(layer, dt);
      animStart += dt;
      animOffsetX += super.stepX;
      animOffsetY += super.stepY;
    }
    switch (type) {
      case 5 :
        if (!hasChar) {
          clearHint(mapIndex);
          int cLayer = getCellLayer(mapIndex);
          setCellHits(mapIndex, cLayer);
          setCellState(mapIndex, 1, 0, 0);

          if (cLayer >= 0x8) {
            addSlot(mapIndex);
            if (cLayer != 0xa) {
              setCellObject(mapIndex, addSprite(tcol * 0x10, trow * 0x10, 0x3, 0x0, 0x0));
              if (cLayer == 0xe) {
                loadSlot(-1, cursorX, false);
                cursorX2 = cursorY;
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
            placeBlock(mapIndex, trow + 1, tcol, false);
          }

          if (hasCellFlag(mapIndex, CELL_ANIMATED) && !hasCellFlag(mapIndex, 128) && !hasCellFlag(mapIndex, CELL_WIPE)) {
            settleCell(trow, tcol);
          }
          if ((hp == 10) && ((type == 1))) {
            bonusTimer += dt;
            if (bonusTimer > 1000) {
              bonusTimer = 0;
              setCellState(mapIndex, 0xa, 0, 0);
            }
          } else if ((type == 2) && !hasChar) {
            setCellState(mapIndex, 1, 0, 0);
          }
        }
        break;

      case 8 :
        if (!hasChar) {
          if (hasStatus(0x40000)) {
            setCellState(mapIndex, 1, 0, 0);
            if (hp < 0x8) {
              setCellHits(mapIndex, -1);
            }
            setCellFlag(mapIndex, 0x40000, false);
          } else {
            addSlot(mapIndex);
            setCellHits(mapIndex, (cellFlagsA[mapIndex] & 0xFF00) >> 0x8);
            setCellState(mapIndex, 0x9, 0, 0);
          }
        }
        break;

      case 7 :
        // Two-stage countdown kept in the upper 16 bits of cellFlagsA and then cellFlagsB. The B
        // stage runs only once A has reached zero, and the lower 16 bits of each word are
        // preserved.
        int sinkedA = (cellFlagsA[mapIndex] >> 0x10) - frameDelta;

        if (sinkedA <= 0) {
          sinkedA = 0;
          // The low 16 bits of cellFlagsB are a signed rate scaled by 256. For example, a rate of
          // 128 with frameDelta 40 removes 20 per frame, and Math.max keeps the step at least 1 so
          // the countdown always ends.
          int sinkedB = (cellFlagsB[mapIndex] >> 0x10) - Math.max(1,(((short) (cellFlagsB[mapIndex]) * frameDelta) >> 8));
          if (sinkedB <= 0) {
            sinkedB = 0;

            setCellState(mapIndex, 0x1, 0, 0);

            if ((trow + 1) < mapRows) {
              placeBlock(mapIndex, trow + 1, tcol, false);
            }
            setStatus(0x10, true);
          }
          // The remaining B count lifts the drawn cell upward by that many pixels, and it reaches
          // 0 in the same frame the cell returns to state 1.
          animOffsetY = -sinkedB;

          cellFlagsB[mapIndex] &= 0x0000FFFF;
          cellFlagsB[mapIndex] |= sinkedB << 0x10;
        }

        cellFlagsA[mapIndex] &= 0x0000FFFF;
        cellFlagsA[mapIndex] |= sinkedA << 0x10;
        break;

      case 9 :
      case 4 :
        if (!hasChar) {
          setCellState(mapIndex, 0x1, 0, 0);
          if (type == 9 && isSpecialMode() && goalCount > 0) {
            boolean fx = false;

            if(((hp == 14) && hasPowerFlagSet(0x4))
            || ((hp == 8) && hasPowerFlagSet(0x800))
            || ((hp == 9) && hasPowerFlagSet(0x1000))
            || ((hp == 10) && hasPowerFlagSet(0x2000)))
            {
              fx = true;
            }
            if (fx) {
              // Hits 8, 9 and 10 map to 0x56, 0x57 and 0x58. Hits 14 would give 0x5C, so it is
              // replaced below.
              int sndId = 0x56 + (hp - 8);

              if (hp == 0xe) {
                sndId = 0x59;
              }

              pushHistory(sndId, false);
              lastCellPos[0] = tcol * 0x10;
              lastCellPos[1] = trow * 0x10;
            }
          }
        }
        break;

      case 6 :
        if (!hasChar) {
          if (hp == 0xa) {
            if (sweepVertical) {
              // The sweep range is clamped to the map and skips the source cell. Only open cells
              // that still have hits are set to state 6, which lets the effect pass along the
              // line.
              int by = Math.max(sweepTop, 0);
              int ey = Math.min(sweepBottom, mapRows - 1);

              for (int by2 = by; by2 <= ey; by2++) {
                if (by2 != trow) {
                  int tmp = (by2 * mapCols) + tcol;
                  if (!isBlocked(tmp, 0, 0)) {
                    if (getCellHits(tmp) >= 0) {
                      setCellState(tmp, 0x6, 0, 0);
                    }
                  }
                }
              }
            } else {
              int bx = Math.max(sweepLeft, 0);
              int ex = Math.min(sweepRight, mapCols - 1);

              for (int bx2 = bx; bx2 <= ex; bx2++) {
                if (bx2 != tcol) {
                  int tmp = (trow * mapCols) + bx2;
                  if (!isBlocked(tmp, 0, 0) && getCellHits(tmp) >= 0) {
                    setCellState(tmp, 0x6, 0x0, 0x0);
                  }
                }
              }
            }
            setCellState(mapIndex, 0xb, 0, 0);
          } else {
            releaseBlock(mapIndex, false);
            clearHint(mapIndex);

            switch (hp) {
              case 0xb :
              case 0xc :
              case 0xd :
                // Hits 0xb, 0xc and 0xd spawn pickups 5, 6 and 7.
                spawnPickup(0x5 + (hp - 0xb), -1);
                break;

              case 0x8 :
                // Adds 30000 ms, capped at timeLimit seconds converted to milliseconds.
                timeLeft += 30000;
                int max = (timeLimit * 1000);
                if (timeLeft >= max) {
                  timeLeft = max;
                }

                setStatus(0x400000, true);
                currentMode = 6;
                hasSpawned = true;
                break;

              case 0x9 :
                addLives(0x1, 0);

                // Takes back the life just gained, so livesLeft plus livesGained does not exceed
                // 9.
                if ((livesGained + livesLeft) > 9) {
                  livesGained--;
                }
                break;
            }

            setStatus(0x20, true);
            setCellState(mapIndex, 0x1, 0x0, 0x1);
          }
        }
        break;

      case 0xa :
        if (hp == 0xe) {
          loadSlot(-1, mapIndex, false);
          // chainCount acts here as a one-shot gate. Once it is set to 1, the pattern does not
          // advance again until the type 1 timer below resets it to 0.
          if ((animStart >= 0x190) && (chainCount == 0x0)) {
            chainCount = 1;
            chainIndex++;
            // chainIndex cycles through the first patternCount entries of patternTable.
            if (chainIndex >= patternCount) {
              chainIndex = 0;
            }

            cellBonus = 0;
            switch (patternTable[chainIndex]) {
              case 0x5 :
                cellBonus = 0xa1e;
                break;

              case 0x6 :
                cellBonus = 0xb1f;
                break;

              case 0x7 :
                cellBonus = 0xc20;
                break;

              default :
                cellBonus = 0x519 + patternTable[chainIndex];
                break;
            }
          }
          // Pairs with the loadSlot call above, so the current slot is stored only when it was
          // loaded.
          storeCurrentSlot();
        }

        if (!hasChar) {
          if (hp == 0xa) {
            // Each completed cycle flips the sweep axis, and the new axis is passed on as the
            // second state argument.
            sweepVertical = !sweepVertical;
            setCellState(mapIndex, 0x1, (sweepVertical) ? 1 : 0, 0x0);
          } else if (hp == 0xe) {
            setCellState(mapIndex, 0x1, 0, 0);
          }
        }
        break;

      case 0xb :
        if (!hasChar && (hp == 0xa)) {
          clearHint(mapIndex);
          releaseBlock(mapIndex, false);
          setCellState(mapIndex, 0x1, 0x0, 0x1);
        }
        break;
    }
    // For type 1 cells with 14 hits, chainCount accumulates milliseconds. After 1000 it switches
    // the cell to state 0xa and clears the counter, which also reopens the gate used in case 0xa.
    if (hp == 0xe) {
      if (type == 0x1) {
        loadSlot(-1, mapIndex, false);

        chainCount += dt;
        if (chainCount >= 1000) {
          setCellState(mapIndex, 0xa, 0, 0);
          chainCount = 0;
        }

        storeCurrentSlot();
      }
    }
    int objectSlot;

    if (hasCellFlag(mapIndex, 8192)) {
      objectSlot = getCellObject(mapIndex);
      // Only object slots 0 to 63 are written. An unset slot reads as -1 and is skipped.
      if ((objectSlot >= 0) && (objectSlot < 64)) {
        playerXs[objectSlot] = (short) ((tcol * 0x10) + animOffsetX);
        playerYs[objectSlot] = (short) ((trow * 0x10) + animOffsetY);
      }
    }
    if (type != 1) {
      int cx = tcol * 0x10;
      int cy = trow * 0x10;
      objectSlot = slotOf(cellBonus);

      selectSprite(objectSlot);

      if ((type == 7) || (type == 5)) {
        addDirtyRect((cx + baseX) + animOffsetX, (cy + baseY) + animOffsetY, clipW, clipH);
      } else {
        addDirtyRect(cx + baseX, cy + baseY, clipW, clipH);
      }
    }
    removeSlot(mapIndex);

    // The dig sprite's rectangle is marked before and after advancing its frame, so both the old
    // and the new frame get redrawn.
    if (hasCellFlag(mapIndex, CELL_DIG)) {
      int cx = tcol * 0x10;
      int cy = trow * 0x10;
      objectSlot = slotOf(0x1032);

      selectSprite(objectSlot);
      addDirtyRect(cx + baseX, cy + baseY, clipW, clipH);

      advanceSprite(objectSlot, dt);
      objectSlot = slotOf(0x1032);
      selectSprite(objectSlot);
      addDirtyRect(cx + baseX, cy + baseY, clipW, clipH);

      objectSlot = slotOf(0x0436);
      selectSprite(objectSlot);
      addDirtyRect(cx + baseX, cy + baseY, clipW, clipH);
    }
  }

  private void drawCell(Graphics graphics, int mapIndex, boolean isLowPassState) {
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
    if (hasCellFlag(mapIndex, CELL_DIG)) {
      drawSprite(slotOf(0x0436), graphics, cellX - cameraX, cellY - cameraY, 0x0);
    }
    if (hasCellFlag(mapIndex, 262144)) {
      int hp = getCellHits(mapIndex);
      // The cell sprite is drawn while its hits are 0 to 7, or whenever the caller requests the
      // low-pass state.
      if (((hp >= 0) && (hp < 0x8)) || isLowPassState) {
        int layer = slotOf(cellBonus);
        Sprite[] oam = getSpriteGroup(cellTileType[layer]);

        if (cellType >= 0) {
          placeSprite(layer, cellColor, cellType, animStart, false);
          drawTiles(graphics, oam, cellSpriteIndex[layer], (cellX + animOffsetX) - cameraX, (cellY + animOffsetY) - cameraY, 0x0);
        } else {
          oam[0].draw(graphics, (cellX + animOffsetX) - cameraX, (cellY + animOffsetX) - cameraY, 0x0);
        }
        if (hasStatus(0x4000) && hasCellFlag(mapIndex, CELL_WIPE)) {
          paintOverlay(graphics, 0x0);
        }
      }
    }
    if (hasCellFlag(mapIndex, CELL_DIG)) {
      drawSprite(slotOf(0x1032), graphics, cellX - cameraX, cellY - cameraY, 0x0);
    }
  }

  private void drawEffect(Graphics graphics, int cellIndex) {
    // A zero entry is a free effect slot, and an entry whose kind byte is 0 draws nothing.
    if (cellLayer[cellIndex] == 0) {
      return;
    }

    if ((cellLayer[cellIndex] & 0x00FF) == 0) {
      return;
    }

    int trow = (cellLayer[cellIndex] & 0x00FF0000) >> 0x10;
    int tcol = (cellLayer[cellIndex] & 0xFF000000) >> 0x18;

    if (!hasCellFlag((trow * mapCols) + tcol, 32768)) {
      return;
    }

    int cellX = tcol * 0x10;
    int cellY = trow * 0x10;

    if (!isNearScreen(cellX, cellY)) {
      return;
    }

    int slot = (cellLayer[cellIndex] & 0x0000FF00) >> 0x8;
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
      for (int k = 0; k < cellLayer.length; k++) {
        if (cellLayer[k] == 0) {
          int val = 0;
          val |= col << 0x18;
          val |= row << 0x10;
          val |= (slot + frame) << 0x8;
          val |= kind & 0x000000FF;

          cellLayer[k] = val;

          return;
        }
      }
    }
  }

  /**
   * Removes only the first effect found at this row and column.
   */
  private static void removeEffect(int row, int col) {
    for (int k = 0; k < cellLayer.length; k++) {
      if (cellLayer[k] > 0) {
        int c1 = (cellLayer[k] & 0x00FF0000) >> 0x10;
        int c2 = (cellLayer[k] & 0xFF000000) >> 0x18;
        if ((c1 == row) && (c2 == col)) {
          cellLayer[k] = 0;
          return;
        }
      }
    }
  }

  // Cell property & query accessor helpers.
  private static void setCellTag(int cellIndex, int typeFlag) {
    // The tag occupies bits 20 to 23 and must fit in 4 bits. Passing -1 leaves the tag empty and
    // clears flag 0x4000, which drawing and blocking checks rely on.
    cellFlagData[cellIndex] &= 0xFF0FFFFF;

    int trigger = (typeFlag != -1) ? 1 : 0;
    if (trigger != 0) {
      cellFlagData[cellIndex] |= typeFlag << 0x14;
    }

    setCellFlag(cellIndex, 0x4000, trigger != 0);
  }

  private static void setCellLayer(int cellIndex, int layer) {
    // The top bit is preserved. The layer is stored plus one, so -1 stores 0, and values from -1
    // to 126 round-trip.
    cellData[cellIndex] &= 0x80FFFFFF;
    cellData[cellIndex] |= (layer + 1) << 0x18;
  }

  private static int getCellLayer(int cellIndex) {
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

  private static void setCellHits(int cellIndex, int hp) {
    // Stored plus one, so -1 means no hits. Values from -1 to 254 fit the byte.
    hp += 0x1;

    cellData[cellIndex] &= 0xFFFF00FF;
    cellData[cellIndex] |= hp << 0x8;
  }

  private static int getCellHits(int cellIndex) {
    return (cellIndex >= 0) && (cellIndex < cellData.length) ? ((cellData[cellIndex] & 0x0000FF00) >> 0x8) - 0x1 : -1;
  }

  private static int getCellHitsAt(int row, int col) {
    return getCellHits(((row) * mapCols) + col);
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
  private static void setFlagArea(int minX, int minY, int maxX, int maxY, int size, int type, boolean enable) {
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

    int row1 = minY >> 0x4;
    int row2 = minX >> 0x4;
    int col1 = row1;
    int col2 = row2;

    if (minY != maxY) {
      if (maxY < 0) {
        maxY = 0;
      }
      if (maxY >= mapPixelHeight) {
        maxY = mapPixelHeight - 1;
      }
      col1 = maxY >> 0x4;
    }

    if (minX != maxX) {
      if (maxX < 0) {
        maxX = 0;
      }
      if (maxX >= mapPixelWidth) {
        maxX = mapPixelWidth - 1;
      }
      col2 = maxX >> 0x4;
    }

    // row1 to col1 bound the rows, and row2 to col2 bound the columns.
    for (int row = row1; row <= col1; row++) {
      for (int col = row2; col <= col2; col++) {
        setCellFlag(row * mapCols + col, type, enable);
      }
    }
  }

  // Tile / cell type & behaviour helpers.
  private boolean isSpecialTile(int tileKind) {
    boolean handled = false;

    switch (tileKind) {
      case 0 :
        if (!hasFlagAt(5, 1) && hintsLeft != 0) {
          if (setAction(7, false)) {
            handled = true;
          } else if (!isAttacking() && tryMoveTo(homeRow, homeCol, true)) {
            armed = true;
            setAction(4, false);
            handled = true;
          }
        }
        break;

      case 1 :
        if (!hasFlagAt(6, 1)) {
          comboCount = 0;
          setBlockFlag(6, 1, true);
        }

        setStatus(0x400, true);
        stunTimer = 0;
        handled = true;
        break;

      case 2 :
        if (!hasFlagAt(7, 1) && (getAction() == 1) && !dragging) {
          setBlockFlag(7, 1, true);
          setMode(1000);
          setStatus(0x40000, true);
          slowTimer = 1000;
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

    return hasCellFlag(mapIndex, CELL_SOLID) || hasCellFlag(mapIndex, 16384) || hasCellFlag(mapIndex, CELL_WIPE);
  }

  /**
   * slideTargetX holds a row and slideTargetY a column. Directions 6 and 5 step +1 through rows
   * and columns, and directions 1 and 2 step -1.
   */
  private boolean findTarget(int row, int col, int direction) {
    slideTargetX = row;
    slideTargetY = col;
    boolean wallFound = false;
    int moveHorizontal = (direction == 0x5) ? 1 : -1;
    int moveVertical = (direction == 0x6) ? 1 : -1;

    if ((direction == 0x6) || (direction == 0x1)) {
      boolean pastEnd = (row > boardBottom) || ((direction == 0x6) && isBlocked(-1, row, col));
      boolean pastStart = (row < boardTop) || ((direction == 0x1) && isBlocked(-1, row, col));

      // Returns true only when a vertical scan leaves the board without finding an open cell.
      if (pastEnd || pastStart) {
        wallFound = true;
        while ((slideTargetX >= boardTop) && (slideTargetX <= boardBottom)) {
          if (!isBlocked(-1, slideTargetX, slideTargetY)) {
            wallFound = false;
            break;
          }
          slideTargetX += moveVertical;
        }
      }
    }
    if ((direction == 0x2) || (direction == 0x5)) {
      boolean pastEnd = (col > boardRight) || ((direction == 0x5) && isBlocked(-1, row, col));
      boolean pastStart = (col < boardLeft) || ((direction == 0x2) && isBlocked(-1, row, col));

      if (pastEnd || pastStart) {
        boolean allBlocked = true;
        while ((slideTargetY >= boardLeft) && (slideTargetY <= boardRight)) {
          if (!isBlocked(-1, slideTargetX, slideTargetY)) {
            allBlocked = false;
            break;
          }
          slideTargetY += moveHorizontal;
        }

        // When every cell in the scanned horizontal run is blocked, the search restarts at the
        // opposite edge.
        if (allBlocked) {
          // Restart from the opposite edge and step over blocked cells.
          slideTargetY = (moveHorizontal == -1) ? boardRight : boardLeft;

          // Steps over at most 11 blocked cells, so the target can still be a blocked cell.
          for (int k = 0xa; k >= 0 && isBlocked(-1, slideTargetX, slideTargetY); k--) {
            slideTargetY += moveHorizontal;
          }
        }
      }
    }

    return wallFound;
  }

  private static void setSetFlag(int set, boolean enable) {
    if (set == 0) {
      setStatus(0x20000000, enable);
    }

    if (enable) {
      currentSet = set;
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

      highScoreCursor = insertIndex;
      saveScores(1);
    }
  }

  private static void maybeSpawnBonus() {
    // Bonuses start only after level 3.
    if (levelNumber <= 3) {
      return;
    }

    // The bonus threshold grows by a widening step. For example, a threshold of 10000 with a step
    // of 10000 becomes 20000 with a step of 15000.
    if (score >= nextBonusScore) {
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

  private boolean hasPowerFlagSet(int flag) {
    return ((activePowerFlags & flag) != 0 && isSpecialMode());
  }

  private static void setPowerFlag(int flag, boolean enable) {
    activePowerFlags &= ~flag;
    if (enable) {
      activePowerFlags |= flag;
    }
  }

  /**
   * Once advanceTimer sets 0x80000000 on reaching level 5, special mode stays off even if 0x80000
   * is set again.
   */
  private static boolean isSpecialMode() {
    return hasStatus(0x80000) && !hasStatus(0x80000000);
  }

  private static void advanceTimer() {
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

  private void chooseNextPattern(int pattern) {
    gameState++;

    // gameState wraps through 0 to 14.
    if (gameState >= 15) {
      gameState = 0;
    }

    turnCounter--;
    matchType = pattern;

    // matchType is -1 here, so any non-negative draw ends the loop on its first pass.
    if (matchType == -1) {
      int maxType = 3;
      if ((difficultyTier >= 5) && (difficultyTier <= 9)) {
        maxType = 4;
      } else if ((difficultyTier >= 10) && (difficultyTier <= 14)) {
        maxType = 6;
      }
      while (true) {
        int newMatchType = randomInRange(0x0, maxType);

        if (newMatchType != matchType) {
          matchType = newMatchType;
          break;
        }
      }
      // Low tiers in special mode always use type 0.
      if ((difficultyTier < 6) && isSpecialMode()) {
        matchType = 0;
      }
    }

    resetState(0x8, 0x2);
  }

  private static void randomizeEvents() {
    // Keeps the power flags from before this roll.
    savedPowerFlags = activePowerFlags;

    flagBits = 0;
    threatLevel = 0;
    bonusLives = 0;
    setStatus(0x1000000, false);
    patternCount = 5;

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
        int bonus2 = 0x0;
        int bonus3 = 0x0;
        // From level 20 the upper bound rises by level / 20, and from level 30 the lower bound
        // rises by level / 30. For example, level 45 adds 2 to the top and 1 to the bottom.
        if (levelNumber >= 0x14) {
          bonus3 += levelNumber / 0x14;
        }
        if (levelNumber >= 0x1e) {
          bonus2 += levelNumber / 0x1e;
        }
        threatLevel = randomInRange(lowRange + bonus2, highRange + bonus3);
      }
    }
  }

}
