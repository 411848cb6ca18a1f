/*
 * Serializable value carrying a block of changed table rows, with column classes, names, per-cell
 * editability, rendering hints and the table's total row and column counts. The constructor stores
 * every argument as given, and each getter returns that same reference. Inside one JVM the arrays
 * are therefore shared with the caller, and their contents can still change although the fields
 * are final.
 */
package com.altemex.util.rmi.remote;

import java.io.Serializable;

public class RemoteTableModelCacheUpdate implements Serializable {
	/**
	 * Nothing is validated: rowStart and rowEnd are not checked against changedRows or countRows,
	 * and null arrays are accepted.
	 */
	public RemoteTableModelCacheUpdate(Object[][] changedRows,
			int rowStart, int rowEnd,
			Class[] changedClasses,
			String[] changedNames,
			boolean[][] changedEditable,
			int countRows,
			int countColumns,
			String[] renderingHints) {
		this.changedRows = changedRows;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.changedClasses = changedClasses;
		this.changedEditable = changedEditable;
		this.changedNames = changedNames;
		this.countRows = countRows;
		this.countColumns = countColumns;
		this.renderingHints = renderingHints;
	}
   public Class[] getChangedClasses() {
   	   return changedClasses;
   }
   public boolean[][] getChangedEditable() {
   	   return changedEditable;
   }
   public String[] getChangedNames() {
   	   return changedNames;
   }
   public Object[][] getChangedRows() {
   	   return changedRows;
   }
   public int getRowEnd() {
   	   return rowEnd;
   }
   public int getRowStart() {
   	   return rowStart;
   }
   public int getCountColumns() {
		return countColumns;
	}
   public int getCountRows() {
		return countRows;
	}
   public String[] getRenderingHints() {
	   return renderingHints;
   }
   private final Object[][] changedRows;
   private final int rowStart;
   private final int rowEnd;
   private final Class[] changedClasses;
   private final String[] changedNames;
   private final boolean[][] changedEditable;
   private final int countRows;
   private final int countColumns;
   private final String[] renderingHints;
   
   /**
    * A fixed serialVersionUID keeps both RMI ends compatible only while it matches; changing the
    * fields without reviewing it can make deserialization fail.
    */
   private static final long serialVersionUID = 4412030861441589165L;
}
