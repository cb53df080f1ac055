/*
 * Links the attendant bag exchange with the script UI. sendOpenRequest records the wanted
 * attendant index and sends opcode 2052. readBagPacket decodes the 2053 reply into an IndexedCache
 * of int rows keyed by each row's first int. showPendingBag then publishes that cache on the game
 * world and opens ui_attendant_equip. These calls share static state: pendingIndex, openIndex,
 * pendingBag, pendingNames and the object-id counter. showPendingBag does nothing until
 * readBagPacket has staged a bag. Strings and nested tables reach the script VM only as ids
 * registered in ScriptVm.objectTable.
 */
package com.ixtefen.ui;

import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.Structure;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;
import com.tordetix.cache2.IndexedCache;

/**
 * Requests attendant data with opcode 2052, reads the 2053 reply into the
 * vmDataAttendantBag table and opens ui_attendant_equip for the requested
 * (or currently open) attendant.
 */
public final class AttendantBagUi {

    // ----------------------------------------------------------------
    // Packet frame constants
    // ----------------------------------------------------------------
    /** Request opcode. */
    public static final int OPCODE_REQUEST = 2052;   // 0x0804
    /** Bit 30, added to the attendant index for the proc id. */
    public static final int OFFSET_FLAG = 1 << 30;   // 0x40000000
    /** Server response opcode. */
    public static final int OPCODE_RESPONSE = 2053;  // 0x0805

    private static final String BAG_KEY = "vmDataAttendantBag";
    private static final String PROC_KEY = "attendant_proc_2011_gzl";
    private static final String UI_KEY = "ui_attendant_equip";

    /**
     * Row sizes are 34 ints per attendant and 77 ints per equipment item, with up to 10 items per
     * attendant.
     */
    private static final int SLOT_COUNT = 34;
    private static final int EQUIP_SLOT_COUNT = 77;
    private static final int EQUIP_ENTRY_COUNT = 10;

    private static final int IDX_ZERO = 0;
    private static final int IDX_TWO = 2;
    private static final int IDX_FOUR = 4;
    private static final int IDX_FIVE = 5;
    private static final int IDX_SIX = 6;
    private static final int IDX_SEVEN = 7;
    private static final int IDX_EIGHT = 8;
    private static final int IDX_NINE = 9;
    private static final int IDX_TEN = 10;
    private static final int IDX_ELEVEN = 11;
    private static final int IDX_FIFTEEN = 15;
    private static final int IDX_SIXTEEN = 16;
    private static final int IDX_SEVENTEEN = 17;
    private static final int IDX_EIGHTEEN = 18;
    private static final int IDX_NINETEEN = 19;
    private static final int IDX_TWENTY = 20;
    private static final int IDX_TWENTY_ONE = 21;
    private static final int IDX_TWENTY_TWO = 22;
    private static final int IDX_TWENTY_SIX = 26;
    private static final int IDX_THIRTY_THREE = 33;

    private static final int EQUIP_IDX_ZERO = 0;
    private static final int EQUIP_IDX_ONE = 1;
    private static final int EQUIP_IDX_TWO = 2;
    private static final int EQUIP_IDX_FOUR = 4;
    private static final int EQUIP_IDX_FIVE = 5;
    private static final int EQUIP_IDX_SIX = 6;
    private static final int EQUIP_IDX_NINE = 9;
    private static final int EQUIP_IDX_TWENTY_SEVEN = 27;
    private static final int EQUIP_IDX_FIFTY_EIGHT = 58;
    private static final int EQUIP_IDX_FIFTY_NINE = 59;

    /**
     * First id handed out by registerObject; readBagPacket resets the counter to this value for
     * every reply.
     */
    private static final int OBJECT_ID_BASE = 0x00F00000;

    /**
     * Each registerObject call takes the current value and then increments it, so the first three
     * registrations after a reset get 0x00F00000, 0x00F00001 and 0x00F00002.
     */
    private static int nextObjectId = OBJECT_ID_BASE;
    /**
     * Attendant index asked for by the last sendOpenRequest, or -1 when none is waiting. It is
     * cleared on send failure, on read failure and when showPendingBag consumes it.
     */
    private static int pendingIndex = -1;
    /** Last slot opened; reused when a reply arrives while the UI is still open. */
    private static int openIndex = -1;
    /**
     * Bag decoded by readBagPacket and not yet shown; showPendingBag takes it and sets this back
     * to null.
     */
    private static IndexedCache pendingBag;
    /**
     * Names from the same reply as pendingBag, in packet order, so names[index] becomes the title
     * for the attendant at that position.
     */
    private static String[] pendingNames;

