package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        synchronized (Painting.lock()) {
            GameWorld.gameView.addObjectMessage(new Marker("top", drawn), 10, 10, true);
            GameWorld.gameView.addObjectMessage(new Marker("normal", drawn), 10, 10, false);
        }

        assertTrue(Emulator.await(() -> drawn.size() == 2));
        assertEquals(Arrays.asList("normal", "top"), drawn);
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
