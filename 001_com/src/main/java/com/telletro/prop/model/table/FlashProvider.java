package com.telletro.prop.model.table;

/**
 * Provides a means of suggesting a flash degree for a table cell.
 */
public interface FlashProvider {

	/**
	 * A value > 0 suggests it should be flashed. The higher the number the more
	 * saturated the flash should be. A value < 0 suggests flash should not be
	 * used on this cell.
	 */
	public float flashDegree(int row, int column);
}
