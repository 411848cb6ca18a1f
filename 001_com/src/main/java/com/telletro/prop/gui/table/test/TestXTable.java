/*
 * Opens a frame showing an XTable over a test model, wrapped in a chain of client-side table
 * models and optionally split across a remote boundary. The mode decides where the base model
 * comes from: built locally, built and bound under a name, looked up by name, or bound and looked
 * up in one process. The client-side chain then gets two virtual columns, the table gets default
 * renderers, and Ctrl+S toggles the test model's changing data when the model supports it. Closing
 * the window detaches the models and releases any looked-up context before the frame exits the
 * program.
 */
package com.telletro.prop.gui.table.test;

import com.telletro.prop.gui.table.DefaultTableFormats;
import com.telletro.prop.gui.table.XTable;
import com.telletro.prop.model.table.AbstractTableModel;
import com.telletro.prop.model.table.AddVirtualColumn;
import com.telletro.prop.model.table.GroupedByTableModel;
import com.telletro.prop.model.table.MutableTableModel;
import com.telletro.prop.model.table.NestedTableModel;
import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.model.table.SyntheticTableModelImpl;
import com.telletro.prop.model.table.VirtualColumn;
import com.telletro.prop.model.table.VirtualColumnTableModel;
import com.telletro.prop.model.table.XTableModel;
import com.telletro.prop.model.table.XTableModelImpl;
import com.telletro.prop.model.table.test.CrazyTableModel;
import com.telletro.prop.model.table.test.CrazyTableModelImpl;
import com.telletro.prop.rmi.RemoteInvocationHandlerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

public class TestXTable extends JFrame {
    /**
     * Model layers applied on the serving side before the model is bound.
     */
    private static final String[] modelsServerSide = { 
        XTableModelImpl.TABLE_MODEL_ROW_ORIENTED 
    };
    /**
     * Layers that proxyModels wraps, in this order, around the base or remote model in this
     * process.
     */
    private static final String[] modelsClientSide = {
        XTableModelImpl.TABLE_MODEL_VIRTUAL_COLUMN,
        XTableModelImpl.TABLE_MODEL_FILTERED,
        XTableModelImpl.TABLE_MODEL_GROUPED_BY,
        XTableModelImpl.TABLE_MODEL_SUMMARIZING,
        XTableModelImpl.TABLE_MODEL_SORTED,
    };
    /**
     * Base model as seen here: the local test model or the model obtained from the remote context.
     */
    private TableModel sModel;
    private NestedTableModel cModel;
    private XTable xt;
    /**
     * Set only when a context was looked up (Client and ClientAndServer), and released on close.
     */
    private TestXTableContext context;
    
