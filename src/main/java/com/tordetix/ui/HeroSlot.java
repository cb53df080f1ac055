/*
 * Holds one HeroCard built from a GameSprite and keeps it registered in GameWorld.effectsById
 * under the card's id while the slot owns it. A selected slot positions and draws its card on each
 * update, and setEnabled drives both the slot flag and the card's own selection.
 */
package com.tordetix.ui;

import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.HeroCard;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

public class HeroSlot extends Widget implements Updatable {
    HeroCard hero;
    public boolean selected;

    public HeroSlot(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    public Widget copyWith(Environment pEnvironment) {
        HeroSlot copy = new HeroSlot(pEnvironment, 0, copyAttrs(), label);
        copyStateTo(copy);
        // After copying, both slots point at the same HeroCard object.
        copy.hero = hero;
        copy.selected = selected;
        return copy;
    }

    public void assignHeroAt(int pGridX, int pGridY, int pSlotIndex) {
        // The grid coordinates are packed into the single key used by spritesByKey; an empty cell
        // yields null, and setHero then changes nothing.
        GameSprite sprite = (GameSprite) GameWorld.spritesByKey.get(GameUtil.pack(pGridX, pGridY));
        setHero(sprite, pSlotIndex);
    }

    public void setHero(GameSprite pSprite, int pSlotIndex) {
        if (pSprite != null) {
            // The old card is unregistered before the new one is made, so if create returns null
            // the slot ends with no card and no registry entry.
            if (hero != null) {
                GameWorld.effectsById.remove(new Integer(hero.getId()));
            }
            hero = HeroCard.create(pSprite, pSlotIndex);
            if (hero != null) {
                GameWorld.effectsById.put(new Integer(hero.getId()), hero);
                int[] bounds = hero.body.getRect();
                // The slot takes its width and height from the card body's rectangle, and update
                // uses them to place the card.
                attrs[5] = bounds[2];
                attrs[6] = bounds[3];
            }
        }
    }

    public HeroCard getHero() {
        return hero;
    }

    public void setEnabled(boolean pEnabled) {
        selected = pEnabled;
        if (hero != null) {
            hero.setSelected(pEnabled);
        }
    }

    public void update() {
        if (selected && hero != null) {
            // The card is placed at the horizontal middle and bottom edge of the slot: with origin
            // 0,0, no offset and a 40×60 slot it sits at (20, 60).
            hero.setPosition(attrs[31] + attrs[7] + attrs[5] / 2, attrs[32] + attrs[8] + attrs[6]);
            hero.draw(Fonts.screen, 0, 0);
        }
    }
}
