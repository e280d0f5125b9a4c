import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布：管理精灵槽、HUD 绘制、状态切换与按键映射。
 */
public final class PuzzleCanvas extends BaseScreen {
    private static boolean paused;
    private static int currentState;
    private static int nextState;
    private static int previousState;
    private static int stateTimer;
    private static boolean stateChangePending; // 等待切换到 nextState
    private static boolean firstLaunch;
    private static String inputText;
    private static String promptText;
    private static int keyAction; // 当前按键映射出的动作
    private static String[] messageLines;
    private static Image backgroundImage = null;
    private static Image splashImage = null;
    private static int layoutMode;
    private static int selectedIndex;
    private static boolean selectionConfirmed;
    private static int menuOffset;
    private static int menuCursor;
    private static int menuItemCount;
    private static String menuTitle;
    private static int menuScroll;
    private static byte[] menuItems;
    private static int transitionStep;
    private static boolean transitionDone;
    private static int stepDelay; // 状态位掩码
    private static int frameTick;
    private static int scoreValue;
    private static int headerHeight;
    private static int footerHeight;
    private static int cellLimit; // 数字精灵宽度
    private static int frameCounter; // 数字精灵高度
    private static int contentHeight;
    private static char[] digitBuffer = new char[8];
    public static int[] valueTable = new int[16];
    private static int[] counters;
    private static boolean scrollActive;
    private static int scrollPosition;
    private static int selection;
    private static int optionFlags;
    private static int livesLeft;
    private static int livesGained;
    private static int timeBonusBase;
    private static Sprite[] extraSprites;
    private static boolean flashing;
    private static int blinkCounter;
    private static int loadProgress;
    private static Sprite[] spriteGroup1;
    private static Sprite[] spriteGroup0;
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
    private static int baseX;
    private static int baseY;
    private static int clipW;
    private static int clipH;
    private static byte[] slotMap;
    private static int reservedHandles;
    private static byte[] handleInUse;
    private static int keyBufferLength;
    private static int keyBufferPos;
    private static int[] keyBuffer;
    private static int cameraTileY;
    private static int cameraTileX;
    private static int skinIndex;
    private static Image overlayImage;
    private static byte[] levelData;
    private static int levelNumber;
    private static byte[] defaultSettings;
    private static String[] textCache;
    private static int targetTileY;
    private static int targetTileX;
    private static String[] scoreNames;
    private static short[] scoreValues;
    private static int scoreCount;
    private static final byte[] trackRefs;
    private static int listColumns;
    private static int listTop;
    private static int listWidth;
    private static int listHeight;
    private static String[] displayNames;
    private static short[] displayScores;
    private static int listLength;
    private static int listOffset;
    private static boolean listChanged;
    private static int clearedCount;
    private static int hintsUsed;
    public byte[] menuItemValues = new byte[8];

