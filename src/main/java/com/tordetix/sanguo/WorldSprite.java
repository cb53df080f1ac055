package com.tordetix.sanguo;

import javax.microedition.lcdui.Graphics;

/**
 * The part the player, units and props share: commands go to the game world's VM, the body moves
 * and draws itself, and an idle sprite counts as dead.
 */
abstract class WorldSprite extends GameSprite {

    WorldSprite(int type, int key, int id) {
        super(type, key, id);
        this.commandHandler = GameWorld.instance.vm;
    }

    public void update() {
        super.update();
        this.body.update();
    }

    public void paint(Graphics g, int x, int y) {
        this.body.draw(g, x, y);
        this.drawAnimations(g, x, y, false);
        this.drawAnimations(g, x, y, true);
    }

    public boolean isAlive() {
        return !this.idle;
    }
}
