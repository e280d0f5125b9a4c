import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite cut from a shared 4444 pixel buffer that can be drawn flipped.
 * 
 * This class is not thread-safe.
 */
public final class Sprite {

    // DirectGraphics transforms indexed by the flip flags:
    // none, vertical flip, horizontal flip, both.
    private static final short[] transformBits;
    static {
        transformBits = new short[4];
        transformBits[1] = DirectGraphics.FLIP_VERTICAL;
        transformBits[2] = DirectGraphics.FLIP_HORIZONTAL;
        transformBits[3] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
    }

    /**
     * The pixel buffer that this sprite lives in.
     */
    private short[] pixels;

    /**
     * The row width of the pixel buffer we index into.
     * @see #pixels
     */
    private short stride;

    /**
     * Horizontal offset of the sprite's top left corner from the draw position.
     */
    public short x;

    /**
     * Vertical offset of the sprite's top left corner from the draw position.
     */
    public short y;

    /**
     * Width and height of the sprite, in pixels.
     */
    public short width, height;

    /**
     * Origin of the sprite, as loaded from its definition.
     */
    public short originX, originY;

    /**
     * Anchor of the sprite, as loaded from its definition.
     */
    public short anchorX, anchorY;

    /**
     * Column and row in the pixel buffer where the sprite's image begins.
     */
    public short srcCol;
    public short srcRow;

    /**
     * Construct a new sprite over the given pixel buffer.
     * 
     * @param pixelBuffer the 4444 pixel buffer holding the sprite's image
     * @param stride the row width of the pixel buffer
     */
    public Sprite(final short[] pixelBuffer, final int stride) {

        this.pixels = pixelBuffer;
        // stride must fit in a short; larger values wrap when narrowed.
        this.stride = (short)stride;
    }

    /**
     * Loads a sprite definition from the first ten elements of vec.
     * @param vec
     */
    public final void load( final short[] vec )
    {
        // vec must hold at least ten elements in exactly this order.
        short i = 0;
        this.x = vec[ i++ ];
        this.y = vec[ i++ ];
        this.srcCol = vec[ i++ ];
        this.srcRow = vec[ i++ ];
        this.width = vec[ i++ ];
        this.height = vec[ i++ ];
        this.originX = vec[ i++ ];
        this.originY = vec[ i++ ];
        this.anchorX = vec[ i++ ];
        this.anchorY = vec[ i++ ];
    }

    /**
     * Draws the sprite clipped to the current clip of graphics. Flags with
     * 2 set flip it horizontally, with 1 set vertically.
     *
     * @param graphics
     * @param posX
     * @param posY
     * @param flags
     */
    public final void draw(final Graphics graphics, int posX, int posY,
                           final int flags) {

        // Compute position
        posX += (flags & 2) == 0 ? x : -(x + width);
        // A flip mirrors the box about the draw position. With y 2 and height 10, flipped rows
        // land at posY-12 to posY-2 instead of posY+2 to posY+12.
        posY += (flags & 1) == 0 ? y : -(y + height);

        // Compute source offset in pixel buffer.
        int offset = srcCol + srcRow * stride;

        // Compute clipping region, adjust offset and pos if needed
        final int clipLeft = graphics.getClipX();
        final int clipWidth = graphics.getClipWidth();
        int clipRight = clipLeft + clipWidth;
        int renderWidth = width;

        int clipAdjust = 0;
        // Cutting columns on the left skips source pixels only when unflipped. When flipped
        // horizontally, the left screen edge shows the end of the source row, so the offset stays
        // put. For example, with posX -3, clipLeft 0 and width 10 unflipped, the offset moves 3, 7
        // columns draw, and posX becomes 0.
        if ((clipAdjust = clipLeft - posX) > 0) {
            if ((flags & 2) == 0) {
                offset += clipAdjust;
            }
            renderWidth -= clipAdjust;
            posX = clipLeft;
        }

        // Mirror of the left case: a flipped sprite loses the start of its source row on the
        // right, so only then does the offset advance. renderWidth can go zero or negative when
        // the sprite is fully outside; the draw is skipped then.
        if ((clipAdjust = (posX + renderWidth - clipRight)) > 0) {
            if ((flags & 2) != 0) {
                offset += clipAdjust;
            }
            renderWidth -= clipAdjust;
        }

        final int clipTop = graphics.getClipY();
        final int clipHeight = graphics.getClipHeight();
        final int clipBottom = clipTop + clipHeight;
        int renderHeight = height;
        // Same rule as the horizontal case, but the offset moves by whole rows of stride.
        if ((clipAdjust = clipTop - posY) > 0) {
            if ((flags & 1) == 0) {
                offset += clipAdjust * stride;
            }
            renderHeight -= clipAdjust;
            posY = clipTop;
        }

        if ((clipAdjust = (posY + renderHeight - clipBottom)) > 0) {
            if ((flags & 1) != 0) {
                offset += clipAdjust * stride;
            }
            renderHeight -= clipAdjust;
        }

        if (renderWidth > 0 && renderHeight > 0) {
            // flags must be 0 to 3 because it indexes transformBits directly. Any other value
            // throws.
            DirectUtils.getDirectGraphics(graphics)
                .drawPixels(pixels, true, 
                            offset, stride,
                            posX, posY,
                            renderWidth, renderHeight, 
                            transformBits[flags], DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Returns the horizontal offset of the sprite's left edge for the given
     * flip flags.
     *
     * @param flags
     */
    public final int getXOffset(final int flags) {
        // Must stay in step with the position step in draw.
        return (flags & 2) == 0 ? x : -(x + width);
    }

    /**
     * Returns the vertical offset of the sprite's top edge for the given
     * flip flags.
     *
     * @param flags
     */
    public final int getYOffset(final int flags) {
        return (flags & 1) == 0 ? y : -(y + height);
    }
}
