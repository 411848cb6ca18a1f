package com.altemex.util.model.table;

/** Intercepts TableModelEvents to allow front-end to track state changes.
 **/
public interface SimpleCachedTableModel extends NestedTableModel {
}
