/*
 * Demo table model with four fixed columns, a row count that can change, and Value and Random
 * columns that a background thread can change at random. The constructor builds the backing arrays
 * and starts a daemon thread running Madman. That thread waits on its own monitor and, while the
 * crazy flag is set, rewrites one random row about every half second. startCrazy, stopCrazy and
 * toggleCrazy change the flag under the same monitor and wake the thread. Row insert and remove
 * methods adjust the row count under the inherited lock and let init grow the arrays.
 */
package com.altemex.util.model.table.test;

import com.altemex.util.model.table.AbstractTableModel;
import com.altemex.util.model.table.RenderableTableModel;

public class CrazyTableModelImpl extends AbstractTableModel implements CrazyTableModel
{
    private boolean crazy;

    /**
     * Background loop that holds its own monitor except while inside wait; that gap lets the crazy
     * methods lock the same object and call notifyAll.
     */
    private class Madman implements Runnable
    {

        public void run()
        {
            synchronized ( this )
            {
                try
                {
                    while ( true )
                    {
                        if ( crazy )
                        {
                            // The row and the new value both fall in 0 to rows-1; with 10 rows, a
                            // random draw of 0.73 picks row 7.
                            final int rowToChange = ( int ) ( Math.random() * rows );
                            final int newValue = ( int ) ( Math.random() * rows );
                            data[ rowToChange ] = newValue;
                            ddata[ rowToChange ] = Math.random();
                            // One update event for each changed column, 1 and 3, matching the two
                            // arrays just written.
                            fireTableRowsUpdated( rowToChange, rowToChange, 1 );
                            fireTableRowsUpdated( rowToChange, rowToChange, 3 );
                        }
                        // Waits up to 500 ms or until a crazy method notifies, so switching on
                        // takes effect without waiting out the timeout.
                        wait( 500 );
                    }
                }
                catch ( InterruptedException e )
                {
                    // An interrupt leaves the loop and ends the thread.
                    e.printStackTrace();
                }
            }
        }
    }

    private Madman madman = new Madman();

    /**
     * Only the count grows. init adds the new slot at the end of the arrays, and existing values
     * are not moved to make room at idx.
     */
    public synchronized void insertRow( int idx )
    {
        try
        {
            getLock().lock();
            rows++;
            init();
            fireTableRowsInserted( idx, idx );
        }
        finally
        {
            getLock().unlock();
        }
    }

    public synchronized void appendRow()
    {
        try
        {
            getLock().lock();
            rows++;
            init();
            fireTableRowsInserted( rows - 1, rows - 1 );
        }
        finally
        {
            getLock().unlock();
        }
    }

    public synchronized void insertRow( int idx, int count )
    {
        try
        {
            getLock().lock();
            rows += count;
            init();
            fireTableRowsInserted( idx, idx + count - 1 );
        }
        finally
        {
            getLock().unlock();
        }
    }

    /**
     * The arrays keep their length because init only ever grows them; rows alone bounds what
     * getValueAt reads.
     */
    public synchronized void removeRow( int idx )
    {
        try
        {
            getLock().lock();

            rows--;
            init();
            fireTableRowsDeleted( idx, idx );

        }
        finally
        {
            getLock().unlock();
        }
    }

    public synchronized void removeRows( int startIdx, int endIdx )
    {
        try
        {
            getLock().lock();
            rows -= endIdx - startIdx + 1;
            init();
            fireTableRowsDeleted( startIdx, endIdx );

        }
        finally
        {
            getLock().unlock();
        }
    }

    /**
     * Creates data and ddata, or grows them to at least rows entries, keeping existing values. New
     * data slots hold their own index. ddata slots are random on first creation but hold their
     * index when grown: growing from 3 to 5 rows gives data[3]=3, data[4]=4, ddata[3]=3.0 and
     * ddata[4]=4.0.
     */
    private void init()
    {
        if ( data == null )
        {
            data = new int[ rows ];
            for ( int i = 0; i < rows; i++ )
            {
                data[ i ] = i;
            }
        }
        else if ( data.length < rows )
        {
            final int[] _data = new int[ rows ];
            for ( int i = 0; i < data.length; i++ )
            {
                _data[ i ] = data[ i ];
            }
            for ( int i = data.length; i < rows; i++ )
            {
                _data[ i ] = i;
            }
            data = _data;
        }

        if ( ddata == null )
        {
            ddata = new double[ rows ];
            for ( int i = 0; i < rows; i++ )
            {
                ddata[ i ] = Math.random();
            }
        }
        else if ( ddata.length < rows )
        {
            final double[] _ddata = new double[ rows ];
            for ( int i = 0; i < ddata.length; i++ )
            {
                _ddata[ i ] = ddata[ i ];
            }
            for ( int i = ddata.length; i < rows; i++ )
            {
                _ddata[ i ] = i;
            }
            ddata = _ddata;
        }

    }

