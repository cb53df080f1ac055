/*
 * Two checks on SceneMap in the shared, already entered world. Both hold Painting.lock() so the
 * game cannot paint while the test changes the view. The first adds a top marker and then a normal
 * marker, and checks they are drawn normal first. The second swaps in a one-entry auto-select list
 * pointing at an unlocked kind-5 Structure, and checks that findCurrentTarget then returns null.
 */
package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.tordetix.engine.ObjectMarker;

public class SceneMapSlipTest {

    /** S11: a marker for the top list is drawn over the normal messages of its frame. */
    @Test
    public void topMarkerDrawsAfterNormalMarker() throws Exception {
        WorldFixture.enter();
        List<String> drawn = new Vector<String>();
        // Both markers are added under the lock so they enter the same frame; a paint between the
        // two adds could draw "top" alone first.
        synchronized (Painting.lock()) {
            GameWorld.gameView.addObjectMessage(new Marker("top", drawn), 10, 10, true);
            GameWorld.gameView.addObjectMessage(new Marker("normal", drawn), 10, 10, false);
        }

        // The first paint after the lock is released fills the list.
        assertTrue(Emulator.await(() -> drawn.size() == 2));
        assertEquals(Arrays.asList("normal", "top"), drawn);
    }

    /** An unlocked item, the only kind-5 entry in range, is no current target. */
    @Test
    public void unlockedItemIsNoCurrentTarget() throws Exception {
        WorldFixture.enter();
        Structure item = new Structure(5, 900051, 900051);
        GameWorld.addSprite(item);
        SceneMap view = GameWorld.gameView;
        Field list = SceneMap.class.getDeclaredField("autoSelectList");
        Field length = SceneMap.class.getDeclaredField("autoSelectLength");
        list.setAccessible(true);
        length.setAccessible(true);
        // the lists are rebuilt by the next paint, which this lock holds off
        synchronized (Painting.lock()) {
            Object keptList = list.get(view);
            int keptLength = length.getInt(view);
            // Four shorts make one entry: kind 5, the item's index in GameWorld.sprites, then two
            // zeros, so length 4 means exactly one entry.
            list.set(view, new short[] { 5, (short) GameWorld.sprites.indexOf(item), 0, 0 });
            length.setInt(view, 4);
            try {
                assertNull(view.findCurrentTarget());
            } finally {
                // The real list and length go back before the lock is released, so the next paint
                // sees them. queuePending takes the item out of the world for later tests.
                list.set(view, keptList);
                length.setInt(view, keptLength);
                GameWorld.queuePending(item);
            }
        }
    }

    /** Notes its name when drawn. */
    static class Marker extends ObjectMarker {
        final String name;
        final List<String> drawn;

        Marker(String name, List<String> drawn) {
            this.name = name;
            this.drawn = drawn;
            this.totalFrames = 1;
        }

        public void draw(Graphics g, int x, int y, int icon, int color, int height, int percent, int frame) {
            drawn.add(name);
        }
    }
}
