/*
 * Loads a bitmap font from an engine resource, turns Strings into glyph-byte arrays, and measures,
 * wraps and draws them on a MIDP Graphics by filling small rectangles. The constructor runs
 * loadResource and load, which fill the width, top and rectangle tables that every measuring and
 * drawing method reads. Text flows through encode, then optionally wrap, then drawLayout into
 * renderLines, which calls drawGlyph for each glyph. Every encoded array carries a 4-byte header
 * before the glyph bytes; wrap caches its width and line count there and writes '\r' break markers
 * into the body. The clip fields are shared scratch state, refreshed by captureClip before clipTo
 * reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
   
	/**
	 * Pair table, two slots per entry: the even slot holds a character's UTF-8 two-byte code and
	 * the odd slot packs its two glyph bytes as high<<8|low.
	 */
	private char[] charMap = null;

	private int height;
	
	/**
	 * Added to every stored glyph width to give a glyph's advance; subtracted again once after the
	 * last glyph of a line.
	 */
	private int glyphPad;
	private int pairCount;

	private int lineSpacing, letterSpacing;

	/**
	 * When set, drawGlyph first paints each rectangle one pixel larger on every side in
	 * shadowColor, which gives the glyph an outline.
	 */
	public boolean outlined = false;
	private Random random = new Random();

	private int asciiCount, extraCount, totalCount;
	/**
	 * glyphWidths holds totalCount glyph widths followed by one width per pair entry, at index
	 * totalCount + pair index.
	 */
	private byte[] glyphWidths, glyphTops;
	private byte[] overlayCounts;
	/**
	 * Two bytes per rectangle: x and y nibbles, then width-1 and height-1 nibbles, all relative to
	 * the glyph's top.
	 */
	private byte[][] overlayRects;

	int foreColor = 0xFFFFFF, shadowColor = 0x000000;
	
	/**
	 * Top three bits of the third header byte; drawGlyph fills rectangles only in mode 4, and
	 * setColorsAlpha changes nothing in mode 1.
	 */
	int renderMode = -1;
	
	final void setColors(int fore, int shadow) { setColorsAlpha(fore, shadow, 255); }
    /**
     * A negative int has the top bit set, so the high byte is dropped and only RGB is kept, e.g.
     * 0xFF112233 becomes 0x112233; non-negative values, bit 24 included, pass through as they are.
     */
    private static int normalizeColor(int col) {
        if (col < 0) {
            int r = col >> 16 & 255;
            int g = col >> 8 & 255;
            int b = col & 255;
            col = b + (g << 8) + (r << 16);
        }
        return col;
    }
    /**
     * Bit 24 of the normalized fore color asks for both colors to be inverted per channel, e.g.
     * fore 0x1FF0000 with alpha 255 gives foreColor 0xFF00FFFF. A negative fore value loses that
     * bit in normalizeColor.
     */
    private void setColorsAlpha(int fore, int shadow, int alpha) {
        fore = normalizeColor(fore);
        shadow = normalizeColor(shadow);
        int fr = (fore >> 16) & 0xFF, fg = (fore >> 8) & 0xFF, fb = fore & 0xFF;
        int finvert = (fore & 0x1000000) > 0 ? 1 : 0;
        int sr = (shadow >> 16) & 0xFF, sg = (shadow >> 8) & 0xFF, sb = shadow & 0xFF;
        if (renderMode == 1) {
            // Colors stay unchanged in render mode 1
            return;
        }
        if (finvert != 0) {
            fr = 255 - fr; fg = 255 - fg; fb = 255 - fb;
            sr = 255 - sr; sg = 255 - sg; sb = 255 - sb;
        }
        foreColor = (alpha << 24) + (fr << 16) + (fg << 8) + fb;
        shadowColor = (alpha << 24) + (sr << 16) + (sg << 8) + sb;
    }
    
	public BitmapFont(int resid) {
		loadResource(resid);
	}

	/**
	 * Reads the header bytes, the pair table, widths, tops and per-glyph rectangle lists in that
	 * fixed order, then derives the pair widths and the charWidths lookup.
	 */
	private void load(InputStream s) throws Exception {
		byte[] buffer;
		// Header
		s.read();
		s.read();
		// The third byte's top three bits give a mode from 0 to 7.
		renderMode = ((s.read() & 0xFF) >> 5);
		glyphPad = s.read();
		height = s.read();
		asciiCount = s.read(); // Glyphs starting at ASCII 32
		extraCount = s.read(); // Additional characters in top 128 codepage
		totalCount = asciiCount + extraCount;

		pairCount = s.read();
		charMap = new char[pairCount << 1];

		buffer = new byte[pairCount << 2];
		// Read the pair table (character code and its two glyph bytes)
		s.read(buffer);

		// Read the glyph widths; pair widths are appended after the table below
		glyphWidths = new byte[totalCount + pairCount];
		s.read(glyphWidths, 0, totalCount);

		glyphTops = new byte[totalCount];
		s.read(glyphTops, 0, totalCount);

		// Overlay Rects
		overlayCounts = new byte[totalCount];
		overlayRects = new byte[totalCount][];
		// Each glyph has a count byte, then count*2 rectangle bytes; a count of zero leaves that
		// glyph's rectangle array null.
		for (int i = 0; i < totalCount; ++i) {
			int rectCount = s.read();
			overlayCounts[i] = (byte) rectCount;
			if (rectCount > 0) {
				overlayRects[i] = new byte[rectCount << 1];
				s.read(overlayRects[i], 0, rectCount << 1);
			}
		}

		// Each 4-byte table entry is a big-endian character code followed by two glyph bytes. The
		// pair's width is the wider of its two glyphs minus glyphPad, because glyphWidth adds
		// glyphPad and the stored widths are kept without it.
		int coffs = 0, i = 0, c;
		while (coffs < (pairCount << 1)) {
			c = ((buffer[i++] & 0xFF) << 8 | (buffer[i++] & 0xFF)) & 0xFFFF;
			int h = buffer[i++] & 0xFF, l = buffer[i++] & 0xFF;
			glyphWidths[totalCount + (coffs >> 1)] = (byte) (Math.max(glyphWidth((byte) h), glyphWidth((byte) l)) - glyphPad & 0xFF);
			charMap[coffs++] = (char) c;
			charMap[coffs++] = (char) (((h & 0xFF) << 8 | (l & 0xFF)) & 0xFFFF);
		}

		// Indexed by encoded byte: 0x20.. are ASCII glyphs, 0x80.. the extra glyphs and
		// 0x80+extraCount+k the k-th pair, which glyphWidth maps to glyphWidths[totalCount+k].
		// Each value includes glyphPad.
		charWidths = new byte[255];
		for (i = 0x20; i < 0x80 + extraCount + pairCount; ++i)
			charWidths[i] = (byte) (glyphWidth((byte) i) & 0xFF);

	}
	private void loadResource(int resid) {
		try {
			byte[] data = Engine.readResource(resid);
			load(new ByteArrayInputStream(data, Engine.resourceOffset, Engine.resourceLength));
		} catch (Exception e) {
			// Font stays empty if the resource cannot be read
			charWidths = new byte[255];
		}
	}
	/**
	 * Output is text length plus 4 zeroed header bytes. ASCII bytes are copied only below
	 * 0x20+asciiCount, which keeps '\n' and '\r'. Other characters go through the pair table, and
	 * anything not found stays 0, which renderLines and drawWithOffsets skip. Bytes 0x80 to
	 * 0x80+extraCount-1 are never produced here.
	 */
	public final byte[] encode(String text) {
		if (text == null)
			return null;
		int index = 4, j;
		final int textlen;
		char src[] = new char[ textlen = text.length()];
		byte out[] = new byte[textlen + 4];

		text.getChars(0, textlen, src, 0);
		for (int i = 0; i < textlen; ++i) {
			if (src[i] >= 0x80) {
				// Non-ASCII: look the character up in the pair table
				src[i] = (char) (0xC080 | ((src[i] << 2) & 0x1F00) | (src[i] & 0x3F));
				// src[i] now holds the character's two-byte UTF-8 form, e.g. 0xE9 becomes 0xC3A9;
				// bits above 0x7FF are dropped by the mask.
				for (j = 0; j < (pairCount << 1); j += 2) {
					if (src[i] == charMap[j]) {
						out[index + i] = (byte) (0x80 + (j >> 1) + extraCount);
						break;
					}
				}
			} else if (src[i] < 0x20 + asciiCount) {
				out[index + i] = (byte) (src[i] & 0x7F);
			}
		}
		return out;
	}
	/**
	 * The byte is signed, so 0x80 to 0xFF arrive negative; XOR with 0xFFFFFF80 yields ch-0x80,
	 * e.g. (byte)0x81 gives 1 and index asciiCount+1.
	 */
	private int glyphWidth(byte ch) {
		if ((0x00 <= ch) && (ch < 0x20)) { // Non-printable chars
			return 0;
		}
		if ((ch & 0x80) == 0) { // Low codepage
			if (ch - 0x20 >= asciiCount)
				return 0;
			return glyphWidths[ch - 0x20] + glyphPad;
		} else
			return glyphWidths[(ch ^ 0xFFFFFF80) + asciiCount] + glyphPad;
	}

	/**
	 * Built in load, or left all zero if loading fails, so an unloaded font measures every string
	 * as zero before the final subtraction.
	 */
	public byte[] charWidths;

	/**
	 * Measures only the first line, starting after the header. Example: two glyphs of stored width
	 * 5, glyphPad 1, letterSpacing 0 give 6+6-1 = 11.
	 */
	public final int textWidth(byte[] text) {
		if (text == null) {
			return 0;
		}
		int tpointer = 4, result = 0;
		int len = text.length;
		if (tpointer >= len)
			return 0;
		while ((tpointer < len) && (text[tpointer] != '\n') && (text[tpointer] != '\r')) {
			result += charWidths[text[tpointer] & 0xFF] + letterSpacing;
			++tpointer;
		}
		return result - (glyphPad + letterSpacing);
	}

	public final int stringWidth(String text) {
		return textWidth(encode(text));
	}

	public final int getLineHeight() {
		return height + lineSpacing;
	}
	/**
	 * Counts one line plus one per '\n' or '\r', without trailing spacing: height 10, lineSpacing
	 * 2 and one break give 12+12-2 = 22.
	 */
	private int measureHeight(byte[] text) {
		int tpointer = 4, result = height + lineSpacing;
		int len = text.length;
		if (tpointer >= len)
			return 0;
		while ((tpointer < len)) {
			if ((text[tpointer] == '\n') || (text[tpointer] == '\r'))
				result += height + lineSpacing;
			++tpointer;
		}
		return result - lineSpacing;
	}

	public final int setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
		return height + lineSpacing;
	}

	public final void setLetterSpacing(int spacing) {
		this.letterSpacing = spacing;
	}

	/**
	 * Returns the number of lines and caches maxWidth in header bytes 0-1 and the count in byte 2.
	 * A fresh array has 0 there, so maxWidth 0 returns 0 without wrapping.
	 */
	private int wrap(byte[] text, int maxWidth) {
		if ((text == null) || (text.length <= 4)) return 0;
		int tpointer = 4, fixlen = 0, lastbreak = 0, breaki = 0, orphans = 0;
		// First, check for wrap info in start.
		int len = text.length;
		// Same width as last time: the inserted '\r' markers are still valid.
		if ((fixlen = ((text[0] & 0x7F) << 8) + (text[1] & 0xFF)) == maxWidth) return text[2] & 0xFF;
		// Now, look for existing \r's and replace them with spaces so as not to interfere
		if (fixlen != 0) do {
			// A different earlier width left '\r' markers; turning every '\r' back to a space also
			// turns caller-supplied ones into spaces.
			if (text[tpointer] == '\r') text[tpointer] = ' ';
		} while (++tpointer < len);
		tpointer = 4;
		for (; tpointer < len; ++tpointer) {
			// Parse until the maximum width is reached, then wrap.
			// Break the line just before the last space
			int currlen = 0;
			// Measures one line until it reaches maxWidth, a '\n' or the end, remembering the last
			// space that may serve as a break.
			while ((currlen < maxWidth) && (tpointer < len) && (text[tpointer] != '\n')) {
				currlen += charWidths[text[tpointer] & 0xFF] + letterSpacing;
				if (text[tpointer] == ' ') {
					if (currlen >= maxWidth) { // Trailing justification (past end)
						// A space followed by one of these punctuation marks is not a break, so
						// the mark stays with the word before it.
						if (((tpointer + 1) < len) && ("!?;:@/-".indexOf((char) (text[tpointer + 1]), 0) != -1)) {
							++tpointer;
							continue;
						}
						breaki = tpointer;
						break;
					}
					// A space within the width is a break candidate unless punctuation follows it.
					if (++tpointer < len) {
						if ("!?;:@/-".indexOf((char) (text[tpointer]), 0) == -1)
							breaki = tpointer - 1;
						continue;
					}
				}
				++tpointer;
			}
			// Break at the last candidate if it lies in this line; the outer ++ then resumes right
			// after the new '\r'.
			if (currlen >= maxWidth) {
				if (breaki > lastbreak) {
					text[breaki] = '\r';
					tpointer = breaki;
				} else {
					// No candidate in this line: the word overflows and the break goes at the next
					// space, if there is one.
					while ((tpointer < len) && (text[tpointer] != ' '))
						++tpointer;
					if (tpointer < len) {
						text[tpointer] = '\r';
						breaki = tpointer;
					}
				}
			}
			lastbreak = tpointer;
			++orphans;
		}
		// Write wrap parameters, so that we don't have to parse the string again if the wrap length is the same
		text[0] = (byte) ((maxWidth >> 8) & 0xFF);
		// Byte 0 keeps the high bits unmasked, but the check above compares only 15 bits.
		text[1] = (byte) (maxWidth & 0xFF);
		text[2] = (byte) (orphans & 0xFF);
		return orphans;
	}

	/**
	 * Maps the absolute random value modulo 3 onto -1, 0 or 1, used as a per-glyph vertical offset
	 * when dynamic is set.
	 */
	private int nextJitter() {
		int res;
		if ((res = random.nextInt()) < 0) res = -res;
		return (res % 3) - 1;
	}

	public final int drawString(Graphics output, String text, int x, int y, int align) {
		return drawStringFlags(output, text, x, y, align, false);
	}	
	
	public final int drawBytes(Graphics output, byte[] text, int x, int y, int align, boolean dynamic) {
		if (text == null) return 0;
		if (text.length == 0) return 0;
		// Bits 10-19 of the packed result hold the widest line drawn.
		return drawLayout(output, text, x, y, -1, -1, 0, align, dynamic) >> 10 & 0x3FF;
	}
	
	private int drawStringFlags(Graphics output, String text, int x, int y, int align, boolean dynamic) {
		if ((text == null) || (text.length() == 0)) return 0;
		return drawLayout(output, encode(text), x, y, -1, -1, 0, align, dynamic) >> 10 & 0x3FF;
	}

	public final int drawWrapped(Graphics output, String text, int x, int y, int wrapat, int align) {
		return drawWrappedFlags(output, text, x, y, wrapat, align, false);
	}

	private int drawWrappedFlags(Graphics output, String text, int x, int y, int wrapat, int align, boolean dynamic) {
		if ((text == null) || (text.length() == 0)) return 0;
		byte[] txt = encode(text);
		wrap(txt, wrapat);
		// Returns the full packed word: height in bits 0-9, width in bits 10-19, and flags 1<<21
		// and 1<<22.
		return drawLayout(output, txt, x, y, wrapat, -1, 0, align, dynamic);
	}

	private int drawLayout(Graphics output, byte[] text, int x, int y, int width, int maxheight, int offsety, int align, boolean dynamic) {
		// renderLines narrows the clip to the text box: the caller's clip is set back after it
		int cx = output.getClipX(), cy = output.getClipY(), cw = output.getClipWidth(), ch = output.getClipHeight();
		try {
			return text == null ? 0 : renderLines(output, text, x, y, width, maxheight, offsety, align, dynamic);
		} finally {
			output.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * The current clip as a rectangle plus its right and bottom edges, written by captureClip and
	 * read by clipTo and renderLines.
	 */
	private int clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom;
	/**
	 * width and maxheight > 0 set the box; offsety scrolls text upward within it. Flag 1<<21 marks
	 * lines skipped or cut above the box, 1<<22 text cut off below.
	 */
	private int renderLines(Graphics output, byte[] text, int x, int y, int width, int maxheight, int offsety, int align, boolean dynamic) {
		int tpointer = 4, c, len = text.length, result = 0, xofs = 0, jit = 0;
		int ypos = y, realW = 0;
		int linehi = height + lineSpacing;

		if (tpointer >= len)
			return 0;

		// Align bits: 1 centers and 8 right-aligns each line, 4 starts every line at x, 2 centers
		// and 0x60 bottom-aligns vertically.
		if (align == 0)
			align = 0x14;
		if ((align & 0x60) != 0)
			ypos -= measureHeight(text); // Get actual height
		else if ((align & 2) != 0)
			ypos -= measureHeight(text) >> 1;

		// yreg is the box top after alignment; ypos is where the first line is drawn.
		int yreg = ypos;
		ypos = yreg - offsety;

		captureClip(output);

		// Horizontal start position and clip region
		if (width > 0) {
			if ((align & 8) != 0)
				xofs = x - width;
			else if ((align & 1) != 0)
				xofs = x - (width >> 1);
			else
				xofs = x;

			if (maxheight > 0)
				clipTo(output, xofs, yreg, width, maxheight);
			else
				clipTo(output, xofs, yreg, width, clipHeight);
		} else {
			if ((align & 8) != 0)
				xofs = x - clipWidth;
			else if ((align & 1) != 0)
				xofs = x - (clipWidth >> 1);
			else
				xofs = x;

			if (maxheight > 0)
				clipTo(output, xofs, yreg, clipWidth, maxheight);
		}

		// Records the narrowed clip so the bounds now describe the text box.
		captureClip(output);

		if (maxheight > 0) {
			if (ypos >= yreg + maxheight) {
				return 2097152;
			}
			// Skip out of area characters (floor)
			while (ypos <= yreg - linehi) {
				// Drops lines wholly above the box, e.g. linehi 12 and offsety 30: yreg-30 and
				// yreg-18 are skipped, and yreg-6 is drawn but partly cut.
				result |= 2097152;
				do {
					c = text[tpointer++] & 0xFF;
				} while ((tpointer < len) && (c != 13) && (c != 10));
				ypos += linehi;
				if (tpointer >= len) return 2097152;
			}
			// Skip out of area characters (half)
			if (ypos < yreg)
				result |= 2097152;
		}

		// Centered or right text needs its first line measured before drawing, so the first pass
		// acts as a line start without consuming a byte.
		boolean force = ((align & 9) != 0);
		while (tpointer < len) {
			if (dynamic) jit = nextJitter();

			c = text[tpointer] & 0xFF;
			if (!force && (c >= 0x20)) {
				if (c == 0x20) // Space
					xofs += glyphWidths[0] + (glyphPad + letterSpacing);
				else if (c < 0x80)
					xofs += drawGlyph(output, c - 0x20, xofs, ypos + jit) + (glyphPad + letterSpacing);
				else if ((c -= 0x80) < extraCount)
					xofs += drawGlyph(output, c + asciiCount, xofs, ypos + jit) + (glyphPad + letterSpacing);
				else { // Ligature
					// The two glyph bytes are drawn overlaid, each centered in the pair width,
					// e.g. width 8 and glyph 6 gives a 1-pixel offset; bytes below 0x20 are
					// skipped.
					int lig = c - extraCount, lc;
					for (int i = 8; i >= 0; i -= 0x8) // Both bytes of the pair entry
						if (((lc = ((charMap[(lig << 1) + 1]) >> i) & 0xFF) >= 0x20)) {
                            if (lc < 0x80) lc -= 0x20;
                            else lc -= 0x80 - asciiCount;
                            if (lc < totalCount) drawGlyph(output, lc, xofs + ((glyphWidths[totalCount + lig] -
                                    glyphWidths[lc]) >> 1), ypos);
                        }
					xofs += (glyphWidths[totalCount + lig]) + (glyphPad + letterSpacing);
				}
			} else if (force || ((c == '\n') || (c == '\r'))) {
				// Left-start lines only track the widest line; centered or right lines measure the
				// coming line from this byte to the next break.
				if ((align & 4) != 0) {
					if ((xofs - x) > realW)
						realW = xofs - x;
					xofs = x;
				} else {
					// The byte at tpointer is a line break here, except on the forced first pass
					// where it is the line's first glyph and counts.
					int res = tpointer, lxofs = ((text[res] & 0xFF) < 0x20) ? 0 : (charWidths[text[res] & 0xFF] + letterSpacing);
					while ((++res < len) && (text[res] != '\n') && (text[res] != '\r'))
						lxofs += charWidths[text[res] & 0xFF] + letterSpacing;
					if ((lxofs -= glyphPad + letterSpacing) > realW)
						realW = lxofs;
					if ((align & 8) != 0)
						xofs = x - lxofs;
					else if ((align & 1) != 0)
						xofs = x - (lxofs >> 1);
					else
						xofs = x;
				}
				if (force) {
					// Start position is set; draw the current character on the next pass
					force = false;
					continue;
				}
				ypos += linehi;
				if ((maxheight > 0) && (ypos >= yreg + maxheight)) {
					// A line starting below the box ends drawing; the result reports the requested
					// width, not the measured one.
					return result | 4194304 | maxheight | (width << 10);
				}
			}
			++tpointer;
		}
		if (((align & 4) != 0) && ((xofs - x) > realW)) realW = xofs - x;
		if ((maxheight > 0) && (ypos + linehi > yreg + maxheight))
			return result | 4194304 | maxheight | (realW << 10);
		// Height drawn counts full line heights: two lines of 12 end with ypos at yreg+12, giving
		// 24.
		return result | ypos + linehi - yreg | (realW << 10);
	}

	/**
	 * Draws on one line with a vertical offset per byte taken from a ring buffer: offsets is read
	 * from start and wraps to 0 at buffers. Bytes below 0x20, breaks included, draw nothing and
	 * still use an offset.
	 */
	public final void drawWithOffsets(Graphics output, byte[] text, int x, int y, int align, int[] offsets, int start, int buffers) {
		int ypos = y, xofs = 0;
		int tpointer = 4, c, len = text.length;
		if (tpointer >= len)
			return;
		if (align == 0)
			align = 0x14;
		if ((align & 0x60) != 0)
			ypos -= measureHeight(text); // Get actual height
		else if ((align & 2) != 0)
			ypos -= measureHeight(text) >> 1;

		captureClip(output);

		boolean force = ((align & 9) != 0);
		// Only the first line is measured, since breaks here do not start a new line.
		if (force) {
			if ((align & 4) == 0) {
				int res = 4, lxofs = charWidths[text[res] & 0xFF] + letterSpacing;
				while ((++res < len) && (text[res] != '\n') && (text[res] != '\r'))
					lxofs += charWidths[text[res] & 0xFF] + letterSpacing;
				lxofs -= glyphPad + letterSpacing;
				if ((align & 8) != 0)
					xofs = x - lxofs;
				else if ((align & 1) != 0)
					xofs = x - (lxofs >> 1);
				else
					xofs = x;
			} else
				xofs = x;
		} else
			xofs = x;
		int ofs = 0, grouppos = start;
		while (tpointer < len) {
			if (offsets != null) {
				ofs = offsets[grouppos++];
				if (grouppos >= buffers)
					grouppos = 0;
			}
			c = text[tpointer] & 0xFF;
			if (c < 0x20) { // Line break or character missing from the font: nothing to draw
			} else if (c == 0x20) // Space
				xofs += glyphWidths[0] + (glyphPad + letterSpacing);
			else if (c < 0x80)
				xofs += drawGlyph(output, c - 0x20, xofs, ypos + ofs) + (glyphPad + letterSpacing);
			else if ((c -= 0x80) < extraCount)
				xofs += drawGlyph(output, c + asciiCount, xofs, ypos + ofs) + (glyphPad + letterSpacing);
			else { // Ligature
				int lig = c - extraCount, lc;
				for (int i = 8; i >= 0; i -= 0x8) // Both bytes of the pair entry
					if (((lc = ((charMap[(lig << 1) + 1]) >> i) & 0xFF) >= 0x20)) {
						if (lc < 0x80)
							lc -= 0x20;
						else
							lc -= 0x80 - asciiCount;
						if (lc < totalCount)
							drawGlyph(output, lc, xofs + ((glyphWidths[totalCount + lig] - glyphWidths[lc]) >> 1), ypos + ofs);
					}
				xofs += (glyphWidths[totalCount + lig] + (glyphPad + letterSpacing));
			}
			++tpointer;
		}
	}

	/**
	 * Returns the glyph's stored width without glyphPad; rectangles are filled only in render mode
	 * 4 and only if the glyph has any.
	 */
	private int drawGlyph(Graphics output, int chr, int x, int y) {
		if (overlayCounts[chr] > 0 && renderMode == 4) {
			byte[] rects = overlayRects[chr];
			y += glyphTops[chr];
			if (outlined) {
				// Outline drawn one pixel larger in the shadow color
				output.setColor(shadowColor);
				for (int i = 0; i < overlayCounts[chr] << 1; i += 2) {
					// Bytes 0x23, 0x41 give a 5x2 rectangle at x 2, y 3.
					int rectx = (rects[i] & 0xF0) >> 4, recty = rects[i] & 0xF, rectw = ((rects[i + 1] & 0xF0) >> 4) + 1, recth = (rects[i + 1] & 0xF) + 1;
					output.fillRect(x + rectx - 1, y + recty - 1, rectw + 2, recth + 2);
				}
			}
			output.setColor(foreColor);
			for (int i = 0; i < overlayCounts[chr] << 1; i += 2) {
				int rectx = (rects[i] & 0xF0) >> 4, recty = rects[i] & 0xF, rectw = ((rects[i + 1] & 0xF0) >> 4) + 1, recth = (rects[i + 1] & 0xF) + 1;
				output.fillRect(x + rectx, y + recty, rectw, recth);
			}
		}
		return glyphWidths[chr];
	}

	private void captureClip(Graphics output) {
		clipX = output.getClipX();
		clipY = output.getClipY();
		clipWidth = output.getClipWidth();
		clipHeight = output.getClipHeight();
        clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
	}
	/**
	 * Intersects the box with the captured clip, e.g. box x 10 width 100 within clip 0..80 gives x
	 * 10 width 70. If the result is empty, the clip is not changed and false is returned.
	 */
	private boolean clipTo(Graphics output, int offx, int offy, int offwidth, int offheight) {
        int newright = offx + offwidth;
		if (offx < clipX)
			offx = clipX;
		if (newright > clipRight)
			newright = clipRight;

		if (newright <= offx)
			return false;

        int newbottom = offy + offheight;
		if (offy < clipY)
			offy = clipY;
		if (newbottom > clipBottom)
			newbottom = clipBottom;

		if (newbottom <= offy)
			return false;

		output.setClip(offx, offy, newright - offx, newbottom - offy);
		return true;
	}

	/**
	 * Plain substring; start and end follow String.substring's bounds.
	 */
	static String slice(String source, int start, int end) {
		return source.substring(start, end);
	}
}