    @Override
    protected void processWindowEvent(WindowEvent e) { 
        // Cleanup runs before the superclass handles the event, because with exit-on-close that
        // call ends the program; nothing is done if the frame closes before the table is built.
        if (WindowEvent.WINDOW_CLOSING == e.getID() && xt != null) {
            xt.setModel(null);
            cModel.setModel(null);
            try {
                if (context != null) {
                    RemoteInvocationHandlerImpl.release(context);
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (NotBoundException e1) {
                e1.printStackTrace();
            }
        }
        super.processWindowEvent(e);
    }

    public TestXTable(Type type, final String name) throws RemoteException, MalformedURLException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, SecurityException, NotBoundException, ClassNotFoundException, NoSuchMethodException { 
        super("TestXTable");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle(getTitle()+"-"+type.toString());
        TableModel realModel = new CrazyTableModelImpl(3);
        switch (type) { 
            case ClientAndServer : 
                // Wraps the test model and binds a context holding it under the given name; the
                // lookup that follows makes this process its own client.
                sModel = new SyntheticTableModelImpl().proxyModels(realModel, false, modelsServerSide, false);
                RemoteInvocationHandlerImpl.rebind(name, TestXTableContext.class, new TestXTableContextImpl(sModel));
                sModel = (context = (TestXTableContext) RemoteInvocationHandlerImpl.lookup(name)).getServerModel();
                break;
            case Server : 
                sModel = new SyntheticTableModelImpl().proxyModels(realModel, false, modelsServerSide, false);
                RemoteInvocationHandlerImpl.rebind(name, TestXTableContext.class, new TestXTableContextImpl(sModel));
                break;
            case Client : 
                // Client mode expects a server already bound under the same name.
                sModel = (context = (TestXTableContext) RemoteInvocationHandlerImpl.lookup(name)).getServerModel();
                break;
            default : 
                sModel = realModel;
                break;
        }
        try {
            // Any failure while building the client chain is rethrown unchecked.
            cModel = new SyntheticTableModelImpl().proxyModels(sModel, false, modelsClientSide, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ((XTableModel) cModel).setUseSocketTableModelListener(true);
        if (cModel instanceof VirtualColumnTableModel) {
            VirtualColumnTableModel vctm = (VirtualColumnTableModel) cModel;
            // Derived column inserted at index 4: the read-only sum of columns 1 and 3, as a
            // Double shown as cents.
            vctm.insertVirtualColumn(4, new VirtualColumn() {
                private VirtualColumnTableModel parent;
                @Override
                public VirtualColumn clone() throws CloneNotSupportedException {
                    throw new CloneNotSupportedException();
                }
                @Override
                public boolean interestedIn(int index, VirtualColumn vc) {
                    if (index == 1 || index == 3) return true;
                    return false;
                }
                public Object getLastValueAt(NestedTableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
                    return null;
                }
                @Override
                public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
                    Number a = (Number) model.getValueAt(rowIndex, 1);
                    Number b = (Number) model.getValueAt(rowIndex, 3);
                    if (a != null && b != null) {
                        return a.doubleValue() + b.doubleValue();
                    }
                    return null;
                }
                @Override
                public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) { }
                @Override
                public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) { return false; }
                @Override
                public String getColumnName() { return "Derived"; }
                @Override
                public Class getColumnClass() { return Double.class; }
                @Override
                public RenderableTableModel.ColumnType getRenderingHint() { return RenderableTableModel.ColumnType.Cents; }
                @Override
                public void clear() { }
                @Override
                public void setParent(VirtualColumnTableModel vctm) { 
                    if (parent != null && vctm != null && !parent.equals(vctm)) { 
                        throw new IllegalArgumentException("VirtualColumn already has a parent.");
                    }
                    this.parent = vctm;
                }
                @Override
                public VirtualColumnTableModel getParent() { return parent; }
            });
        }

        if (cModel instanceof VirtualColumnTableModel) { 
            ((VirtualColumnTableModel) cModel).appendVirtualColumn(new AddVirtualColumn("AddVC", RenderableTableModel.ColumnType.AvgPrice, 
                new String[] { "Value", "Random" }));
        }
        
        // Null when the chain is not a CrazyTableModel, which makes Ctrl+S do nothing.
        final CrazyTableModel crazy = (CrazyTableModel) (cModel instanceof CrazyTableModel ? cModel : null);
        
        if (cModel instanceof GroupedByTableModel) { 
        	GroupedByTableModel cModel = (GroupedByTableModel) this.cModel;
        }
        
        TableModel xTableModel = cModel;
        xt = new XTable(null, Integer.MAX_VALUE, true, true, true, true);
        DefaultTableFormats.setDefaultRenderers(xt);
        xt.setEventLog(true);
        // With auto-resize off, columns keep their preferred widths and the scroll pane scrolls
        // sideways instead of squeezing them.
        xt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        xt.setModel(xTableModel);
        // Registered for the focused window, so Ctrl+S works whichever component holds focus.
        KeyStroke startstop = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK, false);
        xt.registerKeyboardAction(new ActionListener() { 
            @Override
            public void actionPerformed(ActionEvent e) { 
                if (crazy != null) { 
                    crazy.toggleCrazy();
                }
            }
        }, "Toggle", startstop, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getContentPane().add(new JScrollPane(xt));
    }
    
    /**
     * With no arguments it runs stand-alone; otherwise the first argument picks server, client or
     * clientserver, and the second, if given, replaces the default binding name.
     */
    public static void main(String[] args) throws RemoteException, MalformedURLException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NotBoundException, ClassNotFoundException, NoSuchMethodException {
        JFrame f = null;
        String name = args.length > 1 ? args[1] : "//localhost/TestXTable";
        if (args.length == 0) { 
            f = new TestXTable(Type.StandAlone, name);
        } else if ("server".equals(args[0])) {
            f = new TestXTable(Type.Server, name);
        } else if ("client".equals(args[0])) {
            f = new TestXTable(Type.Client, name);
        } else if ("clientserver".equals(args[0])) {
            f = new TestXTable(Type.ClientAndServer, name);
        }
        f.setSize(640, 480);
        f.setVisible(true);
    }
    
    /**
     * One-column model of strings, editable in every cell, that fires a row event after each
     * change.
     */
    private static class DefaultMutableTableModel extends AbstractTableModel implements MutableTableModel { 
        private List<String> strings = new ArrayList<String>();
        public DefaultMutableTableModel() { } 
        @Override
        public void appendRow() {
            strings.add("");
            fireTableRowsInserted(strings.size()-1, strings.size()-1);
        }
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }
        @Override
        public int getColumnCount() {
            return 1;
        }
        @Override
        public String getColumnName(int columnIndex) {
            return "String";
        }
        @Override
        public int getRowCount() {
            return strings.size();
        }
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return strings.get(rowIndex);
        }
        @Override
        public void insertRow(int idx) {
            strings.add(idx, "");
            fireTableRowsInserted(idx, idx);
        }
        @Override
        public void insertRow(int idx, int count) {
            // Inserting at the same index count times pushes the earlier blanks down; e.g. count 3
            // at index 5 fills rows 5 to 7 with blanks and reports 5 to 7.
            for (int i = 0; i < count; i++) 
                strings.add(idx, "");
            fireTableRowsInserted(idx, idx + count - 1);
        }
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }
        @Override
        public void removeRow(int idx) {
            strings.remove(idx);
            fireTableRowsDeleted(idx, idx);
        }
        @Override
        public void removeRows(int startIdx, int endIdx) {
            // Removing at startIdx each time works because the list shifts left; e.g. start 2 and
            // end 4 removes three items, all at index 2.
            for (int i = startIdx; i <= endIdx; i++) 
                strings.remove(startIdx);
            fireTableRowsDeleted(startIdx, endIdx);
        }
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Null stays null; any other value is stored as its string form.
            strings.set(rowIndex, value == null ? null : value.toString());
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
        public void addString(String s) {
            strings.add(s);
            fireTableRowsInserted(strings.size()-1, strings.size()-1);
        }
    }
    
    private enum Type { 
        StandAlone,
        Server,
        Client,
        ClientAndServer
    }
}
