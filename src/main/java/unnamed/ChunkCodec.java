/*
 * Edits PNG images held as byte arrays. findChunk walks the chunks after the 8-byte signature;
 * each routine then rewrites one chunk's data, and crc32 recomputes that chunk's checksum.
 * embedPayload and tint rewrite the palette, and readColors turns it into ARGB ints that
 * mapPalette applies to each pixel. scaleImage and mapPalette read pixels straight from the zlib
 * stream, so that stream must be uncompressed stored blocks in a single chunk, with one index byte
 * per pixel after each row's filter byte.
 */
package unnamed;

public final class ChunkCodec {
    
    /**
     * A chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so the next chunk
     * starts 12 + size bytes on. Returns the offset of the match's length field, or -1 once the
     * walk passes the buffer end.
     */
    private static int findChunk(final byte[] buffer, int offset, final int chunkId) {
        while (true) {
            final int size = ByteIo.readInt(buffer, offset);
            if (ByteIo.readInt(buffer, offset + 4) == chunkId) {
                break;
            }
            offset += 4 + 4 + size + 4;
            if (offset >= buffer.length) {
                return -1;
            }
        }
        return offset;
    }
    
    /**
     * Overwrites the palette data without changing the chunk length: with a 48-byte palette and a
     * 30-byte payload, 30 bytes are copied and the last 18 stay. The third argument of crc32 is an
     * end index, so the CRC covers type and data.
     */
    public static void embedPayload(final byte[] data, final byte[] payload) {
        if (payload == null) {
            return;
        }
        // Point to 'PLTE' chunk.
        int offset = findChunk(data, 8, 0x504c5445);
        int size = ByteIo.readInt(data, offset);
        int startOffset = offset + 4 + 4;
        int endOffset = startOffset + size;
        // Copy no more than the payload holds.
        int len = endOffset < payload.length + startOffset
                ? endOffset
                : payload.length + startOffset;
        for (int i = startOffset; i < len; i++) {
            data[i] = payload[i - startOffset];
        }
        ByteIo.writeInt(crc32(data, offset + 4, endOffset), data, endOffset);
    }
    
    public static void tint(final byte[] idata, final int col, int alpha) {
        
        // The two shifts turn a strength from 0 to 4096 into a weight from 0 to 256; 2048 becomes
        // 128, an even blend.
        alpha = alpha << 8;
        
        alpha >>= 12;
        
        // Point to 'PLTE' chunk.
        final int chunkOffset = findChunk(idata, 8, 0x504c5445);
        final int start = chunkOffset + 4 + 4;
        final int end = start + ByteIo.readInt(idata, chunkOffset);
        
        // Each RGB triple is mixed as (alpha * tint + (256 - alpha) * old) >> 8. At alpha 128, a
        // red of 255 over 0 gives 127.
        for (int off = start; off < end; off += 3) {
            
            int tmp = alpha * (col >> 16 & 255);
            idata[off] = (byte) ((tmp + (idata[off] & 0xff) * (256 - alpha)) >> 8);
            
            tmp = alpha * (col >> 8 & 255);
            idata[off + 1] = (byte) ((tmp + (idata[off + 1] & 0xff) * (256 - alpha)) >> 8);
            
            tmp = alpha * (col & 255);
            idata[off + 2] = (byte) ((tmp + (idata[off + 2] & 0xff) * (256 - alpha)) >> 8);
        }
        ByteIo.writeInt(crc32(idata, chunkOffset + 4, end), idata, end);
    }
    
