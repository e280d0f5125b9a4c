import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseScreen
{
    private static int stateValue;
    private static int nextState;
    private static boolean inGame;
    private static String titleText;
    private static String statusText;
    private static String[] centeredLines;
    private static int centeredLineCount;
    private static Image gradientImage = null;
    private static int menuIndex;
    private static int menuCount;
    private static int speedLevel;
    private static boolean loadingDone;
    private static int activeSprite;
    private static int tickCount;
    private static int frameCount;
    private static int moveCount;
    private static int bestMoves;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int introTextIndex;
    public static int[] scoreTable = new int[16];
    private static int totalScore;
    private static int[] highScores;
    private static int bestTime;
    private static int optionValue;
    private static int unlockedLevel;
    private static int currentLevel;
    private static byte[] slotOrder;
    private static int slotCount;
    private static boolean isSecondTheme;
    private static int objectCount;
    private static Sprite[] themeSprites;
    private static byte[] objectFrames;
    private static short objectImage;
    private static short[] objectHandles;
    private static short[] objectX;
    private static short[] objectY;
    private static String suffixText;
    private static int[] boundsBuffer;
    private static int activeObjectCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int mapRows;
    private static int mapColumns;
    private static int cellCount;
    private static int[] cellStates;
    private static short[] cellFlags;
    private static int[] cellValues;
    private static int[] cellTargets;
    private static int[] cellLinks;
    private static int[] cellMarks;
    private static int markedCount;
    private static int theme;
    private static Image tileImage;
    private static byte[] cellBytes;
    private static int[] cellData;
    private static int lastTime;
    private static int lastScore;
    private static byte[] levelResults;
    private static String[] introLines;
    private static int introLineCount;
    private static Sprite[] menuSprites;
    private static Sprite[] iconSprites;
    private static int cellSize;
    private static byte[] dataBuf;
    private static int tileRowCount;
    private static int overlaySize;
    private static Sprite[] tileSprites;
    private static int[] tilePatterns;
    private static int[] tileX;
    private static int[] tileY;
    private static int tileImageKey;
    private static short[] patternTable;
    private static byte[] levelData;
    private static int recordPos;
    private static byte[] recordBuf;
    private static String[] savedLines;
    private static short[] savedStyles;
    private static int itemCount;
    private static final byte[] helpPageCodes;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textMode;
    private static String[] textLines;
    private static short[] lineStyles;
    private static int lineCount;
    private static int scrollOffset;
    private static boolean atEnd;
    private static int scrollTimer;
    private static int hintsUsed;
    private static int clearedCount;
    public byte[] buffer = new byte[8];
    
    private void loadSection(byte[] data, int sectionId) {
	switch (sectionId) {
	case 0:
	    tileImageKey = -1;
	    overlaySize = 0;
	    patternTable = new short[128];
	    setInput(data);
	    readBits(1);
	    readBits(10);
	    readHeader();
	    readBits(1);
	    break;
	// Case 1 keeps reading the bit stream that case 0 opened with setInput. It must run after case
	// 0 on the same data, with no other bit reads in between.
	case 1:
	    int countBits = readBits(16);
	    int valueBits = readBits(4);
	    int[] values = new int[countBits];
	    for (int i = 0; i < countBits; i++)
		values[i] = readBits(valueBits);
	    int moveBits = log2(countBits);
	    mapColumns = readBits(16);
	    mapRows = readBits(16);
	    cellCount = mapColumns * mapRows;
	    markedCount = 0;
	    cellValues = new int[cellCount];
	    cellStates = new int[cellCount];
	    cellFlags = new short[cellCount];
	    cellTargets = new int[cellCount];
	    cellLinks = new int[cellCount];
	    cellBytes = new byte[cellCount];
	    cellData = new int[cellCount * 3];
	    fillIntArray(cellStates, 0, 0);
	    fillIntArray(cellMarks, 0, 0);
	    for (int i = 0; i < cellCount; i++)
		setCellSprite(i, (byte) readBits(moveBits));
	    theme = readBits(8);
	    // The stored theme byte is offset by 6. Only results 0 to 2 load assets; any other value
	    // leaves tileImageKey at -1.
	    theme -= 6;
	    isSecondTheme = theme == 1;
	    switch (theme) {
	    case 0:
		tileImage = loadImage(6162);
		tileSprites = loadSpriteSet(6153);
		tileImageKey = 6147;
		themeSprites = loadSpriteSet(6150);
		objectImage = 6144;
		break;
	    case 1:
		tileImage = loadImage(6163);
		tileSprites = loadSpriteSet(6154);
		tileImageKey = 6148;
		themeSprites = loadSpriteSet(6151);
		objectImage = 6145;
		break;
	    case 2:
		tileImage = loadImage(6164);
		tileSprites = loadSpriteSet(6155);
		tileImageKey = 6149;
		themeSprites = loadSpriteSet(6152);
		objectImage = 6146;
		break;
	    }
	    loadResource(tileImageKey);
	    int[] flags = new int[countBits];
	    for (int i = 0; i < countBits; i++)
		flags[i] = readBits(1);
	    createTileMap(mapColumns, mapRows, tileImage, 16, 16);
	    for (int row = 0; row < mapRows; row++) {
		for (int col = 0; col < mapColumns; col++) {
		    int cell = row * mapColumns + col;
		    int valueIndex = getCellSprite(cell);
		    setTile(col, row, values[valueIndex] + 1);
		    // A zero flag for the cell's value index sets cell flag 1.
		    setCellFlag(cell, 1, flags[valueIndex] == 0);
		    setCellSprite(cell, 0);
		}
	    }
	    int groupCount = readBits(10);
	    mapPixelWidth = mapColumns * 16;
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
		for (int i = 0; i < tileRowCount; i++)
		    drawTileRow(tileSprites, tileImageKey, tilePatterns[i], tileX[i], tileY[i], patternTable);
	    }
	    // These tables serve only to build the overlay, and nothing later in this method reads
	    // them.
	    patternTable = null;
	    tileSprites = null;
	    tilePatterns = null;
	    tileX = null;
	    tileY = null;
	    finishOverlay();
	    initSprites(128);
	    if (objectCount > 0) {
		loadResource(objectImage);
		for (int i = 0; i < objectCount; i++) {
		    objectHandles[i] = (short) allocHandle();
		    setSpriteFrame(objectHandles[i], objectImage, objectFrames[i]);
		    setSpriteState(objectHandles[i], 0);
		    // Map offsets are added here, once per load. Running this loop twice would shift the
		    // objects twice.
		    objectX[i] += super.mapOffsetX;
		    objectY[i] += super.mapOffsetY;
		}
		activeObjectCount = objectCount;
	    }
	}
    }
    
    private void drawTileRow(Sprite[] sprites, int imageKey, int patternId, int originX, int originY,
			     short[] table) {
	setSpriteFrame(0, imageKey, patternId);
	getFrameBounds(sprites, 0, originX, originY, 0, boundsBuffer);
	// boundsBuffer holds x, y, width, height, and the area call takes inclusive corners, hence the
	// -1.
	setFlagArea(boundsBuffer[0], boundsBuffer[1], boundsBuffer[0] + boundsBuffer[2] - 1,
		    boundsBuffer[1] + boundsBuffer[3] - 1, 0, 1, true);
	// each part takes four entries: sprite index, x offset, y offset, unused
	int count = readFrameParts(table, 0, 0);
	for (int k = 0; k < count; k++) {
	    // Part k starts at entry 4k, so part 3 reads entries 12 to 14.
	    int base = k << 2;
	    drawToOverlay(sprites[table[base]],
			  originX + table[base + 1], originY + table[base + 2], 0);
	}
    }
    
    private void enterState() {
	switch (speedLevel) {
	case -1:
	    setVisible(true);
	    if (inGame) {
		loadSprites(19, 8195, -1, 8193, true);
		placeSprite(4864, 88, 104, 8193, 0, 2, true);
	    }
	    break;
	case 0:
	    if (inGame) {
		setCellIdle(activeSprite, false);
		loadSprites(20, 8194, -1, 8192, true);
		placeSprite(5121, 88, 104, 8192, 0, 2, true);
		loadSprites(1, 1028, -1, -1, false);
	    }
	    break;
	case 1:
	    loadSprites(2, 1030, -1, 1026, true);
	    break;
	case 2:
	    if (inGame) {
		menuSprites = loadSpriteSet(1031);
		iconSprites = loadSpriteSet(1029);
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
	    if (inGame && !loadRecord(1))
		saveRecord(1);
	    break;
	case 6:
	    break;
	case 7:
	    if (!inGame)
		showHelpPage();
	    break;
	case 8:
	    if (inGame) {
	    }
	    break;
	case 9:
	    if (inGame) {
	    }
	    break;
	case 10:
	    if (inGame) {
	    }
	    break;
	case 11:
	    if (inGame) {
	    }
	    break;
	case 12:
	    loadingDone = true;
	    loadResources((DataInputStream) null);
	    break;
	}
    }
    
    private void exitState() {
	switch (speedLevel) {
	case -1:
	    setVisible(false);
	    break;
	case 0:
	    setLayer(1);
	    introLineCount = wrapText(getText(65 + introTextIndex), introLines, 152);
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
	    levelData = loadData(6165 + currentLevel);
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
	// slotCount get 0, 1, 2 and so on. Only slot 0 loads with -1 and true.
	case 8: {
	    int idx = 0;
	    if (isFlagSet(4)) {
		loadSprites(12, 3082, -1, -1, false);
		slotOrder[idx++] = 7;
	    }
	    if (isFlagSet(2)) {
		slotOrder[idx++] = 6;
		loadSprites(11, 3083, -1, -1, false);
	    }
	    if (isFlagSet(1)) {
		slotOrder[idx++] = 5;
		loadSprites(10, 3081, -1, -1, false);
	    }
	    int slot = 0;
	    for (int i = idx; i < slotCount; i++) {
		loadSprites(5 + slot, 3078,
			    slot == 0 ? -1 : 3092 + slot - 1, 3074,
			    slot == 0);
		slotOrder[i] = (byte) slot++;
	    }
	    break;
	}
	case 9: {
	    if (isFlagSet(64))
		loadSprites(13, 5126, -1, 5122, true);
	    if (isFlagSet(128))
		loadSprites(14, 5125, -1, 5121, true);
	    if (isFlagSet(256))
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
	    loadResources((DataInputStream) null);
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
	    int version = readRecordValue(0);
	    int size = readRecordValue(1);
	    if (version != 1 || size != 76)
		return false;
	    return true;
	}
	return false;
    }
    
    /**
     * Field order and widths here must match loadRecord exactly. Slot 0 takes 57 +
     * levelResults.length bytes, so levelResults may hold at most 19 entries before writes are
     * dropped. Slot 1 takes 3 + 40 = 43 bytes.
     */
    private static boolean saveRecord(int slot) {
	recordPos = 0;
	recordBuf = new byte[76];
	writeRecordValue(0, 1);
	writeRecordValue(1, 76);
	if (slot == 0) {
	    int byteValue = 0;
	    // activeSprite is OR'd into the low bits, so it must stay below 8 to keep clear of the
	    // flag bits 8, 16 and 32.
	    byteValue |= activeSprite;
	    byteValue |= hasStatus(524288) ? 8 : 0;
	    byteValue |= hasStatus(1073741824) ? 16 : 0;
	    byteValue |= hasStatus(Integer.MIN_VALUE) ? 32 : 0;
	    writeRecordValue(0, byteValue);
	    writeRecordValue(0, optionValue);
	    int i;
	    for (i = 0; i < levelResults.length; i++)
		writeRecordValue(0, levelResults[i]);
	    writeRecordValue(1, unlockedLevel);
	    writeRecordValue(1, currentLevel);
	    for (i = 8; i < 16; i++)
		writeRecordValue(2, scoreTable[i]);
	    writeRecordValue(2, totalScore);
	    writeRecordValue(2, bestTime);
	    writeRecordValue(2, lastTime);
	    writeRecordValue(2, lastScore);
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
		setStatus(524288, (value & 0x8) != 0);
		setStatus(1073741824, (value & 0x10) != 0);
		setStatus(-2147483648, (value & 0x20) != 0);
		optionValue = readRecordValue(0);
		int i;
		for (i = 0; i < levelResults.length; i++)
		    levelResults[i] = (byte) readRecordValue(0);
		unlockedLevel = readRecordValue(1);
		currentLevel = readRecordValue(1);
		for (i = 8; i < 16; i++)
		    scoreTable[i] = readRecordValue(2);
		totalScore = readRecordValue(2);
		bestTime = readRecordValue(2);
		lastTime = readRecordValue(2);
		lastScore = readRecordValue(2);
	    } else {
		activeSprite = 0;
		setStatus(524288, true);
		// -1073741824 is 0xC0000000, so this one call clears both the 0x40000000 and 0x80000000
		// status bits.
		setStatus(-1073741824, false);
		bestTime = 65535;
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
    
    private void showHelpPage() {
	setLayer(1);
	buildTextPages(helpPageCodes, (short) 2, 4, 0, 157, 0, 192);
	// The lines are copied because clearTextPages nulls the arrays that hold them.
	savedLines = new String[textLines.length];
	savedStyles = new short[textLines.length];
	itemCount = lineCount;
	System.arraycopy(textLines, 0, savedLines, 0, textLines.length);
	System.arraycopy(lineStyles, 0, savedStyles, 0, textLines.length);
	clearTextPages();
	setLayer(2);
    }
    
    private void updateAutoScroll() {
	scrollTimer += super.elapsedTime;
	// Steps run every 50 ms of elapsed time. The timer resets to 0, so any excess beyond 50 is
	// dropped.
	if (scrollTimer >= 50) {
	    scrollTimer = 0;
	    if (((BaseScreen) this).isKeyPressed((byte) 6)
		|| ((BaseScreen) this).isKeyPressed((byte) 24))
		scrollText(false);
	    if (((BaseScreen) this).isKeyPressed((byte) 1)
		|| ((BaseScreen) this).isKeyPressed((byte) 18))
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
	    for (int w = 0; w <= limit && pos < length;
		 pos++, w += ((BaseScreen) this).charWidth(ch)) {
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
	(byte[] pageData, short pageCode, int boxX, int boxY, int boxInner,
	 int boxH, int pageCount) {
	// pageCount is the line capacity. The page data must not produce more lines than this.
	textLines = new String[pageCount];
	lineStyles = new short[pageCount];
	textX = boxX;
	textY = boxY;
	textWidth = boxInner;
	textHeight = boxH;
	((BaseScreen) this).requestRedraw();
	int lineIndex = 0;
	String segment = "";
	for (int i = 0; i < pageData.length; i++) {
	    byte code;
	    if ((code = pageData[i]) >= 0)
		segment = getText(pageData[i]);
	    else if (code == -1) {
		textLines[lineIndex] = "";
		lineStyles[lineIndex++] = pageCode;
		segment = "";
	    } else if (code == -2)
		textLines[lineIndex++]
		    = (new StringBuffer(String.valueOf(getText(63)))).append
			  (" ").append
			  (suffixText).toString();
	    else if (code == -4)
		textLines[lineIndex++] = getText(62);
	    int length = segment.length();
	    int start = 0;
	    int pos = 0;
	    // Text wraps 4 pixels narrower than boxInner.
	    int limit = boxInner - 1 - 4;
	    while (start < length) {
		boolean newline = false;
		int marker = -1;
		char ch;
		for (int w = 0; w <= limit && pos < length;
		     pos++, w += ((BaseScreen) this).charWidth(ch)) {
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
		lineStyles[lineIndex] = pageCode;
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
		((BaseScreen) this).requestRedraw();
	    }
	} else if (scrollOffset < lineCount - 1 && !atEnd) {
	    scrollOffset++;
	    ((BaseScreen) this).requestRedraw();
	}
    }
    
    private static void drawScrollBar
	(Graphics graphics, int total, int offsetX) {
	graphics.setColor(8266);
	int trackHeight = textHeight - 1;
	graphics.drawRect(textX + textWidth + 4 + offsetX,
			  textY, 4, trackHeight);
	// Thumb spans scrollOffset..total out of lineCount over the track. With track 192, lineCount
	// 24, offset 6, total 12, the thumb covers textY+48 to textY+96.
	int thumbTop = (textY
			+ scrollOffset * trackHeight / lineCount);
	int thumbBottom = (textY
			   + Math.max(2,
				      total * trackHeight / lineCount));
	if (thumbBottom - thumbTop <= 1)
	    thumbBottom = thumbTop + 2;
	graphics.setColor(21908);
	graphics.fillRect((textX + textWidth + 4 + offsetX
			   + 1),
			  thumbTop + 1, 3, thumbBottom - thumbTop - 1);
    }
    
    private void drawTextPage
	(Graphics graphics, String[] lines, boolean showScroll, boolean plain,
	 int style, int fallbackStyle) {
	if (lines == null)
	    return;
	graphics.setClip(0, textY, 176, textHeight);
	int indent = 0;
	// When all lines fit, text is indented by 2 and no scroll bar is drawn.
	boolean fits = textHeight / cellSize >= lineCount - 1;
	if (fits && showScroll)
	    indent = 2;
	int y = textY;
	int i;
	for (i = scrollOffset; i < lineCount && y < textY + textHeight; i++) {
	    int index = i;
	    if (lines[index] != null) {
		// When textMode is positive, every row repeats the first line.
		if (0 < textMode)
		    index = 0;
		short styleCode = (short) style;
		if (!plain) {
		    styleCode = lineStyles[index];
		    setLayer(1);
		    // Style bit 1 selects layer 2.
		    if ((styleCode & 1) != 0)
			setLayer(2);
		}
		// 0x10 is TOP. Style bit 2 adds LEFT, otherwise the line is HCENTER on the box middle.
		int anchor = 0x10;
		anchor |= (styleCode & 2) != 0 ? 4 : 1;
		int left = textX + indent + ((styleCode & 2) != 0
					     ? 0 : (textWidth
						    - 4) / 2);
		((BaseScreen) this).drawString(graphics, lines[index],
					       left + 1, y, anchor);
		y += cellSize;
	    }
	}
	// atEnd records whether the last line was drawn, and scrollText uses it to stop scrolling
	// down.
	if (i == lineCount)
	    atEnd = true;
	else
	    atEnd = false;
	((BaseScreen) this).resetClip(graphics);
	if (lineCount > 0 && indent == 0 && showScroll)
	    drawScrollBar(graphics, i, fallbackStyle);
    }
    
    private static void splitTime(int millis) {
	// 125000 ms gives 2 in clearedCount and 5 in hintsUsed.
	int seconds = millis / 1000;
	clearedCount = seconds / 60;
	hintsUsed = seconds - clearedCount * 60;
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
     * Masking keeps the random value nonnegative. The fallback gives min..range-1, since Java's %
     * keeps the dividend's sign with the negative divisor min - range. Requires 0 <= min < range.
     */
    private static int randomInRange(int min, int range) {
	int value;
	if ((value = (BaseScreen.nextRandom()
		      & 0x7fffffff) % range) < min)
	    value = min + (BaseScreen.nextRandom()
			   & 0x7fffffff) % (min - range);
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
     * With idle set, cell is first mapped through buffer. Cells 4 and 5 use swapped animation ids,
     * and unknown values pass -1.
     */
    private void setCellIdle(int cell, boolean idle) {
	if (idle)
	    cell = buffer[cell];
	int state = -1;
	switch (cell) {
	case 0:
	    state = 9216;
	    break;
	case 1:
	    state = 9217;
	    break;
	case 2:
	    state = 9218;
	    break;
	case 3:
	    state = 9219;
	    break;
	case 4:
	    state = 9221;
	    break;
	case 5:
	    state = 9220;
	    break;
	}
	((BaseScreen) this).setAnimation(state);
	activeSprite = cell;
    }
    
    private void drawLabels(Graphics graphics, int y) {
	for (int i = 0; i < centeredLineCount; i++) {
	    String label = centeredLines[i];
	    ((BaseScreen) this).drawString(graphics, label,
					   (176
					    - (((BaseScreen) this).stringWidth(label))) >> 1, y,
					   20);
	    y += cellSize;
	}
    }
}
