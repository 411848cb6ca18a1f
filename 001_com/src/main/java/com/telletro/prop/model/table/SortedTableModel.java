package com.telletro.prop.model.table;

import java.io.Serializable;

/**
 * Table model that can sort by a column and report each column's current sort order, using the
 * Sort values declared here.
 */
public interface SortedTableModel extends NestedTableModel {
  
  interface SortEvent extends Serializable {
    public Sort[] getSort();
  }
  
  enum Sort {
    None,
    Ascending,
    Descending,
    AbsAscending,
    AbsDescending,
  }
  
  void sort(@TableModelAnnotation(index=TableModelAnnotation.Index.Column)int columnIndex, boolean absolute);

  Sort getSort(@TableModelAnnotation(index=TableModelAnnotation.Index.Column)int columnIndex);

}
