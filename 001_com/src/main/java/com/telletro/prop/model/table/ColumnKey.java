package com.telletro.prop.model.table;

import java.io.Serializable;

/**
 * Provides interface definition for a weakly typed table column reference
 */
public interface ColumnKey extends Serializable {

}
