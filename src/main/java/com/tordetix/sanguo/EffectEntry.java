package com.tordetix.sanguo;

import com.tordetix.graphics.AnimateSet;
import com.tordetix.graphics.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A map effect added with SceneMap.addEffect: frame 0 of an animation set, looping, or else
 * frame 0 of a sprite, at a fixed map position.
 */
class EffectEntry {
    private AnimateSet animateSet;
    private Sprite sprite;
    private int x;
    private int y;
    /** Extents and flags as given to addEffect; stored only. */
    private int extentX;
    private int extentY;
    private int flags;
    /** Time within frame 0 of the set; advanced on each draw. */
    private int time;

    EffectEntry(AnimateSet animateSet, Sprite sprite, int x, int y, int extentX, int extentY, int flags) {
        this.animateSet = animateSet;
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.extentX = extentX;
        this.extentY = extentY;
        this.flags = flags;
    }

    /**
     * Draws the effect at its map position less the view origin. A set whose images are not all
     * assigned yet draws nothing.
     */
    void draw(Graphics g, int viewX, int viewY) {
        if (this.animateSet != null) {
            if (this.animateSet.isLoaded()) {
                this.animateSet.drawSegmentAt(g, 0, this.time, this.x - viewX, this.y - viewY);
                this.time++;
                if (this.time >= this.animateSet.getFrameWidth(0)) {
                    this.time = 0;
                }
            }
        } else {
            this.sprite.draw(g, 0, this.x - viewX, this.y - viewY);
        }
    }
}
