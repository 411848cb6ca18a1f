package com.telletro.prop.gui.table;

import com.telletro.prop.math.Distribution;
import com.telletro.prop.math.DistributionImpl;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.table.TableModel;

/**
 * Simple scanning device that places cell values from column into an array. It ties to {@link Timer}.
 * On each timer call back, the model's column is scanned into the values array
 * and the listeners are told.
 */
 public class TableModelScanner extends TimerTask
 {
    /**
     * Raw table model values.  Size matches table model's row count.
     */
     private Object[] values=new Object[0];
     
    /**
     * Raw table model values.  Size matches table model's row count.
     */
     public final Object[] getValues(){return values;}
     
     
     /**
      * Distribution of values.
      */
     private final Distribution distribution=new DistributionImpl();
     
    /**
     * Distribution of the scanned values.
      */
     public final Distribution getDistribution(){return distribution;}
     
     /**
      * Listeners may be added or removed from other threads while the timer fires.
      */
     private final Set<TableModelScannerListener> listeners=Collections.synchronizedSet(new HashSet<TableModelScannerListener>());
     
     /**
      * Table model of interest.
      */
     private final TableModel model;
     
     /**
      * Column (in model space) contents of interest.
      */
     private final int modelColumn;
     
     /**
      * Creates a new scanner for this table model and model column.
      * 
      * @param pModel        table model to examine periodically
      * @param pModelColumn  column in model space to examine periodically
      */
     public TableModelScanner(TableModel pModel,int pModelColumn)
     {
         model=pModel;
         modelColumn=pModelColumn;
     }
     
     /**
      * Copies model column into raw values array once told to do so. {@inheritDoc}
      */
     public void run(Timer pSource)
     {
         // Cleared on every run, so the distribution only reflects the latest scan.
         distribution.reset();
         // A column index past the model's width yields an empty scan, and listeners are still
         // told.
         if (model.getColumnCount()>modelColumn)
         {
             int rowcount=model.getRowCount();
             // A new array on each run leaves any array a listener kept from an earlier scan
             // unchanged.
             values=new Object[rowcount];
             for (int i=0;i<rowcount;i++)
             {
                 values[i]=model.getValueAt(i,modelColumn);
                 distribution.newPoint(values[i]);
             }
         }
         else
             values=new Object[0];
         fire();
     }
     
     /**
      * Add an interested listener that wants to know model is now scanned.
      * 
      * @param pListener  listener to add
      */
     public void addListener(TableModelScannerListener pListener){listeners.add(pListener);}
     
     /**
      * Remove listener from list.
      * 
      * @param pListener  listener to remove
      */
     public void removeListener(TableModelScannerListener pListener){listeners.remove(pListener);}
     
     /**
      * Tells listeners that they can now call {@link #getValues()} to get the scanned values.
      */
     private void fire()
     {
         // Iterating a synchronized set requires holding its lock by hand.
         synchronized (listeners)
         {
             for (TableModelScannerListener listener:listeners)
                 listener.modelScanned(this);
         }
     }
 }
