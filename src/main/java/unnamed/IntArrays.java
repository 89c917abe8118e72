/*
 * Offers a helper that returns a new four-element int array of zeros.
 */
package unnamed;

public final class IntArrays {
    
    private IntArrays() {}

    public final static int[] createZeroArray(int capacity,
        int increment, int initialCapacity, int minCapacity) {
        
        return new int[] { 0, 0, 0, 0 };
    }
    
}
