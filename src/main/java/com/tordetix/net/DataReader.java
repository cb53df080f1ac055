package com.tordetix.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.tordetix.util.Fonts;

/**
 * One game packet, outgoing or incoming. Outgoing packets are written with the write methods and
 * frozen by finish(); incoming ones are read from the payload with a cursor. All numbers are
 * big-endian; strings carry a count of UTF-16 units (one byte below 0x80, else two bytes with the
 * top bit set) followed by the units.
 */
public class DataReader {

    public int opcode;
    /** The payload: what was read from the wire, or what finish() froze. */
    public byte[] data;
    /** Set by the handler that consumed the packet. */
    public boolean handled;
    private int pos;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    public DataReader(int opcode) {
        this.opcode = opcode;
        this.data = new byte[0];
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(buffer);
    }

    /**
     * With withPlayerId set, the player's id is written as the first int of the payload.
     */
    public DataReader(int opcode, boolean withPlayerId) {
        this(opcode);
        if (withPlayerId) {
            try {
                writeInt(Fonts.getPlayerId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** An incoming packet. */
    public DataReader(int opcode, byte[] payload) {
        this.opcode = opcode;
        this.data = payload;
    }

    /** Freezes what was written into data; calling it again changes nothing. */
    public void finish() {
        if (buffer != null)
            data = buffer.toByteArray();
    }

    public void rewind() {
        pos = 0;
    }

    /** The payload is always held whole, so there is nothing to load. */
    public void loadData() {
    }

    /** No packet carries a header before its fields, so this only rewinds. */
    public void skipHeader() {
        rewind();
    }

    /** Overwrites the int after the leading mark byte of a unit update. */
    public void setUnitId(int unitId) {
        writeLength(unitId, data, 1, 4);
    }

    public byte readByte() {
        return data[pos++];
    }

    public int readUnsignedByte() {
        return data[pos++] & 0xFF;
    }

    public byte readFlag() {
        return readByte();
    }

    public short readShort() {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() {
        int v = (int) readLength(data, pos, 2);
        pos += 2;
        return v;
    }

    public int readInt() {
        int v = (int) readLength(data, pos, 4);
        pos += 4;
        return v;
    }

    public String readString() {
        int count = readUnsignedByte();
        if ((count & 0x80) != 0)
            count = ((count & 0x7F) << 8) | readUnsignedByte();
        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
            chars[i] = (char) readUnsignedShort();
        return new String(chars);
    }

    public byte[] readBytes() {
        byte[] b = new byte[readInt()];
        System.arraycopy(data, pos, b, 0, b.length);
        pos += b.length;
        return b;
    }

    public int[] readIntArray() {
        int[] a = new int[readInt()];
        for (int i = 0; i < a.length; i++)
            a[i] = readInt();
        return a;
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    /** null is written as an empty string. */
    public void writeString(String s) throws IOException {
        int count = s == null ? 0 : s.length();
        if (count < 0x80) {
            out.writeByte(count);
        } else {
            out.writeByte(0x80 | (count >> 8));
            out.writeByte(count & 0xFF);
        }
        if (s != null)
            out.writeChars(s);
    }

    public void writeBytes(byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    /** Reads an n-byte big-endian unsigned number. */
    public static long readLength(byte[] b, int off, int n) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Writes v as an n-byte big-endian number. */
    public static void writeLength(int v, byte[] b, int off, int n) {
        for (int i = n - 1; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>= 8;
        }
    }
}