    /**
     * rows must be set before init, which sizes the arrays from it. The daemon flag keeps the
     * thread from holding the JVM open.
     */
    public CrazyTableModelImpl( int rows )
    {
        this.rows = rows;
        init();
        Thread t = new Thread( madman );
        t.setDaemon( true );
        t.start();
    }

    private int rows;

    private int[] data;
    private double[] ddata;

    public int getRowCount()
    {
        return rows;
    }

    public int getColumnCount()
    {
        // Fixed at four. Column name, rendering hint, column class and value lookups throw for any
        // index outside 0 to 3.
        return 4;
    }

    /**
     * Returns the name of the column at <code>columnIndex</code>.  This is used
     * to initialize the table's column header name.  Note: this name does
     * not need to be unique; two columns in a table can have the same name.
     *
     * @param columnIndex the index of the column
     * @return the name of the column
     */
    public String getColumnName( int columnIndex )
    {
        switch ( columnIndex )
        {
            case 0:
                return "Name";
            case 1:
                return "Value";
            case 2:
                return "Static";
            case 3:
                return "Random";
        }
        throw new IllegalArgumentException( "No such columnIndex:" + columnIndex );
    }

    /**
     * Get the hint as to how to render the data within the table.
     */
    public RenderableTableModel.ColumnType getRenderingHint( int columnIndex )
    {
        switch ( columnIndex )
        {
            case 0:
                return RenderableTableModel.ColumnType.String;
            case 1:
                return RenderableTableModel.ColumnType.Quantity;
            case 2:
                return RenderableTableModel.ColumnType.String;
            case 3:
                return RenderableTableModel.ColumnType.AvgPrice;
        }
        throw new IllegalArgumentException( "No such columnIndex:" + columnIndex );
    }

    public Class<?> getColumnClass( int columnIndex )
    {
        switch ( columnIndex )
        {
            case 0:
                return String.class;
            case 1:
                return Integer.class;
            case 2:
                return String.class;
            case 3:
                return Double.class;
        }
        throw new IllegalArgumentException( "No such columnIndex:" + columnIndex );
    }

    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        switch ( columnIndex )
        {
            case 1:
            case 3:
                return true;
        }
        return false;
    }

    public Object getValueAt( int rowIndex, int columnIndex )
    {
        switch ( columnIndex )
        {
            case 0:
                // Row letter counted from the code for 'A': row 0 gives A and row 2 gives C; past
                // row 25 it yields other characters.
                return String.valueOf( ( char ) ( rowIndex + 65 ) );
            case 1:
                return data[ rowIndex ];
            case 2:
                // Depends only on the row index, not on stored data.
                return rowIndex % 2 == 0 ? "EVEN" : "ODD";
            case 3:
                return ddata[ rowIndex ];
        }
        throw new IllegalArgumentException( "No such cell " + rowIndex + "," + columnIndex );
    }

    /**
     * Only columns 1 and 3 are writable, matching isCellEditable. The value must be a Number;
     * column 1 narrows it with intValue.
     */
    public void setValueAt( Object aValue, int rowIndex, int columnIndex )
    {
        switch ( columnIndex )
        {
            case 1:
                data[ rowIndex ] = ( ( Number ) aValue ).intValue();
                break;
            case 3:
                ddata[ rowIndex ] = ( ( Number ) aValue ).doubleValue();
                break;
            default:
                throw new RuntimeException( "Method not implemented." );
        }
        fireTableRowsUpdated( rowIndex, rowIndex, columnIndex );
    }

    /**
     * Columns are fixed, so adding and removing always return false.
     */
    public boolean addColumn( String name, RenderableTableModel.ColumnType columnType, String expression )
    {
        return false;
    }

    public boolean removeColumn( String name )
    {
        return false;
    }

    public void startCrazy()
    {
        // Locks madman, the monitor the thread runs under and waits on, so the flag change and
        // notifyAll reach it between iterations.
        synchronized ( madman )
        {
            crazy = true;
            madman.notifyAll();
        }
    }


    public void stopCrazy()
    {
        synchronized ( madman )
        {
            crazy = false;
            madman.notifyAll();
        }
    }

    public void toggleCrazy()
    {
        synchronized ( madman )
        {
            crazy = !crazy;
            madman.notifyAll();
        }
    }


}
