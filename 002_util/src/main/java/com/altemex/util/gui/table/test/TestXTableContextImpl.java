/*
 * Holds the server-side model given at construction and returns it from getServerModel.
 */
package com.altemex.util.gui.table.test;

import javax.swing.table.TableModel;

public class TestXTableContextImpl implements TestXTableContext {
    private final TableModel    serverModel;
    public TestXTableContextImpl(TableModel m) {
        serverModel = m;
    }
    public TableModel getServerModel() {
        return serverModel;
    }
}
