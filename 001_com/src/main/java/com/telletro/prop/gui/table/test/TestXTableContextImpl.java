/*
 * Keeps the table model given at construction and returns that same model whenever the server
 * model is asked for.
 */
package com.telletro.prop.gui.table.test;

import javax.swing.table.TableModel;

public class TestXTableContextImpl implements TestXTableContext {
    private final TableModel serverModel;
    public TestXTableContextImpl(TableModel serverModel) {
        this.serverModel = serverModel;
    }
    @Override
    public TableModel getServerModel() {
        return serverModel;
    }
}
