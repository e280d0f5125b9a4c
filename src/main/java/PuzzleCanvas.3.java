import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Puzzle game screen: menus, statistics, popups and the playing field.
public final class PuzzleCanvas extends BaseCanvas {
    private static int menuState;
    private static int tickCount;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static String currentText;
    private static String nextText;
    private static int frameTime;
    private static String[] wrappedLines;
    private static int wrappedLineCount;
    private static int[] popupItems;
    private static Image backgroundStrip = null;
    private static Image popupStrip = null;
    private static int cameraX;
    private static int cameraY;
    private static boolean fullRedrawRequested;
    private static int shakeTime;
    private static int shakeOffset;
    private static int selectedItem;
    private static int itemCount;
    private static String menuTitle;
    private static int scrollTop;
    private static byte[] menuItems;
    private static boolean textVisible;
    private static int messagePhase;
    private static boolean messageShown;
    private static int activeFont;
    private static int scanlineColor;
    private static int contentTop;
    private static int contentHeight;
    private static int gamePhase;
    private static int hintCount;
    private static int moveCount;
    private static int timeBonus;
    private static int levelScore;

    /**
     * Play statistics: 0..7 for the current level, 8..15 for all levels.
     */
    public static int[] statistics = new int[16];
    private static int totalScore;
    private static int[] highScores;
    private static int newScoreRank;
    private static boolean highlightVisible;
    private static int levelIndex;
    private static int cursorRadius;
    private static boolean decorationsOnTop;
    private static int decorationCount;
    private static SpriteImage[] decorationSprites;
    private static short[] decorationFrames;
    private static short[] decorationX;
    private static short[] decorationY;
    private static int bonusCount;
    private static String bonusText;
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
     * Pieces of the title frame: 4 left end, 5 right end, 6 middle.
     */
    private static SpriteImage[] frameParts;
    private static int[] frameBounds;
    private static int layoutTop;
    private static int layoutHeight;
    private static int mapWidth;
    private static int[] tileData;
    private static int[] selectedTiles;
    private static int[] markers;
    private static int firstRow;
    private static int lastRow;
    private static int firstCol;
    private static int lastCol;
    private static int cursorX;
    private static int cursorY;
    private static int fontHeight;
    private static int scrollBarX;
    private static int scrollBarY;
    private static int scrollBarRight;
    private static int scrollBarHeight;
    private static String[] textLines;
    private static int scrollBarTotal;
    private static int scrollBarPos;
    private static boolean scrollAtEnd;
    private static int timeSeconds;
    private static int timeMinutes;

