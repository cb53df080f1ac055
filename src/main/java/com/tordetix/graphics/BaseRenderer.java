/*
 * Holds a renderer's clip rectangle and surface size, and leaves drawing, font metrics and color
 * state to subclasses through abstract methods. setClip stores a rectangle and then calls clipTo,
 * which intersects it with the whole surface, so x, y, width and height hold the narrowed clip
 * after either call. saveState and restoreState keep a single copy of that rectangle. The align
 * and end helpers turn an anchor point into an edge coordinate for subclass drawing code.
 */
package com.tordetix.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseRenderer {
	/**
	 * Current clip rectangle; setClip and clipTo rewrite all four values, and saveState copies
	 * them.
	 */
	protected int x, y, width, height;
	/**
	 * Drawable surface size that setClip clips against; this class only reads it.
	 */
	protected int surfaceWidth, surfaceHeight;
	/** Saves the clip rect for later restoration. */
	private int[] savedClip = null;

	/**
	 * Only one rectangle is kept, so a second saveState before restoreState overwrites the first.
	 */
	protected void saveState()	{
		savedClip = new int[4];
		savedClip[0] = x;
		savedClip[1] = y;
		savedClip[2] = width;
		savedClip[3] = height;
	}

	protected void restoreState() {
		// Without a prior save this does nothing, and clearing the slot afterwards makes a
		// repeated restore do nothing too.
		if (savedClip == null) return;
		x = savedClip[0];
		y = savedClip[1];
		width = savedClip[2];
		height = savedClip[3];
		savedClip = null;
	}

	/**
	 * HCENTER is tested before LEFT, and an anchor with neither flag is treated as right-aligned.
	 * Example: px 100 and width 40 give 80 with HCENTER and 60 with RIGHT.
	 */
	protected int alignX(int px, int width, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) return px - width / 2;
		if ((anchor & Graphics.LEFT) != 0) return px;
		return px - width;
	}

	protected int alignY(int py, int height, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) return py - height / 2;
		if ((anchor & Graphics.TOP) != 0) return py;
		return py - height;
	}

	/**
	 * Moves the opposite way from alignX; with HCENTER, px 100 and width 40 give 120.
	 */
	protected int endX(int px, int width, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) return px + width / 2;
		if ((anchor & Graphics.LEFT) != 0) return px;
		return px + width;
	}

	protected int endY(int py, int height, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) return py + height / 2;
		if ((anchor & Graphics.TOP) != 0) return py;
		return py + height;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setClip(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Intersects the new rectangle with the whole surface at once, so a clip lying partly
		// off-screen is cut back to its visible part.
		clipTo(0, 0, surfaceWidth, surfaceHeight);
	}

	/**
	 * Keeps the later of the two left and top edges and the earlier of the two right and bottom
	 * edges. Example: clip (10,10,50,50) against (0,0,240,320) gives x1 10 and x2 60, so width
	 * stays 50.
	 */
	public void clipTo(int px, int py, int pwidth, int pheight) {
		final int x1 = Math.max(px, x);
		final int y1 = Math.max(py, y);
		final int x2 = Math.min(px + pwidth, x + width);
		final int y2 = Math.min(py + pheight, y + height);

		// Each edge is held inside the surface before the width and height are rebuilt from the
		// edges.
		if (x1 < 0) px = 0;
		else if (x1 > surfaceWidth) px = surfaceWidth - 1;
		else px = x1;

		if (y1 < 0) py = 0;
		else if (y1 > surfaceHeight) py = surfaceHeight - 1;
		else py = y1;

		if (x2 < 0) pwidth = 0;
		else if (x2 > surfaceWidth) pwidth = surfaceWidth - 1;
		else pwidth = x2;

		if (y2 < 0) pheight = 0;
		else if (y2 > surfaceHeight) pheight = surfaceHeight - 1;
		else pheight = y2;

		x = px;
		y = py;
		// An empty intersection, where the right edge falls left of the left edge, yields width 0
		// rather than a negative width.
		width = Math.max(0, pwidth - px);
		height = Math.max(0, pheight - py);
	}

	public void setRgbColor(int r, int g, int b) {
		// Each channel is masked to 8 bits and packed as 0xRRGGBB, so r 255, g 128, b 0 gives
		// 0xFF8000, and an r of 0x1FF contributes only 0xFF.
		setColor(((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff)));
	}

	public abstract void fillRoundRect(int pX, int pY, int pWidth, int pHeight,
			int arcWidth, int arcHeight, int angle);

	public abstract void drawRoundRect(int pX, int pY, int pWidth, int pHeight,
			int arcWidth, int arcHeight);

	public abstract void drawChar(char ch, int x, int y, int anchor);

	public abstract void drawChars(char[] data, int offset, int length, int x,
			int y, int anchor);

	public abstract void drawPicture(Picture picture, int x, int y, int anchor);

	public abstract void setStrokeColor(int r, int g, int b);

	public abstract void fillRect(int x, int y, int width, int height);

	public abstract void drawRect(int x, int y, int width, int height);

	public abstract void drawRegion(Picture src, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor);

	public abstract void drawRgb(int[] rgbData, int offset, int scanlength,
			int x, int y, int width, int height, boolean processAlpha);

	public abstract void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle);

	public abstract void drawString(String str, int x, int y, int anchor);//anchor

	public abstract void drawSubstring(String str, int offset, int len, int x,
			int y, int anchor);//anchor

	public abstract void drawArc(int x, int y, int width, int height,
			int startAngle, int arcAngle);

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3);

	public abstract void drawTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3);

	public abstract int getTranslateX();

	public abstract int getTranslateY();

	public abstract int charWidth(int ch);

	public abstract Font getFont();

	public abstract int getAscent();

	public abstract int getDescent();

	public abstract int getLeading();

	public abstract int getBaseline();

	public abstract int getLineHeight();

	public abstract int getCharHeight();

	public abstract void setColor(int RGB);

	public abstract void setFont(Font font);

	public abstract void setStrokeWidth(int width);

	public abstract void setAlpha(int alpha);

	public abstract void translate(int x, int y);
}
