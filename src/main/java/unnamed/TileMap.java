/*
 * Decodes a packed sprite or tile description into one short array plus one row of Bitmaps per
 * state, then answers queries on its frames and paints them. loadFile reads the stream and calls
 * loadImages, which fetches the comma-separated image list through the static imageCache. loadFile
 * then fills the short array in the layout getDataOffset documents: frame records, group pairs,
 * five-short block entries, then part and group data. An instance keeps that array in slot 0, the
 * images in slot 2 and a four-int info array in slot 3, where [1] is the current state, [2] images
 * per state and [3] the state count. clearCache must run before the first load.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends ObjectHolder {

    /**
     * Maps image name plus baseKind, with "_" and the state appended for states that carry their
     * own block, to decoded Bitmaps. All loads share it until clearCache replaces it.
     */
    private static Hashtable imageCache;
    /**
     * Holds the last state index loadImages handled. loadFile reads it to pick which image row a
     * block entry refers to.
     */
    private static int currentRow;

    /**
     * paintFrame and setFrame read slot 3 as the frame info array, and getData reads slot 0.
     */
    private TileMap(short[] dataArray, int[] animInfo, Bitmap[] tileImages, int[] frameInfo) {
        super(4);
        this.slots[0] = dataArray;
        this.slots[1] = null;
        this.slots[2] = tileImages;
        this.slots[3] = frameInfo;
    }

    /**
     * The data array layout is:
     * [0]: number of block entries
     * [1]: number of frames
     * [2]: number of groups
     * Then each frame record at 3 + frame * 7:
     * [base+0]: x
     * [base+1]: y
     * [base+2]: width
     * [base+3]: height
     * [base+4]: frame-specific value
     * [base+5]: offset of the frame's parts
     * [base+6]: number of parts in this frame
     * Returns the offset just past the frame records.
     */
    public static final int getDataOffset(short[] data) {
        // Example: with 10 frames this is 3 + 70 = 73, where the group pairs begin.
        return 3 + data[1] * 7;
    }

    /**
     * Offset of the block entries, which follow the frame records and two shorts per group.
     */
    public static int getBlockOffset(short[] data) {
        // Example: 10 frames and 4 groups give 3 + 70 + 8 = 81. Each block entry then takes five
        // shorts: code, source x, source y, width, height.
        return 3 + data[1] * 7 + (data[2] << 1);
    }

    /**
     * For each of the first 12 frames, collects the positions of its parts whose id is -1.
     */
    public static final void buildCollisionLists(short[] tileData, int[][] result, int unused1, int unused2) {
        // The data must hold at least 12 frame records. Each part record is four shorts: block id,
        // x, y and a mapped flag. A first pass counts matches so the array is sized exactly, and a
        // second pass fills x,y pairs. Example: parts with ids 3, -1, -1 give [x2, y2, x3, y3]. A
        // frame with no matching parts gets an empty array.
        int collisionCount = 12;

        for (int collIdx = 0; collIdx < collisionCount; collIdx++) {
            int entryBase = 3 + collIdx * 7;
            short rectStart = tileData[entryBase + 5];
            short rectCount = tileData[entryBase + 6];

            int boxCount = 0;
            for (int r = 0; r < rectCount; r++) {
                short tileId = tileData[rectStart + (r << 2)];
                if (tileId == -1) {
                    boxCount++;
                }
            }

            int[] boxList = new int[boxCount << 1];
            int boxIdx = 0;

            for (int r = 0; r < rectCount; r++) {
                int dataOffset = rectStart + (r << 2);
                short tileId = tileData[dataOffset];
                if (tileId == -1) {
                    boxList[boxIdx << 1] = tileData[dataOffset + 1];
                    boxList[(boxIdx << 1) + 1] = tileData[dataOffset + 2];
                    ++boxIdx;
                }
            }

            result[collIdx] = boxList;
        }
    }

    /**
     * Offsets 99 and 100 are the part offset and part count of frame 13 (3 + 13 * 7 + 5 and + 6).
     * Each result row is [part x, part y, block width, block height]. If a value appears twice in
     * types, a matching part is counted and added twice, which keeps the two passes in step.
     */
    public final int[][] findCellsByType(int cellType, int[] types) {
        Object tileDataCache = null;

        short[] tileData = this.getData();
        short rectStart = tileData[99];
        short rectCount = tileData[100];
        int matchCount = 0;

        for (int r = 0; r < rectCount; r++) {
            short tileId = tileData[rectStart + (r << 2)];
            for (int t = 0; t < types.length; t++) {
                if (tileId == types[t]) {
                    ++matchCount;
                }
            }
        }

        int[][] cells = new int[matchCount][4];
        int cellIdx = 0;

        int blockOff = TileMap.getBlockOffset(tileData);
        for (int r = 0; r < rectCount; r++) {
            int rectOffset = rectStart + (r << 2);
            short tileId = tileData[rectOffset];

            for (int t = 0; t < types.length; t++) {
                if (tileId == types[t]) {
                    // Block entries are five shorts, so +3 and +4 are the block's width and
                    // height.
                    int blockEntry = blockOff + tileId * 5;

                    cells[cellIdx][0] = tileData[rectOffset + 1];
                    cells[cellIdx][1] = tileData[rectOffset + 2];
                    cells[cellIdx][2] = tileData[blockEntry + 3];
                    cells[cellIdx][3] = tileData[blockEntry + 4];
                    ++cellIdx;
                }
            }
        }

        return cells;
    }

    public final short[] getData() {
        int t = 0;

        return (short[]) this.slots[t];
    }

    /**
     * A negative frame returns outRect as given, or a fresh four-int array when it was null. A
     * frame at or past data[1] returns the array from IntArrays.createZeroArray instead of the
     * caller's array.
     */
    public final int[] getFrameRect(int frame, int[] outRect) {
        if (outRect == null) {
            outRect = new int[4];
        }
        if (frame < 0) {
            return outRect;
        }

        short[] data = this.getData();
        if (frame >= 0 && frame < data[1]) {
            int offset = 0;
            int entryBase = 3 + frame * 7;
            outRect[0] = data[entryBase + 0];
            outRect[1] = data[entryBase + 1];
            outRect[2] = data[entryBase + 2];
            outRect[3] = data[entryBase + 3];
            return outRect;
        }
        outRect = IntArrays.createZeroArray(0, 0, 0, 0);
        return outRect;
    }

    /**
     * Returns the third short of the frame record, the width slot in the layout above. Negative
     * frames give 0, and the frame must be below data[1].
     */
    public final int getFrameX(int frame) {
        if (frame < 0) {
            return 0;
        }
        short[] data = this.getData();
        int entryBase = 3 + frame * 7;
        return data[entryBase + 2];
    }

    /**
     * Returns the fourth short of the frame record, the height slot in the layout above. Negative
     * frames give 0.
     */
    public final int getFrameY(int frame) {
        if (frame < 0) {
            return 0;
        }
        short[] data = this.getData();
        int entryBase = 3 + frame * 7;
        return data[entryBase + 3];
    }

    /**
     * Returns 2 for a negative frame. Otherwise it returns the OR of 1 for each part drawn from a
     * loaded image and 2 for each part whose image slot is null, so 3 means some images were
     * missing. A frame with no parts returns 0. Parts whose image index is at or past
     * images.length draw nothing unless the index is 253, which fills a rectangle.
     */
    public final int paintFrame(Graphics g, int frame, int unused1, int offsetX, int offsetY) {
        if (frame < 0) {
            return 2;
        }

        short[] data = this.getData();

        int flags = 0;
        int entryBase = 3 + frame * 7;
        short tileStart = data[entryBase + 5];
        short tileCount = data[entryBase + 6];
        Bitmap[] images = (Bitmap[]) this.slots[2];
        int blockOff = TileMap.getBlockOffset(data);

        for (int tileIdx = 0; tileIdx < tileCount; tileIdx++) {
            int tileOff = tileStart + (tileIdx << 2);
            // This short, which loadFile fills through bitToIndex, goes to drawRegion right after
            // the region width and height.
            short xOffset = data[tileOff + 3];
            short imgIdx = data[tileOff];      // block index

            int blockIdx = blockOff + imgIdx * 5;
            short srcX = data[blockIdx + 1];
            short srcY = data[blockIdx + 2];
            short regionW = data[blockIdx + 3];
            short regionH = data[blockIdx + 4];
            short offCode = data[blockIdx + 0];

            // codes from 250 up are special; lower ones select an image of the current frame set
            int baseIdx;
            if (offCode >= 250) {
                baseIdx = offCode;
            } else {
                int[] frameInfo = (int[]) this.slots[3];
                // Example: with frameInfo[1] = 2 (current state) and frameInfo[2] = 5 images per
                // state, code 3 selects images[13].
                baseIdx = frameInfo[1] * frameInfo[2] + offCode;
            }

            if (baseIdx >= images.length) {
                if (baseIdx == 253) {
                    // For code 253, loadFile split a 32-bit value into the source x and source y
                    // shorts, so they are rejoined here into the fill colour.
                    int color = (srcX << 16) | (srcY & 0xFFFF);
                    int drawX = data[tileOff + 1] + offsetX;
                    int drawY = data[tileOff + 2] + offsetY;

                    g.setColor(color);
                    g.fillRect(drawX, drawY, regionW, regionH);
                }
            } else {
                Bitmap img = images[baseIdx];
                int drawX = data[tileOff + 1] + offsetX;
                int drawY = data[tileOff + 2] + offsetY;

                if (img != null) {
                    flags |= 1;

                    // For frame 2 only, parts whose drawY is below StatsCanvas.screenWidth - 20
                    // shift 20 pixels right. Every part is drawn 2 pixels lower than its stored y.
                    if (frame == 2 && drawY < StatsCanvas.screenWidth - 20) {
                        img.drawRegion(g, srcX, srcY, regionW, regionH, xOffset, drawX + 20, drawY + 2);
                    } else {
                        img.drawRegion(g, srcX, srcY, regionW, regionH, xOffset, drawX, drawY + 2);
                    }
                } else {
                    flags |= 2;
                }
            }
        }

        return flags;
    }

    /**
     * Stores frame modulo the state count in frameInfo[1]. Example: with 5 states, setFrame(7)
     * selects state 2. A state count of 0 throws ArithmeticException, and a negative frame gives a
     * negative state.
     */
    public final void setFrame(int frame) {
        int[] animInfo;
        int t = 3;

        (animInfo = (int[]) this.slots[t])[1] = frame % animInfo[3];
    }

    /**
     * Each block is a run of three-byte entries stored at dest[y][x]; the first value read is the
     * state, the second the image index.
     */
    public static void readBlock(byte[][][] dest, DataInputStream dis) throws Exception {
        // Reads x and y as kind 0 and the entry count as kind 1, then three kind-2 values per
        // entry. Example: a count of 2 gives a 6-byte array. dest must already have a row y long
        // enough for index x. A later block at the same place replaces the earlier one.
        int y;
        int x;
        int blockW;
        byte[] block;
        x = StreamReader.readByKind(dis, 0);
        y = StreamReader.readByKind(dis, 0);

        block = new byte[(blockW = StreamReader.readByKind(dis, 1)) * 3];

        for (int i = 0; i < blockW; ++i) {
            block[i * 3] = (byte) StreamReader.readByKind(dis, 2);
            block[i * 3 + 1] = (byte) StreamReader.readByKind(dis, 2);
            block[i * 3 + 2] = (byte) StreamReader.readByKind(dis, 2);
        }

        dest[y][x] = block;
    }

    /**
     * For every base pixel not equal to 0x00FF00FF, keeps its RGB and takes alpha from the low
     * byte of the overlay pixel at the same x,y. Pixels equal to 0x00FF00FF stay as they are.
     * Example: base 0x00336699 with overlay low byte 0x80 becomes 0x80336699. Overlay rows advance
     * by the overlay width, so the overlay must be at least as wide and tall as base.
     */
    private static Bitmap mergeTransparent(Bitmap base, Bitmap overlay) {
        int[] overlayPixels;
        int baseOffset = 0;
        int overlayOffset = 0;
        int h = base.image.getHeight();
        int w = base.image.getWidth();
        int overlayW = overlay.image.getWidth();
        int overlayH = overlay.image.getHeight();

        int[] basePixels = (int[]) base.getPixels();
        overlayPixels = (int[]) overlay.getPixels();

        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int currentOverlayPixel;
                if ((currentOverlayPixel = basePixels[baseOffset + x]) != 0x00FF00FF) {
                    basePixels[baseOffset + x] =
                            (currentOverlayPixel & 0x00FFFFFF)
                                    | ((overlayPixels[overlayOffset + x] & 0xFF) << 24);
                }
            }
            baseOffset += w;
            overlayOffset += overlayW;
        }
        return new Bitmap(basePixels, w, h, true);
    }

    /**
     * loadImages reads imageCache directly. While it is null, each lookup throws inside that
     * method's catch and leaves the image slot null. The System.gc call lets the old cache's
     * bitmaps be reclaimed.
     */
    public static final void clearCache() {
        imageCache = new Hashtable();
        System.gc();
    }

    /**
     * The second argument becomes the comma-separated image name list and the third the bit mask
     * of states to load. Returns null if reading the file fails.
     */
    public static final TileMap load(String kindWithPath, String deriveFrom, int version) {
        return loadFile(kindWithPath, deriveFrom, (byte[][]) null, (Bitmap[]) null, 0, 0, 0, 0, 0, null, 0, version, "");
    }

    /**
     * Splits imageNamesSource at commas (char 44) into imagesPerArray names. These are used for
     * every state whose bit is set in validArrayMask, with each result stored at state *
     * imagesPerArray + i. States whose bit is clear keep null entries. Returns null when
     * imagesPerArray is 0.
     */
    private static final Bitmap[] loadImages(int imagesPerArray, String imageNamesSource, int arrayCount, int validArrayMask, byte[][][] arrays, int blockFilter, byte[][] sourceData, Bitmap[] existingImages, int flags, int x, int y, int w, int h, String baseKind) {
        Bitmap[] resultImages = imagesPerArray != 0 ? new Bitmap[imagesPerArray * arrayCount] : null;
        int prevEndComma;
        currentRow = 0;

        for (int state = 0; state < arrayCount; ++state) {
            if ((1 << state & validArrayMask) == 0) continue;

            prevEndComma = 0;
            int lastCacheIndex = 0;
            String lastCacheKey = null;

            for (int i = 0; i < imagesPerArray; ++i) {
                int offset = state * imagesPerArray + i;
                // The list must hold at least imagesPerArray names, or substring throws outside
                // the per-image try. loadFile meets this by deriving the count from the commas.
                int result = imageNamesSource.indexOf(44, prevEndComma);
                if (result == -1) {
                    result = imageNamesSource.length();
                }
                String imgName = imageNamesSource.substring(prevEndComma, result);
                prevEndComma = result + 1;
                currentRow = state;

                if (existingImages != null) {
                    resultImages[offset] = existingImages[i];
                } else {
                    // Any exception while loading one image leaves its slot null, and the loop
                    // goes on to the next name.
                    try {
                        System.gc();
                        String cacheKey = imgName + baseKind;
                        // A state above 0 that carries its own block for this image gets a
                        // separate key such as name + baseKind + "_2". Other states share the base
                        // key.
                        if (state > 0 && arrays != null && arrays[i][state] != null) {
                            cacheKey = cacheKey + "_" + state;
                        }

                        resultImages[offset] = (Bitmap) imageCache.get(cacheKey);
                        int cacheHit = resultImages[offset] != null ? 1 : 0;

                        if (resultImages[offset] == null) {
                            byte[] imgBytes = null;
                            // Bytes come from the resource named imgName unless sourceData
                            // supplies them for this index, in which case they are copied first.
                            if (sourceData == null || sourceData[i] == null) {
                                imgBytes = ResourceLoader.loadBytes(imgName);
                            } else {
                                imgBytes = new byte[sourceData[i].length];
                                System.arraycopy(sourceData[i], 0, imgBytes, 0, sourceData[i].length);
                            }

                            byte[] blockData = null;
                            if (state > 0) {
                                blockData = arrays != null ? arrays[i][state] : null;
                                // For states above 0, the image bytes are passed to
                                // ChunkCodec.embedPayload with this image's block for that state,
                                // which may be null.
                                ChunkCodec.embedPayload(imgBytes, blockData);
                            }

                            // filtered entries are alpha masks merged into the previous image
                            if (blockFilter != 0 && i > 0 && (blockFilter & 1 << i) != 0) {
                                // The merge happens only when the previous image was decoded in
                                // this call rather than taken from the cache. The merged bitmap
                                // replaces the previous slot and its cache entry. The mask's own
                                // slot stays null.
                                if (lastCacheIndex == 0) {
                                    Bitmap tileBase = null;
                                    if (x == 0 && y == 0) {
                                        tileBase = new Bitmap(imgBytes);
                                    } else {
                                        tileBase = new Bitmap(imgBytes, x, y, -1, -1);
                                    }

                                    resultImages[offset - 1] = TileMap.mergeTransparent(resultImages[offset - 1], tileBase);

                                    if (lastCacheKey != null) {
                                        imageCache.put(lastCacheKey, resultImages[offset - 1]);
                                    }
                                }
                            } else if (state <= 0 || blockData != null || resultImages[i] == null) {
                                if (flags == 1) {
                                    resultImages[offset] = new Bitmap(imgBytes, x, y, h, w, false, -1, -1);
                                } else {
                                    resultImages[offset] = new Bitmap(imgBytes);
                                }
                            } else {
                                resultImages[offset] = resultImages[i];
                            }

                            if (resultImages[offset] != null) {
                                imageCache.put(cacheKey, resultImages[offset]);
                            }
                        }

                        // Remembers whether this image was a cache hit, so the next filtered entry
                        // can decide whether to merge.
                        lastCacheIndex = cacheHit;
                        lastCacheKey = cacheKey;
                    } catch (NullPointerException exception) {
                    } catch (Exception exception) {
                    }
                }
            }
        }

        return resultImages;
    }

    /**
     * Stream order: a kind-4 value used as the loadImages merge filter, kind-0 counts of state
     * blocks and states, and the state blocks. Next come a kind-1 data length and a kind-1
     * encoding word, whose 2-bit fields choose the StreamReader kind for each later value. Then
     * follow the block, frame and group records. Any exception closes the stream and returns null.
     */
    private static TileMap loadFile(String path, String fileKind, byte[][] frameArrays, Bitmap[] preloadedImages, int stateFilterOffset, int x, int y, int w, int h, short[] baseData, int baseIdx, int frameValue, String extraKind) {
        TileMap loaded = null;
        DataInputStream dis = ResourceLoader.openStream(path);
        int tileSize = 0;

        try {
            int flags;
            int combine;
            flags = StreamReader.readByKind(dis, 4);
            combine = 0;
            int spriteCount = StreamReader.readByKind(dis, 0);
            int numStates = StreamReader.readByKind(dis, 0);

            int imgCount = 0;
            // imgCount is one more than the number of commas, or 0 for a null or empty list.
            // Example: "a,b,c" gives 3.
            if (fileKind != null && fileKind.length() != 0) {
                imgCount = 1;
                int n = -1;
                while ((n = fileKind.indexOf(44, n + 1)) != -1) {
                    ++imgCount;
                }
            }

            byte[][][] stateArrays = null;
            if (spriteCount > 0) {
                stateArrays = new byte[imgCount][numStates][];
                for (int i = 0; i < spriteCount; ++i) {
                    TileMap.readBlock(stateArrays, dis);
                }
            }

            // With no state blocks the mask becomes -1, so loadImages loads every state and no
            // starting state is picked below.
            if (spriteCount == 0) {
                frameValue = -1;
            }

            Object animInfoCache = null;
            Bitmap[] imgs = TileMap.loadImages(imgCount, fileKind, numStates, frameValue, stateArrays, flags, null, null, 0, 0, 0, 0, 0, extraKind);

            try {
                // Three header shorts precede the length the stream declares for the rest.
                short[] elements = new short[3 + StreamReader.readByKind(dis, 1)];

                int encodingFlags;
                encodingFlags = StreamReader.readByKind(dis, 1);
                int[] bitmap = imgCount != 0 ? new int[imgCount] : null;
                // Encoding word fields, by bit: 0-1 block count and part block index; 2-3 block
                // x/y; 4-5 block width/height; 6-7 frame count, frame value and the first value of
                // each group pair; 8-9 frame x/y; 10-11 frame width/height; 12-13 part count;
                // 14-15 part x/y.
                int encoding = encodingFlags & 3;
                int blockCount = StreamReader.readByKind(dis, encoding);
                elements[0] = (short) blockCount;

                int encoding2 = encodingFlags >>> 6 & 3;
                int frameCount = StreamReader.readByKind(dis, encoding2);
                elements[1] = (short) frameCount;

                int baseElementCount;
                // The group count is read as a raw unsigned short, not through StreamReader.
                baseElementCount = dis.readUnsignedShort() & 0xFFFF;
                elements[2] = (short) baseElementCount;

                int posEncoding = encodingFlags >>> 2 & 3;
                int sizeEncoding = encodingFlags >>> 4 & 3;

                int currentOffset;
                // Block entries start right after the frame records and group pairs. currentOffset
                // then keeps growing into the part and group data placed after the blocks.
                int blockStart = currentOffset = 3 + (frameCount * 7 + (baseElementCount << 1));
                for (int i = 0; i < blockCount; ++i) {
                    int imgIdx;
                    imgIdx = StreamReader.readByKind(dis, 0);
                    elements[currentOffset++] = (short) imgIdx;
                    short fullCount = 0;

                    // Codes above 250 store a kind-4 value split into high and low shorts instead
                    // of source x and y. paintFrame reads code 253 this way as a fill colour.
                    if (imgIdx > 250) {
                        combine = StreamReader.readByKind(dis, 4);
                        elements[currentOffset++] = (short) (combine >> 16);
                        elements[currentOffset++] = (short) combine;
                    } else {
                        int imgArrIdx = currentRow * imgCount + imgIdx;
                        if (imgs != null && imgArrIdx < imgs.length && imgs[imgArrIdx] != null) {
                            int width = imgs[imgArrIdx].image.getWidth();
                            int height = imgs[imgArrIdx].image.getHeight();
                        }

                        fullCount = (short) StreamReader.readByKind(dis, posEncoding);
                        elements[currentOffset++] = fullCount;
                        fullCount = (short) StreamReader.readByKind(dis, posEncoding);
                        elements[currentOffset++] = fullCount;
                    }
                    fullCount = (short) StreamReader.readByKind(dis, sizeEncoding);
                    elements[currentOffset++] = fullCount;
                    fullCount = (short) StreamReader.readByKind(dis, sizeEncoding);
                    elements[currentOffset++] = fullCount;
                }

                int entryEncoding = encodingFlags >>> 12 & 3;
                int lengthEncoding = encodingFlags >>> 8 & 3;
                int collisionEncoding = encodingFlags >>> 10 & 3;
                int indexEncoding = encodingFlags >>> 14 & 3;

                int entryOffset = 3;
                // Frame fields are stored in layout order, but the part count is read first from
                // the stream and stored last.
                for (int i = 0; i < frameCount; ++i) {
                    short entryCode = (short) StreamReader.readByKind(dis, entryEncoding);
                    short posX = (short) StreamReader.readByKind(dis, lengthEncoding);
                    elements[entryOffset++] = posX;
                    short posY = (short) StreamReader.readByKind(dis, lengthEncoding);
                    elements[entryOffset++] = posY;

                    short wWidth = (short) StreamReader.readByKind(dis, collisionEncoding);
                    elements[entryOffset++] = wWidth;
                    short wHeight = (short) StreamReader.readByKind(dis, collisionEncoding);
                    elements[entryOffset++] = wHeight;

                    elements[entryOffset++] = (short) StreamReader.readByKind(dis, encoding2);
                    // This frame's parts start at the current end of the written data.
                    elements[entryOffset++] = (short) currentOffset;
                    elements[entryOffset++] = entryCode;

                    for (short j = 0; j < entryCode; ++j) {
                        short imgIndex = (short) StreamReader.readByKind(dis, encoding);
                        elements[currentOffset++] = imgIndex;
                        short subW = (short) StreamReader.readByKind(dis, indexEncoding);
                        elements[currentOffset++] = subW;
                        short subH = (short) StreamReader.readByKind(dis, indexEncoding);
                        elements[currentOffset++] = subH;

                        short collFlag = (short) StreamReader.readByKind(dis, 0);
                        short blockImage = elements[blockStart + imgIndex * 5];
                        if (bitmap != null && blockImage < bitmap.length) {
                            bitmap[blockImage] |= collFlag;
                        }

                        // The flag is stored through bitToIndex, so 16 becomes 2, and 0 or any
                        // combined value becomes 0.
                        short mappedFlag = (short) TileMap.bitToIndex(collFlag);
                        elements[currentOffset++] = mappedFlag;
                    }
                }

                // Each group writes its (offset, count) pair after the frame records, then appends
                // count pairs of values.
                for (int i = 0; i < baseElementCount; ++i) {
                    entryEncoding = (short) StreamReader.readByKind(dis, 1);
                    elements[entryOffset++] = (short) currentOffset;
                    elements[entryOffset++] = (short) entryEncoding;

                    for (short j = 0; j < entryEncoding; ++j) {
                        elements[currentOffset++] = (short) StreamReader.readByKind(dis, encoding2);
                        elements[currentOffset++] = (short) StreamReader.readByKind(dis, 1);
                    }
                }

                // animInfo[1] starts at 0. Below, it is set to the lowest state bit in frameValue.
                // Example: mask 6 (binary 110) selects state 1.
                int[] animInfo = new int[4];
                animInfo[0] = 0;
                animInfo[2] = imgCount;
                animInfo[3] = numStates;

                loaded = new TileMap(elements, (int[]) null, imgs, animInfo);

                if (frameValue != -1) {
                    for (int bit = 0; bit < numStates; ++bit) {
                        if ((1 << bit & frameValue) != 0) {
                            loaded.setFrame(bit);
                            break;
                        }
                    }
                }
            } finally {
                dis.close();
            }

        } catch (Exception exception) {
            try {
                dis.close();
            } catch (Exception closeFailure) {
            }
        }

        return loaded;
    }

    /**
     * Starts from the short-truncated (displayPixels * factor) >> 12. It then increments i until i
     * * r >> 12 reaches displayPixels, where r is FixedMath.div12(4096, factor). When maxFrames is
     * not negative, the result is capped at maxFrames - 1.
     */
    public static final int computeFrameScale(int displayPixels, int screenDpiScaleFactor, int maxFrames) {
        int i = (short) ((displayPixels * screenDpiScaleFactor) >> 12);
        int r = FixedMath.div12(4096, screenDpiScaleFactor);

        while (i * r >> 12 < displayPixels) {
            ++i;
        }

        if (maxFrames >= 0 && i > maxFrames - 1) {
            i = maxFrames - 1;
        }

        return i;
    }

    /**
     * Maps single bits 2 through 128 to distinct indexes 1 through 7. Bit 1, zero, combined bits
     * and any other value map to 0.
     */
    public static final int bitToIndex(int flag) {
        int multipliedFlag = flag;

        switch (multipliedFlag) {
            case 2: return 5;
            case 4: return 3;
            case 8: return 6;
            case 16: return 2;
            case 32: return 7;
            case 64: return 1;
            case 128: return 4;
            default: return 0;
        }
    }
}
