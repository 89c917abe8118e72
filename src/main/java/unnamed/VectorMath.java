/*
 * Three-component fixed-point vector helpers on int[3] arrays, backed by a shared static pool. pop
 * hands out the vector at stackTop zeroed and moves stackTop down, push stores a vector one above
 * it, and newVector and cloneVec take their arrays from pop. stack and stackTop must hold a filled
 * pool before the first pop. The arithmetic methods write into a caller-given out array and return
 * it.
 */
package unnamed;

public abstract class VectorMath extends ObjectHolder {
  
	// Scale factors that bring a rotated vector back to unit length, indexed by 4102 minus its squared length
	private static short[] sinTable;
  
	public static int[][] stack;
	public static int stackTop;
  
	public static final void copyVec(int[] from, int[] to) {
		to[0] = from[0];
		to[1] = from[1];
		to[2] = from[2];
	}
  
	/**
	 * Reads before decrementing, so pushes and pops pair up last-in first-out. Popping with
	 * stackTop at -1 throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] pop() {
		int[] v = stack[stackTop];
		v[0] = 0;
		v[1] = 0;
		v[2] = 0;
		stackTop--;
		return v;
	}
  
	public static int[] newVector(int x, int y, int z) {
		int[] v;
		(v = pop())[0] = x;
		v[1] = y;
		v[2] = z;
		return v;
	}
  
	public static int[] cloneVec(int[] from) {
		int[] v;
		(v = pop())[0] = from[0];
		v[1] = from[1];
		v[2] = from[2];
		return v;
	}
  
	public static void push(int[] v) {
		stack[++stackTop] = v;
	}
  
	/**
	 * out may be a or b, because each component reads only its own index.
	 */
	public static int[] add(int[] a, int[] b, int[] out) {
		out[0] = a[0] + b[0];
		out[2] = a[2] + b[2];
		out[1] = a[1] + b[1];
		return out;
	}
  
	public static int[] subtract(int[] a, int[] b, int[] out) {
		out[0] = a[0] - b[0];
		out[2] = a[2] - b[2];
		out[1] = a[1] - b[1];
		return out;
	}
  
	public static int[] scale(int[] v, int k, int[] out) {
		out[0] = FixedMath.mul12(v[0], k);
		out[2] = FixedMath.mul12(v[2], k);
		out[1] = FixedMath.mul12(v[1], k);
		return out;
	}
  
	public static int[] rotateX(int[] v, int angle, int[] out) {
		int idx;
		short s;
		int sin = FixedMath.sin12(angle);
		int cos = FixedMath.cos12(angle);
		// The new Y goes to a temporary, and out[2] reads v before it is overwritten, so out may
		// be v.
		int tmpY = FixedMath.mulAdd12(v[1], cos, -v[2], sin);
		out[2] = FixedMath.mulAdd12(v[1], sin, v[2], cos);
		out[1] = tmpY;
		out[0] = v[0];
		// A squared length of 4096 gives idx 6, where the table holds 4096. Squared lengths from
		// 4067 to 4102 select a factor, and any length outside that window skips the rescale.
		if ((idx = 4102 - (FixedMath.mul12(out[0], out[0]) + FixedMath.mul12(out[1], out[1]) + FixedMath.mul12(out[2], out[2]))) >= 0 && idx < sinTable.length) {
			s = sinTable[idx];
			out[0] = FixedMath.mul12(out[0], s);
			out[1] = FixedMath.mul12(out[1], s);
			out[2] = FixedMath.mul12(out[2], s);
		}
		return out;
	}
  
	/**
	 * Only X and Z change; Y is copied from v.
	 */
	public static int[] rotateY(int[] v, int angle, int[] out) {
		int sin = FixedMath.sin12(angle);
		int cos = FixedMath.cos12(angle);
		// The new Z goes to a temporary for the same reason, so out may be v.
		int tmpZ = FixedMath.mul12(v[2], cos) - FixedMath.mul12(v[0], sin);
		out[0] = FixedMath.mul12(v[2], sin) + FixedMath.mul12(v[0], cos);
		out[2] = tmpZ;
		out[1] = v[1];
		return out;
	}
  
	static {
		// Entries rise from 4093 to 4111 across indexes 0 to 35, so shorter vectors, which have
		// larger idx, get larger factors.
		short[] t = new short[36];
		t[0] = 4093;
		t[1] = 4093;
		t[2] = 4094;
		t[3] = 4094;
		t[4] = 4095;
		t[5] = 4096;
		t[6] = 4096;
		t[7] = 4097;
		t[8] = 4098;
		t[9] = 4098;
		t[10] = 4099;
		t[11] = 4099;
		t[12] = 4100;
		t[13] = 4100;
		t[14] = 4101;
		t[15] = 4101;
		t[16] = 4101;
		t[17] = 4102;
		t[18] = 4102;
		t[19] = 4103;
		t[20] = 4103;
		t[21] = 4104;
		t[22] = 4104;
		t[23] = 4105;
		t[24] = 4105;
		t[25] = 4106;
		t[26] = 4106;
		t[27] = 4107;
		t[28] = 4107;
		t[29] = 4108;
		t[30] = 4108;
		t[31] = 4109;
		t[32] = 4109;
		t[33] = 4110;
		t[34] = 4110;
		t[35] = 4111;
		sinTable = t;
	}
}