    /**
     * 在指定坐标绘制 slotKey 对应槽组中的第 frame 个精灵。
     */
    private void drawFrame(Graphics graphics, int tx, int ty, int frame, int slotKey) {
        // This relies on the frames of one key sitting in consecutive slots, each added with
        // remember false right after the first. clearSlots frees every slot before changeState
        // adds them, and addSprite takes the lowest free index, so they line up. Digit 7 under key
        // 4624 is the slot at slotOf(4624) + 7.
        int padded = slotOf(slotKey) + frame;
        setSpritePosition(padded, tx, ty);
        drawSprite(padded, graphics, 0, 0, 0);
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
            updateTimer(timeBonusBase);
            // 数值较小时数字随 flashing 闪烁
            boolean showDigits = true;
            // && binds tighter than ||, so digits blink when no hint is used and at most 30 are
            // cleared, or whenever status 4194304 is set.
            if (hintsUsed == 0 && clearedCount <= 30 || hasStatus(4194304)) {
                showDigits = flashing;
            }

            loadSpriteBounds(slotOf(774));
            // Subtraction binds before >>, so the value is (clipW - 3 * cellLimit - 4) / 2. With
            // clipW 40 and cellLimit 8 that is (40 - 24 - 4) >> 1 = 6, plus 1 gives baseX + 7.
            int x0 = baseX + (clipW - cellLimit * 3 - 4 >> 1) + 1;
            int y0 = baseY + (clipH - frameCounter >> 1) + 0;

            drawSprite(slotOf(774), graphics, 0, 0, 0);
            if (showDigits) {
                // Only the last digit of hintsUsed is shown, because of % 10.
                drawFrame(graphics, x0, y0, hintsUsed % 10, 4624);
            }
            x0 += cellLimit;

            // The separator only appears while flashing, but its width is always skipped, so the
            // digits after it never shift.
            if (flashing) {
                setSpritePosition(slotOf(4623), x0, y0);
                drawSprite(slotOf(4623), graphics, 0, 0, 0);
            }
            x0 += spriteWidth(slotOf(4623));

            if (showDigits) {
                // clearedCount must stay below 100. Above that, the tens value exceeds 9 and the
                // index runs past the ten digit slots.
                drawFrame(graphics, x0, y0, clearedCount / 10, 4624);
            }
            x0 += cellLimit;
            if (showDigits) {
                drawFrame(graphics, x0, y0, clearedCount % 10, 4624);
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
            // The sum is used as a single digit frame, so livesLeft + livesGained must stay within
            // 0–9.
            drawFrame(graphics, baseX, baseY, livesLeft + livesGained, 4624);
            setStatus(2097152, false);

        }

        if (hasStatus(8192)) {
            drawSprite(slotOf(828), graphics, 0, 0, 0);
            loadSpriteBounds(slotOf(828));

            // This centres six digit cells plus a 3-pixel separator. With clipW 60 and cellLimit
            // 8, (60 - 48 - 3) >> 1 = 4.
            int x1 = baseX + (clipW - cellLimit * 6 - 3 >> 1);
            int y1 = baseY + (clipH - frameCounter >> 1) + 0;

            int i;
            for (i = 0; i < 3; ++i) {
                // digitBuffer holds values 0–9, not the characters '0'–'9'. Each char widens to an
                // int frame index, so the characters would index far past the digit slots.
                drawFrame(graphics, x1, y1, digitBuffer[i], 4624);
                x1 += cellLimit;
            }

            drawSprite(slotOf(4663), graphics, x1, y1, 0);
            // The 3 pixels match the gap reserved for the separator in the centring formula above.
            x1 += 3;

            for (; i < 6; ++i) {
                drawFrame(graphics, x1, y1, digitBuffer[i], 4624);
                x1 += cellLimit;
            }

            setStatus(8192, false);
        }

        drawOverlay(graphics, 7);
        drawOverlay(graphics, 6);
        drawOverlay(graphics, 5);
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
                return spriteGroup0;
            case 1:
                return spriteGroup1;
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

    private void loadSprites(int group, int outputIndex, int maskIndex, int excludeGroup, boolean dropMask) {
        // The old set is unloaded before the new one loads, so both are never held at once.
        if (dropMask) {
            ((BaseScreen) this).unloadGroup(excludeGroup);
        }

        byte[] arr = (byte[]) null;
        // Only groups 5–9 and 18 use this recolour data. With maskIndex -1 they receive a null
        // array.
        if (maskIndex != -1) {
            arr = ((BaseScreen) this).loadBytes(maskIndex);
        }

        switch (group) {
            case 0:
                spriteGroup0 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 1:
                spriteGroup1 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 2:
                spriteGroup2 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 3:
                spriteGroup3 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 4:
                spriteGroup4 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 5:
                spriteGroup5 = ((BaseScreen) this).loadRecoloredSpriteSet(outputIndex, arr);
                return;
            case 6:
                spriteGroup6 = ((BaseScreen) this).loadRecoloredSpriteSet(outputIndex, arr);
                return;
            case 7:
                spriteGroup7 = ((BaseScreen) this).loadRecoloredSpriteSet(outputIndex, arr);
                return;
            case 8:
                spriteGroup8 = ((BaseScreen) this).loadRecoloredSpriteSet(outputIndex, arr);
                return;
            case 9:
                spriteGroup9 = ((BaseScreen) this).loadRecoloredSpriteSet(outputIndex, arr);
                return;
            case 10:
                spriteGroup10 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 11:
                spriteGroup11 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 12:
                spriteGroup12 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 13:
                spriteGroup13 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 14:
            case 19:
                spriteGroup14 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 15:
            case 20:
                spriteGroup15 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 16:
                spriteGroup16 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                return;
            case 17:
                spriteGroup17 = ((BaseScreen) this).loadSpriteSet(outputIndex);
                break;
            case 18:
                spriteGroup18 = ((BaseScreen) this).loadRecoloredSpriteSet(outputIndex, arr);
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

    private int addSprite(int rowIndex, int xPos, int yPos, int spriteId, int animId, int flags) {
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
            ((BaseScreen) this).setAnimation(slotFrames[slot], spriteId, animId);
            ((BaseScreen) this).stepAnimation(slotFrames[slot], 0);
            slotOffsetX[slot] = super.animDx;
            slotOffsetY[slot] = super.animDy;
            setSpriteFlag(slot, 1, true);
        }

        setSpriteFlag(slot, flags, true);
        slotGroups[slot] = (byte) rowIndex;
        return slot;
    }

    private static void clearSlots() {
        if (slotFrames != null) {
            // Handles go back to the pool first, because animated slots own them and the loop
            // below forgets which slots those are. Positions and offsets are not reset, because
            // addSprite overwrites them.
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
    private static void setSpriteFlag(int spriteIndex, int flags, boolean enable) {
        if (enable) {
            slotFlags[spriteIndex] = (byte) (slotFlags[spriteIndex] | flags);
        } else {
            slotFlags[spriteIndex] = (byte) (slotFlags[spriteIndex] & ~flags);
        }

    }

    private void updateSprite(int slot, int spriteId, int animId, boolean resetOffset) {
        ((BaseScreen) this).setAnimation(slotFrames[slot], spriteId, animId);
        if (resetOffset) {
            slotOffsetX[slot] = 0;
            slotOffsetY[slot] = 0;
        }

    }

    private int spriteDelay(int slot) {
        // An empty slot reports 0.
        return slotFrames[slot] == -1 ? 0 : ((BaseScreen) this).getAnimationFrame(slotFrames[slot]);
    }

    private void placeSprite(int spriteIndex, int x, int y, int animState, boolean flag) {
        updateSprite(spriteIndex, x, y, flag);
        ((BaseScreen) this).stepAnimation(slotFrames[spriteIndex], animState);
    }

    private boolean advanceSprite(int slot, int delta) {
        boolean finished = false;
        // An empty slot or a hidden one (flag 2 clear) never advances. A visible slot without
        // animation returns false, and each step adds its offset to the running total.
        if (slotFrames[slot] == -1) {
            return false;
        } else if (!hasSpriteFlag(slot, 2)) {
            return false;
        } else {
            if (hasSpriteFlag(slot, 1)) {
                finished = ((BaseScreen) this).stepAnimation(slotFrames[slot], delta);
                slotOffsetX[slot] += super.animDx;
                slotOffsetY[slot] += super.animDy;
            }

            return finished;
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
                ((BaseScreen) this).drawAnimation(graphics, sprites, frame, x, y, anchor);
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
     * The results go to shared statics, so callers must read baseX, baseY, clipW and clipH before
     * the next measure. boundsBuffer needs at least four entries.
     */
    private void loadSpriteBounds(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        if (hasSpriteFlag(slot, 1)) {
            ((BaseScreen) this).getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            baseX = slotX[slot] + slotOffsetX[slot] + boundsBuffer[0];
            baseY = slotY[slot] + slotOffsetY[slot] + boundsBuffer[1];
            clipW = boundsBuffer[2];
            clipH = boundsBuffer[3];
        } else {
            baseX = slotX[slot] + slotOffsetX[slot] + sprites[frame].getOffsetX(0);
            baseY = slotY[slot] + slotOffsetY[slot] + sprites[frame].getOffsetY(0);
            clipW = sprites[frame].width;
            clipH = sprites[frame].height;
        }

    }

    private int spriteX(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        int offset;
        if (hasSpriteFlag(slot, 1)) {
            ((BaseScreen) this).getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            offset = boundsBuffer[0];
        } else {
            offset = sprites[frame].getOffsetX(0);
        }

        return slotX[slot] + slotOffsetX[slot] + offset;
    }

    private int spriteWidth(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        if (hasSpriteFlag(slot, 1)) {
            ((BaseScreen) this).getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
            return boundsBuffer[2];
        } else {
            return sprites[frame].width;
        }
    }

    private int spriteHeight(int slot) {
        int frame = slotFrames[slot];
        Sprite[] sprites = getSpriteGroup(slotGroups[slot]);
        if (hasSpriteFlag(slot, 1)) {
            ((BaseScreen) this).getAnimationBounds(sprites, frame, 0, 0, 0, boundsBuffer);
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
        byte slot = (byte) addSprite((key & 0xff00) >> 8, x, y, spriteId, animId, flags);
        if (remember) {
            // slotMap holds bytes, so slot numbers must stay at or below 127. The 128-entry slot
            // pool from initGame keeps every index within that range.
            slotMap[mapIndex] = slot;
        }

    }

    private static void resetSlotMap() {
        fillByteArray(slotMap, 0, -1);
    }

    private static int slotOf(int slotIndex) {
        // Only the low 8 bits are used, so 774 and 6 name the same entry. An entry never set since
        // resetSlotMap gives -1, which must not be passed on as a slot.
        return slotMap[slotIndex & 255];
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
    private static void clearBoard() {
        keyBufferLength = 0;
        keyBufferPos = 0;
        // keyBuffer must have at least eight entries.
        for (int i = 0; i < 8; ++i) {
            keyBuffer[i] = 0;
        }

        keyAction = 0;
    }

    // -------------------------------------------------------------------------
    // 游戏主初始化
    // -------------------------------------------------------------------------

    private void initGame() {
        super.tickDelay = 20;
        super.tickLimit = 120;
        messageLines = new String[16];

        firstLaunch = true;
        selection = 0;
        menuOffset = 0;
        menuItems = new byte[8];
        counters = new int[10];
        textCache = new String[64];
        levelData = new byte[12];
        // The 128 handles match the 128 animations allocated below, since a handle is an animation
        // index.
        handleInUse = new byte[128];
        slotMap = new byte[64];

        allocSlots(128);
        ((BaseScreen) this).allocAnimations(128);

        levelNumber = 1;
        // defaultSettings is not created here, so it must already hold at least five entries.
        defaultSettings[0] = 2;
        defaultSettings[1] = 1;
        defaultSettings[2] = 3;
        defaultSettings[3] = 1;
        defaultSettings[4] = 4;

        frameTick = 0;
        resetState(8, 1);
    }

    // -------------------------------------------------------------------------
    // 状态切换：根据不同场景配置布局、文字、加载精灵等
    // -------------------------------------------------------------------------

    private static void resetState(int level, int action) {
        // This only schedules the switch. changeState applies it later while stateChangePending is
        // true. A selectedIndex of -1 means nothing is selected yet.
        nextState = level;
        selectedIndex = -1;
        layoutMode = action;
        selectionConfirmed = false;
        blinkCounter = 0;
        stateChangePending = true;
    }

    private void changeState() {
        previousState = currentState;
        currentState = nextState;
        nextState = -1;
        stateChangePending = false;

        // State-specific slots and messages are rebuilt from scratch. Map, slots and handles are
        // cleared before any setSlot, so the new slots start at index 0 and stay consecutive.
        fillArray(messageLines, 0, null);
        clearMessages();
        resetSlotMap();
        clearSlots();

        // Layout mode 1 skips the header and footer, so headerHeight, footerHeight and
        // contentHeight keep their values from an earlier state.
        if (layoutMode != 1) {
            setSlot(256, 0, 0, 2, -1, 2, true);
            setSlot(257, 0, 0, 3, -1, 2, true);
            setSlot(258, 0, 208, 0, -1, 2, true);
            setSlot(259, 0, 208, 1, -1, 2, true);

            headerHeight = spriteHeight(slotOf(256)) + spriteHeight(slotOf(257));
            footerHeight = spriteHeight(slotOf(258)) + spriteHeight(slotOf(259));
            // This is the space left between the bars. For example, a header of 30 and a footer of
            // 20 give 208 - 20 - 30 - 16 = 142.
            contentHeight = 208 - footerHeight - headerHeight - 16;
        }

        menuCursor = 0;
        menuScroll = 0;
        menuItemCount = 0;
        switch (currentState) {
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
                // fill ten consecutive slots. drawFrame can then add the digit value to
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
                if (isFlagSet(1)) {
                    setSlot(2590, 0, 0, 3074, 14, 2, true);
                }

                if (isFlagSet(2)) {
                    setSlot(2847, 0, 0, 3074, 14, 2, true);
                }

                if (isFlagSet(4)) {
                    setSlot(3104, 0, 0, 3074, 14, 2, true);
                }

                if (isFlagSet(64)) {
                    setSlot(3361, 0, 0, 5122, 12, 2, true);
                }

                if (isFlagSet(128)) {
                    setSlot(3618, 0, 0, 5121, 12, 2, true);
                }

                if (isFlagSet(256)) {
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

                setSlot(1078, 0, 0, 89 + skinIndex, -1, 2, true);
                setSlot(824, 0, 0, 3075, 24, 0, true);
                setSlot(828, 0, 0, 3075, 25, 2, true);
                // Digit "5" is measured once, and its width and height serve as the cell size for
                // every digit drawn by drawHud. This must run after the ten digit slots exist and
                // before the HUD is first drawn.
                loadSpriteBounds(slotOf(4624) + 5);
                cellLimit = clipW;
                frameCounter = clipH;
                setBoardActive(false);
                backgroundImage = null;
                ((BaseScreen) this).setViewport(176, 154);
                livesGained = 0;
                // Tile coordinates become pixels at 16 per tile, so tile 3 starts at pixel 48.
                startCameraMove(0, 4, 2000, cameraTileX * 16, cameraTileY * 16, targetTileX * 16, targetTileY * 16);
                addLabel(getText(2));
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
                    menuItemValues[i] = (byte) (0 + i);
                }

                setMessage(getText(0), false);
                addLabel(getText(3));
                if (currentState == 49) {
                    addLabel(getText(1));
                }
                break;
            case 3:
                spriteGroup14 = null;
                spriteGroup15 = null;
                menuTitle = getText(10);
                menuItems[menuItemCount++] = 15;
                menuItems[menuItemCount++] = 16;
                setMessage(getText(0), false);
                addLabel(getText(3));
                break;
            case 6:
            case 7:
                loadProgress = 0;
                splashImage = null;
                ((BaseScreen) this).setViewport(-1, -1);
                overlayImage = null;
                extraSprites = null;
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
                setMessage(getText(6), true);
                if (currentState == 6) {
                    addLabel(getText(8));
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
                setMessage(getText(0), false);
                addLabel(getText(3));
                break;
            case 10:
                menuTitle = getText(17);
                menuItems[menuItemCount++] = 18;
                menuItems[menuItemCount++] = 6;
                // The cursor starts on the second entry instead of the first.
                menuCursor = 1;
                setMessage(getText(0), false);
                addLabel(getText(1));
                break;
            case 11:
                setSlot(570, 0, 0, 1026, 1, 2, true);
                setSlot(571, 0, 0, 1026, 2, 2, true);
                menuTitle = getText(19);
                menuItems[menuItemCount++] = 14;
                menuItems[menuItemCount++] = 13;
                menuItems[menuItemCount++] = 9;
                setMessage(getText(0), false);
                addLabel(getText(1));
                break;
            case 12:
            case 13:
                menuTitle = getText(20);
                addLabel(getText(1));
                scrollActive = true;
                scrollPosition = 0;
                listColumns = 4;
                listWidth = 157;
                listOffset = 0;
                listLength = 10;
                break;
            case 14:
                menuTitle = getText(22);
                displayNames = new String[scoreNames.length];
                displayScores = new short[scoreValues.length];
                listColumns = 2;
                // For example, a header of 30 places the list at 30 - 6 + 30 = 54.
                listTop = headerHeight - 6 + 30;
                listWidth = 157;
                listHeight = contentHeight + 14 - 30;
                listLength = scoreCount;
                listOffset = 0;
                listChanged = false;
                System.arraycopy(scoreNames, 0, displayNames, 0, scoreNames.length);
                // The copy length comes from scoreNames, so scoreValues must be at least as long
                // as scoreNames.
                System.arraycopy(scoreValues, 0, displayScores, 0, scoreNames.length);
                addLabel(getText(1));
                break;
            case 15: {
                menuTitle = getText(21);
                int top = headerHeight - 6 + 30;
                setLayer(1);
                buildTextPages(trackRefs, (short) 4, 6, top + 2, 155, 208 - top - footerHeight - 16 + 6, 64);
                addLabel(getText(1));
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
                setMessage(getText(4), true);
                addLabel(getText(5));
                break;
            case 20:
                addLabel(getText(3));
                break;
            case 46:
            case 48:
                addLabel(getText(1));
                break;
            default:
                break;
        }
        setAnimState(3, true);

        // Input and the key buffer are cleared, so a key still held during the switch does not act
        // in the new state.
        transitionStep = 1;
        transitionDone = false;

        ((BaseScreen) this).clearInput();
        clearBoard();
        ((BaseScreen) this).resetTimer();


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
                keyAction = 8;
                // While status 8388608 is set, these keys yield 134217728 instead of 8.
                if (hasStatus(8388608)) {
                    keyAction = 134217728;
                }
            }

            if ((keys & 0x400020) != 0) {
                keyAction = 5;
            }

            if ((keys & 0x100004) != 0) {
                keyAction = 2;
            }

            if ((keys & 0x40002) != 0) {
                keyAction = 1;
            }

            if ((keys & 0x1000040) != 0) {
                keyAction = 6;
            }

            if ((keys & 0x20000) != 0) {
                keyAction = 49;
            }

            if ((keys & 0x80000) != 0) {
                keyAction = 51;
            }

            if ((keys & 0x800000) != 0) {
                keyAction = 55;
            }

            if ((keys & 0x2000000) != 0) {
                keyAction = 57;
            }

            if ((keys & 0x10000) != 0) {
                keyAction = 48;
            }

            if ((keys & 0x400) != 0) {
                keyAction = 42;
            }

            if ((keys & 8) != 0) {
                keyAction = 35;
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
        return ((BaseScreen) this).getString(index);
    }

    private static void setStatus(int mask, boolean enable) {
        // The bits are cleared first and then set, so a mask with several bits sets or clears all
        // of them together.
        stepDelay &= ~mask;
        if (enable) {
            stepDelay |= mask;
        }

    }

    private static boolean hasStatus(int mask) {
        if ((stepDelay & mask) != 0) {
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
}
