package com.tordetix.engine;

import com.tordetix.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Named resource records read from a packed archive.
 */
public class ResourceArchive {

  public String name;

  public int version;

  public String[] names;

  public byte[][] data;

  /**
   * record index by name; records read from an archive are keyed as "/xyz.dat"
   */
  protected Hashtable indexByName;

  /**
   * create an empty resource archive
   */
  public ResourceArchive() {
    name = "";
    names = new String[0];
    data = new byte[0][];
    indexByName = new Hashtable();
  }

  /**
   * read a packed resource archive
   * 
   * @param rom
   *          the packed archive data
   * @throws IOException
   *           if the data cannot be read
   */
  public ResourceArchive(byte[] rom) throws IOException {
    // Layout: name, int version, short record count, that many names, then that many
    // int-length-prefixed records in the same order as the names.
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rom));
    name = GameUtil.readUtfLong(ds);
    version = ds.readInt();
    // The count is a signed short, so a negative value makes the array allocation throw.
    short len = ds.readShort();
    names = new String[len];
    indexByName = new Hashtable();
    for (int i = 0; i < len; i++) {
      names[i] = GameUtil.readUtfLong(ds);
      // Keys get a leading "/", so lookups must include it. If a name repeats, the later index
      // wins.
      indexByName.put("/" + names[i], new Integer(i));
    }

    data = new byte[len][];
    for (int i = 0; i < len; i++) {
      int recordLen = ds.readInt();
      byte[] buf = new byte[recordLen];
      ds.readFully(buf);
      data[i] = buf;
    }
  }

  /**
   * ie get("/xyz.dat")
   */
  public byte[] get(String res) {
    Integer i = (Integer) indexByName.get(res);
    if (i == null)
      return null; // not found
    return data[i.intValue()];
  }

  /**
   * null out the data record
   */
  public void remove(String res) {
    Integer i = (Integer) indexByName.get(res);
    if (i == null)
      return; // not found
    // The name and index stay, so get returns null afterwards, the same as for a missing name.
    data[i.intValue()] = null;
  }

  /**
   * insert data as resource -- there is no validation; if it already exists
   * (perhaps it's nulled out) a duplicate record is created.
   */
  public void put(String res, byte[] bytes) {
    int len = names.length;
    String newNames[] = new String[len + 1];
    System.arraycopy(names, 0, newNames, 0, len);
    newNames[len] = res;
    names = newNames;
    // No "/" is added here, so the caller passes the full key. Reusing a key repoints it to the
    // new record, and the old slot is kept.
    indexByName.put(res, new Integer(len));

    byte[] newData[] = new byte[len + 1][];
    System.arraycopy(data, 0, newData, 0, len);
    newData[len] = bytes;
    data = newData;
  }
}
