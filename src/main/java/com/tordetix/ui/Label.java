/*
 * Shows one line of plain, outlined or rich text inside an optional border and sprite frame, and
 * can scroll it sideways when it is wider than its box. Each text or font change measures the text
 * into attrs[14] and textWidth. The overflow flag is derived from the inner width, attrs[5] less
 * attrs[9] and attrs[11]. As a Controller, setActive turns scrolling on or off, release advances
 * scrollOffset one step while the text overflows, and isBusy reports that state; update adds
 * scrollOffset to the text x on each draw.
 */
package com.tordetix.ui;

import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

import javax.microedition.lcdui.Font;

public class Label extends Widget implements Controller, Updatable {
    String text;
    public boolean wrap;
    public int color;
    public int shadowColor;
    public int align;
    public int[] frame;
    Sprite image;
    public int imageFrame;
    boolean scrolling;
    boolean overflows;
    int textWidth;
    int scrollStep = 3;
    boolean richText;
    boolean truncate;
    int scrollOffset;
    boolean scrollBack;
    boolean scrollLoop = true;

    public Label(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    /**
     * The border array is duplicated, the image sprite is shared, and the scroll position carries
     * over.
     */
    public Widget copyWith(Environment pEnvironment) {
        Label copy = new Label(pEnvironment, 0, copyAttrs(), label);
        copyStateTo(copy);
        copy.text = text;
        copy.wrap = wrap;
        copy.color = color;
        copy.shadowColor = shadowColor;
        copy.align = align;
        copy.image = image;
        copy.imageFrame = imageFrame;
        copy.scrolling = scrolling;
        copy.overflows = overflows;
        copy.textWidth = textWidth;
        copy.scrollStep = scrollStep;
        copy.richText = richText;
        copy.truncate = truncate;
        copy.scrollOffset = scrollOffset;
        copy.scrollBack = scrollBack;
        copy.scrollLoop = scrollLoop;
        if (frame != null) {
            copy.frame = new int[frame.length];
            System.arraycopy(frame, 0, copy.frame, 0, copy.frame.length);
        }
        return copy;
    }

    /**
     * configure measures but does not recompute overflow; that happens on the next setBounds,
     * setText or setTruncate.
     */
    public void configure(String pText, boolean pWrap, int pColor, int pShadowColor, int pAlign) {
        text = pText;
        wrap = pWrap;
        color = pColor;
        shadowColor = pShadowColor;
        align = pAlign;
        measure();
    }

    public void setFont(Font pFont) {
        super.setFont(pFont);
        measure();
    }

    public void setBounds(int pX, int pY, int pW, int pH) {
        super.setBounds(pX, pY, pW, pH);
        updateOverflow();
    }

    private void updateOverflow() {
        // Example: a width of 100 with side paddings of 4 and 4 leaves 92, so text 120 wide
        // overflows and text 92 wide does not.
        if (attrs[5] - attrs[9] - attrs[11] < textWidth) {
            overflows = true;
        } else {
            overflows = false;
        }
    }

    public void setImage(int[] pFrame, String pImageId, int pImageIndex) {
        frame = pFrame;
        if (pImageId != null) {
            image = (Sprite) GameUtil.getStoredObject(pImageId);
            imageFrame = pImageIndex;
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Rich text is measured by setRichText instead of measure. Truncation keeps the first line
     * wrapped to the width less the ellipsis, appends "..." and measures again. Overflow is
     * recomputed last so it sees the final width.
     */
    public void setText(String pText) {
        text = pText;
        if (richText) {
            setRichText(richText);
        } else {
            measure();
        }
        if (truncate && textWidth > attrs[5]) {
            int ellipsisWidth = font.stringWidth("...");
            String[] parts = GameUtil.wrapLines(text, attrs[5] - ellipsisWidth, font);
            text = new StringBuffer().append(parts[0]).append("...").toString();
            if (richText) {
                setRichText(richText);
            } else {
                measure();
            }
        }
        updateOverflow();
    }

    private void measure() {
        // The wrap flag picks the measuring pair to match update, where wrap draws with
        // drawOutlineText and otherwise drawString is used.
        if (wrap) {
            attrs[16] = GameUtil.fontHeightWithShadow(font);
            attrs[14] = GameUtil.stringWidthWithShadow(text, font);
        } else {
            attrs[16] = font.getHeight();
            attrs[14] = font.stringWidth(text);
        }
        textWidth = attrs[14];
    }

    public void setRichText(boolean pRich) {
        richText = pRich;
        if (text != null) {
            // The width is the return value of drawRichText called with null in place of the
            // screen. The height in attrs[16] and the overflow flag are left as they were.
            attrs[14] = GameUtil.drawRichText(null, text, 0, 0, 0, 0, true, 0);
            textWidth = attrs[14];
        }
    }

    /**
     * Overwrites the widget width with the maximum. It remeasures only when textWidth is negative,
     * then truncates at once if the text is wider, measuring the truncated text.
     */
    public void setTruncate(boolean pEnabled, int pMaxWidth) {
        truncate = pEnabled;
        attrs[5] = pMaxWidth;
        if (text != null) {
            if (textWidth < 0) {
                if (richText) {
                    attrs[14] = GameUtil.drawRichText(null, text, 0, 0, 0, 0, true, 0);
                    textWidth = attrs[14];
                } else {
                    measure();
                }
            }
            if (textWidth > attrs[5]) {
                int ellipsisWidth = font.stringWidth("...");
                String[] parts = GameUtil.wrapLines(text, attrs[5] - ellipsisWidth, font);
                text = new StringBuffer().append(parts[0]).append("...").toString();
                if (richText) {
                    setRichText(richText);
                } else {
                    measure();
                }
            }
            updateOverflow();
        }
    }

    public void update() {
        if (hasModalParent()) {
            getBounds(parentBounds);
            Fonts.screen.setClip(parentBounds[0], parentBounds[1], parentBounds[2], parentBounds[3]);
        } else {
            // Without a modal parent the full view serves as the outer bounds, but no clip is set
            // here, so text that is not scrolling draws under whatever clip is current.
            parentBounds[0] = 0;
            parentBounds[1] = 0;
            parentBounds[2] = GameMain.viewWidth;
            parentBounds[3] = GameMain.viewHeight;
        }
        if (frame != null) {
            GameUtil.drawFrameBorder(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], frame);
        }
        if (image != null) {
            GameUtil.drawSpriteCorners(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], image, imageFrame);
        }
        if (text != null) {
            int originX = attrs[31];
            int originY = attrs[32];
            int textX;
            int textY;
            int innerWidth = attrs[5] - attrs[9] - attrs[11];
            int innerHeight = attrs[6] - attrs[10] - attrs[12];
            int anchor = align;
            // drawString accepts no VCENTER. So for 3 (HCENTER|VCENTER) and 6 (LEFT|VCENTER) the
            // vertical centre is computed here and the anchor becomes 17 (HCENTER|TOP) or 20
            // (LEFT|TOP). For example, an inner height of 30 with a font height of 12 moves the
            // text down 9. scrollOffset shifts x in every case.
            switch (align) {
                case 3:
                    textX = originX + (scrollOffset + attrs[7] + attrs[9] + innerWidth / 2);
                    textY = originY + (attrs[8] + attrs[10] + (innerHeight - font.getHeight()) / 2);
                    anchor = 17;
                    break;
                case 6:
                    textX = originX + (scrollOffset + attrs[7] + attrs[9]);
                    textY = originY + (attrs[8] + attrs[10] + (innerHeight - font.getHeight()) / 2);
                    anchor = 20;
                    break;
                case 17:
                    textX = originX + (scrollOffset + attrs[7] + attrs[9] + innerWidth / 2);
                    textY = originY + (attrs[8] + attrs[10]);
                    break;
                default:
                    textX = originX + (scrollOffset + attrs[7] + attrs[9]);
                    textY = originY + (attrs[8] + attrs[10]);
            }
            // parentBounds is overwritten with the overlap of the outer bounds and the text's
            // inner box. That overlap becomes the clip only for scrolling, overflowing text, which
            // is then cut to its box.
            GameUtil.intersectRect(parentBounds[0],
                    parentBounds[1],
                    parentBounds[2],
                    parentBounds[3],
                    attrs[31] + attrs[7] + attrs[9],
                    attrs[32] + attrs[8] + attrs[10],
                    innerWidth,
                    innerHeight,
                    parentBounds);
            if (scrolling && overflows) {
                Fonts.screen.setClip(parentBounds[0], parentBounds[1], parentBounds[2], parentBounds[3]);
            }
            Fonts.screen.setFont(font);
            if (richText) {
                GameUtil.drawRichTextFont(Fonts.screen, text, textX, textY, color, shadowColor, wrap, anchor, font);
            } else if (wrap) {
                GameUtil.drawOutlineText(Fonts.screen, text, textX, textY, color, shadowColor, anchor);
            } else {
                Fonts.screen.setColor(color);
                Fonts.screen.drawString(text, textX, textY, anchor);
            }
            // The clip and font are reset afterwards so later drawing starts from the full view
            // and the default font.
            Fonts.screen.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
            Fonts.screen.setFont(Fonts.defaultFont);
        }
    }

    public void release() {
        // Text that fits, or a label that is not active, never moves.
        if (scrolling && overflows) {
            stepScroll();
        }
    }

    private void stepScroll() {
        // In the back phase the text moves right by scrollStep until the offset passes 5, and then
        // leftward scrolling resumes.
        if (scrollBack) {
            if (scrollOffset > 5) {
                scrollBack = false;
            } else {
                scrollOffset += scrollStep;
            }
        } else if (!scrollLoop && scrollOffset < attrs[5] - textWidth - attrs[9] - attrs[11] - 5) {
            // Without looping, leftward scrolling turns back once the offset passes the limit.
            // Example: an inner width of 92, text 120 wide and a step of 3 give a limit of 92 -
            // 120 - 5 = -33. The offset goes 0, -3, …, -33, -36, then one step only sets
            // scrollBack, and later steps climb back to 6.
            scrollBack = true;
        } else {
            scrollOffset -= scrollStep;
            // With looping, once the whole text has moved past the left edge the offset jumps to
            // the inner width, so the text enters again from the right. For example, text 120 wide
            // stepping by 3 reaches -123, where -123 + 120 < 0, and restarts at 92.
            if (scrollOffset + textWidth < 0 && scrollLoop) {
                scrollOffset = attrs[5] - attrs[9] - attrs[11];
            }
        }
    }

    public boolean isBusy() {
        return scrolling && overflows;
    }

    public void setActive(boolean pActive) {
        // Turning scrolling off also puts the text back at offset 0.
        scrolling = pActive;
        if (!scrolling) {
            resetScroll();
        }
    }

    public void onKey(int pKey) {
        // The argument is stored as the number of pixels each scroll step moves.
        scrollStep = pKey;
    }

    public void resetScroll() {
        scrollOffset = 0;
    }

    public boolean isScrollLoop() {
        return scrollLoop;
    }

    public void setScrollLoop(boolean pLoop) {
        scrollLoop = pLoop;
    }

    public void setScrollPercent(int pPercent) {
        // Example: an inner width of 92 at 50 percent gives an offset of 46, which shifts the text
        // right of its normal position.
        scrollOffset = (attrs[5] - attrs[9] - attrs[11]) * pPercent / 100;
    }

    public void setScrollOffset(int pOffset) {
        scrollOffset = pOffset;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }
}
