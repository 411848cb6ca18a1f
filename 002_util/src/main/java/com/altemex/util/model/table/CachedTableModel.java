/*
 * Table model contract that combines nesting, filtering and sorting with per-row dirty tracking
 * and settings for when and where cleaning runs.
 */
package com.altemex.util.model.table;

public interface CachedTableModel extends NestedTableModel, FilteredTableModel, SortedTableModel {

    boolean isDirty(int rowIndex);

    int getCompressionThreshold();

    void setCompressionThreshold(int compressionThreshold);

    boolean getCleanOnEventThread();

    void setCleanOnEventThread(boolean cleanOnEventThread);

    void requestClean();

    void setCleanOnDemandOnly(boolean onDemandClean);

    boolean getCleanOnDemandOnly();
}
