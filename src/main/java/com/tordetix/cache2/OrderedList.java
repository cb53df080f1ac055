package com.tordetix.cache2;

/**
 * Vector that can copy its elements into a plain array.
 */

class OrderedList extends java.util.Vector {
  final IndexedCache owner;

  OrderedList(IndexedCache owner) {
    this.owner = owner;
  }

  public synchronized Object[] snapshot() {
    // This copies only elementCount slots, because elementData may hold spare capacity past them.
    Object[] copyList = new Object[elementCount];
    System.arraycopy(elementData, 0, copyList, 0, elementCount);

    return copyList;
  }
}
