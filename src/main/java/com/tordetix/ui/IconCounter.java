/*
 * Draws a framed icon with a number in its bottom-right corner and an optional colour fill on top,
 * all placed from the widget position and the size in attrs[5] and attrs[6]. setIcon loads the
 * icon sprite and, through setIconIndex, records the frame size in attrs[14] and attrs[16]. That
 * size becomes the widget size only while attrs[5] is still 0. update paints in a fixed order
 * (border, centred icon, count, overlay), so the overlay covers everything beneath it.
 */
package com.tordetix.ui;

import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

public class IconCounter extends Widget implements Updatable {
    int[] frame;
    Sprite icons;
    public int iconIndex;
    public int iconTransform;
    public int iconAnchor;
    Sprite countIcons;
    public int countFrame;
    public int countSpacing;
    public int countGapX;
    public int countGapY;
    public int count;
    int overlayColor;
    boolean overlayVisible;

    public IconCounter(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    public Widget copyWith(Environment pEnvironment) {
        IconCounter copy = new IconCounter(pEnvironment, 0, copyAttrs(), label);
        copyStateTo(copy);
        // The border array is duplicated so writes to one array do not reach the other; both
        // sprites stay shared.
        if (frame != null) {
            copy.frame = new int[frame.length];
            System.arraycopy(frame, 0, copy.frame, 0, copy.frame.length);
        }
        copy.icons = icons;
        copy.iconIndex = iconIndex;
        copy.iconTransform = iconTransform;
        copy.iconAnchor = iconAnchor;
        copy.countIcons = countIcons;
        copy.countFrame = countFrame;
        copy.countSpacing = countSpacing;
        copy.countGapX = countGapX;
        copy.countGapY = countGapY;
        copy.count = count;
        copy.overlayColor = overlayColor;
        copy.overlayVisible = overlayVisible;
        return copy;
    }

    public void setIcon(int[] pFrame, String pImageId, int pImageIndex, int pTransform, int pAnchor) {
        frame = pFrame;
        // A null image id keeps the previous sprite, index, transform and anchor, and only the
        // border changes.
        if (pImageId != null) {
            icons = (Sprite) GameUtil.getStoredObject(pImageId);
            setIconIndex(pImageIndex);
            iconTransform = pTransform;
            iconAnchor = pAnchor;
        }
    }

    public void setCount(String pFontId, int pFontIndex, int pSpacing, int pGapX, int pGapY) {
        // countFrame is passed to drawSpriteTextIndexed as the style index, and a negative value
        // hides the count.
        countIcons = (Sprite) GameUtil.getStoredObject(pFontId);
        countFrame = pFontIndex;
        countSpacing = pSpacing;
        countGapX = pGapX;
        countGapY = pGapY;
    }

    public void setOverlay(boolean pVisible, int pColor) {
        overlayVisible = pVisible;
        overlayColor = pColor;
    }

    public void setValue(int pValue) {
        count = pValue;
    }

    public void setFrame(int[] pFrame) {
        frame = pFrame;
    }

    public void setIconIndex(int pValue) {
        iconIndex = pValue;
        // icons must already be set when the index is 0 or more. A negative index only records the
        // value, and update then skips the icon.
        if (iconIndex >= 0) {
            attrs[14] = icons.getFrameWidth(iconIndex);
            attrs[16] = icons.getFrameHeight(iconIndex);
            // Only the width is tested, so a preset non-zero width with a zero height keeps that
            // height at zero.
            if (attrs[5] == 0) {
                attrs[5] = attrs[14];
                attrs[6] = attrs[16];
            }
        }
    }

    public void update() {
        if (hasModalParent()) {
            getBounds(parentBounds);
            Fonts.screen.setClip(parentBounds[0], parentBounds[1], parentBounds[2], parentBounds[3]);
        }
        if (frame != null) {
            GameUtil.drawFrameBorder(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], frame);
        }
        if (icons != null && iconIndex >= 0) {
            icons.drawWithAnchor(Fonts.screen, iconIndex, attrs[31] + attrs[7] + attrs[5] / 2, attrs[32] + attrs[8] + attrs[6] / 2, iconTransform, iconAnchor);
        }
        // Counts of 0 or below are not drawn. Anchor 40 is RIGHT|BOTTOM in the Graphics constants,
        // so the number ends at the box corner inset by the gaps: origin 10,20, no offset, a 32×32
        // box and gaps of 2 put it at (40, 50).
        if (countIcons != null && countFrame >= 0 && count > 0) {
            GameUtil.drawSpriteTextIndexed(Fonts.screen, countIcons, countFrame, new Integer(count).toString(), attrs[31] + attrs[7] + attrs[5] - countGapX, attrs[32] + attrs[8] + attrs[6] - countGapY, countSpacing, 40);
        }
        // The fill comes last so it shades the icon and count drawn before it.
        if (overlayVisible) {
            GameUtil.fillColorRect(Fonts.screen, overlayColor, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6]);
        }
        Fonts.screen.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
    }
}
