package com.tordetix.cache2;

import java.util.Hashtable;

/**
 * Key/value cache that keeps entries in the order they were added.
 *
 * Removing an entry renumbers the indices of all entries after it.
 */

public class IndexedCache {

  private Hashtable valuesByKey = new Hashtable();
  private Hashtable indexByKey = new Hashtable();
  private OrderedList keyList = new OrderedList(this);
  private OrderedList valueList = new OrderedList(this);

  private Object[] keysSnapshot,valuesSnapshot;

  public synchronized void clear() {
    valuesByKey.clear();
    indexByKey.clear();
    keyList.removeAllElements();
    valueList.removeAllElements();
    keysSnapshot = null;
    valuesSnapshot = null;
  }

  public synchronized void put(Object key, Object value) {
    // Removing first keeps each key in the lists only once and moves a re-put key to the end.
    this.remove(key); // purge previous copy if present

    // add entry to both lists
    keyList.addElement(key);
    valueList.addElement(value);

    // The stored index must equal the key's position in keyList. Here that is the slot just
    // appended.
    indexByKey.put(key, new Integer(keyList.size() - 1 ));
    valuesByKey.put(key, value);

    keysSnapshot = null;
    valuesSnapshot = null;
  }

  public synchronized void remove(Object key) {
    // find all possible references to the key in the cache
    Integer index = (Integer)indexByKey.get(key);
    if (index != null) {
      // purge by index from ordered lists
      keyList.removeElementAt(index.intValue());
      valueList.removeElementAt(index.intValue());

      // purge non-ordered references
      valuesByKey.remove(key);
      indexByKey.remove(key);

      // re-adjust all numerical index-tags higher than the removed value
      for (int i = index.intValue(); i < this.size(); i++) {
        indexByKey.put(keyList.elementAt(i), new Integer(i));
      }
    }

    keysSnapshot = null;
    valuesSnapshot = null;
  }

  public int indexOf(Object key) {
    Integer index = ((Integer)indexByKey.get(key));
    return (index != null) ? index.intValue() : -1;
  }

  public Object keyAt(int index) {
    return keyList.elementAt(index);
  }

  public Object valueAt(int index) {
    return valueList.elementAt(index);
  }

  public int size() {
    return keyList.size();
  }

  public Object get(Object key) {
    return valuesByKey.get(key);
  }

  // returns the keys in insertion order, cached until the next change
  public synchronized Object[] keys() {
    // Every caller gets the same array until put, remove or clear resets it.
    if (keysSnapshot == null)
      keysSnapshot = keyList.snapshot();

    return keysSnapshot;
  }

  // returns the values in insertion order, cached until the next change
  public synchronized Object[] values() {
    if (valuesSnapshot == null)
      valuesSnapshot = valueList.snapshot();

    return valuesSnapshot;
  }
}
