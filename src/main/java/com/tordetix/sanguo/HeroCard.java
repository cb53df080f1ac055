package com.tordetix.sanguo;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * UI card showing a world sprite (hero slots, battle panel items). The card's body holds the
 * source sprite's animation nodes themselves, so the card always shows the source's current pose.
 * The source's own update advances those nodes; the card keeps the inherited update, which does
 * not advance its body, so the shared nodes are not advanced twice.
 */
public class HeroCard extends GameSprite {
    /** Slot the card was made for; stored only. */
    private int slot;

    private HeroCard(int type, int key, int id, int slot) {
        super(type, key, id);
        this.commandHandler = GameWorld.instance.vm;
        this.slot = slot;
    }

    /**
     * Makes a card for src with src's type, key and id, its body sharing src's nodes.
     * Like every body it starts hidden; the script shows it (setBodyEnabled).
     * Returns null when src is null.
     */
    public static HeroCard create(GameSprite src, int slot) {
        if (src == null) {
            return null;
        }
        HeroCard card = new HeroCard(src.getSpriteType(), src.getSpriteId(), src.getBaseGroup(), slot);
        Vector names = src.body.getNodeNames();
        for (int i = 0; i < names.size(); i++) {
            card.body.addNode(src.body.getNode((String)names.elementAt(i)));
        }
        return card;
    }

    /**
     * The key the card is filed under in GameWorld.effectsById: the source's id, which is the hero
     * id the script passes.
     */
    public int getId() {
        return this.getBaseGroup();
    }

    /**
     * Draws the body at its position (set with setPosition) less (x, y).
     */
    public void draw(Graphics g, int x, int y) {
        this.body.draw(g, x, y);
    }

    /**
     * Moves the body so the centre of its box is at (cx, cy), then draws it there.
     */
    public void drawCentered(Graphics g, int cx, int cy) {
        int[] rect = this.body.getRect();
        this.body.setPosition(this.body.getPosX() + cx - (rect[0] + rect[2] / 2),
                this.body.getPosY() + cy - (rect[1] + rect[3] / 2));
        this.draw(g, 0, 0);
    }

    public void paint(Graphics g, int x, int y) {
        this.draw(g, x, y);
    }

    /**
     * An idle sprite counts as dead.
     */
    public boolean isAlive() {
        return !this.idle;
    }
}
