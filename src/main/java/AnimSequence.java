/*
 * Loads a packed binary asset of palette-indexed glyph bitmaps, composite entries built from
 * positioned parts, and timed animation frames, then draws them on an MIDP Graphics. load fills
 * the per-instance tables from one byte array. decodePixels and decodeScaled expand a glyph to
 * ARGB on demand, while prepareImages and the cacheImages flag keep results as Images. Drawing
 * runs drawGlyph, drawParts, drawPart, drawPartImage, XOR-ing flip bits at each level. The same
 * tables serve as a bitmap font: text routines map byte codes to parts of entry 0. The scratch
 * buffers, glyphDx/glyphDy, the text range and the measurement outputs are static, so every
 * instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSequence
{
    /**
     * Shared ARGB buffer that decoders return when a glyph fits, so a result must be used before
     * the next decode overwrites it; drawPartImage replaces it with a larger array when a cached
     * Image needs more room.
     */
    public static int[] pixelCache;
    /**
     * Destination for flipped pixels from transformPixels when the flipped result fits.
     */
    public static int[] pixelScratch;
    /**
     * Holds unpacked palette indices for decodeScaled, which needs random access to source pixels
     * while scaling.
     */
    public static byte[] byteScratch;
    // Maps the flip flags to Sprite transform constants
    public static final int[] transformMap;
    /**
     * Number of glyph bitmaps; it sizes pixelOffsets and each imageCache row, and zero makes load
     * stop before the palette section.
     */
    public int glyphCount;
    /**
     * Widths and heights are read with & 0xFF everywhere, so each is 0 to 255 pixels.
     */
    public byte[] glyphWidths;
    public byte[] glyphHeights;
    /**
     * Per entry: how many parts it has and the index of its first 4-byte record in partData.
     */
    public byte[] partCounts;
    public short[] partStart;
    /**
     * Four bytes per entry; getEntryWidth and getEntryHeight read bytes 2 and 3.
     */
    public byte[] entryRects;
    /**
     * Four bytes per part: child index, signed dx, signed dy, then flags whose low 4 bits are
     * XORed into the transform and whose bit 0x10 makes the child an entry. The text code also
     * reads bytes 1 and 2 of record 0 as spacing and vertical offset.
     */
    public byte[] partData;
    /**
     * Per animation: frame count and index of its first 5-byte record in frameTable (entry,
     * duration, signed dx, signed dy, flags).
     */
    public byte[] frameCounts;
    public short[] frameStart;
    public byte[] frameTable;
    /**
     * One colour array per palette, all the same length; currentPalette picks the one decoders
     * use.
     */
    public int[][] palettes;
    public int paletteCount;
    public int currentPalette;
    /**
     * Set by load when any palette colour is not fully opaque; passed to createRGBImage and
     * drawRGB so opaque sprites skip blending.
     */
    public boolean hasAlpha;
    /**
     * Format code read after the palettes; it selects the decode branch, and a code no branch
     * handles leaves the output buffer unfilled.
     */
    public int encoding;
    /**
     * Used only by encoding 25840: the low indexShift bits of a byte are a palette index, and the
     * remaining high bits are a run length.
     */
    public int indexMask;
    public int indexShift;
    /**
     * All glyph data in one array; pixelOffsets[g] is where glyph g starts.
     */
    public byte[] pixelData;
    public int[] pixelOffsets;
    /**
     * Indexed [palette][glyph]; rows are created lazily and a null slot means decode on every
     * draw.
     */
    public Image[][] imageCache;
    public boolean cacheImages;
    /**
     * Part offset in unscaled units, negated for mirrored axes, handed from drawPart to
     * drawPartImage so scaled sizes use the part's rounded edges.
     */
    public static int glyphDx;
    public static int glyphDy;
    /**
     * Outputs of measureText: widest line in pixels and total height.
     */
    public static int maxLineWidth;
    public static int textHeight;
    /**
     * Maps byte codes above 32 to part indices in entry 0.
     */
    public byte[] charToGlyph;
    public int lineSpacing;
    private int letterSpacing;
    private int wordSpacing;
    /**
     * Limits text loops to [rangeStart, rangeEnd); -1 on either side means the start or the end of
     * the string.
     */
    public static int rangeStart;
    public static int rangeEnd;
    /**
     * Per-line widths from measureText, read by drawText for centring; 32 slots limit measured
     * text to 32 lines.
     */
    public static short[] lineWidths;
    /**
     * 0 draws at source size, 1 scales to the screen (set by setScale), 2 makes prepareImages
     * create mutable Images that decodeScaled draws into.
     */
    public int scaleMode;
    /**
     * Chooses bilinear over nearest-neighbour scaling in scalePixels; setScale sets it for all
     * instances.
     */
    public static boolean scaled;
    /**
     * Scale ratio terms for scaleX and scaleY: source size maps to scaled size.
     */
    public int srcWidth;
    public int srcHeight;
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Bit 0 marks the width as scaled to the screen, bit 1 the height; 3 means both.
     */
    public int scaleFlags;
    
    /**
     * Defaults: one pixel between letters, six between words, no scaling; scaleFlags 3 means
     * scaleX and scaleY each use their own axis once setScale enables scaling.
     */
    public AnimSequence() {
        super();
        this.cacheImages = false;
        this.lineSpacing = 0;
        this.letterSpacing = 1;
        this.wordSpacing = 6;
        this.scaleMode = 0;
        this.scaleFlags = 3;
    }
    
    /**
     * Reads sections in fixed order from pos: header, glyph sizes, part records, entries, frame
     * records, animations, then, only when glyphs exist, palettes, encoding and per-glyph pixel
     * blocks. Every count and size is a little-endian 16-bit value.
     */
    public final void load(final byte[] array, int pos) {
        // Any exception, such as a truncated array, ends loading silently and leaves the fields
        // filled so far.
        try {
            System.gc();
            // skip the header
            ++pos;
            ++pos;
            ++pos;
            ++pos;
            ++pos;
            ++pos;
            // Low byte first: bytes 0x10 then 0x01 give 16 + 256 = 272.
            this.glyphCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (this.glyphCount > 0) {
                this.glyphWidths = new byte[this.glyphCount];
                this.glyphHeights = new byte[this.glyphCount];
                for (int i = 0; i < this.glyphCount; ++i) {
                    this.glyphWidths[i] = array[pos++];
                    this.glyphHeights[i] = array[pos++];
                }
            }
            final int partTotal;
            // Each part record is 4 bytes, so 3 parts copy 12 bytes.
            if ((partTotal = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8)) > 0) {
                System.arraycopy(array, pos, this.partData = new byte[partTotal << 2], 0, this.partData.length);
                pos += this.partData.length;
            }
            int entryCount;
            // Each entry takes 4 stream bytes (count, one skipped byte, 16-bit start), followed by
            // a separate block of 4 rectangle bytes per entry.
            if ((entryCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8)) > 0) {
                this.partCounts = new byte[entryCount];
                this.partStart = new short[entryCount];
                for (int j = 0; j < entryCount; ++j) {
                    this.partCounts[j] = array[pos++];
                    ++pos;
                    this.partStart[j] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                }
                // The shift reuses entryCount as the rectangle byte count: 5 entries read 20
                // bytes.
                this.entryRects = new byte[entryCount <<= 2];
                for (int k = 0; k < entryCount; ++k) {
                    this.entryRects[k] = array[pos++];
                }
            }
            final int frameTotal;
            if ((frameTotal = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8)) > 0) {
                // Frame records are 5 bytes each, copied as-is and indexed by drawGlyph and
                // getFrameDuration.
                System.arraycopy(array, pos, this.frameTable = new byte[frameTotal * 5], 0, this.frameTable.length);
                pos += this.frameTable.length;
            }
            final int animCount;
            if ((animCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8)) > 0) {
                this.frameCounts = new byte[animCount];
                this.frameStart = new short[animCount];
                // Animations use the same 4-byte layout as entries: count, skipped byte, 16-bit
                // start frame.
                for (int a = 0; a < animCount; ++a) {
                    this.frameCounts[a] = array[pos++];
                    ++pos;
                    this.frameStart[a] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                }
            }
            // An asset without glyphs has no palette or pixel sections, so reading stops here.
            if (this.glyphCount <= 0) {
                System.gc();
                return;
            }
            // The format code picks one palette branch below; an unrecognised code leaves every
            // palette all zero and consumes no colour bytes.
            final int colorFormat = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            this.paletteCount = array[pos++] & 0xFF;
            int colorCount;
            // A colour count byte of 0 stands for 256 colours.
            if ((colorCount = array[pos++] & 0xFF) == 0) {
                colorCount = 256;
            }
            this.palettes = new int[this.paletteCount][];
            for (int p = 0; p < this.paletteCount; ++p) {
                this.palettes[p] = new int[colorCount];
                if (colorFormat == 34952) {
                    // 32-bit ARGB
                    for (int c = 0; c < colorCount; ++c) {
                        final int argb;
                        // Four bytes, least significant first, give the ARGB value directly.
                        if (((argb = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8) + ((array[pos++] & 0xFF) << 16) + ((array[pos++] & 0xFF) << 24)) & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[p][c] = argb;
                    }
                }
                else if (colorFormat == 17476) {
                    // ARGB 4444
                    for (int c = 0; c < colorCount; ++c) {
                        final int value;
                        if (((value = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8)) & 0xF000) != 0xF000) {
                            this.hasAlpha = true;
                        }
                        // Each 4-bit channel is copied into both halves of its byte: 0xF00F gives
                        // 0xFF0000FF.
                        this.palettes[p][c] = ((value & 0xF000) << 16 | (value & 0xF000) << 12 | (value & 0xF00) << 12 | (value & 0xF00) << 8 | (value & 0xF0) << 8 | (value & 0xF0) << 4 | (value & 0xF) << 4 | (value & 0xF));
                    }
                }
                else if (colorFormat == 21781) {
                    // ARGB 1555
                    for (int c = 0; c < colorCount; ++c) {
                        final int value = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        int alpha = -16777216;
                        if ((value & 0x8000) != 0x8000) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        // Each 5-bit channel moves to the top of its byte with the low 3 bits
                        // zero, so 0x1F becomes 0xF8; alpha is all or nothing from the top bit.
                        this.palettes[p][c] = (alpha | (value & 0x7C00) << 9 | (value & 0x3E0) << 6 | (value & 0x1F) << 3);
                    }
                }
                else {
                    if (colorFormat != 25861) {
                        continue;
                    }
                    // RGB 565, 0xF81F is transparent
                    for (int c = 0; c < colorCount; ++c) {
                        final int value = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        int alpha = -16777216;
                        if (value == 63519) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        // Red and blue keep 5 bits and green 6, each at the top of its byte:
                        // 0xFFFF gives 0xFFF8FCF8.
                        this.palettes[p][c] = (alpha | (value & 0xF800) << 8 | (value & 0x7E0) << 5 | (value & 0x1F) << 3);
                    }
                }
            }
            this.encoding = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (this.encoding == 25840) {
                this.indexMask = 1;
                this.indexShift = 0;
                // Sizes the index field to the colour count: 16 colours give indexMask 15 and
                // indexShift 4.
                for (int bits = colorCount - 1; bits != 0; bits >>= 1, this.indexMask <<= 1, ++this.indexShift) {}
                // The loop leaves indexMask as a power of two, and subtracting one turns it into
                // the low-bit mask; with one colour the loop never runs, giving mask 0 and shift
                // 0.
                --this.indexMask;
            }
            // Two passes: the first walks the 2-byte size prefixes to find each glyph's offset and
            // the total, so the second can copy every block into one array of exactly that size.
            if (this.glyphCount > 0) {
                this.pixelOffsets = new int[this.glyphCount];
                int total = 0;
                int scan = pos;
                for (int g = 0; g < this.glyphCount; ++g) {
                    final int size = (array[scan++] & 0xFF) + ((array[scan++] & 0xFF) << 8);
                    this.pixelOffsets[g] = total;
                    scan += size;
                    total += size;
                }
                this.pixelData = new byte[total];
                for (int g = 0; g < this.glyphCount; ++g) {
                    final int size = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                    System.arraycopy(array, pos, this.pixelData, this.pixelOffsets[g], size);
                    pos += size;
                }
            }
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Releases the decoded source, after which decodePixels returns null, so only glyphs already
     * held in imageCache still draw.
     */
    public final void clearCache() {
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }
    
    /**
     * Builds Images for glyphs first to last in the given palette's cache row; last of -1 means
     * through the final glyph. A sourcePalette of 0 or more copies that row's Image references,
     * which must already exist. Otherwise each glyph is decoded with currentPalette switched
     * temporarily, because the decoders read it.
     */
    public final void prepareImages(final int palette, final int first, int last, final int sourcePalette) {
        if (this.glyphCount == 0) {
            return;
        }
        if (last == -1) {
            last = this.glyphCount - 1;
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[palette] == null) {
            this.imageCache[palette] = new Image[this.glyphCount];
        }
        if (sourcePalette >= 0) {
            for (int i = first; i <= last; ++i) {
                this.imageCache[palette][i] = this.imageCache[sourcePalette][i];
            }
        }
        else {
            final int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            System.gc();
            for (int i = first; i <= last; ++i) {
                int width = this.glyphWidths[i] & 0xFF;
                int height = this.glyphHeights[i] & 0xFF;
                if (width > 0 && height > 0) {
                    // In mode 2 a blank mutable Image of the scaled size must exist first:
                    // decodeScaled draws into it and returns null, so it stays the cached image.
                    // If scaling leaves the size unchanged, the decoded pixels replace it below.
                    if (this.scaleMode == 2) {
                        this.imageCache[palette][i] = Image.createImage(scaleX(width), scaleY(height));
                    }
                    // Offsets of 0 scale the glyph's full size from its own origin.
                    final int[] pixels = this.decodePixels(i, 0, 0);
                    if (this.scaleMode != 0) {
                        width = scaleX(width);
                        height = scaleY(height);
                    }
                    if (pixels != null) {
                        boolean alpha = false;
                        // Checks this glyph's pixels, not the palette-wide hasAlpha, so an opaque
                        // glyph gets an opaque Image even in a palette with transparent entries.
                        for (int count = width * height, k = 0; k < count; ++k) {
                            if ((pixels[k] & 0xFF000000) != 0xFF000000) {
                                alpha = true;
                                break;
                            }
                        }
                        this.imageCache[palette][i] = Image.createRGBImage(pixels, width, height, alpha);
                    }
                }
            }
            System.gc();
            this.currentPalette = savedPalette;
        }
        System.gc();
    }
    
    /**
     * frame counts from the animation's first record and must be below frameCounts[anim]; byte 1
     * of the record is the duration, 0 to 255.
     */
    public final int getFrameDuration(final int anim, final int frame) {
        return this.frameTable[(this.frameStart[anim] + frame) * 5 + 1] & 0xFF;
    }
    
    public final int getEntryWidth(final int entry) {
        return this.entryRects[(entry << 2) + 2] & 0xFF;
    }
    
    public final int getEntryHeight(final int entry) {
        return this.entryRects[(entry << 2) + 3] & 0xFF;
    }
    
    /**
     * The right and bottom edges add the glyph size times 256, so x and y use the same 1/256-pixel
     * units: a 10×4 glyph at (0,0) gives {0, 0, 2560, 1024}.
     */
    public final void getBounds(final int[] array, final int glyph, final int x, final int y) {
        array[0] = x;
        array[1] = y;
        array[2] = x + ((this.glyphWidths[glyph] & 0xFF) << 8);
        array[3] = y + ((this.glyphHeights[glyph] & 0xFF) << 8);
    }
    
    /**
     * transform bit 0 mirrors horizontally and bit 1 vertically. The frame's signed dx, dy shift
     * the origin the opposite way on a mirrored axis: dx 5 with no flip draws the entry at x + 5,
     * and with bit 0 set at x - 5. The frame's own flags are XORed in, so a flip in the frame and
     * one in the call cancel out.
     */
    public final void drawGlyph(final Graphics graphics, final int anim, final int frame, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int base = (this.frameStart[anim] + frame) * 5;
        final int entry = this.frameTable[base] & 0xFF;
        int dx = this.frameTable[base + 2];
        int dy = this.frameTable[base + 3];
        if (this.scaleMode != 0) {
            dx = scaleX(dx);
            dy = scaleY(dy);
        }
        int originX;
        if ((transform & 0x1) != 0x0) {
            originX = offsetX + dx;
        }
        else {
            originX = offsetX - dx;
        }
        int originY;
        if ((transform & 0x2) != 0x0) {
            originY = offsetY + dy;
        }
        else {
            originY = offsetY - dy;
        }
        this.drawParts(graphics, entry, x - originX, y - originY, transform ^ (this.frameTable[base + 4] & 0xF), originX, originY);
    }
    
    /**
     * Draws parts in record order, so later parts paint over earlier ones.
     */
    private void drawParts(final Graphics graphics, final int entry, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int count = this.partCounts[entry] & 0xFF;
        for (int i = 0; i < count; ++i) {
            this.drawPart(graphics, entry, i, x, y, transform, offsetX, offsetY);
        }
    }
    
    /**
     * Positions one part record relative to (x, y), mirroring its offset on flipped axes. It then
     * either recurses into a nested entry or draws a glyph, with the part's flag bits XORed into
     * the transform.
     */
    private void drawPart(final Graphics graphics, final int entry, final int index, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int base = (this.partStart[entry] + index) << 2;
        final int flags = this.partData[base + 3] & 0xFF;
        final int child = this.partData[base] & 0xFF;
        int dx = this.partData[base + 1];
        int dy = this.partData[base + 2];
        // Stored before scaling so drawPartImage can size the glyph as scaleX(width + dx) -
        // scaleX(dx), which keeps parts that touch in source coordinates touching after rounding.
        AnimSequence.glyphDx = (((transform & 0x1) != 0x0) ? (-dx) : dx);
        AnimSequence.glyphDy = (((transform & 0x2) != 0x0) ? (-dy) : dy);
        if (this.scaleMode != 0) {
            dx = scaleX(dx);
            dy = scaleY(dy);
        }
        int partX;
        if ((transform & 0x1) != 0x0) {
            partX = x - dx;
        }
        else {
            partX = x + dx;
        }
        int partY;
        if ((transform & 0x2) != 0x0) {
            partY = y - dy;
        }
        else {
            partY = y + dy;
        }
        // flag 0x10 marks a nested entry instead of a glyph
        if ((flags & 0x10) != 0x0) {
            // The nested entry's parts are placed relative to this part's position, and entries
            // may nest to any depth.
            this.drawParts(graphics, child, partX, partY, transform ^ (flags & 0xF), offsetX, offsetY);
            return;
        }
        // On a mirrored axis the offset marks the part's right or bottom edge, so the glyph size
        // is subtracted to get its top-left: dx 3 and width 10 place it from x - 13 to x - 3,
        // mirroring x + 3 to x + 13.
        if ((transform & 0x1) != 0x0) {
            partX -= (this.glyphWidths[child] & 0xFF);
        }
        if ((transform & 0x2) != 0x0) {
            partY -= (this.glyphHeights[child] & 0xFF);
        }
        this.drawPartImage(graphics, child, partX, partY, transform ^ (flags & 0xF));
    }
    
    /**
     * Rounds up to a multiple of 8: 5 becomes 8, 8 stays 8. Decoders that write 2, 4 or 8 pixels
     * per byte may then run past width*height without overflowing.
     */
    private static int roundUp(int n) {
        if ((n & 0x1) != 0x0) {
            ++n;
        }
        if ((n & 0x2) != 0x0) {
            n += 2;
        }
        if ((n & 0x4) != 0x0) {
            n += 4;
        }
        return n;
    }
    
    /**
     * Draws one glyph with its top-left at (x, y). A cached Image is drawn with drawRegion, or
     * flipped in software when Game.transformSupported is false. Otherwise the glyph is decoded,
     * optionally cached unflipped, flipped in software if needed, and drawn with drawRGB clipped
     * to the screen.
     */
    private void drawPartImage(final Graphics graphics, final int glyph, final int x, final int y, final int transform) {
        int width = this.glyphWidths[glyph] & 0xFF;
        int height = this.glyphHeights[glyph] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        Image image = null;
        if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
            image = this.imageCache[this.currentPalette][glyph];
        }
        if (image == null) {
            final int[] pixels;
            // Null here means the source was released or the palette is missing, and nothing is
            // drawn.
            if ((pixels = this.decodePixels(glyph, AnimSequence.glyphDx, AnimSequence.glyphDy)) == null) {
                return;
            }
            if (this.scaleMode != 0) {
                width = scaleX(width + AnimSequence.glyphDx) - scaleX(AnimSequence.glyphDx);
                height = scaleY(height + AnimSequence.glyphDy) - scaleY(AnimSequence.glyphDy);
            }
            if (this.cacheImages) {
                if (this.imageCache == null) {
                    this.imageCache = new Image[this.paletteCount][];
                }
                if (this.imageCache[this.currentPalette] == null) {
                    this.imageCache[this.currentPalette] = new Image[this.glyphCount];
                }
                // The cached Image is always unflipped; each later draw applies its own transform
                // through the Image path below.
                this.imageCache[this.currentPalette][glyph] = Image.createRGBImage(pixels, width, height, this.hasAlpha);
            }
            // Only the two mirror bits are applied in software on this path.
            if ((transform & 0x3) != 0x0) {
                int[] pixelScratch = AnimSequence.pixelScratch;
                int size;
                // An oversized glyph gets a temporary array; the shared scratch buffer keeps its
                // size.
                if ((size = width * height) > AnimSequence.pixelScratch.length) {
                    pixelScratch = new int[roundUp(size)];
                }
                transformPixels(pixels, pixelScratch, width, height, transform);
                // Clips against the screen size from Game rather than the Graphics clip.
                drawClipped(graphics, pixelScratch, 0, 0, width, x, y, width, height, Game.screenWidth, Game.screenHeight, this.hasAlpha);
                return;
            }
            drawClipped(graphics, pixels, 0, 0, width, x, y, width, height, Game.screenWidth, Game.screenHeight, this.hasAlpha);
        }
        else {
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            // Skips the image when it lies entirely outside the current clip rectangle.
            if (x >= clipX + clipWidth || x + imageWidth <= clipX || y >= clipY + clipHeight || y + imageHeight <= clipY) {
                return;
            }
            // A transformMap value of 0 means no transform, so drawRegion is used even without
            // Sprite transform support.
            if (!Game.transformSupported && AnimSequence.transformMap[transform & 0x7] != 0) {
                int size = imageWidth * imageHeight;
                if (AnimSequence.pixelCache.length < size) {
                    // Growing the shared buffer also rounds size, and the scratch buffer below is
                    // then grown to the same rounded size.
                    AnimSequence.pixelCache = new int[size = roundUp(size)];
                }
                image.getRGB(AnimSequence.pixelCache, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                if (size > AnimSequence.pixelScratch.length) {
                    AnimSequence.pixelScratch = new int[size];
                }
                transformPixels(AnimSequence.pixelCache, AnimSequence.pixelScratch, imageWidth, imageHeight, transform);
                drawClipped(graphics, AnimSequence.pixelScratch, 0, 0, imageWidth, x, y, imageWidth, imageHeight, Game.screenWidth, Game.screenHeight, this.hasAlpha);
                return;
            }
            // transformMap turns the flip bits into Sprite constants: 1 maps to TRANS_MIRROR, 2 to
            // TRANS_MIRROR_ROT180 (a vertical flip), 3 to TRANS_ROT180. Anchor 0 is treated as TOP
            // | LEFT.
            graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, AnimSequence.transformMap[transform & 0x7], x, y, 0);
        }
    }
    
    /**
     * Writes a flipped copy of src into dst: case 1 reverses each row, case 2 copies rows bottom
     * to top, and case 3 reverses the whole array, which is a 180-degree turn. A 3-wide row [a, b,
     * c] becomes [c, b, a] in case 1. Only cases 1 to 3 write dst.
     */
    private static void transformPixels(final int[] src, final int[] dst, final int width, final int height, final int transform) {
        int out = 0;
        switch (transform & 0x7) {
            case 0: {
                return;
            }
            case 1: {
                for (int row = 0; row < height; ++row) {
                    for (int in = (row + 1) * width, col = 0; col < width; ++col) {
                        dst[out++] = src[--in];
                    }
                }
                break;
            }
            case 2: {
                for (int row = 0; row < height; ++row) {
                    System.arraycopy(src, (height - row - 1) * width, dst, out, width);
                    out += width;
                }
                break;
            }
            case 3: {
                for (int row = 0; row < height; ++row) {
                    for (int in = (height - row) * width, col = 0; col < width; ++col) {
                        dst[out++] = src[--in];
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Trims the rectangle to [0, clipWidth) × [0, clipHeight) and moves start so the first drawn
     * pixel matches: x = -3 with width 10 skips 3 pixels, leaving width 7 at x 0. A negative y
     * skips -y rows. The bottom trim uses the original y, and the later height += y then makes the
     * two adjustments meet exactly at clipHeight.
     */
    private static void drawClipped(final Graphics graphics, final int[] array, final int offset, final int row, final int scanLength, int x, int y, int width, int height, final int clipWidth, final int clipHeight, final boolean alpha) {
        if (x >= clipWidth || x + width <= 0 || y >= clipHeight || y + height <= 0) {
            return;
        }
        int start = offset;
        start += row * scanLength;
        if (x < 0) {
            start -= x;
            width += x;
            x = 0;
        }
        if (x + width >= clipWidth) {
            width = clipWidth - x;
        }
        if (y + height >= clipHeight) {
            height = clipHeight - y;
        }
        if (y < 0) {
            start -= y * scanLength;
            height += y;
            y = 0;
        }
        graphics.drawRGB(array, start, scanLength, x, y, width, height, alpha);
    }
    
    /**
     * Expands one glyph into ARGB using the current palette, or hands off to decodeScaled when
     * scaling changes its size. The result is the shared pixelCache when width × height fits,
     * otherwise a fresh array rounded up to a multiple of 8.
     */
    private int[] decodePixels(final int glyph, final int dx, final int dy) {
        if (this.pixelData == null)
        {
            return null;
        }
        if (this.pixelOffsets == null)
        {
            return null;
        }
        final int width = this.glyphWidths[glyph] & 0xFF;
        final int height = this.glyphHeights[glyph] & 0xFF;
        if (this.scaleMode != 0) {
            final int scaledW = scaleX(width + dx) - scaleX(dx);
            final int scaledH = scaleY(height + dy) - scaleY(dy);
            // If scaling leaves the size unchanged, the plain decode below is used as is.
            if (scaledW != width || scaledH != height) {
                return this.decodeScaled(glyph, dx, dy);
            }
        }
        int[] pixelCache = AnimSequence.pixelCache;
        int size;
        if ((size = width * height) > AnimSequence.pixelCache.length) {
            pixelCache = new int[roundUp(size)];
        }
        final int[] palette;
        if ((palette = this.palettes[this.currentPalette]) == null)
        {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        int src = this.pixelOffsets[glyph];
        int dst = 0;
        final int total = width * height;
        if (this.encoding == 25840)
        {
            // run length and palette index packed into one byte
            while (dst < total) {
                final int value = pixelData[src++] & 0xFF;
                final int color = palette[value & this.indexMask];
                int run = value >> this.indexShift;
                while (run-- >= 0) {
                    pixelCache[dst++] = color;
                }
            }
        }
        else if (this.encoding == 10225)
        {
            // bytes above 127 start a run of one index, others are single indices
            while (dst < total) {
                int value;
                // 0x85 followed by 0x07 writes colour 7 five times; a run byte of exactly 128
                // writes nothing but still consumes its index byte.
                if ((value = (pixelData[src++] & 0xFF)) > 127) {
                    final int color = palette[pixelData[src++] & 0xFF];
                    value -= 128;
                    while (value-- > 0) {
                        pixelCache[dst++] = color;
                    }
                }
                else {
                    pixelCache[dst++] = palette[value];
                }
            }
        }
        else if (this.encoding == 22258)
        {
            // bytes above 127 start a run of literal indices, others repeat the next index
            while (dst < total) {
                int run;
                // 0x82 a b writes the two literal indices a and b; 0x04 c writes c four times.
                if ((run = (pixelData[src++] & 0xFF)) > 127) {
                    run -= 128;
                    while (run-- > 0) {
                        pixelCache[dst++] = palette[pixelData[src++] & 0xFF];
                    }
                }
                else {
                    final int color = palette[pixelData[src++] & 0xFF];
                    while (run-- > 0) {
                        pixelCache[dst++] = color;
                    }
                }
            }
        }
        else if (this.encoding == 5632)
        {
            // 4 bits per pixel
            while (dst < total) {
                // High nibble first; pixels run on across row ends with no padding. Writing two
                // per byte can overshoot total by one, and the 2304-entry buffer and roundUp sizes
                // are both multiples of 8, so the extra write still lands inside the array.
                pixelCache[dst++] = palette[pixelData[src] >> 4 & 0xF];
                pixelCache[dst++] = palette[pixelData[src] & 0xF];
                ++src;
            }
        }
        else if (this.encoding == 1024)
        {
            // 2 bits per pixel
            while (dst < total) {
                // Most significant pair first, four pixels per byte, with up to three extra writes
                // at the end.
                pixelCache[dst++] = palette[pixelData[src] >> 6 & 0x3];
                pixelCache[dst++] = palette[pixelData[src] >> 4 & 0x3];
                pixelCache[dst++] = palette[pixelData[src] >> 2 & 0x3];
                pixelCache[dst++] = palette[pixelData[src] & 0x3];
                ++src;
            }
        }
        else if (this.encoding == 512)
        {
            // 1 bit per pixel
            while (dst < total) {
                // Most significant bit first, eight pixels per byte, with up to seven extra
                // writes.
                pixelCache[dst++] = palette[pixelData[src] >> 7 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] >> 6 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] >> 5 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] >> 4 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] >> 3 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] >> 2 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] >> 1 & 0x1];
                pixelCache[dst++] = palette[pixelData[src] & 0x1];
                ++src;
            }
        }
        else if (this.encoding == 22018)
        {
            // one byte per pixel
            while (dst < total) {
                pixelCache[dst++] = palette[(pixelData[src++] & 0xFF)];
            }
        }
        return pixelCache;
    }
    
    /**
     * Glyph 0's height is the line height that measureText and drawText step by.
     */
    public final int getBaseHeight() {
        return this.glyphHeights[0] & 0xFF;
    }
    
    /**
     * Space and underscore take glyph 0's width plus byte 1 of part record 0. Codes above 32 map
     * through charToGlyph, newline is 0 wide, and other low codes are used directly as part
     * indices. The width is the glyph width minus the part's dx plus that spacing: width 8, dx 1,
     * spacing 1 gives 8. letterSpacing is not included here.
     */
    public final int charWidth(int ch) {
        if (ch == 32 || ch == 95) {
            return (this.glyphWidths[0] & 0xFF) + this.partData[1];
        }
        if (ch > 32) {
            ch = this.charToGlyph[ch] & 0xFF;
        }
        else if (ch == 10) {
            return 0;
        }
        final int glyph = this.partData[ch << 2] & 0xFF;
        return (this.glyphWidths[glyph] & 0xFF) - this.partData[(ch << 2) + 1] + this.partData[1];
    }
    
    private static int readUnsignedByte(final byte[] array, final int n) {
        return array[n] & 0xFF;
    }
    
    /**
     * Strings are zero-terminated. Counts bytes up to the first 0 or the end of the array.
     */
    public static int lengthFrom(final byte[] text, final int start) {
        int length = 0;
        for (int i = start; i < text.length && text[i] != 0; ++i) {
            ++length;
        }
        return length;
    }
    
    /**
     * text must have room for both strings plus a terminator. Returns the new length.
     */
    public static int appendString(final byte[] text, final byte[] suffix) {
        final int length = lengthFrom(text, 0);
        final int suffixLength = lengthFrom(suffix, 0);
        System.arraycopy(suffix, 0, text, length, suffixLength);
        text[length + suffixLength] = 0;
        return length + suffixLength;
    }
    
    /**
     * text needs two free bytes past its end. Returns the new length.
     */
    public static int appendChar(final byte[] text, final int ch) {
        int length = lengthFrom(text, 0);
        text[length++] = (byte)ch;
        text[length] = 0;
        return length;
    }
    
    /**
     * Sums charWidth plus letterSpacing up to a space, newline or terminator: three 5-pixel
     * characters with spacing 1 give 18.
     */
    private int measureWord(final byte[] text, final int start) {
        int width = 0;
        for (int length = lengthFrom(text, start), i = 0; i < length; ++i) {
            final int ch;
            if ((ch = readUnsignedByte(text, start + i)) == 32) {
                break;
            }
            if (ch == 10) {
                break;
            }
            width += this.charWidth(ch) + this.letterSpacing;
        }
        return width;
    }
    
    /**
     * Counts newline bytes plus one without wrapping, so an empty string gives 1 and null gives
     * -1.
     */
    public static int countLines(final byte[] text) {
        if (text == null) {
            return -1;
        }
        int lines = 1;
        for (int length = lengthFrom(text, 0), i = 0; i < length; ++i) {
            if (text[i] == 10) {
                ++lines;
            }
        }
        return lines;
    }
    
    /**
     * Counts lines when wrapped to maxWidth. It writes newline bytes into text where it breaks,
     * so later drawing follows the same breaks.
     */
    public final int countWrappedLines(final byte[] text, final int maxWidth) {
        int lines = 0;
        int lineWidth = 0;
        int firstWord = 1;
        for (int length = lengthFrom(text, 0), i = 0; i < length; ++i) {
            if (text[i] == 10) {
                ++lines;
                firstWord = 1;
                lineWidth = 0;
            }
            else {
                for (; text[i] == 32; ++i) {}
                // The first word on a line sets the width with no word spacing before it.
                if (firstWord != 0) {
                    lineWidth = this.measureWord(text, i);
                    firstWord = 0;
                }
                else {
                    final int wordWidth;
                    // With maxWidth 50, a line of 30 and a word of 15 need 30 + 15 + 6 = 51, so
                    // the word starts a new line.
                    if (lineWidth + (wordWidth = this.measureWord(text, i)) + this.wordSpacing <= maxWidth) {
                        lineWidth += wordWidth + this.wordSpacing;
                    }
                    else {
                        // break the line at the preceding space
                        ++lines;
                        lineWidth = wordWidth;
                        text[i - 1] = 10;
                    }
                }
                while (i < length && text[i] != 32 && text[i] != 10) {
                    ++i;
                }
                // the loop's own step then lands on the space or newline that ended the word
                --i;
            }
        }
        // A trailing non-empty line is counted here; "ab\ncd" gives 2, while "ab\n" gives 1
        // because the newline already counted its line.
        if (lineWidth != 0) {
            ++lines;
        }
        return lines;
    }
    
    /**
     * Walks the same byte codes as drawText without drawing, filling lineWidths per line,
     * maxLineWidth and textHeight, and returns maxLineWidth. Each character adds its width plus
     * byte 1 of part record 0 plus letterSpacing, and one such spacing is removed from the maximum
     * at the end. Three lines of height 10 with lineSpacing 2 give a textHeight of 34.
     */
    public final int measureText(final byte[] text) {
        AnimSequence.maxLineWidth = 0;
        AnimSequence.textHeight = (this.glyphHeights[0] & 0xFF);
        int width = 0;
        final int length = lengthFrom(text, 0);
        final int start = AnimSequence.rangeStart >= 0 ? AnimSequence.rangeStart : 0;
        final int end = AnimSequence.rangeEnd >= 0 ? AnimSequence.rangeEnd : length;
        int line = 0;
        for (int i = start; i < end; ++i) {
            final int ch;
            if ((ch = readUnsignedByte(text, i)) == 32 || ch == 95) {
                width += (this.glyphWidths[0] & 0xFF) + this.partData[1];
            }
            else {
                int glyph;
                if (ch > 32) {
                    glyph = this.charToGlyph[ch] & 0xFF;
                }
                else {
                    if (ch == 10) {
                        if (width > AnimSequence.maxLineWidth) {
                            AnimSequence.maxLineWidth = width;
                        }
                        AnimSequence.lineWidths[line++] = (short)width;
                        width = 0;
                        AnimSequence.textHeight += this.lineSpacing + (this.glyphHeights[0] & 0xFF);
                        continue;
                    }
                    // code 1 switches the palette, code 2 gives a glyph directly
                    if (ch == 1) {
                        ++i;
                        continue;
                    }
                    // Any other code below 32 adds no width.
                    if (ch != 2) {
                        continue;
                    }
                    ++i;
                    glyph = readUnsignedByte(text, i);
                }
                if (glyph == 117) {
                    glyph = 117;
                }
                final int part = this.partData[glyph << 2] & 0xFF;
                width += (this.glyphWidths[part] & 0xFF) - this.partData[(glyph << 2) + 1] + this.partData[1] + this.letterSpacing;
            }
        }
        if (width > AnimSequence.maxLineWidth) {
            AnimSequence.maxLineWidth = width;
        }
        if (AnimSequence.maxLineWidth > 0) {
            AnimSequence.maxLineWidth -= this.partData[1];
        }
        // The last line is stored even when the text has no newline, so lineWidths[0] always
        // exists after a call.
        AnimSequence.lineWidths[line] = (short)width;
        return AnimSequence.maxLineWidth;
    }
    
    /**
     * Only RIGHT, HCENTER, BOTTOM or VCENTER anchors (mask 0x2B) need measureText first; LEFT and
     * TOP draw from (x, y) directly. RIGHT shifts every line by the widest width, HCENTER centres
     * each line on its own width, and the pen starts shifted up by byte 2 of part record 0.
     */
    public final void drawText(final Graphics graphics, final byte[] text, int x, final int y, final int anchor) {
        int penY = y - this.partData[2];
        final int left = x;
        int line = 0;
        if ((anchor & 0x2B) != 0x0) {
            this.measureText(text);
            if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= AnimSequence.maxLineWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= AnimSequence.lineWidths[line++] >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0x0) {
                penY -= AnimSequence.textHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0) {
                penY -= AnimSequence.textHeight >> 1;
            }
        }
        int penX = x;
        final int savedPalette = this.currentPalette;
        final int length = lengthFrom(text, 0);
        final int start = AnimSequence.rangeStart >= 0 ? AnimSequence.rangeStart : 0;
        final int end = AnimSequence.rangeEnd >= 0 ? AnimSequence.rangeEnd : length;
        for (int i = start; i < end; ++i) {
            final int ch;
            if ((ch = readUnsignedByte(text, i)) == 32 || ch == 95) {
                penX += (this.glyphWidths[0] & 0xFF) + this.partData[1];
            }
            else {
                int glyph;
                if (ch > 32) {
                    glyph = this.charToGlyph[ch] & 0xFF;
                }
                else {
                    if (ch == 10) {
                        if ((anchor & Graphics.HCENTER) != 0x0) {
                            // Centred text re-centres each new line on its own measured width,
                            // which needs the same range measureText just used.
                            x = left - (AnimSequence.lineWidths[line++] >> 1);
                        }
                        penX = x;
                        penY += this.lineSpacing + (this.glyphHeights[0] & 0xFF);
                        continue;
                    }
                    if (ch == 1) {
                        ++i;
                        // Code 1 switches the palette for the glyphs that follow; the saved
                        // palette is restored after the loop.
                        this.currentPalette = readUnsignedByte(text, i);
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    glyph = readUnsignedByte(text, ++i);
                }
                final int part = this.partData[glyph << 2] & 0xFF;
                // characters are the parts of entry 0
                this.drawPart(graphics, 0, glyph, penX, penY, 0, 0, 0);
                penX += (this.glyphWidths[part] & 0xFF) - this.partData[(glyph << 2) + 1] + this.partData[1] + this.letterSpacing;
            }
        }
        this.currentPalette = savedPalette;
    }
    
    /**
     * Unpacks palette indices into byteScratch first, because scalePixels samples source pixels at
     * arbitrary positions. Only the byte-aligned encodings are handled and any other returns null.
     * In mode 2 the result is drawn into the glyph's cached mutable Image, which prepareImages
     * must have created, and null is returned.
     */
    private int[] decodeScaled(final int glyph, final int dx, final int dy) {
        if (this.pixelData == null)
        {
            return null;
        }
        if (this.pixelOffsets == null)
        {
            return null;
        }
        final int width = this.glyphWidths[glyph] & 0xFF;
        final int height = this.glyphHeights[glyph] & 0xFF;
        final byte[] pixelData = this.pixelData;
        int src = this.pixelOffsets[glyph];
        int dst = 0;
        final int total = width * height;
        byte[] byteScratch = AnimSequence.byteScratch;
        int size;
        if ((size = width * height) > AnimSequence.byteScratch.length) {
            byteScratch = new byte[roundUp(size)];
        }
        final int[] palette;
        if ((palette = this.palettes[this.currentPalette]) == null)
        {
            return null;
        }
        if (this.encoding == 25840)
        {
            while (dst < total) {
                final int value = pixelData[src++] & 0xFF;
                int run = value >> this.indexShift;
                // The same run + 1 rule as in decodePixels, storing the index instead of its
                // colour.
                while (run-- >= 0) {
                    byteScratch[dst++] = (byte)(value & this.indexMask);
                }
            }
        }
        else if (this.encoding == 10225)
        {
            while (dst < total) {
                int value;
                if ((value = (pixelData[src++] & 0xFF)) > 127) {
                    final int index = pixelData[src++] & 0xFF;
                    value -= 128;
                    while (value-- > 0) {
                        byteScratch[dst++] = (byte)index;
                    }
                }
                else {
                    byteScratch[dst++] = (byte)value;
                }
            }
        }
        else if (this.encoding == 22258)
        {
            while (dst < total) {
                int run;
                if ((run = (pixelData[src++] & 0xFF)) > 127) {
                    run -= 128;
                    while (run-- > 0) {
                        byteScratch[dst++] = pixelData[src++];
                    }
                }
                else {
                    final byte index = pixelData[src++];
                    while (run-- > 0) {
                        byteScratch[dst++] = index;
                    }
                }
            }
        }
        else {
            if (this.encoding != 22018) {
                return null;
            }
            while (dst < total) {
                byteScratch[dst++] = pixelData[src++];
            }
        }
        // Sized from the part's scaled edges so neighbouring parts meet after rounding.
        final int scaledW = scaleX(width + dx) - scaleX(dx);
        final int scaledH = scaleY(height + dy) - scaleY(dy);
        Graphics graphics = null;
        if (this.scaleMode == 2) {
            graphics = this.imageCache[this.currentPalette][glyph].getGraphics();
        }
        return scalePixels(byteScratch, palette, width, height, scaledW, scaledH, graphics);
    }
    
    // With a Graphics the result is drawn into it in bands and null is returned
    private static int[] scalePixels(final byte[] indices, final int[] palette, final int srcW, final int srcH, final int dstW, final int dstH, final Graphics graphics) {
        // With a Graphics target, each band holds 2304 / dstW rows so it fits the 2304-entry
        // shared buffer: dstW 48 gives 48-row bands. Without one, the whole image is a single
        // band.
        int bandHeight = dstH;
        if (graphics != null) {
            bandHeight = 2304 / dstW;
        }
        int bandRow = 0;
        int band = 0;
        int[] pixelCache = AnimSequence.pixelCache;
        int size;
        if ((size = dstW * bandHeight) > AnimSequence.pixelCache.length) {
            pixelCache = new int[roundUp(size)];
        }
        // Source pixels per destination pixel from FixedMath.div; the bilinear code reads its
        // integer part as >> 16 and the fraction as & 0xFFFF.
        final int stepX = FixedMath.div(srcW, dstW);
        final int stepY = FixedMath.div(srcH, dstH);
        if (AnimSequence.scaled) {
            // bilinear filtering in 16.16 fixed point
            final int[] columns = Game.intBuffer;
            // Game.intBuffer must hold at least dstW entries.
            for (int col = 0; col < dstW; ++col) {
                // Column positions are computed once and reused for every row.
                columns[col] = col * stepX;
            }
            int pos = 0;
            for (int row = 0; row < dstH; ++row) {
                final int fy = row * stepY;
                final int y0 = fy >> 16;
                int y1;
                // At the last source row and column the neighbour is clamped to itself, so no read
                // falls outside the glyph.
                if ((y1 = y0 + 1) >= srcH) {
                    y1 = y0;
                }
                final int wy1 = fy & 0xFFFF;
                final int wy0 = 65536 - wy1;
                final int row0 = y0 * srcW;
                final int row1 = y1 * srcW;
                for (int col = 0; col < dstW; ++col) {
                    final int fx = columns[col];
                    final int x0 = fx >> 16;
                    int x1;
                    if ((x1 = x0 + 1) >= srcW) {
                        x1 = x0;
                    }
                    final int wx1 = fx & 0xFFFF;
                    final int wx0 = 65536 - wx1;
                    int c00 = palette[indices[x0 + row0] & 0xFF];
                    int c10 = palette[indices[x1 + row0] & 0xFF];
                    int c01 = palette[indices[x0 + row1] & 0xFF];
                    int c11 = palette[indices[x1 + row1] & 0xFF];
                    final int a00 = c00 >> 24 & 0xFF;
                    final int a10 = c10 >> 24 & 0xFF;
                    final int a01 = c01 >> 24 & 0xFF;
                    final int a11 = c11 >> 24 & 0xFF;
                    // Samples that are not fully opaque keep only their alpha, so the stored
                    // colour of transparent entries does not tint blended edges.
                    if (a00 < 255) {
                        c00 &= 0xFF000000;
                    }
                    if (a10 < 255) {
                        c10 &= 0xFF000000;
                    }
                    if (a01 < 255) {
                        c01 &= 0xFF000000;
                    }
                    if (a11 < 255) {
                        c11 &= 0xFF000000;
                    }
                    // Each pair of weights sums to 65536, so an offset fraction of 0x8000 blends
                    // two neighbours half and half before >> 16 returns to 8-bit channels.
                    final int alpha = FixedMath.mul(wy0, wx0 * a00 + wx1 * a10) + FixedMath.mul(wy1, wx0 * a01 + wx1 * a11) >> 16 & 0xFF;
                    final int blue = FixedMath.mul(wy0, wx0 * (c00 & 0xFF) + wx1 * (c10 & 0xFF)) + FixedMath.mul(wy1, wx0 * (c01 & 0xFF) + wx1 * (c11 & 0xFF)) >> 16 & 0xFF;
                    final int green = FixedMath.mul(wy0, wx0 * (c00 >> 8 & 0xFF) + wx1 * (c10 >> 8 & 0xFF)) + FixedMath.mul(wy1, wx0 * (c01 >> 8 & 0xFF) + wx1 * (c11 >> 8 & 0xFF)) >> 16 & 0xFF;
                    final int red = FixedMath.mul(wy0, wx0 * (c00 >> 16 & 0xFF) + wx1 * (c10 >> 16 & 0xFF)) + FixedMath.mul(wy1, wx0 * (c01 >> 16 & 0xFF) + wx1 * (c11 >> 16 & 0xFF)) >> 16 & 0xFF;
                    pixelCache[pos++] = (alpha << 24 | red << 16 | green << 8 | blue);
                }
                // A band is flushed when full or at the last row, and pos resets so the next band
                // reuses the start of the buffer.
                if (++bandRow >= bandHeight || row == dstH - 1) {
                    if (graphics != null) {
                        graphics.drawRGB(pixelCache, 0, dstW, 0, band * bandHeight, dstW, bandHeight, true);
                    }
                    ++band;
                    bandRow = 0;
                    pos = 0;
                }
            }
        }
        else {
            // nearest neighbour
            final int[] columns = Game.intBuffer;
            for (int col = 0; col < dstW; ++col) {
                // FixedMath.mul results are used directly as integer source columns and rows.
                columns[col] = FixedMath.mul(col, stepX);
            }
            int pos = 0;
            for (int row = 0; row < dstH; ++row) {
                final int rowStart = FixedMath.mul(row, stepY) * srcW;
                for (int col = 0; col < dstW; ++col) {
                    pixelCache[pos++] = palette[indices[columns[col] + rowStart] & 0xFF];
                }
                if (++bandRow >= bandHeight || row == dstH - 1) {
                    if (graphics != null) {
                        graphics.drawRGB(pixelCache, 0, dstW, 0, band * bandHeight, dstW, bandHeight, true);
                    }
                    ++band;
                    bandRow = 0;
                    pos = 0;
                }
            }
        }
        if (graphics != null) {
            return null;
        }
        return pixelCache;
    }
    
    /**
     * Turns scaling on only when a flagged axis differs from the screen size, with the screen as
     * target; otherwise the current state is kept. Flags 1 with width 176 on a 240-wide screen
     * sets scaleMode 1.
     */
    public final void setScale(final int srcWidth, final int srcHeight, final int flags) {
        if ((((flags & 0x1) != 0x0 && srcWidth != Game.screenWidth) || ((flags & 0x2) != 0x0 && srcHeight != Game.screenHeight))) {
            AnimSequence.scaled = true;
            this.scaleMode = 1;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.scaledWidth = Game.screenWidth;
            this.scaledHeight = Game.screenHeight;
            this.scaleFlags = flags;
        }
    }
    
    /**
     * Rounds to nearest by adding half the divisor: 10 at 176 to 240 gives (2400 + 88) / 176 = 14.
     * With bit 0 clear it uses the height ratio instead, keeping the aspect.
     */
    public final int scaleX(final int n) {
        if (this.scaleMode == 0) {
            return n;
        }
        if ((this.scaleFlags & 0x1) != 0x0) {
            return (n * this.scaledWidth + (this.srcWidth >> 1)) / this.srcWidth;
        }
        return (n * this.scaledHeight + (this.srcHeight >> 1)) / this.srcHeight;
    }
    
    /**
     * Mirrors scaleX: it uses the height ratio when bit 1 is set and the width ratio otherwise.
     */
    public final int scaleY(final int n) {
        if (this.scaleMode == 0) {
            return n;
        }
        if ((this.scaleFlags & 0x2) != 0x0) {
            return (n * this.scaledHeight + (this.srcHeight >> 1)) / this.srcHeight;
        }
        return (n * this.scaledWidth + (this.srcWidth >> 1)) / this.srcWidth;
    }
    
    static {
        // 2304 entries is also the figure scalePixels divides by to size its bands; range bounds
        // of -1 mean whole strings.
        AnimSequence.pixelCache = new int[2304];
        AnimSequence.pixelScratch = new int[2304];
        AnimSequence.byteScratch = new byte[2304];
        transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        AnimSequence.rangeStart = -1;
        AnimSequence.rangeEnd = -1;
        AnimSequence.lineWidths = new short[32];
        AnimSequence.scaled = false;
    }
}
