import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the frame loop, reads the keys, loads the
 * resources and plays the multi-part animations of the game.
 *
 * update, render and the commands raised by showNotify and hideNotify all
 * run on the loop thread.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    private static final int WIDTH = 176;
    private static final int HEIGHT = 208;

    private static final Random random = new Random();

    /**
     * Milliseconds since the previous frame, at most tickLimit.
     */
    protected int frameTime;

    /**
     * Shortest frame, in ms, and the cap on frameTime (0 = no cap).
     */
    protected int tickDelay, tickLimit;

    /**
     * Key bits latched by the last pollKeys: the keys pressed before it.
     */
    protected int keyState;

    /**
     * Movement of the frames entered by the last stepAnimation call.
     */
    protected int animDx, animDy;

    /**
     * True once a finished load has been seen by updateLoading.
     */
    protected boolean ready;

    /**
     * True for the render that follows a repaintAll.
     */
    protected boolean forceRedraw;

    private final MIDlet midlet;
    private volatile Thread thread;
    private volatile boolean running;
    private long lastTime;
    private boolean redrawRequested;

    // Notify commands waiting for the loop thread, as bits 1 << command.
    private int pendingCommands;

    // The off-screen frame; it keeps its pixels between frames.
    private final Image buffer;
    private final Graphics bufferGraphics;

    private int pressedKeys;
    private int heldKeys;

    private Sprite[] font;
    private String[] texts;

    private boolean loadFinished;

    // Resident animation sets by id. A set is short[anim][][]: element 0 of an
    // animation is {loop}, then one array per frame holding duration, dx, dy
    // and 4 shorts per part (sprite index, dx, dy, flip flags).
    private final Hashtable animSets = new Hashtable();
    private int lastSetId = -1;
    private short[][][] lastSet;

    // Per handle: the animation, its frame (0 = none entered yet), the ms
    // elapsed, the elapsed ms at which the frame began and the end flag.
    private short[][][] handleAnim;
    private int[] handleFrame;
    private int[] handleTime;
    private int[] handleStart;
    private boolean[] handleEnded;
    private int lastHandle;

    private TiledLayer map;
    private int mapX, mapY;
    private int viewWidth, viewHeight;
    private Sprite[] overlaySprites;
    private short[] overlayParts;
    private int overlayCount;

    /**
     * Construct a full-screen canvas for the given midlet.
     *
     * @param midlet the midlet to notify on exit
     */
    protected BaseScreen(final MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        buffer = Image.createImage(WIDTH, HEIGHT);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Advances the game by frameTime ms.
     */
    public abstract void update();

    /**
     * Draws the frame over the previous one.
     *
     * @param g graphics of the off-screen frame
     */
    public abstract void render(Graphics g);

    /**
     * 0 starts the loop, 1 means interrupted, 2 back again, 3 exit.
     *
     * @param action
     */
    public void onCommand(final int action) {
        if (action == 0) {
            if (thread == null) {
                running = true;
                resetTimer();
                thread = new Thread(this);
                thread.start();
            }
        } else if (action == 2) {
            repaintAll();
        } else if (action == 3) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    protected synchronized void showNotify() {
        if (thread != null) {
            pendingCommands |= 1 << 2;
        }
    }

    protected synchronized void hideNotify() {
        if (thread != null) {
            pendingCommands |= 1 << 1;
        }
    }

    /**
     * Runs frames until command 3, each lasting at least tickDelay ms.
     */
    public void run() {
        while (running) {
            final long start = System.currentTimeMillis();
            step();
            final long wait = tickDelay - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs one frame: notify commands, update, render, show.
     */
    void step() {
        final long now = System.currentTimeMillis();
        final int time = (int) (now - lastTime);
        lastTime = now;
        frameTime = tickLimit > 0 && time > tickLimit ? tickLimit : time;

        int commands;
        synchronized (this) {
            commands = pendingCommands;
            pendingCommands = 0;
        }
        if ((commands & 2) != 0) {
            onCommand(1);
        }
        if ((commands & 4) != 0) {
            onCommand(2);
        }

        update();

        forceRedraw = redrawRequested;
        redrawRequested = false;
        bufferGraphics.translate(-bufferGraphics.getTranslateX(),
                                 -bufferGraphics.getTranslateY());
        bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
        render(bufferGraphics);

        repaint();
        serviceRepaints();
    }

    protected void paint(final Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restarts the frame clock, so the next frameTime starts from now.
     */
    public void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Makes the next render a full redraw.
     */
    public void repaintAll() {
        redrawRequested = true;
    }

    // ---- keys ----

    /**
     * Returns the keyState bit of a device key, or -1.
     */
    private int keyBit(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - 32;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 10;
        case KEY_POUND:
            return 3;
        case -6:
            return 27;
        case -7:
            return 29;
        case -8:
            return 4;
        default:
            break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        // The bit of a direction or fire is its game action code.
        if (action == UP || action == LEFT || action == RIGHT
            || action == DOWN || action == FIRE) {
            return action;
        }
        return -1;
    }

    protected synchronized void keyPressed(final int keyCode) {
        final int bit = keyBit(keyCode);
        if (bit >= 0) {
            pressedKeys |= 1 << bit;
            heldKeys |= 1 << bit;
        }
    }

    protected synchronized void keyReleased(final int keyCode) {
        final int bit = keyBit(keyCode);
        if (bit >= 0) {
            heldKeys &= ~(1 << bit);
        }
    }

    /**
     * Moves the keys pressed since the last poll into keyState.
     */
    public synchronized void pollKeys() {
        keyState = pressedKeys;
        pressedKeys = 0;
    }

    /**
     * Returns true while the key of the given keyState bit is held.
     *
     * @param bit
     */
    public synchronized boolean isKeyDown(final byte bit) {
        return (heldKeys & (1 << bit)) != 0;
    }

    /**
     * Forgets pressed and held keys and keyState.
     */
    public synchronized void resetKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        keyState = 0;
    }

    // ---- text ----

    /**
     * Selects the glyph set used for text; glyph i is char 32 + i.
     *
     * @param font the glyphs, or null to draw nothing
     */
    public void setFont(final Sprite[] font) {
        this.font = font;
    }

    private Sprite glyph(final char c) {
        int i = c - 32;
        if (i < 0 || i >= font.length) {
            i = '?' - 32;
        }
        return font[i];
    }

    /**
     * Returns the advance of c: its glyph width plus 1.
     *
     * @param c
     */
    public int charWidth(final char c) {
        return font == null ? 0 : glyph(c).width + 1;
    }

    /**
     * Returns the sum of the char widths of s.
     *
     * @param s
     */
    public int stringWidth(final String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * Returns the line height: the height of 'A' plus 2.
     */
    public int getLineHeight() {
        return font == null ? 0 : glyph('A').height + 2;
    }

    /**
     * Draws s from x, or centred on x when anchor has HCENTER.
     *
     * @param g
     * @param s
     * @param x
     * @param y top of the text
     * @param anchor
     */
    public void drawString(final Graphics g, final String s, int x,
                           final int y, final int anchor) {
        if (font == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            final Sprite glyph = glyph(s.charAt(i));
            glyph.draw(g, x, y, 0);
            x += glyph.width + 1;
        }
    }

    /**
     * Returns text id of the current language pack, or null.
     *
     * @param id
     */
    public String getString(final int id) {
        return texts == null || id < 0 || id >= texts.length ? null : texts[id];
    }

    /**
     * Loads text pack packId: short count, then count UTF strings.
     *
     * @param packId the pack, or -1 to keep the current one
     */
    public void loadTextPack(final int packId) {
        if (packId == -1) {
            return;
        }
        final DataInputStream in = open(packId);
        try {
            final String[] pack = new String[in.readShort()];
            for (int i = 0; i < pack.length; i++) {
                pack[i] = in.readUTF();
            }
            texts = pack;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            close(in);
        }
    }

    // ---- resources ----

    private DataInputStream open(final int id) {
        return new DataInputStream(getClass().getResourceAsStream("/" + id));
    }

    private static void close(final DataInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the whole of resource id.
     *
     * @param id
     */
    public byte[] loadBytes(final int id) {
        final DataInputStream in = open(id);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            close(in);
        }
    }

    /**
     * Returns the PNG image of resource id.
     *
     * @param id
     */
    public Image loadImage(final int id) {
        try {
            return Image.createImage("/" + id);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns the sprites of set id, over a sheet of their own.
     *
     * @param id
     */
    public Sprite[] loadSpriteSet(final int id) {
        return loadRecoloredSpriteSet(id, null);
    }

    /**
     * Returns sprite set id with colours replaced. The set is short stride,
     * short height, stride * height 4444 pixels, short count and count
     * records of 10 shorts. The palette is pairs of shorts (from, to).
     *
     * @param id
     * @param palette the colour pairs, or null to keep the colours
     */
    public Sprite[] loadRecoloredSpriteSet(final int id, final byte[] palette) {
        final DataInputStream in = open(id);
        try {
            final int stride = in.readShort();
            final short[] sheet = new short[stride * in.readShort()];
            for (int i = 0; i < sheet.length; i++) {
                sheet[i] = in.readShort();
            }
            final Sprite[] set = new Sprite[in.readShort()];
            final short[] record = new short[10];
            for (int i = 0; i < set.length; i++) {
                for (int j = 0; j < 10; j++) {
                    record[j] = in.readShort();
                }
                set[i] = new Sprite(sheet, stride);
                set[i].load(record);
            }
            if (palette != null) {
                for (int i = 0; i < sheet.length; i++) {
                    for (int j = 0; j + 3 < palette.length; j += 4) {
                        if (sheet[i] == (short) (palette[j] << 8 | palette[j + 1] & 0xff)) {
                            sheet[i] = (short) (palette[j + 2] << 8 | palette[j + 3] & 0xff);
                            break;
                        }
                    }
                }
            }
            return set;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            close(in);
        }
    }

    /**
     * Makes animation set id resident until releaseAnimationSets.
     *
     * @param animSetId the set, or -1 to do nothing
     */
    public void loadAnimationSet(final int animSetId) {
        if (animSetId != -1) {
            animSet(animSetId);
        }
    }

    /**
     * Returns animation set id, loading it if it is not resident. The set is
     * short count; per animation byte loop, short frames; per frame short
     * duration, dx, dy, parts and 4 shorts per part.
     */
    private short[][][] animSet(final int id) {
        final Integer key = new Integer(id);
        short[][][] set = (short[][][]) animSets.get(key);
        if (set != null) {
            return set;
        }
        final DataInputStream in = open(id);
        try {
            set = new short[in.readShort()][][];
            for (int a = 0; a < set.length; a++) {
                final short loop = in.readByte();
                final short[][] anim = new short[in.readShort() + 1][];
                anim[0] = new short[] { loop };
                for (int f = 1; f < anim.length; f++) {
                    final short duration = in.readShort();
                    final short dx = in.readShort();
                    final short dy = in.readShort();
                    final short[] frame = new short[3 + 4 * in.readShort()];
                    frame[0] = duration;
                    frame[1] = dx;
                    frame[2] = dy;
                    for (int i = 3; i < frame.length; i++) {
                        frame[i] = in.readShort();
                    }
                    anim[f] = frame;
                }
                set[a] = anim;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            close(in);
        }
        animSets.put(key, set);
        return set;
    }

    /**
     * Marks the current load sequence finished.
     */
    public void finishLoading() {
        loadFinished = true;
    }

    /**
     * Sets ready once the load sequence has finished.
     */
    public void updateLoading() {
        if (loadFinished) {
            ready = true;
        }
    }

    /**
     * Drops the animation sets and starts a new load sequence.
     */
    public void releaseAnimationSets() {
        animSets.clear();
        lastSetId = -1;
        lastSet = null;
        ready = false;
        loadFinished = false;
    }

    /**
     * Drops the tile map, its image and the overlay.
     */
    public void releaseTileMap() {
        map = null;
        overlaySprites = null;
        overlayCount = 0;
    }

    // ---- animations ----

    /**
     * Allocates handles 0 to count - 1.
     *
     * @param count
     */
    public void allocAnimations(final int count) {
        handleAnim = new short[count][][];
        handleFrame = new int[count];
        handleTime = new int[count];
        handleStart = new int[count];
        handleEnded = new boolean[count];
    }

    /**
     * Binds handle to animation animId of set animSetId, at time 0.
     *
     * @param handle
     * @param animSetId
     * @param animId
     */
    public void setAnimation(final int handle, final int animSetId, final int animId) {
        if (animSetId != lastSetId) {
            lastSet = animSet(animSetId);
            lastSetId = animSetId;
        }
        handleAnim[handle] = lastSet[animId];
        // Frame 0 means no frame entered yet.
        handleFrame[handle] = 0;
        handleTime[handle] = 0;
        handleStart[handle] = 0;
        handleEnded[handle] = false;
        lastHandle = handle;
    }

    /**
     * Advances handle by ms and sets animDx/animDy to the movement of the
     * frames entered. Returns false once a non-looping animation has ended.
     *
     * @param handle
     * @param ms
     */
    public boolean stepAnimation(final int handle, final int ms) {
        final short[][] anim = handleAnim[handle];
        final int last = anim.length - 1;
        int frame = handleFrame[handle];
        int start = handleStart[handle];
        final int time = handleTime[handle] + ms;
        int dx = 0;
        int dy = 0;
        boolean ended = handleEnded[handle];
        if (frame == 0) {
            frame = 1;
            dx = anim[1][1];
            dy = anim[1][2];
        }
        // A frame of duration 0 or less never ends.
        while (!ended && anim[frame][0] > 0 && time - start >= anim[frame][0]) {
            start += anim[frame][0];
            if (++frame > last) {
                if (anim[0][0] == 0) {
                    frame = last;
                    ended = true;
                    break;
                }
                // Wrapped: every frame has a duration, so skip whole cycles.
                frame = 1;
                int length = 0;
                int cycleDx = 0;
                int cycleDy = 0;
                for (int f = 1; f <= last; f++) {
                    length += anim[f][0];
                    cycleDx += anim[f][1];
                    cycleDy += anim[f][2];
                }
                final int cycles = (time - start) / length;
                start += cycles * length;
                dx += cycles * cycleDx;
                dy += cycles * cycleDy;
            }
            dx += anim[frame][1];
            dy += anim[frame][2];
        }
        handleFrame[handle] = frame;
        handleStart[handle] = start;
        handleTime[handle] = time;
        handleEnded[handle] = ended;
        animDx = dx;
        animDy = dy;
        return !ended;
    }

    /**
     * Returns the ms elapsed on handle since setAnimation.
     *
     * @param handle
     */
    public int getAnimationTime(final int handle) {
        return handleTime[handle];
    }

    private short[] currentFrame(final int handle) {
        final int frame = handleFrame[handle];
        return handleAnim[handle][frame == 0 ? 1 : frame];
    }

    /**
     * Draws the parts of the current frame of handle at x, y.
     *
     * @param g
     * @param set the sprites the parts index
     * @param handle
     * @param x
     * @param y
     * @param flags unused, always 0
     */
    public void drawAnimation(final Graphics g, final Sprite[] set, final int handle,
                              final int x, final int y, final int flags) {
        final short[] frame = currentFrame(handle);
        for (int i = 3; i < frame.length; i += 4) {
            set[frame[i]].draw(g, x + frame[i + 1], y + frame[i + 2], frame[i + 3]);
        }
    }

    /**
     * Writes the box of the current frame of handle to out as x, y, w, h.
     *
     * @param set the sprites the parts index
     * @param handle
     * @param x
     * @param y
     * @param flags unused, always 0
     * @param out
     */
    public void getAnimationBounds(final Sprite[] set, final int handle, final int x,
                                   final int y, final int flags, final int[] out) {
        final short[] frame = currentFrame(handle);
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (int i = 3; i < frame.length; i += 4) {
            final Sprite s = set[frame[i]];
            final int l = frame[i + 1] + s.getXOffset(frame[i + 3]);
            final int t = frame[i + 2] + s.getYOffset(frame[i + 3]);
            if (i == 3 || l < left) {
                left = l;
            }
            if (i == 3 || t < top) {
                top = t;
            }
            if (i == 3 || l + s.width > right) {
                right = l + s.width;
            }
            if (i == 3 || t + s.height > bottom) {
                bottom = t + s.height;
            }
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    /**
     * Copies the parts of the current frame of the handle last bound into
     * out, 4 shorts each, and returns their count.
     *
     * @param out
     */
    public int readFrameParts(final short[] out) {
        final short[] frame = currentFrame(lastHandle);
        final int count = (frame.length - 3) / 4;
        System.arraycopy(frame, 3, out, 0, count * 4);
        return count;
    }

    // ---- tile map and overlay ----

    /**
     * Creates an empty tile map and forgets the overlay.
     *
     * @param cols
     * @param rows
     * @param tiles
     * @param tileW
     * @param tileH
     */
    public void createTileMap(final int cols, final int rows, final Image tiles,
                              final int tileW, final int tileH) {
        map = new TiledLayer(cols, rows, tiles, tileW, tileH);
        overlaySprites = null;
        overlayCount = 0;
    }

    /**
     * Sets a cell to tile (1-based, 0 empty).
     *
     * @param col
     * @param row
     * @param tile
     */
    public void setTile(final int col, final int row, final int tile) {
        map.setCell(col, row, tile);
    }

    /**
     * Sets the map origin in field coordinates.
     *
     * @param x
     * @param y
     */
    public void setMapOrigin(final int x, final int y) {
        mapX = x;
        mapY = y;
    }

    /**
     * Sets the size of the map view: the map is drawn within the clip and
     * this view, at field 0, 0. -1, -1 releases the map.
     *
     * @param w
     * @param h
     */
    public void setViewport(final int w, final int h) {
        viewWidth = w;
        viewHeight = h;
        if (w == -1 && h == -1) {
            releaseTileMap();
        }
    }

    /**
     * Starts an overlay of up to partCount sprite parts.
     *
     * @param partCount
     */
    public void createOverlay(final int partCount) {
        overlaySprites = new Sprite[partCount];
        overlayParts = new short[partCount * 3];
        overlayCount = 0;
    }

    /**
     * Adds a sprite part to the overlay at x, y in map pixels.
     *
     * @param s
     * @param x
     * @param y
     * @param flags
     */
    public void drawToOverlay(final Sprite s, final int x, final int y, final int flags) {
        overlaySprites[overlayCount] = s;
        overlayParts[overlayCount * 3] = (short) x;
        overlayParts[overlayCount * 3 + 1] = (short) y;
        overlayParts[overlayCount * 3 + 2] = (short) flags;
        overlayCount++;
    }

    /**
     * Ends the overlay; the parts are drawn straight from their list, so
     * there is nothing left to do.
     */
    public void finishOverlay() {
    }

    /**
     * Paints the tile map and then the overlay at the offset, within the
     * current clip and the view, so a clip reaching above the field does not
     * paint over the HUD.
     *
     * @param g
     */
    public void drawTileMap(final Graphics g) {
        if (map == null) {
            return;
        }
        final int x = g.getClipX(), y = g.getClipY();
        final int w = g.getClipWidth(), h = g.getClipHeight();
        g.clipRect(0, 0, viewWidth, viewHeight);
        map.setPosition(mapX, mapY);
        map.paint(g);
        for (int i = 0; i < overlayCount; i++) {
            overlaySprites[i].draw(g, mapX + overlayParts[i * 3],
                                   mapY + overlayParts[i * 3 + 1], overlayParts[i * 3 + 2]);
        }
        g.setClip(x, y, w, h);
    }

    // ---- drawing ----

    /**
     * Fills a box with a vertical gradient, one line per row.
     *
     * @param g
     * @param x
     * @param y
     * @param w
     * @param h
     * @param topColor RGB of the first row
     * @param bottomColor RGB of the last row
     */
    public void fillGradient(final Graphics g, final int x, final int y, final int w,
                             final int h, final int topColor, final int bottomColor) {
        final int steps = h > 1 ? h - 1 : 1;
        for (int i = 0; i < h; i++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                final int from = topColor >> shift & 0xff;
                final int to = bottomColor >> shift & 0xff;
                color |= (from + (to - from) * i / steps) << shift;
            }
            g.setColor(color);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * Returns true if the two boxes overlap; touching edges do not count.
     */
    public static boolean intersects(final int x1, final int y1, final int w1, final int h1,
                                     final int x2, final int y2, final int w2, final int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Replaces the clip of g.
     */
    public void setClip(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Sets the clip of g to the whole screen, whatever its translation.
     *
     * @param g
     */
    public void resetClip(final Graphics g) {
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), WIDTH, HEIGHT);
    }

    // ---- records ----

    /**
     * Returns record 1 of store "slot" + slot, or null.
     *
     * @param slot
     */
    public static byte[] readRecord(final int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("slot" + slot, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Creates or replaces record 1 of store "slot" + slot.
     *
     * @param slot
     * @param data
     * @return true on success
     */
    public static boolean writeRecord(final int slot, final byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("slot" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- misc ----

    /**
     * Returns a random int with all 32 bits random.
     */
    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Returns the decimal value of s, or fallback.
     *
     * @param s
     * @param fallback returned when s is null or not a number
     */
    public static int parseInt(final String s, final int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // The engine plays no sound and holds no soft keys, so these do nothing.

    public void beginPaint() {
    }

    public void drawSoftKeys(final Graphics g) {
    }

    public void stopSounds() {
    }

    public void clearSoundCache() {
    }
}
