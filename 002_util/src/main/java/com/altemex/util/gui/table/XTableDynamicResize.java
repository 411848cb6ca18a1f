/*
 * Computes preferred column widths for an XTable from the rendered header and from every row of
 * its model and supplemental model. It sets each column's preferred width and then widens the
 * viewport to their sum plus 50. A per-column resizeNeeded flag marks the columns still to be
 * measured, and columnAdded and columnRemoved reset all flags through columnModelChanged. The
 * resizing flag, guarded by this object's monitor, lets one caller measure or reset at a time, and
 * cancelResizing lets a reset stop a pass in progress. Measuring runs on the event dispatch
 * thread; long passes yield after 200 ms by queueing run() again.
 */
package com.altemex.util.gui.table;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sizes the columns of an XTable to fit their header and cell contents
 */

public class XTableDynamicResize implements Runnable, TableColumnModelListener {
    private final XTable peer;
    /**
     * One flag per view column; true means the column still has to be measured. The array is sized
     * from the column count at the last reset, so before the first reset doResize measures
     * nothing.
     */
    private boolean[] resizeNeeded = new boolean[0];
    /**
     * Last measured width per column, summed at the end of doResize to size the viewport.
     */
    private int[]     preferredSizes = new int[0];
    /**
     * True while some caller is between EnterResizing and ExitResizing; read and written only
     * inside synchronized methods.
     */
    private boolean   resizing;
    /**
     * Set by CancelResizing while it waits; doResize checks it before each column and stops early.
     */
    private boolean   cancelResizing;

    /**
     * Creates a new instance
     */
    public XTableDynamicResize(XTable peer) {
        this.peer = peer;
    }

    /**
     * Raises cancelResizing, waits until no pass is running, then clears the flag in finally.
     * wait() releases the monitor, so the running pass can still enter ExitResizing. Interrupts
     * are printed and the wait continues.
     */
    public synchronized void CancelResizing() {
        try {
            cancelResizing = true;
            while (resizing) {
                try {
                    wait();
                } catch (InterruptedException ix) {
                    ix.printStackTrace();
                }
            }
        } finally {
            cancelResizing = false;
        }
    }
    /**
     * Releases the section and wakes every waiter, both entering callers and a waiting
     * CancelResizing.
     */
    public synchronized void ExitResizing() {
        resizing = false;
        notifyAll();
    }
    /**
     * Blocks until no other caller holds the section, then claims it; when cxl is true it first
     * cancels a running pass. The monitor is reentrant, so calling CancelResizing from here is
     * allowed. Each call must be paired with ExitResizing in a finally block, or every later
     * caller waits forever.
     */
    public synchronized void EnterResizing(boolean cxl) {
        if (cxl) {
            CancelResizing();
        }
        while (resizing) {
            try {
                wait();
            } catch (InterruptedException ix) {
                ix.printStackTrace();
            }
        }
        resizing = true;
        notifyAll();
    }

    // call on some events to force a reset of metrics
    public void columnModelChanged() {
        try {
            EnterResizing(true);
            // Both arrays are rebuilt at the current column count, so 5 columns give 5 true flags
            // and 5 zero widths. EnterResizing(true) has already stopped any running pass, so the
            // arrays are not swapped while that pass loops over them.
            resizeNeeded = new boolean[peer.getColumnModel().getColumnCount()];
            preferredSizes = new int[peer.getColumnModel().getColumnCount()];
            for (int i=0; i<resizeNeeded.length; i++) {
                resizeNeeded[i] = true;
            }
        } finally {
            ExitResizing();
        }
    }

