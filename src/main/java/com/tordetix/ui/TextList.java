/*
 * Wraps text into lines and shows a window of them, moved one line or one page at a time, inside
 * an optional border and sprite frame. layout rebuilds the lines, the visible line count, the page
 * count and the scroll limit, and returns to the top. It runs on setText, setFont and setBounds,
 * so new text from setTextStyle shows only after one of those. When a scrollBar is attached, its
 * count and streak are kept in pixels: the line index or line range times the font height.
 */
package com.tordetix.ui;

import com.tordetix.graphics.Sprite;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

import javax.microedition.lcdui.Font;

public class TextList extends ClippedWidget implements Updatable {
    String text;
    String[] lines = new String[0];
    public int color;
    public boolean shadow;
    public int visibleLines;
    public int lineCount;
    public int maxScroll;
    public int scrollLine;
    public int pageIndex;
    public int pageCount;
    public int[] frame;
    Sprite image;
    public int imageFrame;
    public int lineSpacing;

    public TextList(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
        // The content height starts at one line of the current font.
        attrs[16] = font.getHeight();
    }

    public Widget copyWith(Environment pEnvironment) {
        TextList copy = new TextList(pEnvironment, 0, copyAttrs(), label);
        copyStateTo(copy);
        copy.text = text;
        copy.color = color;
        copy.shadow = shadow;
        copy.visibleLines = visibleLines;
        copy.lineCount = lineCount;
        copy.maxScroll = maxScroll;
        copy.scrollLine = scrollLine;
        copy.pageIndex = pageIndex;
        copy.pageCount = pageCount;
        copy.lineSpacing = lineSpacing;
        copy.image = image;
        copy.imageFrame = imageFrame;
        // The line and border arrays are duplicated, and the image sprite is shared.
        if (lines != null) {
            copy.lines = new String[lines.length];
            System.arraycopy(lines, 0, copy.lines, 0, copy.lines.length);
        }
        if (frame != null) {
            copy.frame = new int[frame.length];
            System.arraycopy(frame, 0, copy.frame, 0, copy.frame.length);
        }
        return copy;
    }

    public void setTextStyle(String pText, int pColor, boolean pShadow) {
        text = pText;
        color = pColor;
        shadow = pShadow;
    }

    public void setBounds(int pX, int pY, int pW, int pH) {
        super.setBounds(pX, pY, pW, pH);
        layout();
    }

    public void setLineSpacing(int pValue) {
        lineSpacing = pValue;
    }

    public void setImage(int[] pFrame, String pImageId, int pImageIndex) {
        frame = pFrame;
        if (pImageId != null) {
            image = (Sprite) GameUtil.getStoredObject(pImageId);
            imageFrame = pImageIndex;
        }
    }

    public void setText(String pText) {
        text = pText;
        layout();
    }

    public void setFont(Font pFont) {
        super.setFont(pFont);
        layout();
    }

    private void layout() {
        scrollLine = 0;
        pageIndex = 0;
        lines = GameUtil.wrapLines(text, attrs[5] - attrs[9] - attrs[11], font);
        lineCount = lines.length;
        // Spacing falls only between lines, hence the extra spacing added to the inner height: an
        // inner height of 100, a font height of 14 and spacing of 2 give 102 / 16 = 6 visible
        // lines.
        visibleLines = (attrs[6] - attrs[10] - attrs[12] + lineSpacing) / (font.getHeight() + lineSpacing);
        if (visibleLines > 0) {
            // The page count rounds up, so 15 lines at 6 per page give 3 pages. A box shorter than
            // one line reports 1 page and leaves clipped unchanged.
            pageCount = (lineCount + visibleLines - 1) / visibleLines;
            clipped = true;
        } else {
            pageCount = 1;
        }
        // Capping at lineCount keeps maxScroll at 0 or more for short text; 15 lines with 6
        // visible give a maxScroll of 9.
        if (visibleLines > lineCount) {
            visibleLines = lineCount;
        }
        maxScroll = lineCount - visibleLines;
        if (scrollBar != null) {
            scrollBar.reset();
            scrollBar.streak = maxScroll * font.getHeight();
        }
    }

    public String getText() {
        return text;
    }

    public void scrollDown() {
        scrollLine++;
        // Line scrolling stays within 0 to maxScroll, so the last step down still fills the
        // window.
        if (scrollLine > maxScroll) {
            scrollLine = maxScroll;
        }
        if (scrollBar != null) {
            scrollBar.count = scrollLine * font.getHeight();
        }
    }

    public void scrollUp() {
        scrollLine--;
        if (scrollLine < 0) {
            scrollLine = 0;
        }
        if (scrollBar != null) {
            scrollBar.count = scrollLine * font.getHeight();
        }
    }

    public void pageDown() {
        scrollLine += visibleLines;
        pageIndex++;
        // Paging is not clamped to maxScroll and wraps to the top once past the last line. With 15
        // lines and 6 visible, scrollLine goes 0, 6, 12 and then back to 0, and the page at 12
        // shows only 3 lines.
        if (scrollLine >= lineCount) {
            scrollLine = 0;
            pageIndex = 0;
        }
        if (scrollBar != null) {
            scrollBar.count = scrollLine * font.getHeight();
        }
    }

    public void update() {
        if (frame != null) {
            GameUtil.drawFrameBorder(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], frame);
        }
        if (image != null) {
            GameUtil.drawSpriteCorners(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], image, imageFrame);
        }
        // end is exclusive and capped at lineCount, so a short last page draws fewer rows.
        int end = scrollLine + visibleLines;
        if (end >= lineCount) {
            end = lineCount;
        }
        Fonts.screen.setColor(color);
        int baseY = attrs[32] + attrs[8] + attrs[10] + 1;
        Fonts.screen.setFont(font);
        // Each row is anchored at 20, LEFT|TOP, from the inner box's left edge one pixel below its
        // top, stepping down by the font height plus spacing.
        for (int line = scrollLine; line < end; line++) {
            GameUtil.drawRichTextFont(Fonts.screen, lines[line],
                    attrs[31] + attrs[7] + attrs[9],
                    baseY + (line - scrollLine) * (font.getHeight() + lineSpacing),
                    color, 0,
                    shadow,
                    20,
                    font);
        }
        Fonts.screen.setFont(Fonts.defaultFont);
    }

    public int measureWidth() {
        // Wraps at the width in attrs[13] less the side padding, then adds the padding back to the
        // widest line.
        return GameUtil.maxStringWidth(GameUtil.wrapLines(text, attrs[13] - attrs[9] - attrs[11], font), true) + attrs[9] + attrs[11];
    }

    public int measureHeight(int pWidth) {
        int wrappedLines = GameUtil.wrapLines(text, pWidth - attrs[9] - attrs[11], font).length;
        // Spacing counts only between lines: 3 lines with a font height of 14, spacing of 2 and
        // top and bottom padding of 4 give 48 - 2 + 8 = 54. The result is cut to attrs[15] when
        // that is smaller.
        int height = (font.getHeight() + lineSpacing) * wrappedLines - lineSpacing + attrs[10] + attrs[12];
        if (height > attrs[15]) {
            return attrs[15];
        }
        return height;
    }
}
