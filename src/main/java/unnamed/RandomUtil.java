package unnamed;

import java.util.Random;

public final class RandomUtil
{

	public static Random random;


    private RandomUtil()
    {
    }

	public static final int lerp(int fromValue, int toValue, int fromPos, int pos, int toPos)
	{
		if(toPos == fromPos)
			return fromValue;
		// Linear interpolation: returns fromValue when pos equals fromPos and toValue when pos
		// equals toPos. Integer division truncates toward zero, and the product can overflow int for large ranges.
		return fromValue + ((toValue - fromValue) * (pos - fromPos)) / (toPos - fromPos);
	}

	public static final int lerpLong(int fromValue, int toValue, int fromPos, int pos, int toPos)
	{
		if(toPos == fromPos)
			return fromValue;
		// The product is taken in long, so only the final quotient must fit in an int.
		return fromValue + (int)((long)(toValue - fromValue) * (long)(pos - fromPos) / (long)(toPos - fromPos));
	}

	// The third argument is not used.
	public static int blendColor(int fromColor, int toColor, int ignored, int amount, int total)
	{
		int fromAG = fromColor >> 8 & 0xff00ff;
		int fromRB = fromColor & 0xff00ff;
		int toAG = toColor >> 8 & 0xff00ff;
		int toRB = toColor & 0xff00ff;
		// Blend weight scaled to 0..256, e.g. amount=1, total=4 gives 64, a quarter of the way toward toColor.
		int weight = (256 * amount) / total;
		fromAG += (weight * (toAG - fromAG)) >> 8;
		fromAG &= 0xff00ff;
		fromRB += (weight * (toRB - fromRB)) >> 8;
		fromRB &= 0xff00ff;
		return fromAG << 8 | fromRB;
	}
	public static int nextRandom(int low, int high)
	{
		if(random == null)
		{
			random = new Random(0L);
		}
		int value = random.nextInt();
		value &= 0xffffff;
			// Throws ArithmeticException when high equals low. The result lies in [low, high) only
			// when high is greater than low.
			value %= high - low;


		value += low;
		return value;
	}



    static
    {
        random = null;
    }
}
