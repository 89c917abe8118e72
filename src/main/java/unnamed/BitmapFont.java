package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends ObjectHolder
{

	private static Vector glyphSets;
	public static int s_spaceing = 0;

	/**
	 * Sets are keyed by their first glyph code, so a repeat call with the same first code is
	 * ignored and nothing is loaded.
	 */
	public static void registerGlyphSet(int aiGlyphs[], String aFntPath, String aPngPath)
	{
		if(glyphSets == null)
		{
			glyphSets = new Vector();
		}
		for(int i = 0; i < glyphSets.size(); i++)
		{
			Object aobj[] = (Object[])glyphSets.elementAt(i);
			int ai[] = (int[])aobj[3];
			if(ai[0] == aiGlyphs[0])
			{
				return;
			}
		}

		// loadGlyphData returns null when reading fails, and storing into that result then throws
		// NullPointerException.
		Object aobj1[] = loadGlyphData(aFntPath, aPngPath);
		aobj1[3] = aiGlyphs;
		glyphSets.addElement(aobj1);
	}

	public BitmapFont(int i)
	{
		super(1);
		int j = glyphSets.size();
		Object aobj[] = null;
		label0:
		for(int k = 0; k < j; k++)
		{
			Object aobj1[] = (Object[])glyphSets.elementAt(k);
			int ai[] = (int[])aobj1[3];
			for(int l = 0; l < ai.length; l++)
			{
				if(ai[l] != i)
				{
					continue;
				}
				aobj = aobj1;
				break label0;
			}

		}

		// Stays null when no registered set holds this glyph code, and later measuring or drawing
		// then fails.
		slots[0] = aobj;
	}

	private static Object[] loadGlyphData(String aFntPath, String aPngPath)
	{
		Object aobj[] = null;
		System.gc();
		Image image = ResourceLoader.loadImage(aPngPath);
		try
		{
			DataInputStream datainputstream = ResourceLoader.openStream(aFntPath);
			int i;
			int j;
			int k;
			int l;
			String s;
			short aword0[];
			short aword1[];
			try
			{
				// Header layout is a skipped byte, the glyph height, a second byte, the fixed
				// advance for missing glyphs, the signed spacing, then the UTF character list.
				datainputstream.readUnsignedByte();
				i = datainputstream.readUnsignedByte();
				j = datainputstream.readUnsignedByte();
				k = datainputstream.readUnsignedByte();
				l = datainputstream.readByte();
				s = datainputstream.readUTF();
				aword0 = new short[s.length() + 1];
				// One entry per row of the atlas image, each row being one glyph height tall.
				aword1 = new short[image.getHeight() / i];
				int i1 = image.getWidth();
				for(int j1 = 1; j1 < aword0.length; j1++)
				{
					int k1 = datainputstream.readUnsignedByte();
					aword0[j1] = (short)(aword0[j1 - 1] + k1);
					// Offsets are cumulative across wrapped rows, so offset n*width starts row n.
					// A glyph that would cross a row edge is pushed to the next row, and the gap
					// skipped is kept per row so that drawing can undo the push.
					if(aword0[j1] > i1)
					{
						short word0 = (short)(i1 - aword0[j1 - 1]);
						aword1[(i1 - 1) / image.getWidth()] = word0;
						i1 += image.getWidth();
						aword0[j1] += word0;
						aword0[j1 - 1] += word0;
					}
				}
			}
			finally
			{
				datainputstream.close();
			}
			aobj = new Object[6];
			aobj[5] = aword1;
			// The order here is height, second byte, spacing, advance, which differs from the file
			// order.
			aobj[0] = (new int[] {
				i, j, l, k
			});
			aobj[1] = s;
			aobj[2] = aword0;
			aobj[4] = image;
		}
		catch(Exception e) { }

		return aobj;
	}

	public final int getLineHeight()
	{
		return StatsCanvas.defaultFont.getHeight() + 2;
	}

	public final int measureRange(char ac[], int i, int j)
	{
		return renderChars(null, ac, i, j, 0, 0, 0);
	}

	public final int measureChars(char ac[])
	{
		return renderChars(null, ac, 0, ac.length, 0, 0, 0);
	}

	public final int measureString(String s)
	{
		char ac[] = s.toCharArray();
		return renderChars(null, ac, 0, ac.length, 0, 0, 0);
	}

	public final int getCharHeight()
	{
		Object aobj[] = (Object[])slots[0];
		int ai[] = (int[])aobj[0];
		return ai[1];
	}

	public final void drawChars(Graphics g, char ac[], int i, int j, int k)
	{
		drawRange(g, ac, 0, ac.length, i, j, k);
	}

	public final void drawString(Graphics g, String s, int i, int j, int k)
	{
		char ac[] = s.toCharArray();
		renderChars(g, ac, 0, ac.length, i, j, k);
	}

	public final void drawRange(Graphics g, char ac[], int i, int j, int k, int l, int i1)
	{
		renderChars(g, ac, i, j, k, l, i1);
	}

	public static final void drawOutlinedString(Graphics g, String s, int i, int j, int k)
	{
		Graphics g1 = g;
		String s1 = s;
		int i1 = i;
		int j1 = j;
		int k1 = k;
		g1.setFont(StatsCanvas.defaultFont);
		g1.setColor(0);
		g1.drawString(s1, i1, j1 - 1, k1);
		g1.drawString(s1, i1 - 1, j1, k1);
		g1.drawString(s1, i1 + 1, j1, k1);
		g1.drawString(s1, i1, j1 + 1, k1);
		if(s1.equals("\u66F4\u591A\u6E38\u620F"))
			g1.setColor(0xff0000);
		else
			g1.setColor(0xfddc58);
		g1.drawString(s1, i1, j1, k1);
	}

	public static final String stripNewlines(String s)
	{
		char ac[] = s.toCharArray();
		String s1 = "";
		if(s.indexOf("\n") != -1)
		{
			for(int i = 0; i < ac.length; i++)
			{
				if(ac[i] != '\n')
					s1 = new StringBuffer(String.valueOf(s1)).append(ac[i]).toString();
			}

			// The returned value is discarded.
			stripNewlines(s1);
		}
		// An empty result means the string had no newlines, or contained only newlines, and in
		// both cases the input is returned unchanged.
		if(s1.equals(""))
			s1 = s;
		return s1;
	}

	private int renderChars(Graphics g, char ac[], int i, int j, int k, int l, int i1)
	{
		int k1 = 0;
		int l1 = 0;
		int i2 = 0;
		int j2 = 0;
		int k2 = 0;
		int l2 = 0;
		int i3 = 0;
		int j3 = 0;
		int k3 = 0;
		if(ac == null)
			return 0;
		// Bits 0x80, 0x100 and 0x200 ask for underline, inverted shadow and strike-through. They
		// are cleared before the anchor switches so they do not disturb the matches there.
		boolean flag = (i1 & 0x80) != 0;
		boolean flag1 = (i1 & 0x100) != 0;
		boolean flag2 = (i1 & 0x200) != 0;
		i1 &= -897;
		Object aobj[] = (Object[])slots[0];
		int ai[] = (int[])aobj[0];
		int l3 = ai[2];
		int i4 = ai[3];
		String s = (String)aobj[1];
		short aword0[] = (short[])aobj[2];
		Image image = (Image)aobj[4];
		int j4 = image.getWidth();
		if(g != null)
		{
			k1 = g.getClipX();
			l1 = g.getClipY();
			i2 = g.getClipWidth();
			j2 = g.getClipHeight();
			k2 = ai[0];
			// Vertical anchor. 0x02 centres on the glyph height, 0x20 places by the bottom edge,
			// and 0x40 places by the height again.
			switch(i1 & 0x72)
			{
				case 2: // '\002'
					l -= k2 / 2;
					break;

				case 32: // ' '
					l -= k2;
					break;

				case 64: // '@'
					l -= getCharHeight();
					break;
			}
			switch(i1 & 0xd)
			{
				case 1: // '\001'
					// Horizontal centring or right alignment first measures the text with a null
					// Graphics, which draws nothing.
					k3 = renderChars(null, ac, i, j, k, l, i1);
					k -= k3 / 2;
					break;

				case 8: // '\b'
					k3 = renderChars(null, ac, i, j, k, l, i1);
					k -= k3;
					break;

			}
		}
		for(int k4 = i; k4 < i + j; k4++)
		{
			int l4 = s.indexOf(ac[k4], 0);
			if(l4 >= 0)
			{
				short word0 = aword0[l4 + 1];
				// An end at an exact row boundary belongs to the row before it, so the padding
				// added for that row is taken back out.
				if(word0 % j4 == 0)
				{
					short aword1[] = (short[])aobj[5];
					word0 -= aword1[(word0 - 1) / j4];
				}
				j3 = (word0 - aword0[l4]) & 0xffff;
				if(g != null)
				{
					int i5 = k + i3;
					// The clip is reset to the caller's clip for every glyph, so each glyph shows
					// only its own cell of the atlas.
					g.setClip(k1, l1, i2, j2);
					g.clipRect(i5, l, j3, k2);
					g.drawImage(image, i5 - aword0[l4] % j4, l - (aword0[l4] / j4) * k2, 20);
				}
			} else
			{
				j3 = i4;
			}
			i3 += j3 + l3;
		}

		// Spacing is added after each glyph, so the trailing spacing is removed to make the width
		// cover the glyphs alone.
		if(j > 0)
			i3 -= l3;
		if(g != null)
		{
			g.setClip(k1, l1, i2, j2);
			if(flag)
			{
				int j5 = g.getColor();
				if(flag1)
				{
					g.setColor(j5 ^ 0xffffff);
					g.fillRect(k + 1, l + k2 + 1, i3, 1);
					g.setColor(j5);
				}
				g.fillRect(k, l + k2, i3, 1);
			}
			if(flag2)
				g.fillRect(k - 2, l + k2 / 2, i3 + 4, 1);
		}
		return i3;
	}

}
