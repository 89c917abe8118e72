package unnamed;

public final class ByteIo {
    
    /**
     * Reads big-endian, the order PNG uses; needs four bytes from offset.
     */
    public static int readInt(final byte[] buffer, final int offset) {
        // Combine four bytes to form an integer, shifting them to their respective positions
        return (buffer[offset] & 0xFF) << 24 |       // Shift the first byte to the leftmost position
            (buffer[offset + 1] & 0xFF) << 16 |      // Shift the second byte to the next left position
            (buffer[offset + 2] & 0xFF) << 8 |       // Shift the third byte
            (buffer[offset + 3] & 0xFF);             // The fourth byte is in the least significant byte position
    }
    
    /**
     * Writes big-endian to match readInt.
     */
    public static void writeInt(final int value, final byte[] buffer, final int offset) {
        // Splitting the 32-bit integer into four 8-bit bytes
        buffer[offset] = (byte) (value >> 24);          // Most significant byte
        buffer[offset + 1] = (byte) (value >> 16);      // Second byte
        buffer[offset + 2] = (byte) (value >> 8);       // Third byte
        buffer[offset + 3] = (byte) value;              // Least significant byte
    }
    
}
