package com.altemex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorted list of objects.
 */
public class SortedHashList<T extends Comparable<? super T>> {

  /**
   * The List; backed by who ever wants to back (currently ArrayList).
   */
  private List<T> list = new ArrayList<T>();

  /**
   * Adds an element to the SortedHashList.
   * If the element already exists in the SortedHashList, it is not added
   * and this method will return the index where we found it.
   * 
   * @param o Object to add to the list
   * 
   * @return index of the added element.
   */
  public int add(final T o) {
    // A linear equals check keeps duplicates out. The list stays sorted only if every element was
    // added through this method.
    if (!list.contains(o)) {
      // Not in dups list.
      final int index = Collections.binarySearch(list, o);
      // index will be neg # if not found.
      final int pos = index < 0 ? (-index) - 1 : index;
      list.add(pos, o); // pos = -index - 1 when not found
      return pos;
      
    } else {
      // Already existed in the list.... find where and return.
      return this.indexOf(o);
    }
  }

  /**
   * Removes anything and everything from the list.
   */
  public void clear() {
    list.clear();
  }

  /**
   * Checks to see if the elem is in the list.
   * 
   * @param elem An Object to search for. 
   * @return true if list contains elem
   */
  public boolean contains(final Object elem) {
    return list.contains(elem);
  }

  /**
   * Returns the requested index from the array.
   *  
   * @param idx int indicating which element to return
   * @return The Object located at idx
   */
  public T get(final int idx) {
    return list.get(idx);
  }

  /**
   * Gets the index of an Object in the list.
   * 
   * @param elem Object to search for.
   * @return Index of elem (or -1 if non-existent)
   */
  public int indexOf(final Object elem) {
    return list.indexOf(elem);
  }
  
  /**
   * Find and remove the object in the list.
   * 
   * @param o
   * @return The index where the object was at prior to removal.
   */
  public int removeValue(final T o) {
  	final int index = indexOf(o);
  	// If the object is absent, the list is unchanged and -1 is returned.
  	list.remove(o);
  	return index;
  }
  
  /**
   * How big.
   * 
   * @return int number of elements in list.
   */
  public int size() {
    return list.size();
  }
}
