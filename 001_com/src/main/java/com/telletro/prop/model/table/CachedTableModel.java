/*
 * Declares a table model that is at once nested, filtered and sorted, and whose cached view is
 * cleaned either on demand or on the event thread, with a compression threshold setting.
 */
package com.telletro.prop.model.table;

public interface CachedTableModel extends NestedTableModel, FilteredTableModel, SortedTableModel {

  /**
   * Tells whether the cache has changed since the given event id.
   */
  public boolean isDirty(int lastViewModelCleanEventId);

  public int getCompressionThreshold();
  public void setCompressionThreshold(int compressionThreshold);

  public boolean getCleanOnEventThread();
  public void setCleanOnEventThread(boolean cleanOnEventThread);

  public void requestClean();

  public void setCleanOnDemandOnly(boolean cleanOnDemandOnly);
  public boolean getCleanOnDemandOnly();

}
