/*
 * Draws a left and a right soft-key button along the bottom of the screen with an optional centred
 * hint, and maps touch points back to the key they hit. draw records the button positions and bar
 * bounds in fields, so hitTest answers from the most recent draw. Before the first draw the height
 * is zero, so every point misses.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Thanh phím mềm trái/phải ở đáy màn hình, kèm kiểm tra vùng chạm. */
public final class SoftKeyBar {
    private static final int EDGE_COLOR = 0x8B5A2B;
    private static final int BUTTON_COLOR = 0xF3E3C0;
    private static final int TEXT_COLOR = 0x3B2410;

    /**
     * Values returned by hitTest; 0 means no key was hit.
     */
    public static final int LEFT_KEY = 1;
    public static final int RIGHT_KEY = 2;

    private final String leftLabel;
    private final String rightLabel;
    private int leftX;
    private int leftW;
    private int rightX;
    private int rightW;
    private int top;
    private int height;

    public SoftKeyBar(String leftLabel, String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    public void draw(Graphics g, int screenWidth, int screenHeight, int bottomGap,
                     Font font, String hint) {
        // The bar sits 1 pixel inside the bottom gap; e.g. a 24-pixel gap on a 320-pixel screen
        // gives height 22 and top 297.
        height = bottomGap - 2;
        top = screenHeight - bottomGap + 1;
        g.setFont(font);
        // A null label takes no width and is not drawn; each button is the label width plus 16
        // pixels of padding.
        leftW = leftLabel == null ? 0 : font.stringWidth(leftLabel) + 16;
        rightW = rightLabel == null ? 0 : font.stringWidth(rightLabel) + 16;
        leftX = 2;
        rightX = screenWidth - rightW - 2;
        if (leftLabel != null) {
            drawButton(g, leftX, leftW, leftLabel, font);
        }
        if (rightLabel != null) {
            drawButton(g, rightX, rightW, rightLabel, font);
        }
        // The hint is drawn only if it fits between the two buttons with 12 pixels to spare,
        // centred between the left button's right edge and the right button's left edge.
        if (hint != null && font.stringWidth(hint) <= screenWidth - leftW - rightW - 12) {
            g.setColor(0xFFFFFF);
            g.drawString(hint, (leftX + leftW + rightX) / 2,
                    top + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawButton(Graphics g, int x, int width, String label, Font font) {
        g.setColor(BUTTON_COLOR);
        g.fillRect(x, top, width, height);
        g.setColor(EDGE_COLOR);
        g.drawRect(x, top, width, height);
        g.setColor(TEXT_COLOR);
        g.drawString(label, x + width / 2, top + (height - font.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    public int hitTest(int x, int y) {
        // Edges count as hits on both axes, so the ranges include x + width and top + height.
        if (height <= 0 || y < top || y > top + height) return 0;
        if (leftLabel != null && x >= leftX && x <= leftX + leftW) return LEFT_KEY;
        if (rightLabel != null && x >= rightX && x <= rightX + rightW) return RIGHT_KEY;
        return 0;
    }
}