    // Modifies the input array and may return it as the result.
    public static byte[] scaleImage(final byte[] data, final int scaleX, final int scaleY, final boolean rotated) {
        
        final int chunkOffset = findChunk(data, 8, 0x49484452);
        final int offset = chunkOffset + 4 + 4;
        
        final int origWidth = ByteIo.readInt(data, offset);
        final int origHeight = ByteIo.readInt(data, offset + 4);
        int outWidth, outHeight;
        // Scales are fixed point with 4096 as 1.0, and rotated halves the source width first. With
        // width 100, scaleX 2048 gives 50, or 25 when rotated. A size under one pixel returns null
        // before data is touched.
        if(rotated) {
            outWidth = ((origWidth / 2) * scaleX) >> 12;
            outHeight = (origHeight * scaleY) >> 12;
        } else {
            outWidth = (origWidth * scaleX) >> 12;
            outHeight = (origHeight * scaleY) >> 12;
        }
        if(outWidth <= 0 || outHeight <= 0) {
            return null;
        }
        ByteIo.writeInt(outWidth, data, offset);
        ByteIo.writeInt(outHeight, data, offset + 4);
        final int chunkSize = ByteIo.readInt(data, chunkOffset);
        ByteIo.writeInt(crc32(data, chunkOffset + 4, offset + chunkSize), data, offset + chunkSize);
        
        final int idatChunk = findChunk(data, 8, 0x49444154);
        // Skip the zlib header and the first stored block header
        final int srcStart = idatChunk + 4 + 4 + 7;
        
        // Each output row is a filter byte plus outWidth index bytes. The stream adds 7 bytes of
        // header, 4 for Adler-32 and 5 per extra 32768-byte block, so a 100 by 100 output has
        // rawSize 10100 and dataSize 10111.
        final int rawSize = (1 + outWidth) * outHeight;
        final int extraBlocks = rawSize / 32768;
        final int dataSize = rawSize + 7 + 4 + extraBlocks * 5;
        
        final int dx = FixedMath.div12(4096, scaleX);
        final int dy = FixedMath.div12(4096, scaleY);
        
        final byte[] newData = new byte[dataSize];
        final int firstBlockLen = rawSize < 32768 ? rawSize : 32768;
        newData[0] = 120;
        newData[1] = -38;
        // The first block is final only when all data fits in it with room to spare; at 32768
        // bytes or more the split below adds the final block.
        newData[2] = (firstBlockLen != 32768) ? (byte) 1 : (byte) 0;
        newData[3] = (byte) firstBlockLen;
        newData[4] = (byte) (firstBlockLen >> 8);
        newData[5] = (byte) ~firstBlockLen;
        newData[6] = (byte) (~firstBlockLen >> 8);
        // Skip the filter byte of the first row
        int index = 8;
        
        for(int y = 0; y < outHeight; y++) {
            // base is the raw offset of the nearest source row, whose rows are origWidth + 1
            // bytes. Raw offset src lies at srcStart + src + (src >> 15) * 5 in the old stream,
            // past the 5-byte header of each earlier block.
            final int base = ((y * dy) >> 12) * (origWidth + 1);
            int xPosFrac = 0;
            if(((base + 1) >> 15) != ((base + 1 + origWidth) >> 15)) {
                // Source row crosses a stored block boundary
                for(int x=0; x < outWidth; x++, xPosFrac += dx) {
                    final int src = base + (xPosFrac >> 12) + 1;
                    newData[index++] = data[srcStart + src + (src >> 15) * 5];
                }
            } else {
                final int rowStart = srcStart + base + ((base + 1) >> 15) * 5 + 1;
                for(int x=0; x < outWidth; x++, xPosFrac += dx) {
                    newData[index++] = data[rowStart + (xPosFrac >> 12)];
                }
            }
            // Skip the filter byte of the next row
            index++;
        }
        
        // Adler-32 of the raw scanlines
        final int end = index - 1;
        // index ended one past a skipped filter byte, so end is 7 + rawSize. The checksum is taken
        // before the split below, while the rows are still contiguous. Reducing mod 65521 every
        // 1000 bytes keeps both sums within int.
        int adler32sum1 = 1;
        int adler32sum2 = 0;
        int pos = 7;
        while (pos + 1000 < end) {
            for (int n = 0; n < 1000; n++, pos++) {
                adler32sum1 += newData[pos] & 255;
                adler32sum2 += adler32sum1;
            }
            adler32sum1 %= 65521;
            adler32sum2 %= 65521;
        }
        for (; pos < end; pos++) {
            adler32sum1 = (adler32sum1 + (newData[pos] & 255)) % 65521;
            adler32sum2 = (adler32sum2 + adler32sum1) % 65521;
        }
        final int adler32sum = (adler32sum2 << 16) + adler32sum1;
        
        // Split the data into stored blocks of at most 32768 bytes, from the back
        if (rawSize >= 32768) {
            // Blocks are moved toward the end last-first, so each copy lands on bytes already
            // read. The rawSize % 32768 tail gets the final header, and each full block gets a
            // non-final one. For rawSize 40000, 7232 bytes shift 5 on, with a header at 32775. An
            // exact multiple of 32768 leaves an empty final block.
            int src = rawSize + 7;
            int dst = src + extraBlocks * 5;
            for (int blockLen = rawSize % 32768; dst >= blockLen + 5; blockLen = 32768) {
                src -= blockLen;
                dst -= blockLen;
                System.arraycopy(newData, src, newData, dst, blockLen);
                if (blockLen != 32768) {
                    dst -= 5;
                    newData[dst] = 1;
                    newData[dst + 1] = (byte) blockLen;
                    newData[dst + 2] = (byte) (blockLen >> 8);
                    newData[dst + 3] = (byte) ~blockLen;
                    newData[dst + 4] = (byte) (~blockLen >> 8);
                } else {
                    dst -= 5;
                    newData[dst] = 0;
                    newData[dst + 1] = (byte) blockLen;
                    newData[dst + 2] = (byte) (blockLen >> 8);
                    newData[dst + 3] = (byte) ~blockLen;
                    newData[dst + 4] = (byte) (~blockLen >> 8);
                }
            }
        }
        ByteIo.writeInt(adler32sum, newData, newData.length - 4);
        
        final int oldIdatSize = ByteIo.readInt(data, idatChunk);
        final int oldIdatOffset = idatChunk + 4 + 4;
        byte[] result;
        // When the size changed, a new array takes the bytes before the pixel data, then
        // everything from the old CRC onward placed after the new data, and the chunk length is
        // rewritten. Otherwise data itself is reused.
        if (oldIdatSize != newData.length) {
            result = new byte[data.length + newData.length - oldIdatSize];
            System.arraycopy(data, 0, result, 0, oldIdatOffset);
            System.arraycopy(data, oldIdatOffset + oldIdatSize, result, oldIdatOffset + newData.length, result.length - oldIdatOffset - newData.length);
            ByteIo.writeInt(newData.length, result, idatChunk);
        } else {
            result = data;
        }
        System.arraycopy(newData, 0, result, oldIdatOffset, newData.length);
        ByteIo.writeInt(crc32(result, idatChunk + 4, oldIdatOffset + newData.length), result, oldIdatOffset + newData.length);
        return result;
    }
    
