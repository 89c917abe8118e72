package unnamed;

public abstract class FlagChecker extends StatsCanvas {
    /**
     * True if any key whose index is a set bit in flags is down; bit 0 maps to key 0.
     */
    public final boolean hasAnyFlag(int flags) {
        // Check if any flags are set
        boolean hasFlagSet = flags != 0;
        // Bitmask to test the rightmost flag
        int flagMask = 1;
        // Remember the index of the flag we are checking
        int flagIndex = 0;
        while (hasFlagSet) {
            // Determine if the current flag is present in the set
            boolean isFlagPresent = (flags & flagMask) == flagMask;
            // If flag is present and the corresponding key is down, return true
            if (isFlagPresent && isActionPressed(flagIndex)) {
                return true;
            }
            // Shift the next flag into the lowest bit
            flags >>>= 1;
            // Move to the next flag index
            ++flagIndex;
            // Check if there are any flags left to test
            hasFlagSet = flags != 0;
        }
        // If we have exhausted all flags without finding a set one, return false
        return false;
    }
    
    /**
     * Like hasAnyFlag but reads prevKeyState; a state of exactly 7 does not count.
     */
    public final boolean hasAnyMarked(int flags) {
        // Check if there are any flags set at all
        boolean hasAnyFlag = flags != 0;
        // Start evaluating from the least significant bit
        int flagIndex = 0;
        // Bit mask targeting the least significant bit
        long bitMask = 1L;
        // Continue checking as long as there are flags to examine
        while (hasAnyFlag) {
            // Determine if the current bit is set in the flag mask
            boolean isFlagSet = (flags & bitMask) == bitMask;
            if (isFlagSet) {
                // Key state has bit 1 or bit 4 set and is not 7
                boolean isKeyPressed = ( (prevKeyState[flagIndex] & 1) != 0 || (prevKeyState[flagIndex] & 4) != 0 )
                        && (prevKeyState[flagIndex] != 7);
                if (isKeyPressed) {
                    return true;
                }
            }
            // Shift flags to the right to check the next bit
            flags >>>= 1;
            // Increment the index to correspond with the next bit position
            flagIndex = flagIndex + 1;
            // Continue based on whether there are still flags to check
            hasAnyFlag = flags != 0;
        }
        // If no flags were found marked as true, we will return false
        return false;
    }
    
    /**
     * Like hasAnyFlag but asks isActionPressed with the reset bit, so a hit is marked released.
     */
    public final boolean hasAnyBit(int mask) {
        // Initialize the loop control variables
        int bitIndex = 0;
        // Loop through each bit in the mask
        while (mask != 0) {
            // Check if the current bit is set
            boolean isSet = (mask & 1L) == 1L;
            // If the bit is set, check its key with the reset bit 0x08000000
            if (isSet && isActionPressed(bitIndex | 134217728)) {
                return true;
            }
            // Right shift mask to process the next bit
            mask >>>= 1;
            // Increment the bit index
            bitIndex = bitIndex + 1;
        }
        return false;
    }
    
}
