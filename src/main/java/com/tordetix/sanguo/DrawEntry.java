/*
 * Draws one queued item of a SceneMap, and the type field picks how content is read and drawn. The
 * types are plain or 3D text, an ObjectMarker that either floats along a rise, hold and drop path
 * or draws as a progress bar, a BubbleSprite, an anchored Sprite, or a tooltip. Every field is
 * public and is set by the caller before draw, except owner, which the constructor fixes.
 */
package com.tordetix.sanguo;

import com.tordetix.engine.BubbleSprite;
import com.tordetix.engine.ObjectMarker;
import com.tordetix.graphics.Sprite;
import com.tordetix.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 绘制条目
 */
class DrawEntry {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_BAR = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_ANIMATION = 3;
    public static final int TYPE_ICON = 4;  // ResourceView 类型

    public int type;
    public Object content;
    public int x, y;
    public int color;
    public int width;       // 用于3D文字
    public int align;
    public boolean boxed;   // 是否带框文字
    final SceneMap owner;

    DrawEntry(SceneMap map) {
        owner = map;
    }

    public void draw(Graphics g) {
        switch (type) {
            case TYPE_TEXT:
                // Boxed text goes through drawString3D with width and color as arguments. Plain
                // text sets color on the Graphics first, and that color stays set after the call
                // returns.
                if (this.boxed)
                    GameUtil.drawString3D(g, (String)content, x, y, color, width, align);
                else {
                    g.setColor(color);
                    GameUtil.drawFontString(g, (String)content, x, y, align);
                }
                break;
            case TYPE_BAR: {
                ObjectMarker bar = (ObjectMarker)content;
                // The arc path writes the new position back into x and y, so each draw moves the
                // entry again from where the last draw left it. While frame <= riseFrames, the
                // step is riseSpeed * frame. For example, with riseSpeed 2, frame 3 and directionX
                // -1, x drops by 6 and y drops by 6.
                if (bar.arc) {
                    // 位置累加到条目自身坐标上
                    if (bar.frame <= bar.riseFrames) {
                        x += bar.riseSpeed * bar.frame * bar.directionX;
                        y -= bar.riseSpeed * bar.frame;
                        bar.draw(g, x, y, bar.icon, bar.color, 0, 0, 0);
                    } else if (bar.frame - bar.riseFrames < bar.holdFrames) {
                        x += bar.riseSpeed * bar.riseFrames * bar.directionX;
                        y -= bar.riseSpeed * bar.riseFrames;
                        bar.draw(g, x, y, bar.icon, bar.color, 0, 0, 0);
                    } else {
                        // i counts frames past the rise and hold phases, and y is lowered further
                        // by fallSpeed * i. With riseFrames 4, holdFrames 3 and frame 9, i is 2.
                        int i = bar.frame - bar.riseFrames - bar.holdFrames;
                        x += bar.riseSpeed * bar.riseFrames * bar.directionX;
                        y = y - bar.riseSpeed * bar.riseFrames - bar.fallSpeed * i;
                        bar.draw(g, x, y, bar.icon, bar.color, 0, 0, 0);
                    }
                } else
                    bar.draw(g, x, y, bar.icon, bar.color, bar.height, (bar.frame * 100 / bar.totalFrames), bar.frame - 1);
                break;
            }
            case TYPE_IMAGE:
                ((BubbleSprite)content).draw(g, x, y);
                break;
            case TYPE_ANIMATION:
                ((Sprite)content).drawWithAnchor(g, color, x, y, 0, align);
                break;
            case TYPE_ICON:
                // This case casts the entry itself, so only a ResourceView instance may carry
                // TYPE_ICON. Any other entry would throw ClassCastException.
                ResourceView cardView = (ResourceView)this;
                GameUtil.drawTooltip(g, cardView.x, cardView.y, cardView.params, SceneMap.sharedSpriteSheet);
                break;
        }
    }
}
