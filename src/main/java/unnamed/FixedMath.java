package unnamed;

/**
 * A class for performing calculations with integers (or long ints) in a
 * "12-bit" fixed point format, where 4096 represents "ONE".
 * Angles use 25736 for a full circle (2 PI).
 */
public abstract class FixedMath extends VecMath {

  public static int cachedValue;
  
  /**
   * Returns a * b / c, using a long for the product
   */
  public static final int mulDiv(int a, int b, int c) {
    // The long product avoids overflow before the division, e.g. 100000 * 100000 / 1000.
    return (int)(((long)a * b) / c);
  }

  /**
   * Multiplies three numbers together (fast) e.g. ((4096 * 4096) * 4096) >> 24
   */
  public static final int mulDivShift24(int a, int b, int c) {
    return (int)((((long)a * b) * c) >> 24);
  }
   
  /**
   * Multiplies two numbers together fixed point style.
   * The result is shifted down by 12 (12 bit precision)
   */
  public static final int mul12(int a, int b) {
    return (int)(((long)a * b) >> 12);
  }

  /**
   * Returns (a * b + c * d) >> 12
   */
  public static final int mulAdd12(int a, int b, int c, int d) {
    return (int)(((long)a * b + (long)c * d) >> 12);
  }
  
  /**
   * Divides a by b (fixed point 12-bit)
   */
  public static final int div12(int a, int b) {
    // The dividend is pre-shifted in a long so the quotient keeps 12 fraction bits: div12(4096,
    // 8192) is 2048, one half.
    return (int)(((long)a << 12) / b);
  }

  /**
   * Square roots a number (fixed point 12-bit)
   */
  public static int sqrt12(int x) {
    int root = 0;
    long val;

    // Below 16384 the value shifted by 12 still fits in an int; larger inputs use the long path.
    if (x < 16384) {
      x <<= 12;
      for (int i = 15; i >= 0; --i) {
        // Bit-by-bit integer square root: each step tries adding bit i to the root, e.g.
        // sqrt12(16384) is 8192, the root of 4.0 being 2.0.
        int addval = ((root << 1) + (1 << i)) << i;
        if (x >= addval) {
          root += 1 << i;
          x -= addval;
        }
      }
      return root;
    } else {
      val = (long)x << 12;
      for (int i = 21; i >= 0; --i) {
        long addval = (long)((root << 1) + (1 << i)) << i;
        if (val >= addval) {
          root += 1 << i;
          val -= addval;
        }
      }
      return root;
    }    
  }

  /**
   * Square roots a long (fixed point 12-bit)
   */
  public static int sqrt64(long x) {
    int root = 0;
    long val;

    val = x << 12;
    for (int i = 28; i >= 0; --i) {
      long addval = (long)((root << 1) + (1 << i)) << i;
      if (val >= addval) {
        root += 1 << i;
        val -= addval;
      }
    }

    return root;
  }

  /**
   * Calculates the sinx value (fast)
   */
  public static int sin12(int theta) { 
    int x;
    int s = 1;

    // Adding a large multiple of 25736 makes negative angles positive before the modulo, as long
    // as theta is above -25736000.
    theta += 25736000;

    theta %= 25736;

    // Folds the angle into the first quadrant, 0 to 6434, and keeps the sign in s.
    if (theta > 6434 && theta <= 12868) {
      theta = 12868 - theta;
    } else if (theta > 12868 && theta <= 19302) {
      theta -= 12868;
      s = -1;
    } else if (theta > 19302) {
      theta = 25736 - theta;
      s = -1;
    }

    // Odd polynomial in theta approximating sine over the first quadrant.
    int thetaSq = theta * theta >> 12;
    x = (31 * thetaSq >> 12);
    x -= 680;
    x = x * thetaSq >> 12;
    x += 4096; // 1 in fixed point 12-precision
    x = theta * x >> 12;
    
    return x * s;
  }

  /**
   * Calculates the cosx value (fast)
   */
  public static int cos12(int theta) { 
    int x;
    int s = 1;
    
    theta += 25736000;
    
    theta %= 25736;
    if (theta > 6434 && theta <= 12868) {
      theta = 12868 - theta;
      s = -1;
    } else if (theta > 6434 && theta <= 19302) {
      theta -= 12868;
      s = -1;
    } else if (theta > 19302) {
      theta = 25736 - theta;
    }
    // Even polynomial approximating cosine over the folded angle.
    int thetaSq = theta * theta >> 12;
    x = ((145 * thetaSq >> 12) - 2034);
    x = x * thetaSq >> 12;
    x += 4096; // 1 in fixed point 12-precision
    
    return x * s;
  }

  /**
   * Calculates atan2
   */
  public static int atan2_12(int y, int x) {
    // Both zero is undefined; 0 is returned.
    if (y == 0 && x == 0)
      return 0;

    int abs_y;
    int abs_x;
    boolean involved = false;

    if (x >= 0)
      abs_x = x;
    else
      abs_x = -x;

    if (y >= 0)
      abs_y = y;
    else
      abs_y = -y;

    // Swapping makes the ratio at most 1; the result is then reflected about 90 degrees.
    if (abs_y > abs_x) {
      involved = true;

      int temp = abs_x;
      abs_x = abs_y;
      abs_y = temp;
    }

    int angle = div12( abs_x - abs_y,
                            abs_x + abs_y );

    // 3217 is a quarter of 12868, so equal magnitudes give 45 degrees.
    angle = mulDivShift24(3217, 4096 - angle, 4096 + mul12(angle, -1488));
    
    if (involved) 
      angle = 6434 - angle; // 90 degrees

    if (x < 0)           
      angle = 12868 - angle; // 180

    if (y < 0)
      return -angle;

    return angle;
  }

  /**
   * Fast arcsin approximation (fixed point 12-bit). When invertX is set,
   * the computed square root is stored in cachedValue.
   */
  public static int arcsin12(int x, boolean invertX) {
    // The approximation holds from 0 to 1; arcsin(-x) is -arcsin(x).
    if (x < 0)
      return -arcsin12(-x, invertX);

    int y = 4096 - x; 
    int ySqrt = invertX ? cachedValue : -1;

    // The square root is always recomputed; the cached value read above is discarded.
    ySqrt = sqrt12(y);

    if (invertX)
      cachedValue = ySqrt;

    int poly = (-76 * x >> 12) + 304;
    poly = (poly * x >> 12) - 868;
    poly = (poly * x >> 12) + 6433;
    
    // The correction is arccos(x), so the result is 90 degrees minus it: arcsin12(0, false) gives 1.
    return 6434 - (ySqrt * poly >> 12);
  }
  
}