    /**
     * On the event dispatch thread this measures at once under a wait cursor and honours
     * doNotTimeout. From any other thread it queues run() instead, which always uses the 200 ms
     * slice.
     */
    public void resize(boolean doNotTimeout) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                EnterResizing(false);
                peer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                doResize(doNotTimeout);
            } finally {
                peer.setCursor(null);
                ExitResizing();
            }
        } else {
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Entry point for invokeLater; the same as resize(false) on the dispatch thread.
     */
    public void run() {
        try {
            EnterResizing(false);
            peer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            doResize(false);
        } finally {
            peer.setCursor(null);
            ExitResizing();
        }
    }

    /**
     * The caller must hold the section through EnterResizing. Only columns still flagged are
     * measured.
     */
    private void doResize(boolean doNotTimeout) {
        long start = System.currentTimeMillis();
        TableColumnModel   columns = peer.getColumnModel();
        TableModel         data = peer.getModel();
        TableModel         supplementalData = peer.getSupplementalModel();

        int headerHeight = (peer.getTableHeader()==null?0:(int)peer.getTableHeader().getPreferredSize().getHeight());

        // The bound is the smallest of the live column count and both array lengths. Columns added
        // since the last reset are skipped until columnModelChanged resizes the arrays.
        for (int i=0; !cancelResizing && i < columns.getColumnCount() && i<preferredSizes.length && i<resizeNeeded.length; i++) {
            if (resizeNeeded[i]) {

                TableColumn        column = columns.getColumn(i);
                int                   mdlIdx = column.getModelIndex();

                int                margin = 2 * columns.getColumnMargin();

                int                maxSize = 0;
                int                _maxSize = 0;
                Component          c = null;


                if (peer.getTableHeader()!=null) {
                    c = peer.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(peer, column.getHeaderValue(), false, false, 0, i);
                    maxSize = peer.getTableHeader().getWidth();
                    _maxSize = (int)c.getPreferredSize().getWidth();
                    // Header width is margin plus the renderer's preferred width, or margin plus
                    // the whole header's width when the renderer asks for more than 1000. For
                    // example, a column margin of 1 and a renderer width of 80 give 82.
                    maxSize = margin + (_maxSize>1000?maxSize:_maxSize);
                    // The header is made taller only when there are rows to show, and only upward.
                    if (data != null && peer.getRowCount() > 0) {
                        int   cHeight = (int)c.getPreferredSize().getHeight();
                        if (cHeight>headerHeight) {
                            peer.getTableHeader().setPreferredSize(new Dimension((int)peer.getTableHeader().getPreferredSize().getWidth(), cHeight));
                            headerHeight = cHeight;
                        }
                    }

                    TableCellRenderer  tcr = null;

                    if (data!=null) {
                        // One renderer, chosen by the model's column class, measures every row of
                        // both models. The model index mdlIdx reads the data, while the view index
                        // i goes to the renderer.
                        tcr = peer.getDefaultRenderer(data.getColumnClass(mdlIdx));

                        for (int j = 0; j < data.getRowCount(); j++) {
                            Object value = data.getValueAt(j, mdlIdx);
                            c = tcr.getTableCellRendererComponent(peer, value, false, false, j, i);
                            int preferredWidth = (int)c.getPreferredSize().getWidth();
                            // A cell wider than 1000 counts as the current maximum, so it never
                            // raises the width; any other cell adds the margin. For example, with
                            // margin 2 and a header width of 82, cells of 40 and 95 give 97.
                            preferredWidth = (preferredWidth>1000?maxSize:margin + preferredWidth);
                            maxSize = Math.max(preferredWidth, maxSize);
                        }

                        // Supplemental rows use the main model's renderer, and their row indexes
                        // start again at 0.
                        for (int j = 0; supplementalData!=null && j < supplementalData.getRowCount(); j++) {
                            Object value = supplementalData.getValueAt(j, mdlIdx);
                            c = tcr.getTableCellRendererComponent(peer, value, false, false, j, i);
                            int preferredWidth = (int)c.getPreferredSize().getWidth();
                            preferredWidth = (preferredWidth>1000?maxSize:margin + preferredWidth);
                            maxSize = Math.max(preferredWidth, maxSize);
                        }
                    }

                    columns.getColumn(i).setPreferredWidth(maxSize);
                    resizeNeeded[i] = false;
                    // After the last column, invalidate so the table lays out again with the new
                    // widths.
                    if (i+1>=columns.getColumnCount()) peer.invalidate();
                    // Unless doNotTimeout is set, a pass over 200 ms requeues run() and stops,
                    // leaving later columns flagged. The queued run waits in EnterResizing until
                    // this pass exits.
                    if (!doNotTimeout && System.currentTimeMillis()-start>200 && i+1<columns.getColumnCount()) {
                        SwingUtilities.invokeLater(this);
                        break;
                    }
                    preferredSizes[i] = maxSize;
                }
            }
        }

        int   myPreferredSize = 0;
        if (preferredSizes!=null) {
            for (int i=0; i<preferredSizes.length; i++) {
                myPreferredSize += preferredSizes[i];
            }
            // Width is the sum of the recorded widths plus 50, and the height is kept; for
            // example, widths 82 and 97 give 229.
            peer.setPreferredScrollableViewportSize(new Dimension(myPreferredSize+50, (int)peer.getPreferredScrollableViewportSize().getHeight()));
        }
    }

    /**
     * Only adding or removing a column forces a remeasure; margin, move and selection events are
     * ignored.
     */
    public void columnAdded(TableColumnModelEvent e) {
        columnModelChanged();
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
        columnModelChanged();
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}
