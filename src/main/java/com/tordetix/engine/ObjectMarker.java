package com.tordetix.engine;

import com.tordetix.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * One flying number or text over a sprite (Sprite.addFlyingText / addArcFlyingText), also drawn
 * from the view's message list (DrawEntry).
 */
public class ObjectMarker {
    /** 0 = number from icon, otherwise text. */
    public byte type;
    /** The number shown when type is 0. */
    public int icon;
    public String text;
    /** Text colour, or the digit style for numbers. */
    public int color;
    /** Rise height in pixels over the whole life. */
    public int height;
    public int totalFrames;
    /** 0 = through the view, 3 = through the view's top list, 2 = under the body nodes. */
    public int mode;
    /** Ticks left before the marker starts. */
    public int delayTicks;
    /** Arc markers: sideways direction, rise, hold and fall phases. */
    public int directionX;
    public int riseFrames;
    public int riseSpeed;
    public int holdFrames;
    public int fallFrames;
    public int fallSpeed;
    public boolean arc;
    /** Frames shown so far. */
    public int frame;
    /** When the marker left the waiting queue, in ms. */
    public long startTime;

    /**
     * Draws the number (type 0) or the text at (x, y), risen by height * percent / 100.
     */
    public void draw(Graphics g, int x, int y, int icon, int color, int height, int percent, int frame) {
        if (this.type == 0) {
            GameUtil.drawFlyNumbers(g, x, y, GameUtil.toDigitArray(icon), color, height, percent, frame);
        } else {
            GameUtil.drawFlyText(g, x, y, this.text, color, height, percent, frame, true);
        }
    }

    /**
     * Same type, number, text, colour and mode: Sprite uses this to drop duplicate markers.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ObjectMarker)) {
            return false;
        }
        ObjectMarker m = (ObjectMarker)o;
        return this.type == m.type && this.icon == m.icon
                && (this.text == null ? m.text == null : this.text.equals(m.text))
                && this.color == m.color && this.mode == m.mode;
    }
}
