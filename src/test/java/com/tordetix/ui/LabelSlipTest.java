/*
 * Pins three Label behaviours: the frame sits at the same offsets as the text, VCENTER alignment
 * puts the text in the middle of the label's height, and truncated text leaves an active label
 * nothing to scroll. The drawing tests update the label into a view-sized Image while holding the
 * painting lock, then read its pixels back.
 */
package com.tordetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.Painting;
import com.tordetix.util.Fonts;
import com.tordetix.vm.Environment;

public class LabelSlipTest {

    /** S8: the frame is drawn where the label is, offsets 31/32 included, like its text. */
    @Test
    public void frameFollowsLabelOffsets() throws Exception {
        Object painting = Painting.lock();
        Environment.create("label_slip", (byte) 0, true);
        int[] attrs = new int[36];
        attrs[5] = 20;
        attrs[6] = 20;
        attrs[31] = 40;
        attrs[32] = 60;
        Label label = new Label(Environment.find("label_slip"), 0, attrs, "framed");
        // A one-colour frame, so the pixel read below must be exactly this red.
        label.frame = new int[] { 0xFF0000 };
        Image image = Image.createImage(GameMain.viewWidth, GameMain.viewHeight);
        synchronized (painting) {
            Fonts.screen = image.getGraphics();
            label.update();
        }

        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 50, 70, 1, 1);
        // The mask drops the alpha byte so only the RGB is compared.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

    /** Alignment 6 (LEFT|VCENTER) draws the text centred in the label's height. */
    @Test
    public void leftCentredTextSitsInTheMiddle() throws Exception {
        Object painting = Painting.lock();
        Environment.create("label_slip", (byte) 0, true);
        Label label = new Label(Environment.find("label_slip"), 0, new int[36], "centred");
        label.setBounds(0, 0, 100, 60);
        label.configure("HHH", false, 0xFF0000, 0, 6);
        Image image = Image.createImage(GameMain.viewWidth, GameMain.viewHeight);
        synchronized (painting) {
            Fonts.screen = image.getGraphics();
            label.update();
        }

        int[] px = new int[20 * 60];
        // Reads the left 20 columns over rows 0 to 59 in row order, so i / 20 is the row of pixel
        // i.
        image.getRGB(px, 0, 20, 0, 0, 20, 60);
        // Start values that any non-white pixel overrides: top falls to the first inked row and
        // bottom rises to the last.
        int top = 60, bottom = -1;
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
                top = Math.min(top, i / 20);
                bottom = i / 20;
            }
        // With a font 16 px high, for example, the centred band runs from row (60 - 16) / 2 = 22
        // to row 37.
        int textTop = (60 - label.font.getHeight()) / 2;
        assertTrue(top + "-" + bottom, top >= textTop && bottom >= top && bottom < textTop + label.font.getHeight());
    }

    /** Truncated text fits the label, so an active label has nothing to scroll. */
    @Test
    public void truncatedTextStopsScrolling() throws Exception {
        // Nothing is drawn here, so the painting lock is not taken.
        Environment.create("label_slip", (byte) 0, true);
        Label label = new Label(Environment.find("label_slip"), 0, new int[36], "truncated");
        label.configure("Hi", false, 0xFF0000, 0, 20);
        label.setBounds(0, 0, 60, 20);
        label.setTruncate(true, 60);
        label.setActive(true);

        label.setText("A line far too wide for sixty pixels");

        assertFalse(label.isBusy());
    }
}
