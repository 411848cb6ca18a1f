/*
 * Runtime marker telling the table proxy to translate a parameter as a row or column index.
 */
package com.altemex.util.model.table;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TableModelAnnotation {
	
	public enum Index {Row, Column};
	public Index index();

}
