/*
 * Draws text from a font image laid out as a grid of equal cells, using metrics read from a
 * companion resource of UTF strings. Call setGraphics before any drawing, because every draw call
 * goes through the shared static Graphics. Text is drawn directly with drawString, or wrapEncode
 * first breaks it to a pixel width and encodes each line as glyph cell numbers plus a width byte,
 * and drawLines then draws only the lines inside a vertical window. Each glyph is drawn by
 * clipping to its cell and offsetting the whole image, and each draw method restores the clip it
 * found on entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	
	public Image image; 
	/**
	 * Pixel size of each cell, and how many cells make up one row of the image.
	 */
	public int cellWidth, cellHeight, columns;
	
	public static Graphics graphics;
	
	/** Metrics */
	
	public String charset;
	/**
	 * charIndex maps a position in charset to a cell number; glyphWidths is indexed by cell
	 * number, not by charset position.
	 */
	public int[] charIndex, glyphWidths;
	/**
	 * lineHeight is computed once while metrics are read, so spacing only affects it if set before
	 * load.
	 */
	public int spacing, letterSpacing, lineHeight;
	/**
	 * Position of the space in charset, or -1 if there is none; drawBytes skips any cell number
	 * equal to it.
	 */
	public int spaceIndex;
	
	/**
	 * First set to the charset length, then replaced by the count read from the metrics.
	 */
	public int glyphCount;
	
	/** Clip saved from the graphics context while drawing */
	
	public int clipX = 0, clipY = 0, clipWidth = 200000, clipHeight = 200000;
	
	/**
	 * When true, each glyph clip is intersected with the clip saved at the start of the draw call.
	 */
	public boolean clipEnabled = false;

	public final void load(String filename){
		try {
			// If the image fails to load, the error is printed and the metrics are still read.
			image = Image.createImage("/res/" + filename + ".png");
		} catch (Exception e) {
			System.out.println("" + e);
		}
		
		InputStream in = getClass().getResourceAsStream("/res/" + filename + ".ini");
		DataInputStream ins = openStream(in);
		readMetrics(ins);
		closeStream(ins);
	}

	private void readMetrics(DataInputStream ins) {
		try {
			// Seven strings are read in this order: charset, space-separated cell numbers, cell
			// width, cell height, columns, glyph count, and space-separated widths.
			charset = ins.readUTF();
			glyphCount = charset.length();
			charIndex = new int[glyphCount];
			
			String temp = ins.readUTF();
			
			int mark = 0;
			
			// Each number runs up to the next space, so "3 14 7" gives 3, 14 and 7. A doubled
			// space or an early end of the string leaves an entry at 0.
			for (int n=0; n<glyphCount; n++) {
				charIndex[n] = 0;
				
				while (mark < temp.length()) {
					char c = temp.charAt(mark++);
					
					if (c == ' ') {
						break;
					} else {
						charIndex[n] *= 10;
						charIndex[n] += c - '0';
					}
				}
				
			}
			
			temp = ins.readUTF();
			
			cellWidth = 0;
			// Unsigned decimal digits only, for example "12" gives 1*10+2 = 12.
			for(int i=0;i<temp.length();i++){
				char c = temp.charAt(i);
				cellWidth *= 10;
				cellWidth += c - '0';
			}
			
			temp = ins.readUTF();
			
			cellHeight = 0;
			for(int i=0;i<temp.length();i++){
				cellHeight *= 10;
				char c = temp.charAt(i);
				cellHeight += c - '0';
			}
			lineHeight = cellHeight + spacing;
			
			temp  = ins.readUTF();
			
			columns = 0;
			for(int i=0;i<temp.length();i++){
				char c = temp.charAt(i);
				columns *= 10;
				columns += c - '0';
			}
			
			temp = ins.readUTF();
			
			glyphCount = 0;
			for(int i=0;i<temp.length();i++){
				char c = temp.charAt(i);
				glyphCount *= 10;
				glyphCount += c - '0';
				
			}
			glyphWidths = new int[glyphCount];
			
			temp = ins.readUTF();
			mark =0;
			for(int n = 0 ; n < glyphCount ; n++){
				glyphWidths[n] = 0;
				
				while (mark < temp.length()) {
					char c = temp.charAt(mark++);
					
					if (c == ' ') {
						break;
					} else {
						glyphWidths[n] *= 10;
						glyphWidths[n] += c - '0';
					}
				}
			}	
		} catch (Exception e) {
		}
		// This runs even if reading stopped early, so the fields set before the failure keep their
		// values.
		spaceIndex = charset.indexOf(' ');
	}
	
	public static final void setGraphics(Graphics graphics) {
		BitmapFont.graphics = graphics;
	}
	
	private void setClip(int x, int y, int width, int height) {
		int x2, y2, w, h;
		if (clipEnabled) {
			// Intersects the glyph box with the saved clip. With a clip of 0,0,100,100 and x=95,
			// width=10, the result is x2=95 and w=min(5,10)=5.
			x2 = (x > clipX ? x : clipX);
			
			w = clipX+clipWidth - x2;
			h = x+width - x2;
			w = (w > h ? h : w);
			w = (w < 0 ? 0 : w);
			
			y2 = (y > clipY ? y : clipY);
			
			h = clipY+clipHeight - y2;
			height = y+height - y2;
			h = (h > height ? height : h);
			h = (h < 0 ? 0 : h);
			
			graphics.setClip(x2,y2,w,h);
		} else {
			graphics.setClip(x,y,width,height);
		}
	}
	
	private int glyphWidth(char c) {
		return glyphWidths[glyphIndex((int)c)];
	}
	
	private int textWidth(String text) {
		int w = 0;
		
		for (int n=0; n<text.length(); n++) {
			// The total includes letterSpacing after the last character too.
			w += glyphWidth(text.charAt(n))+letterSpacing;
		}
		
		return w;
	}
	
	/** The last byte of an encoded line holds its width minus 127. */
	private static int bytesWidth(byte[] bytes) {
		// A stored byte of 73 gives 200. Because bytes are signed, only widths from 0 to 254 come
		// back unchanged.
		return bytes[bytes.length-1] + 127;
	}
	
	private int glyphIndex(int c) {
		int i;
		// Characters missing from charset fall back to cell 0.
		if ((i = charset.indexOf(c)) < 0) return 0;
		else return charIndex[i];
	}
	
	public final void drawString(String text, int x, int y, int anchor) {
		// The caller's clip is saved here so the final setClip can restore it after the per-glyph
		// clipping.
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		
		// HCENTER shifts left by half the width and RIGHT by the full width. Any other anchor
		// draws from x.
		if ((anchor & Graphics.HCENTER) != 0) x -= textWidth(text)/2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= textWidth(text);
		
		for (int n=0; n<text.length(); n++) {
			int glyph = glyphIndex((int)text.charAt(n));
			
			// A cell number equal to the charset length is not drawn, but it still advances x.
			if (glyph != charset.length()) {
				int gx = glyph % columns;
				int gy = glyph / columns;
				setClip(x, y, glyphWidths[glyph], cellHeight);
				// Shifts the whole sheet so the wanted cell lands at x,y.
				// For columns 10 and glyph 23, the cell is at column 3, row 2.
				graphics.drawImage(image, x-(gx * cellWidth), y-(gy * cellHeight), Graphics.TOP | Graphics.LEFT);
			}
			
			x += glyphWidths[glyph]+letterSpacing;
		}
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private void drawBytes(byte[] bytes, int x, int y, int anchor) {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		
		if ((anchor & Graphics.HCENTER) != 0) x -= bytesWidth(bytes)/2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= bytesWidth(bytes);
		
		// The last byte holds the width, not a glyph, so it is left out.
		for (int n=0, l=bytes.length-1; n<l; n++) {
			// Bytes are signed, so this path needs cell numbers from 0 to 127 to index
			// glyphWidths.
			int glyph = bytes[n];
			
			if (glyph != spaceIndex) {
				int gx = glyph % columns;
				int gy = glyph / columns;
				setClip(x, y, glyphWidths[glyph], cellHeight);
				graphics.drawImage(image, x-(gx * cellWidth), y-(gy * cellHeight), Graphics.TOP | Graphics.LEFT);
			}
			
			x += glyphWidths[glyph]+letterSpacing;
		}
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private byte[] encode(String text) {
		int width = 0;
		byte[] bytes = new byte[text.length()+1];
		
		for (int n=0; n<text.length(); n++) {
			bytes[n] = (byte)glyphIndex((int)text.charAt(n));
			width += glyphWidths[bytes[n]]+letterSpacing;
		}
		
		bytes[bytes.length-1] = (byte)(width - 127);
		
		return bytes;
	}
	
	/**
	 * lines[1] holds the remaining text. One line that fits in width is moved into lines[0], and
	 * the rest stays in lines[1].
	 */
	private void wrapLine(String[] lines, int width) {
		int w = 0, lastSpace = 0;
		boolean nl = false;
		
		int n;
		for (n=0; n<lines[1].length() && lines[1].charAt(n)==' '; n++);
		// Leading spaces are removed, so a space at index 0 can never become the break point.
		lines[1] = lines[1].substring(n);
		
		for (n=0; n<lines[1].length(); n++) {
			if (lines[1].charAt(n) == ' ') lastSpace = n;
			if (lines[1].charAt(n) == '\n') {
				lastSpace = n;
				nl = true;
				break;
			}
			
			// n stops at the first character that pushes the running width past the limit.
			if ((w += glyphWidths[glyphIndex((int)lines[1].charAt(n))]+letterSpacing) > width) break;
		}
		
		if (n >= lines[1].length()) {
			lines[0] = lines[1];
			lines[1] = "";
		} else if (lastSpace == 0 && !nl) {
			// no break point: cut the word and leave room for a hyphen
			width -= (glyphWidth('-')+letterSpacing);
			while (w > width) {
				w -= glyphWidths[glyphIndex((int)lines[1].charAt(n))]+letterSpacing;
				n--;
			}
			lines[0] = lines[1].substring(0, n+1)+"-";
			lines[1] = lines[1].substring(n+1);
			
		} else {
			lines[0] = lines[1].substring(0, lastSpace);
			// The space or newline at the break point belongs to neither line.
			lines[1] = lines[1].substring(lastSpace+1);
		}
	}
	
	private String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		
		String[] line = new String[2]; // 0 = output, 1 = temp
		line[1] = text;
		
		// Each pass shortens line[1], and the loop ends once it is empty.
		while (line[1].length() != 0) {
			wrapLine(line, width);
			lines.addElement(line[0]);
		}
		
		String[] lineArray = new String[lines.size()];
		
		for (int n=0; n<lineArray.length; n++) {
			lineArray[n] = (String)lines.elementAt(n);
		}
		
		return lineArray;
	}
	
	public final byte[][] wrapEncode(String text, int width) {
		String[] lines = wrapText(text, width);
		
		byte[][] bytes = new byte[lines.length][];
		
		for (int n=0; n<lines.length; n++) {
			bytes[n] = encode(lines[n]);
		}
		
		return bytes;
	}
	
	public final void drawLines(byte[][] text, int x, int y, int height, int vertical, int anchor, boolean centered) {
		height += y;
		y += vertical;	// offsets
		
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();

		int start, end;
		
		if (centered) {
			// vertical is a scroll offset. With lineHeight 10 and vertical -25, centered gives
			// start 3 (first whole line) and otherwise start 2 (a partly hidden line). end rounds
			// down when centered and up otherwise.
			start = (-vertical+lineHeight-1)/lineHeight;
			end = (height-y)/lineHeight;
		} else {
			start = -vertical/lineHeight;
			end = (height-y+lineHeight-1)/lineHeight;
		}
		
		if (start < 0) start = 0;
		// Moves y to the top of the first drawn line, for example y0-25+20 = y0-5 in the
		// non-centered case.
		y += start*lineHeight;
		if (end > text.length) end = text.length;
		
		for (int n=start; n<end; n++) {
			drawBytes(text[n], x, y, anchor);
			y += lineHeight;
		}
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public static final DataInputStream openStream(InputStream stream){
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(stream);
		} catch (Exception e) {
		}
		return (dis);
	}

	private static void closeStream(DataInputStream dis) {
		try {
			// Any error while closing is ignored.
			dis.close();
		} catch (Exception e) {
		}
	}
}
