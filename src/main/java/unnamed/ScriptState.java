/*
 * Keeps typed values in the inherited slots array: slot 0 holds an int array used as numbered
 * fields, slots 4 and 5 hold two char arrays each paired with an int, slot 1 holds layers of char
 * arrays, slot 2 holds an int array read at the current index, and slot 6 holds a char table.
 * setIndex and resetIndex move the current index and keep a cached count of the entries in all
 * layers before it.
 */
package unnamed;

public final class ScriptState extends ObjectHolder {
    public ScriptState() {
        super(8);
        // Ints used: 1 flags, 2 current index, 3 and 4 values paired with the first and second
        // arrays, 6 count, 7 entries in the layers before the index.
        slots[0] = new int[10];
    }

    public final int[] getInts() { return (int[]) slots[0]; }

    public final char[][] getTables() { return (char[][]) slots[6]; }

    public final void setFirst(char[] chars, int xVal) {
        getInts()[3] = xVal;
        slots[4] = chars;
    }
    public final char[] getFirst() { return (char[]) slots[4]; }

    public final void setSecond(char[] chars, int yVal) {
        getInts()[4] = yVal;
        slots[5] = chars;
    }
    public final char[] getSecond() { return (char[]) slots[5]; }

    /**
     * Returns the value stored with the first or second array
     * that is the given reference, or -3 if neither matches.
     */
    public final int indexOfName(char[] ref) {
        int[] ints = getInts();
        char[] first = (char[]) slots[4];
        char[] second = (char[]) slots[5];
        // Matching is by reference, not content; if both slots hold the same array, ints[3] is
        // returned.
        return first == ref ? ints[3] : (second == ref ? ints[4] : -3);
    }

    public final void setCount(int count) {
        getInts()[6] = count;
    }

    /**
     * Keeps only the low 17 bits of ints[1].
     */
    public final int getFlags() { return getInts()[1] & 0x1FFFF; }

    /**
     * Sets the index; unless the flags are 2, also caches the
     * number of entries in the layers before it.
     */
    public final void setIndex(int idx) {
        int[] ints = getInts();
        ints[2] = idx;
        // Tests the raw ints[1], not the masked flags; when it is 2, ints[7] keeps its old value.
        if (ints[1] != 2) {
            ints[7] = countTo(ints[2]);
        }
    }

    public final int getCurrent() {
        int[] values = (int[]) slots[2];
        return values[getInts()[2]];
    }

    public final char[][][] getLayers() { return (char[][][]) slots[1]; }
    public final int countAll() { return countTo(getLayers().length); }

    /**
     * Sums the lengths of layers 0 to layer-1; for layers of lengths 3, 5 and 2, countTo(2) gives
     * 8.
     */
    int countTo(int layer) {
        char[][][] layers = getLayers();
        int total = 0;
        for (int i = 0; i < layer; i++) {
            total += layers[i].length;
        }
        return total;
    }

    final void resetIndex() {
        int[] ints = getInts();
        ints[2] = 0;
        // Zero matches countTo(0), so the cache stays consistent with index 0.
        ints[7] = 0;
    }
}
