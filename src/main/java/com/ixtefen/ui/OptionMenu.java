/*
 * Draws a centred popup with a title band and labelled rows, and turns key or pointer input into
 * the key code of the chosen row, or 0 when nothing is chosen. paint stores the menu's position
 * and row height in fields that handlePointer reads, so pointer hits depend on the last paint.
 * keyCodes is indexed by row, so it must be at least as long as options.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Small popup option menu, selectable by arrow keys, digit keys or pointer. */
public final class OptionMenu {
    private static final int BORDER_COLOR = 0x8B5A2B;
    private static final int BACKGROUND_COLOR = 0xFBF1DC;
    private static final int TEXT_COLOR = 0x3B2410;
    private static final int HIGHLIGHT_COLOR = 0xE3C48A;

    private final String title;
    private final String[] options;
    private final int[] keyCodes;
    private boolean visible;
    private int selected;
    private int left;
    private int top;
    private int width;
    private int rowHeight;
    private int optionsTop;

    public OptionMenu(String title, String[] options, int[] keyCodes) {
        this.title = title;
        this.options = options;
        this.keyCodes = keyCodes;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        visible = true;
        selected = 0;
    }

    public void hide() {
        visible = false;
    }

    public static boolean isDigit(int key) {
        return key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9;
    }

    /**
     * Returns the chosen row's key code and hides the menu, or 0 otherwise. KEY_NUM0 is tested
     * first, so a row whose code is KEY_NUM0 cannot be picked by digit. A digit matching no row
     * returns 0 and leaves the menu open.
     */
    public int handleKey(int key, int action) {
        // 0, right soft key (-7) and back/clear (-11) close the menu
        if (key == Canvas.KEY_NUM0 || key == -7 || key == -11) {
            hide();
            return 0;
        }
        if (isDigit(key)) {
            for (int index = 0; index < keyCodes.length; index++) {
                if (keyCodes[index] == key) {
                    hide();
                    return key;
                }
            }
            return 0;
        }
        if (action == Canvas.UP) {
            // Wraps around: with 3 options, UP from row 0 selects row 2.
            selected = selected > 0 ? selected - 1 : options.length - 1;
            return 0;
        }
        if (action == Canvas.DOWN) {
            selected = selected < options.length - 1 ? selected + 1 : 0;
            return 0;
        }
        // fire, select key (-5) or left soft key (-6) confirm the selection
        if (action == Canvas.FIRE || key == -5 || key == -6) {
            hide();
            // selected is reset to 0 by show, so confirming right after opening picks the first
            // row.
            return keyCodes[selected];
        }
        return 0;
    }

    public int handlePointer(int x, int y) {
        // Before any paint, rowHeight and optionsTop are 0, so every point fails this test and no
        // division by zero is reached. The right edge is inclusive and the bottom is not. With
        // optionsTop 40 and rowHeight 20, y = 65 gives row 1.
        if (x < left || x > left + width || y < optionsTop || y >= optionsTop + rowHeight * options.length) {
            hide();
            return 0;
        }
        int index = (y - optionsTop) / rowHeight;
        if (index >= 0 && index < options.length) {
            hide();
            return keyCodes[index];
        }
        return 0;
    }

    public void paint(Graphics graphics, int screenWidth, int screenHeight, Font font) {
        if (!visible) return;
        // This local shadows the field and is copied into it below for handlePointer.
        int rowHeight = font.getHeight() + 8;
        int titleHeight = font.getHeight() + 6;
        int keyWidth = font.stringWidth("[0]") + 14;
        int menuWidth = font.stringWidth(title) + 24;
        for (int index = 0; index < options.length; index++) {
            int itemWidth = font.stringWidth(options[index]) + keyWidth + 12;
            if (itemWidth > menuWidth) menuWidth = itemWidth;
        }
        // Keeps 6 pixels of margin on each side; longer text is not clipped and may overrun the
        // box.
        if (menuWidth > screenWidth - 12) menuWidth = screenWidth - 12;
        int menuHeight = titleHeight + rowHeight * options.length + 4;
        int menuLeft = (screenWidth - menuWidth) / 2;
        int menuTop = (screenHeight - menuHeight) / 2;
        // Keeps the border, drawn 2 pixels above menuTop, on screen.
        if (menuTop < 2) menuTop = 2;

        left = menuLeft;
        top = menuTop;
        width = menuWidth;
        this.rowHeight = rowHeight;
        optionsTop = menuTop + titleHeight + 2;

        graphics.setFont(font);
        graphics.setColor(BORDER_COLOR);
        graphics.fillRect(menuLeft - 2, menuTop - 2, menuWidth + 4, menuHeight + 4);
        graphics.setColor(BACKGROUND_COLOR);
        // The title band keeps the border colour, so the white title is drawn against it.
        graphics.fillRect(menuLeft, menuTop + titleHeight, menuWidth, menuHeight - titleHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(title, menuLeft + menuWidth / 2, menuTop + 3, Graphics.TOP | Graphics.HCENTER);
        for (int index = 0; index < options.length; index++) {
            int rowTop = optionsTop + rowHeight * index;
            if (index == selected) {
                graphics.setColor(HIGHLIGHT_COLOR);
                graphics.fillRect(menuLeft + 2, rowTop, menuWidth - 4, rowHeight);
            }
            graphics.setColor(index == selected ? BORDER_COLOR : TEXT_COLOR);
            // The key code is drawn as a character, so KEY_NUM1 shows as [1].
            graphics.drawString("[" + (char) keyCodes[index] + "]", menuLeft + 6, rowTop + 4, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(TEXT_COLOR);
            graphics.drawString(options[index], menuLeft + keyWidth, rowTop + 4, Graphics.TOP | Graphics.LEFT);
        }
    }
}
