package com.telletro.prop.persistence;

/**
 * An <tt>SQLStorable</tt> Object will be provided with a specific SQL type and a typed value
 */
public interface SQLStorable {
	/**
	 * @return the SQL type, as defined in java.sql.Types
	 */
	int getSqlType();
	
	/**
	 * @return the value to be stored in the database
	 */
	Object getSqlValue();
}
