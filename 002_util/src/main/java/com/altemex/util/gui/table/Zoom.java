/*
 * Double-click drill-down for a table whose model is both grouped and filtered. On a double click
 * in an aggregated view, it saves every column's filter and aggregation style and filters each
 * style-1 column to the clicked row's value. It then waits for filtering and clears aggregation.
 * undo, also reached through actionPerformed, restores the saved filters and styles and drops the
 * saved state, so a second undo does nothing.
 */
package com.altemex.util.gui.table;

import com.altemex.util.gui.filter.BooleanOperator;
import com.altemex.util.gui.filter.FilterImpl;
import com.altemex.util.gui.filter.NestingFilter;
import com.altemex.util.gui.filter.NestingFilterImpl;
import com.altemex.util.model.table.FilteredTableModel;
import com.altemex.util.model.table.GroupedByTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class Zoom extends MouseAdapter implements ActionListener {
    private GroupedByTableModel     gmodel;
    private FilteredTableModel      fmodel;
    private NestingFilter[]     priorFilters;
    private int[]               priorAggregationStyles;

    public Zoom() {
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
            JTable table = (JTable)e.getSource();
            TableModel model = table.getModel();
            if (model instanceof GroupedByTableModel && model instanceof FilteredTableModel) {
                gmodel = (GroupedByTableModel)model;
                fmodel = (FilteredTableModel)model;
                // Only an aggregated view zooms; any other click passes on untouched.
                if (gmodel.isAggregated()) {
                    int    colCount = model.getColumnCount();
                    int    row = table.rowAtPoint(e.getPoint());
                    NestingFilter[]      nf = new NestingFilter[colCount];
                    // Saved state is overwritten on every zoom, so undo returns only to the view
                    // before the latest zoom.
                    priorFilters = new NestingFilter[colCount];
                    priorAggregationStyles = new int[colCount];
                    for (int i=0; i<colCount; i++) {
                        priorFilters[i] = fmodel.getFilter(i);
                        priorAggregationStyles[i] = gmodel.getAggregation(i).getStyle();
                        // A style-1 column gets an OR filter holding one Equal test against the
                        // clicked cell, whose value must be Comparable or the cast throws. Other
                        // columns keep their current filter.
                        if (gmodel.getAggregation(i).getStyle()==1) {
                            Object   obj = model.getValueAt(row, i);
                            nf[i] = new NestingFilterImpl(BooleanOperator.Type.OR);
                            nf[i].addFilter(new FilterImpl((Comparable)obj,
                            FilterImpl.ComparisonOperator.Equal));
                        }
                    }
                    for (int i=0; i<nf.length; i++) {
                        if (nf[i]!=null) {
                            fmodel.setFilter(i, nf[i]);
                        }
                    }
                    // Filtering must finish before aggregation is cleared.
                    fmodel.waitTillFiltered();
                    gmodel.clearAggregation();
                    e.consume();
                }
            }
        }
        super.mouseClicked(e);
    }

    public void undo() {
        if (priorFilters!=null &&
        priorAggregationStyles!=null &&
        gmodel!=null &&
        fmodel!=null) {

            for (int i=0; i<priorFilters.length; i++) {
                fmodel.setFilter(i, priorFilters[i]);
            }
            fmodel.waitTillFiltered();
            // Styles are restored between startSetAggregation and doneSetAggregation, and only
            // after the filters have settled.
            gmodel.startSetAggregation();
            gmodel.setAggregation(priorAggregationStyles);
            gmodel.doneSetAggregation();
            priorFilters = null;
            priorAggregationStyles = null;
            gmodel = null;
            fmodel = null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        undo();
    }
};
