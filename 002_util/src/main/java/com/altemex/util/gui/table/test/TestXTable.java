/*
 * Window that shows an XTable over chains of proxied table models built on a CrazyTableModelImpl.
 * The Type picks where the server-side chain lives. StandAlone uses the raw model directly, Server
 * builds a row-oriented chain and publishes it under a name, Client looks that name up, and
 * ClientAndServer does both in one process. In every mode a client-side chain of virtual-column,
 * filtered, grouped, summarizing and sorted layers is built over the server model, given two
 * virtual columns and shown. Closing detaches the models and releases any remote context, and
 * Ctrl+S calls toggleCrazy when the top model supports it.
 */
package com.altemex.util.gui.table.test;

import com.altemex.util.gui.table.DefaultTableFormats;
import com.altemex.util.gui.table.XTable;
import com.altemex.util.model.table.AbstractTableModel;
import com.altemex.util.model.table.AddVirtualColumn;
import com.altemex.util.model.table.GroupedByTableModel;
import com.altemex.util.model.table.MutableTableModel;
import com.altemex.util.model.table.NestedTableModel;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.model.table.SyntheticTableModelImpl;
import com.altemex.util.model.table.VirtualColumn;
import com.altemex.util.model.table.VirtualColumnTableModel;
import com.altemex.util.model.table.XTableModel;
import com.altemex.util.model.table.XTableModelImpl;
import com.altemex.util.model.table.test.CrazyTableModel;
import com.altemex.util.model.table.test.CrazyTableModelImpl;
import com.altemex.util.rmi.RemoteInvocationHandlerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

public class TestXTable extends JFrame {
    /**
     * Layers requested for the server-side chain, passed to proxyModels.
     */
    private static final String[] modelsServerSide = new String[] {
        XTableModelImpl.TABLE_MODEL_ROW_ORIENTED
    };
    /**
     * Layers of the client-side chain, in the order given to proxyModels.
     */
    private static final String[] modelsClientSide = new String[] {
        XTableModelImpl.TABLE_MODEL_VIRTUAL_COLUMN,
        XTableModelImpl.TABLE_MODEL_FILTERED,
        XTableModelImpl.TABLE_MODEL_GROUPED_BY,
        XTableModelImpl.TABLE_MODEL_SUMMARIZING,
        XTableModelImpl.TABLE_MODEL_SORTED
    };

    private TableModel        sModel;                // server-side
    private NestedTableModel  cModel;              // client-side
    private XTable            xt;

    // server-side context (network proxy for serverModel)
    private TestXTableContext    context;

    @Override
    protected void processWindowEvent(WindowEvent ev) {
        // Cleanup runs only on closing and only once the table exists. super still receives every
        // event, so the frame closes afterwards.
        if (WindowEvent.WINDOW_CLOSING==ev.getID() &&
        xt != null) {
            // this releases listeners from table model chain and
            // deregisters client-side listeners for server-side models
            xt.setModel(null);
            cModel.setModel(null);
            try {
                if (context!=null) {
                    // this deregisters server-side listeners for client-side models
                    RemoteInvocationHandlerImpl.release(context);
                }
            } catch (RemoteException rx) {
                rx.printStackTrace();
            } catch (MalformedURLException mx) {
                mx.printStackTrace();
            } catch (NotBoundException nx) {
                nx.printStackTrace();
            }
        }
        super.processWindowEvent(ev);
    }

