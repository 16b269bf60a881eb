/*
 * Draws text with a fixed-cell bitmap font from /font5x9.png, and draws whole images with a
 * bit-coded flip and rotation. On its first call, drawString loads the image and a
 * character-to-glyph map. It then places the text for the anchor using the same widths it advances
 * by, clips to each 5x9 cell and draws the font strip shifted so that cell's glyph shows. The map
 * and the image are static, so all instances share them once loaded, and upper- and lower-case
 * letters map to the same glyphs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SmallFontRenderer
{
	private Graphics g;
	private static Image fontImage = null;
	private static int[] glyphIndexMap;
	
	public SmallFontRenderer(Graphics g)
	{
		this.g = g;
	}
	
	/**
	 * Bit 0 requests a mirror and bits 1-3 a rotation. 1 alone mirrors, and 3, 5 and 9 mirror with
	 * 90, 180 and 270. 2, 4 and 8 alone give ROT270, ROT180 and ROT90, and any other value draws
	 * the image untransformed.
	 */
	public final void drawImageRegion(Image image, int x1, int y1, int anchor, int transform)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		
		int t = Sprite.TRANS_NONE;
		
		if (transform == 1)
		{
			// mirror only
			t = Sprite.TRANS_MIRROR;
		}
		else if ((transform & 0x0001) != 0)
		{
			// mirror combined with a rotation
			switch (transform & 0x000e)
			{
			case 2:
				
				t = Sprite.TRANS_MIRROR_ROT90;
				
				break;
				
			case 4:
				
				t = Sprite.TRANS_MIRROR_ROT180;
				
				break;
				
			case 8:
				
				t = Sprite.TRANS_MIRROR_ROT270;
				
				break;
			}
		}
		else
		{
			// rotation only
			switch (transform)
			{
				case 2:
					
					t = Sprite.TRANS_ROT270;
					
					break;
				
				case 4:
					
					t = Sprite.TRANS_ROT180;
					
					break;
					
				case 8:
					
					t = Sprite.TRANS_ROT90;
					
					break;
			}
		}
		
		this.g.drawRegion(image, 0, 0, w, h, t, x1, y1, anchor);
	}
	
	public final int measureWidth(Font font, String text)
	{
		return measureString(text, 0, text.length()); // font is ignored
	}
	
	public final void drawString(String str, int x, int y, int anchor)
	{
		initGlyphMap();
		
		// must consider these for anchors
		final int glyphWidth = 4;
		final int glyphHeight = 9;
		
		final int lineSpacing = 0;
		int startIndex = 0;
		int endIndex = str.length();
		
		int linePos = y;
		linePos += lineSpacing;
		
		// The width is the same measureString total that drawing advances by, so RIGHT ends the
		// text at x and HCENTER centres it. "Hi" measures 4 + 4 + 2 = 10, moving x left by 10 or
		// 5.
		if ((anchor & Graphics.RIGHT) > 0)
		{
			int len = measureString(str, startIndex, endIndex);
			x -= len;
		}
		else if ((anchor & Graphics.HCENTER) > 0)
		{
			int len = measureString(str, startIndex, endIndex);
			x -= len / 2;
		}
		
		// BOTTOM and BASELINE both raise the line by the full 9-pixel height, and VCENTER raises
		// it by 4.
		if ((anchor & Graphics.BOTTOM) > 0)
		{
			linePos -= glyphHeight;
		}
		else if ((anchor & Graphics.VCENTER) > 0)
		{
			linePos -= glyphHeight / 2;
		}
		else if ((anchor & Graphics.BASELINE) > 0)
		{
			linePos -= glyphHeight;
		}
		
		// save the clip so it can be restored after each glyph
		int clipX = this.g.getClipX();
		int clipY = this.g.getClipY();
		
		int clipW = this.g.getClipWidth();
		int clipH = this.g.getClipHeight();
		
		for (int i = startIndex; i < endIndex; ++i)
		{
			char c = str.charAt(i);
			
			int width = charWidth(c);
			
			// A space advances 5 pixels without drawing.
			if (c == ' ')
			{
				x += width + 1;
				
				continue;
			}
			
			this.g.setClip(x, linePos, glyphWidth + 1, glyphHeight);
			
			// A character past the map's 500 codes has no glyph, as an unmapped one.
			int index = c < SmallFontRenderer.glyphIndexMap.length ? SmallFontRenderer.glyphIndexMap[c] : -1;
			
			// A character with no glyph draws nothing and does not advance x, yet measureString
			// still counts it.
			if (index != -1)
			{
				// glyphs sit in 5-pixel cells in the font strip
				int ll = index*(glyphWidth + 1);
				this.g.drawImage(SmallFontRenderer.fontImage, x - ll, linePos, Graphics.LEFT | Graphics.TOP);
				
				x += width + 1;
			}
			
			this.g.setClip(clipX, clipY, clipW, clipH);
		}
	}
	
	private void initGlyphMap()
	{
		// The null check on the map is the only guard, so the image is loaded in the same step as
		// the map. The lower-case string lists its glyphs in the same positions as the upper-case
		// one, so both cases share a glyph, and symbols common to both strings keep the same
		// index.
		if (SmallFontRenderer.glyphIndexMap == null)
		{
			try
			{
				SmallFontRenderer.fontImage = Image.createImage(getClass().getResourceAsStream("/font5x9.png"));
			}
			catch (IOException e)
			{	}
			
			SmallFontRenderer.glyphIndexMap = new int[500];
			
			for (int i = 0; i < SmallFontRenderer.glyphIndexMap.length; ++i)
			{
				SmallFontRenderer.glyphIndexMap[i] = -1;
			}
			
			String glyphs = "A\u00c4\u00c5\u00c1\u00c0BCDE\u00c9\u00ca\u00c8FGHI\u00cd\u00ccJKLMN\u00d1O\u00d6\u00d3\u00d2PQRSTU\u00dc\u00da\u00d9\u00dbVWXYZ-!\u00a1.?\u00bf[]()\u00df,*:;'#0123456789\u00a9%/";
			
			for (int i = 0; i < glyphs.length(); ++i)
			{
				SmallFontRenderer.glyphIndexMap[glyphs.charAt(i)] = i;
			}
			
			glyphs = "a\u00e4\u00e5\u00e1\u00e0bcde\u00e9\u00ea\u00e8fghi\u00ed\u00ecjklmn\u00f1o\u00f6\u00f3\u00f2pqrstu\u00fc\u00fa\u00f9\u00fbvwxyz-!\u00a1.?\u00bf[]()\u00df,*:;'#0123456789\u00a9%/";
			
			for (int i = 0; i < glyphs.length(); ++i)
			{
				SmallFontRenderer.glyphIndexMap[glyphs.charAt(i)] = i;
			}
		}
	}
	
	// wide glyphs take 5 pixels, all others 4
	private int charWidth(char c)
	{
		switch (c)
		{
			case 'T':
			case 't':
			case 'W':
			case 'w':
			case 'M':
			case 'm':
			case '#':
			case '?':
			case 191:
			case 169:
			case '%':
				return 5;
		}
		
		return 4;
	}
	
	/**
	 * Sums charWidth over positions start to start + len, then adds one spacing pixel for every
	 * character of the whole string. Every caller passes start 0 and the full length, so the
	 * result equals the per-glyph advance of width + 1.
	 */
	private int measureString(String str, int start, int len)
	{
		int width = 0;
		
		for (int i = start; i < start + len; ++i)
		{
			width += charWidth(str.charAt(i));
		}
		
		// add horizontal glyph spacing
		return width + str.length();
	}
}
