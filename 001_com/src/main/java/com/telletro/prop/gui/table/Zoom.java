/*
 * Handles a double-click on a table whose model is both grouped and filtered and is currently
 * aggregated. It filters every column with aggregation style 1 down to the clicked row's value and
 * then clears aggregation, so the grouped row opens into its constituent rows. The filters and
 * styles in effect beforehand are kept in fields, and undo restores them and then forgets them.
 * Each zoom overwrites the saved state, so undo returns only to the state before the latest zoom.
 */
package com.telletro.prop.gui.table;

import com.telletro.prop.gui.filter.BooleanOperator;
import com.telletro.prop.gui.filter.FilterImpl;
import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.gui.filter.NestingFilterImpl;
import com.telletro.prop.model.table.FilteredTableModel;
import com.telletro.prop.model.table.GroupedByTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** Allow drill down from the top level to the constituent elements, ala, a hierarchy. */
public class Zoom extends MouseAdapter {
    /**
     * Both fields hold the same model object under its two interfaces; a zoom sets them and undo
     * clears them.
     */
    private GroupedByTableModel gmodel;
    private FilteredTableModel fmodel;
    /**
     * Filter and aggregation style saved per model column before the zoom.
     */
    private NestingFilter[] priorFilters;
    private int[] priorAggregationStyles; 

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
            JTable table = (JTable) e.getSource();
            TableModel model = table.getModel(); 
            // determine if we even have aggregations, and if so, zoom 
            // into the next level down.  for example if the user double 
            // clicks a row that contains 3 rows when NOT grouped, then 
            // this will unwrap into the 3 constituent rows.
            if (model instanceof GroupedByTableModel && model instanceof FilteredTableModel) {
                gmodel = (GroupedByTableModel) model;
                fmodel = (FilteredTableModel) model;
                if (gmodel.isAggregated()) {
                    int colCount = model.getColumnCount();
                    int row = table.rowAtPoint(e.getPoint());
                    // New filters are built only for columns with style 1; other entries stay null
                    // and keep their current filter.
                    NestingFilter[] nf = new NestingFilter[colCount];
                    priorFilters = new NestingFilter[colCount];
                    priorAggregationStyles = new int[colCount];
                    for (int i = 0; i < colCount; i++) {
                        priorFilters[i] = fmodel.getFilter(i);
                        priorAggregationStyles[i] = gmodel.getAggregation(i).getStyle();
                        if (gmodel.getAggregation(i).getStyle() == 1) {
                            Object obj = model.getValueAt(row, i);
                            nf[i] = new NestingFilterImpl(BooleanOperator.Type.OR);
                            // Matches rows whose value equals the clicked cell's, so the value
                            // must be Comparable.
                            nf[i].addFilter(new FilterImpl((Comparable)obj, FilterImpl.ComparisonOperator.Equal));
                        }
                    }
                    for (int i = 0; i < nf.length; i++) {
                        if (nf[i] != null) {
                            fmodel.setFilter(i, nf[i]);
                        }
                    }
                    // Filtering must finish before aggregation is cleared, so the ungrouped view
                    // shows only the matching rows.
                    fmodel.waitTillFiltered();
                    gmodel.clearAggregation();
                    e.consume();
                }
            }
        }
        super.mouseClicked(e);
    }
    
    public void undo() {
        // With no saved zoom, undo does nothing, so calling it twice is harmless.
        if (priorFilters == null || priorAggregationStyles == null || gmodel == null || fmodel == null) return;
        for (int i = 0; i < priorFilters.length; i++) {
            fmodel.setFilter(i, priorFilters[i]);
        }
        fmodel.waitTillFiltered();
        // Styles are restored between the start and done calls, only after the filters are back in
        // place.
        gmodel.startSetAggregation();
        gmodel.setAggregation(priorAggregationStyles);
        gmodel.doneSetAggregation();
        priorFilters = null;
        priorAggregationStyles = null;
        gmodel = null;
        fmodel = null;
    }
}
