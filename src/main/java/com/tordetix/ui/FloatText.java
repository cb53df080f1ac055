/*
 * Turns a numeric string into display text and draws it with a sprite font. Values of zero or
 * above use one style index and negative values use another. setStyle must run before setValue,
 * because setValue builds the sign prefix into text and nothing rebuilds it when the signed flag
 * changes later. update reads the text and value left by the last setValue, clips to the modal
 * parent when there is one, draws, and then resets the clip to the whole view.
 */
package com.tordetix.ui;

import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

public class FloatText extends Widget implements Updatable {
    Sprite spriteFont;
    String text;
    int value;
    int positiveStyle;
    int negativeStyle;
    int spacing;
    int anchor;
    boolean signed;

    public FloatText(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    /**
     * The copy shares the same font Sprite object, and the number and style fields are duplicated
     * by assignment.
     */
    public Widget copyWith(Environment pEnvironment) {
        FloatText copy = new FloatText(pEnvironment, 0, copyAttrs(), label);
        copyStateTo(copy);
        copy.spriteFont = spriteFont;
        copy.text = text;
        copy.value = value;
        copy.positiveStyle = positiveStyle;
        copy.negativeStyle = negativeStyle;
        copy.spacing = spacing;
        copy.anchor = anchor;
        copy.signed = signed;
        return copy;
    }

    public void setStyle(String pFontId, boolean pSigned, int pPositiveStyle, int pNegativeStyle, int pSpacing, int pAnchor) {
        // A null font id leaves every style field unchanged, not only the font.
        if (pFontId != null) {
            spriteFont = (Sprite) GameUtil.getStoredObject(pFontId);
            positiveStyle = pPositiveStyle;
            negativeStyle = pNegativeStyle;
            spacing = pSpacing;
            anchor = pAnchor;
            signed = pSigned;
        }
    }

    public void setValue(String pValue) {
        text = pValue;
        if (text != null) {
            // Integer.parseInt throws NumberFormatException for text that is not a base-10
            // integer. A null string skips parsing and leaves text null, so update draws nothing
            // while value keeps its previous number.
            value = Integer.parseInt(pValue);
            // Example: "7" gives "+7" when signed and "7" otherwise, and "-7" gives "-7" when
            // signed and "7" otherwise. Unsigned text therefore shows only the magnitude, and the
            // style index alone marks the sign.
            if (value >= 0) {
                if (signed) {
                    text = new StringBuffer()
                            .append("+")
                            .append(value)
                            .toString();
                } else {
                    text = new StringBuffer()
                            .append("")
                            .append(value)
                            .toString();
                }
            } else if (signed) {
                text = new StringBuffer()
                        .append("-")
                        .append(-value)
                        .toString();
            } else {
                text = new StringBuffer()
                        .append("")
                        .append(-value)
                        .toString();
            }
        }
    }

    public void update() {
        if (hasModalParent()) {
            getBounds(parentBounds);
            Fonts.screen.setClip(parentBounds[0], parentBounds[1], parentBounds[2], parentBounds[3]);
        }
        if (spriteFont != null && text != null) {
            // The style is chosen from the stored value, not from the text, so an unsigned
            // negative number still draws with negativeStyle.
            if (value >= 0) {
                GameUtil.drawSpriteTextIndexed(Fonts.screen,
                        spriteFont,
                        positiveStyle,
                        text,
                        attrs[31] + attrs[7] + attrs[9],
                        attrs[32] + attrs[8] + attrs[10],
                        spacing,
                        anchor);
            } else {
                GameUtil.drawSpriteTextIndexed(Fonts.screen,
                        spriteFont,
                        negativeStyle,
                        text,
                        attrs[31] + attrs[7] + attrs[9],
                        attrs[32] + attrs[8] + attrs[10],
                        spacing,
                        anchor);
            }
        }
        Fonts.screen.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
    }
}
