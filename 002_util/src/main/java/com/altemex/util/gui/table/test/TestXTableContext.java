package com.altemex.util.gui.table.test;

import javax.swing.table.TableModel;

/**
 * Purpose: Represent the interface between "server" and "client"
 * in the XTable test setup
 */

public interface TestXTableContext {
    /*
     * Returns the server-side table model.
     */
    public TableModel getServerModel();
}
