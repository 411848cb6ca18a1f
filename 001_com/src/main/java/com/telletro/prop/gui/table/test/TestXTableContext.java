/*
 * Gives a client the table model that a test server offers.
 */
package com.telletro.prop.gui.table.test;

import javax.swing.table.TableModel;

public interface TestXTableContext {
    public TableModel getServerModel();
}
