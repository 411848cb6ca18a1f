/*
 * Keeps an ascending list of int model indexes in a growable array, where an entry's position is
 * its view index. Lookups scan from the front and report a missing value as -(insertion point)-1,
 * which the add, promote and demote methods decode to find where to insert or from which position
 * to shift. Slots at or past size are kept at -1 by growth, reset and removal.
 */
package com.telletro.prop.model.table;

public class SimpleListImpl implements SimpleList {
  
  private int[] values = new int[0];

  private int size;
  
  public void copyFrom(SimpleList _oldList) {
    SimpleListImpl oldList = (SimpleListImpl) _oldList;
    ensureSize(oldList.size);
    System.arraycopy(oldList.values, 0, values, 0, oldList.size);
    this.size = oldList.size;
  }
  
  public SimpleList clone() {
    SimpleListImpl newFriend = new SimpleListImpl();
    newFriend.values = new int[this.values.length];
    newFriend.size = this.size;
    System.arraycopy(this.values, 0, newFriend.values, 0, this.values.length);
    return newFriend;
  }

  public int size() {
    return size;
  }
  
  public void reset() {
    size = 0;
    for (int i = 0; i < values.length; i++)
      values[i] = -1;
  }
  
  public void promoteModelIndexes(int modelIndex, int rowCount) {
    promoteModelIndexes(modelIndex, 1, rowCount);
  }
  
  public void promoteModelIndexes(int modelIndex, int count, int rowCount) {
    int key;
    while (true) {
      // Skips model indexes absent from the list until one is found or rowCount is reached; from
      // that entry onward every value rises by count, e.g. [1,4,6] promoted from 2 by 1 becomes
      // [1,5,7].
      if ((key = getViewIndex(modelIndex)) >= 0)
        break;
      else if (++modelIndex >= rowCount)
        return;
    }
    if (key >= 0) {
      for ( ; key < size; key++)
        values[key] += count;
    }
  }
  
  public void demoteModelIndexes(int modelIndex) {
    int key;
    // key <= -size-1 means the insertion point is past the end, so no later value can be present
    // and the scan stops.
    while ((key = getViewIndex(modelIndex)) < 0) { 
      modelIndex++;
      if (key <= -size-1)
        break;
    }
    if (key >= 0) {
      for ( ; key < size; key++)
        values[key]--;
    }
  }
  
  public int getViewIndex(int modelIndex) {
    // Integer.MAX_VALUE is handed back unchanged rather than searched for.
    if (modelIndex == Integer.MAX_VALUE)
      return modelIndex;
    int key;
    for (key = 0; key < size; key++) {
      if (values[key] <= modelIndex) {
        if (values[key] == modelIndex) {
          return key;
        }
      } else
        break;
    }
    // Example: in [2,5,7], looking up 6 stops at key 2 and gives -3; addModelIndex turns that back
    // into insertion point 2.
    return -key-1;
  }

  public int getModelIndex(int key) {
    if (key >= size)
      return -1;
    return values[key];
  }

  public int removeModelIndex(int value) {
    int key = getViewIndex(value);
    if (key < 0)
      throw new ArrayIndexOutOfBoundsException("No value " + value + " in size " + size);
    removeViewIndex(key);
    return key;
  }
  
  public int removeViewIndex(int key) {
    if (key >= size)
      throw new ArrayIndexOutOfBoundsException("No key " + key + " in size " + size);
    int value = values[key];
    for ( ; key < size - 1; key++)
      values[key] = values[key+1];
    // Clears the vacated last slot so it keeps the -1 filler.
    values[size-1] = -1;
    --size;
    return value;
  }

  private void ensureSize(int roomFor) {
    while (roomFor >= values.length) {
      // Capacity grows 0, 1, 3, 7, 15 until it is larger than roomFor, and the new slots are
      // filled with -1.
      int[] newValues = new int[1+2*values.length];
      System.arraycopy(values, 0, newValues, 0, Math.min(newValues.length, values.length));
      for (int i = values.length; i < newValues.length; i++)
        newValues[i] = -1;
      values = newValues;
    }
  }

  public int addModelIndex(final int value) {
    int key = getViewIndex(value);
    if (key < 0) {
      addViewIndex(-key - 1, value);
      return -key - 1;
    } else
        return key;
  }

  public void addViewIndex(int key, final int value) {
    // shifting the tail writes one slot past the current size
    ensureSize(Math.max(key + 1, size));
    // Moves the tail right with a carried value so values[key] is free; no ordering check is made,
    // so the caller must pick a key that keeps the list ascending.
    if (key < size) {
      int last = values[key];
      for (int i = key; i < size; i++) {
        int next = values[i + 1];
        values[i + 1] = last;
        last = next;
      }
    }
    values[key] = value;
    size++;
  }
  
  public void dump() {
    System.err.println(size);
    for (int i = 0; i < size; i++)
      System.err.println("K" + i + "\tV" + getModelIndex(i) + "\tK" + getViewIndex(getModelIndex(i)));
    System.err.println();
  }

  public static void main(String[] args) {
    SimpleListImpl list = new SimpleListImpl();
    int[][] rows = new int[][] {
        {0, 1},
        {1, 2},
        {2, 3},
        {3, 4},
        {4, 5},
        {5, 6},
        {6, 7},
    };
    // Fills [1..7] at view indexes 0..6; addModelIndex(0) then inserts 0 at the front, shifting
    // every entry.
    for (int i = 0; i < rows.length; i++)
      list.addViewIndex(rows[i][0], rows[i][1]);
    list.dump();
    list.addModelIndex(0);
    list.dump();
  }

}
