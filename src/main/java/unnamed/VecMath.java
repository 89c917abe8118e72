/*
 * Static int[2] vector helpers and a swept box test on a 0..4096 fraction scale, where 4096 is a
 * full step of motion. The public static scratch arrays are shared by every caller. sweepCollide
 * overwrites tmpA, tmpB, tmpDiff, tEnter and tExit on each call, so their contents hold only until
 * the next call.
 */
package unnamed;

/**
 * 2D geometry math on int[2] vectors: AABB tests and
 * sweep-based collision in 12-bit fixed point.
 */
public abstract class VecMath extends VectorMath {
    
    // — scratch buffers —
    public static int[] tmpA = new int[2];
    public static int[] tmpB = new int[2];
    private static int[] tmpDiff = new int[2];
    /**
     * Per-axis entry and exit fractions from the last sweepCollide; index 0 is x and index 1 is y.
     */
    public static int[] tEnter = new int[2];
    public static int[] tExit = new int[2];

    /** Copies a 2-element array. */
    public static final void copy(int[] src, int[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    /** Sets dst = a + b element-wise. */
    public static int[] add(int[] a, int[] b, int[] dst) {
        dst[0] = a[0] + b[0];
        dst[1] = a[1] + b[1];
        // dst may be a or b, because each element is read before it is written.
        return dst;
    }

    /** Sets dst = a - b element-wise. */
    public static int[] subtract(int[] a, int[] b, int[] dst) {
        dst[0] = a[0] - b[0];
        dst[1] = a[1] - b[1];
        return dst;
    }

    /** Scales src by a fixed-point factor. */
    public static int[] scale(int[] src, int factor, int[] dst) {
        dst[0] = FixedMath.mul12(src[0], factor);
        dst[1] = FixedMath.mul12(src[1], factor);
        return dst;
    }

    /** AABB overlap test. */
    public static final boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges are exclusive: a box at x 0 with width 10 and one at x 10 only touch and do not
        // overlap.
        return bx < ax + aw && bx + bw > ax && by < ay + ah && by + bh > ay;
    }

    /**
     * Swept AABB collision. Returns entry fraction (0..4096)
     * or -1 if no collision. Sets tEnter/tExit for callers.
     * If the boxes already overlap, returns 1 when preferEnter
     * is set, else -1.
     */
    public static int sweepCollide(int[] velA, int[] posA, int[] sizeA, int[] velB, int[] posB, int[] sizeB, boolean preferEnter) {
        // Each box's motion is its first vector minus its position; tmpDiff is B's motion relative
        // to A.
        subtract(velA, posA, tmpA);
        subtract(velB, posB, tmpB);
        subtract(tmpB, tmpA, tmpDiff);
        tEnter[0] = 0;
        tEnter[1] = 0;
        tExit[0] = 4096;
        tExit[1] = 4096;
        if (overlaps(posA[0], posA[1], sizeA[0], sizeA[1], posB[0], posB[1], sizeB[0], sizeB[1])) {
            return preferEnter ? 1 : -1;
        }
        for (int axis = 0; axis < 2; axis++) {
            int leftA, rightA;
             {
                leftA = posA[axis];
                rightA = leftA + sizeA[axis];
            }
            int leftB, rightB;
             {
                leftB = posB[axis];
                rightB = leftB + sizeB[axis];
            }
            int diff;
            // With no relative motion on an axis, the boxes must already overlap on it; otherwise
            // an entry of MAX_VALUE rules out a hit.
            if ((diff = tmpDiff[axis]) == 0) {
                boolean overlap;
                if ((overlap = leftB < rightA && rightB > leftA) == false) {
                    tEnter[axis] = Integer.MAX_VALUE;
                }
            } else {
                // B lies wholly beyond A's right edge, so only negative motion can close the gap.
                // Example: A 0..10 and B 20..30 with diff -20 give (10-20)/-20, half a step, or
                // 2048.
                if (leftB >= rightA) {
                    if (diff < 0) {
                        tEnter[axis] = FixedMath.div12(rightA - leftB, diff);
                    } else {
                        tEnter[axis] = Integer.MAX_VALUE;
                    }
                } else if (rightB <= leftA) {
                    if (diff > 0) {
                        tEnter[axis] = FixedMath.div12(leftA - rightB, diff);
                    } else {
                        tEnter[axis] = Integer.MAX_VALUE;
                    }
                }
                // Exit is when B's far edge passes A's near edge; in the example above, (0-30)/-20
                // gives 1.5 steps, or 6144.
                if (rightB > leftA && diff < 0) {
                    tExit[axis] = FixedMath.div12(leftA - rightB, diff);
                } else if (leftB < rightA && diff > 0) {
                    tExit[axis] = FixedMath.div12(rightA - leftB, diff);
                }
            }
        }
        int enterMax = Math.max(tEnter[0], tEnter[1]);
        int exitMin = Math.min(tExit[0], tExit[1]);
        // A hit needs the later axis entry to come no later than the earlier axis exit and within
        // one step. In the example, 2048 <= 4096, so 2048 is returned.
        if (enterMax > exitMin || enterMax > 4096) {
            enterMax = -1;
        }
        return enterMax;
    }
}
