package unnamed;

import com.ixtatec.game.Gamelet;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation extends ObjectHolder
{

	public SpriteAnimation(TileMap frameSet, AnimatedSprite sprite, int startAnimId, boolean startActive)
	{
		super(4);
		// State indices: 0-1 position, 2 current frame, 3-6 bounds, 7 mode, 8/10/12 queued mode,
		// animation and start, 9 animation, 11 index, 13 time of last step, 14 step direction.
		int ai[] = new int[15];
		slots[0] = ai;
		boolean aflag[] = new boolean[4];
		slots[1] = aflag;
		slots[2] = frameSet;
		slots[3] = sprite;
		getFlags()[0] = true;
		getFlags()[1] = true;
		getIntState()[2] = -1;
		play(startAnimId, 1, 0, true);
		// Flag 2 hides painting, and a negative starting frame keeps the sprite hidden.
		getFlags()[2] = getIntState()[2] < 0;
	}

	public final int[] getIntState()
	{
		return (int[])slots[0];
	}

    public final boolean[] getFlags()
	{
		return (boolean[])slots[1];
	}

    public final TileMap getFrameSet()
	{
		return (TileMap)slots[2];
	}

    public final AnimatedSprite getSprite()
	{
		return (AnimatedSprite)slots[3];
	}

    private void updateBounds()
	{
		short aword0[] = getFrameData();
		if(getFrameSet() != null)
		{
			int i = 3 + getIntState()[2] * 7;
			getIntState()[3] = getIntState()[0] + aword0[i];
			getIntState()[4] = getIntState()[1] + aword0[i + 1];
			getIntState()[5] = aword0[i + 2];
			getIntState()[6] = aword0[i + 3];
		} else
		{
			getIntState()[3] = getIntState()[0];
			getIntState()[4] = getIntState()[1];
		}
	}

    public final void play(int animID, int aPlayMode, int aStartIndex, boolean force)
	{
		getFlags()[2] = false;
		if(animID < 0)
			return;
		int ai[] = getIntState();
		if(force)
		{
			ai[10] = -1;
			ai[9] = animID;
			ai[11] = aStartIndex;
			ai[13] = ((GameCanvasScreen)Gamelet.engine).frameAccum;
			getIntState()[7] = aPlayMode;
			// Modes 0-2 step forward and 3-4 step backward. Any other mode does not step, and
			// update stops it at once.
			switch(aPlayMode)
			{
				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
					getIntState()[14] = 1;
					break;

				case 3: // '\003'
				case 4: // '\004'
					getIntState()[14] = -1;
					break;

				default:
					getIntState()[14] = 0;
					break;
			}
			short aword0[] = getFrameData();
			int i = TileMap.getDataOffset(aword0);
			int j = i + (getIntState()[9] * 2);
			short word0 = aword0[j];
			getIntState()[2] = aword0[word0 + (aStartIndex * 2)];
		} else
		{
			ai[10] = animID;
			ai[8] = aPlayMode;
			ai[12] = aStartIndex;
		}
	}

	public final void update()
	{
		int ai[] = getIntState();
		if(!getFlags()[0])
			return;
		int i = ((GameCanvasScreen)Gamelet.engine).frameAccum;
		short aword0[] = getFrameData();
		int j = TileMap.getDataOffset(aword0);
		int k = j + (ai[9] * 2);
		short word0 = aword0[k + 1];
		int i1 = aword0[k];
		int j1 = ai[11];
		short word1;
		// Catches up on every frame whose duration has elapsed since the time stored in index 13.
		// A duration of zero holds the frame indefinitely.
		for(; (word1 = aword0[i1 + (j1 * 2) + 1]) != 0 && i >= (ai[13] + word1); ai[13] += word1)
		{
			j1 += ai[14];
			boolean stopped = false;
			switch(ai[7])
			{
				case 0: // '\0'
					if(j1 >= word0)
					{
						getFlags()[2] = true;
						j1 = word0 - 1;
						stopped = true;
					}
					break;

				case 1: // '\001'
					if(j1 >= word0)
					{
						j1 = 0;
						stopped = true;
					}
					break;

				case 2: // '\002'
					if(j1 <= 0)
					{
						j1 = 0;
						ai[14] = 1;
						stopped = true;
					} else
					if(j1 >= word0 - 1)
					{
						j1 = word0 - 1;
						ai[14] = -1;
						stopped = true;
					}
					break;

				case 3: // '\003'
					if(j1 < 0)
					{
						getFlags()[2] = true;
						j1 = 0;
						stopped = true;
					}
					break;

				case 4: // '\004'
					if(j1 < 0)
					{
						j1 = word0 - 1;
						stopped = true;
					}
					break;

				default:
					stopped = true;
					break;
			}
			// A queued animation starts only at an end or bounce point, and the frames remaining
			// are discarded.
			if(stopped && ai[10] != -1)
			{
				play(ai[10], ai[8], ai[12], true);
				return;
			}
		}

		ai[11] = j1;
		short word2 = aword0[aword0[j + (ai[9] * 2)] + (j1 * 2)];
		getIntState()[2] = word2;
		updateBounds();
	}

	public final void paint(Graphics g, int i, int j, int k)
	{
		if(getFlags()[2])
			return;
		if(getSprite() != null)
		{
			getSprite().draw(g, getIntState()[2], i, j, k, 0x1000);
			return;
		} 
		else
		{
			getFrameSet().paintFrame(g, getIntState()[2], -1, i, j);
			return;
		}
	}

    public final short[] getFrameData()
	{
		if(getSprite() != null)
			return getSprite().getFrameData();
		else
			return getFrameSet().getData();
	}

}
