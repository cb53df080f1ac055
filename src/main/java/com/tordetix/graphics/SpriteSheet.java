/*
 * Loads indexed-color sprite sheets from a stream and turns them into MIDP images for drawing. The
 * constructor calls load, which reads either ready-made images (the prebuilt form) or palettes
 * plus palette-indexed frame data. In the indexed case the constructor builds one RGB image per
 * palette and frame pair through buildFrame and then drops the raw data. drawAnchored looks those
 * images up by a combined index and applies the anchor and transform. A color operation set by
 * setBrighten, setDarken, setMask, setReplace or setGrayscale is applied to a palette copy in the
 * next buildFrame call and then cleared.
 */
package com.tordetix.graphics;

import com.tordetix.sanguo.GameMain;
import com.tordetix.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {
	private static final byte[] headerPip = { 80, 73, 80 }; // PIP

	private static final byte[] headerPie = { 80, 73, 69 }; // PIE

	private static final byte[] headerPim = { 80, 73, 77 }; // PIM

	private static final byte[] headerPjp = { 80, 74, 80 }; // PJP

	private static final byte[] headerPje = { 80, 74, 69 }; // PJE

	private static final byte[] chunkPalette = { 80, 76, 84, 69 }; // PLTE

	private static final byte[] chunkData = { 68, 65, 84, 65 }; // DATA

	private static final byte[] chunkUnzip = { 68, 85, 78, 90 }; // DUNZ

	/**
	 * Set from the header's third byte; save writes the PIE header when true and PIP otherwise.
	 */
	private boolean encoded;
	private int[][] palettes;
	private int[] frameSizes;
	private byte[][] frameData;
	private boolean prebuilt;
	/**
	 * Becomes 2 when the header's second byte matches PJP, so that buildFrame reads two-byte
	 * palette indexes, high byte first.
	 */
	private int indexWidth = 1; // Index width in bytes

	private Image[] images;
	private int[] framePaletteIds;
	public String name = "";
	/**
	 * One image per palette and frame pair, at index palette * frame count + frame.
	 */
	private Object[] cachedFrames;

	public boolean dirty = false, ready = false;

	private static final byte OP_NONE = 0;
	private static final byte OP_BRIGHTEN = 1;
	private static final byte OP_DARKEN = 2;
	private static final byte OP_MASK = 3;
	private static final byte OP_REPLACE = 4;
	private static final byte OP_GRAYSCALE = 5;
	/**
	 * Pending palette operation and its arguments; applyPendingOp consumes it and resets it to
	 * OP_NONE.
	 */
	private byte pendingOp;
	private int opArg;
	private int opArg2;

	public SpriteSheet(InputStream ins) {
		load(new DataInputStream(ins));
		if (prebuilt)
			return;
		// Frame ids run palette-major: with 3 frames, palette 1 frame 2 goes to slot 5.
		cachedFrames = new Object[palettes.length * frameData.length];
		for (int i = 0; i < palettes.length; i++) {
			for (int j = 0; j < frameData.length; j++) {
				cachedFrames[i * frameData.length + j] = buildFrame(i, j);
			}
		}
		// The raw indexes and colors are released once the images exist; palettes keeps its
		// length, so getPaletteCount and getFrameCount still work, but its entries become null.
		frameData = null;
		palettes = new int[palettes.length][];
	}

	public boolean isPrebuilt() {
		return prebuilt;
	}

	public Image[] getImages() {
		return images;
	}

	public int[] getFrameSizes() {
		return frameSizes;
	}

	public void draw(Graphics g, int frame, int x, int y, int transform) {
		drawAnchored(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
	}

	// For transforms of 4 and above width and height are swapped
	public void drawAnchored(Graphics g, int frame, int x, int y, int t,
			int anchor) {
		Object image = getCachedFrame(frame);
		// Combined ids wrap back to their cell, so with 3 cells id 5 takes cell 2's size.
		int frameNum = frame % frameSizes.length;
		// Width sits in bits 10 to 19 and height in bits 0 to 9 of the packed size, as readFrame
		// stores them.
		int w = (frameSizes[frameNum] >> 10) & 0x3ff;
		int h = frameSizes[frameNum] & 0x3ff;
		if (t < 4) {
			// HCENTER is checked before RIGHT and VCENTER before BOTTOM; with neither flag the
			// point is the top-left corner. Example: w 40 with HCENTER moves x left by 20.
			if ((anchor & Graphics.HCENTER) > 0)
				x -= w / 2;
			else if ((anchor & Graphics.RIGHT) > 0)
				x -= w;
			if ((anchor & Graphics.VCENTER) > 0)
				y -= h / 2;
			else if ((anchor & Graphics.BOTTOM) > 0)
				y -= h;
		} else {
			// With the axes swapped, a 40 by 20 frame centred horizontally shifts x by 10, not 20.
			if ((anchor & Graphics.HCENTER) > 0)
				x -= h / 2;
			else if ((anchor & Graphics.RIGHT) > 0)
				x -= h;
			if ((anchor & Graphics.VCENTER) > 0)
				y -= w / 2;
			else if ((anchor & Graphics.BOTTOM) > 0)
				y -= w;
		}
		// The anchor is already folded into x and y, so both paths draw from the top-left, and
		// drawRegion takes the untransformed w by h source area.
		if (t == Sprite.TRANS_NONE)
			g.drawImage((Image) image, x, y, Graphics.LEFT | Graphics.TOP);
		else
			g.drawRegion((Image) image, 0, 0, w, h, t, x, y, Graphics.LEFT
					| Graphics.TOP);
	}

	private Object getCachedFrame(int frame) {
		return cachedFrames[frame];
	}

	@SuppressWarnings("unused")
	private int countPixels(Object object) {
		if (object instanceof int[])
			return ((int[]) object).length;
		if (object instanceof Image[]) {
			Image[] array = (Image[]) object;
			int pixels = 0;
			for (int i = 0; i < array.length; i++)
				pixels += array[i].getWidth() * array[i].getHeight();
			return pixels;
		} else {
			Image n = (Image) object;
			return n.getWidth() * n.getHeight();
		}
	}

	/**
	 * Expands palette indexes into an ARGB pixel array and wraps it in an image with alpha
	 * processing on, so palette alpha values carry into the result.
	 */
	private Object buildFrame(int palette, int frame) {
		GameMain.makeTimes++;
		int width = (frameSizes[frame] >> 10) & 0x3ff;
		int height = frameSizes[frame] & 0x3ff;

		int[] RGB;
		RGB = new int[width * height];

		int[] colors = palettes[palette];
		byte[] data = frameData[frame];
		// The operation works on a fresh copy of the palette, so palettes[palette] itself is left
		// unchanged.
		if (pendingOp != OP_NONE)
			colors = applyPendingOp(colors);

		int i = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// One-byte indexes are masked to 0 to 255; two-byte indexes come from bytes 2i and
				// 2i+1, high byte first.
				if (indexWidth == 1)
					RGB[i] = colors[data[i++] & 0xff];
				else {
					RGB[i] = colors[((data[(i << 1)] & 0xff) << 8)
							| (data[(i << 1) + 1] & 0xff)];
					i++;
				}
			}
		}
		return Image.createRGBImage(RGB, width, height, true);
	}

	/**
	 * Reads the sprite sheet; any error is rethrown unchecked.
	 * 
	 * @param ins
	 *            InputStream
	 */
	private void load(DataInputStream ins) {
		try {
			byte header[] = new byte[3];
			ins.readFully(header);

			// Only the header's third byte separates the prebuilt form from the indexed one, and
			// only its second byte picks the index width.
			if (header[2] == headerPim[2]) {
				prebuilt = true;
				// Header frame sizes
				byte[] blob = new byte[ins.readUnsignedShort()];
				ins.readFully(blob);
				// Unzip the headers
				DataInputStream bais = new DataInputStream(
						new ByteArrayInputStream(GameUtil.gunzip(blob)));
				// Each frame yields two ints, (w << 16) | h and then (xoffset << 16) | yoffset, so
				// frameSizes here holds twice the frame count in a different layout from the
				// indexed form.
				int frameCount = bais.readUnsignedByte();
				frameSizes = new int[frameCount * 2];
				for (int i = 0; i < frameCount; i++) {
					int w = bais.readUnsignedShort();
					int h = bais.readUnsignedShort();
					int xoffset = bais.readUnsignedByte();
					int yoffset = bais.readUnsignedByte();
					frameSizes[i << 1] = (w << 16) | h;
					frameSizes[(i << 1) + 1] = (xoffset << 16) | yoffset;
				}
				bais.close();
				int imageCount = ins.readByte() & 0xff;
				// Block shared by all images
				byte[] data = new byte[ins.readShort() & 0xffff];
				ins.readFully(data);
				images = new Image[imageCount];
				for (int i = 0; i < imageCount; i++) {
					// size counts this image's own bytes, its first 33 included. Example: size 500
					// with a 200-byte shared block gives a 700-byte array, with 33 bytes read, 200
					// copied at 33 and 467 read at 233.
					int size = ins.readShort() & 0xffff;
					// Each image: its first 33 bytes, the shared block, then
					// the rest of its bytes
					byte[] image = new byte[size + data.length];
					ins.readFully(image, 0, 33);
					System.arraycopy(data, 0, image, 33, data.length);
					ins.readFully(image, 33 + data.length, size - 33);
					images[i] = Image.createImage(image, 0, image.length);
				}
			} else {
				prebuilt = false;
				if (header[2] == headerPie[2])
					encoded = true;
				else
					encoded = false;

				if (header[1] == headerPjp[1]) {
					indexWidth = 2;
				} else {
					indexWidth = 1;
				}

				// Counts are single unsigned bytes, so there are at most 255 palettes and 255
				// frames.
				int numPalettes = ins.readByte() & 0xff;
				palettes = new int[numPalettes][];
				for (int i = 0; i < numPalettes; i++)
					palettes[i] = readPalette(ins);

				int numFrames = ins.readByte() & 0xff;
				frameSizes = new int[numFrames];
				frameData = new byte[numFrames][];
				framePaletteIds = new int[numFrames];

				for (int i = 0; i < numFrames; i++)
					readFrame(ins, i);
			}
		} catch (Throwable t) {
			// sneakyThrow lets checked exceptions such as IOException escape even though load
			// declares none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Writes the indexed form in the layout load reads: header, palette count and palettes, then
	 * frame count and frames.
	 */
	public void save(DataOutputStream os) throws IOException {
		if (encoded)
			os.write(headerPie);
		else
			os.write(headerPip);

		os.writeByte(palettes.length);
		for (int i = 0; i < palettes.length; i++)
			writePalette(os, palettes[i]);

		os.writeByte(frameSizes.length);
		for (int i = 0; i < frameSizes.length; i++) {
			writeFrame(os, i);
		}
	}

	public int getFrameWidth(int frame) {
		int frameNum = frame % frameSizes.length;
		return (frameSizes[frameNum] >> 10) & 0x3ff;
	}

	public int getFrameHeight(int frame) {
		int frameNum = frame % frameSizes.length;
		return frameSizes[frameNum] & 0x3ff;
	}

	public int getFrameCount() {
		// Counts every palette and cell pair, matching the size of cachedFrames.
		return frameSizes.length * palettes.length;
	}

	public int getCellCount() {
		return frameSizes.length;
	}

	public int getPaletteCount() {
		return palettes.length;
	}

	/** Replaces a palette */
	public void setPalette(int palette, int[] newPalette) {
		palettes[palette] = newPalette;
	}

	private int[] readPalette(DataInputStream ins) throws IOException {
		// Layout: an int entry count, a 4-byte tag that is skipped, then one int color per entry.
		int[] palette = new int[ins.readInt()];
		ins.skipBytes(4); // chunk tag

		for (int i = 0; i < palette.length; i++)
			palette[i] = ins.readInt();
		return palette;
	}

	private void writePalette(DataOutputStream os, int[] palette)
			throws IOException {
		os.writeInt(palette.length);
		os.write(chunkPalette);
		for (int i = 0; i < palette.length; i++)
			os.writeInt(palette[i]);
	}

	private void readFrame(DataInputStream ins, int i) throws IOException {
		// The stored length counts 6 bytes beyond the pixel data, which are subtracted to size the
		// data array.
		int size = ins.readInt() - 6;
		byte[] tag = new byte[4];
		ins.readFully(tag);

		// parts and xoffset are read signed but masked when packed, so a byte read as -1 is stored
		// as 0xFF for xoffset and as 7 for parts.
		int parts = ins.readByte();
		int xoffset = ins.readByte();
		int w = ins.readShort();
		int h = ins.readShort();
		int paletteID = 0;
		// A flag byte of 1 means a palette id int follows; any other flag leaves the id at 0.
		if (ins.readByte() == 1)
			paletteID = ins.readInt();
		byte[] data = new byte[size];
		ins.readFully(data);
		// Data is gunzipped only when the tag's second byte is 65, as in the DATA tag; other tags
		// keep their bytes as read.
		if (tag[1] == 65)
			data = GameUtil.gunzip(data);

		frameData[i] = data;
		// Packs parts into bits 28 to 30, xoffset into 20 to 27, width into 10 to 19 and height
		// into 0 to 9, so a width or height above 1023 loses its high bits. Example: 48 by 32
		// packs to 49184 in the low 20 bits.
		frameSizes[i] = ((parts & 0x07) << 28) | ((xoffset & 0xff) << 20)
				| ((w & 0x03ff) << 10) | (h & 0x03ff);
		framePaletteIds[i] = paletteID;
	}

	private void writeFrame(DataOutputStream os, int i) throws IOException {
		// Frame data is written as held in memory under the DUNZ tag, whose second byte is not 65,
		// so readFrame will not gunzip it.
		os.writeInt(frameData[i].length + 6);
		os.write(chunkUnzip);
		int size = frameSizes[i];
		os.writeByte(size >> 28);
		os.writeByte(size >> 20);
		os.writeShort((size >> 10) & 0x03ff);
		os.writeShort(size & 0x03ff);
		// A palette id of 0 is written as the absent flag, which reads back as 0.
		if (framePaletteIds[i] == 0) {
			os.writeByte(0);
		} else {
			os.writeByte(1);
			os.writeInt(framePaletteIds[i]);
		}

		os.write(frameData[i]);
	}

	/**
	 * Clamps every channel to 0 to 255 before packing, so a brighten or darken result never spills
	 * into a neighbouring channel.
	 */
	private static final int packArgb(int alpha, int red, int green, int blue) {
		if (alpha > 255)
			alpha = 255;
		if (alpha < 0)
			alpha = 0;
		if (red > 255)
			red = 255;
		if (green > 255)
			green = 255;
		if (blue > 255)
			blue = 255;
		if (red < 0)
			red = 0;
		if (green < 0)
			green = 0;
		if (blue < 0)
			blue = 0;
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	private static final int[] unpackArgb(int rgb) {
		return new int[] { (rgb >> 24) & 255, (rgb >> 16) & 255,
				(rgb >> 8) & 255, rgb & 255 };
	}

	/**
	 * Adds three times amount to each color channel and keeps alpha; with amount 10, a channel of
	 * 250 reaches 280 and is clamped to 255.
	 */
	public static final int brighten(int rgb, int amount) {
		int a[] = unpackArgb(rgb);
		a[1] += amount * 3;
		a[2] += amount * 3;
		a[3] += amount * 3;
		return packArgb(a[0], a[1], a[2], a[3]);
	}

	public static final int darken(int rgb, int amount) {
		int a[] = unpackArgb(rgb);
		a[1] -= amount * 3;
		a[2] -= amount * 3;
		a[3] -= amount * 3;
		return packArgb(a[0], a[1], a[2], a[3]);
	}

	private static final int toGrayscale(int rgb) {
		// NTSC weights
		int a[] = unpackArgb(rgb);
		// Each weighted term is divided separately in integer math, so pure red 255 gives 76 and
		// white ends up at 254 rather than 255.
		final int g = (a[1] * 299) / 1000 + (a[2] * 587) / 1000
				+ (a[3] * 114) / 1000;
		a[1] = g;
		a[2] = g;
		a[3] = g;
		return packArgb(a[0], a[1], a[2], a[3]);
	}

	public void setBrighten(int amount) {
		pendingOp = OP_BRIGHTEN;
		opArg = amount;
	}

	public void setDarken(int amount) {
		pendingOp = OP_DARKEN;
		opArg = amount;
	}

	public void setMask(int color) {
		pendingOp = OP_MASK;
		opArg = color;
	}

	public void setReplace(int oldColor, int newColor) {
		pendingOp = OP_REPLACE;
		opArg = oldColor;
		opArg2 = newColor;
	}

	public void setGrayscale() {
		pendingOp = OP_GRAYSCALE;
	}

	private int[] applyPendingOp(int[] colors) {
		int[] newColors = new int[colors.length];

		for (int i = 0; i < newColors.length; i++) {
			switch (pendingOp) {
			case OP_BRIGHTEN:
				newColors[i] = brighten(colors[i], opArg);
				break;
			case OP_DARKEN:
				newColors[i] = darken(colors[i], opArg);
				break;
			case OP_MASK:
				// Mask ORs its bits into every entry, alpha included.
				newColors[i] = colors[i] | opArg;
				break;
			case OP_REPLACE:
				// Replace compares the whole ARGB value, so a color that differs only in alpha is
				// left alone.
				if (colors[i] == opArg)
					newColors[i] = opArg2;
				else
					newColors[i] = colors[i];
				break;
			case OP_GRAYSCALE:
				newColors[i] = toGrayscale(colors[i]);
				break;
			}
		}

		// Clearing the operation here means each set call affects only one palette copy.
		pendingOp = OP_NONE;
		return newColors;
	}

	/**
	 * Rebuilds the pixel array for a MIDP transform; TRANS_NONE returns the very same array
	 * without copying.
	 */
	public static int[] rotate(int[] rgb, int width, int height, int rotation) {
		if (rotation == Sprite.TRANS_NONE)
			return rgb;

		int[][] rotate;
		// Transforms below 4 keep height rows of width pixels; the others produce width rows of
		// height pixels.
		if (rotation < 4)
			rotate = new int[height][width];
		else
			rotate = new int[width][height];

		int src = 0, dst = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				switch (rotation) {
				case Sprite.TRANS_MIRROR_ROT180:
					rotate[height - 1 - row][col] = rgb[src];
					break;
				case Sprite.TRANS_MIRROR:
					rotate[row][width - 1 - col] = rgb[src];
					break;
				case Sprite.TRANS_ROT180:
					rotate[height - 1 - row][width - 1 - col] = rgb[src];
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					rotate[col][row] = rgb[src];
					break;
				case Sprite.TRANS_ROT90:
					// Example for ROT90 with width 3 and height 2: source row 0, column 0 lands at
					// row 0, column 1 of the 3-row result.
					rotate[col][height - 1 - row] = rgb[src];
					break;
				case Sprite.TRANS_ROT270:
					rotate[width - 1 - col][row] = rgb[src];
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					rotate[width - 1 - col][height - 1 - row] = rgb[src];
					break;
				}
				src++;
			}
		}

		// Rows are flattened in order, so the result is row-major in the transformed shape and has
		// the same pixel count.
		int[] corRGB = new int[width * height];
		dst = 0;
		for (int r = 0; r < rotate.length; r++) {
			System.arraycopy(rotate[r], 0, corRGB, dst, rotate[r].length);
			dst += rotate[r].length;
		}
		return corRGB;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to the type variable is erased, so any throwable, checked or not, is thrown
		// unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

}
