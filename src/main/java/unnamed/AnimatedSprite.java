/*
 * Loads a layered sprite from a binary description plus a list of image paths, and draws its
 * frames scaled by depth into a shared pixel buffer that is then blitted with alpha. The
 * constructor decodes one image per path and variant, shares them through a static cache, packs
 * pieces, frames, parts and sequences into one short array, and records the largest scaled frame
 * area in maxBufferArea. drawFrame picks a detail level from depth and clears targetBuffer through
 * expandBuffer. It then copies each part's piece of its image into the buffer by fixed-point
 * stepping with optional mirroring, applies the alpha and hands the clipped result to
 * Graphics.drawRGB. clearCache has to run before any sprite is built, since the image cache starts
 * out null.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends ObjectHolder {
    // Template copied into targetBuffer to clear it before compositing.
    public static int[] sourceBuffer;
    // Shared compositing buffer handed out by expandBuffer.
    public static int[] targetBuffer;
    // Largest scaled frame area (in pixels) seen by any loaded sprite.
    public static int maxBufferArea;
    /**
     * Scratch bounds filled by getFrameBounds in the constructor and in drawFrame; being static,
     * it is shared by every sprite and overwritten on each call, so its values must be read before
     * the next call.
     */
    private static int[] frameBounds = new int[4];
    private static int boundsSize = 4;
    private static int spareIndex;
    private static int spareLength;
    private static int[] spareBuffer = new int[spareLength = (spareIndex = 4 + 1) + 1];
    /**
     * Decoded images keyed by frame path, or by path plus "_" and the variant number for variants
     * that have their own attach block; static, so sprites sharing paths share the same pixel
     * arrays, and maskCoordinates changes such a shared array in place.
     */
    private static Hashtable imageCache;
    /**
     * Rebuilt by drawFrame for each large translucent draw: entry a holds (a * alpha >> 8) << 24,
     * the scaled alpha already shifted into the top byte.
     */
    private static int[] alphaLookup = new int[256];

    /**
     * Drops every cached image by swapping in an empty table, then asks the VM to collect so
     * images no longer held by any sprite can be reclaimed. This must run once before the first
     * sprite is built; otherwise every cache lookup throws, the per-image catch swallows it and
     * all image slots stay null.
     */
    public static final void clearCache() {
        imageCache = new Hashtable();
        System.gc();
    }

    /*
     * slots[0]: frame data (header, frame table, sequence table, piece table, parts)
     * slots[2]: decoded images, one per path and variant
     * slots[3]: {scaleX, scaleY, minScale, levelCount, current variant, path count, variant count}
     */
    public AnimatedSprite(String path, String framePaths, int minScale, int scaleX, int scaleY, int levelCount, int variantMask) {
        super(6);
        DataInputStream stream = ResourceLoader.openStream(path);
        try {
            // Bit n of attachMode, for n above 0, marks path n as an alpha mask for the image of
            // path n - 1 rather than an image of its own.
            int attachMode = StreamReader.readByKind(stream, 4);
            int setCount = StreamReader.readByKind(stream, 0);
            int variantCount = StreamReader.readByKind(stream, 0);
            // pathCount is one more than the number of separator characters (code 44) in
            // framePaths, so two separators give three paths; a null or empty list gives zero and
            // no image array.
            int pathCount = 0;
            if (framePaths != null && framePaths.length() != 0) {
                pathCount = 1;
                int separator = -1;
                while ((separator = framePaths.indexOf(44, separator + 1)) != -1) {
                    pathCount++;
                }
            }

            // attachSets is indexed [pathIndex][variant]; it stays null when the stream declares
            // no sets, and TileMap.readBlock is called once per set to fill it.
            byte[][][] attachSets = null;
            if (setCount > 0) {
                attachSets = new byte[pathCount][variantCount][];
                for (int n = 0; n < setCount; n++) {
                    TileMap.readBlock(attachSets, stream);
                }
            }

            if (variantCount <= 0) {
                variantCount = 1;
            }

            // With no attach sets the caller's mask is ignored: -1 sets every bit, so all variants
            // are loaded.
            if (setCount == 0) {
                variantMask = -1;
            }

            // Images are stored flat as variant * pathCount + pathIndex; with 3 paths, variant 2
            // of path 1 sits in slot 7. Variants whose bit is clear in variantMask leave their
            // slots null.
            Object[] images = pathCount != 0 ? new Object[pathCount * variantCount] : null;

            for (int variant = 0; variant < variantCount; variant++) {
                if ((1 << variant & variantMask) != 0) {
                    // The path list is re-parsed from its start for each variant, so every variant
                    // walks the same paths in the same order.
                    int start = 0;

                    for (int pathIndex = 0; pathIndex < pathCount; pathIndex++) {
                        int imageSlot = variant * pathCount + pathIndex;
                        int separatorEnd;
                        if ((separatorEnd = framePaths.indexOf(44, start)) == -1) {
                            separatorEnd = framePaths.length();
                        }

                        String framePath = framePaths.substring(start, separatorEnd).trim();
                        start = separatorEnd + 1;

                        // Any exception while loading or decoding one image is swallowed below,
                        // leaving that slot null while the remaining paths still load.
                        try {
                            System.gc();
                            String cacheKey = framePath;
                            // Only a variant with its own attach block gets a distinct key; other
                            // variants look up the plain path and so receive the base image from
                            // the cache.
                            if (variant > 0 && attachSets != null && attachSets[pathIndex][variant] != null) {
                                cacheKey = new StringBuffer(String.valueOf(cacheKey)).append("_").append(variant).toString();
                            }

                            images[imageSlot] = imageCache.get(cacheKey);
                            if (images[imageSlot] == null) {
                                byte[] imageData = ResourceLoader.loadBytes(framePath);
                                // The mask is folded into the already decoded image one slot
                                // earlier and this slot stays null, so nothing is cached under the
                                // mask's key and parts referencing it report a missing image. If
                                // that earlier image failed to load, the cast inside
                                // maskCoordinates throws and the catch drops the mask.
                                if (attachMode != 0 && pathIndex > 0 && (attachMode & 1 << pathIndex) != 0) {
                                    // This path holds the alpha channel of the previous image.
                                    Bitmap alphaReference = new Bitmap(imageData);
                                    images[imageSlot - 1] = maskCoordinates(images[imageSlot - 1], alphaReference);
                                } else {
                                    byte[] block = null;
                                    if (variant > 0) {
                                        block = attachSets != null ? attachSets[pathIndex][variant] : null;
                                        ChunkCodec.embedPayload(imageData, block);
                                    }

                                    // A variant without its own block shares the base variant's
                                    // pixel array (slot pathIndex is variant 0's slot) instead of
                                    // decoding the data again.
                                    if (variant > 0 && block == null && images[pathIndex] != null) {
                                        images[imageSlot] = images[pathIndex];
                                    } else {
                                        images[imageSlot] = ChunkCodec.mapPalette(imageData, ChunkCodec.readColors(imageData, 0, 0));
                                    }
                                }

                                // Null results are not cached, so a later sprite tries the path
                                // again.
                                if (images[imageSlot] != null) {
                                    imageCache.put(cacheKey, images[imageSlot]);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            int frameCount;
            try {
                // The length is 3 plus a total size read from the stream; everything below writes
                // by index, so that size must cover the frame and sequence tables and every piece,
                // part and sequence step.
                short[] shortData = new short[3 + StreamReader.readByKind(stream, 1)];
                // formats packs eight 2-bit read kinds: bits 0-1 piece indices, 2-3 piece origins,
                // 4-5 piece sizes, 6-7 frame indices, 8-9 frame bound origins, 10-11 frame bound
                // sizes, 12-13 part counts, 14-15 part offsets.
                int formats = StreamReader.readByKind(stream, 1);
                int[] imageUsage = pathCount != 0 ? new int[pathCount] : null;
                int pieceIndexKind = formats & 3;
                int pieceCount = StreamReader.readByKind(stream, pieceIndexKind);
                shortData[0] = (short) pieceCount;
                int frameIndexKind = formats >>> 6 & 3;
                frameCount = StreamReader.readByKind(stream, frameIndexKind);
                shortData[1] = (short) frameCount;
                int sequenceCount = stream.readUnsignedShort();
                shortData[2] = (short) sequenceCount;
                int pieceOriginKind = formats >>> 2 & 3;
                int pieceSizeKind = formats >>> 4 & 3;
                int write;
                // Layout: [0..2] piece, frame and sequence counts, 7 shorts per frame, 2 per
                // sequence, then the piece table at 5 shorts per piece, then all parts, then all
                // sequence steps. With 4 frames and 2 sequences the piece table starts at 3 + 28 +
                // 4 = 35.
                int pieceTable = write = 3 + 7 * frameCount + (sequenceCount << 1);

                for (int n = 0; n < pieceCount; n++) {
                    int imageIndex = StreamReader.readByKind(stream, 0);
                    shortData[write++] = (short) imageIndex;
                    // Image indices above 250 take their origin as one value read with kind 4,
                    // split into its high 16 bits for x and low 16 bits for y; smaller indices
                    // read x and y separately.
                    if (imageIndex > 250) {
                        int packed = StreamReader.readByKind(stream, 4);
                        shortData[write++] = (short) (packed >> 16);
                        shortData[write++] = (short) packed;
                    } else {
                        shortData[write++] = (short) StreamReader.readByKind(stream, pieceOriginKind);
                        shortData[write++] = (short) StreamReader.readByKind(stream, pieceOriginKind);
                    }

                    shortData[write++] = (short) StreamReader.readByKind(stream, pieceSizeKind);
                    shortData[write++] = (short) StreamReader.readByKind(stream, pieceSizeKind);
                }

                int partCountKind = formats >>> 12 & 3;
                int boundsOriginKind = formats >>> 8 & 3;
                int boundsSizeKind = formats >>> 10 & 3;
                int partOffsetKind = formats >>> 14 & 3;
                // Frame entries start at 3: bounds x, y, width, height, a child frame index
                // (drawFrame treats -1 as none), the part start in shortData and the part count.
                int frameWrite = 3;

                for (int n = 0; n < frameCount; n++) {
                    short partCount = (short) StreamReader.readByKind(stream, partCountKind);
                    shortData[frameWrite++] = (short) StreamReader.readByKind(stream, boundsOriginKind);
                    shortData[frameWrite++] = (short) StreamReader.readByKind(stream, boundsOriginKind);
                    shortData[frameWrite++] = (short) StreamReader.readByKind(stream, boundsSizeKind);
                    shortData[frameWrite++] = (short) StreamReader.readByKind(stream, boundsSizeKind);
                    shortData[frameWrite++] = (short) StreamReader.readByKind(stream, frameIndexKind);
                    // Parts of this frame follow straight after the previous frame's parts, so
                    // their start is the write position before they are read.
                    shortData[frameWrite++] = (short) write;
                    shortData[frameWrite++] = partCount;

                    // Each part is 4 shorts: piece index, x offset, y offset and a transform
                    // index; the piece's image index is read back at pieceTable + piece * 5, which
                    // is why pieces are read before frames.
                    for (short part = 0; part < partCount; part++) {
                        short piece = (short) StreamReader.readByKind(stream, pieceIndexKind);
                        shortData[write++] = piece;
                        shortData[write++] = (short) StreamReader.readByKind(stream, partOffsetKind);
                        shortData[write++] = (short) StreamReader.readByKind(stream, partOffsetKind);
                        short transformBits = (short) StreamReader.readByKind(stream, 0);
                        short imageIndex = shortData[pieceTable + piece * 5];
                        if (imageUsage != null && imageIndex < imageUsage.length) {
                            imageUsage[imageIndex] |= transformBits;
                        }

                        // The raw transform bits are stored converted by TileMap.bitToIndex;
                        // drawFrame only draws parts whose stored value is 0 to 3.
                        shortData[write++] = (short) TileMap.bitToIndex(transformBits);
                    }
                }

                // The frame loop leaves frameWrite at 3 + 7 * frameCount, exactly where the
                // sequence table begins; each sequence records its step start and length, and each
                // step is a frame index plus one more value read with kind 1.
                for (int n = 0; n < sequenceCount; n++) {
                    short length = (short) StreamReader.readByKind(stream, 1);
                    shortData[frameWrite++] = (short) write;
                    shortData[frameWrite++] = length;

                    for (short step = 0; step < length; step++) {
                        shortData[write++] = (short) StreamReader.readByKind(stream, frameIndexKind);
                        shortData[write++] = (short) StreamReader.readByKind(stream, 1);
                    }
                }

                // header[4] is left at 0, so the base variant is drawn until setFrame changes it.
                this.slots[0] = shortData;
                this.slots[1] = null;
                this.slots[2] = images;
                int[] header = new int[7];
                header[0] = scaleX;
                header[1] = scaleY;
                header[2] = minScale;
                header[3] = levelCount;
                header[5] = pathCount;
                header[6] = variantCount;
                this.slots[3] = header;
            } finally {
                stream.close();
            }

            // Scale factors are 12-bit fixed point, 4096 meaning 1.0, and each frame's scaled size
            // gets 4 pixels of margin: scaleX 4096 with width 60 and scaleY 8192 with height 30
            // give 64 * 64 = 4096. The maximum only grows, across all sprites loaded.
            for (int frame = 0; frame < frameCount; frame++) {
                this.getFrameBounds(frame, frameBounds);
                maxBufferArea = Math.max(maxBufferArea, ((scaleX * frameBounds[2] >> 12) + 4) * ((scaleY * frameBounds[3] >> 12) + 4));
            }
        } catch (Exception e) {
            // Any failure reading the description is swallowed after closing the stream, so the
            // sprite can exist with its slots unset.
            try {
                stream.close();
            } catch (Exception closeFailure) {
            }
        }
    }

    /**
     * Selects the image variant drawFrame uses, wrapped by the variant count: with 3 variants,
     * setFrame(7) picks variant 1. Java's % keeps the sign, so a negative argument stays negative.
     */
    public final void setFrame(int frame) {
        int[] header;
        (header = (int[]) this.slots[3])[4] = frame % header[6];
    }

    public final short[] getFrameData() {
        return (short[]) this.slots[0];
    }

    // Picks a detail level; level bands grow linearly with distance from Camera.nearDistance.
    public final int getFrameForTime(int frameIndex) {
        int[] header = (int[]) this.slots[3];
        int totalFrames = header[3];
        // Band k spans baseStride * (k + 1) units from Camera.nearDistance, and a level is taken
        // once the argument (a depth, as drawFrame passes it) reaches the middle of its band. With
        // levelCount 3 and nearDistance 0: totalStride 6, baseStride 61440; depth 100000 passes
        // the first midpoint 30720 but not the second 122880, giving level 1. Results run from 0
        // to levelCount - 1; levelCount must be at least 1 or this division throws.
        int totalStride = totalFrames * (totalFrames + 1) / 2;
        int baseStride = (368640 - Camera.nearDistance) / totalStride;
        int timelineIndex = 0;
        int low = Camera.nearDistance;
        int high = Camera.nearDistance + baseStride;

        while (timelineIndex < totalFrames - 1 && low + (high - low) / 2 <= frameIndex) {
            timelineIndex++;
            low = high;
            high += baseStride * (timelineIndex + 1);
        }

        return timelineIndex;
    }

    // Copies the low byte of each mask pixel into the alpha channel of the image.
    private static Object maskCoordinates(Object image, Bitmap alphaMask) {
        // Images are int arrays whose element 1 holds the row width and whose pixels start at
        // element 2; the mask is read with its own width as row stride, so it must be at least as
        // wide and as tall as the image. The array is changed in place and returned, so a cached
        // copy changes too.
        int[] pixels = (int[]) image;
        int[] maskPixels = (int[]) alphaMask.getPixels();
        int rowWidth = pixels[1];
        int rows = (pixels.length - 2) / rowWidth;
        int maskWidth = alphaMask.image.getWidth();
        int destIndex = 2;
        int srcIndex = 0;

        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < rowWidth; i++) {
                pixels[destIndex + i] = pixels[destIndex + i] & 0xffffff | (maskPixels[srcIndex + i] & 0xff) << 24;
            }

            destIndex += rowWidth;
            srcIndex += maskWidth;
        }

        return pixels;
    }

    /**
     * Full opacity (255) makes drawFrame skip its alpha pass.
     */
    public final int draw(Graphics g, int frame, int localX, int localY, int depth, int scale) {
        return this.drawFrame(g, frame, localX, localY, depth, scale, 255, false, false);
    }

    // Returns 0 when clipped away, bit 1 when an image part was drawn, bit 2 when a part's image was missing.
    public final int drawFrame(Graphics g, int frameIndex, int screenX, int screenY, int depth, int scale, int alpha, boolean flipHorizontal, boolean flipVertical) {
        // A negative frame index is reported with bit 2, like a missing image.
        if (frameIndex < 0) {
            return 2;
        }

        int[] header = (int[]) this.slots[3];
        int minScale = header[2];
        int levelCount = header[3];
        int level = this.getFrameForTime(depth);
        int depthScale;
        // The depth factor comes from Camera.divideSafe(20480, depth), or 4096 when depth is 0,
        // combined with RandomUtil.lerp between 4096 and minScale at this level out of levelCount
        // - 1. Capping at 4096 means depth never enlarges the sprite; only the caller's scale can.
        if ((depthScale = FixedMath.mul12(depth == 0 ? 4096 : Camera.divideSafe(20480, depth), RandomUtil.lerp(4096, minScale, 0, level, levelCount - 1))) > 4096) {
            depthScale = 4096;
        }

        int totalScale = FixedMath.mul12(depthScale, scale);
        int xScale = FixedMath.mul12(4096, totalScale);
        int yScale = FixedMath.mul12(4096, totalScale);
        this.getFrameBounds(frameIndex, frameBounds);
        // Bounds are scaled and padded by 2 pixels on each side: with x -20, width 40 and xScale
        // 2048, left = -10 - 2 = -12 and width = 10 + 2 + 12 = 24.
        int left = (frameBounds[0] * xScale >> 12) - 2;
        int top = (frameBounds[1] * yScale >> 12) - 2;
        int width = ((frameBounds[0] + frameBounds[2]) * xScale >> 12) + 2 - left;
        int height = ((frameBounds[1] + frameBounds[3]) * yScale >> 12) + 2 - top;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // The padded box, moved by the Graphics translation and screen position, is tested against
        // the clip rectangle; a box wholly outside it skips all drawing and returns 2 at the end
        // of the method.
        if (translateX + screenX + left + width >= g.getClipX() && translateY + screenY + top + height >= g.getClipY()
                && translateX + screenX + left <= g.getClipX() + g.getClipWidth()
                && translateY + screenY + top <= g.getClipY() + g.getClipHeight()) {
            // Clipping below only shrinks width and height, so when this check passes the region
            // cleared in targetBuffer never exceeds maxBufferArea; a frame larger than that at
            // this scale is not drawn and returns 2.
            if (width * height > maxBufferArea) {
                // Frame does not fit into the shared buffer at this scale.
                int shrink = FixedMath.mulDiv(4096, width * height, maxBufferArea);
                shrink--;
                int shrunkLeft = (frameBounds[0] * shrink >> 12) - 2;
                int shrunkTop = (frameBounds[1] * shrink >> 12) - 2;
                if ((((frameBounds[0] + frameBounds[2]) * shrink >> 12) + 4 - shrunkLeft) * (((frameBounds[1] + frameBounds[3]) * shrink >> 12) + 4 - shrunkTop) > maxBufferArea) {
                    return 2;
                }
                return 2;
            }

            // The region is clamped to x from 0 to the clip's width and y from 0 to its height,
            // relative to screenX and screenY; the empty cases return 0. With screenX 100, left
            // -12, width 24 and a clip 240 wide, minX is -100 and maxX 140, so bufferWidth stays
            // 24.
            int minX = 0 - screenX;
            int minY = 0 - screenY;
            int maxX = g.getClipWidth() - screenX;
            int maxY = g.getClipHeight() - screenY;
            int right = left + width;
            int bottom = top + height;
            if (left + width < minX) {
                return 0;
            }
            if (left < minX) {
                left = minX;
            }
            if (right > maxX) {
                right = maxX;
            }
            int bufferWidth;
            if ((bufferWidth = right - left) < 0) {
                return 0;
            }
            if (top + height < minY) {
                return 0;
            }
            if (top < minY) {
                top = minY;
            }
            if (bottom > maxY) {
                bottom = maxY;
            }
            int bufferHeight;
            if ((bufferHeight = bottom - top) < 0) {
                return 0;
            }

            short[] frameData = this.getFrameData();
            int result = 0;
            int frameOffset = 3 + frameIndex * 7;
            short childFrame;
            // A child frame is drawn first, at full opacity, straight to the Graphics through the
            // same shared buffer, so it lands underneath this frame; it must precede expandBuffer,
            // which clears the buffer this frame then fills. Its result bits start this frame's
            // result.
            if ((childFrame = frameData[frameOffset + 4]) != -1) {
                result = this.draw(g, childFrame, screenX, screenY, depth, scale);
            }
            // Only the first bufferWidth * bufferHeight entries are cleared and used, row by row
            // with stride bufferWidth, buffer (0, 0) being (left, top).
            int[] buffer = (int[]) expandBuffer(bufferWidth * bufferHeight, true);

            short partStart = frameData[frameOffset + 5];
            short partCount = frameData[frameOffset + 6];
            Object[] images = (Object[]) this.slots[2];
            int pieceTable = TileMap.getBlockOffset(frameData);

            // Each part is 4 shorts from partStart; its piece entry at pieceTable + piece * 5
            // gives the image index and the source rectangle.
            for (int part = 0; part < partCount; part++) {
                int partOffset = partStart + (part << 2);
                short transform = frameData[partOffset + 3];
                int pieceOffset = pieceTable + frameData[partOffset] * 5;
                short srcX = frameData[pieceOffset + 1];
                short srcY = frameData[pieceOffset + 2];
                short srcWidth = frameData[pieceOffset + 3];
                short srcHeight = frameData[pieceOffset + 4];
                short imageIndex = frameData[pieceOffset];
                int[] currentHeader;
                int imageSlot;
                // Parts whose slot (current variant * pathCount + image index) lies past the end
                // of the image array are skipped without setting any result bit.
                if ((imageSlot = (currentHeader = (int[]) this.slots[3])[4] * currentHeader[5] + imageIndex) < images.length) {
                    int[] image = (int[]) images[imageSlot];
                    short offsetX = frameData[partOffset + 1];
                    short offsetY = frameData[partOffset + 2];
                    int destX = FixedMath.mul12(offsetX, xScale);
                    int destY = FixedMath.mul12(offsetY, yScale);
                    if (image != null) {
                        result |= 1;
                        // Bit 1 is set as soon as the image exists, even if clipping or an unknown
                        // transform then leaves the part undrawn.
                        int scaledWidth = xScale * srcWidth >> 12;
                        int scaledHeight = yScale * srcHeight >> 12;
                        int imageWidth = image[1];
                        int imageHeight = (image.length - 2) / imageWidth;
                        // stepX and stepY are source pixels per destination pixel in 12-bit fixed
                        // point; each is lowered one unit at a time until the sampled span, added
                        // to the piece origin, no longer exceeds the image's width or height.
                        int stepX = FixedMath.div12(4096, xScale);
                        int stepY = FixedMath.div12(4096, yScale);
                        for (; (stepX * scaledWidth >> 12) + srcX > imageWidth; stepX--) {}
                        for (; (stepY * scaledHeight >> 12) + srcY > imageHeight; stepY--) {}
                        // The +2 skips the array's header, so srcOrigin is the index of the
                        // piece's top-left source pixel.
                        int srcOrigin = srcX + srcY * imageWidth + 2;
                        if (transform != 0 && transform != 2 && transform != 1 && transform != 3) {
                            continue;
                        }

                        // transform: bit 1 mirrors horizontally, bit 0 mirrors vertically
                        int startCol;
                        int endCol;
                        int colDir;
                        int startRow;
                        int endRow;
                        int rowDir;
                        if (transform == 0) {
                            startCol = 0;
                            endCol = scaledWidth;
                            colDir = 1;
                            startRow = 0;
                            endRow = scaledHeight;
                            rowDir = 1;
                        } else if (transform == 2) {
                            startCol = scaledWidth - 1;
                            endCol = -1;
                            colDir = -1;
                            startRow = 0;
                            endRow = scaledHeight;
                            rowDir = 1;
                        } else if (transform == 1) {
                            startCol = 0;
                            endCol = scaledWidth;
                            colDir = 1;
                            startRow = scaledHeight - 1;
                            endRow = -1;
                            rowDir = -1;
                        } else {
                            startCol = scaledWidth - 1;
                            endCol = -1;
                            colDir = -1;
                            startRow = scaledHeight - 1;
                            endRow = -1;
                            rowDir = -1;
                        }

                        // Destination column c lands at buffer x destX + c - left, which must lie
                        // in 0 to bufferWidth - 1. A forward walk keeps lastCol exclusive; a
                        // mirrored walk runs downwards, so both bounds shift down by one.
                        int firstCol = startCol;
                        int lastCol = endCol;
                        if (colDir > 0) {
                            if (firstCol < left - destX) {
                                firstCol = left - destX;
                            }
                            if (lastCol > left + bufferWidth - destX) {
                                lastCol = left + bufferWidth - destX;
                            }
                            if (firstCol > lastCol) {
                                continue;
                            }
                        } else {
                            if (lastCol < left - destX - 1) {
                                lastCol = left - destX - 1;
                            }
                            if (firstCol > left + bufferWidth - 1 - destX) {
                                firstCol = left + bufferWidth - 1 - destX;
                            }
                            if (lastCol > firstCol) {
                                continue;
                            }
                        }

                        // destIndex is the buffer index of the first kept column on the first
                        // walked row, which for a vertical mirror is the bottom row; rowStride is
                        // then negative so each step moves up one row while the source still moves
                        // down.
                        int destIndex = destX + firstCol - left + (destY + startRow - top) * bufferWidth;
                        int rowStride = rowDir * bufferWidth;
                        // colStart is the source offset, in 12-bit units, of columns dropped by
                        // clipping: startCol 0, firstCol 3 and stepX 8192 give 24576, which is
                        // source column 6.
                        int colStart = (firstCol - startCol) * colDir * stepX;
                        int srcRow = 0;
                        int row = startRow;
                        // Every walked row advances the source by stepY and the destination by
                        // rowStride, but only rows inside the buffer's vertical range are written.
                        while (row != endRow) {
                            if (destY + row >= top && destY + row < top + bufferHeight) {
                                // rowBase is the index of this source row's first pixel shifted
                                // into 12-bit fixed point, so src >> 12 yields an array index;
                                // indices must stay below 524288 for the shifted value to fit an
                                // int.
                                int rowBase = ((srcRow >> 12) * imageWidth + srcOrigin) << 12;
                                int nextRow = destIndex + rowStride;
                                int rowEnd = destIndex + (lastCol - firstCol);
                                // src starts one step early because each read below pre-increments
                                // it.
                                int src = rowBase + colStart - stepX;
                                // Pixels with value 0 are transparent and skipped.
                                if (colDir > 0) {
                                    // Eight pixels per pass while more than eight remain before
                                    // rowEnd; zero source pixels leave the cleared buffer value in
                                    // place. The mirrored branch does the same walking leftwards.
                                    for (; destIndex + 8 < rowEnd; destIndex += 8) {
                                        int pixel;
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 1] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 2] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 3] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 4] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 5] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 6] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex + 7] = pixel;
                                        }
                                    }
                                } else {
                                    for (; destIndex - 8 > rowEnd; destIndex -= 8) {
                                        int pixel;
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 1] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 2] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 3] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 4] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 5] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 6] = pixel;
                                        }
                                        if ((pixel = image[(src += stepX) >> 12]) != 0) {
                                            buffer[destIndex - 7] = pixel;
                                        }
                                    }
                                }

                                // At most eight columns remain and are copied one at a time;
                                // srcPos continues one step past the last unrolled read.
                                int srcPos = src + stepX;
                                while (destIndex != rowEnd) {
                                    int pixel;
                                    if ((pixel = image[srcPos >> 12]) != 0) {
                                        buffer[destIndex] = pixel;
                                    }
                                    destIndex += colDir;
                                    srcPos += stepX;
                                }
                                destIndex = nextRow;
                            } else {
                                destIndex += rowStride;
                            }
                            row += rowDir;
                            srcRow += stepY;
                        }
                        continue;
                    }
                    // Reached only when the part's image slot is null, such as after a failed load
                    // or for a mask path; bit 2 marks the missing image.
                    result |= 2;
                }
            }

            if (bufferWidth > 0 && bufferHeight > 0) {
                // Translucent draws scale each pixel's own alpha by alpha / 256; regions above 512
                // pixels use the lookup table, smaller ones multiply directly.
                if (alpha != 255) {
                    int pixelCount = bufferWidth * bufferHeight;
                    if (pixelCount > 512) {
                        for (int a = 0; a < 256; a++) {
                            alphaLookup[a] = a * alpha >> 8 << 24;
                        }
                        for (int p = pixelCount - 1; p >= 0; p--) {
                            int pixel = buffer[p];
                            buffer[p] = alphaLookup[pixel >>> 24] | pixel & 0xffffff;
                        }
                    } else {
                        // alphaFactor * a, masked to bits 24-31, equals ((a * alpha) >> 8) << 24:
                        // alpha 128 and a 255 give 32640, top byte 127, the same value the table
                        // gives. Zero pixels are skipped so they stay fully transparent, and the
                        // pixels left over after whole groups of four are done one by one first.
                        int alphaFactor = alpha << 16;
                        int blockEnd = pixelCount >> 2 << 2;
                        for (int p = pixelCount - 1; p >= blockEnd; p--) {
                            int pixel;
                            if ((pixel = buffer[p]) != 0) {
                                buffer[p] = alphaFactor * (pixel >>> 24) & ~0xffffff | pixel & 0xffffff;
                            }
                        }
                        // Groups of four pixels share their averaged alpha.
                        for (int p = blockEnd - 1; p >= 0; p -= 4) {
                            int pixel0 = buffer[p];
                            int pixel1 = buffer[p - 1];
                            int pixel2 = buffer[p - 2];
                            int pixel3 = buffer[p - 3];
                            int blockAlpha = alphaFactor * ((pixel0 >>> 24) + (pixel1 >>> 24) + (pixel2 >>> 24) + (pixel3 >>> 24) >> 2) & ~0xffffff;
                            if (pixel0 != 0) {
                                buffer[p] = blockAlpha | pixel0 & 0xffffff;
                            }
                            if (pixel1 != 0) {
                                buffer[p - 1] = blockAlpha | pixel1 & 0xffffff;
                            }
                            if (pixel2 != 0) {
                                buffer[p - 2] = blockAlpha | pixel2 & 0xffffff;
                            }
                            if (pixel3 != 0) {
                                buffer[p - 3] = blockAlpha | pixel3 & 0xffffff;
                            }
                        }
                    }
                }

                // The buffer rectangle is clipped to the Graphics clip; offset skips clipped left
                // columns and top rows while scanLength stays bufferWidth. With drawX 5 pixels
                // left of clipX, offset becomes 5 and drawX moves to clipX.
                int drawHeight = bufferHeight;
                int drawWidth = bufferWidth;
                int drawY = screenY + top;
                int drawX = screenX + left;
                int scanLength = bufferWidth;
                int offset = 0;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                if (drawX + drawWidth >= clipX && drawX <= clipX + clipWidth && (drawY + drawHeight >= clipY && drawY <= clipY + clipHeight)) {
                    if (drawX < clipX) {
                        if (drawX + drawWidth < clipX + clipWidth) {
                            drawWidth = drawX + drawWidth - clipX;
                        } else {
                            drawWidth = clipWidth;
                        }
                        offset = 0 + (clipX - drawX);
                        drawX = clipX;
                    }
                    if (drawY < clipY) {
                        if (drawY + drawHeight < clipY + clipHeight) {
                            drawHeight = drawY + drawHeight - clipY;
                        } else {
                            drawHeight = clipHeight;
                        }
                        offset += scanLength * (clipY - drawY);
                        drawY = clipY;
                    }
                    if (drawX + drawWidth > clipX + clipWidth) {
                        drawWidth = clipX + clipWidth - drawX;
                    }
                    if (drawY + drawHeight > clipY + clipHeight) {
                        drawHeight = clipY + clipHeight - drawY;
                    }
                    // processAlpha is true, so the alpha bytes set above blend the frame against
                    // what is already drawn.
                    g.drawRGB(buffer, offset, scanLength, drawX, drawY, drawWidth, drawHeight, true);
                }
            }
            return result;
        }
        return 2;
    }

    public final int[] getFrameBounds(int frameIndex, int[] out) {
        // A null out gets a fresh array; valid indices copy the frame's four bound shorts into out
        // and return it.
        if (out == null) {
            out = new int[4];
        }

        short[] frameData = this.getFrameData();
        if (frameIndex >= 0 && frameIndex < frameData[1]) {
            int offset = 3 + frameIndex * 7;
            out[0] = frameData[offset];
            out[1] = frameData[offset + 1];
            out[2] = frameData[offset + 2];
            out[3] = frameData[offset + 3];
            return out;
        }

        // Out-of-range indices leave out untouched and return a separate array from
        // IntArrays.createZeroArray, so the returned array is the one holding the result.
        return IntArrays.createZeroArray(0, 0, 0, 0);
    }

    // Clears the first size entries of targetBuffer by tiling sourceBuffer over them.
    private static Object expandBuffer(int size, boolean cumulative) {
        try {
            // Whole copies of sourceBuffer are tiled while more than one copy's length remains,
            // then the remainder: with a 100-entry template and size 250, copies land at 0 and 100
            // and the last 50 entries at 200.
            int dstPos = 0;
            if (cumulative) {
                while (dstPos < size - sourceBuffer.length) {
                    System.arraycopy(sourceBuffer, 0, targetBuffer, dstPos, sourceBuffer.length);
                    dstPos += sourceBuffer.length;
                }

                System.arraycopy(sourceBuffer, 0, targetBuffer, dstPos, size - dstPos);
            }
        } catch (Exception e) {
        }

        // Any exception from the copies, such as a null or too short buffer, is swallowed and
        // targetBuffer is returned as it is; with cumulative false nothing is cleared.
        return targetBuffer;
    }
}
