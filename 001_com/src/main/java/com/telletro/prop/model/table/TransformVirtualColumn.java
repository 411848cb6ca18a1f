package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * Use this class if you want to apply a generic transform to a given virtual column.
 */
public class TransformVirtualColumn implements VirtualColumn {
    /**
     * get turns the base column's value into the displayed one. set turns an entered value back
     * before it reaches the base column.
     */
    public interface Transformer {
        Object get(Object base);
        Object set(Object base);
    }

    private VirtualColumn vc;
    private Transformer t;
    private String name;
    private Class clazz;
    private RenderableTableModel.ColumnType columnType;

    /**
     * The copy wraps a clone of the base column but shares the same transformer. The parent is not
     * copied.
     */
    public VirtualColumn clone() throws CloneNotSupportedException {
        return new TransformVirtualColumn(vc.clone(), t, getColumnName(), getColumnClass(), getRenderingHint());
    }

    /**
     * @param vc         the base virtual column to render a transformed value for
     * @param t          the interface for get/set transform of the value
     * @param name       name to display for this column
     * @param clazz      the new class type of the transformed value
     * @param columnType the components hint for rendering.
     */
    public TransformVirtualColumn(VirtualColumn vc, Transformer t, String name, Class clazz, RenderableTableModel.ColumnType columnType) {
        this.vc = vc;
        this.t = t;
        this.name = name;
        this.clazz = clazz;
        this.columnType = columnType;
    }

    /**
     * Interest in other columns is decided by the wrapped column alone.
     */
    public boolean interestedIn(int index, VirtualColumn other) {
        return vc.interestedIn(index, other);
    }

    public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
        return t.get(vc.getValueAt(model, peers, rowIndex));
    }

    public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
        vc.setValueAt(model, peers, rowIndex, t.set(value));
    }

    public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
        return vc.isCellEditable(peers, rowIndex);
    }

    public String getColumnName() {
        return name;
    }

    public Class getColumnClass() {
        return clazz;
    }

    public RenderableTableModel.ColumnType getRenderingHint() {
        return columnType;
    }

    public void clear() {
    }

    private VirtualColumnTableModel parent;

    public VirtualColumnTableModel getParent() {
        return parent;
    }

    /**
     * Once a parent is set, a different one throws; the same parent or null is accepted. The
     * parent is also passed on to the wrapped column.
     */
    public void setParent(VirtualColumnTableModel vctm) {
        if (parent != null && vctm != null && !parent.equals(vctm)) {
            throw new IllegalArgumentException("VirtualColumn already has a parent.");
        }
        parent = vctm;
        vc.setParent(vctm);
    }



}
