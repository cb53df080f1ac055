package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;

public class MenuCanvasTest extends ScreenTestBase {

    /** The left soft key on the game canvas, through the device, opens the menu, painted. */
    private static MenuCanvas openMenu() throws Exception {
        ScreenProbe.backToGame();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-6);
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() instanceof MenuCanvas));
        MenuCanvas menu = (MenuCanvas) GameMain.display.getCurrent();
        menu.repaint();
        menu.serviceRepaints();
        return menu;
    }

    private static void awaitCurrent(Class screen) throws Exception {
        assertTrue(screen.getName(), Emulator.await(() -> screen.isInstance(GameMain.display.getCurrent())));
    }

    /** Top y of the third row: a row's fill starts just below its frame line at x = 8. */
    private static int thirdRowTop() throws Exception {
        BufferedImage img = Emulator.screen();
        int found = 0;
        for (int y = 1; y < img.getHeight(); y++) {
            int c = img.getRGB(8, y) & 0xFFFFFF;
            if ((img.getRGB(8, y - 1) & 0xFFFFFF) == 0x8B5A2B && (c == 0xFBF1DC || c == 0xF6D68A)
                    && ++found == 3)
                return y;
        }
        throw new AssertionError("rows not drawn");
    }

    @Test
    public void softKeyOpensMenuWhoseDigitsTapsAndArrowsOpenTheirRows() throws Exception {
        openMenu().keyPressed('2');
        awaitCurrent(MeridianCanvas.class);

        MenuCanvas menu = openMenu();
        menu.pointerPressed(40, thirdRowTop() + 5);
        awaitCurrent(RestoreCanvas.class);

        // Up from the first row wraps to the auto-attack row, then up again to "Mở rộng túi / kho".
        menu = openMenu();
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        awaitCurrent(WarehouseCanvas.class);
    }

    @Test
    public void aTapBelowTheLastDrawnRowOpensNothing() throws Exception {
        MenuCanvas menu = openMenu();
        int rows = (Integer) ScreenProbe.field(menu, "visibleRows");
        int y = (Integer) ScreenProbe.field(menu, "listTop") + rows * (Integer) ScreenProbe.field(menu, "rowStride") + 2;
        assertTrue(rows < 8);
        menu.pointerPressed(40, y);
        assertEquals(0, ScreenProbe.field(menu, "selected"));
    }

    @Test
    public void zeroAndRightSoftKeyReturnToTheGame() throws Exception {
        openMenu().keyPressed('0');
        awaitCurrent(GameMain.class);
        openMenu().keyPressed(-7);
        awaitCurrent(GameMain.class);
    }

    @Test
    public void chargeRowFiresItsEventOnceTheGameIsBack() throws Exception {
        openMenu().keyPressed('6');
        awaitCurrent(TopUpCanvas.class);

        // The event fired once: leaving the menu again does not reopen the top-up screen.
        openMenu().keyPressed('0');
        Thread.sleep(500);
        assertSame(GameMain.instance, GameMain.display.getCurrent());
    }
}
