/*
 * Runtime marker telling SyntheticTableModelImpl.invoke to map this int argument's row or column
 * downward.
 */
package com.telletro.prop.model.table;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TableModelAnnotation {
   Index index();
   public enum Index { Row,Column };
}
