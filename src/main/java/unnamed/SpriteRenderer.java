/*
 * Loads packed images and a tagged binary data file, then draws and animates sprites described by
 * that data. loadImages fills the image slots from one resource, and loadData fills the text
 * lists, the frame range tables, the frame durations and the short-array command sequences.
 * loadData must run before any sprite is created or drawn, because initSprite, drawSequence and
 * advanceAnimation all index those tables. A sprite is a short array that holds its position and
 * animation state. Drawing a sprite runs every command in its current frame's range, which can
 * draw images, text, fills or line patterns, or call back into the host, and then advances the
 * frame by one tick. The clip rectangle from setClip is set again on the Graphics before each
 * command.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cylalio.mobile.nokia.n40m2.RegionDrawer;

public final class SpriteRenderer {
	/**
	 * Shared by every renderer; while true, advanceAnimation returns at once, so every sprite
	 * stays on its frame and its total tick count stops growing.
	 */
	public static boolean animationsPaused = false;
	/**
	 * The renderer's clip rectangle, set on the Graphics before each command and each tile; by
	 * default it starts at the origin and is 240 by 320.
	 */
	int clipX = 0;
	int clipY = 0;
	int clipWidth = 240;
	int clipHeight = 320;
	/**
	 * Supplies the text line height through getColors()[7] and draws commands of types 5, 16, 17,
	 * 18 and 21 for this renderer.
	 */
	GameScreen host;
	/**
	 * Text lists from section tag 2; text commands choose a list by index and draw one string per
	 * line.
	 */
	String[][] names;
	/**
	 * One table used at three levels with frameEnds: sequence to first animation entry, animation
	 * to first frame index, frame to first command index in sequences.
	 */
	short[] frameStarts;
	/**
	 * Inclusive end of each range that starts at the matching frameStarts entry.
	 */
	short[] frameEnds;
	/**
	 * Ticks each frame stays on screen, one byte per frame, indexed by frame index minus
	 * baseIndex.
	 */
	byte[] durations;
	byte[] blobData;
	/**
	 * Command arrays from section tag 6; an entry read with a length of zero or less stays null,
	 * and drawCommand skips it.
	 */
	short[][] sequences;
	Image[] images;
	/**
	 * Frame index that durations[0] belongs to.
	 */
	int baseIndex;

	public SpriteRenderer(GameScreen host) {
		this.host = host;
	}

	//region assetLoading
	public final boolean loadImages(byte[] mask) {
		// Highest slot index that still needs an image, or -1 when none does.
		int max = -1;
		InputStream stream = null;
		boolean ok = true;
		// With neither a mask nor an array there is nothing to compare against, so every entry up
		// to 1000 is wanted.
		if (mask != null || images != null) {
			for (int i = 0; ((mask == null) || (images != null) || (i < mask.length)) && ((images == null) || (i < images.length)); i++) {
				if (((mask == null) || ((i < mask.length) && (mask[i] > 0))) && (images == null || images[i] == null))
					max = i;
				// When images exist and a mask is given, slots the mask leaves out or sets to zero
				// are emptied, so their memory can be reclaimed by the gc call below.
				if (images != null && mask != null && (i >= mask.length || mask[i] == 0))
					images[i] = null;
			}
		} else {
			max = 1000;
		}
		System.gc();
		// Nothing is missing and the array already exists, so the resource is not opened.
		if ((max == -1) && (images != null)) {
			return true;
		}
		int entriesRead = 0;
		try {
			// The resource holds an entry count byte, then each entry as an unsigned short length
			// followed by that many PNG bytes. A missing resource leaves ok true and images
			// unchanged.
			if ((stream = getClass().getResourceAsStream("/png/png0.png")) != null) {
				DataInputStream is = new DataInputStream(stream);
				int entryCount = is.readByte();
				// The array is sized only on the first load; later calls refill the same slots.
				if (images == null) {
					images = new Image[entryCount];
				}
				// After each 100 ms of reading, the loop sleeps 25 ms so other threads get time.
				long delay = System.currentTimeMillis() + 100L;
				int j = 0;
				// entries are read in order; entriesRead counts the entries read so far
				while (true) {
					// A slot is wanted when it is empty and the mask is absent, too short to reach
					// it, or positive there; otherwise j moves on without reading. After each read
					// the same j is tried again, so entries before it are skipped until entriesRead equals
					// j, and then that entry is decoded. With only slot 2 wanted, entries 0 and 1
					// are skipped and entry 2 is loaded.
					if ((images[j] == null && ((mask == null) || (j >= mask.length) || (mask[j] > 0))) || (++j >= entryCount)) {
						// Reading stops once j passes the last entry or the highest wanted slot,
						// so later entries are never read.
						if ((j < entryCount) && (j <= max)) {
							if (delay < System.currentTimeMillis()) {
								try {
									Thread.sleep(25L);
								} catch (java.lang.Exception e) {
								}
								delay = System.currentTimeMillis() + 100L;
							}
							// Masked to read the length as unsigned, so entries up to 65535 bytes
							// work.
							int size = is.readShort() & 0xFFFF;
							if (entriesRead == j) {
								byte[] data = new byte[size];
								is.readFully(data, 0, size);
								images[j] = Image.createImage(data, 0, size);
							} else {
								is.skipBytes(size);
							}
							entriesRead++;
							continue;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			// Images decoded before a read or decode failure stay in their slots.
			ok = false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return ok;
	}

	/**
	 * The file holds a short section count, then each section as a tag byte and its body. A tag
	 * not handled here consumes no body bytes but still counts as a section.
	 */
	public final boolean loadData(String path) {
		InputStream inputStream = getClass().getResourceAsStream(path);
		try {
			DataInputStream dis = new DataInputStream(inputStream);
			// A missing resource makes this first read fail, so false is returned.
			short sectionsLeft = dis.readShort();
			while (sectionsLeft > 0) {
				byte tag = dis.readByte();
				try {
					// Each section is followed by a 25 ms pause so other threads get time.
					Thread.sleep(25L);
				} catch (java.lang.Exception e) {
				}
				// Body: a short list count, then each list as a short string count followed by UTF
				// strings.
				if (tag == 2) {
					int count = dis.readShort();
					names = new String[count][];
					for (int j = 0; j < count; j++) {
						int length = dis.readShort();
						names[j] = new String[length];
						for (int i = 0; i < length; i++) {
							names[j][i] = dis.readUTF();
						}
					}
				}
				// Body: the start array and then the end array, each with its own short count in
				// front.
				if (tag == 3) {
					int count = dis.readShort();
					frameStarts = new short[count];
					for (int j = 0; j < count; j++) {
						frameStarts[j] = dis.readShort();
					}
					int endCount = dis.readShort();
					frameEnds = new short[endCount];
					for (int j = 0; j < endCount; j++) {
						frameEnds[j] = dis.readShort();
					}
					// frameStarts[0] is where sequence 0's animations begin, and the value there
					// is their first frame. With frameStarts[0] = 5 and frameStarts[5] = 12,
					// baseIndex is 12, so durations[0] is the duration of frame 12.
					baseIndex = frameStarts[frameStarts[0]];
				}
				if (tag == 4) {
					// Body: a short length, then that many bytes.
					durations = new byte[dis.readShort()];
					dis.readFully(durations);
				}
				if (tag == 5) {
					blobData = new byte[dis.readShort()];
					dis.readFully(blobData);
				}
				if (tag == 6) {
					// Body: a short count, then each sequence as a short length and that many
					// shorts.
					int count = dis.readShort();
					sequences = new short[count][];
					long delay = System.currentTimeMillis() + 100L;
					for (int j = 0; j < count; j++) {
						int length;
						if ((length = dis.readShort()) > 0) {
							sequences[j] = new short[length];
							for (int i = 0; i < length; i++) {
								sequences[j][i] = dis.readShort();
							}
						}
						// Long tables are read in 100 ms bursts with a 25 ms sleep between them.
						if (delay < System.currentTimeMillis()) {
							try {
								Thread.sleep(25L);
							} catch (java.lang.Exception e) {
							}
							delay = System.currentTimeMillis() + 100L;
						}
					}
				}
				sectionsLeft--;
			}
		} catch (Exception e) {
			// Arrays filled by earlier sections stay in place after a failure.
			return false;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return true;
	}
	//endregion assetLoading

	private boolean hasImage(int i) {
		if (images[i] != null) {
			return true;
		}
		return false;
	}

	// Sprite layout: [1] x, [2] y, [3] sequence, [4] base frame, [5] start offset, [6] animation index,
	// [7] last drawn frame, [8] current frame, [9] loop start, [10] loop end, [11] frame ticks,
	// [12] play mode, [13] total ticks, [14] cycle count (-1 when stopped), [15] cycles to play.
	public final short[] createSprite(int x, int y, int sequence, int baseFrame, int playMode, int loopStart, int loopEnd, int repeat) {
		// Slot 0 is not set here; the layout comment above gives the other slots.
		short[] sprite = new short[16];
		sprite[1] = (short) x;
		sprite[2] = (short) y;
		sprite[3] = (short) sequence;
		// -1 means no frame has been drawn yet.
		sprite[7] = -1;
		if (!initSprite(sprite, baseFrame, playMode, loopStart, loopEnd, repeat)) {
			return null;
		}
		return sprite;
	}

	/**
	 * The size extra slots after index 15 are left for the caller, and the whole array is passed
	 * on to host.paintItem.
	 */
	public final short[] createSpriteWithSize(int x, int y, int sequence, int baseFrame, int playMode, int loopStart, int loopEnd, int repeat, int size) {
		short[] sprite = new short[16 + size];
		sprite[1] = (short) x;
		sprite[2] = (short) y;
		sprite[3] = (short) sequence;
		sprite[7] = -1;
		if (!initSprite(sprite, baseFrame, playMode, loopStart, loopEnd, repeat)) {
			return null;
		}
		return sprite;
	}

	/**
	 * Restarts the animation of the sequence in s[3] at animation baseFrame. Take
	 * frameStarts[sequence] = 4 and baseFrame = 2, so s[6] = 6, with frameStarts[6] = 20 and
	 * frameEnds[6] = 25. A loopStart of 0 and loopEnd of -1 give a loopEnd of 5 and s[9] = 20,
	 * s[10] = 25. A positive mode starts at frame 20 and a negative mode at frame 25.
	 */
	public final boolean initSprite(short[] sprite, int baseFrame, int playMode, int loopStart, int loopEnd, int repeat) {
		short sequence = sprite[3];
		sprite[4] = (short) baseFrame;
		sprite[6] = (short) (frameStarts[sequence] + baseFrame);
		// 65535 keeps the current play mode
		if (playMode != 65535) {
			sprite[12] = (short) playMode;
		}
		// Frame ticks, total ticks and the cycle count all restart from zero.
		sprite[11] = 0;
		sprite[13] = 0;
		sprite[15] = (short) repeat;
		// A negative loop bound becomes the offset of the animation's last frame.
		if (loopStart < 0) {
			loopStart = frameEnds[sprite[6]] - frameStarts[sprite[6]];
		}
		if (loopEnd < 0) {
			loopEnd = frameEnds[sprite[6]] - frameStarts[sprite[6]];
		}
		// Forward modes start at the loop start, and reverse modes start at the loop end.
		if (sprite[12] >= 0) {
			sprite[5] = (short) loopStart;
		} else {
			sprite[5] = (short) loopEnd;
		}
		sprite[9] = (short) (loopStart + frameStarts[sprite[6]]);
		sprite[10] = (short) (loopEnd + frameStarts[sprite[6]]);
		sprite[8] = (short) (frameStarts[sprite[6]] + sprite[5]);
		sprite[14] = 0;
		return true;
	}

	/**
	 * The values are stored only; they take effect on the next drawCommand or tile.
	 */
	public final void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/**
	 * Narrows the clip to the target box and draws the whole image shifted by the source offset,
	 * so only the wanted region shows. With srcX = 16 and width = 16, the image is drawn at x - 16
	 * and only its columns 16 to 31 appear. An empty slot draws nothing.
	 */
	private void drawImageClipped(Graphics g, int x, int y, int imageIndex, int srcX, int srcY, int width, int height) {
		if (hasImage(imageIndex)) {
			if (g == null) {
				return;
			}
			g.clipRect(x, y, width, height);
			g.drawImage(images[imageIndex], x + -srcX, y + -srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the same source region columns by rows times, moving right by width for each tile and
	 * down by height for each row.
	 */
	private void drawImageTiled(Graphics g, int x, int y, int imageIndex, int srcX, int srcY, int width, int height, int columns, int rows) {
		if (hasImage(imageIndex)) {
			if (g == null) {
				return;
			}
			int startX = x;
			for (int i = 0; i < rows; ++i) {
				int tileX = startX;
				for (int j = 0; j < columns; ++j) {
					// clipRect can only narrow the clip, so the renderer clip is set again before
					// each tile; otherwise later tiles would be cut to the first one's box.
					g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
					g.clipRect(tileX, y, width, height);
					g.drawImage(images[imageIndex], tileX + -srcX, y + -srcY, Graphics.TOP | Graphics.LEFT);
					tileX += width;
				}
				y += height;
			}
		}
	}

	public static void drawText(Graphics g, String s, int x, int y, int style, int depth, int rgb, int shadowRgb, int anchor) {
		if (g == null) {
			return;
		}
		if (s == null) {
			return;
		}
		// Eight unit directions, picked by the low three bits of style.
		int[][] offsets = {{1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}};
		// centred anchors are turned into top/left ones
		if ((anchor & Graphics.VCENTER) != 0) {
			// Graphics.drawString does not accept VCENTER, so y moves up by half the font height
			// plus one. With a font 16 pixels high, y moves up 9.
			y -= g.getFont().getHeight() / 2 + 1;
			anchor = anchor ^ Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= g.getFont().stringWidth(s) / 2 + 1;
			anchor = anchor ^ Graphics.HCENTER | Graphics.LEFT;
		}
		int dx = offsets[style & 7][0];
		int stepX = dx;
		int stepY = offsets[style & 7][1];
		// Style bit 8 doubles the step between shadow copies.
		if ((style & 8) != 0) {
			stepX <<= 1;
			stepY <<= 1;
		}
		// Shadow copies are drawn from the farthest one inward. With style 0 and depth 2, copies
		// land at (+2, +2) and (+1, +1), and the main text is drawn last on top.
		int deltaX = depth * stepX;
		int deltaY = depth * stepY;
		int remaining = depth;
		g.setColor(shadowRgb);
		while (remaining > 0) {
			// Bits 16 to 128 of style choose the shadow shape: 0 is one copy per step, 16 adds a
			// second copy one pixel along the direction, and 32 draws four copies at left, above,
			// right and below. Any other value draws no shadow.
			if ((style & 240) == 0) {
				g.drawString(s, x + deltaX, y + deltaY, anchor);
			} else if ((style & 240) == 16) {
				g.drawString(s, x + deltaX, y + deltaY, anchor);
				g.drawString(s, x + deltaX + dx, y + deltaY, anchor);
			} else if ((style & 240) == 32) {
				g.drawString(s, x + -deltaX, y, anchor);
				g.drawString(s, x, y + -deltaY, anchor);
				g.drawString(s, x + deltaX, y, anchor);
				g.drawString(s, x, y + deltaY, anchor);
			}
			remaining--;
			deltaX += -stepX;
			deltaY += -stepY;
		}
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws strings[first] onwards, one line each, spaced by the host's line height; a count of
	 * zero or less means strings.length lines. Lines past the array's end are not drawn.
	 */
	public final void drawTextLines(Graphics g, String[] strings, int x, int y, int first, int count, int style, int depth, int rgb, int shadowRgb, int anchor) {
		if (g == null) {
			return;
		}
		if (strings == null) {
			return;
		}
		int[] metrics = host.getColors();
		if (count <= 0) {
			count = strings.length;
		}
		int end = first + count;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * metrics[7];
			anchor ^= Graphics.BOTTOM | Graphics.TOP;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (count - 1) * metrics[7] >> 1;
		}
		for (int i = first; i < end && i < strings.length; ++i) {
			drawText(g, strings[i], x, y, style, depth, rgb, shadowRgb, anchor);
			y += metrics[7];
		}
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Fills bands step rows thick, changing each colour component by its signed delta from one
	 * band to the next; the clip trims the last band to the box.
	 */
	private static void fillGradientRows(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int dRed, int dGreen, int dBlue, int step) {
		g.clipRect(x, y, width, height);
		for (height += y; y < height; y += step) {
			g.setColor(red, green, blue);
			g.fillRect(x, y, width, step);
			red += dRed;
			green += dGreen;
			blue += dBlue;
		}
	}

	/**
	 * Same as the row version, but the bands are step columns wide and run from left to right.
	 */
	private static void fillGradientColumns(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int dRed, int dGreen, int dBlue, int step) {
		g.clipRect(x, y, width, height);
		for (width += x; x < width; x += step) {
			g.setColor(red, green, blue);
			g.fillRect(x, y, step, height);
			red += dRed;
			green += dGreen;
			blue += dBlue;
		}
	}

	/**
	 * Draws 45-degree lines two pixels apart. They start height pixels left of x so the lower-left
	 * corner is covered too, and the clip trims the ends.
	 */
	private static void drawDiagonalLines(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.clipRect(x, y, width, height);
		for (int i = x - height; i < x + width + height; i += 2) {
			g.drawLine(i, y, i + height, y + height);
		}
	}

	/**
	 * Width and height become the right and bottom edges; a line is drawn every step rows.
	 */
	private static void drawHorizontalLines(Graphics g, int x, int y, int width, int height, int rgb, int step) {
		g.clipRect(x, y, width, height);
		height += y;
		width += x;
		g.setColor(rgb);
		for (; y < height; y += step) {
			g.drawLine(x, y, width, y);
		}
	}

	/**
	 * Like the plain row lines, but each line's colour changes by the deltas.
	 */
	private static void drawGradientHorizontalLines(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int dRed, int dGreen, int dBlue, int step) {
		g.clipRect(x, y, width, height);
		height += y;
		width += x;
		for (; y < height; y += step) {
			g.setColor(red, green, blue);
			g.drawLine(x, y, width, y);
			red += dRed;
			green += dGreen;
			blue += dBlue;
		}
	}

	/**
	 * A vertical line every step columns, from the top edge to the bottom edge.
	 */
	private static void drawVerticalLines(Graphics g, int x, int y, int width, int height, int rgb, int step) {
		g.clipRect(x, y, width, height);
		height += y;
		width += x;
		g.setColor(rgb);
		for (; x < width; x += step) {
			g.drawLine(x, y, x, height);
		}
	}

	/**
	 * Like the plain column lines, but each line's colour changes by the deltas.
	 */
	private static void drawGradientVerticalLines(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int dRed, int dGreen, int dBlue, int step) {
		g.clipRect(x, y, width, height);
		height += y;
		width += x;
		for (; x < width; x += step) {
			g.setColor(red, green, blue);
			g.drawLine(x, y, x, height);
			red += dRed;
			green += dGreen;
			blue += dBlue;
		}
	}

	public final short resolveValue(short[] command, int index) {
		// A header of exactly 1024 makes the whole command a reference: every value comes from
		// sequences[command[1]].
		if (command[0] == 1024) {
			return this.resolveValue(sequences[command[1]], index);
		}
		if (index == 0) {
			// The low ten bits of the header are value 0, the command type.
			return (short) (command[0] & 1023);
		}
		// the top six bits of the header give the slot from which values continue in a linked sequence
		int linkIndex = (command[0] & 0xFC00) >> 10;
		// With header 0x0C05, index 0 gives 5 and the link is 3. Index 2 comes from this array,
		// while index 3 and up come from sequences[command[3]] at the same index, recursively.
		if (linkIndex != 0 && index >= linkIndex) {
			return this.resolveValue(sequences[command[linkIndex]], index);
		}
		return command[index];
	}

	/**
	 * Runs one command at the given origin. When g is null, image and text commands still read
	 * their values and host callbacks still run with null, while fills and line patterns are
	 * skipped.
	 */
	private void drawCommand(Graphics g, short[] sprite, int x, int y, short[] command) {
		if (command == null) {
			return;
		}
		if (command[0] == 1024) {
			// A reference header draws the referenced command in place of this one.
			this.drawCommand(g, sprite, x, y, sequences[command[1]]);
			return;
		}
		if (g != null) {
			// Helpers narrow the clip with clipRect, so each command starts again from the
			// renderer clip.
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
		short type = this.resolveValue(command, 0);
		if (type == 1) {
			short imageIndex = this.resolveValue(command, 1);
			this.drawImageClipped(g, x + this.resolveValue(command, 2), y + this.resolveValue(command, 3), imageIndex, this.resolveValue(command, 4), this.resolveValue(command, 5), this.resolveValue(command, 6), this.resolveValue(command, 7));
			return;
		}
		if (type == 2) {
			short imageIndex = this.resolveValue(command, 1);
			this.drawImageTiled(g, x + this.resolveValue(command, 2), y + this.resolveValue(command, 3), imageIndex, this.resolveValue(command, 4), this.resolveValue(command, 5), this.resolveValue(command, 6), this.resolveValue(command, 7), this.resolveValue(command, 8), this.resolveValue(command, 9));
			return;
		}
		if (type == 3) {
			short imageIndex = this.resolveValue(command, 1);
			short offsetX = this.resolveValue(command, 2);
			short offsetY = this.resolveValue(command, 3);
			short regionX = this.resolveValue(command, 4);
			short regionY = this.resolveValue(command, 5);
			short regionWidth = this.resolveValue(command, 6);
			short regionHeight = this.resolveValue(command, 7);
			short transform = this.resolveValue(command, 8);
			if (g == null) {
				return;
			}
			// Draws a region of the image through RegionDrawer with the given transform value.
			RegionDrawer.drawRegion(g, images[imageIndex], x + offsetX, y + offsetY, regionX, regionY, regionWidth, regionHeight, transform);
			return;
		}
		if (type == 16) {
			short elementId = this.resolveValue(command, 1);
			short elementArg = this.resolveValue(command, 2);
			short packed = this.resolveValue(command, 3);
			// The low byte and the high byte of the packed value are passed as two separate
			// arguments.
			host.paintValue(g, x, y, elementId, elementArg, (byte) (packed & 255), (byte) (packed >> 8 & 255));
			return;
		}
		if (type == 17) {
			short elementId = this.resolveValue(command, 1);
			short firstArg = this.resolveValue(command, 2);
			short secondArg = this.resolveValue(command, 3);
			short thirdArg = this.resolveValue(command, 4);
			int packed = this.resolveValue(command, 5);
			host.paintItem(g, sprite, x, y, elementId, firstArg, secondArg, thirdArg, (byte) (packed & 255), (byte) (packed >> 8 & 255));
			return;
		}
		if (type == 18) {
			short elementId = this.resolveValue(command, 1);
			int packed = this.resolveValue(command, 2);
			// Only the low byte of the packed value is passed on.
			host.paintAnimation(g, elementId, (byte) (packed & 255));
			return;
		}
		if (type == 19) {
			// nothing is drawn for this command
			return;
		}
		if (type == 4) {
			short textIndex = this.resolveValue(command, 1);
			short offsetX = this.resolveValue(command, 2);
			short offsetY = this.resolveValue(command, 3);
			short first = this.resolveValue(command, 4);
			short count = this.resolveValue(command, 5);
			short style = this.resolveValue(command, 6);
			short depth = this.resolveValue(command, 7);
			short rgbHigh = this.resolveValue(command, 8);
			short shadowHigh = this.resolveValue(command, 9);
			short lowBytes = this.resolveValue(command, 10);
			// Value 8 holds the upper two colour bytes, and the low byte of value 10 gives the
			// last byte. With rgbHigh 0x1234 and lowBytes 0x7856, rgb is 0x123456 and the shadow's
			// last byte is 0x78.
			int rgb = (rgbHigh << 8) + (lowBytes & 255);
			int shadowRgb = (shadowHigh << 8) + ((lowBytes & 0xFF00) >> 8);
			// An index outside the text lists, or an empty names table, draws nothing.
			if (names != null && textIndex < names.length) {
				drawTextLines(g, names[textIndex], x + offsetX, y + offsetY, first, count, style, depth, rgb, shadowRgb, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if (type == 20) {
			short textIndex = this.resolveValue(command, 1);
			short offsetX = this.resolveValue(command, 2);
			short offsetY = this.resolveValue(command, 3);
			short first = this.resolveValue(command, 4);
			short count = this.resolveValue(command, 5);
			short style = this.resolveValue(command, 6);
			short depth = this.resolveValue(command, 7);
			short rgbHigh = this.resolveValue(command, 8);
			short shadowHigh = this.resolveValue(command, 9);
			short lowBytes = this.resolveValue(command, 10);
			int rgb = (rgbHigh << 8) + (lowBytes & 255);
			int shadowRgb = (shadowHigh << 8) + ((lowBytes & 0xFF00) >> 8);
			// Same as type 4, but value 11 gives the anchor passed to drawTextLines.
			short anchor = this.resolveValue(command, 11);
			if (names != null && textIndex < names.length) {
				drawTextLines(g, names[textIndex], x + offsetX, y + offsetY, first, count, style, depth, rgb, shadowRgb, anchor);
			}
			return;
		}
		if (type == 5) {
			short offsetX = this.resolveValue(command, 2);
			short offsetY = this.resolveValue(command, 3);
			short first = this.resolveValue(command, 4);
			short count = this.resolveValue(command, 5);
			short style = this.resolveValue(command, 6);
			short depth = this.resolveValue(command, 7);
			short rgbHigh = this.resolveValue(command, 8);
			short shadowHigh = this.resolveValue(command, 9);
			short lowBytes = this.resolveValue(command, 10);
			int rgb = (rgbHigh << 8) + (lowBytes & 255);
			int shadowRgb = (shadowHigh << 8) + ((lowBytes & 0xFF00) >> 8);
			short source = this.resolveValue(command, 11);
			// The text itself is drawn by the host, with value 11 as the source argument and a
			// top-left anchor.
			host.paintItem(g, sprite, x, y, offsetX, offsetY, first, count, style, depth, rgb, shadowRgb, Graphics.TOP | Graphics.LEFT, source);
			return;
		}
		if (type == 21) {
			short offsetX = this.resolveValue(command, 2);
			short offsetY = this.resolveValue(command, 3);
			short first = this.resolveValue(command, 4);
			short count = this.resolveValue(command, 5);
			short style = this.resolveValue(command, 6);
			short depth = this.resolveValue(command, 7);
			short rgbHigh = this.resolveValue(command, 8);
			short shadowHigh = this.resolveValue(command, 9);
			short lowBytes = this.resolveValue(command, 10);
			int rgb = (rgbHigh << 8) + (lowBytes & 255);
			int shadowRgb = (shadowHigh << 8) + ((lowBytes & 0xFF00) >> 8);
			short anchor = this.resolveValue(command, 11);
			short source = this.resolveValue(command, 12);
			// Same as type 5, but value 11 gives the anchor and value 12 the source.
			host.paintItem(g, sprite, x, y, offsetX, offsetY, first, count, style, depth, rgb, shadowRgb, anchor, source);
			return;
		}
		if (g != null) {
			if (type == 6) {
				// The colour is value 5 shifted left by 8 plus value 6. Values 0x1234 and 0x56
				// give 0x123456.
				fillRect(g, x + this.resolveValue(command, 1), y + this.resolveValue(command, 2), this.resolveValue(command, 3), this.resolveValue(command, 4), (this.resolveValue(command, 5) << 8) + this.resolveValue(command, 6));
				return;
			}
			if (type == 7) {
				short offsetX = this.resolveValue(command, 1);
				short offsetY = this.resolveValue(command, 2);
				short width = this.resolveValue(command, 3);
				short height = this.resolveValue(command, 4);
				short red = this.resolveValue(command, 5);
				short green = this.resolveValue(command, 6);
				short blue = this.resolveValue(command, 7);
				// For each component, the low byte is the start value and the high byte is the
				// signed delta per band. A red value of 0xFE40 starts at 64 and drops by 2 each
				// band.
				fillGradientRows(g, x + offsetX, y + offsetY, width, height, red & 255, green & 255, blue & 255, (byte) (red >> 8 & 255), (byte) (green >> 8 & 255), (byte) (blue >> 8 & 255), this.resolveValue(command, 8));
				return;
			}
			if (type == 8) {
				short offsetX = this.resolveValue(command, 1);
				short offsetY = this.resolveValue(command, 2);
				short width = this.resolveValue(command, 3);
				short height = this.resolveValue(command, 4);
				short red = this.resolveValue(command, 5);
				short green = this.resolveValue(command, 6);
				short blue = this.resolveValue(command, 7);
				fillGradientColumns(g, x + offsetX, y + offsetY, width, height, red & 255, green & 255, blue & 255, (byte) (red >> 8 & 255), (byte) (green >> 8 & 255), (byte) (blue >> 8 & 255), this.resolveValue(command, 8));
				return;
			}
			if (type == 9) {
				// Value 6 is added to value 5 shifted left by 8, giving the line colour.
				drawDiagonalLines(g, x + this.resolveValue(command, 1), y + this.resolveValue(command, 2), this.resolveValue(command, 3), this.resolveValue(command, 4), (this.resolveValue(command, 5) << 8) + this.resolveValue(command, 6));
				return;
			}
			if (type == 10) {
				// Value 7 is the gap in rows between lines.
				drawHorizontalLines(g, x + this.resolveValue(command, 1), y + this.resolveValue(command, 2), this.resolveValue(command, 3), this.resolveValue(command, 4), (this.resolveValue(command, 5) << 8) + this.resolveValue(command, 6), this.resolveValue(command, 7));
				return;
			}
			if (type == 11) {
				short offsetX = this.resolveValue(command, 1);
				short offsetY = this.resolveValue(command, 2);
				short width = this.resolveValue(command, 3);
				short height = this.resolveValue(command, 4);
				short red = this.resolveValue(command, 5);
				short green = this.resolveValue(command, 6);
				short blue = this.resolveValue(command, 7);
				// Start components and deltas are split from their values the same way as for the
				// gradient fills.
				drawGradientHorizontalLines(g, x + offsetX, y + offsetY, width, height, red & 255, green & 255, blue & 255, (byte) (red >> 8 & 255), (byte) (green >> 8 & 255), (byte) (blue >> 8 & 255), this.resolveValue(command, 8));
				return;
			}
			if (type == 12) {
				// Value 7 is the gap in columns between lines.
				drawVerticalLines(g, x + this.resolveValue(command, 1), y + this.resolveValue(command, 2), this.resolveValue(command, 3), this.resolveValue(command, 4), (this.resolveValue(command, 5) << 8) + this.resolveValue(command, 6), this.resolveValue(command, 7));
				return;
			}
			if (type == 13) {
				short offsetX = this.resolveValue(command, 1);
				short offsetY = this.resolveValue(command, 2);
				short width = this.resolveValue(command, 3);
				short height = this.resolveValue(command, 4);
				short red = this.resolveValue(command, 5);
				short green = this.resolveValue(command, 6);
				short blue = this.resolveValue(command, 7);
				// The last gradient type; any type not matched above draws nothing.
				drawGradientVerticalLines(g, x + offsetX, y + offsetY, width, height, red & 255, green & 255, blue & 255, (byte) (red >> 8 & 255), (byte) (green >> 8 & 255), (byte) (blue >> 8 & 255), this.resolveValue(command, 8));
			}
		}
	}

	//region drawing
	private void drawSequence(Graphics g, short[] s, int x, int y, int n) {
		// n is a frame index, and every command from frameStarts[n] through frameEnds[n] inclusive
		// is run in order.
		for (int i = frameStarts[n]; i <= frameEnds[n]; ++i) {
			drawCommand(g, s, x, y, sequences[i]);
		}
	}

	/**
	 * Each draw counts as one animation tick, so the animation speed follows the draw rate. s[7]
	 * records the frame just shown before it advances.
	 */
	public final void drawSprite(Graphics g, short[] s) {
		drawSequence(g, s, s[1], s[2], s[8]);
		s[7] = s[8];
		advanceAnimation(s);
	}

	public final void drawSpriteAt(Graphics g, short[] s, int x, int y) {
		// Draws the frame offset from the sprite's stored position; the position itself is not
		// changed.
		drawSequence(g, s, s[1] + x, s[2] + y, s[8]);
		s[7] = s[8];
		advanceAnimation(s);
	}

	/**
	 * Moves the sprite on by one tick and returns false once it is paused, stopped or has just
	 * stopped.
	 */
	private boolean advanceAnimation(short[] s) {
		if (animationsPaused) {
			return false;
		}
		// Total ticks stop at 32767 so the short does not wrap.
		if (s[13] < 32767) {
			++s[13];
		}
		// A stopped sprite, with a cycle count of -1, stays on its frame.
		if (s[14] < 0) {
			return false;
		}
		++s[11];
		// The frame changes once its tick count reaches its duration, so durations of 0 and 1 both
		// change the frame on every draw.
		if (durations[s[8] - baseIndex] <= s[11]) {
			s[11] = 0;
			// A positive mode plays forward. Past the loop end, bit 1 holds the last frame and
			// stops the sprite, bit 2 wraps to the loop start and adds 2 to the cycle count, and
			// with neither bit the sprite turns around and adds 1.
			if (s[12] > 0) {
				++s[8];
				if (s[8] > s[10]) {
					if ((s[12] & 1) != 0) {
						s[8] = s[10];
						s[14] = -1;
						return false;
					}
					if ((s[12] & 2) != 0) {
						s[8] = s[9];
						if (s[14] < 32767) {
							s[14] += 2;
						}
					} else {
						// Turning around negates the mode and steps back from the end. With loop
						// frames 20 to 22, the sprite plays 20, 21, 22, 21 (count 1), 20, then 21
						// (count 2), so a full bounce adds 2 like one wrap.
						s[12] = (short) (-s[12]);
						s[8] = (short) (s[10] - 1);
						if (s[8] < s[9]) {
							s[8] = s[9];
						}
						if (s[14] < 32767) {
							++s[14];
						}
					}
				}
			} else {
				// Mode 0 never plays: the first frame change stops the sprite.
				if (s[12] >= 0) {
					s[14] = -1;
					return false;
				}
				// A negative mode plays backward, and the same bits act at the loop start.
				--s[8];
				if (s[8] < s[9]) {
					if ((s[12] & 1) != 0) {
						s[8] = s[9];
						s[14] = -1;
						return false;
					}
					if ((s[12] & 2) != 0) {
						s[8] = s[10];
						if (s[14] < 32767) {
							s[14] += 2;
						}
					} else {
						s[12] = (short) (-s[12]);
						s[8] = (short) (s[9] + 1);
						if (s[8] > s[10]) {
							s[8] = s[10];
						}
						if (s[14] < 32767) {
							++s[14];
						}
					}
				}
			}
		}
		// The sprite is still running.
		return true;
	}
	//endregion

	public final void drawSequenceFrame(Graphics g, short[] s, int x, int y, int sequence, int animation, int frame) {
		// Draws one frame of an animation without changing the sprite's state.
		// frameStarts[sequence] + animation finds the animation entry, its frameStarts value is
		// the first frame, and frame is added to it.
		this.drawSequence(g, s, x, y, frameStarts[frameStarts[sequence] + animation] + frame);
	}

	public static boolean isFinished(short[] s) {
		// Mode 0 counts as finished.
		if (s[12] == 0) {
			return true;
		}
		// A mode that stops at its end is finished only once the sprite has stopped.
		if ((s[12] & 1) != 0) {
			if (s[14] < 0) {
				return true;
			}
			return false;
		}
		// The cycle count goes up 2 per wrap or per full bounce, so halving it gives whole cycles.
		// With a repeat of 3, a wrapping sprite finishes after its third wrap, at a count of 6. A
		// repeat of 0 or less never finishes a looping mode.
		if (s[15] > 0) {
			if (s[14] >> 1 >= s[15]) {
				return true;
			}
			return false;
		}
		return false;
	}
}
