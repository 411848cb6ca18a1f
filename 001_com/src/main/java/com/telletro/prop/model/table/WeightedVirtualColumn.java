/*
 * Virtual column whose row value is the numerator column's value divided by the sum of the
 * denominator column over all rows. The sum is computed on the first read and cached until
 * tableChanged clears it; the owning model calls tableChanged on every change for stateful
 * columns.
 */
package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import com.telletro.prop.model.table.RenderableTableModel.ColumnType;

public class WeightedVirtualColumn extends PerUnitVirtualColumn implements StatefulVirtualColumn
{

  /**
   * One target serves as both numerator and denominator, so each row gets its share of the column
   * total.
   */
  public WeightedVirtualColumn(String name, ColumnType renderingHint, int targetColumn, double valueIfNone)
  {
    super(name, renderingHint, targetColumn, targetColumn, valueIfNone);
  }
  
  public WeightedVirtualColumn(String name, ColumnType renderingHint, String targetColumn, double valueIfNone)
  {
    super(name, renderingHint, targetColumn, targetColumn, valueIfNone);
  }
  
  public WeightedVirtualColumn(String name, ColumnType renderingHint, int numeratorColumn, int denominatorColumn, double valueIfNone)
  {
    super(name, renderingHint, numeratorColumn, denominatorColumn, valueIfNone);
  }
  
  public WeightedVirtualColumn(String name, ColumnType renderingHint, String numeratorColumn, String denominatorColumn, double valueIfNone)
  {
    super(name, renderingHint, numeratorColumn, denominatorColumn, valueIfNone);
  }

  private boolean initialized = false;
  private double denominator;
  
  /**
   * Null and non-numeric entries add nothing to the sum.
   */
  protected static double sumDenominator(TableModel model, Map<String, VirtualColumn> peers, PeerVirtualColumn denominator, int rowCount)
  {
    double d = 0;
    for (int i = 0; i < rowCount; i++)
    {
      Object obj = denominator.getValueAt(model, peers, i);
      if (obj != null && obj instanceof Number)
        d += ((Number)obj).doubleValue();  //null values in denominators are treated as zero
    }
    return d;
  }
  
  protected Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, PeerVirtualColumn numeratorColumn, PeerVirtualColumn denominatorColumn, int rowIndex)
  {
    if (!initialized)
    {
      denominator = sumDenominator(model, peers, denominatorColumn, model.getRowCount());
      initialized = true;
    }
    // Example: denominator values 2, 3 and 5 sum to 10, so a numerator of 2 gives 0.2; a zero sum
    // returns valueIfNone instead.
    if (denominator == 0)
      return valueIfNone();
    // A null numerator yields null, and a non-number throws ClassCastException.
    Number numeratorValue = (Number)numeratorColumn.getValueAt(model, peers, rowIndex);
    if (numeratorValue == null)
      return null;
    double quotient = numeratorValue.doubleValue();
    
      return quotient / denominator;
  }

  public void tableChanged(TableModelEvent e, TableModel model, Map<String, VirtualColumn> peers)
  {
    // Only marks the cached sum stale; the next read recomputes it.
    initialized = false;
  }
}