    public static Object readColors(final byte[] data, final int unused0, final int unused1) {
        // Index of PLTE Chunk
        final int offset = findChunk(data, 8, 0x504c5445);
        final int chunkSize = ByteIo.readInt(data, offset);
        final int chunkDataOffset = offset + 4 + 4;
        final int chunkEnd = chunkDataOffset + chunkSize;
        // One opaque ARGB int per 3-byte entry, so bytes 0x10 0x20 0x30 become 0xff102030.
        final int[] colorPalette = new int[(chunkEnd - chunkDataOffset) / 3];
        int index = 0;
        int pos = chunkDataOffset;
        while (pos < chunkEnd) {
            final int pal32 = (((data[pos] & 255) << 16) | ((data[pos + 1] & 255) << 8) | ((data[pos + 2] & 255)));
            // Magenta marks the transparent colour
            if (pal32 == 16711935) {
                colorPalette[index] = 0;
            } else {
                colorPalette[index] = 0xff000000 | pal32;
            }
            pos += 3;
            index++;
        }
        return colorPalette;
    }
    
    public static Object mapPalette(final byte[] data, final Object colorPalette) {
        final int offset = findChunk(data, 8, 0x49484452) + 4 + 4;
        final int width = ByteIo.readInt(data, offset);
        final int height = ByteIo.readInt(data, offset + 4);
        if (width > 0 && height > 0) {
            // Skip the zlib header and the first stored block header
            final int pixelOffset = findChunk(data, 8, 0x49444154) + 4 + 4 + 7;
            // The result holds 27363 and the width, then width * height colours row by row.
            final int[] newData = new int[width * height + 2];
            newData[0] = 27363;
            newData[1] = width;
            int nidx = 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each row starts with a filter byte
                    final int idx = y * (width + 1) + x + 1;
                    // The modulo keeps any index byte inside the palette, and (idx >> 15) * 5
                    // skips the stored block headers as in scaleImage.
                    newData[nidx++] = ((int[]) colorPalette)[(data[pixelOffset + idx + (idx >> 15) * 5] & 0xff) % ((int[]) colorPalette).length];
                }
            }
            return newData;
        }
        return null;
    }
    
    private static int crc32(final byte[] data, int offset, final int length) {
        // The reflected CRC-32 table for 0xedb88320 is built on first use and kept in crcTable.
        // The register starts and ends inverted.
        int result = 0xffffffff;
        if (crcTable == null) {
            final int[] crcTable = new int[256];
            for (int index = 0; index < crcTable.length; ++index) {
                int crc = index;
                for (int j = 0; j < 8; ++j) {
                    if ((crc & 0x1) != 0x0) {
                        crc = 0xedb88320 ^ crc >>> 1;
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[index] = crc;
            }
            ChunkCodec.crcTable = crcTable;
        }
        for (int i = offset; i < length; ++i) {
            result = ChunkCodec.crcTable[(result ^ data[i]) & 0xFF] ^ result >>> 8;
        }
        return result ^ 0xffffffff;
    }
    
    public static int[] crcTable;
    
}
