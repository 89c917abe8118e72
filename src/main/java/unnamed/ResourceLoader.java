package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource loading utilities.
 * <p>
 * Supports two resource reference formats:
 * <ul>
 *   <li>Regular: standard resource path (e.g. "/image.png")</li>
 *   <li>Pack:    encoded as {@code "?" + packDigit + entryIndex + "?" + [offset]}
 *                extracted from a .pak bundle</li>
 * </ul>
 */
public final class ResourceLoader {

    /**
     * Loads raw bytes from a resource reference.
     * Dispatches to ResourceUtil or reads from a .pak bundle.
     */
    public static byte[] loadBytes(String resource) {
        byte[] result;
        // A reference without a leading '?' is a regular resource path.
        int packRef = parseRef(resource);
        if (packRef == -1) {
            result = ResourceUtil.readBytes(resource);
        } else {
            result = readPackEntry(packRef);
        }
        return result;
    }

    /**
     * Loads an Image from a resource reference.
     * Dispatches to ResourceUtil or reads from a .pak bundle.
     */
    public static Image loadImage(String resource) {
        Image result;
        int packRef = parseRef(resource);
        if (packRef == -1) {
            result = ResourceUtil.loadImage(resource);
        } else {
            byte[] data = readPackEntry(packRef);
            // Throws NullPointerException when the entry cannot be read.
            result = Image.createImage(data, 0, data.length);
        }
        return result;
    }

    /**
     * Opens a DataInputStream from a resource reference.
     * Dispatches to ResourceUtil or reads from a .pak bundle.
     */
    public static final DataInputStream openStream(String resource) {
        DataInputStream result;
        int packRef = parseRef(resource);
        if (packRef == -1) {
            result = ResourceUtil.openStream(resource);
        } else {
            byte[] data = readPackEntry(packRef);
            result = new DataInputStream(new ByteArrayInputStream(data));
        }
        return result;
    }

    /**
     * Reads a single entry from a packed resource bundle.
     * The packRef encodes (entryIndex << 16) | packIndex.
     * <p>
     * The .pak file format is a sequence of length-prefixed entries:
     * [4 bytes length][data]... repeated for each entry.
     */
    private static byte[] readPackEntry(int packRef) {
        int packIndex = packRef & 0xFFFF;
        // Example: 0x00050003 means entry 5 of /3.pak.
        int entryIndex = packRef >>> 16;
        byte[] result = null;

        try {
            // Open the .pak file
            String pakPath = "/" + packIndex + ".pak";
            DataInputStream in = ResourceUtil.openStream(pakPath);

            try {
                // Skip to the entry we want
                int currentIndex = -1;
                int skipRemaining = 0;

                while (true) {
                    // Each entry is a 4-byte big-endian length and then its data; entries before
                    // the target are skipped.
                    if (skipRemaining <= 0) {
                        ++currentIndex;
                        int entryLen = in.readInt();
                        skipRemaining = entryLen;
                        if (entryIndex == currentIndex) {
                            // Found it - read the data
                            result = new byte[entryLen];
                            in.readFully(result);
                            break;
                        }
                    } else {
                        long skipped = in.skip(skipRemaining);
                        // skip may move less than asked, so the loop repeats until the whole entry
                        // is passed.
                        skipRemaining = (int) (skipRemaining - skipped);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Return null on failure
        }
        // Null when the file or entry is missing, including when the stream ends before the index.
        return result;
    }

    /**
     * Parses a "?" pack reference string.
     * Format: "?DN?K" where D=packIndex digit, N=entryIndex, K=optional offset added to N.
     * Returns -1 if not a pack reference.
     */
    private static int parseRef(String resource) {
        // An empty string throws rather than returning -1.
        if (resource.charAt(0) != '?') {
            return -1;
        }

        // Only one digit selects the pack, 0 to 9.
        int packIndex = resource.charAt(1) - 48; // '0'
        int lastQ = resource.lastIndexOf(63); // '?'
        int entryIndex = Integer.parseInt(resource.substring(2, lastQ));

        if (lastQ + 1 < resource.length()) {
            // Example: "?312?4" yields pack 3, entry 16.
            entryIndex += Integer.parseInt(resource.substring(lastQ + 1));
        }

        // The entry index sits in the upper 16 bits and the pack index in the lower 16.
        return packIndex | entryIndex << 16;
    }
}
