/*
 * Shows a StreamBase server's client connections as a read-only Swing table. A shared timer calls
 * run, which asks the admin client for the connection list and passes it to processConnections.
 * That method rebuilds the column names from the first entry's key=value fields, merges rows into
 * a sorted set, copies them into the array the TableModel getters read, and notifies listeners.
 * The admin client is opened by the first addTableModelListener and closed when the last listener
 * is removed; close() detaches every listener and blocks later additions.
 */
package com.telletro.prop.streambase;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.client.StreamBaseAdminClient;
import com.streambase.sb.client.StreamBaseURI;
import com.telletro.prop.gui.table.XTable;
import com.telletro.prop.time.GlobalTimer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class SBClientModel extends TimerTask implements TableModel {

    /**
     * Header names; once a listing has arrived, these are the field keys followed by a final
     * "Connected" column.
     */
    String[] columns = new String[0];
    /**
     * Every row seen since the last column change, ordered by StringArray.compareTo; rows missing
     * from a later listing remain here with Connected set to "No".
     */
    SortedSet<StringArray> dataSet = new TreeSet<StringArray>();
    /**
     * Snapshot read by the getters; processConnections and run replace it as a whole and never
     * edit it in place.
     */
    String[][] data = new String[0][0];
    
    private static class StringArray implements Comparable {
        
        private String[] data = new String[0];
        private int hashCode;
        private static final StringBuffer sb = new StringBuffer();
        
        public StringArray(String[] data) {
            this.data = data;
            // The buffer is static and shared, so the class-wide lock keeps concurrent
            // constructors from mixing their text. Example: {"a","b"} is hashed as the string
            // "a-b-".
            synchronized( StringArray.class ) {
                sb.delete( 0, sb.length() );
                for( int i = 0; i < data.length; i++ ) {
                    sb.append(data[i]).append("-");
                }
                hashCode = sb.toString().hashCode();
            }
        }
        
        public String [] getArray() { return data; }
        
        public int getLength() { return data.length; }
        
        public String get(int idx) {
            return data[idx];
        }
        
        public void set(int idx,String str) {
            data[idx] = str;
        }
        
        public boolean equals(Object obj) {
            StringArray sa = (StringArray) obj;
            return Arrays.equals( data, sa.data );
        }
        
        public int hashCode() {
            return super.hashCode();
        }
        
        public int compareTo(Object o) {
            // orders by the first element only
            StringArray sa = (StringArray) o;
            // Empty arrays sort before non-empty ones. Inside the TreeSet, two rows whose first
            // fields match compare as 0 and count as one entry, for example {"7","x"} and
            // {"7","y"}.
            if( data.length == 0 ) {
                if( sa.data.length == 0 ) return 0;
                return -1;
            }
            if( sa.data.length == 0 ) {
                return 1;
            }
            return data[0].compareTo( sa.data[0] );
        }
        
    }
    
    Set<String[]> dataRows = new HashSet<String[]>();

    StreamBaseURI uri = null;

    /**
     * Although the set is synchronized, fire and close still lock it while iterating. The same
     * lock also guards client and noMoreBets.
     */
    Set<TableModelListener> listeners = Collections.synchronizedSet( new HashSet<TableModelListener>() );

    StreamBaseAdminClient client = null;

    /**
     * Set by close; once it is true, addTableModelListener ignores new listeners.
     */
    boolean noMoreBets = false;

    /**
     * Both public constructors chain here, so every instance registers itself with the global
     * timer, passing 5000 for both scheduling arguments; the timer's calls reach run.
     */
    private SBClientModel() {

        // start poller
        GlobalTimer.getInstance( true ).schedule( this, 5000, 5000 );

    }

    public SBClientModel( StreamBaseURI uri ) {
        this();
        this.uri = uri;
    }
    
    public SBClientModel( String uri ) throws StreamBaseException {
        this();
        this.uri = new StreamBaseURI( uri );
    }
    
    public static void main(String []args) throws StreamBaseException {
        
        // The first command-line argument must be the server URI.
        final SBClientModel model = new SBClientModel( args[0] );
        
        JFrame frame = new JFrame( "SBClientModel" );
        
        XTable x = new XTable( model, Integer.MAX_VALUE, true, true, true, true );
        
        x.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        
        frame.getContentPane().add( new JScrollPane (x ));
        
        frame.addWindowListener( new WindowListener() {

            public void windowOpened( WindowEvent e ) {}
            
            // Closing the model detaches every listener, and the last removal closes the admin
            // client.
            public void windowClosing( WindowEvent e ) {
               model.close();
            }

            public void windowClosed( WindowEvent e ) {}

            public void windowIconified( WindowEvent e ) {}

            public void windowDeiconified( WindowEvent e ) {}

            public void windowActivated( WindowEvent e ) {}

            public void windowDeactivated( WindowEvent e ) {}
            
        } );
        
        frame.setSize( 640, 480 );
        
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        frame.setVisible( true );
        
    }
    
    void close() {
        
        // Copying the listeners to an array lets removeTableModelListener change the set without
        // disturbing the loop. The monitor is reentrant, so those nested synchronized calls
        // proceed.
        TableModelListener[] l = (TableModelListener[]) null;
        
        synchronized( listeners ) {
            
            noMoreBets = true;
            
            l = listeners.toArray( new TableModelListener[0] );
                        
            for( TableModelListener listener : l ) {
                
                removeTableModelListener( listener );
                
            }
            
        }
    }
    
    public int getRowCount() {
        return data.length;
    }
    
    public int getColumnCount() {
        return columns.length;
    }
    
    public String getColumnName(int columnIndex) {
        return columns[columnIndex];
    }
    
    /**
     * Every cell is text, because rows are built from the split connection strings.
     */
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }
    
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) {
        return data[rowIndex][columnIndex];
    }
    
    /**
     * Writes are ignored, which matches isCellEditable returning false.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }
    
    public void addTableModelListener(TableModelListener l) {
        synchronized( listeners ) {
            if( !noMoreBets ) {
                // Only the first listener opens the connection. A failure is rethrown unchecked,
                // because the TableModel signature allows no checked exception, and in that case
                // the listener is not added.
                if( listeners.isEmpty() ) {
                    try {
                        client = new StreamBaseAdminClient( uri );
                    } catch( StreamBaseException e ) {
                        throw new RuntimeException( e );
                    }
                }
                listeners.add(l);
                
            }
        }
    }
    
    public void removeTableModelListener(TableModelListener l) {
        synchronized( listeners ) {
        
            listeners.remove(l);
        
            if( listeners.isEmpty() ) { 
                if( client != null ) {
                    client.close();
                }
            }
        }
    }
    
    Map<String,String> ipToName = new HashMap<String,String>();
    
    private void processConnections( String [] connections ) {
        
        boolean structureChanged = false;
        
        int previousLength = data.length;
        
        if( connections.length > 0 ) {
            
            String [] fields = connections[0].split(";");

            // The column layout is rebuilt and old rows are dropped whenever the first entry's
            // field count differs from the column count minus the extra Connected column. On the
            // first call columns is empty, so 2 fields against -1 triggers the rebuild.
            if( fields.length != columns.length-1 ) {
                
                dataSet.clear();
                
                structureChanged = true;
                
                String [] _columns = new String[fields.length + 1];
                
                for( int i = 0; i < fields.length; i++ ) {
                    // Header names are the keys, trimmed; the values below are taken untrimmed.
                    _columns[i] = fields[i].split("=")[0].trim();
                }
                
                _columns[_columns.length-1] = "Connected";
                
                this.columns = _columns;
                
            }
            
            // Every known row is marked disconnected first. Rows present in this listing are
            // replaced below with "Yes", so only vanished connections keep "No".
            for( StringArray sa : dataSet ) {
                
                sa.set( sa.getLength() - 1, "No" );

            }
                   
            for( int i = 0; i < connections.length; i++ ) {
                
                String [] row = new String[columns.length];
                
                fields = connections[i].split( ";" );
                
                for( int j = 0; j < fields.length; j++ ) {

                    // Takes the text after the first "="; a field with no "=" throws
                    // ArrayIndexOutOfBoundsException.
                    row[j] = fields[j].split("=")[1];
                    
                    // A peer value is host:port. The host part is resolved to its canonical name,
                    // and the raw value is kept if the lookup fails.
                    if( "peer".equals( columns[j] ) ) {
                        String name = ipToName.get( row[j].split(":") ); 
                        if( name == null ) {
                            name = row[j];
                            try {
                                InetAddress inet = InetAddress.getByName( name.split(":")[0] );
                                name = inet.getCanonicalHostName();
                            } catch( UnknownHostException e ) {
                                e.printStackTrace();
                            }
                        }
                        row[j] = name;
                    }
                
                    row[columns.length-1] = "Yes";
                
                    StringArray sa = new StringArray( row );
                
                    // The set compares by first field only, so this removal drops the stored row
                    // with the same first value. The fresh row then replaces it instead of being
                    // ignored by add.
                    dataSet.remove( sa );
                
                    dataSet.add( sa );
                }
                
            }
            
            // The sorted rows are copied into a new array and published in one assignment, so the
            // getters see either the old snapshot or the new one, never a half-filled array.
            String [][] _data = new String[dataSet.size()][columns.length];
            
            int i = 0;
            
            for( StringArray sa : dataSet ) {
                for( int j = 0; j < columns.length; j++ ) {
                    _data[i][j] = sa.get( j );
                }
                i++;
            }
            
            this.data = _data;
            
        } else {
            
            // An empty listing clears the visible table but leaves dataSet and columns as they
            // were.
            data = new String[0][0];
            
        }
        
        // TODO generate accurate table modification event 
        if( structureChanged ) {
            // A column change is announced as a header-row event, which makes a JTable rebuild its
            // columns.
            fire( new TableModelEvent( this, TableModelEvent.HEADER_ROW, TableModelEvent.HEADER_ROW, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE ) );
        } else {
            // Otherwise a delete or insert event sized by the change in row count is sent,
            // followed by an update over all rows. Example: going from 5 rows to 3 sends DELETE 0
            // to 2, then UPDATE 0 to 3.
            if( data.length < previousLength ) {
                fire( new TableModelEvent( this, 0, previousLength-data.length, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE ) );
            } else {
                fire( new TableModelEvent( this, 0, data.length-previousLength, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT ) );
            }
            fire( new TableModelEvent( this, 0, getRowCount(), TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE ) );
        }
        
    }
    
    /**
     * Listeners are called while the listeners lock is held, so adding or removing a listener
     * waits until notification ends.
     */
    private void fire(TableModelEvent tme) {
        
        synchronized( listeners ) {
            
            for( TableModelListener tml : listeners ) {
                
                tml.tableChanged( tme );
                
            }
            
        }
    }
    
    public void run(Timer timer) {
        
        // Does nothing until the first listener has created the admin client.
        if( client != null ) {

            try {
                
                String[] connections = client.listConnections();
                                
                processConnections( connections );
                
            } catch( StreamBaseException e ) {
                
                int previousLength = data.length;
                // On failure the table shows a single ERROR column holding one "NO LONGER
                // CONNECTED" cell, announced as a header change. The exception is then rethrown
                // unchecked to the timer.
                this.data = new String[][]{ new String[]{"NO LONGER CONNECTED"} };
                this.columns = new String[]{"ERROR"};
                fire( new TableModelEvent( this, TableModelEvent.HEADER_ROW, TableModelEvent.HEADER_ROW, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE ) );                
                
                throw new RuntimeException( e );
                
            }
        }
        
    }
    
}
