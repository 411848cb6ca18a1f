package com.telletro.prop.model.table;

/**
 * Marker interface for a table model that caches the values of its nested model.
 */
public interface SimpleCachedTableModel extends NestedTableModel
{
}
