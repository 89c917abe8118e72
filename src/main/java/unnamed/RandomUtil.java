package unnamed;

import java.util.Random;

public final class RandomUtil
{

	public static Random random;


    private RandomUtil()
    {
    }

	public static final int lerp(int i, int j, int k, int l, int i1)
	{
		if(i1 == k)
			return i;
		// Linear interpolation: returns i when l equals k and j when l equals i1. Integer division
		// truncates toward zero, and the product can overflow int for large ranges.
		return i + ((j - i) * (l - k)) / (i1 - k);
	}

	public static final int lerpLong(int i, int j, int k, int l, int i1)
	{
		if(i1 == k)
			return i;
		// The product is taken in long, so only the final quotient must fit in an int.
		return i + (int)((long)(j - i) * (long)(l - k) / (long)(i1 - k));
	}

	// The third argument is not used.
	public static int blendColor(int i, int j, int ignored, int k, int l)
	{
		int i1 = i >> 8 & 0xff00ff;
		int j1 = i & 0xff00ff;
		int k1 = j >> 8 & 0xff00ff;
		int l1 = j & 0xff00ff;
		// Blend weight scaled to 0..256, e.g. k=1, l=4 gives 64, a quarter of the way toward j.
		int i2 = (256 * k) / l;
		i1 += (i2 * (k1 - i1)) >> 8;
		i1 &= 0xff00ff;
		j1 += (i2 * (l1 - j1)) >> 8;
		j1 &= 0xff00ff;
		return i1 << 8 | j1;
	}
	public static int nextRandom(int i, int j)
	{
		if(random == null)
		{
			random = new Random(0L);
		}
		int k = random.nextInt();
		k &= 0xffffff;
			// Throws ArithmeticException when j equals i. The result lies in [i, j) only when j is
			// greater than i.
			k %= j - i;


		k += i;
		return k;
	}



    static
    {
        random = null;
    }
}
