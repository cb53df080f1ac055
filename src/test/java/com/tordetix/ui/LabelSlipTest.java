package com.tordetix.ui;

import static org.junit.Assert.assertEquals;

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
        label.clipBox = new int[] { 0xFF0000 };
        Image image = Image.createImage(GameMain.viewWidth, GameMain.viewHeight);
        synchronized (painting) {
            Fonts.screen = image.getGraphics();
            label.update();
        }

        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 50, 70, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }
}