    /** Creates a new instance of TestXTable */
    public TestXTable(TestXTable.Type type, String name)
                throws RemoteException,
                MalformedURLException,
                IllegalArgumentException,
                InstantiationException,
                IllegalAccessException,
                InvocationTargetException,
                SecurityException,
                NotBoundException,
                ClassNotFoundException,
                NoSuchMethodException {
        super("TestXTable");
        // EXIT_ON_CLOSE is applied inside super.processWindowEvent, after the cleanup above has
        // run.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle(getTitle()+"-"+type.toString());

        // server-side is 'where the data comes from'
        // this could be in a remote process if using the RMI framework
        TableModel              realModel = new CrazyTableModelImpl(3);

        switch (type) {
        case Server: {
            // server proxies a raw TableModel and creates a TestXTableContext
            // for rebinding under the same name as a lookup from the client-only case
            sModel = (new SyntheticTableModelImpl()).proxyModels(realModel, false, modelsServerSide, false);
            RemoteInvocationHandlerImpl.rebind(name, TestXTableContext.class,
                                                new TestXTableContextImpl(sModel));
            break;
            }
        case Client:
            // ask server for its side of the model chain... caution: successive Client-only
            // starts will use the same Server... this is no (very little) smarter than static variables
            context = (TestXTableContext)RemoteInvocationHandlerImpl.lookup(name);  // name=//localhost/TestXTable
            // Client mode builds no server chain of its own; sModel is whatever the published
            // context returns.
            sModel = context.getServerModel();
            break;
        case ClientAndServer: {
            // HERE:  two models are created: one on the server-side and the other on the client-side
            // for testing simultaneous operation of two sides of a network connection
            sModel = (new SyntheticTableModelImpl()).proxyModels(realModel, false, modelsServerSide, false);
            RemoteInvocationHandlerImpl.rebind(name, TestXTableContext.class, new TestXTableContextImpl(sModel));
            // The model just published is fetched back through lookup instead of being used
            // directly. The client chain therefore reaches it by the same path as a separate
            // Client run.
            context = (TestXTableContext)RemoteInvocationHandlerImpl.lookup(name);  // name=//localhost/TestXTable
            sModel = context.getServerModel();
            break;
            }
        default:
            // StandAlone has no server layer and no context, so closing releases nothing remote.
            sModel = realModel;
        }

        // call the server-side model from within the client context
        try {
            // Any failure while building the client chain is rethrown unchecked, which aborts
            // construction.
            cModel = (new SyntheticTableModelImpl()).proxyModels(sModel, false, modelsClientSide, false);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        // this allows the server-side models in the chain to see the events
        ((XTableModel)cModel).setUseSocketTableModelListener(true);

        // Test insertVirtualColumn()
        if (cModel instanceof VirtualColumnTableModel) {
            VirtualColumnTableModel  vctm = (VirtualColumnTableModel)cModel;
            // Inserts a derived column at position 4 whose value is column 1 plus column 3 as a
            // double, or null when either is null. For example, 2 and 5.5 give 7.5. It is
            // read-only and rendered as Cents.
            vctm.insertVirtualColumn(4, new VirtualColumn() {
                private VirtualColumnTableModel parent;

                @Override
                public VirtualColumn clone() throws CloneNotSupportedException {
                    // Cloning always fails for this column.
                    throw new CloneNotSupportedException();
                }

                @Override
                public boolean interestedIn(int index, VirtualColumn vc) {
                    // Declares a dependence on columns 1 and 3 only.
                    if (1==index || 3==index) return true;
                    else return false;
                }

                public Object getLastValueAt(NestedTableModel ntm, Map<String,VirtualColumn> root, int row) {
                    return null;
                }

                @Override
                public Object getValueAt(TableModel tm, Map<String,VirtualColumn> root, int row) {
                    // Both source columns must hold Number values, or the cast throws
                    // ClassCastException.
                    Number n1 = (Number)tm.getValueAt(row, 1);
                    Number n3 = (Number)tm.getValueAt(row, 3);
                    if (n1 == null || n3 == null) return null;
                    else return n1.doubleValue()+n3.doubleValue();
                }

                @Override
                public void setValueAt(TableModel tm, Map<String,VirtualColumn> root, int row, Object o) {
                }

                @Override
                public boolean isCellEditable(Map<String,VirtualColumn> root, int row) {
                    return false;
                }

                @Override
                public String getColumnName() {
                    return "Derived";
                }

                @Override
                public Class getColumnClass() {
                    return Double.class;
                }

                @Override
                public RenderableTableModel.ColumnType getRenderingHint() {
                    return RenderableTableModel.ColumnType.Cents;
                }

                @Override
                public void clear() {}

                @Override
                public void setParent(VirtualColumnTableModel parent) {
                    // A second parent is accepted only if it equals the first, and null always
                    // clears it. For example, setting A then A passes, while A then B throws.
                    if (this.parent != null && !this.parent.equals(parent) && parent != null)
                        throw new IllegalArgumentException("VirtualColumn already has a parent:"+parent);
                    this.parent = parent;
                }

                @Override
                public VirtualColumnTableModel getParent() {
                    return this.parent;
                }
            });
        }
        // Test appendVirtualColumn()
        if (cModel instanceof VirtualColumnTableModel) {
            ((VirtualColumnTableModel)cModel).appendVirtualColumn(new AddVirtualColumn("AddVC",
                                                  RenderableTableModel.ColumnType.AvgPrice,
                                                  new String[] {"Value", "Random"}));
        }

        if (cModel instanceof GroupedByTableModel) {
            GroupedByTableModel gbtm = (GroupedByTableModel)cModel;
        }

        CrazyTableModel   crazy = null;
        TableModel        xTableModel;
        if (cModel instanceof CrazyTableModel) {       // may be filtered deeper
            crazy = (CrazyTableModel)cModel;
        }

        xTableModel = cModel;

        xt = new XTable(null, Integer.MAX_VALUE, true, true, true, true);
        DefaultTableFormats.setDefaultRenderers(xt);             // sets up label renderers

        xt.setEventLog(true);
        xt.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);  // initial
        xt.setModel((TableModel)xTableModel);

        // crazy stays null unless the top client model is itself a CrazyTableModel; in that case
        // Ctrl+S does nothing.
        final CrazyTableModel finalCrazy = crazy;
        KeyStroke   startstop = KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK, false);
        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+S fire wherever focus is inside this window.
        xt.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (finalCrazy != null) {
                    finalCrazy.toggleCrazy();
                }
            }
        }, "Toggle",
            startstop,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        getContentPane().add(new JScrollPane(xt));
    }

    /**
     * With no arguments the window runs stand-alone. Otherwise the first argument must be server,
     * client or clientserver, and an optional second argument replaces the default registry name.
     */
    public static void main(String args[])
            throws RemoteException, MalformedURLException,
                IllegalArgumentException, SecurityException,
                InstantiationException, IllegalAccessException,
                InvocationTargetException, NotBoundException,
                ClassNotFoundException, NoSuchMethodException {
        final JFrame f;

        // type and name are only relevant to RMI (client/server/client-server)
        String   name =  args.length>1?args[1]:"//localhost/TestXTable";

        if (args.length==0) {
            f = new TestXTable(TestXTable.Type.StandAlone, name);
        } else {
            if ("server".equals(args[0])) {
                f = new TestXTable(TestXTable.Type.Server, name);
            } else if ("client".equals(args[0])) {
                f = new TestXTable(TestXTable.Type.Client, name);
            } else if ("clientserver".equals(args[0])) {
                f = new TestXTable(TestXTable.Type.ClientAndServer, name);
            } else {
                f = null;
            }
        }
        f.setSize(640,480);
        f.setVisible(true);
    }

    /**
     * One-column list of strings that fires the matching row event after each change.
     * insertRow(idx, count) adds count empty strings at idx and reports rows idx to idx+count-1;
     * for example, idx 2 and count 3 report rows 2 to 4.
     */
    private static class DefaultMutableTableModel extends AbstractTableModel implements MutableTableModel {
        private List<String> strings = new ArrayList<String>();
        public DefaultMutableTableModel() {
        }

        public void appendRow() {
            strings.add("");
            this.fireTableRowsInserted(strings.size()-1, strings.size()-1);
        }

        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int columnIndex) {
            return "String";
        }

        public int getRowCount() {
            return strings.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return strings.get(rowIndex);
        }

        public void insertRow(int idx) {
            strings.add(idx, "");
            this.fireTableRowsInserted(idx, idx);
        }

        public void insertRow(int idx, int count) {
            for (int i=0; i<count; i++) {
                strings.add(idx,"");
            }
            this.fireTableRowsInserted(idx, idx+count-1);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        public void removeRow(int idx) {
            strings.remove(idx);
            this.fireTableRowsDeleted(idx, idx);
        }

        public void removeRows(int startIdx, int endIdx) {
            for (int i=startIdx; i<=endIdx; i++) {
                // Each removal shifts later rows down, so the row at startIdx is removed
                // repeatedly; for example, 1 to 3 removes three rows, all at index 1.
                strings.remove(startIdx);
            }
            this.fireTableRowsDeleted(startIdx, endIdx);
        }

        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Null is stored as null, and any other value as its toString.
            strings.set(rowIndex, value==null?null:value.toString());
            this.fireTableRowsUpdated(rowIndex, rowIndex);
        }

        public void addString(String s) {
            strings.add(s);
            this.fireTableRowsInserted(strings.size()-1, strings.size()-1);
        }
    }

    /**
     * Modes chosen by main; StandAlone is handled by the constructor's default branch.
     */
    private enum Type {
        StandAlone,
        Server,
        Client,
        ClientAndServer
    }
}
