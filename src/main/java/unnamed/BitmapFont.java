/*
 * Draws and measures text using glyphs cut from a shared image atlas. registerGlyphSet loads each
 * glyph set once into a static list, and it must run before any constructor call because it
 * creates the list the constructor reads. The constructor picks the set whose code list holds the
 * given code. renderChars serves both measuring (null Graphics) and drawing, clipping each glyph's
 * cell out of the atlas. A glyph set array holds metrics {glyphHeight, charHeight, spacing,
 * missingAdvance} at 0, the char list at 1, cumulative offsets at 2, codes at 3, the image at 4
 * and row padding at 5.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends ObjectHolder
{

	/**
	 * Each element is a six-slot glyph set array as built by loadGlyphData; shared by all
	 * instances.
	 */
	private static Vector glyphSets;
	public static int s_spaceing = 0;

	public static void registerGlyphSet(int aiGlyphs[], String aFntPath, String aPngPath)
	{
		if(glyphSets == null)
		{
			glyphSets = new Vector();
		}
		// Sets are keyed by the first code of their code array, so a second registration with the
		// same first code is ignored without loading.
		for(int i = 0; i < glyphSets.size(); i++)
		{
			Object glyphSet[] = (Object[])glyphSets.elementAt(i);
			int glyphCodes[] = (int[])glyphSet[3];
			if(glyphCodes[0] == aiGlyphs[0])
			{
				return;
			}
		}

		Object loadedSet[] = loadGlyphData(aFntPath, aPngPath);
		loadedSet[3] = aiGlyphs;
		glyphSets.addElement(loadedSet);
	}

	public BitmapFont(int glyphCode)
	{
		super(1);
		int setCount = glyphSets.size();
		Object found[] = null;
		// Finds the first registered set whose code array contains glyphCode; with no match, found
		// stays null.
		findSet:
		for(int k = 0; k < setCount; k++)
		{
			Object glyphSet[] = (Object[])glyphSets.elementAt(k);
			int glyphCodes[] = (int[])glyphSet[3];
			for(int l = 0; l < glyphCodes.length; l++)
			{
				if(glyphCodes[l] != glyphCode)
				{
					continue;
				}
				found = glyphSet;
				break findSet;
			}

		}

		slots[0] = found;
	}

	private static Object[] loadGlyphData(String aFntPath, String aPngPath)
	{
		Object glyphSet[] = null;
		System.gc();
		Image image = ResourceLoader.loadImage(aPngPath);
		try
		{
			DataInputStream datainputstream = ResourceLoader.openStream(aFntPath);
			int glyphHeight;
			int charHeight;
			int missingAdvance;
			int spacing;
			String charList;
			short glyphOffsets[];
			short rowPadding[];
			try
			{
				datainputstream.readUnsignedByte();
				glyphHeight = datainputstream.readUnsignedByte();
				charHeight = datainputstream.readUnsignedByte();
				missingAdvance = datainputstream.readUnsignedByte();
				spacing = datainputstream.readByte();
				charList = datainputstream.readUTF();
				glyphOffsets = new short[charList.length() + 1];
				// One padding entry per atlas row of glyphHeight pixels.
				rowPadding = new short[image.getHeight() / glyphHeight];
				int rowEnd = image.getWidth();
				// Offsets are x positions along the atlas rows laid end to end, each row one image
				// width long. If a glyph would cross a row end, the unused gap is stored for that
				// row and both ends shift past it. Example: width 100, previous end 90, glyph
				// width 15 gives 105, so the gap is 10, rowPadding[0]=10, the previous end becomes
				// 100 and this end becomes 115.
				for(int index = 1; index < glyphOffsets.length; index++)
				{
					int glyphWidth = datainputstream.readUnsignedByte();
					glyphOffsets[index] = (short)(glyphOffsets[index - 1] + glyphWidth);
					if(glyphOffsets[index] > rowEnd)
					{
						short gap = (short)(rowEnd - glyphOffsets[index - 1]);
						rowPadding[(rowEnd - 1) / image.getWidth()] = gap;
						rowEnd += image.getWidth();
						glyphOffsets[index] += gap;
						glyphOffsets[index - 1] += gap;
					}
				}
			}
			finally
			{
				datainputstream.close();
			}
			glyphSet = new Object[6];
			glyphSet[5] = rowPadding;
			glyphSet[0] = (new int[] {
				glyphHeight, charHeight, spacing, missingAdvance
			});
			glyphSet[1] = charList;
			glyphSet[2] = glyphOffsets;
			glyphSet[4] = image;
		}
		catch(Exception e) { }

		return glyphSet;
	}

	public final int getLineHeight()
	{
		// Uses the system default font height plus two, not the glyph metrics.
		return StatsCanvas.defaultFont.getHeight() + 2;
	}

	public final int measureRange(char chars[], int offset, int length)
	{
		return renderChars(null, chars, offset, length, 0, 0, 0);
	}

	public final int measureChars(char chars[])
	{
		return renderChars(null, chars, 0, chars.length, 0, 0, 0);
	}

	public final int measureString(String text)
	{
		char chars[] = text.toCharArray();
		return renderChars(null, chars, 0, chars.length, 0, 0, 0);
	}

	public final int getCharHeight()
	{
		Object glyphSet[] = (Object[])slots[0];
		int metrics[] = (int[])glyphSet[0];
		return metrics[1];
	}

	public final void drawChars(Graphics g, char chars[], int x, int y, int anchor)
	{
		drawRange(g, chars, 0, chars.length, x, y, anchor);
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		char chars[] = text.toCharArray();
		renderChars(g, chars, 0, chars.length, x, y, anchor);
	}

	public final void drawRange(Graphics g, char chars[], int offset, int length, int x, int y, int anchor)
	{
		renderChars(g, chars, offset, length, x, y, anchor);
	}

	/**
	 * Draws the text in black at four one-pixel offsets to form an outline, then draws it on top
	 * in colour, using the default system font rather than glyphs.
	 */
	public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor)
	{
		Graphics gx = g;
		String shown = text;
		int textX = x;
		int textY = y;
		int textAnchor = anchor;
		gx.setFont(StatsCanvas.defaultFont);
		gx.setColor(0);
		gx.drawString(shown, textX, textY - 1, textAnchor);
		gx.drawString(shown, textX - 1, textY, textAnchor);
		gx.drawString(shown, textX + 1, textY, textAnchor);
		gx.drawString(shown, textX, textY + 1, textAnchor);
		// One particular string is drawn in red; every other string is drawn in 0xfddc58.
		if(shown.equals("\u66F4\u591A\u6E38\u620F"))
			gx.setColor(0xff0000);
		else
			gx.setColor(0xfddc58);
		gx.drawString(shown, textX, textY, textAnchor);
	}

	public static final String stripNewlines(String text)
	{
		char chars[] = text.toCharArray();
		String stripped = "";
		// Copies every char except newline. The result of the recursive call is discarded. Text
		// with no newline, or text made only of newlines, comes back unchanged.
		if(text.indexOf("\n") != -1)
		{
			for(int i = 0; i < chars.length; i++)
			{
				if(chars[i] != '\n')
					stripped = new StringBuffer(String.valueOf(stripped)).append(chars[i]).toString();
			}

			stripNewlines(stripped);
		}
		if(stripped.equals(""))
			stripped = text;
		return stripped;
	}

	private int renderChars(Graphics g, char chars[], int offset, int length, int x, int y, int anchor)
	{
		int clipX = 0;
		int clipY = 0;
		int clipWidth = 0;
		int clipHeight = 0;
		int glyphHeight = 0;
		int l2 = 0;
		int totalWidth = 0;
		int glyphWidth = 0;
		int textWidth = 0;
		if(chars == null)
			return 0;
		// Bits 0x80, 0x100 and 0x200 are custom flags. -897 equals ~0x380, which clears them so
		// only standard Graphics anchors remain.
		boolean underline = (anchor & 0x80) != 0;
		boolean invertedShadow = (anchor & 0x100) != 0;
		boolean strikeThrough = (anchor & 0x200) != 0;
		anchor &= -897;
		Object glyphSet[] = (Object[])slots[0];
		int metrics[] = (int[])glyphSet[0];
		int spacing = metrics[2];
		int missingAdvance = metrics[3];
		String charList = (String)glyphSet[1];
		short glyphOffsets[] = (short[])glyphSet[2];
		Image image = (Image)glyphSet[4];
		int atlasWidth = image.getWidth();
		if(g != null)
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			glyphHeight = metrics[0];
			// Vertical anchors shift y to the glyph top: VCENTER by half the glyph height, BOTTOM
			// by the full glyph height, BASELINE by the char height. TOP needs no shift.
			switch(anchor & 0x72)
			{
				case 2: // '\002'
					y -= glyphHeight / 2;
					break;

				case 32: // ' '
					y -= glyphHeight;
					break;

				case 64: // '@'
					y -= getCharHeight();
					break;
			}
			// HCENTER and RIGHT first measure the text with a recursive null-Graphics call, then
			// shift x left by half or all of the width.
			switch(anchor & 0xd)
			{
				case 1: // '\001'
					textWidth = renderChars(null, chars, offset, length, x, y, anchor);
					x -= textWidth / 2;
					break;

				case 8: // '\b'
					textWidth = renderChars(null, chars, offset, length, x, y, anchor);
					x -= textWidth;
					break;

			}
		}
		for(int index = offset; index < offset + length; index++)
		{
			int glyphIndex = charList.indexOf(chars[index], 0);
			if(glyphIndex >= 0)
			{
				short glyphEnd = glyphOffsets[glyphIndex + 1];
				// An end that falls exactly on a row boundary may include that row's padding, so
				// the padding is subtracted to recover the true end. In the load example, 100
				// minus rowPadding[0]=10 gives back 90.
				if(glyphEnd % atlasWidth == 0)
				{
					short rowPadding[] = (short[])glyphSet[5];
					glyphEnd -= rowPadding[(glyphEnd - 1) / atlasWidth];
				}
				glyphWidth = (glyphEnd - glyphOffsets[glyphIndex]) & 0xffff;
				if(g != null)
				{
					int glyphX = x + totalWidth;
					// Restores the caller's clip and then narrows it to this glyph's cell, so only
					// that part of the atlas is drawn. The image is shifted so the cell's column
					// (offset % width) and row (offset / width) land at glyphX, y; 20 is TOP|LEFT.
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(glyphX, y, glyphWidth, glyphHeight);
					g.drawImage(image, glyphX - glyphOffsets[glyphIndex] % atlasWidth, y - (glyphOffsets[glyphIndex] / atlasWidth) * glyphHeight, 20);
				}
			} else
			{
				// Chars missing from the char list draw nothing but still advance by the stored
				// amount.
				glyphWidth = missingAdvance;
			}
			totalWidth += glyphWidth + spacing;
		}

		// Removes the trailing spacing. Example: widths 5 and 6 with spacing 1 give 5+1+6+1-1 =
		// 12.
		if(length > 0)
			totalWidth -= spacing;
		if(g != null)
		{
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if(underline)
			{
				int color = g.getColor();
				// With 0x100 set, a second underline in the XOR'd colour is drawn one pixel down
				// and right, beneath the main line.
				if(invertedShadow)
				{
					g.setColor(color ^ 0xffffff);
					g.fillRect(x + 1, y + glyphHeight + 1, totalWidth, 1);
					g.setColor(color);
				}
				g.fillRect(x, y + glyphHeight, totalWidth, 1);
			}
			if(strikeThrough)
				g.fillRect(x - 2, y + glyphHeight / 2, totalWidth + 4, 1);
		}
		return totalWidth;
	}

}