    private AttendantBagUi() {}

    private static boolean isAttendantUiOpen() {
        Environment env = Environment.find(UI_KEY);
        // The UI counts as open only when an environment is registered under the UI key and
        // reports not closed; a missing environment counts as closed.
        return env != null && !env.isClosed();
    }

    private static void closeAttendantUi() {
        Environment env = Environment.find(UI_KEY);
        if (env != null) {
            // Hides and then disposes the existing screen so the next Environment.open starts
            // fresh; does nothing when none is registered.
            env.hide();
            env.dispose();
        }
    }

    private static int registerObject(Object value) {
        // Null values get id 0 and are not stored, so a slot holding 0 refers to no object.
        if (value == null) return 0;
        int id = nextObjectId++;
        ScriptVm.objectTable.put(new Integer(id), value);
        return id;
    }

    // ----------------------------------------------------------------
    // Opcode 2052 request
    // ----------------------------------------------------------------
    public static void sendOpenRequest(int index) {
        // Recorded before sending so showPendingBag opens this index when the reply arrives. It is
        // reset to -1 if building or sending throws, so a later reply falls back to the open-UI
        // index.
        pendingIndex = index;
        try {
            // The request body is just the 4-byte attendant index.
            DataReader request = new DataReader(OPCODE_REQUEST, true);
            request.writeInt(index);
            request.finish();
            Fonts.send(request);
        } catch (Throwable t) {
            pendingIndex = -1;
            System.out.println("[tuytungtb] khong gui duoc 2052: " + t);
        }
    }

    // ----------------------------------------------------------------
    // Opcode 2053 reply
    // ----------------------------------------------------------------
    public static void readBagPacket(DataReader packet) {
        try {
            packet.readInt();
            // The entry count is one unsigned byte, so 0 to 255 attendants; masking turns a raw
            // byte of -1 into 255.
            int count = packet.readByte() & 0xff;
            // Ids restart at the base for every reply, so each reply's strings and tables are
            // numbered from 0x00F00000 again.
            nextObjectId = OBJECT_ID_BASE;
            IndexedCache bag = new IndexedCache();
            String[] names = new String[count];

            for (int i = 0; i < count; i++) {
                // Slots the packet never writes (1, 3, 12-14, 23-25 and 27-32) stay 0.
                int[] entry = new int[SLOT_COUNT];
                // Slot 0 is also the key the row is stored under, so two entries with the same
                // first int leave only the later one in the bag.
                entry[IDX_ZERO] = packet.readInt();

                names[i] = packet.readString();
                // Slot 2 holds the object id of the name string, not the string itself.
                entry[IDX_TWO] = registerObject(names[i]);

                entry[IDX_SIX] = packet.readInt();
                // Reads an int and stores the id of a label made from a fixed prefix plus that
                // number, e.g. 15 becomes "Cấp 15".
                entry[IDX_SEVEN] = registerObject("Cấp " + packet.readInt());
                // Wire order differs from slot order: slots 4 and 5 come after slot 6 and the
                // level label, so these reads must keep this sequence.
                entry[IDX_FOUR] = packet.readInt();
                entry[IDX_FIVE] = packet.readInt();

                entry[IDX_NINE] = packet.readInt();
                // Slots 8 and 9 share the same value.
                entry[IDX_EIGHT] = entry[IDX_NINE];

                entry[IDX_ELEVEN] = packet.readInt();
                // Slots 10 and 11 share the same value.
                entry[IDX_TEN] = entry[IDX_ELEVEN];

                entry[IDX_FIFTEEN] = packet.readInt();
                entry[IDX_SIXTEEN] = packet.readInt();
                entry[IDX_SEVENTEEN] = packet.readInt();
                entry[IDX_EIGHTEEN] = packet.readInt();
                entry[IDX_NINETEEN] = packet.readInt();
                entry[IDX_TWENTY] = packet.readInt();
                // Slot 26 is read between slots 20 and 21, again following wire order rather than
                // slot order.
                entry[IDX_TWENTY_SIX] = packet.readInt();
                entry[IDX_TWENTY_ONE] = packet.readInt();
                entry[IDX_TWENTY_TWO] = packet.readInt();

                // Slot 33 holds the id of the attached bag table.
                entry[IDX_THIRTY_THREE] = registerObject(readEquipmentBag(packet));

                bag.put(new Integer(entry[0]), entry);
            }

            // Names and bag are staged only after the whole reply parses; an exception part way
            // leaves the previously staged values untouched and only clears pendingIndex.
            pendingNames = names;
            pendingBag = bag;
        } catch (Throwable t) {
            pendingIndex = -1;
            System.out.println("[tuytungtb] loi doc goi 2053: " + t);
        }
    }

