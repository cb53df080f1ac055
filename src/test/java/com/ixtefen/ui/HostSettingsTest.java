/*
 * Checks the host settings layer that adds a game speed row and a camera zoom row to the system
 * option menu, keeps them as a "tick zoom" text record in the demo_host record store, and patches
 * that menu's ETF bytes. freshStart saves the HostSettings static fields it touches and the stored
 * record, then resets them to a start with nothing saved; restore puts them back afterwards. The
 * click tests call pause() so that each accepted click lies more than 350 ms after the one before.
 * The patch tests build ETF files from a Preset with bodies() and etf(), then compare patchEtf's
 * output with a file built by hand.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;

public class HostSettingsTest {

    /**
     * Only this menu name gets the two extra rows and the byte patch; rowCount and patchEtf leave
     * any other name alone.
     */
    private static final String MENU = "ui_system_option";
    /**
     * Label prefixes: rowLabel appends the value and a closing parenthesis, as in SPEED + "40ms)".
     */
    private static final String SPEED = "T\u1ed1c \u0111\u1ed9 game(";
    private static final String CAMERA = "Camera xa/g\u1ea7n(";
    /**
     * Appended to the camera label while the saved zoom differs from the applied zoom.
     */
    private static final String RESTART = " - m\u1edf l\u1ea1i game";

    /** The two presets, in the GAPS §3 field order. */
    private static final Preset P1 = new Preset(25, 27, 525, 1758, 61, 15, 975, 100, 234, 30, 37, 524, 1077, 46, 47, 4192);
    /**
     * P2 has secondJumpOffset -1, so only one jump target is written and rewritten; P1 has two.
     */
    private static final Preset P2 = new Preset(8, 10, 326, 1363, 61, 12, 710, -1, 0, 30, 37, 325, 806, 26, 27, 4183);

    /**
     * Saved before each test and restored after it, because these are static and would otherwise
     * carry over from one test to the next.
     */
    private String savedRecord;
    private Object savedTick, savedZoom, savedLoaded, savedApplied;
    private int savedMillis;

    @Before
    public void freshStart() throws Exception {
        Emulator.start();
        savedRecord = stored();
        savedTick = get("tick");
        savedZoom = get("zoom");
        savedLoaded = get("loaded");
        savedApplied = get("appliedZoom");
        savedMillis = GameMain.MILLIS_PRE_UPDATE;
        // as after a start with nothing saved
        startWith(null);
        // The read makes HostSettings load from the now empty store, so every test starts from the
        // defaults.
        HostSettings.savedTick();
        // With applied zoom 1.0, the camera label shows the restart hint only away from 1.0.
        HostSettings.setAppliedZoom(1.0);
        // Matches the default tick 40, the value the first speed click steps from.
        GameMain.MILLIS_PRE_UPDATE = 40;
        HostSettings.setPointerDown(false);
        // Base 3 puts the speed row at index 3 and the camera row at index 4, the rows the click
        // tests use.
        HostSettings.rowCount(MENU, 3);
        // Keeps a click accepted in an earlier test from making this test's first click too soon.
        pause();
    }

    @After
    public void restore() throws Exception {
        // Released first so no pointer hold carries into the next test.
        HostSettings.setPointerDown(false);
        set("tick", savedTick);
        set("zoom", savedZoom);
        set("loaded", savedLoaded);
        set("appliedZoom", savedApplied);
        GameMain.MILLIS_PRE_UPDATE = savedMillis;
        // With a null saved record this leaves no store at all, as before the test.
        store(savedRecord);
    }

    @Test
    public void speedRowTakesEffectNextPassAndIsSaved() throws Exception {
        // 40 is the largest speed option, so a click wraps it to the smallest, 1.
        assertTrue(HostSettings.rowClick(3)); // 40 wraps to 1
        pause();
        assertTrue(HostSettings.rowClick(3)); // 1 -> 5
        assertEquals(5, GameMain.MILLIS_PRE_UPDATE);
        assertEquals(SPEED + "5ms)", HostSettings.rowLabel(3));
        // The record is written at once as "tick zoom", and the zoom is still 1.0.
        assertEquals("5 1.0", stored());
        // Gives the game loop time to start using the new tick before passes are counted.
        Thread.sleep(100);
        int before = GameMain.tick;
        Thread.sleep(500);
        int passes = GameMain.tick - before;
        // at 40 ms a pass this would be about 12
        assertTrue("passes " + passes, passes >= 30);
    }

    @Test
    public void zoomRowCyclesIsSavedAndHintsRestartUntilBackAtApplied() throws Exception {
        assertEquals(CAMERA + "1.0x)", HostSettings.rowLabel(4));
        // Six clicks make a full cycle: up to 2.0, wrap to 0.6, then back to 1.0.
        String[] cycle = { "1.25", "1.5", "2.0", "0.6", "0.8", "1.0" };
        for (int i = 0; i < cycle.length; i++) {
            // Without the pause, the click would fall within 350 ms of the previous one and be
            // ignored.
            pause();
            assertTrue(HostSettings.rowClick(4));
            assertEquals(Float.parseFloat(cycle[i]), HostSettings.savedZoom(), 0.001);
            // The speed part stays 40 because only the zoom row is clicked.
            assertEquals("40 " + cycle[i], stored());
            // The hint is shown whenever the saved zoom differs from the applied 1.0.
            String hint = cycle[i].equals("1.0") ? "" : RESTART;
            assertEquals(CAMERA + cycle[i] + "x" + hint + ")", HostSettings.rowLabel(4));
            // applied only at the next start
            assertEquals(1.0, GameMain.zoom, 0.0);
        }
    }

    @Test
    public void onlyTheOptionMenuGetsTheTwoRows() {
        // For another menu the count comes back unchanged.
        assertEquals(5, HostSettings.rowCount("ui_other", 5));
        assertEquals(7, HostSettings.rowCount(MENU, 5));
        assertEquals(SPEED + "40ms)", HostSettings.rowLabel(5));
        assertEquals(CAMERA + "1.0x)", HostSettings.rowLabel(6));
        // Indexes outside base and base + 1 have empty labels, and clicks on them return false and
        // change nothing.
        assertEquals("", HostSettings.rowLabel(4));
        assertEquals("", HostSettings.rowLabel(7));
        assertFalse(HostSettings.rowClick(4));
        assertFalse(HostSettings.rowClick(7));
        assertEquals(40, GameMain.MILLIS_PRE_UPDATE);
    }

    @Test
    public void clicksAre350MsApartAndCountOncePerHold() throws Exception {
        // 12 is not a speed option.
        HostSettings.setTick(12);
        pause();
        assertTrue(HostSettings.rowClick(3));
        assertEquals(15, GameMain.MILLIS_PRE_UPDATE); // not an option: next larger one
        // Still reported as handled, but within 350 ms the value is not stepped.
        assertTrue(HostSettings.rowClick(3));
        assertEquals(15, GameMain.MILLIS_PRE_UPDATE); // too soon
        pause();
        // While the pointer is down, only the first click of the hold counts.
        HostSettings.setPointerDown(true);
        assertTrue(HostSettings.rowClick(3));
        assertEquals(20, GameMain.MILLIS_PRE_UPDATE);
        pause();
        // More than 350 ms has passed, yet this click is still ignored because the hold has not
        // ended.
        assertTrue(HostSettings.rowClick(3));
        assertEquals(20, GameMain.MILLIS_PRE_UPDATE); // same hold
        HostSettings.setPointerDown(false);
        // No pause is needed here, because the last accepted click came before the previous pause.
        HostSettings.setPointerDown(true);
        assertTrue(HostSettings.rowClick(3));
        assertEquals(25, GameMain.MILLIS_PRE_UPDATE); // a new hold counts again
    }

    @Test
    public void savedSettingsAreReadBackClampedOrDefaulted() throws Exception {
        // No record gives the defaults, 40 and 1.0.
        assertLoads(null, 40, 1.0f);
        assertLoads("25 1.5", 25, 1.5f);
        // A record with only a tick keeps the default zoom.
        assertLoads("12", 12, 1.0f);
        // Values below range are raised to the minimum, 1 ms and 0.6.
        assertLoads("0 0.1", 1, 0.6f);
        // Values above range are lowered to the maximum, 200 ms and 2.0.
        assertLoads("500 9", 200, 2.0f);
        // An unreadable tick gives both defaults, even though 1.5 would be valid; an unreadable
        // zoom alone keeps the tick.
        assertLoads("abc 1.5", 40, 1.0f);
        assertLoads("30 x", 30, 1.0f);
        // setTick clamps the same way, applies the result to GameMain, and saves it with the
        // current zoom.
        HostSettings.setTick(500);
        assertEquals(200, GameMain.MILLIS_PRE_UPDATE);
        assertEquals("200 1.0", stored());
    }

    @Test
    public void optionMenuOfEitherPresetGetsTheRowCode() throws Exception {
        // P1 is built with an ST block and P2 without one, so both file shapes are covered.
        assertPatched(P1, true);
        assertPatched(P2, false);
    }

    @Test
    public void bytesThatMatchNoPresetComeBackUnchanged() throws Exception {
        // A well-formed P2 file, used to check the cases that must pass through unchanged.
        byte[] good = etf(bodies(P2), false, 0x4354, 0);
        // The same array is returned, not a copy.
        assertSame(good, HostSettings.patchEtf("ui_other", good));
        assertNull(HostSettings.patchEtf(MENU, null));

        byte[][] b = bodies(P2);
        // Each case changes one checked byte or length, so the file matches neither preset and
        // must come back as the same, untouched array.
        b[P2.jumpEntry][P2.jumpOffset + 2]++;
        assertUnchanged(etf(b, false, 0x4354, 0)); // first jump target
        b = bodies(P1);
        b[P1.jumpEntry][P1.secondJumpOffset + 1]++;
        assertUnchanged(etf(b, true, 0x4354, 0)); // second jump target
        b = bodies(P2);
        b[P2.hookEntry][P2.hookOffset + 4]++;
        assertUnchanged(etf(b, false, 0x4354, 0)); // hook bytes
        b = bodies(P2);
        b[P2.jumpEntry] = new byte[P2.jumpEntryLength + 1];
        assertUnchanged(etf(b, false, 0x4354, 0)); // lengths of neither preset
        assertUnchanged(etf(bodies(P2), false, 0x4354, 1)); // CT length off
        assertUnchanged(etf(bodies(P2), false, 0x4355, 0)); // no CT block
        // A file cut at half its length.
        byte[] cut = new byte[good.length / 2];
        System.arraycopy(good, 0, cut, 0, cut.length);
        assertUnchanged(cut);
    }

    /**
     * Builds the expected output by hand: the hook body has seven bytes replaced and 26 appended,
     * and the jump body has its targets rewritten and 22 appended.
     */
    private static void assertPatched(Preset p, boolean st) throws IOException {
        byte[][] b = bodies(p);
        byte[] in = etf(b, st, 0x4354, 0);
        // The copy shows that patchEtf writes its result to a new array and leaves its input as it
        // was.
        byte[] copy = in.clone();
        byte[] out = HostSettings.patchEtf(MENU, in);
        assertArrayEquals(copy, in);
        // 48 = 26 bytes on the hook body + 22 on the jump body.
        assertEquals(in.length + 48, out.length);

        byte[] hook = new byte[p.hookEntryLength + 26];
        System.arraycopy(b[p.hookEntry], 0, hook, 0, p.hookEntryLength);
        // hook span -> jump to the appended code, 4 fillers
        byte[] jumpOut = { 33, hi(p.hookEntryLength), lo(p.hookEntryLength), 37, 37, 37, 37 };
        System.arraycopy(jumpOut, 0, hook, p.hookOffset, 7);
        // hookEntryLength + 16 addresses byte 16 of this block, where the original seven hook
        // bytes are repeated before the jump to resumeOffset.
        byte[] patchB = { 61, 0, 0, 0, (byte) p.firstPushValue, 39, 87, (byte) 0x91, 1, 1, 35,
            hi(p.hookEntryLength + 16), lo(p.hookEntryLength + 16), 33, hi(p.exitOffset), lo(p.exitOffset),
            61, 0, 0, 0, (byte) p.hookPushValue, 53, 0, 33, hi(p.resumeOffset), lo(p.resumeOffset) };
        System.arraycopy(patchB, 0, hook, p.hookEntryLength, 26);

        byte[] jump = new byte[p.jumpEntryLength + 22];
        System.arraycopy(b[p.jumpEntry], 0, jump, 0, p.jumpEntryLength);
        // relative to jumpOffset + jumpBase, landing on the appended code
        int rel = p.jumpEntryLength - p.jumpOffset - p.jumpBase;
        jump[p.jumpOffset + 1] = hi(rel);
        jump[p.jumpOffset + 2] = lo(rel);
        if (p.secondJumpOffset >= 0) {
            jump[p.secondJumpOffset] = hi(rel);
            jump[p.secondJumpOffset + 1] = lo(rel);
        }
        byte[] patchA = { 0x1B, 0, 0, 0, 0, 39, 87, (byte) 0x90, 1, 1, 36, 1, hi(p.callArgument), lo(p.callArgument),
            28, 0, 0, 0, 2, 33, hi(p.returnOffset), lo(p.returnOffset) };
        System.arraycopy(patchA, 0, jump, p.jumpEntryLength, 22);

        // etf() recomputes the entry, CT and total lengths from these longer bodies.
        b[p.hookEntry] = hook;
        b[p.jumpEntry] = jump;
        // same file with the new bodies, so also new entry, CT and total lengths
        assertArrayEquals(etf(b, st, 0x4354, 0), out);
    }

    /**
     * Both the identity of the returned array and the unchanged contents of the input are checked.
     */
    private static void assertUnchanged(byte[] in) {
        byte[] copy = in.clone();
        assertSame(in, HostSettings.patchEtf(MENU, in));
        assertArrayEquals(copy, in);
    }

    /** CT bodies of the preset's shape: one entry past the jump entry, small filler bodies elsewhere. */
    private static byte[][] bodies(Preset p) {
        // jumpEntry + 2 entries leave one entry after the jump entry; in both presets hookEntry
        // comes before jumpEntry.
        byte[][] b = new byte[p.jumpEntry + 2][];
        for (int n = 0; n < b.length; n++) {
            // Filler bodies are 1 to 5 bytes long, and the n + 7i fill keeps each body different
            // from the others.
            b[n] = new byte[n == p.hookEntry ? p.hookEntryLength : n == p.jumpEntry ? p.jumpEntryLength : 1 + n % 5];
            for (int i = 0; i < b[n].length; i++)
                b[n][i] = (byte) (n + i * 7);
        }
        // patchEtf looks for these bytes at hookOffset.
        byte[] hookBytes = { 61, 0, 0, 0, (byte) p.hookPushValue, 53, 0 };
        System.arraycopy(hookBytes, 0, b[p.hookEntry], p.hookOffset, 7);
        byte[] jump = b[p.jumpEntry];
        // Targets are big-endian; the first is written after the byte at jumpOffset, the second at
        // secondJumpOffset itself.
        jump[p.jumpOffset + 1] = hi(p.jumpTarget);
        jump[p.jumpOffset + 2] = lo(p.jumpTarget);
        if (p.secondJumpOffset >= 0) {
            jump[p.secondJumpOffset] = hi(p.secondJumpTarget);
            jump[p.secondJumpOffset + 1] = lo(p.secondJumpTarget);
        }
        return b;
    }

    /**
     * An ETF file (PROTOCOL §8.7): 16-byte header, a short and a long (2-byte length) string, total
     * length, optional ST block, the block tagged ctTag with these bodies (CT length off by ctError),
     * then trailing bytes.
     */
    private static byte[] etf(byte[][] bodies, boolean st, int ctTag, int ctError) throws IOException {
        // Each CT entry is a byte k = n % 3, then k + 2 zero bytes, a 4-byte body length and the
        // body, so entry headers are 7 to 9 bytes long.
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(ct);
        for (int n = 0; n < bodies.length; n++) {
            int k = n % 3;
            c.writeByte(k);
            c.write(new byte[k + 2]);
            c.writeInt(bodies[n].length);
            c.write(bodies[n]);
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(rest);
        // ST block: its tag, a zero short, a length of 3 and three bytes.
        if (st) {
            r.writeShort(0x5354);
            r.writeShort(0);
            r.writeShort(3);
            r.write(new byte[] { 9, 9, 9 });
        }
        // CT header: the tag, the entry count, then the byte length with ctError added.
        r.writeShort(ctTag);
        r.writeShort(bodies.length);
        r.writeInt(ct.size() + ctError);
        ct.writeTo(r);
        // Trailing bytes after the CT block, which must be carried over unchanged.
        r.write(new byte[] { 'E', 'N', 'D', '!' });

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.write(new byte[16]);
        // The short string has a one-byte length, then UTF-16 characters at two bytes each.
        a.writeByte(MENU.length());
        a.writeChars(MENU);
        // 130 characters is over 127, so the length is written as a short with the top bit set:
        // 0x8000 | 130 = 0x8082.
        String longText = new String(new char[130]).replace('\0', 'x');
        a.writeShort(0x8000 | longText.length());
        a.writeChars(longText);
        // Length of everything after this field: the ST and CT blocks and the trailing bytes.
        a.writeInt(rest.size());
        rest.writeTo(a);
        return all.toByteArray();
    }

    private static void assertLoads(String record, int tick, float zoom) throws Exception {
        startWith(record);
        // The record is used as the assertion message, to name the failing case.
        assertEquals(record, tick, HostSettings.savedTick());
        assertEquals(record, zoom, HostSettings.savedZoom(), 0.001);
    }

    /** Settings as at a start of the program with this record in demo_host (null: none). */
    private static void startWith(String record) throws Exception {
        // Setting loaded to false makes the next read parse the record again.
        store(record);
        set("tick", Integer.valueOf(40));
        set("zoom", Float.valueOf(1.0f));
        set("loaded", Boolean.FALSE);
    }

    private static String stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("demo_host", true);
        try {
            // Record id 1 is the first record added; an empty store gives null.
            return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1), "UTF-8");
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void store(String record) throws Exception {
        try {
            // The whole store is deleted so the next open starts empty; the exception thrown when
            // there is no store is ignored.
            RecordStore.deleteRecordStore("demo_host");
        } catch (Exception e) {
            // none yet
        }
        // A null record leaves no store, and stored() then creates an empty one and returns null.
        if (record != null) {
            RecordStore rs = RecordStore.openRecordStore("demo_host", true);
            byte[] data = record.getBytes("UTF-8");
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
    }

    /**
     * Reads a private static field of HostSettings, so the target object is null.
     */
    private static Object get(String name) throws Exception {
        Field f = HostSettings.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = HostSettings.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Longer than the 350 ms between accepted clicks. */
    private static void pause() throws InterruptedException {
        // 360 ms gives a 10 ms margin over the 350 ms gap.
        Thread.sleep(360);
    }

    /**
     * The high and low bytes of a 16-bit value, as written into CT bodies; 1682 gives 6 and 146.
     */
    private static byte hi(int v) {
        return (byte) (v >> 8);
    }

    private static byte lo(int v) {
        return (byte) v;
    }

    /**
     * Offsets and lengths inside the CT bodies that patchEtf checks and rewrites, along with the
     * values placed there.
     */
    private static final class Preset {
        final int hookEntry, jumpEntry, hookEntryLength, jumpEntryLength, jumpOffset, jumpBase, jumpTarget;
        final int secondJumpOffset, secondJumpTarget, hookOffset, resumeOffset, exitOffset, returnOffset;
        final int hookPushValue, firstPushValue, callArgument;

        /**
         * Values are taken in the order of the field declarations, so every preset needs exactly
         * 16.
         */
        Preset(int... v) {
            hookEntry = v[0];
            jumpEntry = v[1];
            hookEntryLength = v[2];
            jumpEntryLength = v[3];
            jumpOffset = v[4];
            jumpBase = v[5];
            jumpTarget = v[6];
            secondJumpOffset = v[7];
            secondJumpTarget = v[8];
            hookOffset = v[9];
            resumeOffset = v[10];
            exitOffset = v[11];
            returnOffset = v[12];
            hookPushValue = v[13];
            firstPushValue = v[14];
            callArgument = v[15];
        }
    }
}
