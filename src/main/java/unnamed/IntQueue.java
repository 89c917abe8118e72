package unnamed;

/**
 * Circular FIFO queue of integers.
 */
public final class IntQueue {
    /**
     * One slot is not reserved, so a 32nd push without a pop overwrites the oldest value while
     * count keeps rising.
     */
    private int[] items = new int[31];
    private int capacity = 31;
    private int head;
    private int tail;
    int count; // number of queued values

    /**
     * The argument is ignored; the capacity is fixed at 31.
     */
    public IntQueue(int capacity) {
        this.count = 0;
        this.tail = 0;
        this.head = 0;
    }

    /** Push a value to the queue. */
    public final void push(int val) {
        this.items[this.tail] = val;
        ++this.count;
        // Example: tail 30 wraps to 0.
        this.tail = (this.tail + 1) % this.capacity;
    }

    /** Remove the front element. */
    public final void pop() {
        if (this.count > 0) {
            --this.count;
            this.head = (this.head + 1) % this.capacity;
        }
    }

    /** Peek at the front element without removing it. */
    public final int peek() {
        // Nothing checks count, so on an empty queue this returns a stale or zero slot.
        return this.items[this.head];
    }
}