    public static void showPendingBag() {
        IndexedCache bag = pendingBag;
        // With nothing staged the call returns at once; clearing pendingBag before use means each
        // reply is shown at most once.
        if (bag == null) return;
        pendingBag = null;

        try {
            // The bag is published on the game world before any screen is opened.
            GameWorld.instance.setAttribute(BAG_KEY, bag);
            String[] names = pendingNames;
            // A pending request wins; otherwise the slot already on screen is refreshed if the UI
            // is still open; otherwise the result is -1. E.g. pendingIndex -1 with the UI open and
            // openIndex 3 reopens attendant 3 with the new data.
            int index = pendingIndex >= 0 ? pendingIndex
                    : (isAttendantUiOpen() ? openIndex : -1);
            pendingIndex = -1;
            // The index must fall inside this reply's names; -1 or an out-of-range index opens
            // nothing and forgets openIndex.
            if (index >= 0 && names != null && index < names.length) {
                openAttendantUi(index, names[index]);
            } else {
                openIndex = -1;
            }
        } catch (Throwable t) {
            // Any failure clears both indices, so a later reply opens nothing until a new request
            // is sent.
            pendingIndex = -1;
            openIndex = -1;
            System.out.println("[tuytungtb] loi mo man: " + t);
        }
    }

    private static IndexedCache readEquipmentBag(DataReader packet) {
        IndexedCache bag = new IndexedCache();
        for (int i = 0; i < EQUIP_ENTRY_COUNT; i++) {
            // Each of the 10 positions starts with a presence byte; a zero byte skips the position
            // without reading more, so the bag's keys can have gaps.
            if (packet.readByte() == 0) continue;
            // Slots 0, 5 and 27 are set to 1 for every present item, and slots not read here stay
            // 0.
            int[] entry = new int[EQUIP_SLOT_COUNT];
            entry[EQUIP_IDX_ZERO] = 1;
            entry[EQUIP_IDX_FIVE] = 1;
            entry[EQUIP_IDX_TWENTY_SEVEN] = 1;
            entry[EQUIP_IDX_ONE] = packet.readInt();
            entry[EQUIP_IDX_TWO] = packet.readInt();
            entry[EQUIP_IDX_SIX] = packet.readInt();

            entry[EQUIP_IDX_NINE] = packet.readInt();
            // Slots 58 and 59 share the same value.
            int eightLawsLevel = packet.readInt();
            entry[EQUIP_IDX_FIFTY_NINE] = eightLawsLevel;
            entry[EQUIP_IDX_FIFTY_EIGHT] = eightLawsLevel;

            // Slot 4 holds the id of the item's name string, which is the last field of each item.
            entry[EQUIP_IDX_FOUR] = registerObject(packet.readString());
            // Keyed by the item's position 0-9 in the packet.
            bag.put(new Integer(i), entry);
        }
        return bag;
    }

    private static void openAttendantUi(int index, String title) {
        try {
            // Any existing attendant screen is closed first so only one is open at a time.
            closeAttendantUi();
            openIndex = index;
            // The proc id is the index plus bit 30, e.g. index 3 gives 0x40000003.
            Structure proc = new Structure(6, 0, OFFSET_FLAG + index);
            // A null name falls back to the default title.
            proc.setName(title == null ? "Tùy tùng" : title);
            // The same proc is stored under the proc key and passed as the screen's only argument.
            GameUtil.putStoredObject(PROC_KEY, proc);
            Environment.open(UI_KEY, new Object[] { proc });
        } catch (Throwable t) {
            // Clearing openIndex keeps a later reply from refreshing a screen that did not open.
            openIndex = -1;
            System.out.println("[tuytungtb] khong mo duoc ui_attendant_equip: " + t);
        }
    }
}
