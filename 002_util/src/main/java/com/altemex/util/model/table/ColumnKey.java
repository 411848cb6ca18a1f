/*
 * Marker type for serializable column identifiers.
 */
package com.altemex.util.model.table;

import java.io.Serializable;

public interface ColumnKey extends Serializable {}
