/*
 * Lets a value choose the JDBC type and value JdbcStore binds for it.
 */
package com.altemex.util.persistence;

public interface SQLStorable {
    int getSqlType();
    Object getSqlValue();
}
