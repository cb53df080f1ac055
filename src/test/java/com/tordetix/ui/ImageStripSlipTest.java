/*
 * Checks that updating an ImageStrip whose parent is a blocking ClippedWidget leaves the Graphics
 * clip covering the whole view, so widgets drawn after the strip are not cut to the parent's box.
 */
package com.tordetix.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.Painting;
import com.tordetix.util.Fonts;
import com.tordetix.vm.Environment;

public class ImageStripSlipTest {

    /** S10: a strip under a clipping parent leaves the full view clip for the widgets after it. */
    @Test
    public void stripRestoresFullClip() throws Exception {
        Object painting = Painting.lock();
        Environment.create("strip_slip", (byte) 0, true);
        Environment env = Environment.find("strip_slip");
        int[] box = new int[36];
        box[5] = 30;
        box[6] = 30;
        box[7] = 10;
        box[8] = 10;
        ClippedWidget parent = new ClippedWidget(env, 0, box, "box");
        // Blocking makes the parent clip what it holds, so drawing the strip narrows the clip to
        // the parent's box for a while.
        parent.blocking = true;
        ImageStrip strip = new ImageStrip(env, 0, new int[36], "strip");
        strip.parent = parent;
        Graphics g = Image.createImage(GameMain.viewWidth, GameMain.viewHeight).getGraphics();
        synchronized (painting) {
            Fonts.screen = g;
            strip.update();
        }

        // Both sides of the clip must be back to the full view size once update returns, not left
        // at the parent's 10 x 10 slots.
        assertEquals(GameMain.viewWidth, g.getClipWidth());
        assertEquals(GameMain.viewHeight, g.getClipHeight());
    }
}
