/*
 * Drives the top-up canvas against the test endpoint: a rates answer replaces the cards,
 * confirming a card creates an order whose QR image and code come from the endpoint, the screen
 * then polls the order's status until it is paid, and the star and zero keys leave for the shop
 * event or the game. setUp enters the world and keeps the QrPayments tables, and tearDown puts
 * them back, so amounts one test's rates install don't reach the next. The class does not extend
 * ScreenTestBase, so each test leaves the screen itself.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.vm.Environment;

public class TopUpCanvasTest {

    private int[][] builtIn;

    @Before
    public void setUp() throws Exception {
        ScreenProbe.enter();
        builtIn = new int[][] { QrPayments.vndValues, QrPayments.nbValues, QrPayments.xuValues };
    }

    @After
    public void tearDown() {
        QrPayments.vndValues = builtIn[0];
        QrPayments.nbValues = builtIn[1];
        QrPayments.xuValues = builtIn[2];
    }

    @Test
    public void chargeEventOrdersPollsAndLeavesThroughShopOrBack() throws Exception {
        // Three cards; the second, 50.000đ, costs 2.600 NB or gives 210.000 xu, the values checked
        // after the currency switch.
        TestEndpoint.answer("rates", "{\"ok\":1,\"rates\":[{\"vnd\":20000,\"nb\":1000,\"xu\":80000},"
                + "{\"vnd\":50000,\"nb\":2600,\"xu\":210000},{\"vnd\":100000,\"nb\":5500,\"xu\":450000}]}");
        // The QR link points back at this endpoint's qr action, so the image fetch is recorded
        // too; expiresIn 300 is why the countdown starts at 5:00.
        TestEndpoint.answer("create", "{\"noiDung\":\"NAP TESTER 77\",\"reward\":210000,\"qrImage\":\"http://127.0.0.1:"
                + TestEndpoint.port() + "/qrnap?action=qr&transId=T77\",\"transId\":\"T77\",\"expiresIn\":300}");
        TestEndpoint.answer("qr", WorldFixture.png(40, 40, Color.BLUE));
        // Status 0 keeps the order pending, so the first polls change nothing on screen.
        TestEndpoint.answer("check", "{\"ok\":1,\"status\":0}");
        TopUpCanvas c = openCharge();
        // the rates replace the cards' amounts and prices from the loader's thread
        // and the probe paints only once the new amounts are in, so each card it draws has a price
        assertTrue(Emulator.await(() -> TopUpCanvas.getAmounts(c).length == 3
                && ScreenProbe.texts(c).contains("1. 20.000đ|1.000 NB|2. 50.000đ|2.600 NB|3. 100.000đ|5.500 NB|")));

        // The pound key switches the cards to xu, so card 2 now shows its xu reward instead of its
        // NB price.
        c.keyPressed(Canvas.KEY_POUND);
        assertTrue(ScreenProbe.texts(c).contains("2. 50.000đ|210.000 xu|"));
        // 6 moves the selection from the first card to the second; 8 then finds no card below and
        // leaves it there, hence index 1.
        c.keyPressed(Canvas.KEY_NUM6);
        c.keyPressed(Canvas.KEY_NUM8); // no card below the second one
        assertEquals(1, TopUpCanvas.getSelectedIndex(c));
        // 5 confirms the selected card, sending the create request for 50000 in xu asserted below.
        c.keyPressed(Canvas.KEY_NUM5);
        // the order's expiry time is set last, after the QR image and the code
        assertTrue(Emulator.await(() -> TopUpCanvas.getQrImage(c) != null && TopUpCanvas.getOrderCode(c) != null
                && TopUpCanvas.getExpiryTime(c) > 0));
        assertTrue(TestEndpoint.requests.contains("action=create&cur=xu&amount=50000&player=Tester"));
        assertTrue(TestEndpoint.requests.contains("action=qr&transId=T77"));
        assertEquals(40, TopUpCanvas.getQrImage(c).getWidth());
        // The order view draws the code, the amount against its reward and the time left; 300 s
        // minus the few seconds spent reads 5:00 or 4:40 to 4:59.
        assertTrue(ScreenProbe.texts(c).matches(".*\\|NAP TESTER 77\\|50\\.000đ -> 210\\.000 xu\\|Còn (4:[45]\\d|5:00)\\|.*"));

        // a pending answer keeps the countdown; a paid one (test endpoint only) shows success
        assertTrue(waitUp(10000, () -> TestEndpoint.requests.contains("action=check&transId=T77")));
        // Gives the screen time to handle the pending answer before checking it set no status and
        // kept the countdown.
        Thread.sleep(200);
        assertNull(TopUpCanvas.getStatusText(c));
        assertTrue(ScreenProbe.texts(c).contains("|Còn 4:"));
        // From now on a check reports paid, which the next poll turns into the success text.
        TestEndpoint.answer("check", "{\"ok\":1,\"status\":1}");
        assertTrue(waitUp(10000, () -> TopUpCanvas.getStatusText(c) != null));
        assertTrue(ScreenProbe.texts(c).contains("|NẠP THÀNH CÔNG! Đã cộng vào tài khoản.|"));

        // 5 on the finished order drops the QR and goes back to the cards, still in xu.
        c.keyPressed(Canvas.KEY_NUM5);
        assertNull(TopUpCanvas.getQrImage(c));
        assertTrue(ScreenProbe.texts(c).contains("2. 50.000đ|210.000 xu|"));

        // The wait below compares against this reference to tell that the star key opened a new
        // shop environment.
        Environment shopBefore = Environment.find("ui_shop4i");
        c.keyPressed(Canvas.KEY_STAR);
        assertTrue(Emulator.await(() -> Environment.find("ui_shop4i") != shopBefore));
        assertEquals("21,18,19,20,17,69,-2010", ScreenProbe.params(Environment.find("ui_shop4i")));
        ScreenProbe.awaitGame();

        // A fresh charge screen left with 0 shows that key returns straight to the game.
        TopUpCanvas again = openCharge();
        again.keyPressed(Canvas.KEY_NUM0);
        ScreenProbe.awaitGame();
    }

    @Test
    public void anEmptyCreateAnswerShowsTheFailureAndKeepsTheCards() throws Exception {
        // An empty rates answer keeps the built-in cards, whose first is ordered below as 10000 in
        // nb.
        TestEndpoint.answer("rates", "{}");
        // ok 0 with no order fields fails the create: no QR, and the confirm label comes back.
        TestEndpoint.answer("create", "{\"ok\":0}");
        TopUpCanvas c = openCharge();
        c.keyPressed(Canvas.KEY_NUM1);
        // the message, and ordering enabled again
        assertTrue(Emulator.await(() -> ScreenProbe.texts(c)
                .matches(".*\\|5 Xác nhận\\|.*\\|Không gọi được máy chủ nạp, thử lại sau\\.\\|.*")));
        assertTrue(TestEndpoint.requests.contains("action=create&cur=nb&amount=10000&player=Tester"));
        assertNull(TopUpCanvas.getQrImage(c));
        c.keyPressed(-7);
        ScreenProbe.awaitGame();
    }

    @Test
    public void withoutItsOwnHostTheTopUpCallsTheAddOnsHost() throws Exception {
        // Kept so finally can restore it; counting rates requests first lets the wait see a new
        // one.
        String own = System.getProperty("acme.qrhost");
        int sent = TestEndpoint.count("action=rates");
        // TestEndpoint sets both host properties, so with this one cleared only minhchau.qrhost
        // still leads to the endpoint, and a new rates request proves the fallback.
        System.clearProperty("acme.qrhost");
        try {
            TopUpCanvas c = openCharge();
            assertTrue(Emulator.await(() -> TestEndpoint.count("action=rates") > sent));
            c.keyPressed(Canvas.KEY_NUM0);
            ScreenProbe.awaitGame();
        } finally {
            System.setProperty("acme.qrhost", own);
        }
    }

    /**
     * Opens the charge screen as the menu's row 6 does (the "ui_charge" event once the game is back)
     * and waits until the device has drawn its first card selected: keys act on the cards drawn.
     */
    private static TopUpCanvas openCharge() throws Exception {
        // shown waits for a new TopUpCanvas to be current, not one left from an earlier test.
        TopUpCanvas c = ScreenProbe.shown(TopUpCanvas.class, VipUtil::requestChargeScreen);
        assertTrue(Emulator.await(() -> Emulator.rgb(Emulator.screen(), 8, 60) == 0xF6D68A));
        return c;
    }

    /**
     * Polls every 20 ms until the condition holds or the deadline passes, returning false so
     * assertTrue fails; the caller picks the deadline, 10 s for the screen's own status polls.
     */
    private static boolean waitUp(long millis, Emulator.Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }
}
