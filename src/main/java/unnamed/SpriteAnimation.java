/*
 * Steps a frame animation driven by a table of shorts, taken from the sprite when present and
 * otherwise from the frame set, and paints the current frame. State is held in an int[15]: 0 and 1
 * position, 2 current frame, 3 to 6 bounds, 7 play mode, 8 queued mode, 9 animation id, 10 queued
 * id (-1 means none), 11 frame index, 12 queued start index, 13 time of the last step, 14 step
 * direction. Flag 0 enables update and flag 2 hides the animation. Timing follows the engine's
 * frameAccum counter.
 */
package unnamed;

import com.ixtatec.game.Gamelet;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation extends ObjectHolder
{

	public SpriteAnimation(TileMap frameSet, AnimatedSprite sprite, int startAnimId, boolean startActive)
	{
		super(4);
		int intState[] = new int[15];
		slots[0] = intState;
		boolean flags[] = new boolean[4];
		slots[1] = flags;
		slots[2] = frameSet;
		slots[3] = sprite;
		getFlags()[0] = true;
		getFlags()[1] = true;
		getIntState()[2] = -1;
		// Starts the given animation looping from index 0. A negative start frame, including the
		// -1 kept when animID is negative, hides the animation.
		play(startAnimId, 1, 0, true);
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
		short frameData[] = getFrameData();
		if(getFrameSet() != null)
		{
			// Frame records are seven shorts starting at index 3; the first four give x and y
			// offsets, width and height.
			int frameOffset = 3 + getIntState()[2] * 7;
			getIntState()[3] = getIntState()[0] + frameData[frameOffset];
			getIntState()[4] = getIntState()[1] + frameData[frameOffset + 1];
			getIntState()[5] = frameData[frameOffset + 2];
			getIntState()[6] = frameData[frameOffset + 3];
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
		int state[] = getIntState();
		// A forced call restarts at once and clears any queued animation. A non-forced call is
		// only queued, and update applies it when the current run reaches an end.
		if(force)
		{
			state[10] = -1;
			state[9] = animID;
			state[11] = aStartIndex;
			state[13] = ((GameCanvasScreen)Gamelet.engine).frameAccum;
			getIntState()[7] = aPlayMode;
			// Modes 0 to 2 step forward (0 plays once, 1 loops, 2 ping-pongs); modes 3 and 4 step
			// backward (once, looping). Any other mode gets direction 0 and holds the frame.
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
			short frameData[] = getFrameData();
			int dataOffset = TileMap.getDataOffset(frameData);
			// Each animation entry is two shorts, the start of its frame list and its frame count.
			// Each frame-list item is a (frame id, duration) pair.
			int animEntry = dataOffset + (getIntState()[9] * 2);
			short framesStart = frameData[animEntry];
			getIntState()[2] = frameData[framesStart + (aStartIndex * 2)];
		} else
		{
			state[10] = animID;
			state[8] = aPlayMode;
			state[12] = aStartIndex;
		}
	}

	public final void update()
	{
		int state[] = getIntState();
		if(!getFlags()[0])
			return;
		int now = ((GameCanvasScreen)Gamelet.engine).frameAccum;
		short frameData[] = getFrameData();
		int dataOffset = TileMap.getDataOffset(frameData);
		int animEntry = dataOffset + (state[9] * 2);
		short frameCount = frameData[animEntry + 1];
		int framesStart = frameData[animEntry];
		int frameIndex = state[11];
		short duration;
		// Steps while the current frame has a nonzero duration and has elapsed; a zero duration
		// holds that frame. Adding the duration rather than resetting to now keeps leftover time.
		// Example: durations of 3 and a jump of 7 give two steps with state[13] advanced by 6.
		for(; (duration = frameData[framesStart + (frameIndex * 2) + 1]) != 0 && now >= (state[13] + duration); state[13] += duration)
		{
			frameIndex += state[14];
			boolean stopped = false;
			switch(state[7])
			{
				case 0: // '\0'
					if(frameIndex >= frameCount)
					{
						getFlags()[2] = true;
						frameIndex = frameCount - 1;
						stopped = true;
					}
					break;

				case 1: // '\001'
					if(frameIndex >= frameCount)
					{
						frameIndex = 0;
						stopped = true;
					}
					break;

				case 2: // '\002'
					if(frameIndex <= 0)
					{
						frameIndex = 0;
						state[14] = 1;
						stopped = true;
					} else
					if(frameIndex >= frameCount - 1)
					{
						frameIndex = frameCount - 1;
						state[14] = -1;
						stopped = true;
					}
					break;

				case 3: // '\003'
					if(frameIndex < 0)
					{
						getFlags()[2] = true;
						frameIndex = 0;
						stopped = true;
					}
					break;

				case 4: // '\004'
					if(frameIndex < 0)
					{
						frameIndex = frameCount - 1;
						stopped = true;
					}
					break;

				default:
					stopped = true;
					break;
			}
			// At an end, a queued animation starts in place of continuing this one.
			if(stopped && state[10] != -1)
			{
				play(state[10], state[8], state[12], true);
				return;
			}
		}

		state[11] = frameIndex;
		short frame = frameData[frameData[dataOffset + (state[9] * 2)] + (frameIndex * 2)];
		getIntState()[2] = frame;
		updateBounds();
	}

	public final void paint(Graphics g, int x, int y, int depth)
	{
		// Hidden or finished animations draw nothing.
		if(getFlags()[2])
			return;
		if(getSprite() != null)
		{
			getSprite().draw(g, getIntState()[2], x, y, depth, 0x1000);
			return;
		} 
		else
		{
			getFrameSet().paintFrame(g, getIntState()[2], -1, x, y);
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
