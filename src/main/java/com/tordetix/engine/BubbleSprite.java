package com.tordetix.engine;

import com.tordetix.graphics.AnimateSet;
import com.tordetix.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A named animation node: plays one frame of an AnimateSet over time. Nodes make up a sprite's
 * body (Sprite.addNode) and its handled animations (GameSprite.addAnimation).
 */
public class BubbleSprite {
    private static final GameUtil idSource = new GameUtil();

    private String name;
    private AnimateSet animateSet;
    private int handle;
    /** Frame of the set being played. */
    private int seq;
    /** Time within the frame, in ticks. */
    private int time;
    /** Plays left, -1 = endless. */
    private int loops;
    private boolean playing;
    private boolean shown = true;
    private boolean activated = true;
    /** Draw layer (see GameSprite.drawAnimations), also the sort key of Sprite.sortNodes. */
    private int layer;
    /** Anchor bits read by GameSprite.computeDrawX/Y. */
    private int anchor;
    /** Motion parameters from Sprite.moveNode; stored only. */
    private int motionMode;
    private int motionOffset;
    private int motionPivot;
    private int motionFlag;
    /** Node text from Sprite.setNodeText; stored only. */
    private String text;

    public BubbleSprite(String name) {
        this.name = name;
        this.handle = idSource.nextId();
    }

    public String getName() {
        return this.name;
    }

    public void setAnimateSet(AnimateSet animateSet) {
        this.animateSet = animateSet;
    }

    /**
     * Plays frame seq from time start, loops times (-1 = endless). The params object is not used
     * here.
     */
    public void play(int seq, int start, int loops, PlayParams params) {
        this.seq = seq;
        this.time = start;
        this.loops = loops;
        this.playing = true;
    }

    /**
     * Advances one tick while activated and playing. At the end of the frame an endless or
     * unfinished play starts over; the last play stops and holds the frame's last tick.
     */
    public void update() {
        if (!this.activated || !this.playing) {
            return;
        }
        this.time++;
        int duration = this.animateSet.getFrameWidth(this.seq);
        if (this.time >= duration) {
            if (this.loops < 0) {
                this.time = 0;
            } else if (this.loops > 1) {
                this.loops--;
                this.time = 0;
            } else {
                this.playing = false;
                this.time = duration - 1;
            }
        }
    }

    /**
     * True only while a finite play runs; an endless one would otherwise keep its sprite from
     * ever counting as done (GameSprite.allAnimationsDone) and from being removed.
     */
    public boolean isPlaying() {
        return this.playing && this.loops >= 0;
    }

    /**
     * Same as isPlaying: Sprite.isBusy counts only finite plays.
     */
    public boolean isAnimating() {
        return this.isPlaying();
    }

    public void draw(Graphics g, int x, int y) {
        if (this.shown && this.animateSet.isLoaded()) {
            this.animateSet.drawSegmentAt(g, this.seq, this.time, x, y);
        }
    }

    public boolean isShown() {
        return this.shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Shown and with every image of its set assigned.
     */
    public boolean isVisible() {
        return this.shown && this.animateSet.isLoaded();
    }

    /**
     * False freezes the time.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return this.layer;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public int getAnchor() {
        return this.anchor;
    }

    /**
     * Unique id of this node, the key of GameSprite's handled animations.
     */
    public int getHandle() {
        return this.handle;
    }

    /**
     * Box {x, y, w, h} of the current frame relative to the body position; the set's cached array,
     * not to be modified.
     */
    public int[] getBounds() {
        return this.animateSet.computeBounds(this.seq);
    }

    public void setMotion(int mode, int offset, int pivot, int flag) {
        this.motionMode = mode;
        this.motionOffset = offset;
        this.motionPivot = pivot;
        this.motionFlag = flag;
    }

    public void setText(String text) {
        this.text = text;
    }
}