    /**
     * Draws a menu screen: item list, high score table, text list or a text page.
     */
    private void drawMenuScreen(Graphics graphics) {
        beginPaint();
        setFont(2);
        drawBackground(graphics);
        if (findAnim(516) != -1) {
            drawAnim(findAnim(516), graphics, 0, 0, 0);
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
                        layoutAnim(findAnim(516));
                        reserved = layoutTop + layoutHeight - contentTop;
                        listTop = contentTop + reserved;
                    } else {
                        listTop = titleY + fontHeight;
                        reserved = fontHeight << 1;
                    }
                    int listHeight = contentHeight - reserved;
                    if (findAnim(570) != -1) {
                        listHeight -= getAnimHeight(findAnim(570));
                    }
                    // visibleRows is how many items of lineStep height fit. For example, a
                    // listHeight of 100 with lineStep 18 gives 5 rows.
                    int visibleRows = listHeight / lineStep;
                    // keep the selected item inside the visible rows
                    if (selectedItem + 2 > scrollTop + visibleRows) {
                        // One item below the selection is kept in view. With 5 visible rows,
                        // selecting item 6 from scrollTop 0 gives 6+2-5 = 3, showing items 3 to 7.
                        scrollTop = selectedItem + 2 - visibleRows;
                    }
                    // One item above the selection is kept in view where possible. Selecting item
                    // 0 gives -1, which the clamp below raises to 0.
                    if (selectedItem <= scrollTop) {
                        scrollTop = selectedItem - 1;
                    }
                    // The clamp keeps the last page full. When there are fewer items than rows,
                    // min gives a negative value and max turns it into 0.
                    scrollTop = Math.max(0, Math.min(scrollTop, itemCount - visibleRows));
                    int y = listTop + ((fontHeight >> 1) + 0);
                    if (findAnim(570) != -1) {
                        y += getAnimHeight(findAnim(570));
                        // Room for the up arrow is left above the first item only when the list is
                        // longer than the rows that fit.
                        if (visibleRows < itemCount) {
                            y += getAnimHeight(findAnim(570));
                        }
                    }
                    int upArrowY = y - halfLine;
                    int bottom = y + listHeight;
                    int downArrowY = upArrowY;
                    for (int item = scrollTop; item < itemCount; item++) {
                        // Items that would cross the bottom are skipped but still advance y.
                        // downArrowY ends below the last item actually drawn.
                        if (y + lineStep <= bottom) {
                            drawMenuItem(graphics, getText(menuItems[item]), 0, y, 0, item == selectedItem);
                            downArrowY = y + halfLine;
                        }
                        y += lineStep;
                    }
                    if (visibleRows < itemCount && textVisible) {
                        if (scrollTop > 0 && findAnim(570) != -1) {
                            updateAnim(findAnim(570), frameTime);
                            drawAnim(findAnim(570), graphics, 88, upArrowY, 0);
                        }
                        if (scrollTop + visibleRows < itemCount && findAnim(571) != -1) {
                            updateAnim(findAnim(571), frameTime);
                            drawAnim(findAnim(571), graphics, 88, downArrowY + 3, 0);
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
                    setFont(1);
                    int headerY = titleY + (fontHeight << 1);
                    drawTitle(graphics, getText(52), 88, -8, headerY);
                    drawTitle(graphics, getText(53), 88, 88, headerY);
                    int y;
                    scrollBarY = y = headerY + (fontHeight + 4);
                    int bottom = contentHeight + contentTop + 10;
                    scrollAtEnd = false;
                    scrollBarHeight = 0;
                    int rank;
                    // At most 10 ranks are shown, starting at scrollBarPos, while rows still fit
                    // above the bottom.
                    for (rank = scrollBarPos; rank < 10 && y + fontHeight < bottom; rank++) {
                        // scrollAtEnd records that the last rank was reached in this frame.
                        if (rank == 9) {
                            scrollAtEnd = true;
                        }
                        scrollBarHeight += fontHeight + 1;
                        // a new high score blinks
                        if (menuState == 13 && rank == newScoreRank && !highlightVisible) {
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
                    if (scrollBarPos == 0 && scrollAtEnd) {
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
                    setFont(1);
                    drawTextLines(graphics, textLines, true, false, 0, 4);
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
                drawWrappedText(graphics, (208 - fontHeight * wrappedLineCount >> 1) - (fontHeight >> 1));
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
        setFont(2);
        int y;
        // Every line is placed relative to startY, so changing statsScroll moves the whole page.
        int startY = y = contentTop + fontHeight - statsScroll;
        int endY;
        if (menuState == 6) {
            StringBuffer buffer;
            (buffer = new StringBuffer(getText(61))).append("  ").append(levelIndex + 1);
            drawTitle(graphics, buffer.toString(), 172, 0, y);
            int lineY = y + fontHeight;
            setFont(1);
            drawString(graphics, getText(37), 6, lineY, 20);
            StringBuffer buffer2 = new StringBuffer();
            // When flag 16777216 is set, no time is shown and the bonus line uses text 50 instead
            // of 45.
            if (isFlagSet(16777216)) {
                buffer2.append("--:--");
            } else {
                splitTime(statistics[0]);
                buffer2.append(timeMinutes).append(":");
                if (timeSeconds < 10) {
                    buffer2.append("0");
                }
                buffer2.append(timeSeconds);
            }
            String timeText = buffer2.toString();
            drawString(graphics, timeText, 172 - stringWidth(timeText) - 8 - 2, lineY, 20);
            for (int stat = 1; stat < 8; stat++) {
                lineY += fontHeight;
                drawStatLine(graphics, getText(38 + stat - 1), statistics[stat], 172, lineY);
            }
            int barY = lineY + (fontHeight + (fontHeight >> 1));
            drawCenteredBar(graphics, barY, 28);
            int bonusY = barY + fontHeight;
            String bonusLabel = getText(45);
            if (isFlagSet(16777216)) {
                bonusLabel = getText(50);
            }
            drawStatLine(graphics, bonusLabel, timeBonus, 172, bonusY);
            int movesY = bonusY + fontHeight;
            drawStatLine(graphics, getText(46), moveCount, 172, movesY);
            int hintsY = movesY + fontHeight;
            drawStatLine(graphics, getText(47), hintCount, 172, hintsY);
            int scoreY = hintsY + fontHeight;
            // Scores are capped at 999999 so they fit in six digits.
            drawStatLine(graphics, getText(48), Math.min(levelScore, 999999), 172, scoreY);
            endY = scoreY + (fontHeight << 1);
            drawStatLine(graphics, getText(49), Math.min(totalScore, 999999), 172, endY);
        } else {
            drawTitle(graphics, getText(34), 172, 0, y);
            int lineY = y + fontHeight;
            setFont(1);
            drawString(graphics, getText(51), 6, lineY, 20);
            splitTime(statistics[8]);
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
                drawStatLine(graphics, getText(38 + stat - 1), statistics[stat + 8], 172, lineY);
            }
            int barY = lineY + (fontHeight + (fontHeight >> 1));
            drawCenteredBar(graphics, barY, 28);
            endY = barY + fontHeight;
            drawStatLine(graphics, getText(48), Math.min(totalScore, 999999), 172, endY);
            if (bonusCount > 0) {
                // The bonus text is wrapped only once, while wrappedLines[0] is still null.
                if (wrappedLines[0] == null) {
                    wrappedLineCount = wrapText(bonusText, wrappedLines, 160);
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
            scrollBarPos = statsScroll;
            scrollBarY = contentTop;
            scrollBarHeight = contentHeight;
            scrollBarTotal = statsHeight;
            scrollBarX = 4;
            scrollBarRight = 159;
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
        if (gamePhase != 5 && gamePhase != 6 || super.forceRedraw) {
            updateView(0, 0, 0, 0);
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
            if (!super.forceRedraw && !fullRedrawRequested && !isFlagSet(65536) && !isFlagSet(128) && dirtyCount < 16) {
                // redraw only the dirty rectangles
                alignDirtyRects();
                for (int rect = 0; rect < dirtyCount; rect++) {
                    // The tiles under the rectangle are marked with 32768 before drawing. The mark
                    // is cleared for the visible range at the end of the frame.
                    markTileRect(dirtyX[rect], dirtyY[rect], dirtyX[rect] + dirtyWidth[rect] - 1, dirtyY[rect] + dirtyHeight[rect] - 1, 0, 32768, true);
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
                    drawMapBuffer(graphics);
                }
                setClip(graphics, 0, 0, 176, 154);
            } else {
                markTiles(firstRow, lastRow, firstCol, lastCol, 32768, true);
                setClip(graphics, 0, 0, 176, 154);
                drawMapBuffer(graphics);
            }
            if (!decorationsOnTop) {
                drawDecorations(graphics);
            }
            for (int marker = 0; marker < markers.length; marker++) {
                drawMarker(graphics, marker);
            }
            drawLayer(graphics, 0);
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    drawTile(graphics, row * mapWidth + col, false);
                }
            }
            for (int slot = 0; slot < 8; slot++) {
                if (selectedTiles[slot] != -1) {
                    drawTile(graphics, selectedTiles[slot], true);
                }
            }
            if (!isFlagSet(4)) {
                drawAnim(findAnim(1047), graphics, -cameraX, -cameraY, 0);
                drawAnim(findAnim(1048), graphics, -cameraX, -cameraY, 0);
            }
            drawCursor(graphics);
            if (isMode(6, 1)) {
                graphics.setColor(0);
                // The cursor position has 8 fractional bits, so >>8 gives whole pixels.
                int centerX = cursorX >> 8;
                int centerY = cursorY >> 8;
                int left = centerX - cursorRadius + 8;
                int top = centerY - cursorRadius + 8;
                int right = centerX + cursorRadius + 8;
                int bottom = centerY + cursorRadius + 8;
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
            drawAnim(findAnim(1046), graphics, -cameraX, -cameraY, 0);
            if (isMode(6, 1)) {
                drawAnim(findAnim(1064), graphics, -cameraX, -cameraY, 0);
            }
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (hasTileFlag(row, col, 16384)) {
                        int tileX = col * 16;
                        int tileY = row * 16;
                        int tile = row * mapWidth + col;
                        // Bits 20 to 23 of the tile word select the frame of the flag animation.
                        // For example, 0x300000 gives variant 3.
                        int variant = (tileData[tile] & 0xf00000) >> 20;
                        int anim = findAnim(4409);
                        setAnimFrame(anim, 5120, 0 + variant, true);
                        drawAnim(anim, graphics, tileX - cameraX, tileY - cameraY, 0);
                    }
                }
            }
            if (decorationsOnTop) {
                drawDecorations(graphics);
            }
            drawLayer(graphics, 1);
            // shakeTime is decreased only after drawing, so the translation is undone with the
            // same offset it was applied with.
            if (shakeTime > 0) {
                shakeTime -= frameTime;
                graphics.translate(0, -18 - shakeOffset);
                // Flag 128 stays set while shaking continues and is cleared on the frame it ends.
                setFlag(128, shakeTime > 0);
            } else {
                graphics.translate(0, -18);
            }
            resetClip(graphics);
            drawScanlines(graphics);
            SpriteImage[] hudSprites = getSpriteSet(3);
            if (isFlagSet(1)) {
                drawAnim(findAnim(256), graphics, 0, 0, 0);
                setFlag(1, false);
            }
            if (isFlagSet(2)) {
                drawAnim(findAnim(258), graphics, 0, 0, 0);
                hudSprites[28].draw(graphics, 0, 208, 0);
                setFlag(2, false);
            }
            drawAnim(findAnim(259), graphics, 0, 0, 0);
            hudSprites[29].draw(graphics, 0, 208, 0);
            drawAnim(findAnim(257), graphics, 0, 0, 0);
            hudSprites[7].draw(graphics, 0, 0, 0);
            hudSprites[9].draw(graphics, 0, 0, 0);
            if (isOverlayActive()) {
                drawOverlay(graphics, 1);
            }
            drawOverlay(graphics, 2);
            drawEffects(graphics);
            drawAnim(findAnim(786), graphics, 0, 0, 0);
            if (messageShown) {
                drawMessageBox(graphics, 77);
                if (messagePhase == 1) {
                    setFont(2);
                    switch (gamePhase) {
                        case 7:
                        case 9:
                            {
                                int titleId = 61;
                                if (gamePhase == 9) {
                                    titleId = 35;
                                }
                                String title = getText(titleId);
                                int titleX = 176 - stringWidth(title) >> 1;
                                int titleY = 77 + (38 - (fontHeight << 1) >> 1);
                                drawString(graphics, title, titleX, titleY + 0, 20);
                                int subtitleY = titleY + fontHeight;
                                getText(33);
                                int subtitleId = 33;
                                if (gamePhase == 9) {
                                    subtitleId = 36;
                                }
                                String subtitle = getText(subtitleId);
                                drawString(graphics, subtitle, 176 - stringWidth(subtitle) >> 1, subtitleY + 0, 20);
                                break;
                            }
                        case 8:
                            {
                                String text = getText(34 + gamePhase - 8);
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
            if (gamePhase == 5 || gamePhase == 6) {
                drawPopupMenu(graphics);
            }
            // This clears the 32768 marks set while drawing the field, so the next frame starts
            // without marked tiles.
            markTiles(firstRow, lastRow, firstCol, lastCol, 32768, false);
            return;
        }
        drawPopupMenu(graphics);
    }

    /**
     * Draws the popup box: a waiting text, or a titled list of choices.
     */
    private void drawPopupMenu(Graphics graphics) {
        setFont(1);
        // Each of the title and the items takes fontHeight + 2, and each item adds 2 more. For
        // example, fontHeight 12 with 3 items gives 14*4 + 6 = 62, and boxTop = (208 - 62) / 2 - 6
        // = 67.
        int boxHeight = (fontHeight + 2) * (itemCount + 1) + 2 * itemCount;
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
        if (gamePhase == 6) {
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
        if (popupItems != null) {
            int y = titleY + fontHeight + 10;
            for (int item = 0; item < itemCount; item++) {
                String text;
                // Items whose text is null are skipped without taking a row.
                if ((text = getText(popupItems[item])) != null) {
                    drawMenuItem(graphics, text, 0, y, 0, item == selectedItem);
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
                if (BaseCanvas.intersects(x, y, width, height, dirtyX[rect] - 8, dirtyY[rect] - 8, dirtyWidth[rect] + 16, dirtyHeight[rect] + 16)) {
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
        fillScreen(graphics, -16777216);
        resetClip(graphics);
        int x = 0;
        for (int column = 0; column < 44; column++) {
            graphics.drawImage(backgroundStrip, x, 96, 20);
            x += 4;
        }
        drawAnim(findAnim(256), graphics, 0, 0, 0);
        drawAnim(findAnim(257), graphics, 0, 0, 0);
        drawAnim(findAnim(258), graphics, 0, 0, 0);
        drawAnim(findAnim(259), graphics, 0, 0, 0);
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
        if (textVisible) {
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
        SpriteImage middle = frameParts[6];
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
        SpriteImage middle = frameParts[6];
        int textWidth = stringWidth(text);
        // One extra segment keeps the bar wider than the text. For example, a text 50 pixels wide
        // with 8-pixel pieces gets 7 segments, 56 pixels.
        int segments = textWidth / middle.width + 1;
        drawBar(graphics, (areaWidth - segments * middle.width >> 1) + offsetX, y, segments);
        drawString(graphics, text, (areaWidth - textWidth >> 1) + offsetX, y + (frameParts[4].height - fontHeight - 2), 20);
    }

    private static void drawScanlines(Graphics graphics) {
        if (!isFlagSet(536870912)) {
            return;
        }
        graphics.setColor(scanlineColor);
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
        for (int decoration = 0; decoration < decorationCount; decoration++) {
            short x = decorationX[decoration];
            short y = decorationY[decoration];
            getFrameBounds(decorationSprites, decorationFrames[decoration], 0, 0, 0, frameBounds);
            // Decorations whose frame bounds miss the 176 by 154 camera view are not drawn.
            if (BaseCanvas.intersects(x + frameBounds[0], y + frameBounds[1], frameBounds[2], frameBounds[3], cameraX, cameraY, 176, 154)) {
                drawFrame(graphics, decorationSprites, decorationFrames[decoration], x - cameraX, y - cameraY, 0);
            }
        }
    }
}
