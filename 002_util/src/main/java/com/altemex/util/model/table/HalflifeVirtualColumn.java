/*
 * Derives a read-only Double column from two peer columns, a sample interval and an alpha,
 * computing sampleInterval * ln(0.5) / ln(1 - alpha) / 60 for each row. Peers are given either by
 * name, in which case they are resolved against the model on the first getValueAt, or by index, in
 * which case they are resolved at construction. The resolved flag is the shared state that
 * interestedIn, clone and getValueAt all read.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * Computes a half-life from the sample interval and alpha columns as
 * sampleInterval * ln(0.5) / (ln(1) - alpha) / 60.
 */
public class HalflifeVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {

  private PeerVirtualColumn sampleIntervalColumn = null;
  private PeerVirtualColumn alphaColumn = null;
  private String sampleIntervalName = null;
  private String alphaName = null;
  private boolean resolved=false;
  /**
   * Returned in place of a computed value when either peer value is null.
   */
  private Double valueIfNone = 0.0;
  
  @Override
  public boolean interestedIn(int index,VirtualColumn vc)
  {
    // Until the peers are resolved, the column cannot tell which inputs it depends on, so it
    // reports interest in every column.
    if(resolved)
    {
      if(sampleIntervalColumn.matches(index, vc) || alphaColumn.matches(index, vc))
        return true;
      else
        return false;
    }
    else
      return true;
  }

  @Override
  public VirtualColumn clone() throws CloneNotSupportedException {
    HalflifeVirtualColumn copy = new HalflifeVirtualColumn(getColumnName(),getRenderingHint(),sampleIntervalName,alphaName,valueIfNone);
    // Only an index-built column hands its resolved peers to the copy; a name-built copy starts
    // unresolved and resolves on its own first read.
    if(sampleIntervalName==null && alphaName==null && resolved)
    {
      copy.sampleIntervalColumn = sampleIntervalColumn;
      copy.alphaColumn = alphaColumn;
      copy.resolved = true;
    }
    return copy;
  }
  
  public HalflifeVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,String sampleIntervalColumn, String alphaColumn, double valueIfNone) {
    super(name,Double.class,renderingHint);
    this.sampleIntervalName=sampleIntervalColumn;
    this.alphaName=alphaColumn;
    this.valueIfNone = valueIfNone;
  }
  
  public HalflifeVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,int sampleIntervalColumn, int alphaColumn, double valueIfNone) {
    super(name,Double.class,renderingHint);
    this.sampleIntervalColumn = new PeerVirtualColumn(sampleIntervalColumn);
    this.alphaColumn = new PeerVirtualColumn(alphaColumn);
    this.valueIfNone = valueIfNone;
    resolved=true;
  }

  @Override
  public Object getValueAt(TableModel model, Map<String,VirtualColumn> peers,int rowIndex) {
    
    // Resolution happens once, and later calls reuse these peers even if a different model or
    // peers map is passed.
    if(!resolved)
    {
      sampleIntervalColumn = new PeerVirtualColumn(model,peers,sampleIntervalName);
      alphaColumn = new PeerVirtualColumn(model,peers,alphaName);
      resolved = true;
    }
    
    Number sampleIntervalN = (Number) sampleIntervalColumn.getValueAt(model, peers, rowIndex);
    Number alphaN = (Number) alphaColumn.getValueAt(model, peers, rowIndex);
    
    if(sampleIntervalN==null || alphaN==null)
      return valueIfNone;
    
    double sampleInterval = sampleIntervalN.doubleValue();
    
    double alpha = alphaN.doubleValue();
    // For example, interval 60 and alpha 0.5 give 60 * 1 / 60 = 1.0; alpha 0 divides by zero, and
    // alpha above 1 yields NaN.
    return sampleInterval*(Math.log(0.5) / Math.log(1 - alpha))/60f;
  }

  @Override
  public boolean isCellEditable(Map<String,VirtualColumn> peers,int rowIndex) {
    return false;
  }

  /**
   * Writes are ignored, which matches isCellEditable always returning false.
   */
  @Override
  public void setValueAt(TableModel model, Map<String,VirtualColumn> peers, int rowIndex, Object value) {
  }

}
